/*
 * Turns a call-failure kind into one dialog and keeps it on screen while the activity lives.
 * onCreate reads the kind and the optional text from the starting intent. For that kind it picks a
 * message, an error or warning style, and a listener pair for the button and for Back, then builds
 * the dialog through DialogProvider's builder. onDestroy takes the dialog down if it is still
 * showing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Shows why a call failed. DialerService starts it with the failure in KEY_DIALOG_TYPE and, for
 * ERROR_REASON, the switch's text in KEY_DIALOG_MESSAGE. Its button, link and Back all close it.
 */
public class DialogActivity extends Activity {

    /**
     * Extra keys: the type is read as a Serializable DialogType and the message as a plain string.
     */
    public static final String KEY_DIALOG_TYPE = "KEY_DIALOG_TYPE";
    public static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";

    public enum DialogType {
        FORBIDDEN, INVALID_NUMBER, TIME_OUT, TEMPORARILY_NOT_AVAILABLE, BUSY, SERVICE_UNAVAILABLE,
        CALL_LIMIT_EXCEED, INSUFFICIENT_BALANCE, LIMITED_CONNECTIVITY, ERROR_REASON, DESTINATION_NOT_ALLOWED
    }

    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Object type = getIntent().getSerializableExtra(KEY_DIALOG_TYPE);
        // A missing extra, or one that is not a DialogType, is shown as ERROR_REASON, with the
        // sent text or the unknown-failure text.
        DialogType dialogType = type instanceof DialogType ? (DialogType) type : DialogType.ERROR_REASON;
        String reason = getIntent().getStringExtra(KEY_DIALOG_MESSAGE);
        // The text is trimmed first, so quotes next to spaces still sit at an end. One quote is
        // removed from each end, so ' "No route" ' becomes No route.
        if (reason != null) {
            // The switch quotes its Reason text (text="...").
            reason = reason.trim().replaceAll("^\"|\"$", "");
        }

        DialogProvider.Builder builder = DialogProvider.builder(this);
        builder.title = getString(R.string.call_failed_title);
        builder.positiveButtonText = getString(R.string.ok_button);
        // Error is the default style; the time-out, temporarily-not-available, busy and
        // limited-connectivity cases switch to warning.
        builder.dialogType = DialogProvider.DialogType.ERROR;

        switch (dialogType) {
            // Only this case adds a link, handled by MarketLinkClickListener, beside the OK
            // button.
            case FORBIDDEN:
                builder.message = getString(R.string.call_failed_forbidden);
                builder.linkText = getString(R.string.call_failed_update_link);
                builder.linkOCL = new MarketLinkClickListener(this);
                builder.posButtonOCL = new DialogTapOkListener(this);
                builder.cancelOCL = new DialogBackFinisher(this);
                break;
            case INVALID_NUMBER:
                builder.message = getString(R.string.call_failed_invalid_number);
                builder.posButtonOCL = new DialogClickCloser(this);
                builder.cancelOCL = new DialogCancelCloser(this);
                break;
            case TIME_OUT:
                builder.dialogType = DialogProvider.DialogType.WARNING;
                builder.message = getString(R.string.call_failed_time_out);
                builder.posButtonOCL = new DialogClickFinisher(this);
                builder.cancelOCL = new DialogCancelFinisher(this);
                break;
            case TEMPORARILY_NOT_AVAILABLE:
                builder.dialogType = DialogProvider.DialogType.WARNING;
                builder.message = getString(R.string.call_failed_temporarily_not_available);
                builder.posButtonOCL = new DialogTapCloseListener(this);
                builder.cancelOCL = new DialogCancelCloseListener(this);
                break;
            case BUSY:
                builder.dialogType = DialogProvider.DialogType.WARNING;
                builder.message = getString(R.string.call_failed_busy);
                builder.posButtonOCL = new DialogTapDoneListener(this);
                builder.cancelOCL = new DialogCancelDoneListener(this);
                break;
            case SERVICE_UNAVAILABLE:
                builder.message = getString(R.string.call_failed_service_unavailable);
                builder.posButtonOCL = new DialogTapEndListener(this);
                builder.cancelOCL = new DialogCancelEndListener(this);
                break;
            case CALL_LIMIT_EXCEED:
                builder.message = getString(R.string.call_failed_call_limit_exceed);
                builder.posButtonOCL = new DialogTapExitListener(this);
                builder.cancelOCL = new DialogCancelExitListener(this);
                break;
            case INSUFFICIENT_BALANCE:
                builder.message = getString(R.string.call_failed_insufficient_balance);
                builder.posButtonOCL = new DialogTapQuitListener(this);
                builder.cancelOCL = new DialogCancelQuitListener(this);
                break;
            case LIMITED_CONNECTIVITY:
                builder.dialogType = DialogProvider.DialogType.WARNING;
                builder.message = getString(R.string.call_failed_limited_connectivity);
                builder.posButtonOCL = new DialogTapStopListener(this);
                builder.cancelOCL = new DialogCancelStopListener(this);
                break;
            case DESTINATION_NOT_ALLOWED:
                builder.message = getString(R.string.call_failed_destination_not_allowed);
                builder.posButtonOCL = new DialogDismissAndFinishListener(this);
                builder.cancelOCL = new DialogCancelFinisher(this);
                break;
            case ERROR_REASON:
            default:
                // A reason that is empty after trimming and stripping gives the unknown-failure
                // text.
                builder.message = reason != null && reason.length() > 0 ? reason : getString(R.string.call_failed_unknown);
                builder.posButtonOCL = new DialogTapFinisher(this);
                builder.cancelOCL = new DialogBackFinisher(this);
                break;
        }
        // Touches outside the dialog do not close it, so only the button or Back can, through the
        // listeners set above.
        builder.canceledOnTouchOutside = false;

        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // A dialog still attached when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
