// A small stand-in for the Snacky library (de.mateware.snacky), written for this project because
// the original library is not available here. It only has the members the app calls, and it is
// built on material 1.0.0's Snackbar.
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class Snacky {

    /** Same values as the Snackbar durations. */
    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private static final int COLOR_ERROR = Color.parseColor("#D32F2F");
    private static final int COLOR_SUCCESS = Color.parseColor("#388E3C");
    // A deep orange, dark enough for white text to stay readable.
    private static final int COLOR_WARNING = Color.parseColor("#E65100");
    private static final int COLOR_TEXT = Color.WHITE;

    private Snacky() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private View view;
        private Activity activity;
        private CharSequence text = "";
        private int textResId;
        private CharSequence actionText = "";
        private int actionTextResId;
        private View.OnClickListener actionClickListener;
        private int duration = LENGTH_SHORT;

        private Builder() {
        }

        /** The snackbar is shown for this view; it takes precedence over setActivity. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** The snackbar is shown in the activity's content view (android.R.id.content). */
        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            this.textResId = 0;
            return this;
        }

        public Builder setText(int textResId) {
            this.textResId = textResId;
            this.text = null;
            return this;
        }

        /** An empty action text adds no action. */
        public Builder setActionText(CharSequence actionText) {
            this.actionText = actionText;
            this.actionTextResId = 0;
            return this;
        }

        public Builder setActionText(int actionTextResId) {
            this.actionTextResId = actionTextResId;
            this.actionText = null;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener actionClickListener) {
            this.actionClickListener = actionClickListener;
            return this;
        }

        /** One of LENGTH_INDEFINITE, LENGTH_SHORT, LENGTH_LONG, or a time in milliseconds. */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * The builder finishes only through error, success or warning here, whereas Snacky's own
         * builder also offers info and build.
         */
        public Snackbar error() {
            return make(COLOR_ERROR);
        }

        public Snackbar success() {
            return make(COLOR_SUCCESS);
        }

        public Snackbar warning() {
            return make(COLOR_WARNING);
        }

        private View targetView() {
            if (view != null) {
                return view;
            }
            if (activity != null) {
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    return content;
                }
                return activity.getWindow().getDecorView();
            }
            throw new IllegalStateException("Snacky needs a View or an Activity: call setView or setActivity first");
        }

        private Snackbar make(int backgroundColor) {
            View target = targetView();
            CharSequence message = textResId != 0 ? target.getContext().getText(textResId) : text;
            CharSequence action = actionTextResId != 0 ? target.getContext().getText(actionTextResId) : actionText;

            Snackbar snackbar = Snackbar.make(target, message == null ? "" : message, duration);
            if (!TextUtils.isEmpty(action)) {
                View.OnClickListener listener = actionClickListener;
                if (listener == null) {
                    // Snackbar hides an action without a listener; a tap just closes the snackbar.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    };
                }
                snackbar.setAction(action, listener);
                snackbar.setActionTextColor(COLOR_TEXT);
            }

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(backgroundColor);
            TextView messageView = findMessageView(snackbarView);
            if (messageView != null) {
                messageView.setTextColor(COLOR_TEXT);
                messageView.setMaxLines(Integer.MAX_VALUE);
            }
            return snackbar;
        }

        private static TextView findMessageView(View snackbarView) {
            if (snackbarView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) snackbarView;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof SnackbarContentLayout) {
                        return ((SnackbarContentLayout) child).getMessageView();
                    }
                }
            }
            return null;
        }
    }
}
