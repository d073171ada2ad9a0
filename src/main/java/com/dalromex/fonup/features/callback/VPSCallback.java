package com.dalromex.fonup.features.callback;

/**
 * Call-back over the VPS server; not selected in this build (FeaturesManager).
 */
public class VPSCallback implements ICallbackHandler {

}
