/*
 * Loads the podium ranking on a background AsyncTask and publishes it to the list. doGetRanking
 * cancels any running task, stamps the request time and starts a new PodiumTask. The task passes
 * itself to API.ranking as listener and blocks on its own monitor until onPodiumLoadFinish
 * delivers data. onPostExecute then copies the task's results into the fragment and rebuilds the
 * list. The timestamp drops results from superseded requests. cloneFragment hands the running task
 * over to a replacement fragment.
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
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumItem;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingData;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.podium.PodiumListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PodiumFragment extends SuperRankingFragment {
    /**
     * Replaced wholesale rather than cleared, so a list already handed to an adapter is never
     * mutated under it.
     */
    private List<PodiumItem> _podiumUsers = new ArrayList<PodiumItem>();
    private boolean _hasMore = true;
    private PodiumTask _podiumTask;
    /**
     * Start time of the latest request; a task applies its results only if its own time still
     * equals this value.
     */
    private long _systemTime;

    @Override
    protected int getLayoutId() {
        return com.aldazo.quemquersermilionario.millonario.lite.R.layout.fragment_ranking;
    }

    @Override
    protected void initLayout(View rootView) {
        this._rootView = rootView;

        _listView = (ListView) _rootView.findViewById(R.id.listViewRanking);
    }


    @Override
    public void cloneFragment(SuperRankingFragment superFragment) {
        super.cloneFragment(superFragment);
        if (superFragment instanceof PodiumFragment) {
            PodiumFragment podiumFragment = (PodiumFragment) superFragment;

            podiumFragment._podiumUsers = this._podiumUsers;
            podiumFragment._hasMore = this._hasMore;
            podiumFragment._podiumTask = this._podiumTask;
            podiumFragment._systemTime = this._systemTime;
            if (this._podiumTask != null) {
                this._podiumTask.updateDelegate(podiumFragment);
            }
        }
    }

    @Override
    protected void doGetRanking(SuperRankingFragment.LOAD_TYPE loadType) {
        _podiumUsers = new ArrayList<PodiumItem>();
        _totalUsersOnRanking = 0;

        // cancel(true) also interrupts the worker; the wait loop in doInBackground checks
        // isCancelled, so it exits within about 100 ms.
        if (_podiumTask != null) {
            try {
                _podiumTask.cancel(true);
                _podiumTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The same value is passed to the new task so onPostExecute can tell whether that task is
        // still the current one.
        _systemTime = System.currentTimeMillis();
        _podiumTask = new PodiumTask(_systemTime);
        _podiumTask.execute();
    }

    @Override
    protected ListAdapter getAdapter(boolean isLoading) {
        // While loading, the adapter gets a null list and no "more" flag; afterwards it gets the
        // users, and shows more only if the server reported extra entries.
        return new PodiumListAdapter(PodiumFragment.this, isLoading ? null : _podiumUsers, !isLoading && _hasMore);
    }


    /**
     * Results are staged in the _task fields on the worker thread. Fragment fields are written
     * only in onPostExecute, which runs on the main thread.
     */
    protected class PodiumTask extends AsyncTask<String, Integer, Integer> implements API.RankingLoadListener {
        PodiumData result;
        boolean finishedLoading = false;
        boolean maintenance = false;
        final long time;
        PodiumFragment _delegate;

        List<PodiumItem> _taskPodiumUsers;
        boolean _taskHasMore;
        int _taskTotalUsers;

        public PodiumTask(long time) {
            this.time = time;
            _taskPodiumUsers = new ArrayList<PodiumItem>();
            _taskHasMore = false;
        }

        @Override
        public void onPodiumLoadFinish(PodiumData result) {
            // Locks the same monitor doInBackground waits on, so setting the flag and notifyAll
            // wake the waiting worker at once.
            synchronized (PodiumTask.this) {
                this.result = result;
                this.finishedLoading = true;
                PodiumTask.this.notifyAll();
            }
        }

        @Override
        public void onRankingLoadFinish(RankingData result) {

        }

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

        @Override
        public void maintenanceWarning() {
            this.maintenance = true;
        }

        @Override
        public List<String> getFriendIds() {
            // Falls back to an empty list when the fragment is detached or the activity is not a
            // RankingActivity (the cast throws and is caught).
            if (getDelegate().getActivity() != null) {
                try {
                    return ((RankingActivity) getDelegate().getActivity()).getFacebookFriendsJSONArray();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return new ArrayList<String>();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                API.ranking(PodiumTask.this);

                // Poll until the API callback delivers the result or the task is cancelled
                synchronized (PodiumTask.this) {
                    while (!finishedLoading && !isCancelled()) {
                        try {
                            // wait releases the monitor so the callback can enter; the 100 ms
                            // timeout re-checks isCancelled even if no notify arrives.
                            wait(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                PodiumData result = this.result;
                if (!isCancelled() && result != null) {
                    _taskPodiumUsers = result.getPodiums();
                    // More entries exist when the reported total exceeds the returned page, e.g. a
                    // total of 50 with 20 returned gives true.
                    _taskHasMore = result.getNumberOfPodiums() > result.getPodiums().size();
                    // The total is kept on the task and applied to the fragment in onPostExecute.
                    _taskTotalUsers = result.getNumberOfPodiums().intValue();

                    return 1;
                } else {
                    // Status codes: 1 means data loaded, 2 means no data after a maintenance
                    // warning, and 0 means failure or cancellation.
                    return (maintenance ? 2 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null || result == 0) {
                getDelegate().showRetryWarning(com.aldazo.quemquersermilionario.millonario.lite.R.string.generalError);
                getDelegate()._podiumUsers = new ArrayList<PodiumItem>();
                getDelegate()._hasMore = false;
                getDelegate().buildRanking();
            } else {
                // For status 2 the staged fields still hold their constructor defaults, so a
                // current task shows an empty list with no "more". The total is left unchanged.
                if (result == 2) {
                    getDelegate().showMaintenanceWarning();
                }

                // Ignore results from a task that was superseded by a newer request
                if (this.time == getDelegate()._systemTime) {
                    getDelegate()._podiumUsers = this._taskPodiumUsers;
                    getDelegate()._hasMore = this._taskHasMore;
                    if (result == 1) {
                        getDelegate()._totalUsersOnRanking = this._taskTotalUsers;
                    }
                    getDelegate().buildRanking();
                }
            }
        }

        /**
         * Defaults lazily to the enclosing fragment; updateDelegate replaces it when cloneFragment
         * moves the task to another fragment.
         */
        private PodiumFragment getDelegate() {
            if(_delegate == null)
                _delegate = PodiumFragment.this;

            return _delegate;
        }

        public void updateDelegate(PodiumFragment fragment){
            _delegate = fragment;
        }
    }

}
