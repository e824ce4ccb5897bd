/*
 * Renders one system-push chat message as stacked item blocks, an optional action bar and an
 * optional list of the user's replies. setMessage calls renderMessages, which builds a
 * MessageItemView for each pushed item, laying out the title, image and rich text by the item's
 * alignment. It then fills the action bar with a status label, a sending label, a reply button or
 * the pushed buttons. Taps on items, links and buttons go through the ButtonClickListener held in
 * onButtonClick, and its default implementation opens links and apps through AppLauncher or sends
 * app events. The current message, the action bar and the listener are shared by every click
 * handler, so a message must be set before any tap is handled.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AppLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.ButtonType;
import com.beltatra.model.Message2.ImageType;
import com.beltatra.model.Message2.PushAlign;
import com.beltatra.model.Message2.PushButton;
import com.beltatra.model.Message2.SystemPush;
import com.beltatra.model.Message2.PushMessage;
import com.beltatra.model.Message2.PushType;
import com.beltatra.model.Message2.SessionType;
import com.beltatra.model.Message2.TipItem;
import com.beltatra.net.ApiHelper.ResultCallback;
import com.beltatra.net.MessageManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.util.ColorUtil;
import com.beltatra.utils.DateFormatter;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.view.UBBTextView.UBBTextView;
import com.dalvinor.jinweexlib.component.UBBTextComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * The Class ListChatSystemView.
 */
public class ListChatSystemView extends LinearLayout {
	
	/**
	 * The Class LinkSpan.
	 */
	private final class LinkSpan extends ClickableSpan {
		
		/** The url. */
		private String url;

		/**
		 * Instantiates a new link span.
		 *
		 * @param url the url
		 */
		LinkSpan(String url) {
			// Kept as given; onClick later passes it unchanged to AppLauncher.
			this.url = url;
		}

		/* (non-Javadoc)
		 * @see android.text.style.CharacterStyle#updateDrawState(android.text.TextPaint)
		 */
		@Override
		public void updateDrawState(TextPaint textPaint) {
			// Keeps the paint's link colour but drops the underline, so replaced links look like
			// coloured text.
			textPaint.setColor(textPaint.linkColor);
			textPaint.setUnderlineText(false);
		}

		/* (non-Javadoc)
		 * @see android.text.style.ClickableSpan#onClick(android.view.View)
		 */
		@Override
		public void onClick(View widget) {
			// Reads the outer message when the tap happens, not when the span was made. The app
			// found by chatId is passed only for APP_MESSAGE sessions; in any other session null
			// is passed and the URL is opened on its own.
			AppLauncher.openApp(getContext(), 
					message.sessionType == SessionType.APP_MESSAGE ? 
							IMClientApplication.getAppsManager().getAppById(message.chatId):null,
							url, null, null, false);
		}
	}

	/**
	 * The Interface ButtonClickListener.
	 */
	public static interface ButtonClickListener {
		
		/**
		 * Button click.
		 *
		 * @param type the type
		 * @param desc the desc
		 * @param value the value
		 */
		public void onButtonClick(ButtonType type, String desc, String value);
		
		/**
		 * Called when an item block is tapped, with the item's push type and its target string.
		 */
		public void onEventClick(PushType type, String value);
		
		/**
		 * Receives the raw URL; the default implementation appends the message id before opening
		 * it.
		 */
		public void onUrlClick(String url);
	}
	
	/**
	 * The Class MessageItemView.
	 */
	private final class MessageItemView extends LinearLayout {
		
		/** The title text. */
		private TextView titleText;
		
		/** The content container. */
		private ViewGroup contentContainer;
		
		/** The image view. */
		private ListChatSystemImageView imageView;
		
		/** The content text. */
		private UBBTextView contentText;
		
		/** The item. */
		private PushMessage item;

		/**
		 * Bitmap height divided by bitmap width, set once a downloaded image arrives; while it is
		 * 0, fixImageHeight does nothing.
		 */
		private float imageAspect = 0;

		/**
		 * Position of the item in the push, counted from 0 as items are added.
		 */
		private int index;

		/**
		 * Instantiates a new message item view.
		 *
		 * @param context the context
		 * @param item the item
		 * @param index the index
		 */
		public MessageItemView(Context context, PushMessage item, int index) {
			// Builds the block once, from the item given here; later changes to the item are not
			// reflected.
			super(context);
			this.item = item;
			this.index = index;
			setOrientation(LinearLayout.VERTICAL);

			// Spacing in pixels, used as the title's bottom margin and, whole or halved, as image
			// margins.
			int padding12 = DisplayUtils.dip2px(getContext(), 8);

			// The title view exists only for a non-empty title, so titleText can stay null;
			// item.title must not be null.
			if (this.item.title.length() > 0) {
				titleText = new TextView(getContext());
				titleText.setTextColor(getResources().getColor(
						R.color.list_item_text));

				getContext().getApplicationContext();
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getSettings().textSize.size());
				titleText.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.setMargins(0, 0, 0, padding12);
				titleText.setGravity(Gravity.LEFT);
				addView(titleText, params);
				titleText.setText(this.item.title);
			}
			// The alignment decides both the container type and whether the image goes before or
			// after the text.
			if (this.item.hasImage) {
				switch (this.item.align) {
				// Horizontal row with the image at the left, at most 170dp wide, and the text
				// filling the rest beside it.
				case LEFT: {
					this.contentContainer = new LinearLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					((LinearLayout)this.contentContainer).setOrientation(LinearLayout.HORIZONTAL);
	
					addImage(170, 0, padding12/2, padding12, 0);
					addText();
				}break;
				// A RelativeLayout is used so the text can be placed left of the image by id. The
				// image must be added first, because addText's rules refer to the id that addImage
				// assigns.
				case RIGHT: {
					this.contentContainer = new RelativeLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					
					addImage(170, padding12, padding12/2, 0, 0);
					addText();
				}break;
				// Vertical stack with a 300dp-wide image above the text, separated by the bottom
				// margin.
				case TOP: {
					this.contentContainer = new LinearLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					((LinearLayout)this.contentContainer).setOrientation(LinearLayout.VERTICAL);
					
					addImage(300, 0, 0, 0, padding12);
					addText();
				}break;
				// Text comes first here, so the image's top margin separates it from the text
				// above.
				case BOTTOM: {
					this.contentContainer = new LinearLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					((LinearLayout)this.contentContainer).setOrientation(LinearLayout.VERTICAL);
					
					addText();
					addImage(300, 0, padding12, 0, 0);
				}break;
				// For any other alignment no container is created, so neither image nor text is
				// shown.
				default:break;
				}
			} else {
				// Without an image, the text sits alone in a plain LinearLayout.
				this.contentContainer = new LinearLayout(getContext());
				addView(this.contentContainer, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				addText();
			}
		}

		/**
		 * Runs the constructor's build steps again, adding a title and a new content container
		 * after whatever children the block already holds.
		 */
		private void rebuildContent() {
			int padding12 = DisplayUtils.dip2px(getContext(), 8);

			if (this.item.title.length() > 0) {
				titleText = new TextView(getContext());
				titleText.setTextColor(getResources().getColor(
						R.color.list_item_text));

				getContext().getApplicationContext();
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getSettings().textSize.size());
				titleText.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.setMargins(0, 0, 0, padding12);
				titleText.setGravity(Gravity.LEFT);
				addView(titleText, params);
				titleText.setText(this.item.title);
			}
			if (this.item.hasImage) {
				switch (this.item.align) {
				case LEFT: {
					this.contentContainer = new LinearLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					((LinearLayout)this.contentContainer).setOrientation(LinearLayout.HORIZONTAL);
	
					addImage(170, 0, padding12/2, padding12, 0);
					addText();
				}break;
				case RIGHT: {
					this.contentContainer = new RelativeLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					
					addImage(170, padding12, padding12/2, 0, 0);
					addText();
				}break;
				case TOP: {
					this.contentContainer = new LinearLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					((LinearLayout)this.contentContainer).setOrientation(LinearLayout.VERTICAL);
					
					addImage(300, 0, 0, 0, padding12);
					addText();
				}break;
				case BOTTOM: {
					this.contentContainer = new LinearLayout(getContext());
					addView(this.contentContainer, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					((LinearLayout)this.contentContainer).setOrientation(LinearLayout.VERTICAL);
					
					addText();
					addImage(300, 0, padding12, 0, 0);
				}break;
				default:break;
				}
			} else {
				this.contentContainer = new LinearLayout(getContext());
				addView(this.contentContainer, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				addText();
			}
		}
		
		/**
		 * Converts ASCII to full-width forms. '[' and ']' stay as they are, a space becomes
		 * U+3000, and any other char below 127 is shifted by 65248; for example 'A' (65) becomes
		 * 65313. Chars from 127 up are left unchanged.
		 */
		private String toFullWidth(String s) 
        { 
            char[] c = s.toCharArray(); 
            for (int i = 0; i < c.length; i++) 
            {
                if (c[i] == '[' || c[i] == ']') {
                	continue;
                } else if (c[i] == ' ') { //如果是半角空格，直接用全角空格代替 
                    c[i] = (char) 12288; 
                } else if (c[i] < 127) { 
                    c[i] = (char) (c[i] + 65248); 
                } 
            }             
            return new String(c); 
        }
		
		/**
		 * Parses HTML with the single-argument Html.fromHtml, which newer platform versions mark
		 * as deprecated.
		 */
		@SuppressWarnings("deprecation")
		private Spanned toSpanned(String data){
			return Html.fromHtml(data);
		}
		
		/**
		 * Adds the image.
		 *
		 * @param maxDpWidth the maximum image width in dp
		 * @param left the left margin in pixels
		 * @param top the top margin in pixels
		 * @param right the right margin in pixels
		 * @param bottom the bottom margin in pixels
		 */
		private void addImage(float maxDpWidth, int left, int top, int right, int bottom) {
			// Adds the image view to contentContainer, so the container must already exist.
			// Sizing, download and caption are set up here as well.
			imageView = new ListChatSystemImageView(getContext());
			imageView.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// When both dimensions are known, the image fills the screen width less 50dp and keeps
			// its aspect ratio. For example, a 1080px screen at density 3 gives maxWidth
			// 1080-150=930, and a 600x300 item gets height 930*0.5=465.
			if (this.item.width > 0 && this.item.height > 0) {
				int maxWidth = wm.getDefaultDisplay().getWidth() - DisplayUtils.dip2px(getContext(), 50);
				width = maxWidth;
				height = (int)((float)maxWidth * ((float)this.item.height/(float)this.item.width));
			}
			
			// Narrow images, including any with width 0 or less, instead use their own size
			// converted from dp. At density 3, a 120x80 item becomes 360x240px, and any
			// non-positive result falls back to WRAP_CONTENT. A width of 300 or more with an
			// unknown height keeps MATCH_PARENT and WRAP_CONTENT.
			if (this.item.width < 300) {
				width = DisplayUtils.dip2px(getContext(), this.item.width);
				height = DisplayUtils.dip2px(getContext(), this.item.height);
				if (width <= 0) width = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (height <= 0) height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			// Writes into the inner image view's existing layout params, so
			// ListChatSystemImageView must supply them before this point.
			imageView.getImageView().getLayoutParams().width = width;
			imageView.getImageView().getLayoutParams().height = height;
			// RIGHT layout: the image is pinned to the right edge and capped at 300dp high and
			// maxDpWidth wide. It gets the id that the text's LEFT_OF and ALIGN_TOP rules look up.
			if (contentContainer instanceof RelativeLayout) {
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.getImageView().setMaxHeight(DisplayUtils.dip2px(getContext(), 300));
				imageView.getImageView().setMaxWidth(DisplayUtils.dip2px(getContext(), maxDpWidth));
				imageView.setId(R.id.system_message_right_image_view);
				params.setMargins(left, top, right, bottom);
				this.contentContainer.addView(imageView, params);
			} else {
				
				// Linear layouts place the image at the top, centred across the width. The size
				// caps are skipped for full-width images, so fixImageHeight can set their height
				// freely.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, height);
				params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				if (width != ViewGroup.LayoutParams.MATCH_PARENT) {
					imageView.getImageView().setMaxHeight(DisplayUtils.dip2px(getContext(), 300));
					imageView.getImageView().setMaxWidth(DisplayUtils.dip2px(getContext(), maxDpWidth));
				}
				params.setMargins(left, top, right, bottom);
				this.contentContainer.addView(imageView, params);
			}
			
			// Plain images are downloaded only when the view's current URL differs from src, so
			// getCurrentUrl must not return null. The cache key hashes src together with the
			// message uuid, so the same URL in two messages is cached separately.
			if (this.item.imageType == ImageType.IMAGE) {
				imageView.getImageView().setShowCircle(false);
				if (!imageView.getImageView().getCurrentUrl().equals(this.item.src)) {
					imageView.getImageView().setCurrentUrl(this.item.src);
					ImageDownloader.getInstance().display(this.item.src, HashUtils.md5String(this.item.src+message.uuid), null, false, new ImageDownloader.BitmapLoadListener() {

						@Override
						public Bitmap provideBitmap(String url) {
							return null;
						}
						
						@Override
						public void onLoaded(boolean success, Bitmap bitmap) {
							// A failed load that returns no bitmap leaves the view empty and
							// imageAspect at 0.
							if (bitmap != null) {
								imageView.getImageView().setImageBitmap(bitmap);
								// Records the real aspect ratio, so full-width images can be
								// refitted on each layout pass.
								imageAspect = (float)bitmap.getHeight() / (float)bitmap.getWidth();
								fixImageHeight();
							}
						}
					});
				}
			} else if (this.item.imageType == ImageType.USER) {
				getContext().getApplicationContext();
				imageView.getImageView().setShowCircle(true);
				IMClientApplication.getUserManager();
				imageView.getImageView().setUserImage(
						OnlineUserCache.loadUser(this.item.userId, true, true));
			}
			
			// The caption over the image appears only for TOP alignment with a non-empty
			// imageTitle, at the setting's value plus 16dp.
			if (this.item.align == PushAlign.TOP && this.item.imageTitle.length() > 0) {
				imageView.getTextView().setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getSettings().textSize.value() + 16);
				imageView.getTextView().setVisibility(View.VISIBLE);
				imageView.getTextView().setText(this.item.imageTitle);
			} else {
				// INVISIBLE rather than GONE, so the caption view still takes up its space in the
				// image view.
				imageView.getTextView().setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Adds the text.
		 */
		@SuppressWarnings("deprecation")
		private void addText() {
			// Empty text adds nothing, so contentText can stay null; item.text must not be null.
			if (this.item.text.length() > 0) {
				contentText = new UBBTextView(getContext());
				contentText.setLinkTextColor(getResources().getColor(R.color.blue_text_color));
				
				contentText.setTextColor(getResources().getColor(
						R.color.list_item_text));
				getContext().getApplicationContext();
				contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getSettings().textSize.size());
				contentText.setGravity(Gravity.LEFT);
				
				// In the RIGHT layout the text fills the space left of the image and lines up with
				// its top edge.
				if (contentContainer instanceof RelativeLayout) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.LEFT_OF, R.id.system_message_right_image_view);
					params.addRule(RelativeLayout.ALIGN_TOP, R.id.system_message_right_image_view);
					this.contentContainer.addView(contentText, params);
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP;
					this.contentContainer.addView(contentText, params);
				}
				if (contentText != null) {
					// UBB markup is turned into HTML by UBBTextComponent and then parsed. The cast
					// depends on Html.fromHtml returning a SpannableStringBuilder.
					SpannableStringBuilder spannable = (SpannableStringBuilder) Html.fromHtml(UBBTextComponent.getSystemMessageHTMLContent(this.item.text));

					// replace the plain URL spans with spans that open the link in the app
					URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
			        for (URLSpan span : spans) {
			 			// Each URLSpan is replaced over the same range by a LinkSpan, so a tap
			 			// goes through AppLauncher instead of the default URL handler.
			 			spannable.setSpan(new LinkSpan(span.getURL()), 
			 					spannable.getSpanStart(span),
			 					spannable.getSpanEnd(span), 
			 					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			 			spannable.removeSpan(span);
			        }
					// A movement method is installed only when the text has at least one link;
					// text without links keeps the default.
					if (spans.length > 0) {
						contentText.setMovementMethod(ClickableMovementMethod.getInstance());
					}
					contentText.setText(spannable);
				}
			}
		}

		/**
		 * Refits after every layout, because the image's real width is only known once it has been
		 * laid out.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			fixImageHeight();
		}

		/**
		 * Applies only to full-width images whose bitmap has loaded. The height is the measured
		 * width times the aspect, so a 930px-wide view with an 800x400 bitmap (aspect 0.5) gets
		 * height 465. Params are written only when the value differs, and no layout is requested
		 * here.
		 */
		private void fixImageHeight() {
			if (imageAspect != 0 && imageView != null) {
				if (imageView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
					int height = (int)((float)imageView.getWidth() * imageAspect);
					if (imageView.getLayoutParams().height != height) {
						imageView.getLayoutParams().height = height;
					}
				}
			}
		}
	}

	/** The Constant DEFAULT_BUTTON_COLOR. */
	private static final String DEFAULT_BUTTON_COLOR = "#000000";
	/**
	 * An item whose target equals this value switches the message into reply mode. The same string
	 * is sent as "key" in the reply payload.
	 */
	public static final String REPLY_MESSAGE_TYPE = "REPLY";
	
	/** The long click listener. */
	private View.OnLongClickListener longClickListener;
	
	/**
	 * Do nothing.
	 */
	private static void doNothing() {
		
	}

	/** The application. */
	IMClientApplication app;
	
	/** The on button click. */
	private ButtonClickListener onButtonClick;

	/** The actions layout. */
	private LinearLayout actionLayout;

	/** The replies layout. */
	private LinearLayout repliesLayout;

	/** The message. */
	private Message2 message;

	/** The message views. */
	private List<MessageItemView> messageViews = new ArrayList<MessageItemView>();

	private LinearLayout messageLayout;

	/** The buttons. */
	private List<Button> buttons = new ArrayList<Button>();

	/**
	 * Gets the on button click.
	 *
	 * @return the on button click
	 */
	public ButtonClickListener getOnButtonClick() {
		return onButtonClick;
	}

	/**
	 * Sets the on button click.
	 *
	 * @param onButtonClick the new on button click
	 */
	public void setOnButtonClick(ButtonClickListener onButtonClick) {
		this.onButtonClick = onButtonClick;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#setOnLongClickListener(android.view.View.OnLongClickListener)
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The listener is kept for item views made later by renderMessages and passed on to
		// messageLayout. The tag is copied when this is called, so the tag should be set before
		// the listener.
		super.setOnLongClickListener(l);
		this.longClickListener = l;
		if (messageLayout != null) {
			messageLayout.setTag(getTag());
			messageLayout.setOnLongClickListener(l);
		}
	}
	
	/**
	 * Instantiates a new list chat system view.
	 *
	 * @param context the context
	 */
	public ListChatSystemView(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new list chat system view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public ListChatSystemView(Context context, AttributeSet attrs) {
		// Inflates the layout with this view as root, then finds the replies and message
		// containers that renderMessages fills.
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		          Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_chat_system, this, true);
		
		this.repliesLayout = (LinearLayout) findViewById(R.id.layout_replies);
		this.messageLayout = (LinearLayout) findViewById(R.id.layout_message);
		this.app = (IMClientApplication) context.getApplicationContext();
		// Default routing of taps; callers may replace it through setOnButtonClick.
		this.onButtonClick = new ButtonClickListener() {
			
			@Override
			public void onEventClick(final PushType type,
					final String value) {
				// URL items go through onUrlClick, which adds the message id. EVENT items pass the
				// target as the fourth argument to AppLauncher instead of a URL.
				switch (type) {
				case URL: {
					onUrlClick(value);
				} break;
				case EVENT: {
					AppLauncher.openApp(getContext(), 
							ListChatSystemView.this.message.sessionType == SessionType.APP_MESSAGE ? 
									IMClientApplication.getAppsManager().getAppById(message.chatId):null,
									null, value, null, false);
				}break;
				default:break;
				}
			}
			
			@Override
			public void onButtonClick(ButtonType type, String desc, String value) {
				// A URL button opens the link here, and because URL is not OPEN_APP it then also
				// takes the else branch, sending a click event and re-rendering.
				if (type == Message2.ButtonType.URL) {
					onUrlClick(value);
				}
				// The param is passed with a "\nAPP_PARAM\n" prefix in the fourth argument.
				if (type == ButtonType.OPEN_APP) {
					AppLauncher.openApp(getContext(), 
							message.sessionType == SessionType.APP_MESSAGE ? 
									IMClientApplication.getAppsManager().getAppById(message.chatId):null,
									null, "\nAPP_PARAM\n"+value, null, false);
				} else {
					// Sends a BUTTON_CLICK app event with the button key as text. The result is
					// acknowledged and otherwise ignored.
					IMClientApplication.getNotifyManager().sendAppEvent(message, -1L, desc, MessageManager.AppEventType.BUTTON_CLICK, new ResultCallback() {
			
						@Override
						public boolean onResult(boolean success, int errorCode,
								JSONObject json) {
							return true;
						}
					});
					// Non-reply buttons rebuild only the action bar when one already exists; a
					// REPLY type rebuilds the whole view.
					if (type != ButtonType.REPLY)
						renderMessages(true);
					else
						renderMessages(false);
				}
			}

			@Override
			public void onUrlClick(String value) {
				// Adds the sender id as a messageID query parameter, using '&' if the URL already
				// has a query. For example, "p" becomes "p?messageID=42" and "p?a=1" becomes
				// "p?a=1&messageID=42".
				if (value.contains("?")) {
					value += "&messageID="+ListChatSystemView.this.message.senderId;
				} else {
					value += "?messageID="+ListChatSystemView.this.message.senderId;
				}
				
				AppLauncher.openApp(getContext(), 
						ListChatSystemView.this.message.sessionType == SessionType.APP_MESSAGE ? 
								IMClientApplication.getAppsManager().getAppById(message.chatId):null, value, null, null, false);
			}
		};
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public Message2 getMessage() {
		return this.message;
	}
	
	/**
	 * Sets the message.
	 *
	 * @param message the new message
	 */
	public void setMessage(Message2 message) {
		// The check compares references, so passing the same object again does not re-render, even
		// if its content has changed.
		if (this.message != message) {
			this.message = message;
			renderMessages(false);
		}
	}

	/**
	 * Render messages.
	 *
	 * @param enableScroll if true and the action bar already exists, only the action bar is rebuilt
	 */
	private void renderMessages(boolean enableScroll) {
		// With enableScroll true and an existing action bar, item blocks are kept and only the bar
		// is refilled. In that path hasReply stays false, so the bar is rebuilt only when the push
		// has buttons.
		boolean hasReply = false;
		// message must have been set, or this throws.
		SystemPush pd = message.getSystemPush();
		if (enableScroll && actionLayout != null) {
			
		} else {
			// A full rebuild drops every item, button and reply view, and hides the replies until
			// the reply branch shows them again.
			messageViews.clear();
			buttons.clear();
			messageLayout.removeAllViews();
			repliesLayout.removeAllViews();
			repliesLayout.setVisibility(View.GONE);
			int i =0 ;
			for (final PushMessage item : pd.messages) {
				// Once any item's target is REPLY, hasReply stays true for that item and every
				// later one.
				if (item.target.equals(REPLY_MESSAGE_TYPE)) hasReply = true;
				// Dividers go between items, never before the first.
				if (i>0) {
					addDivider();
				}
				MessageItemView view = new MessageItemView(getContext(), item, i);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int contentPadding = DisplayUtils.dip2px(getContext(), 10);
				view.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
				messageLayout.addView(view, lp);
				// Item views carry this view's tag, presumably so shared long-click handlers can
				// find the message.
				view.setTag(getTag());
				messageViews.add(view);
				// Click and long-click handlers are attached only until a REPLY item is met; that
				// item and all later ones get neither.
				if (!hasReply) {
					view.setOnLongClickListener(longClickListener);
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (onButtonClick != null) {
								onButtonClick.onEventClick(item.type, item.target);
							}
						}
					});
				}
				++i;
			}
		}
		
		// The action bar appears only when the push has buttons or any item asks for a reply.
		if (pd.buttons.size() > 0 || hasReply) {
			if (enableScroll && actionLayout != null) {
				actionLayout.removeAllViews();
			} else {
				// A new bar is a divider followed by a 42dp-high, right-aligned row at the end of
				// messageLayout.
				addDivider();
				actionLayout = new LinearLayout(getContext());
				actionLayout.setGravity(Gravity.RIGHT);
				messageLayout.addView(actionLayout, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getContext(), 42)));
			}
			
			int paddingTB = DisplayUtils.dip2px(getContext(), 8);
			int paddingLR = DisplayUtils.dip2px(getContext(), 10);
			// If extra parses as JSON, its "Status" text (coloured by "Color", else black)
			// replaces all buttons and replies. Even without a "Status" key, a successful parse
			// returns early. A parse error is printed and falls through to the buttons.
			if (this.message.extra != null && this.message.extra.length() > 0) {
				try {
					final JSONObject status = JSON.parseObject(this.message.extra);
					if (status.containsKey("Status")) {
						TextView button = new TextView(getContext());
						button.setBackgroundColor(0);
						getContext().getApplicationContext();
						button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
								IMClientApplication.getSettings().textSize.size());
						button.setText(ColorUtil.colorText(
								status.containsKey("Color") ? status.getString("Color"):DEFAULT_BUTTON_COLOR,
										status.getString("Status"))
								);
	
						button.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
						LayoutParams lp = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.MATCH_PARENT);
						button.setGravity(Gravity.CENTER);
						actionLayout.addView(button, lp);
						button.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// A status label opens its "Url" through onUrlClick; without "Url"
								// a tap does nothing.
								if (status.containsKey("Url") && onButtonClick != null) {
									try {
										onButtonClick.onUrlClick(status.getString("Url"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
					// a parsed status replaces the action buttons and replies
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// With no extra and no reply item, a message whose uuid is still in
				// inFlightMessages shows a grey sending label instead of buttons.
				if (!hasReply) {
					boolean isSending = IMClientApplication.getNotifyManager().inFlightMessages.containsKey(message.uuid);
					if (isSending) {
						TextView button = new TextView(getContext());
						button.setBackgroundColor(0);
						getContext().getApplicationContext();
						button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
								IMClientApplication.getSettings().textSize.size());
						button.setText(ColorUtil.colorText("#999999", getContext().getString(
								R.string.sending_system_message_event)));
	
						button.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
						LayoutParams lp = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.MATCH_PARENT);
						button.setGravity(Gravity.CENTER);
						actionLayout.addView(button, lp);
						return;
					}
				}
			}
			// Reply mode shows a single blue REPLY button built here; otherwise the pushed buttons
			// are added in their order.
			if (hasReply) {
				PushButton btnData = this.message.new PushButton();
				btnData.type = Message2.ButtonType.REPLY;
				btnData.name = getContext().getString(R.string.string_click_to_reply);
				btnData.color = "#0000FF";
				btnData.key = "";
				btnData.url = "";
				addActionButton(paddingTB, paddingLR, btnData);
			} else {
				for (int i=0; i<pd.buttons.size(); ++i) {
					addActionButton(paddingTB, paddingLR, pd.buttons.get(i));
				}
			}
			if (hasReply) {
				repliesLayout.removeAllViews();
				// The replies area is shown only when the message has tips.
				repliesLayout.setVisibility(message.getTips().size() > 0 ? View.VISIBLE:View.GONE);
				// Each tip gives two lines: the grey date line, at the setting's value plus 11dp,
				// then the reply text in black at the setting's value plus 15dp, with an 8dp gap
				// after it.
				for (TipItem item : message.getTips()) {
					TextView text1 = new TextView(getContext());
					text1.setTextColor(0xFF999999);
					text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
							IMClientApplication.getSettings().textSize.value() + 11);
					text1.setGravity(Gravity.LEFT);
					getContext();
					text1.setText(DateFormatter.format(item.date));
					// A failure suffix in red takes precedence; a tip that neither failed nor
					// succeeded gets a grey pending suffix.
					if (item.fail) {
						text1.setText(ColorUtil.colorText("#999999", 
								text1.getText().toString(), 
								"#d20000", "(发送失败)"));
					} else if (!item.sendSuccess) {
						text1.setText(ColorUtil.colorText("#999999", 
								text1.getText().toString(), 
								"#999999", "(发送中)"));
					}
					
					LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					DisplayUtils.dip2px(getContext(), 5);
					lp.setMargins(0, 0, 0, 0);
					repliesLayout.addView(text1, lp);
					
					TextView text = new TextView(getContext());
					text.setTextColor(Color.BLACK);
					text.setText(item.text);
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
							IMClientApplication.getSettings().textSize.value() + 15);
					text.setGravity(Gravity.LEFT);
					lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 8));
					repliesLayout.addView(text, lp);
				}
			}
		}
	}

	/**
	 * Adds the action button.
	 *
	 * @param paddingTB the padding tb
	 * @param paddingLR the padding lr
	 * @param btnData the button data
	 */
	private void addActionButton(int paddingTB, int paddingLR, 
			final PushButton btnData) {
		// Builds one tappable label in the action bar; actionLayout must already exist.
		final TextView button = new TextView(getContext());
		button.setBackgroundColor(0);
		IMClientApplication app = (IMClientApplication)getContext().getApplicationContext();
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
				IMClientApplication.getSettings().textSize.size());
		// An empty colour falls back to black; btnData.color must not be null.
		button.setText(ColorUtil.colorText(
				btnData.color.length() > 0 ? btnData.color:DEFAULT_BUTTON_COLOR,
						btnData.name)
				);

		button.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		LayoutParams lp = new LayoutParams(
				
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		button.setGravity(Gravity.CENTER);
		actionLayout.addView(button, lp);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set, taps on any button do nothing.
				if (onButtonClick != null) {
					if (btnData.type == ButtonType.REPLY) {
						// REPLY opens a bottom dialog for typed input instead of calling the
						// listener.
						final ReplyDialog replyDialog = new ReplyDialog(getContext());
						
						replyDialog.okListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Input is trimmed, and blank input sends nothing.
								String value = replyDialog.inputText.getText() == null ? "" : replyDialog.inputText.getText().toString();
								value = value.trim();
								if (value.length() != 0) {
									// The payload carries the reply key, the text and the push's
									// msgId; it is sent as "$" plus its JSON.
									final JSONObject object = new JSONObject();
									object.put("key", REPLY_MESSAGE_TYPE);
									object.put("value", value);
									object.put("msg_id", message.getSystemPush().msgId);
									final Message2 msg = message;
									// Makes sure the list exists before the new tip is added to
									// it.
									if (msg.tips == null) {
										msg.tips = msg.getTips();
									}
									final Message2.TipItem tip = msg.new TipItem();
									tip.date = new Date();
									tip.text = value;
									// The tip is added and stored first. The event is sent only
									// after the store reports back, and the view re-renders at
									// once to show the pending tip.
									msg.tips.add(tip);
									MessageDao.getInstance().updateReplies(msg.sessionType, 
											msg.senderId, msg.tipsToJson(), new MessageDao.ResultCallback() {
										@Override
										public void onResult(boolean success) {
											IMClientApplication.getNotifyManager().sendAppEvent(msg, -1L, 
													"$"+object.toJSONString(), MessageManager.AppEventType.BUTTON_CLICK, 
													new ResultCallback() {
												@Override
												public boolean onResult(boolean success, int errorCode, JSONObject json) {
													// On the send result the tip is marked sent or
													// failed, stored again and redrawn.
													tip.sendSuccess = success;
													tip.fail = !success;
													MessageDao.getInstance().updateReplies(msg.sessionType, 
														msg.senderId, msg.tipsToJson(), null);
													
													renderMessages(false);
													return true;
												}
											});
											renderMessages(false);
										}
									});
								}
							}
						};
						
						// The dialog sits at the bottom and ignores touches outside it, so only
						// its own controls close it.
						replyDialog.setCanceledOnTouchOutside(false);
						replyDialog.getWindow().setGravity(Gravity.BOTTOM);
						replyDialog.show();
					} else if (btnData.type == ButtonType.OPEN_APP) {
						// OPEN_APP buttons pass their param; all other types pass their URL.
						onButtonClick.onButtonClick(btnData.type, btnData.key, btnData.param);
					} else {
						onButtonClick.onButtonClick(btnData.type, btnData.key, btnData.url);
					}
				}
			}
		});
	}

	/**
	 * Appends a full-width line to messageLayout, with its height taken from the split_height
	 * dimension.
	 */
	private void addDivider() {
		View view = new View(getContext());
		view.setBackgroundColor(getResources().getColor(R.color.chat_system_message_border_color_normal));
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.split_height));
		lp.gravity = Gravity.CENTER;
		messageLayout.addView(view, lp);
	}
}
