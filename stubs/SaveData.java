/**
 * Encodes a role's enter-world save data: the fields after data[0] of reply 4, in the order GameEngine.applySaveData
 * reads them. What the stand-in does not keep yet is sent as a new
 * role has it: empty bag, no equipment, pets, skills, tasks, guild or stall.
 */
final class SaveData {
    /** Spawn of a new role: map 1 of res/dat/scene.dat, tile (9,12) on its east-west road. */
    static final int START_MAP = 1;
    static final int START_X = 9;
    static final int START_Y = 12;
    /**
     * Role.unlockedFlags 0..11 of a new role: task auto-walk modes 0 and 1 off (145 keys 7, 8 carry their state),
     * tutorial hints 2..11 pending until the client reports one shown (145 key 9..18, any value).
     */
    static final int NEW_ROLE_FLAGS = 0x0ffc;

    private SaveData() {
    }

    private static int setting(RoleData r, int key, int fallback) {
        Integer v = r.settings.get(key);
        return v == null ? fallback : v.intValue();
    }

    static byte[] encode(RoleData r) {
        PacketOut p = new PacketOut(0);
        p.i32(r.id).str(r.name).u8(r.female ? 1 : 0).u8(r.faction).u8(r.head).u8(r.level).i32(r.experience);
        p.u8(0).u8(0).i16(0).i16(0);                          // retire level and state, rank points, sell rank
        p.i32(r.hp).i32(r.maxHp).i32(r.mp).i32(r.maxMp);
        PetService.writePoints(p, r);                         // unspent attribute and affinity points
        for (int i = 0; i < 5; i++) {
            p.i16(r.attributes[i]);
        }
        PetService.writeAffinities(p, r);
        int[] stats = BattleService.stats(r);
        for (int i = 0; i < 6; i++) {
            p.i32(i == 5 ? r.stamina : stats[i]);             // status-page values (the sixth is stamina)
        }
        for (int i = 0; i < 6; i++) {
            p.i16(0);                                         // extra stats
        }
        p.i32(PetService.daohang(r)).i32(0);                  // training limit (daohang) and progress
        p.i32(r.gold).i32(r.tongbao).i32(r.mobao);            // gold, tongbao, mobao
        p.str(ItemService.lockPassword(r));                   // safety-lock password
        p.i32(0);                                             // no guild
        p.i32(MailService.isGm(r) ? MailService.GM_BIT : 0);  // state bits
        p.i16(setting(r, 3, 0)).i16(0).u8(8);                 // worn badge, normal look, normal speed
        p.i16(r.mapId).u8(r.tileX).u8(r.tileY).u8(r.facing).i16(0);   // position, no mount
        ItemService.writeBagState(p, r);                      // bag tier, bag/storage/pet slot expansions
        ItemService.writeItems(p, r);                         // bag items, equipment
        PetService.writePetsAndSkills(p, r);                  // pets, skills
        WorldService.writeTasks(p, r);                        // tasks
        ShopService.writeStall(p, r);                         // stall
        int options = (setting(r, 0, 0) != 0 ? 1 : 0) | (setting(r, 2, 1) == 0 ? 2 : 0) | (setting(r, 6, 1) == 0 ? 4 : 0);  // 2, 6: 0 = on
        int flags = NEW_ROLE_FLAGS;
        for (int i = 0; i < 12; i++) {
            Integer v = r.settings.get(7 + i);
            if (v != null) {
                boolean on = i < 2 && v.intValue() != 0;     // keys 7, 8 carry a state; 9..18 report a hint shown
                flags = on ? flags | 1 << i : flags & ~(1 << i);
            }
        }
        int channels = 0;
        for (int i = 0; i < 4; i++) {
            channels |= setting(r, 51 + i, 1) != 0 ? 1 << i : 0;  // world, nearby, battle, guild; on by default
        }
        p.u8(options).i16(flags).u8(channels);
        for (int key = 82; key <= 89; key++) {
            p.u8(setting(r, key, 0));
        }
        for (int key = 31; key <= 48; key++) {
            p.u8(setting(r, key, 0));
        }
        p.i32(0);                                             // never chatted
        PetService.writeChest(p, r);                          // online chest
        p.i16(setting(r, 1, -1));                             // tracked task
        PetService.writeBadgesAndTitles(p, r);
        return p.payload();
    }
}
