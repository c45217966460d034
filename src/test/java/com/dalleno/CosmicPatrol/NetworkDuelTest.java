package com.dalleno.CosmicPatrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalleno.board.Point2;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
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
		for (int i = 0; i < 500; i++) {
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
		EventSource router = app.getEventSource();
		router.disableNetworking();
		peer.disableNetworking();
		assertTrue(NetworkLobbyTest.await(() -> router.getBridgeCount() == 0 && !router.isServerRunning()
				&& peer.getBridgeCount() == 0 && !peer.isServerRunning()));
		peer.shutdown();
	}

	/** Taps the opponent's board on a free cell whenever it is this side's turn; bounded. */
	static void fireToTheEnd(ActBattleBoard battle) {
		BoardView op = (BoardView) battle.findViewById(R.id.vBattleScreen_OpBoard);
		Point2 cell = new Point2(), at = new Point2();
		for (int round = 0; round < 2000 && !battle.isFinishing(); round++) {
			if (op.getVisibility() == View.VISIBLE && op.getMode() == 2) {
				for (int i = 0; i < op.board.cells.length; i++) {
					op.board.fillPosition(i, cell);
					if (op.board.isInside(cell) && op.board.cells[i].isShootable(false)) {
						op.toBoardPoint(cell, at);
						long t = SystemClock.uptimeMillis();
						op.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
						op.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
						break;
					}
				}
			}
			NetworkLobbyTest.idle(1300); // the peer's shot comes 1.2 s after its turn begins
			try { Thread.sleep(30); } catch (InterruptedException e) { } // the connection and animations run in real time
		}
		NetworkLobbyTest.idle(6000);
	}

	@Test
	public void connectPlayABattleAndNoticeTheDisconnect() throws Exception {
		NetworkLobbyTest panel = new NetworkLobbyTest();
		ActNetworkSetup setup = panel.open(R.id.LB_wifiDuel);
		lobby = panel.lobby;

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
		assertEquals(mp.getString(R.string.rank_0 + app.getOpProfile().rank), ((TextView) mp.findViewById(R.id.Wifi_opRank)).getText().toString());
		// the higher ranked peer's settings rule
		assertFalse(app.isOpProfileCompatible());

		// the peer asks for a new game: the screen answers and opens the setup, which waits for the
		// ruling peer's settings (what its setup's confirm sends)
		peer.sendMessage(peerSetup, remoteSetup, "net new", "");
		assertNotNull(peerEvent("msg:net new"));
		IntentForResult setupIntent = shadowOf(mp).getNextStartedActivityForResult();
		assertEquals(41, setupIntent.requestCode);
		ActivityController<ActSetupBoard> sc = Robolectric.buildActivity(ActSetupBoard.class, setupIntent.intent).setup().windowFocusChanged(true);
		ActSetupBoard board = sc.get();
		peer.sendProfileToAll(rival);
		assertTrue(NetworkLobbyTest.await(() -> board.boardController != null));
		board.findViewById(R.id.bCtrlRnd).performClick();
		board.findViewById(R.id.bCtrlStart).performClick();
		assertTrue(board.isFinishing());
		sc.pause().stop().destroy();
		shadowOf(mp).receiveResult(setupIntent.intent, Activity.RESULT_OK, shadowOf(board).getResultIntent());
		IntentForResult battleIntent = shadowOf(mp).getNextStartedActivityForResult();
		assertEquals(43, battleIntent.requestCode);

		// the battle: once this side's battle logic reaches the peer, the peer's joins with its
		// fleet placed, as its battle screen does; each shot crosses the connection
		ActivityController<ActBattleBoard> bc = Robolectric.buildActivity(ActBattleBoard.class, battleIntent.intent).setup().windowFocusChanged(true);
		assertNotNull(peerEvent("add:battle-logic:"));
		AiOpponent peerLogic = new AiOpponent(app, rival.settings);
		peerLogic.setHandler(new Handler(Looper.getMainLooper()));
		peerLogic.placeFleet();
		peerLogic.setRouter(peer);
		fireToTheEnd(bc.get());
		assertTrue(bc.get().isFinishing());
		bc.pause().stop().destroy();
		shadowOf(mp).receiveResult(battleIntent.intent, Activity.RESULT_OK, null);
		NetworkLobbyTest.idle(10);
		Dialog results = ShadowDialog.getLatestDialog();
		assertTrue(results.isShowing());
		assertNotNull(results.findViewById(app.getProfile().rank > 0 ? R.id.fGR_rank : R.id.fGR_score));
		assertEquals(1, app.getProfile().gamesPlayed);
		results.dismiss();

		// the peer leaves: the screen notices and closes with its message
		peer.disableNetworking();
		assertTrue(NetworkLobbyTest.await(mp::isFinishing));
		assertEquals("Remote has disconnected", ShadowToast.getTextOfLatestToast());
	}
}
