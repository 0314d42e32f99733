/*
 * Holds one location record (country, state, city, latitude, longitude and MAC) in static fields
 * behind instance getters and setters. Every LocationBean instance therefore reads and writes the
 * same single set of values.
 */
package com.mellatix.eum.bean;

public class LocationBean {
	
	/**
	 * These fields are static. A setter called on any instance changes what the getters on every
	 * instance return.
	 */
	public static String Country;
	public static String State;
	public static String City;
	public static String Lat;
	public static String Lon;
	public static String Mac;
	
	public String getCountry() {
		return Country;
	}
	public void setCountry(String strCountry) {
		this.Country = strCountry;
	}
	public String getState() {
		return State;
	}
	public void setState(String strState) {
		this.State = strState;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String strCity) {
		this.City = strCity;
	}
	public String getLat() {
		return Lat;
	}
	public void setLat(String strLat) {
		this.Lat = strLat;
	}
	public String getLon() {
		return Lon;
	}
	public void setLon(String strLon) {
		this.Lon = strLon;
	}
	public String getMac() {
		return Mac;
	}
	public void setMac(String strMac) {
		this.Mac = strMac;
	}

}
