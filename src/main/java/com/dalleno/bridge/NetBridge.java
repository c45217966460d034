/*
 * Links one TCP connection to an event source. connect opens the socket on the connecting thread.
 * attach then runs, or is called directly with a socket that is already connected; it derives
 * localMask, builds the reader and writer, starts the listener and sender and sends the handshake.
 * The listener reads incoming lines, while outgoing ones pass through outputQueue to the sender.
 * shutdown sets the flag once and leaves the teardown in performShutdown to a separate thread.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Bridges a TCP socket to the event source. Each connection gets one listener thread and one
 * sender thread, plus a connecting thread when it is opened with connect. Teardown always runs on
 * its own thread.
 */
public final class NetBridge extends AbstractBridge {

    Socket     socket          = null;
    NetBridge  handle          = null; // my instance
    Thread     listenerThread  = null;
    Thread     senderThread    = null;
    Thread     connectingThread = null;

    /**
     * Socket read timeout in ms; it also sets the join waits in performShutdown and the listener's
     * handshake wait step.
     */
    int  timeout       = 1000;
    String remoteAddress = null;
    int  remotePort  = -1;

    public NetBridge(EventSource source)
    {
        if (Config.verbose) Log.v("NetBridge", "Create net-bridge: " + this);
        bridge     = source;
        handle     = this;
    }

    @Override protected final void finalize() throws Throwable {
        if (Config.verbose) Log.v("NetBridge", "finalize net-bridge: " + this);
        // Tears down directly on the finalizer thread when shutdown was never started.
        if (!shutdown) performShutdown();
        super.finalize();
    }

    public final boolean connect(String address, int port)
    {
        boolean ok = false;

        // A bridge connects once; connect returns false while a socket or a connecting thread
        // exists.
        if (socket != null) {
            Log.e("NetBridge", "Cannot connect, socket exists already!");
        } else
        if (connectingThread != null) {
            Log.e("NetBridge", "=!!= connecting thread already exists =!!=");
        } else
        {
            socket = new Socket();

            if (socket == null) {
                Log.e("NetBridge", "Failed to create tcp socket!");
            } else
            {
                remoteAddress = address;
                remotePort  = port;

                connectingThread = new Thread(new ConnectTask(this), "NB_connecting");

                if (connectingThread == null) {
                    Log.e("NetBridge", "failed to create net-bridge connectingThread!");
                } else
                {
                    connectingThread.start();
                    // true only means the thread started; the connection result comes later
                    // through attach or shutdown.
                    ok = true;
                }
            }
        }

        return(ok);
    }

    public final boolean attach(Socket _socket)
    {
        boolean ok = false;

        if (_socket == null) {
            if (Config.debug) Log.d("NetBridge", "connect() fails, client socket is null!");
        } else
        if (!_socket.isConnected()) {
            if (Config.debug) Log.d("NetBridge", "connect() fails, client-socket is not connected!");
        } else
        if (shutdown) {
            Log.w("NetBridge", "connect(), deny: shutdown in progress!");
        } else
        {
            socket = _socket;
            remoteAddress  = socket.getInetAddress().getHostAddress();

            // generate mask
            int hash = remoteAddress.hashCode();
            // The mask comes from the hash of the peer's host address string. For example, a hash
            // with low 16 bits 0x1234 gives 0x12340000. Low bits of zero would give 0, which is
            // replaced by 0x10000, so the mask is never zero.
            localMask = (hash << 16) & 0xFFFF0000;
            if (localMask == 0) localMask = 0x10000;

            Log.i("NetBridge", "connect to remote address: "+remoteAddress+", hash: "+Integer.toHexString(hash)+", mask: "+Integer.toHexString(localMask));

            // The handshake is sent only after the streams and both threads are up; any failure
            // shuts the bridge down.
            ok = setupStreams();
            if (ok) ok = sendHandshake();
            if (!ok) shutdown("failed to connect");
        }

        return(ok);
    }

    private boolean setupStreams()
    {
        boolean ok = false;

        if (socket != null)
        try {
            // Makes readLine in the listener throw SocketTimeoutException every timeout ms, which
            // it uses to count the handshake wait and to notice shutdown.
            socket.setSoTimeout(timeout);

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), 4096);

            ok = true;
        } catch (IOException e) {
            Log.e("NetBridge", "Error on socket IO setup: "+e.toString());
        }

        if (ok) {
            if (listenerThread != null) throw new RuntimeException("a listener exists already!");
            listenerThread = new Thread(new ListenerTask(this), "NB_listener");

            ok = (listenerThread != null);
            if (ok) listenerThread.start();
        }

        if (ok) {
            if (senderThread != null) throw new RuntimeException("there is already one sender thread");

            senderThread = new Thread(new SenderTask(this), "NB_sender");
            ok = (senderThread != null);
            if (ok) senderThread.start();
        }

        return(ok);
    }

    @Override
    public final void shutdown(String cause)
    {
        Log.i("NetBridge", "Net-bridge shutdown, cause: " +cause+ (shutdown ? " [redundant]" : ""));

        // Only the first call starts teardown; later calls just log. Running performShutdown on a
        // new thread lets the listener or sender call this and then exit instead of joining
        // itself.
        if (!shutdown) {
            shutdown = true;
            new Thread(new ShutdownTask(this)).start();
        }
    }

    /**
     * Synchronized, so the finalizer and a ShutdownTask cannot tear down at once. It first
     * unregisters the endpoint if handshaked and closes the reader to end a blocked listener read,
     * then joins the listener. Next it closes the writer, wakes and joins the sender, closes the
     * socket and joins the connecting thread. Last, it unregisters from the event source and
     * notifies it.
     */
    public final synchronized void performShutdown()
    {
        shutdown = true;

        Log.i("NetBridge", "shutdown net-bridge");

        if (handshakeId != 0) {
            bridge.unregisterComponent(localEndpoint);
            handshakeId = 0;
        }

        // close the input stream
        if (reader != null) {
            try {
                if (Config.verbose) Log.v("NetBridge", "netIn closing");
                reader.close();
                if (Config.verbose) Log.v("NetBridge", "netIn closed");
            } catch (IOException e) {
            }
        }

        if (listenerThread != null) {
            try {
                if (Config.debug) Log.d("NetBridge", "Join listener-thread.");
                // Joins wait at most 3 and 2 timeouts (3000 and 2000 ms by default), so a stuck
                // thread delays teardown but does not block it.
                listenerThread.join(timeout*3);
            } catch (InterruptedException ie) {
                Log.e("NetBridge", "Joining listener thread error: "+ie.toString());
            }
        }

        if (writer != null) {
            try {
                if (Config.verbose) Log.v("NetBridge", "netOut closing");
                writer.close();
                if (Config.verbose) Log.v("NetBridge", "netOut closed");
            } catch (IOException e) {}
        }

        // wait until the sender thread is done with stream and exit
        if (senderThread != null) {

            // The sender checks shutdown after take, so any queued line, here shutdown, releases
            // it.
            try { outputQueue.put("shutdown"); } catch (InterruptedException e) {}
            Thread.yield();

            if (senderThread != null) {
                try {
                    if (Config.debug) Log.d("NetBridge", "Join sender-thread.");
                    senderThread.join(timeout*2);
                } catch (InterruptedException ie) {
                    Log.e("NetBridge", "Joining sender thread error: "+ie.toString());
                }
            }
        }

        reader = null;
        writer = null;

        if (socket != null) {
            try {
                if (Config.debug) Log.d("NetBridge", "Close connection socket");
                socket.close();
            } catch (IOException e) {
            }

            socket = null;
        }

        if (connectingThread != null) {
            try {
                connectingThread.join(timeout * 2);
            } catch (InterruptedException e) {
                Log.e("NetBridge", "Join connecting thread failure: " + e.toString());
            }
        }

        // remove bridge
        bridge.unregisterBridge(handle); // finally remove me from bridge
        bridge.notifyShutdown(); // notify bridge shutdown
        handle = null;

        if (Config.debug) Log.d("NetBridge", "shutdown complete");
    }

    protected final void onFatalError(String error)
    {
        Log.e("NetBridge", "Net-bridge fatal: " + error);

        // The router hears only of errors while the bridge is live; errors during teardown are
        // only logged.
        if (!shutdown && bridge != null) {
            bridge.sendRouterMessage("net-bridge:falal", error);
        }

        shutdown("fatal: "+ error);
    }

}
