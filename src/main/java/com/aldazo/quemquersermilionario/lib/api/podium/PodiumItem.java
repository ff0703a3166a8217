/*
 * Describes one podium: the users in first, second and third place and the week it belongs to. It
 * implements RankingItem so it can sit in the same ranking lists as single users. List code reads
 * getType, getSection and getListPosition. Section and list position are plain ints that start at
 * 0 until their setters are called.
 */
package com.aldazo.quemquersermilionario.lib.api.podium;

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem;

import java.util.HashMap;
import java.util.Map;

public class PodiumItem implements RankingItem {

    private RankingSimpleUser firstPlace;
    private RankingSimpleUser secondPlace;
    private RankingSimpleUser thirdPlace;
    /**
     * Boxed, so it stays null until setWeek is called with a value.
     */
    private Long week;

    /**
     * Section and row index for list display; both default to 0 and change only through setSection
     * and setListPosition.
     */
    int _section = 0;
    int _position = 0;

    /**
     * Reports USER, the same value RankingSimpleUser returns, so code that switches on this type
     * cannot tell a podium from a single user row by this value alone.
     */
    @Override
    public RANKING_TYPE getType() {
        return RANKING_TYPE.USER;
    }

    public Long getWeek() {
        return week;
    }

    public void setWeek(Long week) {
        this.week = week;
    }

    /**
     * 
     * @return
     *     The firstPlace
     */
    public RankingSimpleUser getFirstPlace() {
        return firstPlace;
    }

    /**
     * 
     * @param firstPlace
     *     The firstPlace
     */
    public void setFirstPlace(RankingSimpleUser firstPlace) {
        this.firstPlace = firstPlace;
    }

    /**
     * 
     * @return
     *     The secondPlace
     */
    public RankingSimpleUser getSecondPlace() {
        return secondPlace;
    }

    /**
     * 
     * @param secondPlace
     *     The secondPlace
     */
    public void setSecondPlace(RankingSimpleUser secondPlace) {
        this.secondPlace = secondPlace;
    }

    /**
     * 
     * @return
     *     The thirdPlace
     */
    public RankingSimpleUser getThirdPlace() {
        return thirdPlace;
    }

    /**
     * 
     * @param thirdPlace
     *     The thirdPlace
     */
    public void setThirdPlace(RankingSimpleUser thirdPlace) {
        this.thirdPlace = thirdPlace;
    }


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


    @Override
    public int getSection() {
        return _section;
    }

    public void setSection(int _section) {
        this._section = _section;
    }

    @Override
    public int getListPosition() {
        return _position;
    }

    public void setListPosition(int _position) {
        this._position = _position;
    }
}
