/*
 * Hosts the chat composer bar: a text box, a voice-record button, an emoji panel, a "more input
 * types" panel and an optional row of app menus, and it reports user actions to an InputListener.
 * The emoji and more panels sit in one container below the bar that is sized to the last measured
 * keyboard height, so the bar can swap between keyboard and panel without changing height. The
 * host activity must call onKeyboardChanged whenever it detects the soft keyboard opening or
 * closing, because the flags faceShown, moreShown and keyboardShown and the container's visibility
 * are all driven from there. In team chats, typing "@" opens a member picker. The chosen member is
 * kept as a colored span, and getMentions and insertMentions turn those spans into records and
 * back.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.ChooseFaceFragment.FaceSelectListener;
import com.beltatra.fragment.MoreInputTypeFragment.InputType;
import com.beltatra.fragment.MoreInputTypeFragment.OnInputTypeSelectedListener;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.AppInfo.AppMenu;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.FaceManager.FaceEntry;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.SessionType;
import com.beltatra.model.UnreadRecords;
import com.beltatra.model.UnreadRecords.UnreadRecord;
import com.beltatra.net.ContactManager;
import com.beltatra.net.TeamManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;
import com.beltatra.utils.views.MenuPopupWindow;
import com.beltatra.utils.views.MenuPopupWindow.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * Fragment holding the composer views. Its listener field must be set by the host before user
 * actions can be delivered.
 */
public class ChatInputFragment extends Fragment {
	
	/**
	 * 输入操作回调
	 *
	 */
	public interface InputListener {
		
		/**
		 * 点击更多输入类型回调
		 * @param inputType 选中的输入类型
		 */
		void onMoreInputTypeClicked(InputType inputType);
		
		/**
		 * 点击应用菜单回调
		 * @param appMenu 选中的菜单项
		 */
		void onAppMenuClicked(AppMenu appMenu);
		
		/**
		 * 点击发送文本回调
		 * @param text 输入文本
		 */
		boolean onSendText(String text);
		
		/**
		 * 键盘显示时打开面板回调
		 */
		void onFacePanelOpened();
		
		/**
		 * 切换到语音模式回调
		 */
		void onPanelOpened();
		
		/**
		 * 关闭底部面板显示键盘回调
		 */
		void onPanelClosed();
		
		/**
		 * 显示键盘回调
		 */
		void onKeyboardShown();
		
		/**
		 * 隐藏键盘回调
		 */
		void onKeyboardHidden();
		
		void onTextInputFocused();
		
		/**
		 * 语音录制按钮触摸回调
		 */
		boolean onVoiceTouch(View v, MotionEvent event);
		
		void onStateReset();
	}
	
	/**
	 * Preference key under which the clamped keyboard height is kept between sessions, so panels
	 * can be sized before the keyboard is first shown.
	 */
	private static final String CHAT_INPUT_LAST_KEYBOARD_HEIGHT = "chatInputLastKeyboardHeight";
	private static final int STATE_BAR_HEIGHT_DP = 25;
	
	private GridView appMenuGrid;
	ViewGroup inputModeLayout;
	ViewGroup menuModeLayout;
	private ImageButton switchToMenuButton;
	private ImageButton switchToInputButton;
	
	private ImageButton switchToKeyboardButton;
	private ImageButton switchToVoiceButton;
	/**
	 * Flipped only by toggleVoiceMode, which swaps the text box for the record button.
	 */
	public boolean inVoiceMode = false;  //语音输入状态
	private Button voiceRecordButton;
	EditText inputEditText;
	Button sendButton;
	
	private ImageButton faceInputButton;
	private ImageButton closeFaceButton;
	
	private ImageButton moreInputButton;
	private ImageButton closeMoreButton;
	
	/**
	 * faceShown and moreShown are kept mutually exclusive by setFaceShown and setMoreShown, each
	 * of which closes the other when opening.
	 */
	boolean faceShown = false;  //表情面板显示状态
	boolean moreShown = false;  //子功能面板显示状态
	boolean keyboardShown = false;  //软键盘显示状态
	
	/**
	 * Zero means no height is known yet. In that case panels open in a container left at its
	 * layout height, and the child fragments get no height.
	 */
	private int keyboardHeight = 0;  //软键盘高度
	
	private ChooseFaceFragment faceFragment;
	private MoreInputTypeFragment moreFragment;
	private Fragment currentFragment;
	
	public InputListener listener;
	
	public FrameLayout moreInputContainer;
	/**
	 * True while a panel is closing outside hideAllPanels. onKeyboardChanged then keeps the
	 * container visible, so the area holds its height until the keyboard opens and
	 * onKeyboardChanged(true, ...) hides it.
	 */
	private boolean layoutChanging = false;
	/**
	 * Set only for the span of hideAllPanels. It makes the panel setters just hide the keyboard
	 * instead of reopening it.
	 */
	private boolean hidingInput = false;
	
	private AppInfo chatConfig;
	
	private MenuPopupWindow subMenuPopup;
	
	private InputListener getListener() {
		return listener;
	}
	
	private void setListener(InputListener listener) {
		this.listener = listener;
	}
	
	private AppInfo getChatConfig() {
		return chatConfig;
	}
	
	/**
	 * Compares by reference, so passing the same AppInfo again does not rebuild the menu grid.
	 * Before onCreateView has run, updateMenuVisibility does nothing, and onCreateView applies the
	 * config later.
	 */
	public final void setChatConfig(AppInfo chatConfig) {
		if (this.chatConfig != chatConfig) {
			this.chatConfig = chatConfig;
			updateMenuVisibility();
		}
	}
	
	/**
	 * Called from onPause, so the height last clamped by onKeyboardChanged survives until
	 * loadKeyboardHeight runs in the next onCreateView.
	 */
	private void saveKeyboardHeight() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, keyboardHeight);
		editor.commit();
	}
	
	private void loadKeyboardHeight() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		keyboardHeight = prefs.getInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveKeyboardHeight();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores the saved height first, so the first panel opened in this view already uses the
		// previous keyboard size.
		View view = inflater.inflate(R.layout.fragment_chat_input, container, false);
		loadKeyboardHeight();
		new StringBuilder("onCreateView").append(keyboardHeight);
		Logger2.traceMethod();
		inputModeLayout = (ViewGroup)view.findViewById(R.id.layout_input_mode);
		menuModeLayout = (ViewGroup)view.findViewById(R.id.layout_menu_mode);
		appMenuGrid = (GridView)view.findViewById(R.id.grid_view_app_menus);
		switchToMenuButton = (ImageButton)view.findViewById(R.id.button_switch_to_menu_mode);
		switchToInputButton = (ImageButton)view.findViewById(R.id.button_switch_to_input_mode);
		switchToKeyboardButton = (ImageButton)view.findViewById(R.id.button_switch_to_keyboard_mode);
		switchToVoiceButton = (ImageButton)view.findViewById(R.id.button_switch_to_voice_mode);
		inputEditText = (EditText)view.findViewById(R.id.editText_chat_input);
		voiceRecordButton = (Button)view.findViewById(R.id.button_voice_record);
		faceInputButton = (ImageButton)view.findViewById(R.id.button_face_input_mode);
		closeFaceButton = (ImageButton)view.findViewById(R.id.button_close_face_input_mode);
		moreInputButton = (ImageButton)view.findViewById(R.id.button_more_input_type);
		closeMoreButton = (ImageButton)view.findViewById(R.id.button_close_more_input_mode);
		moreInputContainer = (FrameLayout)view.findViewById(R.id.more_input_type);
		sendButton = (Button)view.findViewById(R.id.button_send_text);
		getActivity().getApplication();
		// With enterSendMessage on, the keyboard shows a Send action that onEditorAction turns
		// into sendText. With it off, Enter inserts a line break and the send button is used
		// instead.
		if (IMClientApplication.getQManager().enterSendMessage) {
			inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}
		else {
			inputEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}
		
		if (chatConfig != null) {
			updateMenuVisibility();
		}
		else {
			switchToMenuButton.setVisibility(View.GONE);
			menuModeLayout.setVisibility(View.GONE);
		}
		// Panels start hidden. onKeyboardChanged and hideAllPanels are the only places that show
		// or hide this container afterwards.
		moreInputContainer.setVisibility(View.GONE);
		
		bindInputListeners();
		
		return view;
	}
	
	/**
	 * Chooses between the menu row and the text row. A null switchToMenuButton means onCreateView
	 * has not run yet, so there are no views to update. Without menus, only the text row is shown.
	 * With menus, the menu row is shown first, and hideInputMode also hides the way back to the
	 * text row.
	 */
	private void updateMenuVisibility() {
		if (switchToMenuButton != null) {
			if (chatConfig == null) {
				switchToMenuButton.setVisibility(View.GONE);
				menuModeLayout.setVisibility(View.GONE);
				inputModeLayout.setVisibility(View.VISIBLE);
			}
			else {
				if (chatConfig.getAppConfig().appMenus == null) {
					switchToMenuButton.setVisibility(View.GONE);
					menuModeLayout.setVisibility(View.GONE);
					inputModeLayout.setVisibility(View.VISIBLE);
				}
				else {
					switchToMenuButton.setVisibility(View.VISIBLE);
					menuModeLayout.setVisibility(View.VISIBLE);
					inputModeLayout.setVisibility(View.GONE);
				}
				if (chatConfig.getAppConfig().hideInputMode) {
					switchToInputButton.setVisibility(View.INVISIBLE);
					// Shrinks the switch button to 1x1 instead of removing it. AppMenuAdapter
					// copies this button's visibility onto the first cell's left divider.
					switchToInputButton.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
					inputModeLayout.setVisibility(View.GONE);
				}
				if (menuModeLayout.getVisibility() == View.VISIBLE) {
					// One column per top-level menu, so every menu fits in a single row.
					appMenuGrid.setNumColumns(chatConfig.getAppConfig().appMenus.size());
					appMenuGrid.setVerticalScrollBarEnabled(false);
					appMenuGrid.setAdapter(new AppMenuAdapter());
					appMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final AppMenu menu = chatConfig.getAppConfig().appMenus.get(position);
							// A menu with children opens a popup of their names above the cell. A
							// menu without children is reported directly through onAppMenuClicked.
							if (menu.subMenus != null && menu.subMenus.size() > 0) {
								ArrayList<String> menuTexts = new ArrayList<String>();
								for (int i = 0; i < menu.subMenus.size(); i++) {
									menuTexts.add(menu.subMenus.get(i).name);
								}
								// Only one popup exists at a time, and its tag records which grid
								// cell opened it so AppMenuAdapter can highlight that cell.
								if (subMenuPopup != null) {
									subMenuPopup.dismiss();
									subMenuPopup = null;
								}
								subMenuPopup = new MenuPopupWindow(getActivity(), false, true, menuTexts, 
										Color.BLACK, getResources().getColor(R.color.tin_color), Color.argb(255, 238, 238, 238));
								subMenuPopup.tag = position;
								subMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
									
									@Override
									public void onDismiss() {
										// Clearing the popup before refreshing the grid drops the
										// highlight from the cell that opened it.
										subMenuPopup = null;
										((AppMenuAdapter)appMenuGrid.getAdapter()).notifyDataSetChanged();
									}
								});
								subMenuPopup.listener = new OnItemSelectedListener() {
									
									@Override
									public void onItemSelected(int itemIndex) {
										if (listener != null) {
											listener.onAppMenuClicked(menu.subMenus.get(itemIndex));
										}
										subMenuPopup.dismiss();
										subMenuPopup = null;
									}
								};
								subMenuPopup.setWidth(DisplayUtils.dip2px(getActivity(), 120));
								int xoff = 0, yoff = 0;
								int[] location = new int[2];
								view.getLocationOnScreen(location);
								// Centers the popup over the cell and places it just above it. For
								// example, a cell at x=200 that is 240 px wide with a 360 px popup
								// gives xoff = 200 - (360 - 240) / 2 = 140.
								xoff = location[0] - (subMenuPopup.getWidth() - view.getWidth()) / 2;
								yoff = location[1] - subMenuPopup.getHeight();
								subMenuPopup.showAtLocation(view, Gravity.TOP | Gravity.LEFT, 
										xoff, yoff);
								((AppMenuAdapter)appMenuGrid.getAdapter()).notifyDataSetChanged();
							}
							else {
								if (listener != null) {
									listener.onAppMenuClicked(menu);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Grid adapter that reads straight from chatConfig's appMenus list, so it is only valid while
	 * chatConfig and its appMenus are non-null, as updateMenuVisibility ensures before installing
	 * it.
	 */
	public final class AppMenuAdapter extends BaseAdapter {

		LayoutInflater inflater;
		
		public AppMenuAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}
		@Override
		public int getCount() {
			return chatConfig.getAppConfig().appMenus.size();
		}

		@Override
		public Object getItem(int position) {
			return chatConfig.getAppConfig().appMenus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds the cell and its view holder once per recycled view. The text size comes from
			// the enterSendMessage-holding object's textSize setting at inflation time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_list_chat_app_menu, null);
				MenuViewHolder holder = new MenuViewHolder();
				holder.label = (TextView)convertView.findViewById(R.id.text_menu_name);
				holder.subMenuIcon = (ColorImageView)convertView.findViewById(R.id.image_sub_menu);
				holder.leftDivider = (ImageView)convertView.findViewById(R.id.image_view_split_left);
				holder.rightDivider = (ImageView)convertView.findViewById(R.id.image_view_split_right);
				holder.rightDivider.setVisibility(View.INVISIBLE);
				getActivity().getApplicationContext();
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
				convertView.setTag(holder);
			}
			AppMenu menu = chatConfig.getAppConfig().appMenus.get(position);
			MenuViewHolder holder = (MenuViewHolder)convertView.getTag();
			holder.label.setText(menu.name);
			holder.subMenuIcon.setVisibility(menu.subMenus == null ? View.GONE : View.VISIBLE);
			// The cell whose position matches the open popup's tag gets the tint color and a
			// "down" arrow. Every other cell is reset to black, because recycled views may still
			// carry the highlight.
			if (subMenuPopup != null && ((Integer)subMenuPopup.tag).intValue() == position) {
				holder.subMenuIcon.setImageResource(R.drawable.sub_menu_down);
				holder.subMenuIcon.setTinColor(getResources().getColor(R.color.tin_color));
				holder.label.setTextColor(getResources().getColor(R.color.tin_color));
			}
			else {
				holder.subMenuIcon.setImageResource(R.drawable.sub_menu_open);
				holder.subMenuIcon.setTinColor(Color.BLACK);
				holder.label.setTextColor(Color.BLACK);
			}
			// The first cell's left divider matches the switch-to-input button, so it disappears
			// along with that button when hideInputMode is set.
			if (position == 0) {
				holder.leftDivider.setVisibility(switchToInputButton.getVisibility());
			}
			else {
				holder.leftDivider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches a menu cell's child views in the cell's tag, so getView skips findViewById on reuse.
	 */
	public final class MenuViewHolder {
		TextView label;
		ColorImageView subMenuIcon;
		ImageView leftDivider;
		ImageView rightDivider;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		new StringBuilder("onActivityResult：").append(data);
		Logger2.traceMethod();
		// Result of the member picker launched from onTextChanged. The chosen user id comes in the
		// "userAtId" extra. The mention replaces the "@" that opened the picker.
		if (requestCode == REQUEST_CODE_AT_PICKER && resultCode == Activity.RESULT_OK) {
			getActivity().getApplication();
			IMClientApplication.getUserManager();
			Contact user = OnlineUserCache.loadUser(
					Long.valueOf(data.getLongExtra("userAtId", 0L)), false, true);
			if (user != null) {
				insertMentionSpan(user, true);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Request code passed to TeamMemberActivity.launch and matched in onActivityResult.
	 */
	public static final int REQUEST_CODE_AT_PICKER = 999;
	
	private void bindInputListeners() {
		
		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While no keyboard is shown, a tap closes an open panel (more is checked before
				// face) or opens the keyboard. The touch is consumed so the EditText does nothing
				// else with it. Once the keyboard is up, taps reach the EditText normally.
				boolean handled = false;
				if (!keyboardShown) {
					if (moreShown) {
						setMoreShown(false);
					}
					else if (faceShown) {
						setFaceShown(false);
					}
					else
						showKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		
		inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME Send action sends the text. A hardware Enter key-up sends only when
				// enterSendMessage is on. For other calls, the return value is enterSendMessage,
				// so the action is consumed only when Enter is meant to send.
				boolean sent = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendText();
				}
				getActivity().getApplication();
				// IME actions deliver no key event
				if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (IMClientApplication.getQManager().enterSendMessage) {
						sendText();
					}
				}
				else {
					sent = IMClientApplication.getQManager().enterSendMessage;
				}
				return sent;
			}
		});
		
		inputEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Backspace right after a mention or other colored span deletes the whole span.
				// When it does, the key is consumed so no second character is removed.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_DEL) {
					// delete mention names before cursor
					return deleteMentionBeforeCursor();
				}
				return false;
			}
		});
		
		inputEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// setInputText sets settingText, so restoring a draft that contains "@" does not
				// open the member picker.
				if (settingText)
					return;
				// count == 1 limits this to a single typed character. Pasted text or a restored
				// draft containing "@" does not trigger the picker. The picker only opens in team
				// chats, for the team given by targetId.
				if (count == 1 && chatType == SessionType.TEAM_MESSAGE) {
					new StringBuilder("onTextChanged：").append(s.charAt(start));
					Logger2.traceMethod();
					if ("@".equals("" + s.charAt(start))) {
						Logger2.traceMethod();
						hideAllPanels();
						getActivity().getApplication();
						FragmentActivity activity = getActivity();
						IMClientApplication.getTeamManager();
						TeamMemberActivity.launch(activity, 
								TeamManager.getTeam(targetId, false), 
								false, true, REQUEST_CODE_AT_PICKER);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				inputEditText.getLineCount();
				Logger2.traceMethod();
				getActivity().getApplication();
				
				// When Enter sends, the send button stays hidden. Otherwise it fades over 150 ms,
				// out when the trimmed text is empty and in when it is not.
				if (IMClientApplication.getQManager().enterSendMessage) {
					if (sendButton.getVisibility() != View.INVISIBLE) {
						sendButton.setVisibility(View.INVISIBLE);
					}
				}
				else if (isInputEmpty()) {
					if (sendButton.getVisibility() != View.INVISIBLE) {
						AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(150);
						sendButton.setAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// Checks emptiness again when the fade ends, so the final
								// visibility matches the text at that moment even if it changed
								// during the animation.
								if (isInputEmpty()) {
									sendButton.setVisibility(View.INVISIBLE);
								}
								else {
									sendButton.setVisibility(View.VISIBLE);
								}
							}
						});
						animation.startNow();
					}
				}
				else {
					if (sendButton.getVisibility() != View.VISIBLE) {
						sendButton.setVisibility(View.VISIBLE);
						AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(150);
						sendButton.setAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								if (isInputEmpty()) {
									sendButton.setVisibility(View.INVISIBLE);
								}
								else {
									sendButton.setVisibility(View.VISIBLE);
								}
							}
						});
						animation.startNow();
					}
				}
			}
		});
		
		switchToMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Showing the menu row also closes any panel or keyboard, because the text box is
				// no longer on screen.
				menuModeLayout.setVisibility(View.VISIBLE);
				inputModeLayout.setVisibility(View.GONE);
				hideAllPanels();
			}
		});
		
		switchToInputButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menuModeLayout.setVisibility(View.GONE);
				inputModeLayout.setVisibility(View.VISIBLE);
			}
		});
		
		switchToKeyboardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleVoiceMode();
			}
		});
		
		switchToVoiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleVoiceMode();
			}
		});
		
		faceInputButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFaceShown(true);
			}
		});
		
		closeFaceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFaceShown(false);
			}
		});
		
		moreInputButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMoreShown(true);
			}
		});
		
		closeMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMoreShown(false);
			}
		});
		
		// Touch events on the record button go unchanged to the listener, which does the
		// recording. Without a listener the touch is not consumed.
		voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (listener != null)
					result = listener.onVoiceTouch(v, event);
				return result;
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
	}

	/**
	 * True when the text is empty or only whitespace. This drives the send button's visibility.
	 */
	final boolean isInputEmpty() {
		boolean result = inputEditText.getEditableText().toString() == null
				|| inputEditText.getEditableText().toString().trim().length() == 0;
		return result;
	}

	/**
	 * The visibility choices below use the old mode, before the flip. Entering voice mode hides
	 * the text box and send button. Leaving it restores the send button only when there is text.
	 * When switchingMode is set, only the views change: keyboard, panels and callbacks are left
	 * alone.
	 */
	public final void toggleVoiceMode() {
		switchToKeyboardButton.setVisibility(inVoiceMode ? View.INVISIBLE : View.VISIBLE);
		switchToVoiceButton.setVisibility(inVoiceMode ? View.VISIBLE : View.INVISIBLE);
		voiceRecordButton.setVisibility(inVoiceMode ? View.GONE : View.VISIBLE);
		inputEditText.setVisibility(inVoiceMode ? View.VISIBLE : View.GONE);
		sendButton.setVisibility((inVoiceMode && !isInputEmpty()) ? View.VISIBLE : View.INVISIBLE);
		inVoiceMode = !inVoiceMode;
		if (!switchingMode) {
			if (inVoiceMode) {
				// Entering voice mode closes the keyboard and any panel. Leaving it opens the
				// keyboard so the user can type right away.
				hideKeyboard();
				hideAllPanels();
				if (listener != null) listener.onPanelOpened();
			}
			else {
				showKeyboard();
			}
			setFaceShown(false);
			setMoreShown(false);
			switchToMenuButton.setVisibility(View.GONE);
		}
	}
	
	private void hideMenus() {
		setFaceShown(false);
		setMoreShown(false);
		switchToMenuButton.setVisibility(View.GONE);
	}
	
	/**
	 * The box is cleared only when a listener took the text. The boolean returned by onSendText is
	 * not used here.
	 */
	private void sendText() {
		if (listener != null) {
			listener.onSendText(inputEditText.getEditableText().toString());
			inputEditText.setText("");
		}
	}

	/**
	 * Puts the emoji or more fragment, whichever flag is set, into the container. Each fragment is
	 * built once and reused. The transaction runs only when the target differs from
	 * currentFragment, so reopening the same panel adds no back-stack entry.
	 */
	private void showPanelFragment() {
		Fragment fragment = null;
		if (faceShown) {
			if (faceFragment == null) {
				faceFragment = new ChooseFaceFragment();
				faceFragment.listener = new FaceSelectListener() {
					
					@Override
					public void onSendClick() {
						sendText();
					}
					
					@Override
					public void onFaceSelected(FaceEntry entry) {
						// The inserted span keeps the emoji's mark as the actual text and draws
						// the emoji as a 20 dp bitmap over it, so getInputText returns the mark.
						Bitmap bitmap = FaceManager.getInstance().loadFaceBitmap(entry);
						int size = DisplayUtils.dip2px(getActivity().getBaseContext(), 20);
						bitmap = BitmapUtils.scaleBitmap(bitmap, size, size);
						ImageSpan imageSpan = new ImageSpan(getActivity().getBaseContext(), bitmap);
						SpannableString spannableString = new SpannableString(entry.mark);  
						spannableString.setSpan(imageSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
						// Moves the insert point into the range [0, text length]. With no
						// selection or empty text it becomes 0. A selection past the end is
						// clamped to the end.
						int start = inputEditText.getSelectionStart();
						if (start < 0)
							start = 0;
						if (inputEditText.getText().length() > 0) {
							if (start > inputEditText.getText().length())
								start = inputEditText.getText().length();
						}
						else {
							start = 0;
						}
						inputEditText.getText().insert(start, spannableString);
						inputEditText.setSelection(start + spannableString.length());
					}
					
					@Override
					public void onFaceDeleteClick() {
						// Mirrors the hardware backspace: a whole mention is removed if one ends
						// at the cursor, otherwise one DEL key press is simulated.
						if (!deleteMentionBeforeCursor()) {
							KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
							inputEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
						}
					}
				};
			}
			if (keyboardHeight > 0)
				faceFragment.setInputHeight(keyboardHeight);
			fragment = faceFragment;
		}
		else if (moreShown) {
			if (moreFragment == null) {
				moreFragment = new MoreInputTypeFragment();
				// Order of options: photo, camera, small video, location (only when
				// AppConfig.hasBaiduApiKey is true), file, audio and video call (only in a
				// one-to-one chat whose target is not MY_DEVICE_USER_ID), card. Each option's
				// description holds an INPUT_ACTION_* string that the listener receives back.
				ArrayList<InputType> inputTypes = new ArrayList<InputType>();
				InputType photoType = new InputType();
				photoType.label = getResources().getString(R.string.chat_input_type_photo);
				photoType.icon = getResources().getDrawable(R.drawable.chat_input_type_photo);
				photoType.description = INPUT_ACTION_PHOTO;
				inputTypes.add(photoType);
				InputType cameraType = new InputType();
				cameraType.label = getResources().getString(R.string.chat_input_type_camera);
				cameraType.icon = getResources().getDrawable(R.drawable.chat_input_type_camera);
				cameraType.description = INPUT_ACTION_CAMERA;
				inputTypes.add(cameraType);
				InputType videoType = new InputType();
				videoType.label = getResources().getString(R.string.chat_input_type_small_video);
				videoType.icon = getResources().getDrawable(R.drawable.chat_input_type_small_video);
				videoType.description = INPUT_ACTION_VIDEO;
				inputTypes.add(videoType);
				if (AppConfig.hasBaiduApiKey(getActivity().getApplicationContext())) {
					InputType locationType = new InputType();
					locationType.label = getResources().getString(R.string.chat_input_type_location);
					locationType.icon = getResources().getDrawable(R.drawable.chat_input_type_location);
					locationType.description = INPUT_ACTION_LOCATION;
					inputTypes.add(locationType);
				}
				InputType fileType = new InputType();
				fileType.label = getResources().getString(R.string.chat_input_type_file);
				fileType.icon = getResources().getDrawable(R.drawable.chat_input_type_file);
				fileType.description = INPUT_ACTION_FILE;
				inputTypes.add(fileType);
				if ((chatType == SessionType.USER_MESSAGE) && targetId != ContactManager.MY_DEVICE_USER_ID) {
					InputType audioType = new InputType();
					audioType.label = getResources().getString(R.string.chat_input_type_audio);
					audioType.icon = getResources().getDrawable(R.drawable.chat_input_type_audio);
					audioType.description = INPUT_ACTION_P2P_AUDIO_CALL;
					inputTypes.add(audioType);
					InputType videoCallType = new InputType();
					videoCallType.label = getResources().getString(R.string.chat_input_type_video);
					videoCallType.icon = getResources().getDrawable(R.drawable.chat_input_type_video);
					videoCallType.description = INPUT_ACTION_P2P_VIDEO_CALL;
					inputTypes.add(videoCallType);
				}
				InputType cardType = new InputType();
				cardType.label = getResources().getString(R.string.chat_input_type_card);
				cardType.icon = getResources().getDrawable(R.drawable.chat_input_type_card);
				cardType.description = INPUT_ACTION_CARD;
				inputTypes.add(cardType);
				// The list is passed through a static setter on MoreInputTypeFragment before the
				// fragment is attached, not through the instance.
				MoreInputTypeFragment.setInputTypes(inputTypes);
				moreFragment.listener = new OnInputTypeSelectedListener() {
					
					@Override
					public void onInputTypeSelected(InputType inputType) {
						if (listener != null) {
							listener.onMoreInputTypeClicked(inputType);
						}
					}
				};
			}
			// Uses the same clamped keyboard height as the emoji panel.
			if (keyboardHeight > 0)
				moreFragment.currentPage = keyboardHeight;
			fragment = moreFragment;
		}
		if (fragment != null && fragment != currentFragment) {
			currentFragment = fragment;
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			// Replaces into the more_input_type container, so only one panel fragment is attached
			// at a time.
			trans.replace(R.id.more_input_type, currentFragment);  
			trans.addToBackStack(null);
			trans.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Returns "" if the EditText has no editable text.
	 */
	public final String getInputText() {
		return (inputEditText.getEditableText() != null) ? inputEditText.getEditableText().toString() : "";
	}
	
	/**
	 * Blocks the "@" detection in onTextChanged while setInputText runs. text must be non-null,
	 * because its length places the cursor at the end.
	 */
	boolean settingText = false;
	public final void setInputText(String text) {
		settingText = true;
		inputEditText.setText(text);
		inputEditText.setSelection(text.length());
		settingText = false;
	}
	
	/**
	 * Rebuilds mention spans in a restored draft from the JSON produced by getMentions. Each
	 * record points at the Nth "@" in the text (field p) and spans count characters from it. Any
	 * exception while loading is swallowed, and the draft is then left as it was.
	 */
	public final void insertMentions(String jsonText) {
		final UnreadRecords mentions = new UnreadRecords();
		mentions.loadFromJson(jsonText);
		try {
			if (mentions.records.size() > 0) {
				getActivity().getApplicationContext();
				String text = getInputText();
				List<UnreadRecord> records = mentions.getUnreadRecords();
				int offset = 0;
				int atPosition = 0;
				// i indexes the original string, while replacements change the editable's length.
				// offset carries the running difference. For example, if a 4-character "@Ann" is
				// replaced by a 7-character "@Annika", then offset becomes 3 and later records are
				// shifted by 3.
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == '@') {
						for (UnreadRecord record : records) {
							if (record.position == atPosition) {
								IMClientApplication.getUserManager();
								SpannableString mentionSpan = buildMentionSpan(OnlineUserCache.loadUser(
										Long.valueOf(record.userId == 0L ? ContactManager.RESERVED_ID : record.userId), true, true), false);
								inputEditText.getText().replace(i + offset, i + offset + record.count, mentionSpan);
								offset += mentionSpan.length() - record.count;
							}
						}
						atPosition++;
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	public final void insertMentionSpan(Contact user, boolean removeTrigger) {
		SpannableString mentionSpan = buildMentionSpan(user, true);
		int selectionStart = inputEditText.getSelectionStart();
		if (removeTrigger) {
			if (selectionStart > 0 && inputEditText.getText().length() > 0) {
				if (selectionStart > inputEditText.getText().length())
					selectionStart = inputEditText.getText().length();
				if (selectionStart > 0) {
					inputEditText.getText().insert(selectionStart, mentionSpan);
					inputEditText.setSelection(selectionStart + mentionSpan.length());
					inputEditText.getText().delete(selectionStart - 1, selectionStart);
				}
			}
		}
		else {
			inputEditText.getText().insert(selectionStart, mentionSpan);
			inputEditText.setSelection(selectionStart + mentionSpan.length());
		}
	}
	
	/**
	 * Colored span that also stores the mentioned user and the exact text it was built with.
	 * getMentions uses the stored text to skip mentions the user has since edited.
	 */
	private class MentionSpan extends ForegroundColorSpan {
		public MentionSpan(int color, Contact user, String text) {
			super(color);
			mentionUser = user;
			mentionText = text;
		}
		private Contact mentionUser;
		private String mentionText;
	}
	
	@android.support.annotation.NonNull
	private SpannableString buildMentionSpan(Contact user, boolean addSpace) {
		MentionSpan mentionSpan = new MentionSpan(getResources().getColor(R.color.chat_receiver_link_text_color), 
				user, "@" + user.getRealName() + (addSpace ? " " : ""));
		SpannableString spanStr = new SpannableString(mentionSpan.mentionText);
		spanStr.setSpan(mentionSpan, 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}
	
	/**
	 * Builds one JSON record per intact mention, with u = user id (RESERVED_ID becomes 0), p = how
	 * many "@" come before the mention, and l = the trimmed text length. The array returned by
	 * getSpans is walked from last to first.
	 */
	public final UnreadRecords getMentions() {
		UnreadRecords result = new UnreadRecords();
		Spanned spannable = inputEditText.getEditableText();
		Editable et = inputEditText.getText();
		MentionSpan[] mentionSpans = spannable.getSpans(0, spannable.length(), MentionSpan.class);
		for (int i = mentionSpans.length - 1; i >= 0; i--) {
			MentionSpan mentionSpan = mentionSpans[i];
			int start = spannable.getSpanStart(mentionSpan);
			int end = spannable.getSpanEnd(mentionSpan);
			String spannedText = et.subSequence(start, end).toString();
			// The text under the span must still equal what was inserted. A mention the user has
			// partly edited is left out of the result.
			if (spannedText == null || !spannedText.equals(mentionSpan.mentionText))
				continue;
			String textBefore = et.subSequence(0, start).toString();
			int atPosition = 0;
			for (int j = 0; j < textBefore.length(); j++) {
				if (textBefore.charAt(j) == '@') {
					atPosition++;
				}
			}
			Contact user = mentionSpan.mentionUser;
			// Trimming drops the trailing space from mentions inserted with addSpace, so l always
			// counts just "@" plus the name, as insertMentions expects.
			int textLen = mentionSpan.mentionText.trim().length();
			JSONObject json = new JSONObject();
			json.put("u", Long.valueOf(user.userId == ContactManager.RESERVED_ID ? 0L : user.userId));
			json.put("p", Integer.valueOf(atPosition));
			json.put("l", Integer.valueOf(textLen));
			result.records.add(json);
		}
		return result;
	}
	
	/**
	 * Looks for any ForegroundColorSpan, mention spans included, that ends exactly at the cursor
	 * and deletes all of its text. Emoji ImageSpans do not match. Returns whether something was
	 * deleted, so callers know whether a normal backspace is still needed.
	 */
	private boolean deleteMentionBeforeCursor() {
		boolean deleted = false;
		Spanned spannable = inputEditText.getEditableText();
		ForegroundColorSpan[] styleSpans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
		for (int i = styleSpans.length - 1; i >= 0; i--) {
			int start = spannable.getSpanStart(styleSpans[i]);
			int end = spannable.getSpanEnd(styleSpans[i]);
			if (end == inputEditText.getSelectionStart()) {
				inputEditText.getText().delete(start, end);
				deleted = true;
				break;
			}
		}
		return deleted;
	}
	
	private boolean isVoiceMode() {
		return inVoiceMode;
	}
	
	/**
	 * Changes the mode only when it differs. switchingMode makes toggleVoiceMode skip the
	 * keyboard, panel and listener side effects.
	 */
	private void setVoiceMode(boolean value) {
		if (inVoiceMode != value) {
			switchingMode = true;
			toggleVoiceMode();
			switchingMode = false;
		}
	}
	
	public boolean switchingMode = false;
	
	private boolean isFaceShown() {
		return faceShown;
	}

	/**
	 * Opening the emoji panel leaves voice mode, closes the more panel, hides the keyboard and
	 * attaches the fragment. Closing it reopens the keyboard, except inside hideAllPanels, in
	 * voice mode, or while the more panel is still open. layoutChanging is set only for the
	 * duration of a close that is not part of hideAllPanels.
	 */
	public final void setFaceShown(boolean faceShown) {
		if (this.faceShown != faceShown) {
			if (faceShown && inVoiceMode) {
				toggleVoiceMode();
			}
			this.faceShown = faceShown;
			layoutChanging = (faceShown || hidingInput) ? false : true;
			try {
				faceInputButton.setVisibility(this.faceShown ? View.INVISIBLE : View.VISIBLE);
				closeFaceButton.setVisibility(this.faceShown ? View.VISIBLE : View.INVISIBLE);
				if (keyboardShown && faceShown && listener != null) {
					listener.onFacePanelOpened();
				}
				// When the keyboard is not up, keyboardShown is first set to true and then
				// reported as closed. This forces onKeyboardChanged down its closing branch, which
				// sizes the container and shows it for the open panel.
				if (!keyboardShown) {
					keyboardShown = true;
					onKeyboardChanged(false, 0);
				}
				if (faceShown) {
					setMoreShown(false);
					hideKeyboard();
					showPanelFragment();
				}
				else {
					if (hidingInput) {
						hideKeyboard();
					}
					else {
						if (!inVoiceMode && !moreShown) {
							if (listener != null) listener.onPanelClosed();
							hideAllPanels();
							showKeyboard();
						}
					}
				}
			}
			finally {
				layoutChanging = false;
			}
		}
	}
	
	private boolean isMoreShown() {
		return moreShown;
	}
	
	public Message2.SessionType chatType;
	private void setChatType(Message2.SessionType messageType) {
		chatType = messageType;
	}
	
	public long targetId;
	private void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	/**
	 * Same flow as setFaceShown, with the roles of the two panels swapped. Opening this panel also
	 * fires onFacePanelOpened when the keyboard was up.
	 */
	public final void setMoreShown(boolean moreShown) {
		if (this.moreShown != moreShown) {
			if (moreShown && inVoiceMode) {
				toggleVoiceMode();
			}
			this.moreShown = moreShown;
			layoutChanging = (moreShown || hidingInput) ? false : true;
			try {
				moreInputButton.setVisibility(this.moreShown ? View.INVISIBLE : View.VISIBLE);
				closeMoreButton.setVisibility(this.moreShown ? View.VISIBLE : View.INVISIBLE);
				if (keyboardShown && moreShown && listener != null) {
					listener.onFacePanelOpened();
				}
				if (!keyboardShown) {
					keyboardShown = true;
					onKeyboardChanged(false, 0);
				}
				if (moreShown) {
					setFaceShown(false);
					hideKeyboard();
					showPanelFragment();
				}
				else {
					if (hidingInput) {
						hideKeyboard();
					}
					else {
						if (!inVoiceMode && !faceShown) {
							if (listener != null) listener.onPanelClosed();
							hideAllPanels();
							showKeyboard();
						}
					}
				}
			}
			finally {
				layoutChanging = false;
			}
		}
	}
	
	/**
	 * Height of the panel container when it is visible, or 0 when it is hidden or not yet laid
	 * out.
	 */
	private int getKeyboardAreaHeight() {
		int height = 0;
		if (moreInputContainer.getVisibility() == View.VISIBLE) {
			height = moreInputContainer.getHeight();
		}
		return height;
	}
	
	final void showKeyboard() {
		inputEditText.setFocusable(true);
		inputEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager)inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
		// 如果开始不成功，强制打开
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	public final void hideKeyboard() {
		if (getActivity() == null || getActivity().getWindow() == null)
			return;
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Called by the host with the keyboard state and measured height. A reported height is clamped
	 * to at least the emoji-area dimension and at most that dimension plus 100 dp. With a 600 px
	 * dimension and 3x density, 400 becomes 600, 1100 becomes 900, and 750 stays 750.
	 */
	public final void onKeyboardChanged(boolean opened, int newHeight) {
		if (opened && newHeight > 0) {
			keyboardHeight = 0 + newHeight;
			if (keyboardHeight < getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height))
				keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);
			if (keyboardHeight > getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height)
					+ DisplayUtils.dip2px(getActivity().getBaseContext(), 100)) {
				keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height)
						+ DisplayUtils.dip2px(getActivity().getBaseContext(), 100);
			}
			getClass().getName();
			new StringBuilder("keyboardHeight：").append(keyboardHeight);
			Logger2.traceMethod();
		}
		// Work is done only when the state actually changes. An opening keyboard closes both
		// panels and the container. A closing keyboard sizes the container to the stored height
		// and shows it if a panel is open or one is being closed.
		if (keyboardShown != opened) {
			keyboardShown = opened;
			if (keyboardShown) {
				setFaceShown(false);
				setMoreShown(false);
				moreInputContainer.setVisibility(View.GONE);
				if (listener != null)
					listener.onKeyboardShown();
			}
			else {
				// In voice mode the container is left as it is, and only the listener is told.
				if (inVoiceMode) {
					notifyKeyboardState();
				}
				else if (keyboardHeight > 0) {
					getClass().getName();
					Logger2.traceMethod();
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)moreInputContainer.getLayoutParams();
					layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					layoutParams.height = keyboardHeight;
					moreInputContainer.setLayoutParams(layoutParams);
					moreInputContainer.setVisibility((faceShown || moreShown || layoutChanging) ? View.VISIBLE : View.GONE);
					if (faceFragment != null) {
						faceFragment.setInputHeight(keyboardHeight);
					}
					if (moreFragment != null) {
						moreFragment.currentPage = keyboardHeight;
					}
					notifyKeyboardState();
				}
				else {
					moreInputContainer.setVisibility((faceShown || moreShown) ? View.VISIBLE : View.GONE);
					notifyKeyboardState();
				}
			}
		}
	}
	
	/**
	 * Tells the listener the keyboard area is shown when the panel container is visible, otherwise
	 * that it is hidden.
	 */
	private void notifyKeyboardState() {
		if (moreInputContainer.getVisibility() == View.VISIBLE) {
			if (listener != null)
				listener.onKeyboardShown();
		}
		else {
			if (listener != null)
				listener.onKeyboardHidden();
		}
	}

	/**
	 * Closes whatever is open (emoji panel, else more panel, else keyboard) without reopening the
	 * keyboard, and always hides the container. Returns whether the container was visible
	 * beforehand. onKeyboardHidden fires only in that case.
	 */
	public final boolean hideAllPanels() {
		boolean result = true;
		result = moreInputContainer.getVisibility() == View.VISIBLE;
		hidingInput = true;
		try {
			if (faceShown) {
				setFaceShown(false);
			}
			else if (moreShown) {
				setMoreShown(false);
			}
			else {
				hideKeyboard();
			}
		}
		finally {
			hidingInput = false;
			moreInputContainer.setVisibility(View.GONE);
		}
		if (result && listener != null) {
			listener.onKeyboardHidden();
		}
		return result;
	}
	
	/**
	 * Values put in InputType.description for the more panel's options, used by the listener to
	 * tell the chosen option apart.
	 */
	public static final String INPUT_ACTION_PHOTO = "photo";
	public static final String INPUT_ACTION_CAMERA = "camera";
	public static final String INPUT_ACTION_VIDEO = "smallVideo";
	public static final String INPUT_ACTION_LOCATION = "location";
	public static final String INPUT_ACTION_FILE = "file";
	public static final String INPUT_ACTION_CARD = "card";
	public static final String INPUT_ACTION_P2P_AUDIO_CALL = "audio";
	public static final String INPUT_ACTION_P2P_VIDEO_CALL = "video";
	

}
