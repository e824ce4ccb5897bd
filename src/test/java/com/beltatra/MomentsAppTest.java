package com.beltatra;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.moments.MomentsScreensTest;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import org.junit.Test;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MomentsAppTest extends AppTestBase {

    /** The moments app shows the colleagues' moments; mine are published, praised and commented on the server. */
    @Test
    public void showsPublishesPraisesAndComments() {
        // open ids are the MD5 of the user id (Contact.getDisplayId)
        String lina = moments.token(HashUtils.md5String("10002"), "李娜");
        MomentsScreensTest.post(moments, lina, "周末去爬山", "[]");
        login("1001", "123456");
        click("应用");
        click("同事圈");
        assertScreen(MomentsActivity.class, 5000);
        assertTrue(texts(), waitFor(10000, () -> texts().contains("周末去爬山")));

        shadowOf(top()).clickMenuItem(R.id.menu_add_moment);
        assertScreen(MomentAddActivity.class, 5000);
        type("editText", "今天的会议很顺利");
        shadowOf(top()).clickMenuItem(R.id.menu_publish_moment);
        assertScreen(MomentsActivity.class, 5000);
        assertTrue(waitFor(10000, () -> news(lina).size() == 2));
        JSONObject mine = news(lina).getJSONObject(news(lina).getJSONObject(0).getString("content").equals("周末去爬山") ? 1 : 0);
        assertEquals("今天的会议很顺利", mine.getString("content"));
        String id = mine.getString("news_id");

        assertTrue(texts(), waitFor(10000, () -> texts().contains("今天的会议很顺利")));
        click("image_view_actions");
        click("赞");
        assertTrue(waitFor(10000, () -> MomentsScreensTest.call(moments, lina, "/news/get_praise_users", "news_id", id).getJSONArray("users").size() == 1));
        click("image_view_actions");
        click("评论");
        type("editText", "同意");
        click("buttonSend");
        assertTrue(waitFor(10000, () -> MomentsScreensTest.call(moments, lina, "/comment/get", "target_id", id).getJSONArray("comments").size() == 1));
    }

    private JSONArray news(String token) {
        return MomentsScreensTest.call(moments, token, "/news/timeline", "max_cursor_id", "0", "count", "10").getJSONArray("news_list");
    }
}
