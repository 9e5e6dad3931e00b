/*
 * Converts between the Callback protobuf message and the engine's request and block types. Static
 * builders create outgoing messages: a wantlist over several requests, a block payload read from
 * the peer book, and single Have or DontHave presences. parse turns an incoming message into
 * delivered blocks keyed by request plus requests a peer reports having. dispatchWantlist routes
 * each received wantlist entry to one of four callbacks by its cancel flag, local store contents
 * and want type.
 */
package brinevik;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import com.google.protobuf.ByteString;

import data.NodeData;

import model.Request;
import model.Prefix;

import lanvirel.core.PeerBook;
import lanvirel.core.PeerIdentity;

import proto.Callback;

public final class BrinevikMessage {
    /**
     * Filled from both the blocks list and the payload list; a later entry with the same request
     * overwrites an earlier one.
     */
    private final HashMap<Request, PeerIdentity> blockPresences = new HashMap<>();
    /**
     * Only Have presences whose block was not also delivered in the same message.
     */
    private final List<Request> haveCids = new ArrayList<>();

    /**
     * An empty request list throws; the result carries a wantlist and pendingBytes 0.
     */
    public static Callback buildWantlist(Callback.Wantlist.WantType wantType, List<Request> cids) throws Exception {


        if (cids.isEmpty()) {
            throw new Exception("no cids defined");
        }

        List<Callback.Wantlist.Entry> entries = new ArrayList<>();
        // The first request gets Integer.MAX_VALUE and each later one one less, so three requests
        // get MAX, MAX-1 and MAX-2.
        int priority = Integer.MAX_VALUE;
        for (Request request : cids) {
            Callback.Wantlist.Entry entry = Callback.Wantlist.Entry.newBuilder()
                    .setBlock(ByteString.copyFrom(request.toBytes()))
                    .setPriority(priority)

                    .setCancel(false)  // default
                    .setWantType(wantType)
                    .setSendDontHave(false)   // default
                    .build();
            entries.add(entry);
            priority--;
        }


        Callback.Builder builder = Callback.newBuilder();

        Callback.Wantlist.Builder wantlistBuilder = Callback.Wantlist.newBuilder();
        for (Callback.Wantlist.Entry entry : entries) {
            wantlistBuilder.addEntries(entry);
        }
        wantlistBuilder.setFull(false);  // default

        builder.setWantlist(wantlistBuilder.build());

        builder.setPendingBytes(0);

        return builder.build();
    }

    public static BrinevikMessage parse(Callback msg) throws IOException, NoSuchAlgorithmException {
        BrinevikMessage result = new BrinevikMessage();

        for (ByteString ref : msg.getBlocksList()) {

            // Each blocks entry holds raw block bytes; the request key comes from the PeerIdentity
            // built from them.
            PeerIdentity peerIdentity = PeerIdentity.fromBlock(NodeData.parse(ref.toByteArray()));
            result.blockPresences.put(peerIdentity.getCid(), peerIdentity);
        }

        for (Callback.Peer peer : msg.getPayloadList()) {

            // Payload entries carry prefix and data separately, and the request is rebuilt from
            // the decoded prefix and the data bytes.
            PeerIdentity peerIdentity = PeerIdentity.of(
                    Prefix.toCid(Prefix.decode(peer.getPrefix().toByteArray()), peer.getData().toByteArray()),
                    NodeData.parse(peer.getData().toByteArray()));
            result.blockPresences.put(peerIdentity.getCid(), peerIdentity);
        }

        for (Callback.BlockPresence blockPresence : msg.getBlockPresencesList()) {
            Request request = Request.fromBytes(blockPresence.getCid().toByteArray());
            // A null from fromBytes aborts the whole parse with NullPointerException.
            Objects.requireNonNull(request);

            // Presences for blocks delivered in this message are skipped, and DontHave presences
            // are dropped.
            if (!result.blockPresences.containsKey(request)) {
                if (blockPresence.getType() == Callback.BlockPresenceType.Have) {
                    result.haveCids.add(request);
                }
            }
        }
        return result;
    }

    /**
     * The store must hold the block's bytes for the request, or requireNonNull throws.
     */
    public static Callback buildBlockMessage(PeerBook blockStore, Request request) {

        Callback.Builder builder = Callback.newBuilder();

        // The payload pairs the block bytes with the request's prefix, which parse uses to rebuild
        // the request.
        byte[] data = blockStore.getBlockBytes(request);
        Objects.requireNonNull(data);

        Callback.Peer peer = Callback.Peer.newBuilder()
                .setData(ByteString.copyFrom(data))
                .setPrefix(ByteString.copyFrom(request.getPrefix().toBytes())).build();
        builder.addPayload(peer);

        builder.setPendingBytes(0);
        return builder.build();
    }

    public static Callback buildDontHave(Request request) {
        Callback.Builder builder = Callback.newBuilder();

        Callback.BlockPresence.Builder blockPresenceBuilder = Callback.BlockPresence.newBuilder();

        blockPresenceBuilder.setType(Callback.BlockPresenceType.DontHave);
        blockPresenceBuilder.setCid(ByteString.copyFrom(request.toBytes()));

        builder.addBlockPresences(blockPresenceBuilder);

        builder.setPendingBytes(0);
        return builder.build();
    }

    /**
     * Same layout as buildDontHave with type Have; parse puts such requests into haveCids.
     */
    public static Callback buildHave(Request request) {
        Callback.Builder builder = Callback.newBuilder();

        Callback.BlockPresence.Builder blockPresenceBuilder = Callback.BlockPresence.newBuilder();

        blockPresenceBuilder.setType(Callback.BlockPresenceType.Have);
        blockPresenceBuilder.setCid(ByteString.copyFrom(request.toBytes()));

        builder.addBlockPresences(blockPresenceBuilder);

        builder.setPendingBytes(0);
        return builder.build();
    }

    /**
     * Each entry causes at most one callback; an entry for a missing block without sendDontHave
     * causes none.
     */
    public static void dispatchWantlist(PeerBook blockStore,
                                        Callback msg,
                                        Consumer<Request> cancel,
                                        Consumer<Request> wantBlock,
                                        Consumer<Request> wantDontHave,
                                        Consumer<Request> wantHave
    ) {

        for (Callback.Wantlist.Entry entry : msg.getWantlist().getEntriesList()) {

            if (entry.getCancel()) {
                Request request = Request.fromBytes(entry.getBlock().toByteArray());
                cancel.accept(request);
            } else {
                Request request = Request.fromBytes(entry.getBlock().toByteArray());
                Objects.requireNonNull(request);

                boolean hasBlock = blockStore.contains(request);
                if (hasBlock) {
                    // Any want type other than Block goes to wantHave.
                    boolean wantBlockType = entry.getWantType() == Callback.Wantlist.WantType.Block;
                    if (wantBlockType) {
                        wantBlock.accept(request);
                    } else {
                        wantHave.accept(request);
                    }
                } else {
                    if (entry.getSendDontHave()) {
                        wantDontHave.accept(request);
                    }
                }
            }
        }
    }

    /**
     * HashMap.values is a view backed by the map, not a copy.
     */
    public Collection<PeerIdentity> getPresences() {
        return blockPresences.values();
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up here.
     */
    public List<Request> getHaveCids() {
        return haveCids;
    }
}
