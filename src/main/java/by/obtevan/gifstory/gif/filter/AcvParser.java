/*
 * Turns a curves file stream into an AcvFilter. The whole stream is buffered, its last 10 bytes
 * are dropped, and the rest is read as big-endian 16-bit values. After a two-value header, each
 * curve is a point count followed by that many value pairs. fillAcv walks the curves in order,
 * skips the first and builds red, green and blue from the next three. Each channel becomes a
 * 256-entry table, either sampled from a cubic spline through its points or the identity table.
 */
package by.obtevan.gifstory.gif.filter;

import com.danikula.android.garden.io.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class AcvParser {
    private static final int NULL_CURVE_BYTES = 10;
    private static final int SPLINE_LENGTH = 256;
    private static final int TWO_POINTS_LENGTH = 4;
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 255;

    private enum Value {
        INPUT, OUTPUT;
    }

    /**
     * Closes the stream in a finally block, whether parsing returns or throws. Callers of parse
     * itself keep ownership of the stream.
     */
    public static AcvFilter parseAndClose(InputStream acvInputStream) throws IOException {
        try {
            AcvParser acvParser = new AcvParser();
            return acvParser.parse(acvInputStream);
        } finally {
            IoUtils.closeSilently(acvInputStream);
        }
    }

    /**
     * Package-private form that leaves the stream open. The whole input is buffered in memory
     * before any decoding.
     */
    AcvFilter parse(InputStream acvInputStream) throws IOException {
        ByteArrayOutputStream acvBytes = new ByteArrayOutputStream();
        IoUtils.copy(acvInputStream, acvBytes);
        // The whole stream is read, and its last NULL_CURVE_BYTES (10) bytes are dropped. A stream
        // shorter than 10 bytes gives a negative array size.
        byte[] acvByteArray = Arrays.copyOf(acvBytes.toByteArray(), acvBytes.size() - NULL_CURVE_BYTES);
        // the first two values are the header, the curves follow
        short[] acvCurvesArray = copyOfRange(toShortArray(acvByteArray), 2, toShortArray(acvByteArray).length);
        return fillAcv(acvCurvesArray);
    }

    private short[] toShortArray(byte[] byteArray) {
        // Bytes are paired most significant first. With an odd byte count the trailing byte is
        // left out, because the short buffer's capacity is half the byte count, rounded down.
        ShortBuffer shortBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).asShortBuffer();
        return getShortArray(shortBuffer);
    }

    private short[] getShortArray(ShortBuffer shortBuffer) {
        short[] shortArray = new short[shortBuffer.capacity()];
        for (int i = 0; i < shortBuffer.capacity(); i++) {
            shortArray[i] = shortBuffer.get();
        }
        return shortArray;
    }

    // skips the master curve, then reads the red, green and blue curves
    private AcvFilter fillAcv(short[] valuesArray) {
        short[] afterMaster = copyOfRange(valuesArray);
        int[] redChannel = getChannel(afterMaster);
        short[] afterRed = copyOfRange(afterMaster);
        int[] greenChannel = getChannel(afterRed);
        // Each skip reads array[0] as the point count of the curve being passed, so the three
        // calls must stay in this order.
        int[] blueChannel = getChannel(copyOfRange(afterRed));
        return new AcvFilter(redChannel, greenChannel, blueChannel);
    }

    /**
     * Drops one curve: its count value plus count pairs, that is 2 * count + 1 values. For
     * example, a count of 3 drops 7 shorts and the next curve's count lands at index 0.
     */
    private short[] copyOfRange(short[] array) {
        int pointCount = array[0];
        return copyOfRange(array, pointCount * 2 + 1, array.length);
    }

    /**
     * points holds count pairs taken right after the count. More than two points (over 4 shorts)
     * builds a spline. Two or fewer points give the identity table 0..255, whatever their values.
     */
    private int[] getChannel(short[] valuesArray) {
        short[] points = copyOfRange(valuesArray, 1, valuesArray[0] * 2 + 1);
        if (points.length > TWO_POINTS_LENGTH) {
            double[] outputValues = getValues(points, Value.OUTPUT);
            double[] inputValues = getValues(points, Value.INPUT);
            return getCurveArray(inputValues, outputValues);
        }
        int[] curveArray = new int[SPLINE_LENGTH];
        for (int i = 0; i < SPLINE_LENGTH; ++i) {
            curveArray[i] = i;
        }
        return curveArray;
    }

    /**
     * Each pair is stored output first, then input. OUTPUT therefore takes the even indices and
     * INPUT the odd ones. For example, {255, 0, 0, 255} gives outputs {255, 0} and inputs {0,
     * 255}.
     */
    private double[] getValues(short[] pointsArray, Value value) {
        double[] points = new double[pointsArray.length / 2];
        int start = getStartPosition(value);
        for (int i = start, j = 0; i < pointsArray.length; i += 2, j++) {
            points[j] = pointsArray[i];
        }
        return points;
    }

    private int getStartPosition(Value value) {
        return value.equals(Value.OUTPUT) ? 0 : 1;
    }

    /**
     * x holds the curve inputs and y its outputs. The spline is then sampled at each integer input
     * 0..255, which gives one table entry per channel value.
     */
    private int[] getCurveArray(double[] x, double[] y) {
        int[] outputs = new int[SPLINE_LENGTH];
        CubicSpline spline = new CubicSpline();
        spline.buildSpline(x, y, x.length);
        for (int i = 0; i < SPLINE_LENGTH; ++i) {
            outputs[i] = getPoint(spline, i);
        }
        return outputs;
    }

    /**
     * The spline value is truncated toward zero and then clamped to 0..255. For example, 255.7
     * becomes 255, 300.2 becomes 255 and -0.4 becomes 0.
     */
    private int getPoint(CubicSpline spline, int input) {
        int point = (int) spline.interpolate(input);
        if (point < MIN_VALUE) {
            point = MIN_VALUE;
        } else if (point > MAX_VALUE) {
            point = MAX_VALUE;
        }
        return point;
    }

    /**
     * Works like Arrays.copyOfRange. An end past the array pads the result with zeros. For
     * example, length 5, start 3, end 7 gives 4 values: two copied and two zeros.
     */
    private short[] copyOfRange(short[] original, int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = end - start;
        int copyLength = Math.min(resultLength, originalLength - start);
        short[] result = new short[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }
}
