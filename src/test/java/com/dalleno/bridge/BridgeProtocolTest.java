/*
 * Robolectric tests of two event sources, the application's own and a second one built on the same
 * application, joined over loopback TCP and, in one case, over a blocked Bluetooth connect. Probe
 * components registered on each side record added, removed and message events as strings in a
 * queue, and await reads that queue. The tests rely on the order setUp, then register, then start
 * a server or connect, and tearDown disables networking on both sides and waits for bridges and
 * the server to stop. The tests use ports PORT to PORT + 3.
 */
package com.dalleno.bridge;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import com.dalleno.CosmicPatrol.GameSettings;
import com.dalleno.CosmicPatrol.PlayerProfile;
import com.dalleno.CosmicPatrol.TheApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The rules the network jobs rest on: two event sources joined over loopback TCP. */
@RunWith(RobolectricTestRunner.class)
public class BridgeProtocolTest {
	static final int PORT = 47858;

	/** A component that records what reaches it. */
	static class Probe implements BridgeEndpoint {
		final String kind;
		int id;
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		Probe(String kind) { this.kind = kind; }
		public String getName() { return "probe-" + kind; }
		public String getKind() { return kind; }
		public int getMask() { return id; }
		public void onComponentAdded(String name, String kind, int id) { events.add("add:" + kind + ":" + Integer.toHexString(id)); }
		public void onComponentRemoved(int id) { events.add("del:" + Integer.toHexString(id)); }
		public void onMessage(int from, String kind, String msg) { events.add("msg:" + Integer.toHexString(from) + ":" + kind + ":" + msg); }
		/**
		 * Discards events that don't match and gives up after 200 events or 25 seconds, whichever
		 * comes first, returning null.
		 */
		String await(String prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 25000;
			for (int i = 0; i < 200 && System.currentTimeMillis() < end; i++) {
				String e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (e == null) break;
				if (e.startsWith(prefix)) return e;
			}
			return null;
		}
	}

	EventSource a, b;
	TheApplication app;

	@Before
	public void setUp() {
		app = (TheApplication) RuntimeEnvironment.getApplication();
		a = app.getEventSource();
		b = new EventSource(app);
	}

	/**
	 * Polls for at most 25 seconds, 250 times 100 ms; only b is shut down, since a belongs to the
	 * application.
	 */
	@After
	public void tearDown() throws InterruptedException {
		a.disableNetworking();
		b.disableNetworking();
		for (int i = 0; i < 250 && (a.getBridgeCount() > 0 || b.getBridgeCount() > 0 || a.isServerRunning()); i++)
			Thread.sleep(100);
		b.shutdown();
	}

	@Test
	public void componentsAndMessagesCrossTheConnection() throws Exception {
		Probe pa = new Probe("battle-logic"), pb = new Probe("battle-logic");
		pa.id = a.registerComponent(pa);
		pb.id = b.registerComponent(pb);
		assertTrue(a.startTcpServer(PORT));
		assertTrue(b.connectTo("127.0.0.1", PORT));
		String added = pb.await("add:battle-logic:");
		assertNotNull(added);
		// Parsed as a long and then cast, since ids with the top bit set overflow int: "b57d0003"
		// is 3044868099 as a long, which becomes a negative int, while Integer.parseInt would
		// throw.
		int remote = (int) Long.parseLong(added.substring(added.lastIndexOf(':') + 1), 16);
		assertEquals(pa.id, remote & 0xffff);
		// The low 16 bits carry the remote component's own id, and the high 16 bits carry this
		// fixed value.
		assertEquals(0xb57d0000, remote & 0xffff0000);
		assertTrue(b.sendMessage(pb, remote, "draw", "4:2:with:colons"));
		String got = pa.await("msg:");
		assertNotNull(got);
		// The message body keeps its colons, so the receiver splits off only the leading fields.
		assertTrue(got, got.endsWith(":draw:4:2:with:colons"));
		// on a tie of rank and points the side that accepted the connection rules, the other follows
		app.setOpProfile(new PlayerProfile(app.getRandom()));
		assertTrue(a.isConnected());
		assertFalse(b.isConnected());
		assertTrue(app.isOpProfileCompatible());
		app.setOpProfile(null);

		b.disableNetworking();
		// Disabling networking on b makes a remove b's component, which pa sees as a del event.
		assertNotNull(pa.await("del:"));
		// a source that is shut down serves no more
		b.shutdown();
		// Waits for the stopping flag to clear, so the refused server start is caused by the
		// shutdown and not by a stop still in progress.
		for (int i = 0; i < 250 && b.stopping; i++)
			Thread.sleep(100);
		assertFalse(b.startTcpServer(PORT + 3));
	}

	@Test
	public void aPeerOfAnotherVersionIsRefused() throws Exception {
		Probe watcher = new Probe("watcher");
		watcher.id = a.registerComponent(watcher);
		assertTrue(a.startTcpServer(PORT + 2)); // a server on another port moves to PORT + 1
		assertTrue(a.startTcpServer(PORT + 1));
		try (Socket peer = new Socket("127.0.0.1", PORT + 1)) {
			peer.setSoTimeout(25000);
			BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
			// The server speaks first with an init line that carries its version string.
			assertEquals("PB_CP:init:" + GameSettings.versionString + ":OpponentName", in.readLine());
			Writer out = new OutputStreamWriter(peer.getOutputStream());
			out.write("PB_CP:init:v0.00:Other\n");
			out.flush();
			// After an init line with another version, the component with id 1 sends a net-bridge
			// message to the local components.
			assertNotNull(watcher.await("msg:1:net-bridge:falal:"));
			// no accept and no component list: the connection is closed
			String line;
			// Reads at most 10 lines, none of which may start with ">", and then expects the end
			// of the stream.
			for (int i = 0; i < 10 && (line = in.readLine()) != null; i++)
				assertFalse(line, line.startsWith(">"));
			assertNull(in.readLine());
		}
		// The refused bridge must be removed from a's list within 25 seconds.
		for (int i = 0; i < 250 && a.getBridgeCount() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, a.getBridgeCount());
	}

	@Test
	public void aBluetoothConnectCancelledWhileConnectingReportsNoFault() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(phone.createRfcommSocketToServiceRecord(null)).blockConnect(); // the first method's connect waits
		Probe watcher = new Probe("watcher");
		watcher.id = a.registerComponent(watcher);
		assertTrue(a.connectTo(phone));
		for (int i = 0; i < 250 && a.getBridgeCount() == 0; i++)
			Thread.sleep(100);
		// The bridge's connecting thread is taken from the list, and the test waits until it is
		// blocked in connect.
		Thread connecting = ((BtBridge) a.bridges.get(0)).connectThread;
		for (int i = 0; i < 250 && connecting.getState() != Thread.State.WAITING; i++)
			Thread.sleep(100);
		a.disableNetworking(); // the user leaves while connecting: no other method is tried, no fault
		connecting.join(25000);
		// The marker has to be the first message from id 1 to reach the watcher, so any fault
		// message sent during the cancel would arrive first and fail the assertion.
		a.sendRouterMessage("marker", "done");
		assertEquals("msg:1:marker:done", watcher.await("msg:1:"));
	}
}
