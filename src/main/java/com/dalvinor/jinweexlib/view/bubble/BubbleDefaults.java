package com.dalvinor.jinweexlib.view.bubble;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalvinor.jinweexlib.view.bubble.layout.IconTitleLayout;
import com.dalvinor.jinweexlib.view.bubble.layout.TextAlignment;
import com.dalvinor.jinweexlib.view.bubble.painter.ActionListener;
import com.dalvinor.jinweexlib.view.bubble.painter.DrawListener;
import com.dalvinor.jinweexlib.view.bubble.painter.Marker;

import java.util.List;

/**
 * Mutable process-wide defaults, read only when a BubbleInfo is constructed. Changing them affects
 * bubbles created afterwards, not existing ones.
 */
public final class BubbleDefaults {
  /**
   * Width and height are in dp.
   */
  public static int defaultWidth = 180; /* Common bubble width. */
  public static int defaultHeight = 120; /* Common bubble height. */
  public static int defaultMargin = 8; /* Common bubble margin. */
  public static IconTitleLayout defaultLayout = IconTitleLayout.ICON_TOP_TITLE_BOTTOM; /* Default layout mode. */
  public static DrawListener defaultDrawer = null; /* Default customizable drawer. */
  public static boolean defaultRepeat = false; /* Default repeat. */
  public static Marker defaultContent = null; /* Default content. */
  public static List<Bitmap> defaultImages = null; /* Default images. */
  public static String defaultTag = "LemonBubble"; /* Default bubble tag. */
  public static int defaultDuration = 500; /* Common animation duration. */
  /**
   * The BubbleInfo constructor copies this into iconRatio.
   */
  public static float defaultScale = 0.675f; /* The proper icon ratio. */
  /**
   * The BubbleInfo constructor copies this into iconSpacing.
   */
  public static float defaultIconRatio = 0.1f; /* Icon to title spacing ratio. */
  /**
   * The BubbleInfo constructor copies this into paddingX.
   */
  public static float defaultIconSpacing = 0.1f; /* Horizontal padding ratio. */
  /**
   * The BubbleInfo constructor copies this into paddingY.
   */
  public static float defaultPaddingX = 0.1f; /* Vertical padding ratio. */
  /**
   * The BubbleInfo constructor copies this into anchor.
   */
  public static TextAlignment defaultPaddingY = TextAlignment.CENTER; /* Bubble anchor inside a parent view. */
  /**
   * Fraction of the screen height.
   */
  public static float defaultOffset = 0.0f; /* Vertical offset. */
  public static boolean defaultClickable = true;
  /**
   * Black at alpha 150 of 255.
   */
  public static int defaultBackgroundColor = Color.argb(150, 0, 0, 0); /* Default bubble background color. */
  public static int defaultFillColor = Color.argb(204, 255, 255, 255); /* Default bubble fill color. */
  public static int defaultTitleColor = Color.BLACK; /* Default title color. */
  public static int defaultShadowColor = Color.BLACK; /* Default shadow color. */
  public static int defaultTextSize = 11; /* Default title font size. */
  public static ActionListener defaultCallback = null; /* Default bubble callback. */
  public static boolean defaultAutoDismiss = true; /* Default auto dismiss flag. */
  public static int defaultStrokeColor = Color.BLACK;

  public static boolean defaultVisible = true;
}
