package lanvirel.core;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import proto.Callback;

public interface Dialer
{


    /**
     * @param cancelToken cancelToken which can be used to cancel the dial
     * @param peerId the remote peerId to dial
     * @return the PeerIdentity
     */
    PeerIdentity getBlock(CancelToken cancelToken, model.Request peerId);

    /**
     * Starts on the given connection.
     *
     * @param connection the connection to use
     * @param connectHandler callback for the result
     * @throws IOException in case of an immediate error
     * @throws NoSuchAlgorithmException if encryption algorithms are not supported by jre
     */
    void receiveMessage(Connection connection, Callback connectHandler)
            throws IOException, NoSuchAlgorithmException;

    void close();
}
