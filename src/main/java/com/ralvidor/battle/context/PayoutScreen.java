/*
 * Shows the outcome of the current race's bets and steps through a short payout sequence. onEnter
 * computes per-bet payouts, records each winning bet in the session, sets the soft keys and,
 * outside ticker mode, saves progress. scrollStep then drives the state field. State 0 shows the
 * breakdown; a positive total goes to 1 (count animation, points added on the next step), and a
 * zero total goes to 4 and then 2 (chip animation, which advances itself when finished). State 3
 * leaves for another context. When BetSlider's ticker is active, messages go to the ticker instead
 * of the text area, and the keys that advance the sequence change.
 */
package com.ralvidor.battle.context;

public final class PayoutScreen extends BetContext {
    /**
     * A copy of the computed payouts; the last element is the total.
     */
    private long[] payouts;
    private boolean overlayVisible;

    private com.ralvidor.slic.Sprite countSprite;
    private com.ralvidor.slic.Sprite chipSprite;
    com.ralvidor.ui.Image2 payoutDesk;

    /**
     * Sequence step, 0 to 4, advanced only by scrollStep.
     */
    private byte state;

    private void initSprites() {
        // Each sprite is loaded step by step until it reports completion.
        countSprite = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 20);
        // These loops block until each sprite is fully loaded.
        while (!countSprite.loadStep()) {

        }
        chipSprite = new com.ralvidor.slic.Sprite(com.ralvidor.breederscup.GameProgress.mainPack, 16);
        while (!chipSprite.loadStep()) {

        }
    }

    public final void onEnter(int previousId) {
        if (previousId == 613618837) {
            com.ralvidor.bc.util.BreedersCupUtils.initCommonElements();
        }
        // Images and sprites load only while dirty is false; clearDirty sets it, so later entries
        // reuse them.
        if (!dirty) {
            clearDirty();
        }

        setLeftOpen(false, true);
        com.ralvidor.bc.payout.Race race = BetContext.gameState.currentCard;
        long[] p = com.ralvidor.bc.payout.PayoutCalculator.calculateBreakdownPayouts(BetContext.gameState.currentCard.recorder, BetContext.gameState.currentCard.horseCodes, BetContext.gameState.currentCard.finishOrder);
        payouts = new long[p.length];
        // Winning bets update the session tiers by bet type and selection index.
        for (int i = 0; i < p.length; i++) {
            payouts[i] = p[i];
            // The last entry is the total; only the individual bets are recorded.
            if ((i < p.length - 1) && (payouts[i] > 0L)) {
                com.ralvidor.breederscup.GameProgress.currentSession.updateTiers(race.recorder.getType(i), race.recorder
                        .getBetSelection(i), payouts[i]);
            }
        }

        if (BetSlider.isTickerActive()) {
            BetSlider.ticker.enterState(20);
        } else {
            setText(com.ralvidor.lang.Messages.promptStrings[2]);
        }

        inputLocked = false;

        overlayVisible = false;

        setupBars();

        if (!BetSlider.isTickerActive()) {
            BetSlider.setLabelFlags(true, false);

            BetSlider.setLeftLabel(com.ralvidor.lang.Messages.generalStrings[32]);
        } else {
            BetSlider.setLabelFlags(false, true);

            BetSlider.setRightLabel(com.ralvidor.lang.Messages.generalStrings[10]);
        }

        // Progress is saved only outside ticker mode.
        gameState.loaded = false;
        if (!BetSlider.isTickerActive()) {
            gameState.saveProgress();
        }
        state = 0;
    }

    /**
     * When the area is narrower than the screen, builds two identical strips of width
     * BetSlider.centerX by tiling the extension image across them, clipping the last tile.
     */
    private static void setupBars() {
        if (BetSlider.centerX > 0) {
            BetSlider.spareImageA = new com.ralvidor.ui.Image2(BetSlider.centerX, com.ralvidor.breederscup.Layout.height);
            BetSlider.spareImageB = new com.ralvidor.ui.Image2(BetSlider.centerX, com.ralvidor.breederscup.Layout.height);

            com.ralvidor.ui.Image2 img = com.ralvidor.ui.Image2.load("/bg_payout_extend.png");
            com.ralvidor.ui.Graphics2 g = BetSlider.spareImageA.getPainter();
            com.ralvidor.ui.Graphics2 g2 = BetSlider.spareImageB.getPainter();

            int x = 0;
            while (x < BetSlider.centerX) {
                img.draw(g, x, 0);
                img.draw(g2, x, 0);
                x += img.width;
            }
        }
    }

    public final void clearDirty() {
        payoutDesk = com.ralvidor.ui.Image2.load("/payout_desk.png");
        initSprites();
        dirty = true;
    }

    public final void scrollStep() {
        super.scrollStep();

        // When super.scrollStep paged the text, this screen's state stays put.
        if (scrolled) {
            return;
        }
        switch (state) {
            case 0:
                // Totals of 50 or less give animation 0, up to 150 give 1, up to 300 give 2, and
                // up to 1500 give 3; a total of 200 therefore plays 2.
                if (payouts[(payouts.length - 1)] > 0L) {
                    state = 1;
                    // Pick the win animation from the size of the total payout.
                    int num = 0;
                    if (payouts[(payouts.length - 1)] <= 50L) {
                        num = 0;
                    } else if (payouts[(payouts.length - 1)] <= 150L) {
                        num = 1;
                    } else if (payouts[(payouts.length - 1)] <= 300L) {
                        num = 2;
                    } else if (payouts[(payouts.length - 1)] <= 1500L) {
                        num = 3;
                    } else {
                        num = 4;
                    }
                    countSprite.setSequence(num);
                    if (BetSlider.isTickerActive()) {
                        BetSlider.ticker.setScoreText(payouts[(payouts.length - 1)]);
                        BetSlider.ticker.enterState(21);
                    } else {
                        com.ralvidor.bc.util.BreedersCupUtils.appendMoneyAmount(payouts[(payouts.length - 1)], false, false, 0);
                        setText(com.ralvidor.lang.Messages.fillPlaceholders(com.ralvidor.lang.Messages.promptStrings[0],
                                com.ralvidor.bc.util.BreedersCupUtils.textBuffer.toString()));
                    }
                } else {
                    state = 4;
                    setText(com.ralvidor.lang.Messages.promptStrings[1]);
                }
                overlayVisible = true;

                break;
            case 2:
                // Reached when the chip animation ends; the next call leaves the screen.
                overlayVisible = false;

                state = 3;

                break;
            case 3:
                overlayVisible = false;

                // Locks input so no further step runs after the switch.
                com.ralvidor.gamecontext.GameContext.switchTo(2107385376);

                inputLocked = true;
                break;
            case 1:
                com.ralvidor.bc.sound.SoundController.playSound(com.ralvidor.bc.sound.SoundController.cashSound, 1);

                overlayVisible = true;
                // The total is added as points once, and the next step leaves the screen.
                gameState.addPoints(payouts[(payouts.length - 1)]); state = 3;
                break;
            case 4:
                overlayVisible = false;

                state = 2;
                // Starts the chip animation and unlocks input; tick advances the state when it
                // finishes.
                chipSprite.setSequence(0);

                inputLocked = false;
        }

        BetSlider.requestRedraw();
    }

    public final boolean tick(int delta) {
        super.tick(delta);
        // Only the two animated states update sprites; tick always returns false.
        if (state == 1) {
            countSprite.update(delta);
            BetSlider.requestRedraw();
        } else if (state == 2) {
            chipSprite.update(delta);
            BetSlider.requestSmallRedraw();

            if (chipSprite.isFinished()) {
                scrollStep();
            }
        }

        return false;
    }

    public final void paintDesk(com.ralvidor.ui.Graphics2 stage) {
        if (BetSlider.centerX > 0) {
            BetSlider.spareImageA.draw(stage, 0, com.ralvidor.breederscup.Layout.originY);
            // The right strip ends at the right edge, mirroring the left strip at x 0.
            BetSlider.spareImageB.draw(stage, BettingContext.screenWidth -BetSlider.centerX, com.ralvidor.breederscup.Layout.originY);
        }

        payoutDesk.draw(stage, com.ralvidor.breederscup.Layout.originX, com.ralvidor.breederscup.Layout.originY);
    }

    public final boolean paintScreen(com.ralvidor.ui.Graphics2 stage) {
        if (!atEnd) {
            paintDesk(stage);
        }

        if (state == 0) {
            com.ralvidor.bc.util.BreedersCupUtils.drawHorseDetails(stage, BetContext.gameState.currentCard, payouts);
        } else if (state == 1) {
            // The count animation is centred at half the screen width and at the vertical
            // middle of the area.
            countSprite.draw(stage, BettingContext.screenWidth >> 1, com.ralvidor.breederscup.Layout.originY + (com.ralvidor.breederscup.Layout.height >> 1));
        } else if (state == 2) {
            chipSprite.draw(stage, com.ralvidor.breederscup.Layout.originX + com.ralvidor.breederscup.Layout.spriteOffsetX, com.ralvidor.breederscup.Layout.originY + com.ralvidor.breederscup.Layout.height);
        }

        if (overlayVisible) {
            // The overlay resets the chip sprite to sequence 0 on each paint and draws it where
            // the state 2 animation plays.
            chipSprite.setSequence(0);
            chipSprite.draw(stage, com.ralvidor.breederscup.Layout.originX + com.ralvidor.breederscup.Layout.spriteOffsetX, com.ralvidor.breederscup.Layout.originY + com.ralvidor.breederscup.Layout.height);
        }

        paint(stage);

        return true;
    }

    public final boolean keyPressed(int keyCode) {
        return true;
    }

    public final boolean keyReleased(int key) {
        // Commands 1 and 6 move vertically and commands 2 and 5 move horizontally; all four are
        // only redrawn.
        int cmd = BetSlider.translateKey(key);
        switch (cmd) {
            case 1:
                moveCursor(0, -1);
                BetSlider.requestRedraw();
                return true;
            case 6:
                moveCursor(0, 1);
                BetSlider.requestRedraw();
                return true;
            case 2:
                moveCursor(-1, 0);
                BetSlider.requestRedraw();
                return true;
            case 5:
                moveCursor(1, 0);
                BetSlider.requestRedraw();
                return true;
            case 29:
            // Commands 29 and 30 clear the text and leave to the context with id 613618837, except
            // in ticker mode, where they are ignored.
            case 30:
                if (!BetSlider.isTickerActive()) {

                    setText("");
                    com.ralvidor.gamecontext.GameContext.switchTo(613618837);
                }
                return true;
            case 31:
                // Command 31 advances only in ticker mode, while command 8 always advances; every
                // other key is consumed without effect.
                if (BetSlider.isTickerActive()) {
                    break;
                }
                return true;
            case 8:
                break;
            default:
                return true;
        }
        scrollStep();
        return true;
    }

    private boolean moveCursor(int x, int y) {
        // The two axes are summed into one scroll amount, which is used only while the breakdown
        // (state 0) is shown.
        int dx = x + y;
        switch (state) {
            case 0:
                com.ralvidor.bc.util.BreedersCupUtils.adjustScroll(dx,
                        BetContext.gameState.currentCard.recorder);

                BetSlider.requestRedraw();
        }
        return true;
    }
}
