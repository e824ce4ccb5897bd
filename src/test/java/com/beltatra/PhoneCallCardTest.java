package com.beltatra;

import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.beltatra.net.ContactManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneCallCardTest extends AppTestBase {

    /** A phone call rings from 李娜's mobile: a card over the call names her; closing it takes it away. */
    @Test
    public void cardNamesKnownCaller() {
        login("1001", "123456");
        assertTrue(waitFor(15000, () -> ContactManager.getInstance().friendsGroup.getUsers().contains(10002L)));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        assertTrue(waitFor(5000, () -> find("text_view_name") != null));
        assertEquals("李娜", ((TextView) find("text_view_name")).getText().toString());
        assertEquals("13800000002", ((TextView) find("text_view_number")).getText().toString());
        click("button_close");
        assertNull(find("text_view_name"));
        // no card for a number no contact has
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000009");
        pump(1000);
        assertNull(find("text_view_name"));
        // she calls again half a minute later: her card stays on past the first card's minute
        advanceClock(30000);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        assertTrue(waitFor(5000, () -> find("text_view_name") != null));
        advanceClock(40000);
        assertTrue(find("text_view_name") != null);
    }
}
