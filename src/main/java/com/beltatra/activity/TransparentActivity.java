/*
 * A bare, untitled activity that exists only to host dialogs: a plain alert that closes the
 * activity once dismissed, or a head-image change flow. The flow takes an image from the gallery,
 * from a built-in picker when no gallery app answers, or from the camera. It then crops the image
 * to a square of at most 512 by 512, decodes and rotates the result, writes it as JPEG on a
 * background task, names it after its MD5 and uploads it. pendingImageUri carries first the camera
 * target and then the crop output between these steps, and is saved across recreation. The flow's
 * exit paths go through finish(), which broadcasts success or failure from uploadSucceeded.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.ApiHelper;
import com.beltatra.util.BinaryEncoder;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.photo.PickerImageActivity;
import com.beltatra.view.LoadingDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransparentActivity extends Activity {
	public static final String ACTION_TYPE = "type";
	public static final String CHANGE_HEAD_IMAGE = "changeHeadImage";
	public static final String ALERT = "alert";
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	
	/**
	 * Sets no FLAG_ACTIVITY_NEW_TASK, unlike showAlert, so the activity joins the caller's task.
	 */
	public static void startChangeHeadImage(Context context) {
		Intent intent = new Intent(context, TransparentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(TransparentActivity.ACTION_TYPE, CHANGE_HEAD_IMAGE);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public static void showAlert(Context context, String title,
			String message) {
		Intent intent = new Intent(context, TransparentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(TransparentActivity.ACTION_TYPE, ALERT);
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		// NEW_TASK lets the alert be started from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending URI so a camera or crop result can still be found after the system
		// recreated this instance.
		if (savedInstanceState != null) {
			pendingImageUri = savedInstanceState.getParcelable("pendingImageUri");
		}
		// Must run before any content is added; the activity never sets a content view and shows
		// only dialogs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialogForType();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's output URI outlives this instance when the system recreates it while the
		// camera app is open.
		outState.putParcelable("pendingImageUri", pendingImageUri);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes showDialogForType and finish read the new extras rather than
		// the launch intent.
		setIntent(intent);
		showDialogForType();
	}
	
	@Override
	protected void onDestroy() {
        // Detaching the listener first keeps this dismiss from calling finish() while the activity
        // is already being destroyed.
        if(alertDialog!=null) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }
		super.onDestroy();
	}
	
	private void showDialogForType() {
		// When the type is neither known value, no dialog is shown.
		if(getIntent().hasExtra(ACTION_TYPE)) {
			if(CHANGE_HEAD_IMAGE.equals(getIntent().getStringExtra(ACTION_TYPE))) {
				showChangeHeadImageDialog();
			}	
			if(ALERT.equals(getIntent().getStringExtra(ACTION_TYPE))) {
				alertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.button_ok),  null)
				.setTitle(getIntent().getStringExtra(TITLE))
				.setMessage(getIntent().getStringExtra(MESSAGE))
				.create();
                // Both the OK button and a back press end up here; clearing the field first stops
                // onDestroy from dismissing it a second time.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        alertDialog = null;
                        finish();
                    }
                });
                alertDialog.show();
			}	
		}
	}
	
	private void showChangeHeadImageDialog() {
		final String[] items = new String[2];
		items[0] = getString(R.string.change_image_from_lib);
		items[1] = getString(R.string.change_image_from_camera);
		// Cancelling finishes at once, and the broadcast reports failure because uploadSucceeded
		// is still false. Picking an item dismisses the dialog without cancelling it, so the
		// activity stays to receive the result.
		AlertDialog dialog = new AlertDialog.Builder(TransparentActivity.this)
		.setTitle(getResources().getString(R.string.change_head_image))
        .setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
			
		})
        .setItems(items, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
	        	if(i==0) {
					Intent getAlbum = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					try {
						startActivityForResult(getAlbum, IMAGE_REQUEST_CODE);
					} catch(ActivityNotFoundException exc) {
						// No gallery app available, fall back to the built-in picker
						Intent intent = new Intent(TransparentActivity.this, PickerImageActivity.class);
						intent.putExtra("maxCount", 1);
						// The picker returns file paths under "photoPickerList"; maxCount 1 limits
						// the choice to one image.
						startActivityForResult(intent, IMAGE_REQUEST_PICKER_CODE);
					}
	        	} else if(i==1){
	        		// Year, month, day, hour, minute and second joined by underscores; Locale.US
	        		// keeps the digits ASCII.
	        		String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
	                File imageFile  = AppStorage.getInstance().getCameraImageFile(timestamp, ".jpg");
	                // Stored before the camera is launched because the camera result may carry no
	                // data, and onActivityResult then falls back to this URI.
	                pendingImageUri = Uri.fromFile(imageFile);

	                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri);
	                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	                startActivityForResult(intent, CAMERA_REQUEST_CODE);
	        	} else {
	        		finish();
	        	}
	        }
	    })
		.create();
		// Anchors the choice dialog to the bottom of the screen.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}
	
	/**
	 * Creates an empty MediaStore image entry as the crop target and keeps its URI in
	 * pendingImageUri. The crop result then arrives under Crop.REQUEST_CROP and is read back from
	 * that field.
	 */
	private void startCrop(Uri imageUri) {
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());

		final ContentValues values = new ContentValues();
	     values.put(MediaStore.Images.Media.TITLE, timestamp + "_crop");

		// A null insert result leaves pendingImageUri null, and the crop result branch then simply
		// finishes.
		pendingImageUri = getContentResolver().insert(
	               MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Crop.of(imageUri, pendingImageUri).asSquare().withMaxSize(512, 512).start(this);
	}
	
    /**
     * Resolves the URI to a file path, decodes and rotates the bitmap, then hands compression and
     * upload to a background task; a null URI ends the flow.
     */
    private void processPickedImage(Uri sourceFileUri) {
        if (sourceFileUri == null) {
            finish();
            return;
        }
        final Context context = getApplicationContext();
        final String filePath = FileUtils.getFilePathFromUri(context, sourceFileUri);

        Bitmap bitmap;
        try {
            // An exception here falls back to BitmapUtils.loadBitmapSafely; a plain null result is
            // not retried.
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            bitmap = BitmapUtils.loadBitmapSafely(filePath, context);
        }

        final int rotation = BitmapUtils.getRotationDegrees(filePath);
        // For example, a rotation of 90 on a 4000x3000 bitmap yields a new 3000x4000 bitmap, with
        // filtering smoothing the resample.
        if(rotation!=0 && bitmap != null) {
        	Matrix matrix = new Matrix();
        	int srcWidth = bitmap.getWidth();
        	int srcHeight = bitmap.getHeight();
        	matrix.setRotate(rotation);
        	bitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
        }
        
        // Both decodes failing ends the flow with no toast and a failure broadcast.
        if (bitmap == null) {
            finish();
            return;
        }
        final Bitmap photo = bitmap;

		final LoadingDialog loadingDialog = LoadingDialog.create(TransparentActivity.this, getString(R.string.please_waiting_process));
		loadingDialog.show();

		// Success is signalled through uploadKey and localPath rather than the Integer result,
		// which is null on every path.
		new AsyncTask<Void, Integer, Integer>() {
			private String uploadKey;
			private String localPath;
			
			@Override
			protected Integer doInBackground(Void... params) {
				return compressAndRename();
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				notifyResult();
			}
			
			// Writes the bitmap as JPEG and renames it after a name derived from its hash
			private Integer compressAndRename() {
				File imgFile = AppStorage.getInstance().newImageFile();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(imgFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				// Quality 95 of 100.
				photo.compress(Bitmap.CompressFormat.JPEG, 95, fos);

				// A flush or close failure is only logged, and hashing goes on over whatever was
				// written.
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The upload key is the MD5 of the written JPEG bytes, so identical output yields
				// the same key.
				uploadKey = HashUtils.md5OfFile(imgFile.getPath());

				// The local name is a second MD5, taken over the BinaryEncoder form of the raw
				// digest, so the file name also follows from the content alone.
				String filename = new String(BinaryEncoder.encode(HashUtils.parseHex(uploadKey)));
				String newFilename = HashUtils.md5String(filename);
				File file = AppStorage.getInstance().getImageFile(newFilename	+ ".jpg");
				imgFile.renameTo(file);
				File ff = file;
				localPath = ff.getAbsolutePath();
				return null;
			}
			
			private void notifyResult() {
				// Either field being null means the file could not be opened for writing.
				if(uploadKey==null || localPath==null) {
					Toast.makeText(TransparentActivity.this,
                    		getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();  
                    finish();
				} else {
					getApplication();
					IMClientApplication.getAppManager().uploadHeadImage(uploadKey, localPath, new ApiHelper.ResultCallback() {
						
						@Override
						public boolean onResult(boolean success, int code, JSONObject jsonObject) {
							if(success) {
								Toast.makeText(TransparentActivity.this,
					                		getString(R.string.upload_headimage_file_success), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(TransparentActivity.this,
					               		getString(R.string.upload_headimage_file_fail), Toast.LENGTH_SHORT).show();
							}
                            loadingDialog.dismiss();
                            // Must be set before finish(), which reads it to choose the broadcast.
                            uploadSucceeded = success;
                            finish();
                            return true;
						}
					});
				}
			}
		}.execute();
    }    
	/**
	 * Both 202 and Crop.REQUEST_CROP are treated as crop results in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 200;
    private static final int IMAGE_REQUEST_PICKER_CODE = 199;
    private static final int CAMERA_REQUEST_CODE = 201;
    private static final int REQUEST_CODE_CROP = 202;
    
    private AlertDialog alertDialog;

    boolean uploadSucceeded = false;
    Uri pendingImageUri = null;

    @Override
    public void finish() {
        // Only head-image launches broadcast; alerts finish silently. Any finish of that flow,
        // including cancels and early exits, sends the failure action unless an upload succeeded.
        if (CHANGE_HEAD_IMAGE.equals(getIntent().getStringExtra(ACTION_TYPE))) {
            Intent intent = new Intent(uploadSucceeded
                            ? BroadcastActions.changeHeadImageOk()
                            : BroadcastActions.changeHeadImageFail());
            sendBroadcast(intent);
        }
        super.finish();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that is not OK, such as backing out of the camera or the crop, ends the flow
		// with a failure broadcast.
		if(resultCode != RESULT_OK) {
			finish();
			return;
		}
		if (requestCode == REQUEST_CODE_CROP ||
                requestCode == Crop.REQUEST_CROP) {
            // The crop wrote into pendingImageUri, so that URI is processed rather than anything
            // in data.
            Uri pendingUri = pendingImageUri;
            if (pendingUri == null) {
                finish();
                return;
            }
            processPickedImage(pendingUri);
            return;
		} else if (requestCode == IMAGE_REQUEST_PICKER_CODE) {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) data.getSerializableExtra("photoPickerList");
			// An empty list falls through to the check below, which finishes because the picker
			// code is neither the gallery code nor the camera code.
			if(list.size()>0) {
				Uri uri = Uri.fromFile(new File(list.get(0)));
				startCrop(uri);
				return;
			}
		}
		
		if (requestCode != IMAGE_REQUEST_CODE 
                && requestCode != CAMERA_REQUEST_CODE) {
			finish();
			return;
		}

		Uri sourceFileUri;
        // The camera, given EXTRA_OUTPUT, may return no data, so the saved target URI is used and
        // cleared; startCrop then refills the field with the crop target.
        if (data == null || data.getData() == null) {
            sourceFileUri = pendingImageUri;
            pendingImageUri = null;
        } else {
            sourceFileUri = data.getData();
            // The path only checks that the URI can be read as a file; the URI itself is what goes
            // to the crop.
            String filePath = FileUtils.getFilePathFromUri(this, sourceFileUri);
            if (filePath == null) {
                Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        startCrop(sourceFileUri);
	}
}
