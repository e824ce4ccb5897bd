/*
 * Reads the app's switches and limits from the meta-data that the manifest declares for the app's
 * own package, and picks a drawable icon for a file name by its extension. Each reader fetches the
 * ApplicationInfo with GET_META_DATA again on every call, so nothing is cached and the methods can
 * be called in any order. A NameNotFoundException is printed and the method's starting value is
 * returned instead. Boolean keys that the meta-data does not contain read as false through
 * Bundle.getBoolean.
 */
package com.beltatra.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kxh.vstyle.cn.R;

import com.beltatra.utils.FileUtils;

public final class AppConfig {
	/**
	 * Lowest API level this constant marks for full-screen mode: the Lollipop version code, which
	 * is 21.
	 */
	public static final int FULLSCREEN_MODE_SDK_VERSION = android.os.Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Returns the unknown-type icon unless an extension is found. A null name, a null extension or
	 * any unlisted extension keeps that default.
	 */
	public static int getMimeTypeIcon(String fileName) {
		int iconId = R.drawable.mime_type_unknow;
		
		if (fileName != null) {
			String ext = FileUtils.getExtension(fileName);
			if (ext != null) {
				// Lower-casing makes the match case-insensitive, so an extension of ".DOCX"
				// becomes ".docx" and picks the doc icon. The values compared include the leading
				// dot.
				ext = ext.toLowerCase();
				// Some icons cover pairs or groups: .doc and .docx share one icon, .xls and .xlsx
				// share another, and six image extensions share the picture icon. Extensions not
				// in this chain, such as .pptx, fall back to the unknown icon.
				if(ext.equals(".doc"))
					iconId = R.drawable.mime_type_doc;
				else if(ext.equals(".docx"))
					iconId = R.drawable.mime_type_doc;
				else if(ext.equals(".pdf"))
					iconId = R.drawable.mime_type_pdf;
				else if(ext.equals(".ppt"))
					iconId = R.drawable.mime_type_ppt;
				else if(ext.equals(".rar"))
					iconId = R.drawable.mime_type_rar;
				else if(ext.equals(".txt"))
					iconId = R.drawable.mime_type_txt;
				else if(ext.equals(".xls"))
					iconId = R.drawable.mime_type_xls;
				else if(ext.equals(".xlsx"))
					iconId = R.drawable.mime_type_xls;
				else if(ext.equals(".zip"))
					iconId = R.drawable.mime_type_zip;
				else if(ext.equals(".jpg"))
					iconId = R.drawable.mime_type_picture;
				else if(ext.equals(".jpeg"))
					iconId = R.drawable.mime_type_picture;
				else if(ext.equals(".gif"))
					iconId = R.drawable.mime_type_picture;
				else if(ext.equals(".bmp"))
					iconId = R.drawable.mime_type_picture;
				else if(ext.equals(".png"))
					iconId = R.drawable.mime_type_picture;
				else if(ext.equals(".ico"))
					iconId = R.drawable.mime_type_picture;
			}
		}

		return iconId;
	}
	
	private static int getDefaultValue() {
		return 2;
	}
	
	// 读取登录授权服务URL配置
		public static String getLoginServerUrl(Context context) {
			// Stays "" only if the package lookup fails. If the key is absent, Bundle.getString
			// returns null, so callers can receive null as well as a URL.
			String url = "";

			try {
				PackageManager pm = context.getPackageManager();
				// Looks up the app's own package so the GET_META_DATA flag fills info.metaData
				// with the manifest's meta-data entries.
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				url = info.metaData.getString("LOGIN_SERVER_URL");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return url;
		}
		
		// 读取最大上传文件大小
		public static int getMaxUploadFileSizeMb(Context context) {
			// The 50 MB default applies twice: when the package lookup fails and, through getInt's
			// second argument, when the key is missing.
			int result = 50;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result =info.metaData.getInt("MAX_UPLOAD_FILE_SIZE_MB", 50);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		// 是否隐藏手机号码显示
		public static boolean isTelephoneHidden(Context context) {
			// This and the boolean readers below share one pattern: false is the fallback both for
			// a failed lookup and for a key absent from the meta-data.
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("HIDE_TELEPHONE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		// 是否显示电脑登录状态
		public static boolean isComputerDeviceShown(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("SHOW_COMPUTER_DEVICE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}		
		
		public static boolean isOldMode(Context context){
			
			boolean oldMode = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				oldMode = info.metaData.getBoolean("OLD_MODE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			return oldMode;
		}
		
		public static boolean isSecureCertificateValid(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("VALID_SECURE_CERTIFICATE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}	
		
		public static boolean isMomentsAppShown(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("SHOW_MOMENTS_APP");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		public static boolean hasBaiduApiKey(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				String baiduApiKey = info.metaData.getString("com.baidu.lbsapi.API_KEY");
				// Counts the key as present only if it is non-null and non-empty, so a manifest
				// entry whose value is an empty string still yields false.
				result = (baiduApiKey !=null && baiduApiKey.length() > 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		// 是否允许转发语音
		public static boolean isVoiceTransmitAllowed(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("ALLOW_TRANSMIT_VOICE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		// 是否是企业模式
		public static boolean isEnterpriseMode(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("ENTERPRISE_MODE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		// 浅色导航栏样式
		public static boolean isLightNavigationBarStyle(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("LIGHT_NAVIGATION_BAR_STYLE");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		// 是否显示密语的提示
		public static boolean isSecretTipShown(Context context) {
			boolean result = false;
			
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				result = info.metaData.getBoolean("SHOW_SECRET_TIP");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return result;
		}
}
