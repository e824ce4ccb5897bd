package com.dalvinor.jinweexlib.module.weexActionsheet;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * JSM - 操作表：页面给出选项，用户选择后回调。
 */
public class WXActionSheetModule extends WXModule {

	/**
	 * Shows the options as a sheet. The callback gets {index} of the chosen item, or -1 when the
	 * sheet is cancelled.
	 *
	 * @param options title (optional), items (texts), cancel (optional text of the cancel button)
	 */
	@JSMethod(uiThread = true)
	public void show(JSONObject options, final JSCallback callback) {
		JSONArray items = options.getJSONArray("items");
		String[] texts = new String[items == null ? 0 : items.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = items.getString(i);
		}
		DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reply(callback, which < 0 ? -1 : which);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(mWXSDKInstance.getContext())
				.setItems(texts, choose)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						reply(callback, -1);
					}
				});
		if (options.containsKey("title")) {
			builder.setTitle(options.getString("title"));
		}
		if (options.containsKey("cancel")) {
			builder.setNegativeButton(options.getString("cancel"), choose);
		} else {
			builder.setNegativeButton(android.R.string.cancel, choose);
		}
		builder.show();
	}

	private static void reply(JSCallback callback, int index) {
		if (callback != null) {
			JSONObject result = new JSONObject();
			result.put("index", index);
			callback.invoke(result);
		}
	}
}
