/*
 * A reward-task screen built on TaskRewardActivity. When rewards arrive, the listener joins them
 * into one text and passes it to the native doGetTask, and closing the screen asks Leidian to
 * reopen its web pages.
 */
package cn.solrelin.leidian;

import android.os.Bundle;

import cn.solrelin.reward.OnGetRewardListener;
import cn.solrelin.reward.RewardItem;
import cn.solrelin.reward.TaskRewardActivity;

import java.util.ArrayList;

public class GetTaskActivity extends TaskRewardActivity{

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener must be set in onCreate, before any reward can arrive.
		setOnGetRewardListener(mTaskLis);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		
		
		// Posts code 997 to Leidian's handler, which runs weboutHuodong and then webout; this
		// needs Leidian.instance to be set already.
		Leidian.instance.handler.sendEmptyMessage(997);
		super.onDestroy();
	}
	private native void doGetTask(String szData);
	
	private OnGetRewardListener mTaskLis = new OnGetRewardListener() 
	{
		
		@Override
		public void onGetReward(ArrayList<RewardItem> arr) 
		{
			String sRet = "";
			
			for (RewardItem item : arr)
			{
				sRet += item.getType() + "," + item.getCount() + "|";
			}
			
			// Joins each item as "type,count|" and then drops the last bar, e.g. (gold,5) and
			// (exp,10) give "gold,5|exp,10".
			sRet = sRet.substring(0,sRet.length()-1);
			
			doGetTask(sRet);
		}
	};
	
}
