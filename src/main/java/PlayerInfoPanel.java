/*
 * Shows a card with another player's public profile and worn gear, filled from server replies and
 * driven one frame at a time. startQuery clears the previous gear and pet and must run before
 * applyInfo, which parses the profile packet into the fields and the nine-entry equips array
 * startQuery allocated. Each update call loads at most one gear icon or the pet portrait, handles
 * taps and key flags on a 3x3 gear grid plus a pet slot, and may request item or pet detail from
 * the server. applyEquipInfo and applyPetInfo store those replies and switch to the detail view.
 * draw renders whichever view mode selects, and update returns true when the card should close.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared instance, obtained through getInstance because the constructor is private.
 */
final class PlayerInfoPanel {
    private GameEngine game;
    private int playerId;
    private String playerName;
    private short level;
    private byte sectIndex;
    private int guildId;
    private String guildName;
    private byte headId;
    private int cultivation;
    private int demonBarrier;
    /**
     * Indexed by the server's equipment slot number 0..8, not by grid cell. drawEquipGrid places
     * equips[GameData.indexOrder[i]] in cell i, while drawEquipDetail and update use their own
     * fixed cell-to-slot table.
     */
    private Gear[] equips;
    /**
     * Created by applyInfo only when the packet carries a positive pet id. Its active flag stays
     * false until applyPetInfo has parsed a detail reply.
     */
    private Pet pet;
    private Image headImage;
    private Image frameImage;
    /**
     * Values 0..8 are grid cells, counted row by row from the top left; 9 is the pet slot below
     * the grid.
     */
    private int selectedSlot;
    /**
     * In mode 0 the gear grid shows and takes selection input; in mode 1 the detail box for
     * selectedSlot shows and takes scroll input.
     */
    private byte mode;
    /**
     * Number of leading gear detail lines to skip. It changes only in mode 1 and is reset to 0
     * when the view returns to the grid.
     */
    private int scrollOffset;
    /**
     * drawEquipDetail sets this true each frame and clears it once eight lines have been drawn.
     * update lets scrollOffset grow only while it is false, so scrolling stops once the rest of
     * the list fits.
     */
    private boolean truncated;
    /**
     * True only after applyInfo has parsed a complete packet; until then draw shows the querying
     * message.
     */
    private boolean loaded;
    private boolean official;
    private static PlayerInfoPanel instance;
    /**
     * Set once game.refreshEffects has run for the current equips; it gates the grade sprites in
     * drawEquipGrid.
     */
    private boolean equipsLoaded;
    /**
     * Progress of the per-frame loader in update: steps 0..8 load gear icons, 9 the pet portrait,
     * and 10 the effect refresh, where the loader then stays.
     */
    private int loadStep = 0;
    boolean offline; // reply 201 answered "not online": the next update closes the card
    
    private PlayerInfoPanel(GameEngine game) {
        this.game = game;
        // The frame image supplies the empty-cell background at (28,0) and the 26-pixel selection
        // highlight at (1,1), used by draw and drawEquipGrid.
        this.frameImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        ImageManager.getInstance().getImage("/res/pic/frame.png");
    }
    
    /**
     * Resets per-query state before the request goes out. It allocates the equips array that
     * applyInfo and update index without a null check, so it has to run first. mode, scrollOffset
     * and selectedSlot keep their old values; applyInfo resets mode.
     */
    final void startQuery(String name) {
        this.playerName = name;
        this.offline = false;
        this.headImage = null;
        this.loaded = false;
        this.equips = new Gear[9];
        this.pet = null;
        this.loadStep = 0;
    }
    
    /**
     * Lazily creates the single panel. The game argument is used only on the first call; later
     * calls return the existing instance whatever they pass.
     */
    static PlayerInfoPanel getInstance(GameEngine game) {
        if (instance == null) {
            instance = new PlayerInfoPanel(game);
        }
        return instance;
    }
    
    /**
     * Id read from bytes 1..4 of the last profile packet that got that far.
     */
    public final int getPlayerId() {
        return this.playerId;
    }
    
    /**
     * Draws the frame and profile rows every frame, then either the grid (mode 0) or the detail
     * box on top (mode 1). Anchor 20 is Graphics.TOP | Graphics.LEFT. A y such as 71 - fontHeight
     * puts a text line's bottom at a fixed row, and the rows sit 22 pixels apart.
     */
    public final void draw(Graphics g) {
        g.setColor(143, 101, 29);
        g.drawRect(4, 48, 232, 224);
        g.setColor(16639406);
        g.fillRect(5, 49, 231, 223);
        if (!this.loaded) {
            g.setColor(16711680);
            g.drawString("正在查询中...", 120, 115 - GraphicsHelper.fontHeight(), 20);
        }
        if (this.headImage != null) {
            g.drawImage(this.headImage, 10, 50, 20);
        }
        g.setColor(0);
        if (this.playerName != null) {
            g.drawString(new StringBuffer().append(this.playerName).append("【").toString(), 35, 71 - GraphicsHelper.fontHeight(), 20);
            // x starts after the name and the opening bracket; the tag is drawn there and the
            // closing bracket follows it.
            int x = 35 + GraphicsHelper.stringWidth(new StringBuffer().append(this.playerName).append("【").toString());
            if (this.official) {
                g.setColor(16711680);
                g.drawString("官方", x, 71 - GraphicsHelper.fontHeight(), 20);
            } else {
                g.setColor(2919470);
                g.drawString("玩家", x, 71 - GraphicsHelper.fontHeight(), 20);
            }
            // The x advance uses the width of 官方 whichever tag was drawn.
            x += GraphicsHelper.stringWidth("官方");
            g.setColor(0);
            g.drawString("】", x, 71 - GraphicsHelper.fontHeight(), 20);
        }
        g.drawString("等级:", 10, 93 - GraphicsHelper.fontHeight(), 20);
        // Value column for every row, five pixels to the right of the width of the 等级: label.
        int nameX = 15 + GraphicsHelper.stringWidth("等级:");
        g.drawString(Integer.toString(this.level), nameX, 93 - GraphicsHelper.fontHeight(), 20);
        g.drawString("门派:", 10, 115 - GraphicsHelper.fontHeight(), 20);
        // sectIndex is a 1-based index into careerNames; a value of 0 or below draws no sect.
        if (this.sectIndex > 0) {
            g.drawString(GameData.careerNames[this.sectIndex - 1], nameX, 115 - GraphicsHelper.fontHeight(), 20);
        }
        g.drawString("帮派:", 10, 137 - GraphicsHelper.fontHeight(), 20);
        // applyInfo reads guildName only when guildId is positive, so the same test guards drawing
        // it.
        if (this.guildId > 0) {
            g.drawString(this.guildName, nameX, 137 - GraphicsHelper.fontHeight(), 20);
        }
        g.drawString("道行:", 10, 159 - GraphicsHelper.fontHeight(), 20);
        g.drawString(Integer.toString(this.cultivation), nameX, 159 - GraphicsHelper.fontHeight(), 20);
        g.drawString("魔障:", 10, 181 - GraphicsHelper.fontHeight(), 20);
        g.drawString(Integer.toString(this.demonBarrier), nameX, 181 - GraphicsHelper.fontHeight(), 20);
        // Pet slot: the empty-cell background, then the highlight when slot 9 is selected, then
        // the portrait once the loader has fetched it.
        GraphicsHelper.drawImageRegion(g, this.frameImage, 28, 0, 28, 28, 151, 242);
        if (this.selectedSlot == 9) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 1, 1, 26, 26, 151, 242);
        }
        if (this.pet != null && this.pet.portrait != null) {
            g.drawImage(this.pet.portrait, 153, 244, 20);
        }
        // debugMessage records which drawing step is in progress; the # suffix marks the end of
        // that step.
        GameEngine.debugMessage = "PlyInfdwEqp";
        if (this.mode == 0) {
            drawEquipGrid(g);
        }
        GameEngine.debugMessage = "PlyInfdwEqp#";
        if (this.mode == 1) {
            GameEngine.debugMessage = "PlyInfdwDtl";
            drawEquipDetail(g);
            GameEngine.debugMessage = "PlyInfdwDtl#";
        }
    }
    
    /**
     * Draws a centred box showing either the gear in the selected cell or, for slot 9, the pet.
     * Gear lines are numbered from 0, a line is drawn only when its number is at least
     * scrollOffset, and at most eight are drawn. For example, scrollOffset 2 on kinds 6..9 starts
     * the list at the defense line. Nothing below the title appears until the detail reply has
     * arrived.
     */
    private void drawEquipDetail(Graphics g) {
        int lineHeight = GraphicsHelper.fontHeight();
        int lineCount = 0;
        int width = 10 * GraphicsHelper.stringWidth("字");
        if (this.selectedSlot >= 9) {
            width = 160;
        }
        // Shift binds looser than minus, so this is (240 - width) / 2, which centres the box on a
        // 240-pixel width; width 160 gives x 40.
        int x = 240 - width >> 1;
        g.setColor(136, 91, 15);
        g.drawRect(x, 48, width, 224);
        g.setColor(16639406);
        g.fillRect(x + 1, 49, width - 1, 223);
        x += 6;
        if (this.selectedSlot < 9) {
            GameEngine.debugMessage = "PlyInfdwDtlA";
            int equipIdx = 0;
            // Maps the grid cell to an equips index. update repeats this table, and drawEquipGrid
            // places icons by GameData.indexOrder instead, so all three must agree for the detail
            // to describe the highlighted icon.
            if (this.selectedSlot == 0) {
                equipIdx = 4;
            } else if (this.selectedSlot == 1) {
                equipIdx = 0;
            } else if (this.selectedSlot == 2) {
                equipIdx = 5;
            } else if (this.selectedSlot == 3) {
                equipIdx = 2;
            } else if (this.selectedSlot == 4) {
                equipIdx = 1;
            } else if (this.selectedSlot == 5) {
                equipIdx = 6;
            } else if (this.selectedSlot == 6) {
                equipIdx = 7;
            } else if (this.selectedSlot == 7) {
                equipIdx = 3;
            } else if (this.selectedSlot == 8) {
                equipIdx = 8;
            }
            if (this.equips == null) {
                return;
            }
            Gear equip;
            if ((equip = this.equips[equipIdx]) == null) {
                return;
            }
            if (equip.icon != null) {
                g.drawImage(equip.icon, x, 50, 20);
            }
            // drawGradeLabel returns the title prefix. Gear with extra attributes gets (仙) after
            // its name.
            String desc = equip.drawGradeLabel(g);
            if (equip.extraAttrs != null) {
                if (equip.template != null && equip.template.iconName != null) {
                    desc = new StringBuffer().append(desc).append(equip.template.iconName).append("(仙)").toString();
                }
            } else if (equip.template != null && equip.template.iconName != null) {
                desc = new StringBuffer().append(desc).append(equip.template.iconName).toString();
            }
            g.drawString(desc, x + 28, 72 - lineHeight, 20);
            Gear equip0 = equip;
            // The selected flag is taken as the sign that detail data is present. update sends the
            // worn-item request while the flag is false, so until then only the icon and title
            // show.
            if (!equip.selected) {
                return;
            }
            g.setColor(0);
            int y = 72 - lineHeight + 20;
            g.setColor(0);
            this.truncated = true;
            // kind picks the layout. Kinds 6..9 show enhancement, level, defense and one of HP,
            // mana or speed. Kinds 10..12 show level and then mana, HP or attack. Kind 13 and
            // above stop after the title. Kinds below 6 fall through to the enhancement, level and
            // attack layout further down.
            if (equip.kind >= 6) {
                if (equip.kind < 10) {
                    if (this.scrollOffset == 0) {
                        g.drawString(new StringBuffer().append("强化等级:").append(equip.count).toString(), x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    if (this.scrollOffset <= 1) {
                        g.drawString(new StringBuffer().append("装备等级:").append(equip.template == null ? "?" : new StringBuffer().append("").append(equip.template.attack).toString()).toString(), x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    if (this.scrollOffset <= 2) {
                        g.drawString(new StringBuffer().append("防御+").append(equip.bonusB).toString(), x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    if (this.scrollOffset <= 3) {
                        String attrText = "";
                        // Kinds 6 and 7 show 气血 from bonusD, kind 8 shows 法力 from bonusE, and kind
                        // 9 shows 速度 from bonusC.
                        if (equip.kind < 8) {
                            attrText = new StringBuffer().append("气血+").append(equip.bonusD).toString();
                        } else if (equip.kind == 8) {
                            attrText = new StringBuffer().append("法力+").append(equip.bonusE).toString();
                        } else {
                            attrText = new StringBuffer().append("速度+").append(equip.bonusC).toString();
                        }
                        g.drawString(attrText, x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    for (int i = 0; i < equip.attrCount; i++) {
                        if (lineCount == 8) {
                            this.truncated = false;
                            break;
                        }
                        if (this.scrollOffset <= i + 4) {
                            if (GameData.isGreenAttr(equip.attrs[i].kind)) {
                                g.setColor(0, 192, 18);
                            } else {
                                g.setColor(0, 0, 255);
                            }
                            g.drawString(new StringBuffer().append(GameData.attrNames[equip.attrs[i].kind - 1]).append(":").append(equip.attrs[i].value).toString(), x, y, 20);
                            y += 20;
                            lineCount++;
                        }
                    }
                    // scrollLimit is the line number after the base attributes. Extra attributes
                    // follow it, then durability, then the restriction line.
                    int scrollLimit = 4 + equip.attrCount;
                    if (equip.extraAttrs != null) {
                        for (int i = 0; i < equip.extraAttrs.length; i++) {
                            if (lineCount == 8) {
                                this.truncated = false;
                            }
                            if (equip.extraAttrs == null) {
                                break;
                            }
                            // A line is counted and y advances even when its kind is past
                            // attrNames and nothing is drawn, which leaves a blank row.
                            if (equip.extraAttrs[i] != null && this.scrollOffset < scrollLimit + i && lineCount < 8) {
                                g.setColor(9699539);
                                if (equip.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                                    g.drawString(new StringBuffer().append(GameData.attrNames[equip.extraAttrs[i].kind - 1]).append("+").append(equip.extraAttrs[i].value).append(" (仙)").toString(), x, y, 20);
                                }
                                y += 20;
                                lineCount++;
                            }
                        }
                        scrollLimit += equip.extraAttrs.length;
                    }
                    g.setColor(0);
                    if (lineCount == 8) {
                        this.truncated = false;
                    } else if (this.scrollOffset <= scrollLimit) {
                        g.drawString(new StringBuffer().append("耐久度:").append(equip.timeLeft).toString(), x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    scrollLimit++;
                    // The restriction line exists only when bindState is positive; it shows
                    // statNames[bindState - 1] followed by durability.
                    if (equip.bindState > 0) {
                        if (lineCount == 8) {
                            this.truncated = false;
                            return;
                        }
                        if (this.scrollOffset <= scrollLimit) {
                            g.drawString(new StringBuffer().append("装备限制:").append(GameData.statNames[equip.bindState - 1]).append(equip.durability).toString(), x, y, 20);
                            return;
                        }
                    }
                    return;
                }
                if (equip.kind < 13) {
                    if (this.scrollOffset == 0) {
                        g.drawString(new StringBuffer().append("装备等级:").append(equip.template == null ? "?" : new StringBuffer().append("").append(equip.template.attack).toString()).toString(), x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    if (this.scrollOffset <= 1) {
                        String attrText = "";
                        // A positive enhancement count colours the main bonus line blue.
                        if (equip.count > 0) {
                            g.setColor(0, 0, 255);
                        }
                        if (equip.kind == 10) {
                            attrText = new StringBuffer().append("法力+").append(equip.bonusE).toString();
                        } else if (equip.kind == 11) {
                            attrText = new StringBuffer().append("气血+").append(equip.bonusD).toString();
                        } else {
                            attrText = new StringBuffer().append("攻击+").append(equip.bonusA).toString();
                        }
                        g.drawString(attrText, x, y, 20);
                        y += 20;
                        lineCount++;
                    }
                    for (int i = 0; i < equip.attrCount; i++) {
                        if (lineCount == 8) {
                            this.truncated = false;
                            break;
                        }
                        if (this.scrollOffset <= i + 2) {
                            if (GameData.isGreenAttr(equip.attrs[i].kind)) {
                                g.setColor(0, 192, 18);
                            } else {
                                g.setColor(0, 0, 255);
                            }
                            g.drawString(new StringBuffer().append(GameData.attrNames[equip.attrs[i].kind - 1]).append(":").append(equip.attrs[i].value).toString(), x, y, 20);
                            y += 20;
                            lineCount++;
                        }
                    }
                    int scrollLimit = 2 + equip.attrCount;
                    if (equip.extraAttrs != null) {
                        for (int i = 0; i < equip.extraAttrs.length; i++) {
                            if (lineCount == 8) {
                                this.truncated = false;
                            }
                            if (equip.extraAttrs == null) {
                                return;
                            }
                            if (equip.extraAttrs[i] != null && this.scrollOffset < scrollLimit + i && lineCount < 8) {
                                g.setColor(9699539);
                                if (equip.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                                    g.drawString(new StringBuffer().append(GameData.attrNames[equip.extraAttrs[i].kind - 1]).append("+").append(equip.extraAttrs[i].value).append(" (仙)").toString(), x, y, 20);
                                }
                                y += 20;
                                lineCount++;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            if (this.scrollOffset == 0) {
                g.drawString(new StringBuffer().append("强化等级:").append(equip.count).toString(), x, y, 20);
                y += 20;
                lineCount++;
            }
            if (this.scrollOffset <= 1) {
                g.drawString(new StringBuffer().append("装备等级:").append(equip.template == null ? "?" : new StringBuffer().append("").append(equip.template.attack).toString()).toString(), x, y, 20);
                y += 20;
                lineCount++;
            }
            if (this.scrollOffset <= 2) {
                g.drawString(new StringBuffer().append("攻击+").append(equip.bonusA).toString(), x, y, 20);
                y += 20;
                lineCount++;
            }
            // Unlike the other layouts, this loop keeps running after eight lines, but the
            // lineCount < 8 test stops any further drawing.
            for (int i = 0; i < equip.attrCount; i++) {
                if (lineCount == 8) {
                    this.truncated = false;
                }
                if (this.scrollOffset < i + 3 && lineCount < 8) {
                    if (GameData.isGreenAttr(equip.attrs[i].kind)) {
                        g.setColor(0, 192, 18);
                    } else {
                        g.setColor(0, 0, 255);
                    }
                    g.drawString(new StringBuffer().append(GameData.attrNames[equip.attrs[i].kind - 1]).append(":").append(equip.attrs[i].value).toString(), x, y, 20);
                    y += 20;
                    lineCount++;
                }
            }
            int scrollLimit = 3 + equip.attrCount;
            if (equip.extraAttrs != null) {
                for (int i = 0; i < equip.extraAttrs.length; i++) {
                    if (lineCount == 8) {
                        this.truncated = false;
                    }
                    if (equip.extraAttrs == null) {
                        break;
                    }
                    if (equip.extraAttrs[i] != null && this.scrollOffset < scrollLimit + i && lineCount < 8) {
                        g.setColor(9699539);
                        if (equip.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                            g.drawString(new StringBuffer().append(GameData.attrNames[equip.extraAttrs[i].kind - 1]).append("+").append(equip.extraAttrs[i].value).append(" (仙)").toString(), x, y, 20);
                        }
                        y += 20;
                        lineCount++;
                    }
                }
                scrollLimit += equip.extraAttrs.length;
            }
            g.setColor(0);
            if (lineCount == 8) {
                this.truncated = false;
            }
            if (this.scrollOffset <= scrollLimit && lineCount < 8) {
                g.drawString(new StringBuffer().append("耐久度:").append(equip.timeLeft).toString(), x, y, 20);
                y += 20;
                lineCount++;
            }
            if (equip.bindState > 0) {
                if (lineCount == 8) {
                    this.truncated = false;
                }
                if (this.scrollOffset <= 4 + equip.attrCount && lineCount < 8) {
                    g.drawString(new StringBuffer().append("装备限制:").append(GameData.statNames[equip.bindState - 1]).append(equip.durability).toString(), x, y, 20);
                }
            }
        } else {
            // Pet detail: the portrait once it is loaded, then the rest only after applyPetInfo
            // has marked the pet active.
            GameEngine.debugMessage = "PlyInfdwDtlB";
            if (this.pet == null) {
                return;
            }
            if (this.pet.portrait != null) {
                g.drawImage(this.pet.portrait, x, 50, 20);
            }
            Pet activePet;
            if (!(activePet = this.pet).active) {
                return;
            }
            if (this.pet.petName != null) {
                // getPclass is a 1-based index into colors; 0 leaves the current colour unchanged
                // for the name.
                if (this.pet.getPclass() > 0) {
                    g.setColor(GameData.colors[this.pet.getPclass() - 1]);
                }
                g.drawString(this.pet.petName, x + 28, 72 - GraphicsHelper.fontHeight(), 20);
            }
            g.setColor(0);
            int y = 72 - GraphicsHelper.fontHeight() + 20;
            g.drawString(new StringBuffer().append("等级:").append(this.pet.level).toString(), x, y, 20);
            y += 20;
            g.drawString(new StringBuffer().append("寿命:").append(this.pet.bonus).toString(), x, y, 20);
            y += 20;
            if (this.pet.talentType > 0) {
                g.drawString(new StringBuffer().append("属相:").append(PointAllocPage.ELEMENT_NAMES[this.pet.talentType - 1]).toString(), x, y, 20);
            } else {
                g.drawString("属相:无", x, y, 20);
            }
            y += 20;
            g.drawString(new StringBuffer().append("成长:").append(GameData.growthNames[this.pet.getPclass() - 1]).toString(), x, y, 20);
            y += 20;
            GameEngine.debugMessage = "PlyInfdwDtlB1";
            String hpText = "气血成长:";
            g.drawString(hpText, x, y, 20);
            int barX = x + GraphicsHelper.stringWidth(hpText) + 2;
            // Centres an 11-pixel-high bar within a text line; with fontHeight 15 the offset is 2.
            int barY = (GraphicsHelper.fontHeight() - 11) / 2;
            // The bar's third argument is 80 * getBaseStat / getPetStat, so 30 of 60 gives 40; the
            // number pair is drawn over the bar.
            PetScreen.drawProgressBar(g, barX, y + barY, 80 * this.pet.getBaseStat(1) / this.pet.getPetStat(1));
            GameEngine.drawNumberPair(g, barX + 1, y + barY, this.pet.getBaseStat(1), this.pet.getPetStat(1));
            y += 20;
            String mpText = "法力成长:";
            g.setColor(0);
            g.drawString(mpText, x, y, 20);
            PetScreen.drawProgressBar(g, barX, y + barY, 80 * this.pet.getBaseStat(2) / this.pet.getPetStat(2));
            GameEngine.drawNumberPair(g, barX + 1, y + barY, this.pet.getBaseStat(2), this.pet.getPetStat(2));
            y += 20;
            String speedText = "速度成长:";
            g.setColor(0);
            g.drawString(speedText, x, y, 20);
            PetScreen.drawProgressBar(g, barX, y + barY, 80 * this.pet.getBaseStat(3) / this.pet.getPetStat(3));
            GameEngine.drawNumberPair(g, barX + 1, y + barY, this.pet.getBaseStat(3), this.pet.getPetStat(3));
            y += 20;
            String atkText = "物攻成长:";
            g.setColor(0);
            g.drawString(atkText, x, y, 20);
            PetScreen.drawProgressBar(g, barX, y + barY, 80 * this.pet.getBaseStat(4) / this.pet.getPetStat(4));
            GameEngine.drawNumberPair(g, barX + 1, y + barY, this.pet.getBaseStat(4), this.pet.getPetStat(4));
            y += 20;
            String magicText = "法攻成长:";
            g.setColor(0);
            g.drawString(magicText, x, y, 20);
            PetScreen.drawProgressBar(g, barX, y + barY, 80 * this.pet.getBaseStat(5) / this.pet.getPetStat(5));
            GameEngine.drawNumberPair(g, barX + 1, y + barY, this.pet.getBaseStat(5), this.pet.getPetStat(5));
            y += 20;
            String skillText = "天生技能:";
            GameEngine.debugMessage = "PlyInfdwDtlB2";
            g.setColor(0);
            g.drawString(skillText, x, y, 20);
            // Only skills whose PetScreen.skillCategory is 1 are listed. The first name shares the
            // row of the 天生技能 label because y does not advance after the label. Each listed skill
            // takes a row even when findSkillEntry returns no name.
            for (int i = 0; i < this.pet.getSkillCount(); i++) {
                int skillId;
                if (PetScreen.skillCategory(skillId = this.pet.getSkillId(i)) == 1) {
                    ItemInfo skillInfo;
                    if ((skillInfo = this.game.findSkillEntry(skillId)) != null && skillInfo.name != null) {
                        g.drawString(skillInfo.name, barX, y, 20);
                    }
                    y += 20;
                }
            }
        }
    }
    
    /**
     * Draws nine 28-pixel cells on a 29-pixel pitch from (63,183), then the highlight, the icons,
     * and the grade sprites once effects have been refreshed. Cell i holds
     * equips[GameData.indexOrder[i]]; for example, cell 4 is column 1, row 1, so its icon goes to
     * (95,215).
     */
    private void drawEquipGrid(Graphics g) {
        int idx = 0;
        int gridY = 183;
        for (int row = 0; row < 3; row++) {
            int gridX = 63;
            for (int col = 0; col < 3; col++) {
                GraphicsHelper.drawImageRegion(g, this.frameImage, 28, 0, 28, 28, gridX + 1, gridY + 1);
                gridX += 29;
            }
            gridY += 29;
        }
        if (this.selectedSlot < 9) {
            int slotX = 63 + this.selectedSlot % 3 * 29;
            int slotY = 183 + this.selectedSlot / 3 * 29;
            GraphicsHelper.drawImageRegion(g, this.frameImage, 1, 1, 26, 26, slotX + 1, slotY + 1);
        }
        for (int i = 0; i < GameData.indexOrder.length; i++) {
            Gear equip;
            if ((equip = this.equips[GameData.indexOrder[i]]) != null && equip.icon != null) {
                g.drawImage(equip.icon, 66 + i % 3 * 29, 186 + i / 3 * 29, 20);
            }
        }
        if (this.equipsLoaded) {
            // Tallies gear per grade group as the cells are walked in order.
            int[] counts = new int[4];
            for (int i = 0; i < GameData.indexOrder.length; i++) {
                Gear equip;
                if ((equip = this.equips[GameData.indexOrder[i]]) != null && equip.grade > 0) {
                    // Grades 1-2, 3-4, 5-6 and 7-8 map to groups 1..4, matching the four counters;
                    // for example, grade 5 gives (5+1)/2 = 3.
                    int gradeIdx = (equip.grade + 1) / 2;
                    counts[gradeIdx - 1]++;
                    boolean active;
                    // game.active works once: the first graded item drawn while it is set gets an
                    // active sprite, and the flag is cleared. Otherwise a sprite is active when
                    // the running count of its group equals game.counts for that group. With
                    // game.counts[0] = 2, only the second grade 1-2 item is active.
                    if (this.game.active) {
                        this.game.active = false;
                        active = true;
                    } else {
                        active = counts[gradeIdx - 1] == this.game.counts[gradeIdx - 1];
                    }
                    boolean active0 = active;
                    if (this.game.sprites != null && this.game.sprites[gradeIdx - 1] != null) {
                        this.game.sprites[gradeIdx - 1].drawAt(g, 78 + i % 3 * 29, 198 + i / 3 * 29, 0, active0);
                    }
                }
            }
        }
    }
    
    /**
     * Per-frame logic that returns true when the caller should close the card. In mode 0 it
     * advances the loader by one step, resolves taps and key flags on the grid, and opens details.
     * In mode 1 it scrolls or returns to the grid.
     */
    public final boolean update() {
        // Set by a not-online reply. It is cleared here, so it closes the card only once.
        if (this.offline) {
            this.offline = false;
            return true;
        }
        if (this.mode == 0) {
            PlayerInfoPanel panel = this;
            Object o = null;
            // Loads one thing per call, so the grid fills over several frames. Steps 0..8 read
            // GameData.indexOrder, which therefore needs at least nine entries.
            switch (panel.loadStep) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                Gear equip;
                if ((equip = panel.equips[GameData.indexOrder[panel.loadStep]]) != null && equip.icon == null) {
                    ItemManager itemMgr = ItemManager.getInstance();
                    Gear equip0 = equip;
                    // The template also supplies iconName and attack, which drawEquipDetail reads;
                    // template.defense picks the item icon.
                    equip.template = itemMgr.getItem(equip.itemId);
                    equip.icon = ImageManager.getInstance().getItemImage(equip.template.defense);
                }
                panel.loadStep++;
                break;
            case 9:
                // The portrait path is built from the owner monster's getSecondaryId.
                if (panel.pet != null && panel.pet.portrait == null) {
                    panel.pet.portrait = ImageManager.getInstance().getImage(new StringBuffer().append("/res/head/mhead").append(panel.pet.getOwner().getSecondaryId()).append(".png").toString());
                }
                panel.loadStep++;
                break;
            case 10:
                // Runs refreshEffects once per profile; applyInfo clears equipsLoaded, so new gear
                // triggers it again. loadStep is not advanced here, so the loader idles at this
                // step.
                if (!panel.equipsLoaded && panel.equips != null) {
                    panel.game.refreshEffects(panel.equips);
                    panel.equipsLoaded = true;
                }
                break;
            }
            int result = 0;
            // A tap starts as result 1, meaning outside every slot. Hitting an unselected slot
            // selects it (result 0); hitting the already selected slot asks to open it (result 2).
            // Hit boxes are 27 pixels, and the pet slot's is at (150,241).
            if (GameScreen.isScreenTapped()) {
                result = 1;
                for (int i = 0; i < 10; i++) {
                    if ((i == 9 && GameScreen.isPointerIn(150, 241, 27, 27, false)) || (i < 9 && GameScreen.isPointerIn(63 + 29 * (i % 3), 183 + 29 * (i / 3), 27, 27, false))) {
                        if (panel.selectedSlot != i) {
                            panel.selectedSlot = i;
                            result = 0;
                            break;
                        }
                        result = 2;
                        break;
                    }
                }
            }
            // Flags 131072 and 65536 open the selected slot like a second tap, and a tap on
            // nothing or flag 262144 closes the card. Otherwise flags 8192 and 16384 step through
            // slots 0..9, while 4096 and 32768 move by a row, with slot 8 linked to pet slot 9.
            if (result != 2 && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                if (result == 1 || GameEngine.hasFlag(262144)) {
                    return true;
                }
                if (GameEngine.hasFlag(8192)) {
                    if (panel.selectedSlot > 0) {
                        panel.selectedSlot--;
                    }
                } else if (GameEngine.hasFlag(16384)) {
                    if (panel.selectedSlot < 9) {
                        panel.selectedSlot++;
                    }
                } else if (GameEngine.hasFlag(4096)) {
                    if (panel.selectedSlot == 9) {
                        panel.selectedSlot--;
                    } else if (panel.selectedSlot > 2) {
                        panel.selectedSlot -= 3;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (panel.selectedSlot == 8) {
                        panel.selectedSlot++;
                    } else if (panel.selectedSlot < 6) {
                        panel.selectedSlot += 3;
                    }
                }
            } else if (panel.selectedSlot < 9) {
                // Same cell-to-slot table as in drawEquipDetail.
                int slotIdx = 0;
                if (panel.selectedSlot == 0) {
                    slotIdx = 4;
                } else if (panel.selectedSlot == 1) {
                    slotIdx = 0;
                } else if (panel.selectedSlot == 2) {
                    slotIdx = 5;
                } else if (panel.selectedSlot == 3) {
                    slotIdx = 2;
                } else if (panel.selectedSlot == 4) {
                    slotIdx = 1;
                } else if (panel.selectedSlot == 5) {
                    slotIdx = 6;
                } else if (panel.selectedSlot == 6) {
                    slotIdx = 7;
                } else if (panel.selectedSlot == 7) {
                    slotIdx = 3;
                } else if (panel.selectedSlot == 8) {
                    slotIdx = 8;
                }
                // An empty cell does nothing. The request goes out only while the gear lacks its
                // selected flag, so reopening a cell already shown does not ask again. The mode
                // switches at once, and the box shows only the title until the reply lands.
                if (panel.equips[slotIdx] != null) {
                    GraphicsHelper.printLine("---playerinfo --- go -1");
                    Gear equip0;
                    if (!(equip0 = panel.equips[slotIdx]).selected) {
                        GameEngine.sendWornItemDetail(panel.playerId, slotIdx);
                    }
                    panel.mode = 1;
                }
            } else {
                Pet activePet;
                // The pet request goes out only when the pet's detail has not arrived. With no
                // pet, the detail view still opens and shows an empty box.
                if (panel.pet != null && !(activePet = panel.pet).active) {
                    GameEngine.sendPetDetail(panel.playerId, -1);
                    panel.mode = 1;
                } else {
                    panel.mode = 1;
                }
            }
            return false;
        }
        if (this.mode == 1) {
            PlayerInfoPanel panel = this;
            // A tap or flag 262144 leaves the detail view and resets scrolling. Flag 4096 scrolls
            // up, stopping at 0; flag 32768 scrolls down only while truncated is false.
            if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(262144)) {
                if (GameEngine.hasFlag(4096)) {
                    if (panel.scrollOffset > 0) {
                        panel.scrollOffset--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (!panel.truncated) {
                        panel.scrollOffset++;
                    }
                }
            } else {
                panel.mode = 0;
                panel.scrollOffset = 0;
            }
        }
        return false;
    }
    
    /**
     * Parses a little-endian profile reply: a nonzero first byte, the id at 1, the head id at 5,
     * the name length at 7 and the name from 9. Then come level, sect, pet id, guild id, an
     * optional guild name, nine 3-byte gear entries, cultivation, demon barrier and the official
     * flag. A short packet returns early with loaded false, so the querying text stays, but fields
     * read before that point keep their new values.
     */
    public final void applyInfo(byte[] data) {
        GraphicsHelper.printLine("playerinfo got info --");
        this.loadStep = 0;
        this.loaded = false;
        if (data.length < 9 || data[0] == 0) {
            return;
        }
        this.playerId = GraphicsHelper.readIntLE(data, 1);
        this.headId = data[5];
        short nameLen = GraphicsHelper.readShortLE(data, 7);
        // 13 is the 9 header bytes plus level, sect and the 2-byte pet id, so those reads stay in
        // range; a 6-byte name needs a packet of at least 19 bytes.
        if (nameLen < 0 || nameLen > data.length - 13) {
            return;
        }
        this.playerName = GraphicsHelper.readString(data, 9, nameLen);
        int pos = 9 + nameLen;
        this.level = (short)data[pos++];
        this.sectIndex = data[pos++];
        short petId = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        // A pet id of 0 or below leaves pet as startQuery set it; otherwise a new Pet gets its
        // owner from the monster table.
        if (petId > 0) {
            this.pet = new Pet(petId);
            AttributeSet monster = this.game.findMonsterById(petId);
            this.pet.setOwner(monster);
        }
        if (data.length - pos < 4) {
            return;
        }
        this.guildId = GraphicsHelper.readIntLE(data, pos);
        pos += 4;
        // The guild name length is checked against the remaining bytes before the name is read.
        if (this.guildId > 0) {
            if (data.length - pos < 2) {
                return;
            }
            short guidLen = GraphicsHelper.readShortLE(data, pos);
            pos += 2;
            if (guidLen < 0 || guidLen > data.length - pos) {
                return;
            }
            this.guildName = GraphicsHelper.readString(data, pos, guidLen);
            pos += guidLen;
        }
        // 34 bytes is nine gear entries of 3 bytes (a 2-byte value and a grade) plus 4 for
        // cultivation, 2 for demon barrier and 1 for the official byte. With a 6-byte name and no
        // guild, the block starts at 23 and the packet needs 57 bytes.
        if (data.length - pos < 9 * 3 + 7) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            short equipLen = GraphicsHelper.readShortLE(data, pos);
            pos += 2;
            byte grade = data[pos++];
            // Only a positive value creates a Gear; other entries are left as they were, which
            // after startQuery means null.
            if (equipLen > 0) {
                this.equips[i] = new Gear(equipLen);
                this.equips[i].grade = grade;
            }
        }
        this.cultivation = GraphicsHelper.readIntLE(data, pos);
        pos += 4;
        this.demonBarrier = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        this.official = data[pos] == 1;
        // On success the view returns to the grid, and update's loader runs again from step 0 with
        // the effect refresh pending.
        this.loaded = true;
        this.equipsLoaded = false;
        this.mode = 0;
        this.headImage = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/head").append(this.headId).append(".png").toString());
    }
    
    /**
     * Stores the pet detail reply, which game.readItem parses from offset 6, and marks the pet
     * active so draw and update treat its detail as present. The detail view opens even when there
     * is no pet.
     */
    public final void applyPetInfo(byte[] data) {
        if (this.pet != null) {
            this.game.readItem(this.pet, data, 6);
            this.pet.active = true;
        }
        this.mode = 1;
    }
    
    /**
     * Worn-item detail reply: byte 5 is the equips index rather than the grid cell, bytes 6..7
     * hold a length, byte 8 the locked flag, and item data starts at offset 9.
     */
    public final void applyEquipInfo(byte[] data) {
        if (data.length < 9 || this.equips == null) {
            return;
        }
        byte slotIdx = data[5];
        if (slotIdx < 0 || slotIdx >= this.equips.length) {
            return;
        }
        short equipLen;
        // A zero length means the slot is now empty, so it is cleared and the view returns to the
        // grid.
        if ((equipLen = GraphicsHelper.readShortLE(data, 6)) == 0) {
            this.equips[slotIdx] = null;
            this.mode = 0;
            return;
        }
        Gear equip;
        // A reply for a slot that holds no gear is ignored, and the mode is left unchanged.
        if (this.equips[slotIdx] == null) {
            return;
        }
        (equip = this.equips[slotIdx]).locked = data[8] == 1;
        this.game.debugLog = new StringBuffer("getEqpInfo");
        this.game.readItem(equip, data, 9);
        this.mode = 1;
    }
}
