/*
 * Shows the signed-in user's display name, gender, signature and birthday as four rows, and lets
 * the user change each of them. refreshFields reads the user from
 * IMClientApplication.getAppManager() and draws the rows; it runs in onCreate and again in every
 * onStart. Tapping a row opens one of three editors: ChangeInformationActivity for text fields
 * (the result comes back in onActivityResult), a bottom list dialog for gender, or a managed
 * DatePickerDialog for the birthday. Each new value is posted through ApiHelper to an update
 * endpoint, wrapped in a per-field callback that also receives the session and the new value. A
 * single progress dialog is counted up by showLoading before each request and counted down in each
 * result callback.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.BirthdayUpdateCallback;
import com.beltatra.net.DisplayNameUpdateCallback;
import com.beltatra.net.LoginSession;
import com.beltatra.net.SexUpdateCallback;
import com.beltatra.net.SignUpdateCallback;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.view.ListFieldView;
import com.beltatra.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ChangeMyInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    private PublicTitleFragment titleFragment;
    private static final int REQUEST_CODE_CHANGE_NAME = 1;
    private static final int REQUEST_CODE_CHANGE_SEX = 2;
    private static final int REQUEST_CODE_CHANGE_SIGN = 3;
    /**
     * Only the back arrow and the action button do anything, and both close the screen the same
     * way the hardware back key does; every other title-bar event is ignored.
     */
    private PublicTitleFragment.TitleBarListener titleListener = new PublicTitleFragment.TitleBarListener() {
        @Override
        public void onActionClick() {
            closeActivity();
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onBack() {
            closeActivity();
        }

        @Override
        public void onMoreClick() {

        }

        @Override
        public void onSearchClick() {

        }

        @Override
        public void onSlidingMenuClick() {

        }

        @Override
        public void onTitleClick() {

        }
    };

    /**
     * Static accessor for the application reference that onCreate stores in app.
     */
    private static IMClientApplication appOf(ChangeMyInfoActivity aty) {
        return aty.app;
    }

    @Override
    protected void setupIntentFilter(IntentFilter filter) {

    }

    @Override
    protected void handleBroadcast(Intent intent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title fragment and the four rows must be looked up after setContentView, because
        // before that the layout that holds them does not exist.
        setContentView(R.layout.activity_change_my_info);

        this.titleFragment = (PublicTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title);
        this.titleFragment.setTitle(getString(R.string.title_activity_change_my_info));
        this.titleFragment.hideProgress();
        this.titleFragment.setActionVisible(false);
        this.titleFragment.listener = titleListener;


        this.nameField = (ListFieldView) findViewById(R.id.view_name);
        this.sexField = (ListFieldView) findViewById(R.id.view_sex);
        this.signField = (ListFieldView) findViewById(R.id.view_sign);
        this.birthdayField = (ListFieldView) findViewById(R.id.view_birthday);
        this.app = (IMClientApplication) getApplication();

        // Both this call and the one in onStart are needed: the one here fills the rows as soon as
        // the views are bound, and the one in onStart redraws them on every return to the screen.
        refreshFields();

    }

    @Override
    protected void onDelayExpired() {
    }

    /**
     * Rebuilds all four rows from the current user in the session, so it can be called again after
     * any update. The null check on nameField turns the call into a no-op until onCreate has bound
     * the views.
     */
    final void refreshFields() {
        if (this.nameField != null) {

            this.nameField.getTextField().setTextColor(Color.BLACK);
            this.nameField.getTextValue().setTextColor(Color.GRAY);
            this.sexField.getTextField().setTextColor(Color.BLACK);
            this.sexField.getTextValue().setTextColor(Color.GRAY);
            this.signField.getTextField().setTextColor(Color.BLACK);
            this.signField.getTextValue().setTextColor(Color.GRAY);
            this.birthdayField.getTextField().setTextColor(Color.BLACK);
            this.birthdayField.getTextValue().setTextColor(Color.GRAY);

            // Listeners are attached before the company check below on purpose:
            // View.setOnClickListener makes a view clickable, so the setClickable(false) calls
            // must come after it to stick.
            this.nameField.setOnClickListener(this);
            this.sexField.setOnClickListener(this);
            this.signField.setOnClickListener(this);
            this.birthdayField.setOnClickListener(this);

            // A positive companyId locks the name and gender rows. The name label switches to the
            // true-name string, the rows stop taking taps and their forward arrows are hidden,
            // though the space they use stays reserved.
            if (IMClientApplication.getAppManager().companyId > 0) {
                this.nameField.getTextField().setText(getString(R.string.true_name));
                this.nameField.setClickable(false);
                this.sexField.setClickable(false);
                this.nameField.getImageForward().setVisibility(View.INVISIBLE);
                this.sexField.getImageForward().setVisibility(View.INVISIBLE);
            }else {
                this.nameField.getTextField().setText(getString(R.string.display_name));
                this.nameField.setClickable(true);
                this.sexField.setClickable(true);
                this.nameField.getImageForward().setVisibility(View.VISIBLE);
                this.sexField.getImageForward().setVisibility(View.VISIBLE);
            }
            this.nameField.getTextValue().setGravity(Gravity.RIGHT);
            this.nameField.getTextValue().setText(IMClientApplication.getAppManager().getCurrentUser()
                    .getRealName());

            this.sexField.getTextField().setText(getString(R.string.sex));
            this.sexField.getTextValue().setGravity(Gravity.RIGHT);
            this.sexField.getTextValue().setText(IMClientApplication.getAppManager().getCurrentUser()
                    .getSex().toString(this));

            this.signField.setClickable(true);
            this.signField.getTextField().setText(getString(R.string.sign));
            this.signField.getTextValue().setGravity(Gravity.RIGHT);
            // An empty or null status both show the no-signature placeholder rather than a blank
            // value.
            if (IMClientApplication.getAppManager().getCurrentUser()
                    .getStatus() != null && IMClientApplication.getAppManager().getCurrentUser()
                    .getStatus().length() > 0)
                this.signField.getTextValue().setText(
                        IMClientApplication.getAppManager().getCurrentUser()
                                .getStatus());
            else
                this.signField.getTextValue().setText(getString(R.string.no_sign));

            this.birthdayField.setClickable(true);
            this.birthdayField.getTextField().setText(getString(R.string.birthday));
            this.birthdayField.getTextValue().setGravity(Gravity.RIGHT);

            // The pattern puts the localized unit strings from resources after each number.
            // Locale.US keeps the digits themselves in ASCII whatever the device locale is.
            String dateFormatString =
                    "yyyy" + this.getString(R.string.date_format_year) +
                            "MM" + this.getString(R.string.date_format_month) +
                            "dd" + this.getString(R.string.date_format_day);
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    dateFormatString, Locale.US);
            String birthday;
            if (IMClientApplication.getAppManager().getCurrentUser().birthday == null)
                birthday = this.getString(R.string.birthday_not_set_yet);
            else
                birthday = dateFormat.format(IMClientApplication.getAppManager().getCurrentUser().birthday);

            if (IMClientApplication.getAppManager().getCurrentUser().birthday != null) {

                GregorianCalendar cal = new GregorianCalendar();
                GregorianCalendar calbirth = new GregorianCalendar();
                Date currDate = new Date();
                cal.setTime(currDate);
                calbirth.setTime(IMClientApplication.getAppManager().getCurrentUser().birthday);

                // Age is the elapsed milliseconds turned into days and divided by 365, then cut
                // off toward zero. For example, 3752 elapsed days gives 10.28, which shows as 10.
                long deltaTimeMills = cal.getTimeInMillis()
                        - calbirth.getTimeInMillis();
                float deltaDays = deltaTimeMills / (24 * 3600 * 1000f);
                int age = (int) (deltaDays / 365);

                // A negative age, meaning a birthday more than a year in the future, is shown as
                // if no birthday had been set.
                if (age >= 0)
                birthday += "(" + age + this.getString(R.string.birthday_age) + ")";
                else
                    birthday = this.getString(R.string.birthday_not_set_yet);
            }

            this.birthdayField.getTextValue().setText(birthday);


        }
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshFields();
    }

    /**
     * Consumes the back key so that leaving always goes through closeActivity and its slide
     * animation; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void closeActivity() {
        this.finish();
        // Must run right after finish() so the exit uses the left/right slide instead of the
        // default transition.
        this.overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }
    
    private ListFieldView nameField;
    private ListFieldView sexField;
    private ListFieldView signField;
    private ListFieldView birthdayField;
    private IMClientApplication app;
    /**
     * Id passed to showDialog; onCreateDialog and onPrepareDialog switch on it.
     */
    private static final int DATE_DIALOG = 999;
    
    @Override
	public void onClick(View v) {
        // The name editor is seeded with the row's label and its current text. Its answer comes
        // back to onActivityResult under REQUEST_CODE_CHANGE_NAME.
        if (v == this.nameField) {
            ChangeInformationActivity.launch(this,
                    ChangeInformationActivity.InputType.TEXT_INPUT,
                    this.nameField.getTextField().getText().toString(), "",
                    this.nameField.getTextValue().getText().toString(), 12, REQUEST_CODE_CHANGE_NAME);

        }
        if (v == this.sexField) {

            // The list order MALE, FEMALE, UNKNOWN must match the which indexes checked below. Any
            // index outside 0 to 2 falls back to MALE.
            String[] items = new String[3];
            items[0] = Contact.Gender.MALE.toString(this);
            items[1] = Contact.Gender.FEMALE.toString(this);
            items[2] = Contact.Gender.UNKNOWN.toString(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setNegativeButton(this.getString(R.string.button_cancel),
                            null).setTitle(null)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Contact.Gender gender = Contact.Gender.MALE;
                            if (which == 0)
                                gender = Contact.Gender.MALE;
                            if (which == 1)
                                gender = Contact.Gender.FEMALE;
                            if (which == 2)
                                gender = Contact.Gender.UNKNOWN;
                            updateSex(gender);
                        }
                    }).create();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }
        if (v == this.signField) {
            // The signature editor is seeded from the session status rather than the row text, so
            // it opens empty instead of showing the no-signature placeholder.
            ChangeInformationActivity.launch(this,
                    ChangeInformationActivity.InputType.TEXT_INPUT,
                    this.signField.getTextField().getText().toString(), "",
                    IMClientApplication.getAppManager().getCurrentUser()
                            .getStatus(), 50, REQUEST_CODE_CHANGE_SIGN);

        }
        if (v == this.birthdayField) {
        	// This is a managed dialog. The activity builds it once through onCreateDialog and
        	// then calls onPrepareDialog before every show.
        	this.showDialog(DATE_DIALOG);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG:

                // A null birthday opens the picker on today's date. Otherwise deprecated Date
                // getters are used: getYear counts from 1900, so 1900 is added back, while
                // getMonth is already 0-based, which matches DatePicker.
                Calendar calendar = Calendar.getInstance();
                int year = IMClientApplication.getAppManager().getCurrentUser().birthday == null ?
                                calendar.get(Calendar.YEAR) : IMClientApplication.getAppManager().getCurrentUser()
                                .birthday.getYear() + 1900;
                int monthOfYear = IMClientApplication.getAppManager().getCurrentUser().birthday == null ?
                                calendar.get(Calendar.MONTH) : IMClientApplication.getAppManager().getCurrentUser()
                                .birthday.getMonth();
                int dayOfMonth = IMClientApplication.getAppManager().getCurrentUser().birthday == null ?
                                calendar.get(Calendar.DAY_OF_MONTH) : IMClientApplication.getAppManager().getCurrentUser()
                                .birthday.getDate();

                DatePickerDialog dialog = new DatePickerDialog(this,
                        dateSetListener, year, monthOfYear, dayOfMonth);
                // new Date(0, 1, 1) means year 1900 (offset 0), month index 1 (February), day 1,
                // so that is the earliest selectable day. The latest is the moment the dialog is
                // built.
                dialog.getDatePicker().setMinDate(new Date(0, 1, 1).getTime());
                dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                return dialog;

        }
        // Only DATE_DIALOG is handled here; any other id gets no dialog.
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        dialog.setOwnerActivity(this);
        Calendar calendar = Calendar.getInstance();
        int year = IMClientApplication.getAppManager().getCurrentUser().birthday == null ?
                calendar.get(Calendar.YEAR) : IMClientApplication.getAppManager().getCurrentUser()
                .birthday.getYear() + 1900;
        int monthOfYear = IMClientApplication.getAppManager().getCurrentUser().birthday == null ?
                calendar.get(Calendar.MONTH) : IMClientApplication.getAppManager().getCurrentUser()
                .birthday.getMonth();
        int dayOfMonth = IMClientApplication.getAppManager().getCurrentUser().birthday == null ?
                calendar.get(Calendar.DAY_OF_MONTH) : IMClientApplication.getAppManager().getCurrentUser()
                .birthday.getDate();
        ((DatePickerDialog) dialog).getDatePicker().updateDate(year,
                monthOfYear, dayOfMonth);
        ((DatePickerDialog) dialog).getDatePicker().setMinDate(new Date(0, 1, 1).getTime());
        ((DatePickerDialog) dialog).getDatePicker().setMaxDate(calendar.getTimeInMillis());
        
    }
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {

            // Each date the user confirms opens or extends the progress dialog; the matching
            // decrement is in the result callback below.
            showLoading();

            LoginSession session = IMClientApplication.getAppManager();
            // Both the picker and deprecated Date use 0-based months, and Date also needs the year
            // as an offset from 1900. The MM in the request pattern is 1-based, so a monthOfYear
            // of 4 is sent as "05".
            Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
            ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean hasError, int errorCode, JSONObject result) {
                    // Either branch can run, and both fall through to the counter update, so the
                    // progress dialog is released whatever the outcome.
                    if (hasError) {
                        refreshFields();
                    }
                    else {
                        Toast.makeText(ChangeMyInfoActivity.this,
                                getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
                    }
                    // Every request started through showLoading must decrement the counter
                    // exactly once, or the progress dialog never closes.
                    loadingCount--;
                    if (loadingCount == 0) {
                        loadingDialog.dismiss();
                    }
                    return true;
                }
            };
            HashMap<String, Object> params = new HashMap<String, Object>(1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            params.put("Birthday", dateFormat.format(date));
            // BirthdayUpdateCallback gets the session and the chosen Date along with the UI
            // callback, so it can work with the new value once the server replies.
            ApiHelper.getInstance().sendRequest(
                    "/api/user/UpdateBirthday", params, true, false, new BirthdayUpdateCallback(session, date, callback));
        }
    };
    /**
     * Builds the same gender list dialog that onClick builds inline for the sex row, with
     * identical item order and index mapping.
     */
    private void showSexDialog() {
        String[] items = new String[3];
        items[0] = Contact.Gender.MALE.toString(this);
        items[1] = Contact.Gender.FEMALE.toString(this);
        items[2] = Contact.Gender.UNKNOWN.toString(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setNegativeButton(getString(R.string.button_cancel), null)
                .setTitle(null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Contact.Gender gender = Contact.Gender.MALE;
                        if (which == 0)
                            gender = Contact.Gender.MALE;
                        if (which == 1)
                            gender = Contact.Gender.FEMALE;
                        if (which == 2)
                            gender = Contact.Gender.UNKNOWN;
                        updateSex(gender);
                    }
                }).create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Posts the gender's value() under the key "Sex" and routes the reply through
     * SexUpdateCallback. It uses the same show-then-decrement pairing around the shared progress
     * dialog.
     */
    private void updateSex(Contact.Gender gender) {
        showLoading();

        LoginSession session = IMClientApplication.getAppManager();
        ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean hasError, int errorCode, JSONObject result) {
                if (hasError) {
                    refreshFields();
                }
                else {
                    Toast.makeText(ChangeMyInfoActivity.this,
                            getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
                }
                // Like the other callbacks, it decrements once per reply and closes the dialog
                // only when no counted request is left.
                loadingCount--;
                if (loadingCount == 0) {
                    loadingDialog.dismiss();
                }
                return true;
            }
        };
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("Sex", gender.value());
        ApiHelper.getInstance().sendRequest(
                "/api/user/UpdateSex", params, true, false, new SexUpdateCallback(session, gender, callback));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled editors send nothing. The edited text is read from the "resultValue" extra.
        if (resultCode == RESULT_OK) {
            String result = data.getStringExtra("resultValue");
            if (requestCode == REQUEST_CODE_CHANGE_NAME) {
                // An empty or missing display name ends here, before showLoading, so no request is
                // sent and the counter is untouched.
                if (result == null || result.length() == 0) {
                    return;
                }
                showLoading();
                LoginSession session = IMClientApplication.getAppManager();
                final String finalResult = result;
                ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean hasError, int errorCode, JSONObject result) {
                        if (hasError) {
                            refreshFields();
                        }
                        else {
                            Toast.makeText(ChangeMyInfoActivity.this,
                                    getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
                        }
                        loadingCount--;
                        if (loadingCount == 0) {
                            loadingDialog.dismiss();
                        }
                        return true;
                    }
                };
                HashMap<String, Object> params = new HashMap<String, Object>(1);
                params.put("DisplayName", finalResult);
                ApiHelper.getInstance().sendRequest(
                        "/api/user/UpdateDisplayName", params, true, false, new DisplayNameUpdateCallback(session, finalResult, callback));
            }
            if (requestCode == REQUEST_CODE_CHANGE_SIGN) {
                showLoading();
                LoginSession session = IMClientApplication.getAppManager();
                // Unlike the name, a missing signature is turned into an empty string and still
                // sent, which lets the user clear the signature.
                final String finalResult = result == null ? "" : result;
                ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean hasError, int errorCode, JSONObject result) {
                        if (hasError) {
                            refreshFields();
                        }
                        else {
                            Toast.makeText(ChangeMyInfoActivity.this,
                                    getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
                        }
                        loadingCount--;
                        if (loadingCount == 0) {
                            loadingDialog.dismiss();
                        }
                        return true;
                    }
                };
                HashMap<String, Object> params = new HashMap<String, Object>(1);
                // SignUpdateCallback receives the same string that goes out as "Sign", so the
                // request and the session work on one value.
                params.put("Sign", finalResult);
                ApiHelper.getInstance().sendRequest(
                        "/api/user/UpdateSign", params, true, false, new SignUpdateCallback(session, finalResult, callback));
            }
        }
    }

    /**
     * Created lazily by the first showLoading and reused afterwards.
     */
    Dialog loadingDialog;
    /**
     * Number of requests that have called showLoading and have not yet called back. The dialog is
     * dismissed when this count drops back to zero.
     */
    int loadingCount;

    // Shows the shared progress dialog; requests are counted so it closes after the last one finishes.
    final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(ChangeMyInfoActivity.this,
                    ChangeMyInfoActivity.this.getString(R.string.please_waiting_process));
        }
        // If the dialog is not visible, for example because it was dismissed some other way, any
        // count left from earlier requests is dropped so the dialog shows again. With two requests
        // in a row the count goes 0 (shown) to 1 to 2, then back down to 1 and 0, and the dialog
        // closes only on the second reply.
        if (!loadingDialog.isShowing()) {
            loadingCount = 0;
        }
        if (loadingCount == 0) {
            loadingDialog.show();
        }
        loadingCount++;
    }

    /**
     * Same decrement-and-dismiss step that each result callback carries inline.
     */
    private void hideLoading() {
        loadingCount--;
        if (loadingCount == 0) {
            loadingDialog.dismiss();
        }
    }

}
