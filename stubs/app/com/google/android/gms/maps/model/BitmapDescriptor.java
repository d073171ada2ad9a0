// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor): a
// marker image, which this stand-in does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
