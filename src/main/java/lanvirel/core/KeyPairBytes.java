/*
 * Holds a public and private key as raw byte arrays; unlike the qTESLA key classes, it stores and
 * returns the arrays without copying.
 */
package lanvirel.core;

public class KeyPairBytes
{

    private final byte[] publicKey;
    private final byte[] privateKey;

    public KeyPairBytes(byte[] publicKey, byte[] privateKey)
    {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey()
    {
        return publicKey;
    }

    public byte[] getPrivateKey()
    {
        return privateKey;
    }

}
