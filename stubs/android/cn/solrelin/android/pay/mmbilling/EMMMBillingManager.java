// Stand-in for the carrier billing SDK (billing is not rebuilt here): it logs each request under
// the tag "billing" and answers unpaid. Only a test's own call to setPaid(true) makes it answer paid.
package cn.solrelin.android.pay.mmbilling;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.solrelin.android.pay.common.OnPayFinishListener;

public class EMMMBillingManager {
	private static final String TAG = "billing";
	private static final EMMMBillingManager INSTANCE = new EMMMBillingManager();
	private boolean paid;

	public static EMMMBillingManager getInstance() {
		return INSTANCE;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void init(Context context) {
		Log.i(TAG, "init()");
	}

	public void pay(Activity activity, int productId, int price, String payCode, String data,
			OnPayFinishListener listener) {
		Log.i(TAG, "pay(" + productId + ", " + price + ", " + payCode + ", " + data + ") -> "
				+ (paid ? "paid" : "unpaid"));
		listener.onPayFinish(paid ? 1 : 0);
	}
}
