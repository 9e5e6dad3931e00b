/*
 * Maps the two supported security categories, 5 and 6, to a parameter set name and to the exact
 * byte lengths the key classes require. Any other category throws IllegalArgumentException from
 * every method; for example, category 5 needs a 5224-byte private key and a 14880-byte public key.
 */
package crypto.qtesla;

public class QTeslaSecurityCategory
{
    public static String getParameterSetName(int category)
    {
        switch (category)
        {
            case 5:
                return "qTESLA-p-I";
            case 6:
                return "qTESLA-p-III";
            default:
                throw new IllegalArgumentException("unknown security category: " + category);
        }
    }

    /**
     * Package-private, so only classes in this package, such as the key constructors, can use the
     * sizes for their length checks.
     */
    static int getPrivateKeySize(int category)
    {
        switch (category)
        {
            case 5:
                return 5224;
            case 6:
                return 12392;
            default:
                throw new IllegalArgumentException("unknown security category: " + category);
        }
    }

    static int getPublicKeySize(int category)
    {
        switch (category)
        {
            case 5:
                return 14880;
            case 6:
                return 38432;
            default:
                throw new IllegalArgumentException("unknown security category: " + category);
        }
    }
}
