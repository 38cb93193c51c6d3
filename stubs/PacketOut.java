import java.io.ByteArrayOutputStream;

/** Builds one server payload in the client's encoding (see PacketIn). */
final class PacketOut {
    final int type;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    PacketOut(int type) {
        this.type = type;
    }

    PacketOut u8(int v) {
        buf.write(v);
        return this;
    }

    PacketOut i16(int v) {
        buf.write(v);
        buf.write(v >> 8);
        return this;
    }

    PacketOut i32(int v) {
        i16(v);
        return i16(v >> 16);
    }

    PacketOut str(String s) {
        i16(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            i16(s.charAt(i));
        }
        return this;
    }

    PacketOut bytes(byte[] b) {
        buf.write(b, 0, b.length);
        return this;
    }

    byte[] payload() {
        return buf.toByteArray();
    }
}
