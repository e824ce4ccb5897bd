/*
 * Manages a home-screen shortcut for the calling activity. addShortcut broadcasts an install
 * request once per app version, guarded by a flag in the activity's preferences. The private
 * helpers find the launcher's settings content provider and then query or update its favorites
 * rows by title and launch intent. They look first for a provider guarded by the stock launcher
 * permission, whose result is kept in cachedAuthority. Failing that, they try the read permission
 * named after the current home app's package, and last they fall back to an authority chosen by
 * SDK level.
 */
package com.beltatra.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kxh.vstyle.cn.R;

public final class ShortcutHelper {

	/**
	 * Holds the authority found for the stock launcher permission. Null or empty means the search
	 * runs again on the next lookup, so a failed search is never remembered.
	 */
	private static String cachedAuthority = null;

	/**
	 * Sends the install broadcast only while the version-keyed flag is unset, then sets the flag.
	 * Any exception, including a missing package entry, is printed and the method returns without
	 * setting the flag.
	 */
	public static void addShortcut(Activity activity) {

		try {
			String versionName = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName;
			// Keying the flag by versionName means each new version, such as 1.2 after 1.1, sends
			// the request again.
			String firstAddShortcut = "PREF_KEY_SHORTCUT_ADDED_" + versionName;

			// getPreferences is scoped to this activity's class, so the flag belongs to this
			// activity rather than to the whole app.
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			boolean shortcutAdded = prefs.getBoolean(firstAddShortcut, false);

			if (!shortcutAdded) {

				Intent addShortcutIntent = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				// Asks the launcher not to add a second icon with the same name.
				addShortcutIntent.putExtra("duplicate", false);

				String title = activity.getString(R.string.app_name);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

				Parcelable iconResource = Intent.ShortcutIconResource
						.fromContext(activity, R.drawable.ic_launcher);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						iconResource);

				// The launch target is an explicit intent for the calling activity's class. The
				// favorites queries below rebuild this same intent to match rows.
				Intent intent = new Intent(activity.getApplicationContext(),
						activity.getClass());
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

				activity.sendBroadcast(addShortcutIntent);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(firstAddShortcut, true);
				// commit writes synchronously, so the flag is stored before the method returns.
				editor.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the stored icon of the favorites row whose title and intent match this activity
	 * with the PNG bytes of bitmap. A null bitmap does nothing, and only the first matching row is
	 * updated.
	 */
	private static void updateShortcutIcon(Activity activity, String title,
			Bitmap bitmap) {

		Intent intent = new Intent(activity.getApplicationContext(),
				activity.getClass());
		if (bitmap != null) {

			Cursor cursor = null;
			try {
				ContentResolver resolver = activity.getContentResolver();
				StringBuilder sbBuffer = new StringBuilder();
				String launcherAuthority = getLauncherAuthority(activity);
				// When the stock-permission lookup yields nothing, it retries with READ_SETTINGS
				// prefixed by the home app's package name.
				if (launcherAuthority == null || launcherAuthority.trim().equals("")) {
					String homePackageName = getHomePackageName(activity);
					String readPermission = homePackageName
							+ ".permission.READ_SETTINGS";
					launcherAuthority = findProviderAuthority(activity, readPermission);
				}
				sbBuffer.append("content://");
				// Authority fallback by SDK level: below FROYO the first default, below KITKAT the
				// second, otherwise the third. For example, SDK 19 takes the launcher3 name.
				if (launcherAuthority != null && launcherAuthority.length() != 0) {
					sbBuffer.append(launcherAuthority);
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					sbBuffer.append("com.android.launcher.settings");
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					sbBuffer.append("com.android.launcher2.settings");
				} else {
					sbBuffer.append("com.android.launcher3.settings");
				}
				// prefix keeps only the scheme and authority, so the per-row update URI can be
				// built from it later.
				String prefix = sbBuffer.toString();
				sbBuffer.append("/favorites?notify=true");

				String CONTENT_URI = sbBuffer.toString();

				Uri contentUri = Uri.parse(CONTENT_URI);
				// A row matches only if its intent column equals intent.toUri(0) exactly, and its
				// title equals title.
				cursor = resolver.query(contentUri, new String[] { "_id", "title",
						"intent" }, "title=?  and intent=? ", new String[] { title,
						intent.toUri(0) }, null);

				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();
					int _id = cursor.getInt(0);

					ContentValues values = new ContentValues();
					byte[] bIcon = bitmapToBytes(bitmap);
					values.put("icon", bIcon);

					sbBuffer = new StringBuilder();
					sbBuffer.append(prefix).append("/favorites/").append(_id).append("?notify=true");
					Uri updateUri = Uri.parse(sbBuffer.toString());

					activity.getContentResolver().update(updateUri, values, null, null);

					// Observers of the whole favorites URI are told of the change, not only
					// observers of the single row.
					activity.getContentResolver().notifyChange(contentUri, null);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed whether the query and update succeed or throw.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}
	}

	/**
	 * Compresses to PNG, which is lossless, so the quality of 100 has no effect. The stream is
	 * pre-sized to width × height × 4 bytes, so 8×8 gives 256. The result is null if an
	 * IOException occurs.
	 */
	private static byte[] bitmapToBytes(Bitmap bitmap) {
		int size = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		byte[] images = null;
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			images = out.toByteArray();
		} catch (IOException e) {
		}
		return images;
	}

	/**
	 * Reports whether any favorites row has this title, whatever its intent. A null cursor or any
	 * exception gives false.
	 */
	private static boolean hasShortcutWithTitle(Context context, String title) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			StringBuilder sbBuffer = new StringBuilder();
			String launcherAuthority = getLauncherAuthority(context);
			if (launcherAuthority == null || launcherAuthority.trim().equals("")) {
				String homePackageName = getHomePackageName(context);
				String readPermission = homePackageName + ".permission.READ_SETTINGS";
				launcherAuthority = findProviderAuthority(context, readPermission);
			}
			sbBuffer.append("content://");
			if (launcherAuthority != null && launcherAuthority.length() != 0) {
				sbBuffer.append(launcherAuthority);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				sbBuffer.append("com.android.launcher.settings");
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				sbBuffer.append("com.android.launcher2.settings");
			} else {
				sbBuffer.append("com.android.launcher3.settings");
			}
			sbBuffer.append("/favorites?notify=true");

			String CONTENT_URI = sbBuffer.toString();

			Uri contentUri = Uri.parse(CONTENT_URI);
			cursor = resolver.query(contentUri, new String[] { "title" }, "title=? ",
					new String[] { title }, null);
			boolean hasShortcut = (cursor != null && cursor.getCount() > 0);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			return hasShortcut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Does the same lookup as hasShortcutWithTitle, but also requires the intent column to equal
	 * intent.toUri(0).
	 */
	private static boolean hasShortcut(Context context, String title, Intent intent) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			StringBuilder sbBuffer = new StringBuilder();
			String launcherAuthority = getLauncherAuthority(context);
			if (launcherAuthority == null || launcherAuthority.trim().equals("")) {
				String homePackageName = getHomePackageName(context);
				String readPermission = homePackageName + ".permission.READ_SETTINGS";
				launcherAuthority = findProviderAuthority(context, readPermission);
			}
			sbBuffer.append("content://");
			if (launcherAuthority != null && launcherAuthority.length() != 0) {
				sbBuffer.append(launcherAuthority);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				sbBuffer.append("com.android.launcher.settings");
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				sbBuffer.append("com.android.launcher2.settings");
			} else {
				sbBuffer.append("com.android.launcher3.settings");
			}
			sbBuffer.append("/favorites?notify=true");

			String CONTENT_URI = sbBuffer.toString();

			Uri contentUri = Uri.parse(CONTENT_URI);
			cursor = resolver.query(contentUri, new String[] { "title", "intent" },
					"title=?  and intent=?",
					new String[] { title, intent.toUri(0) }, null);
			boolean hasShortcut = (cursor != null && cursor.getCount() > 0);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			return hasShortcut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Resolves the default MAIN/HOME activity. The package "android" is what the system resolver
	 * reports when no single home app is chosen, so it is turned into an empty string.
	 */
	private static String getHomePackageName(Context context) {
		String packageName = "";
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
		if (resolveInfo != null && resolveInfo.activityInfo != null) {
			packageName = resolveInfo.activityInfo.packageName;
			if (packageName.equals("android")) {
				packageName = "";
			}
		}
		return packageName;
	}

	/**
	 * Fills the cache lazily from the first provider guarded by the stock launcher READ_SETTINGS
	 * permission. Later calls reuse it without rescanning packages.
	 */
	private static String getLauncherAuthority(Context context) {
		if (cachedAuthority == null || cachedAuthority.length() == 0) {
			String readPermission = "com.android.launcher.permission.READ_SETTINGS";
			cachedAuthority = findProviderAuthority(context, readPermission);
		}
		return cachedAuthority;
	}

	/**
	 * Scans every installed package's providers and returns the authority of the first one whose
	 * read or write permission equals permission. It returns an empty string when permission is
	 * empty, nothing matches, or the scan throws. The first match depends on the order
	 * getInstalledPackages returns.
	 */
	private static String findProviderAuthority(Context context, String permission) {
		if (permission == null || permission.length() == 0) {
			return "";
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			List<PackageInfo> packageInfos = packageManager
					.getInstalledPackages(PackageManager.GET_PROVIDERS);
			if (packageInfos == null) {
				return "";
			}

			for (PackageInfo packageInfo : packageInfos) {
				ProviderInfo[] providerInfos = packageInfo.providers;
				if (providerInfos != null) {
					for (ProviderInfo providerInfo : providerInfos) {
						boolean hasRead = permission.equals(providerInfo.readPermission);
						boolean hasWrite = permission.equals(providerInfo.writePermission);
						if (hasRead || hasWrite) {
							return providerInfo.authority;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
