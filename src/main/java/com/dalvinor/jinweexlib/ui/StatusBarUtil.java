/*
 * Switches status bar icons between dark and light using whichever mechanism the device accepts: a
 * reflected vendor window flag for the MIUI and FLYME types, or the platform light-status-bar flag
 * from API 23. getStatusBarType detects the type by trying the reflective setters, and a setter
 * that works already applies dark icons. setStatusBarDark then overrides that with the requested
 * mode. The MIUI type also gets the platform flags, FLYME gets only its own flag, and NONE changes
 * nothing. Reflection failures are swallowed and reported as false.
 */
package com.dalvinor.jinweexlib.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StatusBarUtil {
    /**
     * 设置状态栏图标颜色
     *
     * 适配小米、魅族、安卓6.0；isDark 为 true 时使用浅色图标，为 false 时使用深色图标
     */
    public static void setStatusBarDark(Activity activity, boolean isDark) {
        // Detection runs on every call. When a vendor setter works, detection itself sets dark
        // icons before the branches below set the requested mode.
        StatusBarType statusBarType = getStatusBarType(activity);
        if (isDark) {
            /**
             * 设置状态栏暗色
             */
            if (statusBarType == StatusBarType.MIUI) {
                // isDark true clears the vendor dark flag, which gives light icons.
                setMiuiDarkIcon(activity.getWindow(), false);
            } else if (statusBarType == StatusBarType.FLYME) {
                setFlymeDarkIcon(activity.getWindow(), false);
                return;
            } else if (statusBarType != StatusBarType.ANDROID) {
                return;
            }
            // 小米同样继续设置系统标志
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR takes effect only when the window draws the bar
            // background and is not translucent, so both of these steps come first.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Only the light-status-bar bit changes. All other visibility bits read above are
            // written back unchanged.
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        } else {
            /**
             *  设置状态栏亮色
             */
            if (statusBarType == StatusBarType.MIUI) {
                setMiuiDarkIcon(activity.getWindow(), true);
            } else if (statusBarType == StatusBarType.FLYME) {
                setFlymeDarkIcon(activity.getWindow(), true);
                return;
            } else if (statusBarType != StatusBarType.ANDROID) {
                return;
            }
            // 小米同样继续设置系统标志
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 清除透明状态栏
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);

        }
    }

    /**
     * 获取状态栏类型（小米、魅族、安卓6.0,普通)
     */
    public static StatusBarType getStatusBarType(Activity activity) {

        // Below API 21 no probe runs. From 21 to 22, a device on which neither vendor setter works
        // stays NONE, and from 23 it becomes ANDROID. MIUI is tried first, so a device on which
        // both setters succeed reports MIUI.
        StatusBarType statusBarType = StatusBarType.NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The probe passes true, so a successful detection leaves dark icons applied.
            if (setMiuiDarkIcon(activity.getWindow(), true)) {
                statusBarType = StatusBarType.MIUI;
            } else if (setFlymeDarkIcon(activity.getWindow(), true)) {
                statusBarType = StatusBarType.FLYME;
            }
        }
        if (statusBarType == StatusBarType.NONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusBarType = StatusBarType.ANDROID;
        }

        return statusBarType;
    }

    /**
     * 应用深色图标。
     */
    private static void applyDarkIcon(Activity activity, StatusBarType type) {
        // Repeats setStatusBarDark's isDark == false branch for a type that is already known,
        // without running detection.
        if (type == StatusBarType.MIUI) {
            setMiuiDarkIcon(activity.getWindow(), true);
        } else if (type == StatusBarType.FLYME) {
            setFlymeDarkIcon(activity.getWindow(), true);
            return;
        } else if (type != StatusBarType.ANDROID) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * 设置魅族状态栏黑色字符。
     */
    private static boolean setFlymeDarkIcon(Window window, boolean isFontColorDark) {
        // Reads the static bit from MEIZU_FLAG_DARK_STATUS_BAR_ICON and sets or clears it in the
        // window's meizuFlags. If either field is missing, the reflection throws and the method
        // returns false, which is how getStatusBarType rules this type out.
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                //  提供访问属性的private Field。
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // If the bit were 0x200 and meizuFlags were 0x1, dark would give 0x201 and light
                // would give 0x1 again.
                if (isFontColorDark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Changing lp alone has no visible effect; setAttributes applies it to the window.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    private static void applyLightIcon(Activity activity, StatusBarType type) {
        // Repeats setStatusBarDark's isDark == true branch for a type that is already known,
        // without running detection.
        if (type == StatusBarType.MIUI) {
            setMiuiDarkIcon(activity.getWindow(), false);
        } else if (type == StatusBarType.FLYME) {
            setFlymeDarkIcon(activity.getWindow(), false);
            return;
        } else if (type != StatusBarType.ANDROID) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * 设置小米状态栏亮色模式或黑色模式。
     */
    private static boolean setMiuiDarkIcon(Window window, boolean isDarkMode) {
        // Looks up a vendor LayoutParams class and its dark-mode flag by name. It then calls the
        // window's setExtraFlags with the flag passed twice to turn dark mode on, or with 0 and
        // the flag to turn it off. If the class, field or method is missing, it returns false.
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                int darkModeFlag = field.getInt(layoutParams);
                Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (isDarkMode) {
                    method.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    method.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 状态栏类型
     * NONE：无
     * MIUI：小米
     * FLYME：魅族
     * ANDROID：安卓6.0及以上
     */
    public enum StatusBarType {
        NONE(0),
        MIUI(1),
        FLYME(2),
        ANDROID(3);

        private int value = 0;

        private StatusBarType(int value) {
            this.value = value;
        }
    }
}
