/*
 * Plays a scroll-in over a TileMap. attachStage picks a random target inside a 240x320 area at the
 * stage's position (tiles shifted left by 4, so 16-pixel tiles) and starts the camera 320 pixels
 * above it. Each playFrame moves down by speed, can shake sideways, and returns true once two
 * seconds have passed since arrival.
 */
import javax.microedition.lcdui.Graphics;

class ScrollCamera{

	public int scrollX;
	public int scrollY = 0;
	public TileMap stage;
	public int speed;
	public boolean shaking;
	private int targetY;
	private long startTime;

	ScrollCamera()
	{
		scrollX = 0;
	}

	public void attachStage(TileMap m)
	{
		stage = m;

		int n1 = GraphicsHelper.randomInt(240);
		int  n2 = GraphicsHelper.randomInt(320);
		scrollX = (stage.getTileX() << 4) + stage.scrollX + n1;
		targetY = (stage.getTileY() << 4) + stage.scrollY + n2;
		scrollY = targetY - 320;
	}

	/**
	 * speed must be positive for scrollY ever to reach targetY. startTime is set only on the frame
	 * where scrollY reaches the target.
	 */
	public boolean playFrame(Graphics g1)
	{
		if(scrollY < targetY) {
			scrollY += speed;

			if(shaking) {
				scrollX += GraphicsHelper.randomInt(2) != 0 ? -4 : 4;	// shake effect
			}

			if(scrollY >= targetY) {
				startTime = System.currentTimeMillis();
			}

			// Keeps scrollX near the visible band by wrapping it back when it drifts more than 16
			// pixels past either edge.
			if(scrollX < (stage.getTileX() << 4) + stage.scrollX - 16)
				scrollX += 256;
			else if(scrollX > (stage.getTileX() << 4) + stage.scrollX + 240 + 16)
				scrollX -= 272;

			drawScene(g1, true);
			return false;
		}

		drawScene(g1, false);

			if(System.currentTimeMillis() - startTime > 2000L)
		return true;
		else
		return false;
	}

	public void drawScene(Graphics g, boolean flag)
	{


	}
}
