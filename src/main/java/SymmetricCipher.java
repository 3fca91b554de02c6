/**
 * RC5-style cipher on 8-byte blocks of two 32-bit words, lowest byte first, chained CBC-style
 * through state.iv. Call allocate before expandKey, setIv or any block call.
 */
public class SymmetricCipher {

    private CipherContext state;

                                // Key expansion based on RC5
    public void expandKey(byte[] key) {

        int P = 0xb7e15163;
        int Q = 0x9e3779b9;
        // Key words rounded up, so a 10-byte key gives 3 words. The key must hold at least one
        // byte, or the modulo below divides by zero.
        int[] l = new int[(key.length + 3) / 4];
        int index;
        int v, s, i, A, B;

                                // Split key into words, and zero pad to a multiple of 32 bits

        for (index = 0; index < l.length; index++)
            l[index] = 0;

        for (index = 0; index < key.length; index++)
            l[index / 4] |= new UnsignedValue(key[index]).getValue() << (8 * (index % 4));

        // Schedule length 2r + 2, for example 26 for 12 rounds.
        v = state.rounds * 2 + 2;

                                // Fill key schedule with magic constants, where
                                // Pi = 0xB7E15163, 0xB7E15163 + 0x9E3779B9,
                                // 0xB7E15163 + (2 * 0x9E3779B9), etc.

        state.keySchedule[0] = P;
        for (index = 1; index < v; index++)
            state.keySchedule[index] = state.keySchedule[index - 1] + Q;

        // Mixing runs 3 * max(key words, schedule length) steps.
        if (l.length > v)
            s = 3 * l.length;
        else
            s = 3 * v;

                                // Mix the key words into the key schedule

        A = 0; B = 0; index = 0;
        for (i = 0; i < s; i++) {
            state.keySchedule[index % v] =
                rotateLeft(state.keySchedule[index % v] + A + B, 3);
            A = state.keySchedule[index % v];
            l[index % l.length] =
                rotateLeft(l[index % l.length] + (A + B), A + B);
            B = l[index % l.length];
            index++;
        }

                                // Clear key information from temporary array

        for (index = 0; index < l.length; index++)
            l[index] = 0;
        l = null;

        return;

    }

                                // Rotate value left by shift bits

    int rotateLeft(int value, int shift) {
        int  result;

        result = value << shift;
        result |= value >>> (32 - shift);

        return result;

    }

                                // Rotate value right by shift bits

    int rotateRight(int value, int shift) {
        int  result;

        result = value >>> shift;
        result |= value << (32 - shift);

        return result;

    }

                                // Allocate processing information for a cipher with
                                // 'numRounds' rounds

    public void allocate(int numRounds) {

        state = new CipherContext(numRounds);

    }

                                // Decrypt a block of data, using Cipher Block Chaining (CBC)

    public void decryptBlock(byte[] block) {

        int i, A, B, eA, eB;

                                // Unpack block into individual integers

        A = 0;
        for (i=0; i < 4; i++)
            A |= new UnsignedValue(block[i]).getValue() << (i * 8);

        B = 0;
        for (i=0; i < 4; i++)
            B |= new UnsignedValue(block[i + 4]).getValue() << (i * 8);

        // Ciphertext words saved before the block is overwritten, since they become the IV for the
        // next block.
        eA = A;
        eB = B;

                                // Apply secret transform, unlayering the encryption rounds

        for (i=state.rounds; i>0; i--) {
            // Undoes each round in reverse: B before A, from the last round down.
            B = rotateRight(B - state.keySchedule[2 * i + 1], A) ^ A;
            A = rotateRight(A - state.keySchedule[2 * i], B) ^ B;
        }

        A = A - state.keySchedule[0];
        B = B - state.keySchedule[1];

                                // XOR with initialization vector (previous block)

        for (i=0; i<4; i++)
            block[i] = (byte)((A >>> (i * 8)) & 0x00ff);

        for (i=0; i<4; i++)
            block[i + 4] = (byte)((B >>> (i * 8)) & 0x00ff);

        for (i=0; i<8; i++)
            block[i] = (byte)(block[i] ^ state.iv[i]);

        for (i=0; i<4; i++)
            state.iv[i] = (byte)((eA >>> (i * 8)) & 0x00ff);

        for (i=0; i<4; i++)
            state.iv[i + 4] = (byte)((eB >>> (i * 8)) & 0x00ff);

        return;

    }

                                // Encrypt a block of data, using Cipher Block Chaining (CBC)

    public void encryptBlock(byte[] block) {

        int i, A, B;

                                // Combine block with initialization vector (previous block)

        for (i=0; i<8; i++)
            block[i] = (byte)(block[i] ^ state.iv[i]);

                                // Unpack block into individual integers

        A = 0;
        for (i=0; i < 4; i++)
            A |= new UnsignedValue(block[i]).getValue() << (i * 8);

        B = 0;
        for (i=0; i < 4; i++)
            B |= new UnsignedValue(block[i + 4]).getValue() << (i * 8);

        A = A + state.keySchedule[0];
        B = B + state.keySchedule[1];

                                // Apply secret transform, layering it 'rounds' times

        for (i=1; i<=state.rounds; i++) {
            A = rotateLeft(A ^ B, B) + state.keySchedule[2 * i];
            B = rotateLeft(B ^ A, A) + state.keySchedule[2 * i + 1];
        }

                                // Pack integers back into block, and store in
                                // initialization vector

        for (i=0; i<4; i++)
            state.iv[i] = block[i] = (byte)((A >>> (i * 8)) & 0x00ff);

        for (i=0; i<4; i++)
            state.iv[i + 4] = block[i + 4] = (byte)((B >>> (i * 8)) & 0x00ff);

    }

                                // Set the initialization vector to the specified value

    public void setIv(byte[] iv) {

        int i;

        for (i=0; i<8; i++)
            state.iv[i] = iv[i];

        return;

    }

                                // Zero out the key schedule, and unallocate
                                // cipher state

    public void clearKey() {

        int i;

        // Until allocate and expandKey run again, block calls fail on the null schedule.
        for (i=0; i < state.rounds * 2 + 2; i++)
            state.keySchedule[i] = 0;
        state.keySchedule = null;

    }

}
