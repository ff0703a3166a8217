/*
 * Holds one page of podium results: a list of PodiumItem entries and a count, plus a map of extra
 * named values. The getters return the stored list and map themselves, so changes made through
 * them change this object.
 */
package com.aldazo.quemquersermilionario.lib.api.podium;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PodiumData {


    private List<PodiumItem> podiums;
    private Long numberOfPodiums;


    /**
     * Starts empty for each instance; setAdditionalProperty puts into it, so a repeated name
     * replaces the earlier value.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The podiums
     */
    public List<PodiumItem> getPodiums() {
        return podiums;
    }

    /**
     * 
     * @param podiums
     *     The podiums
     */
    public void setPodiums(List<PodiumItem> podiums) {
        this.podiums = podiums;
    }

    /**
     *
     * @return
     *     The numberOfPodiums
     */
    public Long getNumberOfPodiums() {
        return numberOfPodiums;
    }

    /**
     *
     * @param numberOfPodiums
     *     The numberOfPodiums
     */
    public void setNumberOfPodiums(Long numberOfPodiums) {
        this.numberOfPodiums = numberOfPodiums;
    }

    /**
     * 
     * @return
     *     The additionalProperties
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * 
     * @param name
     * @param value
     *     The additionalProperties
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }


}
