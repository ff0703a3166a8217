/*
 * Lets the player find a multiplayer opponent in one of two ways: a random one through a Parse
 * cloud function, or a friend picked from a list dialog. doPostCreateInit inflates the layout,
 * looks up each required view, builds the binding, wires the three buttons to onClick and
 * registers a receiver that closes the screen; onDestroy unregisters that receiver. A random pick
 * calls "getRandomGame" in the background, and onGetOpponent then opens RandomOpponentDialog or
 * shows a retry toast. Both dialogs report back through onOptionChoosen, which starts the random
 * game or challenges the chosen friend, sometimes after a user sync, and moves to VersusActivity
 * on success. refreshView and onClick read the lateinit binding, so they rely on doPostCreateInit
 * having run first.
 */
package com.synotor.qqm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TableRow
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings
import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.RandomOpponentDialog
import com.aldazo.quemquersermilionario.lib.popup.SelectFriendDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.synotor.qqm.databinding.ActivityMultiplayerTypeBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncUserTask
import com.synotor.qqm.utils.LoadingIndicator
import pt.synotor.api.enums.ErrorCode
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import com.aldazo.quemquersermilionario.lib.api.ParseManager as AppParseManager

/**
 * Its opponent screens are v6's dialogs: the friends list (SelectFriendDialog) to look for an
 * opponent, and the search for a random one (RandomOpponentDialog); this screen is their delegate.
 */
class MultiPlayerSelectTypeActivity : SuperActivity(), View.OnClickListener, SelectFriendDialog.SelectFriendDialogDelegate {

    /**
     * Assigned once in doPostCreateInit; because it is lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMultiplayerTypeBinding

    // Finishes this screen when a "_kill_categories" broadcast arrives
    val broadcastReceiver = object : BroadcastReceiver() {
        // Any intent delivered here closes the screen; the filter registered in doPostCreateInit
        // limits delivery to the package-prefixed kill action.
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Inflated with a null parent and attachToRoot false; the view is attached later by
        // setContentView.
        val view = layoutInflater.inflate(R.layout.activity_multiplayer_type, null, false)

        // Looks up a child view that the layout must contain
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup fails fast, naming the missing resource. The results that are not kept, such
        // as the guidelines and containers, are still looked up, so a layout without them fails
        // here too.
        val backButton = findRequiredView<ImageButton>(R.id.backButton)
        findRequiredView<ConstraintLayout>(R.id.contentContainer)
        findRequiredView<Guideline>(R.id.leftMarginGuideline)
        findRequiredView<Guideline>(R.id.leftMarginGuideline2)
        val loadingProgressBar = findRequiredView<FrameLayout>(R.id.loadingProgressBar)
        val randomOpponentAnimationView = findRequiredView<LottieAnimationView>(R.id.randomOpponentAnimationView)
        val randomOpponentButton = findRequiredView<AppCompatButton>(R.id.randomOpponentButton)
        findRequiredView<ConstraintLayout>(R.id.randomOpponentContainer)
        val randomOpponentTitleTextView = findRequiredView<AppCompatTextView>(R.id.randomOpponentTitleTextView)
        findRequiredView<Guideline>(R.id.rightMarginGuideline)
        findRequiredView<Guideline>(R.id.rightMarginGuideline2)
        val screenTitleTextView = findRequiredView<AppCompatTextView>(R.id.screenTitleTextView)
        val searchOpponentAnimationView = findRequiredView<LottieAnimationView>(R.id.searchOpponentAnimationView)
        val searchOpponentButton = findRequiredView<AppCompatButton>(R.id.searchOpponentButton)
        val searchOpponentContainer = findRequiredView<ConstraintLayout>(R.id.searchOpponentContainer)
        val searchOpponentTitleTextView = findRequiredView<AppCompatTextView>(R.id.searchOpponentTitleTextView)
        val topBarContainer = findRequiredView<TableRow>(R.id.topBarContainer)

        // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
        // ClassCastException.
        val root = view as ConstraintLayout
        // The arguments are positional, so their order must match the binding class's constructor
        // exactly.
        binding = ActivityMultiplayerTypeBinding(
            root,
            backButton,
            loadingProgressBar,
            randomOpponentAnimationView,
            randomOpponentButton,
            randomOpponentTitleTextView,
            screenTitleTextView,
            searchOpponentAnimationView,
            searchOpponentButton,
            searchOpponentContainer,
            searchOpponentTitleTextView,
            topBarContainer
        )
        setContentView(root)

        // All three buttons share this activity as their listener; onClick tells them apart by
        // view id.
        binding.backButton.setOnClickListener(this)
        binding.randomOpponentButton.setOnClickListener(this)
        binding.searchOpponentButton.setOnClickListener(this)

        // The action is the package name followed by "_kill_categories". It stays registered until
        // onDestroy removes it.
        registerReceiver(broadcastReceiver, IntentFilter(this.packageName + "_kill_categories"))
    }

    override fun onClick(view: View?) {
        // The click sound plays only while userInteractionOn is true; the button action below runs
        // either way.
        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }
        when (view?.id) {
            R.id.backButton -> {
                doButtonBack()
            }
            R.id.randomOpponentButton -> {
                // The request is made only when checkConnection returns true; otherwise the
                // progress overlay stays hidden.
                if (LoadingIndicator.checkConnection(this)) {
                    binding.loadingProgressBar.visibility = View.VISIBLE
                    // The request carries the user id, a one-item category list built from the
                    // saved category, the API language, the platform name and a fixed version of
                    // 3.
                    val params = mapOf(
                        "userId" to App.user.id,
                        "categories" to intArrayOf(PreferencesManager.selectedGameCategory).toList(),
                        "language" to PreferencesManager.apiLanguage,
                        "os" to "Android",
                        "version" to 3L
                    )
                    // The callback runs when the cloud call completes; onGetOpponent reads only
                    // the first returned game and hides the overlay shown above.
                    ParseCloud.callFunctionInBackground(
                        "getRandomGame",
                        params,
                        FunctionCallback<MutableList<ParseObject>> { games, e -> onGetOpponent(games, e) }
                    )
                }
            }
            R.id.searchOpponentButton -> {
                showFriends()
            }
        }
    }

    /**
     * The exception is never read, and a null or empty list gives the retry toast. Only the first
     * game counts: when its opponent id is non-empty, the random-opponent dialog opens with this
     * activity as its delegate. The progress overlay is hidden at the end on every path.
     */
    private fun onGetOpponent(games: MutableList<ParseObject>?, p1: ParseException?) {
        if (games != null && games.size > 0) {
            val parseGame = games[0]
            if (parseGame != null) {

                // Together, the null check and isNullOrEmpty make an empty opponent id count the
                // same as a missing one.
                if (parseGame.getString(ParseManager.PARAM_GAME_OPPONENT_ID) != null && !parseGame.getString(
                        ParseManager.PARAM_GAME_OPPONENT_ID
                    ).isNullOrEmpty()) {
                    RandomOpponentDialog(this).showDialog(this)
                }
            } else {
                Toast.makeText(
                    this,
                    localize(R.string.problem_getting_opponent_please_try_again),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Toast.makeText(
                this,
                localize(R.string.problem_getting_opponent_please_try_again),
                Toast.LENGTH_LONG
            ).show()
        }
        binding.loadingProgressBar.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws when the receiver was never registered, for example when
        // doPostCreateInit stopped before registerReceiver. The exception is swallowed so that
        // destruction still completes.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Sets every visible label from localized strings, so calling this again applies a language
     * change.
     */
    override fun refreshView() {
        binding.screenTitleTextView.text = localize(R.string.opponent)
        binding.randomOpponentTitleTextView.text = localize(R.string.playAgaisntRandomPlayer)
        binding.searchOpponentTitleTextView.text = localize(R.string.orLookForOpponent)
        binding.randomOpponentButton.text = localize(R.string.randomOpponent)
        binding.searchOpponentButton.text = localize(R.string.searchPlayer2)
        binding.backButton.contentDescription = localize(R.string.close)
    }

    /** The friends list, filled once the server has sent the player's friends. */
    private fun showFriends() {
        // The dialog is shown at once, still empty; its list is built only after the server call
        // returns.
        val dialog = SelectFriendDialog(this)
        dialog.showDialog(this)
        // The friend ids fall back to an empty list when getUserFriendIds returns null, and the
        // returned users get the same fallback. The callback is not assumed to run on the main
        // thread, so buildFriendList is posted to the UI thread.
        AppParseManager.getMultiPlayerDataForPlayer(App.user.id, AppParseManager.getUserFriendIds(null) ?: arrayListOf()) { users, _, _ ->
            AppParseManager.buildUserFriends(users ?: arrayListOf())
            runOnUiThread { dialog.buildFriendList() }
        }
    }

    /**
     * A friend chosen: a new game against them (after a sync), which the game manager takes up.
     * Random: RandomOpponentDialog has joined v6's game of a random player, which v6's game plays.
     */
    override fun onOptionChoosen(index: Int, value: String) {
        // The random case returns before any loading dialog or sync starts, and index is not used
        // in that case.
        if (value == RandomOpponentDialog.POPUP_RANDOM_OPPONENT) {
            com.aldazo.quemquersermilionario.lib.utils.GameManager.initGame(this)
            return
        }
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showDialog(this)
        // challenge has the shape of a sync completion callback but ignores both of its arguments,
        // so it behaves the same whether the sync succeeded or not. index is converted to Long and
        // passed as the user to challenge.
        val challenge = { _: Boolean, _: Int ->
            ParseManager.challengeUser(index.toLong()) { errorCode, game ->
                if (game == null) {
                    loadingDialog.hide(false)
                    InfoDialog.show(this)
                    // An errorCode of -1 shows the maintenance message; any other code that comes
                    // without a game shows the general error.
                    InfoDialog.setMessage(localize(if (errorCode == -1) R.string.underMaintainance else R.string.generalError))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { _, v -> DebugActivityOnClick1.instance0(v) }, 1)
                } else {
                    // The completion flag decides the next step on the UI thread. The loading
                    // dialog closes either way, and only on success does VersusActivity start and
                    // this screen finish.
                    GameManager.initWithGame(this, game, "MultiPlayerSelectOpponentActivity", false) { ok ->
                        runOnUiThread {
                            loadingDialog.hide(false)
                            // the versus screen, then the game
                            if (ok) {
                                Utils.startActivity(this, VersusActivity::class.java, null)
                                finish()
                            }
                        }
                    }
                }
            }
        }
        // A sync runs first only for a user with a real id (not -1) and only when no sync is
        // already running. Otherwise challenge is called straight away with the general error
        // code, which it ignores.
        if (App.user.id != -1L && !SyncUserTask.isSyncing) {
            SyncUserTask().execute(challenge)
        } else {
            challenge(false, ErrorCode.GENERAL_ERROR.value())
        }
    }

    /**
     * Closing a popup and choosing the Facebook login option need no action on this screen.
     */
    override fun onPopUpClose() {}

    override fun onLoginWithFacebookSelected() {}
}
