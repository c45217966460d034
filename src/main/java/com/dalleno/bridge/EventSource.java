/*
 * Routes string messages between registered components and links them to a peer device over TCP or
 * Bluetooth. Senders put messages on a bounded queue that one deliver thread drains, handing each
 * to one addressed endpoint or broadcasting it; components are identified by int masks whose high
 * 16 bits are set for components living behind a bridge. The TCP accept loop turns one incoming
 * socket into a NetBridge, connect threads open outgoing links, and the shared stopping flag keeps
 * starts, stops and connects from overlapping. The router component, mask 1, is registered first
 * and is the sender of the router's own notices.
 */
package com.dalleno.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.os.Build;
import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;
import com.dalleno.CosmicPatrol.PlayerProfile;
import com.dalleno.CosmicPatrol.TheApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class EventSource {
    static final String TAG = EventSource.class.getSimpleName();
    /**
     * Cleared by shutdown; the deliver thread checks it before each take, and server starts are
     * refused while it is false.
     */
    volatile boolean running = false;
    private TheApplication app = null;
    /**
     * Fair queue of PendingComponent messages holding at most 16; sendMessage blocks the caller
     * while it is full.
     */
    ArrayBlockingQueue queue;
    /**
     * Last generated component id; it starts at 1, the router's id, so the first generated id is
     * 2.
     */
    private int nextId;
    /**
     * Holds every registered endpoint and plain consumer; delivery, replay and dumping iterate it
     * while locked on the vector itself.
     */
    Vector components;

    /**
     * Set to null by the deliver runnable when it exits, after which sendMessage refuses every
     * message.
     */
    Thread deliverThread;

    BridgeEndpoint routerComponent;
    /**
     * Port of the bound TCP server, or 0 when none; the accept loop runs only while it is above
     * 1024.
     */
    int serverPort;
    //  If true server driver accept incoming connections
    volatile boolean acceptingConnections;
    /**
     * True only on the side whose accept loop took the connection; reset by each server start and
     * by notifyShutdown once no bridge is left.
     */
    protected boolean connected;
    /**
     * Thread running the TCP or Bluetooth accept loop; stopServer joins it and then clears it.
     */
    private Thread serverThread;
    //  Network server TCP-socket. Is not null when server running
    ServerSocket tcpServerSocket;
    //  Network server BT-socket. Is not null when server running
    BluetoothServerSocket btServerSocket;

    //  Collection of bridge-objects, one per active connection
    Vector bridges;

    //  Set while the server is being stopped or an outgoing connection is being started
    volatile boolean stopping;

    /**
     * Thread of the current outgoing connect; while it is non-null connectTo refuses another
     * attempt.
     */
    Thread connectThread;

    /**
     * Targets read by the connect runnables: a device for Bluetooth, an address and port for TCP.
     */
    BluetoothDevice targetDevice;
    String targetAddress;
    int targetPort;

    int mode;
    //  own IPv4 address as WifiInfo gives it
    int localIp;

    /**
     * The router component is registered with its fixed id 1 before the deliver thread starts, so
     * it is a known sender before any message can be queued; running must already be true when the
     * thread starts, because the deliver loop exits at once otherwise.
     */
    public EventSource(TheApplication a) {
        app = a;
        queue = new ArrayBlockingQueue(16, true);
        nextId = 1;
        components = new Vector(8);
        deliverThread = null;
        routerComponent = new RouterComponent(this);
        serverPort = 0;
        acceptingConnections = false;
        serverThread = null;
        tcpServerSocket = null;
        btServerSocket = null;
        bridges = new Vector(4);
        connected = false;
        stopping = false;
        connectThread = null;
        targetDevice = null;
        targetAddress = null;
        targetPort = 0;
        mode = 0;
        registerComponent(routerComponent, 1);
        running = true;
        if (deliverThread == null) {
            deliverThread = new Thread(new MessageDeliverRunnable(this), "RouterMessageDeliver");
            if (deliverThread != null)
                deliverThread.start();
            else
                Log.e(TAG, "Failed to start router message deliver.");
        }
    }

    /**
     * The deliver loop checks running before each take, and the Finish notice wakes it when it is
     * blocked on an empty queue, so the thread ends either way; messages still queued behind are
     * not delivered.
     */
    public final void shutdown() {
        running = false;
        disableNetworking();
        sendRouterMessage("_r", "Finish");
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    //  register new net component with next generated component-id
    //  send notification about new component to all already registered components
    //  return newly generated component-id

    public final int registerComponent(BridgeEndpoint bridgecomponent) {
        // Passing 0 makes the two-argument form generate the id.
        return registerComponent(bridgecomponent, 0);
    }

    /**
     * Registers an endpoint under the given id, or under a generated one when id is 0. A component
     * already present is not added again and its own mask is returned. The id sent to
     * onComponentAdded and returned is not stored in the component, so it has to agree with
     * getMask, which delivery and unregistering use.
     */
    public final synchronized int registerComponent(BridgeEndpoint bridgecomponent, int id) {
        if (components.contains(bridgecomponent)) {
            Log.e(TAG, "try to REregister router component " + bridgecomponent.getName() + ", " + bridgecomponent);
            id = bridgecomponent.getMask();
            return id;
        }
        Iterator iterator = components.iterator();
        do {
            if (!iterator.hasNext())
                break;
            BridgeCallback eventconsumer = (BridgeCallback) iterator.next();
            // Only remote endpoints are compared; a match on kind, name and the high 16 bits of
            // the mask is logged as redundant but still registered.
            if (!(eventconsumer instanceof RemoteComponent))
                continue;
            BridgeEndpoint known = (BridgeEndpoint) eventconsumer;
            if (known.getKind().equals(bridgecomponent.getKind())
                    && known.getName().equals(bridgecomponent.getName())
                    && (known.getMask() & 0xffff0000) == (bridgecomponent.getMask() & 0xffff0000))
                Log.w(TAG, "*!!* redundant component registration! " + bridgecomponent);
        } while (true);
        // The check runs before the increment, so the last generated id is 65535 (0xffff), and
        // after that every registration throws, even one with an explicit id.
        if (nextId == 65535)
            throw new RuntimeException("Fatal: Too many components (2^16)");
        if (id == 0)
            id = ++nextId;
        Log.i(TAG, "registerNetComponent '" + bridgecomponent.getName() + "', role=" + bridgecomponent.getKind() + " with router-id:" + Integer.toHexString(id));
        components.add(bridgecomponent);
        // Every other registered component, endpoint or plain consumer, learns of the newcomer
        // with the id chosen here.
        for (Iterator it = components.iterator(); it.hasNext(); ) {
            BridgeCallback consumer = (BridgeCallback) it.next();
            if (!consumer.equals(bridgecomponent))
                consumer.onComponentAdded(bridgecomponent.getName(), bridgecomponent.getKind(), id);
        }

        // An id with a non-zero high half and a zero low half, such as 0x00030000, skips the
        // replay; any other id, such as 2 or 0x00030005, gets onComponentAdded for every other
        // endpoint.
        if (id >> 16 != 0 && (id & 0xffff) == 0) {
            return id;
        } else {
            replayComponents(bridgecomponent);
            return id;
        }
    }

    /**
     * Removes an endpoint and passes its mask to onComponentRemoved on each remaining component;
     * an endpoint whose mask equals the router's (1) stays registered, and a removed endpoint is
     * also dropped from bridges if listed there.
     */
    public final synchronized void unregisterComponent(BridgeEndpoint bridgecomponent) {
        if (!components.contains(bridgecomponent)) {
            Log.e(TAG, "cannot UNregister unknown RouterComponent " + bridgecomponent.getName());
            return;
        }
        int i = bridgecomponent.getMask();
        if (i == routerComponent.getMask()) {
            return;
        } else {
            components.remove(bridgecomponent);
            Log.i(TAG, "UNregisterComponent '" + bridgecomponent.getName() + "', role=" + bridgecomponent.getKind() + " with router-id:" + Integer.toHexString(i));
            for (Iterator iterator = components.iterator(); iterator.hasNext(); ((BridgeCallback) iterator.next()).onComponentRemoved(i)) ;
            if (bridges.contains(bridgecomponent))
                bridges.remove(bridgecomponent);
            return;
        }
    }

    //  for debug only
    public final void dumpComponents() {
        Log.d(TAG, "==== router: dump all components ====");
        synchronized (components) {
            for (Iterator iterator = components.iterator(); iterator.hasNext(); ) {
                BridgeCallback eventconsumer = (BridgeCallback) iterator.next();
                BridgeEndpoint bridgecomponent;
                // Endpoints are logged with kind and hex mask, plain consumers by name only.
                if (eventconsumer instanceof BridgeEndpoint) {
                    bridgecomponent = (BridgeEndpoint) eventconsumer;
                    Log.d(TAG, "RC name:" + bridgecomponent.getName() + ", role:" + bridgecomponent.getKind() + ", id:" + Integer.toHexString(bridgecomponent.getMask()));
                } else {
                    Log.d(TAG, "EC name:" + eventconsumer.getName());
                }
            }
        }
        synchronized (bridges) {
            for (Iterator iterator = bridges.iterator(); iterator.hasNext(); ) {
                AbstractBridge bridge = (AbstractBridge) iterator.next();
                Log.d(TAG, "Bridge: " + bridge.getLocalMask());
            }
        }
    }

    //  register any consumer of event-bridge
    //  all net components replayed to them
    //  without any message delaying

    public final synchronized void registerConsumer(BridgeCallback consumer) {
        if (components.contains(consumer)) {
            Log.e(TAG, "skip re-registering event consumer " + consumer.getName() + ", " + consumer);
            return;
        }
        Log.i(TAG, "register EventConsumer " + consumer.getName() + ", " + consumer);
        replayComponents(consumer);
        components.add(consumer);
    }

    /**
     * Also removes endpoints, but without the onComponentRemoved notices that unregisterComponent
     * sends.
     */
    public final synchronized void unregisterConsumer(BridgeCallback consumer) {
        if (components.remove(consumer))
            Log.i(TAG, "UNregister EventConsumer " + consumer.getName() + ", " + consumer);
        else
            Log.e(TAG, "cannot UNregister unknown EventConsumer " + consumer.getName() + ", " + consumer);
    }

    //  replay all known components to event consumer
    protected final void replayComponents(BridgeCallback consumer) {
        // Only endpoints other than the consumer itself are reported, each with its own getMask
        // value, while the vector is locked against the deliver thread.
        synchronized (components) {
            Iterator iterator = components.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                BridgeCallback eventconsumer = (BridgeCallback) iterator.next();
                if (!eventconsumer.equals(consumer) && (eventconsumer instanceof BridgeEndpoint)) {
                    BridgeEndpoint bridgecomponent = (BridgeEndpoint) eventconsumer;
                    consumer.onComponentAdded(bridgecomponent.getName(), bridgecomponent.getKind(), bridgecomponent.getMask());
                }
            } while (true);
        }
    }

    //  sendMessage an event to other components; add event to queue then exit
    //  NOTE: always send events to other components only. Let component sendMessage
    //  self (itself) events directly by itself
    public final boolean sendMessage(BridgeEndpoint bridgecomponent, int toCompId, String msgKind, String msg) {
        if (!components.contains(bridgecomponent)) {
            Log.e(TAG, "skip msg <sender unknown> sender:" + bridgecomponent.getName() + ", receiver:" + Integer.toHexString(toCompId) + ", kind:" + msgKind + ", msg:" + msg);
            return false;
        }
        if (deliverThread == null) {
            Log.e(TAG, "skip msg <no msg-deliverer> sender:" + bridgecomponent.getName() + ", receiver:" + Integer.toHexString(toCompId) + ", kind:" + msgKind + ", msg:" + msg);
            return false;
        }
        //  wrap message to component-object
        PendingComponent pendingcomponent = new PendingComponent(this);
        pendingcomponent.component = bridgecomponent;
        pendingcomponent.id = toCompId;
        pendingcomponent.name = msgKind;
        pendingcomponent.value = msg;
        try {
            queue.put(pendingcomponent);
            return true;
        } catch (InterruptedException interruptedexception) {
            Log.e(TAG, "Failed to queue msg, reason: " + interruptedexception.toString());
            Log.e(TAG, "Failed to queue msg, sender:" + bridgecomponent.getName() + ", receiver:" +
                    Integer.toHexString(toCompId) + ", kind:" + msgKind + ", msg:" + msg);
        }
        return false;
    }

    //  send message to this component
    public final void sendRouterMessage(String msgName, String msgBody) {
        // Id 0 makes this a broadcast from the router to every local component; the deliver loop
        // leaves out remote ones.
        sendMessage(routerComponent, 0, msgName, msgBody);
    }

    //  get number of active net-bridges
    public final int getBridgeCount() {
        return bridges.size();
    }

    //  return true if any net server socket is waiting for input
    public final boolean isServerRunning() {
        // A server thread without any socket counts as not running.
        return serverThread != null && (btServerSocket != null || tcpServerSocket != null);
    }

    //  If true then this side accepted the connection of an active bridge
    public final boolean isConnected() {
        return connected;
    }

    //  Start tcp-socket-listening thread
    public final boolean startTcpServer(int port) {
        // connected is reset on every call, even when the start is refused.
        connected = false;
        if (!running) {
            return false;
        }
        if (stopping)
            return false;
        // Ports up to 1024 are refused; the accept loop also stops whenever serverPort is 1024 or
        // below.
        if (port <= 1024) {
            return false;
        }
        //  If we're already waiting for connections on some port then ignore attempt
        if (port == serverPort && tcpServerSocket != null && !tcpServerSocket.isClosed()
                && serverThread != null && serverThread.isAlive()) {
            Log.w(TAG, "Server is running, ignore...");
            Log.v(TAG, "Server state: " + (serverThread == null ? "null" : (serverThread.isAlive() ? "alive" : "dead")));
            return true;
        }
        if (DebugFlags.routerLog)
            Log.d(TAG, "Start router tcp-server");
        // Cleared first so that a failed bind leaves serverPort at 0.
        serverPort = 0;
        // Any other server, TCP or Bluetooth, is stopped synchronously and every bridge shut down
        // before the new port is bound.
        if (tcpServerSocket != null || serverThread != null) {
            Log.w(TAG, "Server is running with other config, try to kill!");
            stopServer();
            shutdownAllNetBridges("Router::startTcpServer()");
        }
        // BindException is caught before IOException because it is a subclass of it; each failure
        // is broadcast as an _rNet router message.
        try {
            tcpServerSocket = new ServerSocket(port);
            serverPort = port;
        } catch (BindException e) {
            Log.e(TAG, "Server error on socket bind to: " + port);
            sendRouterMessage("_rNet", "FailOnBind:" + port);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Server error on socket create: " + e.toString());
            sendRouterMessage("_rNet", "FailOnServing:" + e.toString());
            return false;
        }
        // Set before the thread starts, since the accept loop closes every client while it is
        // false.
        acceptingConnections = true;
        serverThread = new Thread(new TcpServerRunnable(this), "TcpServer");
        if (serverThread != null)
            serverThread.start();
        else
            return false;
        return true;
    }

    //  Start BT-socket-listening thread
    public final synchronized boolean startBtServer(BluetoothAdapter adapter) {
        connected = false;
        if (!running)
            return false;
        if (stopping) {
            return false;
        }
        // Any existing Bluetooth socket or server thread, including a TCP one, counts as running,
        // so this returns true without starting anything.
        if (btServerSocket != null || serverThread != null) {
            Log.w(TAG, "Server is running, ignore...");
            Log.v(TAG, "Server state: " + (serverThread == null ? "null" : (serverThread.isAlive() ? "alive" : "dead")));
            return true;
        }
        if (DebugFlags.btLog)
            Log.d(TAG, "Start router bt-server");
        UUID uuid = UUID.fromString("ea60f6a1-97c4-34fc-95e8-0069c52a91db");
        // The insecure socket is used from API level 10 (GINGERBREAD_MR1) onward unless the
        // profile's extraFlag is set; otherwise the secure socket is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !app.getProfile().extraFlag) {
            try {
                Log.d(TAG, "Use insecure bt-server socket");
                //  insecure listening is called through reflection
                Class adapterClass = adapter.getClass();
                Class paramTypes[] = new Class[2];
                paramTypes[0] = java.lang.String.class;
                paramTypes[1] = java.util.UUID.class;
                Method listenMethod =
                        adapterClass.getMethod("listenUsingInsecureRfcommWithServiceRecord", paramTypes);
                Object args[] = new Object[2];
                args[0] = "CosmicPatrol";
                args[1] = uuid;
                btServerSocket = (BluetoothServerSocket) listenMethod.invoke(adapter, args);
            } catch (Exception exception) {
                // A failure here leaves btServerSocket null, so the method returns false without
                // an _rNet notice.
                Log.e(TAG, "Failed to use insecureRfCommServerSocket! " + exception.toString());
            }
        } else {
            try {
                Log.d(TAG, "Use secure bt-server socket");
                btServerSocket = adapter.listenUsingRfcommWithServiceRecord("CosmicPatrol", uuid);
            } catch (IOException ioexception) {
                Log.e(TAG, "Cannot create bt-server-socket: " + ioexception.toString());
                sendRouterMessage("_rNet", "FailOnServing");
            }
        }
        // Reached with a null socket when either listen call failed.
        if (btServerSocket == null) {
            return false;
        }
        acceptingConnections = true;
        serverThread = new Thread(new RouterServerThread(this), "BtServer");
        if (serverThread != null)
            serverThread.start();
        else
            return false;
        return true;
    }

    //  stop server socket and all bridges
    public final void disableNetworking() {
        // postStopServer returns at once and leaves its work to a helper thread, so the bridges
        // are shut down without waiting for it.
        postStopServer("Router::disableNetworking()");
        shutdownAllNetBridges("Router::disableNetworking()");
    }

    //  Stop server socket from other thread with help of helper thread
    public final synchronized void postStopServer(String name) {
        if (DebugFlags.routerLog)
            Log.d(TAG, "postStopServer(), reason: " + name + (stopping ? " [redundant]" : ""));
        // stopping doubles as the guard: while a stop or an outgoing connect is in progress,
        // further requests are dropped, not queued.
        if (stopping)
            return;
        stopping = true;
        Thread thread = new Thread(new ServerStartRunnable(this));
        thread.start();
    }

    //  Close server sockets and wait for the server thread
    final synchronized void stopServer() {
        // Set first so that the accept loop, woken by the socket closing below, exits instead of
        // logging an error and retrying.
        stopping = true;
        Log.i(TAG, "stopServer()");
        if (tcpServerSocket != null) {
            try {
                Log.i(TAG, "Close tcpServerSocket: " + tcpServerSocket);
                if (!tcpServerSocket.isClosed()) {
                    tcpServerSocket.close();
                }
            } catch (IOException e) {
                if (DebugFlags.routerLog) {
                    Log.d(TAG, "ForceClosing server-tcp-socket! araises: " + e.toString());
                }
            }
            serverPort = 0;
            tcpServerSocket = null;
        }
        if (btServerSocket != null) {
            try {
                Log.i(TAG, "Close btServerSocket: " + btServerSocket);
                btServerSocket.close();
                if (DebugFlags.btLog)
                    Log.d(TAG, "Close btServerSocket done");
            } catch (IOException ioexception) {
                Log.e(TAG, "Closing server-bt-socket! araises: " + ioexception.toString());
            }
            btServerSocket = null;
        }
        // Waits at most 2 seconds; the thread reference is dropped even if the thread is still
        // alive after that.
        if (serverThread != null) {
            if (serverThread.isAlive()) {
                try {
                    Log.i(TAG, "Wait for server thread to finish...");
                    serverThread.join(2000L);
                } catch (InterruptedException interruptedexception) {
                    Log.e(TAG, "Failure on join server thread: " + interruptedexception.toString());
                }
            }
            serverThread = null;
        }

        // Cleared on return, so starts and connects are accepted again.
        stopping = false;
        Log.i(TAG, "stopServer() done");
    }

    //  Stop all active bridges
    public final void shutdownAllNetBridges(String name) {
        // With no bridges nothing happens, not even the setOpProfile(null) call below.
        if (bridges.isEmpty())
            return;
        if (DebugFlags.routerLog)
            Log.d(TAG, "shutdownAllNetBridges() reason: " + name);
        // Each bridge is shut down under the bridges lock; none is removed from the list here.
        synchronized (bridges) {
            for (Iterator iterator = bridges.iterator(); iterator.hasNext(); ) {
                AbstractBridge bridge = (AbstractBridge) iterator.next();
                bridge.shutdown("in Router::shutdownAllNetBridges()");
            }
        }
        app.setOpProfile(null);
    }

    //  Start connecting to a bluetooth device in a helper thread
    public final boolean connectTo(BluetoothDevice device) {
        // Only one link at a time: refused while any bridge exists, while a stop or connect is in
        // progress, or while a connect thread is set.
        if (!bridges.isEmpty()) {
            Log.e(TAG, "bridgeList is in use, deny connect!");
            return false;
        }
        if (stopping)
            return false;
        if (connectThread != null) {
            return false;
        }
        // stopping stays set for the attempt, so server starts, postStopServer requests and a
        // second connect are refused meanwhile.
        stopping = true;
        if (DebugFlags.routerLog)
            Log.d(TAG, "Router::connectTo bt-dev: " + device);
        targetDevice = device;
        connectThread = new Thread(new BtBridgeStartRunnable(this));
        connectThread.start();
        return true;
    }

    /**
     * TCP form with the same guards; the address and port are left for TcpBridgeStartRunnable.
     */
    public final boolean connectTo(String address, int port) {
        if (!bridges.isEmpty()) {
            Log.e(TAG, "bridgeList is in use, deny connect!");
            return false;
        }
        if (stopping)
            return false;
        if (connectThread != null) {
            return false;
        }
        stopping = true;
        if (DebugFlags.routerLog)
            Log.d(TAG, "Router::connectTo tcp-addr: " + address + ":" + port);
        targetAddress = address;
        targetPort = port;
        connectThread = new Thread(new TcpBridgeStartRunnable(this));
        connectThread.start();
        return true;
    }

    public final void unregisterBridge(AbstractBridge bridge) {
        if (bridge == null) {
            return;
        }
        // Remote components go first, so every local component gets onComponentRemoved for them
        // before the bridge is shut down.
        dropNetComponents(bridge);
        synchronized (bridges) {
            if (bridges.contains(bridge))
                bridges.remove(bridge);
            else
                Log.e(TAG, "cannot unregister bridge, not in list! " + bridge);
        }
        bridge.shutdown("in Router::unregisterBridge(class)");
    }

    //  Remove all remote net components registered by specified bridge-instance
    private synchronized void dropNetComponents(AbstractBridge bridge) {
        if (DebugFlags.routerLog)
            Log.d(TAG, "drop all net components for mask: " + Integer.toHexString(bridge.getLocalMask()));
        synchronized (components) {
            // Iterates a copy because unregisterComponent removes from components while the loop
            // runs; the components lock keeps the deliver thread out meanwhile.
            for (BridgeCallback eventconsumer : new Vector<BridgeCallback>(components))
                if (eventconsumer instanceof RemoteComponent) {
                    RemoteComponent remotecomponent = (RemoteComponent) eventconsumer;
                    if (remotecomponent.bridge.equals(bridge))
                        unregisterComponent(remotecomponent);
                }
        }
    }

    /**
     * Handles router-level messages from a peer bridge. For profile updated, a body of the text
     * null clears the op profile; otherwise the body is decoded, and a failed decode is answered
     * with net fatal over that bridge and every bridge is shut down. A net fatal from the peer is
     * rebroadcast locally before the same shutdown; other kinds are only logged.
     */
    public final void onBridgeMessage(String msgName, String msgBody, AbstractBridge bridge) {
        if (msgName.equals("profile updated")) {
            PlayerProfile playerprofile = null;
            if (!msgBody.equals("null")) {
                playerprofile = new PlayerProfile(app.getRandom());
                if (!playerprofile.restoreEncoded(msgBody)) {
                    bridge.sendRouterMessage("net fatal", "Failed to restore profile!");
                    shutdownAllNetBridges("Failed to resotre op-profile");
                    return;
                }
            }
            app.setOpProfile(playerprofile);
            sendRouterMessage("op-profile updated", "");
        } else if (msgName.equals("net fatal")) {
            sendRouterMessage(msgName, msgBody);
            shutdownAllNetBridges("Remote fatal: " + msgBody);
        } else {
            Log.w(TAG, "Unknown msgKind: " + msgName + ", msg: " + msgBody);
        }
    }

    /**
     * Counterpart of the profile updated branch of onBridgeMessage: a null profile travels as the
     * text null.
     */
    public static void sendProfile(AbstractBridge bridge, PlayerProfile profile) {
        bridge.sendRouterMessage("profile updated", profile == null ? "null" : profile.toEncodedString());
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sends the same profile over every bridge while the bridges list is locked.
     */
    public final void sendProfileToAll(PlayerProfile profile) {
        synchronized (bridges) {
            for (Iterator iterator = bridges.iterator(); iterator.hasNext(); sendProfile((AbstractBridge) iterator.next(), profile)) ;
        }
    }

    //  the peer accepted the handshake: it gets our own components (remote ones are filtered
    //  out by the bridge endpoint)
    final void sendComponentList(AbstractBridge bridge, Vector list) {
        replayComponents(bridge.localEndpoint);
    }

    //  the handshake is done on both sides; connected stays as the accept loops set it, true
    //  only on the side that accepted the connection
    final void notifyAccepted(BridgeEndpoint bridgeEndpoint) {
        Log.i(TAG, "handshake accepted, bridge id: " + Integer.toHexString(bridgeEndpoint.getMask()));
    }

    final void notifyShutdown() {
        // connected is cleared only after the last bridge is gone from the list.
        if (bridges.isEmpty())
            connected = false;
    }

    //  abort an outgoing connection attempt
    public final void cancelConnect(String cause) {
        shutdownAllNetBridges(cause);
        // Copied to a local so the null check and the join see the same thread; the wait is capped
        // at 3 seconds.
        Thread thread = connectThread;
        if (thread != null) {
            try {
                thread.join(3000L);
            } catch (InterruptedException e) {
                Log.e(TAG, "Join connect thread failure: " + e.toString());
            }
        }
    }

    //  true while a server socket is bound
    public final boolean isBound() {
        // Read once into a local because stopServer may null the field from another thread; only
        // the TCP socket is considered.
        ServerSocket socket = tcpServerSocket;
        return socket != null && socket.isBound() && !socket.isClosed();
    }

    public final void setLocalIp(int ip) {
        localIp = ip;
    }

    //  drop the connection and the server
    public final void release(String cause) {
        // Same steps as disableNetworking, with the caller's cause passed to both for logging.
        postStopServer(cause);
        shutdownAllNetBridges(cause);
    }

    //  return real application class
    public final TheApplication getApp() {
        return app;
    }
}
