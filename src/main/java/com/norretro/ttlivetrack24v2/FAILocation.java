/*
 * Extends Location with pressure, WGS84, geodetic and QNE altitudes, a vertical speed, a satellite
 * count and a fix flag, each held in its own field. Both constructors copy the given Location
 * through the superclass copy constructor and set the fix flag to true.
 */
package com.norretro.ttlivetrack24v2;

import android.location.Location;

public class FAILocation extends Location {
	// Sub class of Location that adds the FAI fields

	private boolean bFix;
	private int nSatellites;
	private double pressure_altitude;
	private double wgs84_altitude;
	private double geodedic_altitude;
	private double qne_altitude;
	private double vario;

	/**
	 * Copies only the base location. Pressure altitude is set to zero explicitly, while the other
	 * altitudes, vario and the satellite count keep Java's default of 0.
	 */
	public FAILocation(Location l) {
	    super(l);
		this.pressure_altitude = 0.0;
		this.bFix = true;

	}
	/**
	 * Copies the base location and takes every added value at once; nSatellites comes last, after
	 * vario.
	 */
	public FAILocation(Location l, double pressure_altitude, double wgs84_altitude, double geodedic_altitude, double qne_altitude, double vario ,int nSatellites) {

		super(l);
		this.pressure_altitude = pressure_altitude;
		this.wgs84_altitude = wgs84_altitude;
		this.geodedic_altitude = geodedic_altitude;
		this.qne_altitude = qne_altitude;
		this.vario = vario;
		this.bFix = true;
		this.nSatellites = nSatellites;


	}

	public void setFix(boolean bFix) { this.bFix = bFix; }
	public int getnSatellites() {
		return this.nSatellites;
	}
	public void setnSatellites(int nSatellites) {
		this.nSatellites = nSatellites;
	}

	public double getPressureAltitude() {
		return this.pressure_altitude;
	}
	public void setPressureAltitude(double pressure_altitude) {
		this.pressure_altitude = pressure_altitude;
	}
	
	public double getwgs84_altitude() {
		return this.wgs84_altitude;
	}
	public void setwgs84_altitude(double wgs84_altitude) {
		this.wgs84_altitude = wgs84_altitude;
	}

	public double getgeodedic_altitude() {
		return this.geodedic_altitude;
	}
	public void setgeodedic_altitude(double geodedic_altitude) {
		this.geodedic_altitude = geodedic_altitude;
	}

	public double getqne_altitude() {
		return this.qne_altitude;
	}
	public void setqne_altitude(double qne_altitude) {
		this.qne_altitude = qne_altitude;
	}
	public double getvario() {
		return this.vario;
	}
	public void setvario(double v) {
		this.vario = v;
	}
	
}
