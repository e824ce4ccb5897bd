package com.beltatra;

import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.SplashActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SecondStartTest extends AppTestBase {

    /** The user closes the app's screens; the app, signed in, is started again from the launcher. */
    @Test
    public void goesStraightToMainWhileSignedIn() {
        login("1001", "123456");
        for (Screen screen : stack) {
            screen.controller.get().finish();
        }
        pump(500);
        assertTrue(stack.isEmpty());
        launch();
        assertTrue(top() instanceof SplashActivity);
        assertTrue(waitFor(15000, () -> !(top() instanceof SplashActivity)));
        assertTrue(top() instanceof MainActivity);
        assertTrue(stack.stream().noneMatch(s -> s.controller.get() instanceof LoginActivity));
    }
}
