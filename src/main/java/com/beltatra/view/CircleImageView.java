/*
 * Shows a round or square image for teams, search links, icons, plain URLs, apps, contacts and
 * message images. Each setter either starts a download through ImageDownloader or falls back to a
 * bundled drawable. Every setter checks the base class's current-URL key and skips work when the
 * same source is already shown. When a fallback is shown for an empty URL, the key becomes a
 * drawable name. Contact and app bindings need a measured view, so they are held back and repeated
 * from onLayout, and onDraw paints a contact's short name over the image.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.LinkInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

import kxh.vstyle.cn.R;

public class CircleImageView extends BaseCircleImageView {
	private Message2 messageInfo;
	private Contact userInfo;
	private Team teamInfo;
	private AppInfo appInfo;
	/**
	 * Shared by every instance and created on the first draw that has text. The text size is set
	 * again on each draw because views of different heights share it.
	 */
	private static Paint textPaint  = null;
	/**
	 * Text drawn centred over the image; an empty value draws nothing. Written by setUserImage and
	 * by its download listener.
	 */
	private String nameText = "";
	@SuppressWarnings("unused")
	private boolean unusedFlag;
	/**
	 * Set when setUserImage or setAppImage runs before the view has a size. onLayout clears each
	 * flag and repeats the call with the stored userInfo or appInfo.
	 */
	private boolean pendingUserImage;
	private boolean pendingAppImage;
	private boolean isTeamImage;

	/**
	 * Taken from the view's own layout params on the first non-video message image and reused
	 * after that. The cast requires a FrameLayout parent.
	 */
	FrameLayout.LayoutParams layoutParams = null;
	
	public CircleImageView(Context context) { super(context); }
	public CircleImageView(Context context, AttributeSet attrs) { super(context, attrs); }
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	public void setUnknownImage() {
		isTeamImage = false;
		
		// Resets only when the key differs, so repeated calls don't cancel and reload the same
		// drawable.
		if (!getCurrentUrl().equals("icon_unknown")) {
			ImageDownloader.cancelDisplay(this);
			setImageResource(R.drawable.icon_unknown);
			setCurrentUrl("icon_unknown");
		}
	}

	public void setTeamImage(Team teamInfo) {
		isTeamImage = true;
		boolean downloading = true;
		setShowCircle(true);

        this.teamInfo = teamInfo;
        String url = teamInfo.getPhotoURL();
    	// An empty URL goes straight to the fallback. A URL that is already the current key keeps
    	// what is shown.
    	if (url.length() > 0) {
    		if (!getCurrentUrl().equals(url)) {
    			setCurrentUrl(url);
    			ImageDownloader d = ImageDownloader.getInstance();
    			d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
    			
    			// When display returns true the fallback is skipped. Otherwise the key stays the
    			// URL, and the placeholder is set without cancelling the display.
    			if (ImageDownloader.getInstance().display(url, teamInfo.getPhoto(), this)) {
    				downloading = false;
    			}
    		} else {
    			downloading = false;
    		}
    	}
    	if (downloading) {
			// Non-discussion teams get the team placeholder and discussions get the discussion
			// one. The cancel and the key write happen only when there was no URL.
			if (teamInfo != null && !teamInfo.isDiscussion()) {
				if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
				setImageResource(R.drawable.headimage_team);
				if (url.length() == 0) { setCurrentUrl("headimage_team"); }
			} else {
				if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
				setImageResource(R.drawable.headimage_discussion);
				if (url.length() == 0) { setCurrentUrl("headimage_discussion"); }
			}
		}
	}

	public void setSearchImage(LinkInfo linkInfo) {
        isTeamImage = false;
		boolean downloading = true;
		// Search icons are drawn without the circle mask.
		setShowCircleBySelf(false);
		setShowCircle(false);
		getContext().getApplicationContext();
    	// The icon URL is looked up from the link title, and the title is also passed to display
    	// as the hint.
    	String url = IMClientApplication.getAppManager().getIconUrl(linkInfo.title);
    	if (url.length() > 0) {
    		if (!getCurrentUrl().equals(url)) {
    			setCurrentUrl(url);
    			ImageDownloader d = ImageDownloader.getInstance();
    			d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
    			
    			if (ImageDownloader.getInstance().display(url, linkInfo.title, this)) {
    				downloading = false;
    			}
    		} else {
    			downloading = false;
    		}
    	}
    	if (downloading) {
    		// The placeholder is skipped when the search drawable key is already current.
    		if (!getCurrentUrl().equals("icon_search")) {
	    		if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
	    		setImageResource(R.drawable.icon_search);
	    		if (url.length() == 0) { setCurrentUrl("icon_search"); }
	    	}
		}
    }
	
	public void setIconImage(String iconUrl, int resId) {
        isTeamImage = false;
		boolean downloading = true;
		getContext().getApplicationContext();
    	// A null or empty iconUrl skips the lookup, so resId is shown. No key is written for that
    	// resource, so each such call sets it again.
    	String url = (iconUrl==null || iconUrl.length()<=0 ? "" : IMClientApplication.getAppManager().getIconUrl(iconUrl));
    	if (url.length() > 0) {
    		if (!getCurrentUrl().equals(url)) {
    			setCurrentUrl(url);
    			ImageDownloader d = ImageDownloader.getInstance();
    			d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
    			
    			if (ImageDownloader.getInstance().display(url, iconUrl, this)) {
    				downloading = false;
    			}
    		} else {
    			downloading = false;
    		}
    	}
    	if (downloading) {
    		if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
    		setImageResource(resId);
    	}
    }
	
    /**
     * Has no fallback: an empty URL leaves the current image in place. The MD5 of the URL is
     * passed to display as the hint.
     */
    public void setUrlImage(String url,boolean showCircle) {
	        isTeamImage = false;
	        setShowCircle(showCircle);
	        setShowCircleBySelf(false);
	        if (url.length() > 0) {
	    		if (!getCurrentUrl().equals(url)) {
	    			setCurrentUrl(url);
	    			ImageDownloader d = ImageDownloader.getInstance();
	    			d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
	    			ImageDownloader.getInstance().display(url, HashUtils.md5String(url),this, false);
	    		}
	    	}
	}
    
	public void setAppImage(AppInfo appInfo) {

		isTeamImage = false;
        this.appInfo = appInfo;
        // Needs a measured view. The app is kept here and onLayout repeats the call.
        if (getViewWidth() == 0 || getViewHeight() == 0) {
            pendingAppImage = true;
            return;
        }

		boolean downloading = true;
        String url = "";
        // Ids -1, -2 (only while its icon version is not positive), 197 and 196 each map to a
        // fixed drawable keyed by its name, with no download. The first two also turn the circle
        // off.
        if (appInfo != null && appInfo.getId() == -1) {
            if (!getCurrentUrl().equals("app_scan_qr")) {
                ImageDownloader.cancelDisplay(this);
                setShowCircle(false);
                setImageResource(R.drawable.app_scan_qr);
                setCurrentUrl("app_scan_qr");
                downloading = false;
            } else {
                downloading = false;
            }
        } else if (appInfo != null && appInfo.getId() == -2 && appInfo.getIconVersion() <= 0) {
            if (!getCurrentUrl().equals("app_moments")) {
                ImageDownloader.cancelDisplay(this);
                setShowCircle(false);
                setImageResource(R.drawable.ic_moments_circle);
                setCurrentUrl("app_moments");
                downloading = false;
            } else {
                downloading = false;
            }
        } else if (appInfo != null && appInfo.getId() == 197) {
            if (!getCurrentUrl().equals("ic_new_contact_yellow")) {
                ImageDownloader.cancelDisplay(this);
                setImageResource(R.drawable.ic_new_contact_yellow);
                setCurrentUrl("ic_new_contact_yellow");
                downloading = false;
            } else {
                downloading = false;
            }
        } else if (appInfo != null && appInfo.getId() == 196) {
            if (!getCurrentUrl().equals("ic_new_group_yellow")) {
                ImageDownloader.cancelDisplay(this);
                setImageResource(R.drawable.ic_new_group_yellow);
                setCurrentUrl("ic_new_group_yellow");
                downloading = false;
            } else {
                downloading = false;
            }
        } else {
            // Other apps use the circle unless their config turns it off. A null app keeps the
            // circle and, having an empty URL, ends on the unknown icon.
            setShowCircle(appInfo == null || appInfo.getAppConfig().circleIcon);
            url = (appInfo==null ? "" : appInfo.getPhotoURL());
            if (url.length() > 0) {
                if (!getCurrentUrl().equals(url)) {
                    setCurrentUrl(url);
                    ImageDownloader d = ImageDownloader.getInstance();
                    d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);

                    if (ImageDownloader.getInstance().display(url, appInfo.getPhoto(), this)) {
                        setShowCircle(appInfo == null || appInfo.getAppConfig().circleIcon);
                        downloading = false;
                    }
                } else {
                    setShowCircle(appInfo == null || appInfo.getAppConfig().circleIcon);
                    downloading = false;
                }
            }
        }
    	// The fallback is chosen by app type: scan and moments drawables without the circle, or
    	// else the unknown icon.
    	if (downloading) {
            if (appInfo != null && appInfo.getAppType() == AppInfo.AppType.SCAN) {
                if (!getCurrentUrl().equals("app_scan_qr")) {
                    setShowCircle(false);
                    setImageResource(R.drawable.app_scan_qr);
                    setCurrentUrl("app_scan_qr");
                }
            } else if (appInfo != null && appInfo.getAppType() == AppInfo.AppType.MOMENTS) {
                if (!getCurrentUrl().equals("app_moments")) {
                    setShowCircle(false);
                    setImageResource(R.drawable.ic_moments_circle);
                    setCurrentUrl("app_moments");
                }
            } else {
                if (!getCurrentUrl().equals("icon_unknown")) {
                    if (url.length() == 0) {
                        ImageDownloader.cancelDisplay(this);
                    }
                    setImageResource(R.drawable.icon_unknown);
                    if (url.length() == 0) {
                        setCurrentUrl("icon_unknown");
                    }
                }
            }
    		
		}
    }
    public void setUserImage(final Contact userInfo) {
    	this.isTeamImage = false;
        setShowCircle(true);
		setShowCircleBySelf(false);
        this.userInfo = userInfo;
        if (getViewWidth() == 0 || getViewHeight() == 0) {
            pendingUserImage = true;
            return;
        }
        // Contacts with the device or reserved id never load a URL, so they always take the local
        // avatar fallback below.
        final boolean preventLocalLoad = (userInfo != null && (userInfo.userId == ContactManager.MY_DEVICE_USER_ID || userInfo.userId == ContactManager.RESERVED_ID));

        boolean downloading = false;
        final String url = (userInfo != null && !preventLocalLoad) ? userInfo.getAvatarUri(getContext(), true) : "";
        // The short name is drawn when the contact has no encoded phones or no stored avatar
        // image. A null contact draws no name.
        String displayName = "";
        if (userInfo == null) {
            displayName = "";
        } else if (TextUtils.isEmpty(userInfo.encodePhones())) {
            displayName = userInfo.getShortName(getContext());
        } else if (!AppStorage.getInstance().hasImage(userInfo.getAvatar(getContext()))) {
            displayName = userInfo.getShortName(getContext());
        } else {
            displayName = "";
        }
    	if (url.length() > 0) {
    		if (!getCurrentUrl().equals(url)) {
    			setCurrentUrl(url);
    			ImageDownloader d = ImageDownloader.getInstance();
    			d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
    			
    			// The view may be rebound before a callback fires, so both callbacks compare the
    			// current userInfo with the captured one and drop stale results. A false return
    			// from display sends control to the local avatar fallback.
    			if (!ImageDownloader.getInstance().display(url, userInfo.getAvatar(getContext()), this, false, new ImageDownloader.BitmapLoadListener() {
                    @Override
                    public Bitmap provideBitmap(String uri) {
                        if (CircleImageView.this.userInfo == userInfo) {
                            Bitmap bitmap = null;
                            // Local file URIs are decoded from the contact's own avatar. For other
                            // URIs the name is cleared, a redraw is posted to the UI thread and
                            // null is returned.
                            if (uri.startsWith("file://")) {
                                bitmap = userInfo.getAvatarBitmap(getContext(), true);
                            } else {
                                nameText = "";
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        invalidate();
                                    }
                                });
                            }
                            return bitmap;
                        }
                        return null;
                    }
                    @Override
                    public void onLoaded(boolean success, Bitmap bitmap) {
                        if (CircleImageView.this.userInfo == userInfo) {
                            // The name stays hidden only after a successful non-file load. A
                            // failure, or any file URL, shows the short name again.
                            nameText = (success && !url.startsWith("file://")) ? "" : userInfo.getShortName(getContext());
                            invalidate();
                        }
                    }
                })
                ) {
                    downloading = true;
                }
    		}
    	} else {
            // An empty URL always takes the fallback, which also makes the short name show.
            downloading = true;
        }
    	
    	if (downloading) {
    		if (userInfo != null) {
				displayName = userInfo.getShortName(getContext());

    			// Keyed by avatar image name, so the bitmap isn't decoded again while it is
    			// already shown.
    			if (!getCurrentUrl().equals(userInfo.getAvatarImageName(getContext()))) {
    				if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
    				setImageBitmap(userInfo.getAvatarBitmap(getContext(), true));
    				if (url.length() == 0) { setCurrentUrl(userInfo.getAvatarImageName(getContext())); }
    			}
    		}
		}
        // Redraws only when the text changes.
        if (!displayName.equals(nameText)) {
            nameText = displayName;
            invalidate();
        }
	}
	
	
	public void setMessageImage(Message2 message, int maxSize, boolean sync) {
        isTeamImage = false;
		boolean downloading = true;
        messageInfo = message;

        // Videos keep their layout size and show an unmasked thumbnail. Images are resized and
        // masked.
        boolean isVideo = (message.contentType == Message2.MessageType.VIDEO);

        if (!isVideo) {
            Message2.ImageInfo2 info = message.getImageInfo();
            if (layoutParams == null) {
                layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

                layoutParams.gravity = Gravity.CENTER;
            }
            // With hasLength the stored size is halved and converted from dp. Otherwise it is
            // multiplied by the screen density, so at density 2 a 200 by 100 image becomes 400 by
            // 200 px.
            if (info.hasLength) {
                layoutParams.width = DisplayUtils.dip2px(getContext(), info.width / 2);
                layoutParams.height = DisplayUtils.dip2px(getContext(), info.height / 2);
            } else {
                layoutParams.width = (int) (info.width * getContext().getResources().getDisplayMetrics().density);
                layoutParams.height = (int) (info.height * getContext().getResources().getDisplayMetrics().density);
            }
            // If either side exceeds maxSize in px, the longer side is clamped and the other is
            // scaled by the aspect ratio. With maxSize 150 dp (300 px), the 400 by 200 example
            // becomes 300 by 150.
            if (layoutParams.width > DisplayUtils.dip2px(getContext(), maxSize)
                    || layoutParams.height > DisplayUtils.dip2px(getContext(), maxSize)) {
                if (layoutParams.width > layoutParams.height) {
                    layoutParams.width = DisplayUtils.dip2px(getContext(), maxSize);
                    layoutParams.height = (int) ((float) info.height / info.width * layoutParams.width);
                } else {
                    if (layoutParams.height > DisplayUtils.dip2px(getContext(), maxSize)) {
                        layoutParams.height = DisplayUtils.dip2px(getContext(), maxSize);
                        layoutParams.width = (int) ((float) info.width / info.height * layoutParams.height);
                    }
                }
            }

            setLayoutParams(layoutParams);
        }

        setShowCircle(!isVideo);
        // Video thumbnails get a URL built from the thumb name. Images use the message's own URL,
        // with the image path as the hint.
        String url = (message == null ? "" : (isVideo ? LoginSession.getInstance().buildPhotoUrl(message.getVideoInfo().getThumbName()) : message.getImageUrl()));
        String urlHint = (message == null ? "" : (isVideo ? message.getVideoInfo().getThumbName() : message.getImageInfo().path));
    	if (url.length() > 0) {
    		if (!getCurrentUrl().equals(url)) {
    			setCurrentUrl(url);
    			ImageDownloader d = ImageDownloader.getInstance();
    			d.setDownloadMode(ImageDownloader.DownloadMode.NO_DOWNLOADED_DRAWABLE);
    			
    			if (ImageDownloader.getInstance().display(url, urlHint, this, sync)) {
    				downloading = false;
    			}
    		} else {
    			downloading = false;
    		}
    	}
    	// The fallback is the video default or the photo placeholder, each keyed by its drawable
    	// name.
    	if (downloading) {
            if (isVideo) {
                if (!getCurrentUrl().equals("ic_small_video_default")) {
                    if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
                    setImageResource(R.drawable.ic_small_video_default);
                    if (url.length() == 0) { setCurrentUrl("ic_small_video_default"); }
                }
            } else {
                if (!getCurrentUrl().equals("photo_placeholder")) {
                    if (url.length() == 0) { ImageDownloader.cancelDisplay(this); }
				    setImageResource(R.drawable.photo_placeholder);
                    if (url.length() == 0) { setCurrentUrl("photo_placeholder"); }
                }
            }
    	}
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!TextUtils.isEmpty(nameText)) {
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(3);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            Rect textRect = new Rect();
            // Text height is one third of the canvas, and the measured bounds centre it
            // horizontally.
            textPaint.setTextSize(canvas.getHeight() / 3);
            textPaint.getTextBounds(nameText, 0, nameText.length(), textRect);
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // Centres the font's top-to-bottom span vertically and turns it into a baseline. With
            // height 90, top -30 and bottom 8, the baseline is (90 - 8 - 30) / 2 + 30 = 56.
            int top = (canvas.getHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            canvas.drawText(nameText,canvas.getWidth() / 2 - textRect.width() / 2, top, textPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each flag is cleared before its call is repeated, so a call that still sees a zero size
        // can set it again.
        if (pendingUserImage) {
            pendingUserImage = false;
            setUserImage(userInfo);
        }
        if (pendingAppImage) {
            pendingAppImage = false;
            setAppImage(appInfo);
        }
    }
}
