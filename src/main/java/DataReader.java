/**
 * Reads one whole resource held in memory. Numbers are big-endian; readCount is an unsigned
 * 16-bit value, and readString reads an unsigned 16-bit length followed by that many 8-bit
 * characters. position may be set directly to seek, and limit marks the end of the data.
 */
public final class DataReader {
    public byte[] data;
    // Valid byte count; equal to data.length
    public int length;
    public int position;
    // End of the data for end-of-file tests; equal to length
    public int limit;

    public DataReader(byte[] data) {
        this.data = data;
        length = data.length;
        limit = length;
        position = 0;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public final short readShort() {
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() {
        int high = data[position++] & 0xff;
        return (high << 8) | (data[position++] & 0xff);
    }

    public final int readInt() {
        int value = readUnsignedShort() << 16;
        return value | readUnsignedShort();
    }

    /**
     * Counts and small values (track point counts, colour channels 0-255, noise bounds) share
     * one unsigned 16-bit form, so 300 reads back as 300 and 255 as 255.
     */
    public final int readCount() {
        return readUnsignedShort();
    }

    /**
     * Each byte is one character (ch & 0xff), which is how the bitmap fonts index glyphs.
     */
    public final String readString() {
        int count = readUnsignedShort();
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (data[position++] & 0xff);
        }
        return new String(chars);
    }

    public final void skip(int count) {
        position += count;
    }
}
