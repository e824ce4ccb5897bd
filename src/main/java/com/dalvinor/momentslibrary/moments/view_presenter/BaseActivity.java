/*
 * Template for single-fragment screens: onCreate calls the subclass hooks in a fixed order, first
 * initLayout, then reads the theme's close animations, sets the toolbar as action bar, attaches a
 * fragment in R.id.contentFrame and finally builds a presenter for it. finish replays the stored
 * close animations on every exit.
 */
package com.dalvinor.momentslibrary.moments.view_presenter;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dalvinor.momentslibrary.R;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity{
    protected Toolbar toolbar;
    private Fragment fragment;
    private Presenter presenter;
    private Toolbar getToolbar(){
        return toolbar;
    }
    protected int enterAnimation;
    protected int exitAnimation;

    public BaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the toolbar and contentFrame lookups below find views only in the layout
        // set here.
        initLayout();
        // Load the layout dependent generic animation
        int[] attrs = new int[]{ android.R.attr.windowAnimationStyle };
        // Two-step lookup: the theme's windowAnimationStyle resource is read first, then the close
        // enter and exit animations inside that style; 0 is stored when an attribute is absent.
        TypedArray styleArray = getTheme().obtainStyledAttributes(attrs);
        int windowAnimationStyleResId = styleArray.getResourceId(0, 0);
        styleArray.recycle();
        TypedArray a = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation
        });
        enterAnimation = a.getResourceId(0, 0);
        exitAnimation = a.getResourceId(1, 0);
        a.recycle();
        // The layout set by initLayout supplies this Toolbar, which becomes the action bar
        // configured below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp());
        actionBar.setTitle(getToolbarTitle());
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        actionBar.setHomeButtonEnabled(true);

        // Elevation is only supported on API >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0.0F);
        }

        FragmentManager fm = getSupportFragmentManager();
        fragment = fm.findFragmentById(R.id.contentFrame);

        // After recreation, such as a rotation, the fragment manager restores the earlier
        // fragment, so createFragment runs only when the container is empty; commit is
        // asynchronous, so a new fragment is not yet attached when the presenter is built.
        if (fragment == null) {
            fragment = createFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            int id = R.id.contentFrame;
            Fragment f = fragment;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(id, f);
            transaction.commit();
        }

        // Create the presenter
        presenter = createPresenter(fragment);
    }

    /**
     * Receives the fragment in contentFrame, restored or new, each time onCreate runs.
     */
    protected abstract Presenter createPresenter(Fragment fragment);

    protected abstract void initLayout();

    protected abstract Fragment createFragment();

    protected abstract String getToolbarTitle();

    protected abstract boolean showHomeAsUp();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow closes the screen through finish and its close animation.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(enterAnimation, exitAnimation);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
