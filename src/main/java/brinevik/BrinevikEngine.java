/*
 * Fetches blocks from remote peers and waits until the shared peer book holds the requested block.
 * getBlock returns a stored block at once; otherwise waitForBlock registers a pending want, sends
 * one Have wantlist per initiator connection, and schedules provider searches that dial more peers
 * through connectToPeer. receiveMessage parses incoming messages: wanted blocks are stored and
 * their wants removed, and Have answers schedule a Block wantlist to that peer, with a growing
 * delay for each further peer. The connection map, failedPeers and pendingWants are shared by
 * caller threads, connect callbacks and timer threads, and close empties them all.
 */
package brinevik;

import network.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.stream.MessageCodec;

import logging.Log;

import model.Packet;
import model.Request;
import model.Response;

import lanvirel.core.CancelToken;
import lanvirel.core.Connection;
import lanvirel.core.Dialer;
import lanvirel.core.Host;
import lanvirel.core.PeerBook;
import lanvirel.core.PeerIdentity;
import lanvirel.core.ResourceLimits;
import lanvirel.core.Stream;
import lanvirel.core.StreamHandler;

import proto.Callback;

public class BrinevikEngine implements Dialer {
    private static final String logTag = BrinevikEngine.class.getSimpleName();

    private final
    Settings network;

    private final
    Host router;

    /**
     * Peers whose connect attempt failed; connectToPeer skips them until close clears the set.
     */
    private final Set<Response> failedPeers =
            ConcurrentHashMap.newKeySet();

    /**
     * Filled by onConnected and addConnection; only initiator connections are used for sending,
     * and non-initiator entries are removed by connectToPeer and waitForBlock.
     */
    private final ConcurrentHashMap<Response, Connection> connections =
            new ConcurrentHashMap<>();

    private final PendingWants pendingWants = new PendingWants();

    private final
    PeerBook blockStore;

    private final
    TaskManager ledger;



    public BrinevikEngine(Settings network, Host router) {

        this.network = network;
        this.router = router;
        this.blockStore = router.getPeerBook();
        // The ledger shares the same peer book; receiveMessage hands it each message while the
        // router is started, and close shuts it down.
        this.ledger = new TaskManager(blockStore);
    }


    /**
     * findClosest calls connectToPeer for each Response it reports, passing the same token so a
     * cancelled wait stops new dials.
     */
    private void searchProviders(CancelToken token, Request request) {
        // Ask Providing Peer for Peers
        router.findClosest(token, response -> connectToPeer(token, response), request);
    }

    /**
     * Runs when the connect future completes, possibly on another thread; a failure marks the peer
     * so later searches skip it.
     */
    private void onConnected(Response response, Connection connection, Throwable throwable) {
        if (throwable != null) {
            failedPeers.add(response); // no further connections to this peer
        } else {
            Log.info(logTag, "New connection " + response);
            connections.put(response, connection); // success (if key already exists it will replaced)
        }
    }

    private void connectToPeer(CancelToken token, Response response) {
        if (failedPeers.contains(response)) {
            return; // do not try again
        }


        // An existing initiator connection is reused; a non-initiator one is dropped so this side
        // dials its own connection.
        Connection conn = connections.get(response);
        if (conn != null) {
            if (conn.isInitiator()) {
                return; // already exists
            } else {
                // remove from connections
                connections.remove(response);
            }
        }

        if (token.isCancelled()) {
            return;
        }

        // The connect is asynchronous, so this method returns before the connection exists and the
        // result lands in onConnected.
        CompletableFuture<Connection> future = network.connect(
                router, PeerAddress.of(response),
                ResourceLimits.createDefault(), false);

        future.whenComplete((connection, throwable) ->
                onConnected(response, connection, throwable));
    }


    /**
     * Waiting stops when the caller cancels or once getBlock's finally has set released, which
     * also stops provider searches still holding this token after getBlock returns.
     */
    private static boolean shouldAbort(CancelToken token, AtomicBoolean released) {
        return token.isCancelled() || released.get();
    }


    /**
     * Maps each wanted Request to its Timer. delays holds the delay in ms for the next
     * Block send, and wantPeers holds the peers already scheduled. All three maps change together
     * in addWant, removeWant and clear.
     */
    private class PendingWants extends ConcurrentHashMap<Request, Timer> {
        /**
         * Milliseconds to wait before the next Block wantlist for a request; starts at 0 in
         * addWant.
         */
        private final ConcurrentHashMap<Request, Integer> delays = new ConcurrentHashMap<>();

        /**
         * Peer ids already scheduled for a request, so each peer gets at most one Block wantlist
         * per want.
         */
        private final ConcurrentHashMap<Request, List<Packet>> wantPeers = new ConcurrentHashMap<>();

        /**
         * Returns true and adds nothing when the peer is already listed, false after adding it;
         * throws NullPointerException if the request has no list.
         */
        private boolean addPeerIfAbsent(Request request, Packet packet) {
            List<Packet> peers = wantPeers.get(request);
            Objects.requireNonNull(peers);
            if (peers.contains(packet)) {
                return true;
            } else {
                peers.add(packet);
                return false;
            }
        }

        /**
         * Fallback for computeIfAbsent when the delay entry is missing; returns 0 for any key.
         */
        private static Integer initialDelay(Request key) {
            return 0;
        }

        public boolean hasWant(Request request) {
            return containsKey(request);
        }


        @Override
        public void clear() {
            // Timers are cancelled before the maps empty so no queued task fires for a want that
            // no longer exists.
            values().forEach(Timer::cancel);
            super.clear();
            delays.clear();
            wantPeers.clear();
        }

        public void addWant(Request request) {
            // Each want gets its own Timer so removeWant can cancel every queued send for this
            // request at once; the first Have answer is scheduled with no delay.
            Timer timer = new Timer();
            put(request, timer);
            delays.put(request, 0);
            wantPeers.put(request, new ArrayList<>());
        }

        /**
         * Does nothing when the request is no longer wanted (no Timer) or this peer was already
         * scheduled.
         */
        public void scheduleWant(Request request, Connection connection) {

            Timer timer = get(request);

            if (timer != null) {

                if (addPeerIfAbsent(request, connection.getPeerId())) {
                    return;  // peer already processed
                }

                int delay = delays.computeIfAbsent(request, BrinevikEngine.PendingWants::initialDelay);

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.verbose(logTag, "scheduleWants " + request.toText() + " " + connection.getRemoteAddress());

                        // A TimerTask that throws ends the Timer's thread and later schedule calls
                        // fail, so errors are logged here to keep the want's other sends working.
                        try {
                            negotiateAndSend(connection, BrinevikMessage.buildWantlist(
                                    Callback.Wantlist.WantType.Block, Collections.singletonList(request)));

                        } catch (Throwable throwable) {
                            Log.error(logTag, throwable);
                        }
                    }
                }, delay);

                // delay is the Timer delay in ms, so each later peer waits 1500 ms longer than the
                // one before.
                delay += 1500; // increase backlog time to next try
                delays.put(request, delay);
            }
        }

        public void removeWant(Request request) {
            // cancel discards queued tasks, so no Block wantlist goes out after the want ends; an
            // unknown request only touches the maps.
            Timer timer = remove(request);
            if (timer != null) {
                timer.cancel();
            }
            delays.remove(request);
            wantPeers.remove(request);
        }
    }

    /**
     * putIfAbsent keeps an entry already stored for the same key, such as one from onConnected.
     */
    private void addConnection(Connection connection) {
        connections.putIfAbsent(connection.getObservedAddress(), connection);
    }


    /**
     * Writes the multistream line and the brinevik line. The message body is written later, in
     * onProtocol.
     */
    private static CompletableFuture negotiateProtocols(Stream stream) {
        // The two protocol ids form the handshake; negotiate later accepts only these.
        byte[] data = MessageCodec.encodeLines("/multistream/1.0.0", "/ipfs/brinevik/1.2.0");
        return stream.write(data);
    }

    /**
     * Opens a new stream, writes the handshake once the stream exists, and writes the message when
     * the remote confirms brinevik 1.2.0; it returns at once and failures surface only in the
     * handler.
     */
    private void negotiateAndSend(Connection connection, Callback message) {

        CompletableFuture<Stream> future = connection.newStream(new StreamHandler() {
            @Override
            public void onData(Stream stream, ByteBuffer data) {
                Log.info(LOG_TAG, "data writeMessage invoked");
            }

            @Override
            public void negotiate(Stream stream, String protocol) {
                List<String> protocols = Arrays.asList("/multistream/1.0.0", "/ipfs/brinevik/1.2.0");

                try {

                    // Any other protocol throws out of negotiate; sneakyThrow passes the checked
                    // Exception through unchanged.
                    if (!protocols.contains(protocol)) {
                        throw new Exception("Token " + protocol + " not supported");
                    } else {

                        // The message is written only once brinevik 1.2.0 is confirmed, and the
                        // stream is then half-closed.
                        if (Objects.equals(protocol, "/ipfs/brinevik/1.2.0")) {

                            CompletableFuture<Stream> data = stream.write(MessageCodec.toBytes(message));
                            // The half-close waits for the write to complete, so the remote sees
                            // the end only after the whole message.
                            data.thenApply(Stream::halfClose);
                        }
                    }

                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public void onError(Stream stream, Throwable throwable) {

                Log.error(LOG_TAG, throwable);
                // An error on one stream closes the whole connection.
                stream.getConnection().close();
            }
        });

        // The handshake is written only after newStream completes with the stream.
        future.thenApply(BrinevikEngine::negotiateProtocols);
    }


    @Override
    public void close() {
        // The finally block clears state and shuts the ledger down even if closing a connection
        // throws.
        try {
            connections.values().forEach(Connection::close);
        } finally {
            pendingWants.clear();
            connections.clear();
            failedPeers.clear();
            ledger.shutdown();
        }
    }

    @Override
    public void receiveMessage(Connection connection, Callback msg) throws IOException, NoSuchAlgorithmException {
        // Received Brinevik 1.2.0 message


        BrinevikMessage brinevikMessage = BrinevikMessage.parse(msg);

        // Delivered blocks are stored only when wanted; removing the want cancels queued Block
        // sends, and waitForBlock's loop then finds the block in the store.
        for (PeerIdentity peerIdentity : brinevikMessage.getPresences()) {
            Request cid = peerIdentity.getCid();
            if (pendingWants.hasWant(cid)) {

                Log.debug(logTag, "Received Block " + cid.toText() + " "
                        + connection.getRemoteAddress());
                blockStore.storeBlock(peerIdentity);

                pendingWants.removeWant(cid);
            }
        }

        // parse lists only Have presences whose block was not delivered in the same message.
        for (Request cid : brinevikMessage.getHaveCids()) {
            if (pendingWants.hasWant(cid)) {
                pendingWants.scheduleWant(cid, connection);
            }
        }

        // The ledger gets the raw message, including wants sent by the remote.
        if (router.isStarted()) {
            ledger.handleMessage(connection, msg);
        }

    }

    /**
     * Loops until the store contains the request, each pass picking up new router connections,
     * sending Have wantlists to unseen ones and keeping one provider search pending; cancellation
     * throws an Exception reading canceled.
     */
    public PeerIdentity waitForBlock(CancelToken token, Request request) {
        try {

            pendingWants.addWant(request);


            // Set while a provider search is queued or running, so the loop starts at most one at
            // a time.
            AtomicBoolean searchPending = new AtomicBoolean(false);
            // Keys already sent a Have in this call, so repeated passes send each connection only
            // one.
            HashSet<Response> responseHaves = new HashSet<>();

            try {

                while (!blockStore.contains(request)) {

                    // check for canceled
                    if (token.isCancelled()) {
                        throw new Exception("canceled");
                    }


                    router.getConnections().forEach(this::addConnection); // add all Remote Connections


                    for (Response response : connections.keySet()) {
                        // May be null if another thread removed the entry after keySet was read.
                        Connection connection = connections.get(response);

                        if (connection != null) {
                            if (connection.isInitiator()) {
                                if (!responseHaves.contains(response)) {

                                    responseHaves.add(response);

                                    negotiateAndSend(connection, BrinevikMessage.buildWantlist(
                                            Callback.Wantlist.WantType.Have, Collections.singletonList(request)));
                                }

                            } else {
                                connections.remove(response);
                            }
                        }
                    }

                    // all have messages send

                    // check for cancel
                    if (token.isCancelled()) {
                        throw new Exception("canceled");
                    }

                    // schedule a provider search, unless one is already pending
                    if (router.isListening()) {
                        // getAndSet returns the old value, so only the pass that sees false
                        // creates a Timer.
                        if (!searchPending.getAndSet(true)) {
                            Timer timer = new Timer();

                            // With no connections the search starts at once; with any connection
                            // it waits 3000 ms, giving Have answers time to arrive first.
                            int delay = 0;
                            if (!connections.isEmpty()) {
                                delay = 3000;
                            }

                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    long start = System.currentTimeMillis();
                                    // Runs on the timer's own thread; the logged time covers the
                                    // search call.
                                    searchProviders(token, request);

                                    Log.debug(logTag, "Load Provider Finish " + request.toText() + " onStart [" +
                                            (System.currentTimeMillis() - start) + "]...");

                                    if (!token.isCancelled()) {
                                        searchPending.set(false);
                                    }
                                    // one search per timer, so its thread ends with the search
                                    timer.cancel();
                                }

                            }, delay);
                        }
                    }

                }
            } finally {
                // Runs whether the block arrived, the wait was cancelled or an error escaped, and
                // cancels queued Block sends for the request.
                pendingWants.removeWant(request);
            }

            // Throws NullPointerException if the store reports the request but returns no block.
            PeerIdentity block = blockStore.getBlock(request);
            Objects.requireNonNull(block);
            return block;
        } catch (Throwable throwable) {
            // Rethrows checked exceptions such as the canceled Exception unchanged, without
            // declaring them.
            throw sneakyThrow(throwable);
        }
    }


    @Override
    public PeerIdentity getBlock(CancelToken cancel, Request request) {

        // A block already in the store is returned without any network traffic.
        PeerIdentity block = blockStore.getBlock(request);
        if (block == null) {
            AtomicBoolean released = new AtomicBoolean(false);
            try {
                Log.debug(logTag, "Block Get " + request.toText());
                // The token lambda reads released, so timer tasks that still hold it see abort
                // once this call returns.
                return waitForBlock(() -> shouldAbort(cancel, released), request);
            } finally {
                released.set(true);
                Log.debug(logTag, "Block Release  " + request.toText());
            }
        } else {
            Log.debug(logTag, "Block Release  " + request.toText());
        }


        return block;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at runtime, so the Throwable passes through unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) throwable;
    }


}
