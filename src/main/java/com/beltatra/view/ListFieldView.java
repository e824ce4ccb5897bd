/*
 * Renders one labeled row of an OrgProfile field list. setField first resets state that a reused
 * row may still carry, then branches on field.property (and, for CUSTOM, on field.style) to fill
 * the name, value, arrow and extra icons. LEVEL and IMAGE rows add ImageViews to valueLayout and
 * track them in levelImages, so the next bind can remove or reuse them. When field.tag is set, the
 * shown value is split on commas into chip views in a FlowLayout that takes the value layout's
 * place. setCardInfo must come before binding a LEVEL field, and setHiddenTelephone before binding
 * a TEL field, because setField reads both.
 */
package com.beltatra.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.model.OrgProfile;
import com.beltatra.util.ColorUtil;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.views.TextViewFixTouchConsume;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public class ListFieldView extends FrameLayout {

    /**
     * Divider under the row. setLeftBottomLinePaddingVisible toggles it between VISIBLE and
     * INVISIBLE, so it keeps its space either way.
     */
    private View bottomLine;
    private LinearLayout valueLayout;

    /**
     * Holds the comma-split tag chips. It is shown instead of valueLayout only when the bound
     * field has tag set.
     */
    private FlowLayout flowLayout;

    /**
     * Profile whose priority drives the LEVEL row. It is null until setCardInfo is called.
     */
    private OrgProfile cardInfo;
    private OrgProfile.InfoField field;
    private TextView fieldNameText;
    private TextView valueText;
    /**
     * Text colors taken from the inflated layout once, so setField can undo the blue color that
     * TEL and EMAIL rows apply.
     */
    private ColorStateList defaultValueColors;
    private ImageView forwardImage;
    private ImageView locationImage;
    /**
     * Read during setField: when true, a TEL row shows a fixed mask instead of the number.
     * Changing it does not rebind the field already shown.
     */
    private boolean hiddenTelephone;
    private ImageView qrCodeImage;
    /**
     * ImageViews added to valueLayout by LEVEL rows (drawable icons) and CUSTOM IMAGE rows
     * (downloaded images). Every other case empties it, so these views do not stay in a reused
     * row.
     */
    private List<ImageView> levelImages = new ArrayList<ImageView>();

    /**
     * Chip TextViews added to flowLayout on the last bind; they are removed at the start of the
     * next bind.
     */
    private List<TextView> flowTextViews = new ArrayList<TextView>();

    public ListFieldView(Context context) {
        this(context, null);
    }

    public ListFieldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_field_item, this, true);

        fieldNameText = (TextView) this.findViewById(R.id.text_field_name);
        valueText = (TextView) this.findViewById(R.id.text_field_value);
        defaultValueColors = valueText.getTextColors();
        forwardImage = (ImageView) this.findViewById(R.id.image_forward);
        valueLayout = (LinearLayout) this.findViewById(R.id.layout_value);
        locationImage = (ImageView) this.findViewById(R.id.image_view_location);
        this.bottomLine = this.findViewById(R.id.bottom_line);
        qrCodeImage = (ImageView) this.findViewById(R.id.image_view_qr_code);

        // The location pin and the flow layout start hidden. Only a LOCATION row shows the pin,
        // and only tagged fields show the flow layout.
        locationImage.setVisibility(View.GONE);
        flowLayout = (FlowLayout) this.findViewById(R.id.layout_flow);
        flowLayout.setVisibility(View.GONE);
    }

    /**
     * Exposes the forward arrow so callers can change it directly; the next setField sets its
     * visibility again.
     */
    public ImageView getImageForward() {
        return forwardImage;
    }

    public OrgProfile.InfoField getField() {
        return this.field;
    }

    /**
     * Turns the row into a QR code entry: shows the QR image, uses the QR code title as the name,
     * blanks the value and shows the arrow. It does not touch field, so getField still returns the
     * last bound field.
     */
    public void showQrCode() {
        qrCodeImage.setVisibility(View.VISIBLE);
        fieldNameText.setText(getResources().getString(R.string.title_activity_qr_code));
        valueText.setText("");
        forwardImage.setVisibility(View.VISIBLE);
    }

    private boolean isHiddenTelephone() {
        return hiddenTelephone;
    }

    public void setHiddenTelephone(boolean hiddenTelephone) {
        this.hiddenTelephone = hiddenTelephone;
    }

    /**
     * true makes the bottom line INVISIBLE, so its space is kept but nothing is drawn; false shows
     * it.
     */
    public void setLeftBottomLinePaddingVisible(boolean left) {
        this.bottomLine.setVisibility(left ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Binds field to this row. field and field.property must be non-null; TEL and the custom TEXT,
     * IMAGE and BUTTON styles also dereference field.text, field.url, field.images or
     * field.bgColor. The first steps restore the enabled state, default value colors and
     * visibility that earlier binds may have changed.
     */
    public void setField(OrgProfile.InfoField field) {
        this.field = field;
        // A reused row may have been a LEVEL row, which disables itself.
        setEnabled(true);
        valueText.setTextColor(defaultValueColors);
        valueText.setVisibility(View.VISIBLE);
        fieldNameText.setVisibility(View.VISIBLE);

        switch (field.property) {
            case NORMAL:
                removeLevelImages();
                fieldNameText.setText(field.name);
                valueText.setText(field.text);
                forwardImage.setVisibility(View.VISIBLE);
                break;

            case LOCATION:
                removeLevelImages();
                fieldNameText.setText(field.name);
                valueText.setText(field.text);
                locationImage.setVisibility(View.VISIBLE);
                forwardImage.setVisibility(View.VISIBLE);
                break;

            case TEL:
                removeLevelImages();
                fieldNameText.setText(field.name);
                // The mask is a fixed run of asterisks, whatever the number's length. The arrow
                // still depends on the real text, so an empty number hides the arrow even when
                // masked.
                valueText.setText(hiddenTelephone ? "***********" : field.text);
                valueText.setTextColor(getResources().getColor(R.color.blue_text_color));
                forwardImage.setVisibility(field.text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                break;

            case EMAIL:
                removeLevelImages();
                fieldNameText.setText(field.name);
                valueText.setText(field.text);
                valueText.setTextColor(getResources().getColor(R.color.blue_text_color));
                forwardImage.setVisibility(View.VISIBLE);
                break;

            case LEVEL:
                fieldNameText.setText(field.name);
                forwardImage.setVisibility(View.INVISIBLE);
                setEnabled(false);
                // Level grows with the square root of priority. For priority 3000: 3000/60/5 = 10,
                // sqrt(10) ≈ 3.16 truncates to 3, and adding 1 gives level 4. Priority 0 gives
                // level 1. cardInfo must be set first.
                int level = (int) Math.sqrt(cardInfo.priority / 60 / 5) + 1;
                valueText.setText(level + getContext().getString(R.string.level));

                LinearLayout.LayoutParams layoutParamsLevel =
                        (LinearLayout.LayoutParams) valueText.getLayoutParams();
                // The level text only takes as much room as it needs, so the icons sit right
                // after it.
                layoutParamsLevel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                valueText.setLayoutParams(layoutParamsLevel);

                // Splits the level into icon units: a crown is 48 levels, a sun 16, a moon 4 and a
                // star 1. For level 70: 70/48 gives 1 crown with residue 22; 22/16 gives 1 sun
                // with residue 6; 6/4 gives 1 moon; 6%4 gives 2 stars. That makes five icons in
                // that order.
                int crown = level / 48;
                int residue = level % 48;
                int sun = residue / 16;
                residue = residue % 16;
                int moon = residue / 4;
                int star = residue % 4;

                // Takes out the icons from the previous bind before adding new ones. It walks
                // backwards, so each removal leaves the indices still to visit unchanged.
                for (int i = levelImages.size() - 1; i >= 0; i--) {
                    ImageView iv = levelImages.get(i);
                    levelImages.remove(i);
                    valueLayout.removeView(iv);
                }
                levelImages.clear();

                // Icons are appended to valueLayout after the level text, largest unit first, each
                // 16x16 dp through addLevelIcon.
                for (int i = 0; i < crown; i++)
                    addLevelIcon(R.drawable.level_crown);
                for (int i = 0; i < sun; i++)
                    addLevelIcon(R.drawable.level_sun);
                for (int i = 0; i < moon; i++)
                    addLevelIcon(R.drawable.level_moon);
                for (int i = 0; i < star; i++)
                    addLevelIcon(R.drawable.level_star);

                break;

            // ID rows show only the name. The value is empty, and the hidden arrow still keeps its
            // space.
            case ID:
                removeLevelImages();
                fieldNameText.setText(field.name);
                valueText.setText("");
                forwardImage.setVisibility(View.INVISIBLE);
                break;

            case CUSTOM:
                switch (field.style) {
                    // The arrow shows only when the field has a non-empty url. The value text is
                    // styled by ColorUtil.colorText with field.color.
                    case TEXT: {
                        removeLevelImages();
                        fieldNameText.setText(field.name);
                        forwardImage.setVisibility(field.url.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                        CharSequence text = ColorUtil.colorText(field.color, field.text);
                        valueText.setText(text);
                    }
                    break;
                    case IMAGE: {
                        // The value area is as tall as the image height plus 15 dp; for example, a
                        // 40 dp image gives a 55 dp area. Right gravity is applied only when align
                        // is RIGHT; otherwise the layout's current gravity is kept.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) valueLayout.getLayoutParams();
                        layoutParams.height = DisplayUtils.dip2px(getContext(), field.height + 15);
                        if (field.align == OrgProfile.Alignment.RIGHT) {
                            valueLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        }
                        valueLayout.setLayoutParams(layoutParams);

                        fieldNameText.setText(field.name);
                        valueText.setVisibility(View.GONE);

                        // ImageViews left in levelImages by the previous bind are reused by
                        // position and resized. New views are created only for positions past the
                        // end of that list.
                        for (int i = 0; i < field.images.size(); i++) {
                            ImageView iv;
                            if (i >= levelImages.size()) {
                                iv = new ImageView(getContext());
                                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                                        DisplayUtils.dip2px(getContext(), field.width),
                                        DisplayUtils.dip2px(getContext(), field.height));
                                ip.gravity = Gravity.CENTER_VERTICAL;
                                ip.setMargins(0, 0, DisplayUtils.dip2px(getContext(), 8f), 0);
                                valueLayout.addView(iv, ip);
                                levelImages.add(iv);
                            } else {
                                iv = levelImages.get(i);
                                LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) iv.getLayoutParams();
                                ip.width = DisplayUtils.dip2px(getContext(), field.width);
                                ip.height = DisplayUtils.dip2px(getContext(), field.height);
                                ip.setMargins(0, 0, DisplayUtils.dip2px(getContext(), 8f), 0);
                                iv.setLayoutParams(ip);
                            }

                            // The view's tag records which URL it was given, so rebinding the same
                            // image to the same view skips another download. The download is keyed
                            // by the URL's MD5 string.
                            if (!field.images.get(i).equals(iv.getTag())) {
                                iv.setTag(field.images.get(i));
                                ImageDownloader.getInstance()
                                        .display(field.images.get(i), HashUtils.md5String(field.images.get(i)),
                                                iv, true);
                            }
                        }

                        // Drops views beyond the new image count. For example, going from 5 images
                        // to 2 removes indices 4, 3 and 2.
                        for (int i = levelImages.size() - 1; i >= field.images.size(); i--) {
                            ImageView iv = levelImages.get(i);
                            levelImages.remove(i);
                            valueLayout.removeView(iv);
                        }

                        forwardImage.setVisibility(field.url.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                    break;
                    case BUTTON:
                        removeLevelImages();
                        // The listener returns false, so touches on the value text are not
                        // consumed and go on to the view's default handling.
                        valueText.setOnTouchListener(consumeTouchListener);
                        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        CharSequence text = ColorUtil.colorText(field.color, field.text);
                        valueText.setText(text);

                        // bgColor is read as hex with an optional '#': "#1A2B3C" becomes 0x1a2b3c,
                        // and the OR with 0xff000000 makes it fully opaque, 0xff1a2b3c. A value
                        // parseInt rejects, including eight hex digits starting with 8 to f (above
                        // 0x7fffffff), leaves a transparent background. An empty bgColor also
                        // gives a transparent background.
                        if (field.bgColor.length() > 0) {
                            try {
                                int color = Integer.parseInt(field.bgColor.replace("#", "").toLowerCase(), 16);
                                color |= 0xff000000;
                                valueText.setBackgroundColor(color);
                            } catch (Exception e) {
                                valueText.setBackgroundColor(0);
                            }
                        } else
                            valueText.setBackgroundColor(0);
                        // The button fills the row width at a fixed 45 dp height with centered
                        // text. The name and arrow are removed from the layout entirely.
                        LinearLayout.LayoutParams layoutParamsText = (LinearLayout.LayoutParams) valueText
                                .getLayoutParams();
                        layoutParamsText.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParamsText.height = DisplayUtils.dip2px(getContext(), 45f);
                        layoutParamsText.setMargins(0, 0, 0, 0);
                        valueText.setGravity(Gravity.CENTER);
                        valueText.setLayoutParams(layoutParamsText);
                        fieldNameText.setVisibility(View.GONE);
                        forwardImage.setVisibility(View.GONE);
                        break;
                }

                break;
        }

        // Tag mode swaps valueLayout out for flowLayout. Chips from the previous bind are cleared
        // even when the new field has no tags.
        setFlowLayoutVisible(field.tag);
        //清空所有标签
        clearFlowViews();

        if (field.tag) {
            // Chips come from the value text as shown after the switch, so a masked TEL gives the
            // mask, and toString drops any styling. "a,b,c" gives three chips. An empty value
            // still gives one empty chip, because split returns a single empty string.
            String []strTexts = valueText.getText().toString().split(",");
            for (String text : strTexts) {
                TextView textView = new TextViewFixTouchConsume(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                int padding = DisplayUtils.dip2px(getContext(), 5f);
                // Each chip gets 5 dp padding, a 5 dp top and right margin, and a maximum width of
                // 180 dp.
                params.setMargins(0, padding, padding, 0);
                textView.setPadding(padding, padding, padding, padding);
                textView.setMaxWidth(DisplayUtils.dip2px(getContext(), 180f));
                textView.setGravity(Gravity.LEFT);
                textView.setText(text);
                textView.setTextColor(getResources().getColor(R.color.round_border_button_color));
                textView.setBackgroundResource(R.drawable.round_border_button_dark);

                flowLayout.addView(textView, params);
                this.flowTextViews.add(textView);
            }
        }
    }

    /**
     * Removes every icon or image view this row added to valueLayout and forgets them, so the next
     * IMAGE bind creates fresh views.
     */
    private void removeLevelImages() {
        for (ImageView iv : levelImages) {
            valueLayout.removeView(iv);
        }
        levelImages.clear();
    }

    private void clearFlowViews() {
        for (TextView view : flowTextViews) {
            flowLayout.removeView(view);
        }
        flowTextViews.clear();
    }

    /**
     * After this call exactly one of flowLayout and valueLayout is visible.
     */
    private void setFlowLayoutVisible(boolean visable) {
        flowLayout.setVisibility(visable ? View.VISIBLE : View.GONE);
        valueLayout.setVisibility(visable ? View.GONE : View.VISIBLE);
    }

    /**
     * Appends one 16x16 dp drawable icon with a 1 dp right margin and records it in levelImages so
     * later binds can remove it.
     */
    private void addLevelIcon(int resourceId) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageResource(resourceId);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                DisplayUtils.dip2px(getContext(), 16f), DisplayUtils.dip2px(getContext(),
                16f));
        ip.gravity = Gravity.CENTER_VERTICAL;
        ip.setMargins(0, 0, DisplayUtils.dip2px(getContext(), 1f), 0);
        valueLayout.addView(iv, ip);
        levelImages.add(iv);
    }

    public OrgProfile getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(OrgProfile cardInfo) {
        this.cardInfo = cardInfo;
    }

    private OnTouchListener consumeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };

    /**
     * Returns the name label view; getTextValue below returns the value view.
     */
    public TextView getTextField() {
        return this.fieldNameText;
    }

    public TextView getTextValue() {
        return this.valueText;
    }
}
