/*
 * Each answer becomes a task on one single-thread executor. The task builds the message only when
 * it runs, then opens an Exchange on the connection the wantlist came from, so answers start in
 * queue order. A task ends once Exchange.request returns, not when the peer replies. Futures are
 * kept per request so that a cancel can stop the ones not yet started, while cancel(false) lets a
 * running one finish. shutdown stops the executor at once and forgets all pending futures.
 */
package brinevik;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import app.stream.MessageCodec;

import lanvirel.core.Connection;
import lanvirel.core.Exchange;
import lanvirel.core.PeerBook;
import lanvirel.core.TcpHost;

import model.Request;

import proto.Callback;

/**
 * The serving side's ledger: answers each received wantlist on the connection it came from, one
 * answer at a time; a cancel drops the answers still queued for that block.
 */
public class TaskManager {
    private final PeerBook blockStore;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Request, List<Future<?>>> queued = new ConcurrentHashMap<>();

    public TaskManager(PeerBook blockStore) {
        this.blockStore = blockStore;
    }

    public void handleMessage(Connection connection, Callback msg) {
        BrinevikMessage.dispatchWantlist(blockStore, msg, this::cancel,
                request -> queue(connection, request, () -> BrinevikMessage.buildBlockMessage(blockStore, request)),
                request -> queue(connection, request, () -> BrinevikMessage.buildDontHave(request)),
                request -> queue(connection, request, () -> BrinevikMessage.buildHave(request)));
    }

    private void queue(Connection connection, Request request, Supplier<Callback> answer) {
        // Done futures are pruned on each new answer, so a request's list keeps only the ones a
        // cancel could still stop.
        List<Future<?>> tasks = queued.computeIfAbsent(request, key -> new CopyOnWriteArrayList<>());
        tasks.removeIf(Future::isDone);
        tasks.add(executor.submit(() -> Exchange.request(connection, TcpHost.BRINEVIK,
                MessageCodec.toBytes(answer.get()))));
    }

    private void cancel(Request request) {
        List<Future<?>> tasks = queued.remove(request);
        if (tasks != null) {
            tasks.forEach(task -> task.cancel(false));
        }
    }

    public void shutdown() {
        executor.shutdownNow();
        queued.clear();
    }
}
