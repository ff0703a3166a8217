package com.aldazo.quemquersermilionario.lib.api.ranking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ranking board. Top, Rest and All start as empty lists, but the setters accept null, so a
 * deserializer may replace them with null.
 */
public class RankingArray {

    /**
     * Field names start with capitals. A by-name JSON mapper needs them to match the response keys
     * exactly.
     */
    private List<RankingSimpleUser> Top = new ArrayList<>();
    private List<RankingSimpleUser> Rest = new ArrayList<>();
    private List<RankingSimpleUser> All = new ArrayList<>();
    /**
     * TotalUsers and Position have no default and stay null until set.
     */
    private Integer TotalUsers;
    private Integer Position;

    /**
     * 
     * @return
     *     The Top
     */
    public List<RankingSimpleUser> getTop() {
        return Top;
    }

    /**
     * 
     * @param Top
     *     The Top
     */
    public void setTop(List<RankingSimpleUser> Top) {
        this.Top = Top;
    }

    /**
     * 
     * @return
     *     The Rest
     */
    public List<RankingSimpleUser> getRest() {
        return Rest;
    }

    /**
     * 
     * @param Rest
     *     The Rest
     */
    public void setRest(List<RankingSimpleUser> Rest) {
        this.Rest = Rest;
    }

    /**
     * 
     * @return
     *     The All
     */
    public List<RankingSimpleUser> getAll() {
        return All;
    }

    /**
     * 
     * @param All
     *     The All
     */
    public void setAll(List<RankingSimpleUser> All) {
        this.All = All;
    }

    /**
     * 
     * @return
     *     The TotalUsers
     */
    public Integer getTotalUsers() {
        return TotalUsers;
    }

    /**
     * 
     * @param TotalUsers
     *     The TotalUsers
     */
    public void setTotalUsers(Integer TotalUsers) {
        this.TotalUsers = TotalUsers;
    }

    /**
     * 
     * @return
     *     The Position
     */
    public Integer getPosition() {
        return Position;
    }

    /**
     * 
     * @param Position
     *     The Position
     */
    public void setPosition(Integer Position) {
        this.Position = Position;
    }


    /**
     * Collects keys that have no matching field. The getter returns the live map.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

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
