/*
 * Takes lines from outputQueue on its own thread and writes each to the writer followed by a
 * newline, flushing after every line so it leaves at once. It stops on shutdown, a missing writer,
 * an interrupt or a write error, and shuts the bridge down when it leaves.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

import java.io.IOException;

final class BtSenderRunnable implements Runnable {
	final BtBridge bridge;
	
	BtSenderRunnable(BtBridge bridge) {
		this.bridge = bridge;
	}
	
	public final void run() {
		if(DebugFlags.debug) {
			Log.d("BtBridge", "start bt-bridge sender!");
		}
		
		while (!bridge.shutdown && bridge.writer != null) {
			
			// blocks until some string to send is there.
			String msg;
			try {
				msg = (String)bridge.outputQueue.take();
			} catch (InterruptedException e) {
				if (!bridge.shutdown) {
					bridge.fail("bt-bridge outputQueue.take throwed : "
							+ e.toString());
				}
				break;
			}
			
			// Checked after take, so the "shutdown" wake-up line from performShutdown is never
			// written.
			if (bridge.shutdown) {
				Log.i("BtBridge", "Close bt senderThread on shutdown!");
				break;
			}
			if (bridge.writer == null) {
				Log.e("BtBridge", "Close senderThread due to invalid socket!");
				break;
			}
			try {
				if(DebugFlags.debug) {
					Log.d("BtBridge", "bt-bridge send: " + msg);
				}
				bridge.writer.write(msg);
				bridge.writer.write("\n");
				bridge.writer.flush();
			} catch (IOException e) {
				if(!bridge.shutdown) {
					bridge.fail(e.toString());
				}
				break;
			}
		}
		
		Log.i("BtBridge", "finish bt-bridge sender!");
		bridge.shutdown("sender exits");
	}
}
