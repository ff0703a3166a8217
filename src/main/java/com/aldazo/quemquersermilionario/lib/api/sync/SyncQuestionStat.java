/*
 * Holds one category's question counters as read back from a map, pairing a category id with total
 * and correct answer counts; iniWithMap is the factory that fills it, and
 * SyncStat.getQuestionStats looks entries up by that id.
 */
package com.aldazo.quemquersermilionario.lib.api.sync;

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;

import java.util.HashMap;
import java.util.Map;

public class SyncQuestionStat {

    private Long idCategory;
    private Long totalQuestions;
    private Long totalQuestionsCorrect;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * Reads the three values with RankingUser.getLong under the keys idCategory, totalQuestions
     * and totalQuestionsCorrect; any exception along the way prints its stack trace and makes the
     * method return null, so callers must check for null.
     */
    public static SyncQuestionStat iniWithMap(HashMap<String, Object> map) {
        try {
            SyncQuestionStat statUser = new SyncQuestionStat();
            statUser.setIdCategory( RankingUser.getLong( map, "idCategory" ) );
            statUser.setTotalQuestions( RankingUser.getLong( map, "totalQuestions" ) );
            statUser.setTotalQuestionsCorrect( RankingUser.getLong( map, "totalQuestionsCorrect" ) );
            return statUser;
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    public Long getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(Long idCategory) {
        this.idCategory = idCategory;
    }

    public Long getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(Long totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Long getTotalQuestionsCorrect() {
        return totalQuestionsCorrect;
    }

    public void setTotalQuestionsCorrect(Long totalQuestionsCorrect) {
        this.totalQuestionsCorrect = totalQuestionsCorrect;
    }

    /**
     * Returns the live map, not a copy; iniWithMap never fills it.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
