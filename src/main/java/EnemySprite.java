/*
 * Loads and draws one figure whose graphic depends on kind: a numbered npc picture (0), a btm
 * picture or animation (2), an npc animation (3) or a btm animation (4). load must run before
 * draw, because draw uses whichever picture or animation load chose. The loaded flag makes
 * repeated load calls return at once. Both methods set GameEngine.debugMessage on entry and on a
 * normal exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EnemySprite {
    public short index;
    public byte kind;
    public byte variant;
    public byte slot;
    public short npcId;
    private Image picture;
    private Animation2 animation;
    public boolean loaded;
    private Animation2 npcAnimation;
    private GameEngine game;

    public EnemySprite(GameEngine game, int index) {
        this.game = game;
        this.index = (short) index;
        this.loaded = false;
    }

    public final void load() {
        GameEngine.debugMessage = "EnmyIni";

        if (this.loaded) {
            return;
        }
        if (this.kind == 0) {
            String filename;
            // Ids below 10 get a leading zero, so 7 gives npc07.png and 12 gives npc12.png.
            if (this.npcId < 10) {
                filename = new StringBuffer().append("npc0").append(this.npcId).append(".png").toString();
            } else {
                filename = new StringBuffer().append("npc").append(this.npcId).append(".png").toString();
            }

            this.picture = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/").append(filename).toString());
        } else if (this.kind == 1) {

        } else if (this.kind == 2) {
            String filename = new StringBuffer().append("btm").append(this.npcId).append(".png").toString();

            AttributeSet s;
            // An active monster record for npcId swaps the static picture for an animation. Ids
            // 100 to 102 map to fixed names, and any other id uses btm plus the record's secondary
            // id.
            if ((s = this.game.findMonsterById(this.npcId)) != null && s.isActive()) {
                String animName;
                if (this.npcId == 100) {
                    animName = "r_calabash";
                } else if (this.npcId == 101) {
                    animName = "r_wolf";
                } else if (this.npcId == 102) {
                    animName = "r_kylin";
                } else {
                    animName = new StringBuffer().append("btm").append(s.getSecondaryId()).toString();
                }

                this.animation = AnimCache.getInstance().loadAnimation(animName, animName);
            } else {
                this.picture = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/btm").append(this.npcId).append(".png").toString());
            }

        } else if (this.kind == 3) {
            String str;
            if (this.npcId < 10) {
                str = new StringBuffer().append("npc0").append(this.npcId).toString();
            } else {
                str = new StringBuffer().append("npc").append(this.npcId).toString();
            }
            this.npcAnimation = AnimCache.getInstance().loadAnimation(str, str);
        } else if (this.kind == 4) {
            this.animation = AnimCache.getInstance().loadAnimation(new StringBuffer().append("btm").append(this.npcId).toString(),
                    new StringBuffer().append("btm").append(this.npcId).toString());
        }
        // This is set even when kind matched no branch, so a later call does not try again.
        this.loaded = true;

        GameEngine.debugMessage = "EnmyIni#";
    }

    public final void draw(Graphics g, int x, int y) {
        GameEngine.debugMessage = "EnmyDw";
        if (this.kind == 0 || this.kind == 2) {
            AttributeSet s;
            // The record is checked again on every draw, so a record that became active after load
            // still gets its animation, built here on first need. The early return skips the exit
            // debug message.
            if (this.kind == 2 && (s = this.game.findMonsterById(this.npcId)) != null && s.isActive()) {
                if (this.animation == null) {
                    this.animation = AnimCache.getInstance().loadAnimation(new StringBuffer().append("btm").append(s.getSecondaryId()).toString(),
                            new StringBuffer().append("btm").append(s.getSecondaryId()).toString());
                }
                this.animation.drawAction(g, x + 8, y + 16, 0);
                return;
            } else {
                // Anchor 20 is TOP|LEFT, so subtracting half the width and the full height puts
                // the picture's bottom centre at (x+8, y+16).
                g.drawImage(this.picture, x + 8 - this.picture.getWidth() / 2, y + 16 - this.picture.getHeight(), 20);
            }
        } else if (this.kind == 4) {
            this.animation.drawAction(g, x + 8, y + 16, 0);
        } else {
            // Kinds other than 0, 2 and 4 draw the npc animation with action 1, 4 pixels higher
            // than the other kinds.
            this.npcAnimation.drawWith(g, 1, x + 8, y + 12, true, 0);
        }
        GameEngine.debugMessage = "EnmyDw#";
    }
}
