/*
 * Stream handler for a host that accepts no incoming streams. Incoming data and protocol
 * negotiation are refused by throwing, and each context it is given has both directions closed.
 * Errors are logged and then close the stream. NullRouting hands out a fresh instance as its
 * handler.
 */
package app.stream;

import androidx.annotation.NonNull;

import protocol.ProtocolSession;

import java.nio.ByteBuffer;

import logging.Log;

import lanvirel.core.Stream;
import lanvirel.core.StreamHandler;
import lanvirel.core.TransportFramer;

import mux.Context;

@SuppressWarnings("unused")
public class ExceptionStreamHandler implements StreamHandler {

    private static final String TAG = ExceptionStreamHandler.class.getSimpleName();

    @Override
    public void onData(@NonNull Stream stream, @NonNull ByteBuffer buffer) {
        // The checked Exception escapes through sneakyThrow, even though onData declares none.
        throw sneakyThrow(new Exception("no incoming stream"));
    }

    @Override
    public void negotiate(@NonNull Stream stream, @NonNull String protocol) {
        throw sneakyThrow(new Exception("no incoming stream"));
    }

    @Override
    public void onFinished() {
        Log.debug(TAG, "fin invoked on exception handler");
    }


    @NonNull
    @Override
    @SuppressWarnings("ConstantConditions")
    public TransportFramer getTransport(@NonNull Context context) {
        // Both directions are shut before the session is built, so the returned framer wraps an
        // already closed context.
        context.closeRead();
        context.closeWrite();
        Log.debug(TAG, "getTransport invoked on exception handler");
        return new ProtocolSession(context);
    }

    @Override
    public void onTerminated(@NonNull Context context) {
        context.closeRead();
        context.closeWrite();
        Log.debug(TAG, "streamTerminated invoked on exception handler");
    }

    @Override
    public void onError(@NonNull Stream stream, @NonNull Throwable throwable) {
        Log.error(TAG, throwable);
        // Closing after logging ends the stream that raised the error.
        stream.close();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked, so T is inferred as RuntimeException at call sites and any
        // Throwable passes the compiler. The RuntimeException return type only lets callers write
        // throw.
        throw (T) throwable;
    }
}
