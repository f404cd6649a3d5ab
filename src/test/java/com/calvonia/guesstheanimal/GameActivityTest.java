/*
 * Drives the game screen through Player under Robolectric at a 360×640 dp screen, and checks each
 * behaviour against the views and against save.data. Each test either starts fresh with
 * player.newGame or uses continueGame to write a chosen board into save.data and reopen it with
 * Play, so the pool letters and slot contents are known in advance. The helpers read labels, slot
 * text colours, drawable resource ids and the private interstitial field. Slots and pool are
 * compared as strings in which an empty button reads '?'. Each test keeps one Player and one
 * current game reference, and reassigns the reference whenever a screen is rebuilt.
 */
package com.calvonia.guesstheanimal;

import static com.calvonia.guesstheanimal.Player.answer;
import static com.calvonia.guesstheanimal.Player.click;
import static com.calvonia.guesstheanimal.Player.drag;
import static com.calvonia.guesstheanimal.Player.popup;
import static com.calvonia.guesstheanimal.Player.popupShows;
import static com.calvonia.guesstheanimal.Player.saved;
import static com.calvonia.guesstheanimal.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GameActivityTest {

    /**
     * JUnit creates a new test instance for every test method, so each test gets a fresh Player
     * whose constructor signs the package and clears the leftover SDK session.
     */
    private final Player player = new Player();
    /**
     * The screen that label, art, confirmed and interstitial read from; newGame, startGame or
     * continueGame must set it before those helpers are called.
     */
    private GameActivity game;

    /**
     * The field initializer calls Player(), which throws a checked Exception, and Java makes every
     * constructor declare what instance initializers throw.
     */
    public GameActivityTest() throws Exception {
    }

    /**
     * Leaves save.data as a game in progress at this level and continues it with Play.
     */
    private GameActivity continueGame(int levelNo, String letters, String openWordLetters, int starCount) {
        GameState state = new GameState();
        // init() sets the defaults first, so only the fields below differ from a fresh state.
        state.init();
        state.levelNo = levelNo;
        state.starCount = starCount;
        // The level number is 1-based, so levelNo 1 reads index 0 of the levels array.
        state.word = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.levels)[levelNo - 1];
        // Spaces are dropped and the letters are uppercased to match the slots, so "Polar bear"
        // becomes "POLARBEAR".
        state.wordLetters = state.word.replace(" ", "").toUpperCase();
        state.letters = letters;
        state.openWordLetters = openWordLetters;
        // Every character, including '?', becomes '?', so a hand-filled board such as "?LON"
        // starts with no confirmed letter.
        state.openWordTrueLetters = openWordLetters.replaceAll(".", "?");
        // It is written before startApp so that the menu loads a game in progress and enables
        // Play, which then resumes this exact board.
        Player.save(state);
        player.startApp();
        game = player.startGame(R.id.main_menu_play_button);
        return game;
    }

    private String label(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static String sorted(String letters) {
        char[] chars = letters.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    private int art(int imageId) {
        // The shadow records the resource id that the drawable was created from, which lets the
        // tests compare it with R.drawable ids.
        return shadowOf(((ImageView) game.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private boolean confirmed(Button slot) {
        // Text colour is the only signal these tests use to tell a confirmed letter from a placed
        // one.
        return slot.getCurrentTextColor() == game.getResources().getColor(R.color.game_true_word_letter_color);
    }

    private InterstitialAd interstitial() throws Exception {
        // Reflection reads the private field each time, so callers can detect a replaced ad by
        // comparing identity.
        Field field = GameActivity.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(game);
    }

    /**
     * Places the level's word and confirms the complete-level popup.
     */
    private void finishLevel(int levelNo) {
        player.place(player.word(levelNo));
        answer(R.id.ok_button);
    }

    /**
     * Checks the pool as a multiset. Each letter of the word removes one copy from the pool text,
     * so POLARBEAR needs two A's and two R's, and the check returns false at the first letter that
     * has no copy left.
     */
    private boolean poolHolds(String word) {
        String pool = text(player.pool());
        for (char letter : word.toCharArray()) {
            if (pool.indexOf(letter) < 0) {
                return false;
            }
            pool = pool.replaceFirst(String.valueOf(letter), "");
        }
        return true;
    }

    // Job 9, with the two-row split of a two-word name and the 14-letter pool
    @Test
    public void eachLevelShowsItsSlotsPoolArtLevelAndStars() {
        game = player.newGame();
        assertEquals("????", text(player.slots()));
        assertEquals(14, player.pool().size());
        assertTrue(poolHolds("LION"));
        // Level 1 shows the four tiles and hides the single image, and level 2 below shows the
        // reverse.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.game_image).getVisibility());
        assertEquals(R.drawable.level_1_image_3, art(R.id.game_image_3));
        for (int tile : new int[] { R.id.game_image_0, R.id.game_image_1, R.id.game_image_2, R.id.game_image_3 }) {
            assertEquals(View.VISIBLE, game.findViewById(tile).getVisibility());
            // A positive width proves that layout has run at the configured screen size.
            assertTrue(game.findViewById(tile).getWidth() > 0);
        }
        assertEquals("1", label(R.id.game_level_button));
        assertEquals("100", label(R.id.game_star_button));

        finishLevel(1);
        // "Polar bear" splits in two rows: 5 + 4 letters reach 7.
        assertEquals(5, ((ViewGroup) game.findViewById(R.id.game_word_letters_row_0)).getChildCount());
        assertEquals(4, ((ViewGroup) game.findViewById(R.id.game_word_letters_row_1)).getChildCount());
        assertEquals(14, player.pool().size());
        assertTrue(poolHolds("POLARBEAR"));
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_image).getVisibility());
        assertEquals(R.drawable.level_2_image, art(R.id.game_image));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.game_image_0).getVisibility());
        assertEquals("2", label(R.id.game_level_button));
        // 105 is the starting 100 plus the 5-star reward for finishing a level.
        assertEquals("105", label(R.id.game_star_button));
    }

    // The split keeps a short two-word name on one row, its space a hidden slot.
    @Test
    public void aShortTwoWordNameStaysOnOneRow() {
        // Level 5 reopened with six empty slots and a 14-letter pool that holds REDFOX.
        continueGame(5, "REDFOXABCGHIJK", "??????", 100);
        // Seven children means six letter slots plus one for the space. slots() skips invisible
        // buttons, so the text below shows only six '?'.
        assertEquals(7, ((ViewGroup) game.findViewById(R.id.game_word_letters_row_0)).getChildCount());
        assertEquals(0, ((ViewGroup) game.findViewById(R.id.game_word_letters_row_1)).getChildCount());
        assertEquals("??????", text(player.slots()));
        player.place("REDFOX");
        // The popup shows the name as the levels array spells it, with its space and case.
        assertEquals("Red fox", ((TextView) popup().findViewById(R.id.word_text)).getText().toString());
    }

    // Job 10
    @Test
    public void playResumesTheBoardAsItWasLeft() {
        game = player.newGame();
        drag(player.poolLetter('I'), player.slots().get(1));
        // A paid hint before leaving gives the board a placed letter and a confirmed one, so both
        // kinds must survive the round trip.
        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        String pool = text(player.pool());
        String slots = text(player.slots());
        List<Button> before = player.slots();
        click(game, R.id.game_back_button);
        // The game is torn down fully and the menu comes back, as Android does after the back
        // button.
        player.game.pause().stop().destroy();
        player.menu.restart().resume();

        game = player.startGame(R.id.main_menu_play_button);
        assertEquals(pool, text(player.pool()));
        assertEquals(slots, text(player.slots()));
        for (int i = 0; i < 4; i++) {
            assertEquals(confirmed(before.get(i)), confirmed(player.slots().get(i)));
        }
        // 90 is 100 minus the hint's 10-star price.
        assertEquals("90", label(R.id.game_star_button));
    }

    // Job 11
    @Test
    public void aDraggedLetterFillsAnEmptySlotOrGoesBack() {
        game = player.newGame();
        Button letter = player.poolLetter('L');
        // The letter's tag holds its pool row. After a missed drop, the letter must be back in
        // that row with a zero left margin, meaning no drag offset is left over.
        ViewGroup row = (ViewGroup) letter.getTag();
        drag(letter, game.findViewById(R.id.game_image));
        assertEquals(game.getString(R.string.button_help_message), ShadowToast.getTextOfLatestToast());
        assertSame(row, letter.getParent().getParent());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) ((View) letter.getParent()).getLayoutParams()).leftMargin);
        assertEquals(14, player.pool().size());

        drag(letter, player.slots().get(0));
        drag(player.poolLetter('N'), player.slots().get(3));
        assertEquals("L??N", text(player.slots()));
        // Two letters are placed, so the pool goes from 14 to 12.
        assertEquals(12, player.pool().size());

        // A letter dropped on a filled slot goes back; no hint once a letter is placed.
        ShadowToast.reset();
        // The letter is dropped on slot 0, which already holds L.
        drag(player.pool().get(0), player.slots().get(0));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("L??N", text(player.slots()));
        assertEquals(12, player.pool().size());
    }

    // Job 12
    @Test
    public void tappingAPlacedLetterReturnsItUnlessConfirmed() {
        continueGame(1, "LIONABCDEFGHJK", "????", 100);
        player.place("LI");
        player.slots().get(1).performClick();
        assertEquals("L???", text(player.slots()));
        assertEquals(13, player.pool().size());
        assertTrue(player.poolLetter('I') != null);

        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        // After the hint, tapping every slot returns every letter except the confirmed one, which
        // leaves exactly one letter.
        for (Button slot : player.slots()) {
            slot.performClick();
        }
        assertEquals(1, text(player.slots()).replace("?", "").length());
    }

    // Job 13, with the interstitial after every fourth level (job 19) and the last level
    @Test
    public void finishingEveryLevelCompletesTheGame() throws Exception {
        game = player.newGame();
        int levels = game.getResources().getStringArray(R.array.levels).length;
        for (int level = 1; level < levels; level++) {
            // Captured before the level is placed, so the identity checks below show whether the
            // ad object was replaced.
            InterstitialAd ad = interstitial();
            player.place(player.word(level));
            // Each level pays 5 stars, so after level 3 the balance is 115.
            assertEquals(100 + 5 * level, player.stars());
            String name = game.getResources().getStringArray(R.array.levels)[level - 1];
            assertEquals(name, ((TextView) popup().findViewById(R.id.word_text)).getText().toString());
            answer(R.id.ok_button);
            assertEquals(String.valueOf(level + 1), label(R.id.game_level_button));
            // After levels 4, 8 and so on, the captured ad is no longer loaded and a new, loaded
            // instance has replaced it. On other levels the same object stays.
            if (level % 4 == 0) {
                assertFalse(ad.isLoaded());
                assertNotSame(ad, interstitial());
                assertTrue(interstitial().isLoaded());
            } else {
                assertSame(ad, interstitial());
            }
        }

        // The last level shows the complete-game popup, which has no word_text view.
        player.place(player.word(levels));
        assertNull(popup().findViewById(R.id.word_text));
        assertTrue(((TextView) popup().findViewById(R.id.complete_game_title)).getText().length() > 0);
        // isGameComplete reaches save.data only once OK is pressed, and the screen then finishes.
        assertFalse(saved(game).isGameComplete);
        answer(R.id.ok_button);
        assertTrue(saved(game).isGameComplete);
        assertTrue(game.isFinishing());
    }

    // Job 13: a wrong word
    @Test
    public void aWrongWordFailsAndReturnsTheUnconfirmedLetters() {
        continueGame(1, "LIONABCDEFGHJK", "????", 100);
        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        String confirmed = text(player.slots());
        // The confirmed letter is masked with '!', A, B and C fill the first three '?', and the
        // '!' turns back into a skip. For example, "?I??" becomes "A?BC", so the confirmed slot is
        // left untouched.
        player.place(confirmed.replaceAll("[A-Z]", "!").replaceFirst("\\?", "A").replaceFirst("\\?", "B")
                .replaceFirst("\\?", "C").replace('!', '?'));
        assertTrue(popupShows(game, R.string.popup_fail_level_text));
        // The drop of 10 is the hint's price alone; failing the level takes no stars.
        assertEquals(100 - 10, player.stars());
        answer(R.id.ok_button);
        assertEquals(confirmed, text(player.slots()));
        // 13 is the 14-letter pool minus the one confirmed letter, which stays in its slot.
        assertEquals(13, player.pool().size());
    }

    // Job 14, with the balance at exactly the price
    @Test
    public void addALetterOpensATrueLetterForTenStars() {
        // The balance is exactly the 10-star price.
        continueGame(1, "LIONABCDEFGHJK", "????", 10);
        click(game, R.id.game_add_letter_button);
        answer(R.id.cancel_button);
        assertEquals(10, player.stars());
        assertEquals("????", text(player.slots()));

        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        assertEquals(0, player.stars());
        assertEquals(13, player.pool().size());
        String slots = text(player.slots());
        assertEquals(1, slots.replace("?", "").length());
        // Only the opened slot is confirmed, and it holds LION's letter at that position.
        for (int i = 0; i < 4; i++) {
            assertEquals(slots.charAt(i) != '?', confirmed(player.slots().get(i)));
            assertTrue(slots.charAt(i) == '?' || slots.charAt(i) == "LION".charAt(i));
        }

        // At 0 stars, a further hint shows the not-enough-stars popup instead.
        click(game, R.id.game_add_letter_button);
        assertTrue(popupShows(game, R.string.popup_no_enough_stars_text));
    }

    // Job 14: the true letter may sit in a wrong slot, and the hint may finish the level.
    @Test
    public void addALetterMovesItsLetterFromAWrongSlotAndMayFinishTheLevel() {
        // The board has L in slot 1, where LION needs I, and the slots are filled by hand, so none
        // is confirmed.
        continueGame(1, "IABCDEFGHJK", "?LON", 100);
        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        // The hint moves L into slot 0 and confirms it, leaving slot 1 empty. The pool stays at
        // 11.
        assertEquals("L?ON", text(player.slots()));
        assertTrue(confirmed(player.slots().get(0)));
        assertEquals(11, player.pool().size());

        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        assertEquals("Lion", ((TextView) popup().findViewById(R.id.word_text)).getText().toString());
        // 85 is two hints at 10 stars each, subtracted from 100, plus the 5-star level reward.
        assertEquals(100 - 20 + 5, player.stars());
    }

    // Job 14: every slot filled with a wrong word, as the game reopens it after the fail popup
    @Test
    public void addALetterWithNoEmptySlotTakesNoStars() {
        // Every slot is filled, so the hint has no empty slot to open.
        continueGame(1, "ABCDEFGHJK", "NOIL", 100);
        click(game, R.id.game_add_letter_button);
        answer(R.id.ok_button);
        assertEquals(100, player.stars());
        assertEquals("NOIL", text(player.slots()));
    }

    // Job 15, with the balance at exactly the price
    @Test
    public void deleteExtraLettersKeepsOnlyTheNeededOnesForThirtyStars() {
        continueGame(1, "LIONABCDEFGHJK", "????", 30);
        player.place("AI");
        click(game, R.id.game_delete_letters_button);
        answer(R.id.ok_button);
        assertEquals(0, player.stars());
        assertEquals("?I??", text(player.slots()));
        assertEquals("LNO", sorted(text(player.pool())));

        click(game, R.id.game_delete_letters_button);
        assertTrue(popupShows(game, R.string.popup_no_extra_letters_text));
        answer(R.id.ok_button);

        // One star short of the price leaves the pool untouched at 14.
        continueGame(1, "LIONABCDEFGHJK", "????", 29);
        click(game, R.id.game_delete_letters_button);
        assertTrue(popupShows(game, R.string.popup_no_enough_stars_text));
        assertEquals(14, player.pool().size());
    }

    // Job 16
    @Test
    public void aTappedTileZoomsAndTheNextTapShrinksIt() {
        game = player.newGame();
        View[] tiles = { game.findViewById(R.id.game_image_0), game.findViewById(R.id.game_image_1),
                game.findViewById(R.id.game_image_2), game.findViewById(R.id.game_image_3) };
        int full = game.findViewById(R.id.game_image_layout).getWidth();
        int small = tiles[2].getWidth();
        // The small size is checked against half the container width, so a zoom to full width is
        // unmistakable.
        assertTrue(small < full / 2);

        click(game, R.id.game_image_2);
        assertEquals(full, tiles[2].getWidth());
        for (View tile : tiles) {
            assertEquals(tile == tiles[2] ? View.VISIBLE : View.INVISIBLE, tile.getVisibility());
        }

        click(game, R.id.game_image_2);
        assertEquals(small, tiles[2].getWidth());
        for (View tile : tiles) {
            assertEquals(View.VISIBLE, tile.getVisibility());
        }
    }

    // Job 5 from the game's star button (job 17's share buttons are in ShareTest)
    @Test
    public void theGetStarsBonusUpdatesTheLabelAndTheSave() {
        game = player.newGame();
        click(game, R.id.game_star_button);
        // The bonus shows on the label and in save.data at once, with no lifecycle step in
        // between.
        answer(R.id.day_bonus_button);
        assertEquals("150", label(R.id.game_star_button));
        assertEquals(150, saved(game).starCount);
    }

    // Jobs 18 and 20: the back button, and every lifecycle exit saves while every return loads
    @Test
    public void progressIsSavedAtEveryExitAndLoadedAtEveryReturn() {
        game = player.newGame();
        drag(player.poolLetter('L'), player.slots().get(0));
        // The file is deleted before each lifecycle step, so what is found afterwards must have
        // been written by that step.
        game.deleteFile("save.data");
        player.game.pause();
        assertEquals("L???", saved(game).openWordLetters);
        game.deleteFile("save.data");
        player.game.stop();
        assertEquals(text(player.pool()), saved(game).letters);

        // save.data changed meanwhile is what the screen goes on with.
        GameState state = saved(game);
        state.starCount = 77;
        Player.save(state);
        player.game.restart().resume();
        click(game, R.id.game_back_button);
        assertTrue(game.isFinishing());
        game.deleteFile("save.data");
        player.game.pause().stop().destroy();
        assertEquals(77, saved(game).starCount);
        assertEquals(1, saved(game).levelNo);

        player.menu.restart().resume();
        // On return, the menu reloads save.data and sees a game in progress.
        assertTrue(player.menu.get().findViewById(R.id.main_menu_play_button).isEnabled());
    }

    // Job 19: the banner
    @Test
    public void theBannerFollowsTheScreen() {
        game = player.newGame();
        AdView banner = (AdView) game.findViewById(R.id.ad_view);
        // The banner is loaded once setup completes, and afterwards its paused state follows the
        // activity.
        assertTrue(banner.isLoaded());
        assertFalse(banner.isPaused());
        player.game.pause();
        assertTrue(banner.isPaused());
        player.game.resume();
        assertFalse(banner.isPaused());
        player.game.pause().stop().destroy();
        assertTrue(banner.isDestroyed());
    }

    // GameState: the save.data round trip, a missing file and an empty one
    @Test
    public void saveDataRoundTripsAndAMissingOrEmptyFileKeepsTheFields() throws Exception {
        game = player.newGame();
        GameState state = new GameState();
        state.init();
        state.isTwitterShared = true;
        // Compared through getTime so that only the millisecond value matters.
        state.dayBonusDate = new java.util.Date(123456789L);
        state.levelNo = 4;
        state.starCount = 33;
        state.word = "Polar bear";
        state.letters = "POLARBEARXYZQW";
        state.openWordTrueLetters = "P????????";
        state.isFirstLetterMoved = true;
        assertTrue(state.save(game));
        GameState loaded = new GameState();
        assertTrue(loaded.load(game));
        // isGameComplete was never set, so the value from init() must survive as false.
        assertEquals(Arrays.asList(true, 123456789L, 4, 33, "Polar bear", "POLARBEARXYZQW", "P????????", true, false),
                Arrays.asList(loaded.isTwitterShared, loaded.dayBonusDate.getTime(), loaded.levelNo, loaded.starCount,
                        loaded.word, loaded.letters, loaded.openWordTrueLetters, loaded.isFirstLetterMoved,
                        loaded.isGameComplete));

        game.deleteFile("save.data");
        // A missing file makes load return false and leaves the fields as they were.
        assertFalse(loaded.load(game));
        assertEquals(33, loaded.starCount);
        // An empty file loads with true and still keeps the earlier values.
        game.openFileOutput("save.data", 0).close();
        assertTrue(loaded.load(game));
        assertEquals(4, loaded.levelNo);
    }
}
