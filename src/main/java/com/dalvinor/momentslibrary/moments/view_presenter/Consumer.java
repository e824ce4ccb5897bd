package com.dalvinor.momentslibrary.moments.view_presenter;

/**
 * Consumer 接口
 */
public interface Consumer<T> {
    /**
     * MomentAddPresenter passes itself here from its constructor to bind with the view.
     */
    void accept(T presenter);
}
