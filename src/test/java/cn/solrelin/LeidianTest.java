/*
 * Robolectric tests of the game screen Leidian and its static entry points. Before each test,
 * GameServers starts with latest version 1 and Start.launchGame builds Leidian with the fixed
 * device data. Each test triggers a call, runs Start.settle so background work and newly started
 * screens settle, then checks the front screen, dialogs, toasts, or the messages logged under tags
 * such as "billing", "native" and "qq". After each test the servers are stopped.
 */
package cn.solrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;
import cn.solrelin.leidian.GetTaskActivity;
import cn.solrelin.leidian.Leidian;
import cn.solrelin.leidian.TransJNI;
import cn.solrelin.leidian.VedioActivity;
import cn.solrelin.leidian.WebActivity;
import cn.solrelin.stubs.GameServers;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class LeidianTest {
	private GameServers servers;
	private Leidian game;

	/**
	 * Returns the messages logged under one tag, oldest first; ServerJobsTest imports this as
	 * well.
	 */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Before
	public void launch() throws Exception {
		// A latest version of 1 equals the app's own versionCode, so launching shows no update
		// prompt (checked at the end of startSetsUpTheGame).
		servers = GameServers.start(1);
		game = Start.launchGame();
	}

	@After
	public void stop() {
		servers.stop();
	}

	@Test
	public void startSetsUpTheGame() {
		assertSame(game, Leidian.instance);
		assertSame(game, TransJNI.mactActivity);
		assertTrue(game.findViewById(android.R.id.content) != null
				&& ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(VedioActivity.class.getName(), Leidian.intent.getComponent().getClassName());
		assertTrue(logs("billing").contains("init()"));
		assertTrue(logs("MobclickAgent").contains("onPageStart(Leidian)"));
		// The comparison line CheckVersion logs after a successful answer with equal versions.
		assertTrue(logs("qq").contains("version 1 latest 1"));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void buyAsksBillingAndReportsTheResult() {
		Leidian.doJifei(133009, "lv1");
		Start.settle();
		// Index 1 follows the "init()" line that the launch wrote, and an unpaid purchase reports
		// -1 to native code.
		assertEquals("pay(133009, 200, 30000891907001, 101|lv1) -> unpaid", logs("billing").get(1));
		assertEquals(List.of("jnicallback(-1)"), logs("native"));

		// The paid flag is reset in finally so later tests again see unpaid purchases, even if a
		// call throws.
		EMMMBillingManager.getInstance().setPaid(true);
		try {
			Leidian.doJifei(133041, "boss");
			Leidian.doJifei(5, "none");
			Start.settle();
		} finally {
			EMMMBillingManager.getInstance().setPaid(false);
		}
		assertEquals("pay(133041, 2900, 30000891907022, 101|boss) -> paid", logs("billing").get(2));
		// The list holds exactly two callbacks, so doJifei(5, "none") produced no native callback.
		assertEquals(List.of("jnicallback(-1)", "jnicallback(133041)"), logs("native"));
	}

	@Test
	public void quitAsksFirst() {
		game.toQuitGame();
		Start.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要退出游戏吗?", shadowOf(dialog).getMessage());
		assertEquals("提示", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.settle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());

		game.toQuitGame();
		Start.settle();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A single task is run instead of settle(), which keeps message 100 queued where it can be
		// checked.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Message 100 would exit the JVM: it is checked as queued and then taken back.
		assertTrue(game.handler.hasMessages(100));
		game.handler.removeMessages(100);
	}

	@Test
	public void messagesShowToasts() {
		Leidian.doReactive("hello");
		Start.settle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		Leidian.doReactive(800);
		Start.settle();
		// 800 is one of the numeric codes doReactive turns into a fixed toast text.
		assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void taskCodesOpenTheTaskScreenAndCallNative() {
		// With no activity set, code 999 opens nothing and the game stays in front; the activity
		// is restored before the real check.
		TransJNI.mactActivity = null;
		TransJNI.doReactive(999);
		Start.settle();
		assertSame(game, Start.top());
		TransJNI.mactActivity = game;

		TransJNI.doReactive(999);
		Start.settle();
		assertTrue(Start.top() instanceof GetTaskActivity);
		Start.top().onBackPressed();
		Start.settle();
		assertSame(game, Start.top());
		// Opening and then leaving the task screen logs these two native calls, in this order.
		assertEquals(List.of("weboutHuodong()", "webout()"), logs("native"));

		Leidian.doReactive(998);
		Start.settle();
		assertEquals(List.of("weboutHuodong()", "webout()", "webout()"), logs("native"));
	}

	/**
	 * Runs the call, checks that a WebActivity came to the front, reads its last loaded URL, then
	 * backs out so the game is in front for the next call.
	 */
	private String pageOf(Runnable call) {
		call.run();
		Start.settle();
		assertTrue(Start.top() instanceof WebActivity);
		String url = shadowOf((WebView) Start.top().findViewById(cn.solrelin.leidian.R.id.webview)).getLastLoadedUrl();
		Start.top().onBackPressed();
		Start.settle();
		return url;
	}

	@Test
	public void rankAndFeedbackOpenPages() {
		String udid = Leidian.getUDID();
		String key = Leidian.getAPPKEY();
		assertEquals("http://rank.example/app/leidian.php?id=" + udid + "&difficulty=2&sort=desc&game=" + key
				+ "&page=1&display=20&packages=cn.solrelin.leidian", pageOf(() -> game.doRank(2)));
		assertEquals("http://app.example/feedback/my.php?app=" + key + "&dv=" + udid, pageOf(() -> Leidian.openUrlFanKui(1)));

		// With the SIM operator emptied, openUrlFanKui(0) builds the path-style URL instead; only
		// its start and end are checked.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");
		String url = pageOf(() -> Leidian.openUrlFanKui(0));
		assertTrue(url, url.startsWith("http://app.example/feedback/" + udid + "/" + key + "/cn.solrelin.game.leidian/1/0/121324242/"));
		assertTrue(url, url.endsWith("/46003/1.0/864512030123456"));
	}

	@Test
	public void videoPlaysAndCloses() {
		game.playVideo();
		Start.settle();
		VideoView video = Start.find(Start.top().getWindow().getDecorView(), VideoView.class, null);
		assertEquals("android.resource://cn.solrelin.leidian/" + cn.solrelin.leidian.R.raw.nb, shadowOf(video).getVideoURIString());
		Start.find(Start.top().getWindow().getDecorView(), Button.class, "跳过").performClick();
		Start.settle();
		assertSame(game, Start.top());

		game.playVideo();
		Start.settle();
		video = Start.find(Start.top().getWindow().getDecorView(), VideoView.class, null);
		// Calling the completion listener directly stands in for the video reaching its end; like
		// the skip button, it must bring the game back to the front.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Start.settle();
		assertSame(game, Start.top());
	}

	@Test
	public void statisticsSendTheEvent() {
		game.UMStatistics(5);
		assertTrue(logs("MobclickAgent").contains("onEvent(5)"));
	}

	@Test
	public void queriesReadTheDevice() {
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// The launch sets operator "46001", which gives 2; "46003" gives 1; "46000" gives 0, and
		// only that one makes isYidong return 1.
		assertEquals(2, Leidian.CheckYunyingshang());
		assertEquals(0, TransJNI.isYidong());
		shadowOf(tm).setSimOperator("46003");
		assertEquals(1, Leidian.CheckYunyingshang());
		assertEquals(0, TransJNI.isYidong());
		shadowOf(tm).setSimOperator("46000");
		assertEquals(0, Leidian.CheckYunyingshang());
		assertEquals(1, TransJNI.isYidong());

		assertEquals(1, Leidian.CheckNetWork());
		// With no active network, CheckNetWork returns 0.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, Leidian.CheckNetWork());

		assertNotNull(Leidian.getUDID());
		// The same ANDROID_ID gives the same UUID on each call.
		assertEquals(Leidian.getUDID(), Leidian.getUDID());
		// This is the one ANDROID_ID that getUDID passes over, so the UUID is derived from the
		// device id set by launchGame instead.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals(UUID.nameUUIDFromBytes("864512030123456".getBytes()).toString(), Leidian.getUDID());
		assertSame(game, Leidian.getInstance());
		assertEquals("a52a4a52939b5d58f2da2f7c", Leidian.getAPPKEY());
		assertEquals("solrelin", Leidian.getChannelCode());
		assertEquals("1", Leidian.getAppVersionCode());
	}
}
