/*
 * Tests the options popup that '*' opens, by pressing keys on a GameCanvas through GameDriver and
 * reading its fields, some of them by name through GameDriver. Each test starts a game from a JAD
 * and presses select to pass the main menu's hint before opening the popup. The popup's entries
 * are reached by counting DOWN presses: music, volume, language, help and progress reset. Settings
 * are read again after GameDriver.restart to show that they were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PopupTest {
  /**
   * 42 is the character code of '*'.
   */
  private static final int STAR = 42;

  /** Starts a new game, dismisses the menu hint and opens the options with '*'. */
  private static GameCanvas options(String jad) throws Exception {
    GameCanvas canvas = GameDriver.start(jad);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, STAR);
    // Checking the popup here means that later presses in each test go to the popup, not to the
    // menu under it.
    assertTrue(canvas.popupVisible);
    return canvas;
  }

  @Test
  public void musicAndVolumeReachTheSoundPlayerAndPersist() throws Exception {
    GameCanvas canvas = options("game.jad");
    GameDriver.press(canvas, GameDriver.DOWN);
    GameDriver.press(canvas, GameDriver.RIGHT);
    assertTrue(canvas.getGameData().musicEnabled);
    // the player's flag is its mute flag
    assertFalse((Boolean) GameDriver.field(canvas.soundManager, "enabled"));
    GameDriver.press(canvas, GameDriver.DOWN);
    // After two RIGHT presses the player's volume reads 70, so this count depends on the starting
    // volume and the step size.
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.RIGHT);
    assertEquals(70, GameDriver.intField(canvas.soundManager, "volume"));
    // Twelve more steps go past the top, and the volume stops at 100 instead of growing further.
    for (int i = 0; i < 12; i++) {
      GameDriver.press(canvas, GameDriver.RIGHT);
    }
    assertEquals(100, canvas.getGameData().volume);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertFalse(canvas.popupVisible);

    // The restart reads the stored settings back, so both values must survive it.
    canvas = GameDriver.restart("game.jad");
    assertTrue(canvas.getGameData().musicEnabled);
    assertEquals(100, canvas.getGameData().volume);
  }

  /** The language list switches the texts and the banner's messages, also after a restart. */
  @Test
  public void languageChoiceSwitchesTextsAndBannerMessages() throws Exception {
    // This JAD opens on the banner, which SOFT_RIGHT passes; waitFor then blocks until a screen is
    // loaded.
    GameCanvas canvas = GameDriver.start("src/test/jad/gmg-boot.jad");
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    GameDriver.waitFor(() -> canvas.current != null && canvas.isReady() ? canvas : null);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, STAR);
    // Select opens the language list, DOWN moves to the second language and select applies it.
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.DOWN);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertEquals("Retour", canvas.getText(88));
    // The banner's message follows the chosen language too, not only the game's texts.
    assertTrue(canvas.gmgBanner.message.startsWith("D\u00e9couvrez"));
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);

    // The restart uses the plain JAD, so the language comes from saved data and not from the JAD.
    GameCanvas again = GameDriver.restart("game.jad");
    assertEquals("Retour", again.getText(88));
  }

  /** Help topics scroll; a forced break ('|') right after a hyphen ends one line and no more. */
  @Test(timeout = 60000)
  public void helpListOpensATopicThatScrolls() throws Exception {
    GameCanvas canvas = options("game.jad");
    for (int i = 0; i < 3; i++) {
      GameDriver.press(canvas, GameDriver.DOWN);
    }
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.paint(canvas);
    // Nine DOWN presses pass the visible rows, so the absolute item is selectedIndex plus
    // firstVisible.
    for (int i = 0; i < 9; i++) {
      GameDriver.press(canvas, GameDriver.DOWN);
    }
    // the list has scrolled to its last topic, Dance-Off
    assertEquals(209, canvas.itemIds[canvas.selectedIndex + canvas.firstVisible]);
    assertTrue(canvas.firstVisible > 0);
    for (int i = 0; i < 8; i++) {
      GameDriver.press(canvas, GameDriver.UP);
    }
    assertEquals(188, canvas.itemIds[canvas.selectedIndex + canvas.firstVisible]);
    GameDriver.press(canvas, GameDriver.SELECT);
    // subStage 1 is an open topic.
    assertEquals(1, canvas.subStage);
    GameDriver.paint(canvas);
    GameDriver.press(canvas, GameDriver.DOWN);
    assertEquals(1, canvas.scrollIndex);
    // The first Back closes the topic and the second leaves help for the popup's top level.
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertEquals(0, canvas.subStage);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertEquals(0, canvas.stage);
    assertTrue(canvas.popupVisible);
    // One forced break gives two lines; a '|' right after a hyphen must not add a third.
    assertEquals(2, canvas.layoutString("Dance-|Off", canvas.font, 200));
  }

  /** Resetting progress asks twice; No keeps everything. */
  @Test
  public void progressResetAsksTwice() throws Exception {
    GameCanvas canvas = options("game.jad");
    // The score is set so that a reset shows as a change.
    canvas.getGameData().score = 500;
    for (int i = 0; i < 4; i++) {
      GameDriver.press(canvas, GameDriver.DOWN);
    }
    GameDriver.press(canvas, GameDriver.SELECT);
    // Stage 2 is the first question; No leaves it with the score untouched.
    assertEquals(2, canvas.stage);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertEquals(0, canvas.stage);
    assertEquals(500, canvas.getGameData().score);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    // Yes leads to stage 3, the second question, and a second Yes clears the score.
    assertEquals(3, canvas.stage);
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    assertEquals(0, canvas.stage);
    assertEquals(0, canvas.getGameData().score);
  }

  /** '*' opens the popup over other screens too; closing it leaves the screen as it was. */
  @Test
  public void popupClosesBackToWhereItWasOpened() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, STAR);
    assertTrue(canvas.popupVisible);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertFalse(canvas.popupVisible);
    // Level select's state and cursor are unchanged after the popup closes.
    assertEquals(3, GameDriver.intField(canvas.current, "state"));
    assertEquals(0, GameDriver.intField(canvas.current, "cursor"));

    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    GameDriver.press(canvas, GameDriver.LEFT);
    GameDriver.press(canvas, GameDriver.LEFT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.waitFor(() -> canvas.current instanceof RaceScreen && canvas.isReady() ? canvas : null);
    // Select passes the stage's one-time hint before '*' is pressed over the race.
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, STAR);
    assertTrue(canvas.popupVisible);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertFalse(canvas.popupVisible);
    assertTrue(canvas.current instanceof RaceScreen);
  }
}
