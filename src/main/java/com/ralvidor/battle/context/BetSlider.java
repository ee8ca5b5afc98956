/*
 * Draws a betting screen frame made of a head banner, a footer with a cash box and corner labels,
 * and a wrapped body text shown a page at a time, plus a footer top border that can slide over the
 * body. Static setup runs in order: loadImages fills the image fields, and initLayout then reads
 * their sizes to fill the shared Layout positions. Each frame, tick moves slidePos toward its end
 * point and advances the ticker, and paint redraws from the same open, animating and slidePos
 * state. setLeftOpen and setRightOpen start or end a slide. The text, labels, images and ticker
 * are static, so every instance shares them.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.breederscup.FlowController;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.lang.Messages;
import com.ralvidor.ui.TextRenderer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;

// Base class for betting contexts drawn inside the header and footer banner,
// with a panel that can slide over the body area.
public class BetSlider extends BettingContext
{
    // True if the prompt and entry row overlays should be suppressed
    public boolean suppressed = false;
    
    // True if the prompt icon is being displayed
    private boolean promptVisible = false;
    
    // True if the entry row overlay is being displayed
    private boolean helpVisible = false;
    
    /**
     * initLayout sets this to the font's advance and uses it to indent Layout.titleX past the
     * head's left cap; the 6 applies only until initLayout runs.
     */
    private static int fontHeight = 6;
    
    // Line start offsets into the wrapped text
    protected static int[] lineOffsets;
    
    // Text shown in the body area
    protected static char[] textChars;
    
    // Sub-images for drawing the slider banner
    public static Image2 headLeftImage;
    public static Image2 headRightImage;
    public static Image2 headBodyTile;
    public static Image2 footTopLeftImage;
    public static Image2 footTopRightImage;
    public static Image2 footTopBodyTile;
    public static Image2 footBotLeftImage;
    public static Image2 footBotRightImage;
    public static Image2 footBotBodyTile;
    /**
     * These three images serve both the cash box and the two corner labels, all drawn on the
     * bottom footer row at bottomY.
     */
    public static Image2 cashBoxLeftImage;
    public static Image2 cashBoxRightImage;
    public static Image2 cashBoxTile;

    /**
     * tick checks leftOpen first, so when both flags are set only the left slide advances, while
     * paint picks between paintFoot and paintBody by rightOpen alone.
     */
    public boolean leftOpen;
    public boolean rightOpen;
        
    /**
     * When true, paintCashText skips only the amount text; the cash box graphics are still drawn.
     */
    protected static boolean hideCashBox = false;
    
    /**
     * Passed to drawWrappedChars and, while true, it blocks scrollStep; every open or close call
     * clears it.
     */
    public boolean inputLocked = false;
    
    /**
     * Set by setLeftOpen or setRightOpen and cleared by tick when slidePos stops moving; paint
     * holds back the body text while it is true.
     */
    public boolean animating;
    
    /**
     * True while sliding toward the open end and false while sliding back to minPos; tick copies
     * it into leftOpen or rightOpen when the slide ends.
     */
    protected boolean moveForward;
    
    // Vertical position of the banner during slide animations
    private int slidePos;
    
    // Target slide position set at beginning of animation
    public static int targetPos = 52;
    
    // Slide end and start positions
    public static int minPos;
    /**
     * End position of the right panel's opening slide, set by initLayout to Layout.footY plus the
     * text area height.
     */
    public static int maxPos;
    
    // Speed of slide animation in pixels / frame
    public static int slideStep;
    
    // True when the last slide finished at the top of the body area
    protected boolean atEnd = false;

    /**
     * When true, paint draws the body text in the orange font instead of the white one.
     */
    public static boolean useAltFont = false;
    
    /**
     * Footer corner label texts; a label of 7 or more characters widens its box by one tile.
     */
    private static String leftLabel = "";
    private static String rightLabel = "";
    
    // True if the left / right footer labels are drawn
    public static boolean showLeftLabel;
    public static boolean showRightLabel;
    
    /**
     * tileCount (3) is the tile count of a short corner label, and labelWidth is that many
     * cash-box tiles wide; leftStartX and rightStartX place the two label boxes against the screen
     * edges.
     */
    private static int tileCount;
    private static int labelWidth;
    private static int leftStartX;
    private static int rightStartX;
    
    // Ticker drawn over the banner
    public static FlowController ticker = new FlowController();
    
    /**
     * Gates ticker.update in tick and ticker.render in paint; startTicker sets it only after it
     * has prepared the ticker.
     */
    protected static boolean tickerActive = false;
    
    protected boolean enabled = true;
    
    protected int lastPos = 0;
    
    /**
     * Cached by initLayout. tileWidth is the head tile width and also steps the foot rows, bottomY
     * is the top of the bottom footer row, and cashBoxOffset moves the box left by half its tiles
     * so it is centred on Layout.cashBoxX.
     */
    private static int tileWidth;
    private static int bodyStartX;
    private static int footStartX;
    private static int bottomY;
    private static int cashBoxCount;
    private static int cashTileWidth;
    private static int cashBoxOffset;
    
    // X-coordinate location for button elements
    public static int buttonX;
    public static int centerX;
    protected static int rightX;

    protected static Image2 spareImageA;
    protected static Image2 spareImageB;
    
    /**
     * Index into lineOffsets of the first body line shown; setText resets it to 0 and scrollStep
     * moves it a page at a time.
     */
    protected int textOffset;
    /**
     * Number of wrapped lines in the current text; scrollStep and setScrollOffset keep textOffset
     * below it.
     */
    private int maxOffset;
    /**
     * True only when the latest scrollStep call advanced the page; each call resets it first.
     */
    protected boolean scrolled;
    
    /**
     * Source sheet for button frames: two stacked rows, each buttonHeight tall, split into three
     * equal slices for the left cap, the middle and the right cap.
     */
    public static Image2 buttonsImage;
    public static int button1Width;
    public static int button2Width;
    public static int buttonHeight;
    
    /**
     * Pre-rendered buttons: each plain image is built from the sheet's lower row and each Alt
     * image from its upper row.
     */
    private static Image2 button1ImageAlt;
    private static Image2 button1Image;
    private static Image2 button2ImageAlt;
    private static Image2 button2Image;
    
    /**
     * While true, these make paintButtonOne and paintButtonTwo render from the sheet instead of
     * the cached image, so the cache being filled in loadButtons is not drawn into itself.
     */
    private static boolean button1AltDraw;
    private static boolean button1Active;
    private static boolean button2AltDraw;
    private static boolean button2Active;

    public static int getLabelWidth()
    {
        return labelWidth;
    }
    
    // Load images used in constructing slider banner
    public static void loadImages()
    {
        // Must run before initLayout, which reads the widths and heights of these images.
        headLeftImage = Image2.load("/head_left.png");
        headRightImage = Image2.load("/head_right.png");
        headBodyTile = Image2.load("/head_body_tile.png");
        footTopLeftImage = Image2.load("/foot_top_left.png");
        footTopRightImage = Image2.load("/foot_top_right.png");
        footTopBodyTile = Image2.load("/foot_top_body_tile.png");
        footBotLeftImage = Image2.load("/foot_bot_left.png");
        footBotRightImage = Image2.load("/foot_bot_right.png");
        footBotBodyTile = Image2.load("/foot_bot_body_tile.png");
        cashBoxLeftImage = Image2.load("/foot_cash_box_left.png");
        cashBoxRightImage = Image2.load("/foot_cash_box_right.png");
        cashBoxTile = Image2.load("/foot_cash_box_tile.png");
    }
    
    /**
     * Derives the static positions from the loaded images and the screen size. It also reads
     * button1Width for buttonX, so a width set later leaves buttonX as it was until this runs
     * again.
     */
    public static void initLayout()
    {
        fontHeight = TextRenderer.getAdvance(BreedersCupUtils.fontDefaultWhite);

        Layout.titleX = headLeftImage.width + fontHeight;
        Layout.rightTileX = BreedersCupBetting.getScreenWidth() - headRightImage.width;
        
        // Initialize horizontal positions of sub-images
        bodyStartX = headLeftImage.width;
        tileWidth = headBodyTile.width;        
        footStartX = footBotLeftImage.width;
        
        // Top of the bottom footer row, so that row ends flush with the screen bottom.
        bottomY = BreedersCupBetting.getScreenHeight() - footBotLeftImage.height;
        
        cashBoxCount = (int)6;
        cashTileWidth = cashBoxTile.width;
        // With 6 tiles of width 10 this gives -30, so the box spans from cashBoxX - 30 to cashBoxX
        // + 30.
        cashBoxOffset = -((cashBoxCount / 2) * cashTileWidth);
        
        // Initialize text area height parameters
        Layout.textAreaY = Layout.footY + footBotBodyTile.height;
        // The text area runs from below the foot's top row down to bottomY; for example, textAreaY
        // 240 and bottomY 300 give a height of 60.
        Layout.textAreaHeight = bottomY - Layout.textAreaY;
        Layout.footBottomY = bottomY;
        
        // Integer division drops a partial line, so a height of 60 with a line height of 14 gives
        // 4 lines; the clamp below keeps at least 1, which scrollStep needs in order to advance.
        Layout.visibleLines = Layout.textAreaHeight / Layout.lineHeight;
        
        if(Layout.visibleLines < 1)
        {
            Layout.visibleLines = 1;
        }
        
        // Number of whole lines between the choice rows and the foot's bottom edge.
        Layout.bodyLines = (Layout.footBottomY - (Layout.bodyY + Layout.rowsY)) /
                Layout.lineHeight;
        
        maxPos = Layout.footY + Layout.textAreaHeight;
        tileCount = (int)3;
        labelWidth = tileCount * cashBoxTile.width;
        leftStartX = 0;
        // Places the short right label box flush with the right edge; paintRightLabel recomputes
        // the start for long labels.
        rightStartX = screenWidth - labelWidth;
        
        int halfMenuWidth = Layout.menuWidth >> 1;
        
        // Left edge that centres a menu of Layout.menuWidth on the screen; the shifts halve the
        // widths.
        centerX = (screenWidth - Layout.menuWidth) >> 1;
        rightX = Layout.menuRight - Layout.menuWidth + halfMenuWidth;
        // Puts the first button's right edge 4 pixels left of the foot's centre, using
        // button1Width as it stands when this runs.
        buttonX = Layout.footX + (Layout.footWidth >> 1) - button1Width - 4;
        
        // The value column sits to the right of general string 11 plus padding; while the strings
        // are not loaded this is skipped and valueX keeps its old value.
        if(Messages.generalStrings != null)
        {
            Layout.valueX = Layout.labelX + TextRenderer.measureText(BreedersCupUtils.fontDefaultWhite, 
                    Messages.generalStrings[11]) + Layout.labelPadding;
        }
        
        // Calculate y-coordinate values of choice rows
        if(Layout.visibleLines < 3)
        {
            Layout.lowerRowY = Layout.rowsY + (3 * Layout.lineHeight);
            Layout.upperRowY = Layout.rowsY + Layout.lineHeight;
        }
        else
        {
            Layout.lowerRowY = Layout.rowsY + (3 * Layout.lineHeight);
            Layout.upperRowY = Layout.lowerRowY;
        }
    }
    
    // Advance the slide animation of the panel and the ticker
    public boolean tick(int delta)
    {
        // Moving forward, slidePos falls toward targetPos and is clamped there. For example, with
        // slideStep 8 and targetPos 14, a position of 20 steps to 12 and is clamped to 14. The
        // slide ends on the next tick, when neither move applies.
        if(this.leftOpen)
        {
            if(this.animating)
            {
                if(this.moveForward && slidePos > targetPos)
                {
                    slidePos -= slideStep;
                    slidePos = slidePos < targetPos ? targetPos : slidePos;
                }
                else if(!this.moveForward && slidePos < minPos)
                {
                    slidePos += slideStep;
                    slidePos = slidePos > minPos ? minPos : slidePos;
                }
                else
                {
                    // Ending a forward slide leaves the panel open and ending a backward slide
                    // clears leftOpen; atEnd records whether the slide stopped exactly at
                    // Layout.bodyY.
                    this.leftOpen = this.moveForward;
                    this.animating = false;
                    
                    if(slidePos == Layout.bodyY)
                    {
                        this.atEnd = true;
                    }
                    else
                    {
                        this.atEnd = false;
                    }
                }
                
                // Requests a redraw on every animating tick, including the final one, so the end
                // state is painted.
                requestRedraw();
            }
        }
        else if(this.rightOpen)
        {
            if(this.animating)
            {
                // The right slide does not read targetPos: it grows toward maxPos when opening and
                // shrinks toward minPos when closing, clamped at each end.
                if(this.moveForward && slidePos < maxPos)
                {
                    slidePos += slideStep;
                    slidePos = slidePos > maxPos ? maxPos : slidePos;
                }
                else if(!this.moveForward && slidePos > minPos)
                {
                    slidePos -= slideStep;
                    slidePos = slidePos < minPos ? minPos : slidePos;
                }
                else
                {
                    this.rightOpen = this.moveForward;
                    this.animating = false;
                    
                    if(slidePos == Layout.bodyY)
                    {
                        this.atEnd = true;
                    }
                    else
                    {
                        this.atEnd = false;
                    }
                }
                
                requestRedraw();
            }
                
        }
        
        if(tickerActive)
        {
            ticker.update(delta);
        }
        
        // Returns true whether or not anything moved.
        return true;
    }
    
    public void paintOverlay(Graphics2 g)
    {
        return;
    }

    public final void setText(String text)
    {
        // textChars and lineOffsets are static, so text set on any instance replaces what every
        // instance draws; a null text throws NullPointerException here.
        textChars = text.toCharArray();
        computeLineOffsets();
    }
    
    private void computeLineOffsets()
    {
        int[] offsets = TextRenderer.wrapChars(textChars, BreedersCupUtils.fontDefaultWhite, 
                Layout.textWidth, false);
        
        // Appends textChars.length as an end marker so the last line has an end bound like the
        // others; three wrap offsets give a length-4 array and a maxOffset of 3.
        lineOffsets = new int[offsets.length + 1];
        System.arraycopy(offsets, 0, lineOffsets, 0, offsets.length);
        lineOffsets[offsets.length] = textChars.length;
        
        // New text always starts at its first line.
        this.textOffset = 0;
        this.maxOffset = lineOffsets.length - 1;
    }
    
    protected void paintBar(Graphics2 g)
    {
        paintHead(g);
        BreedersCupUtils.drawHorseEntry(g, state.currentCard);
    }
    
    protected static void paintHead(Graphics2 g)
    {
        // Tiles start right after the left cap and stop once x passes rightTileX; the right cap,
        // drawn last, covers any overrun of the final tile.
        headLeftImage.draw(g, Layout.headX, Layout.headY);
        int x = bodyStartX;

        while(x <= Layout.rightTileX)
        {
            headBodyTile.draw(g, x, 0);
            x += tileWidth;
        }

        headRightImage.draw(g, Layout.rightTileX, 0);
    }
    
    protected static void paintFoot(Graphics2 g, int cash)
    {
        // Clears the text area first so old body text does not show through the foot.
        g.setColor(Layout.backgroundColor);
        g.fillRect(Layout.footX, Layout.textAreaY, Layout.footWidth, Layout.textAreaHeight);
        
        footTopLeftImage.draw(g, Layout.footX, Layout.footY);
        footBotLeftImage.draw(g, Layout.footX, bottomY);

        int x = footStartX;

        while(x <= Layout.rightTileX)
        {
            footTopBodyTile.draw(g, x, Layout.footY);
            footBotBodyTile.draw(g, x, bottomY);
            x += tileWidth;
        }
        
        footTopRightImage.draw(g, Layout.rightTileX, Layout.footY);
        footBotRightImage.draw(g, Layout.rightTileX, bottomY);

        // Six pieces from cashBoxX + cashBoxOffset: the left cap at i 0, the right cap at i 5 and
        // middle tiles between, each stepping cashTileWidth.
        int boxX = Layout.cashBoxX + cashBoxOffset;
        
        for(int i = 0; i < cashBoxCount; i++)
        {
            if(i == 0)
            {
                cashBoxLeftImage.draw(g, boxX, bottomY);
            }
            else if(i == cashBoxCount - 1)
            {
                cashBoxRightImage.draw(g, boxX, bottomY);
            }
            else
            {
                cashBoxTile.draw(g, boxX, bottomY);
            }
            
            boxX += cashTileWidth;
        }
        
        // The cash text is drawn after the box so it lies on top.
        paintCashText(g, cash);
    }
    
    protected final void paintTopRow(Graphics2 g, int y)
    {
        // While the right panel is open, paintBody has already cleared the area from slidePos
        // down, so this clear is skipped.
        if(!this.rightOpen)
        {
            g.setColor(Layout.backgroundColor);
            g.fillRect(Layout.footX, Layout.textAreaY, Layout.footWidth, Layout.textAreaHeight);
        }
        int xPos = footStartX;
        
        // The foot's top row is drawn at y, the current slidePos, which is what makes the border
        // appear to slide.
        footTopLeftImage.draw(g, Layout.footX, y);

        for(; xPos <= Layout.rightTileX; xPos += tileWidth)
        {
            footTopBodyTile.draw(g, xPos, y);
        }
        
        footTopRightImage.draw(g, Layout.rightTileX, y);
        
        if(!this.rightOpen)
        {
            // Uses the background colour set above to blank the band from slideStep pixels below y
            // down to textAreaY.
            g.fillRect(Layout.footX, y + slideStep, Layout.footWidth, Layout.textAreaY - (y + slideStep));
        }
    }

    public static void setLabelFlags(boolean left, boolean right)
    {
        showLeftLabel = left;
        showRightLabel = right;
    }
    
    protected static void paintLeftLabel(Graphics2 g)
    {
        // The box starts at the screen's left edge; every piece is a middle tile except the last,
        // which is the right cap.
        int boxX = leftStartX;
        int count = tileCount;
        
        int textWidth = labelWidth;
        
        // Long labels get one extra box tile
        if(leftLabel.length() >= 7)
        {
            count++;
            textWidth = cashBoxTile.width * count;
        }
        
        for(int i = 0; i < count; i++)
        {
            if(i == count - 1)
            {
                cashBoxRightImage.draw(g, boxX, bottomY);
            }
            else
            {
                cashBoxTile.draw(g, boxX, bottomY);
            }
            
            boxX += cashTileWidth;
        }
        
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, leftLabel, BetSlider.leftStartX + (textWidth >>> 1), 
                Layout.footY + Layout.textBaselineY, 17);
    }
    
    protected static void paintRightLabel(Graphics2 g)
    {
        int boxX = rightStartX;
        int count = tileCount;
        
        int textWidth = labelWidth;
        
        // Long labels get one extra box tile
        if(rightLabel.length() >= 7)
        {
            count++;
            textWidth = cashBoxTile.width * count;
            // A long label box grows leftward so its right side stays on the screen edge.
            boxX = screenWidth - textWidth;
        }
        
        for(int i = 0; i < count; i++)
        {
            // Mirrors the left label: the left cap comes first and middle tiles follow.
            if(i == 0)
            {
                cashBoxLeftImage.draw(g, boxX, bottomY);
            }
            else
            {
                cashBoxTile.draw(g, boxX, bottomY);
            }
            
            boxX += cashTileWidth;
        }
        
        // Centred on the box middle, then shifted right by the font height less 2 pixels.
        TextRenderer.drawText(g, BreedersCupUtils.fontDefaultWhite, rightLabel, 
                (screenWidth - textWidth) + BreedersCupUtils.fontDefaultWhiteHeight + (textWidth >>> 1) - 2, Layout.footY + Layout.textBaselineY, 17);
    }
    
    /**
     * Used while the right panel is open, with y as slidePos. It clears everything from y down to
     * footBottomY before drawing the bottom row and cash box, so only the foot's bottom edge stays
     * fixed.
     */
    public static void paintBody(Graphics2 g, int cash, int y)
    {
        g.setColor(Layout.backgroundColor);
        g.fillRect(Layout.footX, y, Layout.footWidth, Layout.footBottomY - y);
        
        footBotLeftImage.draw(g, Layout.footX, bottomY);
        int x = footStartX;

        while(x <= Layout.rightTileX)
        {
            footBotBodyTile.draw(g, x, bottomY);
            x += tileWidth;
        }
        
        footBotRightImage.draw(g, Layout.rightTileX, bottomY);

        int boxX = Layout.cashBoxX + cashBoxOffset;

        for(int i = 0; i < cashBoxCount; i++)
        {
            if(i == 0)
            {
                cashBoxLeftImage.draw(g, boxX, bottomY);
            }
            else if(i == cashBoxCount - 1)
            {
                cashBoxRightImage.draw(g, boxX, bottomY);
            }
            else
            {
                cashBoxTile.draw(g, boxX, bottomY);
            }

            boxX += cashTileWidth;
        }

        paintCashText(g, cash);
    }
    
    private static void paintCashText(Graphics2 g, int cash)
    {
        if(hideCashBox)
        {
            return;
        }

        // Formats the amount into the shared BreedersCupUtils.textBuffer, which drawChars then
        // reads, so these two calls must stay in this order.
        BreedersCupUtils.appendMoneyAmount(cash, false, true, 1);
        TextRenderer.drawChars(g, BreedersCupUtils.fontDefaultWhite, BreedersCupUtils.textBuffer.chars, 0, 
                BreedersCupUtils.textBuffer.length(), Layout.footX + Layout.cashBoxX, 
            Layout.footY + Layout.textBaselineY, 17);
    }
    
    // Draw the banner, the sliding panel, the body text and the footer labels
    public final void paint(Graphics2 g)
    {
        // Layers are painted back to front: banner, then foot or sliding body, ticker, prompt or
        // help, sliding top row, body text, and finally corner labels so they sit over the
        // cash-box row.
        paintBar(g);
        
        if(!rightOpen)
        {
            paintFoot(g, state.points);
        }
        else if(rightOpen)
        {
            paintBody(g, state.points, slidePos);
        }
        
        if(tickerActive)
        {
            ticker.render(g);
        }
        
        if(!suppressed)
        {
            // suppressed hides both overlays without changing their flags.
            if(promptVisible)
            {
                Layout.promptSprite.draw(g, Layout.menuRight + Layout.promptOffsetX, 
                            Layout.bodyY + Layout.bodyHeight);
            }

            if(helpVisible)
            {
                BreedersCupUtils.drawHorseRow(g, state.currentCard, Layout.entryX, Layout.entryY);
            }
        }
        
        if(this.leftOpen || this.rightOpen)
        {
            paintTopRow(g, slidePos);
        }
        
        int font = BreedersCupUtils.fontDefaultWhite;
        
        if(useAltFont)
        {
            font = BreedersCupUtils.fontDefaultOrange;
        }
        
        // Body text waits until any slide has finished and stays hidden while the right panel is
        // open; it is drawn from line textOffset.
        if(lineOffsets != null && !animating && !this.rightOpen)
        {
            BreedersCupUtils.drawWrappedChars(g, textChars, lineOffsets, this.textOffset, inputLocked, font);
        }
        
        if(showLeftLabel)
        {
            paintLeftLabel(g);
        }
        
        if(showRightLabel)
        {
            paintRightLabel(g);
        }
    }

    public void scrollStep()
    {
        this.scrolled = false;
        
        if(Layout.visibleLines > 0 && (this.textOffset + Layout.visibleLines < this.maxOffset) && !this.inputLocked)
        {
            System.out.println(Layout.visibleLines);
            
            this.textOffset += Layout.visibleLines;
            this.scrolled = true;
            
            // A page turn restarts the ticker's timer.
            if(tickerActive)
            {
                ticker.resetTimer();
            }
            
            requestRedraw();
        }
    }
    
    protected final void setScrollOffset(int offset)
    {
        // An offset at or above maxOffset is ignored and textOffset keeps its value.
        if(offset < this.maxOffset)
        {
            this.textOffset = offset;
        }
    }
    
    /**
     * Marks the whole screen for repaint and returns true.
     */
    public boolean resume()
    {
        betting.invalidateAll();
        return true;
    }
    
    protected static void dismissAll()
    {
        betting.invalidateAll();
    }
    
    /**
     * Invalidates the full-width strip from bodyY covering the body and foot heights; tick calls
     * it on every animating frame.
     */
    protected static void requestRedraw()
    {
        betting.invalidate(0, Layout.bodyY, 
                screenWidth, Layout.bodyHeight + Layout.footHeight);
    }
    
    /**
     * Invalidates only the foot strip starting at footY.
     */
    protected void requestPartialRedraw()
    {
        betting.invalidate(0, Layout.footY, 
                screenWidth, Layout.footHeight);
    }
    
    /**
     * Invalidates only the body strip, without the foot.
     */
    protected static void requestSmallRedraw()
    {
        betting.invalidate(0, Layout.bodyY, 
                screenWidth, Layout.bodyHeight);
    }
    
    /**
     * Opening sets leftOpen at once. An animated open starts at minPos and tick moves it to
     * Layout.bodyY, while an instant open jumps straight there.
     */
    public final void setLeftOpen(boolean leftOpen, boolean animateStatus)
    {
        if(leftOpen)
        {
            this.leftOpen = leftOpen;

            if(animateStatus)
            {
                this.slidePos = minPos;
                this.moveForward = true;
                this.animating = true;
            }
            else
            {
                this.slidePos = Layout.bodyY;
                this.moveForward = true;
                this.animating = false;
            }

            this.inputLocked = false;
            // targetPos is static, so this target is shared by every instance; tick reads it only
            // in the left branch.
            this.targetPos = Layout.bodyY;
        }
        else
        {
            // The close animates only if the panel was open. leftOpen stays true here and is
            // cleared by tick when the slide ends.
            this.animating = this.leftOpen;
            this.moveForward = false;
            this.inputLocked = false;
            this.atEnd = false;
        }
    }

    /**
     * Follows the same pattern as setLeftOpen with maxPos as the open end; a close animates back
     * toward minPos only when the panel was open, and tick clears rightOpen when the slide
     * arrives.
     */
    public final void setRightOpen(boolean rightOpen, boolean animateStatus)
    {
        if(rightOpen)
        {
            this.rightOpen = rightOpen;

            if(animateStatus)
            {
                this.slidePos = minPos;
                this.moveForward = true;
                this.animating = true;
            }
            else
            {
                // An instant open places the panel at maxPos directly, with no animation.
                this.slidePos = maxPos;
                this.moveForward = true;
                this.animating = false;
            }

            this.inputLocked = false;
            this.targetPos = maxPos;
        }
        else
        {
            this.animating = this.rightOpen;
            this.moveForward = false;
            this.inputLocked = false;
            this.atEnd = false;
        }
    }
    
    public boolean paintScreen(Graphics2 g)
    {
        return false;
    }
    
    /**
     * Prepares the ticker in this order and only then sets tickerActive, so tick and paint begin
     * using it after setup.
     */
    public static void startTicker()
    {
        ticker.loadMessage();
        ticker.initScroll();
        ticker.enterState(0);
        tickerActive = true;
    }
    
    /**
     * Clears the flag before hiding, so tick and paint stop using the ticker first.
     */
    public static void stopTicker()
    {
        tickerActive = false;
        ticker.hide();
    }
    
    public static boolean isTickerActive()
    {
        return tickerActive;
    }
    
    public void setPromptVisible(boolean visible)
    {
        this.promptVisible = visible;
    }
    
    /**
     * The net effect is that the help row is shown, the prompt icon is hidden and the sprite is at
     * frame 2; the setPromptVisible(true) call is overwritten three lines later.
     */
    public void openHelp()
    {
        setPromptVisible(true);
        Layout.promptSprite.setFrame(2);
        helpVisible = true;
        promptVisible = false;
    }
    
    /**
     * Sets suppressed, which paint checks before drawing either overlay, and resets the sprite to
     * frame 0 with both overlays hidden.
     */
    public final void suspend()
    {
        this.suppressed = true;
        Layout.promptSprite.setFrame(0);
        helpVisible = false;
        promptVisible = false;
    }
    
    /**
     * Plays a sound and shows the prompt at sprite frame 1; showPromptSilently does the same at
     * frame 0 with no sound.
     */
    public void showPrompt()
    {
        SoundController.playSound(SoundController.spareHandle5, 1);
        helpVisible = false;
        promptVisible = true;
        Layout.promptSprite.setFrame(1);
    }

    public final void showPromptSilently()
    {
        helpVisible = false;
        promptVisible = true;
        Layout.promptSprite.setFrame(0);
    }
    
    public static void setLeftLabel(String label)
    {
        leftLabel = label;
    }
    
    public static void setRightLabel(String label)
    {
        rightLabel = label;
    }
    
    // The '0' and '9' keys are passed through unmapped
    public static int translateKey(int key)
    {
        // '0' and '9' come back as their character codes 48 and 57 rather than as mapped actions.
        switch(key)
        {
            case '0':
            case '9':
                return key;
            default:
                return betting.mapKeyToAction(key);
        }
        
    }
    
    // Generate button images.  Four variants for the normal and alt button states.
    public static void loadButtons()
    {
        // The sheet is loaded once and reused on later calls.
        if(buttonsImage == null)
        {
            buttonsImage = Image2.load("/buttons.png");
        }
        
        // The sheet holds two stacked button rows, so each row is half its height.
        buttonHeight = buttonsImage.height / 2;
        
        if(button1Width > 0)
        {
            // A cache is rebuilt only when it is missing or its width no longer matches the button
            // width.
            if(button1Image == null || button1Image.width != button1Width)
            {
                button1Image = new Image2(button1Width, buttonHeight);
            }
            
            if(button1ImageAlt == null || button1ImageAlt.width != button1Width)
            {
                button1ImageAlt = new Image2(button1Width, buttonHeight);
            }
            
            // Setting both flags makes paintButtonOne and paintButtonTwo render from the sheet
            // rather than from the caches being filled; clearing them afterwards lets later calls
            // draw the caches.
            button1AltDraw = true;
            button1Active = true;
            paintButtonOne(button1Image.getPainter(), 0, 0, false);
            paintButtonTwo(button1ImageAlt.getPainter(), 0, 0, false);
            button1AltDraw = false;
            button1Active = false;
        }
        
        if(button2Width > 0)
        {
            if(button2Image == null || button2Image.width != button2Width)
            {
                button2Image = new Image2(button2Width, buttonHeight);
            }
            
            if(button2ImageAlt == null || button2ImageAlt.width != button2Width)
            {
                button2ImageAlt = new Image2(button2Width, buttonHeight);
            }
            
            button2AltDraw = true;
            button2Active = true;
            // For the second button, the lower-row render fills button2Image and the upper-row
            // render fills button2ImageAlt.
            paintButtonOne(button2Image.getPainter(), 0, 0, true);
            paintButtonTwo(button2ImageAlt.getPainter(), 0, 0, true);
            button2AltDraw = false;
            button2Active = false;
        }
    }
    
    public static void paintButtonOne(Graphics2 g, int x, int y, boolean secondButton)
    {
        // Draws the cached image when one exists and is not being built; otherwise it renders from
        // the sheet's lower row at srcY buttonHeight.
        if(secondButton && button2Image != null && !button2Active)
        {
            button2Image.draw(g, x, y);
        }
        else if(!secondButton && button1Image != null && !button1Active)
        {
            button1Image.draw(g, x, y);
        }
        else
        {
            paintButtonFrame(g, x, y, buttonHeight, secondButton);
        }
    }
    
    public static void paintButtonTwo(Graphics2 g, int x, int y, boolean secondButton)
    {
        // Works like paintButtonOne but uses the Alt caches and the sheet's upper row at srcY 0.
        if(secondButton && button2ImageAlt != null && !button2AltDraw)
        {
            button2ImageAlt.draw(g, x, y);
        }
        else if(!secondButton && button1ImageAlt != null && !button1AltDraw)
        {
            button1ImageAlt.draw(g, x, y);
        }
        else
        {
            paintButtonFrame(g, x, y, 0, secondButton);
        }
    }
    
    /**
     * Splits a sheet row into three slices of a third of its width: left cap, repeating middle and
     * right cap. With a width of 50 and slices of 12, the left cap sits at 0, middles at 12, 24
     * and 36, and the right cap at 38 after 38 to 50 is cleared, which hides the last middle
     * tile's overrun.
     */
    public static void paintButtonFrame(Graphics2 g, int x, int y, int srcY, boolean secondButton)
    {
        int width = secondButton ? button2Width : button1Width;
        int frameWidth = buttonsImage.width / 3;
        
        g.setColor(Layout.backgroundColor);
        g.fillRect(x, y, width, buttonHeight);
        
        buttonsImage.drawRegion2(g, x, y, frameWidth, buttonHeight, 0, srcY);
        
        int xPos = frameWidth;
        
        while(xPos <= width - frameWidth)
        {
            buttonsImage.drawRegion2(g, x + xPos, y, frameWidth, buttonHeight, frameWidth, srcY);
            xPos += frameWidth;
        }
        
        g.setColor(Layout.backgroundColor);
        g.fillRect(x + width - frameWidth, y, frameWidth, buttonHeight);
        buttonsImage.drawRegion2(g, x + width - frameWidth, y, frameWidth, buttonHeight, frameWidth * 2, srcY);
    }
}
