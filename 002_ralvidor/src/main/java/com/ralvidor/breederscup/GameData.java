/*
 * Holds the session state of the betting game as a singleton controller. It maps scene ids to
 * scene objects, decides which scenes accept commands, tracks elapsed time, day and race progress,
 * and builds the day's Race array from RaceCalendar. State is persisted through
 * BreedersCupBetting's shared buffer, ByteStream and Storage: record 2 is a header with the
 * saveValid flag, and record 1 is the session. Fields are written and read in one fixed order,
 * with race and extras data appended only for four scene ids. startRound and clearRaces drop the
 * races, so loadRaces or loadRacesTimed rebuild them for the current dayIndex.
 */
package com.ralvidor.breederscup;

import com.ralvidor.bc.calendar.RaceCalendar;
import com.ralvidor.bc.calendar.RaceClock;
import com.ralvidor.bc.context.BetResultsContext;
import com.ralvidor.bc.context.CommandKeys;
import com.ralvidor.bc.context.ConfirmContext;
import com.ralvidor.bc.context.IntroContext;
import com.ralvidor.bc.context.PayoutState;
import com.ralvidor.bc.context.PickGameState;
import com.ralvidor.bc.context.PostGameContext;
import com.ralvidor.bc.context.SelectionMenu;
import com.ralvidor.bc.context.WheelBetContext;
import com.ralvidor.bc.util.UtilityCache;
import com.ralvidor.bcl.GameDate;
import com.ralvidor.bcl.Race;
import com.ralvidor.bcl.Services;
import com.ralvidor.bcl.Tables;
import com.ralvidor.gamecontext.Scene;
import com.ralvidor.gamecontext.SceneManager;
import com.ralvidor.io.ByteStream;
import com.ralvidor.slic.ResourcePack;

public final class GameData {

  public static boolean debug = false;
  public static ResourcePack mainResources;
  /** Singleton reference */
  private static GameData instance;
  private SelectionMenu contextK;
  /**
   * Starts at -1, becomes 500 in startRound and is kept between 0 and 99999999 by addTime.
   */
  public int elapsedTime = -1;
  /** The utility cache */
  public static UtilityCache utilityCache = new UtilityCache();
  private WheelBetContext contextJ;
  private IntroContext contextM;
  private BetResultsContext contextG;
  private PayoutState contextD;
  private PickGameState timeContext;
  private PostGameContext contextL;
  /** The race being played */
  public Race currentRace;
  public Scheduler scheduler;
  public SceneLoader sceneLoader;
  private ByteStream reader = null;
  public SaveHandler saveHandler;
  public int raceTime;
  /**
   * Index into races of the race in play; on load every race before it is marked finished.
   */
  public int raceCount = 0;
  public int raceId;
  public int dayIndex;
  private Race[] races;
  /**
   * Number of filled entries in races; clearRaces disposes only these.
   */
  public int loadedCount = 0;
  private boolean active;
  public boolean started;
  public boolean bonusEnabled = false;
  public boolean paused = false;
  BreedersCupBetting game;
  public boolean loadPending = false;
  /** Tier thresholds */
  public final int[] highTierThresholds = new int[]{0, 50000, 100000, 1000000, 10000000};
  public final int[] lowTierThresholds = new int[]{0, 2000, 10000, 50000, 500000};
  public int maxPerBox = 15;
  public int retryCount = 0;
  public Extras extras;
  /** Value kept in the save header. */
  public static boolean saveValid = true;
  /**
   * Step of loadRacesTimed: 0 allocates the array, 1 builds races, 2 means done.
   */
  public byte stage = 2;
  /**
   * Equals the day's race count plus 2, and loadIndex minus 1 is the race being built, so
   * loadIndex runs from 1 up to loadSteps minus 1.
   */
  public int loadSteps = 3;
  public int loadIndex = 0;
  private ConfirmContext contextI;

  

  /**
   * Get the correct tier for the given value.
   */
  public final int tierFor(int value, boolean high) {
    // Keeps the last index whose threshold the value reaches, e.g. 75000 gives tier 1 with high
    // thresholds (0, 50000) and tier 3 with low ones (0, 2000, 10000, 50000); values below 0 give
    // 0.
    int tier = 0;
    int[] tiers = high ? highTierThresholds : lowTierThresholds;
    for (int i = 0; i < tiers.length; i++) {
      if (value >= tiers[i]) {
        tier = i;
      }
    }
    return tier;
  }

  public final boolean saveHeader() {
    ByteStream byteStream = game.byteStream;
    // The header holds only saveValid, so a 64-byte window of the shared buffer is enough.
    byteStream.setBuffer(game.buffer, 0, 64);
    byteStream.writeBoolean(saveValid);

    if (byteStream.error != null) {
      return false;
    }

    try {
      game.recordStore.writeRecord(2, byteStream.data, 0, byteStream.position);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public final boolean loadHeader() {
    int length = game.recordStore.readRecord(2, game.buffer, 0);
    // A zero length means no header record, so saveValid keeps its current value.
    if (length == 0) {
      return false;
    }

    reader = game.byteStream;
    reader.setBuffer(game.buffer, 0, length);
    saveValid = reader.readBoolean();
    if (reader.error == null) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean saveData() {
    ByteStream byteStream = game.byteStream;
    // The write order below must match the read order in loadData exactly.
    byteStream.setBuffer(game.buffer, 0, 25000);
    byteStream.writeBoolean(started);
    byteStream.writeBoolean(active);
    byteStream.writeBoolean(PickGameState.initialized);
    byteStream.writeBoolean(bonusEnabled);
    byteStream.writeInt(elapsedTime);
    byteStream.writeBoolean(paused);
    byteStream.writeInt(GameDate.getYear());
    byteStream.writeInt(raceId);
    byteStream.writeInt(raceTime);

    int currentId = SceneManager.getCurrentId();
    // The first pair writes its own id, while both ids of the second pair save as 2107385376 so a
    // load resumes at that scene; for any other scene nothing is written after raceTime.
    switch (currentId) {
      case 766879465:
      case 766879475:
        byteStream.writeInt(currentId);
        byteStream.writeBoolean(true);
        byteStream.writeInt(dayIndex);
        byteStream.writeInt(raceCount);
        currentRace.save(byteStream);
        break;
      case 2107385376:
      case 2107385395:
        byteStream.writeInt(2107385376);
        byteStream.writeBoolean(true);
        byteStream.writeInt(dayIndex);
        byteStream.writeInt(raceCount);
        currentRace.save(byteStream);
        extras.save(byteStream);
        break;
    }

    if (byteStream.error != null) {
      return false;
    }

    try {
      game.recordStore.writeRecord(1, byteStream.data, 0, byteStream.position);
      // Marks the data as present only after the record write has succeeded.
      game.setDataLoaded(true);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public final boolean loadData() {
    loadPending = true;
    retryCount = 0;
    // A zero length means no session record and returns false before any state changes.
    int length = game.recordStore.readRecord(1, game.buffer, 0);
    if (length == 0) {
      return false;
    }

    reader = game.byteStream;
    reader.setBuffer(game.buffer, 0, length);
    started = reader.readBoolean();
    if (reader.error != null) {
      return false;
    }

    // Runs before the remaining reads, so it clears races and sets defaults, and the values read
    // below then overwrite raceId, raceTime and the flags.
    startRound(started);

    active = reader.readBoolean();
    PickGameState.initialized = reader.readBoolean();
    bonusEnabled = reader.readBoolean();
    elapsedTime = reader.readInt();
    paused = reader.readBoolean();

    if (reader.error != null) {
      return false;
    }

    GameDate.setYear(reader.readInt());
    raceId = reader.readInt();
    raceTime = reader.readInt();

    int currentContextId = reader.readInt();
    switch (currentContextId) {
      case 766879465:
      case 766879475:
        boolean currentRaceSaved = reader.readBoolean();
        if (currentRaceSaved) {
          dayIndex = reader.readInt();
          loadRaces();
          raceCount = reader.readInt();

          if (reader.error != null) {
            return false;
          }

          // With raceCount 2, races 0 and 1 are finished and race 2 takes the saved state;
          // raceCount is used as an index without a bounds check.
          currentRace = races[raceCount];
          for (int i = 0; i < raceCount; ++i) {
            races[i].finish();
            races[i].finished = true;
          }

          if (reader.error != null) {
            return false;
          }
          currentRace.load(reader);
        }
        break;
      case 2107385376:
      case 2107385395:
        boolean currentLoaded = reader.readBoolean();
        if (currentLoaded) {
          dayIndex = reader.readInt();
          loadRaces();
          raceCount = reader.readInt();

          if (reader.error != null) {
            return false;
          }

          // Same rebuild as the first pair, followed by extras data that saveData writes only for
          // this pair.
          currentRace = races[raceCount];
          for (int i = 0; i < raceCount; ++i) {
            races[i].finish();
            races[i].finished = true;
          }

          if (reader.error != null) {
            return false;
          }
          currentRace.load(reader);
          extras.load(reader);
        }
        break;
    }

    // A session that was not started resumes the saved scene after resetting utilities; the first
    // pair also restores through saveHandler.
    if (started == false) {
      switch (currentContextId) {
        case 766879465:
        case 766879475:
          com.ralvidor.bc.util.GameUtils.reset();
          saveHandler.restore();
          SceneManager.requestSwitch(currentContextId);
          break;
        case 2107385376:
          com.ralvidor.bc.util.GameUtils.reset();
          SceneManager.requestSwitch(currentContextId);
          break;
        default:
          break;
      }
    } else {
      switch (currentContextId) {
        case 766879465:
        case 766879475:
          RaceState.current.reset(0);
          saveHandler.restore();
          SceneManager.requestSwitch(currentContextId);
          break;
        case 2107385376:
          SceneManager.requestSwitch(currentContextId);
          break;
        default:
          // A started session whose saved scene is none of these goes to scene 613618837 and
          // reports failure.
          SceneManager.requestSwitch(613618837);
          return false;
      }
    }
    // Set only when the load reaches the end without an early return.
    retryCount = 15;
    if (reader.error != null) {
      return false;
    }
    return true;
  }

  public GameData() {
    instance = this;
    game = BreedersCupBetting.getInstance();
    // -1 means no day is selected until startRound picks one.
    dayIndex = -1;
    active = true;
    sceneLoader = new SceneLoader();
    contextM = new IntroContext();
    contextG = new BetResultsContext();
    contextD = new PayoutState();
    contextK = new SelectionMenu();
    timeContext = new PickGameState();
    contextL = new PostGameContext();
    contextI = new ConfirmContext();
    contextJ = new WheelBetContext();
    saveHandler = new SaveHandler();
    extras = new Extras();
    saveValid = true;


    scheduler = new Scheduler();
    // Scheduler.init is static, so it runs on every construction of GameData.
    Scheduler.init();
  }

  /**
   * Obtain the singleton
   */
  public static GameData getInstance() {
    if (instance == null) {
      new GameData();
    }
    return instance;
  }

  /**
   * Release the controller.
   */
  public static void release() {
    mainResources.close();
    mainResources.free();
    instance = null;
  }

  /**
   * Check if the controller is loaded and initialized.
   * @return true if ready
   */
  public final boolean isAvailable() {
    return true;
  }

  /**
   * Flag if a given context accepts the command.
   */
  public final boolean checkContext(int contextCommand, int contextId) {
    switch (contextId) {
      case -1237284816:
        return true;
      case 613618837:
      case 910198832:
        return CommandKeys.isCommandKey(contextCommand);
      case 766879475:
        return true;
      case 910193493:
        return false;
      case 2107385376:
      case 2107385395:
        return PickGameState.isFreeSpin();
      default:
        return false;
    }
  }

  /**
   * Get the context.
   */
  public final Scene getContext(int id) {
    switch (id) {
      case -1237284816:
        return contextL;
      case 613618837:
        return contextK;
      case 766879465:
        return contextD;
      case 766879475:
        return contextG;
      case 910193493:
        return contextI;
      case 910198832:
        return contextM;
      case 2107385376:
        return timeContext;
      case 2107385395:
        return contextJ;
      default:
        return null;
    }
  }

  /**
   * Reset the session.
   */
  public final void resetSession() {
    com.ralvidor.bc.context.ContextRegistry.reset();
  }

  /**
   * Disable game activity without pause.
   */
  public final void disable() {
    this.active = false;
  }

  /**
   * Reset the current day.
   */
  private void resetDay() {
    dayIndex = -1;
  }

  /**
   * Reset the round state.
   */
  public final void startRound(boolean start) {
    elapsedTime = 500;
    active = true;
    paused = false;
    started = start;
    clearRaces();
    resetDay();

    // Initialize BCL services.
    Services.initialize();

    if (start) {
      GameDate.reset();
      raceId = -1;
      bonusEnabled = false;
    } else {
      GameDate.setup();
      dayIndex = 0;

      // Two-level table lookup: the short at year*2 gives a pointer, the short at pointer+1 an
      // offset, and the short at pointer+offset the first race id.
      short ptr = Tables.readShort(RaceCalendar.data,
              GameDate.getYear() * 2);
      short bonusPtr = Tables.readShort(RaceCalendar.data,
              ptr + 1);

      raceId = Tables.readShort(RaceCalendar.data,
              ptr + bonusPtr);
      raceTime = RaceClock.timeFor(raceId, 0);

      raceCount = 0;
    }
  }

  /**
   * Adjust the game time, kept between 0 and 99999999.
   */
  public final void addTime(long delta) {
    if (delta < 0L) {
      if (elapsedTime + delta < 0L) {
        elapsedTime = 0;
      } else {
        elapsedTime = (int) (elapsedTime + delta);
      }
      // A negative delta returns here, so only forward time runs the scheduler update.
      return;
    }

    if (elapsedTime + delta > 99999999L) {
      elapsedTime = 99999999;
    } else {
      elapsedTime = (int) (elapsedTime + delta);
    }

    Scheduler.update(this);
  }

  /**
   * Fills count entries starting at offset, with 1-based race numbers equal to slot+1, and returns
   * count.
   */
  private static int buildRaces(int year,
          int dayIdx, Race[] raceContexts, int offset) {
    int prog = 0;
    int i = 0;

    int count = RaceCalendar.raceCount(
            year, dayIdx);
    int id;
    for (i = 0; i < count; ++i) {
      id = RaceCalendar.raceId(year, dayIdx,
              i);
      raceContexts[offset + i] = new Race(id);
      raceContexts[offset + i].number = (offset + i) + 1;
      ++prog;
    }
    return prog;
  }

  /**
   * Builds the race for one slot idx and numbers it idx+1.
   */
  private static boolean buildRace(int year, int dayIdx, int idx,
          Race[] raceContexts) {
    int raceIdx = RaceCalendar.raceId(year,
            dayIdx, idx);
    raceContexts[idx] = new Race(raceIdx);
    if (raceContexts[idx] != null) {
      raceContexts[idx].number = idx + 1;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Build the races step by step, spending at most stepTime milliseconds per call.
   * @return the races once all are built, else null
   */
  public final Race[] loadRacesTimed(long stepTime) {
    // A null array always restarts at stage 0, even if stage was left at 2.
    if (races == null) {
      stage = 0;
      loadSteps = 3;
      loadIndex = 0;
    } else if (races != null && stage == 2) {
      return races;
    }

    long now = System.currentTimeMillis();
    switch (stage) {
      case 0:
        // initialize races list
        loadSteps = RaceCalendar.raceCount(GameDate.getYear(), dayIndex) + 2;
        races = new Race[loadSteps - 2];
        ++stage;
        loadedCount = 0;
        ++loadIndex;
        break;

      case 1:
        int year = GameDate.getYear();

        // Each call builds races until stepTime milliseconds have passed since entry, then resumes
        // on the next call from loadIndex.
        while ((loadIndex < loadSteps - 1)
                && ((now + stepTime) > System.currentTimeMillis())) {
          if (!buildRace(year, dayIndex, loadIndex - 1, races)) {
            stage = 2;
            break;
          }
          ++loadedCount;
          ++loadIndex;
        }
        if (loadIndex >= (loadSteps - 1)) {
          stage = 2;
        }
        break;

      case 2:
        return races;
    }
    return null;
  }

  /**
   * Load the races for the selected day.
   * @return the races for the day
   */
  public final Race[] loadRaces() {
    // An existing array is returned unchanged, so a new day needs clearRaces first.
    if (races == null) {
      int year = GameDate.getYear();

      int size = RaceCalendar.raceCount(year,
              dayIndex);
      if ((year % 4 == 0) || GameDate.isLeapYear()) {
        Services.initialize();
      }

      loadedCount = 0;
      races = new Race[size];

      if (races != null) {
        loadedCount += buildRaces(year, dayIndex, races,
                loadedCount);
      } else {
        loadedCount = 0;
      }
    }
    return races;
  }

  /**
   * currentRace and raceCount are reset even when no races were built.
   */
  private void clearRaces() {
    if (races != null) {
      for (int i = 0; i < loadedCount; ++i) {
        races[i].dispose();
      }
      races = null;
      loadedCount = 0;
    }
    currentRace = null;
    raceCount = 0;
  }
}
