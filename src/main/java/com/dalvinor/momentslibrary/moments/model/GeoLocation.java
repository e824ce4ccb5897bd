/*
 * Holds a place attached to a moment and converts it to and from a JSON string with keys lat, lng,
 * province, city, address and name. toDisplayString builds a short label from the city plus either
 * the name or the address. The original latitude and longitude fields are not part of the JSON
 * form.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 *  地理位置
 */
public final class GeoLocation {
    public GeoLocation() {
    }

    /**
     * getDouble returns a boxed Double that is unboxed when passed to the double setters, so lat
     * and lng must be present.
     */
    public GeoLocation(JSONObject json) {
        setLatitude(json.getDouble("lat"));
        setLongitude(json.getDouble("lng"));
        setProvince(json.getString("province"));
        setCity(json.getString("city"));
        setAddress(json.getString("address"));
        setName(json.getString("name"));
    }

    /**
     * Returns a string, not an object; Moment stores this string under geo and parses it again
     * when reading.
     */
    public final String toJson() {
        JSONObject json = new JSONObject();

        json.put("lat", getLatitude());
        json.put("lng", getLongitude());
        json.put("province", getProvince());
        json.put("city", getCity());
        json.put("address", getAddress());
        json.put("name", getName());

        return json.toJSONString();
    }

    public double latitude;
    public double longitude;

    private double originalLatitude;
    private double originalLongitude;
    private String province;
    public String city;
    public String address;
    public String name;

    private double getLatitude() {
        return latitude;
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private double getLongitude() {
        return longitude;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private double getOriginalLatitude() {
        return originalLatitude;
    }

    private void setOriginalLatitude(double originalLatitude) {
        this.originalLatitude = originalLatitude;
    }

    private double getOriginalLongitude() {
        return originalLongitude;
    }

    private void setOriginalLongitude(double originalLongitude) {
        this.originalLongitude = originalLongitude;
    }

    private String getProvince() {
        return province;
    }

    private void setProvince(String province) {
        this.province = province;
    }

    /**
     * 省市级地址
     */
    private String getCity() {
        return city;
    }

    private void setCity(String city) {
        this.city = city;
    }

    private String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    /**
     * 位置名称
     */
    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public final String toDisplayString() {
        String location = "";

        if (city != null && city.length() > 0) {
            location += city;
        }
        // The name takes priority, so the address is used only when the name is null or empty.
        if (name != null && name.length() > 0) {
            location += (location.length() > 0 ? "\u30fb" : "") + name;
        } else if (address != null && address.length() > 0) {
            location += (location.length() > 0 ? "\u30fb" : "") + address;
        }

        return location;
    }
}
