package com.dallelix.sbsNextBus;

/**
 * A bus stop of merge.json: its code, name and position, and its distance from the user once
 * measured. The nearby-stops dialog lists it through toString.
 */
public class BusStop {

	String busStopNo, busStopName;
	double lat, lng;
	float distance;

	public BusStop(String busStopNo, String busStopName, String lat, String lng) {
		this.busStopNo = busStopNo;
		this.busStopName = busStopName;
		this.lat = Double.parseDouble(lat);
		this.lng = Double.parseDouble(lng);
	}

	public String getBusStopNo() {
		return busStopNo;
	}

	public String getBusStopName() {
		return busStopName;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	@Override
	public String toString() {
		return busStopName + " (" + busStopNo + ")";
	}
}
