/*
 * Robolectric tests of the features that talk to servers: score upload, task rewards, the reward
 * wall and the version check. Each test calls launch() with the latest version the servers should
 * report, so that GameServers is running when Leidian's startup check runs. The tests then drive
 * the screens through Start's stack and read the results from the server log, the native log,
 * toasts, alert titles and started intents. The servers are stopped after each test.
 */
package cn.solrelin;

import static cn.solrelin.LeidianTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cn.solrelin.checkversion.activity.CheckVersionActivity;
import cn.solrelin.checkversion.activity.NextActivity;
import cn.solrelin.checkversion.scrap.CloseButton;
import cn.solrelin.checkversion.scrap.FrontButton;
import cn.solrelin.leidian.GetTaskActivity;
import cn.solrelin.leidian.Leidian;
import cn.solrelin.reward.MsnRssParser;
import cn.solrelin.reward.RewardActivity;
import cn.solrelin.reward.RewardItem;
import cn.solrelin.stubs.GameServers;

import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private GameServers servers;

	/**
	 * A latestVersion above 1, the app's own versionCode, makes the startup check show the update
	 * prompt.
	 */
	private Leidian launch(int latestVersion) throws Exception {
		servers = GameServers.start(latestVersion);
		return Start.launchGame();
	}

	@After
	public void stop() {
		servers.stop();
	}

	private static WebView web() {
		return Start.find(Start.top().getWindow().getDecorView(), WebView.class, null);
	}

	/**
	 * Starts the screen from the front screen, settles so it is created and pushed, and checks it
	 * is now in front.
	 */
	private static Activity open(Class<? extends Activity> cls) {
		Start.top().startActivity(new Intent(Start.top(), cls));
		Start.settle();
		assertTrue(cls.isInstance(Start.top()));
		return Start.top();
	}

	private static String alertTitle() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void upScoreReachesTheRankServer() throws Exception {
		Leidian game = launch(1);
		game.upScore(900, 2);
		// The server log line holds the request path and query, the status and the best score
		// stored for it.
		assertTrue(logs("server").contains("rank.example/service/setusernews.php?id=" + Leidian.getUDID() + "&name="
				+ Leidian.getUDID() + "&top=900&difficulty=2&game=" + Leidian.getAPPKEY() + "&sort=desc -> 200 best=900"));
	}

	@Test
	public void taskRewardGoesToNativeOnce() throws Exception {
		launch(1).doReactive(999);
		Start.settle();
		GetTaskActivity task = (GetTaskActivity) Start.top();
		assertEquals(String.format("http://gameact.solrelin.cn/index.php?action=Activity.newindex&game=%s&id=%s&channel=solrelin",
				Leidian.getAPPKEY(), Leidian.getUDID()), shadowOf(web()).getLastLoadedUrl());
		// The task page's user agent is the uppercase hex MD5 of the app key.
		assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(Leidian.getAPPKEY().getBytes())),
				web().getSettings().getUserAgentString());
		String url = "http://gameact.solrelin.cn/index.php?action=Activity.getreward&id=" + Leidian.getUDID() + "&task=1&from=%E6%B4%BB%E5%8A%A8";
		task.getLeidianReward(url);
		Start.settle();
		assertEquals(List.of("doGetTask(1,5|2,10)"), logs("native"));
		assertEquals("获得奖励 1_5|2_10", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("em_task").contains("url_fetch = " + url));
		// A second claim of the same task sends nothing to native code and shows the
		// already-claimed toast.
		task.getLeidianReward(url);
		Start.settle();
		assertEquals(List.of("doGetTask(1,5|2,10)"), logs("native"));
		assertEquals("任务奖励已经领取过了", ShadowToast.getTextOfLatestToast());
		// A reply longer than one read is read whole.
		task.getLeidianReward(url.replace("task=1", "task=3"));
		Start.settle();
		// Index 1, because the repeated claim added no native line; the reply carries 128 pairs of
		// "1,10".
		assertEquals("doGetTask(" + String.join("|", Collections.nCopies(128, "1,10")) + ")", logs("native").get(1));

		shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "offline", url);
		// The page written in place on error contains a link back to the game, and following it
		// closes the task screen.
		assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("http://solrelin_xiaosan/"));
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "http://solrelin_xiaosan/");
		Start.settle();
		assertTrue(Start.top() instanceof Leidian);
	}

	@Test
	public void rewardWallClaimsAndThrottles() throws Exception {
		launch(1);
		RewardActivity wall = (RewardActivity) open(RewardActivity.class);
		String device = "864512030123456";
		assertEquals("http://reward.solrelin.cn/list/" + device + "/" + Leidian.getAPPKEY() + "/cn.solrelin.leidian/1/2.0.6/en/1",
				shadowOf(web()).getLastLoadedUrl());
		List<RewardItem> got = new ArrayList<>();
		wall.setOnGetRewardListener(got::addAll);

		wall.fetch("1001");
		Start.settle();
		assertEquals("获得奖励 1_5|2_10", alertTitle());
		assertEquals(2, got.size());
		assertEquals(10, got.get(1).getCount());
		wall.fetch("1001");
		Start.settle();
		// After the immediate repeat, the server log still has two lines.
		assertEquals(2, logs("server").size());
		// Storing a claim time 60 s ago for "1001" in the "reward" preferences puts the next claim
		// inside the 30-minute wait.
		wall.getSharedPreferences("reward", Context.MODE_PRIVATE).edit().putLong("1001", System.currentTimeMillis() - 60000).commit();
		wall.fetch("1001");
		Start.settle();
		assertEquals("You can only claim one reward every 30 minutes, please try again later.", alertTitle());

		wall.fetch("9");
		Start.settle();
		assertEquals("没有这个奖励", alertTitle());
		wall.fetchOut("1002", "cn.solrelin.leidian");
		Start.settle();
		// fetchOut reports status through the outstatus path; index 3 is the fourth server line.
		assertTrue(logs("server").get(3).startsWith("reward.solrelin.cn/outstatus/" + device + "/1002/cn.solrelin.leidian/2/1 "));
		assertEquals("获得奖励 3_1", alertTitle());

		wall.downLoadOut("http://dl.example/a.apk", "1003", "com.other");
		// downLoadOut opens the download link at once as a view intent, before any settle.
		assertEquals("http://dl.example/a.apk", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		Start.settle();
		assertTrue(logs("server").get(5).startsWith("reward.solrelin.cn/outstatus/" + device + "/1003/com.other/1/0 "));

		wall.sendLoginReward("g", "u");
		Start.settle();
		assertEquals("获得奖励 2_5", alertTitle());
		wall.sendLoginReward("g", "u");
		Start.settle();
		assertEquals("奖励已经领取过了", alertTitle());

		// A claim that fails on the network says so and may be asked again at once.
		servers.stop();
		wall.fetch("1003");
		Start.settle();
		assertEquals("Connec error!", alertTitle());
		servers = GameServers.start(1);
		wall.fetch("1003");
		Start.settle();
		assertEquals("获得奖励 1_20", alertTitle());

		shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "offline", "");
		assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("Unable to connect to the Internet"));

		// Reward XML without a status gives no info, which the wall shows as "Connec error!".
		MsnRssParser parser = new MsnRssParser();
		// A reply with a title but no status leaves the parser's info null.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<reward><title>x</title></reward>")), parser);
		assertNull(parser.getRewardInfo());
	}

	@Test
	public void newerVersionPromptsForTheDownload() throws Exception {
		launch(2);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// No settle is needed after the tap: the click dismisses the dialog and records the view
		// intent immediately.
		Start.find(prompt.getWindow().getDecorView(), FrontButton.class, null).performClick();
		assertEquals("http://help.solrelin.cn/download/cn.solrelin.leidian.apk",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertFalse(prompt.isShowing());

		open(CheckVersionActivity.class);
		prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The close button dismisses the prompt without recording any intent; tapping the page
		// afterwards leads on to NextActivity.
		Start.find(prompt.getWindow().getDecorView(), CloseButton.class, null).performClick();
		assertFalse(prompt.isShowing());
		web().performClick();
		Start.settle();
		assertTrue(Start.top() instanceof NextActivity);
	}

	@Test
	public void sameVersionOrNoServerPromptsNothing() throws Exception {
		launch(1);
		assertNull(ShadowDialog.getLatestDialog());
		servers.stop();
		open(CheckVersionActivity.class);
		// With the servers stopped, CheckVersionActivity's check fails, and its last "qq" line is
		// the failure message rather than a comparison.
		assertTrue(logs("qq").get(logs("qq").size() - 1).startsWith("check version failed"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
