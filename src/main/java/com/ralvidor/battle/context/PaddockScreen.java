/*
 * Drives a paddock screen for browsing the runners of the current race card: the previous, current
 * and next horse sprites are drawn with a result sprite, a text panel, an indicator and a
 * six-entry menu. onEnter loads resources once through clearDirty and loadSprites, guarded by the
 * dirty flag that onExit clears after releasing every sprite. keyReleased translates keys into
 * actions: directions go to moveCursor, action 8 to scrollStep, and actions 29 and 30 leave the
 * current sub-view. paddockState chooses between the info menu, a stats list, a scrolling help
 * view and a describe view where the horse's flag can be cycled, and resetState always returns to
 * the info menu. selectTrack recomputes the three neighbouring horse indices and sprite slots
 * whenever the current horse changes.
 */
package com.ralvidor.battle.context;

import com.ralvidor.breederscup.Layout;
import com.ralvidor.bc.sound.SoundController;

/**
 * Screen state lives in the fields below; resources are owned between clearDirty and onExit.
 */
public final class PaddockScreen extends BetContext {

    /**
     * Current race card, reread on each onEnter; supplies horseCount, horseIds, flags and
     * recorder.
     */
    com.ralvidor.bc.payout.Race track;

    /**
     * Index of the shown horse, kept in 0..horseCount-1 by selectTrack.
     */
    int trackIndex;
    /**
     * Neighbours of trackIndex with wrap-around, e.g. with 8 horses and trackIndex 0 they are 7
     * and 1.
     */
    int previousIndex;
    int nextIndex;

    /** indices of various track sprites */
    int centerSlot, rightSlot, leftSlot;

    /**
     * Values of paddockState; scrollStep, moveCursor and paintScreen all branch on them.
     */
    private static final byte STATUS_INFO = 0;
    private static final byte STATUS_STATS = 1;
    private static final byte STATUS_STRATEGY = 2;
    private static final byte STATUS_DESCRIBE = 3;

    /**
     * Per sprite slot, [0] is the plain sequence and [1] the highlighted one.
     */
    private int[][] leftFrames;
    private int[][] rightFrames;
    private int[][] centerFrames;

    /**
     * Shows a frame equal to trackIndex, set in selectTrack.
     */
    private com.ralvidor.slic.AnimationPlayer indicator;

    /**
     * Four sprites per position, indexed by the slot value selectTrack derives from the horse's
     * stat.
     */
    private com.ralvidor.slic.Sprite[] centerSprites;
    private com.ralvidor.slic.Sprite[] leftSprites;
    private com.ralvidor.slic.Sprite[] rightSprites;

    /** menu entries in display order */
    private int[] menuOrder;
    /** my index in menu */
    private int menuCursor = -1;

    /** default sequence of the result sprite */
    private int spriteFrame;

    /** state of horse info menu */
    private byte paddockState;

    /** x, y coordinates of the flag icon */
    private int hudX, hudY;

    /** selected option of the flag dialog */
    private byte toggle;

    /** sprite sequences of the menu entries 0 and 1 */
    private int[] labelIndices;
    /** strings to display */
    private String[] labels;
    /** description of the current horse */
    private String description;
    /** whether the horse text is the detailed one */
    private boolean detailed;

    /**
     * Resets to the first horse with the horse entry highlighted.
     */
    public final void onEnter(int param) {

        track = gameState.currentCard;

        try {
            // Loads sprites and tables only when a previous onExit cleared dirty, or on first use.
            if (!dirty) {
                clearDirty();
            }
            setPromptVisible(true);
            com.ralvidor.breederscup.Layout.promptSprite.setFrame(0);

            trackIndex = 0;
            nextIndex = 1;
            // The previous neighbour of horse 0 wraps to the last horse.
            previousIndex = track.horseCount - 1;

            // Runs while menuOrder is still whatever clearDirty or the last visit left, so
            // menuCursor is set explicitly afterwards.
            selectTrack(trackIndex);

            menuOrder = new int[]{1, 5, 2, 3, 4, 0};

            // Index 3 of menuOrder holds entry 3, the horse description entry.
            menuCursor = 3;

            rightSprites[rightSlot].setSequence(rightFrames[rightSlot][0]);
            leftSprites[leftSlot].setSequence(leftFrames[leftSlot][0]);

            // Only the centre horse gets its highlighted sequence, matching entry 3.
            centerSprites[centerSlot].setSequence(centerFrames[centerSlot][1]);

            resultData.setSequence(spriteFrame);

            BetSlider.requestRedraw();

        } catch (Exception e) {
        }
        // Placed after the try block, so the state and the side strips are set even if an
        // exception stopped the setup above.
        paddockState = STATUS_INFO;

        // build the background strips beside the paddock
        computeLineOffsets();

        BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[11]);
    }

    /**
     * Builds two side strips of width centerX by tiling a background image, drawn later by
     * paintOverlay at both screen edges.
     */
    private static void computeLineOffsets() {

        // With no space beside the content area, no strips are created and paintOverlay skips them
        // by the same test.
        if (BetSlider.centerX > 0) {
            com.ralvidor.ui.Image2 ic;


            int src_width;

            ic = com.ralvidor.ui.Image2.load("/bg_paddock_extend.png");

            src_width = ic.width;

            // create an image for each side strip
            BetSlider.spareImageA = new com.ralvidor.ui.Image2(BetSlider.centerX, Layout.bandHeight);
            BetSlider.spareImageB = new com.ralvidor.ui.Image2(BetSlider.centerX, Layout.bandHeight);

            BetSlider.spareImageA.getPainter();
            com.ralvidor.ui.Graphics2 g = null;
            com.ralvidor.ui.Graphics2 r = BetSlider.spareImageB.getPainter();
            g = BetSlider.spareImageA.getPainter();

            // tile the background image across both strips
            for (int x = 0; x < BetSlider.centerX; x += src_width) {
                // Each pass draws one tile into both strips; e.g. centerX 100 and width 40 draw
                // tiles at x 0, 40 and 80.
                ic.draw(r, x, 0);
                ic.draw(g, x, 0);
            }
        }
    }

    /**
     * One-time setup of sprites, label tables, frame tables, HUD position and indicator; dirty
     * marks it done.
     */
    public final void clearDirty() {

        if (!dirty) {

            loadSprites();

            // Empty until onEnter installs the real order, so selectTrack's cursor loop ends at 0
            // during this first setup.
            int[] ia = {};
            menuOrder = ia;
            // Label tables for menu entries 0 and 1, indexed by entry value in moveCursor.
            labelIndices = new int[2];
            labels = new String[2];
            labelIndices[0] = 0;
            labels[0] = new StringBuffer().append(com.ralvidor.lang.Messages.labelStrings[1]).append("\n").append(
                    com.ralvidor.lang.Messages.glossaryStrings[3]).toString();
            labelIndices[1] = 1;
            labels[1] = com.ralvidor.lang.Messages.labelStrings[3];

            setPromptVisible(true);
            com.ralvidor.breederscup.Layout.promptSprite.setFrame(0);

            // Four rows match the four sprite slots; the centre highlight is sequence 3, the side
            // highlight sequence 1.
            centerFrames = new int[][]{{1, 3}, {1, 3}, {1, 3}, {1, 3}};
            rightFrames = new int[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}};
            leftFrames = new int[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}};

            // Default flag icon position, restored whenever a sub-view is left.
            hudX = Layout.baseX;
            hudY = Layout.hudBaseY + Layout.hudOffsetY;

            indicator = new com.ralvidor.slic.AnimationPlayer(com.ralvidor.breederscup.GameProgress.mainPack, 82);

            // Stops further calls from reloading until onExit clears it.
            dirty = true;
        }
    }

    /**
     * Creates and fully loads the result sprite and the twelve horse sprites from mainPack,
     * blocking until each is ready.
     */
    private void loadSprites() {

        resultData = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 13);

        // Default result sequence, restored whenever a menu entry other than 0 or 1 is
        // highlighted.
        spriteFrame = 2;

        resultData.setSequence(spriteFrame);

        // Spins until loadStep reports completion, so the sprite can be drawn as soon as this
        // returns.
        while (!resultData.loadStep()) {
        }

        // Array positions are slot values, so a slot outside 0..3 from selectTrack would index
        // past the end.
        centerSprites = new com.ralvidor.slic.Sprite[4];

        centerSprites[1] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 1);
        centerSprites[0] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 10);
        centerSprites[2] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 4);
        centerSprites[3] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 7);

        for (int i = 0; i < centerSprites.length; i++) {
            while (!centerSprites[i].loadStep()) {
            }
        }

        leftSprites = new com.ralvidor.slic.Sprite[4];

        leftSprites[1] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 3);
        leftSprites[0] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 12);
        leftSprites[3] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 9);
        leftSprites[2] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 6);

        for (int i = 0; i < leftSprites.length; i++) {
            while (!leftSprites[i].loadStep()) {
            }
        }

        rightSprites = new com.ralvidor.slic.Sprite[4];

        rightSprites[1] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 2);
        rightSprites[0] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 11);
        rightSprites[2] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 5);
        rightSprites[3] = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 8);

        for (int i = 0; i < rightSprites.length; i++) {
            while (!rightSprites[i].loadStep()) {
            }
        }
    }

    /**
     * Releases everything loadSprites and clearDirty created, then clears dirty so the next
     * onEnter reloads it.
     */
    public final void onExit(int param) {

        for (int k = 0; k < centerSprites.length; k++) {
            centerSprites[k].release();
        }
        for (int k = 0; k < leftSprites.length; k++) {
            leftSprites[k].release();
        }
        for (int k = 0; k < rightSprites.length; k++) {
            rightSprites[k].release();
        }

        resultData.release();
        indicator.release();

        // Run after the releases so resources used only by this screen can be dropped from the
        // pack.
        com.ralvidor.breederscup.GameProgress.mainPack.evictUnused();

        dirty = false;

    }

    /**
     * Returns false without handling the key while BetContext.isEnabled() is true; otherwise the
     * key counts as handled.
     */
    public final boolean keyReleased(int param) {

        if (BetContext.isEnabled()) {
            return false;
        }

        final int ACTION = BetSlider.translateKey(param);

        switch (ACTION) {
            case 8:
                scrollStep();
                break;
            case 29:
            case 30:
                // In the info menu there is no sub-view to leave, so this plays the exit sound and
                // switches context instead.
                if (paddockState != STATUS_INFO) {
                    if (paddockState == STATUS_DESCRIBE) {
                        hudX = Layout.baseX;
                        hudY = Layout.hudBaseY + Layout.hudOffsetY;

                        // Restores the stored horse text only while screenSize is below 3.
                        if (com.ralvidor.breederscup.Layout.screenSize < 3) {
                            setText(description);
                        }

                        // Saves any flag change made in the describe view before returning to the
                        // info menu.
                        gameState.saveProgress();
                    }
                    resetState();
                    BetSlider.requestRedraw();
                } else {
                    playDeniedSound();
                }
                break;

            // Actions 1 and 2 step the cursor one way, 5 and 6 the other; moveCursor only uses the
            // sum dx + dy.
            case 1:
                moveCursor(0, -1);
                break;
            case 2:
                moveCursor(0, -1);
                break;
            case 5:
                moveCursor(0, 1);
                break;
            case 6:
                moveCursor(1, 0);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles action 8: runs the highlighted menu entry in the info menu, or confirms and leaves a
     * sub-view.
     */
    public final void scrollStep() {
        super.scrollStep();
        // When the base class consumed the action, this screen does nothing more.
        if (scrolled) {
            return;
        }

        switch (paddockState) {
            case STATUS_INFO:

                // Dispatches on the entry value, not the cursor index.
                switch (menuOrder[menuCursor]) {

                    case 1:
                        playDeniedSound();
                        break;

                    // Entries 4 and 2 move to the next or previous horse; selectTrack wraps both
                    // ends.
                    case 4:
                        SoundController.playSound(SoundController.spareHandle8, 1);
                        selectTrack(trackIndex + 1);
                        break;
                    case 2:
                        SoundController.playSound(SoundController.spareHandle8, 1);
                        selectTrack(trackIndex - 1);
                        break;
                    // Opens the help view; resetState shows the prompt again when it is left.
                    case 5:

                        SoundController.playSound(SoundController.spareHandle5, 1);
                        paddockState = STATUS_STRATEGY;
                        com.ralvidor.bc.util.BreedersCupUtils.resetScroll();

                        openHelp();

                        BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[11]);

                        break;

                    case 0:

                        SoundController.playSound(SoundController.rosterSound, 1);
                        // paddockState is always STATUS_INFO in this branch, so this always opens the
                        // stats view.
                        paddockState = paddockState == STATUS_STATS ? STATUS_INFO : STATUS_STATS;
                        setLeftOpen(paddockState == STATUS_STATS, true);

                        // Set while the stats list is open and cleared by resetState.
                        skipRequested = true;

                        gameState.stats.setRanked(false, 0);

                        BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[11]);
                        break;

                    // Enters the describe view with toggle 0, so action 8 leaves at once unless
                    // the direction keys move the toggle first.
                    case 3:
                        SoundController.playSound(SoundController.spareHandle7, 1);
                        paddockState = STATUS_DESCRIBE;

                        toggle = 0;

                        setLeftOpen(true, true);

                        // Nothing in this class sets detailed back to false, so later selectTrack
                        // calls also build the detailed text.
                        detailed = true;

                        hudX = Layout.baseX;
                        // Moves the flag icon to the slide position while the left panel is open.
                        hudY = BetSlider.targetPos + Layout.slideOffset;

                        if (com.ralvidor.breederscup.Layout.screenSize < 3) {
                            setText(com.ralvidor.bc.payout.HorseData.describe(track, trackIndex, detailed));
                        }
                        break;
                    default:
                        break;
                }
                break;

            case STATUS_DESCRIBE:

                switch (toggle) {
                    case 1:
                        // Cycles the flag through 0..4; e.g. 4 becomes 5, then 0.
                        track.flags[trackIndex]++;
                        track.flags[trackIndex] %= 5;

                        // Flag 0 has no icon; paintScreen also skips drawing for 0.
                        if (track.flags[trackIndex] != 0) {
                            com.ralvidor.breederscup.RankMenu.iconRenderer.setFrame(com.ralvidor.breederscup.RankMenu.iconIds[track.flags[trackIndex]]);
                        }

                        break;

                    // Restores the cached description, because the describe view may have replaced
                    // the panel text.
                    case 0:

                        hudX = Layout.baseX;
                        hudY = Layout.hudBaseY + Layout.hudOffsetY;

                        if (com.ralvidor.breederscup.Layout.screenSize < 3) {
                            setText(description);
                        }

                        gameState.saveProgress();
                        resetState();
                        break;
                    default:
                        break;
                }

                break;
            // Jumps to the horse picked in the stats list before returning to the menu.
            case STATUS_STATS:
                selectTrack(gameState.stats.list.selectedIndex);
                // falls through
            case STATUS_STRATEGY:
                resetState();
                break;
            default:
                break;
        }
        BetSlider.requestRedraw();
    }

    /**
     * Plays the exit sound, restores the default result sequence and switches to another game
     * context.
     */
    private void playDeniedSound() {
        SoundController.playSound(SoundController.exitSound, 1);
        resultData.setSequence(spriteFrame);
        com.ralvidor.gamecontext.GameContext.switchTo(2107385376);
    }

    /**
     * Checks STATUS_STRATEGY before paddockState is reset, so the prompt is shown again only when
     * leaving help.
     */
    private void resetState() {

        hudX = Layout.baseX;
        hudY = Layout.hudBaseY + Layout.hudOffsetY;

        // Closes the left panel opened by the stats or describe view.
        if (leftOpen) {
            setLeftOpen(false, true);
        }

        if (paddockState == STATUS_STRATEGY) {
            showPrompt();
        }

        BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[11]);

        skipRequested = false;

        BetSlider.requestRedraw();

        // Set last so the STATUS_STRATEGY check above still sees the old state.
        paddockState = STATUS_INFO;
    }

    /**
     * Requests a redraw every tick after the base update.
     */
    public final boolean tick(int param) {
        super.tick(param);
        BetSlider.requestRedraw();
        return true;
    }

    /**
     * Moves the menu highlight in the info menu; in sub-views, scrolls or flips the toggle.
     */
    private boolean moveCursor(int dx, int dy) {

        final int DV = dx + dy;

        switch (paddockState) {
            case STATUS_INFO:

                com.ralvidor.breederscup.Layout.promptSprite.setFrame(0);

                // Positive moves go back through menuOrder and negative ones forward, both
                // wrapping; e.g. index 0 going back lands on index 5, entry 0.
                if (DV > 0) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuOrder.length - 1;
                    }
                } else if (DV < 0) {
                    menuCursor++;
                    if (menuCursor >= menuOrder.length) {
                        menuCursor = 0;
                    }
                }

                // Entries 0 and 1 use their own result sequence and label, with no horse
                // highlighted.
                if ((menuOrder[menuCursor] == 1) || (menuOrder[menuCursor] == 0)) {

                    rightSprites[rightSlot].setSequence(rightFrames[rightSlot][0]);
                    leftSprites[leftSlot].setSequence(leftFrames[leftSlot][0]);
                    centerSprites[centerSlot].setSequence(centerFrames[centerSlot][0]);
                    resultData.setSequence(labelIndices[menuOrder[menuCursor]]);
                    setText(labels[menuOrder[menuCursor]]);
                } else {

                    resultData.setSequence(spriteFrame);
                    // hilite option
                    switch (menuOrder[menuCursor]) {
                        // Entries 2, 3 and 4 highlight the left, centre or right horse to match
                        // the action.
                        case 2:
                            setText(com.ralvidor.lang.Messages.glossaryStrings[0]);
                            leftSprites[leftSlot].setSequence(leftFrames[leftSlot][1]);
                            centerSprites[centerSlot].setSequence(centerFrames[centerSlot][0]);
                            rightSprites[rightSlot].setSequence(rightFrames[rightSlot][0]);
                            break;
                        case 3:
                            setText(com.ralvidor.bc.payout.HorseData.describe(track, trackIndex, detailed));
                            hudY = Layout.hudBaseY + Layout.hudOffsetY;
                            hudX = Layout.baseX;
                            centerSprites[centerSlot].setSequence(centerFrames[centerSlot][1]);
                            rightSprites[rightSlot].setSequence(rightFrames[rightSlot][0]);
                            leftSprites[leftSlot].setSequence(leftFrames[leftSlot][0]);
                            break;
                        case 4:
                            setText(com.ralvidor.lang.Messages.glossaryStrings[1]);
                            rightSprites[rightSlot].setSequence(rightFrames[rightSlot][1]);
                            leftSprites[leftSlot].setSequence(leftFrames[leftSlot][0]);
                            centerSprites[centerSlot].setSequence(centerFrames[centerSlot][0]);
                            break;
                        case 5:
                            rightSprites[rightSlot].setSequence(rightFrames[rightSlot][0]);
                            leftSprites[leftSlot].setSequence(leftFrames[leftSlot][0]);
                            centerSprites[centerSlot].setSequence(centerFrames[centerSlot][0]);
                            // Only entry 5 shows prompt frame 1; every move resets it to 0 first.
                            com.ralvidor.breederscup.Layout.promptSprite.setFrame(1);
                            setText(com.ralvidor.lang.Messages.labelStrings[0]);
                            break;
                        default:
                            break;
                    }
                }

                BetSlider.requestRedraw();

                break;

            case STATUS_STATS:

                // The stats list handles its own scrolling.
                gameState.stats.scroll(dx, dy);
                BetSlider.requestRedraw();

                break;

            case STATUS_STRATEGY:

                // Help scrolling uses the combined direction and the card's recorder.
                com.ralvidor.bc.util.BreedersCupUtils.adjustScroll(dx + dy, track.recorder);
                BetSlider.requestRedraw();

                break;

            case STATUS_DESCRIBE:
                // Any direction flips the two-option toggle, so up and down act the same here.
                if (toggle == 0) {
                    toggle = 1;
                } else {
                    toggle = 0;
                }

                BetSlider.requestRedraw();

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Makes horse i current; i may be one past either end, e.g. with 8 horses -1 becomes 7 and 8
     * becomes 0.
     */
    private void selectTrack(int i) {

        // manage rotation and offset of indices

        if (i < 0) {
            i = track.horseCount + i;
        }

        trackIndex = i % track.horseCount;

        // Next wraps with modulo; previous is i - 1 lifted into range, e.g. i 0 gives 7 with 8
        // horses.
        nextIndex = (i + 1) % track.horseCount;
        previousIndex = i - 1;
        if (previousIndex < 0) {
            previousIndex = track.horseCount + previousIndex;
        }

        // select runner on track
        centerSlot = com.ralvidor.bc.payout.HorseData.getStat(
                com.ralvidor.bc.payout.HorseData.baseOf(track.horseIds[trackIndex]),
                1);

        // Each slot comes from stat 1 of the horse's base entry and picks which of the four
        // sprites is drawn.
        rightSlot = com.ralvidor.bc.payout.HorseData.getStat(
                com.ralvidor.bc.payout.HorseData.baseOf(track.horseIds[nextIndex]),
                1);

        leftSlot = com.ralvidor.bc.payout.HorseData.getStat(
                com.ralvidor.bc.payout.HorseData.baseOf(track.horseIds[previousIndex]),
                1);

        // move the menu cursor to entry 3
        for ( menuCursor = 0 ; menuCursor != 3 && menuCursor < menuOrder.length; menuCursor++ ) {
        }

        // show those handles
        centerSprites[centerSlot].setSequence(centerFrames[centerSlot][1]);
        // The loop above leaves menuCursor at index 3, or at menuOrder.length if shorter; the
        // centre horse gets its highlighted sequence and the sides their plain ones.
        rightSprites[rightSlot].setSequence(rightFrames[rightSlot][0]);
        leftSprites[leftSlot].setSequence(leftFrames[leftSlot][0]);

        resultData.setSequence(spriteFrame);
        // Indicator frame follows the horse index.
        indicator.setFrame(trackIndex);

        // Cached so the describe view can restore this text when it is left.
        description = com.ralvidor.bc.payout.HorseData.describe(track, trackIndex, detailed);
        setText(description);

        // The icon frame is set even for flag 0, but paintScreen never draws it then.
        com.ralvidor.breederscup.RankMenu.iconRenderer.setFrame(com.ralvidor.breederscup.RankMenu.iconIds[track.flags[trackIndex]]);

    }

    /**
     * Draws sub-view content only after the base animation ends.
     */
    public final boolean paintScreen(com.ralvidor.ui.Graphics2 g) {
        super.paintScreen(g);

        if (!animating) {
            if (paddockState == STATUS_STATS) {
                gameState.stats.paintList(g);
            } else if (paddockState == STATUS_DESCRIBE) {

                // Shows the horse's flag at the HUD position, which scrollStep moved for this
                // view.
                if (track.flags[trackIndex] != 0) {
                    com.ralvidor.breederscup.RankMenu.iconRenderer.draw(g, hudX, hudY);
                }

                // The two options are drawn with toggle marking the selected one.
                com.ralvidor.bc.util.BreedersCupUtils.drawLeftRightLabels(g, com.ralvidor.lang.Messages.glossaryStrings[5],
                        com.ralvidor.lang.Messages.glossaryStrings[4], toggle);

            }

            // In the info menu the flag shows only while entry 3, the horse entry, is highlighted.
            if ((paddockState == STATUS_INFO) && (menuOrder[menuCursor] == 3)) {
                // show the flag of the highlighted horse
                if (track.flags[trackIndex] != 0) {
                    com.ralvidor.breederscup.RankMenu.iconRenderer.draw(g, hudX, hudY);
                }
            }
        }
        return true;
    }

    /**
     * Draws the side strips, the result sprite, the three horses and the indicator each frame.
     */
    public final void paintOverlay(com.ralvidor.ui.Graphics2 g) {

        // Strips sit at the left edge and flush with the right edge, matching computeLineOffsets.
        if(BetSlider.centerX > 0) {
            BetSlider.spareImageA.draw(g, 0,com.ralvidor.breederscup.Layout.contentY);
            BetSlider.spareImageB.draw(g, screenWidth-BetSlider.centerX, com.ralvidor.breederscup.Layout.contentY);
        }

        // The result sprite is anchored at the horizontal centre of the content area.
        resultData.draw(g,   com.ralvidor.breederscup.Layout.contentX + ((com.ralvidor.breederscup.Layout.contentWidth >> 1)), Layout.contentY);

        // The left horse is drawn at the screen width and the right at 0. The sprite sequences
        // position each one relative to that point.
        leftSprites[leftSlot].draw(g, screenWidth, 176 + com.ralvidor.breederscup.Layout.contentY);
        // The centre horse is drawn at a fixed offset of 158, 176 from the content origin.
        centerSprites[centerSlot].draw(g, 158 + com.ralvidor.breederscup.Layout.contentX, 176 + com.ralvidor.breederscup.Layout.contentY);
        rightSprites[rightSlot].draw(g, 0, 176 + com.ralvidor.breederscup.Layout.contentY);

        // Drawn at the centre horse's anchor, so it overlays the current runner.
        indicator.draw(g, 158 + com.ralvidor.breederscup.Layout.contentX, 176 + Layout.contentY);
    }
}
