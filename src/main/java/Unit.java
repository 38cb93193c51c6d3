/*
 * Holds one map character: its tile position with a 16-pixel sub-tile offset, a queue of pending
 * moves, an optional party that trails it, and the animation layers (shadow, body, armour, weapon,
 * wing, effects, mount) used to draw it. Movement enters through queueMove, which either starts a
 * move at once or stores it in a 100-byte ring buffer. update then finishes each move over two
 * frames through advanceStep and pulls the next pair with processQueue. When a party is attached,
 * each leader move makes every follower queue a move toward the previous position of the member
 * ahead of it. The load methods pick animation keys from the overridable getters, taskType and
 * GameScreen flags, and drawUnit draws whichever layers they left non-null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Unit {
	public int id;
	public String name;
	public String[] titles;
	public int[] titleTypes;
	public String[] nameList;
	public String displayName;
	public byte moveDir;
	/**
	 * Current facing in the shared direction code 2, 4, 6 or 8; drawUnit rewrites any other value
	 * to 5.
	 */
	public byte facing;
	public short mountId;
	/**
	 * Tile coordinates are bytes, so the (byte) casts in setPosition keep only the low 8 bits of
	 * the ints passed in.
	 */
	public byte tileX;
	public byte tileY;
	/**
	 * Tile and offset held just before the latest startMove or moveFollowers; followers steer
	 * toward these, not toward the member's current spot.
	 */
	public byte prevTileX;
	public byte prevTileY;

	private byte prevOffX;
	private byte prevOffY;
	public boolean female;
	public short badgeId;
	public String chatText;
	public long chatTime;
	/**
	 * Shared member list: slot 0 is the leader that called enableFollowers and slots 1 onward are
	 * followers; every party loop here also requires followEnabled.
	 */
	public SlotList party;
	/**
	 * Followers with a nonzero value are skipped when moveFollowers snaps members into place.
	 */
	public int followDelay;
	/**
	 * Direction of the move in progress (2, 4, 6 or 8), or 0 when idle; startMove stores the
	 * direction here and advanceStep clears it.
	 */
	public byte moveSteps;
	/**
	 * Pixel offset inside the current tile; moveStep keeps it in 0..15 because a tile is 16
	 * pixels.
	 */
	public byte offX;
	public byte offY;
	public boolean followEnabled;
	public boolean hasFlag;
	public short extraId;
	/**
	 * Own speed, stored by setAppearance as twice the value passed in; speed is the effective
	 * value after updateSpeed applies the party's slowest member.
	 */
	public int baseSpeed;
	public int speed;
	private Animation2 shadowSprite;
	public Animation2 armorSprite;

	private Animation2 wingSprite;
	private Animation2 effectSprite;
	private Animation2 lightSprite;
	private Animation2 weaponSprite;
	private Animation2 weaponAura;
	public Animation2 badgeSprite;
	private Animation2 weaponTrail;
	private Animation2 bodySprite;
	private Animation2 armorOverlay;
	public int armourId;
	public int armourGrade;

	/**
	 * Loaded on first chat bubble; a 5x3 piece of it is drawn under the bubble.
	 */
	private Image digitImage;
	/**
	 * Ring buffer of direction/distance byte pairs waiting to be walked.
	 */
	private byte[] commandQueue;
	/**
	 * queueTail is the write index and queueHead the read index; when they are equal the queue is
	 * empty.
	 */
	private int queueTail;
	private int queueHead;
	/**
	 * -1 means no special look; any positive value turns one on, and 100, 101, 102 and 103 select
	 * the calabash, wolf, kylin and phenix looks in the loaders.
	 */
	public int taskType = -1;
	public GameEngine game;

	/**
	 * The mount fields are filled lazily by drawUnit the first time an active mount is drawn with
	 * mountSprite still null.
	 */
	public Animation2 mountSprite;

	public Animation2 mountShadow;

	public Animation2 mountArmor;

	public Animation2 mountWeaponFx;

	public Animation2 mountEffect;

	public Animation2 mountLight;

	public Image mountImage;

	public int mountFrame;

	public long mountTime;

	public boolean mountFlag;

	/**
	 * Anchor computed by drawUnit for a mounted unit and used to place the mount weapon effect;
	 * left unchanged when no mount is drawn.
	 */
	public int screenX;
	public int screenY;

	public byte titleStyle;
	public boolean mounted;
	Animation2 titleEffect;
	/**
	 * Second half of the current move's distance, applied by the next advanceStep.
	 */
	private byte pendingSteps;
	{
		// An instance initializer runs before every constructor body, so each Unit starts at speed
		// 16 with an empty 100-byte queue.
		baseSpeed = 16;
		speed = 16;
		commandQueue = new byte[100];
		pendingSteps = 0;
	}

	public Unit(GameEngine game, int id, String name) {
		this.game = game;
		this.id = id;
		this.name = name;
		this.moveDir = (byte) -1;
		this.followDelay = 0;
		this.queueTail = 0;
	}

	/**
	 * These non-final getters return false or 0, so a plain Unit loads no wedding outfit, wing,
	 * armour, weapon or phenix layers and never rides a mount; subclasses can override them.
	 */
	public boolean isWedding() {
		return false;
	}

	public boolean hasWing() {
		return false;
	}

	public int getArmorId() {
		return 0;
	}

	public int getWeaponId() {
		return 0;
	}

	public int getWeaponLevel() {
		return 0;
	}

	public int getWeaponEffectType() {
		return 0;
	}

	public int getPhenixLevel() {
		return 0;
	}

	/**
	 * Takes the first title whose matching titleTypes entry is 2, so titles must be at least as
	 * long as titleTypes. With no such entry displayName keeps its old value, while a null
	 * titleTypes clears it.
	 */
	public final void refreshDisplayName() {
		if (this.titleTypes == null) {
			this.displayName = null;
		} else {
			for (int i = 0; i < this.titleTypes.length; ++i) {
				if (this.titleTypes[i] == 2) {
					this.displayName = this.titles[i];
					return;
				}
			}

		}
	}

	/**
	 * Second call after startMove: applies the remaining half of the distance in the stored
	 * direction (moveSteps doubles as the direction) and zeroes pendingSteps. The next call finds
	 * pendingSteps 0 and ends the move by zeroing moveSteps.
	 */
	public final boolean advanceStep() {
		if (this.pendingSteps == 0) {
			this.moveSteps = 0;
			return true;
		}
		this.moveStep(this.moveSteps, this.pendingSteps);
		this.pendingSteps = 0;
		return true;

	}

	/**
	 * Brings everything up to date at once: finishes this unit's current step (at most two
	 * advanceStep calls, since the second clears moveSteps), does the same for each follower, then
	 * applies every queued pair instantly through moveFollowers. leaveParty and disbandParty call
	 * it on the leader so positions are final before members are moved.
	 */
	public final void flushQueue() {
		while (this.moveSteps > 0) {
			this.advanceStep();
		}
		if (this.party != null && this.followEnabled) {
			for (int i = 1; i < this.party.count; ++i) {
				while (this.party.slots[i].moveSteps > 0) {
					this.party.slots[i].advanceStep();
				}
			}
		}
		while (this.queueTail != this.queueHead) {
			// Java evaluates arguments left to right, so the first read is the direction and the
			// second the distance.
			this.moveFollowers((byte) this.readQueuedByte(), this.readQueuedByte());
		}
	}

	// one frame of movement: finish the current step, then start the next queued one
	public void update() {
		if (this.moveSteps > 0) {
			this.advanceStep();
		}
		this.processQueue();
	}

	/**
	 * Starts the next queued move only when idle. A read of 0 means the queue is empty, which is
	 * unambiguous because stored directions are 2, 4, 6 or 8.
	 */
	public final void processQueue() {
		if (this.moveSteps > 0) {
			return;
		}
		int direction;
		if ((direction = this.readQueuedByte()) == 0) {
			return;
		}
		this.startMove(direction, this.readQueuedByte());
	}

	/**
	 * Returns 0 on an empty queue. Reads always come in pairs and writes add two bytes, so head
	 * and tail stay even and a pair never wraps across the end of the buffer.
	 */
	private int readQueuedByte() {
		if (this.queueTail == this.queueHead) {
			return 0;
		}
		byte value = this.commandQueue[this.queueHead++];
		if (this.queueHead >= 100) {
			this.queueHead = 0;
		}

		return value;
	}

	/**
	 * Shifts the sub-tile offset by distance pixels and carries whole tiles into tileX or tileY: 2
	 * lowers Y, 8 raises Y, 4 lowers X, 6 raises X. Example: offX 12 moving in direction 6 by 8
	 * gives 20, which carries once to offX 4 and tileX plus 1. Any other direction changes
	 * nothing.
	 */
	private void moveStep(int direction, int distance) {
		switch (direction) {
		case 2:
			this.offY = (byte) (this.offY - distance);
			while (this.offY < 0) {
				this.offY = (byte) (this.offY + 16);
				this.tileY--;
			}
			return;

		case 4:
			this.offX = (byte) (this.offX - distance);
			while (this.offX < 0) {
				this.offX = (byte) (this.offX + 16);
				this.tileX--;
			}
			return;

		case 6:
			this.offX = (byte) (this.offX + distance);
			while (this.offX >= 16) {
				this.offX = (byte) (this.offX - 16);
				this.tileX++;
			}
			return;

		case 8:
			this.offY = (byte) (this.offY + distance);
			while (this.offY >= 16) {
				this.offY = (byte) (this.offY - 16);
				this.tileY++;
			}
			break;
		}
	}

	/**
	 * Saves the pre-move position for followers, covers distance >> 1 pixels right away and leaves
	 * the same amount in pendingSteps for the next advanceStep; a distance of 16 becomes 8 now and
	 * 8 on the next frame.
	 */
	private void startMove(int direction, int distance) {
		this.prevTileX = this.tileX;
		this.prevTileY = this.tileY;
		this.prevOffX = this.offX;
		this.prevOffY = this.offY;
		this.facing = (byte) direction;
		this.moveSteps = (byte) direction;
		this.pendingSteps = (byte) (distance >> 1);
		// A distance of 0 or 1 moves nothing and followers are not told; moveSteps still holds the
		// direction, so the next advanceStep ends the move.
		if (this.pendingSteps == 0) {
			return;
		}
		this.moveStep(direction, this.pendingSteps);
		if (this.party != null && this.followEnabled) {
			// each follower walks towards the previous position of the member ahead of it
			for (int i = 1; i < this.party.count; ++i) {
				Unit leader = this.party.slots[i - 1];
				// Shifting by 3 then 1 multiplies by 16, turning tile plus offset into an absolute
				// pixel coordinate. Example: a leader previously at tile 3 offset 0 is x 48; a
				// follower at tile 4 offset 0 is x 64, so it queues direction 4 for 16 pixels.
				int leaderX = (leader.prevTileX << 3 << 1) + leader.prevOffX;
				int leaderY = (leader.prevTileY << 3 << 1) + leader.prevOffY;
				Unit follower = this.party.slots[i];
				int followerX = (follower.tileX << 3 << 1) + follower.offX;
				int followerY = (follower.tileY << 3 << 1) + follower.offY;
				// The X gap is closed before the Y gap, so a follower walks an L-shaped path, one
				// leg per leader move.
				if (followerX > leaderX) {
					follower.queueMove(4, followerX - leaderX);
				} else if (followerX < leaderX) {
					follower.queueMove(6, leaderX - followerX);
				} else if (followerY > leaderY) {
					follower.queueMove(2, followerY - leaderY);
				} else if (followerY < leaderY) {
					follower.queueMove(8, leaderY - followerY);
				} else {
					// A follower already in place records its current position as its previous one
					// so the next follower aims at it. A follower that starts moving at once
					// updates its previous position in its own startMove before slot i + 1 reads
					// it.
					follower.prevTileX = follower.tileX;
					follower.prevTileY = follower.tileY;
					follower.prevOffX = follower.offX;
					follower.prevOffY = follower.offY;
				}
			}
		}
	}

	/**
	 * Ignores the call when already on that tile, even if offset or facing differ; otherwise snaps
	 * this unit and its followers there and drops queued moves.
	 */
	public final void moveTo(int x, int y, int direction) {
		if (this.tileX == x && this.tileY == y)
			return;
		this.setPositionAndSync(x, y, direction);
	}

	/**
	 * An idle unit with an empty queue starts the move at once; otherwise the pair waits in the
	 * ring buffer. distance is stored as a byte, so it reads back unchanged only up to 127.
	 */
	public void queueMove(int direction, int distance) {
		if (this.moveSteps <= 0 && this.queueTail == this.queueHead) {
			this.startMove(direction, distance);
			return;
		}
		// ring buffer of direction/distance pairs; a full buffer is flushed at once
		if ((this.queueTail + 2) % 100 == this.queueHead) {
			this.flushQueue();
		}
		this.commandQueue[this.queueTail++] = (byte) direction;
		this.commandQueue[this.queueTail++] = (byte) distance;
		// The tail is always even, so it lands exactly on 100 and wraps to 0.
		if (this.queueTail >= 100) {
			this.queueTail -= 100;
		}
	}

	/**
	 * Instant move: applies the full distance with no half-steps and no queue, then snaps each
	 * follower whose followDelay is 0 toward the previous tile of the member ahead, by whole tiles
	 * with offsets ignored. Example: follower at tileX 5, leader previously at 3, gives direction
	 * 4 and (5 - 3) * 16 = 32 pixels.
	 */
	private void moveFollowers(int direction, int distance) {
		this.prevTileX = this.tileX;
		this.prevTileY = this.tileY;
		this.prevOffX = this.offX;
		this.prevOffY = this.offY;
		this.facing = (byte) direction;
		this.moveStep(direction, distance);
		if (this.party != null && this.followEnabled) {
			for (int i = 1; i < this.party.count; ++i) {
				if (this.party.slots[i].followDelay == 0) {
					byte leaderX = this.party.slots[i - 1].prevTileX;
					byte leaderY = this.party.slots[i - 1].prevTileY;
					Unit follower = this.party.slots[i];
					if (follower.tileX > leaderX) {
						follower.moveFollowers(
								4,
								(follower.tileX - leaderX << 3) << 1);
					} else if (follower.tileX < leaderX) {
						follower.moveFollowers(
								6,
								(leaderX - follower.tileX << 3) << 1);
					} else if (follower.tileY > leaderY) {
						follower.moveFollowers(
								2,
								(follower.tileY - leaderY << 3) << 1);
					} else if (follower.tileY < leaderY) {
						follower.moveFollowers(
								8,
								(leaderY - follower.tileY << 3) << 1);
					}
				}
			}
		}
	}

	/**
	 * Creates a party holding this unit in slot 0 and turns following on; does nothing if a party
	 * already exists.
	 */
	public final void enableFollowers() {
		if (this.party == null) {
			this.party = new SlotList();
			this.party.addOrReplace(this);
			this.followEnabled = true;
			this.followDelay = 0;
		}
	}

	/**
	 * True when any member, this unit itself included, has the same id as other; ids are compared,
	 * not references.
	 */
	public final boolean isFollowing(Unit other) {
		if (this.party == null) {
			return false;
		}
		for (int i = 0; i < this.party.count; ++i) {
			if (this.party.slots[i].id == other.id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs a party, so call enableFollowers first, or the slots access throws
	 * NullPointerException. The newcomer is snapped onto the leader's tile and facing with its
	 * movement cleared before it is added.
	 */
	public final void addFollower(Unit follower) {
		follower.setPosition(this.party.slots[0].tileX,
				this.party.slots[0].tileY,
				this.party.slots[0].facing);
		this.party.addOrReplace(follower);
	}

	/**
	 * Flushes the leader so its tile is final, snaps this unit onto it, then removes this unit by
	 * shifting later slots left. If this unit was slot 0, the next member becomes leader; the
	 * remaining leader and this unit each recompute speed.
	 */
	public final void leaveParty() {
		if (this.party == null) {
			return;
		}
		this.party.slots[0].flushQueue();
		this.setPosition(this.party.slots[0].tileX,
				this.party.slots[0].tileY,
				this.party.slots[0].facing);
		SlotList members = this.party;
		int index = -1;
		for (int i = 0; i < members.count; ++i) {
			if (members.slots[i].id == this.id) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			members.slots[index] = null;

			for (int i = index; i < members.count - 1; ++i) {
				members.slots[i] = members.slots[i + 1];
			}

			// After the shift the last slot duplicates its neighbour, so it is cleared before
			// count shrinks.
			members.slots[members.count - 1] = null;
			--members.count;
			if (members.count > 0) {
				members.slots[0].updateSpeed();
			}
		}
		this.party = null;
		this.followDelay = 0;
		this.updateSpeed();
	}

	/**
	 * Drops the current step and all queued moves and puts the unit exactly on its tile.
	 */
	public final void resetMoveState() {
		this.moveSteps = 0;
		this.queueTail = 0;
		this.queueHead = 0;
		this.offX = 0;
		this.offY = 0;
	}

	/**
	 * Turns following off on this unit even without a party. With one, it flushes the leader, then
	 * detaches each follower from slot 1 onward and snaps it onto the leader's tile and facing.
	 */
	public final void disbandParty() {
		this.followDelay = 0;
		this.followEnabled = false;
		if (this.party == null) {
			return;
		}
		this.party.slots[0].flushQueue();
		this.party.slots[0].followDelay = 0;

		for (int i = 1; i < this.party.count; ++i) {
			this.party.slots[i].followDelay = 0;
			this.party.slots[i].party = null;
			this.party.slots[i].setPosition(this.party.slots[0].tileX,
					this.party.slots[0].tileY,
					this.party.slots[0].facing);
		}
		this.party = null;
		this.updateSpeed();
	}

	public final boolean isFollowEnabled() {
		return this.followEnabled;
	}

	public final boolean hasParty() {
		if (this.party != null) {
			return true;
		}
		return false;
	}

	public boolean isFlying() {
		return false;
	}

	/**
	 * Draws frame badgeId - 1 (badge ids start at 1) 12 pixels below y, loading the badge
	 * animation on first use. Returns false when there is no badge or the animation could not be
	 * loaded.
	 */
	public final boolean drawBadge(Graphics graphics, int x, int y) {
		y += 12;
		short badge;
		if ((badge = this.badgeId) > 0) {
			if (this.badgeSprite == null) {
				this.badgeSprite = AnimCache.getInstance().loadAnimation("badge", "badge");
			}

			if (this.badgeSprite != null) {
				this.badgeSprite.drawWith(graphics, badge - 1, x, y, true, 0);
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws chatText in a white bubble with a black border about 70 pixels above y. Width is text
	 * width plus 4, capped at 120 with a second line. Example: 150-pixel text at x 20 gets two
	 * lines, width 120, and left 20 - 60 = -40, clamped to 0.
	 */
	public final void drawNameTag(Graphics graphics, int x, int y) {
		GameEngine.debugMessage = "PlyDwSy";
		if (this.chatText == null) {
			return;
		}
		int lines = 1;
		int width;
		if ((width = GraphicsHelper.stringWidth(this.chatText) + 4) > 120) {
			lines = 2;
			width = 120;
		}
		int anchorX = x;
		int left;
		if ((left = x - width / 2) < 0) {
			left = 0;
		}
		// Shifts the bubble left so its right edge stays at or before x 240.
		if (left + width > 240) {
			left = 240 - width;
		}
		int height = (GraphicsHelper.fontHeight() + 2) * lines;
		// Each extra line raises the top by one line height, so the bubble grows upward and its
		// bottom edge stays fixed.
		int top = y - 70 - (lines - 1) * (GraphicsHelper.fontHeight() + 2);
		graphics.setColor(0);
		graphics.drawRect(left, top, width, height);
		graphics.setColor(16777215);
		graphics.fillRect(left + 1, top + 1, width - 1, height - 1);
		if (this.digitImage == null) {
			this.digitImage = ImageManager.getInstance().getImage("/res/pic/digit.png");
		}

		// The 5x3 region at (36, 29) is drawn just under the bubble's bottom edge, near the
		// speaker's x.
		GraphicsHelper.drawImageRegion(graphics, this.digitImage, 36, 29, 5, 3,
				anchorX - 2, top + lines * (GraphicsHelper.fontHeight() + 2));
		graphics.setColor(0);
		GraphicsHelper.drawWrappedText(graphics, this.chatText, left + 2, top + 1,
				width - 2, 0, 0);
		// Expiry is checked after drawing, so text older than 10 seconds is shown once more and
		// then cleared.
		if (System.currentTimeMillis() - this.chatTime > 10000L) {
			this.chatText = null;
		}

		GameEngine.debugMessage = "PlyDwSy#";
	}

	/**
	 * Loads every drawable layer: body effects, armour, weapon, weapon trail, then badge and title
	 * effect.
	 */
	public final void loadExtras() {
		this.loadBodyEffects();
		this.loadArmor();
		this.loadWeapon();
		this.loadWeaponEffect();
		this.loadMountSprites();
	}

	/**
	 * Loads the badge animation when badgeId is set and, for titleStyle 1, a looping namingRank
	 * title animation; other styles load nothing.
	 */
	public final void loadMountSprites() {
		if (this.badgeId > 0) {
			this.badgeSprite = AnimCache.getInstance().loadAnimation("badge", "badge");
		}

		if (this.titleStyle > 0) {
			switch (this.titleStyle) {
			case 1:
				this.titleEffect = new Animation2();
				this.titleEffect = AnimCache.getInstance().loadAnimation("naming",
						"namingRank");
				if (this.titleEffect != null) {
					this.titleEffect.setAction(0);
					this.titleEffect.setLoop(true);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Chooses shadow, body, armour overlay, effect and light layers in three ways: a phenix level,
	 * a special look from taskType, or the plain shadow.
	 */
	public final void loadBodyEffects() {
		AnimCache manager = AnimCache.getInstance();
		int phenixLevel;
		// Phenix levels 1, 2 and 3 pick the _40, _70 and _90 body with matching effect and light
		// layers; any other positive level uses the bare r_phenix body. No armour overlay is drawn
		// over it.
		if ((phenixLevel = this.getPhenixLevel()) > 0) {
			String suffix = null;
			String look = "r_phenix";
			String effectKey = "phenixEff";
			String lightKey = "phenixLight";
			this.shadowSprite = manager.getAnimation(look + "_shadow", look + "_shadow");
			String bodyKey = look;
			if (phenixLevel == 1) {
				bodyKey = look + "_40";
				suffix = "_40";
			} else if (phenixLevel == 2) {
				bodyKey = look + "_70";
				suffix = "_70";
			} else if (phenixLevel == 3) {
				bodyKey = look + "_90";
				suffix = "_90";
			}
			this.bodySprite = manager.loadAnimation(bodyKey, look);
			if (suffix != null) {
				this.effectSprite = manager.loadAnimation(effectKey + suffix, effectKey);
				this.lightSprite = manager.loadAnimation(lightKey + suffix, lightKey);
			}

			this.armorOverlay = null;
			return;
		}
		// This reduces to: special look, and either GameScreen.vibrateOn or this unit is the local
		// player (GameEngine.getGameData().id); prefix is then always "r".
		if (this.hasSpecialLook()
				&& (!this.hasSpecialLook() || GameScreen.vibrateOn || this.id == GameEngine.getGameData().id)) {
			String prefix = this.hasSpecialLook() ? "r" : "";
			this.armorOverlay = null;
			this.effectSprite = null;
			this.lightSprite = null;
			if (this.taskType == 103) {
				String suffix = null;
				String look = prefix + "_phenix";
				String effectKey = "phenixEff";
				String lightKey = "phenixLight";
				this.shadowSprite = manager.getAnimation(look + "_shadow", look + "_shadow");
				String bodyKey = look;
				// Other players keep the plain r_phenix body unless GameScreen.helpOn is set. A
				// tier needs armourGrade of at least 5. Example: armour attack 75 at grade 5 gives
				// "r_phenix_70" plus the "_70" effect and light.
				if (GameScreen.helpOn || this.id == GameEngine.getGameData().id) {
					if (this.armourId > 0 && this.armourGrade >= 5) {
						UnitRecord armour;
						if ((armour = ItemManager.getInstance().getItem(this.armourId)).attack < 40) {
							bodyKey = look + "_1";
						} else if (armour.attack >= 40 && armour.attack < 70) {
							bodyKey = look + "_40";
							suffix = "_40";
						} else if (armour.attack >= 70 && armour.attack < 90) {
							bodyKey = look + "_70";
							suffix = "_70";
						} else if (armour.attack >= 90) {
							bodyKey = look + "_90";
							suffix = "_90";
						} else {
							bodyKey = look + "_1";
						}
					} else {
						bodyKey = look + "_1";
					}
				}

				this.bodySprite = manager.loadAnimation(bodyKey, look);
				if (suffix != null) {
					this.effectSprite = manager.loadAnimation(effectKey + suffix, effectKey);
					this.lightSprite = manager.loadAnimation(lightKey + suffix, lightKey);
				}
			} else {
				String look = prefix;
				if (this.taskType == 100) {
					look = look + "_calabash";
				} else if (this.taskType == 101) {
					look = look + "_wolf";
				} else if (this.taskType == 102) {
					look = look + "_kylin";
				}

				this.shadowSprite = manager.getAnimation(look + "_shadow", look + "_shadow");
				this.bodySprite = manager.loadAnimation(look, look);
				// Attack below 40 adds no overlay; 40 to 69 uses leather and 70 or more armour.
				// Grade below 3 adds _n, 3 to 4 _b, 5 or more _g. Example: wolf, attack 80, grade
				// 4 loads "r_wolf_armour_b".
				if ((GameScreen.helpOn || this.id == GameEngine.getGameData().id) && this.armourId > 0) {
					UnitRecord armour;
					if ((armour = ItemManager.getInstance().getItem(this.armourId)).attack < 40) {
						return;
					}

					String armourKey;
					if (armour.attack < 70) {
						armourKey = look + "_leather";
					} else {
						armourKey = look + "_armour";
					}

					String gradeKey;
					if (this.armourGrade < 3) {
						gradeKey = armourKey + "_n";
					} else if (this.armourGrade < 5) {
						gradeKey = armourKey + "_b";
					} else {
						gradeKey = armourKey + "_g";
					}

					this.armorOverlay = manager.loadAnimation(gradeKey, armourKey);
				}
			}

		} else {
			// This branch sets only the shadow; body, overlay, effect and light keep whatever they
			// held.
			this.shadowSprite = manager.getAnimation("shadow", "shadow");
		}
	}

	/**
	 * Reloads the body layers, then restarts each loaded one with resetAll.
	 */
	public final void refreshBodyEffects() {
		this.loadBodyEffects();
		if (this.shadowSprite != null) {
			this.shadowSprite.resetAll();
		}
		if (this.bodySprite != null) {
			this.bodySprite.resetAll();
		}
		if (this.armorOverlay != null) {
			this.armorOverlay.resetAll();
		}
		if (this.effectSprite != null) {
			this.effectSprite.resetAll();
		}
		if (this.lightSprite != null) {
			this.lightSprite.resetAll();
		}
	}

	/**
	 * Restarts the body, effect and light layers; releaseArmor and releaseWeapon both call it.
	 */
	private void releaseMountSprites() {
		if (this.bodySprite != null) {
			this.bodySprite.resetAll();
		}
		if (this.effectSprite != null) {
			this.effectSprite.resetAll();
		}
		if (this.lightSprite != null) {
			this.lightSprite.resetAll();
		}
	}

	/**
	 * Reloads weapon, weapon trail, body and armour layers in that order, restarting animations
	 * after each load.
	 */
	public final void reloadSprites() {
		this.releaseWeapon();
		this.releaseWeaponEffect();
		this.refreshBodyEffects();
		this.releaseArmor();
	}

	/**
	 * Picks the body or armour animation from gender, wedding state, armour item and special look,
	 * and the wing layer when hasWing is true. A phenix level clears both.
	 */
	public final void loadArmor() {
		if (this.getPhenixLevel() > 0) {
			this.armorSprite = null;
			this.wingSprite = null;
			return;
		}
		AnimCache manager = AnimCache.getInstance();
		int armorId = this.getArmorId();
		this.wingSprite = null;
		String gender = this.female ? "f" : "m";
		String animPrefix;
		if (this.hasSpecialLook() && GameScreen.vibrateOn) {
			animPrefix = "r_";
		} else if (this.hasSpecialLook() && !GameScreen.vibrateOn &&
				this.id == GameEngine.getGameData().id) {
			animPrefix = "r_";
		} else {
			animPrefix = "";
		}

		// filePrefix keeps only "r_" or "", while animPrefix gains the beast name; resource keys
		// use the first and animation names the second.
		String filePrefix = animPrefix;
		if (this.hasSpecialLook() && GameScreen.vibrateOn) {
			if (this.taskType == 100) {
				animPrefix = animPrefix + "calabash_";
			} else if (this.taskType == 101) {
				animPrefix = animPrefix + "wolf_";
			} else if (this.taskType == 102) {
				animPrefix = animPrefix + "kylin_";
			} else if (this.taskType == 103) {
				animPrefix = animPrefix + "phenix_";
			}
		} else if (this.hasSpecialLook() && !GameScreen.vibrateOn &&
				this.id == GameEngine.getGameData().id) {
			if (this.taskType == 100) {
				animPrefix = animPrefix + "calabash_";
			} else if (this.taskType == 101) {
				animPrefix = animPrefix + "wolf_";
			} else if (this.taskType == 102) {
				animPrefix = animPrefix + "kylin_";
			} else if (this.taskType == 103) {
				animPrefix = animPrefix + "phenix_";
			}
		}

		if (this.isWedding()) {
			this.armorSprite = manager.loadAnimation(filePrefix + gender + "wedding", animPrefix + "body");
		} else if (armorId == 0) {
			this.armorSprite = manager.loadAnimation(filePrefix + gender + "body", animPrefix + "body");
		} else if (GameScreen.debugFlagB && this.game != null && this.id != GameEngine.getGameData().id) {
			this.armorSprite = manager.loadAnimation(filePrefix + gender + "armor_30_n", animPrefix + "body");
		} else {
			UnitRecord armor;
			int tier;
			// Maps the item's attack value to a tier: 1 or 10 gives 1, 20 gives 20, 30 or 40 gives
			// 30, 50 or 60 gives 50, 70 gives 70, anything else 80.
			if ((armor = ItemManager.getInstance().getItem(armorId)).attack != 1 && armor.attack != 10) {
				if (armor.attack == 20) {
					tier = 20;
				} else if (armor.attack != 30 && armor.attack != 40) {
					if (armor.attack != 50 && armor.attack != 60) {
						if (armor.attack == 70) {
							tier = 70;
						} else {
							tier = 80;
						}
					} else {
						tier = 50;
					}
				} else {
					tier = 30;
				}
			}
			else {
				tier = 1;
			}

			// Example: a female unit with attack 50 and no special look loads "farmor_50" plus
			// getArmorSuffix(); tier 1 always ends in "_n".
			String armorKey = filePrefix + gender + "armor_" + tier;
			if (tier != 1) {
				armorKey = armorKey + this.getArmorSuffix();
			}
			else {
				armorKey = armorKey + "_n";
			}
			this.armorSprite = manager.loadAnimation(armorKey, animPrefix + "body");
		}

		if (this.hasWing()) {
			this.wingSprite = manager.loadAnimation("wing", animPrefix + "wing");
		}

	}

    /**
     * Returns an empty suffix here; loadArmor appends it to every armour key except tier 1.
     */
    public String getArmorSuffix() {
        return "";
    }

	/**
	 * Reloads armour, then restarts shadow, armour, wing and weapon plus the body, effect and
	 * light layers.
	 */
	public final void releaseArmor() {
		this.loadArmor();
		if (this.shadowSprite != null) {
			this.shadowSprite.resetAll();
		}
		if (this.armorSprite != null) {
			this.armorSprite.resetAll();
		}
		if (this.wingSprite != null) {
			this.wingSprite.resetAll();
		}
		if (this.weaponSprite != null) {
			this.weaponSprite.resetAll();
		}
		this.releaseMountSprites();
	}

	/**
	 * Loads gender + "weapon" + item level, e.g. "mweapon3", under the beast-specific animation
	 * name, plus a glow chosen by getWeaponLevel.
	 */
	public final void loadWeapon() {
		if (this.getPhenixLevel() > 0) {
			this.weaponSprite = null;
			this.weaponAura = null;
			return;
		}
		AnimCache manager = AnimCache.getInstance();
		int weaponId = this.getWeaponId();
		this.weaponSprite = null;
		this.weaponAura = null;
		if (weaponId > 0) {
			String gender = this.female ? "f" : "m";
			String animPrefix;
			if (this.hasSpecialLook() && GameScreen.vibrateOn) {
				animPrefix = "r_";
			} else if (this.hasSpecialLook() && !GameScreen.vibrateOn &&
					this.id == GameEngine.getGameData().id) {
				animPrefix = "r_";
			} else {
				animPrefix = "";
			}

			if (this.hasSpecialLook() && GameScreen.vibrateOn) {
				if (this.taskType == 100) {
					animPrefix = animPrefix + "calabash_";
				} else if (this.taskType == 101) {
					animPrefix = animPrefix + "wolf_";
				} else if (this.taskType == 102) {
					animPrefix = animPrefix + "kylin_";
				} else if (this.taskType == 103) {
					animPrefix = animPrefix + "phenix_";
				}
			} else if (this.hasSpecialLook() && !GameScreen.vibrateOn &&
					this.id == GameEngine.getGameData().id) {
				if (this.taskType == 100) {
					animPrefix = animPrefix + "calabash_";
				} else if (this.taskType == 101) {
					animPrefix = animPrefix + "wolf_";
				} else if (this.taskType == 102) {
					animPrefix = animPrefix + "kylin_";
				} else if (this.taskType == 103) {
					animPrefix = animPrefix + "phenix_";
				}
			}

			UnitRecord weapon = ItemManager.getInstance().getItem(weaponId);
			String weaponKey = gender + "weapon" + weapon.level;
			this.weaponSprite = manager.loadAnimation(weaponKey, animPrefix + weaponKey);
			int weaponLevel;
			// Level 15 or more takes the weaponp glow, 7 to 14 weaponb, lower none.
			if ((weaponLevel = this.getWeaponLevel()) >= 15) {
				this.weaponAura = manager.loadAnimation("weaponp", "wpeffect");
				return;
			}

			if (weaponLevel >= 7) {
				this.weaponAura = manager.loadAnimation("weaponb", "wpeffect");
			}
		}
	}

	/**
	 * Loads a weapon trail when a weapon exists and getWeaponEffectType is positive. Example: type
	 * 2 with item level 3 gives key "weff_3_g" and animation "weff_m_3" for a male without special
	 * look; types above 3 use _p.
	 */
	public final void loadWeaponEffect() {
		if (this.getPhenixLevel() > 0) {
			this.weaponTrail = null;
			return;
		}
		AnimCache manager = AnimCache.getInstance();
		int weaponId = this.getWeaponId();
		this.weaponTrail = null;
		int effectType;
		if (weaponId > 0 && (effectType = this.getWeaponEffectType()) > 0) {
			StringBuffer buffer = new StringBuffer("weff_");
			UnitRecord weapon = ItemManager.getInstance().getItem(weaponId);
			String effectBase = buffer.append(weapon.level).toString();
			String effectKey;
			switch (effectType) {
			case 1:
				effectKey = effectBase + "_b";
				break;

			case 2:
				effectKey = effectBase + "_g";
				break;

			case 3:
				effectKey = effectBase + "_y";
				break;

			case 4:
				effectKey = effectBase + "_p";
				break;

			default:
				effectKey = effectBase + "_p";
				break;
			}

			// The calabash look appends "cala_" here, unlike the "calabash_" used by the armour
			// and weapon loaders.
			StringBuffer animKey = new StringBuffer(this.female ? "weff_f_" : "weff_m_");
			if (this.hasSpecialLook() && GameScreen.vibrateOn) {
				if (this.taskType == 100) {
					animKey.append("cala_");
				} else if (this.taskType == 101) {
					animKey.append("wolf_");
				} else if (this.taskType == 102) {
					animKey.append("kylin_");
				} else if (this.taskType == 103) {
					animKey.append("phenix_");
				}
			} else if (this.hasSpecialLook() && !GameScreen.vibrateOn &&
					this.id == GameEngine.getGameData().id) {
				if (this.taskType == 100) {
					animKey.append("cala_");
				} else if (this.taskType == 101) {
					animKey.append("wolf_");
				} else if (this.taskType == 102) {
					animKey.append("kylin_");
				} else if (this.taskType == 103) {
					animKey.append("phenix_");
				}
			}

			animKey.append(weapon.level);
			this.weaponTrail = manager.loadAnimation(effectKey, animKey.toString());
		}
	}

	public final void releaseWeapon() {
		this.loadWeapon();
		if (this.shadowSprite != null) {
			this.shadowSprite.resetAll();
		}
		if (this.armorSprite != null) {
			this.armorSprite.resetAll();
		}
		if (this.wingSprite != null) {
			this.wingSprite.resetAll();
		}
		if (this.weaponSprite != null) {
			this.weaponSprite.resetAll();
		}
		this.releaseMountSprites();
		if (this.armorOverlay != null) {
			this.armorOverlay.resetAll();
		}
	}

	public final void releaseWeaponEffect() {
		this.loadWeaponEffect();
		if (this.weaponTrail != null) {
			this.weaponTrail.resetAll();
		}
	}

	/**
	 * Stores the look and armour fields but loads nothing; speed is doubled into baseSpeed and the
	 * party speed recomputed.
	 */
	public final void setAppearance(int type, int armourId, int armourGrade, int speed) {
		this.taskType = type;
		this.armourId = armourId;
		this.armourGrade = armourGrade;
		this.baseSpeed = speed << 1;
		this.updateSpeed();
	}

	// the party moves at the speed of its slowest member
	public final void updateSpeed() {
		// Starts from this unit's baseSpeed and lowers it to any smaller follower baseSpeed;
		// without a party or with following off, speed equals baseSpeed.
		this.speed = this.baseSpeed;
		if (this.party != null && this.followEnabled) {
			for (int i = 1; i < this.party.count; ++i) {
				if (this.speed > this.party.slots[i].baseSpeed) {
					this.speed = this.party.slots[i].baseSpeed;
				}
			}

		}
	}

	public int getMountId() {
		return 0;
	}

	public int getWeaponType() {
		return 0;
	}

	public int getArmourId() {
		return 0;
	}

	public int getWeaponStar() {
		return 0;
	}

	/**
	 * Draws the unit at (x, y): positions a mount from facing and sizes, then layers mount,
	 * shadow, body, armour, weapon, wing and glow. The mount goes beneath the rider when facing 8
	 * and on top otherwise.
	 */
	public final void drawUnit(Graphics graphics, int x, int y) {
		int mountX = 0;
		int mountY = 0;
		int mountWidth = 0;
		int mountHeight = 0;
		AttributeSet mount = null;
		int transform = 0;
		GameEngine.debugMessage = "DwPaPtA";
		int mountType = this.getMountId();
		// No mount is drawn while in a party, nor for other players unless GameScreen.debugFlagA
		// is set.
		if (this.hasParty() || !GameScreen.debugFlagA && this.game != null && this.id != GameEngine.getGameData().id) {
			mountType = 0;
		}

		if (mountType != 0) {
			GameEngine.debugMessage = "DwPaPtA2fdMst:" + mountType;
			// If the mount record is not found, nothing at all is drawn for this unit this frame.
			if ((mount = this.game.findMonsterById(mountType)) == null) {
				return;
			}

			if (mount.isActive()) {
				// Mount layers load once, when mountSprite is still null; 100 to 103 use the beast
				// looks, other types "btm" plus the mount's secondary id.
				if (this.mountSprite == null) {
					GameEngine.debugMessage = "DwPaPtA1:" + mountType;
					if (mountType != 100 && mountType != 101 && mountType != 102 && mountType != 103) {
						this.mountSprite = AnimCache.getInstance().loadAnimation(
								"btm" + mount.getSecondaryId(),
								"btm" + mount.getSecondaryId());
					} else {
						String look = null;
						if (mountType == 100) {
							look = "r_calabash";
						} else if (mountType == 101) {
							look = "r_wolf";
						} else if (mountType == 102) {
							look = "r_kylin";
						} else if (mountType == 103) {
							look = "r_phenix";
						}
						this.mountShadow = AnimCache.getInstance().getAnimation(look + "_shadow", look + "_shadow");
						if (mountType == 103) {
							String effectKey = "phenixEff";
							String lightKey = "phenixLight";
							String suffix = null;
							this.mountEffect = null;
							this.mountLight = null;
							String bodyKey;
							// getWeaponStar of 5 or more with armour attack 40 or more picks the
							// _40, _70 or _90 phenix body with matching effect and light; anything
							// else uses r_phenix_1.
							if (this.getWeaponStar() >= 5) {
								UnitRecord armour;
								if ((armour = ItemManager.getInstance().getItem(this.getArmourId())).attack >= 40) {
									if (armour.attack >= 40 && armour.attack < 70) {
										bodyKey = look + "_40";
										suffix = "_40";
									} else if (armour.attack >= 70 && armour.attack < 90) {
										bodyKey = look + "_70";
										suffix = "_70";
									} else if (armour.attack >= 90) {
										bodyKey = look + "_90";
										suffix = "_90";
									} else {
										bodyKey = "r_phenix_1";
									}
								} else {
									bodyKey = "r_phenix_1";
								}
							} else {
								bodyKey = "r_phenix_1";
							}
							this.mountSprite = AnimCache.getInstance().loadAnimation(bodyKey, look);
							if (suffix != null) {
								this.mountEffect = AnimCache.getInstance().loadAnimation(effectKey + suffix, effectKey);
								this.mountLight = AnimCache.getInstance().loadAnimation(lightKey + suffix, lightKey);
							}
						} else {
							this.mountSprite = AnimCache.getInstance().loadAnimation(look, look);
							UnitRecord armour;
							if (this.getArmourId() > 0
									&& (armour = ItemManager.getInstance().getItem(this.getArmourId())) != null
									&& armour.attack >= 40) {
								String armourKey;
								if (armour.attack < 70) {
									armourKey = look + "_leather";
								} else {
									armourKey = look + "_armour";
								}
								String gradeKey;
								if (this.getWeaponStar() < 3) {
									gradeKey = armourKey + "_n";
								} else if (this.getWeaponStar() < 5) {
									gradeKey = armourKey + "_b";
								} else {
									gradeKey = armourKey + "_g";
								}
								this.mountArmor = AnimCache.getInstance().loadAnimation(gradeKey, armourKey);
							}
						}
					}

					GameEngine.debugMessage = "DwPaPtA2";
					if (this.getWeaponType() == 4) {
						this.mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponb", "wpeffect");
					} else if (this.getWeaponType() == 5) {
						this.mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponp", "wpeffect");
					}
				}

				// Beast mounts use fixed sizes per facing; other active mounts take the current
				// sprite frame size, or 40x70 when the sprite is missing.
				if (mountType == 100) {
					mountWidth = mountHeight = 64;
				} else if (mountType == 101) {
					if (this.facing != 2 && this.facing != 8) {
						mountWidth = mountHeight = 60;
					} else {
						mountWidth = mountHeight = 70;
					}
				} else if (mountType == 102) {
					if (this.facing != 2 && this.facing != 8) {
						mountWidth = mountHeight = 80;
					} else {
						mountWidth = mountHeight = 100;
					}
				} else if (mountType == 103) {
					if (this.facing == 2) {
						mountWidth = mountHeight = 130;
					} else if (this.facing == 8) {
						mountWidth = mountHeight = 116;
					} else {
						mountWidth = 60;
						mountHeight = 64;
					}
				} else if (this.mountSprite != null) {
					mountWidth = this.mountSprite.getCurrentWidth();
					mountHeight = this.mountSprite.getCurrentHeight();
				} else {
					mountWidth = 40;
					mountHeight = 70;
				}
			} else {
				GameEngine.debugMessage = "DwPaPtB";
				// An inactive mount is a still image, loaded once, and its size comes from the
				// image.
				if (this.mountImage == null) {
					this.mountImage = ImageManager.getInstance().getImage(
							"/res/pic/btm" + mount.getSecondaryId() + ".png");
					if (this.getWeaponType() == 4) {
						this.mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponb", "wpeffect");
					} else if (this.getWeaponType() == 5) {
						this.mountWeaponFx = AnimCache.getInstance().loadAnimation("weaponp", "wpeffect");
					}

				}
				if (this.mountImage != null) {
					mountWidth = this.mountImage.getWidth();
					mountHeight = this.mountImage.getHeight();
				}
			}

			// Half the rider's size, 16 by default; special looks replace it with sprite-based or
			// fixed values per beast and facing.
			int riderHalfWidth = 16;
			int riderHalfHeight = 16;
			if (this.hasSpecialLook()) {
				if (this.taskType == 100) {
					if (this.bodySprite != null) {
						riderHalfWidth = this.bodySprite.getCurrentWidth() / 2;
						riderHalfHeight = this.bodySprite.getCurrentHeight() / 2;
					}
				} else if (this.taskType == 101) {
					if (this.facing != 2 && this.facing != 8) {
						riderHalfWidth = 30;
						riderHalfHeight = 30;
					} else {
						riderHalfWidth = 35;
						riderHalfHeight = 35;
					}
				} else if (this.taskType == 102) {
					if (this.facing != 2 && this.facing != 8) {
						riderHalfWidth = 40;
						riderHalfHeight = 40;
					} else {
						riderHalfWidth = 50;
						riderHalfHeight = 50;
					}
				} else if (this.taskType == 103) {
					if (this.facing == 2) {
						riderHalfWidth = 65;
						riderHalfHeight = 65;
					} else if (this.facing == 8) {
						riderHalfWidth = 58;
						riderHalfHeight = 58;
					} else {
						riderHalfWidth = 30;
						riderHalfHeight = 32;
					}
				} else if (this.bodySprite != null) {
					riderHalfWidth = this.bodySprite.getCurrentWidth() / 2;
					riderHalfHeight = this.bodySprite.getCurrentHeight() / 2;
				}
			}

			// Places the mount relative to the rider for each facing and stores the anchor in
			// screenX and screenY, to which the mount weapon effect adds mountHeight.
			if (this.facing == 2) {
				if (mount.isActive()) {
					mountX = x;
					mountY = y + mountHeight / 2;
					this.screenX = x;
					if (mountType == 103) {
						this.screenY = mountY - mountHeight / 2 - mountHeight / 4;
					} else {
						this.screenY = mountY - mountHeight / 2 - mountHeight / 4;
					}
				} else {
					mountX = x - mountWidth / 2;
					mountY = y - mountHeight / 2;
					this.screenX = mountX + mountWidth / 2;
					this.screenY = mountY;
				}
			} else if (this.facing == 4) {
				if (mount.isActive()) {
					mountX = x + riderHalfWidth + mountWidth / 2;
					mountY = y;
					if (this.hasSpecialLook()) {
						if (mountType == 103 || mountType == 102 || mountType == 101 || mountType == 100) {
							mountX += riderHalfWidth;
						} else {
							mountX += mountWidth / 2;
						}
						mountX -= mountWidth / 2;
					}

					this.screenX = mountX;
					if (mountType == 103) {
						this.screenY = y - mountHeight - 26;
					} else {
						this.screenY = y - mountHeight;
					}
				} else {
					mountX = x + riderHalfWidth;
					mountY = y - mountHeight;
					this.screenX = mountX + mountWidth / 2;
					this.screenY = mountY - 6;
				}
			} else if (this.facing == 6) {
				if (mount.isActive()) {
					mountX = x - riderHalfWidth - mountWidth / 2;
					mountY = y;
					if (this.hasSpecialLook()) {
						if (mountType == 103 || mountType == 102 || mountType == 101 || mountType == 100) {
							mountX -= riderHalfWidth;
						} else {
							mountX -= mountWidth / 2;
						}
						mountX += mountWidth / 2;
					}

					this.screenX = mountX;
					if (mountType == 103) {
						this.screenY = y - mountHeight - 26;
					} else {
						this.screenY = y - mountHeight;
					}
				} else {
					mountX = x - riderHalfWidth - mountWidth;
					mountY = y - mountHeight;
					this.screenX = mountX + mountWidth / 2;
					this.screenY = mountY - 6;
				}
				// This value is replaced below, where facing 6 resets transform to 0.
				transform = 2;
			} else if (this.facing == 8) {
				if (mount.isActive()) {
					mountX = x;
					if (this.hasSpecialLook()) {
						mountY = y - (riderHalfHeight << 1) + mountHeight / 3;
					} else {
						mountY = y - (riderHalfHeight << 1);
					}
					if (mountType == 102 || mountType == 103) {
						mountY -= mountHeight / 4;
					}
					this.screenX = x;
					if (mountType == 102) {
						this.screenY = mountY - mountHeight / 3;
					} else if (mountType == 103) {
						this.screenY = mountY - mountHeight / 4;
					} else {
						this.screenY = mountY - mountHeight / 2 - mountHeight / 4;
					}
				} else {
					mountX = x - mountWidth / 2;
					if (this.hasSpecialLook()) {
						mountY = y - (riderHalfHeight << 1) - mountHeight / 2;
					} else {
						mountY = y - (riderHalfHeight << 1) - mountHeight;
					}
					this.screenX = mountX + mountWidth / 2;
					this.screenY = mountY - 6;
				}
			}
		}

		// animation frame per facing; standing units use the still frames 0..3
		int frame = 0;
		if (this.facing == 2) {
			frame = 4;
		} else if (this.facing == 8) {
			frame = 5;
		} else if (this.facing == 4) {
			frame = 6;
		} else if (this.facing == 6) {
			frame = 7;
		} else {
			// Any other facing is rewritten to 5 and keeps frame 0.
			this.facing = 5;
		}

		// Final transform is 2 for facing 4 and 0 for facing 6; other facings keep the value from
		// the mount branch.
		switch (this.facing) {
		case 4:
			transform = 2;
			break;

		case 6:
			transform = 0;
			break;

		default:
			break;
		}

		// Idle units drop to still frames, except a phenix rider on a phenix mount, which keeps
		// the moving frame.
		if (this.moveSteps <= 0) {
			if ((mountType == 103 || this.taskType == 103) && this.hasSpecialLook()) {
				if (!(this.taskType == 103 && mountType == 103)) {
					frame -= 4;
				}
			} else {
				frame -= 4;
			}
		}

		GameEngine.debugMessage = "DwPaPtC";
		// Facing 8 draws the mount before the rider so the rider covers it.
		if (mountType != 0 && this.facing == 8) {
			if (mount.isActive()) {
				GameEngine.debugMessage = "DwPaPtC1:" + mountType;
				if (mountType != 100 && mountType != 101 && mountType != 102 && mountType != 103) {
					if (this.mountSprite != null) {
						this.mountSprite.drawAction(graphics, mountX, mountY, transform);
					}
				} else {
					if (this.mountShadow != null) {
						this.mountShadow.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountLight != null) {
						this.mountLight.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountSprite != null) {
						this.mountSprite.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountArmor != null) {
						this.mountArmor.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountEffect != null) {
						this.mountEffect.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
				}
			} else {
				GameEngine.debugMessage = "DwPaPtC2";
				if (this.mountImage != null) {
					GraphicsHelper.drawImageRegionAt(graphics, mountX, mountY, this.mountImage, 0, 0,
							this.mountImage.getWidth(),
							this.mountImage.getHeight(), transform);
				}
			}

			if (this.mountWeaponFx != null) {
				this.mountWeaponFx.drawWith(graphics, 0, this.screenX, this.screenY + mountHeight, true, 0);
			}
		}

		// Shadow first, then light, body, armour overlay and effect, only for special looks or a
		// phenix level; the wing goes under the armour unless facing 2.
		if (this.shadowSprite != null) {
			this.shadowSprite.drawWith(graphics, frame, x, y, true, 0);
		}

		if (this.hasSpecialLook() || this.getPhenixLevel() > 0) {
			if (this.lightSprite != null) {
				this.lightSprite.drawWith(graphics, frame, x, y, true, 0);
			}
			if (this.bodySprite != null) {
				this.bodySprite.drawWith(graphics, frame, x, y, true, 0);
			}
			if (this.armorOverlay != null) {
				this.armorOverlay.drawWith(graphics, frame, x, y, true, 0);
			}
			if (this.effectSprite != null) {
				this.effectSprite.drawWith(graphics, frame, x, y, true, 0);
			}
		}

		if (this.facing != 2 && this.wingSprite != null) {
			this.wingSprite.drawWith(graphics, frame, x, y, true, 0);
		}

		// When facing 2, the weapon and trail go under the armour, except for a unit without
		// special look whose current move is in direction 2, which draws armour first.
		if (this.facing == 2) {
			if (this.hasSpecialLook()) {
				if (this.weaponSprite != null) {
					this.weaponSprite.drawWith(graphics, frame, x, y, true, 0);
				}
				if (this.weaponTrail != null) {
					this.weaponTrail.drawWith(graphics, frame, x, y, true, 0);
				}
				if (this.armorSprite != null) {
					this.armorSprite.drawWith(graphics, frame, x, y, true, 0);
				}
			} else if (this.moveSteps != 2) {
				if (this.weaponSprite != null) {
					this.weaponSprite.drawWith(graphics, frame, x, y, true, 0);
				}
				if (this.weaponTrail != null) {
					this.weaponTrail.drawWith(graphics, frame, x, y, true, 0);
				}
				if (this.armorSprite != null) {
					this.armorSprite.drawWith(graphics, frame, x, y, true, 0);
				}
			} else {
				if (this.armorSprite != null) {
					this.armorSprite.drawWith(graphics, frame, x, y, true, 0);
				}
				if (this.weaponSprite != null) {
					this.weaponSprite.drawWith(graphics, frame, x, y, true, 0);
				}
				if (this.weaponTrail != null) {
					this.weaponTrail.drawWith(graphics, frame, x, y, true, 0);
				}
			}
		} else {
			if (this.armorSprite != null) {
				this.armorSprite.drawWith(graphics, frame, x, y, true, 0);
			}
			if (this.weaponSprite != null) {
				this.weaponSprite.drawWith(graphics, frame, x, y, true, 0);
			}
			if (this.weaponTrail != null) {
				this.weaponTrail.drawWith(graphics, frame, x, y, true, 0);
			}
		}

		if (this.facing == 2 && this.wingSprite != null) {
			this.wingSprite.drawWith(graphics, frame, x, y, true, 0);
		}
		if (this.weaponAura != null) {
			this.weaponAura.drawWith(graphics, frame, x, y, true, 0);
		}
		GameEngine.debugMessage = "DwPaPtD";
		// For every other facing the mount is drawn over the rider; the phenix mount is shifted 12
		// pixels down for facing 2 and 26 up otherwise.
		if (mountType != 0 && this.facing != 8) {
			if (mount.isActive()) {
				GameEngine.debugMessage = "DwPaPtD1:" + mountType;
				if (mountType != 100 && mountType != 101 && mountType != 102 && mountType != 103) {
					if (this.mountSprite != null) {
						this.mountSprite.drawAction(graphics, mountX, mountY, transform);
					}
				} else {
					if (mountType == 103) {
						if (this.facing == 2) {
							mountY += 12;
						} else {
							mountY -= 26;
						}
					}

					if (this.mountShadow != null) {
						this.mountShadow.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountLight != null) {
						this.mountLight.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountSprite != null) {
						this.mountSprite.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountArmor != null) {
						this.mountArmor.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
					if (this.mountEffect != null) {
						this.mountEffect.drawWith(graphics, frame, mountX, mountY, true, 0);
					}
				}
			} else if (this.mountImage != null) {
				GraphicsHelper.drawImageRegionAt(graphics, mountX, mountY, this.mountImage, 0, 0,
						this.mountImage.getWidth(),
						this.mountImage.getHeight(), transform);
			}

			if (this.mountWeaponFx != null) {
				this.mountWeaponFx.drawWith(graphics, 0, this.screenX, this.screenY + mountHeight, true, 0);
			}
		}

	}

	/**
	 * True for any positive taskType; the default -1 gives false.
	 */
	public final boolean hasSpecialLook() {
		if (this.taskType > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Snaps to a tile and facing and clears the offset, current step and queue; followers are left
	 * where they are.
	 */
	public final void setPosition(int x, int y, int direction) {
		this.tileX = (byte) x;
		this.tileY = (byte) y;
		this.facing = (byte) direction;
		this.resetMoveState();
	}

	/**
	 * Same snap, then puts every follower on the same tile and facing with movement cleared.
	 */
	public final void setPositionAndSync(int x, int y, int direction) {
		this.tileX = (byte) x;
		this.tileY = (byte) y;
		this.facing = (byte) direction;
		this.resetMoveState();
		if (this.party != null && this.followEnabled) {
			for (int i = 1; i < this.party.count; ++i) {
				this.party.slots[i].setPosition(x, y, direction);
			}
		}

	}
}
