/*
 * Connects Weex JavaScript calls for page navigation, popups, navigation-bar styling, toasts and a
 * shared global value to native Android code. Two static registries link instances.
 * `navBarSetters` finds the object that styles an instance's bars. `containers` records each page
 * or popup opened through `push`, `open`, `popup` or `popmenu`, together with the opener's
 * callback. `push` stores an entry with no container before launching `WeexActivity`;
 * `setContainer` later attaches the page, and `close` or `pop` then match it by its own instance
 * id, pass the data to the opener's callback and close it.
 */
package com.dalvinor.jinweexlib.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.container.WeexContainer;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.popup.WeexPopupView;
import com.dalvinor.jinweexlib.view.bubble.BubbleInfo;
import com.dalvinor.jinweexlib.view.bubble.IconTitleLayoutStyle1;
import com.dalvinor.jinweexlib.view.bubble.IconTitleLayoutStyle2;
import com.dalvinor.jinweexlib.view.bubble.IconTitleLayoutStyle3;
import com.dalvinor.jinweexlib.view.bubble.ToastDismissTask;
import com.dalvinor.jinweexlib.view.bubble.ToastManager;
import com.dalvinor.jinweexlib.view.bubble.layout.IconTitleLayout;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;
import com.taobao.weex.utils.WXResourceUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class WeexNavigatorModule extends WXModule {
	
	/**
	 * Static, so one value is shared by every instance: JavaScript writes it through
	 * `setGlobalValue`, and native code reads it through `getGlobalValue`, which returns null
	 * until the first write.
	 */
	private static JSONObject globalValue = null;
	/**
	 * One opened page or popup: `container` stays null after `push` until `setContainer` fills it,
	 * `instanceId` is the opener's id, and `callback` receives the data passed to `close`.
	 */
	public static class Container {
		SoftReference<WeexContainer> container;
		String instanceId;
		SoftReference<JSCallback> callback;
	}
	/**
	 * Soft references can be cleared by the garbage collector while still listed, so every scan
	 * must skip or drop entries whose `get` returns null.
	 */
	private static List<SoftReference<NavBarSetter>> navBarSetters = new ArrayList<>(2);
	/**
	 * Kept in registration order; scans run from the end, so the newest match is met first and
	 * removing by index does not shift entries still to be visited.
	 */
	private static List<Container> containers = new ArrayList<>(2);
	
	/**
	 * Scans backwards, dropping cleared entries, and returns as soon as an equal setter is found,
	 * so adding the same setter twice leaves one entry.
	 */
	public static void addNavBarSetter(NavBarSetter navBarSetter) {
		for (int i=navBarSetters.size()-1; i>=0; --i) {
			NavBarSetter setter = navBarSetters.get(i).get();
			if (setter == null) {
				navBarSetters.remove(i);
			} else if (setter.equals(navBarSetter)) {
				return;
			}
		}
		navBarSetters.add(new SoftReference<NavBarSetter>(navBarSetter));
	}
	/**
	 * Keeps scanning after a match, removing every equal entry and every cleared one.
	 */
	public static void removeNavBarSetter(NavBarSetter navBarSetter) {
		for (int i=navBarSetters.size()-1; i>=0; --i) {
			NavBarSetter setter = navBarSetters.get(i).get();
			if (setter == null) {
				navBarSetters.remove(i);
			} else if (setter.equals(navBarSetter)) {
				navBarSetters.remove(i);
			}
		}
	}
	/**
	 * Returns the first live setter whose `getInstanceId` equals `instanceId`, or null.
	 * `instanceId` must not be null because `equals` is called on it. Cleared entries are skipped
	 * here, not removed.
	 */
	public static NavBarSetter getNavBarSetter(String instanceId) {
		NavBarSetter navBarSetter = null;
		for (SoftReference<NavBarSetter> setterRef : navBarSetters) {
			NavBarSetter setter = setterRef.get();
			if (setter == null) {
				continue;
			}
			if (instanceId.equals(setter.getInstanceId())) {
				navBarSetter = setter;
				break;
			}
		}
		return navBarSetter;
	}
	/**
	 * A reference is built even for a null callback; its `get` then returns null and
	 * `closeContainer` skips the invoke.
	 */
	public static void addContainer(WeexContainer weexContainer, String instanceId, JSCallback callback) {
		Container container = new Container();
		if (weexContainer != null) {
			container.container = new SoftReference<WeexContainer>(weexContainer);
		}
		container.instanceId = instanceId;
		container.callback = new SoftReference<JSCallback>(callback);
		containers.add(container);
	}
	/**
	 * `instanceId` is the closing page's own id, compared with each container's `getInstanceId`,
	 * not with the opener id stored in the record. Each match is removed, its opener callback gets
	 * `data`, and then the container is closed. The loop continues, so every match is handled.
	 */
	public static void closeContainer(JSONObject data, String instanceId) {
		for (int i=containers.size()-1; i>=0; --i) {
			Container container = containers.get(i);
			// An entry whose container is not yet attached is left untouched, so it can still be
			// matched once `setContainer` fills it.
			if (container.container == null) {
				continue;
			}
			WeexContainer weexContainer = container.container.get();
			if (weexContainer == null) {
				containers.remove(i);
			} else {
				if (instanceId.equals(weexContainer.getInstanceId())) {
					containers.remove(i);
					JSCallback callback = container.callback.get();
					if (callback != null) {
						callback.invoke(data);
					}
					weexContainer.close(data);
				}
			}
		}
	}
	/**
	 * Attaches `weexContainer` to the newest entry with no container whose recorded opener id
	 * equals `instanceId`. For example, after `push` from instance "1" records {null, "1"},
	 * `setContainer(page, "1")` fills that entry. A null `instanceId` does nothing.
	 */
	public static void setContainer(WeexContainer weexContainer, String instanceId) {
		if (instanceId != null) {
			for (int i=containers.size()-1; i>=0; --i) {
				Container container = containers.get(i);
				if (container.container != null) {
					continue;
				}
				if (container.instanceId.equals(instanceId)) {
					container.container = new SoftReference<WeexContainer>(weexContainer);
					break;
				}
			}
		}
	}

	public static JSONObject getGlobalValue() {
		return globalValue;
	}

	/**
	 * Style 3 dismisses the current toast. Style 2 builds a 158 by 120 repeating bubble lasting
	 * 1500, style 0 puts the icon above the title, and any other value uses the third drawer. A
	 * missing style reads as 0 through `getIntValue`.
	 */
	@JSMethod(uiThread=true)
	public void prompt(JSONObject configure) {
		BubbleInfo bubbleInfo;
		if (configure.getIntValue("style") == 3) {
			ToastManager.getInstance().dismiss();
		} else {
			if (configure.getIntValue("style") == 2) {
				bubbleInfo = new BubbleInfo();
				bubbleInfo.width = 158;
				bubbleInfo.height = 120;
				bubbleInfo.backgroundColor = Color.argb(180, 0, 0, 0);
				bubbleInfo.titleColor = Color.argb(255, 70, 123, 220);
				bubbleInfo.repeat = true;
				bubbleInfo.duration = 1500;
				bubbleInfo.drawer = new IconTitleLayoutStyle3(bubbleInfo);
			} else if (configure.getIntValue("style") == 0) {
				bubbleInfo = new BubbleInfo();
				bubbleInfo.layoutMode = IconTitleLayout.ICON_TOP_TITLE_BOTTOM;
				bubbleInfo.titleColor = Color.argb(255, 0, 205, 0);
				bubbleInfo.drawer = new IconTitleLayoutStyle1(bubbleInfo);
			} else {
				bubbleInfo = new BubbleInfo();
				bubbleInfo.titleColor = Color.argb(255, 255, 48, 48);
				bubbleInfo.drawer = new IconTitleLayoutStyle2(bubbleInfo);
			}
			// These settings run after the style branch, so they take precedence over the
			// `backgroundColor` and `titleColor` set there.
			bubbleInfo.fillColor = Color.argb(205, 0, 0, 0);
			bubbleInfo.backgroundColor = Color.TRANSPARENT;
			bubbleInfo.strokeColor = Color.TRANSPARENT;
			bubbleInfo.titleColor = Color.WHITE;
			bubbleInfo.shadowColor = Color.WHITE;
			bubbleInfo.textSize = 15;
			bubbleInfo.tag = configure.getString("title");
			// With a positive time, for example 2000, a `ToastDismissTask` is posted 2000 ms after
			// showing. A zero, negative or missing time shows the bubble with no dismissal
			// scheduled here.
			if (configure.getIntValue("time") > 0) {
				Context context = mWXSDKInstance.getContext();
				int time = configure.getInteger("time");
				ToastManager manager = ToastManager.getInstance();
				manager.show(context, bubbleInfo);
				new Handler().postDelayed(new ToastDismissTask(manager, bubbleInfo), time);
			} else {
				Context context = mWXSDKInstance.getContext();
				ToastManager.getInstance().show(context, bubbleInfo);
			}
		}
	}
	/**
	 * Each bar method below forwards to the setter registered for this instance and is silently
	 * ignored when none is registered.
	 */
	@JSMethod(uiThread=true)
	public void clearNavBarTitle() {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.clearNavBarTitle();
		}
	}
	@JSMethod(uiThread=true)
	public void clearNavBarLeftItem() {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.clearNavBarLeftItem();
		}
	}
	@JSMethod(uiThread=true)
	public void clearNavBarRightItem() {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.clearNavBarRightItem();
		}
	}
	@JSMethod(uiThread=true)
	public void clearNavBarMoreItem() {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.clearNavBarMoreItem();
		}
	}
	@JSMethod(uiThread=true)
	public void setNavBarTitle(JSONObject navBarTitle) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.setNavBarTitle(navBarTitle);
		}
	}
	@JSMethod(uiThread=true)
	public void setNavBarLeftItem(JSONObject leftItem) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.setNavBarLeftItem(leftItem);
		}
	}
	@JSMethod(uiThread=true)
	public void setNavBarRightItem(JSONObject rightItem) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.setNavBarRightItem(rightItem);
		}
	}
	@JSMethod(uiThread=true)
	public void setNavBarMoreItem(JSONObject moreItem) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.setNavBarMoreItem(moreItem);
		}
	}
	@JSMethod(uiThread=true)
	public void setGlobalValue(JSONObject value) {
		globalValue = value;
	}

	@JSMethod
	public void setNavBarHidden(JSONObject data) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.setNavBarHidden(data.getBooleanValue("hidden"));
		}
	}
	/**
	 * Applied only when the key is present; the color string becomes an int through
	 * `WXResourceUtils.getColor`.
	 */
	@JSMethod
	public void setNavBarForegroundColor(JSONObject data) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			if (data.containsKey("foregroundColor")) {
				int foregroundColor = WXResourceUtils.getColor(data.getString("foregroundColor"));
				setter.setNavBarForegroundColor(foregroundColor);
			}
		}
	}
	@JSMethod
	public void setNavBarBackgroundColor(JSONObject data) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			if (data.containsKey("backgroundColor")) {
				int backgroundColor = WXResourceUtils.getColor(data.getString("backgroundColor"));
				setter.setNavBarBackgroundColor(backgroundColor);
			}
		}
	}
	@JSMethod
	public void setStatusBarStyle(JSONObject data) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			setter.setStatusBarStyle(data.getBooleanValue("light"));
		}
	}
	@JSMethod
	public void setStatusColor(JSONObject data) {
		NavBarSetter setter = getNavBarSetter(mWXSDKInstance.getInstanceId());
		if (setter != null) {
			if (data.containsKey("statusColor")) {
				int color = WXResourceUtils.getColor(data.getString("statusColor"));
				setter.setStatusColor(color);
			}
		}
	}

	/**
	 * After rewriting `url` through the instance's "link" rule, an empty, http, https or file
	 * scheme opens it in `WeexActivity`, and `callback` fires only when that page closes. Any
	 * other scheme goes to the system as a browsable `ACTION_VIEW`, and `callback` gets
	 * `WX_SUCCESS` or `WX_FAILED` at once. A null `configure` or an empty `url` does nothing and
	 * never calls back.
	 */
	@JSMethod(uiThread=true)
	public void push(JSONObject configure, final JSCallback callback) {
		if (configure != null) {
			try {
				String url = configure.getString("url");
				if (!TextUtils.isEmpty(url)) {
					String bundleUrl = mWXSDKInstance.rewriteUri(Uri.parse(url), "link").toString();
					JSONObject jsonObject = new JSONObject();
					if (!TextUtils.isEmpty(bundleUrl)) {
						Uri uri = Uri.parse(bundleUrl);
						String scheme = uri.getScheme();
						if (TextUtils.isEmpty(scheme) || 
								"http".equalsIgnoreCase(scheme) || 
								"https".equalsIgnoreCase(scheme) || 
								"file".equalsIgnoreCase(scheme)) {
							// Recorded before the activity starts, so the entry already exists
							// when the new page attaches through `setContainer` using this opener
							// id.
							addContainer(null, mWXSDKInstance.getInstanceId(), callback);
							Intent intent = new Intent(mWXSDKInstance.getContext(), WeexActivity.class);
							// `parentInstance` carries the opener's id. `modal` and `fullScreen`
							// are always set, false when missing; the other optional keys are
							// added only when present, with color strings converted to ints.
							Bundle params = new Bundle();
							params.putString("parentInstance", mWXSDKInstance.getInstanceId());
							params.putString("bundleUrl", bundleUrl);
							if (configure.containsKey("params")) params.putString("params", configure.getString("params"));
							if (configure.containsKey("title")) params.putString("title", configure.getString("title"));
							params.putBoolean("modal", configure.getBooleanValue("modal"));
							params.putBoolean("fullScreen", configure.getBooleanValue("fullScreen"));
							if (configure.containsKey("statusBarColor")) params.putInt("statusBarColor", WXResourceUtils.getColor(configure.getString("statusBarColor")));
							if (configure.containsKey("navigationBackgroundColor")) params.putInt("navigationBackgroundColor", WXResourceUtils.getColor(configure.getString("navigationBackgroundColor")));
							if (configure.containsKey("navigationForegroundColor")) params.putInt("navigationForegroundColor", WXResourceUtils.getColor(configure.getString("navigationForegroundColor")));
							if (configure.containsKey("backgroundColor")) params.putInt("backgroundColor", WXResourceUtils.getColor(configure.getString("backgroundColor")));
							intent.putExtras(params);
							mWXSDKInstance.getContext().startActivity(intent);
							// The slide transition is used only for non-modal pushes from an
							// `Activity` context.
							if (!configure.getBooleanValue("modal") && mWXSDKInstance.getContext() instanceof Activity) {
								((Activity)mWXSDKInstance.getContext()).overridePendingTransition(R.anim.jin_weex_slide_in_right, R.anim.jin_weex_slide_out_left);
							}
						} else {
	                		try {
		                		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					            intent.addCategory(Intent.CATEGORY_BROWSABLE);
					            // With component and selector cleared, the system resolves the
					            // target from the action, category and URI alone.
					            intent.setComponent(null);
					            intent.setSelector(null);
								mWXSDKInstance.getContext().startActivity(intent);
			            		jsonObject.put("result", "WX_SUCCESS");
	                		} catch (Throwable e) {
	                			e.printStackTrace();
			            		jsonObject.put("result", "WX_FAILED");
	                		}
			            	callback.invoke(jsonObject);
	                	}
					}
				}
			} catch (Exception e) {
				// Any exception above, from rewriting the URL or starting an activity, is logged
				// and reported as `WX_FAILED` when a callback exists.
				WXLogUtils.eTag("Navigator", e);
				if (callback != null) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("result", "WX_FAILED");
					callback.invoke(jsonObject);
				}
			}
		}
	}
	/**
	 * Writes `modal` true into the caller's `configure` before delegating to `push`, so the slide
	 * transition is skipped.
	 */
	@JSMethod(uiThread=true)
	public void open(JSONObject configure, final JSCallback callback) {
		if (configure != null) {
			configure.put("modal", true);
			push(configure, callback);
		}
	}
	@JSMethod(uiThread=true)
	public void pop(JSONObject data) {
		close(data);
	}
	/**
	 * Closes the attached container whose own instance is this module's instance; the opener's
	 * callback receives `data`.
	 */
	@JSMethod(uiThread=true)
	public void close(JSONObject data) {
		closeContainer(data, mWXSDKInstance.getInstanceId());
	}
	/**
	 * The popup is rendered first and then recorded with its container already set, so it needs no
	 * `setContainer` step before `close` can match it.
	 */
	@JSMethod(uiThread=true)
	public void popup(JSONObject configure, final JSCallback callback) {
		WeexPopupView popupView = new WeexPopupView(mWXSDKInstance.getContext(), configure, mWXSDKInstance, false);
		popupView.renderWeex();
		addContainer(popupView, mWXSDKInstance.getInstanceId(), callback);
	}
	/**
	 * Identical to `popup` except that the last constructor argument is true.
	 */
	@JSMethod(uiThread=true)
	public void popmenu(JSONObject configure, final JSCallback callback) {
		WeexPopupView popupView = new WeexPopupView(mWXSDKInstance.getContext(), configure, mWXSDKInstance, true);
		popupView.renderWeex();
		addContainer(popupView, mWXSDKInstance.getInstanceId(), callback);
	}

	/**
	 * Found through `addNavBarSetter`'s registry by `getInstanceId`; the module's bar methods
	 * forward their JavaScript arguments to these calls.
	 */
	public interface NavBarSetter {
		String getInstanceId();
		void setNavBarTitle(JSONObject navBarTitle);
		void setNavBarLeftItem(JSONObject leftItem);
		void setNavBarRightItem(JSONObject rightItem);
		void setNavBarMoreItem(JSONObject moreItem);
		void clearNavBarTitle();
		void clearNavBarLeftItem();
		void clearNavBarRightItem();
		void clearNavBarMoreItem();
		void setStatusBarStyle(boolean light);
		void resetStatusBarStyle();
		void setStatusColor(int color);
		void setNavBarForegroundColor(int color);
		void setNavBarBackgroundColor(int color);
		void setNavBarHidden(boolean hidden);
	}

}
