/*
 * Assembles the body of a sync request from local records. The constructor stores the user and
 * device objects as they are and turns games, history, event progress, lifelines and orders into
 * their post forms through each type's companion build method; question stats and likes are built
 * only when includeQuestions is true, using the shared getQuestion function. Fields are written
 * under the JSON keys in their SerializedName annotations, and language goes to PostData.
 */
package pt.synotor.api.nodes.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import pt.synotor.api.models.IEventProgress;
import pt.synotor.api.models.IGame;
import pt.synotor.api.models.IHistory;
import pt.synotor.api.models.ILifeline;
import pt.synotor.api.models.IOrder;
import pt.synotor.api.models.IQuestionRating;
import pt.synotor.api.models.IQuestionStatsAPI;
import pt.synotor.api.nodes.post.DevicePostObject;
import pt.synotor.api.nodes.post.GamesPostObject;
import pt.synotor.api.nodes.post.HistoryPostObject;
import pt.synotor.api.nodes.post.LifelinePostObject;
import pt.synotor.api.nodes.post.OrderPostObject;
import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import pt.synotor.api.nodes.post.UserPostObject;
import pt.synotor.api.nodes.specialevent.EventPostObject;
import pt.synotor.api.nodes.stats.LikeInnerPostObject;
import pt.synotor.api.nodes.stats.QuestionStatsInnerPostObject;

/**
 * Extends PostData, which receives language through the constructor's first call.
 */
public final class SyncDataPostObject extends PostData {
    @SerializedName("user")
    private UserPostObject user;
    @SerializedName("device")
    private DevicePostObject device;
    @SerializedName("games")
    private List<GamesPostObject> games;
    @SerializedName("history")
    private List<HistoryPostObject> history;
    @SerializedName("events")
    private List<EventPostObject> events;
    /**
     * The field is lifelines but the JSON key is the singular lifeline.
     */
    @SerializedName("lifeline")
    private List<LifelinePostObject> lifelines;
    @SerializedName("orders")
    private List<OrderPostObject> orders;
    /**
     * Written under the key extra; the constructor does no null check on extraInfo, so it may be
     * null.
     */
    @SerializedName("extra")
    private String extraInfo;
    /**
     * Null unless includeQuestions was true; the setters for questions and likes also accept null,
     * matching that state.
     */
    @SerializedName("questions")
    private List<QuestionStatsInnerPostObject> questions;
    @SerializedName("likes")
    private List<LikeInnerPostObject> likes;

    /**
     * Takes the interface lists as bounded wildcards, so lists of any implementing type can be
     * passed without first converting them.
     */
    public SyncDataPostObject(
            boolean includeQuestions,
            String language,
            UserPostObject user,
            DevicePostObject device,
            List<? extends IGame> games,
            List<? extends IHistory> history,
            List<? extends ILifeline> lifelines,
            List<? extends IOrder> orders,
            List<? extends IEventProgress> eventProgress,
            List<? extends IQuestionStatsAPI> questionStats,
            List<? extends IQuestionRating> questionLikes,
            Function1 getQuestion,
            String extraInfo
    ) {
        super(language);
        // Every argument except includeQuestions and extraInfo is null-checked, questionStats,
        // questionLikes and getQuestion included, so callers must pass them even when
        // includeQuestions is false.
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(user, "user");
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(games, "games");
        Intrinsics.checkNotNullParameter(history, "history");
        Intrinsics.checkNotNullParameter(lifelines, "lifelines");
        Intrinsics.checkNotNullParameter(orders, "orders");
        Intrinsics.checkNotNullParameter(eventProgress, "eventProgress");
        Intrinsics.checkNotNullParameter(questionStats, "questionStats");
        Intrinsics.checkNotNullParameter(questionLikes, "questionLikes");
        Intrinsics.checkNotNullParameter(getQuestion, "getQuestion");
        this.user = user;
        this.device = device;
        // Each list goes through its own builder, in the order games, history, events, lifelines,
        // orders, and each builder receives the caller's list directly.
        this.games = GamesPostObject.Companion.build(games);
        this.history = HistoryPostObject.Companion.build(history);
        // The eventProgress parameter is stored as events and written under the key events.
        this.events = EventPostObject.Companion.build(eventProgress);
        this.lifelines = LifelinePostObject.Companion.build(lifelines);
        this.orders = OrderPostObject.Companion.build(orders);
        this.extraInfo = extraInfo;
        // With includeQuestions false both fields stay null; with true, questionStats and
        // questionLikes are each built with the same getQuestion.
        if (includeQuestions) {
            this.questions = QuestionStatsInnerPostObject.Companion.build(questionStats, getQuestion);
            this.likes = LikeInnerPostObject.Companion.build(questionLikes, getQuestion);
        }
    }

    public final DevicePostObject getDevice$api_release() {
        return this.device;
    }

    public final List<EventPostObject> getEvents$api_release() {
        return this.events;
    }

    public final String getExtraInfo$api_release() {
        return this.extraInfo;
    }

    public final List<GamesPostObject> getGames$api_release() {
        return this.games;
    }

    public final List<HistoryPostObject> getHistory$api_release() {
        return this.history;
    }

    public final List<LifelinePostObject> getLifelines$api_release() {
        return this.lifelines;
    }

    public final List<LikeInnerPostObject> getLikes$api_release() {
        return this.likes;
    }

    public final List<OrderPostObject> getOrders$api_release() {
        return this.orders;
    }

    public final List<QuestionStatsInnerPostObject> getQuestions$api_release() {
        return this.questions;
    }

    public final UserPostObject getUser$api_release() {
        return this.user;
    }

    /**
     * The setters for user and device reject null, as do the list setters for events, games,
     * history, lifelines and orders.
     */
    public final void setDevice$api_release(DevicePostObject device) {
        Intrinsics.checkNotNullParameter(device, "<set-?>");
        this.device = device;
    }

    public final void setEvents$api_release(List<EventPostObject> events) {
        Intrinsics.checkNotNullParameter(events, "<set-?>");
        this.events = events;
    }

    /**
     * Accepts null, unlike most setters here.
     */
    public final void setExtraInfo$api_release(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final void setGames$api_release(List<GamesPostObject> games) {
        Intrinsics.checkNotNullParameter(games, "<set-?>");
        this.games = games;
    }

    public final void setHistory$api_release(List<HistoryPostObject> history) {
        Intrinsics.checkNotNullParameter(history, "<set-?>");
        this.history = history;
    }

    public final void setLifelines$api_release(List<LifelinePostObject> lifelines) {
        Intrinsics.checkNotNullParameter(lifelines, "<set-?>");
        this.lifelines = lifelines;
    }

    /**
     * No null check, so likes can be set back to the null state left when includeQuestions is
     * false.
     */
    public final void setLikes$api_release(List<LikeInnerPostObject> likes) {
        this.likes = likes;
    }

    public final void setOrders$api_release(List<OrderPostObject> orders) {
        Intrinsics.checkNotNullParameter(orders, "<set-?>");
        this.orders = orders;
    }

    /**
     * Like setLikes, this accepts null; setting one of questions and likes does not touch the
     * other.
     */
    public final void setQuestions$api_release(List<QuestionStatsInnerPostObject> questions) {
        this.questions = questions;
    }

    public final void setUser$api_release(UserPostObject user) {
        Intrinsics.checkNotNullParameter(user, "<set-?>");
        this.user = user;
    }
}
