/*
 * Models one scheduled race. The constructor reads the race's schedule row, loads course data from
 * RaceTable, draws a field of horses through HorseData and builds each horse's number pair through
 * PayoutCalculator. save() and load() write and read the same fields in a fixed order. Values that
 * come from the schedule are not stored and are recomputed on load. step() is a state machine
 * driven by repeated calls: state 0 builds per-horse arrays, state 1 runs batches of 100 ms
 * advanceRace ticks until every horse passes the finish distance, and state 2 shifts, sorts and
 * separates finish times before the arrays are dropped. The event log and its counters are static,
 * so every Race instance shares them and a race's setup resets them.
 */
package com.ralvidor.bc.payout;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.bc.calendar.RaceTable;
import com.ralvidor.bc.calendar.ScheduleTable;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.io.DataStream;

/**
 * One scheduled race: its drawn horses, stored results and the tick-by-tick
 * simulation that produces finish times and an event log.
 *
 * <p>{@link #step()} drives the simulation in stages; each horse's speed and
 * lane step are adjusted against the field, and every change is appended to
 * {@link #eventLog}.
 *
 * <p>The {@code state} field: 0 not started, 1 simulating, 2 finishing,
 * 3 done, 4 no horses to run.
 */
public final class Race {

    /** Shared game state instance. */
    public static GameProgress config = GameProgress.getInstance();

    /** Target split times in ms per distance band; the last entry is the target winning time. */
    private static final int[][] distanceTable =
            {
                    {21000, 43000, 68000},
                    {21000, 44000, 68000, 81000},
                    {22000, 45000, 69000, 94000},
                    {23000, 46000, 70000, 95000, 107000},
                    {23000, 47000, 71000, 96000, 120000},
                    {24000, 48000, 72000, 96000, 120000, 145000}
            };

    /**
     * Time in ms spent drawing the horses; only one of the two is measured,
     * the other is set to 42.
     */
    public long simulateMillis;
    /**
     * In the constructor this times selectChampions. In load() the timed span contains no work, so
     * the result is near zero.
     */
    public long prepareMillis;

    /** Schedule row id of this race; -1 when unset. */
    public int raceId;
    public int extraCount;

    /** Day of month when the race runs. */
    public int dayOfMonth;

    /** Random value chosen at creation and saved with the race. */
    public int seed;

    /** Race length from the schedule; also selects the distance band. */
    public int gradeLevel;

    /** Random condition passed to the horse speed and bonus lookups. */
    public int trackCondition;
    /**
     * Column 1 of the RaceTable row for baseTime. The value 1 doubles trackBonus from 64 to 128.
     * It is also passed to horse selection and to calcBonus.
     */
    public int courseType;

    /** Random value saved with the race. */
    public int checksum;

    /** Schedule value used as the row into {@link RaceTable} for course data. */
    public int baseTime;

    /**
     * Columns 2 and 3 of the RaceTable row for baseTime. Together with sliceFirst (column 0) and
     * courseType, they are passed to both horse selection calls.
     */
    public int sliceSecond;
    public int sliceThird;

    public int sliceFirst;

    /** Ids of the entered horses. */
    public int[] horseIds;
    /**
     * Length of every per-horse array used by the simulation; when it is zero, step() moves
     * straight to state 4. load() reads it as its own value, separate from the length of horseIds.
     */
    public int horseCount;

    /** Per-entry flag byte, saved with the race. */
    public byte[] flags;

    // ----- simulation state -----

    /**
     * Recorded simulation events: a clock value followed by pairs of horse index
     * and packed lane step and speed; grown by 2000 entries when full.
     */
    public static int[] eventLog = new int[1000];
    /**
     * Next free slot in eventLog. Setup in step() resets it to zero, and state 2 copies it into
     * savedEventCount.
     */
    public static int eventCount;

    /** Number of events kept once a race has finished. */
    public static int savedEventCount;

    /** Clock value when the section given by {@link #getGradeIndex()} was first reached. */
    public int finishTime;

    /** Recorded split times. */
    public int[] sectionTimes = new int[5];

    /** Finish time per horse. */
    public int[] finishTimes;

    /** Horse indices sorted by finish time. */
    public int[] finishOrder;

    /** Number pairs shown as "a-b" for each horse. */
    public int[][] horseCodes;

    /** Cached strings built from {@link #horseCodes}. */
    public String[] codeCache = new String[14];

    /**
     * Created with a reference back to this race. It is saved and loaded between the entry block
     * and the finished flag, so that order must match in save() and load().
     */
    public HandDescriptor recorder;

    /**
     * Saved and restored as-is. step() marks completion through state, not through this flag.
     */
    public boolean finished = false;
    /**
     * Set from ScheduleTable.isActive for the race's row. When true, state 2 sets HorseData flag 1
     * on the winning horse's base record.
     */
    public boolean hasReplay = false;
    /**
     * Each advanceRace call adds one, and each batch then adds stepsPerChunk again. State 2 sets
     * it to ticksPerUnit.
     */
    public int tick = 1;
    /**
     * Set at setup to finishDistance / 1381, and a tenth of it is the number of ticks per batch.
     * Example: gradeLevel 8 gives 675840 / 1381 = 489, so each batch runs 48 ticks.
     */
    public int ticksPerUnit = 10;

    /** Smallest horse position after the last tick. */
    private int minFinishTime;

    // ----- step intermediate values (declared as fields because saved across steps) -----

    /** Simulation clock in ms. */
    private int clock;

    /**
     * Clock value last written into eventLog, so that several changes in one tick share a single
     * clock entry. Setting it to -1 at setup makes the first tick's clock always be written.
     */
    private int lastLogClock;
    /**
     * These four fields hold scratch values for the stamina drain every 1500 ms and for the boost
     * on entering phase 3. Each is recomputed before it is read.
     */
    private int pendingAdj;
    private int adjustment;
    private int remainingTime;
    private int staminaTerm;
    private int finalAdj;
    /**
     * Percent weight of the wide-lane penalty, in 1/256 units: 128 when courseType is 1, otherwise
     * 64. Example: lane 4800 is lane 6, and 6 * 128 >> 8 gives a 3% cut to desired speed.
     */
    private int trackBonus;
    /**
     * Number of 168960-unit sections passed, shared by the whole field. Whichever horse first
     * crosses the next boundary in a tick advances it.
     */
    private int sectionIndex;
    /**
     * Index of the horse with the largest position. It is updated during the movement loop and
     * never reset within a race.
     */
    private int leaderIndex;
    /**
     * These three fields hold the pace target. distanceLeft is the distance left to the next
     * boundary, and divisor is the whole seconds left before the table time. paceCap is the
     * distance divided by the seconds, then divided by 10.
     */
    private int distanceLeft;
    private int divisor;
    private int paceCap;
    /**
     * Row of distanceTable chosen at setup: (gradeLevel >> 1) - 6, plus one when gradeLevel is
     * odd, clamped to 0..5. Example: gradeLevel 17 gives 8 - 6 + 1 = 3. Any gradeLevel whose half
     * is above 10 uses row 5.
     */
    private int distanceIndex;
    /**
     * Holds 0 after construction. step() moves it 0 to 1 to 2 to 3, or to 4 when there are no
     * horses, and markFinished() forces 3.
     */
    public int state = 00000;
    /**
     * Per-horse scratch values rewritten inside each loop of advanceRace. lanePos keeps the lane
     * from before clamping for the rest of that loop.
     */
    private int lanePos;
    private int posValue;
    private int otherPos;
    private int otherLane;
    private int currentCode;
    private int flagBits;

    /** Horse ranked one place behind the one being updated; -1 if none. */
    private int targetIndex;
    /**
     * Most advanced horse whose tiredFlag is 2. It falls back to 0 when no horse has that value.
     */
    private int frontIndex;

    // ----- per-horse arrays allocated by allocateArrays -----
    private int[] maxSpeed;
    /**
     * Holds the raw calcValue result after setup. computeInitialStats then replaces it with the
     * horse's base speed, which stays fixed during the race.
     */
    private int[] speed;
    private int[] minSpeed;
    /**
     * Amount added to position on every 100 ms tick. Each tick it moves toward desiredSpeed by
     * accelRate, or by twice accelRate in phase 0.
     */
    private int[] targetSpeed;
    /**
     * accelState is the lane change added each tick. accelTarget is the wanted change, copied into
     * accelState in the same tick unless a neighbour blocks that side.
     */
    private int[] accelState;
    private int[] desiredSpeed;
    private int[] accelTarget;
    private int[] position;
    /**
     * Lane offset, clamped to 0..11200 with 800 units per lane. Horse i starts at i * 800.
     */
    private int[] lane;
    /**
     * Starts as a HorseTable value shifted left by 8. It loses 256 plus pendingAdj every 1500 ms,
     * and whatever is left on entering phase 3 becomes a speed boost.
     */
    private int[] stamina;
    private int[] accelRate;
    private int[] skill;
    /**
     * Lateral mode chosen every 2000 ms: 1 moves inside by 80 per tick, 2 holds the lane, and 4
     * moves outside by 40. While a horse is in mode 4, it is not switched to mode 1 or re-chosen
     * as 4.
     */
    private int[] runMode;
    /**
     * One-based rank by position. On equal positions the lower index ranks ahead, so ranks within
     * a tick never repeat.
     */
    private int[] placeRank;
    private boolean changed;
    /**
     * Category 0, 1 or 2 read from stat 3. It sets the starting targetSpeed (1000, 950 or 900) and
     * selects the pacing branch. Every 2000 ms a wall-clock check can lower 2 to 1 or 1 to 0, and
     * entering phase 2 resets it to 0.
     */
    private int[] tiredFlag;
    /**
     * Race phase: 0 start, 1 and 2 mid-race, 3 final run, 5 finished. Finished horses are skipped
     * by both loops of advanceRace.
     */
    private int[] phase;
    private int avgSpeed;
    private int parTime;
    /**
     * 14080 minus the field's average raw speed. Adding it moves the field's mean to 14080 before
     * the division by 10.
     */
    private int speedOffset;

    private int bestIndex;
    /**
     * Horses not yet past the finish. State 1 keeps ticking until this reaches zero.
     */
    private int unfinished;

    /**
     * Leaves raceId at -1 and the horse arrays null. Only the recorder and checksum are set.
     */
    public Race() {
        recorder = new HandDescriptor(this);
        raceId = -1;
        checksum = BreedersCupUtils.randomInRange(432, 12038471);
    }

    /**
     * Creates a race for a schedule row and draws its horses.
     *
     * @param id scheduled race row id; pulls grade, day, and base time.
     */
    public Race(int id) {
        recorder = new HandDescriptor(this);
        raceId = id;
        seed = BreedersCupUtils.randomInRange(0, 2);

        // For a non-negative schedule value, the remainder keeps gradeLevel in 0..24.
        gradeLevel = ScheduleTable.getValue(raceId, 11) % 25;
        dayOfMonth = ScheduleTable.getValue(raceId, 5);

        BreedersCupUtils.appendMonthName(raceId);
        BreedersCupUtils.textBuffer.toString();

        // Schedule column 0 is the RaceTable row for all course values read below.
        baseTime = ScheduleTable.getValue(raceId, 0);
        courseType = RaceTable.getValue(baseTime, 1);
        sliceFirst = RaceTable.getValue(baseTime, 0);
        sliceSecond = RaceTable.getValue(baseTime, 2);
        sliceThird = RaceTable.getValue(baseTime, 3);

        trackCondition = BreedersCupUtils.randomInRange(0, 9);

        hasReplay = ScheduleTable.isActive(raceId);

        checksum = BreedersCupUtils.randomInRange(123, 65771839);

        HorseData.clearFlags();

        // A fresh game whose session is not complete draws an ordinary field. Any other case draws
        // through selectChampions, which also receives the fresh flag.
        if (!RaceSession.isComplete() && Race.config.fresh) {
            prepareMillis = 42L;
            simulateMillis = System.currentTimeMillis();
            horseIds = HorseData.selectHorses(sliceFirst, courseType, sliceSecond, sliceThird);
            simulateMillis = System.currentTimeMillis() - simulateMillis;
        } else {
            simulateMillis = 42L;
            prepareMillis = System.currentTimeMillis();
            horseIds = HorseData.selectChampions(Race.config.fresh, sliceFirst, courseType, sliceSecond, sliceThird);
            prepareMillis = System.currentTimeMillis() - prepareMillis;
        }

        horseCount = horseIds.length;
        flags = new byte[horseCount];
        finishTimes = new int[horseCount];
        finishOrder = new int[horseCount];

        if (horseIds == null || horseIds.length == 0) {
            horseCount = 0;
        }

        // Needs horseIds and horseCount set, so it must stay after them.
        horseCodes = PayoutCalculator.generateDraw(this);

    }

    /**
     * Writes this race to the stream.
     */
    public final boolean save(DataStream stream) {

        // The field order here must match load() exactly. gradeLevel, dayOfMonth, baseTime and the
        // course values are not written, because load() recomputes them from the schedule.
        stream.writeIntLittleEndian(raceId);
        stream.writeIntLittleEndian(state);
        stream.writeIntLittleEndian(seed);
        stream.writeIntLittleEndian(trackCondition);
        stream.writeIntLittleEndian(checksum);
        stream.writeIntLittleEndian(finishTime);

        // The error checks only print a marker. Writing continues, and the return value reflects
        // only the stream's final error state.
        if (stream.error != null) System.out.println("1 Exception saving Record");

        stream.writeIntLittleEndian(horseIds.length);
        for (int i = 0; i < horseIds.length; i++) {
            stream.writeIntLittleEndian(horseIds[i]);
            // Stat 6 is stored beside each id, so load() can compare it with the value present at
            // load time.
            stream.writeShort((short) HorseData.getStat(HorseData.baseOf(horseIds[i]), 6));
        }

        if (stream.error != null) System.out.println("2 Exception saving Record");


        stream.writeIntLittleEndian(horseCount);
        for (int i = 0; i < horseCount; i++) {
            stream.writeIntLittleEndian(horseCodes[i][0]);
            stream.writeIntLittleEndian(horseCodes[i][1]);
            stream.writeIntLittleEndian(finishTimes[i]);
            stream.writeIntLittleEndian(finishOrder[i]);
            stream.writeByte(flags[i]);
        }

        if (stream.error != null) System.out.println("3 Exception saving Record");

        recorder.save(stream);

        if (stream.error != null) System.out.println("4 Exception saving Record");

        stream.writeBoolean(finished);

        if (stream.error != null) System.out.println("5 Exception saving Record");

        // Writes the static log as it stands now, which is the log of the race that last finished
        // simulating in this process.
        stream.writeIntLittleEndian(Race.savedEventCount);

        for (int i = 0; i < Race.savedEventCount; i++) {
            stream.writeIntLittleEndian(Race.eventLog[i]);
        }

        if (stream.error != null) System.out.println("6 Exception saving Record");

        return stream.error == null;
    }

    /**
     * Reads this race from the stream.
     */
    public final boolean load(DataStream stream) {
        raceId = stream.readIntLittleEndian();
        state = stream.readIntLittleEndian();
        seed = stream.readIntLittleEndian();

        // These values come from the schedule row rather than the stream, so they follow the
        // schedule's current contents.
        gradeLevel = ScheduleTable.getValue(raceId, 11) % 25;
        dayOfMonth = ScheduleTable.getValue(raceId, 5);

        BreedersCupUtils.appendMonthName(raceId);
        BreedersCupUtils.textBuffer.toString();


        Object trackName = null;

        baseTime = ScheduleTable.getValue(raceId, 0);
        courseType = RaceTable.getValue(baseTime, 1);
        sliceFirst = RaceTable.getValue(baseTime, 0);
        sliceSecond = RaceTable.getValue(baseTime, 2);
        sliceThird = RaceTable.getValue(baseTime, 3);

        hasReplay = ScheduleTable.isActive(raceId);

        trackCondition = stream.readIntLittleEndian();
        checksum = stream.readIntLittleEndian();
        finishTime = stream.readIntLittleEndian();

        int count = stream.readIntLittleEndian();
        horseIds = new int[count];
        // savedCc holds the stat read from the stream, and savedCust holds the current value for
        // the same horse. Both are passed to swapStatIds once the whole record has been read.
        short[] savedCc = new short[horseIds.length];
        short[] savedCust = new short[horseIds.length];
        for (int i = 0; i < horseIds.length; i++) {
            horseIds[i] = stream.readIntLittleEndian();
            savedCc[i] = stream.readShort();
            savedCust[i] = (short) HorseData.getStat(HorseData.baseOf(horseIds[i]), 6);
        }

        if (RaceSession.isComplete()) {
            simulateMillis = 42L;
            prepareMillis = System.currentTimeMillis();
            prepareMillis = System.currentTimeMillis() - prepareMillis;
        } else {
            prepareMillis = 42L;
            simulateMillis = System.currentTimeMillis();
            simulateMillis = System.currentTimeMillis() - simulateMillis;
        }

        horseCount = stream.readIntLittleEndian();
        flags = new byte[horseCount];
        finishTimes = new int[horseCount];
        finishOrder = new int[horseCount];

        // Rebuilt from the stream instead of through generateDraw, so the saved numbers are kept.
        horseCodes = new int[horseCount][2];
        for (int i = 0; i < horseCount; i++) {
            horseCodes[i][0] = stream.readIntLittleEndian();
            horseCodes[i][1] = stream.readIntLittleEndian();
            finishTimes[i] = stream.readIntLittleEndian();
            finishOrder[i] = stream.readIntLittleEndian();
            flags[i] = stream.readByte();
        }

        recorder.load(stream);

        finished = stream.readBoolean();

        Race.savedEventCount = stream.readIntLittleEndian();
        // Grows the shared log only when it is too small, to at least 1000 entries. Otherwise the
        // existing array is overwritten in place.
        if (Race.eventLog == null || Race.eventLog.length < Race.savedEventCount) {
            Race.eventLog = new int[Math.max(Race.savedEventCount, 1000)];
        }
        for (int i = 0; i < Race.savedEventCount; i++) {
            Race.eventLog[i] = stream.readIntLittleEndian();
        }

        HorseData.swapStatIds(horseIds, savedCc, savedCust);
        return true;
    }

    /**
     * Releases the recorder first and then drops the arrays. save(), step() and horseCode() need
     * those arrays and should not be called afterwards.
     */
    public final void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        horseIds = null;
        sectionTimes = null;
        finishTimes = null;
        finishOrder = null;
        horseCodes = (int[][]) null;
    }

    public final void markFinished() {
        state = 3;
    }

    public final boolean isFinished() {
        // State 4 (no horses) also counts as finished.
        return (state == 3 || state == 4) ? true : false;
    }


    /**
     * Bubble sort of indices that swaps only on a strictly smaller time, so equal times keep the
     * lower index first. Example: times {107300, 107100, 107300} give order {1, 0, 2}.
     */
    private void sortByFinish() {
        for (int i = 0; i < horseCount; i++) {
            finishOrder[i] = i;
        }

        for (int i = 0; i < horseCount - 1; i++) {
            for (int j = 0; j < horseCount - 1 - i; j++) {
                if (finishTimes[finishOrder[j + 1]] < finishTimes[finishOrder[j]]) {
                    int temp = finishOrder[j];
                    finishOrder[j] = finishOrder[j + 1];
                    finishOrder[j + 1] = temp;
                }
            }
        }
    }



    private boolean hasHorses() {
        if (horseCount == 0 || horseIds == null) return false;
        else return true;
    }

    /**
     * Advances the simulation by one stage: setup, a batch of
     * {@link #advanceRace} ticks, or finishing. Returns false when there are
     * no horses to run.
     */
    public final boolean step() {
        // Checked before the state switch. A race with no horses reports false on every call and
        // stays in state 4.
        if (!hasHorses() || state == 4) {
            state = 4;
            return false;
        }

        if (state == 3) {
            return true;
        }

        // Multiplication binds tighter than the shift, so this is (gradeLevel * 330) << 8.
        // Example: gradeLevel 8 gives 675840, which is exactly four sections of 168960.
        int finishDistance = gradeLevel * 330 << 8;

        switch (state) {
            case 0:
                // Starting at -100 means the first advanceRace tick brings the clock to 0.
                clock = -100;
                lastLogClock = -1;
                trackBonus = (courseType == 1) ? 128 : 64;
                sectionIndex = 0;
                leaderIndex = 0;
                paceCap = 0;

                distanceIndex = ((gradeLevel >> 1) <= 10) ? (gradeLevel >> 1) - 6 : distanceTable.length - 1;
                if (gradeLevel % 2 == 1) {
                    distanceIndex++;
                }
                if (distanceIndex < 0) distanceIndex = 0;
                if (distanceIndex >= distanceTable.length) distanceIndex = distanceTable.length - 1;

                eventCount = 0;
                allocateArrays();

                flagBits = 0;
                avgSpeed = 0;

                parTime = distanceTable[distanceIndex][distanceTable[distanceIndex].length - 1];

                speedOffset = 0;
                for (int i = 0; i < horseCount; i++) {
                    speed[i] = HorseData.calcValue(HorseData.baseOf(horseIds[i]), trackCondition);
                    avgSpeed += speed[i];
                }

                // horseCount is known to be non-zero here, because hasHorses() is checked first.
                avgSpeed = avgSpeed / horseCount;
                speedOffset = 14080 - avgSpeed;
                // computeInitialStats needs avgSpeed and speedOffset, and pickLeader needs the
                // tiredFlag and speed values it sets. That is why these two calls come in this
                // order.
                computeInitialStats();
                pickLeader();

                unfinished = horseCount;
                ticksPerUnit = finishDistance / 1381;
                state = 1;
                break;

            case 1:
                // A batch runs at most a tenth of ticksPerUnit ticks and stops early once every
                // horse has finished. This limits how much work one step() call does.
                int stepsPerChunk = ticksPerUnit / 10;
                int executed = 0;
                while (unfinished > 0 && executed < stepsPerChunk) {
                    advanceRace();
                    tick++;
                    executed++;
                }

                tick = tick + stepsPerChunk;
                if (unfinished == 0) state = 2;
                break;

            case 2:
                // Fixes how much of the shared log save() writes for this race.
                savedEventCount = eventCount;

                int bestIdx = 0;
                for (int i = 1; i < horseCount; i++) {
                    if (finishTimes[i] < finishTimes[bestIdx])
                        bestIdx = i;
                }

                // gradeLevel 17 uses 100500 ms as its target. Every other length uses the last
                // entry of its table row.
                int targetTime = (gradeLevel == 17) ? 100500 : distanceTable[distanceIndex][distanceTable[distanceIndex].length - 1];

                // Shifts the whole field later so that the winner lands near the target, plus
                // 0..998 ms taken from the wall clock. Example: target 107000, best 101200 and a
                // remainder of 300 give 6100, so the winner shows 107300. A field that is already
                // slower than the target is not shifted earlier.
                int adjust = targetTime - finishTimes[bestIdx] + (int) (System.currentTimeMillis() % 999L);
                if (adjust > 0) {
                    for (int i = 0; i < horseCount; i++) {
                        finishTimes[i] += adjust;
                    }
                }

                sortByFinish();

                // Separate tied finishers by 10 ms, the faster horse keeping the earlier time.
                for (int i = 0; i < horseCount - 1; i++) {
                    if (finishTimes[finishOrder[i]] == finishTimes[finishOrder[i + 1]]) {
                        if (speed[finishOrder[i]] > speed[finishOrder[i + 1]]) {
                            finishTimes[finishOrder[i + 1]] += 10;
                        } else {
                            finishTimes[finishOrder[i]] += 10;
                        }

                        // Stepping i back means the loop's i++ checks the same pair again after
                        // re-sorting. A horse pushed back 10 ms can then be compared with the next
                        // horse as well.
                        i -= 1;
                        sortByFinish();
                    }
                }

                if (hasReplay) {
                    HorseData.setFlag(HorseData.baseOf(horseIds[finishOrder[0]]), 1, true);
                }

                // After this, the per-horse simulation arrays are dropped. Only the finish times,
                // finish order and codes remain.
                tick = ticksPerUnit;

                this.maxSpeed = null;
                this.speed = null;
                this.minSpeed = null;
                this.targetSpeed = null;
                this.accelState = null;
                this.desiredSpeed = null;
                this.accelTarget = null;
                this.position = null;
                this.lane = null;
                this.stamina = null;
                this.accelRate = null;
                this.skill = null;
                this.runMode = null;
                this.placeRank = null;
                this.tiredFlag = null;
                this.phase = null;

                state = 3;
                break;
        }
        return true;
    }





    private void allocateArrays() {
        maxSpeed = new int[horseCount];
        speed = new int[horseCount];
        minSpeed = new int[horseCount];
        targetSpeed = new int[horseCount];
        accelState = new int[horseCount];
        desiredSpeed = new int[horseCount];
        accelTarget = new int[horseCount];
        position = new int[horseCount];
        lane = new int[horseCount];
        stamina = new int[horseCount];
        accelRate = new int[horseCount];
        skill = new int[horseCount];
        runMode = new int[horseCount];
        placeRank = new int[horseCount];
        tiredFlag = new int[horseCount];
        phase = new int[horseCount];
    }



    /**
     * The loop stops at the first horse whose tiredFlag is 0, and then nothing changes. If no
     * horse has 0, the fastest horse (the lowest index on ties) is set to 0 and its targetSpeed to
     * 950. Either way, the field always has at least one category-0 horse.
     */
    private void pickLeader() {
        bestIndex = 0;
        for (int i = 0; i < horseCount; i++) {
            if (tiredFlag[i] == 0) {
                bestIndex = -1;
                break;
            } else {
                if (speed[i] > speed[bestIndex]) bestIndex = i;
            }
        }

        if (bestIndex > -1) {
            tiredFlag[bestIndex] = 0;
            targetSpeed[bestIndex] = 950;
        }
    }


    /**
     * Example: raw speed 13000 with an average of 12800 gives (13000 + 12800) >> 1 = 12900. Adding
     * the offset 1280 and dividing by 10 gives 1418, and minSpeed is 1418 * 3 >> 2 = 1063.
     */
    private void computeInitialStats() {
        for (int i = horseCount - 1; i > -1; i--) {
            currentCode = HorseData.baseOf(horseIds[i]);

            skill[i] = HorseData.calcBonus(currentCode, courseType, trackCondition) / 10;
            speed[i] = (speed[i] + avgSpeed) >> 1;
            speed[i] = (speed[i] + speedOffset) / 10;
            maxSpeed[i] = speed[i] + skill[i];
            minSpeed[i] = speed[i] * 3 >> 2;
            tiredFlag[i] = HorseData.getStat(currentCode, 3);
            targetSpeed[i] = (tiredFlag[i] == 0) ? 1000 : (tiredFlag[i] == 1) ? 950 : 900;
            // The low two bits of skill move the start target by -20 to +10.
            targetSpeed[i] += 10 * ((skill[i] & 0x3) - 2);
            accelRate[i] = (HorseData.getRating(currentCode) / 10);
            stamina[i] = HorseTable.getValue(HorseData.getStat(currentCode, 4), 1) << 8;

            lane[i] = i * 800;
            accelState[i] = 0;

            phase[i] = 0;
        }
    }



    /**
     * Each call is one 100 ms tick. The first loop moves horses and drains stamina. Then ranks and
     * the pace cap are computed, and the second loop senses neighbours, chooses speeds and lanes,
     * and logs changes.
     */
    private void advanceRace() {
        int finishDistance = gradeLevel * 330 << 8;

        clock += 100;

        for (int i = horseCount - 1; i > -1; i--) {
            if (phase[i] == 5) continue;

            position[i] += targetSpeed[i];
            lane[i] += accelState[i];

            posValue = position[i];
            lanePos = lane[i];


            // Sections are 168960 units long. Example: gradeLevel 8 has four sections, and
            // finishTime is recorded when the third boundary is first crossed.
            if (posValue >= (sectionIndex + 1) * 168960) {

                sectionIndex++;
                if (isLastSection(sectionIndex)) {
                    finishTime = clock;
                }

                // Example: gradeLevel 8 at sectionIndex 2 gives 8 / 4 + 1 = 3. Only even section
                // indices below the section count record a split.
                int nch = ((sectionIndex << 2) / (gradeLevel >> 1)) + 1;
                if (sectionIndex % 2 == 0 && sectionIndex < (gradeLevel >> 1)) {
                    // Backs the crossing time off by the overshoot divided by the horse's speed.
                    // It then moves the split in 500 ms steps into the range from the table entry
                    // to 2000 ms above it. Example: a first estimate of 19800 against a table
                    // entry of 21000 becomes 21300.
                    sectionTimes[nch] = clock - (position[i] - sectionIndex * 168960) / targetSpeed[i];

                    while (sectionTimes[nch] < distanceTable[distanceIndex][(sectionIndex >> 1) - 1]) {
                        sectionTimes[nch] += 500;
                    }
                    while (sectionTimes[nch] > distanceTable[distanceIndex][(sectionIndex >> 1) - 1] + 2000) {
                        sectionTimes[nch] -= 500;
                    }
                }
            }


            // The clamp writes to lane only. posValue and lanePos still hold the values from
            // before clamping for the checks below.
            if (lanePos < 0) lane[i] = 0;
            else if (lanePos > 11200) lane[i] = 11200;

            if (posValue > position[leaderIndex]) leaderIndex = i;            //Horse with highest progress


            // On every fifteenth tick, the drain is 256 plus the gap between targetSpeed and base
            // speed, scaled by 256 over base speed. Example: targetSpeed 1000 and speed 1418 give
            // pendingAdj -75, so stamina drops by 181. Running wide between the first and last two
            // sections adds to the drain.
            if (clock % 1500 == 0) {
                pendingAdj = 0;
                if (stamina[i] > 0) {
                    adjustment = (targetSpeed[i] - speed[i]);
                    if (posValue > 1320 << 8 && posValue < finishDistance - (1320 << 8)) {
                        adjustment += ((targetSpeed[i] * (lane[i] / 800 * trackBonus)) >> 8) / 100;
                    }

                    pendingAdj = (adjustment << 8) / speed[i];
                }

                stamina[i] -= (256 + pendingAdj);
            }

        }

        // Ranking compares every pair of horses, so it costs horseCount squared each tick.
        frontIndex = -1;
        for (int i = 0; i < horseCount; i++) {
            placeRank[i] = 1;
            posValue = position[i];

            for (int j = horseCount - 1; j > -1; j--) {
                if (position[j] > posValue) placeRank[i]++;
                else if (position[j] == posValue && j < i) {
                    placeRank[i]++;
                }
            }

            if (tiredFlag[i] == 2 && (frontIndex == -1 || position[frontIndex] < posValue)) {
                frontIndex = i;
            }
        }
        if (frontIndex == -1) frontIndex = 0;

        // Uses the table time for the two-section segment the leader is in. Example: leader at
        // 200000 with clock 12000 against 21000 gives divisor 9, and 137920 / 9 / 10 gives 1532.
        // Once the table time has passed, 21 seconds is used instead.
        if (position[leaderIndex] < finishDistance) {
            distanceLeft = (1320 << 8) - position[leaderIndex] % (1320 << 8);
            divisor = (distanceTable[distanceIndex][position[leaderIndex] / (1320 << 8)] - clock) / 1000;
            if (divisor < 1) divisor = 21;
            paceCap = (distanceLeft / divisor) / 10;
        }


        for (int i = 0; i < horseCount; i++) {
            if (phase[i] == 5) continue;

            changed = false;
            posValue = position[i];
            lanePos = lane[i];

            if (posValue >= finishDistance && phase[i] != 5) {
                // Back-dates the finish by the overshoot past the line divided by speed, like the
                // split times above.
                finishTimes[i] = clock - (posValue - finishDistance) / targetSpeed[i];
                phase[i] = 5;
                unfinished--;
            }

            // Bits: 1 blocked on the inside, 2 blocked ahead, 4 blocked on the outside, 8 horse ahead on the inside.
            flagBits = 0;
            for (int j = horseCount - 1; j > -1; j--) {
                if (j == i) continue;
                otherPos = position[j];
                otherLane = lane[j];

                // Only horses within 2048 units of position count as alongside for the inside and
                // outside bits.
                if (otherPos >= posValue - 2 * 1024 && otherPos <= posValue + 2 * 1024) {

                    if (otherLane >= lanePos - 800 && otherLane < lanePos) {
                        flagBits |= 1;
                    } else if (otherLane <= lanePos + 800 && otherLane > lanePos) {
                        flagBits |= 4;
                    }
                }


                // A horse up to 2048 ahead in an overlapping lane sets the blocked bit. It also
                // caps this horse's desired speed at that horse's targetSpeed.
                if (otherLane > lanePos - 800 && otherLane < lanePos + 800 && otherPos <= posValue + 2 * 1024 && otherPos >= posValue) {

                    flagBits |= 2;

                    if (targetSpeed[i] > targetSpeed[j]) {
                        desiredSpeed[i] = targetSpeed[j];
                    }
                }

                if (otherPos > posValue && otherPos <= posValue + 800 && otherLane < lanePos && otherLane >= lanePos - 800) {
                    flagBits |= 8;
                }
            }

            // Within 80 of either rail, that side counts as blocked. At the inside rail, bit 8 is
            // also set, so the horse does not try to move further in.
            if (lanePos - 80 < 0) {
                flagBits |= 1;
                flagBits |= 8;
            } else if (lanePos + 80 > 11200) {
                flagBits |= 4;
            }


            // Pacing and lane choices are remade only every 2000 ms. Between those ticks,
            // desiredSpeed and accelTarget keep their last values.
            if (clock % 2000 == 0) {
                targetIndex = -1;
                for (int j = horseCount - 1; j > -1; j--) {
                    if (placeRank[j] == placeRank[i] + 1) targetIndex = j;
                }

                switch (phase[i]) {
                    case 0:
                        desiredSpeed[i] = paceCap;
                        // A horse leaves phase 0 either by a wall-clock check that passes for 5 of
                        // 16 values, or once it is half a section into the race. Either way it
                        // starts moving inside.
                        if ((System.currentTimeMillis() >> 1 & 15) < 5 || posValue >= (168960 >> 1)) {
                            phase[i] = 1;
                            accelTarget[i] = -80;
                        }
                        break;


                    case 1:
                    case 2:
                        if (tiredFlag[i] == 0) {
                            // The leading category-0 horse chooses, in order: lift to paceCap,
                            // match the fastest horse not more than 8192 behind, ease off when two
                            // or more lanes wide, or pace itself against the front category-2
                            // horse or the next horse back.
                            if (placeRank[i] == 1) {
                                int sp = -1;
                                for (int j = 0; j < horseCount; j++) {
                                    if (posValue < position[j] + 8 * 1024 && targetSpeed[j] > targetSpeed[i]) {
                                        if (sp == -1 || targetSpeed[sp] < targetSpeed[j]) sp = j;
                                    }
                                }


                                if (desiredSpeed[i] < paceCap) desiredSpeed[i] = paceCap;
                                else if (sp > -1) desiredSpeed[i] = targetSpeed[sp];
                                else if (lanePos >= 2 * 800) desiredSpeed[i] = targetSpeed[i] - accelRate[i];
                                else if (posValue > position[frontIndex] + 16 * 1024) desiredSpeed[i] = targetSpeed[frontIndex] - accelRate[i];
                                else if (tiredFlag[targetIndex] == 0 && posValue > position[targetIndex] + 2 * 1024) {
                                    desiredSpeed[i] = targetSpeed[targetIndex];
                                } else if (posValue > position[targetIndex] + 8 * 1024) {
                                    desiredSpeed[i] = targetSpeed[targetIndex] - accelRate[i];
                                } else if (posValue < position[targetIndex] + 2 * 1024) {
                                    desiredSpeed[i] = targetSpeed[targetIndex] + accelRate[i];
                                } else if (posValue < position[targetIndex] + 4 * 1024) {
                                    desiredSpeed[i] = desiredSpeed[targetIndex];
                                }
                            } else {
                                if (desiredSpeed[i] < paceCap) desiredSpeed[i] = paceCap;
                                else if (lanePos >= 2 * 800) desiredSpeed[i] = targetSpeed[i] - accelRate[i];
                                else if (position[leaderIndex] > posValue + 8 * 1024) desiredSpeed[i] = maxSpeed[i];
                                else {
                                    // When not far back, the gap to the leader is counted in
                                    // 2048-unit steps. Each step adds one accelRate above the
                                    // leader's speed.
                                    desiredSpeed[i] = targetSpeed[leaderIndex] + accelRate[i] * ((position[leaderIndex] - posValue) / 2048);
                                }
                            }
                        } else if (tiredFlag[i] == 1) {
                            if ((System.currentTimeMillis() >> 1 & 15) < 5) tiredFlag[i] = 0;
                            if (lanePos >= 2 * 800) desiredSpeed[i] = targetSpeed[i] - accelRate[i];
                            else if (placeRank[i] == 1) {
                                desiredSpeed[i] = desiredSpeed[targetIndex] - (accelRate[i] >> 1);
                            } else if (position[leaderIndex] > posValue + 8 * 1024) desiredSpeed[i] = targetSpeed[leaderIndex] + accelRate[i];
                            else if (position[leaderIndex] > posValue + 2048) desiredSpeed[i] = targetSpeed[leaderIndex];
                        } else {
                            if ((System.currentTimeMillis() >> 1 & 15) < 5) tiredFlag[i] = 1;
                            if (position[leaderIndex] > posValue + 12 * 1024) {
                                desiredSpeed[i] = targetSpeed[leaderIndex] + accelRate[i];
                            } else if (placeRank[i] > 1 && position[leaderIndex] > posValue + 8 * 1024) {
                                desiredSpeed[i] = targetSpeed[leaderIndex];
                            } else desiredSpeed[i] = desiredSpeed[leaderIndex] - (accelRate[i] >> 1);
                        }

                        // Moves inside when nothing is inside and it is not already moving out.
                        // Otherwise it holds the lane when nothing is ahead. If blocked ahead with
                        // the outside free, it moves out.
                        if ((flagBits & 1) == 0 && (flagBits & 8) == 0 && runMode[i] != 4) {
                            runMode[i] = 1;
                            accelTarget[i] = -80;
                        } else if ((flagBits & 2) == 0) {
                            runMode[i] = 2;
                            accelTarget[i] = 0;
                        } else if ((flagBits & 2) > 0 && (flagBits & 4) == 0 && runMode[i] != 4) {
                            runMode[i] = 4;
                            accelTarget[i] = 40;
                        }

                        // Example: gradeLevel 8 enters phase 2 at 2 * 168960 and phase 3 at 3 *
                        // 168960. Entering phase 2 resets tiredFlag to 0.
                        if (phase[i] == 1 && posValue >= (gradeLevel >> 2) * 168960) {
                            phase[i] = 2;
                            tiredFlag[i] = 0;
                        } else if (phase[i] == 2 && posValue >= ((gradeLevel * 3) >> 3) * 168960) {
                            phase[i] = 3;
                            remainingTime = finishDistance - posValue;

                            // Estimates how many drains remain before the finish, charges 256 for
                            // each, and scales the leftover stamina by base speed. Example: 168960
                            // left at speed 1418 gives 7 drains. Stamina 5000 leaves 3208, so
                            // finalAdj is 69.
                            staminaTerm = remainingTime / speed[i] * 100 / 1500;
                            staminaTerm = stamina[i] - (staminaTerm << 8);
                            finalAdj = (speed[i] * staminaTerm / 256) >> 8;

                            // Spend leftover stamina on a final speed boost, capped by skill.
                            if (finalAdj > 0) {
                                desiredSpeed[i] = speed[i] + ((skill[i] < finalAdj) ? skill[i] : finalAdj);
                                maxSpeed[i] = desiredSpeed[i];
                            }
                        }
                        break;

                    case 3:
                        if (posValue < finishDistance) {
                            distanceLeft = finishDistance - posValue;
                            // Same pace formula as above, but aimed at the whole race's target
                            // time instead of the next segment's split.
                            divisor = (((gradeLevel == 17) ? 100500 : distanceTable[distanceIndex][distanceTable[distanceIndex].length - 1]) - clock) / 1000;
                            if (divisor < 1) divisor = 21;
                            paceCap = (distanceLeft / divisor) / 10;
                        }

                        // maxSpeed can only drop here, so a pace cap that falls holds the horse
                        // down for the rest of the race.
                        if (paceCap < maxSpeed[i]) maxSpeed[i] = paceCap;
                        desiredSpeed[i] = maxSpeed[i];

                        if (placeRank[i] == 1 && posValue > position[targetIndex] + 2048) {
                            desiredSpeed[i] = targetSpeed[targetIndex];
                        } else if ((flagBits & 2) == 0) accelTarget[i] = 0;
                        else {
                            // A blocked horse picks a side only when it is not already moving. It
                            // tries inside first, then outside.
                            if (accelState[i] == 0) {
                                if ((flagBits & 1) == 0) accelTarget[i] = -80;
                                else accelTarget[i] = 80;
                            }
                        }
                        break;


                    case 4:
                        maxSpeed[i] = speed[i];
                        desiredSpeed[i] = speed[i];
                        if ((flagBits & 2) == 0) accelTarget[i] = 0;
                        else if (accelState[i] == 0) {
                            if ((flagBits & 1) == 0) accelTarget[i] = -80;
                            else accelTarget[i] = 80;
                        }
                        break;

                    case 5:
                        desiredSpeed[i] = 0;
                        break;
                }
            }

            // A lateral move into a blocked side stops at once, and the stop is logged.
            if ((accelState[i] < 0 && (flagBits & 1) > 0) || (accelState[i] > 0 && (flagBits & 4) > 0)) {
                accelState[i] = 0;
                changed = true;
            }

            if ((accelTarget[i] < 0 && (flagBits & 1) > 0) || (accelTarget[i] > 0 && (flagBits & 4) > 0)) {
                accelTarget[i] = 0;
            }

            if (desiredSpeed[i] > maxSpeed[i]) desiredSpeed[i] = maxSpeed[i];
            else if (desiredSpeed[i] < minSpeed[i]) desiredSpeed[i] = minSpeed[i];

            // Between the first and last two sections, each lane out cuts desired speed by
            // trackBonus / 256 percent. This happens after the clamp, so it can push speed below
            // minSpeed.
            if (posValue > 1320 << 8 && posValue < finishDistance - (1320 << 8)) {
                desiredSpeed[i] = desiredSpeed[i] * (100 - (lanePos / 800 * trackBonus >> 8)) / 100;
            }

            if (targetSpeed[i] < desiredSpeed[i]) {
                targetSpeed[i] += (phase[i] == 0) ? accelRate[i] << 1 : accelRate[i];
                changed = true;
                if (targetSpeed[i] > desiredSpeed[i]) targetSpeed[i] = desiredSpeed[i];
            } else if (targetSpeed[i] > desiredSpeed[i]) {
                targetSpeed[i] -= accelRate[i];
                changed = true;
                if (targetSpeed[i] < desiredSpeed[i]) targetSpeed[i] = desiredSpeed[i];
            }

            if (accelTarget[i] != accelState[i]) {
                accelState[i] = accelTarget[i];
                changed = true;
            }

            if (changed) {
                // The check leaves room for the up to three entries a change writes, and the log
                // grows by 2000 entries at a time.
                if (eventCount + 4 > eventLog.length) {
                    int[] dst = new int[eventCount + 2000];
                    System.arraycopy(eventLog, 0, dst, 0, eventCount);
                    eventLog = dst;
                }
                if (clock != lastLogClock) {
                    lastLogClock = clock;
                    eventLog[eventCount++] = clock;
                }

                eventLog[eventCount++] = i;
                // The upper bits hold accelState * 10 and the lower bits targetSpeed * 10.
                // Example: accelState -80 and targetSpeed 1000 give (-800 << 16) | 10000.
                eventLog[eventCount++] = (accelState[i] * 10 << 16) | (targetSpeed[i] * 10);
            }
        }

        minFinishTime = position[0];
        for (int i = 1, pos = position.length; i < pos; i++) {
            if (position[i] < minFinishTime) minFinishTime = position[i];
        }
    }


    /**
     * Returns the cached display string &quot;first-second&quot; for the horse
     * at the given index, building the number pairs through
     * {@link PayoutCalculator#generateDraw} when they are missing.
     */
    public final String horseCode(int horseIndices) {
        // Each index's string is built once and then reused. A later change to horseCodes, such as
        // a load(), does not refresh strings already cached.
        if (horseCodes == null) horseCodes = PayoutCalculator.generateDraw(this);
        if (horseCodes != null && codeCache[horseIndices] == null) {
            codeCache[horseIndices] = new StringBuffer().append(horseCodes[horseIndices][0]).append("-").append(horseCodes[horseIndices][1]).toString();
        }
        return codeCache[horseIndices];
    }

    /**
     * Section index at which {@link #finishTime} is recorded.
     */
    public final int getGradeIndex() {
        // Example: gradeLevel 8 gives 4 + 0 - 1 = 3, and gradeLevel 9 gives 4 + 1 - 1 = 4.
        return (gradeLevel >> 1) + (gradeLevel & 1) - 1;
    }

    private boolean isLastSection(int section) {
        return ((getGradeIndex() == section) ? true : false);
    }

}
