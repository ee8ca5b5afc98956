/*
 * Acts as the application object that the Maglet host drives. It routes numbered lifecycle events
 * to start-up, shutdown and SceneManager calls for keys, updates, rendering and scene queries.
 * initialize publishes the singleton and creates the shared buffer, ByteStream and Storage that
 * GameData uses for its save records. It then registers GameData as the scene controller, requests
 * the first scene and starts the frame loop at 60 ms. The data-loaded flag records whether a
 * session record exists, and is forced false in mobile demo mode.
 */
package com.ralvidor.breederscup;

import com.ralvidor.gamecontext.SceneManager;
import com.ralvidor.io.ByteStream;
import com.ralvidor.io.Storage;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.maglet.MagletSettings;
import com.ralvidor.slic.ResourcePack;

public class BreedersCupBetting 
extends Maglet {

  /**
   * Scratch buffer of 25000 bytes that GameData's save and load methods share with byteStream for
   * both records.
   */
  public byte[] buffer;
  public ByteStream byteStream;
  public Storage recordStore;
  /**
   * Set from recordStore.hasRecord(1) at start-up; every read and write path goes through the
   * demo-mode check below.
   */
  private boolean dataLoaded = false;
  public boolean ready = false;
  private static BreedersCupBetting instance;
  /**
   * Time stamp of the last key or render tick; event 3 passes the milliseconds since it to
   * SceneManager.handleKey.
   */
  private int lastTick;

  public static BreedersCupBetting getInstance() {
    return instance;
  }

  /**
   * Returns the boolean result of the routed call, or true for lifecycle events; events 28 and
   * unknown numbers return false.
   */
  public final boolean handleEvent(int event, int _param0, int _param1, Object _data) {
    boolean doRender = false;

    switch (event) {
      case 4:
        return initialize();

      case 7:
        shutdown();
        return true;

      case 3:
        int now = (int) currentTime();
        doRender = SceneManager.handleKey((int) (currentTime() - lastTick));
        // Advancing lastTick makes the next key event measure only the time since this one.
        lastTick = now;
        return doRender;

      case 1:
        doRender = SceneManager.handleEvent(_data);
        return doRender;

      case 5:
        com.ralvidor.bc.sound.SoundManager.update();
        SceneManager.updateScene();
        repaint();
        return true;

      case 6:
        SceneManager.renderScene();
        // Restarts the key-timing interval at the end of each rendered frame.
        lastTick = (int) currentTime();
        setFrameInterval(60L);
        return true;

      case 2:
        doRender = SceneManager.isReady(_param0, _param1);

        return doRender;

      case 8:

        doRender = SceneManager.canUpdate(_param0);
        return doRender;

      case 9:
        doRender = SceneManager.canDraw(_param0);
        return doRender;

      case 28:
        return doRender;

      default:
        return doRender;
    }
  }

  protected final boolean initialize() {
    // Must come before GameData.getInstance below, because the GameData constructor captures
    // BreedersCupBetting.getInstance() for all its save and load calls.
    instance = this;

    com.ralvidor.bc.util.GameUtils.init();

    byteStream = new ByteStream();
    recordStore = new Storage("/breedersCupBetting");
    buffer = new byte[25000];

    this.dataLoaded = false;
    this.dataLoaded = recordStore.hasRecord(1);

    com.ralvidor.bc.context.ContextRegistry.init();
    GameData cachedData = GameData.getInstance();
    SceneManager.setController(cachedData);

    SceneManager.requestSwitch(910198832);

    try {
      GameData.mainResources = new ResourcePack("/main.spk");
    } catch (Exception e) {
    }

    this.running = true;
    setFrameInterval(60L);
    com.ralvidor.bc.sound.SoundManager.init();
    // Reads record 2 through the buffer and stream created above, so it has to follow their
    // creation.
    cachedData.loadHeader();
    lastTick = (int) currentTime();
    start();
    return true;
  }

  protected static void shutdown() {
    // getInstance creates a GameData if none exists, so release always has an instance to clear.
    GameData.getInstance();
    GameData.release();
    instance = null;
  }

  public final void stopAudio() {
    com.ralvidor.bc.sound.SoundManager.stop();
    com.ralvidor.bc.sound.SoundManager.release();
    // Event 7 is the number that handleEvent maps to shutdown.
    dispatchEvent(7, 0, 0, null, 15);
  }

  public static int getBalance() {
    // Requires initialize to have run, since instance is null before it and after shutdown.
    return getInstance().balance();
  }

  public static int getChips() {
    return getInstance().chips();
  }

  public final boolean getDataLoaded() {
    if (MagletSettings.mobileDemo) {
      return false;
    } else {
      return this.dataLoaded;
    }
  }

  public final void setDataLoaded(boolean dataLoaded) {
    if (MagletSettings.mobileDemo) {
      // In demo mode the argument is overridden, so the flag is never set true.
      dataLoaded = false;
    }
    this.dataLoaded = dataLoaded;
  }
}
