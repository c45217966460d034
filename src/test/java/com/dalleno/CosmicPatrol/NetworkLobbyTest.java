/*
 * Drives the duel lobby, ActNetworkSetup, through Robolectric's Wi-Fi and Bluetooth shadows and
 * checks its panels, its listening server and the screen it starts. Each test opens the lobby from
 * ActLogBook's game panel with open, and tearDown destroys it and waits until the application's
 * EventSource has neither server nor bridge. Socket work runs on real threads while the main
 * looper moves only as the test advances it, so await alternates real sleeps with looper time.
 * idle and await are static so NetworkDuelTest can reuse them, and open keeps the controller in
 * lobby for teardown.
 */
package com.dalleno.CosmicPatrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleno.bridge.EventSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The duel lobby (ActNetworkSetup) following the radios. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLobbyTest {
	final TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
	ActivityController<ActNetworkSetup> lobby;

	/**
	 * Advances the main looper's clock by ms and runs each task that falls due in that span; no
	 * real time passes, so socket threads gain nothing from it.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds, at most about 30 s. */
	static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each pass gives real threads 50 ms and the looper 50 ms of its time, so work a socket
		// thread hands to the main thread can land. The check runs once more after the loop, so
		// success on the final pass still counts.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		return done.getAsBoolean();
	}

	/** Opens the lobby as the main screen's game panel does (shown as after a licence success). */
	ActNetworkSetup open(int button) {
		// setup takes the log book through create, start and resume before its game panel is shown
		// and the button is pressed.
		ActLogBook book = Robolectric.buildActivity(ActLogBook.class).setup().get();
		book.showNewGameUi();
		idle(10);
		book.findViewById(button).performClick();
		Intent intent = shadowOf(book).getNextStartedActivity();
		assertEquals(ActNetworkSetup.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("na", true)); // not the full variant
		lobby = Robolectric.buildActivity(ActNetworkSetup.class, intent).setup();
		// Gives the lobby's posted and delayed start-up work 600 ms of looper time before the test
		// reads its views.
		idle(600);
		return lobby.get();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The lobby is destroyed first so it can release its side before networking is switched
		// off.
		if (lobby != null)
			lobby.pause().stop().destroy();
		EventSource router = app.getEventSource();
		router.disableNetworking();
		// Waits for the server and every bridge to close, so no port stays bound into the next
		// test.
		assertTrue(await(() -> !router.isServerRunning() && router.getBridgeCount() == 0));
	}

	@Test
	public void wifiLobbyListensWhileWifiIsOn() throws Exception {
		// Holding 4858 for the whole run forces the lobby off it, and wifiLobby expects 4858 + 12
		// = 4870. Closing in finally frees the port even when an assertion fails.
		ServerSocket taken = new ServerSocket(4858); // a taken port: the lobby moves 12 further
		try {
			wifiLobby();
		} finally {
			taken.close();
		}
	}

	void wifiLobby() throws Exception {
		// The Wi-Fi shadow gets an enabled radio with a fixed address and SSID, which the lobby
		// reads for its active panel.
		WifiManager wifi = app.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf(info).setSSID("patrol");
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);

		ActNetworkSetup setup = open(R.id.LB_wifiDuel);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.idWifi_active).getVisibility());
		assertEquals("192.168.1.5", ((TextView) setup.findViewById(R.id.Wifi_ipContent)).getText().toString());
		// The server starts off the main thread, so its state is polled rather than read at once.
		assertTrue(await(() -> app.getEventSource().isServerRunning()));
		assertEquals("4870", ((TextView) setup.findViewById(R.id.Wifi_portContent)).getText().toString());

		// the lobby's own connect listener reads the typed address, and refuses a port that is no number
		setup.btnConnectClickHandler(null);
		AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) manual.findViewById(R.id.Net_ipContent)).setText("127.0.0.1");
		((TextView) manual.findViewById(R.id.Net_portContent)).setText("48OO");
		// The listener is called directly instead of through the dialog button; remoteIp shows the
		// address is stored even though the port then fails to parse.
		setup.positiveListener.onClick(manual, DialogInterface.BUTTON_POSITIVE);
		assertEquals("127.0.0.1", setup.remoteIp);
		assertEquals(setup.getString(R.string.ErrNet_InvalidPort), ShadowToast.getTextOfLatestToast());

		// an address nobody answers at ends in the timeout's message, and the lobby listens again
		setup.btnConnectClickHandler(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.Net_ipContent)).setText("127.0.0.1");
		((TextView) dialog.findViewById(R.id.Net_portContent)).setText("47999");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for that stop confirms the connect attempt has begun before the timeout is
		// awaited.
		assertTrue(await(() -> !app.getEventSource().isServerRunning())); // the connecting side stops its server
		// Nothing answers at port 47999, so eight seconds of looper time let the pending timeout
		// report the failure.
		idle(8000);
		assertEquals("Connection timeout!", ShadowToast.getTextOfLatestToast());
		assertTrue(await(() -> app.getEventSource().isServerRunning()));

		wifi.setWifiEnabled(false);
		// The broadcast is sent by hand so the lobby's receiver hears the state change and swaps
		// its panels.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle(100);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.idWifi_inactive).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.idWifi_active).getVisibility());
		assertTrue(await(() -> !app.getEventSource().isServerRunning()));

		wifi.setWifiEnabled(true);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle(100);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.idWifi_active).getVisibility());
		assertTrue(await(() -> app.getEventSource().isServerRunning()));
	}

	@Test
	public void bluetoothLobbyListsPairedDevicesAndConnects() throws Exception {
		// Granted before the lobby opens, since the lobby reads the bonded devices when it starts.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(phone).setName("Second phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(phone));

		ActNetworkSetup setup = open(R.id.LB_btDuel);
		ListView list = setup.findViewById(R.id.idBt_deviceList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Second phone", list.getAdapter().getItem(0));
		assertEquals(setup.getString(R.string.tBt_devices), ((TextView) setup.findViewById(R.id.idBt_status)).getText().toString());
		// not hosting: no server, the inactive panel and the list to pick the host from
		assertEquals(View.VISIBLE, setup.findViewById(R.id.idBt_inactive).getVisibility());
		assertFalse(app.getEventSource().isServerRunning());

		// the other phone: a second event source, the link relayed to it over loopback
		EventSource peer = new EventSource(app);
		// The peer listens on 47923; the Bluetooth link is later spliced onto a TCP connection to
		// it.
		assertTrue(peer.startTcpServer(47923));
		try {
			// the stand-in radio's service-record socket has no remote device: closed, the code's fallback socket is used
			phone.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
			// Tapping the row makes the lobby connect to that device. The connection is carried by
			// a bridge in the router's private bridges list, which is read here by reflection.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			Vector<?> bridges = ReflectionHelpers.getField(app.getEventSource(), "bridges");
			// Waits until the first bridge holds a socket with a remote device, meaning the lobby
			// has its Bluetooth socket in hand.
			assertTrue(await(() -> {
				BluetoothSocket s = bridges.isEmpty() ? null : ReflectionHelpers.getField(bridges.get(0), "socket");
				return s != null && s.getRemoteDevice() != null;
			}));
			BluetoothSocket socket = ReflectionHelpers.getField(bridges.get(0), "socket");
			Socket link = new Socket("127.0.0.1", 47923);
			// Bytes written to the shadow socket go out over the TCP link to the peer, and the
			// peer's replies are fed back in as the socket's input. The two event sources thus
			// talk as if over the radio.
			relay(shadowOf(socket).getOutputStreamSink(), link.getOutputStream());
			relay(link.getInputStream(), shadowOf(socket).getInputStreamFeeder());

			assertTrue(await(() -> shadowOf(setup).peekNextStartedActivity() != null));
			Intent next = shadowOf(setup).getNextStartedActivity();
			assertEquals(ActMultiplayer.class.getName(), next.getComponent().getClassName());
			assertEquals(2, next.getIntExtra("duelover", 0));
			ActivityController<ActMultiplayer> duel = Robolectric.buildActivity(ActMultiplayer.class, next).setup();
			PlayerProfile rival = new PlayerProfile(new Random(1));
			rival.name = "Rival";
			rival.profileId = 1;
			peer.sendProfileToAll(rival);
			TextView opNick = duel.get().findViewById(R.id.Wifi_opNick);
			// The rival's profile crosses the relay asynchronously, so the label is polled.
			assertTrue(await(() -> opNick.getText().toString().equals("Rival (0)")));
			// a fatal bridge message whose kind is built at run time closes the duel screen
			app.getEventSource().sendRouterMessage(new String("net-bridge:falal"), "link lost");
			assertTrue(await(duel.get()::isFinishing));
			duel.pause().stop().destroy();
		} finally {
			// The peer is shut down even when an assertion above fails, so its port is not left
			// bound.
			peer.shutdown();
		}
	}

	/** Copies one direction of the relayed link until it closes. */
	static void relay(InputStream from, OutputStream to) {
		// read returns -1 at end of stream, which ends the loop. Each chunk is flushed at once so
		// the far side sees it without waiting for a full buffer. An IOException, as when either
		// end closes, also ends the thread.
		Thread copy = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				for (int n; (n = from.read(buffer)) > 0; to.flush())
					to.write(buffer, 0, n);
			} catch (IOException e) {
				// the link closed
			}
		});
		// As a daemon, the copier never keeps the JVM alive once the tests are done.
		copy.setDaemon(true);
		copy.start();
	}
}
