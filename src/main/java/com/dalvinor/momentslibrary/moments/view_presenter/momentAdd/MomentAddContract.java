/*
 * Binds the add-moment screen: View2 is the presenter side, a Presenter that can publish a Moment,
 * and ViewConsumer is the view side, which accepts that presenter.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.view_presenter.Consumer;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

/**
 * 添加新Moment Contract接口
 */
public interface MomentAddContract {
    interface ViewConsumer extends Consumer<MomentAddContract.View2> {
    }

    interface View2 extends Presenter {
        void     publish(Moment moment);
    }
}
