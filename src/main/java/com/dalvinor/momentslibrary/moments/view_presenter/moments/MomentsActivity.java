/*
 * Shows the community moments list with a toolbar that fades from transparent to the dark primary
 * colour as the list scrolls past the cover, and resizes the content around the soft keyboard. The
 * intent decides the layout. With a moment UUID, the content sits below an opaque toolbar.
 * Otherwise the window draws under a transparent status bar and the toolbar is pushed down by the
 * status bar height. The fragment receives the scroll listener in createPresenter, and the
 * keyboard height provider reports here only between onResume and onPause.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.helper.KeyboardResizer;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.beltatra.util.KeyboardHeightListener;
import com.beltatra.util.KeyboardHeightProvider;

public class MomentsActivity extends BaseActivity implements KeyboardHeightListener {

    // intent parameters that need to open a community activity
    public static final String MOMENT_UUID = "momentUUID";
    /**
     * Of these keys, this activity itself reads only MOMENTS_NAME and MOMENT_UUID.
     */
    public static final String MOMENTS_TAG_ID = "momentsTagId";
    public static final String MOMENTS_NAME = "momentsName";
    public static final String MOMENT_OPEN_ID = "momentOpenId";
    // title shown in the toolbar, taken from the intent
    private String momentsName;
    /**
     * Reports keyboard height changes through a popup window; the popup is shown once the root
     * view has a window token and is dismissed in onDestroy.
     */
    private KeyboardHeightProvider loadingPopup;
    // root layout
    private ViewGroup layoutRoot;
    private MomentsPresenterImpl presenter6;
    private MomentsFragment fragment6;
    // community action bar
    private FrameLayout toolbarFrame;
    // fades the toolbar background in as the list scrolls past the cover
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(final AbsListView view,
                                               final int scrollState) {
        }

        @Override
        public final void onScroll(final AbsListView view, final int first,
                                   final int visible, final int total) {
            // Both values are in pixels: scrollY is the estimated list offset, and coverHeight is
            // 0 when the fragment has no cover view.
            int scrollY = getScrollOffset(view);

            int coverHeight = fragment6.coverView == null ? 0 : fragment6.coverView.getCoverHeight();

            float threshold;

            // The toolbar height is subtracted so the fade is complete when the cover has scrolled
            // up to the bottom of the toolbar; with no cover the height stays 0.
            if (coverHeight > 0)
                coverHeight -= toolbarFrame.getHeight();
            // threshold of change to next color
            threshold = coverHeight / 2f;

            // Once the first row has scrolled out of view, the toolbar stays opaque whatever the
            // pixel offset is.
            if (view.getFirstVisiblePosition() > 0) {
                // ORing with 0xFF000000 forces full alpha, whatever alpha the colour resource
                // holds; the same is done for the other opaque cases.
                toolbarFrame.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0XFF000000);
            }
            // the "scrolling distance + threshold of change to next color" less than
            // coverview height, using transparent background
            else if (scrollY + threshold <= coverHeight) {
                toolbarFrame.setBackgroundColor(0);
            } else if (scrollY >= coverHeight) // other, set color as opaque
            {
                toolbarFrame.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0XFF000000);
            } else // if between transparent and opaque, calculate the color with alpha
            {
                // Alpha rises over the last threshold pixels before the cover end. For example, a
                // cover of 600 and a toolbar of 100 give coverHeight 500 and threshold 250. At
                // scrollY 300 the result is (300 + 250 - 500) / 250 * 256 = 51.2, truncated to 51,
                // which is shifted into the top byte over the colour's RGB bits.
                int alpha = (int) ((scrollY + threshold - coverHeight) / threshold * 256f);
                int color = (alpha << 24)
                        | (getResources().getColor(R.color.colorPrimaryDarkOfMoments) & 0XFFFFFF);
                toolbarFrame.setBackgroundColor(color);
            }
        }
    };

    @Override
    protected final void initLayout() {
        setContentView(R.layout.activity_moments);
    }

    @Override
    protected final Fragment createFragment() {
        if (fragment6 == null) {
            fragment6 = new MomentsFragment();
        }

        return fragment6;
    }

    @Override
    protected final Presenter createPresenter(Fragment fragment) {
        fragment6 = (MomentsFragment) fragment;

        // The listener is attached here rather than in createFragment, so it also reaches a
        // fragment instance that is passed in from outside.
        fragment6.scrollListener = scrollListener;

        // Built only once; later calls return the same presenter even when the fragment changes.
        if (presenter6 == null) {
            presenter6 = new MomentsPresenterImpl(MomentsManager.getInstance(), (MomentsFragment) fragment);
        }
        return presenter6;
    }

    /**
     * get the distance which we have scrolled
     *
     * @param view the scrolled view
     * @return the distance
     */
    public static int getScrollOffset(AbsListView view) {
        int top
                = 0;
        View c
                = view.getChildAt(0); //this is the first visible row

        if (c != null) {
            // Estimates the offset as if every row above had the height of the first visible row.
            // For example, a row at position 2 that is 100 px tall with its top at -30 gives 30 +
            // 2 * 100 = 230. An empty list yields 0.
            final int firstVisiblePosition = view.getFirstVisiblePosition();
            top = -c.getTop() + firstVisiblePosition * c.getHeight() ;
        }

        return top;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Read before super.onCreate, so getToolbarTitle already sees the name if it is called
        // during that step.
        momentsName = getIntent().hasExtra(MOMENTS_NAME) ? getIntent().getStringExtra(MOMENTS_NAME) : null;

        super.onCreate(savedInstanceState);

        toolbarFrame = (FrameLayout) findViewById(R.id.toolbarFrame);

        loadingPopup = new KeyboardHeightProvider(this);

        layoutRoot = (ViewGroup) findViewById(R.id.layoutRoot);

        // Deferred through the root view's message queue. showAtLocation needs a window token, so
        // if none exists yet the popup is simply not shown, and it is not retried.
        layoutRoot.post(new Runnable() {

            @Override
            public final void run() {

                // show the keyboard height popup once its parent view has a window
                if (!loadingPopup.isShowing() && loadingPopup.rootView.getWindowToken() != null) {
                    // Gives the measuring popup a fully transparent background.
                    loadingPopup.setBackgroundDrawable(new ColorDrawable(0));
                    loadingPopup.showAtLocation(loadingPopup.rootView, Gravity.NO_GRAVITY, 0, 0);
                }
            }

        });

        // With a moment UUID, the content frame is pushed down by one toolbar height so it starts
        // below the opaque toolbar.
        if (getIntent().hasExtra(MOMENT_UUID)) {
            // keep the content below an opaque toolbar
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.contentFrame);
            ((FrameLayout.LayoutParams) frameLayout.getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.action_toolbar_height), 0, 0);

            toolbarFrame.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0XFF000000);
        } else {
            // otherwise draw under a transparent status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = getWindow();
                // From Lollipop on, the translucent flag is replaced by a full-screen layout
                // behind a transparent status bar that the window draws itself.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                // using MarginLayoutParam to move the action bar below the status bar
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                // The margin equals the status bar height, so the toolbar starts just below the
                // status bar instead of under it.
                layoutParams.setMargins(0, DensityUtils.getStatusBarHeight(this), 0, 0);
                toolbar.setLayoutParams(layoutParams);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat uses the translucent status flag together with the keyboard resizer;
                // below KitKat the window is left as it is.
                new KeyboardResizer(this);
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                layoutParams.setMargins(0, DensityUtils.getStatusBarHeight(this), 0, 0);
                toolbar.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared while paused so no height callbacks reach the activity; onResume sets it again.
        loadingPopup.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadingPopup.listener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        loadingPopup.listener = null;

        // Dismissed here so the popup window does not outlive the activity.
        loadingPopup.dismiss();
    }

    @Override
    protected final String getToolbarTitle() {
        // Falls back to the moments string resource when the intent carried no name.
        return momentsName == null ? getString(R.string.moments) : momentsName;
    }

    @Override
    protected final boolean showHomeAsUp() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (fragment6 != null) {
            // the back key first closes what the fragment has open
            if (fragment6.commentFragment != null && keyCode == KeyEvent.KEYCODE_BACK) {
                fragment6.hideComment();
                return true;
            } else if (fragment6.actionSheet != null && keyCode == KeyEvent.KEYCODE_BACK) {
                fragment6.actionSheet.dismiss();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onKeyboardHeightChanged(final int height, final int orientation) {
        // Only acts from Lollipop on. With a keyboard showing, the root's first child is set to
        // the root height minus the keyboard height, for example 1800 - 700 = 1100 px. A height of
        // 0 or less restores MATCH_PARENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            final String tag = this.getClass().getName();
            String ot;

            ot = "onKeyboardHeightChanged in pixels: " + height + " "
                    + (isPortrait ? "portrait" : "landscape");

            if (height > 0) {
                int target = layoutRoot.getHeight() - height;

                layoutRoot.getChildAt(0).getLayoutParams().height = target;
            } else {
                layoutRoot.getChildAt(0).getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            }

            // The new height was written straight into the existing layout params, so a layout
            // request is needed for it to take effect.
            layoutRoot.requestLayout();
        }
    }
}
