package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

/**
 * Cosmic player's profile. Simple game-stats plus private settings.
 * 
 * 
 */
public final class PlayerProfile extends ScoreStats {
  /** Rank of the profile. Updated from the points. */
  public int rank = 0;
  /** Implied profile-id. */
  public int profileId = -1;
  /** Games won and played. */
  public int wonCount = 0, gamesPlayed = 0;

  /** Sound: play sound-effects. */
  public boolean sfxEnabled = true;
  /** Music: enable/disable music player. */
  public boolean musicEnabled = true;
  
  /** Float-volume for music. */
  public float musicVolume = 0.5f;
  /** Float-volume for SFX. */
  public float sfxVolume = 0.8f;
  
  /** Display hints. */
  public boolean hintsEnabled = true;
  
  /** Display control animations. */
  public boolean animationsEnabled = true; 

  /** to be used to store arbitrary stuff like the very-first-start feature */
  public boolean extraFlag = true;
  
  /** nickname. Default is "unnamed". */
  public String name;
  
  /** random data-streams, game won't work without a proper seed! */
  public Random random = null;
  /**
   * These settings share the profile's random generator.
   */
  public GameSettings settings = null;
  
  public PlayerProfile() {
    this.name = "unnamed";
    /** Seed with current time. */
    this.random = new Random(System.currentTimeMillis());
    this.settings = new GameSettings(random);
  }
  
  /**
   * Ctor using given random generator.
   * @param rand
   */
  public PlayerProfile(Random rand) {
    // name is not set here and stays null until deserialize.
    this.random = rand;
    this.settings = new GameSettings(random);
  }
  
  /**
   * Update scores of current profile. Increments cumulative info (statistics).
   * 
   * @param gameScore
   * @param won
   */
  public final void addScore(ScoreStats gameScore, int removedBlades, boolean won, GameSettings settings) {
    // base adds game points, bonus score and removed blades. The adaptor ranges from 0.75 to 1.75.
    // For mode one, board seven, supply armada and unrevealed it is 1.75, so base 100 adds 175
    // points.
    int base = gameScore.points + gameScore.score + removedBlades;
    
    float adaptor = 1.0f;
    if (settings.isModeOne()) {
      adaptor += 0.2f;
    }
    if (!settings.isBoardSix()) {
      adaptor += 0.15f;
    }
    if (settings.armada != GameSettings.ARMADA_SUPPLY) {
      adaptor -= 0.25f;
    }
    if (settings.isRevealed()) {
      if (settings.nearTags != 0) {
        adaptor += 0.1f;
      }
    }
    else {
      adaptor += 0.4f;
    }
    
    // merge also adds the game's points and score. Both are subtracted again so that only base
    // times adaptor enters the totals.
    merge(gameScore);
    this.accuracy = 0;
    
    //Take back the merged game points, they are added with the adaptor below:
    this.points -= gameScore.points;
    this.score -= gameScore.score;
    int past = this.points;
    // The cast truncates. For example, 1000 + 100 * 1.15 gives 1115.
    this.points = (int)((float)this.points + (float)base * adaptor);
    if (Config.DEBUG_LOG) Log.d("Profile", String.format("** Score update: old: %d + points: %d"
        + ", bonus: %d, extras: %d, adaptor: %.2f => new-score: %d",
        past, gameScore.points, gameScore.score, removedBlades, adaptor, this.points));
    
    // The rank must follow the new points, before the counters change.
    updateRank();
    
    ++gamesPlayed;
    wonCount += won ? 1 : 0;
  }

  /**
   * Print short-format of player's profile to string, w/o cumulative scores.
   */
  @Override
  public final String toString() {
    /* Current format, scheme "#pf3". */
    String s = String.format(Locale.US, "#pf3:%s:%d:%d:%d:%d:%.1f:%d:%.1f:%d:%d:%d!", name, profileId, wonCount, gamesPlayed,
       sfxEnabled?1:0, musicVolume, musicEnabled?1:0, sfxVolume, hintsEnabled?1:0, animationsEnabled?1:0, extraFlag?1:0);
    // Locale.US keeps '.' in the volumes, matching Float.parseFloat in deserialize. name must not
    // contain ':' or '!', since deserialize splits on them.
    return s;
  }
  
  @Override
  public final String serialize() {
    // The profile part ends with '!'. deserialize expects exactly two '!'-separated blocks.
    String key = PlayerProfile.this.toString() + super.serialize();
    
    if (Config.DEBUG_MODE && Config.DEBUG_LOG)  Log.d("Profile", "StoreProfile-1: " + key);
    int index = profileId % BattleConstants.encodedData.length;
    // The id is prepended in plain text. deserialize reads a single character back as the key
    // index, so only one-digit ids round-trip; saveTo stores only 0 to 4.
    key = profileId + Notifier.encryptText(key, BattleConstants.encodedData[index]);
    if (Config.DEBUG_LOG)  Log.d("Profile", "StoreProfile-2: " + key);

    return key;
  }
  
  /**
   * The layout is "#pf3:", two hex digits of profile length, ',', the profile, then the settings.
   * For example, a 200-character profile gives "#pf3:C8,". A profile of 256 characters or more
   * would need three digits, which restoreEncoded does not read.
   */
  public final String toEncodedString() {
    //Store current profile information
    String pfStr = serialize();
    //Append game-settings
    String gsStr = settings.toBase64();
    //Create output-string and compile:
    final String output = String.format(Locale.US, "#pf3:%02X,%s%s", pfStr.length(), pfStr, gsStr);
    //To base-64
    return Base64.getEncoder().encodeToString(output.getBytes());
  }
  
  public final boolean restoreEncoded(final String input) {
    boolean result = false;
    try {
      final String strpBytes = new String(Base64.getMimeDecoder().decode(input));
      //Remove encoded length first
      if (!strpBytes.startsWith("#pf3:")) {
        Log.e("Profile", "Failed to restore pf+gs, not-v3");
      }
      else {
        // The characters at positions 5 and 6 hold the hex length. Position 7 is the comma.
        final int len = Integer.parseInt(strpBytes.substring(5, 7), 16);
        String profile = strpBytes.substring(8, 8 + len);
        String settings = strpBytes.substring((8 + len));
        
        GameSettings newSettings = new GameSettings(PlayerProfile.this.settings.random);
        // Settings are decoded first. If they fail, the profile is not touched; if the profile
        // fails, the old settings stay.
        if (newSettings.fromBase64(settings)) {
          if (this.deserialize(profile)) {
            result = true;
            PlayerProfile.this.settings = newSettings;
          }
        }
      }
    }
    catch(Exception ex) {      
      // A bad length or substring range also ends here, returning false.
      Log.e("Profile", "Failed to restore pf+gs, e: " + ex.toString());
    }

    return result;
  }
  
  public final void saveTo(SharedPreferences.Editor editor) {
    // In debug mode nothing is written.
    if (Config.DEBUG_MODE) {
      if (Config.DEBUG_LOG) Log.d("Profile", "Will not store profile in debug mode");
    }
    else {
      // Only ids 0 to 4 are stored.
      if ((profileId < 0) || (profileId >= 5)) {
        Log.e("Profile", "Cannot store profile with invalid id: " + profileId + ", ignore.");
      }
      else {
        //Store profile:
        String val = serialize();
        editor.putString("profile" + profileId, val);
        
        //Store board-settings
        final byte[] bytes = settings.toBytes();
        // toBytes throws if the settings are invalid and adds fresh random padding.
        val = Base64.getEncoder().encodeToString(bytes);
        editor.putString("settings" + profileId, val);
        
        //Update last profile used.
        editor.putInt("LastProfileNr", profileId);
      }
    }
  }
  
  /**
   * Store profile to preferences.
   * 
   * @param preferences
   * @return If operation succeeded.
   */
  public final boolean save(SharedPreferences preferences) {
    final SharedPreferences.Editor editor = preferences.edit();
    saveTo(editor);
    return editor.commit();
  }
  
  /**
   * Load profile from preferences, associated with given profile-id.
   * 
   * @param prefs
   * @param id
   * @return If restore was successful.
   */
  public final boolean load(SharedPreferences prefs, int id) {
    boolean res = false;
    
    if (id < 0) {
      Log.e("Profile", "Cannot restore invalid profile: " + id);
    }
    else {
      final String storedProfile = prefs.getString("profile" + id, null);
      if (storedProfile == null) {
        Log.w("Profile", "No entry for profile: " + id); 
      }
      else {
        // Try to restore profile:
        if (!this.deserialize(storedProfile)) {
          // Ignore error, report failure.
        }
        else {
          // A stored profile whose id differs from its key is rejected, though its fields are
          // already overwritten.
          if (this.profileId != id) {
            //User incompatible, unable to proceed.
            Log.e("Profile", "Restored profile-id: " + this.profileId + " does not match the required: " + id);
          }
          else {
            final String storedSettings = prefs.getString("settings" + id, null);
            // Missing settings keep the current ones. Broken ones are replaced with defaults, and
            // the profile still counts as restored.
            if (storedSettings != null) {
              try {
                final byte[] bytes = Base64.getMimeDecoder().decode(storedSettings);
                boolean parseGS = settings.restore(bytes);
                if (!parseGS) {
                  Log.w("Profile", "Reset broken game settings!");
                  settings = new GameSettings(random);
                }
              }
              catch(IllegalArgumentException e) {
                // Ignore, cannot.
              }
            }

            //Profile restored:
            res = true;
          }
        }
      }
    }

    return res;
  }
  
  /**
   * Load profile from string dump. Restores profile's id as well as all statistics.
   * 
   * @param data Input data, as textual string.
   * @return If restore was successful.
   */
  @Override
  public final boolean deserialize(String data) {
    boolean res = false;

    if (data == null) {
      Log.e("Profile", "Cannot restore from null-string!");
    }
    else {
      int pos = 0;
      
      // Check out which key to use for decryption...
      if (Config.DEBUG_LOG)  Log.d("Profile", "RestoreProfile-1: " + data);
      // The first character selects the key. Empty input or a non-digit there throws out of this
      // method instead of returning false.
      final String sIndex = data.substring(pos, 1);
      final int index = Integer.parseInt(sIndex);
      data = Notifier.decryptText(data.substring(1), BattleConstants.encodedData[index % BattleConstants.encodedData.length]);
      if (Config.DEBUG_MODE && Config.DEBUG_LOG)  Log.d("Profile", "RestoreProfile-2: " + data);
     
      if (data == null) {
        // Decryption failed, nothing to restore.
      }
      else {                
        String headerStr = "#pf";
        int sections = 2;
        // split drops trailing empty strings, so "a!b!" still yields two blocks.
        final String[] headerBlocks = data.split("!");
        if (headerBlocks.length != sections) {
          Log.e("Profile", "expect two blocks, got: " + headerBlocks.length);
        }
        else {
          String[] tokens = headerBlocks[0].split(":");
          
          if (!tokens[0].startsWith(headerStr)) {
            Log.e("Profile", "invalid string to parse, id!");
          }
          else if (tokens.length < 5) {
            Log.e("Profile", "invalid string to parse, tokens!");
          }
          else {
            // For "#pf3", the version is 3. Newer versions are parsed by the version 3 rules.
            int version = Integer.parseInt(tokens[0].substring(3));
            if (version <= 0) {
              Log.e("Profile", "unknown profile version!");
            }
            else {
              if (version > 3) {
                Log.w("Profile", "WARN: got newer profile, you shall upgrade!");
              }
              
              // Fields are overwritten one by one, so a later failure leaves the earlier ones
              // changed.
              pos = 1;
              name = tokens[pos++];

              try {
                profileId = Integer.parseInt(tokens[pos++]);
                wonCount = Integer.parseInt(tokens[pos++]);
                gamesPlayed = Integer.parseInt(tokens[pos++]);
                if (version > 1) {
                  //Require all tokens of version 2
                  if (tokens.length < 11) {
                    return res;
                  }
                  
                  // Any value other than 1 reads as false.
                  sfxEnabled = (Integer.parseInt(tokens[pos++]) == 1) ? true : false;
                  musicVolume = Float.parseFloat(tokens[pos++]);
                  musicEnabled = (Integer.parseInt(tokens[pos++]) == 1) ? true : false;
                  sfxVolume = Float.parseFloat(tokens[pos++]);
                  hintsEnabled = (Integer.parseInt(tokens[pos++]) == 1) ? true : false;
                  animationsEnabled = (Integer.parseInt(tokens[pos++]) == 1) ? true : false;
                }
                if (version > 2) {
                  extraFlag = (Integer.parseInt(tokens[pos++]) == 1) ? true : false;
                }
              }
              catch(NumberFormatException e) {
                Log.e("Profile", "Failed to parse profile: " + e.toString());
                return res;
              }

              //Restore base-prole AND compound-scores:
              if (super.deserialize(headerBlocks[1])) {
                updateRank();
                // The restored id must equal the key index read from the first character.
                if (index == profileId) {
                  res = true;
                }
              }
            }
          }
        }
      }
    }

    return res;
  }

  /**
   * Clear and remove profile from preferences.
   */
  public final void erase(SharedPreferences.Editor editor, Context ctx) {
    // Only ids 0 to 4 are erased. The caller must commit the editor.
    if ((profileId < 0) || (profileId >= 5)) {
      Log.e("Profile", "Cannot erase profile with invalid id: " + profileId + ", ingore");
    }
    else {  
      //Clear profile + settings
      editor.remove("profile" + profileId);
      editor.remove("settings" + profileId);
      
      //And the pending games
      ctx.deleteFile(ctx.getResources().getString(R.string.fPendingGame) + profileId);
      ctx.deleteFile(ctx.getResources().getString(R.string.fPendingNetGame) + profileId);
    }
  }
  
  private void updateRank() {
    int i = 0;
    // The rank is the index of the first threshold not yet reached. Points below the first
    // threshold give 0, and points reaching all of them give the array length.
    for (i=0; i<SCORE_THRESHOLDS.length; ++i) {
      if (this.points < SCORE_THRESHOLDS[i]) {
        break;
      }
    }
    
    this.rank = i;
  }
  
  /**
   * @return Higher ranked opponent. Ties will be decided by comparing score; score-ties return the given mated value.
   */
  public final boolean isRankedHigher(PlayerProfile po, boolean mated) {
    // Rank decides first, then points. Only an exact tie in both returns mated.
    boolean rankedHigher = mated;
    
    if (po.rank == this.rank) {
      // IMPORTANT: assume draw only on score equality!
      if (po.points != this.points) {
        rankedHigher = this.points > po.points ? true : false;
      }
    }
    else if (this.rank > po.rank) {
      rankedHigher = true;
    }
    else {
      rankedHigher = false;
    }
    
    return rankedHigher;
  }
  
  public static void backup(final SharedPreferences preferences, final int profileId) {
    final String storedProfile = preferences.getString("profile" + profileId, null);
    if (storedProfile != null) {
      final Calendar calnd = new GregorianCalendar();
      // The key changes once a day, so a second backup on the same day overwrites the first.
      String key = "profile" + profileId + "_bkup" + calnd.get(Calendar.YEAR) + calnd.get(Calendar.DAY_OF_YEAR);
      
      SharedPreferences.Editor e = preferences.edit();
      e.putString(key, storedProfile);
      e.commit();
      
      Log.i("Profile", "Backuped profile: " + profileId + ", key: " + key);
    }
    else {
      Log.i("Profile", "Cannot backup profile: " + profileId + " no entry");
    }
  }
  
}
