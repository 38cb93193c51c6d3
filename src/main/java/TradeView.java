/*
 * Runs the trading screen as a small mode machine. update() reads input flags and pointer taps,
 * changes mode, selection and cursor, and sends trade requests through GameEngine. paint() draws
 * two three-slot sections with money rows, then the popup for the current mode. The top section
 * shows offerSlots, filled by setOffer; the bottom shows bagSlots, filled by setBagSlot from the
 * player's own bag and pets. petSide picks the section and selected picks slot 0-2 or the money
 * row 3; a shown message box swallows input until dismissed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TradeView {
	private GameEngine game;
    /**
     * 0 is the slot grid, 1 the money keypad, 2 the four-entry trade menu, 3 the per-slot action
     * popup, 4 the item chooser, 5 the pet picker and 6 the detail panel. paint and update both
     * branch on it, so a new mode needs a case in each.
     */
    private int mode;
    /**
     * 0-2 index a slot in the section chosen by petSide, and 3 means that section's money row.
     * setBagSlot also uses it as the bagSlots index; mode 3 is only reached for a bottom slot
     * below 3, so modes 4 and 5 always hand back to a valid slot.
     */
    private int selected;
    /**
     * Highlighted row in the mode 2 menu (0-3) or the mode 3 popup (0-1); reset to 0 whenever
     * either is opened.
     */
    private int cursor;
    /**
     * In the code, true selects the bottom section (bagSlots and the typed money), and false
     * selects the top section (offerSlots).
     */
    private boolean petSide; //When it is true, it is your side
    private Image frameImage;
    private Image selectImage;
    /**
     * Shared sprite sheet: header, labels, money icon and ready markers are each cut from it by
     * source rectangle.
     */
    private Image iconSheet;
    private int partnerId;
    private String partnerName;
    /**
     * Built anew each time mode 4 opens.
     */
    private ItemPanel chooser;
    /**
     * Created on first use and kept; its maximum is reset on every open.
     */
    private NumberKeypad moneyPad;
    /**
     * Created lazily for mode 5 and set back to null after each pick.
     */
    private PetScreen petPicker;
    /**
     * Three bottom slots holding only a type, bag or pet slot id and count; null means empty.
     */
    private TradeSlot[] bagSlots;
    /**
     * Three top slots holding the Gear or Pet built by setOffer; null means empty.
     */
    private TradeSlot[] offerSlots;
    /**
     * Amount typed on the keypad, drawn in the bottom money row and sent only when it changes.
     */
    private int otherMoney;
    /**
     * Set from outside through setMyMoney and drawn in the top money row.
     */
    private int myMoney;
    /**
     * Set only by setMyReady; picks the ready marker of the top money row.
     */
    private boolean myConfirmed;
    /**
     * Set when the player confirms; picks the bottom ready marker and makes the next confirm open
     * the mode 2 menu.
     */
    private boolean otherConfirmed;
    /**
     * Scroll offset for the mode 6 item panel; never goes below 0, and grows only while the game
     * reports no overflow.
     */
    private byte scroll;
    private boolean messageShown;
    private String message;


    /**
     * Starts in the grid mode with bottom slot 0 selected and neither side confirmed.
     */
    TradeView(GameEngine game){
    	this.game = game;
    	this.mode = 0;
        this.selectImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.frameImage = ImageManager.getInstance().getImage("/res/pic/frame.png");
        this.iconSheet = GraphicsHelper.loadImage("/res/pic/tinfo.png");
        GraphicsHelper.loadImage("/res/pic/pinfo.png");
        GraphicsHelper.loadImage("/res/pic/exp.png");
        this.bagSlots = new TradeSlot[3];
        this.offerSlots = new TradeSlot[3];
        this.petSide = true;
        this.myConfirmed = false;
        this.otherConfirmed = false;
    }
    


	/**
	 * partnerId goes with every detail request for a top slot; partnerName labels the top section
	 * and is skipped while null.
	 */
	public final void setPartner(int id, String name) {
        this.partnerId = id;
        this.partnerName = name;
    }

    public final void setMyMoney(int money) {
        this.myMoney = money;
    }

    /**
     * slotId -1 clears top slot 'slot' (0-2); otherwise an existing slot object is reused. For
     * type 0 the petId argument is used as the item id of a new Gear. Any other type builds a Pet,
     * attaches the monster attributes found for that id, and asks the server for the pet's details
     * at once. type, quantity and slotId are narrowed to bytes, so slotId must fit -128..127 to be
     * matched later by the find methods.
     */
    public final void setOffer(int slot, int type, int slotId, int petId, int quantity) {
        if (slotId == -1) {
            this.offerSlots[slot] = null;
            return;
        }
        if (this.offerSlots[slot] == null) {
            this.offerSlots[slot] = new TradeSlot();
        }
        this.offerSlots[slot].type = (byte)type;
        this.offerSlots[slot].count = (byte)quantity;
        this.offerSlots[slot].slotId = (byte)slotId;
        if (type == 0) {
            this.offerSlots[slot].item = null;
            this.offerSlots[slot].item = new Gear(petId);
        }
        else {
            this.offerSlots[slot].pet = new Pet(petId);
            AttributeSet owner = this.game.findMonsterById(petId);
            this.offerSlots[slot].pet.setOwner(owner);
            GameEngine.sendPetDetail(this.partnerId, slotId);
        }
    }

	/**
	 * Draws the mode 1 dialog: current silver, the amount typed so far, and a 4x3 keypad. Cell i
	 * sits at x = 72 + (i%4)*30, y = 185 + (i/4)*30; i = 6 gives (132, 215). Cells 0-9 show their
	 * digit, 10 the ok icon and 11 the back icon. The bar at y 268 lines up with the button pair
	 * update checks in mode 1.
	 */
	private void drawMoneyDialog( final Graphics graphics) {
        final Role role = GameEngine.getGameData();
        graphics.setColor(143, 101, 29);
		graphics.drawRect(48, 96, 144, 192);
        graphics.setColor(16639406);
        graphics.fillRect(49, 97, 143, 189);
        graphics.setColor(134, 109, 113);
        graphics.fillRect(49, 268, 143, 20);
        graphics.setColor(16777215);
        graphics.drawString("\u786e\u5b9a", 52, 270, 20);
        graphics.drawString("\u8fd4\u56de", 156, 270, 20);
        graphics.setColor(0);
        graphics.drawString("\u73b0\u91d1", 56, 110, 20);
        GameEngine.drawNumberRight(graphics, 0, 94, 111, role.getSilver());
        graphics.setColor(0);
        graphics.drawString("\u652f\u51fa", 56, 134, 20);
        graphics.setColor(143, 101, 29);
        graphics.drawRect(94, 132, 87, 17);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(95, 133, 86, 15);
        GameEngine.drawNumberRight(graphics, 1, 181, 135, moneyPad.getValue());
        graphics.setColor(216, 146, 9);
        for (int i = 0; i < 12; ++i) {
            final int x = 72 + i % 4 * 30;
            final int y = 185 + i / 4 * 30;
            graphics.fillRect(x - 10, y - 10, 27, 27);
            if (i == 10) {
                GameEngine.drawOkIcon(graphics, x - 5, y - 5);
            }
            else if (i == 11) {
                GameEngine.drawBackIcon(graphics, x - 2, y - 5);
            }
            else {
                GameEngine.drawNumberRight(graphics, 20, x, y, i);
            }
        }
    }
    
    /**
     * Once set, update ignores all other input until the box is dismissed, and paint draws it over
     * whatever mode is active.
     */
    private void showMessage( final String message) {
        this.message = message;
        this.messageShown = true;
    }
    
    /**
     * Redraws the whole grid each frame, then at most one popup for mode 1, 2, 3, 4 or 6. Mode 5
     * returns early because the pet picker draws the full screen. debugMessage is overwritten
     * before and after each stage, so it holds the last stage reached.
     */
    public final void paint(final Graphics graphics) {
        GameEngine.debugMessage = "TrdDw";
        if (this.mode == 5) {
            this.petPicker.paint(graphics);
            return;
        }
        GameEngine.debugMessage = "TrdDwMa";
		
		//Draw background
		final int bgColor = 2498851;
		final int bgWidth = 240;
		final int bgHeight = 320;
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, bgWidth, bgHeight);
		
		final int headerId = 0;
        GameScreen.instance.drawTopFrame(graphics, headerId);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
		
		//Draw each part of view
		drawHeader(graphics);
		drawMyOfferBox(graphics);
		drawMyOffers(graphics);
		drawMyMoney(graphics);
		drawOtherOfferBox(graphics);
		drawOtherOffers(graphics);
		drawOtherMoney(graphics);

		//Draw bottom bar icons
        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 176, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);

		//Draw popups
        GameEngine.debugMessage = "TrdDwMa#";
        // The grid stays visible underneath, so each popup only draws its own box.
        if (this.mode == 1){
            GameEngine.debugMessage = "TrdDw1";
            drawMoneyDialog(graphics);
            GameEngine.debugMessage = "TrdDw1#";
        } 
		else if (this.mode == 2){
            GameEngine.debugMessage = "TrdDw2";
            
			final int x = 87;
			final int y = 96;
			final int width = 68;
			// Four rows of fontHeight+1, plus one pixel. Addition binds before the shift, so a
			// 12-pixel font gives 13 << 2 = 52, plus 1 = 53.
			final int height = (GraphicsHelper.fontHeight() + 1 << 2) + 1;
			final int fillColor = 16639406;
			final int textColor = 0;
			final int selectionColor = 216;
			// Centres every label in the 68-pixel box by the width of the first one.
			final int textX = x + (68 - GraphicsHelper.stringWidth("对方提供")) / 2;

            graphics.setColor(136, 103, 49);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(fillColor);
            graphics.fillRect(88, 97, 67, height - 1);
            graphics.setColor(selectionColor, 146, 9);
            // Highlight bar for the cursor row; row 2 with a 12-pixel font starts at 97 + 2*13 =
            // 123.
            graphics.fillRect(88, 97 + this.cursor * (GraphicsHelper.fontHeight() + 1), 67, GraphicsHelper.fontHeight() + 1);
            graphics.setColor(textColor);
            
			// The four labels are drawn in the order of cursor values 0-3 that update handles in
			// mode 2.
			final String otherOffer = "对方提供";
			int currentY = y + 2;
			
			graphics.drawString(otherOffer, textX, currentY, 20);
            currentY += (GraphicsHelper.fontHeight() + 1);

			final String confirm = "确认交易";
            graphics.drawString(confirm, textX, currentY, 20);
            currentY += (GraphicsHelper.fontHeight() + 1);

			final String complete = "完成交易";
            graphics.drawString(complete, textX, currentY, 20);
            currentY += (GraphicsHelper.fontHeight() + 1);

			final String cancel = "取消交易";
            graphics.drawString(cancel, textX, currentY, 20);
            
			GameEngine.debugMessage = "TrdDw2#";
        } 
		else if (this.mode == 3) {
            GameEngine.debugMessage = "TrdDw3";
            drawActionMenu(graphics);
            GameEngine.debugMessage = "TrdDw3#";
        } 
		else if (this.mode == 4) {
            this.chooser.paint(graphics);
        } 
		else if (this.mode == 6) {
            GameEngine.debugMessage = "TrdDw6";
            Gear gear = null;
            Pet pet = null;
            boolean gearFlag = true;
            final Role role = GameEngine.getGameData();
            // A bottom slot is resolved through the player's bag or pet list by its slot id. A top
            // slot uses the object stored by setOffer.
            if (this.petSide) {
                if (this.bagSlots[this.selected].type == 0) {
                    gear = role.getBagItem(this.bagSlots[this.selected].slotId);
                    gearFlag = true;
                }
                else {
                    pet = role.getEquip(this.bagSlots[this.selected].slotId);
                    gearFlag = false;
                }
            }
            else if (this.offerSlots[this.selected].type == 0) {
                gear = this.offerSlots[this.selected].item;
                gearFlag = true;
            }
            else {
                pet = this.offerSlots[this.selected].pet;
                gearFlag = false;
            }
            // The panel stays blank until the gear's selected flag or the pet's active flag is
            // set. update checks the same flag before asking the server for details.
            if (gearFlag) {
                if (gear != null && gear.selected) {
                	
                    this.game.drawItemInfoPanel(graphics, gear, true, this.scroll);
                }
            }
            else if (pet != null && pet.active) {
                this.game.drawPetInfoPanel(graphics, pet, true);
            }
            GameEngine.debugMessage = "TrdDw6#";
        }
		
        // Drawn last so it lies over any popup.
        if (this.messageShown) {
            drawMessageBox(graphics);
        }
        GameEngine.debugMessage = "TrdDw#";
    }

    private void drawMessageBox(final Graphics g) {
		g.setColor(136, 91, 15);
		g.drawRect(48, 96, 144, 80);
		g.setColor(16639406);
		g.fillRect(49, 97, 143, 79);
		g.setColor(0);
		// Text wraps to 136 pixels inside the 144x80 box.
		GraphicsHelper.drawWrappedText(g, this.message, 52, 100, 136, 0, 20);
	}

    /**
     * Outlines the top section with separators 29 pixels apart at y 78, 107 and 136. They run from
     * x 54 to 16 + 202 = 218, leaving the icon column undivided.
     */
    private void drawMyOfferBox(final Graphics g){
		final int x = 16;
		final int y = 49;
		final int w1 = 208;
		final int h1 = 111;
		final int w2 = 202;

		//Draw rectangle
		g.setColor(227, 184, 105);
		g.drawRect(x, y, w1, h1);

		//Draw lines
		final int lineX = 54;
		final int lineWidth = x + w2;
		final int lineGap = 29;

		int lineY = y + lineGap;
		g.drawLine(lineX, lineY, lineWidth, lineY);

		lineY += lineGap;
		g.drawLine(lineX, lineY, lineWidth, lineY);

		lineY += lineGap;
		g.drawLine(lineX, lineY, lineWidth, lineY);
		
	}

	/**
	 * Draws the partner's offered slots from offerSlots under the partner's name. Row i's frame is
	 * at y = 51 + 29*i, and its highlight shows only while the top section is selected. Icons and
	 * portraits load on first draw and are cached on the Gear or Pet, so later frames skip the
	 * lookup.
	 */
	private void drawMyOffers(final Graphics g) {

		g.setColor(140, 25, 115);
		//Draw the partner's name
		if (this.partnerName != null) {
			final int x = 16;
			final int y =  49 - GraphicsHelper.fontHeight();
			g.drawString(this.partnerName, x, y, 20);
			final int iconX = 0;
			final int iconY = 50;
			final int iconW = 35;
			final int iconH = 11;
			// The tag icon follows directly after the name text.
			final int iconDrawX = x + GraphicsHelper.stringWidth(this.partnerName);
			final int iconDrawY = 50 - 14;
			GraphicsHelper.drawImageRegion(g, this.iconSheet, iconX, iconY, iconW, iconH, iconDrawX, iconDrawY);
		}

		final int frameX = 22;
		final int frameY = 51;
		final int frameSize = 28;
		final int selectOffset = 1;

		final int leftX = 25;
		final int leftPetOffset = 3;
		final int componentY = 78;
		final int textX = 56;
		final int idxSpacing = 29;

		for (int i = 0; i < 3; i++) {
			int y = frameY + i * idxSpacing;
			//Draw slot frame
			GraphicsHelper.drawImageRegion(g, this.frameImage, 128, 0, frameSize, frameSize, frameX, y);
			if (!this.petSide && i == this.selected) {
				GraphicsHelper.drawImageRegion(g, this.selectImage, selectOffset, selectOffset, frameSize-2, frameSize-2,
					frameX + selectOffset, y + selectOffset);
			}
			if (offerSlots == null) { break; }
			// An empty slot keeps only its frame.
			if (offerSlots[i] == null) { continue; }
			//Draw gear
			if (offerSlots[i].type == 0) {
				Gear gear = offerSlots[i].item;
				if (gear == null) { continue; }

				//Load gear image if it's null
				if (gear.icon == null) {
					// A Gear built by setOffer has only its item id, so its template is fetched
					// here. If none is found the icon stays null and the lookup repeats next
					// frame.
					gear.template = ItemManager.getInstance().getItem(gear.itemId);
					if (gear.template != null) {
						gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
					}
				}
				//Draw Image
				if (gear.icon != null) {
					g.drawImage(gear.icon, leftX - 1, y + 2, 20);
				}
				
				//Draw gear count
				int number = 0;
				// A count of 1 is not drawn.
				if (offerSlots[i].count > 1) {
					number = offerSlots[i].count;
					final int numberX = leftX + 17;
					final int numberY = y;
					GameEngine.drawNumberRight(g, 0, numberX, numberY, number);
				}
				//Draw gear name
				g.setColor(0);
				if (gear.template != null && gear.template.iconName != null) {
					// The name sits a font height above 78 + 29*i; with a 12-pixel font, row 1
					// gives 78 + 29 - 12 = 95.
					int nameY = componentY + idxSpacing * i;
					nameY -= GraphicsHelper.fontHeight();
					g.drawString(gear.template.iconName, textX, nameY, 20);
				}
			}
			//Draw pet if not
			else {
				Pet pet = offerSlots[i].pet;
				if (pet == null) { continue; }

				//Load monster image if it's null
				if (pet.portrait == null) {
					// Uses the owner attached by setOffer; the portrait path is built from its
					// secondary id.
					int mpetId = pet.getOwner().getSecondaryId();
					pet.portrait = ImageManager.getInstance().getImage("/res/head/mhead" + mpetId + ".png");
				}
				//Draw monster image
				if (pet.portrait != null) {
					g.drawImage(pet.portrait, leftX, y + leftPetOffset, 20);
				}
				
				//Draw pet name
				if (pet.active) {
					if (pet.petName != null) {
						// Class above 0 takes its color from GameData.colors at index class-1;
						// class 0 keeps the current color.
						if (pet.getPclass() > 0) {
							g.setColor(GameData.colors[pet.getPclass() - 1]);
						}
						int nameY = componentY + idxSpacing * i;
						nameY -=  GraphicsHelper.fontHeight();
						g.drawString(pet.petName, textX, nameY, 20);
					}
					g.setColor(0);
				}
			}
		}
	}

	/**
	 * Top money row: money icon, a bordered box with myMoney, and at x 202 a ready marker. A set
	 * myConfirmed draws the 13x16 cut at (0,10); otherwise the 18x16 cut beside it.
	 */
	private void drawMyMoney(final Graphics g) {
		final int iconX = 0;
		final int iconY = 39;
		final int iconW = 23;
		final int iconH = 11;
		final int frameX = 22;
		final int frameY = 145;
		GraphicsHelper.drawImageRegion(g, this.iconSheet, iconX, iconY, iconW, iconH, frameX, frameY);
		
		final int valueBoxX = 48;
		final int valueBoxY = 145;
		final int valueBoxW = 66;
		final int valueBoxH = 12;
		GameScreen.drawBorder(g, valueBoxX, valueBoxY, valueBoxW, valueBoxH);
		
		final int digitX = valueBoxX + 2;
		final int digitY = valueBoxY + 1;
		//Draw number
		GameEngine.drawNumberRight(g, 0, digitX, digitY, this.myMoney);

		final int statusX = 202;
		final int statusY = 140;
		if (this.myConfirmed) {
			final int offsetY = 10;
			final int imageW = 13;
			final int imageH = 16;
			GraphicsHelper.drawImageRegion(g, this.iconSheet, iconX, offsetY, imageW, imageH, statusX, statusY);
		} else {
			final int offsetX = 13;
			final int offsetY = 10;
			final int imageW = 18;
			final int imageH = 16;
			GraphicsHelper.drawImageRegion(g, this.iconSheet, offsetX, offsetY, imageW, imageH, statusX, statusY);
		}
	}

	private void drawHeader(final Graphics g){
		final int src_x = 0;
		final int src_y = 26;
		final int src_w = 48;
		final int src_h = 13;
		final int dest_x = 96;
		final int dest_y = 4;
		// Title region 48x13 from the sheet, placed at (96, 4) in the top frame.
		GraphicsHelper.drawImageRegion(g, this.iconSheet, src_x, src_y, src_w, src_h, dest_x, dest_y);
	}

	/**
	 * Same outline as the top box moved down to y 184, so the separators fall at 213, 242 and 271.
	 */
	private void drawOtherOfferBox(final Graphics g){
		final int shapeX = 16;
		final int shapeY = 184;
		final int shapeW = 208;
		final int shapeH = 111;
		final int shapeW2 = 202;

		//Draw rectangle
		g.setColor(227, 184, 105);
		g.drawRect(shapeX, shapeY, shapeW, shapeH);

		//Draw lines
		final int lineX = 54;
		final int lineGap = 29;
		final int lineY = shapeY + lineGap;
		final int lineWidth = shapeX + shapeW2;

		g.drawLine(lineX, lineY, lineWidth, lineY);
		g.drawLine(lineX, lineY + lineGap, lineWidth, lineY + lineGap);
		g.drawLine(lineX, lineY + 2 * lineGap, lineWidth, lineY + 2 * lineGap);
	}
	
	/**
	 * Draws the bottom section from bagSlots. Each slot holds only an id, so the Gear or Pet is
	 * fetched from the player's Role on every frame. A slot whose item or pet is no longer found
	 * is skipped.
	 */
	private void drawOtherOffers(final Graphics g) {

		final int frameX = 22;
		final int frameY = 186;
		final int frameSize = 28;

		final int imageX = 25;
		final int imageY = 213;
		final int imageOffset = 3;
		final int itemSpacing = 29;

		int currentY = frameY;

		// Draw label
		g.setColor(0);
		// Section label cut from the sheet, drawn just above the box.
		GraphicsHelper.drawImageRegion(g, this.iconSheet, 0, 61, 58, 11, 16, 172);

		// Draw each of items/pets of your side
		final Role role = GameEngine.getGameData();

		for (int i = 0; i < 3; i++, currentY += 29) {
			//Draw each item frame
			GraphicsHelper.drawImageRegion(g, this.frameImage, 128, 0, frameSize, frameSize, frameX, currentY);
			// Highlighted only while the bottom section is selected, so at most one slot in the
			// two sections shows the marker.
			if (this.petSide && i == this.selected) {
				GraphicsHelper.drawImageRegion(g, this.selectImage, 1, 1, frameSize-2, frameSize-2, frameX + 1,
					currentY + 1);
			}
			if (bagSlots == null) { break; }
			if (bagSlots[i] == null) { continue; }
			//Draw each of the item
			if (bagSlots[i].type == 0) {
				Gear gear = role.getBagItem(bagSlots[i].slotId);
				if (gear == null) { continue; }

				//Load Gear's image
				if (gear.icon == null) {
					// Template and icon are looked up once and cached on the gear.
					gear.template = ItemManager.getInstance().getItem(gear.itemId);
					gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
				}
				//Draw the image
				if (gear.icon != null) {
					g.drawImage(gear.icon, imageX - 1, currentY + 2, 20);
				}
				
				//Draw counts
				int number = 0;
				if (bagSlots[i].count > 1) {
					number = bagSlots[i].count;
					final int numX = 42;
					final int numY = currentY;

					GameEngine.drawNumberRight(g, 0, numX, numY, number);
				}
				
				//Draw gear's name
				g.setColor(0);
				if (gear.template != null && gear.template.iconName != null) {
					int nameY = imageY - GraphicsHelper.fontHeight() + itemSpacing * i;
					int nameX = 56;
					g.drawString(gear.template.iconName, nameX, nameY, 20);
				}
			}
			//If not, draw pet
			else {
				Pet pet = role.getEquip(bagSlots[i].slotId);
				if (pet == null) { continue; }

				//Load Pet's image
				if (pet.portrait == null) {
					// The portrait loads only when a monster with that pet id is found; otherwise
					// the load repeats next frame.
					AttributeSet owner = this.game.findMonsterById(pet.petId);
					if (owner != null) {
						pet.portrait = ImageManager.getInstance().getImage("/res/head/mhead" + owner.getSecondaryId() + ".png");
					}
				}
				//Draw Pet's image
				if (pet.portrait != null) {
					g.drawImage(pet.portrait, imageX, currentY + imageOffset, 20);
				}
				
				//Draw Pet's (nick)name
				g.setColor(0);
				// Own pet names are drawn whether or not the pet is active.
				if (pet.petName != null) {
					if (pet.getPclass() > 0) {
						g.setColor(GameData.colors[pet.getPclass() - 1]);
					}
					int nameY = imageY - GraphicsHelper.fontHeight() + itemSpacing * i;
					int nameX = 56;
					g.drawString(pet.petName, nameX, nameY, 20);
				}
			}
		}
	}

	/**
	 * Bottom money row: otherMoney, the keypad amount, and the ready marker from otherConfirmed.
	 * The 64x10 highlight appears only when the bottom money row is selected.
	 */
	private void drawOtherMoney(final Graphics g){

		final int frameX = 22;
		final int frameY = 280;
		final int iconX = 0;
		final int iconY = 39;
		final int iconW = 23;
		final int iconH = 11;
		GraphicsHelper.drawImageRegion(g, this.iconSheet, iconX, iconY, iconW, iconH, frameX, frameY);
		
		final int modeX = 48;
		final int modeY = 280;
		final int modeW = 66;
		final int modeH = 12;
		GameScreen.drawBorder(g, modeX, modeY, modeW, modeH);
		
		final int modeIconX = 0;
		final int modeIconY = 0;
		final int modeIconW = 64;
		final int modeIconH = 10;
		final int position = 1;
		final int modeIconDestX = modeX + position;
		final int modeIconDestY = modeY + position;

		if (this.petSide && this.selected == 3) {
			GraphicsHelper.drawImageRegion(g, this.iconSheet, modeIconX, modeIconY, modeIconW, modeIconH, modeIconDestX,
				modeIconDestY);
		}
		
		final int digitY = 281;
		// Draw money
		GameEngine.drawNumberRight(g, 0, 50, digitY, this.otherMoney);
		
		final int readyX = 202;
		final int readyY = 276;
		if (this.otherConfirmed) {
			final int readyIconX = 0;
			final int readyIconY = 10;
			final int readyIconW = 13;
			final int readyIconH = 16;
			GraphicsHelper.drawImageRegion(g, this.iconSheet, readyIconX, readyIconY, readyIconW, readyIconH, readyX, readyY);
		} else {
			final int readyIconX = 13;
			final int readyIconY = 10;
			final int readyIconW = 18;
			final int readyIconH = 16;
			GraphicsHelper.drawImageRegion(g, this.iconSheet, readyIconX, readyIconY, readyIconW, readyIconH, readyX, readyY);
		}
	}

	/**
	 * Pops up beside the selected slot. An empty bottom slot gets two entries, where cursor 0
	 * opens the item chooser and 1 the pet picker. A filled bottom slot or any top slot gets one
	 * entry. The top edge is 186 or 51 plus 29*selected, the same bases as update's mode 3 hit
	 * boxes.
	 */
	private void drawActionMenu(final Graphics g) {

		String[] labels = new String[2];
		int top;
		int count;

		if (this.petSide) {
			top = 186 + this.selected * 29;
			if (this.bagSlots[this.selected] != null) {
				count = 1;
				labels[0] = "信息";
			} else {
				count = 2;
				labels[0] = "物品";
				labels[1] = "宠物";
			}
		} else {
			top = 51 + this.selected * 29;
			count = 1;
			labels[0] = "信息";
		}
		final int left = 51;
		final int fontH = GraphicsHelper.fontHeight() + 1;
		final int height = count * fontH + 1;

		final int textWidth = GraphicsHelper.stringWidth(labels[0]);
		int width = textWidth + 2;
		// Width is at least 34, the width update uses for tap boxes, and grows only with the first
		// label.
		if (width < 34) {
			width = 34;
		}
		final int w = width;

		final int bdrColor = 136;
		g.setColor(bdrColor, 103, 49);
		g.drawRect(left, top, w, height);
		
		g.setColor(16639406);
		g.fillRect(left + 1, top + 1, w - 1, height - 1);
		
		final int selBg = 216;
		g.setColor(selBg, 146, 9);
		// Cursor row highlight, fontH tall, starting one pixel inside the border.
		g.fillRect(left + 1, top + 1 + this.cursor * fontH, w - 1, fontH);
		
		final int txtColor = 0;
		g.setColor(txtColor);
		final int textX = left + (w - textWidth) / 2;
		final int txtY = top + 2;
		//Draw labels
		int indent = 0;
		for (int i = 0; i < count; ++i){
			g.drawString(labels[i], textX, txtY + indent, 20);
			indent += fontH;
		}
	}


    /**
     * Handles one frame of input for the current mode. It returns true only right after a trade
     * cancel has been sent, false in every other case. A shown message box is handled first and
     * consumes the frame.
     */
    public final boolean update() {
        //Deal with message box
        if (this.messageShown) {
            // A tap or flag 131072, 65536 or 262144 closes the box; the frame is spent either way.
            if (GameScreen.isScreenTapped() 
                || GameEngine.hasFlag(131072) 
                || GameEngine.hasFlag(65536)) {
                this.messageShown = false;
            } else if (GameEngine.hasFlag(262144)) {
                this.messageShown = false;
            }
            return false;
        }

        if (this.mode == 0) {
            GameScreen.instance.checkBottomButton();
            
			final int y1 = 51;
			final int y2 = 186;
            boolean b = false;
            // Tap test over the six slot frames. i 0-2 are top rows at 51 + 29*i; i 3-5 are bottom
            // rows at 186 + 29*(i-3). Tapping the already selected slot sets b, which later acts
            // as activation; any other slot becomes the selection. With petSide true and selected
            // 1, a tap at i = 4 gives 4 - 3 = 1, so b is set.
            for (int i = 0; i < 6; ++i) {
                final int n = (i < 3) ? y1 : y2;
                if (GameScreen.isPointerIn(22, n + 29 * (i % 3), 27, 27, false)) {
                    if (this.selected == i - (this.petSide ? 3 : 0)) {
                        b = true;
                    }
                    else {
                        this.selected = i % 3;
                        if (i < 3) {
                            this.petSide = false;
                        }
                        else {
                            this.petSide = true;
                        }
                    }
                }
            }
            // The first tap on the top money row selects it; a second tap sets b.
            if (GameScreen.isPointerIn(36 + 12, 145, 65, 11, false)) {
                if (!this.petSide && this.selected == 3) {
                    b = true;
                }
                else {
                    this.petSide = false;
                    this.selected = 3;
                }
            }
            // Same as above for the bottom money row.
            if (GameScreen.isPointerIn(48, 280, 65, 11, false)) {
                if (this.petSide && this.selected == 3) {
                    b = true;
                }
                else {
                    this.petSide = true;
                    this.selected = 3;
                }
            }
            // The first 131072 sends a confirm and sets otherConfirmed; once that is set, the same
            // flag opens the mode 2 menu instead.
            if (GameEngine.hasFlag(131072) && this.otherConfirmed) {
                this.mode = 2;
                this.cursor = 0;
            }
            else if (GameEngine.hasFlag(131072)) {
                this.otherConfirmed = true;
                GameEngine.sendTradeConfirm();
            }
            else if (GameEngine.hasFlag(262144)) {
                GameEngine.sendTradeCancel();
                return true;
            }
            else if (!b && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(4096)) {
                    if (this.petSide) {
                        if (this.selected > 0) {
                            --this.selected;
                        }
                        else {
                            this.petSide = false;
                            this.selected = 2;
                        }
                    }
                    else if (this.selected > 0) {
                        --this.selected;
                    }
                }
                else if (GameEngine.hasFlag(32768)) {
                    if (this.petSide) {
                        if (this.selected < 3) {
                            ++this.selected;
                        }
                    }
                    else if (this.selected < 2) {
                        ++this.selected;
                    }
                    else {
                        this.petSide = true;
                        this.selected = 0;
                    }
                }
            }
            else {
                // Activation by b or flag 65536. The bottom money row opens the keypad; an empty
                // bottom slot or a filled top slot opens the action popup. A filled bottom slot or
                // an empty top slot changes nothing here.
                if (this.petSide) {
                    if (this.selected == 3) {
                        this.mode = 1;
                        if (this.moneyPad == null) {
                            this.moneyPad = new NumberKeypad(this.game);
                        }
                        // Refreshed on every open so the cap follows the silver held now.
                        this.moneyPad.setMaxValue(GameEngine.getGameData().getSilver());
                    }
                    else if (this.bagSlots[this.selected] == null) {
                        this.mode = 3;
                        this.cursor = 0;
                    }
                }
                else if (this.selected < 3 && this.offerSlots[this.selected] != null) {
                    this.mode = 3;
                    this.cursor = 0;
                }
            }
        }
        else if (this.mode == 1) {
            // Matches the two labels on the dialog's bottom bar at y 268.
            GameScreen.instance.checkButtonPair(48, 268, 37, 20, 155);
            if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                final int value = this.moneyPad.getValue();
                // Sent only on change, so accepting the same amount again sends nothing.
                if (value != this.otherMoney) {
                    this.otherMoney = value;
                    GameEngine.sendTradeMoney(this.otherMoney);
                }
                this.mode = 0;
            }
            else if (GameEngine.hasFlag(262144)) {
                this.mode = 0;
            }
            else {
                this.moneyPad.handleKeypadInput();
            }
        }
        else if (this.mode == 2) {
            // Cursor 0 moves selection to the top section, 1 sends another confirm, 2 sends
            // complete, and 3 cancels and returns true. All other choices fall back to the grid.
            if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                if (this.cursor == 0) {
                    this.petSide = false;
                }
                else if (this.cursor == 1) {
                    this.otherConfirmed = true;
                    GameEngine.sendTradeConfirm();
                }
                else if (this.cursor == 2) {
                    GameEngine.sendTradeComplete();
                }
                else if (this.cursor == 3) { 
                    GameEngine.sendTradeCancel();
                    return true; 
                }
                this.mode = 0;
            }
            else if (GameEngine.hasFlag(262144)) {
                this.mode = 0;
            }
            else if (GameEngine.hasFlag(4096)) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            else if (GameEngine.hasFlag(32768) && this.cursor < 3) {
                ++this.cursor;
            }
        }
        else if (this.mode == 3) {
            // 0: entry tapped, 1: tapped outside the menu, -1: no tap or the cursor was moved
            int tapResult = -1;

            // Boxes are 34x19 at x 51, the second 19 pixels below the first. On the bottom side,
            // tapping a row not under the cursor only moves the cursor, and tapping the cursor's
            // row activates it. On the top side, the single row activates at once.
            if (GameScreen.isScreenTapped()) {
                tapResult = 1;
                if (!petSide) {
                    if(GameScreen.isPointerIn(51, 51 + selected*29, 34,19, false)) {
                        tapResult = 0;
                    }
                }
                else if (GameScreen.isPointerIn(51, 186 + 29*selected, 34, 19, false)) {
                    if (cursor == 0) { tapResult = 0; } else { cursor = 0; tapResult = -1; }
                }
                else if(GameScreen.isPointerIn(51, 205 + 29*selected ,34, 19, false)){
                    if (cursor == 1) { tapResult = 0; } else { cursor = 1; tapResult = -1; }
                }
            }

            if ( tapResult == 0 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                if (this.petSide) {
                    // Empty bottom slot: cursor 0 builds a new item chooser, cursor 1 opens the
                    // pet picker set to storage type 2.
                    if (this.bagSlots[this.selected] == null) {
                        if (this.cursor == 0) {
                            this.mode = 4;
                            this.chooser = new ItemPanel(this.game, 1, true);
                        }
                        else {
                            this.mode = 5;
                            if (this.petPicker == null) {
                                this.petPicker = new PetScreen(this.game);
                            }
                            this.petPicker.setStorageType(2);
                        }
                    }
                    else if (this.cursor == 0) {
                        final Role data = GameEngine.getGameData();
                        // Requests bag item details only while the item's selected flag is clear;
                        // mode 6 shows nothing until it is set.
                        if (!(data.getBagItem(this.bagSlots[this.selected].slotId)).selected) {
                            GameEngine.sendBagItemDetail(this.bagSlots[this.selected].slotId);
                        }
                        this.mode = 6;
                    }
                }
                else if (this.cursor == 0) {
                    // Partner slot: asks for item or pet details only when they have not arrived
                    // yet, then opens the panel.
                    if (this.offerSlots[this.selected].type == 0) {
                        if (!this.offerSlots[this.selected].item.selected) {
                            GameEngine.sendTradeItemDetail(this.partnerId, this.offerSlots[this.selected].slotId);
                        }
                    }
                    else {
                        final Pet pet = this.offerSlots[this.selected].pet;
                        if (!pet.active) {
                            GameEngine.sendPetDetail(this.partnerId, this.offerSlots[this.selected].slotId);
                        }
                    }
                    this.mode = 6;
                }
            }
            else if (tapResult == 1 || GameEngine.hasFlag(262144)) {
                this.mode = 0;
            }
            else if (GameEngine.hasFlag(4096)) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            else if (GameEngine.hasFlag(32768) && this.cursor <= 0) {
                ++this.cursor;
            }
        }
        else if (this.mode == 4) {
            // When the chooser finishes with a bag slot, the item is refused with a message if
            // isLocked() or its locked field is set, or if the slot lies outside usable bag space.
            // Otherwise it fills the selected bottom slot and is sent. The mode returns to 0
            // either way.
            if (this.chooser.update()) {
                final int pendingSlot = this.chooser.getPendingSlot();
                if (pendingSlot >= 0) {
                    final Role data = GameEngine.getGameData();
                    final Gear bagItem = data.getBagItem(pendingSlot);
                    if (bagItem.isLocked()) {
                        this.showMessage("\u8be5\u7269\u54c1\u5df2\u7ed1\u5b9a\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002");
                    }
                    else if (bagItem.locked) {
                        this.showMessage("\u8be5\u7269\u54c1\u5df2\u52a0\u9501\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002");
                    }
                    else if (pendingSlot < 36 + data.packageTier * 18 + data.bagBonus && (pendingSlot < 36 + data.packageTier * 18 || pendingSlot >= 36 + data.packageTier * 18 + data.bagBonus || data.expiryA >= 0)) {
                        this.setBagSlot(0, pendingSlot, this.chooser.getPendingCount());
                    }
                    else {
                        this.showMessage("\u884c\u56ca\u683c\u5931\u6548\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002");
                    }
                }
                this.mode = 0;
            }
        }
        else if (this.mode == 5) {
            // A pet that is not free is refused with a message; a free one fills the selected
            // bottom slot with count 1. The picker is dropped, so the next open builds a new one.
            if (this.petPicker.handleInput()) {
                this.mode = 0;
                final int selectedPetId = PetScreen.getSelectedPetId();
                if (selectedPetId >= 0) {
                    final Pet equip = GameEngine.getGameData().getEquip(selectedPetId);
                    if (!equip.isFree()) {
                        this.showMessage("\u8be5\u5ba0\u7269\u5df2\u7ed1\u5b9a\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002");
                    }
                    else {
                        this.setBagSlot(1, selectedPetId, 1);
                    }
                }
                this.petPicker = null;
            }
        }
        else if (this.mode == 6) {
            // Any close input returns to the grid; 4096 and 32768 move the item panel's scroll.
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                this.mode = 0;
            }
            else if (GameEngine.hasFlag(262144)) {
                this.mode = 0;
            }
            else if (GameEngine.hasFlag(4096)) {
                if (this.scroll > 0) {
                    --this.scroll;
                }
            }
            else if (GameEngine.hasFlag(32768) && !this.game.isOverflowed()) {
                ++this.scroll;
            }
        }
        return false;
    }

    /**
     * Only setter of myConfirmed, which turns on the top section's ready marker.
     */
    public final void setMyReady() {
        myConfirmed = true;
    }

    /**
     * Writes bottom slot 'selected' and always reports it with sendRequestPair, even when slotId
     * -1 clears it. slotId is narrowed to a byte and count to a short.
     */
    private void setBagSlot( final int type, final int slotId, final int count) {
        if (slotId == -1) {
            this.bagSlots[this.selected] = null;
        }
        else {
            if (this.bagSlots[this.selected] == null) {
                this.bagSlots[this.selected] = new TradeSlot();
            }
            this.bagSlots[this.selected].type = (byte)type;
            this.bagSlots[this.selected].slotId = (byte)slotId;
            this.bagSlots[this.selected].count = (short)count;
        }
        GameEngine.sendRequestPair(this.selected, type, slotId, count);
    }

    /**
     * Returns the Gear of the first top slot holding an item with slot id n, or null. n is
     * compared with the byte stored by setOffer.
     */
    public final Gear findOfferedItem( final int n) {
        for (int i = 0; i < 3; ++i) {
            if (this.offerSlots[i] != null && this.offerSlots[i].type == 0 && this.offerSlots[i].slotId == n) {
                return this.offerSlots[i].item;
            }
        }
        return null;
    }

    /**
     * Returns the Pet of the first top slot holding a pet with slot id n, or null.
     */
    public final Pet findOfferedPet( final int n) {
        for (int i = 0; i < 3; ++i) {
            if (this.offerSlots[i] != null && this.offerSlots[i].type == 1 && this.offerSlots[i].slotId == n) {
                return this.offerSlots[i].pet;
            }
        }
        return null;
    }
}
