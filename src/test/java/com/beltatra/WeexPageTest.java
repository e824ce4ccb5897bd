package com.beltatra;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.PopupWebViewActivity;
import com.beltatra.activity.TransparentWebViewActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.db.UserCache;
import com.beltatra.utils.HashUtils;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.embed.WeexRenderer;

import org.junit.Test;

import java.io.File;
import java.util.List;

import kxh.vstyle.cn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Weex app's page asks the app, through its delegate, to open the app's screens and pages. */
public class WeexPageTest extends AppTestBase {

    @Test
    public void opensTheAppsScreensAndPages() {
        login("1001", "123456");
        click("应用");
        click("待办");
        assertScreen(WeexActivity.class, 5000);
        WeexActivity page = (WeexActivity) top();
        String lina = HashUtils.md5String("10002");
        // the contacts the login brought are stored
        assertTrue(waitFor(15000, () -> UserCache.getInstance().queryUserByOpenId(lina) != null));

        assertEquals(1, weexCall(page.getInstanceId(), "openChat", "{\"openId\":\"" + lina + "\"}").getIntValue("result"));
        assertScreen(ChatActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("李娜")));
        back();
        assertEquals(1, weexCall(page.getInstanceId(), "showUser", "{\"openId\":\"" + lina + "\"}").getIntValue("result"));
        assertScreen(ObjectInfoActivity.class, 5000);
        back();
        weexSend(page.getInstanceId(), "showTeamMembers", "{\"teamId\":100}");
        // once the team's members are fetched
        assertScreen(AddressBookContainerActivity.class, 15000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("开发组")));
        back();
        // the app's own screens by their addresses
        weexSend(page.getInstanceId(), "openUrl", "{\"url\":\"contacts://\"}");
        assertScreen(AddressBookContainerActivity.class, 5000);
        assertTrue(texts(), waitFor(5000, () -> texts().contains("李娜")));
        back();
        weexSend(page.getInstanceId(), "openUrl", "{\"url\":\"changepass://\"}");
        assertScreen(ChangeInformationActivity.class, 5000);
        back();
        assertScreen(WeexActivity.class, 5000);

        // a page of the app's own weex.zip
        weexSend(page.getInstanceId(), "openUrl", "{\"url\":\"local://index.js\"}");
        assertTrue(waitFor(5000, () -> top() != page && top() instanceof WeexActivity));
        String bundle = WeexRenderer.getBundleUrl(((WeexActivity) top()).getInstanceId());
        assertTrue(bundle, bundle != null && bundle.startsWith("file:///") && new File(bundle.substring(7)).isFile());
        FrameLayout local = top().findViewById(R.id.layout_weex);
        assertTrue(waitFor(5000, () -> local.getChildCount() == 1 && local.getChildAt(0) instanceof FrameLayout));
        back();
        assertTrue(waitFor(5000, () -> top() == page));
        // one that the zip lacks: the page shows its retry image
        weexSend(page.getInstanceId(), "openUrl", "{\"url\":\"local://nothing/here.js\"}");
        assertTrue(waitFor(5000, () -> top() != page && top() instanceof WeexActivity));
        FrameLayout missing = top().findViewById(R.id.layout_weex);
        assertTrue(waitFor(5000, () -> missing.getChildCount() == 1 && missing.getChildAt(0) instanceof ImageView));
        back();
        assertTrue(waitFor(5000, () -> top() == page));

        // a web page answers the Weex page when it closes
        List<Object> closed = weexSend(page.getInstanceId(), "openUrl", "{\"url\":\"" + server.url() + "/news.html\"}");
        assertScreen(XWalkViewActivity.class, 5000);
        back();
        assertTrue(waitFor(5000, () -> top() == page));
        assertEquals(1, ((JSONObject) closed.get(0)).getIntValue("result"));

        weexSend(page.getInstanceId(), "popupUrl", "{\"url\":\"" + server.url() + "/popup.html\",\"width\":600,\"height\":400}");
        assertScreen(TransparentWebViewActivity.class, 5000);
        assertTrue(stack.stream().anyMatch(s -> s.controller.get() instanceof PopupWebViewActivity));
        assertTrue(waitFor(5000, () -> (server.url() + "/popup.html").equals(loadedUrl())));
        back();
        assertTrue(waitFor(5000, () -> top() == page));

        weexSend(page.getInstanceId(), "openMainUI", "{\"url\":\"" + server.url() + "/welcome.html\"}");
        assertScreen(XWalkViewActivity.class, 5000);
        assertEquals(server.url() + "/welcome.html", top().getIntent().getStringExtra("webViewUrl"));
        back();
        assertScreen(MainActivity.class, 5000);
    }
}
