package com.dalvinor.jinweexlib.view.bubble;

import android.graphics.Path;

/**
 * The error icon: the same closing ring, then a cross.
 */
public class IconTitleLayoutStyle2 extends IconTitleLayoutStyle1 {

  public IconTitleLayoutStyle2(BubbleInfo bubbleInfo) {
    super(bubbleInfo);
  }

  @Override
  Path mark(float size) {
    Path path = new Path();
    path.moveTo(size * .35f, size * .35f);
    path.lineTo(size * .65f, size * .65f);
    path.moveTo(size * .65f, size * .35f);
    path.lineTo(size * .35f, size * .65f);
    return path;
  }
}
