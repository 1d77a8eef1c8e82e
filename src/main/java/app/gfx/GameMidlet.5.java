package app.gfx;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
	public static long startTime = 0L;
	static GameMidlet instance;
	boolean needsRedraw2 = false;
	private int offsetX = 0;
	private int offsetY = 0;
	private int introSpriteId;
	private int mainSpriteId;
	private int bonusSpriteId;
	static int ghostSpriteId;
	static int menuLeft;
	static int cursorSpriteId;
	private int digitCount = 0;
	boolean busy2 = false;
	boolean fadeOut = false;
	public static Font font = null;
	static int counter;
	static String language = "en";
	static int initialCount = 5;
	String firstText;
	String secondText;
	String thirdText;
	long lastTime = 0L;
	static boolean toggled = false;
	/**
	 * Stays -1 until resetGame2 sets it to 0.
	 */
	static int clearColor = -1;
	private int currentColumn = 0;
	int currentLevel = -1;
	private int lastMode = 0;
	byte stateCode = 0;
	private SpriteManager board;
	static Image firstImage;
	static Image secondImage;
	int cursorX;
	int mapHeight;
	private static int stageStep;
	private static byte[] levelData2;
	static byte[] counters = new byte[16];
	private int selectedCell;
	/**
	 * Indices 0 to 34 are used as event flags across the levels.
	 */
	static boolean[] flags = new boolean[35];
	private int difficultyLevel = 0;
	private static int lastSubScreen;
	private static int baseSpeed = 166;
	static int lastAction = -1;
	static boolean finished = false;

	/**
	 * Frees the images tied to the given stage, then asks for a collection. Stages without a case
	 * free nothing but still trigger System.gc().
	 */
	private void setupStage(int stage) {
		switch (stage) {
		case 1:
			unloadImage(18);
			unloadImage(167);
			unloadImage(168);
			break;

		case 19:
			unloadImage(1);
			unloadImage(117);
			break;

		case 18:
			unloadImage(36);
			unloadImage(111);
			unloadImage(25);
			unloadImage(67);
			unloadImage(109);
			unloadImage(149);
			unloadImage(135);
			unloadImage(34);
			unloadImage(33);
			unloadImage(44);
			unloadImage(70);
			unloadImage(81);
			unloadImage(152);
			break;

		case 17:
			unloadImage(60);
			unloadImage(2);
			unloadImage(10);
			unloadImage(19);
			unloadImage(88);
			unloadImage(90);
			unloadImage(92);
			break;

		case 16:
			unloadImage(1);
			unloadImage(117);
			unloadImage(130);
			unloadImage(136);
			unloadImage(145);
			break;

		case 15:
			// Image 5 is freed only when the column is 14. The other four images are freed either
			// way.
			if (currentColumn == 14) {
				unloadImage(4);
				unloadImage(5);
				unloadImage(2);
				unloadImage(23);
				unloadImage(8);
			} else {
				unloadImage(4);
				unloadImage(2);
				unloadImage(23);
				unloadImage(8);
			}
			unloadImage(79);
			unloadImage(142);
			unloadImage(48);
			unloadImage(71);
			unloadImage(150);
			unloadImage(38);
			unloadImage(129);
			unloadImage(42);
			unloadImage(53);
			unloadImage(102);
			unloadImage(128);
			unloadImage(97);
			unloadImage(161);
			unloadImage(158);
			unloadImage(165);
			unloadImage(75);
			unloadImage(72);
			unloadImage(66);
			unloadImage(69);
			unloadImage(169);
			break;

		case 14:
			// Images 3, 10 and 0 are freed only when leaving with column 15.
			if (currentColumn == 15) {
				unloadImage(3);
				unloadImage(10);
				unloadImage(0);
			}
			unloadImage(155);
			unloadImage(43);
			unloadImage(64);
			unloadImage(82);
			unloadImage(30);
			unloadImage(51);
			unloadImage(119);
			unloadImage(55);
			unloadImage(76);
			unloadImage(80);
			unloadImage(22);
			unloadImage(29);
			break;

		case 13:
			unloadImage(5);
			unloadImage(2);
			unloadImage(21);
			unloadImage(37);
			unloadImage(26);
			unloadImage(133);
			unloadImage(103);
			unloadImage(24);
			unloadImage(17);
			unloadImage(171);
			break;

		case 12:
			unloadImage(61);
			unloadImage(124);
			unloadImage(68);
			unloadImage(57);
			unloadImage(100);
			unloadImage(154);
			unloadImage(32);
			unloadImage(17);
			unloadImage(13);
			break;

		case 11:
			unloadImage(4);
			unloadImage(5);
			unloadImage(2);
			unloadImage(23);
			unloadImage(8);
			unloadImage(19);
			unloadImage(52);
			unloadImage(6);
			unloadImage(62);
			unloadImage(54);
			unloadImage(162);
			unloadImage(78);
			break;

		case 10:
			unloadImage(4);
			unloadImage(5);
			unloadImage(2);
			unloadImage(23);
			unloadImage(8);
			unloadImage(19);
			unloadImage(52);
			unloadImage(6);
			unloadImage(132);
			unloadImage(83);
			unloadImage(58);
			unloadImage(56);
			unloadImage(60);
			break;

		case 9:
			unloadImage(4);
			unloadImage(5);
			unloadImage(2);
			unloadImage(23);
			unloadImage(8);
			unloadImage(143);
			unloadImage(9);
			unloadImage(50);
			unloadImage(102);
			unloadImage(128);
			unloadImage(161);
			unloadImage(158);
			unloadImage(165);
			unloadImage(95);
			unloadImage(147);
			unloadImage(125);
			unloadImage(115);
			unloadImage(144);
			unloadImage(126);
			unloadImage(114);
			unloadImage(169);
			break;

		case 8:
			unloadImage(11);
			unloadImage(45);
			unloadImage(121);
			unloadImage(127);
			unloadImage(35);
			unloadImage(41);
			unloadImage(31);
			unloadImage(91);
			break;

		case 7:
			unloadImage(11);
			unloadImage(45);
			unloadImage(121);
			unloadImage(127);
			unloadImage(35);
			unloadImage(41);
			unloadImage(31);
			unloadImage(91);
			unloadImage(163);
			unloadImage(137);
			break;

		case 6:
			unloadImage(11);
			unloadImage(45);
			unloadImage(121);
			unloadImage(127);
			unloadImage(35);
			unloadImage(41);
			unloadImage(31);
			unloadImage(91);
			unloadImage(98);
			break;

		case 5:
			unloadImage(61);
			unloadImage(65);
			unloadImage(59);
			unloadImage(47);
			unloadImage(101);
			unloadImage(111);
			unloadImage(25);
			unloadImage(67);
			unloadImage(149);
			unloadImage(135);
			unloadImage(34);
			unloadImage(33);
			break;

		case 4:
			unloadImage(61);
			unloadImage(87);
			unloadImage(27);
			unloadImage(73);
			unloadImage(63);
			unloadImage(20);
			unloadImage(40);
			unloadImage(74);
			unloadImage(160);
			break;

		case 3:
			unloadImage(99);
			unloadImage(77);
			unloadImage(84);
			unloadImage(86);
			unloadImage(46);
			unloadImage(93);
			unloadImage(28);
			unloadImage(7);
			unloadImage(49);
			unloadImage(141);
			unloadImage(146);
			break;

		case 2:
			unloadImage(14);
			unloadImage(16);
			unloadImage(12);
			unloadImage(15);
			unloadImage(166);
			unloadImage(153);
			unloadImage(164);
			break;
		}

		// Runs even when no case matched, so every call costs a collection.
		System.gc();
	}

	/**
	 * Adds the text hotspots and sprites for currentLevel to board. Flags decide which optional
	 * entries appear and which frames replace the defaults. board must be non-null.
	 */
	private void addScreenSprites() {
		switch (currentLevel) {
		case 1:
			board.addText(null, 105, 2, 83, 117, 14, 14);
			board.addText(null, 106, 2, 67, 69, 14, 14);
			board.addText(null, 107, 2, 83, 69, 14, 14);
			board.addText(null, 108, 2, 99, 69, 14, 14);
			board.addText(null, 109, 2, 67, 85, 14, 14);
			board.addText(null, 110, 2, 83, 85, 14, 14);
			board.addText(null, 111, 2, 99, 85, 14, 14);
			board.addText(null, 112, 2, 67, 101, 14, 14);
			board.addText(null, 113, 2, 83, 101, 14, 14);
			board.addText(null, 114, 2, 99, 101, 14, 14);
			break;

		case 2:
			// Only sub-screens 0 and 1 add entries. The selection marker below is still checked
			// for any value.
			switch (difficultyLevel) {
			case 0:
				board.addText(null, 90, 2, 73 + offsetX, 29 + offsetY, 16, 14);
				board.addText(null, 97, 2, 100 + offsetX, 98 + offsetY, 31, 31);
				board.addText(null, 96, 2, 100 + offsetX, 63 + offsetY, 31, 31);
				// flags[30] hides the four entries of the left column and the small one at 93,38.
				if (!flags[30]) {
					board.addText(null, 95, 2, 93 + offsetX, 38 + offsetY, 10, 14);
					board.addText(null, 94, 2, 30 + offsetX, 98 + offsetY, 31, 31);
					board.addText(null, 92, 2, 30 + offsetX, 63 + offsetY, 31, 31);
					board.addText(null, 93, 2, 30 + offsetX, 28 + offsetY, 31, 31);
				}
				break;

			case 1:
				board.addText(null, 91, 2, 73 + offsetX, 49 + offsetY, 16, 14);
				// When option 98 is off, a text hotspot with id 102 takes the same 31x31 cell
				// instead of entry 98.
				if (this.isOptionEnabled(98)) {
					board.addText(null, 98, 2, 100 + offsetX, 48 + offsetY, 31, 31);
				} else {
					board.addText(this.getString(7434), 102, 1, 100 + offsetX, 48 + offsetY, 31, 31);
				}
				board.addText(null, 99, 2, 30 + offsetX, 48 + offsetY, 31, 31);
				board.addText(null, 100, 2, 30 + offsetX, 83 + offsetY, 31, 31);
				if (!flags[30]) {
					if (this.isOptionEnabled(101)) {
						board.addText(null, 101, 2, 100 + offsetX, 83 + offsetY, 31, 31);
					} else {
						board.addText(null, 101, 2, 93 + offsetX, 94 + offsetY, 11, 12);
					}
				}
			}

			// Marker over the selected cell; each cell takes three bytes, the 2nd and 3rd being its x and y
			if (lastSubScreen == difficultyLevel && selectedCell >= 0 && selectedCell > 2) {
				// Cell numbers 0 to 2 have no entry in levelData2, so cell n reads bytes (n-3)*3+1
				// and (n-3)*3+2. For example, cell 5 reads levelData2[7] and levelData2[8].
				byte cellX = levelData2[(selectedCell - 3) * 3 + 1];
				byte cellY = levelData2[(selectedCell - 3) * 3 + 2];
				// cellX and cellY are signed bytes, so stored offsets above 127 come out negative
				// before the screen offset is added.
				int markerX = cellX + offsetX;
				int markerY = cellY + offsetY;
				board.addSprite(markerX, markerY, new int[] { baseSpeed, -1 }, 4L, (byte) 1);
			}
			break;

		case 3:
			// An 8-pixel strip along the bottom edge of the map. Levels alternate between ids 103
			// and 104 for it.
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			if (!flags[6]) {
				board.addText(this.getString(3080), 21, 1, 108, 121, 10, 14);
				// The frame is overwritten after addText, so it replaces whatever frame that call
				// gave slot 21.
				board.frame[SpriteManager.getSlot(21)] = 141;
			}
			if (flags[12]) {
				board.addSprite(198, 95, new int[] { 93 }, 1L, (byte) 1);
			}
			if (flags[13]) {
				board.addSprite(139, 116, new int[] { 146 }, 1L, (byte) 1);
			}
			board.addText(this.getString(3077), 20, 1, 139, 116, 27, 21);
			board.addText(this.getString(3077), 20, 1, 110, 127, 47, 16);
			board.addText(this.getString(3079), 22, 1, 86, 145, 90, 30);
			board.addText(this.getString(3078), 23, 1, 193, 94, 29, 27);
			break;

		case 4:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(3345), 31, 1, 0, 113, 15, 6);
			board.addText(this.getString(3340), 26, 1, 32, 109, 13, 6);
			board.addText(this.getString(3343), 27, 1, 58, 104, 13, 6);
			board.addText(this.getString(3344), 28, 1, 243, 100, 17, 9);
			board.addText(this.getString(3342), 29, 1, 222, 97, 12, 6);
			if (!flags[31]) {
				board.addText(this.getString(3341), 30, 1, 182, 97, 14, 6);
			}
			board.addText(this.getString(3338), 24, 1, 0, 87, 20, 88);
			board.addText(this.getString(3338), 24, 1, 29, 87, 19, 81);
			board.addText(this.getString(3338), 24, 1, 58, 88, 15, 55);
			board.addText(this.getString(3338), 24, 1, 241, 61, 21, 114);
			board.addText(this.getString(3338), 24, 1, 222, 71, 15, 98);
			board.addText(this.getString(3339), 25, 1, 179, 79, 21, 63);
			if (flags[31]) {
				// When flags[31] is set, the entry keeps its text but moves 10 pixels left and
				// shows frame 63.
				board.posX[SpriteManager.getSlot(25)] -= 10;
				board.frame[SpriteManager.getSlot(25)] = 63;
			}
			board.addText(this.getString(3337), 32, 1, 106, 138, 60, 37);
			break;

		case 5:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(3592), 37, 1, 204, 136, 28, 38);
			// With stored width 28 (bits 8 to 15 of data) and frame 170 at 40 pixels wide, x moves
			// left by 12. The right edge then stays where it was.
			if (flags[11]) {
				// Shift by the width difference between frame 170 and the sprite's stored width
				board.posX[SpriteManager.getSlot(37)] -= SpriteManager.images[170].getWidth()
						- (board.data[SpriteManager.getSlot(37)] >> 8 & 0xFFL);
				board.frame[SpriteManager.getSlot(37)] = 170;
			}
			board.addText(this.getString(3590), 34, 1, 142, 117, 33, 48);
			board.addText(this.getString(3591), 33, 1, 183, 112, 17, 12);
			board.addText(this.getString(3591), 33, 1, 200, 117, 19, 12);
			board.addText(this.getString(3591), 33, 1, 219, 126, 31, 12);
			board.addText(this.getString(3589), 35, 1, 85, 103, 53, 35);
			board.addText(this.getString(3593), 36, 1, 0, 96, 30, 79);
			if (flags[10]) {
				board.frame[SpriteManager.getSlot(36)] = 47;
			}
			break;

		case 6:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(3844), 38, 1, 100, 120, 95, 55);
			board.addText(this.getString(3844), 38, 1, 100, 99, 49, 21);
			board.addText(this.getString(3845), 39, 1, 213, 76, 22, 98);
			board.addText(this.getString(3846), 40, 1, 55, 100, 23, 15);
			board.addText(this.getString(3847), 41, 1, 195, 101, 49, 27);
			break;

		case 7:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(4101), 43, 1, 213, 76, 22, 98);
			board.addText(this.getString(4102), 44, 1, 55, 100, 23, 15);
			if (flags[14]) {
				board.addSprite(136, 137, new int[] { 137 }, 1L, (byte) 1);
			} else {
				mainSpriteId = board.addSprite(136, 138, new int[] { 163 }, 1L, (byte) 1);
			}
			board.addText(this.getString(4100), 42, 1, 100, 120, 95, 55);
			board.addText(this.getString(4100), 42, 1, 100, 99, 49, 21);
			break;

		case 8:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(4355), 45, 1, 100, 120, 95, 55);
			board.addText(this.getString(4355), 45, 1, 100, 99, 49, 21);
			board.addText(this.getString(4356), 46, 1, 213, 76, 22, 98);
			board.addText(this.getString(4357), 47, 1, 55, 100, 23, 15);
			break;

		case 9:
			board.addText(this.getString(7435), 48, 1, 93, 78, 27, 42);
			if (flags[25] && !flags[26]) {
				board.addStyledText(this.getString(4624), 50, 1, 163, 161, 23, 12, (byte) 1);
				board.frame[SpriteManager.getSlot(50)] = 143;
			}
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			break;

		case 10:
			if (!flags[16]) {
				board.addText(this.getString(4869), 53, 1, 120, 131, 31, 18);
				board.frame[SpriteManager.getSlot(53)] = 83;
			}
			if (!flags[17]) {
				board.addText(this.getString(4867), 52, 1, 111, 119, 14, 9);
				introSpriteId = board.addSprite(111, 119, new int[] { 132 }, 1L, (byte) 1);
			}
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(4868), 51, 1, 109, 90, 51, 85);
			break;

		case 11:
			board.addText(null, 104, 0, 3, this.mapHeight - 8, 255, 8);
			if (!flags[15]) {
				board.addText(this.getString(5124), 55, 1, 128, 142, 6, 4);
				board.frame[SpriteManager.getSlot(55)] = 162;
			}
			board.addText(this.getString(5125), 56, 1, 118, 140, 36, 13);
			board.addText(this.getString(5123), 54, 1, 109, 90, 51, 85);
			break;

		case 12:
			if (!flags[20]) {
				board.addText(this.getString(5380), 59, 1, 121, 167, 33, 17);
			}
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(5379), 57, 1, 0, 140, 38, 28);
			board.addText(this.getString(5381), 58, 1, 0, 51, 25, 83);
			break;

		case 13:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			if (flags[7]) {
				board.addText(this.getString(5635), 62, 1, 71, 137, 68, 38);
				cursorSpriteId = board.addSprite(65, 137, new int[] { 37 }, 1L, (byte) 1);
			} else {
				board.addText(this.getString(5636), 61, 3, 107, 19, 13, 19);
				// Entry 61 is the only one added with type 3 here, and it becomes the selected
				// slot before the other entries are added.
				SpriteManager.selectedSlot = SpriteManager.getSlot(61);
				board.addText(this.getString(5636), 60, 1, 99, 38, 26, 29);
				board.addText(this.getString(5635), 62, 1, 87, 67, 43, 47);
				cursorSpriteId = board.addSprite(85, 20, new int[] { 26 }, 1L, (byte) 1);
				ghostSpriteId = board.addSprite(94, 110, new int[] { 133 }, 1L, (byte) 1);
				menuLeft = board.addSprite(71, 162, new int[] { 103 }, 1L, (byte) 1);
			}
			break;

		case 14:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(5908), 63, 1, 169, 137, 14, 17);
			board.addText(this.getString(5908), 63, 1, 168, 154, 17, 26);
			board.addText(this.getString(5908), 63, 1, 211, 146, 16, 24);
			board.addText(this.getString(5900), 64, 1, 0, 145, 27, 30);
			board.addText(this.getString(5901), 65, 1, 28, 135, 14, 36);
			if (!flags[18]) {
				bonusSpriteId = board.addSprite(29, 149, new int[] { 155 }, 1L, (byte) 1);
			}
			board.addText(this.getString(5901), 65, 1, 15, 141, 13, 12);
			board.addText(this.getString(5902), 66, 1, 112, 140, 55, 35);
			board.addText(this.getString(5902), 66, 1, 55, 115, 49, 36);
			board.addText(this.getString(5903), 67, 1, 58, 62, 50, 53);
			board.addText(this.getString(5905), 68, 1, 2, 58, 25, 65);
			board.addText(this.getString(5911), 70, 1, 185, 150, 25, 13);
			board.addText(this.getString(5909), 69, 1, 185, 149, 26, 25);
			board.addText(this.getString(5907), 72, 1, 208, 107, 19, 17);
			board.addText(this.getString(5904), 71, 1, 205, 104, 31, 27);
			board.addText(this.getString(5906), 74, 1, 167, 106, 6, 8);
			board.addText(this.getString(5910), 73, 1, 142, 88, 27, 47);
			break;

		case 15:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			if (flags[8] && !flags[34]) {
				board.addText(this.getString(7435), 117, 1, 104, 130, 20, 37);
			}
			board.addText(this.getString(6146), 75, 1, 165, 122, 41, 30);
			board.addText(this.getString(6146), 75, 1, 219, 147, 28, 28);
			board.addText(this.getString(6147), 76, 1, 17, 128, 45, 26);
			board.addText(this.getString(6147), 76, 1, 56, 127, 38, 21);
			board.addText(this.getString(6148), 77, 1, 207, 103, 17, 17);
			break;

		case 16: {
			// Unlike most levels, this strip starts at x 0 and spans the screen width instead of
			// 255 pixels.
			board.addText(null, 103, 0, 0, this.mapHeight - 8, MenuCanvas.screenWidth, 8);
			// Half of cursorX minus the width of image 1. For example, cursorX 240 and a 30-pixel
			// image give leftX 90, and every hotspot in this case is placed relative to it.
			int leftX = (this.cursorX >> 1) - SpriteManager.images[1].getWidth();
			board.addText(this.getString(6407), 79, 1, leftX + 72, 137, 10, 10);
			board.addText(this.getString(6408), 81, 1, leftX + 71, 100, 13, 19);
			board.addText(this.getString(6410), 80, 1, leftX + 63, 121, 19, 13);
			board.addText(this.getString(7170), 78, 1, leftX + 64, 54, 49, 105);
			break;
		}

		case 17:
			// Cycles six frames, 88, 88, 90, 92, 92, 90, so the animation runs forward and back.
			board.addSprite(85, 15, new int[] { 88, 88, 90, 92, 92, 90 }, 6L, (byte) 1);
			break;

		case 18:
			board.addText(null, 103, 0, 3, this.mapHeight - 8, 255, 8);
			board.addText(this.getString(6919), 82, 1, 88, 109, 10, 9);
			board.addText(this.getString(6919), 82, 1, 83, 118, 15, 25);
			board.addText(this.getString(6919), 82, 1, 86, 132, 21, 13);
			board.addText(this.getString(6918), 84, 1, 88, 147, 20, 15);
			if (!flags[1]) {
				board.addText(this.getString(6921), 85, 1, 23, 132, 13, 7);
				board.frame[SpriteManager.getSlot(85)] = 152;
			}
			if (!flags[0]) {
				board.addText(this.getString(6923), 87, 1, 29, 83, 4, 34);
				board.frame[SpriteManager.getSlot(87)] = 109;
			}
			board.addText(this.getString(6922), 86, 1, 30, 136, 26, 32);
			if (flags[3]) {
				board.frame[SpriteManager.getSlot(86)] = 67;
			}
			board.addText(this.getString(6920), 83, 1, 14, 130, 25, 11);
			board.addText(this.getString(6920), 83, 1, 30, 124, 22, 13);
			board.addText(this.getString(6920), 83, 1, 47, 115, 18, 18);
			board.addText(this.getString(6920), 83, 1, 66, 109, 16, 17);
			break;

		case 19: {
			int leftX = (this.cursorX >> 1) - SpriteManager.images[1].getWidth();
			board.addText(null, 104, 0, 0, this.mapHeight - 8, MenuCanvas.screenWidth, 8);
			if (!flags[5]) {
				board.addText(this.getString(7171), 89, 1, leftX + 68, 101, 18, 19);
			}
			board.addText(this.getString(7170), 88, 1, leftX + 64, 54, 49, 105);
		}
		}

	}

	/**
	 * Per-level actions on entering a screen, followed by a board update.
	 */
	private void updateScreenLogic() {
		switch (currentLevel) {
		case 1:
			// digitCount is 5 only when flags[27] is set, and 0 otherwise.
			if (flags[27] && currentLevel == 1) {
				digitCount = 5;
			} else {
				digitCount = 0;
			}
			break;

		case 9:
			if (!flags[25]) {
				// Runs command 10 while stage 9 is still locked. isStageUnlocked gates stage 9 on
				// the same flag.
				int lastAction2 = 10;
				this.executeCommand(lastAction2, 0, 0);
			}
			break;

		case 11:
			lastAction = 4;
			break;

		case 14:
			if (this.lastMode == 15) {
				lastAction = 1;
			}
			break;

		case 15:
			if (this.lastMode == 14) {
				lastAction = 2;
			}
			// One-shot event: flags[32] is set before persistGame(true), so the saved state
			// already marks it done and later visits skip this block even if flags[27] and
			// flags[29] stay set.
			if (!flags[32] && flags[27] && flags[29] && !flags[28]) {
				flags[32] = true;
				persistGame(true);
				this.handleCommand(13);
			}
			if (flags[8] && !flags[34]) {

				SpriteManager.actionState = 0;
				SpriteManager.baseX = 100;
				SpriteManager.baseY = 130;
				SpriteManager.minX = 80;
				SpriteManager.maxX = 130;

				// offsetTable holds x,y pairs, so pair idx starts at entry idx*2. For example, idx
				// 4 reads entries 8 and 9. The target is that offset from the base, less 10, and
				// the label sits 5 pixels inside it.
				int idx = 3 + scaledRandom(3);
				SpriteManager.offsetIndex = idx;

				SpriteManager.targetX = SpriteManager.baseX + SpriteManager.offsetTable[idx << 1] - 10;
				SpriteManager.targetY = SpriteManager.baseY + SpriteManager.offsetTable[(idx << 1) + 1] - 10;

				SpriteManager.blinkPhase = 0;

				int spriteIndex = 116;
				int type = 3;
				int posX = SpriteManager.targetX + 5;
				int posY = SpriteManager.targetY + 5;
				int scale = 10;
				int speed = 10;
				byte flag = (byte) 1;

				board.addStyledText(this.getString(7435), spriteIndex, type, posX, posY, scale, speed, flag);
				// Selects the label added just above by its id, 116. The id passed here must match
				// the one given to addStyledText.
				SpriteManager.selectedSlot = SpriteManager.getSlot(spriteIndex);

				SpriteManager.mode = 0;
				SpriteManager.phase = 0;
				// Each timestamp comes from its own clock call, so the three values may differ by
				// a few milliseconds.
				SpriteManager.blinkTime = System.currentTimeMillis();
				SpriteManager.lastMoveTime = System.currentTimeMillis();
				SpriteManager.stateTime = System.currentTimeMillis();
			}
			break;

		case 17:
			// stageStep is already 1 when command 11 runs. lastAction is set only after the
			// command returns.
			stageStep = 1;
			int commandId = 11;
			this.executeCommand(commandId, 0, 0);
			lastAction = 3;
			break;

		case 18:
			// lastAction 5 is raised only on the first visit, because flags[33] is never cleared
			// in this class.
			if (!flags[33]) {
				lastAction = 5;
				flags[33] = true;
			}
		}

		// Runs for every level, including levels with no case above.
		board.update();
	}

	/**
	 * Leaves board null, so addScreenSprites and updateScreenLogic must not run until a new board
	 * is set.
	 */
	private void resetGame2() {
		this.setActive(true);
		clearColor = 0;
		SpriteManager.mode = 4;
		SpriteManager.selectedSlot = -1;
		SpriteManager.blinkPhase = -1;
		board = null;
		finished = true;
	}

	/**
	 * Item 2 is never usable. Any other item needs counters[1] above zero, and since counters
	 * holds signed bytes, a negative count also blocks it.
	 */
	static boolean canUseItem(int item) {
		boolean result = false;
		switch (item) {
		case 2:
			result = false;
			break;
		default:
			result = counters[1] > 0;
			break;
		}	
		return result;
	}

	/**
	 * Only stage 9 is gated, on flags[25]. Every other number counts as unlocked.
	 */
	private static boolean isStageUnlocked(int stage) {
		boolean result = true;
		if (stage == 9)
			result = flags[25];
		return result;
	}

	/**
	 * flags[30] turns off options 92, 93, 94 and 101. Option 98 comes back when flags[27] and
	 * flags[29] are both set. Option 101 also needs flags[5]. Unlisted options are always on.
	 */
	private static boolean isOptionEnabled(int option) {
		boolean result = false;
		switch (option) {
		case 101:
			result = flags[5] && !flags[30];
			break;
		case 94:
			result = !flags[30];
			break;
		case 92:
			result = !flags[30];
			break;
		case 93:
			result = !flags[30];
			break;
		case 98:
			result = !flags[30] || (flags[27] && flags[29]);
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

};
