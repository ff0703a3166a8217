/*
 * Signs the user in through the Facebook SDK along two paths and queries the Graph API for friend
 * lists and cover images. The instance path needs onCreate to create _callbackManager before a
 * LoginButton or openSession registers a LoginFacebookCallback, and the activity must pass its
 * results to onActivityResult. The static path, login with onStaticActivityResult, uses a manager
 * created at class load, reports to a static delegate and logs each outcome to analytics. On
 * success both fetch the user, store the email through PreferencesManager and report true once a
 * current Profile exists, waiting up to 10 s for it in the background.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.aldazo.quemquersermilionario.lib.interfaces.IFacebookLoginDelegate;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FacebookManager
{
    /**
     * Created when the class is first initialized, so onStaticActivityResult can forward results
     * even when no instance exists; every login() call registers against this one manager.
     */
    private static CallbackManager                  _staticCallbackManager  = CallbackManager.Factory.create();
    /**
     * Overwritten by each login() call and read only when a result arrives, not captured by the
     * callback, so each outcome goes to whichever delegate was stored last.
     */
    private static IFacebookLoginDelegate           _staticDelegate         = null;

    /**
     * Null until onCreate and again after onDestroy; every instance login route registers against
     * it and onActivityResult forwards to it.
     */
    private CallbackManager                         _callbackManager        = null;
    /**
     * Read by LoginFacebookCallback and getFriends at the moment their results arrive, so once
     * onDestroy clears it those results are dropped.
     */
    private IFacebookLoginDelegate                  _delegate               = null;


    
    /**
     * Only stores the delegate; onCreate must still run before any login so that a callback
     * manager exists to register against.
     */
    public FacebookManager(IFacebookLoginDelegate delegate)
    {
        _delegate = delegate;
    }
    
    /* public methods */
    public void onCreate(LoginButton loginButton)
    {
        // The manager is created before the button is wired because setLoginButton registers the
        // button's callback against _callbackManager; any exception here is printed and swallowed.
        try
        {
            //create a new facebook call back manager
            _callbackManager = CallbackManager.Factory.create();
            
            //set the login button
            setLoginButton(loginButton);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * After this, friend and login results that arrive are dropped, and onCreate must run again
     * before this instance can log in.
     */
    public void onDestroy()
    {
        _callbackManager    = null;
        _delegate           = null;
    }
    
    public void    onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // The SDK delivers the login outcome to the registered LoginFacebookCallback only
            // through this call; exceptions are printed, not rethrown.
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void setLoginButton(LoginButton loginButton)
    {
        // A null button is ignored; permissions are set before the callback is registered so that
        // a tap requests them.
        if (loginButton != null)
        {
            try
            {
                //set button permissions
                setButtonPermissions(loginButton);

                //register actions with the login button
                loginButton.registerCallback(_callbackManager, new LoginFacebookCallback());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setButtonPermissions(LoginButton loginButton)
    {
        // The same three read permissions are requested by openSession and login.
        loginButton.setReadPermissions("public_profile", "email", "user_friends");
    }
    
    /**
     * Starts login without a button: the outcome arrives only after the activity forwards its
     * result to onActivityResult, which routes it through _callbackManager to the callback
     * registered below.
     */
    public void    openSession(Activity activity)
    {
        ArrayList<String> permissionNeeds = new ArrayList<String>();

        //add all the permissions we want to request
        permissionNeeds.add("public_profile");
        permissionNeeds.add("user_friends");
        permissionNeeds.add("email");

        // Registration must come before logInWithReadPermissions so the outcome has a callback to
        // reach.
        LoginManager.getInstance().registerCallback(_callbackManager, new LoginFacebookCallback());
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
    }
    
    public void    getFriends()
    {
        // Uses the current access token and hands the friend array to _delegate on completion,
        // skipping delivery if the delegate was cleared meanwhile.
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback()
        {
            @Override
            public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse)
            {
                if (_delegate != null)
                {
                    _delegate.onFacebookFriendsResult(jsonArray);
                }
            }
        });
        
        Bundle parameters = new Bundle();
        // Asks the Graph API for up to 5000 friends in one response page.
        parameters.putInt("limit", 5000);
        request.setParameters(parameters);
        request.executeAsync();
    }
    
    /**
     * Empty; calling it only triggers class initialization, which creates _staticCallbackManager.
     */
    public static void    init()
    {
        
    }
    
    /**
     * Static counterpart of openSession: the outcome comes back through onStaticActivityResult,
     * goes to delegate and is also logged to analytics.
     */
    public static void    login(Activity activity, IFacebookLoginDelegate delegate)
    {
        //sets the delegate that will be notified with the login results
        _staticDelegate = delegate;

        // Same three permissions as the button and openSession.
        ArrayList<String> permissionNeeds = new ArrayList<String>();

        //add all the permissions we want to request
        permissionNeeds.add("public_profile");
        permissionNeeds.add("user_friends");
        permissionNeeds.add("email");

        //create the login callback
        FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>()
        {

            // Errors and cancellations are reported alike, as a failed login.
            @Override
            public void onError(FacebookException e)
            {
                showErrorMessage();
            }

            @Override
            public void onCancel()
            {
                showErrorMessage();
            }

            // A successful login only yields a token; the user's fields are fetched next and the
            // outcome is reported from that request's callback.
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                //get the user information's
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response)
                            {
                                //save the logged user email
                                if ((object != null) && (response.getError() == null))
                                {
                                    // Stays empty when the response has no email field or reading
                                    // it throws, and the empty value is still stored.
                                    String email            = "";

                                    // has() guards getString, which throws when the key is absent.
                                    if (object.has("email"))
                                    {
                                        try
                                        {
                                            email = object.getString("email");

                                            if (email == null)
                                            {
                                                email = "";
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Stored before the profile check, so the email is saved even
                                    // if the login is then reported as failed for lack of a
                                    // profile.
                                    PreferencesManager.setUserEmail(email);

                                    //manage login profile
                                    final Profile userProfile = Profile.getCurrentProfile();

                                    // The profile may still be loading right after login;
                                    // notification waits for it.
                                    if (userProfile == null)
                                    {
                                        //create a task that waits on the background for the profile before notifying
                                        AsyncTask<String, Integer, String> updateTask = new AsyncTask<String, Integer, String>()
                                        {
                                            // Runs on a pool thread, so the wait below never
                                            // blocks the main thread.
                                            @Override
                                            protected String doInBackground(String... params)
                                            {
                                                //if we don't have a user profile yet, wait for it to be created
                                                synchronized (this)
                                                {
                                                    // Polls every 100 ms for up to 10 s. A profile
                                                    // that never comes is told as a failed login.
                                                    int waits = 0;
                                                    // waits is compared before it is incremented, so the
                                                    // body runs for waits 0 through 99, at most 100
                                                    // times; Object.wait needs this task's monitor,
                                                    // hence the enclosing synchronized block.
                                                    while (Profile.getCurrentProfile() == null && waits++ < 100)
                                                    {
                                                        try
                                                        {
                                                            this.wait(100);
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(String result)
                                            {
                                                // Runs on the main thread once the profile exists
                                                // or the wait ends. The static delegate is read at
                                                // this moment, so a later login() call receives
                                                // this result.
                                                boolean hasProfile = Profile.getCurrentProfile() != null;
                                                // Analytics and the delegate receive the same
                                                // hasProfile value, computed once above.
                                                if (_staticDelegate != null)
                                                {
                                                    WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", hasProfile, null);
                                                    _staticDelegate.onFacebookLoginResult(hasProfile);
                                                }
                                            }
                                        };

                                        // The parallel pool keeps this wait of up to 10 s from
                                        // holding up AsyncTasks queued on the default serial
                                        // executor.
                                        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    else if (_staticDelegate != null)
                                    {
                                        // With a profile already present, true is reported at once
                                        // with no background task.
                                        WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", true, null);
                                        _staticDelegate.onFacebookLoginResult(true);
                                    }
                                }
                                else
                                {
                                    // A null user object or a Graph error counts as a failed
                                    // login.
                                    if (_staticDelegate != null)
                                    {
                                        WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", false, null);
                                        _staticDelegate.onFacebookLoginResult(false);
                                    }
                                }
                            }
                        });

                // Runs asynchronously; onSuccess returns before the outcome is known.
                request.executeAsync();
            }

            // Within login(), only this path wraps the delegate call in try/catch, so an exception
            // thrown by the delegate on error or cancel is printed rather than propagated.
            private void    showErrorMessage()
            {
                if (_staticDelegate != null)
                {
                    try
                    {
                        WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", false, null);
                        _staticDelegate.onFacebookLoginResult(false);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Registered on the shared static manager at each call and before login starts, so
        // onStaticActivityResult can route the outcome to loginCallback.
        LoginManager.getInstance().registerCallback(_staticCallbackManager, loginCallback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
    }
    
    /**
     * Fetches the cover field of the given id. The delegate is called only when the response has a
     * JSON body; it then receives cover.source, or an empty string if either field is missing or
     * unreadable.
     */
    public static void    getUserCoverImage(String userId, final FacebookCoverImageDelegate delegate)
    {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        userId,
                        new GraphRequest.Callback()
                        {
                            @Override
                            public void onCompleted(GraphResponse response)
                            {
                                if (response.getJSONObject() != null)
                                {
                                    if (delegate != null)
                                    {
                                        String  coverSource = "";
                                        
                                        //sets the cover source
                                        if (response.getJSONObject().has("cover"))
                                        {
                                            try
                                            {
                                                // getJSONObject throws if cover is not an object;
                                                // the catch then leaves coverSource empty.
                                                JSONObject coverNode = response.getJSONObject().getJSONObject("cover");
                                                
                                                if (coverNode.has("source"))
                                                {
                                                    coverSource = coverNode.getString("source");
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        
                                        delegate.onCoverImageLoaded(coverSource);
                                    }
                                }
                            }
                        });
        
        Bundle parameters = new Bundle();
        // Limits the response to the cover field, the only one read above.
        parameters.putString("fields", "cover");
        request.setParameters(parameters);
        request.executeAsync();
    }
    
    /**
     * login() completes only when the activity passes its results here; exceptions are printed,
     * not rethrown.
     */
    public static void    onStaticActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (_staticCallbackManager == null)
            {
                return;
            }
            
            _staticCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /* private classes */
    private class LoginFacebookCallback implements FacebookCallback<LoginResult>
    {

        /**
         * As an inner class it reads the enclosing instance's _delegate when each result arrives.
         * It mirrors login()'s callback without analytics, and errors and cancellations both
         * report false.
         */
        @Override
        public void onError(FacebookException e)
        {
            showErrorMessage();
        }

        @Override
        public void onCancel()
        {
            showErrorMessage();
        }

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            //get the user information's
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response)
                        {
                            //save the logged user email
                            if ((object != null) && (response.getError() == null))
                            {
                                String email            = "";

                                if (object.has("email"))
                                {
                                    try
                                    {
                                        email = object.getString("email");

                                        if (email == null)
                                        {
                                            email = "";
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                PreferencesManager.setUserEmail(email);

                                //manage login profile
                                final Profile userProfile = Profile.getCurrentProfile();

                                // Without a current profile, reporting is deferred to a pooled
                                // background task; with one, true is reported at once.
                                if (userProfile == null)
                                {
                                    //create a task that waits on the background for the profile before notifying
                                    AsyncTask<String, Integer, String> updateTask = new AsyncTask<String, Integer, String>()
                                    {
                                        @Override
                                        protected String doInBackground(String... params)
                                        {
                                            //if we don't have a user profile yet, wait for it to be created
                                            synchronized (this)
                                            {
                                                // Up to 10 s, as in login().
                                                int waits = 0;
                                                while (Profile.getCurrentProfile() == null && waits++ < 100)
                                                {
                                                    try
                                                    {
                                                        this.wait(100);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(String result)
                                        {
                                            // _delegate is read at completion, so an onDestroy
                                            // during the wait drops the result.
                                            if (_delegate != null)
                                            {
                                                _delegate.onFacebookLoginResult(Profile.getCurrentProfile() != null);
                                            }
                                        }
                                    };

                                    updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                else if (_delegate != null)
                                {
                                    _delegate.onFacebookLoginResult(true);
                                }
                            }
                            else
                            {
                                // A null user object or a Graph error reports false.
                                if (_delegate != null)
                                {
                                    _delegate.onFacebookLoginResult(false);
                                }
                            }
                        }
                    });

            request.executeAsync();
        }

        /**
         * Exceptions thrown by the delegate on error or cancel are printed here instead of
         * propagating.
         */
        private void    showErrorMessage()
        {
            if (_delegate != null)
            {
                try
                {
                    _delegate.onFacebookLoginResult(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    /* Delegates */
    public interface FacebookCoverImageDelegate
    {
        /**
         * Receives the cover image source, or an empty string when there is none or it cannot be
         * read.
         */
        public void    onCoverImageLoaded(String coverImage);
    }
}
