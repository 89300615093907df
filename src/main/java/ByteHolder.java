/**
 * Holds one byte array by reference; the constructor stores it without copying.
 */
final class ByteHolder {

    byte[] data;

    ByteHolder(byte[] rawBytes) {
        data = rawBytes;
    }
}
