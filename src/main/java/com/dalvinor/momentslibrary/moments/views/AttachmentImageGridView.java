/*
 * Shows a moment's image attachments in a grid, either as a read-only display sized by image count
 * or, in add mode, as an editable four-column grid with delete buttons on the images and a
 * trailing add cell. The inner adapter reads the outer view's moment, addMode and listener fields
 * on every call, so changing them and then notifying the adapter updates the grid. setAddMode
 * creates the adapter, so in add mode it has to run before setMoment, which then only notifies
 * that adapter. Grid item clicks are passed on by position to ImageClickListener.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.utils.views.WrapContentGridView;

public class AttachmentImageGridView extends FrameLayout {
	private WrapContentGridView gridView;
	private Moment moment;
	private boolean addMode = false;
	private OnClickListener addClickListener;
	private ListItemEvent listItemEvent;

	public AttachmentImageGridView(Context context) {
		this(context, null);
	}

	public AttachmentImageGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AttachmentImageGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_grid_moments_attachment_image, this, true);
		gridView = (WrapContentGridView) findViewById(R.id.grid_view);
	}

	/**
	 * Null until setAddMode or the first display-mode setMoment creates it; refreshAdapter checks
	 * for null, add-mode setMoment does not.
	 */
	public GridAdapter adapter;

	public final class GridAdapter extends BaseAdapter {

		private GridAdapter() {
		}

		@Override
		public final void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			// With no moment the grid has no images, though add mode still counts the add cell.
			// For example, 3 images in add mode give 4 cells, while 9 images give 9 cells and no
			// add cell.
			int size = moment == null ? 0 : moment.getAttachments().size();

			// In add mode an extra "add" cell follows the images, up to 9 images
			if (addMode && size < 9) {
				size++;
			}

			return size;
		}

		@Override
		public final int getViewTypeCount() {
			return 2;
		}

		@Override
		public final int getItemViewType(int position) {
			// Type 0 is an image cell and type 1 the add cell. When there are 9 or more images, or
			// add mode is off, there is no add cell, so every position is an image.
			if (moment != null && moment.getAttachments().size() >= 9 || !addMode) {
				return 0;
			}

			// The add cell is always the last position: with 3 images the count is 4, so position
			// 3 is type 1.
			if (addMode && position == getCount() - 1) {
				return 1;
			}

			return 0;
		}

		@Override
		public final Object getItem(int position) {
			// getView reads attachments straight from the moment by position, so no item object or
			// id is exposed.
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final int type = getItemViewType(position);

			if (type == 0) {
				// The adapter reports two view types, so a recycled convertView always comes from
				// the same type and the cast matches.
				view = convertView == null ? new AttachmentImageView(getContext()) : convertView;
				final AttachmentImageView attachmentImageView = (AttachmentImageView) view;
				final ImageAttachment attachment = (ImageAttachment) moment.getAttachments().get(position);

				attachmentImageView.setAddMode(addMode);
				attachmentImageView.setImage(attachment);
				// The close listener captures this attachment and removes it from the moment's
				// list, then re-counts. In add mode, dropping below 9 images brings the add cell
				// back.
				attachmentImageView.setOnClickCloseButtonListener(new OnClickListener() {

					@Override
					public final void onClick(View v) {
						moment.getAttachments().remove(attachment);
						notifyDataSetChanged();
					}
				});
				attachmentImageView.setOnListItemEvent(listItemEvent);
			} else {
				view = convertView == null ? new AddImageView(getContext()) : convertView;
				final AddImageView addImageView = (AddImageView) view;
				// The button gets whatever addClickListener is set when the cell is bound, so set
				// it before the grid is filled.
				addImageView.getButton().setOnClickListener(addClickListener);
			}

			return view;
		}
	};

	private ImageClickListener imageClickListener;

	public interface ImageClickListener {
		void onImageClick(int position);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (imageClickListener != null) {
				imageClickListener.onImageClick(position);
			}
		}
	};

	private void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setAddMode(boolean addMode) {
		this.addMode = addMode;
		gridView.setNumColumns(4);
		// The width fits exactly four add-size cells, each with its spacing.
		gridView.getLayoutParams().width = (getResources().getDimensionPixelOffset(R.dimen.attachment_add_size) + getResources().getDimensionPixelOffset(R.dimen.attachment_image_space)) * 4;
		gridView.setOnItemClickListener(itemClickListener);
		// Each call replaces any earlier adapter with a new one.
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
	}

	public void setOnClickAddListener(OnClickListener listener) {
		addClickListener = listener;
	}

	public void setMoment(Moment moment) {
		if (addMode) {
			this.moment = moment;
			adapter.notifyDataSetChanged();
		} else {
			AttachmentImageView attachmentImageView;

			this.moment = moment;
			// In display mode the moment must be non-null. Columns follow the image count: 1 image
			// gives 1 column, 4 give a 2x2 block, and any other count gives 3.
			if (moment.getAttachments().size() == 1) {
				gridView.setNumColumns(1);
			} else if (moment.getAttachments().size() == 4) {
				gridView.setNumColumns(2);
			} else {
				gridView.setNumColumns(3);
			}

			// The width follows the column choice. For 4 images it is (image size + space) * 2,
			// which fits the 2x2 block, while 5 images use three widths.
			if (moment.getAttachments().size() == 1 || moment.getAttachments().size() == 4) {
				gridView.getLayoutParams().width = (getResources().getDimensionPixelOffset(R.dimen.attachment_image_size) + getResources()
						.getDimensionPixelOffset(R.dimen.attachment_image_space)) * 2;
			} else {
				gridView.getLayoutParams().width = (getResources().getDimensionPixelOffset(R.dimen.attachment_image_size) + getResources()
						.getDimensionPixelOffset(R.dimen.attachment_image_space)) * 3;
			}
			gridView.setOnItemClickListener(itemClickListener);

			if (adapter == null) {
				adapter = new GridAdapter();
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
				// After notifying, the visible children are rebound directly. getChildAt returns
				// null outside the visible range, and cells beyond the attachment count are left
				// unchanged.
				for (int i = 0; i < gridView.getCount(); i++) {
					attachmentImageView = (AttachmentImageView) gridView.getChildAt(i);
					if (attachmentImageView != null && moment.getAttachments().size() > i) {
						attachmentImageView.setImage((ImageAttachment) moment.getAttachments().get(i));
					}
				}
			}
		}
	}

	public void setOnClickImageListener(ImageClickListener listener) {
		imageClickListener = listener;
	}

	public ListItemEvent getOnListItemEvent() {
		return listItemEvent;
	}

	public void setOnListItemEvent(ListItemEvent listItemEvent) {
		this.listItemEvent = listItemEvent;
	}
}
