/*
 * Non-cancelable dialog that inflates a given layout and sends button clicks to callbacks keyed by
 * view id, dismissing itself after any wired button is pressed. Callbacks must be registered with
 * setOnClickListener before show. This is because onCreate attaches the click handler only to
 * ok_button, cancel_button and the ids registered at that moment. A static builder opens the
 * get-stars dialog, whose buttons grant a daily bonus or one-time share rewards by changing the
 * passed GameState. It labels each button with the stars it would still give.
 */
package com.calvonia.guesstheanimal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PopupDialog extends Dialog implements View.OnClickListener {

    public interface OnClickListener {
        public void onClick();
    }

    public interface OnCreateListener {
        public void onCreate(Dialog dialog);
    }

    private int mLayoutID = 0;
    private OnCreateListener mOnCreateListener = null;
    /**
     * Maps a button view id to its callback; ok and cancel buttons without an entry still dismiss
     * the dialog.
     */
    private HashMap<Integer, OnClickListener> mOnClickListeners = null;

    @SuppressLint("UseSparseArrays")
    public PopupDialog(Context context, int layoutID) {
        super(context);

        // Back presses cannot close it, so the user has to press a button.
        setCancelable(false);

        mLayoutID = layoutID;
        mOnClickListeners = new HashMap<Integer, OnClickListener>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mLayoutID);

        final Button okButton = (Button) findViewById(R.id.ok_button);
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        // Clears the default dialog window background so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The create hook runs after the layout is set, so it can find and adjust views.
        if (mOnCreateListener != null) {
            mOnCreateListener.onCreate(this);
        }

        Iterator<Map.Entry<Integer, OnClickListener>> onClickListenersIterator =
                mOnClickListeners.entrySet().iterator();

        while (onClickListenersIterator.hasNext()) {

            Map.Entry<Integer, OnClickListener> entry = onClickListenersIterator.next();
            // Ids whose view is absent from this layout are skipped without error.
            final Button button = (Button) findViewById(entry.getKey());

            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * The callback runs before dismiss, so it can open another dialog, as the day-bonus handler
     * does. Every wired button dismisses this dialog, even one without a callback.
     */
    @Override
    public void onClick(View v) {

        if (mOnClickListeners.containsKey(v.getId())) {
            OnClickListener listener = mOnClickListeners.get(v.getId());
            listener.onClick();
        }

        dismiss();
    } // onClick

    public void setOnCreateListener(OnCreateListener listener) {
        mOnCreateListener = listener;
    }

    /**
     * Passing null removes the callback for that id; a later call for the same id replaces the
     * earlier one.
     */
    public void setOnClickListener(int buttonID, OnClickListener listener) {
        if (listener != null) {
            mOnClickListeners.put(buttonID, listener);
        } else {
            mOnClickListeners.remove(buttonID);
        }
    }

    /**
     * Formats the template with one argument: a newline followed by "+N" for a positive star
     * count, or just a newline otherwise. For example, starCount 5 gives a newline and "+5", while
     * 0 or a negative count gives a bare newline, so a used share shows no reward.
     */
    @SuppressLint("DefaultLocale")
    public static String buildButtonText(Context context, int buttonTextID, int starCount) {

        final String buttonTextTemplate = context.getString(buttonTextID);
        String actionStars;

        if (starCount > 0) {
            actionStars = String.format("\n+%d", starCount);
        } else {
            actionStars = "\n";
        }

        return String.format(buttonTextTemplate, actionStars);
    }

    /**
     * The share handlers cast context to Activity, so callers must pass an Activity.
     */
    public static void showGetStarsDialog(
            final Context context,
            final GameState gameState,
            final OnClickListener onClickListener) {

        PopupDialog dialog = new PopupDialog(context, R.layout.popup_get_stars);

        dialog.setOnClickListener(R.id.day_bonus_button, new PopupDialog.OnClickListener() {
            @Override
            public void onClick() {

                final Date date = new Date();

                // The bonus is allowed once 86,400,000 ms, that is 24 hours, have passed since
                // dayBonusDate. A claim 23 hours after the last one shows popup_day_bonus_exists
                // and changes nothing.
                if (date.getTime() - gameState.dayBonusDate.getTime() < 86400000) {
                    PopupDialog dialog = new PopupDialog(context, R.layout.popup_day_bonus_exists);
                    dialog.show();

                } else {
                    gameState.dayBonusDate = date;
                    gameState.starCount += GameState.DAY_BONUS_STARS;

                    onClickListener.onClick();
                }
            }
        });

        dialog.setOnClickListener(R.id.share_facebook_button, new PopupDialog.OnClickListener() {
            @Override
            public void onClick() {
                final Activity activity = (Activity)context;

                ShareManager.getInstance().shareFacebook(activity, new ShareManager.ShareResult() {
                    @Override
                    public void onOk() {
                        // Stars are added only on the first successful Facebook share, but
                        // onClickListener is called on every successful share.
                        if (!gameState.isFacebookShared) {
                            gameState.isFacebookShared = true;
                            gameState.starCount += GameState.FACEBOOK_SHARE_STARS;
                        }

                        onClickListener.onClick();
                    }
                });
            }
        });

        dialog.setOnClickListener(R.id.share_twitter_button, new PopupDialog.OnClickListener() {
            @Override
            public void onClick() {
                final Activity activity = (Activity)context;

                ShareManager.getInstance().shareTwitter(activity, new ShareManager.ShareResult() {
                    @Override
                    public void onOk() {
                        // Twitter and VK rewards are likewise one-time, and these branches do not
                        // call onClickListener.
                        if (!gameState.isTwitterShared) {
                            gameState.isTwitterShared = true;
                            gameState.starCount += GameState.TWITTER_SHARE_STARS;
                        }
                    }
                });
            }
        });

        dialog.setOnClickListener(R.id.share_vk_button, new PopupDialog.OnClickListener() {
            @Override
            public void onClick() {
                final Activity activity = (Activity)context;

                ShareManager.getInstance().shareVKontakte(activity, new ShareManager.ShareResult() {
                    @Override
                    public void onOk() {
                        if (!gameState.isVKShared) {
                            gameState.isVKShared = true;
                            gameState.starCount += GameState.VK_SHARE_STARS;
                        }
                    }
                });
            }
        });


        // show creates the dialog and inflates its layout, so the buttons can only be found after
        // this call. Labels reflect the state when the dialog opens and are not refreshed
        // afterwards.
        dialog.show();

        final String dayBonusText = buildButtonText(context, R.string.day_bonus_text, GameState.DAY_BONUS_STARS);
        final Button dayBonusButton = (Button) dialog.findViewById(R.id.day_bonus_button);
        dayBonusButton.setText(dayBonusText);

        final Button facebookShareButton = (Button) dialog.findViewById(R.id.share_facebook_button);

        // A share that was already rewarded passes 0 stars, so its label drops the +N suffix.
        final String facebookShareText =
                buildButtonText(context, R.string.share_facebook_text, gameState.isFacebookShared ? 0 : GameState.FACEBOOK_SHARE_STARS);

        facebookShareButton.setText(facebookShareText);

        final Button twitterShareButton = (Button) dialog.findViewById(R.id.share_twitter_button);

        final String twitterShareText =
                buildButtonText(context, R.string.share_twitter_text, gameState.isTwitterShared ? 0 : GameState.TWITTER_SHARE_STARS);

        twitterShareButton.setText(twitterShareText);

        final Button vkontakteShareButton = (Button) dialog.findViewById(R.id.share_vk_button);

        final String vkontakteShareText =
                buildButtonText(context, R.string.share_vk_text, gameState.isVKShared ? 0 : GameState.VK_SHARE_STARS);

        vkontakteShareButton.setText(vkontakteShareText);
    }
}
