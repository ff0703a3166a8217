/*
 * Keeps the head-to-head record between the local user and one opponent, as seen from the local
 * user's side. initFromParse copies a ParseObject's counters into the fields and looks up both
 * players in the supplied user cache. It then sets amPlayer1 by matching the saved user id against
 * player1. The getters use amPlayer1 to swap the player1 and player2 fields, formatting scores as
 * money and question counts as plain numbers. updateHistory adds one finished game to the
 * in-memory win, loss or draw counter.
 */
package com.aldazo.quemquersermilionario.lib.objetos.multiplayer;

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.parse.ParseObject;

import java.util.HashMap;

public class History {

	private RankingUser player1 = null;
	private RankingUser player2 = null;
	
	private long wins = 0;
	private long losses = 0;
	private long draws = 0;
	
	private long bestScorePlayer1 = 0;
	private long bestScorePlayer2 = 0;
	
	private long totalScorePlayer1 = 0;
	private long totalScorePlayer2 = 0;
	
	private long correctQuestionsPlayer1 = 0;
	private long correctQuestionsPlayer2 = 0;
	
	private long wrongQuestionsPlayer1 = 0;
	private long wrongQuestionsPlayer2 = 0;
	
	private ParseObject parseObject = null;
	
	private boolean amPlayer1 = true;
	
	/**
	 * Returns null when either player key is absent or anything throws. For example, a player1 id
	 * that is not in cachedUsers leaves player1 null, so getID() throws and the catch returns
	 * null. A player2 id missing from the cache does not throw and leaves player2 null. Absent
	 * counter keys default to 0.
	 */
	public static History initFromParse(ParseObject parseObject, HashMap<Long, RankingUser> cachedUsers) {
		try {
			History h = new History();
			//garantir que esta correto
			if(!parseObject.containsKey("player1") || !parseObject.containsKey("player2"))
				return null;
			
			h.parseObject = parseObject;
			
			h.player1 = cachedUsers.get(parseObject.getLong("player1"));
			// Any local id other than player1's makes this false, so the local user is then
			// treated as player2.
			h.amPlayer1 = PreferencesManager.getUserId() == h.player1.getID(); 
			
			h.player2 = cachedUsers.get(parseObject.getLong("player2"));
			 
			
			// Wins, losses and draws are read only for the local user's side. With amPlayer1
			// false, wins comes from "player2Wins" and losses from "player2Losses".
			h.wins = parseObject.containsKey(h.amPlayer1 ? "player1Wins" : "player2Wins") 
					? parseObject.getLong(h.amPlayer1 ? "player1Wins" : "player2Wins") : 0;
			h.losses = parseObject.containsKey(h.amPlayer1 ? "player1Losses" : "player2Losses") 
					? parseObject.getLong(h.amPlayer1 ? "player1Losses" : "player2Losses") : 0;
			h.draws = parseObject.containsKey(h.amPlayer1 ? "player1Draws" : "player2Draws") 
					? parseObject.getLong(h.amPlayer1 ? "player1Draws" : "player2Draws") : 0;
			
			h.bestScorePlayer1 = parseObject.containsKey("player1BestScore") ? parseObject.getLong("player1BestScore") : 0;
			h.bestScorePlayer2 = parseObject.containsKey("player2BestScore") ? parseObject.getLong("player2BestScore") : 0;
			
			h.totalScorePlayer1 = parseObject.containsKey("player1TotalPoints") ? parseObject.getLong("player1TotalPoints") : 0;
			h.totalScorePlayer2 = parseObject.containsKey("player2TotalPoints") ? parseObject.getLong("player2TotalPoints") : 0;
			
			h.correctQuestionsPlayer1 = parseObject.containsKey("player1CorrectQuestions") ? parseObject.getLong("player1CorrectQuestions") : 0;
			h.correctQuestionsPlayer2 = parseObject.containsKey("player2CorrectQuestions") ? parseObject.getLong("player2CorrectQuestions") : 0;
			
			h.wrongQuestionsPlayer1 = parseObject.containsKey("player1WrongQuestions") ? parseObject.getLong("player1WrongQuestions") : 0;
			h.wrongQuestionsPlayer2 = parseObject.containsKey("player2WrongQuestions") ? parseObject.getLong("player2WrongQuestions") : 0;
			
			return h;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public RankingUser getMe() {
		return amPlayer1 ? player1 : player2;
	}
	
	public RankingUser getOpponent() {
		return amPlayer1 ? player2 : player1;
	}
	
	public long getMyWins() {
		return wins;
	}
	
	/**
	 * In a two-player record the opponent's wins are the local user's losses. Draws are kept
	 * separately and are not exposed here.
	 */
	public long getOpponentWins() {
		return losses;
	}
	
	public String getMyTotalPoints() {
		return Utils.getFormatedMoneyForDisplay(amPlayer1 ? totalScorePlayer1 : totalScorePlayer2);
	}
	
	public String getOpponentTotalPoints() {
		return Utils.getFormatedMoneyForDisplay(amPlayer1 ? totalScorePlayer2 : totalScorePlayer1);
	}
	
	public String getMyBestGameScore() {
		return Utils.getFormatedMoneyForDisplay(amPlayer1 ? bestScorePlayer1 : bestScorePlayer2);
	}
	
	public String getOpponentBestGameScore() {
		return Utils.getFormatedMoneyForDisplay(amPlayer1 ? bestScorePlayer2 : bestScorePlayer1);
	}
	
	public String getMyCorrectQuestions() {
		return Utils.formatNumber(amPlayer1 ? correctQuestionsPlayer1 : correctQuestionsPlayer2);
	}
	
	public String getOpponentCorrectQuestions() {
		return Utils.formatNumber(amPlayer1 ? correctQuestionsPlayer2 : correctQuestionsPlayer1);
	}
	
	public String getMyIncorrectQuestions() {
		return Utils.formatNumber(amPlayer1 ? wrongQuestionsPlayer1 : wrongQuestionsPlayer2);
	}
	
	public String getOpponentIncorrectQuestions() {
		return Utils.formatNumber(amPlayer1 ? wrongQuestionsPlayer2 : wrongQuestionsPlayer1 );
	}
	
	/**
	 * A null winner counts as a draw; otherwise the winner's id is compared with getMe(). Only the
	 * fields change here; parseObject is not written.
	 */
	public void updateHistory(Game game) {
		RankingUser winer = game.getWinner();
		if(winer == null) {
			draws++;
		} else if(winer.getID() == getMe().getID()) {
			wins++;
		} else {
			losses++;
		}
	}
	
}
