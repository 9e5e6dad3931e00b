/*
 * Converts a Block to and from its stored bytes with DataOutputStream and DataInputStream. The
 * layout is an int link count; then for each link a writeUTF name, a long size and an
 * int-length-prefixed target; then the int-length-prefixed data. parse reads the fields back by
 * position, so encode and parse must keep exactly the same order.
 */
package data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dag.Block;
import dag.BlockLink;
import model.Request;

/**
 * The stored form of a block: its links (name, size, target), then its data.
 */
public class NodeData {

    public static Block parse(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int count = in.readInt();
        List<BlockLink> links = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            long size = in.readLong();
            Request target = Request.fromBytes(readBytes(in));
            // A target that Request cannot decode fails the whole parse instead of yielding a link
            // with a null target.
            if (target == null) {
                throw new IOException("invalid link target");
            }
            links.add(new BlockLink(name, size, target));
        }
        return new Block(links, readBytes(in));
    }

    public static byte[] encode(Block block) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Example: one link named "a" with size 5 and a 4-byte target, plus 9 data bytes,
            // encodes to 4 + 3 + 8 + 8 + 13 = 36 bytes.
            out.writeInt(block.getLinks().size());
            for (BlockLink link : block.getLinks()) {
                out.writeUTF(link.getName());
                out.writeLong(link.getSize());
                writeBytes(out, link.getTarget().toBytes());
            }
            writeBytes(out, block.getBytes());
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
