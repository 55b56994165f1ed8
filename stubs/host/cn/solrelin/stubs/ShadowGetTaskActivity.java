// Stand-in for the native game library libcocos2dcpp: Robolectric calls this in place of
// GetTaskActivity's native doGetTask, which logs its call under the tag "native".
package cn.solrelin.stubs;

import android.util.Log;

import cn.solrelin.leidian.GetTaskActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GetTaskActivity.class)
public class ShadowGetTaskActivity extends ShadowActivity {

	@Implementation
	protected void doGetTask(String data) {
		Log.i("native", "doGetTask(" + data + ")");
	}
}
