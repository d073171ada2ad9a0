package com.dalromex.fonup.util.camera;

/**
 * Exception thrown in case factory cannot be configured properly.
 * 
 */
public class VippieCameraFactoryException extends Exception {
	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates VippieCameraFactoryException object containing provided message.
	 * 
	 * @param errorMessage
	 *            Message to be saved by this exception.
	 */
	public VippieCameraFactoryException(String errorMessage) {
		// Thrown by requestCamera when a camera is already in use, and by releaseCamera for any
		// instance other than the camera in use.
		super(errorMessage);
	}
}
