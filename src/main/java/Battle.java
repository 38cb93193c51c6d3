import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {
    private GameEngine game;
    /**
     * Six enemy positions; timeline events address entry i as slot i + 6. Entries are set to null
     * when a unit flees, is caught, is removed, or is flagged reservedG at round end, so every
     * reader checks for null before use.
     */
    private BattleUnit[] enemyUnits = new BattleUnit[6];
    /**
     * Player-side positions 0–5. targetSlot names the player's own character and targetSlot + 1
     * its pet, and findPartnerSlot pairs each type-1 unit with the entry after it.
     */
    private BattleUnit[] myUnits = new BattleUnit[6];
    /**
     * Scene code from the constructor. Scene 24 shortens the command countdown to 10 seconds and
     * forbids items, scenes 2 and 3 forbid some item types, and scenes 1 and 5 enable the reward
     * message after a win.
     */
    private byte sceneId;
    /**
     * 1 after a won result packet, 0 after a lost one; the result screen in state 7 picks the win
     * or lose banner from it.
     */
    private byte battleResult;
    /**
     * Set by result packets, by cancelling a spectated battle, or by the player's own unit
     * disappearing; beginAction checks it before opening a command phase and moves to state 7
     * instead.
     */
    private boolean battleEnded;
    /**
     * Main state: 0 entry wipe, 1 stepwise loading, 2 waiting to open commands, 3 command input, 4
     * short pause between actions, 5 waiting after commands were sent, 6 playing an action
     * timeline, 7 result screen.
     */
    private byte state;
    /**
     * Command sub-screen while state is 3: 1 menu bar, 2 enemy target picker, 3 item panel, 4
     * own-side target picker, 5 character skill list, 6 pet list, 7 pet skill list.
     */
    private byte subState;
    /**
     * Counts updateBattle calls since the last reset. Timeline events fire when their tick equals
     * it, and drawing uses its parity to make markers bob by one pixel.
     */
    private int stateTick;
    /**
     * Set when a command phase opens; the on-screen countdown is measured from it.
     */
    private long startTime;
    /**
     * Time the last action batch finished parsing; beginAction waits 3000 ms after it before
     * opening commands.
     */
    private long lastTickTime;
    /**
     * Highlighted row in the list sub-screens, or -1 when a list is empty. listTop is the first of
     * the six visible rows, and the stepping code scrolls listTop so the cursor stays within
     * listTop to listTop + 5.
     */
    private byte cursor;
    /**
     * Index into menuOptions, not an option value; setMenuCursor turns an option value into this
     * index.
     */
    private byte menuCursor;
    /**
     * Array index of the highlighted target: into enemyUnits in sub-state 2 and into myUnits in
     * sub-state 4.
     */
    private byte unitCursor;
    private byte listTop;
    /**
     * While true, a modal message box is drawn and command input does nothing except dismiss it.
     */
    private boolean showMessage;
    private String messageText;
    /**
     * True while the player character's command is chosen, false while the pet's is; queueAction
     * uses it to decide which unit's reservedA, reservedB and reservedC receive the choice.
     */
    private boolean playerTurn;
    /**
     * Whether sendTimedRequestReset has gone out for the current command phase; under auto battle,
     * state 3 sends it once on the first tick.
     */
    private boolean autoStarted;
    /**
     * An enter-battle packet held back until this battle ends; state 7 passes it to
     * handleEnterPacket and clears it.
     */
    public byte[] pendingPacket;
    private Image menuImage;
    private Image infoImage;
    public Image stateImage;
    /**
     * Effect animations shared for the whole battle. Effect kinds 2, 3, 5, 6 and 7 each draw one
     * of these instances and restart it when it finishes; releaseEffects drops them.
     */
    private Animation2 healEffect;
    private Animation2 hitEffect;
    private Animation2 hitFlashEffect;
    private Animation2 callEffect;
    private Animation2 catchEffect;
    private Animation2 castEffect;
    private Animation2 dieEffect;
    /**
     * Item panel for sub-state 3, created on first use and reused afterwards.
     */
    private ItemPanel skillPicker;
    private Image numberImage;
    private Image resultImage;
    /**
     * Timeline slot (0–5 own, 6–11 enemy) of the unit whose action is playing. Effect callbacks
     * such as summon, catch and applySkillStatus read it after the action was built.
     */
    private byte actorSlot;
    /**
     * myUnits index of the player's own character, found in parseUnitList; the pet is looked up at
     * targetSlot + 1.
     */
    private byte targetSlot;
    /**
     * When positive, findFirstAliveEnemy prefers enemyUnits[lastSlot - 1]; the constructor sets it
     * to -1.
     */
    private byte lastSlot;
    /**
     * Command kind and argument carried from the sub-screen that chose them to the target picker,
     * which passes both on to queueAction.
     */
    private byte actionKind;
    private int actionArg;
    /**
     * Option values of the visible menu bar, menuCount of them. Each value also selects the icon
     * column in menuImage, at source x 20 * value.
     */
    private byte[] menuOptions = new byte[11];
    private byte menuCount;
    private String tipText;
    private byte tipTimer;
    /**
     * Actions of the current round from parseBattleData, consumed from the front by dequeueAction.
     * pendingCount can be smaller than the array length when parsing stopped early.
     */
    private SpriteData[] pendingActions;
    private byte pendingCount;
    /**
     * Timeline of the playing action in 40 reusable Spec entries: x is the event code, y the tick
     * it fires on, type the timeline slot, and value and z the arguments. The queue helpers do not
     * check the bound, so one action's timeline must stay under 40 events.
     */
    private Spec[] events;
    private byte eventCount;
    /**
     * First event the scan has not yet passed; runQueuedEvents resumes from here each tick.
     */
    private byte eventIndex;
    /**
     * Up to 10 on-screen effects (numbers, animations, messages) that state 6 draws and advances;
     * adds beyond ten are dropped.
     */
    private ActionSlot[] effects = new ActionSlot[10];
    private byte effectCount;
    /**
     * Up to three skill animations drawn before the units so that they appear behind them; skill
     * 156 is the only code routed here.
     */
    private ActionSlot[] summonEffects = new ActionSlot[3];
    private byte summonCount;
    /**
     * Scratch digits for number drawing, least significant digit first; ten entries are enough for
     * any non-negative int.
     */
    private byte[] digitBuffer = new byte[10];
    /**
     * Menu positions the tutorial highlights for the player and for the pet, -1 for none; setGuide
     * fills them through guideSlot.
     */
    private int guideMe = -1;
    private int guidePet = -1;
    /**
     * Item id bound into the item panel for the tutorial. After an item is chosen, any value other
     * than -1 moves the tutorial to hint 2.
     */
    private int chosenItem = 0;
    private boolean guideActive = false;
    /**
     * Index into guideTexts of the tutorial bubble, or -1 for none; drawGuideHint draws nothing
     * while it is negative.
     */
    private int guideHint = -1;
    /**
     * Tutorial prompts indexed by guideHint, from 0 to 10.
     */
    private static String[] guideTexts = {"按1键打开背包", "选中道具后按OK键使用", "选择对象进行加血", "按0键进行攻击", "选择攻击对象", "按2键选择战斗技能", "选择攻击对象", "按0键进行攻击", "选择攻击对象", "按9键自动进行之前的操作", "按9键取消自动"};

    /**
     * Starts in state 1, so the first updateBattle calls load assets step by step. The events
     * array is allocated here, but its Spec entries are created lazily by the queue helpers.
     */
    public Battle(GameEngine game, int sceneId, int cameraX) {
        this.game = game;
        this.stateTick = 0;
        this.lastSlot = (byte) -1;
        this.state = (byte) 1;
        this.sceneId = (byte) sceneId;
        this.battleEnded = false;
        this.pendingCount = (byte) 0;
        this.events = new Spec[40];
        System.currentTimeMillis();
    }

    /**
     * Loads sprite animations for every unit present. Units placed later through summonLinked or
     * executeSummon load their own animations when they are placed.
     */
    private void loadBattleUnits() {
        GraphicsHelper.printLine("battle loadBattleUnit = ");
        for (int i = 0; i < 6; i++) {
            if (this.myUnits[i] != null) {
                this.myUnits[i].loadAnimations();
            }
        }
        for (int i2 = 0; i2 < 6; i2++) {
            if (this.enemyUnits[i2] != null) {
                this.enemyUnits[i2].loadAnimations();
            }
        }
    }

    /**
     * Releases the seven shared animations and sets them to null. Effect kinds 2, 3, 5, 6 and 7
     * check for null and then skip drawing, while event 14 calls copyAnimation on healEffect
     * directly, so these must be loaded again before any later playback.
     */
    public final void releaseEffects() {
        if (this.hitFlashEffect != null) {
            this.hitFlashEffect.release();
            this.hitFlashEffect = null;
        }
        if (this.healEffect != null) {
            this.healEffect.release();
            this.healEffect = null;
        }
        if (this.callEffect != null) {
            this.callEffect.release();
            this.callEffect = null;
        }
        if (this.hitEffect != null) {
            this.hitEffect.release();
            this.hitEffect = null;
        }
        if (this.catchEffect != null) {
            this.catchEffect.release();
            this.catchEffect = null;
        }
        if (this.castEffect != null) {
            this.castEffect.release();
            this.castEffect = null;
        }
        if (this.dieEffect != null) {
            this.dieEffect.release();
            this.dieEffect = null;
        }
    }

    /**
     * Draws a number with 5x7 digit glyphs cut from GameEngine.backgroundImage at source x digit *
     * 5, row 20. Digits are collected least significant first and drawn in reverse: 305 fills
     * digitBuffer with 5, 0, 3 and draws 3, 0, 5, moving 5 pixels right each time. The sign of a
     * negative number is dropped.
     */
    public final void drawNumber(Graphics g, int imgId, int x, int y, int number) {
        int v = number;
        int count = 0;
        if (number < 0) {
            v = -number;
        }
        while (v > 0) {
            int digit = v % 10;
            this.digitBuffer[count++] = (byte) digit;
            v /= 10;
        }
        // The loop above collects nothing for zero, so a single 0 digit is forced.
        if (number == 0) {
            count = 1;
            this.digitBuffer[0] = 0;
        }
        for (int i2 = count - 1; i2 >= 0; i2--) {
            GraphicsHelper.drawImageRegion(g, GameEngine.backgroundImage, this.digitBuffer[i2] * 5, 20, 5, 7, x, y);
            x += 5;
        }
    }

    /**
     * Draws the bottom bar in one of three layouts: three fixed icons while spectating, the same
     * three places when the menu holds a single option (auto battle, or after commands were sent),
     * or the full option row with its cursor. The fixed icons sit at x 173, 194 and 215, where
     * handleInput tests touches for the mail screen, for stopping spectating or auto battle, and
     * for the save menu.
     */
    private void drawCommandBar(Graphics g, boolean canCancel) {
        GameEngine.debugMessage = "BtDwUI";
        if (canCancel) {
            int x = 173;
            // The first two icons come from menuImage columns 229 and 249; the third uses column
            // 200 and is pinned at x 215.
            for (int i = 0; i < 3; i++) {
                if (i < 2) {
                    GraphicsHelper.drawImageRegion(g, this.menuImage, 229 + (i * 20), 0, 20, 20, x, 283);
                } else {
                    GraphicsHelper.drawImageRegion(g, this.menuImage, 200, 0, 20, 20, 215, 283);
                }
                x += 21;
            }
        } else if (this.menuCount == 1) {
            int x2 = 173;
            for (int i2 = 0; i2 < 3; i2++) {
                if (i2 == 0) {
                    GraphicsHelper.drawImageRegion(g, this.menuImage, 229, 0, 20, 20, x2, 283);
                } else {
                    GraphicsHelper.drawImageRegion(g, this.menuImage, (i2 + 8) * 20, 0, 20, 20, x2, 283);
                }
                // Tutorial hint 10 frames the middle icon, the one that switches auto battle off.
                // Like the other guide marks, it shows only while the player's hp is above 1.
                if (GameEngine.getGameData().hp > 1 && this.guideActive && this.guideHint == 10 && i2 == 1) {
                    g.setColor(64256);
                    g.drawRect(x2 - 2, 281, 22, 22);
                    drawGuideHint(g, x2 + 10, 267, true);
                    this.game.drawIcon(g, x2 + 10, 283);
                }
                x2 += 21;
            }
        } else {
            int x3 = 5;
            for (int i3 = 0; i3 < this.menuCount; i3++) {
                // The selected icon is raised 6 pixels (277 instead of 283); handleInput tests
                // touches on the same raised box.
                int y = i3 == this.menuCursor ? 277 : 283;
                GraphicsHelper.drawImageRegion(g, this.menuImage, 20 * this.menuOptions[i3], 0, 20, 20, x3, y);
                if (GameEngine.getGameData().hp > 1) {
                    // The player's guide mark shows only while the player chooses on the menu
                    // sub-screen, the pet's only while the pet chooses. A guideMe of 9 anchors the
                    // hint box to the icon; any other position pins the box to the left edge.
                    if (i3 == this.guideMe && this.playerTurn && this.state == 3 && this.subState == 1) {
                        g.setColor(64256);
                        g.drawRect(x3 - 2, y - 2, 22, 22);
                        drawGuideHint(g, this.guideMe == 9 ? x3 + 10 : 0, y - 16, this.guideMe == 9);
                        this.game.drawIcon(g, x3 + 10, y);
                    }
                    if (i3 == this.guidePet && !this.playerTurn && this.state == 3 && this.subState == 1) {
                        g.setColor(64256);
                        g.drawRect(x3 - 1, y - 1, 21, 21);
                        drawGuideHint(g, 0, y - 16, false);
                        this.game.drawIcon(g, x3 + 10, y);
                    }
                }
                x3 += 21;
            }
            // Arrows above and below the selected icon shift by stateTick % 2 in opposite
            // directions, so they pulse one pixel apart each tick.
            GraphicsHelper.drawImageRegion(g, this.menuImage, 221, 9, 7, 5, 10 + (this.menuCursor * 21), 287 - (this.stateTick % 2) - 16);
            GraphicsHelper.drawImageRegion(g, this.menuImage, 221, 15, 7, 5, 10 + (this.menuCursor * 21), 314 + (this.stateTick % 2) - 16);
        }
        GameEngine.debugMessage = "BtDwUI#";
    }

    /**
     * Draws the world through the engine, then tiles logoImage down the left edge in 15 rows 22
     * pixels apart. That covers 330 pixels, more than the 320-pixel height. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    private void drawBackground(Graphics g) {
        this.game.drawAll(g);
        if (GameEngine.logoImage != null) {
            for (int i = 0; i < 15; i++) {
                g.drawImage(GameEngine.logoImage, 0, i * 22, 20);
            }
        }
    }

    /**
     * Runs from state 4 after the pause. It plays the next pending action if one can be popped;
     * otherwise it closes the round and returns to state 2 for new commands.
     */
    private void advanceTurn() {
        if (!dequeueAction()) {
            endRoundTurn();
        } else {
            beginMove();
        }
    }

    /**
     * Queues a bouncing number (effect kind 1) at a unit's position. level is the animation frame
     * and timeout holds the number to show; with ten effects already active, the number is
     * dropped.
     */
    private void addHitEffect(int x, int y, int num) {
        if (this.effectCount >= 10) {
            return;
        }
        // ActionSlot objects are reused across moves because beginMove only resets effectCount, so
        // each add overwrites the fields its kind reads.
        if (this.effects[this.effectCount] == null) {
            this.effects[this.effectCount] = new ActionSlot(this);
        }
        this.effects[this.effectCount].kind = (byte) 1;
        this.effects[this.effectCount].x = (short) x;
        this.effects[this.effectCount].y = (short) y;
        this.effects[this.effectCount].level = (byte) 0;
        this.effects[this.effectCount].timeout = num;
        this.effectCount = (byte) (this.effectCount + 1);
    }

    /**
     * Queues a centred text line (effect kind 4); state 6 draws it at y 100 until its level
     * counter reaches 20.
     */
    private void addMessageEffect(String text) {
        if (this.effectCount >= 10) {
            return;
        }
        if (this.effects[this.effectCount] == null) {
            this.effects[this.effectCount] = new ActionSlot(this);
        }
        this.effects[this.effectCount].kind = (byte) 4;
        this.effects[this.effectCount].label = text;
        this.effectCount = (byte) (this.effectCount + 1);
    }

    /**
     * Queues the cast animation (effect kind 7) at a point; state 6 removes it when castEffect
     * reports finished.
     */
    private void addFlashEffect(int x, int y) {
        if (this.effectCount >= 10) {
            return;
        }
        if (this.effects[this.effectCount] == null) {
            this.effects[this.effectCount] = new ActionSlot(this);
        }
        this.effects[this.effectCount].kind = (byte) 7;
        this.effects[this.effectCount].x = (short) x;
        this.effects[this.effectCount].y = (short) y;
        this.effectCount = (byte) (this.effectCount + 1);
    }

    /**
     * Picks a skill animation resource by code range: below 50 a resource per code, 50–99 one of
     * five status animations, 100–149 one of five assist animations, and 150 and up a resource per
     * code again. Codes below 150 load only when GameScreen.debugFlagC is set and otherwise return
     * null; state 6 neither draws nor removes an effect whose animation is null. A returned
     * animation is set not to loop, so that isFinished can end its effect.
     */
    private static Animation2 loadSkillAnimation(int skillType) {
        GraphicsHelper.printLine("battle loadSkillAnim -- ");
        Animation2 anim = null;
        if (skillType < 50) {
            if (GameScreen.debugFlagC) {
                String res = new StringBuffer().append("skill").append(skillType).toString();
                anim = AnimCache.getInstance().loadAnimation(res, res);
                anim.restartAction();
            }
        } else if (skillType < 100) {
            if (GameScreen.debugFlagC) {
                // Status sub-ranges: 50–54, 55–58, 59–62 and 63–66 each get one animation, and
                // 67–99 share the last one.
                if (skillType < 55) {
                    anim = AnimCache.getInstance().loadAnimation("forget", "forget");
                } else if (skillType < 59) {
                    anim = AnimCache.getInstance().loadAnimation("poison", "poison");
                } else if (skillType < 63) {
                    anim = AnimCache.getInstance().loadAnimation("chaos", "chaos");
                } else if (skillType < 67) {
                    anim = AnimCache.getInstance().loadAnimation("sleep", "sleep");
                } else {
                    anim = AnimCache.getInstance().loadAnimation("stone", "stone");
                }
            }
        } else if (skillType < 150) {
            if (GameScreen.debugFlagC) {
                String res2 = "";
                // 100–104, 105–108, 109–112, 113–116 and 117–120 map to assist1 through assist5;
                // code 121 reuses assist3.
                if (skillType < 105) {
                    res2 = "assist1";
                } else if (skillType < 109) {
                    res2 = "assist2";
                } else if (skillType < 113) {
                    res2 = "assist3";
                } else if (skillType < 117) {
                    res2 = "assist4";
                } else if (skillType < 121) {
                    res2 = "assist5";
                } else if (skillType == 121) {
                    res2 = "assist3";
                }
                anim = AnimCache.getInstance().loadAnimation(res2, res2);
            }
        } else {
            String res3 = new StringBuffer().append("skill").append(skillType).toString();
            // Codes 155 and 157 are fetched with getAnimation and every other code with
            // loadAnimation; in both cases the result is restarted from its first frame.
            if (skillType == 155 || skillType == 157) {
                anim = AnimCache.getInstance().getAnimation(res3, res3);
            } else {
                anim = AnimCache.getInstance().loadAnimation(res3, res3);
            }
            anim.restartAction();
        }
        if (anim != null) {
            anim.setLoop(false);
        }
        return anim;
    }

    /**
     * Removes one effect and shifts the later ones down a place, keeping effects[0..effectCount-1]
     * packed. The draw loop walks from the end, so this shift only moves entries it has already
     * visited.
     */
    private void removeEffect(int index) {
        this.effects[index] = null;
        for (int i = index; i < this.effectCount - 1; i++) {
            this.effects[i] = this.effects[i + 1];
        }
        this.effects[this.effectCount - 1] = null;
        this.effectCount = (byte) (this.effectCount - 1);
    }

    /**
     * Fires each timeline event whose tick equals stateTick, starting at eventIndex. The scan
     * stops at the first event with a later tick and saves its index, so events fire only in array
     * order; an event whose tick has already passed when the scan reaches it is passed over
     * without firing. Events address units by timeline slot (0–5 myUnits, 6–11 enemyUnits) and
     * skip missing units, and most of them add a visual effect at the unit's position.
     */
    private void runQueuedEvents() {
        // x and y persist across events: when the addressed unit is missing, the effect is placed
        // at the last position found, or at -1, -1 if there was none.
        int x = -1;
        int y = -1;
        String msg = "";
        for (int i = this.eventIndex; i < this.eventCount; i++) {
            if (this.events[i] != null) {
                if (this.events[i].y == this.stateTick) {
                    // Code 0 is the closing wait the move builders queue last. It ends playback,
                    // settles fainting on every unit, removes fainted type-2 units (the type given
                    // to called units), and enters state 4 with stateTick 0, so advanceTurn runs
                    // on the second following tick.
                    if (this.events[i].x == 0) {
                        this.stateTick = 0;
                        for (int k = 0; k < 6; k++) {
                            if (this.myUnits[k] != null) {
                                this.myUnits[k].markFainted();
                                this.myUnits[k].resetIdle();
                                if (this.myUnits[k].fainted && this.myUnits[k].type == 2) {
                                    removeUnit(true, k);
                                }
                            }
                        }
                        for (int k2 = 0; k2 < 6; k2++) {
                            if (this.enemyUnits[k2] != null) {
                                this.enemyUnits[k2].markFainted();
                                this.enemyUnits[k2].resetIdle();
                                if (this.enemyUnits[k2].fainted && this.enemyUnits[k2].type == 2) {
                                    removeUnit(false, k2);
                                }
                            }
                        }
                        this.state = (byte) 4;
                        // Units still flagged attacking are given startDash after the reset.
                        for (int k3 = 0; k3 < 6; k3++) {
                            if (this.myUnits[k3] != null && this.myUnits[k3].attacking) {
                                this.myUnits[k3].startDash();
                            }
                        }
                        for (int k4 = 0; k4 < 6; k4++) {
                            if (this.enemyUnits[k4] != null && this.enemyUnits[k4].attacking) {
                                this.enemyUnits[k4].startDash();
                            }
                        }
                        return;
                    }
                    // Code 1 moves the unit toward its target; queueStep and the skill-201 path
                    // queue it.
                    if (this.events[i].x == 1) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].advanceToTarget();
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].advanceToTarget();
                        }
                    } else if (this.events[i].x == 20) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].startRetreat();
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].startRetreat();
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                        }
                        addFlashEffect(x, y);
                    } else if (this.events[i].x == 2) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                                this.myUnits[this.events[i].type].takeDamage(this.events[i].value);
                                if (this.myUnits[this.events[i].type].buffCount == 4) {
                                    this.myUnits[this.events[i].type].buffCount = 0;
                                }
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                            this.enemyUnits[this.events[i].type - 6].takeDamage(this.events[i].value);
                            if (this.enemyUnits[this.events[i].type - 6].buffCount == 4) {
                                this.enemyUnits[this.events[i].type - 6].buffCount = 0;
                            }
                        }
                        addHitEffect(x, y, this.events[i].value);
                    } else if (this.events[i].x == 3) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].startCast();
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].startCast();
                        }
                    } else if (this.events[i].x == 4) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                        }
                        addFlashEffect(x, y);
                    } else if (this.events[i].x == 21) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                                this.myUnits[this.events[i].type].startGuard();
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                            this.enemyUnits[this.events[i].type - 6].startGuard();
                        }
                    } else if (this.events[i].x == 5) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].startDash();
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].startDash();
                        }
                    } else if (this.events[i].x == 6) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY - (this.myUnits[this.events[i].type].spriteHeight / 2);
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY - (this.enemyUnits[this.events[i].type - 6].spriteHeight / 2);
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 2;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 7) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY - (this.myUnits[this.events[i].type].spriteHeight / 2);
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY - (this.enemyUnits[this.events[i].type - 6].spriteHeight / 2);
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 3;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 8) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                if (this.myUnits[this.events[i].type].roster.height == 1) {
                                    msg = new StringBuffer().append(this.myUnits[this.events[i].type].name).append("逃跑").toString();
                                    this.myUnits[this.events[i].type] = null;
                                    if (this.events[i].type % 2 == 0) {
                                        this.myUnits[this.events[i].type + 1] = null;
                                    }
                                } else {
                                    msg = "逃跑失败";
                                }
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            if (this.enemyUnits[this.events[i].type - 6].roster.height == 1) {
                                msg = new StringBuffer().append(this.enemyUnits[this.events[i].type - 6].name).append("逃跑").toString();
                                this.enemyUnits[this.events[i].type - 6] = null;
                                if ((this.events[i].type - 6) % 2 == 0) {
                                    this.enemyUnits[(this.events[i].type - 6) + 1] = null;
                                }
                            } else {
                                msg = "逃跑失败";
                            }
                        }
                        addMessageEffect(msg);
                    } else if (this.events[i].x == 9) {
                        // Code 9 shows the call circle at a fixed point on the slot's row: x 163
                        // on the own side and 78 on the enemy side, y 99 for slot 0 or 6, 176 for
                        // slot 2 or 8, and 256 otherwise. That is where the partner position of
                        // that row stands in createUnit's layout.
                        if (this.events[i].type < 6) {
                            x = 163;
                            if (this.events[i].type == 0) {
                                y = 99;
                            } else if (this.events[i].type == 2) {
                                y = 176;
                            } else {
                                y = 256;
                            }
                        } else {
                            x = 78;
                            if (this.events[i].type == 6) {
                                y = 99;
                            } else if (this.events[i].type == 8) {
                                y = 176;
                            } else {
                                y = 256;
                            }
                        }
                        // A call (roster kind 5) with height 1 moves the new unit to the circle
                        // now and adds it to the array when the circle finishes; a failed call
                        // shows a message. A recall (kind 6) releases the partner immediately.
                        if (this.actorSlot < 6) {
                            if (this.myUnits[this.actorSlot].roster.kind == 5) {
                                if (this.myUnits[this.actorSlot].roster.height == 1) {
                                    this.myUnits[this.actorSlot].roster.nodes[0].setPosition(x, y);
                                } else {
                                    addMessageEffect("召唤失败");
                                }
                            } else if (this.myUnits[this.actorSlot].roster.kind == 6) {
                                releaseLinkedUnit(this.actorSlot);
                            }
                        } else if (this.enemyUnits[this.actorSlot - 6].roster.kind == 5) {
                            if (this.enemyUnits[this.actorSlot - 6].roster.height == 1) {
                                this.enemyUnits[this.actorSlot - 6].roster.nodes[0].setPosition(x, y);
                            } else {
                                addMessageEffect("召唤失败");
                            }
                        } else if (this.enemyUnits[this.actorSlot - 6].roster.kind == 6) {
                            releaseLinkedUnit(this.actorSlot);
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 5;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 10) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                        }
                        if (this.actorSlot < 6) {
                            if (this.myUnits[this.actorSlot] != null && this.myUnits[this.actorSlot].roster.height == 0) {
                                addMessageEffect(this.myUnits[this.actorSlot].roster.name);
                            }
                        } else if (this.enemyUnits[this.actorSlot - 6] != null && this.enemyUnits[this.actorSlot - 6].roster.height == 0) {
                            addMessageEffect(this.enemyUnits[this.actorSlot - 6].roster.name);
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 6;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 11) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                        }
                        if (this.events[i].value == 156) {
                            // this skill animation is drawn behind the units
                            if (this.summonCount < 3) {
                                if (this.summonEffects[this.summonCount] == null) {
                                    this.summonEffects[this.summonCount] = new ActionSlot(this);
                                }
                                this.summonEffects[this.summonCount].kind = (byte) 8;
                                this.summonEffects[this.summonCount].x = (short) x;
                                this.summonEffects[this.summonCount].y = (short) y;
                                this.summonEffects[this.summonCount].animation = loadSkillAnimation(this.events[i].value);
                                this.summonCount = (byte) (this.summonCount + 1);
                            }
                        } else if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 8;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effects[this.effectCount].animation = loadSkillAnimation(this.events[i].value);
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 12) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                                this.myUnits[this.events[i].type].heal(this.events[i].value);
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                            this.enemyUnits[this.events[i].type - 6].heal(this.events[i].value);
                        }
                        addHitEffect(x, y, this.events[i].value);
                    } else if (this.events[i].x == 13) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX - 16;
                                y = (this.myUnits[this.events[i].type].posY - this.myUnits[this.events[i].type].spriteHeight) - 20;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX - 16;
                            y = (this.enemyUnits[this.events[i].type - 6].posY - this.enemyUnits[this.events[i].type - 6].spriteHeight) - 20;
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 9;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effects[this.effectCount].timeout = this.events[i].value;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 14) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 8;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effects[this.effectCount].animation = this.healEffect.copyAnimation();
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 15) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 8;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effects[this.effectCount].animation = this.dieEffect;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 16) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                                this.myUnits[this.events[i].type].reduceRage(this.events[i].value);
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                            this.enemyUnits[this.events[i].type - 6].reduceRage(this.events[i].value);
                        }
                        if (this.effectCount < 10) {
                            if (this.effects[this.effectCount] == null) {
                                this.effects[this.effectCount] = new ActionSlot(this);
                            }
                            this.effects[this.effectCount].kind = (byte) 10;
                            this.effects[this.effectCount].x = (short) x;
                            this.effects[this.effectCount].y = (short) y;
                            this.effects[this.effectCount].level = (byte) 0;
                            this.effects[this.effectCount].timeout = this.events[i].value;
                            this.effectCount = (byte) (this.effectCount + 1);
                        }
                    } else if (this.events[i].x == 17) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].startDefeat();
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].startDefeat();
                        }
                    } else if (this.events[i].x == 18) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                x = this.myUnits[this.events[i].type].posX;
                                y = this.myUnits[this.events[i].type].posY;
                                this.myUnits[this.events[i].type].addRage(this.events[i].value);
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            x = this.enemyUnits[this.events[i].type - 6].posX;
                            y = this.enemyUnits[this.events[i].type - 6].posY;
                            this.enemyUnits[this.events[i].type - 6].addRage(this.events[i].value);
                        }
                        addHitEffect(x, y, this.events[i].value);
                    } else if (this.events[i].x == 19) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].nudgeBack(this.events[i].z);
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].nudgeBack(this.events[i].z);
                        }
                    } else if (this.events[i].x == 22) {
                        if (this.events[i].type < 6) {
                            if (this.myUnits[this.events[i].type] != null) {
                                this.myUnits[this.events[i].type].advanceToTarget();
                            }
                        } else if (this.enemyUnits[this.events[i].type - 6] != null) {
                            this.enemyUnits[this.events[i].type - 6].advanceToTarget();
                        }
                        addMessageEffect("发动血爆");
                    } else if (this.events[i].x == 23) {
                        if (this.enemyUnits[this.events[i].type - 6] == null || this.enemyUnits[this.events[i].type - 6].roster.paletteData[0] != 1) {
                            addMessageEffect("逃跑失败");
                        } else {
                            addMessageEffect("逃跑成功");
                            this.enemyUnits[this.events[i].type - 6] = null;
                        }
                    }
                } else if (this.events[i].y > this.stateTick) {
                    this.eventIndex = (byte) i;
                    return;
                }
            }
        }
    }

    /**
     * Order matters: world, enemies, own units, and then speech bubbles over both sides.
     */
    private void drawScene(Graphics g) {
        drawBackground(g);
        drawEnemies(g);
        drawFriends(g);
        drawUnitInfo(g);
    }

    /**
     * Shows a speech bubble on a unit. It looks first for own type-1 units by unitId, then for
     * enemies by unitId, then for any unit whose tier equals the value; if all three miss, nothing
     * happens.
     */
    public final void addUnitText(int unitId, String text) {
        int slot = -1;
        for (int i = 0; i < 6; i++) {
            if (this.myUnits[i] != null && this.myUnits[i].type == 1 && this.myUnits[i].unitId == unitId) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            for (int i2 = 0; i2 < 6; i2++) {
                if (this.enemyUnits[i2] != null && this.enemyUnits[i2].unitId == unitId) {
                    slot = i2 + 6;
                    break;
                }
            }
        }
        if (slot == -1) {
            slot = findUnitSlot(unitId);
        }
        if (slot == -1) {
            return;
        }
        if (slot < 6) {
            this.myUnits[slot].showBubble(text);
        } else {
            this.enemyUnits[slot - 6].showBubble(text);
        }
    }

    /**
     * Draws the current state, then the shared overlays: the spectating or auto-battle hint, the
     * short tip, the modal message and the engine panel. canCancel marks spectating; it switches
     * the bottom bar to the three fixed icons and hides the result banner.
     */
    public final void updateBattle2(Graphics g, boolean canCancel) {
        GameEngine.debugMessage = "BatDw";
        switch (this.state) {
            case 0:
                GameEngine.debugMessage = "BatDw1";
                g.setColor(16777215);
                // Entry wipe: a black circle grows 20 pixels per tick from the screen centre (120,
                // 160), and from tick 8 the plain background is drawn instead.
                int radius = this.stateTick * 20;
                if (this.stateTick < 8) {
                    g.setColor(0);
                    GraphicsHelper.fillCircle(g, 120, 160, radius);
                } else {
                    GraphicsHelper.drawBackground(g, 0, 0, 240, 320, 0, 0);
                }
                g.setColor(16777215);
                String str = "进入战斗";
                // Anchor 20 is TOP | LEFT, so the text is centred by subtracting half its width.
                g.drawString(str, 120 - (GraphicsHelper.stringWidth(str) / 2), 160, 20);
                GameEngine.debugMessage = "BatDw1#";
                break;
            case 1:
                GameEngine.debugMessage = "BatDw2";
                GraphicsHelper.drawBackground(g, 0, 0, 240, 320, 0, 0);
                g.setColor(16777215);
                String str2 = "读取数据...";
                g.drawString(str2, 120 - (GraphicsHelper.stringWidth(str2) / 2), 160, 20);
                GameEngine.debugMessage = "BatDw2#";
                break;
            case 2:
                drawScene(g);
                break;
            case 3:
                GameEngine.debugMessage = "BatDw3";
                drawScene(g);
                switch (this.subState) {
                    case 1:
                        GameEngine.debugMessage = "BtUDwAct1";
                        drawCommandBar(g, canCancel);
                        GameEngine.debugMessage = "BtUDwAct1#";
                        break;
                    case 2:
                        GameEngine.debugMessage = "BtUDwAct6";
                        // Target marker over the highlighted enemy: an 11x20 arrow placed above
                        // the sprite, with the sprite height capped at 60 and a one-pixel bob from
                        // stateTick.
                        short ex = this.enemyUnits[this.unitCursor].posX;
                        short ey = this.enemyUnits[this.unitCursor].posY;
                        if (this.enemyUnits[this.unitCursor].spriteHeight > 60) {
                            GraphicsHelper.drawImageRegion(g, GameEngine.backgroundImage, 62, 0, 11, 20, ex - 6, ((ey - 20) - 60) - (this.stateTick % 2));
                        } else {
                            GraphicsHelper.drawImageRegion(g, GameEngine.backgroundImage, 62, 0, 11, 20, ex - 6, ((ey - 20) - this.enemyUnits[this.unitCursor].spriteHeight) - (this.stateTick % 2));
                        }
                        g.setColor(255, 255, 255);
                        g.drawString(this.enemyUnits[this.unitCursor].name, ex - (GraphicsHelper.stringWidth(this.enemyUnits[this.unitCursor].name) / 2), ey, 20);
                        // The tutorial pointer marks the default target from findFirstAliveEnemy
                        // rather than the highlighted one, and appears only from hint 4 on.
                        if ((this.guideMe == 2 && this.playerTurn) || (this.guidePet != 1 && !this.playerTurn)) {
                            int targetIndex = findFirstAliveEnemy();
                            short ex2 = this.enemyUnits[targetIndex].posX;
                            short ey2 = this.enemyUnits[targetIndex].posY;
                            int hintY;
                            if (this.enemyUnits[this.unitCursor].spriteHeight > 60) {
                                hintY = (ey2 - 20) - 60;
                            } else {
                                hintY = (ey2 - 20) - this.enemyUnits[this.unitCursor].spriteHeight;
                            }
                            if (this.guideHint >= 4) {
                                drawGuideHint(g, 2, hintY - 16, false);
                                this.game.drawIcon(g, ex2, hintY);
                            }
                        }
                        GameEngine.debugMessage = "BtUDwAct6#";
                        break;
                    case 3:
                        GameEngine.debugMessage = "BtUDwAct5";
                        drawCommandBar(g, canCancel);
                        // The item panel paints over the menu bar; hint 1 explains it.
                        this.skillPicker.paint(g);
                        if (this.guideHint == 1) {
                            drawGuideHint(g, 60, 80, false);
                        }
                        GameEngine.debugMessage = "BtUDwAct5#";
                        break;
                    case 4:
                        GameEngine.debugMessage = "BtUDwAct7";
                        // Own-side target marker. Player characters (type 1) use a fixed height of
                        // 45, other units their sprite height, capped at 60.
                        short bx = this.myUnits[this.unitCursor].posX;
                        int by = this.myUnits[this.unitCursor].posY;
                        int selectHeight = this.myUnits[this.unitCursor].type == 1 ? 45 : this.myUnits[this.unitCursor].spriteHeight;
                        if (selectHeight > 60) {
                            selectHeight = 60;
                        }
                        GraphicsHelper.drawImageRegion(g, GameEngine.backgroundImage, 62, 0, 11, 20, bx - 6, ((by - 20) - selectHeight) - (this.stateTick % 2));
                        if ((this.guideMe == 1 && this.playerTurn) || (this.guidePet == 1 && !this.playerTurn)) {
                            if (this.myUnits[this.unitCursor].spriteHeight > 60) {
                                by -= 80;
                            } else {
                                by -= 20 + this.myUnits[this.unitCursor].spriteHeight;
                            }
                            drawGuideHint(g, bx, by - 16, true);
                            this.game.drawIcon(g, bx, by);
                        }
                        GameEngine.debugMessage = "BtUDwAct7#";
                        break;
                    case 5:
                        GameEngine.debugMessage = "BtUDwAct2";
                        // Character skill list: up to six rows 20 pixels apart from y 112, showing
                        // index, name, cost and tier for attributes listTop to listTop + 5.
                        // lastPage turns false when a seventh row exists, which shows the right
                        // arrow; with 8 skills and listTop 2, rows 2–7 and the left arrow are
                        // shown.
                        Role role = GameEngine.getGameData();
                        GameScreen.instance.drawTiledFrame(g, 32, 56, 176, 208);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 0, 49, 13, 96, 60);
                        g.setColor(0);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 39, 47, 11, 52, 84);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 50, 23, 11, 118, 84);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 23, 50, 23, 11, 160, 84);
                        int idxY = 112;
                        if (this.cursor >= 0) {
                            g.setColor(216, 146, 9);
                            // The highlight bar sits one pixel above the row at 112 + (cursor -
                            // listTop) * 20.
                            g.fillRect(38, (112 + ((this.cursor - this.listTop) * 20)) - 1, 164, GraphicsHelper.fontHeight() + 2);
                        }
                        boolean lastPage = true;
                        g.setColor(0);
                        for (int i = this.listTop; i < role.getAttributeCount(); i++) {
                            if (i >= this.listTop + 6) {
                                lastPage = false;
                                break;
                            }
                            int skillId = role.getAttributeId(i);
                            // findSkillEntry must return an entry for each listed id, since its
                            // name is read directly.
                            ItemInfo sk = this.game.findSkillEntry(skillId);
                            String skillName = sk.name;
                            GameEngine.drawNumberRight(g, 20, 40, idxY + 4, i);
                            g.drawString(skillName, 48, idxY, 20);
                            int cost = role.getAttributeCost(i);
                            int learn = role.getAttributeTier(i);
                            g.drawString(Integer.toString(cost), 118, idxY, 20);
                            g.drawString(Integer.toString(learn), 170, idxY, 20);
                            idxY += 20;
                        }
                        if ((this.guideMe == 2 && this.playerTurn) || (this.guidePet == 2 && !this.playerTurn)) {
                            this.game.drawIcon(g, 58, 112);
                        }
                        if (this.listTop > 0) {
                            GameScreen.instance.drawLeftArrow(g, 98, 250);
                        }
                        if (!lastPage) {
                            GameScreen.instance.drawRightArrow(g, 125, 250);
                        }
                        // Two 24x11 labels from the engine's overlayImage mark the bottom corners.
                        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 46, 250);
                        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 11, 24, 11, 172, 250);
                        drawCommandBar(g, canCancel);
                        GameEngine.debugMessage = "BtUDwAct2#";
                        break;
                    case 6:
                        // Pet list with 22-pixel rows; the row y advances only for pets that are
                        // present.
                        GameEngine.debugMessage = "BtUDwAct4";
                        GameScreen.instance.drawTiledFrame(g, 32, 56, 176, 208);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 26, 49, 13, 96, 60);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 61, 47, 11, 52, 84);
                        GraphicsHelper.drawImageRegion(g, this.infoImage, 23, 72, 23, 11, 160, 84);
                        Role role2 = GameEngine.getGameData();
                        int idxY2 = 112;
                        if (this.cursor >= 0) {
                            g.setColor(216, 146, 9);
                            g.fillRect(38, 112 + ((this.cursor - this.listTop) * 22), 164, GraphicsHelper.fontHeight() + 4);
                        }
                        boolean lastPage2 = true;
                        g.setColor(0);
                        for (int i2 = this.listTop; i2 < role2.getEquipCount(); i2++) {
                            if (i2 >= this.listTop + 6) {
                                lastPage2 = false;
                                break;
                            }
                            Pet p = role2.getEquip(i2);
                            if (p != null) {
                                g.drawString(p.petName, 52, idxY2 + 2, 20);
                                g.drawString(Integer.toString(p.level), 167, idxY2 + 2, 20);
                                idxY2 += 22;
                            }
                        }
                        if (this.listTop > 0) {
                            GameScreen.instance.drawLeftArrow(g, 90, 249);
                        }
                        if (!lastPage2) {
                            GameScreen.instance.drawRightArrow(g, 130, 249);
                        }
                        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 46, 250);
                        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 11, 24, 11, 172, 250);
                        drawCommandBar(g, canCancel);
                        GameEngine.debugMessage = "BtUDwAct4#";
                        break;
                    case 7:
                        GameEngine.debugMessage = "BtUDwAct3";
                        // Pet skill list for the pet at findEquipSlot, refreshed before reading. A
                        // cursor of -1 is raised to 0 here. Skill ids of 160 or more end the list,
                        // and the row numbers count shown rows from 0 rather than list positions.
                        Role rr = GameEngine.getGameData();
                        int slot2 = rr.findEquipSlot();
                        Pet p2 = rr.getEquip(slot2);
                        if (p2 != null) {
                            p2.refreshVisible();
                            GameScreen.instance.drawTiledFrame(g, 32, 56, 176, 208);
                            GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 13, 49, 13, 96, 60);
                            g.setColor(0);
                            GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 39, 47, 11, 52, 84);
                            GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 50, 23, 11, 118, 84);
                            GraphicsHelper.drawImageRegion(g, this.infoImage, 23, 50, 23, 11, 160, 84);
                            int idxY3 = 112;
                            if (this.cursor < 0) {
                                this.cursor = (byte) 0;
                            }
                            if (this.cursor >= 0) {
                                g.setColor(216, 146, 9);
                                g.fillRect(38, (112 + ((this.cursor - this.listTop) * 20)) - 1, 164, GraphicsHelper.fontHeight() + 2);
                            }
                            g.setColor(0);
                            int displayCount = 0;
                            for (int i3 = this.listTop; i3 < this.listTop + 6 && i3 < p2.getVisibleCount(); i3++) {
                                int skillId2 = p2.getVisibleSkillId(i3);
                                if (skillId2 >= 160) {
                                    break;
                                }
                                ItemInfo sk2 = this.game.findSkillEntry(skillId2);
                                String skillName2 = sk2.name;
                                GameEngine.drawNumberRight(g, 20, 40, idxY3 + 4, displayCount++);
                                g.drawString(skillName2, 48, idxY3, 20);
                                int cost2 = p2.getVisibleSkillCost(i3);
                                int learn2 = p2.getSkillTier(i3);
                                g.drawString(Integer.toString(cost2), 118, idxY3, 20);
                                g.drawString(Integer.toString(learn2), 170, idxY3, 20);
                                idxY3 += 20;
                            }
                            GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 46, 250);
                            GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 11, 24, 11, 172, 250);
                        }
                        drawCommandBar(g, canCancel);
                        GameEngine.debugMessage = "BtUDwAct3#";
                        break;
                    default:
                        break;
                }
                // countdown for the current command turn
                int remain;
                // Seconds left in the command phase: 10 in scene 24 and 30 elsewhere, counted from
                // startTime and floored at 0. Digits are 11x12 glyphs from numberImage row 0,
                // centred within 222 pixels, and an 18x18 icon from source (0, 24) follows them.
                // With 25 s left the digits start at (222 - 22) / 2 = 100 and the icon sits at
                // 122.
                if (this.sceneId == 24) {
                    remain = (int) (10L - ((System.currentTimeMillis() - this.startTime) / 1000L));
                } else {
                    remain = (int) (30L - ((System.currentTimeMillis() - this.startTime) / 1000L));
                }
                if (remain < 0) {
                    remain = 0;
                }
                int v = remain;
                int digits = 0;
                if (remain == 0) {
                    digits = 1;
                    this.digitBuffer[0] = 0;
                } else {
                    for (; v > 0; v /= 10) {
                        this.digitBuffer[digits++] = (byte) (v % 10);
                    }
                }
                int timerX = (222 - digits * 11) / 2;
                for (int d = digits - 1; d >= 0; d--) {
                    GraphicsHelper.drawImageRegion(g, this.numberImage, this.digitBuffer[d] * 11, 0, 11, 12, timerX, 8);
                    timerX += 11;
                }
                GraphicsHelper.drawImageRegion(g, this.numberImage, 0, 24, 18, 18, timerX, 5);
                GameEngine.debugMessage = "BatDw3#";
                break;
            case 4:
                GameEngine.debugMessage = "BatDw4";
                drawScene(g);
                drawCommandBar(g, canCancel);
                GameEngine.debugMessage = "BatDw4#";
                break;
            case 5:
                GameEngine.debugMessage = "BatDw5";
                drawScene(g);
                drawCommandBar(g, canCancel);
                g.setColor(16777215);
                g.drawString("等待对方行动...", (240 - GraphicsHelper.stringWidth("等待对方行动...")) / 2, 100, 20);
                GameEngine.debugMessage = "BatDw5#";
                break;
            // Playback frame. Animations in summonEffects are drawn first so they sit behind the
            // units, the acting side's units are drawn last so they overlap the other side, and
            // then every effect is drawn and advanced one frame.
            case 6:
                GameEngine.debugMessage = "BatDw6";
                drawBackground(g);
                GameEngine.debugMessage = "BatDwMvFa";
                for (int i4 = this.summonCount - 1; i4 >= 0; i4--) {
                    if (this.summonEffects[i4].kind == 8 && this.summonEffects[i4].animation != null) {
                        this.summonEffects[i4].animation.drawAction(g, this.summonEffects[i4].x, this.summonEffects[i4].y, 0);
                        // A finished background animation applies the skill's lasting status; the
                        // list is then compacted the same way removeEffect compacts effects.
                        if (this.summonEffects[i4].animation.isFinished()) {
                            applySkillStatus();
                            this.summonEffects[i4] = null;
                            for (int s = i4; s < this.summonCount - 1; s++) {
                                this.summonEffects[s] = this.summonEffects[s + 1];
                            }
                            this.summonEffects[this.summonCount - 1] = null;
                            this.summonCount = (byte) (this.summonCount - 1);
                        }
                    }
                }
                GameEngine.debugMessage = "BatDwMvFa#";
                // actorSlot below 6 means an own unit is acting, so own units are drawn on top.
                if (this.actorSlot < 6) {
                    drawEnemies(g);
                    drawFriends(g);
                } else {
                    drawFriends(g);
                    drawEnemies(g);
                }
                drawUnitInfo(g);
                drawCommandBar(g, canCancel);
                GameEngine.debugMessage = "BatDwMvAn";
                // Walking from the last effect down means removeEffect's shift only touches
                // entries already drawn this frame.
                for (int i5 = this.effectCount - 1; this.effects != null && i5 >= 0; i5--) {
                    if (this.effects[i5] != null) {
                        if (this.effects[i5].kind == 1) {
                            GameEngine.debugMessage = "BatDwAni1";
                            // Damage number 8 pixels left of and 35 pixels above the unit, from
                            // numberImage row 0. It advances one frame per draw, and the effect is
                            // removed once frame 7 has been drawn.
                            drawDamageNumber(g, 0, this.effects[i5].x - 8, this.effects[i5].y - 35, this.effects[i5].timeout, this.effects[i5].level);
                            this.effects[i5].level = (byte) (this.effects[i5].level + 1);
                            if (this.effects[i5].level == 8) {
                                removeEffect(i5);
                            }
                        } else if (this.effects[i5].kind == 2) {
                            GameEngine.debugMessage = "BatDwAni2";
                            // Shared animations are restarted on finishing so the next effect of
                            // the same kind starts from frame 0.
                            if (this.hitEffect != null) {
                                this.hitEffect.drawAction(g, this.effects[i5].x, this.effects[i5].y, 0);
                                if (this.hitEffect.isFinished()) {
                                    this.hitEffect.restartAction();
                                    removeEffect(i5);
                                }
                            }
                        } else if (this.effects[i5].kind == 3) {
                            GameEngine.debugMessage = "BatDwAni3";
                            if (this.hitFlashEffect != null) {
                                this.hitFlashEffect.drawAction(g, this.effects[i5].x, this.effects[i5].y, 0);
                                if (this.hitFlashEffect.isFinished()) {
                                    this.hitFlashEffect.restartAction();
                                    removeEffect(i5);
                                }
                            }
                        } else if (this.effects[i5].kind == 4) {
                            // A message is centred at y 100 for 20 frames.
                            g.setColor(16777215);
                            GameEngine.debugMessage = "BatDwAni4";
                            if (this.effects[i5].label != null) {
                                g.drawString(this.effects[i5].label, (240 - GraphicsHelper.stringWidth(this.effects[i5].label)) / 2, 100, 20);
                            }
                            this.effects[i5].level = (byte) (this.effects[i5].level + 1);
                            if (this.effects[i5].level == 20) {
                                removeEffect(i5);
                            }
                        } else if (this.effects[i5].kind == 5) {
                            GameEngine.debugMessage = "BatDwAni5";
                            // When the call circle finishes, a call (roster kind 5) puts the
                            // called unit into the partner position; any other roster releases the
                            // partner.
                            if (this.callEffect != null) {
                                this.callEffect.drawAction(g, this.effects[i5].x, this.effects[i5].y, 0);
                                if (this.callEffect.isFinished()) {
                                    if (this.actorSlot < 6) {
                                        GameEngine.debugMessage = "BatDwAni5f";
                                        if (this.myUnits != null && this.myUnits[this.actorSlot] != null && this.myUnits[this.actorSlot].roster != null) {
                                            if (this.myUnits[this.actorSlot].roster.kind == 5) {
                                                summonLinked(this.actorSlot);
                                            } else {
                                                releaseLinkedUnit(this.actorSlot);
                                            }
                                        }
                                    } else {
                                        GameEngine.debugMessage = "BatDwAni5e";
                                        if (this.enemyUnits != null && this.enemyUnits[this.actorSlot - 6] != null && this.enemyUnits[this.actorSlot - 6].roster != null) {
                                            if (this.enemyUnits[this.actorSlot - 6].roster.kind == 5) {
                                                summonLinked(this.actorSlot);
                                            } else {
                                                releaseLinkedUnit(this.actorSlot);
                                            }
                                        }
                                    }
                                    this.callEffect.restartAction();
                                    removeEffect(i5);
                                }
                            }
                        } else if (this.effects[i5].kind == 6) {
                            GameEngine.debugMessage = "BatDwAni6";
                            // When the catch animation finishes and the actor's roster.height is
                            // 1, the unit whose tier is in pixelData[0] is removed if it is an
                            // enemy.
                            if (this.catchEffect != null) {
                                this.catchEffect.drawAction(g, this.effects[i5].x, this.effects[i5].y, 0);
                                if (this.catchEffect.isFinished()) {
                                    if (this.actorSlot < 6) {
                                        GameEngine.debugMessage = "BatDwAni6f";
                                        if (this.myUnits != null && this.myUnits[this.actorSlot] != null && this.myUnits[this.actorSlot].roster != null && this.myUnits[this.actorSlot].roster.height == 1) {
                                            removeDeadEnemy(this.myUnits[this.actorSlot].roster.pixelData[0]);
                                        }
                                    } else {
                                        GameEngine.debugMessage = "BatDwAni6e";
                                        if (this.enemyUnits != null && this.enemyUnits[this.actorSlot - 6] != null && this.enemyUnits[this.actorSlot - 6].roster != null && this.enemyUnits[this.actorSlot - 6].roster.height == 1) {
                                            removeDeadEnemy(this.enemyUnits[this.actorSlot - 6].roster.pixelData[0]);
                                        }
                                    }
                                    this.catchEffect.restartAction();
                                    removeEffect(i5);
                                }
                            }
                        } else if (this.effects[i5].kind == 7) {
                            GameEngine.debugMessage = "BatDwAni7";
                            if (this.castEffect != null) {
                                this.castEffect.drawAction(g, this.effects[i5].x, this.effects[i5].y, 0);
                                if (this.castEffect.isFinished()) {
                                    this.castEffect.restartAction();
                                    removeEffect(i5);
                                }
                            }
                        } else if (this.effects[i5].kind == 8) {
                            GameEngine.debugMessage = "BatDwAni8";
                            // An effect with its own animation; applySkillStatus runs each time
                            // one finishes and works from the actor's roster.
                            if (this.effects[i5].animation != null) {
                                this.effects[i5].animation.drawAction(g, this.effects[i5].x, this.effects[i5].y, 0);
                                if (this.effects[i5].animation.isFinished()) {
                                    applySkillStatus();
                                    removeEffect(i5);
                                }
                            }
                        } else if (this.effects[i5].kind == 9) {
                            GameEngine.debugMessage = "BatDwAni9";
                            // Badge values 1, 2 and 3 select images 34, 34 and 32 pixels wide from
                            // numberImage row 24. The badge rises 3 pixels per frame and is
                            // removed after 10 frames.
                            if (this.effects[i5].timeout == 1) {
                                GraphicsHelper.drawImageRegion(g, this.numberImage, 18, 24, 34, 18, this.effects[i5].x, this.effects[i5].y);
                            } else if (this.effects[i5].timeout == 2) {
                                GraphicsHelper.drawImageRegion(g, this.numberImage, 52, 24, 34, 18, this.effects[i5].x, this.effects[i5].y);
                            } else if (this.effects[i5].timeout == 3) {
                                GraphicsHelper.drawImageRegion(g, this.numberImage, 86, 24, 32, 18, this.effects[i5].x, this.effects[i5].y);
                            }
                            this.effects[i5].y -= 3;
                            this.effects[i5].level = (byte) (this.effects[i5].level + 1);
                            if (this.effects[i5].level == 10) {
                                removeEffect(i5);
                            }
                        } else if (this.effects[i5].kind == 10) {
                            GameEngine.debugMessage = "BatDwAni10";
                            // Same bounce as kind 1, using the glyph row at y 12 of numberImage.
                            drawDamageNumber(g, 12, this.effects[i5].x - 8, this.effects[i5].y - 35, this.effects[i5].timeout, this.effects[i5].level);
                            this.effects[i5].level = (byte) (this.effects[i5].level + 1);
                            if (this.effects[i5].level == 8) {
                                removeEffect(i5);
                            }
                        }
                    }
                }
                GameEngine.debugMessage = "BatDwMvAn#";
                GameEngine.debugMessage = "BatDw6#";
                break;
            case 7:
                drawScene(g);
                // Spectators see only the scene, and the return also skips the overlays below.
                // Otherwise the win banner is used for battleResult 1 and the lose banner for any
                // other value; loadImage is called for it on each draw, and the banner is drawn at
                // y 149.
                if (canCancel) {
                    return;
                }
                if (this.battleResult == 1) {
                    this.resultImage = GraphicsHelper.loadImage("/res/pic/win.png");
                } else {
                    this.resultImage = GraphicsHelper.loadImage("/res/pic/lose.png");
                }
                GameEngine.debugMessage = "BatDw7";
                if (this.resultImage != null) {
                    g.drawImage(this.resultImage, 0, 149, 20);
                }
                GameEngine.debugMessage = "BatDw7#";
                break;
            default:
                break;
        }
        // The bottom hint: how to stop watching while spectating, or the remaining auto-battle
        // rounds.
        if (canCancel) {
            drawCommandBar(g, canCancel);
            String cancelMsg = "9键取消观看";
            g.setColor(16777215);
            g.drawString(cancelMsg, (240 - GraphicsHelper.stringWidth(cancelMsg)) / 2, 282, 20);
        } else if (GameEngine.getGameData().fullyGrown && !canCancel) {
            String autoMsg = new StringBuffer().append("自动战斗剩余:").append(GameEngine.getGameData().growthStage).append("回合,9键取消").toString();
            g.setColor(16777215);
            g.drawString(autoMsg, (240 - GraphicsHelper.stringWidth(autoMsg)) / 2, 282, 20);
        }
        GameEngine.debugMessage = "BatDwtipMsg";
        // A tip from showTip is drawn with anchor 17 (TOP | HCENTER) around x 120, for five
        // frames.
        if (this.tipTimer > 0) {
            GraphicsHelper.stringWidth(this.tipText);
            g.setColor(16777215);
            g.drawString(this.tipText, 120, 120, 17);
            this.tipTimer = (byte) (this.tipTimer - 1);
        }
        // Modal box shown until handleInput dismisses it, with text wrapped to 140 pixels.
        if (this.showMessage) {
            g.setColor(136, 91, 15);
            g.drawRect(48, 128, 144, 60);
            g.setColor(16639406);
            g.fillRect(49, 129, 143, 59);
            g.setColor(0);
            GraphicsHelper.drawWrappedText(g, this.messageText, 50, 130, 140, 0, 0);
        }
        GameEngine.debugMessage = "BatDwSysMsg";
        this.game.drawPanel(g);
        GameEngine.debugMessage = "BatDw#";
    }

    /**
     * Bubbles are drawn after both sides, so they overlap every sprite.
     */
    private void drawUnitInfo(Graphics g) {
        GameEngine.debugMessage = "BtDwCteny";
        for (int k = 0; k < 6; k++) {
            if (this.enemyUnits != null && this.enemyUnits[k] != null) {
                this.enemyUnits[k].paintBubble(g);
            }
        }
        GameEngine.debugMessage = "BtDwCtfrd";
        for (int k2 = 0; k2 < 6; k2++) {
            if (this.myUnits != null && this.myUnits[k2] != null) {
                this.myUnits[k2].paintBubble(g);
            }
        }
        GameEngine.debugMessage = "BtDwCtfrd#";
    }

    private void drawEnemies(Graphics g) {
        GameEngine.debugMessage = "BatDwEny";
        for (int k = 0; k < 6; k++) {
            if (this.enemyUnits[k] != null) {
                this.enemyUnits[k].paintUnit(g);
            }
        }
        GameEngine.debugMessage = "BatDwEny#";
    }

    /**
     * Draws a number whose digits bounce in a wave. Each digit is lifted by offsets[frame + its
     * distance from the right end], so the leftmost digit leads: for 123 at frame 0 the digits 1,
     * 2, 3 are lifted 4, 2 and 0 pixels, and at frame 2 by 8, 6 and 4. imgId is the source row in
     * numberImage, and glyphs are 11x12.
     */
    private void drawDamageNumber(Graphics g, int imgId, int x, int y, int number, int frame) {
        if (frame < 0) {
            return;
        }
        // vertical bounce offsets per animation frame
        int[] offsets = {0, 2, 4, 6, 8, 6, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int v = number;
        int count = 0;
        while (v > 0) {
            int digit = v % 10;
            this.digitBuffer[count++] = (byte) digit;
            v /= 10;
        }
        // The highest index read is frame + count - 1, so drawing stops once it would pass the
        // 19-entry table; a three-digit number stops at frame 17.
        if (frame + count > 19) {
            return;
        }
        if (number == 0) {
            count = 1;
            this.digitBuffer[0] = 0;
        }
        // Reached only for a negative number, for which the digit loop collects nothing; a single
        // glyph at source x 99 - number * 11 is drawn instead.
        if (v < 0) {
            GraphicsHelper.drawImageRegion(g, this.numberImage, 99 - (v * 11), imgId, 11, 12, x, y);
            return;
        }
        for (int i2 = 0; i2 < count; i2++) {
            GraphicsHelper.drawImageRegion(g, this.numberImage, this.digitBuffer[(count - 1) - i2] * 11, imgId, 11, 12, x, y - offsets[frame + ((count - 1) - i2)]);
            x += 11;
        }
    }

    private void drawFriends(Graphics g) {
        GameEngine.debugMessage = "BtDwme";
        for (int k = 0; k < 6; k++) {
            if (this.myUnits[k] != null) {
                this.myUnits[k].paintUnit(g);
            }
        }
        GameEngine.debugMessage = "BtDwme#";
    }

    /**
     * Runs before each new batch plays. It builds a timeline in which every living unit with
     * buffCount 2 takes its stored reservedD damage at tick 1, closed by a wait at tick 10. The
     * timeline is reset and state set to 6 even when no unit qualifies; parseBattleData then
     * builds the first move, which resets it again.
     */
    private boolean queueCounterAttacks() {
        boolean found = false;
        this.stateTick = 0;
        this.eventIndex = 0;
        this.eventCount = (byte) 0;
        this.effectCount = (byte) 0;
        this.state = (byte) 6;
        for (int k = 0; k < 6; k++) {
            if (this.enemyUnits[k] != null && !this.enemyUnits[k].fainted && this.enemyUnits[k].buffCount == 2) {
                queueEffect(1, k + 6, this.enemyUnits[k].reservedD);
                found = true;
            }
        }
        for (int k2 = 0; k2 < 6; k2++) {
            if (this.myUnits[k2] != null && !this.myUnits[k2].fainted && this.myUnits[k2].buffCount == 2) {
                queueEffect(1, k2, this.myUnits[k2].reservedD);
                found = true;
            }
        }
        if (found) {
            queueWait(10);
            return true;
        }
        return false;
    }

    /**
     * Counts down each timed status once per round and clears it when its counter lands exactly on
     * 0. buffCount runs on reservedP; status bits 16, 4, 1, 8 and 2 run on reservedR, reservedS,
     * reservedT, reservedU and reservedV; effect states 2 and 3 run on reservedX. A reservedP of
     * 2, for example, keeps buffCount through two round ends.
     */
    private static void tickUnitStatus(BattleUnit u) {
        if (u.buffCount > 0) {
            u.reservedP = (byte) (u.reservedP - 1);
            if (u.reservedP == 0) {
                u.buffCount = (byte) 0;
            }
        }
        if ((u.statusBits & 16) > 0) {
            u.reservedR = (byte) (u.reservedR - 1);
            if (u.reservedR == 0) {
                // -17 is ~16, so only bit 16 is cleared; the masks -5, -2, -9 and -3 below clear
                // bits 4, 1, 8 and 2 the same way.
                u.statusBits &= -17;
            }
        }
        if ((u.statusBits & 4) > 0) {
            u.reservedS = (byte) (u.reservedS - 1);
            if (u.reservedS == 0) {
                // Bit 4 raised maxHp when it was applied. On expiry the value saved in reservedL
                // is restored and hp is clamped to it: a unit at 480 of a raised 500 drops to 400
                // when reservedL is 400.
                u.statusBits &= -5;
                u.maxHp = u.reservedL;
                if (u.hp >= u.maxHp) {
                    u.hp = u.maxHp;
                }
            }
        }
        if ((u.statusBits & 1) > 0) {
            u.reservedT = (byte) (u.reservedT - 1);
            if (u.reservedT == 0) {
                u.statusBits &= -2;
            }
        }
        if ((u.statusBits & 8) > 0) {
            u.reservedU = (byte) (u.reservedU - 1);
            if (u.reservedU == 0) {
                u.statusBits &= -9;
            }
        }
        if ((u.statusBits & 2) > 0) {
            u.reservedV = (byte) (u.reservedV - 1);
            if (u.reservedV == 0) {
                u.statusBits &= -3;
            }
        }
        if (u.effectState == 2 || u.effectState == 3) {
            u.reservedX = (byte) (u.reservedX - 1);
            if (u.reservedX == 0) {
                u.clearEffect();
            }
        }
    }

    /**
     * Closes a round. Every unit gets hasWaitIcon, timed statuses tick down, units that
     * removeUnitById flagged reservedG during playback are dropped, and the survivors return to
     * idle. State 2 then waits for beginAction to open commands.
     */
    private void endRoundTurn() {
        for (int k = 0; k < 6; k++) {
            if (this.enemyUnits[k] != null) {
                this.enemyUnits[k].hasWaitIcon = true;
                tickUnitStatus(this.enemyUnits[k]);
                if (this.enemyUnits[k].reservedG) {
                    this.enemyUnits[k] = null;
                }
            }
        }
        for (int k2 = 0; k2 < 6; k2++) {
            if (this.myUnits[k2] != null) {
                this.myUnits[k2].hasWaitIcon = true;
                tickUnitStatus(this.myUnits[k2]);
                if (this.myUnits[k2].reservedG) {
                    this.myUnits[k2] = null;
                }
            }
        }
        for (int k3 = 0; k3 < 6; k3++) {
            if (this.myUnits[k3] != null) {
                this.myUnits[k3].resetIdle();
            }
        }
        for (int k4 = 0; k4 < 6; k4++) {
            if (this.enemyUnits[k4] != null) {
                this.enemyUnits[k4].resetIdle();
            }
        }
        this.state = (byte) 2;
        this.stateTick = 0;
    }

    /**
     * Builds the menu for a new command phase. playerTurn starts true; when a pet is present and
     * the player is disabled (buffCount 5 or 3) or fainted, it turns false so the pet chooses at
     * once, and the pet's previous reservedA is cleared. A player who can act gets all 11 options,
     * and one under auto battle, a disabling status or reservedH gets only option 10; the pet's
     * menu is options 0, 1, 2, 3, 6, 8, 9 and 10.
     */
    private void prepareCommandMenu() {
        this.playerTurn = true;
        this.menuCursor = (byte) 0;
        // parseUnitList picks only positions that keep targetSlot + 1 within 0–5.
        if (this.myUnits[this.targetSlot + 1] != null) {
            if (this.myUnits[this.targetSlot].buffCount == 5 || this.myUnits[this.targetSlot].buffCount == 3) {
                this.playerTurn = false;
            }
            if (this.myUnits[this.targetSlot].fainted) {
                this.playerTurn = false;
            }
            this.myUnits[this.targetSlot + 1].reservedA = (byte) 0;
        }
        if (this.playerTurn) {
            if (GameEngine.getGameData().fullyGrown || this.myUnits[this.targetSlot].buffCount == 5 || this.myUnits[this.targetSlot].buffCount == 3 || this.myUnits[this.targetSlot].fainted || this.myUnits[this.targetSlot].reservedH) {
                // reservedH, set by an action of kind 12, is cleared here after the menu
                // collapses.
                if (this.myUnits[this.targetSlot].reservedH) {
                    this.myUnits[this.targetSlot].reservedH = false;
                }
                this.menuOptions[0] = 10;
                this.menuCount = (byte) 1;
                return;
            }
            for (int k = 0; k < 11; k++) {
                this.menuOptions[k] = (byte) k;
            }
            this.menuCount = (byte) 11;
            return;
        }
        if (GameEngine.getGameData().fullyGrown) {
            this.menuOptions[0] = 10;
            this.menuCount = (byte) 1;
            return;
        }
        this.menuOptions[0] = 0;
        this.menuOptions[1] = 1;
        this.menuOptions[2] = 2;
        this.menuOptions[3] = 3;
        this.menuOptions[4] = 6;
        this.menuOptions[5] = 8;
        this.menuOptions[6] = 9;
        this.menuOptions[7] = 10;
        this.menuCount = (byte) 8;
    }

    /**
     * Runs in state 2 and opens a command phase once at least two ticks have passed, the battle
     * has not ended, and 3000 ms have passed since the last batch. The flag is handleInput's
     * canCancel passed through updateBattle. When it is false and the player's own unit is gone,
     * the battle counts as lost.
     */
    private void beginAction(boolean autoMode) {
        if (this.stateTick < 2) {
            return;
        }
        if (!autoMode && this.myUnits[this.targetSlot] == null) {
            this.battleEnded = true;
            this.battleResult = (byte) 0;
            GameEngine.getGameData().cancelAction();
        }
        if (this.battleEnded) {
            this.state = (byte) 7;
            this.stateTick = 0;
            return;
        }
        // Returning without a state change repeats this check every tick until the delay is over.
        if (System.currentTimeMillis() - this.lastTickTime < 3000) {
            return;
        }
        this.startTime = System.currentTimeMillis();
        // Spectators get no command menu.
        if (!autoMode) {
            prepareCommandMenu();
        }
        this.state = (byte) 3;
        this.subState = (byte) 1;
        this.cursor = (byte) 0;
        this.actorSlot = this.targetSlot;
        this.autoStarted = false;
        // Manual play sends the timed request here; under auto battle, state 3 sends it on the
        // next tick instead.
        if (!GameEngine.getGameData().fullyGrown) {
            GameEngine.sendTimedRequestReset();
            this.autoStarted = true;
        }
    }

    /**
     * The tip shows for five drawn frames, since updateBattle2 counts tipTimer down once per draw.
     */
    private void showTip(String msg) {
        this.tipText = msg;
        this.tipTimer = (byte) 5;
    }

    /**
     * Advances the state machine one tick. stateTick is incremented first, so the first tick after
     * a reset sees 1. The flag is the canCancel value from handleInput. States 5 and 7 wait for
     * packets or for the end delay rather than driving playback.
     */
    public final void updateBattle(boolean autoMode) {
        this.stateTick++;
        switch (this.state) {
            case 0:
                // The entry wipe lasts eight ticks, then loading starts.
                if (this.stateTick == 8) {
                    this.state = (byte) 1;
                    this.stateTick = 0;
                    return;
                }
                break;
            case 1:
                // Loading is spread over ticks 2–9 so each call does a small share: digits, menu
                // and state images, info and overlay images, unit animations, then the shared
                // effect animations. From tick 10 the round is opened, and if actions are already
                // pending the first move begins at once.
                GraphicsHelper.printLine(new StringBuffer().append("battle loadBattle = ").append(this.stateTick).toString());
                if (this.stateTick == 1) {
                    break;
                } else if (this.stateTick == 2) {
                    this.numberImage = GraphicsHelper.loadImage("/res/pic/btnum.png");
                    break;
                } else if (this.stateTick == 3) {
                    this.menuImage = GraphicsHelper.loadImage("/res/pic/btmenu.png");
                    this.stateImage = GraphicsHelper.loadImage("/res/pic/btstate.png");
                    break;
                } else if (this.stateTick == 4) {
                    this.infoImage = GraphicsHelper.loadImage("/res/pic/btinfo.png");
                    this.game.overlayImage = ImageManager.getInstance().getImage("/res/pic/bmword.png");
                    break;
                } else if (this.stateTick == 5) {
                    loadBattleUnits();
                    break;
                } else if (this.stateTick == 6) {
                    this.hitEffect = new Animation2();
                    this.hitEffect.loadFromResource("hit", "hit");
                    this.hitEffect.setAction(0);
                    this.hitEffect.setLoop(false);
                    this.healEffect = new Animation2();
                    this.healEffect.loadFromResource("heal", "heal");
                    this.hitEffect.setAction(0);
                    this.hitEffect.setLoop(false);
                    break;
                } else if (this.stateTick == 7) {
                    this.hitFlashEffect = new Animation2();
                    this.hitFlashEffect.loadFromResource("hit", "hit");
                    this.hitFlashEffect.setAction(1);
                    this.hitFlashEffect.setLoop(false);
                    break;
                } else if (this.stateTick == 8) {
                    this.callEffect = new Animation2();
                    this.callEffect.loadFromResource("call", "call");
                    this.callEffect.setAction(0);
                    this.callEffect.setLoop(false);
                    this.dieEffect = new Animation2();
                    this.dieEffect.loadFromResource("die", "die");
                    this.dieEffect.setAction(0);
                    this.dieEffect.setLoop(false);
                    break;
                } else if (this.stateTick == 9) {
                    this.catchEffect = new Animation2();
                    this.catchEffect.loadFromResource("btcatch", "btcatch");
                    this.catchEffect.setAction(0);
                    this.catchEffect.setLoop(false);
                    break;
                } else {
                    endRoundTurn();
                    if (dequeueAction()) {
                        beginMove();
                    }
                }
                break;
            case 2:
                beginAction(autoMode);
                break;
            case 3:
                // Under auto battle the timed request is sent once per command phase here.
                if (!this.autoStarted && GameEngine.getGameData().fullyGrown && System.currentTimeMillis() - this.startTime > 0) {
                    GameEngine.sendTimedRequestReset();
                    this.autoStarted = true;
                }
                break;
            case 4:
                // A two-tick pause after each action before the next one starts.
                if (this.stateTick >= 2) {
                    advanceTurn();
                }
                break;
            case 6:
                runQueuedEvents();
                break;
            case 7:
                // After five ticks the engine ends the battle; a held enter-battle packet is then
                // passed to handleEnterPacket and cleared.
                if (this.stateTick > 5) {
                    this.game.endBattle();
                    if (this.pendingPacket != null) {
                        this.game.debugLog = new StringBuffer("delayEnterBattle");
                        this.game.handleEnterPacket(this.pendingPacket);
                        this.pendingPacket = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the tier of the only living enemy, -1 when several are alive, and -2 when none are.
     * A non-negative result lets a command skip target selection; -2 blocks command input
     * entirely.
     */
    private int findSoleEnemy() {
        int slot = 0;
        int count = 0;
        for (int k = 0; k < 6; k++) {
            if (this.enemyUnits[k] != null && !this.enemyUnits[k].fainted) {
                slot = k;
                count++;
            }
        }
        if (count == 0) {
            return -2;
        }
        if (count > 1) {
            return -1;
        }
        return this.enemyUnits[slot].tier;
    }

    /**
     * Default target index for the enemy picker: the enemy at lastSlot - 1 when lastSlot is
     * positive and that enemy is not fainted, otherwise the first living enemy, or 0 when none is
     * alive.
     */
    private int findFirstAliveEnemy() {
        if (this.lastSlot <= 0 || this.enemyUnits[this.lastSlot - 1].fainted) {
            for (int k = 0; k < 6; k++) {
                if (this.enemyUnits[k] != null && !this.enemyUnits[k].fainted) {
                    return k;
                }
            }
            return 0;
        }
        return this.lastSlot - 1;
    }

    /**
     * Turning auto battle on sends (10, 1), sets fullyGrown, starts 35 rounds in growthStage and
     * collapses the menu to option 10. Turning it off only sends (10, 0) and does not reset
     * fullyGrown itself. Both directions clear the tutorial highlights.
     */
    private void setAutoMode(boolean on) {
        Role role = GameEngine.getGameData();
        if (on) {
            GameEngine.sendTradeAmount(10, 1);
            role.fullyGrown = true;
            role.growthStage = 35;
            this.menuOptions[0] = 10;
            this.menuCount = (byte) 1;
            this.menuCursor = (byte) 0;
        } else {
            GameEngine.sendTradeAmount(10, 0);
        }
        this.guideMe = -1;
        this.guidePet = -1;
    }

    /**
     * Converts an option value into its menu index; in the pet menu, value 6 becomes index 4. If
     * the value is not present, the cursor is left unchanged.
     */
    private void setMenuCursor(int kind) {
        for (int k = 0; k < this.menuCount; k++) {
            if (this.menuOptions[k] == kind) {
                this.menuCursor = (byte) k;
                return;
            }
        }
    }

    /**
     * Records a chosen command (kind, skill argument, target tier) on the player or the pet, and
     * returns true once both choices are complete and have been sent. Kind 0 is never recorded,
     * because reservedA of 0 means the unit has not chosen yet.
     */
    private boolean queueAction(int kind, int skill, int target) {
        if (this.playerTurn) {
            this.myUnits[this.targetSlot].reservedA = (byte) kind;
            this.myUnits[this.targetSlot].reservedC = (byte) target;
            this.myUnits[this.targetSlot].reservedB = skill;
            if (this.myUnits[this.targetSlot + 1] != null) {
                this.playerTurn = false;
            }
            // Tutorial check. guideMe maps to the expected command kind: position 2 to kind 2, 1
            // to 3, 9 to 0, and any other position to position + 1. A match moves the hint to 3
            // for guideMe 1 or to 7 for guideMe 2; any other choice ends the tutorial bubbles.
            // guideMe is cleared either way.
            if (kind != (this.guideMe == 2 ? 2 : this.guideMe == 1 ? 3 : this.guideMe == 9 ? 0 : this.guideMe + 1)) {
                this.guideHint = -1;
                this.guidePet = -1;
            } else if (this.guideMe == 1) {
                this.guideHint = 3;
            } else if (this.guideMe == 2) {
                this.guideHint = 7;
            }
            this.guideMe = -1;
        } else {
            this.myUnits[this.targetSlot + 1].reservedA = (byte) kind;
            this.myUnits[this.targetSlot + 1].reservedC = (byte) target;
            this.myUnits[this.targetSlot + 1].reservedB = skill;
            this.guidePet = -1;
        }
        // Commands are complete when the player has chosen or cannot choose (fainted, buffCount 5
        // or 3, reservedH), and the pet is absent, has chosen or cannot choose. Both choices then
        // go out in one sendComposite call, with 0, 0, 0 for the pet when there is none, and state
        // 5 waits for the next batch.
        if ((this.myUnits[this.targetSlot].fainted || this.myUnits[this.targetSlot].buffCount == 5 || this.myUnits[this.targetSlot].buffCount == 3 || this.myUnits[this.targetSlot].reservedH || this.myUnits[this.targetSlot].reservedA != 0) && (this.myUnits[this.targetSlot + 1] == null || this.myUnits[this.targetSlot + 1].fainted || this.myUnits[this.targetSlot + 1].buffCount == 5 || this.myUnits[this.targetSlot + 1].buffCount == 3 || this.myUnits[this.targetSlot + 1].reservedA != 0)) {
            if (this.myUnits[this.targetSlot + 1] != null) {
                GameEngine.sendComposite(this.myUnits[this.targetSlot].reservedA, this.myUnits[this.targetSlot].reservedB, this.myUnits[this.targetSlot].reservedC, this.myUnits[this.targetSlot + 1].reservedA, this.myUnits[this.targetSlot + 1].reservedB, this.myUnits[this.targetSlot + 1].reservedC);
            } else {
                GameEngine.sendComposite(this.myUnits[this.targetSlot].reservedA, this.myUnits[this.targetSlot].reservedB, this.myUnits[this.targetSlot].reservedC, 0, 0, 0);
            }
            this.state = (byte) 5;
            this.menuOptions[0] = 10;
            this.menuCount = (byte) 1;
            this.menuCursor = (byte) 0;
            return true;
        }
        // Otherwise the pet still has to choose, so its eight-option menu is shown.
        if (this.myUnits[this.targetSlot + 1] != null) {
            this.menuOptions[0] = 0;
            this.menuOptions[1] = 1;
            this.menuOptions[2] = 2;
            this.menuOptions[3] = 3;
            this.menuOptions[4] = 6;
            this.menuOptions[5] = 8;
            this.menuOptions[6] = 9;
            this.menuOptions[7] = 10;
            this.menuCount = (byte) 8;
            this.subState = (byte) 1;
            this.menuCursor = (byte) 0;
        }
        return false;
    }

    /**
     * Switches auto battle off locally and rebuilds the menu: the full command menu during command
     * input, the single option 10 otherwise. An active item tutorial restarts at hint 0.
     */
    public final void resetMenu() {
        GameEngine.getGameData().fullyGrown = false;
        if (this.guideActive) {
            this.guideHint = 0;
            this.guideActive = false;
        }
        if (this.state == 3) {
            prepareCommandMenu();
        } else {
            this.menuOptions[0] = 10;
            this.menuCount = (byte) 1;
            this.menuCursor = (byte) 0;
        }
    }

    /**
     * Called once per frame: runs updateBattle, then handles input for the resulting state. The
     * bar icons at x 173, 194 and 216, or flags 1024, 512 and 2048, open mail, stop spectating or
     * auto battle, and open the save menu. In state 3, without auto battle or spectating, the
     * active sub-screen handles its keys and touches.
     */
    public final void handleInput(boolean canCancel) {
        updateBattle(canCancel);
        switch (this.state) {
            case 2:
            case 4:
            case 5:
            case 6:
                Role role = GameEngine.getGameData();
                if (GameScreen.isPointerIn(173, 283, 18, 16, false) || GameEngine.hasFlag(1024)) {
                    GameScreen.instance.showMailScreen();
                }
                // Middle icon or flag 512: spectators leave at once (state 7, stop message sent),
                // and players under auto battle switch it off.
                if (!GameScreen.isPointerIn(194, 283, 18, 16, false) && !GameEngine.hasFlag(512)) {
                    if (GameScreen.isPointerIn(216, 283, 18, 16, false) || GameEngine.hasFlag(2048)) {
                        this.game.startSaveMenu();
                    }
                    return;
                } else if (canCancel) {
                    this.battleEnded = true;
                    this.state = (byte) 7;
                    this.stateTick = 0;
                    GameEngine.sendStopWatching();
                    return;
                } else if (role.fullyGrown) {
                    setAutoMode(false);
                    return;
                } else {
                    return;
                }
            case 3:
                Role role2 = GameEngine.getGameData();
                // On the menu sub-screen the option icons cover this area (icon 8 starts at x
                // 173), so there only the flag opens mail.
                if ((this.subState != 1 && GameScreen.isPointerIn(173, 283, 18, 16, false)) || GameEngine.hasFlag(1024)) {
                    GameScreen.instance.showMailScreen();
                }
                if (!GameScreen.isPointerIn(194, 283, 18, 16, false) && !GameEngine.hasFlag(512)) {
                    if (GameScreen.isPointerIn(216, 283, 18, 16, false) || GameEngine.hasFlag(2048)) {
                        this.game.startSaveMenu();
                    }
                } else if (canCancel) {
                    this.battleEnded = true;
                    this.state = (byte) 7;
                    this.stateTick = 0;
                    GameEngine.sendStopWatching();
                    return;
                } else if (role2.fullyGrown) {
                    setAutoMode(false);
                }
                // Under auto battle or while spectating, nothing beyond the bar above reacts.
                if (role2.fullyGrown || canCancel) {
                    return;
                }
                // An open message box takes the input: touch, confirm or back closes it.
                if (this.showMessage) {
                    if (GameScreen.isScreenTapped() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                        this.showMessage = false;
                        return;
                    }
                    if (GameEngine.hasFlag(262144)) {
                        this.showMessage = false;
                    }
                    return;
                }
                // With no living enemy, commands cannot be given.
                if (findSoleEnemy() == -2) {
                    return;
                }
                if (this.subState == 1) {
                    Role role3 = GameEngine.getGameData();
                    if (!role3.fullyGrown) {
                        if (this.guideHint == 1) {
                            this.guideHint = 0;
                        }
                        // A touched icon becomes the cursor and presses the flag its key would
                        // set, so the key handling below does the work. For the player, position k
                        // presses 1 << k. For the pet, positions 4 to 7 hold values 6, 8, 9 and
                        // 10, so position 4 presses 1 << 6 and position 5 presses 1 << 8.
                        for (int k = 0; k < this.menuCount; k++) {
                            if (this.playerTurn) {
                                if (GameScreen.isPointerIn(5 + (k * 21), k == this.menuCursor ? 277 : 283, 18, 18, false)) {
                                    this.menuCursor = (byte) k;
                                    if (this.menuCursor == 10) {
                                        this.game.startSaveMenu();
                                        break;
                                    }
                                    GameEngine.pressKey(1 << k);
                                    break;
                                }
                            } else if (GameScreen.isPointerIn(5 + (k * 21), k == this.menuCursor ? 277 : 283, 18, 18, false)) {
                                this.menuCursor = (byte) k;
                                if (this.menuCursor == 10) {
                                    this.game.startSaveMenu();
                                    break;
                                }
                                if (k >= 4) {
                                    if (k == 4) {
                                        GameEngine.pressKey(1 << (k + 2));
                                        break;
                                    }
                                    GameEngine.pressKey(1 << (k + 3));
                                    break;
                                }
                                GameEngine.pressKey(1 << k);
                                break;
                            }
                        }
                    }
                    // The two stepping flags move the cursor left or right and wrap at both ends.
                    if (GameEngine.hasFlag(8192)) {
                        if (this.menuCursor > 0) {
                            this.menuCursor = (byte) (this.menuCursor - 1);
                            return;
                        } else {
                            this.menuCursor = (byte) (this.menuCount - 1);
                            return;
                        }
                    } else if (GameEngine.hasFlag(16384)) {
                        if (this.menuCursor < this.menuCount - 1) {
                            this.menuCursor = (byte) (this.menuCursor + 1);
                            return;
                        } else {
                            this.menuCursor = (byte) 0;
                            return;
                        }
                    } else if (GameEngine.hasFlag(1)) {
                        this.actionKind = (byte) 1;
                        setMenuCursor(0);
                        this.actionArg = 0;
                        int t = findSoleEnemy();
                        if (t >= 0) {
                            queueAction(this.actionKind, 0, t);
                            return;
                        }
                        this.subState = (byte) 2;
                        this.unitCursor = (byte) findFirstAliveEnemy();
                        // While the pet chooses, tutorial steps 3 and 7 advance to the target
                        // hints 4 and 8.
                        if (!this.playerTurn && (this.guideHint == 3 || this.guideHint == 7)) {
                            this.guideHint = this.guideHint == 3 ? 4 : 8;
                            return;
                        }
                        return;
                    } else if (GameEngine.hasFlag(2)) {
                        if (this.skillPicker == null) {
                            this.skillPicker = new ItemPanel(this.game, 1, true);
                        }
                        this.skillPicker.setState(0);
                        this.subState = (byte) 3;
                        if (this.guideHint == 0) {
                            this.guideHint = 1;
                        }
                        ItemPanel.boundItemIds = new int[1];
                        ItemPanel.boundItemIds[0] = this.chosenItem;
                        setMenuCursor(1);
                        return;
                    } else if (GameEngine.hasFlag(4)) {
                        if (this.playerTurn) {
                            if (this.myUnits[this.targetSlot].buffCount == 1) {
                                showTip("封印期间无法施法");
                                return;
                            }
                            setMenuCursor(2);
                            this.subState = (byte) 5;
                            Role role4 = GameEngine.getGameData();
                            this.cursor = (byte) -1;
                            if (role4.getAttributeCount() > 0) {
                                this.cursor = (byte) 0;
                            }
                            this.listTop = (byte) 0;
                            return;
                        }
                        setMenuCursor(2);
                        if (this.myUnits[this.targetSlot + 1].buffCount == 1) {
                            showTip("封印期间无法施法");
                            return;
                        }
                        this.subState = (byte) 7;
                        Role r = GameEngine.getGameData();
                        Pet p = r.getEquip(r.findEquipSlot());
                        this.cursor = (byte) -1;
                        this.listTop = (byte) 0;
                        p.refreshVisible();
                        if (p.getVisibleCount() > 0) {
                            this.cursor = (byte) 0;
                        }
                        return;
                    } else if (GameEngine.hasFlag(8)) {
                        setMenuCursor(3);
                        queueAction(4, 0, 0);
                        return;
                    } else if (GameEngine.hasFlag(16)) {
                        if (this.playerTurn) {
                            setMenuCursor(4);
                            this.subState = (byte) 6;
                            Role r2 = GameEngine.getGameData();
                            this.cursor = (byte) -1;
                            if (r2.getEquipCount() > 0) {
                                this.cursor = (byte) 0;
                                return;
                            }
                        }
                        return;
                    } else if (GameEngine.hasFlag(32)) {
                        if (this.playerTurn) {
                            setMenuCursor(5);
                            queueAction(6, 0, 0);
                            return;
                        }
                        return;
                    } else if (GameEngine.hasFlag(64)) {
                        if (this.playerTurn) {
                            setMenuCursor(6);
                            if (this.myUnits[this.targetSlot + 1] != null) {
                                queueAction(7, 0, this.myUnits[this.targetSlot + 1].tier);
                                return;
                            }
                            return;
                        }
                        setMenuCursor(6);
                        if (this.myUnits[this.targetSlot] != null) {
                            queueAction(7, 0, this.myUnits[this.targetSlot].tier);
                            return;
                        }
                        return;
                    } else if (GameEngine.hasFlag(128)) {
                        if (this.playerTurn) {
                            setMenuCursor(7);
                            this.actionKind = (byte) 8;
                            this.actionArg = 0;
                            int t2 = findSoleEnemy();
                            if (t2 >= 0) {
                                queueAction(this.actionKind, 0, t2);
                                return;
                            }
                            this.subState = (byte) 2;
                            this.unitCursor = (byte) findFirstAliveEnemy();
                            return;
                        }
                        return;
                    } else if (GameEngine.hasFlag(256)) {
                        setMenuCursor(8);
                        queueAction(9, 0, 0);
                        return;
                    } else if (GameEngine.hasFlag(512)) {
                        setMenuCursor(9);
                        setAutoMode(true);
                        return;
                    } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                        if (this.playerTurn) {
                            if (this.menuOptions[this.menuCursor] != 0 && this.menuOptions[this.menuCursor] != 7) {
                                if (this.menuOptions[this.menuCursor] == 1) {
                                    if (this.skillPicker == null) {
                                        this.skillPicker = new ItemPanel(this.game, 1);
                                    }
                                    this.skillPicker.setState(0);
                                    this.subState = (byte) 3;
                                    this.guideHint = 1;
                                    ItemPanel.boundItemIds = new int[1];
                                    ItemPanel.boundItemIds[0] = this.chosenItem;
                                    this.game.showSkillPicker = true;
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 2) {
                                    if (this.myUnits[this.targetSlot].buffCount == 1) {
                                        showTip("封印期间无法施法");
                                        return;
                                    }
                                    this.subState = (byte) 5;
                                    Role r3 = GameEngine.getGameData();
                                    this.cursor = (byte) -1;
                                    if (r3.getAttributeCount() > 0) {
                                        this.cursor = (byte) 0;
                                    }
                                    this.listTop = (byte) 0;
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 3) {
                                    queueAction(4, 0, 0);
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 4) {
                                    this.subState = (byte) 6;
                                    Role r4 = GameEngine.getGameData();
                                    this.cursor = (byte) -1;
                                    if (r4.getEquipCount() > 0) {
                                        this.cursor = (byte) 0;
                                        return;
                                    }
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 5) {
                                    if (this.myUnits[this.targetSlot + 1] == null) {
                                        showChatMessage("没有宠物无法收回");
                                        return;
                                    }
                                    queueAction(6, 0, 0);
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 6) {
                                    if (this.myUnits[this.targetSlot + 1] != null) {
                                        queueAction(7, 0, this.myUnits[this.targetSlot + 1].tier);
                                        return;
                                    }
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 8) {
                                    queueAction(9, 0, 0);
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 9) {
                                    setAutoMode(true);
                                    return;
                                } else if (this.menuOptions[this.menuCursor] == 10) {
                                    this.game.startSaveMenu();
                                    return;
                                } else {
                                    return;
                                }
                            }
                            if (this.menuOptions[this.menuCursor] == 0) {
                                this.actionKind = (byte) 1;
                            } else {
                                this.actionKind = (byte) 8;
                            }
                            this.actionArg = 0;
                            int t3 = findSoleEnemy();
                            if (t3 >= 0) {
                                queueAction(this.actionKind, 0, t3);
                                return;
                            }
                            this.subState = (byte) 2;
                            this.unitCursor = (byte) findFirstAliveEnemy();
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 0) {
                            this.actionKind = (byte) 1;
                            this.actionArg = 0;
                            int t4 = findSoleEnemy();
                            if (t4 >= 0) {
                                queueAction(this.actionKind, 0, t4);
                                return;
                            }
                            this.subState = (byte) 2;
                            this.unitCursor = (byte) findFirstAliveEnemy();
                            if (this.guideHint == 3 || this.guideHint == 7) {
                                this.guideHint = this.guideHint == 3 ? 4 : 8;
                                return;
                            }
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 1) {
                            if (this.skillPicker == null) {
                                this.skillPicker = new ItemPanel(this.game, 1);
                            }
                            this.skillPicker.setState(0);
                            this.subState = (byte) 3;
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 2) {
                            if (this.myUnits[this.targetSlot + 1].buffCount == 1) {
                                showTip("封印期间无法施法");
                                return;
                            }
                            this.subState = (byte) 7;
                            Role r5 = GameEngine.getGameData();
                            Pet p2 = r5.getEquip(r5.findEquipSlot());
                            this.cursor = (byte) -1;
                            this.listTop = (byte) 0;
                            if (p2 != null) {
                                p2.refreshVisible();
                                if (p2.getVisibleCount() > 0) {
                                    this.cursor = (byte) 0;
                                }
                            }
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 3) {
                            queueAction(4, 0, 0);
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 6) {
                            if (this.myUnits[this.targetSlot] != null) {
                                queueAction(7, 0, this.myUnits[this.targetSlot].tier);
                                return;
                            }
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 8) {
                            queueAction(9, 0, 0);
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 9) {
                            setAutoMode(true);
                            return;
                        } else if (this.menuOptions[this.menuCursor] == 10) {
                            this.game.startSaveMenu();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (this.subState == 2) {
                    // -1: no decision by touch, 0: touched outside any enemy, 1: touched the selected enemy again
                    int tapResult = -1;
                    // A touch inside the 28x50 box above an enemy's position selects that enemy.
                    // Touching the already selected enemy confirms, and a touch anywhere else
                    // cancels back to the menu.
                    if (GameScreen.isScreenTapped()) {
                        tapResult = 0;
                        for (int k2 = 0; k2 < this.enemyUnits.length; k2++) {
                            if (this.enemyUnits[k2] != null && GameScreen.isPointerIn(this.enemyUnits[k2].posX - 14, this.enemyUnits[k2].posY - 50, 28, 50, false)) {
                                if (this.unitCursor != k2) {
                                    this.unitCursor = (byte) k2;
                                    tapResult = -1;
                                    break;
                                }
                                tapResult = 1;
                                break;
                            }
                        }
                    }
                    if (tapResult == 0 || GameEngine.hasFlag(262144)) {
                        this.subState = (byte) 1;
                        this.menuCursor = (byte) 0;
                        return;
                    } else if (GameEngine.hasFlag(4096) || GameEngine.hasFlag(8192)) {
                        do {
                            if (this.unitCursor > 0) {
                                this.unitCursor = (byte) (this.unitCursor - 1);
                            } else {
                                this.unitCursor = (byte) 5;
                            }
                        } while (this.enemyUnits[this.unitCursor] == null || this.enemyUnits[this.unitCursor].fainted);
                        return;
                    } else if (GameEngine.hasFlag(32768) || GameEngine.hasFlag(16384)) {
                        do {
                            if (this.unitCursor < 5) {
                                this.unitCursor = (byte) (this.unitCursor + 1);
                            } else {
                                this.unitCursor = (byte) 0;
                            }
                        } while (this.enemyUnits[this.unitCursor] == null || this.enemyUnits[this.unitCursor].fainted);
                        return;
                    } else if (tapResult == 1 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                        // The target is sent as the enemy's tier.
                        queueAction(this.actionKind, this.actionArg, this.enemyUnits[this.unitCursor].tier);
                        return;
                    } else {
                        return;
                    }
                } else if (this.subState == 5) {
                    // Character skill list. Touch rows are 20 pixels high from y 110, and touching
                    // the highlighted row confirms; the arrow areas at the bottom also step the
                    // list.
                    Role role5 = GameEngine.getGameData();
                    GameScreen.instance.checkBottomButton();
                    boolean tapped = false;
                    int k3 = this.listTop;
                    // The loop covers the smaller of 6 and the rows left after listTop.
                    while (k3 - this.listTop < (6 > role5.getAttributeCount() - this.listTop ? role5.getAttributeCount() - this.listTop : 6)) {
                        if (!GameScreen.isPointerIn(36, 110 + ((k3 - this.listTop) * 20), 166, 19, false)) {
                            k3++;
                            continue;
                        }
                        if (k3 != this.cursor) {
                            this.cursor = (byte) k3;
                        } else {
                            tapped = true;
                        }
                        break;
                    }
                    if (GameEngine.hasFlag(262144)) {
                        this.subState = (byte) 1;
                        this.menuCursor = (byte) 2;
                        return;
                    }
                    if (GameEngine.hasFlag(4096) || GameScreen.isPointerIn(98, 250, 22, 13, false)) {
                        // Stepping up from the first row wraps to the last skill and scrolls it
                        // into view: with 9 skills the cursor becomes 8 and listTop 3.
                        if (this.cursor > 0) {
                            this.cursor = (byte) (this.cursor - 1);
                            if (this.listTop > this.cursor) {
                                this.listTop = (byte) (this.listTop - 1);
                            }
                        } else if (role5.getAttributeCount() > 0) {
                            this.cursor = (byte) (role5.getAttributeCount() - 1);
                            if (this.cursor > 5) {
                                this.listTop = (byte) (this.cursor - 5);
                            }
                        }
                        return;
                    } else if (GameEngine.hasFlag(32768) || GameScreen.isPointerIn(125, 250, 22, 13, false)) {
                        // Stepping down past the last skill wraps to the top of the list.
                        if (this.cursor >= role5.getAttributeCount() - 1) {
                            this.cursor = (byte) 0;
                            this.listTop = (byte) 0;
                            return;
                        }
                        this.cursor = (byte) (this.cursor + 1);
                        if (this.listTop + 5 < this.cursor) {
                            this.listTop = (byte) (this.listTop + 1);
                            return;
                        }
                        return;
                    } else if (tapped || GameEngine.hasAnyLowFlag() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                        // When hasAnyLowFlag reports a flag, firstFlagIndex becomes the cursor,
                        // choosing a row by its number; an index outside the list returns to the
                        // menu.
                        if (GameEngine.hasAnyLowFlag()) {
                            this.cursor = (byte) GameEngine.firstFlagIndex();
                        }
                        if (this.cursor < 0 || this.cursor >= role5.getAttributeCount()) {
                            this.subState = (byte) 1;
                            this.menuCursor = (byte) 2;
                            return;
                        }
                        this.actionKind = (byte) 2;
                        Role r6 = GameEngine.getGameData();
                        this.actionArg = r6.getAttributeId(this.cursor);
                        // A skill costs mp from the role, checked against the list's cost for that
                        // row.
                        if (r6.getMp() < r6.getAttributeCost(this.cursor)) {
                            showChatMessage("法力不够不能使用");
                            return;
                        }
                        // Skill 121 also needs hp of at least 60 % of max hp: with maxHp 500 it is
                        // refused below 300.
                        if (this.actionArg == 121 && r6.getHp() < (r6.getMaxHp() * 60) / 100) {
                            showChatMessage("气血或法力不够，无法使用技能");
                            return;
                        } else if (this.actionArg < 100) {
                            this.subState = (byte) 2;
                            this.unitCursor = (byte) findFirstAliveEnemy();
                            if (this.guideHint == 5) {
                                this.guideHint = 6;
                                return;
                            }
                            return;
                        } else {
                            this.subState = (byte) 4;
                            this.unitCursor = this.targetSlot;
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (this.subState == 7) {
                    // Pet skill list, read from the pet at findEquipSlot; without a pet nothing
                    // reacts.
                    boolean tapped2 = false;
                    Role role6 = GameEngine.getGameData();
                    Pet p3 = role6.getEquip(role6.findEquipSlot());
                    if (p3 != null) {
                        int k4 = this.listTop;
                        while (k4 - this.listTop < (6 > p3.getVisibleCount() - this.listTop ? p3.getVisibleCount() - this.listTop : 6)) {
                            if (!GameScreen.isPointerIn(38, 111 + ((k4 - this.listTop) * 20), 163, 18, false)) {
                                k4++;
                                continue;
                            }
                            if (this.cursor != k4) {
                                this.cursor = (byte) k4;
                            } else {
                                tapped2 = true;
                            }
                            break;
                        }
                        if (!GameEngine.hasFlag(262144)) {
                            if (GameEngine.hasFlag(4096)) {
                                if (this.cursor > 0) {
                                    this.cursor = (byte) (this.cursor - 1);
                                    if (this.listTop > this.cursor) {
                                        this.listTop = (byte) (this.listTop - 1);
                                        return;
                                    }
                                }
                                return;
                            } else if (GameEngine.hasFlag(32768)) {
                                if (this.cursor < p3.getVisibleCount() - 1) {
                                    this.cursor = (byte) (this.cursor + 1);
                                    if (this.listTop + 5 < this.cursor) {
                                        this.listTop = (byte) (this.listTop + 1);
                                        return;
                                    }
                                }
                                return;
                            } else if (tapped2 || GameEngine.hasAnyLowFlag() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                                if (GameEngine.hasAnyLowFlag()) {
                                    this.cursor = (byte) GameEngine.firstFlagIndex();
                                }
                                if (this.cursor == -1 || this.cursor >= p3.getVisibleCount()) {
                                    this.cursor = (byte) 0;
                                    return;
                                }
                                this.actionArg = p3.getVisibleSkillId(this.cursor);
                                if (this.actionArg < 0) {
                                    return;
                                }
                                this.actionKind = (byte) 2;
                                // The pet's check compares the skill cost with the pet unit's
                                // maxMp.
                                if (this.myUnits[this.targetSlot + 1].maxMp < p3.getVisibleSkillCost(this.cursor)) {
                                    showChatMessage("法力不够不能使用");
                                    return;
                                }
                                if (this.actionArg < 100) {
                                    this.subState = (byte) 2;
                                    this.unitCursor = (byte) findFirstAliveEnemy();
                                    return;
                                } else if (this.actionArg >= 150 && (this.actionArg == 151 || this.actionArg == 152 || this.actionArg == 153 || this.actionArg == 158)) {
                                    this.subState = (byte) 2;
                                    this.unitCursor = (byte) findFirstAliveEnemy();
                                    return;
                                } else {
                                    this.subState = (byte) 4;
                                    this.unitCursor = this.targetSlot;
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            this.subState = (byte) 1;
                            this.menuCursor = (byte) 2;
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (this.subState == 6) {
                    // Pet list: touch rows are 22 pixels high from y 112; touching the highlighted
                    // row confirms. queueAction(5, cursor, 0) sends the list index as the
                    // argument.
                    GameScreen.instance.checkBottomButton();
                    boolean tapped3 = false;
                    Role role7 = GameEngine.getGameData();
                    int k5 = 0;
                    while (k5 < (6 > role7.getEquipCount() - this.listTop ? role7.getEquipCount() - this.listTop : 6)) {
                        if (!GameScreen.isPointerIn(38, 112 + (k5 * 22), 164, 21, false)) {
                            k5++;
                            continue;
                        }
                        // Rows are touched relative to listTop, so the touched row k maps to
                        // cursor listTop + k.
                        if (k5 != this.cursor - this.listTop) {
                            this.cursor = (byte) (this.listTop + k5);
                        } else {
                            tapped3 = true;
                        }
                        break;
                    }
                    if (GameEngine.hasFlag(262144)) {
                        this.subState = (byte) 1;
                        return;
                    } else if ((this.listTop > 0 && GameScreen.isPointerIn(90, 249, 21, 12, false)) || GameEngine.hasFlag(4096)) {
                        if (this.cursor > 0) {
                            this.cursor = (byte) (this.cursor - 1);
                        }
                        if (this.listTop > this.cursor) {
                            this.listTop = (byte) (this.listTop - 1);
                            return;
                        }
                        return;
                    } else if ((this.listTop + 6 < role7.getEquipCount() && GameScreen.isPointerIn(130, 249, 21, 12, false)) || GameEngine.hasFlag(32768)) {
                        if (this.cursor < role7.getEquipCount() - 1) {
                            this.cursor = (byte) (this.cursor + 1);
                            if (this.cursor > this.listTop + 5) {
                                this.listTop = (byte) (this.listTop + 1);
                                return;
                            }
                        }
                        return;
                    } else if ((!tapped3 && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) || this.cursor < 0) {
                        return;
                    } else {
                        queueAction(5, this.cursor, 0);
                        return;
                    }
                } else if (this.subState == 3) {
                    // When the panel reports a result, getPendingSlot gives the chosen bag slot or
                    // -1 for cancel. The item is checked against the scene, its type and the
                    // usable bag size before the own-side picker opens with kind 3.
                    if (this.skillPicker.update()) {
                        int ss = this.skillPicker.getPendingSlot();
                        if (ss == -1) {
                            this.subState = (byte) 1;
                            this.menuCursor = (byte) 1;
                            return;
                        }
                        if (this.sceneId == 24) {
                            showTip("本场景不能使用!");
                            return;
                        }
                        boolean usable;
                        Gear item = GameEngine.getGameData().getBagItem(ss);
                        // Only items with template level 16 or 14, special items and item id 1805
                        // can be used in battle.
                        if (item != null) {
                            if (item.template.level == 16) {
                                usable = true;
                            } else if (item.template.level == 14) {
                                usable = true;
                            } else if (item.isSpecial() || item.itemId == 1805) {
                                usable = true;
                            } else {
                                usable = false;
                            }
                        } else {
                            usable = false;
                        }
                        if (!usable) {
                            showTip("战斗中无法使用!");
                            return;
                        }
                        Role bagOwner = GameEngine.getGameData();
                        // Bag slots from (packageTier + 2) * 18 + bagBonus on are unusable:
                        // packageTier 1 and bagBonus 0 allow slots 0–53.
                        if (ss >= (bagOwner.packageTier + 2) * 18 + bagOwner.bagBonus) {
                            showTip("该行囊格已失效，不能使用!");
                            return;
                        }
                        // Scenes 2 and 3 also refuse template level 14 and special items.
                        if (this.sceneId == 3 || this.sceneId == 2) {
                            Gear pkItem = GameEngine.getGameData().getBagItem(ss);
                            if (pkItem.template.level == 14 || pkItem.isSpecial()) {
                                showTip("PK,切磋中无法使用");
                                return;
                            }
                        }
                        ItemPanel.boundItemIds = null;
                        this.subState = (byte) 4;
                        this.actionKind = (byte) 3;
                        this.actionArg = ss;
                        this.unitCursor = this.targetSlot;
                        if (this.chosenItem != -1) {
                            this.guideHint = 2;
                            return;
                        }
                        return;
                    }
                    return;
                } else if (this.subState != 4) {
                    return;
                } else {
                    // Own-side target picker: touching a unit's 28x50 box selects it, and touching
                    // the selected one confirms. Stepping skips empty slots and units flagged
                    // reservedG, and the target is sent as the unit's tier.
                    boolean tapped4 = false;
                    for (int k6 = 0; k6 < this.myUnits.length; k6++) {
                        if (this.myUnits[k6] != null && GameScreen.isPointerIn(this.myUnits[k6].posX - 14, this.myUnits[k6].posY - 50, 28, 50, false)) {
                            if (this.unitCursor != k6) {
                                this.unitCursor = (byte) k6;
                            } else {
                                tapped4 = true;
                            }
                        }
                    }
                    if (GameEngine.hasFlag(262144)) {
                        this.subState = (byte) 1;
                        this.cursor = (byte) 0;
                        return;
                    } else if (GameEngine.hasFlag(4096) || GameEngine.hasFlag(16384)) {
                        do {
                            if (this.unitCursor > 0) {
                                this.unitCursor = (byte) (this.unitCursor - 1);
                            } else {
                                this.unitCursor = (byte) 5;
                            }
                        } while (this.myUnits[this.unitCursor] == null || this.myUnits[this.unitCursor].reservedG);
                        return;
                    } else if (GameEngine.hasFlag(32768) || GameEngine.hasFlag(8192)) {
                        do {
                            if (this.unitCursor < 5) {
                                this.unitCursor = (byte) (this.unitCursor + 1);
                            } else {
                                this.unitCursor = (byte) 0;
                            }
                        } while (this.myUnits[this.unitCursor] == null || this.myUnits[this.unitCursor].reservedG);
                        return;
                    } else if (!tapped4 && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        return;
                    } else {
                        queueAction(this.actionKind, this.actionArg, this.myUnits[this.unitCursor].tier);
                        return;
                    }
                }
            default:
                return;
        }
    }

    private void removeUnit(boolean own, int slot) {
        if (own) {
            this.myUnits[slot] = null;
        } else {
            this.enemyUnits[slot] = null;
        }
    }

    /**
     * Creates a unit bound to the engine and this battle. When slot is 1–12 it is stored at index
     * slot - 1 (slots 7–12 at slot - 7) on the side chosen by own. Rows sit at y 99, 176 and 256:
     * own odd slots at x 212 and even slots at 163, enemies mirrored at 29 and 78, so own slot 9
     * goes to index 2 at (212, 176). Slots outside 1–12 return an unplaced unit.
     */
    private BattleUnit createUnit(int id, int slot, String name, boolean own, int type) {
        BattleUnit u = new BattleUnit(id, type, slot, name, own);
        u.bindContext(this.game, this);
        if (slot < 1 || slot > 12) {
            return u;
        }
        int slot2 = slot - 1;
        if (slot > 6) {
            slot2 = slot - 7;
        }
        if (own) {
            this.myUnits[slot2] = u;
            if (slot != 1 && slot != 7) {
                if (slot != 2 && slot != 8) {
                    if (slot != 3 && slot != 9) {
                        if (slot != 4 && slot != 10) {
                            if (slot != 5 && slot != 11) {
                                this.myUnits[slot2].setPosition(163, 256);
                            } else {
                                this.myUnits[slot2].setPosition(212, 256);
                            }
                        } else {
                            this.myUnits[slot2].setPosition(163, 176);
                        }
                    } else {
                        this.myUnits[slot2].setPosition(212, 176);
                    }
                } else {
                    this.myUnits[slot2].setPosition(163, 99);
                }
            } else {
                this.myUnits[slot2].setPosition(212, 99);
            }
        } else {
            this.enemyUnits[slot2] = u;
            if (slot != 1 && slot != 7) {
                if (slot != 2 && slot != 8) {
                    if (slot != 3 && slot != 9) {
                        if (slot != 4 && slot != 10) {
                            if (slot != 5 && slot != 11) {
                                this.enemyUnits[slot2].setPosition(78, 256);
                            } else {
                                this.enemyUnits[slot2].setPosition(29, 256);
                            }
                        } else {
                            this.enemyUnits[slot2].setPosition(78, 176);
                        }
                    } else {
                        this.enemyUnits[slot2].setPosition(29, 176);
                    }
                } else {
                    this.enemyUnits[slot2].setPosition(78, 99);
                }
            } else {
                this.enemyUnits[slot2].setPosition(29, 99);
            }
        }
        return u;
    }

    /**
     * Finds a unit by tier, searching the own side first; packets name units by this value.
     */
    public final BattleUnit findUnitById(int id) {
        for (int k = 0; k < 6; k++) {
            if (this.myUnits[k] != null && this.myUnits[k].tier == id) {
                return this.myUnits[k];
            }
        }
        for (int k2 = 0; k2 < 6; k2++) {
            if (this.enemyUnits[k2] != null && this.enemyUnits[k2].tier == id) {
                return this.enemyUnits[k2];
            }
        }
        return null;
    }

    /**
     * The same lookup returning the timeline slot: the own index 0–5, the enemy index + 6, or -1.
     */
    private int findUnitSlot(int id) {
        for (int k = 0; k < 6; k++) {
            if (this.myUnits != null && this.myUnits[k] != null && this.myUnits[k].tier == id) {
                return k;
            }
        }
        for (int k2 = 0; k2 < 6; k2++) {
            if (this.enemyUnits != null && this.enemyUnits[k2] != null && this.enemyUnits[k2].tier == id) {
                return k2 + 6;
            }
        }
        return -1;
    }

    /**
     * Pops the front pending action into its actor's roster and points actorSlot at the actor.
     * Returns false without popping when nothing is pending or the actor, matched by layer against
     * tier, is not on the field.
     */
    private boolean dequeueAction() {
        GameEngine.debugMessage = "BtpopBt";
        if (this.pendingCount == 0) {
            return false;
        }
        if (this.pendingActions == null || this.pendingActions[0] == null) {
            return false;
        }
        GameEngine.debugMessage = "BtpopBt0";
        this.actorSlot = (byte) findUnitSlot(this.pendingActions[0].layer);
        if (this.actorSlot == -1) {
            return false;
        }
        GameEngine.debugMessage = "BtpopBt1";
        if (this.actorSlot < 6) {
            if (this.myUnits == null || this.myUnits[this.actorSlot] == null) {
                return false;
            }
            this.myUnits[this.actorSlot].roster = this.pendingActions[0];
        } else if (this.enemyUnits == null || this.enemyUnits[this.actorSlot - 6] == null) {
            return false;
        } else {
            this.enemyUnits[this.actorSlot - 6].roster = this.pendingActions[0];
        }
        GameEngine.debugMessage = "BtpopBt2";
        this.pendingActions[0] = null;
        for (int k = 0; k < this.pendingCount - 1; k++) {
            this.pendingActions[k] = this.pendingActions[k + 1];
        }
        GameEngine.debugMessage = "BtpopBt3";
        this.pendingActions[this.pendingCount - 1] = null;
        this.pendingCount = (byte) (this.pendingCount - 1);
        return true;
    }

    /**
     * Appends code 1 (move toward the target) at tick seq. Spec stores these fields as bytes, so
     * ticks must stay at 127 or below.
     */
    private void queueStep(int seq, int slot, int dist) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 1;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.events[this.eventCount].z = (byte) dist;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 2, value damage, at tick seq.
     */
    private void queueEffect(int seq, int slot, int value) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 2;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.events[this.eventCount].value = value;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 3 (startCast) at tick seq.
     */
    private void queueSpecial(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 3;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends two events: code 21 (startGuard) at seq and code 4 (cast flash) two ticks later.
     */
    private void queueCast(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 21;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 4;
        this.events[this.eventCount].y = (byte) (seq + 2);
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 6 (hit animation) at tick seq.
     */
    private void queueHit(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 6;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 7 (hit-flash animation) at the fixed tick 4, whatever seq is.
     */
    private void queueGuard(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 7;
        this.events[this.eventCount].y = (byte) 4;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 8 (flee) at the fixed tick 1.
     */
    private void queueFlee(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 8;
        this.events[this.eventCount].y = (byte) 1;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 9 (call circle) at the fixed tick 1.
     */
    private void queueSummon(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 9;
        this.events[this.eventCount].y = (byte) 1;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 11, the skill animation for skill, at tick seq.
     */
    private void queueSkill(int seq, int slot, int skill) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 11;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.events[this.eventCount].value = skill;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 12, a heal of amount, at tick seq.
     */
    private void queueBuff(int seq, int slot, int amount) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 12;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.events[this.eventCount].value = amount;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 13, status badge amount, at tick seq.
     */
    private void queueDebuff(int seq, int slot, int amount) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 13;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.events[this.eventCount].value = amount;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 17 (startDefeat) at the fixed tick 4.
     */
    private void queueRecover(int seq, int slot) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 17;
        this.events[this.eventCount].y = (byte) 4;
        this.events[this.eventCount].type = (byte) slot;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends code 19 at tick seq; phase goes into z, which nudgeBack receives.
     */
    private void queueAttack(int seq, int slot, int phase) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 19;
        this.events[this.eventCount].y = (byte) seq;
        this.events[this.eventCount].type = (byte) slot;
        this.events[this.eventCount].z = (byte) phase;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Appends the closing code 0. Firing it ends playback, so it must be the last and latest event
     * of a move.
     */
    private void queueWait(int seq) {
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 0;
        this.events[this.eventCount].y = (byte) seq;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * When the actor's roster.height is 1, clears the partner position slot + 1 on the actor's
     * side.
     */
    private void releaseLinkedUnit(int slot) {
        if (slot < 6) {
            if (this.myUnits[slot].roster.height == 1) {
                this.myUnits[slot + 1] = null;
            }
        } else if (this.enemyUnits[slot - 6].roster.height == 1) {
            this.enemyUnits[(slot - 6) + 1] = null;
        }
    }

    /**
     * Moves the unit built from the call packet (roster.nodes[0]) into the position after the
     * caller and loads its animations.
     */
    private void summonLinked(int slot) {
        if (slot < 6) {
            if (this.myUnits[slot].roster.height == 1) {
                this.myUnits[slot + 1] = this.myUnits[slot].roster.nodes[0];
                this.myUnits[slot + 1].loadAnimations();
            }
        } else if (this.enemyUnits[slot - 6].roster.height == 1) {
            this.enemyUnits[(slot - 6) + 1] = this.enemyUnits[slot - 6].roster.nodes[0];
            this.enemyUnits[(slot - 6) + 1].loadAnimations();
        }
    }

    /**
     * Removes the unit with this tier only if it is an enemy; own units and unknown ids (slot -1)
     * are left alone.
     */
    private void removeDeadEnemy(int unitId) {
        int slot = findUnitSlot(unitId);
        if (slot - 6 < 0) {
            return;
        }
        this.enemyUnits[slot - 6] = null;
    }

    /**
     * Runs when a skill animation finishes. For skill actions (kind 2) with codes 155, 156 and 157
     * that hit, it sets the target's effectState to 1, 2 or 3, with duration reservedX taken from
     * offsets[0]. Each finished animation of the action runs it again with the same values.
     * Attacks count state 1 down per strike; tickUnitStatus counts states 2 and 3 down per round.
     */
    private void applySkillStatus() {
        BattleUnit u;
        BattleUnit u2;
        BattleUnit u3;
        BattleUnit u4;
        if (this.actorSlot < 6) {
            u = this.myUnits[this.actorSlot];
        } else {
            u = this.enemyUnits[this.actorSlot - 6];
        }
        if (u == null) {
            return;
        }
        SpriteData act = u.roster;
        if (act == null) {
            return;
        }
        if (act.kind == 2) {
            if (act.width == 155) {
                if (act.paletteData[0] == 1 && (u4 = findUnitById(act.pixelData[0])) != null) {
                    u4.effectState = (byte) 1;
                    u4.reservedX = (byte) act.offsets[0];
                }
            } else if (act.width == 156) {
                if (act.paletteData[0] == 1 && (u3 = findUnitById(act.pixelData[0])) != null) {
                    u3.effectState = (byte) 2;
                    u3.reservedX = (byte) act.offsets[0];
                }
            } else if (act.width == 157 && act.paletteData[0] == 1 && (u2 = findUnitById(act.pixelData[0])) != null) {
                u2.effectState = (byte) 3;
                u2.reservedX = (byte) act.offsets[0];
            }
        }
    }

    /**
     * A type-1 unit's partner is the next slot and any other unit's is the previous slot. Works on
     * timeline slots, so enemy slot 7 of type 1 pairs with 8.
     */
    private int findPartnerSlot(int slot) {
        if (slot < 6) {
            if (this.myUnits[slot].type == 1) {
                return slot + 1;
            }
            return slot - 1;
        } else if (this.enemyUnits[slot - 6].type == 1) {
            return slot + 1;
        } else {
            return slot - 1;
        }
    }

    /**
     * Plays a group summon (kind 14): a cast at tick 1, then each node with tier 1–12 is placed by
     * createUnit's layout, on the own side when flipped is true. Its animations are loaded and any
     * bubble text is shown. Nodes left null during parsing are skipped, and the move closes at
     * tick 10.
     */
    private void executeSummon(SpriteData act) {
        if (this.castEffect == null) {
            this.castEffect = new Animation2();
            this.castEffect.loadFromResource("cast", "cast");
            this.castEffect.setAction(0);
            this.castEffect.setLoop(false);
        }
        queueCast(1, this.actorSlot);
        for (int i = 0; i < act.mode; i++) {
            BattleUnit summon = act.nodes[i];
            if (summon == null || summon.tier < 1 || summon.tier > 12) {
                continue;
            }
            BattleUnit u = null;
            int slot = summon.tier;
            int slot2 = slot - 1;
            if (slot > 6) {
                slot2 = slot - 7;
            }
            if (summon.flipped) {
                this.myUnits[slot2] = summon;
                if (slot != 1 && slot != 7) {
                    if (slot != 2 && slot != 8) {
                        if (slot != 3 && slot != 9) {
                            if (slot != 4 && slot != 10) {
                                if (slot != 5 && slot != 11) {
                                    this.myUnits[slot2].setPosition(163, 256);
                                } else {
                                    this.myUnits[slot2].setPosition(212, 256);
                                }
                            } else {
                                this.myUnits[slot2].setPosition(163, 176);
                            }
                        } else {
                            this.myUnits[slot2].setPosition(212, 176);
                        }
                    } else {
                        this.myUnits[slot2].setPosition(163, 99);
                    }
                } else {
                    this.myUnits[slot2].setPosition(212, 99);
                }
                u = this.myUnits[slot2];
            } else {
                this.enemyUnits[slot2] = summon;
                if (slot != 1 && slot != 7) {
                    if (slot != 2 && slot != 8) {
                        if (slot != 3 && slot != 9) {
                            if (slot != 4 && slot != 10) {
                                if (slot != 5 && slot != 11) {
                                    this.enemyUnits[slot2].setPosition(78, 256);
                                } else {
                                    this.enemyUnits[slot2].setPosition(29, 256);
                                }
                            } else {
                                this.enemyUnits[slot2].setPosition(78, 176);
                            }
                        } else {
                            this.enemyUnits[slot2].setPosition(29, 176);
                        }
                    } else {
                        this.enemyUnits[slot2].setPosition(78, 99);
                    }
                } else {
                    this.enemyUnits[slot2].setPosition(29, 99);
                }
                u = this.enemyUnits[slot2];
            }
            u.loadAnimations();
            if (u.bubbleText != null && u.bubbleText.length() != 0) {
                u.showBubble(u.bubbleText);
            }
        }
        queueWait(10);
    }

    /**
     * Builds a skill timeline for action kinds 2 and 10. The code in act.width sets the behaviour:
     * below 50 direct damage, 50–99 a timed control status, 100–149 a timed support status bit,
     * 151–158 special skills, and 201 a charge attack. Effects start at startSeq, and the closing
     * wait follows the skill animation's getWidth(0), or 10 ticks when there is no animation.
     */
    private void executeSkillAction(SpriteData act) {
        Animation2 effectAnim = null;
        BattleUnit u;
        if (this.actorSlot < 6) {
            u = this.myUnits[this.actorSlot];
        } else {
            u = this.enemyUnits[this.actorSlot - 6];
        }
        short code = act.width;
        // Codes 21 and 23 open with code 20 (retreat and flash) instead of a cast, and code 201
        // has no opening cast.
        if (code == 21 || code == 23) {
            if (this.events[this.eventCount] == null) {
                this.events[this.eventCount] = new Spec(this);
            }
            this.events[this.eventCount].x = (byte) 20;
            this.events[this.eventCount].y = (byte) 1;
            this.events[this.eventCount].type = this.actorSlot;
            this.eventCount = (byte) (this.eventCount + 1);
        } else if (code != 201) {
            queueCast(1, this.actorSlot);
        }
        // The rage cost act.size is taken when the move is built, not when it plays.
        u.reduceRage(act.size);
        if (this.castEffect == null) {
            this.castEffect = new Animation2();
            this.castEffect.loadFromResource("cast", "cast");
            this.castEffect.setAction(0);
            this.castEffect.setLoop(false);
        }
        // player characters use a fixed cast delay depending on look and gender
        int attackDelay = 0;
        if (u.type == 1) {
            if (!u.female) {
                attackDelay = u.variant == 1 ? 14 : u.variant == 2 ? 11 : u.variant == 3 ? 11 : u.variant == 4 ? 11 : 4;
            } else if (u.variant == 1) {
                attackDelay = 9;
            } else if (u.variant == 2) {
                attackDelay = 11;
            } else if (u.variant == 3) {
                attackDelay = 11;
            } else if (u.variant == 4) {
                attackDelay = 9;
            } else {
                attackDelay = 9;
            }
        }
        // Player characters wait a fixed delay chosen by look and gender; other units wait the
        // cast animation's getHeight(0). A male of variant 1 starts effects at tick 15, a female
        // of variant 4 at tick 10.
        int startSeq = attackDelay > 0 ? attackDelay + 1 : 1 + this.castEffect.getHeight(0);
        if (code != 21 && code != 23 && code != 201) {
            effectAnim = loadSkillAnimation(code);
        }
        if (code < 50) {
            // For each target: the skill animation (or, for codes 21 and 23, a hit animation when
            // it lands), damage when paletteData is 1, damage of xCoords to the caster when timing
            // is 1, badge 1 when paletteData is 0, and badge 2 on the caster when maskData is 1.
            // When yCoords is positive, the target's partner is nudged, hit and takes that amount.
            for (int t = 0; t < act.originY; t++) {
                int targetSlot = findUnitSlot(act.pixelData[t]);
                if (targetSlot != -1) {
                    BattleUnit tu = targetSlot < 6 ? this.myUnits[targetSlot] : this.enemyUnits[targetSlot - 6];
                    int damage = act.offsets[t];
                    if (code != 21 && code != 23) {
                        queueSkill(startSeq, targetSlot, code);
                    } else if (act.paletteData[t] == 1) {
                        queueHit(startSeq, targetSlot);
                    }
                    if (act.paletteData[t] == 1) {
                        queueEffect(startSeq, targetSlot, damage);
                    }
                    if (act.timing[t] == 1) {
                        queueEffect(startSeq, this.actorSlot, act.xCoords[t]);
                    }
                    if (act.paletteData[t] == 0) {
                        queueDebuff(startSeq, targetSlot, 1);
                    }
                    if (act.maskData[t] == 1) {
                        queueDebuff(startSeq, this.actorSlot, 2);
                    }
                    if (act.yCoords[t] > 0) {
                        queueAttack(startSeq, findPartnerSlot(targetSlot), tu.tier);
                        queueHit(startSeq, findPartnerSlot(targetSlot));
                        queueEffect(startSeq, findPartnerSlot(targetSlot), act.yCoords[t]);
                    }
                }
            }
        } else if (code < 100) {
            // Statuses are set at build time: 50–54 give buffCount 1, which blocks skill lists;
            // 55–58 give 2, with per-round damage reservedD also dealt now; 59–62 give 3; 63–66
            // give 4, which the next hit clears; 67–99 give 5. Values 3 and 5 stop the unit from
            // choosing commands, and each lasts reservedP rounds.
            if (code < 55) {
                for (int t2 = 0; t2 < act.originY; t2++) {
                    if (act.paletteData[t2] == 1) {
                        BattleUnit tu2 = findUnitById(act.pixelData[t2]);
                        if (tu2 != null) {
                            tu2.buffCount = 1;
                            tu2.reservedP = (byte) act.offsets[t2];
                        }
                    }
                }
            } else if (code < 59) {
                for (int t3 = 0; t3 < act.originY; t3++) {
                    if (act.paletteData[t3] == 1) {
                        int targetSlot2 = findUnitSlot(act.pixelData[t3]);
                        if (targetSlot2 != -1) {
                            BattleUnit tu3 = findUnitById(act.pixelData[t3]);
                            if (tu3 != null) {
                                tu3.buffCount = 2;
                                tu3.reservedP = (byte) act.offsets[t3];
                                tu3.reservedD = act.xCoords[t3];
                            }
                            queueEffect(startSeq, targetSlot2, act.xCoords[t3]);
                        }
                    }
                }
            } else if (code < 63) {
                for (int t4 = 0; t4 < act.originY; t4++) {
                    if (act.paletteData[t4] == 1) {
                        BattleUnit tu4 = findUnitById(act.pixelData[t4]);
                        if (tu4 != null) {
                            tu4.buffCount = 3;
                            tu4.reservedP = (byte) act.offsets[t4];
                        }
                    }
                }
            } else if (code < 67) {
                for (int t5 = 0; t5 < act.originY; t5++) {
                    if (act.paletteData[t5] == 1) {
                        BattleUnit tu5 = findUnitById(act.pixelData[t5]);
                        if (tu5 != null) {
                            tu5.buffCount = 4;
                            tu5.reservedP = (byte) act.offsets[t5];
                        }
                    }
                }
            } else {
                for (int t6 = 0; t6 < act.originY; t6++) {
                    if (act.paletteData[t6] == 1) {
                        BattleUnit tu6 = findUnitById(act.pixelData[t6]);
                        if (tu6 != null) {
                            tu6.buffCount = 5;
                            tu6.reservedP = (byte) act.offsets[t6];
                        }
                    }
                }
            }
            // Every target found gets the skill animation, hit or not.
            for (int t7 = 0; t7 < act.originY; t7++) {
                int targetSlot3 = findUnitSlot(act.pixelData[t7]);
                if (targetSlot3 != -1) {
                    queueSkill(startSeq, targetSlot3, code);
                }
            }
        } else if (code < 150) {
            // Support codes set a status bit with its round counter: 100–104 bit 1, 105–108 bit 2,
            // 109–112 bit 4 (raised maxHp), 113–116 bit 8, 117–120 bit 16. Code 121 heals the
            // target by offsets[0] and deals xCoords[0] to the caster at once.
            if (code < 105) {
                for (int t8 = 0; t8 < act.originY; t8++) {
                    BattleUnit tu7 = findUnitById(act.pixelData[t8]);
                    if (tu7 != null) {
                        tu7.statusBits |= 1;
                        tu7.reservedT = (byte) act.offsets[t8];
                    }
                }
            } else if (code < 109) {
                for (int t9 = 0; t9 < act.originY; t9++) {
                    BattleUnit tu8 = findUnitById(act.pixelData[t9]);
                    if (tu8 != null) {
                        tu8.statusBits |= 2;
                        tu8.reservedV = (byte) act.offsets[t9];
                    }
                }
            } else if (code < 113) {
                for (int t10 = 0; t10 < act.originY; t10++) {
                    BattleUnit tu9 = findUnitById(act.pixelData[t10]);
                    // For bit 4, an offsets value of 0 means a heal only. Otherwise the old maxHp
                    // is saved in reservedL and maxHp grows by xCoords, for example from 400 to
                    // 500 until the status runs out.
                    if (act.offsets[t10] == 0) {
                        int targetSlot4 = findUnitSlot(act.pixelData[t10]);
                        if (targetSlot4 != -1) {
                            queueBuff(startSeq, targetSlot4, act.xCoords[t10]);
                        }
                    } else if (tu9 == null) {
                        continue;
                    } else {
                        tu9.statusBits |= 4;
                        tu9.reservedS = (byte) act.offsets[t10];
                        int targetSlot5 = findUnitSlot(act.pixelData[t10]);
                        if (targetSlot5 != -1) {
                            queueBuff(startSeq, targetSlot5, act.xCoords[t10]);
                            tu9.reservedL = tu9.maxHp;
                            tu9.maxHp += act.xCoords[t10];
                        }
                    }
                }
            } else if (code < 117) {
                for (int t11 = 0; t11 < act.originY; t11++) {
                    BattleUnit tu10 = findUnitById(act.pixelData[t11]);
                    if (tu10 != null) {
                        tu10.statusBits |= 8;
                        tu10.reservedU = (byte) act.offsets[t11];
                    }
                }
            } else if (code < 121) {
                for (int t12 = 0; t12 < act.originY; t12++) {
                    BattleUnit tu11 = findUnitById(act.pixelData[t12]);
                    if (tu11 != null) {
                        tu11.statusBits |= 16;
                        tu11.reservedR = (byte) act.offsets[t12];
                    }
                }
            } else if (code == 121) {
                int targetSlot6 = findUnitSlot(act.pixelData[0]);
                if (targetSlot6 != -1) {
                    queueBuff(startSeq, targetSlot6, act.offsets[0]);
                    u.takeDamage(act.xCoords[0]);
                }
            }
            for (int t13 = 0; t13 < act.originY; t13++) {
                int targetSlot7 = findUnitSlot(act.pixelData[t13]);
                if (targetSlot7 == -1) {
                    continue;
                }
                queueSkill(startSeq, targetSlot7, code);
            }
        } else if (code == 151) {
            for (int t14 = 0; t14 < act.originY; t14++) {
                int targetSlot8 = findUnitSlot(act.pixelData[t14]);
                if (targetSlot8 != -1) {
                    queueSkill(startSeq, targetSlot8, code);
                    if (act.paletteData[t14] == 1) {
                        BattleUnit tu12 = findUnitById(act.pixelData[t14]);
                        if (tu12 != null) {
                            tu12.statusBits = 0;
                        }
                    }
                }
            }
        } else if (code == 152) {
            int targetSlot9 = findUnitSlot(act.pixelData[0]);
            if (targetSlot9 != -1) {
                queueSkill(startSeq, targetSlot9, code);
                queueEffect(startSeq, targetSlot9, act.offsets[0]);
                queueBuff(startSeq, this.actorSlot, act.xCoords[0]);
            }
        } else if (code == 153) {
            for (int t15 = 0; t15 < act.originY; t15++) {
                int targetSlot10 = findUnitSlot(act.pixelData[t15]);
                if (targetSlot10 != -1) {
                    queueSkill(startSeq, targetSlot10, code);
                    BattleUnit su = this.actorSlot < 6 ? this.myUnits[this.actorSlot] : this.enemyUnits[this.actorSlot - 6];
                    queueEffect(startSeq, this.actorSlot, su.hp - act.offsets[t15]);
                    if (this.events[this.eventCount] == null) {
                        this.events[this.eventCount] = new Spec(this);
                    }
                    this.events[this.eventCount].x = (byte) 16;
                    this.events[this.eventCount].y = (byte) startSeq;
                    this.events[this.eventCount].type = (byte) targetSlot10;
                    this.events[this.eventCount].value = act.xCoords[t15];
                    this.eventCount = (byte) (this.eventCount + 1);
                }
            }
        } else if (code == 154) {
            for (int t16 = 0; t16 < act.originY; t16++) {
                int targetSlot11 = findUnitSlot(act.pixelData[t16]);
                if (targetSlot11 != -1) {
                    queueSkill(startSeq, targetSlot11, code);
                }
            }
        } else if (code == 155) {
            int targetSlot12 = findUnitSlot(act.pixelData[0]);
            if (targetSlot12 != -1) {
                queueSkill(startSeq, targetSlot12, code);
            }
        } else if (code == 156) {
            int targetSlot13 = findUnitSlot(act.pixelData[0]);
            if (targetSlot13 != -1) {
                queueSkill(startSeq, targetSlot13, code);
            }
        } else if (code == 157) {
            int targetSlot14 = findUnitSlot(act.pixelData[0]);
            if (targetSlot14 != -1) {
                queueSkill(startSeq, targetSlot14, code);
            }
        } else if (code == 158) {
            int targetSlot15 = findUnitSlot(act.pixelData[0]);
            if (targetSlot15 != -1) {
                queueSkill(startSeq, targetSlot15, code);
            }
        } else if (code == 201) {
            for (int t17 = 0; t17 < act.originY; t17++) {
                int targetSlot16 = findUnitSlot(act.pixelData[t17]);
                if (targetSlot16 != -1) {
                    int damage2 = act.offsets[t17];
                    if (this.events[this.eventCount] == null) {
                        this.events[this.eventCount] = new Spec(this);
                    }
                    this.events[this.eventCount].x = (byte) 22;
                    this.events[this.eventCount].y = (byte) startSeq;
                    this.events[this.eventCount].type = this.actorSlot;
                    this.events[this.eventCount].z = (byte) targetSlot16;
                    this.eventCount = (byte) (this.eventCount + 1);
                    queueCast(startSeq + 1, this.actorSlot);
                    if (act.paletteData[t17] == 1) {
                        queueHit(startSeq + 3, targetSlot16);
                        queueEffect(startSeq + 3, targetSlot16, damage2);
                    }
                }
            }
        }
        if (effectAnim != null) {
            queueWait(startSeq + effectAnim.getWidth(0));
        } else {
            queueWait(startSeq + 10);
        }
    }

    /**
     * Kind 11 attack: the same timeline as a kind 1 attack in beginMove, plus a cast flash at tick
     * 1 and the rage cost act.size. With a hit, two strikes and timing 0: step at 1, hit and
     * damage at 4, second step at 12, hit and damage at 15, closing wait at 23. A miss shows badge
     * 1 and startDefeat on the target at tick 4 and closes at 14.
     */
    private void executeNormalAttack(SpriteData act) {
        BattleUnit u;
        if (this.actorSlot < 6) {
            u = this.myUnits[this.actorSlot];
        } else {
            u = this.enemyUnits[this.actorSlot - 6];
        }
        int targetSlot = findUnitSlot(act.pixelData[0]);
        if (targetSlot == -1) {
            return;
        }
        BattleUnit tu = targetSlot < 6 ? this.myUnits[targetSlot] : this.enemyUnits[targetSlot - 6];
        int startSeq = 1;
        queueStep(1, this.actorSlot, targetSlot);
        if (this.events[this.eventCount] == null) {
            this.events[this.eventCount] = new Spec(this);
        }
        this.events[this.eventCount].x = (byte) 4;
        this.events[this.eventCount].y = (byte) 1;
        this.events[this.eventCount].type = this.actorSlot;
        this.eventCount = (byte) (this.eventCount + 1);
        if (this.castEffect == null) {
            this.castEffect = new Animation2();
            this.castEffect.loadFromResource("cast", "cast");
            this.castEffect.setAction(0);
            this.castEffect.setLoop(false);
        }
        u.reduceRage(act.size);
        if (act.paletteData[0] == 1) {
            startSeq += 3;
            int damage = act.offsets[0];
            // originX 1 plays the hit-flash on the target and badge 2 on the attacker; originX 2
            // adds badge 3 on the attacker to the normal hit.
            if (act.originX == 1) {
                queueGuard(4, targetSlot);
                queueDebuff(4, this.actorSlot, 2);
            } else {
                if (act.originX == 2) {
                    queueDebuff(4, this.actorSlot, 3);
                }
                queueHit(4, targetSlot);
            }
            // A positive yCoords makes the target's partner take a nudge, a hit and that much
            // damage.
            if (act.yCoords[0] > 0) {
                queueAttack(4, findPartnerSlot(targetSlot), tu.tier);
                queueHit(4, findPartnerSlot(targetSlot));
                queueEffect(4, findPartnerSlot(targetSlot), act.yCoords[0]);
            }
            // effectState 1 (from skill 155) counts down once per strike, at build time, and is
            // cleared when it reaches 0.
            if (tu.effectState == 1) {
                tu.reservedX = (byte) (tu.reservedX - 1);
                if (tu.reservedX == 0) {
                    tu.clearEffect();
                }
            }
            queueEffect(4, targetSlot, damage);
            // Timing 3 hurts the attacker with the first strike, timing 2 with the last one, and
            // timing 1 after an extra code-3 event 8 ticks on.
            if (act.timing[0] == 3) {
                queueEffect(4, this.actorSlot, act.xCoords[0]);
            }
            // Each extra strike uses offsets[t] and lands 11 ticks after the previous one.
            for (int t = 1; t < act.frameCount; t++) {
                startSeq += 8;
                queueStep(startSeq, this.actorSlot, targetSlot);
                startSeq += 3;
                queueHit(startSeq, targetSlot);
                queueEffect(startSeq, targetSlot, act.offsets[t]);
                if (tu.effectState == 1) {
                    tu.reservedX = (byte) (tu.reservedX - 1);
                    if (tu.reservedX == 0) {
                        tu.clearEffect();
                    }
                }
            }
            if (act.timing[0] == 1) {
                startSeq += 8;
                queueSpecial(startSeq, targetSlot);
                startSeq += 3;
                queueEffect(startSeq, this.actorSlot, act.xCoords[0]);
            } else if (act.timing[0] == 2) {
                queueEffect(startSeq, this.actorSlot, act.xCoords[0]);
            }
            queueWait(startSeq + 8);
            return;
        }
        queueDebuff(4, targetSlot, 1);
        queueRecover(4, targetSlot);
        queueWait(14);
    }

    /**
     * Resets the timeline and effect lists, turns the actor's roster into events by kind, then
     * enters state 6 with the menu collapsed to option 10. Early returns (no actor, or the target
     * missing for kinds 1, 3 and 8) leave the state unchanged.
     */
    private void beginMove() {
        this.stateTick = 0;
        this.eventIndex = 0;
        this.eventCount = (byte) 0;
        this.effectCount = (byte) 0;
        this.summonCount = (byte) 0;
        GameEngine.debugMessage = "Bt:bgMove";
        if (this.actorSlot < 0) {
            return;
        }
        BattleUnit u = this.actorSlot < 6 ? this.myUnits[this.actorSlot] : this.enemyUnits[this.actorSlot - 6];
        if (u == null) {
            return;
        }
        SpriteData act = u.roster;
        GameEngine.debugMessage = "Bt:bgMove1";
        if (act != null) {
            GameEngine.debugMessage = new StringBuffer().append("Bt:bgMove>").append(act.kind).toString();
            // Kind 1 attack without rage cost; the timeline matches the executeNormalAttack
            // example.
            if (act.kind == 1) {
                int targetSlot = findUnitSlot(act.pixelData[0]);
                if (targetSlot == -1) {
                    return;
                }
                BattleUnit tu = targetSlot < 6 ? this.myUnits[targetSlot] : this.enemyUnits[targetSlot - 6];
                int startSeq = 1;
                queueStep(1, this.actorSlot, targetSlot);
                if (act.paletteData[0] == 1) {
                    startSeq += 3;
                    int damage = act.offsets[0];
                    if (act.originX == 1) {
                        queueGuard(4, targetSlot);
                        queueDebuff(4, this.actorSlot, 2);
                    } else {
                        if (act.originX == 2) {
                            queueDebuff(4, this.actorSlot, 3);
                        }
                        queueHit(4, targetSlot);
                    }
                    if (act.yCoords[0] > 0) {
                        queueAttack(4, findPartnerSlot(targetSlot), tu.tier);
                        queueHit(4, findPartnerSlot(targetSlot));
                        queueEffect(4, findPartnerSlot(targetSlot), act.yCoords[0]);
                    }
                    if (tu.effectState == 1) {
                        tu.reservedX = (byte) (tu.reservedX - 1);
                        if (tu.reservedX == 0) {
                            tu.clearEffect();
                        }
                    }
                    queueEffect(4, targetSlot, damage);
                    if (act.timing[0] == 3) {
                        queueEffect(4, this.actorSlot, act.xCoords[0]);
                    }
                    for (int t = 1; t < act.frameCount; t++) {
                        startSeq += 8;
                        queueStep(startSeq, this.actorSlot, targetSlot);
                        startSeq += 3;
                        queueHit(startSeq, targetSlot);
                        queueEffect(startSeq, targetSlot, act.offsets[t]);
                        if (tu.effectState == 1) {
                            tu.reservedX = (byte) (tu.reservedX - 1);
                            if (tu.reservedX == 0) {
                                tu.clearEffect();
                            }
                        }
                    }
                    if (act.timing[0] == 1) {
                        startSeq += 8;
                        queueSpecial(startSeq, targetSlot);
                        startSeq += 3;
                        queueEffect(startSeq, this.actorSlot, act.xCoords[0]);
                    } else if (act.timing[0] == 2) {
                        queueEffect(startSeq, this.actorSlot, act.xCoords[0]);
                    }
                    queueWait(startSeq + 8);
                } else {
                    queueDebuff(4, targetSlot, 1);
                    queueRecover(4, targetSlot);
                    queueWait(14);
                }
            } else if (act.kind == 2) {
                executeSkillAction(act);
            } else if (act.kind == 3) {
                u.startCast();
                int targetSlot2 = findUnitSlot(act.pixelData[0]);
                if (targetSlot2 == -1) {
                    return;
                }
                if (this.events[this.eventCount] == null) {
                    this.events[this.eventCount] = new Spec(this);
                }
                this.events[this.eventCount].x = (byte) 14;
                this.events[this.eventCount].y = (byte) 1;
                this.events[this.eventCount].type = (byte) targetSlot2;
                this.eventCount = (byte) (this.eventCount + 1);
                if (act.offsets[0] >= 0) {
                    queueBuff(1, targetSlot2, act.offsets[0]);
                }
                if (act.offsets[1] >= 0) {
                    if (this.events[this.eventCount] == null) {
                        this.events[this.eventCount] = new Spec(this);
                    }
                    this.events[this.eventCount].x = (byte) 18;
                    this.events[this.eventCount].y = (byte) 1;
                    this.events[this.eventCount].type = (byte) targetSlot2;
                    this.events[this.eventCount].value = act.offsets[1];
                    this.eventCount = (byte) (this.eventCount + 1);
                }
                queueWait(1 + this.healEffect.getWidth(0));
            } else if (act.kind == 4) {
                if (this.events[this.eventCount] == null) {
                    this.events[this.eventCount] = new Spec(this);
                }
                this.events[this.eventCount].x = (byte) 5;
                this.events[this.eventCount].y = (byte) 1;
                this.events[this.eventCount].type = this.actorSlot;
                this.eventCount = (byte) (this.eventCount + 1);
                queueWait(5);
            } else if (act.kind == 5) {
                queueSummon(1, this.actorSlot);
                queueWait(1 + this.callEffect.getHeight(0));
            } else if (act.kind == 6) {
                queueSummon(1, this.actorSlot);
                queueWait(1 + this.callEffect.getHeight(0));
            } else if (act.kind == 7) {
                queueWait(1);
            } else if (act.kind == 8) {
                int targetSlot3 = findUnitSlot(act.pixelData[0]);
                if (targetSlot3 == -1) {
                    return;
                }
                if (this.events[this.eventCount] == null) {
                    this.events[this.eventCount] = new Spec(this);
                }
                this.events[this.eventCount].x = (byte) 10;
                this.events[this.eventCount].y = (byte) 1;
                this.events[this.eventCount].type = (byte) targetSlot3;
                this.eventCount = (byte) (this.eventCount + 1);
                queueWait(1 + this.catchEffect.getHeight(0) + 10);
            } else if (act.kind == 9) {
                queueFlee(1, this.actorSlot);
                queueWait(5);
            } else if (act.kind == 10) {
                executeSkillAction(act);
            } else if (act.kind == 11) {
                executeNormalAttack(act);
            } else if (act.kind == 12) {
                BattleUnit caster = this.actorSlot < 6 ? this.myUnits[this.actorSlot] : this.enemyUnits[this.actorSlot - 6];
                if (this.castEffect == null) {
                    this.castEffect = new Animation2();
                    this.castEffect.loadFromResource("cast", "cast");
                    this.castEffect.setAction(0);
                    this.castEffect.setLoop(false);
                }
                queueCast(1, this.actorSlot);
                caster.reduceRage(act.size);
                caster.reservedH = true;
                queueWait(10);
            } else if (act.kind == 13) {
                if (this.castEffect == null) {
                    this.castEffect = new Animation2();
                    this.castEffect.loadFromResource("cast", "cast");
                    this.castEffect.setAction(0);
                    this.castEffect.setLoop(false);
                }
                if (act.width == 200) {
                    if (this.events[this.eventCount] == null) {
                        this.events[this.eventCount] = new Spec(this);
                    }
                    this.events[this.eventCount].x = (byte) 23;
                    this.events[this.eventCount].y = (byte) 1;
                    this.events[this.eventCount].type = this.actorSlot;
                    this.eventCount = (byte) (this.eventCount + 1);
                    if (this.events[this.eventCount] == null) {
                        this.events[this.eventCount] = new Spec(this);
                    }
                    this.events[this.eventCount].x = (byte) 4;
                    this.events[this.eventCount].y = (byte) 3;
                    this.events[this.eventCount].type = this.actorSlot;
                    this.eventCount = (byte) (this.eventCount + 1);
                } else {
                    queueCast(1, this.actorSlot);
                }
                queueWait(10);
            } else if (act.kind == 14) {
                executeSummon(act);
            }
        } else {
            GameEngine.sendLog(11111, "beginMove: Why act is Null");
        }
        this.state = (byte) 6;
        this.menuOptions[0] = 10;
        this.menuCount = (byte) 1;
        this.menuCursor = (byte) 0;
    }

    /**
     * Applies a skill's result without animation. It runs when a new batch replaces actions that
     * were never played. Below 50: offsets damage to each target with a positive id. 50–99:
     * buffCount 1, 2 (plus reservedD damage now), 5, 4 or 3 for the sub-ranges 50–54, 55–58,
     * 59–62, 63–66 and 67–99, with reservedP. 100–149: status bits 16, 4 (saving maxHp), 1, 8 or 2
     * with their counters. 152: target damage and a heal for the actor.
     */
    private void applyBuffs(SpriteData act) {
        short code = act.width;
        if (code < 50) {
            for (int k12 = 0; k12 < act.originY; k12++) {
                if (act.pixelData[k12] > 0) {
                    BattleUnit u14 = findUnitById(act.pixelData[k12]);
                    int damage = act.offsets[k12];
                    if (u14 != null) {
                        u14.takeDamage(damage);
                    }
                }
            }
            return;
        }
        if (code < 100) {
            if (code < 55) {
                for (int k7 = 0; k7 < act.originY; k7++) {
                    BattleUnit u9;
                    if (act.pixelData[k7] > 0 && act.paletteData[k7] == 1 && (u9 = findUnitById(act.pixelData[k7])) != null) {
                        u9.buffCount = 1;
                        u9.reservedP = (byte) act.offsets[k7];
                    }
                }
                return;
            }
            if (code < 59) {
                for (int k8 = 0; k8 < act.originY; k8++) {
                    BattleUnit u10;
                    if (act.pixelData[k8] > 0 && act.paletteData[k8] == 1 && (u10 = findUnitById(act.pixelData[k8])) != null) {
                        u10.buffCount = 2;
                        u10.reservedP = (byte) act.offsets[k8];
                        u10.reservedD = act.xCoords[k8];
                        u10.takeDamage(act.xCoords[k8]);
                    }
                }
                return;
            }
            if (code < 63) {
                for (int k9 = 0; k9 < act.originY; k9++) {
                    BattleUnit u11;
                    if (act.pixelData[k9] > 0 && act.paletteData[k9] == 1 && (u11 = findUnitById(act.pixelData[k9])) != null) {
                        u11.buffCount = 5;
                        u11.reservedP = (byte) act.offsets[k9];
                    }
                }
                return;
            }
            if (code < 67) {
                for (int k10 = 0; k10 < act.originY; k10++) {
                    BattleUnit u12;
                    if (act.pixelData[k10] > 0 && act.paletteData[k10] == 1 && (u12 = findUnitById(act.pixelData[k10])) != null) {
                        u12.buffCount = 4;
                        u12.reservedP = (byte) act.offsets[k10];
                    }
                }
                return;
            }
            for (int k11 = 0; k11 < act.originY; k11++) {
                BattleUnit u13;
                if (act.pixelData[k11] > 0 && (u13 = findUnitById(act.pixelData[k11])) != null) {
                    u13.buffCount = 3;
                    u13.reservedP = (byte) act.offsets[k11];
                }
            }
            return;
        }
        if (code < 150) {
            if (code < 105) {
                for (int k2 = 0; k2 < act.originY; k2++) {
                    BattleUnit u4;
                    if (act.pixelData[k2] > 0 && (u4 = findUnitById(act.pixelData[k2])) != null) {
                        u4.statusBits |= 16;
                        u4.reservedR = (byte) act.offsets[k2];
                    }
                }
                return;
            }
            if (code < 109) {
                for (int k3 = 0; k3 < act.originY; k3++) {
                    BattleUnit u5;
                    if (act.pixelData[k3] > 0 && (u5 = findUnitById(act.pixelData[k3])) != null) {
                        u5.reservedL = u5.maxHp;
                        u5.statusBits |= 4;
                        u5.reservedS = (byte) act.offsets[k3];
                    }
                }
                return;
            }
            if (code < 113) {
                for (int k4 = 0; k4 < act.originY; k4++) {
                    BattleUnit u6;
                    if (act.pixelData[k4] > 0 && (u6 = findUnitById(act.pixelData[k4])) != null) {
                        u6.statusBits |= 1;
                        u6.reservedT = (byte) act.offsets[k4];
                    }
                }
                return;
            }
            if (code < 117) {
                for (int k5 = 0; k5 < act.originY; k5++) {
                    BattleUnit u7;
                    if (act.pixelData[k5] > 0 && (u7 = findUnitById(act.pixelData[k5])) != null) {
                        u7.statusBits |= 8;
                        u7.reservedU = (byte) act.offsets[k5];
                    }
                }
                return;
            }
            for (int k6 = 0; k6 < act.originY; k6++) {
                BattleUnit u8;
                if (act.pixelData[k6] > 0 && (u8 = findUnitById(act.pixelData[k6])) != null) {
                    u8.statusBits |= 2;
                    u8.reservedV = (byte) act.offsets[k6];
                }
            }
            return;
        }
        if (code != 151 && code == 152) {
            BattleUnit u2 = findUnitById(act.pixelData[0]);
            if (u2 != null) {
                u2.takeDamage(act.offsets[0]);
            }
            BattleUnit u3 = findUnitById(act.layer);
            if (u3 != null) {
                u3.heal(act.xCoords[0]);
            }
        }
    }

    /**
     * Fast-forwards the actions still pending when a new batch arrives, applying their results
     * without playback so hp and statuses stay current. An attack applies offsets[0] and then half
     * of the previous amount for each extra strike: 100 over three strikes gives 100, 50 and 25.
     * Own actors also handle skills, heals, calls, recalls, catches and flee; enemy actors only
     * attacks and skills. actorSlot is left pointing at the last actor found.
     */
    private void parsePendingPlaceholder() {
        for (int k = 0; k < this.pendingCount; k++) {
            SpriteData act = this.pendingActions[k];
            this.actorSlot = (byte) findUnitSlot(act.layer);
            if (this.actorSlot != -1) {
                if (this.actorSlot < 6) {
                    if (act.kind == 1) {
                        BattleUnit tu = findUnitById(act.pixelData[0]);
                        if (act.paletteData[0] == 1) {
                            int damage = act.offsets[0];
                            if (tu != null) {
                                tu.takeDamage(damage);
                                for (int i = 1; i < act.frameCount; i++) {
                                    damage /= 2;
                                    tu.takeDamage(damage);
                                }
                            }
                            if (act.timing[0] == 1) {
                                this.myUnits[this.actorSlot].takeDamage(act.xCoords[0]);
                            } else if (act.timing[0] == 2) {
                                this.myUnits[this.actorSlot].takeDamage(damage);
                            }
                        }
                    } else if (act.kind == 2) {
                        applyBuffs(act);
                    } else if (act.kind == 3) {
                        BattleUnit u = findUnitById(act.pixelData[0]);
                        if (u != null) {
                            u.heal(act.offsets[0]);
                        }
                    } else if (act.kind == 5) {
                        summonLinked(this.actorSlot);
                    } else if (act.kind == 6) {
                        releaseLinkedUnit(this.actorSlot);
                    } else if (act.kind == 8) {
                        removeDeadEnemy(act.pixelData[0]);
                    } else if (act.kind == 9) {
                        // A flee is not applied here; an event is appended to the current timeline
                        // instead.
                        queueFlee(1, this.actorSlot);
                    } else if (act.kind == 10) {
                        applyBuffs(act);
                    }
                } else if (act.kind == 1) {
                    BattleUnit tu2 = findUnitById(act.pixelData[0]);
                    if (act.paletteData[0] == 1) {
                        int damage2 = act.offsets[0];
                        if (tu2 != null) {
                            tu2.takeDamage(damage2);
                            for (int i2 = 1; i2 < act.frameCount; i2++) {
                                damage2 /= 2;
                                tu2.takeDamage(damage2);
                            }
                        }
                        if (act.timing[0] == 1) {
                            this.enemyUnits[this.actorSlot - 6].takeDamage(act.xCoords[0]);
                        } else if (act.timing[0] == 2) {
                            this.enemyUnits[this.actorSlot - 6].takeDamage(act.xCoords[0]);
                        }
                    }
                } else if (act.kind == 2) {
                    applyBuffs(act);
                }
            }
        }
    }

    /**
     * Reads an action batch: data[1] is the count, and actions follow from offset 2. Each action
     * is a layer byte naming the actor's tier, a kind byte and a payload for that kind, with ints
     * little-endian through readIntLE. An invalid inner count (strike count below 1, negative
     * target or node count) or an unknown caller cuts the batch to the actions already read and
     * returns without starting playback.
     */
    public final void parseBattleData(byte[] data) {
        int pos = 1;
        this.game.debugLog = new StringBuffer("recvBattle");
        if (this.state == 0) {
            this.state = (byte) 1;
            this.stateTick = 0;
        }
        // Leftovers from the previous batch are applied before the array is replaced.
        parsePendingPlaceholder();
        this.game.debugLog.append("+Onced");
        this.pendingActions = null;
        pos++;
        this.pendingCount = data[1];
        if (this.pendingCount < 0) {
            this.pendingCount = (byte) 0;
        }
        this.pendingActions = new SpriteData[this.pendingCount];
        for (int k = 0; k < this.pendingCount; k++) {
            this.pendingActions[k] = new SpriteData();
            this.pendingActions[k].layer = data[pos++];
            this.pendingActions[k].kind = data[pos++];
            // Attack payload: target byte and hit flag; on a hit also a style byte (originX), the
            // strike count, one int per strike, a timing byte, then xCoords and yCoords ints.
            if (this.pendingActions[k].kind == 1) {
                this.pendingActions[k].pixelData = new byte[1];
                this.pendingActions[k].paletteData = new byte[1];
                this.pendingActions[k].timing = new byte[1];
                this.pendingActions[k].xCoords = new int[1];
                this.pendingActions[k].yCoords = new int[1];
                this.pendingActions[k].pixelData[0] = data[pos++];
                this.pendingActions[k].paletteData[0] = data[pos++];
                if (this.pendingActions[k].paletteData[0] == 1) {
                    this.pendingActions[k].originX = data[pos++];
                    this.pendingActions[k].frameCount = data[pos++];
                    if (this.pendingActions[k].frameCount < 1) {
                        this.pendingActions[k] = null;
                        this.pendingCount = (byte) k;
                        return;
                    }
                    this.pendingActions[k].offsets = new int[this.pendingActions[k].frameCount];
                    for (int k2 = 0; k2 < this.pendingActions[k].frameCount; k2++) {
                        this.pendingActions[k].offsets[k2] = GraphicsHelper.readIntLE(data, pos);
                        pos += 4;
                    }
                    this.pendingActions[k].timing[0] = data[pos++];
                    this.pendingActions[k].xCoords[0] = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    this.pendingActions[k].yCoords[0] = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                }
            } else if (this.pendingActions[k].kind == 2) {
                // Skill payload: code byte, target count, then per target id, hit flag and mask
                // bytes, an offset int, a timing byte, an xCoords int, and a yCoords int only for
                // codes below 50; a rage int ends it. Code 30 with two targets takes 4 + 2 * 16 +
                // 4 = 40 bytes.
                this.pendingActions[k].width = (short) GraphicsHelper.readUnsignedByte(data, pos);
                pos++;
                this.pendingActions[k].originY = data[pos++];
                if (this.pendingActions[k].originY < 0) {
                    this.pendingActions[k] = null;
                    this.pendingCount = (byte) k;
                    return;
                }
                this.pendingActions[k].pixelData = new byte[this.pendingActions[k].originY];
                this.pendingActions[k].paletteData = new byte[this.pendingActions[k].originY];
                this.pendingActions[k].offsets = new int[this.pendingActions[k].originY];
                this.pendingActions[k].maskData = new byte[this.pendingActions[k].originY];
                this.pendingActions[k].timing = new byte[this.pendingActions[k].originY];
                this.pendingActions[k].xCoords = new int[this.pendingActions[k].originY];
                this.pendingActions[k].yCoords = new int[this.pendingActions[k].originY];
                for (int k3 = 0; k3 < this.pendingActions[k].originY; k3++) {
                    this.pendingActions[k].pixelData[k3] = data[pos++];
                    this.pendingActions[k].paletteData[k3] = data[pos++];
                    this.pendingActions[k].maskData[k3] = data[pos++];
                    this.pendingActions[k].offsets[k3] = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    this.pendingActions[k].timing[k3] = data[pos++];
                    this.pendingActions[k].xCoords[k3] = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    if (this.pendingActions[k].width < 50) {
                        this.pendingActions[k].yCoords[k3] = GraphicsHelper.readIntLE(data, pos);
                        pos += 4;
                    }
                }
                this.pendingActions[k].size = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
            } else if (this.pendingActions[k].kind == 3) {
                this.pendingActions[k].pixelData = new byte[1];
                this.pendingActions[k].offsets = new int[2];
                this.pendingActions[k].pixelData[0] = data[pos++];
                this.pendingActions[k].offsets[0] = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
                this.pendingActions[k].offsets[1] = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
            } else if (this.pendingActions[k].kind == 4) {
                this.pendingActions[k].height = data[pos++];
            } else if (this.pendingActions[k].kind == 5) {
                this.pendingActions[k].height = data[pos++];
                if (this.pendingActions[k].height == 1) {
                    byte tmplayer = data[pos++];
                    int tmpid = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    short tmpNameLen = GraphicsHelper.readShortLE(data, pos);
                    pos += 2;
                    String tmpName = GraphicsHelper.readString(data, pos, tmpNameLen);
                    pos += tmpNameLen;
                    int tmpLev = GraphicsHelper.readUnsignedByte(data, pos);
                    pos++;
                    int tmpMaxHp = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    int tmpHp = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    int tmpMp = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    int tmpMaxMp = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    byte ownerSlot = (byte) findUnitSlot(this.pendingActions[k].layer);
                    if (ownerSlot == -1) {
                        this.pendingActions[k] = null;
                        this.pendingCount = (byte) k;
                        return;
                    }
                    boolean own;
                    if (ownerSlot < 6) {
                        own = true;
                    } else {
                        own = false;
                    }
                    BattleUnit u = new BattleUnit(tmpid, 2, tmplayer, tmpName, own);
                    u.bindContext(this.game, this);
                    u.displayValue = (short) tmpLev;
                    u.hp = tmpHp;
                    u.maxHp = tmpMaxHp;
                    u.maxMp = tmpMaxMp;
                    u.mp = tmpMp;
                    this.pendingActions[k].nodes = new BattleUnit[1];
                    this.pendingActions[k].nodes[0] = u;
                }
            } else if (this.pendingActions[k].kind == 6) {
                this.pendingActions[k].height = data[pos++];
            } else if (this.pendingActions[k].kind == 7) {
                this.pendingActions[k].height = data[pos++];
            } else if (this.pendingActions[k].kind == 8) {
                this.pendingActions[k].pixelData = new byte[1];
                this.pendingActions[k].pixelData[0] = data[pos++];
                this.pendingActions[k].height = data[pos++];
                if (this.pendingActions[k].height == 0) {
                    short msgLen = GraphicsHelper.readShortLE(data, pos);
                    pos += 2;
                    this.pendingActions[k].name = GraphicsHelper.readString(data, pos, msgLen);
                    pos += msgLen;
                }
            } else if (this.pendingActions[k].kind == 9) {
                this.pendingActions[k].height = data[pos++];
            } else if (this.pendingActions[k].kind == 10) {
                this.pendingActions[k].width = (short) GraphicsHelper.readUnsignedByte(data, pos);
                pos++;
                this.pendingActions[k].originY = 1;
                this.pendingActions[k].pixelData = new byte[1];
                this.pendingActions[k].paletteData = new byte[1];
                this.pendingActions[k].xCoords = new int[1];
                this.pendingActions[k].offsets = new int[1];
                this.pendingActions[k].pixelData[0] = data[pos++];
                this.pendingActions[k].paletteData[0] = data[pos++];
                this.pendingActions[k].offsets[0] = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
                this.pendingActions[k].xCoords[0] = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
                this.pendingActions[k].size = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
            } else if (this.pendingActions[k].kind == 11) {
                this.pendingActions[k].width = (short) GraphicsHelper.readUnsignedByte(data, pos);
                pos++;
                this.pendingActions[k].pixelData = new byte[1];
                this.pendingActions[k].paletteData = new byte[1];
                this.pendingActions[k].timing = new byte[1];
                this.pendingActions[k].xCoords = new int[1];
                this.pendingActions[k].yCoords = new int[1];
                this.pendingActions[k].pixelData[0] = data[pos++];
                this.pendingActions[k].paletteData[0] = data[pos++];
                if (this.pendingActions[k].paletteData[0] == 1) {
                    this.pendingActions[k].originX = data[pos++];
                    this.pendingActions[k].frameCount = data[pos++];
                    if (this.pendingActions[k].frameCount < 1) {
                        this.pendingActions[k] = null;
                        this.pendingCount = (byte) k;
                        return;
                    }
                    this.pendingActions[k].offsets = new int[this.pendingActions[k].frameCount];
                    for (int k4 = 0; k4 < this.pendingActions[k].frameCount; k4++) {
                        this.pendingActions[k].offsets[k4] = GraphicsHelper.readIntLE(data, pos);
                        pos += 4;
                    }
                    this.pendingActions[k].timing[0] = data[pos++];
                    this.pendingActions[k].xCoords[0] = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                    this.pendingActions[k].yCoords[0] = GraphicsHelper.readIntLE(data, pos);
                    pos += 4;
                }
                this.pendingActions[k].size = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
            } else if (this.pendingActions[k].kind == 12) {
                this.pendingActions[k].size = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
            } else if (this.pendingActions[k].kind == 13) {
                this.pendingActions[k].width = (short) GraphicsHelper.readUnsignedByte(data, pos);
                pos++;
                this.pendingActions[k].paletteData = new byte[1];
                this.pendingActions[k].paletteData[0] = data[pos++];
                pos += GraphicsHelper.readShortLE(data, pos) + 2;
            } else if (this.pendingActions[k].kind == 14) {
                this.pendingActions[k].paletteData = new byte[1];
                this.pendingActions[k].paletteData[0] = data[pos++];
                byte num = data[pos++];
                if (num < 0) {
                    this.pendingActions[k] = null;
                    this.pendingCount = (byte) k;
                    return;
                }
                this.pendingActions[k].mode = (byte) num;
                this.pendingActions[k].nodes = new BattleUnit[num];
                for (int i10 = 0; i10 < num; i10++) {
                    byte wayFlag = data[pos++];
                    if (wayFlag == 0) {
                        byte tmplayer2 = data[pos++];
                        int tmpid2 = GraphicsHelper.readIntLE(data, pos);
                        pos += 4;
                        short tmpNameLen2 = GraphicsHelper.readShortLE(data, pos);
                        pos += 2;
                        String tmpName2 = GraphicsHelper.readString(data, pos, tmpNameLen2);
                        pos += tmpNameLen2;
                        int tmpLev2 = GraphicsHelper.readUnsignedByte(data, pos);
                        pos++;
                        BattleUnit u2 = new BattleUnit(tmpid2, 0, tmplayer2, tmpName2, false);
                        u2.bindContext(this.game, this);
                        u2.displayValue = (short) tmpLev2;
                        u2.maxHp = GraphicsHelper.readIntLE(data, pos);
                        pos += 4;
                        u2.hp = GraphicsHelper.readIntLE(data, pos);
                        pos += 4;
                        u2.reservedY = data[pos++];
                        short msgLen2 = GraphicsHelper.readShortLE(data, pos);
                        pos += 2;
                        if (msgLen2 != 0) {
                            u2.bubbleText = GraphicsHelper.readString(data, pos, msgLen2);
                            pos += msgLen2;
                        }
                        this.pendingActions[k].nodes[i10] = u2;
                    }
                }
            }
        }
        // Each batch uses up one auto-battle round.
        Role role = GameEngine.getGameData();
        if (role.fullyGrown) {
            role.growthStage--;
        }
        // While still loading, the batch waits; the loader's last step starts it.
        if (this.state == 1) {
            return;
        }
        // lastTickTime starts the 3-second guard beginAction checks before the next command phase.
        this.lastTickTime = System.currentTimeMillis();
        this.game.debugLog.append("+c");
        if (!queueCounterAttacks()) {
            dequeueAction();
            this.game.debugLog.append("+d");
            beginMove();
        }
        this.game.debugLog.append("#");
    }

    /**
     * Clears the hasWaitIcon flag that endRoundTurn sets on every unit, for the unit with this
     * tier.
     */
    public final void unlockUnit(int key) {
        int slot = findUnitSlot(key);
        if (slot == -1) {
            return;
        }
        if (slot < 6) {
            this.myUnits[slot].hasWaitIcon = false;
        } else {
            this.enemyUnits[slot - 6].hasWaitIcon = false;
        }
    }

    /**
     * Outside playback (states 4 and 6) the unit is removed at once. During playback it is only
     * flagged reservedG, so that endRoundTurn drops it after the round and the own-side picker
     * skips it.
     */
    public final void removeUnitById(int k) {
        int key = findUnitSlot(k);
        if (this.state != 6 && this.state != 4) {
            if (key == -1) {
                return;
            }
            if (key < 6) {
                this.myUnits[key] = null;
            } else {
                this.enemyUnits[key - 6] = null;
            }
            return;
        }
        BattleUnit u = findUnitById(k);
        if (u != null) {
            u.reservedG = true;
        }
    }

    /**
     * Reads a result packet: byte 4 is the result. A win that is not spectated, in scene 1 or 5,
     * also carries exp and money ints at 5 and 9, an item count at 13, short item ids from 14, and
     * a pet exp int, which is left out of the message when negative. With two items, the pet exp
     * is read at 18.
     */
    public final void onBattleResult(byte[] data, boolean canCancel) {
        int pos = 5;
        this.battleResult = (byte) data[4];
        if (this.battleResult == 1 && !canCancel && (this.sceneId == 1 || this.sceneId == 5)) {
            int exp = GraphicsHelper.readIntLE(data, 5);
            pos += 4;
            String msg = new StringBuffer().append("获得经验").append(exp).toString();
            int money = GraphicsHelper.readIntLE(data, 9);
            pos += 4;
            String msg2 = new StringBuffer().append(msg).append("|获得金钱").append(money).toString();
            pos++;
            byte num = data[13];
            for (int i = 0; i < num; i++) {
                short itemId = GraphicsHelper.readShortLE(data, pos);
                pos += 2;
                UnitRecord t = ItemManager.getInstance().getItem(itemId);
                msg2 = new StringBuffer().append(msg2).append("|获得").append(t.iconName).toString();
            }
            int petExp = GraphicsHelper.readIntLE(data, pos);
            if (petExp >= 0) {
                msg2 = new StringBuffer().append(msg2).append("|宠物经验").append(petExp).toString();
            }
            this.game.showMessage(msg2);
        }
        // A loss cancels the engine's pending move and the role's current action.
        if (this.battleResult == 0) {
            this.game.cancelMove();
            GameEngine.getGameData().cancelAction();
        }
        this.battleEnded = true;
        // During command input or waiting, the result screen starts now; during playback the
        // timeline finishes first, and beginAction then sees battleEnded.
        if (this.state == 5 || this.state == 3) {
            this.state = (byte) 7;
            this.stateTick = 0;
        }
        this.guideHint = -1;
    }

    /**
     * Ends the battle without a result packet; the state handling matches onBattleResult.
     */
    public final void markBattleEnded() {
        this.battleEnded = true;
        if (this.state == 5 || this.state == 3) {
            this.state = (byte) 7;
            this.stateTick = 0;
        }
    }

    /**
     * Loads in one call everything state 1 loads step by step, then opens the round and starts the
     * first pending move if there is one.
     */
    public final void loadBattleAssets() {
        GraphicsHelper.printLine("battle loadBattleOnce = ");
        GameEngine.debugMessage = "BtloadOnce";
        this.numberImage = GraphicsHelper.loadImage("/res/pic/btnum.png");
        this.menuImage = GraphicsHelper.loadImage("/res/pic/btmenu.png");
        this.stateImage = GraphicsHelper.loadImage("/res/pic/btstate.png");
        this.infoImage = GraphicsHelper.loadImage("/res/pic/btinfo.png");
        this.game.overlayImage = ImageManager.getInstance().getImage("/res/pic/bmword.png");
        GameEngine.debugMessage = "BtloadOnce1";
        loadBattleUnits();
        this.hitEffect = new Animation2();
        this.hitEffect.loadFromResource("hit", "hit");
        this.hitEffect.setAction(0);
        this.hitEffect.setLoop(false);
        this.healEffect = new Animation2();
        this.healEffect.loadFromResource("heal", "heal");
        this.hitEffect.setAction(0);
        this.hitEffect.setLoop(false);
        this.hitFlashEffect = new Animation2();
        this.hitFlashEffect.loadFromResource("hit", "hit");
        this.hitFlashEffect.setAction(1);
        this.hitFlashEffect.setLoop(false);
        this.callEffect = new Animation2();
        this.callEffect.loadFromResource("call", "call");
        this.callEffect.setAction(0);
        this.callEffect.setLoop(false);
        this.dieEffect = new Animation2();
        this.dieEffect.loadFromResource("die", "die");
        this.dieEffect.setAction(0);
        this.dieEffect.setLoop(false);
        this.catchEffect = new Animation2();
        this.catchEffect.loadFromResource("btcatch", "btcatch");
        this.catchEffect.setAction(0);
        this.catchEffect.setLoop(false);
        GameEngine.debugMessage = "BtloadOnce2";
        endRoundTurn();
        GameEngine.debugMessage = "BtloadOnce3";
        if (dequeueAction()) {
            beginMove();
        }
    }

    /**
     * Sets the tutorial positions for the player and the pet; guideMe 1 also turns on the item
     * tutorial flag.
     */
    public final void setGuide(int me, int pet) {
        this.guideMe = guideSlot(me);
        this.guidePet = guideSlot(pet);
        GraphicsHelper.printLine(new StringBuffer().append("Set Guide> Me:").append(this.guideMe).append(",Pet:").append(this.guidePet).toString());
        if (this.guideMe == 1) {
            this.guideActive = true;
        }
    }

    /**
     * Records the tutorial's item id and sets the first hint. guideMe 1 gets hint 0, or 10 under
     * auto battle, cleared when the item id is 0; guideMe 2 gets hint 5 and guideMe 9 hint 9.
     */
    public final void onGuideChoice(int ti, int slot) {
        this.chosenItem = ti;
        if (this.guideMe == 1) {
            if (GameEngine.getGameData().fullyGrown) {
                this.guideHint = 10;
            } else {
                this.guideHint = 0;
            }
            if (this.chosenItem == 0) {
                this.guideHint = -1;
                return;
            }
            return;
        }
        if (this.guideMe != 2) {
            if (this.guideMe == 9) {
                this.guideHint = 9;
            }
        } else {
            this.guideHint = 5;
        }
    }

    /**
     * Maps a tutorial type to a menu position: 2 to 2, 3 to 1, 0 to 9, and any other type to type
     * - 1, so 5 becomes 4.
     */
    private static int guideSlot(int type) {
        if (type == 2) {
            return 2;
        }
        if (type == 3) {
            return 1;
        }
        if (type == 0) {
            return 9;
        }
        return type - 1;
    }

    /**
     * Builds both sides from a unit list in two passes over the same records. The first pass only
     * finds the player's own position, and the second creates the units. The second pass starts at
     * the fixed offset 6, so the first pass lines up with it only when pos is 5.
     */
    public final void parseUnitList(byte[] data, int pos, boolean canCancel) {
        byte myMode = 0;
        Role role = GameEngine.getGameData();
        pos++;
        byte num = data[5];
        // first pass: locate the player's own position
        for (int i = 0; i < num; i++) {
            // Records the first pass does not need are skipped by their fixed tails: 12, 22 or 19
            // bytes beyond the name for types 0, 1 and 2, counting the name's 2-byte length.
            byte type = data[pos++];
            if (type == 0) {
                pos++;
                pos += 4;
                pos += GraphicsHelper.readShortLE(data, pos) + 12;
            } else if (type == 1) {
                byte t = data[pos++];
                int id = GraphicsHelper.readIntLE(data, pos);
                pos += 4;
                pos += GraphicsHelper.readShortLE(data, pos) + 22;
                if (id == role.id) {
                    // Positions 6 and 12 are excluded, which keeps targetSlot + 1, the pet, within
                    // 0–5.
                    if (t >= 1 && t <= 11 && t != 6) {
                        if (t < 7) {
                            this.targetSlot = (byte) (t - 1);
                        } else {
                            this.targetSlot = (byte) (t - 7);
                        }
                    }
                    myMode = t;
                }
            } else if (type == 2) {
                pos++;
                pos += 4;
                pos += GraphicsHelper.readShortLE(data, pos) + 19;
            }
        }
        // Second pass over the same records from the start.
        int pos10 = 6;
        for (int i2 = 0; i2 < num; i2++) {
            byte type2 = data[pos10++];
            if (type2 == 0) {
                byte t2 = data[pos10++];
                int id2 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                short nameLen = GraphicsHelper.readShortLE(data, pos10);
                pos10 += 2;
                String name = GraphicsHelper.readString(data, pos10, nameLen);
                pos10 += nameLen;
                boolean sameSide;
                // A unit is on the player's side when its position and myMode fall in the same
                // half (1–6 or 7–12). When the player is not in the list, myMode stays 0, so
                // positions 1–6 count as that side. While spectating the flag is inverted before
                // createUnit.
                if ((t2 < 7 && myMode < 7) || (t2 > 6 && myMode > 6)) {
                    sameSide = true;
                } else {
                    sameSide = false;
                }
                int lev = GraphicsHelper.readUnsignedByte(data, pos10);
                pos10++;
                BattleUnit u = createUnit(id2, t2, name, canCancel ? !sameSide : sameSide, type2);
                u.displayValue = (short) lev;
                u.maxHp = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                u.hp = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                u.reservedY = data[pos10++];
                // reservedY values 1 and 2 give the unit one of two fixed opening bubbles.
                if (u.reservedY == 1) {
                    u.showBubble("我是宝宝，快带我回家吧。");
                } else if (u.reservedY == 2) {
                    u.showBubble("此山是我开，留下买路财。");
                }
            } else if (type2 == 1) {
                byte t3 = data[pos10++];
                int id3 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                short nameLen2 = GraphicsHelper.readShortLE(data, pos10);
                pos10 += 2;
                String name2 = GraphicsHelper.readString(data, pos10, nameLen2);
                pos10 += nameLen2;
                int lev2 = GraphicsHelper.readUnsignedByte(data, pos10);
                pos10++;
                byte look = data[pos10++];
                byte sex = data[pos10++];
                byte race = data[pos10++];
                int maxHp = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                int curHp = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                int curMp = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                int maxMp = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                boolean sameSide2;
                if ((t3 < 7 && myMode < 7) || (t3 > 6 && myMode > 6)) {
                    sameSide2 = true;
                } else {
                    sameSide2 = false;
                }
                BattleUnit u2 = createUnit(id3, t3, name2, canCancel ? !sameSide2 : sameSide2, type2);
                u2.displayValue = (short) lev2;
                u2.variant = look;
                // Sex byte 0 means not female; any other value means female.
                if (sex == 0) {
                    u2.female = false;
                } else {
                    u2.female = true;
                }
                u2.maxHp = maxHp;
                u2.hp = curHp;
                // A character listed with 0 hp starts fainted.
                if (u2.hp == 0) {
                    u2.fainted = true;
                }
                u2.maxMp = maxMp;
                u2.mp = curMp;
                u2.weaponLevel = race;
            } else if (type2 == 2) {
                byte t4 = data[pos10++];
                int id4 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                short nameLen3 = GraphicsHelper.readShortLE(data, pos10);
                pos10 += 2;
                String name3 = GraphicsHelper.readString(data, pos10, nameLen3);
                pos10 += nameLen3;
                int lev3 = GraphicsHelper.readUnsignedByte(data, pos10);
                pos10++;
                int maxHp2 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                int curHp2 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                int curMp2 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                int maxMp2 = GraphicsHelper.readIntLE(data, pos10);
                pos10 += 4;
                boolean sameSide3;
                if ((t4 < 7 && myMode < 7) || (t4 > 6 && myMode > 6)) {
                    sameSide3 = true;
                } else {
                    sameSide3 = false;
                }
                BattleUnit u3 = createUnit(id4, t4, name3, canCancel ? !sameSide3 : sameSide3, type2);
                u3.displayValue = (short) lev3;
                u3.hp = curHp2;
                u3.maxHp = maxHp2;
                u3.maxMp = maxMp2;
                u3.mp = curMp2;
            }
        }
    }

    /**
     * Opens the modal message box; handleInput closes it on touch, confirm or back.
     */
    private void showChatMessage(String text) {
        this.showMessage = true;
        this.messageText = text;
    }

    /**
     * Draws the current tutorial bubble, 120 pixels wide, ending at y; rightAlign puts it to the
     * left of x. Its height is lines * (fontHeight + 4) + 4, so two lines with a 12-pixel font
     * give 36.
     */
    private void drawGuideHint(Graphics g, int x, int y, boolean rightAlign) {
        if (this.guideHint < 0) {
            return;
        }
        int h = (GraphicsHelper.countWrappedLines(guideTexts[this.guideHint], 112) * (GraphicsHelper.fontHeight() + 4)) + 4;
        if (rightAlign) {
            x -= 120;
        }
        int y2 = y - h;
        g.setColor(9397533);
        g.drawRect(x, y2, 120, h);
        g.setColor(16773844);
        g.fillRect(x + 1, y2 + 1, 119, h - 1);
        g.setColor(0);
        GraphicsHelper.drawWrappedText(g, guideTexts[this.guideHint], x + 4, y2 + 4, 112, 0, 0);
    }
}
