/*
 * Renders a contact search result with a name, an optional second line, an avatar and a selection
 * mark, and colours a search keyword inside both text lines. setUser stores the contact and binds
 * its texts and image. setKeyword colours whatever text the lines already hold, so it must run
 * after setUser to have anything to colour. setCustomSecondLineText is only read during binding,
 * so it has to be called before setUser. setChoose toggles the selection image.
 */
package com.beltatra.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.model.Contact;
import com.beltatra.net.ContactManager;

import kxh.vstyle.cn.R;

public class ListSearchResultUserItemView extends RelativeLayout {

    private CircleImageView icon;
    private TextView firstText;
    private TextView secondText;
    private ImageView selectedImage;
    /**
     * The field is public, so assigning it directly skips the image update that setChoose
     * performs.
     */
    public boolean chosen;
    private String keyword;
    private boolean enabled = true;
    private String customSecondLineText;

    private boolean isChosen() {
        return chosen;
    }

    public void setChoose(boolean chosen) {
        // The image is updated only when the state actually changes; INVISIBLE rather than GONE
        // keeps the row layout identical in both states.
        if (this.chosen != chosen) {
            this.chosen = chosen;
            selectedImage.setVisibility(this.chosen ? VISIBLE : INVISIBLE);
        }
    }

    public ListSearchResultUserItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_search_result_user_item_view, this, true);
        icon = (CircleImageView) findViewById(R.id.icon);
        firstText = (TextView) findViewById(R.id.firstText);
        secondText = (TextView) findViewById(R.id.secondText);
        selectedImage = (ImageView) findViewById(R.id.image_view_selected);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        // A null or empty keyword leaves both texts as they are, including any highlight applied
        // earlier.
        if (this.keyword != null && this.keyword.length() > 0) {

            if (firstText.getText().toString().contains(this.keyword)) {
                // Only the first case-sensitive match is coloured: for the text "Alice" and the
                // keyword "li", start is 1 and the span covers indices 1 to 3.
                int start = firstText.getText().toString().indexOf(this.keyword);
                // The builder is made from the plain string, so any earlier span is dropped and
                // only the current keyword stays coloured.
                SpannableStringBuilder style = new SpannableStringBuilder(firstText.getText().toString());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)), start, start + this.keyword.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                firstText.setText(style);
            }

            // The second line is coloured the same way, independently of whether the first line
            // matched.
            if (secondText.getText().toString().contains(this.keyword)) {
                int start = secondText.getText().toString().indexOf(this.keyword);
                SpannableStringBuilder style = new SpannableStringBuilder(secondText.getText().toString());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)), start, start + this.keyword.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                secondText.setText(style);
            }
        }
    }

    private Contact user;

    public Contact getUser() {
        return user;
    }

    public ListSearchResultUserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSearchResultUserItemView(Context context) {
        this(context, null);
    }

    public void setUser(Contact user) {
        this.user = user;
        bindUser(user);
    }


    public String getCustomSecondLineText() {
        return customSecondLineText;
    }

    public void setCustomSecondLineText(String customSecondLineText) {
        this.customSecondLineText = customSecondLineText;
    }

    /**
     * user must be non-null, since its userId is read before anything else.
     */
    private void bindUser(final Contact user) {
        this.user = user;
        Context context = getContext().getApplicationContext();

        // The device user id gets a fixed string resource instead of a display name.
        if (user.userId == ContactManager.MY_DEVICE_USER_ID) {
            firstText.setText(getResources().getString(R.string.my_computer_device));
        } else {
            firstText.setText(user.getDisplayName());
        }
        // The second line is reset first, so binding again does not keep the previous contact's
        // text; the custom text replaces it only when it is non-empty.
        secondText.setText("");

        icon.setUserImage(user);

        if (customSecondLineText != null && customSecondLineText.length() > 0) {
            secondText.setText(customSecondLineText);
        }
    }
}
