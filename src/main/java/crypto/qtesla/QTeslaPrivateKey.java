/*
 * Holds a qTESLA private key as bytes tagged with its security category; the constructor checks
 * the length against QTeslaSecurityCategory and both the constructor and getter copy the array, so
 * callers never share the stored bytes.
 */
package crypto.qtesla;

public final class QTeslaPrivateKey extends org.bouncycastle.crypto.params.AsymmetricKeyParameter
{
    private int category;
    private byte[] keyBytes;

    public QTeslaPrivateKey(int securityCategory, byte[] keyData)
    {
        // Passing true marks this parameter as a private key for BouncyCastle code.
        super(true);
        // An unknown category throws from getPrivateKeySize before the length is compared; a null
        // array throws NullPointerException here.
        if (keyData.length != QTeslaSecurityCategory.getPrivateKeySize(securityCategory))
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
