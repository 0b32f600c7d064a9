/*
 * Host support, not app code: Robolectric stands in for the device. Tests and the start example
 * extend this class, which puts the real tab, group and parent logic back (RealTabShadows), starts
 * the stand-in servers of stubs/ on a free port of this machine and points the app's server
 * settings at them, and runs the main looper while the app's background work finishes. As the
 * system would, it hands the services the app starts to real service objects, and it stands in for
 * the audio decoder: the player learns a WAV's length from its header (ShadowMediaPlayer plays only
 * sources it has media info for).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;

import cn.com.galvevio.audiobooks.MainActivity;
import cn.com.galvevio.audiobooks.client.AudioBooksClient;
import cn.com.galvevio.weibo.Weibo2Manager;
import stubs.StubServer;

/**
 * Base class for Robolectric tests. Before each test it clears the service table, installs wavInfo
 * as the media player's source of media info, starts a StubServer and points both server
 * properties at its url; after each test it stops that server. The UI helpers (click, clickRow,
 * startMain, openStarted) end with idle. idle alternates between draining the main looper and
 * delivering the service starts and stops that the app queued, until a pass finds nothing left to
 * do. mainController is set only by startMain, so startMain must run before openStarted or
 * returnToMain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealTabHost.class, RealTabShadows.RealTabSpec.class,
		RealTabShadows.RealParentActivity.class, RealTabShadows.RealActivityGroup.class,
		RealTabShadows.RealTabActivity.class, RealTabShadows.NoSdkSandbox.class })
public abstract class AppHost {
	// Wall-clock milliseconds that waitUntil allows before it fails: 20000, which is 20 seconds.
	public static final long Timeout = 20000;

	protected StubServer stub;

	// Keyed by the service's class name, so there is at most one controller per class, as on a
	// device. It is static because idle and service are static, so it must be cleared in
	// startStubs or the previous test's services would stay around.
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	// Never reset, so every startCommand in the run gets a new, larger start id.
	private static int startId = 0;

	@Before
	public void startStubs() throws IOException {
		// Drops the previous test's controllers so that a start in this test creates a fresh
		// service.
		services.clear();
		ShadowMediaPlayer.setMediaInfoProvider(AppHost::wavInfo);
		stub = StubServer.start(0);
		// AudioBooksClient reads this property on every call, so setting it before any screen
		// starts sends all its requests to the stub.
		System.setProperty(AudioBooksClient.Server_Property, stub.url());
		System.setProperty(Weibo2Manager.Server_Property, stub.url());
	}

	@After
	public void stopStubs() {
		stub.stop();
	}

	/** The screen a tab's group shows now. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T current(ActivityGroup group) {
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	public static void click(Activity activity, int id) {
		// findViewById returns null for an id that is not in the current layout, which makes this
		// line throw a NullPointerException.
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps row position of a list or grid, as a finger would. */
	public static void clickRow(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build a fresh row, so the view handed to the click
		// is not the one on screen; the position and id are what listeners see.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Runs what is due on the main looper, and the services started meanwhile. */
	public static void idle() {
		// Loops because a service's onStartCommand can post looper work or start further services;
		// it stops after a pass in which runServices delivered nothing.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (runServices());
	}

	/** Lets the host's clock run on by millis, running what falls due. */
	public static void idleFor(long millis) {
		// Advances Robolectric's looper clock, not real time, and runs the messages that fall due;
		// idle then delivers any services started by them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** Delivers the service starts and stops the app asked for; true when there were any. */
	@SuppressWarnings("unchecked")
	private static boolean runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean any = false;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			any = true;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			// A class's first start creates its service (onCreate) once; later starts only deliver
			// onStartCommand. For example, two starts of one class give one create and start ids n
			// and n+1.
			if (controller == null) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					// A started class that is not on the classpath fails the test instead of being
					// skipped.
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = app.getNextStoppedService()) != null) {
			// The |= keeps any true once a pass has done something.
			any |= stopService(intent.getComponent().getClassName());
		}
		// Iterates over a copy because stopService removes entries from services, which would
		// break an iteration over the live key set.
		for (String name : new ArrayList<String>(services.keySet())) {
			// A service that called stopSelf is destroyed here, just as an explicit stopService
			// would destroy it.
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				any |= stopService(name);
			}
		}
		return any;
	}

	// Removes and destroys the service; returns false when no service of that name is running, for
	// example a stop for a class that was never started.
	private static boolean stopService(String name) {
		ServiceController<? extends Service> controller = services.remove(name);
		if (controller != null) {
			controller.destroy();
		}
		return controller != null;
	}

	/** The running service of that class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** The host's audio decoder: the length of a WAV file or URL, from its 44-byte header. */
	private static MediaInfo wavInfo(DataSource source) {
		// Reads the source's private dataSource field, the path or URL the player was given.
		String path = ReflectionHelpers.getField(source, "dataSource");
		byte[] head = new byte[44];
		try {
			InputStream is;
			// The prefix "http" covers https URLs too.
			if (path.startsWith("http")) {
				URLConnection conn = new URL(path).openConnection();
				// Asks for the 44 header bytes only; only 44 bytes are read even if the server
				// sends the whole file.
				conn.setRequestProperty("Range", "bytes=0-43");
				is = conn.getInputStream();
			} else {
				is = new FileInputStream(path);
			}
			try {
				// readFully throws EOFException, an IOException, on a source shorter than 44
				// bytes, so a short file yields null.
				new DataInputStream(is).readFully(head);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		// Compares the two tags as little-endian ints read at offsets 0 and 8.
		if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
			return null;
		}
		// Length in ms is the data size (offset 40) times 1000 over the byte rate (offset 28).
		// Example: 882000 bytes at 176400 bytes per second gives 5000 ms. The long 1000L keeps
		// sizes above about 2 MB from overflowing an int.
		return new MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
	}

	/**
	 * Runs the main looper until condition holds; fails after Timeout.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// The deadline uses the wall clock because each round moves the looper clock on by 20 ms
		// regardless of how much real time passed.
		long end = System.currentTimeMillis() + Timeout;
		while (true) {
			// The looper steps before the first check, so a condition that already holds still
			// costs one 20 ms step.
			idleFor(20);
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The real sleep gives background threads, such as HTTP calls to the stub, time to
				// progress, since they run on real time.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the main looper for a while, for work whose end shows nothing to wait for.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Each round moves the looper clock on by 20 ms and sleeps 20 ms of real time. For
		// example, settle(1500) runs about 37 rounds, fewer if idling takes time.
		while (System.currentTimeMillis() < end) {
			idleFor(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** The texts a user reads in view, buttons in brackets, hidden views left out. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		// trim drops the separator left after the last text.
		return sb.toString().trim();
	}

	private static void collect(View view, StringBuilder sb) {
		// Returning here skips the whole subtree, since a hidden parent hides its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is a TextView, so it is checked here too. For example, a TextView "Title" beside
		// a Button "OK" gives "Title [OK]".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			boolean button = view instanceof Button;
			sb.append(button ? "[" : "").append(((TextView) view).getText()).append(button ? "] " : " ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	protected ActivityController<MainActivity> mainController;

	public MainActivity startMain() {
		// setup takes the activity through create, start, postCreate, resume and visible.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return mainController.get();
	}

	/** The screen the app started last with startActivity, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the screen the app started last over MainActivity, as the system would. */
	public <T extends Activity> T openStarted(Class<T> type) {
		Intent intent = nextStarted();
		// Fails when nothing was started, or when the next start is for another class.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
		}
		// Pauses MainActivity first, as the system pauses the screen underneath.
		mainController.pause();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The screen opened over MainActivity has finished: MainActivity comes back. */
	public void returnToMain() {
		// Resumes the MainActivity paused by openStarted.
		mainController.resume();
		idle();
	}
}
