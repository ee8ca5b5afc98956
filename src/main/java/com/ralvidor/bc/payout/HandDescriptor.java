package com.ralvidor.bc.payout;

import com.ralvidor.io.DataStream;
import com.ralvidor.lang.Messages;
import com.ralvidor.util.TextBuffer;

/**
 * The bet slip of one race: the tickets placed on it, for the screens that list them and for
 * {@link PayoutCalculator} that pays them.
 *
 * <p>Each recorded bet is one group (row). Bet types: 0 win, 1 place, 2 show, 3 exacta,
 * 4 trifecta, 5 superfecta. Entry styles are the betting window's wheel modes: 0 straight,
 * 1 wheel, 2 box; {@link #getVariant(int)} gives them as 0, 16 and 8. A straight or boxed bet
 * keeps one list of horses (in finishing order for a straight exotic), a wheel keeps one list
 * per finishing position. Horses are race entry indices and are shown as index + 1.
 */
public final class HandDescriptor {

    /** Sum of the costs of all groups on the slip. */
    public int totalCost;

    /** The race this slip belongs to; its odds rank the finish orders in buildTable. */
    private final Race race;

    private int groupCount;
    private int ticketCount;
    private int[] types;
    private int[] modes;
    private int[] units;
    private int[] amounts;
    private int[] combinations;

    /** Horses per group and leg: [group][leg][i]. */
    private int[][][] horses;

    // Candidate horses for each finishing position while combinations are counted: a list, the
    // first index used in it and how many entries follow.
    private static final int[][] candidates = new int[4][];
    private static final int[] candidateStart = new int[4];
    private static final int[] candidateCount = new int[4];

    public HandDescriptor(Race race) {
        this.race = race;
    }

    /**
     * Adds one bet to the slip.
     *
     * @param unitStake  stake per combination
     * @param cost       what the bet costs in all
     * @param betType    0 to 5
     * @param wheelMode  0 straight, 1 wheel, 2 box
     * @param picks      horses per position (straight and box use row 0 only)
     * @param pickCounts number of horses in each row of picks
     */
    public final void record(int unitStake, int cost, int betType, int wheelMode, int[][] picks, int[] pickCounts) {
        if (types == null || groupCount == types.length) {
            grow(groupCount + 8);
        }

        int legs = (wheelMode == 1) ? positionsOf(betType) : 1;
        int[][] legHorses = new int[legs][];
        for (int leg = 0; leg < legs; leg++) {
            legHorses[leg] = new int[pickCounts[leg]];
            System.arraycopy(picks[leg], 0, legHorses[leg], 0, pickCounts[leg]);
        }

        types[groupCount] = betType;
        modes[groupCount] = wheelMode;
        units[groupCount] = unitStake;
        amounts[groupCount] = cost;
        combinations[groupCount] = costOf(betType, wheelMode, picks, pickCounts);
        horses[groupCount] = legHorses;

        ticketCount += combinations[groupCount];
        totalCost += cost;
        groupCount++;
    }

    private void grow(int size) {
        int[] newTypes = new int[size];
        int[] newModes = new int[size];
        int[] newUnits = new int[size];
        int[] newAmounts = new int[size];
        int[] newCombinations = new int[size];
        int[][][] newHorses = new int[size][][];
        if (types != null) {
            System.arraycopy(types, 0, newTypes, 0, groupCount);
            System.arraycopy(modes, 0, newModes, 0, groupCount);
            System.arraycopy(units, 0, newUnits, 0, groupCount);
            System.arraycopy(amounts, 0, newAmounts, 0, groupCount);
            System.arraycopy(combinations, 0, newCombinations, 0, groupCount);
            System.arraycopy(horses, 0, newHorses, 0, groupCount);
        }
        types = newTypes;
        modes = newModes;
        units = newUnits;
        amounts = newAmounts;
        combinations = newCombinations;
        horses = newHorses;
    }

    /** Number of finishing positions a bet type names: 1 for win, place and show. */
    private static int positionsOf(int betType) {
        return (betType < 3) ? 1 : betType - 1;
    }

    /** Fills the candidate lists for each position and returns the number of positions. */
    private static int collect(int betType, int wheelMode, int[][] picks, int[] pickCounts) {
        int positions = positionsOf(betType);
        for (int p = 0; p < positions; p++) {
            if (wheelMode == 1) {
                candidates[p] = picks[p];
                candidateStart[p] = 0;
                candidateCount[p] = pickCounts[p];
            } else if (wheelMode == 2 || betType < 3) {
                candidates[p] = picks[0];
                candidateStart[p] = 0;
                candidateCount[p] = pickCounts[0];
            } else {
                // a straight exotic names one horse for each position, in order
                candidates[p] = picks[0];
                candidateStart[p] = p;
                candidateCount[p] = 1;
            }
        }
        return positions;
    }

    /**
     * Walks every finish order the candidates allow, with no horse twice, and returns how many
     * there are. With odds given, table[0] gets the order that pays most and table[1] the one
     * that pays least (range holds those payouts, -1 before the first).
     */
    private static int combine(int pos, int positions, int[] order, int[][] odds, int betType, int[][] table,
                               long[] range) {
        if (pos == positions) {
            if (odds != null) {
                long payout = PayoutCalculator.calculatePayout(odds, order, betType, PayoutCalculator.getPayoutCount());
                if (range[0] < 0 || payout > range[0]) {
                    range[0] = payout;
                    System.arraycopy(order, 0, table[0], 0, positions);
                }
                if (range[1] < 0 || payout < range[1]) {
                    range[1] = payout;
                    System.arraycopy(order, 0, table[1], 0, positions);
                }
            }
            return 1;
        }

        int found = 0;
        for (int i = 0; i < candidateCount[pos]; i++) {
            int horse = candidates[pos][candidateStart[pos] + i];
            boolean repeated = false;
            for (int p = 0; p < pos; p++) {
                if (order[p] == horse) {
                    repeated = true;
                }
            }
            if (!repeated) {
                order[pos] = horse;
                found += combine(pos + 1, positions, order, odds, betType, table, range);
            }
        }
        return found;
    }

    /**
     * Number of combinations a selection covers, the multiplier of the stake: 1 for a straight
     * bet on one horse or one exotic order, n*(n-1) for an exacta box of n horses, and for a wheel
     * the orders its positions allow with no horse twice.
     */
    public static int costOf(int betType, int wheelMode, int[][] picks, int[] pickCounts) {
        int positions = collect(betType, wheelMode, picks, pickCounts);
        return combine(0, positions, new int[positions], null, betType, null, null);
    }

    /**
     * The best and the worst finish orders a selection can have, by what they pay at the race's
     * odds: [0] pays most, [1] least.
     */
    public final int[][] buildTable(int betType, int wheelMode, int[][] picks, int[] pickCounts) {
        int positions = collect(betType, wheelMode, picks, pickCounts);
        int[][] table = new int[2][positions];
        // an empty selection leaves the first candidate of each position in both rows
        for (int p = 0; p < positions; p++) {
            if (candidateCount[p] > 0) {
                table[0][p] = candidates[p][candidateStart[p]];
                table[1][p] = table[0][p];
            }
        }
        combine(0, positions, new int[positions], race.horseCodes, betType, table, new long[]{-1, -1});
        return table;
    }

    /**
     * Writes the horses of one leg of a group into out and returns how many there are. Straight and
     * boxed bets have leg 0 only; a wheel has one leg per finishing position.
     */
    public final int fillHorses(int group, int leg, int[] out) {
        if (leg >= horses[group].length) {
            return 0;
        }
        int[] legHorses = horses[group][leg];
        System.arraycopy(legHorses, 0, out, 0, legHorses.length);
        return legHorses.length;
    }

    public final int getGroupCount() {
        return groupCount;
    }

    /** Lines of ticket text for a group: one per leg. */
    public final int getRowCount(int group) {
        return horses[group].length;
    }

    public final int getGroupAmount(int group) {
        return amounts[group];
    }

    /** Number of combinations on the whole slip. */
    public final int getTicketCount() {
        return ticketCount;
    }

    public final int getUnits(int group) {
        return units[group];
    }

    public final int getType(int group) {
        return types[group];
    }

    /** Entry style as the payout code reads it: 0 straight, 8 box, 16 wheel. */
    public final int getVariant(int group) {
        switch (modes[group]) {
            case 1:
                return 16;
            case 2:
                return 8;
            default:
                return 0;
        }
    }

    /** The wheel mode the bet was placed with: 0 straight, 1 wheel, 2 box. */
    public final int getBetSelection(int group) {
        return modes[group];
    }

    /** Appends one line of a group's ticket text. */
    public final void appendRow(TextBuffer buffer, int group, int line) {
        int[] legHorses = horses[group][line];
        appendTicketLine(buffer, units[group], types[group], modes[group], legHorses.length, legHorses, line == 0);
    }

    /**
     * Appends the name of a bet: the long names from the betting menu, or the short ones of the
     * ticket.
     */
    public static void describe(TextBuffer buffer, int wheelMode, int betType, boolean longNames) {
        if (longNames) {
            buffer.append(Messages.dialogStrings[9 + betType]);
            if (betType >= 3 && wheelMode != 0) {
                buffer.append(' ');
                // the menu lists the styles as straight, box, wheel
                buffer.append(Messages.dialogStrings[(wheelMode == 1) ? 17 : 16]);
            }
        } else {
            buffer.append(Messages.unitStrings[1 + betType]);
            if (wheelMode != 0) {
                buffer.append(' ');
                buffer.append(Messages.unitStrings[6 + wheelMode]);
            }
        }
    }

    /**
     * Appends one line of ticket text: on the first line the stake and the bet's short name, then
     * the horses of one leg ("-" between the horses of a straight exotic, which are in order).
     */
    public static void appendTicketLine(TextBuffer buffer, int unitStake, int betType, int wheelMode, int count,
                                        int[] legHorses, boolean first) {
        if (first) {
            buffer.append('$');
            buffer.append(unitStake);
            buffer.append(' ');
            describe(buffer, wheelMode, betType, false);
            buffer.append(' ');
        } else {
            buffer.append("    ");
        }

        char separator = (wheelMode == 0 && betType >= 3) ? '-' : ',';
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(legHorses[i] + 1);
        }
    }

    /** Writes every group; load() reads them back in the same order. */
    public final boolean save(DataStream stream) {
        stream.writeIntLittleEndian(groupCount);
        for (int g = 0; g < groupCount; g++) {
            stream.writeByte((byte) types[g]);
            stream.writeByte((byte) modes[g]);
            stream.writeIntLittleEndian(units[g]);
            stream.writeIntLittleEndian(amounts[g]);
            stream.writeIntLittleEndian(combinations[g]);
            stream.writeByte((byte) horses[g].length);
            for (int leg = 0; leg < horses[g].length; leg++) {
                stream.writeByte((byte) horses[g][leg].length);
                for (int i = 0; i < horses[g][leg].length; i++) {
                    stream.writeByte((byte) horses[g][leg][i]);
                }
            }
        }
        return stream.error == null;
    }

    /** Replaces the slip with the groups save() wrote. */
    public final boolean load(DataStream stream) {
        release();
        int count = stream.readIntLittleEndian();
        grow(count + 8);
        for (int g = 0; g < count; g++) {
            types[g] = stream.readByte();
            modes[g] = stream.readByte();
            units[g] = stream.readIntLittleEndian();
            amounts[g] = stream.readIntLittleEndian();
            combinations[g] = stream.readIntLittleEndian();
            horses[g] = new int[stream.readByte()][];
            for (int leg = 0; leg < horses[g].length; leg++) {
                horses[g][leg] = new int[stream.readByte()];
                for (int i = 0; i < horses[g][leg].length; i++) {
                    horses[g][leg][i] = stream.readByte();
                }
            }
            ticketCount += combinations[g];
            totalCost += amounts[g];
            groupCount++;
        }
        return stream.error == null;
    }

    /** Empties the slip. */
    public final void release() {
        groupCount = 0;
        ticketCount = 0;
        totalCost = 0;
        types = null;
        modes = null;
        units = null;
        amounts = null;
        combinations = null;
        horses = null;
    }
}
