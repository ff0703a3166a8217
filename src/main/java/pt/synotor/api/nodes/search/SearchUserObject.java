/*
 * Wraps a user search reply: the SearchUserData payload, an error code and message, a log of
 * strings and a map of extra named values. The class does not check these fields against each
 * other, so data and an error code may both be set at once.
 */
package pt.synotor.api.nodes.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SearchUserObject {
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    private SearchUserData data;
    private Integer errorCode;
    private String errorMessage;
    /**
     * Starts as an empty list, and setLog rejects null, so getLog never returns null.
     */
    private List<String> log = new ArrayList<>();

    public SearchUserObject() {
    }

    public void setAdditionalProperty(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        // A second put with the same name replaces the earlier value, as HashMap does.
        this.additionalProperties.put(name, value);
    }

    public void setLog(List<String> log) {
        Intrinsics.checkNotNullParameter(log, "<set-?>");
        this.log = log;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public SearchUserData getData() {
        return this.data;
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

    public void setData(SearchUserData data) {
        this.data = data;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
