/*
 * Turns Android bitmaps into GIF bytes and tracks the output's life cycle with started and
 * firstFrame. writeHeader sets both flags; the first addFrame also emits the logical screen and
 * the optional loop block. finish writes the trailer and clears started, so later frames and a
 * second finish are refused. For each frame, writeFrame builds a fresh Palette, maps every pixel
 * to an index and writes the control block, descriptor and colour table. It then hands the indices
 * to Lzw, which packs the codes into sub-blocks.
 */
package com.obdero.utils;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: each frame gets its own palette (median cut over 15-bit colours,
 * at most 256 entries) and LZW-compressed pixels. Alpha is dropped.
 * Use: start, then setDelay/setRepeat/setQuality as needed, addFrame for each frame, finish.
 */
public class GifEncoder {

    private OutputStream out;
    private boolean closeStream;
    private boolean started;
    private boolean firstFrame;
    private int width, height;
    private int delay; // hundredths of a second
    private int repeat = -1; // -1: play once, 0: loop forever, n: n more times
    private int sample = 10; // every n-th pixel builds the palette

    // ms per frame
    public void setDelay(int ms) {
        // Stored in the GIF's hundredths of a second, rounded: 500 ms becomes 50, 14 ms becomes 1,
        // and anything below 5 ms becomes 0.
        delay = Math.round(ms / 10f);
    }

    public void setRepeat(int count) {
        // Read only when the first frame writes the screen, so it must be set before that
        // addFrame; values below 0 leave out the loop block.
        repeat = count;
    }

    // 1 reads every pixel for the palette; higher is faster and coarser
    public void setQuality(int quality) {
        // Values below 1 are raised to 1 so the sampling loop always advances.
        sample = Math.max(1, quality);
    }

    public boolean start(OutputStream os) {
        out = os;
        // The caller keeps the stream: finish flushes it but leaves it open.
        closeStream = false;
        return writeHeader();
    }

    public boolean start(String file) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            return false;
        }
        // Marks the stream as opened here, so finish closes it.
        closeStream = true;
        return writeHeader();
    }

    private boolean writeHeader() {
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            // firstFrame is reset here, so after a new start the next addFrame writes a fresh
            // screen descriptor.
            started = true;
            firstFrame = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    // The first frame sets the size; later frames of another size are scaled to it.
    public boolean addFrame(Bitmap frame) {
        if (!started || frame == null) {
            return false;
        }
        try {
            if (firstFrame) {
                // The first frame's size becomes the logical screen size for the whole animation.
                width = frame.getWidth();
                height = frame.getHeight();
                writeScreen();
            }
            Bitmap image = frame;
            if (frame.getWidth() != width || frame.getHeight() != height) {
                // Frames of another size are stretched, not cropped, to the first frame's size,
                // with filtering.
                image = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            // Only the scaled copy made here is recycled; the caller's bitmap is left alone.
            if (image != frame) {
                image.recycle();
            }
            writeFrame(pixels);
            // Cleared only after the frame is written, so an IOException on the first frame makes
            // the next call write the screen again.
            firstFrame = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (!started) {
            return false;
        }
        // Cleared before writing, so even a failed finish refuses later frames and a second
        // finish.
        started = false;
        try {
            // 0x3B is the GIF trailer byte that ends the file.
            out.write(0x3B);
            out.flush();
            if (closeStream) {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeScreen() throws IOException {
        writeShort(width);
        writeShort(height);
        // A packed field of 0 means no global table, so every frame carries its own local table;
        // the next two bytes are background index and aspect ratio.
        out.write(0); // no global colour table
        out.write(0);
        out.write(0);
        if (repeat >= 0) {
            // Application extension with identifier NETSCAPE2.0, whose 3-byte sub-block holds a 1
            // and then the 16-bit repeat count.
            out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{0x03, 0x01});
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeFrame(int[] pixels) throws IOException {
        Palette palette = new Palette(pixels, sample);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            indices[i] = (byte) palette.indexOf(pixels[i]);
        }
        // bits is the smallest exponent, at least 1, whose power of two covers the palette: size 1
        // or 2 gives 1, size 5 gives 3, size 256 gives 8.
        int bits = 1;
        while ((1 << bits) < palette.size) {
            bits++;
        }
        // graphic control extension: delay only
        out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
        writeShort(delay);
        out.write(0);
        out.write(0);
        // image descriptor with a local colour table
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // 0x80 flags a local colour table; the low three bits hold bits - 1, meaning 2^bits
        // entries, so a palette of 5 writes 0x82.
        out.write(0x80 | (bits - 1));
        // The table must hold exactly 2^bits entries; slots past palette.size stay zero, which is
        // black.
        byte[] table = new byte[3 << bits];
        for (int i = 0; i < palette.size; i++) {
            table[i * 3] = (byte) (palette.colors[i] >> 16);
            table[i * 3 + 1] = (byte) (palette.colors[i] >> 8);
            table[i * 3 + 2] = (byte) palette.colors[i];
        }
        out.write(table);
        // GIF needs an LZW minimum code size of at least 2, so a 1-bit palette still uses 2.
        new Lzw(out, Math.max(2, bits)).encode(indices);
    }

    private void writeShort(int value) throws IOException {
        // Little-endian, the byte order of every GIF multi-byte field.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** Median cut over a histogram of 5-bit-per-channel colours. */
    private static class Palette {
        final int[] colors = new int[256];
        int size;
        /**
         * Indexed by the 15-bit colour key; the channel sums later give each box a count-weighted
         * average colour.
         */
        private final int[] count = new int[32768];
        private final int[] sumR = new int[32768], sumG = new int[32768], sumB = new int[32768];
        /**
         * The palette index for each key, filled with -1 until assigned.
         */
        private final int[] map = new int[32768];

        Palette(int[] pixels, int step) {
            // Only every step-th pixel is counted; with step 10, a 100-pixel frame contributes 10
            // samples.
            for (int i = 0; i < pixels.length; i += step) {
                int c = pixels[i];
                int key = key(c);
                count[key]++;
                sumR[key] += (c >> 16) & 0xFF;
                sumG[key] += (c >> 8) & 0xFF;
                sumB[key] += c & 0xFF;
            }
            int n = 0;
            for (int k = 0; k < 32768; k++) {
                if (count[k] > 0) n++;
            }
            // entries lists the distinct sampled keys in ascending order, and each box is a
            // contiguous slice of it.
            int[] entries = new int[n];
            n = 0;
            for (int k = 0; k < 32768; k++) {
                if (count[k] > 0) entries[n++] = k;
            }
            // boxes are ranges [start[b], end[b]) of entries, with their widest channel
            int[] start = new int[256], end = new int[256], range = new int[256], shift = new int[256];
            int boxes = 1;
            // One box starts with every entry; each pass splits the box with the widest channel
            // range, so at most 256 boxes result.
            end[0] = n;
            measure(entries, 0, n, range, shift, 0);
            while (boxes < 256) {
                int best = -1;
                for (int b = 0; b < boxes; b++) {
                    // A box with range 0 has the same 5-bit value on every channel, so it holds
                    // one key and is never split; ties go to the lower box index.
                    if (range[b] > 0 && (best < 0 || range[b] > range[best])) best = b;
                }
                // No box can be split any further, so the palette ends with fewer than 256
                // colours.
                if (best < 0) break;
                int split = splitAtMedian(entries, start[best], end[best], shift[best]);
                start[boxes] = split;
                end[boxes] = end[best];
                // The old box keeps the lower part and the new box index takes the upper part, and
                // both are measured again.
                end[best] = split;
                measure(entries, start[best], end[best], range, shift, best);
                measure(entries, start[boxes], end[boxes], range, shift, boxes);
                boxes++;
            }
            Arrays.fill(map, -1);
            // n > 0 skips an empty sample, where the single box would divide by a zero total.
            for (int b = 0; b < boxes && n > 0; b++) {
                long r = 0, g = 0, bl = 0, total = 0;
                for (int i = start[b]; i < end[b]; i++) {
                    int k = entries[i];
                    r += sumR[k];
                    g += sumG[k];
                    bl += sumB[k];
                    total += count[k];
                    map[k] = b;
                }
                // Each palette colour is the count-weighted average of the full 8-bit sums in its
                // box, not the centre of the box.
                colors[b] = (int) (r / total) << 16 | (int) (g / total) << 8 | (int) (bl / total);
            }
            // An empty sample still reports one entry, so the colour table and its bit width stay
            // valid.
            size = Math.max(1, n > 0 ? boxes : 1);
        }

        private static void measure(int[] entries, int from, int to, int[] range, int[] shift, int b) {
            range[b] = 0;
            // sh 0, 5 and 10 select blue, green and red in the key; the strictly-greater test
            // prefers blue, then green, when ranges are equal.
            for (int sh = 0; sh <= 10; sh += 5) {
                int min = 31, max = 0;
                for (int i = from; i < to; i++) {
                    int v = (entries[i] >> sh) & 31;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
                if (max - min > range[b]) {
                    range[b] = max - min;
                    shift[b] = sh;
                }
            }
        }

        // sorts the range by one channel and returns the index that halves its pixel count
        private int splitAtMedian(int[] entries, int from, int to, int shift) {
            for (int i = from; i < to; i++) {
                // The channel value is copied into bits 15 to 19 so that a plain int sort orders
                // by that channel, with the key as tiebreaker.
                entries[i] |= ((entries[i] >> shift) & 31) << 15;
            }
            Arrays.sort(entries, from, to);
            long total = 0;
            for (int i = from; i < to; i++) {
                // Strips the temporary bits again, restoring the plain key.
                entries[i] &= 0x7FFF;
                total += count[entries[i]];
            }
            long seen = 0;
            int i = from;
            // Stops at the first entry where half the pixel count is reached, but never past to -
            // 1, so both halves keep an entry; counts 1, 1, 6 split at from + 2.
            while (i < to - 1) {
                seen += count[entries[i]];
                i++;
                if (seen * 2 >= total) break;
            }
            return i;
        }

        int indexOf(int c) {
            int key = key(c);
            if (map[key] < 0) {
                // a colour the sampling missed: nearest palette entry
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                int best = 0, bestDist = Integer.MAX_VALUE;
                for (int i = 0; i < size; i++) {
                    int dr = r - ((colors[i] >> 16) & 0xFF);
                    int dg = g - ((colors[i] >> 8) & 0xFF);
                    int db = b - (colors[i] & 0xFF);
                    int dist = dr * dr + dg * dg + db * db;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = i;
                    }
                }
                // Caching the answer means the search runs only once for each missed key.
                map[key] = best;
            }
            return map[key];
        }

        private static int key(int c) {
            // Keeps the top five bits of each channel: 0xFF8040 gives red 31, green 16 and blue 8,
            // so the key is 31744 + 512 + 8 = 32264.
            return ((c >> 9) & 0x7C00) | ((c >> 6) & 0x03E0) | ((c >> 3) & 0x001F);
        }
    }

    /** Variable-length LZW (up to 12-bit codes) written as GIF data sub-blocks. */
    private static class Lzw {
        private static final int TABLE = 8191; // prime, more than the 4096 codes
        private final OutputStream out;
        private final int minCodeSize, clearCode, endCode;
        /**
         * Open-addressed hash from (prefix << 8 | next byte) to its code, with key -1 marking an
         * empty slot.
         */
        private final int[] keys = new int[TABLE], codes = new int[TABLE];
        private int codeSize, next;
        private int bitBuffer, bitCount;
        /**
         * Output bytes gather here and leave as sub-blocks of at most 255 bytes, each preceded by
         * its length byte.
         */
        private final byte[] block = new byte[255];
        private int blockLength;

        Lzw(OutputStream out, int minCodeSize) {
            this.out = out;
            this.minCodeSize = minCodeSize;
            // With a minimum code size of 8, clear is 256, end is 257 and the first new code is
            // 258.
            clearCode = 1 << minCodeSize;
            endCode = clearCode + 1;
        }

        void encode(byte[] indices) throws IOException {
            // The image data begins with the minimum code size byte.
            out.write(minCodeSize);
            reset();
            // Codes start one bit wider than the minimum so that clear and end fit.
            codeSize = minCodeSize + 1;
            write(clearCode);
            // indices[0] is read unconditionally, so a frame must have at least one pixel.
            int prefix = indices[0] & 0xFF;
            for (int i = 1; i < indices.length; i++) {
                int c = indices[i] & 0xFF;
                int key = (prefix << 8) | c;
                int slot = find(key);
                // The current string plus c is already in the table, so the string is extended and
                // reading goes on.
                if (keys[slot] == key) {
                    prefix = codes[slot];
                    continue;
                }
                emit(prefix);
                // 4096 codes is the 12-bit limit; once it is reached, a clear code resets the
                // table and the width instead of adding a code.
                if (next < 4096) {
                    keys[slot] = key;
                    codes[slot] = next++;
                } else {
                    write(clearCode);
                    reset();
                    codeSize = minCodeSize + 1;
                }
                // The unmatched byte starts the next string.
                prefix = c;
            }
            emit(prefix);
            write(endCode);
            // Writes out the last partial byte, with its high bits zero.
            if (bitCount > 0) {
                putByte(bitBuffer & 0xFF);
            }
            flushBlock();
            // A zero-length sub-block ends the image data.
            out.write(0);
        }

        private void reset() {
            Arrays.fill(keys, -1);
            next = endCode + 1;
        }

        private int find(int key) {
            // Linear probing with wrap-around; there are more slots than codes, so an empty slot
            // is always found.
            int slot = key % TABLE;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = slot == TABLE - 1 ? 0 : slot + 1;
            }
            return slot;
        }

        // a data code; the decoder widens its codes once its table reaches 1 << codeSize
        private void emit(int code) throws IOException {
            write(code);
            if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
        }

        private void write(int code) throws IOException {
            // Codes are packed least significant bit first; up to 7 leftover bits plus a 12-bit
            // code fit in the int.
            bitBuffer |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                putByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void putByte(int b) throws IOException {
            block[blockLength++] = (byte) b;
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }
    }
}
