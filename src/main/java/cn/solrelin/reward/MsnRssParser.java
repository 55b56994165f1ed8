/*
 * SAX handler that builds one reward answer from the reward XML. startElement and characters
 * collect each element's text. endElement turns status into a RewardIfonItem, stores the title,
 * fills the current RewardItem from type and count, and appends that item at its closing tag. The
 * title is copied onto the info only when getRewardInfo() is called, so it may appear before or
 * after status in the document.
 */
package cn.solrelin.reward;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the reward XML: &lt;reward&gt;&lt;status&gt;1&lt;/status&gt;&lt;title&gt;..&lt;/title&gt;
 * &lt;item&gt;&lt;type&gt;1&lt;/type&gt;&lt;count&gt;5&lt;/count&gt;&lt;/item&gt;...&lt;/reward&gt;.
 * Without a status element getRewardInfo() stays null.
 */
public class MsnRssParser extends DefaultHandler {
	private RewardIfonItem rewardInfo;
	private String sTitle;
	private ArrayList<RewardItem> arrReward = new ArrayList<RewardItem>();
	private RewardItem item;
	private StringBuilder text = new StringBuilder();

	public RewardIfonItem getRewardInfo() {
		if (rewardInfo != null) {
			rewardInfo.setsTitle(sTitle);
		}
		return rewardInfo;
	}

	public ArrayList<RewardItem> getRewardList() {
		return arrReward;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at each opening tag keeps the text of an earlier sibling or parent from joining
		// this element's text.
		text.setLength(0);
		if (qName.equals("item")) {
			item = new RewardItem();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one element's text in several chunks, so they are appended rather
		// than replacing each other.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Trimming removes surrounding whitespace and newlines; parseInt still throws
		// NumberFormatException on non-numeric text, and that ends the parse.
		String value = text.toString().trim();
		if (qName.equals("status")) {
			rewardInfo = new RewardIfonItem();
			rewardInfo.setStatus(Integer.parseInt(value));
		} else if (qName.equals("title")) {
			sTitle = value;
		} else if (qName.equals("type") && item != null) {
			item.setType(Integer.parseInt(value));
		} else if (qName.equals("count") && item != null) {
			item.setCount(Integer.parseInt(value));
		} else if (qName.equals("item")) {
			arrReward.add(item);
			item = null;
		}
	}
}
