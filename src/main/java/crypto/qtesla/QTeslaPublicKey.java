package crypto.qtesla;

public final class QTeslaPublicKey extends cipher.KeyParameters
{
    private int category;
    private byte[] keyBytes;

    public QTeslaPublicKey(int securityCategory, byte[] keyData)
    {
        super(false);
        if (keyData.length != QTeslaSecurityCategory.getPublicKeySize(securityCategory))
        {
            throw new IllegalArgumentException("invalid key size for security category");
        }
        else
        {
            this.category = securityCategory;
            this.keyBytes = util.ByteArrays.copy(keyData);
        }
    }

    public byte[] getKeyBytes()
    {
        return util.ByteArrays.copy(this.keyBytes);
    }

    public int getCategory()
    {
        return this.category;
    }
}
