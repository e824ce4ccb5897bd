/*
 * TextView that renders a moment's praise line: a leading praise icon followed by comma-separated
 * names, each a clickable UserTagView span that asks the SDK delegate to show that user. setPraise
 * hides the view when there is no praise and adds the current user first when they praised. It
 * then hands off to appendPraisers, which adds the other praisers without repeating an openId, may
 * add a member-count suffix, and lays the spans. Name offsets are recorded in parallel starts and
 * ends lists while the StringBuilder grows, and spans are placed once the full string exists.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.PraiseManager;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.views.SpanLinkMovementMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 赞显示的布局View
 */

public class PraiseTextView extends TextView {

    public PraiseTextView(Context context) {
        this(context, null);
    }

    public PraiseTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PraiseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // SpanLinkMovementMethod routes touches to the spans, so names can be clicked.
        setTextColor(context.getResources().getColor(R.color.colorClickableText));
        setMovementMethod(SpanLinkMovementMethod.getInstance());
    }

    private UserTagView.UserTagListener praiseClickListener = new UserTagView.UserTagListener() {
        @Override
        public void onUserTagClick(User user) {
            if (MomentsSdk.getInstance().delegate != null) {
                MomentsSdk.getInstance().delegate.onShowUser(getContext() instanceof Activity ? (Activity) getContext() : null, user);
            }
        }
    };

    /**
     * Static, so it is built once and shared by all PraiseTextViews; it is separate from
     * AlertMessageView's icon.
     */
    private static Bitmap praiseIcon;
    public void setPraise(Moment moment) {
        // When state is non-null, its users list must be non-null, because its size is read.
        PraiseInfo praise = moment.state;
        // 是否有赞
        if (praise == null || (praise.users.size() == 0 && !praise.mePraise)) {
            setVisibility(GONE);
            return;
        }

        if (praiseIcon == null) {
            praiseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_praise_grey);
            int pxPadding = DensityUtils.dpToPx(getContext(), 18.0F);
            praiseIcon = BitmapUtils.scale(praiseIcon, pxPadding, pxPadding);
            praiseIcon = BitmapUtils.tint(praiseIcon, getResources().getColor(R.color.colorClickableText));
        }

        StringBuilder sb = new StringBuilder();
        // The first character of this prefix is the one the icon span covers in appendPraisers.
        sb.append("\u2764\ufe0e ");
        // 使用openId当key, 避免重复添加同一用户
        HashSet<String> qCreator = new HashSet<String>(praise.users.size() + 1);
        ArrayList<User> qTagCreator = new ArrayList<>(praise.users.size() + 1);
        ArrayList<Integer> starts = new ArrayList<>(praise.users.size() + 1);
        ArrayList<Integer> ends = new ArrayList<>(praise.users.size() + 1);

        // 如果自己有赞
        if (praise.mePraise) {
            // The current user is built from PraiseManager's userId alone, so the name comes from
            // the delegate or from getName.
            User p = new User(PraiseManager.getInstance().userId);
            appendPraiser(p, sb, qCreator, qTagCreator, starts, ends);
        }

        appendPraisers(moment, praise, sb, qCreator, qTagCreator, starts, ends);
    }

    /**
     * Adds one praiser's name and records its offsets. With a delegate, the name is added inside
     * onShare, so the delegate must call back before onRequestUserInfo returns, because sb becomes
     * the view's text right after the loop.
     */
    private void appendPraiser(final User p, final StringBuilder sb, final HashSet<String> qCreator, final List<User> qTagCreator,
                               final List<Integer> starts, final List<Integer> ends) {
        if (qCreator.contains(p.openId)) return;

        // Example: after the 3-char prefix, Ann is recorded as 3 to 6; then ", " is added and Bob
        // is recorded as 8 to 11, so only the name characters are clickable.
        if (qTagCreator.size() > 0) sb.append(", ");
        if (MomentsSdk.getInstance().delegate != null) {
            MomentsSdk.getInstance().delegate.onRequestUserInfo(p, new MomentsSdk.ShareCallback() {
                @Override
                public void onShare(String name, String title, String imageKey, String imageUrl) {
                    // A null or empty name from the delegate falls back to the user's own getName.
                    if (name != null && name.length() > 0) {
                        starts.add(sb.length());
                        sb.append(name);
                        ends.add(sb.length());
                        qTagCreator.add(p);
                    }else {
                        starts.add(sb.length());
                        sb.append(p.getName());
                        ends.add(sb.length());
                        qTagCreator.add(p);
                    }
                }
            });
        }else {
            starts.add(sb.length());
            sb.append(p.getName());
            ends.add(sb.length());
            qTagCreator.add(p);
        }
        // The openId is recorded after the name, so later copies of the same user in the list are
        // skipped.
        qCreator.add(p.openId);
    }

    private void appendPraisers(Moment moment, PraiseInfo praiseInfo, final StringBuilder sb, final HashSet<String> qCreator, final List<User> qTagCreator,
                                final List<Integer> starts, final List<Integer> ends) {
        for(User p : praiseInfo.users) {
            appendPraiser(p, sb, qCreator, qTagCreator, starts, ends);
        }
        // No recorded name, for example when the delegate never called back, hides the view.
        if (qTagCreator.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // The suffix is added only when position is above 50 and above the number of names shown:
        // 120 with 20 names adds it, 40 does not.
        if (moment.position > 50 && moment.position > qTagCreator.size()) {
            sb.append(getContext().getString(R.string.string_praise_on_member) + moment.position + getContext().getString(R.string.string_praise_member));
        }
        ImageSpan imageSpan = new ImageSpan(getContext(), praiseIcon);
        SpannableString spannableString = new SpannableString(sb.toString());
        spannableString.setSpan(imageSpan, 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // User i's tag covers starts[i] to ends[i]; INCLUSIVE_EXCLUSIVE lets text inserted at the
        // name's start join the span.
        for(int i = 0; i < qTagCreator.size(); i++) {
            User p = qTagCreator.get(i);
            spannableString.setSpan(new UserTagView(getContext(), p, praiseClickListener,
                            getResources().getColor(R.color.colorClickableText), getResources().getColor(R.color.colorClickableText),
                            getResources().getColor(R.color.colorClickableCommentBackgroundPressed)),
                    starts.get(i),
                    ends.get(i),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        setText(spannableString);
    }

}
