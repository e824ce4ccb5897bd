/*
 * Shows a QR code that invites the scanner either to join a team or to add a user as a friend, and
 * can save the shown code as a JPEG to the gallery. The start helpers put either a team id or a
 * user id in the extras. buildQrCode reads them on create and on each new intent, builds a link
 * from the app base URL and hands it to showQrCode, which renders it to the image view's width.
 * The back key and the title bar's back action both close with a reverse slide.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;
import com.beltatra.util.QrCodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QRCodeActivity extends BaseFragmentActivity {
	public static final String TAG = "QRCodeActivity";
	public static final String TEAM_ID = "teamId";
	public static final String USER_ID = "userId";
	private static final String IMAGE_MIME_TYPE = "image/jpg";
	private static final Uri IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static void startForTeam(final Context context, final Team team) {
		final Intent intent = new Intent(context, QRCodeActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putLong(TEAM_ID, team.getId());
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void startForUser(final Context context, final Contact contact) {
		final Intent intent = new Intent(context, QRCodeActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putLong(USER_ID, contact.userId);
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected final void setupIntentFilter(final IntentFilter intentFilter) {
	}

	@Override
	protected final void handleBroadcast(final Intent intent) {
	}

	@Override
	protected final void onDelayExpired() {
	}

	/**
	 * The URL last passed to showQrCode.
	 */
	private String qrUrl;
	private ImageView qrImage;
	private Button saveButton;
	private TextView statusText;
	private PublicTitleFragment titleFragment;
	private LinearLayout qrContainer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.listener = titleListener;
		titleFragment.setTitle(getString(R.string.title_activity_qr_code));

		statusText = (TextView) findViewById(R.id.text_view_qr_status);
		qrImage = (ImageView) findViewById(R.id.image_view_qr_code);
		saveButton = (Button) findViewById(R.id.button_save_as_image);
		qrContainer = (LinearLayout) findViewById(R.id.linear_layout_qr_code);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// 截取这个LinearLayout为图片并保存到以应用名称命名的目录下
				final LinearLayout container = qrContainer;

				// Turning the cache off first drops any stale cached bitmap, so the capture shows
				// the current code and text.
				container.setDrawingCacheEnabled(false);
				container.setDrawingCacheEnabled(true);
				container.buildDrawingCache();
				// A copy is taken because disabling the drawing cache just after can release the
				// cached bitmap.
				final Bitmap sourceBitmap = Bitmap.createBitmap(container.getDrawingCache());
				container.setDrawingCacheEnabled(false);
				final Context context = QRCodeActivity.this;
				// Saves under a folder named after the app on external storage. mkdir creates only
				// that one level, and if it fails the error surfaces as FileNotFoundException
				// below.
				final File cacheDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
				if (!cacheDir.exists()) {
					cacheDir.mkdir();
				}
				// Naming by milliseconds gives each save a distinct name, unless two saves land in
				// the same millisecond.
				final String imageFileName = System.currentTimeMillis() + ".jpg";
				final File cacheFile = new File(cacheDir, imageFileName);
				try {
					// JPEG quality is 100. An open or write failure here skips the gallery insert,
					// the scan and the toast.
					final FileOutputStream stream = new FileOutputStream(cacheFile);
					sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.flush();
					stream.close();
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
					return;
				} catch (final IOException e) {
					e.printStackTrace();
					return;
				}
				try {
					// A failed gallery insert is only logged, and the scan broadcast and toast
					// still follow.
					MediaStore.Images.Media.insertImage(context.getContentResolver(), cacheFile.getAbsolutePath(), imageFileName,
							null);
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
				}
				// Asks the media scanner to index the saved file itself so gallery apps can list
				// it.
				final Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + cacheFile.getAbsolutePath()));
				context.sendBroadcast(media);
				// A failed write returns before this point, so this toast appears only after the
				// file was written.
				Toast.makeText(QRCodeActivity.this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
			}
		});
		buildQrCode();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that buildQrCode, which reads getIntent, sees the new
		// extras rather than the ones from creation.
		setIntent(intent);
		buildQrCode();
	}

	private void buildQrCode() {
		final Intent intent = getIntent();
		getApplication();
		// A team id extra takes priority. Without one, the user id is read, and it is 0 when
		// absent.
		if (intent.hasExtra(TEAM_ID)) {
			String title = "扫一扫，加入";
			final long teamId = intent.getLongExtra(TEAM_ID, 0);
			IMClientApplication.getTeamManager();
			final Team team = TeamManager.getTeam(teamId, false);
			// Class teams get the school-class wording. Other teams, and a team not found, get the
			// group wording.
			if (team != null && team.getType() == Team.TeamType.CLASS) {
				title += getString(R.string.school_class);
			} else {
				title += getString(R.string.group);
			}
			// The team id is spliced into an already URL-encoded query. A long prints as digits,
			// so the encoding stays valid.
			final String url = IMClientApplication.getAppManager().getBaseUrl()
					+ "?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f196%2fverify.html%3fteamid%3d" + teamId + "%22%7d";
			showQrCode(url, title);
		} else {
			final long userId = intent.getLongExtra(USER_ID, 0);
			IMClientApplication.getUserManager();
			final Contact user = OnlineUserCache.loadUser(Long.valueOf(userId), true, true);
			final String title = "扫一扫，加为好友";
			final String url = IMClientApplication.getAppManager().getBaseUrl()
					+ "?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f197%2fverify.html%3fopenid%3d" + user.getDisplayId() + "%22%7d";
			showQrCode(url, title);
		}
	}

	private void showQrCode(final String url, final String statusTextString) {
		qrUrl = url;
		// The bitmap size comes from the image view's layout width, so the layout must give a
		// fixed width. MATCH_PARENT or WRAP_CONTENT would pass -1 or -2 here.
		final int width = qrImage.getLayoutParams().width;
		final Bitmap bitmap = QrCodeEncoder.createQrBitmap(url, width);
		// On a null bitmap the image is cleared, a failure message is shown and the save button is
		// hidden, so an empty view cannot be saved.
		if (bitmap == null) {
			qrImage.setImageBitmap(null);
			statusText.setText("抱歉！生成二维码失败");
			saveButton.setVisibility(View.GONE);
		} else {
			qrImage.setImageBitmap(bitmap);
			statusText.setText(statusTextString);
			saveButton.setVisibility(View.VISIBLE);
		}
	}

	private void closeActivity() {
		finish();
		// This is the reverse of the slide used by the start helpers.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	// 添加自己的点击事件
	private PublicTitleFragment.TitleBarListener titleListener = new PublicTitleFragment.TitleBarListener() {
		@Override
		public void onActionClick() {
		}

		@Override
		public void onSearchClick() {
		}

		@Override
		public void onSlidingMenuClick() {
		}

		@Override
		public void onBack() {
			closeActivity();
		}

		@Override
		public void onTitleClick() {
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onMoreClick() {
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed here so the closing slide plays instead of the default transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
