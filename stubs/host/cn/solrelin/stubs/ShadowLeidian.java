// Stand-in for the native game library libcocos2dcpp (the C++ game is not here): Robolectric calls
// these in place of Leidian's native methods, and each logs its call under the tag "native".
package cn.solrelin.stubs;

import android.util.Log;

import cn.solrelin.leidian.Leidian;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Leidian.class)
public class ShadowLeidian extends ShadowActivity {

	@Implementation
	protected void jnicallback(int id) {
		Log.i("native", "jnicallback(" + id + ")");
	}

	@Implementation
	protected void webout() {
		Log.i("native", "webout()");
	}

	@Implementation
	protected void weboutHuodong() {
		Log.i("native", "weboutHuodong()");
	}

	@Implementation
	protected void quitGame(int arg1, int arg2) {
		Log.i("native", "quitGame(" + arg1 + "," + arg2 + ")");
	}
}
