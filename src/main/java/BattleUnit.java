/*
 * Holds one combatant's stats, screen position and animations, and draws it each frame. After
 * construction, bindContext supplies the Battle used for target lookup and status images, and
 * loadAnimations must run before any painting or action call. Action methods such as
 * advanceToTarget, startCast or takeDamage set the private state code and the matching animation
 * action. paintUnit then switches on that state and, in states 1, 3, 5 and 8, returns the unit to
 * state 0 once the body animation finishes. paintBubble separately draws a speech box that
 * disappears after 40 paints.
 */
import javax.microedition.lcdui.Graphics;

final class BattleUnit {
    public int unitId;
    public byte tier;
    public String name;
    public byte variant;
    public short displayValue;
    public boolean female;
    public boolean hasWaitIcon;
    public boolean flipped;
    public byte weaponLevel;
    public int hp;
    public int maxHp;
    public int reservedL;
    public int mp;
    public int maxMp;
    /**
     * Animation state read by paintUnit: 0 from resetIdle, startVictory and resetAnimState; 1
     * advanceToTarget; 2 startCast; 3 startGuard; 4 startDash; 5 startDefeat; 6 when takeDamage
     * drives hp below zero; 8 startRetreat.
     */
    private byte state;
    public byte buffCount;
    public byte reservedP;
    public byte statusBits;
    public byte reservedR;
    public byte reservedS;
    public byte reservedT;
    public byte reservedU;
    public byte reservedV;
    public byte effectState;
    public byte reservedX;
    public byte reservedY;
    private Animation2 bodyAnim;
    private Animation2 weaponAnim;
    private Animation2 waitAnim;
    private Animation2 skillEffect;
    public SpriteData roster;
    public byte reservedA;
    public int reservedB;
    public int reservedC;
    public int reservedD;
    public boolean attacking;
    public boolean fainted;
    public boolean reservedG;
    public boolean reservedH;
    public short posX;
    public short posY;
    /**
     * Home position, written only by setPosition; restorePos returns here, and moveTo moves the
     * unit only while posX still equals homeX.
     */
    private short homeX;
    private short homeY;
    /**
     * Types 0 and 2 pick their body animation by unitId; type 1 builds it from female, variant and
     * weaponLevel and also gets weapon and wait-icon animations.
     */
    public byte type;
    private GameEngine gameCanvas;
    /**
     * Battle that supplies findUnitById, drawNumber and stateImage, so bindContext must run before
     * status bars are painted or any targeting method is called.
     */
    private Battle spriteSheet;
    private AnimCache animFactory;
    /**
     * Number of paintBubble calls since the current bubble text was set.
     */
    private int textTimer;
    public String bubbleText;
    /**
     * Set from the body animation's getCurrentWidth in loadAnimations; name, icons and bars are
     * placed this far above posY, capped at 60.
     */
    public int spriteHeight;

    /**
     * Type and tier are narrowed to byte. No animation is loaded here; that waits for
     * loadAnimations.
     */
    public BattleUnit(int unitId, int type, int tier, String name, boolean flipped) {
        this.unitId = unitId;
        this.type = (byte) type;
        this.tier = (byte) tier;
        this.name = name;
        this.flipped = flipped;
        animFactory = AnimCache.getInstance();
    }

    public final void bindContext(GameEngine gameEngine, Battle battle) {
        gameCanvas = gameEngine;
        spriteSheet = battle;
    }

    /**
     * For type 1, female, variant and weaponLevel must already be set. Example: a male type 1 unit
     * with variant 3 and weaponLevel 1 loads body "btmb3", weapon "btmw3" and "btwait". Ids 100 to
     * 102 load a shared resource under a per-id key "btm<id>", and id 103 reuses "btm48".
     */
    public final void loadAnimations() {
        GraphicsHelper.printLine("batlle unit load ---m_type:" + type + ", m_id  " + unitId);
        if (type == 0) {
            String animName = "btm" + unitId;
            if (unitId == 100) {
                bodyAnim = animFactory.loadAnimation("r_calabash", animName);
            } else if (unitId == 101) {
                bodyAnim = animFactory.loadAnimation("r_wolf", animName);
            } else if (unitId == 102) {
                bodyAnim = animFactory.loadAnimation("r_kylin", animName);
            } else if (unitId == 103) {
                bodyAnim = animFactory.loadAnimation("btm48", "btm48");
            } else {
                bodyAnim = animFactory.loadAnimation(animName, animName);
            }
        } else if (type == 1) {
            String animName;
            String animKey;
            if (!female) {
                animName = "btmb" + variant;
                animKey = "btmb" + variant;
            } else {
                animName = "btfb" + variant;
                animKey = "btfb" + variant;
            }
            bodyAnim = animFactory.loadAnimation(animName, animKey);
            // Units with weaponLevel 0 keep a null weaponAnim, and every weapon draw below checks
            // for that.
            if (weaponLevel > 0) {
                String weaponName;
                if (!female) {
                    weaponName = "btmw" + variant;
                } else {
                    weaponName = "btfw" + variant;
                }
                weaponAnim = animFactory.loadAnimation(weaponName, weaponName);
            }
            waitAnim = animFactory.loadAnimation("btwait", "btwait");
        } else if (type == 2) {
            String animName = "btm" + unitId;
            if (unitId == 100) {
                bodyAnim = animFactory.loadAnimation("r_calabash", animName);
            } else if (unitId == 101) {
                bodyAnim = animFactory.loadAnimation("r_wolf", animName);
            } else if (unitId == 102) {
                bodyAnim = animFactory.loadAnimation("r_kylin", animName);
            } else if (unitId == 103) {
                bodyAnim = animFactory.loadAnimation("btm48", "btm48");
            } else {
                bodyAnim = animFactory.loadAnimation(animName, animName);
            }
        }
        spriteHeight = bodyAnim.getCurrentWidth();
    }

    /**
     * Also resets home, so later restorePos and resetIdle calls return to this point.
     */
    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
        homeX = posX;
        homeY = posY;
    }

    /**
     * resetIdle also snaps the unit back to its home position.
     */
    public final void stopAttack() {
        attacking = false;
        resetIdle();
    }

    /**
     * Restarting the timer gives each new text a full 40 paints.
     */
    public final void showBubble(String text) {
        textTimer = 0;
        bubbleText = text;
    }

    /**
     * Dropping skillEffect makes paintUnit fetch a fresh animation for whatever effectState is set
     * next.
     */
    public final void clearEffect() {
        effectState = 0;
        skillEffect = null;
    }

    public final void paintUnit(Graphics graphics) {
        // Mirror argument for drawAction: by default 2 when not flipped and 0 when flipped. Types
        // 0 and 2 invert this unless unitId is 100 to 102. Example: a type 0 unit with id 5 that
        // is flipped draws with 2.
        int flipOffset = 0;
        if (!flipped) {
            flipOffset = 2;
        }
        if (type == 0 || type == 2) {
            if (unitId != 100 && unitId != 101 && unitId != 102) {
                if (!flipped) {
                    flipOffset = 0;
                } else {
                    flipOffset = 2;
                }
            } else if (flipped) {
                flipOffset = 0;
            } else {
                flipOffset = 2;
            }
        }
        // Each drawing section writes a marker before and after itself.
        GameEngine.debugMessage = "BtUDw";
        // Effect 2 is drawn before the body so it sits underneath; effects 1 and 3 are drawn after
        // it, on top.
        if (effectState == 2) {
            if (skillEffect == null) {
                skillEffect = animFactory.loadAnimation("skill156", "skill156");
            }
            skillEffect.setLoop(true);
            skillEffect.drawAction(graphics, posX, posY, 0);
        }
        switch (state) {
            case 0:
                GameEngine.debugMessage = "BtUDw1";
                // A fainted type 1 unit draws the part of action 6 at index getHeight(6) - 1
                // instead of animating. Fainted units of other types draw nothing in this branch.
                if (fainted) {
                    if (type == 1) {
                        if (bodyAnim != null) {
                            bodyAnim.drawPart(graphics, 6, bodyAnim.getHeight(6) - 1, posX, posY, flipOffset);
                        }
                        paintStatusBar(graphics);
                    }
                } else {
                    if (bodyAnim != null) {
                        // Forces the idle action on every frame while in state 0.
                        bodyAnim.setAction(0);
                        bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                    }
                    if (type == 1 && weaponAnim != null) {
                        weaponAnim.setAction(0);
                        weaponAnim.drawAction(graphics, posX, posY, flipOffset);
                    }
                    paintStatusBar(graphics);
                    GameEngine.debugMessage = "BtUDwst";
                    if (type == 1) {
                        // Lifts the name by one 9-pixel icon row when paintStatusBar drew status
                        // icons.
                        int statusOffset = 0;
                        if (buffCount > 0 || statusBits > 0) {
                            statusOffset = 9;
                        }
                        short nameX = posX;
                        int nameY;
                        // The label's top is posY - min(spriteHeight, 60) - 8 - statusOffset,
                        // minus one font height. Anchor 20 is Graphics.TOP | LEFT. Example: posY
                        // 200, spriteHeight 40, statusOffset 9 and font height 12 give y = 131.
                        if (spriteHeight > 60) {
                            nameY = posY - 60 - 8 - statusOffset;
                        } else {
                            short baseY = posY;
                            nameY = baseY - spriteHeight - 8 - statusOffset;
                        }
                        int nameWidth = GraphicsHelper.stringWidth(name);
                        int textX;
                        // Reserves 14 pixels for the wait icon and centres icon plus name on posX.
                        // Example: posX 100 and nameWidth 30 give textX 78, the icon at 83 and the
                        // text at 92.
                        if (hasWaitIcon) {
                            textX = nameX - (nameWidth + 14) / 2;
                            if (waitAnim != null) {
                                waitAnim.drawAction(graphics, textX + 5, nameY - 2, 0);
                            }
                            textX += 14;
                        } else {
                            textX = nameX - nameWidth / 2;
                        }
                        Role role;
                        // Cyan marks the unit whose id matches the game data's role id; every
                        // other unit is yellow.
                        if ((role = GameEngine.getGameData()).id == unitId) {
                            graphics.setColor(0, 255, 255);
                        } else {
                            graphics.setColor(255, 235, 71);
                        }
                        if (spriteHeight > 60) {
                            graphics.drawString(name, textX, posY - 60 - 8 - statusOffset - GraphicsHelper.fontHeight(), 20);
                        } else {
                            String label = name;
                            short baseY = posY;
                            graphics.drawString(label, textX, baseY - spriteHeight - 8 - statusOffset - GraphicsHelper.fontHeight(), 20);
                        }
                    } else if (type == 2) {
                        int statusOffset = 0;
                        if (buffCount > 0 || statusBits > 0) {
                            statusOffset = 9;
                        }
                        int nameX = posX - GraphicsHelper.stringWidth(name) / 2;
                        Pet equip;
                        // A type 2 name turns cyan only when the equipment in findEquipSlot's slot
                        // exists and its petId equals unitId.
                        if ((equip = GameEngine.getGameData().getEquip(GameEngine.getGameData().findEquipSlot())) != null && equip.petId == unitId) {
                            graphics.setColor(0, 255, 255);
                        } else {
                            graphics.setColor(255, 235, 71);
                        }
                        if (spriteHeight > 60) {
                            graphics.drawString(name, nameX, posY - 60 - 8 - statusOffset - GraphicsHelper.fontHeight(), 20);
                        } else {
                            String label = name;
                            short baseY = posY;
                            graphics.drawString(label, nameX, baseY - spriteHeight - 8 - statusOffset - GraphicsHelper.fontHeight(), 20);
                        }
                    }
                    GameEngine.debugMessage = "BtUDwst#";
                }
                GameEngine.debugMessage = "BtUDw1#";
                break;
            case 1:
                GameEngine.debugMessage = "BtUDw2";
                // When the advance animation finishes, resetAnimState returns the unit to idle
                // without restorePos, so it stays beside the target.
                if (bodyAnim != null) {
                    bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                    if (bodyAnim.isFinished()) {
                        resetAnimState();
                    }
                }
                if (type == 1 && weaponAnim != null) {
                    weaponAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw2#";
                break;
            case 2:
                GameEngine.debugMessage = "BtUDw4";
                if (bodyAnim != null) {
                    // The cast pose is drawn 5 pixels right of posX. State 2 has no finish check,
                    // so it lasts until another action call.
                    bodyAnim.drawAction(graphics, posX + 5, posY, flipOffset);
                }
                if (type == 1 && weaponAnim != null) {
                    weaponAnim.drawAction(graphics, posX + 5, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw4#";
                break;
            case 3:
                GameEngine.debugMessage = "BtUDw6";
                if (bodyAnim != null) {
                    bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                    if (bodyAnim.isFinished()) {
                        resetAnimState();
                    }
                }
                if (type == 1 && weaponAnim != null) {
                    weaponAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw6#";
                break;
            case 4:
                GameEngine.debugMessage = "BtUDw8";
                // The dash state never ends on its own; stopAttack or another action call replaces
                // it.
                if (bodyAnim != null) {
                    bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                if (type == 1 && weaponAnim != null) {
                    weaponAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw8#";
                break;
            case 5:
                GameEngine.debugMessage = "BtUDw7";
                if (bodyAnim != null) {
                    // The defeat action is set again on every frame, and the unit goes back to
                    // idle when it finishes.
                    bodyAnim.setAction(4);
                    bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                    if (bodyAnim.isFinished()) {
                        resetAnimState();
                    }
                }
                if (type == 1 && weaponAnim != null) {
                    weaponAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw7#";
                break;
            case 6:
                GameEngine.debugMessage = "BtUDw5";
                if (bodyAnim != null) {
                    // State 6 never ends here. heal only resets the state when fainted is set.
                    bodyAnim.setAction(6);
                    bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw5#";
                break;
            case 8:
                GameEngine.debugMessage = "BtUDw3";
                // The retreat mirrors the opposite way to the default: 2 when flipped, 0
                // otherwise, for every type.
                flipOffset = 0;
                if (flipped) {
                    flipOffset = 2;
                }
                if (bodyAnim != null) {
                    bodyAnim.drawAction(graphics, posX, posY, flipOffset);
                    if (bodyAnim.isFinished()) {
                        // Position is restored before the state reset, so the unit jumps home on
                        // the frame its retreat ends.
                        restorePos();
                        resetAnimState();
                    }
                }
                if (type == 1 && weaponAnim != null) {
                    weaponAnim.drawAction(graphics, posX, posY, flipOffset);
                }
                GameEngine.debugMessage = "BtUDw3#";
                break;
        }
        if (effectState == 1) {
            if (skillEffect == null) {
                skillEffect = animFactory.getAnimation("skill155", "skill155");
            }
            skillEffect.setLoop(true);
            skillEffect.drawAction(graphics, posX, posY, 0);
        } else if (effectState == 3) {
            if (skillEffect == null) {
                skillEffect = animFactory.getAnimation("skill157", "skill157");
            }
            skillEffect.setLoop(true);
            skillEffect.drawAction(graphics, posX, posY, 0);
        }
        GameEngine.debugMessage = "BtUDw#";
    }

    /**
     * Paint after paintUnit to keep the bubble on top. The timer only advances while the bubble is
     * painted.
     */
    public final void paintBubble(Graphics graphics) {
        if (bubbleText == null) {
            return;
        }
        GameEngine.debugMessage = "BtUDwCt";
        int lines = 1;
        int bubbleWidth;
        // Width is the text width plus 2. Anything wider than 120 is capped at 120 and given two
        // lines.
        if ((bubbleWidth = GraphicsHelper.stringWidth(bubbleText) + 2) > 120) {
            lines = 2;
            bubbleWidth = 120;
        }
        int bubbleX;
        // The box is clamped to the 0 to 240 pixel screen width, so a wide bubble near an edge is
        // shifted rather than cut.
        if ((bubbleX = posX - bubbleWidth / 2) < 0) {
            bubbleX = 0;
        }
        if (bubbleX + bubbleWidth > 240) {
            bubbleX = 240 - bubbleWidth;
        }
        int bubbleHeight = (GraphicsHelper.fontHeight() + 2) * lines;
        // Example: font height 12 and two lines give height 28 and bubbleY = posY - 60 - 14 - 10,
        // which is posY - 84.
        int bubbleY = posY - 60 - (lines - 1) * (GraphicsHelper.fontHeight() + 2);
        bubbleY -= 10;
        graphics.setColor(0);
        graphics.drawRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
        graphics.setColor(16777215);
        graphics.fillRect(bubbleX + 1, bubbleY + 1, bubbleWidth - 1, bubbleHeight - 1);
        // Draws a 5×3 tail from the background image just below the box, pointing at posX.
        GraphicsHelper.drawImageRegion(graphics, GameEngine.backgroundImage, 36, 29, 5, 3, posX - 2, bubbleY + lines * (GraphicsHelper.fontHeight() + 2));
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, bubbleText, bubbleX + 2, bubbleY + 1, 120, 0, 0);
        textTimer++;
        if (textTimer == 40) {
            bubbleText = null;
            textTimer = 0;
        }
        GameEngine.debugMessage = "BtUDwCt#";
    }

    /**
     * The icon row and bars sit above the unit at posY - min(spriteHeight, 60), and the bars move
     * up 9 more pixels when icons are shown. statusBits is a byte, so a value with bit 7 set is
     * negative and fails the > 0 test.
     */
    private void paintStatusBar(Graphics graphics) {
        int topOffset = 0;
        if (buffCount > 0 || statusBits > 0) {
            // Counts the buff icon plus each of status bits 0 to 4 to centre the row. Example:
            // buffCount 2 and statusBits 5 give 3 icons, starting at posX - 13.
            int flagCount = 0;
            if (buffCount > 0) {
                flagCount++;
            }
            if ((statusBits & 1) == 1) {
                flagCount++;
            }
            if ((statusBits & 2) == 2) {
                flagCount++;
            }
            if ((statusBits & 4) == 4) {
                flagCount++;
            }
            if ((statusBits & 8) == 8) {
                flagCount++;
            }
            if ((statusBits & 16) == 16) {
                flagCount++;
            }
            int iconX = posX - flagCount * 9 / 2;
            int iconY;
            if (spriteHeight > 60) {
                iconY = posY - 60 - 9;
            } else {
                short baseY = posY;
                iconY = baseY - spriteHeight - 9;
            }
            if (buffCount > 0) {
                // The buff icon comes from column (buffCount - 1) * 9 of stateImage. Status bit i
                // uses column 45 + i * 9.
                GraphicsHelper.drawImageRegion(graphics, spriteSheet.stateImage, (buffCount - 1) * 9, 0, 9, 9, iconX, iconY);
                iconX += 9;
            }
            int flagBit = 1;
            for (int flagIndex = 0; flagIndex < 5; flagIndex++) {
                if ((statusBits & flagBit) == flagBit) {
                    GraphicsHelper.drawImageRegion(graphics, spriteSheet.stateImage, 45 + flagIndex * 9, 0, 9, 9, iconX, iconY);
                    iconX += 9;
                }
                flagBit <<= 1;
            }
            topOffset = 9;
        }
        // Level icon at posX - 18, then displayValue, then bars moved right 5 pixels per digit.
        // Example: displayValue 42 puts the bars at posX + 2.
        int barX = posX - 18;
        int barY;
        if (spriteHeight > 60) {
            barY = posY - 60 - 8 - topOffset;
        } else {
            short baseY = posY;
            barY = baseY - spriteHeight - 8 - topOffset;
        }
        GraphicsHelper.drawImageRegion(graphics, GameEngine.backgroundImage, 55, 20, 9, 7, barX, barY);
        barX += 10;
        spriteSheet.drawNumber(graphics, 0, barX, barY, displayValue);
        barX += 5;
        if (displayValue > 99) {
            barX += 10;
        } else if (displayValue > 9) {
            barX += 5;
        }
        GraphicsHelper.drawImageRegion(graphics, GameEngine.backgroundImage, 0, 28, 18, 3, barX, barY);
        int hpFill;
        // The fill is scaled to 16 pixels. Example: hp 30 and maxHp 120 give 4. When maxHp is 0
        // and hp is 0, the full-bar branch is taken, so no division happens.
        if (hp >= maxHp) {
            hpFill = 16;
        } else {
            hpFill = (hp << 4) / maxHp;
        }
        GraphicsHelper.drawImageRegion(graphics, GameEngine.backgroundImage, 19, 29, hpFill, 1, barX + 1, barY + 1);
        barY += 4;
        // Only flipped units show the MP bar, 4 pixels below the HP bar.
        if (flipped) {
            GraphicsHelper.drawImageRegion(graphics, GameEngine.backgroundImage, 0, 32, 18, 3, barX, barY);
            int mpFill;
            if (mp >= maxMp) {
                mpFill = 16;
            } else {
                mpFill = (mp << 4) / maxMp;
            }
            GraphicsHelper.drawImageRegion(graphics, GameEngine.backgroundImage, 19, 33, mpFill, 1, barX + 1, barY + 1);
        }
    }

    /**
     * Caps hp at maxHp. A fainted unit is revived and its body returns to looping idle.
     */
    public final void heal(int amount) {
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (fainted) {
            fainted = false;
            resetAnimState();
        }
    }

    public final void addRage(int amount) {
        mp += amount;
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Only an overshoot changes state. Example: hp 10 and damage 10 leave hp 0 with the state
     * unchanged, while damage 11 also sets state 6 and action 6.
     */
    public final void takeDamage(int amount) {
        hp -= amount;
        if (hp < 0) {
            hp = 0;
            attacking = false;
            state = 6;
            if (bodyAnim != null) {
                bodyAnim.setAction(6);
            }
        }
    }

    public final void reduceRage(int amount) {
        mp -= amount;
        if (mp < 0) {
            mp = 0;
        }
    }

    /**
     * fainted is set only when hp is exactly 0, which is where takeDamage clamps it.
     */
    public final void markFainted() {
        if (hp == 0) {
            fainted = true;
        }
    }

    /**
     * Ignored when the unit is already away from home, so repeated moves don't stack.
     */
    private void moveTo(int x, int y) {
        if (homeX == posX) {
            posX = (short) x;
            posY = (short) y;
        }
    }

    private void restorePos() {
        posX = homeX;
        posY = homeY;
    }

    public final void advanceToTarget() {
        BattleUnit target;
        // The target is the unit whose id is in roster.pixelData[0]. Example: a target at x 150
        // that is not flipped, approached by a flipped unit, puts the attacker at 190; a same-side
        // target would give 130.
        int targetX = (target = spriteSheet.findUnitById(roster.pixelData[0])).posX;
        short targetY = target.posY;
        if (target.flipped) {
            if (target.flipped == flipped) {
                targetX += 20;
            } else {
                targetX -= 40;
            }
        } else if (target.flipped == flipped) {
            targetX -= 20;
        } else {
            targetX += 40;
        }
        moveTo(targetX, targetY);
        state = 1;
        if (bodyAnim != null) {
            bodyAnim.setAction(1);
            // The body plays action 1 once from its first frame at the new spot, because moveTo
            // moves instantly.
            bodyAnim.restartAction();
            bodyAnim.setLoop(false);
        }
        if (type == 1 && weaponAnim != null) {
            weaponAnim.setAction(1);
            weaponAnim.restartAction();
            weaponAnim.setLoop(false);
        }
    }

    /**
     * Places the unit 20 pixels from the target on the side given by the target's flip. paintUnit
     * brings it home when action 1 ends. bodyAnim must be loaded, because it is used without a
     * null check.
     */
    public final void startRetreat() {
        BattleUnit target;
        int targetX = (target = spriteSheet.findUnitById(roster.pixelData[0])).posX;
        short targetY = target.posY;
        if (target.flipped) {
            targetX += 20;
        } else {
            targetX -= 20;
        }
        moveTo(targetX, targetY);
        state = 8;
        bodyAnim.setAction(1);
        bodyAnim.restartAction();
        bodyAnim.setLoop(false);
        if (type == 1 && weaponAnim != null) {
            weaponAnim.setAction(1);
            weaponAnim.restartAction();
            weaponAnim.setLoop(false);
        }
    }

    /**
     * index is a unit id passed to findUnitById. This moves the unit 10 pixels off that unit only
     * while it is at home, without changing state.
     */
    public final void nudgeBack(int index) {
        BattleUnit target;
        int targetX = (target = spriteSheet.findUnitById(index)).posX;
        short targetY = target.posY;
        if (target.flipped) {
            targetX -= 10;
        } else {
            targetX += 10;
        }
        moveTo(targetX, targetY);
    }

    /**
     * The body action is switched without restartAction or setLoop, and requires a loaded
     * bodyAnim.
     */
    public final void startCast() {
        state = 2;
        bodyAnim.setAction(1);
        if (type == 1 && weaponAnim != null) {
            weaponAnim.setAction(1);
        }
    }

    /**
     * Only type 1 units have a guard pose; other types ignore the call.
     */
    public final void startGuard() {
        if (type == 1) {
            state = 3;
            bodyAnim.setAction(2);
            bodyAnim.restartAction();
            bodyAnim.setLoop(false);
            if (weaponAnim != null) {
                weaponAnim.setAction(2);
                weaponAnim.restartAction();
                weaponAnim.setLoop(false);
            }
        }
    }

    /**
     * attacking stays true until stopAttack or takeDamage clears it. The body action is not
     * restarted here, but the weapon action is.
     */
    public final void startDash() {
        attacking = true;
        state = 4;
        if (bodyAnim != null) {
            bodyAnim.setAction(3);
            bodyAnim.setLoop(false);
        }
        if (type == 1 && weaponAnim != null) {
            weaponAnim.setAction(3);
            weaponAnim.restartAction();
            weaponAnim.setLoop(false);
        }
    }

    /**
     * Plays action 5 once on body and weapon while leaving the state code at 0.
     */
    public final void startVictory() {
        state = 0;
        bodyAnim.setAction(5);
        bodyAnim.restartAction();
        bodyAnim.setLoop(false);
        if (type == 1 && weaponAnim != null) {
            weaponAnim.setAction(5);
            weaponAnim.restartAction();
            weaponAnim.setLoop(false);
        }
    }

    /**
     * Unlike resetAnimState, this also restores the home position and resets the weapon animation.
     */
    public final void resetIdle() {
        restorePos();
        state = 0;
        if (bodyAnim != null) {
            bodyAnim.setAction(0);
            bodyAnim.setLoop(true);
            bodyAnim.resetAll();
        }
        if (type == 1 && weaponAnim != null) {
            weaponAnim.resetAll();
        }
    }

    /**
     * Touches only the body animation and leaves position and weaponAnim as they are. bodyAnim
     * must be non-null.
     */
    private void resetAnimState() {
        state = 0;
        bodyAnim.setAction(0);
        bodyAnim.setLoop(true);
    }

    /**
     * The body is restarted at action 4 without setLoop(false). paintUnit ends state 5 once the
     * body reports finished.
     */
    public final void startDefeat() {
        state = 5;
        if (bodyAnim != null) {
            bodyAnim.setAction(4);
            bodyAnim.restartAction();
        }
        if (type == 1 && weaponAnim != null) {
            weaponAnim.setAction(4);
            weaponAnim.restartAction();
            weaponAnim.setLoop(false);
        }
    }
}
