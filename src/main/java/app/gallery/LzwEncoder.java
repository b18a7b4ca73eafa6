/*
 * Compresses a byte array of palette indices with variable-width LZW and writes a
 * minimum-code-size byte, then length-prefixed sub-blocks of at most 254 data bytes, then a zero
 * byte. writeImageData sets the read cursor and starts encode, which pulls pixels through
 * readPixel, looks up prefix/suffix pairs in an open-addressed hash table and sends codes to
 * writeCode. writeCode packs codes into bytes lowest bit first and widens the code size as the
 * table grows. It feeds writeByte, whose buffer flushPacket drains; all of them share the bit
 * buffer, packet buffer and code counters.
 */
package app.gallery;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
    int initSize;
    int codeSize;
    int maxCode;
    private int pixelWidth;
    private int pixelHeight;
    private byte pixels[];
    private int minCodeSize;
    private int remaining;
    private int pos;
    int maxBits = 12;
    int maxTableSize = 1 << maxBits;
    int clearCode;
    int endCode;
    int hashSize = 5003;
    int[] hashKeys = new int[hashSize];
    int[] codeTable = new int[hashSize];
    int nextCode = 0;
    boolean clearFlag = false;
    int bitBuffer = 0;
    int bitCount = 0;
    int[] masks = { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF,
            0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };
    int bufCount;
    byte buf[] = new byte[256];

    LzwEncoder(int w, int h, byte[] ps, int colorDepth) {
        pixelWidth = w;
        pixelHeight = h;
        pixels = ps;
        // Depths below 2 are raised to 2, so a 1-bit image still starts with 3-bit codes and clear
        // code 4.
        minCodeSize = Math.max(2, colorDepth);
    }

    private int readPixel() {
        if (remaining == 0) {
            return -1;
        } else {
            remaining--;
            return pixels[pos++] & 0xff;
        }
    }

    void writeByte(byte bb,OutputStream outs) throws IOException {
        buf[bufCount++] = bb;
        // Flushing at 254 keeps each sub-block's length small enough for its single length byte.
        if (bufCount >= 254) {
            flushPacket(outs);
        }
    }

    void resetTable(int size) {
        // -1 marks a free slot, and the probing in encode stops at the first negative key.
        for (int i = 0; i < size; i++) {
            hashKeys[i] = -1;
        }
    }

    void encode(int initCodeSize,OutputStream outs) throws IOException {
        initSize = initCodeSize;
        clearFlag = false;
        codeSize = initSize;
        maxCode = maxCodeForBits(codeSize);
        clearCode = 1 << (initCodeSize - 1);
        endCode = clearCode + 1;
        nextCode = clearCode + 2;
        bufCount = 0;
        int ent = readPixel();
        int hshift = 0;
        // With hashSize 5003 the loop runs 4 times (5003, 10006, 20012, 40024), so hshift becomes
        // 4 and (c << 4) ^ ent stays below 4096, inside the table.
        for (int fcode = hashSize; fcode < 65536; fcode *= 2) {
            ++hshift;
        }
        hshift = 8 - hshift;
        resetTable(hashSize);

        writeCode(clearCode,outs);
        nextPixel: while (true) {
            int c = readPixel();
            if (c == -1) {
                break;
            }
            // The key packs the pixel above the 12-bit prefix code, e.g. pixel 7 after code 300
            // gives (7 << 12) + 300 = 28972.
            int fentry = (c << maxBits) + ent;
            int i = (c << hshift) ^ ent;
            if (hashKeys[i] == fentry) {
                ent = codeTable[i];
                continue;
            }
            if (hashKeys[i] >= 0) {
                // On a collision the probe steps back by hashSize - i, wrapping around, until it
                // finds the key or an empty slot; that empty slot i is where a new entry goes
                // below.
                int disp = hashSize - i;
                if (i == 0) {
                    disp = 1;
                }
                do {
                    if ((i -= disp) < 0) {
                        i += hashSize;
                    }
                    if (hashKeys[i] == fentry) {
                        ent = codeTable[i];
                        continue nextPixel;
                    }
                } while (hashKeys[i] >= 0);
            }
            // On a miss, the code for the longest known prefix is emitted and matching restarts
            // from the current pixel.
            writeCode(ent,outs);
            ent = c;
            // Once all 4096 codes are used, the table is cleared instead of grown, and the clear
            // code tells the decoder to do the same.
            if (nextCode < maxTableSize) {
                codeTable[i] = nextCode++;
                hashKeys[i] = fentry;
            } else {
                emitClear(outs);
            }
        }

        writeCode(ent,outs);
        writeCode(endCode,outs);
    }

    void emitClear(OutputStream outs)  throws IOException{
        resetTable(hashSize);
        nextCode = clearCode + 2;
        // The clear code is written at the current width, and clearFlag then makes writeCode drop
        // the width back to initSize.
        clearFlag = true;
        writeCode(clearCode,outs);
    }

    final int maxCodeForBits(int n) {
        return (1 << n) - 1;
    }

    void writeCode(int c,OutputStream outs) throws IOException {
        // Keeps only the bitCount pending low bits so stale higher bits are not ORed into the new
        // code.
        bitBuffer &= masks[bitCount];
        if (bitCount > 0) {
            bitBuffer |= (c << bitCount);
        } else {
            bitBuffer = c;
        }
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte((byte) (bitBuffer & 0xff),outs);
            bitBuffer >>= 8;
            bitCount -= 8;
        }
        // The width grows once nextCode passes maxCode; e.g. 9-bit codes have maxCode 511, so when
        // nextCode reaches 512 the width becomes 10. At 12 bits maxCode becomes 4096, which
        // nextCode never exceeds.
        if (nextCode > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = maxCodeForBits(codeSize = initSize);
                clearFlag = false;
            } else {
                ++codeSize;
                if (codeSize == maxBits) {
                    maxCode = maxTableSize;
                } else {
                    maxCode = maxCodeForBits(codeSize);
                }
            }
        }
        if (c == endCode) {
            // After the end code, the last partial byte is padded out and the final short packet
            // is sent.
            while (bitCount > 0) {
                writeByte((byte) (bitBuffer & 0xff),outs);
                bitBuffer >>= 8;
                bitCount -= 8;
            }
            flushPacket(outs);
        }
    }
    void writeImageData(OutputStream outs)  throws IOException{
        // encode uses one bit more than this byte says; e.g. 8 gives 9-bit codes with clear code
        // 256 and end code 257.
        outs.write(minCodeSize);
        remaining = pixelWidth * pixelHeight;
        pos = 0;
        encode(minCodeSize + 1,outs);
        outs.write(0);
    }

    void flushPacket(OutputStream outs) throws IOException
    {
        if (bufCount > 0) {
            outs.write(bufCount);
            outs.write(buf, 0, bufCount);
            bufCount = 0;
        }
    }
}
