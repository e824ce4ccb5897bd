/*
 * A profile header showing a cover image and the user's avatar and name; on the current user's own
 * header it also shows a bar announcing new notices. The user shown is the one given to setOpenId,
 * or the current user when none is set. setOpenId fills the name and avatar through the SDK
 * delegate when one is registered, then refreshes the cover and alerts. Cover keys come from
 * MomentsConfig, are fetched from the server for other users, and load through ImageLoader.
 * coverFileKey remembers the key on screen so the same key is not loaded twice, and the cover is
 * kept at 3:4 height to width.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.api.UserInfoResponseHandler;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsActivity;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

import java.util.HashMap;

public class MomentsHeader extends RelativeLayout {
    /**
     * Package-private so HeaderUserInfoListener can fill these from the delegate's answer.
     */
    UserImageView userImage;
    TextView nameText;
    private ImageView coverView;
    /**
     * Null means the header belongs to the current user. updateAlerts shows notices only in that
     * case.
     */
    private String openId;
    private UserImageView alertUserImage;
    private RelativeLayout coverLayout;
    private BaseCircleImageView userImageBorder;
    private LinearLayout alertsLayout;
    private TextView alertText;
    /**
     * Key of the cover now on screen. It starts empty, matching the default cover set in the
     * constructor, so an empty key causes no reload.
     */
    private String coverFileKey = "";

    public String getOpenId() {
        return openId == null ? MomentsManager.getInstance().getUserId() : openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
        // Built from getOpenId, so passing null shows the current user.
        final User user = new User(getOpenId());
        if (MomentsSdk.getInstance().delegate != null) {
            MomentsSdk.getInstance().delegate.onRequestUserInfo(user, new HeaderUserInfoListener(this, user));
        } else {
            userImage.setUserImage(user);
            nameText.setText(user.getName());
        }
        // Both depend on whose header this is, so they rerun after the id changes. A non-null id
        // hides the alert bar.
        updateCover();
        updateAlerts();
    }

    public MomentsHeader(Context context) {
        this(context, null);
    }

    public MomentsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MomentsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moments_header, this, true);

        coverView = (ImageView)findViewById(R.id.image_view_cover);
        userImage = (UserImageView)findViewById(R.id.image_view_user_header);
        userImageBorder = (BaseCircleImageView)findViewById(R.id.image_view_user_header_border);
        nameText = (TextView)findViewById(R.id.text_view_name);
        coverLayout = (RelativeLayout)findViewById(R.id.layout_cover);
        alertsLayout = (LinearLayout)findViewById(R.id.layout_alerts);
        alertText = (TextView)findViewById(R.id.text_view_alert);
        alertUserImage = (UserImageView)findViewById(R.id.image_view_alert_user_header);
        alertUserImage.setShowCircleBySelf(true);
        userImage.setShowCircleBySelf(true);
        userImageBorder.setShowCircleBySelf(true);

        // The default cover shows until updateCover finds a key.
        coverView.setImageResource(MomentsSdk.getInstance().coverResId);

        userImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MomentsSdk.getInstance().delegate != null) {
                    // Passes null instead of the context when the header is not hosted directly in
                    // an Activity.
                    MomentsSdk.getInstance().delegate.onShowUser(getContext() instanceof Activity ? (Activity)getContext() : null, new User(getOpenId()));
                }
            }
        });

        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        // Requires the context to be an Activity because of this cast. A display 1080 pixels wide
        // gives a cover 810 pixels high; onLayout later matches the real width.
        params.width = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth();
        params.height = (int)(params.width * .75f);

        alertsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MomentAlertsActivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    public final void updateAlerts() {
        // Shown only on the current user's header (openId unset) when the SDK reports new
        // messages.
        Boolean show = openId == null && MomentsSdk.getInstance().hasNewMessages();
        if (show) {
            MomentNotice notice = MessageManager.getInstance().getDatabase().getLatestMessage();
            if (notice != null) {
                // The count covers messages after the config's maxMessageCursor, followed by the
                // string resource as a suffix.
                alertText.setText(MessageManager.getInstance().getDatabase().countMessagesAfter(MomentsConfig.getInstance().maxMessageCursor) + getResources().getString(R.string.string_how_many_alerts));
                final User user = new User(notice.sender.openId);
                if (MomentsSdk.getInstance().delegate != null) {
                    MomentsSdk.getInstance().delegate.onRequestUserInfo(user, new MomentsSdk.ShareCallback() {
                        @Override
                        public final void onShare(String name, String photoName, String title, String url) {
                            // The default avatar is set before either branch, matching
                            // HeaderUserInfoListener.
                            alertUserImage.setDefaultImageResId(kxh.vstyle.cn.R.drawable.headimage_male);
                            if (title != null && title.length() > 0 && url != null && url.length() > 0) {
                                alertUserImage.loadImage(url, title);
                            } else {
                                alertUserImage.setUserImage(user);
                            }
                        }
                    });
                } else {
                    alertUserImage.setUserImage(user);
                }
            } else {
                // No latest notice exists despite new messages, so the bar stays hidden.
                show = false;
            }
        }
        alertsLayout.setVisibility(!show ? GONE : VISIBLE);
    }

    public void setHideCover(boolean hide) {
        coverLayout.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setOnClickCoverListener(OnClickListener l) {
        // Covers can be tapped only on the current user's own header. For anyone else the listener
        // is ignored.
        if (getOpenId().equals(MomentsManager.getInstance().getUserId())) {
            coverView.setOnClickListener(l);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        // Keeps the cover at 3:4 of the header's width; a width of 720 gives a height of 540. It
        // changes only when the width differs, before children are laid out.
        if (params.width != right - left) {
            params.width = right - left;
            params.height = (int)((right - left) * 0.75f);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Repeats the name and avatar part of setOpenId without refreshing the cover or alerts.
     */
    private void refreshUser() {
        final User user = new User(getOpenId());
        if (MomentsSdk.getInstance().delegate != null) {
            MomentsSdk.getInstance().delegate.onRequestUserInfo(user, new HeaderUserInfoListener(this, user));
        } else {
            userImage.setUserImage(user);
            nameText.setText(user.getName());
        }
    }

    public final void updateCover() {
        String frontCoverFile = null;
        // The current user's cover key comes straight from the local config, with no request.
        if (getOpenId().equals(MomentsManager.getInstance().getUserId())) {
            MomentsConfig config = MomentsConfig.getInstance();
            if (config.coverFile == null) {
                // Null is normalized to empty, which setCoverByFileKey treats as the default
                // cover.
                config.coverFile = "";
            }

            // set cover
            frontCoverFile = config.coverFile;
        } else {
            MomentsConfig config = MomentsConfig.getInstance();

            final String openId = getOpenId();
            final MomentsConfig.Callback callback = new MomentsConfig.Callback() {
                @Override
                public final void onUserInfo(final MomentsConfig.ConfigUser u) {
                    // set cover
                    setCoverByFileKey(u.getFrontCoverFile());

                    // fix name if not loaded
                    if (nameText.getText() == null || nameText.getText().length() == 0) {
                        nameText.setText(u.getUser().getName());
                    }
                }
            };

            // Entry cached from an earlier server reply, or null on first view.
            MomentsConfig.ConfigUser user = config.userInfos.containsKey(openId) ? config.userInfos.get(openId) : null;
            user = config.userInfos.containsKey(openId) ? config.userInfos.get(openId) : null;
            HashMap<String, Object> params = new HashMap<>(2);
            // Sends version 0 when nothing is cached, and the config's configVersion otherwise.
            params.put("ver", user == null ? 0L : config.configVersion);
            params.put("open_id", openId);
            // The reply reaches the callback, which sets the fetched cover and fills the name only
            // if it is still empty. Until then the cached cover, if any, is shown.
            MomentsApi.getInstance().sendRequest(false, "/user/get_info_by_open_id", params, new UserInfoResponseHandler(config, callback));

            // set cover
            frontCoverFile = user == null ? null : user.getFrontCoverFile();
        }
        // Applies the key found now. For an uncached user it is null, which restores the default
        // cover.
        setCoverByFileKey(frontCoverFile);
    }

    private void setCoverByFileKey(final String frontCoverFile) {
        // Skips work when the key is already on screen. null and "" are different keys here, but
        // both show the default cover.
        if (coverFileKey == null || !coverFileKey.equals(frontCoverFile)) {
        // set cover
            if (frontCoverFile == null || frontCoverFile.length() == 0) {
                coverView.setImageResource(MomentsSdk.getInstance().coverResId);
                coverFileKey = frontCoverFile;
            } else {
                final String url = MomentsApi.getInstance().getImageUrl(frontCoverFile);
                final String key = frontCoverFile;
                ImageLoader.getInstance().display(url, key, null, false, new ImageLoader.LoadCallback() {
                    @Override
                    public final void onLoaded(boolean success, Bitmap bitmap) {
                        if (success) {
                            if (bitmap == null) {
                                // A successful load may hand back no bitmap, so the copy held by
                                // ContextHolder is tried under the same key.
                                bitmap = ContextHolder.getInstance().getBitmap(frontCoverFile, false);
                            }
                            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                                coverView.setImageBitmap(bitmap);
                                // The key is recorded only after a usable bitmap is shown, so a
                                // failed load leaves the old key and a later call tries again.
                                coverFileKey = frontCoverFile;
                                // A new bitmap can change the cover's measured size, so layout
                                // runs again and onLayout reapplies the 3:4 size.
                                requestLayout();
                            }
                        }
                    }

                    @Override
                    public final Bitmap getBitmap() {
                        return null;
                    }
                });
            }
        }
    }

    public int getCoverHeight() {
        // Measured height, which is 0 before the first layout.
        return coverView == null ? 0 : coverView.getHeight();
    }
}
