/*
 * Keeps one shared registry of the other players' units, keyed by the decimal string of each id
 * and capped at 25 entries, while the own role is held apart in myRole and never stored in the
 * table. Construction resets loadState to 0 and starts a PlayerLoadThread. addPlayer and
 * addPlayerObj insert or reposition entries, and removePlayer and clearPlayers take them out.
 * updatePlayers advances the own role, moves the camera and then updates every entry. drawPlayers
 * draws labels and name icons for entries that are in view, loaded, and pass the allowedIds
 * filter. playerCount has to move in step with the table, or the cap stops working.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PlayerManager
{
    /**
     * Created on the first getInstance call; every later call returns this object and ignores its
     * argument.
     */
    static PlayerManager instance;
    /**
     * Keys are id + "" strings and values are Units; drawPlayers and updatePlayers cast every
     * value to EffectSprite.
     */
    Hashtable players;
    Role myRole;
    GameEngine game;
    /**
     * Goes up on each insert and down only when a removal actually removed an entry, so it matches
     * the table size and enforces the cap of 25.
     */
    private int playerCount;
    /**
     * Null means no filtering: isAllowed then accepts every id.
     */
    public int[] allowedIds;
    public int mapId;
    public int[] buffer;
    public int count;
    boolean running;
    boolean paused;
    public long lastTime;
    public byte loadState;
    EffectSprite ownRole;
    private Animation2 namingIcon;
    private Thread loader;

    /**
     * In a new object loader is still null, so the thread is always created here; it is started
     * only after players and loadState are set.
     */
    private PlayerManager(final GameEngine game) {
        this.buffer = new int[100];
        this.running = true;
        this.game = game;
        this.myRole = GameEngine.getGameData();
        this.players = new Hashtable();
        if (this.loader == null) {
            this.loader = new PlayerLoadThread(this);
        }
        this.loadState = 0;
        this.loader.start();
        GraphicsHelper.printLine("createLoadStep finish");
    }

    static PlayerManager getInstance(final GameEngine game) {
        if (PlayerManager.instance == null) {
            PlayerManager.instance = new PlayerManager(game);
        }
        return PlayerManager.instance;
    }

    /**
     * Example: if "7" is already a key, addPlayer(7, x, y, s) only repositions that unit;
     * otherwise a new EffectSprite is added while fewer than 25 are held, and the call is silently
     * dropped at 25.
     */
    public final void addPlayer(final int id, final int x, final int y, final int state) {
        final String idStr = id + "";
        if (id == this.myRole.id) {
            GraphicsHelper.printLine("addPlayer 1 id == this.m_role.id");
            return;
        }
        if (this.players.containsKey(idStr)) {
            final Unit p = (Unit)this.players.get(idStr);
            p.setPosition(x, y, state);
        }
        else if (this.playerCount < 25) {
            final EffectSprite sprite = new EffectSprite(this.game, id);
            sprite.setPosition(x, y, state);
            this.players.put(idStr + "", sprite);
            ++this.playerCount;
        }
    }

    /**
     * Unlike addPlayer, an entry already stored under this id is left as it is and not replaced.
     */
    public final void addPlayerObj(final int id, final Unit player) {
        if (id == this.myRole.id) {
            GraphicsHelper.printLine("addPlayer 2 id == this.m_role.id");
            return;
        }
        if (!this.players.containsKey(id + "")) {
            if (this.playerCount < 25) {
                this.players.put(id + "", player);
                ++this.playerCount;
            }
        }
    }

    /**
     * The own id returns myRole, which is never in the table.
     */
    public final Unit getPlayer(final int id) {
        if (this.players == null) {
            return null;
        }
        if (id == this.myRole.id) {
            return this.myRole;
        }
        return (Unit)this.players.get(id + "");
    }

    public final void drawPlayers(final Graphics g) {
        GameEngine.debugMessage = "drawPlayersSay";
        // The own role's icon is drawn first, then the nameplate, then the others.
        if (isShownType(GameEngine.getGameData().getMountId())) {
            this.drawPetName(g, GameEngine.getGameData());
        }
        this.game.drawPlayerNameplate(g);
        final Enumeration e = this.players.elements();
        while (e.hasMoreElements()) {
            final EffectSprite player = (EffectSprite) e.nextElement();
            // The entry must be in view. A player that myRole.isFollowing accepts skips both the
            // open-dialog check and the allowedIds filter.
            if (this.game.map.isInView(player.tileX, player.tileY) && (!this.game.dialogOpen || this.myRole.isFollowing(player)) && (this.isAllowed(player.id) || this.myRole.isFollowing(player))) {
                if (!player.loaded) {
                    continue;
                }
                // The name icon is drawn only for players within range of the own tile position
                // whose mount id passes isShownType.
                if (GameEngine.isWithinRange(GameEngine.getGameData().tileX, GameEngine.getGameData().tileY, player.tileX, player.tileY) && isShownType(player.getMountId())) {
                    this.drawPetName(g, player);
                }
                this.game.drawNpcLabel(g, player);
            }
        }
        GameEngine.debugMessage = "drawPlayersSay#";
    }

    private void drawPetName(final Graphics g, final Unit unit) {
        int mountId = unit.getMountId();
        // Parties, and any unit other than the own role while debugFlagA is false, count as mount
        // 0, so by default only the own role can get an icon.
        if (unit.hasParty() || (!GameScreen.debugFlagA && this.game != null && unit.id != GameEngine.getGameData().id)) {
            mountId = 0;
        }
        if (mountId != 0) {
            if (unit.getWeaponType() >= 5) {
                // One icon is shared by all units. It is loaded lazily when weapon type is 5 or
                // more and dropped otherwise, so the next unit that qualifies reloads it.
                if (this.namingIcon == null) {
                    this.namingIcon = AnimCache.getInstance().loadAnimation("naming", "namingPet");
                }
            }
            else {
                this.namingIcon = null;
            }
            if (this.namingIcon != null) {
                this.namingIcon.drawAction(g, unit.screenX, unit.screenY, 0);
            }
        }
        else {
            this.namingIcon = null;
        }
    }

    /**
     * Accepts 23 to 40 inclusive, plus 8, 13, 14, 50 and 100 to 103.
     */
    private static boolean isShownType(final int unitType) {
        return (unitType >= 23 && unitType <= 40) || (unitType == 40 || unitType == 8 || unitType == 13 || unitType == 14 || unitType == 50) || unitType == 100 || unitType == 101 || unitType == 102 || unitType == 103;
    }

    private void removeById(final int id) {
        // The count drops only on a real removal, so unknown or repeated ids leave it correct.
        if (this.players.remove(id + "") != null) {
            --this.playerCount;
        }
    }

    /**
     * Compares each stored unit's own id field, not its key, with the given unit's id, and removes
     * matches by that id.
     */
    private void removeSameOwner(final Unit player) {
        final Enumeration e = this.players.elements();
        while (e.hasMoreElements()) {
            final Unit p = (Unit) e.nextElement();
            if (p.id == player.id) {
                this.removeById(p.id);
            }
        }
    }

    public final void clearPlayers() {
        final Enumeration e = this.players.elements();
        while (e.hasMoreElements()) {
            final Unit player = (Unit) e.nextElement();
            // Parties that do not include the own role are dissolved before clearing
            if (player.hasParty() && !this.myRole.isFollowing(player)) {
                if (player.followEnabled) {
                    player.disbandParty();
                }
                else {
                    player.leaveParty();
                }
            }
            if (player.party != null) {
                player.party = null;
            }
            // References are cleared on each unit before the table is emptied and the count reset
            // to 0.
            player.titles = null;
            player.titleTypes = null;
            player.nameList = null;
        }
        this.players.clear();
        this.playerCount = 0;
    }

    public final void updatePlayers() {
        // The own role is updated first so the camera uses its new position; the camera stays put
        // while game.busy2 is set.
        this.myRole.update();
        if (!this.game.busy2) {
            this.game.map.setCamera(this.myRole.tileX, this.myRole.tileY, this.myRole.offX, this.myRole.offY);
        }
        final Enumeration e = this.players.elements();
        while (e.hasMoreElements()) {
            final EffectSprite player = (EffectSprite) e.nextElement();
            player.update();
        }
    }

    public final void removePlayer(final int id) {
        // The unit is fetched before removal so that its party can still be read afterwards.
        final Unit player = (Unit) this.players.get(id + "");
        this.removeById(id);
        if (player != null && player.hasParty() && player.followEnabled) {
            final SlotList party = player.party;
            // Members are removed from slot index 1 up to party.count - 1; slot 0 is not visited.
            for (int slotCount = party.count, i = 1; i < slotCount; ++i) {
                this.removeSameOwner(party.slots[i]);
            }
        }
    }

    /**
     * Example: with allowedIds {3, 9}, id 9 gives true and id 4 gives false; any negative
     * viewFilter rejects every id while a list is set.
     */
    public final boolean isAllowed(final int id) {
        if (this.allowedIds == null) {
            return true;
        }
        if (GameEngine.viewFilter < 0) {
            return false;
        }
        for (int i = 0; i < this.allowedIds.length; ++i) {
            if (this.allowedIds[i] == id) {
                return true;
            }
        }
        return false;
    }
}
