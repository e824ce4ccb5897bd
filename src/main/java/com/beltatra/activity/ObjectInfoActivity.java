/*
 * Shows the profile screen for one user, one team, or, when the intent names neither, the app's
 * own about page with its name and version. The static starters pack PUSHING, USER_ID or OPEN_ID,
 * and GROUP_ID extras into the intent. loadFromIntent turns those extras into userInfo and
 * teamInfo, starts a background lookup of the user's teams and a secret-tip request, then calls
 * refreshInfo. refreshInfo fills the header from those two fields, reads the cached OrgProfile
 * card, sends card requests while needRefresh is set, and hands the card to ItemAdapter, which
 * flattens it into ListItem rows. Broadcasts and lifecycle events schedule countdowns whose expiry
 * reruns refreshInfo, and refreshCount limits how many of those rounds may fetch again. Row taps,
 * the overflow menu and onActivityResult carry out edits such as remark, blacklist, stars, team
 * name, map address and team head image.
 */
package com.beltatra.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.OrgProfile;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.RelationGraph;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.model.UserIdentities;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.ContactManager;
import com.beltatra.net.CardInfoCallback;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.OnlineTimeCallback;
import com.beltatra.net.SetAddressCallback;
import com.beltatra.net.TeamCardInfoCallback;
import com.beltatra.net.TeamManager;
import com.beltatra.net.UserCardCache;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.WebViewFragment;
import com.beltatra.util.ColorUtil;
import com.beltatra.util.DeviceUtils;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.views.MenuPopupWindow;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.ListButton;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListFieldView;
import com.beltatra.view.ListTabsView;
import com.beltatra.view.ListTeamMemberView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.ObservableWebView;
import com.beltatra.view.SegmentedRadioGroup;
import com.beltatra.view.UserPickerToolbar;
import com.soundcloud.android.crop.Crop;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Which of userInfo and teamInfo is non-null decides the screen. teamInfo alone gives the team
 * layout. userInfo gives the user layout, with teamInfo kept only as context for relations and
 * phone rules. Neither gives the about page.
 */
public class ObjectInfoActivity extends BaseFragmentActivity {
    /**
     * Request codes for the child screens this activity starts. onActivityResult tests each code
     * in turn, so they must stay distinct from each other and from the image codes declared
     * further down (199 to 202).
     */
    private static final int REQUEST_CODE_CHANGE_REMARK  = 1;
    private static final int REQUEST_CODE_MAP_LOCATION = 2;
    private static final int REQUEST_CODE_INVITE_USER = 3;
    private static final int REQUEST_CODE_CHANGE_TEAM_NAME  = 4;
    /**
     * Extra keys. A USER_ID or OPEN_ID extra puts loadFromIntent into user mode even when GROUP_ID
     * is also present; GROUP_ID on its own selects team mode.
     */
    private static final String PUSHING = "objectInfoPushing";
    private static final String USER_ID = "objectInfoUserId";
    private static final String OPEN_ID = "objectInfoOpenId";
    private static final String GROUP_ID = "objectInfoGroupId";

    /**
     * A positive userId goes through startByIds. Any other contact is opened by its display id as
     * OPEN_ID, with GROUP_ID -1, so no team context is attached.
     */
    public static void startByUser(Context context, Contact user, boolean pushing) {
        if (user.userId > 0) {
            startByIds(context, user.userId, -1, pushing);
        } else {
            // This display id is what loadFromIntent later passes to OnlineUserCache.getUser and
            // fetchUserInfoByUid.
            String openId = user.getDisplayId();
            Intent intent = new Intent(context, ObjectInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(PUSHING, pushing);
            bundle.putString(OPEN_ID, openId);
            bundle.putLong(GROUP_ID, -1);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The cast means a caller that passes pushing as true must pass an Activity. When
            // pushing is false, the NEW_TASK flag above lets other contexts start the screen.
            if (pushing) {
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    /**
     * Passing the team id lets the opened screen show class family relations and apply team
     * phone-visibility rules for this user. A null team gives -1, which loadFromIntent treats as
     * no team.
     */
    public static void startForUserInTeam(Context context, Contact user, Team team) {
        startByIds(context, user.userId, team != null ? team.getId() : -1, false);
    }

    /**
     * Opens a user without team context and with the chosen slide animation.
     */
    public static void startByUserId(Context context, long userId, boolean pushing) {
        startByIds(context, userId, -1, pushing);
    }

    /**
     * Every user starter with a positive id ends here. The device pseudo-contact returns early, so
     * asking for its profile does nothing at all: no screen and no animation.
     */
    public static void startByIds(Context context, long userId, long groupId, boolean pushing) {
        if (userId == ContactManager.MY_DEVICE_USER_ID) return;
        Intent intent = new Intent(context, ObjectInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, pushing);
        bundle.putLong(USER_ID, userId);
        bundle.putLong(GROUP_ID, groupId);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The slide-in from the right pairs with the slide-out to the right that closeActivity
        // plays when the screen was opened with pushing.
        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Builds the same intent as the open-id branch of startByUser, for callers that hold only an
     * open id.
     */
    private static void startByOpenId(Context context, String openId, boolean pushing) {
        Intent intent = new Intent(context, ObjectInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, pushing);
        bundle.putString(OPEN_ID, openId);
        bundle.putLong(GROUP_ID, -1);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Puts only GROUP_ID and PUSHING=false in the bundle, so loadFromIntent takes the team-only
     * branch and closeActivity plays no reverse slide.
     */
    public static void startByTeam(Context context, Team team) {
        long groupId = team.getId();

        Intent intent = new Intent(context, ObjectInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, false);
        bundle.putLong(GROUP_ID, groupId);
        intent.putExtras(bundle);
        // Unlike the user starters, no NEW_TASK flag is added here, so the context passed in is
        // expected to be an Activity.
        context.startActivity(intent);
    }

    /**
     * Team starter with a choice of slide animation. Like startByTeam, it adds no NEW_TASK flag.
     */
    private static void startByGroupId(Context context, long groupId, boolean pushing) {
        Intent intent = new Intent(context, ObjectInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, pushing);
        bundle.putLong(GROUP_ID, groupId);
        intent.putExtras(bundle);
        context.startActivity(intent);
        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private ListView listView;
    private ImageView vIcon;
    private TextView orgTeam;

    Button addFriendButton;
    private Button sendMessageButton;
    private ViewGroup bottomLayout;
    private CircleImageView userImage;
    private ProgressBar loadingBar;
    private TextView userName;
    private ImageView verifiedIcon;
    private ViewGroup offlineLayout;
    /**
     * Detached from its layout parent in bindViews and added as the list's header view. Every list
     * position is therefore one higher than the adapter index, and itemClickListener subtracts the
     * header count.
     */
    private ViewGroup linearHeader;
    /**
     * Built lazily the first time the timeline tab is checked; until then dispatchTouchEvent skips
     * it.
     */
    GestureDetector gestureDetector;
    /**
     * Holds the timeline WebViewFragment's view. slideHeader animates its top margin between 0 and
     * the header height plus 20dp.
     */
    FrameLayout webviewLayout;

    /**
     * Its layout height is the base for the expanded web-view margin in slideHeader.
     */
    private ViewGroup frameHeader;
    /**
     * Created by the first refreshInfo and reused afterwards through setInfo plus
     * notifyDataSetChanged.
     */
    private ObjectInfoActivity.ItemAdapter adapter;
    /**
     * Hidden in team mode, on the about page and outside enterprise mode. rebuildItems treats a
     * hidden group as "show every part"; otherwise the checked radio picks what to show.
     */
    private SegmentedRadioGroup segmentGroup;
    private RadioButton baseInfoRadio;
    private RadioButton groupInfoRadio;
    private RadioButton timelineRadio;
    /**
     * Shown by rebuildItems when the selected tab has nothing to display. Its top margin switches
     * between 0 and the tab strip height.
     */
    private BlankStatusActionView blankStatus;
    private FrameLayout levelLayout;
    private TextView levelText;

    /**
     * The secret tip banner: loadFromIntent fills it and fades it in, and hideSecretTip fades it
     * out.
     */
    private FrameLayout secretTipLayout;
    private TextView secretTip;

    private PublicTitleFragment titleFragment;
    /**
     * At most one overflow popup exists at a time. The reference is cleared on dismiss and on item
     * selection.
     */
    private MenuPopupWindow popupMenu;

    /**
     * Counts refreshInfo runs since the last reset. onDelayExpired allows network fetches only
     * while it is 3 or less.
     */
    private int refreshCount = 0;
    /**
     * When true, the next refreshInfo may send card requests. refreshInfo sets it back to false at
     * its end, so each true value permits one fetching pass. It starts true so the first render
     * fetches.
     */
    private boolean needRefresh = true;
    /**
     * True makes the next onStart skip its refresh, and onStart then clears it. It starts true
     * because onCreate already renders through loadFromIntent, and it is set again before a custom
     * link opens another screen.
     */
    private boolean startedOnce = true;
    /**
     * Read from the intent; decides whether closeActivity plays the reverse slide.
     */
    private boolean pushing;
    /**
     * Set when a card-info broadcast reports failure. Only while it is true do connectivity or
     * client-state broadcasts reset refreshCount and schedule a new fetching pass.
     */
    private boolean offline = false;

    /**
     * Time of the last team-member failure toast, used to show at most one such toast per 2000 ms.
     */
    private long lastToastTime = 0;
    /**
     * Ids of the teams the shown user belongs to, loaded on a worker thread in loadFromIntent. It
     * stays null until that result arrives, and meanwhile addRelationItems falls back to teamInfo.
     */
    private List<Long> memberIds = null;
    /**
     * The user or team id whose secret tip was last requested. A new intent for the same id keeps
     * the current tip instead of asking again.
     */
    private long currentId = 0;

    /**
     * Time of the last header slide. Scroll-driven collapse waits at least 500 ms after it, so one
     * animation is not cut short by the next.
     */
    private long lastSlideTime = 0;
    /**
     * Set on a touch down in the timeline web view and cleared after each slide. Only scrolling
     * that follows a user touch collapses the header, not scrolling the page does on its own.
     */
    private boolean webViewTouched = false;

    /**
     * The handler is created during construction on the main thread, so message 1 makes
     * refreshInfo run there. The team-list worker in loadFromIntent uses it to get back to the UI
     * thread before rows are rebuilt.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshInfo();
                    break;
            }
            return false;
        }
    });

    /**
     * Card, friend, status, team-member and client-state actions, plus the platform connectivity
     * action. handleBroadcast separates them again by action string.
     */
    @Override
    protected final void setupIntentFilter(IntentFilter filter) {
        filter.addAction(BroadcastActions.friendReady());
        filter.addAction(BroadcastActions.statusReady());
        filter.addAction(BroadcastActions.myInfoReady());
        filter.addAction(BroadcastActions.userCardInfo());
        filter.addAction(BroadcastActions.teamCardInfo());
        filter.addAction(BroadcastActions.teamMemberReady());
        filter.addAction(BroadcastActions.teamMemberFail());
        filter.addAction(BroadcastActions.notifyClientStateChanged());
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    protected final void handleBroadcast(Intent intent) {
        // A connectivity or client-state change matters only after a failed card fetch. In that
        // case the round limit is reset and a fetching refresh is scheduled for 1000 later, so the
        // card is retried once the link comes back.
        if (intent.getAction().equals(BroadcastActions.notifyClientStateChanged())
                || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (offline) {
                needRefresh = true;
                refreshCount = 0;
                startCountdown(1000);
            }
        } else {
            // Team-member download failures only show a toast. Example: failures at 0, 1500 and
            // 2100 ms toast at 0 and at 2100. The return leaves offline and any pending countdown
            // untouched.
            if (intent.getAction().equals(BroadcastActions.teamMemberFail())) {
                if ((System.currentTimeMillis() - lastToastTime) >= 2000) {
                    Toast.makeText(this, getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
                return;
            }

            // A card-info broadcast whose success extra is false or absent (the default is false)
            // marks the screen offline and retries after 2000. Every other remaining action,
            // including successful card info, clears offline and re-renders after 100.
            if (intent.getAction().equals(BroadcastActions.teamCardInfo())
                    && !intent.getBooleanExtra(BroadcastActions.success(), false)) {
                startCountdown(2000);
                offline = true;
            } else if (intent.getAction().equals(BroadcastActions.userCardInfo())
                    && !intent.getBooleanExtra(BroadcastActions.success(), false)) {
                startCountdown(2000);
                offline = true;
            } else {
                offline = false;
                startCountdown(100);
            }

            // The offline banner changes only on card-info broadcasts. A friend or status
            // broadcast that clears offline leaves the banner as it was until the next card
            // result.
            if (intent.getAction().equals(BroadcastActions.userCardInfo())
                    || intent.getAction().equals(BroadcastActions.teamCardInfo())) {
                offlineLayout.setVisibility(offline ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected final void onDelayExpired() {
        // Network fetches in refreshInfo run only while needRefresh is true. Each
        // refreshInfo run adds one to refreshCount, so after four rounds (counts 0 to 3)
        // expired countdowns only re-render cached cards. Resetting refreshCount to 0
        // (connectivity change, onStart, custom link) allows fetches again.
        needRefresh = refreshCount <= 3;
        // refreshInfo reads needRefresh before clearing it, so the decision made just above
        // applies to this one pass.
        refreshInfo();
    }

    /**
     * setIntent must come first because loadFromIntent reads getIntent(). Without it, a reused
     * instance would reload the extras it was first started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadFromIntent();
    }

    /**
     * Rebuilds userInfo and teamInfo from the current intent, sets the title and starts the
     * asynchronous work. Called from onCreate after bindViews, and from onNewIntent.
     */
    private void loadFromIntent() {
        Intent intent = getIntent();
        pushing = intent.getBooleanExtra(PUSHING, false);
        IMClientApplication app = (IMClientApplication) getApplication();

        // User mode. teamInfo is cleared first so that only this intent's GROUP_ID, if positive,
        // sets the team context below.
        if (intent.hasExtra(USER_ID) || intent.hasExtra(OPEN_ID)) {
            teamInfo = null;
            // The cached entry is shown at once. fetchUserInfoByUid then replaces userInfo on
            // success and forces a fetching refreshInfo, so the header and rows show the server
            // copy.
            if (intent.hasExtra(OPEN_ID)) {
                IMClientApplication.getUserManager();
                userInfo = OnlineUserCache.getUser(intent.getStringExtra(OPEN_ID), Boolean.valueOf(true));
                IMClientApplication.getFManager().fetchUserInfoByUid(userInfo.getDisplayId(), new ContactManager.UserInfoCallback() {
                    @Override
                    public final void onUserInfo(boolean success, Contact user) {
                        if (success) {
                            userInfo = user;
                            needRefresh = true;
                            refreshInfo();
                        }
                    }
                });
                titleFragment.setTitle(getString(R.string.user_information));
            } else {
                // A USER_ID extra that is 0 or negative leaves userInfo null and shows the about
                // title. With a positive GROUP_ID the team is still loaded below and then renders
                // in team mode.
                long userId = intent.getLongExtra(USER_ID, -1);
                if (userId > 0) {
                    IMClientApplication.getUserManager();
                    userInfo = OnlineUserCache.loadUser(Long.valueOf(userId), true, true);
                    titleFragment.setTitle(getString(R.string.user_information));
                } else {
                    titleFragment.setTitle(getString(R.string.about));
                    userInfo = null;
                }
            }

            // In user mode the group only adds context; the title stays the user title.
            long groupId = intent.getLongExtra(GROUP_ID, -1);
            if (groupId > 0) {
                IMClientApplication.getTeamManager();
                teamInfo = TeamManager.getTeam(groupId, true);
            }
        } else if (intent.hasExtra(GROUP_ID)) {
            // Team-only mode. The title says class or group according to the team type; a group id
            // that is absent or not positive falls back to the about page.
            userInfo = null;
            long groupId = intent.getLongExtra(GROUP_ID, -1);
            if (groupId > 0) {
                IMClientApplication.getTeamManager();
                teamInfo = TeamManager.getTeam(groupId, true);
                titleFragment.setTitle(getString(teamInfo.getType() == Team.TeamType.CLASS ? R.string.class_information : R.string.group_information));
            } else {
                titleFragment.setTitle(getString(R.string.about));
                teamInfo = null;
            }
        } else {
            // No user or group extra at all: the about page with app name and version.
            titleFragment.setTitle(getString(R.string.about));
            teamInfo = null;
            userInfo = null;
        }
        // memberIds is reset so that rows built before the worker finishes use teamInfo as the
        // structure source, not the previous user's teams.
        if (userInfo != null) {
            memberIds = null;
            final Contact user = userInfo;
            // getUserTeams runs off the UI thread. Its result is posted back through handler, so
            // memberIds is only written on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<Long> teams = IMClientApplication.getFManager().getUserTeams(user.userId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check drops a stale result when a newer intent has
                            // replaced userInfo while the worker ran. Message 1 then rebuilds the
                            // rows with the user's teams.
                            if (userInfo == user) {
                                memberIds = teams;
                                handler.sendEmptyMessage(1);
                            }
                        }
                    });
                }
            }).start();
        }
        // Renders the cached state right away; whether this pass also sends requests depends on
        // needRefresh.
        refreshInfo();

        // The tip key is the user id in user mode, even when a team is attached, and the session
        // type follows the same choice. currentId prevents asking again for the same id.
        if (userInfo != null || teamInfo != null) {
            long id = (userInfo != null) ? userInfo.userId : teamInfo.getId();
            if (currentId != id) {
                currentId = id;
                secretTipLayout.setVisibility(View.GONE);
                IMClientApplication.getClient().fetchSecretTip(userInfo != null ? Message2.SessionType.USER_MESSAGE : Message2.SessionType.TEAM_MESSAGE, id, false, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, final JSONObject data) {
                        // A server tip needs a text key; bg_color and color style it, and it fades
                        // in over 500 ms. With showTime above 0, the end of the fade-in schedules
                        // hideSecretTip. Example: showTime 3 keeps the tip fully visible for 3000
                        // ms after the 500 ms fade.
                        if (success && data != null && data.containsKey("text")) {
                            secretTipLayout.setBackgroundColor(ColorUtil.parseColor(data.getString("bg_color")));
                            secretTip.setTextColor(ColorUtil.parseColor(data.getString("color")));
                            secretTip.setText(data.getString("text"));
                            secretTipLayout.setVisibility(View.VISIBLE);
                            AlphaAnimation fAnim = new AlphaAnimation(0.0f, 1.0f);
                            fAnim.setDuration(500);
                            fAnim.setRepeatCount(0);
                            fAnim.setStartOffset(0);
                            fAnim.setFillAfter(true);
                            secretTipLayout.setAnimation(fAnim);
                            if (data.containsKey("showTime") && data.getInteger("showTime") > 0) {
                                fAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        hideSecretTip(data.getInteger("showTime"));
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                            fAnim.startNow();
                            // A tap opens the tip's url only when it is non-empty. The banner is
                            // then hidden at once, with its animation cleared first so no attached
                            // fade keeps drawing it.
                            secretTipLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (data.containsKey("url") && data.getString("url").length() > 0) {
                                        AppLauncher.openApp(ObjectInfoActivity.this, null, data.getString("url"), null, "", true, false);
                                        secretTipLayout.clearAnimation();
                                        secretTipLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        } else {
                            // Without a server tip, the banner is still shown when AppConfig says
                            // so. It keeps whatever text and colors it already has and starts
                            // fading out 8 seconds after its fade-in ends.
                            if (AppConfig.isSecretTipShown(getApplicationContext())) {
                                secretTipLayout.setVisibility(View.VISIBLE);
                                AlphaAnimation fAnim = new AlphaAnimation(0.0f, 1.0f);
                                fAnim.setDuration(500);
                                fAnim.setRepeatCount(0);
                                fAnim.setStartOffset(0);
                                fAnim.setFillAfter(true);
                                secretTipLayout.setAnimation(fAnim);
                                fAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        hideSecretTip(8);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                fAnim.startNow();
                            } else {
                                secretTipLayout.setVisibility(View.GONE);
                            }
                        }
                        return true;
                    }
                });
            }
        } else {
            // Neither user nor team means no tip; currentId keeps its old value.
            secretTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Waits delay seconds, fades the banner from opaque to transparent over 500 ms, then marks it
     * GONE. Example: delay 8 gives a startOffset of 8000 ms, so the banner is gone about 8500 ms
     * after the call. Clearing first replaces any animation still attached.
     */
    public final void hideSecretTip(int delay) {
        secretTipLayout.clearAnimation();
        AlphaAnimation fAnim = new AlphaAnimation(1.0f, 0.0f);
        fAnim.setDuration(500);
        fAnim.setRepeatCount(0);
        fAnim.setStartOffset(delay*1000);
        fAnim.setFillAfter(true);
        secretTipLayout.setAnimation(fAnim);
        fAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                secretTipLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fAnim.startNow();
    }


    /**
     * Mode fields read by refreshInfo, the adapter and the listeners; the class comment describes
     * how their null states combine.
     */
    Contact userInfo;
    Team teamInfo;
    /**
     * Views are looked up before bindViews, and bindViews runs before loadFromIntent.
     * loadFromIntent calls refreshInfo, which sets the list adapter and needs the header view
     * already added; older platforms require addHeaderView before setAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_object_info);
        titleFragment = (PublicTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title);
        // The action button stays hidden until rebuildItems finds a card with both a top-button
        // title and a url.
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(getString(R.string.user_information));
        titleFragment.listener = new PublicTitleFragment.TitleActionListener() {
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
            public void onSearchClick() {
            }

            @Override
            public void onActionClick() {
                openTopButtonLink();
            }

            @Override
            public void onSlidingMenuClick() {
            }
            // The menu is built only for another user's profile, which is when refreshInfo makes
            // the more button visible. Labels double as action ids. A friend gets the unfriend
            // entry. A blacklisted user also gets only the unblock entry; anyone else gets block
            // plus an add-star or remove-star entry.
            @Override
            public void onMoreClick() {
                if (titleFragment.moreVisible && userInfo != null) {
                    IMClientApplication app = (IMClientApplication) getApplication();
                    final java.util.ArrayList<String> items = new java.util.ArrayList<String>();
                    if (IMClientApplication.getFManager().isFriend(userInfo)) {
                        items.add(getString(R.string.remove_user_from_friend_list));
                    }

                    if (IMClientApplication.getFManager().isBlacklisted(userInfo)) {
                        items.add(getString(R.string.remove_user_from_black_list));
                    } else {
                        items.add(getString(R.string.add_user_to_black_list));
                        ContactManager contactManager = IMClientApplication.getFManager();
                        Contact user = userInfo;
                        // Star membership is read from the contact manager's star group by user
                        // id.
                        if (contactManager.starGroup.getUsers().contains(user.userId)) {
                            items.add(getString(R.string.remove_user_from_star_list));
                        } else {
                            items.add(getString(R.string.add_user_to_star_list));
                        }
                    }

                    // A second tap on the more button replaces the open popup instead of stacking
                    // a new one.
                    if (popupMenu != null) {
                        popupMenu.dismiss();
                        popupMenu = null;
                    }
                    popupMenu = new MenuPopupWindow(ObjectInfoActivity.this, true, false, items, -1, getResources().getColor(R.color.tin_color), 0xFF333333);
                    popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popupMenu = null;
                        }
                    });
                    popupMenu.listener = new MenuPopupWindow.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int index) {
                            // The chosen action is found by comparing its label with the same
                            // string resources used to build the list.
                            popupMenu.dismiss();
                            popupMenu = null;
                            // Unfriending asks for confirmation. The request goes out only on OK;
                            // Cancel does nothing.
                            if (items.get(index).equals(getString(R.string.remove_user_from_friend_list))) {
                                final AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).create();
                                dialog.setTitle(getResources().getString(R.string.title_hint));
                                dialog.setMessage(getString(R.string.remove_user_from_friend_list) + "?");
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getApplication();
                                        final ContactManager contactManager = IMClientApplication.getFManager();
                                        // The user is captured at tap time, so the request and its
                                        // result refer to this user even if userInfo changes
                                        // before the reply.
                                        final Contact user = userInfo;
                                        final ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(boolean success, int status, JSONObject data) {
                                                if (!success) {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.remove_user_from_friend_fail), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.remove_user_from_friend_ok), Toast.LENGTH_LONG).show();
                                                }
                                                return true;
                                            }
                                        };
                                        // RemoveFriend takes the friend id and Unfriend=1. The raw
                                        // reply goes to contactManager.onRemoveFriendResult, which
                                        // is given the toast callback to report the outcome.
                                        HashMap<String, Object> map = new HashMap<String, Object>(2);
                                        map.put("Friend", user.userId);
                                        map.put("Unfriend", 1);
                                        ApiHelper.getInstance().sendRequest("/api/Friendships/RemoveFriend", map, true, false, new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(boolean success, int status, JSONObject data) {
                                                return contactManager.onRemoveFriendResult(user, callback, success, status, data);
                                            }
                                        });
                                    }
                                });
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.show();
                            } else if (items.get(index).equals(getString(R.string.remove_user_from_black_list))) {
                                // Unblocking needs no confirmation and is sent at once through the
                                // contact manager.
                                IMClientApplication.getFManager().removeBlacklist(userInfo, new ApiHelper.ResultCallback() {
                                    @Override
                                    public boolean onResult(boolean success, int status, JSONObject data) {
                                        if (!success) {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                });
                            } else if (items.get(index).equals(getString(R.string.add_user_to_black_list))) {
                                // Blocking asks for confirmation. AddBlacklist carries only
                                // Target, and contactManager.onAddBlacklistResult passes the
                                // outcome to the toast callback.
                                final AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).create();
                                dialog.setTitle(getResources().getString(R.string.title_hint));
                                dialog.setMessage(getString(R.string.add_user_to_black_list) + "?");
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getApplication();
                                        final ContactManager contactManager = IMClientApplication.getFManager();
                                        final Contact user = userInfo;
                                        final ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(boolean success, int status, JSONObject data) {
                                                if (!success) {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                                }
                                                return true;
                                            }
                                        };
                                        HashMap<String, Object> map = new HashMap<String, Object>(2);
                                        map.put("Target", user.userId);
                                        ApiHelper.getInstance().sendRequest("/api/Friendships/AddBlacklist", map, true, false, new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(boolean success, int status, JSONObject data) {
                                                return contactManager.onAddBlacklistResult(user, callback, success, status, data);
                                            }
                                        });
                                    }
                                });
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.show();
                            } else if (items.get(index).equals(getString(R.string.remove_user_from_star_list))) {
                                // Changing stars is local and sends no request. The id is removed
                                // from the star group and listeners are notified. Success is
                                // reported straight away with status 200, and saveStars persists
                                // the set.
                                ContactManager contactManager = IMClientApplication.getFManager();
                                Contact user = userInfo;
                                ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                    @Override
                                    public boolean onResult(boolean success, int status, JSONObject data) {
                                        if (!success) {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                };
                                // The id is boxed so it is compared as a Long element value.
                                contactManager.starGroup.getUsers().remove(new Long(user.userId));
                                if (contactManager.listener != null) {
                                    contactManager.listener.onFriendsChanged();
                                }
                                callback.onResult(true, 200, null);
                                contactManager.saveStars();
                            } else if (items.get(index).equals(getString(R.string.add_user_to_star_list))) {
                                ContactManager contactManager = IMClientApplication.getFManager();
                                Contact user = userInfo;
                                ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                    @Override
                                    public boolean onResult(boolean success, int status, JSONObject data) {
                                        if (!success) {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                };
                                // Same local flow as removal, adding the boxed id instead.
                                contactManager.starGroup.getUsers().add(new Long(user.userId));
                                if (contactManager.listener != null) {
                                    contactManager.listener.onFriendsChanged();
                                }
                                callback.onResult(true, 200, null);
                                contactManager.saveStars();
                            }
                        }
                    };
                    // Anchored at the top right of the screen, 4.5dp from the edge and 60dp down,
                    // and 158dp wide. Focusable so the popup takes focus while open.
                    popupMenu.setAnimationStyle(R.style.popupMenuStyle);
                    popupMenu.setWidth(DisplayUtils.dip2px(ObjectInfoActivity.this, 158f));
                    popupMenu.setFocusable(true);
                    popupMenu.showAtLocation(titleFragment.moreButton, Gravity.RIGHT | Gravity.TOP,
                            DisplayUtils.dip2px(ObjectInfoActivity.this, 4.5f), DisplayUtils.dip2px(ObjectInfoActivity.this, 60f));
                }
            }
        };

        levelLayout = (FrameLayout) findViewById(R.id.layout_level);
        levelText = (TextView) findViewById(R.id.text_view_level);

        secretTipLayout = (FrameLayout) findViewById(R.id.layoutSecretTip);
        secretTip = (TextView) findViewById(R.id.textSecretTip);

        blankStatus = (BlankStatusActionView) findViewById(R.id.view_blank_status);

        webviewLayout = (FrameLayout) findViewById(R.id.layout_webview);

        segmentGroup = (SegmentedRadioGroup) findViewById(R.id.segment_informations);
        baseInfoRadio = (RadioButton) findViewById(R.id.radio_base_info);
        groupInfoRadio = (RadioButton) findViewById(R.id.radio_group_info);
        timelineRadio = (RadioButton) findViewById(R.id.radio_timeline_info);

        frameHeader = (ViewGroup) findViewById(R.id.frameLayout_header);
        linearHeader = (ViewGroup) findViewById(R.id.linearLayout_header);
        offlineLayout = (ViewGroup) findViewById(R.id.relativeLayout_offline);
        loadingBar = (ProgressBar) findViewById(R.id.progress_loading_user_info);
        userImage = (CircleImageView) findViewById(R.id.image_user_image);

        listView = (ListView) findViewById(R.id.list_view_user_info);
        sendMessageButton = (Button) findViewById(R.id.button_send_message);
        addFriendButton = (Button) findViewById(R.id.button_add_friend);
        orgTeam = (TextView) findViewById(R.id.text_view_org_team);
        userName = (TextView) findViewById(R.id.text_user_name);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);

        verifiedIcon = (ImageView) findViewById(R.id.image_view_verifyied);
        // The verified and v icons start hidden. refreshInfo and rebuildItems show them once team
        // or card data calls for it.
        verifiedIcon.setVisibility(View.GONE);
        vIcon = (ImageView) findViewById(R.id.image_view_v);
        vIcon.setVisibility(View.GONE);

        orgTeam.setVisibility(View.GONE);

        // Must run before loadFromIntent, for the reason given at onCreate.
        bindViews();

        loadFromIntent();
    }


    /**
     * Opens the card's top-button url with the button title. Used by the title action button, and
     * by any row tap while that button is visible.
     */
    private void openTopButtonLink() {
        if (adapter != null && adapter.info != null && adapter.info.getTopButton().url != null) {
            AppLauncher.openApp(this, null, adapter.info.getTopButton().url, null, adapter.info.getTopButton().title, true, false);
        }
    }

    /**
     * The service can connect before onCreate has found the views. A non-null listView shows setup
     * is done and a render is possible.
     */
    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        if (listView != null) {
            refreshInfo();
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!startedOnce) {
            // 从其他窗口返回的时候要刷新
            needRefresh = true;
            // Resetting the counter reopens fetching, and the 200 countdown makes onDelayExpired
            // run a fetching refreshInfo.
            refreshCount = 0;
            startCountdown(200);
        }
        // After the first onStart this is false, so every later return to the screen refreshes,
        // unless a custom link has set it back to true.
        startedOnce = false;
    }

    @Override
    protected void onStop() {
        // Cancelling stops a pending countdown from refreshing while the screen is not visible;
        // onStart schedules a fresh one.
        cancelCountdown();
        super.onStop();
    }

    /**
     * Back goes through closeActivity, so a pushed screen leaves with the reverse slide.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        finish();
        if (pushing) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * One list row. getItemViewType tests section, footer, addManager, qrCode and spacer in that
     * order before looking at field.property, so the first set flag decides how a row draws. A row
     * with none of those flags must have a field.
     */
    public final class ListItem {
        boolean hiddenTelephone;
        boolean lastInGroup;
        boolean editable;
        boolean section;
        boolean footer;
        boolean allMembers;
        boolean addManager;
        boolean chatInfo;
        boolean changeHeadImage;
        boolean changeName;
        boolean qrCode;
        boolean spacer;
        long groupId;
        OrgProfile.InfoGroup sectionGroup;
        OrgProfile.InfoField field;
        /**
         * A positive value makes a tap open that user's profile with the current team; -1 means no
         * linked user.
         */
        long userId = -1;
    }

    /**
     * Handles the member strip in footer rows. The "all" cell opens the full member list when a
     * team is known, a member cell opens that member with team context, and the add cell does
     * nothing here.
     */
    private ListTeamMemberView.OnMemberClickListener memberClickListener = new ListTeamMemberView.OnMemberClickListener() {
        @Override
        public void onMemberSelected(boolean add, boolean all, Contact user) {
            if (all) {
                if (teamInfo != null) {
                    openMemberList();
                }
            } else if (!add) {
                ObjectInfoActivity.startForUserInTeam(ObjectInfoActivity.this, user, teamInfo);
            }
        }
    };

    /**
     * Holds the card, the selected org tab and the flat row list. Every change to the card, the
     * tab or the checked radio must call rebuildItems and then notifyDataSetChanged, because
     * getCount and getView only read items.
     */
    public final class ItemAdapter extends BaseAdapter {
        private OrgProfile info;
        /**
         * Index into info.getOrgs; addTabSection clamps it when the org list shrinks.
         */
        private int tabIndex = 0;
        private List<ListItem> items = new ArrayList<ListItem>();

        IMClientApplication app = (IMClientApplication) getApplication();

        /**
         * Tapping a tab in the tab-strip row rebuilds the rows for that org.
         */
        private ListTabsView.TabSelectedListener tabListener = new ListTabsView.TabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                tabIndex = index;
                rebuildItems();
                notifyDataSetChanged();
            }
        };

        /**
         * Building the rows also updates vIcon and the title action, so the adapter must be
         * created after the views are bound.
         */
        public ItemAdapter(OrgProfile info) {
            setInfo(info);
        }

        private OrgProfile getInfo() {
            return info;
        }

        /**
         * Rebuilds without notifying; refreshInfo calls notifyDataSetChanged itself.
         */
        public final void setInfo(OrgProfile info) {
            this.info = info;
            rebuildItems();
        }

        /**
         * Rows come from three sources in order. First come the mode rows: team details, or
         * relation rows on the base tab. Then come the card's info groups and org tabs. Without a
         * card there is a single homepage row instead. The blank-state view is decided at the end.
         */
        public final void rebuildItems() {
            items.clear();
            if (info != null) {
                // INVISIBLE rather than GONE keeps the icon's space in the header.
                vIcon.setVisibility(info.getOrgs(getApplicationContext()).size() > 0 ?
                        View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vIcon.getLayoutParams();
                // The size is 32 units on a 750-wide design width, converted to pixels for this
                // screen by WXViewUtils. The same value is used for width and height.
                layoutParams.width = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat("32"), 750);
                layoutParams.height = layoutParams.width;
                vIcon.setLayoutParams(layoutParams);
                ListItem listItemLast = null;
                // Team-only rows, in order: QR code, an untitled section, the team number if
                // positive, the school or unit name outside enterprise mode, and the map location.
                // Then owner-only rename and head-image rows, chat info, the member section, the
                // all-members row and the member-strip footer. Last come an optional add-manager
                // row and a closing section.
                if (ObjectInfoActivity.this.teamInfo != null && ObjectInfoActivity.this.userInfo == null) {
                    {
                        ListItem item = new ListItem();
                        item.qrCode = true;
                        items.add(item);
                    }
                    {
                        ListItem item = new ListItem();
                        item.section = true;
                        item.sectionGroup = new OrgProfile.InfoGroup();
                        item.sectionGroup.title = "";
                        items.add(item);
                    }
                    // InfoField is an inner class of OrgProfile, so each field is created from an
                    // OrgProfile instance; the instance itself carries no data here.
                    OrgProfile orgProfile = new OrgProfile();
                    if (ObjectInfoActivity.this.teamInfo.getNumber() > 0) {
                        ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                        item.field = orgProfile.new InfoField();
                        item.field.property = OrgProfile.FieldProperty.NORMAL;
                        item.field.name = getString(
                                ObjectInfoActivity.this.teamInfo.getType() == Team.TeamType.CLASS ?
                                        R.string.class_nubmer : R.string.group_number);
                        item.field.text = "" + ObjectInfoActivity.this.teamInfo.getNumber();

                        items.add(item);
                    }
                    // The school or unit name row is left out in enterprise mode and when the name
                    // is empty.
                    if (!AppConfig.isEnterpriseMode(ObjectInfoActivity.this)) {
                        if (ObjectInfoActivity.this.teamInfo.getSchoolName() != null && ObjectInfoActivity.this.teamInfo.getSchoolName().length() > 0) {
                            orgProfile = new OrgProfile();
                            ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                            item.field = orgProfile.new InfoField();
                            item.field.property = OrgProfile.FieldProperty.NORMAL;
                            item.field.name = getString(
                                    ObjectInfoActivity.this.teamInfo.getType() == Team.TeamType.CLASS ? R.string.school_name : R.string.unit_name
                            );
                            item.field.text = ObjectInfoActivity.this.teamInfo.getSchoolName();

                            items.add(item);
                        }
                    }
                    // The location row needs the map API key and either ownership or a saved
                    // address. Example: a non-owner viewing a team without an address gets no row,
                    // while the owner in the same case sees the prompt text.
                    if (AppConfig.hasBaiduApiKey(ObjectInfoActivity.this.getApplicationContext()) && (ObjectInfoActivity.this.teamInfo.getOwner() == IMClientApplication.getClient().getCurrentUser().userId ||
                            (ObjectInfoActivity.this.teamInfo.getLocation() != null &&
                                    ObjectInfoActivity.this.teamInfo.getLocation().getAddress().length() > 0))) {
                        orgProfile = new OrgProfile();
                        ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                        item.field = orgProfile.new InfoField();
                        item.field.property = OrgProfile.FieldProperty.LOCATION;
                        item.field.name = getString(R.string.address_map_location);
                        if (ObjectInfoActivity.this.teamInfo.getLocation() != null &&
                                ObjectInfoActivity.this.teamInfo.getLocation().getAddress().length() > 0)
                            item.field.text = ObjectInfoActivity.this.teamInfo.getLocation().getDisplayAddress();
                        else
                            item.field.text = getString(R.string.click_to_set_map_location);

                        items.add(item);
                    }
                    // Only the team owner can change the head image. Renaming is also limited to
                    // uncertified teams not of type ORG or DISABLE.
                    if (ObjectInfoActivity.this.teamInfo.getOwner() == IMClientApplication.getClient().getCurrentUser().userId) {
                        if (!teamInfo.isCertified() && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.ORG && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.DISABLE) {
                            ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                            item.field = orgProfile.new InfoField();
                            item.changeName = true;
                            item.field.property = OrgProfile.FieldProperty.NORMAL;
                            item.field.name = getString(R.string.change_team_name);
                            item.lastInGroup = false;
                            items.add(item);
                        }
                        {
                            ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                            item.field = orgProfile.new InfoField();
                            item.changeHeadImage = true;
                            item.field.property = OrgProfile.FieldProperty.NORMAL;
                            item.field.name = getString(R.string.change_group_head_image);
                            item.lastInGroup = false;
                            items.add(item);
                        }
                    }
                    ObjectInfoActivity.ListItem chatInfoItem = new ObjectInfoActivity.ListItem();
                    chatInfoItem.chatInfo = true;
                    chatInfoItem.field = orgProfile.new InfoField();
                    chatInfoItem.field.property = OrgProfile.FieldProperty.NORMAL;
                    chatInfoItem.field.name = getString(R.string.title_activity_chat_info);
                    chatInfoItem.field.text = "";
                    chatInfoItem.lastInGroup = false;
                    items.add(chatInfoItem);
                    // The list holds the same object, so the row ends with lastInGroup true; the
                    // earlier false is overwritten.
                    chatInfoItem.lastInGroup = true;
                    {
                        ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                        item.section = true;
                        item.sectionGroup = new OrgProfile.InfoGroup();
                        item.sectionGroup.title = getString(
                                ObjectInfoActivity.this.teamInfo.getType() == Team.TeamType.CLASS ? R.string.class_member : R.string.group_member
                        );
                        items.add(item);
                    }
                    {
                        ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                        item.field = orgProfile.new InfoField();
                        item.allMembers = true;
                        item.field.property = OrgProfile.FieldProperty.NORMAL;
                        item.field.name = getString(R.string.all_team_members);
                        // With 0 members known, the text says members are downloading. With 12
                        // members it reads 12 followed by the team_members string.
                        item.field.text =
                                ObjectInfoActivity.this.teamInfo.getMemberList().size() == 0 ?
                                        getString(R.string.downloading_team_members) : ObjectInfoActivity.this.teamInfo.getMemberList().size() + getString(R.string.team_members);
                        item.lastInGroup = false;

                        items.add(item);
                    }
                    {
                        ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                        item.footer = true;

                        items.add(item);
                    }
                    // The add-manager button row appears for uncertified teams not of type ORG or
                    // DISABLE, when the viewer is a manager or the owner, and only when the
                    // manager list is loaded.
                    if (!ObjectInfoActivity.this.teamInfo.isCertified() && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.ORG && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.DISABLE &&
                            (ObjectInfoActivity.this.teamInfo.getManagerList() != null &&
                                    (ObjectInfoActivity.this.teamInfo.getManagerList().contains(IMClientApplication.getClient().getCurrentUser().userId) ||
                                            ObjectInfoActivity.this.teamInfo.getOwner() == IMClientApplication.getClient().getCurrentUser().userId))) {
                        ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                        item.field = orgProfile.new InfoField();
                        item.addManager = true;
                        item.lastInGroup = true;
                        items.add(item);
                    }
                    listItemLast = new ObjectInfoActivity.ListItem();
                    listItemLast.section = true;
                    items.add(listItemLast);
                } else if (ObjectInfoActivity.this.userInfo != null && baseInfoRadio.isChecked()) {
                    listItemLast = addRelationItems();
                }
                // Marks the last row of the leading block so its bottom line is drawn as the end
                // of a group.
                if (listItemLast != null) {
                    listItemLast.lastInGroup = true;
                }

                OrgProfile orgProfile = info;
                // OrgShowPosition equal to 1 puts the org tabs before the info groups; any other
                // value, or no such key, puts the info groups first. The flag is recomputed on
                // every rebuild.
                orgProfile.showPosition = orgProfile.data != null && orgProfile.data.containsKey("OrgShowPosition") && orgProfile.data.getInteger("OrgShowPosition") == 1;
                // A hidden segment group shows both parts; otherwise only the part for the checked
                // radio is shown.
                if (orgProfile.showPosition) {
                    if (segmentGroup.getVisibility() == View.GONE || groupInfoRadio.isChecked()) {
                        addTabSection();
                    }
                    if (segmentGroup.getVisibility() == View.GONE || baseInfoRadio.isChecked()) {
                        addGroups(this.info.getInfoGroups(), true, true);
                    }
                } else {
                    if (segmentGroup.getVisibility() == View.GONE || baseInfoRadio.isChecked()) {
                        addGroups(this.info.getInfoGroups(), true, true);
                    }
                    if (segmentGroup.getVisibility() == View.GONE || groupInfoRadio.isChecked()) {
                        addTabSection();
                    }
                }

                // The title action needs both a non-empty title and a non-empty url. Otherwise it
                // is hidden, which also lets row taps run their own action.
                if (info.getTopButton().title != null && info.getTopButton().title.length() > 0 &&
                        info.getTopButton().url != null && info.getTopButton().url.length() > 0) {
                    titleFragment.setActionVisible(true);
                    titleFragment.setActionText(info.getTopButton().title);
                } else {
                    titleFragment.setActionVisible(false);
                }
            } else {
                // Reached for the about page, and also for a user whose id is not positive, since
                // refreshInfo passes no card in both cases. An empty homepage string leaves the
                // list empty.
                String homepageUrl = getString(R.string.app_homepage_url);
                if (homepageUrl.length() > 0) {
                    OrgProfile orgProfile = new OrgProfile();
                    ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                    item.section = false;
                    item.field = orgProfile.new InfoField();
                    item.field.property = OrgProfile.FieldProperty.CUSTOM;
                    item.field.style = OrgProfile.FieldStyle.TEXT;
                    item.field.name = getString(R.string.app_homepage);
                    item.field.text = "";
                    // {PACKAGE} is replaced with this app's package name. For example,
                    // "x?id={PACKAGE}" becomes "x?id=com.beltatra" when that is the package.
                    item.field.url = homepageUrl.replace("{PACKAGE}", getPackageName());
                    item.lastInGroup = true;
                    items.add(item);
                }
            }
            // The blank-state rules apply only to a user or a team, and only in enterprise mode or
            // when a tab other than base info is checked.
            if ((teamInfo != null || userInfo != null) && (AppConfig.isEnterpriseMode(getApplicationContext()) || !baseInfoRadio.isChecked())) {
                // The timeline tab draws no rows of its own. The blank view shows only while there
                // is no card with a positive id.
                if (timelineRadio.isChecked()) {
                    blankStatus.setVisibility(info == null || info.id <= 0 ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
                // Nothing to show means no rows, a lone section row, or no card with a positive
                // id. The blank view then sits at the top.
                if (items.size() == 0 || (items.size() == 1 && items.get(0).section) ||
                        (info == null || info.id <= 0)) {
                    blankStatus.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) ObjectInfoActivity.this.blankStatus.getLayoutParams()).setMargins(0, 0, 0, 0);
                    return;
                }
                // On the group tab, exactly a section and a tab-strip row means the chosen org has
                // no groups. The blank view is pushed below the tab strip so the tabs stay usable.
                if (groupInfoRadio.isChecked() && items.size() == 2 && items.get(1).spacer) {
                    blankStatus.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) blankStatus.getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.list_tabs_height), 0, 0);
                    return;
                }
            }
            // Every other case shows the list without the blank view.
            blankStatus.setVisibility(View.INVISIBLE);
        }

        /**
         * Adds nothing when the card has no orgs. Otherwise it appends a separator, the spacer row
         * that draws as the tab strip, and the selected org's groups without a leading separator.
         */
        private void addTabSection() {
            if (info.getOrgs(getApplicationContext()).size() > 0) {
                ListItem listItem = new ListItem();
                listItem.section = true;
                listItem.sectionGroup = null;
                items.add(listItem);

                ListItem tabsItem = new ListItem();
                tabsItem.spacer = true;
                items.add(tabsItem);

                // Example: tabIndex 3 with only 2 orgs becomes 1, so a shorter org list is never
                // indexed past its end.
                if (tabIndex >= info.getOrgs(getApplicationContext()).size()) {
                    tabIndex = info.getOrgs(getApplicationContext()).size() - 1;
                }
                addGroups(info.getOrgs(getApplicationContext()).get(tabIndex).infoGroups, false, false);
            }
        }

        /**
         * Builds the user-mode rows that come before the card groups. Returns the last remark, QR
         * or relation row it added, or null when none was added.
         */
        @android.support.annotation.NonNull
        private ListItem addRelationItems() {
            // Structure rows appear only when teams are shown. There is one block per cached team
            // of the user, skipping teams not in the local cache, or one for the context team
            // while memberIds is still null.
            if (IMClientApplication.getClient().isTeamsShown()) {
                if (memberIds != null) {
                    for (Long id : memberIds) {
                        IMClientApplication.getTeamManager();
                        Team team = TeamManager.getTeam(id.longValue(), false);
                        if (team != null) {
                            addStructureItems(team);
                        }
                    }
                } else if (teamInfo != null) {
                    addStructureItems(teamInfo);
                }
            }
            // Separates the structure blocks from the remark row.
            if (items.size() > 0) {
                ListItem listItem = new ListItem();
                listItem.section = true;
                listItem.sectionGroup = null;
                items.add(listItem);
            }

            ListItem item;
            // Another user outside enterprise mode gets an editable remark row, with a placeholder
            // when no remark is set. Otherwise, if teams are shown, the row is a QR code row.
            if (userInfo.userId != IMClientApplication.getClient().getCurrentUser().userId && !AppConfig.isEnterpriseMode(getApplicationContext())) {
                OrgProfile orgProfile = new OrgProfile();
                item = new ObjectInfoActivity.ListItem();
                item.section = false;
                item.editable = true;
                item.field = orgProfile.new InfoField();
                item.field.property = OrgProfile.FieldProperty.NORMAL;
                item.field.name = getString(R.string.user_remark);
                item.field.text = ObjectInfoActivity.this.userInfo.remark != null && ObjectInfoActivity.this.userInfo.remark.length() > 0 ?
                        ObjectInfoActivity.this.userInfo.remark : getString(R.string.no_remark);

                items.add(item);
            } else if (IMClientApplication.getClient().isTeamsShown()) {
                item = new ListItem();
                item.qrCode = true;
                items.add(item);
            } else {
                item = null;
            }

            if (teamInfo != null && teamInfo.getType() == Team.TeamType.CLASS) {
                if (teamInfo.memberContainsIdentity(userInfo.userId, UserIdentities.IDENTITY_PARENT)) {
                    // Parent
                    RelationGraph.RelationMap relations = teamInfo.getFamilyRelations().getParentRelations(userInfo.userId);
                    // In a class context the user's family links follow. A parent sees one row per
                    // linked child, and a student one row per linked parent. Each row stores the
                    // other person's id so a tap opens their profile; contacts not found in the
                    // cache are skipped.
                    if (relations != null) {
                        for (int i = 0; i < relations.count(); i++) {
                            Long studentUserId = relations.getKeyByIndex(i);
                            IMClientApplication.getUserManager();
                            Contact student = OnlineUserCache.loadUser(studentUserId, false, true);
                            if (student != null) {
                                OrgProfile orgProfile = new OrgProfile();
                                item = new ObjectInfoActivity.ListItem();
                                item.section = false;
                                item.editable = false;
                                item.userId = student.userId;
                                item.field = orgProfile.new InfoField();
                                item.field.property = OrgProfile.FieldProperty.NORMAL;
                                item.field.name = getString(R.string.family_relation);
                                // Reads as the student's name, then the relaction_target_of
                                // string, then the relation label.
                                item.field.text = student.getDisplayName() + getString(R.string.relaction_target_of) + relations.getRelation(studentUserId);

                                items.add(item);
                            }
                        }
                    }
                } else if (teamInfo.memberContainsIdentity(userInfo.userId, UserIdentities.IDENTITY_STUDENT)) {
                    // Student
                    RelationGraph.RelationMap relations = teamInfo.getFamilyRelations().getChildRelations(userInfo.userId);
                    if (relations != null) {
                        for (int i = 0; i < relations.count(); i++) {
                            Long parentUserId = relations.getKeyByIndex(i);
                            IMClientApplication.getUserManager();
                            Contact parent = OnlineUserCache.loadUser(parentUserId, false, true);
                            if (parent != null) {
                                OrgProfile orgProfile = new OrgProfile();
                                item = new ObjectInfoActivity.ListItem();
                                item.section = false;
                                item.editable = false;
                                item.userId = parent.userId;
                                item.field = orgProfile.new InfoField();
                                item.field.property = OrgProfile.FieldProperty.NORMAL;
                                // The relation label is the row name, and the parent's display
                                // name is the value.
                                item.field.name = relations.getRelation(parentUserId);
                                item.field.text = parent.getDisplayName();

                                items.add(item);
                            }
                        }
                    }
                }
            }

            return item;
        }

        /**
         * Appends the same rows as the team-only branch of rebuildItems and returns the closing
         * section row so the caller can mark it.
         */
        @android.support.annotation.NonNull
        private ListItem addTeamItems() {
            ListItem tmpItem = new ListItem();
            tmpItem.qrCode = true;
            items.add(tmpItem);
            {
                ListItem item = new ListItem();
                item.section = true;
                item.sectionGroup = new OrgProfile.InfoGroup();
                item.sectionGroup.title = "";
                items.add(item);
            }
            OrgProfile orgProfile = new OrgProfile();
            if (teamInfo.getNumber() > 0) {
                ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                item.field = orgProfile.new InfoField();
                item.field.property = OrgProfile.FieldProperty.NORMAL;
                item.field.name = getString(
                        teamInfo.getType() == Team.TeamType.CLASS ? R.string.class_nubmer : R.string.group_number);
                item.field.text = "" + teamInfo.getNumber();
                items.add(item);
            }
            if (!AppConfig.isEnterpriseMode(ObjectInfoActivity.this)) {
                if (teamInfo.getSchoolName() != null && teamInfo.getSchoolName().length() > 0) {
                    orgProfile = new OrgProfile();
                    ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                    item.field = orgProfile.new InfoField();
                    item.field.property = OrgProfile.FieldProperty.NORMAL;
                    item.field.name = getString(teamInfo.getType() == Team.TeamType.CLASS ? R.string.school_name : R.string.unit_name);
                    item.field.text = teamInfo.getSchoolName();
                    items.add(item);
                }
            }
            if (AppConfig.hasBaiduApiKey(ObjectInfoActivity.this.getApplicationContext()) && (ObjectInfoActivity.this.teamInfo.getOwner() == IMClientApplication.getClient().getCurrentUser().userId ||
                    (ObjectInfoActivity.this.teamInfo.getLocation() != null &&
                            ObjectInfoActivity.this.teamInfo.getLocation().getAddress().length() > 0))) {
                orgProfile = new OrgProfile();
                ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                item.field = orgProfile.new InfoField();
                item.field.property = OrgProfile.FieldProperty.LOCATION;
                item.field.name = getString(R.string.address_map_location);
                if (ObjectInfoActivity.this.teamInfo.getLocation() != null &&
                        ObjectInfoActivity.this.teamInfo.getLocation().getAddress().length() > 0)
                    item.field.text = ObjectInfoActivity.this.teamInfo.getLocation().getDisplayAddress();
                else
                    item.field.text = getString(R.string.click_to_set_map_location);

                items.add(item);
            }
            if (teamInfo.getOwner() == IMClientApplication.getClient().getCurrentUser().userId) {
                if (!teamInfo.isCertified() && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.ORG && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.DISABLE) {
                    ListItem item1 = new ObjectInfoActivity.ListItem();
                    item1.field = orgProfile.new InfoField();
                    item1.changeName = true;
                    item1.field.property = OrgProfile.FieldProperty.NORMAL;
                    item1.field.name = getString(R.string.change_team_name);
                    item1.lastInGroup = false;
                    items.add(item1);
                }
                ObjectInfoActivity.ListItem item1 = new ObjectInfoActivity.ListItem();
                item1.field = orgProfile.new InfoField();
                item1.changeHeadImage = true;
                item1.field.property = OrgProfile.FieldProperty.NORMAL;
                item1.field.name = getString(R.string.change_group_head_image);
                item1.lastInGroup = false;
                items.add(item1);
            }
            ObjectInfoActivity.ListItem chatInfoItem = new ObjectInfoActivity.ListItem();
            chatInfoItem.chatInfo = true;
            chatInfoItem.field = orgProfile.new InfoField();
            chatInfoItem.field.property = OrgProfile.FieldProperty.NORMAL;
            chatInfoItem.field.name = getString(R.string.title_activity_chat_info);
            chatInfoItem.field.text = "";
            chatInfoItem.lastInGroup = false;
            items.add(chatInfoItem);
            chatInfoItem.lastInGroup = true;
            {
                ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                item.section = true;
                item.sectionGroup = new OrgProfile.InfoGroup();
                item.sectionGroup.title = getString(
                        teamInfo.getType() == Team.TeamType.CLASS ? R.string.class_member : R.string.group_member
                );
                items.add(item);
            }
            {
                ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                item.field = orgProfile.new InfoField();
                item.allMembers = true;
                item.field.property = OrgProfile.FieldProperty.NORMAL;
                item.field.name = getString(R.string.all_team_members);
                item.field.text =
                        teamInfo.getMemberList().size() == 0 ?
                                getString(R.string.downloading_team_members) : teamInfo.getMemberList().size() + getString(R.string.team_members);
                item.lastInGroup = false;

                items.add(item);
            }
            {
                ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                item.footer = true;

                items.add(item);
            }
            if (!teamInfo.isCertified() && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.ORG && ObjectInfoActivity.this.teamInfo.getType() != Team.TeamType.DISABLE &&
                    (teamInfo.getManagerList() != null &&
                            (teamInfo.getManagerList().contains(IMClientApplication.getClient().getCurrentUser().userId) ||
                                    teamInfo.getOwner() == IMClientApplication.getClient().getCurrentUser().userId))) {
                ObjectInfoActivity.ListItem item = new ObjectInfoActivity.ListItem();
                item.field = orgProfile.new InfoField();
                item.addManager = true;
                item.lastInGroup = true;
                items.add(item);
            }
            ObjectInfoActivity.ListItem listItemLast = new ObjectInfoActivity.ListItem();
            listItemLast.section = true;
            items.add(listItemLast);
            return listItemLast;
        }

        private void addGroups(List<OrgProfile.InfoGroup> groups, boolean addEmptyLine, boolean forceAddLine) {
            // The leading separator is added when forced, or when asked for and both the list and
            // the groups are non-empty. The first group gets no titled section row; each later
            // group gets one carrying its title.
            if (forceAddLine || (addEmptyLine && items.size() > 0 && groups.size() > 0)) {
                ListItem listItem = new ListItem();
                listItem.section = true;
                listItem.sectionGroup = null;
                items.add(listItem);
            }
            for (int i = 0; i < groups.size(); i++) {
                OrgProfile.InfoGroup infoGroup = groups.get(i);
                if (i > 0) {
                    ListItem listItem = new ListItem();
                    listItem.section = true;
                    listItem.sectionGroup = infoGroup;
                    items.add(listItem);
                }
                for (int j = 0; j < infoGroup.fields.size(); j++) {
                    ListItem item = new ListItem();
                    item.section = false;
                    item.field = infoGroup.fields.get(j);
                    // The last field of each group is flagged lastInGroup, which getView passes on
                    // to set its bottom-line padding.
                    item.lastInGroup = (j == infoGroup.fields.size() - 1);
                    item.hiddenTelephone = false;
                    // A QR field becomes a qrCode row. getItemViewType checks that flag before the
                    // field property, so the row draws as type 3.
                    item.qrCode = item.field.property == OrgProfile.FieldProperty.QR;
                    items.add(item);
                    // Phone numbers may be masked only on a user's profile, for a non-friend who
                    // is not the signed-in user. Without team context, AppConfig decides. In a
                    // class, the number is masked unless the viewer is a teacher, a parent viewing
                    // a teacher, or appears in the user's family relations. Other uncertified
                    // teams follow AppConfig, and certified non-class teams show the number.
                    if (item.field.property == OrgProfile.FieldProperty.TEL) {
                        if (teamInfo == null || userInfo != null) {
                            if (userInfo != null && !IMClientApplication.getFManager().isFriend(userInfo) && userInfo.userId != IMClientApplication.getClient().userId) {
                                if (teamInfo == null && (memberIds == null || memberIds.size() == 0)) {
                                    item.hiddenTelephone = AppConfig.isTelephoneHidden(getApplicationContext());
                                } else if (teamInfo == null) { // Friends of friends
                                    item.hiddenTelephone = AppConfig.isTelephoneHidden(getApplicationContext());
                                } else if (teamInfo.getType() == Team.TeamType.CLASS) {
                                    if (!teamInfo.memberContainsIdentity(IMClientApplication.getClient().userId, UserIdentities.IDENTITY_TEACHER)) {
                                        if (!(teamInfo.memberContainsIdentity(IMClientApplication.getClient().userId, UserIdentities.IDENTITY_PARENT) &&
                                                teamInfo.memberContainsIdentity(userInfo.userId, UserIdentities.IDENTITY_TEACHER))) {
                                            if (!(teamInfo.getFamilyRelations().getChildRelations(userInfo.userId) != null &&
                                                    teamInfo.getFamilyRelations().getChildRelations(userInfo.userId).contains(IMClientApplication.getClient().userId))) {
                                                if (!(teamInfo.getFamilyRelations().getParentRelations(userInfo.userId) != null &&
                                                        teamInfo.getFamilyRelations().getParentRelations(userInfo.userId).contains(IMClientApplication.getClient().userId))) {
                                                    item.hiddenTelephone = true;
                                                }
                                            }
                                        }
                                    }
                                } else if (!teamInfo.isCertified()) {
                                    item.hiddenTelephone = AppConfig.isTelephoneHidden(getApplicationContext());
                                }
                            }
                        }
                    }
                }
            }

        }

        /**
         * Adds one block for the user's place in a team. It starts with a separator when rows
         * already exist, then the team name row, one row per branch, and a duties row when any
         * duty is set.
         */
        private void addStructureItems(Team team) {
            if (items.size() > 0) {
                ListItem listItem = new ListItem();
                listItem.section = true;
                listItem.sectionGroup = null;
                items.add(listItem);
            }
            OrgProfile orgProfile = new OrgProfile();
            ListItem item = new ListItem();
            item.section = false;
            item.editable = false;
            item.field = orgProfile.new InfoField();
            item.field.property = OrgProfile.FieldProperty.NORMAL;
            item.field.name = getString(R.string.string_structure);
            item.field.text = team.getName();

            items.add(item);
            for (String branch : team.getUserGroup().getBranches(userInfo.userId)) {
                orgProfile = new OrgProfile();
                item = new ObjectInfoActivity.ListItem();
                item.section = false;
                item.editable = false;
                item.lastInGroup = false;
                item.field = orgProfile.new InfoField();
                item.field.property = OrgProfile.FieldProperty.NORMAL;
                item.field.name = getString(R.string.string_branches);
                item.field.text = branch;
                items.add(item);
            }

            List<UserGroup> userGroups = team.getUserGroup().getGroups(userInfo.userId);
            String duty = "";
            // Duties from all of the user's groups are joined with commas, skipping empty ones.
            // Example: "Lead", "" and "Editor" give "Lead,Editor".
            for (UserGroup userGroup : userGroups) {
                String groupDuty = team.getUserTeamDuties().getDuty(userGroup.getId(), userInfo.userId);
                if (groupDuty == null || groupDuty.length() == 0) {
                    continue;
                }
                if (duty.length() > 0) duty += ",";
                duty += groupDuty;
            }
            if (duty != null && duty.length() > 0) {
                orgProfile = new OrgProfile();
                ObjectInfoActivity.ListItem item1 = new ObjectInfoActivity.ListItem();
                item1.section = false;
                item1.editable = false;
                item1.lastInGroup = true;
                item1.field = orgProfile.new InfoField();
                item1.field.property = OrgProfile.FieldProperty.NORMAL;
                item1.field.name = getString(R.string.string_duties);
                item1.field.text = duty;
                items.add(item1);
            } else {
                // Without duties, the last row added closes the group instead: the final branch
                // row, or the team name row.
                item.lastInGroup = true;
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Must cover the distinct values from getItemViewType, 0 to 14. The ListView recycles
         * views per type, so a new type needs this count raised.
         */
        @Override
        public final int getViewTypeCount() {
            return 15;
        }

        /**
         * Flag rows map to types 0 to 4. Field rows map to 5 to 14 by property and, for custom
         * fields, by style. An unknown property or style falls back to 0 and draws as an untitled
         * section.
         */
        @Override
        public final int getItemViewType(int position) {
            ObjectInfoActivity.ListItem item = (ObjectInfoActivity.ListItem) getItem(position);
            if (item.section) {
                return 0;
            } else if (item.footer) {
                return 1;
            } else if (item.addManager) {
                return 2;
            } else if (item.qrCode) {
                return 3;
            } else if (item.spacer) {
                return 4;
            } else {
                switch(item.field.property)
                {
                    case NORMAL:
                        return 5;
                    case TEL:
                        return 6;
                    case EMAIL:
                        return 7;
                    case LEVEL:
                        return 8;
                    case ID:
                        return 9;
                    case LOCATION:
                        return 10;
                    case QR:
                        return 11;
                    case CUSTOM:
                        switch (item.field.style) {
                            case TEXT:
                                return 12;
                            case IMAGE:
                                return 13;
                            case BUTTON:
                                return 14;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return 0;
            }
        }

        /**
         * The ListView hands back a convertView only of the same type, so each branch can cast it
         * to the class that branch creates.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ObjectInfoActivity.ListItem item = (ObjectInfoActivity.ListItem) getItem(position);
            View retView;
            if (type == 0) {
                if (convertView == null) {
                    convertView = new ListFieldSectionView(ObjectInfoActivity.this);
                }
                ListFieldSectionView view = (ListFieldSectionView) convertView;
                if (item.sectionGroup == null)
                    view.setTitle("");
                else
                    view.setTitle(item.sectionGroup.title);

                retView = convertView;
            } else if (type == 1) {
                if (convertView == null) {
                    convertView = new ListTeamMemberView(ObjectInfoActivity.this);
                    ((ListTeamMemberView) convertView).setOnMemberClickListener(memberClickListener);
                }
                ListTeamMemberView view = (ListTeamMemberView) convertView;
                // A positive groupId limits the strip to that group's users, with 8 lines.
                // Otherwise the whole team shows, with 5 lines. Both cases need teamInfo.
                if (item.groupId > 0) {
                    view.setMaxLines(8);
                    view.setTeam(teamInfo, teamInfo.getGroup(item.groupId).getUsers());
                } else {
                    view.setMaxLines(5);
                    view.setTeam(teamInfo, null);
                }

                retView = convertView;
            } else if (type == 2) {
                if (convertView == null) {
                    convertView = new ListButton(ObjectInfoActivity.this);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            DisplayUtils.dip2px(ObjectInfoActivity.this, 44)));
                    ((ListButton) convertView).setGravity(Gravity.CENTER);
                    ((ListButton) convertView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    ((ListButton) convertView).setTextColor(getResources().getColor(R.color.tin_color));
                }
                ListButton view = (ListButton) convertView;
                // The add-manager row always shows the add-member label.
                view.setText(R.string.add_team_member);

                retView = convertView;
            } else if (type == 3) {
                if (convertView == null) {
                    convertView = new ListFieldView(ObjectInfoActivity.this);
                }
                ListFieldView view = (ListFieldView) convertView;
                view.showQrCode();

                retView = convertView;
            } else if (type == 4) {
                if (convertView == null) {
                    convertView = new ListTabsView(ObjectInfoActivity.this);
                    ((ListTabsView) convertView).setOnTabSelectedListener(tabListener);
                }
                ListTabsView view = (ListTabsView) convertView;

                List<String> names = new ArrayList<String>();
                // Tab names are rebuilt from the card's orgs on each bind, with tabIndex selected.
                for (OrgProfile.OrgEntry org: info.getOrgs(getApplicationContext())) {
                    names.add(org.name);
                }
                view.setTabs(names, tabIndex);

                retView = convertView;
            } else {
                // Field rows of every property share ListFieldView. The hidden-telephone flag is
                // set before the field is bound.
                if (convertView == null) {
                    convertView = new ListFieldView(ObjectInfoActivity.this);
                }
                ListFieldView view = (ListFieldView) convertView;
                view.setHiddenTelephone(item.hiddenTelephone);
                view.setCardInfo(info);
                view.setField(item.field);
                // lastInGroup decides the left padding of the row's bottom line.
                view.setLeftBottomLinePaddingVisible(item.lastInGroup);

                retView = convertView;
            }

            return retView;
        }

        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Renders one of three modes from userInfo and teamInfo and may send card requests while
     * needRefresh is true. It then clears needRefresh and counts the run. Callers include the
     * handler, countdown expiry, service connection and request callbacks.
     */
    final void refreshInfo() {
        getApplication();
        // Team mode has no level badge or segment group. It shows a message bar for the team, and
        // the header shows the team image, name and certification.
        if (teamInfo != null && userInfo == null) {
            levelLayout.setVisibility(View.GONE);
            segmentGroup.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            sendMessageButton.setText(R.string.send_team_message);

            userImage.setTeamImage(teamInfo);
            userName.setText(teamInfo.getName());
            verifiedIcon.setVisibility(teamInfo.isCertified() ? View.VISIBLE : View.GONE);
            orgTeam.setVisibility(teamInfo.getType() == Team.TeamType.ORG || teamInfo.getType() == Team.TeamType.ORG ? View.VISIBLE : View.GONE);

            final TeamManager teamManager = IMClientApplication.getTeamManager();
            final long teamId = teamInfo.getId();
            boolean refresh = needRefresh;
            // The cached team card is a JSON string in TeamManager's preferences, and an absent
            // entry passes an empty string to parseCardInfo. The spinner check below treats a card
            // id of -1 or 0 as not yet loaded.
            final OrgProfile info = TeamManager.parseCardInfo(teamManager.preferences.getString(TeamManager.teamCardKey(teamId), ""));
            // A refresh asks the server only when the card is undated or at least 5000 ms old, and
            // the cached id is sent as InfoVer. Example: a card saved 3 s ago is reused even with
            // needRefresh set. Math.abs makes a card dated in the future count by its distance
            // too.
            if (refresh && (info.createDate == null || Math.abs(new Date().getTime() - info.createDate.getTime()) >= 5000)) {
                HashMap<String, Object> map = new HashMap<String, Object>(2);
                map.put("TeamID", teamId);
                map.put("InfoVer", info.id);
                ApiHelper.getInstance().sendRequest("/api/Team/GetMobileCardTeamInfo", map, true, false, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, JSONObject data) {
                        return new TeamCardInfoCallback(teamManager, info, teamId).onResult(success, status, data);
                    }
                });
            }
            // The first render attaches a new adapter; later renders swap the card and notify.
            if (adapter == null) {
                adapter = new ObjectInfoActivity.ItemAdapter(info);
                listView.setAdapter(adapter);
            } else {
                adapter.setInfo(info);

                adapter.notifyDataSetChanged();
            }

            loadingBar.setVisibility(info.id == -1 || info.id == 0 ? View.VISIBLE : View.INVISIBLE);
        } else if (userInfo != null) {
            // For the level text below: a distance of 45 passes the checks for 5, 15 and 30 and
            // stops at 60, giving Lv.4. A distance of 30000 or more gives Lv.15.
            levelLayout.setVisibility(View.VISIBLE);
            // Level is derived from the user's score thresholds
            levelText.setText("Lv." + String.valueOf(userInfo.distance < 5 ? 1 :
                    userInfo.distance < 15 ? 2 :
                            userInfo.distance < 30 ? 3 :
                                    userInfo.distance < 60 ? 4 :
                                            userInfo.distance < 100 ? 5 :
                                                    userInfo.distance < 200 ? 6 :
                                                            userInfo.distance < 500 ? 7 :
                                                                    userInfo.distance < 1000 ? 8 :
                                                                            userInfo.distance < 2000 ? 9 :
                                                                                    userInfo.distance < 3000 ? 10 :
                                                                                            userInfo.distance < 6000 ? 11 :
                                                                                                    userInfo.distance < 10000 ? 12 :
                                                                                                            userInfo.distance < 18000 ? 13 :
                                                                                                                    userInfo.distance < 30000 ? 14 : 15));

            // Shown here, then hidden again below outside enterprise mode; the later check wins.
            segmentGroup.setVisibility(View.VISIBLE);

            // Signed-in viewers see add friend unless the user is already a friend with a positive
            // id.
            if (IMClientApplication.getClient().signed) {
                addFriendButton.setVisibility(IMClientApplication.getFManager().isFriend(userInfo) && userInfo.userId > 0 ? View.GONE : View.VISIBLE);
            } else {
                addFriendButton.setVisibility(View.GONE);
            }

            // Outside enterprise mode there is no segment group, no timeline tab and no level
            // badge.
            if (!AppConfig.isEnterpriseMode(getApplicationContext())) {
                timelineRadio.setVisibility(View.GONE);
                segmentGroup.setVisibility(View.GONE);
                levelLayout.setVisibility(View.GONE);
            } else {
                timelineRadio.setVisibility(View.VISIBLE);
                segmentGroup.updateChildStyles();
                levelLayout.setVisibility(View.VISIBLE);
            }

            // Someone else's profile gets the message bar and the "no rights" empty text. The own
            // profile, or id 0, hides the bar and the timeline tab.
            if (userInfo.userId != 0 && userInfo.userId != IMClientApplication.getClient().userId) {
                blankStatus.setStatusText(getString(R.string.empty_informations_or_no_rights));
                bottomLayout.setVisibility(View.VISIBLE);
                sendMessageButton.setText(R.string.send_user_message);
            } else {
                blankStatus.setStatusText(getString(R.string.empty_informations));
                bottomLayout.setVisibility(View.GONE);
                timelineRadio.setVisibility(View.GONE);
                segmentGroup.updateChildStyles();
            }

            userImage.setUserImage(userInfo);
            userName.setText(userInfo.getRealName());

            OrgProfile info = null;
            // Only positive ids have a cached card. Otherwise info stays null and the adapter
            // shows the homepage row.
            if (userInfo.userId > 0) {
                final UserCardCache userCardCache = IMClientApplication.getUserCardManager();
                final long userId = userInfo.userId;
                boolean refresh = needRefresh;
                info = UserCardCache.fromJson(userCardCache.prefs.getString(UserCardCache.cardKey(userId), ""));
                if (refresh) {
                    final OrgProfile card = info;
                    // Online time is requested when the card is at least 1800000 ms (30 minutes)
                    // old, and the card itself when it is at least 5000 ms old. Example: a card 10
                    // minutes old with needRefresh set sends only GetMobileCardUserInfo. Each
                    // callback gets the cached card and the id.
                    if (card.createDate == null || Math.abs(new Date().getTime() - card.createDate.getTime()) >= 1800000) {
                        HashMap<String, Object> map = new HashMap<String, Object>(1);
                        map.put("Target", userId);
                        ApiHelper.getInstance().sendRequest("/api/User/GetOnlineTime", map, true, false, new ApiHelper.ResultCallback() {
                            @Override
                            public boolean onResult(boolean success, int status, JSONObject data) {
                                return new OnlineTimeCallback(userCardCache, card, userId).onResult(success, status, data);
                            }
                        });
                    }
                    if (card.createDate == null || Math.abs(new Date().getTime() - card.createDate.getTime()) >= 5000) {
                        HashMap<String, Object> map = new HashMap<String, Object>(2);
                        map.put("Target", userId);
                        map.put("InfoVer", card.id);
                        ApiHelper.getInstance().sendRequest("/api/User/GetMobileCardUserInfo", map, true, false, new ApiHelper.ResultCallback() {
                            @Override
                            public boolean onResult(boolean success, int status, JSONObject data) {
                                return new CardInfoCallback(userCardCache, card, userId).onResult(success, status, data);
                            }
                        });
                    }
                }
            }

            if (adapter == null) {
                adapter = new ObjectInfoActivity.ItemAdapter(info);
                listView.setAdapter(adapter);
            } else {
                adapter.setInfo(info);

                adapter.notifyDataSetChanged();
            }

            // The spinner stays visible while there is no card or its id is negative.
            loadingBar.setVisibility(info != null && info.id >= 0 ? View.INVISIBLE : View.VISIBLE);
        } else {
            // About page: the launcher icon plus the app name and version name. If the package
            // info cannot be found, the error is only logged and the name is left unchanged.
            levelLayout.setVisibility(View.GONE);
            segmentGroup.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            userImage.setImageResource(R.drawable.ic_launcher);
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                userName.setText(DeviceUtils.getAppName(getApplicationContext()) + " " + packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (adapter == null) {
                adapter = new ObjectInfoActivity.ItemAdapter(null);
                listView.setAdapter(adapter);
            } else {
                adapter.setInfo((OrgProfile) null);
                adapter.notifyDataSetChanged();
            }
            loadingBar.setVisibility(View.GONE);
            addFriendButton.setVisibility(View.GONE);
        }
        // The more button shows only for another user's profile, matching the check in
        // onMoreClick.
        titleFragment.setMoreVisible(userInfo != null && userInfo.userId != IMClientApplication.getClient().getCurrentUser().userId);
        // With the flag cleared, later passes driven by broadcasts only re-render, unless
        // something sets it again.
        needRefresh = false;
        refreshCount++;
    }

    /**
     * The image flow runs from a picker or camera result, through a crop, to an upload.
     */
    private static final int REQUEST_CODE_CROP = 202;
    private static final int REQUEST_CODE_IMAGE_PICKER = 199;
    private static final int REQUEST_CODE_IMAGE = 200;
    private static final int REQUEST_CODE_CAMERA = 201;
    /**
     * loadingCount nests showProgress and hideProgress calls, so overlapping requests share one
     * dialog.
     */
    private Dialog waitDialog;
    private int loadingCount;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. The branches below read data, which they expect to be
        // non-null except for the image and camera codes.
        if (resultCode == Activity.RESULT_OK) {
            getApplication();
            // The remark editor returns resultValue, and a null value is sent as empty.
            // contactManager.onRemarkResult gets the new remark and the callback, which refreshes
            // on success and always releases one progress count.
            if (requestCode == REQUEST_CODE_CHANGE_REMARK) {
                final String remarks = data.getStringExtra("resultValue");
                showProgress();
                final ContactManager contactManager = IMClientApplication.getFManager();
                final Contact user = userInfo;
                final ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, JSONObject data) {
                        if (success) {
                            refreshInfo();
                        } else {
                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_remark_fail), Toast.LENGTH_SHORT).show();
                        }
                        hideProgress();
                        return true;
                    }
                };
                HashMap<String, Object> map = new HashMap<String, Object>(1);
                map.put("Target", user.userId);
                map.put("Remark", remarks == null ? "" : remarks);
                map.put("Type", 0);
                ApiHelper.getInstance().sendRequest("/api/user/UpdateRemark", map, true, false, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, JSONObject data) {
                        return contactManager.onRemarkResult(user, remarks, callback, success, status, data);
                    }
                });
            }
            if (requestCode == REQUEST_CODE_MAP_LOCATION) {
                // The map screen returns a PoiLocation. Its coordinates, address, name and city go
                // to SetTeamAddress for the current team. SetAddressCallback gets the location and
                // reports through the toast callback, which also refreshes on success.
                final PoiLocation location = (PoiLocation) data.getSerializableExtra("baiduMapLocation");
                showProgress();
                final TeamManager teamManager = IMClientApplication.getTeamManager();
                final Team team = teamInfo;
                final ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, JSONObject data) {
                        if (success) {
                            refreshInfo();
                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_location_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_location_fail), Toast.LENGTH_SHORT).show();
                        }
                        hideProgress();
                        return true;
                    }
                };
                HashMap<String, Object> map = new HashMap<String, Object>(1);
                map.put("TeamID", team.getId());
                map.put("Lat", location.getBaiduLat());
                map.put("Lng", location.getBaiduLng());
                map.put("Address", location.getAddress());
                map.put("Name", location.getName());
                map.put("City", location.getCity());
                ApiHelper.getInstance().sendRequest("/api/Team/SetTeamAddress", map, true, false, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, JSONObject data) {
                        return new SetAddressCallback(teamManager, team, location, callback).onResult(success, status, data);
                    }
                });
            }
            // inviteUsers reads the picker's selection from UserPickerToolbar rather than from the
            // result intent.
            if (requestCode == REQUEST_CODE_INVITE_USER) {
                inviteUsers();
            }
            if (requestCode == REQUEST_CODE_CHANGE_TEAM_NAME) {
                String name = data.getStringExtra("resultValue");
                // An empty name, or no team, ends here with no request and no progress dialog.
                if (name == null || name.length() == 0 || teamInfo == null) {
                    return;
                }
                showProgress();
                IMClientApplication.getTeamManager().updateTeamName(teamInfo, name, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int status, JSONObject data) {
                        hideProgress();
                        if (!success) {
                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_team_name_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            refreshInfo();
                        }
                        return true;
                    }
                });
            }

            // The cropped file is read through cropUri, the destination made in startCrop, not
            // through the result intent.
            if (requestCode == REQUEST_CODE_CROP || requestCode == 6709) {
                Uri uri = cropUri;
                if (uri != null) {
                    String filename = FileUtils.getFilePathFromUri(getApplicationContext(), uri);
                    Bitmap bitmap;
                    try {
                        // If decoding throws, BitmapUtils.loadBitmapSafely tries again.
                        bitmap = BitmapFactory.decodeFile(filename);
                    } catch (Exception e) {
                        bitmap = BitmapUtils.loadBitmapSafely(filename, getApplicationContext());
                    }

                    // The image is turned by the rotation BitmapUtils reads for the file. A
                    // 90-degree rotation, for example, swaps width and height in the new bitmap.
                    int rotation = BitmapUtils.getRotationDegrees(filename);
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        matrix.setRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    }
                    // The upload runs in TeamPhotoUploadTask with the progress dialog shown.
                    if (bitmap != null) {
                        showProgress();
                        new TeamPhotoUploadTask(ObjectInfoActivity.this, bitmap).execute();
                    }
                }
            }

            if (requestCode == REQUEST_CODE_IMAGE_PICKER) {
                List list = (List) data.getSerializableExtra("photoPickerList");
                data.getBooleanExtra("photoPickerUseSource", false);
                // Each picked path becomes a file Uri and is passed to startCrop.
                for (int i = 0; i < list.size(); i++) {
                    startCrop(Uri.fromFile(new File((String) list.get(i))));
                }
            }
            if (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_CAMERA) {
                Uri uri;
                // Without a data Uri, the image comes from cropUri, which is then cleared. A data
                // Uri must resolve to a real file path, or the flow stops with a toast.
                if (data == null || data.getData() == null) {
                    uri = cropUri;
                    cropUri = null;
                } else {
                    uri = data.getData();
                    String realPath = FileUtils.getFilePathFromUri(this, uri);
                    if (realPath == null) {
                        Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startCrop(uri);
            }
        }
    }

    /**
     * The counter resets whenever the dialog is not showing, so a dismissed dialog starts counting
     * from 0 again. Example: two requests in flight give a count of 2, and only the second
     * hideProgress dismisses the dialog.
     */
    private void showProgress() {
        if (waitDialog == null) {
            waitDialog = LoadingDialog.create(this,
                    getString(R.string.please_waiting_process));
        }
        if (!waitDialog.isShowing())
            loadingCount = 0;

        if (loadingCount == 0) waitDialog.show();
        loadingCount++;
    }

    /**
     * Dismisses only when the count returns to exactly 0.
     */
    final void hideProgress() {
        loadingCount--;
        if (loadingCount == 0) waitDialog.dismiss();
    }

    /**
     * Loads a contact for every id selected in UserPickerToolbar and invites them all to teamInfo
     * in one call, then reports the outcome with a toast.
     */
    private void inviteUsers() {
        hideProgress();
        List<Contact> list = new ArrayList<Contact>();
        for (int i = 0; i < UserPickerToolbar.getObjects().size(); ++i) {
            getApplication();
            IMClientApplication.getUserManager();
            list.add(OnlineUserCache.loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));
        }
        getApplication();
        IMClientApplication.getTeamManager().inviteMembers(teamInfo, list, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int status, JSONObject data) {
                if (!success) {
                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.invite_join_team_send_fail), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.invite_join_team_send_ok), Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });
    }

    private void openMemberList() {
        TeamMemberActivity.launch(this, teamInfo, false, false, 0);
    }

    /**
     * Opens the text editor titled class or group according to the team type, prefilled with the
     * current name. The result returns under REQUEST_CODE_CHANGE_TEAM_NAME.
     */
    private void changeTeamName()
    {
        ChangeInformationActivity.launch(ObjectInfoActivity.this,
                ChangeInformationActivity.InputType.TEXT_INPUT,
                ObjectInfoActivity.this.teamInfo.getType() == Team.TeamType.CLASS ? getString(R.string.school_class) : getString(R.string.group),
                "",
                ObjectInfoActivity.this.teamInfo.getName(),
                12,
                REQUEST_CODE_CHANGE_TEAM_NAME);
    }

    /**
     * Offers the photo library or the camera in a dialog at the bottom of the screen. After the
     * dialog is dismissed, the index of the choice goes to HeadImageSourceListener.
     */
    private void changeHeadImage()
    {
        String[] items = {getString(R.string.change_image_from_lib), getString(R.string.change_image_from_camera)};
        final AlertDialog headImageDialog = new AlertDialog.Builder(ObjectInfoActivity.this).setTitle(getResources().getString(R.string.change_group_head_image)).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new HeadImageSourceListener(ObjectInfoActivity.this).onClick(dialog, which);
            }
        }).create();
        headImageDialog.getWindow().setGravity(Gravity.BOTTOM);
        headImageDialog.show();
    }

    /**
     * The current crop destination, created in startCrop and read back in onActivityResult. It is
     * also the source when a camera or gallery result carries no Uri.
     */
    Uri cropUri = null;
    private void startCrop(Uri uri) {
        // The name is the current time in the yyyy_MM_dd_HH_mm_ss pattern followed by _crop;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        String name = FORMAT.format(new Date()) + "_" + "crop";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        // A MediaStore entry is created first so the crop has a content Uri to write to.
        cropUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // Square crop of at most 512 by 512 pixels, started from this activity so the result
        // arrives in onActivityResult.
        Crop.of(uri, cropUri).asSquare().withMaxSize(512, 512).start(this);
    }

    /**
     * Decodes, straightens and uploads the image at the given Uri, with the same steps as the crop
     * branch of onActivityResult. A null Uri does nothing.
     */
    private void processCroppedImage(Uri resultUri) {
        if (resultUri != null) {
            String filename = FileUtils.getFilePathFromUri(getApplicationContext(), resultUri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(filename);
            } catch (Exception e) {
                bitmap = BitmapUtils.loadBitmapSafely(filename, getApplicationContext());
            }

            int rotation = BitmapUtils.getRotationDegrees(filename);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                matrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
            if (bitmap != null) {
                showProgress();
                new TeamPhotoUploadTask(ObjectInfoActivity.this, bitmap).execute();
            }
        }
    }

    /**
     * Calls updateHeadImage for teamInfo from doInBackground. Its callback refreshes on success or
     * toasts on failure, and releases one progress count either way.
     */
    private final class UpdateRobotImage extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;
        private UpdateRobotImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            IMClientApplication.getTeamManager().updateHeadImage(teamInfo, bitmap, new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean success, int status, JSONObject data) {
                    if (success) {
                        refreshInfo();
                    } else {
                        Toast.makeText(ObjectInfoActivity.this, getString(R.string.failed_upload_head_image), Toast.LENGTH_SHORT).show();
                    }
                    hideProgress();
                    return true;
                }
            });
            return null;
        }
    }

    /**
     * Normal dispatch runs first. The non-short-circuit | then passes every event to the gesture
     * detector, once it exists, even when a view consumed it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean topView = super.dispatchTouchEvent(event);
        return this.gestureDetector != null ? topView | this.gestureDetector.onTouchEvent(event) : topView;
    }

    // Moves the timeline web view below the header (expand) or up to the top (collapse)
    private void slideHeader(boolean expand) {
        // No sliding happens while the blank view is shown. targetMargin stays -1 when the web
        // view is already in place, so no animation starts.
        if (blankStatus.getVisibility() != View.VISIBLE) {
            int targetMargin = -1;
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webviewLayout.getLayoutParams();
            if (!expand) {
                if (layoutParams.topMargin != 0) {
                    targetMargin = 0;
                }
            } else if (layoutParams.topMargin != frameHeader.getLayoutParams().height + DisplayUtils.dip2px(getApplicationContext(), 20f)) {
                // The expanded margin is the header height plus 20dp. Example: a 300 px header at
                // density 2 gives 340 px.
                targetMargin = frameHeader.getLayoutParams().height + DisplayUtils.dip2px(getApplicationContext(), 20f);
            }
            if (targetMargin >= 0) {
                ValueAnimator animator = ValueAnimator.ofInt(layoutParams.topMargin, targetMargin).setDuration(200);
                // The fast-out-slow-in curve is set only from Lollipop on; older devices use the
                // default interpolator for the 200 ms run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animator.setInterpolator(new FastOutSlowInInterpolator());
                }
                animator.start();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutParams.topMargin = (Integer) animation.getAnimatedValue();
                        webviewLayout.setLayoutParams(layoutParams);
                    }
                });
                // Stamping the time and clearing the touch flag means the scroll callback needs a
                // new touch and a 500 ms gap before it collapses again.
                lastSlideTime = System.currentTimeMillis();
                webViewTouched = false;
            }
        }
    }

    /**
     * Created on the first timeline selection and kept for later tab switches.
     */
    private WebViewFragment homepageFragment;

    /**
     * Called both for the radio turning off and for the one turning on, so a switch rebuilds the
     * rows twice; each rebuild reads the current checked states.
     */
    private CompoundButton.OnCheckedChangeListener tabCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (adapter != null) {
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            }
            if (timelineRadio.isChecked()) {
                // Created on the first timeline selection; dispatchTouchEvent starts feeding it
                // after that.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ObjectInfoActivity.this, new GestureDetector.OnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return false;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            // An upward fling of more than 120 px counts as handled but slides
                            // nothing; the header collapses through the scroll callback instead.
                            boolean handled = true;
                            if (!(e1.getY() - e2.getY() > 120f)) {
                                // A fast downward fling brings the header back
                                if (e1.getY() - e2.getY() < -DisplayUtils.dip2px(getApplicationContext(), 5f)
                                        && Math.abs(velocityY) > DisplayUtils.dip2px(getApplicationContext(), 1000f)) {
                                    slideHeader(true);
                                } else {
                                    handled = false;
                                }
                            }
                            return handled;
                        }
                    });
                }
                // The web view is shown for the timeline tab and set INVISIBLE for the other tabs.
                webviewLayout.setVisibility(View.VISIBLE);
                if (homepageFragment == null) {
                    homepageFragment = new WebViewFragment();
                    getApplication();
                    String url = IMClientApplication.getClient().getTimelineUrl();
                    // The timeline URL gets type=other and the user's open id. They are joined
                    // with & when the base already has a query and with ? otherwise.
                    String homepageUrl = url.contains("?") ? url + "&type=other&openid=" + userInfo.getDisplayId()
                            : url + "?type=other&openid=" + userInfo.getDisplayId();
                    Bundle bundle = new Bundle();
                    bundle.putString("homepageUrl", homepageUrl);
                    bundle.putBoolean("fullscreenMode", true);
                    homepageFragment.setArguments(bundle);
                    // The fragment gets the core service only if it is already connected.
                    if (coreService != null) {
                        homepageFragment.setService(coreService);
                    }
                    // The fragment is added without a container. executePendingTransactions
                    // creates its view at once, so getView can be placed in webviewLayout right
                    // after.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(homepageFragment, homepageFragment.getClass().getSimpleName());
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                    webviewLayout.addView(homepageFragment.getView());
                    // Records that the user touched the page. Returning false leaves the touch to
                    // the WebView itself.
                    homepageFragment.getWebView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                webViewTouched = true;
                            }
                            return false;
                        }
                    });
                    homepageFragment.getWebView().setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
                        @Override
                        public void onScrolled(int dy) {
                            // Collapses the header only for a scroll of more than 20dp that
                            // follows a user touch and comes more than 500 ms after the last
                            // slide.
                            if (webViewTouched
                                    && Math.abs(System.currentTimeMillis() - lastSlideTime) > 500
                                    && dy > DisplayUtils.dip2px(getApplicationContext(), 20f)) {
                                slideHeader(false);
                            }
                        }
                    });
                }
            } else {
                webviewLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Row taps. Position 0 is the header view and is ignored; the adapter index is the position
     * minus the header count.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null && view.isEnabled()) {
                if (position > 0) {
                    // While the title action is visible, every row tap opens the top-button link
                    // instead of the row's own action.
                    if (titleFragment.actionVisible) {
                        openTopButtonLink();
                    } else {
                        final List<String> items = new ArrayList<String>();
                        final ListItem item = ((ListItem) adapter.getItem(position - listView.getHeaderViewsCount()));
                        // Section, member-avatar footer and tab-strip rows and hidden telephone
                        // numbers ignore taps. The checks below run in a fixed order, so a row's
                        // first matching flag decides the action.
                        if (!item.section && !item.footer && !item.spacer && !item.hiddenTelephone) {
                            // Editable rows open the remark editor, prefilled with the current
                            // remark or left empty.
                            if (item.editable) {
                                ChangeInformationActivity.launch(ObjectInfoActivity.this,
                                        ChangeInformationActivity.InputType.TEXT_INPUT,
                                        item.field.name, "",
                                        (userInfo.remark != null && userInfo.remark.length() > 0 ? userInfo.remark : ""),
                                        12,
                                        REQUEST_CODE_CHANGE_REMARK);
                            } else if (item.allMembers) {
                                if (teamInfo != null) {
                                    openMemberList();
                                }
                            } else if (item.addManager) {
                                // Opens the user picker with a limit of max members minus managers
                                // (50 with 3 managers gives 47), plus the current member list. The
                                // result returns under REQUEST_CODE_INVITE_USER.
                                if (teamInfo != null) {
                                    UserPickerActivity.start(ObjectInfoActivity.this,
                                            REQUEST_CODE_INVITE_USER, "",
                                            false, false, false, false, 0, teamInfo.getMaxMembers() - teamInfo.getManagerList().size(), teamInfo.getMemberList());
                                }
                            } else if (item.chatInfo) {
                                // Opens chat settings for the team session, identified by session
                                // type and team id.
                                Intent intent = new Intent(ObjectInfoActivity.this, ChatInfoActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("chatCategory", Message2.SessionType.TEAM_MESSAGE.value());
                                bundle.putLong("categoryID", teamInfo.getId());
                                intent.putExtras(bundle);
                                ObjectInfoActivity.this.startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else if (item.changeName) {
                                changeTeamName();
                            } else if (item.changeHeadImage) {
                                changeHeadImage();
                            } else if (item.qrCode) {
                                // A user profile opens the user's QR code, and team mode the
                                // team's.
                                if (userInfo != null)
                                    QRCodeActivity.startForUser(ObjectInfoActivity.this, userInfo);
                                else if (teamInfo != null)
                                    QRCodeActivity.startForTeam(ObjectInfoActivity.this, teamInfo);
                            } else if (item.userId > 0) {
                                // Relation rows open the linked person, passing the team as
                                // context when there is one.
                                ObjectInfoActivity.startByIds(ObjectInfoActivity.this, item.userId, teamInfo == null ? -1 : teamInfo.getId(), false);
                            } else {
                                // Phone rows add call and SMS options and email rows add send
                                // email, before the shared copy option. Location and custom rows
                                // act and return without the dialog. Any other field gets only
                                // copy.
                                switch (item.field.property) {
                                    case TEL:
                                        items.add(getString(R.string.call_phone_no));
                                        items.add(getString(R.string.sms_phone_no));
                                        break;
                                    case EMAIL:
                                        items.add(getString(R.string.send_email));
                                        break;
                                    case LOCATION:
                                        // The owner with a saved address chooses between viewing
                                        // and setting the location, and the owner without one goes
                                        // straight to setting it. Others can only view a saved
                                        // address; without one the tap does nothing.
                                        if (teamInfo != null) {
                                            long owner = teamInfo.getOwner();
                                            getApplication();
                                            if (owner == IMClientApplication.getClient().getCurrentUser().userId) {
                                                if (teamInfo.getLocation() != null &&
                                                        teamInfo.getLocation().getAddress().length() > 0) {
                                                    String[] options = new String[]{getString(R.string.see_map_location), getString(R.string.set_map_location)};
                                                    final AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this)
                                                            .setTitle(getString(R.string.map_location))
                                                            .setItems(options, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    if (which == 0) {
                                                                        BaiduMapActivity.open(ObjectInfoActivity.this, teamInfo.getLocation(), 0);
                                                                    } else if (which == 1) {
                                                                        BaiduMapActivity.open(ObjectInfoActivity.this, null, 2);
                                                                    }
                                                                }
                                                            }).create();
                                                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                                                    dialog.show();
                                                    return;
                                                }
                                                BaiduMapActivity.open(ObjectInfoActivity.this, null, 2);
                                                return;
                                            }
                                            if (teamInfo.getLocation() != null && teamInfo.getLocation().getAddress().length() > 0) {
                                                BaiduMapActivity.open(ObjectInfoActivity.this, teamInfo.getLocation(), 0);
                                                return;
                                            }
                                        }
                                        return;
                                    case CUSTOM:
                                        switch (item.field.style) {
                                            case TEXT:
                                            case IMAGE:
                                            case BUTTON:
                                                // Custom rows with an empty url do nothing. The last
                                                // openApp argument is false only for the app
                                                // homepage row.
                                                if (item.field.url.length() > 0) {
                                                    // These flags suppress the refresh in the next
                                                    // onStart but leave a full refresh pending for the
                                                    // next refreshInfo run.
                                                    startedOnce = true;
                                                    refreshCount = 0;
                                                    needRefresh = true;
                                                    AppLauncher.openApp(ObjectInfoActivity.this, null, item.field.url, null, item.field.name, true, !item.field.name.equals(getString(R.string.app_homepage)));
                                                }
                                                return;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Copy is always the last option. The dialog title is the field
                                // value, and options are matched by label.
                                items.add(getString(R.string.copy_to_clickboard));
                                final AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).setTitle(item.field.text).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (items.get(which).equals(getString(R.string.call_phone_no))) {
                                            // ACTION_CALL dials directly. If starting it throws,
                                            // for instance without the call permission, a failure
                                            // toast shows.
                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.field.text));
                                            try {
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Toast.makeText(ObjectInfoActivity.this, getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        if (items.get(which).equals(getString(R.string.sms_phone_no))) {
                                            // Opens a messaging app addressed to the number, with
                                            // an empty body.
                                            Uri smsToUri = Uri.parse("smsto:" + item.field.text);
                                            Intent intent = new android.content.Intent(Intent.ACTION_SENDTO, smsToUri);
                                            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                                            intent.setComponent(null);
                                            intent.setSelector(null);
                                            intent.putExtra("sms_body", "");
                                            startActivity(intent);
                                        }
                                        if (items.get(which).equals(getString(R.string.send_email))) {
                                            // Sends through a chooser, with the field value as
                                            // recipient and an empty subject and text.
                                            String[] reciver = new String[] { item.field.text };
                                            String[] mySbuject = new String[] {""};
                                            Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            myIntent.setType("plain/text");
                                            myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
                                            myIntent.putExtra(android.content.Intent.EXTRA_CC, "");
                                            myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySbuject);
                                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                                            startActivity(Intent.createChooser(myIntent, getString(R.string.send_email)));
                                        }
                                        if (items.get(which).equals(getString(R.string.copy_to_clickboard))) {
                                            // Copies the field value to the clipboard.
                                            ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                                            cmb.setText(item.field.text);
                                        }

                                    }
                                }).create();
                                // The options dialog appears at the bottom of the screen.
                                dialog.getWindow().setGravity(Gravity.BOTTOM);
                                dialog.show();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * One-time wiring from onCreate: the header goes into the list, the radios share a tab
     * listener, and the button and list listeners are set.
     */
    private void bindViews() {
        // The blank view starts hidden and without its action button; rebuildItems shows it when
        // needed.
        blankStatus.setVisibility(View.INVISIBLE);
        blankStatus.setActionButtonVisible(false);
        ((ViewGroup)linearHeader.getParent()).removeView(linearHeader);
        // Once detached from its layout parent, the header gets AbsListView params, which ListView
        // requires of its children, and keeps its layout height.
        linearHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, linearHeader.getLayoutParams().height));
        listView.addHeaderView(linearHeader);
        // All three radios share one listener, which handles each tab switch.
        baseInfoRadio.setOnCheckedChangeListener(tabCheckListener);
        groupInfoRadio.setOnCheckedChangeListener(tabCheckListener);
        timelineRadio.setOnCheckedChangeListener(tabCheckListener);
        segmentGroup.setTintColor(0xFFCCCCCC);
        userImage.setShowCircle(true);
        loadingBar.setVisibility(View.INVISIBLE);
        offlineLayout.setVisibility(View.GONE);
        // The message button closes this screen before opening the chat for the user or team; with
        // neither, nothing happens.
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    finish();
                    new OpenChatClickListener(ObjectInfoActivity.this).onClick(view);
                } else if (teamInfo != null) {
                    finish();
                    new OpenChatClickListener(ObjectInfoActivity.this).onClick(view);
                }
            }
        });

        // Add friend acts only on a user profile.
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    new AddFriendClickListener(ObjectInfoActivity.this).onClick(view);
                }
            }
        });

        listView.setOnItemClickListener(itemClickListener);

        // Tapping the avatar opens the photo preview for a user or a team; the about page ignores
        // the tap.
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    if (userInfo.userId > 0) {
                        new PhotoPreviewClickListener(ObjectInfoActivity.this).onClick(view);
                    } else {
                        Rect imageRect = null;
                        if (view != null) {
                            imageRect = new Rect();
                            view.getGlobalVisibleRect(imageRect);
                        }
                        OrgProfile cardInfo = userInfo.getUserProfile();
                        if (cardInfo != null && !cardInfo.isDefault()) {
                            new PhotoPreviewClickListener(ObjectInfoActivity.this).onClick(view);
                        } else {
                            new PhotoPreviewClickListener(ObjectInfoActivity.this).onClick(view);
                        }
                    }

                } else if (teamInfo != null) {
                    Rect imageRect = null;
                    if (view != null) {
                        imageRect = new Rect();
                        view.getGlobalVisibleRect(imageRect);
                    }
                    OrgProfile cardInfo = teamInfo.getTeamProfile();
                    if (cardInfo == null || cardInfo.isDefault()) {
                        new PhotoPreviewClickListener(ObjectInfoActivity.this).onClick(view);
                    } else {
                        new PhotoPreviewClickListener(ObjectInfoActivity.this).onClick(view);
                    }

                }
            }
        });
    }
}
