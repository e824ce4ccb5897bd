package com.beltatra;

import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.utils.HashUtils;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SessionDropTest extends AppTestBase {

    /**
     * 张伟 signs in on another phone: this one is told so on the push channel, shows the drop alert
     * and returns to login, which tells it too. Signed in here again, he changes his password on
     * his PC and this session expires: the expiry alert shows over the login screen.
     */
    @Test
    public void kickAndExpiredSessionReturnToLogin() throws Exception {
        login("1001", "123456");
        assertTrue(waitFor(10000, () -> im.pushCounts(10001)[0] == 1));
        new Peer(server.url(), "1001", "123456", 1);
        expect(15000, () -> texts().contains("您的账号已在其他设备登录，请重新登录") && texts().contains("已下线"));
        click("确定");
        click("确定");
        assertScreen(LoginActivity.class, 5000);

        type("editLoginID", loginId("1001"));
        type("editPass", "123456");
        click("buttonLogin");
        assertScreen(MainActivity.class, 30000);
        assertTrue(waitFor(10000, () -> im.pushCounts(10001)[0] == 2));
        Peer pc = new Peer(server.url(), "1001", "123456");
        pc.call("/api/user/ChangePassword", "Pass", HashUtils.md5String("123456"), "NewPass", HashUtils.md5String("654321"));
        im.expireSessions(10001);
        expect(20000, () -> texts().contains("登录已失效，请重新登录"));
        click("确定");
        assertScreen(LoginActivity.class, 5000);
    }
}
