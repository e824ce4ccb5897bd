/*
 * Lets the user pick one of five text sizes and previews it with a fixed three-message chat. The
 * radio button matching the current size in the shared AppSettings is checked first. Each change
 * writes the new size straight into AppSettings.textSize and calls notifyDataSetChanged so the
 * preview bubbles are rebuilt.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.Message2;
import com.beltatra.net.AppSettings;
import com.beltatra.net.ContactManager;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.ListChatReceiverBubbleMessage;
import com.beltatra.view.ListChatSenderBubbleMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextSizeSetActivity extends BaseFragmentActivity {
	private PublicTitleFragment titleFragment;
	private RadioGroup radioGroup;
	private RadioButton smallestButton;
	private RadioButton smallerButton;
	private RadioButton standardButton;
	private RadioButton biggerButton;
	private RadioButton biggestButton;
	private ListView messagesListView;
	private MessageListAdapter adapter;
	private IMClientApplication app;
	@Override
	protected final void setupIntentFilter(IntentFilter intentFilter) {
	}

	@Override
	protected final void handleBroadcast(Intent intent) {
	}

	@Override
	protected final void onDelayExpired() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_size_set);
		titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.listener = titleListener;
		titleFragment.setTitle(getString(R.string.change_text_size));
		radioGroup=(RadioGroup)findViewById(R.id.radio_group);
		smallestButton=(RadioButton)findViewById(R.id.radio_smallest);
		smallerButton=(RadioButton)findViewById(R.id.radio_smaller);
		standardButton=(RadioButton)findViewById(R.id.radio_standard);
		biggerButton=(RadioButton)findViewById(R.id.radio_bigger);
		biggestButton=(RadioButton)findViewById(R.id.radio_biggest);
		messagesListView=(ListView)findViewById(R.id.list_view_messages);
		app=(IMClientApplication)getApplication();
			// The buttons are checked before the listener is attached, so this initial state does
			// not fire onCheckedChanged, which would reach the still-null adapter.
			switch (IMClientApplication.getAppSettings().textSize) {
			case SMALLEST:
				smallestButton.setChecked(true);
				break;
			case SMALLER:
				smallerButton.setChecked(true);
				break;
			case STANDARD:
				standardButton.setChecked(true);
				break;
			case BIGGER:
				biggerButton.setChecked(true);
				break;
			case BIGGEST:
				biggestButton.setChecked(true);
				break;
			}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == smallestButton.getId()) {
					// The setting is changed in place on the shared AppSettings object; this
					// screen does nothing more to store it.
					IMClientApplication.getAppSettings().textSize=AppSettings.TextSize.SMALLEST; 
				} else if (checkedId == smallerButton.getId()) {
					IMClientApplication.getAppSettings().textSize=AppSettings.TextSize.SMALLER; 
				} else if (checkedId == standardButton.getId()) {
					IMClientApplication.getAppSettings().textSize=AppSettings.TextSize.STANDARD; 
				} else if (checkedId == biggerButton.getId()) {
					IMClientApplication.getAppSettings().textSize=AppSettings.TextSize.BIGGER; 
				} else if (checkedId == biggestButton.getId()) {
					IMClientApplication.getAppSettings().textSize=AppSettings.TextSize.BIGGEST; 
				}
				// adapter is assigned right after the listener is attached, still inside onCreate,
				// so it exists before any user change can arrive.
				adapter.notifyDataSetChanged();
			}
		});
		adapter=new MessageListAdapter();
		messagesListView.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private PublicTitleFragment.TitleActionListener titleListener = new PublicTitleFragment.TitleActionListener() {
		@Override
		public void onBack() {
			closeActivity();
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onTitleClick() {
		}

		@Override
		public void onActionClick() {
			// The action button closes the screen just as back does, but setActionVisible(false)
			// keeps it hidden here.
			closeActivity();
		}

		@Override
		public void onSlidingMenuClick() {
		}

		@Override
		public void onMoreClick() {
		}

		@Override
		public void onSearchClick() {
		}
	};

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	/**
	 * Serves the preview list from its own in-memory messages; none of them come from a real chat.
	 */
	public final class MessageListAdapter extends BaseAdapter{
        private final int TYPE_COUNT=2;
        private List<Message2> messages=new ArrayList<Message2>();
        public MessageListAdapter(){
            // First message: incoming (outgoing=false) from ContactManager.MY_DEVICE_USER_ID,
            // shown at position 0.
            Message2 message=new Message2();
            message.contentType= Message2.MessageType.TEXT;
            message.sessionType= Message2.SessionType.USER_MESSAGE;
            message.chatId= ContactManager.MY_DEVICE_USER_ID;  //用户好友聊天
            message.setContent("预览消息字体大小");
            message.sendDate=new Date();
            message.canceled=true;
            message.fromUserId= ContactManager.MY_DEVICE_USER_ID;
            message.outgoing=false;
            message.sent=true;
            messages.add(message);
             // The second and third messages are outgoing and come from the signed-in user id held
             // by the app manager.
             message=new Message2();
            message.contentType= Message2.MessageType.TEXT;
            message.sessionType= Message2.SessionType.USER_MESSAGE;
            message.chatId=IMClientApplication.getAppManager().userId;  //用户好友聊天
            message.setContent("在界面最下方可以选择消息的字体大小");
            message.sendDate=new Date();
            message.canceled=true;
            message.fromUserId=IMClientApplication.getAppManager().userId;
            message.outgoing=true;
            message.sent=true;
            messages.add(message);
             message=new Message2();
            message.contentType= Message2.MessageType.TEXT;
            message.sessionType= Message2.SessionType.USER_MESSAGE;
            message.chatId=IMClientApplication.getAppManager().userId;  //用户好友聊天
            message.setContent("设置后，会改变聊天界面、菜单以及应用内的文字大小。我们将努力为您开发更多功能，您的支持是我们前进的动力,谢谢！");
            message.sendDate=new Date();
            message.canceled=true;
            message.fromUserId=IMClientApplication.getAppManager().userId;
            message.outgoing=true;
            message.sent=true;
            messages.add(message);
        }
        @Override
        public int getViewTypeCount(){
            return TYPE_COUNT;
        }
        @Override
        public int getItemViewType(int position) {
            // Position 0 maps to type 1 (receiver bubble), every other position to type 0 (sender
            // bubble); this matches the outgoing flags set in the constructor.
            int itemViewType = 0;
            switch (position) {
            case 0:
            	itemViewType = 1;
            	break;
            default:
            	itemViewType = 0;
            }
            return itemViewType;
        }
        @Override
        public int getCount() {
            // Fixed at 3 to match the three messages the constructor adds; adding a message means
            // changing this number too.
            return 3;
        }
        @Override
        public Object getItem(int i) {
            // getView reads the messages list directly, so item lookup and ids are not needed for
            // the preview.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new bubble is built on every call and the recycled view is ignored, so
            // notifyDataSetChanged rebuilds all three bubbles from scratch.
            switch (getItemViewType(position)){
	            case 0:
	            	view=new ListChatSenderBubbleMessage(TextSizeSetActivity.this);
	            	break;
	            case 1:
	                view=new ListChatReceiverBubbleMessage(TextSizeSetActivity.this);
	
	                break;
            }
            ((ListChatBubbleMessage)view).setAsyncMode(false);
            ((ListChatBubbleMessage)view).setMessage(messages.get(position));
            return view;
        }
 }
}
