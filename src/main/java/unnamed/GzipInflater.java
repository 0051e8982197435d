/*
 * Decompresses a whole gzip byte array in memory. decompress checks and skips the header, then
 * reads the uncompressed size from the trailer to allocate the output. It then inflates DEFLATE
 * blocks until the one marked last. Stored, fixed and dynamic Huffman blocks are handled; the
 * Huffman blocks build tree tables with buildHuffmanTable, and inflateData decodes through them
 * with decodeSymbol. All position and bit state lives in static fields used by readBits and
 * decodeSymbol, which take bits least significant first, and decompress clears that state in
 * finally so every call starts at zero.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {
    private static byte[] input, output;
    /**
     * inPos is the next input byte; bitBuffer holds the current byte and bitCount how many of its
     * bits are used, where 0 means a fresh byte must be loaded.
     */
    private static int inPos, outPos, bitBuffer, bitCount;
    private static byte[] lengthExtraBits, distanceExtraBits, codeLengthOrder;
    private static short[] lengthBase, distanceBase;

    public static byte[] decompress(byte[] data) throws IOException {
        try {
            input = data;
            // The two gzip identification bytes are read as one little-endian 16-bit value, and
            // compression method 8 (deflate) is then required.
            if (readBits(16) != 0x8B1F || readBits(8) != 8)
                throw new IOException("Invalid GZIP format");
            
            final int flags = readBits(8);
            // Skips the 4-byte modification time, the extra-flags byte and the operating-system
            // byte.
            inPos += 6;
            
            // Optional gzip header fields by flag: 0x04 is an extra field with a 16-bit length,
            // 0x08 a name and 0x10 a comment, both ending at a zero byte, and 0x02 a 2-byte header
            // CRC.
            if ((flags & 0x04) != 0) inPos += readBits(16);
            if ((flags & 0x08) != 0) while (input[inPos++] != 0);
            if ((flags & 0x10) != 0) while (input[inPos++] != 0);
            if ((flags & 0x02) != 0) inPos += 2;
            
            final int saved = inPos;
            // The last four bytes hold the uncompressed size, little-endian; a value with the top
            // bit set is negative and rejected.
            inPos = input.length - 4;
            final int size = (readBits(16)) | (readBits(16) << 16);
            // DEFLATE expands data by at most about 1032 to 1, so larger sizes are rejected before
            // the array is allocated.
            if (size < 0 || size > (long) input.length * 1032L)
                throw new IOException("Invalid GZIP size");
            output = new byte[size];
            inPos = saved;

            // Initialize DEFLATE constants
            lengthExtraBits = new byte[]{0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0,99,99};
            lengthBase = new short[]{3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,131,163,195,227,258,0,0};
            distanceExtraBits = new byte[]{0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13};
            distanceBase = new short[]{1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,1025,1537,2049,3073,4097,6145,8193,12289,16385,24577};
            codeLengthOrder = new byte[]{16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15};

            boolean last;
            do {
                // Block header: one bit flags the final block, two bits give its type.
                last = readBits(1) != 0;
                final int type = readBits(2);
                
                if (type == 0) {
                    // Stored blocks start on a byte boundary, so the rest of the current byte is
                    // dropped; the length is followed by its complement, which is read past.
                    bitCount = 0;
                    final int len = readBits(16);
                    readBits(16);
                    System.arraycopy(input, inPos, output, outPos, len);
                    inPos += len;
                    outPos += len;
                } else if (type == 1) {
                    inflateFixedBlock();
                } else if (type == 2) {
                    inflateDynamicBlock();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (!last);
            
            return output;
        } catch (IndexOutOfBoundsException e) {
            // Input that ends early or points past an array end is reported as an IOException.
            throw new IOException("Invalid GZIP data");
        } finally {
            outPos = bitBuffer = bitCount = inPos = 0;
            input = output = null;
            lengthBase = distanceBase = null;
            lengthExtraBits = distanceExtraBits = codeLengthOrder = null;
        }
    }

    private static void inflateFixedBlock() {
        final byte[] litLen = new byte[288];
        // Fixed literal/length code lengths: 8 bits for 0-143, 9 for 144-255, 7 for 256-279, 8 for
        // 280-287.
        for (int i = 0; i < 144; i++) litLen[i] = 8;
        for (int i = 144; i < 256; i++) litLen[i] = 9;
        for (int i = 256; i < 280; i++) litLen[i] = 7;
        for (int i = 280; i < 288; i++) litLen[i] = 8;
        
        final int[] literalTable = buildHuffmanTable(litLen, 287);
        
        final byte[] distLen = new byte[32];
        // Every fixed distance code is 5 bits long.
        for (int i = 0; i < distLen.length; i++) distLen[i] = 5;
        
        inflateData(literalTable, buildHuffmanTable(distLen, 31));
    }

    private static void inflateDynamicBlock() {
        // Counts of literal/length codes, distance codes and code-length codes, each stored minus
        // its minimum.
        final int numLit = readBits(5) + 257;
        final int numDist = readBits(5) + 1;
        final int numCodes = readBits(4) + 4;
        final byte[] codeLengths = new byte[19];
        
        for (int i = 0; i < numCodes; i++) {
            // Lengths arrive in codeLengthOrder; codes that are not sent stay zero.
            codeLengths[codeLengthOrder[i]] = (byte) readBits(3);
        }
        
        final int[] codeTable = buildHuffmanTable(codeLengths, 18);
        // Both sets of lengths form one sequence, so a repeat code may run from the literal
        // lengths into the distance lengths.
        final byte[] lengths = readCodeLengths(codeTable, numLit + numDist);
        final byte[] litLength = new byte[numLit];
        final byte[] distLength = new byte[numDist];
        System.arraycopy(lengths, 0, litLength, 0, numLit);
        System.arraycopy(lengths, numLit, distLength, 0, numDist);
        
        // maxSymbol is the count minus one, since symbols are numbered from zero.
        inflateData(buildHuffmanTable(litLength, numLit - 1), buildHuffmanTable(distLength, numDist - 1));
    }

    private static void inflateData(int[] litTable, int[] distTable) {
        int sym, len, dist, i, pos, dCode, extra;
        
        // Symbol 256 ends the block; a lower symbol is a literal byte and a higher one a length.
        while ((sym = decodeSymbol(litTable)) != 256) {
            if (sym > 256) {
                sym -= 257;
                len = lengthBase[sym];
                // Example: symbol 266 maps to index 9, base 13 with one extra bit, so the length
                // is 13 or 14.
                if ((extra = lengthExtraBits[sym]) > 0) len += readBits(extra);
                
                dCode = decodeSymbol(distTable);
                dist = distanceBase[dCode];
                if ((extra = distanceExtraBits[dCode]) > 0) dist += readBits(extra);
                
                pos = outPos - dist;
                // Copies byte by byte, so a distance shorter than the length repeats bytes just
                // written; distance 1 and length 4 write the previous byte four times.
                for (i = 0; i < len; i++) output[outPos++] = output[pos + i];
            } else {
                output[outPos++] = (byte) sym;
            }
        }
    }

    private static int readBits(int n) {
        // With no bits used, a new byte is loaded; otherwise the unused high bits of the current
        // byte become the low bits of the result.
        int b = bitCount == 0 ? bitBuffer = input[inPos++] & 0xFF : bitBuffer >> bitCount;
        
        // Example: bitCount 5 and n 6 take 3 bits from the old byte, load the next byte shifted by
        // 3, and leave bitCount (5 + 6) & 7 = 3.
        for (int s = 8 - bitCount; s < n; s += 8) {
            b |= (bitBuffer = input[inPos++] & 0xFF) << s;
        }
        
        bitCount = (bitCount + n) & 7;
        return b & ((1 << n) - 1);
    }

    private static int decodeSymbol(int[] huffTable) {
        // Starts at the root entry; each bit picks the next index from the high half (bit 0) or
        // low half (bit 1) of the entry, until an entry with the sign bit set gives the symbol.
        int val = huffTable[0];
        
        while (val >= 0) {
            if (bitCount == 0) bitBuffer = input[inPos++] & 0xFF;
            val = (bitBuffer & (1 << bitCount)) == 0 ? huffTable[val >> 16] : huffTable[val & 0xFFFF];
            bitCount = (bitCount + 1) & 7;
        }
        
        return val & 0xFFFF;
    }

    private static int[] buildHuffmanTable(byte[] codeLengths, int maxSymbol) {
        final int[] blCount = new int[17];
        // Counts codes per length; length 0 marks an unused symbol and is cleared next so it takes
        // no codes.
        for (int i = 0; i < codeLengths.length; i++) blCount[codeLengths[i]]++;
        
        int code = 0;
        blCount[0] = 0;
        final int[] nextCode = new int[17];
        
        // Canonical codes: lengths {2,1,3,3} give nextCode 0, 2 and 6 for lengths 1 to 3, so the
        // codes are 10, 0, 110 and 111.
        for (int bits = 1; bits <= 16; bits++) {
            nextCode[bits] = (code = (code + blCount[bits - 1]) << 1);
        }
        
        final int[] result = new int[(maxSymbol << 1) + 16];
        // Entry 0 is the root, so a child index of 0 means no child has been made yet.
        int nextPos = 1, len, val, i;
        
        for (int n = 0; n <= maxSymbol; n++) {
            if ((len = codeLengths[n]) != 0) {
                val = nextCode[len]++;
                int pos = 0;
                
                // Walks the code from its most significant bit, creating child entries as needed.
                for (i = len - 1; i >= 0; --i) {
                    if ((val & (1 << i)) == 0) {
                        if ((code = result[pos] >> 16) == 0) {
                            result[pos] |= nextPos << 16;
                            pos = nextPos++;
                        } else {
                            pos = code;
                        }
                    } else {
                        if ((code = result[pos] & 0xFFFF) == 0) {
                            result[pos] |= nextPos;
                            pos = nextPos++;
                        } else {
                            pos = code;
                        }
                    }
                }
                
                // The sign bit marks a leaf, and the low bits hold the symbol.
                result[pos] = n | 0x80000000;
            }
        }
        
        return result;
    }

    private static byte[] readCodeLengths(int[] codeTable, int count) {
        final byte[] lengths = new byte[count];
        int index = 0, len = 0, val, repeat, i;
        
        while (index < count) {
            // Symbols 16 to 18 repeat lengths; 0 to 15 are lengths themselves.
            if ((val = decodeSymbol(codeTable)) >= 16) {
                if (val == 16) {
                    // 16 repeats the previous length 3 to 6 times.
                    repeat = 3 + readBits(2);
                    val = len;
                } else {
                    len = 0;
                    // 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros; both set the previous
                    // length to 0.
                    repeat = val == 17 ? 3 + readBits(3) : 11 + readBits(7);
                    val = 0;
                }
                
                for (i = repeat; i > 0; --i) lengths[index++] = (byte) val;
            } else if (val != 0) {
                lengths[index++] = (byte) val;
                len = val;
            } else {
                len = 0;
                // A length of 0 keeps the zero already in the new array.
                index++;
            }
        }
        
        return lengths;
    }
}
