/*
 * Builds its screen in code, with no layout file: a text view filled from the starting intent's
 * "text" extra, stacked above a single button labelled R.string.ok. The button records RESULT_OK
 * and then finishes.
 */
package com.ixdalio.meteolib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the text to share (extra "text"); going on returns RESULT_OK, Back returns RESULT_CANCELED.
 */
public class Launcher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("text"));
		Button go = new Button(this);
		go.setText(R.string.ok);
		go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result has to be set before finish() for the caller to receive it.
				setResult(RESULT_OK);
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(go);
		setContentView(layout);
	}
}
