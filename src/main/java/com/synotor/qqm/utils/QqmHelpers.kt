package com.synotor.qqm.utils

import android.content.Context
import android.widget.TextView

import com.bumptech.glide.Glide
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser
import com.aldazo.quemquersermilionario.lib.db.DBAdapter
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.db.models.Achievement
import com.synotor.qqm.managers.db.models.Stat
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.migration.MigrationPrefsManager
import com.synotor.qqm.managers.notifications.SpecialPopUpManager
import com.synotor.qqm.supers.App

import java.io.InputStream
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.ranges.IntRange

import org.json.JSONArray
import org.json.JSONObject
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.resId
import pt.synotor.walkmebase.views.extended.LetterImageView


public inline fun checkMigration() {
    // Runs only until the migration flag is saved. A failure anywhere inside is printed and
    // swallowed, leaving the flag unset.
    if (!PreferencesManager.getSavedValueBooleanNoEnc("user_prefs_user_did_migrate_user_v7.1", false)){
        try {
            val photoJSON = org.json.JSONObject("{}")

            val photo = MigrationPrefsManager.getUserPhoto()

            // A legacy photo counts as social when it is the literal "facebook", a graph URL, or
            // empty while a Facebook id is still stored.
            if(photo == "facebook" || photo.contains("graph.facebook.com")
                    || (photo == "" && MigrationPrefsManager.getUserFacebookId() != "")) {
                photoJSON.put("type", "social")
                photoJSON.put("value", "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", MigrationPrefsManager.getUserFacebookId()))
            }else if(photo != "") {
                photoJSON.put("type", "avatar")
                photoJSON.put("value", photo.replace("quizit_", ""))
            }else{
                photoJSON.put("type", "letters")
                photoJSON.put("value", "")
            }

            PreferencesManager.setTotalPointsWeek(MigrationPrefsManager.getUserScoreWeek())

            val user = User()
            user.photo = photoJSON

            // -1 marks a legacy install without an account id. Such a user gets blank identity
            // fields and can send questions by default.
            if(MigrationPrefsManager.getUserId() != -1L){
                user.id = MigrationPrefsManager.getUserId()
                user.name = MigrationPrefsManager.getSavedValue("", "user_prefs_user_name_" + MigrationPrefsManager.getLanguageShort()) as String? ?: ""
                user.email = MigrationPrefsManager.getSavedValue("", "user_prefs_user_email_" + MigrationPrefsManager.getLanguageShort()) as String? ?: ""
                user.facebookId = MigrationPrefsManager.getUserFacebookId()
                user.authType = if (user.facebookId == "") "simple" else "facebook"
                user.authPicture = if (user.facebookId != "") "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", user.facebookId) else ""
                user.authId = user.facebookId
                user.canSendQuestions = if (MigrationPrefsManager.getSavedValue(false, "user_prefes_user_can_send_questions" + MigrationPrefsManager.getLanguageShort()) as Boolean) "yes" else "no"
            }else{
                user.id = -1L
                user.name = ""
                user.email = ""
                user.facebookId = ""
                user.authType = "simple"
                user.authPicture = ""
                user.authId = ""
                user.canSendQuestions = "yes"
            }

            val achievements = MigrationPrefsManager.getSavedValue("[]", "user_prefs_user_achievements_" + MigrationPrefsManager.getLanguageShort()) as String
            val a = try {
                org.json.JSONArray(achievements)
            } catch (e: Exception) {
                e.printStackTrace()
                org.json.JSONArray()
            }
            val newAchievements = ArrayList<Int>(a.length())
            for(i in 0 until a.length()){
                newAchievements.add(a.getInt(i))
            }
            user.achievements = newAchievements.map { Achievement(it.toLong()) }

            // Unlike the other legacy keys, this one has no language suffix. A malformed array
            // leaves the friends list empty instead of aborting the migration.
            val friends = MigrationPrefsManager.getSavedValue("[]", "user_prefs_user_added_friends_") as String
            val newFriends = ArrayList<Int>()
            try {
                val f = org.json.JSONArray(friends)
                for(i in 0 until f.length()){
                    newFriends.add(f.getInt(i))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            user.friends = newFriends

            User.lockHistory = false
            //ADD GOLD
            user.goldBars = 0L

            // A legacy account with a negative id and zero score gets only the 250 starting bars.
            // Every other account gets 250 plus 100 per saved extra lifeline. goldBars was just
            // reset to 0, so it adds nothing here. Example: 3 extra lifelines give 250 + 0 + 300 =
            // 550.
            if(MigrationPrefsManager.getUserId() < 0 && MigrationPrefsManager.getUserScore() == 0L) {
                user.addGold(250L, "START: GOLD BONUS")
                if(PreferencesManager.getSavedValueBooleanNoEnc("pref_new_user", true)) {
                    SpecialPopUpManager.isNewUser = true
                }
            } else {
                user.addGold(250L + user.goldBars + 100 * (MigrationPrefsManager.getSavedValue(0L, "user_prefs_user_extra_lifelines") as Number).toLong(), "MIGRATION")
            }

            user.boughtVipPack = if (MigrationPrefsManager.getSavedValue(false, "user_prefs_is_premium") as Boolean) "yes" else "no"

            App.UserDB().userDao().insert(user)
            PreferencesManager.setUserId(user.id)

            //creating stats
            var stat: Stat
            // The row with category -2 holds the all-category totals. The same -2 is passed to the
            // legacy question counters.
            stat = Stat()
            stat.userId = user.id
            stat.categoryId = -2L
            stat.score = MigrationPrefsManager.getUserScore()
            stat.time = MigrationPrefsManager.getUserTime()
            stat.timeBestScore = MigrationPrefsManager.getUserTimeBestScore()
            stat.totalSuggestedQuestions = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_question_factory_suggested_questions_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalApprovedQuestions = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_question_factory_approved_questions_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalRejectedQuestions = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_question_factory_rejected_questions_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalGamesPerfect = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_won_million_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalTimeGamesPerfect = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_won_million_time_trial_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalLostFirstQuestion = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_lost_first_question_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalLostLastQuestion = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_lost_last_question_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalRatedQuestions = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_rated_questions_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.bestGameScore = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_best_game_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalGames = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_total_games_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalQuestions = MigrationPrefsManager.getQuestionsTotal(-2L)
            stat.totalQuestionsCorrect = MigrationPrefsManager.getRightAnswersTotal(-2L)
            stat.totalMultiplayerDraws = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_total_multiplayer_draws_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalMultiplayerWins = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_total_multiplayer_wins_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalMultiplayerLosses = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_total_multiplayer_losses_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalPodiumFirstPlace = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_podium_first_place_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalPodiumSecondPlace = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_podium_second_place_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            stat.totalPodiumThirdPlace = (MigrationPrefsManager.getSavedValue(0L, "user_prefs_stats_podium_third_place_" + MigrationPrefsManager.getLanguageShort()) as Number).toLong()
            App.UserDB().statDao().insert(stat)

            // Creates rows for categories 1 to 9. Only 1 to 6 have legacy question counts, so 7 to
            // 9 keep the Stat defaults.
            for(c in 0 until 9){
                stat = Stat()
                stat.userId = user.id
                stat.categoryId = (c + 1).toLong()
                if(c + 1L in 1..6) {
                    stat.totalQuestions = MigrationPrefsManager.getQuestionsTotal(c + 1L)
                    stat.totalQuestionsCorrect = MigrationPrefsManager.getRightAnswersTotal(c + 1L)
                }
                App.UserDB().statDao().insert(stat)
            }

            val legacyDB = DBAdapter(BaseApp.context)
            legacyDB.open()
            legacyDB.close()

            // The migration flag is written only after every insert succeeded. Any exception above
            // skips this line, so the whole block runs again on the next call.
            PreferencesManager.saveValueBooleanNoEnc("user_prefs_user_did_migrate_user_v7.1", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

public inline fun RankingSimpleUser.setSelfToView(context: Context, nameView: TextView?, pointsView: TextView?, photoView: LetterImageView?, customPoints: String? = null) {
    val myScoreId = App.user.id
    val userScoreId = this.getId()
    // An entry without an id is never treated as the current user.
    val isMe = userScoreId != null && myScoreId == userScoreId

    nameView?.let {
        // The current user sees the localized "you" label instead of a name only while not logged
        // in.
        val name = if (isMe && !PreferencesManager.hasLogin()) localize(R.string.you) else this.name
        Utils.calculateNameSize(it, name)
    }

    pointsView?.let {
        val points = customPoints ?: formatPoints(this.score ?: 0L, false)
        it.text = points
    }

    photoView?.let {
        // Other users' social pictures always load. The current user's loads only with a
        // non-simple login, and otherwise falls through to avatar or letters.
        if((!isMe || PreferencesManager.hasSocialLogin()) && (getAvatarType() == "social" || getAvatarType() == "facebook")) {
            // Glide failures are swallowed, leaving the view with whatever it showed before.
            try {
                Glide.with(context)
                        .load(authPicture?.replace("http:", "https:") ?: "")
                        .placeholder(R.drawable.img_default_user)
                        .circleCrop()
                        .into(photoView)
            } catch (e: Exception){}
        } else if(getAvatarType() == "avatar" && getAvatarUrl() != "") {
            photoView.setImageResource(resId(getAvatarUrl(), "drawable"))
        } else if(getAvatarType() == "letters" && getAvatarUrl() != "") {
            Utils.setLetters(this.getId(), getAvatarUrl(), photoView)
        } else if((!isMe || PreferencesManager.hasLogin()) && getAvatarType() == "") {
            Utils.setLetters(this.getId(), getAvatarUrl(), photoView)
        } else {
            // Fallback letters come from the localized "you" string.
            Utils.setLetters(this.getId(), localize(R.string.you), photoView)
        }
    }
}

public inline fun RankingSimpleUser.cards(): ArrayList<Int> {
    val cards = ArrayList<Int>()
    extra?.let { e ->
        try {
            val json = JSONObject(e)
            (json.opt("purchased") as? JSONObject)?.let { purchased ->
                (purchased.opt("cards") as? JSONArray)?.let { jsonArray ->
                    for(i in 0 until jsonArray.length()) {
                        val card = jsonArray.getInt(i)
                        // Duplicate card ids are dropped while first-seen order is kept. Malformed
                        // extra JSON yields an empty list.
                        if(!cards.contains(card)) {
                            cards.add(card)
                        }
                    }
                }
            }
        } catch (e: Exception) { }
    }
    return cards
}

public inline fun RankingSimpleUser.getAvatarType(): String {
    var photoJSONObList: JSONObject
    try {
        // A photo that parses as JSON supplies its own type, and "" is returned when the type is
        // missing. A plain legacy string is classified instead. Here a Facebook photo becomes
        // "facebook", while the migration stores "social".
        photoJSONObList = JSONObject(this.photo)
    } catch (e: Exception) {
        photoJSONObList = JSONObject("{}")
        val photo = this.photo ?: ""

        if(photo == "facebook" || photo.contains("graph.facebook.com")) {
            photoJSONObList.put("type", "facebook")
            photoJSONObList.put("value", this.photo?.replace("https://graph.facebook.com/", "")?.replace("http://graph.facebook.com/", "")?.replace("://graph.facebook.com/", "")?.replace("/picture?type=large", "")?.replace("/picture", "")?: "")
        }else if(photo != "") {
            photoJSONObList.put("type", "avatar")
            photoJSONObList.put("value", photo.replace("quizit_", ""))
        }else{
            photoJSONObList.put("type", "letters")
            photoJSONObList.put("value", "")
        }
    }
    return if(photoJSONObList.has("type")) photoJSONObList.getString("type") else ""
}

public inline fun RankingSimpleUser.getAvatarUrl(): String {
    var photoJSONObList: JSONObject
    try {
        photoJSONObList = JSONObject(this.photo)
    } catch (e: Exception) {
        photoJSONObList = JSONObject("{}")
        val photo = this.photo ?: ""

        if(photo == "facebook" || photo.contains("graph.facebook.com")) {
            photoJSONObList.put("type", "facebook")
            photoJSONObList.put("value", this.photo?.replace("https://graph.facebook.com/", "")?.replace("http://graph.facebook.com/", "")?.replace("://graph.facebook.com/", "")?.replace("/picture?type=large", "")?.replace("/picture", "") ?: "")
        }else if(photo != "") {
            photoJSONObList.put("type", "avatar")
            photoJSONObList.put("value", photo.replace("quizit_", ""))
        }else{
            photoJSONObList.put("type", "letters")
            photoJSONObList.put("value", "")
        }
    }

    val value = photoJSONObList.optString("value", "")
    when(this.getAvatarType()) {
        "social", "facebook" -> {
            // Social pictures come from authPicture with http upgraded to https, not from the
            // photo value.
            return this.authPicture?.replace("http:", "https:") ?: ""
        }
        "avatar" -> {
            return value.replace("quizit_", "")
        }
    }

    // Other types, letters included, return initials built from the name. "Ana Maria Silva" gives
    // "A S", "Ana" gives "A", and " Ana" gives "" because the first split part is empty.
    val nameParts = (this.name ?: "").split(" ")
    if(nameParts.isNotEmpty() && !nameParts[0].isEmpty()) {
        var name = nameParts[0].substring(0, 1)
        if(nameParts.size > 1 && nameParts[nameParts.size - 1].isNotEmpty()) {
            name += " " + nameParts[nameParts.size - 1].substring(0, 1)
        }
        return name
    }
    return ""
}

/**
 * Mutates the receiver itself to midnight in its own time zone, then returns that instant.
 */
public inline fun Calendar.getMidnight(): Long {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return timeInMillis
}

public inline fun getAchievements(): JSONArray? {
    var ja: JSONArray? = null
    try {
        // Returns null when the asset is missing or not a valid JSON array. The buffer is sized
        // from available().
        val `is`: InputStream = BaseApp.context.getAssets().open("achievements.json")
        val size: Int = `is`.available()
        val buffer = ByteArray(size)
        `is`.read(buffer)
        `is`.close()
        val json = String(buffer, Charset.forName("UTF-8"))
        ja = JSONArray(json)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ja
}

public inline fun getCards(): JSONArray? {
    var ja: JSONArray? = null
    try {
        // Returns null when the asset is missing or not a valid JSON array. The buffer is sized
        // from available().
        val `is`: InputStream = BaseApp.context.getAssets().open("cards.json")
        val size: Int = `is`.available()
        val buffer = ByteArray(size)
        `is`.read(buffer)
        `is`.close()
        val json = String(buffer, Charset.forName("UTF-8"))
        ja = JSONArray(json)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ja
}

public fun String.localizeAndBreak(): String {
    val localized = this.localize()
    // Moves the text after the first space to a new line
    return if (localized.contains(" ")) localized.replaceFirst(" ", "\n") else localized
}

inline fun Random.Default.nextInt(range: IntRange): Int {
    if (range.isEmpty())
        throw IllegalArgumentException("Cannot get random in empty range: $range")

    val start = range.start
    val end = range.endInclusive
    // When end is Int.MAX_VALUE, end + 1 would overflow. The range is then shifted down by one and
    // the result shifted back. Example: 5..MAX_VALUE draws nextInt(4, MAX_VALUE) + 1, which lies
    // in 5..MAX_VALUE.
    return if (end < Int.MAX_VALUE) {
        nextInt(start, end + 1)
    } else if (start > Int.MIN_VALUE) {
        nextInt(start -1 , end) + 1
    } else {
        // Only the full Int range reaches here, where any Int is a valid result.
        return nextInt()
    }
}

fun formatTimeMinutesSecondsMilliseconds(time: Long): String {
    val hundredths: Long = (time + 5L) / 10L
    val minutes: Long = hundredths / 6000L % 60L
    val seconds: Long = hundredths / 100L % 60L
    // Keeps hundredths of a second, not milliseconds, rounding the whole time first. Example:
    // 83456 rounds to 8346 hundredths, giving minutes 1, seconds 23 and 46, so "01:23.46".
    val milli: Int = (hundredths % 100L).toInt()
    return "${if(minutes < 10) "0" else ""}$minutes:${if(seconds < 10) "0" else ""}$seconds.${if(milli < 10) "0" else ""}$milli"
}

fun formatTimeSeconds(time: Long): String {
    // Rounds to the nearest second: 1500 gives "02" and 9499 gives "09".
    val seconds: Int = (time / 1000f).roundToInt()
    return "${if(seconds < 10) "0" else ""}$seconds"
}

fun formatTimeRanking(time: Long): String {
    val days: Long = TimeUnit.MILLISECONDS.toDays(time)
    val hours: Long = TimeUnit.MILLISECONDS.toHours(time) - TimeUnit.MILLISECONDS.toDays(time) * 24L
    val minutes: Long = TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.MILLISECONDS.toHours(time) * 60L
    val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MILLISECONDS.toMinutes(time) * 60L

    // Days and hours are omitted when zero. Example: 90061000 ms is 1 day, 1 h, 1 min, 1 s, giving
    // the localized singular word uppercased and then "01:01:01". 61000 ms gives "01:01".
    return (if(days > 0) "$days ${(if (days == 1L) "day" else "days").localize().toUpperCase(Locale.ENGLISH)} " else "") +
            (if(hours > 0) "${if(hours < 10) "0" else ""}$hours:" else "") +
            "${if(minutes < 10) "0" else ""}$minutes:" +
            "${if(seconds < 10) "0" else ""}$seconds"
}
