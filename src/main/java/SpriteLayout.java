/*
 * Holds one composite sprite frame as a list of parts, each placing a cell from a shared table at
 * an offset with flip flags. read parses the parts from bytes, and setFrames must supply the cell
 * table before width or draw. Each cell row is source x, source y, width and height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteLayout {
	private byte count;
	private short[][] parts;
	private short[][] frames;

	public SpriteLayout() {
	}

	/**
	 * Each part takes six bytes: little-endian x and y offsets, a cell index byte and a flags
	 * byte. Returns the offset just past the last part so the caller can keep parsing.
	 */
	public final int read(byte[] data, int off) {
		this.count = data[off];
		off++;
		if (this.count > 0) {
			this.parts = new short[this.count][4];
			for (int i = 0; i < this.count; i++) {
				this.parts[i][0] = GraphicsHelper.readShortLE(data, off);
				off += 2;
				this.parts[i][1] = GraphicsHelper.readShortLE(data, off);
				off += 2;
				this.parts[i][2] = data[(off++)];
				this.parts[i][3] = data[(off++)];
			}
		}
		return off;
	}

	public final void setFrames(short[][] frames) {
		this.frames = frames;
	}

	/**
	 * Measures vertical span from the smallest part y to the largest y plus cell height. For
	 * example, parts at y=-10 with height 20 and at y=5 with height 8 give 13-(-10)=23.
	 */
	public final int width() {
		if (this.count > 0) {
			short minY = this.parts[0][1];
			int maxY = this.parts[0][1]
					+ this.frames[this.parts[0][2]][3];
			for (int i = 1; i < this.count; i++) {
				if (minY > this.parts[i][1])
					minY = this.parts[i][1];
				if (maxY < this.parts[i][1]
						+ this.frames[this.parts[i][2]][3])
					maxY = this.parts[i][1]
							+ this.frames[this.parts[i][2]][3];
			}
			return maxY - minY;
		}
		return 0;
	}

	public final void draw(Graphics g, Image img, int x, int y, short pivot) {
		if (this.count == 0) {
			return;
		}
		int i = 0;
		for (int count = 0; count < this.count; count++) {
			short flags = parts[count][3];

			// XOR with pivot flips the whole layout. Bit 0x2 mirrors x, so offset 3 with width 10
			// becomes -13. Bit 0x1 mirrors y, and 0x1000 swaps which cell dimension each mirror
			// uses.
			flags = (short) (flags ^ pivot);
			i = parts[count][0];
			if ((flags & 0x2) != 0)
				if ((flags & 0x1000) != 0)
					i = (short) -(i + frames[parts[count][2]][3]);
				else
					i = (short) -(i + frames[parts[count][2]][2]);
			int j = parts[count][1];
			if ((flags & 0x1) != 0) {
				if ((flags & 0x1000) != 0) {
					j = (short) -(j + frames[parts[count][2]][2]);
				} else {
					j = (short) -(j + frames[parts[count][2]][3]);
				}
			}
			GraphicsHelper.drawImageRegionAt(g, i + x, j + y, img,
					frames[parts[count][2]][0], frames[parts[count][2]][1],
					frames[parts[count][2]][2], frames[parts[count][2]][3],
					flags);
		}
	}
}
