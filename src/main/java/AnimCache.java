/*
 * Keeps one shared cache of up to ten parsed animations, looked up by key, so each animation file
 * is parsed once. Both getAnimation and loadAnimation find the key with indexOfKey. On a hit they
 * return a copyAnimation of the entry with the sheet they just fetched attached. On a miss
 * addAnimation parses a new entry and the cached instance itself is returned. The two getters
 * differ only in whether the sheet comes from getImageWithAlpha or getImage.
 */
import javax.microedition.lcdui.Image;

final class AnimCache {
    private static AnimCache instance;

    private Animation2[] animations;
    private String[] keys;
    private short count;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static AnimCache getInstance() {
        if (instance == null) {
            instance = new AnimCache();
        }
        return instance;
    }

    private AnimCache() {
        count = 0;
        animations = new Animation2[10];
        keys = new String[10];
    }

    /**
     * The sheet is fetched before the lookup, so it is loaded even on a hit. The lookup uses only
     * key, so the same key asked for with another imageName yields a copy of the first parsed data
     * drawn with the new sheet. On a miss the caller gets the cached object, not a copy, so later
     * copies are made from whatever state it then holds.
     */
    public final Animation2 getAnimation(String imageName, String key) {
        ImageManager img = ImageManager.getInstance();
        Image sheet = img.getImageWithAlpha("/res/pic/" + imageName + ".png");

        int idx = indexOfKey(key);
        if (idx >= 0) {
            Animation2 copy = animations[idx].copyAnimation();
            copy.setSheet(sheet);
            return copy;
        }

        idx = addAnimation(sheet, key);
        if (idx >= 0) {
            return animations[idx];
        }
        return null;
    }

    public final Animation2 loadAnimation(String imageName, String key) {
        ImageManager img = ImageManager.getInstance();
        Image sheet = img.getImage("/res/pic/" + imageName + ".png");

        GameEngine.debugMessage = "AniM:gtAni>" + key;
        int idx = indexOfKey(key);
        if (idx >= 0) {
            GameEngine.debugMessage = "AniM:gtAni0>" + key;
            Animation2 copy = animations[idx].copyAnimation();
            copy.setSheet(sheet);
            return copy;
        }

        GameEngine.debugMessage = "AniM:gtAni1>" + key;
        idx = addAnimation(sheet, key);
        if (idx >= 0) {
            return animations[idx];
        }
        return null;
    }

    private int indexOfKey(String key) {
        GameEngine.debugMessage = "AniM:fdAni>" + key;
        for (int i = 0; i < count; i++) {
            GameEngine.debugMessage = "AniM:fdAni0>" + key;
            // Only the filled slots [0, count) are scanned; compareTo returning 0 means an exact
            // string match.
            if (keys[i].compareTo(key) == 0) {
                return i;
            }
        }
        GameEngine.debugMessage = "AniM:fdAni1>" + key;
        return -1;
    }

    private int addAnimation(Image sheet, String animName) {
        GameEngine.debugMessage = "AniM:adAni0>" + animName;
        Animation2 anim = new Animation2();
        GameEngine.debugMessage = "AniM:adAni1>" + animName;
        anim.loadFromImage(sheet, animName);

        // While fewer than ten entries exist, the new entry is appended at count and that index is
        // returned; for example the fourth add stores at 3 and count becomes 4.
        if (count < 10) {
            keys[count] = animName;
            animations[count] = anim;
            return count++;
        }

        // cache full: drop the oldest entry and append at the end
        for (int i = 0; i < 9; i++) {
            animations[i] = animations[i + 1];
            keys[i] = keys[i + 1];
        }
        animations[9] = null;
        animations[9] = anim;
        keys[9] = animName;
        // Once full, count stays at 10 and every new entry lands at index 9.
        return 9;
    }

}
