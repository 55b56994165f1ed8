/*
 * An empty screen opened from CheckVersionActivity; on creation it only writes a verbose log line
 * under tag qq.
 */
package cn.solrelin.checkversion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NextActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("qq", "----------");
	}
}
