/*
 * Pairs the alerts presenter and view. The view receives its presenter through accept, asks it for
 * alerts newer than a cursor, and gets the resulting notices back through showAlerts.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.view_presenter.Consumer;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

import java.util.List;

public interface MomentAlertsContract {

    public interface AlertsPresenter extends Presenter {
        void loadAlerts(long maxCursor);
    }

    public interface AlertsView extends Consumer<AlertsPresenter> {
        void showAlerts(List<MomentNotice> list);
    }
}
