/*
 * Shows a ranking screen whose four tabbed pages live in a ViewPager, with optional scoping to the
 * user's Facebook friends. onCreate syncs the user. Without a Facebook login it builds the pager
 * at once. With one, it first refreshes the session if needed and asks for friends.
 * onFacebookFriendsResult stores the friend ids, builds the pager if it is missing and asks every
 * page to load fresh data. The static forceReload flag, set through setForceReload, lets onResume
 * reload all pages when the added-friends count changed. Orientation changes rebuild the views and
 * copy fragment state into a new adapter.
 */
package com.aldazo.quemquersermilionario.lib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.fragments.PodiumFragment
import com.aldazo.quemquersermilionario.lib.fragments.RankingFragment
import com.aldazo.quemquersermilionario.lib.fragments.SuperRankingFragment
import com.aldazo.quemquersermilionario.lib.interfaces.IFacebookLoginDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.task.LoginTask
import com.aldazo.quemquersermilionario.lib.task.SyncUserTask
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.FacebookManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.views.extended.AutoResizeTextView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.lib.R as LibR
import com.facebook.AccessToken
import com.facebook.Profile
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import pt.synotor.api.nodes.sync.SyncObject

class RankingActivity : SuperActivity(), View.OnClickListener, IFacebookLoginDelegate, IPopUpDelegate, ISyncTaskDelegate {

    /**
     * Created in onCreate and set to null in onDestroy. The many non-null assertions on it rely on
     * calls arriving between those two points.
     */
    private var _facebookManager: FacebookManager? = null

    private var _adapter: RankingViewPagerAdapter? = null
    private var _rankingViewPager: ViewPager? = null
    /**
     * Stays null until a friends response arrives. Once set, it holds the user's own Facebook id
     * first, followed by friend ids.
     */
    private var _friendsIdsArray: MutableList<String>? = null

    /**
     * Becomes true only when the friends response is non-null, even if that response is an empty
     * array. reloadView reads it to decide whether to ask for friends again.
     */
    private var _hasFriends = false

    /**
     * Holds the added-friends count from the last sync or resume. onResume compares against it to
     * detect a change.
     */
    private var _numberOfFriends = 0
    /**
     * Index of the selected page. It is kept across adapter rebuilds so the same tab is shown
     * again.
     */
    private var _currentTab = 0

    val imageSize: Int
        get() = this.resources.getDimensionPixelSize(R.dimen.rankingUserImageHeight)

    /**
     * Returns the cached friend list when there is one. Otherwise, with a Facebook login, it
     * returns a one-element list holding only the user's own id. Otherwise, or if reading
     * preferences throws, it returns an empty list.
     */
    val facebookFriendsJSONArray: List<String>
        get() {
            try {
                if (_friendsIdsArray != null)
                    return _friendsIdsArray!!

                if (PreferencesManager.hasFacebookLogin()) {
                    val friendsArray = ArrayList<String>()
                    friendsArray.add(PreferencesManager.getUserFacebookId())
                    return friendsArray
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ArrayList()

        }

    override val layoutId: Int
        get() = R.layout.activity_ranking

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // Clears the shared flag so that a reload requested before this screen existed does not
        // fire on the first onResume.
        forceReload = false
        _facebookManager = FacebookManager(this)
        _facebookManager!!.onCreate(findViewById(LibR.id.facebookRealLoginButton))

        setListeners()
        updateStrings()

        // This delegate only records the friend count. Unlike the activity's own onTaskFinished,
        // it neither checks achievements nor requests friends.
        if (PreferencesManager.hasLogin())
            SyncUserTask(object : ISyncTaskDelegate {
                override fun onTaskFinished(success: Boolean, syncObject: SyncObject?) {
                    _numberOfFriends = PreferencesManager.getUserAddedFriends().size
                }

                override val activityContext: Activity get() {
                    return this@RankingActivity
                }
            }).execute()

        // Without Facebook the pager is built now. With Facebook, building waits until
        // onFacebookFriendsResult, reached through getFriends directly or after a login.
        if (!PreferencesManager.hasFacebookLogin()) {
            if (_rankingViewPager == null)
                loadViewPager()
        } else {

            val accessToken = AccessToken.getCurrentAccessToken()
            // A missing or expired token opens a new session. The result comes back in
            // onFacebookLoginResult.
            if (accessToken == null || accessToken.isExpired)
                _facebookManager!!.openSession(this)
            else
                getFriends()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results so the Facebook manager can finish a login flow started by openSession.
        _facebookManager!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        val friends = PreferencesManager.getUserAddedFriends()
        // Both conditions must hold. For example, with forceReload true, a stored count of 3 and 4
        // friends now, every page reloads with LOAD_TYPE.NEW. If the count is still 3, nothing
        // reloads and the flag stays set.
        if (forceReload && _numberOfFriends != friends.size) {
            forceReload = false

            if (_rankingViewPager == null)
                loadViewPager()

            if (_rankingViewPager != null && _adapter != null) {
                // The cast assumes every page is a SuperRankingFragment. An exception from any
                // page stops the loop and is only printed.
                try {
                    val count = _adapter!!.count
                    for (i in 0 until count) {
                        (_adapter!!.getItem(i) as SuperRankingFragment).getRanking(SuperRankingFragment.LOAD_TYPE.NEW)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        // Updated on every resume, so the next comparison uses this value.
        _numberOfFriends = friends.size
    }

    override fun onDestroy() {
        super.onDestroy()
        _facebookManager!!.onDestroy()
        _facebookManager = null
    }

    override fun refreshView() {
        updateStrings()
    }

    private fun updateStrings() {

        val textView = findViewById<View>(R.id.screenTitleTextView) as TextView
        textView.text = App.getLocalizedString(R.string.ranking)

        val backButton = findViewById<View>(LibR.id.backImageButton)
        backButton.contentDescription = App.getLocalizedString(R.string.back)

    }

    private fun setListeners() {
        findViewById<View>(LibR.id.backImageButton).setOnClickListener(this)
    }

    /**
     * With newAdapter false, the existing adapter is reused and attached only if the pager has
     * none. This is the case after doOrientationChanges, which attaches a copied adapter first.
     */
    private fun loadViewPager(newAdapter: Boolean = true) {
        _rankingViewPager = findViewById<View>(LibR.id.rankingViewPager) as ViewPager
        // Reuse only happens when newAdapter is false and an adapter already exists.
        _adapter = if (newAdapter || _adapter == null) RankingViewPagerAdapter(supportFragmentManager) else _adapter

        if (newAdapter || _rankingViewPager!!.adapter == null)
            _rankingViewPager!!.adapter = _adapter

        // Restores the previously selected tab.
        _rankingViewPager!!.currentItem = _currentTab

        val tabLayout = findViewById<View>(LibR.id.rankingTabLayout) as TabLayout
        tabLayout.setupWithViewPager(_rankingViewPager)

        // Replaces each tab's default label with a single-line auto-resizing text view. TabLayout
        // treats a custom view with id android.R.id.text1 as the tab's text view.
        val tabCount = tabLayout.tabCount
        for (i in 0 until tabCount) {
            val tab = tabLayout.getTabAt(i)
            val tabView = AutoResizeTextView(this)
            tabView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            tabView.gravity = Gravity.CENTER
            tabView.text = tab!!.text
            tabView.id = android.R.id.text1
            TextViewCompat.setTextAppearance(tabView, R.style.rankingTabButtonStyle)

            // Copies the tab's colour state list so that selected and unselected colours still
            // apply to the custom view.
            if (tabLayout.tabTextColors != null)
                tabView.setTextColor(tabLayout.tabTextColors)

            tabView.maxLines = 1

            tab.customView = tabView
        }

        _rankingViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                _currentTab = position

                if (_adapter != null) {
                    try {
                        // Marks only the fragment whose tab matches the selected page as active.
                        // For example, selecting page 2 activates the podium page and deactivates
                        // pages 0, 1 and 3.
                        for (fragment in _adapter!!.fragments)
                            if (fragment != null)
                                fragment.isActive = fragment.tab == _currentTab

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onClick(v: View?) {
        if (v == null)
            return

        if (v.id == LibR.id.backImageButton)
            doButtonBack()
    }

    override fun onFacebookLoginResult(success: Boolean) {
        if (success) {
            // Success without a stored Facebook login runs LoginTask with the current profile. An
            // existing login goes straight to fetching friends.
            if (!PreferencesManager.hasFacebookLogin()) {
                val currentProfile = Profile.getCurrentProfile()
                LoginTask(this).execute("", "", currentProfile.id, currentProfile)
            } else {
                getFriends()
            }
        } else {
            // On failure, a one-button popup is shown; its button plays a click and hides the
            // popup.
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    override fun onFacebookFriendsResult(data: JSONArray?) {
        // The user's own id always comes first. With a response of two friend objects, the list
        // ends up with three ids.
        val friendsArray = ArrayList<String>()
        friendsArray.add(PreferencesManager.getUserFacebookId())

        if (data != null) {
            _hasFriends = true
            val length = data.length()
            for (i in 0 until length) {
                try {
                    val obj = data.getJSONObject(i)
                    friendsArray.add(obj.optString("id"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        _friendsIdsArray = friendsArray

        // The pager is built on the first result. Every page is then told to load fresh data so it
        // picks up the new friend list.
        if (_rankingViewPager == null)
            loadViewPager()

        if (_rankingViewPager != null && _adapter != null) {
            try {
                val count = _adapter!!.count
                for (i in 0 until count) {
                    (_adapter!!.getItem(i) as SuperRankingFragment).getRanking(SuperRankingFragment.LOAD_TYPE.NEW)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun getFriends() {
        _facebookManager!!.getFriends()
    }

    companion object {

        /**
         * Static, so it is shared by every instance and outlives recreation. onCreate clears it
         * and onResume consumes it.
         */
        private var forceReload = false

        fun setForceReload(force: Boolean) {
            forceReload = force
        }
    }

    /**
     * Runs when this activity is itself the sync delegate. A successful sync checks achievements,
     * and a failed one shows the maintenance popup only if API reports maintenance. Friends are
     * requested in either case, which needs a live Facebook manager.
     */
    override fun onTaskFinished(success: Boolean, syncObject: SyncObject?) {
        if (success)
            AchievementsManager.checkAchievements(this)
        else if (API.isOnMaintenance)
            showMaintenanceWarning()

        getFriends()
        _numberOfFriends = PreferencesManager.getUserAddedFriends().size
    }

    /**
     * Simulates a tap on the view passed to the Facebook manager in onCreate. Any exception, such
     * as a missing view, is only printed.
     */
    fun clickLoginButton() {
        try {
            findViewById<View>(LibR.id.facebookRealLoginButton).performClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun showMaintenanceWarning() {
        try {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.underMaintainance))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                PopUp.hide()
            }, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows a two-button popup. Try again hides it and calls reloadView. Close, and the back key,
     * hide it with true and finish the activity.
     */
    fun showRetryWarning(@StringRes messageResId: Int) {
        PopUp.show(activityContext, 2)
        PopUp.setMessage(App.getLocalizedString(messageResId))
        PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.tryAgain), {
            MediaUtils.playClick()
            PopUp.hide()
            reloadView()
        }, 1)
        PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
            MediaUtils.playClick()
            PopUp.hide(true)
            finish()
        }, 2)

        PopUp.setBackListener {
            MediaUtils.playClick()
            PopUp.hide(true)
            finish()
        }
    }

    private fun reloadView() {
        // Friends are requested again when a Facebook user has no friend list yet or received a
        // null response. Otherwise every page reloads through the adapter. Without Facebook and
        // without an adapter, nothing happens.
        if (PreferencesManager.hasFacebookLogin() && (_friendsIdsArray == null || !_hasFriends)) {
            val accessToken = AccessToken.getCurrentAccessToken()
            if (accessToken == null || accessToken.isExpired)
                _facebookManager!!.openSession(this)
            else
                getFriends()

        } else if (_adapter != null) {
            _adapter!!.reload()
        }
    }

    override fun doOrientationChanges(isPortrait: Boolean) {
        // setContentView replaces every view, so the manager binding, listeners and strings are
        // set up again.
        setContentView(layoutId)
        _facebookManager!!.onCreate(findViewById(LibR.id.facebookRealLoginButton))

        setListeners()
        updateStrings()

        if (_adapter != null) {
            // Building the new adapter from the old one copies each fragment's state through
            // cloneFragment. loadViewPager(false) then keeps this adapter instead of making
            // another.
            _adapter = RankingViewPagerAdapter(supportFragmentManager, _adapter)
            _rankingViewPager = findViewById<View>(LibR.id.rankingViewPager) as ViewPager
            _rankingViewPager!!.adapter = _adapter
        }

        loadViewPager(false)
    }

    inner class RankingViewPagerAdapter(fm: androidx.fragment.app.FragmentManager, adapter: RankingActivity.RankingViewPagerAdapter? = null) : FragmentStatePagerAdapter(fm) {

        /**
         * Holds four pages, each labelled with its index as tab.
         */
        val fragments = arrayOfNulls<SuperRankingFragment>(4)

        init {
            buildFragments(adapter)
        }

        private fun buildFragments(adapter: RankingViewPagerAdapter?) {
            for (i in fragments.indices) {
                // Index 2 is the podium page; indexes 0, 1 and 3 are RankingFragment pages.
                fragments[i] = if (i == 2) PodiumFragment() else RankingFragment()

                if (adapter != null && adapter.fragments[i] != null)
                    adapter.fragments[i]!!.cloneFragment(fragments[i])

                fragments[i]?.tab = i
                // Only the page matching _currentTab starts active.
                fragments[i]?.isActive = (fragments[i]?.tab == _currentTab)
            }
        }

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            // Returns a pre-built instance instead of creating a fragment per call. This makes
            // these the same objects the activity and reload() tell to load data.
            return fragments[position]!!
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Any position outside 0..3 falls back to the always title.
            val titleResId = when (position) {
                0 -> R.string.always
                1 -> R.string.week
                2 -> R.string.podium
                3 -> R.string.time
                else -> R.string.always
            }

            return App.getLocalizedString(titleResId)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Looks the fragment up by a FragmentPagerAdapter-style tag; the result is not used.
            supportFragmentManager.findFragmentByTag(makeFragmentName(container.id, (container.id * position).toLong()))

            return super.instantiateItem(container, position)
        }

        private fun makeFragmentName(viewId: Int, id: Long): String {
            // Produces tags of the form android:switcher:viewId:id.
            return "android:switcher:$viewId:$id"
        }

        fun reload() {
            // Asks every built page to load fresh data, skipping empty slots.
            for (fragment in fragments)
                if (fragment != null)
                    fragment.getRanking(SuperRankingFragment.LOAD_TYPE.NEW)

        }
    }
}
