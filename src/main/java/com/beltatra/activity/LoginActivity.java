/*
 * Runs the login screen. Once the core service connects, it fills in the credentials, starts a
 * login through that service and waits for a result broadcast or a five-minute timeout. login()
 * shows the loading dialog, sets loggingIn and schedules a Timer whose task posts to
 * timeoutHandler on the main thread. AuthResultReceiver and timeoutHandler end that wait, and the
 * dialog's back key cancels it. A saved 32-character password appears as a placeholder and is sent
 * as null. In parallel, a remote config request may add a web link, and a layout listener hides
 * optional links when the screen height shrinks.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.account.CredentialStore;
import com.beltatra.helper.UpdateManager;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.AuthorizeManager;
import com.beltatra.net.ConfigResponseHandler;
import com.beltatra.net.LoginSession;
import com.beltatra.service.CoreService;
import com.beltatra.util.DeviceUtils;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseFragmentActivity {
    /**
     * Request code checked in onActivityResult for results that carry a username and password to
     * log in with.
     */
    private static final int REG_OR_PASSWORD_REQUEST = 1;

    private EditText loginIdEdit;
    private EditText passwordEdit;
    private AuthResultReceiver authReceiver;

    /**
     * loggingIn stops attemptLogin from starting a second login. It is set in login and cleared by
     * the result receiver, the timeout handler and the dialog's back key.
     */
    Intent mainIntent = null;
    boolean loggingIn = false;

    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertBuilder;

    /**
     * These are initial values only. login cancels and replaces both before scheduling, because a
     * cancelled Timer cannot schedule again and a TimerTask can be scheduled only once.
     */
    private Timer timeoutTimer = new Timer();
    private TimerTask timeoutTask = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            timeoutHandler.sendMessage(message);
        }
    };

    private TextView phoneLoginView;
    private TextView forgetPasswordView;
    private TextView registerView;
    private TextView webLinkButton;
    private ImageView regPassSplit;

    private ImageView logoImage;

    /**
     * Read through DeviceUtils.getMetaDataBoolean in onCreate. The layout listener reapplies them
     * whenever it restores the optional links.
     */
    private boolean showRegButton;
    private boolean showFindPassButton;
    private boolean showWebLoginButton;

    /**
     * Set when a registration or password result arrives before the service connects.
     * onServiceConnected then logs in with pendingUsername and pendingPassword instead of the
     * saved credentials.
     */
    private boolean hasPendingResult;

    private String pendingUsername;
    private String pendingPassword;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void setupIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.downloadingTeams());
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        // Updates the loading text with team download progress: the plain login text when nothing
        // is pending, a downloading message before any update arrives, and then a percentage.
        if(BroadcastActions.downloadingTeams().equals(intent.getAction())) {
            if (loadingDialog != null) {
                getApplication();
                if (IMClientApplication.getTeamManager().pendingCount.get() == 0) {
                    loadingDialog.setMessage(getString(R.string.in_login));
                } else {
                    if (IMClientApplication.getTeamManager().updateCount.get() == 0) {
                        loadingDialog.setMessage(getString(R.string.string_downloading_teams));
                    } else {
                        // The zero pendingCount case is handled above, so the divisor here is
                        // nonzero. For example, 3 of 4 updated gives 0.75, shown as 75. Counts
                        // where updates exceed pending are capped at 100.
                        float fd = ((float)IMClientApplication.getTeamManager().updateCount.get()/IMClientApplication.getTeamManager().pendingCount.get());
                        int inum = (int)(100*fd);
                        if (inum>100) inum = 100;
                        loadingDialog.setMessage(String.format(getString(R.string.string_downloaded_teams),inum));
                    }
                }
            }
        }
    }

    @Override
    protected void onDelayExpired() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // If the service is already connected, the login starts at once with the password field
        // shown empty. Otherwise the credentials wait in the pending fields for
        // onServiceConnected.
        if(requestCode==REG_OR_PASSWORD_REQUEST && resultCode==RESULT_OK){
            pendingUsername = data.getStringExtra(BroadcastActions.loginImId());
            pendingPassword = data.getStringExtra(BroadcastActions.loginImPass());
            if(coreService!=null){
                loginIdEdit.setText(pendingUsername);
                passwordEdit.setText("");
                login(pendingUsername, pendingPassword);
            }
            else{
                hasPendingResult = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // initialized belongs to this activity instance, so the update check runs on its first
        // start only, not each time the screen returns.
        if (!initialized) {
            initialized = true;

            // check for updates once
            getApplication();
            UpdateManager updateManager = IMClientApplication.getUpdateManager();
            updateManager.checkUpdate(this, false);

        }
    }

    private boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.ignoreEvent();
        // Set before super.onCreate, so anything that reads the flag during base setup already
        // sees true.
        receiverEnabled = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        FullScreenUtils.setFullScreenStatusBar(LoginActivity.this, true);

        mainIntent = new Intent(this, MainActivity.class);

        authReceiver = new AuthResultReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction(BroadcastActions.loginResult());
        // Only senders holding LOGIN_RESULT_PERMISSION can deliver login results to this receiver.
        // It is unregistered in onDestroy.
        this.registerReceiver(authReceiver, f, BroadcastActions.LOGIN_RESULT_PERMISSION, null);

        loginIdEdit = (EditText) findViewById(R.id.editLoginID);
        passwordEdit = (EditText) findViewById(R.id.editPass);
        webLinkButton = (TextView) findViewById(R.id.custom_web_link_button);
        forgetPasswordView = (TextView)findViewById(R.id.forget_password);
        registerView = (TextView)findViewById(R.id.register_account);
        phoneLoginView = (TextView)findViewById(R.id.login_as_phone);
        regPassSplit = (ImageView)findViewById(R.id.image_reg_pass_split);

        showRegButton = DeviceUtils.getMetaDataBoolean(this.getApplicationContext(), "SHOW_REG_USER_BUTTON");
        showFindPassButton = DeviceUtils.getMetaDataBoolean(this.getApplicationContext(), "SHOW_FIND_PASS_BUTTON");
        showWebLoginButton = DeviceUtils.getMetaDataBoolean(this.getApplicationContext(), "SHOW_WEB_LOGIN_BUTTON");

        // The split image is kept only when both the register and find-password buttons are
        // enabled, the same rule the layout listener applies later.
        if(!showFindPassButton || !showRegButton){
            regPassSplit.setVisibility(View.GONE);
        }

        phoneLoginView.setVisibility(showWebLoginButton?View.VISIBLE:View.GONE);
        logoImage = (ImageView) findViewById(R.id.image_logo);

        final View root = findViewById(R.id.login_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // heightDiff is the part of the window that the root does not fill, as when the
                // soft keyboard is open. Both sizes are converted to dp for the thresholds below.
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                int rootHeightDP = DisplayUtils.px2dip(getBaseContext(), root.getHeight());
                int heightDiffDP = DisplayUtils.px2dip(getBaseContext(), heightDiff);
                new StringBuilder("heightDiffDP：").append(heightDiffDP).append("  rootHeightDP:").append(rootHeightDP);
                Logger2.ignoreTrace();
                // hide optional views when the keyboard leaves too little room
                if (rootHeightDP <= 438) {

                    // Below 380 dp the logo and all links are hidden. From 380 to 417 dp the logo
                    // shows but the links stay hidden. From 418 dp up, every link follows its
                    // flag; above 438 dp the logo is always shown as well.
                    if (rootHeightDP < 380) {
                        logoImage.setVisibility(View.GONE);
                    } else {
                        logoImage.setVisibility(View.VISIBLE);
                    }

                    if(rootHeightDP < 418){
                        forgetPasswordView.setVisibility(View.GONE);
                        registerView.setVisibility(View.GONE);
                        phoneLoginView.setVisibility(View.GONE);
                        regPassSplit.setVisibility(View.GONE);
                        webLinkButton.setVisibility(View.GONE);
                    }
                    else{
                        phoneLoginView.setVisibility(showWebLoginButton?View.VISIBLE:View.GONE);
                        forgetPasswordView.setVisibility(showFindPassButton?View.VISIBLE:View.GONE);
                        registerView.setVisibility(showRegButton?View.VISIBLE:View.GONE);
                        regPassSplit.setVisibility((showRegButton&&showFindPassButton)?View.VISIBLE:View.GONE);

                        // The web link shows only after the config callback has given it a title;
                        // empty text keeps it hidden.
                        webLinkButton.setVisibility(webLinkButton.getText().length()>0?View.VISIBLE:View.GONE);
                    }
                } else {
                    logoImage.setVisibility(View.VISIBLE);
                    webLinkButton.setVisibility(webLinkButton.getText().length()>0?View.VISIBLE:View.GONE);
                    phoneLoginView.setVisibility(showWebLoginButton?View.VISIBLE:View.GONE);
                    forgetPasswordView.setVisibility(showFindPassButton?View.VISIBLE:View.GONE);
                    registerView.setVisibility(showRegButton?View.VISIBLE:View.GONE);
                    regPassSplit.setVisibility((showRegButton&&showFindPassButton)?View.VISIBLE:View.GONE);
                }
            }
        });


        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!passwordEdit.hasFocus()) {
                    loginIdEdit.hasFocus();
                }
            }
        };

        loginIdEdit.setOnFocusChangeListener(focusListener);
        passwordEdit.setOnFocusChangeListener(focusListener);

        alertBuilder = new AlertDialog.Builder(this);

        loadingDialog = LoadingDialog.create(this, getString(R.string.in_login));

        loadingDialog.setOnKeyListener(this.keyListener);
        loadingDialog.setCanceledOnTouchOutside(false);

        phoneLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = AppConfig.getLoginServerUrl(getApplicationContext()) + "/web/login";
                AppLauncher.openApp(LoginActivity.this, null, url,null, phoneLoginView.getText().toString(), false, true, 1);
            }
        });

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = AppConfig.getLoginServerUrl(getApplicationContext()) + "/web/password";
                AppLauncher.openApp(LoginActivity.this, null, url, null, forgetPasswordView.getText().toString(), false, true, 1);
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = AppConfig.getLoginServerUrl(getApplicationContext()) + "/web/register";
                AppLauncher.openApp(LoginActivity.this, null, url, null, registerView.getText().toString(), false, true, 1);
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    attemptLogin();
                }
                return false;
            }
        });
        // The web link starts hidden and empty until the config request reports both a title and a
        // URL.
        webLinkButton.setVisibility(View.INVISIBLE);
        webLinkButton.setText("");

        LoginSession.ConfigCallback configCallback = new LoginSession.ConfigCallback() {
            @Override
            public void onLoginLinkResult(boolean finished, String title, final String url) {
                // An unfinished or incomplete result hides the link again and clears its text,
                // which also keeps the layout listener from showing it.
                if(finished && title!=null && url!=null
                        && title.length()>0 && url.length()>0){
                    webLinkButton.setText(title);
                    webLinkButton.setVisibility(View.VISIBLE);
                    webLinkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLauncher.openApp(LoginActivity.this, null, url, null, webLinkButton.getText().toString(), false, true, -1);
                        }
                    });
                }
                else{
                    webLinkButton.setText("");
                    webLinkButton.setVisibility(View.INVISIBLE);
                }
            }
        };

        getApplication();
        LoginSession session = IMClientApplication.getAppManager();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // 15000 ms gives the config request a 15-second limit. If building or sending the request
        // throws, the callback gets a failed result, so the link stays hidden.
        httpClient.setTimeout(15000);
        try {

            String sUrl = AppConfig.getLoginServerUrl(session.context);
            httpClient.get(sUrl + "/api/getConfigs", params,
                    new ConfigResponseHandler(session, configCallback));
        }
        catch(Exception e){
            e.printStackTrace();
            configCallback.onLoginLinkResult(false, null, null);
        }

        Button b = (Button) findViewById(R.id.buttonLogin);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }

        });

        ViewGroup main = (ViewGroup) findViewById(R.id.login_root);
        this.attachPopup(main, main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger2.ignoreEvent();

        unregisterReceiver(authReceiver);

        // Cancelling the timer stops a pending timeout from posting after the screen is gone.
        // Nulling alertBuilder makes timeoutHandler skip its alert if a message is already queued.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (loadingDialog != null)
            loadingDialog.dismiss();

        loggingIn = false;
        alertBuilder = null;
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        // A dropped session first schedules a notice. After that, a pending registration result
        // takes priority over the saved login name. Otherwise the screen either jumps to the main
        // activity or may log in automatically.
        if (coreService != null) {
            if(CoreService.isDropped(coreService.service)){
                CoreService.resetDropped(coreService.service);

                // The dropped flag is reset at once so the notice appears only once; the alert
                // itself is deferred by 500 ms.
                new DelayedTask(){
                    @Override
                    protected void onDelayExpired() {
                        alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.session_offline)).setMessage(getString(R.string.login_session_dropped)).create().show();
                    }
                }.schedule(500);
            }

            coreService.service.cancelDropNotification();

            if (hasPendingResult) {
                loginIdEdit.setText(pendingUsername);
                passwordEdit.setText("");
                login(pendingUsername, pendingPassword);
            } else {
                loginIdEdit.setText(CoreService.getLoginName(coreService.service));
                // A stored password of exactly 32 characters counts as the saved hash. The field
                // then shows the saved_password placeholder instead of the value.
                if(CoreService.getPassword(coreService.service)!=null && CoreService.getPassword(coreService.service).length()==32)
                {
                    passwordEdit.setText(getString(R.string.saved_password));
                }

                int cnt = loginIdEdit.getText().length();
                // The CredentialStore values are used only when both fields are still empty. An
                // exception there is printed and does not stop the rest of the setup.
                if (cnt == 0 && passwordEdit.getText().length() == 0) {
                    try {
                        loginIdEdit.setText(CredentialStore.getInstance().getCredentials(getApplicationContext()).userName);
                        passwordEdit.setText(CredentialStore.getInstance().getCredentials(getApplicationContext()).password);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // already authorized: go straight to the main screen; otherwise
                // log in with the saved password when the app version changed
                if (coreService.isAuthorized()) {
                    startActivity(mainIntent);
                    finish();
                }
                else{
                    getApplication();
                    if(loginIdEdit.getText()!=null && loginIdEdit.getText().length()>0 && passwordEdit.getText()!=null && passwordEdit.getText().toString().equals(getString(R.string.saved_password))
                            && CoreService.getPassword(coreService.service)!=null && CoreService.getPassword(coreService.service).length()==32) {
                        UpdateManager um = IMClientApplication.getUpdateManager();
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(um.context);
                        // When no version is stored, "1.0.0" is the baseline. The current version
                        // is written before the comparison, so the next connection compares the
                        // current version against itself.
                        String lastVersion = settings.getString("update_version", "1.0.0");

                        SharedPreferences.Editor edSP = settings.edit();
                        edSP.putString("update_version", um.getCurrentVersion());
                        edSP.commit();
                        if(um.isNewerVersion(lastVersion, um.getCurrentVersion())){
                            attemptLogin();
                        }
                    }
                }
            }
        }
    }

    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back pressed while the loading dialog is showing aborts the login. Returning false
            // leaves the key unconsumed, so the dialog's own handling still runs.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                loadingDialog.dismiss();
                loggingIn = false;

                if (coreService != null)
                    coreService.cancelLogin();
            }

            return false;
        }
    };

    private void attemptLogin() {
        // Ignored while a login is in flight or before the service connects, so repeated taps or
        // the Done key cannot start parallel logins.
        if (!loggingIn && coreService != null) {
            login(loginIdEdit.getText().toString(), passwordEdit.getText().toString());
        }
    }

    private void login(String username, String password) {
        // Empty fields show a hint alert and neither set loggingIn nor start the timer.
        if (username.length() == 0) {
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage(getString(R.string.login_input_username)).create().show();
        } else if (password.length() == 0) {
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage(getString(R.string.login_input_password)).create().show();
            passwordEdit.requestFocus();
        } else {
            // hide soft input method
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            loadingDialog.show();
            loggingIn = true;

            // Any previous timer is cancelled, and a fresh Timer and TimerTask are built because
            // neither can be rescheduled.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            timeoutTimer = new Timer();
            timeoutTask = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    timeoutHandler.sendMessage(message);
                }
            };

            // 10 * 30 * 1000 = 300000 ms, a five-minute limit before timeoutHandler reports a
            // timeout.
            long timeout = 10 * 30 * 1000;
            timeoutTimer.schedule(timeoutTask, timeout);
            // When the field holds the saved_password placeholder and a 32-character stored
            // password exists, null is passed in place of the text.
            if((password.equals(getString(R.string.saved_password)) && CoreService.getPassword(coreService.service)!=null && CoreService.getPassword(coreService.service).length()==32)){
                coreService.login(username, null);// use save hash password direct
            }
            else{
                coreService.login(username, password);
            }

        }
    }

    /**
     * Created on the activity's thread, so the message from the timer thread is handled on the
     * main thread, where views and dialogs may be touched.
     */
    private final Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger2.ignoreEvent();

                    if (LoginActivity.this.timeoutTimer != null) {
                        LoginActivity.this.timeoutTimer.cancel();
                        LoginActivity.this.timeoutTimer = null;
                    }

                    // If authorization has already succeeded, the timeout is ignored. Otherwise it
                    // ends the wait with a timeout alert, but only while alertBuilder is set,
                    // which onDestroy clears.
                    if (coreService!=null && coreService.isAuthorized())
                        break;
                    if(alertBuilder!=null) {
                        loadingDialog.dismiss();
                        loggingIn = false;

                        if (coreService != null) {
                            coreService.cancelLogin();
                        }
                        alertBuilder.setPositiveButton(
                                getString(R.string.button_ok), null).setTitle(
                                getString(R.string.title_hint))
                                .setMessage(getString(R.string.login_timeout))
                                .create().show();
                    }
                    break;
            }
            return false;
        }
    });

    private final class AuthResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every result first clears loggingIn and stops the timeout, so a late timer cannot
            // report a timeout after a reply.
            LoginActivity.this.loggingIn = false;
            if (LoginActivity.this.timeoutTimer != null) {
                LoginActivity.this.timeoutTimer.cancel();
                LoginActivity.this.timeoutTimer = null;
            }
            String msg = "";
            // Enum.valueOf throws if the extra is missing or is not the name of an AuthorizeResult
            // constant.
            AuthorizeManager.AuthorizeResult result = AuthorizeManager.AuthorizeResult.valueOf(intent.getStringExtra(BroadcastActions.result()));
            new StringBuilder().append("AuthorizeResultType").append(result);
            Logger2.ignoreEvent();
            int stateCode = intent.getIntExtra(BroadcastActions.stateCode(), 0);
            switch (result) {
                case SERVER_EXPIRED:
                    msg = getString(R.string.login_result_server_expired);
                    break;
                case VALID_SUCCESS:
                    // Success leads to the main screen only with state code 200. Any other code
                    // returns without dismissing the dialog or showing an alert.
                    if(stateCode==200){
                        LoginActivity.this.startActivity(mainIntent);
                        LoginActivity.this.finish();
                        if(LoginActivity.this.loadingDialog!=null){
                            LoginActivity.this.loadingDialog.dismiss();
                        }
                        return;
                    }
                    return;
                case DISABLED:
                    msg = getString(R.string.login_result_disabled);
                    break;
                case VALID_FAIL:
                    msg = getString(R.string.login_result_valid_fail);
                    break;
                case NETWORK_ERROR:
                    msg = getString(R.string.login_result_network_error);
                    break;
                case SERVER_ERROR:
                    msg = getString(R.string.login_result_server_error);
                    break;
                case SESSION_ALREADY_EXISTS:
                    msg = getString(R.string.login_result_session_already_exists);
                    break;
                // Results not listed above leave msg empty, so the failure alert shows a blank
                // message.
                default:
                    break;
            }

            if(LoginActivity.this.loadingDialog!=null){
                LoginActivity.this.loadingDialog.dismiss();
            }

            LoginActivity.this.alertBuilder.setPositiveButton(LoginActivity.this.getString(R.string.button_ok), null).setTitle(LoginActivity.this.getString(R.string.login_fail)).setMessage(msg).create().show();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
