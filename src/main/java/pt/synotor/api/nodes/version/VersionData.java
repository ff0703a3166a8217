/*
 * Holds the data part of a version response: a version number, lists of special events, images and
 * podium integers, a podium string, and a map for extra pairs. Each field is only stored and
 * returned.
 */
package pt.synotor.api.nodes.version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.synotor.api.nodes.specialevent.SpecialEvent;

public final class VersionData {

    /**
     * The list fields stay null until they are set. Setters keep the passed ArrayList and getters
     * return it, so no copy is made.
     */
    private ArrayList<SpecialEvent> events;
    private ArrayList<VersionImage> images;
    private ArrayList<Integer> podiums;
    /**
     * Stored apart from podiums; nothing here keeps this string and the integer list in agreement.
     */
    private String podiumsObj;
    private Integer version;

    final private HashMap<String, Object> additionalProperties = new HashMap<String, Object>();

    public final void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public final Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final ArrayList<SpecialEvent> getEvents() {
        return events;
    }

    public final ArrayList<VersionImage> getImages() {
        return images;
    }

    public final ArrayList<Integer> getPodiums() {
        return podiums;
    }

    public final String getPodiumsObj() {
        return podiumsObj;
    }

    public final Integer getVersion() {
        return version;
    }

    public final void setEvents(ArrayList<SpecialEvent> events) {
        this.events = events;
    }

    public final void setImages(ArrayList<VersionImage> images) {
        this.images = images;
    }

    public final void setPodiums(ArrayList<Integer> podiums) {
        this.podiums = podiums;
    }

    public final void setPodiumsObj(String podiumsObj) {
        this.podiumsObj = podiumsObj;
    }

    public final void setVersion(Integer version) {
        this.version = version;
    }
}
