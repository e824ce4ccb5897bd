/*
 * Shows a team's members as a grid of avatars and names inside an inflated layout, with an
 * optional trailing "add" cell and a "more" row. setTeam stores the team and an optional id list,
 * then ensureAdapter creates the adapter or asks it to refresh. MemberAdapter.refreshItems works
 * out the column count from the screen width, fills or trims the id list to columns × maxLines,
 * builds the cells and sizes the grid to the rows used. Taps pass from each cell's listeners to
 * the adapter's item listener, then to the view-level bridge, and finally to
 * OnMemberClickListener.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public class ListTeamMemberView extends LinearLayout {

	private GridView gridView;
	private LinearLayout moreLayout;

	/**
	 * Number of grid rows to fill; it is read only when the adapter refreshes, so a change shows
	 * after the next setTeam.
	 */
	private int maxLines = 3;
	private boolean showAddButton = false;
	private Team team;
	/**
	 * When null at refresh time, it is built from the team's groups and member list and kept for
	 * later refreshes; a list passed in is trimmed in place to the grid capacity.
	 */
	private List<Long> memberIds;
	private MemberAdapter adapter;

	private OnMemberClickListener memberClickListener;

	public ListTeamMemberView(Context context) {
		this(context, null);
	}

	public ListTeamMemberView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListTeamMemberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_team_member_view, this, true);
		gridView = (GridView) findViewById(R.id.grid_view_team_member);
		moreLayout = (LinearLayout) findViewById(R.id.layout_more);
		// The "more" row reports itself as (not add, is more, no user).
		moreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (memberClickListener != null) {
					memberClickListener.onMemberSelected(false, true, null);
				}
			}
		});
		gridView.setFocusable(false);
	}

	public int getMaxLines() {
		return maxLines;
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	private boolean isShowAddButton() {
		return showAddButton;
	}

	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}

	public Team getTeam() {
		return team;
	}

	/**
	 * Must be called for the grid to show anything, because the adapter is created here on the
	 * first call.
	 */
	public void setTeam(Team team, List<Long> memberIds) {
		this.team = team;
		this.memberIds = memberIds;
		ensureAdapter();
	}

	/**
	 * The first call builds the adapter, whose constructor already loads the items; later calls go
	 * through the overridden notifyDataSetChanged, which reloads the items before notifying.
	 */
	private void ensureAdapter() {
		if (adapter == null) {
			adapter = new MemberAdapter();
			gridView.setAdapter(adapter);
			adapter.setItemClickListener(this.itemClickListener);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public void setOnMemberClickListener(OnMemberClickListener listener) {
		memberClickListener = listener;
	}

	/**
	 * The two flags tell which special cell was tapped; user is null for the "more" row and the
	 * add cell.
	 */
	public interface OnMemberClickListener {
		void onMemberSelected(boolean isAddButton, boolean isMoreButton, Contact user);
	}

	public interface OnMemberItemClickListener {
		void onItemClick(int position);
	}

	public final class MemberAdapter extends BaseAdapter {
		private List<MemberItem> items = new ArrayList<MemberItem>();
        OnMemberItemClickListener itemClickListener;

		/**
		 * Records the cell's left edge on press and returns false, so normal click handling still
		 * runs.
		 */
		private View.OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.toString();
				Logger2.trace();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MemberViewHolder holder = (MemberViewHolder) v.getTag();
					holder.leftOffset = v.getLeft();
				}
				return false;
			}

		};

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MemberViewHolder holder = (MemberViewHolder) v.getTag();
				// The click counts only if the cell moved less than 2dp sideways since the press,
				// so a press that ends in a sideways shift of the cell is not taken as a tap.
				if (Math.abs(v.getLeft() - holder.leftOffset) < DisplayUtils.dip2px(getContext().getApplicationContext(), 2.0f)) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(holder.position);
					}
				}
			}
		};

		LayoutInflater inflater;

		public MemberAdapter() {
			this.inflater = LayoutInflater.from(getContext());
			refreshItems();
		}

		private final class GridSpec {
			public int spacing = 0;
			public int columns = 0;
		}

		/**
		 * Worked example: width 720 and itemWidth 160 leave 80, which is at least half of 160, so
		 * there are 4 columns and itemWidth grows by (160-80)/4 to 180. Width 1080 and itemWidth
		 * 200 leave 80, less than half, so there are 6 columns and itemWidth shrinks by 80/6 to
		 * 187. Integer division applies throughout.
		 */
		private GridSpec computeGridSpec(int width, int itemWidth, int itemMargin) {
			GridSpec gridSpec = new GridSpec();
			if (width % itemWidth == 0) {
				gridSpec.columns = width / itemWidth;
			} else if (width % itemWidth >= itemWidth / 2) {
				gridSpec.columns = width / itemWidth;
				itemWidth += (itemWidth - width % itemWidth) / gridSpec.columns;
			} else {
				gridSpec.columns = width / itemWidth + 1;
				itemWidth -= (width % itemWidth) / gridSpec.columns;
			}
			// Java precedence makes this itemWidth − (itemMargin·(columns+1))/columns; for 180, a
			// margin of 8 and 4 columns that gives 180 − 10 = 170.
			gridSpec.spacing = itemWidth - itemMargin * (gridSpec.columns + 1) / gridSpec.columns;
			return gridSpec;
		}

		private void refreshItems() {
			Context context = getContext().getApplicationContext();
			// Requires the view's context to be an Activity, because the screen width comes from
			// its window manager.
			Activity activity = (Activity) getContext();
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			int itemWidth = getResources().getDimensionPixelOffset(R.dimen.team_member_list_width);
			int itemMargin = DisplayUtils.dip2px(getContext(), 4.0f);
			GridSpec gridSpec = computeGridSpec(width, itemWidth, itemMargin);
			int maxCount = gridSpec.columns * maxLines;

			// Build order when no ids were given: each sub-group's users, then the top-level
			// group's users, then any remaining team member ids, skipping duplicates and stopping
			// at maxCount.
			if (memberIds == null) {
				memberIds = new ArrayList<Long>(10);
				if (memberIds.size() < maxCount) {
					if (team != null) {
						UserGroup userGroup = team.getUserGroup();
						for (int index = 0; index < userGroup.getGroups().size(); index++) {
							UserGroup subGroup = userGroup.getGroups().get(index);
							addGroupMembers(subGroup, maxCount);
						}
						addGroupMembers(userGroup, maxCount);
					}
				}
				if (team != null && memberIds.size() < maxCount) {
					for (long userId : team.getMemberList()) {
						if (memberIds.size() < maxCount && !memberIds.contains(userId)) {
							memberIds.add(userId);
						}
					}
				}
			}
			if (memberIds != null && memberIds.size() > 0) {
				items.clear();
				// The count is taken before trimming, so the "more" row can still show when more
				// ids were supplied than fit.
				int idCount = memberIds.size();
				while (memberIds.size() > maxCount) {
					memberIds.remove(memberIds.size() - 1);
				}
				for (int index = 0; index < memberIds.size(); index++) {
					MemberItem memberItem = new MemberItem();
					memberItem.addButton = false;
					memberItem.user = IMClientApplication.getUserManager().loadUser(memberIds.get(index), true, true);
					items.add(memberItem);
					if (items.size() >= maxCount) {
						break;
					}
				}
				// "More" also shows when the team has more members than the cells built, even if
				// the id list itself fit.
				if (team != null && items.size() < team.getMemberList().size()) {
					moreLayout.setVisibility(View.VISIBLE);
				}
				else {
					if (items.size() < idCount) {
						moreLayout.setVisibility(View.VISIBLE);
					} else {
						moreLayout.setVisibility(View.GONE);
					}
				}
				// The add cell replaces the last member if the grid is full, so the total never
				// goes past maxCount.
				if (showAddButton) {
					while (items.size() >= maxCount) {
						items.remove(items.size() - 1);
					}
					MemberItem memberItem = new MemberItem();
					memberItem.addButton = true;
					items.add(memberItem);
				}
			} else {
				items.clear();
				moreLayout.setVisibility(View.GONE);
			}
			// Rows are the item count divided by columns, rounded up, with at least one row, so an
			// empty grid keeps one row of height. Each row is the item height plus 4dp.
			int rowCount;
			if (items.size() % gridSpec.columns == 0) {
				rowCount = items.size() / gridSpec.columns;
			} else {
				rowCount = items.size() / gridSpec.columns + 1;
			}
			if (rowCount == 0) {
				rowCount += 1;
			}
			LayoutParams lp = new LayoutParams(width, getResources().getDimensionPixelOffset(R.dimen.team_member_list_height) * rowCount
							+ rowCount * DisplayUtils.dip2px(getContext().getApplicationContext(), 4.0f));
			gridView.setLayoutParams(lp);
			gridView.setNumColumns(gridSpec.columns);
			gridView.setGravity(Gravity.CENTER);
			gridView.setHorizontalSpacing(0);
			gridView.setVerticalSpacing(0);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}

		/**
		 * The cap is checked only on entry, so one group can push the list past maxCount;
		 * refreshItems trims the excess afterwards. A user with no loaded contact or an empty real
		 * name triggers a team member fetch and is skipped for now.
		 */
		private void addGroupMembers(UserGroup group, int maxCount) {
			if (memberIds.size() <= maxCount) {
				for (int index2 = 0; index2 < group.getUsers().size(); index2++) {
					Long userId = group.getUsers().get(index2);
					Contact contact = IMClientApplication.getUserManager().loadUser(userId, false, true);
					if (contact == null || contact.getRealName().length() == 0) {
						IMClientApplication.getTeamManager().fetchMembers(team, true, null);
					} else {
						if (!memberIds.contains(contact.userId)) {
							memberIds.add(contact.userId);
						}
					}
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Items are rebuilt before the base notification so the grid reads the new list.
			refreshItems();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Holders and listeners are attached only on inflation; recycled cells get only their
			// position and content updated.
			if (v == null) {
				v = inflater.inflate(R.layout.list_chat_member, null);
				MemberViewHolder holder = new MemberViewHolder();
				holder.headImage = (CircleImageView) v.findViewById(R.id.image_view_head);
				holder.nameView = (TextView) v.findViewById(R.id.text_view_name);
				v.setTag(holder);
				holder.headImage.setShowCircle(true);
				v.setOnTouchListener(touchListener);
				v.setOnClickListener(clickListener);
			}
			MemberItem item = (MemberItem) getItem(position);
			MemberViewHolder holder = (MemberViewHolder) v.getTag();
			holder.position = position;
			if (item.addButton) {
				holder.headImage.setShowCircle(false);
				holder.headImage.setShowCircleBySelf(true);
				holder.headImage.setCurrentUrl("add_new_member");
				holder.headImage.setShowCircle(false);
				holder.headImage.setImageResource(R.drawable.add_new_member);
				holder.nameView.setText(getContext().getString(R.string.add_chat_member));
			}
			else if (item.moreButton) {
				holder.headImage.setShowCircle(false);
				holder.headImage.setShowCircleBySelf(true);
				holder.headImage.setCurrentUrl("more_members");
				holder.headImage.setImageResource(R.drawable.more_members);
				holder.nameView.setText(getContext().getString(R.string.more_members));
			} else {
				holder.headImage.setShowCircle(true);
				holder.headImage.setShowCircleBySelf(false);
				holder.headImage.setUserImage(item.user);
				// A remark stored for this user id in the team replaces the display name.
				if (team != null && team.getRemarks() != null && team.getRemarks().indexOfKey(item.user.userId) >= 0)
					holder.nameView.setText(team.getRemarks().get(item.user.userId));
				else
					holder.nameView.setText(item.user.getDisplayName());
			}
			return v;
		}

		private OnMemberItemClickListener getItemClickListener() {
			return itemClickListener;
		}

		private void setItemClickListener(OnMemberItemClickListener itemClickListener) {
			this.itemClickListener = itemClickListener;
		}
	}

	private final class MemberViewHolder {
		int position;

		public TextView nameView;
		public CircleImageView headImage;

		int leftOffset;
	}

	private final class MemberItem {
		public boolean addButton;
		public boolean moreButton;
		public Contact user;
	}
	
	/**
	 * Turns a grid position into its item and forwards the item's flags and user to the outer
	 * listener.
	 */
	private OnMemberItemClickListener itemClickListener = new OnMemberItemClickListener() {
		@Override
		public void onItemClick(int position) {
			MemberItem item = (MemberItem) adapter.getItem(position);
			if (memberClickListener != null) {
				memberClickListener.onMemberSelected(item.addButton, item.moreButton, item.user);
			}
		}
	};
}
