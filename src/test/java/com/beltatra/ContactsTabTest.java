package com.beltatra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.view.IndexSliderBar;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ContactsTabTest extends AppTestBase {

    /** The address book of a build without ENTERPRISE_MODE: teams, the new contacts page, then friends by letter with the index bar, then the organisations. */
    @Test
    public void addressBookListsTeamsAndFriendsByLetterWithPresence() throws Exception {
        Peer lina = new Peer(server.url(), "1002", "123456");
        lina.connectPush(im.pushPort());
        loginWithoutEnterpriseMode();
        click("通讯录");
        expect(15000, () -> texts().contains("项目群"));
        click("address_book_contacts");
        // 李娜 (a friend) and 王强 (in the friend group 同学), each under the letter of its name
        expect(15000, () -> texts().contains("李娜") && texts().contains("王强"));
        // the new contacts row opens the page of app 197 (新的朋友)
        click("新的联系人");
        expect(10000, () -> loadedUrl() != null && loadedUrl().endsWith("/197/index.html") && new File(loadedUrl().substring(7)).isFile());
        back();
        assertScreen(MainActivity.class, 5000);
        IndexSliderBar slider = (IndexSliderBar) need("tree_view_index_users_slider");
        assertEquals(Arrays.asList("L", "W"), Arrays.asList(slider.getIndexes()));
        // 李娜 is signed in elsewhere: her row shows the online dot
        View row = need("李娜");
        while (row.findViewById(kxh.vstyle.cn.R.id.online_state) == null) {
            row = (View) row.getParent();
        }
        View dot = row.findViewById(kxh.vstyle.cn.R.id.online_state);
        expect(10000, () -> dot.getVisibility() == View.VISIBLE);
        // dragging to W on the index bar shows the letter
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f + 5, 0));
        assertEquals("W", ((android.widget.TextView) need("text_indexes_label")).getText().toString());
        // the contacts a Weex page opens (contacts://), and their 组织架构 row: the user's organisation
        // 研发部 with its manager and branch, and the title's menu of the user's teams to switch to
        click("应用");
        click("待办");
        assertScreen(WeexActivity.class, 5000);
        weexSend(((WeexActivity) top()).getInstanceId(), "openUrl", "{\"url\":\"contacts://\"}");
        assertScreen(AddressBookContainerActivity.class, 5000);
        click("组织架构");
        expect(10000, () -> texts().contains("text_title: 研发部") && texts().contains("开发组") && texts().contains("张伟"));
        // the empty state stays hidden where a team shows
        assertNull(find("view_blank"));
        click("text_title");
        // the menu shows each team's row whole, with nothing to scroll
        assertFalse(((android.widget.AbsListView) need("listView")).canScrollList(1));
        click("项目群");
        expect(5000, () -> texts().contains("text_title: 项目群") && !texts().contains("开发组"));
        assertNull(find("view_blank"));
    }
}
