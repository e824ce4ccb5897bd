/*
 * Runs the comment input bar: an edit text, a switch between the soft keyboard and a faces panel,
 * and a send button, with events reported to a public CommentListener. In this code keyboardShown
 * true means face mode: the face button sets it, hides the soft keyboard and swaps the lazily
 * built FacesFragment into the faces layout. The flags keyboardShown, facesShown, switching and
 * keepFacesVisible are shared by setKeyboardVisible, setFacesVisible and hideInputArea, which call
 * one another. Those flags stop the nesting and decide whether the faces layout is shown. View
 * fields exist only after onCreateView has run.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.views.EditTextEx;

public class CommentFragment extends Fragment {
    // callbacks of the comment input
    public interface CommentListener {
        /**
         * Fired on every text change and also on every key-up in the edit text, so one keystroke
         * can report twice.
         */
        void onInputChanged();
        void onKeyboardHidden();
        void onKeyboardShown();
        void onSend(String text);
    }
    // log tag
    private static String TAG = "CommentFragment";

    // the listener
    public CommentListener listener;

    // the view's ids
    public EditTextEx editText;      // id: R.id.editText
    private ImageButton faceButton;   // id: R.id.button_face
    private ImageButton keyboardButton;   // id: R.id.button_keyboard
    private FrameLayout facesLayout;  // id: R.id.layoutFaces
    /**
     * Package-private so that CommentFacesListener can trigger its click.
     */
    Button sendButton;              // id: R.id.buttonSend
    public RelativeLayout inputArea; // id: R.id.layout_input_area

    // the current status
    private boolean switching;    // set while the input area is being hidden
    private boolean keyboardShown;
    private boolean facesShown;
    private int keyboardHeight;     // the last detected keyboard height
    /**
     * True only inside a setKeyboardVisible call that leaves face mode outside hideInputArea. The
     * finally block of that call clears it again.
     */
    private boolean keepFacesVisible = false; // the flag to indicate the faces layout should not be hidden
    private FacesFragment facesFragment;

    private Fragment currentFragment;
    private String hint;

    public CommentFragment(String hint) {
        this.hint = hint;
    }

    private void setListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moments_comment, container, false);

        // retrieve ids
        editText = (EditTextEx) view.findViewById(R.id.editText);
        faceButton = (ImageButton) view.findViewById(R.id.button_face);
        keyboardButton = (ImageButton) view.findViewById(R.id.button_keyboard);

        facesLayout = (FrameLayout) view.findViewById(R.id.layoutFaces);
        sendButton = (Button) view.findViewById(R.id.buttonSend);
        inputArea = (RelativeLayout) view.findViewById(R.id.layout_input_area);

        // set input hint
        editText.setHint(hint);

        // set listeners
        editText.setOnKeycodeBackListener(new EditTextEx.OnKeycodeBackListener() {
            @Override
            public void onKeycodeBack() {
                hideKeyboard();
            }
        });

        // edit text on touch listener
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While facesShown is true the touch goes to the edit text as usual. Otherwise the
                // touch is consumed: in face mode it switches back to the keyboard, and if not, it
                // opens the soft keyboard.
                if (facesShown) {
                    return false;
                } else {
                    if (keyboardShown) {
                        setKeyboardVisible(false);
                    } else {
                        showKeyboard();
                    }
                    // consume this event
                    return true;
                }
            }
        });

        // notify the listener on key up
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reports only ACTION_UP and returns false, so the key is still handled by the
                // edit text.
                if (event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                    listener.onInputChanged();
                }
                return false;
            }
        });

        // notify the listener on text change
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onInputChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // keyboard button on click listener, for hiding the emotion keyboard
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setKeyboardVisible(false);
            }
        });

        // face button on click listener, for showing the emotion keyboard
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setKeyboardVisible(true);
            }
        });

        // send button on click listener
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSend((editText.getText()).toString());
                }
            }
        });

        // The soft keyboard is requested as soon as the view is built.
        showKeyboard();

        return view;
    }

    public void setKeyboardVisible(boolean visible) {
        // The early return also ends nesting. For example, setFacesVisible(true) calls
        // setKeyboardVisible(false), which returns here at once when face mode is already off.
        if (keyboardShown == visible) {
            return;
        }

        keyboardShown = visible;
        // A user-driven exit from face mode sets this flag, so setFacesVisible can keep the faces
        // layout visible. An exit run from hideInputArea leaves it false.
        keepFacesVisible = !visible && !switching;
        try {

            // The two buttons swap: the keyboard button is visible only in face mode, and the face
            // button only outside it.
            keyboardButton.setVisibility(keyboardShown ? View.VISIBLE : View.INVISIBLE);
            faceButton.setVisibility(!keyboardShown ? View.VISIBLE : View.INVISIBLE);

            if (facesShown) {
                if (visible) {
                    if (listener != null) listener.onKeyboardShown();
                }
            }
            // facesShown is forced true so that setFacesVisible(false, 0) sees a change and runs
            // its sizing branch. That branch sets the layout height to max(keyboardHeight, the
            // minimum dimension) and shows the layout only when keyboardShown or keepFacesVisible
            // is set.
            if (!facesShown) {
                facesShown = true;
                setFacesVisible(false, 0);

            }

            // Entering face mode hides the soft keyboard before updateFacesFragment attaches the
            // faces fragment.
            if (visible) {
                hideKeyboard();
                this.updateFacesFragment();
                if (facesShown) {
                    if (listener != null) listener.onKeyboardShown();
                }
            } else {
                // Inside hideInputArea only the soft keyboard is hidden, which avoids nesting back
                // into it. Otherwise the listener hears onKeyboardHidden, the faces layout is set
                // to GONE, and the soft keyboard is shown again.
                if (switching) {
                    hideKeyboard();
                } else {
                    if (listener != null) listener.onKeyboardHidden();
                    hideInputArea();
                    showKeyboard();
                }
            }
        } finally {
            // Cleared even if a step above throws, so the flag never outlives this call.
            keepFacesVisible = false;
        }
    }
    /**
     * Builds the faces fragment once and reuses it, so a transaction is committed only the first
     * time it differs from currentFragment. commitAllowingStateLoss lets the swap go ahead even
     * after the activity has saved its state. A keyboardHeight of 0 or less is not passed to the
     * fragment.
     */
    private void updateFacesFragment(){
        Fragment fragment = null;
        if (keyboardShown) {
            if (facesFragment == null) {
                facesFragment = new FacesFragment();
                facesFragment.listener = new CommentFacesListener(this);
            }
            if (keyboardHeight > 0) {
                facesFragment.currentPage = keyboardHeight;
            }
            fragment = facesFragment;
        }
        if (fragment != null && fragment != currentFragment) {
            currentFragment = fragment;
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.layoutFaces, currentFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Uses the same backward scan as CommentFacesListener.onDeleteClick. It returns true only if a
     * ForegroundColorSpan ending at the cursor was removed.
     */
    private boolean deleteSpanBeforeCursor(){
        Spanned spannableStringBuilder = editText.getEditableText();
        ForegroundColorSpan[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), ForegroundColorSpan.class);

        boolean spanFound = false;

        for (int i = spans.length - 1; i >= 0; i--) {
            ForegroundColorSpan span = spans[i];
            int start = spannableStringBuilder.getSpanStart(span);
            int end = spannableStringBuilder.getSpanEnd(span);

            if (end == editText.getSelectionStart()){
                editText.getText().delete(start, end);
                spanFound = true;
                break;
            }
        }
        return spanFound;
    }

    private boolean hideInputArea() {
        // The return value tells whether the faces layout was visible before this call.
        boolean result = facesLayout.getVisibility() == View.VISIBLE;
        // switching makes a nested setKeyboardVisible(false) only hide the soft keyboard. The
        // finally block always clears it and sets the faces layout to GONE.
        switching = true;

        try {
            if (keyboardShown) {
                setKeyboardVisible(false);
            } else {
                hideKeyboard();
            }
        } finally {
            switching = false;
            facesLayout.setVisibility(View.GONE);
        }
        return result;
    }


    /**
     * A state change only happens when visible differs from facesShown. The height is stored only
     * when showing, and the view work is skipped until the layout exists and the fragment is
     * attached.
     */
    public void setFacesVisible(boolean visible, int height) {
        if (facesShown != visible) {
            facesShown = visible;
            if (facesLayout != null && getActivity() != null) {
                if (facesShown){
                    keyboardHeight = height;
                }
                if (facesShown) {
                    setKeyboardVisible(false);
                } else {
                    int minHeight =
                            getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) facesLayout.getLayoutParams();
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // Example: a stored keyboardHeight of 0 falls back to the minimum dimension,
                    // while a height above that minimum is used as is.
                    layoutParams.height = keyboardHeight >= minHeight ? keyboardHeight : minHeight;
                    facesLayout.setLayoutParams(layoutParams);
                }
                // When facesShown is true the layout is always GONE. Otherwise it is visible only
                // in face mode or while keepFacesVisible is set.
                facesLayout.setVisibility(facesShown ? View.GONE : (keyboardShown || keepFacesVisible ? View.VISIBLE : View.GONE));
            }
        }
    }

    // get the text from the edit text
    private String getInputText(){
        return editText.getText().toString();
    }

    /**
     * Returns 0 for an invisible or GONE layout, so callers never get a stale measured height.
     */
    public int getFacesHeight(){
        return facesLayout.getVisibility() == View.VISIBLE ? facesLayout.getHeight() : 0;
    }

    private int getInputAreaHeight(){
        return inputArea.getHeight();
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Hide soft - keyboard
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Focus is requested first so the input method targets this edit text. The code then calls
     * both showSoftInput and a forced toggleSoftInput.
     */
    public void showKeyboard(){
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
