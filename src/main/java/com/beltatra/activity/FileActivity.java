/*
 * Shows one file's icon, name and size and lets the user open, download, cancel a download of,
 * preview, share, forward or delete it. onCreate takes the file from the launching intent. It can
 * be a stored message found by UUID, a new message built from an MD5 or a URL, or a bare local
 * path kept in localFile. updateButtons sets the action buttons from localFile or from the
 * message's isFileCached and isLocalReady state, and it runs again on resume and after each
 * download, cancel or delete. Forwarding opens a user picker and continues in onActivityResult,
 * which either sends the message's file directly or hashes a local file first in sendLocalFile.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.net.LoginSession;
import com.beltatra.net.MessageManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.db.MessageDao;
import com.beltatra.util.FileOpener;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;
import com.dalvinor.momentslibrary.utils.views.RoundProgressBar;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;

import java.io.File;
import java.net.URLEncoder;

/**
 * The activity is the click listener for every button, so onClick tells them apart by comparing
 * the clicked view with each field by identity.
 */
public class FileActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Intent extra naming a stored message. onCreate loads that message from MessageDao and uses
     * its file info unchanged.
     */
    public static final String FILE_MESSAGE_UUID = "fileMessageUUID";
    /**
     * Intent extra holding the file's MD5. Together with FILE_NAME and FILE_SIZE it builds a new,
     * unsaved message whose local name embeds part of the hash.
     */
    public static final String FILE_MD5 = "fileMD5";
    /**
     * Read as the display name by the MD5 and URL branches. When it is the only file extra it is
     * treated as a local path instead and opened as localFile.
     */
    public static final String FILE_NAME = "fileName";
    /**
     * Size in bytes. A missing extra reads as 0, which in the URL branch hides the size text.
     */
    public static final String FILE_SIZE = "fileSize";
    /**
     * Direct download URL. The MD5 of its text becomes the file key, and the URL itself is used
     * for download and preview in place of the server URL.
     */
    public static final String FILE_URL = "fileUrl";

    /**
     * Request code for UserPickerActivity. onActivityResult acts on it only when the result is
     * RESULT_OK.
     */
    public static final int ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO = 1;

    private Button backButton;
    private RoundProgressBar downloadProgress;
    private ImageView fileTypeImage;
    private TextView fileNameView;
    private TextView fileSizeView;
    private Button openFileButton;
    private Button sendToButton;
    private Button shareButton;
    private Button deleteButton;
    private Button previewButton;
    private ColorImageView chatBackButton;

    /**
     * Set only when the intent carries a bare FILE_NAME path. When non-null it takes precedence
     * over fileMessage in updateButtons, onClick, the share intent and the delete dialog.
     */
    private File localFile;
    /**
     * Describes the file. For FILE_MD5 and FILE_URL it is built in onCreate and is written to
     * MessageDao only after a successful download.
     */
    private Message2 fileMessage;
    /**
     * Non-null only in the FILE_URL case. It switches download, preview and forwarding to the
     * direct URL.
     */
    private String fileUrl = null;
    /**
     * True for messages built from the intent. It makes pickLocalFileName embed hash characters in
     * the name instead of probing for a free (n) suffix.
     */
    private boolean isNewFile = false;
    /**
     * Number of outstanding show requests on progressDialog. The dialog is dismissed when the
     * count drops back to 0.
     */
    private int pendingCount;
    private Dialog progressDialog;

    /**
     * Every call must be paired with one hideProgressDialog call. If the dialog is not
     * showing, the count restarts at 0 so the dialog is shown again.
     */
    private void showProgressDialog() {
        // The dialog is created on first use and reused afterwards. sendLocalFile creates it the
        // same way.
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(this, null);
        }
        if (!progressDialog.isShowing()) {
            pendingCount = 0;
        }
        if (pendingCount == 0) {
            progressDialog.show();
        }
        pendingCount++;
    }

    /**
     * Dismisses only when the last outstanding show is matched. For example, two shows and one
     * hide keep the dialog up, and the second hide closes it.
     */
    private void hideProgressDialog() {
        pendingCount--;
        if (pendingCount == 0) {
            progressDialog.dismiss();
        }
    }

    /**
     * These three base-class hooks are empty. No actions are added to the broadcast filter, no
     * broadcast is handled and nothing runs when the delay expires.
     */
    @Override
    protected final void setupIntentFilter(IntentFilter intentfilter) {
    }

    @Override
    protected final void handleBroadcast(Intent broadcastintent) {
    }

    @Override
    protected final void onDelayExpired() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        autoBindEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        chatBackButton = (ColorImageView) findViewById(R.id.button_chat_back);
        chatBackButton.setOnClickListener(this);
        chatBackButton.setTinColor(getResources().getColor(R.color.title_text_color));
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        downloadProgress = (RoundProgressBar) findViewById(R.id.progress_file_download);
        // A color of 0 is fully transparent, so only the progress arc in tin_color is drawn.
        downloadProgress.setCircleColor(0);
        downloadProgress.setCircleProgressColor(getResources().getColor(R.color.tin_color));
        // The ring width is 3 dp, converted to pixels for the current display.
        downloadProgress.setRoundWidth(DisplayUtils.dip2px(getBaseContext(), 3.0F));
        // Hidden until a download starts; the download listener's getUrl resets the ring and makes
        // it visible.
        downloadProgress.setVisibility(View.GONE);
        fileTypeImage = (ImageView) findViewById(R.id.image_file_type);
        fileNameView = (TextView) findViewById(R.id.text_file_name);
        fileSizeView = (TextView) findViewById(R.id.text_file_size);
        previewButton = (Button) findViewById(R.id.button_preview);
        openFileButton = (Button) findViewById(R.id.button_open_file);
        sendToButton = (Button) findViewById(R.id.button_send_to);
        shareButton = (Button) findViewById(R.id.button_share);
        deleteButton = (Button) findViewById(R.id.button_delete_file);
        previewButton.setOnClickListener(this);
        openFileButton.setOnClickListener(this);
        sendToButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // getFileInfo is read without a null check, so the UUID must exist in MessageDao.
        if (getIntent().hasExtra(FILE_MESSAGE_UUID)) {
            String messageUuid = getIntent().getStringExtra(FILE_MESSAGE_UUID);
            fileMessage = MessageDao.getInstance()
                    .getMessageByUuid(messageUuid);
            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(fileMessage.getFileInfo().file));
            fileNameView.setText(fileMessage.getFileInfo().file);
            fileSizeView.setText(FileUtils.formatSize(fileMessage.getFileInfo().size));
            updateButtons();
        }
        // This check is not an else of the UUID check, so if both extras are present the message
        // built here replaces the loaded one. Within this chain, FILE_MD5 wins over FILE_URL, and
        // FILE_URL wins over a bare FILE_NAME.
        if (getIntent().hasExtra(FILE_MD5)) {
            fileMessage = new Message2();
            String fileName = getIntent().getStringExtra(FILE_NAME);
            long fileSize = getIntent().getLongExtra(FILE_SIZE, 0);
            String md5 = getIntent().getStringExtra(FILE_MD5);
            // FileInfo is an inner class, so it is created through the message instance it belongs
            // to.
            fileMessage.fileInfo = fileMessage.new FileInfo(fileName, fileSize, md5);
            // Passing true gives a name with eight hash characters and no probing for existing
            // files.
            fileMessage.localPath = pickLocalFileName(true);
            isNewFile = true;
            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(fileMessage.getFileInfo().file));
            fileNameView.setText(fileMessage.getFileInfo().file);
            fileSizeView.setText(FileUtils.formatSize(fileMessage.getFileInfo().size));
            updateButtons();
        } else if (getIntent().hasExtra(FILE_URL)) {
            fileUrl = getIntent().getStringExtra(FILE_URL);
            fileMessage = new Message2();
            String fileName = getIntent().getStringExtra(FILE_NAME);
            long fileSize = getIntent().getLongExtra(FILE_SIZE, 0);
            // The hash of the URL text serves as the file key, so the same URL always maps to the
            // same key and the same local name.
            String md5 = HashUtils.md5String(fileUrl);
            fileMessage.fileInfo = fileMessage.new FileInfo(fileName, fileSize, md5);
            isNewFile = true;
            // isNewFile was just set to true, so this takes the same hash-based naming path as the
            // MD5 branch.
            fileMessage.localPath = pickLocalFileName(isNewFile);
            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(fileMessage.getFileInfo().file));
            fileNameView.setText(fileMessage.getFileInfo().file);
            fileSizeView.setText(FileUtils.formatSize(fileMessage.getFileInfo().size));
            // An unknown size arrives as 0 and is hidden rather than shown as zero bytes.
            fileSizeView.setVisibility(fileMessage.getFileInfo().size > 0 ? View.VISIBLE : View.INVISIBLE);
            updateButtons();
        } else if (getIntent().hasExtra(FILE_NAME)) {
            // Here FILE_NAME holds the full path of an existing local file, not a display name.
            localFile = new File(getIntent().getStringExtra(FILE_NAME));
            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(localFile.getAbsolutePath()));
            // Only the name part of the path is shown.
            fileNameView.setText(FileUtils.getFileName(localFile.getAbsolutePath()));
            fileSizeView.setText(FileUtils.formatSize(localFile.length()));
            updateButtons();
        }
    }

    private void updateButtons() {
        // The extension is read from the name already on screen, so onCreate must fill
        // fileNameView before calling this.
        String extension = FileUtils.getExtension(fileNameView.getText().toString());
        if (!TextUtils.isEmpty(IMClientApplication.getAppManager().filePreviewUrl) && fileMessage != null) {
            // Preview shows only when a preview URL template is configured, a message exists, and
            // the extension without its dot is in the comma-separated viewOfficeExtension list.
            // Wrapping both sides in commas forces a whole-item match, so "doc" checked against
            // ",docx,pdf," becomes ",doc," and is not found.
            if (("," + IMClientApplication.getAppManager().viewOfficeExtension + ",").contains(
                    "," + extension.substring(1) + ",")) {
                previewButton.setVisibility(View.VISIBLE);
            } else {
                previewButton.setVisibility(View.GONE);
            }
        } else {
            previewButton.setVisibility(View.GONE);
        }

        if (localFile != null) {
            // file exists locally
            openFileButton.setText(getString(R.string.open_file));
            sendToButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else if (fileMessage.isFileCached()) {
            // file is downloading to local
            openFileButton.setText(getString(R.string.cancel_download_file));
            // The progress ring is left as the download's getUrl made it; only the file actions
            // are hidden while the download runs.
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            sendToButton.setVisibility(View.GONE);
        } else if (fileMessage.isLocalReady()) {
            // file exists locally
            openFileButton.setText(getString(R.string.open_file));
            sendToButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.INVISIBLE);
            // Delete is offered only when the absolute path of getLocalFile differs from the raw
            // localPath string.
            if (fileMessage.getLocalFile().getAbsolutePath().equals(fileMessage.getLocalPathOrEmpty())) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            // file not exists locally
            openFileButton.setText(getString(R.string.download_file));
            // Nothing exists locally yet, so only the Download label and, where allowed, preview
            // remain.
            sendToButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons are recomputed on every return to the screen, since the file's download or
        // delete state may have changed in the meantime.
        updateButtons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO: {
                    // Only the first picked object is used. The code accepts a Long user id or a
                    // Team here, and sendLocalFile also accepts a Contact.
                    final Object userOrTeam = UserPickerToolbar.getObjects().get(0);
                    // URL-based files are always re-hashed from the file on disk, because the md5
                    // kept in fileMessage was computed from the URL text.
                    if (fileUrl != null) {
                        String filePath = (localFile != null) ? localFile.getAbsolutePath() : fileMessage.getLocalFile().getAbsolutePath();
                        sendLocalFile(filePath, userOrTeam);
                    } else if (localFile != null) {
                        sendLocalFile(localFile.getAbsolutePath(), userOrTeam);
                    } else {
                        // A message-backed file is sent with its known md5 and local file, without
                        // hashing it again.
                        Contact contact = null;
                        if (userOrTeam instanceof Long) {
                            IMClientApplication.getOnlineUserCache();
                            // The picked Long is a user id, resolved to a Contact through
                            // OnlineUserCache.
                            contact = OnlineUserCache.loadUser((Long) userOrTeam, true, true);
                            IMClientApplication.getNotifyManager().sendFileMessage(
                                    Message2.SessionType.USER_MESSAGE, contact.userId, fileMessage.getFileInfo().md5, fileMessage.getLocalFile());
                            ChatActivity.start(this, contact);
                        } else if (userOrTeam instanceof Team) {
                            IMClientApplication.getNotifyManager().sendFileMessage(
                                    Message2.SessionType.TEAM_MESSAGE, ((Team) userOrTeam).getId(), fileMessage.getFileInfo().md5, fileMessage.getLocalFile());
                            ChatActivity.start(this, (Team) userOrTeam);
                        }
                        // Only this branch finishes FileActivity. The sendLocalFile paths start
                        // the chat but leave this screen open.
                        finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Uses the same counting as showProgressDialog. The whole file is hashed on a background
     * thread, and onPostExecute sends the message and opens the chat on the UI thread.
     */
    private void sendLocalFile(final String path, final Object userOrTeam) {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(this, null);
        }
        if (!progressDialog.isShowing()) {
            pendingCount = 0;
        }
        if (pendingCount == 0) {
            progressDialog.show();
        }
        pendingCount++;
        // The task's fields carry the file and its hash from the background step to onPostExecute.
        new AsyncTask() {
            File file = null;
            String md5 = null;
            int count;

            @Override
            protected final Object doInBackground(final Object[] params) {
                file = new File(path);
                // md5 stays null for a missing path or a directory, so onPostExecute sends nothing
                // and only releases the dialog.
                if (file != null && file.isFile()) {
                    md5 = HashUtils.md5OfFile(path);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(final Object obj) {
                if (file != null && md5 != null) {
                    // The target may be a Contact, a Team or a Long user id; any other type sends
                    // nothing.
                    if (userOrTeam instanceof Contact) {
                        IMClientApplication.getNotifyManager().sendFileMessage(
                                Message2.SessionType.USER_MESSAGE, ((Contact) userOrTeam).userId, md5, file);
                        ChatActivity.start(FileActivity.this, (Contact) userOrTeam);
                    } else if (userOrTeam instanceof Team) {
                        IMClientApplication.getNotifyManager().sendFileMessage(
                                Message2.SessionType.TEAM_MESSAGE, ((Team) userOrTeam).getId(), md5, file);
                        ChatActivity.start(FileActivity.this, (Team) userOrTeam);
                    } else if (userOrTeam instanceof Long) {
                        Contact contact = OnlineUserCache.loadUser((Long) userOrTeam, true, true);
                        IMClientApplication.getNotifyManager().sendFileMessage(
                                Message2.SessionType.USER_MESSAGE, contact.userId, md5, file);
                        ChatActivity.start(FileActivity.this, contact);
                    }
                }
                // Runs whether or not anything was sent, so the dialog count always balances the
                // increment made before the task started.
                pendingCount--;
                if (pendingCount == 0) {
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(final View v) {
        // The checks below are separate ifs, but v is a single view, so at most one of them
        // matches.
        if (v == backButton || v == chatBackButton) {
            finish();
        }
        if (v == previewButton) {
            String targetUrl;
            // The configured template has {src} and {filename} placeholders, each replaced by a
            // URL-encoded value. The source is the direct URL if there is one, and otherwise the
            // server URL built from the md5.
            if (fileUrl != null) {
                targetUrl = IMClientApplication.getAppManager().filePreviewUrl
                        .replace("{src}", URLEncoder.encode(fileUrl))
                        .replace("{filename}", URLEncoder.encode(fileMessage.getFileInfo().file));
            } else {
                targetUrl = IMClientApplication.getAppManager().filePreviewUrl
                        .replace("{src}", URLEncoder.encode(IMClientApplication.getAppManager().buildPhotoUrl(fileMessage.getFileInfo().md5)))
                        .replace("{filename}", URLEncoder.encode(fileMessage.getFileInfo().file));
            }
            AppLauncher.openApp(this, null, targetUrl, "", fileMessage.getFileInfo().file, false, false);
        }
        if (v == sendToButton) {
            // The picked recipient comes back through onActivityResult with
            // ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO.
            UserPickerActivity.start(this, ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO, null, false, true, true, false, 1, 1, null);
        }
        if (v == shareButton) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(localFile != null ? localFile : fileMessage.getLocalFile()));
            startActivity(Intent.createChooser(intent, getString(R.string.share_local_file)));
        }
        if (v == deleteButton) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getResources().getString(R.string.title_hint));
            dialog.setMessage(getResources().getString(R.string.confirm_delete_local_file));
            // The dialog is not cancelable, so the user must choose OK or Cancel.
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    File fileToDelete = (localFile != null) ? localFile : fileMessage.getLocalFile();
                    if (fileToDelete != null && fileToDelete.exists()) {
                        // Incremented as soon as the file exists, before and regardless of whether
                        // delete succeeds.
                        MessageManager.getInstance().lastSyncId++;
                        // The toast appears only on success; a failed delete shows nothing.
                        if (fileToDelete.delete()) {
                            Toast.makeText(FileActivity.this,
                                    getString(R.string.success_delete_local_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // A bare local file has nothing left to show, so the screen closes. A
                    // message-backed file stays open and its buttons fall back to Download.
                    if (localFile != null) {
                        closeActivity();
                    } else {
                        updateButtons();
                    }
                }
            });
            // Cancel does nothing further; AlertDialog buttons dismiss the dialog themselves.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.show();
        }
        // This button opens, cancels or starts a download, matching the label set by
        // updateButtons.
        if (v == openFileButton) {
            if (localFile != null) {
                if (!FileOpener.openFile(FileActivity.this, localFile)) {
                    Toast.makeText(FileActivity.this, getString(R.string.open_file_fail), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (fileMessage.isFileCached()) {
                    // cancel download
                    Downloader downloader = Downloader.getInstance();
                    // The key joins the md5 and localPath, and localPath was set to the name
                    // handed to download when the download began.
                    String taskKey = fileMessage.getFileInfo().md5 + fileMessage.getLocalPathOrEmpty();
                    if (downloader.tasks.containsKey(taskKey)) {
                        Downloader.Startable task = downloader.tasks.get(taskKey);
                        // The task leaves the map before it is released and interrupted.
                        downloader.tasks.remove(taskKey);
                        Downloader.Startable.release(task);
                        task.interrupt();
                    }
                    updateButtons();
                } else if (fileMessage.isLocalReady()) {
                    if (!FileOpener.openFile(FileActivity.this, fileMessage.getLocalFile())) {
                        Toast.makeText(FileActivity.this, getString(R.string.open_file_fail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // start downloading file
                    String fileName = pickLocalFileName(isNewFile);
                    // Stored before the download starts, so the cancel branch builds its task key
                    // from the same name.
                    fileMessage.localPath = fileName;
                    // The file is downloaded under its md5 into the chosen name, as a FILE type.
                    Downloader.getInstance().download(fileMessage.getFileInfo().md5,
                            fileName, Downloader.DownloadType.FILE, new Downloader.DownloadListener() {

                                @Override
                                public final String getUrl() {
                                    // getUrl also acts as the start hook: it resets and shows the
                                    // ring and refreshes the buttons before returning the URL.
                                    downloadProgress.setProgress(0);
                                    downloadProgress.setVisibility(View.VISIBLE);
                                    updateButtons();
                                    // The direct URL is used when the file came from one;
                                    // otherwise the server URL is built from the md5.
                                    return (fileUrl == null) ? LoginSession.getInstance().buildPhotoUrl(fileMessage.getFileInfo().md5) : fileUrl;
                                }

                                @Override
                                public final void onSuccess() {
                                    // The message is saved only now, so messages built from the
                                    // intent enter MessageDao after a successful download. The
                                    // callback then refreshes, shows a toast, broadcasts the UUID
                                    // as changed and bumps lastSyncId, whatever result it reports.
                                    MessageDao.getInstance().saveMessage(fileMessage, true, new MessageDao.ResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            updateButtons();
                                            Toast.makeText(FileActivity.this,
                                                    getString(R.string.download_file_success), Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(BroadcastActions.messageStateChanged());
                                            Bundle bundle = new Bundle();
                                            bundle.putString(BroadcastActions.messageUuid(), fileMessage.uuid);
                                            intent.putExtras(bundle);
                                            sendBroadcast(intent);
                                            MessageManager.getInstance().lastSyncId++;
                                        }
                                    });
                                }

                                @Override
                                public final boolean onFailure(final int type) {
                                    // Clears the chosen local name before the buttons are
                                    // refreshed and the failure toast is shown.
                                    fileMessage.localPath = "";
                                    updateButtons();
                                    Toast.makeText(FileActivity.this, getString(R.string.download_file_fail), Toast.LENGTH_SHORT).show();
                                    return true;
                                }

                                @Override
                                public final void onProgress(final long progress) {
                                    // The ring's scale is fixed at 0–100, so progress is expected
                                    // as a percentage and is truncated to int.
                                    downloadProgress.setMax(100);
                                    downloadProgress.setProgress((int) progress);
                                }
                            });
                }
            }
        }
    }

    /**
     * For an existing message it probes Downloader for the first free (n) suffix and stores the
     * result in localPath. For example, if report.pdf is taken it tries report(1).pdf, then
     * report(2).pdf. For a new file it inserts hash characters 8 to 15 as report(xxxxxxxx).pdf and
     * neither probes nor stores, leaving that to the caller.
     */
    private String pickLocalFileName(boolean isNewFile) {
        String fileName = fileMessage.getFileInfo().file;
        if(!isNewFile) {
            int i = 0;

            // Each pass rebuilds the name from the original, so suffixes never stack as (1)(2).
            while (Downloader.isDownloaded(fileName, Downloader.DownloadType.FILE)) {
                i++;
                fileName = FileUtils.removeExtension(fileMessage.getFileInfo().file) + "(" + i + ")"
                        + FileUtils.getExtension(fileMessage.getFileInfo().file);
            }
            fileMessage.localPath = fileName;
        }else{
            // The md5 must be at least 16 characters long. These eight characters keep apart
            // different files that share a display name.
            fileName = FileUtils.removeExtension(fileMessage.getFileInfo().file) + "(" + fileMessage.getFileInfo().md5.substring(8, 16) + ")"
                             + FileUtils.getExtension(fileMessage.getFileInfo().file);
        }

        return fileName;
    }

    @Override
    public boolean onKeyDown(int keyCode0, KeyEvent event0) {
        // Back goes through closeActivity so a bare local file gets its exit animation.
        if (keyCode0 == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode0, event0);
    }

    /**
     * overridePendingTransition applies to the finish just requested, so only bare local files
     * slide out to the right.
     */
    private void closeActivity() {
        finish();
        if (localFile != null) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
