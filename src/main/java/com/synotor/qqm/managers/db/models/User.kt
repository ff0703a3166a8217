/*
 * A Room entity for the "users" table that holds a player's profile, gold, purchase flags and
 * avatar description. Much of its logic applies only when the record is the signed-in player
 * (App.user): that player's statistics are read from, and created in, the stat DAO, with category
 * -2 as the aggregate row, and purchase flags fall back to InAppManager. Other players get
 * statistics only from memory, and nothing is written for them. Gold changes go through
 * setGoldBars, which logs GoldHistory unless isAppChange or lockHistory suppresses it. addGold
 * sets isAppChange first, so each addition is logged once, with a reason.
 */
package com.synotor.qqm.managers.db.models

import android.content.Context
import android.util.Log
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.bumptech.glide.Glide
import com.synotor.qqm.managers.db.Converters
import com.synotor.qqm.managers.parse.History
import com.synotor.qqm.supers.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.resId
import pt.synotor.walkmebase.views.extended.LetterImageView

@Entity(tableName = "users")
class User {
    companion object {
        @JvmField
        var lockHistory = false
    }

    @PrimaryKey
    var id: Long = -1

    var name = ""
    var facebookId = ""
    var authType = ""

    @JvmField
    var authPicture = ""
    var authId = ""
    var email = ""

    @TypeConverters(Converters::class)
    var photo: JSONObject = JSONObject("{}")

    var level: Long = 1
    /**
     * These flags are strings, and only the exact value "yes" counts as true in the checks below.
     */
    var canSendQuestions = "yes"
    var premium = "no"
    var boughtVipPack = "no"
    var boughtStarterPack = "no"

    @JvmField
    var goldBars: Long = 0
    var notifications: Long = 0
    var notificationsChat: Long = 0

    @Ignore
    var history : History? = null

    @Ignore
    var friends: ArrayList<Int> = ArrayList()

    @Ignore
    var achievements: List<Achievement> = ArrayList()

    @Ignore
    var cards: ArrayList<Card> = ArrayList()

    @Ignore
    var _aggregateStat: Stat? = null

    @Ignore
    var subcategories: List<Subcategory> = ArrayList()

    /**
     * Makes sure the aggregate row (category -2) exists in the database, and only for the
     * signed-in player. For anyone else it returns without touching storage.
     */
    fun buildAggregate() {
        if (this.id != App.user.id) {
            return
        }

        if (App.UserDB().statDao().getStat(this.id, -2) == null) {
            val stat = Stat()
            stat.userId = this.id
            stat.categoryId = -2
            App.UserDB().statDao().insert(stat)
        }
    }

    @Ignore
    var statsHolder: ArrayList<Stat> = ArrayList()

    /**
     * The result is computed once and cached. Other players get a fresh empty Stat, and the
     * signed-in player gets the stored -2 row. The non-null assertion relies on buildAggregate
     * having inserted that row.
     */
    val stats: Stat get() {
        if (_aggregateStat == null) {
            _aggregateStat = if (id != App.user.id) {
                Stat()
            } else {
                buildAggregate()
                App.UserDB().statDao().getStat(id, -2)
            }
        }

        return _aggregateStat!!
    }

    val currentLevel: Long get() {
        return Stats.getLevelForPoints(stats.score, stats.totalGames)
    }

    val currentLevelPoints: Long get() {
        // Every game adds 1000 to the score. For example, score 2500 over 3 games gives 5500.
        return stats.score + (stats.totalGames * 1000L)
    }

    fun getStat(category: Long): Stat {
        // Lookup order for other players: statsHolder first, then the aggregate's QuestionStats,
        // then a zeroed Stat. The zeroed Stat is returned but never saved.
        if (id != App.user.id) {
            var stat: Stat? = statsHolder.find {
                it.categoryId == category
            }

            if (stat == null) {
                stat = _aggregateStat?.QuestionStats?.find {
                    it.categoryId == category
                }

                if (stat == null) {
                    stat = Stat()
                    stat.categoryId = category
                    stat.totalQuestions = 0
                    stat.totalQuestionsCorrect = 0
                }
            }

            return stat
        }

        // For the signed-in player, a missing row is inserted and then read back, so the Stat
        // returned is the stored one.
        var stat = App.UserDB().statDao().getStat(id, category)

        if (stat == null) {
            stat = Stat()
            stat.userId = id
            stat.categoryId = category
            App.UserDB().statDao().insert(stat)
            stat = App.UserDB().statDao().getStat(id, category)
        }

        return stat!!
    }

    /**
     * The stored flag wins. Only for the signed-in player does ownership of the premium pack SKU
     * also count.
     */
    fun isVip(): Boolean {
        if (boughtVipPack != "yes") {
            if (id == App.user.id) {
                return InAppManager.hasInApp(localize(R.string.inAppPremiumPackSku))
            }

            return false
        }

        return true
    }

    /**
     * For the signed-in player, owning any one of the no-ads, starter or premium SKUs counts as
     * having the starter pack.
     */
    fun getHasStarterPack(): Boolean {
        if (boughtStarterPack != "yes") {
            if (id == App.user.id) {
                return InAppManager.hasInApp(localize(R.string.inAppNoAdsSku))
                        || InAppManager.hasInApp(localize(R.string.inAppStarterPackSku))
                        || InAppManager.hasInApp(localize(R.string.inAppPremiumPackSku))
            }

            return false
        }

        return true
    }

    /**
     * Checks the same three SKUs as getHasStarterPack, but starts from the premium flag.
     */
    fun isPremiumBool(): Boolean {
        if (premium != "yes") {
            if (id == App.user.id) {
                return InAppManager.hasInApp(localize(R.string.inAppNoAdsSku))
                        || InAppManager.hasInApp(localize(R.string.inAppStarterPackSku))
                        || InAppManager.hasInApp(localize(R.string.inAppPremiumPackSku))
            }

            return false
        }

        return true
    }

    /**
     * Returns true once billing is fully ready, even when nothing is owned. It only ever sets
     * flags to "yes" and never clears them.
     */
    fun checkPurchases(block: Boolean): Boolean {
        if (InAppManager.isInited && !InAppManager.isIniting && !InAppManager.isConnecting) {
            var toAdd = 0

            if (InAppManager.hasInApp(localize(R.string.inAppPremiumPackSku))) {
                boughtVipPack = "yes"
                premium = "yes"
                toAdd = 1
            }

            if (InAppManager.hasInApp(localize(R.string.inAppStarterPackSku))) {
                boughtStarterPack = "yes"
                premium = "yes"
                toAdd = 1
            }

            if (InAppManager.hasInApp(localize(R.string.inAppNoAdsSku))) {
                premium = "yes"
                toAdd = 1
            }

            // The entity is saved only when at least one owned SKU was found.
            if (toAdd != 0) {
                update()
            }

            return true
        }

        if (block) {
            // Billing is not ready yet: keep retrying in the background until it is
            GlobalScope.launch (Dispatchers.IO) {
                while (!checkPurchases(false)) {
                    synchronized(this) {
                        try {
                            Thread.sleep(250)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        return false
    }

    var isAppChange = false

    /**
     * Waits until no other change is in progress, then records the change and stores the new
     * total. Setting the same value creates no history entry.
     */
    @Synchronized fun setGoldBars(value: Long) {
        if (BaseApp.isDebug()) {
            Log.e("HistoryL", "addGold1")
        }

        while (isChanging) {
            synchronized(isChanging) {
                Thread.sleep(10)
            }
        }

        if (BaseApp.isDebug()) {
            Log.e("HistoryL", "addGold2")
        }

        isChanging = true

        // isAppChange is used up by one call: addGold sets it, and this branch resets it and skips
        // the history entry.
        if (isAppChange) {
            isAppChange = false
        } else if (!lockHistory && goldBars > value) {
            GoldHistory.create(id, goldBars, value, "")
        } else if (!lockHistory && goldBars < value) {
            GoldHistory.create(id, goldBars, value, "")
        }

        goldBars = value

        isChanging = false
    }

    var isChanging = false

    /**
     * The change skips setGoldBars' own history and is logged once with the old and new totals.
     * For example, 100 bars plus 50 gives one entry from 100 to 150.
     */
    fun addGold(value: Long, promoCode: String) {
        // Reading the old total and applying the change under the object lock keeps the old value
        // paired with this change.
        val oldGoldBars = synchronized(this) {
            isAppChange = true
            val old = goldBars
            setGoldBars(goldBars + value)
            old
        }

        if (BaseApp.isDebug()) {
            Log.e("HistoryL", "addGold3")
        }

        var typeOut = promoCode

        // Without a promo code, the call stack is recorded as the reason
        if (typeOut == "") {
            // Each stack frame is added as "class.method: line" on its own line.
            val stackTraceElements = Thread.currentThread().stackTrace

            for (element in stackTraceElements) {
                typeOut += element.className + "." + element.methodName + ": " + element.lineNumber + "\n"
            }
        }

        // A single entry from the old total to the new one. For example, 100 plus 50 is logged as
        // 100 to 150.
        GoldHistory.create(id, oldGoldBars, goldBars, typeOut)

        update()
    }

    /**
     * Writes every stored field of this object to the row with the same id.
     */
    fun update() {
        App.UserDB().userDao().update(this)
    }

    val displayName: String get() {
        // A signed-in player who has no login sees the localized "you" string instead of the
        // stored name.
        var name = name

        if (App.user.id == id) {
            if (!PreferencesManager.hasLogin()) {
                name = localize(R.string.you)
            }
        }

        return name
    }

    /**
     * Each view may be null, and only the views passed in are filled.
     */
    fun setSelfToView(context: Context, textView: TextView?, points: AppCompatTextView?, imageView: LetterImageView?) {
        val isSelf = App.user.id == id

        textView?.let {
            var name = this.name

            if (isSelf) {
                if (!PreferencesManager.hasLogin()) {
                    name = localize(R.string.you)
                }
            }

            name = name.trim()

            // Names of three or more words keep only the first and last word. For example, "Ana
            // Maria Silva" becomes "Ana Silva", while a two-word name is kept unchanged.
            if (name.contains(" ")) {
                val nameSpacei = Regex(" ").split(name)
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                if (nameSpacei.size > 2) {
                    name = nameSpacei[0] + " " + nameSpacei[nameSpacei.size - 1]
                }
            }

            textView.text = name
        }

        points?.text = formatPoints(stats.score, false)

        // Checked in order: a social picture through Glide (for the signed-in player only with a
        // social login), then an avatar drawable, then initials. The localized "you" string is the
        // last resort.
        imageView?.let { letterImageView ->
            if ((!isSelf || PreferencesManager.hasSocialLogin())
                    && (getAvatarType() == "social" || getAvatarType() == "facebook" || getAvatarType() == "facebook")) {
                Glide.with(context).load(getAuthPicture())
                    .placeholder(R.drawable.img_default_user)
                    .circleCrop()
                    .into(letterImageView)
            } else if (getAvatarType() == "avatar" && getAvatarUrl() != "") {
                letterImageView.setImageResource(resId(getAvatarUrl(), "drawable"))
                letterImageView.cornerRadius = 0.0f
            } else if (getAvatarType() == "letters" && getAvatarUrl() != "") {
                Utils.setLetters(id, getAvatarUrl(), letterImageView)
            } else if ((!isSelf || PreferencesManager.hasLogin()) && getAvatarType() == "") {
                Utils.setLetters(id, getAvatarUrl(), letterImageView)
            } else {
                Utils.setLetters(id, localize(R.string.you), letterImageView)
            }
        }
    }

    /**
     * Returns "" when the photo has no "type" key.
     */
    fun getAvatarType(): String {
        var type = ""

        if (photo.has("type")) {
            type = photo.getString("type")
        }

        return type
    }

    /**
     * Rewrites every "http:" to "https:" before the picture is loaded.
     */
    fun getAuthPicture(): String {
        var pic = authPicture

        if (pic.contains("http:")) {
            pic = pic.replace("http:", "https:")
        }

        return pic
    }

    /**
     * Any type other than "avatar", "social" or "facebook", including "letters" and "", falls
     * through to the name initials. For "avatar", the "quizit_" prefix is removed from the value.
     */
    fun getAvatarUrl(): String {
        val photoType = getAvatarType()

        when (photoType) {
            "avatar" -> {
                return photo.optString("value", "").replace("quizit_", "")
            }

            "social", "facebook" -> {
                return getAuthPicture()
            }

            "letters" -> {}
        }

        return getAvatarLetters()
    }

    /**
     * Takes the first letters of the first and last words. For example, "Ana Maria Silva" gives "A
     * S", "Ana" gives "A", and an empty name gives "".
     */
    fun getAvatarLetters(): String {
        var nameLetter = ""

        val nameSplit = name.split(" ")

        if (nameSplit.isNotEmpty() && nameSplit[0].isNotEmpty()) {
            nameLetter = nameSplit[0].substring(0, 1)

            if (nameSplit.size > 1 && nameSplit[nameSplit.size - 1].isNotEmpty()) {
                nameLetter += " " + nameSplit[nameSplit.size - 1].substring(0, 1)
            }
        }

        return nameLetter
    }

    /** The player as v6's screens take one (v6's ProfileActivity shows v7's players). */
    fun toRankingUser(): RankingUser = RankingUser.initFromMap(hashMapOf(
        "id" to id.toInt(), "name" to name, "facebookId" to facebookId, "isPremium" to premium,
        "photo" to if (getAvatarType() == "avatar") getAvatarUrl() else "", "achievements" to ArrayList<HashMap<*, *>>(),
        "stats" to hashMapOf<String, Any>("idUser" to id, "score" to stats.score, "totalGames" to stats.totalGames,
            "bestGameScore" to stats.bestGameScore, "totalMultiplayerWins" to stats.totalMultiplayerWins,
            "totalMultiplayerDraw" to stats.totalMultiplayerDraws, "totalMultiplayerLosses" to stats.totalMultiplayerLosses,
            "questionStats" to ArrayList<HashMap<*, *>>())))

    /**
     * Moves the player's rows to newId: the user row first, then App.user, the stat rows, the
     * aggregate stat, games and orders. The weekly points are read before the move, zeroed during
     * it and restored afterwards.
     */
    fun updateId(newId: Long) {
        val points = PreferencesManager.scoreForWeek()
        PreferencesManager.setTotalPointsWeek(0)

        App.UserDB().userDao().updateId(newId, id)
        App.user.id = newId
        App.UserDB().statDao().updateUserId(newId)

        val stat = stats
        stat.userId = newId
        stat.update()

        App.UserDB().gameDao().login(newId)
        App.UserDB().orderDao().login(newId)

        PreferencesManager.setTotalPointsWeek(points)
    }

    fun setPhotoFromServer(photo: String) {
        try {
            this.photo = JSONObject(photo)
        } catch (e: Exception) {
            val photoJson = JSONObject("{}")

            if (photo == "facebook" || photo.contains("graph.facebook.com")) {
                photoJson.put("type", "facebook")
                photoJson.put("value", photo.replace("https://graph.facebook.com/", "").replace("http://graph.facebook.com/", "").replace("://graph.facebook.com/", "").replace("/picture?type=large", "").replace("/picture", ""))
            } else if (photo != "") {
                photoJson.put("type", "avatar")
                photoJson.put("value", photo.replace("quizit_", ""))
            } else {
                photoJson.put("type", "letters")
                photoJson.put("value", "")
            }

            this.photo = photoJson
        }
    }
    
}
