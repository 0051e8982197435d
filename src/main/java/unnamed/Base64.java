/*
 * Encodes a string's bytes as Base64 text with '=' padding. The static block builds the alphabet
 * once, along with a reverse lookup table indexed by ASCII code.
 */
package unnamed;

public final class Base64 {

    // map of 64 chars
    private static char[] alphabet = new char[64];

    // map of chars to their index in the alphabet
    private static byte[] decodeTable;

    static {
        // The order A–Z, a–z, 0–9, '+', '/' fixes which character each 6-bit value maps to.
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        alphabet[i++] = '+';
        alphabet[i] = '/';

        // Every ASCII code outside the alphabet maps to -1.
        decodeTable = new byte[128];
        for (int j = 0; j < decodeTable.length; j++) {
            decodeTable[j] = -1;
        }

        for (int j = 0; j < 64; j++) {
            decodeTable[alphabet[j]] = (byte) j;
        }
    }

    public static String encode(String dataString) {
    	// The bytes come from the platform default charset.
    	return new String(encodeChars(dataString.getBytes(), dataString.getBytes().length));
    }

    private static char[] encodeChars(byte[] data, int len) {
        // output length without padding
        int olen = ((len * 4) + 2) / 3;

        char[] out = new char[((len + 2) / 3) * 4];

        /*
         * 3 bytes -> 4 chars
         */

        int i = 0;
        int index = 0;
        while (i < len) {
            int b0 = data[i++] & 0xFF;
            // Missing trailing bytes count as zero, so the final group still yields four indices.
            int b1 = i < len ? data[i++] & 0xFF : 0;
            int b2 = i < len ? data[i++] & 0xFF : 0;

            int index1 = b0 >>> 2;
            int index2 = ((b0 & 3) << 4) | (b1 >>> 4);
            int index3 = ((b1 & 0xF) << 2) | (b2 >>> 6);
            int index4 = b2 & 0x3F;

            out[index++] = alphabet[index1];
            out[index++] = alphabet[index2];

            out[index] = (index < olen) ? alphabet[index3] : '=';
            index++;
            out[index] = (index < olen) ? alphabet[index4] : '=';
            index++;
        }

        return out;
    }

    private Base64() {
    }
}
