/*
 * Static helpers for a 240 by 320 MIDP screen: loading images, packing little- and big-endian
 * numbers and strings into byte arrays, and drawing scrolling, wrapped, highlighted and shadowed
 * text. Text measurement and wrapping use one small proportional font held in a static field. A
 * single message panel is kept in static state: showPanel or showButtonDialog stores it, and
 * drawPanel or drawDialog paints it on each frame until it is replaced. Each scroller keeps its
 * own static offset, so each scroller method advances one running text at a time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsHelper
{
	/**
	 * Offset in steps for drawScrollingText1; it grows by one per call and returns to 0 once the
	 * text has scrolled fully out.
	 */
	public static int scrollOffset1 = 0;
	private static int scrollOffset2 = 0;
	private static int scrollOffset3 = 0;
	private static Random random = new Random();
	/**
	 * All widths, heights and wrap decisions in this class are measured with this font.
	 */
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Set by showPanel and showButtonDialog and read by drawPanel and drawDialog; while it is
	 * null, both draw methods return at once.
	 */
	private static Avatar messagePanel;
	private static String[] buttonLabels;
	/**
	 * Y of the first button row, written by drawDialog on each call that draws buttons.
	 */
	private static int buttonTop;
	
	public static Image loadImage(String path) {
		try {
			Image image;
			// The resource is opened only to test whether it exists; if it is absent, the image is
			// rebuilt from palette and data parts.
			if(openResource(path) != null) {
				image = Image.createImage(path);
			}
			else {
				image = loadPaletteImage(path);
			}
			
			return image;
		}
		catch(Exception e) {
			String message = "can't load image for " + path + " " + e.toString();
			System.out.println(message);
			return null;
		}
	}
	
	public static InputStream openResource(String path) {
		return ImageManager.getInstance().getClass().getResourceAsStream(path);
	}
	
	private static Image loadPaletteImage(String path) {
		// For a path such as "/a_1.png", name becomes "/a_1", the palette is read from "/a_1.plte"
		// and the data from "/a.ldt", so several palette files can share one data file. A path
		// without ".png" makes indexOf return -1 and substring throw, which loadImage catches.
		String name = path.substring(0, path.indexOf(".png"));
		int separator;
		if((separator = name.lastIndexOf('_')) == -1) {
			String message = "png file " + path + " donot exist!";
			System.out.println(message);
			return null;
		} 
		String baseName = name.substring(0, separator);

		try {
			InputStream paletteStream = openResource(name + ".plte");
			// Sizes the buffer from available(), so the stream is read in a single call.
			int paletteLength = paletteStream.available();
			byte[] palette = new byte[paletteLength];
			paletteStream.read(palette);
			InputStream dataStream = openResource(baseName + ".ldt");
			int dataLength = dataStream.available();
			byte[] data = new byte[dataLength];
			dataStream.read(data);

			// the palette is spliced in after the first 33 bytes of the shared image data
			byte[] png = new byte[paletteLength + dataLength];
			System.arraycopy(data, 0, png, 0, 33);
			System.arraycopy(palette, 0, png, 33, paletteLength);
			System.arraycopy(data, 33, png, paletteLength + 33, dataLength - 33);
			return Image.createImage(png, 0, png.length);
		}
		catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int readIntLE(byte[] data, int offset) {
		// Bytes 01 02 03 04 at offset give 0x04030201; each byte is masked with 255 so its sign
		// does not spread into the higher bits.
		return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
	}
	
	/**
	 * Same four bytes as readIntLE in the opposite order: 01 02 03 04 give 0x01020304.
	 */
	public static int readIntBE(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}
	
	public static int readUnsignedShortLE(byte[] data, int offset) {
		// Bytes FF FF give 65535, whereas readShortLE gives -1 for the same bytes.
		return (data[offset + 1] & 255) << 8 | data[offset] & 255;
	}

	public static int readUnsignedByte(byte[] data, int offset) {
		return data[offset] & 255;
	}
	
	public static short readShortLE(byte[] data, int offset) {
		// The cast to short keeps bit 15 as the sign, so the result lies in -32768 to 32767.
		return (short)((data[offset + 1] & 255) << 8 | data[offset] & 255);
	}
	
	public static void writeIntLE(byte[] data, int offset, int value) {
		data[offset] = (byte)value;
		data[offset + 1] = (byte)(value >> 8);
		data[offset + 2] = (byte)(value >> 16);
		// The unsigned shift is used for the top byte, although the cast to byte would give the
		// same value with a signed shift.
		data[offset + 3] = (byte)(value >>> 24);
	}
	
	public static void writeIntBE(byte[] data, int offset, int value) {
		data[offset + 3] = (byte)value;
		data[offset + 2] = (byte)(value >> 8);
		data[offset + 1] = (byte)(value >> 16);
		data[offset] = (byte)(value >>> 24);
	}

	public static void writeShortLE(byte[] data, int offset, int value) {
		data[offset] = (byte)value;
		data[offset + 1] = (byte)(value >> 8);
	}

	// writes each character as two little-endian bytes
	public static void writeString(byte[] data, int offset, String text) {
		// Needs 2 * text.length() bytes from offset; "AB" fills four bytes: 'A', 0, 'B', 0.
		int position = offset;
		
		for(int index = 0; index < text.length(); ++index) {
			data[position] = (byte)text.charAt(index);
			++position;
			data[position] = (byte)(text.charAt(index) >> 8);
			++position;
		}
	}

	/**
	 * byteLength counts bytes, not characters, so four bytes give two characters; this matches
	 * writeString.
	 */
	public static String readString(byte[] data, int offset, int byteLength) {
		StringBuffer buffer = new StringBuffer("");
		for(int position = offset; position < offset + byteLength; position += 2) {
			buffer.append((char)readShortLE(data, position));
		}
		
		return buffer.toString();
	}

	public static int randomInt(int bound) {
		int value;
		// A zero from nextInt returns early. Otherwise the value is made non-negative and reduced:
		// -7 with bound 5 becomes 7 and then 2.
		if((value = random.nextInt()) == 0) {
			return 0;
		}
		else {
			if(value < 0) {
				value = -value;
			}

			return value % bound;
		}
	}
	
	public static int parseIntOrDefault(String text) {
		// -1 is returned for text that does not parse, including null, so it cannot be told apart
		// from the input "-1".
		int value = -1;
		
		try {
			value = Integer.parseInt(text);
		}
		catch(NumberFormatException e) {
			;
		}
		
		return value;
	}

	public static void printLine(String text) {
		System.out.println(text);
	}
	
	public static void dumpBytes(byte[] data, int count) {
		String line = "";
		
		for(int index = 0; index < count; ++index) {
			// Bytes print as signed decimals, so 0xFF shows as -1; count must not exceed
			// data.length.
			line = line + Integer.toString(data[index]) + " ";
		}
		
		System.out.println(line);
	}

	/**
	 * Draws the text so it enters at the right edge of the box and moves left by speed pixels per
	 * call, clipped to a box 20 pixels high. Anchor 20 is TOP | LEFT. After the move the clip is
	 * reset to the full 240 by 320 screen.
	 */
	public static boolean drawScrollingText1(Graphics g, String text, int x, int y, int width, int speed, int color) {
		g.setColor(color);
		g.setClip(x, y, width, 20);
		g.drawString(text, x + width - scrollOffset1 * speed, y, 20);
		++scrollOffset1;
		g.setClip(0, 0, 240, 320);
		// Returns true on the call when the text has travelled its own width plus the box width.
		// For example, width 100, speed 2 and text width 50 give true when the offset reaches 76,
		// since 152 > 150.
		if(scrollOffset1 * speed > stringWidth(text) + width) {
			scrollOffset1 = 0;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Same as drawScrollingText1 but with a separate offset, so two texts can scroll at the same
	 * time.
	 */
	public static boolean drawScrollingText2(Graphics g, String text, int x, int y, int width, int speed, int color) {
		g.setColor(color);
		g.setClip(x, y, width, 20);
		g.drawString(text, x + width - scrollOffset2 * speed, y, 20);
		++scrollOffset2;
		g.setClip(0, 0, 240, 320);
		if(scrollOffset2 * speed > stringWidth(text) + width) {
			scrollOffset2 = 0;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Uses a fixed box from x 164, 72 pixels wide, moving 3 pixels per call, with its own offset.
	 */
	public static boolean drawScrollingText3(Graphics g, String text, int x, int y, int width, int speed, int color) {
		g.setColor(color);
		g.setClip(164, y, 72, 20);
		g.drawString(text, 236 - scrollOffset3 * 3, y, 20);
		++scrollOffset3;
		g.setClip(0, 0, 240, 320);
		if(scrollOffset3 * 3 > stringWidth(text) + 72) {
			scrollOffset3 = 0;
			return true;
		}
		else {
			return false;
		}
	}
	
	// a '\\' in the text forces a line break
	public static int countWrappedLines(String text, int maxWidth) {
		// The line is the characters from start to start + length - 1, and lineWidth is their
		// width so far.
		int start = 0;
		int length = 0;
		int textLength = text.length();
		int lineWidth = 0;
		int lines = 0;
		
		while(start + length < textLength) {
			char ch;
			// The backslash is consumed as a line break and never counted or drawn. In "ab\\" the
			// break moves start to the end, so no extra line is added and the count is 1.
			if((ch = text.charAt(start + length)) == '\\') {
				start += length;
				++start;
				length = 0;
				lineWidth = 0;
				++lines;
				continue;
			}
			
			// A character that overflows the line is not added to it; length stays unchanged, so
			// the same character is measured again as the first one of the next line. With width
			// 10 and 4-pixel characters, "abcd" wraps before 'c' and counts 2 lines.
			if((lineWidth += font.charWidth(ch)) > maxWidth) {
				start += length;
				length = 0;
				lineWidth = 0;
				++lines;
			}
			else {
				++length;
			}
		}
		
		// Counts the last unfinished line; empty text returns 0.
		if(start < textLength) {
			++lines;
		}
		
		return lines;
	}
	
	public static int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int color, int lineHeight) {
		// A lineHeight of 0 means the font height is used.
		if(lineHeight == 0) {
			lineHeight = font.getHeight();
		}
		
		int start = 0;
		int length = 0;
		int textLength = text.length();
		int lineWidth = 0;
		int lines = 0;
		g.setColor(color);
		
		// Uses the same wrap rules as countWrappedLines, so both give the same line count for the
		// same text and width; each line is drawn when it ends and y moves down by lineHeight.
		while(start + length < textLength) {
			char ch;
			if((ch = text.charAt(start + length)) == '\\') {
				g.drawSubstring(text, start, length, x, y, 20);
				start += length;
				++start;
				length = 0;
				lineWidth = 0;
				y += lineHeight;
				++lines;
			}
			else if((lineWidth += font.charWidth(ch)) > maxWidth) {
				g.drawSubstring(text, start, length, x, y, 20);
				start += length;
				length = 0;
				lineWidth = 0;
				y += lineHeight;
				++lines;
			}
			else {
				++length;
			}
		}
		
		if(start < textLength) {
			g.drawSubstring(text, start, textLength - start, x, y, 20);
			++lines;
		}
		
		return lines;
	}
	
	// text between '[' and ']' is drawn in red
	public static int drawRichWrappedText(Graphics g, String text, int x, int y, int width, int height, int color, int lineHeight) {
		int start = 0;
		int length = 0;
		int textLength = text.length();
		int lineWidth = 0;
		int lines = 0;
		// These hold the most recent '[' and ']' positions seen. Zero doubles as "none seen yet",
		// which is why the later tests check closePos == 0 and openPos != closePos.
		int openPos = 0;
		int closePos = 0;
		g.setColor(0);
		
		while(start + length < textLength) {
			char ch;
			if((ch = text.charAt(start + length)) == '\\') {
				g.drawSubstring(text, start, length, 42, y, 20);
				start += length;
				++start;
				length = 0;
				lineWidth = 0;
				y += 22;
				++lines;
			}
			else {
				if(ch == '[') {
					openPos = start + length;
				}

				if(ch == ']') {
					closePos = start + length;
				}
				
				if((lineWidth += font.charWidth(ch)) > 168) {
					// Both brackets fall on this line in order: black text up to '[', red text
					// inside, then black text after ']', each segment placed after the measured
					// width of the ones before it.
					if(openPos >= start && closePos < start + length && closePos > openPos) {
						g.drawSubstring(text, start, openPos - start, 42, y, 20);
						int offset = GraphicsHelper.stringWidth(text.substring(start, openPos));
						g.setColor(16711680);
						g.drawSubstring(text, openPos + 1, closePos - (openPos + 1), 42 + offset, y, 20);
						int tailOffset = offset + GraphicsHelper.stringWidth(text.substring(openPos + 1, closePos));
						g.setColor(0);
						g.drawSubstring(text, closePos + 1, start + length - (closePos + 1), 42 + tailOffset, y, 20);
					}
					else if(openPos >= start && openPos < start + length && (closePos >= start || closePos == 0) && (openPos ^ closePos) != 0) {
						g.drawSubstring(text, start, openPos - start, 42, y, 20);
						int offset = GraphicsHelper.stringWidth(text.substring(start, openPos));
						g.setColor(16711680);
						g.drawSubstring(text, openPos + 1, start + length - (openPos + 1), 42 + offset, y, 20);
					}
					else {
						// The '[' was on an earlier line and the ']' is on this one: the remaining
						// red part is drawn, then the colour switches back to black for the rest
						// of the line.
						if(openPos < start && closePos >= start && closePos < start + length) {
							g.drawSubstring(text, start, closePos - start, 42, y, 20);
							int offset = GraphicsHelper.stringWidth(text.substring(start, closePos));
							g.setColor(0);
							g.drawSubstring(text, closePos + 1, start + length - (closePos + 1), 42 + offset, y, 20);
						}
						else {
							g.drawSubstring(text, start, length, 42, y, 20);
						}
					}
					
					start += length;
					length = 0;
					lineWidth = 0;
					y += 22;
					++lines;
				}
				else {
					++length;
				}
			}
		}
		
		// The last line uses the same three cases; its ']' case relies on red still being the
		// current colour.
		if(start < textLength) {
			if(openPos >= start && closePos < start + length && closePos > openPos) {
				g.drawSubstring(text, start, openPos - start, 42, y, 20);
				int offset = GraphicsHelper.stringWidth(text.substring(start, openPos));
				g.setColor(16711680);
				g.drawSubstring(text, openPos + 1, closePos - (openPos + 1), 42 + offset, y, 20);
				int tailOffset = offset + GraphicsHelper.stringWidth(text.substring(openPos + 1, closePos));
				g.setColor(0);
				g.drawSubstring(text, closePos + 1, start + length - (closePos + 1), 42 + tailOffset, y, 20);
			}
			else if(openPos < start && closePos >= start) {
				int offset = GraphicsHelper.stringWidth(text.substring(start, closePos));
				g.drawSubstring(text, start, closePos - start, 42, y, 20);
				g.setColor(0);
				g.drawSubstring(text, closePos + 1, textLength - (closePos + 1), 42 + offset, y, 20);
			}
			else {
				g.drawSubstring(text, start, textLength - start, 42, y, 20);
			}
			
			++lines;
		}
		
		return lines;
	}
	
	public static int drawShadowedText(Graphics g, String text, int x, int y, int width, int color, int lineHeight) {
		// Draws the text in black at 1 pixel to the left, above, to the right and below of x 2,
		// then in white at x 2, giving a one-pixel outline. Wrapping is fixed at 208 pixels, and
		// the line count comes from the first pass.
		int lines = drawWrappedText(g, text, 1, y, 208, 0, lineHeight);
		drawWrappedText(g, text, 2, y - 1, 208, 0, lineHeight);
		drawWrappedText(g, text, 3, y, 208, 0, lineHeight);
		drawWrappedText(g, text, 2, y + 1, 208, 0, lineHeight);
		drawWrappedText(g, text, 2, y, 208, 16777215, lineHeight);
		return lines;
	}

	public static int drawParagraph(Graphics g, String text, int x, int width, int y, int color, int lineHeight, int style) {
		int start = 0;
		int length = 0;
		int textLength = text.length();
		int lineWidth = 0;
		int lines = 0;
		g.setColor(0);
		
		while(start + length < textLength) {
			char ch;
			if((ch = text.charAt(start + length)) == '\\') {
				g.drawSubstring(text, start, length, 16, y, 20);
				start += length;
				++start;
				length = 0;
				lineWidth = 0;
				y += 26;
				++lines;
			}
			else if((lineWidth += font.charWidth(ch)) > 208) {
				g.drawSubstring(text, start, length, 16, y, 20);
				start += length;
				length = 0;
				lineWidth = 0;
				y += 26;
				++lines;
			}
			else {
				++length;
			}
		}
		
		if(start < textLength) {
			g.drawSubstring(text, start, textLength - start, 16, y, 20);
			++lines;
		}

		return lines;
	}
	
	static int stringWidth(String text) {
		// A null string measures 0 instead of throwing.
		return text == null ? 0 : font.stringWidth(text);
	}
	
	static int charWidth(char ch) {
		return font.charWidth(ch);
	}
	
	public static int fontHeight() {
		return font.getHeight();
	}

	static void drawBackground(Graphics g, int x, int y, int width, int height, int color, int borderColor) {
		g.setColor(0);
		// Clears the whole 240 by 320 screen to black and outlines it.
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		g.drawRect(0, 0, 239, 319);
	}

	public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		if(image == null) {
			return;
		}
		else {
			// A negative source origin is cut off and the destination is shifted to match: srcX
			// -5, width 20 and destX 10 become 0, 15 and 15, so the visible pixels stay in place.
			if(srcX < 0) {
				width += srcX;
				destX -= srcX;
				srcX = 0;
			}

			if(srcY < 0) {
				height += srcY;
				destY -= srcY;
				srcY = 0;
			}

			// Nothing is drawn if the size turned negative or the origin lies beyond the image;
			// otherwise the width and height are cut to the image edge before drawRegion, which
			// would reject an area outside the image.
			if(width >= 0 && height >= 0 && srcX <= image.getWidth() && srcY <= image.getHeight()) {
				if(width + srcX > image.getWidth()) {
					width = image.getWidth() - srcX;
				}

				if(height + srcY > image.getHeight()) {
					height = image.getHeight() - srcY;
				}

				// Transform 0 is Sprite.TRANS_NONE.
				g.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 20);
			}
		}
	}
	
	/**
	 * Same clipping as drawImageRegion, with the destination given first and a caller-chosen
	 * transform passed on to drawRegion.
	 */
	public static void drawImageRegionAt(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height, int transform) {
		if(image == null) {
			return;
		}
		else {
			if(srcX < 0) {
				width += srcX;
				destX -= srcX;
				srcX = 0;
			}
			
			if(srcY < 0) {
				height += srcY;
				destY -= srcY;
				srcY = 0;
			}
			
			if(width >= 0 && height >= 0 && srcX <= image.getWidth() && srcY <= image.getHeight()) {
				if(width + srcX > image.getWidth()) {
					width = image.getWidth() - srcX;
				}
				
				if(height + srcY > image.getHeight()) {
					height = image.getHeight() - srcY;
				}
				
				g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
			}
		}
	}

	public static void fillCircle(Graphics g, int centerX, int centerY, int radius) {
		// The radius sets a bounding square of side 2 * radius centred on the point, and a
		// 360-degree arc fills it.
		g.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
	}

	public static void logTagged(String tag, String key, String value) {
		// For example, tag "net", key "k" and value "v" print "<net>k:v".
		String line = "<" + tag + ">" + key + ":" + value;
		System.out.println(line);
	}
	
	public static Image setImageAlpha(Image image, int alpha) {
		int width = image.getWidth();
		int height = image.getHeight();
		int pixelCount = width * height;
		int[] pixels = new int[pixelCount];
		
		try {
			// If getRGB fails, the message is printed and the pixels stay zero, which gives a
			// fully transparent image.
			image.getRGB(pixels, 0, width, 0, 0, width, height);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		for(int index = 0; index < pixelCount; ++index) {
			// The mask keeps the RGB bits and ANDs the alpha byte of each pixel with 0xa4.
			pixels[index] &= 0xa4ffffff;
		}
		
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	public static Image createSolidImage(int width, int height, int red, int green, int blue, int alpha) {
		int[] pixels = new int[width * height];
		int index = 0;
		// The pixel value is built once, with alpha in the top byte, and then copied into every
		// pixel.
		int pixel = (alpha & 255) << 24;
		
		for(int row = 0; row < height; ++row) {
			for(int column = 0; column < width; ++column) {
				pixels[index] = pixel;
				++index;
			}
		}
		
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	public static int getButtonTop() { return buttonTop; }

	public static void showPanel(String text) {
		messagePanel = new Avatar();
		// 160 is the wrap width handed to the panel; labels from an earlier showButtonDialog are
		// kept.
		messagePanel.load(text, 160);
	}
	
	public static void showButtonDialog(String text, String[] labels) {
		messagePanel = new Avatar();
		messagePanel.load(text, 160);
		// drawDialog reads the first two labels, so a dialog with buttons needs at least two
		// labels.
		buttonLabels = labels;
	}
	
	public static void drawPanel(Graphics g) {
		if(messagePanel == null) {
			return;
		} 
		else {
			int height;
			// Box height is line count times font height plus 8 padding pixels, with at least 60.
			if((height = messagePanel.getLineCount() * font.getHeight() + 8) < 60) {
				height = 60;
			}
	
			// Shift binds looser than minus, so this is (320 - height) / 2: a height of 60 places
			// the box at y 130.
			int y = 320 - height >> 1;
			g.setColor(136, 91, 15);
			g.drawRect(38, y, 164, height);
			g.setColor(16639406);
			g.fillRect(39, y + 1, 163, height - 1);
			y += 2;
			g.setColor(0);
			int index = 0;
			
			// Starting 20 pixels up compensates for the first segment, which starts a new line and
			// so adds a font height before it is drawn.
			for(y -= 20; index < messagePanel.count; ++index) {
				// A colour of -1 means the segment is drawn in black.
				if(messagePanel.colors[index] == -1) {
					g.setColor(0);
				} 
				else {
					g.setColor(messagePanel.colors[index]);
				}
	
				int textX;
				// A segment that starts a new line goes to x 50 one font height lower; any other
				// segment continues the same line at its stored indent.
				if(messagePanel.newLines[index]) {
					textX = 50;
					y += font.getHeight();
				} 
				else {
					textX = 50 + messagePanel.indents[index];
				}
	
				g.drawString(messagePanel.texts[index], textX, y, 20);
			}
		}
	}
	
	public static void drawDialog(Graphics g, int selected) {
		if(messagePanel == null) {
			return;
		} 
		else {
			// Adds two extra rows for the button labels; each row is the font height plus 4
			// pixels.
			int height = (messagePanel.getLineCount() + 2) * (font.getHeight() + 4);
			height += 4;
			int top;
			// Centred on screen; if centring would push the bottom past 320, the box is set 16
			// pixels above the bottom edge instead.
			if((top = 320 - height >> 1) + height > 320) {
				top = 320 - height - 16;
			} 
	
			g.setColor(9397533);
			g.drawRect(38, top, 164, height);
			g.setColor(16639406);
			g.fillRect(39, top + 1, 163, height - 1);
			g.setColor(0);
			int y = top - font.getHeight();
	
			for(int index = 0; index < messagePanel.count; ++index) {
				if(messagePanel.colors[index] == -1) {
					g.setColor(0);
				} 
				else {
					g.setColor(messagePanel.colors[index]);
				}
	
				int textX;
				if(messagePanel.newLines[index]) {
					textX = 40;
					y += font.getHeight() + 4;
				} 
				else {
					textX = 40 + messagePanel.indents[index];
				}
	
				g.drawString(messagePanel.texts[index], textX, y, 20);
			}
	
			// -1 draws the text only, with no buttons or highlight.
			if(selected == -1) {
				return;
			}
			else {
				int buttonsY = y + (font.getHeight() + 4);
				g.setColor(216, 146, 9);
				// Highlights the row of the selected button; each button row is font height plus 2
				// pixels high, so selected 1 is one row below selected 0.
				g.fillRect(40, buttonsY + (font.getHeight() + 2) * selected, 163, font.getHeight() + 2);
				g.setColor(0);
				buttonTop = buttonsY;
				// Each label is centred across the 240-pixel width: (240 - width) / 2.
				g.drawString(buttonLabels[0], 240 - stringWidth(buttonLabels[0]) >> 1, buttonsY + 1, 20);
				g.drawString(buttonLabels[1], 240 - stringWidth(buttonLabels[1]) >> 1, buttonsY + 1 + font.getHeight() + 2, 20);
			}
		}
	}
	
	// true if any of the encoded class names resolves, or the device has enough total memory
	public static final boolean hasRequiredClasses() {
		boolean found = false;
	
		try {
			// Each encoded name starts with a 2-byte little-endian byte count, followed by two
			// bytes per character, as read by readString.
			short length = readShortLE(mainMidlet.encodedNameA, 0);
			String className = readString(mainMidlet.encodedNameA, 2, length);
			if(Class.forName(className) != null) {
				found = true;
			}
		} 
		catch(ClassNotFoundException e) {
		}
	
		try {
			// The later names are tried only while no earlier one has resolved; a name that does
			// not resolve throws ClassNotFoundException, which is ignored here.
			if(!found) {
				short length = readShortLE(mainMidlet.encodedNameB, 0);
				String className = readString(mainMidlet.encodedNameB, 2, length);
				if(Class.forName(className) != null) {
					found = true;
				}
			}
		} 
		catch(ClassNotFoundException e) {
		}
	
		try {
			if(!found) {
				short length = readShortLE(mainMidlet.encodedNameC, 0);
				String className = readString(mainMidlet.encodedNameC, 2, length);
				if(Class.forName(className) != null) {
					found = true;
				}
			}
		} 
		catch(ClassNotFoundException e) {
		}
	
		// The memory test is applied only when none of the three names resolved.
		if(!found && Runtime.getRuntime().totalMemory() >= 2315261L) {
			found = true;
		}
	
		return found;
	}
}
