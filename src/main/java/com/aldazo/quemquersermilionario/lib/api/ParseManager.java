/*
 * Wraps the Parse backend and Facebook Graph friend loading behind static methods. A static
 * initializer sets up Parse from string resources and registers the ParseObject subclasses before
 * any call runs. Cloud function calls for multiplayer data, duels, user questions and pushes each
 * send a parameter map that includes language and os, and report back through a small delegate
 * interface or a SaveCallback. Friend data lives in static fields shared by check, the getUser...
 * methods, buildUserFriends and LoadUserFriendsTask. The task fills friend ids and names, and
 * buildUserFriends merges them with ranking players into sorted friend and invitable lists.
 */
package com.aldazo.quemquersermilionario.lib.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.aldazo.quemquersermilionario.lib.api.parse.ParseGame;
import com.aldazo.quemquersermilionario.lib.api.parse.ParseHistory;
import com.aldazo.quemquersermilionario.lib.api.parse.ParseQuestionReport;
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.objetos.ParseUser;
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.views.lists.friends.FriendsListItem;
import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseManager {

    private static final boolean DEBUG = false;
    public static final int DAYS_TO_COMPLETE_DUEL = 14;

    static {
        // Runs once, when the class is first loaded. Java never repeats a static initializer, so
        // this Parse setup is attempted at most once per class load.
        init();
    }

    /**
     * Callback waiting for the running friend load. Each getter that receives a non-null callback
     * overwrites it, so only the most recent one runs when the load ends.
     */
    static Runnable _callback = null;
    /**
     * Comma-joined Facebook friend ids. LoadUserFriendsTask makes its Graph requests only while
     * this is null, and check resets it so the next load fetches again.
     */
    static String _friendsStr = null;
    /**
     * Facebook ids of the user's friends. buildUserFriends and joinNewGameWithPlayer use it to
     * flag players as Facebook friends, and with it null every such flag is false.
     */
    static ArrayList<String> _friendsIds = null;
    /**
     * Maps Facebook id to friend name. buildUserFriends removes the ids of friends who already
     * play, so the entries left over become invitable friends. Removed entries stay removed for
     * later calls.
     */
    static HashMap<String, String> _userNames = null;
    static ArrayList<FriendsListItem> _userFriends = null;
    static ArrayList<FriendsListItem> _userInvitableFriends = null;
    static ArrayList<FriendsListItem> _userFBInvitableFriends = null;
    /**
     * Keeps a second LoadUserFriendsTask from starting. It is set before the task is executed and
     * cleared in onPostExecute or either onCancelled.
     */
    public static boolean isCurrentlyLoadingFriends = false;
    /**
     * True from the start of getMultiPlayerDataForPlayer until complete has handed the result to
     * the delegate.
     */
    public static boolean isLoadingGames = false;

    /**
     * User id that the cached friend data belongs to. -1000 is the start value, so the first check
     * with a real stored id always reloads. registerUserIDForRemoteNotifications treats the same
     * value as having no player id.
     */
    public static long privateUserId = -1000;


    /**
     * Same as check(Runnable) with no callback to notify.
     */
    public static void check() {
        check(null);
    }


    /**
     * Acts only when the stored user id differs from the cached one. Friend ids, the id string,
     * the friend names and all friend lists are dropped before reloading.
     */
    public static void check(Runnable callback) {
        long userId = PreferencesManager.getUserId();
        if (userId != privateUserId) {
            _friendsIds = null;
            _friendsStr = null;
            _userFriends = null;
            _userInvitableFriends = null;
            _userNames = null;
            _userFBInvitableFriends = null;
            privateUserId = userId;
            // Both _friendsIds and _userNames are now null, so with a Facebook login this starts a
            // new load. Without a login the callback runs at once, and if a load is already
            // running the callback is queued for its end.
            getUserFriends(callback);
        }
    }


    private static void init() {
        Context context = App.Companion.getContext();
        // Parse.Configuration.Builder needs a context, so without one Parse is left uninitialized.
        if (context == null) {
            return;
        }

        Parse.setLogLevel(android.util.Log.VERBOSE);

        // Application id, client key and server URL all come from string resources and are fixed
        // for the process.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(App.Companion.getMyString(R.string.parseAppId))
                .clientKey(App.Companion.getMyString(R.string.parseClientKey))
                .server(App.Companion.getMyString(R.string.parseServer))
                .build());

        // Registering the subclasses makes Parse return ParseGame, ParseHistory, ParseUserQuestion
        // and ParseQuestionReport instances. The casts in the cloud function callbacks below
        // depend on this.
        ParseObject.registerSubclass(ParseGame.class);
        ParseObject.registerSubclass(ParseHistory.class);
        ParseObject.registerSubclass(ParseUserQuestion.class);
        ParseObject.registerSubclass(ParseQuestionReport.class);
    }


    /**
     * On success users holds the ranking and games the decoded games. On failure both are null and
     * e is non-null.
     */
    public interface OnMultiPlayerDataDownloaded {
        void onMultiPlayerDataDownloaded(ArrayList<RankingUser> users, ArrayList<Game> games, Exception e);
    }

    /**
     * Calls the getAllData cloud function, which answers with "users" (players referenced by the
     * games), "friends" (ranking entries) and "games" (ParseGame objects). Decoding runs in an
     * AsyncTask on SERIAL_EXECUTOR, so the delegate is called on that background thread, not the
     * main thread.
     */
    public static void getMultiPlayerDataForPlayer(long userID, @NonNull ArrayList<String> friendsIds, OnMultiPlayerDataDownloaded delegate) {
        isLoadingGames = true;

        HashMap<String, Object> params = new HashMap<>();
        // Prefixing with an empty string sends the language as a String whatever getLanguageShort
        // returns.
        params.put("language", "" + PreferencesManager.getLanguageShort());
        params.put("userID", userID);
        params.put("friendsIDs", friendsIds);
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("getAllData", params, new FunctionCallback<HashMap<String, ArrayList<?>>>() {
            // Turns the ranking maps into RankingUser objects. A map that yields null or throws is
            // skipped, and the exception is logged. A null list gives a null ranking. The loading
            // flag is cleared even when there is no delegate.
            private void complete(ArrayList<HashMap<String, Object>> maps, ArrayList<Game> games, Exception e) {
                if (delegate != null) {
                    ArrayList<RankingUser> ranking = null;
                    if (maps != null) {
                        ranking = new ArrayList<>();
                        for (HashMap<String, Object> map : maps) {
                            try {
                                RankingUser u = RankingUser.initFromMap(map);
                                if (u != null) ranking.add(u);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    delegate.onMultiPlayerDataDownloaded(ranking, games, e);
                }
                isLoadingGames = false;
            }

            @Override
            public void done(final HashMap<String, ArrayList<?>> result, final ParseException e) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (e == null && result != null) {
                            try {
                                ArrayList<HashMap<String, Object>> players = (ArrayList<HashMap<String, Object>>) result.get("users");
                                ArrayList<HashMap<String, Object>> details = (ArrayList<HashMap<String, Object>>) result.get("friends");

                                ArrayList<ParseGame> gamesArray = (ArrayList<ParseGame>) result.get("games");
                                ArrayList<Game> games = new ArrayList<>();
                                // Lookup by player ID that Game.initFromParseGame uses to attach
                                // player details. If two maps share an ID, the later one wins.
                                HashMap<Long, RankingUser> players2 = new HashMap<>();
                                for (HashMap<String, Object> object : players) {
                                    RankingUser RankingUser = com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser.initFromMap(object);
                                    if (RankingUser != null) {
                                        players2.put(RankingUser.getID(), RankingUser);
                                    }
                                }
                                // A game that initFromParseGame cannot build (returns null) is
                                // dropped from the list instead of failing the whole call.
                                for (ParseGame g : gamesArray) {
                                    Game game = Game.initFromParseGame(g, players2);
                                    if (game != null) {
                                        games.add(game);
                                    }
                                }

                                // The ranking passed on is built from "friends". The "users"
                                // entries serve only as the player lookup for games.
                                complete(details, games, null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Any cast or decoding error, including a missing key that makes a
                                // loop iterate over null, ends here with both lists null.
                                complete(null, null, ex);
                                isLoadingGames = false;
                            }
                        } else {
                            if (e != null) e.printStackTrace();
                            // A call with no error but a null result still reaches the delegate as
                            // a failure, through a plain Exception.
                            Exception err = e != null ? e : new Exception();
                            complete(null, null, err);
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });
    }

    /**
     * Receives null when the call fails or returns nothing.
     */
    public interface OnJoinedGame {
        void onJoinedGame(Game game);
    }

    /**
     * Calls joinNewGame for playerID. Every returned player other than playerID is flagged as a
     * Facebook friend if its Facebook id is in the cached _friendsIds. Without cached ids, every
     * flag is false.
     */
    public static void joinNewGameWithPlayer(final long playerID, final OnJoinedGame delegate) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("language", "" + PreferencesManager.getLanguageShort());
        params.put("userID", playerID);
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("joinNewGame", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                if (e == null && result != null) {
                    ArrayList<HashMap<String, Object>> players = (ArrayList<HashMap<String, Object>>) result.get("players");
                    ParseGame pGame = (ParseGame) result.get("game");
                    HashMap<Long, RankingUser> players2 = new HashMap<>();

                    for (HashMap<String, Object> object : players) {
                        RankingUser RankingUser = com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser.initFromMap(object);
                        if (RankingUser != null) {
                            // The player's own entry keeps whatever Facebook friend state
                            // initFromMap gave it.
                            if (RankingUser.getID() != playerID) {
                                RankingUser.setIsFacebookFriend(_friendsIds != null && _friendsIds.contains(RankingUser.getFacebookId()));
                            }
                            players2.put(RankingUser.getID(), RankingUser);
                        }
                    }

                    if (delegate != null) {
                        // The ParseGame and the player lookup become one Game. Any null that
                        // initFromParseGame returns is passed on unchanged.
                        delegate.onJoinedGame(Game.initFromParseGame(pGame, players2));
                    }
                } else {
                    if (e != null) e.printStackTrace();
                    if (delegate != null) delegate.onJoinedGame(null);
                }
            }
        });
    }

    public interface OnNewGameCreated {
        void onNewGameCreated(Game game);
    }

    /**
     * Calls createGameWithUser for the two players. Only the player2ID entry gets isFacebookFreind
     * from the caller. Other entries keep the value set by initFromMap.
     */
    public static void createNewGameWithPlayer(final long player1ID, final long player2ID, final boolean isFacebookFreind, final OnNewGameCreated delegate) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("language", "" + PreferencesManager.getLanguageShort());
        params.put("player1ID", player1ID);
        params.put("player2ID", player2ID);
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("createGameWithUser", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                if (e == null && result != null) {
                    ArrayList<HashMap<String, Object>> players = (ArrayList<HashMap<String, Object>>) result.get("players");
                    ParseGame pGame = (ParseGame) result.get("game");
                    HashMap<Long, RankingUser> players2 = new HashMap<>();

                    for (HashMap<String, Object> object : players) {
                        RankingUser RankingUser = com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser.initFromMap(object);
                        if (RankingUser != null) {
                            if (RankingUser.getID() == player2ID) {
                                RankingUser.setIsFacebookFriend(isFacebookFreind);
                            }
                            players2.put(RankingUser.getID(), RankingUser);
                        }
                    }

                    if (delegate != null) {
                        delegate.onNewGameCreated(Game.initFromParseGame(pGame, players2));
                    }
                } else {
                    if (e != null) e.printStackTrace();
                    if (delegate != null) delegate.onNewGameCreated(null);
                }
            }
        });
    }


    /**
     * Calls cancelJoin and ignores both the result and any error. The caller gets no confirmation.
     */
    public static void cancelJoinWithPlayer(long playerID, @NonNull String gameID) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("language", "" + PreferencesManager.getLanguageShort());
        params.put("playerID", playerID);
        params.put("gameID", gameID);
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("cancelJoin", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
            }
        });
    }


    public interface OnGetQuestions {
        void onGetQuestions(ArrayList<ParseUserQuestion> questions);
    }

    /**
     * Fetches one page of the user's own submitted questions. Before calling the delegate, it
     * stores the suggested, approved and rejected counts from "userData" in preferences. The
     * server sends them as Integer and they are widened to long. With a null delegate nothing is
     * parsed or stored.
     */
    public static void getMyQuestions(final int page, final OnGetQuestions delegate) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("language", PreferencesManager.getLanguageShort());
        params.put("userId", PreferencesManager.getUserId());
        params.put("page", page);
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("getUserQuestions", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {

                if (e != null) {
                    if (delegate != null) {
                        delegate.onGetQuestions(null);
                    }
                } else {
                    if (delegate != null) {
                        HashMap<String, Object> result = (HashMap<String, Object>) o;

                        HashMap<String, Object> userData = (HashMap<String, Object>) result.get("userData");
                        PreferencesManager.setUserSuggestedQuestions(((Integer) userData.get("questionFactorySuggestedQuestions")).longValue());
                        PreferencesManager.setUserApprovedQuestions(((Integer) userData.get("questionFactoryApprovedQuestions")).longValue());
                        PreferencesManager.setUserRejectedQuestions(((Integer) userData.get("questionFactoryRejectedQuestions")).longValue());

                        ArrayList<ParseUserQuestion> questions = (ArrayList<ParseUserQuestion>) result.get("questions");
                        HashMap<String, ArrayList<ParseQuestionReport>> reports = (HashMap<String, ArrayList<ParseQuestionReport>>) result.get("reports");
                        HashMap<String, String> userNames = (HashMap<String, String>) result.get("userNames");

                        // sync report with questions
                        for (ParseUserQuestion question : questions) {
                            // Reports are keyed by question objectId. Report user ids are looked
                            // up as strings, so userId 42 reads userNames["42"]. Reports with no
                            // name entry keep their current name.
                            ArrayList<ParseQuestionReport> questionReports = reports.get(question.getObjectId());
                            if (questionReports != null) {
                                for (ParseQuestionReport report : questionReports) {
                                    if (userNames != null && userNames.get("" + report.getUserId()) != null) {
                                        report.setUserName(userNames.get("" + report.getUserId()));
                                    }
                                }
                                // Names are set before the reports are attached, so the question
                                // receives them already filled.
                                question.addReports(questionReports);
                            }
                        }

                        delegate.onGetQuestions(questions);
                    }
                }
            }
        });
    }


    /**
     * Builds a new ParseUserQuestion in "pending" status with zero votes. User id and language
     * come from preferences, and saveCallback receives the result of the background save.
     */
    public static void sendNewQuestion(String question, String correctAnswer, String wrongAnswer1, String wrongAnswer2, String wrongAnswer3, int category, SaveCallback saveCallback) {
        ParseUserQuestion newQuestion = new ParseUserQuestion();
        newQuestion.setQuestion(question);
        newQuestion.setCorrectAnswer(correctAnswer);
        newQuestion.setWrongAnswer1(wrongAnswer1);
        newQuestion.setWrongAnswer2(wrongAnswer2);
        newQuestion.setWrongAnswer3(wrongAnswer3);
        newQuestion.setCategory(category);
        newQuestion.setUserId(PreferencesManager.getUserId());
        newQuestion.setLanguage(PreferencesManager.getLanguageShort());
        newQuestion.setStatus("pending");
        newQuestion.put("totalVotes", 0);
        newQuestion.put("approvedVotes", 0);
        newQuestion.put("rejectedVotes", 0);

        newQuestion.saveInBackground(saveCallback);
    }


    /**
     * Records a rating for a question. When userLikedOrDisliked is true, the like or dislike
     * counter is not incremented again and only a new report is added. The increment stays local
     * until question.saveInBackground at the end.
     */
    public static void rateQuestion(ParseUserQuestion question, boolean userLikedOrDisliked, boolean isLiked, String commentString, ArrayList<Integer> commentTypes, SaveCallback saveCallback) {
        if (!userLikedOrDisliked) {
            question.increment(isLiked ? "likes" : "dislikes", 1);
        }

        // The report is created by class name, not through the ParseQuestionReport subclass, and
        // links to the question as a pointer.
        ParseObject newReport = ParseObject.create("QuestionReport");
        newReport.put("comment", commentString);
        newReport.put("question", question);
        // Comment type codes are stored as a JSON array. For example, [1, 3] is saved as that
        // array.
        newReport.put("type", new JSONArray(commentTypes));
        newReport.put("userId", PreferencesManager.getUserId());

        // saveEventually queues the report and retries when the network is available. Its outcome
        // never reaches saveCallback, which reports only the question save.
        newReport.saveEventually();

        question.saveInBackground(saveCallback);
    }


    /**
     * Calls getRandomQuestionsToRate and casts the raw result straight to a list of
     * ParseUserQuestion, which relies on the subclass registration in init. Any error gives the
     * callback null.
     */
    public static void getRandomQuestionsToRate(final OnGetQuestions callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("language", PreferencesManager.getLanguageShort());
        params.put("userId", PreferencesManager.getUserId());
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("getRandomQuestionsToRate", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {

                if (e != null) {
                    if (callback != null) {
                        callback.onGetQuestions(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onGetQuestions((ArrayList<ParseUserQuestion>) o);
                    }
                }
            }
        });
    }


    /**
     * Stores the language on the device installation and subscribes it to the "global" push
     * channel. A subscribe failure is only logged.
     */
    public static void registerForRemoteNotifications() {
        // Save our current installation
        ParseInstallation.getCurrentInstallation().put("language", PreferencesManager.getLanguageShort());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        try {
            ParsePush.subscribeInBackground("global");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void registerUserIDForRemoteNotifications(final long userID) {
        // -1000 is the same "no user" value that privateUserId starts with. The playerID field is
        // removed so pushes aimed at a player no longer match this device.
        if (userID == -1000) {
            ParseInstallation.getCurrentInstallation().remove("playerID");
        } else {
            ParseInstallation.getCurrentInstallation().put("playerID", userID);
        }
        // Save our current installation
        ParseInstallation.getCurrentInstallation().put("language", PreferencesManager.getLanguageShort());
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }


    /**
     * Asks the sendPush cloud function to notify destinationPlayerID. The message is localized on
     * this device with senderName filled in. isChallenge picks pushChallengeComplete, otherwise
     * pushReceivedChallenge. The result is ignored.
     */
    public static void sendPushWithSenderName(@NonNull String senderName, long destinationPlayerID, boolean isChallenge) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("language", "" + PreferencesManager.getLanguageShort());
        params.put("destinationUserID", destinationPlayerID);
        params.put("pushMessage", App.Companion.getLocalizedString(isChallenge ? R.string.pushChallengeComplete : R.string.pushReceivedChallenge, senderName));
        params.put("os", "Android");

        ParseCloud.callFunctionInBackground("sendPush", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
            }
        });
    }

    /**
     * Becomes true once buildUserFriends has run with a non-null player list, and false again
     * after check resets the cache for a new user.
     */
    public static boolean hasFriends() {
        return _userFriends != null;
    }

    /**
     * Returns the cached friend list at once, which may be null. With a Facebook login, no running
     * load and missing ids or names, it starts LoadUserFriendsTask and the callback runs when that
     * task ends. If a load is already running, the callback waits for it. Otherwise the callback
     * runs right away on the caller's thread.
     */
    public static ArrayList<FriendsListItem> getUserFriends(Runnable callback) {
        if (callback != null) _callback = callback;
        if (!isCurrentlyLoadingFriends && (_friendsIds == null || _userNames == null) && PreferencesManager.hasFacebookLogin()) {
            isCurrentlyLoadingFriends = true;
            new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!isCurrentlyLoadingFriends && callback != null) {
            // Cleared before running so a later onPostExecute does not run the same callback a
            // second time.
            _callback = null;
            callback.run();
        }

        return _userFriends;
    }


    /**
     * Same loading logic as getUserFriends. Returns the invitable list, which buildUserFriends
     * builds from friends who don't play and from Graph invitable friends.
     */
    public static ArrayList<FriendsListItem> getUserInvitableFriends(Runnable callback) {
        if (callback != null) _callback = callback;
        if (!isCurrentlyLoadingFriends && (_friendsIds == null || _userNames == null) && PreferencesManager.hasFacebookLogin()) {
            isCurrentlyLoadingFriends = true;
            new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!isCurrentlyLoadingFriends && callback != null) {
            _callback = null;
            callback.run();
        }

        return _userInvitableFriends;
    }


    /**
     * Same loading logic as getUserFriends. Returns the Facebook friend ids published by
     * LoadUserFriendsTask.
     */
    public static ArrayList<String> getUserFriendIds(Runnable callback) {
        if (callback != null) _callback = callback;
        if (!isCurrentlyLoadingFriends && (_friendsIds == null || _userNames == null) && PreferencesManager.hasFacebookLogin()) {
            isCurrentlyLoadingFriends = true;
            new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!isCurrentlyLoadingFriends && callback != null) {
            _callback = null;
            callback.run();
        }

        return _friendsIds;
    }


    /**
     * Rebuilds both friend lists from ranking players. A null players list leaves the previous
     * lists untouched. Each player becomes a ParseUser in _userFriends, and its Facebook id is
     * removed from _userNames. Example: _userNames {a: Ann, b: Bob} with player b gives Bob in
     * _userFriends and Ann as invitable with playerID -1.
     */
    public static void buildUserFriends(ArrayList<RankingUser> players) {
        if (players != null) {
            _userFriends = new ArrayList<>();
            _userInvitableFriends = new ArrayList<>();
            for (RankingUser RankingUser : players) {
                try {
                    String fID = RankingUser.getFacebookId();

                    ParseUser pUser = new ParseUser();
                    pUser.playerID = RankingUser.getID();
                    pUser.name = RankingUser.getName();


                    pUser.photoUrl = RankingUser.getUser().getPhoto();
                    pUser.userObject = RankingUser;
                    pUser.isPremium = RankingUser.getIsPremium();

                    // Only players whose Facebook id is in the cached friend ids count as Facebook
                    // friends. Other players are still listed as friends.
                    pUser.isFacebookFriend = _friendsIds != null && _friendsIds.contains(fID);

                    _userFriends.add(pUser);
                    if (_userNames != null && _userNames.containsKey(fID)) {
                        _userNames.remove(fID);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (_userNames != null && _userNames.size() > 0) {
                for (Map.Entry<String, String> entry : _userNames.entrySet()) {
                    ParseUser pUser = new ParseUser();
                    pUser.playerID = -1;
                    pUser.tempFacebookID = entry.getKey();
                    pUser.name = entry.getValue();
                    // The picture URL is built by putting the Facebook id into the placeholder of
                    // a Graph picture URL template.
                    pUser.photoUrl = "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", entry.getKey());
                    pUser.isPremium = false;
                    pUser.isInvitable = true;

                    _userInvitableFriends.add(pUser);
                }
            }

            if (_userFriends == null) _userFriends = new ArrayList<>();
            // Sorts by name, ignoring case. Every item must be a ParseUser with a non-null name,
            // or the cast or compareToIgnoreCase throws.
            Collections.sort(_userFriends, new Comparator<FriendsListItem>() {
                public int compare(FriendsListItem o1, FriendsListItem o2) {
                    return ((ParseUser) o1).name.compareToIgnoreCase(((ParseUser) o2).name);
                }
            });

            if (_userInvitableFriends == null) _userInvitableFriends = new ArrayList<>();
            // Invitable friends from the Graph request are appended before sorting, so both
            // sources end up in one alphabetical list.
            if (_userFBInvitableFriends != null) _userInvitableFriends.addAll(_userFBInvitableFriends);
            Collections.sort(_userInvitableFriends, new Comparator<FriendsListItem>() {
                public int compare(FriendsListItem o1, FriendsListItem o2) {
                    return ((ParseUser) o1).name.compareToIgnoreCase(((ParseUser) o2).name);
                }
            });

        }
    }


    /**
     * Fetches Facebook friends and invitable friends with two blocking Graph requests on a pool
     * thread. The results are held in instance fields and copied into the static cache in
     * onPostExecute on the main thread.
     */
    private static class LoadUserFriendsTask extends AsyncTask<String, Integer, ArrayList<String>> {

        /**
         * Counts finished Graph callbacks. It reaches 2 only after both requests have answered,
         * even with empty or failed responses.
         */
        int isLoadingFriendsString = 0;
        ArrayList<String> _friends;
        ArrayList<ParseUser> _invitable;
        HashMap<String, String> _userMap = new HashMap<>();

        public LoadUserFriendsTask() {
            super();
        }

        /**
         * Runs the friends request and then the invitable friends request. executeAndWait blocks
         * until each one completes, and each callback adds one to the counter.
         */
        private void loadFriendsString() {
            isLoadingFriendsString = 0;

            GraphRequest fRequest = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                    if (jsonArray != null) {
                        _friends = new ArrayList<>();
                        _friendsStr = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject friend = jsonArray.getJSONObject(i);
                                // Builds the comma list without a leading comma. Ids 7, 8, 9 give
                                // "7", then "7,8", then "7,8,9".
                                _friendsStr = "" + _friendsStr + (_friendsStr.equals("") ? "" : ",") + friend.optString("id");
                                _friends.add(friend.optString("id"));
                                // The same id keys the name map, which later supplies names for
                                // invitable friends.
                                _userMap.put(friend.optString("id"), friend.optString("name"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    isLoadingFriendsString++;
                }
            });
            Bundle parameters = new Bundle();
            // Asks for up to 5000 friends. The callback reads only this single response.
            parameters.putInt("limit", 5000);
            fRequest.setParameters(parameters);
            fRequest.executeAndWait();

            GraphRequest rInvitableFreinds = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/invitable_friends",
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            try {
                                JSONObject jsonObject = response.getJSONObject();
                                if (jsonObject != null) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    if (jsonArray != null) {
                                        _invitable = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject friend = jsonArray.getJSONObject(i);

                                            ParseUser pUser = new ParseUser();
                                            pUser.playerID = -1;
                                            pUser.tempFacebookID = friend.optString("id");
                                            pUser.name = friend.optString("name");
                                            try {
                                                // The photo URL is taken only when the nested
                                                // picture.data.url path exists. Otherwise photoUrl
                                                // keeps the ParseUser default.
                                                if (friend.has("picture") && friend.getJSONObject("picture").has("data") && friend.getJSONObject("picture").getJSONObject("data").has("url")) {
                                                    pUser.photoUrl = friend.getJSONObject("picture").getJSONObject("data").getString("url");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            pUser.isInvitable = true;
                                            _invitable.add(pUser);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isLoadingFriendsString++;
                        }
                    }

            );
            Bundle params = new Bundle();
            // Requests names plus a picture scaled to the pixel width of the
            // image_height_smallmedium dimension.
            params.putString("fields", "name,picture.width(" + App.Companion.getMyResources().getDimensionPixelSize(R.dimen.image_height_smallmedium) + ")");
            params.putInt("limit", 5000);
            rInvitableFreinds.setParameters(params);
            rInvitableFreinds.executeAndWait();
        }


        /**
         * Loads only when no friend string is cached yet. Otherwise it returns _friends, which is
         * still null on a new task, so onPostExecute publishes no ids. It then waits up to 20
         * one-second rounds for both callbacks: if they finish within 3 seconds the loop ends
         * early, and if not it returns null after about 20 seconds.
         */
        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            try {
                if (_friendsStr == null) {
                    loadFriendsString();

                    int count = 20;
                    while (isLoadingFriendsString < 2) {
                        synchronized (this) {
                            // wait requires holding the monitor, hence the synchronized block.
                            // Nothing in this class calls notify, so each round lasts the full
                            // second.
                            this.wait(1000);
                        }

                        count--;
                        if (count <= 0) {
                            break;
                        }
                    }

                    // Returns null when the friends request produced no array or a callback never
                    // finished. The counter is reset, but _friends and _invitable keep whatever
                    // was parsed and are still used by onPostExecute.
                    if (_friendsStr == null || isLoadingFriendsString < 2) {
                        isLoadingFriendsString = 0;
                        return null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                // After an exception, no friend ids are published. Invitable friends gathered
                // before the failure can still be.
                _friends = null;
            }
            return _friends;
        }

        /**
         * Clears the flag so a later getter can start a new load. Any waiting _callback is left in
         * place for that load.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isCurrentlyLoadingFriends = false;
        }

        @Override
        protected void onCancelled(ArrayList<String> strings) {
            super.onCancelled(strings);
            isCurrentlyLoadingFriends = false;
        }

        /**
         * Publishes ids and names together. Once both are non-null, the getters stop starting new
         * loads. If _friends is null, the previously cached ids and names remain.
         */
        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            if (_friends != null) {
                _friendsIds = _friends;
                _userNames = _userMap;
            }
            if (_invitable != null) {
                if (_userInvitableFriends == null) _userInvitableFriends = new ArrayList<>();
                if (_userFBInvitableFriends == null) _userFBInvitableFriends = new ArrayList<>();
                if (_invitable == null) {
                    _userInvitableFriends = null;
                    _userFBInvitableFriends = null;
                } else {
                    // The list's contents are replaced, not appended to, so repeated loads do not
                    // duplicate invitable friends. buildUserFriends merges them into
                    // _userInvitableFriends.
                    _userFBInvitableFriends.clear();
                    _userFBInvitableFriends.addAll(_invitable);
                }
            }

            isCurrentlyLoadingFriends = false;
            // Runs on the main thread. _callback holds only the last callback registered and is
            // cleared before it runs, so it runs once.
            Runnable callback = _callback;
            _callback = null;
            if (callback != null) callback.run();
        }
    }
}
