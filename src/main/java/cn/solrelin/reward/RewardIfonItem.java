package cn.solrelin.reward;

/**
 * Status and title of a reward answer; status 1 means the reward is granted.
 */
public class RewardIfonItem {
	/**
	 * 0 until setStatus is called.
	 */
	private int iStatus;
	/**
	 * Null until the parser copies in the title element.
	 */
	private String sTitle;

	public int getStatus() {
		return iStatus;
	}

	public void setStatus(int status) {
		iStatus = status;
	}

	public String getsTitle() {
		return sTitle;
	}

	public void setsTitle(String title) {
		sTitle = title;
	}
}
