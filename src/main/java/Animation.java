/*
 * Holds one action as a table of frames, each a part index plus a duration in draws, and plays it
 * back as it is drawn. readFrames builds the tables, setImages supplies the parts they index, and
 * drawFrameConditional draws the current part and then counts draws toward the next frame. copy
 * shares the tables and parts but starts with its own frame, tick and finished state, so several
 * sprites can play one action independently.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One action of an Animation2. Read after the boxes and parts of the .dat:
// u8 frameCount, then frameCount x {s8 part index, u8 duration in draws}.
final class Animation {
	private int frameCount;
	private byte[] frameParts;
	private byte[] frameTimes;
	private SpriteLayout[] parts;
	private int currentFrame;
	private int tick;
	private boolean looping;
	private boolean finished;

	public Animation() {
	}

	public final Animation copy() {
		Animation action = new Animation();
		action.frameCount = this.frameCount;
		action.frameParts = this.frameParts;
		action.frameTimes = this.frameTimes;
		action.parts = this.parts;
		action.looping = this.looping;
		return action;
	}

	/**
	 * Returns the offset just past this action's table, so the caller can go on parsing the next
	 * one.
	 */
	public final int readFrames(byte[] data, int off) {
		// Masking makes the count unsigned, 0 to 255.
		this.frameCount = data[off++] & 0xFF;
		this.frameParts = new byte[this.frameCount];
		this.frameTimes = new byte[this.frameCount];
		for (int i = 0; i < this.frameCount; i++) {
			this.frameParts[i] = data[off++];
			this.frameTimes[i] = data[off++];
		}
		return off;
	}

	public final void setImages(SpriteLayout[] parts) {
		this.parts = parts;
	}

	public final void setCurrentFrame(byte frame) {
		// An out-of-range frame falls back to 0; clearing tick and finished lets a stopped
		// non-looping action replay.
		if (frame >= this.frameCount) {
			frame = 0;
		}
		this.currentFrame = frame;
		this.tick = 0;
		this.finished = false;
	}

	public final void reset() {
		setCurrentFrame((byte) 0);
	}

	public final int totalDuration() {
		int total = 0;
		for (int i = 0; i < this.frameCount; i++) {
			// Durations are unsigned, so a stored 200 adds 200 rather than -56.
			total += this.frameTimes[i] & 0xFF;
		}
		return total;
	}

	public final int getFrameCount() {
		return this.frameCount;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void setLooping(boolean loop) {
		this.looping = loop;
	}

	// the tallest frame of this action
	public final int getMaxFrameSize() {
		int max = 0;
		for (int i = 0; i < this.frameCount; i++) {
			int size = this.parts[this.frameParts[i]].width();
			if (size > max) {
				max = size;
			}
		}
		return max;
	}

	// the tallest part of the whole animation
	public final int getMaxFrameBound() {
		int max = 0;
		for (int i = 0; i < this.parts.length; i++) {
			int size = this.parts[i].width();
			if (size > max) {
				max = size;
			}
		}
		return max;
	}

	public final void drawFrame(Graphics g, Image image, int x, int y, short anchor) {
		drawFrameConditional(g, image, x, y, anchor, true);
	}

	// draws the current frame; advances the action only when advance is set
	public final void drawFrameConditional(Graphics g, Image image, int x, int y, short anchor, boolean advance) {
		// An action with no frames draws nothing and never advances.
		if (this.frameCount == 0) {
			return;
		}
		this.parts[this.frameParts[this.currentFrame]].draw(g, image, x, y, anchor);
		if (!advance || this.finished) {
			return;
		}
		// A frame with duration 3 is drawn three times: tick reaches 1 and 2 and returns, and on
		// the third draw it reaches 3 and moves on; a duration of 0 or 1 moves on after a single
		// draw.
		if (++this.tick < (this.frameTimes[this.currentFrame] & 0xFF)) {
			return;
		}
		this.tick = 0;
		// After the last frame a looping action wraps to 0, otherwise finished is set and the last
		// frame keeps being drawn without advancing.
		if (this.currentFrame + 1 < this.frameCount) {
			this.currentFrame++;
		} else if (this.looping) {
			this.currentFrame = 0;
		} else {
			this.finished = true;
		}
	}
}
