/*
 * Row view for one moment notice: setAlertMessage fills a sender avatar and name, a content line,
 * a formatted time, and on the right either the moment's own text or a thumbnail of its first
 * attachment. When the SDK delegate is registered, the sender's name and photo arrive later
 * through a UserInfoCallback; otherwise they come straight from notice.sender. Praise notices show
 * a lazily built praise icon instead of text. Clicks on the avatar or name pass the sender to the
 * delegate's onShowUser. updateViews repeats the same fill from the notice already stored.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.TimeFormatUtil;
import com.dalvinor.momentslibrary.moments.helper.EmojiHelper;

/**
 * 消息布局
 */

public class AlertMessageView extends RelativeLayout {
    public MomentNotice getAlertMessage() {
        return notice;
    }
    /**
     * Stores the notice and fills every child view from it; notice and notice.moment must be
     * non-null, because both are read on every path.
     */
    public void setAlertMessage(MomentNotice notice) {
        this.notice = notice;

        // With a delegate, the name and avatar are left as they are until UserInfoCallback.onShare
        // writes them, which may happen after this method returns.
        if (MomentsSdk.getInstance().delegate != null) {
            MomentsSdk.getInstance().delegate.onRequestUserInfo(this.notice.sender, new UserInfoCallback(this));
        }else {
            this.avatar.setUserImage(notice.sender);
            this.nameView.setText(notice.sender.getName());
        }

        if (notice.type == MomentNotice.NoticeType.PRAISE) {
            // praiseIcon is static, so it is decoded, scaled to the pixel size for 18dp square and
            // tinted only once, then shared by every AlertMessageView.
            if (praiseIcon == null) {
                praiseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_praise_grey);
                int pxPadding = DensityUtils.dpToPx(getContext(), 18.0F);
                praiseIcon = BitmapUtils.scale(praiseIcon, pxPadding, pxPadding);
                praiseIcon = BitmapUtils.tint(praiseIcon, getResources().getColor(R.color.colorClickableText));
            }
            // A single space carries the ImageSpan, so the icon is drawn in place of that one
            // character; EXCLUSIVE_EXCLUSIVE keeps the span from spreading to text inserted at
            // either edge.
            ImageSpan imageSpan = new ImageSpan(getContext(), praiseIcon);
            SpannableString spannableString = new SpannableString(" ");
            spannableString.setSpan(imageSpan, 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(spannableString);
        }else {
            // Non-null content is converted by EmojiHelper with true as its flag; null goes to
            // setText unchanged, and TextView shows it as empty.
            if (notice.content != null) {
                CharSequence charSequence = EmojiHelper.toSpannable(getContext(), notice.content, true);
                contentView.setText(charSequence);
            }else
                contentView.setText(notice.content);
        }
        timeView.setText(TimeFormatUtil.format(getContext(), notice.createTime));

        // No attachments: the thumbnail is hidden with INVISIBLE rather than GONE, so it keeps its
        // space, and the moment's text goes into detailView.
        if (this.notice.moment.getAttachments().size() == 0) {
            imageView.setVisibility(View.INVISIBLE);
            detailView.setVisibility(View.VISIBLE);
            if (notice.moment.content != null) {
                CharSequence charSequence = EmojiHelper.toSpannable(getContext(), notice.moment.content, false);
                detailView.setText(charSequence);
            }else
                detailView.setText(notice.moment.content);
        }else {
            // Only the first attachment is used; it is cast to the class that matches
            // moment.attachmentType, so the list's first element must be of that class.
            imageView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.INVISIBLE);
            // url and key stay null when no image is to be fetched, which selects the placeholder
            // branch below.
            String url = null;
            String key = null;
            switch (this.notice.moment.attachmentType) {
                case IMAGE:
                    ImageAttachment imageAttachment = (ImageAttachment) this.notice.moment.getAttachments().get(0);
                    url = MomentsApi.getInstance().getSmallImageUrl(imageAttachment.file);
                    // The loader cache key is Md5Util.md5 of the same file value the small-image
                    // URL was built from.
                    key = Md5Util.md5(imageAttachment.file);
                    // The placeholder colour stays until the loader puts the fetched bitmap into
                    // imageView.
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                case VIDEO:
                    VideoAttachment videoAttachment = (VideoAttachment) this.notice.moment.getAttachments().get(0);
                    url = MomentsApi.getInstance().getSmallImageUrl(videoAttachment.getImage());
                    key = Md5Util.md5(videoAttachment.getImage());
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                case LINK:
                    // A link with non-empty content switches back to text mode and leaves url
                    // null, so the placeholder is then set on the hidden image; imageLink.content
                    // must be non-null.
                    LinkAttachment imageLink = (LinkAttachment) this.notice.moment.getAttachments().get(0);
                    if (imageLink.content.length() > 0) {
                        imageView.setVisibility(View.INVISIBLE);
                        detailView.setVisibility(View.VISIBLE);

                        detailView.setText(imageLink.content);
                    }else {
                        url = MomentsApi.getInstance().getSmallImageUrl(imageLink.getImage());
                        key = Md5Util.md5(imageLink.getImage());
                        imageView.setImageResource(R.drawable.web_link);
                    }
                    break;
            }

            if (url != null) {
                // The load mode is set on the ImageLoader singleton just before each request, so
                // it also applies to any requests that follow.
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                // ImageLoadCallback returns no bitmap and has an empty onLoaded, so the loader's
                // own display into imageView is the only visible result.
                ImageLoader.getInstance().display(url, key, imageView, true, new ImageLoadCallback(this));
            }else {
                imageView.setImageResource(R.color.colorClickableBackgroundPressed);
            }
        }
    }

    /**
     * avatar, nameView and notice are package-visible so that UserInfoCallback can write the
     * delegate's answer into them.
     */
    UserImageView avatar;
    TextView nameView;
    private TextView contentView;
    private TextView timeView;
    private TextView detailView;
    private ImageView imageView;
    private static Bitmap praiseIcon;
    MomentNotice notice;

    /**
     * Inflates the row layout with attach set to true, so its children become children of this
     * layout; findViewById only works after that.
     */
    public AlertMessageView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moments_alert_message, this, true);

        this.avatar = (UserImageView) findViewById(R.id.user_head_view);
        this.nameView = (TextView) findViewById(R.id.text_view_user);
        this.contentView = (TextView) findViewById(R.id.text_view_content);
        this.timeView = (TextView) findViewById(R.id.text_view_time);
        this.detailView = (TextView) findViewById(R.id.text_view);
        this.imageView = (ImageView) findViewById(R.id.image_view);

        // Avatar and name share one listener, which opens the sender of whatever notice is current
        // when the click happens.
        avatar.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
    }

    /**
     * Same fill as setAlertMessage but reads the stored notice, so a notice must already have been
     * set.
     */
    private void updateViews() {
        if (MomentsSdk.getInstance().delegate != null) {
            MomentsSdk.getInstance().delegate.onRequestUserInfo(this.notice.sender, new UserInfoCallback(this));
        }else {
            this.avatar.setUserImage(notice.sender);
            this.nameView.setText(notice.sender.getName());
        }

        if (notice.type == MomentNotice.NoticeType.PRAISE) {
            if (praiseIcon == null) {
                praiseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_praise_grey);
                int pxPadding = DensityUtils.dpToPx(getContext(), 18.0F);
                praiseIcon = BitmapUtils.scale(praiseIcon, pxPadding, pxPadding);
                praiseIcon = BitmapUtils.tint(praiseIcon, getResources().getColor(R.color.colorClickableText));
            }
            ImageSpan imageSpan = new ImageSpan(getContext(), praiseIcon);
            SpannableString spannableString = new SpannableString(" ");
            spannableString.setSpan(imageSpan, 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(spannableString);
        }else {
            if (notice.content != null) {
                CharSequence charSequence = EmojiHelper.toSpannable(getContext(), notice.content, true);
                contentView.setText(charSequence);
            }else
                contentView.setText(notice.content);
        }
        timeView.setText(TimeFormatUtil.format(getContext(), notice.createTime));

        if (this.notice.moment.getAttachments().size() == 0) {
            imageView.setVisibility(View.INVISIBLE);
            detailView.setVisibility(View.VISIBLE);
            if (notice.moment.content != null) {
                CharSequence charSequence = EmojiHelper.toSpannable(getContext(), notice.moment.content, false);
                detailView.setText(charSequence);
            }else
                detailView.setText(notice.moment.content);
        }else {
            imageView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.INVISIBLE);
            String url = null;
            String key = null;
            switch (this.notice.moment.attachmentType) {
                case IMAGE:
                    ImageAttachment imageAttachment = (ImageAttachment) this.notice.moment.getAttachments().get(0);
                    url = MomentsApi.getInstance().getSmallImageUrl(imageAttachment.file);
                    key = Md5Util.md5(imageAttachment.file);
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                case VIDEO:
                    VideoAttachment videoAttachment = (VideoAttachment) this.notice.moment.getAttachments().get(0);
                    url = MomentsApi.getInstance().getSmallImageUrl(videoAttachment.getImage());
                    key = Md5Util.md5(videoAttachment.getImage());
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                case LINK:
                    LinkAttachment imageLink = (LinkAttachment) this.notice.moment.getAttachments().get(0);
                    if (imageLink.content.length() > 0) {
                        imageView.setVisibility(View.INVISIBLE);
                        detailView.setVisibility(View.VISIBLE);

                        detailView.setText(imageLink.content);
                    }else {
                        url = MomentsApi.getInstance().getSmallImageUrl(imageLink.getImage());
                        key = Md5Util.md5(imageLink.getImage());
                        imageView.setImageResource(R.drawable.web_link);
                    }
                    break;
            }

            if (url != null) {
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                ImageLoader.getInstance().display(url, key, imageView, true, new ImageLoadCallback(this));
            }else {
                imageView.setImageResource(R.color.colorClickableBackgroundPressed);
            }
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored until a notice is set or while no delegate is registered; the Activity is
            // passed only when the view's context is one, otherwise null.
            if (notice != null && MomentsSdk.getInstance().delegate != null) {
                MomentsSdk.getInstance().delegate.onShowUser(getContext() instanceof Activity ? (Activity)AlertMessageView.this.getContext() : null, notice.sender);
            }
        }
    };
}
