/*
 * Holds the settings for one bubble, copied from BubbleDefaults when it is built, and turns them
 * into positions and sizes. layoutContent places an icon view and a title view inside the bubble
 * according to the layout mode. layoutBubble places the bubble itself on the screen by anchor and
 * offset. Sizes are treated as dp: text is measured in pixels through the view's paint and
 * converted back with DisplayHelper. The computed positions and sizes are passed to ViewEffects to
 * animate. The chainable setters are private, so outside code changes the package or public fields
 * directly.
 */
package com.dalvinor.jinweexlib.view.bubble;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.jinweexlib.view.bubble.layout.IconTitleLayout;
import com.dalvinor.jinweexlib.view.bubble.layout.TextAlignment;
import com.dalvinor.jinweexlib.view.bubble.painter.ActionListener;
import com.dalvinor.jinweexlib.view.bubble.painter.DrawListener;
import com.dalvinor.jinweexlib.view.bubble.painter.Marker;

import java.util.List;

/* Packaged a bubble view info. */
public final class BubbleInfo {
  /**
   * Shared helper for dp/px conversion and screen size.
   */
  DisplayHelper screen = DisplayHelper.getInstance();

  private BubbleInfo setTitle(String title) {
    // The title text is kept in tag, which layoutContent writes into the title view.
    this.tag = title;
    return this;
  }

  private BubbleInfo setWidth(int bubbleWidth) {
    this.width = bubbleWidth;
    return this;
  }

  private BubbleInfo setHeight(int bubbleHeight) {
    this.height = bubbleHeight;
    return this;
  }

  private BubbleInfo setLayoutMode(IconTitleLayout layoutMode) {
    this.layoutMode = layoutMode;
    return this;
  }

  private BubbleInfo setDrawer(DrawListener drawer) {
    this.drawer = drawer;
    return this;
  }

  /**
   * Shared helper that animates views to the computed positions and sizes.
   */
  ViewEffects layoutHelper = ViewEffects.getInstance();

  /**
   * Lays out the icon and the title for the current layout mode.
   * @param bubbleView icon view to layout.
   * @param textView1 title view to layout.
   */
  void layoutContent(BubbleView bubbleView, TextView textView1) {
    // Content box inside the padding: with the defaults of 180x120 and 0.1 padding ratios, w = 144
    // and h = 96.
    int w = (int) (width * (1 - paddingX * 2));
    int h = (int) (height * (1 - paddingY * 2));
    // The icon side is a fraction of the content height, 96 * 0.675 = 64 with defaults, and 0 in
    // title-only mode.
    int sideSize = (int) (layoutMode == IconTitleLayout.TITLE_ONLY ? 0 : h * iconRatio);
    int iconLeft = (int) (width * paddingX);
    int iconTop = (int) (height * paddingY);
    // Only the stacked and title-only modes keep the full width w here; the side-by-side modes
    // replace this value below with measureTitleWidth, and icon-only mode resets it to 0.
    int titleWidth = (int) (layoutMode != IconTitleLayout.ICON_TOP_TITLE_BOTTOM
            && layoutMode != IconTitleLayout.ICON_BOTTOM_TITLE_TOP
            && layoutMode != IconTitleLayout.TITLE_ONLY
            ? w * (1 - iconSpacing - sideSize)
            : w);
    textView1.setText(tag);
    textView1.setTextSize(textSize);

    // Single-line height, used as is by the side-by-side modes and replaced by a wrapped
    // measurement in the stacked and title-only modes.
    int titleHeight = getTextLineHeight(textView1);

    int titleTop;
    int titleLeft;
    switch (layoutMode) {
      case ICON_TOP_TITLE_BOTTOM: {
        textView1.setLayoutParams(new RelativeLayout.LayoutParams(
                DisplayHelper.getInstance().dpToPx(w), RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView1.postInvalidate();

        titleHeight = measureTextHeight(textView1, titleWidth);
        // Icon, spacing and title are stacked and centred as one group. Example: defaults with a
        // 14dp title give 64 + 9.6 + 14 = 87, which moves the icon down by (96 - 87) / 2 = 4.
        int totalHeight = (int) (sideSize + h * iconSpacing + titleHeight);
        // The centred icon x is computed before iconLeft is reused for the title's x, and is
        // assigned last.
        int centeredLeft = iconLeft + (w - sideSize) / 2;
        iconTop += (h - totalHeight) / 2;
        titleTop = (int) (iconTop + sideSize + h * iconSpacing);
        titleLeft = (int) (iconLeft + (w - titleWidth) / 2.0);
        iconLeft = centeredLeft;
        break;
      }
      case ICON_BOTTOM_TITLE_TOP:
        textView1.setLayoutParams(new RelativeLayout.LayoutParams(
                DisplayHelper.getInstance().dpToPx(w), RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView1.postInvalidate();

        titleHeight = measureTextHeight(textView1, titleWidth);
        // Same vertical centring as the mode above, but the title comes first and the icon sits
        // below it.
        titleTop = (int) ((h - (int) (sideSize + h * iconSpacing + titleHeight)) / 2.0 + iconTop);
        titleLeft = (int) (iconLeft + (w - titleWidth) / 2.0);
        iconLeft = (int) (iconLeft + (w - sideSize) / 2.0);
        iconTop = (int) (titleTop + titleHeight + h * iconSpacing);
        break;
      case ICON_LEFT_TITLE_RIGHT:
        // The title width is the measured text width, capped to the space beside the icon.
        titleWidth = measureTitleWidth(textView1);
        textView1.postInvalidate();

        // Centres icon, spacing and title as one row within w.
        iconLeft = (int) (iconLeft + (w - (int) (sideSize + w * iconSpacing + measureTitleWidth(textView1))) / 2.0);
        titleLeft = (int) (iconLeft + sideSize + w * iconSpacing);
        titleTop = (int) (iconTop + (h - titleHeight) / 2.0);
        iconTop = (int) (iconTop + (h - sideSize) / 2.0);
        break;
      case ICON_RIGHT_TITLE_LEFT:
        titleWidth = measureTitleWidth(textView1);
        textView1.postInvalidate();

        titleLeft = (int) (iconLeft + (w - (int) (sideSize + w * iconSpacing + measureTitleWidth(textView1))) / 2.0);
        titleTop = (int) (iconTop + (h - titleHeight) / 2.0);
        // The icon follows the title on its right, after the spacing.
        iconLeft = (int) (measureTitleWidth(textView1) + titleLeft + w * iconSpacing);
        iconTop = (int) ((h - sideSize) / 2.0 + iconTop);
        break;
      case ICON_ONLY:
        // With no title, the title view collapses to zero size at the origin and the icon is
        // centred.
        titleTop = 0;
        iconTop = (int) (iconTop + (h - sideSize) / 2.0);
        iconLeft = (int) (iconLeft + (w - sideSize) / 2.0);
        titleHeight = 0;
        titleWidth = 0;
        titleLeft = 0;
        break;
      case TITLE_ONLY:
        // The title is centred vertically from the left padding, and the icon collapses to zero
        // size.
        textView1.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView1.postInvalidate();

        titleHeight = measureTextHeight(textView1, titleWidth);
        titleTop = (int) (iconTop + (h - measureTextHeight(textView1, titleWidth)) / 2.0);
        iconTop = 0;
        sideSize = 0;
        titleLeft = iconLeft;
        iconLeft = 0;
        break;
      default:
        // Any other mode leaves both views at the padding corner, with no centring.
        titleTop = iconTop;
        titleLeft = iconLeft;
        break;
    }

    // Positions and sizes are passed to ViewEffects for animation rather than set directly.
    layoutHelper.animatePosition(bubbleView, iconLeft, iconTop);
    layoutHelper.animateSize(bubbleView, sideSize, sideSize);
    layoutHelper.animatePosition(textView1, titleLeft, titleTop);
    layoutHelper.animateSize(textView1, titleWidth, titleHeight);
  }

  /**
   * Places the bubble on the screen according to its anchor and offset.
   */
  void layoutBubble(View view) {
    int top = 0;
    // Any anchor other than CENTER and BOTTOM keeps the top at 0.
    switch (anchor) {
      case CENTER:
        top = (int) ((screen.getScreenHeight() - height) / 2.0);
        break;
      case BOTTOM:
        top = screen.getScreenHeight() - height;
        break;
      default:
        break;
    }
    float anchorTop = top;
    // The offset is a fraction of screen height; it moves the bubble down, or up for BOTTOM.
    // Example: offset 0.1 on an 800-high screen lifts a bottom bubble by 80.
    int offsetTop = (int) ((anchor != TextAlignment.BOTTOM ? 1 : -1) * (offset * screen.getScreenHeight()) + anchorTop);
    // Horizontally, the bubble is always centred on the screen.
    layoutHelper.animatePosition(view, (int) ((screen.getScreenWidth() - width) / 2.0), offsetTop);
    layoutHelper.animateSize(view, width, height);
  }

  final int measureTitleWidth(TextView textView) {
    // Room beside the icon, in dp; the defaults give roughly 126 - 81 = 45.
    int maximum = (int) (width * (1 - paddingX * 2 - iconSpacing) - height * iconRatio);
    // The text width is measured in pixels from the view's paint and converted to dp before the
    // comparison.
    int actual = screen.pxToDp((int) textView.getPaint().measureText(textView.getText().toString()));
    return Math.min(maximum, actual);
  }

  final int measureTextHeight(TextView textView, int maxWidth) {
    // Width is limited to maxWidth dp converted to px and height is unbounded, so the result is
    // the wrapped height, returned in dp.
    textView.measure(View.MeasureSpec.makeMeasureSpec(screen.dpToPx(maxWidth), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    return screen.pxToDp(textView.getMeasuredHeight());
  }

  private BubbleInfo setBackgroundColor(int color) {
    this.backgroundColor = color;
    return this;
  }

  private int getMargin() {
    return margin;
  }

  private int getTextLineHeight(TextView textView) {
    Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
    // Line height runs from the font's top to its descent; it is converted to dp and then 2 is
    // added.
    int lineHeight = (int) (fontMetrics.descent - fontMetrics.top);
    return screen.pxToDp(lineHeight) + 2;
  }

  private DrawListener getDrawer() {
    return drawer;
  }

  private BubbleInfo setFillColor(int fillColor) {
    this.fillColor = fillColor;
    return this;
  }

  private boolean isRepeat() {
    return repeat;
  }

  private BubbleInfo enableRepeat() {
    repeat = true;
    return this;
  }

  private BubbleInfo setTitleColor(int titleColor) {
    this.titleColor = titleColor;
    return this;
  }

  /**
   * Bubble width value in dp.
   */
  public int width;
  /**
   * Bubble height value in dp.
   */
  public int height;
  /**
   * Bubble margin value.
   */
  int margin;
  /**
   * Customizable drawer.
   */
  public DrawListener drawer;
  /**
   * Bubble callback.
   */
  private ActionListener callback;
  /**
   * Bubble content.
   */
  private Marker content;
  /**
   * When this list is non-empty, BubbleView skips the custom drawer.
   */
  List<Bitmap> images;
  /**
   * Bubble components layout mode.
   */
  public IconTitleLayout layoutMode;
  /**
   * Bubble tag (title) string.
   */
  public String tag;
  /**
   * Animation duration.
   */
  public int duration;
  /**
   * Icon scale size to bubble.
   */
  float iconRatio;
  /**
   * Spacing between icon and text.
   */
  float iconSpacing;
  /**
   * Horizontal padding ratio
   */
  float paddingX;
  /**
   * Vertical padding ratio
   */
  float paddingY;
  /**
   * Vertical offset ratio.
   */
  float offset;

  private boolean clickable;
  /**
   * Configurable colors.
   */
  public int backgroundColor;
  public int strokeColor;
  public int fillColor;
  public int titleColor;
  public int shadowColor;
  /**
   * Vertical screen anchor read by layoutBubble.
   */
  TextAlignment anchor;
  public int textSize;

  private int getBackgroundColor() {
    return backgroundColor;
  }

  private int getFillColor() {
    return fillColor;
  }

  private int getTitleColor() {
    return titleColor;
  }

  private int getShadowColor() {
    return shadowColor;
  }

  private boolean isAutoDismiss() {
    return autoDismiss;
  }

  /**
   * Read by BubbleView to choose between repeating and playing the animation once.
   */
  public boolean repeat;
  boolean autoDismiss;

  /**
   * Initialize bubble config values with default config values.
   */
  public BubbleInfo() {
    // Copies the static defaults as they are now, so later changes to BubbleDefaults affect only
    // bubbles created afterwards.
    width = BubbleDefaults.defaultWidth;
    height = BubbleDefaults.defaultHeight;
    margin = BubbleDefaults.defaultMargin;
    layoutMode = BubbleDefaults.defaultLayout;
    drawer = BubbleDefaults.defaultDrawer;
    repeat = BubbleDefaults.defaultRepeat;
    content = BubbleDefaults.defaultContent;
    images = BubbleDefaults.defaultImages;
    tag = BubbleDefaults.defaultTag;
    duration = BubbleDefaults.defaultDuration;
    // Each ratio reads the constant on its own line: iconRatio from defaultScale, iconSpacing from
    // defaultIconRatio, paddingX from defaultIconSpacing, paddingY from defaultPaddingX and anchor
    // from defaultPaddingY; edit that constant to change the default.
    iconRatio = BubbleDefaults.defaultScale;
    iconSpacing = BubbleDefaults.defaultIconRatio;
    paddingX = BubbleDefaults.defaultIconSpacing;
    paddingY = BubbleDefaults.defaultPaddingX;
    anchor = BubbleDefaults.defaultPaddingY;
    offset = BubbleDefaults.defaultOffset;

    clickable = BubbleDefaults.defaultClickable;
    backgroundColor = BubbleDefaults.defaultBackgroundColor;
    fillColor = BubbleDefaults.defaultFillColor;
    titleColor = BubbleDefaults.defaultTitleColor;
    shadowColor = BubbleDefaults.defaultShadowColor;
    textSize = BubbleDefaults.defaultTextSize;
    callback = BubbleDefaults.defaultCallback;
    autoDismiss = BubbleDefaults.defaultAutoDismiss;
    strokeColor = BubbleDefaults.defaultStrokeColor;
  }

  private BubbleInfo useDefaultSize() {
    // A fixed preset of 158x120 dp, independent of BubbleDefaults.
    width = 158;
    height = 120;
    return this;
  }

  private BubbleInfo useLongDuration() {
    duration = 1500;
    return this;
  }

  private BubbleInfo disableShadow() {
    shadowColor = Color.WHITE;
    return this;
  }

  private BubbleInfo useLargeText() {
    textSize = 15;
    return this;
  }

  private static int scaleToScreen(int size) {
    // Converts a dp size to pixels for the current screen.
    return DisplayHelper.getInstance().dpToPx(size);
  }

  private List<Bitmap> getImages() {
    return images;
  }

  private BubbleInfo clearStrokeColor() {
    strokeColor = Color.TRANSPARENT;
    return this;
  }

  private int getStrokeColor() {
    return strokeColor;
  }

  private int getDuration() {
    return duration;
  }

  private ActionListener getCallback() {
    return callback;
  }
}
