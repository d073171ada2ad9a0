package com.dalromex.fonup.features.callback;

/**
 * Call-back provider chosen by FeaturesManager.
 */
public interface ICallbackHandler {

}
