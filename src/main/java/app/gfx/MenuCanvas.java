/*
 * Draws every menu screen of the game on one full-screen canvas and turns key presses into menu
 * moves. The static screenState chooses both what paint draws and how handleInput reads keys.
 * keyPressed and keyReleased record the key, and consumeKey hands it out once per press, or
 * repeatedly while it is held and not yet handled. handleInput then moves selection, changes
 * screens through setScreenState, or sets pendingAction for applyPendingAction to carry out;
 * updateSplash fades the logo in and then moves to screen 11 with action 0, and endIntro later
 * opens the main menu. Screens share static state (selection, scroll position, the text arrays and
 * the loaded images), so a text array must be filled before the screen that draws it is set.
 */
package app.gfx;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 *
 * MenuCanvas
 * 
 * A class used for handling every menu screen of the game:
 * drawing them and reacting to key input.
 *
 */
public final class MenuCanvas extends Canvas{

//--------------------------------fields----------------------------------------
	
	//main MIDlet
    private GameMidlet game;
    
    //default screen size
    public static int screenWidth = 176;
    /**
     * The layout uses these fixed defaults; refreshSize queries the canvas but does not write the
     * sizes back, so all positions assume a 176 by 205 screen.
     */
    public static int screenHeight = 205;
    /**
     * Computed once per instance from the static defaults, 176 >> 1 = 88 and 205 >> 1 = 102; later
     * changes to screenWidth or screenHeight do not move them.
     */
    public int centerX = screenWidth >> 1;
    public int centerY = screenHeight >> 1;
    
    //generic blinking counter for the scroll arrows
    private static int blinkCounter;
    /**
     * blinkCounter counts paints of the scroll screens; when it passes GameMidlet.blinkPeriod it
     * is reset and blinkOn flips, so the scroll arrows show for one period and hide for the next.
     */
    private static boolean blinkOn;
    
    //distance between text lines
    private static int lineHeight;
    
    //generic action to be processed in the update loop
    public static int pendingAction = -1;
    
    //array used to hold and display wrapped text blocks
    private static String[] textLines;
    
    //master state of this menucanvas
    static int screenState = 1;
    
    //MenuCanvas Sub-state e.g. user-selected option.
    private static int selection;
    
    //number of entries of the main menu
    static int menuItemCount = 5;
    
    //text ids of the entries of each menu screen
    static int[] mainMenuLabelIds = {1800, 1799, 1797, 1792, 1795};

	/**
	 * Text ids for the two entries of screen 4, drawn in array order; handleInput treats index 0
	 * as continuing with persistGame(false) and index 1 as leading to the confirmation on screen
	 * 10.
	 */
	private static int[] optionLabelIds = {2561, 2560};

	/**
	 * Text ids for the three entries of screen 6; paint shows the sound flag on index 0, the
	 * vibration flag on index 1 and the current language on the last index, and handleInput relies
	 * on the same order.
	 */
	private static int[] settingLabelIds = {2307, 2308, 515};

	/**
	 * Text ids for the two entries of screen 5; selecting index 0 opens text 1025 and index 1
	 * opens text 1024 in the scrollable box.
	 */
	private static int[] confirmLabelIds = {1796, 1794};

	/**
	 * Index of the first wrapped line shown on screens 7, 14 and 15; setScreenState resets it to
	 * 0, and the key handlers keep it between 0 and max(0, wrappedLines.length -
	 * visibleLineCount).
	 */
	private static int scrollOffset; //scrollable texts utilities
	/**
	 * How many wrapped lines fit in the box; setScreenState derives it for the full-height box,
	 * and the boxed branch of screens 14 and 15 in paint overwrites it with the smaller count that
	 * fits below the title.
	 */
	private static int visibleLineCount;
	/**
	 * Lines drawn by the scrollable screens; they must be filled before screen 7 is set, since
	 * paint reads their length on every frame there.
	 */
	private static String[] wrappedLines;
	/**
	 * Screen that the back key on screen 7 returns to; it is 3 for the about page and 5 for the
	 * two texts opened from screen 5.
	 */
	private static int returnScreen; //used to return to previous screen after a scrollable text is done.
	
	//start time of the logo fade and of the intro
	long splashStartTime;
	
    /**
     * Shared image slot: updateSplash uses it briefly to read the logo and then clears it, and
     * setScreenState later loads the title picture into it when certain menu screens open.
     */
    static Image splashImage = null;
    /**
     * Drawn at the bottom of screen 2; it is loaded together with the title picture by the softkey
     * on screen 0 and dropped by endIntro.
     */
    private static Image backgroundImage = null;
    
    //logo pixels, faded in by changing their alpha
    private int[] logoPixels = null;

	//logo dimensions
    private int logoWidth;
    /**
     * Logo size in pixels, set when updateSplash reads the logo; paint uses the width as the scan
     * length for drawRGB.
     */
    private int logoHeight;
	
    /**
     * Created anew each time paint runs with screenState 1, so they stay null until the logo
     * screen has been painted once.
     */
    public static TextRenderer primaryRenderer;
    public static TextRenderer secondaryRenderer;
    private static TextRenderer tertiaryRenderer;

    //key state handling (down-up)
    private boolean keyLatched = false;
    /**
     * keyDown tracks whether a key is physically held, while keyLatched marks a press that
     * consumeKey has not yet delivered.
     */
    private boolean keyDown = false;
    /**
     * Set by a handler once it has acted on the current key, so consumeKey stops repeating a held
     * key; keyPressed clears it for each new press.
     */
    public boolean inputConsumed = false;
    
    /** Last key pressed code. It's set to "no key" (Integer.MIN_VALUE) after handled... */
    public static int lastKeyCode = Integer.MIN_VALUE;

//----------------------------constructor---------------------------------------

	public MenuCanvas(GameMidlet game){
		
		//MIDlet instance reference
		this.game = game;

		//generic canvas settings
		refreshSize();
		// The canvas takes the whole display, and each screen draws its own softkey texts in the
		// bottom corners. lineHeight, set next, must be known before setScreenState opens a scroll
		// screen, since it divides by it.
		setFullScreenMode(true);

		/*base font height to define lines on menu screens -
		used to arrange stuff on screen as well.*/
		lineHeight = Font.getDefaultFont().getHeight();

	}

	/**queries the canvas dimensions; the results are not stored*/
	public final void refreshSize() {
		// The returned sizes are discarded, so screenWidth, screenHeight and the centre fields
		// keep their defaults.
		getWidth();
		getHeight();
	}

	/**
	 * Switches the screen and resets the selection, so every screen opens with entry 0
	 * highlighted, including when coming back from a text page.
	 */
	static void setScreenState(int aState) {
		MenuCanvas.screenState = aState;
		MenuCanvas.selection = 0;
		
		//if one of the following screenStates are set, we have scrollable text screens...
		if (aState == 7 || aState == 14 || aState == 15) {

			// Scroll screens open at the top of the text with the arrows visible.
			scrollOffset = 0;
			blinkCounter = 0;
			blinkOn = true;
			// The box height divided by the line height: with a 16-pixel font (205 - 20 - 19) / 16
			// = 166 / 16 = 10 lines. The 20 matches the first text row of screen 7 and the 19 the
			// softkey strip below the box.
			visibleLineCount = (MenuCanvas.screenHeight - 20 - 19) / MenuCanvas.lineHeight;
		}

		//also, this is a useful place to load the splash image...
		if ((aState == 3 || aState == 12 ||
				aState == 4 || aState == 5 || aState == 6 || aState == 9) && MenuCanvas.splashImage == null) {
			// The title picture is loaded only while the slot is empty, when one of these screens
			// opens; a failed load leaves it null, and paint checks for null before drawing it.
			try {
				MenuCanvas.splashImage = Image.createImage("/splash_en.png");
			} catch (java.io.IOException e) {
			}
		}
	}
	
	/**
	 * Rewrites the alpha byte of every logo pixel and keeps its colour, as (p & 0x00FFFFFF) |
	 * (alpha << 24), because & binds tighter than |. For p = 0x00123456 and alpha 0x7F the result
	 * is 0x7F123456. It does nothing once the buffer has been released.
	 */
	private void setLogoAlpha(int alpha) {

		if (logoPixels != null) {

			for (int i = 0; i < logoPixels.length; i++) {

				logoPixels[i] = logoPixels[i] & 0x00FFFFFF | (alpha << 24);
			}
		}
	}

	/**
	 * Carries out the deferred actions 0 and 1 and leaves any other value of pendingAction
	 * untouched. pendingAction is reset only after the resource loads, so screens 0, 6, 8 and 11
	 * keep showing image 138 while those loads run.
	 */
	public final void applyPendingAction() {

		// Action 0 is queued at the end of the logo splash. When hasSettings is true,
		// persistSettings(false) runs, resource groups 2 and 9 load and screen 0 opens; otherwise
		// the language becomes "en" and the current screen stays, which is screen 11 when reached
		// from updateSplash.
		if (pendingAction == 0) {

			if( GameMidlet.hasSettings() ) {

				GameMidlet.persistSettings(false);
				game.loadResources(new int[]{2, 9});
				setScreenState(0);
			}
			else {
				
				GameMidlet.language = "en";

				game.loadResources(new int[]{2, 9});
			}

			pendingAction = -1;

		} else if (pendingAction == 1) {

			// Maps the row chosen on screen 11 to a language code in the same order as the names
			// 516 to 521 that screen lists: row 0 gives "en" and row 5 gives "pt". Any other value
			// keeps the current language.
			switch (selection) {

				case 0:
					GameMidlet.language = "en";
					break;
				case 1:
					GameMidlet.language = "es";
					break;
				case 2:
					GameMidlet.language = "fr";
					break;
				case 3:
					GameMidlet.language = "de";
					break;
				case 4:
					GameMidlet.language = "it";
					break;
				case 5:
					GameMidlet.language = "pt";
					break;
			}

			// Loads the resource groups for the chosen language, then persistSettings(true) runs
			// and screen 0 opens.
			game.loadResources(new int[]{2, 7, 10, 9, 4, 1, 3, 11, 29});
			GameMidlet.persistSettings(true);
			MenuCanvas.setScreenState(0);
			pendingAction = -1;
		}

	}
	
	/**
	 * Called repeatedly during the logo screen. The first call reads the logo pixels and starts
	 * the clock, and later calls raise the alpha in steps by elapsed time: 0 below 167 ms, then
	 * 0x3F, 0x7F, 0xBF, and 0xFF from 668 ms. At 2668 ms it leaves the splash.
	 */
	public final void updateSplash() {

		//load the logo pixels once
		if (logoPixels == null) {
			
			// If the logo cannot be read, logoPixels stays null and splashStartTime is not set
			// here; while it still holds its initial 0, the elapsed-time test below passes at once
			// and the splash ends on this same call.
			try {

				// splashImage serves only as a temporary holder here; it is cleared right after
				// the pixels are copied, so the slot is free for the title picture.
				splashImage = Image.createImage("/konami_logo.png");

				logoWidth = splashImage.getWidth();
				logoHeight = splashImage.getHeight();

				logoPixels = new int[logoWidth * logoHeight];

				// Copies the whole image into the buffer with the logo width as scan length, so
				// row r starts at index r * logoWidth.
				splashImage.getRGB(logoPixels,0 ,logoWidth,0,0,logoWidth,logoHeight);

				// Starting at alpha 0 keeps the logo fully transparent until 167 ms have passed.
				setLogoAlpha(0);

				//only the pixel copy is kept
				splashImage = null;

				splashStartTime = System.currentTimeMillis();

			} catch (IOException e) {
			}
		}

		long now = 0;

		// now is captured once and reused by every branch, so all thresholds are judged against
		// the same moment. The branches are tested from the largest threshold down: at 400 ms the
		// tests for 2668, 668 and 501 fail and the 334 branch sets alpha 0x7F.
		if ((now = System.currentTimeMillis()) - splashStartTime >= 2668L) {

			// Releasing the buffer also stops the logo drawing, since paint for screen 1 skips
			// drawRGB when it is null.
			logoPixels = null;	//clean this (heavy) buffer

			//cleanup pressed keys...
			lastKeyCode = Integer.MIN_VALUE;

			//preload image 138, shown while a pending action runs
			try{

				// Image 138 is what screens 0, 6, 8 and 11 show while pendingAction is not -1, so
				// it is loaded before action 0 is queued; a failed load just leaves those screens
				// without it.
				SpriteManager.images[ 138 ]
					= Image.createImage("/" + String.valueOf(138)  + ".png" );
			}catch(java.io.IOException e ) {}

			// Queues the first-start action for applyPendingAction, then opens the language list,
			// which shows image 138 until that action finishes.
			pendingAction = 0;

			setScreenState(11);

			return;

		} else if (now - splashStartTime >= 668L) {

			//set logo alpha to 255
			setLogoAlpha(0xFF);

		} else if (now - splashStartTime >= 501L) {

			//set logo alpha to 191
			setLogoAlpha(0xBF);

		} else if (now - splashStartTime >= 334L) {

			//set logo alpha to 127
			setLogoAlpha(0x7F);

		} else if (now - splashStartTime >= 167L) {

			//set logo alpha to 63
			setLogoAlpha(0x3F);
		}
	}

	/**
	 * Does nothing until 2100 ms have passed since splashStartTime, which only updateSplash sets
	 * in this class. After that it frees the background picture, loads the resource groups and
	 * opens the main menu.
	 */
	public final void endIntro() {

		if (System.currentTimeMillis() - splashStartTime >= 2100L) {

			//cleanup pressed keys...
			lastKeyCode = Integer.MIN_VALUE;

			backgroundImage = null;

			game.loadResources(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
			MenuCanvas.setScreenState(3);
		}
	}

	/**
	 * Draws the current screen. Nothing is drawn until the game thread runs, and while loading
	 * only the progress bar appears, plus a highlighted label when saving. The switch sits in a
	 * try whose catch is empty, so an exception ends the frame where it happens with no other
	 * effect.
	 */
	protected final void paint(Graphics g) {

		//if game is not properly initialized...
		if(!game.threadRunning)
			return;
        
		// On the game screen a transition is drawn first and the switch below then draws the
		// screen. Transition types 0 and 5, and any clearColor other than -1, skip it.
		if( game.transitionType != 0 && game.transitionType != 5
			&& GameMidlet.clearColor == -1
			&& MenuCanvas.screenState == 8 ) {

			game.renderTransition(g);
		}
		
		if (GameMidlet.loading) {

			//resume timer again after loads to repaint the loading screen
			if(GameMidlet.loadTimerActive)
				GameMidlet.startTime = System.currentTimeMillis();

			//displays loading progressbar
            game.renderProgressBar(g);
			
			if (GameMidlet.saving) {
				// Drawn centred with its bottom at mid-screen, with text colour 0, no outline (-1)
				// and background 0xEBE2B3.
				MenuCanvas.drawHighlightedText(g,
						game.getString(7441),
						MenuCanvas.screenWidth >> 1,
						MenuCanvas.screenHeight >> 1,0,-1,0xEBE2B3,Graphics.BOTTOM | Graphics.HCENTER);
			}

			return;
		}
       
		try {

        	// Each case clears or covers the screen itself. The y variable declared under case 4
        	// is shared by later cases because a switch body is one scope, and each case assigns
        	// it before use.
        	switch (MenuCanvas.screenState) {
        		
			case 0: //sound settings shown on the first start
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

				// While an action is pending, only image 138 is drawn, centred over the black
				// fill.
				if( MenuCanvas.pendingAction != -1 ) {
					
					if( SpriteManager.images[138] != null )
						g.drawImage(SpriteManager.images[138],
							MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

					return;
				}
				
				// (lineHeight << 1) / 2 equals lineHeight, so the two rows start one line above
				// centerY and at centerY: with a 16-pixel font they are at 86 and 102.
				int y2 = centerY - ( MenuCanvas.lineHeight << 1 ) / 2;
				
				for (int i = 0; i < 2; ++i) {
					
					if (i == MenuCanvas.selection) {
						
						g.setColor(0xFF0000);
					} else {
						
						g.setColor(0xFFFFFF);
					}
					
					if (i == 0) {
						// Compared by reference: the codes assigned in applyPendingAction are
						// string literals, which Java interns, so a language set there matches
						// these literals.
						if( GameMidlet.language == "fr" ){
						
							//French puts a space before the colon
							TextRenderer.drawText(g,
								(game.getString(2307) + " : " + (GameMidlet.soundOn
									? game.getString ( 2306 ) : game.getString ( 2305)))
								, centerX, y2, Graphics.TOP | Graphics.HCENTER);
						}
						else{
							
							TextRenderer.drawText(g,
								(game.getString(2307) + ": " + (GameMidlet.soundOn
									? game.getString ( 2306 ) : game.getString ( 2305)))
								, centerX, y2, Graphics.TOP | Graphics.HCENTER);
						}
					} else if( GameMidlet.language == "fr" ) {

						TextRenderer.drawText(g,
							(game.getString(2308) + " : " + (GameMidlet.vibrationOn
								? game.getString ( 2306 ) : game.getString ( 2305)))
							, centerX, y2, Graphics.TOP | Graphics.HCENTER);
					} 
					else {

						TextRenderer.drawText(g,
							(game.getString(2308) + ": " + (GameMidlet.vibrationOn
								? game.getString ( 2306 ) : game.getString ( 2305)))
							, centerX, y2, Graphics.TOP | Graphics.HCENTER);
					}
					
					y2 += MenuCanvas.lineHeight;
				}
				
				//default font for legibility...
				g.setFont(GameMidlet.smallFont);

				g.setColor(0xFFFFFF);
				
				// Softkey labels go in the bottom corners, one pixel inside the edges, in the
				// small font set just above.
				TextRenderer.drawText(g, game.getString(513), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawText(g, game.getString(514), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				
				break;

			case 1: //logo fade-in
				
				g.setColor(0xFFFFFF);
				
				// The white fill is the backdrop for the logo. The logo is drawn with alpha
				// processing so the fade set by updateSplash shows, centred with a 4-pixel shift
				// right: a 100-pixel-wide logo lands at x = (176 - 100) / 2 + 4 = 42.
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

				//allocate the text renderers
				MenuCanvas.primaryRenderer = new TextRenderer();
				MenuCanvas.secondaryRenderer = new TextRenderer();
				MenuCanvas.tertiaryRenderer = new TextRenderer();

				//display logo...
				if( logoPixels != null )
				g.drawRGB(logoPixels,
					0, logoWidth,
					((MenuCanvas.screenWidth - logoWidth) >> 1) + 4 ,
					(MenuCanvas.screenHeight - logoHeight) >> 1, logoWidth, logoHeight, true);

				break;
			
			case 2: //splash with background picture
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( backgroundImage != null )
					g.drawImage(backgroundImage,
						centerX, MenuCanvas.screenHeight,Graphics.BOTTOM | Graphics.HCENTER);
				if( splashImage != null )
					g.drawImage(splashImage,
						centerX, 5,Graphics.TOP | Graphics.HCENTER);
				
				break;

			case 3: //main menu
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( splashImage != null )
					
					g.drawImage(splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);
				
				// When demoState is positive, text 2049 is drawn at y 67, between the title
				// picture and the menu.
				if( GameMidlet.demoState() > 0 ) {
					
					g.setColor( 0xFFB655 );
					TextRenderer.drawText(g, game.getString(2049), centerX, 67, Graphics.TOP | Graphics.HCENTER);
				}
				
				if (GameMidlet.loading) {
					
					game.render(g);
					
					return;
				}
					
				// Centres five rows of lineHeight + 2 on centerY, but never above 80, below the
				// title picture: with a 16-pixel font, 102 - (18 * 5) / 2 = 57, so menuY becomes
				// 80.
				int menuY = centerY - ( ( MenuCanvas.lineHeight + 2 ) * MenuCanvas.menuItemCount ) / 2;
				
				//keep the menu below the splash image
				if( menuY <= 79 )
					menuY = 80;

				// Only three entries are shown: the previous one at menuY + rowHeight, the
				// selected one at menuY + 2 * rowHeight and the next one at menuY + 3 * rowHeight.
				// With menuY 80 and rowHeight 17 they are at 97, 114 and 131, and the arrows sit 4
				// and 7 pixels below the first and last of these.
				int rowHeight = MenuCanvas.lineHeight + 1;

				//arrow above the entries
				g.drawImage(GameMidlet.arrowUpMenuImage,
					MenuCanvas.screenWidth
					- GameMidlet.arrowUpMenuImage.getWidth() - 5
					, menuY + rowHeight + 4
					, Graphics.TOP | Graphics.LEFT);

				//arrow below the entries
				g.drawImage(GameMidlet.arrowDownMenuImage,
					MenuCanvas.screenWidth
					- GameMidlet.arrowUpMenuImage.getWidth() - 5
					, menuY + (rowHeight * 3) + 7
					, Graphics.TOP | Graphics.LEFT);

				//display previous option; before the first comes the last entry
				g.setColor(0xFFFFFF);

				// With selection 0, the previous slot wraps to the last entry, index menuItemCount
				// - 1.
				if (MenuCanvas.selection == 0) {

					TextRenderer.drawText(g,
						game.getString(MenuCanvas.mainMenuLabelIds[MenuCanvas.menuItemCount - 1])
							, centerX
							, menuY + rowHeight, Graphics.TOP | Graphics.HCENTER);
				}
				else {

					// An entry whose id is 2060 is drawn in colour 0xFFF000 instead of white.
					if ( MenuCanvas.mainMenuLabelIds[MenuCanvas.selection - 1] 
						   == 2060
				    ) {

						g.setColor(0xFFF000);

						TextRenderer.drawText(g, game.getString(
						MenuCanvas.mainMenuLabelIds[MenuCanvas.selection - 1]), centerX
							, menuY + rowHeight, Graphics.TOP | Graphics.HCENTER);

					} else {

						TextRenderer.drawText(g, game.getString(
							MenuCanvas.mainMenuLabelIds[MenuCanvas.selection - 1]), centerX
							, menuY + rowHeight, Graphics.TOP | Graphics.HCENTER);
					}
				}
				
				g.setColor(0xFFFFFF);

				// On the last entry the next slot wraps to index 0, with the same 2060 colouring.
				if ( MenuCanvas.selection == MenuCanvas.menuItemCount-1 ) {

					if ( MenuCanvas.mainMenuLabelIds[0] == 2060 ) {

						g.setColor(0xFFF000);

						TextRenderer.drawText(g, game.getString(
							MenuCanvas.mainMenuLabelIds[0]), centerX
							, menuY + (rowHeight * 3), Graphics.TOP | Graphics.HCENTER);

					} else {

						TextRenderer.drawText(g, game.getString(
							MenuCanvas.mainMenuLabelIds[0])
							, centerX, menuY + (rowHeight * 3), Graphics.TOP | Graphics.HCENTER);
					}
				}
				else{//display next option...

					TextRenderer.drawText(g, game.getString(
						MenuCanvas.mainMenuLabelIds[ MenuCanvas.selection + 1 ])
							, centerX, menuY + (rowHeight * 3), Graphics.TOP | Graphics.HCENTER);
				}

				//selected option
				g.setColor(0xFF0000);

				// Drawn last, in red, on the middle row.
				TextRenderer.drawText(g, game.getString(
					MenuCanvas.mainMenuLabelIds[MenuCanvas.selection])
						, centerX, menuY + (rowHeight * 2), Graphics.TOP | Graphics.HCENTER);
				
				g.setFont(GameMidlet.smallFont);
				g.setColor(0xFFFFFF);
				TextRenderer.drawText(g, game.getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				break;
				
			case 4: //choice between the two optionLabelIds entries
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( splashImage != null )
					
					g.drawImage(splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);
				
				if (GameMidlet.loading) {
					
					game.render(g);
					return;
				}
					
				// Two rows centred the same way as on screen 0; the row equal to selection is red.
				int y = centerY - ( MenuCanvas.lineHeight << 1 ) / 2;
				
				for (int i = 0; i < 2; ++i) {
					
					if (i == MenuCanvas.selection) {
						
						g.setColor(0xFF0000);
					} else {
						
						g.setColor(0xFFFFFF);
					}
					
					TextRenderer.drawText(g, game.getString(MenuCanvas.optionLabelIds[i]), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
				}
				
				g.setFont(GameMidlet.smallFont);
				g.setColor(0xFFFFFF);
				TextRenderer.drawText(g, game.getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawText(g, game.getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				
				break;
				
			case 5: //choice between the two confirmLabelIds entries
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( MenuCanvas.splashImage != null )
					
					g.drawImage(MenuCanvas.splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);
				
				y = centerY - ( MenuCanvas.lineHeight << 1 ) / 2;
				
				for (int i = 0; i < 2; ++i) {
					
					if (i == MenuCanvas.selection) {
						
						g.setColor(0xFF0000);
					} else {
						
						g.setColor(0xFFFFFF);
					}
					TextRenderer.drawText(g, game.getString(confirmLabelIds[i]), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
				}
				
				g.setFont(GameMidlet.smallFont);
				g.setColor(0xFFFFFF);
				TextRenderer.drawText(g, game.getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawText(g, game.getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				break;
				
			case 6: //settings (settingLabelIds)
				
				// Here the pending-action image is drawn before any fill, so it appears over
				// whatever the last frame left.
				if( MenuCanvas.pendingAction != -1 ) {
					
					if( SpriteManager.images[138] != null )
						g.drawImage(SpriteManager.images[138],
							MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					return;
				}
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( MenuCanvas.splashImage != null )
					g.drawImage(MenuCanvas.splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);
				
				// Centres the rows on centerY: with three entries and a 16-pixel font, y starts at
				// 102 - 48 / 2 = 78.
				y = centerY - MenuCanvas.lineHeight*settingLabelIds.length / 2;
				String entryText;
				for (int i = 0; i < settingLabelIds.length; ++i) {
					
					if (i == MenuCanvas.selection) {
						
						g.setColor(0xFF0000);
					} else {
						
						g.setColor(0xFFFFFF);
					}
					
					// Each row is its label plus a separator and a value. Row 0 appends text 2306
					// or 2305 for the sound flag, row 1 does the same for vibration, and the last
					// row appends the name of the current language.
					if( GameMidlet.language == "fr" )
						entryText = game.getString(settingLabelIds[i]) + " : ";
					else
						entryText = game.getString(settingLabelIds[i]) + ": ";
					
					if (i == 0) {
						
						entryText += GameMidlet.soundOn ? game.getString(2306) : game.getString(2305);
					} else if (i == 1) {
						
						entryText += GameMidlet.vibrationOn ? game.getString(2306) : game.getString(2305);
					}
					
					//the last entry shows the current language
					if( i == settingLabelIds.length - 1 ) {
						
						// Language names use ids 516 to 521 in the order en, es, fr, de, it, pt; a
						// code outside these leaves the row with only its label and separator.
						if( GameMidlet.language == "en" )
							entryText += game.getString(516);
						else if( GameMidlet.language == "es" )
							entryText += game.getString(517);
						else if( GameMidlet.language == "fr" )
							entryText += game.getString(518);
						else if( GameMidlet.language == "de" )
							entryText += game.getString(519);
						else if( GameMidlet.language == "it" )
							entryText += game.getString(520);
						else if( GameMidlet.language == "pt" )
							entryText += game.getString(521);
					}
					
					TextRenderer.drawText(g, entryText, centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
				}
				
				g.setFont(GameMidlet.smallFont);
				g.setColor(0xFFFFFF);
				
				TextRenderer.drawText(g, game.getString(513), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawText(g, game.getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				
				break;
				
			case 7: //scrollable text box
				
				g.setColor(0x000000);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

				//text box background
				g.setColor(0xEBE2B3);
				// The box keeps a 2-pixel margin and ends above the 19-pixel softkey strip, 172 by
				// 182 at the default size, with the border one pixel inside it at 169 by 179.
				g.fillRect(2, 2, MenuCanvas.screenWidth - 4, MenuCanvas.screenHeight - 19  - 4);

				//text box borderline (black)
				g.setColor(0x000000);
				g.drawRect(3, 3, MenuCanvas.screenWidth - 7, MenuCanvas.screenHeight - 19 - 7);
				
				//defined delay until the arrows blink
				if (++blinkCounter > GameMidlet.blinkPeriod) {
					
					blinkCounter = 0;
					
					blinkOn = !blinkOn;
				}
				
				//scrolling up / down arrows
				if (blinkOn) {
					
					// The up arrow shows only when lines are hidden above; the down arrow shows
					// only while scrollOffset + visibleLineCount is below the line count. With 25
					// lines, 10 visible and offset 15 there is no down arrow.
					if (scrollOffset > 0 && GameMidlet.scrollArrowUp != null) {
						
						g.drawImage(GameMidlet.scrollArrowUp, MenuCanvas.screenWidth - GameMidlet.scrollArrowUp.getWidth() - 5,
												5, 0);
					}
					if (scrollOffset + visibleLineCount < wrappedLines.length && GameMidlet.scrollArrowDown != null) {

						g.drawImage(GameMidlet.scrollArrowDown, MenuCanvas.screenWidth - GameMidlet.scrollArrowDown.getWidth() - 5,
												MenuCanvas.screenHeight - GameMidlet.scrollArrowDown.getHeight() - 19 - 5, 0);
					}
				}
				
				// Text rows start at y 20 inside the box, one lineHeight apart, in the small font.
				g.setFont(GameMidlet.smallFont);

				//text itself..
				for (int i = 0; i < visibleLineCount && scrollOffset + i < wrappedLines.length; ++i) {
					
					// Reads up to visibleLineCount lines from scrollOffset, stopping at the last one.
					TextRenderer.drawText(g, wrappedLines[scrollOffset + i],
											5,
											20 + MenuCanvas.lineHeight * i,
											Graphics.TOP | Graphics.LEFT);
				}
				
				g.setColor(0xFFFFFF);
				
				TextRenderer.drawText(g, game.getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				break;
				
			case 8: //game
				
				// Game screen: image 138 covers it while an action is pending; otherwise the game
				// draws itself.
				if( MenuCanvas.pendingAction != -1 ) {
					
					if( SpriteManager.images[138] != null )
						g.drawImage(SpriteManager.images[138],
							MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					return;
				}
					
				game.render(g);
				break;
				
			case 9: //wrapped text page

				g.setColor(0x000000);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

				if(GameMidlet.loading) {

					game.render(g);
					return;
				}

				else{ //display the text without scrolling...
					
					g.setColor(0xFFFFFF);


					// Centres the block on mid-screen using half the line count rounded up: for 5
					// lines, (5 >> 1) + (5 & 1) = 3, so with a 16-pixel font y = 102 - 48 = 54.
					y = (MenuCanvas.screenHeight >> 1) - ( ( textLines.length >> 1 ) + (textLines.length & 1) ) * MenuCanvas.lineHeight;

					for (int i = 0; i < textLines.length; ++i) {

						TextRenderer.drawText(g, textLines[i], MenuCanvas.screenWidth >> 1, y + i * MenuCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
					}

					g.setFont(GameMidlet.smallFont);

					// Softkeys 529 and 523; handleInput quits on the select keys and returns to
					// screen 3 on codes 22 and -22.
					TextRenderer.drawText(g, game.getString(529), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					TextRenderer.drawText(g, game.getString(523), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}

				break;
				
			case 10: //new game confirmation text
				
				g.setColor(0x000000);
				
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                
				if( GameMidlet.loading ) {
					
					game.render(g); return; }

				g.setColor(0xFFFFFF);

				// Same rounded-up centring as screen 9, applied to the confirmation text that
				// handleInput splits before opening this screen.
				y = (MenuCanvas.screenHeight >> 1) - ( ( textLines.length >> 1 ) + (textLines.length & 1) ) * MenuCanvas.lineHeight;

				for (int i = 0; i < textLines.length; ++i) {
					
					TextRenderer.drawText(g, textLines[i],
											MenuCanvas.screenWidth >> 1, y + i * MenuCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
				}

				g.setFont(GameMidlet.smallFont);
				
				TextRenderer.drawText(g, game.getString(529), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawText(g, game.getString(523), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 11: //language selection
				
				g.setColor(0x000000);

				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( MenuCanvas.pendingAction != -1 ) {
					
					if( SpriteManager.images[138] != null )
						g.drawImage(SpriteManager.images[138],
							MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					return;
				}
				
				// Six language rows centred on centerY, showing ids 516 + i, so row i matches the
				// code applyPendingAction picks for selection i.
				y = centerY - MenuCanvas.lineHeight * 6 / 2;
				for (int i = 0; i < 6; ++i) {
					
					if (i == MenuCanvas.selection) {
						
						g.setColor(0xFF0000);
					} else {
						
						g.setColor(0xFFFFFF);
					}
					TextRenderer.drawText(g, game.getString(516 + i), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
				}

				g.setFont(GameMidlet.smallFont);
				g.setColor(0xFFFFFF);
				
				TextRenderer.drawText(g, game.getString(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 12: //wrapped notice text

				g.setColor(0x000000);

				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( MenuCanvas.splashImage != null )
					
					g.drawImage(MenuCanvas.splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);
				
				// The notice is wrapped again on every paint, to the screen width less 10, and
				// drawn from one line above centerY.
				String[] lines = GameMidlet.wrapText(game.getString(2048), MenuCanvas.screenWidth - 10);

				y = centerY - ( MenuCanvas.lineHeight << 1 ) / 2;

				for( int i = 0; i < lines.length; ++i ) {
					
					g.setColor(0xFFFFFF);
					
					TextRenderer.drawText(g, lines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
					
					y += MenuCanvas.lineHeight;
				}

				g.setFont(GameMidlet.smallFont);

				g.setColor(0xFFFFFF);

				TextRenderer.drawText(g, game.getString(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                
				break;
			case 13: //three-line notice before starting

				g.setColor(0x000000);

				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( MenuCanvas.splashImage != null )
					
					g.drawImage(MenuCanvas.splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);

				// Three fixed lines drawn from one line above centerY, with softkeys 2051 and
				// 2056.
				y = centerY - ( MenuCanvas.lineHeight << 1 ) / 2;
				
				g.setColor(0xFFFFFF);
				TextRenderer.drawText(g, game.getString(2049), centerX, y, Graphics.TOP | Graphics.HCENTER);
				y += MenuCanvas.lineHeight;
				TextRenderer.drawText(g, game.getString(2063), centerX, y, Graphics.TOP | Graphics.HCENTER);
				y += MenuCanvas.lineHeight;
				TextRenderer.drawText(g, game.getString(2062), centerX, y, Graphics.TOP | Graphics.HCENTER);

				g.setFont(GameMidlet.smallFont);
				
				g.setColor(0xFFFFFF);
				
				TextRenderer.drawText(g, game.getString(2051), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawText(g, game.getString(2056), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				break;

			case 14: //title page with text, right softkey 2059
			case 15: //title page with text, right softkey 2056

				// The text is wrapped anew on every paint, so wrappedLines holds this text
				// whenever screen 14 or 15 has been painted.
				wrappedLines = GameMidlet.wrapText(game.getString(2061), MenuCanvas.screenWidth - 10);

				g.setColor(0x000000);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				
				if( MenuCanvas.splashImage != null )
					
					g.drawImage(MenuCanvas.splashImage,
						centerX, 5, Graphics.TOP | Graphics.HCENTER);
				
                // The title lines start four lines above centerY, and the body starts two lines
                // below the second title line: with a 16-pixel font they are at 38 and 54, and the
                // body at 86.
                y = centerY - ( MenuCanvas.lineHeight << 1 ) / 2;
				
                g.setColor(0xFFFFFF);
				
				y -= MenuCanvas.lineHeight * 3;

				TextRenderer.drawText(g, "SILENT HILL", centerX, y, Graphics.TOP | Graphics.HCENTER);

				y += MenuCanvas.lineHeight;
				TextRenderer.drawText(g, "MOBILE 2", centerX, y, Graphics.TOP | Graphics.HCENTER);
				y += MenuCanvas.lineHeight << 1;

				// demoState 2 shows five fixed lines, demoState 1 shows the wrapped text in a
				// scroll box starting at the body position, and other values show neither.
				if( GameMidlet.demoState() == 2 ) {

					TextRenderer.drawText(g, game.getString(2064), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
					TextRenderer.drawText(g, game.getString(2050), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
					TextRenderer.drawText(g, game.getString(2053), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
					TextRenderer.drawText(g, game.getString(2054), centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += MenuCanvas.lineHeight;
					TextRenderer.drawText(g, game.getString(2055), centerX, y, Graphics.TOP | Graphics.HCENTER);
				}
				else if( GameMidlet.demoState() == 1 ) {

					g.setColor(0x000000);
					g.fillRect(0, y, MenuCanvas.screenWidth, MenuCanvas.screenHeight - y);

					//text box background
					g.setColor(0xEBE2B3);
					// The box starts 3 pixels above y and ends above the softkey strip: with y 86
					// its height is 205 - 19 - 86 - 4 + 5 = 101.
					g.fillRect(2, y-3, MenuCanvas.screenWidth - 4, MenuCanvas.screenHeight - 19  - y - 4 + 5);

					//text box borderline (black)
					g.setColor(0x000000);
					g.drawRect(3, y-2, MenuCanvas.screenWidth - 7, MenuCanvas.screenHeight - 19 - y - 7 + 5);

					//defined delay until the arrows blink
					if (++blinkCounter > GameMidlet.blinkPeriod) {

						blinkCounter = 0;

						blinkOn = !blinkOn;
					}

					//scrolling up / down arrows
					if (blinkOn) {

						if (scrollOffset > 0 && GameMidlet.scrollArrowUp != null) {

							g.drawImage(GameMidlet.scrollArrowUp, MenuCanvas.screenWidth - GameMidlet.scrollArrowUp.getWidth() - 5,
													y + 5, 0);
						}
						if (scrollOffset + visibleLineCount < wrappedLines.length && GameMidlet.scrollArrowDown != null) {

							g.drawImage(GameMidlet.scrollArrowDown, MenuCanvas.screenWidth - GameMidlet.scrollArrowDown.getWidth() - 5,
													MenuCanvas.screenHeight - GameMidlet.scrollArrowDown.getHeight() - 19 - 5, 0);
						}
					}
					// Recomputed for the space below the title, e.g. (205 - 86 - 19) / 16 = 6
					// lines; handleInput clamps scrolling on these screens with this value.
					visibleLineCount = (MenuCanvas.screenHeight - y - 19) / MenuCanvas.lineHeight;
					g.setFont(GameMidlet.smallFont);

					//text itself..
					for (int i = 0; i < visibleLineCount && scrollOffset + i < wrappedLines.length; ++i) {

						TextRenderer.drawText(g, wrappedLines[scrollOffset + i],
												5,
												y + i * MenuCanvas.lineHeight,
												Graphics.TOP | Graphics.LEFT);
					}

				}
				
				g.setFont(GameMidlet.smallFont);
				g.setColor(0xFFFFFF);

				// The right softkey text depends on the screen: 2059 on 14, where back returns to
				// the main menu, and 2056 on 15, where back quits. 2058 appears on the left only
				// in demoState 2.
				if( MenuCanvas.screenState == 14 ) {

					if( GameMidlet.demoState() == 2 ) {

						TextRenderer.drawText(g, game.getString(2058), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}
					TextRenderer.drawText(g, game.getString(2059), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else if( MenuCanvas.screenState == 15 ) {

					if( GameMidlet.demoState() == 2 ) {

						TextRenderer.drawText(g, game.getString(2058), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}
					TextRenderer.drawText(g, game.getString(2056), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			}
			
		} catch (Exception e) {
		}
	}

    /**
     * Reads at most one key per call through consumeKey and applies it to the current screen. Many
     * handlers set lastKeyCode to Integer.MIN_VALUE and inputConsumed to true before acting;
     * consumeKey then reports no key until the next press, even while the key is held, so one
     * press acts once.
     */
    public final void handleInput() {

		switch (MenuCanvas.screenState) {

			case 0:
				switch (consumeKey()) {

					case -5:
					case -2:
					case KEY_NUM4:
					case KEY_NUM6:
					case KEY_NUM5:
					case -21:
					case -20:
					case 20:
					case 21:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (MenuCanvas.selection == 0) {

							// The assignment inside the condition flips the flag and tests its new
							// value, so tune 6 is requested only when sound has just been switched
							// on.
							if (GameMidlet.soundOn = !GameMidlet.soundOn) {

								GameMidlet.pendingTune = 6;
							}
						} else if (MenuCanvas.selection == 1) {

							// Same pattern: the 200 ms vibration runs only when vibration has just
							// been switched on.
							if (GameMidlet.vibrationOn = !GameMidlet.vibrationOn) {

								GameMidlet.vibrate(200);
							}
						}
						break;

					case KEY_NUM8:
					case 6:
					case -6:

						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Down wraps from the second row to the first, while up below clamps at
						// the first row instead of wrapping.
						if (++MenuCanvas.selection >= 2) {
							
							//wrap to the first item
							MenuCanvas.selection = 0;
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:

						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--MenuCanvas.selection < 0) {
							
							//stay on the first item
							MenuCanvas.selection = 0;
						}
						break;

					case 22:
					case -22:

						try {
							
							// Loads the two pictures drawn by screen 2, then queues action 3. If
							// the first load throws, the second is not attempted, and paint skips
							// whichever image is null.
							splashImage = Image.createImage("/splash_en.png");

							backgroundImage = Image.createImage("/splash_pic.png");

						} catch (java.io.IOException e) {
						}

						MenuCanvas.pendingAction = 3;
						break;

					default:
						//no-op
						break;
				}
				break;

			case 3:
				switch (consumeKey()) {

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// The chosen row is shifted down by one, so -1 selects that extra entry
						// and 0 to 4 keep their meaning; each branch that calls setScreenState
						// resets selection to 0 again.
						if (GameMidlet.upsellState() > 0 || GameMidlet.demoState() == 2) {

							//an extra first entry shifts the indices by one
							selection--;
						}

						switch (MenuCanvas.selection) {

							case -1:

								// Actions for the extra entry: upsellState 1 opens screen 12,
								// while upsellState 2 and demoState 2 each pass a URL to
								// platformRequest and then quit. A failed request is ignored, and
								// the game still quits.
								if (GameMidlet.upsellState() == 1) {

									setScreenState(12);
								}

								if (GameMidlet.upsellState() == 2) {

									try {

										((MIDlet) game).platformRequest(GameMidlet.getUpsellUrl());

									} catch (Exception e) {
									}

									game.quit();
								}

								if (GameMidlet.demoState() == 2) {

									try {

										((MIDlet) game).platformRequest(GameMidlet.getDemoUrl());

									} catch (Exception e) {
									}

									game.quit();
								}

								break;

							case 0:

								// Starting play: in a demo the notice on screen 13 comes first,
								// and a stored save leads to the two-entry choice on screen 4.
								// Otherwise a new game is built between setLoading(true) and
								// setLoading(false), and the game screen opens.
								game.gameSuspended = false;

								if (GameMidlet.demoState() > 0) {

									setScreenState(13);
								} else if (GameMidlet.hasSavedGame()) {

									setScreenState(4);
								} else {

									game.setLoading(true);

									GameMidlet.clearColor = 0;
									game.startNewGame();
									game.setLoading(false);

									setScreenState(8);
								}

								break;

							case 1:

								if (GameMidlet.upsellState() > 0 || GameMidlet.demoState() == 2) {

									selection++;
								}
								setScreenState(6);
								break;

							case 2:
								setScreenState(5);
								break;

							case 3:
								// Builds the about page from header strings with the app name,
								// version and vendor, then strings 768 to 787 (20 entries), each
								// followed by "^^". The page is wrapped to the screen width less
								// 10 and shown on screen 7, which returns here.
								String page = ((game.getString(256)) + "^^" + game.getString(257)
										+ ": " + game.appName
										+ "^" + game.getString(259)
										+ ": " + game.appVersion
										+ "^" + game.getString(258)
										+ ": " + game.appVendor + "^^");
								for (int i = 768; i <= 787; ++i) {

									page = page + (game.getString(i) + "^^");
								}
								wrappedLines = GameMidlet.wrapText(page, MenuCanvas.screenWidth - 10);
								returnScreen = 3;

								setScreenState(7);
								break;

							case 4:

								// Splits text 1793 to three quarters of the screen width, 132
								// pixels by default, in the default font, then opens screen 9 to
								// show it.
								textLines = GameMidlet.splitText(game.getString(1793),
													(MenuCanvas.screenWidth * 3)>>2, Font.getDefaultFont());
								setScreenState(9);
								break;
						}
						break;

					case KEY_NUM8:
					case 6:
					case -6:

						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Down and up both wrap over the five main entries: 4 plus one becomes 0,
						// and 0 minus one becomes 4.
						if (++MenuCanvas.selection >= MenuCanvas.menuItemCount) {
							
							//wrap to the first item
							MenuCanvas.selection = 0;
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:

						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--MenuCanvas.selection < 0) {
							//wrap to the last item
							MenuCanvas.selection = MenuCanvas.menuItemCount - 1;
						}
						break;
						
					default:
						//no-op
						break;
				}
				break;

			case 4:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						//back to main menu
						setScreenState(3);
						break;

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
							lastKeyCode = Integer.MIN_VALUE;
							inputConsumed = true;

							// Continue: clears the story, input-lock and cutscene flags and marks
							// the world running with the menu closed. It then runs
							// persistGame(false) inside a loading phase and opens the game screen.
							if (selection == 0) {

								game.worldRunning = true;
								game.menuOpen = false;

								GameMidlet.inStory = false;
								GameMidlet.inputLocked = false;
								GameMidlet.cutsceneActive = false;

								game.setLoading(true);
								GameMidlet.clearColor = 0;
								game.persistGame(false);
								game.setLoading(false);

								setScreenState(8);
								return;
							} else if (selection == 1) {

								// The second row splits text 1798 to the screen width less 30 (146
								// by default) in the small font and opens the confirmation on
								// screen 10.
								textLines = GameMidlet.splitText(game.getString(1798), MenuCanvas.screenWidth - 30, GameMidlet.smallFont);

								setScreenState(10);
							}
							break;

					case KEY_NUM8:
					case 6:
					case -6:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Both directions wrap: down from 1 goes to 0, and up from 0 goes to 1.
						if (++MenuCanvas.selection >= 2) {
							
							MenuCanvas.selection = 0;
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--MenuCanvas.selection < 0) {
							
							MenuCanvas.selection = 1;
						}
						break;
				}
				break;

			case 5:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						setScreenState(3);
						break;

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Either row wraps its text to the screen width less 10 and opens screen 7
						// with returnScreen 5, so back comes to this screen again with its first
						// row selected.
						if (selection == 0) {

							wrappedLines = GameMidlet.wrapText(game.getString(1025), MenuCanvas.screenWidth - 10);

							returnScreen = 5;

							setScreenState(7);
						} else if (selection == 1) {
							wrappedLines = GameMidlet.wrapText(game.getString(1024), MenuCanvas.screenWidth - 10);
							
							returnScreen = 5;
							
							setScreenState(7);
						}
						break;

					case KEY_NUM8:
					case 6:
					case -6:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						if (++MenuCanvas.selection >= 2) {
							
							MenuCanvas.selection = 0;
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--MenuCanvas.selection < 0) {
							
							MenuCanvas.selection = 1;
						}
						break;
					default:
						//no-op
						break;
				}
				break;

			case 6:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						// The back key only queues action 4 and stays on this screen, which shows
						// image 138 while the action is pending.
						pendingAction = 4;
						
						break;

					case -5:
					case -2:
					case KEY_NUM4:
					case KEY_NUM6:
					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:

						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						if (selection == 0) {

							// Turning sound off stops the music at once and sets
							// midiReleasePending; turning it on requests tune 6.
							if (!(GameMidlet.soundOn = !GameMidlet.soundOn)) {

								GameMidlet.stopMusic();
							}

							if (GameMidlet.soundOn) {

								GameMidlet.pendingTune = 6;
							} else {

								GameMidlet.midiReleasePending = true;
							}
						} else if (selection == 1) {

							if (GameMidlet.vibrationOn = !GameMidlet.vibrationOn) {

								GameMidlet.vibrate(200);
							}
						}

						//the last entry is the language selection
						if (selection == settingLabelIds.length - 1) {

							// Selecting the language row, index 2, queues action 2 rather than
							// toggling a flag.
							pendingAction = 2;
						}

						break;

					case KEY_NUM8:
					case 6:
					case -6:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Down and up wrap over the three entries.
						if (++MenuCanvas.selection >= settingLabelIds.length) {
							
							MenuCanvas.selection = 0;
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--MenuCanvas.selection < 0) {
							
							MenuCanvas.selection = settingLabelIds.length - 1;
						}
						break;
					default:
						//no-op
						break;
				}
				break;

			case 7:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						// The lines are dropped before leaving; setScreenState then reopens the
						// stored screen with its selection reset to 0.
						wrappedLines = null;

						setScreenState(returnScreen);// back to recent screen...
						break;

					case KEY_NUM8:
					case 6:
					case -6:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Clamps so the last page stays full; with fewer lines than
						// visibleLineCount the offset stays 0.
						if (++scrollOffset + visibleLineCount >= wrappedLines.length) {
							
							// Example: with 25 lines and 10 visible, offset 14 becomes 15, and
							// since 15 + 10 >= 25 it is set to 15, so it never passes 15.
							scrollOffset = Math.max(0, wrappedLines.length - visibleLineCount);
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--scrollOffset < 0) {
							scrollOffset = 0;
						}
						break;
					default:
						//no-op
						break;
				}
				break;

			case 9:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						// Back returns to the main menu, while the select keys below quit at once.
						inputConsumed = true;
						lastKeyCode = Integer.MIN_VALUE;

						setScreenState(3);
						break;

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
						game.quit();
						break;
					default:
						//no-op
						break;
				}
				break;

			case 10:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						inputConsumed = true;
						lastKeyCode = Integer.MIN_VALUE;

						// Back returns to the two-entry choice on screen 4.
						setScreenState(4);
						break;

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
						inputConsumed = true;
						lastKeyCode = Integer.MIN_VALUE;

						// Confirming deletes the stored save before a new game is built, and then
						// the game screen opens.
						GameMidlet.deleteSavedGame();

						game.setLoading(true);

						GameMidlet.clearColor = 0;
						game.startNewGame();
						game.setLoading(false);

						setScreenState(8);
						return;

					default:
						//no-op
						break;
				}
				break;

			case 11:
				
				switch (consumeKey()) {

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
						inputConsumed = true;
						lastKeyCode = Integer.MIN_VALUE;

						// The choice is carried out later by applyPendingAction, which reads
						// selection to pick the language; the list shows image 138 in the
						// meantime.
						pendingAction = 1;
						
						break;

					case KEY_NUM8:
					case 6:
					case -6:
						inputConsumed = true;
						lastKeyCode = Integer.MIN_VALUE;

						// Down and up wrap over the six language rows.
						if (++MenuCanvas.selection >= 6) {
							
							MenuCanvas.selection = 0;
						}
						break;

					case KEY_NUM2:
					case -1:
					case 1:
						inputConsumed = true;
						lastKeyCode = Integer.MIN_VALUE;
						
						if (--MenuCanvas.selection < 0) {
							
							MenuCanvas.selection = 5;
						}
						break;
					default:
						//no-op
						break;
				}
				break;
				
			case 12:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						// Only the back keys act here, returning to the main menu; every other key
						// is ignored.
						setScreenState(3);
						
						break;

						/* other keys do nothing on this screen */
						case -21:
						case -20:
					case KEY_NUM8:
					case 6:
					case -6:
					case KEY_NUM2:
					case -1:
					case 1:
					case 20:
					case 21:
					case KEY_NUM5:
					default:
						//no-op
						break;
				}
				break;

			case 13:
				
				switch (consumeKey()) {
					
					case -22:
					case 22:
						// The back keys quit the game.
						try {
							
							game.quit();
							
						} catch (Exception e) {
						}
						break;

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// The select keys continue to screen 4 when a save exists and otherwise
						// start a new game straight away.
						if (GameMidlet.hasSavedGame()) {

							setScreenState(4);
						} else {

							game.setLoading(true);

							GameMidlet.clearColor = 0;
							game.startNewGame();
							game.setLoading(false);

							setScreenState(8);
						}

						// resetPlayTimer runs on both paths, after the screen has changed.
						GameMidlet.resetPlayTimer();

						break;

						//locked
					case -6:
					case -1:
					case 1:
					case 6:
					case KEY_NUM2:
					case KEY_NUM8:
					default:
						//no-op
						break;
				}
				break;

			case 14:
			case 15:
				
				switch (consumeKey()) {

					case -22:
					case 22:
						// Back on screen 14 returns to the main menu, while on screen 15 it quits.
						if (screenState == 14) {

							setScreenState(3);
						} else if (screenState == 15) {
							try {
								
								game.quit();
								
							} catch (Exception e) {
							}
						}
						break;

					case KEY_NUM8:
					case 6:
					case -6:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;

						// Same clamp as the scrollable text screen, using the visibleLineCount
						// that paint sets to the lines it draws.
						if (++scrollOffset + visibleLineCount >= wrappedLines.length) {
							
							// With 6 visible lines in the boxed text and 20 wrapped lines, the
							// offset stops at 14.
							scrollOffset = Math.max(0, wrappedLines.length - visibleLineCount);
						}
						break;

					//up
					case KEY_NUM2:
					case -1:
					case 1:
						lastKeyCode = Integer.MIN_VALUE;
						inputConsumed = true;
						
						if (--scrollOffset < 0) {
							scrollOffset = 0;
						}
						break;

					case -21:
					case -20:
					case 20:
					case 21:
					case KEY_NUM5:

						// Only in demoState 2 do the select keys act, passing getDemoUrl to
						// platformRequest and quitting; otherwise they fall through to default and
						// do nothing.
						if( GameMidlet.demoState() == 2 ) {

							//open the link, then quit
							try {
								
								((MIDlet) game).platformRequest(GameMidlet.getDemoUrl());
								
							} catch (final Exception e) {
							}
							
							game.quit();
						}

					default:
						//no-op
						break;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Runs when the canvas becomes visible: input is unlocked, a load in progress keeps the world
	 * running, and on the game screen outside a cutscene resumePending is set.
	 */
	protected final void showNotify() {
		GameMidlet.inputLocked = false;
		
		if (GameMidlet.loading) {
			
			game.worldRunning = true;
		}
		
		if ( (screenState == 8) && !GameMidlet.cutsceneActive ) {
			game.resumePending = true;
		}
	}

	/**
	 * Runs when the canvas is hidden, and the music always stops. Cutscenes, a suspended game and
	 * an open menu return at once, while story mode only locks input. On the game screen outside
	 * loading, the two sprite timestamps are turned into elapsed times before input is locked.
	 */
	protected final void hideNotify() {
		GameMidlet.stopMusic();
		
		if(GameMidlet.cutsceneActive || game.gameSuspended || game.menuOpen)
			return;
		if(GameMidlet.inStory){
			
			GameMidlet.inputLocked = true;
			return;
		}
		
		if (!GameMidlet.loading && (screenState == 8)) {
			GameMidlet.stopMusic();
			
			// Each timestamp is replaced by now minus itself, the time since it was set: a stamp
			// taken 1500 ms ago becomes 1500.
			SpriteManager.lastMoveTime = System.currentTimeMillis() - SpriteManager.lastMoveTime;
			SpriteManager.stateTime = System.currentTimeMillis() - SpriteManager.stateTime;
			
			GameMidlet.inputLocked = true;
			return;
		}
	}

	/**
	 * 
	 * Draws text with an optional rounded background and outline.
	 * 
	 */
	static void drawHighlightedText(Graphics g, String text, int textX, int textY, int textColor,
										int outlineColor, int backgroundColor, int anchor) {
		
    	// Computes the top-left corner of the text from the anchor, draws the optional box around
    	// it, then draws the text at that corner.
    	Font font = g.getFont();
    	
        int textWidth = font.stringWidth(text);
		int textHeight = font.getHeight();
        
        
        //textAnchors
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
        	
        	// RIGHT moves left by the full width and HCENTER by half of it; BOTTOM moves up by
        	// height - 1 and VCENTER by half the height less one. Example: width 60, height 16,
        	// BOTTOM | HCENTER at (88, 102) gives (58, 87).
        	textX -= textWidth;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
        	
        	textX -= textWidth>>1;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
        	
        	textY -= textHeight - 1;
        	
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			textY -= (textHeight>>1) - 1;
		}
		
		//background
		if (backgroundColor > 0) {
			// A backgroundColor of 0 or below draws no background, while outlineColor only needs
			// to be 0 or more, so -1 turns the outline off.
			g.setColor(backgroundColor);
			// The rounded box reaches 3 pixels left of and 2 above the text and is 5 wider and 2
			// taller; for the example above it covers (55, 85) at 65 by 18.
			g.fillRoundRect(textX - 3, textY - 2, textWidth + 5, textHeight + 2, 5, 5);
		}
		
		//outline
		if (outlineColor >= 0) {
			g.setColor(outlineColor);
			g.drawRoundRect(textX - 3, textY - 2, textWidth + 5, textHeight + 2, 5, 5);
		}
		
		// The text colour is set last because the box drawing above changes the current colour.
		g.setColor(textColor);
		TextRenderer.drawText(g, text, textX, textY, 0);
    }

    /** Called when a key is pressed. */
    public final void keyPressed(int keyCode) {
		// A press latches the key and clears inputConsumed, so consumeKey delivers it at least
		// once and keeps delivering it while it is held, until a handler marks it consumed.
		this.keyDown = true;
		this.keyLatched = true;
		this.inputConsumed = false;
        // lastKeyCode is static, so it is shared by all instances even though it is written
        // through this.
        this.lastKeyCode = keyCode;
    }

    /** Called when a key is released. */
    public final void keyReleased(int keyCode) {
		// Release only clears keyDown; a press released before handleInput runs stays latched and
		// is still delivered once.
		this.keyDown = false;
    }

    /** Get last key pressed.
     * Returns Integer.MIN_VALUE if no new key press is pending and the key
     * is not held, or if the held key was already handled.
     */
    public final int consumeKey() {
		// Trace: a fresh press returns the code and clears the latch. While the key stays down,
		// each call returns the code again until inputConsumed is set, and from then on
		// Integer.MIN_VALUE. Once the key is released with nothing latched, Integer.MIN_VALUE is
		// returned.
		if (!this.keyLatched &&
			(!this.keyDown || this.inputConsumed)) {
			return Integer.MIN_VALUE;
		}

		this.keyLatched = false;
		return this.lastKeyCode;
    }

}
