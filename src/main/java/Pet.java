/*
 * Holds one pet's stats and its list of skills, each stored as a Point whose x is the skill id and
 * whose y is the skill level. setSkill fills this list, and refreshVisible builds a second list
 * holding the positions of skills with ids below 160. The getVisible* methods read through that
 * second list, so refreshVisible must run after the skills change. Skill cost and tier come from
 * fixed formulas based on id and level. getPetStat and getPclass rely on an AttributeSet supplied
 * by setOwner, and getPclass ranks how much the pet has grown compared with that set's total
 * growth.
 */
import javax.microedition.lcdui.Image;

final class Pet {
    public short petId;
    public String petName;
    public byte petFlags;
    public byte talentType;
    public short level;
    public int exp;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int speed;
    public int loyalty;
    public int hunger;
    public short evolveStage;
    public int statA;
    public int statB;
    public int statC;
    public int statD;
    public short[] baseStats;
    public short growth;
    public short[] skillLevels;
    public short bonus;
    public Image portrait;
    public short happiness;
    private Point[] skills;
    private int skillCount;
    private int[] visibleIndexes;
    private int visibleCount;
    public boolean active;
    private AttributeSet attrSet;
    public short ownerId;
    public Gear owner;
    public byte petClass;
    public boolean locked;

    /**
     * baseStats and skillLevels each have five entries, so their index range is 0–4.
     */
    public Pet(int petId) {
        this.baseStats = new short[5];
        this.skillLevels = new short[5];
        this.petId = (short) petId;
        this.active = false;
    }

    /**
     * index must be 0–4, and the value is truncated to a short.
     */
    public final void setStat(int index, int value) {
        this.baseStats[index] = (short) value;
    }

    /**
     * Level 120 or above returns 1. Below that, level must be at least 1 because the table is read
     * at level - 1. Non-magic pets need half of the table value, rounded down by integer division,
     * so an entry of 1001 gives 500.
     */
    public final int getExpNeeded() {
        if (this.level >= 120) {
            return 1;
        }
        if (this.isMagicPet()) {
            return Role.levelExpTable[this.level - 1];
        }
        return Role.levelExpTable[this.level - 1] / 2;
    }

    /**
     * The list is created with 20 slots the first time it is needed. Setting an id that already
     * exists only updates its level; a new id is appended, so no more than 20 distinct ids fit.
     */
    public final void setSkill(int id, int level) {
        if (this.skills == null) {
            this.skills = new Point[20];
        }
        // Any negative value means the id was not found; -999 is simply a value no real position
        // can have.
        int index = -999;
        for (int i = 0; i < this.skillCount; i++) {
            if (this.skills[i].x == id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            this.skills[index].y = (short) level;
            return;
        }
        this.skills[this.skillCount] = new Point(id, level);
        ++this.skillCount;
    }

    public final int getSkillCount() {
        return this.skillCount;
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    /**
     * Rebuilds the list from the start on every call. The index array is only created when the
     * first skill with an id below 160 is found, so a pet with no such skills leaves it null and
     * getVisibleSkillId returns -1.
     */
    public final void refreshVisible() {
        this.visibleCount = 0;
        for (int i = 0; i < this.skillCount; ++i) {
            if (this.skills[i].x < 160) {
                if (this.visibleIndexes == null) {
                    this.visibleIndexes = new int[20];
                }
                this.visibleIndexes[this.visibleCount++] = i;
            }
        }
    }

    /**
     * Only the count is reset. Old Point objects stay in the array until later appends overwrite
     * them, and the visible list keeps its old contents until refreshVisible runs again.
     */
    public final void clearSkills() {
        this.skillCount = 0;
    }

    /**
     * Returns -1 if the list was never created, if index is at or past its length, or if the slot
     * is empty. It checks the array bounds rather than skillCount.
     */
    public final int getSkillId(int index) {
        if (this.skills == null || index >= this.skills.length || this.skills[index] == null) {
            return -1;
        }
        return this.skills[index].x;
    }

    /**
     * index is not checked against visibleCount.
     */
    public final int getVisibleSkillId(int index) {
        if (this.visibleIndexes == null) {
            return -1;
        }
        return this.getSkillId(this.visibleIndexes[index]);
    }

    public final int getSkillValue(int index) {
        return this.skills[index].y;
    }

    /**
     * The id range picks a formula group, and (id - base) % 4 + 1 cycles through variants 1 to 4.
     * For example, id 6 at level 10 gives variant 2 and a cost of 10*18+60 = 240.
     */
    public final int getSkillCost(int index) {
        int skillId = this.skills[index].x;
        int skillLevel = this.skills[index].y;
        int cost = 0;
        if (skillId < 21) {
            final int variant = (skillId - 1) % 4 + 1;
            if (variant == 1) {
                cost = skillLevel * 6 + 25;
            }
            else if (variant == 2) {
                cost = skillLevel * 18 + 60;
            }
            else if (variant == 3) {
                cost = skillLevel * 30 + 90;
            }
            else {
                cost = skillLevel * 20 + 120;
            }
        }
        else if (skillId < 71) {
            final int variant = (skillId - 51) % 4 + 1;
            if (variant == 1) {
                cost = skillLevel * 15 + 100;
            }
            else if (variant == 2) {
                cost = skillLevel * 35 + 90;
            }
            else if (variant == 3) {
                cost = skillLevel * 65 + 90;
            }
            else {
                cost = skillLevel * 40 + 240;
            }
        }
        else if (skillId < 121) {
            final int variant = (skillId - 101) % 4 + 1;
            if (variant == 1) {
                cost = skillLevel * 15 + 100;
            }
            else if (variant == 2) {
                cost = skillLevel * 35 + 90;
            }
            else if (variant == 3) {
                cost = skillLevel * 65 + 90;
            }
            else {
                cost = skillLevel * 40 + 240;
            }
        }
        else {
            // The squared level is an int that is divided as a double and then truncated. Level 7
            // gives 49/3.5 = 14, so the cost is 314.
            cost = (int)(skillLevel * skillLevel / 3.5) + 300;
        }
        return cost;
    }

    public final int getVisibleSkillCost(int index) {
        return this.getSkillCost(this.visibleIndexes[index]);
    }

    /**
     * Only ids up to 24 can rise above tier 1. Ids 2, 6, 10 and so on reach tier 2 at level 30.
     * Ids 3, 7, 11 and so on reach tier 2 at level 30 and tier 3 at level 60, so id 7 at level 45
     * is tier 2.
     */
    public final int getSkillTier(int index) {
        int tier = 1;
        final short skillId;
        if ((skillId = this.skills[index].x) <= 24) {
            if ((skillId - 1) % 4 == 1) {
                if (this.skills[index].y >= 30) {
                    tier = 2;
                }
            }
            else if ((skillId - 1) % 4 == 2) {
                if (this.skills[index].y >= 60) {
                    tier = 3;
                }
                else if (this.skills[index].y >= 30) {
                    tier = 2;
                }
            }
        }
        return tier;
    }

    /**
     * setOwner must have been called first, because attrSet is read here without a null check.
     */
    public final int getPetStat(int index) {
        return this.attrSet.getGrowthValue(index);
    }

    /**
     * index is one-based (1–5), unlike setStat, which is zero-based.
     */
    public final int getBaseStat(int index) {
        return this.skillLevels[index - 1];
    }

    public final void setOwner(final AttributeSet attrSet) {
        this.attrSet = attrSet;
    }

    public final AttributeSet getOwner() {
        return this.attrSet;
    }

    /**
     * Returns 0 when no AttributeSet is set. Otherwise it adds up, over the five stats,
     * skillLevels minus the set's base value, then places that total in a fifth of totalGrowth.
     * For example, a maxTotal of 100 and a total of 45 give class 3. The debug message marks how
     * far the method has got.
     */
    public final int getPclass() {
        GameEngine.debugMessage = "PetGetPclass";
        if (this.attrSet == null) {
            return 0;
        }
        final int maxTotal = this.attrSet.totalGrowth();
        int total = 0;
        for (int i = 0; i < 5; ++i) {
            total = total + this.skillLevels[i] - this.attrSet.getBaseValue(i + 1);
        }
        GameEngine.debugMessage = "PetGetPclass0";
        if (total < maxTotal * 0.2) {
            return 1;
        }
        if (total < maxTotal * 0.4) {
            return 2;
        }
        if (total < maxTotal * 0.6) {
            return 3;
        }
        if (total < maxTotal * 0.8) {
            return 4;
        }
        return 5;
    }

    /**
     * isFree and isRiding test the same 0x4 bit of petFlags and always return opposite results.
     */
    public final boolean isFree() {
        return (this.petFlags & 0x4) != 0x4;
    }

    public final boolean isRiding() {
        return (this.petFlags & 0x4) == 0x4;
    }

    public final boolean isMagicPet() {
        return this.petId == 100 || this.petId == 101 || this.petId == 102 || this.petId == 103;
    }

    public final boolean isBattleLocked() {
        return (this.petFlags & 0x8) == 0x8;
    }
}
