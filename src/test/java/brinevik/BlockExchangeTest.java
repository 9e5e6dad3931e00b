/*
 * Robolectric tests of block exchange between the two loopback nodes of TwoNodes. A file added on
 * A is read on B. A want that no one answers is cancelled, and a block arriving after that is
 * ignored. TaskManager answers wantlists from its store: it serves blocks and haves, skips
 * cancelled entries, and sends a dont-have only when asked. Every message built by BrinevikMessage
 * parses back to the same CIDs and data.
 */
package brinevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.stream.BlockInputStream;
import app.stream.BlockOps;
import app.stream.BlockStream;
import app.stream.MessageCodec;
import app.stream.ProgressInputStream;
import app.stream.TimeoutCancellation;
import dag.Block;
import data.NodeData;
import files.Traversal;
import lanvirel.core.BlockStore;
import lanvirel.core.Connection;
import lanvirel.core.PeerIdentity;
import lanvirel.core.Responder;
import lanvirel.core.Stream;
import lanvirel.core.TcpHost;
import lanvirel.core.TwoNodes;
import model.Prefix;
import model.Request;
import proto.Callback;

@RunWith(RobolectricTestRunner.class)
public class BlockExchangeTest extends TwoNodes {
    private static final Prefix PREFIX = new Prefix(1, Prefix.DAG_PB, Prefix.SHA2_256, 32);

    /**
     * Builds a leaf block with no links from the text, stores it under its computed request and
     * returns that request.
     */
    private static Request put(BlockStore store, String text) throws Exception {
        Block block = new Block(Collections.emptyList(), text.getBytes());
        Request request = Prefix.toCid(PREFIX, NodeData.encode(block));
        store.storeBlock(PeerIdentity.of(request, block));
        return request;
    }

    @Test
    public void contentAddedOnOneNodeIsReadOnTheOther() throws Exception {
        byte[] bytes = new byte[3 * Traversal.CHUNK_SIZE + 7];
        new Random(3).nextBytes(bytes);
        Request request = BlockOps.addStream(hostA,
                new ProgressInputStream(new ByteArrayInputStream(bytes), bytes.length));
        // B connects to A before reading, so B can fetch from A the blocks it does not hold.
        connect(serverB, hostB, serverA);

        BlockStream stream = BlockStream.open(new TimeoutCancellation(null, 30), hostB, request);
        assertArrayEquals(bytes, new BlockInputStream(stream).readAllBytes());
        // After the read, B keeps the fetched blocks in its own peer book.
        assertTrue(hostB.getPeerBook().contains(request));
    }

    @Test
    public void aWantThatNoPeerAnswersEndsOnCancelAndLeavesNoWant() throws Exception {
        Connection connection = connect(serverB, hostB, serverA);
        BlockStore store = new BlockStore();
        // The block lives only in this private store, which no node serves.
        Request request = put(store, "nobody has it");

        Exception exception = assertThrows(Exception.class,
                () -> hostB.getBlock(new TimeoutCancellation(null, 1), request));
        assertEquals("canceled", exception.getMessage());

        // A block that arrives after the want was cancelled must not be stored, which shows the
        // cancel removed the want.
        hostB.receiveMessage(connection, BrinevikMessage.buildBlockMessage(store, request));
        assertFalse(hostB.getPeerBook().contains(request));
    }

    @Test
    public void theLedgerAnswersBlocksHavesDontHavesAndDropsCancelled() throws Exception {
        List<BrinevikMessage> received = new CopyOnWriteArrayList<>();
        // Records every brinevik message B receives and half-closes the stream after each one.
        hostB.register(new Responder(TcpHost.BRINEVIK) {
            @Override
            public void handle(Stream stream, ByteBuffer data) throws java.io.IOException,
                    java.security.NoSuchAlgorithmException {
                received.add(BrinevikMessage.parse(Callback.parseFrom(data.array())));
                stream.halfClose();
            }
        });
        connect(serverB, hostB, serverA);
        // A's connection to B, so the ledger's replies go to B.
        Connection toB = serverA.getConnections().get(0);
        CountDownLatch gate = new CountDownLatch(1);
        // Reads of block bytes wait on the gate, so the ledger can serve nothing until the whole
        // wantlist, including y's cancel, has been handed over.
        BlockStore store = new BlockStore() {
            @Override
            public byte[] getBlockBytes(Request cid) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getBlockBytes(cid);
            }
        };
        Request x = put(store, "x");
        Request y = put(store, "y");
        TaskManager ledger = new TaskManager(store);

        Callback wants = BrinevikMessage.buildWantlist(Callback.Wantlist.WantType.Block, Arrays.asList(x, y));
        // A copy of y's entry with cancel set, appended after the original. The message wants x
        // and y and then cancels y.
        Callback.Wantlist.Entry cancel = wants.getWantlist().getEntries(1).toBuilder().setCancel(true).build();
        ledger.handleMessage(toB, wants.toBuilder().setWantlist(wants.getWantlist().toBuilder().addEntries(cancel)).build());
        gate.countDown();
        waitFor(() -> received.size() == 1);
        // Only x's block arrives.
        assertEquals(x, received.get(0).getPresences().iterator().next().getCid());

        Request missing = Prefix.toCid(PREFIX, "missing".getBytes());
        Callback have = BrinevikMessage.buildWantlist(Callback.Wantlist.WantType.Have, Arrays.asList(y, missing));
        // The entry for missing, now asking for a dont-have reply.
        Callback.Wantlist.Entry dontHave = have.getWantlist().getEntries(1).toBuilder().setSendDontHave(true).build();
        // The first message asks for haves of y and missing without asking for dont-have, so only
        // y's have comes back.
        ledger.handleMessage(toB, have);
        // The second message sends only missing, with sendDontHave set. The reply has neither
        // haves nor block presences.
        ledger.handleMessage(toB, have.toBuilder().setWantlist(Callback.Wantlist.newBuilder().addEntries(dontHave)).build());
        waitFor(() -> received.size() == 3);
        // The pause followed by the exact count shows that no extra reply comes late, for example
        // one for missing from the first message.
        Thread.sleep(300);
        assertEquals(3, received.size());
        assertEquals(List.of(y), received.get(1).getHaveCids());
        assertTrue(received.get(2).getHaveCids().isEmpty());
        assertTrue(received.get(2).getPresences().isEmpty());
        ledger.shutdown();
    }

    @Test
    public void everyBuiltMessageParses() throws Exception {
        BlockStore store = new BlockStore();
        Request x = put(store, "x");
        Request y = put(store, "y");
        Callback wants = BrinevikMessage.buildWantlist(Callback.Wantlist.WantType.Have, Arrays.asList(x, y));
        // The second entry in the list gets priority Integer.MAX_VALUE - 1.
        assertEquals(Integer.MAX_VALUE - 1, wants.getWantlist().getEntries(1).getPriority());
        assertEquals(y, Request.fromBytes(wants.getWantlist().getEntries(1).getBlock().toByteArray()));
        // A wantlist with no CIDs is refused.
        assertThrows(Exception.class, () -> BrinevikMessage.buildWantlist(
                Callback.Wantlist.WantType.Block, Collections.emptyList()));
        // A wantlist carries no block presences.
        assertTrue(BrinevikMessage.parse(wants).getPresences().isEmpty());

        BrinevikMessage block = BrinevikMessage.parse(BrinevikMessage.buildBlockMessage(store, x));
        PeerIdentity identity = block.getPresences().iterator().next();
        assertEquals(x, identity.getCid());
        // The parsed block carries back the stored text.
        assertArrayEquals("x".getBytes(), identity.getBlock().getBytes());
        assertEquals(List.of(y), BrinevikMessage.parse(BrinevikMessage.buildHave(y)).getHaveCids());
        assertTrue(BrinevikMessage.parse(BrinevikMessage.buildDontHave(y)).getHaveCids().isEmpty());

        // One message holds both a block and a have for x; the parse does not list x as a have.
        Callback blockAndHave = BrinevikMessage.buildBlockMessage(store, x).toBuilder()
                .addAllBlockPresences(BrinevikMessage.buildHave(x).getBlockPresencesList()).build();
        assertTrue(BrinevikMessage.parse(blockAndHave).getHaveCids().isEmpty());
        // For a message this small, toBytes adds exactly one byte to the serialized size.
        assertEquals(MessageCodec.toBytes(wants).length, wants.getSerializedSize() + 1);
    }
}
