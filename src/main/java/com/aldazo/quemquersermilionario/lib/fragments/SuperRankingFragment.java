/*
 * Shared base for ranking tabs, deciding when to load and how to show the result. onAttach,
 * onCreateView and onResume work together through the flags _waitLoad, _didDoAttach, _firstTime
 * and _isClone to start at most the loads they need. getRanking either rebuilds from data already
 * held or, when online, shows the loading adapter and calls the subclass's doGetRanking.
 * buildRanking installs getAdapter(false) once the list has a height. Tapping a row opens a
 * profile, either reusing the user cached in ProfileActivity or fetching it with GetUserTask.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import com.aldazo.quemquersermilionario.lib.ProfileActivity;
import com.aldazo.quemquersermilionario.lib.RankingActivity;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncObject;
import com.aldazo.quemquersermilionario.lib.task.GetUserTask;
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingListAdapter;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingListItem;
import com.aldazo.quemquersermilionario.millonario.lite.R;

public abstract class SuperRankingFragment extends SuperFragment implements View.OnClickListener, RankingListAdapter.OnRankingItemSelected {
    protected View _rootView;
    /**
     * -1 until doInitialLoad reads the size from the hosting RankingActivity.
     */
    protected int _imageSize = -1;
    /**
     * While -1, onAttach starts no load.
     */
    public int tab = -1;
    /**
     * True means a load is still owed. getRanking clears it when it proceeds and sets it again
     * when there is no activity or root view yet.
     */
    protected boolean _waitLoad = true;
    /**
     * Raised by a global expand and lowered again if that expand finds no connection.
     */
    protected int _currentPage = 0;
    /**
     * A value above 0 lets CHECK and REBUILD redraw without a network request.
     */
    protected int _totalUsersOnRanking = 0;
    protected boolean _isExpand = false;
    protected boolean _isFriendsExpanded = false;
    /**
     * Together with the next field, stores the first visible row and its pixel offset, so
     * buildRanking can restore the scroll after an expand swaps the adapter.
     */
    protected int _currentScrollValue = 0;
    protected int _currentScrollTopValue = 0;
    protected ListView _listView;
    /**
     * Retry warnings are shown only while this is true.
     */
    public boolean isActive = false;
    protected boolean _didDoAttach = false;
    protected boolean _firstTime = false;
    protected boolean _isClone = false;

    /**
     * Copies paging, expansion and scroll state. It marks the target as a clone, so its onResume
     * requests CHECK instead of NEW.
     */
    public void cloneFragment(SuperRankingFragment fragment){
        fragment._waitLoad = this._waitLoad;
        fragment._firstTime = this._firstTime;
        fragment._isClone = true;
        fragment._currentPage = this._currentPage;
        fragment._totalUsersOnRanking = this._totalUsersOnRanking;
        fragment._isExpand = this._isExpand;
        fragment._isFriendsExpanded = this._isFriendsExpanded;
        fragment._currentScrollValue = this._currentScrollValue;
        fragment._currentScrollTopValue = this._currentScrollTopValue;
    }

    private void doInitialLoad(){
        // Requires a RankingActivity host.
        _imageSize = ((RankingActivity)getActivity()).getImageSize();

        updateStrings();
        setListeners();
        setUpScreen();

        // Runs only if a load is not pending or this is the first time. It rebuilds when a total
        // is already known, and otherwise just shows the loading adapter.
        if(!_waitLoad || _firstTime) {
            _waitLoad = true;
            if (getActivity() != null && _totalUsersOnRanking > 0) {
                getRanking(LOAD_TYPE.REBUILD);
            } else {
                setLoadingViews();
            }

            _firstTime = false;
        }
    }

    @Override
    protected View onCreateViewForOrientation(LayoutInflater inflater, ViewGroup container){
        // Returns the view set by initLayout, so an orientation rebuild reuses the same ranking
        // view.
        return _rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the base onCreateView, so the inflated layout is returned without the
        // FrameLayout wrapper. initLayout must run before doInitialLoad so that _listView exists.
        View root = inflater.inflate(getLayoutId(), container, false);
        initLayout(root);
        doInitialLoad();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStrings();
        // Completes the load started in onAttach. If that load bailed out because _rootView was
        // still null, _waitLoad is true again and the load is retried here now that the view
        // exists.
        if(_didDoAttach && _waitLoad){
            getRanking(_isClone ? LOAD_TYPE.CHECK : LOAD_TYPE.NEW);
            _didDoAttach = false;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Clears _waitLoad before calling getRanking, so a successful call leaves it false and
        // onResume does not load twice.
        if(tab != -1){
            if(_waitLoad){
                _waitLoad = false;
                _didDoAttach = true;
                getRanking(LOAD_TYPE.CHECK);
            }
        }
    }

    @Override
    public void onClick(View v){}

    @Override
    public View findViewById(@IdRes int id){
        if(_rootView != null){
            return _rootView.findViewById(id);
        }

        return null;
    }

    protected void initLayout(View rootView){}

    protected void updateStrings(){}

    protected void setListeners(){

    }

    protected void setUpScreen(){

    }

    @Override
    public void onUserSelected(RankingListItem item){
        if(item == null){
            return;
        }

        openProfile(item.getUser(), item.isMe());
    }

    @Override
    public void onPodiumSelected(RankingSimpleUser user) {
        if(user == null){
            return;
        }

        // The user counts as "me" when their ID equals the stored user ID.
        openProfile(user, user.getID() == PreferencesManager.getUserId());
    }

    private void openProfile(final RankingSimpleUser item, boolean isUser) {
        if (isUser) {
            realOpenProfile(null, true);
        } else {

            // Reuses the cached profile only when both ID and score match the tapped row, which
            // avoids a fetch. A changed score forces a reload.
            if(ProfileActivity.Companion.getUser() != null && ProfileActivity.Companion.getUser().getScore() != null && ProfileActivity.Companion.getUser().getID() == item.getID() && ProfileActivity.Companion.getUser().getScore().equals(item.getScore())){
                realOpenProfile(ProfileActivity.Companion.getUser(), ProfileActivity.Companion.isSelf());

            } else {
                new GetUserTask(new GetUserTask.OnGetUserDelegate() {
                    @Override
                    public void onUserLoaded(SyncObject data) {

                        if (data != null) {
                            try {

                                // The friend flag comes from the ranking row, because the fetched
                                // data is built without it.
                                realOpenProfile(RankingUser.initWithSyncData(data.getData(), item.getIsFacebookFriend()), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public Activity getActivity() {
                        return SuperRankingFragment.this.getActivity();
                    }
                }, item.getID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Passes the user through static state on ProfileActivity, not through intent extras. null
     * with isSelf true means the player's own profile.
     */
    private void realOpenProfile(RankingUser user, boolean isSelf) {
        ProfileActivity.Companion.setUser(user);
        ProfileActivity.Companion.setSelf(isSelf);

        getActivity().startActivity(new Intent(getActivity(), ProfileActivity.class));
    }

    @Override
    public void clickLoginButton() {
        ((RankingActivity)getActivity()).clickLoginButton();
    }

    @Override
    public void onExpand(boolean isFriends) {
        MediaUtils.playClick();
        _isExpand = true;
        // Saves the scroll position before the list is rebuilt. A missing first child gives offset
        // 0.
        if(_listView != null && _listView.getChildCount() > 0){
            _currentScrollValue = _listView.getFirstVisiblePosition();
            View v = _listView.getChildAt(0);
            _currentScrollTopValue = v != null ? (v.getTop() - _listView.getPaddingTop()) : 0;
        }

        // Friends expansion only redraws the data already loaded. Global expansion requests the
        // next page from the network.
        if(isFriends){
            _isFriendsExpanded = true;
            buildRanking();

        }else{
            _currentPage++;
            getRanking(LOAD_TYPE.EXPAND);
        }
    }

    public void getRanking(LOAD_TYPE type){
        try{
            // Reuses loaded data. Any other type, or no data yet, goes to the network path.
            if((type == LOAD_TYPE.CHECK || type == LOAD_TYPE.REBUILD) && _totalUsersOnRanking > 0){
                buildRanking();
            }else{
                // Without an activity or root view, the load is deferred by leaving _waitLoad
                // true.
                if(getActivity() == null){
                    _waitLoad = true;
                    return;
                }

                if(_rootView == null){
                    _waitLoad = true;
                    return;
                }

                _didDoAttach = false;
                _waitLoad = false;

                // Offline, an expand undoes its page increment (for example 2 back to 1) and the
                // current data is redrawn. Only a non-expand load shows the loading views and
                // resets _isExpand.
                if(TestConnection.test()){
                    if(type != LOAD_TYPE.EXPAND){
                        _isExpand = false;
                        setLoadingViews();
                    }
                    doGetRanking(type);
                }else{
                    if(type == LOAD_TYPE.EXPAND){
                        _currentPage--;
                    }
                    showRetryWarning(R.string.errorNoInternet);
                    buildRanking();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void doGetRanking(LOAD_TYPE type){

    }

    /**
     * Synchronized so that rebuilds triggered from a layout callback and directly from code do not
     * interleave.
     */
    protected synchronized void buildRanking() {
        try{
            if(_rootView == null){
                return;
            }

            ListAdapter adapter = getAdapter(false);

            if(_listView == null){
                try{
                    _listView = (ListView)_rootView.findViewById(com.aldazo.quemquersermilionario.lib.R.id.listViewRanking);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A list with no height yet is not filled. A one-shot layout listener retries once it
            // has been measured.
            if(_listView.getHeight() == 0){
                ViewTreeObserver pvto = _listView.getViewTreeObserver();
                pvto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(_listView.getHeight() > 0){
                            _listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            buildRanking();
                        }
                    }
                });

                return;
            }

            _listView.setAdapter(adapter);

            // Restores the scroll saved in onExpand just once, then clears the flag.
            if(_isExpand){
                _listView.setSelectionFromTop(_currentScrollValue, _currentScrollTopValue);
                _isExpand = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Default adapter is null. Subclasses return their ranking adapter for the loading state or
     * the loaded state.
     */
    protected ListAdapter getAdapter(boolean isLoading) {
        return null;
    }

    protected void setLoadingViews(){
        try{
            if(_listView == null){
                return;
            }

            _listView.setAdapter(getAdapter(true));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void showMaintenanceWarning(){
        if(getActivity() != null) {
            ((RankingActivity) getActivity()).showMaintenanceWarning();
        }
    }

    protected void showRetryWarning(@StringRes int message){
        // Shows nothing unless the fragment is attached, resumed and marked active.
        if(getActivity() != null && isResumed() && isActive) {
            ((RankingActivity) getActivity()).showRetryWarning(message);
        }
    }

    /**
     * REBUILD and CHECK reuse loaded data when a total is known. EXPAND loads another page while
     * keeping the list and its scroll position. NEW always goes to the network path.
     */
    public enum LOAD_TYPE{
        NEW,
        REBUILD,
        EXPAND,
        CHECK
    }
}
