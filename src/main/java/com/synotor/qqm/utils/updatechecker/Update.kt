/*
 * Wraps a BankUpdate that has this object as its delegate. Check, database update and stop calls
 * go straight to it, and its callbacks come back through the overrides below. When it reports,
 * hasUpdate is recorded and the answer is passed on with the current showPopUp and the podium
 * list. Nothing here fills that list.
 */
package com.synotor.qqm.utils.updatechecker

import android.app.Activity

import com.aldazo.quemquersermilionario.lib.interfaces.IUpdateTaskDelegate as BankUpdateDelegate
import com.aldazo.quemquersermilionario.lib.task.Update as BankUpdate
import com.synotor.qqm.managers.db.models.Podium

/**
 * v7's check for new questions: v6's (one question bank), telling v7's delegate with the podiums
 * to show alongside (none come with v6's version reply).
 */
class Update(val delegate: IUpdateTaskDelegate?, showPopUp: Boolean) : BankUpdateDelegate {

    interface IUpdateTaskDelegate {
        fun onUpdateExists(hasUpdate: Boolean, showPopUp: Boolean, podiums: ArrayList<Podium>)
        fun onUpdateFinished(success: Boolean)
    }

    /**
     * The constructor's showPopUp is handed to the task once; later changes to the showPopUp
     * property only affect what is passed to the delegate.
     */
    private val update = BankUpdate(this, showPopUp)

    var hasUpdate = false
        private set
    var showPopUp = showPopUp
    val podiums = ArrayList<Podium>()

    fun startUpdateCheck() = update.startUpdateCheck()

    fun startUpdate() = update.startDBUpdate()

    fun stop() = update.stop()

    /**
     * force is dropped here.
     */
    override fun onUpdateExists(exists: Boolean, force: Boolean) {
        hasUpdate = exists
        delegate?.onUpdateExists(exists, showPopUp, podiums)
    }

    override fun onUpdateFinished(success: Boolean) {
        delegate?.onUpdateFinished(success)
    }

    /**
     * A delegate that is not an Activity gives the task null.
     */
    override val activityContext: Activity?
        get() = delegate as? Activity
}
