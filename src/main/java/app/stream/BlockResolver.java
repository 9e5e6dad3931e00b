/*
 * Resolves content blocks through a Resolver and follows a path of link names from a starting
 * block. resolveFirst walks the names one by one with resolveChain, then resolves the block it
 * lands on, so a final block that cannot be resolved fails there. Any name without a matching link
 * stops the walk with a NullPointerException.
 */
package app.stream;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import dag.Block;
import dag.BlockLink;

import model.Request;

import lanvirel.core.CancelToken;
import lanvirel.core.Host;

import files.BlockReader;
import files.Resolver;

@SuppressWarnings("WeakerAccess")
public class BlockResolver {

    public static Block resolveBlock(@Nullable CancelToken token, @NonNull Resolver resolver,
                                    @NonNull Request request) {
        return resolver.resolve(token, request);
    }

    /**
     * With segments ["a", "b"], the link named "a" in the starting block leads to A, and the link
     * "b" in A's block leads to B. B's request is returned once B's block resolves. Empty segments
     * return the starting request after resolving it.
     */
    public static Request resolveFirst(@Nullable CancelToken token, @NonNull Host host,
                                       @NonNull Request request, @NonNull List<String> segments) {
        Resolver resolver = Resolver.of(host);
        Pair<Request, List<String>> res = resolveChain(token, resolver, request, segments);
        Request findRequest = res.first;
        Objects.requireNonNull(findRequest);
        Objects.requireNonNull(resolveBlock(token, resolver, findRequest));
        return findRequest;
    }

    private static Pair<Request, List<String>> resolveChain(@Nullable CancelToken token,
                                                            @NonNull Resolver resolver,
                                                            @NonNull Request request,
                                                            @NonNull List<String> segments) {
        // An empty path resolves nothing here; resolveFirst resolves the starting block itself.
        if (segments.size() == 0) {
            return Pair.create(request, Collections.emptyList());
        } else {
            Block block = resolver.resolve(token, request);

            for (String name : segments) {
                BlockLink link = BlockReader.findLink(block, name);
                Objects.requireNonNull(link);
                request = Request.fromHash(link.getTarget().getHash());
                Objects.requireNonNull(request);
                // Each step resolves the block just reached, so the next name is looked up in that
                // block.
                block = resolver.resolve(token, request);
            }
            return Pair.create(request, Collections.emptyList());
        }
    }
}
