/*
 * Carries an analytics event id and a map of string parameters. The map is always a HashMap owned
 * by the event, so isHasParams never sees a null map.
 */
package by.obtevan.gifstory.event;

import com.google.common.collect.Maps;

import java.util.Map;

public class AnalyticsEvent {

    private final String id;
    private final Map<String, String> params;

    public AnalyticsEvent(String id) {
        this(id, null);
    }

    public AnalyticsEvent(String id, Map<String, String> params) {
        this.id = id;
        // Copies the caller's map, so later changes to it don't reach the event. A null map
        // becomes an empty one.
        this.params = params == null ? Maps.<String, String>newHashMap() : Maps.newHashMap(params);
    }

    public boolean isHasParams() {
        return !params.isEmpty();
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the event's own map, not a copy.
     */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{" +
                "id='" + id + '\'' +
                ", params=" + params +
                '}';
    }

}
