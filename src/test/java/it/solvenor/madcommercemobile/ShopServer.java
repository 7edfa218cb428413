package it.solvenor.madcommercemobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Starts the shop server of stubs/ on the port of the app's base_url setting, once for all tests,
 * and waits on the app's asynchronous replies.
 */
public final class ShopServer {

	private static Process process;

	private ShopServer() {
	}

	/** Starts the server unless it is running; it is stopped when the JVM exits. */
	public static synchronized void start() throws Exception {
		if (process != null && process.isAlive())
			return;
		// Each Robolectric sandbox has its own copy of this class: a server that another one
		// started already answers on the port.
		try (Socket running = new Socket("127.0.0.1", port())) {
			return;
		} catch (ConnectException notRunning) {
		}
		File log = new File("target/shop-server.log");
		process = new ProcessBuilder("python3", "stubs/shop/server.py", "--port", "" + port(), "--country", "GB")
				.redirectErrorStream(true).redirectOutput(log).start();
		long end = System.currentTimeMillis() + 10000;
		while (!new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith("listening")) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("shop server did not start, see " + log);
			Thread.sleep(50);
		}
		final Process started = process;
		// For freeze in every sandbox's copy of this class.
		System.setProperty("shop.server.pid", "" + started.pid());
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
	}

	public static synchronized void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/**
	 * Holds the server still (SIGSTOP) or lets it go on (SIGCONT): a request sent meanwhile is
	 * left unanswered until then, as on a slow network.
	 */
	public static void freeze(boolean frozen) throws Exception {
		new ProcessBuilder("kill", frozen ? "-STOP" : "-CONT", System.getProperty("shop.server.pid")).start().waitFor();
	}

	/** The port of the base_url setting, where the app looks for the server. */
	public static int port() throws Exception {
		String settings = new String(Files.readAllBytes(Paths.get("src/main/res/values/settings.xml")), "UTF-8");
		Matcher url = Pattern.compile("base_url\"[^>]*>http://127\\.0\\.0\\.1:(\\d+)/").matcher(settings);
		if (!url.find())
			throw new IllegalStateException("base_url is not on this machine");
		return Integer.parseInt(url.group(1));
	}

	/** Drops the app's session cookies, so the next request starts a new anonymous session. */
	public static void newSession() {
		((DefaultHttpClient) MadCommerceMobileAPIClient.sharedClient().getHttpClient()).getCookieStore().clear();
	}

	/**
	 * Runs the main looper, its clock moving on, until the condition holds, for 20 seconds at
	 * most: the app's animations (some requests go out when a slide ends) and delayed posts run.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
