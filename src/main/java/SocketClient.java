/*
 * Opens a TCP socket on a background thread and splits the incoming byte stream into framed
 * messages for GameScreen. connect starts run, which opens the socket and creates the OutputWriter
 * used by dispatchPacket and sendRaw. run reports state through game.onNetEvent and reads frames
 * until the stream ends or a length is rejected. Each frame is a 2-byte length, a 2-byte opcode
 * and that many payload bytes, handed to game.dispatchMessage. disconnect sets closing so that
 * stream loss is not reported, then closes the writer and streams; run always calls it on exit.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {

    private GameScreen game;
    /**
     * Holds the bytes of the frame being read, from offset 0; bufferLength counts them.
     */
    private byte[] readBuffer;
    /**
     * Reused for every message, so the payload passed to dispatchMessage is overwritten by the
     * next frame.
     */
    private byte[] payloadBuffer;
    private int bufferLength;
    /**
     * Set by disconnect and never cleared in this class; while it is true, read failures do not
     * raise event 4.
     */
    private boolean closing;
    private String address;
    private InputStream input;
    private OutputStream output;
    private SocketConnection socket;
    /**
     * Null until run has opened the streams and again after disconnect; both send methods check
     * it.
     */
    private OutputWriter packetWriter;

    public SocketClient(GameScreen game) {
        this.game = game;
        readBuffer = new byte[8192];
        payloadBuffer = new byte[8192];
        bufferLength = 0;
        game.connected = false;
    }

    public final void setAddress(String host, int port) {
        address = new StringBuffer().append(host).append(":").append(port).toString();
    }

    /**
     * Returns at once; connection results arrive later through game.onNetEvent on the new thread.
     */
    public final void connect() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void dispatchPacket(int opcode, byte[] payload, int len) {
        if (packetWriter != null) {
            packetWriter.appendPacket(opcode, payload, len);
        }
    }

    public final void sendRaw(byte[] data, int size) {
        if (packetWriter != null) {
            packetWriter.append(data, size);
        }
    }

    public final void run() {
        try {
            int red;
            int len;
            String url = new StringBuffer().append("socket://").append(address).toString();
            GraphicsHelper.printLine(new StringBuffer().append("<NetClient>sip:").append(url).toString());
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            socket = (SocketConnection) Connector.open(url, 3, true);
            socket.setSocketOption((byte) 1, 5);
            socket.setSocketOption((byte) 0, 0);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            packetWriter = new OutputWriter(output, game);
            game.onNetEvent(2);

            int idx;
            while (true) {
                // Reads the 2-byte length one byte at a time so that end of stream is caught after
                // each byte.
                if ((red = input.read()) == -1) {
                    if (!closing) {
                        game.onNetEvent(4);
                    }
                    break;
                }
                readBuffer[bufferLength] = (byte) red;
                bufferLength++;
                if ((red = input.read()) == -1) {
                    if (!closing) {
                        game.onNetEvent(4);
                    }
                    break;
                }
                readBuffer[bufferLength] = (byte) red;
                bufferLength++;
                len = GraphicsHelper.readShortLE(readBuffer, 0);
                // An out-of-range length goes to GameScreen.dispatchCommand first; the check below
                // then ends the loop.
                if (len >= 8192 || len < 0) {
                    GameScreen.dispatchCommand(len);
                }
                // Rejects lengths that would overflow either buffer. With the 2 length bytes
                // already held, len can be at most 8188 so that opcode and payload fit in 8192.
                if (len < 0 || len > payloadBuffer.length || bufferLength + len + 2 > readBuffer.length) {
                    if (!closing) {
                        game.onNetEvent(4);
                    }
                    break;
                }

                // Reads the opcode and the payload, len+2 bytes, so a complete frame leaves len+4
                // bytes in readBuffer.
                for (idx = 0; idx < len + 2; idx++) {
                    red = input.read();
                    if (red == -1) {
                        break;
                    }
                    readBuffer[bufferLength] = (byte) red;
                    bufferLength++;
                }
                if (red == -1) {
                    if (!closing) {
                        game.onNetEvent(4);
                    }
                    break;
                }
                // For example, len 10 gives 14 buffered bytes. The opcode at bytes 2-3 and the 10
                // payload bytes from byte 4 go to dispatchMessage, idx becomes 14 and bufferLength
                // drops to 0 for the next frame.
                if (bufferLength >= 4 && bufferLength >= (len = GraphicsHelper.readShortLE(readBuffer, 0)) + 4) {
                    idx = 0;
                    if (len >= 8192 || len < 0) {
                        GameScreen.dispatchCommand(len);
                    }
                    // Dispatches while a whole frame remains after idx. len is reread only if two
                    // more bytes follow; otherwise fewer than 2 bytes remain and the loop test
                    // fails.
                    while (len >= 0 && len <= payloadBuffer.length && bufferLength - idx >= len + 4) {
                        red = GraphicsHelper.readShortLE(readBuffer, idx + 2);
                        System.arraycopy(readBuffer, idx + 4, payloadBuffer, 0, len);
                        game.dispatchMessage(red, payloadBuffer, len);
                        idx += (len + 4);
                        if (idx + 2 <= bufferLength) {
                            len = GraphicsHelper.readShortLE(readBuffer, idx);
                        }
                        if (len >= 8192 || len < 0) {
                            GameScreen.dispatchCommand(len);
                        }
                    }
                    // Keeps the count of bytes left after the dispatched frames; because each pass
                    // reads exactly one frame, this comes to 0.
                    idx = bufferLength - idx;
                    bufferLength = idx;
                }
            }
        } catch (ConnectionNotFoundException e) {
            // Event 0 is reported for ConnectionNotFoundException and event 3 for
            // SecurityException; other failures report 4 unless closing is set.
            GraphicsHelper.printLine("ConnectionNotFoundException");
            game.onNetEvent(0);
        } catch (SecurityException e) {
            GraphicsHelper.printLine("SecurityException");
            game.onNetEvent(3);
        } catch (IOException e) {
            if (!closing) {
                game.onNetEvent(4);
            }
        } catch (Exception e) {
            if (!closing) {
                game.onNetEvent(4);
            }
            e.printStackTrace();
        }
        // Runs on every exit path, including a normal end of stream.
        disconnect();
    }

    /**
     * May be called from another thread while run is reading. Setting closing before closing the
     * streams means a read that then fails is not reported as a loss.
     */
    public final void disconnect() {
        try {
            closing = true;
            if (packetWriter != null) {
                packetWriter.clear();
                // a cleared writer has no buffer: later sends are dropped by dispatchPacket
                packetWriter = null;
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Close failures are only logged, and an exception from an earlier close skips the
            // later ones.
            GraphicsHelper.printLine("test1");
        }
    }
}
