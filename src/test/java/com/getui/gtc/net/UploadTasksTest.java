/*
 * Runs the Getui upload tasks against the local BackendServer's /bi/upload. setUp points
 * Constants.BI_UPLOAD_URL at the server before any task is built. Each test then calls run() on
 * the test thread, so the request has finished when it returns. The test afterwards reads back
 * what the server recorded and what ClientInfo holds.
 */
package com.getui.gtc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getui.gtc.base.ClientInfo;
import com.getui.gtc.base.Constants;
import com.getui.gtc.upload.TimeInfoUploadTask;
import com.getui.gtc.upload.UploadCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import backend.BackendServer;
import cn.velvirio.esubao.Host;

/**
 * J41: the Getui upload tasks run through RequestTask against the backend stand-in's /bi/upload.
 * (In this package so the test can give UploadCallback its request, as the SDK does.)
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTasksTest {
    private BackendServer server;
    private String biUrl;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        biUrl = server.baseUrl() + "/bi/upload";
        // A static field: every task run afterwards posts here until a test changes it.
        Constants.BI_UPLOAD_URL = biUrl;
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /**
     * Reverses the BIData encoding: Base64 without line breaks, over gzip, read back as UTF-8
     * text.
     */
    private static String unpack(String biData) throws Exception {
        byte[] zipped = Base64.decode(biData, Base64.NO_WRAP);
        return new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** TimeInfoUploadTask posts {action, BIType 93, cid, BIData} and marks the upload done on "ok"; not on a 404. */
    @Test
    public void timeInfoUploadPostsItsBiBodyAndCountsOk() throws Exception {
        // The cid set here is copied into the upload body.
        ClientInfo.getInstance().setCid("cid-0001");
        long before = ClientInfo.getInstance().getLastUploadTime();
        // Lets the clock move on, so that a fresh upload time is strictly greater than the one
        // read before.
        Thread.sleep(5);
        new TimeInfoUploadTask("1700000000,1700000060".getBytes(StandardCharsets.UTF_8)).run();

        // The first recorded upload body is JSON holding the action, the BIType, the cid and the
        // packed data.
        JSONObject sent = new JSONObject(server.biUploads().get(0));
        assertEquals("upload_BI", sent.getString("action"));
        assertEquals("93", sent.getString("BIType"));
        assertEquals("cid-0001", sent.getString("cid"));
        assertEquals("1700000000,1700000060", unpack(sent.getString("BIData")));
        long done = ClientInfo.getInstance().getLastUploadTime();
        assertTrue(done > before);

        // The server answers this path with 404, so the task runs but the last upload time stays
        // where it was.
        Constants.BI_UPLOAD_URL = server.baseUrl() + "/bi/none";
        new TimeInfoUploadTask(new byte[]{1}).run();
        assertEquals(done, ClientInfo.getInstance().getLastUploadTime());
    }

    /** UploadCallback hands {header, data} on success and null on an HTTP error or an unreachable server. */
    @Test
    public void uploadCallbackMapsEachOutcome() {
        List<Object> results = new ArrayList<>();
        // Three runs: the good URL, a 404 path, and the good URL again after the server has been
        // stopped, which the null entry triggers.
        for (String url : new String[]{biUrl, server.baseUrl() + "/bi/none", null}) {
            if (url == null) {
                url = biUrl;
                server.stop();
            }
            // Every callback result is appended, null included, so results keeps one entry per run
            // in order.
            UploadCallback task = new UploadCallback(results::add);
            task.url = url;
            task.post = true;
            task.body = "{}".getBytes(StandardCharsets.UTF_8);
            task.run();
        }
        assertEquals(3, results.size());
        Map<?, ?> ok = (Map<?, ?>) results.get(0);
        assertEquals("ok", ok.get("data"));
        // Header names are compared without regard to case.
        assertTrue(((Map<?, ?>) ok.get("header")).keySet().stream()
                .anyMatch(k -> "content-type".equalsIgnoreCase((String) k)));
        assertNull(results.get(1));
        assertNull(results.get(2));
        // Only the first post reached /bi/upload; neither the 404 path nor the stopped server
        // recorded anything there.
        assertEquals(1, server.biUploads().size());
    }
}
