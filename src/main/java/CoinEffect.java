import javax.microedition.lcdui.Graphics;

final class CoinEffect extends ScrollCamera {

    private Animation2 coinSprite;
    public static int frameDelay = 20;
    private static long startTime3;
    public static int timerState = 0; // 0 = idle, 1 = counting, 2 = done

    // Attaches the stage, turns shaking off and sets the speed to 8.
    public final void attachStage(TileMap t) {
        super.attachStage(t);
        this.shaking = false;
        this.speed = 8;
    }

    // Loads the coin animation on first use and draws it relative to the stage scroll.
    public final void drawScene(Graphics g, boolean combine) {
        if (this.coinSprite == null) {
            this.coinSprite = AnimCache.getInstance().loadAnimation("coin", "coin");
        }
        this.coinSprite.drawWith(g, 0, this.scrollX - (this.stage.getTileX() << 4) - this.stage.scrollX, this.scrollY - (this.stage.getTileY() << 4) - this.stage.scrollY, true, 0);
    }

    // Records the current time as the starting point and enters the counting state.
    public static void startTimer() {
        startTime3 = System.currentTimeMillis();
        timerState = 1;
    }

    // While counting, marks the timer done once more than 5000 ms have passed.
    public static void updateTimer() {
        if (timerState != 1) return;

        if (System.currentTimeMillis() - startTime3 > 5000L) {
            startTime3 = 0L;
            timerState = 2;
        }
    }

}
