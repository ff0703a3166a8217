package com.aldazo.quemquersermilionario.lib.task

import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.classes.App
import pt.synotor.api.apis.QuestionAPI

class SyncQuestionStatsTask : AsyncTask<Void?, Void?, Int?>() {
    override fun doInBackground(vararg params: Void?): Int? {
        return syncQuestionStats()
    }

    override fun onPostExecute(integer: Int?) {
        checkResult(integer)
    }

    companion object {
        fun canSync(): Boolean {
            return App.DB().questionStatsCount > 0
        }

        fun syncQuestionStats(): Int {
            if (canSync()) {
                if (QuestionAPI.api().syncQuestionStats()) {
                    // success syncing
                    return 1
                }
            } else {
                if (QuestionAPI.api().review()) {
                    // success reviewing
                    return 2
                }
            }

            return 0
        }

        fun checkResult(result: Int?) {
            // stats synced (1), now we can trash the question stats data; else they stay for the next sync
            // delete questions stat from queue
            if (result == 1) App.DB().deleteFromQuestionStats()
        }
    }
}
