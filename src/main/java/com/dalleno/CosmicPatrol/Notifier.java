package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;

public final class Notifier {
	private static String TAG = "Tools";

	// Key used to encrypt and decrypt backups; a placeholder like BattleConstants.encodedData, since an empty key fails the XOR
	private static char[] KEY = {'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};

	
	/**
	 * Show a global toast, with a duration corresponding to Toast.LENGTH_LONG.
	 * 
	 * @param triggerContext The current application context
	 * @param messageStringId The ressource id of the string to display in a notice
	 */
	public static void showToast(Context triggerContext, int messageStringId) {
		showToastForDuration(triggerContext, messageStringId, Toast.LENGTH_LONG);
	}
	
	public static void showToastForDuration(Context triggerContext, int messageStringId, int duration) {
		
		Log.i("Tool", "Show toast: [" + triggerContext.getString(messageStringId) + "], context: " + triggerContext);
		
		Toast.makeText(triggerContext, messageStringId, duration).show();
	}
	
	public static void showToastText(Context triggerContext, String message) {
		Log.i("Tool", "Show toast: [" + message + "], context: " + triggerContext);
		
		Toast.makeText(triggerContext, message, Toast.LENGTH_LONG).show();
	}
	
	public static boolean hasFile(Context trigger, String fileName) {
		boolean hasFile = false;
		
		String[] files = trigger.fileList();

		for(String file : files) {
			
			if (file.equals(fileName)) {
				hasFile = true;
				break;
			}
		}
		
		return hasFile;
	}

	public static void deleteFilesWithPrefix(Context trigger, String prefix) {
		
		String[] files = trigger.fileList();

		for(String file : files) {
			
			if (file.startsWith(prefix)) {
				trigger.deleteFile(file);
			}
		}
		
	}

	/**
	 * XORs each character of the message with the key, repeating the key as needed.
	 * 
	 * @param message The text to apply the algorithm on
	 * @param key The secret key to en- and decrypt 
	 * 
	 * @return text The resulting message, or null on failure
	 */
	private static String xorCipher(String message, char[] key) {
		String result = null;

		if (message != null) {
			try
			{
				char[] keys = key;
				
				char[] mesg = message.toCharArray();
				int ml = mesg.length;
				int kl = keys.length;
				
				char[] newmsg = new char[ml];
				
				for (int i = 0; i < ml; i++) {
					char ch = mesg[i];
					newmsg[i] = (char)(ch ^ keys[i % kl]);
				}
				
				result = new String(newmsg);
			}
			catch (Exception e) {
				Log.e("", "exception raised");
			}
		}

		return result;
	}
	
	public static String encryptText(String message, char[] key) {
		message = xorCipher(message, key);
		
		if (message == null) {
			return null;
		}
		
		return Base64.getEncoder().encodeToString(message.getBytes());
	}
	
	public static String decryptText(String message, char[] key) {
		
		try {
			message = new String( Base64.getMimeDecoder().decode(message) );
		} catch (IllegalArgumentException e1) {
			Log.e("decodeString", "exception raised in Base64.decode");

			return null;
		}
		
		return xorCipher(message, key);
	}

	// Check if external storage is available for reading/writing
	static boolean isStorageReady(boolean forWriting)
	{
		boolean hasStorage = false;
		boolean hasWriteAccess = false;
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Media is mounted and we can read/write
			hasStorage = true;
			hasWriteAccess = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// Media is mounted but only for reading
			hasStorage = true;
			hasWriteAccess = false;
		}
		else
		{
			// Media is no mounted (can't read/write)
		}
		
		if (! forWriting)
		{
			// Caller does not require write access
			return hasStorage;
		}
		
		return hasWriteAccess;
	}
	
	private static File getSettingsFile(Context triggerContext) {
		String file = triggerContext.getFilesDir().toString();
		String dir = file.substring(0, (file.length()-"files".length())) + "shared_prefs";
		
		return new File(dir, BattleConstants.shortSetKey + ".xml");
	}
	
	/**
	 * Backup current settings to the sdcard (where they can be saved, and restored later)
	 * 
	 * @param triggerContext The current context, usually an activity
	 * @return true, if the settings have been backed up successfully
	 */
	public static boolean backupSettings(Context triggerContext, String filename) {
		// The device id assigns this backup to the current device.
		
		// Backup layout: 'v', '1', length of the device id, the device id,
		// then the encrypted settings with the device id appended

		if (! isStorageReady(true)) {
			Log.e(TAG, "SD-Card not writable!");
			return false;
		}
		
		final TelephonyManager tMgr = (TelephonyManager) triggerContext.getSystemService(Context.TELEPHONY_SERVICE); 
		String devId = tMgr.getDeviceId();
		
		if (devId == null) {
			Log.e(TAG, "Deny backup: Invalid device-id!");
			return false;
		}
		
		File prefFile = getSettingsFile(triggerContext);
		
		// Read whole settings file into memory (this should be small usually)
		byte[] cache = new byte[4*1024];
		int numBytes = 0;
		
		try
		{
			InputStream inStream = new FileInputStream(prefFile);
			BufferedInputStream bufferedInStream = new BufferedInputStream(inStream);
			numBytes = bufferedInStream.read(cache);
			inStream.close();
			
			if ((numBytes < 16) || (numBytes == cache.length)) {
				Log.e(TAG, "Invalid setting file, got: " + numBytes);
				return false;
			}
		}
		catch (IOException ex)
		{
			Log.w("ExternalStorage", "Failure reading ShortSet", ex);
			return false;
		}

		// Got the file contents in memory, and a valid devId
		// Try to create an encoded long string
		
		File bkupDir, bkupFile;
		
		try
		{
			// Get the directory for the user's public backup directory.
			bkupDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Backup" );
			bkupFile = new File(bkupDir, filename);
			
			if (bkupDir.exists()) {
				if (! bkupDir.canWrite()) {
					Log.e(TAG, "Cannot write to sdcard!");
					return false;
				}
			}
			else if (! bkupDir.mkdirs()) {
				Log.e(TAG, "Failed to create bkup dir: " + bkupDir);
				return false;
			}
			
			OutputStream outStream = new FileOutputStream(bkupFile);
			outStream.write('v');
			outStream.write('1');
			outStream.write(devId.length());
			outStream.write(devId.getBytes("UTF-8"));
			
			String payload = new String(cache, 0, numBytes, "UTF-8");
			payload = payload + devId;
			payload = encryptText(payload, KEY);
			
			outStream.write(payload.getBytes("UTF-8"));
			
			outStream.close();
			
			return true;
		}
		catch (IOException ex)
		{
			Log.w("ExternalStorage", "Failure writing bkup!", ex);
			return false;
		}
	}

	public static boolean restoreSettings(Context triggerContext, String filename) {
		
		if (! isStorageReady(false)) {
			Log.e(TAG, "SD-Card not readable!");
			return false;
		}
		
		final TelephonyManager tMgr = (TelephonyManager) triggerContext.getSystemService(Context.TELEPHONY_SERVICE); 
		String devId = tMgr.getDeviceId();
		
		if (devId == null) {
			Log.e(TAG, "Invalid device-id!");
			return false;
		}
		
		File bkupDir, bkupFile;
		String payload;
		int clength;

		try
		{
			// Get the directory for the user's public backup directory.
			bkupDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Backup" );
			bkupFile = new File(bkupDir, filename);
			
			if ((! bkupDir.exists()) || (! bkupFile.canRead())) {
				Log.e(TAG, "Cannot read bkup file!");
				return false;
			}

			InputStream inStream = new FileInputStream(bkupFile);

			char v = (char) inStream.read();
			char v1 = (char) inStream.read();
			
			if ((v != 'v') || (v1 != '1')) {
				Log.e(TAG, "Bkup has invalid version!");
				inStream.close();
				return false;
			}
			
			char len = (char) inStream.read();
			
			if (len != devId.length()) {
				Log.e(TAG, "Bkup is corrupted or device has changed (devId:len)! " + devId);
				inStream.close();
				return false;
			}
			
			// V1 OK
			
			byte[] prelude = new byte[(int)len];
			
			if (len != inStream.read(prelude, 0, (int)len)) {
				Log.e(TAG, "Bkup is corrupted or device has changed (read:devId)! " + devId);
				inStream.close();
				return false;
			}
			
			payload = new String(prelude, "UTF-8");
			
			if (! payload.equals(devId)) {
				Log.e(TAG, "Device has changed, bkup is not applicable! " + devId + " : " + payload);
				inStream.close();
				return false;
			}
			
			// Device ID has passed, check sset
			
			byte[] cache = new byte[(int)bkupFile.length()];
			clength = inStream.read(cache);
			inStream.close();
			
			if (clength < 16) {
				Log.e(TAG, "Invalid sset (len)!");
				return false;
			}
			
			payload = new String(cache, 0, clength, "UTF-8");
			payload = decryptText(payload, KEY);
			
			if (payload == null) {
				Log.e(TAG, "Invalid sset (red)!");
				return false;
			}
			
			int ll = payload.length();
			String dlen = payload.substring(ll-devId.length());
			
			if (! dlen.equals(devId)) {
				Log.e(TAG, "Invalid sset (red)!");
				return false;
			}
			
			// length and devId OK
			
			payload = payload.substring(0, ll-devId.length());
			
			// Check if sset partly good (has indicators)
			if ((payload.indexOf("<map>") > 0) && (payload.indexOf("profile") > 0))
			{
				// Ok, write the new settings file
				
				File prefFile = getSettingsFile(triggerContext);
				
				OutputStream outStream = new FileOutputStream(prefFile, false);
				BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);

				bufferedOutStream.write( payload.getBytes("UTF-8") );
				bufferedOutStream.flush();
				
				outStream.close();
				
				return true;
			}
			
			Log.e(TAG, "Invalid sset (cnt)!");
		}
		catch (IOException ex)
		{
			Log.w("ExternalStorage", "Error writing settings file from bkup!", ex);
			return false;
		}

		return false;
	}
	
	/**
	 * Debug method, that prints the contents of all "profile*" preferences, and their
	 * load result. Prints only if Config.debug is true.
	 * 
	 * @param name A label for the log output
	 * @param prefs The shared preferences to read from
	 */
	public static void validatePrefs(String name, SharedPreferences prefs) {
		
		dumpPrefs(name, prefs);
		
		final String key = "profile";
		
		if (Config.debug) { Log.d(TAG, "Validate prefs: " + name); }
		
		for(int ikey = 0; ikey <= 5; ikey++) {
			
			String playerKey = key + ikey;
			String playerInfo = prefs.getString(playerKey, null);
			
			if (playerInfo != null) {
				
				if (Config.debug) { Log.d("Tools", "  profile:" + ikey + ", raw:" + playerInfo); }
				
				final PlayerProfile profile = new PlayerProfile();
				
				if (! profile.load(prefs, ikey)) {
					if (Config.debug) { Log.e(TAG, "Profile seems to be broken, nr: " + ikey + ", dump:" + profile.toString()); }
				} else if (Config.debug) {
					Log.e(TAG, "Profile good, nr: " + ikey + ", dump:" + profile.toString());
				}

			}
		}
	}

	/**
	 * Debug method, that prints the contents of all preferences in the given file.
	 * Prints only if Config.debug is true.
	 * 
	 * @param name A label for the log output
	 * @param prefs The shared preferences to read from
	 */
	@SuppressWarnings("unchecked")
	public static void dumpPrefs(String name, SharedPreferences prefs) {

		if (Config.debug) { Log.d("Tools", "Dump prefs: " + name + ", has lines: " + prefs.getAll().size()); }
		
		for(Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {

			Object value = entry.getValue();
			String key = entry.getKey();

			if (Config.debug) { Log.d("Tools", "  key=" + key.toString() + "" + value.toString()); }
			
		}
		
	}
	
}
