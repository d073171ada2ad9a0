package com.dalromex.fonup.activation;

/**
 * Default strategy: the account needs no activation, so nothing is done.
 */
public class StubActivationHandler implements IActivationHandler {
}
