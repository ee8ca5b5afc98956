/*
 * Keeps a player's progress through five tiers and the achievements tied to them, and turns the
 * tiers into a score and a level. Five tier bytes drive everything: updateTiers and updateCounters
 * set a slot in one of the boolean arrays only while the matching tier holds a given value, and
 * each time they add one to unlockCount and raise a dirty flag tied to that array. totalScore maps
 * each tier to points from the static tables, and tierLevel buckets that total. write and read
 * store the whole state in one fixed order, so the two must change together.
 */
package com.ralvidor.breederscup;

import com.ralvidor.io.DataStream;

public final class AchievementTracker {
    /**
     * Stake totals checked in updateTiers: entry k is tested only while tierA equals k + 1, and it
     * unlocks reachedE[k + 1].
     */
    private final int[] thresholds = {1000, 10000, 100000, 500000};
    /**
     * Counts updateCounters needs for awardedC slots 0 to 3; slots 2 and 3 share counterC.
     */
    private final int[] requirements = {10, 15, 10, 20};
    /**
     * Each boolean array has one slot per tier value 0 to 4; initTiers starts slot 0 set in every
     * array except awardedC.
     */
    public boolean[] reachedA = new boolean[5];
    public boolean[] reachedB = new boolean[5];
    public boolean[] awardedC = new boolean[5];
    public boolean[] awardedD = new boolean[5];
    public boolean[] reachedE = new boolean[5];
    /**
     * Saved and restored with the rest of the state; no method in this class reads it otherwise.
     */
    public boolean enabled = true;
    public byte tierA = 0;
    public byte tierB = 0;
    public byte tierC = 0;
    public byte tierD = 0;
    public byte tierE = 0;
    /**
     * Rises by one for every slot that updateTiers or updateCounters sets.
     */
    public byte unlockCount = 0;
    /**
     * Each dirty flag marks which array gained a slot: dirtyD for reachedA, dirtyB for awardedD,
     * dirtyC for reachedE, and dirtyF for awardedC; the methods here set them but never clear
     * them.
     */
    public boolean dirtyB = false;
    public boolean dirtyC = false;
    public boolean dirtyD = false;
    public boolean dirtyE = false;
    public boolean dirtyF = false;
    /**
     * Progress counters for updateCounters, reset to zero when their slot is awarded.
     */
    private int counterA = 0;
    private int counterB = 0;
    private int counterC = 0;
    /**
     * Point tables read by totalScore: a tier value n > 0 takes entry n - 1, with scoreSteps for
     * tierC, levelPoints for tierE, thresholdsC for tierD, stepBonus for tierA and tierBonus for
     * tierB.
     */
    public static final int[] scoreSteps = {10, 50, 300, 1000, 20000};
    public static final int[] levelPoints = {0, 100, 250, 800, 4000};
    /**
     * Has four entries, so tierD may be at most 4 before totalScore indexes past its end.
     */
    public static final int[] thresholdsC = {3000, 50000, 200000, 500000};
    public static final int[] stepBonus = {20, 300, 500, 3000, 20000};
    public static final int[] tierBonus = {40, 400, 2000, 10000, 25000};

    public AchievementTracker() {
        initTiers();
    }

    /**
     * The field order here is the save format; read must consume the same sequence, including the
     * dirty flags in the order D, C, B, F, E and the counters as little-endian ints. Returns true
     * without checking the stream.
     */
    public final boolean write(DataStream rms) {
        rms.writeByte(this.tierA);
        rms.writeByte(this.tierB);
        rms.writeByte(this.tierC);
        rms.writeByte(this.tierD);
        rms.writeByte(this.tierE);
        rms.writeBoolean(this.enabled);
        // Writes the five arrays interleaved slot by slot, 25 booleans in all, not one array after
        // another.
        for (int i = 0; i < 5; i++) {
            rms.writeBoolean(this.reachedA[i]);
            rms.writeBoolean(this.reachedB[i]);
            rms.writeBoolean(this.awardedC[i]);
            rms.writeBoolean(this.awardedD[i]);
            rms.writeBoolean(this.reachedE[i]);
        }
        rms.writeByte(this.unlockCount);
        rms.writeBoolean(this.dirtyD);
        rms.writeBoolean(this.dirtyC);
        rms.writeBoolean(this.dirtyB);
        rms.writeBoolean(this.dirtyF);
        rms.writeBoolean(this.dirtyE);
        rms.writeIntLittleEndian(this.counterA);
        rms.writeIntLittleEndian(this.counterB);
        rms.writeIntLittleEndian(this.counterC);
        return true;
    }

    /**
     * Mirror of write; any change to one order must be made in the other, or later fields load
     * from the wrong bytes.
     */
    public final boolean read(DataStream rms) {
        this.tierA = rms.readByte();
        this.tierB = rms.readByte();
        this.tierC = rms.readByte();
        this.tierD = rms.readByte();
        this.tierE = rms.readByte();
        this.enabled = rms.readBoolean();
        for (int i = 0; i < 5; i++) {
            this.reachedA[i] = rms.readBoolean();
            this.reachedB[i] = rms.readBoolean();
            this.awardedC[i] = rms.readBoolean();
            this.awardedD[i] = rms.readBoolean();
            this.reachedE[i] = rms.readBoolean();
        }
        this.unlockCount = rms.readByte();
        this.dirtyD = rms.readBoolean();
        this.dirtyC = rms.readBoolean();
        this.dirtyB = rms.readBoolean();
        this.dirtyF = rms.readBoolean();
        this.dirtyE = rms.readBoolean();
        this.counterA = rms.readIntLittleEndian();
        this.counterB = rms.readIntLittleEndian();
        this.counterC = rms.readIntLittleEndian();
        return true;
    }

    /**
     * Called from the constructor; marks slot 0 as already held in reachedA, reachedB, awardedD
     * and reachedE, and leaves awardedC empty so updateCounters can still award its slot 0.
     */
    private void initTiers() {
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                this.reachedA[i] = true;
                this.awardedC[i] = false;
                this.awardedD[i] = true;
                this.reachedB[i] = true;
                this.reachedE[i] = true;
            } else {
                this.reachedA[i] = false;
                this.awardedC[i] = false;
                this.awardedD[i] = false;
                this.reachedB[i] = false;
                this.reachedE[i] = false;
            }
        }
    }

    /**
     * Checks three independent conditions on each call, so one call can set up to three slots.
     * Each slot is set once, because the negated checks stop a second call from counting it again
     * in unlockCount.
     */
    public final void updateTiers(int i, int progressId, long stakeTotal) {
        // i picks which reachedA slot can open, and only while tierC equals that slot: i from 0 to
        // 2 opens slot 1, i 3 opens slot 2, i 4 slot 3 and i 5 slot 4.
        switch (i) {
            case 0:
            case 1:
            case 2:
                if (!this.reachedA[1] && this.tierC == 1) {
                    this.reachedA[1] = true;
                    this.unlockCount++;
                    this.dirtyD = true;
                    break;
                }
                break;
            case 3:
                if (!this.reachedA[2] && this.tierC == 2) {
                    this.reachedA[2] = true;
                    this.unlockCount++;
                    this.dirtyD = true;
                    break;
                }
                break;
            case 4:
                if (!this.reachedA[3] && this.tierC == 3) {
                    this.reachedA[3] = true;
                    this.unlockCount++;
                    this.dirtyD = true;
                    break;
                }
                break;
            case 5:
                if (!this.reachedA[4] && this.tierC == 4) {
                    this.reachedA[4] = true;
                    this.unlockCount++;
                    this.dirtyD = true;
                    break;
                }
                break;
        }
        // progressId together with i opens an awardedD slot while tierB equals it: progressId 0
        // with i 3 or 4 opens slot 3 or 4, progressId 1 opens slot 2 for any i, and progressId 2
        // with i 3 opens slot 1.
        switch (progressId) {
            case 0:
                if (i == 3) {
                    if (!this.awardedD[3] && this.tierB == 3) {
                        this.awardedD[3] = true;
                        this.unlockCount++;
                        this.dirtyB = true;
                        break;
                    }
                } else if (i == 4 && !this.awardedD[4] && this.tierB == 4) {
                    this.awardedD[4] = true;
                    this.unlockCount++;
                    this.dirtyB = true;
                    break;
                }
                break;
            case 1:
                if (!this.awardedD[2] && this.tierB == 2) {
                    this.awardedD[2] = true;
                    this.unlockCount++;
                    this.dirtyB = true;
                    break;
                }
                break;
            case 2:
                if (i == 3 && !this.awardedD[1] && this.tierB == 1) {
                    this.awardedD[1] = true;
                    this.unlockCount++;
                    this.dirtyB = true;
                    break;
                }
                break;
        }
        // tierA holds a single value, so at most one threshold qualifies per call. Example: tierA
        // 2 and stakeTotal 15000 test thresholds[1] = 10000, which sets reachedE[2] and dirtyC.
        for (int i2 = 0; i2 < this.thresholds.length; i2++) {
            if (stakeTotal >= this.thresholds[i2] && !this.reachedE[i2 + 1] && this.tierA == i2 + 1) {
                this.reachedE[i2 + 1] = true;
                this.unlockCount++;
                this.dirtyC = true;
            }
        }
    }

    /**
     * Each progress code advances one counter, but only while the matching awardedC slot is open
     * and tierD equals that slot; codes 0 and unknown codes do nothing.
     */
    public final void updateCounters(int progress) {
        switch (progress) {
            case 0:
            default:
                return;
            case 1:
                // Example: with tierD 0, the tenth call with progress 1 reaches requirements[0],
                // sets awardedC[0] and resets counterA to 0.
                if (!this.awardedC[0] && this.tierD == 0) {
                    this.counterA++;
                    if (this.counterA >= this.requirements[0]) {
                        this.awardedC[0] = true;
                        this.unlockCount++;
                        this.dirtyF = true;
                        this.counterA = 0;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (!this.awardedC[1] && this.tierD == 1) {
                    this.counterB++;
                    if (this.counterB >= this.requirements[1]) {
                        this.awardedC[1] = true;
                        this.unlockCount++;
                        this.dirtyF = true;
                        this.counterB = 0;
                        return;
                    }
                    return;
                }
                return;
            // Code 3 serves two slots through counterC: slot 2 needs 10 while tierD is 2, and slot
            // 3 needs 20 while tierD is 3. Because the counter resets on award, slot 3 counts from
            // zero.
            case 3:
                if (!this.awardedC[2] && this.tierD == 2) {
                    this.counterC++;
                    if (this.counterC >= this.requirements[2]) {
                        this.awardedC[2] = true;
                        this.unlockCount++;
                        this.dirtyF = true;
                        this.counterC = 0;
                        return;
                    }
                    return;
                }
                if (!this.awardedC[3] && this.tierD == 3) {
                    this.counterC++;
                    if (this.counterC >= this.requirements[3]) {
                        this.awardedC[3] = true;
                        this.unlockCount++;
                        this.dirtyF = true;
                        this.counterC = 0;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Returns as text how many steps remain for awardedC slot type, for example "11" for type 1
     * when counterB is 4; types 2 and 3 both read counterC, and other types return null.
     */
    public final String remainingText(byte type) {
        switch (type) {
            case 0:
                return "" + (this.requirements[0] - this.counterA);
            case 1:
                return "" + (this.requirements[1] - this.counterB);
            case 2:
                return "" + (this.requirements[2] - this.counterC);
            case 3:
                return "" + (this.requirements[3] - this.counterC);
            default:
                return null;
        }
    }

    /**
     * Buckets totalScore: 0 gives 0, 1 to 499 gives 1, 500 to 4999 gives 2, 5000 to 59999 gives 3,
     * 60000 to 299999 gives 4, and 300000 or more gives 5. Example: a score of 310 gives level 1.
     */
    public final int tierLevel() {
        int level = 0;
        int score = totalScore();
        if (score == 0) {
            level = 0;
        }
        if (score > 0 && score < 500) {
            level = 1;
        }
        if (score >= 500 && score < 5000) {
            level = 2;
        }
        if (score >= 5000 && score < 60000) {
            level = 3;
        }
        if (score >= 60000 && score < 300000) {
            level = 4;
        }
        if (score >= 300000) {
            return 5;
        }
        return level;
    }

    /**
     * Plain sum of the five tier bytes.
     */
    public final int totalSteps() {
        return this.tierE + this.tierA + this.tierC + this.tierB + this.tierD;
    }

    /**
     * Example: tierA 2 and tierC 1 with the other tiers at 0 give stepBonus[1] + scoreSteps[0] =
     * 300 + 10 = 310; tiers at 0 add nothing.
     */
    public final int totalScore() {
        int score = 0;
        if (this.tierE > 0) {
            score = 0 + levelPoints[this.tierE - 1];
        }
        if (this.tierA > 0) {
            score += stepBonus[this.tierA - 1];
        }
        if (this.tierB > 0) {
            score += tierBonus[this.tierB - 1];
        }
        if (this.tierC > 0) {
            score += scoreSteps[this.tierC - 1];
        }
        if (this.tierD > 0) {
            return score + thresholdsC[this.tierD - 1];
        }
        return score;
    }
}
