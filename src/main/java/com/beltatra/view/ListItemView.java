package com.beltatra.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.LinkInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.RelationGraph;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.model.UserIdentities;
import com.beltatra.model.UserPresence;
import com.beltatra.model.WindowOptions;
import com.beltatra.net.AppManager;
import com.beltatra.net.ContactManager;
import com.beltatra.util.ColorUtil;
import com.beltatra.utils.DateFormatter;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;

import java.io.File;
import java.util.Date;

import kxh.vstyle.cn.R;

public class ListItemView extends SwipeListLayout {
    private boolean showRightBadge = false;
    private boolean showManager = true;
    private boolean showUserAccount = false;

    private Contact user;
    private Team userTeam;
    private UserGroup userScope;
    private UserGroup dutyScope;

    private Team team;

    private Conversation recentMessage;

    private AppInfo app;
    private String file;
    private String secondTextValue = null;

    private int indentation;
    private int lastMaxWidth = 0;

    private ImageView alwaysOnTopImage;
    private boolean dontShowUserState = true;
    private SwipeListLayout swipeLayout;

    private Overlay overlay;

    public TextView getFirstText() {
        return firstText;
    }

    private String customSecondLineText;
    private boolean isChosen() {
        return chosen;
    }
    private CircleImageView rightImage;
    public boolean chosen;
    private boolean showUserAccount() {
        return showUserAccount;
    }

    public void setShowUserAccount(boolean showUserAccount) {
        this.showUserAccount = showUserAccount;
    }

    public void setSecondTextValue(String secondTextValue) {
        this.secondTextValue = secondTextValue;
    }


    public Contact getUser() {
        return user;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
        bindTeam(team,false );
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;

        icon.setShowCircleBySelf(true);
        icon.setImageResource(AppConfig.getMimeTypeIcon(file));
        firstText.setText(FileUtils.getFileName(file));

        tabTitle.setVisibility(View.GONE);
        File file1 = new File(file);
        // File.length() returns 0 for a missing file, so a missing file shows as zero size.
        secondTextView.setText(FileUtils.formatSize(file1.length()));

    }

    public AppInfo getApp() {
        return app;
    }
    public void setUserForRightImage(Contact user) {
        if(user == null) {
            rightImage.setVisibility(View.GONE);
            return;
        }
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setUserImage(user);
    }
    public void setApp(AppInfo app) {
        this.app = app;
        locationImage.setVisibility(View.GONE);
        bindApp(app,false);
    }
    /**
     * Unlike setApp(AppInfo), this overload also sets showRightBadge. The single-argument form
     * keeps whatever value was set last.
     */
    public void setApp(AppInfo app, boolean showRightBadge) {
        this.app = app;
        this.showRightBadge = showRightBadge;
        locationImage.setVisibility(View.GONE);
        bindApp(app,false);
    }
    private boolean isDontShowUserState() {
        return dontShowUserState;
    }

    public void setDontShowUserState(boolean dontShowUserState) {
        this.dontShowUserState = dontShowUserState;
    }

    private ImageView mobileImage;
    private ImageView pcImage;
    private CircleImageView icon;
    private TextView firstText;
    private TextView firstSubText;
    private TextView identityText;
     public ImageView qrCodeImage;
    private ImageView locationImage;
    private ImageView verifiedImage;
    private TextView tabTitle;
    private TextView secondTextView;
    private ImageView doNotAlertImage;
    private View onlineState;
    private BadgeView badge;
    private BadgeView rightBadge;
    private BadgeView todoBadge;
    private View bottomLine;
    private LinearLayout firstLine;
    private LinearLayout secondLine;

    private boolean userPickMode = false;

    public void setShowManager(boolean showManager) {
        this.showManager = showManager;
    }

    public ListItemView(Context context) {
        this(context, false);
    }
    public ListItemView(Context context, boolean isSwipeEnabled) {
        this(context, null, isSwipeEnabled);
    }

    public ListItemView(Context context, AttributeSet attrs, boolean isSwipeEnabled) {
        super(context, attrs, isSwipeEnabled);
        // The layout is inflated directly into this view. All findViewById lookups below depend on
        // that.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_view, this, true);

        // The swipe flag is applied both to this view and to the inner swipe_layout; the listener
        // is only attached to the inner one.
        setEnableSwipe(isSwipeEnabled);

        swipeLayout = (SwipeListLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setEnableSwipe(isSwipeEnabled);
        swipeLayout.setOnSwipeStatusListener(new SwipeListLayout.OnSwipeStatusListener() {
            @Override
            public void onStatusChanged(SwipeListLayout.LayoutStatus status) {
                // While the row is open, a transparent overlay covers the whole root view and
                // catches the next touch anywhere on screen. It is created only once per open
                // state, and brought to front so it sits above all other content.
                if (status == SwipeListLayout.LayoutStatus.Open) {
                    if (overlay == null) {
                        overlay = new Overlay(getContext());
                        overlay.setBackgroundColor(Color.TRANSPARENT);
                        ((ViewGroup) getRootView()).addView(overlay, new ViewGroup.LayoutParams(getRootView().getWidth(), getRootView().getHeight()));
                        ((ViewGroup) getRootView()).bringChildToFront(overlay);
                    }
                } else {
                    // Any status other than Open removes the overlay. Without this, a stale
                    // overlay would keep swallowing touches after the row has closed.
                    if(overlay != null) {
                        ((ViewGroup) getRootView()).removeView(overlay);
                        overlay = null;
                    }
                }


            }

            @Override
            public void onSwipeOpen() {
            }

            @Override
            public void onSwipeClose() {
            }


        });

        rightImage = (CircleImageView) findViewById(R.id.image_view_right);
        orgTeamView = findViewById(R.id.text_view_org_team);
        icon = (CircleImageView) findViewById(R.id.icon);

        firstText = (TextView) findViewById(R.id.firstText);
        firstSubText = (TextView) findViewById(R.id.firstText2);
        tabTitle = (TextView) findViewById(R.id.tab_title);



        secondTextView = (TextView) findViewById(R.id.secondText);
        pcImage = (ImageView) findViewById(R.id.pcImage);
        mobileImage = (ImageView) findViewById(R.id.mobileImage);

        rightSpace = findViewById(R.id.text_right_space);
        leftMargin = findViewById(R.id.item_left_margin);

        onlineState = findViewById(R.id.online_state);
        badge = (BadgeView) findViewById(R.id.list_item_badge);
        rightBadge = (BadgeView) findViewById(R.id.list_item_badge_right);
        forwardImage = (ImageView)findViewById(R.id.image_forward);
        selectedImage = (ImageView) findViewById(R.id.image_view_selected);
        todoBadge = (BadgeView)findViewById(R.id.view_todo);

        bottomLine = findViewById(R.id.bottom_line);
        firstLine = (LinearLayout) findViewById(R.id.firstLine);
        secondLine = (LinearLayout) findViewById(R.id.secondLine);
        identityText = (TextView) findViewById(R.id.text_identity);

        locationImage = (ImageView)findViewById(R.id.image_location);
        verifiedImage= (ImageView)findViewById(R.id.image_verified);
        doNotAlertImage = (ImageView)findViewById(R.id.image_do_not_alert);
        alwaysOnTopImage = (ImageView)findViewById(R.id.image_always_on_top);
        qrCodeImage =  (ImageView)findViewById(R.id.image_view_qr_code);
        itemLayout = (RelativeLayout)findViewById(R.id.layout_item);
        deleteText = (TextView)findViewById(R.id.tv_delete);

        firstSubText.setVisibility(GONE);
        rightBadge.setVisibility(GONE);

        doNotAlertImage.setVisibility(GONE);
        alwaysOnTopImage.setVisibility(GONE);
        identityText.setVisibility(GONE);

        locationImage.setVisibility(GONE);
        verifiedImage.setVisibility(GONE);
        bottomLine.setVisibility(GONE);
        todoBadge.setVisibility(GONE);
        badge.setVisibility(GONE);

        mobileImage.setVisibility(GONE);
        pcImage.setVisibility(GONE);
        qrCodeImage.setVisibility(GONE);
        orgTeamView.setVisibility(GONE);

        // onlineState is INVISIBLE rather than GONE, so its space stays reserved and the text does
        // not shift when the dot appears.
        onlineState.setVisibility(INVISIBLE);
        todoBadge.setBadgeBackgroundColor(getResources().getColor(R.color.recent_todo_color));
        todoBadge.setBadgeMargin(0,0);
        int paddingX = DisplayUtils.dip2px(getContext(), 3);
        todoBadge.setPadding(paddingX,0,paddingX, DisplayUtils.dip2px(getContext(), 1));

        LinearLayout firstLine = (LinearLayout) findViewById(R.id.firstLine);
        firstLine.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, final int left, int top, final int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The width is applied 10 ms after layout rather than inside the callback. left
                // and right are captured as final values for that task.
                new DelayedTask() {
                    @Override
                    protected void onDelayExpired() {
                        if(firstText != null) {
                            // The name may use the first line's width minus the org-team tag and
                            // an 8dp gap. For example, 300 px - 60 px - 8dp gives the max width.
                            int width = right - left - orgTeamView.getMeasuredWidth() - DisplayUtils.dip2px(getContext(), 8);
                            // setMaxWidth is only called when the width changes, so an unchanged
                            // layout does not request another layout pass.
                            if (width != lastMaxWidth) {
                                firstText.setMaxWidth(width);
                            }
                            lastMaxWidth = width;
                        }
                    }
                }.schedule(10);

            }
        });
    }

    private boolean userPickMode() {
        return userPickMode;
    }

    public void setOnClickDeleteListener(OnClickListener onClickDeleteListener) {
        deleteText.setOnClickListener(onClickDeleteListener);
    }

    public void setOnClickItemListener(OnClickListener onClickItemListener) {
        itemLayout.setOnClickListener(onClickItemListener);
    }

    /**
     * 移除显示在最上层的覆盖布局，并关闭侧滑
     */
    private void removeOverlay() {
        if (overlay != null) {
            ((ViewGroup) getRootView()).removeView(overlay);
            overlay = null;
            // Removing the overlay also closes the swipe with animation, so the two states stay in
            // step.
            swipeLayout.setStatus(SwipeListLayout.LayoutStatus.Close, true);

        }
    }

    private void showQrCode(OnClickListener onClickListener) {
        qrCodeImage.setVisibility(VISIBLE);
        qrCodeImage.setOnClickListener(onClickListener);
    }

    /**
     * 侧滑打开时覆盖在根布局上的透明层，接收触摸以关闭侧滑
     */
    final class Overlay extends FrameLayout {

        public Overlay(@android.support.annotation.NonNull Context context) {
            super(context);
        }

        /**
         * Touches are mapped into window coordinates and tested against this overlay's own bounds.
         * location2 is the overlay's origin. location is that origin plus the touch offset.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int[] location = new int[2];
            int[] location2 = new int[2];
            getLocationInWindow(location);
            getLocationInWindow(location2);

            location[0] += (int) ev.getX();
            location[1] += (int) ev.getY();
            //右侧区域：不拦截事件，延迟关闭侧滑
            if (location[0] >= location2[0] + getWidth() - getHiddenViewWidth() && location[0] < location2[0] + getWidth() &&
                    location[1] >= location2[1] && location[1] < location2[1] + getHeight()) {
                // Closing is delayed 100 ms so the click on the action area can finish before the
                // swipe closes and the overlay is removed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeOverlay();
                    }
                }, 100);

                return false;
            }
            //其余区域：立即关闭侧滑并拦截事件
            else if (location[0] >= location2[0] && location[0] < location2[0] + getWidth() - getHiddenViewWidth() &&
                    location[1] >= location2[1] && location[1] < location2[1] + getHeight()) {
                removeOverlay();
                return true;
            }
            else {
                removeOverlay();
                return true;
            }
        }
    }

    /**
     * The selection mark uses INVISIBLE, so toggling it never shifts the row layout.
     */
    public void setChoose(boolean choose) {
        if (chosen != choose) {
            chosen = choose;
            selectedImage.setVisibility(chosen ? VISIBLE : INVISIBLE);
        }
    }

    ImageView selectedImage;
    ImageView forwardImage;
    View rightSpace;
    View leftMargin;


    public void setTextDeleteButtonTitle(String deleteTitle) {
        deleteText.setText(deleteTitle);
    }

    /**
     * The forward arrow takes the place of the device icons and the tab title.
     */
    public void setForwardIcon(boolean showForward) {
        if(showForward) {
            forwardImage.setVisibility(VISIBLE);
            mobileImage.setVisibility(GONE);
            pcImage.setVisibility(GONE);
            tabTitle.setVisibility(GONE);
        } else {
            forwardImage.setVisibility(GONE);
        }
    }
    public void setSingleLineTextMode() {
        secondLine.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 0);
        firstLine.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 45);;
    }
    /**
     * Small mode uses a 32dp icon and a 30dp first line, and hides the second line by giving it a
     * height of 0.
     */
    public void setSmallImageMode() {
        setIconImageSize(32);

        secondLine.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 0);
        firstLine.getLayoutParams().height = DisplayUtils.dip2px(getContext(), 30);

        // This cast assumes the row sits in an AbsListView. Missing params are created here so the
        // 45dp height can be applied.
        AbsListView.LayoutParams layoutParams = (android.widget.AbsListView.LayoutParams) this.getLayoutParams();
        if(layoutParams == null) {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getContext(), 45));
        }
        layoutParams.height = DisplayUtils.dip2px(getContext(), 45);;
        this.setLayoutParams(layoutParams);
    }

    private void setIconImageSize(float size) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        params.width = DisplayUtils.dip2px(getContext(), size);
        params.height = DisplayUtils.dip2px(getContext(), size);
        icon.setLayoutParams(params);
    }
    public void setUserPickMode() {
        mobileImage.setVisibility(GONE);
        pcImage.setVisibility(GONE);
        secondTextView.setVisibility(GONE);
        tabTitle.setVisibility(GONE);
        onlineState.setVisibility(GONE);
        userPickMode = true;
    }

    public void setShowRightSpace(boolean showRightSpace) {

        if(showRightSpace) {
            rightSpace.setVisibility(VISIBLE);
        } else {
            rightSpace.setVisibility(GONE);
        }

    }
    public void setShowRightSpace(boolean showRightSpace, int width) {

        if(showRightSpace) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightSpace.getLayoutParams();
            params.width = DisplayUtils.dip2px(getContext(), width);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rightSpace.setLayoutParams(params);
            rightSpace.setVisibility(VISIBLE);
        } else {
            rightSpace.setVisibility(GONE);
        }

    }

    /**
     * Hiding the icon keeps its space, so text stays aligned with rows that show one.
     */
    public void setShowImage(boolean showImage) {
        if(showImage) {
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(INVISIBLE);
        }
    }

    public Conversation getRecentMessage() {
        return recentMessage;
    }

    public int getIndentation() {
        return indentation;
    }

    public String getCustomSecondLineText() {
        return customSecondLineText;
    }

    public void setCustomSecondLineText(String customSecondLineText) {
        this.customSecondLineText = customSecondLineText;
    }

    /**
     * indentation is passed through dip2px, so it is treated as dp. For example, 30 gives an 18dp
     * left margin and a 45dp bottom-line width. The margin height is a fixed 10 px.
     */
    public void setIndentation(int indentationPixelsToRemove) {
        if (indentation != indentationPixelsToRemove) {
            indentation = indentationPixelsToRemove;
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(DisplayUtils.dip2px(getContext(), indentation - 12), 10);
            leftMargin.setLayoutParams(relativeParams);
            // With no bound user, the bottom line is INVISIBLE but keeps its width.
            setLeftBottomLinePaddingVisible(user == null, indentation +  15);
        }
    }

    public void setLeftBottomLinePaddingVisible(boolean paddingVisible) {
        setLeftBottomLinePaddingVisible(paddingVisible, 18);
    }

    /**
     * paddingPixel is also converted from dp. INVISIBLE keeps the line's space, while VISIBLE
     * draws it.
     */
    public void setLeftBottomLinePaddingVisible(boolean paddingVisible, float paddingPixel) {
        if (paddingVisible) {
            bottomLine.setVisibility(INVISIBLE);
        } else {
            bottomLine.setVisibility(VISIBLE);
        }

        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();
        relativeParams.width = DisplayUtils.dip2px(getContext(), paddingPixel);
        bottomLine.setLayoutParams(relativeParams);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if(keyword != null && keyword.length() > 0) {
            // Only the first occurrence of the keyword is coloured. The text is rebuilt from
            // toString(), so any spans already set, such as the coloured manager tag, are dropped.
            // A null or empty keyword leaves the text as it is.
            if(firstText.getText().toString().contains(keyword)) {
                int firstIndex = firstText.getText().toString().indexOf(keyword);

                SpannableStringBuilder span =  new SpannableStringBuilder(firstText.getText().toString());
                ForegroundColorSpan keywordSpan = new ForegroundColorSpan(getResources().getColor(R.color.tin_color));
                span.setSpan(keywordSpan, firstIndex, firstIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                firstText.setText(span);
            }

            if(secondTextView.getText().toString().contains(keyword)) {
                int firstIndex = secondTextView.getText().toString().indexOf(keyword);

                SpannableStringBuilder span2 =  new SpannableStringBuilder(secondTextView.getText().toString());
                ForegroundColorSpan keywordSpan = new ForegroundColorSpan(getResources().getColor(R.color.tin_color));
                span2.setSpan(keywordSpan, firstIndex, firstIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                secondTextView.setText(span2);
            }
        }

    }

    private String keyword;

    private void setRightImageUrl(String url, boolean isCell) {
        if(url == null || url.length() == 0) {
            rightImage.setVisibility(View.GONE);
        }
        else {
            rightImage.setVisibility(View.VISIBLE);
            rightImage.setUrlImage(url,isCell);
        }

    }
    public void setSearchEngine(LinkInfo linkInfo, String keyword) {
        firstText.setText(linkInfo.icon + " " + keyword);

        secondTextView.setText(linkInfo.url);

        onlineState.setVisibility(GONE);
        pcImage.setVisibility(GONE);

        mobileImage.setVisibility(GONE);
        tabTitle.setVisibility(GONE);
        badge.setVisibility(GONE);
        icon.setSearchImage(linkInfo);

        // The first line is icon + " " + keyword, so the span starts at the space and runs one
        // character past the keyword's length. For example, an icon of length 2 and keyword "abc"
        // colour indexes 2 to 6, which is " abc".
        int firstIndex = linkInfo.icon.length();

        SpannableStringBuilder span =  new SpannableStringBuilder(firstText.getText().toString());
        ForegroundColorSpan keywordSpan = new ForegroundColorSpan(getResources().getColor(R.color.tin_color));
        span.setSpan(keywordSpan, firstIndex, firstIndex + keyword.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        firstText.setText(span);


    }

    private boolean showManager() {
        return showManager;
    }

    private void bindApp(AppInfo app, boolean isCell) {
        this.app = app;
        firstText.setText(app.getName());
        secondTextView.setText("");
        if(!isCell) {
            secondTextView.setText(app.getTitle());
            tabTitle.setVisibility(View.GONE);
            badge.setVisibility(View.GONE);
        }

        pcImage.setVisibility(View.GONE);
        mobileImage.setVisibility(View.GONE);

        onlineState.setVisibility(View.GONE);
        icon.setAppImage(app);

        if(customSecondLineText != null && customSecondLineText.length() > 0) {
            secondTextView.setText(customSecondLineText);
        }

        getContext().getApplicationContext();

        if(showRightBadge) {
            String badgeText = IMClientApplication.getAppsManager().getBadgeText(app);
            setRightBadge(badgeText);
            // Apps with id -2 or of type MOMENTS stop after the badge. The right image keeps
            // whatever visibility it had before.
            if(app.getId() == -2 || app.getAppType() == AppInfo.AppType.MOMENTS) {
                return;
            }
            String photoUrl = IMClientApplication.getAppsManager().getPhotoUrl(app);

            boolean photoType = false;
            AppManager appManager = IMClientApplication.getAppsManager();
            // photo_type == 1 in the app's stored badge JSON is passed on as the isCell flag of
            // the right image.
            if(appManager.apiBadges != null && appManager.apiBadges.indexOfKey(app.getId()) >= 0) {
                String badge = appManager.apiBadges.get(app.getId());
                JSONObject object = JSON.parseObject(badge);
                if(object != null && object.containsKey("photo_type") && object.getInteger("photo_type").intValue() == 1) {
                    photoType = true;
                }
            }

            if(photoUrl == null || photoUrl.length() == 0) {
                rightImage.setVisibility(View.GONE);
            } else {
                rightImage.setVisibility(View.VISIBLE);
                rightImage.setUrlImage(photoUrl,photoType);
            }

        }
    }
    public void setRightBadge(String badgeText) {
        // "." or " " means show a dot only. An empty string hides the badge, and any other text is
        // shown as a small numbered badge.
        if(badgeText.equals(".") || badgeText.equals(" ")) {
            rightBadge.setBackgroundResource(R.drawable.badge_tab_very_small);
            rightBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);

            rightBadge.setText(" ");
            rightBadge.setPadding(0,0,0,0);
            rightBadge.setVisibility(View.VISIBLE);
        } else if(badgeText.length() > 0) {
            rightBadge.setBackgroundResource(R.drawable.badge_chat_small);
            rightBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            rightBadge.setBadgeMargin(0,0);
            rightBadge.setText(badgeText);
            int paddingX = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
            rightBadge.setPadding(paddingX, 0, paddingX, 0);

            rightBadge.setVisibility(View.VISIBLE);
        } else {
            rightBadge.setVisibility(GONE);
        }
    }

    private void bindUser(Contact user,boolean isCell) {
        this.user = user;
        verifiedImage.setVisibility(View.GONE);

        getContext().getApplicationContext();

        // The first-line name is chosen in this order: own device, duty within userScope, team
        // remark, then display name.
        if(user.userId == ContactManager.MY_DEVICE_USER_ID) {
            firstText.setText(getResources().getString(R.string.my_computer_device));
        }
        else if(userScope != null && user.getDuty(userScope.getId()).length() > 0)
        {
            firstText.setText(ColorUtil.colorText("#000000", user.getDisplayName(), "#AAAAAA", " - " + user.getDuty(userScope.getId())));
        }
        else if(userTeam != null) {
            String displayName;

            if(userTeam.getRemarks() != null && userTeam.getRemarks().indexOfKey(user.userId) >= 0) {
                displayName = userTeam.getRemarks().get(user.userId);
            } else {
                displayName = user.getDisplayName();
            }
            firstText.setText(displayName);

            // The owner or manager label is added as HTML font markup after the name. The colour
            // comes from a string resource.
            if(showManager()) {
                String ownerString = null;

                if (userTeam.getOwner() == user.userId) {
                    ownerString = getContext().getString(userTeam.getType() == Team.TeamType.CLASS ? R.string.class_owner : R.string.team_owner);
                } else if (userTeam.getManagerList() != null && userTeam.getManagerList().indexOf(user.userId) >= 0) {
                    ownerString = getContext().getString(R.string.team_manager);
                }

                if (ownerString != null) {
                    firstText.setText(Html.fromHtml(firstText.getText().toString() + "<font color=\"" + getContext().getString(R.string.color_of_team_manager) + "\">" + ownerString + "</font>"));
                }
            }

        }
        else
        {
            firstText.setText(user.getDisplayName());
        }

        // The muted (gag) icon is shown only for team members who are neither owner nor manager
        // and are on the gag list. Outside a team it is always hidden.
        if(userTeam == null || (userTeam.getOwner() == user.userId ||(userTeam.getManagerList() != null && userTeam.getManagerList().indexOf(user.userId) >= 0)))
        {
            doNotAlertImage.setVisibility(GONE);
        }
        else {
            if(userTeam.getGagList() != null && userTeam.getGagList().indexOf(user.userId) >= 0) {
                doNotAlertImage.setVisibility(VISIBLE);
            } else {
                doNotAlertImage.setVisibility(GONE);
            }
        }
        secondTextView.setText("");

        if(!isCell) {
            // secondTextValue, if set, becomes the start of the second line. The signature or
            // status is still appended to it below.
            if(secondTextValue != null) {
                secondTextView.setText(secondTextValue);
                secondTextView.setVisibility(VISIBLE);
            }
            else if(userTeam != null) {
                String duty;
                if(dutyScope != null) {

                    // A duty scope whose id is the negative of the team id asks for the team-wide
                    // duty, which is scope 0.
                    if(dutyScope.getId() == -userTeam.getId()) {
                        duty = userTeam.getUserTeamDuties().getDuty(0, user.userId);
                    } else {
                        duty = userTeam.getUserTeamDuties().getDuty(dutyScope.getId(), user.userId);
                    }
                } else {
                    duty = userTeam.getUserTeamDuties().getDuties(user.userId);
                }
                if(duty != null) {
                    firstSubText.setText(" - " + duty);
                    firstSubText.setVisibility(VISIBLE);
                } else {
                    firstSubText.setVisibility(GONE);
                }
            }

            if(!isDontShowUserState()) {
                user.getPrimaryClient();
            }
            if(user.userId == ContactManager.MY_DEVICE_USER_ID) {
                secondTextView.setText(secondTextView.getText() + getContext().getString(R.string.send_file_computer_without_line));
            }
            // Team members show their signature, others their status. Both are appended to
            // whatever the second line already holds.
            if(userTeam != null) {
                secondTextView.setText(secondTextView.getText() +  user.getSignature());
            } else {
                secondTextView.setText(secondTextView .getText() + user.getStatus());
            }

            secondTextView.setVisibility(VISIBLE);
        } else {
            secondTextView.setVisibility(GONE);
        }

        // tabTitle only gets its text set here and is not made visible. It shows only if nothing
        // else has hidden it.
        if(showUserAccount()) {
            tabTitle.setText(user.username);
        }
        else if(userTeam != null) {
            tabTitle.setText(userTeam.getMemberIdentitiesName(user.userId));
        } else {
            tabTitle.setVisibility(GONE);
        }


        if(userTeam != null) {
            RelationGraph.RelationMap parentRelations = null;

            if(userTeam.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_PARENT)) {
                parentRelations = userTeam.getFamilyRelations().getParentRelations(user.userId);

            }
            else if(userTeam.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_STUDENT)) {
            }

            if(parentRelations != null && parentRelations.count() > 0) {
                SpannableStringBuilder spanText = new SpannableStringBuilder();

                // Parents that fail to load are skipped. The rest are joined with commas, each
                // coloured with its relation.
                for (int index = 0; index < parentRelations.count(); index++) {
                    Long parentUserId = parentRelations.getKeyByIndex(index);
                    Contact parentContact = IMClientApplication.getUserManager().loadUser(parentUserId, false, true);
                    if(parentContact != null) {
                        if(spanText.length() > 0) {
                            spanText.append(",");
                        }
                        spanText.append(ColorUtil.colorText(getContext().getString(R.string.color_of_child), parentContact.getDisplayName(),
                                "#AAAAAA", getContext().getString(R.string.relaction_target_of) + parentRelations.getRelation(parentUserId)));

                    }
                }
                identityText.setText(spanText);
                identityText.setVisibility(VISIBLE);
            } else {
                identityText.setText("");
                identityText.setVisibility(GONE);
            }

        } else {
            identityText.setText("");
            identityText.setVisibility(GONE);
        }


        boolean pcOnline = false;
        boolean mobileOnline = false;

        // Presence is only read when dontShowUserState is false, and that flag defaults to true.
        // Otherwise the online dot stays INVISIBLE.
        if(!isDontShowUserState()) {
            for (UserPresence presence : user.getClients()) {
                if (presence.getClientType() == UserPresence.ClientType.PC) {
                    pcOnline = true;
                }
                if (presence.getClientType() == UserPresence.ClientType.MOBILE) {
                    mobileOnline = true;
                }
            }
        }
        onlineState.setVisibility(pcOnline || mobileOnline ? VISIBLE : INVISIBLE);

        badge.setVisibility(View.GONE);
        icon.setUserImage(user);
        // customSecondLineText always has the last word on the second line, after every other rule
        // has run.
        if(customSecondLineText != null && customSecondLineText.length() > 0) {
            secondTextView.setText(customSecondLineText);
        }
    }

     public void setUser(Contact user) {
        this.user = user;
        userTeam = null;
        userScope = null;
        dutyScope = null;
        locationImage.setVisibility(GONE);
        bindUser(user,false);

    }
    /**
     * This overload clears userTeam but keeps the dutyScope from an earlier call.
     */
    public void setUser(Contact user,  UserGroup userScope) {
        this.user = user;

        this.userScope = userScope;
        userTeam = null;
        locationImage.setVisibility(GONE);
        bindUser(user,false);
    }
    public void setUser(Contact user, Team userTeam) {
        this.user = user;
        this.userTeam = userTeam;
        this.userScope = null;
        this.dutyScope = null;
        locationImage.setVisibility(GONE);
        bindUser(user,false);

    }
    public void setUser(Contact user,Team userTeam,  UserGroup dutyScope) {
        this.user = user;
        this.userTeam = userTeam;
        this.userScope = null;

        this.dutyScope = dutyScope;
        locationImage.setVisibility(GONE);
        bindUser(user,false);

    }


    private void bindTeam(Team team, boolean isCell) {
        this.team = team;
        // ORG and DISABLE teams both show the org tag next to the name.
        if(team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.DISABLE)
            orgTeamView.setVisibility(VISIBLE);
        else
            orgTeamView.setVisibility(GONE);

        icon.setTeamImage(team);
        firstText.setText(team.getName());
        secondTextView.setText("");


        if(!isCell) {
            if(team.getMemberList() != null && team.getMemberList().size() > 0) {
                secondTextView.setText( team.getMemberList().size() + getResources().getString(R.string.team_member_count_string));
            } else {
                secondTextView.setText("");
            }

            tabTitle.setVisibility(View.GONE);
            badge.setVisibility(View.GONE);
        }

        pcImage.setVisibility(View.GONE);
        mobileImage.setVisibility(View.GONE);
        onlineState.setVisibility(View.GONE);
        verifiedImage.setVisibility((!isCell && team.isCertified()) ? VISIBLE : GONE);

        if(!isCell && team.getIdentity() != null && team.getIdentity().length() > 0) {
            identityText.setText(team.getIdentity());
            identityText.setVisibility(VISIBLE);
        } else {
            identityText.setText("");
            identityText.setVisibility(GONE);
        }

        // Outside enterprise mode, a school name replaces the member count. Otherwise a location
        // address replaces it, and the pin icon shows only for a non-empty address.
        if (!isCell && !AppConfig.isEnterpriseMode(getContext()) && team.getSchoolName() != null && team.getSchoolName().length() > 0) {
            secondTextView.setText(team.getSchoolName());
            locationImage.setVisibility(GONE);
        } else {
            if(!isCell  && team.getLocation() != null) {
                secondTextView.setText(team.getLocation().getDisplayAddress());
            }
            locationImage.setVisibility((!isCell && team.getLocation() != null && team.getLocation().getDisplayAddress() != null
                    && !team.getLocation().getDisplayAddress().isEmpty()) ? VISIBLE : GONE);
        }

        if(customSecondLineText != null && customSecondLineText.length() > 0) {
            secondTextView.setText(customSecondLineText);
        }
    }


    /**
     * With andSecondText true, only the second line is cleared. With false, the whole row is reset
     * to the unknown-message placeholder.
     */
    private void closeView(boolean andSecondText) {
        secondTextView.setText("");
        if(!andSecondText) {
            tabTitle.setVisibility(View.GONE);
            pcImage.setVisibility(View.GONE);
            mobileImage.setVisibility(View.GONE);
            badge.setVisibility(View.GONE);
            todoBadge.setVisibility(GONE);
            onlineState.setVisibility(View.GONE);
            firstText.setText(getContext().getString(R.string.unknown_message));
            icon.setUnknownImage();
        }

    }
    public void setRecentMessage(Conversation conversation, boolean hideBottomLine) {
        bottomLine.setVisibility(hideBottomLine ? View.GONE : View.VISIBLE);
        orgTeamView.setVisibility(GONE);
        IMClientApplication clientApplication =(IMClientApplication) getContext().getApplicationContext();
        this.recentMessage = conversation;

        // The row is first bound as a user, team or app cell from the conversation target. The
        // lines after this then overwrite the date, preview, badges and icons. A null target falls
        // back to the "unknown" display.
        Object target = conversation.getTarget(getContext());
        WindowOptions windowOptions = IMClientApplication.getRecentMessageManager().getSetting(conversation);


        if(target == null) {
            closeView(false);
        } else switch (conversation.getCategory()){
            case USER_MESSAGE:
                bindUser((Contact) target,true);
                break;
            case TEAM_MESSAGE:
                bindTeam((Team) target,true);
                break;
            case APP_MESSAGE:
                bindApp((AppInfo) target,true);
                break;
        }


        doNotAlertImage.setVisibility(windowOptions != null && windowOptions.isDoNotAlert() ? VISIBLE : GONE);
        alwaysOnTopImage.setVisibility(windowOptions != null && windowOptions.isAlwaysOnTop() ? VISIBLE : GONE);

        todoBadge.setVisibility(conversation.isTodo() ? VISIBLE : GONE);
        Message2 message = conversation.getMessage(getContext().getApplicationContext());

        Date date = conversation.getDate();
        if(date ==  null) {
            tabTitle.setVisibility(INVISIBLE);
        } else {
            tabTitle.setVisibility(View.VISIBLE);
            tabTitle.setText(DateFormatter.format(getContext(), date));
        }

        // A conversation with no message only clears the second line. The icon and name from the
        // target binding stay.
        if(message == null) {
            closeView(true);
        } else {
            secondTextView.setText(message.getPreviewText(getContext()));
            // The preview stays the normal grey only for an outgoing or cancelled message that
            // does not need resending. Anything else, including a failed send, is shown in red.
            int secondTextColor =
                        !message.needsResend()
                            && (message.outgoing || message.isCanceled())
                            ? getResources().getColor(R.color.list_item_second_text)
                            : Color.RED;

            secondTextView.setTextColor(
                    secondTextColor);
            secondTextView.setVisibility(View.VISIBLE);

            pcImage.setVisibility(View.GONE);
            mobileImage.setVisibility(View.GONE);

            onlineState.setVisibility(View.GONE);

            int unread_count = conversation.getUnreadCount(getContext().getApplicationContext());

            // In user pick mode, or with no unread messages, the badge is hidden.
            if(unread_count > 0 && !userPickMode()) {
                if(message.sessionType == Message2.SessionType.TEAM_MESSAGE) {
                    // An unread @-mention is put in front of the preview in red. windowOptions is
                    // cleared so the full count badge shows below, even when the conversation is
                    // muted.
                    if(conversation.getHasAtMe(getContext().getApplicationContext()) > 0) {
                        secondTextView.setText(
                                ColorUtil.colorText(
                                        ColorUtil.toHexColor(Color.RED),
                                        clientApplication.getString(R.string.somebody_at_me),
                                        ColorUtil.toHexColor(secondTextColor),
                                        secondTextView.getText().toString()));
                        windowOptions = null;
                    }
                }
                // A muted conversation shows only a small dot: the text is a single space at 1dp
                // and there is no padding.
                if(windowOptions != null && windowOptions.isDoNotAlert()) {
                    badge.setBackgroundResource(R.drawable.badge_tab_very_small);
                    badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
                    badge.setText(" ");
                    badge.setPadding(0,0,0,0);
                } else {
                    badge.setBackgroundResource(R.drawable.badge);
                    badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    badge.setBadgeMargin(0,0);

                    // Counts of 1000 or more are capped at "999", so the badge never exceeds three
                    // digits.
                    if(unread_count >= 1000) {
                        badge.setText("999");
                    }
                    else {
                        badge.setText(String.valueOf(unread_count));
                    }

                    int paddingX = getResources().getDimensionPixelSize(R.dimen.big_badge_padding);

                    badge.setPadding(paddingX, 0, paddingX + 1, 1);
                }
                badge.setVisibility(View.VISIBLE);
            } else {
                if(badge != null) {
                    badge.setVisibility(View.GONE);
                }
            }
        }
    }

    private TextView deleteText;
    private View orgTeamView;
    private RelativeLayout itemLayout;
}
