/*
 * Robolectric tests of content handling on the host of the Node singleton. They cover adding
 * streams as blocks and reading them back byte for byte, progress reporting and cancellation while
 * adding, listing and resolving directory links and walking them, reading a block that no peer
 * holds, and the contract of NullRouting. Content comes in two ways: chunked through
 * BlockOps.addStream, or built by hand as a single block by store, which writes the metadata bytes
 * itself.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import dag.Block;
import dag.BlockLink;
import data.NodeData;
import files.Traversal;
import lanvirel.core.CancelControl;
import lanvirel.core.Host;
import lanvirel.core.Link;
import lanvirel.core.PeerIdentity;
import meta.Metadata;
import model.Prefix;
import model.Request;
import node.Node;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Every hand-built block uses this prefix, so its request is computed from the encoded block.
     */
    private static final Prefix PREFIX = new Prefix(1, Prefix.DAG_PB, Prefix.SHA2_256, 32);
    private Host host;

    @Before
    public void setUp() {
        host = Node.getInstance(RuntimeEnvironment.getApplication()).getHost();
    }

    /**
     * Seeding Random with the size gives the same content for the same size, so failures
     * reproduce; size 0 gives an empty array.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private Request add(byte[] bytes) throws IOException {
        // The known length lets the progress stream turn bytes read into percentages.
        return BlockOps.addStream(host, new ProgressInputStream(new ByteArrayInputStream(bytes), bytes.length));
    }

    private Request store(Metadata.Type type, long size, BlockLink... links) throws Exception {
        // Nine bytes: one byte for the type ordinal, then the size as an 8-byte big-endian long.
        // For example, a Directory of size 0 is the ordinal byte followed by eight zero bytes.
        byte[] data = ByteBuffer.allocate(9).put((byte) type.ordinal()).putLong(size).array();
        Block block = new Block(Arrays.asList(links), data);
        Request request = Prefix.toCid(PREFIX, NodeData.encode(block));
        // Stored straight into the peer book, so lookups find the block locally without any
        // network.
        host.getPeerBook().storeBlock(PeerIdentity.of(request, block));
        return request;
    }

    @Test
    public void addedStreamsReadBackByteForByte() throws Exception {
        // The sizes cover empty input, one short chunk, and three full chunks plus a 5-byte tail.
        for (int size : new int[]{0, 11, 3 * Traversal.CHUNK_SIZE + 5}) {
            byte[] bytes = bytes(size);
            Request request = add(bytes);
            BlockStream stream = BlockStream.open(null, host, request);
            assertEquals(size, stream.size());
            assertArrayEquals(bytes, new BlockInputStream(stream).readAllBytes());
        }
    }

    @Test
    public void progressIsReportedInWholePercentsAndStopsOnCancel() throws Exception {
        List<Integer> percents = new ArrayList<>();
        boolean[] cancelled = {false};
        // Progress is recorded, and cancellation switched on, through a list and a one-element
        // array, because locals captured by the inner class must be effectively final.
        CancelControl control = new CancelControl() {
            public void setProgress(int percent) {
                percents.add(percent);
            }

            public boolean isActive() {
                return true;
            }

            public boolean isCancelled() {
                return cancelled[0];
            }
        };
        ProgressInputStream stream = new ProgressInputStream(new ByteArrayInputStream(bytes(2048)), control, 2048);
        // Four reads of 512 out of 2048 bytes each add a quarter of the total, giving 25, 50, 75
        // and 100.
        while (!stream.isEof()) {
            stream.read(new byte[512]);
        }
        assertEquals(Arrays.asList(25, 50, 75, 100), percents);

        percents.clear();
        // A declared length of 0 must report no progress at all, not fail.
        BlockOps.addStream(host, new ProgressInputStream(new ByteArrayInputStream(bytes(100)), control, 0));
        assertTrue(percents.isEmpty());

        // With cancellation on, addStream must stop with the message "progress closed" instead of
        // finishing.
        cancelled[0] = true;
        Exception exception = assertThrows(Exception.class, () -> BlockOps.addStream(host,
                new ProgressInputStream(new ByteArrayInputStream(bytes(100)), control, 100)));
        assertEquals("progress closed", exception.getMessage());
    }

    @Test
    public void linksAreListedResolvedAndWalked() throws Exception {
        Request a = add(bytes(11));
        Request b = add(bytes(2 * Traversal.CHUNK_SIZE + 1));
        // The directory's size is the sum of its children's sizes: 11 plus 2 * CHUNK_SIZE + 1.
        Request docs = store(Metadata.Type.Directory, 11 + 2 * Traversal.CHUNK_SIZE + 1,
                new BlockLink("a", 11, a), new BlockLink("b", 2 * Traversal.CHUNK_SIZE + 1, b));
        // The link declares 99, which differs from docs' real size; the resolved listing below
        // must report the size from docs' own metadata.
        Request top = store(Metadata.Type.Directory, 0, new BlockLink("docs", 99, docs));

        List<Link> plain = new ArrayList<>();
        // A plain listing reports each link's own name and size with kind 8. Resolving replaces
        // these from the target block: 1 for the docs directory, 2 for file a, 3 for b's chunks.
        BlockOps.listLinks(null, plain::add, host, docs, false);
        assertEquals(Arrays.asList(Link.of(a, "a", 11, 8), Link.of(b, "b", 2 * Traversal.CHUNK_SIZE + 1, 8)), plain);
        // Equal links must also hash equally, or set lookups of listed links fail.
        assertTrue(new HashSet<>(plain).contains(Link.of(a, "a", 11, 8)));
        List<Link> resolved = new ArrayList<>();
        BlockOps.listLinks(null, resolved::add, host, top, true);
        assertEquals(Collections.singletonList(Link.of(docs, "docs", 11 + 2 * Traversal.CHUNK_SIZE + 1, 1)), resolved);
        resolved.clear();
        BlockOps.listLinks(null, resolved::add, host, docs, true);
        assertEquals(Link.of(a, "a", 11, 2), resolved.get(0));
        List<Link> chunks = new ArrayList<>();
        BlockOps.listLinks(null, chunks::add, host, b, true);
        // b is two full chunks plus one byte, so its third chunk has size 1 and an empty name.
        assertEquals(Link.of(chunks.get(2).getCid(), "", 1, 3), chunks.get(2));

        assertTrue(BlockOps.isDirectory(null, host, docs));
        assertFalse(BlockOps.isDirectory(null, host, a));
        assertTrue(BlockOps.hasLink(null, host, docs, "b"));
        assertFalse(BlockOps.hasLink(null, host, docs, "c"));
        // resolveFirst follows the names one level at a time. An empty path returns the start, and
        // a missing name shows up as a NullPointerException.
        assertEquals(b, BlockResolver.resolveFirst(null, host, top, Arrays.asList("docs", "b")));
        assertEquals(top, BlockResolver.resolveFirst(null, host, top, Collections.emptyList()));
        assertThrows(NullPointerException.class,
                () -> BlockResolver.resolveFirst(null, host, top, Arrays.asList("docs", "c")));
        // getChild checks both the name and the target: link a given under the name b is refused.
        assertEquals(b, BlockOps.getChild(host, docs, plain.get(1)));
        assertThrows(Exception.class, () -> BlockOps.getChild(host, docs, Link.of(a, "b", 11, 8)));
        assertEquals(a, BlockOps.getLinkTarget(host, docs, "a"));
        assertThrows(Exception.class, () -> BlockOps.getLinkTarget(host, docs, "c"));
        // findFirst returns the target of the first link, or null for an empty list.
        assertEquals(a, BlockOps.findFirst(host, plain));
        assertNull(BlockOps.findFirst(host, Collections.emptyList()));

        // The root is a directory with no descendants.
        Request root = BlockOps.getRoot(host);
        assertTrue(BlockOps.isDirectory(null, host, root));
        assertTrue(BlockOps.listDescendants(host, root).isEmpty());
        List<Request> descendants = BlockOps.listDescendants(host, top);
        // The walk from top starts with docs and then a.
        assertEquals(Arrays.asList(docs, a), descendants.subList(0, 2));
        // The expected count is 7: docs, its two links a and b, one link under a, and b's three
        // chunks.
        assertEquals(1 + 2 + 1 + 3, descendants.size());
    }

    @Test
    public void aBlockThatNoPeerHoldsEndsOnCancel() throws Exception {
        // Hashed from text that no one stored, so no peer can answer.
        Request missing = Prefix.toCid(PREFIX, "held by nobody".getBytes());
        long start = System.currentTimeMillis();
        Exception exception = assertThrows(Exception.class,
                () -> BlockStream.open(new TimeoutCancellation(null, 1), host, missing));
        assertEquals("canceled", exception.getMessage());
        assertTrue(System.currentTimeMillis() - start < 10000);

        // A file whose only chunk is missing: opening needs just the local root, but the first
        // read must fail with IOException.
        Request file = store(Metadata.Type.File, 5, new BlockLink("", 5, missing));
        BlockInputStream input = new BlockInputStream(BlockStream.open(() -> true, host, file));
        assertThrows(IOException.class, input::read);
    }

    @Test
    public void nullRoutingHasNoNetwork() {
        // These checks fix NullRouting's contract. Nothing is connected, listening or started, and
        // disconnect reports false. The stream handler is an ExceptionStreamHandler. Access to the
        // peer book throws an unchecked exception.
        NullRouting routing = new NullRouting();
        assertTrue(routing.getConnections().isEmpty());
        assertFalse(routing.isListening());
        assertFalse(routing.isStarted());
        assertFalse(routing.disconnect(null));
        assertTrue(routing.getStreamHandler() instanceof ExceptionStreamHandler);
        assertThrows(RuntimeException.class, routing::getPeerBook);
        Exception exception = assertThrows(Exception.class, () -> routing.getBlock(null, null));
        // getBlock fails with a checked exception, so callers must handle it.
        assertFalse(exception instanceof RuntimeException);
    }
}
