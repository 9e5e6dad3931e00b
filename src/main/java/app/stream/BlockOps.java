/*
 * Static helpers that answer questions about content blocks on a Host: moving from a block to a
 * child or a named link, listing a block's links or every block below it, checking for a link or a
 * directory, and adding a stream as new content. Some helpers read the parent block straight from
 * the host's peer book and fail with a NullPointerException when it is not held locally. The
 * others go through a Resolver built for the host and may take a CancelToken. Navigation and
 * adding are handed to a Traversal created for each call.
 */
package app.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import dag.Block;
import dag.BlockLink;

import model.Request;

import lanvirel.core.CancelToken;
import lanvirel.core.Host;
import lanvirel.core.Link;
import lanvirel.core.PeerIdentity;

import meta.Metadata;

import files.DirectoryCheck;
import files.BlockReader;
import files.Resolver;
import files.Traversal;

public class BlockOps {


    /**
     * Requires the parent block to be held locally, then lets the traversal pick the child reached
     * by link.
     */
    public static Request getChild(Host host, Request request, Link link) throws Exception {
        Traversal traversal = traversal(host);

        PeerIdentity parent = host.getPeerBook().getBlock(request);
        Objects.requireNonNull(parent, "Block not local available");
        Block block = parent.getBlock();
        Objects.requireNonNull(block);
        return traversal.child(block, link);
    }

    public static Request findFirst(Host host, List<Link> links) {
        return traversal(host).first(links);
    }

    public static Request getRoot(@NonNull Host host) {
        return traversal(host).root();
    }

    /**
     * Collects every block below request depth first, each link's target followed by its own
     * descendants. If A links B and C, and B links D, the result is B, D, C. A block reached by
     * two links appears twice, and each visited block must be in the local peer book.
     */
    @NonNull
    public static List<Request> listDescendants(@NonNull Host host, @NonNull Request request) {
        List<Request> requests = new ArrayList<>();
        PeerIdentity parent = host.getPeerBook().getBlock(request);
        Objects.requireNonNull(parent, "Block not local available");
        for (BlockLink blockLink : parent.getBlock().getLinks()) {
            Request req = Request.fromHash(blockLink.getTarget().getHash());
            Objects.requireNonNull(req);
            requests.add(req);
            requests.addAll(listDescendants(host, req));
        }
        return requests;
    }

    private static Traversal traversal(@NonNull Host host) {
        return Traversal.of(host);
    }

    /**
     * Resolves the block, which may wait on the token, and looks for a link with exactly this
     * name.
     */
    public static boolean hasLink(@Nullable CancelToken token, @NonNull Host host,
                                  @NonNull Request request, @NonNull String name) {

        Block block = BlockResolver.resolveBlock(token, Resolver.of(host), request);
        Objects.requireNonNull(block);
        return BlockReader.findLink(block, name) != null;
    }


    public static boolean isDirectory(@Nullable CancelToken token, @NonNull Host host,
                                      @NonNull Request request) {

        Block block = BlockResolver.resolveBlock(token, Resolver.of(host), request);
        Objects.requireNonNull(block);
        return DirectoryCheck.isDirectory(block);

    }

    /**
     * Hands each link of the resolved block to the consumer, in the block's own link order.
     */
    public static void listLinks(@Nullable CancelToken token, @NonNull Consumer<Link> links,
                                 @NonNull Host host, @NonNull Request request,
                                 boolean resolveMetadata) {
        Resolver resolver = Resolver.of(host);
        Block block = BlockResolver.resolveBlock(token, resolver, request);
        Objects.requireNonNull(block);
        for (BlockLink entry : block.getLinks()) {
            emitLink(token, links, resolver, entry, resolveMetadata);
        }
    }

    /**
     * Without resolveMetadata, the link keeps its recorded size and the unresolved code. With it,
     * the target block is resolved and its metadata supplies both type and size; a metadata type
     * outside the three cases keeps the unresolved code.
     */
    private static void emitLink(@Nullable CancelToken token, @NonNull Consumer<Link> consumer,
                                 @NonNull Resolver resolver, @NonNull BlockLink entry,
                                 boolean resolveMetadata) {
        String name = entry.getName();
        long size = entry.getSize();
        Request request = Request.fromHash(entry.getTarget().getHash());
        Objects.requireNonNull(request);
        // link type codes: 1 directory, 2 file, 3 raw, 8 when not resolved
        int type = 8;
        if (resolveMetadata) {

            Block block = resolver.resolve(token, request);
            Metadata metadata = BlockReader.metadata(block);

            switch (metadata.getType()) {
                case Raw:
                    type = 3;
                    break;
                case File:
                    type = 2;
                    break;
                case Directory:
                    type = 1;
                    break;
            }
            // The size taken from the metadata replaces the size recorded in the link.
            size = metadata.getSize();
        }
        consumer.accept(Link.of(request, name, size, type));
    }


    /**
     * The traversal consumes the stream and returns the request naming the added content.
     */
    public static Request addStream(Host host, ProgressInputStream stream) throws IOException {
        return traversal(host).add(stream);
    }


    /**
     * Works like getChild, but the target is chosen by link name rather than by a Link value.
     */
    public static Request getLinkTarget(@NonNull Host host, @NonNull Request request,
                                        @NonNull String link) throws Exception {

        Traversal traversal = traversal(host);
        PeerIdentity parent = host.getPeerBook().getBlock(request);
        Objects.requireNonNull(parent, "Block not local available");
        Block block = parent.getBlock();
        Objects.requireNonNull(block);
        return traversal.link(block, link);
    }
}
