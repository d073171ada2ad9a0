// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.Projection): a flat projection
// around the camera target, 256 * 2^zoom pixels per 360 degrees, target at screen point (0, 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final CameraPosition mCamera;
	private final double mPixelsPerDegree;

	Projection(CameraPosition camera) {
		mCamera = camera;
		mPixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((location.longitude - mCamera.target.longitude) * mPixelsPerDegree),
				(int) Math.round((mCamera.target.latitude - location.latitude) * mPixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(mCamera.target.latitude - point.y / mPixelsPerDegree, mCamera.target.longitude + point.x / mPixelsPerDegree);
	}
}
