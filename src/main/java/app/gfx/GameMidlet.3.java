package app.gfx;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This file holds one part of the GameMidlet class. It builds the scene images,
// flips them, loads level and text data from resources, and wraps text for display.
// Members used here but declared in other parts:
//   public static void loadAllImages()
//   static String[] splitText(String, int, Font)
public class GameMidlet extends MIDlet implements Runnable {
	public static long startTime = 0L;
	public static boolean active;

	private MenuCanvas canvas = new MenuCanvas(this);

	boolean needsRedraw2 = false;

	private int offsetX = 0;
	private int offsetY = 0;

	static int ghostSpriteId;

	public static Font font = null;
	static String language = "en";

	String pendingText;

	static boolean active2 = false;

	private static int[] imageIds;

	private static int chapterId;

	private Graphics g2 = null;
	private Image backBuffer;
	int cursorX;
	int mapHeight;

	private short[][] levelData;
	/**
	 * Sparse: only the entries referenced by loaded stages are non-null.
	 */
	private String[] labels;

	/**
	 * Characters both wrap methods treat as separators.
	 */
	private static String activeBreakChars;

	static boolean[] flags = new boolean[35];



	private void buildScene() {
		backBuffer = null;
		if (
				(chapterId == 10) ||
				(chapterId == 11) ||
				(chapterId == 12) ) {
			// These imageIds entries are set before loadAllImages() runs further down, so that
			// call sees the per-chapter values.
			imageIds[4] = 0;
			imageIds[5] = 0;
			GameMidlet.imageIds[2] = 0;
			GameMidlet.imageIds[23] = 0;
			GameMidlet.imageIds[8] = 0;
		} else if (chapterId == 20) {
			imageIds[5] = 0;
			GameMidlet.imageIds[2] = 0;
		} else if (chapterId == 9) {
			imageIds[4] = 0;
			GameMidlet.imageIds[2] = 0;
			GameMidlet.imageIds[23] = 0;
			GameMidlet.imageIds[8] = 0;
		} else if (
				(chapterId == 4) ||
				(chapterId == 5) ||
				(chapterId == 6) ||
				(chapterId == 7) ||
				(chapterId == 8) ||
				(chapterId == 18) ||
				(chapterId == 19) ||
				(chapterId == 21)) {
		} else {
			imageIds[3] = 0;
			imageIds[10] = 0;
			imageIds[0] = 0;
		}

		if ((chapterId == 4) ||
			(chapterId == 5) ||
			(chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 8) ||
			(chapterId == 21) ||
			(chapterId == 18) ||
			(chapterId == 19)
		) {
			// Chapters 4-8, 18, 19 and 21 use a screen-wide buffer. 18, 19 and 21 keep height 185,
			// and the rest take the screen height. All other chapters use a fixed 262 x 185
			// buffer.
			cursorX = MenuCanvas.screenWidth;
			if ((chapterId == 21) ||
				(chapterId == 18) ||
				(chapterId == 19)
			) {
				mapHeight = 185;
			} else {
				mapHeight = MenuCanvas.screenHeight;
			}
		} else {
			cursorX = 262;
			mapHeight = 185;		
		}


		backBuffer = Image.createImage(cursorX,mapHeight);
		g2 = backBuffer.getGraphics();

		if (
			(chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 4) ||
			(chapterId == 5)) {
			g2.setColor(0xFFFFFF);
		} else {
			g2.setColor(0x000000);
		}
		g2.fillRect(0,0,cursorX,mapHeight);
		loadAllImages();
		
		// Chapters 4-7 draw nothing here; their single picture is drawn in the block after this
		// one.
		if ((chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 4) ||
			(chapterId == 5)) {


		} else {
		
		if ((chapterId == 18) || (chapterId == 19)) {
			// Puts the right edge of image 1 on the centre line, so after the mirror below it
			// meets its own reflection. x is kept for the sprites drawn after the mirror.
			int x = (cursorX >> 1) - SpriteManager.images[1].getWidth();
			g2.drawImage(SpriteManager.images[1], x, 0, Graphics.TOP | Graphics.LEFT);
			g2 = null;

			{
				// mirror the left half of the back buffer onto its right half
				Image tmpImage = backBuffer;
				int backBufferWidth = tmpImage.getWidth();
				int backBufferHeight = tmpImage.getHeight();
				int halfWidth = backBufferWidth >> 1;
				Image tmpImage2 = Image.createImage(backBufferWidth,backBufferHeight);
				Graphics tmpGraphics = tmpImage2.getGraphics();
				tmpGraphics.drawImage(tmpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < halfWidth; i++) {
					tmpGraphics.setClip(halfWidth + i, 0, 1, backBufferHeight);
					// Column halfWidth+i shows source column halfWidth-1-i, so the right half
					// becomes the mirror of the left. With width 262, column 131 takes column 130.
					// With an odd width the last column keeps its plain copy from the first draw.
					tmpGraphics.drawImage(tmpImage, (i << 1) + 1, 0, Graphics.TOP | Graphics.LEFT);
				}
				backBuffer = tmpImage2;
			}
			g2  =  backBuffer.getGraphics();
			g2.drawImage(SpriteManager.images[117], x+ 71, 59, Graphics.TOP | Graphics.LEFT);
			if(chapterId==19){
				g2.drawImage(SpriteManager.images[145], x+ 71, 136, Graphics.TOP | Graphics.LEFT);
				g2.drawImage(SpriteManager.images[130], x+ 71, 99, Graphics.TOP | Graphics.LEFT);
				g2.drawImage(SpriteManager.images[136], x+ 62, 120, Graphics.TOP | Graphics.LEFT);
			}
		} else if (chapterId == 8) {
							g2.drawImage(SpriteManager.images[2], 4, 59, Graphics.TOP | Graphics.LEFT);
							// Image 2 is drawn before the flip so it appears mirrored, while the
							// images after the flip keep their orientation. g2 is dropped because
							// it belongs to the buffer being replaced, and a new one is taken from
							// the flipped image.
							g2 = null;
							backBuffer = flipHorizontal(backBuffer);
							g2 = backBuffer.getGraphics();
							g2.drawImage(SpriteManager.images[10], -60, 138, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[19], -15, 79, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[60], 36, 113, Graphics.TOP | Graphics.LEFT);
		} else if ((chapterId == 10) || (chapterId == 11) || (chapterId == 12)) {
							g2.drawImage(SpriteManager.images[2], 27, 58, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[4], 2, 0, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[23], 0, 47, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[8], 181, 61, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[5], 0, 134, Graphics.TOP | Graphics.LEFT);
							if (chapterId == 10) {
								g2.drawImage(SpriteManager.images[9], 79, 71, Graphics.TOP | Graphics.LEFT);
								if (GameMidlet.flags[25]) {
									g2.drawImage(SpriteManager.images[50], 94, 83, Graphics.TOP | Graphics.LEFT);
								}
							} else if (chapterId == 11) {
								g2.drawImage(SpriteManager.images[52], 92, 68, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[19], 63, 89, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[6], 109, 13, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[60], 115, 122, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[56], 196, 84, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[58], 0, 73, Graphics.TOP | Graphics.LEFT);
							} else if (chapterId == 12) {
								g2.drawImage(SpriteManager.images[52], 92, 68, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[19], 63, 89, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[6], 109, 13, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[54], 60, 92, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[62], 37, 150, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[78], 118, 139, Graphics.TOP | Graphics.LEFT);                            
							}
		} else if (chapterId == 20) {
							g2.drawImage(SpriteManager.images[171], 0, 134, Graphics.TOP | Graphics.LEFT);
							g2 = null;
							// Image 171 ends up upside down, and image 5 is then drawn unflipped
							// at the same position.
							backBuffer = flipVertical(backBuffer);
							
							g2 = backBuffer.getGraphics();
							g2.drawImage(SpriteManager.images[5], 0, 134, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[21], 142, 149, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[2], 28, 49, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[17], 184, 70, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[24], -23, 47, Graphics.TOP | Graphics.LEFT);
		} else if (chapterId == 9) {
							g2.drawImage(SpriteManager.images[4], 1, 0, Graphics.TOP | Graphics.LEFT);
							g2 = null;
							// Image 4 is drawn before the vertical flip and again after it, so it
							// appears in both orientations.
							backBuffer = flipVertical(backBuffer);
							g2 = backBuffer.getGraphics();
							g2.drawImage(SpriteManager.images[2], 27, 58, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[23], 0, 47, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[8], 181, 61, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[4], 1, 0, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[42], 136, 68, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[42], 59, 63, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[150], 66, 74, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[79], 94, 148, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[142], 86, 12, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[38], 0, 122, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[129], 206, 102, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[71], 157, 112, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[48], 210, 141, Graphics.TOP | Graphics.LEFT);
		} else {

			if (
							(chapterId == 21)
							) {
				g2.drawImage(SpriteManager.images[18], 56, 55, Graphics.TOP | Graphics.LEFT);
			}	else {
							g2.drawImage(SpriteManager.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[10], 0, 137, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(SpriteManager.images[0], 0, 32, Graphics.TOP | Graphics.LEFT);
							switch (chapterId) {
							case 1:
								g2.drawImage(SpriteManager.images[61], 87, 18, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[25], 0, 105, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[149], 0, 111, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[135], 84, 89, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[34], 120, 81, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[33], 200, 48, Graphics.TOP | Graphics.LEFT);
								g2.drawImage(SpriteManager.images[111], 9, 98, Graphics.TOP | Graphics.LEFT);
								g2 = null;
	
								{
									// overlay image 67 on the matching part of the scene, then mirror it
									Image tmpImage = SpriteManager.images[170] = Image.createImage(SpriteManager.images[67].getWidth(),SpriteManager.images[67].getHeight());
									// From here g2 draws into slot 170, not the back buffer.
									// Chapter 1 relies on the flip below to point g2 back at the
									// back buffer, so it must stay in that list.
									g2 = tmpImage.getGraphics();
									// The x offset reduces to 230 - cursorX, which is -32 for this
									// chapter's 262-wide buffer, so slot 170 copies the scene from
									// x 32, y 136. After the horizontal flip below, that area
									// starts at x 230 minus the width of image 67, where the
									// flipped slot 170 lines up with it.
									g2.drawImage(backBuffer, 200 - (SpriteManager.images[67].getWidth() - 30) + SpriteManager.images[67].getWidth() - cursorX, -136, Graphics.TOP | Graphics.LEFT);
									g2.drawImage(SpriteManager.images[67], 0, 0, Graphics.TOP | Graphics.LEFT);
									SpriteManager.images[170] = flipHorizontal(SpriteManager.images[170]);
								}
								break;
												case 13:
													g2.drawImage(SpriteManager.images[61], 87, 18, Graphics.TOP | Graphics.LEFT);
													break;
												case 17:
													g2.drawImage(SpriteManager.images[61], 87, 18, Graphics.TOP | Graphics.LEFT);
													break;
											}

												// Everything drawn so far for these chapters ends up
												// mirrored; what the next switch draws keeps its
												// orientation.
												if (
													(chapterId == 1) ||
													(chapterId == 14) ||
													(chapterId == 15) ||
													(chapterId == 16) ||
													(chapterId == 17) ||
													(chapterId == 2) ||
													(chapterId == 3)) {
													g2 = null;
													backBuffer = flipHorizontal(backBuffer);
													g2  =  backBuffer.getGraphics();
												}
												switch (chapterId) {
		
												case 0:
													g2.drawImage(SpriteManager.images[111], 102, 104, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[25], 0, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[149], 0, 111, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[135], 84, 89, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[34], 120, 81, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[33], 200, 48, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[44], 36, 84, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[70], 93, 60, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[81], 95, 46, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[36], 76, 107, Graphics.TOP | Graphics.LEFT);
													break;
												case 1:
													g2.drawImage(SpriteManager.images[65], 141, 116, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[59], 0, 95, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[101], 208, 84, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 2:
													g2.drawImage(SpriteManager.images[77], 35, 82, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[84], 237, 89, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[86], 192, 93, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[46], 49, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[28], 32, 0, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[7], 80, 110, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[49], 7, 104, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[99], 193, 150, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 3:
													g2.drawImage(SpriteManager.images[29], 130, 85, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[43], 0, 119, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[64], 168, 137, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[82], 168, 116, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[30], 107, 122, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[51], 192, 104, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[119], 112, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[55], 0, 55, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[76], 207, 105, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[80], 50, 40, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[22], 47, 56, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 13:
													g2.drawImage(SpriteManager.images[87], 86, 84, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[27], 222, 58, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[73], 179, 79, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[20], 0, 86, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[40], 90, 137, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[74], 107, 87, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[160], 168, 154, Graphics.TOP | Graphics.LEFT);
													break;

												case 14:
												case 15:
												case 16:
													if (chapterId == 14) {
														g2.drawImage(SpriteManager.images[98], 198, 102, Graphics.TOP | Graphics.LEFT);
													}
													g2.drawImage(SpriteManager.images[11], 96, 97, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[45], 94, 52, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[121], 78, 53, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[127], 144, 58, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[35], 0, 81, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[41], 199, 74, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[31], 40, 87, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[91], 144, 88, Graphics.TOP | Graphics.LEFT);
													break;
		
												case 17:
													g2.drawImage(SpriteManager.images[32], 0, 54, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[57], 0, 0, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[154], 148, 120, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[17], 184, 82, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[13], 56, 74, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[124], 163, 121, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[68], 0, 134, Graphics.TOP | Graphics.LEFT);
													g2.drawImage(SpriteManager.images[100], 121, 168, Graphics.TOP | Graphics.LEFT);
													break;
												}
			}
															
			}
		
		

		

		}

		if ((chapterId == 6) ||
			(chapterId == 7) ||
			(chapterId == 4) ||
			(chapterId == 5)) {

			// Picture slot per chapter: 4 uses 14, 5 uses 16, 6 uses 12 and 7 uses 15. The corner
			// label is "1" for 4 and 6, and "2" for 5 and 7.
			int id = 0;
			switch(chapterId){
			case 4:
				id = 14;
				break;
			case 5:
				id = 16;
				break;
			case 6:
				id = 12;
				break;
			case 7:
				id = 15;
				break;
			}

			g2.drawImage(SpriteManager.images[id], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			if (chapterId == 5) {
				// flags[5] picks which of two overlays chapter 5 shows.
				if (flags[5]) {
					g2.drawImage(SpriteManager.images[153], offsetX+92, offsetY+94, Graphics.TOP | Graphics.LEFT);
				} else {
					g2.drawImage(SpriteManager.images[164], offsetX+96, offsetY+93, Graphics.TOP | Graphics.LEFT);
				}
			}

			g2.setColor(0);
			if ((chapterId == 4) ||
			(chapterId == 6)) {
				g2.drawString("1", offsetX + 2, offsetY + 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g2.drawString("2", offsetX + 2, offsetY + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// The finished scene stays in backBuffer, and the Graphics is released.
		g2 = null;
	}

	/**
	 * Returns a new image of the same size, mirrored left to right one column at a time. The
	 * argument is left unchanged.
	 */
	private static Image flipHorizontal(Image tmpImage) {
		Image tmpImage2;
		int backBufferWidth = tmpImage.getWidth();
		int backBufferHeight = tmpImage.getHeight();
		Graphics tmpGraphics = (tmpImage2 = Image.createImage(backBufferWidth,backBufferHeight)).getGraphics();
		for (int i = 0; i < backBufferWidth; i++) {
			tmpGraphics.setClip(i, 0, 1, backBufferHeight);
			// Column i is clipped and the source is drawn at x = 2i+1-w, so destination column i
			// shows source column w-1-i. With w = 4 and i = 0 the source is drawn at -3, and
			// column 3 lands in column 0.
			tmpGraphics.drawImage(tmpImage, 0 - (backBufferWidth - ((i + 1) << 1)) - 1, 0, 0);
		}
		return tmpImage2;
	}

	/**
	 * Returns a new image of the same size, mirrored top to bottom one row at a time.
	 */
	private static Image flipVertical(Image tmpImage) {
		Image tmpImage2;
		int backBufferWidth = tmpImage.getWidth();
		int backBufferHeight = tmpImage.getHeight();
		Graphics tmpGraphics = (tmpImage2 = Image.createImage(backBufferWidth,backBufferHeight)).getGraphics();
		for (int i = 0; i < backBufferHeight; i++) {
			tmpGraphics.setClip(0, i, backBufferWidth ,1);
			// Same arithmetic per row: destination row i shows source row h-1-i.
			tmpGraphics.drawImage(tmpImage, 0, 0 - (backBufferHeight - ((i + 1) << 1)) - 1, 0);
		}
		return tmpImage2;
	}

	/**
	 * Scans from end-1 down to 0 and returns the highest index holding key, or -1.
	 */
	private static int indexOf2(int[] a, int fromIndex, int end, int key) {
		int hi = end - 1;
		for (int i = hi; i >= 0; i--) {
			if (key == a[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the stage tables for the current language and the labels they refer to. range lists
	 * the stages to keep, and null keeps all of them. Stages not kept stay null in levelData.
	 */
	final void loadLevelData(int[] range) {
		// The old tables are released and collected before the new ones are allocated, so both
		// sets never need to be held at once.
		levelData = null;
		labels = null;
		System.gc();
		int[] realRange = range;
		// Bubble sort with early exit; it sorts the caller's array in place.
		if (range != null) {
			for (int i = realRange.length - 1, swapped = -1; i > 0 && swapped != 0; i--) {
				swapped = 0;
				for (int j = 0; j < i; j++) {
					if (realRange[j] > realRange[j + 1]) {
						int tmp = realRange[j];
						realRange[j] = realRange[j+1];
						realRange[j+1] = tmp;
						swapped++;
					}
				}
			}
		}
		try {
			Vector crnlExpected = new Vector();
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l_").append(language).append("_vincent.bin").toString()));
			// Level file layout: an unsigned byte stage count, then for each stage an unsigned
			// byte count followed by that many big-endian shorts.
			int nbStages = dis.readUnsignedByte();
			levelData = new short[nbStages][];
			int b = nbStages / 5;
			for (int stage = 0; stage < nbStages; stage++) {
				int nbNums = dis.readUnsignedByte();
				if (range == null || indexOf2(range, 0, range.length, stage) != -1) {
					levelData[stage] = new short[nbNums];
					for (int i = 0; i < nbNums; i++) {
						int k;
						Short s = new Short((short) (k = dis.readShort()));
						levelData[stage][i] = (short) k;
						// Every label index of a loaded stage is remembered, so only those strings
						// are read from the text file.
						crnlExpected.addElement(s);
					}
				} else {
					// Each short is two bytes, so nbNums << 1 passes over a skipped stage.
					dis.skip(nbNums << 1);
				}
				// Repaints about every fifth of the stages so the canvas can show progress during
				// the load.
				if (active2 && stage % b == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			dis.close();
			// Text file layout: an int string count, then strings in readUTF format, each prefixed
			// by an unsigned short byte length.
			dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l_").append(language).append("_txt.bin").toString()));
			b = dis.readInt();
			labels = new String[b];
			int c = b / 15;
			// Stops early once every remembered index has been read. removeElement removes one
			// occurrence, so a repeated index keeps the loop running to the end.
			for (int i = 0; i < b && crnlExpected.size() != 0; i++) {
				if (crnlExpected.removeElement(new Short((short) i))) {
					labels[i] = dis.readUTF();
				} else {
					// Reading the length prefix and skipping that many bytes passes over one
					// unwanted string.
					dis.skip(dis.readUnsignedShort());
				}
				if (active2 && i % c == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			dis.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * id packs the stage in bits 8-15 and the slot in bits 0-7. For example, 0x0203 is stage 2,
	 * slot 3, and that slot's short is the index into labels. "-" means no text is loaded, and
	 * "---" means this label was not read. The stage must be one that was loaded.
	 */
	final String getString(int id) {
		int stage = (id >> 8) & 0xFF;
		int label = id & 0xFF;
		String s;
		if (labels == null) {
			s = "-";
		} else if ((s = labels[levelData[stage][label]]) == null) {
			s = "---";
		}
		return s;
	}

	/**
	 * Returns the longest prefix that ends at a break character followed by a non-break one, plus
	 * "-", and fits maxw. If none fits, it returns the whole text. Split points start at 1 and
	 * leave at least two characters after the split.
	 */
	private static String wrapAtSeparator(String txt, final int maxw, Font font) {
		int txtLen = txt.length() - 2;
		String line = "";
		for (int i = 1; i < txtLen; i++) {
			if ((activeBreakChars.indexOf(txt.charAt(i)) != -1) && (activeBreakChars.indexOf(txt.charAt(i+1)) == -1)) {
				String candidate = new StringBuffer().append(txt.substring(0, i + 1)).append("-").toString();
				if (font.stringWidth(candidate) > maxw) {
					// Candidates only grow, so the first one that is too wide ends the search.
					break;
				}
				line = candidate;
				// The next character is known not to be a break character, so it is passed over.
				i++;
			}
		}
		if ("".equals(line)) {
			line = txt;
		}

		return line;
	}

	/**
	 * Same result rules as wrapAtSeparator, but splits inside a word between two non-break
	 * characters unless the pair is found in the listed clusters.
	 */
	private static String wrapSyllables(String txt, final int maxw, Font font) {
		int txtLen = txt.length() - 2;
		String line = "";
		for (int i = 1; i < txtLen; i++) {
			if (activeBreakChars.indexOf(txt.charAt(i)) == -1) {
				// A character followed by a break character is not a split point, and the pair is
				// passed over.
				if (activeBreakChars.indexOf(txt.charAt(i + 1)) != -1) {
					i++;
				} else if ("ch,lh,nh;bl,cl,fl,gl,pl,tl,vl;br,cr,fr,pr,tr".indexOf(txt.substring(i, i+2)) == -1) {
					String candidate = new StringBuffer().append(txt.substring(0, i + 1)).append("-").toString();
					if (font.stringWidth(candidate) > maxw) {
						break;
					}
					line = candidate;
					i += 2;
					// After a split is taken, the scan jumps to the next break character, so each
					// word offers only its first allowed split point.
					for (; i < txtLen && activeBreakChars.indexOf(txt.charAt(i)) == -1; i++);
				}
			}
		}
		if ("".equals(line)) {
			line = txt;
		}

		return line;
	}

	/**
	 * Wraps with the shared static font, which must be set before this is called.
	 */
	public static String[] wrapText(String txt, int maxWidth) {
		return splitText(txt, maxWidth, font);
	}

}
