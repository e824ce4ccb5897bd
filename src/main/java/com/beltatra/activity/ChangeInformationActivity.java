/*
 * Runs one screen that edits a single value, in one of three modes picked by an integer category
 * in the launching intent: a one-line text field, an old/new/confirm password form, or a selector
 * list. Callers start it for a result through launch. applyIntentData reads the extras and sets up
 * the title bar and the visible layout. submit checks the input and writes it into the launch
 * intent, which is returned with RESULT_OK. Password changes are first hashed with MD5 and sent to
 * the server, with a counted loading dialog shown until the callback closes the screen.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.ChangePasswordRequest;
import com.beltatra.net.LoginSession;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.LoadingDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeInformationActivity extends BaseFragmentActivity
{
    /**
     * Result-intent key for the edited text in TEXT_INPUT mode.
     */
    public static final String RESULT_VALUE = "resultValue";
	/**
	 * Result-intent keys for the plain old and new passwords; the new one is read from the confirm
	 * field, which equals the new field once submit's check passes.
	 */
	public static final String RESULT_OLD_PASS = "resultOldPass";
	public static final String RESULT_NEW_PASS = "resultNewPass";

	private PublicTitleFragment titleFragment;
    private ViewGroup textInputLayout;
    private ViewGroup passwordInputLayout;
    private ListView selectorListView;

    EditText textInputEdit;
    EditText oldPassEdit;
    EditText newPassEdit;
    EditText confirmPassEdit;

    ImageView clearTextButton;
    private ImageView clearOldPassButton;
    private ImageView clearNewPassButton;
    private ImageView clearConfirmPassButton;

    /**
     * Chosen from the CATEGORY extra; it decides which layout is visible and which branch submit
     * takes.
     */
    InputType inputType;
    private String title;
    private String hintText;
    private String initialValue;
    /**
     * Twice the MAX_LENGTH extra, because ChineseAwareLengthFilter counts CJK characters as 2 and
     * all others as 1; for example 25 gives 50, which allows 50 Latin letters or 25 CJK
     * characters.
     */
    private int maxByteLength;

    /**
     * Number of showLoading calls not yet matched by hideLoading; the dialog is shown when it goes
     * from 0 to 1 and dismissed when it returns to 0.
     */
    int pendingRequests;
    Dialog loadingDialog;
    
    /**
     * Casts context to Activity, so it must be an Activity or the cast throws; the result reaches
     * that activity's onActivityResult under requestCode.
     */
    public static void launch(Context context, InputType inputType, String title, String hintText, String value, int maxLength, int requestCode)
    {
        Intent intent = new Intent(context, ChangeInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(CATEGORY, inputType.value());
        bundle.putString(TITLE, title);
        bundle.putString(HINT, hintText);
        bundle.putString(VALUE, value);
        bundle.putInt(MAX_LENGTH, maxLength);
        intent.putExtras(bundle);
        ((Activity)context).startActivityForResult(intent, requestCode);
        ((Activity)context).overridePendingTransition(
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Fragment variant with a fixed max length of 25 and request code 203; the result is delivered
     * to the fragment rather than its activity.
     */
    public static void launch(Fragment fragment,InputType inputType, String title, String hintText, String value)
    {
        Intent intent = new Intent(fragment.getActivity(), ChangeInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(CATEGORY, inputType.value());
        bundle.putString(TITLE, title);
        bundle.putString(HINT, hintText);
        bundle.putString(VALUE, value);
        bundle.putInt(MAX_LENGTH, 25);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent,203);
        fragment.getActivity().overridePendingTransition(
                R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * Modes carried through the intent as their integer codes.
     */
    public enum InputType
    {
        TEXT_INPUT(0),
        PASSWORD_INPUT(1),
        SELECTOR(2), ;

        private int value = 0;

        private InputType(int value)
        {
            this.value = value;
        }

        /**
         * Overloads the enum's name-based valueOf; any unknown code falls back to TEXT_INPUT, so a
         * bad or missing category shows the text editor.
         */
        public static InputType valueOf(int value)
        {
            switch (value)
            {
            case 0:
                return TEXT_INPUT;
            case 1:
                return PASSWORD_INPUT;
            case 2:
                return SELECTOR;
            default:
                return TEXT_INPUT;
            }
        }

        public int value()
        {
            return this.value;
        }
    }

    /**
     * Extra keys written by both launch methods and read back in applyIntentData.
     */
    private static final String CATEGORY = "category";
    private static final String TITLE = "title";
    private static final String HINT = "hint";
    private static final String VALUE = "value";
    private static final String MAX_LENGTH = "maxLength";
    /**
     * Back closes with no result set; the action button submits; the other title-bar events do
     * nothing here.
     */
    private PublicTitleFragment.TitleBarListener titleListener = new PublicTitleFragment.TitleBarListener()
    {
        @Override
        public void onBack()
        {
            closeActivity();
        }

        @Override
        public void onActionClick()
        {
            submit();
        }

        @Override
        public void onMoreClick()
        {
        }

        @Override
        public void onSearchClick()
        {
        }
        
        @Override
        public void onSlidingMenuClick()
        {
        }

        @Override
        public void onClose()
        {
        }
        
        @Override
        public void onTitleClick()
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both flags are set before super.onCreate so they are already in place while the base
        // class's onCreate runs.
        this.autoBindEnabled = false;
        this.receiverEnabled = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_information);

        titleFragment = (PublicTitleFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();

        // Hidden by default; applyIntentData shows it for text and password modes only, so
        // selector mode has no action button.
        titleFragment.setActionVisible(false);
        titleFragment.listener = titleListener;

        textInputLayout = (ViewGroup)findViewById(R.id.layout_text_input);
        passwordInputLayout = (ViewGroup)findViewById(R.id.layout_password_input);
        selectorListView = (ListView)findViewById(R.id.list_view_selector);

        // text-field references
        textInputEdit = (EditText)findViewById(R.id.edit_text_input);
        oldPassEdit = (EditText)findViewById(R.id.edit_old_pass);
        newPassEdit = (EditText)findViewById(R.id.edit_new_pass);
        confirmPassEdit = (EditText)findViewById(R.id.edit_confirm_pass);

        clearTextButton = (ImageView)findViewById(R.id.image_view_clear_text_input);
        clearOldPassButton = (ImageView)findViewById(R.id.image_view_clear_old_pass);
        clearNewPassButton = (ImageView)findViewById(R.id.image_view_clear_new_pass);
        clearConfirmPassButton = (ImageView)findViewById(R.id.image_view_clear_confirm_pass);

        // The IME Done key on the text field or the confirm field submits; returning false lets
        // the default editor handling continue.
        textInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submit();
                }
                return false;
            }
        });

        confirmPassEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submit();
                }
                return false;
            }
        });
        
        // Keeps the clear button visible only while the field holds text.
        textInputEdit.addTextChangedListener(new TextWatcher()
        {

        	public void afterTextChanged(Editable s) {
        		clearTextButton.setVisibility(textInputEdit.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        		
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count,
        			int after) {

        	}

        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        		
        	}
		});

        clearTextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	textInputEdit.setText("");
            }
        });
        
        // Must run after the view lookups above, since it configures those views.
        applyIntentData();
    }
    
    private void applyIntentData()
    {
        final Intent intent = getIntent();

        inputType = InputType.valueOf(intent.getIntExtra(CATEGORY, InputType.TEXT_INPUT.value()));
        title = intent.getStringExtra(TITLE);
        hintText = intent.getStringExtra(HINT);
        initialValue = intent.getStringExtra(VALUE);
        // A missing MAX_LENGTH gives 0, and the filter skips its check when maxLength is not
        // positive, so there is no limit.
        maxByteLength = intent.getIntExtra(MAX_LENGTH, 0) * 2;

        if (titleFragment != null)
        {
            titleFragment.setTitle(title);
            switch (inputType)
            {
            case TEXT_INPUT:
            {
                titleFragment.setActionVisible(true);
                titleFragment.setActionText(getResources().getText(R.string.button_done).toString());

                textInputLayout.setVisibility(View.VISIBLE);
                passwordInputLayout.setVisibility(View.GONE);
                selectorListView.setVisibility(View.GONE);

                InputFilter[] FilterArray =
                		       {new ChineseAwareLengthFilter(maxByteLength)};
                // Replaces any filters set earlier on the field, including on a repeat call from
                // onNewIntent.
                textInputEdit.setFilters(FilterArray);
                textInputEdit.setHorizontallyScrolling(true);
                
                if (hintText != null && hintText.length() > 0)
                {
                    textInputEdit.setHint(hintText);
                }
                else
                {
                    // With no hint supplied a single space is set, which also replaces any hint
                    // left from an earlier intent.
                    textInputEdit.setHint(" ");
                }
                
                if (initialValue != null && initialValue.length() > 0)
                {
                    // setText runs the field's filters, so a longer initial value is cut to
                    // maxByteLength, and it also fires the watcher that shows the clear button.
                    textInputEdit.setText(initialValue); 
                }
                
                showKeyboard(textInputEdit);
                break;
            }
            case PASSWORD_INPUT:
                titleFragment.setActionVisible(true);
                titleFragment.setActionText(getResources().getText(R.string.button_done).toString());

                textInputLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.VISIBLE);
                selectorListView.setVisibility(View.GONE);

                showKeyboard(oldPassEdit);
                break;
            case SELECTOR:
                textInputLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.GONE);
                selectorListView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
        }
    }
    
    private void bindListeners()
    {
    	textInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

    		public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
    			if(actionId == EditorInfo.IME_ACTION_DONE){
    				submit();
    			}
    			return false;
    		}
    	});

    	confirmPassEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

    		public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
    			if(actionId == EditorInfo.IME_ACTION_DONE){
    				submit();
    			}
    			return false;
    		}
    	});
    	
    	textInputEdit.addTextChangedListener(new TextWatcher()
    	{

    		public void afterTextChanged(Editable s) {
    			clearTextButton.setVisibility(textInputEdit.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    			
    		}

    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {

    		}

    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    			
    		}
    	});

    	clearTextButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			textInputEdit.setText("");
    		}
    	});
    }

	/**
	 * Broadcast hooks are left empty; receiverEnabled is false in onCreate.
	 */
	@Override
	protected void setupIntentFilter(IntentFilter intentFilter) {
		
	}

	@Override
	protected void handleBroadcast(Intent intent) {
		
	}
	
	 /**
	  * setIntent is needed because applyIntentData and submit both read getIntent(); without it
	  * they would keep using the first intent's extras.
	  */
	 @Override
    protected void onNewIntent(Intent intent) {
        
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntentData();
    }

    private void refreshInputView()
    {
        if (titleFragment != null)
        {
            titleFragment.setTitle(title);
            
            switch (inputType)
            {
            case TEXT_INPUT:
            {
                titleFragment.setActionVisible(true);
                titleFragment.setActionText(getResources().getText(R.string.button_done).toString());

                textInputLayout.setVisibility(View.VISIBLE);
                passwordInputLayout.setVisibility(View.GONE);
                selectorListView.setVisibility(View.GONE);

                InputFilter[] FilterArray =
                		       {new ChineseAwareLengthFilter(maxByteLength)};
                textInputEdit.setFilters(FilterArray);
                textInputEdit.setHorizontallyScrolling(true);
                
                if (hintText != null && hintText.length() > 0)
                {
                    textInputEdit.setHint(hintText);
                }
                else
                {
                    textInputEdit.setHint(" ");
                }
                
                if (initialValue != null && initialValue.length() > 0)
                {
                    textInputEdit.setText(initialValue); 
                }
                
                showKeyboard(textInputEdit);
                break;
            }
            case PASSWORD_INPUT:
                titleFragment.setActionVisible(true);
                titleFragment.setActionText(getResources().getText(R.string.button_done).toString());

                textInputLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.VISIBLE);
                selectorListView.setVisibility(View.GONE);

                showKeyboard(oldPassEdit);
                break;
            case SELECTOR:
                textInputLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.GONE);
                selectorListView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
        }
    }
	@Override
	protected void onDelayExpired() {
		
	}
	
	// Length filter in which each CJK character counts twice toward the limit.
	private final class ChineseAwareLengthFilter implements InputFilter {
		 /**
		  * Matches one character in the range U+4E00 to U+9FA5, each counted as 2 toward the
		  * limit.
		  */
		 String chinesePattern="[\\u4e00-\\u9fa5]";
	    int maxLength;
	    public ChineseAwareLengthFilter(int maxLength) {
	        this.maxLength = maxLength;
	    }

	    /**
	     * Computes the weighted length of the incoming text and of the part of dest that survives
	     * the replacement. If their sum goes over maxLength, it keeps the longest prefix of the
	     * source that fits. Example: maxLength 10, kept "abcdef" (6), paste "你好吗" (6): 12 > 10,
	     * keep = 4, so it returns "你好".
	     */
	    public CharSequence filter(CharSequence source, int start, int end,
	            Spanned dest, int dstart, int dend) {
	        String src = source.subSequence(start, end).toString();
	        // dest with the range being replaced (dstart to dend) cut out, i.e. the text that will
	        // remain around the insertion.
	        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
	        int sourceLength = src.length() + countChineseChars(src);
	        int destLength = kept.length() + countChineseChars(kept);

	        if (maxLength > 0 && sourceLength + destLength > maxLength)
	        {
				// If the kept text already exceeds the limit, keep is negative; the loop then
				// breaks at once and an empty sequence is returned, rejecting the input.
				int keep = maxLength - destLength;
				int len = 0;
				int i = start;
				while (i < end) {
					int w = String.valueOf(source.charAt(i)).matches(chinesePattern) ? 2 : 1;
					if (len + w > keep) break;
					len += w;
					i++;
				}
				// Avoids ending on the first half of a surrogate pair; each surrogate half
				// otherwise counts as 1.
				if (i > start && Character.isHighSurrogate(source.charAt(i - 1))) i--;
				return source.subSequence(start, i);
			} else
			{
				// Returning the source unchanged accepts the input as typed.
				return source;
			}
	        				
	    }
	    
	    /**
	     * Each find hits one character, and groupCount is 0 for this group-free pattern, so the
	     * inner loop adds exactly 1 per match, giving the number of matching characters.
	     */
	    private int countChineseChars(String str)
	    {
			int count = 0;
			Pattern p = Pattern.compile(chinesePattern);
			Matcher m = p.matcher(str);
			while (m.find()) {
				for (int i = 0; i <= m.groupCount(); i++) {
					count++;
				}
			}
			return count;
	    }
	}


	/**
	 * Focuses the field, then calls both showSoftInput and toggleSoftInput with SHOW_FORCED
	 * through the field's own context.
	 */
	private static void showKeyboard(EditText editText)
	{
	    editText.setFocusable(true);
	    editText.requestFocus();
	    InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
    
    /**
     * Every back key press closes the screen without calling setResult, so the caller gets
     * RESULT_CANCELED.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            closeActivity();
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void submit()
    {
        // The launch intent is reused as the result, so the caller also gets back its own extras
        // alongside the result keys.
        final Intent resultData = getIntent();
        
        switch (inputType)
        {
        case TEXT_INPUT:
            resultData.putExtra(RESULT_VALUE, textInputEdit.getText().toString());
            break;
        // Checks run in order: old password not empty, new password not empty, new password at
        // least 6 characters, new password equal to the confirm field. The first failure shows a
        // toast and returns without closing the screen.
        case PASSWORD_INPUT:
        	if (oldPassEdit.getText() == null || oldPassEdit.getText().length() == 0) {
        		Toast.makeText(this, getString(R.string.please_input_old_password), Toast.LENGTH_SHORT).show();
        		return;
        	}
        	if (newPassEdit.getText() == null || newPassEdit.getText().length() == 0) {
        		Toast.makeText(this, getString(R.string.please_input_new_password), Toast.LENGTH_SHORT).show();
        		return;
        	}
        	if (newPassEdit.getText() == null || newPassEdit.getText().length() < 6) {
        		Toast.makeText(this, getString(R.string.password_must_more_than_six_letter), Toast.LENGTH_SHORT).show();
        		return;
        	}
        	if (!newPassEdit.getText().toString().equals(confirmPassEdit.getText().toString())){
        		Toast.makeText(this, getString(R.string.password_confirm_error), Toast.LENGTH_SHORT).show();
        		return;
        	}
        	resultData.putExtra(RESULT_OLD_PASS, oldPassEdit.getText().toString());
        	resultData.putExtra(RESULT_NEW_PASS, confirmPassEdit.getText().toString());
            break;
        // Selector mode returns RESULT_OK with no result extras added.
        case SELECTOR:

            break;

        default:
            break;
        }
        
        
        // Password changes are sent to the server before returning.
		if (inputType == InputType.PASSWORD_INPUT) {
			
			String password = resultData.getStringExtra(RESULT_OLD_PASS);
			String newPassword = resultData.getStringExtra(RESULT_NEW_PASS);
			// Balanced by the hideLoading at the start of the callback.
			showLoading();
			
			getApplication();
			LoginSession session = IMClientApplication.getAppManager();
			// Only the request body carries MD5 hashes; the result intent keeps the plain values
			// put above.
			String pass = HashUtils.md5String(password);
			String newPass = HashUtils.md5String(newPassword);
			ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
				
				// On success it shows a toast and sets RESULT_OK. On failure it shows the server's
				// resultTag text and sets no result, so the caller sees RESULT_CANCELED. The
				// screen closes in both cases.
				public boolean onResult(boolean resultFlag,
						int err,
						JSONObject retObj) {
					hideLoading();
					if (resultFlag) {
						Toast.makeText(ChangeInformationActivity.this, getString(R.string.change_password_success),Toast.LENGTH_LONG).show();
						setResult(RESULT_OK, resultData);
					} else {
						try {
							Toast.makeText(ChangeInformationActivity.this, retObj.getString("resultTag"),Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					closeActivity();
					return true;
				}
				
			};
			// Request body keys Pass and NewPass hold the hashes; ChangePasswordRequest also
			// receives the session and the hashed new password.
			HashMap<String, Object> data = new HashMap<String, Object>(2);
			data.put("Pass", pass);
			data.put("NewPass", newPass);
			ApiHelper.getInstance()
					.sendRequest("/api/user/ChangePassword",
							data,
							true, false,
							new ChangePasswordRequest(session, newPass, callback));
		
		}else{
			// Text and selector modes return at once, with no server call.
			setResult(RESULT_OK, resultData);
			closeActivity();
		}
    }
    
    /**
     * Finishes with the reverse of the slide animation that both launch methods use on entry.
     */
    final void closeActivity()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
	
	/**
	 * Creates the dialog the first time and reuses it afterwards. If it is no longer showing, the
	 * count is reset to 0 so a stale count cannot keep it from appearing.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(
					ChangeInformationActivity.this, getString(R.string.please_waiting_process));
		}
		if (!loadingDialog.isShowing())
			pendingRequests = 0;

		if (pendingRequests == 0) {
			loadingDialog.show();
		}
		pendingRequests++;
	}

	/**
	 * Each call matches one earlier showLoading, which is also what creates loadingDialog; the
	 * dialog closes only when the last pending request finishes.
	 */
	private void hideLoading() {
		pendingRequests--;
		if (pendingRequests == 0) {
			loadingDialog.dismiss();
		}

	}
}
