package barcode2;

/**
 * Fixed-size unsigned integer of 104 bits, stored one bit per element with
 * the least significant bit first.
 */
class BitVector {

    private static final int SIZE = 104;
    
    /**
     * One int per bit, each 0 or 1; index 0 is the least significant bit.
     */
    private int[] bits = new int[SIZE];

    /**
     * Constructor.
     */
    BitVector() {
    }

    /**
     * Parameterised constructor.
     * 
     * @param value
     *            The initial value.
     */
    BitVector(int value) {
        this();
        int i = 0, v = value;
        // Fills all 104 positions; after the sign bits shift out, a negative value keeps filling
        // 1s.
        while (i < SIZE) {
            bits[i] = v & 1;
            v = v >> 1;
            i++;
        }
    }

    /**
     * Copy constructor.
     * 
     * @param b
     *            The other BitVector object that this object is to be copied
     *            from.
     */
    BitVector(BitVector b) {
        this();
        for (int i = 0; i < SIZE; i++)
            this.bits[i] = b.bits[i];
    }

    /**
     * Adds another value shifted left by the given number of bits.
     * 
     * @param b
     *            The BitVector to be added.
     * @param k
     *            The number of bits by which b is shifted.
     * @return The sum as a new BitVector.
     */
    BitVector addShifted(BitVector b, int k) {
        // Bitwise ripple-carry addition of this and b shifted by k; a carry past bit 103 is
        // dropped.
        BitVector r = new BitVector();
        int carry = 0;
        for (int i = 0; i < SIZE; i++) {
            int ik = i - k;
            int t = bits[i] + carry;
            if (ik >= 0)
                t += b.bits[ik];
            if (t == 2 || t == 3) {
                carry = 1;
                t = t - 2;
            } else
                carry = 0;
            r.bits[i] = t;
        }
        return r;
    }

    /**
     * Divides by the given modulus.
     * 
     * @param n
     *            The modulus.
     * @return The quotient at index 0 and the remainder at index 1.
     */
    BitVector[] divmod(int n) {
        // windowBits is one more than the bit length of n, e.g. n = 5 (101b) gives windowBits = 4,
        // a window wide enough to hold a value up to 2n - 1.
        int rest = n, windowBits = 0;
        while (rest != 0) {
            rest = rest >> 1;
            windowBits++;
        }
        windowBits++;
        BitVector q = new BitVector();
        BitVector two = new BitVector(2);
        BitVector r = new BitVector(this);
        int j = 0;
        // Long division: a window of windowBits bits slides from the top, and each step shifts a
        // quotient bit into q.
        for (int j0 = SIZE; j0 >= windowBits; j0--) {
            int v = 0, k = 1;
            for (int i = 0; i < windowBits; i++) {
                if (r.bits[j0 - windowBits + i] != 0)
                    v += k;
                k = k << 1;
            }
            q = q.multiply(two);
            // When the window reaches n, n is subtracted and the difference written back into the
            // same bits of r.
            if (v >= n) {
                j = v - n;
                q.bits[0] = 1;
                v = v - n;
                k = 1;
                for (int i = 0; i < windowBits; i++) {
                    if ((v % 2) != 0)
                        r.bits[j0 - windowBits + i] = 1;
                    else
                        r.bits[j0 - windowBits + i] = 0;
                    v = v >> 1;
                    k = k << 1;
                }
            } else {
                // After the last step j holds the value of the lowest window, which is the
                // remainder.
                j = v;
            }
        }
        BitVector[] result = new BitVector[2];
        result[0] = q;
        result[1] = new BitVector(j);
        return result;
    }

    /**
     * Returns the 4 least significant bits as integer.
     * 
     * @return The 4 least significant bits.
     */
    int getLowNibble() {
        int result = 0, k = 1;
        for (int i = 0; i < 4; i++) {
            if (bits[i] != 0)
                result += k;
            k = k << 1;
        }
        return result;
    }

    /**
     * Gets the long value of the 40 least significant bits.
     * 
     * @return The long value.
     */
    long toLong() {
        // Only bits 0 to 39 are read, so higher bits are ignored.
        long result = 0L, k = 1;
        for (int i = 0; i < 40; i++) {
            if (bits[i] != 0)
                result += k;
            k = k << 1;
        }
        return result;
    }

    /**
     * Multiplies this object by the given value.
     * 
     * @param b
     *            The value by which this is to be multiplied.
     * @return The product value object.
     */
    BitVector multiply(BitVector b) {
        BitVector c = new BitVector();
        for (int i = 0; i < SIZE; i++) {
            if (bits[i] != 0) {
                c = c.addShifted(b, i);
            }
        }
        return c;
    }

    // 11-bit CRC over the 13 bytes of this value
    /**
     * Checks the CRC.
     * 
     * @param expected
     *            The CRC to be checked against.
     * @return True if the input CRC matches, false otherwise.
     */
    boolean checkCrc(int expected) {
        // split into 13 bytes, most significant byte first
        int[] w = new int[13];
        int n = 0, k = 0, v;
        // Takes 8 bits per byte from the top down, so w[0] holds bits 96 to 103.
        for (int i = SIZE; i > 0; i = i - 8) {
            v = 0;
            k = 1; // digit = byte of 8 bits
            for (int j = 0; j < 8; j++) {
                if (bits[i - 8 + j] != 0)
                    v += k;
                k = k << 1;
            }
            w[n++] = v;
        }
        // Starts with all 11 bits set; the result is kept to 11 bits by masking with 0x7FF.
        int crc = 0x7FF;
        int poly = 0xF35;
        // From the first byte only its low 6 bits are fed (j runs 2 to 7); the other 12 bytes give
        // 8 bits each.
        v = w[0] << 5;
        for (int j = 2; j < 8; j++) {
            if (((crc ^ v) & 0x400) != 0)
                crc = ((crc << 1) ^ poly) & 0x7FF;
            else
                crc = (crc << 1) & 0x7FF;
            v = v << 1;
        }
        for (int i = 1; i < 13; i++) {
            v = w[i] << 3;
            for (int j = 0; j < 8; j++) {
                if (((crc ^ v) & 0x400) != 0)
                    crc = ((crc << 1) ^ poly) & 0x7FF;
                else
                    crc = (crc << 1) & 0x7FF;
                v = v << 1;
            }
        }
        return crc == expected;
    }

    /**
     * Converts to a string hexadecimal represenation.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Prints 26 hex digits, most significant nibble first.
        for (int i = SIZE - 1; i > 0; i = i - 4) {
            int digit = (bits[i - 3] != 0) ? 1 : 0;
            if (bits[i - 2] != 0)
                digit += 2;
            if (bits[i - 1] != 0)
                digit += 4;
            if (bits[i] != 0)
                digit += 8;
            sb.append((digit > 9) ? (char) ('A' + digit - 10)
                    : (char) ('0' + digit));
        }
        return new String(sb);
    }

}
