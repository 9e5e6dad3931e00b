package crypto.qtesla;

public final class QTeslaPrivateKey extends cipher.KeyParameters
{
    private int category;
    private byte[] keyBytes;

    public QTeslaPrivateKey(int securityCategory, byte[] keyData)
    {
        super(true);
        if (keyData.length != QTeslaSecurityCategory.getPrivateKeySize(securityCategory))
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
