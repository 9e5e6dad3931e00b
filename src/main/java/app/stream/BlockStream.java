/*
 * Opens content for sequential reading. open resolves the root block once and wraps it in a
 * BlockReader that shares the same resolver, and later calls pull data chunk by chunk. The token
 * given to open is reused for every chunk read.
 */
package app.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import dag.Block;

import model.Request;

import lanvirel.core.CancelToken;
import lanvirel.core.Host;

import files.BlockReader;
import files.Resolver;

import com.google.protobuf.ByteString;

public class BlockStream {
    private final CancelToken token;
    private final BlockReader reader;

    private BlockStream(CancelToken token, BlockReader reader) {
        this.token = token;
        this.reader = reader;
    }

    public static BlockStream open(@Nullable CancelToken token, @NonNull Host host,
                                   @NonNull Request request) {
        Resolver resolver = Resolver.of(host);
        Block block = BlockResolver.resolveBlock(token, resolver, request);

        Objects.requireNonNull(block);
        BlockReader reader = BlockReader.open(block, resolver);
        return new BlockStream(token, reader);
    }


    /**
     * Total content length as reported by the reader; BlockInputStream subtracts its position from
     * it for available().
     */
    public long size() {
        return reader.size();
    }

    /**
     * Returns the next chunk; BlockInputStream treats an empty chunk as the end.
     */
    public ByteString read() {
        return reader.read(token);
    }
}
