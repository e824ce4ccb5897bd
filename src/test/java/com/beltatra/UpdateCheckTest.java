package com.beltatra;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UpdateCheckTest extends AppTestBase {

    /** The server has a newer version: the me tab's update check shows it with its notes. */
    @Test
    public void showsTheNewerVersion() {
        login("1001", "123456");
        im.login.publishUpdate("1.2.0", "1.0.0", "修复了一些问题", new byte[]{1});
        click("我");
        click("检查更新");
        assertTrue(texts(), waitFor(5000, () -> texts().contains("修复了一些问题")));
    }
}
