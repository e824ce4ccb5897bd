/*
 * Shows one image URL in a full-screen dialog and reports taps through ImagePreviewListener.
 * onCreate inflates the views, sizes the drawee view to the screen minus margins, and attaches a
 * Fresco controller. The controller's listener reveals the hidden close button once the final
 * image arrives, and dismisses the dialog if loading fails. onClick dismisses on any tap; a tap
 * anywhere except the close button also reports onImageClick, and every tap then reports onClose.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public final class ImagePreviewDialog extends Dialog implements
		View.OnClickListener {
	private ImagePreviewListener listener;
	private String imageUrl;

	private FrameLayout container;
	private SimpleDraweeView imageView;
	private TextView closeButton;

	public interface ImagePreviewListener {
		void onImageClick();

		void onClose();
	}

	public ImagePreviewDialog(Context context, String url,
			ImagePreviewListener listener) {
		// The listener may be null; onClick checks it before each callback.
		super(context, R.style.pushingFullScreenDialog);
		this.listener = listener;
		this.imageUrl = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_transparent_image);

		container = (FrameLayout) findViewById(R.id.dialog_layout_webp);
		imageView = (SimpleDraweeView) findViewById(R.id.image_view_webp);
		closeButton = (TextView) findViewById(R.id.button_close);

		// The close button stays hidden until onFinalImageSet gets non-null image info, so the
		// user cannot close early from it; tapping the image or container still closes.
		closeButton.setVisibility(View.INVISIBLE);
		container.setOnClickListener(this);
		imageView.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		// The image is the display width minus 10dp and the display height minus 80dp, each
		// converted with dip2px. If dip2px gives 30 px for 10dp, a 1080 px wide display yields a
		// 1050 px wide image.
		int width = wm.getDefaultDisplay().getWidth()
				- DisplayUtils.dip2px(getContext(), 10);
		int height = wm.getDefaultDisplay().getHeight()
				- DisplayUtils.dip2px(getContext(), 80);

		imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

		Uri uri = Uri.parse(imageUrl);
		// This local listener hides the listener field inside onCreate, so here "listener" means
		// the Fresco controller listener, not the ImagePreviewListener.
		BaseControllerListener listener = new BaseControllerListener() {

			@Override
			public void onFinalImageSet(String id, @Nullable Object imageInfo,
					@Nullable Animatable animatable) {
				ImageInfo info = (ImageInfo) imageInfo;
				if (info != null) {
					QualityInfo quality = info.getQualityInfo();
					FLog.d(ImagePreviewDialog.class, "Final image received! " + "Size %d x %d, "
							+ "Quality level %d, good enough: %s, full quality: %s",
							info.getWidth(), info.getHeight(),
							quality.getQuality(),
							quality.isOfGoodEnoughQuality(),
							quality.isOfFullQuality());
					// Show the close button only once the image is loaded
					closeButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onIntermediateImageSet(String id,
					@Nullable Object imageInfo) {
				FLog.d("Intermediate image received", null);
			}

			private void showFinalImage(@Nullable ImageInfo imageInfo) {
				if (imageInfo != null) {
					QualityInfo quality = imageInfo.getQualityInfo();
					FLog.d("Final image received! " + "Size %d x %d",
							"Quality level %d, good enough: %s, full quality: %s",
							imageInfo.getWidth(), imageInfo.getHeight(),
							quality.getQuality(),
							quality.isOfGoodEnoughQuality(),
							quality.isOfFullQuality());
					closeButton.setVisibility(View.VISIBLE);
				}
			}

			private void logIntermediate() {
				FLog.d("Intermediate image received", null);
			}

			@Override
			public void onFailure(String id, Throwable throwable) {
				// Dismissing on failure only closes the dialog; no ImagePreviewListener callback
				// runs on this path.
				FLog.e(getClass(), throwable, "Error loading %s", id);
				dismiss();
			}
		};
		AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
				.setUri(uri)
				.setAutoPlayAnimations(true)
				.setControllerListener(listener)
				.build();
		imageView.setController(controller);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v != closeButton) {
			if (listener != null) {
				listener.onImageClick();
			}
		}
		if (listener != null) {
			listener.onClose();
		}
	}

}
