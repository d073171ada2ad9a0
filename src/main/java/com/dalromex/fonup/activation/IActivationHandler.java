package com.dalromex.fonup.activation;

/**
 * Account activation strategy chosen at build time (FeaturesManager.createActivationHandler).
 */
public interface IActivationHandler {
}
