package unnamed;

/**
 * SHA-1 compression. Words are collected in schedule[0..15], expanded to 80 and folded into the
 * five hash registers.
 */
public final class Hasher extends BlockDigest {

    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    private int[] schedule = new int[80];
    private int wordIndex;

    public Hasher() {
        reset();
    }

    public final String getAlgorithm() {
        return "SHA-1";
    }

    public final int getDigestLength() {
        return 20;
    }

    /**
     * Packs four bytes big-endian into the next word. The sixteenth word completes a block, which
     * is compressed at once.
     */
    public final void processWord(byte[] input, int offset) {
        schedule[this.wordIndex++] = (input[offset] & 0xFF) << 24 | (input[offset + 1] & 0xFF) << 16
                | (input[offset + 2] & 0xFF) << 8 | input[offset + 3] & 0xFF;
        if (this.wordIndex == 16) {
            finishBlock();
        }
    }

    private static void writeInt(int value, byte[] output, int offset) {
        output[offset] = (byte) (value >>> 24);
        output[offset + 1] = (byte) (value >>> 16);
        output[offset + 2] = (byte) (value >>> 8);
        output[offset + 3] = (byte) value;
    }

    /**
     * The bit length goes into words 14 and 15, high half first. If more than 14 words are already
     * filled there is no room, so that block is compressed first and the length goes into a fresh,
     * zeroed block.
     */
    public final void processLength(long totalBits) {
        if (this.wordIndex > 14) {
            finishBlock();
        }
        this.schedule[14] = (int) (totalBits >>> 32);
        this.schedule[15] = (int) totalBits;
    }

    public final int doFinal(byte[] output, int offset) {
        // The inherited finish must feed the remaining words and the length before the registers
        // are read.
        finish();
        writeInt(this.hash0, output, offset);
        writeInt(this.hash1, output, offset + 4);
        writeInt(this.hash2, output, offset + 8);
        writeInt(this.hash3, output, offset + 12);
        writeInt(this.hash4, output, offset + 16);
        // Resetting after output lets the instance start a new hash. A second doFinal with no new
        // input gives the digest of empty input.
        reset();
        return 20;
    }

    public final void reset() {
        // schedule is zeroed here as well as after every block, so words from one message never
        // carry into the next.
        super.reset();
        this.hash0 = 1732584193;
        this.hash1 = -271733879;
        this.hash2 = -1732584194;
        this.hash3 = 271733878;
        this.hash4 = -1009589776;
        this.wordIndex = 0;
        int i = 0;
        while (i != this.schedule.length) {
            this.schedule[i] = 0;
            i++;
        }
    }

    private static int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    private static int rotateLeft(int value, int count) {
        return (value << count) | (value >>> (32 - count));
    }

    public final void finishBlock() {
        int offset = 16;
        // Expands 16 words to 80. Each new word is the XOR of the words 3, 8, 14 and 16 places
        // back, rotated left by one.
        for (; offset <= 79; offset++) {
            this.schedule[offset] = rotateLeft(
                    this.schedule[offset - 3] ^ this.schedule[offset - 8] ^ this.schedule[offset - 14] ^ this.schedule[offset - 16], 1);
        }
        int a = this.hash0;
        int b = this.hash1;
        int c = this.hash2;
        int d = this.hash3;
        int e = this.hash4;
        offset = 0;
        // The four groups of 20 rounds differ only in the mixing function and the added constant.
        // int addition wraps modulo 2^32, as the algorithm requires.
        for (; offset <= 19; offset++) {
            int temp = rotateLeft(a, 5) + choose(b, c, d) + e + this.schedule[offset] + 1518500249;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for (offset = 20; offset <= 39; offset++) {
            int temp = rotateLeft(a, 5) + parity(b, c, d) + e + this.schedule[offset] + 1859775393;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for (offset = 40; offset <= 59; offset++) {
            int temp = rotateLeft(a, 5) + majority(b, c, d) + e + this.schedule[offset] - 1894007588;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for (offset = 60; offset <= 79; offset++) {
            int temp = rotateLeft(a, 5) + parity(b, c, d) + e + this.schedule[offset] - 899497514;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        // After the round results are added in, schedule is zeroed, because processWord and
        // processLength expect unused words to be 0.
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        this.wordIndex = 0;
        int i = 0;
        while (i != this.schedule.length) {
            this.schedule[i] = 0;
            i++;
        }
    }
}
