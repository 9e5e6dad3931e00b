/*
 * Receives stream events: negotiate selects a protocol on a stream, onData delivers incoming bytes
 * and onError reports failures, while the default onFinished and onTerminated only log.
 * getTransport resolves the TransportFramer attached to a mux Context, or creates a new
 * ProtocolSession, and TransportFramer then uses that framer's type to decide how frames are read.
 */
package lanvirel.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.crypto.ShortBufferException;

import logging.Log;
import mux.Context;
import protocol.ProtocolSession;

public interface StreamHandler {

    /**
     * Evaluates to "StreamHandler"; LOG_TAG, as an interface field, is implicitly public static
     * final, so this runs once when the interface is initialized.
     */
    static String initLogTag(){
        return StreamHandler.class.getSimpleName();
    }

    String LOG_TAG = initLogTag();


    /**
     * Used to notify that a stream finished
     */
    default void onFinished(){
        Log.info(LOG_TAG, "stream finished");
    }


    /**
     *
     * @param stream the stream in use
     * @param protocolId the protocol
     * @throws InterruptedException negotiation was interrupted
     */
    void negotiate(Stream stream, String protocolId) throws InterruptedException,
            NoSuchAlgorithmException, ExecutionException, TimeoutException,
            ShortBufferException;

    /**
     * Cancel everything on the stream
     * @param stream related to the cancel
     * @param throwable cause reason
     */
    void onError(Stream stream, Throwable throwable);

    /**
     * Protocol interceptor to handle incoming data
     * @param stream used as stream
     * @param data the received data
     */
    void onData(Stream stream, ByteBuffer data) throws IOException, NoSuchAlgorithmException;


    /**
     * Used to notify that a stream terminated
     */
    default void onTerminated(Context context){
        // Only logs and ignores the context, so any cleanup tied to the context needs an override.
        Log.info(LOG_TAG, "stream terminated");
    }


    /**
     * Returns the transport stored in the context, or a new one for the context
     *
     * @param context stateful object to work with
     */
    default TransportFramer getTransport(Context context){
        // Looks up the key "TRANSPORT"; a stored value that is not a TransportFramer makes this
        // cast throw ClassCastException.
        TransportFramer transport = (TransportFramer) context.get("TRANSPORT");
        if(transport == null){
            // The new session is returned but not stored in the context, so each call made while
            // no transport is stored builds another ProtocolSession.
            return new ProtocolSession(context);
        }
        return transport;
    }



}
