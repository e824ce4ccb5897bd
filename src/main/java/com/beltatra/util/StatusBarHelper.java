/*
 * Sets the status-bar icon colour of an activity's window. Vendor hooks are probed by reflection,
 * setMiuiStatusBarDarkMode first and then setMeizuStatusBarDarkIcon, each succeeding only if its
 * hidden members exist. With no hook, SDK M or newer counts as RomType.ANDROID and anything older
 * as NONE, which leaves the window untouched. For a known type, the vendor hook and the standard
 * light-status-bar flag are set together after the window is made to draw its own bar background.
 * A successful probe already turns that vendor's dark icons on.
 */
package com.beltatra.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StatusBarHelper {

	/**
	 * Equals LOLLIPOP, the level setTranslucentStatusBar checks before changing the window.
	 */
	public static final int FULLSCREEN_MODE_SDK_VERSION = Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Each type carries a fixed int code, and valueOf(int) maps a code back to its type.
	 */
	public enum RomType {

		NONE(0),
		MIUI(1),
		FLYME(2),
		ANDROID(3);

		private int value = 0;

		private RomType(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes such as 7 or -1 map to NONE instead of throwing.
		 */
		public static RomType valueOf(int value) {
			RomType romType;
			switch (value) {
				case 0:
					romType = NONE;
					break;
				case 1:
					romType = MIUI;
					break;
				case 2:
					romType = FLYME;
					break;
				case 3:
					romType = ANDROID;
					break;
				default:
					romType = NONE;
					break;
			}
			return romType;
		}

		public final int value() {
			return this.value;
		}

	}

	/**
	 * Lets content draw under a transparent status bar. It does nothing below LOLLIPOP, and
	 * setSystemUiVisibility here replaces every existing system UI flag.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setTranslucentStatusBar(Activity activity) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window
					.getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}

	}

	/**
	 * lightMode true clears both the light-status-bar flag and the vendor dark mode, giving light
	 * icons. False sets both, giving dark icons. Detection reruns on every call, and on
	 * RomType.MIUI or RomType.FLYME it briefly turns dark icons on first.
	 */
	public static void setStatusBarLightMode(
			Activity activity,
			boolean lightMode) {

		RomType romType = RomType.NONE;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Vendor probes run only on LOLLIPOP or newer, and the MIUI probe wins when both could
			// succeed.
			boolean success = setMiuiStatusBarDarkMode(activity.getWindow(), true);
			if (success) {
				romType = RomType.MIUI;
			} else {

				success = setMeizuStatusBarDarkIcon(activity.getWindow(), true);
				if (success) {
					romType = RomType.FLYME;
				}
			}

		}

		// Without a vendor hook, only SDK M (23) or newer can use the standard flag. Older devices
		// stay NONE and return below unchanged.
		if (romType == RomType.NONE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				romType = RomType.ANDROID;
			}
		}

		if (lightMode) {

			if (romType == RomType.MIUI) {
				setMiuiStatusBarDarkMode(activity.getWindow(), false);
			} else if (romType == RomType.FLYME) {
				setMeizuStatusBarDarkIcon(activity.getWindow(), false);
			} else if (romType == RomType.ANDROID) {
				// only the system UI flag below is needed
			} else {
				return;
			}

			// The window must draw its own bar background, with the translucent flag cleared, for
			// the light-status-bar flag to take effect.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// This read-modify-write changes only the light-status-bar bit and keeps every other
			// system UI flag.
			activity.getWindow().getDecorView().setSystemUiVisibility(
					activity.getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));

		} else {

			if (romType == RomType.MIUI) {
				setMiuiStatusBarDarkMode(activity.getWindow(), true);
			} else if (romType == RomType.FLYME) {
				setMeizuStatusBarDarkIcon(activity.getWindow(), true);
			} else if (romType == RomType.ANDROID) {
				// only the system UI flag below is needed
			} else {
				return;
			}

			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			activity.getWindow().getDecorView().setSystemUiVisibility(
					activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		}


	}

	/**
	 * Runs the same detection as setStatusBarLightMode and returns the type, so applyDarkIconMode
	 * or applyLightIconMode can reuse it without probing again. Probing leaves vendor dark icons
	 * on.
	 */
	private static RomType getRomType(Activity activity) {

		RomType romType = RomType.NONE;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			boolean success = setMiuiStatusBarDarkMode(activity.getWindow(), true);
			if (success) {
				romType = RomType.MIUI;
			} else {

				success = setMeizuStatusBarDarkIcon(activity.getWindow(), true);
				if (success) {
					romType = RomType.FLYME;
				}
			}

		}

		if (romType == RomType.NONE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				romType = RomType.ANDROID;
			}
		}

		return romType;
	}

	/**
	 * Turns dark icons on for an already-detected type. NONE returns without touching the window.
	 */
	private static void applyDarkIconMode(
			Activity activity,
			RomType romType) {

		if (romType == RomType.MIUI) {
			setMiuiStatusBarDarkMode(activity.getWindow(), true);
		} else if (romType == RomType.FLYME) {
			setMeizuStatusBarDarkIcon(activity.getWindow(), true);
		} else if (romType == RomType.ANDROID) {
			// only the system UI flag below is needed
		} else {
			return;
		}

		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		activity.getWindow().getDecorView().setSystemUiVisibility(
				activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

	}

	/**
	 * Mirrors applyDarkIconMode: it clears the vendor dark mode and the light-status-bar bit.
	 */
	private static void applyLightIconMode(
			Activity activity,
			RomType romType) {

		if (romType == RomType.MIUI) {
			setMiuiStatusBarDarkMode(activity.getWindow(), false);
		} else if (romType == RomType.FLYME) {
			setMeizuStatusBarDarkIcon(activity.getWindow(), false);
		} else if (romType == RomType.ANDROID) {
			// only the system UI flag below is needed
		} else {
			return;
		}

		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		activity.getWindow().getDecorView().setSystemUiVisibility(
				activity.getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));

	}


	/**
	 * Reads a hidden static bit from LayoutParams, sets or clears it in the instance's hidden flag
	 * field, and writes the params back. It returns true only if all reflection succeeds. For
	 * example, bit 4 on a value of 1 gives 5 when dark, and clearing it from 5 gives 1.
	 */
	private static boolean setMeizuStatusBarDarkIcon(
			Window window,
			boolean dark) {

		boolean success = false;
		if (window != null) {
			try {
				WindowManager.LayoutParams lp = window.getAttributes();
				Field darkFlag = WindowManager.LayoutParams.class
						.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
				Field meizuFlags = WindowManager.LayoutParams.class
						.getDeclaredField("meizuFlags");
				darkFlag.setAccessible(true);
				meizuFlags.setAccessible(true);
				int bit = darkFlag.getInt(null);
				int value = meizuFlags.getInt(lp);
				if (dark) {
					value |= bit;
				} else {
					value &= ~bit;
				}
				meizuFlags.setInt(lp, value);
				// The edited params take effect only once they are passed back to the window.
				window.setAttributes(lp);
				success = true;
			} catch (Exception e) {
				// not a Flyme ROM
			}
		}
		return success;
	}

	/**
	 * Reads the extra-flag constant from the vendor LayoutParams class and calls the window's
	 * setExtraFlags(value, mask). Dark passes the flag as both value and mask. Light passes 0 with
	 * the flag as mask, so only that bit changes. It returns false when the class, field or method
	 * is missing.
	 */
	private static boolean setMiuiStatusBarDarkMode(
			Window window,
			boolean darkmode) {

		boolean success = false;
		if (window != null) {
			Class<?> clazz = window.getClass();
			try {
				int darkModeFlag = 0;
				Class<?> layoutParams = Class
						.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams
						.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
				// The argument to getInt is ignored because the field is static.
				darkModeFlag = field.getInt(layoutParams);
				Method extraFlagField = clazz.getMethod("setExtraFlags",
						int.class, int.class);
				if (darkmode) {
					extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
				} else {
					extraFlagField.invoke(window, 0, darkModeFlag);
				}
				success = true;
			} catch (Exception e) {
				// not a MIUI ROM
			}
		}
		return success;

	}

}
