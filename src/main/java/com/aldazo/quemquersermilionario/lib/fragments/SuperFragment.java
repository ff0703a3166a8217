/*
 * Base fragment that logs lifecycle events and screen views, and separates creating the view from
 * choosing its content. onCreateView builds an empty FrameLayout root and asks
 * onCreateViewForOrientation to fill it. When the orientation changes and the layout has a
 * landscape variant, doOrientationChanges registers a global layout listener. That listener
 * removes itself on its first callback and calls onCreateViewForOrientation again on the same
 * root. Subclasses supply the layout id and the view-building step.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.utils.Log;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.synotor.wmanalytics.WMAnalyticsManager;

public abstract class SuperFragment extends Fragment {
    /**
     * -1 means no orientation seen yet, so the first configuration change is always treated as a
     * change.
     */
    private int _orientation = -1;

    private ViewGroup _realRootView;

    public String getPackageName(){
        return getActivity().getPackageName();
    }

    /**
     * Returns null before the view exists or after it is destroyed, instead of throwing.
     */
    public View findViewById(int id){
        if(getView() == null){
            return null;
        }
        return getView().findViewById(id);
    }

    @Override
    public void onCreate(Bundle icicle) {
        Log.INSTANCE.e("QDEBUG", this.getClass().getSimpleName() + " - onCreate");
        super.onCreate(icicle);
        // Crash-reporting failures are swallowed so they cannot stop the fragment from being
        // created.
        try{
            Crashlytics.log(this.getClass().getSimpleName());
        }catch (Exception e){

        }
    }

    @Override
    public void onResume() {
        Log.INSTANCE.e("QDEBUG", this.getClass().getSimpleName() + " - onResume");
        super.onResume();
        WMAnalyticsManager.Companion.logScreen(this.getClass().getSimpleName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.INSTANCE.e("QDEBUG", this.getClass().getSimpleName() + " - onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Acts only on an actual orientation change. The rebuild is skipped unless the layout has
        // a landscape variant.
        if(_orientation == -1 || newConfig.orientation != _orientation){
            _orientation = newConfig.orientation;

            if(Utils.hasLandscapeLayout(getLayoutId())){
                doOrientationChanges(Utils.isPortrait(_orientation));
            }
        }
    }

    /**
     * Removes itself before rebuilding, so each registration causes exactly one rebuild. Any
     * failure is only printed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try{
                _realRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onCreateViewForOrientation(LayoutInflater.from(getActivity()), _realRootView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    protected void doOrientationChanges(boolean isPortrait){
        // A detached fragment or one without a view has nothing to rebuild.
        if(getActivity() == null || getView() == null){
            return;
        }

        Log.INSTANCE.e("QDEBUG", this.getClass().getSimpleName() + " - doOrientationChanges");
        _realRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    protected abstract View onCreateViewForOrientation(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Log.INSTANCE.e("QDEBUG", this.getClass().getSimpleName() + " - onCreateView");

        // The FrameLayout stays as the container that later orientation rebuilds reuse.
        _realRootView = new FrameLayout(getActivity());
        return onCreateViewForOrientation(inflater, _realRootView);
    }

    public String getNameTag(){
        return "";
    }

    public SuperActivity getBaseActivity(){
        // Returns null when detached. The cast assumes the host is a SuperActivity.
        return getActivity() != null ? (SuperActivity) getActivity() : null;
    }

    public void onBackPressed(){}

    /** The older game's report of a question (task/ReportarPergunta) was sent, or not. */
    public void reportarSucesso(boolean sucesso){}

    protected abstract int getLayoutId();
}
