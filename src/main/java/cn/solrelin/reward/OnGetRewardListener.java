package cn.solrelin.reward;

import java.util.ArrayList;

/**
 * Told the items of a reward once the server grants it.
 */
public interface OnGetRewardListener {
	public void onGetReward(ArrayList<RewardItem> arr);
}
