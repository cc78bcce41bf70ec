/*
 * Builds a styled alert dialog from a fixed layout. Callers get a Builder from builder(), fill its
 * package-visible fields, and then call create(), which applies those fields to the inflated views
 * and returns the dialog without showing it. The dialog type picks the icon and the title colour,
 * and the presence of each listener decides which button and link are shown and what they do.
 * Settings are read only at create() time, so changes made to the Builder afterwards do not affect
 * a dialog that was already built.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.mobiledialer.inaani.R;

public class DialogProvider {

    // Return a builder instance to the caller
    public static Builder builder(Activity parent) {
        return new Builder(parent);
    }

    // This enum is used for changing the content according to the Dialog type
    public enum DialogType {
        ERROR, WARNING, GREEN
    }

    // Holds the dialog settings and builds the dialog from them
    public static class Builder {

        /**
         * The activity that the dialog is built on and that supplies the resources; without it,
         * create() builds nothing.
         */
        private Activity parent;

        /**
         * Title and message default to empty strings, so an unset title shows blank text unless
         * showTitle hides the view.
         */
        String title = "", message = "";
        /**
         * Null or blank link text hides the link view in create().
         */
        String linkText = null;
        View.OnClickListener linkOCL = null;
        View.OnClickListener posButtonOCL = null;
        View.OnClickListener negButtonOCL = null;
        DialogInterface.OnCancelListener cancelOCL = null;

        /**
         * Empty texts keep whatever labels the layout already gives the two buttons.
         */
        String positiveButtonText = "";
        String negativeButtonText = "";
        DialogType dialogType = DialogType.WARNING;

        /**
         * All three default to true: the dialog can be cancelled, including by a touch outside it,
         * and the title is shown.
         */
        boolean cancelable = true;
        boolean showTitle = true;
        boolean canceledOnTouchOutside = true;

        private Builder(Activity parent) {
            this.parent = parent;
        }

        public Dialog create() {

            // Building the basic the Dialog
            if (parent == null) {
                return null;
            }
            final Dialog dialog = new Dialog(parent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.airtel_ok_dialog_layout);

            // The dialog window takes 90 percent of the screen width; for example, 1080 pixels
            // gives 972.0, which is cast to 972 for the layout width.
            int width = parent.getResources().getDisplayMetrics().widthPixels;
            double widthFraction = (double) width * 0.90;
            Window window = dialog.getWindow();
            window.setLayout((int) widthFraction, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);

            // These flags are applied before the views are set up, and cancelOCL, if set, runs
            // when either kind of cancellation happens.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            ImageView icon = (ImageView) dialog.findViewById(R.id.ivDialogIcon);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvDialogMessage);
            TextView tvLink = (TextView) dialog.findViewById(R.id.tvDialogLink);
            Button bDialogOk = (Button) dialog.findViewById(R.id.bDialogOk);
            Button bDialogCancel = (Button) dialog.findViewById(R.id.bDialogCancel);

            // TextUtils.isEmpty treats null and "" the same way, so either value keeps the
            // layout's default label.
            if (!TextUtils.isEmpty(positiveButtonText))
                bDialogOk.setText(positiveButtonText);
            if (!TextUtils.isEmpty(negativeButtonText))
                bDialogCancel.setText(negativeButtonText);

            // A null dialogType matches none of the three branches and reaches the else branch,
            // where resource 0 clears the icon and the title keeps its layout colour.
            if (dialogType == DialogType.WARNING) {
                icon.setImageResource(R.drawable.ic_dialog_warning);
                tvTitle.setTextColor(ContextCompat.getColor(parent, R.color.dialogYellow));
            } else if (dialogType == DialogType.ERROR) {
                icon.setImageResource(R.drawable.ic_dialog_not_allowed);
                tvTitle.setTextColor(ContextCompat.getColor(parent, R.color.appRed));
            } else if (dialogType == DialogType.GREEN) {
                icon.setImageResource(R.drawable.ic_dialog_success);
                tvTitle.setTextColor(ContextCompat.getColor(parent, R.color.appGreen));
            } else {
                icon.setImageResource(0);
            }

            tvTitle.setText(title);
            tvMessage.setText(message);


            // Text made only of spaces counts as blank; otherwise an UnderlineSpan covers the
            // whole string, so a link of "More" is underlined from index 0 to 4.
            if (linkText != null && !linkText.trim().equals("")) {
                SpannableString spanString = new SpannableString(linkText);
                spanString.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
                tvLink.setText(spanString);
            } else tvLink.setVisibility(View.GONE);

            // The listener is attached even when the link view was hidden above; it simply cannot
            // be tapped then.
            if (linkOCL != null) {
                tvLink.setOnClickListener(linkOCL);
            }

            // With no positive listener, the OK button just dismisses the dialog. A custom
            // listener replaces that, so it has to dismiss the dialog itself if it should close.
            if (posButtonOCL == null)
                bDialogOk.setOnClickListener(new DialogDismissClickListener(dialog));
            else
                bDialogOk.setOnClickListener(posButtonOCL);

            // The negative button appears only when a listener for it is supplied; otherwise it is
            // removed from the layout.
            if (negButtonOCL == null)
                bDialogCancel.setVisibility(View.GONE);
            else {
                bDialogCancel.setVisibility(View.VISIBLE);
                bDialogCancel.setOnClickListener(negButtonOCL);
            }

            if (cancelOCL != null)
                dialog.setOnCancelListener(cancelOCL);

            // Hiding the title after its text is set leaves the text in place but removes the view
            // from the layout.
            if (!showTitle)
                tvTitle.setVisibility(View.GONE);

            // The dialog is returned unshown; the caller decides when to call show().
            return dialog;
        }
    }
}
