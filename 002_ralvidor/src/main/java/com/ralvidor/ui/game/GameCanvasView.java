/*
 * Makes a GameCanvas whose drawing goes to a private offscreen image, which paint copies to the
 * screen, stretched to the canvas size when MagletSettings.scaleScreen is set. getGraphics hands
 * out Graphics for that image, and both flushGraphics methods call repaint and then
 * serviceRepaints, so paint runs before they return. Sizes come in two layers: getLogical* give
 * the buffer size (scaled settings or canvas size), and getCanvas* give the screen size (detected
 * clip size or the real size). The static reorienting flag is set by paint when the screen has the
 * wrong orientation; while it is set, getGameAction returns 0. The static paused flag makes paint
 * draw only a resume notice.
 */
package com.ralvidor.ui.game;

import com.ralvidor.maglet.MagletManager;
import com.ralvidor.maglet.MagletSettings;
import com.ralvidor.ui.Graphics2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvasView extends GameCanvas
{

	/**
	 * Stays null until getGraphics is first called, or until the first paint when clip detection
	 * is on; while null, paint shows no game picture.
	 */
	public Image offscreenImage;
	/**
	 * Shared by all instances; getWidth and getHeight also read it and report the real size while
	 * it is set.
	 */
	public static boolean reorienting = false;
	public static boolean paused = false;
	private static final int topPadding = 0;
	
	public GameCanvasView ()
	{
		// False keeps key events flowing to the canvas's key callbacks.
		super (false);
		this.setFullScreenMode(true);
	}
	
	
	public Graphics getGraphics()
	{
		// Created lazily and cleared to black once; later calls get a new Graphics for the same
		// image, so its contents persist between frames.
		if (offscreenImage == null)
		{
			offscreenImage = Image.createImage(getBufferWidth(), getBufferHeight());

			Graphics g = offscreenImage.getGraphics();
			g.setColor(0x000000);
			g.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
			return g;
		}
		else
			return offscreenImage.getGraphics();
	}
	
	public int getGameAction (int keyCode)
	{

		if (reorienting == true)
		{
			return 0;
		}

		// Platform soft key codes, used unless custom mapping replaces them.
		int softKey1 = -6;
		int softKey2 = -7;

		if (MagletSettings.customKeyMapping)
		{
			softKey1 = MagletSettings.leftSoftKey;
			softKey2 = MagletSettings.rightSoftKey;

			// When the configured soft key is negative, the matching positive code also counts,
			// e.g. leftSoftKey -21 with keyCode 21 gives 30.
			if (softKey1 == -21 && keyCode == 21)
			{
				return 30;
			}
			if (softKey2 == -22 && keyCode == 22)
			{
				return 31;
			}
		}

		// soft keys are reported as the custom actions 30 and 31
		if (keyCode == softKey1)
		{ 
			return 30;                        
		}
		else if (keyCode == softKey2)
		{ 
			return 31; 
		}

		int gameAction = 0;

		switch (keyCode)
		{
			case KEY_NUM2:
				gameAction = UP;
				break;

			case KEY_NUM4:
				gameAction = LEFT;
				break;

			case KEY_NUM6:
				gameAction = RIGHT;
				break;

			case KEY_NUM8:
				gameAction = DOWN;
				break;

			// Falls through to default, which only breaks, so the result stays FIRE.
			case KEY_NUM5:
				gameAction = FIRE;

			default:
				break;
		}

		// Number keys win; custom or platform mappings are tried only when no number key matched.
		// The custom checks run in order, so if a code appears in several settings, the last match
		// (fire) decides.
		if (gameAction == 0)
		{
			if (MagletSettings.customKeyMapping)
			{
				if (keyCode == MagletSettings.leftKey || keyCode == MagletSettings.leftKeyAlt)
				{
					gameAction = Canvas.LEFT;
				}

				if (keyCode == MagletSettings.rightKey || keyCode == MagletSettings.rightKeyAlt)
				{
					gameAction = Canvas.RIGHT;
				}

				if (keyCode == MagletSettings.upKey || keyCode == MagletSettings.upKeyAlt)
				{
					gameAction = Canvas.UP;
				}

				if (keyCode == MagletSettings.downKey || keyCode == MagletSettings.downKeyAlt)
				{
					gameAction = Canvas.DOWN;
				}

				if (keyCode == MagletSettings.fireKey || keyCode == MagletSettings.fireKeyAlt)
				{
					gameAction = Canvas.FIRE;
				}
			}
			else
			{
				gameAction = super.getGameAction(keyCode);
			}
		}

		return gameAction;
	}
	
	 public final void repaintNow()
	 {
		 super.repaint();
		 super.serviceRepaints();
	 }
	 
	/**
	 * Ignores any region and repaints the whole canvas.
	 */
	public void flushGraphics()
	{
		this.repaintNow();
	}
	
	 public void flushGraphics(
	  final int x
	  ,final int y
	  ,final int width
	  ,final int height
	 )
	 {
	                
		 // When scaling, the region is in buffer coordinates, not screen coordinates, so the whole
		 // screen is repainted.
		 if (MagletSettings.scaleScreen)
		 {
			 super.repaint();                
		 }
		 else
		 {
			 super.repaint(x,y,width,height);
		 }

		 super.serviceRepaints();
	 }
	 
	 /**
	  * Nearest-neighbour scaling with integer steps plus remainder accumulators. Within a row, the
	  * source index moves xs pixels per output pixel, plus one extra each time xp passes newWidth;
	  * 150 to 100 wide gives xs 1 and ys 50, picking columns 0,1,3,4,6. Over a row the index moves
	  * exactly the source width.
	  */
	 public static Image scaleImage(Image image, int newWidth, int newHeight)
	 {
		 int[] oldData = new int[image.getHeight() * image.getWidth()]; 
		 image.getRGB(oldData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight()); 
		    
		 int[] newData = new int[newWidth * newHeight];
		 // Adds the rows skipped by the integer vertical step; 200 to 100 high gives xd equal to
		 // one source row, so every second row is used.
		 int xd = image.getHeight() / newHeight * image.getWidth() - image.getWidth();
		 int yd = image.getHeight() % newHeight;
		 int xs = image.getWidth() / newWidth;
		 int ys = image.getWidth() % newWidth;
		 int countx=0;
		 int county=0;
		 int xp=0;
		 int yp=0;
		    
		 // yp is the source index; xp and county accumulate the remainders of the step sizes
		 for(int i=newHeight;i>0;i--)
		 {
		    xp=0;
		    for(int j=newWidth;j>0;j--)
		    {
		    	newData[countx++]=oldData[yp];
		    	yp+=xs;
		    	if((xp+=ys)>=newWidth)
		    	{
		    		xp-=newWidth;
		    		yp++;
		    	}
		    }
		    yp+=xd;
		    if((county+=yd)>=newHeight)
		    {
		    	county-=newHeight;
		    	yp+=image.getWidth();
		    }
		 }
		    
		 // Alpha is not processed, so the result is opaque.
		 return Image.createRGBImage(newData, newWidth, newHeight, false);
	 }
	 
	 boolean firstPaint=true;
	 /**
	  * Draws the offscreen buffer, scaled if required, or a notice while
	  * the handset has to be reoriented or the game is paused.
	  */
	 public void paint(Graphics g)
	 {
		// Runs once: the first clip is taken as the screen size, then the buffer is rebuilt at
		// that size and given to MagletManager. useClipSize must be set before the rebuild,
		// because getBufferWidth reads the clip size through getCanvasWidth.
		if (firstPaint && MagletSettings.detectClipSize && MagletSettings.clipSizeMode == 1)
		{
		 	firstPaint=false;
			MagletSettings.useClipSize = true;
			MagletSettings.clipWidth = g.getClipWidth();
			MagletSettings.clipHeight = g.getClipHeight();
			offscreenImage = Image.createImage(getBufferWidth(), getBufferHeight());
			Graphics2 g2 = new Graphics2(offscreenImage.getGraphics());
			MagletManager applet = MagletManager.getInstance();
			applet.graphics = g2;
		}
		  
		 if (MagletSettings.checkOrientation)
		 {
			 if (MagletSettings.portraitOnly && super.getWidth() > super.getHeight())
			 {
				 // hideNotify is called only when entering the reorienting state, and showNotify
				 // only when leaving it.
				 if (reorienting == false)
				 {
					 this.hideNotify();
				 }

				 reorienting = true;
			 }
			 else if (MagletSettings.landscapeOnly && super.getHeight() > super.getWidth())
			 {
				 if (reorienting == false)
				 {
					 this.hideNotify();
				 }

				 reorienting = true;
			 }
			 else
			 {
				 if (reorienting == true)
				 {
					 this.showNotify();
					 reorienting = false;
				 }
			 }

			 if (reorienting == true)
			 {
				 g.setColor (0x000000);
				 g.fillRect (0,0,super.getWidth(),super.getHeight ());
				 g.setColor (16777215);
				 int topSpace = 0;
				 g.setFont (Font.getFont (0,0,8));
				 g.drawString("PLEASE REORIENTATE HANDSET SCREEN", super.getWidth () >> 1, (super.getHeight ()>> 1)  + topSpace, Graphics.HCENTER | Graphics.TOP);
				 return;
			 }
		 }

		 // Checked after orientation, so the reorient notice takes precedence over the pause
		 // notice.
		 if (paused)
		 {
			 g.setColor (0x000000);
			 g.fillRect (0,0,getWidth (),getHeight ());
			 g.setColor (16777215);
			 int topSpace = 0;
			 g.setFont (Font.getFont (0,0,8));
			 g.drawString("Press any key to resume", getWidth () >> 1, (getHeight ()>> 1) + topSpace, Graphics.HCENTER | Graphics.TOP);
			 return;
		 }

		 

		 if (offscreenImage != null)
		 {
			 if (MagletSettings.scaleScreen)
			 {                    
			     g.drawImage(scaleImage(offscreenImage,getCanvasWidth(),getCanvasHeight()), 0, 0, Graphics.LEFT | Graphics.TOP);
			 }
			 else
			 {
				 g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			 }
		 }

		 // Drawn over the game picture in the top-right corner, between 13 and 4 pixels from the
		 // right edge and rows 4 to 13.
		 if (MagletSettings.showStatusIcon && MagletManager.statusIconOn)
		 {
			 g.setColor(16777215);
			 g.drawLine(getWidth() - 13, 4, getWidth() - 4, 4);
			 g.drawLine(getWidth() - 4, 4, getWidth() - 4, 13);
			 g.drawLine(getWidth() - 11, 13, getWidth() - 4, 13);
			 g.drawLine(getWidth() - 11, 13, getWidth() - 13, 11);
			 g.drawLine(getWidth() - 13, 11, getWidth() - 13, 4);
			 g.drawLine(getWidth() - 11, 4, getWidth() - 11, 9);
			 g.drawLine(getWidth() - 11, 9, getWidth() - 6, 9);
			 g.drawLine(getWidth() - 6, 9, getWidth() - 6, 4);
			 g.drawLine(getWidth() - 10, 13, getWidth() - 10, 11);
			 g.drawLine(getWidth() - 10, 11, getWidth() - 7, 11);
			 g.drawLine(getWidth() - 7, 11, getWidth() - 7, 13);              
		 }
	 }
	 
	 
	 /**
	  * Returns the width to buffer to
	  *
	  * @return the logical width
	  */
	 public final int getBufferWidth()
	 {
		 int buffWidth = 0;        
		 buffWidth = getLogicalWidth();        
		 return buffWidth;
	 }
	 
	 /**
	  * Returns the height to buffer to
	  *
	  * @return the logical height
	  */
	 public final int getBufferHeight()
	 {
		 int buffHeight = 0;
		 buffHeight = getLogicalHeight();
		 return buffHeight;
	 }

	 /**
	  * Returns the logical width
	  *
	  *
	  * @return the logical width
	  */
	 public final int getLogicalWidth()
	 {
		 int logWidth = 0;
		 
		 // With scaling, the buffer has the configured scaled size, and paint stretches it to the
		 // canvas size.
		 if(MagletSettings.scaleScreen) 
		 { 
		     logWidth = MagletSettings.scaledWidth;
		 }
		 else 
		 { 
		     logWidth = getCanvasWidth(); 
		 }
		 
		 return logWidth;
	 }
	 
	 /**
	  * Returns the logical height
	  *
	  * @return the logical height
	  */
	 public final int getLogicalHeight()
	 {
		 int logHeight = 0;
		 
		 if (MagletSettings.scaleScreen)
		 {
			 logHeight = MagletSettings.scaledHeight;
		 }
		 else
		 {
		     logHeight = getCanvasHeight();
		 }
		 
		 return logHeight;
	 }
	 
	 /**
	  * Returns the width
	  *
	  * @return the width of the screen
	  */
	 public final int getCanvasWidth() 
	 { 
		 int retValue = 0;
		 
		 // useClipSize can be switched on by the first paint, so the result can change after that
		 // call.
		 if(MagletSettings.useClipSize ) 
		 { 
		     retValue = MagletSettings.clipWidth;
		 } 
		 else 
		 { 
		     retValue = super.getWidth(); 
		 }
		 
		 return retValue;
	 }

	 /**
	  * Returns the height
	  *
	  * @return the height of the screen
	  */
	 public final int getCanvasHeight() 
	 { 
		 int retValue = 0;
		 
		 if(MagletSettings.useClipSize ) 
		 {
		     // topPadding is 0, so the height is not reduced.
		     retValue = MagletSettings.clipHeight - topPadding;
		 }
		 else
		 { 
		     retValue = super.getHeight() - topPadding; 
		 }
		 
		 return retValue;
	 }
	 
	 public int getWidth()
	 {
		 // While reorienting, the real size is returned, so the notice is centred on the rotated
		 // screen.
		 if (MagletSettings.useClipSize && GameCanvasView.reorienting == false)
		 {
			 return MagletSettings.clipWidth;
		 }
		 else
		 {
			 return super.getWidth();
		 }
	 }

	 public int getHeight()
	 {
		 if (MagletSettings.useClipSize && GameCanvasView.reorienting == false)
		 {
			 return MagletSettings.clipHeight;
		 }
		 else
		 {
			 return super.getHeight();
		 }
	 }	 
}
