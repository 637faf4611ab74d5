/*
 * Encrypts and decrypts byte arrays with a 16-byte key, using a 64-bit block cipher of 16 rounds
 * chained from block to block. encrypt frames the data as a header byte whose low three bits give
 * a random pad length, then that many random bytes, two more random bytes, the data and seven zero
 * bytes; it passes each full 8-byte block through encryptBlock. decrypt reverses this with
 * decryptBlock and strips the framing. It returns null when the length, a decipher step or the
 * zero-tail check fails. Both methods keep their progress in instance fields, so one instance runs
 * one call at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class Cipher {

    /**
     * plainBlock is the 8-byte block being filled. In encrypt, prevBlock holds the previous
     * block's enciphered input; in decrypt, it holds the last deciphered block. outBuffer is the
     * result.
     */
    private byte[] plainBlock, prevBlock, outBuffer;
    /**
     * blockPos is the index in the current block, and 8 means the block is full. outPos and
     * prevPos are the offsets of the current and previous ciphertext blocks. count steps through
     * the salt and tail bytes.
     */
    private int outPos, prevPos, blockPos, count;
    private boolean firstBlock;
    /**
     * Number of ciphertext bytes decrypt has consumed, which decryptBlock compares with the input
     * length.
     */
    private int processed;
    private byte[] key;
    private Random random;

    /**
     * Reads four bytes at offset as a big-endian unsigned value held in a long.
     */
    private static long readUInt32(byte[] data, int offset, int length) {
        long i = 0;
        int bIdx = offset;
        for (int tmp = bIdx + 4; bIdx < tmp; bIdx++) {
            i <<= 8;
            i |= (data[bIdx] & 0xff);
        }
        return (i & 0xffffffffl) | (i >>> 32);
    }

    public final byte[] decrypt(byte[] in, byte[] key) {
        this.prevPos = 0;
        this.outPos = 0;

        int length = in.length;
        this.key = key;
        byte[] out = new byte[8];
        // Ciphertext must be whole 8-byte blocks and at least two of them, since the framing alone
        // adds ten bytes.
        if (length % 8 != 0 || length < 16) {
            return null;
        }
        this.prevBlock = decipher(in, 0);
        // The low three bits of the first plaintext byte carry the pad length that encrypt wrote.
        this.blockPos = this.prevBlock[0] & 7;
        // Removes the header byte, the pad, two salt bytes and the seven-byte tail: a 16-byte
        // input with pad 1 leaves 16 - 1 - 10 = 5 plaintext bytes.
        int outLen = length - this.blockPos - 10;
        if (outLen < 0) {
            return null;
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = 0;
        }

        this.outBuffer = new byte[outLen];
        this.prevPos = 0;
        // The first block is already consumed, so the next ciphertext block starts at offset 8;
        // the blockPos increment below skips the header byte.
        this.outPos = 8;
        this.processed = 8;
        this.blockPos++;
        this.count = 1;

        // Skips the two salt bytes, pulling in the next block when the current one runs out.
        while (this.count <= 2) {
            if (this.blockPos < 8) {
                this.blockPos++;
                this.count++;
            }
            if (this.blockPos == 8) {
                out = in;
                if (!decryptBlock(in, 0, length)) {
                    return null;
                }
            }
        }
        for (int i = 0;;) {
            if (outLen == 0) {
                break;
            }
            if (this.blockPos < 8) {
                // out is the zeroed 8-byte array for the first block and the ciphertext after
                // that, so each plaintext byte is the deciphered state XOR the previous ciphertext
                // block at prevPos.
                this.outBuffer[i] = (byte) (out[0 + this.prevPos + this.blockPos] ^ this.prevBlock[this.blockPos]);
                i++;
                outLen--;
                this.blockPos++;
            }
            if (this.blockPos == 8) {
                out = in;
                this.prevPos = this.outPos - 8;
                if (!decryptBlock(in, 0, length)) {
                    return null;
                }
            }
        }
        // The seven trailing bytes must decrypt to zero; any other value, as from a wrong key or
        // damaged input, returns null.
        for (this.count = 1; this.count < 8;) {
            if (this.blockPos < 8) {
                if ((out[0 + this.prevPos + this.blockPos] ^ this.prevBlock[this.blockPos]) != 0) {
                    return null;
                }
                this.blockPos++;
            }
            if (this.blockPos == 8) {
                out = in;
                this.prevPos = this.outPos;
                if (!decryptBlock(in, 0, length)) {
                    return null;
                }
            }
            this.count++;
        }
        return this.outBuffer;
    }

    public Cipher() {
        firstBlock = true;
        random = new Random();
    }

    /**
     * The output is length plus pad plus ten bytes, with the pad making whole blocks: length 5
     * gives (5+10)%8 = 7, so pad 1 and a 16-byte result.
     */
    public final byte[] encrypt(byte[] data, int offset, int length, byte[] key) {
        this.plainBlock = new byte[8];
        this.prevBlock = new byte[8];
        this.blockPos = 1;
        this.count = 0;
        this.prevPos = 0;
        this.outPos = 0;
        this.key = key;
        this.firstBlock = true;
        this.blockPos = (length + 10) % 8;
        if (this.blockPos != 0) {
            this.blockPos = 8 - this.blockPos;
        }
        this.outBuffer = new byte[length + this.blockPos + 10];
        // Random high bits, with the pad length in the low three bits for decrypt to read back.
        this.plainBlock[0] = (byte) (random.nextInt() & 0xf8 | this.blockPos);
        for (int i = 1; i <= this.blockPos; i++) {
            this.plainBlock[i] = (byte) random.nextInt();
        }
        // Moves past the pad bytes so the two salt bytes follow them.
        this.blockPos++;
        for (int i = 0; i < 8; i++) {
            this.prevBlock[i] = 0;
        }
        for (this.count = 1; this.count <= 2;) {
            if (this.blockPos < 8) {
                this.plainBlock[this.blockPos++] = (byte) random.nextInt();
                this.count++;
            }
            if (this.blockPos == 8) {
                encryptBlock();
            }
        }
        for (int i = offset; length > 0;) {
            if (this.blockPos < 8) {
                this.plainBlock[this.blockPos++] = data[i++];
                length--;
            }
            if (this.blockPos == 8) {
                encryptBlock();
            }
        }
        // Seven zero bytes close the data, and decrypt checks them.
        for (this.count = 1; this.count <= 7;) {
            if (this.blockPos < 8) {
                this.plainBlock[this.blockPos++] = 0;
                this.count++;
            }
            if (this.blockPos == 8) {
                encryptBlock();
            }
        }
        return this.outBuffer;
    }

    /**
     * Runs 16 rounds on the two big-endian 32-bit halves of an 8-byte block, masking each sum to
     * 32 bits, then writes the halves back big-endian.
     */
    private byte[] encipher(byte[] in) {
        try {
            int k0 = 4;
            int k2 = 0;
            long y = readUInt32(in, k2, k0);
            k2 += 4;
            long z = readUInt32(in, k2, k0);
            k2 = 0;
            long a = readUInt32(this.key, k2, k0);
            k2 += 4;
            long b = readUInt32(this.key, k2, k0);
            k2 += 4;
            long c = readUInt32(this.key, k2, k0);
            k2 += 4;
            long d = readUInt32(this.key, k2, k0);
            long limit = 16;
            long sum = 0;
            long delta = 2654435769l;

            while (limit-- > 0) {
                sum += delta;
                sum &= 4294967295l;
                y = (y + ((z << 4) + a ^ z + sum ^ (z >>> 5) + b));
                y &= 4294967295l;
                z = (z + ((y << 4) + c ^ y + sum ^ (y >>> 5) + d));
                z &= 4294967295l;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt((int) y);
            output.writeInt((int) z);
            output.close();
            return buffer.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    private byte[] decipher(byte[] in, int offset) {
        try {
            int k0 = 4;
            long y = readUInt32(in, offset, k0);
            offset += 4;
            long z = readUInt32(in, offset, k0);
            offset = 0;
            long a = readUInt32(this.key, offset, 4);
            offset += 4;
            long b = readUInt32(this.key, offset, 4);
            offset += 4;
            long c = readUInt32(this.key, offset, 4);
            offset += 4;
            long d = readUInt32(this.key, offset, 4);
            long limit = 16;
            // Starts at sixteen times delta modulo 2^32 (2654435769 x 16 = 3816266640 mod 2^32),
            // so the loop undoes encipher's rounds in reverse order.
            long sum = ((long) 3816266640l);
            sum &= 4294967295l;
            long delta = 2654435769l;

            while (limit-- > 0) {
                z = (z - ((y << 4) + c ^ y + sum ^ (y >>> 5) + d));
                z &= 4294967295l;
                y = (y - ((z << 4) + a ^ z + sum ^ (z >>> 5) + b));
                y &= 4294967295l;
                sum -= delta;
                sum &= 4294967295l;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt((int) y);
            dos.writeInt((int) z);
            dos.close();
            return os.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * XORs the filled block with the previous ciphertext block (or with the zeroed prevBlock for
     * the first block), enciphers it, and XORs the result with the previous block's enciphered
     * input, so each block depends on all blocks before it.
     */
    private void encryptBlock() {
        for (this.blockPos = 0; this.blockPos < 8; this.blockPos++) {
            if (this.firstBlock) {
                this.plainBlock[this.blockPos] ^= this.prevBlock[this.blockPos];
            } else {
                this.plainBlock[this.blockPos] ^= this.outBuffer[this.prevPos + this.blockPos];
            }
        }
        byte[] x = encipher(this.plainBlock);
        System.arraycopy(x, 0, this.outBuffer, this.outPos, 8);
        for (this.blockPos = 0; this.blockPos < 8; this.blockPos++) {
            this.outBuffer[this.outPos + this.blockPos] ^= this.prevBlock[this.blockPos];
        }
        // Keeps this block's enciphered input for the next block's output XOR.
        System.arraycopy(this.plainBlock, 0, this.prevBlock, 0, 8);
        this.prevPos = this.outPos;
        this.outPos += 8;
        // Resetting blockPos lets the caller's loops start filling the next block.
        this.blockPos = 0;
        this.firstBlock = false;
    }

    /**
     * XORs the ciphertext block at outPos into prevBlock and deciphers the result. It returns true
     * once processed reaches length, and false only when decipher returns null.
     */
    private boolean decryptBlock(byte[] in, int off, int length) {
        for (this.blockPos = 0; this.blockPos < 8; this.blockPos++) {
            if (this.processed + this.blockPos >= length) {
                return true;
            }
            this.prevBlock[this.blockPos] ^= in[off + this.outPos + this.blockPos];
        }
        this.prevBlock = decipher(this.prevBlock, 0);
        if (this.prevBlock == null) {
            return false;
        }
        this.processed += 8;
        this.outPos += 8;
        this.blockPos = 0;
        return true;
    }

    /**
     * Makes Cipher's 16-byte key from the shared key of the key exchange: the first 16 bytes of
     * the SHA-256 digest (Codec) of the shared key's bytes.
     */
    public static byte[] deriveKey(byte[] sharedKey) {
        byte[] key = new byte[16];
        System.arraycopy(new Codec().encode(sharedKey), 0, key, 0, 16);
        return key;
    }
}
