/*
 * Shows a five-tab skill screen for the current role. Each skill's attribute id is mapped to a
 * tier by GameEngine.getLevelTier, and a tab lists only the skills whose tier equals its index.
 * selectedTab and selectedRow are the state shared by the three methods: refreshSelection resets
 * the row whenever the tab changes, and paint finds the highlighted skill again by counting the
 * matching skills in role order. Whenever a skill becomes selected and its description is still
 * null, its info is requested, and paint draws the description only once it is present.
 * handleInput applies pointer hits first and then key flags, and returns true only when flag
 * 262144 is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillPanel2 {
    private GameEngine game;
    private Image image;
    /**
     * Tab index; the stepping keys keep it between 0 and 4, and the other paths only ever assign 0
     * to 4.
     */
    private int selectedTab;
    /**
     * Position among the skills listed under the current tab, not an index into the role's
     * attributes; -1 means the tab lists no skill.
     */
    private int selectedRow;
    SkillPanel2(GameEngine game) {
        this.game = game;
        this.image = GraphicsHelper.loadImage("/res/pic/sinfo.png");
        this.selectedTab = 0;
        this.refreshSelection();
    }
    /**
     * Selects row 0 if any skill matches the current tab, else -1, then asks for the first
     * matching skill's info if its description is missing.
     */
    private void refreshSelection() {
        int bestIdx = -1;
        Role role = GameEngine.getGameData();
        this.selectedRow = -1;
        for(int i = 0; i < role.getAttributeCount(); ++i) {
            int attr = role.getAttributeId(i);
            int level = GameEngine.getLevelTier(attr);
            if (level == this.selectedTab) {
                this.selectedRow = 0;
                bestIdx = i;
                break;
            }
        }

        if (bestIdx >= 0) {
            int attrId = role.getAttributeId(bestIdx);
            ItemInfo info = this.game.findSkillEntry(attrId);
            // The entry is dereferenced directly, so findSkillEntry must return an entry for every
            // attribute id the role holds.
            if (info.description == null) {
                GameEngine.requestSkillInfo(attrId);
            }
        }
    }
    public final void paint(Graphics g) {
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, this.image, 0, 65, 49, 13, 96, 4);
        g.setColor(255, 220, 139);
        g.fillRect(34, 44, 172, 58);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 144);
        int x = 18;

        int y;
        // Tabs are 33 pixels wide and start 43 apart from x = 18, so tab 4 starts at 18 + 4 * 43 =
        // 190. The selected tab takes source column 0 and the others column 33, with its number y
        // + 1 right-aligned at x + 32.
        for(y = 0; y < 5; ++y) {
            if (this.selectedTab == y) {
                GraphicsHelper.drawImageRegion(g, this.image, 0, y * 13, 33, 13, x, 27);
            } else {
                GraphicsHelper.drawImageRegion(g, this.image, 33, y * 13, 33, 13, x, 27);
            }

            GameEngine.drawNumberRight(g, 0, x + 32, 35, y + 1);
            x += 43;
        }

        GraphicsHelper.drawImageRegion(g, this.image, 49, 65, 5, 7, 6, 30);
        GraphicsHelper.drawImageRegion(g, this.image, 55, 65, 5, 7, 228, 30);
        GameScreen.instance.drawTiledFrame(g, 2, 168, 236, 136);
        GraphicsHelper.drawImageRegion(g, this.image, 0, 78, 23, 11, 16, 45);
        GraphicsHelper.drawImageRegion(g, this.image, 23, 78, 23, 11, 96, 45);
        GraphicsHelper.drawImageRegion(g, this.image, 0, 89, 23, 11, 148, 45);
        GraphicsHelper.drawImageRegion(g, this.image, 23, 89, 23, 11, 198, 45);
        g.setColor(227, 184, 105);
        // x is reused as the y of the separator lines, which fall at 57, 83, 109, 135 and 161.
        x = 57;

        int i;
        for(i = 0; i < 5; ++i) {
            g.drawLine(16, x, 224, x);
            x += 26;
        }

        x = 83;
        y = -1;
        int skillCount = 0;
        Role role = GameEngine.getGameData();
        g.setColor(216, 146, 9);
        // Row r's text is drawn with its top at 83 + 26r - fontHeight, so this band spans from two
        // pixels above the text down to 83 + 26r. With a 12-pixel font, row 1 fills 95 to 109.
        if (this.selectedRow >= 0) {
            g.fillRect(4, 83 + 26 * this.selectedRow - GraphicsHelper.fontHeight() - 2, 232, GraphicsHelper.fontHeight() + 2);
        }

        g.setColor(0);

        // y is reused to hold the role index of the highlighted skill: the selectedRow-th matching
        // skill, counted in role order, sets it.
        for(i = 0; i < role.getAttributeCount(); ++i) {
            int attrId = role.getAttributeId(i);
            int attrVal = role.getAttributeTotal(i);
            String skillName = this.game.findSkillEntry(attrId).name;
            int level = GameEngine.getLevelTier(attrId);
            if (level == this.selectedTab) {
                g.drawString(skillName, 16, x - GraphicsHelper.fontHeight(), 20);
                g.drawString(Integer.toString(attrVal), 102, x - GraphicsHelper.fontHeight(), 20);
                int maxVal = role.getAttributeCost(i);
                g.drawString(Integer.toString(role.getAttributeTier(i)), 155, x - GraphicsHelper.fontHeight(), 20);
                g.drawString(Integer.toString(maxVal), 198, x - GraphicsHelper.fontHeight(), 20);
                x += 26;
                if (skillCount == this.selectedRow) {
                    y = i;
                }

                ++skillCount;
            }
        }

        g.setColor(0);
        g.drawString("\u6280\u80fd\u4ecb\u7ecd:", 16, 174, 20);
        if (y >= 0) {
            int attrId = role.getAttributeId(y);
            ItemInfo info = this.game.findSkillEntry(attrId);
            if (info.description != null) {
                GraphicsHelper.drawWrappedText(g, info.description, 18, 200, 204, 0, 20);
            }
        }

        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 33, 24, 11, 204, 306);
    }
    /**
     * Every tab or row change that selects a skill with no description issues a request for its
     * info.
     */
    public final boolean handleInput() {
        Role role = GameEngine.getGameData();
        int visibleCount = 0;
        int scrollDir = -1;

        int idx;
        for(idx = 0; idx < 5; ++idx) {
            // Hit boxes follow the tab columns at 18 + idx * 43. A changed tab takes effect here
            // even when a later flag returns true.
            if (GameScreen.isPointerIn(18 + idx * 43, 26, 32, 13, false)) {
                if (this.selectedTab != idx) {
                    this.selectedTab = idx;
                    this.refreshSelection();
                }
                break;
            }
        }

        // No break, so the last matching row wins. scrollDir holds a row position and stays -1
        // when the pointer is on the current row or outside every row.
        for(idx = 0; idx < role.getAttributeCount(); ++idx) {
            if (GameScreen.isPointerIn(0, 63 + idx * 24, 240, 19, false) && this.selectedRow != idx) {
                scrollDir = idx;
            }
        }

        if (GameEngine.hasFlag(262144)) {
            return true;
        } else {
            int skillId;
            int found;
            // 8192 and 16384 step the tab by one and stop at 0 and 4. Flags 2, 4, 8, 16 and 32
            // jump straight to tabs 0 to 4. Only one flag is acted on per call, in this order.
            if (GameEngine.hasFlag(8192)) {
                if (this.selectedTab > 0) {
                    --this.selectedTab;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(16384)) {
                if (this.selectedTab < 4) {
                    ++this.selectedTab;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(2)) {
                if (this.selectedTab != 0) {
                    this.selectedTab = 0;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(4)) {
                if (this.selectedTab != 1) {
                    this.selectedTab = 1;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(8)) {
                if (this.selectedTab != 2) {
                    this.selectedTab = 2;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(16)) {
                if (this.selectedTab != 3) {
                    this.selectedTab = 3;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(32)) {
                if (this.selectedTab != 4) {
                    this.selectedTab = 4;
                    this.refreshSelection();
                }
            } else if (GameEngine.hasFlag(4096)) {
                // Up moves only from row 1 or lower, then maps the new row back to its role index,
                // as refreshSelection does for row 0.
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                    idx = 0;
                    skillId = -1;

                    for(int i = 0; i < role.getAttributeCount(); ++i) {
                        found = role.getAttributeId(i);
                        int level = GameEngine.getLevelTier(found);
                        if (level == this.selectedTab) {
                            if (idx == this.selectedRow) {
                                skillId = i;
                                break;
                            }

                            ++idx;
                        }
                    }

                    found = role.getAttributeId(skillId);
                    ItemInfo info = this.game.findSkillEntry(found);
                    if (info.description == null) {
                        GameEngine.requestSkillInfo(found);
                    }

                    return false;
                }
            } else if (scrollDir != -1 || GameEngine.hasFlag(32768)) {
                for(idx = 0; idx < role.getAttributeCount(); ++idx) {
                    skillId = role.getAttributeId(idx);
                    int level = GameEngine.getLevelTier(skillId);
                    if (level == this.selectedTab) {
                        ++visibleCount;
                    }
                }

                // A hit below the listed skills is ignored; with 3 listed, scrollDir 3 returns
                // here.
                if (scrollDir >= visibleCount) {
                    return false;
                }

                // Stops a down step past the last row. With 3 listed and selectedRow 2, the key
                // returns here, while a tap on row 2 from row 0 continues.
                if (scrollDir == -1 || scrollDir >= visibleCount - 1) {
                    if (this.selectedRow >= visibleCount - 1) {
                        return false;
                    }
                }

                // A tap jumps to the tapped row; the key moves down by one.
                if (scrollDir != -1) {
                    this.selectedRow = scrollDir;
                } else {
                    ++this.selectedRow;
                }

                idx = 0;
                skillId = -1;

                // Maps the new row position to its role index so the skill's entry can be looked
                // up.
                for(int i = 0; i < role.getAttributeCount(); ++i) {
                    found = role.getAttributeId(i);
                    int level = GameEngine.getLevelTier(found);
                    if (level == this.selectedTab) {
                        if (idx == this.selectedRow) {
                            skillId = i;
                            break;
                        }

                        ++idx;
                    }
                }

                found = role.getAttributeId(skillId);
                ItemInfo info = this.game.findSkillEntry(found);
                if (info.description == null) {
                    GameEngine.requestSkillInfo(found);
                }
            }

            return false;
        }
    }
}
