package com.beltatra;

import com.beltatra.activity.AgreementActivity;
import com.beltatra.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** An app built with SHOW_AGREEMENT_AT_FIRST asks a new user to accept the terms before login. */
public class AgreementTest extends AppTestBase {

    @Before
    public void showAgreementAtFirst() {
        build().putBoolean("SHOW_AGREEMENT_AT_FIRST", true);
    }

    @Test
    public void acceptLeadsToLoginAndIsNotAskedAgain() {
        launch();
        assertScreen(AgreementActivity.class, 15000);
        click("button_ok");
        assertScreen(LoginActivity.class, 10000);
        for (Screen screen : stack) {
            screen.controller.get().finish();
        }
        pump(500);
        launch();
        assertScreen(LoginActivity.class, 15000);
        assertTrue(stack.stream().noneMatch(s -> s.controller.get() instanceof AgreementActivity));
    }

    @Test
    public void declineClosesTheApp() {
        launch();
        assertScreen(AgreementActivity.class, 15000);
        click("button_cancel");
        pump(500);
        assertTrue(stack.isEmpty());
    }
}
