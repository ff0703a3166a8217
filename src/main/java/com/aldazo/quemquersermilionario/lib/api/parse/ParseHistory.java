/*
 * Maps a Parse "History" row holding two-player totals, with one column per player for scores,
 * answer counts and results. Each getter and setter reads or writes its column directly, and wins,
 * losses and draws pick the player1 or player2 column by comparing with the local user id.
 * updateAndSaveWithGame records a game only in in-memory increments that those three methods add
 * on top of the stored totals; the increments are never put into a column here.
 */
package com.aldazo.quemquersermilionario.lib.api.parse;

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("History")
public class ParseHistory extends ParseObject {

    /**
     * Games counted since this instance was created; they live only on the object and start at
     * zero.
     */
    int winsIncrement = 0;

    int lossesIncrement = 0;

    int drawsIncrement = 0;

    public void updateAndSaveWithGame(Game game)
    {
        // A null winner counts as a draw; otherwise it is a win when the winner's id equals the
        // local player's id from game.getMe(), else a loss. One counter moves per call, and no
        // column is put or saved.
        RankingUser winner  = game.getWinner();

        if (winner == null)
            drawsIncrement++;

        else if (winner.getID() == game.getMe().getID())
            winsIncrement++;

        else lossesIncrement++;
    }

    public long getPlayer1() {
        return getLong("player1");
    }

    public void setPlayer1(long player_id) {
        put("player1", player_id);
    }

    public long getPlayer2() {
        return getLong("player2");
    }

    public void setPlayer2(long player_id) {
        put("player2", player_id);
    }

    public long getPlayer1BestScore() {
        return getLong("player1BestScore");
    }

    public void setPlayer1BestScore(long bestScore) {
        put("player1BestScore", bestScore);
    }

    public long getPlayer2BestScore() {
        return getLong("player2BestScore");
    }

    public void setPlayer2BestScore(long bestScore) {
        put("player2BestScore", bestScore);
    }

    public long getPlayer1BestQuestionScore() {
        return getLong("player1BestQuestionScore");
    }

    public void setPlayer1BestQuestionScore(long bestQuestionScore) {
        put("player1BestQuestionScore", bestQuestionScore);
    }

    public long getPlayer2BestQuestionScore() {
        return getLong("player2BestQuestionScore");
    }

    public void setPlayer2BestQuestionScore(long bestQuestionScore) {
        put("player2BestQuestionScore", bestQuestionScore);
    }

    public long getPlayer1BestSerie() {
        return getLong("player1BestSerie");
    }

    public void setPlayer1BestSerie(long bestSerie) {
        put("player1BestSerie", bestSerie);
    }

    public long getPlayer2BestSerie() {
        return getLong("player2BestSerie");
    }

    public void setPlayer2BestSerie(long bestSerie) {
        put("player2BestSerie", bestSerie);
    }

    public long getPlayer1TotalPoints() {
        return getLong("player1TotalPoints");
    }

    public void setPlayer1TotalPoints(long totalPoints) {
        put("player1TotalPoints", totalPoints);
    }

    public long getPlayer2TotalPoints() {
        return getLong("player2TotalPoints");
    }

    public void setPlayer2TotalPoints(long totalPoints) {
        put("player2TotalPoints", totalPoints);
    }

    /**
     * Correct and wrong counts are stored separately; the totals below are their sums.
     */
    public long getPlayer1CorrectQuestions() {
        return getLong("player1CorrectQuestions");
    }

    public void setPlayer1CorrectQuestions(long correctQuestions) {
        put("player1CorrectQuestions", correctQuestions);
    }

    public long getPlayer2CorrectQuestions() {
        return getLong("player2CorrectQuestions");
    }

    public void setPlayer2CorrectQuestions(long correctQuestions) {
        put("player2CorrectQuestions", correctQuestions);
    }

    public long getPlayer1WrongQuestions() {
        return getLong("player1WrongQuestions");
    }

    public void setPlayer1WrongQuestions(long wrongQuestions) {
        put("player1WrongQuestions", wrongQuestions);
    }

    public long getPlayer2WrongQuestions() {
        return getLong("player2WrongQuestions");
    }

    public void setPlayer2WrongQuestions(long wrongQuestions) {
        put("player2WrongQuestions", wrongQuestions);
    }

    /**
     * Derived, not stored: 7 correct plus 3 wrong gives 10.
     */
    public long getPlayer1TotalQuestions() {
        return getPlayer1CorrectQuestions() + getPlayer1WrongQuestions();
    }

    public long getPlayer2TotalQuestions() {
        return getPlayer2CorrectQuestions() + getPlayer2WrongQuestions();
    }

    public long getPlayer1Wins() {
        return getLong("player1Wins");
    }

    public void setPlayer1Wins(long wins) {
        put("player1Wins", wins);
    }

    public long getPlayer2Wins() {
        return getLong("player2Wins");
    }

    public void setPlayer2Wins(long wins) {
        put("player2Wins", wins);
    }

    public long getPlayer1Losses() {
        return getLong("player1Losses");
    }

    public void setPlayer1Losses(long losses) {
        put("player1Losses", losses);
    }

    public long getPlayer2Losses() {
        return getLong("player2Losses");
    }

    public void setPlayer2Losses(long losses) {
        put("player2Losses", losses);
    }

    public long getPlayer1Draws() {
        return getLong("player1Draws");
    }

    public void setPlayer1Draws(long draws) {
        put("player1Draws", draws);
    }

    public long getPlayer2Draws() {
        return getLong("player2Draws");
    }

    public void setPlayer2Draws(long draws) {
        put("player2Draws", draws);
    }

    /**
     * Uses player1 columns when the local user id equals player1, otherwise player2 columns even
     * if the user is neither; with player2Wins at 4 and one pending win it returns 5.
     */
    public long wins() {
        return (PreferencesManager.getUserId() == getPlayer1() ? getPlayer1Wins() : getPlayer2Wins()) + winsIncrement;
    }

    /**
     * Same column choice as wins, plus pending losses.
     */
    public long losses() {
        return (PreferencesManager.getUserId() == getPlayer1() ? getPlayer1Losses() : getPlayer2Losses()) + lossesIncrement;
    }

    /**
     * Same column choice, plus pending draws.
     */
    public long draws() {
        return (PreferencesManager.getUserId() == getPlayer1() ? getPlayer1Draws() : getPlayer2Draws()) + drawsIncrement;
    }
}
