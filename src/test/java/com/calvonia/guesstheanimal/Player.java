/*
 * Stands in for both the user and Android in the tests. It starts the menu with the launcher
 * intent, follows the intent the menu starts into the game screen with the same pause and stop
 * order Android uses, and reaches buttons, popups and letters through the view tree. After every
 * click, drag or answer it runs the main looper for a second, so posted and briefly delayed work
 * has finished before the tests assert. The menu and game controllers are the state the instance
 * methods share. The static helpers act on whatever dialog was shown last.
 */
package com.calvonia.guesstheanimal;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app as a user does: starts it from the launcher, presses its buttons, drags letters
 * and answers popups, with the lifecycle that Android runs between the two screens.
 */
final class Player {

    /**
     * startApp sets this and followToGame sets game below. Helpers that read game need a screen to
     * have been followed first.
     */
    ActivityController<MainMenuActivity> menu;
    ActivityController<GameActivity> game;

    /**
     * A fresh install in a fresh process: the package is signed and no SDK session is left over
     * from an earlier test.
     */
    Player() throws Exception {
        Launcher.signPackage();
        // The active session is a static field, so it would otherwise carry over from one test to
        // the next in the same process.
        Field session = Session.class.getDeclaredField("sActiveSession");
        session.setAccessible(true);
        session.set(null, null);
    }

    MainMenuActivity startApp() {
        // setup runs create, start, resume and visible, and idle then lets any popup posted at
        // start appear.
        menu = Robolectric.buildActivity(MainMenuActivity.class, Launcher.launchIntent()).setup();
        idle();
        return menu.get();
    }

    /**
     * Opens the game screen that the menu has just started, pausing and stopping the menu around
     * it as Android does.
     */
    GameActivity followToGame() {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        assertNotNull("the menu started no screen", intent);
        // Android's order is to pause the menu, bring up the game and then stop the menu. Saves
        // made in the menu's pause therefore land before the game loads.
        menu.pause();
        game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        menu.stop();
        idle();
        return game.get();
    }

    /**
     * A first start: the help popup is closed and New game opens level 1.
     */
    GameActivity newGame() {
        startApp();
        answer(R.id.ok_button);
        return startGame(R.id.main_menu_new_game_button);
    }

    int stars() {
        return Integer.parseInt(((TextView) game.get().findViewById(R.id.game_star_button)).getText().toString());
    }

    GameActivity startGame(int menuButtonId) {
        click(menu.get(), menuButtonId);
        return followToGame();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs every main-looper task that is due within the next second, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The popup on top, or null when none shows.
     */
    static Dialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Whether the popup on top holds the given text.
     */
    static boolean popupShows(Activity activity, int textId) {
        return popup() != null && withText(popup().getWindow().getDecorView(), activity.getString(textId)) != null;
    }

    static void answer(int buttonId) {
        // Throws if no popup is showing, which fails the test at the answer it expected.
        popup().findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Presses the button with this text on the popup on top, such as the feed dialog's Post.
     */
    static void press(String text) {
        withText(popup().getWindow().getDecorView(), text).performClick();
        idle();
    }

    /**
     * Searches depth-first in pre-order and returns the first view whose whole text matches
     * exactly.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The buttons in two rows of the game screen, each wrapped in a layout, invisible ones left out.
     */
    List<Button> buttons(int row0, int row1) {
        List<Button> buttons = new ArrayList<Button>();
        for (int rowId : new int[] { row0, row1 }) {
            ViewGroup row = (ViewGroup) game.get().findViewById(rowId);
            for (int i = 0; i < row.getChildCount(); i++) {
                // Each row child is a wrapper layout whose first child is the button. Hidden ones,
                // such as the space in a two-word name, are left out.
                Button button = (Button) ((ViewGroup) row.getChildAt(i)).getChildAt(0);
                if (button.getVisibility() == View.VISIBLE) {
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }

    List<Button> pool() {
        return buttons(R.id.game_letters_row_0, R.id.game_letters_row_1);
    }

    List<Button> slots() {
        return buttons(R.id.game_word_letters_row_0, R.id.game_word_letters_row_1);
    }

    static String text(List<Button> buttons) {
        StringBuilder text = new StringBuilder();
        for (Button button : buttons) {
            text.append(button.getText().length() == 0 ? "?" : button.getText());
        }
        return text.toString();
    }

    Button poolLetter(char letter) {
        for (Button button : pool()) {
            if (button.getText().toString().equals(String.valueOf(letter))) {
                return button;
            }
        }
        // Returns null when the pool has no such letter.
        return null;
    }

    /**
     * Drags a pool letter with the finger (down, move, up) and lets it go over the target.
     */
    static void drag(View letter, View target) {
        // Both points are screen-coordinate centres. Every event goes to the letter, with a
        // midpoint move between the down and the up.
        int[] from = center(letter);
        int[] to = center(target);
        touch(letter, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(letter, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(letter, MotionEvent.ACTION_UP, to[0], to[1]);
        idle();
    }

    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
    }

    private static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Fills the empty slots from the pool, slot by slot, with the letters given ('?' skips one).
     */
    void place(String letters) {
        // The slot list is read once, so letter i always targets slot i as laid out before any
        // drag. The first pool button with that letter is the one moved.
        List<Button> slots = slots();
        for (int i = 0; i < letters.length(); i++) {
            if (letters.charAt(i) != '?') {
                drag(poolLetter(letters.charAt(i)), slots.get(i));
            }
        }
    }

    /**
     * Level N's word as the slots hold it.
     */
    String word(int levelNo) {
        String[] levels = game.get().getResources().getStringArray(R.array.levels);
        return levels[levelNo - 1].replace(" ", "").toUpperCase();
    }

    /**
     * What save.data holds now.
     */
    static GameState saved(Activity activity) {
        GameState state = new GameState();
        // load's result is ignored, so a missing file returns a freshly constructed state.
        state.load(activity);
        return state;
    }

    /**
     * Writes save.data before the app starts, as an earlier session would have left it.
     */
    static void save(GameState state) {
        // A bare activity is built only to supply the context that save needs.
        state.save(Robolectric.buildActivity(Activity.class).get());
    }
}
