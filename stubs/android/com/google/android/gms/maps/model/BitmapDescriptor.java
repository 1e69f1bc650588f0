// Stand-in for the Maps API's BitmapDescriptor: an opaque handle to a marker image, here the
// drawable resource id it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * @return the drawable resource id (not in the Maps API: for whoever inspects the map)
	 */
	public int getResourceId() {
		return resourceId;
	}
}
