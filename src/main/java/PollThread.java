// keep-alive on the directory connection while GameScreen.active is set: 102 [i32 seconds since the last one]
final class PollThread extends Thread {
    private GameScreen screen;
    private byte[] buffer;

    PollThread(GameScreen screen, byte[] buffer) {
        this.screen = screen;
        this.buffer = buffer;
    }

    public final void run() {
        SocketClient net = GameScreen.getNetIn(screen);
        long last = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            // the thread ends with the connection it was started for
            if (!screen.active || net == null || GameScreen.getNetIn(screen) != net) {
                return;
            }
            long now = System.currentTimeMillis();
            // same interval as the game-server heartbeat: 250 frames of 68 ms
            if (now - last >= 17000L) {
                GraphicsHelper.writeIntLE(buffer, 0, (int) ((now - last) / 1000L));
                net.dispatchPacket(102, buffer, 4);
                last = now;
            }
        }
    }
}
