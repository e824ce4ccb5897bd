/*
 * Checks a remote endpoint for a newer app version, prompts the user, downloads the new package on
 * a background thread and passes it to the system installer once its signing certificates match.
 * checkUpdate throttles prompts and builds the dialog. checkRemoteVersion fetches JSON with ver,
 * url, content and minVer and stores them in fields. startDownload shows a progress dialog and
 * runs downloadTask, which reports through a Handler to a DownloadListener. The downloading and
 * cancelled flags and the listener field are shared with DismissListener and
 * DownloadDialogListener, and the fetched values, timestamps and ignored versions persist through
 * save and load.
 */
package com.beltatra.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.StatePersistence;
import com.beltatra.utils.ActivityStack;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UpdateDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kxh.vstyle.cn.R;

public final class UpdateManager implements StatePersistence {
    /**
     * Base address of the version check; checkRemoteVersion appends a random query parameter to it
     * on each request.
     */
    public static String updateUrl;

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach this object.
     */
    private static UpdateManager instance = new UpdateManager();
    private static final String UPDATE_IGNORED_VERSIONS = "update_ignored_versions";
    /**
     * isNewerVersion reports no update while the fetched latestVersion is in this set; save and
     * load persist it as a string set.
     */
    private Set<String> ignoredVersions = new HashSet<String>();
    private LoadingDialog loadingDialog;
    /**
     * Both dialogs are kept in fields, so repeated checks reuse or skip them instead of stacking a
     * second copy.
     */
    private UpdateDialog updateDialog;

    public interface DownloadListener {
        void onProgress(int percent);
        void onDownloadFailed();
        void onDownloadComplete();
    }

    private UpdateManager()
    {
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    private void init(Context context) {
        // Sets the context used for version lookup, broadcasts and the installer, and reads the
        // check address from resources.
        this.context = context;
        updateUrl = context.getString(R.string.update_url);
    }

    /**
     * getCurrentVersion, checkRemoteVersion, installApk and isSignedLikeInstalledPackage all
     * dereference this field, so it has to be set before any of them runs.
     */
    public Context context;
    private static final String UPDATE_REMOTE_CHECK_DATE = "update_remote_check_date";
    private static final String UPDATE_REMOTE_GET_DATE = "update_remote_get_date";
    private static final String UPDATE_REMOTE_VERSION = "update_remote_version";
    private static final String UPDATE_REMOTE_URL = "update_remote_url";
    private static final String UPDATE_REMOTE_CONTENT = "update_remote_content";
    private static final String UPDATE_REMOTE_MIN_VERSION = "update_remote_min_version";
    private static final String UPDATE_REMOTE_ALERT_DATE = "update_remote_alert_date";

    /**
     * lastGetDate marks the last valid fetch, lastCheckDate the last attempt and lastAlertDate the
     * last time an update was found and prompted; only the first two are saved.
     */
    private Date lastGetDate;
    private Date lastCheckDate;
    private Date lastAlertDate;

    String latestVersion;

    private String getLatestVersion() { return latestVersion; }

    String downloadUrl;

    private String getDownloadUrl() { return downloadUrl; }

    String releaseNotes;

    private String getReleaseNotes() { return releaseNotes; }

    /**
     * Minimum version reported by the server; an installed version below it makes isForceUpdate
     * true.
     */
    private String minVersion;

    public boolean isNewerVersion(String curr, String latest) {
        // A null latest gives false, while a null curr with a non-null latest gives true, so an
        // unknown current version counts as outdated.
        if (curr != null || latest == null){
            if (curr == null && latest == null){
                return false;
            }
            if (latest == null){
                return false;
            }
        }else {
            return true;
        }

        if (ignoredVersions.contains(latestVersion)) {
            return false;
        }

        // Both strings need at least three numeric dot-separated parts; fewer parts or non-numeric
        // text throw and give false, and parts after the third are ignored.
        String[] cs = curr.split("\\.");
        String[] ls = latest.split("\\.");
        try {
            // Packs major.minor.patch into one int at 1000 per step: 2.3.15 becomes 2003015 and
            // 2.4.0 becomes 2004000, so 2.4.0 counts as newer.
            int currint = new Integer(cs[0]) * 1000 * 1000 + new Integer(cs[1]) * 1000 + new Integer(cs[2]);
            int lastint = new Integer(ls[0]) * 1000 * 1000 + new Integer(ls[1]) * 1000 + new Integer(ls[2]);
            return lastint > currint;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns an empty string when the package cannot be found; isNewerVersion cannot parse that
     * and reports false.
     */
    public String getCurrentVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void ignoreCurrentVersion() {
        // A skip is recorded only once a fetch has supplied both a version and a download address.
        if (latestVersion != null && downloadUrl != null) {
            ignoredVersions.add(latestVersion);
        }
    }

    public boolean hasNewVersion() {
        return isNewerVersion(getCurrentVersion(), latestVersion);
    }

    /**
     * A null minVersion, as when the server omits minVer, gives false, so no update is forced.
     */
    public boolean isForceUpdate() {
        return isNewerVersion(getCurrentVersion(), minVersion);
    }

    public interface UpdateCheckCallback {
        void onCheckResult(boolean success);
    }

    public void checkRemoteVersion(final UpdateCheckCallback callback) {
        final Date now = new Date();
        long MIN_INTERVAL = 60000;
        long MAX_INTERVAL = 5 * 60000;
        // A caller with a callback always gets a request. Without one, calls within a minute of
        // the last attempt do nothing, and lastCheckDate is stamped before the inner test, so an
        // attempt counts even when no request is sent. Math.abs makes a clock moved backwards
        // count as elapsed time as well.
        if (callback != null || lastCheckDate == null || Math.abs(now.getTime() - lastCheckDate.getTime()) >= MIN_INTERVAL) {
            lastCheckDate = now;
            // Without a callback, a request is sent only if five minutes have passed since the
            // last valid fetch; lastGetDate changes only in the success path below.
            if (callback != null || lastGetDate == null || Math.abs(now.getTime() - lastGetDate.getTime()) >= MAX_INTERVAL) {
                AsyncHttpClient client = new AsyncHttpClient();
                // An MD5 of a random UUID makes every request address unique, so a cache keyed on
                // the address cannot serve an earlier answer.
                client.get(context, updateUrl + "?rnd=" + HashUtils.md5String(UUID.randomUUID().toString()), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] bytes) {
                        // Every failure path below reports false to the callback, if there is one,
                        // and leaves the stored fields unchanged.
                        if (bytes == null) {
                            if (callback != null) {
                                callback.onCheckResult(false);
                            }
                        } else {
                            // Decoded with the platform default charset.
                            String ret = new String(bytes);
                            try {
                                JSONObject content = JSON.parseObject(ret);
                                if (content == null) {
                                    if (callback != null) {
                                        callback.onCheckResult(false);
                                    }
                                } else {
                                    // ver and url are required. A missing content becomes an empty
                                    // string, and a missing minVer leaves minVersion null, which
                                    // turns off forced updates.
                                    if (!content.containsKey("ver") || !content.containsKey("url")) {
                                        if (callback != null) {
                                            callback.onCheckResult(false);
                                        }
                                    } else {
                                        String verExtra = content.getString("ver");
                                        String urlExtra = content.getString("url");
                                        String conExtra = content.containsKey("content") ? content.getString("content") : "";
                                        String minVerExtra = content.getString("minVer");
                                        downloadUrl = urlExtra;
                                        releaseNotes = conExtra;
                                        minVersion = minVerExtra;

                                        // Stamped only here, after a response has been accepted,
                                        // so failed requests do not delay the next fetch.
                                        lastGetDate = now;

                                        // The broadcast fires only when the version string differs
                                        // from the stored one, so a repeated fetch of the same
                                        // release is not announced again; after load, the
                                        // comparison is against the saved value.
                                        if (latestVersion == null || !latestVersion.equals(verExtra)) {
                                            latestVersion = verExtra;

                                            Intent intent = new Intent(BroadcastActions.foundNewVersion());
                                            context.sendBroadcast(intent);
                                        }

                                        if (callback != null) {
                                            // true means a valid response was stored, not that it
                                            // is newer; checkUpdate tests hasNewVersion
                                            // separately.
                                            callback.onCheckResult(true);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onCheckResult(false);
                                }
                            }
                        }
                    }

                    // Network errors and error status codes report false; the stored fields keep
                    // their previous values.
                    @Override
                    public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] bytes, Throwable throwable) {
                        if (callback != null) {
                            callback.onCheckResult(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Compares the version stored by the previous call, or 1.0.0 on first use, with the installed
     * version, then stores the installed one. It reports true once after an upgrade and false on
     * later calls.
     */
    private boolean hasVersionChanged() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String oldVer = preferences.getString("update_version", "1.0.0");

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("update_version", this.getCurrentVersion());
        preferencesEditor.commit();

        return this.isNewerVersion(oldVer, this.getCurrentVersion());
    }

    /**
     * Shows a cancelable horizontal progress dialog and starts the download thread.
     * DownloadDialogListener updates and closes the dialog, and DismissListener turns a user
     * dismissal into a cancellation.
     */
    private void startDownload(final Activity activity) {
        final IMClientApplication app = (IMClientApplication) activity.getApplication();
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(activity.getString(R.string.title_hint));
        dialog.setMessage(activity.getString(R.string.downloading_apk));
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        // Back press is allowed, and the resulting dismissal is how the user cancels a download.
        dialog.setCancelable(true);
        // An empty number format hides the count text, leaving only the bar and the percentage.
        dialog.setProgressNumberFormat("");
        dialog.show();
        dialog.setOnDismissListener(new DismissListener(this, app, activity));

        // Set before the thread starts, so a dismissal straight away is treated as a cancel.
        this.downloading = true;
        // The thread is started on the application's update manager, the same object
        // DismissListener marks cancelled, so a dismissal reaches the running loop.
        IMClientApplication.getUpdateManager().startDownloadThread(new DownloadDialogListener(this, dialog, activity, app));
    }

    public void checkUpdate(final Activity activity, final boolean manual) {
        // Read once from the minVersion stored by an earlier fetch, before this check's request,
        // so the dialog's force mode reflects earlier data.
        final boolean forceUpdate = isForceUpdate();
        // A manual check shows a loading dialog. An automatic, non-forced check returns early if
        // an update was found and prompted within the last hour.
        if (manual){
            if (loadingDialog == null){
                loadingDialog = LoadingDialog.create(activity, activity.getString(R.string.please_waiting_process));
            }
        }else {
            if (!forceUpdate){
                final Date now = new Date();
                long ALERT_INTERVAL = 60 * 60 * 1000;
                if (lastAlertDate != null && Math.abs(now.getTime() - lastAlertDate.getTime()) <= ALERT_INTERVAL) {
                    return;
                }
            }
        }

        // Runs when the fetch finishes. It closes the loading dialog, then either shows the update
        // dialog or, for manual checks only, a toast for up to date or failed.
        final UpdateCheckCallback callback = new UpdateCheckCallback() {
            @Override
            public void onCheckResult(boolean success) {
                if (manual && loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (success) {
                    if (UpdateManager.this.hasNewVersion()) {
                        // Stamped whenever a newer version is found, even if a dialog is already
                        // open, which restarts the hourly quiet period.
                        UpdateManager.this.lastAlertDate = new Date();
                        String message = activity.getResources().getString(R.string.version) + ":  " + UpdateManager.this.latestVersion;
                        message += "\n" + activity.getResources().getString(R.string.content) + ":  \n" + UpdateManager.this.releaseNotes;

                        // Only one update dialog exists at a time; the dismiss listener below
                        // clears the field so a later check can show a new one.
                        if (updateDialog == null){
                            updateDialog = new UpdateDialog(activity,
                                    activity.getResources().getString(R.string.get_new_version),
                                    message,
                                    forceUpdate,
                                    new UpdateDialog.UpdateDialogListener() {
                                        // Closes the prompt and starts the download with its
                                        // progress dialog.
                                        @Override
                                        public void onConfirm(Dialog dialog) {
                                            dialog.dismiss();
                                            UpdateManager.this.startDownload(activity);
                                        }

                                        // Declining a forced update exits the app through the
                                        // activity stack.
                                        @Override
                                        public void onCancel(Dialog dialog) {
                                            dialog.dismiss();
                                            if (forceUpdate){
                                                ActivityStack.getInstance(UpdateManager.this.context.getApplicationContext()).exitApp();
                                            }
                                        }
                                    });
                            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    updateDialog = null;
                                }
                            });
                            updateDialog.setCanceledOnTouchOutside(false);
                            // Neither back nor an outside touch closes the dialog, so the user
                            // must pick one of its two buttons.
                            updateDialog.setCancelable(false);
                            updateDialog.show();
                        }
                    }else {
                        if (manual){
                            Toast.makeText(activity, activity.getString(R.string.current_version_is_the_last), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (manual){
                        Toast.makeText(activity, R.string.check_update_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        activity.getApplication();
        // The callback is always non-null here, so every checkUpdate that gets this far sends a
        // request regardless of the fetch intervals.
        this.checkRemoteVersion(callback);
    }

    // download apk
    boolean downloading = false;
    /**
     * downloading is true from startDownload until completion, failure or a user dismissal;
     * cancelled is polled by the download loop after each chunk and stops it.
     */
    boolean cancelled = false;

    private int downloadProgress;
    private Thread downloadThread;
    /**
     * Cleared after completion, failure or cancellation, so later messages find no listener and
     * are dropped.
     */
    DownloadListener listener;
    private String apkPath;

    /**
     * This constructor binds the Handler to the looper of the thread that creates the
     * UpdateManager, so the listener callbacks and installApk run there; the download thread only
     * posts message codes.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    if (UpdateManager.this.listener != null) {
                        UpdateManager.this.listener.onProgress(UpdateManager.this.downloadProgress);
                    }
                    break;
                case DOWN_OVER:
                    if (UpdateManager.this.listener != null) {
                        UpdateManager.this.listener.onDownloadComplete();
                    }
                    // Cleared before installing, so no further events reach the closed dialog.
                    UpdateManager.this.listener = null;
                    installApk();
                    break;
                case DOWN_FAIL:
                    if (UpdateManager.this.listener != null) {
                        UpdateManager.this.listener.onDownloadFailed();
                    }
                    UpdateManager.this.listener = null;
                    break;
            }
            return false;
        }
    });

    /**
     * Downloads the package from downloadUrl into update/update.apk under the storage root,
     * posting DOWN_UPDATE as chunks arrive and DOWN_OVER at end of stream, or DOWN_FAIL on any
     * exception.
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(downloadUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Taken from the Content-Length header; it is -1 when the server does not send
                // one.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                String updateDir = AppStorage.getInstance().getStorageRoot() + "/update";
                File file = new File(updateDir);
                // A plain file at the directory path is removed, so mkdirs can create the
                // directory.
                if (file.isFile()){
                    file.delete();
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The name is fixed, so each download overwrites the previous package.
                apkPath = updateDir + "/update.apk";
                File ApkFile = new File(apkPath);
                fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte buf[] = new byte[1024];

                // When cancelled is set, the loop exits after the current chunk without posting
                // DOWN_OVER or DOWN_FAIL, and the partial file stays on disk.
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Example: 51200 of 102400 bytes gives 0.5 * 100 = 50.
                    downloadProgress = (int) (((float) count / length) * 100);
                    handler.sendEmptyMessage(DOWN_UPDATE);
                    if (numread <= 0) {
                        handler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!cancelled);

                fos.close();
                is.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Any error, including a null or malformed downloadUrl, reports failure to the
                // listener on the handler's thread.
                handler.sendEmptyMessage(DOWN_FAIL);
            } finally {
                // Runs after the explicit closes too; closeQuietly swallows the errors from
                // closing a second time.
                closeQuietly(fos);
                closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * Ignores null and prints, rather than throws, any error from close.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelDownload() {
        // Also drops the listener, so progress still posted by the thread has nobody to notify.
        this.cancelled = true;
        this.listener = null;
    }

    private void startDownloadThread(DownloadListener listener) {
        // Reset first, so an earlier cancellation does not stop the new download.
        this.cancelled = false;
        this.listener = listener;
        this.downloadThread = new Thread(downloadTask);
        this.downloadThread.start();
    }

    /**
     * Message codes posted by downloadTask and handled by the Handler.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_FAIL = 3;

    /**
     * Opens the system installer for the downloaded package if it exists and is signed with the
     * same certificates as the installed app; a package that fails the signature check is deleted
     * instead.
     */
    private void installApk() {
        File apkFile = new File(this.apkPath);
        if (!apkFile.exists()){
            return;
        }
        if (!isSignedLikeInstalledPackage(apkFile)) {
            apkFile.delete();
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a context that is not an activity requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    /**
     * Compares the two sets of signatures. Order does not matter, but both sides must list the
     * same certificates, and a missing or empty list on either side, or any exception, gives
     * false.
     */
    private boolean isSignedLikeInstalledPackage(File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            Set<Signature> archiveSignatures = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            Set<Signature> installedSignatures = new HashSet<Signature>(Arrays.asList(installedInfo.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes only non-null fields, so a null value leaves the previously saved entry in place; it
     * returns true even if writing fails.
     */
    @Override
    public boolean save(SharedPreferences sharedPreferences, Context context) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (lastCheckDate != null) editor.putLong(UPDATE_REMOTE_CHECK_DATE, lastCheckDate.getTime());
            if (lastGetDate != null) editor.putLong(UPDATE_REMOTE_GET_DATE, lastGetDate.getTime());
            if (latestVersion != null) editor.putString(UPDATE_REMOTE_VERSION, latestVersion);
            if (downloadUrl != null) editor.putString(UPDATE_REMOTE_URL, downloadUrl);
            if (releaseNotes != null) editor.putString(UPDATE_REMOTE_CONTENT, releaseNotes);
            if (minVersion != null) editor.putString(UPDATE_REMOTE_MIN_VERSION, minVersion);
            editor.putStringSet(UPDATE_IGNORED_VERSIONS, ignoredVersions);
            editor.commit();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reads only the keys that are present, so absent ones keep their current values; the ignored
     * set falls back to the set already held.
     */
    @Override
    public boolean load(SharedPreferences sharedPreferences, Context context) {
        try {
            if (sharedPreferences.contains(UPDATE_REMOTE_CHECK_DATE))  lastCheckDate = new Date(sharedPreferences.getLong(UPDATE_REMOTE_CHECK_DATE, 0));
            if (sharedPreferences.contains(UPDATE_REMOTE_GET_DATE))  lastGetDate = new Date(sharedPreferences.getLong(UPDATE_REMOTE_GET_DATE, 0));
            if (sharedPreferences.contains(UPDATE_REMOTE_VERSION))  latestVersion = sharedPreferences.getString(UPDATE_REMOTE_VERSION, "");
            if (sharedPreferences.contains(UPDATE_REMOTE_URL))  downloadUrl = sharedPreferences.getString(UPDATE_REMOTE_URL, "");
            if (sharedPreferences.contains(UPDATE_REMOTE_CONTENT))  releaseNotes = sharedPreferences.getString(UPDATE_REMOTE_CONTENT, "");
            if (sharedPreferences.contains(UPDATE_REMOTE_MIN_VERSION))  minVersion = sharedPreferences.getString(UPDATE_REMOTE_MIN_VERSION, "");
            ignoredVersions = sharedPreferences.getStringSet(UPDATE_IGNORED_VERSIONS, ignoredVersions);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isReady(SharedPreferences sharedPreferences, Context context) {
        return true;
    }
}
