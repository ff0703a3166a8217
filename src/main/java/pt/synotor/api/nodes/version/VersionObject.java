/*
 * Wraps a VersionData payload together with an error code and message, plus a map for extra
 * name/value pairs.
 */
package pt.synotor.api.nodes.version;

import java.util.HashMap;
import java.util.Map;

public final class VersionObject {
    /**
     * Nothing links data to the error fields, and all three are set independently. data can
     * therefore be null whatever errorCode holds, so a caller must check it before use.
     */
    private VersionData data;
    private Integer errorCode;
    private String errorMessage;

    final private java.util.HashMap<String, Object> additionalProperties = new java.util.HashMap<String, Object>();

    public final void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public final Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final VersionData getData() {
        return data;
    }

    public final Integer getErrorCode() {
        return errorCode;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final void setData(VersionData data) {
        this.data = data;
    }

    public final void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
