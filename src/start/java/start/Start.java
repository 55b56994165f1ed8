/*
 * Drives the app inside Robolectric from typed commands and also serves the tests as a helper.
 * play() starts GameServers, calls launchGame, then loops: each line goes to command(), then
 * settle() pumps the main looper and turns started intents into activities on a static stack, and
 * report() prints whatever differs from the values it printed last. The stack's top is the current
 * screen; top(), find() and settle() read and change it. The tests call launchGame, settle, top
 * and find directly. Because the stack and the shown* fields are static, they carry over from one
 * call to the next within one JVM.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.solrelin.leidian.Leidian;
import cn.solrelin.stubs.GameServers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches Leidian under Robolectric beside the game servers' stand-in, then reads lines
 * from standard input, each a call the native game or a page's script makes ("doJifei 133009 lv1",
 * "fetch 1001"), or "open CLASS", "back", "tap TEXT|VIEWCLASS", "link URL", "error", "end" (the
 * video's end), "exit". After each it prints what changed. -Dlatest=N sets the servers' latest
 * version (default 1, the app's own).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The controllers for open screens; the head is the screen in front and the one that receives
	 * commands.
	 */
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * The last values report() printed, so each later call prints only what changed.
	 */
	private static String shownScreen, shownUrl, shownDialog, shownToast;
	/**
	 * Index of the first ShadowLog entry not yet printed.
	 */
	private static int shownLogs;

	public static void main(String[] args) {
		// Running through JUnitCore lets the Robolectric runner set up the Android environment
		// before play() runs; the exit status is 0 only when the test passed.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		// Integer.getInteger reads the system property "latest", and 1 is used when it is missing
		// or not a number.
		GameServers servers = GameServers.start(Integer.getInteger("latest", 1));
		launchGame();
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// The loop stops at end of input, on "exit", or once every screen has closed and the stack
		// is empty.
		for (String line; !stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("exit"); ) {
			if (line.isBlank()) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				command(line.trim().split("\\s+"));
			} catch (Throwable e) {
				System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
			}
			settle();
			report();
		}
		servers.stop();
	}

	/** Sets the device up like a phone that runs this game, then launches Leidian. */
	public static Leidian launchGame() {
		Context app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes getUDID produce the same UUID on every run, which the expected
		// URLs in the tests rely on.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f6a1c2b9d8e7f01");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("46001");
		// The tests expect this device id in the reward URLs and in the fallback UDID.
		shadowOf(tm).setDeviceId("864512030123456");
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in the high 16 bits and the minor in the low 16,
		// so 0x20000 reports version 2.0.
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		// Clearing drops controllers left over from an earlier launch in the same JVM.
		stack.clear();
		// setup() drives the activity through create, start and resume before it is pushed.
		stack.push(Robolectric.buildActivity(Leidian.class).setup());
		settle();
		return (Leidian) stack.peek().get();
	}

	public static Activity top() {
		return stack.peek().get();
	}

	/**
	 * Runs the main looper until the code's background threads have ended (5 s at most), starts
	 * the screens that were asked for and closes the finished ones.
	 */
	public static void settle() {
		// At most 500 rounds of a 10 ms sleep, so the wait is capped at roughly 5 seconds of real
		// time; each round also advances the main looper by 100 ms of simulated time.
		for (int i = 0; i < 500; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			// Unnamed threads created with new Thread() get names of the form "Thread-N", as
			// CheckVersion's does. One still alive means more work may yet be posted to the main
			// looper. The check happens before idling, so a thread that ends during this round
			// still gets one more pass.
			boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				// An intent with no component, such as an ACTION_VIEW for a download link, is only
				// printed, because no activity class can be built for it.
				if (intent.getComponent() == null) {
					System.out.println("view: " + intent.getAction() + " " + intent.getData());
					continue;
				}
				try {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					// The current screen is paused before the new one is pushed, matching the
					// order Android uses.
					stack.peek().pause();
					stack.push(Robolectric.buildActivity(cls, intent).setup());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			// The loop lets several finishing screens close in one pass; each one is fully torn
			// down before the screen below is resumed.
			while (!stack.isEmpty() && top().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().resume();
				}
			}
			// Returning only after at least three rounds (i reaching 2) gives work posted by the
			// main looper itself a few chances to run even when no thread is busy.
			if (!busy && i >= 2) {
				return;
			}
		}
	}

	private static void command(String[] w) throws Exception {
		// web is null when the front screen has no WebView; "link", "error" and "end" then throw,
		// and play() prints the error.
		WebView web = find(top().getWindow().getDecorView(), WebView.class, null);
		switch (w[0]) {
		case "open":
			// startActivity only records the intent; the screen is created by the settle() that
			// follows the command.
			top().startActivity(new Intent(top(), Class.forName(w[1])));
			return;
		case "back":
			top().onBackPressed();
			return;
		case "tap":
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A showing dialog is searched first, because it covers the screen; the key is a
			// view's text or simple class name, as in "tap 跳过" or "tap FrontButton".
			View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
			View view = find(root, View.class, w[1]);
			System.out.println(view == null ? "nothing to tap: " + w[1] : "tapped: " + view.performClick());
			return;
		case "link":
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, w[1]);
			return;
		case "error":
			// The error is reported for the page's current URL with error code -2 and a fixed
			// description.
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", web.getUrl());
			return;
		case "end":
			shadowOf(find(top().getWindow().getDecorView(), VideoView.class, null)).getOnCompletionListener().onCompletion(null);
			return;
		}
		// "GetTaskActivity.doReactive 999" calls a static method of that class in
		// cn.solrelin.leidian; a bare "doJifei 133009 lv1" tries the front screen and then
		// Leidian.instance.
		String name = w[0].substring(w[0].lastIndexOf('.') + 1);
		List<Object> targets = new ArrayList<>();
		if (w[0].contains(".")) {
			targets.add(Class.forName("cn.solrelin.leidian." + w[0].substring(0, w[0].lastIndexOf('.'))));
		} else {
			targets.add(top());
			targets.add(Leidian.instance);
		}
		for (Object target : targets) {
			Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
			// getMethods lists only public methods, inherited ones included. The first with the
			// right name whose parameters convert is called. A word such as 800 converts to both
			// int and String, so when both overloads exist, the one listed first wins.
			for (Method m : cls.getMethods()) {
				Object[] args = convert(m, w);
				if (m.getName().equals(name) && args != null) {
					// Static methods are invoked with a null receiver even when the target is an
					// instance.
					Object ret = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
					if (m.getReturnType() != void.class) {
						System.out.println("-> " + ret);
					}
					return;
				}
			}
		}
		System.out.println("no such call: " + w[0]);
	}

	/** The typed words as the method's arguments, or null when they don't fit it. */
	private static Object[] convert(Method m, String[] w) {
		Class<?>[] types = m.getParameterTypes();
		// The number of words after the method name must equal the number of parameters.
		if (types.length != w.length - 1) {
			return null;
		}
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			// Only int and String parameters can be filled; any other type makes this method
			// unusable, and the search moves on.
			if (types[i] == int.class) {
				try {
					args[i] = Integer.parseInt(w[i + 1]);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (types[i] == String.class) {
				args[i] = w[i + 1];
			} else {
				return null;
			}
		}
		return args;
	}

	/** The first view under root of that class whose text or class name is key (any, for null). */
	public static <T> T find(View root, Class<T> cls, String key) {
		// The search is depth first and checks the root before its children; a key matches either
		// the view's simple class name or, for a TextView, its exact text.
		if (cls.isInstance(root) && (key == null || root.getClass().getSimpleName().equals(key)
				|| root instanceof TextView && key.equals(((TextView) root).getText().toString()))) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls, key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void texts(View root, List<String> out) {
		// Only shown TextViews with text are collected, and a TextView's own subtree, a Button's
		// for example, is not searched further.
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().length() > 0) {
			out.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts(((ViewGroup) root).getChildAt(i), out);
			}
		}
	}

	/** Prints what changed: screen, loaded page, dialog, toast and new log lines. */
	private static void report() {
		String screen = stack.isEmpty() ? "(none)" : top().getClass().getSimpleName();
		if (!screen.equals(shownScreen)) {
			System.out.println("screen: " + (shownScreen = screen));
		}
		WebView web = stack.isEmpty() ? null : find(top().getWindow().getDecorView(), WebView.class, null);
		// Data loaded with a base URL takes precedence over the last loaded URL, so an error page
		// written in place is reported as "data: ...".
		String url = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL() != null
				? "data: " + shadowOf(web).getLastLoadDataWithBaseURL().data : shadowOf(web).getLastLoadedUrl();
		if (url != null && !url.equals(shownUrl)) {
			System.out.println("page: " + (shownUrl = url));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		if (dialog != null && dialog.isShowing()) {
			texts(dialog.getWindow().getDecorView(), texts);
		}
		String shown = dialog != null && dialog.isShowing() ? "dialog: " + texts : "no dialog";
		// "no dialog" is suppressed until a dialog has been seen once, so a session that never
		// shows one prints nothing about dialogs.
		if (!shown.equals(shownDialog) && !(shownDialog == null && shown.equals("no dialog"))) {
			System.out.println(shown);
		}
		shownDialog = shown;
		String toast = ShadowToast.getTextOfLatestToast();
		// A toast with the same text as the previous one is not printed again.
		if (toast != null && !Objects.equals(toast, shownToast)) {
			System.out.println("toast: " + (shownToast = toast));
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; shownLogs < logs.size(); shownLogs++) {
			ShadowLog.LogItem log = logs.get(shownLogs);
			// Log lines from these framework tags are skipped; the index still advances past them.
			if (!log.tag.matches("LifecycleMonitor|OverlayConfig|WindowOnBackDispatcher")) {
				System.out.println("log " + log.tag + ": " + log.msg);
			}
		}
	}
}
