package com.ralvidor.breederscup;

import com.ralvidor.battle.context.BettingContext;
import com.ralvidor.bc.util.BreedersCupUtils;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.io.DataStream;
import com.ralvidor.io.RecordStore;

/**
 * Game entry point that answers lifecycle events from the midlet base class and owns the shared
 * save buffer and record store used by GameProgress.
 */
public class BreedersCupBetting extends com.ralvidor.maglet.GameMidlet {
	
	private boolean enabled = false; //disabled by default.

	/**
	 * Record data used for saving and loading. A buffer is allocated for the
	 * tool which performs the writes/reads of binary data. The record store
	 * itself just holds the data.
	 */
	public DataStream saveBuffer;
	public RecordStore recordStore;
	public byte[] saveData;

	/** Current game instance. */
	private static BreedersCupBetting instance2;

	/**
	 * The timing of the last update call.
	 */
	private int lastTime;

	public boolean ready2 = false;
	/** Accessor. */
	public static BreedersCupBetting getInstance2() {
		return (instance2);
	}
	/**
	 * Event codes are plain ints; an unlisted code returns false, and code 28 always returns
	 * false.
	 */
	public final boolean dispatchEvent(int eventType, int arg1, int arg2, Object param) {
		switch (eventType) {
		case 5:
			com.ralvidor.bc.sound.SoundController.stopMusic();
			com.ralvidor.gamecontext.ContextManager.pause();
			cancelTicks();
			return (true);
		case 9:
			return (ContextManager.keyPressed(arg1));
		case 8:
			return (ContextManager.keyReleased(arg1));
		case 2:
			return (ContextManager.timerFired(arg1, arg2));
		case 1:
			return (ContextManager.draw(param));
		case 28:
			return (false);
		
		case 4:
			return initialize();
		
		case 6:
			ContextManager.resume();
			lastTime = (int) nowMillis();
			
			// Ticking restarts at 60 after shutdown, the same interval initialize() uses.
			scheduleTicks(60L);
			
			return (true);
		case 7:
			advanceState();
			return true;
		case 3:
			// nowMillis() is narrowed to int both here and below, so lastTime holds only the low
			// 32 bits of the clock.
			int thisTime = (int) nowMillis();
			// The context manager decides from the time passed since the
			// last update; the update time is recorded either way.
			boolean allowed = ContextManager.tick(
					(int) (nowMillis() - lastTime));
			lastTime = thisTime;
			return allowed;
		}
		return false;
	}
	
	protected final boolean initialize() {
		// Set first because GameProgress reads getInstance2() in its field initializer when it is
		// created further down.
		instance2 = this;
		
		BreedersCupUtils.loadFonts();
		
		// Setup data streams.
		saveBuffer = new DataStream();
		recordStore = new RecordStore("/breedersCupBetting");
		saveData = new byte[64000];		
		
		//check if we have record already stored.
		enabled = false;
		// A stored record 1 (saved progress) enables the feature; getEnabled() still reports false
		// in the full version.
		enabled = recordStore.hasRecord(1);
		

		// Prepare game data.
		BettingContext.initialize();

		// getInstance() here constructs GameProgress, which needs saveBuffer, recordStore and
		// saveData to exist already.
		ContextManager.setStore(GameProgress
				.getInstance());
		ContextManager.requestIndex(910198832);

		// Load the main spritepack; failures are ignored.
    	try {
    		GameProgress.mainPack = new com.ralvidor.slic.SpriteCache("/main.spk");
    		Layout.promptSprite = new com.ralvidor.slic.AnimationPlayer(GameProgress.mainPack, 96);
    	} catch (Exception failure) {
    	}
    	
    	
    	ready = true;
		lastTime = (int) nowMillis();
		scheduleTicks(60L);
				
		//load and update the volume.
		com.ralvidor.bc.sound.SoundController.updateVolume();		
		
		// Reads record 2 through the buffers created above, so it has to run after them.
		GameProgress.getInstance().loadSettings();
		
		invalidateAll();
		
		return (true);
	}
	
	/**
	 * Drops the progress singleton and this game reference; getInstance() is called first so
	 * destroy() has an instance to release.
	 */
	protected static void advanceState() {
		GameProgress.getInstance();
		GameProgress.destroy();		
		instance2 = null;
	}
	
	public final void exitGame() {
		com.ralvidor.bc.sound.SoundController.startMusic();
		com.ralvidor.bc.sound.SoundController.unloadSounds();
		
		postEventWithPriority(
		         7, 0, 0, null, 15);
	}

	public static int getScreenWidth() {
		return getInstance2().getGameWidth();
	}

	public static int getScreenHeight() {
		return getInstance2().getGameHeight();
	}
	
	/**
	 * The full version always reports false, whatever was stored.
	 */
	public final boolean getEnabled(){			
		if(com.ralvidor.maglet.MainCanvas.fullVersion==true)
			return false;
		return enabled;
	}

	/**
	 * In the full version the stored value is forced to false, so a later getEnabled() in any
	 * version stays false.
	 */
	public final void setEnabled(boolean enabled){			
		if(com.ralvidor.maglet.MainCanvas.fullVersion==true)
			enabled=false;
		
		this.enabled = enabled;
	}
	
	
}
