package com.beltatra;

import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.moments.MomentsScreensTest;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MomentsAppTest extends AppTestBase {

    /** The moments app shows the colleagues' moments; 李娜's is praised and commented on, on the server. */
    @Test
    public void showsPraisesAndComments() {
        // open ids are the MD5 of the user id (Contact.getDisplayId)
        String lina = moments.token(HashUtils.md5String("10002"), "李娜");
        String id = String.valueOf(MomentsScreensTest.post(moments, lina, "周末去爬山", "[]"));
        login("1001", "123456");
        click("应用");
        click("同事圈");
        assertScreen(MomentsActivity.class, 5000);
        assertTrue(texts(), waitFor(10000, () -> texts().contains("周末去爬山")));

        click("image_view_actions");
        click("赞");
        assertTrue(waitFor(10000, () -> MomentsScreensTest.call(moments, lina, "/news/get_praise_users", "news_id", id).getJSONArray("users").size() == 1));
        click("image_view_actions");
        click("评论");
        type("editText", "同意");
        click("buttonSend");
        assertTrue(waitFor(10000, () -> MomentsScreensTest.call(moments, lina, "/comment/get", "target_id", id).getJSONArray("comments").size() == 1));
    }
}
