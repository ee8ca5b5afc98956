/*
 * Holds every horse as a fixed 43-byte record in one byte array and derives ratings, race values
 * and display text from it. A record has eight header bytes (byte 0 compared as sex, bytes 1 and 3
 * small random values, byte 2 a weight, a little-endian short HorseTable index at 4 and a short id
 * at 6). Five 7-byte age records follow from offset 8, and the first byte of each holds its own
 * position. Callers pass meta indexes, which are either a record start or an age-record offset,
 * and baseOf maps an age-record offset back to its start. createData builds records, load
 * randomises them in place, and the selection methods return age-record offsets while marking
 * picked horses in flag bit 0.
 */
package com.ralvidor.bc.payout;

import com.ralvidor.breederscup.Layout;
import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.util.IntList;
import com.ralvidor.lang.Messages;
import com.ralvidor.util.TextBuffer;

public final class HorseData
{
	/**
	 * Records of 43 bytes each; set by load and swapped out for a moment by createData.
	 */
	private static byte[] data;
	public static int horseCount;
	// Two flag bits per horse, four horses per byte
	private static byte[] flags;
	/**
	 * Shared output buffer for describe; its text is copied out by toString before describe
	 * returns.
	 */
	private static TextBuffer textBuffer = new TextBuffer(256);
	/**
	 * Takes data_ as the working array and randomises ids, bytes 1 and 3 and weights in place; the
	 * new flags array then starts with every flag cleared.
	 */
	public static void load(byte[] data_, int horseCount_)
	{
		data = data_;
		horseCount = horseCount_;

		assignIds();
		assignSpeeds();
		assignTraits();
		assignWeights();

		flags = new byte[2 * horseCount >>> 2];

		// Checks that each age record's first byte equals its position 0 to 4, which baseOf relies
		// on; a mismatch is only reported.
		for(int i = 0; i < horseCount; ++i)
		{
			for(int j = 0; j < 5; ++j)
			{
				if(j != data[i * 43 + 8 + j * 7 + 0])
				{
					System.err.println("Horse #" + i + " has invalid years value at age record #" + j);
				}
			}
		}
	}
	/**
	 * Fields 0 to 3 are single signed bytes, fields 4 to 7 are little-endian shorts at metaIndex +
	 * statIndex, and 8 or more give 0; so field 4 is the HorseTable index and field 6 the id.
	 */
	public static int getStat(int metaIndex, int statIndex)
	{
		final int globalIndex = metaIndex + statIndex;
		if(statIndex < 4)
		{
			return data[globalIndex];
		}
		
		if(statIndex >= 8)
		{
			return 0;
		}
		
		return GameDataLoader.readShort(data, globalIndex);
	}
	/**
	 * Age-record variant: fields 0 to 4 are bytes and 5 or more a short, matching the 7-byte age
	 * record.
	 */
	private static int readStat(int metaIndex, int statIndex)
	{
		if(statIndex < 5)
		{
			return data[metaIndex + statIndex];

		}
		
		return GameDataLoader.readShort(data, metaIndex + statIndex);
	}

	/**
	 * Example: HorseTable columns 3 and 0 summing to 100 with weight 30 give 170; at the preferred
	 * track that becomes 187, and 187 * 13000 / 250 = 9724. Two or more tracks away, each step of
	 * distance costs one percent, so preference 5 on track 2 gives 97%.
	 */
	public static final int calcValue(int metaIndex, int trackIndex)
	{
		final int stat = getStat(metaIndex, 4);
		int value = HorseTable.getValue(stat, 3);
		value += HorseTable.getValue(stat, 0);
		value += 100 - data[metaIndex + 2];
		final int preferenceTrack = HorseTable.getValue(stat, 5);

		if (preferenceTrack == trackIndex)
		{
			value = (value * 110) / 100;
		}
		else if(preferenceTrack == trackIndex + 1 || preferenceTrack == trackIndex - 1)
		{
			value = (value * 105) / 100;
		}
		else
		{
			int penalty = trackIndex - preferenceTrack;
			if(penalty < 0)
			{
				penalty = 100 + penalty;
			}
			else
			{
				penalty = 100 - penalty;
			}
			value = (value * penalty) / 100;
		}
		return (value * 13000) / 250;
	}
	
	/**
	 * Experience is HorseTable column 2 minus 25, kept within 0 to 50, and half of it is added to
	 * 5% of calcValue, which is computed with surfaceIndex as the track; column 2 of 90 adds 25.
	 */
	public static int calcBonus(int metaIndex, int trackIndex, int surfaceIndex)
	{
		int experience = HorseTable.getValue(getStat(metaIndex, 4),2);
		if(experience > 25)
		{
			experience -= 25;
			if (experience > 50)
			{
				experience = 50;
			}
		}
		else
		{
			experience = 0;
		}
		
		return calcValue(metaIndex, surfaceIndex) * 5 / 100 + (experience >> 1);
	}
	
	/**
	 * Experience up to 25 gives 50, and above that each point adds two, so 40 gives 80; there is
	 * no upper cap.
	 */
	public static int getRating(int metaIndex)
	{
		int experience = HorseTable.getValue(getStat(metaIndex, 4),2);
		if (experience < 25)
		{
			experience = 0;
		}
		else
		{
			experience -= 25;
		}
		return 50 + (experience << 1);
	}
	
	/**
	 * Sums the field over every earlier age record of the same horse, then adds this record's own
	 * value.
	 */
	public static int getTotal(int metaIndex, int statIndex)
	{
		int value = 0;
		if ((statIndex == 1 || statIndex == 4) && RaceSession.isComplete())
		{
			value = 1;
		}
		
		final int baseIndex = baseOf(metaIndex);

		for(int i = 0, recordIndex = baseIndex + 8; i < data[metaIndex]; ++i, recordIndex += 7)
		{
			value += readStat(recordIndex, statIndex);
		}
		
		int statValue = readStat(metaIndex, statIndex);
		
		// While the session runs, the current value is scaled by the 41-step counter: value 3 at
		// counter 20 becomes 3 * 48 = 144, then 144 / 100 = 1. Any scaled value under 50, zero
		// included, becomes 1.
		if(!RaceSession.isComplete())
		{
			statValue *= (RaceSession.getCounter() * 100) / 41;
			
			if(statValue < 50)
			{
				statValue = 1;
			}
			else
			{
				statValue /= 100;
			}
		}
		
		return value + statValue;
	}
	
	/**
	 * Horse h = metaIndex / 43, so a record start or any of its age records both work; the flag is
	 * in byte h / 4 at bit (h % 4) * 2 + flagIndex, so horse 5 uses byte 1, bits 2 and 3.
	 */
	private static boolean hasFlag(int metaIndex, int flagIndex)
	{
		final int flagIndex_ = metaIndex / 43 >>> 2;
		final int flagValue = 1 << ((metaIndex / 43 & 0x3) << 1) + flagIndex;
	
		if((flags[flagIndex_] & flagValue) != 0)
		{
			return true;
		}
		return false;
	}

	public static void setFlag(int metaIndex, int flagIndex, boolean flagState)
	{
		// Returning when the bit already has the wanted value lets the add and subtract below act
		// as set and clear without carrying into the bits next to it.
		if(flagState == hasFlag(metaIndex, flagIndex))
		{
			return;
		}
		
		final int flagIndex_ = metaIndex / 43 >>> 2;
		final int flagValue = 1 << ((metaIndex / 43 & 0x3) << 1) + flagIndex;
		
		flags[flagIndex_] = (byte)(flagState ? flags[flagIndex_] + flagValue : flags[flagIndex_] - flagValue);
	}
	
	/**
	 * Deals each HorseTable entry to three horses drawn without replacement and writes its index
	 * as the short at offset 4; when horses run out it stops, and undrawn horses keep whatever
	 * those bytes held, which is zero in a fresh array.
	 */
	private static void assignStatIds(byte[] data, int horseCount)
	{
		IntList gIL = GameProgress.helper;
		gIL.clear();
		for (int i = 0; i < horseCount; ++i)
		{
			gIL.add(i);
		}

		for (int i = 0; i < HorseTable.horseCount; ++i)
		{
			for (int j = 0; j < 3; ++j)
			{
				if (gIL.isEmpty())
				{
					System.err.println("Some HorseStatistics remain unused. Horse.setStatIDs()");
					return;
				}

				GameDataLoader.writeShort(data, gIL.removeAt(BreedersCupUtils.randomInRange(0, gIL.size - 1)) * 43 + 4, (short) i);
			}
		}
	}
	
	/**
	 * Deals ids 0 to Messages.stringCount - 1 in rounds to randomly drawn horses until each has
	 * one; 10 horses and 4 strings give ids 0 to 3 twice and 0 to 1 once.
	 */
	private static void assignIds()
	{
		IntList gIL = GameProgress.helper;
		gIL.clear();
		for(int i = 0; i < horseCount; ++i)
		{
			gIL.add(i);
		}

		while (!gIL.isEmpty())
		{
			for (short i = 0; i < Messages.stringCount && !gIL.isEmpty(); ++i)
			{
				final int pickedIndex = BreedersCupUtils.randomInRange(0, gIL.size - 1);
				GameDataLoader.writeShort(data, gIL.removeAt(pickedIndex) * 43 + 6, i);
			}
		}
	}
	
	private static void assignWeights()
	{
		// Steps through the whole array record by record, so every stored record gets a weight of
		// 30 to 40 whatever horseCount is.
		for(int i = 0; i < data.length; i += 43)
		{
			data[i + 2] = (byte)BreedersCupUtils.randomBiasedInt(30, 40);
		}
	}
	
	private static void assignSpeeds()
	{
		for(int i = 0, offset = 0; i < horseCount; ++i, offset += 43)
		{
			data[offset + 1] = (byte)BreedersCupUtils.randomInRange(0, 3);
		}
	}
	
	private static void assignTraits()
	{
		for(int i = 0, offset = 0; i < horseCount; ++i, offset += 43)
		{
			data[offset + 3] = (byte)BreedersCupUtils.randomInRange(0, 2);
		}
	}

	/**
	 * Builds a new array of horseCount_ records and puts the previous static data back before
	 * returning, so the loaded set stays the current one.
	 */
	public static final byte[] createData(int horseCount_)
	{
		byte[] temp_data = data;
		
		byte[] data_ = new byte[horseCount_ * 43];
		data = data_;
		
		for(int i = 0, i_ = 0; i < horseCount_; ++i, i_ += 43)
		{
			// Byte 0 alternates 1, 0 by horse index; the weight stays 0 until load runs
			// assignWeights.
			data_[i_ + 0] = (byte)(i % 2 == 0 ? 1 : 0);
			data_[i_ + 1] = (byte)BreedersCupUtils.randomInRange(0, 3);
			data_[i_ + 2] = 0;
			data_[i_ + 3] = (byte)BreedersCupUtils.randomInRange(0, 2);
			GameDataLoader.writeShort(data_, i_ + 6, (short) i);
			// Age record j stores j in its first byte, zeros in fields 1 to 4 and a short from 5
			// to 10 at field 5.
			for(int j = 0, j_ = i_ + 8; j < 5; ++j, j_ += 7)
			{
				data_[j_ + 0] = (byte) j;
				data_[j_ + 1] = 0;
				data_[j_ + 3] = 0;
				data_[j_ + 2] = 0;
				data_[j_ + 4] = 0;
				GameDataLoader.writeShort(data_, j_ + 5, (short)BreedersCupUtils.randomBiasedInt(5, 10));
			}
		}

		assignStatIds(data_, horseCount_);

		data = temp_data;
		return data_;
	}
	
	/**
	 * index selects an age-record offset from the race; age in years is that record's position
	 * plus 2, and the other values come from the record start.
	 */
	public static String describe(Race race, int index, boolean showAge)
	{
		final int metaIndex = race.horseIds[index];
		final int baseIndex = baseOf(metaIndex);
		int age = readStat(metaIndex, 0) + 2;
		int sex = getStat(baseIndex, 0);
		int hair = getStat(baseIndex, 3);
		int preference = HorseTable.getValue(getStat(baseIndex, 4), 3);
				
		int speed = HorseTable.getValue(getStat(baseIndex, 4), 0);
		
		// Speed bands: 55 and up is 5, 50 to 54 is 4, 45 to 49 is 3, 35 to 44 is 2, 20 to 34 is 1,
		// anything lower is 0.
		int speedIndex;
		if(speed >= 55)
		{
			speedIndex = 5;
		}
		else if (speed >= 50)
		{
			speedIndex = 4;
		}
		else if (speed >= 45)
		{
			speedIndex = 3;
		}
		else if (speed >= 35)
		{
			speedIndex = 2;
		}
		else if (speed >= 20)
		{
			speedIndex = 1;
		}
		else
		{
			speedIndex = 0;
		}
		
		// Example: preference 10 and speedIndex 3 give 20 - 8 = 12.
		int traits = preference * 2 - (5 - speedIndex) * 4;
		
		textBuffer.clear();
		// appendRankName and appendDate fill BreedersCupUtils.textBuffer, so each result is read
		// right after the call that fills it.
		BreedersCupUtils.appendRankName(baseIndex, 11);
		textBuffer.append(BreedersCupUtils.textBuffer.toString().trim());

		// Small screens without age use a compact form; otherwise the age is shown with a word
		// picked by sex and by whether the age is below 4.
		if (Layout.screenSize < 3 && !showAge)
		{
			textBuffer.append(", ");
			textBuffer.append(Messages.messageStrings[9] + race.horseCode(index));
			textBuffer.append(", ");
			BreedersCupUtils.appendDate(metaIndex);

			textBuffer.append(Messages.messageStrings[10] + BreedersCupUtils.textBuffer.toString());
			textBuffer.append("\n");
			textBuffer.append(Messages.messageStrings[11]);
			textBuffer.append("    ");
		}
		else
		{
			textBuffer.append('\n');
			textBuffer.append(age + Messages.messageStrings[14]);
			textBuffer.append(sex == 0 ? age < 4 ? Messages.messageStrings[2] : Messages.messageStrings[0] : age < 4 ? Messages.messageStrings[1] : Messages.messageStrings[3]);
			textBuffer.append("\n" + Messages.messageStrings[9] + race.horseCode(index));
			BreedersCupUtils.appendDate(metaIndex);
			textBuffer.append(" " + Messages.messageStrings[10] + BreedersCupUtils.textBuffer.toString());
			textBuffer.append("\n" + Messages.messageStrings[11]);
		}
	
		// hair holds 0 to 2 from the record and speedIndex 0 to 5 from the bands above.
		textBuffer.append("\n" + Messages.messageStrings[13] + Messages.copyRange(Messages.messageStrings, (byte)4, (byte)6)[hair]);
		textBuffer.append("\n" + Messages.messageStrings[8] + traits);
		textBuffer.append("\n" + Messages.messageStrings[12] + Messages.copyRange(Messages.messageStrings, (byte)15, (byte)20)[speedIndex]);
		return textBuffer.toString();
	}
	
	/**
	 * Clears flag 0 for every horse so all of them can be selected again.
	 */
	public static void clearFlags()
	{
		for(int i = 0, j = 0; i < horseCount; ++i, j += 43)
		{
			setFlag(j, 0, false);
		}
	}
	
	/**
	 * Ages are in years: -1 means no limit, and other values minus 2 give the age-record position,
	 * so ages 3 to 5 pick records 1 to 3. Returns one age-record offset per picked horse.
	 */
	public static int[] selectHorses(int country, int sex, int minAge, int maxAge)
	{
		final IntList gIL = GameProgress.helper;
		gIL.clear();
		
		if(minAge == -1)
		{
			minAge = 0;
		}
		else
		{
			minAge -= 2;
		}
		
		if(maxAge == -1)
		{
			maxAge = 4;
		}
		else
		{
			maxAge -= 2;
		}
		
		int count = BreedersCupUtils.randomBiasedInt(8, 14);
		final int[] horseIds = new int[count];
		final int[] rank = new int[count];
		
		for(int i = 0, offset = 0; i < horseCount; ++i, offset += 43)
		{
			// The first filter value is compared with byte 0 and the second with HorseTable column
			// 4.
			if((matchesFilter(offset, country, sex) && !hasFlag(offset, 0)))
			{
				gIL.add(offset);
			}
		}

		int i = 0;
		for (; i < count && !gIL.isEmpty(); ++i)
		{
			final int pickedIndex = BreedersCupUtils.randomInRange(0, gIL.size - 1);
			int horseIndex = gIL.removeAt(pickedIndex);
			rank[i] = getStat(horseIndex, 6);

			// A horse whose id matches an earlier pick is dropped and the slot is tried again with
			// the next draw; removing each draw from the pool keeps this finite.
			boolean imgIsUnique = true;
			for (int j = 0; j < i; ++j)
			{
				if (rank[j] == rank[i])	
				{
					imgIsUnique = false;
				}
			}

			if (imgIsUnique)
			{
				// Picks a random age record within the range and flags the horse so later
				// selections skip it.
				horseIds[i] = horseIndex + 8 + (BreedersCupUtils.randomInRange(minAge, maxAge) * 7);
				setFlag(baseOf(horseIds[i]), 0, true);
			}
			else
			{
				--i;
				continue;
			}
		}
		
		// A short pool is returned trimmed to the number of horses picked.
		if(i < count)
		{
			System.err.println("Not enough horses.");
			int[] horseIds_ = new int[i];
			for(int j = 0; j < i; ++j)
			{
				horseIds_[j] = horseIds[j];
			}

			return horseIds_;
		}
		
		return horseIds;
	}
	
	/**
	 * Fills 8 to 12 slots for a big race or 8 to 14 otherwise. In other races, horses with flag 1
	 * are placed directly. Other matching horses add their first in-range age record whose field 5
	 * is at least 30 minus the slots already taken. trimToCount cuts that pool down, and the
	 * remaining slots are filled at random with distinct ids.
	 */
	public static int[] selectChampions
	(
		boolean bigRace,
		int country,
		int sex,
		int minAge,
		int maxAge
	)
	{
		IntList gIL = GameProgress.helper;
		gIL.clear();
		int count = 0;
		int championships = bigRace ? BreedersCupUtils.randomInRange(8, 12) : BreedersCupUtils.randomBiasedInt(8, 14);
		int[] horseIds = new int[championships];
		int[] rank = new int[championships];
		
		if(minAge == -1)
		{
			minAge = 0;
		}
		else
		{
			minAge -= 2;
		}
		
		if(maxAge == -1)
		{
			maxAge = 4;
		}
		else
		{
			maxAge -= 2;
		}
		
		for(int i = 0, offset = 0; i < horseCount && count < championships; ++i, offset += 43)
		{
			if(matchesFilter(offset, country, sex))
			{
				if(!bigRace && hasFlag(offset, 1))
				{
					horseIds[count] = offset + 8 + (BreedersCupUtils.randomInRange(minAge, maxAge) * 7);
					rank[count] = getStat(offset, 6);

					boolean imgIsUnique = true;
					for (int j = 0; j < count; ++j)
					{
						if (rank[j] == rank[count])	imgIsUnique = false;
					}

					if (imgIsUnique)
					{
						++count;
						setFlag(offset, 0, true);
					}
					else
					{
						// A duplicate id skips this horse and the outer loop moves on.
						continue;
					}
				}
				else
				for (int j = minAge, jOffset = offset + 8 + minAge * 7; j <= maxAge; ++j, jOffset += 7)
				{
					if (readStat(jOffset , 5) >= 30 - count)
					{
						gIL.add(jOffset);
						break;
					}

				}
			}
		}
		
		// The pool limit shrinks as directly placed horses take slots.
		int pickedCount = 30 - count;
		trimToCount(gIL, pickedCount);
		
		for(; count < championships && !gIL.isEmpty(); ++count)
		{
			final int pickedIndex = BreedersCupUtils.randomInRange(0, gIL.size - 1);
			horseIds[count] = gIL.removeAt(pickedIndex);
			// Reads the id from the start of the picked horse's record.
			rank[count] = getStat(baseOf(horseIds[count]), 6);

			boolean imgIsUnique = true;
			for (int j = 0; j < count; ++j)
			{
				if (rank[j] == rank[count])	imgIsUnique = false;
			}

			if (imgIsUnique)
			{
				setFlag(baseOf(horseIds[count]), 0, true);				
			}
			else
			{
				--count;
			}
		}
		
		// The array keeps its full length; slots not filled stay 0.
		if(count < championships)
		{
			System.err.println("Not enough horses for championship.");
		}
		
		return horseIds;
	}

	/**
	 * A value of -1 turns off either filter, and a horse with flag 0 set always fails.
	 */
	private static boolean matchesFilter(int metaIndex, int sex, int surface)
	{
	    if(sex != -1 && getStat(metaIndex, 0) != sex)
		{
			return false;
		}
		else if (surface != -1 && HorseTable.getValue(getStat(metaIndex, 4), 4) != surface)
		{
			return false;
		}
	    else if(hasFlag(metaIndex, 0))
		{
			return false;
		}
		return true;
	}

	/**
	 * First pass removes the lower-ranked entry of each pair that belongs to the same horse,
	 * keeping the earlier one on a tie.
	 */
	private static void trimToCount(IntList intList, int count)
	{
		for (int i = 0; i < intList.size;)
		{
			int id = baseOf(intList.get(i));

			int rank = computeRank(intList.get(i));

			boolean lowestRank = false;

			for (int j = i + 1; j < intList.size;)
			{
				if (id == baseOf(intList.get(j)))
				{
					int rank2 = computeRank(intList.get(j));

					if (rank < rank2 && !lowestRank)
					{
						intList.removeAt(i);
						lowestRank = true;
					}
					else if(rank >= rank2)
					{
						intList.removeAt(j);
					}
				}
				else
				{
					++j;
				}
			}

			if (!lowestRank)
			{
				++i;
			}
		}

		// Second pass removes one entry per loop until count remain. It finds the lowest rank
		// among the first count entries, then drops later entries that do not beat it until one
		// does, which removes that lowest entry instead. Ranks 5, 9, 3, 7 with count 2 become 5,
		// 9, 7 and then 9, 7.
		while(intList.size > count)
		{
			int lowestRank = computeRank(intList.get(0));
			int lowestIndex = 0;

			int index = 1;
			while(index < count)
			{
				int rank = computeRank(intList.get(index));
				if(lowestRank > rank)
				{
					lowestRank = rank;
					lowestIndex = index;
				}
				++index;
			}

			while (index < intList.size)
			{
				if(lowestRank < computeRank(intList.get(index)))
				{
					intList.removeAt(lowestIndex);
					break;
				}
				else
				{
					intList.removeAt(index);
				}
			}
		}
	}

	/**
	 * Weights the totals of fields 1, 2 and 3 by 6, 4 and 3, so totals 2, 1 and 3 give 25.
	 */
	private static int computeRank(int metaIndex)
	{
		int value = 0;
		value += getTotal(metaIndex, 1) * 6;
		value += getTotal(metaIndex, 2) * 4;
		value += getTotal(metaIndex, 3) * 3;
		return value;
	}
	
	/**
	 * Takes an age-record offset and uses its stored position to step back to the record start:
	 * offset 65 holding 2 gives 65 - 22 = 43.
	 */
	public static int baseOf(int metaIndex)
	{
		return metaIndex - (8 + data[metaIndex] * 7);
	}

	/**
	 * For each j, the horse holding id ids[j] gets backUp[j] and the horse of championIds[j] gets
	 * ids[j]; the champion write comes second, so a champion that already held ids[j] keeps it.
	 */
	public static void swapStatIds(int[] championIds, short[] ids, short[] backUp)
	{
		for (int i = 0; i < horseCount; ++i)
		{
			short offset = (short)getStat(i * 43, 6);
			for (int j = 0; j < ids.length; ++j)
			{
				if (offset == ids[j])
				{
					GameDataLoader.writeShort(data, i * 43 + 6, backUp[j]);
					GameDataLoader.writeShort(data, baseOf(championIds[j]) + 6, ids[j]);
				}
			}
		}
	}
}
