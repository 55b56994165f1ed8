/*
 * Shows the myweb layout, makes a tap on its web view open NextActivity, and starts a CheckVersion
 * check as soon as the screen is created.
 */
package cn.solrelin.checkversion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.solrelin.checkversion.CheckVersion;
import cn.solrelin.leidian.R;

public class CheckVersionActivity extends Activity {

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(CheckVersionActivity.this, NextActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myweb);

		// Tapping the web view of myweb opens NextActivity.
		findViewById(R.id.webview).setOnClickListener(mClick);
		
		Log.v("qq", "check---");
		
		// CheckVersion gets this activity as its context; since Check() runs from onCreate, every
		// recreation of the activity runs the check again.
		CheckVersion cv = new CheckVersion(this);
		
		cv.Check();
	}

}
