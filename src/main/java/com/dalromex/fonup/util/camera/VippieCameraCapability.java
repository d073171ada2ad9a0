/*
 * Holds a camera frame width and height in pixels, plus its maximum frame rate.
 */
package com.dalromex.fonup.util.camera;

public class VippieCameraCapability {
	public int width;
	public int height;
	public int maxFPS;

	public VippieCameraCapability(int width, int height, int maxFPS) {
		this.width = width;
		this.height = height;
		this.maxFPS = maxFPS;
	}
}
