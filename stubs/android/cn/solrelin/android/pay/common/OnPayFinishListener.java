// Part of the billing stand-in (see EMMMBillingManager): the callback a payment reports to.
package cn.solrelin.android.pay.common;

public interface OnPayFinishListener {
	/** result 1 means paid; any other value means not paid. */
	void onPayFinish(int result);
}
