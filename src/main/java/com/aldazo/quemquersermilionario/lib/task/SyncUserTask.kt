/*
 * Refreshes the signed-in user's profile from the server, then sends queued question stats, which
 * are deleted from the queue only after a successful sync. All the work is in syncUserStats.
 * doInBackground calls it, but it is public and can be invoked directly. It returns a two-element
 * array holding the success flag and the SyncObject, which may be null. onPostExecute passes that
 * pair to the delegate when one was given; the no-argument constructor leaves none, so the result
 * is dropped.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.parse.ParseInstallation
import pt.synotor.api.apis.UserAPI
import org.json.JSONObject
import pt.synotor.api.nodes.sync.SyncObject

class SyncUserTask : AsyncTask<String, Int, Array<Any?>> {

    // delegates
    private var _delegate: ISyncTaskDelegate? = null

    constructor()

    constructor(delegate: ISyncTaskDelegate) {
        _delegate = delegate
    }

    fun syncUserStats(): Array<Any?> {
        // sync user stats
        var syncObject: SyncObject? = null
        var success = false
        // With a stored user id of -1000, no server call is made and success stays false, but
        // question stats are still sent afterwards.
        if (PreferencesManager.getUserId() != -1000L) {
            // sync user stats online
            syncObject = UserAPI.api().sync()
            try {
                if (syncObject?.data != null) {
                    // Online stats are reset whenever the response has data, before any field is
                    // copied.
                    Stats.resetOnlineStats()

                    //  sync user name
                    PreferencesManager.setUserName(syncObject.data!!.name)

                    if (syncObject.data?.photo != null) {
                        // has external photo
                        PreferencesManager.setUserPhoto(syncObject.data!!.photo!!)
                    }

                    // sync user account id
                    PreferencesManager.setUserId(syncObject.data!!.id!!)

                    // Each !! in this block throws on a null field. The catch then leaves success
                    // false, since the flag is set only after loginGames, even though the name,
                    // photo or id copied earlier are already saved.
                    PreferencesManager.setIsPremium(syncObject.data!!.isPremium!!)

                    // update stats if necessary
                    val stats = syncObject.data?.stats
                    // An empty stats collection leaves local stats untouched.
                    if (stats != null && !stats.isEmpty()) {
                        // update statistics from what farther was
                        Stats.updateInternalStats(syncObject.data!!.stats)
                    }

                    // get achievements
                    if (syncObject.data?.achievements != null) {
                        // set user achievements
                        PreferencesManager.saveUserAchievements(syncObject.data!!.achievements)
                    }

                    // get extra info
                    if (syncObject.data?.extra != null) {
                        try {
                            // get json object from string
                            val extraJson = JSONObject(syncObject.data!!.extra)
                            if (extraJson.has("canSendQuestions")) {
                                // Only the exact string "yes" gives true; an error while parsing
                                // the extra JSON skips only the remaining extra fields.
                                PreferencesManager.setUserCanSendQuestionsFactory(extraJson.getString("canSendQuestions") == "yes")
                            }
                            if (extraJson.has("extraLives")) {
                                LifelineManager.setLivesFromServer(extraJson.getLong("extraLives"))
                            }
                            if (extraJson.has("friends")) {
                                // get friends array
                                val jArray = extraJson.getJSONArray("friends")
                                // create new user friends
                                val friends = ArrayList<Long>()
                                // Copies the friend ids in order; an empty array stores an empty
                                // list.
                                for (i in 0..jArray.length() - 1) {
                                    friends.add(jArray.getLong(i))
                                }

                                PreferencesManager.setUserAddedFriends(friends)
                            }
                        } catch (ignored: Exception) {
                            ignored.printStackTrace()
                        }

                    }

                    // update player info
                    App.DB().loginGames(PreferencesManager.getUserId())

                    // we have data in success, we logged in
                    success = true

                    // Register my user id to remote notifications
                    // need to register installation to parse

                    // user id
                    ParseInstallation.getCurrentInstallation().put("playerID", PreferencesManager.getUserId())

                    // save installation
                    ParseInstallation.getCurrentInstallation().saveInBackground()
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

        }

        // Send question stats, either review or sync online
        SyncQuestionStatsTask.checkResult(SyncQuestionStatsTask.syncQuestionStats())

        // valid task
        return arrayOf(success, syncObject)
    }

    override fun doInBackground(vararg params: String): Array<Any?> {
        return syncUserStats()
    }

    /**
     * The delegate is kept after this call. A cancelled task skips this method, and with no
     * onCancelled here the delegate then hears nothing. array[1] as? SyncObject gives null when no
     * object came back.
     */
    override fun onPostExecute(array: Array<Any?>) {
        if (_delegate != null) {
            try {
                // calls validate on activity
                _delegate!!.onTaskFinished(array[0] as Boolean, array[1] as? SyncObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
