/*
 * Holds one weekly achievement entry from a sync reply: an id, an amount and a week, plus a map
 * for extra named values.
 */
package pt.synotor.api.nodes.sync;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SyncAchievementWeekly {
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    private Long amount;
    private Long id;
    /**
     * The week is kept as text, unlike SpecialEvent, which holds its week as a Long.
     */
    private String week;

    public SyncAchievementWeekly() {
    }

    /**
     * Both arguments must be non-null; a repeated name replaces the earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.additionalProperties.put(name, value);
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public Long getAmount() {
        return this.amount;
    }

    public Long getId() {
        return this.id;
    }

    public String getWeek() {
        return this.week;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setWeek(String week) {
        this.week = week;
    }
}
