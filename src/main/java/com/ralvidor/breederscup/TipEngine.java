/*
 * Produces racing tips about the finishing order of the current race. selectTable picks a set of
 * tip kinds from the player's points and must run before advance, which draws one kind at random,
 * counts the pick and fills message with the tip text. The delayed kinds, 9 through 18 and the
 * fallback that kind 8 can reach, also fill log, set a delay and clear complete; readMessage then
 * shows log until complete is set or delay is zero, and returns complete. save and load carry the
 * pick counts, both texts and the delay, and load rebuilds the table from the current points
 * before it reads the counts.
 */
package com.ralvidor.breederscup;

import com.ralvidor.battle.context.BetSlider;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.payout.HorseData;
import com.ralvidor.bc.payout.HorseTable;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.io.DataStream;
import com.ralvidor.lang.Messages;
import com.ralvidor.util.TextBuffer;

public final class TipEngine {
    /**
     * Taken from the singleton when the engine is built; selectTable reads its points and
     * generateMessage reads its currentCard.
     */
    GameProgress gameState = GameProgress.getInstance();
    /**
     * message holds the tip itself; log holds the text shown before it while complete is false.
     */
    private TextBuffer message = new TextBuffer(256);
    private TextBuffer log = new TextBuffer(256);
    public boolean active = false;
    /**
     * Tip kinds on offer, set by selectTable; counts is parallel to it and holds how often each
     * position was drawn.
     */
    byte[] choices;
    byte[] counts;
    /**
     * complete is true when message is the text to show; delay is 0 or the wait value set by one
     * of the delayed tip kinds.
     */
    public boolean complete = true;
    public int delay = 0;

    /**
     * Under 10000 points gives kinds 0 to 6, under 150000 gives 7, 8, 17, 9, 10 and 11, and 150000
     * or more gives 12 to 16 and 18. Each call replaces counts with zeros of the new length and
     * sets active.
     */
    public final void selectTable() {
        if (this.gameState.points < 10000) {
            this.choices = new byte[]{0, 1, 2, 3, 4, 5, 6};
            this.counts = new byte[this.choices.length];
        } else if (this.gameState.points < 150000) {
            this.choices = new byte[]{7, 8, 17, 9, 10, 11};
            this.counts = new byte[this.choices.length];
        } else if (this.gameState.points >= 150000) {
            this.choices = new byte[]{12, 13, 14, 15, 16, 18};
            this.counts = new byte[this.choices.length];
        } else {
            this.choices = new byte[]{0, 1, 2, 3, 4, 5, 6};
            this.counts = new byte[this.choices.length];
        }
        this.active = true;
    }

    /**
     * After this, choices is null, so advance needs another selectTable first.
     */
    public final void deactivate() {
        this.choices = null;
        this.active = false;
    }

    public final void advance() {
        generateMessage();
    }

    /**
     * basecodes and every place index below follow finishing order: index 0 is the winner, and
     * finishOrder[p] is the entry index of the horse in place p.
     */
    private void generateMessage() {
        this.message.clear();
        this.log.clear();
        Race raceTable = this.gameState.currentCard;
        int[] basecodes = new int[raceTable.horseCount];
        for (int i = 0; i < basecodes.length; i++) {
            basecodes[i] = HorseData.baseOf(raceTable.horseIds[raceTable.finishOrder[i]]);
        }
        // Picks a position in choices, not a kind id, and counts records that position.
        int choice = BreedersCupUtils.randomInRange(0, this.choices.length - 1);
        this.counts[choice]++;
        // Reset before the switch, so kinds 0 to 7 and kind 8 with a match end complete with no
        // delay; the later kinds change both.
        this.complete = true;
        this.delay = 0;
        switch (this.choices[choice]) {
            case 0:
                int s0 = HorseData.getStat(basecodes[0], 3);
                // The winner's stat 3 picks one of the strings copied from messageStrings.
                this.message.append(Messages.getString(20, 0, Messages.copyRange(Messages.messageStrings, (byte) 4, (byte) 6)[s0], null, null));
                return;
            case 1:
                // Names the third-place horse, finishOrder[2].
                this.message.append(Messages.getString(20, 1, raceTable.horseCode(raceTable.finishOrder[2]), null, null));
                return;
            case 2:
                // A random horse among the top three.
                int x = BreedersCupUtils.randomInRange(0, 2);
                BreedersCupUtils.appendRankName(basecodes[x], 4);
                String name1 = BreedersCupUtils.textBuffer.toString();
                this.message.append(Messages.getString(20, 2, name1, name1, null));
                return;
            case 3:
                BreedersCupUtils.appendRankName(basecodes[0], 11);
                String name0 = BreedersCupUtils.textBuffer.toString().trim();
                BreedersCupUtils.appendRankName(basecodes[1], 11);
                String name2 = BreedersCupUtils.textBuffer.toString().trim();
                this.message.append(Messages.getString(20, 3, name0, name2, null));
                return;
            case 4:
                int y = HorseTable.getValue(HorseData.getStat(basecodes[0], 4), 0);
                // Bands the winner's table value: 55 or more gives 5, 50 to 54 gives 4, 45 to 49
                // gives 3, 35 to 44 gives 2, 20 to 34 gives 1, and anything lower 0; for example
                // 47 gives 3.
                int breed = y >= 55 ? 5 : y >= 50 ? 4 : y >= 45 ? 3 : y >= 35 ? 2 : y >= 20 ? 1 : 0;
                this.message.append(Messages.getString(20, 4, Messages.copyRange(Messages.messageStrings, (byte) 15, (byte) 20)[breed], null, null));
                return;
            case 5:
                int x2 = BreedersCupUtils.randomInRange(0, 2);
                // Reports the one-based entry number of a top-three horse, not its place.
                this.message.append(Messages.getString(20, 5, "" + (raceTable.finishOrder[x2] + 1), null, null));
                return;
            case 6:
                int x3 = BreedersCupUtils.randomInRange(0, 2);
                int y2 = HorseTable.getValue(HorseData.getStat(basecodes[x3], 4), 0);
                int breed2 = HorseTable.getValue(HorseData.getStat(basecodes[x3], 4), 3);
                int rank;
                if (y2 >= 55) {
                    rank = 5;
                } else if (y2 >= 50) {
                    rank = 4;
                } else if (y2 >= 45) {
                    rank = 3;
                } else if (y2 >= 35) {
                    rank = 2;
                } else if (y2 >= 20) {
                    rank = 1;
                } else {
                    rank = 0;
                }
                // Example: breed2 10 and y2 47 give rank 3, so 10 * 2 - (5 - 3) * 4 = 12.
                this.message.append(Messages.getString(20, 6, "" + ((breed2 * 2) - ((5 - rank) * 4)), null, null));
                return;
            case 7:
                // Names the fourth-place horse.
                BreedersCupUtils.appendRankName(basecodes[3], 11);
                this.message.append(Messages.getString(20, 7, BreedersCupUtils.textBuffer.toString().trim(), null, null));
                return;
            case 8:
                // Walks down from second place to the first horse whose stat 3 differs from the
                // winner's; if all of them match, i2 reaches horseCount and the switch breaks to
                // the shared tail.
                int s = HorseData.getStat(basecodes[0], 3);
                int i2 = 1;
                while (s == HorseData.getStat(basecodes[i2], 3)) {
                    i2++;
                    if (i2 == raceTable.horseCount) {
                        break;
                    }
                }
                if (i2 < raceTable.horseCount) {
                    int s1 = HorseData.getStat(basecodes[i2], 3);
                    this.message.append(Messages.getString(20, 8, Messages.messageStrings[4 + s1], null, null));
                    return;
                }
                break;
            case 9:
                // Kinds 9 to 18 fill log and a delay and clear complete, so readMessage shows log
                // first.
                this.log.append(Messages.characterStrings[11]);
                this.delay = 300;
                this.complete = false;
                int x4 = BreedersCupUtils.randomInRange(0, 2);
                BreedersCupUtils.appendRankName(basecodes[x4], 11);
                // The tip is the character count of the trimmed name.
                this.message.append(Messages.getString(20, 12, "" + BreedersCupUtils.textBuffer.toString().trim().length(), null, null));
                return;
            case 10:
                this.log.append(Messages.characterStrings[13]);
                this.delay = 1000;
                this.complete = false;
                // Compares the winner's first code value with 10 to choose between two messages.
                int jockeys = raceTable.horseCodes[raceTable.finishOrder[0]][0] > 10 ? 2 : 1;
                if (jockeys != 1) {
                    this.message.append(Messages.getString(20, 14, "" + 2, null, null));
                    return;
                }
                this.message.append(Messages.getString(20, 15, "" + 1, null, null));
                return;
            case 11:
                this.log.append(Messages.characterStrings[16]);
                this.delay = 2000;
                this.complete = false;
                String msg = "";
                for (int i3 = 0; i3 < 6; i3++) {
                    BreedersCupUtils.appendRankName(basecodes[i3], 11);
                    // Lists the top six names. Messages.generalStrings[31] goes before the last name and
                    // commas go between the rest, so place 5 gets no trailing separator.
                    msg = msg + BreedersCupUtils.textBuffer.toString().trim() + (i3 == 5 ? "" : i3 == 4 ? Messages.generalStrings[31] : ", ");
                }
                this.message.append(Messages.getString(20, 17, msg, null, null));
                return;
            case 12:
                this.log.append(Messages.characterStrings[20]);
                this.delay = 1000;
                this.complete = false;
                // Searches from fourth place down for the smallest first code value; ties keep the
                // earlier place, and with nothing smaller fourth place stays.
                int x5 = 3;
                for (int i4 = 3; i4 < raceTable.horseCount; i4++) {
                    if (raceTable.horseCodes[raceTable.finishOrder[i4]][0] < raceTable.horseCodes[raceTable.finishOrder[x5]][0]) {
                        x5 = i4;
                    }
                }
                BreedersCupUtils.appendRankName(basecodes[x5], 11);
                this.message.append(Messages.getString(20, 21, BreedersCupUtils.textBuffer.toString().trim(), null, null));
                return;
            case 13:
                this.log.append(Messages.characterStrings[22]);
                this.delay = 500;
                this.complete = false;
                // Same smallest-first-code search as kind 12; the chosen horse's id goes to
                // appendDate.
                int x6 = 3;
                for (int i5 = 3; i5 < raceTable.horseCount; i5++) {
                    if (raceTable.horseCodes[raceTable.finishOrder[i5]][0] < raceTable.horseCodes[raceTable.finishOrder[x6]][0]) {
                        x6 = i5;
                    }
                }
                // horseIds is indexed through finishOrder, as for basecodes.
                BreedersCupUtils.appendDate(raceTable.horseIds[raceTable.finishOrder[x6]]);
                this.message.append(Messages.getString(20, 23, BreedersCupUtils.textBuffer.toString(), null, null));
                return;
            case 14:
                this.log.append(Messages.characterStrings[24]);
                this.delay = 1500;
                this.complete = false;
                int x7 = 3;
                // level is half the field rounded down, 5 with 10 horses. Only places from fourth
                // down whose entry index exceeds level can replace the start, and the larger entry
                // index wins; if none qualify, fourth place stays.
                int level = raceTable.horseCount >> 1;
                for (int i6 = 3; i6 < raceTable.horseCount; i6++) {
                    if (raceTable.finishOrder[i6] > level && raceTable.finishOrder[i6] > raceTable.finishOrder[x7]) {
                        x7 = i6;
                    }
                }
                BreedersCupUtils.appendRankName(basecodes[x7], 11);
                this.message.append(Messages.getString(20, 25, BreedersCupUtils.textBuffer.toString().trim(), null, null));
                return;
            case 15:
                this.log.append(Messages.characterStrings[26]);
                this.delay = 300;
                this.complete = false;
                int m2 = 3;
                // Starts at fourth place and keeps the highest column-3 value, the earlier place
                // on ties, then scores that horse with the same formula as kind 6.
                int n = HorseTable.getValue(HorseData.getStat(basecodes[3], 4), 3);
                for (int i7 = 3; i7 < raceTable.horseCount; i7++) {
                    int z = HorseTable.getValue(HorseData.getStat(basecodes[i7], 4), 3);
                    if (z > n) {
                        n = z;
                        m2 = i7;
                    }
                }
                int m3 = HorseTable.getValue(HorseData.getStat(basecodes[m2], 4), 0);
                this.message.append(Messages.getString(20, 27, "" + ((n * 2) - ((5 - (m3 >= 55 ? 5 : m3 >= 50 ? 4 : m3 >= 45 ? 3 : m3 >= 35 ? 2 : m3 >= 20 ? 1 : 0)) * 4)), null, null));
                return;
            case 16:
                this.log.append(Messages.characterStrings[28]);
                this.delay = 2000;
                this.complete = false;
                String msg2 = "";
                // Starts at horseCount - 5, so it covers the last five places. Example: 10 horses
                // give places 5 to 9; place 8 gets generalStrings[31], places 5 to 7 a comma, and
                // place 9 nothing.
                for (int i8 = raceTable.horseCount - 4 - 1; i8 < raceTable.horseCount; i8++) {
                    BreedersCupUtils.appendRankName(basecodes[i8], 11);
                    msg2 = msg2 + BreedersCupUtils.textBuffer.toString().trim();
                    if (i8 < raceTable.horseCount - 1) {
                        if (i8 <= raceTable.horseCount - 2) {
                            msg2 = msg2 + (i8 == raceTable.horseCount - 2 ? Messages.generalStrings[31] : ", ");
                        } else {
                            msg2 = msg2 + "";
                        }
                    }
                }
                this.message.append(Messages.getString(20, 29, msg2, null, null));
                return;
            case 17:
                break;
            case 18:
                this.log.append(Messages.characterStrings[30]);
                this.delay = 3000;
                this.complete = false;
                String msg3 = "";
                String message2 = "";
                int[] indices = {4, 6, 8, 9, 10, 12};
                // Checks i9 < 6 before indices[i9], so the loop stops at the end of the array or
                // when a place reaches horseCount. Each entry n names the horse in place n, stored
                // at index n - 1.
                for (int i9 = 0; i9 < 6 && indices[i9] < raceTable.horseCount; i9++) {
                    BreedersCupUtils.appendRankName(basecodes[indices[i9] - 1], 11);
                    // Example: with 10 horses, places 4, 6, 8 and 9 pass; 8 equals horseCount - 2
                    // and gets generalStrings[31], 9 gets nothing, and 4 and 6 get commas.
                    // message2 lists the same place numbers in parallel.
                    if (indices[i9] == raceTable.horseCount - 1) {
                        msg3 = msg3 + BreedersCupUtils.textBuffer.toString().trim() + "";
                        message2 = message2 + indices[i9] + "";
                    } else if (indices[i9] == raceTable.horseCount - 2) {
                        msg3 = msg3 + BreedersCupUtils.textBuffer.toString().trim() + Messages.generalStrings[31];
                        message2 = message2 + indices[i9] + Messages.generalStrings[31];
                    } else {
                        msg3 = msg3 + BreedersCupUtils.textBuffer.toString().trim() + ", ";
                        message2 = message2 + indices[i9] + ", ";
                    }
                }
                this.message.append(Messages.getString(20, 31, msg3, message2, null));
                return;
            default:
                return;
        }
        // Reached for choice 17, and for choice 8 when every horse shares the same stat
        this.log.append(Messages.characterStrings[9]);
        this.delay = 500;
        this.complete = false;
        // Adds the one-based entry numbers of the first two finishers; entry indexes 3 and 6 give
        // 11.
        int sum = raceTable.finishOrder[0] + raceTable.finishOrder[1] + 2;
        this.message.append(Messages.getString(20, 10, "" + sum, "" + sum, null));
    }

    /**
     * Shows message when complete is true or delay is 0, otherwise log, and returns complete so
     * the caller can tell whether the final text is up.
     */
    public final boolean readMessage(BetSlider readout) {
        if (this.complete || this.delay == 0) {
            readout.setText(this.message.toString());
        } else {
            readout.setText(this.log.toString());
        }
        return this.complete;
    }

    /**
     * Format: the active flag, then, if active, one byte per counts entry, a message flag and the
     * message, then a log flag that is false once complete or when log is empty, and if true the
     * log and the delay. Nothing follows a false active flag.
     */
    public final void save(DataStream rms) {
        if (this.active) {
            rms.writeBoolean(true);
            for (int i = 0; i < this.counts.length; i++) {
                rms.writeByte(this.counts[i]);
            }
            if (this.message.length() > 0) {
                rms.writeBoolean(true);
                rms.writeString(this.message.toString());
                if (this.log.length() <= 0 || this.complete) {
                    rms.writeBoolean(false);
                    return;
                }
                rms.writeBoolean(true);
                rms.writeString(this.log.toString());
                rms.writeInt(this.delay);
                return;
            }
            rms.writeBoolean(false);
            return;
        }
        rms.writeBoolean(false);
    }

    /**
     * selectTable runs first and sizes counts from the current points, so the band must match the
     * one at save time, or the count bytes and everything after them misalign. It also runs when
     * the saved flag is false, which leaves the engine active with zeroed counts.
     */
    public final void load(DataStream rms) {
        selectTable();
        if (rms.readBoolean()) {
            for (int i = 0; i < this.counts.length; i++) {
                this.counts[i] = rms.readByte();
            }
            if (rms.readBoolean()) {
                this.message.clear();
                this.message.append(rms.readString());
                // A saved log restores the pending state, with complete false and the stored
                // delay; without one, complete and delay keep their current values.
                if (rms.readBoolean()) {
                    this.log.clear();
                    this.log.append(rms.readString());
                    this.delay = rms.readInt();
                    this.complete = false;
                }
            }
        }
    }

    /**
     * Marks the tip finished and saves game progress through the singleton.
     */
    public final void reset() {
        this.complete = true;
        GameProgress.getInstance().saveProgress();
    }
}
