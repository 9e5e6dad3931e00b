/*
 * Holds a qTESLA public key as bytes tagged with its security category; the constructor checks the
 * length against QTeslaSecurityCategory and both the constructor and getter copy the array, so
 * callers never share the stored bytes.
 */
package crypto.qtesla;

public final class QTeslaPublicKey extends org.bouncycastle.crypto.params.AsymmetricKeyParameter
{
    private int category;
    private byte[] keyBytes;

    public QTeslaPublicKey(int securityCategory, byte[] keyData)
    {
        // Passing false marks this parameter as a public key for BouncyCastle code.
        super(false);
        // An unknown category throws from getPublicKeySize before the length is compared; a null
        // array throws NullPointerException here.
        if (keyData.length != QTeslaSecurityCategory.getPublicKeySize(securityCategory))
        {
            throw new IllegalArgumentException("invalid key size for security category");
        }
        else
        {
            this.category = securityCategory;
            this.keyBytes = org.bouncycastle.util.Arrays.clone(keyData);
        }
    }

    public byte[] getKeyBytes()
    {
        return org.bouncycastle.util.Arrays.clone(this.keyBytes);
    }

    public int getCategory()
    {
        return this.category;
    }
}
