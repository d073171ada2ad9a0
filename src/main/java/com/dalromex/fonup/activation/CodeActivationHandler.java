package com.dalromex.fonup.activation;

/**
 * Activation with a code the user types (VersionManager.ACTIVATION_AC).
 */
public class CodeActivationHandler implements IActivationHandler {
}
