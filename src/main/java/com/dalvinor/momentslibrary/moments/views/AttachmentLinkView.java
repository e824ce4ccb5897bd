/*
 * Renders a link attachment as a title, a summary and a preview image loaded by URL through
 * ImageLoader. setLink ignores the same object, hides empty text fields and starts an image load
 * only when the image URL differs from currentUrl, the URL last sent to the loader. A failed load
 * restores the web_link drawable and clears currentUrl, so a later setLink with a different object
 * loads the same URL again.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Util;

public class AttachmentLinkView extends RelativeLayout {
	private ImageView imageView;
	private TextView titleView;
	private TextView contentView;
	private LinkAttachment link;
	private String currentUrl;

	public String getCurrentUrl() {
		// Returning an empty string instead of null lets setLink call equals on the result without
		// a null check.
		if (currentUrl == null) {
			currentUrl = "";
		}

		return currentUrl;
	}

	public void setCurrentUrl(String url) {
		currentUrl = url;
	}

	public AttachmentLinkView(Context context) {
		this(context, null);
	}

	public AttachmentLinkView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AttachmentLinkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_moments_attachment_link, this, true);
		imageView = (ImageView) findViewById(R.id.image_view);
		titleView = (TextView) findViewById(R.id.text_view_title);
		contentView = (TextView) findViewById(R.id.text_view_content);
	}

	public LinkAttachment getLink() {
		return link;
	}

	public void setLink(LinkAttachment link) {
		// This is a reference comparison: a different object with equal content is still rebound.
		if (this.link != link) {
			this.link = link;

			titleView.setText(link.title);
			contentView.setText(link.content);

			// A null or empty title or content removes that line from the layout instead of
			// leaving a blank gap.
			titleView.setVisibility(titleView.getText() == null || titleView.getText().length() == 0 ? GONE : VISIBLE);
			contentView.setVisibility(contentView.getText() == null || contentView.getText().length() == 0 ? GONE : VISIBLE);

			String newUrl = link.getImage();
			if (!getCurrentUrl().equals(newUrl)) {
				// The placeholder is shown at once, so the previous link's image does not stay
				// visible while the new one loads.
				this.imageView.setImageResource(R.drawable.web_link);
				this.setCurrentUrl(newUrl);
				ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				// The cache key is the MD5 of the image URL, so equal URLs share one cached entry.
				ImageLoader.getInstance().display(newUrl, Md5Util.md5(link.getImage()), this.imageView, true, new ImageLoader.LoadCallback() {

					@Override
					public void onLoaded(boolean loaded, Bitmap bitmap) {
						if (!loaded) {
							AttachmentLinkView.this.imageView.setImageResource(R.drawable.web_link);
							setCurrentUrl("");
						}
					}

					@Override
					public Bitmap getBitmap() {
						return null;
					}
				});
			}
		}
	}
}
