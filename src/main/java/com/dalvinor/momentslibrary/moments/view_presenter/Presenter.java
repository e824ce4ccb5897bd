package com.dalvinor.momentslibrary.moments.view_presenter;

/**
 * Presenter 接口
 */
public interface Presenter {
    /**
     * Lifecycle hooks. In MomentAddPresenter, detach clears the view and model references.
     */
    void start();
    void setTitle(String groupName);
    void stop();
    void resume();
    void detach();
}
