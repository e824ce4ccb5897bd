/*
 * Serializable place record holding a city, a name, an address and a coordinate pair.
 * fromJSONObject builds it from a JSON string and getDisplayAddress formats it for display.
 */
package com.beltatra.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class PoiLocation implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String city;
	private String name;
	private String address;
	private double baiduLat;
	private double baiduLng;
	
	/**
	 * Reads name and address directly rather than through their getters. Name "Station" with
	 * address "1 Main St" gives "Station(1 Main St)"; an empty name gives just "1 Main St".
	 */
	public String getDisplayAddress() {
		String address = "";
		
		if (this.name.length() > 0) {
			address += this.name;
		}
		if (this.address.length() > 0) {
			if (address.length() > 0) {
				address += ("(" + this.address + ")");
			}
			else {
				address += this.address;
			}
		}
		
		return address;
	}
	
	public String getAddress() {
		// Replaces a null address with "" and stores it, so later calls also return "".
		if (address == null) {
			address = "";
		}
		return address;
	}
	public String getName() {
		return name;
	}
	public String getCity() {
		return city;
	}
	
	public double getBaiduLat() {
		return baiduLat;
	}
	public double getBaiduLng() {
		return baiduLng;
	}
	
	public void setBaiduLat(double Lat){
		this.baiduLat = Lat;
	}
	public void setBaiduLng(double Lng){
		this.baiduLng = Lng;
	}
	
	public void	setCity(String City){
		this.city = City;
	}
	
	public void setName(String Name){
		name = Name;
	}
	
	public void setAddress(String Address){
		address = Address;
	}
	
	/**
	 * Keys are capitalised (City, Name, Address, Lat, Lng). A missing key defaults to "" or 0.
	 * Text that fails to parse, or parses to null, is returned as a blank PoiLocation whose
	 * strings are still null.
	 */
	public static PoiLocation fromJSONObject(String locationStr) {
		PoiLocation poi = new PoiLocation();
		JSONObject location;
		
		try {
			location = JSON.parseObject(locationStr);
			if (location != null) {
				poi.city = location.containsKey("City") ? location.getString("City") : "";
				poi.name = location.containsKey("Name") ? location.getString("Name") : "";
				poi.address = location.containsKey("Address") ? location.getString("Address") : "";
				poi.baiduLat = location.containsKey("Lat") ? location.getDouble("Lat") : 0;
				poi.baiduLng = location.containsKey("Lng") ? location.getDouble("Lng") : 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return poi;
	}
}
