package com.elvalio.itelmobiledialer.afilechooser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user choose a file with the system picker and returns its Uri (data.getData()) to the
 * caller with RESULT_OK, or RESULT_CANCELED.
 */
public class FileChooserActivity extends Activity {
    /**
     * The request code that identifies this activity's own picker result in onActivityResult.
     */
    private static final int REQUEST_CHOOSE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the picker is already open.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // When no app can handle the chooser, the catch below returns RESULT_CANCELED at once.
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CHOOSE);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes go only to super, and the activity stays open.
        if (requestCode == REQUEST_CHOOSE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // The read-grant flag hands this activity's access to the Uri on to the caller.
                setResult(RESULT_OK, new Intent().setData(data.getData())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
