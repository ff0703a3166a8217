/*
 * Holds the reply to a sync request: a SyncData user record, a list of SpecialEvent entries, an
 * error code and message, a log of strings and a map of extra named values. The fields are
 * independent; nothing here ties an error code to an absent payload.
 */
package pt.synotor.api.nodes.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import pt.synotor.api.nodes.specialevent.SpecialEvent;

public final class SyncObject {
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    private SyncData data;
    private Integer errorCode;
    private String errorMessage;
    /**
     * Starts null, unlike log, and setEvents accepts null, so callers should check it before
     * iterating.
     */
    private List<SpecialEvent> events;
    /**
     * Starts empty and setLog rejects null, so getLog never returns null.
     */
    private List<String> log = new ArrayList<>();

    public SyncObject() {
    }

    public void setAdditionalProperty(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.additionalProperties.put(name, value);
    }

    public void setLog(List<String> log) {
        Intrinsics.checkNotNullParameter(log, "<set-?>");
        this.log = log;
    }

    /**
     * The live map is returned, not a copy.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public SyncData getData() {
        return this.data;
    }

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public List<SpecialEvent> getEvents() {
        return this.events;
    }

    public List<String> getLog() {
        return this.log;
    }

    public void setData(SyncData data) {
        this.data = data;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setEvents(List<SpecialEvent> events) {
        this.events = events;
    }
}
