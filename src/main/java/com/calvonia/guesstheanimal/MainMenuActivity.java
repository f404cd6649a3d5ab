/*
 * Main menu screen: on creation it loads the saved GameState (initializing and saving a fresh one
 * if loading fails), wires the five menu buttons, installs a home-screen shortcut on first run and
 * starts the ad and social SDKs. The one mGameState object is shared by all button handlers and
 * the get-stars dialog, which change it in memory. Lifecycle callbacks reload it from storage on
 * start, resume and restore, and write it back on pause, stop, destroy and instance-state saving.
 * That way changes made by GameActivity show up here and in-memory changes are kept. Each reload
 * also decides whether the Play button is enabled.
 */
package com.calvonia.guesstheanimal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.appbrain.AppBrain;
import com.facebook.UiLifecycleHelper;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.util.VKUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainMenuActivity extends Activity {

    /**
     * Held for the activity's lifetime and changed in place by the click handlers and dialog
     * callbacks; each loadGameState call replaces its contents from storage.
     */
    private final GameState mGameState = new GameState();
    private final String mDebugModeTag = "DebugMode";

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView, which is why these window
        // calls come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_menu_activity);

        // Buttons are wired before any state is loaded; their handlers read mGameState only when
        // clicked.
        prepareNewGameButton();
        preparePlayButton();
        prepareHelpButton();
        prepareGetStarButton();
        prepareDownloadButton();

        // load returns false when no saved state can be read; a fresh state is then initialized
        // and stored at once so later loads succeed.
        if (!mGameState.load(this)) {
            mGameState.init();
            mGameState.save(this);
        }

        tryInstallingShortcut();
        showAppInfo();
        saveGameState();

        AppBrain.init(this);

        // The Facebook helper lives on the ShareManager singleton. onActivityResult, onResume,
        // onPause, onDestroy and onSaveInstanceState all dereference it, so it has to be assigned
        // here before any of them runs.
        ShareManager.getInstance().facebook = new UiLifecycleHelper(this, null);
        ShareManager.getInstance().facebook.onCreate(savedInstanceState);
        VKUIHelper.onCreate(this);
        VKSdk.initialize(ShareManager.getInstance().vkSDKListener,
                getString(R.string.vkontakte_app_id));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed to the Facebook helper, ShareManager and VK in turn,
        // whatever the requestCode.
        ShareManager.getInstance().facebook.onActivityResult(requestCode, resultCode, data);
        ShareManager.getInstance().onActivityResult(this, requestCode, resultCode,
                new ShareManager.ShareResult() {

                    @Override
                    public void onOk() {

                        // The Twitter reward is granted only once because the flag blocks repeat
                        // stars, and the state is saved right away instead of waiting for onPause.
                        if (!mGameState.isTwitterShared) {
                            mGameState.isTwitterShared = true;
                            mGameState.starCount += GameState.TWITTER_SHARE_STARS;
                            mGameState.save(MainMenuActivity.this);
                        }
                    }
                });
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on start and resume picks up progress written by GameActivity and refreshes
        // the Play button to match.
        loadGameState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShareManager.getInstance().facebook.onResume();
        VKUIHelper.onResume(this);
        loadGameState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShareManager.getInstance().facebook.onPause();
        // Starting GameActivity from a button pauses this activity first, so in-memory changes
        // such as a New Game reset are written here before the other screen runs.
        saveGameState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveGameState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareManager.getInstance().facebook.onDestroy();
        VKUIHelper.onDestroy(this);
        saveGameState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveGameState();
        ShareManager.getInstance().facebook.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loadGameState();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // isFinishing is true only when the default back handling closed this activity, so the
        // interstitial shows on exit rather than on every press.
        if (isFinishing()) {
            AppBrain.getAds().showInterstitial(this);
        }
    }

    /**
     * Play is enabled only when levelNo is non-zero and the game is not complete. For example,
     * levelNo 3 with isGameComplete false enables it, while levelNo 0 or a completed game disables
     * it and swaps in the inactive background.
     */
    private void loadGameState() {

        mGameState.load(this);

        Button playButton = (Button) findViewById(R.id.main_menu_play_button);

        if ((!mGameState.isGameComplete) && (mGameState.levelNo != 0)) {
            playButton.setEnabled(true);
            playButton.setBackgroundResource(R.drawable.button_bg);
        } else {
            playButton.setEnabled(false);
            playButton.setBackgroundResource(R.drawable.button_bg_inactive);
        }
    }

    private void saveGameState() {
        mGameState.save(this);
    }

    /**
     * The body runs only while the isAppInstalled flag in default shared preferences is unset.
     * commit writes the flag synchronously, so a quick relaunch does not broadcast a second
     * shortcut request. That first run also shows the help popup.
     */
    private void tryInstallingShortcut() {

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isAppInstalled = appPreferences.getBoolean("isAppInstalled", false);

        if (!isAppInstalled) {

            Intent shortcutIntent = new Intent(getApplicationContext(), MainMenuActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                            R.mipmap.ic_launcher));

            // The shortcut is requested by a launcher broadcast; the flag is set whether or not a
            // launcher handles it.
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);

            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putBoolean("isAppInstalled", true);
            editor.commit();

            PopupDialog dialog = new PopupDialog(this, R.layout.popup_help);
            dialog.show();
        }
    }

    /**
     * Does anything only when the debug_mode string resource equals "1". It then logs the VK
     * certificate fingerprint and, for each signature of the named package, a Base64 SHA digest.
     * If that package is not found or the digest algorithm is unavailable, nothing more is logged.
     */
    private void showAppInfo() {

        final String debugMode = getResources().getString(R.string.debug_mode);

        if (debugMode.equals("1")) {

            final String[] vkFingerprint =
                    VKUtil.getCertificateFingerprint(this, this.getPackageName());

            Log.d(mDebugModeTag, "VK fingerprint: " + vkFingerprint[0]);

            try {

                PackageInfo info = getPackageManager().getPackageInfo(
                        "com.calvonia.guesstheword",
                        PackageManager.GET_SIGNATURES);

                for (Signature signature : info.signatures) {

                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());

                    final String facebookKeyHash = Base64.encodeToString(md.digest(), 0);
                    Log.d(mDebugModeTag, "Facebook key hash: " + facebookKeyHash);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // no-op
            } catch (NoSuchAlgorithmException e) {
                // no-op
            }
        }
    }

    /**
     * Starts a new game directly when levelNo is 0 or the game is complete; otherwise it asks for
     * confirmation through popup_new_game first. Both paths clear isGameComplete and reset
     * starCount to START_STARS. The one exception is a direct start at levelNo 0 on an incomplete
     * game, which keeps the current stars.
     */
    private void prepareNewGameButton() {
        Button newGameButton = (Button) findViewById(R.id.main_menu_new_game_button);
        newGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if ((mGameState.isGameComplete) || (mGameState.levelNo == 0)) {

                    if (mGameState.isGameComplete) {
                        mGameState.isGameComplete = false;
                        mGameState.starCount = GameState.START_STARS;
                    }

                    // The isNewGame extra is true here and false from the Play button; the reset
                    // above is saved by this activity's onPause.
                    Intent intent = new Intent(MainMenuActivity.this, GameActivity.class);
                    intent.putExtra("isNewGame", true);
                    startActivity(intent);

                } else {

                    PopupDialog dialog = new PopupDialog(MainMenuActivity.this, R.layout.popup_new_game);
                    dialog.setOnClickListener(R.id.ok_button, new PopupDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            mGameState.isGameComplete = false;
                            mGameState.starCount = GameState.START_STARS;

                            Intent intent = new Intent(MainMenuActivity.this, GameActivity.class);
                            intent.putExtra("isNewGame", true);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private void preparePlayButton() {
        Button playButton = (Button) findViewById(R.id.main_menu_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Repeats the enable condition from loadGameState, so a click is ignored whenever
                // there is no game to continue.
                if ((mGameState.levelNo != 0) && (!mGameState.isGameComplete)) {
                    Intent intent = new Intent(MainMenuActivity.this, GameActivity.class);
                    intent.putExtra("isNewGame", false);
                    startActivity(intent);
                }
            }
        });
    }

    private void prepareHelpButton() {
        Button helpButton = (Button) findViewById(R.id.main_menu_help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupDialog dialog = new PopupDialog(MainMenuActivity.this, R.layout.popup_help);
                dialog.show();
            }
        });
    }

    /**
     * The dialog changes mGameState in place and this listener does nothing, so stars earned there
     * are saved by the next lifecycle save rather than right away.
     */
    private void prepareGetStarButton() {
        Button getStarButton = (Button) findViewById(R.id.main_menu_get_star_button);
        getStarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PopupDialog.OnClickListener onClickListener = new PopupDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        //no-op
                    }
                };

                PopupDialog.showGetStarsDialog(MainMenuActivity.this, mGameState, onClickListener);
            }
        });
    }

    private void prepareDownloadButton() {
        Button downloadButton = (Button) findViewById(R.id.main_menu_download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the developer link from resources in whatever app handles a VIEW intent
                // for that URI.
                String link = getString(R.string.google_market_developer_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        });
    }
}
