/*
 * Shared UI helpers: dp-to-pixel conversion, Glide image loading with one placeholder for loading
 * and errors, and three dialogs. CustomDialog builds a title, a message and a row of equal-width
 * buttons from a layout. CustomProgressDialog keeps a single progress dialog through a static
 * instance that every caller shares. CustomExpandImageDialog shows one image, at least 300dp
 * square, that closes on tap.
 */
package com.belvidex.gaiasportcenter.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belvidex.gaiasportcenter.R;

import java.util.ArrayList;

public class LayoutUtilities {

    public static int dp2px(Context context, int dp) {
        // Multiplies by the screen density and rounds to the nearest pixel: 4dp at density 1.5
        // gives 6, and 3dp at 1.5 gives 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows placeholder while the image loads and when it can't be had.
     */
    public static void loadImageWithGlide(Context context, int placeholder, String url, ImageView imageView, RequestOptions options) {
        // The same drawable serves as placeholder and error image, so a failed load looks the same
        // as one still loading.
        Glide.with(context).load(url).apply(options.placeholder(placeholder).error(placeholder)).into(imageView);
    }

    /**
     * A title, a message and a row of buttons. A button with no listener closes the dialog.
     */
    public static class CustomDialog {

        private Activity activity;
        private Dialog dialog;
        private LinearLayout buttons;

        public CustomDialog(Activity activity, String title, String message) {
            // No buttons are passed here; callers add them with setNegativeLabel.
            this(activity, title, message, null, null, null, null);
        }

        public CustomDialog(Activity activity, String title, String message, String positiveLabel, String negativeLabel,
                            View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
            // Passes icon 0 and empty button lists, so only the positive and negative buttons are
            // added, and only when they have labels.
            _construct(activity, title, message, positiveLabel, negativeLabel, positiveListener, negativeListener, 0,
                    new ArrayList<String>(), new ArrayList<Integer>(), new ArrayList<View.OnClickListener>());
        }

        /**
         * Builds the dialog anew. buttonTitles, buttonBackgrounds and onClickListeners run in
         * parallel, a button for each index, after the positive and negative ones. An icon of 0
         * shows none.
         */
        public void _construct(Activity activity, String title, String message, String positiveLabel, String negativeLabel,
                               View.OnClickListener positiveListener, View.OnClickListener negativeListener, int icon,
                               ArrayList<String> buttonTitles, ArrayList<Integer> buttonBackgrounds,
                               ArrayList<View.OnClickListener> onClickListeners) {
            this.activity = activity;
            dialog = new Dialog(activity);
            // The window's title bar is removed; the title goes in the layout's own text view
            // instead.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            ((TextView) dialog.findViewById(R.id.textViewDialogTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.textViewDialogMessage)).setText(message);
            if (icon != 0) {
                ImageView imageViewIcon = dialog.findViewById(R.id.imageViewDialogIcon);
                imageViewIcon.setImageResource(icon);
                imageViewIcon.setVisibility(View.VISIBLE);
            }
            // Buttons go left to right in call order: positive, negative, then the extra ones,
            // then any added later with setNegativeLabel.
            buttons = dialog.findViewById(R.id.linearLayoutDialogButtons);
            if (positiveLabel != null) {
                addButton(positiveLabel, R.drawable.solid_button_background_black, positiveListener);
            }
            if (negativeLabel != null) {
                addButton(negativeLabel, R.drawable.solid_button_background_black, negativeListener);
            }
            // The background and listener lists must be at least as long as buttonTitles, or
            // get(i) throws.
            for (int i = 0; i < buttonTitles.size(); i++) {
                addButton(buttonTitles.get(i), buttonBackgrounds.get(i), onClickListeners.get(i));
            }
        }

        private void addButton(String label, int background, View.OnClickListener listener) {
            Button button = new Button(activity);
            button.setText(label);
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(background);
            // A null listener becomes one that dismisses the dialog, so every button does
            // something.
            button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                }
            });
            // Width 0 with weight 1 splits the row evenly: two buttons each take half, less their
            // 4dp side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp2px(activity, 4), 0, dp2px(activity, 4), 0);
            buttons.addView(button, params);
        }

        public CustomDialog setNegativeLabel(String label, View.OnClickListener listener) {
            // Appends a button after all those built so far, whatever its label, and returns this
            // so the call chains into showDialog.
            addButton(label, R.drawable.solid_button_background_black, listener);
            return this;
        }

        public void showDialog() {
            dialog.show();
        }

        public void hideDialog() {
            dialog.dismiss();
        }
    }

    /**
     * One progress dialog for the whole app: showing it again replaces the one before.
     */
    public static class CustomProgressDialog {

        /**
         * Shared by every caller, so a showProgress from any screen replaces the dialog another
         * screen showed.
         */
        private static CustomProgressDialog instance;
        private ProgressDialog progressDialog;

        public static CustomProgressDialog getInstance() {
            if (instance == null) {
                instance = new CustomProgressDialog();
            }
            return instance;
        }

        public void showProgress(Activity activity, String message, boolean cancelable) {
            // Dismisses any dialog still showing first, so two never stack.
            hideProgress();
            // Indeterminate and untitled; the cancelable flag decides whether the user can dismiss
            // it.
            progressDialog = ProgressDialog.show(activity, null, message, true, cancelable);
        }

        public void hideProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Nulled so that a later hide does nothing.
                progressDialog = null;
            }
        }
    }

    /**
     * An image large, or its placeholder when it can't be had. A tap closes it.
     */
    public static class CustomExpandImageDialog {

        private final Dialog dialog;

        public CustomExpandImageDialog(Activity activity, String url, String title, int placeholder) {
            dialog = new Dialog(activity);
            // An empty title drops the title bar instead of showing a blank one.
            if (title.isEmpty()) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                dialog.setTitle(title);
            }
            ImageView imageView = new ImageView(activity);
            imageView.setId(R.id.imageViewExpanded);
            // Keeps the dialog at least 300dp each way, also while the image is still loading.
            imageView.setMinimumWidth(dp2px(activity, 300));
            imageView.setMinimumHeight(dp2px(activity, 300));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(imageView);
            // fitCenter scales the image to fit inside the view, keeping its proportions.
            loadImageWithGlide(activity, placeholder, url, imageView, new RequestOptions().fitCenter());
        }

        public void showDialog() {
            dialog.show();
        }
    }
}
