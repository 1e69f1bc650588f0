// Stand-in for the Maps API's Marker: a pin the GoogleMap keeps until remove() or clear().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapMarkers;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	/**
	 * @param mapMarkers the list of markers of the map it is placed on (GoogleMap.addMarker)
	 */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		this.mapMarkers = mapMarkers;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the image it was placed with (not in the Maps API: for whoever inspects the map)
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	/**
	 * Takes the marker off its map.
	 */
	public void remove() {
		mapMarkers.remove(this);
	}
}
