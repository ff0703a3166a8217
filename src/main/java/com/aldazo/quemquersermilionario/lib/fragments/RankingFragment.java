/*
 * Loads one ranking tab's friends and global lists and the player's own entry on a background
 * task, then hands them to the list view. doGetRanking clears the lists, cancels any running
 * RankingTask, stamps systemTime and starts a new task with that stamp. The task calls
 * API.ranking, blocks until the listener callback or cancellation, and copies the result into its
 * own fields. onPostExecute then writes those fields to the delegate fragment and calls
 * buildRanking, which reads them through getAdapter. cloneFragment passes the lists and the
 * running task to a replacement fragment so late results land there.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.RankingActivity;
import com.aldazo.quemquersermilionario.lib.api.API;
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumData;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingArray;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingData;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSelfUser;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RankingFragment extends SuperRankingFragment {
    /**
     * Empty placeholder until a load finishes. getAdapter passes it even while loading.
     */
    private RankingSelfUser _currentUser = new RankingSelfUser();
    private List<RankingSimpleUser> rankingFriendsTotal = new ArrayList<>();
    private List<RankingSimpleUser> rankingFriendsTop = new ArrayList<>();
    private List<RankingSimpleUser> rankingFriendsRest = new ArrayList<>();
    private List<RankingSimpleUser> rankingGlobalTop = new ArrayList<>();
    private List<RankingSimpleUser> rankingGlobalRest = new ArrayList<>();
    /**
     * Stamp of the newest request. onPostExecute applies a successful result only when the task's
     * own stamp equals this, so a superseded task's data is dropped.
     */
    private long systemTime;
    private RankingTask rt;

    @Override
    protected void initLayout(View rootView) {
        _rootView = rootView;
        _listView = (ListView)_rootView.findViewById(R.id.listViewRanking);
    }

    @Override
    public void cloneFragment(SuperRankingFragment fragment) {
        super.cloneFragment(fragment);

        // The lists are shared by reference with the target, not copied.
        if(fragment instanceof RankingFragment){
            RankingFragment rf = (RankingFragment) fragment;
            rf._currentUser = this._currentUser;
            rf.rankingFriendsTotal = this.rankingFriendsTotal;
            rf.rankingFriendsTop = this.rankingFriendsTop;
            rf.rankingFriendsRest = this.rankingFriendsRest;
            rf.rankingGlobalTop = this.rankingGlobalTop;
            rf.rankingGlobalRest = this.rankingGlobalRest;
            rf.rt = this.rt;
            rf.systemTime = this.systemTime;

            // Redirects the in-flight task so its onPostExecute writes into the replacement
            // fragment instead of this one.
            if(rt != null){
                rt.updateDelegate(rf);
            }
        }
    }

    @Override
    protected void doGetRanking(LOAD_TYPE type) {
        // Reset before loading. Setting _totalUsersOnRanking to 0 also stops getRanking from
        // taking its CHECK/REBUILD shortcut on stale data.
        rankingFriendsTotal = new ArrayList<>();
        rankingFriendsTop = new ArrayList<>();
        rankingFriendsRest = new ArrayList<>();
        rankingGlobalTop = new ArrayList<>();
        rankingGlobalRest = new ArrayList<>();
        _totalUsersOnRanking = 0;
        _currentUser = new RankingSelfUser();

        // cancel(true) may interrupt the wait, and the wait loop also checks isCancelled(), so the
        // old task returns without applying its data.
        if(rt != null){
            try{
                rt.cancel(true);
                rt = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        systemTime = System.currentTimeMillis();
        rt = new RankingTask(systemTime);
        rt.execute();
    }

    @Override
    protected ListAdapter getAdapter(boolean loading) {
        // While loading, every list is null and the friends section is not expanded. The last
        // argument is true only when the global total exceeds the global top size. For example,
        // with 150 users and 50 in top it is true, and with 50 and 50 it is false.
        return new RankingListAdapter(this, _currentUser, (!loading && _isFriendsExpanded), -2 ,_imageSize, loading ? null : rankingFriendsTotal, loading ? null : rankingFriendsTop, loading ? null : rankingFriendsRest, loading ? null : rankingGlobalTop, loading ? null : rankingGlobalRest, tab, (!loading && rankingGlobalTop != null && _totalUsersOnRanking > rankingGlobalTop.size()));
    }

    /**
     * Background loader that is also the API listener. All results are staged in its own fields
     * and applied only on the UI thread in onPostExecute.
     */
    protected class RankingTask extends AsyncTask<String, Integer, Integer> implements API.RankingLoadListener {
        final long time;
        RankingData result;
        boolean finishedLoading = false;
        boolean maintenance = false;

        List<RankingSimpleUser> usersFriends;
        List<RankingSimpleUser> usersFriendsTop;
        List<RankingSimpleUser> usersFriendsRest;
        List<RankingSimpleUser> usersGlobalTop;
        List<RankingSimpleUser> usersGlobalRest;

        RankingSelfUser loadingUser;
        int totalUsers;

        /**
         * Fragment that receives results. It starts as the enclosing fragment and is replaced via
         * updateDelegate when the fragment is cloned.
         */
        RankingFragment _delegate = RankingFragment.this;

        public RankingTask(long time){
            super();
            this.time = time;

            usersFriends = new ArrayList<>();
            usersFriendsTop = new ArrayList<>();
            usersFriendsRest = new ArrayList<>();
            usersGlobalTop = new ArrayList<>();
            usersGlobalRest = new ArrayList<>();
            loadingUser = new RankingSelfUser();
        }

        /**
         * Runs on whichever thread API calls back on. Setting the flag and calling notifyAll under
         * the same lock wakes the wait in doInBackground.
         */
        @Override
        public void onRankingLoadFinish(RankingData data) {
            synchronized (this) {
                result = data;
                finishedLoading = true;
                notifyAll();
            }
        }

        @Override
        public void onPodiumLoadFinish(PodiumData data) {}

        @Override
        public int getRankingType() {
            return getDelegate().tab;
        }

        @Override
        public int getCategory() {
            return -2;
        }

        @Override
        public int getPage() {
            return getDelegate()._currentPage;
        }

        /**
         * Only read when no data arrived, where it turns the return code from 0 into 2.
         */
        @Override
        public void maintenanceWarning() {
            maintenance = true;
        }

        /**
         * Falls back to an empty list when the fragment is detached or when the cast or lookup
         * throws.
         */
        @Override
        public List<String> getFriendIds() {
            if (getDelegate().getActivity() != null) {
                try {
                    return ((RankingActivity) getDelegate().getActivity()).getFacebookFriendsJSONArray();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return new ArrayList<>();
        }

        /**
         * Returns 1 when data was loaded and the task was not cancelled. It returns 2 when there
         * was no data but a maintenance warning came in, and 0 otherwise, including on any
         * exception.
         */
        @Override
        protected Integer doInBackground(String... args) {
            try {
                API.ranking(this);

                // API.ranking reports back through onRankingLoadFinish, which wakes this wait. It
                // also checks every 100 ms whether finishedLoading is set or the task is cancelled;
                // nothing else ends the loop.
                synchronized (this) {
                    while (!finishedLoading && !isCancelled()) {
                        try {
                            wait(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Still null if the task was cancelled before the callback or if the API reported
                // no data.
                RankingData data = result;

                if(!isCancelled() && data != null){
                    loadingUser = data.getUser();

                    RankingArray friendsArray = data.getFriends();
                    RankingArray globalArray = data.getGlobal();

                    //Init data, applied to the fragment in onPostExecute
                    totalUsers = globalArray == null ? 0 : globalArray.getTotalUsers().intValue();

                    // Missing arrays leave the empty lists created in the constructor, so the
                    // fragment never receives null lists from here.
                    if(friendsArray != null){
                        usersFriends = friendsArray.getAll();
                        usersFriendsTop = friendsArray.getTop();
                        usersFriendsRest = friendsArray.getRest();
                    }

                    if(globalArray != null){
                        usersGlobalTop = globalArray.getTop();
                        usersGlobalRest = globalArray.getRest();
                    }

                    return 1;
                }

                return maintenance ? 2 : 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer s) {
            // The failure path runs without the stamp check. It clears the lists and shows
            // loadingUser, which is still the empty user from the constructor.
            if(s == null || s == 0){
                getDelegate().showRetryWarning(com.aldazo.quemquersermilionario.millonario.lite.R.string.generalError);

                getDelegate().rankingFriendsRest = new ArrayList<>();
                getDelegate().rankingFriendsTop = new ArrayList<>();
                getDelegate().rankingFriendsTotal = new ArrayList<>();
                getDelegate().rankingGlobalRest = new ArrayList<>();
                getDelegate().rankingGlobalTop = new ArrayList<>();
                getDelegate()._currentUser = loadingUser;

                getDelegate().buildRanking();
            }else{
                // Code 2 shows the warning and then still applies the empty constructor lists if
                // this task is current.
                if(s == 2){
                    getDelegate().showMaintenanceWarning();
                }

                if (time == getDelegate().systemTime) {
                    getDelegate().rankingFriendsRest = usersFriendsRest;
                    getDelegate().rankingFriendsTop = usersFriendsTop;
                    getDelegate().rankingFriendsTotal = usersFriends;
                    getDelegate().rankingGlobalRest = usersGlobalRest;
                    getDelegate().rankingGlobalTop = usersGlobalTop;
                    getDelegate()._currentUser = loadingUser;
                    // Only a real load updates the total. After a maintenance result it stays at
                    // the 0 set by doGetRanking.
                    if (s == 1) {
                        getDelegate()._totalUsersOnRanking = totalUsers;
                    }

                    getDelegate().buildRanking();
                }
            }
        }

        /**
         * Falls back to the enclosing fragment if the delegate was cleared.
         */
        private RankingFragment getDelegate(){
            if(_delegate == null){
                _delegate = RankingFragment.this;
            }

            return _delegate;
        }

        public void updateDelegate(RankingFragment del){
            _delegate = del;
        }
    }

    @Override
    protected int getLayoutId(){
        return com.aldazo.quemquersermilionario.millonario.lite.R.layout.fragment_ranking;
    }
}
