/*
 * Presenter for adding a moment: it hands itself to its view on construction and keeps the
 * MomentsManager as model; publish stamps the author from the manager's user id, picks a database
 * by the moment's groupName and starts an InsertPendingMomentTask with a PublishCallback. The
 * lifecycle methods do nothing.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import com.dalvinor.momentslibrary.moments.api.InsertPendingMomentTask;
import com.dalvinor.momentslibrary.moments.api.MomentDatabase;
import com.dalvinor.momentslibrary.moments.api.MomentsCallbacks;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.api.PublishCallback;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.User;

/**
 * 添加新Moment Presenter类
 */
public final class MomentAddPresenter implements MomentAddContract.View2 {
    private MomentsManager model;
    private MomentAddContract.ViewConsumer view;

    public MomentAddPresenter(MomentsManager _model, MomentAddContract.ViewConsumer _view) {
        model = _model;
        view = _view;

        // connect the view consumer with a view to complete the binding
        view.accept(this);
    }

    @Override
    public final void start() {

    }

    @Override
    public final void setTitle(String groupName) {
    }

    @Override
    public final void stop() {

    }

    @Override
    public final void resume() {

    }

    @Override
    public final void detach() {
        // After detach, model is null, so publish would throw NullPointerException at
        // manager.getUserId; it must not be called again.
        view = null;
        model = null;
    }

    @Override
    public final void publish(Moment moment) {
        MomentsManager manager = model;
        // Both outcomes are left empty here; the callback is only passed on to PublishCallback's
        // constructor.
        MomentsCallbacks.StatusCallback callback = new MomentsCallbacks.StatusCallback() {
            @Override
            public final void onSuccess() {

            }
            @Override
            public final void onFailure() {

            }

        };
        // the current user is the author of the new moment
        moment.author = new User(manager.getUserId());
        // The moment's groupName decides which database stores it.
        MomentDatabase database = manager.getDatabase(moment.groupName);
        PublishCallback publishCallback = new PublishCallback(manager, moment, callback);
        // The task receives the database, the moment and the wrapping callback and is started with
        // execute.
        new InsertPendingMomentTask(database, moment, publishCallback).execute();
    }
}
