// Stand-in for Google Analytics v3's hit builder: an event or an app view as parameter map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> _map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder().set(Fields.HIT_TYPE, "event").set("&ec", category)
                .set("&ea", action).set("&el", label);
        return builder.set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set(Fields.HIT_TYPE, "appview");
    }

    /**
     * Private here, where the real MapBuilder offers a public set.
     */
    private MapBuilder set(String key, String value) {
        if (value != null) {
            _map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(_map);
    }
}
