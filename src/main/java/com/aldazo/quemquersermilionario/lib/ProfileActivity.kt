/*
 * Shows a profile screen for either the signed-in player or another ranked player, chosen through
 * the companion's isSelf and user fields before the activity starts. Setup runs in two phases:
 * onCreate/buildLayout sets the content view and inflates the list header, then the header's first
 * global layout calls realBuildLayout, which sets didLoadLayout, wires the listeners, and runs
 * refreshView followed by loadUser. refreshView sizes the stats and achievement grids and
 * localizes labels. loadUser fills in the values and builds a new ProfileListAdapter from those
 * sizes, so it must run after refreshView. Callbacks from follow, login, game-creation, Facebook
 * and achievement work re-run this refresh pair or update single views.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IFacebookLoginDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.objetos.Achievement
import com.aldazo.quemquersermilionario.lib.objetos.ParseUser
import com.aldazo.quemquersermilionario.lib.objetos.Stat
import com.aldazo.quemquersermilionario.lib.objetos.UserStats
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.popup.GeneralDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.PopUp.removeProgressView
import com.aldazo.quemquersermilionario.lib.popup.PopUp.show
import com.aldazo.quemquersermilionario.lib.popup.SelectAvatarDialog
import com.aldazo.quemquersermilionario.lib.task.FollowUserTask
import com.aldazo.quemquersermilionario.lib.task.LoginTask
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.FacebookManager
import com.aldazo.quemquersermilionario.lib.utils.FileCopy
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.Log
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils.playClick
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.utils.Utils.calculateNameSize
import com.aldazo.quemquersermilionario.lib.utils.Utils.getStatusBarHeight
import com.aldazo.quemquersermilionario.lib.utils.Utils.isEmpty
import com.aldazo.quemquersermilionario.lib.utils.Utils.isEmptyDB
import com.aldazo.quemquersermilionario.lib.utils.Utils.measureView
import com.aldazo.quemquersermilionario.lib.utils.Utils.setImageOnView
import com.aldazo.quemquersermilionario.lib.utils.WMImageLoader
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.lib.views.lists.profile.ProfileListAdapter
import com.aldazo.quemquersermilionario.lib.views.lists.profile.ProfileListView
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.synotor.wmanalytics.WMAnalyticsManager

import io.fabric.sdk.android.services.concurrency.AsyncTask

import java.util.Locale

import kotlin.math.floor

import org.json.JSONArray

import pt.synotor.api.nodes.sync.SyncObject

/**
 * Acts as the listener for its own buttons and list scrolling, and as the delegate for every
 * asynchronous task it starts, so all results come back to this one instance on its callbacks.
 */
class ProfileActivity : SuperActivity(), View.OnClickListener, AbsListView.OnScrollListener,
        ParseManager.OnNewGameCreated, IFacebookLoginDelegate, ISyncTaskDelegate, FollowUserTask.OnFollowUserDelegate,
        AchievementsManager.AchievementManagerDelegate, FacebookManager.FacebookCoverImageDelegate, ProfileListAdapter.OnProfileItemSelected {
    /**
     * Created lazily on the first successful refreshView and released in onDestroy; the Facebook
     * login flow and activity results go through it.
     */
    private var _facebookManager: FacebookManager? = null
    /**
     * Ratio of background height to header height, set once the header is laid out; onScroll
     * multiplies the scroll offset by it so the background moves proportionally to the header.
     */
    private var _parallaxRatio = 1f
    private var _stats: UserStats? = null
    private var _listView: ProfileListView? = null
    /**
     * Guards refreshView and loadUser: until the header has been measured, the list width and
     * parallax ratio are meaningless, so both methods return early.
     */
    internal var didLoadLayout = false
        private set
    /**
     * A value of -1 means "recompute on the next refreshView"; rotation and tablet width changes
     * reset it to -1.
     */
    private var ACHIEVEMENT_VIEW_SIZE = -1
    /**
     * Same -1 convention as ACHIEVEMENT_VIEW_SIZE, but for the statistics category cells.
     */
    private var STATS_VIEW_SIZE = -1
    private var _backgroundImageRelativeLayout: RelativeLayout? = null
    /**
     * Makes loadUser start the achievement check at most once per activity instance, even though
     * loadUser runs many times.
     */
    private var shouldCheckAchievements = true
    private var _isRotating = false
    /**
     * Set when loadUser starts an achievement check, so onAchievementManagerAllPopUpsClosed
     * refreshes the list only for checks this screen started.
     */
    private var isCheckingAchievements = false

    /**
     * Builds a new list on every access, with one Stat per category in Stats.CATEGORIES_PROFILE
     * holding correct answers against questions asked. Counts fall back to 0 when _stats is null.
     */
    private val statsArray: ArrayList<Stat>
        get() {
            val statsArray = ArrayList<Stat>()

            for (category in Stats.CATEGORIES_PROFILE) {
                val stat = Stat(GameManager.getTitleIdForCategory(category), R.string.questions, _stats?.getRightAnswersTotal(category) ?: 0, _stats?.getQuestionsTotal(category) ?: 0)
                stat.setCategory(category)
                statsArray.add(stat)
            }
            return statsArray
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    /**
     * Runs from onCreate and again from doOrientationChanges. Each run re-reads the companion user
     * into a new UserStats and re-arms the header layout listener, which is what eventually calls
     * realBuildLayout.
     */
    private fun buildLayout() {
        setContentView(layoutId)

        _stats = UserStats(isSelf, ProfileActivity.user)

        _backgroundImageRelativeLayout = findViewById(R.id.backgroundImageRelativeLayout) as RelativeLayout
        Log.e("ListSize", "W: ----------")
        _listView = findViewById(R.id.profileListView) as ProfileListView
        // On tablets the list width can change without a rotation callback. Any width change after
        // the first build drops the cached cell sizes and redraws everything.
        if (resources.getBoolean(R.bool.isTablet)) {
            _listView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // Starts at 0, so the first layout pass that has a real width and comes after
                // didLoadLayout triggers one rebuild. Passes with an unchanged width are ignored.
                private var previousSize = 0

                @Suppress("DEPRECATION")
                @SuppressLint("NewApi")
                override fun onGlobalLayout() {
                    Log.e("ListSize", "W: " + _listView!!.width)
                    if (previousSize != _listView!!.width && didLoadLayout) {
                        previousSize = _listView!!.width;
                        ACHIEVEMENT_VIEW_SIZE = -1;
                        STATS_VIEW_SIZE = -1;
                        refreshView()
                        loadUser()
                    }
                }
            })
        }
        _listView!!.setOnScrollListener(this)
        // Inflated with the list as parent for its layout params but not attached; addHeaderView
        // attaches it below.
        val header = layoutInflater.inflate(R.layout.item_profile_header, _listView, false)
        // The header's height is unknown until it is laid out. The listener removes itself first,
        // so realBuildLayout runs once per buildLayout call.
        header.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            @SuppressLint("NewApi")
            override fun onGlobalLayout() {
                header.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realBuildLayout(header)
            }
        })
        _listView!!.addHeaderView(header)
        // The header is added before any adapter is set. The real adapter is installed later by
        // loadUser once the cell sizes are known.
        _listView!!.adapter = null
    }

    /**
     * Reacts only when the app-wide flag is set (for example after logging in elsewhere). The flag
     * is cleared before checking, so the re-check happens once.
     */
    override fun onResume() {
        super.onResume()
        if (isSelf && App.shouldCheckLoginAchievement) {
            App.shouldCheckLoginAchievement = false
            AchievementsManager.checkAchievements(this)
            refreshView()
            loadUser()
        }
    }

    /**
     * Forwards every result to the Facebook manager so the hidden SDK login button can finish its
     * flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        _facebookManager!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (_facebookManager != null) {
            _facebookManager!!.onDestroy()
            _facebookManager = null
        }
    }

    /**
     * Routes taps from the six views registered in setListeners to their handlers; unknown ids are
     * ignored.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.editPictureButton -> doButtonEditPicture()
            R.id.playerInfoLinearLayout -> doButtonLogin()
            R.id.facebookLoginButton -> doButtonFacebookLogin()
            R.id.backImageButton -> doButtonBack()
            R.id.challengeButton -> doButtonChallenge()
            R.id.addAsFriendButton -> doButtonAddFriend()
        }
    }

    /**
     * Called once the header has real dimensions. For example, a 600 px background over a 400 px
     * header gives a parallax ratio of 1.5.
     */
    private fun realBuildLayout(view: View) {
        didLoadLayout = true
        _parallaxRatio = _backgroundImageRelativeLayout!!.height.toFloat() / view.height
        setListeners()
        refreshView()
        loadUser()
    }

    /**
     * Recomputes grid cell sizes only when they are marked -1, then resets visibility, texts and
     * accessibility labels. Any exception is printed and otherwise swallowed, so a partial refresh
     * leaves earlier values on screen.
     */
    public override fun refreshView() {
        try {
            if (!didLoadLayout) {
                return
            }

            val listView = _listView!!
            // If the list has no preset column count, one achievement cell is measured and as many
            // columns as fit are used. Otherwise the cell width is derived from the preset count.
            if (ACHIEVEMENT_VIEW_SIZE == -1) {
                // Column count unknown: measure one item and fit as many columns as the width allows
                if (listView.achievementsNumOfColumns == -1) {
                    val tempView = View.inflate(this@ProfileActivity, R.layout.item_profile_achievement, null)

                    val size = measureView(this@ProfileActivity, tempView)
                    ACHIEVEMENT_VIEW_SIZE = size.x

                    val availableSpace = listView.width - (listView.achievementsPadding * 2).toFloat()

                    // Example: width 1000, padding 20 and cell 200 give 960 px available, so
                    // floor(4.8) = 4. With 60 px spacing, 4×200 + 3×60 = 980 exceeds 960, so 3
                    // columns are used. Only one column is ever removed.
                    var numOfCols = floor((availableSpace / size.x).toDouble()).toInt()
                    if ((size.x * numOfCols) + ((numOfCols - 1) * listView.achievementsHorizontalSpacing) > availableSpace) {
                        numOfCols--
                    }
                    listView.achievementsNumOfColumns = numOfCols

                } else {
                    // Example: width 1000, padding 20, 3 columns and spacing 20 give 1000 − 40 −
                    // 40 = 920, so each cell is 306 px after truncation.
                    val availableSpace = listView.width - (listView.achievementsPadding * 2).toFloat() - ((listView.achievementsNumOfColumns - 1) * listView.achievementsHorizontalSpacing).toFloat()
                    ACHIEVEMENT_VIEW_SIZE = (availableSpace / listView.achievementsNumOfColumns).toInt()
                }
            }
            // Same fitting rules as the achievement grid, applied to the statistics category cells
            // with their own padding and spacing.
            if (STATS_VIEW_SIZE == -1) {
                // Column count unknown: measure one item and fit as many columns as the width allows
                if (listView.statsNumOfColumns == -1) {
                    val tempView = View.inflate(this@ProfileActivity, R.layout.item_profile_categories, null)

                    val size = measureView(this@ProfileActivity, tempView)
                    STATS_VIEW_SIZE = size.x

                    val availableSpace = listView.width - (2 * listView.statsPadding).toFloat()

                    var numOfCols = floor((availableSpace / size.x).toDouble()).toInt()
                    if ((size.x * numOfCols) + ((numOfCols - 1) * listView.statsHorizontalSpacing) > availableSpace) {
                        numOfCols--
                    }
                    listView.statsNumOfColumns = numOfCols

                } else {
                    val availableSpace = listView.width - (2 * listView.statsPadding).toFloat() - ((listView.statsNumOfColumns - 1) * listView.statsHorizontalSpacing).toFloat()
                    STATS_VIEW_SIZE = (availableSpace / listView.statsNumOfColumns).toInt()
                }
            }

            // Only the owner can change the avatar. The challenge and friend buttons appear only
            // on other players' profiles.
            findViewById<View>(R.id.editPictureButton).visibility = if (isSelf) View.VISIBLE else View.INVISIBLE
            findViewById<View>(R.id.profileButtonContainer).visibility = if (!isSelf) View.VISIBLE else View.GONE

            (findViewById(R.id.statisticsTextView) as TextView).text = App.getLocalizedString(R.string.statistics)
            (findViewById(R.id.screenTitleTextView) as TextView).text = App.getLocalizedString(R.string.profile)
            (findViewById(R.id.bestGameLabelTextView) as TextView).text = App.getLocalizedString(R.string.bestGame)
            (findViewById(R.id.totalQuestionsLabelTextView) as TextView).text = App.getLocalizedString(R.string.totalQuestions)
            (findViewById(R.id.correctQuestionsLabelTextView) as TextView).text = App.getLocalizedString(R.string.correct)
            (findViewById(R.id.incorrectQuestionsLabelTextView) as TextView).text = App.getLocalizedString(R.string.incorrect)
            (findViewById(R.id.totalGamesLabelTextView) as TextView).text = App.getLocalizedString(R.string.totalGames)
            (findViewById(R.id.multiplayerTitleTextView) as TextView).text = App.getLocalizedString(R.string.multiplayer)
            (findViewById(R.id.winsLabelTextView) as TextView).text = App.getLocalizedString(R.string.wins)
            (findViewById(R.id.defeatsLabelTextView) as TextView).text = App.getLocalizedString(R.string.defeats)
            (findViewById(R.id.drawsLabelTextView) as TextView).text = App.getLocalizedString(R.string.draws)
            (findViewById(R.id.totalChallengesLabelTextView) as TextView).text = App.getLocalizedString(R.string.totalChallenges)
            (findViewById(R.id.challengeButton) as TextView).text = App.getLocalizedString(R.string.challenge)
            (findViewById(R.id.podiumTitleTextView) as TextView).text = App.getLocalizedString(R.string.podium)
            (findViewById(R.id.timeTrialTitleTextView) as TextView).text = App.getLocalizedString(R.string.timeTrial)
            (findViewById(R.id.timeTrialPointsLabelTextView) as TextView).text = App.getLocalizedString(R.string.bestGame)
            (findViewById(R.id.timeTrialTimeLabelTextView) as TextView).text = App.getLocalizedString(R.string.time)

            findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.back)
            findViewById<View>(R.id.facebookLoginButton).contentDescription = App.getLocalizedString(R.string.loginFacebook)
            findViewById<View>(R.id.editPictureButton).contentDescription = App.getLocalizedString(R.string.chooseYourAvatar)
            findViewById<View>(R.id.firstPlacePodiumImageView).contentDescription = App.getLocalizedString(R.string.firstPlace)
            findViewById<View>(R.id.secondPlacePodiumImageView).contentDescription = App.getLocalizedString(R.string.secondPlace)
            findViewById<View>(R.id.thirdPlacePodiumImageView).contentDescription = App.getLocalizedString(R.string.thirdPlace)

            // The visible facebookLoginButton is a proxy; the manager is bound to the separate SDK
            // LoginButton that doButtonFacebookLogin clicks.
            if (_facebookManager == null) {
                _facebookManager = FacebookManager(this)
                _facebookManager!!.onCreate(findViewById(R.id.facebookRealLoginButton) as LoginButton)
            }

            // The Facebook button is offered only to a player who has an app login but has not
            // linked Facebook.
            findViewById<View>(R.id.facebookLoginButton).visibility = if (isSelf && PreferencesManager.hasLogin() && !PreferencesManager.hasFacebookLogin()) View.VISIBLE else View.INVISIBLE

            checkIfIsFriend()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setListeners() {
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)
        findViewById<View>(R.id.playerInfoLinearLayout).setOnClickListener(this)
        findViewById<View>(R.id.facebookLoginButton).setOnClickListener(this)
        findViewById<View>(R.id.editPictureButton).setOnClickListener(this)
        findViewById<View>(R.id.challengeButton).setOnClickListener(this)
        findViewById<View>(R.id.addAsFriendButton).setOnClickListener(this)
    }

    /**
     * Fills every stat field from _stats, starts the one-time achievement check, and replaces the
     * list adapter with a new one on every call. Any exception closes the activity if it is still
     * running.
     */
    @SuppressLint("SetTextI18n")
    private fun loadUser() {
        if (!didLoadLayout) {
            return
        }
        try {
            loadCoverImage()

            loadUserImage()

            if (_stats != null) {
                val stats = _stats!!
                (findViewById(R.id.playerNameTextView) as TextView).text = stats.getName()
                calculateNameSize((findViewById(R.id.playerNameTextView) as TextView), stats.getName())
                (findViewById(R.id.totalPointsTextView) as TextView).text = stats.getPointTotal()
                (findViewById(R.id.correctQuestionsValueTextView) as TextView).text = "" + stats.getRightAnswersTotal()
                (findViewById(R.id.incorrectQuestionsValueTextView) as TextView).text = "" + stats.getWrongAnswersTotal()
                (findViewById(R.id.bestGameValueTextView) as TextView).text = stats.getGamePointRecord()
                (findViewById(R.id.totalQuestionsValueTextView) as TextView).text = stats.getQuestionsTotal()
                (findViewById(R.id.totalGamesValueTextView) as TextView).text = stats.getGameTotal()

                (findViewById(R.id.winsValueTextView) as TextView).text = stats.getMultiPlayerWins()
                (findViewById(R.id.defeatsValueTextView) as TextView).text = stats.getMultiPlayerDefeats()
                (findViewById(R.id.drawsValueTextView) as TextView).text = stats.getMultiPlayerDraws()
                (findViewById(R.id.totalChallengesValueTextView) as TextView).text = stats.getMultiPlayerTotalChallenges()
                (findViewById(R.id.timeTrialValueTextView) as TextView).text = stats.bestTimeScore
                (findViewById(R.id.timeTrialTimeValueTextView) as TextView).text = stats.bestTime
                (findViewById(R.id.firstPlacePodiumValueTextView) as TextView).text = stats.getPodiumFirstPlace()
                (findViewById(R.id.secondPlacePodiumValueTextView) as TextView).text = stats.getPodiumSecondPlace()
                (findViewById(R.id.thirdPlacePodiumValueTextView) as TextView).text = stats.getPodiumThirdPlace()
                (findViewById(R.id.currentLevelTextView) as TextView).text = App.getLocalizedString(R.string.level, "" + stats.getCurrentLevel())
            }

            // The delegate is set before checking so that closing the resulting pop-ups reaches
            // onAchievementManagerAllPopUpsClosed, which refreshes the list.
            if (isSelf && shouldCheckAchievements) {
                shouldCheckAchievements = false
                isCheckingAchievements = true
                AchievementsManager.setDelegate(this)
                AchievementsManager.checkAchievements(this)
            }

            // Depends on STATS_VIEW_SIZE, ACHIEVEMENT_VIEW_SIZE and the column counts that
            // refreshView stores on the list, so refreshView must have run first.
            val listViewAdapter = ProfileListAdapter(this
                    , _listView!!.statsPadding
                    , _listView!!.statsHorizontalSpacing
                    , _listView!!.statsVerticalSpacing
                    , _listView!!.statsNumOfColumns
                    , STATS_VIEW_SIZE
                    , statsArray
                    , _listView!!.achievementsPadding
                    , _listView!!.achievementsHorizontalSpacing
                    , _listView!!.achievementsVerticalSpacing
                    , _listView!!.achievementsNumOfColumns
                    , ACHIEVEMENT_VIEW_SIZE
                    , AchievementsManager.getAchievements() as ArrayList<Achievement>
                    , if (isSelf) AchievementsManager.getUserAchievements() else ProfileActivity.user!!.user.achievementsIds)
            _listView!!.adapter = listViewAdapter
        } catch (e: Exception) {
            // A failure while loading, such as a missing companion user on another player's
            // profile, ends the screen rather than leaving it half filled.
            if (isRunning) {
                finish()
            }
        }

    }

    /**
     * For Facebook friends, hides the add-friend button and widens the challenge button in its
     * place. For everyone else, labels the button "+" or "-" from the locally saved list of
     * followed ids.
     */
    @SuppressLint("SetTextI18n")
    private fun checkIfIsFriend() {
        if (!isSelf) {
            val addFriendButton = findViewById(R.id.addAsFriendButton) as Button
            if (addFriendButton != null) {
                val isFacebookFriend = ProfileActivity.user!!.isFacebookFriend!!

                if (isFacebookFriend) {
                    // A width of 0 means the button has not been laid out yet. In that case
                    // resizing is retried on each layout pass until it succeeds.
                    if (addFriendButton.width > 0) {
                        resetChallengeButtonSize(addFriendButton, null)
                    } else {
                        addFriendButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                resetChallengeButtonSize(addFriendButton, this)
                            }
                        })
                    }

                } else {
                    val userAddedFriends = PreferencesManager.getUserAddedFriends()
                    val isFriend = userAddedFriends.contains(ProfileActivity.user!!.getId())

                    addFriendButton.text = (if (isFriend) "-" else "+") + " " + App.getLocalizedString(R.string.friends)
                    addFriendButton.setBackgroundResource(if (isFriend) R.drawable.button_reject_challenge else R.drawable.button_green_rounded_corners)
                }
            }
        }
    }

    /**
     * Acts only when both the friend button and the player info block have non-zero widths. The
     * layout listener is removed only then, so earlier passes simply try again. With weight 0, the
     * challenge button takes the player info width instead of sharing the row.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    private fun resetChallengeButtonSize(addFriendButton: Button, listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        if (addFriendButton.width > 0) {
            val challengeButton = findViewById<View>(R.id.challengeButton)
            val playerInfo = findViewById<View>(R.id.playerInfoLinearLayout)
            if (playerInfo.width > 0) {
                if (listener != null) {
                    addFriendButton.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
                addFriendButton.visibility = View.GONE
                val layoutParams = challengeButton.layoutParams as TableRow.LayoutParams
                layoutParams.weight = 0f
                layoutParams.width = playerInfo.width
            }
        }
    }

    /**
     * Own avatar comes from the local profile; other players' avatars come from their RankingUser,
     * at the medium image size.
     */
    private fun loadUserImage() {
        val playerImage = findViewById(R.id.playerImageview) as LetterImageView
        val size = resources.getDimensionPixelSize(R.dimen.image_height_medium)

        if (isSelf) {
            setImageOnView(playerImage, size)
        } else {
            setImageOnView(playerImage, ProfileActivity.user, size, 0)
        }
    }

    /**
     * Login is opened only when there is no saved login; otherwise tapping the player info does
     * nothing.
     */
    private fun doButtonLogin() {
        if (!PreferencesManager.hasLogin()) {
            playClick()
            startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
        }
    }

    /**
     * If the app has no Facebook login but the SDK button's label reads as a log-out action, the
     * SDK session is ended first. That way the forwarded click starts a login instead of a
     * log-out.
     */
    private fun doButtonFacebookLogin() {
        playClick()
        val loginButton = findViewById(R.id.facebookRealLoginButton) as LoginButton?
        if (loginButton != null) {
            if (!PreferencesManager.hasFacebookLogin()) {
                if (loginButton.text.toString().lowercase(Locale.ENGLISH).contains("out")) {
                    LoginManager.getInstance().logOut()
                }
            }
            loginButton.performClick()
        }
    }

    /**
     * Without a login, shows a two-button pop-up (1 = login, 2 = close). With a login, opens the
     * avatar picker, and option 1 reloads the avatar shown in the header.
     */
    private fun doButtonEditPicture() {
        playClick()
        if (!PreferencesManager.hasLogin()) {
            show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.needLogin))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.login), {
                playClick()
                PopUp.hide()
                startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
            }, 1)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
                playClick()
                PopUp.hide()
            }, 2)
        } else {
            val selectAvatarDialog = SelectAvatarDialog(object : GeneralDialog.GeneralDialogInterface {
                override fun onOptionChosen(option: Int) {
                    if (option == 1) {
                        loadUserImage()
                    }
                }

                override val activityContext: Activity
                    get() = this@ProfileActivity

                override fun onClose() {

                }
            })
            selectAvatarDialog.showDialog(this)
        }
    }

    /**
     * Same login and connectivity gates as the challenge button. The follow state is toggled by
     * FollowUserTask, whose outcome arrives in onFollowUpdated.
     */
    private fun doButtonAddFriend() {
        playClick()
        if (!PreferencesManager.hasLogin()) {
            show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.needLogin))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.login), {
                playClick()
                PopUp.hide()
                startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
            }, 1)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
                playClick()
                PopUp.hide()
            }, 2)
        } else {
            if (!TestConnection.test()) {
                show(this, 1)
                PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
                PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                    playClick()
                    PopUp.hide()
                }, 1)
            } else {
                val userID = ProfileActivity.user!!.getId()
                val userAddedFriends = PreferencesManager.getUserAddedFriends()
                // Already followed: 1 xor 1 = 0, which asks to unfollow. Not followed: 0 xor 1 =
                // 1, which asks to follow.
                val shouldFollow = (if (userAddedFriends.contains(ProfileActivity.user!!.getId())) 1 else 0) xor 1

                FollowUserTask(this, userID, shouldFollow).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * After the login and connectivity gates, selects multiplayer mode, covers the screen below
     * the top bar with a progress view, and asks ParseManager for a new game. The result comes
     * back in onNewGameCreated.
     */
    private fun doButtonChallenge() {
        playClick()
        if (!PreferencesManager.hasLogin()) {
            show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.needLogin))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.login), {
                playClick()
                PopUp.hide()
                startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
            }, 1)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
                playClick()
                PopUp.hide()
            }, 2)
        } else {
            if (!TestConnection.test()) {
                show(this, 1)
                PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
                PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                    playClick()
                    PopUp.hide()
                }, 1)
            } else {
                PreferencesManager.setSelectedGameMode(GameModeDialog.MODE_MULTIPLAYER)

                val size = Point()
                windowManager.defaultDisplay.getSize(size)

                val topBar = findViewById<View>(R.id.topBarContainer)
                // The progress view starts at the top bar's bottom offset by the status bar
                // height. Its height is the display height minus the top bar's bottom.
                val topAux = topBar.bottom.toFloat() + getStatusBarHeight(this).toFloat()
                PopUp.buildProgressView(this, window, topAux, size.y - topBar.bottom)

                val myID = PreferencesManager.getUserId()
                val opponentID = ProfileActivity.user!!.getId()
                val isFacebookFriend = ProfileActivity.user!!.isFacebookFriend!!

                ParseManager.createNewGameWithPlayer(myID, opponentID, isFacebookFriend, this)
            }
        }
    }

    /**
     * A cover is shown for the owner only once Facebook is linked, and for another player only
     * when a Facebook id is known. The owner's cover is cached per language key; without a cached
     * value it is fetched through Facebook and delivered to onCoverImageLoaded.
     */
    private fun loadCoverImage() {
        if (!isSelf || PreferencesManager.hasFacebookLogin()) {
            if (isSelf || !isEmpty(ProfileActivity.user!!.facebookId)) {
                val coverImageView = findViewById(R.id.userCoverImageView) as ImageView

                val coverImageFilename = if (isSelf) "" + PreferencesManager.getSavedValue("user_prefs_cover_image_" + PreferencesManager.getLanguageShort(), "")!! else ""
                if (isSelf && !isEmptyDB(coverImageFilename)) {
                    setCoverImage(coverImageFilename)
                } else {
                    coverImageView.setImageBitmap(null)

                    val userFacebookID: String? = if (isSelf) PreferencesManager.getUserFacebookId() else ProfileActivity.user!!.facebookId
                    FacebookManager.getUserCoverImage(userFacebookID, this)
                }
            }
        }
    }

    /**
     * For the owner, the stored name is first passed through FileCopy.downloadInternal and the
     * returned value is displayed. An empty name is ignored. Images are cached in memory and on
     * disk.
     */
    private fun setCoverImage(coverImageFilename: String) {
        var coverImageFilename = coverImageFilename
        if (isSelf && !Utils.isEmpty(coverImageFilename)) {
            coverImageFilename = FileCopy.downloadInternal(this, coverImageFilename, PreferencesManager.getUserFacebookId())
        } else if (Utils.isEmpty(coverImageFilename)) {
            return
        }
        val coverImageView = findViewById(R.id.userCoverImageView) as ImageView

        WMImageLoader.displayImage(coverImageFilename, coverImageView, DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build())
    }

    /**
     * A login-state change only needs the values and adapter rebuilt, not the cell sizes.
     */
    override fun updateLoginStatus() {
        loadUser()
    }

    /**
     * The owner's cover URI is saved under the same language-specific key that loadCoverImage
     * reads, so later visits skip the Facebook request.
     */
    override fun onCoverImageLoaded(coverImageUri: String) {
        if (!Utils.isEmpty(coverImageUri)) {
            if (isSelf) {
                PreferencesManager.saveValue("user_prefs_cover_image_" + PreferencesManager.getLanguageShort(), coverImageUri)
            }
            setCoverImage(coverImageUri)
        }
    }

    /**
     * Re-registers this activity as delegate before showing the chosen achievement animated from
     * the tapped cell's position and size.
     */
    override fun onAchievementSelected(achievement: Achievement, originX: Float, originY: Float, size: Int, max: Int) {
        AchievementsManager.setDelegate(this)
        AchievementsManager.setAchievementToShow(achievement, isSelf)
        AchievementsManager.showAchievements(this, true, originX, originY, size, max)
    }

    @Suppress("DEPRECATION")
    override fun onAchievementManagerAllPopUpsClosed() {
        if (isCheckingAchievements) {
            isCheckingAchievements = false

            refreshView()
            _listView?.adapter?.let {
                val adapter = it as? BaseAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
                else (it as? HeaderViewListAdapter)?.wrappedAdapter?.let { (it as BaseAdapter).notifyDataSetChanged() }
            }
        }
    }

    /**
     * A failed sync clears both the local login and the Facebook SDK session. Either way the
     * screen is rebuilt and achievements are re-checked with this activity as delegate.
     */
    override fun onTaskFinished(success: Boolean, syncObject: SyncObject?) {
        if (!success) {
            App.DB().logout()
            LoginManager.getInstance().logOut()
        }
        refreshView()
        loadUser()
        AchievementsManager.setDelegate(this)
        AchievementsManager.checkAchievements(this, false)
    }

    override fun onFacebookFriendsResult(response: JSONArray) { }

    /**
     * On success, starts LoginTask with empty credentials plus the current Facebook profile and
     * saved user id. On failure, clears the local login, redraws, and shows a general error.
     */
    override fun onFacebookLoginResult(success: Boolean) {
        if (success) {
            val profile = Profile.getCurrentProfile()
            LoginTask(this).execute("", "", profile.id, profile, PreferencesManager.getUserId())
        } else {
            App.DB().logout()

            refreshView()
            loadUser()

            show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                playClick()
                PopUp.hide()
            }, 1)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) { }

    /**
     * Moves the background up by the scroll offset times the parallax ratio, and pins it at 0 when
     * not scrolled. Example: offset 100 with ratio 1.5 shifts it to −150.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val scrollY = _listView!!.calculateScrollY(firstVisibleItem, visibleItemCount)
        _backgroundImageRelativeLayout!!.y = if (scrollY <= 0) 0f else -scrollY * _parallaxRatio
    }

    /**
     * A null game removes the progress view and shows an error. While GameManager.setGame returns
     * true, the same game is offered again every 200 ms on this thread's Handler; once it returns
     * false, the progress view is removed and the game starts.
     */
    override fun onNewGameCreated(game: Game?) {
        if (game == null) {/* GAME COULD NOT BE CREATED OR STARTED */
            removeProgressView(window)
            show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                playClick()
                PopUp.hide()
            }, 1)
        } else {
            if (GameManager.setGame(game!!, false)) {
                Handler().postDelayed({ onNewGameCreated(game) }, 200)
            } else {
                removeProgressView(window)
                GameManager.setGame(game, false)
                PreferencesManager.setSelectedGameMode(GameModeDialog.MODE_MULTIPLAYER)
                startGame()
            }
        }
    }

    /**
     * Toggles the followed id in the saved friend list, mirrors the change in ParseManager's
     * cached friend list, saves, relabels the button, and makes the ranking screen reload.
     */
    override fun onFollowUpdated(success: Boolean) {
        if (success) {
            val userAddedFriends = PreferencesManager.getUserAddedFriends()
            // remove returns true when the id was present, so a follow toggle on a followed player
            // removes it and shouldAddUser becomes false. Otherwise the id is added.
            val shouldAddUser = !userAddedFriends.remove(ProfileActivity.user!!.getId())
            if (shouldAddUser) {
                userAddedFriends.add(ProfileActivity.user!!.getId())
            }

            WMAnalyticsManager.sendEvent("+ Friend", if (shouldAddUser) "Add" else "Remove", "-")

            if (ParseManager.hasFriends()) {
                val friends = ParseManager.getUserFriends(null)
                if (friends != null) {
                    var followedUser: ParseUser? = null
                    // If the cached list holds the same player id more than once, the last match
                    // is the one removed.
                    for (friend in friends) {
                        val friendUser = friend as ParseUser
                        if (friendUser.playerID == ProfileActivity.user!!.getId()) {
                            followedUser = friendUser
                        }
                    }
                    if (shouldAddUser && followedUser == null) {
                        friends.add(ParseUser.initFromRankingUser(ProfileActivity.user!!))
                    } else if (!shouldAddUser && followedUser != null) {
                        friends.remove(followedUser)
                    }
                }
            }

            PreferencesManager.setUserAddedFriends(userAddedFriends)

            checkIfIsFriend()

            RankingActivity.setForceReload(true)
        } else {
            show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                playClick()
                PopUp.hide(false)
            }, 1)
        }
    }

    /**
     * Both cell sizes are reset to -1 and the whole layout is rebuilt, so the header listener runs
     * realBuildLayout again with the new width.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        _isRotating = true
        STATS_VIEW_SIZE = -1
        ACHIEVEMENT_VIEW_SIZE = -1
        buildLayout()
    }

    override val layoutId: Int get() {
        return R.layout.activity_profile
    }

    /**
     * Static state shared by every instance. It must be set before the screen opens, and user must
     * be non-null whenever isSelf is false, because several methods dereference it with !!.
     */
    companion object {
        var isSelf = true
        var user: RankingUser? = null
    }
}
