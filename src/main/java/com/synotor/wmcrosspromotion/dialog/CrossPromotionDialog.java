/*
 * Shows a full-screen dialog whose WebView loads the promotion URL and intercepts navigation. The
 * constructor sets up the window and loads the fade animations, onCreate builds the layout and
 * starts loading, and onStart plays the fade-in. Links with the market scheme are reported to the
 * delegate and opened as ACTION_VIEW intents, with a fallback to a store web page. Links
 * containing "more-games" hand off to the delegate and close the dialog. cancel only starts the
 * fade-out, and the animation's end listener performs the real cancel.
 */
package com.synotor.wmcrosspromotion.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synotor.wmcrosspromotion.R;
import com.synotor.wmcrosspromotion.utils.CPDelegate;
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader;

public class CrossPromotionDialog extends Dialog implements View.OnClickListener {
    private Activity _activity;
    private String _url;
    private View _rootView;
    private AnimationSet mModalInAnim, mModalOutAnim;
    private CPDelegate _delegate;
    /**
     * Static, so it is shared by all instances. showDialog sets it to true, and cancel or dismiss
     * set it to false.
     */
    public static boolean isOpen = false;

    private int getLayoutId(){
        return R.layout.cp_popup_crosspromotion;
    }

    public void showDialog(){
        isOpen = true;
        super.show();
    }

    public CrossPromotionDialog(Activity activity,String url,CPDelegate delegate) {
        super(activity, R.style.cp_modalDialogStyleMatchParent);
        _activity = activity;
        _url = url;
        _delegate = delegate;
        // Android requires requestFeature before setContentView, so this runs in the constructor
        // ahead of onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        // The back key still cancels through the overridden animated cancel, but touches outside
        // the dialog are ignored.
        setCanceledOnTouchOutside(false);

        initAnimations(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout();
    }

    private void buildLayout(){
        setContentView(getLayoutId());
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content frame serves both for view lookup and as the target of the fade animations.
        _rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        WebView webView = (WebView)_rootView.findViewById(R.id.crossPromotionWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        // Loading without a cache makes each opening fetch the current promotion page.
        webView.getSettings().setCacheMode (WebSettings.LOAD_NO_CACHE);
        webView.clearCache (true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(Uri.parse(url).getScheme().equals("market")){
                    if (_delegate != null)
                        _delegate.onCPDialogDownloadClicked(Uri.parse(url).getQueryParameter("id"));

                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        _activity.startActivity(intent);
                        return true;
                    }catch(ActivityNotFoundException e){
                        //Could not launch market intent, fall back to web:
                        Uri uri = Uri.parse(url);
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        return true;
                    }
                }
                else if (url.contains("more-games")){
                    // Clearing _activity makes moreGames run at most once per dialog, even if
                    // several matching loads arrive.
                    if (_activity != null) {
                        _delegate.moreGames(_activity);
                        _activity = null;
                    }
                    CrossPromotionDialog.this.cancel();
                    // Returning false lets the WebView keep loading the URL while the dialog fades
                    // out.
                    return false;
                }

                // All other URLs get the default WebView handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // This overload is called on API 21 and later and repeats the routing of the String
            // overload.
            @TargetApi(21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = null;
                // On older versions uri stays null, so the request falls through to the default
                // handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    uri = request.getUrl();
                } else {
                    uri = null;
                }

                if (uri != null) {
                    if(uri.getScheme().equals("market")){
                        if (_delegate != null)
                            _delegate.onCPDialogDownloadClicked(uri.getQueryParameter("id"));

                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            _activity.startActivity(intent);
                            return true;
                        }catch(ActivityNotFoundException e){
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                            return true;
                        }
                    }
                    else if (uri.toString().contains("more-games")){
                        if (_activity != null) {
                            _delegate.moreGames(_activity);
                            _activity = null;
                        }
                        CrossPromotionDialog.this.cancel();
                        return false;
                    }
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });


        // Loading starts after the client is attached, so even the first redirects are routed
        // through it.
        webView.loadUrl(_url);
        _rootView.findViewById(R.id.closeButton).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips the fade-in when the layout has not been built.
        if (_rootView != null)
            _rootView.startAnimation(mModalInAnim);
    }

    private void initAnimations(Context context) {
        mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in);
        mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out);
        // The end of the fade-out is what actually closes the dialog.
        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (_rootView != null) {
                    // Posting defers the cancel until after this animation callback returns.
                    _rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Calling the superclass cancel bypasses the overridden cancel,
                                // which would only restart the fade-out; any exception is printed.
                                CrossPromotionDialog.super.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void cancel() {
        // isOpen becomes false as soon as the fade starts, before the window is removed.
        isOpen = false;
        if (_rootView != null) {
            _rootView.startAnimation(mModalOutAnim);
        }
    }

    @Override
    public void dismiss(){
        // dismiss closes the dialog at once, without the fade-out.
        isOpen = false;
        super.dismiss();
    }

    @Override
    public void onClick(View viewClicked) {
        // The close button goes through the animated cancel.
        if (viewClicked.getId() == R.id.closeButton) {
            cancel();
        }
    }
}
