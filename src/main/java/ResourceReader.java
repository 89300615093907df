/*
 * Reads tagged binary data out of bundled resources. All stream access goes through one static
 * stream. setOwner must run before open, since open resolves the path through the owner's class,
 * and closeStream ends each use. loadSection scans a resource of id/length records and keeps the
 * chosen payload in a new instance. findEntry walks that payload as a second list of id/type/count
 * entries and decodes the matching one into a new byte, short, int or long array, which the typed
 * getters cast.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {

    /**
     * Static and shared by every instance; open needs it set, and release clears it.
     */
    public static Miner owner;
    private byte[] data = null;
    /**
     * This is the one open resource for all callers, so open, the reads and closeStream must run
     * as one sequence. open replaces the reference without closing an earlier stream.
     */
    private static InputStream stream = null;

    public static final void release() {
        closeStream();
        owner = null;
    }

    public static final void setOwner(Miner owner) {
        ResourceReader.owner = owner;
    }

    public static final void open(String s) throws Exception {
        // getResourceAsStream gives null for a missing path; the reads that follow then throw, and
        // loadSection swallows that exception.
        stream = owner.getClass().getResourceAsStream(s);
    }

    public static final void closeStream() {
        // Catching Exception also covers a null stream, so this can be called with nothing open or
        // called twice.
        try {
            stream.close();
        } catch (Exception exception) {
        }

        stream = null;
        System.gc();
    }

    /**
     * skip may pass fewer bytes than asked, so it is repeated until none are left or it passes none.
     */
    public static final void skipBytes(int i) throws Exception {
        long n;
        while (i > 0 && (n = stream.skip(i)) > 0) {
            i -= n;
        }
    }

    /**
     * Copies one byte at a time until length bytes are read or the stream ends. An IOException
     * ends the copy quietly, so the returned count can be less than length.
     */
    public static final int readBytes(byte[] buffer, int offset, int length) throws Exception {
        int count = 0;

        try {
            while (count < length) {
                int c = stream.read();
                if (c == -1) {
                    break;
                }
                buffer[offset + count++] = (byte) c;
            }
        } catch (IOException exception) {
        }
        return count;
    }

    public static final int readInt() throws Exception {
        // Bytes are taken high byte first: 0x00 0x00 0x01 0x2C give 300.
        int i0 = (stream.read() << 24) & 0xff000000;
        int i1 = (stream.read() << 16) & 0x00ff0000;
        int i2 = (stream.read() << 8) & 0x0000ff00;
        int i3 = (stream.read() & 0x000000ff);
        return i0 | i1 | i2 | i3;
    }

    /**
     * The resource is a run of records, each one id byte, a four-byte big-endian length and that
     * many payload bytes. Records with other ids are skipped, and a repeated target id replaces
     * the earlier payload. Any exception ends the scan without error, and the stream is closed
     * either way. A missing id leaves data null, so the array getters then return null.
     */
    public static final ResourceReader loadSection(String filePath, int targetId) {
        ResourceReader result = new ResourceReader();
        int rid;

        try {
            open(filePath);

            while ((rid = stream.read()) != -1) {
                int length = readInt();

                if (rid == targetId) {
                    result.data = new byte[length];
                    // The read count is not checked, so a short resource leaves the rest of the
                    // array zero.
                    readBytes(result.data, 0, length);
                } else {
                    skipBytes(length);
                }
            }
        } catch (Exception exception) {
        }

        closeStream();
        return result;
    }

    public final void clearData() {
        // After this every lookup finds nothing.
        data = null;
        System.gc();
    }

    public final long getLong(int id) {
        // Returns the first element; the id must exist, because a null from findEntry makes the
        // indexing throw.
        return getLongs(id)[0];
    }

    public final byte[] getBytes(int id) {
        // Casts to the type asked for: an entry of another type throws ClassCastException, and a
        // missing entry gives null.
        return (byte[]) findEntry(id);
    }

    public final int[] getInts(int id) {
        return (int[]) findEntry(id);
    }

    public final long[] getLongs(int id) {
        return (long[]) findEntry(id);
    }

    // Entry layout: id byte (stored minus 128), type byte, 16-bit element count, elements.
    private Object findEntry(int id) {
        if (data == null) {
            return null;
        }

        int offset;
        int count;
        int currentId;
        byte typeIndicator;

        for (offset = 0; offset < data.length;) {
            // Example: a stored byte of -128 gives id 0, and a stored 10 gives id 138.
            currentId = data[offset++] + 128;
            typeIndicator = data[offset++];
            // The element count is 16 bits, high byte first.
            count = (data[offset] << 8) | ((data[offset + 1]) & 0x000000ff);
            offset += 2;

            if (currentId == id) {
                // Type 0 copies bytes; types 1, 2 and 3 build big-endian shorts, ints and longs
                // from 2, 4 and 8 bytes each.
                switch (typeIndicator) {
                    case 0:
                        byte[] byteArr = new byte[count];
                        System.arraycopy(data, offset, byteArr, 0, count);
                        return byteArr;

                    case 1:
                        short[] shortArr = new short[count];

                        for (int index = 0, dataIndex = 0; index < count; index++, dataIndex += 2) {
                            shortArr[index] = (short) (((data[offset + dataIndex] << 8) & 0xff00) | (data[offset + dataIndex + 1] & 0xff));
                        }

                        return shortArr;

                    case 2:
                        int[] intArr = new int[count];

                        for (int index = 0, dataIndex = 0; index < count; index++) {
                            intArr[index] = ((data[offset + (dataIndex++)] << 24) & 0xff000000)
                                    | ((data[offset + (dataIndex++)] << 16) & 0x00ff0000)
                                    | ((data[offset + (dataIndex++)] << 8) & 0x0000ff00)
                                    | (data[offset + (dataIndex++)] & 0x000000ff);
                        }

                        return intArr;

                    case 3:
                        long[] longArr = new long[count];

                        for (int index = 0, dataIndex = 0; index < count; index++) {
                            longArr[index] = (((long) data[offset + (dataIndex++)] << 56) & 0xff00000000000000L)
                                    | (((long) data[offset + (dataIndex++)] << 48) & 0xff000000000000L)
                                    | (((long) data[offset + (dataIndex++)] << 40) & 0xff0000000000L)
                                    | (((long) data[offset + (dataIndex++)] << 32) & 0xff00000000L)
                                    | (((long) data[offset + (dataIndex++)] << 24) & 0xff000000L)
                                    | (((long) data[offset + (dataIndex++)] << 16) & 0xff0000L)
                                    | (((long) data[offset + (dataIndex++)] << 8) & 0xff00L)
                                    | ((data[offset + (dataIndex++)]) & 0xffL);
                        }

                        return longArr;

                    default:
                        break;
                }
            }

            // Skips the payload as count bytes plus extra multiples that depend on the type. An
            // int entry with count 3 skips 3 + 9 = 12 bytes. An unknown type skips only count
            // bytes.
            offset += count;

            if (typeIndicator == 1) {
                offset += count;
            }

            if (typeIndicator == 2) {
                offset += count + count + count;
            }

            if (typeIndicator == 3) {
                offset += count + count + count + count + count + count + count;
            }
        }

        return null;
    }
}
