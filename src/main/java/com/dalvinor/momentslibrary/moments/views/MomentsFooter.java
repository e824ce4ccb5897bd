/*
 * A footer view that inflates its layout into itself and exposes a title and a progress bar. The
 * one- and two-argument constructors chain to the three-argument one, so the child lookups run on
 * every construction path.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;

public class MomentsFooter extends RelativeLayout {
    private TextView titleText;
    private ProgressBar progressBar;

    public MomentsFooter(Context context) {
        this(context, null);
    }

    public MomentsFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MomentsFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById finds them below.
        inflater.inflate(R.layout.view_moments_footer, this, true);

        titleText = (TextView)findViewById(R.id.text_view_title);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setProgressBarVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden bar frees its space.
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
