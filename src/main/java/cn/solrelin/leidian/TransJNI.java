/*
 * A static bridge to the game activity that Leidian.onCreate stores in mactActivity. doReactive
 * forwards a code to its handler after 50 ms, and isYidong classifies the SIM operator; both do
 * nothing or return 0 while no activity is set.
 */
package cn.solrelin.leidian;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class TransJNI {
	public static Activity mactActivity = null;
	public static void doReactive(int flag)
    {
        if(mactActivity != null)
            ((Leidian)mactActivity).handler.sendEmptyMessageDelayed(flag, 50);
    }
	
	public static int isYidong(){
		int iYidong = 0;
		if(mactActivity == null) {
            iYidong = 0;
        } else {
        	TelephonyManager tm;
            tm = (TelephonyManager)mactActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();

            // After trimming, "46001", "50501" or "46003" give 0, and any other operator,
            // including null or empty, gives 1; e.g. " 46003" gives 0.
            if((operator!=null&&(operator.trim().equals("46001") || operator.trim().equals("50501")))
            		|| (operator!=null&&(operator.trim().equals("46003")))) {
                iYidong = 0;
            } else {
                iYidong = 1;
            }
        }
		return iYidong;
	}
}
