package com.beltatra;

import com.beltatra.activity.SplashActivity;
import com.beltatra.activity.XWalkViewActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Real bitmap decoding: an image that is not stored must not decode. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashAdTest extends AppTestBase {

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * The server's ad, fetched at login, shows at the next start; a tap opens its link in a web page.
     * An ad that ended days ago is not shown in its place.
     */
    @Test
    public void showsTheAdAndOpensItsLink() {
        String link = server.url() + "/promo.html";
        im.publishAd(PNG, server.url() + "/ended.html", 8, -5, -3);
        im.publishAd(PNG, link, 8);
        login("1001", "123456");
        pump(1000);
        for (Screen screen : stack) {
            screen.controller.get().finish();
        }
        pump(500);
        launch();
        assertTrue(top() instanceof SplashActivity);
        assertTrue(waitFor(5000, () -> find("image_view_cover") != null));
        assertTrue(top() instanceof SplashActivity);
        click("image_view_cover");
        assertScreen(XWalkViewActivity.class, 10000);
        assertEquals(link, top().getIntent().getStringExtra("webViewUrl"));
    }
}
