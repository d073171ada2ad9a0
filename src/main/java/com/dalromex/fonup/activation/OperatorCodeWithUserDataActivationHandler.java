package com.dalromex.fonup.activation;

/**
 * Activation with an operator code plus user data (VersionManager.ACTIVATION_AC_OP_USER_DATA).
 */
public class OperatorCodeWithUserDataActivationHandler implements IActivationHandler {
}
