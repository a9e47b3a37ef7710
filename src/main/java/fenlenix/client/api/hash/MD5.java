/*
 * Computes an MD5 digest of everything written into this byte stream. Bytes collect in the
 * inherited buffer through the normal write calls. toBytes snapshots that buffer, pads it, and
 * runs the 64-step compression over each 64-byte block. Nothing is reset, so a later call after
 * more writes hashes the longer message.
 */
package fenlenix.client.api.hash;

import java.io.ByteArrayOutputStream;

import unnamed.Encodable;

/**
 * MD5 message digest (RFC 1321) of the bytes written to this stream, for the "md5" password hash
 * (setting v-reghash=md5). Created by name, so it keeps a public no-argument constructor. Plain
 * Java: CLDC has no MessageDigest.
 */
public final class MD5 extends ByteArrayOutputStream implements Encodable
{
    /** Per-round shift amounts. */
    private static final int[] S = {
        7, 12, 17, 22,  7, 12, 17, 22,  7, 12, 17, 22,  7, 12, 17, 22,
        5,  9, 14, 20,  5,  9, 14, 20,  5,  9, 14, 20,  5,  9, 14, 20,
        4, 11, 16, 23,  4, 11, 16, 23,  4, 11, 16, 23,  4, 11, 16, 23,
        6, 10, 15, 21,  6, 10, 15, 21,  6, 10, 15, 21,  6, 10, 15, 21
    };

    /** T[i] = floor(abs(sin(i + 1)) * 2^32). */
    private static final int[] T = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    public MD5()
    {
        super();
    }

    /**
     * Returns the 16-byte digest of everything written so far. The written bytes are kept, so
     * further writes extend the same message.
     */
    public byte[] toBytes()
    {
        int length;
        int padded;
        byte[] msg;
        // Count and buffer are read together under the stream's own lock, so a concurrent write
        // cannot change one without the other; hashing then works only on the private copy.
        synchronized (this)
        {
            length = count;
            // Padding: 0x80, zeros up to 56 mod 64, then the bit length, low byte first.
            padded = ((length + 8) / 64 + 1) * 64;
            // The new array is zero-filled, so the padding zeros need no loop. Example: length 55
            // gives 64 bytes, but length 56 gives 128, since 0x80 and the 8 length bytes no longer
            // fit the first block.
            msg = new byte[padded];
            System.arraycopy(buf, 0, msg, 0, length);
        }
        // padded is always at least length + 9, so this marker byte and the length field never
        // overlap. An empty message gives one block starting with 0x80.
        msg[length] = (byte) 0x80;
        long bits = (long) length * 8;
        for (int i = 0; i < 8; i++)
        {
            msg[padded - 8 + i] = (byte) (bits >>> (8 * i));
        }

        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int[] x = new int[16];

        for (int block = 0; block < padded; block += 64)
        {
            for (int i = 0; i < 16; i++)
            {
                int p = block + i * 4;
                // Each block is read as sixteen 32-bit words, lowest byte first.
                x[i] = (msg[p] & 0xff) | ((msg[p + 1] & 0xff) << 8)
                     | ((msg[p + 2] & 0xff) << 16) | ((msg[p + 3] & 0xff) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++)
            {
                int f, g;
                // Four rounds of 16 steps, each with its own mixing function and word order. For
                // example, step 17 uses word (5*17+1)&15 = 6.
                if (i < 16)
                {
                    f = (b & c) | (~b & d);
                    g = i;
                }
                else if (i < 32)
                {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                }
                else if (i < 48)
                {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                }
                else
                {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int sum = a + f + T[i] + x[g];
                a = d;
                d = c;
                c = b;
                // Adds a left rotation of the wrapped 32-bit sum by S[i]; the unsigned shift
                // brings in the high bits.
                b = b + ((sum << S[i]) | (sum >>> (32 - S[i])));
            }
            // The block's result is added onto the running state that the next block starts from.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }

        byte[] digest = new byte[16];
        int[] words = {a0, b0, c0, d0};
        for (int w = 0; w < 4; w++)
        {
            for (int i = 0; i < 4; i++)
            {
                // Output is a0 through d0, each written lowest byte first.
                digest[w * 4 + i] = (byte) (words[w] >>> (8 * i));
            }
        }
        return digest;
    }
}
