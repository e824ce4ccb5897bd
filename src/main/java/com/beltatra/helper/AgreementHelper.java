/*
 * Records and checks whether the user has accepted the usage agreement, keeping the flag in two
 * places: a boolean in the default shared preferences and a private file holding a marker string.
 * setAgreed writes both, while isAgreed reads the preference first and opens the file only when
 * the preference is false. Either store on its own is therefore enough to report agreement.
 */
package com.beltatra.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AgreementHelper {
    /**
     * 检测是否同意过软件的使用协议
     *
     * @return 是否曾经明确的同意过使用协议
     */
    public static boolean isAgreed(Context context) {
        // An absent preference reads as false, which sends control to the file fallback below.
        boolean flag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AgreementHelper_isAgree", false);
        if (!flag) {
            try {
                FileInputStream fileInputStream = context.openFileInput("agreement.txt");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[128];
                int len = -1;
                // Reads the whole file in 128-byte chunks until read returns -1 at end of stream.
                while ((len = fileInputStream.read(buffer)) != -1) {
                    bo.write(buffer, 0, len);
                }
                bo.close();
                fileInputStream.close();
                // Only an exact match of the whole content counts, so a trailing newline or any
                // other text leaves the flag false.
                flag = "isAgree".equals(bo.toString());
            } catch (FileNotFoundException e) {
                // A missing file is the normal state before the first agreement and simply leaves
                // the result false.
                e.printStackTrace();
            } catch (IOException e) {
            }
        }
        return flag;
    }

    /**
     * 记录已经同意过使用协议
     */
    public static void setAgreed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("AgreementHelper_isAgree", true);
        // commit writes synchronously, so the preference is stored before the file write is tried.
        editor.commit();
        try {
            // Without an append flag the file is replaced, so it holds exactly the marker that
            // isAgreed compares against.
            FileOutputStream fileOutputStream = context.openFileOutput("agreement.txt", Context.MODE_PRIVATE);
            fileOutputStream.write("isAgree".getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
}
