package com.dalromex.fonup.activation;

/**
 * Activation with a code plus user data (VersionManager.ACTIVATION_AC_USER_DATA).
 */
public class CodeWithUserDataActivationHandler implements IActivationHandler {
}
