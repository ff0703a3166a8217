/*
 * Represents one player row in a ranking list, holding position, score, level, names, photo and
 * premium flag, and acts as a RankingItem of type USER. A row can be built from RankingSelfUser
 * through initWithRankingSelfUser. When it has no id, fillIfSelf completes it from
 * PreferencesManager. getLong is a static helper that turns a numeric map value into a Long.
 */
package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem;

import java.util.HashMap;
import java.util.Map;

public class RankingSimpleUser implements RankingItem {
    private Long id;

    private Long position;
    private Long score;
    private boolean isFacebookFriend;
    /**
     * Kept as text; getIsPremium turns it into a boolean.
     */
    private String isPremium;
    private String facebookId;
    private String username;
    private String name;
    private String photo;
    /**
     * Starts at 0 and is read by both getLevel and getTimeBestScore.
     */
    private Long level = 0L;
    /** v7's: the picture of a social login, and the JSON of what the player owns (cards). */
    private String authPicture;
    private String extra;

    /**
     * Section and row index for list display, 0 until their setters are called.
     */
    int _section = 0;
    int _position = 0;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();


    /**
     * 
     * @return
     *     The position
     */
    public Long getPosition() {
        return position;
    }

    /**
     * 
     * @param position
     *     The position
     */
    public void setPosition(Long position) {
        this.position = position;
    }

    /**
     * Returns level, the same value as getLevel. Unboxing it throws NullPointerException if
     * setLevel(null) was called.
     */
    public long getTimeBestScore() {
        return level;
    }
    /**
     * Unboxes id to long, so a row whose id is still null throws NullPointerException; fillIfSelf
     * fills a null id. getId delegates here.
     */
    public long getID() {
        return id;
    }

    /**
     * 
     * @param id
     *     The ID
     */
    public void setID(Long id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The Score
     */
    public Long getScore() {
        return score;
    }

    /**
     * 
     * @param score
     *     The Score
     */
    public void setScore(Long score) {
        this.score = score;
    }


    /**
     * 
     * @return
     *     The isFacebookFriend
     */
    public Boolean getIsFacebookFriend() {
        return isFacebookFriend;
    }

    /**
     * 
     * @param isFacebookFriend
     *     The isFacebookFriend
     */
    public void setIsFacebookFriend(boolean isFacebookFriend) {
        this.isFacebookFriend = isFacebookFriend;
    }


    /**
     * 
     * @return
     *     The Premium
     */
    public Boolean getIsPremium() {
        // True only for the exact string "yes"; null, "no" and "Yes" all give false.
        return isPremium != null && isPremium.equals("yes");
    }

    /**
     * 
     * @param isPremium
     *     The Premium
     */
    public void setIsPremium(String isPremium) {
        this.isPremium = isPremium;
    }


    public Long getLevel() {
        return level;
    }

    public void setLevel(Long level) {
        this.level = level;
    }


    /**
     *
     * @return
     *     The Name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     *     The Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The FacebookId
     */
    public String getFacebookId() {
        return facebookId;
    }

    /**
     * 
     * @param facebookId
     *     The FacebookId
     */
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * 
     * @return
     *     The Username
     */
    public String getUsername() {
        return username;
    }

    /**
     * 
     * @param username
     *     The Username
     */
    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * 
     * @return
     *     The Photo
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * 
     * @param photo
     *     The Photo
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getAuthPicture() {
        return authPicture;
    }

    public String getExtra() {
        return extra;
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

    @Override
    public RANKING_TYPE getType() {
        return RANKING_TYPE.USER;
    }

    public long getId() {
        return this.getID();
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


    /**
     * Reads key and widens or truncates the value to a Long: Integer 5 gives 5, Double 3.9 gives
     * 3, and String "42" gives 42. A missing key, a null value or an unlisted type gives 0. A
     * String that is not a whole number makes Long.parseLong throw NumberFormatException.
     */
    public static Long getLong(HashMap<String, Object> map, String key) {
        Long result = 0l;
        Object obj = map.get(key);
        if (obj != null) {
            if (obj instanceof Integer)
                result = (long) (Integer) obj;
            else if (obj instanceof Long)
                result = (Long) obj;
            else if (obj instanceof String)
                result = Long.parseLong(obj.toString());
            else if (obj instanceof Double)
                result = (long) (double) ((Double) obj);
            else if (obj instanceof Float)
                result = (long) (float) ((Float) obj);
            else if (obj instanceof Short)
                result = (long) (Short) obj;
        }
        return result;
    }


    /**
     * Public and false by default; nothing in this class reads or changes it.
     */
    public boolean isInRest = false;

    public RankingSimpleUser() {
        super();
    }

    /**
     * Copies the self row into a list row. Position is fixed at 1 and username repeats the name.
     * Premium becomes "yes" or "no" so that getIsPremium reads it back, and level comes from the
     * stored time best score. Any exception, including one from a null rself, is printed and null
     * is returned, so callers must check the result.
     */
    public static RankingSimpleUser initWithRankingSelfUser(RankingSelfUser rself)
    {
        RankingSimpleUser user = null;

        try
        {
            user = new RankingSimpleUser();

            user.id = rself.getID();
            user.position = 1L;
            user.score = rself.getScore();
            user.name = rself.getName();
            user.photo = rself.getPhoto();
            user.facebookId = rself.getFacebookId();
            user.username = rself.getName();
            user.isFacebookFriend = false;
            user.isPremium = rself.getIsPremium() ? "yes" : "no";
            user.level = PreferencesManager.getUserTimeBestScore();

        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        }

        return user;
    }


    /**
     * Only a null id triggers the fill. Name, photo, username and Facebook id are then taken from
     * PreferencesManager, while score, position and level stay as they are. A row that already has
     * an id is never changed.
     */
    public void fillIfSelf()
    {
        if (id == null)
            //si no tiene ID, entonces se supone que es del usuario logeado.
        {
            id = PreferencesManager.getUserId();
            name = PreferencesManager.getUserName();
            photo = PreferencesManager.getUserPhoto();
            username = name;
            facebookId = PreferencesManager.getUserFacebookId();
        }
    }



}
