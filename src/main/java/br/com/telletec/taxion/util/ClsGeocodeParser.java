/*
 * Flattens a geocoding address_components array into one object. Each component's first type
 * becomes a key mapping to its long and short names. A missing field throws JSONException.
 */
package br.com.telletec.taxion.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClsGeocodeParser {

    public static JSONObject parse(JSONArray addressComponents) throws JSONException {
        JSONObject geocode = new JSONObject();

        for (int i = 0; i < addressComponents.length(); i++) {
            JSONObject component = addressComponents.getJSONObject(i);

            String key = component.getJSONArray("types").getString(0);


            JSONObject names = new JSONObject();
            names.put("long", component.getString("long_name"));
            names.put("short", component.getString("short_name"));

            // A later component with the same first type overwrites the earlier one.
            geocode.put(key, names);
        }

        return geocode;
    }

}
