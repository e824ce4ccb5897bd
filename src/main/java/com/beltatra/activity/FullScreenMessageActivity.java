/*
 * Shows one stored message's text full screen in large, linkified type. It closes on a tap, a back
 * press or a mention click. start passes the message UUID and launches the screen for a result.
 * Tapping a mention returns RESULT_OK with the mentioned user's id in USER_ID, and a new intent
 * reloads the message into the same view.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beltatra.model.Message2;
import com.beltatra.model.UnreadRecords;
import com.beltatra.db.MessageDao;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.TextViewFixTouchConsume;
import com.beltatra.view.ListChatBubbleMessage;

public class FullScreenMessageActivity extends BaseFragmentActivity {

    /**
     * Result extra holding the user id of the mention that was tapped.
     */
    public static final String USER_ID = "userId";
    private static final String MESSAGE_UUID = "messageUUID";

    private TextViewFixTouchConsume textView;

    private float downX;
    private float downY;

    @Override
	protected final void setupIntentFilter(IntentFilter intentfilter) {
	}

	@Override
	protected final void handleBroadcast(Intent broadcastintent) {
	}

	@Override
	protected final void onDelayExpired() {
	}

    public static void start(final Activity activity, final Message2 message) {
        Intent intent = new Intent(activity, FullScreenMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE_UUID, message.uuid);
        intent.putExtras(bundle);
        // The caller receives this screen's result under request code 10.
        activity.startActivityForResult(intent, 10);
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_message);

		textView = (TextViewFixTouchConsume) findViewById(R.id.text_view);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        textView.setLinkTextColor(getResources().getColor(R.color.chat_receiver_link_text_color));
        loadMessage();
	}

	private void loadMessage() {
        Intent intent = getIntent();
        getApplicationContext();
        Message2 message = MessageDao.getInstance().getMessageByUuid(
                intent.getStringExtra(MESSAGE_UUID));
        // An unknown UUID leaves the text view without message text.
        if (message != null) {
            ListChatBubbleMessage.bindLinkifiedText(this, textView, message,
                    new ListChatBubbleMessage.MentionClickListener() {
                        @Override
                        public void onMentionClick(UnreadRecords.UnreadRecord record) {
                            // The launching intent is reused as the result intent, so the result
                            // also still carries MESSAGE_UUID.
                            intent.putExtra(USER_ID, record.userId);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
        }
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored before reloading, because loadMessage reads its extras from
        // getIntent.
        setIntent(intent);
        loadMessage();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // super runs first so links and mentions still receive the touch. Its return value is
        // ignored and true is always returned.
        super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release within 10 dp of the press on both axes counts as a tap and closes the
            // screen. For example, a release 5 dp away closes it, while one 12 dp away along
            // either axis does not.
            if (Math.abs(downX - event.getX()) < DisplayUtils.dip2px(getApplicationContext(), 10.0F)
                    && Math.abs(downY - event.getY()) < DisplayUtils.dip2px(
                    getApplicationContext(), 10.0F)) {
                finish();
            }
        }
        return true;
    }

	@Override
    public boolean onKeyDown(int keyCode0, KeyEvent event0) {
		// Finishing without setResult gives the caller RESULT_CANCELED.
		if (keyCode0 == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode0, event0);
    }

	private void closeActivity() {
		finish();
    }
}
