/*
 * Hosts the moment-detail screen. start puts the moment's groupName and uniqueId into the
 * launching intent. The activity supplies a layout, one MomentDetailFragment and one
 * MomentDetailPresenter over the CommentRepository singleton. The fragment later reads the same
 * two extras back to find the moment, so callers must use these keys. Fragment and presenter are
 * cached, so repeated creation calls return the same objects.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

public class MomentDetailActivity extends BaseActivity {
    private MomentDetailFragment detailFragment;
    private MomentDetailPresenter detailPresenter;

    public static void start(Context context, Moment moment) {
        Intent intent = new Intent(context, MomentDetailActivity.class);
        Bundle bundle = new Bundle();
        // Stored under momentOpenId. MomentDetailFragment passes it with the UUID to
        // getMomentByUuid and also hands it to the presenter as the title.
        bundle.putString("momentOpenId", moment.groupName);
        bundle.putString("momentUUID", moment.uniqueId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected final void initLayout() {
        setContentView(R.layout.activity_moment_detail);
    }

    @Override
    protected final Fragment createFragment() {
        if (this.detailFragment == null) {
            this.detailFragment = new MomentDetailFragment();
        }
        return this.detailFragment;
    }

    @Override
    protected final Presenter createPresenter(Fragment fragment) {
        // The cast requires a MomentDetailFragment. The presenter is built only once, so it stays
        // bound to the first fragment it received.
        this.detailFragment = (MomentDetailFragment) fragment;
        if (this.detailPresenter == null) {
            this.detailPresenter = new MomentDetailPresenter(CommentRepository.getInstance(), this.detailFragment);
        }
        return this.detailPresenter;
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.momentDetail);
    }

    @Override
    protected final boolean showHomeAsUp() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
