/*
 * Handles six different click actions with one OnClickListener class, picking the branch by
 * classId and casting the two untyped constructor arguments to the types that branch expects. A
 * classId paired with the wrong argument types fails with a ClassCastException only when the view
 * is clicked, not at construction. The branches close a dialog and start a video, run a snackbar
 * action, pick a category subcategory, open a chat, clear an opponent search, challenge a player,
 * or open a notified game. Several branches hand off to callback objects that finish the work
 * after a game load or a user sync.
 */
package com.synotor.qqm

import android.view.View

import androidx.appcompat.widget.SearchView

import bolts.CancellationToken

import com.google.android.material.snackbar.Snackbar
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.managers.parse.UserWithMessage
import com.synotor.qqm.supers.App
import com.synotor.qqm.tasks.SyncUserTask
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction
import com.synotor.qqm.views.dialogs.SubcategoryUnlockDialog

import kotlin.ResultKt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okio.Segment

import pt.synotor.api.enums.ErrorCode
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.LoadingDialog
import pt.synotor.walkmebase.views.dialogs.VideoNotAvailableDialog

// Shared click listener; classId selects which action runs.
class DebugActivityClickListener(
    private val first: Any,
    private val second: Any,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            // Used by DebugActivityDialogShowListener for the dialog's close button; the dialog is
            // cancelled before the video request, which uses the source "Debug".
            0 -> {
                val dialog = first as VideoNotAvailableDialog
                val activity = second as DebugActivity
                dialog.cancel()
                VideoManager.watchVideo(activity, "Debug", true, true, null)
            }
            1 -> {
                val snackbar = first as Snackbar
                val listener = second as View.OnClickListener
                // The wrapped action runs with the clicked view before the snackbar is dismissed,
                // so the action still sees the snackbar on screen.
                listener.onClick(view)
                snackbar.dispatchDismiss(1)
            }
            2 -> {
                val subcategoryViewHolder = first as CategoriesActivity.SubcategoriesAdapter.ViewHolder
                val activity = second as CategoriesActivity
                activity.apply {
                    val subcategory = subcategoryViewHolder.currentSubcategory
                    // didSelectCategory blocks a nested selection while this block runs; it is
                    // reset at the end of either path, so it does not block later clicks.
                    if (subcategory != null && !didSelectCategory) {
                        didSelectCategory = true
                        val subcategoryId = subcategory.id
                        // Ids are compared as Ints on both sides, so differing numeric types still
                        // match. With no match the subcategory is locked and the unlock dialog
                        // opens instead of a game.
                        if (App.user.subcategories.none { it.toInt() == subcategoryId.toInt() }) {
                            val subcategoryUnlockDialog = SubcategoryUnlockDialog(
                                activity,
                                subcategory,
                                CategoriesActivityDoButtonSubcategoryAction(activity),
                                CategoriesActivityDoButtonPlayAction(
                                    activity,
                                    1
                                )
                            )
                            subcategoryUnlockDialog.showDialog(activity)
                        } else {
                            // Mode and category are stored before GameManager.init is called.
                            ResultKt.setSelectedGameMode(GameModeDialogAction.SUBCATEGORY)
                            ResultKt.setSelectedGameCategory(subcategory.id.toInt())
                            // Any earlier shared loading dialog is hidden first, and errors while
                            // hiding it are ignored, so a stale dialog cannot stop the new one.
                            try {
                                CancellationToken.loadingDialog?.hide(false)
                            } catch (e: Exception) {
                            }
                            val loadingDialog = LoadingDialog(activity)
                            // Storing the new dialog in the shared slot lets the next selection
                            // hide it through the step above.
                            CancellationToken.loadingDialog = loadingDialog
                            loadingDialog.showDialog(activity)
                            GameManager.init(
                                activity,
                                false,
                                false,
                                CategoriesActivityDoButtonPlayCallback(
                                    activity,
                                    1
                                )
                            )
                        }
                        didSelectCategory = false
                    }
                }
            }
            3 -> {
                val activity = first as ChatListActivity
                val userContainer = second as UserWithMessage
                Segment.Companion.play(1, "click", false)
                activity.doButtonOpenChat(userContainer)
            }
            // The search is reset in this order: the flag is cleared, both the autocomplete text
            // and the SearchView query are emptied, the list is searched again with an empty term,
            // then focus and the keyboard are dropped.
            4 -> {
                val activity = first as MultiPlayerSelectOpponentActivity
                val searchAutoComplete = second as SearchView.SearchAutoComplete
                activity.isSearching = false
                Segment.Companion.play(1, "click", false)
                searchAutoComplete.setText("")
                (activity.binding.mFinishedListeners as SearchView).setQuery("", true)
                activity.doSearch("")
                searchAutoComplete.clearFocus()
                (activity.binding.mFinishedListeners as SearchView).clearFocus()
                Utils.closeKeyboard(activity)
            }
            5 -> {
                val activity = first as MultiPlayerSelectOpponentActivity
                val user = second as User
                Segment.Companion.play(1, "click", false)
                val userId = user.id
                // With no connection this branch does nothing: no dialog is shown and no callback
                // runs.
                if (LoadingIndicator.checkConnection(activity)) {
                    val loadingDialog = LoadingDialog(activity)
                    loadingDialog.showDialog(activity)
                    val challengeCallback = MultiPlayerSelectOpponentActivityDoButtonChallengePlayerCallback(
                        userId,
                        loadingDialog,
                        activity
                    )
                    // Sync the user first, unless there is no user or a sync is already running
                    if (App.user.id != -1L && !SyncUserTask.isSyncing) {
                        // The sync runs on Dispatchers.IO in GlobalScope, so it is not tied to the
                        // activity's lifecycle; the challenge callback receives the result.
                        GlobalScope.launch(
                            Dispatchers.IO,
                            block = SyncUserTaskExecuteBlock(challengeCallback, null)
                        )
                    } else {
                        // When the sync is skipped because there is no user (id -1) or a sync is
                        // already running, the callback gets false and the GENERAL_ERROR code.
                        challengeCallback.invoke(false, ErrorCode.GENERAL_ERROR.value())
                    }
                }
            }
            else -> {
                // Handles every classId other than 0 to 5.
                val game = first as UserGame
                val activity = second as NotificationActivity
                Segment.Companion.play(1, "click", false)
                // A game that has not ended or been cancelled, and that this player has not
                // finished, is resumed as multiplayer. A "waiting" game reaches the next branch
                // only when didIFinishTheGame() is true.
                if (game.status != "ended" && game.status != "cancelled" && !game.didIFinishTheGame()) {
                    ResultKt.setSelectedGameMode(GameModeDialogAction.MULTIPLAYER)
                    GameManager.initWithGame(
                        activity,
                        game,
                        "NotificationActivity",
                        false,
                        MainActivityDoButtonLoginCallback(activity, game, 7)
                    )
                } else if (game.status == "waiting") {
                    // Example: a waiting game where this player is not player 1 and has 0 answers
                    // goes to play; any answers or being player 1 opens the summary.
                    if (game.myAnswers.size <= 0 && !game.amPlayer1) {
                        activity.doButtonPlayGame(
                            game,
                            game.myAnswers.size == 0 && !game.amPlayer1
                        )
                    } else {
                        activity.doButtonOpenGameSummary(game)
                    }
                } else {
                    activity.doButtonOpenGameSummary(game)
                }
            }
        }
    }
}
