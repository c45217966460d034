/*
 * Round-trips a PlayerProfile and its GameSettings through each stored form: serialize,
 * toEncodedString, the preferences, and base64 or raw bytes. It also checks what each loader
 * refuses. Comparison goes through toString for the profile block plus arrays of the stat and
 * settings fields, so any field lost on the way shows as a mismatch.
 */
package com.dalleno.CosmicPatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;

/** A profile, its game settings and its stats serialise and load back the same. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
	private static PlayerProfile profile() {
		// A seeded Random fixes the generated part of the profile; the settings are then set by
		// hand.
		PlayerProfile p = new PlayerProfile(new Random(7));
		p.name = "Ace";
		p.profileId = 3;
		p.wonCount = 4;
		p.gamesPlayed = 9;
		p.sfxEnabled = false;
		p.musicVolume = 0.3f;
		p.hintsEnabled = false;
		p.extraFlag = false;
		p.points = 6000;
		p.score = 120;
		p.accuracy = 55;
		p.luckyCount = 1;
		p.accuracyCount = 2;
		p.seerCount = 3;
		p.destroyerCount = 4;
		p.settings.mode = GameSettings.MODE_ONE;
		p.settings.armada = 0;
		p.settings.nearTags = 1;
		p.settings.aiLevel = 1;
		p.settings.reveal = 1;
		p.settings.setBoardType(GameSettings.BOARD_TYPE_SIX);
		return p;
	}

	private static int[] stats(ScoreStats s) {
		// The fields are listed in a fixed order, so assertArrayEquals reports the one that
		// differs by its index.
		return new int[] {s.points, s.score, s.accuracy, s.luckyCount, s.accuracyCount, s.seerCount, s.destroyerCount};
	}

	private static int[] settings(GameSettings g) {
		return new int[] {g.mode, g.armada, g.nearTags, g.aiLevel, g.reveal, g.shipCount, g.boardType, g.boardWidth, g.boardHeight};
	}

	private static void assertSameProfile(PlayerProfile expected, PlayerProfile actual) {
		// toString is the profile block: name, id, counts, switches and volumes.
		assertEquals(expected.toString(), actual.toString());
		assertArrayEquals(stats(expected), stats(actual));
	}

	@Test
	public void aSerialisedProfileLoadsBackWithItsStatsAndRank() {
		PlayerProfile p = profile();
		PlayerProfile q = new PlayerProfile();
		assertTrue(q.deserialize(p.serialize()));
		assertSameProfile(p, q);
		// 6000 points pass the first two thresholds.
		assertEquals(2, q.rank);
	}

	@Test
	public void aDumpUnderAnotherKeyOrNotEncodedIsRefused() {
		String dump = profile().serialize();
		// Replacing the first character changes the key the dump is written under, and deserialize
		// refuses it.
		assertFalse(new PlayerProfile().deserialize("1" + dump.substring(1)));
		// Plain text laid out like a dump is refused because it is not in the encoded form.
		assertFalse(new PlayerProfile().deserialize("3#pf3:Ace:3!"));
		assertFalse(new ScoreStats().deserialize(":1:2:3"));
	}

	@Test
	public void theEncodedFormCarriesProfileAndGameSettings() {
		PlayerProfile p = profile();
		PlayerProfile q = new PlayerProfile();
		assertTrue(q.restoreEncoded(p.toEncodedString()));
		assertSameProfile(p, q);
		assertArrayEquals(settings(p.settings), settings(q.settings));
		// A failed restore leaves the profile as it was.
		assertFalse(q.restoreEncoded("not a profile"));
		assertEquals("Ace", q.name);
	}

	@Test
	public void aSavedProfileLoadsFromThePreferencesUnderItsOwnId() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0);
		PlayerProfile p = profile();
		p.save(prefs);
		// save records the profile's id 3 as the last profile number and stores the profile under
		// keys ending in that id.
		assertEquals(3, prefs.getInt("LastProfileNr", -1));
		PlayerProfile q = new PlayerProfile();
		assertTrue(q.load(prefs, 3));
		assertSameProfile(p, q);
		assertArrayEquals(settings(p.settings), settings(q.settings));

		// Nothing is stored for id 2.
		assertFalse(new PlayerProfile().load(prefs, 2));
		prefs.edit().putString("profile1", prefs.getString("profile3", null)).commit();
		// The dump copied under profile1 still belongs to id 3, so loading it as id 1 is refused.
		assertFalse(new PlayerProfile().load(prefs, 1));
		// Broken game settings are replaced by the defaults; the profile still loads.
		prefs.edit().putString("settings3", java.util.Base64.getEncoder().encodeToString(new byte[] {0x20, 0x09, (byte) 0xB9, 0x71, 0})).commit();
		q = new PlayerProfile();
		assertTrue(q.load(prefs, 3));
		// new GameSettings(null) gives the defaults to compare against.
		assertArrayEquals(settings(new GameSettings(null)), settings(q.settings));
	}

	@Test
	public void gameSettingsRefuseWhatTheyCannotRead() {
		GameSettings g = profile().settings;
		int[] before = settings(g);
		assertFalse(g.fromBase64("%%%"));
		// A failed fromBase64 leaves every field as it was.
		assertArrayEquals(before, settings(g));
		// A newer major version, then ten ships that are nine.
		assertFalse(g.restore(new byte[] {0x30, 0x0A, (byte) 0xB9, 0x71, 0}));
		assertFalse(g.restore(new byte[] {0x20, 0x09, (byte) 0xB9, 0x71, 0}));
		assertArrayEquals(before, settings(g));
		// These bytes are accepted and load the defaults, after the two refusals left the fields
		// untouched.
		assertTrue(g.restore(new byte[] {0x20, 0x0A, (byte) 0xB9, 0x71, 0}));
		assertArrayEquals(settings(new GameSettings(null)), settings(g));
		// a stream at its end gives no settings, not those toBytes left in the buffer
		g.toBytes();
		// readFrom reads only from the stream it is given and signals an empty one with
		// EOFException.
		assertThrows(EOFException.class, () -> g.readFrom(new DataInputStream(new ByteArrayInputStream(new byte[0]))));
	}
}
