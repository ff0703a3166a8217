/*
 * Maps a Parse "Game" row to typed accessors: players, lock flag, expiry date, status and language
 * read and write their columns directly, while the two question lists are parsed lazily from JSON
 * arrays into cached Question lists. Callers edit or replace the cached lists; updateQuestions,
 * which sendToServer runs first, writes both lists back into the "questions" and "switchQuestions"
 * columns before the save is queued. Each parsed Question is told whether the local user is
 * player1.
 */
package com.aldazo.quemquersermilionario.lib.api.parse;

import android.util.Log;

import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

@ParseClassName("Game")
public class ParseGame extends ParseObject {

    /**
     * Status values stored as lower-case strings; toString returns the stored string, which
     * setStatus writes and parse reads back.
     */
    public enum GStatus {
        GStatusWaiting ("waiting"),
        GStatusInProgress ("in_progress"),
        GStatusFinished  ("finished"),
        GStatusCancelled ("cancelled"),
        GStatusRejected ("rejected"),
        GStatusForfeit("forfeit");

        private final String value;

        GStatus(String value) {
            this.value = value;
        }

        /**
         * Maps a stored string to its constant; an unknown string such as "paused" yields null,
         * and a null argument throws NullPointerException because a String switch calls hashCode.
         */
        public static GStatus parse(String status) {
            GStatus gStatus = null; // Default
            switch (status){
                case "waiting":
                    gStatus = GStatusWaiting;
                    break;
                case "in_progress":
                    gStatus = GStatusInProgress;
                    break;
                case "finished":
                    gStatus = GStatusFinished;
                    break;
                case "cancelled":
                    gStatus = GStatusCancelled;
                    break;
                case "rejected":
                    gStatus = GStatusRejected;
                    break;
                case "forfeit":
                    gStatus = GStatusForfeit;
                    break;
            }
            return gStatus;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Caches of parsed questions; an empty list means not yet loaded, so the getters below parse
     * the column on the next call.
     */
    private ArrayList<Question> _questions = new ArrayList<>();
    private ArrayList<Question> _switchQuestions = new ArrayList<>();

    public int getGameLock() {
        return getInt("gameLock");
    }

    public void setGameLock(int locked) {
        put("gameLock", locked);
    }

    public long getPlayer1() {
        return getLong("player1");
    }

    public void setPlayer1(long player1) {
        put("player1", player1);
    }

    public long getPlayer2() {
        return getLong("player2");
    }

    public void setPlayer2(long player2) {
        put("player2", player2);
    }

    public Date getExpireDate() {
        return getDate("expireAt");
    }

    public void setExpireDate(Date expireDate) {
        put("expireAt", expireDate);
    }

    public GStatus getStatus() {
        return GStatus.parse(getString("status"));
    }

    public void setStatus(GStatus status) {
        put("status", status.toString());
    }

    public String getLanguage() {
        return getString("language");
    }

    public void setLanguage(String language) {
        put("language", language);
    }


    public ArrayList<Question> getQuestions() {
        // The cache is rebuilt only when null or empty, so a row with an empty array is parsed
        // again on every call, and once filled the column is not reread.
        if (_questions == null || _questions.size() == 0) {
            if (_questions == null)
                _questions = new ArrayList<>();

            JSONArray jsonQuestions = getJSONArray("questions");

            if (jsonQuestions != null) {
                for (int i = 0; i < jsonQuestions.length(); i++) {
                    try {
                        // The flag is true when the local user id equals player1; an entry that
                        // throws is logged and skipped, so with three entries where the second
                        // fails the list holds two.
                        Question q = Question.Companion.initFromJSONObject(jsonQuestions.getJSONObject(i),
                                getPlayer1() == PreferencesManager.getUserId());

                        if (q != null)
                            _questions.add(q);

                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }

        }

        return _questions;
    }

    public ArrayList<Question> getSwitchQuestions() {
        // Same lazy load as getQuestions, for the switchQuestions column.
        if (_switchQuestions == null || _switchQuestions.size() == 0) {
            if (_switchQuestions == null)
                _switchQuestions = new ArrayList<>();

            JSONArray jsonQuestions = getJSONArray("switchQuestions");

            if (jsonQuestions != null) {
                for (int i = 0; i < jsonQuestions.length(); i++) {
                    try {
                        Question q = Question.Companion.initFromJSONObject(jsonQuestions.getJSONObject(i),
                                getPlayer1() == PreferencesManager.getUserId());

                        if (q != null)
                            _switchQuestions.add(q);

                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }

        }

        return _switchQuestions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        _questions = questions;
    }

    public void setSwitchQuestions(ArrayList<Question> switchQuestions) {
        Log.e("ParseGame", "SetSwitchQuestions");

        _switchQuestions = switchQuestions;
    }

    /**
     * Both getters run first, so a list not yet loaded is parsed from its column and written back
     * rather than replaced by an empty array.
     */
    public void updateQuestions() {
        JSONArray questionsArray = new JSONArray();

        for (Question question  : getQuestions())
            questionsArray.put(question.toJSON());

        put("questions", questionsArray);

        JSONArray switchQuestionsArray = new JSONArray();

        for (Question question  : getSwitchQuestions())
            switchQuestionsArray.put(question.toJSON());

        put("switchQuestions", switchQuestionsArray);
    }

    public void sendToServer() {
        sendToServer(null);
    }

    public void sendToServer(final SaveCallback callback) {
        // The cached lists must be put into their columns before the save, or edits to them would
        // not be sent.
        updateQuestions();

        // saveEventually queues the save until the network allows it; the wrapper forwards the
        // result, null on success, only when a callback was given.
        saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException exc) {
                if (callback != null)
                    callback.done(exc);
            }
        });
    }
}
