/*
 * Holds the reply to a question stats request: an error code and message, a log of strings and a
 * map of extra named values, with no payload field of its own.
 */
package pt.synotor.api.nodes.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class QuestionStatsObject {
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    private Integer errorCode;
    private String errorMessage;
    /**
     * Begins empty and setLog rejects null, so getLog always returns a list.
     */
    private List<String> log = new ArrayList<>();

    public QuestionStatsObject() {
    }

    /**
     * Null names or values are rejected; a repeated name overwrites the stored value.
     */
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
     * Returns the live map, so changes made by callers show up here.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public List<String> getLog() {
        return this.log;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
