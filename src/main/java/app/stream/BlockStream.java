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

/**
 * Reads a block's content, passing the token given at open on every read.
 */
public class BlockStream {
    private final CancelToken session;
    private final BlockReader store;

    private BlockStream(CancelToken session, BlockReader store) {
        this.session = session;
        this.store = store;
    }

    /**
     * Resolves the root block first. A null result throws. The token may be null.
     */
    public static BlockStream open(@Nullable CancelToken token, @NonNull Host host,
                                   @NonNull Request request) {
        Resolver resolver = Resolver.of(host);
        Block block = BlockResolver.openSession(token, resolver, request);

        Objects.requireNonNull(block);
        BlockReader readerStore = BlockReader.open(block, resolver);
        return new BlockStream(token, readerStore);
    }


    public long size() {
        return store.size();
    }

    public ByteString openStream() {
        return store.read(session);
    }
}
