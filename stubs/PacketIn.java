import java.io.IOException;

/** Reads the fields of one client payload: little-endian numbers, strings as u16 byte length + UTF-16LE. */
final class PacketIn {
    private final byte[] data;
    private int pos;

    PacketIn(byte[] data) {
        this.data = data;
    }

    int remaining() {
        return data.length - pos;
    }

    private void need(int n) throws IOException {
        if (pos + n > data.length) {
            throw new IOException("payload too short: need " + n + " at " + pos + " of " + data.length);
        }
    }

    int u8() throws IOException {
        need(1);
        return data[pos++] & 0xff;
    }

    int i16() throws IOException {
        need(2);
        int v = (short) ((data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8);
        pos += 2;
        return v;
    }

    int i32() throws IOException {
        need(4);
        int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
        pos += 4;
        return v;
    }

    String str() throws IOException {
        int len = i16() & 0xffff;
        need(len);
        char[] c = new char[len / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) ((data[pos + 2 * i] & 0xff) | (data[pos + 2 * i + 1] & 0xff) << 8);
        }
        pos += len;
        return new String(c);
    }
}
