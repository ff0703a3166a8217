/*
 * Builds a client-side multiplayer challenge from a ParseGame record and a map of known players,
 * then derives the scores, winner, status text and colour for display. initFromParseGame resolves
 * the players, history and both question lists. It also decides whether the game is finished and
 * marks overdue open games cancelled. updateScores recounts scores from the questions. acceptGame
 * and sendToServer write the status and questions back to the ParseGame and report through
 * delegates once the save completes. amPlayer1 decides which side counts as "me" in every
 * per-player getter.
 */
package com.aldazo.quemquersermilionario.lib.objetos.multiplayer;

import android.util.Log;

import com.aldazo.quemquersermilionario.lib.api.ParseManager;
import com.aldazo.quemquersermilionario.lib.api.parse.ParseGame;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.utils.GameManager;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.aldazo.quemquersermilionario.lib.views.lists.multiplayer.MultiplayerItem;
import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game implements MultiplayerItem {

	//ATRIBUTOS
	private History history;
	private RankingUser player1;
	private RankingUser player2;
	/**
	 * Both lists count toward the scores in updateScores and are uploaded to the record
	 * separately.
	 */
	private ArrayList<Question> questions;
	private ArrayList<Question> switchQuestions;
	private ParseGame gameObject;

	/**
	 * True when the locally stored user id equals player1's id; it picks the side used by getMe,
	 * getOpponent, the score getters and the status text.
	 */
	public boolean amPlayer1;

	private String status;
	/**
	 * Expiry time in epoch milliseconds. It defaults to the load time when the record has no
	 * expiry date, so such an open game is normally marked cancelled at once.
	 */
	private long expireAt;

	/**
	 * Derived only in updateScores, from the correct-answer counts.
	 */
	private long player1Score, player2Score;
	private long player1CorrectQuestions, player2CorrectQuestions;
	private long player1IncorrectQuestions, player2IncorrectQuestions;

	private boolean isFinished;

	/**
	 * This can differ from status: an expired open game gets status "cancelled" but keeps its
	 * stored parseStatus, which getStatus, getWinner and the colour still read.
	 */
	private ParseGame.GStatus parseStatus;

	/**
	 * Kept only when no history was built at load, so that getHistory can build one later.
	 */
	HashMap<Long, RankingUser> _players;

	public static Game initFromParseGame(ParseGame pGame, HashMap<Long, RankingUser> allPlayers) {
		try {
			// Without player1 the record cannot be resolved, so null is returned.
			if (!pGame.containsKey("player1")) {
				return null;
			}

			Game game = new Game();
			game.gameObject = pGame;
			// If player1's id is not in allPlayers, player1 is null and the next lines throw,
			// which the catch turns into null.
			game.player1 = allPlayers.get(pGame.getPlayer1());
			Log.e("ids", PreferencesManager.getUserId() + " == " + game.player1.getID());
			game.amPlayer1 = PreferencesManager.getUserId() == game.player1.getID();
			// A missing player2 key is allowed and leaves player2 null, but a player2 id absent
			// from allPlayers rejects the whole game.
			if (pGame.containsKey("player2")) {
				game.player2 = allPlayers.get(pGame.getPlayer2());
				if (game.player2 == null) {
					return null;
				}
			}


			game.history =
					pGame.containsKey("history")
							? History.initFromParse(pGame.getParseObject("history"), allPlayers)
							: null;

			if (game.history == null) {
				game._players = allPlayers;
			}

			// Any unloaded question in either list leaves this true, and the question getters then
			// return empty lists.
			game.isLoadingQuestions = false;
			// amPlayer1 must already be set, because loadQuestions passes it to each question it
			// parses.
			game.questions = loadQuestions(game, pGame.containsKey("questions") ? pGame.getJSONArray("questions") : null);
			game.switchQuestions = loadQuestions(game, pGame.containsKey("switchQuestions") ? pGame.getJSONArray("switchQuestions") : null);

			game.expireAt = pGame.getExpireDate() == null ? System.currentTimeMillis() : pGame.getExpireDate().getTime();
			// With no status key, both forms default to cancelled.
			game.status = pGame.containsKey("status") ? pGame.getStatus().toString() : "cancelled";
			game.parseStatus = pGame.containsKey("status") ? pGame.getStatus() : ParseGame.GStatus.GStatusCancelled;

			// Any status string not listed here leaves isFinished false, so that game goes through
			// the expiry check below.
			switch(game.status) {
				case "waiting":
				case "in_progress":
					game.isFinished = false;
					break;
				case "finished":
				case "rejected":
				case "cancelled":
					game.isFinished = true;
					break;
				default:
					break;
			}

			// An open game whose expiry has passed is shown as finished and cancelled.
			if (!game.isFinished) {
				if (game.timeUntilEndOfChallenge() <= 0) {
					game.isFinished = true;
					game.status = "cancelled";
				}
			}

			// updateScores zeroes the counts that loadQuestions accumulated and rebuilds them,
			// then sets both scores.
			game.updateScores();

			return game;

		}
		catch (Exception e) {
			// Any exception during construction yields null, so callers must skip null games.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * While true, getQuestions and getSwitchQuestions hand out fresh empty lists instead of the
	 * stored ones.
	 */
	public boolean isLoadingQuestions;

	/**
	 * Null entries are skipped. An entry that throws stops parsing but keeps what was read so far.
	 * Each call only adds to isLoadingQuestions; the caller clears it before the first call.
	 */
	private static ArrayList<Question> loadQuestions(Game game, JSONArray jArray) {
		ArrayList<Question> arrayQuestions = new ArrayList<Question>();

		if (jArray != null && jArray.length() > 0) {
			try {
				for (int i = 0 ; i < jArray.length() ; i ++) {
					JSONObject jObj = jArray.getJSONObject(i);

					// A null result skips the entry, so the list can be shorter than the JSON
					// array.
					Question newQuestion = Question.Companion.initFromJSONObject(jObj, game.amPlayer1);

					if (newQuestion != null) {
						if (newQuestion.getHasPlayer1()) {
							// Index 0 counts as correct; any other index of -1 or more counts as
							// incorrect, and indexes below -1 count as neither. For example,
							// indexes 0, 2, -1 and -2 give 1 correct and 2 incorrect.
							boolean answeredCorrectly = newQuestion.getPlayer1AnswerIndex() == 0;
							game.player1CorrectQuestions += answeredCorrectly ? 1 : 0;
							game.player1IncorrectQuestions += !answeredCorrectly && newQuestion.getPlayer1AnswerIndex() >= -1 ? 1 : 0;
						}

						if (newQuestion.getHasPlayer2()) {
							boolean answeredCorrectly = newQuestion.getPlayer2AnswerIndex() == 0;
							game.player2CorrectQuestions += answeredCorrectly ? 1 : 0;
							game.player2IncorrectQuestions += !answeredCorrectly && newQuestion.getPlayer2AnswerIndex() >= -1 ? 1 : 0;
						}

						arrayQuestions.add(newQuestion);

						game.isLoadingQuestions |= !newQuestion.isLoaded();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			arrayQuestions = new ArrayList<>();
		}

		return arrayQuestions;
	}

	//GETTERS SETTERS
	public RankingUser getPlayer1() {
		return this.player1;
	}

	public RankingUser getPlayer2() {
		return this.player2;
	}

	/**
	 * Only a finished game whose stored status is neither in progress nor waiting has a winner.
	 * Equal scores also return null, so null means either no result yet or a draw.
	 */
	public RankingUser getWinner() {
		if (!this.isFinished || this.parseStatus == ParseGame.GStatus.GStatusInProgress || this.parseStatus == ParseGame.GStatus.GStatusWaiting) {
			return null;
		}
		RankingUser user = null;

		if (this.player1Score > this.player2Score) {
			user = player1;
		} else if (this.player1Score == this.player2Score) {
			user = null;
		} else {
			user = player2;
		}

		return user;
	}

	public RankingUser getMe() {
		return amPlayer1 ? player1 : player2;
	}

	/**
	 * Returns null for player1 when no player2 has joined yet.
	 */
	public RankingUser getOpponent() {
		return amPlayer1 ? player2 : player1;
	}

	/**
	 * A list returned while loading is not the stored one, so anything added to it is not kept.
	 */
	public ArrayList<Question> getQuestions() {
		if (isLoadingQuestions) return new ArrayList<>();
		return questions != null ? questions : new ArrayList<Question>();
	}

	public ArrayList<Question> getSwitchQuestions() {
		if (isLoadingQuestions) return new ArrayList<>();
		return switchQuestions != null ? switchQuestions : new ArrayList<Question>();
	}

	public boolean amPlayer1() {
		return this.amPlayer1;
	}

	public ParseGame.GStatus getParseStatus() {
		return this.parseStatus;
	}

	/**
	 * A forfeit reads as a win for player1 and a loss for player2. A finished game compares my
	 * score with the other's. An open game shows the days left, using the singular string when
	 * exactly one day remains.
	 */
	public String getStatus() {
		String str = null;
		int id = 0;
		switch (this.parseStatus) {
			case GStatusForfeit:
				id = amPlayer1 ? R.string.challengeWon : R.string.challengeLose;
				break;
			case GStatusFinished:
				long myScore = amPlayer1 ? this.player1Score : this.player2Score;
				long otherScore = !amPlayer1 ? this.player1Score : this.player2Score;

				if (myScore > otherScore) {
					id = R.string.challengeWon;
				} else if (myScore < otherScore) {
					id = R.string.challengeLose;
				} else {
					id = R.string.challengeDraw;
				}
				break;
			case GStatusWaiting:
			case GStatusInProgress:
				int days = daysToEnd();
				str = App.Companion.getLocalizedString(
						days == 1 ? R.string.day : R.string.days,
						"" + daysToEnd());
				break;
			case GStatusCancelled:
				id = R.string.challengeCancelled;
				break;
			case GStatusRejected:
				id = R.string.challengeRefused;
				break;
			default:
				break;
		}
		// Only the open-game branch builds the text directly; every other branch resolves the
		// chosen resource id here.
		if (str == null)
			str = App.Companion.getLocalizedString(id);
		return str;
	}

	/**
	 * Uses the same win and loss rules as getStatus. A draw and every other status return 0
	 * without looking up any colour resource.
	 */
	public int getStatusColor() {
		int id = 0;

		switch (this.parseStatus) {

			case GStatusForfeit:
				id = amPlayer1 ? R.color.green : R.color.red;
				break;
			case GStatusFinished:
				long myScore = amPlayer1 ? this.player1Score : this.player2Score;
				long otherScore = !amPlayer1 ? this.player1Score : this.player2Score;

				if (myScore > otherScore) {
					id = R.color.green;
				} else if (myScore < otherScore) {
					id = R.color.red;
				}
				break;
			default:
				break;
		}

		if (id > 0) {
			return App.Companion.getMyResources().getColor(id);
		} else {
			return 0;
		}
	}

	/**
	 * Both times are first cut to midnight, so the result counts calendar days, and Math.abs makes
	 * a past expiry positive too. For example, expiry tomorrow at 00:30 and now today at 23:50
	 * give one day.
	 */
	public int daysToEnd() {
		Calendar endCal = toCalendar(expireAt);
		Calendar nowCal = toCalendar(System.currentTimeMillis());
		long endMillis = endCal.getTimeInMillis();
		long nowMillis = nowCal.getTimeInMillis();
		long diff = Math.abs(nowMillis - endMillis);

		// 1000*60*60*24 is 86,400,000, which fits in an int, so the product does not overflow
		// before the division.
		long days = diff / (1000 * 60 * 60 * 24);

		return (int)days;
	}

	// Truncates the timestamp to the start of its day
	private Calendar toCalendar(long timeStamp) {
		// Calendar.getInstance uses the device's default time zone, so day boundaries follow local
		// time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Negative once the expiry has passed; initFromParseGame cancels an open game when this is at
	 * or below zero.
	 */
	public long timeUntilEndOfChallenge() {
		return expireAt - System.currentTimeMillis();
	}

	public ParseGame getParseGame() {
		return this.gameObject;
	}

	/**
	 * For a forfeit, player2 sees the forfeit text instead of a score, matching getStatus treating
	 * a forfeit as player1's win.
	 */
	public String getMyScore() {
		String str = Utils.getFormatedMoneyForDisplay(amPlayer1 ? player1Score : player2Score);
		switch (this.parseStatus) {
			case GStatusForfeit:
				if (!amPlayer1) {
					str = App.Companion.getLocalizedString(R.string.challengeForfeit);
				}
				break;
			default:
				break;
		}
		return str;
	}

	/**
	 * The opponent's score is hidden as "-" while open, rejected or cancelled. For a forfeit,
	 * player1 sees the forfeit text and player2 sees the score.
	 */
	public String getOpponentScore() {
		String str = Utils.getFormatedMoneyForDisplay(amPlayer1 ? player2Score : player1Score);
		switch (this.parseStatus) {
			case GStatusWaiting:
			case GStatusInProgress:
			case GStatusRejected:
			case GStatusCancelled:
				str = "-";
				break;
			case GStatusForfeit:
				if (amPlayer1) {
					str = App.Companion.getLocalizedString(R.string.challengeForfeit);
				}
				break;
			default:
				break;
		}
		return str;
	}

	/* MultiplayerItem */
	int _section = 0;
	public int getSection() {
		return _section;
	}
	public void setSection(int value) {
		_section = value;
	}

	int _position = 0;
	@Override
	public int getPosition() {
		return _position;
	}
	public void setPosition(int value) {
 		_position = value;
	}

	int _type = 0;
	@Override
	public int getType() {
		return _type;
	}
	public void setType(int value) {
		_type = value;
	}

	// ADICIONES
	public interface OnGameAcceptedDelegate {
		void onGameAccepted(boolean status, Game game);
	}

	/**
	 * fetch refreshes the record synchronously and blocks the calling thread. A failed fetch is
	 * only logged, and the check then uses the status already held; only a waiting game can be
	 * accepted or rejected.
	 */
	public boolean checkIfCanAccept() {
		if (gameObject != null) {
			try {
				gameObject.fetch();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return gameObject.getStatus().equals(ParseGame.GStatus.GStatusWaiting);
		}
		return false;
	}

	public void acceptGame(final boolean accepted, final OnGameAcceptedDelegate delegate) {
		// A game that is no longer waiting reports false at once, without saving.
		if (!checkIfCanAccept()) {
			if (delegate != null) {
				delegate.onGameAccepted(false, this);
			}
			return;
		}

		if (gameObject != null) {
			// The record's status changes before the save, but the local parseStatus and status
			// change only after the save succeeds.
			gameObject.setStatus(accepted ? ParseGame.GStatus.GStatusInProgress : ParseGame.GStatus.GStatusRejected);
			gameObject.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						parseStatus = accepted ? ParseGame.GStatus.GStatusInProgress : ParseGame.GStatus.GStatusRejected;
						status = parseStatus.toString();
					}
					if (delegate != null) {
						// The delegate gets true only for a successful acceptance; a successful
						// rejection also reports false.
						delegate.onGameAccepted(e == null && accepted, Game.this);
					}
				}
			});
		}
	}

	public interface OnGameSentToServerDelegate {
		void onGameSentToServer(Game game);
	}
	public void sendToServer(final OnGameSentToServerDelegate delegate) {
		// Scores are recounted before the questions are copied onto the record.
		updateScores();
		if (gameObject != null) {
			Log.e("NumberOfQuestions", "N: " + questions.size());
			gameObject.setQuestions(questions);
			gameObject.setSwitchQuestions(switchQuestions);

			// Only the in-progress to finished transition happens here; a waiting game is uploaded
			// with its status unchanged, and the history is updated only on this transition.
			if (parseStatus == ParseGame.GStatus.GStatusInProgress) {
				gameObject.setStatus(ParseGame.GStatus.GStatusFinished);
				parseStatus = ParseGame.GStatus.GStatusFinished;
				status = parseStatus.toString();
				isFinished = true;

				if (getHistory() != null) {
					getHistory().updateHistory(this);
				}
			}

			gameObject.sendToServer(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (delegate != null) {
						// Scores are recounted again only when a delegate is given. The delegate
						// receives null if the save failed.
						updateScores();
						delegate.onGameSentToServer(e == null ? Game.this : null);
					}


					// After a successful save, the opponent, if any, is sent a push naming the
					// local user and flagged with whether the game is finished.
					if (e == null) {
						if (getOpponent() != null) {
							ParseManager.sendPushWithSenderName(PreferencesManager.getUserName(), getOpponent().getID(), isFinished);
						}
					}
				}
			});
		}
	}

	/**
	 * Adds only the questions not already present by equals, keeps the existing order, then pushes
	 * the merged list to the record.
	 */
	public void setQuestions(ArrayList<Question> newQuestions) {
		getQuestions();
		for (Question question : newQuestions) {
			if (!this.questions.contains(question)) {
				this.questions.add(question);
			}
		}

		if (gameObject != null) {
			gameObject.setQuestions(this.questions);
		}
	}

	/**
	 * Same merge as setQuestions, applied to the switch list.
	 */
	public void setSwitchQuestions(ArrayList<Question> switchQuestions) {
		getSwitchQuestions();
		for (Question question : switchQuestions) {
			if (!this.switchQuestions.contains(question)) {
				this.switchQuestions.add(question);
			}
		}

		if (gameObject != null) {
			gameObject.setSwitchQuestions(this.switchQuestions);
		}
	}

	/**
	 * Returns early while questions is null and leaves the scores as they are. Otherwise the
	 * counts are zeroed and rebuilt over both lists, so repeated calls never double-count.
	 */
	public void updateScores() {
		if (questions == null) return;
		player1Score = player2Score = 0;
		player1CorrectQuestions = player2CorrectQuestions = 0;
		player1IncorrectQuestions = player2IncorrectQuestions = 0;

		for (Question question : questions) {
			if (question.getHasPlayer1()) {
				boolean answeredCorrectly = question.getPlayer1AnswerIndex() == 0;
				player1CorrectQuestions += answeredCorrectly ? 1 : 0;
				player1IncorrectQuestions += !answeredCorrectly && question.getPlayer1AnswerIndex() >= -1 ? 1 : 0;
			}

			if (question.getHasPlayer2()) {
				boolean answeredCorrectly = question.getPlayer2AnswerIndex() == 0;
				player2CorrectQuestions += answeredCorrectly ? 1 : 0;
				player2IncorrectQuestions += !answeredCorrectly && question.getPlayer2AnswerIndex() >= -1 ? 1 : 0;
			}
		}

		// Read without a null check; after initFromParseGame both lists are non-null, because
		// loadQuestions always returns a list.
		for (Question question : switchQuestions) {
			if (question.getHasPlayer1()) {
				boolean answeredCorrectly = question.getPlayer1AnswerIndex() == 0;
				player1CorrectQuestions += answeredCorrectly ? 1 : 0;
				player1IncorrectQuestions += !answeredCorrectly && question.getPlayer1AnswerIndex() >= -1 ? 1 : 0;
			}

			if (question.getHasPlayer2()) {
				boolean answeredCorrectly = question.getPlayer2AnswerIndex() == 0;
				player2CorrectQuestions += answeredCorrectly ? 1 : 0;
				player2IncorrectQuestions += !answeredCorrectly && question.getPlayer2AnswerIndex() >= -1 ? 1 : 0;
			}
		}

		// Scores depend only on the correct-answer counts, which getScoreForLevel maps to an
		// amount; incorrect counts do not affect the score.
		player1Score = GameManager.INSTANCE.getScoreForLevel((int)player1CorrectQuestions);
		player2Score = GameManager.INSTANCE.getScoreForLevel((int)player2CorrectQuestions);
	}

	/**
	 * Builds the history lazily. If the record lacks the history key, it is fetched synchronously
	 * when needed, and a fetch error is only logged. The history is then built with the players
	 * map kept at load.
	 */
	public History getHistory() {
		if (history == null && gameObject != null) {
			if (!gameObject.containsKey("history")) {
				try {
					gameObject.fetchIfNeeded();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (gameObject.containsKey("history")) {
				history = History.initFromParse(gameObject.getParseObject("history"), _players);
			}
		}
		return history;
	}
}
