/*
 * Holds the state of a player-controlled Unit: level and experience, vitals, currencies, nine gear
 * slots, a bag that can grow, up to eight Pet entries, up to twenty buffs, numbered attributes and
 * six effect slots. Each pet carries flag bits: bit 1 marks the pet drawn on the map, bit 2 the
 * one checked for growth, and bit 8 the one whose data becomes the role's appearance.
 * setEquipFlags keeps each bit on one pet at most, then calls refreshMount, which loads sprites
 * and places the mount next to the role. queueMove then moves the mount's target each step and
 * slides drawX/drawY toward it, and drawPet paints it. The bag's usable size is (2 + packageTier)
 * * 18 + bagBonus, and findBagItem, isBagFull and sortBag all work within that limit.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Role extends Unit {
    /**
     * Not assigned anywhere in this class; setEquipFlags clears backImage but never sets it.
     */
    public Image frontImage;
    public Image backImage;
    public byte kind;
    /**
     * Byte storage, so values set through setRetireLevel wrap outside -128..127.
     */
    private byte retireLevel;
    private int experience;
    /**
     * Five entries read and written through 1-based indices by setSkillLevel, getSkillLevel and
     * hasSkillLevel.
     */
    private short[] skillLevels;
    private short healthBonus;
    /**
     * Five per-skill caps, also 1-based in setSkillCap and getSkillCap.
     */
    private short[] skillCaps;
    private short luckBonus;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    private int hunger;
    private int thirst;
    private int sleep;
    private int mood;
    private int fatigue;
    private int stamina;
    private int tongbao;
    private int mobao;
    private String lockPassword;
    private int trainingProgress;
    private int trainingLimit;
    private short currentAction;
    /**
     * Nine gear slots. Index 1 and index 4 have their own getters, and clearing slot 4 also
     * releases the weapon sprite.
     */
    private Gear[] slotItems;
    /**
     * Allocated by openPackage as (3 + packageTier) * 18 entries, which is one row of 18 more than
     * the usable size (2 + packageTier) * 18 checked elsewhere.
     */
    private Gear[] bagItems;
    /**
     * One past the highest index written by setBagItem or moveSlotToBag, and lowered again by
     * removeBagItem. Slots below it may be null.
     */
    private int bagCount;
    /**
     * Package level used to size the bag. Each step adds 18 to the array length and 18 to the
     * usable size.
     */
    public int packageTier;
    /**
     * Extra usable bag slots added on top of (2 + packageTier) * 18. setBagExpiry sets it and then
     * reallocates the bag.
     */
    public int bagBonus;
    public int expiryA;
    public int expiryB;
    public int expiryC;
    public int expiryD;
    public int expiryE;
    public String bagExpireMsg;
    public String storageExpireMsg;
    public String petExpireMsg;
    /**
     * Up to eight Pet entries, packed from index 0 to equipCount - 1. The array is created on the
     * first setEquipSlot.
     */
    private Pet[] equipSlots;
    private int equipCount;
    /**
     * Fixed pool of 20 buffs, packed from index 0 to buffCount - 1. removeBuff shifts later
     * entries down to keep them packed.
     */
    private ChatMessage[] buffs = new ChatMessage[20];
    private int buffCount;
    /**
     * Index in equipSlots of the pet with flag bit 1, or -1 for none. While it is -1, drawPet and
     * the mount part of queueMove do nothing.
     */
    private byte activeIndex;
    /**
     * Pixel position where drawPet draws the mount. queueMove moves it toward targetX/targetY by
     * up to 8 pixels per call.
     */
    private short drawX;
    private short drawY;
    /**
     * Pixel position the mount is heading for, computed from the tile and the direction of
     * movement.
     */
    private short targetX;
    private short targetY;
    private short rankPoints;
    private short sellRank;
    private short itemBonus;
    public boolean fullyGrown;
    public byte growthStage;
    /**
     * Created with 20 entries on first use. Each Point stores an attribute id in x and its base
     * value in y.
     */
    private Point[] attributes;
    private int attributeCount;
    private int silver;
    /**
     * Six short values addressed directly by index through setExtraStat and getExtraStat.
     */
    private short[] extraStats = new short[6];
    /**
     * Six entries filled by setEffectSlot. Each holds either a Gear or a Pet, depending on the
     * type argument.
     */
    private MapNode[] effectSlots;
    /**
     * Experience needed to go from level L to L + 1 is stored at index L - 1. getLevelUpExp and
     * addExperience read it while the level is below 120; for example, level 1 needs 40 and level
     * 2 needs 108.
     */
    public static final int[] levelExpTable = new int[]{40,108,133,188,285,436,653,948,1333,1820,2421,3148,4013,5028,6205,7556,9093,10828,12773,14940,17341,19988,22893,26068,29525,33276,37333,41708,46413,51460,56861,62628,68773,75308,82245,89596,97373,105588,114253,123380,132981,143068,153653,164748,176366,197697,220398,244509,270068,297115,325689,355830,387575,420965,456039,492835,531393,571753,613952,658031,704029,751984,801936,853925,908002,1113822,1331073,1560006,1800874,2053927,2319418,2597597,2888717,3193030,3510786,3842237,4187635,4547231,4921278,5310026,5713727,6600000,7700000,8900000,10000000,12000000,14000000,16000000,19000000,22000000,26000000,30000000,35000000,41000000,48000000,56000000,65000000,75000000,87000000,100000000,17315339,18091170,18887490,19704548,20542598,21401890,22282677,23185209,24109738,25056517,26025795,27017826,28032861,29071150,30132947,31218501,32328066,33461892,34620231};
    private int creatorId;
    private String creatorName;
    private byte typeCode;
    public byte tier;
    private byte retireState;
    private boolean hasTraits;
    /**
     * Up to ten entries filled by readTraits. Indices whose record code was not positive keep
     * their earlier value.
     */
    private NamedRecord[] traits = new NamedRecord[10];
    private boolean isChanged;
    /**
     * Must be allocated elsewhere before enqueue is called. Removed entries are marked -1 and are
     * not compacted.
     */
    public short[] queue;
    private int queueTail2;
    public int tempStat;
    private int stateBits;
    public byte rarity;
    public int mainStat;
    public long expireTime;
    public boolean isLocked;
    public boolean isFlagged = false;
    public short lastBuff = -1;
    public boolean isMarked = false;
    public boolean isHidden = false;
    public boolean[] unlockedFlags;
    public boolean[] achievedFlags;
    public int sortIndex;
    public int[] rewardIds;
    public int rewardCount;
    public int[] rewardAmounts;
    public byte headId;
    public boolean chestCancelled;

    static {
        String[] months = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    }

    /**
     * Allocates the fixed-size arrays and starts with no active pet. The bag, pet list, attributes
     * and queue are created later, on first use.
     */
    public Role(GameEngine engine, int id, String name) {
        super(engine, id, name);
        this.skillLevels = new short[5];
        this.skillCaps = new short[5];
        this.slotItems = new Gear[9];
        this.effectSlots = new MapNode[6];
        this.isChanged = false;
        this.activeIndex = (byte)-1;
        this.stateBits = 0;
    }

    /**
     * Replaces all state bits at once. Bit 0x80 also marks the role as changed, and sprites are
     * reloaded every time, whatever bits are set.
     */
    public final void setStateBits(int n) {
        this.stateBits = n;
        if ((n & 0x80) != 0) {
            this.setChanged(true);
        }
        this.reloadSprites();
    }

    public final boolean hasStateBit1() {
        return (this.stateBits & 1) != 0;
    }

    public final boolean hasStateBit2() {
        if ((this.stateBits & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the mount id before calling the inherited setPosition, so that anything setPosition
     * reads sees the new id.
     */
    public final void setMountPosition(int n, int n2, int n3, int n4) {
        this.mountId = (short)n;
        this.setPosition(n2, n3, n4);
    }

    public final void setItemBonus(int n) {
        this.itemBonus = (short)n;
    }

    public final void setSlotItem(int n, Gear gear) {
        this.slotItems[n] = gear;
    }

    /**
     * Sizes the bag for package tier n as 36 + n * 18 + 18 entries; for example, tier 1 gives 72.
     * Only the first bagCount items are copied into the new array, so an item stored above
     * bagCount would be dropped. A smaller tier cuts the array, and copying would fail if bagCount
     * exceeds the new length.
     */
    public final void openPackage(int n) {
        int n2;
        GraphicsHelper.printLine(new StringBuffer().append("<Role>openPackage:").append(n).toString());
        this.packageTier = n;
        if (this.bagItems == null) {
            this.bagItems = new Gear[36 + this.packageTier * 18 + 18];
        } else {
            Gear[] items = new Gear[36 + this.packageTier * 18 + 18];
            int n3 = 0;
            while (n3 < this.bagCount) {
                n2 = n3++;
                items[n2] = this.bagItems[n2];
            }
            this.bagItems = null;
            this.bagItems = items;
        }
    }

    /**
     * True only for a package tier above zero. The log line is written on every call.
     */
    public final boolean isOpenPack(int n) {
        boolean bl;
        GraphicsHelper.printLine(new StringBuffer().append("<Role>isOpenPack:").append(this.packageTier).append(",").append(1).toString());
        if (this.packageTier <= 0) {
            bl = false;
        } else {
            bl = true;
        }
        return bl;
    }

    /**
     * Stores without a bounds check, and raises bagCount so the index is inside the tracked range.
     * Writing null does not lower bagCount.
     */
    public final void setBagItem(int n, Gear gear) {
        this.bagItems[n] = gear;
        if (n >= this.bagCount) {
            this.bagCount = n + 1;
        }
    }

    /**
     * Appends at queueTail2, which only ever grows. The caller has to keep the tail within
     * queue.length.
     */
    public final void enqueue(int n) {
        this.queue[this.queueTail2++] = (short)n;
    }

    public final void setBadgeId(int n) {
        this.badgeId = (short)n;
    }

    /**
     * Loads the badge animation only the first time. Later calls reuse it and only change the id.
     */
    public final void showBadge(int n) {
        this.badgeId = (short)n;
        if (this.badgeSprite == null) {
            this.badgeSprite = AnimCache.getInstance().loadAnimation("badge", "badge");
        }
    }

    /**
     * Marks only the first matching entry as -1 and leaves a gap rather than shifting.
     */
    public final void removeFromQueue(int n) {
        if (this.queue != null) {
            int n2 = 0;
            while (n2 < this.queue.length) {
                if (this.queue[n2] == n) {
                    this.queue[n2] = -1;
                    break;
                }
                ++n2;
            }
        }
    }

    /**
     * Updates the value in place if the id already exists, and otherwise appends. The value is
     * stored as a short. With 20 distinct ids already stored, appending a 21st runs past the
     * array.
     */
    public final void setAttribute(int n, int n2) {
        if (this.attributes == null) {
            this.attributes = new Point[20];
        }
        int n3 = 0;
        while (n3 < this.attributeCount) {
            if (this.attributes[n3].x == n) {
                this.attributes[n3].y = (short)n2;
                return;
            }
            ++n3;
        }
        this.attributes[this.attributeCount] = new Point(n, n2);
        this.attributeCount++;
    }

    /**
     * Linear search that returns the position in attributes (not the id), or -1. That position is
     * the index the getAttribute* methods take.
     */
    public final int findAttribute(int n) {
        int n2 = -1;
        int n3 = 0;
        while (n3 < this.attributeCount) {
            if (this.attributes[n3].x == n) {
                n2 = n3;
                break;
            }
            ++n3;
        }
        return n2;
    }

    /**
     * The offset l is in seconds and is turned into milliseconds from now. Calendar field 2 is the
     * zero-based month (hence the + 1), field 5 the day of month and field 11 the hour of day.
     * Type 1, 2 or 3 selects which of the three message fields gets the text; any other type
     * changes nothing.
     */
    public final void updateExpireMessage(int n, long l) {
        Date date = new Date();
        date.setTime(System.currentTimeMillis() + 1000 * l);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int n2 = calendar.get(2) + 1;
        int n3 = calendar.get(5);
        int n4 = calendar.get(11);
        switch (n) {
            case 1: {
                this.bagExpireMsg = new StringBuffer().append("\u8be5\u884c\u56ca\u683c\u5c06\u4e8e").append(n2).append("\u6708").append(n3).append("\u65e5").append(n4).append("\u65f6\u5931\u6548").toString();
                break;
            }
            case 2: {
                this.storageExpireMsg = new StringBuffer().append("\u8be5\u4ed3\u5e93\u683c\u5c06\u4e8e").append(n2).append("\u6708").append(n3).append("\u65e5").append(n4).append("\u65f6\u5931\u6548").toString();
                break;
            }
            case 3: {
                this.petExpireMsg = new StringBuffer().append("\u8be5\u5ba0\u7269\u683c\u5c06\u4e8e").append(n2).append("\u6708").append(n3).append("\u65e5").append(n4).append("\u65f6\u5931\u6548").toString();
                break;
            }
        }
    }

    /**
     * The message is rebuilt only when both values are positive. The bag is always reallocated at
     * the current tier so its contents are copied into a fresh array.
     */
    public final void setBagExpiry(int n, int n2) {
        this.bagBonus = n;
        this.expiryA = n2;
        if (n > 0 && n2 > 0) {
            this.updateExpireMessage(1, n2);
        }
        this.openPackage(this.packageTier);
    }

    /**
     * Stores the pair and rebuilds storageExpireMsg only when both are positive.
     */
    public final void setStorageExpiry(int n, int n2) {
        this.expiryB = n;
        this.expiryC = n2;
        if (n > 0 && n2 > 0) {
            this.updateExpireMessage(2, n2);
        }
    }

    /**
     * Stores the pair and rebuilds petExpireMsg only when both are positive.
     */
    public final void setPetExpiry(int n, int n2) {
        this.expiryD = n;
        this.expiryE = n2;
        if (n > 0 && n2 > 0) {
            this.updateExpireMessage(3, n2);
        }
    }

    public final void setCurrentAction(int n) {
        this.currentAction = (short)n;
    }

    public final int getCurrentAction() {
        return this.currentAction;
    }

    public final int getAttributeCount() {
        return this.attributeCount;
    }

    public final int getAttributeId(int n) {
        return this.attributes[n].x;
    }

    /**
     * Adds the role-wide itemBonus to the stored base value; for example, base 25 with bonus 5
     * gives 30. getAttributeTier uses the same sum.
     */
    public final int getAttributeTotal(int n) {
        return this.attributes[n].y + this.itemBonus;
    }

    public final int getAttributeBase(int n) {
        return this.attributes[n].y;
    }

    // cost depends on the attribute group and its position within the group of four
    public final int getAttributeCost(int n) {
        // Reads the attribute id and base value from the entry at position n. Ids below 21 form
        // groups of four, and (id - 1) % 4 + 1 picks the formula; for example, id 6 gives 2, so
        // base 3 costs 3 * 14 + 26 = 68.
        int n2;
        int n3 = this.attributes[n].x;
        int n4 = this.attributes[n].y;
        if (n3 < 21) {
            switch ((n3 - 1) % 4 + 1) {
                case 1: {
                    n2 = n4 * 6 + 25;
                    break;
                }
                case 2: {
                    n2 = n4 * 14 + 26;
                    break;
                }
                case 3: {
                    n2 = n4 * 20 + 76;
                    break;
                }
                default: {
                    n2 = n4 * 20 + 120;
                }
            }
        } else if (n3 == 21 || n3 == 22) {
            n2 = n4 * 5 + 25;
        } else if (n3 == 23) {
            n2 = n4 * 15 + 30;
        } else if (n3 == 24) {
            n2 = n4 * 18 + 22;
        } else if (n3 < 71) {
            switch ((n3 - 51) % 4 + 1) {
                case 1: {
                    n2 = n4 * 15 + 100;
                    break;
                }
                case 2: {
                    n2 = n4 * 35 + 90;
                    break;
                }
                case 3: {
                    n2 = n4 * 65 + 90;
                    break;
                }
                default: {
                    n2 = n4 * 40 + 240;
                }
            }
        } else if (n3 < 121) {
            switch ((n3 - 101) % 4 + 1) {
                case 1: {
                    n2 = n4 * 15 + 100;
                    break;
                }
                case 2: {
                    n2 = n4 * 35 + 90;
                    break;
                }
                case 3: {
                    n2 = n4 * 65 + 90;
                    break;
                }
                default: {
                    n2 = n4 * 40 + 240;
                }
            }
        } else {
            // Id 121 is linear. Any higher id grows with the square of the base; for example, base
            // 10 gives 10 * 10 / 5 + 1 = 21 with integer division.
            n2 = n3 == 121 ? n4 * 80 + 120 : n4 * n4 / 5 + 1;
        }
        return n2;
    }

    /**
     * Tier comes from base plus itemBonus. Ids in the second position of a group of four reach
     * tier 2 at 30. Ids in the third position reach 2 at 30, 3 at 60 and 4 at 90; for example, a
     * total of 65 gives 3. Every other id stays at tier 1.
     */
    public final int getAttributeTier(int n) {
        int n2 = 1;
        switch (this.attributes[n].x) {
            case 2: 
            case 6: 
            case 10: 
            case 14: 
            case 18: 
            case 52: 
            case 56: 
            case 60: 
            case 64: 
            case 68: 
            case 102: 
            case 106: 
            case 110: 
            case 114: 
            case 118: {
                if (this.attributes[n].y + this.itemBonus < 30) break;
                n2 = 2;
                break;
            }
            case 3: 
            case 7: 
            case 11: 
            case 15: 
            case 19: 
            case 53: 
            case 57: 
            case 61: 
            case 65: 
            case 69: 
            case 103: 
            case 107: 
            case 111: 
            case 115: 
            case 119: {
                int n3 = this.attributes[n].y + this.itemBonus;
                if (n3 >= 90) {
                    n2 = 4;
                    break;
                }
                if (n3 >= 60) {
                    n2 = 3;
                    break;
                }
                if (n3 < 30) break;
                n2 = 2;
            }
        }
        return n2;
    }

    /**
     * equipCount goes up on every call, whatever n is. It matches the number of filled slots only
     * when callers fill 0, 1, 2 and so on, once each.
     */
    public final void setEquipSlot(int n, Pet npc) {
        if (this.equipSlots == null) {
            this.equipSlots = new Pet[8];
            this.equipCount = 0;
        }
        this.equipSlots[n] = npc;
        ++this.equipCount;
    }

    /**
     * Clears activeIndex if the removed pet held flag 1, and resets taskType if it was
     * battle-locked. It then shifts later pets down and moves activeIndex with them; for example,
     * with 4 pets, removing index 1 moves an active index of 3 to 2.
     */
    public final void removeEquip(int n) {
        if ((this.equipSlots[n].petFlags & 1) == 1) {
            this.activeIndex = (byte)-1;
        }
        if (this.equipSlots[n].isBattleLocked()) {
            this.taskType = 0;
            this.reloadSprites();
        }
        this.equipSlots[n] = null;
        int n2 = n;
        while (n2 < this.equipCount - 1) {
            this.equipSlots[n2] = this.equipSlots[n2 + 1];
            ++n2;
        }
        this.equipSlots[this.equipCount - 1] = null;
        if (this.activeIndex > n) {
            --this.activeIndex;
        }
        --this.equipCount;
    }

    /**
     * Returns null when there is no list or n is outside the array, instead of throwing.
     */
    public final Pet getEquip(int n) {
        Pet npc = null;
        if (this.equipSlots != null && this.equipSlots.length != 0) {
            npc = null;
            if (n >= 0) {
                int n2 = this.equipSlots.length;
                npc = null;
                if (n < n2) {
                    npc = this.equipSlots[n];
                }
            }
        }
        return npc;
    }

    public final boolean isMoving() {
        boolean bl;
        if (this.moveSteps > 0) {
            bl = true;
        } else {
            bl = false;
        }
        return bl;
    }

    /**
     * Refreshes the slot view before the move, and only when the game's screenState is 2. The
     * slot's item moves into bag index n2, replacing whatever was there, and bagCount grows only
     * when a non-null item is placed.
     */
    public final void moveSlotToBag(int n, int n2) {
        if (this.game.screenState == 2) {
            this.game.refreshSlot(n, true);
        }
        this.bagItems[n2] = this.slotItems[n];
        if (this.bagItems[n2] != null && n2 >= this.bagCount) {
            this.bagCount = n2 + 1;
        }
        this.slotItems[n] = null;
    }

    public final void setSilver(int n) {
        this.silver = n;
    }

    public final int getSilver() {
        return this.silver;
    }

    public final void setTrainingProgress(int n) {
        this.trainingProgress = n;
    }

    public final int getTrainingProgress() {
        return this.trainingProgress;
    }

    public final void setTrainingLimit(int n) {
        this.trainingLimit = n;
    }

    public final int getTrainingLimit() {
        return this.trainingLimit;
    }

    public final int getHp() {
        return this.hp;
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final int getMp() {
        return this.mp;
    }

    public final int getMaxMp() {
        return this.maxMp;
    }

    public final int getExperience() {
        return this.experience;
    }

    /**
     * The level is stored in the inherited extraId. From 120 up, 1 is returned instead of reading
     * the table; below that, level L reads levelExpTable[L - 1], and level 0 would read index -1.
     */
    public final int getLevelUpExp() {
        if (this.extraId >= 120) {
            return 1;
        }
        return levelExpTable[this.extraId - 1];
    }

    /**
     * Indices 1 to 4 map to skillLevels[0..3]. Any other index, including 0 or values above 5,
     * reads the fifth entry.
     */
    public final int getSkillLevel(int n) {
        short s = 0;
        if (n == 1) {
            s = this.skillLevels[0];
        } else if (n == 2) {
            s = this.skillLevels[1];
        } else if (n == 3) {
            s = this.skillLevels[2];
        } else if (n == 4) {
            s = this.skillLevels[3];
        } else {
            s = this.skillLevels[4];
        }
        return s;
    }

    public final int getHealthBonus() {
        return this.healthBonus;
    }

    public final int getLuckBonus() {
        return this.luckBonus;
    }

    public final int getLevel() {
        return this.extraId;
    }

    public final void setSkillLevel(int n, int n2) {
        // n is 1-based, so 1 writes skillLevels[0]. The value is stored as a short.
        this.skillLevels[n - 1] = (short)n2;
    }

    public final void setSkillCap(int n, int n2) {
        this.skillCaps[n - 1] = (short)n2;
    }

    public final void setHealthBonus(int n) {
        this.healthBonus = (short)n;
    }

    public final void setLuckBonus(int n) {
        this.luckBonus = (short)n;
    }

    public final void setLevel(int n) {
        this.extraId = (short)n;
    }

    public final void setExperience(int n) {
        this.experience = n;
    }

    public final void setKind(int n) {
        this.kind = (byte)n;
    }

    public final void setHp(int n) {
        this.hp = n;
    }

    public final void setMaxHp(int n) {
        this.maxHp = n;
    }

    public final void setMp(int n) {
        this.mp = n;
    }

    public final void setMaxMp(int n) {
        this.maxMp = n;
    }

    public final void setHunger(int n) {
        this.hunger = n;
    }

    public final void setThirst(int n) {
        this.thirst = n;
    }

    public final void setSleep(int n) {
        this.sleep = n;
    }

    public final void setFatigue(int n) {
        this.fatigue = n;
    }

    public final void setStamina(int n) {
        this.stamina = n;
    }

    public final void setMood(int n) {
        this.mood = n;
    }

    public final void setTongbao(int n) {
        this.tongbao = n;
    }

    public final void setMobao(int n) {
        this.mobao = n;
    }

    public final void setLockPassword(String string) {
        this.lockPassword = string;
    }

    /**
     * Adds first, then checks the level-up only below level 120. At most one level is gained per
     * call; for example, at level 1 with 30 experience, adding 20 gives 50, which is at least 40,
     * so experience becomes 10, the level becomes 2 and the game's onLevelUp runs. Any surplus
     * beyond the next threshold waits for the next call.
     */
    public final void addExperience(int n) {
        this.experience += n;
        if (this.extraId >= 120) {
            return;
        }
        if (this.experience >= levelExpTable[this.extraId - 1]) {
            this.experience -= levelExpTable[this.extraId - 1];
            ++this.extraId;
            this.game.onLevelUp();
        }
    }

    /**
     * Looks at the pet holding flag bit 2, found by findEquipSlot. False when no pet holds it.
     */
    public final boolean hasGrowth() {
        boolean bl;
        int n = this.findEquipSlot();
        if (n == -1) {
            bl = false;
        } else if (this.equipSlots[n].growth > 0) {
            bl = true;
        } else {
            bl = false;
        }
        return bl;
    }

    public final boolean hasBonus() {
        boolean bl;
        if (this.healthBonus > 0) {
            return true;
        }
        if (this.luckBonus > 0) {
            return true;
        }
        bl = false;
        return bl;
    }

    public final int getHunger() {
        return this.hunger;
    }

    public final int getThirst() {
        return this.thirst;
    }

    public final int getSleep() {
        return this.sleep;
    }

    public final int getMood() {
        return this.mood;
    }

    public final int getFatigue() {
        return this.fatigue;
    }

    public final int getTongbao() {
        return this.tongbao;
    }

    public final int getMobao() {
        return this.mobao;
    }

    public final String getLockPassword() {
        return this.lockPassword;
    }

    public final int getStamina() {
        return this.stamina;
    }

    /**
     * Returns 0 when slot 1 is empty, so callers cannot tell an empty slot from an item whose id
     * is 0.
     */
    public final int getSecondSlotItemId() {
        int n = 0;
        if (this.slotItems[1] != null) {
            n = this.slotItems[1].itemId;
        }
        return n;
    }

    public final int getFifthSlotItemId() {
        if (this.slotItems[4] != null) {
            return this.slotItems[4].itemId;
        }
        return 0;
    }

    /**
     * The stack count of slot 4. getSetBonusLevel uses it as the minimum requirement for any set
     * bonus.
     */
    public final int getFifthSlotCount() {
        if (this.slotItems[4] != null) {
            return this.slotItems[4].count;
        }
        return 0;
    }

    /**
     * Returns null past the end of the array. Negative indices are not checked.
     */
    public final Gear getSlotItem(int n) {
        Gear gear = null;
        if (this.slotItems != null && n < this.slotItems.length) {
            gear = this.slotItems[n];
        }
        return gear;
    }

    /**
     * Counts filled slots in two overlapping groups: grade 5 and up, and grade 3 and up. Five or
     * more at grade 5 gives "_g", otherwise five or more at grade 3 gives "_b", otherwise "_n".
     * For example, four items at grade 6 and one at grade 3 give "_b".
     */
    public final String getGradeSuffix() {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        while (n3 < 9) {
            if (this.slotItems[n3] != null) {
                if (this.slotItems[n3].grade >= 5) {
                    ++n4;
                    ++n2;
                } else if (this.slotItems[n3].grade >= 3) {
                    ++n2;
                }
            }
            ++n3;
        }
        if (n4 >= 5) {
            return "_g";
        }
        if (n2 >= 5) {
            return "_b";
        }
        return "_n";
    }

    /**
     * Counts of slots at grade 3, 5, 7 and 8 or higher are cumulative, so a grade 8 item adds to
     * all four. Each level needs a minimum slot 4 count: 5, 8, 10 or 12. For example, a slot 4
     * count of 10 and seven items at grade 7 give level 3, and below a count of 5 the result is
     * always 0.
     */
    public final int getSetBonusLevel() {
        int n4 = this.getFifthSlotCount();
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        while (n9 < 9) {
            if (this.slotItems[n9] != null) {
                if (this.slotItems[n9].grade >= 8) {
                    ++n8;
                    ++n7;
                    ++n6;
                    ++n5;
                } else if (this.slotItems[n9].grade >= 7) {
                    ++n7;
                    ++n6;
                    ++n5;
                } else if (this.slotItems[n9].grade >= 5) {
                    ++n6;
                    ++n5;
                } else if (this.slotItems[n9].grade >= 3) {
                    ++n5;
                }
            }
            ++n9;
        }
        if (n4 < 5) {
            return 0;
        }
        if (n4 >= 12 && n8 >= 7) {
            return 4;
        }
        if (n4 >= 10 && n7 >= 7) {
            return 3;
        }
        if (n4 >= 8 && n6 >= 7) {
            return 2;
        }
        if (n4 >= 5 && n5 >= 5) {
            return 1;
        }
        return 0;
    }

    public final int getRarity() {
        return this.rarity;
    }

    // prefers a matching unlocked item; otherwise returns the last matching index
    public final int findBagItem(int n) {
        // Items at or beyond the usable size (2 + packageTier) * 18 + bagBonus are ignored even
        // when bagCount is larger.
        int n2 = -1;
        int n3 = 0;
        while (n3 < this.bagCount) {
            if (n3 >= (2 + this.packageTier) * 18 + this.bagBonus) {
                return n2;
            }
            if (this.bagItems[n3] != null && this.bagItems[n3].itemId == n) {
                n2 = n3;
                if (!this.bagItems[n3].locked) {
                    return n3;
                }
            }
            ++n3;
        }
        return n2;
    }

    /**
     * Returns null outside 0..bagCount - 1.
     */
    public final Gear getBagItem(int n) {
        Gear gear = null;
        if (n >= 0 && n < this.bagCount) {
            gear = this.bagItems[n];
        }
        return gear;
    }

    public final int getSkillCap(int n) {
        return this.skillCaps[n - 1];
    }

    public final int getRetireLevel() {
        return this.retireLevel;
    }

    public final void setRetireLevel(int n) {
        this.retireLevel = (byte)n;
    }

    public final void setRankPoints(int n) {
        this.rankPoints = (short)n;
    }

    public final int getRankPoints() {
        return this.rankPoints;
    }

    public final void setSellRank(int n) {
        this.sellRank = (short)n;
    }

    public final int getSellRank() {
        return this.sellRank;
    }

    public final int getEquipCount() {
        return this.equipCount;
    }

    /**
     * Three pets at the start, one more per 10 levels, at most 8; for example, level 25 allows 5
     * and any level from 50 up allows 8.
     */
    public final int getEquipCapacity() {
        int n = 3 + this.extraId / 10;
        if (n > 8) {
            n = 8;
        }
        return n;
    }

    /**
     * A new buff is dropped without notice when all 20 are in use. Duplicate ids are not checked,
     * so callers should try updateBuff first.
     */
    public final void addBuff(int n, String string) {
        if (this.buffCount < 20) {
            ChatMessage message = new ChatMessage(n, string);
            this.buffs[this.buffCount++] = message;
        }
    }

    /**
     * Only the first buff with the id is reparsed. Returns its index, or -1 so the caller knows to
     * add it.
     */
    public final int updateBuff(int n, String string) {
        int n2 = 0;
        while (n2 < this.buffCount) {
            if (this.buffs[n2].getId() == n) {
                this.buffs[n2].parse(string);
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    /**
     * Removes only the first match and shifts the later buffs down one place so indices
     * 0..buffCount - 1 stay packed. Indices returned earlier by updateBuff shift with them.
     */
    public final void removeBuff(int n) {
        int n2 = -1;
        int n3 = 0;
        while (n3 < this.buffCount) {
            if (this.buffs[n3].getId() == n) {
                n2 = n3;
                break;
            }
            ++n3;
        }
        if (n2 == -1) {
            return;
        }
        this.buffs[n2] = null;
        int n4 = n2;
        while (n4 < this.buffCount - 1) {
            this.buffs[n4] = this.buffs[n4 + 1];
            ++n4;
        }
        this.buffs[this.buffCount - 1] = null;
        --this.buffCount;
    }

    /**
     * Resets only the first buff with the id. An unknown id does nothing.
     */
    public final void refreshBuff(int n) {
        int n2 = 0;
        while (n2 < this.buffCount) {
            if (this.buffs[n2].getId() == n) {
                this.buffs[n2].reset();
                return;
            }
            ++n2;
        }
    }

    public final int getBuffCount() {
        return this.buffCount;
    }

    public final ChatMessage getBuff(int n) {
        ChatMessage message = null;
        if (n >= 0 && n < this.buffs.length && this.buffs != null && this.buffs.length != 0) {
            message = this.buffs[n];
        }
        return message;
    }

    /**
     * Scans all 20 entries, not just buffCount, and returns the first buff whose id is 1 to 6 or
     * 201 to 212.
     */
    public final ChatMessage findStatusBuff() {
        int n = 0;
        while (n < this.buffs.length) {
            if (this.buffs[n] != null && (this.buffs[n].getId() > 0 && this.buffs[n].getId() <= 6 || this.buffs[n].getId() >= 201 && this.buffs[n].getId() <= 212)) {
                return this.buffs[n];
            }
            ++n;
        }
        return null;
    }

    /**
     * Returns the index of the first pet with flag bit 2, or -1. With equipCount 0 the loop never
     * runs and -1 is returned.
     */
    public final int findEquipSlot() {
        int n2 = 0;
        while (n2 < this.equipCount) {
            if (this.equipSlots == null || this.equipSlots.length == 0) {
                return -1;
            }
            if ((this.equipSlots[n2].petFlags & 2) == 2) {
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    /**
     * First pet with flag bit 8, or null. refreshMount copies this pet's data into the role's
     * appearance.
     */
    public final Pet findAppearancePet() {
        Pet npc = null;
        int n = 0;
        while (n < this.equipCount) {
            if (this.equipSlots == null || this.equipSlots.length == 0) {
                return null;
            }
            npc = null;
            if ((this.equipSlots[n].petFlags & 8) == 8) {
                npc = this.equipSlots[n];
                break;
            }
            ++n;
        }
        return npc;
    }

    /**
     * Runs in three stages. First it applies the appearance of the flag 8 pet, or the default (0,
     * 0, 0, 8) when the last pet is reached without a match. Second it reloads sprites if
     * setEquipFlags or removeEquip-related flag changes marked dirtyFlag. Third it loads the
     * graphics for the flag 1 pet and places it.
     */
    public final void refreshMount() {
        int n;
        int n3 = 0;
        int n2 = 0;
        int n6 = -1;
        int n7 = 0;
        // With no pets this loop does not run, so the appearance is left as it was.
        while (n7 < this.equipCount) {
            if ((this.equipSlots[n7].petFlags & 8) == 8) {
                this.setAppearance(this.equipSlots[n7].petId, this.equipSlots[n7].ownerId, this.equipSlots[n7].petClass, this.equipSlots[n7].happiness);
                break;
            }
            if (n7 == this.equipCount - 1) {
                this.setAppearance(0, 0, 0, 8);
            }
            ++n7;
        }
        if (GameEngine.dirtyFlag == 1) {
            this.reloadSprites();
        }
        // Reset after use so a later refresh does not reload sprites again without a new flag
        // change.
        GameEngine.dirtyFlag = 0;
        int n4 = 0;
        while (n4 < this.equipCount) {
            if ((this.equipSlots[n4].petFlags & 1) == 1) {
                n6 = n4;
                break;
            }
            ++n4;
        }
        // With no flag 1 pet, activeIndex and the mount graphics keep their previous values.
        // setEquipFlags sets activeIndex to -1 before calling here, so in that path nothing is
        // drawn.
        if (n6 == -1) {
            return;
        }
        this.activeIndex = (byte)n6;
        Pet npc = this.equipSlots[n6];
        AttributeSet monster = this.game.findMonsterById(npc.petId);
        // An animated monster is treated as a 40 by 70 box for placement. Otherwise the static
        // image's own size is used, and it stays 0 by 0 if the image did not load.
        if (monster.isActive()) {
            this.mountShadow = null;
            this.mountArmor = null;
            if (npc.isMagicPet()) {
                // Pet ids 100 to 103 use named sprites with a separate shadow. Other magic pets
                // load the animation named "btm" plus the monster's secondary id.
                if (npc.petId != 100 && npc.petId != 101 && npc.petId != 102 && npc.petId != 103) {
                    this.mountSprite = AnimCache.getInstance().loadAnimation(new StringBuffer().append("btm").append(monster.getSecondaryId()).toString(), new StringBuffer().append("btm").append(monster.getSecondaryId()).toString());
                } else {
                    String spriteName = null;
                    if (npc.petId == 100) {
                        spriteName = "r_calabash";
                    } else if (npc.petId == 101) {
                        spriteName = "r_wolf";
                    } else if (npc.petId == 102) {
                        spriteName = "r_kylin";
                    } else if (npc.petId == 103) {
                        spriteName = "r_phenix";
                    }
                    this.mountShadow = AnimCache.getInstance().getAnimation(new StringBuffer().append(spriteName).append("_shadow").toString(), new StringBuffer().append(spriteName).append("_shadow").toString());
                    this.mountEffect = null;
                    this.mountLight = null;
                    this.mountArmor = null;
                    if (npc.petId == 103) {
                        String effectName = "phenixEff";
                        String lightName = "phenixLight";
                        String levelSuffix = null;
                        String bodyName;
                        // Pet 103 upgrades its body only when getArmourId is positive and
                        // getWeaponStar is at least 5. The attack value of that item picks the
                        // _40, _70 or _90 variant; for example, attack 75 loads "r_phenix_70" plus
                        // the effect and light animations with "_70". Otherwise it loads
                        // "r_phenix_1" with no effect or light.
                        if (this.getArmourId() > 0 && this.getWeaponStar() >= 5) {
                            UnitRecord armour = ItemManager.getInstance().getItem(this.getArmourId());
                            if (armour.attack >= 40) {
                                if (armour.attack >= 40 && armour.attack < 70) {
                                    bodyName = new StringBuffer().append(spriteName).append("_40").toString();
                                    levelSuffix = "_40";
                                } else if (armour.attack >= 70 && armour.attack < 90) {
                                    bodyName = new StringBuffer().append(spriteName).append("_70").toString();
                                    levelSuffix = "_70";
                                } else if (armour.attack >= 90) {
                                    bodyName = new StringBuffer().append(spriteName).append("_90").toString();
                                    levelSuffix = "_90";
                                } else {
                                    bodyName = "r_phenix_1";
                                }
                            } else {
                                bodyName = "r_phenix_1";
                            }
                        } else {
                            bodyName = "r_phenix_1";
                        }
                        this.mountSprite = AnimCache.getInstance().loadAnimation(bodyName, spriteName);
                        if (levelSuffix != null) {
                            this.mountEffect = AnimCache.getInstance().loadAnimation(new StringBuffer().append(effectName).append(levelSuffix).toString(), effectName);
                            this.mountLight = AnimCache.getInstance().loadAnimation(new StringBuffer().append(lightName).append(levelSuffix).toString(), lightName);
                        }
                    } else {
                        this.mountSprite = AnimCache.getInstance().loadAnimation(spriteName, spriteName);
                        UnitRecord armour;
                        // The other named pets keep their base sprite and add an overlay once the
                        // item's attack reaches 40: "_leather" below 70 and "_armour" from 70 up.
                        // getWeaponStar picks "_n" below 3, "_b" from 3 to 4 and "_g" from 5 up.
                        if (this.getArmourId() > 0 && (armour = ItemManager.getInstance().getItem(this.getArmourId())).attack >= 40) {
                            String string;
                            if (armour.attack < 70) {
                                string = new StringBuffer().append(spriteName).append("_leather").toString();
                            } else {
                                string = new StringBuffer().append(spriteName).append("_armour").toString();
                            }
                            String string5;
                            if (this.getWeaponStar() < 3) {
                                string5 = new StringBuffer().append(string).append("_n").toString();
                            } else if (this.getWeaponStar() < 5) {
                                string5 = new StringBuffer().append(string).append("_b").toString();
                            } else {
                                string5 = new StringBuffer().append(string).append("_g").toString();
                            }
                            this.mountArmor = AnimCache.getInstance().loadAnimation(string5, string);
                        }
                    }
                }
            } else {
                String spriteName = new StringBuffer().append("btm").append(monster.getSecondaryId()).toString();
                this.mountSprite = AnimCache.getInstance().loadAnimation(spriteName, spriteName);
            }
            n3 = 40;
            n2 = 70;
        } else {
            this.mountImage = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/btm").append(monster.getSecondaryId()).append(".png").toString());
            if (this.mountImage != null) {
                n3 = this.mountImage.getWidth();
                n2 = this.mountImage.getHeight();
            }
        }
        this.mountWeaponFx = null;
        // Pet classes 4 and 5 each load their own weapon effect. Any other class leaves the effect
        // cleared.
        if ((n = npc.getPclass()) == 4) {
            this.mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponb", "wpeffect");
        } else if (n == 5) {
            this.mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponp", "wpeffect");
        }
        int n9 = 0;
        int n10 = 0;
        // Tiles are 16 pixels, so the anchor is the tile times 16, and the mount is placed beside
        // the role depending on facing. For example, facing 2 at tile (10, 5) with a 40 by 70
        // sprite gives x = 160 - 20 = 140 and y = 80 - 70 + 16 = 26. A facing other than 2, 4, 6
        // or 8 leaves both at 0.
        if (this.facing == 2) {
            n9 = (this.tileX << 4) - n3 / 2;
            n10 = (this.tileY << 4) - n2 + 16;
        } else if (this.facing == 4) {
            n9 = (this.tileX << 4) + 16;
            n10 = (this.tileY << 4) - n2;
        } else if (this.facing == 6) {
            n10 = (this.tileY << 4) - n2;
            n9 = (this.tileX << 4) - n3 - 16;
        } else if (this.facing == 8) {
            n9 = (this.tileX << 4) - n3 / 2;
            n10 = (this.tileY << 4) - n2 - 16;
        }
        // Draw position and target are set to the same point, so the mount jumps there instead of
        // sliding.
        int n11 = n10;
        int n12 = n9;
        this.drawX = (short)n12;
        this.drawY = (short)n11;
        this.targetX = (short)n12;
        this.targetY = (short)n11;
    }

    /**
     * The tile is saved before the inherited move runs. An attack permission is withdrawn once the
     * role's tile differs from its previous tile.
     */
    public final void queueMove(int n, int n2) {
        int n3 = this.tileX;
        int n4 = this.tileY;
        super.queueMove(n, n2);
        this.game.updateBoard();
        if (this.game.canAttack && (this.prevTileX != this.tileX || this.prevTileY != this.tileY)) {
            this.game.canAttack = false;
        }
        if (this.activeIndex == -1) {
            return;
        }
        int posX = 0;
        int posY = 0;
        int n5;
        int n6;
        // Assumes equipSlots[activeIndex] still exists. removeEquip and setEquipFlags keep
        // activeIndex consistent with that.
        AttributeSet monster = this.game.findMonsterById(this.equipSlots[this.activeIndex].petId);
        if (monster.isActive()) {
            n6 = 40;
            n5 = 70;
        } else {
            n6 = this.mountImage.getWidth();
            n5 = this.mountImage.getHeight();
        }
        // Starts from the tile held before the move and shifts it one step by direction, so the
        // mount target sits one tile over from that position.
        switch (n) {
            case 2: {
                --n4;
                break;
            }
            case 4: {
                --n3;
                break;
            }
            case 6: {
                ++n3;
                break;
            }
            case 8: {
                ++n4;
                break;
            }
        }
        // Same offsets as the placement at the end of refreshMount, computed for direction n
        // instead of facing.
        if (n == 2) {
            posX = (n3 << 4) - n6 / 2;
            posY = (n4 << 4) - n5 + 16;
        } else if (n == 4) {
            posX = (n3 << 4) + 16;
            posY = (n4 << 4) - n5;
        } else if (n == 6) {
            posY = (n4 << 4) - n5;
            posX = (n3 << 4) - n6 - 16;
        } else if (n == 8) {
            posX = (n3 << 4) - n6 / 2;
            posY = (n4 << 4) - n5 - 16;
        }
        int n8 = posY;
        int n9 = posX;
        this.targetX = (short)n9;
        this.targetY = (short)n8;
        // move the drawn mount toward its target by at most 8 pixels per step
        if (this.drawX > this.targetX) {
            if (this.drawX >= this.targetX + 8) {
                this.drawX -= 8;
            } else {
                this.drawX = this.targetX;
            }
        } else if (this.drawX < this.targetX) {
            if (this.drawX <= this.targetX - 8) {
                this.drawX += 8;
            } else {
                this.drawX = this.targetX;
            }
        }
        // Y moves by the same 8-pixel limit as X. The early returns only end the method after Y is
        // done; for example, drawY 100 with target 84 becomes 92, then 84 on the next call.
        if (this.drawY > this.targetY) {
            if (this.drawY >= this.targetY + 8) {
                this.drawY -= 8;
                return;
            }
            this.drawY = this.targetY;
            return;
        }
        if (this.drawY < this.targetY) {
            if (this.drawY <= this.targetY - 8) {
                this.drawY += 8;
                return;
            }
            this.drawY = this.targetY;
        }
    }

    public final void reloadMount() {
        this.refreshMount();
    }

    // the pet shown on the map (flag 1) where queueMove keeps it, behind the role
    public final void drawPet(Graphics g, int px, int py) {
        // Positions are in map pixels and px, py are the view origin being subtracted. A static
        // image is anchored top-left (20 is Graphics.TOP | Graphics.LEFT). An animated sprite is
        // drawn at the bottom-centre of its 40 by 70 box, hence the +20 and +70.
        if (this.activeIndex == -1) {
            return;
        }
        if (this.mountImage != null) {
            g.drawImage(this.mountImage, this.drawX - px, this.drawY - py, 20);
        } else if (this.mountSprite != null) {
            this.mountSprite.drawAction(g, this.drawX - px + 20, this.drawY - py + 70, 0);
        }
    }

    /**
     * n2 is the complete new flag set for pet n. For each of bits 1, 2 and 8 in n2, the bit is
     * first removed from the first pet that holds it, so each bit ends up on one pet at most. The
     * mount image and activeIndex are dropped so refreshMount rebuilds them from the new flags.
     */
    public final void setEquipFlags(int n, int n2) {
        this.activeIndex = (byte)-1;
        this.mountImage = null;
        this.backImage = null;
        if ((n2 & 1) == 1) {
            int n4 = 0;
            while (n4 < this.equipCount) {
                if ((this.equipSlots[n4].petFlags & 1) == 1) {
                    this.equipSlots[n4].petFlags = (byte)(this.equipSlots[n4].petFlags & -2);
                    break;
                }
                ++n4;
            }
        }
        if ((n2 & 2) == 2) {
            int n7 = 0;
            while (n7 < this.equipCount) {
                if ((this.equipSlots[n7].petFlags & 2) == 2) {
                    this.equipSlots[n7].petFlags = (byte)(this.equipSlots[n7].petFlags & -3);
                    break;
                }
                ++n7;
            }
        }
        if ((n2 & 8) == 8) {
            int n10 = 0;
            while (n10 < this.equipCount) {
                if ((this.equipSlots[n10].petFlags & 8) == 8) {
                    this.equipSlots[n10].petFlags = (byte)(this.equipSlots[n10].petFlags & -9);
                    // Moving bit 8 changes the appearance, so sprites must be reloaded in
                    // refreshMount.
                    GameEngine.dirtyFlag = 1;
                    break;
                }
                ++n10;
            }
        }
        byte by = this.equipSlots[n].petFlags;
        this.equipSlots[n].petFlags = (byte)n2;
        // Also marks dirty when bit 8 changes on pet n itself, including when it is turned off.
        if (((by ^ this.equipSlots[n].petFlags) & 8) != 0) {
            GameEngine.dirtyFlag = 1;
        }
        this.refreshMount();
    }

    /**
     * 0 when there are no pets or none holds flag 1.
     */
    public final int getActivePetId() {
        int n = 0;
        if (this.equipSlots == null) {
            n = 0;
        } else if (this.activeIndex != -1) {
            n = this.equipSlots[this.activeIndex].petId;
        }
        return n;
    }

    public final int getActivePetClass() {
        if (this.activeIndex != -1) {
            return this.equipSlots[this.activeIndex].getPclass();
        }
        return 0;
    }

    /**
     * Returns the active pet's ownerId. refreshMount treats it as an item id for ItemManager
     * lookups, and 0 means none.
     */
    public final int getArmourId() {
        if (this.activeIndex != -1) {
            return this.equipSlots[this.activeIndex].ownerId;
        }
        return 0;
    }

    /**
     * Returns the active pet's petClass, which refreshMount compares against 3 and 5 to choose
     * sprite variants.
     */
    public final int getWeaponStar() {
        if (this.activeIndex != -1) {
            return this.equipSlots[this.activeIndex].petClass;
        }
        return 0;
    }

    /**
     * After clearing, bagCount is lowered to one past the last remaining item. For example, with
     * items only at 0 and 5 and bagCount 6, removing 5 sets bagCount to 1, and an empty bag gives
     * 0.
     */
    public final void removeBagItem(int n) {
        this.bagItems[n] = null;
        int n2 = this.bagCount - 1;
        while (n2 >= 0) {
            if (this.bagItems[n2] != null) {
                this.bagCount = n2 + 1;
                return;
            }
            --n2;
        }
        this.bagCount = 0;
    }

    public final void clearSlotItem(int n) {
        this.slotItems[n] = null;
        // Drops the cached equipment sprites so they are rebuilt for the changed slot.
        this.refreshSlotViews(n);
    }

    /**
     * The slot views are refreshed only when bl is true. The game's slot display is updated first,
     * and only when screenState is 2.
     */
    public final void replaceSlotItem(int n, Gear gear, boolean bl) {
        this.slotItems[n] = null;
        this.slotItems[n] = gear;
        if (bl) {
            if (this.game.screenState == 2) {
                this.game.refreshSlot(n, false);
            }
            this.refreshSlotViews(n);
        }
    }

    public final void setExtraStat(int n, int n2) {
        this.extraStats[n] = (short)n2;
    }

    public final int getExtraStat(int n) {
        return this.extraStats[n];
    }

    public final void markBagItem(int n) {
        // Sets bit 0 of the item's flags and leaves the other bits as they were.
        this.bagItems[n].flags = (byte)(this.bagItems[n].flags | 1);
    }

    /**
     * Unlike removeEffectSlot, this does nothing if effectSlots is null.
     */
    public final void clearEffectSlot(int n) {
        if (this.effectSlots != null) {
            this.effectSlots[n] = null;
        }
    }

    public final void removeEffectSlot(int n) {
        this.effectSlots[n] = null;
    }

    /**
     * n3 selects the content. Type 0 stores a Gear for id n2 with stack count n4. Any other type
     * stores a Pet for id n2 linked to its monster record, and n4 is not used. n5 is kept in the
     * node's x.
     */
    public final void setEffectSlot(int n, int n2, int n3, int n4, int n5) {
        MapNode node = new MapNode(n2);
        node.type = (byte)n3;
        node.x = n5;
        this.effectSlots[n] = node;
        if (n3 == 0) {
            this.effectSlots[n].sprite = new Gear(n2);
            this.effectSlots[n].sprite.stackCount = (byte)n4;
        } else {
            this.effectSlots[n].track = new Pet(n2);
            AttributeSet monster = this.game.findMonsterById(n2);
            this.effectSlots[n].track.setOwner(monster);
        }
    }

    public final MapNode[] getEffectSlots() {
        return this.effectSlots;
    }

    public final MapNode getEffectSlot(int n) {
        return this.effectSlots[n];
    }

    /**
     * Does nothing until the armour sprite exists. Then it releases the armour, weapon and weapon
     * effect together.
     */
    public final void releaseEquipSprites() {
        if (this.armorSprite == null) {
            return;
        }
        this.releaseArmor();
        this.releaseWeapon();
        this.releaseWeaponEffect();
    }

    /**
     * Slot 4 also releases the weapon sprite. Every slot releases the armour and weapon effect.
     */
    public final void refreshSlotViews(int n) {
        if (this.armorSprite == null) {
            return;
        }
        if (n == 4) {
            this.releaseWeapon();
        }
        this.releaseArmor();
        this.releaseWeaponEffect();
    }

    /**
     * Scans the usable range from the end. It returns false on the first empty slot, so a fully
     * packed bag is the only case that returns true.
     */
    public final boolean isBagFull() {
        int n = (2 + this.packageTier) * 18 + this.bagBonus - 1;
        while (n >= 0) {
            if (this.bagItems[n] == null) {
                return false;
            }
            --n;
        }
        return true;
    }

    // walks the bag from the back, stacking items onto earlier stacks (max 20) or moving them to an earlier free slot
    public final void sortBag() {
        Gear gear = null;
        // Goes from the last usable slot down. Each item is only compared with slots before it, so
        // merges and moves always go toward the front.
        for (int n = (2 + this.packageTier) * 18 + this.bagBonus - 1; n >= 0; --n) {
            Gear gear2 = this.bagItems[n];
            if (gear2 == null) {
                continue;
            }
            int n2 = -1;
            // Usable items are merged first. Each pass finds the earliest slot before n with the
            // same id and fewer than 20. Id 611 also needs the same slot value, and id 615 also
            // needs the same attribute count and the same first attribute.
            if (gear2.isUsable()) {
                while (gear2.stackCount > 0) {
                    int n3 = -1;
                    for (int i = 0; i < n; ++i) {
                        if ((gear = this.bagItems[i]) == null) continue;
                        boolean stackable;
                        if (gear.itemId != gear2.itemId) {
                            stackable = false;
                        } else if (gear.stackCount >= 20) {
                            stackable = false;
                        } else if (gear.itemId == 611) {
                            if (gear2.slot != gear.slot) {
                                stackable = false;
                            } else {
                                stackable = true;
                            }
                        } else if (gear.itemId == 615) {
                            if (gear2.attrCount != gear.attrCount) {
                                stackable = false;
                            } else if (gear.attrCount != 0 && (gear2.attrs[0].kind != gear.attrs[0].kind || gear2.attrs[0].value != gear.attrs[0].value)) {
                                stackable = false;
                            } else {
                                stackable = true;
                            }
                        } else {
                            stackable = true;
                        }
                        if (!stackable) continue;
                        n3 = i;
                        break;
                    }
                    if (n3 == -1) {
                        break;
                    }
                    GameEngine.notifySlotMove(n, n3);
                    // Moves as much as fits into the found stack. For example, 12 onto a stack of
                    // 15 leaves room for 5, so the target becomes 20 and 7 remain for the next
                    // pass.
                    int n4 = 20 - gear.stackCount;
                    if (gear2.stackCount <= n4) {
                        gear.stackCount += gear2.stackCount;
                        gear2.stackCount = 0;
                        break;
                    }
                    gear.stackCount = 20;
                    gear2.stackCount -= n4;
                }
                // Whatever could not be merged moves to the highest empty slot before n, because
                // the loop keeps the last null it sees.
                if (gear2.stackCount > 0) {
                    for (int i = 0; i < n; ++i) {
                        if (this.bagItems[i] == null) {
                            n2 = i;
                        }
                    }
                    if (n2 >= 0) {
                        this.bagItems[n2] = this.bagItems[n];
                        this.bagItems[n] = null;
                        GameEngine.notifySlotMove(n, n2);
                    }
                }
                continue;
            }
            // Items that cannot be used are not stacked. They are only moved to the highest empty
            // slot before their index.
            for (int i = 0; i < n; ++i) {
                if (this.bagItems[i] == null) {
                    n2 = i;
                }
            }
            if (n2 >= 0) {
                this.bagItems[n2] = this.bagItems[n];
                this.bagItems[n] = null;
                GameEngine.notifySlotMove(n, n2);
            }
        }
    }

    public final void setCreator(int n, String string, int n2, int n3) {
        this.creatorId = n;
        this.creatorName = string;
        this.typeCode = (byte)n2;
        this.tier = (byte)n3;
    }

    public final void setRetireState(byte by) {
        GraphicsHelper.printLine(new StringBuffer().append("role RetireState = ").append(by).toString());
        this.retireState = by;
    }

    public final byte getRetireState() {
        return this.retireState;
    }

    public final String getCreatorName() {
        return this.creatorName;
    }

    /**
     * Sets the changed mark to true whatever the argument is.
     */
    public final void setChanged(boolean bl) {
        this.isChanged = true;
    }

    public final boolean hasChanged() {
        return this.isChanged;
    }

    public final boolean hasCreator() {
        boolean bl;
        if (this.creatorId == 0) {
            bl = false;
        } else {
            bl = true;
        }
        return bl;
    }

    public final int getTypeCode() {
        return this.typeCode;
    }

    // record layout: count byte, then per entry a short code followed by two bytes
    public final void readTraits(byte[] data) {
        // Byte 0 holds the entry count. Each entry is 4 bytes: a little-endian short code, then a
        // kind byte and a level byte. For example, a count of 2 needs 1 + 2 * 4 = 9 bytes. Entries
        // with a code of 0 or less are skipped but still consume their 4 bytes, and a count above
        // 10 would write past traits.
        int n = 0;
        ++n;
        byte by = data[0];
        int n2 = 0;
        while (n2 < by) {
            short s = GraphicsHelper.readShortLE(data, n);
            n += 2;
            byte by2 = data[n++];
            byte by3 = data[n++];
            if (s > 0) {
                this.traits[n2] = new NamedRecord();
                this.traits[n2].code = (short)s;
                this.traits[n2].kind = (byte)by2;
                this.traits[n2].level = (byte)by3;
            }
            ++n2;
        }
        this.hasTraits = true;
    }

    public final NamedRecord getTrait(int n) {
        return this.traits[n];
    }

    public final boolean hasTraitsLoaded() {
        return this.hasTraits;
    }

    /**
     * n is 1-based like setSkillLevel. True when the stored level is at least n2.
     */
    public final boolean hasSkillLevel(int n, int n2) {
        boolean bl;
        if (this.skillLevels[n - 1] >= n2) {
            bl = true;
        } else {
            bl = false;
        }
        return bl;
    }

    /**
     * Clears the shared damage list and the pending move, resets hasFlag and achievedFlags[6], and
     * sends setting 25 with value 0. achievedFlags must already be allocated.
     */
    public final void cancelAction() {
        GameEngine.damageList = null;
        this.game.cancelMove();
        this.hasFlag = false;
        this.achievedFlags[6] = false;
        GameEngine.sendSetting((byte)25, 0);
    }
}
