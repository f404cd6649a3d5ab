/*
 * Posts the app's share content to three social networks and reports each outcome through a
 * ShareResult callback. Facebook opens or reuses the active session and then shows a feed dialog.
 * Twitter starts the TwitterLogin activity for a result; the caller must forward its activity
 * result to onActivityResult, which then posts a status with an image on a worker thread.
 * VKontakte keeps the activity and callback in instance fields and asks the SDK to authorize, and
 * vkSDKListener's token events then upload a photo and post it to the user's wall. The one shared
 * instance comes from getInstance.
 */
package com.calvonia.guesstheanimal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareManager {
    
    /**
     * Request code that tags the TwitterLogin launch, so onActivityResult can tell its result
     * apart from other activities' results.
     */
    private static final int TWITTER_REQUEST_CODE = 42;

    /**
     * Result codes TwitterLogin sets when it finishes; onActivityResult only starts a tweet when
     * it sees the success code.
     */
    public static final int TWITTER_RESULT_CODE_SUCCESS = Activity.RESULT_FIRST_USER;
    public static final int TWITTER_RESULT_CODE_FAILURE = -1;
    

    private static final int SHARED_IMAGE_RESOURCE_ID = R.drawable.shared_image;
    private static final String TEMP_IMAGE_FILENAME = "shared_image.png";
    
    /**
     * Callback for a share outcome. Both methods do nothing by default, so callers override only
     * what they need; onOk follows a post the network accepted, and onCancel covers user cancels
     * and errors alike.
     */
    public static class ShareResult {
        public void onOk() {}
        public void onCancel() {}
    }
    
    private static ShareManager mInstance = null;
    
    /**
     * Lazily creates the single instance; synchronized so that two threads calling at once cannot
     * each create one.
     */
    public static synchronized ShareManager getInstance() {
        if( mInstance == null ) {
            mInstance = new ShareManager();
        }
        
        return mInstance;
    }
    
    public UiLifecycleHelper facebook = null;

    private ShareManager() {
        
    }
    
    /**
     * Without an open active session, openActiveSession may show login UI, and the callback shares
     * once the state reports opened; states that are not opened call neither result method. With a
     * session already open, the dialog is shown right away.
     */
    public void shareFacebook(final Activity activity, final ShareResult result) {
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                if (state.isOpened()) {
                    shareFacebookPrivate(activity, result);
                }
            }
        };

        if( (Session.getActiveSession() == null) || !Session.getActiveSession().isOpened() ) {
            Session.openActiveSession(activity, true, statusCallback);
        }
        else {
            shareFacebookPrivate(activity, result);
        }
    }
    

    /**
     * Only launches the login screen; the tweet itself is sent from onActivityResult, which
     * receives the ShareResult to report to, so the calling activity must pass its results on
     * there.
     */
    public void shareTwitter(final Activity activity, final ShareResult result) {
        Intent myIntent = new Intent(activity, TwitterLogin.class);
        activity.startActivityForResult(myIntent, TWITTER_REQUEST_CODE);
    }
    
    /**
     * Pending VK share, set by shareVKontakte and read later by the SDK listener callbacks, so a
     * second call before the first finishes replaces both.
     */
    private Activity mActivity = null;
    private ShareResult mShareResult = null;
    
    /**
     * Two chained requests: upload the shared image as a wall photo, then post a wall entry
     * holding the app link and that photo. Does nothing when no share has been requested, and an
     * error in either request calls onCancel.
     */
    private void shareVKontaktePrivate() {
        if( mActivity != null ) {
            
            // Upload photo
            final Bitmap sharedImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.shared_image);
            
            final VKRequest uploadRequest = VKApi.uploadWallPhotoRequest(new VKUploadImage(sharedImage, VKImageParameters.jpgImage(1.f) ), 0, 0);
            uploadRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // The upload is finished with the bitmap, so its pixel memory is released
                    // here; nothing uses it again.
                    sharedImage.recycle();
                    
                    // Get photo
                    VKAttachments attachments = new VKAttachments();

                    VKApiLink link = new VKApiLink();
                    link.url = mActivity.getString(R.string.app_share_link);
                    attachments.add(link);
    
                    // The upload response is parsed as a photo array; its first photo, the one
                    // just uploaded, is attached to the post.
                    VKApiPhoto photoModel = ((VKPhotoArray)response.parsedModel).get(0);
                    attachments.add(photoModel);

                    // Post photo to wall
                    String message = mActivity.getString(R.string.app_share_description);
                    
                    // The owner id is the signed-in user's id from the current token, so the entry
                    // goes on their own wall.
                    final VKRequest post = VKApi.wall().post(VKParameters.from(VKApiConst.OWNER_ID, VKSdk.getAccessToken().userId, 
                            VKApiConst.ATTACHMENTS, attachments, VKApiConst.MESSAGE, message) );
                    post.setModelClass(VKWallPostResult.class);
                    post.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);

                            VKWallPostResult postResponse = (VKWallPostResult) response.parsedModel;
                            // Only a positive post id counts as success; a response without one
                            // calls neither onOk nor onCancel.
                            if( (postResponse.post_id > 0) && (mShareResult != null) ) {
                                mShareResult.onOk();
                            }
                        }
                        
                        @Override
                        public void onError(VKError error) {
                            if( mShareResult != null ) {
                                mShareResult.onCancel();
                            }
                        }
                    });
                }
                
                @Override
                public void onError(VKError error) {
                    if( mShareResult != null ) {
                        mShareResult.onCancel();
                    }
                }
            });
        }   
    }
    
    /**
     * Reacts to VK SDK authorization events; a freshly granted token and an accepted existing one
     * both start the upload and post.
     */
    public final VKSdkListener vkSDKListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(final VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }
        
        @Override
        public void onTokenExpired(final VKAccessToken expiredToken) {
            // An expired token triggers a new authorization with the same scope, and the new token
            // it yields restarts the share.
            VKSdk.authorize(vkScope);
        }
        
        // Denied access is ignored, so the pending ShareResult gets no callback.
        @Override
        public void onAccessDenied(final VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(final VKAccessToken newToken) {
            shareVKontaktePrivate();
        }

        @Override
        public void onAcceptUserToken(final VKAccessToken token) {
            shareVKontaktePrivate();
        }
    };
    
    /**
     * Permissions requested on every authorization: wall and photos for posting the image entry,
     * plus friends.
     */
    private final static String[] vkScope = new String[] {
            VKScope.WALL, VKScope.PHOTOS, VKScope.FRIENDS
    };
    
    /**
     * Stores the activity and callback before authorizing, because the listener's token callbacks
     * have no other way to reach them.
     */
    public void shareVKontakte(final Activity activity, final ShareResult result) {
        mActivity = activity;
        mShareResult = result;
        VKSdk.authorize(vkScope);
    }
    
    /**
     * Handles only the Twitter login request code; any other code, or a login that did not return
     * the success code, leaves the callback uncalled.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, final ShareResult result) {
        switch( requestCode ) {
            case TWITTER_REQUEST_CODE:
                if( resultCode == TWITTER_RESULT_CODE_SUCCESS ) {
                    // The post is a network call, so it runs on its own thread, and its outcome
                    // is handed back to the main thread, where the result updates the screen.
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            shareTwitterPrivate(activity, new ShareResult() {
                                @Override
                                public void onOk() {
                                    activity.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            result.onOk();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    activity.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            result.onCancel();
                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                }
                break;
        }
    }
    
    /**
     * Runs on a worker thread and blocks on the network. The credentials combine the app's
     * consumer key and secret from resources with the user token and secret TwitterLogin stored,
     * so a completed login must come first.
     */
    private void shareTwitterPrivate(final Activity activity, final ShareResult result) {   
         ConfigurationBuilder cb = new ConfigurationBuilder();
         cb.setOAuthConsumerKey(activity.getResources().getString(R.string.twitter_consumer_key));
         cb.setOAuthConsumerSecret(activity.getResources().getString(R.string.twitter_consumer_secret));
         cb.setOAuthAccessToken(TwitterLogin.getAccessToken(activity));
         cb.setOAuthAccessTokenSecret(TwitterLogin.getAccessTokenSecret(activity));
         Configuration configuration = cb.build();
         TwitterFactory tf = new TwitterFactory(configuration);
         Twitter twitter = tf.getInstance();
     
         // The tweet text is the app share link; the image is attached as media below.
         StatusUpdate status = new StatusUpdate(activity.getString(R.string.app_share_link));
         try {
             Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.shared_image);
             // The drawable is written as a PNG into app-private storage because setMedia takes a
             // File; PNG is lossless, so the quality value of 100 does not change the output.
             FileOutputStream fos = activity.openFileOutput(TEMP_IMAGE_FILENAME, Context.MODE_PRIVATE);
             bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
             fos.close();
             // This path names the same file openFileOutput just wrote, since that method places
             // files under getFilesDir.
             File image = new File(activity.getFilesDir() + "/" + ShareManager.TEMP_IMAGE_FILENAME);
             status.setMedia(image);
         
             // Any failure from the status update, Twitter-specific or not, is reported as
             // onCancel.
             try {
                 twitter.updateStatus(status);
                 result.onOk();
             } catch (TwitterException e) { 
                 e.printStackTrace();
                 result.onCancel();
             } catch(Exception ex) {
                 ex.printStackTrace();
                 result.onCancel();
             }
         } catch (IOException e) {
             // A failure while writing the image file also ends as onCancel, and no tweet is
             // attempted.
             e.printStackTrace();
             result.onCancel();
        }
     }
    
    /**
     * The feed dialog fields come from string resources; the picture is a URL string, not the
     * bundled drawable.
     */
    private void shareFacebookPrivate(final Activity activity, final ShareResult shareResult) {
        Bundle params = new Bundle();
        params.putString("name", activity.getString(R.string.app_share_name) );
        params.putString("caption", activity.getString(R.string.app_share_caption) );
        params.putString("description", activity.getString(R.string.app_share_description) );
        params.putString("link", activity.getString(R.string.app_share_link) );
        params.putString("picture", activity.getString(R.string.app_share_picture_link) );

        WebDialog dialog = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)
        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // Exactly one callback runs per completion: onOk only when there is no error and
                // the dialog returned a post id.
                boolean cancelled = false;

                if ( error == null ) {
                    final String postId = values.getString("post_id");
                    if ( postId != null ) {
                        shareResult.onOk();
                    }
                    else {
                        // No error but no post id is treated as a cancel.
                        cancelled = true;
                    }
                }
                else if( error instanceof FacebookOperationCanceledException ) {
                    // An explicit user cancel and any other Facebook error both end as onCancel.
                    cancelled = true;
                }
                else {
                    cancelled = true;
                }

                if( cancelled ) {
                    shareResult.onCancel();
                }
            }
        })
        .build();
        dialog.show();
    }
}
