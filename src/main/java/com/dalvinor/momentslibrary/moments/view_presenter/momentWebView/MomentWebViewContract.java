/*
 * Pairs an empty web view presenter with a view that consumes it, so the web screen fits the same
 * presenter and view wiring as the other screens.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import com.dalvinor.momentslibrary.moments.view_presenter.Consumer;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

public interface MomentWebViewContract {
    // event callback
    interface MomentWebViewPresenter extends Presenter {

    }

    interface MomentWebViewView extends Consumer<MomentWebViewPresenter> {

    }
}
