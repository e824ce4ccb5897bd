/*
 * Connects the faces picker to the comment input of a CommentFragment. Send reuses the fragment's
 * send button. Delete removes a whole colored span ending at the cursor, or else one key press
 * worth of text. Picking a face inserts its text key, drawn as a 20dp image, at the cursor. Every
 * callback reads the fragment's view fields, so it relies on those fields having been set in
 * onCreateView.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;

import com.dalvinor.momentslibrary.moments.api.AssetImageStore;
import com.dalvinor.momentslibrary.moments.model.StringPair;
import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;

// a listener for emojis event
final class CommentFacesListener implements FacesFragment.FacesListener {
    /**
     * The fragment whose editText and sendButton every callback uses. It is set once, in the
     * constructor.
     */
    final CommentFragment commentFragment;

    CommentFacesListener(CommentFragment commentFragment) {
        this.commentFragment = commentFragment;
    }

    /**
     * callOnClick runs the send button's own listener, so a send from the faces panel reaches
     * listener.onSend by the same path as a tap.
     */
    @Override
    public void onSendClick() {
        // callback of the send button
        commentFragment.sendButton.callOnClick();
    }


    @Override
    public void onDeleteClick() {
        Spanned spannableStringBuilder = commentFragment.editText.getEditableText();
        ForegroundColorSpan[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), ForegroundColorSpan.class);

        boolean spanFound = false;

        // The scan runs backward and stops at the first ForegroundColorSpan that ends exactly at
        // the cursor. For example, with a span over 3..8 and the cursor at 8, characters 3..8 are
        // removed in one step. Image spans are a different type and are never matched here.
        for (int i = spans.length - 1; i >= 0; i--) {
            ForegroundColorSpan span = spans[i];
            int start = spannableStringBuilder.getSpanStart(span);
            int end = spannableStringBuilder.getSpanEnd(span);

            if (end == commentFragment.editText.getSelectionStart()){
                commentFragment.editText.getText().delete(start, end);
                spanFound = true;
                break;
            }
        }
        // If no colored span ends at the cursor, a synthetic DEL key-down is handed to the edit
        // text, so deletion follows the same path as the hardware or soft key.
        if (!spanFound) {
            //Trigger text delete
            KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            commentFragment.editText.onKeyDown(KeyEvent.KEYCODE_DEL, e);
        }
    }

    @Override
    public void onFaceSelected(StringPair item) {
        // insert the selected face into the edit text
        Bitmap bitmap = AssetImageStore.getInstance(commentFragment.getActivity().getApplicationContext())
                .loadBitmap(item);
        // The face is scaled to a square 20dp wide, converted to pixels for the screen density.
        int width = DensityUtils.dpToPx(commentFragment.getActivity().getBaseContext(), 20.0F);
        bitmap = BitmapUtils.scaleBitmap(bitmap, width, width);
        ImageSpan imageSpan = new ImageSpan(commentFragment.getActivity().getBaseContext(), bitmap);
        // The span covers the whole face key text (item.first). The text keeps the key while the
        // image is displayed, and exclusive edges keep text typed next to it out of the span.
        SpannableString spannableString =
                new SpannableString(item.first);
        spannableString
                .setSpan(imageSpan, 0, spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Get the cursor location
        int cursor = commentFragment.editText.getSelectionStart();
        // getSelectionStart can be -1 when there is no selection. The cursor is clamped into
        // 0..length, and an empty field always inserts at 0.
        if (cursor < 0) {
            cursor = 0;
        }
        if (commentFragment.editText.getText().length() > 0) {
            if (cursor > commentFragment.editText.getText().length()) {
                cursor =  commentFragment.editText.getText().length();
            }
        } else {
            cursor = 0;
        }

        commentFragment.editText.getText().insert(cursor, spannableString);

        // Moves the cursor just past the inserted key. Any exception thrown by setSelection is
        // caught and ignored.
        try {
            commentFragment.editText.setSelection(cursor + spannableString.length());
        } catch (Exception e) {
        }
    }
}
