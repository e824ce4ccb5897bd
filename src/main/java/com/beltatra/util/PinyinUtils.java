/*
 * Converts text to lowercase pinyin with the Pinyin helper library, giving either full syllables
 * or first letters for each Chinese character. Other characters pass through unchanged but are
 * lowercased. Input is trimmed first; null gives "", or null from toPinyinPair.
 */
package com.beltatra.util;

import com.github.promeg.pinyinhelper.Pinyin;

/**
 * 拼音工具类
 */

public final class PinyinUtils {

    public static String toPinyin(String txt)
    {
        if(txt == null) {
            return "";
        }

        char[] rawNames = txt.trim().toCharArray();
        String pinyinName = "";
        // Syllables are joined with no separator, so "北京" gives "beijing" and "A北" gives "abei".
        for (char name : rawNames) {
            if (Pinyin.isChinese(name)) {
                pinyinName += Pinyin.toPinyin(name);
            } else {
                pinyinName += Character.toString(name);
            }
        }
        return pinyinName.toLowerCase();
    }

    public static String[] toPinyinPair(String txt)
    {
        if(txt == null) {
            return null;
        }

        // Index 0 holds the full pinyin and index 1 the initials, for example {"beijing", "bj"}.
        String []result = new String[2];
        result[0] = toPinyin(txt);
        result[1] = toPinyinInitials(txt);
        return result;
    }

    public static String toPinyinInitials(String txt)
    {
        if(txt == null) {
            return "";
        }

        char[] rawNames = txt.trim().toCharArray();
        String pinyinInitials = "";
        for (char name : rawNames) {
            if (Pinyin.isChinese(name)) {
                // Keeps only the first letter of each syllable, so "北京" gives "bj".
                pinyinInitials += Pinyin.toPinyin(name).charAt(0);
            } else {
                pinyinInitials += Character.toString(name);
            }
        }
        return pinyinInitials.toLowerCase();
    }
}
