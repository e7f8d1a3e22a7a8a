// Stand-in for media3's Util (minified W.P_2): the empty byte array, value clamping and zlib inflation
// between parsable byte arrays.
package W;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class P_2 {
    public static final byte[] f = new byte[0];

    private P_2() {}

    /** Constrains value to [min, max]. */
    public static int r(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Inflates input's bytes from its position to its limit into output, which then reads them from
     * index 0 to its limit. Returns false (output's contents undefined) when input is empty, the
     * data is not a complete zlib stream, or it is malformed. Input is left as it was.
     */
    public static boolean x0(A_2 input, A_2 output, Inflater inflater) {
        if (input.a() <= 0) {
            return false;
        }
        byte[] outputData = output.data.length < input.a() ? new byte[2 * input.a()] : output.data;
        inflater.setInput(input.data, input.position, input.a());
        try {
            int outputSize = 0;
            while (true) {
                outputSize += inflater.inflate(outputData, outputSize, outputData.length - outputSize);
                if (inflater.finished()) {
                    output.R(outputData, outputSize);
                    return true;
                }
                if (inflater.needsDictionary() || inflater.needsInput()) {
                    return false;
                }
                if (outputSize == outputData.length) {
                    outputData = Arrays.copyOf(outputData, outputData.length * 2);
                }
            }
        } catch (DataFormatException e) {
            return false;
        } finally {
            inflater.reset();
        }
    }
}
