/*
 * Row for an expandable group list, bound to either a UserGroup or a Group. setUserGroup shows the
 * name and the counts cached on the group at once. It then starts an AsyncTask that recomputes the
 * counts off the UI thread and writes them back to the group's cache, updating the text only if
 * the row still shows that group. setExpanded swaps the indicator icon, optionally with a short
 * rotation. setCenter switches to a centered name with the indicator and counts hidden, and
 * indentation sets the width of a spacer view on the left.
 */
package com.beltatra.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.model.Group;
import com.beltatra.model.UserGroup;
import com.beltatra.net.ContactManager;
import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class ListGroupView extends RelativeLayout {

    private UserGroup userGroup;
    private Group teamGroup;

    /**
     * Indicator state. It changes only through setExpanded, and only while the indicator is
     * visible.
     */
    private boolean expanded;

    private int indentation;
    private boolean center;
    /**
     * Read both when cached counts are shown and inside the background task. Set it before
     * setUserGroup for it to affect that bind.
     */
    private boolean showOnlineCount = false;

    private ImageView indicatorImage;
    private TextView groupNameText;
    private TextView groupNameCenterText;
    private TextView onlineCountText;
    private TextView leftMarginView;

    private ImageView forwardImage;
    private TextView backText;

    public ListGroupView(Context context) {
        this(context, null);
    }

    public ListGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_group_view, this, true);

        this.indicatorImage = (ImageView) this.findViewById(R.id.group_indicator);
        this.groupNameText = (TextView) this.findViewById(R.id.group_name);
        this.groupNameCenterText = (TextView) this.findViewById(R.id.group_name_center);
        this.onlineCountText = (TextView) this.findViewById(R.id.online_count);
        this.leftMarginView = (TextView) this.findViewById(R.id.group_left_margin);

        this.forwardImage = (ImageView) this.findViewById(R.id.image_forward);
        this.backText = (TextView) this.findViewById(R.id.text_view_back);

        forwardImage.setVisibility(View.GONE);
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    private boolean isShowOnlineCount() {
        return showOnlineCount;
    }

    public void setShowOnlineCount(boolean showOnlineCount) {
        this.showOnlineCount = showOnlineCount;
    }

    /**
     * userGroup must be non-null, since its id is read right after assignment. unChange is true
     * only when the old and new groups are both non-null and have the same id.
     */
    public void setUserGroup(UserGroup userGroup) {
        boolean unChange = this.userGroup == null || userGroup == null ?
                false : userGroup.getId() == this.userGroup.getId();
        this.userGroup = userGroup;

        String groupName;
        // Two reserved ids get localized names instead of the stored name.
        if (this.userGroup.getId() == ContactManager.DEVICE_GROUP_ID)
            groupName = getContext().getString(R.string.contacts_device_group);
        else if (this.userGroup.getId() == ContactManager.FRIENDS_GROUP_ID)
            groupName = getContext().getString(R.string.contacts_default_group);
        else
            groupName = this.userGroup.getName();

        // The text is set again only when the name differs from what is shown.
        if (groupNameText.getText() == null || !groupName.equals(groupNameText.getText().toString()))
            groupNameText.setText(groupName);

        final Context appContext = getContext().getApplicationContext();
        // Cached counts below 0 mean not yet known. With online counts on and 3 of 10 online, the
        // text reads "3/10"; with none online, or online counts off, it reads "10". If nothing is
        // cached and the group id changed, the old text is cleared. For the same id, the previous
        // text stays until the task finishes.
        if (this.userGroup.getLastCount() >= 0 && this.userGroup.getLastOnlineCount() >= 0) {
            if (showOnlineCount && this.userGroup.getLastOnlineCount() > 0) {
                onlineCountText.setText(this.userGroup.getLastOnlineCount() + "/" + this.userGroup.getLastCount());
            } else {
                onlineCountText.setText(String.valueOf(this.userGroup.getLastCount()));
            }
        } else if (!unChange)
            onlineCountText.setText("");

        // Counts are computed off the UI thread for the group bound at this call.
        final UserGroup group = this.userGroup;
        // Each call starts a new task. A task from an earlier bind may finish later and still
        // update its own group's cache.
        new AsyncTask() {

            private int onlineCount = 0;
            private int count;

            @Override
            protected Object doInBackground(Object[] params) {

                if (showOnlineCount)
                    onlineCount = group.getOnlineCount(appContext);
                count = group.getCount();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The cached values, and the text while the same group is still bound, are updated
                // only when the result differs from the cache. When online counts are off, the
                // cached online count becomes 0.
                if (group.getLastOnlineCount() != onlineCount
                        || group.getLastCount() != count) {
                    if (ListGroupView.this.userGroup != group) {
                        // The view now shows another group, so only the cache is updated.
                    } else if (showOnlineCount && onlineCount > 0) {
                        onlineCountText.setText(onlineCount + "/" + count);
                    } else {
                        onlineCountText.setText(String.valueOf(count));
                    }
                    // The cache is written even when the view now shows another group, so the next
                    // bind of this group shows these counts at once.
                    group.setLastCount(count);
                    group.setLastOnlineCount(onlineCount);
                }
            }
        }.execute();
    }

    public Group getTeamGroup() {
        return teamGroup;
    }

    /**
     * teamGroup must be non-null. Id 0 shows the default team group name and -1 the discussion
     * group name. The count shows how many teams the group holds.
     */
    public void setTeamGroup(Group teamGroup) {
        this.teamGroup = teamGroup;
        if (this.teamGroup.getId() == 0)
            groupNameText.setText(getContext().getString(R.string.team_default_group));
        else if (this.teamGroup.getId() == -1)
            groupNameText.setText(getContext().getString(R.string.discussion_group));
        else
            groupNameText.setText(this.teamGroup.getName());
        onlineCountText.setText(new Integer(this.teamGroup.getTeams().size()).toString());
    }

    private boolean isExpanded() {
        return expanded;
    }

    /**
     * Does nothing while the indicator is not visible or the state is unchanged. A call made in
     * center mode, where the indicator is INVISIBLE, therefore leaves expanded as it was.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        if (indicatorImage.getVisibility() == View.VISIBLE && this.expanded != expanded) {
            if (animate) {
                indicatorImage.clearAnimation();
                // Stops any running rotation and shows the icon for the old state, which the
                // rotation then turns.
                updateIndicator();

                this.expanded = expanded;
                // Rotates about the icon's center by 90 degrees, clockwise when expanding and
                // counterclockwise when collapsing, over 100 ms.
                float pivotX = indicatorImage.getWidth() / 2f;
                float pivotY = indicatorImage.getHeight() / 2f;
                RotateAnimation animation = null;
                if (this.expanded) {
                    animation = new RotateAnimation(0, 90, pivotX, pivotY);
                } else {
                    animation = new RotateAnimation(0, -90, pivotX, pivotY);
                }
                animation.setDuration(100);
                // With fillAfter off, the rotation is dropped when it ends. The end listener then
                // swaps in the icon for the new state, so the final look comes from the drawable,
                // not the rotation.
                animation.setFillAfter(false);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        indicatorImage.clearAnimation();
                        updateIndicator();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                indicatorImage.startAnimation(animation);
            } else {
                this.expanded = expanded;
                updateIndicator();
            }
        }
    }

    private void updateIndicator() {
        if (expanded)
            indicatorImage.setImageResource(R.drawable.indicator_expanded);
        else
            indicatorImage.setImageResource(R.drawable.indicator_unexpanded);
    }

    public int getIndentation() {
        return indentation;
    }

    /**
     * Width is the indentation in dp and height a fixed 10 px; setIndentation(20) makes the spacer
     * 20 dp wide. The field starts at 0, so calling with 0 on a fresh view keeps the layout's own
     * params.
     */
    public void setIndentation(int indentation) {
        if (this.indentation != indentation) {
            this.indentation = indentation;
            LayoutParams lp = new LayoutParams(
					DisplayUtils.dip2px(getContext(), this.indentation), 10);
            leftMarginView.setLayoutParams(lp);
        }
    }

    /**
     * The centered text is copied from the current name at the moment of switching, so the group
     * should be bound before setCenter(true). Later name changes reach only groupNameText. Calls
     * with an unchanged value do nothing.
     */
    public void setCenter(boolean center) {
        if (this.center != center) {
            this.center = center;

            if (this.center) {
                groupNameCenterText.setText(groupNameText.getText());
                groupNameCenterText.setVisibility(VISIBLE);
                groupNameText.setVisibility(GONE);
                indicatorImage.setVisibility(View.INVISIBLE);
                onlineCountText.setVisibility(View.GONE);
            } else {
                groupNameCenterText.setVisibility(GONE);
                groupNameText.setVisibility(VISIBLE);
                indicatorImage.setVisibility(View.VISIBLE);
                onlineCountText.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isCenter() {
        return center;
    }

    /**
     * false uses GONE, so a hidden arrow takes no space.
     */
    public void setForwardVisible(boolean visible) {
        forwardImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public TextView getBack() {
        return this.backText;
    }
}
