package com.dalleno.CosmicPatrol;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Random;

/**
 * Game-settings that hold information on the general game setup. This includes parameters
 * like game-mode, board-type, armada, AI level, etc.
 * 
 * This class also implements interface for serializing settings as raw bytes or an unified, 
 * public base-64 string.
 */
public final class GameSettings {
  
  private static final String TAG = "GameSettings";
  /** Protocol version, major number. */
  static final int versionMajor = 2;
  /** Protocol version, subversion. */
  static final int versionMinor = 1;
  /** Version of persisted game-settings. */
  public static final int persistVersion = Config.DEBUG_LOG ? 2 : 4;
  /** Human-readable version string. */
  public static final String versionString = String.format("v%d.%02d", versionMajor, versionMinor);
    
  /** Game-mode, 0 or 1. */
  public final static int MODE_ONE = 1;
  /**
   * Valid values are 0 and MODE_ONE. restore keeps only the low bit, so a restored mode is always
   * 0 or 1.
   */
  public int mode = 0;
  /** Armada mode, 0 or 1. */
  public final static int ARMADA_SUPPLY = 1;
  /**
   * validate accepts 0 up to ARMADA_SUPPLY. It is packed into the two low bits of byte 3.
   */
  public int armada = 1;
  /** Near-tags, off/on. */
  public int nearTags = 0; //off as default
  /** AI level, 0 or 1. */
  public int aiLevel = 0;
  /** Reveal mode, 0 means revealed. */
  public final static int REVEAL_ON = 0;
  /**
   * Only bit 0 of byte 4 carries this value through toBytes and restore.
   */
  public int reveal = REVEAL_ON;
  /** Number of ships, defaults to ten. */
  public int shipCount = 10;
  /** Board size, defaults to 11x9. */
  public int boardWidth = 11;
  /**
   * toBytes packs width and height into one 4-bit field each in byte 2.
   */
  public int boardHeight = 9;
  /** game-board plan type. */
  public static final int BOARD_TYPE_SIX = 6;
  public static final int BOARD_TYPE_SEVEN = 7;
  /**
   * The constructor passes this default through setBoardType, so the starting size is 11x9.
   */
  public int boardType = BOARD_TYPE_SEVEN;
  /**
   * This must be set before toBytes, which draws its padding from it. copyFrom shares the same
   * instance.
   */
  public Random random = null;
      
  /**
   * toBytes fills and returns this one array, and readFrom reads into it. A dump returned earlier
   * is overwritten by the next call of either.
   */
  private final int byteLength = 8;
  private byte[] buffer = new byte[byteLength];
  
  public GameSettings(Random rand) {
    this.random = rand;
    setBoardType(boardType); //Apply board size of the default board-type
  }

  /**
   * Copy settings from given instance.
   * 
   * @param gs 
   */
  public final void copyFrom(GameSettings gs) {
    random = gs.random;
    aiLevel  = gs.aiLevel;

    mode = gs.mode;
    armada = gs.armada;
    nearTags = gs.nearTags;
    reveal = gs.reveal;
    shipCount = gs.shipCount;
    boardWidth = gs.boardWidth;
    boardHeight = gs.boardHeight;
    boardType = gs.boardType;
    
    // All fields are copied before validation, so on failure this instance keeps the rejected
    // values when the exception is thrown.
    if (!validate()) {
      throw new RuntimeException("Fatal: Game settings are broken!");
    }
  }
  
  /**
   * Set game-mode.
   * 
   * @param m
   */
  public final void setMode(int m) {
    this.mode = m;
  }
  
  /** @return Current game-mode. */
  public final int getMode() {
    return mode;
  }
  
  /**
   * Any value other than BOARD_TYPE_SEVEN selects board six at 10x10. The type, width and height
   * always change together.
   */
  public final void setBoardType(int t) {
    if (t == BOARD_TYPE_SEVEN) {
      boardType = BOARD_TYPE_SEVEN;
      boardWidth = 11;
      boardHeight = 9;
    } else {
      boardType = BOARD_TYPE_SIX;
      boardWidth = 10;
      boardHeight = 10;
    }
  }
 
  /**
   * This method will actually PADD settings with random bits!
   * Resulted raw data may or may not correspond with the board-dump produced prior.
   *  
   * @return Binary representation of settings's dump.
   */
  public final byte[] toBytes() {
    // Only validated values are packed. The defaults give 0x20, 0x0A, 0xB9, 0x71: major 2 with
    // near-tags off, mode 0 with 10 ships, 11x9, then board seven with AI 0 and armada 1.
    if (!validate()) {
      throw new RuntimeException("Fatal: Game settings are broken!");
    }

    /** Major version and near-tags. */
    buffer[0] = (byte)((versionMajor << 4) + (this.nearTags << 0));
    /** General settings 1: mode, numberOfShips */
    buffer[1] = (byte)((mode << 4) + shipCount);
    /** General settings 2: width, height */
    buffer[2] = (byte)((boardWidth << 4) + boardHeight);
    /** Binary flags: boardType (six/seven), aiLevel, armada. */
    buffer[3] = (byte)((boardType << 4) + (aiLevel << 2) + armada);
    
    /** Pad with random bits: */
    buffer[4] = (byte)((random.nextInt(256) << 1) + reveal);

    // Bytes 5 to 7 are pure noise. Byte 4 holds reveal in bit 0 under random bits, so two dumps of
    // the same settings differ.
    buffer[5] = (byte)random.nextInt(256);
    buffer[6] = (byte)random.nextInt(256);
    buffer[7] = (byte)random.nextInt(256);
        
    // This is the shared buffer, not a copy.
    return buffer;
  }
  

  /**
   * Write current settings to output stream.
   * 
   * @param out
   * @throws IOException
   */
  public final void writeTo(DataOutputStream out) throws IOException {
    this.toBytes();
    out.write(buffer);
  }
  
  /**
   * Serialize dump into Base64-string.
   * 
   * @return Settings's Base64 representation, if you will.
   */
  public final String toBase64() {
    // Padding is redrawn on each call, so the string changes even when the settings do not.
    return Base64.getEncoder().encodeToString(toBytes());
  }
  
  /**
   * Restore settings from raw base64 string input, copy them into current instance if all is fine.
   * 
   * @param s Input as basb64 string.
   * @return If restore was successful.
   */
  public final boolean fromBase64(String s) {
    boolean res = false;
    byte[] target = null;
    
    try {
      target = Base64.getMimeDecoder().decode(s);
    }
    catch(IllegalArgumentException e) { //Broken base64 string
      Log.e(TAG, "GS de-base64 failed: " + e.toString());
      // Returning here, before restore, leaves this instance untouched.
      return false;
    }
    
    res = restore(target);
    
    return res;
  }
  
  /**
   * Restore settings from given dump, copy them into current instance if all is fine.
   * 
   * @param data Serialized settings (from phone or from communication).
   * @return If restore was successful.
   */
  public final boolean restore(byte[] data) {
    boolean res = false;
    // The fields are read into a copy, which is taken over only once it is valid.
    GameSettings gs = new GameSettings(random);
        
    // Only bytes 0 to 4 are read.
    if (data.length < 5) { //ALERT
      Log.e(TAG, "Failed to restore GS! invalid size: " + data.length);
    }
    else {
      // toBytes never sets bits 1 to 3, so ver2 is 0 for dumps written here. It is only logged.
      int ver1 = (int)((data[0] >>> 4) & 0xf);
      int ver2 = (int)((data[0] >>> 1) & 0x07);
      gs.nearTags = (int)((data[0] >>> 0) & 0x01);

      // Equal or older major versions are parsed. Only a newer one is refused.
      if (ver1 > versionMajor) {
        Log.e(TAG, "Cannot restore newer GS version: " + ver1 + "." + ver2 
            + ", my: " + versionMajor + ".0");
      }
      else {
        gs.mode = (int)((data[1] >>> 4) & 0xf & 0x1);

        gs.shipCount = (int)((data[1] >>> 0) & 0xf);
 
        // The shifts act on the sign-extended int, so each field is masked. For example, byte 0xB9
        // reads as -71, and (-71 >>> 4) & 0xf gives 11.
        gs.boardWidth = (int)((data[2] >>> 4) & 0xf);
        gs.boardHeight = (int)((data[2] >>> 0) & 0xf);
        
        gs.boardType =(int)((data[3] >>> 4) & 0xf);
        gs.aiLevel = (int)((data[3] >>> 2) & 0x3);
        gs.armada = (int)((data[3] >>> 0) & 0x3);
        
        gs.reveal = ((int)(data[4]) & 0x01);
        
        res = gs.validate();
        if (res) copyFrom(gs);
      }
    }
    
    return res;
  }
  
  /**
   * Parse raw data from incoming stream. Side effect: read bytes!
   * 
   * @param in
   * @return If restore was successful.
   * @throws IOException
   */
  public final boolean readFrom(DataInputStream in) throws IOException {
    boolean res = false;
    
    in.readFully(buffer);
    
    res = restore(buffer);

    return res;
  }
  
  /**
   * Checks run in a fixed order, and rsn names the first failing field. Limits: mode and nearTags
   * 0 or 1, armada and aiLevel 0 to 1, exactly 10 ships, each side 7 to 24, board six or seven.
   * reveal is not checked.
   */
  private boolean validate() {
    boolean res = false;
    String rsn = "Mode: " + mode;
    
    if ((mode == MODE_ONE) || (mode == 0)) {
      rsn = "Armada: " + armada;
      
      if ((armada >= 0) && (armada <= ARMADA_SUPPLY)) {
        rsn = "NearTags: " + nearTags;
          
        if ((nearTags == 0) || (nearTags == 1)) {
          rsn = "Ai: " + aiLevel;
        
          if ((aiLevel >= 0) && (aiLevel <= 1)) {
            rsn = "ShipCnt: " + shipCount;
          
            if (shipCount == 10) {
              rsn = "BoardSize: " + boardWidth + "x" + boardHeight;
            
              if ((boardWidth >= 7) && (boardHeight >= 7)
                  && (boardWidth <= 24) && (boardHeight <= 24)) {
                rsn = "BoardType: " + boardType;
                
                if ((boardType == BOARD_TYPE_SIX) || (boardType == BOARD_TYPE_SEVEN)) {
                  res = true;
                }
              }
            }
          }
        }
      }
    }

    if (res == false) {
      Log.e(TAG, "Validation on restored GS failed! " + rsn);
    }

    return res;
  }
  
  public final boolean isBoardSix() {
    return (boardType == BOARD_TYPE_SIX);
  }

  public final boolean isBoardSeven() {
    return (boardType == BOARD_TYPE_SEVEN);
  }
  
  public final boolean isModeOne() {
    return mode == MODE_ONE;
  }
  
  /**
   * REVEAL_ON is 0, so this is true at the default.
   */
  public final boolean isRevealed() {
    return (reveal == REVEAL_ON);
  }
  
  /**
   * Stringify game-settings dump (for the log).
   */
  @Override
  public final String toString() {
    return "GameSettings v" + versionMajor + ".0, mode: " + mode
        + " " + boardWidth + "x" + boardHeight + ", board: " + boardType
        + ", armada: " + armada;
  }
}
