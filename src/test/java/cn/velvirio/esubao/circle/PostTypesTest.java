/*
 * Drives a circle's post-type settings screen from start to finish under Robolectric. It opens the
 * screen from the circle home through the manage web page, then adds a type, drags one up, renames
 * one, removes one and saves. Each step is checked two ways: against the request the backend
 * recorded (awaitCall), and against the row order that names reads off the screen. The save is
 * checked by the comma-joined codes it sends and by the circle home's tabs once the manage page
 * returns. confirm expects its dialog to be open already.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.PostTypeSettingActivity;

/** J17: a circle's post types, reached from its manage page. */
@RunWith(RobolectricTestRunner.class)
public class PostTypesTest extends CircleRun {

    /** Drags the row by its handle as a finger does: press, hold, move over the rows (negative: up), lift (within the list). */
    private static void drag(RecyclerView list, View row, int rows) {
        // The handle's rectangle is mapped into the list's coordinates because the events are
        // dispatched to the list, not the row; its centre is where the finger lands.
        View handle = row.findViewById(R.id.ib_menu);
        Rect r = new Rect();
        handle.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(handle, r);
        long down = SystemClock.uptimeMillis();
        // step is a quarter of a row height, signed by rows: with rows = -1 and a 100 px row, step
        // is -25, so each move goes 25 px further up.
        float x = r.exactCenterX(), y = r.exactCenterY(), step = row.getHeight() / 4f * Math.signum(rows);
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        // Four moves per row plus one ends a quarter row past the target: rows = -1 gives 5 moves,
        // ending 125 px above the press.
        int steps = Math.abs(rows) * 4 + 1;
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            idleFor(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * steps, 0));
        // The idle after the lift lets the drop settle before the rows are read.
        idleFor(500);
    }

    /** The names as the rows show them, top to bottom. */
    private static String names(RecyclerView list) {
        // Rows are keyed by their top edge, so the result follows screen order even where child
        // index order differs after a move; each row's first text is taken as its name.
        java.util.TreeMap<Integer, String> rows = new java.util.TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(list.getChildAt(i).getTop(), texts(list.getChildAt(i)).get(0));
        }
        return rows.values().toString();
    }

    /** Answers the open dialog: types the name (if any) and confirms. */
    private static void confirm(String name) {
        // The dialog is found by its confirm label; a null name confirms without typing, as the
        // remove prompt needs.
        Dialog dialog = dialog("确定");
        if (name != null) ((EditText) dialog.getCurrentFocus()).setText(name); // its only field
        tap(dialog, "确定");
    }

    @Test
    public void managerAddsDragsRenamesRemovesAndSavesPostTypes() throws Exception {
        CircleActivity home = circleHome(4, "杭州应急救援圈");
        click(home, R.id.iv_circle_manage);
        H5Activity manage = follow(H5Activity.class, WAIT);
        assertTrue(manage.getIntent().getStringExtra(WebUtils.EXTRA_URL).startsWith(server.baseUrl() + "/circle-manage?token="));
        followLink(manage, "velvirio://openPostTypeSetting?circleId=1");
        PostTypeSettingActivity settings = follow(PostTypeSettingActivity.class, WAIT);
        RecyclerView list = settings.findViewById(R.id.rv_post_type);
        shown(list, "经验分享");

        click(settings, R.id.ll_add_post_type);
        confirm("装备交流");
        // The typed name must reach the save call before the new row is looked for.
        assertEquals("装备交流", awaitCall("data/postType/save", 0).param("postTypeName"));
        shown(list, "装备交流");

        drag(list, row(list, "经验分享"), -1);
        // The dragged type now sits above its former upper neighbour, and the newly added type is
        // last.
        assertEquals("[通知公告, 经验分享, 救援动态, 装备交流]", names(list));
        click(row(list, "救援动态").findViewById(R.id.tb_edit_post_type));
        confirm("救援");
        BackendServer.Recorded edit = awaitCall("data/postType/edit", 0);
        // The edit call sends the row's existing code with the new name, so a rename keeps the
        // code.
        assertEquals("rescue 救援", edit.param("postTypeCode") + " " + edit.param("postTypeName"));
        shown(list, "救援");
        click(row(list, "装备交流").findViewById(R.id.ib_add_or_delete));
        confirm(null);
        awaitCall("data/postType/remove", 0);
        // Polled rather than asserted once, because the removed row leaves the list
        // asynchronously.
        idleUntil(() -> names(list).equals("[通知公告, 经验分享, 救援]"), WAIT);

        tap(settings, "保存");
        BackendServer.Recorded saved = awaitCall("data/circle/updateCircle", 0);
        // postType is the codes in the displayed order, comma-joined, which ties the drag result
        // to what the server stores.
        assertEquals("1 notice,share,rescue", saved.param("id") + " " + saved.param("postType"));
        idleUntil(settings::isFinishing, WAIT);
        assertEquals("修改成功", toast());
        // back from the manage page, the circle's tabs follow the new order
        shadowOf(home).receiveResult(new Intent(home, H5Activity.class), Activity.RESULT_CANCELED, null);
        idleUntil(() -> texts(home.findViewById(R.id.table_layout)).toString().equals("[全部, 通知公告, 经验分享, 救援]"), WAIT);
    }
}
