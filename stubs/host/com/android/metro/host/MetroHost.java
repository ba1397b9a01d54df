package com.android.metro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.KeyEvent;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.metroapp.uBroadcastReceiver;
import com.android.metro.showservice.uShowService;
import com.android.metro.tools.uSurfaceView;
import com.android.metro.tools.uWebView;
import com.android.usystemsettings.uSystemSettingService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the device (not part of the app): it provides the ethernet service, a
 * connected network, the settings, the media, the bound services and the manifest's media
 * receiver, starts MainActivity as the device does and keeps the main looper in step with real
 * time. The launcher and the tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MetroHost {
	public static final String SYSTEM_SETTINGS = "com.android.usystemsettings.uSystemSettingService";
	public static ActivityController<MainActivity> controller;
	public static MainActivity app;
	private static uSurfaceView surfaced;

	/** Starts MainActivity as the device does and returns once window1 has opened its start page. */
	public static MainActivity start() {
		Application application = RuntimeEnvironment.getApplication();
		synchronized (ShadowHostWebView.loads) {
			ShadowHostWebView.loads.clear();
		}
		EthernetManager ethernet = new EthernetManager();
		shadowOf(application).setSystemService("ethernet", ethernet);
		ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ni);
		shadowOf(cm).setActiveNetworkInfo(ni);
		Settings.System.putInt(application.getContentResolver(), Settings.System.AUTO_TIME, 1);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> mediaExists(ds) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null);

		Intent show = new Intent(application, uShowService.class);
		IBinder showBinder = Robolectric.buildService(uShowService.class, show).create().get().onBind(show);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(show,
				new ComponentName(application, uShowService.class), showBinder);
		Intent settings = new Intent(SYSTEM_SETTINGS);
		IBinder settingsBinder = Robolectric.buildService(uSystemSettingService.class, settings).create().get().onBind(settings);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(settings,
				new ComponentName("com.android.usystemsettings", SYSTEM_SETTINGS), settingsBinder);

		// The device's package manager keeps the manifest receiver's file: data filter; Robolectric drops it.
		IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		media.addDataScheme("file");
		application.registerReceiver(new uBroadcastReceiver(), media);

		controller = Robolectric.buildActivity(MainActivity.class);
		((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService("ethernet", ethernet);
		controller.setup();
		app = controller.get();
		if (!waitFor(60000, () -> loaded("window1", MainActivity.msi.initurl)))
			throw new IllegalStateException("the app did not open its start page");
		return app;
	}

	/** The device's media: what exists can be played. */
	private static boolean mediaExists(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			String path = (String) f.get(ds);
			return new File(path.startsWith("file://") ? path.substring(7) : path).exists();
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	@After
	public void stop() {
		if (null != controller && !app.isDestroyed()) controller.pause().stop().destroy();
	}

	/** Lets the main looper and its clock run for about ms of real time. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			surface();
		} while (System.currentTimeMillis() < end);
	}

	/** The display gives the video view its surface once the view is shown. */
	private static void surface() {
		if (null == app || null == app.mviews || null == app.mviews.GetView(0)) return;
		uSurfaceView sv = app.mviews.GetView(0).GetVideoView();
		if (null == sv || sv == surfaced || !sv.isShow()) return;
		surfaced = sv;
		SurfaceHolder h = sv.getHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks()))
			cb.surfaceCreated(h);
	}

	/** Runs the looper until cond holds or ms run out; tells whether it holds. */
	public static boolean waitFor(long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			idle(50);
		}
		return true;
	}

	/** Runs a call on its own thread, as a page or another process would, while the looper runs. */
	public static <T> T offMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "host-call").start();
		while (!task.isDone()) idle(10);
		return task.get();
	}

	/** Sends an XML command through the Launcher's bridge and returns the reply (request="true"). */
	public static String request(String to, String command, String... args) throws Exception {
		return offMain(() -> bridge().CommandSendTo(true, to, command, args));
	}

	/** Sends a built XML command through the Launcher's bridge and returns the reply. */
	public static String request(uXmlCommand cmd) throws Exception {
		return offMain(() -> bridge().CommandSendTo(true, cmd));
	}

	public static uBridge bridge() throws ReflectiveOperationException {
		return (uBridge) field(app, "bridge");
	}

	/** The value of a field of the app's object, as a test reads what the app keeps. */
	public static Object field(Object o, String name) throws ReflectiveOperationException {
		for (Class<?> c = o.getClass(); null != c; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Every URL or javascript: text that the named view has loaded. */
	public static List<String> loads(String view) {
		List<String> out = new ArrayList<String>();
		synchronized (ShadowHostWebView.loads) {
			for (String[] l : ShadowHostWebView.loads) if (l[0].equals(view)) out.add(l[1]);
		}
		return out;
	}

	public static boolean loaded(String view, String text) {
		for (String l : loads(view)) if (l.contains(text)) return true;
		return false;
	}

	/** The web view of that name: window1, window2, popup, or an overlay top/center/bottom/hidden. */
	public static uWebView view(String name) {
		uWebView[] overlays = { uShowService.gOverlayViewTop, uShowService.gOverlayViewCenter,
				uShowService.gOverlayViewBottom, uShowService.gOverlayViewHidden };
		for (int i = 0; i < 4; i++) {
			if (null != app.mviews.GetView(i) && null != app.mviews.GetView(i).GetWebView()
					&& name.equals(app.mviews.GetView(i).GetWebView().getName())) return app.mviews.GetView(i).GetWebView();
			if (null != overlays[i] && name.equals(overlays[i].getName())) return overlays[i];
		}
		return null;
	}

	/** A page in that view calls its JavaScript object, e.g. js("window1", "AndroidFunction", "Cat", "/x"). */
	public static Object js(String view, String object, String method, Object... args) throws Exception {
		Object target = shadowOf(view(view)).getJavascriptInterface(object);
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) values[i] = convert(args[i], m.getParameterTypes()[i]);
			return offMain(() -> m.invoke(target, values));
		}
		throw new NoSuchMethodException(object + "." + method + "/" + args.length);
	}

	private static Object convert(Object v, Class<?> type) {
		String s = String.valueOf(v);
		if (type == int.class || type == Integer.class) return Integer.valueOf(s);
		if (type == long.class || type == Long.class) return Long.valueOf(s);
		if (type == short.class || type == Short.class) return Short.valueOf(s);
		if (type == byte.class || type == Byte.class) return Byte.valueOf(s);
		if (type == float.class || type == Float.class) return Float.valueOf(s);
		if (type == double.class || type == Double.class) return Double.valueOf(s);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
		return null == v ? null : s;
	}

	/** A remote-control key pressed and released on the box. */
	public static void key(int code) {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}
}
