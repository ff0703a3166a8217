/*
 * Shows the end-of-game screen, placing a game-over or multiplayer fragment chosen from the shared
 * viewType and GameManager state, and handles the actions those fragments call back into. After a
 * level-up dialog closes, achievements are checked. Once their popups close, user or question
 * stats may sync, and then a rate dialog or the final-screen animation follows. Sharing writes the
 * bitmap to a JPEG in public Downloads, asking for storage permission first when needed, and
 * onDestroy deletes that file. A rematch asks ParseManager for a new game behind a progress view,
 * and onNewGameCreated starts the game once GameManager.setGame returns false.
 */
package com.aldazo.quemquersermilionario.lib

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.fragments.FinalScreenMultiplayerFragment
import com.aldazo.quemquersermilionario.lib.fragments.GameOverFragment
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.popup.LevelUpDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.RateGameDialog
import com.aldazo.quemquersermilionario.lib.task.SyncQuestionStatsTask
import com.aldazo.quemquersermilionario.lib.task.SyncUserTask
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.lists.avatar.AvatarGridAdapter
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmanalytics.WMAnalyticsManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FinalScreenActivity : SuperActivity(), View.OnClickListener,
        ParseManager.OnNewGameCreated,
        RateGameDialog.RateGameDialogDelegate,
        AchievementsManager.AchievementManagerDelegate {

    /**
     * True while a progress view is expected on screen. doOrientationChanges uses it to rebuild
     * that view after relayout, and onNewGameCreated clears it when the view is removed.
     */
    private var _shouldShowProgressBar = false
    private var _isResumed = false
    private var _uriToDelete: Uri? = null
    /**
     * Cleared by showLevelDialog, so checkLike skips the rate dialog after a level-up unless a
     * force flag in PreferencesManager is set.
     */
    private var _canShowLikeRate = true
    /**
     * Fragment placed in finalScreenFragment. checkIfShouldAnimate acts on it only when it is a
     * GameOverFragment.
     */
    private var _currentFragment: Fragment? = null
    /**
     * Bitmap held across the storage permission request, so onRequestPermissionsResult can resume
     * sharing with it, or recycle it on refusal. onDestroy also recycles it.
     */
    private var _savedBitmap: Bitmap? = null

    enum class FinalScreenType {
        FinalScreenGameResultGameOver,
        FinalScreenGameResultWinner,
        FinalScreenGameResultMultiplayer,
        FinalScreenAwaitingResponse
    }

    companion object {
        /**
         * Shared by all instances. initScreen fills it only when it is null, so a value set before
         * the activity starts, such as FinalScreenAwaitingResponse, is kept.
         */
        var viewType: FinalScreenType? = null
        fun getExtraLifelineBackground() = extraLifelineBackground
        private var extraLifelineBackground: Int = 0
        @DrawableRes fun getNoAdsBackground() = noAdsBackground
        private var noAdsBackground: Int = 0

        @DrawableRes var extraLifelineIcon: Int = 0
            private set
        @DrawableRes fun getExtraLifelineIcon2() = extraLifelineIcon2
        private var extraLifelineIcon2: Int = 0
        @DrawableRes fun getNoAdsIcon() = noAdsIcon
        private var noAdsIcon: Int = 0

        @StringRes var extraLifelineString: Int = 0
            private set

        @StringRes fun getExtraLifelineString2() = extraLifelineString2
        private var extraLifelineString2: Int = 0
        @StringRes fun getNoAdsString() = noAdsString
        private var noAdsString: Int = 0


        /**
         * Resource ids for the extra-lifeline and remove-ads buttons are assigned once when the
         * companion object initialises. Outside code can only read them through the getters and
         * private setters.
         */
        init {
            extraLifelineBackground = R.drawable.button_blue_light
            noAdsBackground = R.drawable.button_remove_ads_final_screen
            extraLifelineIcon = R.drawable.icn_video
            extraLifelineIcon2 = R.drawable.icn_green_tick
            noAdsIcon = R.drawable.icn_remove_ads


            extraLifelineString = R.string.watchAVideoToWinLifeline
            extraLifelineString2 = R.string.thankYou
            noAdsString = R.string.removeAds
        }
    }

    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------
    @Synchronized
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout(true)
    }

    /**
     * Also runs on orientation change with isFirstBuild false, so initScreen reuses fragments
     * already registered under their tags instead of creating new ones.
     */
    private fun buildLayout(isFirstBuild: Boolean) {
        setContentView(layoutId)
        try {
            // The connection check only feeds a crash log line, so any exception from it is
            // printed and ignored.
            Crashlytics.log("Internet status: " + (if (TestConnection.test()) "Connected" else "Not connected"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initScreen(isFirstBuild)
        setListeners()
    }

    override fun onPause() {
        super.onPause()
        _isResumed = false
    }

    override fun onResume() {
        super.onResume()
        _isResumed = true
    }

    override fun onDestroy() {
        try {
            if (_uriToDelete != null) {
                // _uriToDelete comes from Uri.fromFile, so its path is the file-system path of the
                // shared JPEG.
                val file = File(_uriToDelete!!.path)
                if (file.exists()) {
                    file.delete()
                }
            }
            _uriToDelete = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // The isRecycled guard stops a second recycle when doButtonShare has already recycled
            // the same bitmap.
            if (_savedBitmap != null && !_savedBitmap!!.isRecycled) {
                _savedBitmap!!.recycle()
                _savedBitmap = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    // -------------------------------------------------------------------------------------------
    // Class Methods
    // -------------------------------------------------------------------------------------------
    fun showLevelDialog(value: Long) {
        _canShowLikeRate = false
        val music = App.Music()
        music?.playSoundEffect(R.raw.level_up_sound)

        // The dialog runs checkAchievements when done, which continues the post-game chain of
        // achievements, sync and rate prompt.
        LevelUpDialog(this, AvatarGridAdapter.getAvatarForLevel(value), Runnable { checkAchievements() }).showDialog(this)
    }

    private fun initScreen(isFirstBuild: Boolean) {
        if (viewType == null) {
            // Multiplayer takes precedence over the index checks. In single player,
            // currentQuestionIndex 14 gives Winner and 13 gives GameOver.
            viewType = if (GameManager.isMultiplayer) FinalScreenType.FinalScreenGameResultMultiplayer else if (GameManager.currentQuestionIndex >= 14) FinalScreenType.FinalScreenGameResultWinner else FinalScreenType.FinalScreenGameResultGameOver
        }

        when (viewType) {
            FinalScreenActivity.FinalScreenType.FinalScreenGameResultGameOver, FinalScreenActivity.FinalScreenType.FinalScreenGameResultWinner -> {
                // A fresh fragment is made on the first build or when none is registered under the
                // tag. Otherwise the registered one is put back after relayout.
                if (isFirstBuild || supportFragmentManager.findFragmentByTag("GameOverFragment") == null) {
                    _currentFragment = GameOverFragment()
                } else {
                    _currentFragment = supportFragmentManager.findFragmentByTag("GameOverFragment")
                }
                supportFragmentManager.beginTransaction().replace(com.aldazo.quemquersermilionario.lib.R.id.finalScreenFragment, _currentFragment!!, "GameOverFragment").commit()
            }
            FinalScreenActivity.FinalScreenType.FinalScreenGameResultMultiplayer, FinalScreenActivity.FinalScreenType.FinalScreenAwaitingResponse -> {
                // The view type and current game are handed to the fragment class statically
                // before the fragment is created or reused.
                FinalScreenMultiplayerFragment.setViewType(viewType)
                FinalScreenMultiplayerFragment.setDuelObj(GameManager.currentGame)
                if (isFirstBuild || supportFragmentManager.findFragmentByTag("final_screen_multiplayer_fragment") == null) {
                    _currentFragment = FinalScreenMultiplayerFragment()
                } else {
                    _currentFragment = supportFragmentManager.findFragmentByTag("final_screen_multiplayer_fragment")
                }
                supportFragmentManager.beginTransaction().replace(com.aldazo.quemquersermilionario.lib.R.id.finalScreenFragment, _currentFragment!!, "final_screen_multiplayer_fragment").commit()
            }
            else -> {
                // viewType is non-null here, so this falls back to the same game-over fragment
                // handling as the first branch.
                if (isFirstBuild || supportFragmentManager.findFragmentByTag("GameOverFragment") == null) {
                    _currentFragment = GameOverFragment()
                } else {
                    _currentFragment = supportFragmentManager.findFragmentByTag("GameOverFragment")
                }
                supportFragmentManager.beginTransaction().replace(com.aldazo.quemquersermilionario.lib.R.id.finalScreenFragment, _currentFragment!!, "GameOverFragment").commit()
            }
        }
    }

    fun goToNextScreen() {
        MediaUtils.playClick()
        startActivity(Intent(this, ReviewQuestionsActivity::class.java))
    }

    fun checkLike() {
        // The rate dialog needs forceShowRate, or canShowRateDialog together with forceShowLike or
        // _canShowLikeRate. With no force flags after a level-up, it goes straight to animation.
        // When the dialog does show, onRateGameDialogClose animates later.
        if (PreferencesManager.forceShowRate || PreferencesManager.forceShowLike || _canShowLikeRate) {
            if (PreferencesManager.forceShowRate || PreferencesManager.canShowRateDialog()) {
                RateGameDialog(this).showDialog(this)
            } else {
                checkIfShouldAnimate()
            }
        } else {
            checkIfShouldAnimate()
        }
    }

    fun checkAchievements() {
        // The delegate is set before checking, so onAchievementManagerAllPopUpsClosed reaches this
        // activity.
        AchievementsManager.setDelegate(this)
        AchievementsManager.checkAchievements(this)
    }

    // -------------------------------------------------------------------------------------------
    // Button Actions
    // -------------------------------------------------------------------------------------------
    fun doButtonShare(bmp: Bitmap?) {
        MediaUtils.playClick()

        // From Android M the storage permission is a runtime grant. Without it, the bitmap is
        // kept, permission is requested with code 5, and sharing resumes from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                _savedBitmap = bmp
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 5)
                return
            }
        }

        val uri = getLocalBitmapUri(bmp)
        // The bitmap is recycled right after being written, whether or not a URI came back.
        bmp!!.recycle()
        if (uri != null) {
            // Construct a ShareIntent with link to image
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "image/jpeg"
            // Launch sharing dialog for image
            startActivity(Intent.createChooser(shareIntent, App.getLocalizedString(R.string.share)))
        }

        // Multiplayer views log "Final Screen Multiplayer" with player count "2". All other views
        // log "Final Screen" with "1".
        WMAnalyticsManager.logShareWithMethod("Native",
                if (viewType == FinalScreenType.FinalScreenGameResultMultiplayer || viewType == FinalScreenType.FinalScreenAwaitingResponse) "Final Screen Multiplayer" else "Final Screen",
                "Image",
                if (viewType == FinalScreenType.FinalScreenGameResultMultiplayer || viewType == FinalScreenType.FinalScreenAwaitingResponse) "2" else "1",
                null)
    }

    fun doButtonProfile(user: RankingUser?) {
        MediaUtils.playClick()
        // isSelf is true when no user is given or the user's id matches the stored user id. Both
        // values reach ProfileActivity through its static fields.
        ProfileActivity.isSelf = user == null || user.getId() == PreferencesManager.getUserId()
        ProfileActivity.user = user
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    fun doButtonReChallenge(users: RankingUser?, game: Game?) {
        MediaUtils.playClick()

        // Without a user, a game or its opponent, a rematch is impossible and the screen just
        // closes.
        if (users == null || game == null || game.opponent == null) {
            finish()
        } else {
            GameManager.resetGame()
            // The progress view covers the screen until onNewGameCreated removes it.
            PopUp.buildProgressView(this, window, Utils.getStatusBarHeight(this), Resources.getSystem().displayMetrics.heightPixels)
            // The opponent id and Facebook-friend flag are read from GameManager.currentGame after
            // resetGame. The result arrives through onNewGameCreated.
            ParseManager.createNewGameWithPlayer(PreferencesManager.getUserId(), GameManager.currentGame!!.opponent.getId(),
                    GameManager.currentGame!!.opponent.isFacebookFriend!!, this)
        }
    }

    fun doButtonExit() {
        MediaUtils.playClick()
        GameManager.resetGame()
        finish()
    }

    override fun onClick(v: View) {

    }

    private fun setListeners() {

    }

    // -------------------------------------------------------------------------------------------
    // Protocols
    // -------------------------------------------------------------------------------------------
    private fun checkIfShouldAnimate() {
        // Only the game-over fragment animates. Multiplayer results skip this step.
        if (_currentFragment != null && _currentFragment is GameOverFragment) {
            (_currentFragment as GameOverFragment).animateFinalScreen()
        }
    }

    override fun onRateGameDialogClose() {
        checkIfShouldAnimate()
    }

    override fun onAchievementManagerAllPopUpsClosed() {
        // Syncing needs a connection. Logged-in users sync the user task; otherwise question stats
        // sync when canSync allows. checkLike runs either way.
        if (TestConnection.test()) {
            if (PreferencesManager.hasLogin()) {
                SyncUserTask().execute()
            } else if (SyncQuestionStatsTask.canSync()) {
                SyncQuestionStatsTask().execute()
            }
        }
        checkLike()
    }

    override fun onNewGameCreated(mGame: Game?) {
        if (mGame == null) {
            // The flag stays set only if it was set and no progress view was removed. For example,
            // true with a successful removal gives false.
            _shouldShowProgressBar = _shouldShowProgressBar and !PopUp.removeProgressView(getWindow())
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        } else {
            // While setGame returns true, the same game is offered again every 200 ms on the main
            // looper. Once it returns false, the progress view is cleared, the game starts, and
            // this screen closes.
            if (GameManager.setGame(mGame, false)) {
                val handler = Handler()
                handler.postDelayed({ onNewGameCreated(mGame) }, 200)
            } else {
                _shouldShowProgressBar = _shouldShowProgressBar and !PopUp.removeProgressView(getWindow())
                startGame()
                finish()
            }
        }
    }

    fun getLocalBitmapUri(bmp: Bitmap?): Uri? {
        var bmpUri: Uri? = null
        try {
            // Save the image
            val file = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "qqm_share_image_" + System.currentTimeMillis() + ".jpeg")
            file.parentFile.mkdirs()
            val out = FileOutputStream(file)
            // Written as JPEG at quality 90, matching the image/jpeg type set on the share intent.
            bmp!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.close()
            // Wrap File object into a content provider
            bmpUri = FileProvider.getUriForFile(this, "com.aldazo.quemquersermilionario.millonario.lite.provider", file)
            // Remember the URI so the file is deleted in onDestroy
            _uriToDelete = Uri.fromFile(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Null after an IOException. doButtonShare then skips the chooser but still logs the
        // share.
        return bmpUri
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only a grant for request code 5 resumes sharing. doButtonShare now passes the permission
        // check and writes the kept bitmap.
        if (requestCode == 5 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doButtonShare(_savedBitmap)
        } else {
            try {
                if (_savedBitmap != null && !_savedBitmap!!.isRecycled) {
                    _savedBitmap!!.recycle()
                    _savedBitmap = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override val layoutId get() = R.layout.activity_final_screen

    override fun doOrientationChanges(isPortrait: Boolean) {
        // removeProgressView reports whether a view was removed, so the flag records whether a
        // progress view was showing before the layout is replaced.
        _shouldShowProgressBar = PopUp.removeProgressView(window)
        val shouldShowPopUp = _shouldShowProgressBar
        buildLayout(false)
        // A progress view is rebuilt on the new layout only if one was showing and the flag is
        // still set after the rebuild.
        if (shouldShowPopUp && _shouldShowProgressBar) {
            _shouldShowProgressBar = false
            PopUp.buildProgressView(this, window, Utils.getStatusBarHeight(this), Resources.getSystem().displayMetrics.heightPixels)
        }
    }
}
