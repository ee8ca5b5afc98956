package com.ralvidor.ui.game;

import com.ralvidor.maglet.GameConfig;
import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.ui.Graphics2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A Screen that manages the Mobile Game's ui rendering
 *
 */
public class BaseGameCanvas extends GameCanvas
{
	// BackBuffer used to allow scaling of game content
	public Image backBuffer;

	/**
	 * Check to see if we are reorientating the screen display
	 */
	public static boolean reorienting = false;
    
	/**
	 * Check to see if the game is paused
	 */
	public static boolean pausedHandled = false;

	/**
	 * The clip size can only be read from a real paint Graphics, so paint() does a one-time setup
	 * on the first call and then clears this flag.
	 */
	boolean pendingInit = true;

	/**
	 * The clip size measured by that setup, used instead of the Canvas size once set.
	 */
	static boolean useClipSize;
	static int clipWidth;
	static int clipHeight;

	/**
	 * Main constructor for the BaseGameCanvas, simply calls base class
	 * to perform initialisation
	 */
	public BaseGameCanvas()
	{
		// Passing false keeps key events flowing to the Canvas key callbacks as well as to
		// getKeyStates().
		super(false);
		this.setFullScreenMode(true);
	}
	
	/**
	 * Returns a graphics object for the backbuffer, creating and clearing
	 * the backbuffer on first use
	 * @return a backbuffer graphics object
	 */
	public Graphics getGraphics()
	{
		// The backbuffer is created lazily at the logical size and filled black once, so later
		// callers draw onto existing content instead of a fresh image.
		if (backBuffer == null)
		{
			backBuffer = Image.createImage(getLogicalWidth(), getLogicalHeight());
			Graphics g = backBuffer.getGraphics();
			g.setColor(0x00000000);
			g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight()); 
			return g;
		}
		else
		{
			return backBuffer.getGraphics();
		}
	}
	
	/**
	 * Extended getGameAction method from Canvas, as some phones have unusual
	 * key-mapping attributes.
	 */
	public int getGameAction(int key)
	{
		// Don't register game action input if we're reorientating
		if(reorienting)
			return 0;
		
		// Handle exceptional cases up front
		int ga = 0;

		// These are the default soft key codes, used when the device profile has no custom key
		// map.
		int lsk = -6;
		int rsk = -7;
		// 30 and 31 are the game's own actions for the left and right soft keys
		if( GameConfig.feature41Enabled )
		{
			lsk = GameConfig.feature41Value1;
			rsk = GameConfig.feature41Value2;
			if( lsk == -21 && key == 21 )
				return 30;
		
			if( rsk == -22 && key == 22 )
				return 31;
		}
		   
		// Soft keys are checked before the keypad switch, so a device whose soft key code equals a
		// digit code still gets 30 or 31.
		if( key == lsk )
				return 30;

		if( key == rsk )
				return 31;
						
		switch( key )
		{	
			case 50: // 2, up
				 ga = Canvas.UP;
			break;
			case 54: // 6, right
				 ga = Canvas.RIGHT;
			break;
			case 56: // 8, down
				 ga = Canvas.DOWN;
			break;		
			case 52:// 4, left
				 ga = Canvas.LEFT;
			break;
			case 53: // 5, fire
				ga = Canvas.FIRE;
			break;
		}
	
		// just catch rest; -999 marks an undefined custom key map
		if( ga == 0 )
		{
			// With a custom key map, keys it does not name return 0 and never reach the platform
			// mapping.
			if( GameConfig.feature41Enabled && GameConfig.feature41Value3 != -999 )
			{
				if( key == GameConfig.feature41Value3 )
					ga = Canvas.LEFT;
				else if( key == GameConfig.feature41Value4 )
					ga = Canvas.RIGHT;
				else if( key == GameConfig.feature41Value5 )
					ga = Canvas.UP;
				else if( key == GameConfig.feature41Value6 )
					ga = Canvas.DOWN;
				else if( key == GameConfig.feature41Value7 )
					ga = Canvas.FIRE;
			}
			else
				ga = super.getGameAction(key);
		}
	
		return ga;
	}

	
	/**
	 *  Repaints & service all of the backbuffer content
	 */
	public final void showPaused(){
		this.repaint();
        this.serviceRepaints();
        }
		
	/**
	 * Extended flushGraphics() method from GameCanvas
	 */
	public void flushGraphics()
	{
		// GameCanvas's own off-screen buffer is never flushed; paint() draws backBuffer instead,
		// so a plain repaint is enough.
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Extended flushGraphics(x,y,w,h) method from GameCanvas
	 */
	public void flushGraphics(int x, int y, int w, int h)
	{
		// When scaling, x,y,w,h are in logical coordinates and do not match the screen, so the
		// whole canvas is repainted.
		if(GameConfig.feature21Enabled){
			repaint();
		} else {
			repaint(x,y,w,h);
		}
		serviceRepaints();
	}
	 
	
	/**
	 * Scales the graphics to match the native resolution of the device
	 * @param backBuffer the actual buffer to be scaled
	 * @param wDest target width of the image
	 * @param hDest target height of the image
	 * @return the scaled image
	 */
	 public static Image scaleImage(Image backBuffer, int wDest, int hDest)
     {
	      // Nearest-neighbour scaling by integer stepping with error accumulators, one per axis.
	      // For example, width 240 to 176 gives xe=1 and xecount=64. Each output pixel steps one
	      // source pixel, and every time the accumulated 64s reach 176 it skips one more. A row
	      // therefore advances exactly xe*wDest+xecount = 240 pixels.
	      int i1=backBuffer.getHeight()*backBuffer.getWidth();
	      int arr1[]=new int[i1];
	      backBuffer.getRGB(arr1, 0, backBuffer.getWidth(), 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	      int arr[]=new int[wDest*hDest];

	      // The inner loop has already advanced sp by one full source row, so this adds only the
	      // remaining (h/hDest - 1) rows.
	      int yd = (backBuffer.getHeight() / hDest) * backBuffer.getWidth() - backBuffer.getWidth();
	      int ye = backBuffer.getHeight() % hDest;
	      int xe = backBuffer.getWidth() / wDest;
	      int xecount = backBuffer.getWidth() % wDest;
	      int xpos = 0;
	      int ypos = 0;
	      int sp = 0;
	      int dp = 0;
	      int i = 0;

	      for (i = hDest; i > 0; --i)
	       {
	        int col = wDest;
	        xpos = 0;

	        while (col > 0)
	         {
	          arr[dp++] = arr1[sp];
	          sp += xe;
	          xpos += xecount;

	          if (xpos >= wDest)
	           {
	            xpos -= wDest;
	            ++sp;
	           }
	          --col;
	         }

	        sp += yd;
	        ypos += ye;

	        if (ypos >= hDest)
	         {
	          ypos -= hDest;
	          sp += backBuffer.getWidth();
	         }
	       }
	      return Image.createRGBImage(arr, wDest, hDest, false);
     }
	
	
	public void paint(Graphics g) 
	{
		// Runs at most once. It rebuilds the backbuffer at the clip-derived size and points
		// GameMidlet's graphics at it, replacing any buffer from getGraphics().
		if( pendingInit && GameConfig.feature23Enabled && GameConfig.feature23Value == 1 )
		{
			pendingInit = false;
			useClipSize = true;
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
						
			backBuffer = Image.createImage(getLogicalWidth(), getLogicalHeight());
			
			Graphics2 g2 = new Graphics2(backBuffer.getGraphics());
			GameMidlet.getInstance().graphics = g2;
		}
		
		// First check for reorientation
		if( GameConfig.feature131Enabled ) 
		{
			if( GameConfig.feature131IsOne && super.getWidth() > super.getHeight() ) 
			{
				// hideNotify() fires only on the transition into a wrong orientation, not on every
				// repaint while it lasts.
				if (!reorienting) 
					hideNotify();				
				reorienting = true;
			}
			else if( GameConfig.feature131IsTwo && super.getHeight() > super.getWidth() ) 
			{
				if (!reorienting)
					hideNotify();				
				reorienting = true;
			}
			else if (reorienting) 
			{
				// Leaving the wrong orientation calls showNotify() once and re-enables game-action
				// input.
				showNotify();
				reorienting = false;
			}
            
			if (reorienting) 
			{
				g.setColor(0x000000);	
				g.fillRect(0,0,super.getWidth(),super.getHeight());
				g.setColor(0xFFFFFF);			
				int TOP = 0;
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("PLEASE REORIENTATE HANDSET SCREEN", 7, TOP+(super.getHeight()>>1), Graphics.TOP | Graphics.LEFT );
				return;
			}
		}
    
		if (pausedHandled)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
            g.setColor(0xFFFFFF);
            int TOP=0;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Press any key to resume", getCanvasWidth()>>1, TOP+(getCanvasHeight()>>1), Graphics.TOP | Graphics.HCENTER );
			return;
		}	
    
		// Just paint the backbuffer
		if (backBuffer != null)
			if(GameConfig.feature21Enabled){
				// A new scaled image is built on every paint while scaling is on.
				g.drawImage(scaleImage(backBuffer, getCanvasWidth(),getCanvasHeight()), 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

        	// Small floppy-disk icon in the top-right corner
        	if( GameConfig.feature3Enabled && GameMidlet.saving )
        	{
        		g.setColor(0xFFFFFF);
    			// The icon sits in a 10x10 area 4 pixels from the top and right edges.
    			g.drawLine(getCanvasWidth()-13,4,getCanvasWidth()-4,4);
    			g.drawLine(getCanvasWidth()-4,4,getCanvasWidth()-4,13);
    			g.drawLine(getCanvasWidth()-11,13,getCanvasWidth()-4,13);
    			g.drawLine(getCanvasWidth()-11,13,getCanvasWidth()-13,11);
    			g.drawLine(getCanvasWidth()-13,11,getCanvasWidth()-13,4);
    			g.drawLine(getCanvasWidth()-11,4,getCanvasWidth()-11,9);
    			g.drawLine(getCanvasWidth()-11,9,getCanvasWidth()-6,9);
    			g.drawLine(getCanvasWidth()-6,9,getCanvasWidth()-6,4);
    			g.drawLine(getCanvasWidth()-10,13,getCanvasWidth()-10,11);    		
    			g.drawLine(getCanvasWidth()-10,11,getCanvasWidth()-7,11);    	
    			g.drawLine(getCanvasWidth()-7,11,getCanvasWidth()-7,13); 
        	}

	}

	/**
	 * Returns the canvas sized for the display - adjusted for non standard resolutions
	 */
	public final int getLogicalWidth() 
	{	
		return getWidth(); 
	}
	
	public final int getLogicalHeight() 
	{ 
		return getHeight(); 
	}
  
    public int getWidth() 
	{
		// When scaling, game code sees the logical resolution, and only getCanvasWidth/Height
		// report the physical one.
		if( GameConfig.feature21Enabled )
	    	return GameConfig.feature21Value1;
		
    	return getCanvasWidth();
	}
     
	public int getHeight() 
	{
		if( GameConfig.feature21Enabled )
	    	return GameConfig.feature21Value2;
		
		return getCanvasHeight();
	}
 
	public final int getCanvasWidth() 
	{
		// After clip detection, the measured clip size overrides the Canvas size.
		if( useClipSize )
			return clipWidth;
		
		return super.getWidth();	
	}
	
	public final int getCanvasHeight() 
	{
		if( useClipSize )
			return clipHeight;

	    return super.getHeight();
	}
    
} // end BaseGameCanvas
