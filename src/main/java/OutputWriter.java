/*
 * Queues outgoing bytes in a 2048-byte buffer and writes them to an OutputStream from its own
 * thread, which the constructor starts. append and appendPacket copy bytes under the object's lock
 * and notify. run waits while the buffer is empty, then writes and flushes everything queued.
 * Since run only releases the lock inside wait, producers block while a write is in progress.
 */
import java.io.OutputStream;

final class OutputWriter extends Thread {
    private OutputStream out;
    private byte[] buffer;
    private int length;
    public OutputWriter(OutputStream out, GameScreen screen) {
        this.out = out;
        this.buffer = new byte[2048];
        this.length = 0;
        this.start();
    }
    public final synchronized void append(byte[] data, int size) {
        // Queued bytes must fit in 2048 until run drains them, or arraycopy throws.
        System.arraycopy(data, 0, this.buffer, this.length, size);
        this.length += size;
        this.notify();
    }
    public final synchronized void appendPacket(int type, byte[] data, int size) {
        // The header is four little-endian bytes, size then type: a size of 300 gives bytes 44 and
        // 1.
        this.buffer[this.length] = (byte)(size % 256);
        this.buffer[this.length + 1] = (byte)(size / 256 % 256);
        this.buffer[this.length + 2] = (byte)(type % 256);
        this.buffer[this.length + 3] = (byte)(type / 256 % 256);
        if (size > 0) {
            System.arraycopy(data, 0, this.buffer, this.length + 4, size);
        }
        this.length += size + 4;
        this.notify();
    }
    public final synchronized void run() {
        while(true) {
            if (this.length == 0) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A wake-up with nothing queued, as after clear, ends the thread.
            if (this.length == 0) {
                return;
            }

            try {
                this.out.write(this.buffer, 0, this.length);
                this.out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.length = 0;
        }
    }
    public final synchronized void clear() {
        this.length = 0;
        this.buffer = null;
        this.notify();
    }
}
