/*
 * Google sign-in adapter for a social-network framework. Login goes through a GoogleApiClient
 * connection, whose callbacks and onActivityResult report success or error to the listener stored
 * under REQUEST_LOGIN. Token requests run GoogleAuthUtil.getToken on an AsyncTask against the
 * activity captured in onCreate and deliver the result to the listener registered under
 * REQUEST_ACCESS_TOKEN. The mConnectRequested flag ties a user-initiated login to the later
 * connection callback, and a ConnectionResult saved from a failed connection is reused to start
 * resolution on the next login. Posting and friend-editing operations throw instead of running.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.syvavex.base.BaseApplication;
import com.github.torvotia.asne.core.AccessToken;
import com.github.torvotia.asne.core.SocialNetwork;
import com.github.torvotia.asne.core.SocialNetworkException;
import com.github.torvotia.asne.core.listener.OnCheckIsFriendCompleteListener;
import com.github.torvotia.asne.core.listener.OnLoginCompleteListener;
import com.github.torvotia.asne.core.listener.OnPostingCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestAddFriendCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestRemoveFriendCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenberel.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ZenberelGooglePlusSocialNetwork extends SocialNetwork implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Network identifier returned by getID() and passed to every listener callback.
     */
    public static final int ID = 3;

    private GoogleApiClient googleApiClient;
    /**
     * Set while a login is in progress so connection callbacks know to report to the login
     * listener; cleared after each connection outcome and on logout.
     */
    private boolean mConnectRequested;
    /**
     * Failure saved by onConnectionFailed when it could not start a resolution, reused by the next
     * requestLogin.
     */
    private ConnectionResult mConnectionResult;
    private Handler mHandler = new Handler();
    /**
     * Static, so the activity from the most recent onCreate of any instance is shared by all
     * instances and used for resolutions and token requests.
     */
    private static Activity mActivity;

    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Preference key whose presence records a completed login; written true in onConnected and
     * removed on logout.
     */
    private final static String SAVE_STATE_KEY_IS_CONNECTED = "GooglePlusSocialNetwork.SAVE_STATE_KEY_OAUTH_TOKEN";
    private static final String TAG = "ZenberelGooglePlusSocialNetwork";
    /**
     * Request code for the sign-in resolution and consent screens, chosen at random once per class
     * load and masked to the low 16 bits, so it lies in 0..65535, the same range onActivityResult
     * compares against after masking.
     */
    private final static int REQUEST_AUTH = UUID.randomUUID().hashCode() & 0xffff;

    // constructor
    public ZenberelGooglePlusSocialNetwork(Fragment fragment) {
        super(fragment);
    }

    public ZenberelGooglePlusSocialNetwork(Fragment fragment, Context context) {
        super(fragment, context);
    }

    @Override
    public boolean isConnected() {
        // Counts a connection still in progress as connected, so this is true right after
        // connect() is called.
        return (googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected()));
    }

    @Override
    public void requestLogin(OnLoginCompleteListener onLoginCompleteListener) {
        super.requestLogin(onLoginCompleteListener);
        mConnectRequested = true;

        // Prefers resolving the last saved connection failure; if that throws, including when no
        // failure has been saved yet, it falls back to starting a plain connection.
        try {
            mConnectionResult.startResolutionForResult(mActivity, REQUEST_AUTH);
        } catch (Exception e) {
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void logout() {
        mConnectRequested = false;

        // Disconnects and immediately reconnects; with mConnectRequested now false, the resulting
        // onConnected does not report a login.
        if (googleApiClient.isConnected()) {
            mSharedPreferences.edit().remove(SAVE_STATE_KEY_IS_CONNECTED).commit();
            googleApiClient.disconnect();
            googleApiClient.connect();
        }
    }

    /**
     * not supported methods
     */
    @Override
    public AccessToken getAccessToken() {
        throw  new SocialNetworkException("Not supported for GooglePlusSocialNetwork");
    }

    @Override
    public void requestAccessToken(OnRequestAccessTokenCompleteListener onRequestAccessTokenCompleteListener) {
        // Registers the listener under REQUEST_ACCESS_TOKEN in the base class; onPostExecute reads
        // it back from there.
        super.requestAccessToken(onRequestAccessTokenCompleteListener);
        new AsyncTask<Activity, Void, String>() {
            Exception mException;
            @Override
            protected String doInBackground(Activity... params) {
                try {
                    String fetchTokenScopes = "oauth2:profile email";
                    return GoogleAuthUtil.getToken(params[0], "", fetchTokenScopes);
                } catch (UserRecoverableAuthException e) {
                    // When the user must grant consent, the consent screen is launched for
                    // REQUEST_AUTH and null is returned with no exception set, so onPostExecute
                    // calls neither listener method; the outcome arrives later through
                    // onActivityResult.
                    mConnectRequested = true;
                    mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTH);
                } catch (Exception e) {
                    e.printStackTrace();
                    mException = e;
                }

                return null;
            }
            @Override
            protected void onPostExecute(String token) {
                if (token != null){
                    ((OnRequestAccessTokenCompleteListener)mLocalListeners.get(REQUEST_ACCESS_TOKEN)).onRequestAccessTokenComplete(getID(), new AccessToken(token, null));
                } else if(mException != null) {
                    mLocalListeners.get(REQUEST_ACCESS_TOKEN).onError(getID(), REQUEST_ACCESS_TOKEN, mException.getMessage(), mException);
                }
            }
        }.execute(mActivity);
    }


    public void requestIdToken(@NonNull final OnRequestAccessTokenCompleteListener onRequestIdTokenCompleteListener) {
        // Uses the same REQUEST_ACCESS_TOKEN slot as requestAccessToken, so an ID-token request
        // and an access-token request in flight together share one listener slot.
        super.requestAccessToken(onRequestIdTokenCompleteListener);
        new AsyncTask<Activity, Void, String>() {
            Exception mException;
            @Override
            protected String doInBackground(Activity... params) {

                /*
                    audience:server:client_id string	Return an ID token for the specified client_id. The audience claim follows this format: audience:server:client_id:xxxxxx.apps.googleusercontent.com. The default authorized party (azp) field in the returned token is client_id.
                    azp:client_id1:client_id2	string	Calling with azp...client_id1:client_id2 returns an ID token with the first client_id string as the audience and the second client_id as the authorized party (azp). You can have multiple values.
                */
                String idToken = "audience:server:client_id:" + BaseApplication.getInstance().getGooglePlusClientServerId();
                String result = null;
                try {
                    // The scope string asks for an ID token whose audience is the server client ID
                    // configured on the application, not an OAuth access token; the result is
                    // still delivered wrapped in an AccessToken with a null second field.
                    result = GoogleAuthUtil.getToken(params[0], "", idToken);
                } catch (IOException e) {
                    e.printStackTrace();
                    mException = e;
                } catch (Exception e) {
                    e.printStackTrace();
                    mException = e;
                }
                // Null on any failure, with mException set, so onPostExecute routes to onError.
                return result;
            }
            @Override
            protected void onPostExecute(String token) {
                if (token != null){
                    Log.d("onPostExecute", "id token received");
                    ((OnRequestAccessTokenCompleteListener)mLocalListeners.get(REQUEST_ACCESS_TOKEN)).onRequestAccessTokenComplete(getID(), new AccessToken(token, null));
                } else if(mException != null) {
                    mLocalListeners.get(REQUEST_ACCESS_TOKEN).onError(getID(), REQUEST_ACCESS_TOKEN, mException.getMessage(), mException);
                }
            }
        }.execute(mActivity);
    }


    @Override
    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener onRequestSocialPersonCompleteListener) {
        super.requestCurrentPerson(onRequestSocialPersonCompleteListener);
    }

    @Override
    public void requestSocialPerson(String socialID, OnRequestSocialPersonCompleteListener onRequestSocialPersonCompleteListener) {
        super.requestSocialPerson(socialID, onRequestSocialPersonCompleteListener);
    }

    @Override
    public void requestPostMessage(String message, OnPostingCompleteListener onPostingCompleteListener) {
        throw  new SocialNetworkException("requestPostMessage isn't allowed for GooglePlusSocialNetwork");
    }

    @Override
    public void requestPostPhoto(File photo, String message, OnPostingCompleteListener onPostingCompleteListener) {
        throw  new SocialNetworkException("requestPostPhoto isn't allowed for GooglePlusSocialNetwork");
    }

    @Override
    public void requestPostLink(Bundle post, String message, OnPostingCompleteListener onPostingCompleteListener) {
        throw  new SocialNetworkException("requestPostLink isn't allowed for GooglePlusSocialNetwork");
    }

    @Override
    public void requestCheckIsFriend(String userID, OnCheckIsFriendCompleteListener onCheckIsFriendCompleteListener) {
        throw  new SocialNetworkException("requestCheckIsFriend isn't allowed for GooglePlusSocialNetwork");
    }

    @Override
    public void requestGetFriends(OnRequestGetFriendsCompleteListener onRequestGetFriendsCompleteListener) {
        super.requestGetFriends(onRequestGetFriendsCompleteListener);
    }

    @Override
    public void requestAddFriend(String userID, OnRequestAddFriendCompleteListener onRequestAddFriendCompleteListener) {
        throw  new SocialNetworkException("requestAddFriend isn't allowed for GooglePlusSocialNetwork");
    }

    @Override
    public void requestRemoveFriend(String userID, OnRequestRemoveFriendCompleteListener onRequestRemoveFriendCompleteListener) {
        throw  new SocialNetworkException("requestRemoveFriend isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captures the host activity here, so token requests and resolutions need onCreate to have
        // run first.
        mActivity = mSocialNetworkManager.getActivity();
    }

    /**
     * Left empty, so the client is not connected when the host starts; connection happens only
     * through requestLogin, onActivityResult or logout.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Masking drops any bits above the low 16 that the host adds when routing results to a
        // fragment, so the code still matches REQUEST_AUTH.
        if ( (requestCode & 0xffff) == REQUEST_AUTH) {
            if( responseCode == Activity.RESULT_OK ) {
                // After the user resolves the problem, connecting again lets onConnected complete
                // the login; a cancel is reported to the login listener as the error "canceled".
                if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
            } else if( responseCode == Activity.RESULT_CANCELED ) {
                if(mLocalListeners.get(REQUEST_LOGIN) != null)
                    mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "canceled", null);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Reports success only for a user-started login; other connections, such as the reconnect
        // in logout, just clear the flag.
        if (mConnectRequested) {
            if (mLocalListeners.get(REQUEST_LOGIN) != null){
                mSharedPreferences.edit().putBoolean(SAVE_STATE_KEY_IS_CONNECTED, true).commit();
                ((OnLoginCompleteListener)mLocalListeners.get(REQUEST_LOGIN)).onLoginSuccess(getID());
            }
            else if(mLocalListeners.get(REQUEST_LOGIN) != null){
                mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "get person == null", null);
            }
        }

        mConnectRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reported to the login listener even when no login was
        // requested.
        if (mLocalListeners.get(REQUEST_LOGIN) != null) {
            mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "get person == null", null);
        }

        mConnectRequested = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // When the failure has a resolution, its screen is launched and the method returns without
        // saving the result or notifying anyone; the outcome comes back through onActivityResult.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mActivity, REQUEST_AUTH);
                return;
            } catch (IntentSender.SendIntentException e) {
                Log.e("Failed to request login from google+", e);
            }
        }

        // Saved for requestLogin to retry the resolution; the login listener hears the failure as
        // "error: " followed by the numeric code.
        mConnectionResult = result;

        if (mConnectRequested && mLocalListeners.get(REQUEST_LOGIN) != null) {
            mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "error: " + result.getErrorCode(), null);
        }

        mConnectRequested = false;
    }
    
    @Override
    public int getID() {
        return ID;
    }

}
