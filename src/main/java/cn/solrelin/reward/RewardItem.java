package cn.solrelin.reward;

/**
 * One granted item: its type and how many.
 */
public class RewardItem {
	/**
	 * Both fields stay 0 when the XML item lacks type or count.
	 */
	private int iType;
	private int iCount;

	public int getType() {
		return iType;
	}

	public void setType(int type) {
		iType = type;
	}

	public int getCount() {
		return iCount;
	}

	public void setCount(int count) {
		iCount = count;
	}
}
