/*
 * Robolectric tests that check the Facebook, Twitter and VK share buttons of a new game, which
 * starts at 100 stars. Each button should post, and only its first successful post adds 100 stars;
 * a cancelled or failed share adds none. The Twitter tests share one static TwitterServer, which
 * twitterServer starts on first use, and each test sets whether the server refuses. twitterLogin
 * drives the Twitter button, then the TwitterLogin activity it starts, then the result back into
 * the game. A process-wide ProxySelector makes any twitter4j connection opened on the main looper
 * throw. waitFor polls while idling the main looper, so work posted from background threads
 * reaches the game.
 */
package com.calvonia.guesstheanimal;

import static com.calvonia.guesstheanimal.Player.click;
import static com.calvonia.guesstheanimal.Player.popup;
import static com.calvonia.guesstheanimal.Player.press;
import static com.calvonia.guesstheanimal.Player.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvonia.guesstheanimal.twitterstub.TwitterServer;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs every test on a 360 by 640 dp screen configuration, so layouts resolve the same way in each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShareTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own Player and
     * starts its own game through it.
     */
    private final Player player = new Player();
    private GameActivity game;
    /**
     * One server for all tests: twitter4j reads the authentication URL once per process.
     */
    private static TwitterServer server;

    public ShareTest() throws Exception {
    }

    /**
     * The server is created only when the static field is still null, so later Twitter tests reuse
     * it. Its twitter4j properties and the default ProxySelector are therefore set once per
     * process. The refusing flag is set on every call, so a test never inherits the previous
     * test's mode.
     */
    private static TwitterServer twitterServer(boolean refusing) throws Exception {
        if (server == null) {
            server = TwitterServer.start();
            server.pointTwitter4jHere();
            // Nothing ever resets this selector. Tests that never call twitterServer run without
            // it until the first Twitter test has run, and with it afterwards.
            ProxySelector.setDefault(NO_NETWORK_ON_MAIN_THREAD);
        }
        server.setRefusing(refusing);
        return server;
    }

    /**
     * Android's rule that the main thread opens no connection: twitter4j's connections, which ask
     * for a proxy, fail there.
     */
    private static final ProxySelector NO_NETWORK_ON_MAIN_THREAD = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // Looper.myLooper() is null on a thread without a looper, so such threads pass this
            // check and get a direct connection.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new NetworkOnMainThreadException();
            }
            // A direct connection with no proxy lets twitter4j reach the local server on
            // 127.0.0.1.
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        // Failures are neither recorded nor retried through another proxy.
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /**
     * A device that can't decode the shared image.
     */
    @Implements(BitmapFactory.class)
    public static class UndecodableSharedImage extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeResource(Resources resources, int id, BitmapFactory.Options options) {
            // Only the shared_image resource decodes to null. Every other id goes to Robolectric's
            // default shadow, so the game's other images still load. The @Config(shadows) on
            // aFailedVkUploadGivesNoStars applies this to that one test.
            return id == R.drawable.shared_image ? null : ShadowBitmapFactory.decodeResource(resources, id, options);
        }
    }

    // Job 21
    @Test
    public void facebookOpensASessionAndRewardsAPostOnce() {
        game = player.newGame();
        // No session exists before the first click; the Session stub opens one synchronously on
        // that click.
        assertNull(Session.getActiveSession());
        click(game, R.id.game_facebook_button);
        assertTrue(Session.getActiveSession().isOpened());
        // The feed popup must show the app's share name; withText finds the view that carries that
        // text in the popup's decor view.
        assertEquals(game.getString(R.string.app_share_name), ((TextView) Player.withText(
                popup().getWindow().getDecorView(), game.getString(R.string.app_share_name))).getText());
        // Cancelling leaves the starting 100 stars unchanged.
        press("Cancel");
        assertEquals(100, player.stars());

        // Two posts in a row: the first adds 100 stars and the second adds none, which gives 200
        // rather than 300.
        for (int share = 0; share < 2; share++) {
            click(game, R.id.game_facebook_button);
            press("Post");
        }
        assertEquals(200, player.stars());
        assertTrue(saved(game).isFacebookShared);
        assertEquals(200, saved(game).starCount);
    }

    /**
     * Checks the condition before each wait, so a condition that already holds returns without
     * idling. Otherwise it tries up to 1000 times, sleeping 10 ms and running the main looper's
     * queued tasks each time: about 10 s plus the idle time. The final assert fails the test if
     * the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs TwitterLogin as the game starts it; with a working server the test plays the
     * authentication page. Returns the login's result code.
     */
    private int twitterLogin(boolean playPage) throws Exception {
        // Counts the statuses already posted, because the server lives across tests and keeps
        // earlier tests' posts.
        int posted = server.statuses().size();
        click(game, R.id.game_twitter_button);
        // Takes the Intent the game started for a result; its request code must match when the
        // result is delivered below.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // Pauses the game before the login activity comes up and resumes it after the result, the
        // order Android uses when one activity covers another.
        player.game.pause();
        ActivityController<TwitterLogin> login =
                Robolectric.buildActivity(TwitterLogin.class, request.intent).setup();
        WebView page = (WebView) login.get().findViewById(R.id.twitter_login_view);
        // With playPage false this condition holds at once. Otherwise it waits until the login
        // WebView has loaded the authentication URL, which needs the request token fetched off the
        // main thread.
        waitFor(() -> !playPage || shadowOf(page).getLastLoadedUrl() != null);
        if (playPage) {
            // An explicit Proxy.NO_PROXY skips the default ProxySelector. That selector would
            // throw here, because the test itself runs on the main looper.
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection(Proxy.NO_PROXY);
            // Redirects are not followed, so the 302's Location can be handed to the WebViewClient
            // as a WebView would on following it. That Location is the callback URL carrying
            // oauth_token and oauth_verifier.
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            String redirect = connection.getHeaderField("Location");
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        }
        waitFor(() -> login.get().isFinishing());
        int resultCode = shadowOf(login.get()).getResultCode();
        // Delivers the login's result code to the game with the original request Intent and no
        // data.
        shadowOf(game).receiveResult(request.intent, resultCode, null);
        player.game.resume();
        // On success this waits until the game's post shows up on the server. On any other result
        // code it returns at once.
        waitFor(() -> resultCode != ShareManager.TWITTER_RESULT_CODE_SUCCESS || server.statuses().size() > posted);
        return resultCode;
    }

    // Job 22
    @Test
    public void twitterLogsInPostsTheLinkWithThePictureAndRewardsOnce() throws Exception {
        // Counts relative to the statuses already on the shared server, since earlier tests may
        // have posted.
        int posted = twitterServer(false).statuses().size();
        game = player.newGame();
        assertEquals(ShareManager.TWITTER_RESULT_CODE_SUCCESS, twitterLogin(true));
        assertTrue(TwitterLogin.isActive(game));
        // The stars are awaited separately, because twitterLogin returns once the status reaches
        // the server, which can come before the game adds the reward.
        waitFor(() -> player.stars() == 200);
        assertEquals(ShareManager.TWITTER_RESULT_CODE_SUCCESS, twitterLogin(true));
        // The second login posts again but adds no stars, so the total stays 200.
        assertEquals(200, player.stars());
        assertEquals(200, saved(game).starCount);
        String link = game.getString(R.string.app_share_link);
        // Both posted texts are the share link string; the stub server accepts the same text
        // twice.
        assertEquals(Arrays.asList(link, link), server.statuses().subList(posted, posted + 2));
    }

    // Job 22: a refused request token
    @Test
    public void aRefusedRequestTokenFailsWithAToast() throws Exception {
        // A refusing server answers the request token with 401. No authentication page ever loads,
        // so the page is not played.
        int posted = twitterServer(true).statuses().size();
        game = player.newGame();
        assertEquals(ShareManager.TWITTER_RESULT_CODE_FAILURE, twitterLogin(false));
        // The failure toast must contain the exception's class name.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("TwitterException"));
        assertEquals(100, player.stars());
        // No status was posted, so the shared server's count is unchanged.
        assertEquals(posted, server.statuses().size());
    }

    // Job 22: the token helpers share the "twitter_oauth" preferences
    @Test
    public void twitterTokenHelpersReadAndWriteTheSamePreferences() {
        // Needs no server: these helpers only touch the "twitter_oauth" shared preferences.
        game = player.newGame();
        assertFalse(TwitterLogin.isActive(game));
        TwitterLogin.setAccessTokenAndSecret(game, "token", "secret");
        assertTrue(TwitterLogin.isActive(game));
        assertEquals("token", TwitterLogin.getAccessToken(game));
        // Reads the secret straight from the preferences with mode 0 (MODE_PRIVATE), which proves
        // the helpers use the file and key named here.
        assertEquals("secret", game.getSharedPreferences("twitter_oauth", 0).getString("oauth_token_secret", null));
        TwitterLogin.logOutOfTwitter(game);
        assertFalse(TwitterLogin.isActive(game));
        // After logging out, the secret reads back as null as well as isActive turning false.
        assertNull(TwitterLogin.getAccessTokenSecret(game));
    }

    // Job 23
    @Test
    public void vkPostsThePictureToTheWallAndRewardsOnce() {
        game = player.newGame();
        // Two clicks with no dialog in between: VK posts directly, and only the first post adds
        // 100 stars.
        click(game, R.id.game_vk_button);
        click(game, R.id.game_vk_button);
        assertEquals(200, player.stars());
        assertTrue(saved(game).isVKShared);
    }

    // Job 23: an upload error
    @Test
    @Config(shadows = UndecodableSharedImage.class)
    public void aFailedVkUploadGivesNoStars() {
        game = player.newGame();
        // The shared image can't be decoded under this test's shadow, so the upload fails, no
        // stars are added and the shared flag stays false.
        click(game, R.id.game_vk_button);
        assertEquals(100, player.stars());
        assertFalse(saved(game).isVKShared);
    }
}
