// The value of a byte read as unsigned, 0..255

class UnsignedValue {
    private int value;

    public UnsignedValue(byte b) {

        value = b & 0xff;
    }

    public int getValue() {

        return value;
    }
}
