/*
 * Draws a peach-flower sprite over a tile stage as a ScrollCamera with shaking on and speed 4,
 * cycling through 12 frames of one shared image. Static trigger and tick run a separate timer:
 * phase goes from 1 to 2 on the first tick more than 20 seconds after trigger.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PeachFlowerEffect extends ScrollCamera {
    private static Image image;
    private int frame;
    public static int interval = 50;

    private static long startTime2;
    public static int phase = 0;

    public final void attachStage(TileMap stage) {
        super.attachStage(stage);
        this.frame = GraphicsHelper.randomInt(13);
        this.shaking = true;
        this.speed = 4;
    }

    public final void drawScene(Graphics g, boolean refresh) {
        if (image == null) {
            image = ImageManager.getInstance().getImage("/res/pic/peach_flower.png");
        }
        // Frames are 14 by 13 pixels laid side by side, so frame 5 comes from x=70. The screen
        // position subtracts the stage's tile origin times 16 and then its scroll.
        if (refresh) this.frame = (++this.frame % 12);
        GraphicsHelper.drawImageRegion(g, image, 14 * this.frame, 0, 14, 13, this.scrollX - (this.stage.getTileX() << 4) - this.stage.scrollX, this.scrollY - (this.stage.getTileY() << 4) - this.stage.scrollY);
    }

    public static void trigger() {
        startTime2 = System.currentTimeMillis();
        phase = 1;
    }

    public static void tick() {
        if (phase != 1) {
            return;
        }
        if (System.currentTimeMillis() - startTime2 > 20000L) {
            startTime2 = 0L;
            phase = 2;
        }
    }
}
