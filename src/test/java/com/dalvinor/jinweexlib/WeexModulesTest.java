package com.dalvinor.jinweexlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.popup.WeexPopupView;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each module's JS methods, called for a rendered page as the engine calls them.
 */
public class WeexModulesTest extends WeexTestBase {
    private final List<Object> results = new ArrayList<>();
    private final JSCallback callback = results::add;

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    @Test
    public void navigatorPushOpensThePageAndAnswersWhenItCloses() {
        WeexActivity parent = startPage("page.js");
        call(parent.getInstanceId(), "navigatorHelper", "push", json("{\"url\":\"next.js\",\"title\":\"下一页\"}"), callback);
        Intent next = shadowOf(parent).getNextStartedActivity();
        assertEquals(url("next.js"), next.getStringExtra("bundleUrl"));
        assertEquals(parent.getInstanceId(), next.getStringExtra("parentInstance"));
        assertEquals("下一页", next.getStringExtra("title"));

        WeexActivity child = startPage(next);
        assertTrue(results.isEmpty());
        call(child.getInstanceId(), "navigatorHelper", "close", json("{\"saved\":true}"));
        assertEquals("[{\"saved\":true}]", JSON.toJSONString(results));
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        assertEquals("{\"saved\":true}", shadowOf(child).getResultIntent().getStringExtra("DATA"));

        results.clear();
        call(parent.getInstanceId(), "navigatorHelper", "push", json("{\"url\":\"tel:10086\"}"), callback);
        assertEquals(Intent.ACTION_VIEW, shadowOf(parent).getNextStartedActivity().getAction());
        assertEquals("[{\"result\":\"WX_SUCCESS\"}]", JSON.toJSONString(results));
    }

    @Test
    public void navigatorPopupShowsTheRenderedPageUntilItCloses() {
        WeexActivity parent = startPage("page.js");
        // A page that can't be had never shows, and the opener gets an empty result.
        call(parent.getInstanceId(), "navigatorHelper", "popup", json("{\"url\":\"missing.js\"}"), callback);
        waitFor(() -> !results.isEmpty());
        assertEquals("[{}]", JSON.toJSONString(results));
        results.clear();
        call(parent.getInstanceId(), "navigatorHelper", "popup", json("{\"url\":\"pop.js\",\"width\":600,\"height\":400,\"align\":\"bottom\",\"modal\":true}"), callback);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WeexPopupView && ShadowDialog.getLatestDialog().isShowing());
        WeexPopupView popup = (WeexPopupView) ShadowDialog.getLatestDialog();
        assertEquals(url("pop.js"), com.dalvinor.jinweexlib.embed.WeexRenderer.getBundleUrl(popup.getInstanceId()));
        call(popup.getInstanceId(), "navigatorHelper", "close", json("{\"choice\":2}"));
        assertFalse(popup.isShowing());
        assertEquals("[{\"choice\":2}]", JSON.toJSONString(results));

        call(parent.getInstanceId(), "navigatorHelper", "popmenu", json("{\"url\":\"menu.js\",\"width\":200,\"height\":100,\"x\":300,\"y\":200,\"color\":\"#336699\",\"align\":\"right\"}"), callback);
        waitFor(() -> ShadowDialog.getLatestDialog() != popup && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void navigatorPromptShowsABubbleForItsTime() {
        WeexActivity activity = startPage("page.js");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        call(activity.getInstanceId(), "navigatorHelper", "prompt", json("{\"title\":\"已保存\",\"style\":0,\"time\":1000}"));
        assertEquals(children + 1, decor.getChildCount());
        assertTrue(containsText(decor.getChildAt(children), "已保存"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(children, decor.getChildCount());

        // Without a time the bubble shows and stays.
        call(activity.getInstanceId(), "navigatorHelper", "prompt", json("{\"title\":\"已发送\"}"));
        assertEquals(children + 1, decor.getChildCount());
        assertTrue(containsText(decor.getChildAt(children), "已发送"));
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void databaseOpensExecutesAndCloses() {
        WeexActivity activity = startPage("page.js");
        String id = activity.getInstanceId();
        String db = "\"namespace\":\"app\",\"database-name\":\"notes\"";
        List<Object> created = new ArrayList<>();
        call(id, "databaseHelper", "open", json("{" + db + ",\"database-version\":1}"), callback, (JSCallback) created::add, null);
        waitFor(() -> results.size() == 1);
        assertEquals(1, created.size());
        assertEquals("[{\"success\":true}]", JSON.toJSONString(results));

        call(id, "databaseHelper", "execute", json("{" + db + ",\"sql\":\"create table notes(id integer, text text)\"}"), callback);
        call(id, "databaseHelper", "execute", json("{" + db + ",\"sql\":\"insert into notes values(?, ?)\",\"args\":[1,\"你好\"]}"), callback);
        call(id, "databaseHelper", "execute", json("{" + db + ",\"sql\":\"select * from notes\",\"reader\":true}"), callback);
        call(id, "databaseHelper", "execute", json("{" + db + ",\"sql\":\"select * from nothing\"}"), callback);
        waitFor(() -> results.size() == 5);
        JSONObject row = ((JSONObject) results.get(3)).getJSONArray("results").getJSONObject(0);
        assertEquals(1, row.getIntValue("id"));
        assertEquals("你好", row.getString("text"));
        assertEquals(false, ((JSONObject) results.get(4)).get("success"));
        // A millisecond time and a real come back whole.
        List<Object> values = new ArrayList<>();
        call(id, "databaseHelper", "execute", json("{" + db + ",\"sql\":\"select 1500000000123 as sent, 0.1 as part\",\"reader\":true}"), (JSCallback) values::add);
        waitFor(() -> values.size() == 1);
        JSONObject value = ((JSONObject) values.get(0)).getJSONArray("results").getJSONObject(0);
        assertEquals(1500000000123L, value.getLongValue("sent"));
        assertEquals(0.1, value.getDoubleValue("part"), 0);

        call(id, "databaseHelper", "close", json("{" + db + "}"));
        call(id, "databaseHelper", "execute", json("{" + db + ",\"sql\":\"select * from notes\"}"), callback);
        waitFor(() -> results.size() == 6);
        assertEquals("database not open", ((JSONObject) results.get(5)).get("exception"));
    }

    @Test
    public void actionSheetAnswersTheChosenItemOrCancel() {
        WeexActivity activity = startPage("page.js");
        call(activity.getInstanceId(), "actionSheet", "show", json("{\"title\":\"操作\",\"items\":[\"复制\",\"删除\"]}"), callback);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(1);
        call(activity.getInstanceId(), "actionSheet", "show", json("{\"items\":[\"复制\"]}"), callback);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("[{\"index\":1},{\"index\":-1}]", JSON.toJSONString(results));
    }
}
