/*
 * Builds each Activity* screen with Robolectric, works its main control and checks what it leaves
 * behind: a result intent, saved preferences, a loaded page, a fired cell or the lobby's views.
 * The battle restore test first writes a pending net game with GamePersistence, then opens the
 * screen that reads it. The network test makes remote sides by registering Remote components
 * straight on the lobby's router under high ids, then trades profile and config messages with
 * them. The local await polls in real time and fails the test itself rather than returning a
 * result.
 */
package com.dalleno.CosmicPatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import com.dalleno.board.Point2;
import com.dalleno.bridge.BridgeEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The screens of another version open and their main control works through the current classes. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

	@Test
	public void helpLoadsTheHelpPageFromTheAssets() {
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		// The WebView is taken as the content view's first child, so a layout that wraps it would
		// break this lookup.
		WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/" + help.getString(R.string.helpFileName), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void settingsMenuHandsBackTheEditedSettingsAndProfile() {
		PlayerProfile profile = new PlayerProfile();
		profile.profileId = 1;
		profile.hintsEnabled = false;
		// The screen gets the settings as base64 under "gs" and the profile's dump under "pf", the
		// same forms it hands back.
		Intent start = new Intent().putExtra("gs", profile.settings.toBase64()).putExtra("pf", profile.serialize());
		ActivityController<ActivitySettingsMenu> c = Robolectric.buildActivity(ActivitySettingsMenu.class, start).setup();
		c.windowFocusChanged(true);
		ActivitySettingsMenu menu = c.get();
		menu.findViewById(R.id.cfg_btn_easy).performClick();
		menu.findViewById(R.id.cfg_vibrChecker).performClick();
		menu.findViewById(R.id.cfg_soundChecker).performClick(); // music off, read as the current screens read it
		// Leaving through the back key is what produces the result checked below.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		Intent result = shadowOf(menu).getResultIntent();
		// The values checked come from fromBase64, not from this Random.
		GameSettings gs = new GameSettings(new Random());
		assertTrue(gs.fromBase64(result.getStringExtra("gs")));
		assertEquals(0, gs.armada);
		PlayerProfile pf = new PlayerProfile();
		assertTrue(pf.deserialize(result.getStringExtra("pf")));
		// The profile went in with hints off and comes back with them on, and the sound switch has
		// turned effects off.
		assertTrue(pf.hintsEnabled);
		assertFalse(pf.sfxEnabled);
	}

	@Test
	public void setupBoardPlacesTheFleetAndReturnsItsDump() {
		ActivityController<ActivitySetupBoard> c = Robolectric.buildActivity(ActivitySetupBoard.class).setup();
		c.windowFocusChanged(true);
		ActivitySetupBoard setup = c.get();
		// The random placement fills the board; its encoding is kept to compare after the focus
		// change.
		setup.findViewById(R.id.bCtrlRnd).performClick();
		Board placed = ((BoardView) setup.findViewById(R.id.boardView)).board;
		String fleet = placed.encodeBoard();
		c.windowFocusChanged(false).windowFocusChanged(true); // a dialog or the shade had the focus
		// Regaining focus must not place the fleet again, so the encoding stays equal.
		assertEquals(fleet, placed.encodeBoard());
		// Start finishes the screen with the fleet's dump under "BoardDump", the same extra the
		// battle screen is started with below.
		setup.findViewById(R.id.bCtrlStart).performClick();

		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		String dump = shadowOf(setup).getResultIntent().getStringExtra("BoardDump");
		assertTrue(dump != null && dump.length() > 0);
	}

	@Test
	public void setupBoardClosedBeforeItsBoardIsBuilt() {
		// Only create runs, never resume or focus, so destroy meets a screen whose board was never
		// built; the test passes if that throws nothing.
		Robolectric.buildActivity(ActivitySetupBoard.class).create().destroy();
	}

	@Test
	public void manageProfilesCreatesTheFirstProfileAndReturnsIt() {
		ActivityController<ActivityManageProfiles> c = Robolectric.buildActivity(ActivityManageProfiles.class).setup();
		c.windowFocusChanged(true);
		ActivityManageProfiles pm = c.get();
		// With no saved profile the screen opens its create-profile dialog on its own.
		AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(create.isShowing());
		((EditText) create.findViewById(R.id.NP_nickname)).setText("Ace_1");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posted, after which the screen has finished.
		ShadowLooper.idleMainLooper();

		assertTrue(pm.isFinishing());
		// The first profile gets id 0 and is saved under that id in the shortSetKey preferences.
		assertEquals(0, shadowOf(pm).getResultIntent().getIntExtra("ProfileToUse", -1));
		SharedPreferences prefs = pm.getSharedPreferences(BattleConstants.shortSetKey, 0);
		PlayerProfile saved = new PlayerProfile();
		assertTrue(saved.load(prefs, 0));
		assertEquals("Ace_1", saved.name);
	}

	@Test
	public void battleBoardAgainstTheComputerTakesTheUsersShot() throws Exception {
		TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
		// The fleet is placed under the app profile's settings, and its encoding goes in as
		// "BoardDump", as the setup screen hands it over.
		SetupBoardController fleet = new SetupBoardController(app, app.getProfile().settings);
		fleet.placeRandomly();
		Intent start = new Intent().putExtra("BoardDump", fleet.encodeBoard());
		ActivityController<ActivityBattleBoard> c = Robolectric.buildActivity(ActivityBattleBoard.class, start).setup();
		final ActivityBattleBoard board = c.get();
		// The engine is built asynchronously; the test shoots only once its state is S_AWAIT_USER.
		await(() -> board.battleEngine != null && board.battleEngine.state == BattleConstants.S_AWAIT_USER);
		c.windowFocusChanged(true);
		assertNotNull(board.aiPlayer);

		Board op = board.battleEngine.getOpBoard();
		Point2 target = new Point2(0, 0);
		// On a fresh opponent board cell (0,0) can still be shot; once selectCell accepts it, it
		// can no longer be, which proves the shot landed.
		assertTrue(op.cells[op.cellIndexOf(target)].isShootable(false));
		assertTrue(board.battleEngine.selectCell(target));
		assertFalse(op.cells[op.cellIndexOf(target)].isShootable(false));
		c.pause().stop().destroy();
	}

	@Test
	public void battleBoardRestoresANetGameUnderTheRulingOpponentsRules() throws Exception {
		TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
		// Id 0 names the pending-game file written below: fPendingNetGame followed by "0".
		app.getProfile().profileId = 0;
		PlayerProfile op = new PlayerProfile();
		op.rank = 1; // ranks higher: its rules hold, and the game was saved with them
		op.settings.armada = 0;
		app.setOpProfile(op);
		// Both boards use the opponent's settings, the rules the saved game is written under.
		SetupBoardController own = new SetupBoardController(app, op.settings), other = new SetupBoardController(app, op.settings);
		own.placeRandomly();
		other.placeRandomly();
		BufferedOutputStream out = new BufferedOutputStream(app.openFileOutput(app.getString(R.string.fPendingNetGame) + "0", 0));
		// store writes the settings and both boards into the buffered stream, and close flushes it
		// before the screen reads the file.
		assertTrue(new GamePersistence(app.getRandom()).store(out, op.settings, own, other));
		out.close();

		ActivityBattleBoard board = Robolectric.buildActivity(ActivityBattleBoard.class).setup().get();
		assertFalse(board.isFinishing());
		assertEquals(1, app.getProfile().settings.armada); // the local rules stay the player's own
	}

	/** A remote side as the router shows it: a component with the high id bits set. */
	static final class Remote implements BridgeEndpoint {
		final String kind;
		final int mask;
		/**
		 * Kinds are appended from router deliveries while the test reads them; the copy-on-write
		 * list lets both happen without a ConcurrentModificationException.
		 */
		final List<String> got = new CopyOnWriteArrayList<String>();
		/**
		 * mask is both what getMask reports and the id each Remote is registered under below.
		 */
		Remote(String kind, int mask) { this.kind = kind; this.mask = mask; }
		public String getKind() { return kind; }
		public int getMask() { return mask; }
		public String getName() { return "remote " + kind; }
		public void onComponentRemoved(int id) { }
		public void onComponentAdded(String name, String kind, int id) { }
		public void onMessage(int from, String kind, String msg) { got.add(kind); }
	}

	/**
	 * Unlike NetworkLobbyTest.await, each pass only runs tasks already due on the main looper,
	 * then sleeps 50 ms of real time. After up to 600 passes it runs the looper once more and
	 * asserts, so a miss fails the test here.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.call());
	}

	@Test
	public void networkSetupListensTakesTheOpponentAndStartsTheSetup() throws Exception {
		TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		app.getProfile().profileId = 0;

		// The controller is built without setup so serverPort can be set before onCreate runs.
		ActivityController<ActivityNetworkSetup> c = Robolectric.buildActivity(ActivityNetworkSetup.class);
		final ActivityNetworkSetup lobby = c.get();
		// Port 0 lets the system pick a free port, and closing the probe frees it for the lobby to
		// bind.
		ServerSocket probe = new ServerSocket(0); // a free port: other tests may listen on the default one
		lobby.serverPort = probe.getLocalPort();
		probe.close();
		c.setup();
		await(() -> lobby.router != null && lobby.router.isServerRunning());
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.idWifi_active).getVisibility());
		assertEquals("127.0.0.1", ((TextView) lobby.findViewById(R.id.Wifi_ipContent)).getText().toString());
		// the manual-connect dialog opens with the lobby's subnet and port filled in
		lobby.findViewById(R.id.bWifi_manual).performClick();
		AlertDialog manual = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The address field is pre-filled with the local address cut after its last dot.
		assertEquals("127.0.0.", ((TextView) manual.findViewById(R.id.Net_ipContent)).getText().toString());
		assertEquals("4858", ((TextView) manual.findViewById(R.id.Net_portContent)).getText().toString());
		((TextView) manual.findViewById(R.id.Net_portContent)).setText("48OO"); // no number: refused
		// The positive button runs the same port check that the lobby test calls directly, and
		// refuses the text.
		manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(lobby.getString(R.string.ErrNet_InvalidPort), ShadowToast.getTextOfLatestToast());
		manual.dismiss();

		// The net-bridge component at 0x10000 comes first, then the NetSetup at 0x10002. The lobby
		// takes 0x10002 as its opponent's slot and sends it a "config" message.
		lobby.router.registerComponent(new Remote("net-bridge", 0x10000), 0x10000);
		final Remote peer = new Remote("NetSetup", 0x10002);
		lobby.router.registerComponent(peer, 0x10002);
		await(() -> lobby.opponentSlot == 0x10002 && peer.got.contains("config"));

		PlayerProfile op = new PlayerProfile();
		op.profileId = 3;
		op.name = "Rival";
		// The Remote sends as the peer to the lobby's connectionId: first its profile dump, then
		// its settings.
		lobby.router.sendMessage(peer, lobby.connectionId, "profile", op.serialize());
		lobby.router.sendMessage(peer, lobby.connectionId, "config", op.settings.toBase64());
		await(() -> lobby.opponent != null && lobby.playNewButton.isEnabled());
		assertEquals("Rival", app.getOpProfile().name);
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.idWifi_connected).getVisibility());
		assertEquals(lobby.getString(R.string.rank_0), ((TextView) lobby.findViewById(R.id.Wifi_opRank)).getText().toString());

		// Play starts ActSetupBoard for a result and sends "net new" to the peer's component.
		lobby.playNewButton.performClick();
		Intent setup = shadowOf(lobby).getNextStartedActivityForResult().intent;
		assertEquals(ActSetupBoard.class.getName(), setup.getComponent().getClassName());
		await(() -> peer.got.contains("net new"));
		// Pausing and destroying the lobby takes its server down.
		c.pause().destroy();
		await(() -> !lobby.router.isServerRunning());
	}
}
