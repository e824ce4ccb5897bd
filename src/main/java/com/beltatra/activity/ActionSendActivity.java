/*
 * Receives content shared from other apps and forwards it to a chat picked by the user.
 * handleShareIntent reads the intent's type, stream or data URI, text and subject into one
 * ForwardInfo. It runs at most once per instance and only once the core service is connected and
 * logged in, which is why onCreate, onNewIntent and onServiceConnected all call it. When the text
 * holds a URL, a web view fragment fetches link details while a loading dialog waits for its
 * callback or an 8-second timeout, and either one opens the user picker; without a URL the picker
 * opens at once. onActivityResult then starts a chat or the moments composer with the collected
 * data and finishes.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.model.ForwardInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.service.CoreService;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionSendActivity extends BaseFragmentActivity {
    private ProgressBar progressBar;
    private FrameLayout webViewContainer;


    @Override
    protected final void setupIntentFilter(IntentFilter filter) {
    }

    @Override
    protected final void handleBroadcast(Intent intent) {

    }

    @Override
    protected final void onDelayExpired() {

    }

    /**
     * Request codes for the picker and the moments composer; onActivityResult treats any code
     * other than the moments one as a picker result.
     */
    private static final int ACTIVITY_REQUEST_CODE_SEND = 100;
    private static final int REQUEST_CODE_SHARE_TO_MOMENTS = 1006;
    /**
     * Filled from the intent and later overwritten by link details; handed to the picker, the chat
     * or the moments composer.
     */
    private ForwardInfo shareData = new ForwardInfo();
    /**
     * Set by the first full run of handleShareIntent, so every later call, including one from
     * onNewIntent, returns at once.
     */
    private boolean handled = false;
    /**
     * Counts onLinkInfo callbacks; the second one opens the picker even when no usable image URL
     * has arrived.
     */
    private int callbackCount = 0;
    /**
     * Both the timeout and the link callback try to open the picker, and this flag lets only the
     * first of them do it.
     */
    private boolean pickerShown = false;
    /**
     * Checked by the delayed task so that a timeout after onDestroy does nothing.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        receiverEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_send);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webViewContainer = (FrameLayout) findViewById(R.id.frame_layout_webview);

        // Stays visible until handleShareIntent gets past its login check and hides it; before the
        // service connects, that call returns at once.
        progressBar.setVisibility(View.VISIBLE);
        try {
            handleShareIntent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, but handleShareIntent reads it only if
        // it has not run before.
        setIntent(intent);
        try {
            handleShareIntent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns only the first http, https or ftp URL in text, with a host name or dotted IPv4
     * address, an optional port and an optional path; "" when the text has none.
     */
    private static String extractUrl(String text) {
        String regex = "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        Pattern pattern = Pattern.compile(regex,
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    private static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getClass().getName();
        new StringBuilder("onActivityResult data：").append(data);
        Logger2.ignoreTrace();
        // Any result other than RESULT_OK, such as a cancelled picker, skips straight to finish.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SHARE_TO_MOMENTS) {
                Toast.makeText(this, getString(R.string.share_success), Toast.LENGTH_LONG).show();
            } else {
                // Only this branch reads data. pickMoments chooses the moments composer over a
                // chat, and the early return keeps the activity open to receive that composer's
                // result under REQUEST_CODE_SHARE_TO_MOMENTS.
                boolean addMoment = data.getBooleanExtra("pickMoments", false);
                if (addMoment) {
                    MomentAddActivity.start(ActionSendActivity.this, shareData.title, shareData.imageUrl, shareData.url, REQUEST_CODE_SHARE_TO_MOMENTS);
                    return;
                }
                // Only the first picked entry is used. A Long opens the chat with that user, a
                // Team the team chat, and any other type just finishes.
                Object picked = UserPickerToolbar.getObjects().get(0);
                if (picked instanceof Long) {
                    getApplication();
                    IMClientApplication.getUserManager();
                    ChatActivity.start(this, Message2.SessionType.USER_MESSAGE, (Long) picked, shareData);
                } else if (picked instanceof Team) {
                    final Team team = (Team) picked;
                    ChatActivity.start(this, Message2.SessionType.TEAM_MESSAGE, team.getId(), shareData);
                }
            }
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Setting destroyed before dismissing the dialog makes a pending 8-second task return
        // without opening the picker.
        destroyed = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        // A service that is not yet signed ready leaves the activity waiting. With no service at
        // all, both checks are skipped and handleShareIntent returns through its own check.
        if (coreService != null && !CoreService.isSignedReady(coreService.service)) {
            return;
        }
        if (coreService != null && !coreService.isLoggedIn()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
        else
        {
            try {
                handleShareIntent();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    private void handleShareIntent() {
        // These two guards make the method do nothing until the service is connected and logged
        // in, and do nothing again after its first run.
        if (coreService == null || !coreService.isLoggedIn()) return;
        if (handled) return;
        handled = true;
        progressBar.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        String action = intent.getAction();
        shareData.type = intent.getType();
        if (shareData.type != null) {
            // Reset first, so an action other than SEND or VIEW leaves no URI.
            shareData.uri = null;
            if (Intent.ACTION_SEND.equals(action)) {
                shareData.uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                shareData.uri = intent.getData();
            }
            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            final String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (!isNullOrEmpty(text) && !isNullOrEmpty(title)) {
                shareData.url = extractUrl(text);
                shareData.title = title != null ? title : text;
            } else if (!isNullOrEmpty(text) && isNullOrEmpty(title)) {
                shareData.url = extractUrl(text);
                shareData.title = text.replace(shareData.url, "");
            } else {
                shareData.title = title != null ? title : text;
            }
            getClass().getName();
            new StringBuilder("start send action = ").append(action).append(", type = ").append(shareData.type).append(", uri = ").append(shareData.uri == null ? "" : shareData.uri.toString()).append(", text = ").append(text == null ? "" : text);
            Logger2.ignoreTrace();
            // The fragment gets the URL as homepageUrl along with the getLinkInfo flag; whatever
            // its shareCallback delivers replaces the title, description, image and URL in
            // shareData.
            if (!isNullOrEmpty(shareData.url)) { //代表有URL
                XWalkViewFragment fragment = new XWalkViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("homepageUrl", shareData.url);
                bundle.putBoolean("getLinkInfo", true);
                fragment.setArguments(bundle);
                fragment.shareCallback = new WebViewBaseFragment.ShareCallback() {
                    @Override
                    public void onLinkInfo(String title, String description, String imageUrl, String urlString) {
                        getClass().getName();
                        new StringBuilder("start send action\n").append(title).append("\n").append(description).append("\n").append(imageUrl).append("\n").append(urlString);
                        Logger2.ignoreTrace();
                        shareData.imageUrl = imageUrl;
                        shareData.description = description;
                        shareData.title = title;
                        shareData.url = urlString;
                        callbackCount++;
                        // For example, a first call with a null image waits for a second call,
                        // while a first call with an image URL longer than five characters opens
                        // the picker at once.
                        if (callbackCount >= 2 || (shareData.imageUrl != null && shareData.imageUrl.length() > 5)) {
                            hideLoadingAndOpenPicker();
                        }

                    }
                };
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.frame_layout_webview, fragment);
                ft.commit();
            }
            if (!isNullOrEmpty(shareData.url)) { // 等待网页内容, 8s后继续
                showLoading();
                // The timeout and the link callback both call hideLoadingAndOpenPicker.
                // Whichever comes first closes the dialog and opens the picker, and pickerShown
                // keeps the picker from opening twice.
                new DelayedTask(){
                    @Override
                    protected final void onDelayExpired() {
                        // Returns without opening the picker once the activity has been destroyed.
                        if (destroyed) return;
                        hideLoadingAndOpenPicker();
                    }
                }.schedule(8000);
            } else {// 用户流程
                // No URL: the picker opens at once and receives the share data directly.
                UserPickerActivity.start(ActionSendActivity.this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true, false, 1, 1, null, shareData);
            }
        } else {
            // An intent with no MIME type is not handled; the activity just closes.
            finish();
        }
    }

    private LoadingDialog loadingDialog;
    /**
     * Number of showLoading calls not yet matched by a hide; the dialog is dismissed and dropped
     * when the count returns to zero.
     */
    private int loadingCount = 0;

    /**
     * Undoes one showLoading call and dismisses the dialog when the count reaches
     * zero. It then opens the user picker, at most once per instance.
     */
    private void hideLoadingAndOpenPicker() {
        // After one showLoading the count is 1. The first of the callback and the timeout brings
        // it to 0 and dismisses the dialog; the second takes it to -1 when the dialog is already
        // null.
        loadingCount--;
        if (loadingCount == 0) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        if (!pickerShown) {
            pickerShown = true;
            // Passes no share data and differs from the no-URL call in one flag; the picked entry
            // returns to onActivityResult, which reads shareData itself.
            UserPickerActivity.start(ActionSendActivity.this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true, true, 1, 1, null);
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_get_web_content));
        }
        // A dialog that is no longer showing makes the old count stale, so counting restarts and
        // the dialog is shown again.
        if (!loadingDialog.isShowing()) {
            loadingCount = 0;
        }
        if (loadingCount == 0) {
            loadingDialog.show();
        }
        loadingCount++;
    }

    private void hideLoading() {
        // Dismisses the dialog only when this call brings the count to exactly zero. A further
        // call leaves the count negative until showLoading, which finds no showing dialog, resets
        // it.
        loadingCount--;
        if (loadingCount == 0) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

}
