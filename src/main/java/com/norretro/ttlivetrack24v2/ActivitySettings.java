/*
 * Plain holder of activity options in mutable fields, defaulting to intervals 2 and 15 and
 * auto-stop off.
 */
package com.norretro.ttlivetrack24v2;

import android.content.Context;

public class ActivitySettings {

	public String vtype = "";
	public double min_speed = 0;
	public boolean bAutoStop = false;
	public int GpsLoggingThreadInterval = 2;
	public int Livetrack24ThreadInterval = 15;
	public String vname = "";
	Context context;

	
}
