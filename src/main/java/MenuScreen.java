/*
 * Drives a multi-state menu system, where the state number picks the content, the key handling and
 * the painting. update() runs the timed splash states 30 and 31. handleKey() first moves the list
 * selection, then turns text pages, then acts on the current state, usually by calling
 * enterState(). enterState() clears the banner, the soft-key labels and the text pages, then loads
 * the content for the new state through setItems() or setTextLayout(). paintScreen() draws the
 * saved background, the frame, any state-specific content, the current text page and the item
 * list. The static list fields are shared, so setItems() must run before paintItems() or
 * moveSelection() can use them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold per-screen text and labels. The static item-list fields below belong to the
 * class as a whole and are filled only by setItems().
 */
final public class MenuScreen extends BaseScreen {

// ── State ────────────────────────────────────────────────────────
	private int state;
	
	/** Shop cursor position (0-6) */
	public static int cursor = 0;
	/** Wrapped text pages [page][line]*/
	private byte[][][] textBlocks = new byte[1][][];
	/** Text page count, current page and arrow positions */
	private int pageCount = 1, pageIndex = 0, arrowUpY = 0, arrowDownY = 0;
	/**
	 * Set together by setTextLayout() and read by paintScreen() each time it draws the current
	 * text page.
	 */
	private int textX = 0, textY = 0, textAnchor = 0, textSpacing = 0, textFont = 0, textColor = 0;
	/**
	 * Stamped when the main menu is reached from states 31 or 44. State 32 compares it with 450 ms
	 * to decide whether an early confirm is ignored.
	 */
	private long lastInputTime;
	/**
	 * Set by enterState(31) and by confirming state 44. In state 32 the first confirm inside 450
	 * ms only clears it, so the press after it acts.
	 */
	static boolean inputLocked = false;
	/**
	 * Selects which of the two layouts paintBackground() draws. It is set by state 40 and by
	 * onShow(40), and cleared when state 44 is confirmed.
	 */
	private boolean altBackground = false;
	/**
	 * selectionData caches the wrapped shop description for the cursor item and is dropped on
	 * every key. topBanner is the title passed to paintFrame().
	 */
	private byte[] selectionData = null, topBanner = null;
	/**
	 * Passed to paintFrame(); a null label is simply not drawn.
	 */
	private byte[] leftSoftKeyImage = null, rightSoftKeyImage = null;
	/**
	 * selectionHeight and selectionTop are measured on entering states 3 or 49. iconY is placed on
	 * entering state 35.
	 */
	private int selectionHeight = 0, selectionTop = 0, iconY;

// ── Dependencies ─────────────────────────────────────────────────
	protected GameCanvas host = null;
	/** Whether the saved background must be drawn for the current screen */
	private boolean needsRedraw = false;

// ── Splash timing ────────────────────────────────────────────────
	private long holdStartTime = -1;
	/** State that was active when the last key was handled */
	private int previousState = -1;
	// ── ITEM LIST MODE FIELDS ──────────────────────────────────────────
	private static int layoutMode;
	/**
	 * Index of the highlighted row in layouts 0 to 2, and the page index in the slide-show layouts
	 * 3 and 4.
	 */
	public static int selectedIndex = 1;
	/**
	 * Set to true at the start of each paintItems() call so that paintItem() draws the highlight
	 * box at most once per frame.
	 */
	protected static boolean highlightPending = true;
	/**
	 * itemX is the left edge of the highlight. listY is the running row position during a paint
	 * and is reset to listStartY afterwards.
	 */
	private static int itemX, listY;
	/**
	 * Top of the list, from computeLayout(). Several states read it after setItems() to center
	 * their prompt text between the top bar and the list.
	 */
	static int listStartY;
	/**
	 * Read once when the class is initialized; the instance methods fetch AppContext.app.resources
	 * on each call instead.
	 */
	private static Resources resources = AppContext.app.resources;
	/**
	 * True after setItems() and on each key in state 23. While it is false, moveSelection()
	 * returns -1 and paintScreen() skips the list, so text-only states clear it.
	 */
	public static boolean itemsDirty = false;
	private static int itemTextX;
	/**
	 * Rows shown at once: the smaller of the visible argument and the item count.
	 */
	private static int visibleItems = 5;
	private static int itemFont = 0, itemColor = 0, itemSpacing = 3;
	/**
	 * Count of checkbox rows found by computeMaxWidth() in layout 2. State 2 compares the
	 * confirmed row with it.
	 */
	public static int selectableCount = 0;
	/**
	 * Item strings. In layout 2 an item whose byte 0 is 1 carries a checkbox, and its byte 1 is 2
	 * for checked or 3 for unchecked.
	 */
	private static byte[][] itemTexts;
	/**
	 * Layout 3 stores one wrapped item per page. Layout 4 stores label/value pairs, up to twice
	 * visibleItems entries per page.
	 */
	static byte[][][] itemImages; // [page][local_index]
	private static int listCenterY;
	private static int itemWidth;

	// ── Constructor ──────────────────────────────────────────────────
	MenuScreen(GameCanvas host,int state) {
    	this.enabled=true;
		this.host = host;
		// Only the state number is stored here; no content is loaded until onShow() or a key calls
		// enterState().
		this.state=state;
	}

	// ── Update (called every frame from main loop) ──────────────────
	@Override protected void update(long elapsed) {
		// 3 second splash
		if (this.state == 30 || (state == 31) ){
			// -1 means the hold timer has not started. The first update in state 30 or 31 stamps
			// the time, and the switch happens only after more than 3000 ms from that stamp.
			if (holdStartTime == -1)
				holdStartTime = System.currentTimeMillis();
			else if (System.currentTimeMillis() - holdStartTime > 3000) {
				// Reset so that the next splash state starts its own timer.
				holdStartTime = -1;
				if (this.state == 30) {
					// Image set 0 is loaded before the menu background is painted into backBuffer,
					// which paintScreen() copies whenever needsRedraw is set.
					GameCanvas.loadImages(0);
					paintBackground(GameCanvas.backBuffer.getGraphics());
					Resources res = AppContext.app.resources;
				    // With several language entries, save byte 0 holds the chosen one and -1 sends
				    // the player to the language list 33. With a single entry, entry 0 is selected
				    // and the list is skipped.
				    if (res.getEntries().length > 1)
				    {
				    	int n=GameState.getSaveByte(0);
				    	// no language selected yet
				    	if(n==-1)	goToState(33); 
				    	else{
				    		res.select(n);
				    		goToState(34);
				    	}	
				    }else {
				    	res.select(0);
				    	goToState(34);
						}
		    		// After state 30 ends, its splash image is dropped and a collection is
		    		// requested.
		    		GameCanvas.oberonImage = null;
		    		System.gc();
		    	} 
		    	else if (this.state==31) {
		    		// Uses the same steps as the key path for state 31 in handleKey(), minus the
		    		// input timestamp.
		    		GameCanvas.splashImage = null;
		    		System.gc();
		    		GameCanvas.loadImages(1);
		    		goToState(32);
		    	}
			}
		}
	}


	// ── Paint (called every frame from main loop) ───────────────────
	@Override protected void paintScreen(Graphics graphics) {
		// draw saved background buffer if available
		if (this.state != 30 && this.state != 31 ) {
			// The buffer is copied only when needsRedraw is set: by a key, by enterState() or by a
			// hide. It is cleared at the end of each paint, so frames without changes draw over
			// the last one. Anchor 20 is TOP|LEFT.
			if (needsRedraw)
				graphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
			// Every non-splash state gets the top bar, the bottom bar and the soft-key labels.
			paintFrame(graphics, topBanner,leftSoftKeyImage, rightSoftKeyImage);
		}
		Resources res = AppContext.app.resources;
		switch (this.state) {
			case 35:{// Intro text
				// Anchor 17 is TOP|HCENTER, so the icon is centered on x 160 at the iconY computed
				// when state 35 was entered.
				graphics.drawImage(GameCanvas.isolaImage,160,iconY,17);
			}break;
		
		case 3://new game shop
		case 49://new game shop for tutorial 
			// paintSelection() draws the panel and also clears itemsDirty, so the shop never shows
			// the item list.
			paintSelection(graphics);
			itemsDirty=false;
			// Check each power-up availability
				int y0 = (240- GameState.tankHeight[5] - GameState.spriteHeight[7]), boxY, x = 4+GameState.spriteWidth[7];
				boxY = y0 + ((GameState.spriteHeight[7]>> 1) -6);
				
				res.setFont(0);
				res.setColor(0);
				
				for (int i = 0; i < 7; ++i) {
					// Save bytes 5 to 11 hold one flag per shop slot. A value of 1 shows the full
					// details and the second mark sprite.
					int price0,d=GameState.getSaveByte(5+i);
				    if(i==cursor){
				    	int y=selectionTop + 88 - 7;
				    	if(d==1) {
				    		// Fields are read from this packed value by shifting: bits 8 to 15
				    		// pick the fish frame, bits 16 to 23 the decor frame, bits 24 to 39
				    		// the two description arguments, and 12 bits from bit 40 the second
				    		// text.
				    		long price=GameState.bundleCodes[i];
				    		// price of power-up
							price0=(int)(price>>8)&0xFF;
							int n=(int)(price>>16)&0xFF;
							// The decor frame is centered in a 39 px tall slot: a frame 25 px high
							// is offset by (39-25)>>1 = 7.
							GameCanvas.finsSheet.draw(graphics, GameState.decorX[n] + 32, GameState.decorY[n], 147, selectionTop + 22 + ((39 - GameState.decorHeight[n]) >> 1), 32, GameState.decorHeight[n]);
							GameCanvas.fishSheet.draw(graphics, 50+GameState.fishX[price0], GameState.fishY[2][price0], 138, selectionTop +22+GameState.fishOffset[price0], 50, GameState.fishHeight[2][price0]);
							// description
							if (selectionData == null) {
								// The order of the two arguments swaps with Resources.reversed.
								// enterState() uses the same order, so the measured heights match
								// what is drawn here.
								if (Resources.reversed)
									 selectionData = res.loadWrapped((int) (price>>32)&0xFF, (int) (price>>24&0xFF), (byte) 5);
								else selectionData = res.loadWrapped((int) (price>>24&0xFF) , (int) (price>>32)&0xFF, (byte) 5);
							}
							// Wrapped to 296 px, the same width as the outer rectangle of the
							// panel.
							byte[][] selectionLines = res.wrap(selectionData, 296, 0);
							res.drawLines(graphics, selectionLines, 160, y + 3, 17, 0);
							res.setFont(1);
							if(textBlocks[0]==null) textBlocks[0]= res.wrap((int) (price>>40)&0xFFF,270, 1);
							// The second block starts below the first, at its line count times the
							// font-0 row height plus 2 px.
							res.drawLines(graphics,textBlocks[0],160,y+(selectionLines.length*res.getRowHeight(0))+2, 17, 0);
						}
				    	else {
				    		// Slots whose flag is not 1 show a fixed sprite and text entry 292,
				    		// centered (anchor 3 is HCENTER|VCENTER) in the panel.
				    		GameCanvas.assetsSheet.draw(graphics, 36, 81, 141, selectionTop +(22-1), 38, 52);
						res.drawText(graphics, 292, 160, y-2+(this.selectionHeight>>1),3);
				    		}
				    	graphics.setColor(16701696);
				    	// Outlines the cursor's slot in the bar, inset by 3 px from the mark.
				    	graphics.drawRect(x-3, boxY+1, 25, GameState.spriteHeight[7]-3);
				    }
					// mark for not bought / bought
					if (d==0)GameCanvas.assetsSheet.draw(graphics, 74, 109, x, boxY,  20, 12);
					else GameCanvas.assetsSheet.draw(graphics, 74, 121, x,  boxY,   20, 12);
					// Slots are 44 px apart, so slot i sits at 4 + spriteWidth[7] + 44*i, and slot
					// 6 sits 264 px after slot 0.
					x += 44;
				}
			break;
		case 30:{
			//draw splash
			graphics.drawImage(GameCanvas.oberonImage, 0, 0, 20);
    		break;
    	}
		case 31:
			{
				// The second splash image is drawn only on frames where needsRedraw is set.
				if(needsRedraw)graphics.drawImage(GameCanvas.splashImage, 0, 0, 20);
				break;
			}
		default:	break;
		}
		// Paged text is drawn for every state that has a page, except the shop states. The up
		// arrow shows when an earlier page exists and the down arrow when a later one does, both
		// at x 156.
		if(textBlocks[0]!=null&&this.state!=3&&this.state!=49){
			res.setFont(textFont);
			res.setColor(textColor);
			// up arrow
	 	     if (pageIndex > 0)GameCanvas.assetsSheet.draw(graphics, 81, 0, 156, arrowUpY, 9, 7);
	 	     // text lines
	 	     res.drawLines(graphics,textBlocks[pageIndex],textX,textY,textAnchor,textSpacing);
	 		//down arrow
	 	     if (pageIndex < pageCount - 1) {
					GameCanvas.assetsSheet.draw(graphics, 56, 0, 156, arrowDownY, 9, 7);
	 	     }
	 	     }
		// Drawn after the text, so the list paints on top of it.
		if(itemsDirty&&this.state!=3&&this.state!=49) paintItems(graphics);
		// Clearing the flag limits the background copy to the frame after a change.
		needsRedraw=false;
		}
	protected void handleKey(int keyCode)  {
		// Every key forces a background repaint and drops the cached shop description, so the next
		// frame reloads it for the new cursor.
		needsRedraw=true;
                    selectionData=null;
      int selected;
		GameCanvas host = this.host;
		final Resources res = AppContext.app.resources;
		final int gameAction = GameCanvas.lastGameAction;
		// Runs before the state switch, so UP or DOWN has already moved selectedIndex, and the
		// cases below act on the new row. It gives -1 while no list is active.
		selected=moveSelection(gameAction);
		   // Saved before any transition. The toggle states 20, 21, 45 and 46 return to it, and
		   // state 32 checks whether it came from 44.
		   previousState = this.state;
		// --- NAVIGATION (UP/DOWN) FOR ALL MENUS ---
		   if (this.pageCount > 1) {
			// text lines page navigation
				if(gameAction== Canvas.UP &&this.pageIndex> 0){
		        	 // Uses the same UP and DOWN keys as the list, so a screen with both a list
		        	 // and multi-page text moves both together.
		        	 this.pageIndex--;
		        }
		        else if(gameAction== Canvas.DOWN &&this.pageIndex< this.pageCount-1){
		             this.pageIndex++;
		        }
			}
		switch (this.state) {
		case 1: {// payment alert
			// Key -6 writes 0 to save byte 3. That removes entry 0x01 from the main menu and makes
			// later entries of state 1 go straight to the intro. The counters are then reset and
			// saved before the intro opens.
			if (keyCode == -6) {
				GameState.setSaveByte(0, 3);
				GameState.resetCounters();
				GameState.saveGame();
				goToState(35);
			}
			else if (keyCode == -7)enterState(32, resolveState(0));
		}break;
		case 2: {// options menu   
			// Keys other than -6 and FIRE only matter when they are -7, which goes back to the
			// main menu at level resolveState(0).
			if (keyCode != -6&&gameAction != Canvas.FIRE){
				if (keyCode == -7)enterState(32, resolveState(0));
			}
			else {
				// Rows with an index at or above the checkbox count get selectItem(1, ...) before
				// the jump.
				if (selected>selectableCount-1 )
					selectItem(1, selected);
				// Row 0 leads to state 20 (sound toggle), row 1 to 21 (music), row 2 to 22 (level
				// list) and row 3 to 23 (language list).
				goToState(2 + 18+selected);
			}
		}break;
		case 3://power ups in new game 
		case 49://power ups in new game tutorial 
		// Drops the cached second text so it is re-wrapped for the new cursor slot.
		this.textBlocks[0]=null;
		// Leaving resets the cursor. State 3 returns to the main menu, state 49 goes to 41, and
		// the trophy image is released either way.
		if (keyCode == -7) {
			cursor=0;
			if(state==3)enterState(32, resolveState(0));
			else goToState( 41);
			GameCanvas.trophyBallImage =null;
			System.gc();
			}
		else if (gameAction == Canvas.LEFT&&cursor>0){// left
			// The cursor stays in 0 to 6, matching the seven shop slots.
			cursor--;
			}
		else if (gameAction == Canvas.RIGHT&&cursor<6){// right
			cursor++;
		}
		break;
		case 4: {// stats   
			if (keyCode == -7)enterState(32, resolveState(0));
		}
		break;
		case 5: {// orderlines   
			if (keyCode == -7)enterState(32, resolveState(0));
		}
		break;
		case 6: {// about   
			if (keyCode == -7)enterState(32, resolveState(0));		}
		break;
		case 44: {// message back
			if (keyCode == -6||gameAction == Canvas.FIRE){
                // Confirming resumes the game scene, hides the store scene, restores the normal
                // background and restarts track 3 looping. It then locks input, so a confirm
                // within 450 ms in the main menu is ignored.
                host.gameScene.setPaused(false);  
                host.storeScene.onVisibilityChanged(false);
                            altBackground = false; 
                        host.musicPlayer.setEnabled(true);
                                    host.musicPlayer.play(3, true);
                inputLocked=true;
				lastInputTime=System.currentTimeMillis();
                goToState(32);}
			else if (keyCode == -7)enterState(40, resolveState(0));		}
		break;
			
		case 8: {// game over   
			// State 11 only posts pending command 12.
			if (keyCode == -6||gameAction == Canvas.FIRE)goToState(11);
			else if (keyCode == -7)enterState(32, resolveState(0));		}
		break;
			
		case 22: {// new Game >Language
			// All three keys leave the list. Only keys other than -7 store the row, as the value
			// 19+row in save byte 1; entering state 22 reverses this by subtracting 19.
			if (keyCode == -6||gameAction == Canvas.FIRE||keyCode == -7){
				if(keyCode!=-7){
					GameState.setSaveByte((19 +selected), 1);
					// The nested if covers only the mode assignment: the third row (value 22) sets
					// mode 27 unless tutorial mode is on.
					if(19+selected==22)if(!GameScreen.tutorialMode) 
						host.gameScene.mode=27;//shop
						}
				if(state==22)enterState(2, resolveState(1));
				}
		}break;
			
		case 23: {// language selection
		// Re-enables the list on each key, since the state 2 toggles and text screens clear it.
		itemsDirty=true;
			if (gameAction == Canvas.UP||gameAction==Canvas.DOWN) {
				// Moving the highlight reloads the banner, the labels and the prompt from the
				// highlighted language's parts, so the screen previews that language before
				// confirming.
				topBanner = res.loadPart(selected, 3);
				leftSoftKeyImage = res.loadPart(selected, 0);
				rightSoftKeyImage = res.loadPart(selected, 2); 
				int langHeight=listStartY;
				// Midpoint between the bottom of the top bar and the list top: with listStartY 64
				// and bar height 24, it is 64 - (40>>1) = 44.
				int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
				byte[] startup = res.loadPart(selected, 4);
				setTextLayout(240,  startup, 160, textCenterEscY, 256, 3,0, 0, 0);
			}
			else if (keyCode == -6||gameAction == Canvas.FIRE||keyCode == -7){
				if(keyCode!=-7){
					// Writes the row to save byte 0 and switches the resources to it, unless the
					// key was -7.
					GameState.setSaveByte(selected, 0);
					res.select(selected);
				}
				enterState(2, resolveState(1));
			}
		}break;
            case 31://logo
                        // A key skips the 3 s wait with the same steps as update(). inputLocked,
                        // set on entering 31, makes the main menu swallow the first quick confirm.
                        holdStartTime = -1;
                            GameCanvas.splashImage = null;
                            System.gc();
                            GameCanvas.loadImages(1);
                        lastInputTime=System.currentTimeMillis();
                        goToState(32);
                break;
			case 32: {// main menu
				if (keyCode == -6||gameAction == Canvas.FIRE){
					// A locked confirm unlocks after 450 ms. Otherwise it is consumed by the else
					// branch, which clears the lock, so the next confirm acts.
					if (inputLocked) {
						if (System.currentTimeMillis() - lastInputTime>450)
				          inputLocked=false;
					}	
						if(!inputLocked){
							selectItem(0, selected);
							// Maps the row back to a state number. When byte 3 is 0, entry 0x01 is
							// missing, so x gains 1; past 7 it gains 1 more without "more games".
							// Example: byte 3 is 0 with no more games, row 6 becomes 7 then 8,
							// giving state 8.
							int j=GameState.getSaveByte(3),x=selected;
							if((j==0))x++;
							if(x==7&&!GameState.hasMoreGames)x++;
							goToState( 0 + x);
						}
						else{
							inputLocked = false;
						}
						}
				else if (keyCode == -7) {
					// Key -7 leads to state 8 from any row.
					selectItem(0, selected);
					goToState(8);
				}
			}break;
			
		case 33: {// language selection list
			if (keyCode == -6||gameAction == Canvas.FIRE){
				GameState.setSaveByte(selected, 0);
				res.select(selected);
				goToState(34);
			}
			else if (keyCode == -7) {
				// Writes -1 to save byte 0, the value update() treats as no language chosen, then
				// asks the application to exit.
				GameState.setSaveByte(-1, 0);//no selected language
				AppContext.app.exit();
			}
			else if (gameAction == Canvas.UP||gameAction == Canvas.DOWN){
				topBanner = res.loadPart(selected, 3);
				leftSoftKeyImage = res.loadPart(selected, 0);
				rightSoftKeyImage = res.loadPart(selected, 1);
				int langHeight=listStartY;
				int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
				byte[] startup = res.loadPart(selected, 4);
				setTextLayout(240,  startup, 160, textCenterEscY, 256, 3,0, 0, 0);
			}
		}break;
		case 34: {// warning message
			if ((keyCode == -6||gameAction == Canvas.FIRE)||keyCode == -7) {
				// Any of the three keys moves on to the logo state 31. Music is switched off first
				// and back on only for the confirm keys.
				goToState(31);
				GameState.musicOn=false;
				// Only the confirm key turns music on here.
				if ((keyCode == -6||gameAction == Canvas.FIRE)) {
                    GameState.musicOn=true;
                    host.musicPlayer.play(3, true);
                }
			}
		}break;
		case 35: {// intro
			if ((keyCode == -6||gameAction == Canvas.FIRE)) goToState(36);
		}break;
		case 36: {// please choose your level
			// Only keys -6 and -7 act, and FIRE is ignored. Key -6 turns tutorial mode on and -7
			// turns it off. The state itself is left unchanged here.
			if ((keyCode == -6||keyCode == -7)) {
				
				// Writes 1 to save byte 3, the value that brings back entry 0x01 and the state 1
				// alert.
				GameState.setSaveByte(1, 3);
				GameCanvas.pendingCommand = 0;
				host.musicPlayer.setEnabled(true);
				GameScreen.tutorialMode=(keyCode==-6);

			}
		}break;
		case 40: {// sett menu
			if (keyCode == -6||gameAction == Canvas.FIRE){
				selectItem(0, selected);
				// Row 0 leads to 41, 1 to 42 (pause options), 2 to 43 and 3 to 44. Key -7 always
				// goes to 41.
				goToState(41+selected );
				}
			else if (keyCode == -7)goToState(40+1);
		}
		break;
			
		case 42: {// pause
			if (keyCode == -6||gameAction == Canvas.FIRE){
                                selectItem(1, selected);
                                // Row 0 leads to 45 (sound), 1 to 46 (music), 2 to 47 (tutorial
                                // mode) and 3 to 48 (level list), with no level passed.
                                enterState(45+selected, 0);
			}
			else if (keyCode == -7)enterState(40, resolveState(0));
		}
		break;
		case 43: {// sett about
			if (keyCode == -7)enterState(40, resolveState(0));
		}
		break;
		case 48:{// new game > Tutorial select language
			if (keyCode == -6||gameAction == Canvas.FIRE||keyCode == -7){
				if(keyCode!=-7){
					GameState.setSaveByte((19 +selected), 1);
					// Unlike state 22, mode 27 is set for value 22 whatever the tutorial flag.
					// Afterwards the pause list returns.
					if((19 +selected)==22)host.gameScene.mode=27;//shop
					}
                enterState(42, resolveState(1));
            }
		}break;
		case 47:{//Tutorial select mode
			if (keyCode == -6||gameAction == Canvas.FIRE||keyCode == -7){
				// The mode row is written to save byte 4 only when it differs from the stored
				// value.
				if(keyCode!=-7) if(GameState.getSaveByte(4)!=(0 +selected))GameState.setSaveByte((0 +selected), 4);
				 enterState(42, resolveState(1));
                }}
			break;
		default:
			break;
		}
	}


	/** Changes to a new game state */
	private void goToState(int state) {
		// Level 0 makes setItems() start on row 0 for the list states that pass it on.
		enterState(state, 0);
	}

	// ── State Entry ──────────────────────────────────────────────────
	private void enterState(int state, int level)  {
		// Always do cleanup first
		leftSoftKeyImage = null;
		// Each entry starts from a blank screen: no banner, no labels, no text pages and page 0.
		// textBlocks[0] = null also drops the shop cache.
		topBanner = null;
		rightSoftKeyImage = null;
		textBlocks[0] = null;
		pageCount=0;
										pageIndex = 0;
		needsRedraw = true;
		final Resources res = AppContext.app.resources;
		// Assigned before the switch, but some cases overwrite it: 7 with 32, and the toggle
		// states with previousState.
		this.state = state;
		switch (this.state) {
		case 0:
		{
			// State 0 only puts up the main-menu labels and posts pending command 2.
			topBanner=res.loadEntry(0x9c);
			leftSoftKeyImage=res.loadEntry(0x32);
			rightSoftKeyImage=res.loadEntry(0x9);
			GameCanvas.pendingCommand=2;
		}break;
		case 1: {//payment alert
			itemsDirty = false;
			// The alert is shown only when save byte 3 is 1; otherwise this recurses into the
			// intro state 35.
			if (GameState.getSaveByte(3) == 1)
			{ 
				final byte[] desc = res.loadEntry(0xA);
				setTextLayout(240, desc, 160, 120, 256, 0x3, 0, 0, 0);
				topBanner = res.loadEntry(0x2);
				leftSoftKeyImage = res.loadEntry(0x2f);
				rightSoftKeyImage = res.loadEntry(0x2e);
				
			}
			else
				goToState(  35);
		}
		break;
		case 2: {// options menu   
			byte[][] items;
			// The language row is offered only when more than one resource entry exists. Rows
			// starting with bytes {1, 2 or 3} are checkbox rows: sound is checked when save byte 2
			// is 1, music when musicOn is true.
			int l=res.getEntries().length;
			// the language line is only shown when more than one language exists
			if(l>1 && this.state==2)items = new byte[][] { res.append(new byte[]{0x1,((GameState.getSaveByte(2)==1?(byte)0x2:(byte)0x3))},res.loadEntry(0xF2)),
				 res.append(new byte[]{0x1,(GameState.musicOn?(byte)0x2:(byte)0x3)},res.loadEntry(0xD)), 
				 res.combineSeparated(res.loadEntry(0xF),res.loadEntry(GameState.getSaveByte(1)),(byte)0x5),
				 res.append(res.loadEntry(-1),res.loadPart(GameState.getSaveByte(0),5)) };
			else  items=new byte[][] { res.append(new byte[]{0x1,((GameState.getSaveByte(2)==1?(byte)0x2:(byte)0x3))},res.loadEntry(0xF2)),
				 res.append(new byte[]{0x1,(GameState.musicOn?(byte)0x2:(byte)0x3)},res.loadEntry(0xD)), 
				res.combineSeparated(res.loadEntry(0xF),res.loadEntry(GameState.getSaveByte(1)),(byte)0x5)};
			leftSoftKeyImage = res.loadEntry(0x2d);
			topBanner = res.loadEntry(0x03);
			rightSoftKeyImage = res.loadEntry(0x28);
			// Layout 2 draws the checkboxes. level becomes the first selected row, centered on
			// (160, 120) with 3 px spacing and up to 5 rows.
			setItems(items, 2, level, 160, 120,0, 0,3,0x5);
		}
		break;
		case 3://new game
		case 49://new game for tutorial
		{
			// Load images on demand when entering shop
			GameCanvas.loadImages( 6);
			byte [][] wrapped;
			int maxH=0,maxL=0;
			// find the largest description of all power-ups
			for (int i = 0; i < 7; ++i) {
				// All seven descriptions are measured so the panel keeps one height while the
				// cursor moves.
				final long price=GameState.bundleCodes[i];
				// in the order the trophy view paints it
				if (Resources.reversed) selectionData=res.loadWrapped((int)(price>>32)&0xFF, (int)(price>>24&0xFF), (byte)0x5);
				else selectionData=res.loadWrapped((int)(price>>24&0xFF), (int)(price>>32)&0xFF, (byte)0x5);
				byte[][] selectionLines = res.wrap(selectionData, 296, 0);
				wrapped=res.wrap((int)(price>>40)&0xFFF, 270, 1);
				int lineCount=selectionLines.length;
				int l=wrapped.length;
								// Each count keeps its own maximum, so the panel fits both even
								// when they peak on different items.
								if (lineCount > maxH) maxH = lineCount;
								if (l > maxL) maxL = l;
			}
			
			// Font-0 lines and font-1 lines use their own row heights. Example: 3 lines of 14 px
			// and 2 of 12 px give 42+24+4 = 70.
			selectionHeight = maxH * res.getRowHeight(0) + maxL * res.getRowHeight(1) + 4;
			// Centers the trophy image plus the panel, overlapping by 6 px, in the space between
			// the top bar and the bar above the bottom menu.
			selectionTop =(((240-(GameState.tankHeight[5])-(GameState.spriteHeight[7])-(GameState.spriteHeight[6]))>>1)-((GameCanvas.trophyBallImage.getHeight()+selectionHeight-6)>>1)+(GameState.spriteHeight[6]));
			// The measuring loop filled both caches with the last item, so they are cleared for
			// paintScreen() to reload for the cursor.
			textBlocks[0]=null;
			selectionData=null;
			topBanner = res.loadEntry(0x4);//new Game
			rightSoftKeyImage = res.loadEntry(0x28);
			// The tutorial shop replaces the right label set just above.
			if(state==49)rightSoftKeyImage = res.loadEntry(0x2e);
		}
		break;
		case 4: {// stats   
			// Labels alternate with their values for the two-column layout 4. The hours value is
			// getElapsedSeconds()/3600, for example 7200 s gives 2, and "0" while startTime is 0.
			final byte[][] items = { res.loadEntry(0x108),
					Resources.toBytes(String.valueOf(GameState.counters[0])),
					res.loadEntry(0x109),
					Resources.toBytes(String.valueOf(GameState.counters[1])),
					res.loadEntry(0x10a),
					Resources.toBytes(String.valueOf(GameState.counters[2])),
					res.loadEntry(0x10b),
					Resources.toBytes(String.valueOf(GameState.counters[3])),
					res.loadEntry(0x10c),
					Resources.toBytes(String.valueOf(GameState.counters[4])),
					res.loadEntry(0x10d),
					Resources.toBytes(String.valueOf(GameState.counters[5])),
					res.loadEntry(0x10e),
					Resources.toBytes(String.valueOf(GameState.counters[6])),
					res.loadEntry(0x10f),
					Resources.toBytes((GameState.startTime==0?0L+"":String.valueOf(GameState.getElapsedSeconds()/3600))),//gameplay hours
					res.loadEntry(0x110),
					Resources.toBytes(String.valueOf(GameState.counters[8])),
					res.loadEntry(0x111),
					Resources.toBytes(String.valueOf(GameState.counters[9])),
					res.loadEntry(0x112),
					Resources.toBytes(String.valueOf(GameState.counters[10])),
					res.loadEntry(0x113),
					Resources.toBytes(String.valueOf(GameState.counters[11])),
					res.loadEntry(0x114),
					Resources.toBytes(String.valueOf(GameState.counters[12])),
			};
			// 26 entries with 5 visible give 13 pairs, so 13/5 = 2 pages plus 1 for the remainder:
			// 3 pages, the last holding 3 pairs.
			setItems(items, 0x04, 0, 160, 120,0, 0,0,(byte)0x5);
			topBanner = res.loadEntry(0x5);//stats
			rightSoftKeyImage = res.loadEntry(0x28);
		}
		break;
		case 5: {// orderlines   
			final byte[][] items = {  res.loadEntry(0x115),
					res.loadEntry(0x116),
					res.loadEntry(0x117),
					res.loadEntry(0x118),
					res.loadEntry(0x119),
					res.loadEntry(0x11A)};	
			// Layout 3 shows one wrapped entry per page, with centerY 48 used as the base for the
			// text position.
			setItems(items, 0x3, 0, 160, 48, 2,1,3,0x5);
			topBanner = res.loadEntry(0x6);//order lines
			rightSoftKeyImage = res.loadEntry(0x28);
		}
		break;
		case 6: {// about   
			 // Text is entry 0x20, then the MIDlet-Version application property, then entry 0x21.
			 final byte [] desc=res.append(res.append(res.loadEntry(0x20),Resources.toBytes(AppContext.app.getAppProperty("MIDlet-Version"))),res.loadEntry(0x21));
				setTextLayout(240, desc, 160, 120, 256,
						0x3, 0, 0, 0);
			itemsDirty = false;
			topBanner = res.loadEntry(0x7);//about
			rightSoftKeyImage = res.loadEntry(0x28);
		}
		break;
		case 7://more games
			try {
				topBanner=res.loadEntry(0x9c);
				leftSoftKeyImage=res.loadEntry(0x32);
				rightSoftKeyImage=res.loadEntry(0x9);
				// The state falls back to 32 at once, so the menu stays whether or not the request
				// works. setItems() is not called, so the last main-menu list remains.
				this.state= (32);
				// In MIDP, platformRequest() returning true means the MIDlet must exit for the
				// request to run, so exit() follows. Any exception leaves the player in the menu.
				final AppContext app = AppContext.app;
				if (app.platformRequest(app
						.getAppProperty("More-Games")))
					app.exit();
			} catch (Exception error) {
				// request not possible; stay in the menu
			}
			break;
		case 8: {// game over   
			setTextLayout(240, res.loadEntry(0x1c), 160, 120, 256,
					0x3, 0, 0, 0);
			itemsDirty = false;
			leftSoftKeyImage = res.loadEntry(0x2a);
			rightSoftKeyImage = res.loadEntry(0x2b);
			topBanner =  res.loadEntry(0x9);
		}
		break;
			
		case 11:
			// State 11 only posts pending command 12 for the canvas.
			GameCanvas.pendingCommand=12;
			break;
		case 45:
		case 20: {// option sound in pause 
			// Flips save byte 0 between 0 and 1, then returns to the list the toggle came from and
			// updates the checkbox on the selected row.
			if(GameState.getSaveByte(2)==1){
				GameState.setSaveByte( 0, 2);
                			}
				else{
					GameState.setSaveByte( 1, 2);
                			}
							// The list items are static and survive, but the labels and banner
							// were nulled at entry, so they are reloaded below.
							this.state=previousState;
							setItemState(GameState.getSaveByte(2));
																		leftSoftKeyImage=res.loadEntry(0x2d);
																		    topBanner=res.loadEntry(0x03);
																		    // Uses the parameter, not the field: the options
																		    // menu (20) and the pause menu (45) get different
																		    // right labels.
																		    if(state==20)rightSoftKeyImage=res.loadEntry(0x28);
																		    else rightSoftKeyImage=res.loadEntry(0x2e);
                
		}
		break;
		case 46:
		case 21: {// option music in pause 
			// Turning music off also disables the player. Turning it on starts track 3 only from
			// the options menu (21); from pause (46) only the flag changes.
			if (GameState.musicOn) {
                                GameState.musicOn=false;
                                host.musicPlayer.setEnabled(false);
                        }
                        else {
                                GameState.musicOn=true;
                                if(state==21)host.musicPlayer.play(3, true);
                        }
			this.state=previousState;

			setItemEnabled(GameState.musicOn);
																		leftSoftKeyImage=res.loadEntry(0x2d);
																		    topBanner=res.loadEntry(0x03);
																		   if(state==21)  rightSoftKeyImage=res.loadEntry(0x28);
																		    else  rightSoftKeyImage=res.loadEntry(0x2e);
                
                }
		break;
		case 22: {// new Game >Language
			byte[][] items;
			
			items = new byte[][] { res.loadEntry(0x13),
					res.loadEntry(0x14),
					res.loadEntry(0x15),
					res.loadEntry(0x16)
					};
			// Stored values 19 to 22 map to rows 0 to 3.
			setItems(items, 0, GameState.getSaveByte(1)-19 ,
					160, 120,0, 0,3,0x5);
				// Read after setItems() so it reflects this list's position.
				int langHeight=listStartY;
				int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
			setTextLayout(240, res.loadEntry(0x12), 160, textCenterEscY
					, 320, 0x3,0, 0, 0);
			topBanner = res.loadEntry(0x11);
			leftSoftKeyImage = res.loadEntry(0x32);
			rightSoftKeyImage = res.loadEntry(0x2e);
		}
		break;
		case 23: {// language selection
			// Unlike state 33, no -1 check is made here.
			int language=GameState.getSaveByte(0);//last selected language
			setItems(res.getEntries(), 0, language, 160, 132,0, 0,3,0x5);
			int langHeight=listStartY;
			int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
			final byte[] startup = res.loadPart(language, 0x4);
			setTextLayout(240,  startup, 160, textCenterEscY, 256,
					0x3, 0, 0, 0);
			topBanner = res.loadPart(language, 0x3);
			leftSoftKeyImage = res.loadPart(language, 0);
																		rightSoftKeyImage=res.loadPart(language, 0x2);
		}
		break;
		case 30: {
			// Clears the timer so update() starts a fresh 3 s hold.
			holdStartTime = -1;
		}
		break;
		case 31: {
			// Image set 4 holds the logo. Locking input here carries over to the main menu's 450
			// ms guard.
			GameCanvas.loadImages(4);
			itemsDirty = false;
			topBanner = res.loadEntry(0x9c);
			leftSoftKeyImage=res.loadEntry(0x32);
			rightSoftKeyImage=res.loadEntry(0x9);
			inputLocked=true;
		}
		break;
		case 32: {// main menu
	    // Coming back from state 44 (which cleared altBackground), the backBuffer is repainted
	    // with the normal layout.
	    if(previousState==44)paintBackground(GameCanvas.backBuffer.getGraphics());
	    showMainItems(level);
	    topBanner = res.loadEntry(0x9c);
				leftSoftKeyImage=res.loadEntry(0x32);
																		rightSoftKeyImage=res.loadEntry(0x9);
		}
		break;	
		case 33: {// language selection list
                        int language=GameState.getSaveByte(0);//last selected language
						// -1 (no language yet) falls back to row 0 so the list has a valid
						// selection.
						if(language==(byte)-1)language=0;
                        setItems(res.getEntries(), 0, language, 160, 132,0, 0,3,0x5);
						    int langHeight=listStartY;
int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
                        final byte[] startup = res.loadPart(language, 0x4);
						setTextLayout(240,  startup, 160, textCenterEscY, 256,
								0x3, 0, 0, 0);
                      topBanner = res.loadPart(language, 0x3);
						leftSoftKeyImage = res.loadPart(language, 0);
																		rightSoftKeyImage=res.loadPart(language, 0x1);
                }
		break;
		case 34: {// warning message
		
		// Anchor 17 is TOP|HCENTER, so the warning text hangs from y 120.
		setTextLayout(240, res.loadEntry(0x0), 160, 120, 256, 17, 0, 0, 0);
			itemsDirty = false;
			topBanner = res.loadEntry(0xd);
			leftSoftKeyImage = res.loadEntry(0x2a);
			rightSoftKeyImage = res.loadEntry(0x2b);
			
                }
		break;
		case 35: {// intro
			// Image set 5 provides isolaImage, which paintScreen() draws in this state.
			GameCanvas.loadImages(5);
			int h=GameState.spriteHeight[6];
			
// Text page height: the area above y 175 less the top bar, the 80 px icon and 3 px.
int textHeight=175-h-80-3;
			setTextLayout(textHeight, res.loadEntry(0x25),160,160, 284, 17, -2, 1, 0);
// The block height uses the first page's line count at lineHeight-2, matching the -2 spacing
// passed above.
int childCount = (80)
		+ (textBlocks[0].length * (res.getLineHeight() -2));
// 80 is the height of the icon

// center icon and text below the top bar
int centerY = 175 - h - childCount >> 1;
// Example: bar 24, 4 lines at 16 px. childCount is 80+56 = 136, centerY is (175-24-136)>>1 = 7,
// iconY is 31 and textY is 127.
iconY = centerY+h;
textY=iconY+80+res.getLineHeight();
// With the example above, the up arrow sits at 119 and the down arrow at 119 + 68 + 8 = 195.
arrowUpY=iconY+(80+8);
 // Places the down arrow below the text area.
 arrowDownY=arrowUpY+(textHeight+8);
			topBanner = res.loadEntry(0x11b);
			leftSoftKeyImage = res.loadEntry(0x2c);
			// The stats screen's hour count is measured from this stamp.
			GameState.startTime=System.currentTimeMillis();
		}
		break;
		case 36: {// please choose your level
		 	// The intro icon is no longer needed once the level question shows.
		 	GameCanvas.isolaImage=null;
		 	System.gc();
			setTextLayout(240, res.loadEntry(0x22), 160, 120, 256, 0x3, 0, 0, 0);
			topBanner = res.loadEntry(0x11c);
			leftSoftKeyImage = res.loadEntry(0x2a);
			rightSoftKeyImage = res.loadEntry(0x2b);
			selectItem(-1, 0);
		}
		break;
		case 40: {// sett menu
			// Switches paintBackground() to its second layout and saves the game before showing
			// this menu.
			altBackground = true;
			GameState.saveGame();
			
			setItems(new byte[][] { res.loadEntry(0x1e),
					res.loadEntry(0x3),
					res.loadEntry(0x6),
					res.loadEntry(0x1f)
					 },1,level,160,112,0,0,3,0x5);
			leftSoftKeyImage=res.loadEntry(0x32);
			rightSoftKeyImage = res.loadEntry(0x2e);
			topBanner = res.loadEntry(0x28);
                    
		}
		break;
			
		case 41: {// pressKey here we move to real game
			itemsDirty = false;
			// No background copy: the screen is handed over through pending command 8.
			needsRedraw=false;
			leftSoftKeyImage = null;
			rightSoftKeyImage =null;
			topBanner = res.loadEntry(0x28);
			selectItem(-1, 0);
			GameCanvas.pendingCommand=8;
		}
		break;
		case 42: {// game pause   
			byte[][] items;
			// The tutorial pause list has three rows and omits the level row. The third row pairs
			// entry 0xe with entry save byte 4 + 24.
			if (GameScreen.tutorialMode)
				items = new byte[][] { res.append(new byte[]{0x1,((GameState.getSaveByte(2)==1?(byte)0x2:(byte)0x3))},res.loadEntry(0xF2)),
					 res.append(new byte[]{0x1,(GameState.musicOn?(byte)0x2:(byte)0x3)},res.loadEntry(0xD)), 
					 res.combineSeparated(res.loadEntry(0xe),res.loadEntry((GameState.getSaveByte(4))+24),(byte)0x5)};
			else  items=new byte[][] { res.append(new byte[]{0x1,((GameState.getSaveByte(2)==1?(byte)0x2:(byte)0x3))},res.loadEntry(0xF2)),
					 res.append(new byte[]{0x1,(GameState.musicOn?(byte)0x2:(byte)0x3)},res.loadEntry(0xD)),
					 res.combineSeparated(res.loadEntry(0xe),res.loadEntry((GameState.getSaveByte(4))+24),(byte)0x5),
				 res.combineSeparated(res.loadEntry(0xF),res.loadEntry(GameState.getSaveByte(1)),(byte)0x5) };
			// Layout 2 gives the sound and music rows their checkboxes, and level restores the
			// selected row.
			setItems(items, 0x2,level,160,112,0,0,3,0x5);
			leftSoftKeyImage = res.loadEntry(0x2d);
			rightSoftKeyImage=res.loadEntry(0x2e);
			topBanner =  res.loadEntry(0x03);
		}
			break;
		case 43: {// sett orderlines   
			final byte[][] items = {  res.loadEntry(0x115),
					res.loadEntry(0x116),
					res.loadEntry(0x117),
					res.loadEntry(0x118),
					res.loadEntry(0x119),
					res.loadEntry(0x11A)};	
			// Same pages as state 5, with a different right label and no left label.
			setItems(items, 0x3, 0, 160, 48, 2,1,3,0x5);
			rightSoftKeyImage = res.loadEntry(0x2e);
			topBanner = res.loadEntry(0x6);
		}
		break;
		case 44: {// message back   
			setTextLayout(240, res.loadEntry(0x1c), 160, 120, 256,
					0x3, 0, 0, 0);
			itemsDirty = false;
			leftSoftKeyImage = res.loadEntry(0x2a);
			rightSoftKeyImage = res.loadEntry(0x2b);
			topBanner = res.loadEntry(0x9);
		}
		break;
			
		case 47:{//Tutorial select mode
				// The stored value of byte 4 becomes the first selected row.
				setItems(new byte[][] { res.loadEntry(0x18),
					res.loadEntry(0x19), 
					res.loadEntry(0x1a), },0,(GameState.getSaveByte(4)),160,120,0,0,3,0x5);
					int langHeight=listStartY;
								int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
				setTextLayout(240, res.loadEntry(0x17), 160, textCenterEscY, 320, 0x3, 0, 0, 0);
				leftSoftKeyImage = res.loadEntry(0x32);
				rightSoftKeyImage = res.loadEntry(0x2e);
				topBanner =  res.loadEntry(0x128);
		}
			break;
		case 48: {// new game > Tutorial select language
			byte[][] items;
			
			items = new byte[][] { res.loadEntry(0x13),res.loadEntry(0x14),res.loadEntry(0x15),
					res.loadEntry(0x16)};
			// Stored values 19 to 22 map to rows 0 to 3, as in state 22.
			setItems(items,0,GameState.getSaveByte(1)-19 ,
					160, 120,0, 0,3,0x5);
			int langHeight=listStartY;
						int textCenterEscY=langHeight-((langHeight-GameState.spriteHeight[6])>>1);
			setTextLayout(240, res.loadEntry(0x12), 160, textCenterEscY , 320,
					0x3, 0, 0, 0);
			topBanner = res.loadEntry(0x11);
			leftSoftKeyImage = res.loadEntry(0x32);
			rightSoftKeyImage = res.loadEntry(0x2e);
		}
			break;
		default: {
		}
		break;
		}
	}
	/**
	 * Builds the main-menu list, with 7 to 9 entries depending on save byte 3 and hasMoreGames.
	 * The state 32 key handler reverses the same mapping.
	 */
	private void showMainItems(int level)	{
		final Resources res = AppContext.app.resources;
		byte j = 0;
		final int length;
		byte[][] entries = new byte[20][];
		// Entry 0x01 heads the list only when save byte 3 is 1.
		if (GameState.getSaveByte(3) == 1)  entries[j++] = res.loadEntry(0x01);
		entries[j++] =res.loadEntry(0x02);
		entries[j++] = res.loadEntry(0x03);
		entries[j++] = res.loadEntry(0x04);
		entries[j++] = res.loadEntry(0x05);
		entries[j++] = res.loadEntry(0x06);
		entries[j++] = res.loadEntry(0x07);
		if(GameState.hasMoreGames) entries[j++] = res.loadEntry(0x08);// more games	
		entries[j++] = res.loadEntry(0x09);
		// length is the number of entries actually filled.
		length=j;
		// copy the used entries to the item array
		final byte [][]mainItem=new byte[length][];
		// Copied into an exact-size array because setItems() treats every slot up to
		// itemTexts.length as an item.
		for(int i=0;i<mainItem.length;i++)mainItem[i]=entries[i];
				setItems(mainItem, 1, level, 160, 120,0, 0,3,0x5);
	}
	
	/** Called when the screen is entered with a new state */
	protected void onShow(int ev) {
		// Entering the settings menu from outside also selects the second background layout.
		if (ev == 40) altBackground = true; // sett menu
		// Music starts unless the second background is active, pending command 9 is posted or the
		// canvas visibility flag is set.
		if (!altBackground&& GameCanvas.pendingCommand != 9&&!GameCanvas.isVisible)
                    host.musicPlayer.play(3, true);
		// With a popup open, the screen marks itself hidden (which sets needsRedraw). It re-enters
		// only the options list at its current row, then returns before any images load.
		if (isPopupOpen()) {
			onVisibilityChanged(false);
			if (ev == 2)enterState(ev, selectedIndex) ;
				return;
			}
		// Load images when first entering menu system from game
			if (ev==30)GameCanvas.loadImages(3);
			else {
				// Every entry except the splash loads image set 0 and paints the background into
				// backBuffer before the state content is built.
				GameCanvas.loadImages( 0);
				paintBackground(GameCanvas.backBuffer.getGraphics());
			}
		// The state's content is built last, after the images are loaded and the background
		// painted.
		enterState(ev, resolveState(0));
	}

	/** Frees images to save memory */
	protected void releaseImages() {
		GameCanvas.oberonImage = null;
		GameCanvas.splashImage=null;
		System.gc();
	}
	/**
	 * Paints the full menu background into the given graphics, normally backBuffer. Both layouts
	 * end with h1 = 218 - tankHeight[2], so the last tiled row always ends at y 218.
	 */
	public void paintBackground(final Graphics graphics) {
		final SpriteSheet IMAGE = GameCanvas.assetsSheet;
		int h1;
		// The second layout is used for the settings menus, and the first layout for everything
		// else.
		if (this.altBackground) {
			graphics.setColor(0x1C81E8);
			graphics.fillRect(0, 0, 320, 240);
			// The top edge of tiled row 4.
			final int h=218-GameState.tankHeight[2]-GameState.tankHeight[4];
							// if small decrease the displacement
							int displacement=(GameState.spriteHeight[1]>h)?GameState.spriteHeight[1]-h:0;
			                // If the row would reach above spriteHeight[1], both the source and
			                // destination start move down by the overlap and the height shrinks by
			                // it. Example: h 20 and spriteHeight 30 give a displacement of 10.
			                GameCanvas.drawTiledArea(graphics,IMAGE,GameState.tankX[4],GameState.tankY[4]+displacement,0,h+displacement,320,GameState.tankHeight[4]-displacement,GameState.tankWidth[4],GameState.tankHeight[4]-displacement,GameState.tankWidth[4]);
							final int h0=218-GameState.tankHeight[2]-GameState.tankHeight[3];
							// menu tank image
							graphics.setColor(0x112E31);
							// Anchor 0x21 is BOTTOM|HCENTER, so the tank image's bottom edge rests
							// on the bottom of row 3.
							graphics.drawImage(GameCanvas.gameMenuTankImage,160,h0+GameState.tankHeight[3],0x21);
							// The tank top strip is 19 px tall and sits 154 px above the tank body
							// span. The same displacement trim keeps it below spriteHeight[1].
							final int top=218-GameState.tankHeight[2]-154-19;
			                displacement=(GameState.spriteHeight[1]>top)?GameState.spriteHeight[1]-top:0;
			                graphics.drawRegion(GameCanvas.tankTopImage,0,displacement,GameCanvas.tankTopImage.getWidth(),19-displacement,0,160,top+displacement,0x11);
			                // top + 173 equals 218 - tankHeight[2], where row 3 ends and row 2
			                // begins.
			                h1=top+173;
			            GameCanvas.drawTiledArea(graphics,IMAGE,GameState.tankX[3],GameState.tankY[3],0,h1-GameState.tankHeight[3],320,GameState.tankHeight[3],GameState.tankWidth[3],GameState.tankHeight[3],GameState.tankWidth[3]);		}
		else {
			graphics.setColor(0x2389F0);
			graphics.fillRect(0, 0, 320, 240);
			// h is where row 2 starts, and h0 is the top of row 0 just above row 1.
			final int h=218-GameState.tankHeight[2],h0=h-GameState.tankHeight[0];
		// if small decrease the displacement
							int displacement=(GameState.spriteHeight[1]>h0)?GameState.spriteHeight[1]-h0:0;
							GameCanvas.drawTiledArea(graphics,IMAGE,GameState.tankX[0],GameState.tankY[0]+displacement,0,h0+displacement,320,GameState.tankHeight[0]-displacement,GameState.tankWidth[0],GameState.tankHeight[0]-displacement,GameState.tankWidth[0]);
							// Row 1 sits directly on top of row 2.
							h1=h-GameState.tankHeight[1];

							GameCanvas.drawTiledArea(graphics,IMAGE,GameState.tankX[1],GameState.tankY[1],0,h1,320,GameState.tankHeight[1],GameState.tankWidth[1],GameState.tankHeight[1],GameState.tankWidth[1]);
							// menu tank image
							h1+=GameState.tankHeight[1];
							// Anchor 0x21 places the tank's bottom centre at (160, h1), the top of
							// row 2.
							graphics.drawImage(GameCanvas.menuTankImage,	160 ,h1,	0x21);
		}
		// Shared final step: row 2 from h1 down, tileWidth apart across the full 320 px.
		GameCanvas.drawTiledArea(graphics,IMAGE,GameState.tankX[2],GameState.tankY[2],0,h1,320,GameState.tankHeight[2],GameState.tankWidth[2],GameState.tankHeight[2],GameState.tankWidth[2]);
	}

	/**
	 * Draws the top bar with the title and the bottom bar with the two soft-key labels. It is
	 * called each frame for non-splash states.
	 */
	protected void paintFrame(final Graphics graphics, final byte[] title,byte[] leftLabel,byte[] rightLabel) {
		final SpriteSheet IMAGE = GameCanvas.assetsSheet;
         
			// draw top menu
			GameCanvas.drawLabelBox(graphics,IMAGE,0,0,320,0,0,null);
		GameCanvas.drawLabelBox(graphics,IMAGE,15,0,290,0,6,null);
		// The title box width mirrors its left margin. With spriteWidth 20, the width is 320 - 70
		// = 250, from x 35 to x 285.
		final int width = (320 - (15 + GameState.spriteWidth[6]) * 2);
		GameCanvas.drawLabelBox(graphics,IMAGE,15+GameState.spriteWidth[6],1,width,0,1,title);
                // draw bottom menu
		final int h=(240 - GameState.spriteHeight[2]);
		GameCanvas.drawTiledArea(graphics,IMAGE,GameState.tankX[5],GameState.tankY[5],0,h,320,GameState.tankHeight[5],GameState.tankWidth[5],GameState.tankHeight[5],GameState.tankWidth[5]);
		// draw soft key labels (left, right)
		if(leftLabel!=null)   GameCanvas.drawLabelBoxAt(graphics,IMAGE,0,240-GameState.spriteHeight[2],67,0,2,leftLabel,-4,1);
		// Each label box is 67 px wide: the left one at x 0, the right one at x 253, so it ends at
		// 320.
		if(rightLabel!=null)       GameCanvas.drawLabelBoxAt(graphics,IMAGE,253,240-(GameState.spriteHeight[3]),67,0,3,rightLabel,4,1);
	}
	
	/** Draws the shop panel and its bars */
	protected void paintSelection(final Graphics graphics) {
		final int y=this.selectionTop;
		final int h=this.selectionHeight;
		final Resources res = AppContext.app.resources;
				
		// Anchor 0x14 is TOP|LEFT; the panel below starts 82 px under the same y.
		graphics.drawImage(GameCanvas.trophyBallImage,116,y,0x14);
		graphics.setColor(0x885AC3);
		// Three nested rectangles, each inset 1 px, give a 1 px border and a 1 px inner line. The
		// outer one spans x 12 to 308.
		graphics.fillRect(12, y+88-6, 296,h); 
		graphics.setColor(0);
		graphics.fillRect(13, y+88-6+1, 294,h-2);
		graphics.setColor(0x3C255E);
    	graphics.fillRect(14,y+88-6+2,292,h-4);
		// draw bar above the bottom menu
		GameCanvas.drawLabelBox(graphics,GameCanvas.assetsSheet,0,(240- GameState.tankHeight[5] - GameState.spriteHeight[7]),
				320,0,7,null);
		// Keeps the item list off while the shop shows. The banner and right label are reloaded
		// every frame.
		itemsDirty=false;
		topBanner=res.loadEntry(0x4);
		if (state == 3) {
								rightSoftKeyImage = res.loadEntry(0x28);
		}else {
								rightSoftKeyImage = res.loadEntry(0x2e);//back
		}
	}
	
	// ── Background Input ─────────────────────────────────────────────
	protected void onAction(int key) {
        }
	
	public void onVisibilityChanged(boolean visible) {
	      super.onVisibilityChanged(visible);
	      // When hidden, the saved background is copied again on the next paint.
	      if (!visible) {needsRedraw = true;
			      }
	}
	
	// ── Accessors ────────────────────────────────────────────────────
	protected int getState() { return state; }

	private void setTextLayout(int height, byte[] text, int x, int y, int width, int anchor, int spacing, int font, int color)
	{
	    this.textX = x;
	    this.textY = y;
	    this.textAnchor = anchor;
	    this.textFont = font;
	    this.textColor = color;
	    this.textSpacing = spacing;
        final Resources res = AppContext.app.resources;
	    // Replaces the whole page array, pages by lines. pageIndex is left as is, since
	    // enterState() has already reset it.
	    textBlocks = res.paginate(width, height,text, font, spacing);					
	    pageCount = textBlocks.length;
	}
// ═══════════════════════════════════════════════════════════════════
//  ITEM LIST MODE
//  Static API: setItems(), paintItems(), moveSelection()
// ═══════════════════════════════════════════════════════════════════
    
	// ── SET ITEMS ───────────────────────────────────────────────────
	public static void setItems(final byte[][] items, final int layoutmode,int selected,int centerX,int centerY,final int font,final int color,int space,int visible) {
		// Recounted by computeMaxWidth(), which only counts in layout 2.
		selectableCount=0;
		itemTexts = items;
		layoutMode = layoutmode;
		
		itemTextX = centerX;
		listCenterY = centerY;
		itemSpacing = space;
		
		final int length = itemTexts.length;
		
		// Example: 4 items with 5 requested gives 4 visible rows.
		if(length<visible)visibleItems=length;
		else visibleItems=visible;
		
		itemFont=font;
		itemColor=color;
		
		// The font must be set before computeLayout(), because the layout uses the current line
		// height.
		resources.setFont(font);
		resources.setColor(color);
		final int k;
		
		// Runs before the switch; it depends only on visibleItems, itemSpacing and listCenterY set
		// above.
		computeLayout(length);
		selectedIndex=selected;

		switch (layoutMode) {
		case 0://center box
			// Highlight width is the widest text plus 26. Example: a widest text of 100 gives 126,
			// so itemX = 160 - 63 = 97.
			k=computeMaxWidth(length);
			itemWidth =   k+ 26;
			// The highlight: the widest text plus padding, centered on centerX.
			itemX =centerX-(itemWidth>>1);
			;break;
		case 1://center
			k=computeMaxWidth(length);
			itemWidth =  k+ 16;
			itemX =centerX-(itemWidth>>1);
			break;
		case 2://center + checkbox
			// Example: widest 100 gives width 116 and itemX = 160 - 73 = 87. The checkbox then
			// starts at 211 and ends at 233, centered on 160.
			k=computeMaxWidth(length);
			itemWidth =  k+ 16;
			// Shifts the highlight left so the box plus the 8 px gap and the 22 px checkbox
			// together stay centered on centerX.
			itemX =centerX-((itemWidth+8+22)>>1);//checkbox=22	
			break;
		case 3://slide show
			// Slide pages are wrapped in font 1, color 0, to 288 px. paintItems() draws them from
			// x 22.
			resources.setFont(1);
			resources.setColor(0x00000);
			itemImages = new byte[length][][];
			for (int i = 0; i < length; i++) {
				 // wrap each item into lines
				itemImages[i] = resources.wrap(itemTexts[i], 288, resources.getLineSpacing());
			}
			break;
		case 4://two column pages
			// Pairs per page are capped at visibleItems. Example: 13 pairs with 5 visible give 3
			// pages.
			int half=length>>1;
				int itemPages=half/visibleItems;
				if(half%visibleItems>0)itemPages++;
				// fill the pages with label/value pairs
				int j=-1,k1=(visibleItems<<1);
				// Each page has room for 2*visibleItems entries. The pre-increment walks the items
				// in order, and unused slots of the last page stay null.
				itemImages = new byte[itemPages][k1][];
				for (int i = 0; i < itemImages.length; i++) {
					 for(int l1=0;l1<k1&&j<length-1;l1++)
					 {itemImages[i][l1]=itemTexts[++j];
					 }
				}
			break;

		default:	
			break;
		}
		// Turns on list painting and navigation.
		itemsDirty = true;
	}
	
	// ── paint items ────────────────────────────────────────────────────────
	public static void paintItems(final Graphics graphics) {
		// Re-armed so paintItem() draws exactly one highlight this frame.
		highlightPending=true;
		final int length = itemTexts.length;
                resources.setFont(itemFont);
                resources.setColor(itemColor);
		switch (layoutMode){
		case 0://center box
		case 1://center
		case 2://center + checkbox
		{
		// Despite its name, this is the number of rows in the window.
		final int pageCount = visibleItems;
		// first visible item, keeping the selection centered
		int testPage = selectedIndex - ((pageCount - 1)>>1);
		// Example: 9 items, 5 rows, row 7 selected. The start is 7-2 = 5, and 5+5 > 9 pulls it
		// back to 4, so rows 4 to 8 show.
		if (testPage < 0) testPage = 0;
		else if (testPage +  pageCount  >length )
		{
	 		   testPage = length -  pageCount ;
			   if (testPage < 0) testPage = 0;
		}
		
		// last visible item
		int endIndex = testPage +  pageCount -1;
		// Clamped for lists shorter than the window.
		if (endIndex > length - 1) endIndex = length - 1;
                final int s = selectedIndex;
                // up arrow
				if (s > 0)	GameCanvas.assetsSheet.draw(graphics, 81, 0, 156, listY-1-6+0, 9, 7);
				for (int i = testPage; i <= endIndex; ++i) {
					paintItem(i, graphics);
                    // Each row advances by line height plus spacing, the same step computeLayout()
                    // used.
                    listY += resources.getLineHeight() + itemSpacing;
                }

                if (s < length - 1)//paint down arrow
					GameCanvas.assetsSheet.draw(graphics, 56, 0, 156, listY+6-0, 9, 7);
                // Reset so the next frame starts at the top again.
                listY = listStartY;
		}
		break;
		case 3://slide show
			// Anchor 20 is TOP|LEFT. The page lines start 12 px below listCenterY.
			resources.drawLines(graphics, itemImages[selectedIndex],22, listCenterY + 12, 20,0);
            // The page number is selectedIndex+1.
            resources.drawText(graphics, Resources.toBytes(Integer.toString(selectedIndex+1)), 311, 161, 20);

            //paint border arrow at top
            if (selectedIndex > 0)GameCanvas.assetsSheet.draw(graphics, 81, 0, 156, 48-1, 9, 7);
            //paint border arrow at down
            if (selectedIndex < length - 1)
                    GameCanvas.assetsSheet.draw(graphics, 56, 0, 156, 177, 9, 7);
			// Arrows mark earlier and later pages at fixed y 47 and 177.
			break;
		case 4://double column slide show
			{
			boolean loopFlag=false;
		    int half=length>>1;
            byte[] p = null;
			resources.setFont(1);
			resources.setColor(0x00000);
			// A page number shows only when the pairs exceed one page.
			if(( half)>visibleItems)//page number only if there is more than one page
            resources.drawText(graphics, Resources.toBytes(Integer.toString(selectedIndex+1)), 311, 174, 20);
			resources.setFont(itemFont);
            resources.setColor(itemColor);
			int k1=(visibleItems<<1);
			// Stops at the first null slot, which marks the end of the last page.
			for(int l=0;l<k1&&!loopFlag;l++){
            p=itemImages[selectedIndex][l];
            if (p != null)
            {
            	 resources.drawText(graphics, p, 2+8, listY, 20);
                 // The pre-increment moves l past the value, so each pass uses two slots. Anchor
                 // 24 is TOP|RIGHT, aligning values to x 310.
                 resources.drawText(graphics, itemImages[selectedIndex][++l], (320-10), listY, 24);
                 listY += resources.getLineHeight() + itemSpacing;
            }
            else loopFlag=true;
            }
             //paint border arrow at top
            if (selectedIndex > 0)GameCanvas.assetsSheet.draw(graphics, 81, 0, 156, 47+itemSpacing+5, 9, 7);
             //paint border arrow at down
            if (selectedIndex < itemImages.length - 1)GameCanvas.assetsSheet.draw(graphics, 56, 0, 156, 177, 9, 7);
             // Restores the starting row for the next frame.
             listY = listStartY;
             }
             break;
		default:	
			break;
		}
		
	}
	/**
	 * Draws row index at the current listY: the highlight first if it is the selected row, then
	 * the text, centered on half the highlight sprite's height.
	 */
	private static void paintItem(int index,final Graphics graphics) {
		if (highlightPending && selectedIndex == index) {
						// highlight
				    		GameCanvas.drawLabelBox(graphics,GameCanvas.assetsSheet,
				    				itemX,listY,
				    				itemWidth,0,8,null);
				    		highlightPending = false;
		}
		switch (layoutMode){
		case 0://center box
			resources.drawText(graphics, itemTexts[index], itemTextX,listY+ (GameState.spriteHeight[8]>>1), Graphics.HCENTER | Graphics.VCENTER);
		    break;
		// In this layout the text starts 8 px inside the highlight's left edge.
		case 1://center
			 // The text is left-aligned 8 px inside the highlight.
			 resources.drawText(graphics, itemTexts[index], itemX+8,listY+ (GameState.spriteHeight[8]>>1), Graphics.LEFT | Graphics.VCENTER);
		    break;
		case 2://center + checkbox
			resources.drawText(graphics, itemTexts[index], itemX+8,listY+ (GameState.spriteHeight[8]>>1), Graphics.LEFT | Graphics.VCENTER);
		  //paint item checkbox
			if (itemTexts[index][0] == 1) {// flag
				    			
				    		// The checkbox sits 8 px right of the highlight and is 22 px wide,
				    		// matching the width reserved in setItems().
				    		int x=itemX+itemWidth+8;
				    		int y=listY+itemSpacing;
				    		// The check sprite is drawn only when the row's byte 1 is 2, the value
				    		// the two setters below write for "on".
				    		GameCanvas.drawLabelBox(graphics,GameCanvas.assetsSheet,x,y,22,0,4,null);
				    		
				                // draw check mark
				                if (itemTexts[index][1] == 2)
				                	GameCanvas.assetsSheet.draw(graphics, 0, 225,x+itemSpacing,  y+5,  20, 12);
				           }
		    break;
		default:	break;
		}
	    		
	}
	// ── Layout Engine ────────────────────────────────────────────────
	private static void computeLayout(final int length) {
		
		// The result sets both listY and listStartY, so the first row of each frame lands here.
		final int y;
					// Centers the visible block on listCenterY.
					// Example: 5 rows of 20 px with spacing 3 span 5*20+4*3 = 112, so the list
					// starts 56 px above the center.
					y = listCenterY-((((visibleItems*resources.getLineHeight()+((visibleItems-1)*itemSpacing))))>>1);
		// listStartY keeps the start, because listY is advanced while rows are painted.
		listY =  y;
		listStartY= listY;
		
	}

// ── Navigation ──────────────────────────────────────────────────

/**
 * Moves selection up or down and returns the selected index
 * @param gameAction UP or DOWN
 * @return selected item index, or -1 if no item list is active
 */
	 protected static int moveSelection(final int gameAction) {
	 
	    // No active list means no movement, and -1 tells the caller that nothing is selected.
	    if (!itemsDirty)return -1;
	    
		if (gameAction == Canvas.UP&&selectedIndex>0)selectedIndex--;
		else if (gameAction==Canvas.DOWN){
			final int l;
			// Slide layouts bound the index by page count, and other layouts by item count.
			if(layoutMode==4||layoutMode==3)l=itemImages.length;
			else l= itemTexts.length;
	    	if (selectedIndex < l - 1)selectedIndex++;
	    }
		return selectedIndex; 	    
	 }
	// Returns the widest item text and counts the checkbox items
	private static int computeMaxWidth(final int length) {
		// Starts at -1, so an empty list yields -1.
		int maxWidth = -1;
		for (byte i = 0; i < length; i++) {
			final int w =  resources.stringWidth(itemTexts[i]);
			// Counts checkbox rows (byte 0 equal to 1), but only in layout 2.
			if(layoutMode==2&& itemTexts[i][0]==1 )selectableCount++;
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		return maxWidth;
	}
//end of item routines

// Checking or unchecking the selected checkbox item
	 public static void setItemEnabled(final boolean flag) {
		// Edits the item array in place: 2 draws the check in paintItem() and 3 leaves the box
		// empty.
		itemTexts[selectedIndex][1] = (byte)(flag?0x2:0x3);
	 }
	 /**
	  * Same as above, with 1 meaning checked, matching the sound setting stored in save byte 2.
	  */
	 public static void setItemState(final int d) {
		itemTexts[selectedIndex][1] = (byte)(d==1?0x2:0x3);
	 }
}
