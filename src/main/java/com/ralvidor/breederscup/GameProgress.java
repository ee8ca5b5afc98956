package com.ralvidor.breederscup;

import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.battle.context.BettingContext;
import com.ralvidor.battle.context.MenuScreen;
import com.ralvidor.battle.context.RaceMenuContext;
import com.ralvidor.battle.context.SplashMenu;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.bc.util.IntList;
import com.ralvidor.bc.payout.GameDataLoader;
import com.ralvidor.bc.payout.Race;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.io.DataStream;

/**
 * Breeder's Cup progress is managed in this class (or through it). Also note
 * that the breederscup-specific context is injected through this object.
 */
public final class GameProgress {
	
	/** List for general-purpose helpers. */
	public static IntList helper = new IntList();

	/**
	 * Game progress settings.
	 */
	/** Current amount of points. */
	public int points = -1;	
	/** True if a change was made. */
	public boolean changed;

	/** Date key of the current schedule entry. */
	public int dateKey;
	/** Value looked up in the payout table for the date key. */
	public int dayIndex;
	/** Set until clearSyncFlag() is called. */
	public boolean needsSync;
	/** True if the current game was started fresh. */
	public boolean fresh;
	/** Current index into imported schedule data. */
	public int selectedRace = -1;
	
	/** Enable automatic saving? */
	public static boolean autoSave=true;
	/** Automatic save timer. */
	public SaveManager timer;
	/** Debug flag. */
	public static boolean debugFlag = false;
	
	/**
	 * Saved and restored with progress and reset to false by startGame.
	 */
	public boolean flag=false;

	/** Main spritepack. */
	public static com.ralvidor.slic.SpriteCache mainPack;

	public RankMenu stats;
	
	/** Tiers of winnings needed for each rank. */
	public final int[] scoreTiers = { 0, 50000, 100000, 1000000, 10000000 };
	/**
	 * rankTiers is used by getTierIndex when large is false, scoreTiers when it is true.
	 */
	public final int[] rankTiers = { 0, 2000, 10000, 50000, 500000 };

	
	/** Current game progress instance. */
	private static GameProgress instance;
	
	/** A reference to the game and local cache. */
	BreedersCupBetting game = BreedersCupBetting.getInstance2();

	/** True if we're loading the record store. */
	public boolean loaded = false;

	public static AchievementTracker currentSession;
	
	/**
	 * Context injection code.
	 */
	private com.ralvidor.battle.context.PaddockScreen paddockContext;
	private com.ralvidor.battle.context.RaceMenuContext raceMenuContext;
	private com.ralvidor.battle.context.MenuScreen hubContext;
	private com.ralvidor.battle.context.MenuScreen2 bettingContext;
	private com.ralvidor.battle.context.SplashContext splashContext;
	private com.ralvidor.battle.context.RaceScreen raceContext;
	private com.ralvidor.battle.context.BreedersCupMap mapContext;
	private com.ralvidor.battle.context.LoftScreen loftContext;
	private com.ralvidor.battle.context.ResultsContext resultsContext;
	private com.ralvidor.battle.context.PayoutScreen payoutContext;
	private com.ralvidor.battle.context.MenuScreen3 mainMenuContext;
	private com.ralvidor.battle.context.LoadingContext loadingContext;
	private com.ralvidor.battle.context.EndGameContext endGameContext;

	public TipEngine raceStore;

	public ItemListMenu loadingState;
	
	public boolean tutorialDoneFlag;

	public final boolean isReady() {
		return true;
	}

	/**
	 * Verifies an operation is ready to be performed. Returns true if it's
	 * okay, false otherwise.
	 */
	public final boolean checkCondition(int stateA, int stateB) {
		switch (stateB) {
		case -1237284816:
			return (true);
		case 613618837:
		case 910198832:
			return (SplashMenu.isValidKey(stateA));
		case 766879475:
		case 2107385360:
			return (true);
		case 910193493:
			return (false);
		case 2107385376:
		case 2107385385:
		case 2107385395:
		case 2107389475:
			return (MenuScreen.isDemoMode());
		}
		return (false);
	}

	/**
	 * Gets the relevant context for the given state.
	 */
	public final GameContext getContext(int contextId) {
		switch (contextId) {
		case -1935915471:
			return (loftContext);
		case -1237284816:
			return (loadingContext);
		case 613618837:
			return (mainMenuContext);
		case 766879465:
			return (payoutContext);
		case 766879475:
			return (resultsContext);
		case 910193493:
			return (endGameContext);
		case 910198832:
			return (splashContext);
		case 1241033552:
			return (raceContext);
		case 2107385360:
			return (mapContext);
		case 2107385376:
			return (hubContext);
		case 2107385385:
			return (paddockContext);
		case 2107385395:
			return (bettingContext);
		case 2107389475:
			return (raceMenuContext);
		}
		return (null);
	}

	/**
	 * Called when a signal to flush the contexts is received.
	 */
	public final void flushContext() {
		BettingContext.refresh();
	}

	/**
	 * Clears the sync flag.
	 */
	public final void clearSyncFlag() {
		needsSync = false;
	}

	/**
	 * Create game progress instance. On creation all necessary components of
	 * the game are created or restored.
	 */

	public GameProgress() {
		
		// Assigned before the contexts are built so code they run can reach this object through
		// getInstance().
		instance = this;
		selectedRace = -1;
		
		needsSync = true;
		stats = new RankMenu();
		splashContext = new com.ralvidor.battle.context.SplashContext();
		resultsContext = new com.ralvidor.battle.context.ResultsContext();
		payoutContext = new com.ralvidor.battle.context.PayoutScreen();
		mainMenuContext = new com.ralvidor.battle.context.MenuScreen3();
		hubContext = new com.ralvidor.battle.context.MenuScreen();
		loadingContext = new com.ralvidor.battle.context.LoadingContext();
		endGameContext = new com.ralvidor.battle.context.EndGameContext();
		bettingContext = new com.ralvidor.battle.context.MenuScreen2();
		loadingState = new ItemListMenu();
		raceContext = new com.ralvidor.battle.context.RaceScreen();
		mapContext = new com.ralvidor.battle.context.BreedersCupMap();
		paddockContext = new com.ralvidor.battle.context.PaddockScreen();
		raceMenuContext = new com.ralvidor.battle.context.RaceMenuContext();
		raceStore = new TipEngine();
		loftContext = new com.ralvidor.battle.context.LoftScreen();		
		currentSession = new AchievementTracker();
		autoSave=true;
		timer = new SaveManager();
		// Runs last, after the timer and all contexts exist.
		SaveManager.load();
		
	}

	public static GameProgress getInstance() {
		if (instance == null)
			new GameProgress();
		return (instance);
	}	
	
	public static void destroy() {
		mainPack.evictUnused();
		mainPack.clear();
		instance = null;
		
	}

	/** Save buffer used for reading. */
	private DataStream readBuffer;

	/**
	 * Writes out the settings data to the record store.
	 */
	public final boolean saveSettings() {
		DataStream buffer = game.saveBuffer;
		// Shares saveData with progress saves, so only one save or load may use it at a time.
		buffer.setBuffer(game.saveData, 0, 64);
		buffer.writeBoolean(autoSave);
		if (buffer.error != null)
			return (false);

		// Try to write out the data to the record store.
		try {
			game.recordStore.writeRecord(2, buffer.buffer, 0,
					buffer.bytesWritten);
		} catch (Exception failure) {
			return (false);
		}
		return (true);
	}

	/**
	 * Loads the saved settings. Returns true if we successfully got a save
	 * record, false otherwise (usually that means there isn't one).
	 */
	public final boolean loadSettings() {		
		int bytesRead = game.recordStore.readRecord(2, game.saveData, 0);
		
		// A missing or empty record leaves autoSave unchanged.
		if (bytesRead == 0) {					
			return (false);
		}
		this.readBuffer = game.saveBuffer;
		this.readBuffer.setBuffer(game.saveData, 0, bytesRead);		
		GameProgress.autoSave = this.readBuffer.readBoolean();
		if (this.readBuffer.error != null)
			return (false);
		return (true);
	}
		
	/**
	 * Record 1 layout: fresh, needsSync, introPending, tutorialDoneFlag, points, flag, session
	 * data, counter, dateKey, dayIndex, state key, then state data. loadProgress must read it back
	 * in this exact order.
	 */
	public final boolean saveProgress() {
		DataStream buffer = game.saveBuffer;
						
		// Set the buffer for writing and output the key data.
		buffer.setBuffer(game.saveData, 0, 64000);
		buffer.writeBoolean(fresh);
		buffer.writeBoolean(needsSync);
		buffer.writeBoolean(MenuScreen.introPending);		
		buffer.writeBoolean(tutorialDoneFlag);
		buffer.writeIntLittleEndian(points);
		buffer.writeBoolean(flag);
				
		currentSession.write(buffer);
		buffer.writeIntLittleEndian(com.ralvidor.bc.payout.RaceSession.getCounter());
		buffer.writeIntLittleEndian(dateKey);
		buffer.writeIntLittleEndian(dayIndex);
		
		//find the current state in the game.
		int stateB = com.ralvidor.gamecontext.ContextManager.getCurrentIndex();
		
				
		//store the current state as an integer.
		switch (stateB) {
		
		case -1935915471:
			buffer.writeIntLittleEndian(stateB);//store value of the state
			buffer.writeBoolean(false);			
			break;
		case 766879465:
		case 766879475:
		case 1241033552:
			// Key 1241033552 is saved as 766879475, so a reload returns to that screen.
			if(stateB==1241033552)
				buffer.writeIntLittleEndian(766879475);
			else
				buffer.writeIntLittleEndian(stateB);//store value of the state
			
			// The true marker tells the loader that race data follows.
			buffer.writeBoolean(true);
			buffer.writeIntLittleEndian(selectedRace);
			buffer.writeIntLittleEndian(currentIndex);
			// Assumes currentCard is set in these states; a null currentCard would throw here.
			currentCard.save(buffer);
			buffer.writeByte(RaceMenuContext.getSelectedItem());
			break;
		case 2107385360:
			buffer.writeIntLittleEndian(stateB);//store value of the state
			buffer.writeBoolean(false);			
			break;
		case 2107385376:
		case 2107385385:
		case 2107385395:
		case 2107389475:
			// All four race-flow keys are saved as 2107385376.
			buffer.writeIntLittleEndian(2107385376);
			buffer.writeBoolean(true);
			buffer.writeIntLittleEndian(selectedRace);
			buffer.writeIntLittleEndian(currentIndex);
			currentCard.save(buffer);
			raceStore.save(buffer);
			buffer.writeByte(RaceMenuContext.getSelectedItem());
			break;		
		}
		if (buffer.error != null)
			return (false);

		// Try to write out the data to the record store.
		try {
			game.recordStore.writeRecord(1, buffer.buffer, 0,
					buffer.bytesWritten);
			// Only a successful write enables the feature.
			game.setEnabled(true);
		} catch (Exception failure) {
			return (false);
		}
		return (true);
	}

	/**
	 * Starts loading the game. Returns true if we successfully got a save
	 * record, false otherwise (usually that means there isn't one).
	 */
	public final boolean loadProgress() {
				
		loaded = true;
		// Zeroed on entry and set to 15 only when the whole load gets through.
		this.retryCount = 0;

		int bytesRead = game.recordStore.readRecord(1, game.saveData, 0);
		if (bytesRead == 0) {			
			return (false);
		}
		this.readBuffer = game.saveBuffer;
		this.readBuffer.setBuffer(game.saveData, 0, bytesRead);

		fresh = this.readBuffer.readBoolean();
		if (this.readBuffer.error != null)
			return (false);
		
		// startGame resets every field first; the saved values read below then overwrite those
		// defaults.
		startGame(fresh);
				
		needsSync = this.readBuffer.readBoolean();
		MenuScreen.introPending = this.readBuffer.readBoolean();
		tutorialDoneFlag = this.readBuffer.readBoolean();
		points = this.readBuffer.readIntLittleEndian();
		flag = this.readBuffer.readBoolean();
		
		if (this.readBuffer.error != null)
			return (false);
		
		currentSession.read(readBuffer);		
		com.ralvidor.bc.payout.RaceSession.setCounter(this.readBuffer.readIntLittleEndian());
		dateKey = this.readBuffer.readIntLittleEndian();
		dayIndex = this.readBuffer.readIntLittleEndian();
		int iLastState = this.readBuffer.readIntLittleEndian();
		
		switch(iLastState){

			case -1935915471:
				this.readBuffer.readBoolean();
				break;
			case 766879465:
			case 766879475:
				if(this.readBuffer.readBoolean()==true){
					this.selectedRace = this.readBuffer.readIntLittleEndian();			
					getCards(); //init the cards
					// currentIndex is not range-checked, so it must be smaller than the card count
					// getCards built.
					currentIndex = this.readBuffer.readIntLittleEndian();		
					if (this.readBuffer.error != null)
						return (false);
					currentCard=raceCards[currentIndex]; //set the current card
					// Cards before the saved index count as already run.
					for (int i=0;i<currentIndex;i++){
						raceCards[i].markFinished();
						raceCards[i].finished=true;
					}
					if (this.readBuffer.error != null)
						return (false);
					currentCard.load(readBuffer); //load it			
					
					RaceMenuContext.setSelectedItem(this.readBuffer.readByte());					
				}
				break;
			case 2107385360:
				this.readBuffer.readBoolean();
				break;
			case 2107385376:
			case 2107385385:
			case 2107385395:
			case 2107389475:
				if(this.readBuffer.readBoolean()==true){
					this.selectedRace = this.readBuffer.readIntLittleEndian();			
					getCards(); //init the cards
					currentIndex = this.readBuffer.readIntLittleEndian();					
					if (this.readBuffer.error != null)
						return (false);					
					currentCard=raceCards[currentIndex]; //set the current card
					for (int i=0;i<currentIndex;i++){ 
						raceCards[i].markFinished();
						raceCards[i].finished=true;
					}					
					if (this.readBuffer.error != null)
						return (false);	
					currentCard.load(readBuffer); //load it
					raceStore.load(readBuffer);
					
					RaceMenuContext.setSelectedItem(this.readBuffer.readByte());		
				}
				break;
		}

			
		// A non-fresh game resumes only the calendar and race screens; any other saved key falls
		// through with no screen requested here.
		if (fresh==false) {						
			switch (iLastState) {
			case 766879465:
			case 766879475:
				BreedersCupUtils.initCommonElements();
				loadingState.initialize(); 								
				ContextManager.requestIndex(iLastState);
				break;
			case 2107385376:
				BreedersCupUtils.initCommonElements();				
				ContextManager.requestIndex(iLastState);
				break;
			}
			
		} else {			
			switch (iLastState) {
			case -1935915471:
				ContextManager.requestIndex(-1935915471);
				break;
			case 766879465:
			case 766879475:
				BreedersCupUtils.initCommonElements();
				loadingState.initialize(); 
								
				ContextManager.requestIndex(iLastState);
				break;
			case 2107385360:				
				ContextManager.requestIndex(2107385360);
				break;		
			case 2107385376:
				ContextManager.requestIndex(2107385376);
				break;				
			// An unknown key in a fresh game sends the player to 613618837 and reports failure.
			default:
				ContextManager.requestIndex(613618837);				
				return false;
				
			}				
			
		}
		
		this.retryCount=15;
		if (this.readBuffer.error != null)
			return (false);		
		return (true);
	}
		
	private void resetDay() {
		selectedRace = -1;
	}

	public final void startGame(boolean fresh) {
		// Every start resets points to 500; loadProgress then restores the saved value.
		points = 500;
		needsSync = true;
		flag = false;
		MenuScreen.introPending = true;		
		RaceMenuContext.setSelectedItem((byte) 0);
		this.fresh = fresh;
		clearCards();
		resetDay();
		com.ralvidor.bc.payout.HorseData.clearFlags();
		currentSession = new AchievementTracker();
		if (fresh) {						
			com.ralvidor.bc.payout.RaceSession.reset();								
			dateKey = -1;
			tutorialDoneFlag = false;			
		} else {						
			com.ralvidor.bc.payout.RaceSession.markComplete();			
			selectedRace = 0;
			// The schedule index begins with a table of 2-byte offsets, one per counter value. The
			// entry's length is read at offset+1, and the date key sits that many bytes past the
			// offset.
			short offset = GameDataLoader.readShort(ScheduleIndex.data, com.ralvidor.bc.payout.RaceSession.getCounter() * 2);
			short entryLength = GameDataLoader.readShort(ScheduleIndex.data,offset + 1);			
			dateKey = GameDataLoader.readShort(ScheduleIndex.data,offset + entryLength);			
			dayIndex = PayoutTable.getValue(dateKey, 0);
			currentIndex=0;
			
		}
		changed = false;
		
	}

	/**
	 * Adds the amount of points to the game state, clamped into the allowed
	 * range.
	 */
	public final void addPoints(long delta) {
		// Negative deltas clamp at 0 and return early, so SaveManager is not updated for losses.
		if (delta < 0) {
			if (points + delta < 0)
				points = 0;
			else
				points += delta;
			return;
		}
		// Gains clamp at 99999999. Points is an int, so points + delta is computed as a long and
		// cannot overflow.
		if ((points + delta) > 99999999)
			points = 99999999;
		else
			points += delta;
		SaveManager.updateFrom(this);
	}
	
	/**
	 * Builds the schedule cards for the given year and day into the array,
	 * starting at the offset. Returns the number of cards built.
	 */	
	private static int fillCards(int year, int day, Race[] arrayOut, int offset) {
		int count = 0;		
		int numEntries = ScheduleIndex.getEntry(year, day); //get count
		
		for (int i = 0; i < numEntries; i++) {			
			int unit = ScheduleIndex.getSubEntry(year, day, i);				
			arrayOut[offset + i] = new Race(unit);
			// extraCount is 1-based across the whole array; a card at offset 2, i 0 gets 3.
			arrayOut[offset + i].extraCount = offset + i +1;
			count++;
		}
		return count;
	}

	/**
	 * Parses information to create a single schedule card.
	 */
	private static boolean createCard(int year, int day, int index, Race[] arrayOut) {
	
		int unit = ScheduleIndex.getSubEntry(year,day,index);
		arrayOut[index] = new Race(unit);
		// A newly constructed object is never null, so this always returns true.
		if (arrayOut[index] != null){
			arrayOut[index].extraCount = index +1;
			return (true);
		}
		return (false);
	}

	public int frameDelay=15;
	public int retryCount = 0;

	/** Card loading state. */
	public byte loadPhase = 2;

	/** Number of cards to load, plus two. */
	public int totalCards = 3;

	/** Card index. */
	public int loadIndex = 0;

	/** Array of cards to load. */
	private Race[] raceCards;

	/** Number of loaded cards. */
	public int cardCount;
	
	/**
	 * Builds the day's cards a few at a time within the given time budget.
	 * Returns the cards once they're complete, null otherwise.
	 */
	public final Race[] buildCardsIncremental(long ticks) {
		
		if (raceCards == null) {
			loadPhase = 0;
			totalCards = 3;
			loadIndex = 0;
		} else if (raceCards != null && loadPhase == 2)
			return (raceCards);
			
		
		long startTime = System.currentTimeMillis();
		switch (this.loadPhase) {
		
		case 0: //init		
			// The first call only sizes the array and returns null; building starts on the next
			// call.
			totalCards = ScheduleIndex.getEntry(com.ralvidor.bc.payout.RaceSession.getCounter(),selectedRace);
			totalCards+=2;
			raceCards = new Race[totalCards-2];		
			loadPhase = 1;
			cardCount = 0;			
			loadIndex++;		
			break;
			
		case 1: //running
			
			int prev = com.ralvidor.bc.payout.RaceSession.getCounter()	;
			
			while (loadIndex < totalCards -1) { //run while we have cards			
			
				// At least one card per call is not guaranteed: if the budget is already used up,
				// nothing is built.
				if (startTime + ticks > System.currentTimeMillis()) { //stay within the time budget
				
				if (createCard(prev,selectedRace,loadIndex -1, raceCards) == false) { //inc count on success
					loadPhase = 2; //end and bail.								
					break;
				}
				cardCount++;
				loadIndex++;						
				}
				else break;				
			}
			
			// Also reached after a timeout break, so the phase stays 1 until every card is built.
			if (loadIndex  >= totalCards -1) 
				{
					loadPhase = 2; //end and bail.										
				}						
			break;
		case 2://final					
						
			return (raceCards); //return the constructed cards.
			
		}
		return null;
	}

	/**
	 * Returns a pointer to all the cards. If the cards don't already exist,
	 * they're constructed.
	 */	
	public final Race[] getCards() {
		if (raceCards == null) {
			int pastDay;
			int numRaces = ScheduleIndex.getEntry(pastDay = com.ralvidor.bc.payout.RaceSession.getCounter(),selectedRace);
			// Every fourth counter value, or a complete session, clears the horse flags before the
			// cards are built.
			if (pastDay % 4 == 0 || com.ralvidor.bc.payout.RaceSession.isComplete())
				com.ralvidor.bc.payout.HorseData.clearFlags();
			
			cardCount = 0;
			
			raceCards = new Race[ numRaces];

			if (raceCards != null) {
				cardCount += fillCards(pastDay,selectedRace,raceCards,cardCount); 
			} else
				cardCount = 0;
			
		}
		return (raceCards);
	}
	
	/** Current index into the daily race list. */
	public int  currentIndex;
	/** The active card for the day (if one exists). */
	public Race currentCard;
	
	/**
	 * Releases any schedule cards currently loaded.
	 */
	public final void clearCards() {
		if (raceCards != null) {
			// Only the first cardCount slots are released, which covers partly built arrays.
			for (int i = 0; i < cardCount; i++) {
				raceCards[i].release();
			}
			raceCards = null;
			cardCount = 0;
		}
		currentCard = null;
		currentIndex=0;
	}
	
	/**
	 * Returns the highest tier whose threshold points reaches, relying on ascending tiers; with
	 * rankTiers, 12000 points gives 2.
	 */
	public final int getTierIndex(int points, boolean large){
		int finalTier = 0;
		int[] tiers;
		
		if(large)
			tiers = scoreTiers;
		else
			tiers = rankTiers;
				
		for (int i = 0; i < tiers.length; i++) {
			if (points >= tiers[i])
				finalTier = i;
		}
		return finalTier;		
	}

}
