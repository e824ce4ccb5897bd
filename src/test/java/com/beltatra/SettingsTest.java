package com.beltatra;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltatra.activity.SettingActivity;
import com.beltatra.activity.TextSizeSetActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.AppSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    @Test
    public void keepsMySettings() {
        login("1001", "123456");
        click("我");
        click("设置");
        assertScreen(SettingActivity.class, 5000);
        for (String id : new String[]{"switch_enter_send_message", "switch_play_sound_when_sended_message",
                "switch_play_sound_when_receive_message", "switch_play_vibrator_when_receive_message",
                "switch_alert_incoming_calls_even_in_phone", "switch_hide_incoming_call_when_answering",
                "switch_alert_incoming_calls"}) {
            click(id);
        }
        AppSettings settings = IMClientApplication.getAppSettings();
        assertTrue(settings.enterSendMessage && settings.playSoundOnSend && !settings.playSoundOnReceive && !settings.vibrateOnReceive
                && !settings.alertIncomingCallEvenInPhone && settings.hideCallWhenAnswering && !settings.alertIncomingCall);
        assertFalse(find("switch_hide_incoming_call_when_answering").isEnabled());
        click("list_view_text_size");
        assertScreen(TextSizeSetActivity.class, 5000);
        click("radio_biggest");
        back();
        assertScreen(SettingActivity.class, 5000);
        assertTrue(texts().contains(app.getString(kxh.vstyle.cn.R.string.text_size_biggest)));
        back();
        back();
        pump(1000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("setting_enterSendMessage", false));
        assertFalse(prefs.getBoolean("setting_alertIncomingCall", true));
        assertEquals(AppSettings.TextSize.BIGGEST.value(), prefs.getInt("setting_textSize", 0));
    }
}
