package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Long-press menu of a chat message: copy its text, or forward it to a contact. Forwarding only
 * sets SendMessageActivity.pendingContactPick; the contact picker is opened by the activity's
 * onDismiss, once this popup has closed. The message is read from SendMessageActivity's statics,
 * which the long-press handler sets.
 */
public class OptionsPopup extends PopupWindow {

    final SendMessageActivity activity;

    public OptionsPopup(SendMessageActivity activity) {
        // The last argument makes the popup focusable, so Back closes it.
        super(LayoutInflater.from(activity).inflate(R.layout.ims_options_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        setOutsideTouchable(true);
        // A background drawable is set so that touches outside close the popup. The white is
        // opaque.
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));

        TextView copy = (TextView) getContentView().findViewById(R.id.option_copy);
        TextView forward = (TextView) getContentView().findViewById(R.id.option_forward);

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelectedMessage();
                dismiss();
            }
        });
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss, since closing the popup is what leads to the
                // picker opening.
                SendMessageActivity.pendingContactPick = true;
                dismiss();
            }
        });
    }

    /**
     * A file message is copied as its "[file]:" text, which sendText sends as that file again.
     */
    void copySelectedMessage() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // When no message is selected or there is no clipboard service, nothing is copied and no
        // toast shows.
        if (clipboard != null && SendMessageActivity.selectedMessage != null) {
            // "message" is the clip's label; the clip text is the selected message.
            clipboard.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.selectedMessage));
            Toast.makeText(activity, R.string.message_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
