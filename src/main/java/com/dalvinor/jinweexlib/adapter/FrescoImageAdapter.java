/*
 * Loads images for Weex image views through the Fresco pipeline, doing all the work in one
 * runnable posted to the UI thread. For a GestureImageView it first fetches an optional
 * placeholder, masks it to the hierarchy's corner radius or a circle, and installs it as the
 * placeholder image. It then gives that view a Drawee controller whose listener sets the view's
 * ready flag. Any other ImageView gets the decoded bitmap directly, and a weak map of the last URL
 * requested per view makes sure only the newest request's result is shown. An empty or blank URL
 * clears both the view and its map entry.
 */
package com.dalvinor.jinweexlib.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.internal.Preconditions;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dalvinor.jinweexlib.componentView.GestureImageView;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import jp.wasabeef.fresco.processors.BlurPostprocessor;
import jp.wasabeef.fresco.processors.CombinePostProcessors;

import java.util.Map;
import java.util.WeakHashMap;

public final class FrescoImageAdapter implements IWXImgLoaderAdapter {

	/**
	 * Holds the latest URL requested for each plain ImageView. The weak keys let discarded views
	 * be garbage-collected without an explicit remove. Example: if A then B is requested and A's
	 * result arrives last, the map holds B, so A is dropped.
	 */
	private final Map<ImageView, String> mRequestedUrls = new WeakHashMap<>();

	@Override
	public final void setImage(final String url, final ImageView view,
							   WXImageQuality quality, final WXImageStrategy strategy) {
		// The zero delay only queues the runnable on the UI thread, and every view and hierarchy
		// access below relies on running there.
		WXSDKManager.getInstance().postOnUiThread(new Runnable() {

			@Override
			public final void run() {
				// Layout params are required because the placeholder mask takes its pixel size
				// from their width and height.
				if (view != null && view.getLayoutParams() != null) {
					ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder().build();
					//placeHolder
					if(view instanceof GestureImageView) {
						// The placeholder is fetched only when one is given and it differs from
						// the main URL, so the same image is not loaded twice.
						if (null != strategy && !TextUtils.isEmpty(strategy.placeHolder) && !strategy.placeHolder.equals(url)) {
							ImageRequest phImageRequest = ImageRequestBuilder
									.newBuilderWithSource(Uri.parse(strategy.placeHolder))
									.setImageDecodeOptions(decodeOptions)
									.setAutoRotateEnabled(true)
									.setLocalThumbnailPreviewsEnabled(true)
									.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
									.setProgressiveRenderingEnabled(false)
									.build();
							// The UI-thread immediate executor delivers the result on the UI
							// thread, so the hierarchy can be changed directly inside the
							// callback.
							Fresco.getImagePipeline()
									.fetchDecodedImage(phImageRequest, new Object())
									.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
										@Override
										public final void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
											CloseableReference<CloseableImage> imageReference = dataSource.getResult();

											if (imageReference != null) {
												try {
													// checkState throws if the reference is already
													// closed; the finally block still closes it.
													Preconditions.checkState(CloseableReference.isValid(imageReference));
													CloseableImage image = imageReference.get();
													if (image instanceof CloseableStaticBitmap) {
														CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) image;
														Bitmap mBitmap = closeableStaticBitmap.getUnderlyingBitmap();

														// This cast requires every GestureImageView to also
														// be a SimpleDraweeView.
														final GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) view).getHierarchy();
														//根据圆角参数新建Bitmap  并创建Canvas  新建抗锯齿画笔
														RoundingParams roundingParams = hierarchy.getRoundingParams();

														if (roundingParams != null) {
															// Bitmap.createBitmap throws for non-positive sizes,
															// so these must be exact pixel sizes rather than
															// MATCH_PARENT or WRAP_CONTENT.
															int width = view.getLayoutParams().width;
															int height = view.getLayoutParams().height;

															float[] cornersRadii = roundingParams.getCornersRadii();
															// Only the first radius value is used, for all four
															// corners; radii starting with 12 give a 12px
															// rounded rectangle, and no radii gives 0, which
															// means a circle.
															int cornerRadius = cornersRadii != null ? (int) cornersRadii[0] : 0;
															Paint paint = new Paint();
															Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
															Canvas canvas = new Canvas(output);

															Rect rect = new Rect(0, 0, width, height);
															RectF rectF = new RectF(rect);
															paint.setAntiAlias(true);
															// The canvas is cleared to transparent, then the
															// mask shape is painted opaque white so SRC_IN has
															// an alpha shape to clip against.
															canvas.drawARGB(0, 0, 0, 0);
															paint.setColor(Color.WHITE);
															if (cornerRadius > 0){
																canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
															} else {
																// A zero radius falls back to a circle whose radius
																// is half the width, e.g. 50 for a 100px-wide view.
																canvas.drawCircle(width / 2, width / 2, width / 2, paint);
															}


															paint.setStyle(Paint.Style.FILL);
															// SRC_IN is set only after the mask is drawn, so the
															// bitmap drawn next keeps its pixels only where the
															// mask is opaque.
															paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

															//canvas将原来的bitmap画在现在的bitmap（即output）上
															if (mBitmap != null) {
																// The whole source image is scaled into the view
																// rectangle, so its aspect ratio is not preserved.
																canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), rect, paint);
															}
															mBitmap = output;
														}
														// An unmasked bitmap is copied because it belongs to
														// the pooled reference closed in finally. The masked
														// output is a new bitmap, so it is used as is.
														hierarchy.setPlaceholderImage(new BitmapDrawable(roundingParams != null || mBitmap == null ? mBitmap : mBitmap.copy(Bitmap.Config.ARGB_8888, false)));
													}
												} finally {
													// Closing releases the pipeline's reference, which
													// is why nothing keeps the underlying bitmap past
													// this point.
													imageReference.close();
												}
											}
										}

										@Override
										public final void onFailureImpl(DataSource dataSource) {
											//nothing
										}
									}, UiThreadImmediateExecutorService.getInstance());
						}
					}

					// A whitespace-only URL counts as empty and takes the clearing branch.
					if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(url.trim())){
						// A protocol-relative URL starting with "//" gets "http:" put in front.
						Uri uri = Uri.parse(url.startsWith("//") ? "http:" + url : url);

						ImageRequest imageRequest = null;
						// Blur is applied only for a positive radius. Progressive rendering is on
						// in the blur branch and off otherwise.
						if (null != strategy && strategy.blurRadius > 0) {
							CombinePostProcessors.Builder processorsBuilder = new CombinePostProcessors.Builder();
							BlurPostprocessor blurProcessor = new BlurPostprocessor(view.getContext(), strategy.blurRadius);
							processorsBuilder.add(blurProcessor);
							CombinePostProcessors postprocessor = processorsBuilder.build();


							imageRequest = ImageRequestBuilder
									.newBuilderWithSource(uri)
									.setImageDecodeOptions(decodeOptions)
									.setAutoRotateEnabled(true)
									.setLocalThumbnailPreviewsEnabled(true)
									.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
									.setProgressiveRenderingEnabled(true)
									.setPostprocessor(postprocessor)
									.build();
						} else {
							imageRequest = ImageRequestBuilder
									.newBuilderWithSource(uri)
									.setImageDecodeOptions(decodeOptions)
									.setAutoRotateEnabled(true)
									.setLocalThumbnailPreviewsEnabled(true)
									.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
									.setProgressiveRenderingEnabled(false)
									.build();
						}

						// Gesture views are loaded through a controller instead of a direct
						// bitmap, and mRequestedUrls is not updated for them.
						if(view instanceof GestureImageView) {
							new StringBuilder("load: ").append(url);
							ControllerListener<ImageInfo> controllerListener =
									new BaseControllerListener<ImageInfo>() {

										@Override
										public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
											// Only the final image marks the view ready;
											// intermediate images are just logged.
											markFinalImageReady();
										}

										private void markFinalImageReady() {
											FLog.d("FrescoImageAdapter", "Final image received");
											((GestureImageView)view).setImageReady(true);
										}

										private void logIntermediateImage() {
											FLog.d("FrescoImageAdapter", "Intermediate image received");
										}

										@Override
										public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
											logIntermediateImage();
										}

										@Override
										public void onFailure(String id, Throwable throwable) {
											// A failed load marks the view not ready, undoing any
											// earlier ready state.
											FLog.e(getClass(), throwable, "Error loading %s", id);
											((GestureImageView)view).setImageReady(false);
										}
									};

							// setImageRequest comes after setUri, so the built request with its
							// blur and decode settings is the one Fresco uses. Animated images
							// will not start playing on their own.
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setAutoPlayAnimations(false)
									.setControllerListener(controllerListener)
									.setUri(uri)
									.setImageRequest(imageRequest)
									.build();

							((GestureImageView)view).setController(controller);

						} else {
							// The URL is recorded before fetching so the callback can tell whether
							// it is still the latest request for this view.
							mRequestedUrls.put(view, url);
							Fresco.getImagePipeline().fetchDecodedImage(imageRequest, new Object())
									.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
												   @Override
												   public final void onFailureImpl(DataSource dataSource) {

												   }

												   @Override
												   public final void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
													   CloseableReference<CloseableImage> imageReference = dataSource.getResult();

													   if (imageReference != null) {
														   try {
															   Preconditions.checkState(CloseableReference.isValid(imageReference));
															   CloseableImage image = imageReference.get();
															   if (image instanceof CloseableStaticBitmap) {
																   CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) image;
																   Bitmap mBitmap = closeableStaticBitmap.getUnderlyingBitmap();
																   // A stale result, or one whose entry was removed or
																   // collected, fails this check and is not shown.
																   if (url.equals(mRequestedUrls.get(view))) {
																	   // The bitmap is copied because the underlying one is
																	   // released when the reference closes in finally.
																	   view.setImageBitmap(mBitmap.copy(Bitmap.Config.ARGB_8888, false));
																   }
															   }
														   } finally {
															   imageReference.close();
														   }
													   }
												   }
											   }
											, UiThreadImmediateExecutorService.getInstance());
						}
					} else {
						// Removing the entry makes any result still in flight for this view fail
						// the URL check, so it cannot overwrite the cleared image.
						mRequestedUrls.remove(view);
						view.setImageBitmap(null);
					}
				}
			}

		}, 0);
	}
}
