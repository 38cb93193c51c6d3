/*
 * Loads and draws one non-player character, along with a status mark and a speech bubble that
 * expires. load picks resources by kind. Kinds 0 and 4 use one image, 1 builds body, helmet and
 * weapon animations from the equipped item records, 2 looks up a monster record and uses either an
 * animation or an image, and 3 uses one animation. load also sets height, which drawMark uses to
 * raise the mark above the sprite. draw, drawMark and drawBubble all take the same tile position
 * and read the resources load filled in. setBubble splits a message into up to two rows of text,
 * face and icon pieces, which drawBubble renders until eight seconds have passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one character's identity, equipment, loaded graphics and bubble state, all as mutable
 * fields that other code sets before load runs.
 */
final class Npc {
    public short npcId;
    /**
     * Selects the loading and drawing branch in load and draw; the values 0 to 4 are handled, and
     * any other value gets no resources and a height of 0.
     */
    public byte kind;
    public byte sex;
    public byte dirIndex;
    /**
     * Resource number; it becomes part of file names such as npc07.png and btm12.png, and for kind
     * 2 it is the monster id passed to findMonsterById.
     */
    public short npcNo;
    private Image bodyImage;
    private Animation2 btmAnim;
    private AttributeSet npcInfo;
    /**
     * Horizontal distance from the anchor to the image's left edge, used only by the kind 0 draw.
     */
    private short halfWidth;
    public String name;
    /**
     * Makes load a one-shot; once it is true, later load calls return at once.
     */
    public boolean initialized;
    public boolean female;
    private Animation2 bodyAnim, weaponAnim, helmetAnim, markAnim, skillAnim;
    private Image markImage;
    /**
     * Item ids that are looked up through ItemManager when kind is 1; zero (or less, for helmet
     * and weapon) means nothing is equipped.
     */
    public short armorId, weaponId, helmetId;
    /**
     * The low nibble passed to setMark chooses the mark animation, and bit 0 of the high nibble
     * shows the mission tag image.
     */
    public byte weaponGrade, markType, markFlags;
    public byte offsetX, offsetY;
    public long timer;
    public float scaleA, lastTime;
    public byte facing;
    public long stamp;
    public float scaleB;
    public String bubbleText;
    public ItemList bubbleLine1, bubbleLine2;
    public long bubbleTime;
    private Image faceImage;
    /**
     * Sprite height in pixels as computed by load; drawMark subtracts it so the mark sits above
     * the sprite.
     */
    public int height;
    public short auxValue;

    /**
     * Starts uninitialized, so graphics appear only after load; lastTime starts at -1.
     */
    public Npc(int id) {
        this.npcId = (short)id;
        this.initialized = false;
        this.lastTime = -1.0F;
    }

    /**
     * Each stage writes a marker to arg.debugMessage, so the last value shows how far loading got.
     * When kind is 2 and no monster record is found, the method returns before initialized is set,
     * so the next call tries again.
     */
    public final void load(GameEngine arg) {
        arg.debugMessage = "CNPCini";
        
        if (this.initialized) {
            return;
        }

        int height;
        
        if (this.kind == 0) {
            String fileName;
            // Numbers below 10 are padded to two digits; for example 7 gives npc07.png and 12
            // gives npc12.png.
            if (this.npcNo < 10) {
                fileName = "npc0" + this.npcNo + ".png";
            } else {
                fileName = "npc" + this.npcNo + ".png";
            }
            this.bodyImage = ImageManager.getInstance().getImage("/res/pic/" + fileName);
            this.halfWidth = (short)NpcSizes.halfWidthOf(this.npcNo);
            // A half width of 0 from NpcSizes means no table entry, so the image's own width is
            // used; a 30 px image gives 15.
            if (this.halfWidth == 0 && this.bodyImage != null) {
                this.halfWidth = (short)(this.bodyImage.getWidth() / 2);
            }
        } else if (this.kind == 1) {
            arg.debugMessage = "CNPCLa";
    
            int armorLevel = 0;
            AnimCache anim = AnimCache.getInstance();
            
            if (!this.female) {
                if (this.armorId == 0) {
                    this.bodyAnim = anim.loadAnimation("mbody", "body");
                } else {
                    UnitRecord item = ItemManager.getInstance().getItem(this.armorId);
                    // Maps the armor record's attack value to a tier: 1 or 10 gives 1, 20 gives 2,
                    // 30 or 40 gives 3, 50 or 60 gives 4, and anything else gives 5. For example,
                    // 40 loads marmor3.
                    if (item.attack == 1 || item.attack == 10) {
                        armorLevel = 1;
                    } else if (item.attack == 20) {
                        armorLevel = 2;
                    } else if (item.attack == 30 || item.attack == 40) {
                        armorLevel = 3;
                    } else if (item.attack == 50 || item.attack == 60) {
                        armorLevel = 4;
                    } else {
                        armorLevel = 5;
                    }
                    this.bodyAnim = anim.loadAnimation("marmor" + armorLevel, "body");
                }
    
                if (this.helmetId > 0) {
                    String helmetName;
                    UnitRecord item = ItemManager.getInstance().getItem(this.helmetId);
                    // Values 1 and 10 pick mhelmet1 directly; the other values reuse the armor
                    // tier mapping.
                    if (item.attack == 1 || item.attack == 10) {
                        helmetName = "mhelmet1";
                    } else {
                        if (item.attack == 20) {
                            armorLevel = 2;
                        } else if (item.attack == 30 || item.attack == 40) {
                            armorLevel = 3;
                        } else if (item.attack == 50 || item.attack == 60) {
                            armorLevel = 4;
                        } else {
                            armorLevel = 5;
                        }
                        helmetName = "mhelmet" + armorLevel;
                    }
                    this.helmetAnim = anim.loadAnimation(helmetName, "mhelmet");
                }
    
                if (this.weaponId > 0) {
                    String basePath;
                    UnitRecord item = ItemManager.getInstance().getItem(this.weaponId);
                    basePath = "mweapon" + item.level;
    
                    // Upgrade grade adds suffixes. A grade of 7 or more adds "e" to the second
                    // name and "b" to the first, and 15 or more adds "g" to the first instead.
                    // Level 3 at grade 16 therefore loads ("mweapon3g", "mweapon3e").
                    if (this.weaponGrade >= 7) {
                        basePath = basePath + "e";
                    }
    
                    String playerPath = "mweapon" + item.level;
                    if (this.weaponGrade >= 15) {
                        playerPath = playerPath + "g";
                    } else if (this.weaponGrade >= 7) {
                        playerPath = playerPath + "b";
                    }
    
                    this.weaponAnim = anim.loadAnimation(playerPath, basePath);
                }
            } else {
                if (this.armorId == 0) {
                    this.bodyAnim = anim.loadAnimation("fbody", "body");
                } else {
                    UnitRecord item = ItemManager.getInstance().getItem(this.armorId);
                    if (item.attack == 1 || item.attack == 10) {
                        armorLevel = 1;
                    } else if (item.attack == 20) {
                        armorLevel = 2;
                    } else if (item.attack == 30 || item.attack == 40) {
                        armorLevel = 3;
                    } else if (item.attack == 50 || item.attack == 60) {
                        armorLevel = 4;
                    } else {
                        armorLevel = 5;
                    }
                    this.bodyAnim = anim.loadAnimation("farmor" + armorLevel, "body");
                }
    
                if (this.helmetId > 0) {
                    String helmetName;
                    UnitRecord item = ItemManager.getInstance().getItem(this.helmetId);
                    if (item.attack == 1 || item.attack == 10) {
                        helmetName = "fhelmet1";
                    } else {
                        if (item.attack == 20) {
                            armorLevel = 2;
                        } else if (item.attack == 30 || item.attack == 40) {
                            armorLevel = 3;
                        } else if (item.attack == 50 || item.attack == 60) {
                            armorLevel = 4;
                        } else {
                            armorLevel = 5;
                        }
                        helmetName = "fhelmet" + armorLevel;
                    }
                    this.helmetAnim = anim.loadAnimation(helmetName, "fhelmet");
                }
    
                // Female weapons ignore weaponGrade, so both names are just fweapon plus the item
                // level.
                if (this.weaponId > 0) {
                    UnitRecord item = ItemManager.getInstance().getItem(this.weaponId);
                    String basePath = "fweapon" + item.level;
                    String playerPath = "fweapon" + item.level;
                    this.weaponAnim = anim.loadAnimation(playerPath, basePath);
                }
            }
            
            arg.debugMessage = "CNPCLa#";
        } else if (this.kind == 2) {
            arg.debugMessage = "CNPCini2";
    
            this.npcInfo = arg.findMonsterById(this.npcNo);
            if (this.npcInfo == null) {
                return;
            }
    
            if (this.npcInfo.isActive()) {
                // A secondary id of 102 uses the r_kylin animation file; other ids use btm plus
                // the id for both names.
                if (this.npcInfo.getSecondaryId() == 102) {
                    this.btmAnim = AnimCache.getInstance().loadAnimation("r_kylin", "btm" + this.npcInfo.getSecondaryId());
                } else {
                    this.btmAnim = AnimCache.getInstance().loadAnimation("btm" + this.npcInfo.getSecondaryId(), "btm" + this.npcInfo.getSecondaryId());
                }
            } else {
                String fileName = "btm" + this.npcNo + ".png";
                this.bodyImage = ImageManager.getInstance().getImage("/res/pic/" + fileName);
            }
        } else if (this.kind == 3) {
            arg.debugMessage = "CNPCini3";
    
            String prefix;
            if (this.npcNo < 10) {
                prefix = "npc0" + this.npcNo;
            } else {
                prefix = "npc" + this.npcNo;
            }
            this.bodyAnim = AnimCache.getInstance().loadAnimation(prefix, prefix);
        } else if (this.kind == 4) {
            arg.debugMessage = "CNPCini4";
    
            String fileName = "btm" + this.npcNo + ".png";
            this.bodyImage = ImageManager.getInstance().getImage("/res/pic/" + fileName);
        }
    
        this.initialized = true;
        arg.debugMessage = "CNPCiniHt";
        
        // Height comes from the image height for kinds 0 and 4, a fixed 41 for kind 1, and the
        // animation's current width for kind 3. Kind 2 uses image height or animation width
        // depending on isActive, and npcId 416 is fixed at 73.
        if (this.kind == 0 || this.kind == 4) {
            height = 0;
            if (this.bodyImage != null) {
                height = this.bodyImage.getHeight();
            }
        } else if (this.kind == 2) {
            if (this.npcInfo == null) {
                height = 0;
            } else {
                if (this.npcInfo.isActive()) {
                    if (this.npcId == 416) {
                        height = 73;
                    } else {
                        height = 0;
                        if (this.btmAnim != null) {
                            height = this.btmAnim.getCurrentWidth();
                        }
                    }
                } else {
                    height = 0;
                    if (this.bodyImage != null) {
                        height = this.bodyImage.getHeight();
                    }
                }
            }
        } else if (this.kind == 1) {
            height = 41;
        } else {
            height = 0;
            if (this.bodyAnim != null) {
                height = this.bodyAnim.getCurrentWidth();
            }
        }
    
        this.height = height;
        arg.debugMessage = "CNPCini#";
    }

    /**
     * Slot 1 plays the skill3 animation and any other slot plays skill152. The Animation2 object
     * is created once and then reused. Looping is turned off so the animation finishes and draw
     * then drops it.
     */
    public final void setSkill(int skillSlot) {
        if (this.skillAnim == null) {
            this.skillAnim = new Animation2();
        }
        this.skillAnim.loadFromResource("skill" + (skillSlot == 1 ? 3 : 152), "skill" + (skillSlot == 1 ? 3 : 152));
        this.skillAnim.setLoop(false);
    }

    /**
     * Splits arg1 into type (bits 0 to 3) and flags (bits 4 to 7); for example 0x13 gives type 3
     * and flags 1. If the type is unchanged, the call returns before the flags are stored, so a
     * flags-only change is ignored. markImage is loaded only when flag bit 0 is set and is never
     * cleared here.
     */
    public final void setMark(int arg1) {
        byte typeValue = (byte)(arg1 & 15);
        byte flags = (byte)((arg1 & 240) >> 4);
        if (this.markType == typeValue) {
            return;
        }
        this.markAnim = null;
        this.markType = typeValue;
        this.markFlags = flags;

        if (this.markType == 1) {
            this.markAnim = AnimCache.getInstance().loadAnimation("emark", "emark");
        } else if (this.markType == 2) {
            this.markAnim = AnimCache.getInstance().loadAnimation("qmark2", "qmark");
        } else if (this.markType == 3) {
            this.markAnim = AnimCache.getInstance().loadAnimation("qmark", "qmark");
        }

        if ((this.markFlags & 1) == 1) {
            this.markImage = ImageManager.getInstance().getImage("/res/pic/missiontag.png");
        }
    }

    /**
     * Draws the mark at the tile centre (arg2 + 8) and lifts it by height; the 43x13 tag image is
     * centred by subtracting 22.
     */
    public final void drawMark(Graphics arg, int arg2, int arg3) {
        int yOffset = this.height;
        if (this.markType > 0) {
            this.markAnim.drawWith(arg, 1, arg2 + 8, (arg3 + 16) - yOffset, true, 0);
        }

        if ((this.markFlags & 1) == 1) {
            GraphicsHelper.drawImageRegion(arg, this.markImage, 0, 0, 43, 13, (arg2 + 8) - 22, (arg3 + 10) - yOffset);
        }
    }

    /**
     * Each kind anchors on the tile at x + 8. Images are drawn with anchor 20 (TOP | LEFT) so
     * their bottom lands at y + 16, and kind 1 and kind 3 animations are placed at y + 12. The
     * skill animation is drawn on top and removed from the object once it has finished, so it
     * plays only once.
     */
    public final void draw(Graphics arg2, int arg3, int arg4) {
        int centerX;
        int leftX;
        if (this.kind == 0) {
            centerX = arg3 + 8;
            leftX = centerX - this.halfWidth;
            if (this.bodyImage != null) {
                arg2.drawImage(this.bodyImage, leftX + this.offsetX, ((arg4 + 16) - this.bodyImage.getHeight()) + this.offsetY, 20);
            }
        } else if (this.kind == 4) {
            if (this.bodyImage != null) {
                // npcIds 30 and 218 use a fixed +10 horizontal shift instead of offsetX.
                if (this.npcId != 30 && this.npcId != 218) {
                    arg2.drawImage(this.bodyImage, (arg3 + 8 - this.bodyImage.getWidth() / 2) + this.offsetX, ((arg4 + 16) - this.bodyImage.getHeight()) + this.offsetY, 20);
                } else {
                    arg2.drawImage(this.bodyImage, (arg3 + 8 - this.bodyImage.getWidth() / 2) + 10, ((arg4 + 16) - this.bodyImage.getHeight()) + this.offsetY, 20);
                }
            }
        } else if (this.kind == 2) {
            if (this.npcInfo == null) {
                return;
            }

            if (this.npcInfo.isActive()) {
                if (this.btmAnim != null) {
                    // A facing value below 6 passes 2 to drawAction, and any other value passes 0.
                    this.btmAnim.drawAction(arg2, arg3 + 8 + this.offsetX, arg4 + 16 + this.offsetY, this.facing < 6 ? 2 : 0);
                }
            } else if (this.bodyImage != null) {
                arg2.drawImage(this.bodyImage, (arg3 + 8 - this.bodyImage.getWidth() / 2) + this.offsetX, ((arg4 + 16) - this.bodyImage.getHeight()) + this.offsetY, 20);
            }
        } else if (this.kind == 1) {
            // Body is drawn first, then helmet, then weapon, so later layers cover earlier ones.
            if (this.bodyAnim != null) {
                this.bodyAnim.drawWith(arg2, 1, arg3 + 8 + this.offsetX, arg4 + 12 + this.offsetY, true, 0);
            }

            if (this.helmetAnim != null) {
                this.helmetAnim.drawWith(arg2, 1, arg3 + 8 + this.offsetX, arg4 + 12 + this.offsetY, true, 0);
            }

            if (this.weaponAnim != null) {
                this.weaponAnim.drawWith(arg2, 1, arg3 + 8 + this.offsetX, arg4 + 12 + this.offsetY, true, 0);
            }
        } else if (this.bodyAnim != null) {
            this.bodyAnim.drawWith(arg2, 1, arg3 + 8 + this.offsetX, arg4 + 12 + this.offsetY, true, 0);
        }
            
        if (this.skillAnim != null) {
            if (this.skillAnim.isFinished()) {
                this.skillAnim = null;
                return;
            }

            this.skillAnim.drawAction(arg2, arg3 + 8 + this.offsetX, arg4 + 16 + this.offsetY, 0);
        }
    }

    /**
     * Returns 1 only for a four-character tag at arg4 of the form [*d] with d from '0' to '5'
     * (codes 91, 42, 48 to 53, 93); it needs at least four characters left. setBubble treats a
     * match as a kind 3 icon item.
     */
    private static int isFaceTag(String arg3, int arg4) {
        if (arg3.length() - arg4 < 4) {
            return 0;
        }
        char tag1 = arg3.charAt(arg4);
        if (tag1 == 91) {
            char tag2 = arg3.charAt(arg4 + 1);
            char tag4 = arg3.charAt(arg4 + 3);
            char tag3 = arg3.charAt(arg4 + 2);
            if (tag2 == 42 && tag4 == 93 && tag3 >= 48 && tag3 <= 53) {
                return 1;
            }
        }
        return 0;
    }

    private void addBubbleLine(ItemList line) {
        if (this.bubbleLine1 == null) {
            this.bubbleLine1 = line;
        } else {
            this.bubbleLine2 = line;
        }
    }

    /**
     * Draws one row's items and returns the number of rows used, which is the last item's row + 1.
     * Rows are 22 px apart, and drawing stops before any row whose bottom would reach y = 301.
     */
    private int drawBubbleLines(Graphics g, ItemList lines, int x, int y) {
        ChatItem item;
        int rowCount = 0;
        if (lines == null) {
            return 0;
        }
        
        for (int i = 0; i < lines.count; ++i) {
            item = lines.items[i];
            g.setColor(item.color);

            if (y + item.row * 22 + 22 >= 301) {
                return rowCount;
            }

            if (item.kind == 0 || item.kind == 1) {
                int printY = y + item.row * 22 + 22 - GraphicsHelper.fontHeight();
                g.drawString(item.text, x + item.x, printY, 20);
            } else if (item.kind == 2) {
                int printY = y + item.row * 22;
                // The face sheet has 9 cells of 15 px per row and face numbers start at 1. Face 12
                // gives index 11, so the cell is at x = 30, y = 15.
                int faceIdx = item.face - 1;
                int faceX = faceIdx % 9 * 15;
                int faceY = faceIdx / 9 * 15;                
                if (this.faceImage == null) {
                    this.faceImage = ImageManager.getInstance().getImage("/res/pic/face.png");
                }
                GraphicsHelper.drawImageRegion(g, this.faceImage, faceX, faceY, 15, 15, x + item.x, printY + 3);
            } else if (item.kind == 3 && item.sender != null) {
                // Sender type 0 draws the gear item's icon, which is loaded the first time it is
                // needed. Otherwise a pet portrait is used. On the first pass the portrait is only
                // loaded, so it appears from the next draw onwards.
                if (item.sender.type == 0) {
                    Gear player = item.sender.sprite;
                    if (player != null) {
                        if (player.icon == null) {
                            player.template = ItemManager.getInstance().getItem(player.itemId);
                            player.icon = ImageManager.getInstance().getItemImage(player.template.defense);
                        }

                        if (player.icon != null) {
                            g.drawImage(player.icon, x + item.x, y + item.row * 22, 20);
                        }
                    }
                } else {
                    Pet pet = item.sender.track;
                    if (pet.getOwner() == null) {
                        GraphicsHelper.printLine("<Chat>drawBotMsg3:" + pet.petId);
                    } else if (pet.portrait == null) {
                        pet.portrait = ImageManager.getInstance().getImage("/res/head/mhead" + pet.getOwner().getSecondaryId() + ".png");
                    } else {
                        g.drawImage(pet.portrait, x + item.x, y + item.row * 22, 20);
                    }
                }
            }

            rowCount = item.row + 1;
        }
        
        return rowCount;
    }

    /**
     * Builds the bubble rows within a 100 px width. Plain characters build up in a span until a
     * tag or overflow flushes it as a text item. When the scan reaches a tag at pos, the pending
     * text is flushed and spanStartIndex moves to pos. On the next pass the first two branches
     * then find the tag at spanStartIndex and consume it. Emoticons take 25 px and icons take 22
     * px. When either does not fit, the current row is closed and the tag is tried again on a
     * fresh row.
     */
    public final void setBubble(String message) {
        this.bubbleText = message;
        this.bubbleTime = System.currentTimeMillis();
        this.bubbleLine1 = null;
        this.bubbleLine2 = null;
        ItemList curRow = null;
        int xOffset = 0;

        curRow = new ItemList();

        String msgCopy = message;

        int msgLen = msgCopy.length();
        int spanStartIndex = 0;
        int pos = 0;
        int spanWidth = 0;

        while (pos < msgLen) {
            ChatItem item;
            int tagLen;

            if ((tagLen = isChatTag(msgCopy, spanStartIndex)) > 0) {
                if (xOffset + 25 <= 100) {
                    item = new ChatItem();
                    item.kind = 2;
                    item.x = xOffset;

                    // The digits sit between "[#" and "]", so tagLen is the digit count; "[#12]"
                    // gives face 12 and advances 5 characters.
                    item.face = GraphicsHelper.parseIntOrDefault(msgCopy.substring(spanStartIndex + 2, spanStartIndex + 2 + tagLen));

                    curRow.addItem(item);

                    pos = spanStartIndex += tagLen + 3;
                    xOffset += 25;
                } else {
                    addBubbleLine(curRow);
                    curRow = new ItemList();
                    xOffset = 0;
                }
            } else if ((tagLen = isFaceTag(msgCopy, spanStartIndex)) > 0) {
                if (xOffset + 22 <= 100) {
                    item = new ChatItem();
                    item.kind = 3;
                    item.x = xOffset;
                    item.row = 0;

                    item.itemCode = GraphicsHelper.parseIntOrDefault(msgCopy.substring(spanStartIndex + 2, spanStartIndex + 2 + tagLen));

                    curRow.addItem(item);

                    pos = spanStartIndex += tagLen + 3;
                    xOffset += 22;
                } else {
                    addBubbleLine(curRow);
                    curRow = new ItemList();
                    xOffset = 0;
                }
            } else if (isChatTag(msgCopy, pos) > 0) {
                item = new ChatItem();
                item.kind = 0;
                item.text = msgCopy.substring(spanStartIndex, pos);
                item.x = xOffset;
                item.row = 0;

                curRow.addItem(item);
                spanStartIndex = pos;
                xOffset += spanWidth;
                spanWidth = 0;
            } else if (isFaceTag(msgCopy, pos) > 0) {
                item = new ChatItem();
                item.kind = 0;
                item.text = msgCopy.substring(spanStartIndex, pos);
                item.x = xOffset;
                item.row = 0;
                curRow.addItem(item);
                spanStartIndex = pos;
                xOffset += spanWidth;
                spanWidth = 0;
            } else{
                spanWidth += GraphicsHelper.charWidth(msgCopy.charAt(pos));

                // When the span passes 100 px, text up to the current character is flushed and a
                // new row starts. pos is not advanced, so that character begins the next span.
                if (spanWidth > 100) {
                    item = new ChatItem();
                    item.kind = 0;
                    item.text = msgCopy.substring(spanStartIndex, pos);
                    item.x = xOffset;
                    item.row = 0;
                    curRow.addItem(item);

                    xOffset = 0;
                    addBubbleLine(curRow);

                    curRow = new ItemList();

                    spanStartIndex = pos;
                    spanWidth = 0;
                } else {
                    ++pos;
                }
            }
        }

        // Any text left after the loop becomes the final item, and the last row is always added,
        // even when it is empty.
        if (spanStartIndex < msgLen) {
            ChatItem item = new ChatItem();
            item.text = msgCopy.substring(spanStartIndex);
            item.kind = 0;
            item.x = xOffset;
            item.row = 0;
            curRow.addItem(item);
        }

        addBubbleLine(curRow);
    }

    /**
     * Returns the digit count of an emoticon tag at offset. It returns 1 for "[#d]" with d from
     * '1' to '9', and 2 for "[#1d]" with d from '0' to '8', which covers faces 10 to 18. Anything
     * else returns 0. At least four characters must remain.
     */
    private static int isChatTag(String source, int offset) {
        if (source.length() - offset < 4) {
            return 0;
        }
        char ch = source.charAt(offset);

        if (ch == 91) {
            char ch1 = source.charAt(offset + 1);
            char ch3 = source.charAt(offset + 3);

            if (ch1 == 35) {
                if (ch3 == 93) {
                    ch = source.charAt(offset + 2);

                    if (ch > 48 && ch <= 57) {
                        return 1;
                    }
                }

                if (offset + 4 < source.length()) {
                    ch3 = source.charAt(offset + 4);

                    if (ch3 == 93) {
                        char ch2 = source.charAt(offset + 2);
                        ch3 = source.charAt(offset + 3);

                        if (ch2 == 49 && ch3 >= 48 && ch3 <= 56) {
                            return 2;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * The box width is the whole text width plus 4, widened to 100 when there is a second row. It
     * is then clamped to the 240 px screen. For example, with x = 230 and width 60, left starts at
     * 200, overflows to 260 and is moved to 180.
     */
    public final void drawBubble(Graphics g, int x, int y) {
        if (this.bubbleText == null) return;

        int rowCount = 1;

        int textWidth = 0;
        textWidth = GraphicsHelper.stringWidth(this.bubbleText) + 4;

        if (this.bubbleLine2 != null) {
            rowCount = 2;
            textWidth = 100;
        }

        int left = x - textWidth / 2;

        if (left < 0) {
            left = 0;
        }
        if (left + textWidth > 240) {
            left = 240 - textWidth;
        }
        
        int rectHeight = (GraphicsHelper.fontHeight() + 2) * rowCount;
        int top = y - 10 - (rowCount - 1) * (GraphicsHelper.fontHeight() + 2);

        g.setColor(0);
        g.drawRect(left, top, textWidth, rectHeight);

        g.setColor(16777215);
        g.fillRect(left + 1, top + 1, textWidth - 1, rectHeight - 1);

        g.setColor(0);
        drawBubbleLines(g, this.bubbleLine1, left + 2, top - 1);
        drawBubbleLines(g, this.bubbleLine2, left + 2, top + GraphicsHelper.fontHeight() + 1);

        // Expiry is checked only while drawing, so the bubble is cleared on the first draw more
        // than 8000 ms after setBubble.
        if (System.currentTimeMillis() - this.bubbleTime > 8000L) {
            this.bubbleText = null;
            this.bubbleLine1 = null;
            this.bubbleLine2 = null;
        }
    }
}
