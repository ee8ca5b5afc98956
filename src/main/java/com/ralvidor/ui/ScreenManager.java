/*
 * Runs a timed splash sequence as a state machine driven by processEvent. It shows a centred brand
 * image on black for about 1.5 s, then loads a logo and a tiled background. It pre-renders the
 * background into a full-screen frame image and reveals the logo in randomly ordered 8x8 cells,
 * with more cells each 50 ms step. It holds the result for another 1.5 s. update advances the
 * state from measured elapsed time, paint draws whichever stage is current, and processEvent
 * returns false once the sequence is done or released.
 */
package com.ralvidor.ui;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.maglet.MainCanvas;

public final class ScreenManager {

	// Display
	private GameMidlet display;

	// Internals
	private int state = STATE_BRAND_DELAY;
	private int stateTime;
	private int elapsed;
	private long lastTime;

	private int[] tileOrder;
	private boolean[] tileRevealed;
	private int tileRows;
	private int tileCols;
	private int revealIndex;
	private int revealBatch;

	private Image background;
	private Image logo;
	private int offsetX;
	private int offsetY;

	private int logoWidth;
	private int logoHeight;

	private Image frame;

	private Image brandLogo;
	private boolean brandLogoLoaded;

	private int screenWidth;
	private int screenHeight;

	private static final int STATE_INIT = 0;
	private static final int STATE_LOGO_ANIM = 1;
	private static final int STATE_LOGO_DELAY = 2;
	private static final int STATE_DONE = 3;
	private static final int STATE_BRAND_DELAY = 4;

	/**
	 * Starts in the brand stage; the 8-pixel offsets are replaced by centring offsets once
	 * initScene runs.
	 */
	public ScreenManager() {
		this.state = STATE_BRAND_DELAY;
		this.elapsed = 0;
		this.offsetX = 8;
		this.offsetY = 8;
		this.frame = null;
		this.brandLogo = null;
	}

	/**
	 * Type 4 grabs the midlet, starts 50 ms ticks and resets the clock; type 3 advances and
	 * requests a repaint; type 1 paints into the Graphics2 passed as data; type 6 resets the clock
	 * so a pause adds no elapsed time; type 7 stops ticks and frees images.
	 */
	public final boolean processEvent(int type, Object data) {
		switch (type) {
		case 4: {
			display = GameMidlet.getInstance();
			display.scheduleTicks(50L);
			state = STATE_BRAND_DELAY;
			display.invalidateAll();
			lastTime = System.currentTimeMillis();
			break;
		}
		case 3: {
			update();
			display.invalidateAll();
			break;
		}
		case 1: {
			paint(((Graphics2) data).graphics);
			break;
		}
		case 5:
		case 9:
		case 8:
			break;
		case 7: {
			display.scheduleTicks(0L);
			release();
			return false;
		}
		case 6: {
			lastTime = System.currentTimeMillis();
			break;
		}
		default: {
			return true;
		}
		}
		// Returns true while the sequence still runs and false once STATE_DONE is reached; types
		// not listed return true at once.
		return state != STATE_DONE;
	}

	private void loadImages() {
		Image logo = null;
		Image background = null;
		// A missing image makes load return null, so reading .image throws; if the logo failed,
		// initScene is skipped and tileOrder stays null, but if only the background failed, the
		// scene is built with a null background.
		try {
			logo = Image2.load("/lib-intro_ralvidor_logo.png").image;
			background = Image2.load("/lib-intro_bg.png").image;
		} catch (Exception e) {
			if (logo == null) {
				return;
			}
		}
		initScene(background, logo);
	}

	private void initScene(Image background, Image logo) {
		this.background = background;
		this.logo = logo;
		this.screenWidth = display.getGameWidth();
		this.screenHeight = display.getGameHeight();
		this.logoWidth = this.logo.getWidth();
		this.logoHeight = this.logo.getHeight();
		// Splits the logo into whole 8x8 cells, so a 96x40 logo gives 12 columns, 5 rows and 60
		// cells; any partial edge cells are dropped.
		this.tileRows = this.logoHeight / 8;
		this.tileCols = this.logoWidth / 8;
		this.tileOrder = new int[this.tileRows * this.tileCols];
		for (int i = 0; i < this.tileOrder.length; ++i) {
			this.tileOrder[i] = i;
		}
		this.tileRevealed = new boolean[this.tileRows * this.tileCols];
		for (int i = 0; i < this.tileRevealed.length; ++i) {
			this.tileRevealed[i] = false;
		}
		Random random = new Random();
		// Two swap-shuffle passes; masking with Integer.MAX_VALUE keeps the random value
		// non-negative so the modulo picks an index from i to the end.
		for (int pass = 0; pass < 2; ++pass) {
			for (int i = 0; i < this.tileOrder.length; ++i) {
				int pick = i + (random.nextInt() & Integer.MAX_VALUE)
						% (this.tileOrder.length - i);
				int tmp = this.tileOrder[pick];
				this.tileOrder[pick] = this.tileOrder[i];
				this.tileOrder[i] = tmp;
			}
		}
		// Rounds the screen down to whole 32-pixel tiles and centres them; a 240-pixel width gives
		// a 224-pixel area and an offset of 8.
		int bgRegionW = this.screenWidth / 32 * 32;
		int bgRegionH = this.screenHeight / 32 * 32;
		this.offsetX = (this.screenWidth - bgRegionW) / 2;
		this.offsetY = (this.screenHeight - bgRegionH) / 2;
		this.revealBatch = 1;
	}

	private void update() {
		long now = System.currentTimeMillis();
		// Adds time only when the clock moved forward, so a clock that goes back adds nothing
		// rather than a negative amount.
		if (now > lastTime) {
			elapsed += (int) (now - lastTime);
		}
		lastTime = now;
		switch (state) {
		case STATE_BRAND_DELAY: {
			if (!brandLogoLoaded) {
				brandLogoLoaded = true;
				System.out.println("loadLogo");
				try {
					brandLogo = Image2.load("/c2mlogo.png").image;
				} catch (Exception e) {
				}
				stateTime = 0;
				elapsed = 0;
			}
			// The first pass loads the brand image and zeroes both timers, so the 1.5 s hold
			// starts after loading.
			stateTime += elapsed;
			elapsed = 0;
			if (stateTime > 1500) {
				state = STATE_INIT;
				brandLogo = null;
				brandLogoLoaded = false;
			}
			break;
		}
		case STATE_INIT: {
			loadImages();
			setFrameBuffer(Image.createImage(display.getGameWidth(),
					display.getGameHeight()));
			elapsed = 0;
			revealIndex = 0;
			// A null tileOrder means the logo did not load, so the sequence ends at once instead
			// of animating.
			state = tileOrder == null ? STATE_DONE : STATE_LOGO_ANIM;
			break;
		}
		case STATE_LOGO_ANIM: {
			try {
				// Each full 50 ms step reveals revealBatch cells and then grows the batch, so
				// after n steps n(n+1)/2 cells are shown; 60 cells need 11 steps.
				while (elapsed > 50) {
					elapsed -= 50;
					for (int i = 0; i < revealBatch; ++i) {
						// The break ends only this batch; later steps in the while loop find the
						// order used up and break again without revealing anything.
						if (revealIndex >= tileOrder.length) {
							state = STATE_LOGO_DELAY;
							stateTime = 0;
							break;
						}
						int tile = tileOrder[revealIndex++];
						tileRevealed[tile] = true;
					}
					revealBatch++;
				}
			} catch (Exception e) {
			}
			break;
		}
		case STATE_LOGO_DELAY: {
			stateTime += elapsed;
			elapsed = 0;
			if (stateTime > 1500) {
				state = STATE_DONE;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The brand stage clears to black and centres the image if it loaded; later stages copy the
	 * prebuilt frame and then overlay the revealed logo cells, centred on screen.
	 */
	private void paint(Graphics g) {
		if (state == STATE_BRAND_DELAY) {
			g.setColor(0);
			g.fillRect(0, 0, display.getGameWidth(), display.getGameHeight());
			if (brandLogo != null) {
				g.drawImage(brandLogo, display.getGameWidth() / 2,
						display.getGameHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
		if (frame == null) {
			return;
		}
		g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; tileRevealed != null && i < tileRevealed.length; ++i) {
			if (tileRevealed[i]) {
				int tile = tileOrder[i];
				// Turns a cell number into its pixel position in the logo; with 12 columns, cell
				// 14 is at x 16, y 8.
				int srcX = tile % tileCols * 8;
				int srcY = tile / tileCols * 8;
				drawTile(g, logo, (screenWidth - logoWidth >> 1) + srcX,
						(screenHeight - logoHeight >> 1) + srcY, 8, 8, srcX,
						srcY);
			}
		}
	}

	private void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int tilesX = screenWidth / 32;
		int tilesY = screenHeight / 32;
		int offsetX = 0;
		int offsetY = 0;
		if (background != null) {
			for (int ty = 0; ty < tilesY; ++ty) {
				for (int tx = 0; tx < tilesX; ++tx) {
					int dstX = this.offsetX + tx * 32;
					int dstY = this.offsetY + ty * 32;
					// Picks first, middle or last 32-pixel source cells by position, so edges and
					// corners of the background image frame the tiled area; a single row or column
					// uses the last cell.
					int srcY = (ty == tilesY - 1) ? 64 : ((ty == 0) ? 0 : 32);
					int srcX = (tx == tilesX - 1) ? 64 : ((tx == 0) ? 0 : 32);
					drawTile(g, background, dstX, dstY, 32, 32, srcX, srcY);
				}
			}
		}
	}

	private void setFrameBuffer(Image frame) {
		this.frame = frame;
		Graphics g = frame.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
		drawBackground(g);
	}

	/**
	 * Clips to the destination rectangle and draws the whole image shifted so only the source cell
	 * shows, then restores the caller's clip.
	 */
	private static void drawTile(Graphics g, Image image, int dstX, int dstY,
			int w, int h, int srcX, int srcY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(dstX, dstY, w, h);
		g.drawImage(image, dstX - srcX, dstY - srcY,
				Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Drops the frame, logo and background, asks MainCanvas to collect garbage, and pauses 50 ms.
	 */
	private void release() {
		this.frame = null;
		this.logo = null;
		this.background = null;
		MainCanvas.collectGarbage();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}
}
