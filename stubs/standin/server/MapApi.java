/*
 * Stand-in for the IM server's map call /api/Map/Geocode (Location "lat,lng"): reverse geocoding
 * over the places of data.json, answered in the Baidu style BaiduMapActivity reads: status 0 with
 * the nearest place's address parts (within 10 km), its formatted address and the places within
 * 2 km, nearest first, as POIs ({point:{x: lng, y: lat}, name, addr}); status 1 when no place is
 * near.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MapApi {
    private final ImState state;

    MapApi(ApiChannel api, ImState state) {
        this.state = state;
        api.on("/api/Map/Geocode", (s, p) -> geocode(p));
    }

    private JSONObject geocode(Map<String, String> p) {
        String[] at = String.valueOf(p.get("Location")).split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        List<JSONObject> near = new ArrayList<>();
        for (Object o : state.data.getJSONArray("places")) {
            near.add((JSONObject) o);
        }
        near.sort((a, b) -> Double.compare(metres(lat, lng, a), metres(lat, lng, b)));
        JSONObject reply = new JSONObject(true);
        if (near.isEmpty() || metres(lat, lng, near.get(0)) > 10000) {
            reply.put("status", 1);
            return reply;
        }
        JSONObject nearest = near.get(0);
        JSONObject component = new JSONObject(true);
        component.put("province", nearest.getString("Province"));
        component.put("city", nearest.getString("City"));
        component.put("district", nearest.getString("District"));
        component.put("street", nearest.getString("Street"));
        component.put("street_number", nearest.getString("Number"));
        JSONArray pois = new JSONArray();
        for (JSONObject place : near) {
            if (metres(lat, lng, place) <= 2000) {
                JSONObject point = new JSONObject(true);
                point.put("x", place.getDoubleValue("Lng"));
                point.put("y", place.getDoubleValue("Lat"));
                JSONObject poi = new JSONObject(true);
                poi.put("point", point);
                poi.put("name", place.getString("Name"));
                poi.put("addr", place.getString("District") + place.getString("Street") + place.getString("Number"));
                pois.add(poi);
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("formatted_address", nearest.getString("Province") + nearest.getString("District")
                + nearest.getString("Street") + nearest.getString("Number"));
        result.put("addressComponent", component);
        result.put("pois", pois);
        reply.put("status", 0);
        reply.put("result", result);
        return reply;
    }

    /** Distance on the ground from (lat, lng) to the place, in metres (equirectangular). */
    private static double metres(double lat, double lng, JSONObject place) {
        double dy = Math.toRadians(place.getDoubleValue("Lat") - lat);
        double dx = Math.toRadians(place.getDoubleValue("Lng") - lng) * Math.cos(Math.toRadians(lat));
        return 6371000 * Math.sqrt(dx * dx + dy * dy);
    }
}
