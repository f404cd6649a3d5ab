/*
 * Stand-in for the Facebook SDK 3.x WebDialog with its feed dialog builder: a plain dialog built in
 * code that shows the post's name, description and link with "Post" and "Cancel" buttons.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private final Bundle mParams;
        private OnCompleteListener mListener = null;

        /**
         * The session is ignored here; the SDK feed dialog takes the app ID and access token from
         * it.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            mContext = context;
            mParams = (params != null) ? params : new Bundle();
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mParams, mListener);
        }
    }

    private static int sPostCount = 0;

    private final OnCompleteListener mListener;

    private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        super(context);
        mListener = listener;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String key : new String[] { "name", "description", "link" }) {
            TextView text = new TextView(context);
            text.setText(params.getString(key, ""));
            layout.addView(text);
        }

        addButton(layout, "Post", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle values = new Bundle();
                // The post_id is a static counter shared by all dialogs, "1" for the first post in
                // the process, rather than the id Facebook returns for the post.
                values.putString("post_id", String.valueOf(++sPostCount));
                complete(values, null);
            }
        });
        addButton(layout, "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete(null, new FacebookOperationCanceledException("The feed dialog was cancelled"));
            }
        });

        setContentView(layout);
    }

    private static void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(layout.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    private void complete(Bundle values, FacebookException error) {
        dismiss();
        if( mListener != null ) {
            mListener.onComplete(values, error);
        }
    }
}
