package com.beltatra;

import android.content.Intent;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.net.ContactManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserProfileTest extends AppTestBase {

    /** 李娜's card from the friends list (a build without ENTERPRISE_MODE shows the remark row). */
    @Test
    public void friendCardFieldsAndActions() {
        loginWithoutEnterpriseMode();
        click("通讯录");
        click("address_book_contacts");
        click("李娜");
        assertScreen(ObjectInfoActivity.class, 5000);
        // the card's fields, and her 25 hours online as level 3
        expect(10000, () -> texts().contains("13800000002") && texts().contains("3级"));
        // call her mobile
        click("13800000002");
        click("拨打电话");
        Intent call = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());
        // a remark
        click("备注");
        type("edit_text_input", "小李");
        click("完成");
        assertScreen(ObjectInfoActivity.class, 5000);
        expect(10000, () -> texts().contains("小李"));
        assertEquals("小李", this.<java.util.Map<Long, java.util.Map<String, String>>>serverState("remarks").get(10001L).get("0:10002"));
        // star and unstar
        ContactManager contacts = ContactManager.getInstance();
        more("设为星标好友");
        expect(10000, () -> contacts.starGroup.getUsers().contains(10002L));
        more("取消星标");
        expect(10000, () -> !contacts.starGroup.getUsers().contains(10002L));
        // blacklist and back
        more("加入黑名单");
        click("确定");
        expect(10000, () -> ids("blacklists", 10001L).contains(10002L) && contacts.blacklistGroup.getUsers().contains(10002L));
        more("移出黑名单");
        expect(10000, () -> !ids("blacklists", 10001L).contains(10002L) && !contacts.blacklistGroup.getUsers().contains(10002L));
        // her avatar
        click("image_user_image");
        assertScreen(ImageBrowserActivity.class, 5000);
        top().onBackPressed();
        assertScreen(ObjectInfoActivity.class, 5000);
        // no longer friends, on both sides
        more("删除好友");
        click("确定");
        expect(10000, () -> !ids("friends", 10001L).contains(10002L) && !contacts.friendsGroup.getUsers().contains(10002L));
        // a message to her
        click("发消息");
        assertScreen(ChatActivity.class, 5000);
    }

    /** The server's set field[uid] (friends, blacklists). */
    private java.util.Set<Long> ids(String field, long uid) {
        java.util.Set<Long> set = this.<java.util.Map<Long, java.util.Set<Long>>>serverState(field).get(uid);
        return set != null ? set : java.util.Collections.emptySet();
    }

    private void more(String item) {
        click("image_view_more");
        click(item);
        pump(300);
    }
}
