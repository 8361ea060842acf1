/*
 * Writes a string array, an int array, a short array and a null through writeArray, whose last
 * argument picks the element kind: 0 strings, 1 ints, 2 shorts. It reads them back in the same
 * order with readArray, whose third argument is that kind. Each array must come back equal, and
 * the null must come back as null.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SaveCodecTest {

    @Test
    public void writeArrayReadsBackStringsIntsShortsAndNull() throws Exception {
        ForestCanvas canvas = Host.canvas();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Non-ASCII text and an empty string check that strings survive the round trip unchanged.
        canvas.writeArray(out, new String[] {"森林", ""}, 0);
        // -1 and the largest int test the sign and full width of ints; -2 and 300 need more than
        // one byte as shorts.
        canvas.writeArray(out, new int[] {-1, 0x7fffffff}, 1);
        canvas.writeArray(out, new short[] {-2, 300}, 2);
        canvas.writeArray(out, null, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[] {"森林", ""}, (String[]) canvas.readArray(in, 0, 0));
        assertArrayEquals(new int[] {-1, 0x7fffffff}, (int[]) canvas.readArray(in, 0, 1));
        assertArrayEquals(new short[] {-2, 300}, (short[]) canvas.readArray(in, 0, 2));
        assertNull(canvas.readArray(in, 0, 1));
    }
}
