package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.board.ByteBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Persistence for games, padded with random noise.
 *
 */
public final class GamePersistence {
  /** Random data generator. */
  Random random = null;

  //Buffered data output stream:
  ByteBuilder buffer = new ByteBuilder();
  DataOutputStream out = null;
  
  /** Initialization vector length. Not in use in current implementation. */
  final int ivLength = 16;
  
  /** Salt length. Not in use in current implementation. */
  final int saltLength = 24;
  
  /** Number of bytes to use as padding for settings. */
  private int paddingLength = 0;
  
  /** Padding written after the padding-length byte. */
  byte[] noise = new byte[40];
  
  byte[] header = new byte[64];
  
  /** Size of header data. */
  final int headerLength = 8 + 4 + 4;

  /** Noise between settings and first board data. */
  int blockOneNoise = 0;
  /** Noise between first and second board data. */
  int blockTwoNoise = 0;
  /** Offset of settings end. */
  int settingsEnd = 0;
  /** Offset of the noise markers. */
  int markerOffset = 0;
    
  public GamePersistence(Random rand) {
    random = rand;
  }
  
  /**
   * Write first block of data, prefixed with noise.
   * 
   * @param board
   * @throws IOException
   */
  private void writeFirstBlock(Board board) throws IOException {
    // The count is 6 to 15 and never zero. writeMarkers relies on that to tell whether this block
    // was written.
    blockOneNoise = random.nextInt(10) + 0x06;
    writeNoise(blockOneNoise);
    board.writeBoard(out);
  }
  
  /**
   * Write second block of data, prefixed with noise.
   * 
   * @param board
   * @throws IOException
   */
  private void writeSecondBlock(Board board) throws IOException {
    blockTwoNoise = random.nextInt(10) + 0x06;
    writeNoise(blockTwoNoise);
    board.writeBoard(out);
  }
  
  /**
   * Write trailing noise, fill in the noise markers and dump the buffer to target.
   * @throws IOException 
   */
  private boolean writeMarkers(BufferedOutputStream target) throws IOException {
    boolean res = true;
    
    // The noise counts are zeroed at the start of store, so a zero here means a block was not
    // written during this pass.
    if ((settingsEnd == 0) || (blockOneNoise == 0) || (blockTwoNoise == 0)) {
      Log.e("Persistence", "Persistence is incomplete, abort storing!");
      res = false;
    }
    else {
      // Trailing noise is 0 to 15 bytes and is never read back.
      writeNoise(random.nextInt(0x10));
      out.flush();
      
      byte[] b = buffer.getBuffer();
      // The placeholders are filled only now, because the noise counts are drawn after the markers
      // were reserved. A count of 6 to 15 is stored as 0x30 to 0x39, and readHeader subtracts
      // 0x2a.
      b[markerOffset] = (byte)(blockOneNoise + 0x2a);
      b[markerOffset + 1] = (byte)(blockTwoNoise + 0x2a);
      target.write(buffer.toByteArray());
    }
    
    return res;
  }
  
  /**
   * Store game to given stream, padded with random noise.
   * 
   * @param target Where to store game.
   * @param settings To be saved as is, this is plain prefix.
   * @param boardA Player's own board.
   * @param boardB Opponent's board.
   * @return True if operation succeeded.
   */
  public final boolean store(BufferedOutputStream target, GameSettings settings, Board boardA, Board boardB) {
    boolean res = true;
    
    if (Config.DEBUG_LOG) Log.i("Persistence", "-------------->  Store game to persistence");
    try {
      // Both resets are needed so that writeMarkers can detect an incomplete pass.
      buffer.reset();
      blockTwoNoise = blockOneNoise = 0;
      
      /** Write prefix. */
      out = new DataOutputStream(buffer);
      out.write("LEX_SSDL".getBytes());
      
      /** Write version and sanity check. */
      final String persistedVersion = String.format("v%X%02X", GameSettings.versionMajor, GameSettings.versionMinor);
      // For version 2.1 this writes "v201", which readHeader compares digit by digit.
      out.write(persistedVersion.getBytes());
            
      /** Remember number of padding bytes, add as first settings-byte. */
      paddingLength = random.nextInt(17) + 24;
      // paddingLength is 24 to 40 and sits in the upper six bits, with two random low bits. For
      // example, 40 is stored as 0xA0 to 0xA3.
      out.writeByte((paddingLength << 2) + random.nextInt(0x04));
      
      /** Add some padding bytes. */
      for (int i=0; i<paddingLength; ++i) {
        // noise holds 40 bytes, exactly the largest padding.
        noise[i] = (byte)(random.nextInt(256));
      }
      out.write(noise, 0, paddingLength);
      
      /** Leave blank marker for later re-write. */
      markerOffset = out.size();
      // These two placeholders receive the block noise counts in writeMarkers.
      out.writeByte(0);
      out.writeByte(0);

      /** Game-settings, as is. */
      settings.writeTo(out);
      out.flush();
      // The header is 8 + 4 + 1 + padding + 2 + 8 bytes. That totals 47 to 63.
      settingsEnd = out.size();
      
      /** Add first block. */
      writeFirstBlock(boardA);

      /** Add second block. */
      writeSecondBlock(boardB);
      
      /** Rewrite markers. */
      writeMarkers(target);
      
      //Flush output stream
      target.flush();
    }
    catch (IOException ex) {
      Log.e("Persistence", "Failed to store to persistence: " + ex.toString());
      res = false;
    }

    return res;
  }
  
  /**
   * Load player's and opponent's boards from given game-dump, load and validate settings prior to this to
   * ensure sanity first.
   * 
   * @param source The game data.
   * @param settings Restored settings.
   * @param playerBoard
   * @param opponentsBoard
   * @return If restore was successful.
   */
  public final boolean restore(BufferedInputStream source, GameSettings settings, Board playerBoard, Board opponentsBoard) {
    boolean res = false;
    
    if (Config.DEBUG_LOG) Log.i("Persistence", "-------------->  Restore game from persistence");
    try {
      /* ------------------------------------------------
       * First of all, re-validate data read from incoming 
       * message, then go through the content flow:
       * ------------------------------------------------
       */
      byte[] messageData = new byte[512];
      // Only what this single read returns is parsed, at most 512 bytes. Bytes it does not fill
      // stay zero.
      source.read(messageData);
      ByteArrayInputStream bis = new ByteArrayInputStream(messageData);      
      final DataInputStream in = new DataInputStream(bis);

      /** (1) Restore settings */
      boolean checkPrefix = readHeader(settings, in);
      // readHeader sets blockOneNoise and blockTwoNoise, which the skips below depend on. It must
      // run first.
      if (checkPrefix) {
        //Skip noise before each block
        in.skip(blockOneNoise);
        res = playerBoard.readBoard(in);
        // The opponent's board is read only after the player's board succeeded.
        if (res) {
          in.skip(blockTwoNoise);
          res = opponentsBoard.readBoard(in);
        }
      }
    }
    catch (IOException ex) {
      Log.e("Persistence", "Failed to restore from persistence: " + ex.toString());
    }

    return res;
  }

  /**
   * Restore settings-only.
   * 
   * @param source
   * @param settings
   * @return If restore was successful.
   */
  public final boolean restoreSettings(BufferedInputStream source, GameSettings settings) {
    boolean res = false;
    
    try {
      /* ------------------------------------------------
       * First of all, re-validate data read from incoming 
       * message, then go through the content flow:
       * ------------------------------------------------
       */
      byte[] messageData = new byte[512];
      source.read(messageData);
      ByteArrayInputStream bis = new ByteArrayInputStream(messageData);      
      final DataInputStream in = new DataInputStream(bis);

      /** Restore settings, done! */
      res = readHeader(settings, in);
    }
    catch (IOException ex) {
      Log.e("Persistence", "Failed to restore from persistence: " + ex.toString());
    }
    
    // This runs on failure too, showing whatever the settings hold.
    if (Config.DEBUG_LOG) Log.i("Persistence", "-------------->  Restore " + settings);

    return res;
  }

  /**
   * Read stream-header from given input stream.
   * Returns same stream as-is for further processing after. 
   * 
   * @param in Data input stream.
   * @return If stream is proper game data.
   */
  private boolean readHeader(GameSettings settings, DataInputStream in) throws IOException {
    boolean checkPrefix = false;

    int len = in.read(header, 0, 8);
    if (Config.DEBUG_LOG) Log.d("Persistence", "got: " + len);
    String check = "LEX_SSDL";
    if (check.compareTo(new String(header, 0, 8)) != 0) {
      Log.e("Persistence", "Fatal: Saved game is corrupted!");
    }
    else {
      /** Check expected version. */
      in.read(header, 0, 4);
      // ASCII digits are turned into numbers. For "v201", the major is '2' - 0x30 = 2, and the
      // minor is (0 << 8) + 1 = 1.
      int occVersion = header[1] - 0x30;
      int occSubVersion = ((header[2] - 0x30) << 8) + (header[3] - 0x30);
      if ((header[0] != 'v') || (occVersion != GameSettings.versionMajor)
          || (occSubVersion != GameSettings.versionMinor)) {
        Log.e("Persistence", "Saved game has invalid version!");
      }
      else {
        //First settings-byte contains number of padding-bytes to be expected
        paddingLength = in.readByte();
        paddingLength = ((paddingLength >>> 2) & 0x3f);
        // The mask allows up to 63, but the noise array only holds 40.
        if ((paddingLength >= 0) && (paddingLength <= 40)) {
          //Skip padding bytes
          in.read(noise, 0, paddingLength);
          
          /** Read noise between settings and blocks. */
          blockOneNoise = in.readByte() - 0x2a;
          blockTwoNoise = in.readByte() - 0x2a;
          // Written counts are 6 to 15, and anything from 0 to 16 is accepted.
          if ((blockOneNoise < 0) || (blockOneNoise > 0x10)
              || (blockTwoNoise < 0) || (blockTwoNoise > 0x10)) {
            Log.e("Persistence", "Invalid noise blocks!");
          }
          else {
            /** Restore game-settings. */
            if (!settings.readFrom(in)) {
              Log.e("Persistence", "Failed to restore game settings!");
            }
            else {
              // The stream now sits at the noise before the first board.
              checkPrefix = true;
            }
          }
        }
      }
    }
    
    return checkPrefix;
  }
  
  /**
   * Write some noise bytes.
   * 
   * @param len
   * @throws IOException 
   */
  private void writeNoise(final int len) throws IOException {
    for (int i=0; i<len; ++i) {
      out.writeByte(random.nextInt(256));
    }
  }
}
