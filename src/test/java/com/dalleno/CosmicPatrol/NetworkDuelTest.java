package com.dalleno.CosmicPatrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalleno.bridge.BridgeEndpoint;
import com.dalleno.bridge.EventSource;

import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A Wi-Fi duel over loopback. This side runs through the screens (ActNetworkSetup, then
 * ActMultiplayer as the lobby starts it); the other side is a second EventSource in the same JVM,
 * with a component of the kind ActMultiplayer registers, since one Robolectric JVM runs one
 * foreground screen at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDuelTest {
	static final int PEER_PORT = 47911;
	final TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
	EventSource peer;
	final LinkedBlockingQueue<String> peerEvents = new LinkedBlockingQueue<>();
	int peerId;
	ActivityController<ActNetworkSetup> lobby;
	ActivityController<ActMultiplayer> duel;

	/** The peer's counterpart of ActMultiplayer's NetSetup component. */
	final BridgeEndpoint peerSetup = new BridgeEndpoint() {
		public String getName() { return "peer"; }
		public String getKind() { return "NetSetup"; }
		public int getMask() { return peerId; }
		public void onComponentAdded(String name, String kind, int id) { peerEvents.add("add:" + kind + ":" + id); }
		public void onComponentRemoved(int id) { peerEvents.add("del:" + id); }
		public void onMessage(int from, String kind, String msg) { peerEvents.add("msg:" + kind); }
	};

	String peerEvent(String prefix) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String e = peerEvents.poll();
			if (e != null && e.startsWith(prefix)) return e;
			if (e == null) NetworkLobbyTest.idle(50);
			if (e == null) Thread.sleep(50);
		}
		return null;
	}

	@Before
	public void setUp() throws Exception {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		app.getProfile().profileId = 0;
		app.getProfile().name = "Me";
		peer = new EventSource(app);
		peerId = peer.registerComponent(peerSetup);
		assertTrue(peer.startTcpServer(PEER_PORT));
	}

	@After
	public void tearDown() throws InterruptedException {
		if (duel != null) duel.pause().stop().destroy();
		if (lobby != null) lobby.pause().stop().destroy();
		EventSource router = app.getProfileManager();
		router.disableNetworking();
		peer.disableNetworking();
		assertTrue(NetworkLobbyTest.await(() -> router.getBridgeCount() == 0 && !router.isServerRunning()
				&& peer.getBridgeCount() == 0 && !peer.isServerRunning()));
		peer.shutdown();
	}

	@Test
	public void connectExchangeProfilesAndNoticeTheDisconnect() throws Exception {
		lobby = Robolectric.buildActivity(ActNetworkSetup.class,
				new Intent(app, ActNetworkSetup.class).putExtra("duelover", 1).putExtra("na", false)).setup();
		ActNetworkSetup setup = lobby.get();
		NetworkLobbyTest.idle(600);

		// the manual-connect dialog, with this machine's loopback typed in
		setup.btnConnectClickHandler(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.Net_ipContent)).setText("127.0.0.1");
		((TextView) dialog.findViewById(R.id.Net_portContent)).setText(String.valueOf(PEER_PORT));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// handshake: the lobby opens the duel screen
		assertTrue(NetworkLobbyTest.await(() -> shadowOf(setup).peekNextStartedActivity() != null));
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(ActMultiplayer.class.getName(), next.getComponent().getClassName());
		duel = Robolectric.buildActivity(ActMultiplayer.class, next).setup();
		ActMultiplayer mp = duel.get();

		// the duel screen's component reaches the peer, and its profile follows
		String added = peerEvent("add:NetSetup:");
		assertNotNull(added);
		int remoteSetup = Integer.parseInt(added.substring(added.lastIndexOf(':') + 1));
		assertNotNull(peerEvent("msg:op-profile updated"));

		// the peer's profile reaches the screen
		PlayerProfile rival = new PlayerProfile(new Random(1));
		rival.name = "Rival";
		rival.profileId = 1;
		rival.points = 1234;
		peer.sendProfileToAll(rival);
		Button playNew = mp.findViewById(R.id.bWifi_playNew);
		assertTrue(NetworkLobbyTest.await(playNew::isEnabled));
		assertEquals("Rival (0)", ((TextView) mp.findViewById(R.id.Wifi_opNick)).getText().toString());
		assertEquals(1234, app.getOpProfile().points);
		assertEquals(mp.getString(2131165410 + app.getOpProfile().rank), ((TextView) mp.findViewById(R.id.Wifi_opRank)).getText().toString());
		// the higher ranked peer's settings rule
		assertFalse(app.isOpProfileCompatible());

		// the peer leaves: the screen notices and closes with its message
		peer.disableNetworking();
		assertTrue(NetworkLobbyTest.await(mp::isFinishing));
		assertEquals("Remote has disconnected", ShadowToast.getTextOfLatestToast());
	}
}
