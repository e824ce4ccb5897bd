/*
 * Hosts the message-alerts screen by supplying its layout, toolbar title, one MomentAlertsFragment
 * and one MomentAlertsPresenter built over the MessageManager singleton. The presenter's
 * constructor hands itself to the fragment. Both objects are cached in fields, so repeated
 * creation calls return the same instances.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

public class MomentAlertsActivity extends BaseActivity {
    private MomentAlertsFragment alertsFragment;
    private MomentAlertsPresenter alertsPresenter;

    @Override
    protected final void initLayout() {
        setContentView(R.layout.activity_moment_alerts);
    }

    @Override
    protected final Fragment createFragment() {
        // Created lazily, so later calls hand back this same fragment instead of building a new
        // one.
        if (this.alertsFragment == null) {
            this.alertsFragment = new MomentAlertsFragment();
        }
        return this.alertsFragment;
    }

    @Override
    protected final Presenter createPresenter(Fragment fragment) {
        // The cast requires the fragment passed in to be a MomentAlertsFragment. The field is
        // replaced by whatever fragment arrives, but the presenter is built only once, so it stays
        // bound to the first fragment it received.
        this.alertsFragment = (MomentAlertsFragment) fragment;
        if (this.alertsPresenter == null) {
            this.alertsPresenter = new MomentAlertsPresenter(MessageManager.getInstance(), this.alertsFragment);
        }
        return this.alertsPresenter;
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.messageAlerts);
    }

    @Override
    protected final boolean showHomeAsUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
