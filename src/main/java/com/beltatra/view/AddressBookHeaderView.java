/*
 * Shows a row of header entries in a GridView with one column per entry. addItem builds each entry
 * and stores it in itemViews, which the adapter serves directly and setBadge indexes into. A tap
 * on a grid cell forwards the entry and its action string to the registered listener. The adapter
 * must exist before any addItem call, because each add ends with notifyDataSetChanged.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.beltatra.model.NavItem;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public class AddressBookHeaderView extends LinearLayout {
	private GridView gridView;
	private OnActionEventListener actionListener;
	public List<AddressBookHeaderItemView> itemViews = new ArrayList<AddressBookHeaderItemView>();
	public View splitView;

	public AddressBookHeaderView(Context context) {
		this(context, null);
	}

	public AddressBookHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AddressBookHeaderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.address_book_header_view, this, true);
		ListSectionView sectionView = (ListSectionView) this
				.findViewById(R.id.view_section);
		gridView = (GridView) this.findViewById(R.id.gridView);
		splitView = this.findViewById(R.id.view_split);
		splitView.setVisibility(View.GONE);
		sectionView.setTitle("");
		// Created here, before setAdapter and before any addItem or clearItems call can reach
		// notifyDataSetChanged.
		adapter = new HeaderItemAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This cast holds because getView returns only the stored
				// AddressBookHeaderItemView instances.
				AddressBookHeaderItemView itemView = (AddressBookHeaderItemView) view;
				// With no listener set, taps are ignored.
				if (actionListener != null) {
					actionListener.onAction(itemView, itemView.getAction());
				}
			}
		});
	}

	/**
	 * Empties the list and hides the divider, but leaves the grid's column count as the last
	 * addItem set it.
	 */
	private void clearItems() {
		itemViews.clear();
		splitView.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void setBadge(int index, String text) {
		// An index at or past the size is ignored; a negative index passes this check and makes
		// get throw IndexOutOfBoundsException.
		if (index < itemViews.size()) {
			itemViews.get(index).setBadge(text);
		}
	}

	public final void addItem(int res, String name, String action, NavItem menu) {
		AddressBookHeaderItemView view = new AddressBookHeaderItemView(
				getContext(), res, name, action, menu);
		itemViews.add(view);
		// The divider shows only at exactly two entries, so adding a third hides it again.
		splitView.setVisibility((itemViews.size() == 2) ? View.VISIBLE
				: View.GONE);
		// Columns track the entry count, so three entries give three equal-width columns under
		// STRETCH_COLUMN_WIDTH.
		gridView.setNumColumns(itemViews.size());
		gridView.setGravity(Gravity.CENTER);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Receives the tapped entry and the action string it was built with.
	 */
	public static interface OnActionEventListener {
		void onAction(AddressBookHeaderItemView itemView, String action);
	}

	public OnActionEventListener getOnActionEvent() {
		return actionListener;
	}

	public void setOnActionEvent(OnActionEventListener listener) {
		actionListener = listener;
	}

	/**
	 * Forwards a tapped entry's action the same way the grid item listener does, for use as a
	 * plain View click listener.
	 */
	private final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public final void onClick(View view) {
			AddressBookHeaderItemView itemView = (AddressBookHeaderItemView) view;
			if (actionListener != null) {
				actionListener.onAction(itemView, itemView.getAction());
			}
		}
	};

	public HeaderItemAdapter adapter;

	public final class HeaderItemAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return itemViews.size();
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			// The id is the position itself, so it matches the index into itemViews.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The recycled convertView is ignored, so each position always shows its own stored
			// instance and keeps its badge state.
			return itemViews.get(position);
		}
	}
}
