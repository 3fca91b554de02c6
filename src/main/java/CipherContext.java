// Contains the state of a cipher, based on the number of rounds it uses

class CipherContext {
    public int rounds;          //      Number of encryption rounds
                                // Key schedule uses (2 * (rounds + 1)) entries
    public byte[] iv;           //      Initialization vector
    public int[] keySchedule;   //      Encryption subkeys

    public CipherContext(int rounds) {

        this.rounds = rounds;
        // Allocates 4 * (2r + 2) ints, though only 2r + 2 are used. For example, 12 rounds gives
        // 104 slots and 26 used.
        keySchedule = new int[4 * (rounds * 2 + 2)];
        iv = new byte[8];
    }
}
