/*
 * Drives the game end to end through key presses, taps and fields read by reflection, then checks
 * what the role, pets and panels hold afterwards. The helpers build on one another: systemItem
 * opens a row of the system menu, claimGift uses it to equip the role, and openPets, selectPet and
 * petAction steer the pet screen row by row. Each test starts from Client.enterWorld, and most
 * claim the gift first, so the pets and bag slots they read come from that claim. A panel must be
 * closed back to the bare world (waitWorldOnly) before the next system menu row is opened. Where
 * the engine updates state asynchronously, the tests poll with Client.Until instead of sleeping
 * for a fixed time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Pets, skills, status and points, badges and titles, activities and the login gift, the online chest, settings and
 * the arena through the panels the engine opens, against the stand-in's PetService. The login gift
 * of day 1 (two pets, two 神速 skill books, silver, experience to level 10, 潜能) starts most of them.
 */
@RunWith(MidletRunner.class)
public class PetsTest {
    // PetScreen menu rows of an ordinary pet; a mount has 乘骑 at 7 and the rows after it one lower
    static final int ITEM = 0, ARMOUR = 1, GROWTH = 2, SKILLS = 3, FIGHT = 4, WATCH = 5, REST = 6, RELEASE = 7,
            POINTS = 8, RENAME = 9, LOCK = 10, RIDE = 7;
    /**
     * Bag slot indices passed to getBagItem and pick. All are below 18, so pick always lands them
     * on page 0 of the item picker.
     */
    static final int HP_POTION = 3, PET_ARMOUR = 16, DEW = 17;


    /**
     * The role the engine holds. Tests read it after each action to see its effect.
     */
    static Role role() {
        return GameEngine.getGameData();
    }

    /**
     * Whatever panel the engine shows. It is null when only the world is up, and it is the engine
     * itself while the system menu is open.
     */
    static Object menu() {
        return Client.engine().menu;
    }

    /**
     * Polls until the open panel is an instance of c. The class name goes into the failure message
     * if it never appears.
     */
    static void awaitMenu(final Class c) {
        new Client.Until() {
            boolean met() {
                return c.isInstance(menu());
            }
        }.await(c.getName() + " open");
    }

    static void key(char digit) {
        Client.press(digit);
    }

    /** Left soft key, then the row of the system menu named. */
    static void systemItem(String name) {
        // Finds the row by matching the exact label in SYSTEM_MENU. A name that is not in the
        // array runs the index past its end and throws ArrayIndexOutOfBoundsException before any
        // key is pressed.
        String[] items = (String[]) Client.get(GameEngine.class, "SYSTEM_MENU");
        int row = 0;
        while (!items[row].equals(name)) {
            row++;
        }
        Client.press(Client.LEFT_SOFT);
        // The engine counts as the menu, with screenState 25, only once the system menu is drawn.
        // Moving the cursor before that would be lost.
        new Client.Until() {
            boolean met() {
                return menu() == Client.engine() && Client.engine().screenState == 25;
            }
        }.await("system menu");
        // Steps the cursor one row at a time toward the target, reading menuCursor again after
        // each press, for at most 40 presses. The FIRE below then runs whatever row the cursor
        // reached.
        for (int i = 0; i < 40 && Client.intField(Client.engine(), "menuCursor") != row; i++) {
            Client.press(Client.intField(Client.engine(), "menuCursor") < row ? Client.DOWN : Client.UP);
        }
        Client.press(Client.FIRE);
    }

    /** Activities, tab 2, claims the day's login gift and closes the panel. */
    static void claimGift() {
        systemItem("活动");
        awaitMenu(ActivityPanel.class);
        final ActivityPanel panel = (ActivityPanel) menu();
        // Tab 2 of the activity panel is the login gift. currentDay stays 0 until the panel has
        // its login days, and FIRE pressed earlier would claim nothing.
        key('2');
        new Client.Until() {
            boolean met() {
                return Client.intField(panel, "currentDay") > 0 && !Client.flag(Client.engine(), "msgShown");
            }
        }.await("login days");
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                // The claim is complete when the role holds two pets from the gift and the panel
                // marks claimed as 1. The FIRE below then dismisses the gift's message before
                // RIGHT_SOFT closes the panel.
                return role().getEquipCount() == 2 && Client.intField(panel, "claimed") == 1;
            }
        }.await("the gift");
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();
    }

    static void waitWorldOnly() {
        new Client.Until() {
            boolean met() {
                // Both conditions are needed. A message box can still be up after the panel is
                // closed, and it would swallow the next key.
                return menu() == null && !Client.flag(Client.engine(), "msgShown");
            }
        }.await("back in the world");
    }

    static PetScreen openPets() {
        // Hotkey 4 opens the pet screen.
        BagTest.hotkey(4);
        awaitMenu(PetScreen.class);
        return (PetScreen) menu();
    }

    static Pet selectedPet() {
        // The pet screen keeps the selected pet's id statically, and the role resolves that id to
        // the Pet object.
        return role().getEquip(PetScreen.getSelectedPetId());
    }

    /** Opens the pet menu of the selected pet and runs its row (a mount's rows from 遗弃 on are one lower). */
    static void petAction(int row) {
        // For a mount, rows 8 and above shift down by one. POINTS (8) becomes 9 and LOCK (10)
        // becomes 11, while row 7 is passed through unchanged. An ordinary pet's row is used as
        // given.
        menuRow(selectedPet().isMagicPet() && row >= RELEASE && row != RIDE ? row + 1 : row);
    }

    static void ride() {
        menuRow(RIDE);
    }

    private static void menuRow(int row) {
        PetScreen pets = (PetScreen) menu();
        // FIRE opens the action menu of the selected pet. state 1 marks it open, and pressing
        // stops there so an extra FIRE cannot run a row.
        for (int i = 0; i < 3 && Client.intField(pets, "state") != 1; i++) {
            Client.press(Client.FIRE);
        }
        // Moves skActionIndex toward the target, reading it again after each press, for at most 30
        // presses.
        for (int i = 0; i < 30 && Client.intField(pets, "skActionIndex") != row; i++) {
            Client.press(Client.intField(pets, "skActionIndex") < row ? Client.DOWN : Client.UP);
        }
        Client.press(Client.FIRE);
    }

    /** The pet with this name, selected in the list. */
    static void selectPet(String name) {
        // Pressing UP selectedIndex times brings the list back to its top, so the search below
        // always starts from the first pet.
        Client.press(Client.UP, Client.intField(PetScreen.class, "selectedIndex"));
        // Scans down at most 8 entries. The assertion fails the test if no pet has the name.
        for (int i = 0; i < 8 && !name.equals(selectedPet().petName); i++) {
            Client.press(Client.DOWN);
        }
        assertEquals(name, selectedPet().petName);
    }

    /** The item picker of the pet screen pointed at a bag slot, chosen. */
    static void pick(PetScreen pets, int slot) {
        ItemPanel picker = (ItemPanel) Client.get(pets, "itemSelector");
        // The picker shows 18 slots a page. Slot 16 lands on page 0, slot 16, and slot 20 lands on
        // page 1, slot 2.
        picker.setPage(slot / 18);
        picker.setSlot(slot % 18);
        Client.press(Client.FIRE);
    }

    /** Title, log in with the saved account, enter the same role again. */
    static void enterAgain() {
        LoginTest.login();
        // FIRE after the login chooses the role that is already highlighted.
        Client.press(Client.FIRE);
        Client.waitWorld();
    }

    /** Auto battle (9) until the fight is over and the world is back. */
    static void fightToTheEnd() {
        new Client.Until() {
            boolean met() {
                return Client.engine().battle != null;
            }
        }.await("the battle");
        // The pause gives the battle screen time to accept keys before 9 switches on auto battle.
        Client.pause(1500);
        key('9');
        // Polls every 500 ms for up to 60 s. Every fourth poll (every 2 s) FIRE clears any prompt
        // that would stall the battle.
        for (int i = 0; i < 120 && Client.engine().battle != null; i++) {
            Client.pause(500);
            if (i % 4 == 3) {
                Client.press(Client.FIRE);
            }
        }
        assertTrue("the battle ended", Client.engine().battle == null);
        // Clears up to 20 messages or panels left after the battle. A PointAllocPage is closed
        // with RIGHT_SOFT, because FIRE on it would start an allocation.
        for (int i = 0; i < 20 && (Client.flag(Client.engine(), "msgShown") || menu() != null); i++) {
            Client.press(menu() instanceof PointAllocPage ? Client.RIGHT_SOFT : Client.FIRE);
        }
    }

    // ---- activities and the login gift ----

    @Test
    public void activityDetailWalksToItsNpcAndTheGiftIsClaimedOnce() {
        Client.enterWorld();
        systemItem("活动");
        awaitMenu(ActivityPanel.class);
        final ActivityPanel panel = (ActivityPanel) menu();
        // The activity list arrives asynchronously. Reading it earlier would return null.
        new Client.Until() {
            boolean met() {
                return Client.get(panel, "activities") != null;
            }
        }.await("the activities");
        ActivityEntry[] list = (ActivityEntry[]) Client.get(panel, "activities");
        assertEquals("新手指引", list[0].name);
        // FIRE on the first activity shows its NPC. The second FIRE walks the role there, and
        // moveMap becomes 1 with the panel closed.
        Client.press(Client.FIRE);
        Client.awaitMessage("活动npc:村长");
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return menu() == null && Client.intField(Client.engine(), "moveMap") == 1;
            }
        }.await("walking to the village head");
        // After the walk, chestOpen is set and the map cursor stands on row 7, column 10.
        assertTrue(Client.flag(Client.engine(), "chestOpen"));
        assertEquals(7, Client.engine().cursorRow);
        assertEquals(10, Client.engine().cursorCol);

        claimGift();
        // The gift brings the role to level 10 and 20000 silver, which the skill test's figures
        // start from.
        assertEquals(10, role().getLevel());
        assertEquals(20000, role().getSilver());
        systemItem("活动");
        awaitMenu(ActivityPanel.class);
        key('2');
        new Client.Until() {
            boolean met() {
                return Client.intField(menu(), "claimed") == 1 && !Client.flag(Client.engine(), "msgShown");
            }
        }.await("claimed shown");
        // A second claim on tab 2 is refused in the panel. Sending selection 3 straight to the
        // engine gets its own refusal message, and the role still holds 2 pets.
        Client.press(Client.FIRE);
        Client.awaitMessage("不能领取!");
        Client.engine().sendSelect(3);
        Client.awaitMessage("今天的登录礼包已经领过了");
        assertEquals(2, role().getEquipCount());

        // day 5 chosen, then the daily tab by touch: the list starts again at its first activity
        Client.press(Client.FIRE);
        Client.press(Client.UP);
        Client.tap(30, 38);
        new Client.Until() {
            boolean met() {
                return Client.intField(menu(), "tab") == 0 && !Client.flag(Client.engine(), "msgShown");
            }
        }.await("the daily tab");
        Client.press(Client.FIRE);
        Client.awaitMessage("活动npc:村长");
    }

    // ---- pets ----

    @Test
    public void petDeployWatchRideRestAndRelease() {
        Client.enterWorld();
        claimGift();
        final PetScreen pets = openPets();
        selectPet("灵狐");
        // Sending a pet to fight asks for confirmation. UP moves to the yes choice and FIRE
        // confirms it.
        petAction(FIGHT);
        assertTrue(Client.flag(pets, "confirmVisible"));
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        final Pet fox = selectedPet();
        new Client.Until() {
            boolean met() {
                // Bit 2 of petFlags marks the fighting pet. isRiding must also hold, and the
                // role's equip slot must match the selected pet's id.
                return (fox.petFlags & 2) != 0 && fox.isRiding();
            }
        }.await("the fox fights, bound");
        assertEquals(role().findEquipSlot(), PetScreen.getSelectedPetId());
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();
        final int book = role().findBagItem(1905);
        BagTest.openBag();
        // The bag's skill book is learned by the pet that is fighting. Its third skill appears,
        // and the book's slot empties.
        BagTest.act(book, BagTest.LEARN);
        new Client.Until() {
            boolean met() {
                return fox.getSkillCount() == 3 && role().getBagItem(book) == null;
            }
        }.await("the fighting fox learns the book from the bag");
        // Learning into a free skill slot replaces nothing, so forgottenSkill names no known
        // skill.
        assertNull("no forgotten skill named", GameEngine.instance.findSkillEntry(Client.intField(BagTest.bag(), "forgottenSkill")));
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();
        openPets();
        selectPet("灵狐");
        // WATCH sets bit 1 of petFlags and makes the fox the role's active pet.
        petAction(WATCH);
        new Client.Until() {
            boolean met() {
                return (fox.petFlags & 1) != 0;
            }
        }.await("the fox follows");
        assertEquals(fox.petId, role().getActivePetId());
        selectPet("天狼");
        final Pet wolf = selectedPet();
        // Riding sets bit 8 of the wolf's flags, and the wolf then becomes the pet the role's
        // appearance is drawn from.
        ride();
        new Client.Until() {
            boolean met() {
                return (wolf.petFlags & 8) != 0;
            }
        }.await("riding the wolf");
        assertEquals(wolf, role().findAppearancePet());
        selectPet("灵狐");
        petAction(REST);
        new Client.Until() {
            boolean met() {
                // REST clears both the watch bit and the fight bit (mask 3), which a pet must be
                // free of before it can be released.
                return (fox.petFlags & 3) == 0;
            }
        }.await("the fox rests");
        petAction(RELEASE);
        // The release also asks for confirmation, answered yes with UP and FIRE. Afterwards only
        // the wolf is left, in slot 0.
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().getEquipCount() == 1;
            }
        }.await("the fox released");
        assertEquals("天狼", role().getEquip(0).petName);
    }

    @Test
    public void petItemArmourPointsResetAndSkillBook() {
        Client.enterWorld();
        claimGift();
        // the bag's 归元露 on the wolf, answered 否: nothing is reset
        BagTest.openBag();
        // Using the dew from the bag opens a pet chooser. The loop finds the wolf's slot so DOWN
        // can reach it.
        BagTest.act(DEW, BagTest.USE);
        int slot = 0;
        while (!"天狼".equals(role().getEquip(slot).petName)) {
            slot++;
        }
        Client.press(Client.DOWN, slot);
        // Two FIREs choose the wolf and bring up the reset warning. DOWN then moves to the 否
        // answer, so the wolf keeps level 35 and the dew stays in the bag.
        Client.press(Client.FIRE, 2);
        assertEquals("归原后宠物等级将回到1级，并遗忘所有天生技能", Client.message());
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.pause(800);
        assertEquals(35, role().getEquip(slot).level);
        assertNotNull(role().getBagItem(DEW));
        // Two RIGHT_SOFTs close the chooser and then the bag.
        Client.press(Client.RIGHT_SOFT, 2);
        waitWorldOnly();
        final PetScreen pets = openPets();
        selectPet("天狼");
        final Pet wolf = selectedPet();
        final int points = wolf.growth;
        final int first = wolf.baseStats[0];
        petAction(POINTS);
        // One FIRE on the points page moves one growth point into baseStats[0]. For example,
        // growth 5 becomes 4 and the first stat rises by 1.
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return wolf.growth == points - 1;
            }
        }.await("a growth point spent");
        assertEquals(first + 1, wolf.baseStats[0]);
        Client.press(Client.RIGHT_SOFT);

        petAction(ARMOUR);
        pick(pets, PET_ARMOUR);
        new Client.Until() {
            boolean met() {
                // While the armour is worn, ownerId reads 251 and its bag slot is empty. Taking it
                // off with the second row (DOWN) sets ownerId back to 0 and returns the armour to
                // the bag.
                return wolf.ownerId == 251 && role().getBagItem(PET_ARMOUR) == null;
            }
        }.await("the armour on");
        petAction(ARMOUR);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return wolf.ownerId == 0 && role().getBagItem(PET_ARMOUR) != null;
            }
        }.await("the armour back in the bag");

        // The gift's two books sit in separate bag slots, so after the first is learned,
        // findBagItem(1905) finds the second.
        final int book = role().findBagItem(1905);
        assertTrue(book >= 0);
        petAction(ITEM);
        pick(pets, book);
        new Client.Until() {
            boolean met() {
                return wolf.getSkillCount() == 3 && role().getBagItem(book) == null;
            }
        }.await("the book learned");
        final int second = role().findBagItem(1905);
        assertTrue("the second book", second >= 0);
        // On the skill page, 2 selects skill index 2, and LEFT_SOFT picks the remaining book as
        // the material. FIRE raises that skill to level 2 for 1100 silver.
        petAction(SKILLS);
        key('2');
        Client.press(Client.LEFT_SOFT);
        assertEquals(second, Client.intField(pets, "skillBookSlot"));
        final int silver = role().getSilver();
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return wolf.getSkillValue(2) == 2 && role().getBagItem(second) == null;
            }
        }.await("神速 at level 2");
        assertEquals(silver - 1100, role().getSilver());
        Client.press(Client.RIGHT_SOFT);

        petAction(GROWTH);
        Client.press(Client.FIRE);
        // GROWTH followed by FIRE offers the bag's dew directly on the pet screen, with the same
        // warning the bag showed.
        assertEquals("归原后宠物等级将回到1级，并遗忘所有天生技能", Client.get(pets, "confirmText"));
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().getBagItem(DEW) == null && wolf.level == 1;
            }
        }.await("归元露 used");
        boolean kept = false;
        // The reset forgets the innate skills only. The book-taught skill id 25 must still be
        // present at level 2.
        for (int i = 0; i < wolf.getSkillCount(); i++) {
            kept |= wolf.getSkillId(i) == 25 && wolf.getSkillValue(i) == 2;
        }
        assertTrue("the book's skill stays", kept);
        Client.press(Client.RIGHT_SOFT);

        selectPet("灵狐");
        petAction(ITEM);
        // A potion used on the fox from the pet screen's picker takes one from the stack, which
        // must end at 4.
        pick(pets, HP_POTION);
        new Client.Until() {
            boolean met() {
                return role().getBagItem(HP_POTION).stackCount == 4;
            }
        }.await("a potion used on the fox");
    }

    @Test
    public void petRenameNeedsLevelAndIntimacyAndLockNeedsThePassword() {
        Client.enterWorld();
        claimGift();
        final PetScreen pets = openPets();
        selectPet("灵狐");
        // The fox is below level 35, so the rename is refused with an error. Locking also fails
        // while the role has no lock password.
        petAction(RENAME);
        assertTrue(Client.flag(pets, "errorVisible"));
        assertEquals("只有35级以上的宠物才能改名", Client.get(pets, "errorMessage"));
        Client.press(Client.FIRE);
        petAction(LOCK);
        assertEquals("您还未设置安全锁密码！", Client.get(pets, "confirmText"));
        Client.press(Client.FIRE);

        selectPet("天狼");
        final Pet wolf = selectedPet();
        // The wolf starts with 10000 in statA. A rename costs 1000 of it, leaving 9000, which is
        // below the 10000 the next rename needs.
        assertEquals(10000, wolf.statA);
        petAction(RENAME);
        assertTrue(Client.flag(pets, "confirmVisible"));
        Client.press(Client.FIRE);
        // Form 37 is the rename input. Its text goes into accountField.
        InputForm form = Client.waitForm(37);
        Client.type(form, "accountField", "小白");
        Client.command(form, "okCommand");
        new Client.Until() {
            boolean met() {
                return "小白".equals(wolf.petName);
            }
        }.await("renamed");
        assertEquals(9000, wolf.statA);
        new Client.Until() {
            boolean met() {
                return Client.flag(pets, "errorVisible");
            }
        }.await("the rename told");
        assertEquals("改名成功！", Client.get(pets, "errorMessage"));
        Client.press(Client.FIRE);
        petAction(RENAME);
        assertEquals("只有亲密度达到10000以上的宠物才能改名", Client.get(pets, "errorMessage"));
        Client.press(Client.FIRE);
        // Sending the rename request directly, without the screen's check, is refused with the
        // same message, and the name stays 小白.
        GameEngine.sendRenamePet(9, PetScreen.getSelectedPetId(), "大白");
        new Client.Until() {
            boolean met() {
                return Client.flag(pets, "errorVisible");
            }
        }.await("the stand-in's refusal");
        assertEquals("只有亲密度达到10000以上的宠物才能改名", Client.get(pets, "errorMessage"));
        assertEquals("小白", wolf.petName);
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();

        systemItem("安全锁");
        // Form 38 sets the lock password. The same value goes in both fields.
        InputForm set = Client.waitForm(38);
        Client.type(set, "accountField", "1234");
        Client.type(set, "passwordField", "1234");
        Client.command(set, "okCommand");
        new Client.Until() {
            boolean met() {
                return "1234".equals(role().getLockPassword());
            }
        }.await("the lock password set");
        Client.press(Client.FIRE);
        PetScreen again = openPets();
        selectPet("灵狐");
        final Pet fox = selectedPet();
        // With a password set, LOCK locks the pet at once, and a locked pet cannot be released.
        petAction(LOCK);
        Client.pause(500);
        assertTrue("the fox locked", fox.locked);
        petAction(RELEASE);
        assertEquals("请解锁宠物后再进行此操作！", Client.get(again, "confirmText"));
        Client.press(Client.FIRE);
        petAction(LOCK);
        // LOCK on a locked pet asks for the password in form 40. A wrong entry leaves the pet
        // locked, and the right one unlocks it.
        InputForm unlock = Client.waitForm(40);
        Client.type(unlock, "accountField", "4321");
        Client.command(unlock, "okCommand");
        Client.awaitMessage("您输入的安全锁密码有误！");
        assertTrue(fox.locked);
        Client.press(Client.FIRE);
        petAction(LOCK);
        unlock = Client.waitForm(40);
        Client.type(unlock, "accountField", "1234");
        Client.command(unlock, "okCommand");
        Client.pause(800);
        assertFalse(fox.locked);
    }

    // ---- skills ----

    @Test
    public void skillLearnedWithLevelMoneyAndPotentialAndShownInTheEncyclopedia() {
        Client.enterWorld();
        systemItem("技能");
        awaitMenu(SkillPanel.class);
        SkillPanel panel = (SkillPanel) menu();
        // Before the gift the role's level is too low, so the second FIRE gets the refusal. The
        // skill list must still hold at least 8 entries.
        assertTrue(panel.skillCount >= 8);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        assertEquals("根基未牢，不能学习此技能。", Client.get(panel, "message"));
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();

        claimGift();
        systemItem("技能");
        awaitMenu(SkillPanel.class);
        final SkillPanel learn = (SkillPanel) menu();
        final int skill = learn.skills[0].left;
        final int potential = role().tempStat;
        // Each FIRE buys one level of the first skill. Its top field is polled so the next press
        // is not sent before the level lands.
        for (int i = 1; i <= 10; i++) {
            final int level = i;
            Client.press(Client.FIRE);
            new Client.Until() {
                boolean met() {
                    return learn.skills[0].top == level;
                }
            }.await("level " + level);
        }
        // Ten levels cost 1540 potential and 511 silver in total, and the role's attribute for the
        // skill reads 10. An eleventh level at role level 10 is refused.
        assertEquals(10, role().getAttributeBase(role().findAttribute(skill)));
        assertEquals(potential - 1540, role().tempStat);
        assertEquals(20000 - 511, role().getSilver());
        Client.press(Client.FIRE);
        assertEquals("等级不够，请升级后再来学。", Client.get(learn, "message"));
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();

        systemItem("技能介绍");
        awaitMenu(SkillPanel2.class);
        // The encyclopedia opens on row 0, and the skill just learned has a description entry.
        assertEquals(0, Client.intField(menu(), "selectedRow"));
        assertNotNull(Client.engine().findSkillEntry(skill).description);
    }

    // ---- status and points ----

    @Test
    public void statusPointsByHandThenTheAutomaticAllocation() {
        Client.enterWorld();
        claimGift();
        // The gift leaves 45 health points and 9 luck points to spend.
        assertEquals(45, role().getHealthBonus());
        assertEquals(9, role().getLuckBonus());
        key('3');
        awaitMenu(AttributePointPage.class);
        AttributePointPage page = (AttributePointPage) menu();
        // The first FIRE enters the page, and strength is read after it. The next three FIREs put
        // 3 points on the first row. DOWN 5 moves to the affinity row, and its 12 presses stop at
        // the 9 points there are.
        Client.press(Client.FIRE);
        int strength = role().getSkillLevel(2);
        final int attack = role().getHunger();
        Client.press(Client.FIRE, 3);
        Client.press(Client.DOWN, 5);
        Client.press(Client.FIRE, 12);
        int[] affinity = (int[]) Client.get(page, "skillPoints");
        assertEquals("no more affinity points than there are", 9, affinity[0]);
        // RIGHT_SOFT discards the pending points, and the affinity count drops back to 0.
        Client.press(Client.RIGHT_SOFT);
        assertEquals(0, ((int[]) Client.get(page, "skillPoints"))[0]);
        Client.press(Client.UP, 5);
        Client.press(Client.FIRE, 3);
        Client.press(Client.DOWN, 5);
        Client.press(Client.FIRE, 2);
        // LEFT_SOFT commits 3 points on the first row and 2 on the affinity row. Health goes 45 to
        // 42 and luck 9 to 7, and 物攻 (getHunger) rises by 2 a point, so +6.
        Client.press(Client.LEFT_SOFT);
        final int attr = strength;
        new Client.Until() {
            boolean met() {
                return role().getHealthBonus() == 42 && role().getLuckBonus() == 7 && role().getHunger() == attack + 6;
            }
        }.await("points spent, the first row's three raising 物攻");
        assertEquals(attr + 3, role().getSkillLevel(2));
        assertEquals(2, role().getSkillCap(1));
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();

        enterAgain();
        awaitMenu(PointAllocPage.class);
        int kind = role().kind;
        // The automatic allocation raises index 2 for kinds 2 and 5 and index 4 for the others,
        // each by 32. The 40 health points spent leave 2.
        int before = role().getSkillLevel(kind == 2 || kind == 5 ? 2 : 4);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().getHealthBonus() == 2 && role().getLuckBonus() == 0;
            }
        }.await("auto allocation");
        assertEquals(before + 32, role().getSkillLevel(kind == 2 || kind == 5 ? 2 : 4));
        // All 7 luck points go to the role's own kind. Kind 1 already holds the 2 spent by hand,
        // so it reads 9.
        assertEquals(7 + (kind == 1 ? 2 : 0), role().getSkillCap(kind));
    }

    // ---- badges and titles ----

    @Test
    public void badgeAndTitleSwitchOnAndOff() {
        Client.enterWorld();
        systemItem("竞技场");
        awaitMenu(ArenaPage.class);
        key('2');
        new Client.Until() {
            boolean met() {
                return Client.intField(menu(), "mode") == 1;
            }
        }.await("the reward page");
        // LEFT_SOFT on the reward page grants a badge, whose id appears in queue[0].
        Client.press(Client.LEFT_SOFT);
        new Client.Until() {
            boolean met() {
                return role().queue[0] > 0;
            }
        }.await("a badge won");
        int badge = role().queue[0];
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();

        systemItem("徽章");
        awaitMenu(BadgePage.class);
        BadgePage page = (BadgePage) menu();
        // slotMap holds each row's badge id minus one. The loop finds the row of the badge just
        // won.
        int[] slots = (int[]) Client.get(BadgePage.class, "slotMap");
        int row = 0;
        while (slots[row] + 1 != badge) {
            row++;
        }
        Client.press(Client.DOWN, row);
        // FIRE toggles the badge. Once on, the row's state is 1 and badgeId holds the badge. A
        // second FIRE turns it off, with state 0 and badgeId -1.
        Client.press(Client.FIRE);
        assertEquals(1, ((byte[]) Client.get(page, "states"))[row]);
        assertEquals(badge, role().badgeId);
        Client.press(Client.FIRE);
        assertEquals(0, ((byte[]) Client.get(page, "states"))[row]);
        assertEquals(-1, role().badgeId);

        // Tab 2 lists titles. A worn title has type 2 and sets displayName, and an unworn one has
        // type 1. A title not won stays 0 when FIRE is pressed on it.
        key('2');
        Client.press(Client.FIRE);
        assertEquals(2, role().titleTypes[0]);
        assertEquals("初入江湖", role().displayName);
        Client.press(Client.FIRE);
        assertEquals(1, role().titleTypes[0]);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        assertEquals("a title not won stays off", 0, role().titleTypes[1]);
    }

    // ---- the online chest ----

    @Test
    public void chestCountsDownThenOneOfNineIsPicked() {
        Client.enterWorld();
        assertEquals(1, role().mainStat);
        // expireTime lies 50 to 60 s in the past, so the chest counts down from 10 s. If it was 52
        // s ago, 8 s remain.
        int left = 60 - (int) ((System.currentTimeMillis() - role().expireTime) / 1000);
        assertTrue("counting down from 10 s: " + left, left > 0 && left <= 10);
        assertFalse(role().isLocked);
        // Waits up to 15 s, in 100 ms steps, for isLocked, which marks the chest ready.
        for (int i = 0; i < 150 && !role().isLocked; i++) {
            Client.pause(100);
        }
        assertTrue("the chest ready", role().isLocked);
        key('9');
        awaitMenu(ChestRewardScreen.class);
        final ChestRewardScreen chest = (ChestRewardScreen) menu();
        // RIGHT then FIRE picks the second of the nine chests, so the prize must equal counts[1].
        // Afterwards mainStat moves from 1 to 5.
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return Client.get(chest, "result") != null;
            }
        }.await("the chests opened");
        int[] prize = (int[]) Client.get(chest, "result");
        assertEquals(prize[0], chest.counts[1][0]);
        assertEquals(prize[1], chest.counts[1][1]);
        assertNotNull(chest.itemName);
        assertFalse(role().isLocked);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();
        assertEquals(5, role().mainStat);
    }

    // ---- settings ----

    @Test
    public void settingsSavedWith145AndBackAtTheNextLogin() {
        Client.enterWorld();
        systemItem("快捷键设置");
        awaitMenu(SettingsScreen.class);
        // FIRE, four RIGHTs and FIRE set rank 1 to 5, and key 9 sets it back to 1. Tab 2 then sets
        // rank 10 to 8 the same way.
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT, 4);
        Client.press(Client.FIRE);
        assertEquals(5, GameEngine.getRank(1));
        key('9');
        assertEquals(1, GameEngine.getRank(1));
        key('2');
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT, 3);
        Client.press(Client.FIRE);
        assertEquals(8, GameEngine.getRank(10));
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();

        systemItem("系统设置");
        awaitMenu(SettingsScreen.class);
        // Three DOWN-and-FIRE pairs turn on the three role flags. The fourth pair, two rows lower,
        // sets scene 14.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        assertTrue(role().isFlagged && role().isMarked && role().isHidden);
        assertEquals(14, Client.engine().currentScene);
        // On tab 2, RIGHT and then DOWN plus FIRE change the display settings.
        key('2');
        Client.press(Client.RIGHT);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        // Closing with changes asks to save, and FIRE answers yes. The display page then shows 1
        // in its first value.
        Client.awaitMessage("是否保存当前更改？");
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return menu() == null;
            }
        }.await("saved");
        assertEquals(1, GameScreen.gameMode);
        assertFalse(GameScreen.isFullscreen);
        systemItem("显示设置");
        awaitMenu(SettingsScreen.class);
        assertEquals("the display page as saved", 1, ((byte[]) Client.get(menu(), "settingValues"))[0]);
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();
        // hasError stays false only if the world drew without failing under the new display
        // settings.
        assertFalse("it painted", Client.engine().hasError);

        // After logging in again, each value set above must still be in force.
        enterAgain();
        assertEquals(8, GameEngine.getRank(10));
        assertEquals(1, GameEngine.getRank(1));
        assertTrue(role().isFlagged && role().isMarked && role().isHidden);
        assertEquals(14, Client.engine().currentScene);
        assertEquals(1, GameScreen.gameMode);
        assertFalse(GameScreen.isFullscreen);
    }

    // ---- the arena ----

    @Test
    public void arenaChallengeLeadsToABattleThenCooldownRankingAndSettings() {
        Client.enterWorld();
        claimGift();
        systemItem("竞技场");
        awaitMenu(ArenaPage.class);
        final ArenaPage arena = (ArenaPage) menu();
        new Client.Until() {
            boolean met() {
                return Client.get(arena, "opponents") != null;
            }
        }.await("the opponents");
        // The opponents load asynchronously, and the rank is noted before the fight so it can be
        // compared after it.
        int rank = Client.intField(arena, "rank");
        int foes = ((Object[]) Client.get(arena, "opponents")).length;
        assertTrue(foes > 0);
        // UP then FIRE, DOWN then FIRE starts a challenge, which opens a battle played out by
        // fightToTheEnd.
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        fightToTheEnd();
        waitWorldOnly();

        systemItem("竞技场");
        awaitMenu(ArenaPage.class);
        final ArenaPage again = (ArenaPage) menu();
        new Client.Until() {
            boolean met() {
                return Client.get(again, "opponents") != null;
            }
        }.await("the opponents again");
        // After the fight the rank is the same or better, and a cooldown is running, so a second
        // challenge shows 挑战冷却中.
        assertTrue(Client.intField(again, "rank") <= rank);
        assertTrue(Client.intField(again, "cooldownSeconds") > 0);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.awaitMessage("挑战冷却中");
        Client.press(Client.FIRE);
        // LEFT_SOFT, two DOWNs and FIRE open the records, subMode 4. Their lines, joined together,
        // must report a win or a loss.
        Client.press(Client.LEFT_SOFT);
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return Client.intField(again, "subMode") == 4;
            }
        }.await("the records");
        String[] lines = ((Avatar) Client.get(again, "descPanel")).texts;
        StringBuffer records = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            records.append(lines[i]);
        }
        assertTrue(records.toString(), records.toString().indexOf("你战胜了") >= 0 || records.toString().indexOf("你败给了") >= 0);
        Client.press(Client.RIGHT_SOFT);

        key('2');
        new Client.Until() {
            boolean met() {
                return Client.intField(again, "mode") == 1;
            }
        }.await("my arena");
        // One challenge used leaves 14.
        assertEquals(14, Client.intField(again, "remainingChallenges"));
        key('3');
        new Client.Until() {
            boolean met() {
                return Client.intField(again, "mode") == 2;
            }
        }.await("the ranking");
        assertTrue(((Object[]) Client.get(again, "rivals")).length >= 8);
        key('4');
        new Client.Until() {
            boolean met() {
                return Client.intField(again, "mode") == 3;
            }
        }.await("the battle settings");
        // Two DOWN-and-FIRE pairs choose formation 1. Reopening the arena shows it was kept.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        assertEquals(1, Client.intField(again, "formationIndex"));
        Client.press(Client.RIGHT_SOFT);
        waitWorldOnly();
        systemItem("竞技场");
        awaitMenu(ArenaPage.class);
        final ArenaPage third = (ArenaPage) menu();
        new Client.Until() {
            boolean met() {
                return Client.get(third, "opponents") != null;
            }
        }.await("the arena once more");
        key('4');
        new Client.Until() {
            boolean met() {
                return Client.intField(third, "mode") == 3;
            }
        }.await("the battle settings again");
        assertEquals(1, Client.intField(menu(), "formationIndex"));
    }
}
