// Stand-in for the Getui SDK (com.getui.gtc), which no registry serves: SDK settings, here the address BI data is uploaded to.
package com.getui.gtc.base;

public class Constants {

    /** BI upload address; set by the System property "getui.bi.upload.url", assignable. */
    public static String BI_UPLOAD_URL = System.getProperty("getui.bi.upload.url", "http://bi.getui.example/upload");
}
