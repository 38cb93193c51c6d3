import java.util.HashMap;
import java.util.Map;

/** One role and its save data. Fields not chosen at creation start at level-1 defaults. */
final class RoleData {
    final int id;
    final Account owner;
    final String name;
    final int faction;     // 1..5: metal, wood, water, fire, earth
    final int head;        // 1..8, odd = male
    final boolean female;
    int level = 1;
    int experience;
    int hp = 100;
    int maxHp = 100;
    int mp = 50;
    int maxMp = 50;
    final short[] attributes = {10, 10, 10, 10, 10};
    int gold;
    int tongbao = 300;     // mall balances 通宝 and 魔宝 (ShopService)
    int mobao = 300;
    int mapId = SaveData.START_MAP;
    int tileX = SaveData.START_X;
    int tileY = SaveData.START_Y;
    int facing = 8;        // 2 up, 4 left, 6 right, 8 down
    long deleteAt;         // ms when a pending deletion completes, 0 = not pending
    ItemService.Bag items; // bag, equipment, safety lock (ItemService.of)
    int stamina = 100;     // the sixth status value (stamina); a world chat line costs MailService.WORLD_COST
    /** Tasks by id (in taking order): 0 taken, 1 its step done, 2 handed in (WorldService). */
    final Map<Integer, Integer> tasks = new java.util.LinkedHashMap<Integer, Integer>();
    /** Client settings and flags saved with request 145 (key -> value). */
    final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();

    RoleData(int id, Account owner, String name, int faction, int head) {
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.faction = faction;
        this.head = head;
        this.female = head % 2 == 0;
    }
}
