/*
 * Shows the player's multiplayer duels and starts new ones. A load runs only when the shared
 * shouldReload flag is set. It is triggered by onResume, pull-to-refresh, a notification broadcast
 * or a retry button, and goes connection check, friend ids, then
 * ParseManager.getMultiPlayerDataForPlayer. The downloaded games are split into three lists and
 * handed to one long-lived MultiplayerListAdapter. Creating, accepting or opening a game keeps
 * re-calling GameManager.setGame on a delay while it returns true, and only then moves on to
 * startGame or the final screen. Screen rotation is blocked while network work is in flight and
 * released when each path ends.
 */
package com.aldazo.quemquersermilionario.lib

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseGame
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.fragments.FinalScreenMultiplayerFragment
import com.aldazo.quemquersermilionario.lib.interfaces.IFacebookLoginDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.History
import com.aldazo.quemquersermilionario.lib.popup.AcceptChallengeDialog
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.popup.GeneralDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.RandomOpponentDialog
import com.aldazo.quemquersermilionario.lib.popup.SelectFriendDialog
import com.aldazo.quemquersermilionario.lib.task.LoginTask
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.FacebookManager
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.lists.multiplayer.MultiplayerListAdapter
import com.facebook.Profile
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

import org.json.JSONArray

import pt.synotor.api.nodes.sync.SyncObject

/**
 * Acts as its own callback target for the download, game creation, Facebook login, login task,
 * game acceptance, friend dialog and list item selection, so every asynchronous result lands back
 * in one of the overrides below.
 */
class MultiplayerActivity : SuperActivity(), View.OnClickListener, ParseManager.OnMultiPlayerDataDownloaded,
        ParseManager.OnNewGameCreated, IFacebookLoginDelegate, ISyncTaskDelegate, Game.OnGameAcceptedDelegate,
        SelectFriendDialog.SelectFriendDialogDelegate, MultiplayerListAdapter.OnMultiPlayerItemSelected {
    /**
     * Registered in onCreate and unregistered in onDestroy; it lives exactly as long as the
     * activity instance.
     */
    private var _updateBroadcast: BroadcastReceiver? = null
    /**
     * True from the moment updateData passes its shouldReload gate until the load finishes, fails
     * or is abandoned. The broadcast receiver reads it so that a notification does not start a
     * second load on top of a running one.
     */
    internal var _isUpdating: Boolean = false
        private set
    private var _refreshLayout: SwipyRefreshLayout? = null

    /**
     * These three lateinit lists must be assigned in doInitialSetup before buildAdapter first
     * reads them. Each successful download replaces them with fresh lists rather than mutating
     * them.
     */
    private lateinit var _myDuels: kotlin.collections.List<Game>
    private lateinit var _inProgressDuels: kotlin.collections.List<Game>
    private lateinit var _completedDuels: kotlin.collections.List<Game>

    private var _listView: ListView? = null
    private var _adapter: MultiplayerListAdapter? = null

    /**
     * Passed to the adapter only on the first buildAdapter call and set to false right after, so
     * later rebuilds always pass false.
     */
    private var _isFirstTime = true

    /**
     * Set when the accept/decline dialog is shown for a section-1 game. The dialog delegate clears
     * it after a choice or on close, so it never outlives one dialog.
     */
    internal var _currentSelectedDuel: Game? = null
    /**
     * Holds a friend dialog only when it was opened while games or friends were still loading.
     * When data arrives, login finishes or login fails, its list is rebuilt and the reference
     * dropped. Its dismiss listener also clears it.
     */
    internal var _tempSelectFriendDialog: SelectFriendDialog? = null

    /**
     * True while onGameSelected is re-polling GameManager.setGame for the same item. It stops the
     * click sound and the progress overlay from being repeated on every poll.
     */
    private var _isWaitingForGame = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        // Only acts if no load is running and the activity is running. updateData still returns
        // early unless shouldReload is already set, because the receiver does not set it. A
        // notification therefore reloads only after something else, such as setShouldReload, has
        // requested one.
        _updateBroadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!_isUpdating && this@MultiplayerActivity.isRunning) {
                    updateData()
                }
            }
        }

        // The action string is the app's package name plus a fixed suffix, so only broadcasts sent
        // with that exact action reach this receiver.
        registerReceiver(
                _updateBroadcast, IntentFilter("${this.packageName}_parse_notification_received")
        )

        // The flag lives in the companion object, so it is shared by every instance. Setting it
        // here guarantees that the onResume following onCreate performs a real load.
        shouldReload = true

        // Views must exist before listeners are bound and the list view is looked up, hence the
        // order after setContentView.
        setListeners()
        doInitialSetup()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen, but updateData only loads when shouldReload has been
        // set since the last load.
        updateData()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Exceptions from unregistering are only printed so that teardown always completes.
        try {
            if (_updateBroadcast != null) {
                unregisterReceiver(_updateBroadcast)
            }
        } catch (anyException: Exception) {
            anyException.printStackTrace()
        }
    }

    /**
     * Fills the title, the two action labels and the accessibility descriptions with strings from
     * App.getLocalizedString.
     */
    override fun refreshView() {
        findViewById<TextView>(R.id.screenTitleTextView).text =
                App.getLocalizedString(R.string.multiplayer)
        findViewById<TextView>(R.id.challengeAFriendLabelTextView).text =
                App.getLocalizedString(R.string.challengeAFriend)
        findViewById<TextView>(R.id.randomOpponentLabelTextView).text =
                App.getLocalizedString(R.string.randomPlayer)

        findViewById<View>(R.id.backImageButton).contentDescription =
                App.getLocalizedString(R.string.back)
        findViewById<View>(R.id.challengeAFriendImageButton).contentDescription =
                App.getLocalizedString(R.string.challengeAFriend)
        findViewById<View>(R.id.randomOpponentImageButton).contentDescription =
                App.getLocalizedString(R.string.randomPlayer)
    }

    /**
     * Must be re-run after every setContentView, because re-inflation creates new views without
     * listeners. doOrientationChanges relies on this.
     */
    private fun setListeners() {
        findViewById<View>(R.id.challengeAFriendContainer).setOnClickListener(this)
        findViewById<View>(R.id.randomOpponentContainer).setOnClickListener(this)

        findViewById<View>(R.id.backImageButton).setOnClickListener(this)

        _refreshLayout = findViewById(R.id.swipyrefreshlayout)
        // A swipe forces a reload by setting the flag before calling updateData.
        _refreshLayout?.setOnRefreshListener {
            refreshChallenges()
        }
    }

    private fun doInitialSetup() {
        // Starting with empty lists lets the adapter be built and attached before the first
        // download completes.
        _myDuels = mutableListOf()
        _inProgressDuels = mutableListOf()
        _completedDuels = mutableListOf()

        _listView = findViewById(R.id.multiplayerListView)

        buildAdapter()
        reloadData()
    }

    private fun refreshChallenges() {
        // Without setting the flag first, updateData would return immediately.
        shouldReload = true
        updateData()
    }

    /**
     * Creates the adapter once and afterwards only feeds it the current lists through setGames.
     * The same adapter instance is therefore reused across reloads and rotations.
     */
    private fun buildAdapter() {
        if (_adapter == null) {
            _adapter = MultiplayerListAdapter(
                    this,
                    _myDuels,
                    _inProgressDuels,
                    _completedDuels,
                    _isFirstTime
            )
        } else {
            _adapter?.apply {
                setGames(
                        this@MultiplayerActivity,
                        _myDuels,
                        _inProgressDuels,
                        _completedDuels,
                        _isFirstTime
                )
            }
        }

        if (_isFirstTime) {
            _isFirstTime = false
        }
    }

    /**
     * Attaches the adapter to the list and stops the pull-to-refresh spinner. It is called after
     * each successful or failed download as well as on first setup.
     */
    private fun reloadData() {
        _listView?.apply {
            adapter = _adapter
        }
        _refreshLayout?.isRefreshing = false
    }

    private fun updateData() {
        // Gate shared by every trigger. It is cleared immediately so that repeated calls before
        // the load completes do nothing.
        if (!shouldReload) {
            return
        }

        shouldReload = false
        _isUpdating = true

        // Offline path: _isUpdating is reset right away, but shouldReload stays false. Later
        // resumes will not retry until the user taps "try again", which sets the flag again.
        if (!TestConnection.test()) {
            // The popup appears half a second after this method returns. "Back" and the hardware
            // back button both close the activity.
            Handler().postDelayed({
                PopUp.show(this@MultiplayerActivity, 2)
                PopUp.setMessage(
                        App.getLocalizedString(R.string.errorNoInternet)
                )
                PopUp.setButtonTextAndListener(
                        App.getLocalizedString(R.string.tryAgain),
                        {
                            shouldReload = true
                            MediaUtils.playClick()
                            PopUp.hide()
                            updateData()
                        }, 1
                )
                PopUp.setButtonTextAndListener(
                        App.getLocalizedString(R.string.back),
                        {
                            MediaUtils.playClick()
                            PopUp.hide(true)
                            finish()
                        }, 2
                )
                PopUp.setBackListener {
                    MediaUtils.playClick()
                    PopUp.hide(true)
                    finish()
                }
            }, 500)

            _isUpdating = false
            return
        }

        // Rotation stays blocked until loadChallenges or onMultiPlayerDataDownloaded releases it
        // on each of their exit paths.
        GeneralDialog.blockRotation(this, true)

        _refreshLayout?.isRefreshing = true

        ParseManager.check(null)

        // The callback form waits for the friend ids before loadChallenges reads them.
        ParseManager.getUserFriendIds {
            loadChallenges()
        }
    }

    private fun loadChallenges() {
        // Reached when the activity stopped running while friend ids were loading.
        if (!this.isRunning) {
            // The load did not run, so it is requested again for the next resume.
            shouldReload = true
            // Posted through runOnUiThread so the rotation unblock runs on the main thread
            // whatever thread this callback arrives on.
            runOnUiThread {
                GeneralDialog.blockRotation(this@MultiplayerActivity, false)
            }
            _isUpdating = false
            return
        }

        // Called with a null callback to read the ids fetched above; a null result falls back to
        // an empty list, so the download still runs with no friends.
        val friendIds = ParseManager.getUserFriendIds(null) ?: arrayListOf()

        ParseManager.getMultiPlayerDataForPlayer(
                PreferencesManager.getUserId(),
                friendIds,
                this
        )
    }

    private fun openRandomPlayerPopUp() {
        RandomOpponentDialog(this).showDialog(this)
    }

    /**
     * A friend challenge requires a connection. Without one, only an OK popup is shown and no
     * dialog opens.
     */
    private fun doButtonChallengeFriend() {
        MediaUtils.playClick()

        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(
                    App.getLocalizedString(R.string.errorNoInternet)
            )
            PopUp.setButtonTextAndListener(
                    App.getLocalizedString(R.string.ok),
                    {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1
            )
            return
        }

        PreferencesManager.setMultiplayerType(GameModeDialog.MODE_MULTIPLAYER)

        // If loading is still in progress, the dialog is kept in _tempSelectFriendDialog so its
        // friend list can be rebuilt when the data arrives. Otherwise no reference is kept.
        if (ParseManager.isLoadingGames || ParseManager.isCurrentlyLoadingFriends) {
            _tempSelectFriendDialog = SelectFriendDialog(this)
            _tempSelectFriendDialog?.showDialog(this)

            _tempSelectFriendDialog?.setOnDismissListener {
                _tempSelectFriendDialog = null
            }
        } else {
            _tempSelectFriendDialog = null

            SelectFriendDialog(this).showDialog(this)
        }
    }

    private fun doButtonChallengeRandom() {
        MediaUtils.playClick()

        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(
                    App.getLocalizedString(R.string.errorNoInternet)
            )
            PopUp.setButtonTextAndListener(
                    App.getLocalizedString(R.string.ok),
                    {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1
            )
            return
        }

        PreferencesManager.setMultiplayerType(GameModeDialog.MODE_MULTIPLAYER)

        openRandomPlayerPopUp()
    }

    /**
     * Offline, the pending friend dialog is refreshed with whatever data it has and released,
     * since no login result will come to do it. Online, the result arrives in
     * onFacebookLoginResult.
     */
    private fun doButtonLoginFacebook() {
        MediaUtils.playClick()

        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(
                    App.getLocalizedString(R.string.errorNoInternet)
            )
            PopUp.setButtonTextAndListener(
                    App.getLocalizedString(R.string.ok),
                    {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1
            )

            _tempSelectFriendDialog?.apply {
                buildFriendList()
                _tempSelectFriendDialog = null
            }

            return
        }

        FacebookManager.login(this, this)
    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        }

        when (view.id) {
            R.id.challengeAFriendContainer -> doButtonChallengeFriend()
            R.id.randomOpponentContainer -> doButtonChallengeRandom()

            R.id.backImageButton -> doButtonBack()
        }
    }

    /**
     * Friend dialog identifiers share the POPUP_SELECT_FRIEND prefix; a "_friend" suffix marks a
     * friend challenge and any other suffix a non-friend one. The chosen option is widened to Long
     * and passed after the user's id. The result comes back in onNewGameCreated.
     */
    override fun onOptionChoosen(optionChoosen: Int, popupIdentifier: String) {
        if (popupIdentifier.startsWith(SelectFriendDialog.POPUP_SELECT_FRIEND)) {
            val isChallengeAFriend = popupIdentifier.endsWith("_friend")

            GeneralDialog.blockRotation(this, true)

            // The progress overlay covers everything below the top bar. Its top is the bar's
            // bottom plus the status bar height, and its height is the screen height minus the
            // bar's bottom. For example, a bar bottom of 150, a status bar of 60 and a screen
            // height of 1920 give top 210 and height 1770.
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            PopUp.buildProgressView(
                    this, window,
                    (findViewById<View>(R.id.topBarContainer).bottom + Utils.getStatusBarHeight(this)).toFloat(),
                    size.y - findViewById<View>(R.id.topBarContainer).bottom
            )

            ParseManager.createNewGameWithPlayer(
                    PreferencesManager.getUserId(), optionChoosen.toLong(),
                    isChallengeAFriend, this
            )
        } else if (popupIdentifier == RandomOpponentDialog.POPUP_RANDOM_OPPONENT) {
            startGame()
        }
    }

    /**
     * Dismisses the popup held in _popup and clears it; any exception from dismissing is only
     * printed.
     */
    override fun onPopUpClose() {
        try {
            if (_popup != null) {
                _popup?.dismiss()
                _popup = null
            }
        } catch (anyException: Exception) {
            anyException.printStackTrace()
        }
    }

    override fun onFacebookLoginResult(success: Boolean) {
        if (success) {
            // Without a current profile the id argument becomes -100000. The task reports back
            // through onTaskFinished.
            val profile = Profile.getCurrentProfile()
            LoginTask(this)
                    .execute("", "", profile?.id ?: -100000, profile,
                            PreferencesManager.getUserId())
        } else {
            PopUp.show(this, 1)
            PopUp.setMessage(
                    App.getLocalizedString(R.string.generalError)
            )
            PopUp.setButtonTextAndListener(
                    App.getLocalizedString(R.string.ok),
                    {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1
            )

            // On login failure the pending friend dialog is rebuilt with existing data and
            // released.
            _tempSelectFriendDialog?.apply {
                buildFriendList()
                _tempSelectFriendDialog = null
            }
        }
    }

    override fun onFacebookFriendsResult(users: JSONArray) { }

    override fun onTaskFinished(success: Boolean, syncObject: SyncObject?) {
        // Resets ParseManager.privateUserId and re-runs check before forcing a reload, so the next
        // download runs after that reset.
        ParseManager.privateUserId = -1000
        ParseManager.check()

        shouldReload = true
        updateData()

        if (success) {
            AchievementsManager.checkAchievements(this)
        }

        // Whether login succeeded or not, a friend dialog opened during loading gets its list
        // rebuilt here and is released.
        _tempSelectFriendDialog?.apply {
            buildFriendList()
            _tempSelectFriendDialog = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        try {
            // Forwards every activity result to FacebookManager so the login flow can complete.
            // Any exception is printed and swallowed.
            FacebookManager.onStaticActivityResult(requestCode, resultCode, data)
        } catch (anyException: Exception) {
            anyException.printStackTrace()
        }
    }

    /**
     * Has four outcomes: maintenance closes the screen, an error offers retry or close, success
     * rebuilds the lists, and an activity that is no longer running just restores the reload flag.
     * Every path ends with _isUpdating false.
     */
    override fun onMultiPlayerDataDownloaded(
            users: ArrayList<RankingUser>?, games: ArrayList<Game>?,
            error: Exception?
    ) {
        if (this.isRunning) {
            // Maintenance is checked before the error, so it wins even when an error is also
            // reported.
            if (API.isOnMaintenance) {
                runOnUiThread {
                    GeneralDialog.blockRotation(this@MultiplayerActivity, false)

                    PopUp.show(this@MultiplayerActivity, 1)
                    PopUp.setMessage(
                            App.getLocalizedString(R.string.underMaintainance)
                    )
                    PopUp.setButtonTextAndListener(
                            App.getLocalizedString(R.string.close),
                            {
                                MediaUtils.playClick()
                                PopUp.hide(true)
                                finish()
                            }, 1
                    )
                    PopUp.setBackListener {
                        MediaUtils.playClick()
                        PopUp.hide(true)
                        finish()
                    }
                }

                _isUpdating = false

                return
            }

            if (error != null) {
                runOnUiThread {
                    // The adapter is rebuilt with the previous lists, so the screen keeps the last
                    // data shown and the spinner stops.
                    buildAdapter()
                    reloadData()

                    GeneralDialog.blockRotation(this@MultiplayerActivity, false)

                    PopUp.show(this@MultiplayerActivity, 2)
                    PopUp.setMessage(
                            App.getLocalizedString(R.string.generalError)
                    )
                    PopUp.setButtonTextAndListener(
                            App.getLocalizedString(R.string.tryAgain),
                            {
                                MediaUtils.playClick()
                                PopUp.hide()
                                shouldReload = true
                                updateData()
                            }, 1
                    )
                    PopUp.setButtonTextAndListener(
                            App.getLocalizedString(R.string.close),
                            {
                                MediaUtils.playClick()
                                PopUp.hide(true)
                                shouldReload = true
                                finish()
                            }, 2
                    )
                    PopUp.setBackListener {
                        MediaUtils.playClick()
                        PopUp.hide(true)
                        shouldReload = true
                        finish()
                    }
                }

                _isUpdating = false

                return
            }

            val games = games ?: arrayListOf()

            // A null user list is treated as empty rather than skipping the friend rebuild.
            ParseManager.buildUserFriends(users ?: arrayListOf())

            val myDuels = mutableListOf<Game>()
            val inProgressDuels = mutableListOf<Game>()
            val completedDuels = mutableListOf<Game>()

            // Waiting or in-progress games go to _inProgressDuels when the user is player 1 and to
            // _myDuels otherwise; every other status is completed. For example, a waiting game
            // with amPlayer1 true goes to in-progress, an in-progress one with amPlayer1 false
            // goes to my duels, and a finished one goes to completed.
            games.forEach {
                val status = it.parseStatus
                if (status == ParseGame.GStatus.GStatusWaiting
                        || status == ParseGame.GStatus.GStatusInProgress) {

                    if (it.amPlayer1) {
                        inProgressDuels.add(it)
                    } else {
                        myDuels.add(it)
                    }

                } else {
                    completedDuels.add(it)
                }
            }

            // The fields are replaced on this thread, and the UI-thread block below then passes
            // them to the adapter.
            _myDuels = myDuels
            _inProgressDuels = inProgressDuels
            _completedDuels = completedDuels

            runOnUiThread {
                buildAdapter()
                reloadData()

                _tempSelectFriendDialog?.apply {
                    buildFriendList()
                    _tempSelectFriendDialog = null
                }
                GeneralDialog.blockRotation(this@MultiplayerActivity, false)
            }
        } else {
            // The activity stopped running mid-load, so the flag is restored and the next resume
            // loads again.
            shouldReload = true
            runOnUiThread {
                GeneralDialog.blockRotation(this@MultiplayerActivity, false)
            }
        }

        // Cleared on the calling thread even though the posted UI work may not have run yet.
        _isUpdating = false
    }

    override fun onHistorySelected(history: History) {
        history ?: return

        // The chosen history is handed over through a static field on MultiplayerSummaryActivity
        // before that screen starts.
        MultiplayerSummaryActivity.history = history

        MediaUtils.playClick()

        val intent = Intent(this, MultiplayerSummaryActivity::class.java)
        startActivity(intent)
    }

    /**
     * Section 1 offers accept or decline when the game still allows it. Sections 2 and 3 poll
     * GameManager.setGame every 500 ms while it returns true, then open the final screen in its
     * awaiting-response view. Other section values do nothing.
     */
    override fun onGameSelected(item: Game?) {
        item ?: return

        // Plays the click only on the user's tap, not on the delayed re-calls this method makes to
        // itself.
        if (!_isWaitingForGame) {
            MediaUtils.playClick()
        }

        when (item.section) {
            1 -> {
                if (!TestConnection.test()) {
                    PopUp.show(this, 1)
                    PopUp.setMessage(
                            App.getLocalizedString(R.string.errorNoInternet)
                    )
                    PopUp.setButtonTextAndListener(
                            App.getLocalizedString(R.string.ok),
                            {
                                MediaUtils.playClick()
                                PopUp.hide()
                            }, 1
                    )
                    return
                }

                // If the game can no longer be accepted, an error is shown and dismissing it
                // forces a reload to refresh the stale list.
                if (item.checkIfCanAccept()) {
                    _currentSelectedDuel = item

                    AcceptChallengeDialog(_acceptChallengeDelegate).showDialog(this)
                } else {
                    PopUp.show(
                            this@MultiplayerActivity, 1
                    )
                    PopUp.setMessage(
                            App.getLocalizedString(
                                    R.string.errorGameAlreadyStarted
                            )
                    )
                    PopUp.setButtonTextAndListener(
                            App.getLocalizedString(R.string.ok),
                            {
                                MediaUtils.playClick()
                                PopUp.hide()
                                shouldReload = true
                                updateData()
                            }, 1
                    )
                }
            }
            2, 3 -> {
                if (GameManager.setGame(item, true)) {
                    // The overlay is built only on the first poll; later polls find
                    // _isWaitingForGame already true.
                    if (!_isWaitingForGame) {
                        val size = Point()
                        windowManager.defaultDisplay.getSize(size)

                        PopUp.buildProgressView(
                                this, window,
                                (findViewById<View>(R.id.topBarContainer).bottom + Utils.getStatusBarHeight(this)).toFloat(),
                                size.y - findViewById<View>(R.id.topBarContainer).bottom
                        )
                    }

                    _isWaitingForGame = true

                    Handler().postDelayed({
                        onGameSelected(item)
                    }, 500)

                    return
                }

                // Polling is over, so the flag is reset before the overlay is removed and the game
                // is passed to the final screen through static fields.
                _isWaitingForGame = false

                PopUp.removeProgressView(window)

                FinalScreenMultiplayerFragment.duelObj = item

                FinalScreenActivity.viewType =
                        FinalScreenActivity.FinalScreenType.FinalScreenAwaitingResponse

                val intent = Intent(this@MultiplayerActivity, FinalScreenActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Option 0 accepts, with exceptions caught and printed, and option 1 declines. Both report to
     * onGameAccepted, which removes the overlay and releases the rotation lock taken here. The
     * selected duel is cleared after any choice, and also when the dialog closes.
     */
    private var _acceptChallengeDelegate: GeneralDialog.GeneralDialogInterface = object : GeneralDialog.GeneralDialogInterface {
        override val activityContext: Activity get() = this@MultiplayerActivity

        override fun onOptionChosen(optionChoosen: Int) {
            if (_currentSelectedDuel != null) {
                if (TestConnection.test()) {
                    GeneralDialog.blockRotation(this@MultiplayerActivity, true)

                    val size = Point()
                    windowManager.defaultDisplay.getSize(size)
                    PopUp.buildProgressView(
                            activityContext, window,
                            (findViewById<View>(R.id.topBarContainer).bottom + Utils.getStatusBarHeight(this@MultiplayerActivity)).toFloat(),
                            size.y - findViewById<View>(R.id.topBarContainer).bottom
                    )

                    if (optionChoosen == 0) { // yes
                        try {
                            _currentSelectedDuel!!.acceptGame(true, this@MultiplayerActivity)
                        } catch (anyException: Exception) {
                            anyException.printStackTrace()
                        }
                    } else if (optionChoosen == 1) {
                        _currentSelectedDuel!!.acceptGame(false, this@MultiplayerActivity)
                    }
                } else {
                    // Offline, only a popup is shown: no rotation lock or overlay is taken, so
                    // nothing needs releasing.
                    PopUp.show(activityContext, 1)
                    PopUp.setMessage(
                            App.getLocalizedString(R.string.errorNoInternet)
                    )
                    PopUp.setButtonTextAndListener(
                            App.getLocalizedString(R.string.ok),
                            {
                                PopUp.hide()
                            }, 1
                    )
                }

                _currentSelectedDuel = null
            }
        }

        override fun onClose() {
            _currentSelectedDuel = null
        }
    }

    /**
     * A failed accept or decline removes the overlay and reloads the list. A success polls
     * GameManager.setGame every 200 ms until it returns false, then starts the game. The rotation
     * unlock runs only when a call does not return early to poll again.
     */
    override fun onGameAccepted(success: Boolean, game: Game) {
        if (!this.isRunning) {
            return
        }

        shouldReload = true

        if (!success) {
            PopUp.removeProgressView(window)

            updateData()
        } else {
            if (GameManager.setGame(game, true)) {
                Handler().postDelayed({
                    onGameAccepted(true, game)
                }, 200)

                return
            }

            PopUp.removeProgressView(window)

            startGame()
        }

        GeneralDialog.blockRotation(this, false)
    }

    /**
     * A null game means creation failed and shows an error. Otherwise this polls
     * GameManager.setGame(game, false) every 200 ms like onGameAccepted, then starts the game and
     * unlocks rotation.
     */
    override fun onNewGameCreated(game: Game?) {
        if (!this.isRunning) {
            return
        }

        if (game == null) {
            PopUp.removeProgressView(window)

            PopUp.show(this, 1)
            PopUp.setMessage(
                    App.getLocalizedString(R.string.generalError)
            )
            PopUp.setButtonTextAndListener(
                    App.getLocalizedString(R.string.ok),
                    {
                        PopUp.hide()
                    }, 1
            )
        } else {
            if (GameManager.setGame(game, false)) {
                Handler().postDelayed({
                    onNewGameCreated(game)
                }, 200)

                return
            }

            PopUp.removeProgressView(window)

            startGame()
        }

        GeneralDialog.blockRotation(this, false)
    }

    override fun onLoginWithFacebookSelected() {
        doButtonLoginFacebook()
    }

    /**
     * Re-inflates the layout for the new orientation, rebinds listeners and the list view, and
     * reattaches the same adapter so the list survives. updateData reloads only if a reload is
     * pending.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        setContentView(layoutId)

        setListeners()

        _listView = findViewById(R.id.multiplayerListView)

        buildAdapter()

        _adapter?.let { listAdapter ->
            _listView?.apply {
                adapter = listAdapter
            }
        }

        updateData()
    }

    override val layoutId: Int get() {
        return R.layout.activity_multiplayer
    }

    companion object {
        /**
         * Kept in the companion object, so it is shared by every instance of this activity.
         * setShouldReload lets other code request a reload that the next onResume or notification
         * broadcast will perform.
         */
        private var shouldReload: Boolean = false

        fun setShouldReload(value: Boolean) {
            shouldReload = value
        }
    }
}
