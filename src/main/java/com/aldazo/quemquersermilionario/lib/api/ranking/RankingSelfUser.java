/*
 * Represents the current player's own row in a ranking response. Id, global and friends positions,
 * and score are stored fields. Name, Facebook id, photo and premium state are read from
 * PreferencesManager on each call. RankingSimpleUser.initWithRankingSelfUser copies both kinds of
 * value into a list row.
 */
package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.millonario.lite.R;

import java.util.HashMap;
import java.util.Map;

public class RankingSelfUser {

    private Long ID;
    private Long GlobalPosition;
    private Long FriendsPosition;
    private Long Score;

    /**
     * Returns the stored user name when PreferencesManager reports a login, otherwise the
     * localized "you" string.
     */
    public String getName()
    {
        if (PreferencesManager.hasLogin())
            return PreferencesManager.getUserName();
        else return  App.Companion.getLocalizedString(R.string.you);
    }

    /**
     * These getters keep no state of their own, so their values follow whatever PreferencesManager
     * holds at the moment of the call, not when the ranking arrived.
     */
    public String getFacebookId()
    {
        return PreferencesManager.getUserFacebookId();
    }

    public String getPhoto()
    {
        return PreferencesManager.getUserPhoto();
    }

    public boolean getIsPremium ()
    {
        return PreferencesManager.isPremium();
    }

    /**
     * 
     * @return
     *     The ID
     */
    public Long getID() {
        return ID;
    }

    /**
     * 
     * @param ID
     *     The ID
     */
    public void setID(Long ID) {
        this.ID = ID;
    }

    /**
     * 
     * @return
     *     The GlobalPosition
     */
    public Long getGlobalPosition() {
        return GlobalPosition;
    }

    /**
     * 
     * @param GlobalPosition
     *     The GlobalPosition
     */
    public void setGlobalPosition(Long GlobalPosition) {
        this.GlobalPosition = GlobalPosition;
    }

    /**
     * 
     * @return
     *     The FriendsPosition
     */
    public Long getFriendsPosition() {
        return FriendsPosition;
    }

    /**
     * 
     * @param FriendsPosition
     *     The FriendsPosition
     */
    public void setFriendsPosition(Long FriendsPosition) {
        this.FriendsPosition = FriendsPosition;
    }

    /**
     * 
     * @return
     *     The Score
     */
    public Long getScore() {
        return Score;
    }

    /**
     * 
     * @param Score
     *     The Score
     */
    public void setScore(Long Score) {
        this.Score = Score;
    }


    /**
     * Extra named values; setAdditionalProperty replaces any value already stored under the same
     * name.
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
