/*
 * Tests of the qTESLA key classes. Each key checks its byte length against its security category,
 * copies the bytes it is given, and hands out copies. Categories 4 and 7 are refused.
 */
package crypto.qtesla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class QTeslaKeyTest {

    @Test
    public void keyOfTheWrongSizeForItsCategoryIsRefused() {
        // A length accepted for category 6 is refused for category 5, and the reverse, so each
        // length is tied to its category.
        assertThrows(IllegalArgumentException.class, () -> new QTeslaPrivateKey(5, new byte[12392]));
        assertThrows(IllegalArgumentException.class, () -> new QTeslaPublicKey(6, new byte[14880]));
        assertEquals(6, new QTeslaPrivateKey(6, new byte[12392]).getCategory());
        assertEquals(5, new QTeslaPublicKey(5, new byte[14880]).getCategory());
    }

    @Test
    public void keyBytesAreHandedOutAsCopies() {
        // 5224 is a private-key length that the test expects category 5 to accept.
        byte[] data = new byte[5224];
        data[0] = 7;
        QTeslaPrivateKey key = new QTeslaPrivateKey(5, data);
        // Changing the caller's array after construction must not reach the key, and neither must
        // changing an array it returns.
        data[0] = 8;
        byte[] bytes = key.getKeyBytes();
        assertEquals(7, bytes[0]);
        bytes[0] = 9;
        assertArrayEquals(new byte[]{7}, new byte[]{key.getKeyBytes()[0]});
    }

    @Test
    public void unknownCategoryIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new QTeslaPublicKey(4, new byte[14880]));
        assertThrows(IllegalArgumentException.class, () -> QTeslaSecurityCategory.getParameterSetName(7));
        // Category 6 maps to the parameter set name qTESLA-p-III.
        assertEquals("qTESLA-p-III", QTeslaSecurityCategory.getParameterSetName(6));
    }
}
