/*
 * Shows emoticon codes written in square brackets as inline images. insertEmoticon puts a code at
 * an EditText's cursor with an 18dp image over it, loading each bitmap from AssetImageStore once
 * into a static cache. toSpannable collapses blank lines with TextFormatter, then replaceEmoticons
 * lays image spans over the bracketed codes found in the store's itemMap, loading each image anew.
 * Either way the text keeps the code characters, so reading it back gives codes, not images.
 */
package com.dalvinor.momentslibrary.moments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalvinor.momentslibrary.moments.api.AssetImageStore;
import com.dalvinor.momentslibrary.moments.model.StringPair;
import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 表情

public final class EmojiHelper {

    /**
     * Keyed by the full code; only insertEmoticon reads or fills it, so it holds 18dp images only.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>(100);

    public static void insertEmoticon(Context context, EditText editText, StringPair pair) {
        Bitmap b;
        if (bitmapCache.containsKey(pair.first)) {
            b = bitmapCache.get(pair.first);
        } else {
            b = AssetImageStore.getInstance(context).loadBitmap(pair);
            int size = DensityUtils.dipToPx(context, 18);
            b = BitmapUtils.scaleBitmap(b, size, size);
            bitmapCache.put(pair.first, b);
        }
        ImageSpan span = new ImageSpan(context, b);
        SpannableString ss = new SpannableString(pair.first);
        // The span covers the whole code, so the image replaces exactly those characters;
        // EXCLUSIVE_EXCLUSIVE keeps text typed right next to it out of the span.
        ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start = editText.getSelectionStart(); // Can start with a value of -1
        start = (start < 0) ? 0 : start;

        // If there is already text in editText
        if (editText.getText().length() > 0) {
            // Check if start is larger than length of current editText text
            if (start > editText.getText().length()) {
                start = editText.getText().length();
            }
        }
        else {
            start = 0;
        }

        editText.getText().insert(start, ss);
        // The cursor goes right after the code; for example, inserting a 4-character code at
        // offset 3 leaves it at 7.
        editText.setSelection(start + ss.length());
    }

    public static void deleteLastChar(EditText editText) {
        editText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public static SpannableString toSpannable(Context context, String string, boolean isBig) {
        return replaceEmoticons(context, new SpannableString(TextFormatter.collapseBlankLines(string)), isBig);
    }

    public static SpannableString replaceEmoticons(Context context, SpannableString e, boolean isBig) {
        Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        try {
            // Any exception stops replacement, and the text is returned with the spans set before
            // it.
            replaceEmoticonsFrom(context, e, pattern, 0, isBig);
        } catch (Exception ex) {
        }
        return e;
    }

    // Replaces each known "[code]" at or after the searched offset with its image span
    private static void replaceEmoticonsFrom(Context context, SpannableString e, Pattern pattern, int searched, boolean isBig) throws Exception {
        // Each call rescans from the start and skips matches before searched. After spanning one
        // known code it recurses past that code and stops, so each level handles one code. For
        // "a[x][y]" with both codes known: [x] gets 1..4, the nested call skips it and spans [y]
        // at 4..7, and 7 reaches the length.
        Matcher matcher = pattern.matcher(e);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < searched) continue;
            AssetImageStore store = AssetImageStore.getInstance(context);
            StringPair pair;
            if (store.itemMap.containsKey(key)) {
                pair = store.itemMap.get(key);
            } else {
                pair = null;
            }
            if (pair == null) continue;
            int size = DensityUtils.dipToPx(context, isBig ? 18 : 16);
            Bitmap b = BitmapUtils.scaleBitmap(AssetImageStore.getInstance(context).loadBitmap(pair), size, size);

            ImageSpan imageSpan = new ImageSpan(context, b);

            searched = matcher.start() + key.length();
            e.setSpan(imageSpan, matcher.start(), searched, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (searched >= e.length())
                break;
            replaceEmoticonsFrom(context, e, pattern, searched, isBig);
            break;
        }
    }
}
