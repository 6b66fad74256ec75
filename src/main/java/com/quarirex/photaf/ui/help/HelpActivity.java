package com.quarirex.photaf.ui.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import obg1.Photaf.R;

/**
 * The help screen: how to take, stitch, view and manage panoramas.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.photaf_help_title);
		setContentView(R.layout.help);

		TextView text = (TextView) findViewById(R.id.HelpText);
		text.setText(Html.fromHtml(getString(R.string.photaf_help_text)));
	}
}
