/*
 * Runs a screen for composing a moment from text, images, one recorded video or a passed-in web
 * link, plus tags, visibility and location, and hands the finished Moment to a presenter. The
 * momentData object built in onCreateView is the shared state: dialogs, click listeners, activity
 * results and worker threads all change it. Worker threads reach it only by posting back through
 * the handler. Photos and videos are processed off the main thread, then attached on the main
 * thread; submitMoment fixes the attachment type, time and text before publishing. A global layout
 * listener infers soft keyboard visibility from how much the root layout shrinks, and uses that to
 * switch between the system keyboard and the emoji panel. The presenter bound through accept is
 * started in onStart and detached in onDestroy.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.helper.EmojiHelper;
import com.dalvinor.momentslibrary.moments.helper.TextFormatter;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.StringPair;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.Visibility;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.views.AttachmentImageGridView;
import com.dalvinor.momentslibrary.moments.views.AttachmentLinkView;
import com.dalvinor.momentslibrary.moments.views.FacesFragment;
import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.FileUtils;
import com.dalvinor.momentslibrary.utils.LogUtils;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.photo.PhotoPickerActivity;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the MediaPlayer and SurfaceHolder callbacks so the preview SurfaceView's lifecycle
 * drives video playback, and ViewConsumer so a presenter can be handed in.
 */
public class MomentAddFragment extends Fragment implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback,
		MomentAddContract.ViewConsumer {
	@SuppressWarnings("unused")
	private static String logTag = "MomentAddFragment";

	/**
	 * The object handed in must be a MomentAddContract.View2. It has to arrive before onStart,
	 * which calls presenter.start.
	 */
	@Override
	public final void accept(MomentAddContract.View2 newPresenter) {
		this.bindPresenter(newPresenter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.moment_add_fragment_menu, menu);
	}

	/**
	 * Only the publish item is handled here and reports true; every other item goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_publish_moment) {
			submitMoment();
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * With no text and no attachment, this only shows an info dialog whose single button dismisses
	 * it, and nothing is published. Otherwise the moment is finalised and published, and the
	 * activity closes.
	 */
	private void submitMoment() {
		if (!this.hasContent()) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(null);
			dialog.setMessage(this.getString(R.string.string_confirm_input_add_moment));
			String okLabel = this.getString(R.string.string_ok);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.show();
		} else {
			//按附件设置类型，链接类型保持不变。
			if (momentData.attachmentType != Attachment.AttachmentType.LINK) {
				// videoPath is set as soon as a recording comes back, before the copy thread has
				// added the attachment, so VIDEO is chosen here even if that attachment is not in
				// the list yet. If the moment holds only images, for example two photos, the type
				// becomes IMAGE; with nothing attached it becomes NONE.
				if (videoPath != null) {
					momentData.attachmentType = Attachment.AttachmentType.VIDEO;
				} else if (momentData.getAttachments().size() > 0) {
					momentData.attachmentType = Attachment.AttachmentType.IMAGE;
				} else {
					momentData.attachmentType = Attachment.AttachmentType.NONE;
				}
			}

			//使用客户端当前时间。
			momentData.createTime = new Date();
			// The same blank-line collapsing is used in hasContent, so the text that passed the
			// check is the text that gets stored.
			momentData.content = TextFormatter.collapseBlankLines(contentEdit.getText().toString());

			// The hosting activity is finished right after publish returns, and reports RESULT_OK
			// to whoever started it.
			presenter.publish(momentData);

			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.getClass().getName();
		new StringBuilder("onActivityResult：").append(data);
		LogUtils.info();
		// Results other than RESULT_OK are ignored, so a cancelled camera capture leaves cameraUri
		// as it was.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 10001) {
				// The picker returns a serializable list of file paths. Each path is processed on
				// its own thread, so the attachments are added in the order the threads finish,
				// not necessarily the order they were selected.
				List<String> selectedPhotoPathList = (List<String>) data.getSerializableExtra("photoPickerList");
				for (int i = 0; i < selectedPhotoPathList.size(); i++) {
					File photo = new File(selectedPhotoPathList.get(i));
					processImage(Uri.fromFile(photo));
				}
			}

			if (requestCode == 10000) {
				Uri photoUri;
				// When the capture result carries no data Uri, the photo is read from cameraUri,
				// which was set when the capture started. cameraUri is cleared once it is used.
				if ((data == null) || (data.getData() == null)) {
					photoUri = cameraUri;
					cameraUri = null;
				} else {
					Uri uri = data.getData();
					// A returned Uri that cannot be resolved to a file path produces a toast, and
					// nothing is attached.
					String filePath = FileUtils.getFilePathFromUri(getActivity(), uri);
					if (filePath == null) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.string_cannot_open_file),
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						photoUri = uri;
					}
				}
				processImage(photoUri);
			}
			if (requestCode == 10002) {
				// The duration extra defaults to 0 ms when it is missing.
				String v = data.getStringExtra("videoPath");
				String t = data.getStringExtra("ThumbnailPath");
				final int ms = data.getIntExtra("videoTime", 0);
				this.processVideo(v, t, ms);
			}
		}
	}

	/**
	 * Paths are stored at once on the calling thread. The worker then hashes the video and the
	 * thumbnail, copies both into the attachment's local files, marks the originals for deletion
	 * when the VM exits, and posts attachVideo to the main thread. When the video hash is null or
	 * any step throws, no attachment is added.
	 */
	private void processVideo(String v, String t, final int ms) {
		this.videoPath = v;
		this.thumbnailPath = t;
		Thread thread = new Thread() {
			VideoAttachment attachment;

			@Override
			public void run() {
				File sourceFile = new File(videoPath);
				File thumbFile = new File(thumbnailPath);

				try {
					String fileHash = Md5Util.md5File(sourceFile.getPath());
					String imageHash = Md5Util.md5File(thumbFile.getPath());
					if (fileHash != null) {
						long fileSize = sourceFile.length();
						// The attachment is keyed by the moment's uniqueId and both file hashes,
						// and carries the size in bytes and the duration in milliseconds.
						attachment = new VideoAttachment(momentData.uniqueId, fileHash, imageHash, fileSize, ms);
						FileUtils.copyFile(sourceFile, attachment.getLocalFile());
						sourceFile.deleteOnExit();

						FileUtils.copyFile(thumbFile, attachment.getLocalImage());
						thumbFile.deleteOnExit();

						handler.post(new Runnable() {
							@Override
							public void run() {
								attachVideo();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs on the main thread. It hides the image grid and shows the delete button and the
			// preview SurfaceView. Making the surface visible creates it, which brings the surface
			// callbacks below into play.
			private void attachVideo() {
				if (attachment != null) {
					momentData.attachmentType = Attachment.AttachmentType.VIDEO;
					momentData.getAttachments().add(attachment);
					attachmentGrid.setVisibility(View.GONE);

					//显示删除按钮。
					deleteVideoButton.setVisibility(View.VISIBLE);
					previewView.setVisibility(View.VISIBLE);
				}
			}
		};
		thread.start();
	}

	//图片处理，加载图片，修正图片方向并压缩略图。
	private void processImage(Uri uri) {
		// The file path and the picture's rotation in degrees are read on the calling thread.
		// Decoding, scaling, rotating, compressing and hashing all happen on the worker.
		final String filePath = FileUtils.getFilePathFromUri(getActivity().getApplicationContext(), uri);
		final int degree = BitmapUtils.readPictureDegree(filePath);
		Thread thread = new Thread() {
			int width;
			int height;
			String fileHash = null;
			File outputFile = null;
			ImageAttachment imageAttachment;

			@Override
			public void run() {
				Bitmap bitmap = null;

				// srcSize is the shorter side of the source image, or 0 when its bounds could not
				// be read.
				BitmapFactory.Options options = BitmapUtils.decodeBounds(filePath);
				int srcSize = 0;
				if (options != null) {
					// 较短的一边
					srcSize = options.outWidth > options.outHeight ? options.outHeight : options.outWidth;
				}

				// Finds the smallest shift that brings the shorter side down to targetSize or
				// less. Example: srcSize 3000 and targetSize 1000 give 3000, then 1500, then 750,
				// so sampleSize is 2 and inSampleSize is 4. With srcSize 0 the loop stops at once
				// for any non-negative target.
				int sampleSize = 0;
				while (true) {
					int targetSize;
					if (options == null) {
						targetSize = BitmapUtils.computeTargetSize(MomentAddFragment.this.getActivity(), 1, 1);
					} else {
						targetSize = BitmapUtils.computeTargetSize(MomentAddFragment.this.getActivity(), options.outWidth, options.outHeight);
					}

					if ((srcSize >> sampleSize) <= targetSize) {
						break;
					}
					sampleSize++;
				}

				//读取并缩放图片。
				FileInputStream fis = null;
				{
					try {
						fis = new FileInputStream(new File(filePath));

						BitmapFactory.Options newOpts = new BitmapFactory.Options();
						// inSampleSize is 2 to the power sampleSize, so the decoder skips pixels
						// and never builds the full-resolution bitmap.
						newOpts.inSampleSize = (int) Math.pow(2.0D, sampleSize);
						newOpts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeStream(fis, null, newOpts);

						//宽高比大于2时，长边按宽高比放大。
						float k = Math.max(1f * bitmap.getWidth() / bitmap.getHeight(), 1f * bitmap.getHeight() / bitmap.getWidth());
						// k is the long-to-short side ratio. The box passed to scaleBitmap is 960
						// by 960, and when k is above 2 the long side of the box is stretched by
						// k. Example: a 1000 x 3000 bitmap has k = 3, so the box becomes 960 wide
						// and 2880 high.
						float b = 960.0F;
						float w = b;
						float h = b;
						if (k > 2.0f) {
							if (bitmap.getWidth() > bitmap.getHeight()) {
								w = b * k;
							} else {
								h = b * k;
							}
						}
						bitmap = BitmapUtils.scaleBitmap(bitmap, (int) w, (int) h);
					} catch (Exception e) {
					} finally {
						// The input stream is closed in finally whether decoding succeeded or not.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				//按图片方向旋转。
				if (bitmap != null) {
					// Rotation is applied after scaling, so it works on the smaller bitmap. A 90
					// or 270 degree turn swaps width and height, and that swap changes the
					// orientation test used for the hash suffix below.
					if (degree != 0) {
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						Matrix m = new Matrix();
						m.setRotate(degree);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
					}
				}
				if (bitmap != null) {
					// The image is written as JPEG at quality 75 into a temp file. If that file
					// cannot be opened, the worker returns without attaching anything.
					File file = ContextHolder.getInstance().createTempImageFile();
					FileOutputStream fos = null;
					try {
						// 创建FileOutputStream对象
						fos = new FileOutputStream(file);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						return;
					}
					// 压缩图片
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					try {
						fos.flush();
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					try {

						// The hash is taken from the written JPEG, then a suffix is chosen from
						// the final dimensions. A 1080 x 2400 portrait has k of about 2.22, which
						// is above 2, so it gets both portrait parts. A 2400 x 1080 landscape has
						// the same k, but that is not above 2.5, so it gets only the first
						// landscape part.
						fileHash = Md5Util.md5File(file.getPath());
						if (fileHash != null) {
							width = bitmap.getWidth();
							height = bitmap.getHeight();

							float k = Math.max(1f * width / height, 1f * height / width);
							if (width < height) {
								//竖图
								fileHash += "@256w";
								if (k > 2.0) {
									fileHash += "_512h_1e_1c";
								}
							} else {
								//横图
								fileHash += "@256h";
								if (k > 2.5) {
									fileHash += "_640w_1e_1c";
								}
							}

							// The attachment's local file is derived from the suffixed hash, and
							// the temp JPEG is renamed into that location.
							this.imageAttachment = new ImageAttachment(fileHash, width, height);

							//缓存重命名。
							outputFile = imageAttachment.getLocalFile();
							file.renameTo(outputFile);

							// Attaching is posted to the main thread because the attachment list
							// and the grid adapter are UI state.
							handler.post(new Runnable() {
								@Override
								public void run() {
									attachImage();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Adds the image to the moment and, once the grid has an adapter, redraws it so the
			// new thumbnail appears.
			private void attachImage() {
				if (this.imageAttachment != null) {
					momentData.attachmentType = Attachment.AttachmentType.IMAGE;
					momentData.getAttachments().add(this.imageAttachment);
					AttachmentImageGridView gridView = attachmentGrid;
					if (gridView.adapter != null) {
						gridView.adapter.notifyDataSetChanged();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * The tag icon is tinted with the primary colour while at least one tag is selected, and grey
	 * otherwise. The summary text falls back to the no-tags string when getTagNames is empty.
	 */
	public final void refreshTags() {
		if (momentData.getTagIds().size() > 0) {
			categoryIcon.setTinColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments));
		} else {
			categoryIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
		}

		String tagName = momentData.getTagNames();
		if (tagName.length() <= 0) {
			tagName = this.getString(R.string.string_no_tags);
		}
		categoryResult.setText(tagName);
	}

	/**
	 * The icon is highlighted for any visibility other than PUBLIC.
	 */
	public final void refreshVisibility() {
		if (momentData.visibility != Visibility.PUBLIC) {
			whoCanSeeIcon.setTinColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments));
		} else {
			whoCanSeeIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
		}
		whoCanSeeResult.setText(momentData.visibility.getFormattedString(getActivity()));
	}

	/**
	 * With a location set, the row is highlighted, shows the location's display text and offers
	 * the delete button. Without one, it shows the placeholder text and hides the button.
	 */
	public final void refreshLocation() {
		if (momentData.location != null) {
			locationIcon.setTinColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments));
			locationText.setText(momentData.location.toDisplayString());
			locationDeleteButton.setVisibility(View.VISIBLE);
		} else {
			locationIcon.setTinColor(getResources().getColor(R.color.colorGrayText));
			locationText.setText(getResources().getString(R.string.string_at_location));
			locationDeleteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists every configured tag name plus a trailing no-tags entry. Picking any entry first
	 * clears all selected tag ids, including those preselected from the intent or the grid, so
	 * this picker leaves at most one tag. Example: with 3 tags there are 4 items, and picking
	 * index 3 leaves no tag selected.
	 */
	public final void showTagPicker() {
		List<String> names = new ArrayList<>(MomentsConfig.getInstance().tags.size());
		for (int i = 0; i < MomentsConfig.getInstance().tags.size(); i++) {
			names.add(MomentsConfig.getInstance().tags.get(i).name);
		}

		String[] keys = new String[names.size() + 1];
		names.toArray(keys);
		keys[keys.length - 1] = this.getString(R.string.string_no_tags);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(null)
				.setItems(keys, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						momentData.getTagIds().clear();

						if (which < MomentsConfig.getInstance().tags.size()) {
							Tag showTag = MomentsConfig.getInstance().tags.get(which);
							momentData.getTagIds().add(showTag.id);
						}

						refreshTags();
					}
				}).create();

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	/**
	 * Offers three entries, mapped by index: 0 to PUBLIC, 1 to STRUCTURE and 2 to COMPANY. Any
	 * other index sets PUBLIC.
	 */
	private void showVisibilityDialog() {
		String[] keys = new String[]{
				Visibility.PUBLIC.getFormattedString(getActivity()),
				Visibility.STRUCTURE.getFormattedString(getActivity()),
				Visibility.COMPANY.getFormattedString(getActivity())
		};
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(null)
				.setItems(keys, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
							case 0:
								momentData.visibility = Visibility.PUBLIC;
								break;
							case 1:
								momentData.visibility = Visibility.STRUCTURE;
								break;
							case 2:
								momentData.visibility = Visibility.COMPANY;
								break;
							case 3:
								momentData.visibility = Visibility.USERS;
								break;
							case 4:
								momentData.visibility = Visibility.PRIVACY;
								break;
							default:
								momentData.visibility = Visibility.PUBLIC;
								break;
						}
						refreshVisibility();
					}
				}).create();

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	/**
	 * Does nothing if the mode is unchanged. Leaving face mode hides the panel and forces the soft
	 * keyboard up. Entering it only hides the keyboard; the emoji panel appears later, when
	 * layoutListener sees the keyboard go away while emojiMode is true.
	 */
	final void setFaceMode(boolean faceMode) {
		if (this.emojiMode != faceMode) {
			this.emojiMode = faceMode;
			faceButton.setVisibility(faceMode ? View.GONE : View.VISIBLE);
			keyboardButton.setVisibility(faceMode ? View.VISIBLE : View.GONE);
			if (!faceMode) {
				faceLayout.setVisibility(View.GONE);

				contentEdit.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) contentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			} else {
				this.hideKeyboard();
			}
		}
	}

	/**
	 * Uses the editor's window token, so it works whichever view currently has focus.
	 */
	public final void hideKeyboard() {
		((InputMethodManager) contentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		contentEdit.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) contentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Clearing faceFragment lets layoutListener build a new panel the next time face mode hides
	 * the keyboard. setFaceMode(false) then restores the buttons and hides the panel's container.
	 */
	private void removeFaceFragment() {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.remove(faceFragment);
		transaction.commit();
		faceFragment = null;
		this.hideKeyboard();
		this.setFaceMode(false);
	}

	/**
	 * Stays null until accept is called. onStart and onDestroy both dereference it.
	 */
	private MomentAddContract.View2 presenter;
	/**
	 * Created in onCreateView and changed by nearly every handler in this class. The attachment
	 * grid is bound to this same instance.
	 */
	Moment momentData;
	FacesFragment faceFragment;
	/**
	 * Holds layoutListener's last conclusion about the soft keyboard, so each show or hide
	 * transition is acted on only once.
	 */
	private boolean keyboardVisible = false;
	private boolean emojiMode = false;
	private EditText contentEdit;
	private RelativeLayout rootLayout;
	private LinearLayout locationSet;
	private LinearLayout visibleSet;
	private LinearLayout categorySet;
	private LinearLayout multiCategorySet;
	private GridView categoryGrid;
	private FrameLayout faceLayout;
	private ImageButton faceButton;
	private ImageButton keyboardButton;
	private LinearLayout keyboardToolbar;
	/**
	 * The root height at the first layout pass with a non-zero height, used as the keyboard-hidden
	 * baseline.
	 */
	private int rootHeight;
	AttachmentImageGridView attachmentGrid;
	private AttachmentLinkView linkView;

	/**
	 * Shared by several views and dispatched on view identity. A view that matches no branch, such
	 * as keyboardToolbar, does nothing.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			if (view == locationSet) {
				// Picking a location is delegated to the SDK delegate, and nothing happens when no
				// delegate is set. A result whose city, name and address are all null is ignored,
				// which keeps the previous location.
				if (MomentsSdk.getInstance().delegate != null) {
					MomentsSdk.getInstance().delegate.onPickLocation(MomentAddFragment.this.getActivity(), new MomentsSdk.ResultCallback() {
						@Override
						public void onItemResult(GeoLocation location) {
							if (location.city == null && location.name == null && location.address == null) {
								return;
							}

							momentData.location = location;

							refreshLocation();
						}
					});
				}
			} else if (view == locationDeleteButton) {
				momentData.location = null;
				refreshLocation();
			} else if (view == visibleSet) {         // 可见
				// Builds the same three-entry dialog, with the same index mapping, as
				// showVisibilityDialog.
				AlertDialog visibilityDialog = new AlertDialog.Builder(getActivity())
						.setTitle(null).setItems(new String[]{Visibility.PUBLIC.getFormattedString(MomentAddFragment.this.getActivity()), Visibility.STRUCTURE.getFormattedString(MomentAddFragment.this.getActivity()), Visibility.COMPANY.getFormattedString(MomentAddFragment.this.getActivity())},
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										switch (which) {
											case 0:
												momentData.visibility = Visibility.PUBLIC;
												break;
											case 1:
												momentData.visibility = Visibility.STRUCTURE;
												break;
											case 2:
												momentData.visibility = Visibility.COMPANY;
												break;
											case 3:
												momentData.visibility = Visibility.USERS;
												break;
											case 4:
												momentData.visibility = Visibility.PRIVACY;
												break;
											default:
												momentData.visibility = Visibility.PUBLIC;
												break;
										}
										refreshVisibility();
									}
								}).create();

				visibilityDialog.getWindow().setGravity(Gravity.BOTTOM);
				visibilityDialog.show();
			} else if (view == faceButton) {
				setFaceMode(true);
			} else if (view == keyboardButton) {
				setFaceMode(false);
			} else if (view == deleteVideoButton) {
				// Clearing videoPath makes submitMoment no longer choose VIDEO. The whole
				// attachment list is cleared because the video option is offered only while the
				// moment has no attachments, and the grid stays hidden while a video is shown.
				thumbnailPath = null;
				videoPath = null;
				stopVideoPreview();
				momentData.getAttachments().clear();
				if (attachmentGrid.adapter != null) {
					attachmentGrid.adapter.notifyDataSetChanged();
				}
				attachmentGrid.setVisibility(View.VISIBLE);
				deleteVideoButton.setVisibility(View.GONE);
				previewView.setVisibility(View.GONE);
			} else if (view == categorySet) {
				showTagPicker();
			}
		}
	};

	//拍照输出地址
	private Uri cameraUri = null;
	// 添加图片或小视频的选择对话框。
	private final View.OnClickListener addImageListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			String[] imageSource;
			// The video option is offered only when the moment has no attachments, so a video is
			// never mixed with images. With one or more images attached, only the library and
			// camera entries are listed.
			if (momentData.getAttachments().size() == 0) {
				imageSource = new String[3];
				imageSource[0] = getResources().getString(R.string.string_add_image_from_lib);
				imageSource[1] = getResources().getString(R.string.string_add_image_from_camera);
				imageSource[2] = getResources().getString(R.string.string_add_small_video);
			} else {
				imageSource = new String[2];
				imageSource[0] = getResources().getString(R.string.string_add_image_from_lib);
				imageSource[1] = getResources().getString(R.string.string_add_image_from_camera);
			}
			android.app.AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setItems(imageSource, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (which == 0) {
								Intent intent = new Intent(getActivity(), PhotoPickerActivity.class);
								// The picker may return only as many photos as keep the total at
								// 9. Example: with 4 attached, maxCount is 5.
								int maxNum = 9 - momentData.getAttachments().size();
								intent.putExtra("maxCount", maxNum);
								intent.putExtra("disableUseSource", true);
								startActivityForResult(intent, 10001);
							}
							if (which == 1) {
								//处理拍照逻辑。
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
								String timeStamp = sdf.format(new Date());
								// The camera writes to a timestamp-named file. Its Uri is kept in
								// cameraUri and saved in the instance state so the result handler
								// can find the photo even if this fragment is recreated meanwhile.
								File file = ContextHolder.getInstance().createFile(timeStamp, ".jpg");
								cameraUri = Uri.fromFile(file);
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
								intent.putExtra("outputFormat",
										Bitmap.CompressFormat.JPEG.toString());
								startActivityForResult(intent, 10000);
							}
							if (which == 2) {
								//处理录像逻辑。
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
								String timeStamp = sdf.format(new Date());
								// The video and its thumbnail get paths that share one timestamp
								// and differ only in extension.
								String vDir = ContextHolder.getInstance().createFilePath(timeStamp, ".mp4");
								String tDir = ContextHolder.getInstance().createFilePath(timeStamp, ".jpg");
								VideoRecorderActivity.start(com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddFragment.this, vDir, tDir);
							}
						}
					}).create();
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.show();
		}
	};

	/**
	 * Collects the local file path of every attachment, casting each one to ImageAttachment, so it
	 * relies on the list holding only images while the grid is showing. The full list and the
	 * tapped index go to the delegate.
	 */
	private final AttachmentImageGridView.ImageClickListener imageClickListener = new AttachmentImageGridView.ImageClickListener() {
		@Override
		public final void onImageClick(int position) {
			if (MomentAddFragment.this.momentData != null) {
				if (MomentsSdk.getInstance().delegate != null) {
					ArrayList<String> uriList = new ArrayList<>();

					for (int i = 0; i < MomentAddFragment.this.momentData.getAttachments().size(); i++) {
						ImageAttachment imageAttachment = (ImageAttachment) MomentAddFragment.this.momentData.getAttachments().get(i);
						uriList.add(imageAttachment.getLocalFile().getPath());
					}
					MomentsSdk.getInstance().delegate.onShowImages(MomentAddFragment.this.getActivity(), null, uriList, position);
				}
			}
		}
	};
	/**
	 * Created with this fragment on the main thread. The worker threads in processImage and
	 * processVideo post their attach steps here.
	 */
	public Handler handler = new Handler();

	/**
	 * Multi-select grid of the configured tags. Building the adapter also sizes the grid and
	 * installs its click listener, so it needs categoryGrid and an attached activity.
	 */
	final class TagAdapter extends BaseAdapter {

		List<Tag> tags = MomentsConfig.getInstance().tags;
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		private final class ViewHolder {
			private TextView nameView;
			private int position;
		}

		private final class GridLayoutInfo {
			public int itemWidth = 0;
			public int columns = 0;
		}

		/**
		 * spaceWidth is 0, so every spacing term drops out. An exact fit keeps minItemWidth. A
		 * remainder of at least half an item keeps the column count and widens the items; a
		 * smaller one adds a column and narrows them. Example: 1068 px with min 300 gives
		 * remainder 168, so 3 columns of 344. 1000 px gives remainder 100, so 4 columns of 275.
		 */
		private GridLayoutInfo computeGridLayout(int windowWidth, int minItemWidth) {
			GridLayoutInfo info = new GridLayoutInfo();
			int spaceWidth = 0;
			windowWidth -= spaceWidth;
			int itemWidth;
			int columns;
			int remainder = windowWidth % minItemWidth;
			if (remainder == 0) {
				columns = windowWidth / minItemWidth;
				itemWidth = minItemWidth;
			} else if (remainder >= minItemWidth / 2) {
				columns = windowWidth / minItemWidth;
				itemWidth = minItemWidth + (minItemWidth - remainder) / columns;
			} else {
				columns = windowWidth / minItemWidth + 1;
				itemWidth = minItemWidth - remainder / columns;
			}

			info.columns = columns;
			info.itemWidth = itemWidth - (columns + 1) * spaceWidth / columns;
			return info;
		}

		public TagAdapter() {
			GridLayoutInfo info = this.computeGridLayout(getActivity().getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dpToPx(getActivity(), 12.0F), DensityUtils.dpToPx(getActivity(), 100.0F));

			//计算行数。
			int line = this.tags.size() % info.columns == 0 ? this.tags.size() / info.columns : this.tags.size() / info.columns + 1;
			// The row count is the tag count divided by the columns, rounded up, with a minimum of
			// 1. Example: 7 tags in 3 columns gives 3 rows, so the grid height is 3 x (40 + 4) dp.
			line = line == 0 ? line + 1 : line;
			int rowsHeight = line * DensityUtils.dpToPx(getActivity(), 40.0F);
			int spacingHeight = line * DensityUtils.dpToPx(getActivity(), 4.0F);
			int gridHeight = rowsHeight + spacingHeight;

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridHeight);
			layoutParams.gravity = Gravity.CENTER;
			categoryGrid.setLayoutParams(layoutParams);
			categoryGrid.setNumColumns(info.columns);
			categoryGrid.setGravity(Gravity.CENTER);
			categoryGrid.setHorizontalSpacing(0);
			categoryGrid.setVerticalSpacing(0);
			categoryGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

			//添加网格点击事件监听器，更新标签选择状态。
			categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping toggles the tag's id in the selection, then refreshes the adapter so
					// getView redraws each tag's selected state.
					Tag tag = TagAdapter.this.tags.get(position);

					//如果已经包含，再删除。
					if (momentData.getTagIds().contains(tag.id)) {
						// Boxing to Long makes this List.remove(Object), so the id is removed by
						// value.
						momentData.getTagIds().remove(new Long(tag.id));
					} else {
						momentData.getTagIds().add(new Long(tag.id));
					}

					//更新分类状态。
					TagAdapter.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return this.tags.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null. The click listener and getView read the tags list directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a row and its holder only when there is no view to recycle. Recycled views
			// reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.view_moment_add_tag, null);
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.text_view_tag_name);
				convertView.setTag(holder);
			}

			Tag tag = this.tags.get(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.position = position;
			holder.nameView.setText(tag.name);
			// The selected state is recomputed on every bind from the moment's tag ids, so
			// recycled rows never keep a stale selection.
			holder.nameView.setSelected(MomentAddFragment.this.momentData.getTagIds().contains(tag.id));

			return convertView;
		}
	}

	/**
	 * Playback is set to loop, so nothing is done here.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	SurfaceView previewView;
	ImageButton deleteVideoButton;

	/**
	 * Only stores the holder. Playback is set up in surfaceChanged, which the surface calls after
	 * it is created.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		surfaceHolder = holder;
	}

	/**
	 * Stops any current playback, then resets the player that is kept between previews and points
	 * it at the video file. The input stream can be closed once setDataSource has taken its file
	 * descriptor.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = holder;
		this.stopVideoPreview();

		if (videoPath != null) {

			if (this.mediaPlayer == null) {
				this.mediaPlayer = new MediaPlayer();
				this.mediaPlayer.setOnCompletionListener(this);
			}

			try {
				this.mediaPlayer.reset();
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				File file = new File(videoPath);
				FileInputStream fis = new FileInputStream(file);
				try {
					this.mediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
				this.mediaPlayer.setDisplay(surfaceHolder);
				this.mediaPlayer.setLooping(true);
				this.mediaPlayer.prepare();
				this.mediaPlayer.seekTo(0);
				this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						MomentAddFragment.this.mediaPlayer.start();
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder and stopping the player keeps the player from drawing to a surface
		// that no longer exists.
		surfaceHolder = null;
		this.stopVideoPreview();
	}

	MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	//视频缩略图，视频预览等
	String thumbnailPath;
	/**
	 * Non-null once a recording has come back, and cleared by the delete button. It decides both
	 * whether a preview plays and the VIDEO type at submit.
	 */
	String videoPath;
	private TextView whoCanSeeResult;
	private TextView categoryResult;
	private ImageButton locationDeleteButton;
	private ColorImageView locationIcon;
	private TextView locationText;
	private ColorImageView whoCanSeeIcon;
	private TextView whoCanSeeLabel;
	private TextView categoryLabel;
	private ColorImageView categoryIcon;

	private void startVideoPreview() {

		if (videoPath != null) {

			if (this.mediaPlayer == null) {
				this.mediaPlayer = new MediaPlayer();
				this.mediaPlayer.setOnCompletionListener(this);
			}

			try {
				this.mediaPlayer.reset();
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				File file = new File(videoPath);
				FileInputStream fis = new FileInputStream(file);
				this.mediaPlayer.setDataSource(fis.getFD());
				this.mediaPlayer.setDisplay(surfaceHolder);
				this.mediaPlayer.setLooping(true);
				this.mediaPlayer.prepare();
				this.mediaPlayer.seekTo(0);
				this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						MomentAddFragment.this.mediaPlayer.start();
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only stops playback. The player is kept for reuse and released in onDestroy.
	 */
	private void stopVideoPreview() {

		if (this.mediaPlayer != null) {
			this.mediaPlayer.stop();
		}
	}

	/**
	 * Binds the views, creates a fresh Moment, and preselects a tag passed in the activity intent.
	 * It also wires the grids and listeners and applies a link passed in the arguments.
	 * setHasOptionsMenu is needed for the publish menu to appear.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.fragment_moment_add, container, false);
		{
			this.contentEdit = (EditText) rootView.findViewById(R.id.editText);
			this.rootLayout = (RelativeLayout) rootView.findViewById(R.id.layout_root);

			this.multiCategorySet = (LinearLayout) rootView.findViewById(R.id.layout_multi_category_set);
			this.categoryGrid = (GridView) rootView.findViewById(R.id.grid_view_categories);

			this.locationSet = (LinearLayout) rootView.findViewById(R.id.layout_location_set);
			this.visibleSet = (LinearLayout) rootView.findViewById(R.id.layout_visible_set);
			this.categorySet = (LinearLayout) rootView.findViewById(R.id.layout_category_set);

			this.faceLayout = (FrameLayout) rootView.findViewById(R.id.layout_faces);
			this.faceButton = (ImageButton) rootView.findViewById(R.id.button_face);
			this.keyboardButton = (ImageButton) rootView.findViewById(R.id.button_keyboard);
			this.keyboardToolbar = (LinearLayout) rootView.findViewById(R.id.layout_keyboard_toolbar);

			this.attachmentGrid = (AttachmentImageGridView) rootView.findViewById(R.id.attachment_grid_view);
			this.linkView = (AttachmentLinkView) rootView.findViewById(R.id.attachment_link_view);
			//视频预览
			this.deleteVideoButton = (ImageButton) rootView.findViewById(R.id.button_delete_video);

			//位置、可见范围、所属标签的标题和结果显示的控件初始化
			this.locationIcon = (ColorImageView) rootView.findViewById(R.id.image_icon_loation);
			this.locationText = (TextView) rootView.findViewById(R.id.text_view_location);
			this.locationDeleteButton = (ImageButton) rootView.findViewById(R.id.button_location_delete);

			this.whoCanSeeIcon = (ColorImageView) rootView.findViewById(R.id.image_icon_who_can_see);
			this.whoCanSeeLabel = (TextView) rootView.findViewById(R.id.text_view_who_can_see);
			this.whoCanSeeResult = (TextView) rootView.findViewById(R.id.text_view_who_can_see_result);

			this.categoryIcon = (ColorImageView) rootView.findViewById(R.id.image_icon_category);
			this.categoryLabel = (TextView) rootView.findViewById(R.id.text_view_category);
			this.categoryResult = (TextView) rootView.findViewById(R.id.text_view_category_result);

			this.locationIcon.setTinColor(this.getResources().getColor(R.color.colorGrayText));
			this.locationText.setTextColor(this.getResources().getColor(R.color.colorDarkText));

			this.whoCanSeeIcon.setTinColor(this.getResources().getColor(R.color.colorGrayText));
			this.whoCanSeeLabel.setTextColor(this.getResources().getColor(R.color.colorDarkText));
			this.whoCanSeeResult.setTextColor(this.getResources().getColor(R.color.colorGrayText));

			this.categoryIcon.setTinColor(this.getResources().getColor(R.color.colorGrayText));
			this.categoryLabel.setTextColor(this.getResources().getColor(R.color.colorDarkText));
			this.categoryResult.setTextColor(this.getResources().getColor(R.color.colorGrayText));

			previewView = (SurfaceView) rootView.findViewById(R.id.preview_view);
			previewView.setVisibility(View.GONE);
			previewView.getHolder().addCallback(this);
			deleteVideoButton.setVisibility(View.GONE);

			// Each new view starts an empty moment. Attachments are not restored from saved state;
			// only cameraUri is.
			this.momentData = new Moment();

			//启动moments时可以指定标签，这里应该处理标签选中。
			if (this.getActivity().getIntent().hasExtra("momentsTagId")) {
				// The tag is preselected only if the config knows its id.
				long tagId = this.getActivity().getIntent().getLongExtra("momentsTagId", -1L);
				Tag tag = MomentsConfig.getInstance().getTag(tagId);
				if (tag != null) {
					this.momentData.getTagIds().add(tag.id);
				}
			}

			this.attachmentGrid.setAddMode(true);
			this.attachmentGrid.setMoment(this.momentData);
			this.attachmentGrid.setOnClickAddListener(this.addImageListener);
			this.attachmentGrid.setOnClickImageListener(this.imageClickListener);
			this.categoryGrid.setAdapter(new TagAdapter());

			this.refreshVisibility();
			this.refreshTags();

			// The location row is hidden when sync is disabled in the SDK.
			if (!MomentsSdk.getInstance().syncEnabled) {
				locationSet.setVisibility(View.GONE);
			}
			this.faceLayout.setVisibility(View.GONE);
			//隐藏分类设置
			this.categorySet.setVisibility(View.GONE);
			// The multi-select tag grid is shown only when at least one tag is configured.
			this.multiCategorySet.setVisibility(MomentsConfig.getInstance().tags.size() > 0 ? View.VISIBLE : View.GONE);
			{
				this.locationDeleteButton.setOnClickListener(this.clickListener);
				this.faceButton.setOnClickListener(this.clickListener);
				this.keyboardButton.setOnClickListener(this.clickListener);
				locationSet.setOnClickListener(this.clickListener);
				visibleSet.setOnClickListener(this.clickListener);
				categorySet.setOnClickListener(this.clickListener);
				this.keyboardToolbar.setOnClickListener(this.clickListener);
				this.deleteVideoButton.setOnClickListener(this.clickListener);
			}
			this.keyboardToolbar.setVisibility(View.GONE);
			this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);

			// Stops the parent from intercepting touches so the editor can scroll its own text.
			// Returning false keeps the editor's normal touch handling.
			this.contentEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}

		//处理传入的网页链接。
		if (this.getArguments() != null) {
			// A non-empty link makes this a LINK moment. The image grid is hidden, so nothing else
			// can be attached, and submitMoment keeps the LINK type.
			String link = this.getArguments().getString("linkLink");
			if (link != null && link.length() > 0) {
				String title = this.getArguments().getString("linkTitle");
				String image = this.getArguments().getString("linkImage");

				this.momentData.attachmentType = Attachment.AttachmentType.LINK;
				LinkAttachment linkAttachment = new LinkAttachment("", title, image, link);
				this.momentData.getAttachments().add(linkAttachment);

				this.linkView.setLink(linkAttachment);
				this.linkView.setVisibility(View.VISIBLE);
				this.attachmentGrid.setVisibility(View.GONE);
			}
		}

		return rootView;
	}

	/**
	 * True when the collapsed text has any non-whitespace character, or when the moment holds any
	 * attachment. Example: text of only spaces and newlines with no attachment gives false.
	 */
	final boolean hasContent() {
		String content = TextFormatter.collapseBlankLines(this.contentEdit.getText().toString());
		//如果存在文字，或者存在附件，即视为允许添加。
		return (content != null && content.trim().length() > 0) || momentData.getAttachments().size() > 0;
	}

	/**
	 * Infers the soft keyboard from how far the root layout shrinks below its baseline. A drop of
	 * 200 dp or more counts as shown. Example: a root of 1800 px shrinking to 1000 px at density 2
	 * is a 400 dp drop.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public final void onGlobalLayout() {
			//刚开始时高度为0，所以需要一次赋值处理。
			if (MomentAddFragment.this.rootHeight == 0) {
				MomentAddFragment.this.rootHeight = MomentAddFragment.this.rootLayout.getHeight();
			}

			int changeHeight = (MomentAddFragment.this.rootHeight - MomentAddFragment.this.rootLayout.getHeight());
			changeHeight = DensityUtils.pxToDp(MomentAddFragment.this.getActivity(), changeHeight);
			new StringBuilder("layoutRoot height = ").append(changeHeight).append("db");
			if (changeHeight >= 200) {
				// On keyboard show, face mode is left and the toolbar appears. This handles the
				// system keyboard being opened while the emoji panel is up.
				if (!MomentAddFragment.this.keyboardVisible) {
					MomentAddFragment.this.keyboardVisible = true;
					/**
					 * 由表情键盘切换为系统键盘
					 */
					MomentAddFragment.this.setFaceMode(false);
					MomentAddFragment.this.keyboardToolbar.setVisibility(View.VISIBLE);
				}
			} else if (MomentAddFragment.this.keyboardVisible) {
				MomentAddFragment.this.keyboardVisible = false;
				// On keyboard hide, the toolbar goes away unless face mode is on. In face mode,
				// the emoji panel takes the keyboard's place, and the FacesFragment is created on
				// first use with its send button hidden.
				if (!MomentAddFragment.this.emojiMode) {
					MomentAddFragment.this.keyboardToolbar.setVisibility(View.GONE);
				} else {
					MomentAddFragment.this.faceLayout.setVisibility(View.VISIBLE);
					if (MomentAddFragment.this.faceFragment == null) {
						MomentAddFragment.this.faceFragment = new FacesFragment();
						FacesFragment newFragment = MomentAddFragment.this.faceFragment;
						newFragment.sendButtonVisible = false;
						if (newFragment.sendButton != null) {
							newFragment.sendButton.setVisibility(View.GONE);
						}
						MomentAddFragment.this.faceFragment.listener = MomentAddFragment.this.faceCallback;
						MomentAddFragment.this.getChildFragmentManager().beginTransaction().replace(R.id.layout_faces, MomentAddFragment.this.faceFragment).commit();

					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output Uri so a capture that finishes after this fragment is
		// recreated can still be read.
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.presenter.start();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the presenter and releases the player, which frees its native resources.
		// Clearing the reference keeps it from being used after release.
		this.presenter.detach();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	private void bindPresenter(MomentAddContract.View2 presenter) {
		this.presenter = presenter;
	}

	/**
	 * Emoji panel actions edit the content editor directly. Send does nothing here because the
	 * panel's send button is hidden.
	 */
	private final FacesFragment.FacesListener faceCallback = new FacesFragment.FacesListener() {
		@Override
		public final void onSendClick() {

		}

		@Override
		public void onDeleteClick() {
			EmojiHelper.deleteLastChar(contentEdit);
		}

		@Override
		public void onFaceSelected(StringPair emoticon) {
			EmojiHelper.insertEmoticon(MomentAddFragment.this.getActivity().getApplicationContext(), MomentAddFragment.this.contentEdit, emoticon);
		}
	};

	private boolean handleBackKey(int keyCode) {
		// An open face panel is closed first. Only after that is the user asked to confirm
		// discarding entered content. With nothing entered, false lets the default back handling
		// run.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (this.faceFragment != null) {
				this.removeFaceFragment();
				return true;
			}
			if (this.hasContent()) {
				// OK finishes the activity without publishing and without setting RESULT_OK;
				// cancel only closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.setTitle(null);
				dialog.setMessage(this.getString(R.string.string_confirm_cancel_add_moment));
				String okLabel = this.getString(R.string.string_ok);
				String cancelLabel = this.getString(R.string.string_cancel);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						MomentAddFragment.this.getActivity().finish();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.show();
				return true;
			}
		}
		return false;
	}
}
