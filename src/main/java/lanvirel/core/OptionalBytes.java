/*
 * Wraps a byte array that may be absent: of turns null into a null reference rather than an empty
 * wrapper, and unwrap turns a null wrapper back into null. The array is stored and returned
 * without copying.
 */
package lanvirel.core;

public class OptionalBytes
{
    private final byte[] bytes;

    public OptionalBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public static OptionalBytes of(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        return new OptionalBytes(bytes);
    }

    public static byte[] unwrap(OptionalBytes optional)
    {
        if (optional == null)
        {
            return null;
        }
        return optional.getBytes();
    }

    public byte[] getBytes()
    {
        return bytes;
    }

}
