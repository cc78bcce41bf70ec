package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dialpad's number field: it keeps its cursor and selection for editing but never shows the soft
 * keyboard, because the dialpad keys type into it.
 */
public class NumberView extends EditText {

	InputMethodManager inputMethodManager;

	public NumberView(Context context) {
		super(context);
		init(context);
	}

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field keeps focus and a cursor, but focusing it never opens the keyboard.
		setShowSoftInputOnFocus(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (inputMethodManager != null) {
			// The hide is posted so it runs after this touch has been fully handled.
			post(new HideKeyboardRunnable(this));
		}
		return handled;
	}

	/**
	 * Deletes the selected text, or else the character before the cursor.
	 */
	public void backspace() {
		Editable text = getText();
		int start = getSelectionStart();
		int end = getSelectionEnd();
		// With no selection (-1), editing happens at the end of the text.
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		// A selection made backwards has its start after its end.
		if (start > end) {
			int swap = start;
			start = end;
			end = swap;
		}
		if (start != end) {
			text.delete(start, end);
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}
}
