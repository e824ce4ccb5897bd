/*
 * Builds a navigation bar from an inflated layout with five buttons, each reached through a
 * ButtonPosition value. All buttons start hidden. setButton, and its wrappers setButtonContent and
 * resetButton, either show a button with a title and an icon or hide it when nothing is given. The
 * icon comes from a resource id, a decoded data URI, or a URI loaded asynchronously by Picasso. A
 * colour of 0 given to setButton means the tint last passed to setColors. After each layout pass
 * the title button's side margins are recomputed from the widths of the visible side buttons.
 */
package com.dalvinor.jinweexlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.ui.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class WeexNavigatorView extends RelativeLayout {
  /*-*********************************-*/
  /*-              Enum               -*/
  /*-*********************************-*/
  public enum ButtonPosition {
    /**
     * Each constant maps to exactly one button field in setButton and setButtonListener.
     */
    LEFT, LEFT_MORE, TITLE, RIGHT_MORE, RIGHT
  }

  /*-*********************************-*/
  /*-             Members             -*/
  /*-*********************************-*/
  private int lastWidth = 0;
  /**
   * Button colour from setColors, used by setButton in place of a title or icon colour of 0; it
   * stays 0 until setColors runs.
   */
  private int tintColor;

  /**
   * Child buttons found by id in the inflated layout; the casts require the layout to declare them
   * as WeexNavigatorButton.
   */
  private WeexNavigatorButton leftButton;
  private WeexNavigatorButton leftMoreButton;
  private WeexNavigatorButton titleButton;
  private WeexNavigatorButton rightButton;
  private WeexNavigatorButton rightMoreButton;

  /*-*********************************-*/
  /*-           Constructor           -*/
  /*-*********************************-*/
  public WeexNavigatorView(Context context) {
    this(context, null);
  }

  public WeexNavigatorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WeexNavigatorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true the inflated views are added to this layout, so the returned view is
    // this layout and findViewById searches its children.
    View view = inflater.inflate(R.layout.jin_view_navigator_weex, this, true);

    leftButton = (WeexNavigatorButton) view.findViewById(R.id.button_left);
    leftMoreButton = (WeexNavigatorButton) view.findViewById(R.id.button_left_more);
    titleButton = (WeexNavigatorButton) view.findViewById(R.id.button_title);
    rightButton = (WeexNavigatorButton) view.findViewById(R.id.button_right);
    rightMoreButton = (WeexNavigatorButton) view.findViewById(R.id.button_right_more);

    // Every button starts hidden, and setButton makes one visible only once it gets a title or an
    // icon.
    leftButton.setVisibility(GONE);
    leftMoreButton.setVisibility(GONE);
    titleButton.setVisibility(GONE);
    rightButton.setVisibility(GONE);
    rightMoreButton.setVisibility(GONE);
  }

  /*-*********************************-*/
  /*-             Method              -*/
  /*-*********************************-*/
  public final void setColors(int barColor, int buttonColor) {
    // Remembered so that later setButton calls with a colour of 0 fall back to it.
    this.tintColor = buttonColor;

    setBackgroundColor(barColor);

    // Applies the colour to every button at once, overriding any per-button colours set earlier.
    leftButton.setTitleColor(buttonColor);
    leftMoreButton.setTitleColor(buttonColor);
    titleButton.setTitleColor(buttonColor);
    rightButton.setTitleColor(buttonColor);
    rightMoreButton.setTitleColor(buttonColor);

    leftButton.setIconColor(buttonColor);
    leftMoreButton.setIconColor(buttonColor);
    titleButton.setIconColor(buttonColor);
    rightButton.setIconColor(buttonColor);
    rightMoreButton.setIconColor(buttonColor);
  }

  /**
   * Only attaches the listener and changes neither visibility nor content; a later setButton with
   * no title or icon clears it again. A null position throws NullPointerException in the switch.
   */
  public final void setButtonListener(ButtonPosition position, View.OnClickListener listener) {
    WeexNavigatorButton target = null;
    switch (position) {
      case LEFT:
      target = leftButton;
      break;
      case LEFT_MORE:
      target = leftMoreButton;
      break;
      case TITLE:
      target = titleButton;
      break;
      case RIGHT:
      target = rightButton;
      break;
      case RIGHT_MORE:
      target = rightMoreButton;
      break;
    }
    if (target != null) {
      target.setOnClickListener(listener);
    }
  }

  public final void setButtonContent(ButtonPosition position, int titleColor, int iconColor, String title, String iconUri, boolean rtl) {
    // A resource id of -1 means no resource icon, so the icon comes only from iconUri.
    setButton(position, titleColor, iconColor, title, iconUri, -1, rtl);
  }

  public final void resetButton(ButtonPosition position) {
    // All nulls with resource id -1 take setButton's hide branch, which hides the button and
    // removes its click listener.
    setButton(position, 0, 0, null, null, -1, false);
  }

  /**
   * Icon source precedence: a positive iconResId wins, then a URI starting with data:image is
   * decoded on the calling thread, then any other non-empty URI is loaded by Picasso.
   */
  public final void setButton(ButtonPosition position, int titleColor, int iconColor, String title, String iconUri, int iconResId, boolean rtl) {
    WeexNavigatorButton target = null;
    switch (position) {
      case LEFT:
      target = leftButton;
      break;
      case LEFT_MORE:
      target = leftMoreButton;
      break;
      case TITLE:
      target = titleButton;
      break;
      case RIGHT:
      target = rightButton;
      break;
      case RIGHT_MORE:
      target = rightMoreButton;
      break;
    }

    if (target != null) {
      // An empty title is not null, so title "" with no icon still reaches the else branch and
      // shows a button with both title and icon hidden.
      if (title == null && iconUri == null && iconResId == -1) {
        target.setOnClickListener(null);
        target.setVisibility(GONE);
      } else {
        target.setTitleColor(titleColor == 0 ? tintColor : titleColor);
        target.setIconColor(iconColor == 0 ? tintColor : iconColor);
        // The flag is true only for an explicit icon colour; with 0 the tint colour is stored but
        // the flag is false.
        target.setEnableIconColor(iconColor != 0);
        target.iconResource = iconResId;
        if (TextUtils.isEmpty(title)) target.titleView.setVisibility(GONE);
        else {
          target.titleView.setText(title);
          target.titleView.setVisibility(VISIBLE);
        }
        // Only positive ids count; 0 and -1 fall through to the URI path.
        if (iconResId > 0) {
          target.showIconResource();
        } else {
          if (TextUtils.isEmpty(iconUri)) target.iconView.setVisibility(GONE);
          else if (iconUri.startsWith("data:image")) {
            Bitmap bitmap = BitmapUtils.decodeDataUri(iconUri);
            // When decoding returns null the icon is hidden rather than left showing its previous
            // image.
            if (bitmap != null) {
              target.iconView.setImageBitmap(bitmap);
              target.iconView.setVisibility(VISIBLE);
            } else target.iconView.setVisibility(GONE);
          } else {
            target.iconView.tintedBitmap = null;
            // Final copy so the anonymous callback can reach the button when the asynchronous load
            // finishes.
            final WeexNavigatorButton loadingButton = target;
            Picasso picasso = Picasso.with(target.getContext());
            RequestCreator loader;
            if (iconUri == null) {
              loader = picasso.load((Uri) null);
            } else {
              // A whitespace-only URI passes the isEmpty check above and ends here, throwing
              // IllegalArgumentException to the caller.
              if (iconUri.trim().length() == 0) {
                throw new IllegalArgumentException("Path must not be empty.");
              }
              loader = picasso.load(Uri.parse(iconUri));
            }
            // Until Picasso reports a result the icon keeps its current visibility; success shows
            // it and an error hides it.
            loader.into(target.iconView, new Callback.EmptyCallback() {
              @Override
              public void onSuccess() {
                loadingButton.iconView.setVisibility(VISIBLE);
              }

              @Override
              public void onError() {
                loadingButton.iconView.setVisibility(GONE);
              }
            });
          }
        }
        // The button is shown at once, even while a Picasso icon is still loading.
        target.setVisibility(VISIBLE);
        // Sets the button's own layout direction, so its children lay out right-to-left when rtl
        // is true.
        ViewCompat.setLayoutDirection(target, rtl ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
      }
    }
  }

  /**
   * Shows a button with only a resource icon and no title, in left-to-right direction.
   */
  private void setButtonCode(ButtonPosition position, int titleColor, int iconColor, int iconResId) {
    setButton(position, titleColor, iconColor, null, null, iconResId, false);
  }

  /**
   * Same as setButtonCode but with an explicit layout direction.
   */
  private void setButtonRtl(ButtonPosition position, int titleColor, int iconColor, int iconResId, boolean rtl) {
    setButton(position, titleColor, iconColor, null, null, iconResId, rtl);
  }

  /**
   * Margins depend on the side buttons' measured widths, so they are recomputed only after the
   * superclass has laid out the children.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    updateTitleMargins();
  }

  private void updateTitleMargins() {
    // Runs only when the bar's width differs from the last run; a change in button visibility
    // alone does not recompute the margins.
    if (lastWidth == getWidth()) return;
    lastWidth = getWidth();
    int viewWidth = lastWidth;
    int padding = getResources().getDimensionPixelOffset(R.dimen.weex_navigator_padding);
    viewWidth -= padding * 2;

    // Each side starts at 1dp and adds the widths of its visible buttons.
    int leftWidth = DensityUtils.dpToPx(getContext(), 1);
    int rightWidth = DensityUtils.dpToPx(getContext(), 1);

    if (leftButton.getVisibility() == VISIBLE) leftWidth += leftButton.getWidth();
    if (leftMoreButton.getVisibility() == VISIBLE) leftWidth += leftMoreButton.getWidth();
    if (rightMoreButton.getVisibility() == VISIBLE) rightWidth += rightMoreButton.getWidth();
    if (rightButton.getVisibility() == VISIBLE) rightWidth += rightButton.getWidth();

    // The room for a centred title is the inner width minus twice the wider side. Example: a 360px
    // bar with 16px padding gives 328, and sides of 100 and 60 leave 328 - 200 = 128.
    int titleWidth = leftWidth > rightWidth ? viewWidth - leftWidth * 2 : viewWidth - rightWidth * 2;

    viewWidth = titleButton.getContentWidth();
    getClass().getName();

    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleButton.getLayoutParams();
    // If the title content fits that room, both margins take the wider side (100 and 100), which
    // keeps the title centred. Otherwise the three-step swap gives a left margin equal to the left
    // side and a right margin equal to the right side (100 and 60), so the title gets all the
    // space between them.
    if (titleWidth > viewWidth) {
      leftWidth = rightWidth = leftWidth > rightWidth ? leftWidth : rightWidth;
    } else {
      viewWidth = rightWidth;
      rightWidth = leftWidth;
      leftWidth = viewWidth;
    }
    // Params are reset only when a margin changes, because setLayoutParams requests another
    // layout.
    if (lp.leftMargin != rightWidth || lp.rightMargin != leftWidth) {
      lp.setMargins(rightWidth, 0, leftWidth, 0);
      titleButton.setLayoutParams(lp);
    }
  }
}
