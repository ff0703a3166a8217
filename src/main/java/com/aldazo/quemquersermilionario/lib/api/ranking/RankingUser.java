/*
 * Represents one entry in a ranking list. Four static factories build it from a server ranking
 * record, synced profile data, the local player's own record, or a loosely typed map, and each
 * returns null if any step throws. The self-user factory leaves the nested RankingRealUser null
 * and takes level from preferences; the other three attach a RankingRealUser that carries photo,
 * stats and achievements. The getters then fall back between the flat fields and that nested user,
 * so whether user is null decides the name, photo and best time shown. Section and list position
 * are plain slots read through the RankingItem interface.
 */
package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.aldazo.quemquersermilionario.lib.api.sync.AchievementId;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncData;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncQuestionStat;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncStat;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RankingUser implements RankingItem {

    //RANKING
    private Long id;
    private Long position;
    private Long score;
    /**
     * Starts at 0 so getTimeBestScore can unbox it for entries that have no nested stats and never
     * had a level set.
     */
    private Long level=0L;
    private String name;
    private String facebookId;
    private String username;
    private boolean isFacebookFriend;
    /**
     * Kept as text; getIsPremium counts only the exact value "yes" as premium.
     */
    private String isPremium;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private RankingRealUser user;
    /**
     * List slots returned by getSection and getListPosition; both stay 0 until their setters are
     * called.
     */
    int _section=0,_position=0;

    public boolean isInRest = false;

    /**
     * Copies a server ranking record with position 0 and username equal to name, and keeps the
     * record itself as user so the photo and stats getters read from it. A null argument throws
     * inside the try, so the method returns null.
     */
    public static RankingUser initWithRankingRealUser(RankingRealUser ur) {
        try {
            RankingUser u = new RankingUser();

            u.id = ur.getId();
            u.position = 0L;
            u.score = ur.getScore();
            u.name = ur.getName();
            u.facebookId = ur.getFacebookId();
            u.username = ur.getName();
            u.isFacebookFriend = false;
            u.isPremium = ur.getIsPremium();
            u.user=ur;
            
            return u;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new instance never has a user yet, so a fresh RankingRealUser is always created and filled
     * with the same id, facebook id, premium flag and name, plus photo, stats and achievements. If
     * getStats() returns null, reading the score throws and the result is null.
     */
    public static RankingUser initWithSyncData(SyncData ur,boolean isFacebookFriend) {
        try {
            RankingUser u = new RankingUser();
            u.id = ur.getId();
            u.position = 0L;
            u.score = ur.getStats().getScore();
            u.name = ur.getName();
            u.facebookId = ur.getFacebookId();
            u.username = ur.getName();
            u.isFacebookFriend = isFacebookFriend;
            u.isPremium = ur.getIsPremium();
            if (u.user==null)
                u.user=new RankingRealUser();
            u.user.setId(u.id);
            u.user.setFacebookId(u.facebookId);
            u.user.setIsPremium(u.isPremium);
            u.user.setName(u.name);
            u.user.setPhoto(ur.getPhoto());
            u.user.setStats(ur.getStats());
            u.user.setAchievements(ur.getAchievements());

            return u;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The player's own entry sits at position 1. The boolean premium flag becomes "yes" or "no" so
     * getIsPremium reads it back. The user is left null, so getName returns the preferences name
     * and getPhoto returns "". The level holds the stored best time, which getTimeBestScore
     * returns.
     */
    public static RankingUser initWithRankingSelfUser(RankingSelfUser ur) {
        try {
            RankingUser u = new RankingUser();

            u.id = ur.getID();
            u.position = 1L;
            u.score = ur.getScore();
            u.name = ur.getName();
            u.facebookId = ur.getFacebookId();
            u.username = ur.getName();
            u.isFacebookFriend = false;
            u.isPremium = ur.getIsPremium()?"yes":"no";
            u.user=null;
            u.level= PreferencesManager.getUserTimeBestScore();

            return u;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when "id" is absent or when any cast or lookup fails. For example, an id stored
     * as a Long instead of an Integer throws ClassCastException, and a missing "achievements",
     * "stats" or "questionStats" makes its loop throw, so the whole entry is discarded.
     */
    public static RankingUser initFromMap(HashMap<String,Object> map) {
        RankingUser u=null;
        try {
            if (map.containsKey("id")) {
                u = new RankingUser();
                u.id = Long.valueOf((Integer)map.get("id"));
                // Concatenating with "" turns a missing value into the literal text "null" rather
                // than a null reference.
                u.facebookId = map.get("facebookId")+"";
                u.name = map.get("name")+"";
                // A missing flag means false; otherwise the value must be an Integer, and only 1
                // counts as a friend.
                u.isFacebookFriend = (map.get("isFacebookFriend") == null)? false: ((Integer)map.get("isFacebookFriend")).intValue() == 1;
                // An absent premium value defaults to "no".
                u.isPremium = (map.get("isPremium")!=null?map.get("isPremium").toString():"no");

                RankingRealUser bruser=new RankingRealUser();
                bruser.setId(u.id);
                bruser.setFacebookId(u.facebookId);
                bruser.setIsPremium(u.isPremium);
                bruser.setName(u.name);
                // A missing photo becomes the text "null", which is not null, so getPhoto returns
                // it instead of building a Facebook picture URL.
                bruser.setPhoto(map.get("photo")+"");

                // Raw-typed cast; each achievement's id must be an Integer or the cast throws.
                ArrayList<HashMap> achs=(ArrayList<HashMap>)map.get("achievements");
                ArrayList<AchievementId> achieves=new ArrayList<AchievementId>();
                for (HashMap a:achs) {
                    AchievementId aid=new AchievementId();
                    aid.setId((Integer)a.get("id"));
                    achieves.add(aid);
                }
                bruser.setAchievements(achieves);

                HashMap sta=(HashMap)map.get("stats");
                SyncStat stats=new SyncStat();
                // getLong returns 0 for missing keys and accepts mixed numeric types; for example,
                // a Double 12.9 is stored as 12.
                stats.setTotalGames(getLong(sta,"totalGames"));
                stats.setScore(getLong(sta,"score"));
                stats.setTotalMultiplayerLosses(getLong(sta,"totalMultiplayerLosses"));
                stats.setTotalMultiplayerWins(getLong(sta,"totalMultiplayerWins"));
                stats.setBestGameScore(getLong(sta,"bestGameScore"));
                stats.setTime(getLong(sta,"time"));
                stats.setTotalPodiumThirdPlace(getLong(sta,"totalPodiumThirdPlace"));
                stats.setQuestionFactorySuggestedQuestions(getLong(sta,"questionFactorySuggestedQuestions"));
                stats.setQuestionFactoryApprovedQuestions(getLong(sta,"questionFactoryApprovedQuestions"));
                stats.setQuestionFactoryRejectedQuestions(getLong(sta,"questionFactoryRejectedQuestions"));
                stats.setTotalPodiumSecondPlace(getLong(sta,"totalPodiumSecondPlace"));
                stats.setTotalMultiplayerDraw(getLong(sta,"totalMultiplayerDraw"));
                stats.setIdUser(getLong(sta,"idUser"));
                stats.setTimeBestScore(getLong(sta,"timeBestScore"));
                stats.setScoreWeek(getLong(sta,"scoreWeek"));
                stats.setTotalPodiumFirstPlace(getLong(sta,"totalPodiumFirstPlace"));

                // Entries that iniWithMap returns null for are skipped rather than failing the
                // whole entry.
                ArrayList<HashMap> sqss=(ArrayList<HashMap>)sta.get("questionStats");
                ArrayList<SyncQuestionStat> list=new ArrayList<SyncQuestionStat>();
                for (HashMap qs:sqss) {
                    SyncQuestionStat sqs=SyncQuestionStat.iniWithMap(qs);
                    if (sqs!=null)
                        list.add(sqs);
                }
                stats.setQuestionStats(list);

                bruser.setStats(stats);

                u.user=bruser;
                return u;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    /**
     * Prefers the nested stats' best time. Otherwise it falls back to level, which only the
     * self-user factory sets; every other entry without stats gets 0.
     */
    public long getTimeBestScore() {
        if (this.user!=null && this.user.getStats()!=null)
            return this.user.getStats().getTimeBestScore();

        return level;
    }

    /**
     * When id is null, uses the nested user's id, or -1000 when there is no nested user.
     */
    public long getID() {
        if (id == null) {
            if (getUser()==null)
                return -1000;
            return getUser().getId();
        }
        return id;
    }

    public void setID(Long id) {
        this.id = id;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public Boolean getIsFacebookFriend() {
        return isFacebookFriend;
    }

    public void setIsFacebookFriend(boolean isFacebookFriend) {
        this.isFacebookFriend = isFacebookFriend;
    }

    /**
     * A null or any other text, for example "Yes", reads as false.
     */
    public Boolean getIsPremium() {
        return isPremium!=null && isPremium.equals("yes");
    }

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
     * With no nested user, as for the self-user entry, the name field is ignored and the stored
     * preferences name is returned.
     */
    public String getName() {
        if (getUser()==null)
            return PreferencesManager.getUserName();

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public RankingRealUser getUser() {
        return user;
    }

    public void setUser(RankingRealUser user) {
        this.user = user;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public int getSection() {
        return _section;
    }

    public void setSection(int value) {
        _section=value;
    }

    @Override
    public int getListPosition() {
        return _position;
    }

    public void setListPosition(int value) {
        _position=value;
    }

    @Override
    public RANKING_TYPE getType() {
        return RANKING_TYPE.USER;
    }

    /**
     * No nested user gives "". A nested user without a photo gives a Facebook Graph picture URL
     * with the placeholder replaced by facebookId, or "" if facebookId is empty. Otherwise the
     * nested user's photo is returned.
     */
    public String getPhoto() {
        if (getUser()==null)
            return "";

        if (getUser().getPhoto()==null) {
            if (facebookId.equals(""))
                return facebookId;
            String url="https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&",facebookId);
            return url;
        }
        return getUser().getPhoto();
    }

    /**
     * Same id resolution and -1000 fallback as getID.
     */
    public long getId() {
        return getID();
    }

    /**
     * Converts Integer, Long, String, Double, Float or Short to Long. Decimals are truncated
     * toward zero, so 7.9 becomes 7. A missing key or any other type gives 0. A non-numeric String
     * throws NumberFormatException, which initFromMap catches before returning null.
     */
    public static Long getLong(HashMap<String,Object> m,String key) {
        Object val=m.get(key);
        if (val!=null) {
            if (val instanceof Integer) {
                return Long.valueOf((Integer)val);
            }
            if (val instanceof Long)
                return (Long)val;
            if (val instanceof String)
                return Long.parseLong(val.toString());
            if (val instanceof Double)
                return Long.valueOf(((Double)val).longValue());
            if (val instanceof Float)
                return Long.valueOf(((Float)val).longValue());
            if (val instanceof Short)
                return Long.valueOf(((Short)val).longValue());
        }
        return 0L;
    }

}
