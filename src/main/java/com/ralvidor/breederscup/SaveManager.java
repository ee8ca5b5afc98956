package com.ralvidor.breederscup;

import com.ralvidor.io.DataStream;

/**
 * Holds the best results and achievement flags in static fields, so every instance shares one save
 * state.
 */
public final class SaveManager {

	private static int                bestScore;
	private static int                bestLevel;
	private static byte               bestRank;
	private static BreedersCupBetting betting = BreedersCupBetting.getInstance2();

	private static AchievementTracker saveState;

	/**
	 * Creates a fresh save state and resets the stored results.
	 */
	public SaveManager() {
		// Creating an instance replaces the shared save state and clears the stored results.
		saveState = new AchievementTracker();
		reset();
	}

	/**
	 * Called to see if a score has improved for the save file.
	 * 
	 * @param progress The level progress.
	 */
	public static void updateFrom(GameProgress progress) {
		boolean update = false;

		if (progress.fresh) {
			// Fresh progress stores its points as the best level, otherwise the points go to the
			// best score.
			if (bestLevel < progress.points) {
				bestLevel = progress.points;
				update = true;
			}

			// Check to see if points are better
			byte stateScore = (byte) GameProgress.currentSession.totalSteps();

			// This is true whenever the stored rank is at most the new value, so equal ranks also
			// overwrite the achievement flags.
			if (bestRank <= stateScore !=
			// Check to see if achievements are better
			false) {
				bestRank = stateScore;
				saveState.tierA = GameProgress.currentSession.tierA;
				saveState.tierB = GameProgress.currentSession.tierB;
				saveState.tierC = GameProgress.currentSession.tierC;
				saveState.tierD = GameProgress.currentSession.tierD;
				saveState.tierE = GameProgress.currentSession.tierE;
				saveState.enabled = GameProgress.currentSession.enabled;
				update = true;
			}
		} else {
			if (bestScore < progress.points) {
				bestScore = progress.points;
				update = true;
			}
		}

		// Save
		if (update) {
			save();
		}
	}

	/**
	 * Resets the state of the save file.
	 */
	public static void reset() {
		bestRank = 0;
		saveState = new AchievementTracker();
		bestScore = 0;
		bestLevel = 0;
	}

	/**
	 * Saves the state into the record store.
	 */
	public static boolean save() {
		DataStream output = betting.saveBuffer;
		// Write order is score, level, rank, then flags; load must read them back in the same
		// order.
		output.setBuffer(betting.saveData, 0, 263);
		output.writeIntLittleEndian(bestScore);
		output.writeIntLittleEndian(bestLevel);
		output.writeByte(bestRank);

		// boolean information
		saveState.write(output);

		// Failed to save.
		if (output.error != null)
			return false;

		try {
			// Attempt to save.
			betting.recordStore.writeRecord(0, output.buffer, 0, output.position);
			return true;
		} catch (Exception ex) {
			System.out.println("Error saving game data:" + ex);
			return false;
		}
	}

	/**
	 * Loads the state from the record store.
	 */
	public static boolean load() {
		// Try to read the game information.
		int length = 0;
		// A zero-length read is treated as no save; the flags are cleared but the stored scores
		// are kept as they are.
		if ((length = betting.recordStore.readRecord(0, betting.saveData, 0)) == 0) {
			// Reset information.
			saveState = new AchievementTracker();
			return false;
		}

		// Read the game information.
		DataStream input = betting.saveBuffer;
		input.setBuffer(betting.saveData, 0, length);
		bestScore = input.readIntLittleEndian();
		bestLevel = input.readIntLittleEndian();
		bestRank = (byte) input.readByte();

		// boolean information
		saveState.read(input);

		// Failed to load.
		if (input.error != null)
			return false;

		return true;
	}

	/**
	 * Copies the saved achievement flags into the current session.
	 */
	public static void pushToGameState() {
		GameProgress.currentSession.tierA = saveState.tierA;
		GameProgress.currentSession.tierB = saveState.tierB;
		GameProgress.currentSession.tierC = saveState.tierC;
		GameProgress.currentSession.tierD = saveState.tierD;
		GameProgress.currentSession.tierE = saveState.tierE;
		GameProgress.currentSession.enabled = saveState.enabled;
	}

	/**
	 * Returns the best score achieved.
	 * 
	 * @return The best score achieved.
	 */
	public static int getBestScore() {
		return bestScore;
	}

	/**
	 * Returns the best level achieved.
	 * 
	 * @return The best level achieved.
	 */
	public static int getBestLevel() {
		return bestLevel;
	}
}
