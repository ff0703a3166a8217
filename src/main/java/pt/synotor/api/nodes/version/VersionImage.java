/*
 * Holds one image entry with an id, a URL string and its own version number, plus a map for extra
 * name/value pairs.
 */
package pt.synotor.api.nodes.version;

import java.util.HashMap;
import java.util.Map;

public final class VersionImage {

    private Long id;
    /**
     * The URL is kept as a plain string; nothing here parses or checks it.
     */
    private String url;
    /**
     * This version is a Long, while VersionData keeps its version as an Integer.
     */
    private Long version;

    final private java.util.HashMap<String, Object> additionalProperties = new java.util.HashMap<String, Object>();

    public final void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public final Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final Long getId() {
        return id;
    }

    public final String getUrl() {
        return url;
    }

    public final Long getVersion() {
        return version;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setVersion(Long version) {
        this.version = version;
    }
}
