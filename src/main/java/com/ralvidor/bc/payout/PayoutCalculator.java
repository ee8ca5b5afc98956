/*
 * Builds odds for a race field and turns those odds into bet returns, using integer arithmetic
 * throughout, with money held in hundredths ("cents") until a final division by 100. generateDraw
 * ranks horses by a base score with random bonuses and deals fractional odds from the
 * groupTemplates tiers down that ranking. It redraws until the field's summed implied chance lies
 * between 115 and 135. Every payout method builds on calculateSingleWin, which prices a
 * single-horse bet from one odds pair; two-, three- and four-horse bets multiply those single
 * prices for a 2-unit stake and then scale by the wager. Totals for a whole bet pass through
 * capPayout, whose ceiling depends on RaceSession and on the PayoutTable entry for the current
 * date.
 */
package com.ralvidor.bc.payout;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.util.IntList;
import com.ralvidor.lang.Messages;

/**
 * Generates race odds and calculates bet payouts.
 */
public final class PayoutCalculator {

    /**
     * Odds groups, stored as numerator/denominator pairs, assigned from the favourites down.
     */
    private static final int[][] groupTemplates = {
            new int[]{2, 5, 3, 5, 4, 5, 1, 1, 6, 5},
            new int[]{7, 5, 3, 2, 9, 5, 2, 1, 5, 2},
            new int[]{3, 1, 7, 2, 4, 1, 9, 2},
            new int[]{5, 1, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1, 12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1},
            new int[]{20, 1, 30, 1, 40, 1, 50, 1, 60, 1, 70, 1, 80, 1}};

    /**
     * Generates the odds for each horse in the given race, as numerator/denominator pairs.  Horses are ranked by
     * a randomly adjusted base value and the odds groups are handed out from the best ranked horse down.
     */
    public static int[][] generateDraw(Race race) {
        // The helper list is cleared and refilled for each odds group, so any earlier contents are
        // discarded while a draw runs.
        IntList helper = GameProgress.helper;
        // One numerator/denominator pair per horse, indexed by the horse's position in
        // race.horseIds, not by its ranking.
        int[][] raceOdds = new int[race.horseCount][2];
        int[] bases = new int[race.horseCount];
        // Holds field positions; after the sort below, order[0] is the position with the highest
        // base.
        int[] order = new int[race.horseCount];
        // we generate a couple random booleans to determine which horses get extra bonus (by random chance)
        int coldStreakRate = 30;
        int bonusListRate = 20;
        int containsCentaurRate = 25;
        // Each flag is rolled once per draw and then applies to the whole field, so either every
        // horse is checked for that bonus or none is.
        boolean hasColdStreak = (BreedersCupUtils.randomInRange(0, 100) <= coldStreakRate ? true : false);
        boolean hasBonusList = (BreedersCupUtils.randomInRange(0, 100) <= bonusListRate ? true : false);
        boolean hasContainsCentaur = (BreedersCupUtils.randomInRange(0, 100) <= containsCentaurRate ? true : false);

        // this section computes a base value for each horse
        for (int i = 0; i < bases.length; i++) {
            int index = race.horseIds[i];
            int base = HorseData.baseOf(index);
            bases[i] = HorseData.calcValue(base, 5);
            // bonuses from the horse's totals
            bases[i] += HorseData.getTotal(race.horseIds[i], 1) * 300;
            // Together with the lines around it, each count of total 1 is worth 300, of total 2
            // worth 100 and of total 3 worth 50; counts of 2, 1 and 0 add 700.
            bases[i] += HorseData.getTotal(race.horseIds[i], 2) * 100;
            bases[i] += HorseData.getTotal(race.horseIds[i], 3) * 50;

            // bonuses based on criteria
            if (hasColdStreak) {
                // Only stat values 0, 1 and 2 earn a bonus (200, 50 and 100); any other value
                // leaves the base unchanged.
                switch (HorseData.getStat(base, 1)) {
                    case 0:
                        bases[i] += 200;
                        break;
                    case 1:
                        bases[i] += 50;
                        break;
                    case 2:
                        bases[i] += 100;
                        break;
                    default:
                        break;
                }
            }
            if (hasContainsCentaur) {
                // Stat 6 selects an 11-character slot in Messages.loadedText running from stat*11
                // to stat*11+11, so the text must be long enough for every stat value used.
                int index1 = HorseData.getStat(base, 6) * 11;
                String centaur = Messages.loadedText.substring(index1, index1 + 11);
                // The slot is lower-cased before matching, so any capitalisation of the word earns
                // the 500 bonus.
                if (Messages.containsText(centaur.toLowerCase(), "centaur")) {
                    bases[i] += 500;
                }
                // Blanks are trimmed before measuring, so a slot padded to 11 characters that
                // holds fewer than 6 real characters loses 100.
                if (centaur.trim().length() < 6) {
                    bases[i] -= 100;
                }
            }

            order[i] = i;
        }

        // the bonus list goes to at most one randomly chosen horse from the later part of the field
        for (int i = ((bases.length) - ((bases.length >> 2) * 3)); i < bases.length; i++) {
            if (hasBonusList) {
                if (hasBonusList && BreedersCupUtils.randomInRange(0, 100) < 50) {
                    bases[i] += 300;
                    hasBonusList = false;
                }
            }
        }

        // this is a bubble sort
        for (int i = 0; i < bases.length - 1; i++) {
            // Last i elements are already in place
            for (int j = 0; j < bases.length - i - 1; j++)
                if (bases[order[j + 1]] > bases[order[j]]) {
                    // Indices are swapped rather than bases, so each base stays tied to its horse;
                    // the strict comparison leaves equal bases in their original field order.
                    int temp = order[j + 1];
                    order[j + 1] = order[j];
                    order[j] = temp;
                }

        }
        // Bounds on the field's summed implied chance in whole percent; odds are redrawn until the
        // sum lands inside them.
        int lowerBounds = 115;
        int upperBounds = 135;

        int[] ranges = new int[5];
        // Starting at 0 puts the total below lowerBounds, so the loop body always runs at least
        // once.
        int totalChance = 0;
        int range;

        // odds are drawn again until the total chance of the field falls within the bounds
        while (totalChance < lowerBounds || totalChance > upperBounds) {
            // Each pass reassigns odds to every ranking from position 0, so a rejected draw leaves
            // nothing behind in raceOdds.
            totalChance = 0;
            range = 0;

            // section determines how many horses are holding which odds
            ranges[0] = BreedersCupUtils.randomInRange(0, 1);
            // Either the top horse alone takes group 0, or, when the roll is 0, groups 1 and 2
            // take one horse each; for 10 horses with roll 0 and ranges[4] of 2 the sizes are 0,
            // 1, 1, 6, 2.
            if (ranges[0] == 0) {
                ranges[1] = 1;
                ranges[2] = 1;
            } else {
                ranges[1] = 0;
                ranges[2] = 0;
            }
            ranges[4] = BreedersCupUtils.randomInRange(2, 3);
            // Group 3 takes whatever the other four groups leave, so it is the only size that
            // grows with the field.
            ranges[3] = order.length - (ranges[0] + ranges[1] + ranges[2] + ranges[4]);

            // turn the group sizes into cumulative end positions in the ranking
            ranges[1] = ranges[0] + ranges[1];
            // Continuing the 10-horse example, sizes 0, 1, 1, 6, 2 become end positions 0, 1, 2,
            // 8, 10: ranking 0 gets group 1, ranking 1 group 2, rankings 2 to 7 group 3 and
            // rankings 8 and 9 group 4. The last end position always equals the field size.
            ranges[2] = ranges[1] + ranges[2];
            ranges[3] = ranges[2] + ranges[3];
            ranges[4] = ranges[3] + ranges[4];
            for (int i = 0; i < ranges.length; i++) {
                // Reloading the template per group means odds within a group are not repeated
                // until its pairs run out.
                helper.clear();
                helper.addAll(groupTemplates[i]);
                // range is not reset between groups, so each group continues from the ranking
                // where the previous group stopped.
                for (; range < ranges[i]; range++) {
                    int index;
                    if (i == 4) {
                        // Group 4 picks its pair through randomWeightedInt instead of
                        // randomInRange; shifting the pair number left by one gives the
                        // numerator's offset.
                        index = BreedersCupUtils.randomWeightedInt(0, (helper.size - 2) >>> 1, false) << 1;
                    } else {
                        // (size-2)>>>1 is the last pair number; a full group 0 template of 10
                        // values gives pairs 0 to 4, that is offsets 0, 2, 4, 6 and 8.
                        index = BreedersCupUtils.randomInRange(0, (helper.size - 2) >>> 1) << 1;
                    }

                    raceOdds[order[range]][0] = helper.get(index);
                    raceOdds[order[range]][1] = helper.get(index + 1);

                    // The denominator is removed first so the numerator is still at index
                    // afterwards; the reverse order would shift the denominator into index and
                    // remove the next pair's numerator instead.
                    helper.removeAt(index + 1);
                    helper.removeAt(index);

                    // refill the group when it runs out
                    if (helper.size == 0) {
                        // A group with more horses than template pairs, such as more than 14
                        // horses in group 3, starts over from the full template.
                        helper.clear();
                        helper.addAll(groupTemplates[i]);
                    }
                }
            }

            // sums the chance of every horse in the field
            for (int i = 0; i < raceOdds.length; i++) {
                // In 16.16 fixed point this is 100/(odds+1) truncated, the implied chance in whole
                // percent; 2/5 gives 6553600/(26214+65536) = 71 and 5/1 gives 6553600/393216 = 16.
                totalChance += 6553600 / (((raceOdds[order[i]][0] << 16) / raceOdds[order[i]][1]) + 65536);
            }
        }
        // Pairs stay in field order, matching the horse positions that the payout methods take
        // from finish orders and selections.
        return raceOdds;
    }

    /**
     * Returns the standard payouts for the race's finish order, or null if the race has no finish order.
     */
    public static long[] calculatePayouts(Race race, int[][] raceOdds) {

        int[] results = race.finishOrder;
        // A race without a finish order yields null rather than an array, so callers must check
        // before reading it.
        if (results == null) {
            return null;
        }
        return calculateHandPayouts(raceOdds, results);
    }

    /**
     * Calculates the capped payout of a single bet of the given type and amount for the given finish order.
     */
    public static long calculatePayout(int[][] odds, int[] results, int betType, int bet) {
        long payout = 0;
        // The wager in cents; it scales the multi-horse bets, whose prices are first worked out
        // for a 2-unit stake.
        long workingAmount = toCents(bet);
        switch (betType) {
            case 0:
            case 1:
            case 2:
                // Types 0 to 2 price the winner, results[0], with the wager itself as the stake,
                // so the result already reflects the bet size.
                payout = calculateSingleWin(results[0], toCents(bet), odds, betType);
                break;
            case 3:
                // Winner's win price times runner-up's place price, divided by 100 and halved,
                // then multiplied by the wager; prices 1200 and 300 give 1800, and a bet of 2
                // gives 3600 cents before conversion.
                payout = multiplyPercent(workingAmount, multiplyPercent(calculateSingleWin(results[0], toCents(2), odds, 0), calculateSingleWin(results[1], toCents(2), odds, 1)) >> 1);
                break;
            case 4:
            case 5:
                // The three-horse price multiplies win, place and show prices and divides by 10000
                // before halving; 1200, 300 and 300 give 10800, then 5400.
                payout = multiplyPercent(workingAmount, multiplyThree(calculateSingleWin(results[0], toCents(2), odds, 0), calculateSingleWin(results[1], toCents(2), odds, 1), calculateSingleWin(results[2], toCents(2), odds, 2)) >> 1);
                if (betType == 5) {
                    // The fourth-place horse's numerator is taken in cents and halved for x/2
                    // odds, so 9/2 counts as 450. Up to 1000 the price is multiplied by 5, above
                    // it by 10; for the odds in groupTemplates this is the same split isHighValue
                    // makes.
                    long attempt = toCents(odds[results[3]][0]);
                    if (odds[results[3]][1] == 2) {
                        attempt = (attempt >> 1);
                    }
                    if (attempt <= toCents(10)) {
                        // multiplyPercent with 500 is a plain multiplication by 5.
                        payout = multiplyPercent(payout, toCents(5));
                    } else {
                        payout = multiplyPercent(payout, toCents(10));
                    }
                }
                break;
        }
        // The payout is converted to whole units before capping, so the cap is compared in units.
        long toAdd = capPayout(PayoutCalculator.toUnits(payout));
        return toAdd;

    }

    /**
     * Returns the smaller of the payout and the cap
     */
    private static long capPayout(long payout) {
        // Once the session is complete, a fixed ceiling of 99999999 applies; otherwise the ceiling
        // comes from the date-dependent table.
        if (RaceSession.isComplete()) {
            if (99999999L < payout) {
                return 99999999L;
            }
            return payout;
        }

        // otherwise the cap comes from the payout table for the current date
        int payoutIndex = PayoutTable.getValue(GameProgress.getInstance().dateKey, 1) - 1;
        if (payout < PayoutTable.payouts[payoutIndex]) {
            return payout;
        }

        return PayoutTable.payouts[payoutIndex];
    }

    /**
     * returns the payout count.
     *
     * @return number of payouts.
     */
    public static int getPayoutCount() {
        return (2);
    }

    /**
     * Simple method that determines payout amounts.
     */
    private static long[] calculateHandPayouts(int[][] odds, int[] results) {
        // Entries 0 to 5 are single-horse prices for a 2-unit stake: the winner at types 0, 1 and
        // 2, the runner-up at types 1 and 2, and the third-place horse at type 2. Entries 6 to 8
        // are the two-, three- and four-horse combinations.
        long[] payouts = new long[9];
        payouts[0] = calculateSingleWin(results[0], toCents(2), odds, 0);
        payouts[1] = calculateSingleWin(results[0], toCents(2), odds, 1);
        payouts[2] = calculateSingleWin(results[0], toCents(2), odds, 2);
        payouts[3] = calculateSingleWin(results[1], toCents(2), odds, 1);
        payouts[4] = calculateSingleWin(results[1], toCents(2), odds, 2);
        payouts[5] = calculateSingleWin(results[2], toCents(2), odds, 2);
        payouts[6] = multiplyPercent(calculateSingleWin(results[0], toCents(2), odds, 0), calculateSingleWin(results[1], toCents(2), odds, 1)) >> 1;
        payouts[7] = multiplyThree(calculateSingleWin(results[0], toCents(2), odds, 0), calculateSingleWin(results[1], toCents(2), odds, 1), calculateSingleWin(results[2], toCents(2), odds, 2)) >> 1;
        // Applies the same fourth-place multiplier rule as calculatePayout's type 5 to the
        // three-horse price in entry 7.
        long attempt = toCents(odds[results[3]][0]);
        if (odds[results[3]][1] == 2) {
            attempt = (attempt >> 1);
        }
        if (attempt <= toCents(10)) {
            payouts[8] = multiplyPercent(payouts[7], toCents(5));
        } else {
            payouts[8] = multiplyPercent(payouts[7], toCents(10));
        }

        long[] out = new long[9];
        for (int i = 0; i < payouts.length; i++) {
            // Multiplying by 10000/100 and dividing by 100 leaves the value unchanged, so out
            // keeps cents for a 2-unit stake.
            out[i] = toUnits(multiplyPercent(toCents(100), payouts[i]));
            // Values below 210 are raised to 210; the others lose their last digit, so 1237
            // becomes 1230 and 1230 stays as it is.
            if (out[i] < 210) {
                out[i] = 210;
            } else if (out[i] % 10 != 0) {
                out[i] = (((out[i] / 100) * 100) + ((out[i] % 100) / 10) * 10);
            }
        }

        return out;
    }

    /**
     * Simple method which checks for a payout on a bet breakdown within breakdown.
     */
    public static long[] calculateBreakdownPayouts(HandDescriptor handInfo, int[][] odds, int[] results) {
        // One 14-slot buffer receives each row's selection; every fillHorses call overwrites it,
        // so a row must finish with it before the next call.
        int[] order = new int[14];
        int length = handInfo.getGroupCount();
        long directPayoutTotal = 0;
        // One slot per bet row, plus a final slot for the capped total of all rows.
        long[] rowPayouts = new long[length + 1];

        for (int i = 0; i < length; i++) {
            // The row's stake in cents; single-horse rows use it directly as the stake, while
            // multi-horse rows scale a 2-unit price by it.
            long units = toCents(handInfo.getUnits(i));
            int betType = handInfo.getType(i);
            // Variant 0 needs the selection in exact finishing order, 8 accepts the selected
            // horses in any order, and 16 takes a separate horse list for each finishing position.
            int backing = handInfo.getVariant(i);
            switch (betType) {
                case 0:
                    int index = handInfo.fillHorses(i, 0, order);
                    for (int j = 0; j < index; j++) {
                        if (order[j] == results[0]) {
                            // Each selected horse that won adds its own return, so a horse listed
                            // twice in the selection is counted twice.
                            rowPayouts[i] += calculateSingleWin(order[j], units, odds, betType);
                        }
                    }
                    directPayoutTotal += rowPayouts[i];
                    break;
                case 1:
                    index = handInfo.fillHorses(i, 0, order);
                    for (int j = 0; j < index; j++) {
                        // Any selected horse finishing first or second is paid at the type 1 rate.
                        if (order[j] == results[0] || order[j] == results[1]) {
                            rowPayouts[i] += calculateSingleWin(order[j], units, odds, betType);
                        }
                    }
                    directPayoutTotal += rowPayouts[i];
                    break;
                case 2:
                    index = handInfo.fillHorses(i, 0, order);
                    for (int j = 0; j < index; j++) {
                        if (order[j] == results[0] || order[j] == results[1] || order[j] == results[2]) {
                            rowPayouts[i] += calculateSingleWin(order[j], units, odds, betType);
                        }
                    }
                    directPayoutTotal += rowPayouts[i];
                    break;
                case 3:
                    switch (backing) {
                        case 0:
                            // The count from fillHorses is not needed here, because only the first
                            // two slots are compared with the top two finishers.
                            handInfo.fillHorses(i, 0, order);
                            if (order[0] == results[0] && order[1] == results[1]) {
                                rowPayouts[i] = multiplyPercent(units, multiplyPercent(calculateSingleWin(order[0], toCents(2), odds, 0), calculateSingleWin(order[1], toCents(2), odds, 1)) >> 1);
                                directPayoutTotal += rowPayouts[i];
                            }
                            break;
                        case 8:
                            index = handInfo.fillHorses(i, 0, order);
                            // -1 marks a finishing position not yet covered by the selection; both
                            // positions must be found before the row pays.
                            int horseOne = -1, horseTwo = -1;
                            for (int j = 0; j < index; j++) {
                                if (order[j] == results[0]) {
                                    horseOne = order[j];
                                } else if (order[j] == results[1]) {
                                    horseTwo = order[j];
                                }

                            }
                            if (horseOne != -1 && horseTwo != -1) {
                                rowPayouts[i] = multiplyPercent(units, multiplyPercent(calculateSingleWin(horseOne, toCents(2), odds, 0), calculateSingleWin(horseTwo, toCents(2), odds, 1)) >> 1);
                                directPayoutTotal += rowPayouts[i];
                            }
                            break;
                        case 16:
                            // 2 is the number of finishing positions the per-position lists must
                            // cover.
                            rowPayouts[i] = calculateSubsetPayout(units, i, handInfo, 2, odds, order, results);
                            directPayoutTotal += rowPayouts[i];
                            break;
                    }
                    break;
                case 4:
                    switch (backing) {
                        case 0:
                            handInfo.fillHorses(i, 0, order);
                            if (order[0] == results[0] && order[1] == results[1] && order[2] == results[2]) {
                                rowPayouts[i] = multiplyPercent(units, multiplyThree(calculateSingleWin(order[0], toCents(2), odds, 0), calculateSingleWin(order[1], toCents(2), odds, 1), calculateSingleWin(order[2], toCents(2), odds, 2)) >> 1);
                                directPayoutTotal += rowPayouts[i];
                            }
                            break;
                        case 8:
                            index = handInfo.fillHorses(i, 0, order);
                            int[] horses = new int[3];
                            horses[0] = -1;
                            horses[1] = -1;
                            horses[2] = -1;
                            for (int j = 0; j < index; j++) {
                                if (order[j] == results[0]) {
                                    horses[0] = order[j];
                                } else if (order[j] == results[1]) {
                                    horses[1] = order[j];
                                } else if (order[j] == results[2]) {
                                    horses[2] = order[j];
                                }

                            }
                            if (horses[0] != -1 && horses[1] != -1 && horses[2] != -1) {
                                rowPayouts[i] = multiplyPercent(units, multiplyThree(calculateSingleWin(horses[0], toCents(2), odds, 0), calculateSingleWin(horses[1], toCents(2), odds, 1), calculateSingleWin(horses[2], toCents(2), odds, 2)) >> 1);
                                directPayoutTotal += rowPayouts[i];
                            }
                            break;
                        case 16:
                            rowPayouts[i] = calculateSubsetPayout(units, i, handInfo, 3, odds, order, results);
                            directPayoutTotal += rowPayouts[i];
                            break;
                    }
                    break;
                case 5:
                    switch (backing) {
                        case 0:
                            handInfo.fillHorses(i, 0, order);
                            if (order[0] == results[0] && order[1] == results[1] && order[2] == results[2] && order[3] == results[3]) {
                                rowPayouts[i] = multiplyThree(calculateSingleWin(order[0], toCents(2), odds, 0), calculateSingleWin(order[1], toCents(2), odds, 1), calculateSingleWin(order[2], toCents(2), odds, 2)) >> 1;
                                // isHighValue chooses the 10 or 5 multiplier from the fourth-place
                                // horse's odds.
                                rowPayouts[i] = multiplyPercent(rowPayouts[i], toCents(isHighValue(order[3], odds) ? 10 : 5));
                                // Here the stake is applied last, after the multiplier, while the
                                // any-order form below applies the multiplier inside; each step
                                // truncates separately.
                                rowPayouts[i] = multiplyPercent(rowPayouts[i], units);
                                directPayoutTotal += rowPayouts[i];
                            }
                            break;
                        case 8:
                            index = handInfo.fillHorses(i, 0, order);
                            int[] firstBox = new int[4];
                            firstBox[0] = -1;
                            firstBox[1] = -1;
                            firstBox[2] = -1;
                            firstBox[3] = -1;
                            for (int j = 0; j < index; j++) {
                                if (order[j] == results[0]) {
                                    firstBox[0] = order[j];
                                } else if (order[j] == results[1]) {
                                    firstBox[1] = order[j];
                                } else if (order[j] == results[2]) {
                                    firstBox[2] = order[j];
                                } else if (order[j] == results[3]) {
                                    firstBox[3] = order[j];
                                }

                            }
                            if (firstBox[0] != -1 && firstBox[1] != -1 && firstBox[2] != -1 && firstBox[3] != -1) {
                                long firstAmount = calculateSingleWin(firstBox[0], toCents(2), odds, 0);
                                long secondAmount = calculateSingleWin(firstBox[1], toCents(2), odds, 1);
                                long thirdAmount = calculateSingleWin(firstBox[2], toCents(2), odds, 2);
                                rowPayouts[i] = multiplyPercent(units, multiplyPercent(toCents(isHighValue(firstBox[3], odds) ? 10 : 5), multiplyThree(firstAmount, secondAmount, thirdAmount) >> 1));
                                directPayoutTotal += rowPayouts[i];
                            }
                            break;
                        case 16:
                            rowPayouts[i] = calculateSubsetPayout(units, i, handInfo, 4, odds, order, results);
                            directPayoutTotal += rowPayouts[i];
                            break;
                    }
                    break;
            }
        }

        // The total is converted from the summed cents, so fractions from different rows add up
        // before truncation, while rows are truncated one by one below.
        directPayoutTotal = PayoutCalculator.toUnits(directPayoutTotal);
        for (int s = 0; s < rowPayouts.length - 1; s++) {
            rowPayouts[s] = toUnits(rowPayouts[s]);
        }
        // Only the total is capped; individual row values are left uncapped.
        rowPayouts[rowPayouts.length - 1] = capPayout(directPayoutTotal);

        return rowPayouts;
    }

    /**
     * For each of the first winContributionLines finishing positions, the finisher must appear in
     * that position's list. Positions 0 to 2 take its win, place or show price, and position 3
     * takes the 5 or 10 multiplier.
     */
    private final static long calculateSubsetPayout(long units, int index, HandDescriptor handInfo, int winContributionLines, int[][] odds, int[] order, int[] results) {
        // Slots left at 0 by an early break make the product, and so the returned payout, 0
        // whenever a finisher is missing from its list.
        long[] pl = new long[winContributionLines];
        for (int i = 0; i < winContributionLines; i++) {
            int index2 = handInfo.fillHorses(index, i, order);
            int retained = -1;
            for (int j = 0; j < index2; j++) {
                if (results[i] == order[j]) {
                    retained = j;
                    break;
                }
            }
            if (retained == -1) {
                break;
            }
            switch (i) {
                case 0:
                    pl[i] = calculateSingleWin(order[retained], toCents(2), odds, 0);
                    break;
                case 1:
                    pl[i] = calculateSingleWin(order[retained], toCents(2), odds, 1);
                    break;
                case 2:
                    pl[i] = calculateSingleWin(order[retained], toCents(2), odds, 2);
                    break;
                case 3:
                    pl[i] = toCents(isHighValue(order[retained], odds) ? 10 : 5);
                    break;
            }
        }
        switch (winContributionLines) {
            case 2:
                return multiplyPercent(units, multiplyPercent(pl[0], pl[1]) >> 1);
            case 3:
                return multiplyPercent(units, multiplyThree(pl[0], pl[1], pl[2]) >> 1);
            case 4:
                return multiplyPercent(units, multiplyPercent(multiplyThree(pl[0], pl[1], pl[2]) >> 1, pl[3]));
            default:
                // Only counts 2, 3 and 4 are priced; any other count returns -1.
                return -1;
        }
    }

    /**
     * converts a value to cents.
     *
     * @param unit the value to be converted to cents.
     * @return the value in cents.
     */
    private static long toCents(int unit) {
        // The long literal widens the value before multiplying, so large int inputs do not
        // overflow int.
        return (unit * 100L);
    }

    /**
     * determines if the given horse is a high value horse in terms of odds.
     *
     * @param horseIndex the horse in question.
     * @param odds       the odds structure containing all horses.
     * @return true if the horse is high-value, else false.
     */
    private final static boolean isHighValue(int horseIndex, int[][] odds) {
        // True for odds above 10 to 1 written over 1 or 2; 11/1 and 21/2 qualify, while 10/1 and
        // 9/2 do not, and any other denominator returns false.
        if (odds[horseIndex][1] == 1 && odds[horseIndex][0] > 10) {
            return true;
        }
        if (odds[horseIndex][1] == 2 && odds[horseIndex][0] > 20) {
            return true;
        }
        return false;
    }

    /**
     * returns the multiplied value of the percent for the given amount.
     *
     * @param amount  the amount for which a percent is being calculated.
     * @param percent the percent representation (0 - 100).
     * @return the value of the percent of the amount times the amount.
     */
    private static long multiplyPercent(long amount, long percent) {
        // Integer division truncates, so 250 and 333 give 832.
        return ((amount * percent) / 100);
    }

    /**
     * returns the product of the three values in percent.
     *
     * @param unit1 first value.
     * @param unit2 second value.
     * @param unit3 third value.
     * @return the value of the product of the three integers in terms of percent.
     */
    private static long multiplyThree(long unit1, long unit2, long unit3) {
        // Dividing twice by 100 keeps the product in cents; 1200, 300 and 300 give 10800.
        return (((unit1 * unit2 * unit3) / 100) / 100);
    }

    /**
     * converts cents to dollars.
     *
     * @param cents the value in cents.
     * @return the value in unit dollars.
     */
    private static long toUnits(long cents) {
        // Truncates, so 1299 cents becomes 12.
        return (cents / 100);
    }

    /**
     * Calculates the return of a single-horse bet of the given amount from the horse's odds.
     */
    private final static long calculateSingleWin(int horseIndex, long units, int[][] odds, int betType) {

        // (num+den)*100/den is 100 times (odds+1), the return per unit staked in cents; 2/5 gives
        // 700/5 = 140, and 5/1 gives 600.
        long convertedValue = toCents(odds[horseIndex][0] + odds[horseIndex][1]);

        long retval = (convertedValue / odds[horseIndex][1]);
        // Scales by the stake in cents over 100; with a stake of 200, 2/5 gives 280 and 5/1 gives
        // 1200.
        retval = multiplyPercent(retval, units);

        switch (betType) {
            // for bet types that have multiple winners
            case 1:
                // Type 1 halves and type 2 quarters the full return, so 1200 becomes 600 or 300.
                retval = (retval >> 1);
                break;
            case 2:
                retval = (retval >> 2);
                break;
        }
        // For a stake of 200 the floor is 210, and the rounded-up minimum that is paid is 300.
        long minimum = units + (units / 20);
        if (minimum % 100 > 0) {
            minimum = minimum - minimum % 100 + 100;
        }

        // minimum return is wager +5%, rounded up to a whole unit
        if (retval < units + (units / 20)) {
            return minimum;
        }

        return retval;
    }

}
