/*
 * A bottom sheet that offers share actions for one URL in two horizontal lists. onCreate builds
 * the top list from the friend item plus optional items. Which optional items appear depends on
 * app metadata: the moments app, the Weixin items and the QQ item. The bottom list holds copy,
 * browser and refresh. onStart attaches both adapters. Tapping an item either handles it directly
 * (copy to the clipboard, open a browser) or calls the matching ShareListener method, then
 * dismisses the dialog. Each ShareItem keeps its own left position from the moment of touch-down,
 * so a scroll can be told apart from a tap.
 */
package com.beltatra.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.util.DeviceUtils;
import com.beltatra.util.UrlUtils;
import com.beltatra.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public final class ShareDialog2 extends Dialog {

	/**
	 * Action codes stored in ShareItem.action and switched on in the item click handler; they must
	 * stay distinct.
	 */
	public static final int SHARE_SEND_TO_OTHER = 1;
	public static final int SHARE_SEND_TO_MOMENTS = 2;
	public static final int SHARE_SEND_TO_BROWSER = 3;
	public static final int SHARE_SEND_TO_EMAIL = 4;
	public static final int SHARE_SEND_TO_WEIXIN = 5;
	public static final int SHARE_SEND_TO_WEIXIN_MOMENTS = 6;
	public static final int SHARE_SEND_TO_WEIXIN_FAV = 7;
	public static final int SHARE_SEND_TO_QQ = 8;
	public static final int SHARE_COPY_URL = 9;
	public static final int SHARE_REFRESH = 10;

	/**
	 * Adapter over a fixed list of ShareItems. It creates a ListShareActionView once per new row
	 * and reuses convertView otherwise, so all listeners are attached only to new rows.
	 */
	private final class ShareAdapter extends BaseAdapter {

		private List<ShareItem> items;
		LayoutInflater inflater = LayoutInflater.from(context);

		public ShareAdapter(List<ShareItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return getShareItem(position);
		}

		public ShareItem getShareItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = new ListShareActionView(context);
				view.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							view.setAlpha(1.0f);
						} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							view.setAlpha(0.5f);
						}
						return false;
					}
				});
				// This listener replaces the one set just above. On press it dims the row and
				// records the row's current left edge in its ShareItem. On release or cancel it
				// restores full opacity. It returns false, so the click listener still fires.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							view.setAlpha(0.5f);
							ShareDialog2.ShareItem item = getShareItem((Integer) view
									.getTag());
							item.touchLeft = view.getLeft();
						} else if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							view.setAlpha(1.0f);
						}
						return false;
					}
				});
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The row's tag holds its current position, so a recycled row looks up the
						// item it is showing now, not the one it was created for.
						ShareDialog2.ShareItem item = getShareItem((Integer) view
								.getTag());
						// Only a tap counts, not a touch that scrolled the list
						if (Math.abs(view.getLeft() - item.touchLeft) < DisplayUtils
								.dip2px(getContext(), 2)) {
							switch (item.action) {
							case SHARE_COPY_URL:
								ClipboardManager cm = (ClipboardManager) context
										.getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(url);
								break;
							// Opens the URL in a browsable activity with no fixed component or
							// selector, so the system picks the handler. startActivity is given no
							// fallback for a URL that nothing can open.
							case SHARE_SEND_TO_BROWSER:
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								context.startActivity(intent);
								break;
							case SHARE_SEND_TO_OTHER:
								if (listener != null){
									listener.onSendToFriend();
								}
								break;
							case SHARE_SEND_TO_MOMENTS:
								if (listener != null){
									listener.onSendToMoments();
								}
								break;
							case SHARE_SEND_TO_EMAIL:
								if (listener != null){
									listener.onSendToEmail();
								}
								break;
							case SHARE_SEND_TO_WEIXIN:
								if (listener != null){
									listener.onSendToWeixin();
								}
								break;
							case SHARE_SEND_TO_WEIXIN_MOMENTS:
								if (listener != null){
									listener.onSendToWeixinMoments();
								}
								break;
							case SHARE_SEND_TO_WEIXIN_FAV:
								if (listener != null){
									listener.onSendToWeixinFav();
								}
								break;
							case SHARE_SEND_TO_QQ:
								if (listener != null){
									listener.onSendToQQ();
								}
								break;
							case SHARE_REFRESH:
								if (listener != null){
									listener.onRefresh();
								}
								break;
							default:
								break;
							}
							// Runs after any handled tap, including actions whose listener is
							// null, so those taps just close the dialog.
							ShareDialog2.this.dismiss();
						}
					}
				});
			} else {
				view = convertView;
			}
			ShareDialog2.ShareItem item = getShareItem(position);
			// The position must be set on every bind, whether the row is new or recycled, because
			// the touch and click listeners rely on it.
			view.setTag(new Integer(position));
			((ListShareActionView) view).setResources(item.iconRes,
					item.label);
			// Only the moments item shows the moments app; others are cleared so a recycled view
			// does not keep it.
			if (item.action == SHARE_SEND_TO_MOMENTS) {
				((ListShareActionView) view).setApp(IMClientApplication
						.getBManager().getMomentsApp());
			} else {
				((ListShareActionView) view).setApp(null);
			}
			return view;
		}
	}

	/**
	 * One share entry: the action code, icon and label, plus a left edge that the touch listener
	 * writes and the click listener reads.
	 */
	private final class ShareItem {
		int action;
		String label;
		int iconRes;
		// Left position of the item at touch down
		int touchLeft;
		
		public ShareItem(int action, int iconRes, String label){
			this.action = action;
			this.iconRes = iconRes;
			this.label = label;
		}
	}

	public interface ShareListener {

		void onSendToFriend();

		void onSendToMoments();

		void onSendToEmail();

		void onSendToWeixin();

		void onSendToWeixinMoments();

		void onSendToWeixinFav();

		void onSendToQQ();

		void onRefresh();

	}

	private Context context;
	private String url;
	private boolean withRefresh;

	private TextView urlProviderView;
	private String providerName;

	private Button cancelButton;

	private HorizontalListView topList;
	private HorizontalListView bottomList;

	private ShareAdapter topAdapter;
	private ShareAdapter bottomAdapter;

	/**
	 * Public so callers can assign it directly after construction. While it is null,
	 * listener-backed items only dismiss the dialog.
	 */
	public ShareListener listener;

	public ShareDialog2(Context context, String url) {
		this(context, url, false);
	}

	private ShareDialog2(Context context, String url, boolean withRefresh) {
		super(context, R.style.bottomDialog);
		this.context = context;
		this.url = url;
		this.withRefresh = true;
		// The domain is computed once here and shown in the header via the url_provider format
		// string.
		this.providerName = UrlUtils.getDomain(url);
	}

	private ShareListener getListener() {
		return this.listener;
	}

	private void setListener(ShareListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// The context must be an Activity, because its inflater is used here; any other Context
		// fails with a ClassCastException.
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_web_share, null);
		view.setAnimation(AnimationUtils.loadAnimation(context,
				R.anim.popup_menu_bottom_enter));
		setContentView(view);

		// Stretches the window to full width while keeping its content height, so it sits as a
		// bottom strip under the bottomDialog style.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		urlProviderView = (TextView) view
				.findViewById(R.id.text_view_url_provider);
		urlProviderView.setText(String.format(
				context.getString(R.string.url_provider), providerName));

		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
		topList = (HorizontalListView) view
				.findViewById(R.id.list_view_top_share);
		bottomList = (HorizontalListView) view
				.findViewById(R.id.list_view_bottom_share);

		List<ShareItem> topItems = new ArrayList<ShareItem>();
		topItems.add(new ShareItem(SHARE_SEND_TO_OTHER,
				R.drawable.share_action_share, getContext()
						.getResources().getString(R.string.share_web_to_friend)));
		// When the SHOW_MOMENTS_APP flag is set, the moments item is placed right after the friend
		// item.
		boolean showMomentsApp = DeviceUtils.getMetaDataBoolean(getContext(),
				"SHOW_MOMENTS_APP");
		// When shown, this item is labelled with the moments app's name.
		if (showMomentsApp) {
			topItems.add(new ShareItem(SHARE_SEND_TO_MOMENTS,
					R.drawable.share_action_blank, IMClientApplication
							.getBManager().getMomentsApp().getName()));
		}
		
		String weixinAppId = DeviceUtils.getMetaDataString(getContext(),
				"WX_API_APP_ID");
		// A non-empty WX_API_APP_ID adds three Weixin items in a fixed order; an empty id omits
		// all three.
		if (weixinAppId.length() > 0) {
			topItems.add(new ShareItem(SHARE_SEND_TO_WEIXIN,
					R.drawable.share_action_weixin, getContext().getResources()
							.getString(R.string.share_web_to_weixin)));
			topItems.add(new ShareItem(SHARE_SEND_TO_WEIXIN_MOMENTS,
					R.drawable.share_action_weixin_moments, getContext()
							.getResources().getString(
									R.string.share_web_to_weixin_moments)));
			topItems.add(new ShareItem(SHARE_SEND_TO_WEIXIN_FAV,
					R.drawable.share_action_weixin_fav, getContext()
							.getResources().getString(
									R.string.share_web_to_weixin_fav)));
		}
		String qqOpenAppId = DeviceUtils.getMetaDataString(getContext(),
				"TENCENT_OPEN_APP_ID");
		// A non-empty TENCENT_OPEN_APP_ID adds the QQ item at the end of the top list.
		if (qqOpenAppId.length() > 0) {
			topItems.add(new ShareItem(SHARE_SEND_TO_QQ,
					R.drawable.share_action_qq, getContext().getResources()
							.getString(R.string.share_web_to_qq)));
		}
		topAdapter = new ShareAdapter(topItems);

		List<ShareItem> bottomItems = new ArrayList<ShareItem>();
		bottomItems.add(new ShareItem(SHARE_COPY_URL,
				R.drawable.share_action_copy, getContext().getResources()
						.getString(R.string.share_web_to_copy)));
		bottomItems.add(new ShareItem(SHARE_SEND_TO_BROWSER,
				R.drawable.share_action_browser, getContext().getResources()
						.getString(R.string.share_web_to_browser)));
		// When set, refresh is the third and last bottom item.
		if (withRefresh) {
			bottomItems.add(new ShareItem(SHARE_REFRESH,
					R.drawable.share_action_refresh, getContext().getResources()
					.getString(R.string.share_web_to_refresh)));
		}
		bottomAdapter = new ShareAdapter(bottomItems);
	}

	/**
	 * The adapters are built in onCreate and attached here; onStart runs after onCreate, so both
	 * exist by then.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		topList.setAdapter(topAdapter);
		bottomList.setAdapter(bottomAdapter);
	}

}
