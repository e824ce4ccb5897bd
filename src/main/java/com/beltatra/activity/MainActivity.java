/*
 * Runs the app's main tabbed screen: a pager of fragments with a tab strip, a title bar and an
 * add-menu button. Once the core service reports a logged-in user, loadTabs parses the tab
 * configuration JSON into routes, builds one fragment per route (or four built-in tabs when there
 * are none) and wires them into the pager. The shared fields fragments, routes, middleTab and the
 * *TabIndex values must stay in step, because the adapter's icon and title callbacks index routes
 * by pager position. Broadcasts and delayed tasks then refresh the tab badges, play the
 * new-message sound and show a pending system message's full-screen image.
 */
package com.beltatra.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.fragment.AddressBookFragment;
import com.beltatra.fragment.AppListFragment;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.MineFragment;
import com.beltatra.fragment.RecentFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.fragment.TitleFragment;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.fragment.WebViewFragment;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Route;
import com.beltatra.model.Team;
import com.beltatra.net.AlertMessageCallback;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.MessageSoundPlayer;
import com.beltatra.net.RecentMessageManager;
import com.beltatra.util.FragmentLazyViewPagerAdapter;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.views.MenuPopupWindow;
import com.beltatra.view.ImagePreviewDialog;
import com.beltatra.view.LazyViewPager;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.PageSlideTab;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xwalk.core.XWalkView;

/**
 * Plugs into the base activity through setupIntentFilter/handleBroadcast for broadcasts,
 * onDelayExpired for the default countdown, and onServiceConnected/onServiceDisconnected for the
 * core service.
 */
public class MainActivity extends BaseFragmentActivity {
	/**
	 * One fragment per visible tab, in tab order, so pager position i shows fragments.get(i);
	 * loadTabs clears and refills it on every rebuild.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private TitleFragment titleFragment;
	private LazyViewPager pager;
	public PageSlideTab tabs;
	private TextView titleText;
	private ImageView addButton;
	private StructureFragment structureFragment;
	private AddressBookFragment addressBookFragment;
	RecentFragment recentFragment;
	private AppListFragment appListFragment;
	private MineFragment mineFragment;
	private MenuPopupWindow menuPopup;
    SimpleDraweeView webpView;

	/**
	 * createWebFragment makes a WebViewFragment while this stack is empty; otherwise it pops a
	 * view for an XWalkViewFragment.
	 */
	private Stack<XWalkView> webViewPool = new Stack<XWalkView>();

	/**
	 * Tab positions used for badges; loadTabs resets all four to -1 and sets each from the index
	 * of its route in routes.
	 */
	private int messageTabIndex;
	private int contactsTabIndex;
	private int appTabIndex;
	private int mineTabIndex;
	/**
	 * Route with an empty Name that is not marked FirstOpen; it gets no fragment, is removed from
	 * routes, is drawn as the middle button (icon position -1) and is opened by
	 * middleTabClickListener.
	 */
	private Route middleTab;
	
	private static final String TAG = "MainActivity";
	/**
	 * Unread count at the previous badge update; the new-message sound plays only when the count
	 * rises above it.
	 */
	private int lastUnreadCount = 0;
	/**
	 * Set by the recentMessagesChanged broadcast and cleared by updateMessageBadge and
	 * onServiceConnected, so the sound is tied to an actual incoming change.
	 */
	boolean hasNewMessage = false;

	/**
	 * Starts at -1, so the first loadTabs(false) rebuilds unless the manager's tabsVersion is also
	 * -1.
	 */
	private long lastTabsVersion = -1;

	/**
	 * Pager adapter that asks the activity for each tab's title and icon; icons are tinted with
	 * the tab text colour, or with the selected colour for selected tabs and for the middle button
	 * (position -1).
	 */
	public class SectionsPagerAdapter extends FragmentLazyViewPagerAdapter implements PageSlideTab.TabIconProvider {
		public SectionsPagerAdapter(FragmentManager fm, LazyViewPager pager, List<Fragment> fragments) {
			super(fm, pager, fragments);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public final Bitmap getTabIcon(int position) {
			return getTabBitmap(position, getResources().getColor(position == -1 ? R.color.tab_text_selected_color : R.color.tab_text_color), false);
		}

		@Override
		public final Bitmap getTabSelectedIcon(int position) {
			return getTabBitmap(position, getResources().getColor(R.color.tab_text_selected_color), true);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getTabTitle(position);
		}
	}

	/**
	 * Registers the seven actions that handleBroadcast tests for.
	 */
	@Override
	protected final void setupIntentFilter(IntentFilter filter) {
		filter.addAction(BroadcastActions.foundNewVersion());
		filter.addAction(BroadcastActions.recentMessagesChanged());
		filter.addAction(BroadcastActions.appsBadgesReady());
		filter.addAction(BroadcastActions.checkUpdate());
		filter.addAction(BroadcastActions.tabsReady());
		filter.addAction(BroadcastActions.authorizeSuccess());
		filter.addAction(BroadcastActions.popupWebViewReady());
	}

	/**
	 * Each action is tested separately, so one intent triggers only the branch whose action it
	 * carries.
	 */
	@Override
	protected final void handleBroadcast(Intent intent) {
		if (intent.getAction().equals(BroadcastActions.authorizeSuccess())) {
			if (AppConfig.isMomentsAppShown(getApplicationContext())) {
				((IMClientApplication) getApplication()).getMomentsManager().fetchMessages();
			}
		}
		
		// Rebuilds the tabs only if the manager's tabsVersion has changed since the last build.
		if (intent.getAction().equals(BroadcastActions.tabsReady())) {
			loadTabs(false);
		}

		if(intent.getAction().equals(BroadcastActions.foundNewVersion())) {
			updateMineBadge();
		}

		// Only flags the change and restarts the countdown; the badge update happens later, and
		// the flag lets updateMessageBadge play the sound.
		if(intent.getAction().equals(BroadcastActions.recentMessagesChanged())) {
			hasNewMessage = true;
			startDefaultCountdown();
			JINWeexSDKEngine.broadcastMessage(getApplicationContext(), "unreadMessagesChanged");
		}

		// Updates both badges now, then refreshTask repeats the work 500 ms later after it
		// re-syncs the moments app's badge.
		if(intent.getAction().equals(BroadcastActions.appsBadgesReady())) {
			updateAppsBadge();
			updateContactsBadge();
			JINWeexSDKEngine.broadcastMessage(getApplicationContext(), "unreadMessagesChanged");
			
			refreshTask.schedule(500);
		}

		if(intent.getAction().equals(BroadcastActions.checkUpdate())) {
			// 检查程序更新
			((IMClientApplication)getApplication()).getUpdateManager().checkUpdate(this, true);
		}
	}

	/**
	 * Finds the Weex tab whose instance id matches and sets its badge: a negative value shows a
	 * dot, 0 clears it, and a positive value shows the number, e.g. 3 shows "3". If no tab
	 * matches, nothing changes.
	 */
	private void updateWeexBadge(int badge, String instanceId) {
		int index = -1;
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment instanceof WeexFragment && instanceId.equals(((WeexFragment)fragment).getInstanceId())) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			if (badge < 0) {
				tabs.setBadgeValue(index, ".");
			} else if (badge == 0) {
				tabs.setBadgeValue(index, "");
			} else {
				tabs.setBadgeValue(index, String.valueOf(badge));
			}
		}
	}

	/**
	 * Shows a dot on the mine tab while the update manager reports a newer version, and clears it
	 * otherwise.
	 */
	private void updateMineBadge() {
		if (((IMClientApplication)getApplication()).getUpdateManager().hasNewVersion()) {
			tabs.setBadgeValue(mineTabIndex, ".");
		} else {
			tabs.setBadgeValue(mineTabIndex, "");
		}
	}

	/**
	 * Copies the badge text of app id 197 onto the contacts tab; if the apps manager has no such
	 * app, the badge is cleared.
	 */
	private void updateContactsBadge() {
		AppInfo contactInfo = ((IMClientApplication)getApplication()).getAppsManager().getAppById(197l);
		if (contactInfo != null) {
			tabs.setBadgeValue(contactsTabIndex, ((IMClientApplication) getApplication()).getAppsManager().getBadgeText(contactInfo));
		} else {
			tabs.setBadgeValue(contactsTabIndex, "");
		}
	}

	/**
	 * A dot for unread moments wins outright; otherwise the first filtered app, apart from ids
	 * 197, 196 and 1, that has badge text or a non-empty photo URL sets the dot, and if none does
	 * the badge is cleared.
	 */
	private void updateAppsBadge() {
		if(AppConfig.isMomentsAppShown(getApplicationContext()) && ((IMClientApplication) getApplication()).getMomentsManager().hasUnread()) {
			tabs.setBadgeValue(appTabIndex, ".");
			return;
		}
		
		ArrayList<AppInfo> appsBar = ((IMClientApplication)getApplication()).getAppsManager().getAppsFiltered(true);
		boolean hasNew = false;
		for (int i = 0; i < appsBar.size(); i++) {
			AppInfo app = appsBar.get(i);
			if (app.getId() == 197l || app.getId() == 196l || app.getId() == 1l) {
				continue;
			}
			if (((IMClientApplication) getApplication()).getAppsManager().getBadgeText(app).length() > 0) {
				tabs.setBadgeValue(appTabIndex, ".");
				hasNew = true;
				break;
			} else if (((IMClientApplication) getApplication()).getAppsManager().getPhotoUrl(app).length() > 0) {
				tabs.setBadgeValue(appTabIndex, ".");
				hasNew = true;
				break;
			}
		}
		if (!hasNew) {
			tabs.setBadgeValue(appTabIndex, "");
		}
	}
	
	/**
	 * Pending system message whose full-screen image is being loaded or shown; while it is
	 * non-null, updateMessageBadge starts no new lookup.
	 */
	Message2 systemMessage;
	/**
	 * Sets the message tab badge from the unread count, plays the sound when flagged, and starts a
	 * background lookup for an unclicked system message when none is held.
	 */
	private void updateMessageBadge() {
		int unreadCount = ((IMClientApplication)getApplication()).getRecentMessageManager().getUnreadCount(false);
		// For example, going from 2 to 3 unread with the flag set plays the sound, while 3 to 3 or
		// 3 to 2 does not.
		if (hasNewMessage && unreadCount > lastUnreadCount) {
			MessageSoundPlayer.getInstance().play(this, MessageSoundPlayer.SoundType.MESSAGE_NEW);
		}
		// A count of 0 clears the badge instead of showing "0".
		tabs.setBadgeValue(messageTabIndex, unreadCount > 0 ? String.valueOf(unreadCount) : "");
		lastUnreadCount = unreadCount;
		hasNewMessage = false;
		
		
		if (systemMessage == null) {
			//弹出图片
	        RecentMessageManager.MessageCallback blockListener = new RecentMessageManager.MessageCallback() {
	            @Override
	            public void onMessage(Message2 message) {
	                MainActivity.this.systemMessage = message;
	                if (systemMessage != null) {
	                    loadWebpImage();
		                
		                if (recentFragment != null) {
		                	recentFragment.scheduleRefresh();
		                }
	                }
	            }
	        };
	        AlertMessageCallback alterCallback = new AlertMessageCallback(((IMClientApplication) getApplication()).getRecentMessageManager(), blockListener);
	
	        MessageDao dao = MessageDao.getInstance();
	        // The lookup runs on the DAO's executor, and its result reaches blockListener through
	        // the AlertMessageCallback wrapper.
	        dao.executor.execute(dao.new UnclickedLoadTask(Message2.MessageType.SYSTEM, dao.getSession(), alterCallback));
	        blockListener.onMessage(null);
        }
	}
	
	/**
	 * Loads the system message's full-screen image into webpView through Fresco; the preview
	 * dialog opens only from onFinalImageSet, while intermediate images and failures are only
	 * logged.
	 */
	private void loadWebpImage() {
		final String url = systemMessage.getSystemPush().fullScreenImageUrl;
		BaseControllerListener listener = new BaseControllerListener() {
		
		    @Override
		    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
		        ImageInfo imageInfo1 = (ImageInfo) imageInfo;
		        showPreview(imageInfo1);
		    }
		
		    @Override
		    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
		        logEvent();
		    }
		
		    @Override
		    public void onFailure(String id, Throwable throwable) {
		        logEvent();
		    }
		    
		    private void showPreview(@Nullable ImageInfo imageInfo) {
		        getClass().getName();
		        Logger2.ignoreTrace();
		        // A null ImageInfo shows nothing. Otherwise the notification is cancelled and the
		        // message is saved as canceled before the dialog appears.
		        if (imageInfo != null) {
		            ((IMClientApplication) getApplication()).getNotifyManager().cancelNotification(systemMessage);

		            systemMessage.canceled = true;
		            MessageDao.getInstance().saveMessage(systemMessage, true, null);
		            
		            // Closing clears systemMessage so the next badge update can look for another
		            // message; tapping opens fullScreenUrl only when it is non-empty.
		            ImagePreviewDialog dialog = new ImagePreviewDialog(MainActivity.this, url, new ImagePreviewDialog.ImagePreviewListener() {
		
		                @Override
		                public void onClose() {
		                    systemMessage = null;
		                }
		
		                @Override
		                public void onImageClick() {
		                    if (systemMessage.getSystemPush().fullScreenUrl != null && systemMessage.getSystemPush().fullScreenUrl.length() != 0) {
		                        AppLauncher.openApp(MainActivity.this, null, systemMessage.getSystemPush().fullScreenUrl, null, "", false);
		                    }
		                }
		            });
		            // With both cancel paths off, the dialog ends only through its own close
		            // callback, which is what resets systemMessage.
		            dialog.setCanceledOnTouchOutside(false);
		            dialog.setCancelable(false);
		            dialog.getWindow().setWindowAnimations(R.style.fadeAnimation);
		            dialog.show();
		        }
		    }

		    private void logEvent() {
		        getClass().getName();
		        Logger2.ignoreTrace();
		    }
		};

		// Auto-play lets animated images run as soon as they are set on the view.
		AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url)).setAutoPlayAnimations(true).setControllerListener(listener).build();
		webpView.setController(controller);
	}

	/**
	 * Runs on each start: fetches mottos, gives the update manager the application context,
	 * refreshes the mine badge and sound stream, resets the audio mode to normal and asks for an
	 * update check.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getClass().getName();
		Logger2.ignoreTrace();
		((IMClientApplication) getApplication()).getMaximManager().fetchMottos();
		((IMClientApplication)getApplication()).getUpdateManager().context = getApplicationContext();
		updateMineBadge();
		MessageSoundPlayer.getInstance().setNotificationVolumeStream(this);

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);

		((IMClientApplication)getApplication()).getUpdateManager().checkUpdate(this, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Delayed refresh scheduled 500 ms after appsBadgesReady; it is separate from the local task
	 * of the same name in loadTabs.
	 */
	private DelayedTask refreshTask = new DelayedTask(){
		@Override
		protected final void onDelayExpired() {
			if (appListFragment != null) {
				appListFragment.scheduleRefresh();
			}
			// Mirrors moments unread state onto the moments app's badge (" " when unread, ""
			// otherwise) before the app and contacts badges are recomputed from the apps manager.
			AppInfo taEx = ((IMClientApplication) getApplication()).getAppsManager().getMomentsApp();
			((IMClientApplication) getApplication()).getAppsManager().setBadge(taEx, ((IMClientApplication) getApplication()).getMomentsManager().hasUnread() ? " " : "", "", false, false);
			updateAppsBadge();
			updateContactsBadge();
		}
	};

	/**
	 * Countdown callback: updates the message badge and, when the moments app is shown, fetches
	 * moments messages.
	 */
	@Override
	protected final void onDelayExpired() {
		updateMessageBadge();
		if(AppConfig.isMomentsAppShown(getApplicationContext())) {
			((IMClientApplication)getApplication()).getMomentsManager().fetchMessages();
		}
	}
	
	/**
	 * setIntent comes first so that handleIntentExtras reads the new intent rather than the one
	 * that created the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntentExtras();
	}
	
	private void handleIntentExtras() {
		// Jumps to the first page without animation.
		if(getIntent().hasExtra("chatCategory")) {
			pager.setCurrentItem(0, false);
		}
		if(getIntent().hasExtra(EXTRA_LINK_URL)) {
			AppLauncher.openApp(this, null, getIntent().getStringExtra(EXTRA_LINK_URL), null, null, true);
		}
	}

	/**
	 * Builds the add menu each time it opens: entry 0 scans a QR code, entry 1 creates a
	 * discussion when teams are shown, and the rest are apps with a non-empty addMenu title, kept
	 * in the same order in appItems.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 处理添加菜单
			final ArrayList<String> addAppsName = new ArrayList<>();
			addAppsName.add(getString(R.string.app_scan_qr_name));
			if (((IMClientApplication) getApplication()).getAppManager().isTeamsShown()) {
				addAppsName.add(getString(R.string.create_discussion));
			}
			// appItems must be rebuilt together with the names so that menu positions map back to
			// apps.
			appItems.clear();
			ArrayList<AppInfo> appsBar = ((IMClientApplication) getApplication()).getAppsManager().getAppsFiltered(true);
			for (int i = 0; i < appsBar.size(); i++) {
				final AppInfo app = appsBar.get(i);
				if (app.getId() == 197l && !((IMClientApplication) getApplication()).getAppManager().isFriendsShown()) {
					continue;
				}
				if (app.getId() == 196l && !((IMClientApplication) getApplication()).getAppManager().isTeamsShown()) {
					continue;
				}

				if (app.getAppConfig().addMenu == null || app.getAppConfig().addMenu.title == null || app.getAppConfig().addMenu.title.length() <= 0) {
					continue;
				}
				appItems.add(app);
				addAppsName.add(app.getAppConfig().addMenu.title);
			}

			// Only one add menu exists at a time; an open one is dismissed first.
			if (menuPopup != null) {
				menuPopup.dismiss();
				menuPopup = null;
			}
			menuPopup = new MenuPopupWindow(MainActivity.this, true, false, addAppsName, -1, getResources().getColor(R.color.tin_color), 0xff333333);
			menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					menuPopup = null;
				}
			});
			menuPopup.listener = new MenuPopupWindow.OnItemSelectedListener() {
				@Override
				public void onItemSelected(int pos) {
					menuPopup.dismiss();
					menuPopup = null;
					if (pos == 0) {
						startScanQr();
						return;
					}
					if (((IMClientApplication) getApplication()).getAppManager().isTeamsShown() && pos == 1) {
						UserPickerActivity.start(MainActivity.this, REQUEST_CODE_CREATE_DISCUSSION, "", false, false, false, false, 0, Team.MAX_DISCUSSION_MEMBERS, null);
					}
					else {
						try {
							// Removes the fixed entries before indexing appItems: with teams
							// shown, menu position 3 maps to appItems.get(1). Any failure here is
							// swallowed, so the tap just does nothing.
							AppInfo app = appItems.get(pos - (((IMClientApplication) getApplication()).getAppManager().isTeamsShown() ? 2 : 1));
							AppLauncher.openApp(MainActivity.this, app, app.getAppConfig().addMenu.url, null, null, false);
						} catch (Exception e) {
						}
					}
				}
			};
			menuPopup.setAnimationStyle(R.style.popupMenuStyle);//设置动画
			menuPopup.setWidth(DisplayUtils.pt2px(MainActivity.this, 158));
			menuPopup.setFocusable(true);
			// Anchored to the window's top-right corner, with the offsets converted from pt to
			// pixels.
			menuPopup.showAtLocation(addButton, Gravity.TOP | Gravity.RIGHT, DisplayUtils.pt2px(MainActivity.this, 4.5f), DisplayUtils.pt2px(MainActivity.this, 60f));
		}
	};
	/**
	 * Apps behind the add menu's app entries, in menu order after the fixed entries.
	 */
	private List<AppInfo> appItems = new ArrayList<>();

	// 新建讨论组
	private void createDiscussion() {
		String name = getString(R.string.new_discussion);
		IMClientApplication app = (IMClientApplication) getApplication();
		int index = 1;
		// Picks a default name that no team has. If "New discussion" is taken, it becomes "New
		// discussion1", then "New discussion2", and so on, checked against every team's name.
		List<String> names = new ArrayList<>();
		for(long teamId : ((IMClientApplication)getApplication()).getContactManager().getUngroupedTeams().getTeams()) {
			Team team = ((IMClientApplication)getApplication()).getTeamManager().getTeam(teamId, false);
			if (team != null) {
				names.add(team.getName());
			}
		}
		while (names.contains(name)) {
			name = getString(R.string.new_discussion) + index;
			index++;
		}

		// Must be matched by the hideLoading call in the result callback, which runs for both
		// success and failure.
		showLoading();

		List<Contact> contacts = new ArrayList<>();
		for(int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
			contacts.add(((IMClientApplication)getApplication()).getUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));
		}
		((IMClientApplication) getApplication()).getTeamManager().createDiscussion(name, contacts, new ApiHelper.ResultCallback() {
			@Override
			public boolean onResult(boolean succ, int errno, JSONObject err) {
				hideLoading();
				if (!succ) {
					// A resultTag in the error object is shown as the toast text; otherwise, or if
					// reading it fails, the generic failure text is used.
					if (err != null && err.containsKey("resultTag")) {
						try {
							Toast.makeText(MainActivity.this, err.getString("resultTag"), Toast.LENGTH_SHORT).show();
							return true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Toast.makeText(MainActivity.this, getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
				} else {
					try {
						// On success the same JSON object carries the new team's resultID.
						long teamId = err.getLong("resultID");
						Team team = ((IMClientApplication) getApplication()).getTeamManager().getTeam(teamId, false);
						if(team != null) {
							ChatActivity.start(MainActivity.this, team);

							((IMClientApplication)getApplication()).getRecentMessageManager().beginBatch();
							try {
								((IMClientApplication) getApplication()).getRecentMessageManager().updateTeamMessage(team);
							} finally {
								((IMClientApplication) getApplication()).getRecentMessageManager().endBatch();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

		});
	}


	/**
	 * Number of outstanding showLoading calls; the dialog is dismissed only when it returns to 0.
	 */
	int loadingCount;
    Dialog loadingDialog;
	/**
	 * Reference-counted loading dialog: two calls show it once and leave the count at 2. If the
	 * dialog was dismissed in some other way, the count restarts at 0 so it is shown again.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
		}
		if (!loadingDialog.isShowing()) {
			loadingCount = 0;
		}
		if (loadingCount == 0) {
			loadingDialog.show();
		}
		loadingCount++;
	}

	/**
	 * Must pair with an earlier showLoading; the count reaching 0 dismisses the dialog.
	 */
	private void hideLoading() {
		loadingCount--;
		if (loadingCount == 0) {
			loadingDialog.dismiss();
		}
	}


	private void startScanQr(){
		Intent intent = new Intent();
		intent.setClass(this, ScanQrActivityCapture.class);
		// CLEAR_TOP reuses the scanner activity if it is already on the stack instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Extra holding a link that handleIntentExtras opens through AppLauncher.
	 */
	public static final String EXTRA_LINK_URL = "LINK_URL";
	/**
	 * Binds the views and page listener only; no tabs exist until loadTabs runs from
	 * onServiceConnected or the tabsReady broadcast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getClass().getName();
		Logger2.ignoreEvent();
		super.onCreate(savedInstanceState);
		getClass().getName();
		Logger2.ignoreEvent();

		setContentView(R.layout.activity_main);

		getClass().getName();
		Logger2.ignoreEvent();
		titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title_fragment);
		pager = (LazyViewPager) findViewById(R.id.pager);
		tabs = (PageSlideTab) findViewById(R.id.tabs);
		titleText = (TextView) findViewById(R.id.tab_title);
		addButton = (ImageView) findViewById(R.id.imageButtonAdd);
		addButton.setOnClickListener(addClickListener);
        webpView = (SimpleDraweeView) findViewById(R.id.image_view_webp);

		// Page changes from the tab strip are forwarded to the activity's onPageSelected, which
		// updates the title and fragment states.
		tabs.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				MainActivity.this.onPageSelected(position);
			}
		});
		getClass().getName();
		Logger2.ignoreEvent();

		handleIntentExtras();
	}

	/**
	 * The lazy getters create each built-in fragment once per tab build (loadTabs nulls the cached
	 * instances) and bind the core service immediately if it is already connected.
	 */
	private StructureFragment getStructureFragment() {
		if (structureFragment == null) {
			structureFragment = new StructureFragment();
			if (coreService != null) {
				structureFragment.onCoreServiceBound(coreService);
			}
		}
		return structureFragment;
	}

	private AddressBookFragment getAddressBookFragment() {
		if (addressBookFragment == null) {
			addressBookFragment = new AddressBookFragment();
			if (coreService != null) {
				addressBookFragment.onCoreServiceBound(coreService);
			}
			// The address book's inner page changes also re-run refreshCurrentPage so that the
			// keyboard and fragment states follow them.
			addressBookFragment.pageListener = new AddressBookFragment.PageSelectionListener() {
				@Override
				public void onPageChanged() {
					refreshCurrentPage();
				}
			};
		}
		return addressBookFragment;
	}

	private RecentFragment getRecentFragment() {
		if (recentFragment == null) {
			recentFragment = new RecentFragment();
			if (coreService != null) {
				recentFragment.onCoreServiceBound(coreService);
			}
		}
		return recentFragment;
	}

	private AppListFragment getAppListFragment() {
		if (appListFragment == null) {
			appListFragment = new AppListFragment();
			if (coreService != null) {
				appListFragment.onCoreServiceBound(coreService);
			}
		}
		return appListFragment;
	}

	private MineFragment getMineFragment() {
		if (mineFragment == null) {
			mineFragment = new MineFragment();
			if (coreService != null) {
				mineFragment.onCoreServiceBound(coreService);
			}
		}
		return mineFragment;
	}

	private String getRouteUrl(Route route) {
		String url = route.name;
		if (url != null && url.toLowerCase().startsWith("app://")) {
			String urlSub = url.substring(6);
			int slashIndex = urlSub.indexOf("/");
			if (slashIndex > 0) {
				String idSubStr = urlSub.substring(0, slashIndex);
				if (idSubStr.lastIndexOf(".") > 0) {
					idSubStr = idSubStr.substring(idSubStr.lastIndexOf(".") + 1);
				}
				long applicationId = Long.parseLong(idSubStr);
				final AppInfo appInfo = ((IMClientApplication) getApplication()).getAppsManager().getAppById(applicationId);
				if (appInfo != null) {
					url = appInfo.getRootURL() + "/" + route.name.substring(slashIndex + 7);
					// If the app's package is not ready yet, the URL is still returned, and a
					// finished download forces a full tab rebuild.
					if (!appInfo.isReady()) {
						appInfo.downloadZip(new Downloader.DownloadListener() {
							@Override
							public void onProgress(long current) {

							}

							@Override
							public String getUrl() {
								return appInfo.getZipUrl();
							}

							@Override
							public boolean onFailure(int retryCount) {
								return retryCount >= 3;
							}

							@Override
							public void onSuccess() {
								loadTabs(true);
							}
						});
					}
				}
			}
		}
		return url;
	}

	/**
	 * A Weex page may set the status bar style only while it is the current page, or before the
	 * pager and fragment list exist.
	 */
	WeexFragment.OnSetStatusBarStyleEvent statusBarStyleListener = new WeexFragment.OnSetStatusBarStyleEvent() {
		@Override
		public boolean onSetStatusBarStyle(WeexFragment fragment, boolean darkText) {
			return pager == null || fragments == null || pager.getCurrentItem() == fragments.indexOf(fragment);
		}
	};

	private WeexFragment createWeexFragment(Route route) {
		WeexFragment fragment = new WeexFragment();
		fragment.setOnSetStatusBarStyleEvent(statusBarStyleListener);

		String source = getRouteUrl(route);

		if (source.startsWith("weex://")) {
			source = "http://" + source.substring(7);
		}
		if (source.startsWith("weexs://")) {
			source = "https://" + source.substring(8);
		}

		Bundle bundle = new Bundle();
		bundle.putString("bundleUrl", source);
		bundle.putBoolean("fullScreen", true);
		fragment.setArguments(bundle);

		// The fragment is added without a container, and executePendingTransactions runs the
		// commit right away, so it is attached before the pager uses it.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, fragment.getClass().getSimpleName());
		transaction.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	/**
	 * Creates a full-screen web fragment whose homepage is the route's resolved URL and hooks it
	 * to layoutListener.
	 */
	private WebViewBaseFragment createWebFragment(Route route) {
		WebViewBaseFragment fragment;
		if(webViewPool.empty()) {
			fragment = new WebViewFragment();
		} else {
			fragment = new XWalkViewFragment();
			((XWalkViewFragment)fragment).setWebView(webViewPool.pop());

		}

		String source = getRouteUrl(route);
		Bundle bundle = new Bundle();
		bundle.putString("homepageUrl", source);
		bundle.putBoolean("fullscreenMode", true);
		fragment.setArguments(bundle);

		if (coreService != null) {
			fragment.onCoreServiceBound(coreService);
		}

		fragment.layoutListener = layoutListener;

		return fragment;
	}

	/**
	 * Full-screen mode removes the title margin, hides the tabs and lets the sensor rotate the
	 * screen; otherwise it restores the title-height margin and tabs and ignores the sensor.
	 */
	private WebViewBaseFragment.LayoutModeListener layoutListener = new WebViewBaseFragment.LayoutModeListener() {
		@Override
		public void onLayoutModeChanged(View view, boolean value) {
			boolean fullscreenMode = value;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			lp.topMargin = fullscreenMode ? 0 : getResources().getDimensionPixelSize(R.dimen.title_height);
			tabs.setVisibility(fullscreenMode ? View.GONE : View.VISIBLE);
			setRequestedOrientation(fullscreenMode ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	};

	/**
	 * false until the first successful service connection, which forces the first loadTabs to
	 * rebuild.
	 */
	private boolean tabsInitialized = false;
	/**
	 * Web and Weex pages hide the native title fragment because they are built in full-screen
	 * mode.
	 */
	private void onPageSelected(int position) {
		titleText.setText(pager.getAdapter().getPageTitle(position));
		titleText.setVisibility(View.VISIBLE);
		refreshCurrentPage();

		if(fragments.get(position) instanceof WebViewBaseFragment) {
			titleFragment.getView().setVisibility(View.GONE);
		} else if(fragments.get(position) instanceof WeexFragment) {
			titleFragment.getView().setVisibility(View.GONE);
		} else {
			titleFragment.getView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies per-page window state: web pages resize for the keyboard and others do not. A
	 * Crosswalk page's view is brought to the front while the other Crosswalk views are made
	 * invisible. Then only the current fragment gets onResume, and every other one gets onPause.
	 */
	private void refreshCurrentPage() {
		if(fragments.get(pager.getCurrentItem()) instanceof WebViewBaseFragment) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if(fragments.get(pager.getCurrentItem()) instanceof XWalkViewFragment) {
				XWalkViewFragment xWalkFragment = (XWalkViewFragment) fragments.get(pager.getCurrentItem());
				xWalkFragment.getWebView().setVisibility(View.VISIBLE);
				xWalkFragment.getWebView().bringToFront();
				for (Fragment f : fragments) {
					if (f != fragments.get(pager.getCurrentItem())) {
						if (f instanceof XWalkViewFragment) {
							XWalkViewFragment otherFragment = (XWalkViewFragment) f;
							otherFragment.getWebView().setVisibility(View.INVISIBLE);
						}
					}
				}
			} else {
				pager.bringToFront();
			}
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			pager.bringToFront();
		}

		hideKeyboard();
		for(Fragment fragment : fragments) {
			if (fragment == fragments.get(pager.getCurrentItem())) {
				fragment.onResume();
				// Weex pages restore their own status bar style, while all other pages use the
				// activity's style.
				if(fragment instanceof WeexFragment) {
					((WeexFragment)fragment).resetStatusBarStyle();
				} else {
					updateStatusBar();
				}
			} else {
				fragment.onPause();
			}
		}
	}

	/**
	 * peekDecorView returns null before the window has a decor view, in which case there is
	 * nothing to hide.
	 */
	private void hideKeyboard() {
		View currentFocusView = this.getWindow().peekDecorView();
		if (currentFocusView != null) {
			InputMethodManager inputmanger = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			if (inputmanger != null) {
				inputmanger.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
			}
		}
	}


	/**
	 * Rebuilds every tab from the manager's tabsString when forced or when tabsVersion has
	 * changed. JSON keys map as Type to type, Name to id, Icon to title, Url to name, Hide to
	 * hidden and FirstOpen to enabled. At most five routes are kept; hidden routes and CUSTOM
	 * routes with a URL of 5 characters or fewer are dropped, and each non-CUSTOM type is kept
	 * only once, the first occurrence winning.
	 */
	private void loadTabs(boolean refresh) {
		int showPos = 0;
		if(refresh || lastTabsVersion != ((IMClientApplication)getApplication()).getAppManager().tabsVersion) {
			lastTabsVersion = ((IMClientApplication)getApplication()).getAppManager().tabsVersion;
			routes = new ArrayList<>(5);
			JSONArray array = JSON.parseArray(((IMClientApplication)getApplication()).getAppManager().tabsString);
			if(array != null) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject tabJson = array.getJSONObject(i);
					Route route = new Route();
					route.type = Route.RouteSource.valueOfString(tabJson.getString("Type"));
					route.id = tabJson.containsKey("Name") ? tabJson.getString("Name") : "";
					route.title = tabJson.containsKey("Icon") ? tabJson.getString("Icon") : "";
					route.name = tabJson.containsKey("Url") ? tabJson.getString("Url") : "";
					route.hidden = tabJson.containsKey("Hide") ? tabJson.getBoolean("Hide") : false;
					route.enabled = tabJson.containsKey("FirstOpen") ? tabJson.getBoolean("FirstOpen") : false;
					if (routes.size() >= 5 || route.hidden) {
						continue;
					}
					if (route.type == Route.RouteSource.CUSTOM && route.name.length() <= 5) {
						continue;
					}
					boolean exists = false;
					// For example, [MESSAGE, MESSAGE, CUSTOM, CUSTOM] keeps one MESSAGE and both
					// CUSTOM routes.
					for(Route t : routes) {
						if(t.type != Route.RouteSource.CUSTOM && t.type == route.type) {
							exists = true;
							break;
						}
					}
					if(!exists) {
						routes.add(route);
					}
				}
			}

			//移除以前的frgement
			for(Fragment fragment : fragments) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commitAllowingStateLoss();
			}
			fragments.clear();
			recentFragment = null;
			structureFragment = null;
			addressBookFragment = null;
			appListFragment = null;
			mineFragment = null;
			appTabIndex = -1;
			contactsTabIndex = -1;
			mineTabIndex = -1;
			messageTabIndex = -1;
			middleTab = null;
			tabs.setUseMiddleButton(false);
			// With no usable routes, four built-in tabs are used; the contacts tab is the
			// structure view in enterprise mode and the address book otherwise.
			if(routes.size() == 0) {
				fragments.add(getRecentFragment());

				if (AppConfig.isEnterpriseMode(getApplicationContext())) {
					fragments.add(getStructureFragment());
				} else {
					fragments.add(getAddressBookFragment());
				}
				fragments.add(getAppListFragment());
				fragments.add(getMineFragment());
				messageTabIndex = 0;
				contactsTabIndex = 1;
				appTabIndex = 2;
				mineTabIndex = 3;
			} else {
				for(Route route : routes) {
					// A FirstOpen route chooses the initial page; its index is taken before the
					// middle placeholder is removed.
					if (route.enabled) {
						showPos = routes.indexOf(route);
					} else if (TextUtils.isEmpty(route.id)) {
						tabs.setUseMiddleButton(true);
						middleTab = route;
						continue;
					}
					switch(route.type) {
						case MESSAGE: fragments.add(getRecentFragment()); messageTabIndex = routes.indexOf(route); break;
						case CONTACTS: {
							if (AppConfig.isEnterpriseMode(getApplicationContext())) {
								fragments.add(getStructureFragment());
							} else {
								fragments.add(getAddressBookFragment());
							}
							contactsTabIndex = routes.indexOf(route);
						} break;
						case APP: fragments.add(getAppListFragment()); appTabIndex = routes.indexOf(route); break;
						case ME: fragments.add(getMineFragment()); mineTabIndex = routes.indexOf(route); break;
						case CUSTOM:
							// Custom URLs using the weex, weexs or local schemes get a Weex
							// fragment; every other custom URL gets a web fragment.
							if (!TextUtils.isEmpty(route.name) && (route.name.startsWith("weex://") || route.name.startsWith("weexs://") || route.name.startsWith("local://"))) {
								fragments.add(createWeexFragment(route));
								break;
							} else {
								fragments.add(createWebFragment(route));
							}
							break;
						case WEEX: fragments.add(createWeexFragment(route)); break;
					}
				}
				//移除中间占位按钮
				if(middleTab != null) {
					routes.remove(middleTab);
				}
			}

			if (AppConfig.isEnterpriseMode(getApplicationContext())) {
				pager.setOffscreenPageLimit(1);
			}

			SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager(), pager, fragments);
			tabs.setPager(pager);
			// onPageSelected is called directly so that the title, the title bar visibility and
			// the resume state match the first page shown.
			pager.setCurrentItem(showPos);

			onPageSelected(showPos);
			tabs.updateTabStates();
			tabs.setOnClickMiddleTabListener(middleTabClickListener);

			// Repeats refreshCurrentPage 500 ms after the rebuild.
			DelayedTask refreshTask = new DelayedTask(){
				@Override
				protected final void onDelayExpired() {
					refreshCurrentPage();
				}
			};
			refreshTask.schedule(500);
		}
	}

	View.OnClickListener middleTabClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (middleTab != null) {
				String url = middleTab.name;
				if (url.contains("?")) {
					url += "&";
				} else {
					url += "?";
				}
				url += "popStyle=fromBottom";
				AppLauncher.openApp(MainActivity.this, null, url, null, "", false);
			}
		}
	};

	/**
	 * null until the first rebuild in loadTabs; getTabBitmap and getTabTitle read it only through
	 * the adapter that loadTabs creates afterwards.
	 */
	List<Route> routes = null;

	private static final int REQUEST_CODE_CREATE_DISCUSSION = 100;

	/**
	 * Only RESULT_OK is handled. After a discussion request the discussion is created, and every
	 * result is also forwarded to all web fragments, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_CREATE_DISCUSSION) {
				createDiscussion();
			}

			for (Fragment fragment : fragments) {
				if (fragment instanceof WebViewBaseFragment) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Caches a tinted icon under "name-t-color", the same key that getTabBitmap looks up.
	 */
	private static void saveTabBitmap(Bitmap bitmap, String name, int color) {
		AppStorage.getInstance().saveBitmap(bitmap, name + "-t-" + color, true, false);
	}

	/**
	 * Scales the icon to the tab icon height while keeping the whole-number width ratio, then
	 * tints it; e.g. a 200×100 image with a 48 px size becomes 96×48. The intermediate bitmap is
	 * recycled when tinting returns a new one.
	 */
	private Bitmap scaleTabIcon(Bitmap bitmap, int color) {
		int existWidth = bitmap.getWidth();
		int existHeight = bitmap.getHeight();
		int targetHeight = getResources().getDimensionPixelSize(R.dimen.tab_icon_size);
		int targetWidth = targetHeight * (existWidth / existHeight);

		Bitmap resizeBitmap = BitmapUtils.scaleBitmap(bitmap, targetWidth, targetHeight);
		if(resizeBitmap != resizeBitmap) {
			bitmap.recycle();
		}
		Bitmap colorBitmap = BitmapUtils.tintBitmap(resizeBitmap, color);
		if(colorBitmap != resizeBitmap) {
			resizeBitmap.recycle();
		}
		return colorBitmap;
	}

	/**
	 * Same icon lookup as the adapter's getTabIcon: the selected colour for the middle button and
	 * the normal tab colour for other positions.
	 */
	private Bitmap getTabIcon(int position) {
		return getTabBitmap(position, getResources().getColor(position == -1 ? R.color.tab_text_selected_color : R.color.tab_text_color), false);
	}

	private Bitmap getTabSelectedIcon(int position) {
		return getTabBitmap(position, getResources().getColor(R.color.tab_text_selected_color), true);
	}

	/**
	 * Chooses an icon name (built-in names for default tabs, or the route's Icon value, or a name
	 * by route type), then loads the cached "name-t-color" image, or else decodes a bundled
	 * drawable and caches its scaled, tinted version. Position -1 means the middle button.
	 */
	public final Bitmap getTabBitmap(int position, final int color, boolean selected) {
		String icon = "";
		if(routes.size() == 0) {
			switch(position) {
				case 0: icon = "recent"; break;
				case 1: icon = "address"; break;
				case 2: icon = "app"; break;
				case 3: icon = "mine"; break;
			}
		} else {
			Route route = position == -1 ? middleTab : routes.get(position);
			if (route.title.length() > 0) {
				icon = route.title;
			} else {
				switch (route.type) {
					case MESSAGE:
						icon = "recent";
						break;
					case CONTACTS:
						icon = "address";
						break;
					case APP:
						icon = "app";
						break;
					case ME:
						icon = "mine";
						break;
					default:
						icon = "custom";
						break;
				}
			}
		}
		File logoFile = AppStorage.getInstance().getImageFile(icon + "-t-" + color);
		Bitmap bitmap = null;
		if(logoFile.exists()) {
			bitmap = BitmapUtils.loadBitmapSafely(logoFile.getPath(), getApplicationContext());
		} else {
			switch (icon) {
				case "recent":
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_recent_no);
					break;
				case "address":
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_address_book_no);
					break;
				case "app":
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_app_no);
					break;
				case "mine":
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_mine_no);
					break;
				case "moments":
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moments_circle);
					break;
				case "custom":
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_homepage_no);
					break;
				// An unknown name is taken as a remote icon. Its download is scaled, tinted and
				// cached under its own name, then the tabs are redrawn; until then the homepage
				// drawable is used and cached under "custom".
				default: {
					// download the remote icon and fall back to the default one until it is cached
					final String tempIcon = icon;
					ImageDownloader.BitmapLoadListener listener = new ImageDownloader.BitmapLoadListener() {
						@Override
						public Bitmap provideBitmap(String path) {
							return null;
						}

						@Override
						public void onLoaded(boolean succ, Bitmap bitmap) {
							if (succ) {
								saveTabBitmap(scaleTabIcon(bitmap, color), tempIcon, color);
								tabs.populateTabs();
							}
						}
					};
					ImageDownloader.getInstance().display(((IMClientApplication) getApplication()).getAppManager().buildPhotoUrl(icon),
							icon, null, true, listener);
					icon = "custom";
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_homepage_no);
				}
				break;
			}
			if (bitmap != null) {
				bitmap = scaleTabIcon(bitmap, color);
				saveTabBitmap(bitmap, icon, color);
			}
		}

		// a double-width image holds the normal and the selected icon side by side
		if(bitmap.getWidth() == bitmap.getHeight() * 2) {
			bitmap = BitmapUtils.cropBitmap(bitmap, !selected && position != -1 ? 0 : bitmap.getHeight(), bitmap.getHeight(), bitmap.getHeight());
		}
		return bitmap;
	}

	/**
	 * The title is the route's Name when it is non-empty; otherwise it is a default string for the
	 * type, or empty for Weex routes and the middle button. Any other position yields null.
	 */
	private CharSequence getTabTitle(int position) {
		if(position == -1) {
			return "";
		}
		if(routes.size() == 0) {
			switch(position) {
				case 0: return getString(R.string.section_recent);
				case 1: return getString(R.string.section_address_book);
				case 2: return getString(R.string.section_app);
				case 3: return getString(R.string.section_mine);
				case 4: return getString(R.string.section_mine);
			}
		} else {
			Route route = routes.get(position);
			switch(route.type) {
				case MESSAGE: return route.id.length() > 0 ? route.id : getString(R.string.section_recent);
				case CONTACTS: return route.id.length() > 0 ? route.id : getString(R.string.section_address_book);
				case APP: return route.id.length() > 0 ? route.id : getString(R.string.section_app);
				case ME: return route.id.length() > 0 ? route.id : getString(R.string.section_mine);
				case CUSTOM: return route.id.length() > 0 ? route.id : getString(R.string.section_homepage);
				case WEEX: return route.id.length() > 0 ? route.id : "";
			}
		}
		return null;
	}

	/**
	 * On connection, if the user is not logged in, the screen finishes and the service handles the
	 * logout. Otherwise the Weex database prefix is set to the user id, the tabs are built (forced
	 * on the first connection), the service is bound into every fragment and the title, and the
	 * badges are refreshed.
	 */
	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();
		// a screen closing already (the session ended) leaves the login screen to what closed it
		if (coreService != null && !isFinishing()) {
			getClass().getName();
			Logger2.ignoreTrace();
			if(!coreService.isLoggedIn()) {
				// 未登录则退出本界面
				finish();
				coreService.getService().handleNotLoggedIn();
			} else {
				JINWeexSDKEngine.setDatabasePrefix(String.valueOf(((IMClientApplication)getApplication()).getAppManager().userId));

				loadTabs(!tabsInitialized);
				if (!tabsInitialized) {
					tabsInitialized = true;
				}

				refreshCurrentPage();

				for (Fragment fragment : fragments) {
					if (fragment instanceof BaseFragment) {
						((BaseFragment) fragment).onCoreServiceBound(coreService);
					}
				}
				if (titleFragment != null) {
					titleFragment.onCoreServiceBound(coreService);
				}
				// Clearing the flag before the countdown means the first badge update after
				// connecting never plays the new-message sound.
				hasNewMessage = false;
				coreService.getService().handleLoggedIn();
				startDefaultCountdown();
				updateAppsBadge();
				updateContactsBadge();

				getClass().getName();
				Logger2.ignoreTrace();
			}
		}
	}

	/**
	 * Unbinds every BaseFragment tab and the title fragment; titleFragment is set in onCreate, so
	 * it is present here.
	 */
	@Override
	public final void onServiceDisconnected() {
		super.onServiceDisconnected();

		for (Fragment fragment : fragments) {
			if (fragment instanceof BaseFragment) {
				((BaseFragment) fragment).onCoreServiceUnbound();
			}
		}
		titleFragment.onCoreServiceUnbound();
	}

	/**
	 * Weex tabs are told about memory pressure before the activity handles it.
	 */
	@Override
	public void onTrimMemory(int level) {
		for(Fragment f : fragments) {
			if(f instanceof WeexFragment) {
				((WeexFragment) f).onTrimMemory(level);
			}
		}
		super.onTrimMemory(level);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The bounds check covers the case of a pager position with no fragment, such as before
		// any tabs are built, when the list is empty.
		if (pager.getCurrentItem() < fragments.size()) {
			Fragment fragment = fragments.get(pager.getCurrentItem());
			if (fragment instanceof WebViewBaseFragment) {
				// A full-screen web page also sees each touch, but normal dispatch still follows.
				if (((WebViewBaseFragment)fragment).isFullScreen()) {
					((WebViewBaseFragment)fragment).handleTouchEvent(ev);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A full-screen web page decides how Back is handled; otherwise the task goes to the
		// background and the activity is not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pager.getCurrentItem() < fragments.size()) {
				Fragment fragment = fragments.get(pager.getCurrentItem());
				if (fragment instanceof WebViewBaseFragment) {
					if (((WebViewBaseFragment)fragment).isFullScreen()) {
						return ((WebViewBaseFragment)fragment).handleKeyBack(keyCode);
					}
				}
			}

			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
