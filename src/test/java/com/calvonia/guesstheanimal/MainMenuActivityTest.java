/*
 * Checks the main menu through Player: the first-start setup, the New game and Play rules decided
 * from save.data, the help and get-stars popups, the more-games link, the back-button interstitial
 * and the debug log lines. Most tests shape save.data with Player.save before startApp, then press
 * menu buttons and answer popups. Stars, dates and flags are read back from save.data, often after
 * a pause, which writes it.
 */
package com.calvonia.guesstheanimal;

import static com.calvonia.guesstheanimal.Player.answer;
import static com.calvonia.guesstheanimal.Player.click;
import static com.calvonia.guesstheanimal.Player.popup;
import static com.calvonia.guesstheanimal.Player.popupShows;
import static com.calvonia.guesstheanimal.Player.press;
import static com.calvonia.guesstheanimal.Player.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Button;

import com.appbrain.AppBrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainMenuActivityTest {

    private final Player player = new Player();

    /**
     * Declared because the Player field initializer throws a checked Exception.
     */
    public MainMenuActivityTest() throws Exception {
    }

    /**
     * Counts every INSTALL_SHORTCUT broadcast that Robolectric recorded for the application, so a
     * second start that sends none leaves the count at 1.
     */
    private int shortcutBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private Button playButton() {
        return (Button) player.menu.get().findViewById(R.id.main_menu_play_button);
    }

    private int playBackground() {
        // The background's source resource id shows whether Play is drawn active or inactive.
        return shadowOf(playButton().getBackground()).getCreatedFromResId();
    }

    // Job 1
    @Test
    public void firstStartInitialisesOnceAndShowsHelpOnce() {
        MainMenuActivity menu = player.startApp();

        GameState state = saved(menu);
        assertEquals(100, state.starCount);
        assertEquals(0, state.levelNo);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("isAppInstalled", false));
        assertEquals(1, shortcutBroadcasts());
        assertTrue(popupShows(menu, R.string.help_text));
        // A fresh install is at level 0, which is not a game in progress.
        assertFalse(playButton().isEnabled());
        answer(R.id.ok_button);

        player.menu.pause().stop().destroy();
        int dialogs = ShadowDialog.getShownDialogs().size();
        menu = player.startApp();
        assertEquals(1, shortcutBroadcasts());
        // The same number of shown dialogs means the second start showed no help popup.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(100, saved(menu).starCount);
    }

    // Job 2
    @Test
    public void newGameStartsAtOnceOnlyWithNothingToLose() {
        GameState state = new GameState();
        state.init();
        // A game in progress at level 3, so New game must ask before discarding it.
        state.levelNo = 3;
        state.starCount = 40;
        Player.save(state);
        MainMenuActivity menu = player.startApp();

        click(menu, R.id.main_menu_new_game_button);
        assertTrue(popupShows(menu, R.string.popup_new_game_text));
        answer(R.id.cancel_button);
        // Cancel starts no screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(playButton().isEnabled());

        click(menu, R.id.main_menu_new_game_button);
        answer(R.id.ok_button);
        GameActivity game = player.followToGame();
        // The extra defaults to false here, so reading true proves the menu set it.
        assertTrue(game.getIntent().getBooleanExtra("isNewGame", false));
        assertEquals("1", ((Button) game.findViewById(R.id.game_level_button)).getText().toString());
        assertEquals("100", ((Button) game.findViewById(R.id.game_star_button)).getText().toString());

        // A completed game restarts at once with 100 stars again.
        state.isGameComplete = true;
        // 7 stars on a completed game are reset to 100, and the complete flag is cleared.
        state.starCount = 7;
        Player.save(state);
        player.startApp();
        GameActivity next = player.startGame(R.id.main_menu_new_game_button);
        assertEquals("100", ((Button) next.findViewById(R.id.game_star_button)).getText().toString());
        assertFalse(saved(next).isGameComplete);
    }

    // Job 3
    @Test
    public void playIsEnabledOnlyForAGameInProgress() {
        GameState state = new GameState();
        state.init();
        state.levelNo = 2;
        state.isGameComplete = true;
        Player.save(state);
        player.startApp();
        // The level is past 0 but the game is complete, so Play stays off.
        assertFalse(playButton().isEnabled());
        assertEquals(R.drawable.button_bg_inactive, playBackground());

        // A game in progress: level 1 with its board.
        GameActivity game = player.startGame(R.id.main_menu_new_game_button);
        player.game.pause().stop().destroy();
        player.menu.restart().resume();
        assertTrue(playButton().isEnabled());
        assertEquals(R.drawable.button_bg, playBackground());

        game = player.startGame(R.id.main_menu_play_button);
        // The default of true proves that Play sets the extra to false explicitly.
        assertFalse(game.getIntent().getBooleanExtra("isNewGame", true));
        assertEquals("1", ((Button) game.findViewById(R.id.game_level_button)).getText().toString());
    }

    // Job 4
    @Test
    public void helpShowsThePopup() {
        MainMenuActivity menu = player.startApp();
        answer(R.id.ok_button);
        assertNull(popup());
        click(menu, R.id.main_menu_help_button);
        assertTrue(popupShows(menu, R.string.help_text));
    }

    // Job 5
    @Test
    public void getStarsGivesTheDayBonusOnceADayAndEachShareOnce() {
        MainMenuActivity menu = player.startApp();
        click(menu, R.id.main_menu_get_star_button);
        assertTrue(popupShows(menu, R.string.popup_get_stars_text));
        assertEquals("Day bonus\n+50", ((Button) popup().findViewById(R.id.day_bonus_button)).getText().toString());
        answer(R.id.day_bonus_button);
        // The pause writes save.data, where the bonus and its date appear.
        player.menu.pause();
        assertEquals(150, saved(menu).starCount);
        // The bonus date must be within a second of now.
        assertTrue(new Date().getTime() - saved(menu).dayBonusDate.getTime() < 1000);
        player.menu.resume();

        click(menu, R.id.main_menu_get_star_button);
        assertEquals("Day bonus\n+50", ((Button) popup().findViewById(R.id.day_bonus_button)).getText().toString());
        assertEquals("Facebook\n+100", ((Button) popup().findViewById(R.id.share_facebook_button)).getText().toString());
        // The label still offers +50, but a second claim on the same day shows the exists popup
        // instead.
        answer(R.id.day_bonus_button);
        assertTrue(popupShows(menu, R.string.popup_day_bonus_exists_text));
        answer(R.id.ok_button);

        // Facebook pays only after Post is pressed in its feed dialog, while VK pays on the button
        // alone. Each share runs twice to show it pays once.
        for (int share = 0; share < 2; share++) {
            click(menu, R.id.main_menu_get_star_button);
            answer(R.id.share_facebook_button);
            press("Post");
            click(menu, R.id.main_menu_get_star_button);
            answer(R.id.share_vk_button);
        }
        click(menu, R.id.main_menu_get_star_button);
        assertEquals("Facebook\n", ((Button) popup().findViewById(R.id.share_facebook_button)).getText().toString());
        assertEquals("VK\n", ((Button) popup().findViewById(R.id.share_vk_button)).getText().toString());
        assertEquals("Twitter\n+100", ((Button) popup().findViewById(R.id.share_twitter_button)).getText().toString());
        player.menu.pause();
        // 350 is 100 at start, plus 50 from the day bonus, plus 100 each for Facebook and VK; the
        // repeated shares add nothing.
        assertEquals(350, saved(menu).starCount);
    }

    // Job 6
    @Test
    public void moreGamesOpensTheDeveloperPage() {
        MainMenuActivity menu = player.startApp();
        click(menu, R.id.main_menu_download_button);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(menu.getString(R.string.google_market_developer_link), intent.getDataString());
    }

    // Job 7
    @Test
    public void backFinishesTheMenuWithAnInterstitial() {
        MainMenuActivity menu = player.startApp();
        int shown = AppBrain.getAds().shownCount();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        // Back shows exactly one AppBrain interstitial.
        assertEquals(shown + 1, AppBrain.getAds().shownCount());
    }

    // Job 8
    @Test
    public void debugModeLogsTheFingerprintAndTheKeyHash() throws Exception {
        byte[] certificate = Launcher.CERTIFICATE;
        StringBuilder fingerprint = new StringBuilder();
        // The expected fingerprint is the uppercase hex of the certificate's SHA-1, with no
        // separators.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            fingerprint.append(String.format("%02X", b));
        }

        player.startApp();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DebugMode");
        assertEquals(1, logs.size());
        assertEquals("VK fingerprint: " + fingerprint, logs.get(0).msg);

        // With the package that the code names installed, its key hash is logged too.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.calvonia.guesstheword";
        other.signatures = new Signature[] { new Signature(certificate) };
        // Installed with the same certificate, so the key hash is predictable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        ShadowLog.clear();
        player.startApp();
        logs = ShadowLog.getLogsForTag("DebugMode");
        assertEquals(2, logs.size());
        // In Java's security providers "SHA" names SHA-1, and Base64 flag 0 is DEFAULT, which ends
        // the string with a newline.
        String keyHash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), 0);
        assertEquals("Facebook key hash: " + keyHash, logs.get(1).msg);
    }
}
