/*
 * Body of the sender thread: it takes lines from outputQueue one at a time and writes each with a
 * trailing newline, flushing after every line. It stops on shutdown, a missing socket or writer,
 * an interrupt or a write error, and always ends by calling shutdown on the bridge.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.Config;

import java.io.IOException;

final class SenderTask implements Runnable {

    final NetBridge bridge;
    SenderTask(NetBridge nb) {
        bridge = nb;
    }

    @Override public final void run() {
        if (Config.debug) Log.d("NetBridge", "start net-bridge sender!");

        while (!bridge.shutdown && bridge.socket != null && bridge.socket.isConnected())
        {
            String line;

            try {
                line = (String) bridge.outputQueue.take();
                line.split(":");
            } catch (InterruptedException ex){
                Log.e("NetBridge", "net-bridge outputQueue.take throwed : "+ ex.toString());
                break;
            }

            // take may return after shutdown began, for example with the line queued by
            // performShutdown, which is then not written.
            if (bridge.shutdown) {
                Log.i("NetBridge", "Close bt senderThread on shutdown!");
                break;
            }

            if (bridge.socket == null || bridge.writer == null) {
                Log.e("NetBridge", "Close senderThread due to invalid socket!");
                break;
            }

            // send
            try {
                if (Config.debug) Log.d("NetBridge", "net-bridge send: " + line);
                bridge.writer.write(line);
                bridge.writer.write("\n");
                bridge.writer.flush();
            } catch (IOException e) {
                // During teardown a write error just ends the loop without a fatal report.
                if (!bridge.shutdown) bridge.onFatalError(e.toString());
                break;
            }
        }

        Log.i("NetBridge", "finish net-bridge sender!");
        bridge.shutdown("sender exits");
    }
}
