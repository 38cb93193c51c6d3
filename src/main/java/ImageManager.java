/*
 * Supplies images to the game from two sources and keeps recent results in memory. Named images
 * are loaded through GraphicsHelper, optionally with an alpha applied, and kept in a 30-slot name
 * cache. Item images are cut out of one packed resource: loadIndex reads its table of ids, sizes
 * and offsets once, when getInstance first creates the object. After that, each item blob is read
 * on demand, wrapped by makePng in the fixed byte blocks built in the constructor, and decoded.
 * Both caches drop their oldest entry when full, and an item that cannot be built is replaced by a
 * default picture.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageManager {
    /**
     * Parallel arrays: images[i] was loaded under imageNames[i]; only the first imageCount slots
     * are in use, at most 30.
     */
    private Image[] images;
    private String[] imageNames;
    private short imageCount;
    /**
     * Index of the packed item resource, one entry per item in file order; indexOfItem's binary
     * search relies on itemIds being ascending.
     */
    private short[] itemIds;
    private int[] itemOffsets;
    private short[] itemSizes;
    private int itemCount;
    /**
     * Decoded item images, each keyed by cachedItemIds at the same position, filled in load order
     * up to 30.
     */
    private Image[] cachedImages;
    private short[] cachedItemIds;
    private short cachedCount;
    /**
     * Fixed byte blocks that makePng places around each stored item blob; they are filled once in
     * the constructor and never change afterwards.
     */
    private byte[] pngHeader;
    private byte[] ihdrChunk;
    private byte[] iendChunk;
    /**
     * Returned by getItemImage whenever an item's own image cannot be built.
     */
    private Image defaultImage;
    private static ImageManager instance;

    ImageManager() {
        this.pngHeader = new byte[8];
        this.ihdrChunk = new byte[25];
        this.iendChunk = new byte[12];
        this.imageCount = 0;
        this.images = new Image[30];
        this.imageNames = new String[30];
        this.cachedImages = new Image[30];
        this.cachedItemIds = new short[30];
        this.cachedCount = 0;

        this.pngHeader[0] = -119;
        this.pngHeader[1] = 80;
        this.pngHeader[2] = 78;
        this.pngHeader[3] = 71;
        this.pngHeader[4] = 13;
        this.pngHeader[5] = 10;
        this.pngHeader[6] = 26;
        this.pngHeader[7] = 10;

        this.ihdrChunk[0] = 0;
        this.ihdrChunk[1] = 0;
        this.ihdrChunk[2] = 0;
        this.ihdrChunk[3] = 13;
        this.ihdrChunk[4] = 73;
        this.ihdrChunk[5] = 72;
        this.ihdrChunk[6] = 68;
        this.ihdrChunk[7] = 82;

        this.ihdrChunk[8] = 0;
        this.ihdrChunk[9] = 0;
        this.ihdrChunk[10] = 0;
        this.ihdrChunk[11] = 22;
        this.ihdrChunk[12] = 0;
        this.ihdrChunk[13] = 0;
        this.ihdrChunk[14] = 0;
        this.ihdrChunk[15] = 22;
        this.ihdrChunk[16] = 8;
        this.ihdrChunk[17] = 3;
        this.ihdrChunk[18] = 0;
        this.ihdrChunk[19] = 0;
        this.ihdrChunk[20] = 0;
        this.ihdrChunk[21] = -13;
        this.ihdrChunk[22] = 106;
        this.ihdrChunk[23] = -100;
        this.ihdrChunk[24] = 9;

        this.iendChunk[0] = 0;
        this.iendChunk[1] = 0;
        this.iendChunk[2] = 0;
        this.iendChunk[3] = 0;
        this.iendChunk[4] = 73;
        this.iendChunk[5] = 69;
        this.iendChunk[6] = 78;
        this.iendChunk[7] = 68;
        this.iendChunk[8] = -82;
        this.iendChunk[9] = 66;
        this.iendChunk[10] = 96;
        this.iendChunk[11] = -126;
    }

    /**
     * Lazily creates the single shared instance; loadIndex runs right after construction so the
     * item table is ready before any getItemImage call.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
            instance.loadIndex();
        }
        return instance;
    }

    /**
     * Reads the resource header: a little-endian count, then count four-byte entries of id and
     * size, then the item blobs back to back. Exceptions are swallowed, and the default image is
     * loaded either way.
     */
    private boolean loadIndex() {
        byte[] buffer = new byte[2048];
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream("/res/item/equip.dat");
        } catch (Exception e) {
        }

        try {
            stream.read(buffer, 0, 2);
            this.itemCount = GraphicsHelper.readShortLE(buffer, 0);
            // count << 2 is the table size in bytes, four per entry.
            stream.read(buffer, 0, this.itemCount << 2);
            this.itemIds = new short[this.itemCount];
            this.itemOffsets = new int[this.itemCount];
            this.itemSizes = new short[this.itemCount];
            int entryPos = 0;
            // item data starts right after the count and the index table
            int dataOffset = 2 + (this.itemCount << 2);

            for (int index = 0; index < this.itemCount; ++index) {
                this.itemIds[index] = GraphicsHelper.readShortLE(buffer, entryPos);
                entryPos += 2;
                this.itemSizes[index] = GraphicsHelper.readShortLE(buffer, entryPos);
                entryPos += 2;
                this.itemOffsets[index] = dataOffset;
                dataOffset += this.itemSizes[index];
            }

            stream.close();
        } catch (Exception e) {
        }

        this.defaultImage = GraphicsHelper.loadImage("/res/pic/defaultItem.png");
        return true;
    }

    /**
     * Binary search over the ascending itemIds. Trace with ids {3, 7, 9} looking for 8: mid is 1,
     * 8 > 7 so low becomes 2; mid is 2, 9 differs and low == high, so -1.
     */
    private int indexOfItem(int itemId) {
        int low = 0;
        int high = this.itemCount - 1;
        while (true) {
            int mid = (high + low) / 2;
            if (itemId == this.itemIds[mid]) {
                return mid;
            }
            if (low == high) {
                return -1;
            }
            if (itemId < this.itemIds[mid]) {
                // These edge checks stop the search before one bound would pass the other.
                if (mid == low) {
                    return -1;
                }
                high = mid - 1;
            } else {
                if (mid == high) {
                    return -1;
                }
                low = mid + 1;
            }
        }
    }

    /**
     * Opens the resource anew, skips to the item's recorded offset and reads its recorded size,
     * then hands the bytes to makePng. An unknown id or any failure yields null so the caller can
     * fall back.
     */
    private Image loadItemImage(int itemId) {
        byte[] buffer = new byte[2048];
        int index = this.indexOfItem(itemId);
        if (index == -1) {
            return null;
        } else {
            // The debugMessage writes here and below only record how far a load got; they do not
            // affect the result.
            GameEngine.debugMessage = "IgM:ldItIg0";

            InputStream stream;
            try {
                stream = this.getClass().getResourceAsStream("/res/item/equip.dat");
            } catch (Exception e) {
                return null;
            }

            try {
                stream.skip((long) this.itemOffsets[index]);
                stream.read(buffer, 0, this.itemSizes[index]);
                stream.close();
            } catch (Exception e) {
                return null;
            }

            GameEngine.debugMessage = (new StringBuffer()).append("IgM:ldItIg1 crtImg ").append(itemId).toString();

            Image image;
            try {
                image = this.makePng(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            GameEngine.debugMessage = "IgM:ldItIg2";
            return image;
        }
    }

    // Builds a complete PNG from the stored palette and image data chunks,
    // adding the signature, IHDR, a tRNS chunk and IEND around them.
    private Image makePng(byte[] data) {
        // The stored blob begins with a complete palette chunk whose length field sits at 0, so it
        // spans paletteLength + 12 bytes. Four more bytes follow, and then an image data chunk
        // whose length is read right after them.
        int paletteLength = GraphicsHelper.readIntBE(data, 0);
        // One alpha byte per three-byte palette entry, e.g. a 48-byte palette gives 16.
        int alphaCount = paletteLength / 3;
        int dataLength = GraphicsHelper.readIntBE(data, paletteLength + 12 + 4);
        // The fixed header blocks take 33 bytes, and each chunk adds 12 for its length, type and
        // trailing four bytes. With a 48-byte palette and 200 data bytes this is 33 + 60 + 28 +
        // 212 + 12 = 345.
        int pngLength = 33 + (paletteLength + 12) + (alphaCount + 12) + (dataLength + 12) + 12;
        byte[] png = new byte[pngLength];
        System.arraycopy(this.pngHeader, 0, png, 0, 8);
        System.arraycopy(this.ihdrChunk, 0, png, 8, 25);
        System.arraycopy(data, 0, png, 33, paletteLength + 12);
        int pos = 33 + (paletteLength + 12);
        // The alpha chunk is written by hand: its length, then its four type bytes.
        GraphicsHelper.writeIntBE(png, pos, alphaCount);
        pos += 4;
        png[pos++] = 116;
        png[pos++] = 82;
        png[pos++] = 78;
        png[pos++] = 83;

        // Every palette entry but the last gets -1 (0xFF, opaque) and the last gets 0, so the last
        // palette colour is drawn fully transparent.
        for (int index = 0; index < alphaCount - 1; ++index) {
            png[pos++] = -1;
        }

        png[pos++] = 0;
        // Copying from the end of the palette chunk brings along the four stored bytes that close
        // the hand-written alpha chunk, then the whole data chunk, hence dataLength + 4 + 12.
        System.arraycopy(data, paletteLength + 12, png, pos, dataLength + 4 + 12);
        pos += dataLength + 4 + 12;
        System.arraycopy(this.iendChunk, 0, png, pos, 12);
        pos += 12;

        try {
            // pos has now reached pngLength, so the whole buffer is decoded.
            return Image.createImage(png, 0, pos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linear scan over the filled slots; the first match wins.
     */
    private int indexOfCachedItem(int itemId) {
        if (this.cachedItemIds != null) {
            for (int index = 0; index < this.cachedCount; ++index) {
                if (this.cachedItemIds[index] == itemId) {
                    GameEngine.debugMessage = "IgM:fdItIg1";
                    return index;
                }
            }
            GameEngine.debugMessage = "IgM:fdItIg2";
        }
        return -1;
    }

    /**
     * Checks the item cache first. On a miss it builds the image from the packed resource and
     * caches it.
     */
    public final Image getItemImage(int itemId) {
        GameEngine.debugMessage = "IgM:fdItIg0";
        int index = this.indexOfCachedItem(itemId);
        if (index >= 0) {
            return this.cachedImages[index];
        } else {
            GameEngine.debugMessage = "IgM:getItIg0";
            Image image = this.loadItemImage(itemId);
            if (image != null) {
                this.addBuffItem((short) itemId, image);
            } else {
                // The default image is not cached, so a missing item is looked up and read again
                // on every call.
                image = this.defaultImage;
                GameEngine.debugMessage = "IgM:getItIg1";
            }

            return image;
        }
    }

    /**
     * Names share one cache with getImageWithAlpha, so whichever method first loads a name decides
     * whether the cached image has alpha applied.
     */
    public final Image getImage(String name) {
        int index = this.indexOfImage(name);
        if (index >= 0) {
            GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImg").append(name).toString();
            return this.images[index];
        } else {
            GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImg0").append(name).toString();
            index = this.addImage(name);
            if (index >= 0) {
                GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImg2").append(name).toString();
                if (this.images == null) {
                    GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImg2").append(name).append(" null").toString();
                    return null;
                }
                return this.images[index];
            } else {
                GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImg1").append(name).toString();
                return null;
            }
        }
    }

    /**
     * On a miss, loads the image and applies alpha 164 through GraphicsHelper.setImageAlpha before
     * caching it.
     */
    public final Image getImageWithAlpha(String name) {
        int index = this.indexOfImage(name);
        if (index >= 0) {
            GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImgT").append(name).toString();
            return this.images[index];
        } else {
            GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImgT0").append(name).toString();
            index = this.addImage(name, 164);
            if (index >= 0) {
                GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImgT2").append(name).toString();
                return this.images[index];
            } else {
                GameEngine.debugMessage = (new StringBuffer()).append("IgM:getImgT1").append(name).toString();
                return null;
            }
        }
    }

    /**
     * A failed load is logged and not cached, so the next request for the same name tries again.
     */
    private int addImage(String name) {
        GameEngine.debugMessage = "IgM:addIt";
        Image image = GraphicsHelper.loadImage(name);
        GameEngine.debugMessage = "IgM:addIt0";
        if (image == null) {
            GraphicsHelper.logTagged("ImageManager", "addItem", (new StringBuffer()).append("can't load image ").append(name).toString());
            return -1;
        }
        return this.addImage(name, image);
    }

    private int addImage(String name, int alpha) {
        Image image = GraphicsHelper.loadImage(name);
        if (image == null) {
            GraphicsHelper.logTagged("ImageManager", "addItem", (new StringBuffer()).append("can't load image ").append(name).toString());
            return -1;
        }
        return this.addImage(name, GraphicsHelper.setImageAlpha(image, alpha));
    }

    /**
     * Appends while there is room. Once 30 images are held, slots 1 to 29 move down one place,
     * dropping the oldest at 0, and the new image takes slot 29. The returned index stays valid
     * only until the next insertion.
     */
    private int addImage(String name, Image image) {
        GameEngine.debugMessage = "IgM:addIg0";
        int index;
        if (this.imageCount < 30) {
            GameEngine.debugMessage = "IgM:addIg1";
            this.imageNames[this.imageCount] = name;
            this.images[this.imageCount] = image;
            index = this.imageCount++;
        } else {
            GameEngine.debugMessage = "IgM:addIg2";

            for (int shift = 0; shift < 29; ++shift) {
                this.images[shift] = this.images[shift + 1];
                this.imageNames[shift] = this.imageNames[shift + 1];
            }

            this.images[29] = null;
            this.images[29] = image;
            this.imageNames[29] = name;
            index = 29;
        }

        GameEngine.debugMessage = "IgM:addIg3";
        return index;
    }

    /**
     * Same oldest-first eviction as the name cache; ids are kept as short.
     */
    private void addBuffItem(short itemId, Image image) {
        if (this.cachedCount < 30) {
            GameEngine.debugMessage = "IgM:addBItIg0";
            this.cachedItemIds[this.cachedCount] = itemId;
            this.cachedImages[this.cachedCount] = image;
            this.cachedCount++;
        } else {
            GameEngine.debugMessage = "IgM:addBItIg1";

            for (int shift = 0; shift < 29; ++shift) {
                this.cachedItemIds[shift] = this.cachedItemIds[shift + 1];
                this.cachedImages[shift] = this.cachedImages[shift + 1];
            }

            this.cachedImages[29] = null;
            this.cachedImages[29] = image;
            this.cachedItemIds[29] = itemId;
        }

        GameEngine.debugMessage = "IgM:addBItIg2";
    }

    /**
     * Exact match via compareTo == 0 over the filled slots; the first match is returned.
     */
    private int indexOfImage(String name) {
        GameEngine.debugMessage = "IgM:fdTx";
        if (this.imageNames == null) {
            return -1;
        } else {
            GameEngine.debugMessage = "IgM:fdTx0";

            for (int index = 0; index < this.imageCount; ++index) {
                if (this.imageNames[index].compareTo(name) == 0) {
                    GameEngine.debugMessage = "IgM:fdTx1";
                    return index;
                }
            }

            GameEngine.debugMessage = "IgM:fdTx2";
            return -1;
        }
    }
}
