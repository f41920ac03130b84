/*
 * Drives the score upload from start to end with the MIDlet's own canvas and form. It runs
 * stubs/ScoreServer.java as a separate JVM and checks the player id and link score left in the
 * record store. Each test starts its own server process, whose totals live in memory, and clears
 * the stored player id first. That is why a first upload always gets player id 1. The helpers open
 * the canvas, step through the phone form and poll the canvas state: 2 after a successful upload
 * and -1 after a failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The score upload through the real chain (UploadCanvas, PhoneNumberForm, CommandTask, ScoreStore,
 * UploadTask, HttpFetcher, HttpRequest) against the score server stand-in in stubs/, on the port
 * that the JAD's gateway property names.
 */
public class UploadTest {
	private static String appId;
	private static int port;

	@BeforeClass
	public static void startMidlet() {
		Midlet.start();
		appId = NovusMidlet.instance.getAppProperty("APPID");
		String gateway = NovusMidlet.instance.getAppProperty("gateway");
		// The port is the text after the first colon of the gateway property, so "host:8765" gives
		// 8765.
		port = Integer.parseInt(gateway.substring(gateway.indexOf(':') + 1));
	}

	/** Each test starts as a new player, with no stored player id. */
	@Before
	public void forgetThePlayerId() {
		// This stops an id stored by an earlier test from carrying over, since the record store
		// outlives each test.
		new RmsStore(appId).writeLong("userid", -1);
	}

	@Test
	public void uploadStoresTheServersPlayerIdAndLinkScore() throws Exception {
		Process server = startServer();
		try {
			UploadCanvas canvas = upload(12);
			waitForState(canvas, 2);
			assertEquals(1, new RmsStore(appId).readLong("userid"));
			assertEquals(12, new RmsStore(appId).readLong("linkscore"));
			// The second response field holds the running total as text.
			assertEquals("12", canvas.scoreStore.data.responseFields[1]);
			// Once the upload succeeds, the canvas reports no score left to send.
			assertEquals(0, canvas.getScore());
		} finally {
			stop(server);
		}
	}

	@Test
	public void aSecondUploadAddsToTheTotal() throws Exception {
		Process server = startServer();
		try {
			// Both uploads reach one server process, and the stored id 1 is reused, so the server
			// adds 12 and 30 to give 42.
			waitForState(upload(12), 2);
			UploadCanvas canvas = upload(30);
			waitForState(canvas, 2);
			assertEquals(1, new RmsStore(appId).readLong("userid"));
			assertEquals(42, new RmsStore(appId).readLong("linkscore"));
			assertEquals("42", canvas.scoreStore.data.responseFields[1]);
		} finally {
			stop(server);
		}
	}

	@Test
	public void withNoServerTheUploadFailsAndTheLeftSoftKeyRetries() throws Exception {
		// No server is running yet, so the request fails and the canvas settles in state -1.
		final UploadCanvas canvas = upload(7);
		waitForState(canvas, -1);
		assertEquals(-1, canvas.scoreStore.uploadState);
		Process server = startServer();
		try {
			// The retry resends the same score of 7 to the server that has now started.
			Midlet.press(Midlet.LEFT_SOFT);
			waitForState(canvas, 2);
			assertEquals(7, new RmsStore(appId).readLong("linkscore"));
		} finally {
			stop(server);
		}
	}

	@Test
	public void aUrlWithNoPathGoesToTheGatewaysRoot() {
		HttpRequest request = new HttpRequest(0);
		request.setUrl("203.0.113.27");
		// A host with no path is sent to the gateway's root, while resolvedHost records the given
		// host with port 80 added.
		assertEquals("http://127.0.0.1:" + port + "/", request.buildUrl());
		assertEquals("203.0.113.27:80", request.resolvedHost);
	}

	/**
	 * Opens the canvas as the menu does, enters a number that is too short (the form stays, with
	 * its ticker), then a valid one, and fires the upload.
	 */
	private static UploadCanvas upload(long score) {
		final UploadCanvas canvas = new UploadCanvas(NovusMidlet.instance, NovusMidlet.gameScreen, score, 1, 240, 320, -5, -6, -7, 0, false);
		Midlet.waitUntil("the upload canvas shows the score", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.current() == canvas && canvas.state == 0;
			}
		});
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.waitUntil("the phone number form is shown", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.current() instanceof PhoneNumberForm;
			}
		});
		final PhoneNumberForm form = (PhoneNumberForm) Midlet.current();
		PhoneNumberForm.getPhoneField(form).setString("1380013");
		fire(form);
		Midlet.waitUntil("the ticker asks for a valid number", new Midlet.Condition() {
			public boolean holds() {
				return form.getTicker() != null;
			}
		});
		assertTrue(Midlet.current() == form);
		PhoneNumberForm.getPhoneField(form).setString("13800138000");
		fire(form);
		return canvas;
	}

	/**
	 * The upload command is delivered through the emulator's display access, as a device key press
	 * would deliver it.
	 */
	private static void fire(PhoneNumberForm form) {
		Command command = PhoneNumberForm.getUploadCommand(form);
		MIDletBridge.getMIDletAccess(NovusMidlet.instance).getDisplayAccess().commandAction(command, form);
	}

	private static void waitForState(final UploadCanvas canvas, final int state) {
		Midlet.waitUntil("the upload canvas reaches state " + state, new Midlet.Condition() {
			public boolean holds() {
				return Midlet.current() == canvas && canvas.state == state;
			}
		});
	}

	private static void stop(Process server) throws InterruptedException {
		server.destroy();
		// Waiting for the process to exit frees the port before the next test binds it.
		server.waitFor();
	}

	/** Starts stubs/ScoreServer.java and waits until its port answers. */
	private static Process startServer() throws Exception {
		// The stub runs as a single source file under the test's own JVM, with the port as its
		// only argument.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ScoreServer.java", "" + port).start();
		// The loop polls the port every 100 ms for up to 20 s. On timeout it kills the process and
		// rethrows the last connection error.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return server;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					server.destroy();
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
