/*
 * Row layout for an SMS log entry that exposes its number, content and date text views as public
 * fields.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.inaani.R;

public class SmsLogView extends RelativeLayout {

	public TextView numberText;
	public TextView contentText;
	public TextView dateText;

	public SmsLogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The fields stay null until inflation finishes; each one is found by id among this
		// layout's children.
		numberText = (TextView) findViewById(R.id.textNumber);
		contentText = (TextView) findViewById(R.id.textContent);
		dateText = (TextView) findViewById(R.id.textDate);
	}
}
