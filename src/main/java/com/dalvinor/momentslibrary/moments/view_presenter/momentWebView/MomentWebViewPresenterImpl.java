package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import com.dalvinor.momentslibrary.moments.api.MomentsManager;

/**
 * The web view screen's presenter: the page itself needs no data, so it only binds to the view.
 */
public final class MomentWebViewPresenterImpl implements MomentWebViewContract.MomentWebViewPresenter {
    MomentsManager manager;
    MomentWebViewContract.MomentWebViewView view;

    public MomentWebViewPresenterImpl(MomentsManager manager, MomentWebViewContract.MomentWebViewView view) {
        this.manager = manager;
        this.view = view;
        view.accept(this);
    }

    public final void setTitle(String group) {
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final void resume() {
    }

    public final void detach() {
        this.view = null;
        this.manager = null;
    }
}
