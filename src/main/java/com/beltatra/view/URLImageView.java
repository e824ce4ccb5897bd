/*
 * Shows a remote image through the ImageDownloader singleton, keyed by HashUtils.md5String of the
 * URL, and falls back to the web_link drawable when there is no URL or display returns false. The
 * last URL is kept so that repeating it skips a second request.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

import kxh.vstyle.cn.R;

public class URLImageView extends AppCompatImageView {
	public URLImageView(Context context) {
		this(context, null);
	}

	public URLImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public URLImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private String url = "";

	public final void setImageUrl(String url) {

		boolean updateDefaultImage = false;
		if (url.length() > 0) {
			// A URL equal to the stored one returns early with no change.
			if (!this.url.equals(url)) {
				this.url = url;
				ImageDownloader.getInstance().setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
				// A false return from display means no image is shown yet, so the default drawable
				// is put in place.
				if (!ImageDownloader.getInstance().display(url,HashUtils.md5String(url), this)) {
					updateDefaultImage = true;
				}
			}
		} else {
			updateDefaultImage = true;
		}
		if (updateDefaultImage) {
			if (url.length() == 0) {
				// An empty URL first cancels any pending download for this view so a late result
				// cannot replace the default image.
				ImageDownloader.cancelDisplay(this);
			}
			setImageResource(R.drawable.web_link);
			if (url.length() == 0) {
				// Stores a marker so a later real URL always differs from the stored value and
				// triggers a request.
				this.url = "default";
			}
		}
	}
}
