package com.beltatra;

import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.SplashActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ColdStartTest extends AppTestBase {

    @Test
    public void showsSplashThenLogin() {
        launch();
        assertTrue(top() instanceof SplashActivity);
        assertScreen(LoginActivity.class, 15000);
        assertNotNull(find("editLoginID"));
        assertNotNull(find("buttonLogin"));
    }
}
