/*
 * Holds the user record returned by a sync: identity and login fields, profile fields, currency
 * and level values, achievement ids, and nested progress, stats and weekly stats objects. Every
 * field but the extra-values map starts null and changes only through its setter; no setter checks
 * for null, so any getter may return null. Only setAdditionalProperty rejects null arguments,
 * storing extra named values in the map.
 */
package pt.synotor.api.nodes.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SyncData {
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    /**
     * Achievement ids are Integers, while the numeric fields below use Long.
     */
    private List<Integer> achievements;
    private String authId;
    private String authPicture;
    private String authType;
    private String country;
    private String email;
    /**
     * Free-form text; nothing in this class parses it.
     */
    private String extra;
    private String facebookId;
    /**
     * Wrapper types, so an unset value reads as null, not 0.
     */
    private Long goldBars;
    private Long id;
    /**
     * Kept as text; isPremium() returns the string as stored and setPremium stores it unchanged.
     */
    private String isPremium;
    private Long level;
    private Long maxLevel;
    private String name;
    private String photo;
    /**
     * Lists are stored as given, without a copy, so later changes to the caller's list show here.
     */
    private List<SyncProgress> progress;
    private List<SyncStat> stats;
    /**
     * A single weekly stats object, unlike stats, which is a list.
     */
    private SyncStatWeekly statsWeekly;

    public SyncData() {
    }

    public void setAdditionalProperty(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.additionalProperties.put(name, value);
    }

    public List<Integer> getAchievements() {
        return this.achievements;
    }

    /**
     * Returns the live map; changes made through it are seen by later calls.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public String getAuthId() {
        return this.authId;
    }

    public String getAuthPicture() {
        return this.authPicture;
    }

    public String getAuthType() {
        return this.authType;
    }

    public String getCountry() {
        return this.country;
    }

    public String getEmail() {
        return this.email;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getFacebookId() {
        return this.facebookId;
    }

    public Long getGoldBars() {
        return this.goldBars;
    }

    public Long getId() {
        return this.id;
    }

    public Long getLevel() {
        return this.level;
    }

    public Long getMaxLevel() {
        return this.maxLevel;
    }

    public String getName() {
        return this.name;
    }

    public String getPhoto() {
        return this.photo;
    }

    public List<SyncProgress> getProgress() {
        return this.progress;
    }

    public List<SyncStat> getStats() {
        return this.stats;
    }

    public SyncStatWeekly getStatsWeekly() {
        return this.statsWeekly;
    }

    /**
     * Named like a boolean test but returns the stored string, which may be null.
     */
    public String isPremium() {
        return this.isPremium;
    }

    public void setAchievements(List<Integer> achievements) {
        this.achievements = achievements;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public void setAuthPicture(String authPicture) {
        this.authPicture = authPicture;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setGoldBars(Long goldBars) {
        this.goldBars = goldBars;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLevel(Long level) {
        this.level = level;
    }

    public void setMaxLevel(Long maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Setter for the field read by isPremium(); neither name matches the field name exactly.
     */
    public void setPremium(String isPremium) {
        this.isPremium = isPremium;
    }

    public void setProgress(List<SyncProgress> progress) {
        this.progress = progress;
    }

    public void setStats(List<SyncStat> stats) {
        this.stats = stats;
    }

    public void setStatsWeekly(SyncStatWeekly statsWeekly) {
        this.statsWeekly = statsWeekly;
    }

}
