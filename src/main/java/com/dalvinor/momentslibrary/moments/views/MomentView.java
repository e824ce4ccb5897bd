/*
 * Renders one moment as a feed row: the constructor inflates the moment layout and wires click
 * listeners once, and setMoment fills the author header, text, time, tags, location, praise,
 * comments and one attachment view from a Moment. Header, location and image taps go to the SDK
 * delegate when one is registered; link taps go there too, or else open the built-in web view.
 * Action, delete, comment and expand taps go to the MomentViewEvent listener set through
 * setOnMomentViewEvent. The moment field is shared by all listeners and stays null until setMoment
 * runs, so header, location and image taps do nothing before then. setDetailMode and
 * setAllCommentsMode are only read inside setMoment, so call them first.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.model.Visibility;
import com.dalvinor.momentslibrary.moments.view_presenter.momentWebView.MomentWebViewActivity;
import com.dalvinor.momentslibrary.utils.TimeFormatUtil;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import java.util.ArrayList;

public class MomentView extends LinearLayout {

	private LinearLayout layoutMoment;

	private 





	 UserImageView imageViewHeader;
	private TextView textWriterName;
    private TextView textWriterTitle;
    private CollapsibleTextLabel textDescription;
	private TextView textTime;
	private TextView textTags;
	private TextView textDelete;
	private ImageView imageViewVisibility;
	private ImageView imageViewSyncFail;




	private PraiseTextView textPraise;
	private FrameLayout layoutAttachment;
	private CommentsView commentsView;
	private LinearLayout layoutComments;

	private ColorImageView imageViewActions;
	private TextView textLocation;

	/**
	 * When true, setMoment hides the inline comment preview and skips counting comments.
	 */
	private boolean allCommentsMode = false;
	/**
	 * Only used in setMoment, where it hides the delete button; changing it has no effect until
	 * the next setMoment.
	 */
	private boolean detailMode = false;

	public void setOnMomentViewEvent(MomentViewEvent listener){
		this.eventListener = listener;
	}

	/**
	 * Bottom edge of the reply area in its parent's coordinates: the comments block when it is
	 * visible, otherwise the actions row. For example, a comments block at top 400 with height 120
	 * gives 520. This is only meaningful after layout, because getTop and getHeight are zero
	 * before it.
	 */
	public int getReplyAreaPosition(){
		if (layoutComments.getVisibility() == View.VISIBLE)
			return layoutComments.getTop()+layoutComments.getHeight();
		return layoutActions.getTop()+layoutActions.getHeight();
	}

	/**
	 * Same choice as getReplyAreaPosition, but returns the top edge.
	 */
	public int getReplyAreaTop(){
		if (layoutComments.getVisibility() == View.VISIBLE)
			return layoutComments.getTop();
		return layoutActions.getTop();
	}

	/**
	 * Returns 0 when the praise line is GONE or INVISIBLE, so callers can subtract it without
	 * checking.
	 */
	public int getPraiseAreaHeight(){
		if (textPraise.getVisibility() == View.VISIBLE)
			return textPraise.getHeight();
		return 0;
	}

	/**
	 * Position set by the caller; this class only stores it.
	 */
	private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDetailMode(boolean detailMode){
		this.detailMode = detailMode;
	}


	/**
	 * INVISIBLE keeps the action icon's space, so the row layout does not shift; the flag itself
	 * is read by the next setMoment.
	 */
	public void setAllCommentsMode(boolean b){
		allCommentsMode = b;
		imageViewActions.setVisibility(allCommentsMode? View.INVISIBLE : View.VISIBLE);
	}

	public MomentView(Context context){
		super(context);


		// Inflating with attachToRoot true makes this LinearLayout the parent of the inflated
		// views, so the findViewById calls below search inside it.
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_moment, this, true);

		layoutMoment = (LinearLayout) findViewById(R.id.layout_moment);
		layoutHeader = (RelativeLayout) findViewById(R.id.layout_header);
		layoutAttachment = (FrameLayout) findViewById(R.id.layout_attachment);
		layoutActions = (RelativeLayout) findViewById(R.id.layout_actions);
		layoutComments = (LinearLayout) findViewById(R.id.layout_comments);
		imageViewHeader = (UserImageView) findViewById(R.id.image_view_header);
		imageViewActions = (ColorImageView) findViewById(R.id.image_view_actions);
		textDescription = (CollapsibleTextLabel) findViewById(R.id.text_view_description);
		textWriterName = (TextView) findViewById(R.id.text_view_writer_name);
        textWriterTitle = (TextView) findViewById(R.id.text_view_writer_title);
        textTime = (TextView) findViewById(R.id.text_view_time);
		textTags = (TextView) findViewById(R.id.text_view_tags);
		textDelete = (TextView) findViewById(R.id.text_view_delete);
		imageViewVisibility = (ImageView) findViewById(R.id.image_view_visibility);
		imageViewSyncFail = (ImageView) findViewById(R.id.image_view_sync_fail);
		textPraise = (PraiseTextView) findViewById(R.id.text_view_praise);
		textLocation = (TextView) findViewById(R.id.text_view_location);
		commentsView = (CommentsView) findViewById(R.id.text_view_comments);
		// The grid comes from the inflated layout, while the other attachment views are created in
		// setMoment; removeAttachmentViews therefore keeps it.
		gridView = (AttachmentImageGridView) findViewById(R.id.view_grid);

		imageViewActions.setTinColor(getResources().getColor(R.color.colorClickableIcon));

		// The avatar and the name share one listener; the action icon and the delete text share
		// another, which tells them apart by identity.
		imageViewHeader.setOnClickListener(headerClickListener);
		textWriterName.setOnClickListener(headerClickListener);
		textLocation.setOnClickListener(locationClickListener);
		imageViewActions.setOnClickListener(actionClickListener);
		textDelete.setOnClickListener(actionClickListener);

		commentsView.setOnClickComment(commentsListener);
	}

	private Moment moment;

	public Moment getMoment(){
		return moment;
	}

	/**
	 * Forwards comment taps and the expand request to eventListener, and drops them when none is
	 * set.
	 */
	private CommentsView.CommentClickListener commentsListener
			= new CommentsView.CommentClickListener(){

		@Override
		public void onCommentClick(Comment comment, View view) {
			if (eventListener !=null){
				eventListener.onCommentClick(MomentView.this, comment, view);
			}
		}

		@Override
		public void onMoreClick() {
			if (eventListener!=null){
				eventListener.onCommentsExpand(MomentView.this);
			}
		}
	};

	private View.OnClickListener actionClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if (v==imageViewActions) {
				if (eventListener!=null){
					eventListener.onActionClick(MomentView.this, v);
				}
			}else if (v==textDelete) {
				if (eventListener!=null){
					eventListener.onDeleteClick(MomentView.this);
				}
			}
		}
	};

	/**
	 * Asks the SDK delegate to show the author; the activity argument is null when this view's
	 * context is not an Activity, for example an application context.
	 */
	private View.OnClickListener headerClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if (moment!=null)
			if (MomentsSdk.getInstance().delegate!=null){

				MomentsSdk.getInstance().delegate.onShowUser(
						(getContext() instanceof Activity)? (Activity)getContext() : null,  moment.author
				);
			}
		}


	};

	private View.OnClickListener locationClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if (moment!=null)
				if (MomentsSdk.getInstance().delegate!=null){

					MomentsSdk.getInstance().delegate.onShowLocation(
							(getContext() instanceof Activity)? (Activity)getContext() : null,  moment.location
					);
				}
		}


	};

	/**
	 * Links go to the delegate only when both a moment and a delegate exist; otherwise the
	 * built-in web view opens the link's url, with a null activity when the context is not an
	 * Activity.
	 */
	private View.OnClickListener linkClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if (v instanceof AttachmentLinkView){
				AttachmentLinkView linkView = (AttachmentLinkView) v;
				if (moment!=null && MomentsSdk.getInstance().delegate!=null){

					MomentsSdk.getInstance().delegate.onOpenLink(
							(getContext() instanceof Activity)? (Activity)getContext() : null, linkView.getLink());
				}else{
					MomentWebViewActivity.startWebView(
							(getContext() instanceof Activity)? (Activity)getContext() : null,
							linkView.getLink().url);
				}
			}
		}


	};

	/**
	 * Builds two parallel lists, one remote URL and one local path per attachment, so position i
	 * refers to the same image in both and the tapped index selects it. Every attachment is cast
	 * to ImageAttachment, so this listener is only attached for IMAGE moments with more than one
	 * attachment.
	 */
	private AttachmentImageGridView.ImageClickListener imageGridClickListener = new AttachmentImageGridView.ImageClickListener(){

		@Override
		public void onImageClick(int index) {
			if (moment!=null)
				if (MomentsSdk.getInstance().delegate!=null){

					ArrayList<String> urls = new ArrayList<>();
					ArrayList<String> paths = new ArrayList<>();
					for (int i=0;i < moment.getAttachments().size(); i++){
						ImageAttachment imageAttachment = (ImageAttachment) moment.getAttachments().get(i);
						urls.add(MomentsApi.getInstance().getImageUrl(imageAttachment.file));
						paths.add(imageAttachment.getLocalFile().getPath());
					}
					MomentsSdk.getInstance().delegate.onShowImages(
							(getContext() instanceof Activity)? (Activity)getContext() : null, urls, paths, index);
				}
		}
	};

	/**
	 * Single-image case: one-element lists and start index 0, with the image read from the tapped
	 * view rather than from the moment.
	 */
	private View.OnClickListener singleImageClickListener = new OnClickListener(){

		@Override
		public void onClick(View view) {
			if (view instanceof AttachmentImageView){
				if (moment!=null)
					if (MomentsSdk.getInstance().delegate!=null){

						ArrayList<String> urls = new ArrayList<>();
						ArrayList<String> paths = new ArrayList<>();
						AttachmentImageView imageView = (AttachmentImageView) view;
                        urls.add(MomentsApi.getInstance().getImageUrl(imageView.getImage().file));
						paths.add(imageView.getImage().getLocalFile().getPath());
						MomentsSdk.getInstance().delegate.onShowImages(
								(getContext() instanceof Activity)? (Activity)getContext() : null, urls, paths, 0);
					}
			}
		}
	};

	/**
	 * Passed to attachment views as their item events; each answer comes from eventListener and is
	 * false when none is set.
	 */
	private ListItemEvent itemEventListener = new ListItemEvent(){

		@Override
		public boolean onItemLongClick() {
			if (eventListener!=null){
				return eventListener.isItemLongClickable(MomentView.this);
			}
			return false;
		}

		@Override
		public boolean onItemClick() {
			if (eventListener!=null) {
				return eventListener.isCommentsEnabled();
			}
			return false;
		}
	};

	/**
	 * Expects a non-null moment with a non-null author. Recycled rows call this again; most
	 * widgets have their visibility set on every call, so values from a previous moment are
	 * overwritten. Attachment views of the same kind are reused rather than recreated.
	 */
	public  void setMoment(Moment moment) {


		this.moment = moment;

        // With a delegate, the name, title and avatar are filled in by the callback; without one,
        // they come straight from moment.author.
        if (MomentsSdk.getInstance().delegate!=null){

            MomentsSdk.getInstance().delegate.onRequestUserInfo(
					moment.author,
					new MomentsSdk.ShareCallback() {

						@Override
						public void onShare(String userName, String userTitle, String image, String imageKey) {
							

							// A null or empty value from the delegate falls back to the author's
							// own name and title. The callback reads the moment field, not the
							// method argument, so it uses whichever moment is current when it
							// runs.
							if (userName!=null && userName.length() >0){
                                textWriterName.setText(userName);
                            }else{
                                textWriterName.setText(MomentView.this.moment.author.getName());
                            }

							if (userTitle!=null && userTitle.length() >0){
								textWriterTitle.setText(userTitle);
							}else{
								textWriterTitle.setText(MomentView.this.moment.author.getTitle());
							}


							imageViewHeader.setDefaultImageResId(kxh.vstyle.cn.R.drawable.headimage_male);
                            // The remote image is loaded only when both image and imageKey are
                            // non-empty; otherwise the author's own image is used.
                            if (image !=null && image.length() >0 && imageKey !=null && imageKey.length() > 0){
                                imageViewHeader.loadImage(imageKey, image);
                            }else {
                                imageViewHeader.setUserImage(MomentView.this.moment.author);
                            }

                            // Hides the title line when the final text, from the delegate or the
                            // fallback, is empty.
                            textWriterTitle.setVisibility(textWriterTitle.getText()==null
                                            || textWriterTitle.getText().length()==0? GONE: VISIBLE
                            );
						}
					});
        }else {

			imageViewHeader.setUserImage(moment.author);
			textWriterName.setText(moment.author.getName());
			textWriterTitle.setText(moment.author.getTitle());
			textWriterTitle.setVisibility(moment.author.getTitle()==null || moment.author.getTitle().length()==0? GONE: VISIBLE);
		}

		textDescription.setText(moment.content);
		textDescription.setVisibility(moment.content==null || moment.content.length()==0? GONE: VISIBLE);
		textTime.setText(TimeFormatUtil.formatTime(getContext(), moment.createTime));
		textTags.setText(moment.getTagNames());

		final MomentsConfig config = MomentsConfig.getInstance();
		// True when the configured account id is non-empty and appears in the admin list; such
		// accounts see the delete button and visibility icon, as the author does.
		boolean isCreatorAdmin = config.accountId!=null && config.accountId.length()>0
				&& config.adminOpenIds.contains(config.accountId);


		if (isCreatorAdmin || (MomentsManager.getInstance().getUserId()!=null &&
                MomentsManager.getInstance().getUserId().equals(moment.author.openId))){
			// Delete stays hidden in detail mode, even for the author or an admin; the visibility
			// icon shows only for moments that are not PUBLIC.
			textDelete.setVisibility(detailMode ? GONE : VISIBLE);
			imageViewVisibility.setVisibility(moment.visibility == com.dalvinor.momentslibrary.moments.model.Visibility.PUBLIC ? GONE : VISIBLE);
		}else{
			textDelete.setVisibility(GONE);
			imageViewVisibility.setVisibility(GONE);
		}

		if (moment.location==null){
			textLocation.setVisibility(GONE);
		}else{
            textLocation.setVisibility(VISIBLE);
			textLocation.setText(moment.location.name);
		}

		imageViewSyncFail.setVisibility(moment.pinned ? VISIBLE : GONE);

		// A state with users, or an enabled state, opens the comments block; the comment check
		// below can add to this but never hides it.
		if (moment.state!=null && (moment.state.users.size()!=0 ||
                moment.isStateEnabled())){
			layoutComments.setVisibility(VISIBLE);
		}else{
			layoutComments.setVisibility(GONE);
		}

		textPraise.setPraise(moment);

		// The comments area is shown when there are entries or comments that are not deleted
		boolean hasComments = false;
		// Pending comments alone are enough; otherwise only comments not marked removed count. For
		// example, three comments with two removed give count 1 and show the block, while all
		// three removed give 0.
		if (!allCommentsMode && moment.comments!=null){
			CommentList commentList = moment.comments;
			if (commentList.pendingComments!=null && commentList.pendingComments.size()>0){
				hasComments = true;
			}else if (commentList.comments!=null && commentList.comments.size()>0){
				int count = 0;
				for (Comment comment : commentList.comments){
					if (!comment.removed) count++;
				}
				hasComments = count > 0;
			}
		}
		// Without comments, the block is set GONE only if the state check left it hidden, so a
		// VISIBLE set by the state check survives.
		if (!hasComments){
			if (layoutComments.getVisibility()!=VISIBLE){
				layoutComments.setVisibility(GONE);
			}
		}else{
			layoutComments.setVisibility(VISIBLE);
		}


		// In all-comments mode the inline list is hidden and is not given the new moment's
		// comments.
		if (allCommentsMode){
			commentsView.setVisibility(GONE);
		}else{
			commentsView.setComments(moment);
			commentsView.setVisibility(VISIBLE);
		}

		// Each attachment kind keeps or replaces attachmentView: a view of the right class is
		// reused; otherwise older non-grid children are removed and a new view is added. Kinds
		// with nothing to show set attachmentView to null and hide the container without removing
		// children, so the next visible kind finds it null and clears them first.
		switch (moment.attachmentType){
		case MUSIC:
			gridView.setVisibility(GONE);

			this.attachmentView = null;
			layoutAttachment.setVisibility(GONE);

			break;
		case IMAGE:


			// A single image uses a standalone AttachmentImageView in single-image mode; two or
			// more images use the grid.
			if (moment.getAttachments().size()==1){


				if (attachmentView==null || !(attachmentView instanceof AttachmentImageView)){
					gridView.setVisibility(GONE);
					removeAttachmentViews();

					this.attachmentView = new AttachmentImageView(getContext());
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutAttachment.addView(attachmentView, layoutParams);
				}

				// The image and its listeners are set on every call, so a reused view shows the
				// new moment.
				AttachmentImageView attachmentImageView = (AttachmentImageView) this.attachmentView;
				attachmentImageView.setSingleImageMode(true);
				attachmentImageView.setImage((ImageAttachment) moment.getAttachments().get(0));
				attachmentImageView.setOnClickListener(singleImageClickListener);
				attachmentImageView.setOnListItemEvent(itemEventListener);
			}else{

				// The grid stays in the layout, so switching to it only removes other children and
				// points attachmentView at it.
				if (attachmentView==null || !(attachmentView instanceof AttachmentImageGridView)){
					removeAttachmentViews();
					attachmentView = gridView;
				}
				gridView.setVisibility(VISIBLE);

				AttachmentImageGridView attachmentImageGridView = (AttachmentImageGridView) this.attachmentView;
				attachmentImageGridView.setMoment(moment);
				attachmentImageGridView.setOnClickImageListener(imageGridClickListener);
				attachmentImageGridView.setOnListItemEvent(itemEventListener);
			}
			layoutAttachment.setVisibility(VISIBLE);
			break;
		case LINK:
			// Only the first link attachment is shown; an empty list is handled like no
			// attachment.
			if (moment.getAttachments().size()>0){

				if (attachmentView==null || !(attachmentView instanceof AttachmentLinkView)){

					gridView.setVisibility(GONE);
					removeAttachmentViews();

					attachmentView = new AttachmentLinkView(getContext());
					// The link listener is set only when the view is created, because it reads the
					// link from the view at tap time.
					attachmentView.setOnClickListener(linkClickListener);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT
					);
					layoutAttachment.addView(attachmentView, layoutParams);



				}

				AttachmentLinkView attachmentLinkView = (AttachmentLinkView) attachmentView;
				attachmentLinkView.setLink((LinkAttachment) moment.getAttachments().get(0));

				layoutAttachment.setVisibility(VISIBLE);
			}else{
				gridView.setVisibility(GONE);

				attachmentView = null;
				layoutAttachment.setVisibility(GONE);
			}
			break;
		case VIDEO:
			// Only the first attachment is shown, and it must be a VideoAttachment.
			if (attachmentView==null || !(attachmentView instanceof AttachmentVideoView)){

				gridView.setVisibility(GONE);
				removeAttachmentViews();

				attachmentView = new AttachmentVideoView(getContext());
				((AttachmentVideoView)attachmentView).setOnListItemEvent(itemEventListener);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);
				layoutAttachment.addView(attachmentView, layoutParams);



			}

			AttachmentVideoView attachmentVideoView = (AttachmentVideoView) attachmentView;
			attachmentVideoView.setVideo((VideoAttachment) moment.getAttachments().get(0));
			layoutAttachment.setVisibility(VISIBLE);
			break;
		case NONE:
			gridView.setVisibility(GONE);

			attachmentView = null;
			layoutAttachment.setVisibility(GONE);

			break;
		case TRANSFER:
			gridView.setVisibility(GONE);

			attachmentView = null;
			layoutAttachment.setVisibility(GONE);
			break;
		// Any other kind leaves the attachment views as they were.
		default:
			break;
		}
	
	}

	/**
	 * Removes the attachment view of an earlier kind; the grid is part of the layout and stays.
	 */
	private void removeAttachmentViews() {
		// Walks from the end so that removing a child does not shift the indexes still to be
		// visited.
		for (int i = layoutAttachment.getChildCount() - 1; i >= 0; i--){
			if (layoutAttachment.getChildAt(i) != gridView) layoutAttachment.removeViewAt(i);
		}
	}


	private RelativeLayout layoutActions;
	private RelativeLayout layoutHeader;

	/**
	 * May be null; every use in this class checks for that before calling it.
	 */
	private MomentViewEvent eventListener;
	/**
	 * The attachment view currently in use: the grid, a view created in setMoment, or null when
	 * the moment shows no attachment.
	 */
	private ViewGroup attachmentView;
	private AttachmentImageGridView gridView;

	/**
	 * Callbacks a host implements to react to this view; isItemLongClickable and isCommentsEnabled
	 * supply the answers returned by the item events given to the attachment views.
	 */
	public interface MomentViewEvent{
		void onActionClick(MomentView momentView, View view);

		void onCommentClick(MomentView momentView, Comment comment, View view);

		boolean isCommentsEnabled();

		boolean isItemLongClickable(MomentView momentView);

		void onDeleteClick(MomentView momentView);

		void onCommentsExpand(MomentView momentView);
	}


}
