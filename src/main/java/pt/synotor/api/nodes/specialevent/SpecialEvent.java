/*
 * Describes a special event as received: id, name, week, player count, start and end dates as
 * text, an active flag as text, and a raw data string that getJsonObject turns into a JSONObject
 * on demand. The parsed object is cached in _jsonObject and the same instance is returned to every
 * later call, so changes made to it persist.
 */
package pt.synotor.api.nodes.specialevent;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SpecialEvent {
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    /**
     * Cache for getJsonObject; once set it is never cleared, so a setData call made after the
     * first getJsonObject call does not change what that method returns.
     */
    private JSONObject _jsonObject;
    private String data;
    private String endDate;
    private Long id;
    private String isActive;
    private String name;
    private Long numberOfPlayers;
    private String startDate;
    private Long week;

    public SpecialEvent() {
    }

    // Lazily parses data; falls back to an empty object when it is missing or invalid.
    public final JSONObject getJsonObject() {
        if (this._jsonObject == null) {
            if (this.data != null) {
                // Parse errors are dropped here and the null check below supplies the fallback, so
                // data such as not json yields an empty object instead of an exception.
                try {
                    this._jsonObject = new JSONObject(this.data);
                } catch (Exception e) {
                }
            }
            // The empty fallback is cached too, so a missing or malformed data string is not
            // parsed again on later calls.
            if (this._jsonObject == null) {
                this._jsonObject = new JSONObject();
            }
        }
        JSONObject object = this._jsonObject;
        Intrinsics.checkNotNull(object);
        return object;
    }

    public void setAdditionalProperty(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.additionalProperties.put(name, value);
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public String getData() {
        return this.data;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Long getNumberOfPlayers() {
        return this.numberOfPlayers;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public Long getWeek() {
        return this.week;
    }

    /**
     * Returns the raw text as stored; nothing here turns it into a boolean, and it may be null.
     */
    public String isActive() {
        return this.isActive;
    }

    public void setActive(String isActive) {
        this.isActive = isActive;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfPlayers(Long numberOfPlayers) {
        this.numberOfPlayers = numberOfPlayers;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setWeek(Long week) {
        this.week = week;
    }
}
