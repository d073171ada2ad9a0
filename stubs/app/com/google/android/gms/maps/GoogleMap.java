// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap): only the members
// MapActivity calls. Markers and camera are kept in memory, camera moves end at once, and a tap on
// the map view (SupportMapFragment) is a map click at the camera target. The map view shows each
// marker as a text (android:id/text1, a tap clicks the marker) and the open info window
// (android:id/widget_frame, a tap clicks it). My location is the device's location (LocationManager).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;
	private boolean mMyLocationEnabled;
	private LinearLayout mView;
	private final List<Object> mDrawn = new ArrayList<Object>();
	private boolean mDrawPending;
	/**
	 * One redraw after a run of changes: a window hidden and shown again keeps its view.
	 */
	private final Runnable mDraw = new Runnable() {
		public void run() {
			if (mView != null && !mDrawPending) {
				mDrawPending = true;
				mView.post(new Runnable() {
					public void run() {
						mDrawPending = false;
						draw();
					}
				});
			}
		}
	};
	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
				mOnMyLocationChangeListener.onMyLocationChange(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mDraw);
		mMarkers.add(marker);
		mDraw.run();
		return marker;
	}

	public void clear() {
		mMarkers.clear();
		mDraw.run();
	}

	public void moveCamera(CameraUpdate update) {
		float zoom = Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom;
		mCamera = new CameraPosition.Builder().target(update.target).zoom(zoom).build();
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		// durationMs is ignored and the move ends at once, unlike the real map, which animates
		// over that time.
		animateCamera(update, callback);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		return new Projection(mCamera);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * Only feeds location fixes to the listener; no my-location dot or button is drawn, unlike the
	 * real map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		followMyLocation();
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
		followMyLocation();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	/**
	 * While my location is on and someone listens, the device's fixes (the last known one first)
	 * reach the listener.
	 */
	private void followMyLocation() {
		if (mView == null) {
			return;
		}
		LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			manager.removeUpdates(mLocationListener);
			if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
				final Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							mLocationListener.onLocationChanged(last);
						}
					});
				}
			}
		} catch (SecurityException e) {
			// no location permission: no my-location layer
		}
	}

	void setView(LinearLayout view) {
		mView = view;
		followMyLocation();
		draw();
	}

	/**
	 * Views are made anew only when the markers or their open windows change, so that a tap is not
	 * lost to a redraw; otherwise the same views take the current titles and windows.
	 */
	private void draw() {
		if (mView == null) {
			return;
		}
		List<Object> shown = new ArrayList<Object>();
		for (Marker marker : mMarkers) {
			shown.add(marker);
			shown.add(marker.isInfoWindowShown());
		}
		if (!shown.equals(mDrawn)) {
			mDrawn.clear();
			mDrawn.addAll(shown);
			mView.removeAllViews();
			for (final Marker marker : mMarkers) {
				TextView text = new TextView(mView.getContext());
				text.setId(android.R.id.text1);
				text.setTag(marker);
				text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
							animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), null);
							marker.showInfoWindow();
						}
					}
				});
				mView.addView(text);
				if (marker.isInfoWindowShown()) {
					FrameLayout frame = new FrameLayout(mView.getContext());
					frame.setId(android.R.id.widget_frame);
					frame.setTag(marker);
					frame.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mOnInfoWindowClickListener != null) {
								mOnInfoWindowClickListener.onInfoWindowClick(marker);
							}
						}
					});
					mView.addView(frame);
				}
			}
		}
		for (int i = 0; i < mView.getChildCount(); i++) {
			View child = mView.getChildAt(i);
			Marker marker = (Marker) child.getTag();
			if (child instanceof TextView) {
				((TextView) child).setText(marker.getTitle());
				continue;
			}
			// Only getInfoWindow is asked; when it gives null this stub shows title and snippet,
			// unlike the real map, which then asks getInfoContents.
			View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = new TextView(mView.getContext());
				((TextView) window).setText(marker.getTitle() + "\n" + marker.getSnippet());
			}
			if (window.getParent() != child) {
				if (window.getParent() != null) {
					((ViewGroup) window.getParent()).removeView(window);
				}
				((FrameLayout) child).removeAllViews();
				((FrameLayout) child).addView(window);
			}
		}
	}

	/**
	 * A tap on the map view: a click at the camera target.
	 */
	void click() {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(mCamera.target);
		}
	}

	/**
	 * A long press on the map view: a long click at the camera target.
	 */
	void longClick() {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(mCamera.target);
		}
	}
}
