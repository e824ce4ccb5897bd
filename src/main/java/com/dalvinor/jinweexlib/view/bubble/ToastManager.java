package com.dalvinor.jinweexlib.view.bubble;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows one bubble at a time over the activity: a backdrop in the bubble's background colour, and
 * on it a rounded panel in the fill colour with the animated icon and the title. Showing another
 * bubble reuses the views. Touches pass through the backdrop.
 */
public final class ToastManager {
  private static ToastManager instance;

  private RelativeLayout backdrop;
  private RelativeLayout panel;
  private BubbleView iconView;
  private TextView titleView;
  /**
   * The bubble on screen, null when none.
   */
  BubbleInfo current;

  public static synchronized ToastManager getInstance() {
    if (instance == null) {
      instance = new ToastManager();
    }
    return instance;
  }

  /**
   * The context must be an Activity; the bubble goes on its window's decor view.
   */
  public void show(Context context, BubbleInfo bubbleInfo) {
    ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
    DisplayHelper.getInstance().initMetrics(context);
    if (backdrop == null || backdrop.getParent() != root) {
      dismiss();
      backdrop = new RelativeLayout(context);
      panel = new RelativeLayout(context);
      iconView = new BubbleView(context);
      titleView = new TextView(context);
      panel.addView(iconView);
      panel.addView(titleView);
      backdrop.addView(panel);
      root.addView(backdrop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    current = bubbleInfo;
    backdrop.setBackgroundColor(bubbleInfo.backgroundColor);
    ViewEffects.getInstance().animateBackgroundColor(panel, 8, bubbleInfo.fillColor);
    titleView.setTextColor(bubbleInfo.titleColor);
    bubbleInfo.layoutBubble(panel);
    bubbleInfo.layoutContent(iconView, titleView);
    iconView.setBubbleInfo(bubbleInfo);
  }

  public void dismiss() {
    if (backdrop != null) {
      iconView.setBubbleInfo(null);
      if (backdrop.getParent() != null) {
        ((ViewGroup) backdrop.getParent()).removeView(backdrop);
      }
      backdrop = null;
    }
    current = null;
  }
}
