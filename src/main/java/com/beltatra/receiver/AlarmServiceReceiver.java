/*
 * Relays every broadcast it receives to two background services, CoreService and then
 * CorePushService, starting each with an intent that carries the incoming action. Three static
 * helpers query ActivityManager on their own, share no state with onReceive, and report whether
 * the app's main process, its ":push" process or a given service class is currently running.
 */
package com.beltatra.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;

import java.util.List;

public class AlarmServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Copying the action lets each service tell which broadcast started it, and both services
		// get the same action.
		Intent service = new Intent(context, CoreService.class);
		service.setAction(intent.getAction());
		context.startService(service);

		Intent serviceCore = new Intent(context, CorePushService.class);
		serviceCore.setAction(intent.getAction());
		context.startService(serviceCore);

	}

	/**
	 * True when no running process is named exactly the package name, which is the default name of
	 * the main process, so an empty process list also yields true.
	 */
	private static boolean isMainProcessDead(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		String packageName = context.getPackageName();

		boolean isAlive = false;
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (packageName.equals(procInfo.processName)) {
				isAlive = true;
				break;
			}
		}

		return !isAlive;
	}

	/**
	 * Same scan as isMainProcessDead, but it matches the package name plus ":push"; for a package
	 * a.b the target process is a.b:push.
	 */
	private static boolean isPushProcessDead(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		String packageName = context.getPackageName() + ":push";

		boolean isAlive = false;
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (packageName.equals(procInfo.processName)) {
				isAlive = true;
				break;
			}
		}

		return !isAlive;
	}

	private static boolean isServiceRunning(Class<?> clazz, Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for up to Integer.MAX_VALUE entries keeps the list from being cut short, and
		// matching uses the fully qualified class name only.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
		boolean isRunning = false;
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (clazz.getName().equals(info.service.getClassName())) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}
}
