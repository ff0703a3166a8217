/*
 * Maps a Parse "QuestionReport" row: comment and userId are columns, while userName is held only
 * in this Java field and is never put into the row.
 */
package com.aldazo.quemquersermilionario.lib.api.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("QuestionReport")
public class ParseQuestionReport extends ParseObject {

    public String getComment() {
        return getString("comment");
    }

    public void setComment(String comment) {
        put("comment", comment);
    }

    public long getUserId() {
        // Reads through getNumber and unboxes the result, so userId must have been set.
        return getNumber("userId").longValue();
    }

    public void setUserId(long userId) {
        put("userId", userId);
    }

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


}
