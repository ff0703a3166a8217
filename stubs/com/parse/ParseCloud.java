// Stand-in for the Parse Android SDK's ParseCloud (com.parse) and for the cloud functions of the
// app's Parse server: each function named by the app runs here over the in-memory store
// (ParseStore) and its result goes to the callback on the main thread. Parse players are the game
// server's users (the same ids): their names, pictures and follows are read from the game server
// stand-in's accounts (a player it does not know is named "Player <id>"). A player's multiplayer
// friends are the players they follow there (the app adds a followed player to its friend list) and
// their Facebook friends. v7's multiplayer games (UserGame), the games players offer (ParseGame)
// and their chat messages (Message, "fromId" to "toId") are read here too; a challenge's questions
// are dealt from the app's own question database (read-only), which the server shares with it.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.GameServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseCloud {
    private static final long DAYS_TO_COMPLETE_GAME = 14;
    private static final int QUESTIONS_PAGE = 100;
    private static final int QUESTIONS_TO_RATE = 12;
    private static final String QUESTIONS_DB = "qqm_questions";
    /** How many of a challenge's 15 questions get difficulty 1, 2, 3, 4 and 5. */
    private static final int[] DIFFICULTIES = {5, 4, 3, 2, 1};

    private interface Function {
        Object call(Map<String, ?> params) throws ParseException;
    }

    private static final Map<String, Function> functions = new HashMap<>();

    static {
        functions.put("getAllData", ParseCloud::getAllData);
        functions.put("joinNewGame", ParseCloud::joinNewGame);
        functions.put("createGameWithUser", ParseCloud::createGameWithUser);
        functions.put("cancelJoin", ParseCloud::cancelJoin);
        functions.put("getUserQuestions", ParseCloud::getUserQuestions);
        functions.put("getRandomQuestionsToRate", ParseCloud::getRandomQuestionsToRate);
        functions.put("sendPush", ParseCloud::sendPush);
        functions.put("getRandomGame", ParseCloud::getRandomGame);
        functions.put("challengeUser", ParseCloud::challengeUser);
        functions.put("getHistory", ParseCloud::getHistory);
        functions.put("getMessages", ParseCloud::getMessages);
        functions.put("getChats", ParseCloud::getChats);
    }

    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, final FunctionCallback<T> callback) {
        Object result = null;
        ParseException error = null;
        try {
            Function function = functions.get(name);
            if (function == null) throw new ParseException(141, "Invalid function: \"" + name + "\"");
            synchronized (ParseStore.class) {
                // In this stub the function runs on the calling thread, under the ParseStore class
                // lock, before this method returns. The Parse SDK runs the call in the background.
                // Only delivery of the callback is deferred here, posted to the main thread as the
                // SDK does. So a caller on the main thread waits for the whole function, including
                // deal's query of the question database.
                result = function.call(params);
            }
        } catch (ParseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ParseException(141, String.valueOf(e));
        }
        final T r = (T) result;
        final ParseException e = error;
        if (callback != null) Parse.post(() -> callback.done(r, e));
    }

    // ---- multiplayer games

    /** The caller's games, the players in them, and the players among the caller's Facebook friends. */
    private static Object getAllData(Map<String, ?> p) {
        long userId = number(p, "userID");
        List<?> friendIds = (List<?>) p.get("friendsIDs");
        ArrayList<ParseObject> games = new ArrayList<>();
        ArrayList<HashMap<String, Object>> users = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        ids.add(userId);
        List<ParseStore.Row> rows = ParseStore.rows("Game");
        Collections.reverse(rows);
        for (ParseStore.Row row : rows) {
            long p1 = number(row.data, "player1");
            Long p2 = row.data.containsKey("player2") ? number(row.data, "player2") : null;
            if (p1 != userId && (p2 == null || p2 != userId)) continue;
            if (!sameLanguage(row, p)) continue;
            games.add(ParseStore.toObject(row));
            if (!ids.contains(p1)) ids.add(p1);
            if (p2 != null && !ids.contains(p2)) ids.add(p2);
        }
        for (long id : ids) users.add(player(id));
        ArrayList<HashMap<String, Object>> friends = new ArrayList<>();
        GameServerStandIn.Account me = account(userId);
        for (long id : players()) {
            HashMap<String, Object> player = player(id);
            boolean followed = me != null && me.getFollows().contains(id);
            if (id != userId && (followed || (friendIds != null && friendIds.contains(player.get("facebookId"))))) friends.add(player);
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("users", users);
        result.put("friends", friends);
        result.put("games", games);
        return result;
    }

    /** Joins the oldest game a random player has played and left open, or opens a new one. */
    private static Object joinNewGame(Map<String, ?> p) {
        long userId = number(p, "userID");
        ParseStore.Row game = null;
        for (ParseStore.Row row : ParseStore.rows("Game")) {
            Object questions = row.data.get("questions");
            if ("waiting".equals(row.data.get("status")) && !row.data.containsKey("player2")
                    && number(row.data, "player1") != userId && sameLanguage(row, p)
                    && questions instanceof JSONArray && ((JSONArray) questions).length() > 0
                    && row.data.get("expireAt") instanceof Date && ((Date) row.data.get("expireAt")).after(new Date())) {
                game = row;
                break;
            }
        }
        if (game != null) {
            game.data.put("player2", userId);
            game.data.put("status", "in_progress");
            game.data.put("history", history(number(game.data, "player1"), userId));
            game.updatedAt = new Date();
        } else {
            game = newGame(userId, null, p.get("language"));
        }
        return gameResult(game);
    }

    private static Object createGameWithUser(Map<String, ?> p) {
        return gameResult(newGame(number(p, "player1ID"), number(p, "player2ID"), p.get("language")));
    }

    /** Player 1 leaving before playing cancels the game; player 2 leaving frees it for someone else. */
    private static Object cancelJoin(Map<String, ?> p) throws ParseException {
        long playerId = number(p, "playerID");
        ParseStore.Row game = ParseStore.row("Game", String.valueOf(p.get("gameID")));
        if (game == null) throw new ParseException(101, "Object not found.");
        if (number(game.data, "player1") == playerId) {
            game.data.put("status", "cancelled");
        } else if (game.data.containsKey("player2") && number(game.data, "player2") == playerId) {
            game.data.remove("player2");
            game.data.remove("history");
            game.data.put("status", "waiting");
        }
        game.updatedAt = new Date();
        return null;
    }

    private static ParseStore.Row newGame(long player1, Long player2, Object language) {
        ParseStore.Row game = ParseStore.insert("Game");
        game.data.put("player1", player1);
        if (player2 != null) {
            game.data.put("player2", player2);
            game.data.put("history", history(player1, player2));
        }
        game.data.put("status", "waiting");
        game.data.put("gameLock", 0);
        if (language != null) game.data.put("language", String.valueOf(language));
        game.data.put("expireAt", new Date(System.currentTimeMillis() + DAYS_TO_COMPLETE_GAME * 24 * 3600 * 1000));
        return game;
    }

    private static HashMap<String, Object> gameResult(ParseStore.Row game) {
        ArrayList<HashMap<String, Object>> players = new ArrayList<>();
        players.add(player(number(game.data, "player1")));
        if (game.data.containsKey("player2")) players.add(player(number(game.data, "player2")));
        HashMap<String, Object> result = new HashMap<>();
        result.put("players", players);
        result.put("game", ParseStore.toObject(game));
        return result;
    }

    /** The History of two players, in either order, made on their first game. */
    private static ParseStore.Pointer history(long a, long b) {
        for (ParseStore.Row row : ParseStore.rows("History")) {
            long p1 = number(row.data, "player1");
            long p2 = number(row.data, "player2");
            if ((p1 == a && p2 == b) || (p1 == b && p2 == a)) return new ParseStore.Pointer("History", row.objectId);
        }
        ParseStore.Row row = ParseStore.insert("History");
        row.data.put("player1", a);
        row.data.put("player2", b);
        return new ParseStore.Pointer("History", row.objectId);
    }

    /** Run after a Game is saved as finished: adds its result to the players' History. */
    static void gameFinished(ParseStore.Row game) {
        Object h = game.data.get("history");
        if (!(h instanceof ParseStore.Pointer) || !game.data.containsKey("player2")) return;
        ParseStore.Row history = ParseStore.row("History", ((ParseStore.Pointer) h).objectId);
        if (history == null) return;
        long[] correct = new long[3];
        long[] wrong = new long[3];
        for (String key : new String[]{"questions", "switchQuestions"}) {
            Object array = game.data.get(key);
            if (!(array instanceof JSONArray)) continue;
            for (int i = 0; i < ((JSONArray) array).length(); i++) {
                JSONObject q = ((JSONArray) array).optJSONObject(i);
                for (int player = 1; q != null && player <= 2; player++) {
                    if (!q.has("player" + player + "Answer")) continue;
                    int answer = q.optInt("player" + player + "Answer");
                    if (answer == 0) correct[player]++;
                    else if (answer >= -1) wrong[player]++;
                }
            }
        }
        long[] score = {0, scoreForLevel((int) correct[1]), scoreForLevel((int) correct[2])};
        addResult(history, number(game.data, "player1"), correct, wrong, score, correct);
    }

    /** Adds a game's result (index 1: the game's player 1, 2: its player 2) to the players' History; the higher "by" wins. */
    private static void addResult(ParseStore.Row history, long gamePlayer1, long[] correct, long[] wrong, long[] score, long[] by) {
        boolean sameOrder = number(history.data, "player1") == gamePlayer1;
        for (int player = 1; player <= 2; player++) {
            String slot = "player" + (sameOrder ? player : 3 - player);
            String outcome = by[player] > by[3 - player] ? "Wins" : by[player] < by[3 - player] ? "Losses" : "Draws";
            add(history, slot + outcome, 1);
            add(history, slot + "TotalPoints", score[player]);
            add(history, slot + "CorrectQuestions", correct[player]);
            add(history, slot + "WrongQuestions", wrong[player]);
            history.data.put(slot + "BestScore", Math.max(number(history.data, slot + "BestScore"), score[player]));
        }
        history.updatedAt = new Date();
    }

    // ---- v7's multiplayer games (UserGame), its players' History and their messages

    /** Run after a v7 UserGame of two players is saved as ended: its result goes to their History (v6's record too). */
    static void userGameEnded(ParseStore.Row game) {
        if (!game.data.containsKey("player2Id") || "local".equals(game.data.get("type"))) return;
        long[] correct = new long[3], wrong = new long[3], score = new long[3];
        for (int player = 1; player <= 2; player++) {
            for (Object answer : list(game.data.get("player" + player + "Answers"))) {
                if (((Number) answer).intValue() == 0) correct[player]++;
                else wrong[player]++;
            }
            for (Object s : list(game.data.get("player" + player + "Scores"))) score[player] = Math.max(score[player], ((Number) s).longValue());
        }
        ParseStore.Pointer h = history(number(game.data, "player1Id"), number(game.data, "player2Id"));
        addResult(ParseStore.row("History", h.objectId), number(game.data, "player1Id"), correct, wrong, score, score);
    }

    /** The games other players have offered (ParseGame) in the caller's language and categories (-1: any), newest first. */
    private static Object getRandomGame(Map<String, ?> p) {
        long userId = number(p, "userId");
        List<?> categories = (List<?>) p.get("categories");
        ArrayList<ParseObject> offers = new ArrayList<>();
        for (ParseStore.Row row : ParseStore.rows("ParseGame")) {
            ParseStore.Row game = ParseStore.row("UserGame", String.valueOf(row.data.get("userGame")));
            boolean anyCategory = categories == null || categories.contains(-1) || categories.contains(((Number) row.data.get("category")).intValue());
            if (game == null || number(row.data, "userId") == userId || !anyCategory || !sameLanguage(game, p)) continue;
            offers.add(0, ParseStore.toObject(row));
        }
        return offers;
    }

    /** A new game of the caller (player 1) against another player, who plays it after them, with its questions dealt. */
    private static Object challengeUser(Map<String, ?> p) {
        ParseStore.Row game = ParseStore.insert("UserGame");
        for (int player = 1; player <= 2; player++) {
            HashMap<String, Object> user = player(number(p, "player" + player + "ID"));
            game.data.put("player" + player + "Id", ((Number) user.get("id")).longValue());
            game.data.put("player" + player + "Name", user.get("name"));
            game.data.put("player" + player + "Photo", user.get("photo"));
        }
        game.data.put("status", "waiting");
        game.data.put("type", "friend");
        if (p.get("language") != null) game.data.put("language", String.valueOf(p.get("language")));
        deal(game);
        return ParseStore.toObject(game);
    }

    /**
     * The game's questions, easiest first, as the app's UserGame.addQuestion writes them, and the
     * categories of the questions. The app's database holds the questions of the language it plays in.
     */
    private static void deal(ParseStore.Row game) {
        JSONArray questions = new JSONArray(), categories = new JSONArray();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Parse.context.getDatabasePath(QUESTIONS_DB).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            for (int difficulty = 1; difficulty <= DIFFICULTIES.length; difficulty++) {
                try (Cursor c = db.rawQuery("SELECT id, originalId, db, question, originalAnswers, category, realCategory FROM questions"
                        + " WHERE difficulty = ? AND image = '' AND sampleUrl = '' ORDER BY RANDOM() LIMIT ?",
                        new String[]{String.valueOf(difficulty), String.valueOf(DIFFICULTIES[difficulty - 1])})) {
                    while (c.moveToNext()) {
                        questions.put(new JSONObject().put("id", c.getLong(0)).put("originalId", c.getLong(1)).put("db", c.getString(2))
                                .put("question", c.getString(3)).put("answers", new JSONArray(c.getString(4)))
                                .put("category", c.getLong(5)).put("realCategory", c.getLong(6)).put("difficulty", difficulty));
                        categories.put(c.getLong(5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
        game.data.put("questions", questions);
        game.data.put("categories", categories);
    }

    /** The caller's History with another player (null before their first game) and that player. */
    private static Object getHistory(Map<String, ?> p) {
        long a = number(p, "userId"), b = number(p, "opponentId");
        HashMap<String, Object> result = new HashMap<>();
        result.put("opponent", player(b));
        for (ParseStore.Row row : ParseStore.rows("History")) {
            long p1 = number(row.data, "player1"), p2 = number(row.data, "player2");
            if ((p1 == a && p2 == b) || (p1 == b && p2 == a)) result.put("history", ParseStore.toObject(row));
        }
        return result;
    }

    /** The messages between the caller and another player, oldest first. */
    private static Object getMessages(Map<String, ?> p) {
        long a = number(p, "userId"), b = number(p, "otherId");
        ArrayList<ParseObject> messages = new ArrayList<>();
        for (ParseStore.Row row : ParseStore.rows("Message")) {
            long from = number(row.data, "fromId"), to = number(row.data, "toId");
            if ((from == a && to == b) || (from == b && to == a)) messages.add(ParseStore.toObject(row));
        }
        return messages;
    }

    /** The caller's conversations, newest first: each other player ("user") and the last message ("lastMessage"). */
    private static Object getChats(Map<String, ?> p) {
        long me = number(p, "userId");
        LinkedHashMap<Long, ParseStore.Row> last = new LinkedHashMap<>();
        for (ParseStore.Row row : ParseStore.rows("Message")) {
            long from = number(row.data, "fromId"), to = number(row.data, "toId");
            if (from != me && to != me) continue;
            long other = from == me ? to : from;
            last.remove(other);
            last.put(other, row);
        }
        ArrayList<HashMap<String, Object>> chats = new ArrayList<>();
        for (Map.Entry<Long, ParseStore.Row> e : last.entrySet()) {
            HashMap<String, Object> chat = new HashMap<>();
            chat.put("user", player(e.getKey()));
            chat.put("lastMessage", ParseStore.toObject(e.getValue()));
            chats.add(0, chat);
        }
        return chats;
    }

    private static void add(ParseStore.Row row, String key, long amount) {
        row.data.put(key, number(row.data, key) + amount);
    }

    /** The prize of a level, read from the app's own levelScore1..15 strings (the game's prize table). */
    private static long scoreForLevel(int level) {
        Context context = Parse.context;
        if (context == null || level < 1 || level > 15) return 0;
        int id = context.getResources().getIdentifier("levelScore" + level, "string", context.getPackageName());
        String digits = id == 0 ? "" : context.getString(id).replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** A player as the app's RankingUser.initFromMap reads it, with the multiplayer record from History. */
    private static HashMap<String, Object> player(long id) {
        long wins = 0, losses = 0, draws = 0;
        for (ParseStore.Row row : ParseStore.rows("History")) {
            for (String slot : new String[]{"player1", "player2"}) {
                if (number(row.data, slot) != id) continue;
                wins += number(row.data, slot + "Wins");
                losses += number(row.data, slot + "Losses");
                draws += number(row.data, slot + "Draws");
            }
        }
        HashMap<String, Object> stats = new HashMap<>();
        stats.put("idUser", id);
        stats.put("totalMultiplayerWins", wins);
        stats.put("totalMultiplayerLosses", losses);
        stats.put("totalMultiplayerDraw", draws);
        stats.put("questionStats", new ArrayList<HashMap<String, Object>>());
        GameServerStandIn.Account account = account(id);
        HashMap<String, Object> player = new HashMap<>();
        player.put("id", (int) id);
        player.put("name", account != null && !account.getName().isEmpty() ? account.getName() : "Player " + id);
        player.put("facebookId", account != null && account.getFacebookId() != null ? account.getFacebookId() : "");
        player.put("photo", account != null ? account.getPhoto() : "");
        player.put("isPremium", account != null ? account.getPremium() : "no");
        player.put("isFacebookFriend", 0);
        player.put("achievements", new ArrayList<HashMap<String, Object>>());
        player.put("stats", stats);
        return player;
    }

    private static GameServerStandIn.Account account(long id) {
        synchronized (GameServerStandIn.INSTANCE) {
            return GameServerStandIn.INSTANCE.getAccounts().get(id);
        }
    }

    /** Every player id the store has seen, in games or installations, and the game server's users. */
    private static List<Long> players() {
        List<Long> ids = new ArrayList<>(ParseStore.pushPlayers);
        synchronized (GameServerStandIn.INSTANCE) {
            for (long id : GameServerStandIn.INSTANCE.getAccounts().keySet()) if (!ids.contains(id)) ids.add(id);
        }
        for (ParseStore.Row row : ParseStore.rows("Game")) {
            for (String slot : new String[]{"player1", "player2"}) {
                if (row.data.containsKey(slot) && !ids.contains(number(row.data, slot))) ids.add(number(row.data, slot));
            }
        }
        return ids;
    }

    // ---- question factory

    /**
     * One page (newest first) of the caller's questions, the comments players left on them (a
     * rating saves a report without one) and the caller's counts.
     */
    private static Object getUserQuestions(Map<String, ?> p) {
        long userId = number(p, "userId");
        int page = (int) number(p, "page");
        List<ParseStore.Row> mine = new ArrayList<>();
        int approved = 0, rejected = 0;
        for (ParseStore.Row row : ParseStore.rows("UserQuestion")) {
            if (number(row.data, "userId") != userId) continue;
            mine.add(0, row);
            if ("approved".equals(row.data.get("status"))) approved++;
            if ("rejected".equals(row.data.get("status"))) rejected++;
        }
        ArrayList<ParseObject> questions = new ArrayList<>();
        for (int i = page * QUESTIONS_PAGE; i < mine.size() && i < (page + 1) * QUESTIONS_PAGE; i++) {
            questions.add(ParseStore.toObject(mine.get(i)));
        }
        HashMap<String, ArrayList<ParseObject>> reports = new HashMap<>();
        HashMap<String, String> userNames = new HashMap<>();
        for (ParseStore.Row row : ParseStore.rows("QuestionReport")) {
            Object question = row.data.get("question");
            Object comment = row.data.get("comment");
            if (!(question instanceof ParseStore.Pointer) || !(comment instanceof String) || ((String) comment).isEmpty()) continue;
            String questionId = ((ParseStore.Pointer) question).objectId;
            for (ParseObject q : questions) {
                if (!q.getObjectId().equals(questionId)) continue;
                if (!reports.containsKey(questionId)) reports.put(questionId, new ArrayList<>());
                reports.get(questionId).add(ParseStore.toObject(row));
                long reporter = number(row.data, "userId");
                userNames.put("" + reporter, (String) player(reporter).get("name"));
            }
        }
        HashMap<String, Object> userData = new HashMap<>();
        userData.put("questionFactorySuggestedQuestions", mine.size());
        userData.put("questionFactoryApprovedQuestions", approved);
        userData.put("questionFactoryRejectedQuestions", rejected);
        HashMap<String, Object> result = new HashMap<>();
        result.put("userData", userData);
        result.put("questions", questions);
        result.put("reports", reports);
        result.put("userNames", userNames);
        return result;
    }

    /** Up to 12 pending questions of other players in the caller's language that the caller has not seen. */
    private static Object getRandomQuestionsToRate(Map<String, ?> p) {
        long userId = number(p, "userId");
        List<ParseStore.Row> candidates = new ArrayList<>();
        for (ParseStore.Row row : ParseStore.rows("UserQuestion")) {
            if (!"pending".equals(row.data.get("status")) || number(row.data, "userId") == userId || !sameLanguage(row, p)) continue;
            boolean seen = false;
            Object seenBy = row.data.get("seenBy");
            List<Object> list = new ArrayList<>();
            if (seenBy instanceof List) list.addAll((List<?>) seenBy);
            for (int i = 0; seenBy instanceof JSONArray && i < ((JSONArray) seenBy).length(); i++) list.add(((JSONArray) seenBy).opt(i));
            for (Object id : list) seen |= id instanceof Number && ((Number) id).longValue() == userId;
            if (!seen) candidates.add(row);
        }
        Collections.shuffle(candidates);
        ArrayList<ParseObject> questions = new ArrayList<>();
        for (int i = 0; i < candidates.size() && i < QUESTIONS_TO_RATE; i++) questions.add(ParseStore.toObject(candidates.get(i)));
        return questions;
    }

    // ---- push

    /**
     * Sends the message to the destination player's device. This process is the only device, and it
     * gets the push when its installation names that player now.
     */
    private static Object sendPush(Map<String, ?> p) {
        long destination = number(p, "destinationUserID");
        final Context context = Parse.context;
        boolean named = false;
        for (ParseStore.Row row : ParseStore.rows("_Installation")) named |= number(row.data, "playerID") == destination;
        if (!named || context == null) {
            Log.i("ParseCloud", "sendPush: no device for player " + destination);
            return null;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("alert", p.get("pushMessage"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final Intent intent = new Intent("com.parse.push.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.parse.Data", data.toString());
        Parse.post(() -> context.sendBroadcast(intent));
        return null;
    }

    // ---- helpers

    private static long number(Map<String, ?> map, String key) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).longValue() : v instanceof String ? Long.parseLong((String) v) : 0;
    }

    private static List<?> list(Object v) {
        if (v instanceof List) return (List<?>) v;
        List<Object> list = new ArrayList<>();
        for (int i = 0; v instanceof JSONArray && i < ((JSONArray) v).length(); i++) list.add(((JSONArray) v).opt(i));
        return list;
    }

    private static boolean sameLanguage(ParseStore.Row row, Map<String, ?> p) {
        Object language = row.data.get("language");
        return language == null || p.get("language") == null || language.equals(String.valueOf(p.get("language")));
    }
}
