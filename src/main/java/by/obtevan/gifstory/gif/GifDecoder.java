/*
 * Reads a whole gif into memory, parses its block structure into a list of frames, then replays
 * the frames onto one shared ARGB canvas and saves a jpg after each. split drives the process, and
 * readStructure must run first, because it sets width, height, backgroundColor and frames, which
 * drawFrame and fillRect read. Each frame's pixels come from decodeLzw as colour-table indices.
 * drawFrame maps them through the frame's table and places them, row by row, at the frame's
 * offset. Disposal is applied after the jpg is written, so it only shapes the frames that follow.
 */
package by.obtevan.gifstory.gif;

import android.graphics.Bitmap;

import by.obtevan.gifstory.file.FileExtensionFilter;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Splits an animated gif into its frames. Each frame is drawn over the ones before it, as a viewer
 * shows it (transparency, disposal methods, interlaced rows), and the whole picture is written as
 * a jpg named by Gif.formatFileName, counting from 0.
 */
public class GifDecoder {

    /**
     * Twelve-bit codes give 4096 table entries, and the LZW table never grows past this.
     */
    private static final int MAX_CODES = 4096;
    private static final int MAX_CODE_SIZE = 12;
    /**
     * Lies outside the 0 to 255 range of a colour index, so it never equals a decoded index.
     */
    private static final int NO_TRANSPARENCY = -1;

    /**
     * Disposal values taken from the graphic control flags; any other value leaves the canvas as
     * drawn.
     */
    private static final int DISPOSE_TO_BACKGROUND = 2;
    private static final int DISPOSE_TO_PREVIOUS = 3;

    private final byte[] data;
    /**
     * Read cursor into data, advanced by readByte and readSubBlocks and moved directly by
     * readStructure.
     */
    private int position;

    private int width;
    private int height;
    /**
     * Stays 0, fully transparent black, when the file has no global colour table.
     */
    private int backgroundColor;
    /**
     * Filled in file order by readStructure; split draws the frames in this order.
     */
    private List<Frame> frames = Lists.newArrayList();

    private GifDecoder(byte[] data) {
        this.data = data;
    }

    /**
     * Reports the count of written frames and the total after each frame.
     */
    public static void split(File gif, File framesDir, int quality, OnFrameProcessingListener listener) throws IOException {
        // The whole file is loaded at once, and every later read indexes into this array.
        GifDecoder decoder = new GifDecoder(Files.toByteArray(gif));
        decoder.readStructure();

        // Row-major ARGB pixels; a 320x240 gif gives 76800 ints.
        int[] canvas = new int[decoder.width * decoder.height];
        Arrays.fill(canvas, decoder.backgroundColor);
        int totalCount = decoder.frames.size();
        for (int i = 0; i < totalCount; i++) {
            Frame frame = decoder.frames.get(i);
            // The copy is taken before drawing, so disposal 3 can roll the canvas back to its
            // state before this frame.
            int[] previousCanvas = frame.disposal == DISPOSE_TO_PREVIOUS ? canvas.clone() : null;

            decoder.drawFrame(frame, canvas);
            File frameFile = new File(framesDir, Gif.formatFileName(i, FileExtensionFilter.Extension.JPG));
            // The jpg holds the whole composed canvas, not only the frame's rectangle.
            saveAsJpg(canvas, decoder.width, decoder.height, frameFile, quality);
            // Counts start at 1, so after the last of 5 frames the listener gets (5, 5).
            listener.onFrameProcessed(i + 1, totalCount);

            // Disposal runs after saving, so it changes what the next frame is drawn over and
            // never this frame's jpg.
            if (frame.disposal == DISPOSE_TO_BACKGROUND) {
                // Only the frame's rectangle, clipped to the canvas, goes back to the background.
                decoder.fillRect(canvas, frame, decoder.backgroundColor);
            } else if (previousCanvas != null) {
                canvas = previousCanvas;
            }
        }
    }

    /**
     * quality is passed unchanged to Bitmap.compress, which takes 0 to 100.
     */
    private static void saveAsJpg(int[] pixels, int width, int height, File file, int quality) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // The stream is closed and the bitmap recycled even when compress throws.
            out.close();
            bitmap.recycle();
        }
    }

    /**
     * Walks the blocks once from the header on. A graphic control extension only stores
     * transparentIndex and disposal; the next image descriptor takes them and then resets them.
     */
    private void readStructure() throws IOException {
        // Math.min keeps a file shorter than 3 bytes from throwing here; such a file just fails
        // the check.
        String signature = new String(data, 0, Math.min(3, data.length), "US-ASCII");
        if (!"GIF".equals(signature)) {
            throw new IOException("Not a gif file");
        }
        // Skips the 3-byte signature and the 3-byte version.
        position = 6;
        // Logical screen size, which becomes the canvas size.
        width = readShort();
        height = readShort();
        int flags = readByte();
        int backgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        int[] globalColorTable = null;
        // Bit 0x80 marks a global table, and the low 3 bits give its size as 2 << n. So n = 0
        // gives 2 entries and n = 7 gives 256.
        if ((flags & 0x80) != 0) {
            globalColorTable = readColorTable(2 << (flags & 7));
            backgroundColor = globalColorTable[backgroundIndex];
        }

        int transparentIndex = NO_TRANSPARENCY;
        int disposal = 0;
        boolean isEnd = false;
        // Stops at the first byte that is neither an extension nor an image, or when the data runs
        // out.
        while (!isEnd && position < data.length) {
            int blockType = readByte();
            switch (blockType) {
                case 0x21: // extension
                    int label = readByte();
                    if (label == 0xF9) { // graphic control: disposal and transparency of the next image
                        // The block size is 4 in the gif standard. Skipping blockSize - 4 steps
                        // over any extra bytes, and the readSubBlocks below then reads the zero
                        // terminator.
                        int blockSize = readByte();
                        int controlFlags = readByte();
                        // Disposal sits in bits 2 to 4. Flags 0x09 give disposal 2, and because
                        // bit 0 is set, the index byte becomes transparentIndex.
                        disposal = (controlFlags >> 2) & 7;
                        readShort(); // delay
                        int index = readByte();
                        transparentIndex = (controlFlags & 1) != 0 ? index : NO_TRANSPARENCY;
                        position += blockSize - 4;
                    }
                    // For any other extension this skips the whole body.
                    readSubBlocks();
                    break;

                case 0x2C: // image
                    Frame frame = new Frame();
                    frame.left = readShort();
                    frame.top = readShort();
                    frame.width = readShort();
                    frame.height = readShort();
                    int imageFlags = readByte();
                    frame.isInterlaced = (imageFlags & 0x40) != 0;
                    // A local table takes precedence over the global one for this image only; the
                    // same size rule applies.
                    frame.colorTable = (imageFlags & 0x80) != 0 ? readColorTable(2 << (imageFlags & 7)) : globalColorTable;
                    if (frame.colorTable == null) {
                        throw new IOException("Gif image has no color table");
                    }
                    frame.minCodeSize = readByte();
                    // All sub-blocks are joined into one array, the LZW stream for decodeLzw.
                    frame.imageData = readSubBlocks();
                    frame.transparentIndex = transparentIndex;
                    frame.disposal = disposal;
                    frames.add(frame);
                    // Control values apply to one image only, so the next image starts without
                    // them.
                    transparentIndex = NO_TRANSPARENCY;
                    disposal = 0;
                    break;

                default: // the trailer 0x3B, or bytes after the last block
                    isEnd = true;
                    break;
            }
        }
        if (frames.isEmpty()) {
            throw new IOException("Gif has no frames");
        }
    }

    /**
     * Returns the byte as unsigned, 0 to 255. Reading past the end throws IOException instead of
     * an array index error.
     */
    private int readByte() throws IOException {
        if (position >= data.length) {
            throw new IOException("Unexpected end of gif");
        }
        return data[position++] & 0xFF;
    }

    private int readShort() throws IOException {
        // Java evaluates the left operand first, so the first byte is the low one: bytes 0x40,
        // 0x01 give 320.
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int size) throws IOException {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Each entry is 3 bytes, red, green, blue, stored as opaque ARGB. For example, 0x12
            // 0x34 0x56 gives 0xFF123456.
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    /**
     * A chain of sub-blocks: each is a length byte followed by that many bytes, and a zero length
     * ends the chain.
     */
    private byte[] readSubBlocks() throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int blockSize = readByte();
        while (blockSize > 0) {
            // Checks the whole block fits before the bulk copy, since readByte's own check does
            // not cover it.
            if (position + blockSize > data.length) {
                throw new IOException("Unexpected end of gif");
            }
            blocks.write(data, position, blockSize);
            position += blockSize;
            blockSize = readByte();
        }
        return blocks.toByteArray();
    }

    private void drawFrame(Frame frame, int[] canvas) {
        // One index byte per frame pixel, row-major in stored row order.
        byte[] indices = decodeLzw(frame.imageData, frame.minCodeSize, frame.width * frame.height);
        int[] rows = frame.isInterlaced ? interlacedRows(frame.height) : null;
        for (int row = 0; row < frame.height; row++) {
            // For an interlaced frame, stored row r is drawn at image row rows[r].
            int y = frame.top + (rows == null ? row : rows[row]);
            // Rows below the canvas are skipped, and the column loop stops at the right edge, so a
            // frame larger than the screen is clipped.
            if (y >= height) {
                continue;
            }
            for (int column = 0; column < frame.width && frame.left + column < width; column++) {
                int index = indices[row * frame.width + column] & 0xFF;
                // A transparent pixel leaves whatever earlier frames drew there.
                if (index != frame.transparentIndex) {
                    // An index past the end of a small table is drawn as opaque black instead of
                    // failing.
                    canvas[y * width + frame.left + column] = index < frame.colorTable.length ? frame.colorTable[index] : 0xFF000000;
                }
            }
        }
    }

    /**
     * Uses the same clipping to the canvas as drawFrame.
     */
    private void fillRect(int[] canvas, Frame frame, int color) {
        for (int y = frame.top; y < Math.min(frame.top + frame.height, height); y++) {
            for (int x = frame.left; x < Math.min(frame.left + frame.width, width); x++) {
                canvas[y * width + x] = color;
            }
        }
    }

    /**
     * Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th from
     * 2, every 2nd from 1. The result maps a stored row to its place in the image.
     */
    private static int[] interlacedRows(int height) {
        // The four passes cover every row exactly once, so the array fills completely. For height
        // 5 the result is [0, 4, 2, 1, 3], so stored row 1 lands on image row 4.
        int[] rows = new int[height];
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        int row = 0;
        for (int[] pass : passes) {
            for (int y = pass[0]; y < height; y += pass[1]) {
                rows[row++] = y;
            }
        }
        return rows;
    }

    /**
     * The gif variant of LZW: codes of growing width (up to 12 bits) packed from the lowest bit; a
     * clear code restarts the table. Pixels the data does not cover stay 0.
     */
    private static byte[] decodeLzw(byte[] imageData, int minCodeSize, int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        // Entry k is the string of entry prefix[k] followed by byte suffix[k]. Codes below
        // clearCode are the single bytes themselves.
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];

        // For minCodeSize 2, the clear code is 4, the end code is 5, the first free code is 6, and
        // codes start 3 bits wide.
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        for (int code = 0; code < clearCode; code++) {
            suffix[code] = (byte) code;
        }

        int codeSize = minCodeSize + 1;
        int nextCode = clearCode + 2;
        int previousCode = -1;
        int firstByte = 0;
        int bits = 0;
        int bitCount = 0;
        int dataPosition = 0;
        int pixel = 0;
        while (pixel < pixelCount) {
            // New bytes go above the bits already held, so codes come from the low end. Byte 0x15
            // holds 3-bit code 5 first, then 2.
            while (bitCount < codeSize && dataPosition < imageData.length) {
                bits |= (imageData[dataPosition++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            // Too few bits for a whole code ends decoding.
            if (bitCount < codeSize) {
                break;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            // After a clear, the next code is handled as a first code again.
            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                nextCode = clearCode + 2;
                previousCode = -1;
                continue;
            }
            if (code == endCode) {
                break;
            }
            // A first code is one byte and adds no table entry.
            if (previousCode == -1) {
                firstByte = suffix[code] & 0xFF;
                pixels[pixel++] = (byte) firstByte;
                previousCode = code;
                continue;
            }

            // The string of a code is unwound backwards onto the stack. A code not in the table yet
            // is the previous string plus its own first byte.
            int currentCode = code;
            int top = 0;
            // Bytes are pushed last to first, so popping the stack below yields them in order.
            if (code >= nextCode) {
                stack[top++] = (byte) firstByte;
                code = previousCode;
            }
            while (code >= clearCode) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            firstByte = suffix[code] & 0xFF;
            stack[top++] = (byte) firstByte;

            // The new entry is the previous string plus the first byte of the current one. Once
            // 4096 entries exist, the table stops growing until a clear code arrives.
            if (nextCode < MAX_CODES) {
                prefix[nextCode] = (short) previousCode;
                suffix[nextCode] = (byte) firstByte;
                nextCode++;
                // The width grows when the next free code no longer fits. With codeSize 3, adding
                // code 7 makes nextCode 8 and the width 4.
                if (nextCode == 1 << codeSize && codeSize < MAX_CODE_SIZE) {
                    codeSize++;
                }
            }
            previousCode = currentCode;

            // Output is cut at pixelCount, so surplus data is dropped.
            while (top > 0 && pixel < pixelCount) {
                pixels[pixel++] = stack[--top];
            }
        }
        return pixels;
    }

    /**
     * Holds everything readStructure learns about one image; drawFrame and the disposal step in
     * split read it.
     */
    private static final class Frame {
        int left;
        int top;
        int width;
        int height;
        boolean isInterlaced;
        int[] colorTable;
        /**
         * NO_TRANSPARENCY when no graphic control extension marked a transparent index.
         */
        int transparentIndex;
        int disposal;
        /**
         * Sets the LZW clear code and the starting code width for this frame.
         */
        int minCodeSize;
        byte[] imageData;
    }
}
