/*
 * Runs one round of guess-the-word for an animal picture: it loads the level's word from the
 * levels string array, builds the word slots and a pool of letter buttons through the shared App
 * context, and restores a saved round from GameState. Paid hints (open a letter, delete extra
 * letters) cost stars, and sharing on Facebook, Twitter or VKontakte earns a one-time star bonus.
 * After each hint, GameState is updated from the managers and checkLevelComplete judges the filled
 * word. The lifecycle callbacks reload or save GameState and forward events to the ad views and
 * the share helpers.
 */
package com.calvonia.guesstheanimal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The main activity of the game
 */
public class GameActivity extends Activity {

    /**
     * The one shared context for this activity; the managers built in onCreate receive it and
     * reach the game and state through it.
     */
    private final App mApp = new App();
	/**
	 * Null until prepareGetStarsButton runs; changeStarCount writes the balance into this button's
	 * label.
	 */
	private Button mStarsButton = null;
    private AdView mAdView = null;
    /**
     * Replaced by a freshly loaded ad each time one is shown, in displayInterstitialAd.
     */
    private InterstitialAd mInterstitialAd;

    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.game_activity);

		// The context is filled in before state is loaded and a level is built, because level
		// setup reaches every manager through mApp.
		mApp.game = GameActivity.this;
		mApp.imageManager = new ImageManager(mApp);
		mApp.lettersManager = new LettersManager(mApp, getString(R.string.alphabet));
		mApp.wordLettersManager = new WordLettersManager(mApp);

		// Saved state must be loaded first: playLevel rebuilds the round from its letters and
		// open-letter strings, and the star count below comes from it.
		mApp.gameState.load(this);

		prepareBackButton();
		prepareAddLetterButton();
		prepareDeleteLettersButton();
		prepareHelpButton();
		// Must run before changeStarCount below and before any share callback, since those write
		// into mStarsButton.
		prepareGetStarsButton();
		prepareFacebookButton();
        prepareTwitterButton();
        prepareVKButton();

		// Create a level
		if (getIntent().getBooleanExtra("isNewGame", false)) {
			// A new game always starts at level 1 with a fresh word; otherwise the saved level and
			// its partly filled slots are restored.
			loadLevel(1);
		} else {
			playLevel();
		}

		// Shows the loaded balance and saves at once, so a level freshly built by loadLevel is
		// persisted.
		changeStarCount(mApp.gameState.starCount);
		mApp.gameState.save(this);

        prepareAds();

        // Facebook
        ShareManager.getInstance().facebook = new UiLifecycleHelper(GameActivity.this, null);
        // The Facebook helper lives on the ShareManager singleton; the lifecycle methods below
        // forward to it, so it must exist before onResume.
        ShareManager.getInstance().facebook.onCreate(savedInstanceState);

        // VKontakte
        VKUIHelper.onCreate(this);
        VKSdk.initialize(ShareManager.getInstance().vkSDKListener, getString(R.string.vkontakte_app_id));
	}

    /**
     * Must run in onCreate because onResume, onPause and onDestroy call mAdView without a null
     * check.
     */
    private void prepareAds() {
        mAdView = (AdView)findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        createInterstitialAd();
    }

    /**
     * Builds and starts loading a new interstitial; displayInterstitialAd calls this again after
     * each show so a loaded ad is ready next time.
     */
    private void createInterstitialAd() {
        mInterstitialAd = new InterstitialAd(GameActivity.this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(interstitialAdRequest);
    }

    /**
     * The bonus is granted only on the first successful share, guarded by isFacebookShared, and
     * the new balance is saved straight away.
     */
    private void shareFacebook() {
        ShareManager.getInstance().shareFacebook(GameActivity.this, new ShareManager.ShareResult() {
            @Override
            public void onOk() {
                if (!mApp.gameState.isFacebookShared) {
                    mApp.gameState.isFacebookShared = true;
                    mApp.gameState.starCount += GameState.FACEBOOK_SHARE_STARS;
                    changeStarCount(mApp.gameState.starCount);
                    mApp.gameState.save(GameActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to Facebook, ShareManager (Twitter) and VKontakte; each helper
        // decides whether the request code is its own.
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook
        ShareManager.getInstance().facebook.onActivityResult(requestCode, resultCode, data);

        // Twitter
        ShareManager.getInstance().onActivityResult(GameActivity.this, requestCode, resultCode, new ShareManager.ShareResult() {
            @Override
            public void onOk() {
                // Same one-time Twitter bonus as in prepareTwitterButton, for a share finished
                // through an activity result.
                if (!mApp.gameState.isTwitterShared) {
                    mApp.gameState.isTwitterShared = true;
                    mApp.gameState.starCount += GameState.TWITTER_SHARE_STARS;
                    changeStarCount(mApp.gameState.starCount);
                    mApp.gameState.save(GameActivity.this);
                }
            }
        });

        // VKontakte
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
	protected void onStart() {
		super.onStart();
		// Reloads the stored state on each return to the foreground so changes saved elsewhere are
		// picked up, then refreshes the picture zoom.
		mApp.gameState.load(this);
		mApp.imageManager.updateImageZoom();
	}

	@Override
	protected void onResume() {
		super.onResume();
        mAdView.resume();

        // Facebook
        ShareManager.getInstance().facebook.onResume();

        // VKontakte
        VKUIHelper.onResume(this);

		mApp.gameState.load(this);
		mApp.imageManager.updateImageZoom();
	}

    @Override
    protected void onPause() {
        // The ad view is paused before super.onPause; the state is saved on pause as well as on
        // stop and destroy, so progress survives if the process is killed.
        mAdView.pause();
        super.onPause();

        // Facebook
        ShareManager.getInstance().facebook.onPause();

        mApp.gameState.save(this);
		mApp.imageManager.updateImageZoom();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApp.gameState.save(this);
		mApp.imageManager.updateImageZoom();
	}

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before super.onDestroy; the last state is saved afterwards.
        mAdView.destroy();
        super.onDestroy();

        // Facebook
        ShareManager.getInstance().facebook.onDestroy();

        // VKontakte
        VKUIHelper.onDestroy(this);

        mApp.gameState.save(this);
		mApp.imageManager.updateImageZoom();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Game progress is persisted through GameState, not through the Bundle; only the Facebook
		// helper writes into the Bundle.
		mApp.gameState.save(this);

        // Facebook
        ShareManager.getInstance().facebook.onSaveInstanceState(savedInstanceState);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores from GameState's own storage rather than from the Bundle.
		mApp.gameState.load(this);
	}

    /**
     * Does nothing if no ad has finished loading; after a show it loads a new ad.
     */
    public void displayInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            createInterstitialAd();
        }
    }

    @SuppressLint("DefaultLocale")
	private void loadLevel(int levelNo) {
		mApp.gameState.levelNo = levelNo;
		String word = startLevel();
		String wordLetters = word.replaceAll(" ", "").toUpperCase();
		// The pool is built from the word's letters and stored in gameState.letters, so playLevel
		// can rebuild the same buttons later.
		char[] charLetters = mApp.lettersManager.createLetters(wordLetters.toCharArray());
		mApp.lettersManager.createButtons(charLetters);
		mApp.gameState.word = word;
		mApp.gameState.wordLetters = wordLetters;
		mApp.gameState.openWordLetters = wordLetters.replaceAll(".", "?");
		mApp.gameState.openWordTrueLetters = wordLetters.replaceAll(".", "?");
		mApp.gameState.letters = new String(charLetters);
	}

	/**
	 * Rebuilds a saved round: word slots and picture via startLevel, pool buttons from
	 * gameState.letters, then the placed letters and the colour of hint-opened ones.
	 */
	private void playLevel() {
		startLevel();
		mApp.lettersManager.createButtons(mApp.gameState.letters.toCharArray());
		openWordLetters();
		openWordTrueLetters();
	}

	/**
	 * Index is levelNo - 1, so level 1 reads levels[0]. Only an index inside the array loads
	 * images, labels the level button and builds the word slots; otherwise it returns null and
	 * builds nothing.
	 */
	private String startLevel() {
		String text = null;
		int level = mApp.gameState.levelNo - 1;
		String[] levels = getResources().getStringArray(R.array.levels);
		if (level >= 0 && level < levels.length) {
			mApp.imageManager.loadImages(mApp.gameState.levelNo);
			Button gameLevelButton = (Button)findViewById(R.id.game_level_button);
            gameLevelButton.setText(Integer.valueOf(mApp.gameState.levelNo).toString());
			text = levels[level];
			mApp.wordLettersManager.createButtons(text);
		}
		return text;
	}

	/**
	 * Takes the balance that would remain after a spend; a negative result shows the
	 * not-enough-stars popup and returns false, and zero is allowed.
	 */
	private boolean checkStarCount(int count) {
		boolean ret = true;
		if (count < 0) {
			PopupDialog dialog = new PopupDialog(GameActivity.this, R.layout.popup_no_enough_stars);
			dialog.show();
			ret = false;
		}
		return ret;
	}

	/**
	 * Sets the state value and the label together; mStarsButton must already be set by
	 * prepareGetStarsButton.
	 */
	private void changeStarCount(int count) {
		mApp.gameState.starCount = count;
		mStarsButton.setText(String.valueOf(count));
	}

	private void prepareAddLetterButton() {
		ImageButton addLetterButton = (ImageButton)findViewById(R.id.game_add_letter_button);
		addLetterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Affordability is checked before the confirm popup, but the stars are taken only
				// when OK is pressed, from the balance at that time.
				if (checkStarCount(mApp.gameState.starCount - GameState.ADD_LETTER_STARS)) {
                    PopupDialog.OnClickListener okButtonListener = new PopupDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // With every slot filled there is no letter to open, and no stars
                            // are taken.
                            if (mApp.wordLettersManager.getClosedLettersCount() == 0) {
                                return;
                            }
                            changeStarCount(mApp.gameState.starCount - GameState.ADD_LETTER_STARS);

                            // Collects the empty slots and picks one at random: Math.random() is
                            // in [0,1), so with 5 slots 0.99 * 5 = 4.95 truncates to index 4, the
                            // last one.
                            List<Button> wordLettersButtons = new ArrayList<Button>();
                            mApp.wordLettersManager.collectEmptyButtons(wordLettersButtons);

                            int buttonIndex = (int)(Math.random() * wordLettersButtons.size());
                            Button button = wordLettersButtons.get(buttonIndex);

							int index = mApp.wordLettersManager.getLetterIndexByButton(button);
                            // The true letter for the chosen slot comes from wordLetters at that
                            // slot's index.
                            char ch = mApp.gameState.wordLetters.charAt(index);

							Button letterButton = mApp.lettersManager.getButtonByChar(ch, null);
							// No pool button holds this letter, so every copy is already placed.
							// The loop finds a slot that shows the letter in a wrong position,
							// moves the letter into the chosen slot and clears that other slot.
							if (letterButton == null) {
								String oldWord = mApp.gameState.wordLetters;
								for (int i = 0; i < oldWord.length(); ++i) {
									Button wordLetterButton = mApp.wordLettersManager.getButtonByIndex(i);
									String c1 = wordLetterButton.getText().toString();
									String c2 = String.valueOf(oldWord.charAt(i));
									String c3 = String.valueOf(ch);
									if (c1.equals(c3) && !c1.equals(c2)) {
										button.setText(c3);
										button.setTextColor(getResources().getColor(R.color.game_true_word_letter_color));
										wordLetterButton.setText("");
										break;
									}
								}
							} else {
								// The pool button's wrapping layout is removed from its parent,
								// taking the letter out of the pool once it is opened in the slot.
								button.setText(Character.valueOf(ch).toString());
                                button.setTextColor(getResources().getColor(R.color.game_true_word_letter_color));
                                LinearLayout letterButtonLayout = (LinearLayout)letterButton.getParent();
								LinearLayout parentLayout = (LinearLayout)letterButtonLayout.getParent();
								parentLayout.removeView(letterButtonLayout);
							}

							mApp.imageManager.updateImageZoom();
							// The state strings are rebuilt from the managers so a save or restore
							// matches the screen; checkLevelComplete reads openWordLetters, so it
							// must be updated first.
							mApp.gameState.letters = new String(mApp.lettersManager.getLetters());
							mApp.gameState.openWordLetters = new String(mApp.wordLettersManager.getOpenedLetters());
							mApp.gameState.openWordTrueLetters = new String(mApp.wordLettersManager.getOpenedTrueLetters());
							checkLevelComplete();
						}
					};

					PopupDialog dialog = new PopupDialog(GameActivity.this, R.layout.popup_add_letter);
                    dialog.setOnClickListener(R.id.ok_button, okButtonListener);
					dialog.show();
				}
			}
		});
	}

	@SuppressLint("UseSparseArrays")
	private void prepareDeleteLettersButton() {
		ImageButton deleteLettersButton = (ImageButton)findViewById(R.id.game_delete_letters_button);
		deleteLettersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mApp.lettersManager.getLettersCount() == mApp.wordLettersManager.getClosedLettersCount()) {
					PopupDialog dialog = new PopupDialog(GameActivity.this, R.layout.popup_no_extra_letters);
					dialog.show();
				} else if (checkStarCount(mApp.gameState.starCount - GameState.DELETE_LETTERS_STARS)) {

                    PopupDialog.OnClickListener okButtonListener = new PopupDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            changeStarCount(mApp.gameState.starCount - GameState.DELETE_LETTERS_STARS);

                            String trueWord = mApp.gameState.wordLetters;
                            String wordLetters = mApp.gameState.openWordLetters;
                            String closedString = "";
                            HashMap<Integer, Character> clearedWordLetters = new HashMap<Integer, Character>();

                            // Walks the slots and, at each position that differs from the true
                            // word, notes a wrongly placed letter (not '?') by index, clears its
                            // slot, and appends the true letter to closedString, the letters still
                            // needed.
                            for (int i = 0; i < trueWord.length() && i < wordLetters.length(); ++i) {
                                char ch = wordLetters.charAt(i);
                                if (trueWord.charAt(i) != ch) {
                                    if (ch != '?') {
                                        Button wordLetterButton = mApp.wordLettersManager.getButtonByIndex(i);
                                        clearedWordLetters.put(i, ch);
                                        mApp.wordLettersManager.clearButton(wordLetterButton);
                                    }
                                    closedString += trueWord.charAt(i);
                                }
                            }

                            List<Character> closedLetters = new ArrayList<Character>();
                            for (char ch : closedString.toCharArray()) {
                                closedLetters.add(Character.valueOf(ch));
                            }

                            // Picks one distinct pool button per needed letter; passing the
                            // growing list to getButtonByChar excludes buttons already taken, so a
                            // word needing two 'A's gets two different buttons.
                            List<Button> deleteButtonsList = new ArrayList<Button>();
                            while (closedLetters.size() > 0) {
                                char ch = closedLetters.remove(0);
                                Button button = mApp.lettersManager.getButtonByChar(ch, deleteButtonsList);
                                deleteButtonsList.add(button);
                            }

                            // The chosen set is handed to removeButtons.
                            mApp.lettersManager.removeButtons(deleteButtonsList);

                            // Each cleared wrong letter goes back into its slot only if the pool
                            // still holds a button with that char after removeButtons; that pool
                            // button is then taken out of the pool.
                            Iterator<Map.Entry<Integer, Character>> iterator = clearedWordLetters.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Integer, Character> entry = iterator.next();
                                char ch = entry.getValue();
                                Button letterButton = mApp.lettersManager.getButtonByChar(ch, null);
                                if (letterButton != null) {
									int index = entry.getKey();
                                    Button wordLetterButton = mApp.wordLettersManager.getButtonByIndex(index);
                                    wordLetterButton.setText(Character.valueOf(ch).toString());

                                    LinearLayout letterButtonLayout = (LinearLayout)letterButton.getParent();
                                    LinearLayout parentLayout = (LinearLayout)letterButtonLayout.getParent();
                                    parentLayout.removeView(letterButtonLayout);
								}
							}

                            // Only letters and openWordLetters are synced here;
                            // openWordTrueLetters is left as it was.
                            mApp.imageManager.updateImageZoom();
                            mApp.gameState.letters = new String(mApp.lettersManager.getLetters());
                            mApp.gameState.openWordLetters = new String(mApp.wordLettersManager.getOpenedLetters());
                        }

					};

					PopupDialog dialog = new PopupDialog(GameActivity.this, R.layout.popup_delete_letters);
                    dialog.setOnClickListener(R.id.ok_button, okButtonListener);
                    dialog.show();
				}
			}
		});
	}

	@SuppressLint("UseSparseArrays")
	private void prepareHelpButton() {
		ImageButton helpButton = (ImageButton)findViewById(R.id.game_help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupDialog dialog = new PopupDialog(GameActivity.this, R.layout.popup_help);
                dialog.show();
            }
		});
	}

	private void prepareGetStarsButton() {
		// Also stores the star button that changeStarCount writes to, so this setup must come
		// before any star change.
		mStarsButton = (Button)findViewById(R.id.game_star_button);
		mStarsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                PopupDialog.OnClickListener onClickListener = new PopupDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Runs on the dialog's OK: shows the balance held in gameState and saves
                        // it.
                        changeStarCount(mApp.gameState.starCount);
                        mApp.gameState.save(GameActivity.this);
                    }
                };

                // The dialog receives gameState itself, so changes it makes to the star count land
                // in the shared state.
                PopupDialog.showGetStarsDialog(GameActivity.this, mApp.gameState, onClickListener);

				changeStarCount(mApp.gameState.starCount);
			}
		});
	}

	private void prepareFacebookButton() {
	    ImageButton button = (ImageButton) findViewById(R.id.game_facebook_button);
	    button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star bonus is granted in shareFacebook's callback; the picture zoom is
                // refreshed right after the click.
                shareFacebook();
                mApp.imageManager.updateImageZoom();
            }
        });
    }

    private void prepareTwitterButton() {
        ImageButton button = (ImageButton) findViewById(R.id.game_twitter_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bonus is granted once, guarded by isTwitterShared, and saved at once.
                ShareManager.getInstance().shareTwitter(GameActivity.this, new ShareManager.ShareResult() {
                    @Override
                    public void onOk() {
                       if (!mApp.gameState.isTwitterShared) {
                            mApp.gameState.isTwitterShared = true;
                            mApp.gameState.starCount += GameState.TWITTER_SHARE_STARS;
                            changeStarCount(mApp.gameState.starCount);
                            mApp.gameState.save(GameActivity.this);
                        }
                    }
                });
            }
        });
    }

    private void prepareVKButton() {
        ImageButton button = (ImageButton) findViewById(R.id.game_vk_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bonus is granted once, guarded by isVKShared, and saved at once.
                ShareManager.getInstance().shareVKontakte(GameActivity.this, new ShareManager.ShareResult() {
                    @Override
                    public void onOk() {
                        if (!mApp.gameState.isVKShared) {
                            mApp.gameState.isVKShared = true;
                            mApp.gameState.starCount += GameState.VK_SHARE_STARS;
                            changeStarCount(mApp.gameState.starCount);
                            mApp.gameState.save(GameActivity.this);
                        }
                    }
                });
            }
        });
    }

	/**
	 * Judges the word only when no slot is empty, comparing the true letters with openWordLetters
	 * position by position. So callers must sync gameState.openWordLetters first, and the state is
	 * saved after every judgement.
	 */
	public void checkLevelComplete() {
		List<Button> wordLettersButtons = new ArrayList<Button>();
		mApp.wordLettersManager.collectEmptyButtons(wordLettersButtons);

		if (wordLettersButtons.size() == 0) {
			boolean ok = true;

			String trueWord = mApp.gameState.wordLetters;
			String wordLetters = mApp.gameState.openWordLetters;
			for (int i = 0; i < trueWord.length() && i < wordLetters.length(); ++i) {
				if (trueWord.charAt(i) != wordLetters.charAt(i)) {
					ok = false;
					break;
				}
			}

			if (ok) {
				// A correct word adds the level reward before the popup is shown.
				changeStarCount(mApp.gameState.starCount + GameState.COMPLETE_LEVEL_STARS);

				String[] levels = getResources().getStringArray(R.array.levels);
				// levelNo equal to the array length means the last level was solved; this ends the
				// game instead of loading another level.
				if (mApp.gameState.levelNo == levels.length) {
					PopupDialog dialog = new PopupDialog(this, R.layout.popup_complete_game);
                    dialog.setOnCreateListener(new PopupDialog.OnCreateListener() {
                        @Override
                        public void onCreate(Dialog dialog) {
                            String[] messages = getResources().getStringArray(R.array.complete_game_messages);
                            // Picks a random message: for an array of 5, the index runs from 0 to
                            // 4, as in the slot pick above.
                            int messageIndex = (int) (Math.random() * messages.length);

                            TextView title = (TextView) dialog.findViewById(R.id.complete_game_title);
                            title.setText(messages[messageIndex]);
                        }
                    });

                    dialog.setOnClickListener(R.id.ok_button, new PopupDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Completion is flagged and saved before the activity closes.
                            mApp.gameState.isGameComplete = true;
                            mApp.gameState.save(GameActivity.this);
                            GameActivity.this.finish();
                        }
                    });

                    dialog.show();
				} else {
					PopupDialog dialog = new PopupDialog(this, R.layout.popup_complete_level);
                    dialog.setOnClickListener(R.id.ok_button, new PopupDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Shows an interstitial after every fourth level: finishing level 8
                            // gives 8 % 4 == 0, so an ad may show before loadLevel(9); finishing
                            // level 9 gives no ad.
                            if (mApp.gameState.levelNo % 4 == 0) {
                                displayInterstitialAd();
                            }

                            loadLevel(mApp.gameState.levelNo + 1);
                        }
                    });
                    dialog.setOnCreateListener(new PopupDialog.OnCreateListener() {
						@Override
						public void onCreate(Dialog dialog) {
							String[] messages = getResources().getStringArray(R.array.complete_level_messages);
							int messageIndex = (int) (Math.random() * messages.length);

                            TextView message = (TextView) dialog.findViewById(R.id.title_text);
                            message.setText(messages[messageIndex]);

                            TextView word = (TextView) dialog.findViewById(R.id.word_text);
							word.setText(mApp.gameState.word);
						}
					});
					dialog.show();
				}
			} else {
				// All slots are filled but the word is wrong; OK clears the placed letters so the
				// player can try again.
				PopupDialog dialog = new PopupDialog(this, R.layout.popup_fail_level);
                dialog.setOnClickListener(R.id.ok_button, new PopupDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        mApp.wordLettersManager.clearLetters();
                        mApp.imageManager.updateImageZoom();
                    }
                });
                dialog.show();
            }
			mApp.gameState.save(this);
		}
	}

	private void prepareBackButton() {
		ImageButton backButton = (ImageButton)findViewById(R.id.game_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Writes the saved placed letters back into their slots: '?' stays empty, and a missing slot
	 * button is skipped.
	 */
	private void openWordLetters() {
		String openLetters = mApp.gameState.openWordLetters;
		if (!openLetters.isEmpty()) {
			for (int i = 0; i < openLetters.length(); ++i) {
				char ch = openLetters.charAt(i);
				if (ch != '?') {
					Button wordLetterButton = mApp.wordLettersManager.getButtonByIndex(i);
					if (wordLetterButton != null)
						wordLetterButton.setText(String.valueOf(ch));
				}
			}
		}
	}

	/**
	 * Colours the slots opened by the add-letter hint, which are the non-'?' positions of
	 * openWordTrueLetters.
	 */
	private void openWordTrueLetters() {
		String openTrueLetters = mApp.gameState.openWordTrueLetters;
		if (!openTrueLetters.isEmpty()) {
			for (int i = 0; i < openTrueLetters.length(); ++i) {
				char ch = openTrueLetters.charAt(i);
				if (ch != '?') {
					Button wordLetterButton = mApp.wordLettersManager.getButtonByIndex(i);
					if (wordLetterButton != null)
						wordLetterButton.setTextColor(getResources().getColor(R.color.game_true_word_letter_color));
				}
			}
		}
	}
}
