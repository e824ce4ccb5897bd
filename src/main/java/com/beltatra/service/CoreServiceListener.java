package com.beltatra.service;

/**
 * A part of a screen (a fragment) that its activity hands the bound CoreService on to.
 */
public interface CoreServiceListener {
    void onCoreServiceBound(CoreService.CoreBinder binder);

    void onCoreServiceUnbound();
}
