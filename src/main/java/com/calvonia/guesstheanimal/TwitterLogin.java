/*
 * Runs a Twitter OAuth sign-in inside a WebView and stores the resulting access token and secret
 * in the private preferences file named by mPrefName. onCreate reads the consumer key, secret and
 * callback URL from resources, and prepareOAuth then fetches a request token on a worker thread
 * and loads its authentication page. When the page redirects to the callback URL, saveAccessToken
 * trades the verifier for an access token on another worker thread, saves it, sets the result code
 * and finishes. The static helpers read, set or clear the stored pair for other classes such as
 * ShareManager.
 */
package com.calvonia.guesstheanimal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLogin extends Activity 
{
	private static final String TAG = "4PhotoTwitter";
	
	private static final String mPrefName = "twitter_oauth";
	
	// Consumer Keys
	private static String mConsumerKey = ""; 
	/**
	 * Consumer key and secret, filled from resources in onCreate before prepareOAuth uses them.
	 */
	private static String mConsumerSecret = ""; 
	
	// Twitter
	private static Twitter mTwitter = null;
	/**
	 * The client and request token are static and set by prepareOAuth, and saveAccessToken needs
	 * both; the authentication page loads only after the token is set, so the callback cannot come
	 * before it.
	 */
	private static RequestToken mRequestToken = null;
	
	// Url
	private static String mCallbackUrl = "";
	
	// Views
	private WebView mWebView = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_login);
        
        mConsumerKey = TwitterLogin.this.getResources().getString(R.string.twitter_consumer_key);
        mConsumerSecret = TwitterLogin.this.getResources().getString(R.string.twitter_consumer_secret);
        mCallbackUrl = TwitterLogin.this.getResources().getString(R.string.twitter_callback_url);
        
        mWebView = (WebView)findViewById(R.id.twitter_login_view);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient( new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Any URL containing the callback address marks the end of sign-in: the token
		        // exchange starts, and returning true keeps the WebView from loading that address.
		        boolean callbackHandled = false;
		        
		    	if( url.contains(mCallbackUrl) ) {
		            Uri uri = Uri.parse(url);
		            saveAccessToken(uri);
		            callbackHandled = true;
		        }
		        
		        return callbackHandled;
		    } 
		    
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
		    }
		    
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		    	
		    	// The same check runs when a page starts loading, so a callback navigation that
		    	// did not pass through shouldOverrideUrlLoading is still caught and stopped.
		    	if( shouldOverrideUrlLoading(view, url) ) {
		    		view.stopLoading();
		    	}
		    }
		} );
        
		// Start OAuth
		prepareOAuth();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();


	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        

    }
    
    /**
     * Runs off the UI thread because the access token exchange is a network call. Any exception
     * during the exchange or the save sets the failure code; either way the activity finishes and
     * the caller's onActivityResult sees the code.
     */
    private void saveAccessToken(final Uri uri) {
    	new Thread( new Runnable() {
		    @Override
		    public void run() {
		    	final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
		    
		    	boolean success = true;
		    	try {
			    	SharedPreferences sPrefs = getSharedPreferences(mPrefName, MODE_PRIVATE);
			    	
			        AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
			        SharedPreferences.Editor editor = sPrefs.edit();
			        editor.putString( "oauth_token", accessToken.getToken() );
			        editor.putString( "oauth_token_secret", accessToken.getTokenSecret() );
			        // commit writes synchronously, which is acceptable because this already runs
			        // on a worker thread.
			        editor.commit();
		    	} 
		    	catch (Exception e) {
		    		success = false;
		    		e.printStackTrace();
		    	}
		        
		        if( success ) {
		        	TwitterLogin.this.setResult(ShareManager.TWITTER_RESULT_CODE_SUCCESS);
		        }
		        else {
		        	TwitterLogin.this.setResult(ShareManager.TWITTER_RESULT_CODE_FAILURE);
		        }
		        
		        finish();
		    }
    	}).start();
    }
    
    // Utility methods
    public static boolean isActive(final Context activity) 
    {
    	// Counts as signed in when a token is stored; the secret is not checked.
    	SharedPreferences sPrefs = activity.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
    	String oauth_token = sPrefs.getString("oauth_token", null);
    	return (oauth_token) != null;
    }
    
    public static void logOutOfTwitter(final Context activity) 
    {
    	// Remove token from preferences
    	SharedPreferences sPrefs = activity.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sPrefs.edit();
        // Storing null through the editor removes each key, so isActive reports false afterwards.
        editor.putString( "oauth_token", null);
        editor.putString( "oauth_token_secret", null);
        editor.commit();
    }
    
    public static String getAccessToken(final Context activity) 
    {
    	SharedPreferences sPrefs = activity.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
    	String oauth_token = sPrefs.getString("oauth_token", null);
    	// Returns null when no sign-in has been saved.
    	return oauth_token;
    }
    
    public static String getAccessTokenSecret(final Context activity) 
    {
    	SharedPreferences sPrefs = activity.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
    	String oauth_token_secret = sPrefs.getString("oauth_token_secret", null);
    	return oauth_token_secret;
    }

    /**
     * Stores a token pair obtained elsewhere, overwriting any saved one.
     */
    public static void setAccessTokenAndSecret(final Context activity, final String token, final String secret) 
    {
    	SharedPreferences sPrefs = activity.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString( "oauth_token", token );
        editor.putString( "oauth_token_secret", secret );
        editor.commit();
    }
    
    /**
     * The request token is fetched with the callback URL so the sign-in page redirects there,
     * where the WebView client intercepts it.
     */
    private void prepareOAuth(){	
		ConfigurationBuilder cb = new ConfigurationBuilder();
		
		cb.setOAuthConsumerKey( mConsumerKey ); 
		cb.setOAuthConsumerSecret( mConsumerSecret );

		Configuration configuration = cb.build();
		mTwitter = new TwitterFactory(configuration).getInstance();
		
		new Thread( new Runnable() {
		    @Override
		    public void run() {
		    	// failReason stays empty only if the request succeeds; otherwise it holds the
		    	// exception's text, which is later shown to the user.
		    	String failReason = "";
		    	
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);	
				} catch (Exception e) {
					failReason = e.toString();
				}
				
				if( failReason.isEmpty() ) {
					// WebView calls must run on the UI thread, hence runOnUiThread.
					runOnUiThread( new Runnable() {
	                    @Override
	                    public void run() {
	                    	mWebView.loadUrl(mRequestToken.getAuthenticationURL());
	                    }
					});
				}
				else {
					final String errorString = failReason;
					
					runOnUiThread( new Runnable() {
	                    @Override
	                    public void run() {
	                    	// On failure the message is shown briefly, the failure code is set and
	                    	// the screen closes, so ShareManager starts no tweet.
	                    	Toast.makeText(TwitterLogin.this, errorString, Toast.LENGTH_SHORT).show();
	            			TwitterLogin.this.setResult(ShareManager.TWITTER_RESULT_CODE_FAILURE);
	            			finish();
	                    }
					});
				}
		    }
		}).start();
	}    
}
