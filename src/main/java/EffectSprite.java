/*
 * Extends Unit with a character's equipment ids and stars, state bits and role-select slot data.
 * updateEffects builds the mount graphics into the mount fields inherited from Unit, choosing them
 * from the mount's AttributeSet and the attack value of the armour item. refresh, select, deselect
 * and drawPreview drive a role-select preview. The five load methods split Unit's resource loading
 * so a loader can run one step per frame.
 */
import javax.microedition.lcdui.Graphics;

final class EffectSprite extends Unit {

    public boolean enabled;
    public boolean busy;
    public byte kind;
    public short weaponId;   // weapon id
    public byte weaponLevel; //weapon level
    public byte effectType;
    public short armorId; //armor id
    public byte armorStar; //armor star
    /**
     * Bit 1 means flying, bit 8 wedding and bit 16 wing; no other bits are read here.
     */
    public byte stateFlags;
    /**
     * Zero or less means no mount, and getArmourId then reports 0 whatever armourItemId holds.
     */
    public short mountId;  // mount id
    public byte action;  //action
    /**
     * Set only by updateEffects from its weaponId and weaponStar arguments; they pick the mount
     * armour or the phenix tier.
     */
    public short armourItemId;
    public byte armourItemStar;
    public byte phenixLevel;

    // role-select slot (reply 1), shown by GameScreen.drawRoleSelect; kind is the element 1..5
    public int level;
    public int experience;
    public short star;
    public boolean bound;
    public short range;
    public short cooldown;
    public byte deleteState;      // 1: deletion pending
    public long deleteHoursLeft;
    public int lifeCount;
    public int pendingAmount;     // > 0 while the slot is selected: the preview walks

    // other players: PlayerLoadThread stages, appearance queried (34) and received
    public boolean resourcesLoaded;
    public boolean loaded;
    public boolean queried;

    public EffectSprite(GameEngine ge, int slot) {
        super(ge, slot, null);
        enabled = false;
        busy = false;
    }

    public final int getWeaponId() {
        return (int) weaponId;
    }

    public final int getWeaponLevel() {
        return (int) weaponLevel;
    }

    public final int getArmorId() {
        return (int) armorId;
    }
    
    /**
     * Star 0 gives "_n", 1 gives "_b" and every other value, negative ones included, gives "_g";
     * updateEffects uses other cut-offs for mount armour, where "_b" covers stars 3 and 4.
     */
    public final String getArmorSuffix(){
        String colorSuffix=null;
        if (armorStar == 0) {
            colorSuffix = "_n";
        } else if (armorStar == 1) {
            colorSuffix = "_b";
        } else {
            colorSuffix = "_g";
        }
        return colorSuffix;

    }

    public final int getWeaponEffectType() {
        return (int) effectType;
    }

    public final int getPhenixLevel() {
        return (int) phenixLevel;
    }

    public final boolean isFlying() {
        if ((stateFlags & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isWedding() {
        if ((stateFlags & 8) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasWing() {
        if ((stateFlags & 16) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The action is stored on every call, but the mount graphics are rebuilt only when the mount
     * id, armour item id or armour star differs from the stored one; a call that changes only the
     * action keeps the existing mountWeaponFx.
     */
    public final void updateEffects(int mountId, int action, int weaponId, int weaponStar) {
        this.action = (byte) action;
        if (this.mountId != mountId || armourItemId != weaponId || armourItemStar != weaponStar) {
            armourItemId = (short) weaponId;
            armourItemStar = (byte) weaponStar;
            // Cleared on every change, including a change to no mount (id zero or less), where
            // nothing below reloads them.
            mountImage = null;
            mountWeaponFx = null;
            this.mountId = (short) mountId;
            if (this.mountId > 0) {
                AttributeSet attrSet = game.findMonsterById((int) this.mountId);
                mountShadow = null;
                mountArmor = null;
                String animName = null;
                String folderName = null;
                String animName2 = null;
                String animName3 = null;
                // An active record gets an animated mount; an inactive one gets the static PNG
                // further down.
                if (attrSet.isActive()) {
                    // Primary ids 100 to 103 have their own folders and a shadow; any other active
                    // id uses the "btm" plus secondary id animation with no shadow.
                    if (attrSet.getPrimaryId() == 100 || attrSet.getPrimaryId() == 101 || attrSet.getPrimaryId() == 102 || attrSet.getPrimaryId() == 103) {
                        if (attrSet.getPrimaryId() == 100) {
                            folderName = "r_calabash";
                        } else if (attrSet.getPrimaryId() == 101) {
                            folderName = "r_wolf";
                        } else if (attrSet.getPrimaryId() == 102) {
                            folderName = "r_kylin";
                        } else {
                            folderName = "r_phenix";
                        }
                        mountShadow = AnimCache.getInstance().getAnimation(new StringBuffer().append(folderName).append("_shadow").toString(),
                                new StringBuffer().append(folderName).append("_shadow").toString());
                        // Reset so that a phenix tier or armour from the previous mount does not
                        // stay on a mount that has none.
                        mountEffect = null;
                        mountLight = null;
                        mountArmor = null;
                        if (attrSet.getPrimaryId() == 103) {
                            animName = "phenixEff";
                            animName2 = "phenixLight";
                            String suffix = null;
                            // A tier needs an armour item, which itself needs a mount, and a star
                            // of 5 or more; attack then chooses 40–69 "_40", 70–89 "_70", 90 and
                            // up "_90", and below 40 the plain "r_phenix_1". Example: attack 75,
                            // star 5 gives sprite "r_phenix_70" with "phenixEff_70" and
                            // "phenixLight_70".
                            if (getArmourId() > 0 && armourItemStar >= 5) {
                                ItemManager manager = ItemManager.getInstance();
                                UnitRecord upgradeItem = manager.getItem(getArmourId());
                                if (upgradeItem.attack >= 40) {
                                    if (upgradeItem.attack >= 40 && upgradeItem.attack < 70) {
                                        animName3 = new StringBuffer().append(folderName).append("_40").toString();
                                        suffix = "_40";
                                    } else if (upgradeItem.attack >= 70 && upgradeItem.attack < 90) {
                                        animName3 = new StringBuffer().append(folderName).append("_70").toString();
                                        suffix = "_70";
                                    } else if (upgradeItem.attack >= 90) {
                                        animName3 = new StringBuffer().append(folderName).append("_90").toString();
                                        suffix = "_90";
                                    } else {
                                        animName3 = "r_phenix_1";
                                    }
                                } else {
                                    animName3 = "r_phenix_1";
                                }
                            } else {
                                animName3 = "r_phenix_1";
                            }
                            mountSprite = AnimCache.getInstance().loadAnimation(animName3, folderName);
                            // Suffix stays null only when the plain sprite was chosen, so the base
                            // phenix has no effect or light animation.
                            if (suffix != null) {
                                mountEffect = AnimCache.getInstance().loadAnimation(new StringBuffer().append(animName).append(suffix).toString(), animName);
                                mountLight = AnimCache.getInstance().loadAnimation(new StringBuffer().append(animName2).append(suffix).toString(), animName2);
                            }
                        } else {
                            mountSprite = AnimCache.getInstance().loadAnimation(folderName, folderName);
                            // Calabash, wolf and kylin show armour only for items with attack 40
                            // or more: 40–69 is leather, 70 and up armour; a star below 3 gives
                            // "_n", 3–4 gives "_b", 5 and up "_g". Example: r_wolf, attack 50,
                            // star 4 loads "r_wolf_leather_b" with "r_wolf_leather" as second
                            // argument.
                            if (getArmourId() > 0) {
                                ItemManager manager = ItemManager.getInstance();
                                UnitRecord upgradeItem = manager.getItem((int) armourItemId);
                                if (upgradeItem.attack >= 40) {
                                    if (upgradeItem.attack < 70) {
                                        animName = new StringBuffer().append(folderName).append("_leather").toString();
                                    } else {
                                        animName = new StringBuffer().append(folderName).append("_armour").toString();
                                    }
                                    String colorPart;
                                    if (armourItemStar < 3) {
                                        colorPart = new StringBuffer().append(animName).append("_n").toString();
                                    } else if (armourItemStar < 5) {
                                        colorPart = new StringBuffer().append(animName).append("_b").toString();
                                    } else {
                                        colorPart = new StringBuffer().append(animName).append("_g").toString();
                                    }
                                    mountArmor = AnimCache.getInstance().loadAnimation(colorPart, animName);
                                }
                            }
                        }
                    } else {
                        mountSprite = AnimCache.getInstance().loadAnimation(new StringBuffer().append("btm").append(attrSet.getSecondaryId()).toString(),
                                new StringBuffer().append("btm").append(attrSet.getSecondaryId()).toString());
                    }
                } else {
                    // Secondary id 7, for example, gives "/res/pic/btm7.png".
                    mountImage = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/btm").append(attrSet.getSecondaryId()).append(".png").toString());
                }
                // Actions 4 and 5 pick "weaponb" or "weaponp"; any other action leaves
                // mountWeaponFx null, as cleared above.
                if (this.action == 4) {
                    mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponb", "wpeffect");
                } else if (this.action == 5) {
                    mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponp", "wpeffect");
                }
            }

        }
    }

    public final int getMountId() {
        return (int) mountId;
    }

    public final int getWeaponType() {
        return (int) action;
    }

    /**
     * With no mount this is 0, so the armour and phenix tier checks in updateEffects fail.
     */
    public final int getArmourId() {
        if (mountId <= 0) {
            return 0;
        }
        return (int) armourItemId;
    }

    public final int getWeaponStar() {
        return (int) armourItemStar;
    }

    // role-select slot: appearance from the role list (sex, weapon, armour and its star), then the sprites; it stands
    // facing down until select() makes it walk
    public final void refresh() {
        facing = 8;
        // Role-list fields become appearance before setAppearance and loadExtras run: bound to
        // female, range to weapon id, cooldown to armour id, star to armour star truncated to a
        // byte.
        female = bound;
        weaponId = range;
        armorId = cooldown;
        armorStar = (byte) star;
        setAppearance(0, 0, 0, lifeCount);
        loadExtras();
    }

    /**
     * An amount of zero or less leaves the slot standing, just as deselect does.
     */
    public final void select(int direction, int amount) {
        facing = (byte) direction;
        pendingAmount = amount;
    }

    public final void deselect() {
        pendingAmount = 0;
    }

    // the selected slot walks on the spot, the others stand
    public final void drawPreview(Graphics g, int x, int y) {
        // Reassigned on every draw, so after select(2, 3) each preview draw sets moveSteps to 2,
        // and after deselect it is 0 and the unit stands.
        moveSteps = (byte) (pendingAmount > 0 ? facing : 0);
        drawUnit(g, x, y);
    }

    // Unit.loadExtras in the five steps PlayerLoadThread spreads over its frames
    public final void loadResources() {
        loadBodyEffects();
    }

    public final void loadParts() {
        loadArmor();
    }

    public final void initParts() {
        loadWeapon();
    }

    public final void loadActions() {
        loadWeaponEffect();
    }

    public final void initActions() {
        loadMountSprites();
    }

    // one frame of movement: finish the current step, then start the next queued one
    public final void update() {
        if (moveSteps > 0) {
            advanceStep();
        }
        // Runs even when no step is active, so an idle unit still picks up its next queued step.
        processQueue();
    }
}
