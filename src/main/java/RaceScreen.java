/*
 * Runs the dance stage as a state machine: setState switches between the play modes (1, 2, 3 and
 * 11), the stage menu (4), the results screens (5 and 12) and several message and bonus-menu
 * states, while changeScreen drives a separate menuState that is shown only while paused. Each
 * update frame advances songClock from the music's media time or from elapsed time, samples the
 * note tracks loaded by readTrack, raises keyFlags for tracks whose active note changed, and then
 * runs the logic for the current mode. onKey turns key bits into soft-key commands and lane masks,
 * checkHit judges a press against the active notes, and applyScore and updateCombo turn the move
 * the player sprite matched into score and combo level. paint draws from the same state. init must
 * run first because it loads the game data, sprites, images and track data that every other method
 * reads. Swapping the dancer between player and opponent finishes later, through the onValue
 * callback.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage screen. It runs four dance modes (states 1, 2, 3 and 11) plus the menus, results
 * and message states around them. Track data drives the timing: tracks[i][j] = {start, length},
 * with lanes 0 to 3 for keys, track 4 as the note window and track 5 as the beat track.
 */
public final class RaceScreen
  extends BaseScreen
  implements ScreenHandler
{
  /**
   * Length of the first note-window note divided by 1000, which puts it in the same units as
   * elapsed and stateTime. expireHits adds it to press times, and animateTracks multiplies it by
   * 500 to get half a note in track units.
   */
  private int noteLength = 0;
  /**
   * Current mode as set by setState. It stays -1 until init chooses the first state, so the first
   * setState always runs its entry code.
   */
  private int state = -1;
  /**
   * Overlay shown while paused, changed only through changeScreen: 3 is the pause list, 1 the move
   * list, 2 a popup, 5 a help page, 6 and 7 text pages, and 4 means the overlay was closed by a
   * resume.
   */
  private int menuState = -1;
  /**
   * Phase inside a play state: 0 is practice with lane tiles, 1 is scored play and 2 is the
   * closing phase. Scoring in applyScore and updateCombo runs only in phase 1.
   */
  private int subState = -1;
  /**
   * Result of the last press in each lane: 0 none, 1 hit, 2 miss. checkHit writes it, expireHits
   * clears it after a delay, and the board painters draw it.
   */
  private int[] laneResults = new int[4];
  /**
   * stateTime of the latest press in each lane, read by expireHits to decide when the lane result
   * disappears.
   */
  private long[] hitTimes = new long[4];
  /**
   * Lane of the most recent press, set by checkHit. markChanged and updateChallenge read the
   * result of this lane only.
   */
  private int lastLane = 0;
  /**
   * Set after every handled press and cleared by update when a new note or beat starts, so a
   * second press on the same note is judged a miss by checkHit.
   */
  private boolean inputLocked = false;
  private int trackCount = 0;
  /**
   * Read by readTrack. The first index is the track and the second is the note, and each note is
   * {start, length} in the same units as songClock.
   */
  private int[][][] tracks;
  /**
   * Shared sound manager taken from the canvas in init. It is null before init, and most methods
   * call it without a check.
   */
  private SoundPlayer musicPlayer = null;
  /**
   * Song time in track-data units. It is -1 after resetDance, before the first sample is taken.
   */
  public long songClock = 0L;
  /**
   * Media time read on the previous frame. When the player reports the same value again, update
   * moves songClock on by elapsed time instead.
   */
  public long lastMediaTime = 0L;
  /**
   * For each track, the index of the note sampleTrack tests next. It becomes -1 once the last note
   * of that track has passed, and restartAtTrackEnd and resetDance set it back to 0.
   */
  private int[] noteIndices;
  /**
   * For each track, the note active at songClock, or null. markChanged compares this against the
   * previous frame to set keyFlags.
   */
  private int[][] currentTimes = null;
  /**
   * Notes starting within the next 1,000,000 units, from sliceTracks, with start times made
   * relative to songClock. A start of 0 or less means the note has begun.
   */
  private int[][][] visibleNotes;
  /**
   * One flag per track, true only on the frame where that track's active note became a different
   * note. Index 4 is the note window and index 5 the beat track.
   */
  private boolean[] keyFlags;
  /**
   * State of each board cell, by lane and then by cell: 1 empty, 2 lit by a note, 3 a miss mark
   * and 4 a hit mark. paintBoard passes each value to cardSprite.handleKey before drawing the
   * cell.
   */
  private int[][] cellStates = new int[4][5];
  /**
   * Milliseconds spent in the current state. setState resets it, and press times in hitTimes are
   * measured on this clock.
   */
  private long stateTime = 0L;
  private boolean paused = false;
  /**
   * State to return to after openSettings or after a dancer sprite finishes loading. It is -1 when
   * nothing is waiting.
   */
  private int savedState = -1;
  private Sprite playerSprite = null;
  private Sprite[] cardViews = null;
  private Sprite opponentSprite = null;
  private Sprite scenerySprite = null;
  private Sprite cardSprite = null;
  private Sprite cardSprite2 = null;
  private Sprite infoSprite = null;
  private Sprite labelSprite = null;
  private final int[] playerSpriteIds = {74, 75, 76, 77};
  private final int[] playerExtraIds = {78, 79, 80, 81};
  private final int[] playerPortraitIds = {27, 28, 29, 30};
  private final int[] firstOpponentExtras = {83};
  private final int[] thirdOpponentExtras = {87, 88};
  private final int[] secondOpponentExtras = {85};
  private final int[] fourthOpponentExtras = {90};
  private int portraitId = 0;
  /**
   * Frame count passed to the opponent Sprite built in onValue. init sets it to 7 for every club
   * with an opponent.
   */
  public int opponentFrameCount = 0;
  /**
   * Set in init from the Cheats-Enabled application property. When true, the confirm key in a play
   * state jumps straight to results.
   */
  private boolean cheatsEnabled = false;
  /**
   * Set by the cheat key. computePercent then returns 100, and setState(5) adds 4000 to the score
   * and clears it.
   */
  private boolean doubleFlag = false;
  private final int[] firstMusicIds = {133};
  private final int[] secondMusicIds = {135};
  private final int[] thirdMusicIds = {137};
  private final int[] fourthMusicIds = {139};
  private final int[] counterExtras = {98};
  private final int[] infoExtras = {69};
  private final int[] firstSpriteIds;
  private final int[][] firstSpriteExtras;
  private final int[] secondSpriteIds;
  private final int[][] secondSpriteExtras;
  private final int[] thirdSpriteIds;
  private final int[][] thirdSpriteExtras;
  private final int[] fourthSpriteIds;
  private final int[][] fourthSpriteExtras;
  private final int[] bonusSpriteIds;
  private final int[][] bonusSpriteExtras;
  private final int[] firstSceneryIds;
  private final int[][] firstSceneryExtras;
  private final int[] secondSceneryIds;
  private final int[][] secondSceneryExtras;
  private final int[] thirdSceneryIds;
  private final int[][] thirdSceneryExtras;
  private final int[] fourthSceneryIds;
  private final int[][] fourthSceneryExtras;
  private final int[] bonusSceneryIds;
  private final int[][] bonusSceneryExtras;
  private final int[] firstPropIds;
  private final int[][] firstPropExtras;
  private final int[] secondPropIds;
  private final int[][] secondPropExtras;
  private final int[] thirdPropIds;
  private final int[][] thirdPropExtras;
  private final int[] fourthPropIds;
  private final int[][] fourthPropExtras;
  private final int[] bonusPropIds;
  private final int[][] bonusPropExtras;
  private final int[][] firstSceneryPalettes;
  private final int[][] secondSceneryPalettes;
  private final int[][] thirdSceneryPalettes;
  private final int[][] fourthSceneryPalettes;
  private final int[] commonImageIds;
  private final int[] firstImageIds;
  private final int[] thirdImageIds;
  private final int[] secondImageIds;
  private final int[] fourthImageIds;
  private final int[] uiImageIds;
  private final int[] bonusImageIds;
  private final int[] extraImageIds;
  /**
   * Key masks for the four lanes, in lane order. Each equals the key bits tested in handleMainKeys
   * (1032 is 0x408, 16448 is 0x4040, 288 is 0x120 and 4112 is 0x1010), so a pressed key's mask can
   * be compared directly with the sequence entries.
   */
  private final int[] laneMasks;
  /**
   * Lane index of mask 1032, which is 0. updateTiles and paintPracticeBoard treat this lane as the
   * left tile.
   */
  private final int leftLaneIndex;
  /**
   * Lane index of mask 4112, which is 3, used as the right tile in practice.
   */
  private final int rightLaneIndex;
  /**
   * Music ids of the current club, loaded into the sound manager by init. It stays null in the
   * bonus stage, so no music is loaded there.
   */
  private int[] musicIds;
  private int[] imageIds;
  private int[] spriteIds;
  private int[][] spriteExtras;
  private int[] sceneryIds;
  private int[][] sceneryExtras;
  private int[] propIds;
  private int[][] propExtras;
  private int[][] sceneryPalettes;
  /**
   * Resource id of the track file for the current club or chosen challenge stage. loadTrackData
   * ignores negative ids.
   */
  private int trackDataId;
  private int opponentSpriteId;
  private int[] opponentExtras;
  private Sprite backSprite;
  private int musicId;
  private int opponentSpriteType;
  private int opponentPortraitId;
  /**
   * Fill colour for the whole screen, drawn by paintBackground before the sprites.
   */
  private int bgColor;
  private int titleTextId;
  /**
   * Time between beats in milliseconds, derived from the first two beat-track notes in
   * loadTrackData and passed to the player sprite as its timeout.
   */
  private int beatPeriod;
  private Image backgroundImage;
  /**
   * True for club 4. The bonus stage has no opponent, uses cardViews instead of the board sprites
   * and paints with paintBannerBackground.
   */
  private boolean bonusStage;
  private int[][] bonusPositions;
  /**
   * When true, modes 1 and 3 light board cells from the beat track. When false, the card sprite is
   * animated on each beat instead.
   */
  private boolean beatTrackMode;
  private int messageIconId;
  private String messageText;
  /**
   * Key of the one-time hint chosen by applyMenuOption, passed to gameData.isNotSeen and markSeen.
   * It is -1 when no hint is pending.
   */
  private int messageKey;
  /**
   * State that handleHintKeys enters once the hint shown in state 6 is dismissed.
   */
  private int pendingAction;
  private int centerX;
  private int buttonY;
  private int secondY;
  private int bottomY;
  private int titleY;
  /**
   * Running combo points, kept between 0 and the last threshold (44) by updateCombo.
   */
  private int comboPoints;
  /**
   * Combo tier 0 to 7 from scoreToTier. It sets the score multiplier through nextSlot and the most
   * moves the sprite may chain.
   */
  private int comboLevel;
  /**
   * Lower bounds of combo tiers 1 to 7. For example, 20 points lies between 16 and 22, so
   * scoreToTier returns tier 3.
   */
  private final int[] comboThresholds;
  /**
   * Style points that count as 100 percent in mode 1, from 100 for club 0 up to 400 for club 3.
   */
  private int targetScore;
  /**
   * Correct presses in the current run, clamped by checkHit to the total for modes 2 and 3.
   */
  private int hitCount;
  /**
   * Lane notes that start at or after the first note-window note, counted by countNotes. It is the
   * 100 percent mark in mode 2.
   */
  private int noteTotal;
  /**
   * Sum of sequenceLengths, 3 + 5 + 7 = 15, which is the 100 percent mark of the dance-off in mode
   * 3.
   */
  private int sequenceTotal;
  private int moveCount;
  private int bestMove;
  /**
   * Square of the challenge move's key count. setupChallenge adds the key count to it to give the
   * beat budget.
   */
  private int challengeBeats;
  /**
   * matchedIndex of the last move the sprite matched. A match with a different index counts as a
   * new move.
   */
  private int lastMoveId;
  /**
   * True when the last matched move differs from the one before it. comboDelta and styleGain give
   * full value only to new moves.
   */
  private boolean newMove;
  /**
   * Style points earned in mode 1. computePercent compares them with targetScore.
   */
  private int styleScore;
  /**
   * Multiplier used for the current press: baseMultiplier plus one when the extraMultiplier badge
   * is active.
   */
  private int multiplier;
  /**
   * Multiplier taken from the combo tier by nextSlot, 1 to 5.
   */
  private int baseMultiplier;
  private int score;
  private int percent;
  private boolean perfectBonus;
  private boolean passed;
  private int rating;
  /**
   * Total points held before this run, captured by resetDance so the score counter can show the
   * running total.
   */
  private int startingPoints;
  private int pointsBonus;
  private int qualifyBonus;
  private int doublePoints;
  private int baseScore;
  private boolean failHint;
  /**
   * Number of steps in each dance-off level. handleTrackChange sizes the sequence from it, and a
   * level index of 3 or more ends the dance-off.
   */
  private final int[] sequenceLengths;
  /**
   * Whose turn it is in the dance-off. It changes only in onBannerShown, after the banner bars
   * have closed in.
   */
  private boolean playerTurn;
  /**
   * Level whose sequence is currently built. handleTrackChange rebuilds the sequence only when the
   * level differs.
   */
  private int sequenceLevel;
  /**
   * Lane masks the opponent shows and the player must repeat in mode 3.
   */
  private int[] sequence;
  /**
   * Step of the sequence being shown or expected. -1 means no step is active, and handleMainKeys
   * then ignores lane keys in mode 3.
   */
  private int sequencePos;
  /**
   * Beats left in the current turn or challenge. It counts down once per beat-track note in
   * updateDanceOff and updateChallenge.
   */
  private int remainingBeats;
  /**
   * First index of the level 2 sequence that comes from the club's move rather than from random
   * lanes.
   */
  private int fixedStart;
  private int beatCounter;
  private boolean finished;
  /**
   * Lane masks the challenge move requires, one per key of the selected move.
   */
  private int[] challengeSequence;
  private int challengePos;
  /**
   * Full passes of the challenge sequence still required. computePercent counts completed passes
   * as the total minus this value.
   */
  private int challengeRounds;
  private int challengeTotal;
  /**
   * Misses the challenge still allows. It is at least 1 and goes below 0 when the last retry is
   * spent.
   */
  private int challengeRetries;
  private boolean challengeActive;
  /**
   * Fraction of screen height used by the top banner bar in the 16.16 form used here: 12/100, so
   * 0.12. The bottom bar uses 60/100.
   */
  private final int topBarRatio;
  private final int bottomBarRatio;
  /**
   * Current height of the top banner bar in pixels, driven by animate and clamped to topBarMax.
   */
  private int topBar;
  private int bottomBar;
  /**
   * Banner bar motion: 1 growing, -1 shrinking, 0 still.
   */
  private int barDirection;
  private int bottomBarMax;
  private int topBarMax;
  /**
   * Milliseconds into the bar animation. animate maps 0 to 500 ms onto the full bar height.
   */
  private int barTime;
  /**
   * True while the bars are fully shown and the portraits slide. Painters then hide the dancer and
   * show the banner.
   */
  private boolean bannerShown;
  /**
   * Milliseconds the portraits have been sliding, capped at 2000 when working out their position.
   */
  private int slideTime;
  private int leftEdge;
  private int rightEdge;
  /**
   * Distance the portraits travel, half of the wider portrait's width plus the screen width.
   */
  private int slideDistance;
  /**
   * Turn that will begin when the banner is fully shown. handleTrackChange sets it and
   * onBannerShown copies it into playerTurn.
   */
  private boolean nextPlayerTurn;
  private GameData gameData;
  private MenuItem labelItem;
  private MenuItem labelItem2;
  private MenuItem labelItem3;
  /**
   * Banner on screen in mode 3: 0 none, 1 the player's turn and 2 the opponent's. Keys and beats
   * are ignored while it is non-zero.
   */
  private int turnBanner;
  /**
   * Command sent when key bit 0x1 is pressed, and drawn as the left footer button. 0 matches no
   * handler.
   */
  private int cursorX;
  /**
   * Command sent when key bit 0x2 is pressed, and drawn as the right footer button.
   */
  private int cursorY;
  private int savedCursorX;
  private int savedCursorY;
  /**
   * How long the challenge message stays, in milliseconds, compared with messageTime by
   * updateChallenge.
   */
  private int messageDuration;
  private int messageTime;
  private boolean messageShowing;
  /**
   * Text id of the message currently shown, or -1. drawChannel restarts the timer only when the id
   * changes.
   */
  private int messageId;
  /**
   * Index of the first move shown in the move list.
   */
  private int scrollPos;
  /**
   * Move selected in the move list, used as the index into Sprite.getSequences() and gameData item
   * levels.
   */
  private int selectedMove;
  /**
   * Rows that fit in the move list, computed by paintMenuList. moveCursor scrolls using the value
   * from the last paint.
   */
  private int visibleRows;
  private int menuIndex;
  private int pauseIndex;
  private Image resultImage;
  private int bubblePointerX;
  private int bubblePointerY;
  private int bannerY;
  private Image hostImage;
  private int textWidth;
  private int panelPad;
  private int panelWidth;
  private int bonusPointerX;
  private int bonusPointerY;
  public boolean percentBoost;
  public boolean extraMultiplier;
  public boolean comboGuard;
  /**
   * When set, the next init opens straight into the dance-off and clears the flag.
   */
  private static boolean startWithSequence = false;
  private final int[] bonusMenuIds;
  private final int[] stageMenuIds;
  private int stageMenuCount;
  /**
   * Text ids of the pause list entries in display order. pauseIndex indexes this array.
   */
  private final int[] pauseMenuIds;
  private final int[] challengeLabelIds;
  private String hintText;

  public RaceScreen(GameCanvas canvas)
  {
    super(canvas, 1);
    this.firstSpriteIds = new int[] { 99 };
    this.firstSpriteExtras = new int[][] { { 100 } };
    this.secondSpriteIds = new int[] { 99 };
    this.secondSpriteExtras = new int[][] { { 101 } };
    this.thirdSpriteIds = new int[] { 99 };
    this.thirdSpriteExtras = new int[][] { { 102 } };
    this.fourthSpriteIds = new int[] { 99 };
    this.fourthSpriteExtras = new int[][] { { 103 } };
    this.bonusSpriteIds = new int[] { 113 };
    this.bonusSpriteExtras = new int[][] { { 114 } };
    this.firstSceneryIds = new int[] { 106, 91 };
    this.firstSceneryExtras = new int[][] { { 107 }, { 92 } };
    this.secondSceneryIds = new int[] { 106, 91 };
    this.secondSceneryExtras = new int[][] { { 108 }, { 92 } };
    this.thirdSceneryIds = new int[] { 106, 91 };
    this.thirdSceneryExtras = new int[][] { { 109 }, { 92 } };
    this.fourthSceneryIds = new int[] { 106, 91 };
    this.fourthSceneryExtras = new int[][] { { 110 }, { 92 } };
    this.bonusSceneryIds = new int[0];
    this.bonusSceneryExtras = new int[0][];
    this.firstPropIds = new int[] { 126, 120 };
    this.firstPropExtras = new int[][] { { 123 }, { 121 } };
    this.secondPropIds = new int[] { 126, 120 };
    this.secondPropExtras = new int[][] { { 122 }, { 121 } };
    this.thirdPropIds = new int[] { 126, 120 };
    this.thirdPropExtras = new int[][] { { 124 }, { 121 } };
    this.fourthPropIds = new int[] { 126, 120 };
    this.fourthPropExtras = new int[][] { { 125 }, { 121 } };
    this.bonusPropIds = new int[0];
    this.bonusPropExtras = new int[0][];
    this.firstSceneryPalettes = new int[][] { { -1 }, { 93 } };
    this.secondSceneryPalettes = new int[][] { { -1 }, { 94 } };
    this.thirdSceneryPalettes = new int[][] { { -1 }, { 95 } };
    this.fourthSceneryPalettes = new int[][] { { -1 }, { 96 } };
    this.commonImageIds = new int[] { 7, 22, 23, 24, 25, 50, 51, 48, 49, 46, 47, 44, 45 };
    this.firstImageIds = new int[] { 31 };
    this.thirdImageIds = new int[] { 33 };
    this.secondImageIds = new int[] { 32 };
    this.fourthImageIds = new int[] { 34 };
    this.uiImageIds = new int[] { 35 };
    this.bonusImageIds = new int[] { 63, 64, 36 };
    this.extraImageIds = new int[] { 98 };
    // The order of these entries defines lane numbers 0 to 3 for tracks, laneResults, cellStates
    // and the board frames.
    this.laneMasks = new int[] { 1032, 16448, 288, 4112 };
    // laneOf only reads laneMasks, so laneMasks must be assigned before these two lines.
    this.leftLaneIndex = laneOf(1032);
    this.rightLaneIndex = laneOf(4112);
    this.musicIds = null;
    this.imageIds = null;
    this.spriteIds = null;
    this.spriteExtras = null;
    this.sceneryIds = null;
    this.sceneryExtras = null;
    this.propIds = null;
    this.propExtras = null;
    this.sceneryPalettes = null;
    this.trackDataId = -1;
    this.opponentSpriteId = -1;
    this.opponentExtras = null;
    this.backSprite = null;
    this.musicId = -1;
    this.opponentSpriteType = -1;
    this.opponentPortraitId = -1;
    this.bgColor = 0;
    this.titleTextId = -1;
    this.beatPeriod = 0;
    this.backgroundImage = null;
    this.bonusStage = false;
    this.bonusPositions = null;
    this.beatTrackMode = false;
    this.messageIconId = 0;
    this.messageText = null;
    this.messageKey = -1;
    this.pendingAction = -1;
    this.centerX = 0;
    this.buttonY = 0;
    this.secondY = 0;
    this.bottomY = 0;
    this.titleY = 0;
    this.comboPoints = 0;
    this.comboLevel = 0;
    // Seven thresholds give tiers 1 to 7. The last one, 44, is also the cap on comboPoints.
    this.comboThresholds = new int[] { 6, 14, 16, 22, 26, 34, 44 };
    this.targetScore = 0;
    this.hitCount = 0;
    this.noteTotal = 0;
    this.sequenceTotal = 0;
    this.moveCount = 0;
    this.challengeBeats = 0;
    this.lastMoveId = 0;
    this.newMove = false;
    this.styleScore = 0;
    this.multiplier = 1;
    this.baseMultiplier = 1;
    this.score = 0;
    this.percent = 0;
    this.perfectBonus = false;
    this.passed = false;
    this.rating = 0;
    this.startingPoints = 0;
    this.pointsBonus = 0;
    this.qualifyBonus = 0;
    this.doublePoints = 0;
    this.baseScore = 0;
    this.failHint = false;
    // A level 2 sequence holds seven steps, so a club move of four keys leaves three random steps
    // before it.
    this.sequenceLengths = new int[] { 3, 5, 7 };
    this.playerTurn = true;
    this.sequenceLevel = -1;
    this.sequence = null;
    this.sequencePos = 0;
    this.remainingBeats = 0;
    this.fixedStart = 0;
    this.beatCounter = 0;
    this.finished = false;
    this.challengeSequence = null;
    this.challengePos = 0;
    this.challengeRounds = 0;
    this.challengeTotal = 0;
    this.challengeRetries = 0;
    this.challengeActive = false;
    // 786432 and 6553600 are 12 and 100 shifted left by 16, so this ratio is 0.12. The next line
    // gives 60/100 = 0.6 in the same way.
    this.topBarRatio = FixedMath.div(786432, 6553600);
    this.bottomBarRatio = FixedMath.div(3932160, 6553600);
    this.topBar = 0;
    this.bottomBar = 0;
    this.barDirection = 0;
    this.bottomBarMax = 0;
    this.topBarMax = 0;
    this.barTime = 0;
    this.bannerShown = false;
    this.slideTime = 0;
    this.leftEdge = 0;
    this.rightEdge = 0;
    this.slideDistance = 0;
    this.nextPlayerTurn = false;
    this.gameData = null;
    this.labelItem = null;
    this.labelItem2 = null;
    this.labelItem3 = null;
    this.turnBanner = 0;
    this.cursorX = -1;
    this.cursorY = -1;
    this.savedCursorX = -1;
    this.savedCursorY = -1;
    this.messageDuration = 0;
    this.messageTime = 0;
    this.messageShowing = false;
    this.messageId = -1;
    this.scrollPos = 0;
    this.selectedMove = 0;
    this.visibleRows = 2;
    this.menuIndex = 0;
    this.pauseIndex = 0;
    this.bubblePointerX = 0;
    this.bubblePointerY = 0;
    this.bannerY = 0;
    this.textWidth = 0;
    this.panelPad = 0;
    this.panelWidth = 0;
    this.bonusPointerX = 0;
    this.bonusPointerY = 0;
    this.percentBoost = false;
    this.extraMultiplier = false;
    this.comboGuard = false;
    this.bonusMenuIds = new int[] { 88, 106 };
    this.stageMenuIds = new int[] { 107, 105, 108 };
    // The summary painter and key handler both loop to this count, so rows follow stageMenuIds
    // order.
    this.stageMenuCount = this.stageMenuIds.length;
    this.pauseMenuIds = new int[] { 52, 57, 56, 59, 55, 54 };
    this.challengeLabelIds = new int[] { 41, 42, 43, 44 };
    this.hintText = null;
  }

  /**
   * Picks the one-time hint for an entered state and shows it through state 6 if the player has
   * not seen it yet. The option numbers match the state numbers setState passes in: 1, 2 and 3 are
   * play modes, 4 the stage menu and 7 the bonus menu. It returns true when state 6 takes over,
   * which also stops setState from starting the music. Case 4 shows a different text when the last
   * results set failHint.
   */
  private boolean applyMenuOption(int option)
  {
    switch (option) {
    case 1:
      this.messageKey = 64;
      this.messageIconId = 206;
      this.messageText = this.canvas.getText(207);
      break;
    case 2:
      this.messageKey = 32;
      this.messageIconId = 204;
      this.messageText = this.canvas.getText(205);
      break;
    case 3:
      this.messageKey = 128;
      this.messageIconId = 209;
      this.messageText = this.canvas.getText(210);
      break;
    case 4:
      if (this.failHint) {
        this.messageKey = 512;
        this.messageIconId = 11;
        this.messageText = this.canvas.getText(2);
        break;
      }
      if (!this.failHint) {
        this.messageKey = 16;
        this.messageIconId = 200;
        this.messageText = this.canvas.getText(201);
        this.messageText = this.messageText + this.canvas.getText(202);
      }
      break;
    case 7:
      this.messageKey = 4;
      this.messageIconId = 192;
      this.messageText = this.canvas.getText(193);
      break;
    default:
      break;
    }
    // Option 6 is excluded because setState(6) calls this method again with 6, and without the
    // check it could open the hint state once more.
    if ((option != 6) && (this.messageKey >= 0) && (this.gameData.isNotSeen(this.messageKey))) {
      this.pendingAction = option;
      setState(6);
      return true;
    }
    return false;
  }

  /**
   * Runs the entry steps of the new state and only then stores it, so every case still sees the
   * old value of this.state. It does nothing when the state does not change. computePercent in
   * cases 5 and 12 relies on this, because it branches on the play state that is being left.
   * Exceptions thrown by entry steps are printed, and the state is then left as it was.
   */
  private void setState(int newState)
  {
    try {
      if (this.state != newState) {
        // Leaving the dance-off drops any banner, so a later entry to mode 3 can start a new one
        // in startTurnBanner.
        if ((this.state == 3) && (this.turnBanner != 0)) {
          this.turnBanner = 0;
        }
        switch (newState) {
        case 1:
        case 2:
          this.failHint = false;
          // resetDance must run before the sprite is configured, because it calls
          // playerSprite.reset().
          resetDance();
          setCursor(0, 64);
          layoutPanels();
          // Mode 2 records game mode 1 and mode 1 records game mode 0. The results code later
          // checks gameMode 0 for failHint, achievements and style points.
          if (newState == 2) {
            this.gameData.setGameMode(1);
          } else if (newState == 1) {
            this.gameData.setGameMode(0);
          }
          this.playerSprite.setTimeout(this.beatPeriod);
          // The player sprite is built by init or onValue before this point, so these calls assume
          // a dancer is loaded.
          this.musicPlayer.selectSound(this.musicId);
          this.playerSprite.enabledMask = this.gameData.getMasteredMask();
          // Every timed run begins in the practice phase. Each new note on the note window then
          // moves it on, in update.
          setSubState(0);
          this.canvas.setPaced(false);
          break;
        case 3:
          resetDance();
          layoutPanels();
          this.finished = false;
          this.gameData.setGameMode(2);
          setSubState(1);
          // resetDance has just made playerTurn true, so asking for level 0 with turn false builds
          // the three-step sequence and starts the opponent's banner. The startTurnBanner(2) call
          // below then finds a banner running and does nothing.
          handleTrackChange(0, false);
          this.musicPlayer.selectSound(this.musicId);
          startTurnBanner(2);
          this.playerSprite.setScroll(this.centerX, this.buttonY);
          this.playerSprite.enabledMask = this.gameData.getMasteredMask();
          this.playerSprite.setTimeout(this.beatPeriod);
          this.canvas.setPaced(false);
          setCursor(0, 64);
          break;
        // Entering the stage menu stops the music and clears the run. If the opponent was the
        // dancer, its sprite and images are unloaded and the player sprite is loaded again. That
        // load finishes in onValue, which also sets the player's position.
        case 4:
          setCursor(87, 88);
          this.musicPlayer.stopAll();
          this.cardSprite.setSequence(21);
          resetDance();
          if (this.playerSprite == null) {
            if (this.opponentSprite != null) {
              this.opponentSprite = null;
              ResourceLoader.unloadSprite(this.opponentSpriteId);
              ResourceLoader.unloadImages(this.opponentExtras);
            }
            loadPlayerSprite();
            break;
          }
          this.playerSprite.setScroll(this.centerX, this.buttonY);
          break;
        case 5:
          this.failHint = false;
          this.musicPlayer.stopAll();
          this.canvas.setPaced(true);
          setCursor(63, 0);
          this.cardSprite.setSequence(21);
          // Results are built in this order: the play percent, the best and average scores, then
          // the bonuses. For example, a passing 80 percent adds a points bonus of 300/100 * 80 =
          // 240, and a qualified rating of 70 adds 600/100 * 70 = 420.
          this.percent = computePercent();
          this.perfectBonus = this.gameData.submitScore(this.percent);
          this.rating = this.gameData.getAverageScore();
          this.passed = GameData.isScorePassing(this.percent);
          // baseScore keeps the score before any bonus, so paintResults can list each bonus line
          // on its own.
          this.baseScore = this.score;
          if (this.doubleFlag) {
            this.score += 4000;
          }
          this.doubleFlag = false;
          if (this.passed) {
            this.pointsBonus = FixedMath.mul(FixedMath.div(19660800, 6553600), this.percent << 16) >> 16;
            this.score += this.pointsBonus;
          } else if (this.gameData.gameMode == 0) {
            this.failHint = true;
          }
          // The perfect bonus needs exactly 100 percent, and submitScore must also report it as a
          // new best.
          if ((this.percent == 100) && (this.perfectBonus)) {
            this.doublePoints = 200;
            this.score += this.doublePoints;
          }
          if (this.gameData.isCurrentQualified()) {
            this.qualifyBonus = FixedMath.mul(FixedMath.div(39321600, 6553600), this.rating << 16) >> 16;
            this.score += this.qualifyBonus;
          }
          if (this.playerSprite != null) {
            this.playerSprite.reset();
          }
          // The final score, with all bonuses added, goes into the saved total before saving.
          this.gameData.addScore(this.score);
          this.gameData.saveGame();
          break;
        case 6:
          this.musicPlayer.stopAll();
          this.canvas.showMessage(this.messageText);
          setCursor(63, 0);
          break;
        case 7:
          setCursor(87, 88);
          layoutPanels();
          this.playerSprite.setScroll(this.centerX, this.buttonY);
          resetDance();
          this.canvas.resetAnimation();
          this.canvas.resetTextScroll();
          this.menuIndex = 1;
          break;
        case 8:
          updateSelection();
          break;
        case 9:
          this.menuIndex = 0;
          refreshMusicChoiceKeys();
          break;
        case 10:
          this.canvas.layoutText(39, this.labelItem, this.canvas.panelWidth());
          setCursor(90, 91);
          break;
        case 11:
          this.finished = false;
          setupChallenge();
          resetDance();
          setCursor(0, 64);
          layoutPanels();
          this.gameData.setGameMode(3);
          setSubState(1);
          this.musicPlayer.selectSound(this.musicId);
          // In the challenge, only the chosen move is allowed, and its length sets the
          // move count.
          this.playerSprite.enabledMask = 1 << this.selectedMove;
          this.playerSprite.setMaxInputs(Sprite.getSequences()[this.selectedMove].length);
          this.playerSprite.setTimeout(this.beatPeriod);
          setCursor(0, 64);
          drawChannel(33);
          this.canvas.setPaced(false);
          break;
        case 12:
          this.musicPlayer.stopAll();
          this.canvas.setPaced(true);
          // The percent here still uses mode 11's formula, because this.state is not updated yet.
          this.percent = computePercent();
          // A move already at level 3 only shows a message. Otherwise a 100% run upgrades it to
          // level 3 and saves.
          if (this.gameData.getItemLevel(this.selectedMove) == 3) {
            if (this.percent == 100) {
              this.hintText = this.canvas.getText(50);
              this.canvas.layoutText(50, this.labelItem, this.textWidth);
            } else {
              this.hintText = this.canvas.getText(51);
              this.canvas.layoutText(51, this.labelItem, this.textWidth);
            }
          } else {
            if (this.percent == 100) {
              this.hintText = this.canvas.getText(48);
              this.canvas.layoutText(48, this.labelItem, this.textWidth);
            } else {
              this.hintText = this.canvas.getText(49);
              this.canvas.layoutText(49, this.labelItem, this.textWidth);
            }
            if (this.percent == 100) {
              this.gameData.setItemLevel(this.selectedMove, 3);
              this.gameData.saveGame();
            }
          }
          setCursor(63, 0);
          break;
        case 13:
          this.canvas.layoutText(40, this.labelItem, this.canvas.panelWidth() - GameCanvas.panelPadding() * 2);
          setCursor(0, 88);
          break;
        case 14:
          this.canvas.showMessage(this.canvas.getText(3));
          setCursor(0, 88);
          break;
        default:
          break;
        }
        // stateTime restarts with every state, so press times and hit expiry in expireHits are
        // measured from entry.
        this.state = newState;
        this.stateTime = 0L;
        // Music starts only for the four play modes, only with music enabled, and only when no
        // hint screen was opened for the new state.
        if ((!applyMenuOption(this.state)) && (this.gameData.musicEnabled)
            && ((this.state == 2) || (this.state == 1) || (this.state == 3) || (this.state == 11))) {
          this.musicPlayer.playCurrent();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Works out the percent for the current state using 16.16 fixed-point arithmetic. Mode 2 gives
   * hits over notes, for example 30 of 40 gives 75. Mode 1 gives style points over targetScore,
   * clamped first, so 50 of 100 gives 50. Mode 3 gives hits over the 15 dance-off steps. Mode 11
   * gives completed passes over total passes, so 3 of 4 gives 75. Any other state gives 0.
   */
  private final int computePercent()
  {
    int result = 0;
    if (this.state == 2) {
      result = FixedMath.div(this.hitCount * 100 << 16, this.noteTotal << 16) >> 16;
    } else if (this.state == 1) {
      int clamped = GameCanvas.clamp(this.styleScore, 0, this.targetScore);
      result = FixedMath.mul(FixedMath.div(clamped << 16, this.targetScore << 16), 6553600) >> 16;
    } else if (this.state == 3) {
      result = FixedMath.div(this.hitCount * 100 << 16, this.sequenceTotal << 16) >> 16;
    } else if (this.state == 11) {
      result = FixedMath.div((this.challengeTotal - this.challengeRounds) * 100 << 16, this.challengeTotal << 16) >> 16;
    }
    // The percentBoost badge adds half again, rounded down: 60 becomes 90. The clamp below caps
    // the result at 100.
    if (this.percentBoost) {
      result += result >> 1;
    }
    if (this.doubleFlag) {
      result = 100;
    }
    return GameCanvas.clamp(result, 0, 100);
  }

  /**
   * Moves the dance-off to a level and a turn. A negative level or an already finished run is
   * ignored. Level 3 or higher marks the run finished and starts the canvas finish, and
   * updateDanceOff then opens results when the canvas reports it is done. A new level rebuilds the
   * sequence. A new turn clears the lane results and starts the banner that later switches turns.
   */
  private void handleTrackChange(int level, boolean turn)
  {
    if ((level < 0) || (this.finished)) {
      return;
    }
    if (level >= 3) {
      this.finished = true;
      this.canvas.finish();
      return;
    }
    // Any change of level or turn hides the current step and clears lane marks, so the new turn
    // starts with an empty board.
    if ((level != this.sequenceLevel) || (turn != this.playerTurn)) {
      this.sequencePos = -1;
      for (int i = 0; i < 4; i++) {
        this.laneResults[i] = 0;
      }
      this.beatCounter = 0;
    }
    if (level != this.sequenceLevel) {
      this.sequence = new int[this.sequenceLengths[level]];
      Random random = new Random();
      // Level 2 ends with the club item's move. For example, with seven steps and a four-key move,
      // fixedStart is 3: steps 0 to 2 are random lanes and steps 3 to 6 follow the move's keys.
      if (level == 2) {
        int challenge = this.gameData.getClubItemIndex();
        int[][] sequences = Sprite.getSequences();
        this.fixedStart = this.sequence.length - sequences[challenge].length;
        for (int i = 0; i < this.sequence.length; i++) {
          if (i < this.fixedStart) {
            int value = Math.abs(random.nextInt());
            this.sequence[i] = this.laneMasks[value % this.laneMasks.length];
          } else {
            // Key bits 1, 2, 4 and 8 map to lanes 1032, 4112, 288 and 16448. handleMainKeys sends
            // the same bits for hits in those lanes.
            switch (sequences[challenge][i - this.fixedStart]) {
            case 1:
              this.sequence[i] = 1032;
              break;
            case 2:
              this.sequence[i] = 4112;
              break;
            case 4:
              this.sequence[i] = 288;
              break;
            case 8:
              this.sequence[i] = 16448;
              break;
            default:
              break;
            }
          }
        }
      } else {
        for (int i = 0; i < this.sequence.length; i++) {
          int value = Math.abs(random.nextInt());
          this.sequence[i] = this.laneMasks[value % this.laneMasks.length];
        }
      }
      this.sequenceLevel = level;
    }
    // The turn is not switched here. nextPlayerTurn is copied into playerTurn in onBannerShown,
    // after the bars close in.
    if (turn != this.playerTurn) {
      this.nextPlayerTurn = turn;
      if (turn) {
        startTurnBanner(1);
        return;
      }
      startTurnBanner(2);
    }
  }

  /**
   * Uses gameData.stage as the index and falls back to entry 0 when the stage lies outside the
   * table. playerSpriteId and playerPortraitId below use the same rule.
   */
  private final int[] playerExtras()
  {
    int index;
    if (((index = this.gameData.stage) < 0) || (index >= this.playerExtraIds.length)) {
      index = 0;
    }
    return new int[] { this.playerExtraIds[index] };
  }

  private final int playerSpriteId()
  {
    int index;
    if (((index = this.gameData.stage) < 0) || (index >= this.playerSpriteIds.length)) {
      index = 0;
    }
    return this.playerSpriteIds[index];
  }

  private final int playerPortraitId()
  {
    int index;
    if (((index = this.gameData.stage) < 0) || (index >= this.playerPortraitIds.length)) {
      index = 0;
    }
    return this.playerPortraitIds[index];
  }

  // Swaps the dancing sprite between the player and the opponent.
  private void swapDancer()
  {
    if (this.opponentSpriteId < 0) {
      return;
    }
    if (this.gameData.musicEnabled) {
      this.musicPlayer.stopIfPlaying();
    }
    if (this.playerTurn) {
      this.opponentSprite = null;
      ResourceLoader.unloadSprite(this.opponentSpriteId);
      ResourceLoader.unloadImages(this.opponentExtras);
      loadPlayerSprite();
      return;
    }
    if (!this.playerTurn) {
      this.playerSprite = null;
      ResourceLoader.unloadSprite(playerSpriteId());
      ResourceLoader.unloadImages(playerExtras());
      ResourceLoader.loadTrack(this.opponentSpriteId, this.opponentExtras, null, 0, true, this, 1);
    }
  }

  /**
   * Changes the play phase and sets up the card sprite for it. Values other than 0, 1 and 2 return
   * before subState is stored. Phase 2 also sends 1024 to the player sprite.
   */
  private void setSubState(int mode)
  {
    if (mode != this.subState) {
      switch (mode) {
      case 0:
        if (this.cardSprite != null) {
          this.cardSprite.setSequence(20);
          this.cardSprite.setFrameRate(0);
        }
        break;
      case 1:
        switch (this.state) {
        case 1:
          this.cardSprite.setSequence(21);
          break;
        default:
          break;
        }
        if (this.cardSprite != null) {
          this.cardSprite.setFrameRate(0);
        }
        break;
      case 2:
        if (this.cardSprite != null) {
          this.cardSprite.setSequence(21);
          this.cardSprite.setFrameRate(6);
        }
        this.playerSprite.handleKey(1024);
        break;
      default:
        return;
      }
      this.subState = mode;
    }
  }

  /**
   * Runs one frame. Outside the bonus stage, when no dancer sprite exists and the game is paused
   * or outside modes 1 to 3, only the canvas is updated, followed by a garbage collection and a 50
   * ms sleep. Otherwise only the four play modes go on, and they advance the song clock, sample
   * the tracks, run the mode's logic and update the sprites. Any exception is printed and the
   * frame is dropped.
   */
  public final void update(long elapsed)
  {
    try {
      if ((!this.bonusStage) && (this.playerSprite == null) && (this.opponentSprite == null)
          && ((this.paused) || ((this.state != 3) && (this.state != 1) && (this.state != 2)))) {
        this.canvas.update(elapsed);
        System.gc();
        try {
          Thread.sleep(50L);
          return;
        } catch (InterruptedException e) {
          e.printStackTrace();
          return;
        }
      }
      if (this.paused) {
        return;
      }
      this.stateTime += elapsed;
      boolean soundEnabled = this.gameData.musicEnabled;
      // Modes 1, 2 and 11 have no extra per-frame step here. Mode 3 also runs the banner
      // animation. Every other state returns, so the song clock only moves in play modes.
      switch (this.state) {
      case 1:
      case 2:
      case 11:
        break;
      case 3:
        animate(elapsed);
        break;
      default:
        return;
      }
      // In modes 1 and 2 each new note-window note moves the phase on: practice, then scored, then
      // closing, and on the next one to results. Results also open when the music reports end of
      // media. The flag is cleared so the same note cannot move two phases.
      if ((this.state != 3) && (this.state != 11)) {
        if ((this.subState == 1) && (this.keyFlags[4])) {
          setSubState(2);
          this.keyFlags[4] = false;
          return;
        }
        if ((this.subState == 0) && (this.keyFlags[4])) {
          setSubState(1);
          this.keyFlags[4] = false;
          return;
        }
        if (((this.subState == 2) && (this.keyFlags[4])) || ((soundEnabled) && (this.musicPlayer.wasEndOfMedia()))) {
          setState(5);
          this.keyFlags[4] = false;
          return;
        }
      }
      // Must run before songClock advances. It wraps all tracks back to their start once the note
      // window's last note has passed.
      restartAtTrackEnd(this.songClock);
      long mediaTime;
      if (soundEnabled) {
        // A repeated media time means the player has not moved on, so elapsed milliseconds times
        // 1000 are added to keep the clock in track units. A new media time replaces the clock
        // outright.
        if ((mediaTime = this.musicPlayer.getMediaTime()) == this.lastMediaTime) {
          this.songClock += elapsed * 1000L;
        } else {
          this.songClock = mediaTime;
        }
      } else {
        // With music off, the clock runs on elapsed time alone, and mediaTime copies it so
        // lastMediaTime stays in step.
        this.songClock += elapsed * 1000L;
        mediaTime = this.songClock;
      }
      // sampleTrack must follow the clock update so notes are judged against this frame's time.
      // markChanged then turns the difference from last frame into keyFlags.
      this.currentTimes = markChanged(sampleTrack(), this.currentTimes);
      // Slices the notes that start within the next 1,000,000 units. Their start times are
      // relative to songClock.
      this.visibleNotes = sliceTracks(1000000, 0);
      // The press lock lifts when a lane note starts (mode 2 or practice), or otherwise when a
      // beat starts. After that, one more press can score.
      if ((this.state == 2) || (this.subState == 0)) {
        for (int i = 0; i < this.laneMasks.length; i++) {
          if (this.keyFlags[i]) {
            this.inputLocked = false;
            break;
          }
        }
      } else if (this.keyFlags[5]) {
        this.inputLocked = false;
      }
      if (this.state == 3) {
        updateDanceOff();
      } else if (this.state == 11) {
        updateChallenge(elapsed);
      }
      // Only one dancer is updated. While a swap loads, both are null and neither runs.
      if (this.playerSprite != null) {
        this.playerSprite.update(elapsed);
      } else if (this.opponentSprite != null) {
        this.opponentSprite.update(elapsed);
      }
      // Board, strip and counter sprites exist only outside the bonus stage. The bonus stage
      // animates its four card views instead.
      if (!this.bonusStage) {
        this.cardSprite2.update(elapsed);
        updateStrip(elapsed);
        updateOverlayB(elapsed);
        updateTrackStates(elapsed, this.visibleNotes);
        this.infoSprite.update(elapsed);
      } else {
        animateTracks(elapsed, this.visibleNotes);
      }
      expireHits();
      this.lastMediaTime = mediaTime;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Compares this frame's active notes with last frame's and sets keyFlags: true when a note is
   * active now and is not the same array as before. The arrays come straight from tracks, so the
   * same note compares equal. If either frame is null, no flag changes. When a note ends and the
   * last pressed lane shows no result, onTrackEvent counts the unplayed note. It returns current
   * so the caller can store it as the next previous frame.
   */
  private int[][] markChanged(int[][] current, int[][] previous)
  {
    if ((current != null) && (previous != null)) {
      for (int i = 0; i < current.length; i++) {
        if (((current[i] != null) && (previous[i] == null)) || ((current[i] != null) && (previous[i] != null))) {
          this.keyFlags[i] = current[i] != previous[i];
        } else {
          this.keyFlags[i] = false;
        }
        if ((current[i] == null) && (previous[i] != null) && (this.laneResults[this.lastLane] == 0)) {
          onTrackEvent(i);
        }
      }
    }
    return current;
  }

  /**
   * Drives the four bonus-stage card views from the beat track while the challenge is active. When
   * the first beat note started more than half a note ago, every view is reset to its own
   * sequence. Otherwise each upcoming beat picks a view by how far ahead it is. For example, a
   * beat starting at 0 gives offset 250000 and view 3, and one starting at 300000 gives offset
   * 550000 and view 1.
   */
  private void animateTracks(long elapsed, int[][][] notes)
  {
    if (notes[5].length > 0 && notes[5][0][0] <= -this.noteLength * 500) {
      if (this.challengeActive) {
        for (int i = 0; i < this.cardViews.length; i++) {
          this.cardViews[i].enqueue(i, null, 1, false, true);
        }
        return;
      }
    } else {
      if (this.challengeActive) {
        for (int i = 0; i < notes[5].length; i++) {
          int offset;
          if ((offset = notes[5][i][0] + 250000) >= 0) {
            int index = this.cardViews.length;
            // Counts down from the view count by one for every 250000 units of offset. The loop
            // body is empty on purpose, and index holds the answer.
            for (int step = 0; (index >= 0) && (offset > step); step += 250000, index--) {}
            if (index >= 0) {
              this.cardViews[index].enqueue(index, null, 1, false, true);
            }
          }
        }
      }
      for (int i = 0; i < 4; i++) {
        this.cardViews[i].update(elapsed);
      }
    }
  }

  /**
   * Handles a note that ended without a press. In mode 1 a passed beat counts only when the sprite
   * has no move in progress. In mode 2 only lane notes count. Both call updateCombo(7), which
   * comboDelta turns into -1 in mode 1 and -5 in mode 2.
   */
  private void onTrackEvent(int track)
  {
    switch (this.state) {
    case 1:
      if ((!this.playerSprite.hasChanged()) && (track == 5)) {
        updateCombo(7);
        return;
      }
      break;
    case 2:
      if ((track != 4) && (track != 5)) {
        updateCombo(7);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Moves the scenery sprite on one step per new lane note outside the scored phase, and one step
   * per new beat inside it. updateOverlayB follows the same rule for the back sprite.
   */
  private void updateStrip(long elapsed)
  {
    if (this.subState != 1) {
      for (int i = 0; i < this.laneMasks.length; i++) {
        if (this.keyFlags[i]) {
          this.scenerySprite.update(elapsed);
          return;
        }
      }
      return;
    }
    if (this.keyFlags[5]) {
      this.scenerySprite.update(elapsed);
    }
  }

  private void updateOverlayB(long elapsed)
  {
    if (this.subState != 1) {
      for (int i = 0; i < this.laneMasks.length; i++) {
        if (this.keyFlags[i]) {
          this.backSprite.update(elapsed);
          return;
        }
      }
      return;
    }
    if (this.keyFlags[5]) {
      this.backSprite.update(elapsed);
    }
  }

  /**
   * Runs the board logic for the phase: lane tiles in practice, note cells when scored, and the
   * plain card animation in the closing phase.
   */
  private void updateTrackStates(long elapsed, int[][][] notes)
  {
    switch (this.subState) {
    case 0:
      updateTiles();
      return;
    case 1:
      updateScoredPhase(elapsed, notes);
      return;
    case 2:
      this.cardSprite.update(elapsed);
      break;
    default:
      break;
    }
  }

  /**
   * Chooses the practice tile: 2 while a note is active in the left lane, 3 for the right lane and
   * 1 otherwise. The left lane wins when both are active.
   */
  private void updateTiles()
  {
    if (this.currentTimes == null) {
      return;
    }
    if (this.currentTimes[this.leftLaneIndex] != null) {
      this.cardSprite.handleKey(2);
      return;
    }
    if (this.currentTimes[this.rightLaneIndex] != null) {
      this.cardSprite.handleKey(3);
      return;
    }
    this.cardSprite.handleKey(1);
  }

  /**
   * Runs one frame of the challenge in mode 11. A miss costs a retry and restarts the pass from
   * its first key, and once retries run out the card views stop. A completed pass uses up one
   * round, and the last round leaves one beat before the end. The run finishes when beats or
   * retries are gone, the sprite is idle and no message shows. State 12 opens once the canvas
   * finish completes.
   */
  private void updateChallenge(long elapsed)
  {
    if (this.messageShowing) {
      if (this.messageTime > this.messageDuration) {
        this.messageShowing = false;
        this.messageId = -1;
      } else {
        this.messageTime = (int) (this.messageTime + elapsed);
      }
    }
    // The miss mark is cleared right after it is counted, so one miss costs exactly one retry.
    if (this.laneResults[this.lastLane] == 2) {
      this.challengePos = 0;
      if (--this.challengeRetries >= 0) {
        drawChannel(31);
      } else {
        drawChannel(32);
        this.challengeActive = false;
      }
      this.laneResults[this.lastLane] = 0;
    }
    if ((this.finished) && (this.canvas.isFinished())) {
      setState(12);
    } else if ((this.keyFlags[5]) && (this.remainingBeats > 0) && (!this.messageShowing)) {
      // Beats are not counted while a message is on screen, so reading the message does not use up
      // the budget.
      this.remainingBeats--;
    }
    if ((!this.finished) && (this.challengePos >= this.challengeSequence.length)) {
      if (this.challengeRounds > 0) {
        this.challengeRounds--;
        this.challengePos = 0;
        // After the final pass only one beat is left, so the run ends on the next beat.
        if (this.challengeRounds <= 0) {
          this.remainingBeats = 1;
          this.challengeActive = false;
        } else {
          drawChannel(30);
          this.playerSprite.restart();
        }
      }
      // The percent is refreshed and the frame ends here, so the finish check below waits at least
      // one frame after a pass completes.
      this.percent = computePercent();
      return;
    }
    if ((!this.finished) && ((this.remainingBeats <= 0) || (this.challengeRetries < 0)) && (!this.playerSprite.hasChanged())
        && (!this.messageShowing)) {
      this.finished = true;
      this.canvas.finish();
    }
  }

  /**
   * Shows a challenge message for 2000 ms. The timer restarts only when the text id changes, so
   * repeating the same message does not extend it.
   */
  private void drawChannel(int textId)
  {
    showMessageText(textId);
    this.messageShowing = true;
    if (this.messageId != textId) {
      this.messageTime = 0;
      this.messageId = textId;
    }
    this.messageDuration = 2000;
  }

  /**
   * Lays out a message in the label area. Texts 33, 30 and 31 get "|" and then the name of every
   * key in the challenge, joined by ", ". For example, a sequence of 1032 then 288 appends text
   * 28, ", " and text 26. hintText keeps the final string so onKey can lay it out again later.
   */
  private void showMessageText(int textId)
  {
    if ((textId != 33) && (textId != 30) && (textId != 31)) {
      this.hintText = this.canvas.getText(textId);
      this.canvas.layoutText(textId, this.labelItem, this.textWidth);
      return;
    }
    String text = this.canvas.getText(textId) + "|";
    int keyTextId = 0;
    for (int i = 0; i < this.challengeSequence.length; i++) {
      switch (this.challengeSequence[i]) {
      case 288:
        keyTextId = 26;
        break;
      case 1032:
        keyTextId = 28;
        break;
      case 4112:
        keyTextId = 29;
        break;
      case 16448:
        keyTextId = 27;
        break;
      default:
        break;
      }
      text = text + this.canvas.getText(keyTextId);
      if (i < this.challengeSequence.length - 1) {
        text = text + ", ";
      }
    }
    this.hintText = text;
    this.canvas.layoutString(text, this.labelItem, this.textWidth);
  }

  /**
   * Runs one frame of the dance-off in mode 3 once any banner has gone. Each beat uses up one of
   * the turn's beats. On the opponent's turn the shown step moves on by one per beat and goes back
   * to -1 after the last step, and when the beats run out and the opponent is idle the same level
   * passes to the player. On the player's turn, running out of beats while idle moves to the next
   * level with the opponent to show it.
   */
  private void updateDanceOff()
  {
    if ((this.finished) && (this.canvas.isFinished())) {
      setState(5);
      return;
    }
    if (this.finished) {
      return;
    }
    if ((this.keyFlags[5]) && (this.turnBanner == 0)) {
      if (((!this.playerTurn) && (this.beatCounter % 1 == 0)) || (this.playerTurn)) {
        this.remainingBeats--;
      }
      this.beatCounter++;
    }
    if (this.turnBanner == 0) {
      if (!this.playerTurn) {
        if ((this.remainingBeats > 0) && (this.keyFlags[5]) && (this.beatCounter % 1 == 0)) {
          if (this.sequencePos < this.sequence.length - 1) {
            this.sequencePos++;
            return;
          }
          this.sequencePos = -1;
          return;
        }
        if ((this.remainingBeats <= 0) && (!this.opponentSprite.hasChanged())) {
          handleTrackChange(this.sequenceLevel, true);
          return;
        }
        if (this.remainingBeats <= 0) {
          this.sequencePos = -1;
          return;
        }
      } else if (this.playerTurn) {
        // The player has pressed every step with beats left. Setting the step to -1 blocks more
        // lane keys, and two beats are left before the turn ends.
        if ((this.sequencePos >= this.sequence.length) && (this.remainingBeats > 0)) {
          this.sequencePos = -1;
          this.remainingBeats = 2;
          return;
        }
        if ((this.remainingBeats <= 0) && (!this.playerSprite.hasChanged())) {
          handleTrackChange(this.sequenceLevel + 1, false);
        }
      }
    }
  }

  /**
   * Lights the board in the scored phase. Modes 1 and 3 (player's turn) use the beat track when
   * beatTrackMode is set and otherwise step the card on each beat. Mode 2 uses each lane's own
   * track. On the opponent's turn the first cell of the lane of the step being shown is lit while
   * a beat is active.
   */
  private void updateScoredPhase(long elapsed, int[][][] notes)
  {
    switch (this.state) {
    case 1:
      if (this.beatTrackMode) {
        fillCells(notes, true);
        return;
      }
      if ((this.keyFlags[5]) && (this.cardSprite != null)) {
        this.cardSprite.update(elapsed);
        return;
      }
      break;
    case 2:
      fillCells(notes, false);
      return;
    case 3:
      if ((this.playerTurn) && (this.beatTrackMode)) {
        fillCells(notes, true);
        return;
      }
      if ((this.playerTurn) && (!this.beatTrackMode) && (this.keyFlags[5]) && (this.cardSprite != null)) {
        this.cardSprite.update(elapsed);
        return;
      }
      if (!this.playerTurn) {
        for (int lane = 0; lane < 4; lane++) {
          this.cellStates[lane][0] = 1;
          if ((this.currentTimes[5] != null) && (this.beatCounter % 1 == 0) && (this.sequencePos >= 0)
              && (lane == laneOf(this.sequence[this.sequencePos]))) {
            this.cellStates[lane][0] = 2;
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Fills the 4 by 5 board from the visible notes, from one lane track each or from the beat track
   * for every lane. Cell 4 is nearest: a note that has begun lights it, and later notes light
   * lower cells in steps of 250000. For example, starts of -250000, 0, 300000 and 800000 light
   * cells 4, 3, 1 and 0, and a start of 1050000 or more is left off.
   */
  private void fillCells(int[][][] notes, boolean beatOnly)
  {
    for (int lane = 0; lane < 4; lane++) {
      int track = beatOnly ? 5 : lane;
      for (int cell = 0; cell < 5; cell++) {
        this.cellStates[lane][cell] = 1;
      }
      for (int n = 0; n < notes[track].length; n++) {
        if (notes[track][n][0] <= 0) {
          this.cellStates[lane][4] = 2;
        }
        int offset;
        if ((offset = notes[track][n][0] + 250000) >= 0) {
          int cell = 4;
          for (int step = 0; (cell >= 0) && (offset > step); step += 250000, cell--) {}
          if (cell >= 0) {
            this.cellStates[lane][cell] = 2;
          }
        }
      }
    }
  }

  /**
   * When time passes the end of the last note-window note, the song loops: playback restarts when
   * music is on, or the clock returns to 0 when it is off. Track positions, flags and active notes
   * are cleared so sampling starts again from the first note. The note window must hold at least
   * one note.
   */
  private void restartAtTrackEnd(long time)
  {
    int last = this.tracks[4].length;
    if (time > this.tracks[4][last - 1][0] + this.tracks[4][last - 1][1]) {
      if (this.gameData.musicEnabled) {
        this.musicPlayer.playCurrent();
      } else {
        this.songClock = 0L;
      }
      for (int i = 0; i < this.trackCount; i++) {
        if (this.noteIndices != null) {
          this.noteIndices[i] = 0;
        }
        if (this.keyFlags != null) {
          this.keyFlags[i] = false;
        }
        if (this.currentTimes != null) {
          this.currentTimes[i] = null;
        }
      }
    }
  }

  /**
   * Finds the note active at songClock on each track. An expired note advances its index, but the
   * next note is only tested on the next frame. An empty track is left null.
   */
  private int[][] sampleTrack()
  {
    int[][] active = new int[this.trackCount][];
    for (int i = 0; i < this.trackCount; i++) {
      if (this.tracks[i].length != 0) {
        // A track that is finished (index -1), or whose next note has not started, has no active
        // note this frame.
        if ((this.noteIndices[i] >= 0) && (this.tracks[i][this.noteIndices[i]][0] <= this.songClock)) {
          // The end test is inclusive. For example, a note {1000000, 200000} is active from
          // 1000000 up to 1200000 inclusive.
          if (this.tracks[i][this.noteIndices[i]][0] + this.tracks[i][this.noteIndices[i]][1] >= this.songClock) {
            active[i] = this.tracks[i][this.noteIndices[i]];
          } else {
            active[i] = null;
            if (this.noteIndices[i] < this.tracks[i].length - 1) {
              this.noteIndices[i]++;
            } else {
              this.noteIndices[i] = -1;
            }
          }
        } else {
          active[i] = null;
        }
      }
    }
    return active;
  }

  /**
   * Draws the frame for the current state. While a dancer loads outside the bonus stage, only the
   * background and the canvas frame are drawn. While paused, the scene is drawn behind
   * paintSubScreen's overlay. The popup is drawn last, so it sits on top of every state.
   */
  public final void paint(Graphics g)
  {
    if ((!this.bonusStage) && (this.playerSprite == null) && (this.opponentSprite == null)
        && ((this.paused) || ((this.state != 3) && (this.state != 1) && (this.state != 2)))) {
      paintBackground(g);
      this.canvas.paintFrame(g);
      return;
    }
    if (this.paused) {
      if (this.gameData.club != 4) {
        paintBackground(g);
      } else {
        paintBannerBackground(g);
      }
      if ((!this.bannerShown) && (this.playerSprite != null)) {
        this.playerSprite.paint(g);
      } else if ((!this.bannerShown) && (this.opponentSprite != null)) {
        this.opponentSprite.paint(g);
      }
      paintSubScreen(g);
      return;
    }
    switch (this.state) {
    case 1:
    case 2:
      paintBackground(g);
      this.playerSprite.paint(g);
      paintTrackInfo(g);
      break;
    case 3:
      paintBackground(g);
      if ((!this.bannerShown) && (this.playerSprite != null)) {
        this.playerSprite.paint(g);
      } else if ((!this.bannerShown) && (this.opponentSprite != null)) {
        this.opponentSprite.paint(g);
        paintCursor(g);
      }
      if (this.turnBanner != 0) {
        paintFinish(g);
        break;
      }
      if (this.playerTurn) {
        paintTrackInfo(g);
      }
      break;
    case 4:
      paintBackground(g);
      paintSummary(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 5:
      paintBackground(g);
      if ((!this.bannerShown) && (this.playerSprite != null)) {
        this.playerSprite.paint(g);
      } else if ((!this.bannerShown) && (this.opponentSprite != null)) {
        this.opponentSprite.paint(g);
      }
      paintResults(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 6:
      if (this.bonusStage) {
        paintBannerBackground(g);
      } else {
        paintBackground(g);
      }
      this.canvas.drawDetail(g, this.messageIconId);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 7:
      paintBannerBackground(g);
      paintSelection(g);
      this.playerSprite.paint(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 8:
      paintBannerBackground(g);
      this.playerSprite.paint(g);
      paintMenuList(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      this.canvas.drawCounter(g, 1, 1, this.gameData.score, 20);
      break;
    case 9:
      paintBannerBackground(g);
      this.playerSprite.paint(g);
      paintMusicChoice(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 10:
      paintBannerBackground(g);
      this.playerSprite.paint(g);
      this.canvas.drawChoice(g, 47);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 11:
      paintBannerBackground(g);
      this.playerSprite.paint(g);
      paintTrackInfo(g);
      break;
    case 12:
      paintBannerBackground(g);
      this.playerSprite.paint(g);
      paintBarFrame(g, true);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 13:
      paintBannerBackground(g);
      this.playerSprite.paint(g);
      this.canvas.drawHintLine(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 14:
      paintBackground(g);
      this.canvas.drawDetail(g, 209);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    default:
      break;
    }
    if (this.canvas.popupVisible) {
      this.canvas.paintPopup(g);
    }
  }

  /**
   * Draws a small filled triangle pointing down in the bottom-right corner: 10 pixels wide, with
   * its tip 5 pixels below its top edge.
   */
  private void paintCursor(Graphics g)
  {
    int width = this.canvas.getWidth();
    int height = this.canvas.getHeight();
    g.setColor(16564740);
    g.fillTriangle(width - 11, height - 6, width - 1, height - 6, width - 6, height - 1);
  }

  /**
   * Draws the stage choice for the challenge. Rows whose stage is locked show text 38 in the
   * dimmed font. For example, 120 pixels of space gives four rows of 30 pixels each.
   */
  private final void paintMusicChoice(Graphics g)
  {
    int top = this.canvas.drawPanel(g, 45);
    int areaWidth = this.canvas.panelWidth();
    int areaHeight = this.canvas.panelHeight();
    int areaX = this.canvas.panelX();
    int areaY = this.canvas.panelY();
    int margin = GameCanvas.panelPadding();
    int middle = areaX + (areaWidth >> 1);
    int doubleMargin = margin << 1;
    int available = areaY + areaHeight - top - (doubleMargin << 1);
    // The area below the header is split evenly between the four music rows, using fixed-point
    // division.
    int rowHeight = FixedMath.div(available << 16, this.challengeLabelIds.length << 16) >> 16;
    for (int row = 0; row < this.challengeLabelIds.length; row++) {
      int rowY = top + doubleMargin + rowHeight * row;
      if (this.menuIndex == row) {
        g.setColor(858682);
        g.fillRect(areaX + margin, rowY, areaWidth - (margin << 1), rowHeight);
      }
      boolean unlocked = this.gameData.isStageUnlocked(musicRowToStage(row));
      this.canvas.drawTextLine(g, unlocked ? this.challengeLabelIds[row] : 38, unlocked ? this.labelItem : this.labelItem3,
          middle, rowY + (rowHeight >> 1), 3);
    }
  }

  /**
   * Maps rows 0 to 3 to stages 0 to 3. Any other row gives stage 0.
   */
  private static int musicRowToStage(int index)
  {
    switch (index) {
    case 0:
      return 0;
    case 1:
      return 1;
    case 2:
      return 2;
    case 3:
      return 3;
    default:
      return 0;
    }
  }

  /**
   * Draws the overlay for menuState while paused. The pause list is centred in a 190-pixel panel,
   * with a gap of a quarter line between rows. For example, a 12-pixel font gives a step of 15 and
   * a list height of 6 * 15 - 3 = 87. In the bonus stage entry 56 is skipped and the list is one
   * row shorter.
   */
  private final void paintSubScreen(Graphics g)
  {
    switch (this.menuState) {
    case 1:
      paintMenuList(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      break;
    case 2:
      this.canvas.paintPopup(g);
      return;
    case 3: {
      ScreenFrame.saveClip(g);
      int areaWidth = this.canvas.panelWidth();
      int areaX = this.canvas.panelX();
      int areaY = this.canvas.panelY();
      int margin = GameCanvas.panelPadding();
      int middle = areaX + (areaWidth >> 1);
      int top = this.canvas.drawPanelRect(g, 21, areaX, areaY, areaWidth, 190);
      g.setClip(areaX, areaY, areaWidth, 190);
      int gap = this.labelItem.height >> 2;
      int step = this.labelItem.height + gap;
      int count = this.pauseMenuIds.length;
      int y = top + (areaY + 190 - top - (margin << 1) - ((this.bonusStage ? count - 1 : count) * step - gap) >> 1);
      for (int i = 0; i < count; i++) {
        if ((!this.bonusStage) || (this.pauseMenuIds[i] != 56)) {
          if ((this.bonusStage) && (this.pauseMenuIds[i] == 53)) {
            i++;
          }
          this.canvas.drawTextLine(g, this.pauseMenuIds[i], this.pauseIndex == i ? this.labelItem2 : this.labelItem, middle, y, 17);
          y += step;
        }
      }
      g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      ScreenFrame.restoreClip(g);
      return;
    }
    case 5:
      this.canvas.drawListPage(g);
      return;
    case 6:
    case 7:
      this.canvas.drawHintLine(g);
      this.canvas.drawFooterButtons(g, this.cursorX, this.cursorY);
      return;
    default:
      break;
    }
  }

  /**
   * Draws the play HUD: the combo counter at the right middle, the running total (points held
   * before the run plus this run) at the top left, the percent gauge at the left and the info or
   * label sprite. Mode 11 draws no counters. The bonus stage moves the gauge lower and shows the
   * message box instead of the sprites.
   */
  private final void paintTrackInfo(Graphics g)
  {
    int width = this.canvas.getWidth();
    int height = this.canvas.getHeight();
    if (this.state != 11) {
      paintCounter(g, this.comboLevel, width - 1, height >> 1, 10);
      this.canvas.drawCounter(g, 1, 1, this.startingPoints + this.score, 20);
    }
    if (this.bonusStage) {
      paintDigits(g, this.percent, 1, (height >> 1) + (height >> 4), 6);
      if (this.messageShowing) {
        paintBarFrame(g, false);
      }
    } else {
      paintDigits(g, this.percent, 1, height >> 1, 6);
      if ((this.infoSprite != null) && (this.labelSprite != null)) {
        if (this.infoSprite.running) {
          this.infoSprite.paint(g);
        } else if (this.labelSprite.running) {
          this.labelSprite.paint(g);
        }
      } else if ((this.labelSprite != null) && (this.labelSprite.running)) {
        this.labelSprite.paint(g);
      } else if ((this.infoSprite != null) && (this.infoSprite.running)) {
        this.infoSprite.paint(g);
      }
    }
    paintCursor(g);
  }

  // Draws the vertical percentage gauge.
  private final void paintDigits(Graphics g, int value, int x, int y, int anchor)
  {
    Image gauge = ResourceLoader.getImage(7);
    int[] position = GameCanvas.anchorPosition(x, y, gauge.getWidth(), gauge.getHeight(), anchor);
    g.drawImage(gauge, position[0], position[1], 20);
    int height;
    // The fill covers value percent of the gauge's inner height. For example, value 50 with a
    // 61-pixel gauge and offset 5 gives 50 * 55 / 100 = 27 pixels, drawn up from the bottom.
    int fill = FixedMath.div(FixedMath.mul(value << 16,
        (height = ResourceLoader.getImage(7).getHeight()) - Settings.gaugeOffset[1] - 1 << 16), 6553600) >> 16;
    int top = position[1] + height - fill - Settings.gaugeOffset[1];
    int left = position[0] + Settings.gaugeOffset[0];
    g.setColor(94609);
    g.fillRect(left + 1, top, 1, fill);
    g.setColor(40918);
    g.fillRect(left + 2, top, 2, fill);
    g.fillRect(left + 5, top, 1, fill);
    g.setColor(65535);
    g.fillRect(left + 4, top, 1, fill);
    g.setColor(544866);
    g.fillRect(left, top, 1, fill);
    g.fillRect(left + 6, top, 1, fill);
  }

  /**
   * Draws the results bubble above the result image. The list gives the score before bonuses, then
   * only the non-zero perfect, qualify and points bonuses, then the final score, the saved total
   * and the percent. computeListHeight counts the same lines, so both must change together.
   */
  private final void paintResults(Graphics g)
  {
    ScreenFrame.saveClip(g);
    int titleId = this.passed ? 12 : 11;
    int left = this.canvas.getWidth() >> 4;
    int boxWidth = this.canvas.getWidth() - (this.canvas.getWidth() >> 3);
    int listHeight = computeListHeight();
    int offset = this.canvas.getHeight() - (this.resultImage.getHeight() + this.bannerY);
    int top = this.canvas.getHeight() - (this.resultImage.getHeight() >> 1) - (this.resultImage.getHeight() >> 2) - listHeight - offset;
    int lineHeight = this.labelItem2.height;
    int inset = boxWidth >> 4;
    int labelX = left + inset;
    int valueX = left + boxWidth - inset;
    GameCanvas.drawSpeechBubble(g, left, top, boxWidth, listHeight, this.bubblePointerX, this.bubblePointerY, 15897600, 9975553);
    this.canvas.drawTextLine(g, titleId, this.labelItem2, this.canvas.getWidth() >> 1, top + lineHeight, 3);
    int y = top + lineHeight + this.labelItem2.height;
    g.drawImage(this.resultImage, this.canvas.getWidth() - this.resultImage.getWidth(), this.bannerY, 20);
    this.canvas.drawTextLine(g, 14, this.labelItem, labelX, y, 20);
    GameCanvas.drawText(g, this.baseScore + " " + this.canvas.getText(134), this.labelItem2, valueX, y, 24);
    y += this.labelItem.height;
    if (this.doublePoints > 0) {
      this.canvas.drawTextLine(g, 17, this.labelItem, labelX, y, 20);
      GameCanvas.drawText(g, this.doublePoints + " " + this.canvas.getText(134), this.labelItem2, valueX, y, 24);
      y += this.labelItem.height;
    }
    if (this.qualifyBonus > 0) {
      this.canvas.drawTextLine(g, 16, this.labelItem, labelX, y, 20);
      GameCanvas.drawText(g, this.qualifyBonus + " " + this.canvas.getText(134), this.labelItem2, valueX, y, 24);
      y += this.labelItem.height;
    }
    if (this.pointsBonus > 0) {
      this.canvas.drawTextLine(g, 18, this.labelItem, labelX, y, 20);
      GameCanvas.drawText(g, this.pointsBonus + " " + this.canvas.getText(134), this.labelItem2, valueX, y, 24);
      y += this.labelItem.height;
    }
    this.canvas.drawTextLine(g, 15, this.labelItem, labelX, y, 20);
    GameCanvas.drawText(g, this.score + " " + this.canvas.getText(134), this.labelItem2, valueX, y, 24);
    y += this.labelItem.height;
    this.canvas.drawTextLine(g, 19, this.labelItem, labelX, y, 20);
    // gameData.score already includes this run, because setState(5) added it before this screen
    // was drawn.
    GameCanvas.drawText(g, this.gameData.score + " " + this.canvas.getText(134), this.labelItem2, valueX, y, 24);
    y += this.labelItem.height;
    String text = " " + this.percent + " %";
    this.canvas.drawTextLine(g, 20, this.labelItem2, labelX, y, 20);
    GameCanvas.drawText(g, text, this.labelItem, valueX, y, 24);
  }

  /**
   * Draws the stage menu: one row per mode with its best score as a bar, dimmed when the mode is
   * not ready, and an average bar at the bottom. Each row is (190 - 2 * margin - header - one
   * line) / 4 + 2 pixels high.
   */
  private final void paintSummary(Graphics g)
  {
    ScreenFrame.saveClip(g);
    int areaWidth = this.canvas.panelWidth();
    int areaX = this.canvas.panelX();
    int areaY = (this.canvas.getHeight() - this.canvas.lineHeight() >> 1) - 95;
    int top = this.canvas.drawPanelRect(g, this.titleTextId, areaX, areaY, areaWidth, 190);
    g.setClip(areaX, areaY, areaWidth, 190);
    int margin = GameCanvas.panelPadding();
    int barWidth = areaWidth - (areaWidth >> 3);
    int barX = areaX + (areaWidth - barWidth >> 1);
    int rowY = top + (this.labelItem.height >> 1);
    int rowHeight = (190 - (margin << 1) - (top - areaY) - this.labelItem.height >> 2) + 2;
    int entryHeight = this.labelItem2.height + 4 + 4;
    for (int row = 0; row < this.stageMenuCount; row++) {
      MenuItem font = this.labelItem;
      if (this.menuIndex == row) {
        font = this.labelItem2;
        g.setColor(858682);
        g.fillRect(areaX + margin, rowY, areaWidth - (margin << 1), rowHeight);
      }
      int entryY = rowY + (rowHeight - entryHeight >> 1);
      int mode = danceModeOf(row);
      int fill = this.gameData.getBestScore(this.gameData.club, mode);
      if (!this.gameData.isStageReady(mode)) {
        font = this.labelItem3;
      }
      this.canvas.drawTextLine(g, this.stageMenuIds[row], font, areaX + (areaWidth >> 1), entryY, 17);
      GameCanvas.drawHealthBar(g, barX, entryY + (font.height + 4), barWidth, fill);
      rowY += rowHeight + 1;
    }
    int overall = this.gameData.getAverageScore();
    int bottom = areaY + 190 - entryHeight - 4 - (margin << 1);
    GameCanvas.drawHealthBar(g, barX, bottom + (this.labelItem2.height + 8), barWidth, overall);
    this.canvas.drawTextLine(g, 9, this.labelItem2, areaX + (areaWidth >> 1), areaY + 190 - entryHeight - 4, 17);
    ScreenFrame.restoreClip(g);
  }

  /**
   * Maps a stage-menu row to its dance mode. This is not the row order: item 107 is mode 1 and
   * item 105 is mode 0.
   */
  private final int danceModeOf(int index)
  {
    if ((index >= 0) && (index < this.stageMenuCount)) {
      switch (this.stageMenuIds[index]) {
      case 105:
        return 0;
      case 107:
        return 1;
      case 108:
        return 2;
      default:
        return -1;
      }
    }
    return -1;
  }

  /**
   * Draws the scene behind a play state: the fill colour, the back sprite clipped to the top half
   * of the screen, the scenery at titleY and the board at bottomY. The clip is reset in between so
   * later drawing is not cut off.
   */
  private final void paintBackground(Graphics g)
  {
    g.setColor(this.bgColor);
    g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight() >> 1);
    this.canvas.drawSprite(g, this.backSprite, 0, 0, 20);
    g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    this.canvas.drawSprite(g, this.scenerySprite, this.canvas.getWidth() >> 1, this.titleY, 33);
    paintBoard(g, this.canvas.getWidth() >> 1, this.bottomY, 33);
  }

  /**
   * Shows the combo tier, clamped to frames 0 to 7. The frame is queued only when it changes, so
   * the counter is not restarted every frame.
   */
  private final void paintCounter(Graphics g, int level, int x, int y, int anchor)
  {
    int frame = GameCanvas.clamp(level, 0, 7);
    if (this.cardSprite2.getCurrentFrame() != frame) {
      this.cardSprite2.enqueue(frame, null, -1, false, true);
    }
    this.canvas.drawSprite(g, this.cardSprite2, x, y, anchor);
  }

  /**
   * Draws the board for the phase and state. In scored play with cells, each of the 20 cells is
   * drawn as frame cell * 4 + lane (lane 2, cell 3 is frame 14) with its state from cellStates,
   * and cell 4 also shows the lane's hit or miss. On the opponent's turn every cell in a lane
   * takes that lane's first-cell state.
   */
  private final void paintBoard(Graphics g, int x, int y, int anchor)
  {
    if (this.subState == 0) {
      paintPracticeBoard(g, x, y, anchor);
      return;
    }
    if (this.subState == 2) {
      this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
      return;
    }
    switch (this.state) {
    case 1:
    case 2:
    case 3:
      if (((this.state == 3) && (this.playerTurn)) || (this.state != 3)) {
        if ((this.state != 2) && (!this.beatTrackMode)) {
          this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
          return;
        }
        if (this.subState == 1) {
          for (int lane = 0; lane < 4; lane++) {
            for (int cell = 0; cell < 5; cell++) {
              int frame = cell * 4 + lane;
              if ((cell == 4) && (this.laneResults[lane] != 0)) {
                this.cellStates[lane][cell] = this.laneResults[lane] == 1 ? 4 : 3;
              }
              this.cardSprite.enqueue(frame, null, -1, false, true);
              this.cardSprite.handleKey(this.cellStates[lane][cell]);
              this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
            }
          }
          return;
        }
        break;
      }
      if ((this.state == 3) && (!this.playerTurn)) {
        for (int lane = 0; lane < 4; lane++) {
          for (int cell = 0; cell < 5; cell++) {
            this.cardSprite.enqueue(cell * 4 + lane, null, -1, false, true);
            this.cardSprite.handleKey(this.cellStates[lane][0]);
            this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
          }
        }
      }
      break;
    case 4:
    case 5:
    case 6:
    case 14:
      this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
      return;
    default:
      break;
    }
  }

  /**
   * Draws the practice board, then places hit or miss marks over the left tile (sequence 16) and
   * the right tile (sequence 19). Sequence 20 is set back afterwards, so updateTiles keeps working
   * on the base board.
   */
  private final void paintPracticeBoard(Graphics g, int x, int y, int anchor)
  {
    this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
    if (this.laneResults[this.leftLaneIndex] != 0) {
      this.cardSprite.setSequence(16);
      this.cardSprite.handleKey(this.laneResults[this.leftLaneIndex] == 1 ? 4 : 3);
      this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
    }
    if (this.laneResults[this.rightLaneIndex] != 0) {
      this.cardSprite.setSequence(19);
      this.cardSprite.handleKey(this.laneResults[this.rightLaneIndex] == 1 ? 4 : 3);
      this.canvas.drawSprite(g, this.cardSprite, x, y, anchor);
    }
    if (this.cardSprite.getCurrentFrame() != 20) {
      this.cardSprite.setSequence(20);
    }
  }

  /**
   * Cursor keys are saved so resumeDance can restore them. Only play states open pause screen 3.
   */
  public final void pause()
  {
    if (!this.paused) {
      this.savedCursorX = this.cursorX;
      this.savedCursorY = this.cursorY;
      if (canAct()) {
        this.pauseIndex = 0;
        changeScreen(3);
      }
      this.paused = true;
      this.musicPlayer.stopIfPlaying();
    }
  }

  private final boolean canAct()
  {
    if ((this.state != 11) && (this.state != 2) && (this.state != 1) && (this.state != 3)) {
      return false;
    }
    return true;
  }

  /**
   * Play states stay paused until resumeDance. Other states resume straight away.
   */
  public final void resume()
  {
    if (!canAct()) {
      this.paused = false;
    }
  }

  /**
   * Unpauses. If resumeMusic is set, music restarts from songClock. A sequence-mode banner that
   * was open gets its text back.
   */
  private void resumeDance(boolean resumeMusic)
  {
    if (this.paused) {
      this.paused = false;
      if ((resumeMusic) && (this.gameData.musicEnabled)) {
        this.musicPlayer.playFrom(this.musicId, 1, this.songClock);
      }
      changeScreen(4);
      if ((this.state == 3) && (this.bannerShown)) {
        showTurnMessage();
      }
    }
  }

  public final void release()
  {
    this.paused = true;
    this.bonusStage = false;
    this.musicPlayer.stopAll();
    this.playerSprite = null;
    this.opponentSprite = null;
    this.cardSprite = null;
    this.scenerySprite = null;
    this.cardSprite2 = null;
    this.infoSprite = null;
    this.labelSprite = null;
    this.resultImage = null;
    this.hostImage = null;
    this.hintText = null;
    this.musicPlayer.releaseAll();
    ResourceLoader.releaseAll();
  }

  /**
   * Collects, for each track, the notes that start less than ahead units after songClock and end
   * no more than behind units before it. Starts are made relative to songClock. The scan stops at
   * the first note starting beyond ahead, so each track's notes must be in start order. For
   * example, at clock 2000000 a note {2500000, 100000} is kept with start 500000, and one at
   * 3100000 ends the scan.
   */
  private int[][][] sliceTracks(int ahead, int behind)
  {
    Vector[] found = new Vector[this.trackCount];
    int[][][] result = new int[this.trackCount][][];
    for (int i = 0; i < this.trackCount; i++) {
      found[i] = new Vector();
      for (int j = 0; j < this.tracks[i].length; j++) {
        int start = this.tracks[i][j][0] - (int) this.songClock;
        int length = this.tracks[i][j][1];
        if ((start < ahead) && (start + length >= -behind)) {
          found[i].addElement(new Integer(j));
        } else if (start > ahead) {
          break;
        }
      }
    }
    for (int i = 0; i < found.length; i++) {
      result[i] = new int[found[i].size()][2];
      for (int j = 0; j < found[i].size(); j++) {
        int index = ((Integer) found[i].elementAt(j)).intValue();
        result[i][j][0] = this.tracks[i][index][0] - (int) this.songClock;
        result[i][j][1] = this.tracks[i][index][1];
      }
    }
    return result;
  }

  /**
   * Sends pressed keys to the handler for the current state. Bit 0x1 selects the command in
   * cursorX and bit 0x2 the one in cursorY, so soft-key actions depend on the last setCursor call.
   * While a dancer loads, keys are dropped. While paused, they go to the pause overlay. While a
   * popup shows, they go to the popup only.
   */
  public final void onKey(int keys)
  {
    if (keys == 0) {
      return;
    }
    int command = 0;
    if ((keys & 0x1) != 0) {
      command = this.cursorX;
    } else if ((keys & 0x2) != 0) {
      command = this.cursorY;
    }
    if ((!this.bonusStage) && (this.playerSprite == null) && (this.opponentSprite == null)
        && ((this.paused) || ((this.state != 3) && (this.state != 1) && (this.state != 2)))) {
      this.canvas.flushKeys();
      return;
    }
    if (this.paused) {
      handleCardKeys(command, keys);
      return;
    }
    if (this.canvas.popupVisible) {
      // When the popup closes in state 12, hintText is laid out again so the label shows the
      // results message.
      if ((this.canvas.handlePopupKeys(keys)) && (this.state == 12)) {
        this.canvas.layoutString(this.hintText, this.labelItem, this.textWidth);
        return;
      }
    } else {
      switch (this.state) {
      case 1:
      case 2:
      case 3:
      case 11:
        handleMainKeys(command, keys);
        break;
      case 4:
        handleSummaryKeys(command, keys);
        break;
      case 5:
        handleResultKeys(command, keys);
        break;
      case 6:
        handleHintKeys(command, keys);
        break;
      case 7:
        handleMenuKeys(command, keys);
        break;
      case 8:
        handleMoveListKeys(command, keys);
        break;
      case 9:
        handleMusicChoiceKeys(command, keys);
        break;
      case 10:
      case 13:
        if (command == 90) {
          setState(9);
        } else if ((command == 91) || (command == 88)) {
          setState(8);
        }
        this.canvas.flushKeys();
        break;
      case 12:
        if ((command == 63) || ((keys & 0x804) != 0)) {
          for (int i = 0; i < 4; i++) {
            this.cardViews[i].handleKey(1);
          }
          this.gameData.updateProgress();
          setState(8);
        }
        this.canvas.flushKeys();
        break;
      case 14:
        if (88 == command) {
          setState(4);
        } else if (((keys & 0x100) == 0) && ((keys & 0x20) == 0)) {
          if (((keys & 0x4000) != 0) || ((keys & 0x40) != 0)) {
            this.canvas.scroll(false);
          }
        } else {
          this.canvas.scroll(true);
        }
        this.canvas.flushKeys();
        break;
      default:
        break;
      }
      // In these menu states bit 0x20000 asks the canvas for its menu.
      if (((this.state == 4) || (this.state == 12) || (this.state == 5) || (this.state == 7) || (this.state == 9) || (this.state == 8))
          && ((keys & 0x20000) != 0)) {
        this.canvas.setMenuRequested(true);
        this.canvas.flushKeys();
      }
    }
  }

  /**
   * The left command (87) or confirm starts the challenge. The selected move's cost is charged only
   * if it is not already at level 3, and the move is marked level 2 before the challenge starts.
   */
  private void handleMusicChoiceKeys(int command, int keys)
  {
    if (88 == command) {
      setState(8);
    } else if ((command != 87) && (((keys & 0x804) == 0) || (this.cursorX != 87))) {
      if ((keys & 0x120) != 0) {
        this.menuIndex -= 1;
        if (this.menuIndex < 0) {
          this.menuIndex = (this.challengeLabelIds.length + this.menuIndex);
        }
        refreshMusicChoiceKeys();
      } else if ((keys & 0x4040) != 0) {
        this.menuIndex = (this.menuIndex + 1) % this.challengeLabelIds.length;
        refreshMusicChoiceKeys();
      }
    } else {
      if (this.gameData.getItemLevel(this.selectedMove) != 3) {
        this.gameData.addScore(-this.gameData.getItemCost(this.selectedMove));
        this.gameData.setItemLevel(this.selectedMove, 2);
      }
      setState(11);
    }
    this.canvas.flushKeys();
  }

  /**
   * The left command is offered only when the highlighted stage is unlocked, which is what blocks
   * starting a locked one.
   */
  private void refreshMusicChoiceKeys()
  {
    if (this.gameData.isStageUnlocked(this.menuIndex)) {
      setCursor(87, 88);
      return;
    }
    setCursor(0, 88);
  }

  /**
   * Loads the music and track for the chosen stage, then builds the challenge from the selected
   * move's key sequence.
   */
  private void setupChallenge()
  {
    switch (musicRowToStage(this.menuIndex)) {
    case 0:
      this.musicId = this.firstMusicIds[0];
      this.trackDataId = 134;
      break;
    case 1:
      this.musicId = this.secondMusicIds[0];
      this.trackDataId = 136;
      break;
    case 2:
      this.musicId = this.thirdMusicIds[0];
      this.trackDataId = 138;
      break;
    case 3:
      this.musicId = this.fourthMusicIds[0];
      this.trackDataId = 140;
      break;
    default:
      break;
    }
    int[] ids = { this.musicId };
    this.musicPlayer.loadSounds(ids);
    this.musicPlayer.prefetchSound(this.musicId);
    loadTrackData(this.trackDataId);
    this.hitCount = 0;
    this.challengePos = 0;
    int[][] sequences = Sprite.getSequences();
    this.challengeTotal = this.challengeRounds = sequences[this.selectedMove].length;
    this.challengeSequence = new int[this.challengeRounds];
    // For example, a 4-key move gives 16 + 4 = 20 beats and max(4 - 2, 1) = 2 retries.
    this.challengeBeats = this.challengeRounds * this.challengeRounds;
    this.remainingBeats = this.challengeBeats + sequences[this.selectedMove].length;
    this.challengeRetries = Math.max(sequences[this.selectedMove].length - 2, 1);
    this.challengeActive = true;
    for (int i = 0; i < this.challengeRounds; i++) {
      // Key bits map to lanes as in handleTrackChange, so checkHit compares presses with the same
      // masks.
      switch (sequences[this.selectedMove][i]) {
      case 1:
        this.challengeSequence[i] = 1032;
        break;
      case 2:
        this.challengeSequence[i] = 4112;
        break;
      case 4:
        this.challengeSequence[i] = 288;
        break;
      case 8:
        this.challengeSequence[i] = 16448;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Moves through the move list and opens the selected move. Command 88 sets state 7 but does not
   * return, so the same key bits are still checked below.
   */
  private void handleMoveListKeys(int command, int keys)
  {
    if (command == 88) {
      setState(7);
    }
    if ((keys & 0x4040) != 0) {
      moveCursor(false);
    } else if ((keys & 0x120) != 0) {
      moveCursor(true);
    } else if (((keys & 0x1) != 0) || ((keys & 0x804) != 0)) {
      openSelectedMove();
    }
    this.canvas.flushKeys();
  }

  /**
   * Sets the soft keys for the selected move by its level: 0 gives no left command, 1 gives 93, 2
   * gives 96 and 3 gives 95, always with 88 on the right. While paused only 88 is offered.
   */
  private void updateSelection()
  {
    if (this.paused) {
      setCursor(0, 88);
      return;
    }
    switch (this.gameData.getItemLevel(this.selectedMove)) {
    case 0:
      setCursor(0, 88);
      return;
    case 1:
      setCursor(93, 88);
      return;
    case 2:
      setCursor(96, 88);
      break;
    case 3:
      setCursor(95, 88);
      return;
    default:
      break;
    }
  }

  /**
   * Move level 3 goes to the stage picker. Levels 1 and 2 go to a confirm step, or to a
   * not-enough-points message if the cost exceeds the points. Level 0 does nothing.
   */
  private void openSelectedMove()
  {
    int moveLevel = this.gameData.getItemLevel(this.selectedMove);
    if (moveLevel == 3) {
      setState(9);
      return;
    }
    if ((moveLevel == 1) || (moveLevel == 2)) {
      if (this.gameData.getItemCost(this.selectedMove) > this.gameData.score) {
        setState(13);
        return;
      }
      setState(10);
    }
  }

  /**
   * Moves through the two bonus-menu entries with wrap-around and acts on the highlighted one.
   * Each move resets the canvas animation and text scroll so the new entry's ticker starts from
   * the beginning.
   */
  private void handleMenuKeys(int command, int keys)
  {
    if (88 == command) {
      this.canvas.changeScreen(5);
    }
    if ((keys & 0x408) != 0) {
      this.menuIndex -= 1;
      if (this.menuIndex < 0) {
        this.menuIndex = (this.bonusMenuIds.length + this.menuIndex);
      }
      this.canvas.onCursorMoved();
      this.canvas.resetAnimation();
      this.canvas.resetTextScroll();
    } else if ((keys & 0x1010) != 0) {
      this.menuIndex = (this.menuIndex + 1) % this.bonusMenuIds.length;
      this.canvas.onCursorMoved();
      this.canvas.resetAnimation();
      this.canvas.resetTextScroll();
    } else if (((keys & 0x804) != 0) || (command == 87)) {
      switch (this.bonusMenuIds[this.menuIndex]) {
      case 88:
        this.canvas.changeScreen(5);
        break;
      case 106:
        setState(8);
        break;
      default:
        break;
      }
    }
    this.canvas.flushKeys();
  }

  /**
   * Confirming marks the hint as seen and enters the state that was waiting, so applyMenuOption
   * finds it seen and lets that state start normally. Other keys scroll the hint text.
   */
  private void handleHintKeys(int command, int keys)
  {
    if ((command != 63) && ((keys & 0x804) == 0)) {
      this.canvas.handleTextKeys(keys);
    } else {
      this.gameData.markSeen(this.messageKey);
      this.messageKey = -1;
      setState(this.pendingAction);
    }
    this.canvas.flushKeys();
  }

  /**
   * Moves through the stage menu with wrap-around and starts the highlighted mode if gameData
   * reports it ready. Modes 0 and 1 do nothing when not ready.
   */
  private void handleSummaryKeys(int command, int keys)
  {
    if (command == 88) {
      this.canvas.changeScreen(5);
    }
    if ((keys & 0x4040) != 0) {
      this.menuIndex = (this.menuIndex + 1) % this.stageMenuCount;
    } else if ((keys & 0x120) != 0) {
      this.menuIndex -= 1;
      if (this.menuIndex < 0) {
        this.menuIndex = (this.stageMenuCount + this.menuIndex);
      }
    }
    if (((keys & 0x804) != 0) || (command == 87)) {
      switch (this.stageMenuIds[this.menuIndex]) {
      case 105:
        if (this.gameData.isStageReady(0)) {
          setState(1);
        }
        break;
      case 107:
        if (this.gameData.isStageReady(1)) {
          setState(2);
        }
        break;
      case 108:
        if (this.gameData.isStageReady(2)) {
          setState(3);
          break;
        }
        // Choosing the third mode before the first two are passed shows message state 14.
        setState(14);
        break;
      default:
        break;
      }
    }
    this.canvas.flushKeys();
  }

  /**
   * Handles keys while paused, based on menuState. In the pause list, up and down wrap and skip
   * entry 56 in the bonus stage, and confirm runs the entry: resume with music, settings, a text
   * page, end the run with results, or another screen. Popup and help pages return to the pause
   * list when their handler reports done.
   */
  private void handleCardKeys(int command, int keys)
  {
    if (this.menuState == 3) {
      if ((keys & 0x4040) != 0) {
        do {
          this.pauseIndex = (this.pauseIndex + 1) % this.pauseMenuIds.length;
          if ((this.bonusStage) && (this.pauseMenuIds[this.pauseIndex] == 53)) {
            this.pauseIndex += 1;
          }
        } while ((this.bonusStage) && (this.pauseMenuIds[this.pauseIndex] == 56));
      } else if ((keys & 0x120) != 0) {
        do {
          this.pauseIndex -= 1;
          if (this.pauseIndex < 0) {
            this.pauseIndex = (this.pauseMenuIds.length + this.pauseIndex);
          }
          if ((this.bonusStage) && (this.pauseMenuIds[this.pauseIndex] == 53)) {
            this.pauseIndex -= 1;
          }
          if (this.pauseIndex < 0) {
            this.pauseIndex = (this.pauseMenuIds.length + this.pauseIndex);
          }
          if (this.pauseIndex < 0) {
            this.pauseIndex = (this.pauseMenuIds.length + this.pauseIndex);
          }
        } while ((this.bonusStage) && (this.pauseMenuIds[this.pauseIndex] == 56));
      }
      if (command == 88) {
        resumeDance(true);
      } else if ((command == 87) || ((keys & 0x804) != 0)) {
        switch (this.pauseMenuIds[this.pauseIndex]) {
        case 52:
          resumeDance(true);
          break;
        case 53:
          openSettings();
          break;
        case 54:
          changeScreen(7);
          break;
        // Ending from the pause list resumes without music first, then opens the results for the
        // mode: state 12 in the bonus stage and state 5 otherwise.
        case 55:
          resumeDance(false);
          if (this.bonusStage) {
            setState(12);
            break;
          }
          setState(5);
          break;
        case 56:
          changeScreen(1);
          break;
        case 57:
          changeScreen(2);
          break;
        case 59:
          changeScreen(5);
          break;
        default:
          break;
        }
      }
      this.canvas.flushKeys();
      return;
    }
    if (this.menuState == 2) {
      if (this.canvas.handlePopupKeys(keys)) {
        changeScreen(3);
        return;
      }
    } else if (this.menuState == 5) {
      if (this.canvas.handleHelpKeys(keys)) {
        changeScreen(3);
        return;
      }
    } else {
      if (this.menuState == 1) {
        if (command == 88) {
          changeScreen(3);
        }
        if ((keys & 0x4040) != 0) {
          moveCursor(false);
        } else if ((keys & 0x120) != 0) {
          moveCursor(true);
        }
        this.canvas.flushKeys();
        return;
      }
      if (this.menuState == 6) {
        if ((command == 63) || ((keys & 0x804) != 0)) {
          changeScreen(3);
        }
        this.canvas.flushKeys();
        return;
      }
      if (this.menuState == 7) {
        if (command == 90) {
          this.canvas.changeScreen(2);
        } else if (command == 91) {
          changeScreen(3);
        }
        this.canvas.flushKeys();
      }
    }
  }

  /**
   * Leaves a paused run for the stage menu (or the bonus menu) and unpauses. If a dancer exists,
   * it goes straight back to the saved state, which starts the mode again from the top through
   * setState. Otherwise setState(4) has begun loading the player sprite, and onValue returns to
   * savedState when the sprite arrives.
   */
  private void openSettings()
  {
    this.savedState = this.state;
    if (!this.bonusStage) {
      setState(4);
    } else {
      setState(7);
    }
    if (this.paused) {
      this.paused = false;
      changeScreen(4);
    }
    if ((this.playerSprite != null) || (this.opponentSprite != null)) {
      setState(this.savedState);
      this.savedState = -1;
    }
  }

  /**
   * Confirming the results updates progress, then opens canvas screen 4 after a passed and
   * qualified dance-off, or the stage menu otherwise.
   */
  private void handleResultKeys(int command, int keys)
  {
    if (((keys & 0x804) != 0) || (command == 63)) {
      this.gameData.updateProgress();
      if ((this.passed) && (this.gameData.gameMode == 2) && (this.gameData.isCurrentQualified())) {
        this.canvas.changeScreen(4);
      } else {
        setState(4);
      }
    }
    this.canvas.flushKeys();
  }

  /**
   * Command 64 pauses. Lane keys count only outside the closing phase, with no banner, in mode 3
   * while a step is active and the run is not finished, and in mode 11 while rounds remain. Each
   * lane sends a key bit to the sprite: 1, 2, 4 or 8 on a hit and 32, 64, 128 or 256 on a miss. In
   * modes 1 to 3 the matched move then goes through applyScore and updateCombo. Mode 11 only feeds
   * the sprite, and checkHit tracks progress.
   */
  private void handleMainKeys(int command, int keys)
  {
    int input = 0;
    if (command == 64) {
      pause();
      this.canvas.flushKeys();
      return;
    }
    if ((this.subState != 2) && (this.turnBanner == 0) && ((this.state != 3) || ((this.sequencePos >= 0) && (!this.finished)))
        && ((this.state != 11) || (this.challengeRounds > 0))) {
      if ((keys & 0x120) != 0) {
        if (checkHit(288)) {
          input = 4;
        } else {
          input = 128;
        }
      } else if ((keys & 0x408) != 0) {
        if (checkHit(1032)) {
          input = 1;
        } else {
          input = 32;
        }
      } else if ((keys & 0x1010) != 0) {
        if (checkHit(4112)) {
          input = 2;
        } else {
          input = 64;
        }
      } else if ((keys & 0x4040) != 0) {
        if (checkHit(16448)) {
          input = 8;
        } else {
          input = 256;
        }
      } else if ((this.cheatsEnabled) && ((keys & 0x804) != 0)) {
        this.doubleFlag = true;
        setState(5);
      }
      this.canvas.flushKeys();
      if ((input != 0) && (this.playerSprite != null) && (this.state != 11)) {
        // The combo allows longer chains: tier 5 gives (5 + 1) / 2 = 3 inputs.
        this.playerSprite.setMaxInputs(this.comboLevel + 1 >> 1);
        int move = this.playerSprite.handleKey(input);
        applyScore(move);
        updateCombo(move);
        this.percent = computePercent();
        // When the dance-off reaches the club move's part of level 2, the sprite restarts and also
        // enables that move, so the remaining steps can match it.
        if ((this.state == 3) && (this.remainingBeats > 0) && (this.sequencePos == this.fixedStart) && (this.sequenceLevel == 2)
            && (this.playerTurn)) {
          this.playerSprite.restart();
          this.playerSprite.enabledMask = this.gameData.getMasteredMask() | 1 << this.gameData.getClubItemIndex();
        }
        this.inputLocked = true;
        return;
      }
      if ((input != 0) && (this.state == 11)) {
        this.playerSprite.handleKey(input);
        this.percent = computePercent();
        this.inputLocked = true;
      }
      return;
    }
    this.canvas.flushKeys();
  }

  /**
   * Applies the combo change for a move, in the scored phase only. The comboGuard badge halves
   * losses, rounding down (-5 becomes -3), and adds one to gains. A new tier updates the base
   * multiplier and shows the matching info frame.
   */
  private void updateCombo(int move)
  {
    if (this.subState == 1) {
      int delta = comboDelta(move);
      if ((this.comboGuard) && (delta < 0)) {
        delta >>= 1;
      } else if ((this.comboGuard) && (delta > 0)) {
        delta++;
      }
      this.comboPoints += delta;
      this.comboPoints = GameCanvas.clamp(this.comboPoints, 0, this.comboThresholds[this.comboThresholds.length - 1]);
      int level;
      if ((level = scoreToTier(this.comboPoints)) != this.comboLevel) {
        this.comboLevel = level;
        int next;
        if ((next = nextSlot()) != this.baseMultiplier) {
          trackView(next);
          this.baseMultiplier = next;
        }
      }
    }
  }

  /**
   * Points a move adds to or removes from the combo for each mode. In mode 1, moves 1 to 3 add 2
   * to 4 only when they are new, 0 adds 1, and results 4 to 8 remove points. In modes 2 and 3
   * results 5 to 7 remove 10 or 5, and anything else adds 1 or 5.
   */
  private final int comboDelta(int move)
  {
    switch (this.state) {
    case 1:
      switch (move) {
      case 0:
        return 1;
      case 1:
        if (this.newMove) {
          return 2;
        }
        return 0;
      case 2:
        if (this.newMove) {
          return 3;
        }
        return 0;
      case 3:
        if (this.newMove) {
          return 4;
        }
        return 0;
      case 4:
        return -20;
      case 5:
      case 8:
        return -5;
      case 6:
        return -2;
      case 7:
        return -1;
      default:
        return 0;
      }
    case 2:
      switch (move) {
      case 5:
      case 6:
        return -10;
      case 7:
        return -5;
      default:
        return 1;
      }
    case 3:
      switch (move) {
      case 5:
      case 6:
        return -10;
      case 7:
        return -5;
      default:
        return 5;
      }
    default:
      break;
    }
    return 0;
  }

  /**
   * Shows info frames 1 to 5, right-aligned at the top. Other levels are ignored.
   */
  private void trackView(int level)
  {
    if ((level >= 1) && (level <= 5)) {
      int width = this.canvas.getWidth();
      this.infoSprite.handleKey(level);
      this.infoSprite.setScroll(width - this.infoSprite.getWidth(), 0);
    }
  }

  /**
   * Maps the combo tier to a multiplier: tier 0 gives 1, tiers 1 and 2 give 2, 3 and 4 give 3, 5
   * and 6 give 4, and 7 gives 5.
   */
  private int nextSlot()
  {
    return (this.comboLevel + 1 >> 1) + 1;
  }

  /**
   * Style points for a move: its base value divided by a divisor. A new move divides by tier level
   * minus move plus 1, a repeated move by 10. For example, move 2 (base 20) at level 3 gives 20 /
   * 2 = 10 when new and 20 / 10 = 2 when repeated. Moves other than 1 to 4 give 0.
   */
  private int styleGain(int move)
  {
    int level = this.comboLevel + 1 >> 1;
    int base;
    switch (move) {
    case 1:
      base = 10;
      break;
    case 2:
      base = 20;
      break;
    case 3:
      base = 40;
      break;
    case 4:
      base = 100;
      break;
    default:
      return 0;
    }
    int factor = FixedMath.div(6553600, (this.newMove ? level - move + 1 : 10) << 16);
    return FixedMath.mul(FixedMath.div(factor, 6553600), base << 16) >> 16;
  }

  /**
   * Adds points for the matched move in the scored phase: rank times the multiplier, with 1, 10,
   * 20, 30 or 100 per rank, and 5 for rank 0 in mode 3. For example, rank 2 with multiplier 3 adds
   * 60. It also tracks new moves and the best rank, unlocks achievements in game mode 0 and adds
   * style points there. The multiplier is set even outside scored play.
   */
  private void applyScore(int move)
  {
    this.multiplier = this.baseMultiplier;
    if (this.extraMultiplier) {
      this.multiplier++;
    }
    if (this.subState != 1) {
      return;
    }
    int rank = -1;
    switch (move) {
    case 0:
      rank = 0;
      this.score += (this.state == 3 ? 5 : 1) * this.multiplier;
      break;
    case 1:
      this.score += 10 * this.multiplier;
      rank = 1;
      break;
    case 2:
      this.score += 20 * this.multiplier;
      rank = 2;
      break;
    case 3:
      this.score += 30 * this.multiplier;
      rank = 3;
      break;
    case 4:
      this.score += 100 * this.multiplier;
      rank = 4;
      break;
    default:
      break;
    }
    if (rank > 0) {
      int moveId = this.playerSprite.matchedIndex;
      if (this.lastMoveId == moveId) {
        this.newMove = false;
      } else {
        this.moveCount++;
        this.newMove = true;
        this.lastMoveId = this.playerSprite.matchedIndex;
      }
    }
    if (rank > this.bestMove) {
      this.bestMove = rank;
      if (this.gameData.gameMode == 0) {
        if (this.bestMove > 0) {
          this.gameData.unlockAchievement(7);
        }
        if (this.bestMove == 4) {
          this.gameData.unlockAchievement(8);
        }
      }
    }
    if (this.gameData.gameMode == 0) {
      int gain = styleGain(move);
      this.styleScore += gain;
    }
  }

  /**
   * Maps combo points to a tier: below 6 is 0, 6 to 13 is 1, 14 and 15 are 2, 16 to 21 is 3, 22 to
   * 25 is 4, 26 to 33 is 5, 34 to 43 is 6, and 44 or more is 7.
   */
  private int scoreToTier(int points)
  {
    for (int i = 0; i < this.comboThresholds.length - 1; i++) {
      if ((points >= this.comboThresholds[i]) && (points < this.comboThresholds[i + 1])) {
        return i + 1;
      }
    }
    if (points >= this.comboThresholds[this.comboThresholds.length - 1]) {
      return 7;
    }
    return 0;
  }

  /**
   * Clears a lane's hit or miss mark 200 ms after a note length has passed since the press. It
   * clears it sooner, once just a note length has passed, when a new note starts in that lane.
   */
  private void expireHits()
  {
    for (int lane = 0; lane < 4; lane++) {
      if ((this.laneResults[lane] != 0)
          && ((this.hitTimes[lane] + this.noteLength + 200L < this.stateTime) || ((this.keyFlags[lane]) && (this.hitTimes[lane] + this.noteLength < this.stateTime)))) {
        this.laneResults[lane] = 0;
      }
    }
  }

  /**
   * Judges a press in the lane of mask for the current mode, records the press time and sets the
   * lane result. Mode 1 hits on the lane's own note in practice and on any active beat when
   * scored. Mode 2 hits on the lane's note and moves hitCount by one either way in scored play.
   * Modes 3 and 11 hit when a beat is active and the mask is the expected step, and the step moves
   * on either way. Presses within a locked note always miss.
   */
  private boolean checkHit(int mask)
  {
    try {
      this.lastLane = laneOf(mask);
      boolean hit;
      switch (this.state) {
      case 1:
        this.hitTimes[this.lastLane] = this.stateTime;
        if (this.subState == 0) {
          for (int i = 0; i < this.laneMasks.length; i++) {
            if ((this.currentTimes[i] != null) && (i == this.lastLane) && (!this.inputLocked)) {
              this.laneResults[this.lastLane] = 1;
              return true;
            }
          }
        } else if ((this.subState == 1) && (this.currentTimes[5] != null) && (!this.inputLocked)) {
          this.laneResults[this.lastLane] = 1;
          return true;
        }
        this.laneResults[this.lastLane] = 2;
        return false;
      case 2:
        this.hitTimes[this.lastLane] = this.stateTime;
        if ((this.lastLane >= 0) && (this.lastLane < this.trackCount)) {
          boolean result;
          if ((this.currentTimes[this.lastLane] != null) && (!this.inputLocked)) {
            this.laneResults[this.lastLane] = 1;
            if (this.subState == 1) {
              this.hitCount++;
            }
            result = true;
          } else {
            this.laneResults[this.lastLane] = 2;
            if (this.subState == 1) {
              this.hitCount--;
            }
            result = false;
          }
          this.hitCount = GameCanvas.clamp(this.hitCount, 0, this.noteTotal);
          return result;
        }
        return false;
      case 3:
        if ((this.playerTurn) && (this.turnBanner == 0)) {
          this.hitTimes[this.lastLane] = this.stateTime;
          boolean result;
          if ((this.currentTimes[5] != null) && (this.sequencePos >= 0) && (this.sequencePos < this.sequence.length)
              && (this.sequence[this.sequencePos] == mask) && (!this.inputLocked)) {
            this.laneResults[this.lastLane] = 1;
            this.sequencePos++;
            this.hitCount++;
            result = true;
          } else {
            this.laneResults[this.lastLane] = 2;
            this.sequencePos++;
            this.hitCount--;
            result = false;
          }
          // hitCount can drop with misses but stays between 0 and the 15 dance-off steps, so the
          // percent stays in range.
          this.hitCount = GameCanvas.clamp(this.hitCount, 0, this.sequenceTotal);
          return result;
        }
        return false;
      case 11:
        this.hitTimes[this.lastLane] = this.stateTime;
        if ((this.currentTimes[5] != null) && (this.challengePos >= 0) && (this.challengePos < this.challengeSequence.length)
            && (this.challengeSequence[this.challengePos] == mask) && (!this.inputLocked)) {
          this.laneResults[this.lastLane] = 1;
          this.challengePos++;
          this.hitCount++;
          hit = true;
          break;
        }
        // A wrong challenge key still moves the position on. updateChallenge then sees the miss
        // mark and restarts the pass.
        this.laneResults[this.lastLane] = 2;
        this.challengePos++;
        hit = false;
        break;
      default:
        return false;
      }
      return hit;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Loading finishes asynchronously. onValue with kind 0 builds the sprite.
   */
  private void loadPlayerSprite()
  {
    ResourceLoader.loadTrack(playerSpriteId(), playerExtras(), null, 0, true, this, 0);
  }

  /**
   * Prepares the stage and must run before any other method. It loads the game data, builds the
   * player sprite and picks the club's music, track, sprites, scenery, opponent, colours and
   * target. Then it loads images and sprite data and builds the board and counter sprites, or the
   * four card views in the bonus stage. Finally it applies the stage badge and enters the
   * dance-off, the bonus menu or the stage menu.
   */
  public final void init()
  {
    this.gameData = this.canvas.getGameData();
    this.musicPlayer = this.canvas.soundManager;
    this.musicPlayer.releaseAll();
    this.labelItem = this.canvas.getMenuItem(0);
    this.labelItem2 = this.canvas.getMenuItem(2);
    this.labelItem3 = this.canvas.getMenuItem(1);
    String cheats;
    if (((cheats = this.canvas.midlet.getAppProperty("Cheats-Enabled")) != null) && (cheats.equals("true"))) {
      this.cheatsEnabled = true;
    }
    this.gameData.loadGame();
    int spriteId;
    if ((spriteId = playerSpriteId()) >= 0) {
      ResourceLoader.loadSpriteData(spriteId, playerExtras(), null, 0, true);
      this.playerSprite = new Sprite(1, ResourceLoader.getSpriteData(spriteId), 6);
    }
    switch (this.gameData.club) {
    case 0:
      this.musicIds = this.firstMusicIds;
      this.trackDataId = 134;
      this.spriteIds = this.firstSpriteIds;
      this.spriteExtras = this.firstSpriteExtras;
      this.imageIds = this.firstImageIds;
      this.opponentSpriteId = 82;
      this.opponentExtras = this.firstOpponentExtras;
      this.musicId = this.firstMusicIds[0];
      this.opponentSpriteType = 3;
      this.opponentPortraitId = 31;
      this.bgColor = 2098180;
      this.titleTextId = 22;
      this.sceneryIds = this.firstSceneryIds;
      this.propIds = this.firstPropIds;
      this.propExtras = this.firstPropExtras;
      this.sceneryExtras = this.firstSceneryExtras;
      this.sceneryPalettes = this.firstSceneryPalettes;
      this.opponentFrameCount = 7;
      this.targetScore = 100;
      this.beatTrackMode = true;
      break;
    case 1:
      this.musicIds = this.secondMusicIds;
      this.trackDataId = 136;
      this.spriteIds = this.secondSpriteIds;
      this.spriteExtras = this.secondSpriteExtras;
      this.imageIds = this.secondImageIds;
      this.opponentSpriteId = 84;
      this.opponentExtras = this.secondOpponentExtras;
      this.musicId = this.secondMusicIds[0];
      this.opponentSpriteType = 4;
      this.opponentPortraitId = 32;
      this.bgColor = 462122;
      this.titleTextId = 23;
      this.sceneryIds = this.secondSceneryIds;
      this.propIds = this.secondPropIds;
      this.propExtras = this.secondPropExtras;
      this.sceneryExtras = this.secondSceneryExtras;
      this.sceneryPalettes = this.secondSceneryPalettes;
      this.opponentFrameCount = 7;
      this.targetScore = 200;
      this.beatTrackMode = true;
      break;
    case 2:
      this.musicIds = this.thirdMusicIds;
      this.trackDataId = 138;
      this.spriteIds = this.thirdSpriteIds;
      this.spriteExtras = this.thirdSpriteExtras;
      this.imageIds = this.thirdImageIds;
      this.opponentSpriteId = 86;
      this.opponentExtras = this.thirdOpponentExtras;
      this.musicId = this.thirdMusicIds[0];
      this.opponentSpriteType = 5;
      this.opponentPortraitId = 33;
      this.bgColor = 79360;
      this.titleTextId = 24;
      this.sceneryIds = this.thirdSceneryIds;
      this.propIds = this.thirdPropIds;
      this.propExtras = this.thirdPropExtras;
      this.sceneryExtras = this.thirdSceneryExtras;
      this.sceneryPalettes = this.thirdSceneryPalettes;
      this.opponentFrameCount = 7;
      this.targetScore = 300;
      this.beatTrackMode = true;
      break;
    case 3:
      this.musicIds = this.fourthMusicIds;
      this.trackDataId = 140;
      this.spriteIds = this.fourthSpriteIds;
      this.spriteExtras = this.fourthSpriteExtras;
      this.imageIds = this.fourthImageIds;
      this.opponentSpriteId = 89;
      this.opponentExtras = this.fourthOpponentExtras;
      this.musicId = this.fourthMusicIds[0];
      this.opponentSpriteType = 6;
      this.opponentPortraitId = 34;
      this.bgColor = 2163226;
      this.titleTextId = 25;
      this.sceneryIds = this.fourthSceneryIds;
      this.propIds = this.fourthPropIds;
      this.propExtras = this.fourthPropExtras;
      this.sceneryExtras = this.fourthSceneryExtras;
      this.sceneryPalettes = this.fourthSceneryPalettes;
      this.opponentFrameCount = 7;
      this.targetScore = 400;
      this.beatTrackMode = true;
      break;
    case 4:
      this.bonusStage = true;
      this.spriteIds = this.bonusSpriteIds;
      this.spriteExtras = this.bonusSpriteExtras;
      this.imageIds = this.bonusImageIds;
      this.sceneryIds = this.bonusSceneryIds;
      this.propIds = this.bonusPropIds;
      this.propExtras = this.bonusPropExtras;
      this.sceneryExtras = this.bonusSceneryExtras;
      break;
    default:
      break;
    }
    // loadImages runs before layoutPanels because the layout reads the host image, the result
    // image and the card sprite.
    loadImages();
    this.portraitId = playerPortraitId();
    ResourceLoader.loadImages(new int[] { this.portraitId }, false);
    if (this.musicIds != null) {
      this.musicPlayer.loadSounds(this.musicIds);
    }
    if (!this.bonusStage) {
      this.musicPlayer.prefetchSound(this.musicId);
    }
    ResourceLoader.loadImages(this.commonImageIds, false);
    ResourceLoader.loadImages(this.imageIds, false);
    ResourceLoader.loadImages(this.uiImageIds, false);
    ResourceLoader.loadImages(this.extraImageIds, false);
    loadTrackData(this.trackDataId);
    for (int i = 0; i < this.spriteIds.length; i++) {
      ResourceLoader.loadSpriteData(this.spriteIds[i], this.spriteExtras[i]);
    }
    if (!this.bonusStage) {
      ResourceLoader.loadSpriteData(70, this.infoExtras);
      ResourceLoader.loadSpriteData(97, this.counterExtras);
      this.resultImage = ResourceLoader.getImage(35);
      this.cardSprite = new Sprite(7, ResourceLoader.getSpriteData(99), 0);
      this.cardSprite.setSequence(21);
      this.cardSprite2 = new Sprite(ResourceLoader.getSpriteData(97), 8);
      this.infoSprite = new Sprite(10, ResourceLoader.getSpriteData(70), 1);
      layoutPanels();
    } else {
      this.hostImage = ResourceLoader.getImage(36);
      this.cardViews = new Sprite[4];
      for (int i = 0; i < 4; i++) {
        this.cardViews[i] = new Sprite(9, ResourceLoader.getSpriteData(113));
        this.cardViews[i].enqueue(i, null, 1, false, true);
        this.cardViews[i].setFrameRate(10);
        this.cardViews[i].handleKey(1);
      }
    }
    // Each badge id turns on one modifier: 181 percentBoost, 182 extraMultiplier and 183
    // comboGuard.
    if (!this.bonusStage) {
      switch (this.gameData.getBadgeId(this.gameData.stage)) {
      case 181:
        this.percentBoost = true;
        break;
      case 182:
        this.extraMultiplier = true;
        break;
      case 183:
        this.comboGuard = true;
        break;
      default:
        break;
      }
    }
    if (startWithSequence) {
      setState(3);
      startWithSequence = false;
      return;
    }
    if (this.bonusStage) {
      setState(7);
      return;
    }
    setState(4);
  }

  /**
   * Reads a track file and derives the note total, note length and beat period from it. For
   * example, beat notes {0, 100000} and {500000, 100000} give (500000 - 0 + 100000) / 1000 = 600.
   * The period is left unchanged when there are fewer than two beats.
   */
  private void loadTrackData(int id)
  {
    if (id >= 0) {
      readTrack(id);
      this.noteTotal = countNotes();
      this.sequenceTotal = 0;
      this.noteLength = this.tracks[4][0][1] / 1000;
      if (this.tracks[5].length >= 2) {
        this.beatPeriod = (this.tracks[5][1][0] - this.tracks[5][0][0] + this.tracks[5][1][1]) / 1000;
      }
      for (int i = 0; i < this.sequenceLengths.length; i++) {
        this.sequenceTotal += this.sequenceLengths[i];
      }
    }
  }

  /**
   * Returns the lane whose mask equals mask, or -1 when none does.
   */
  private int laneOf(int mask)
  {
    for (int i = 0; i < this.laneMasks.length; i++) {
      if (this.laneMasks[i] == mask) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Clears every per-run value: track positions, flags, lane marks, board cells, combo, score and
   * bonuses, counts, turn and banner. The clock is set to -1 until the first sample. The player
   * sprite is reset, and the points held now are kept in startingPoints.
   */
  private void resetDance()
  {
    for (int i = 0; i < this.trackCount; i++) {
      if (this.noteIndices != null) {
        this.noteIndices[i] = 0;
      }
      if (this.keyFlags != null) {
        this.keyFlags[i] = false;
      }
      if (this.currentTimes != null) {
        this.currentTimes[i] = null;
      }
    }
    for (int i = 0; (i < 4) && (this.laneResults != null); i++) {
      this.laneResults[i] = 0;
    }
    for (int lane = 0; lane < 4; lane++) {
      for (int cell = 0; cell < 5; cell++) {
        this.cellStates[lane][cell] = 1;
      }
    }
    if (this.playerSprite != null) {
      this.playerSprite.reset();
    }
    this.comboPoints = 0;
    this.comboLevel = 0;
    this.score = 0;
    this.multiplier = 1;
    this.baseMultiplier = 1;
    this.startingPoints = this.gameData.score;
    this.pointsBonus = 0;
    this.qualifyBonus = 0;
    this.doublePoints = 0;
    this.baseScore = 0;
    this.hitCount = 0;
    this.moveCount = 0;
    this.bestMove = 0;
    this.songClock = -1L;
    this.lastMediaTime = -1L;
    this.percent = 0;
    this.playerTurn = true;
    this.lastMoveId = 0;
    this.styleScore = 0;
    this.turnBanner = 0;
    this.bannerShown = false;
  }

  /**
   * Counts lane notes that start at or after the first note-window note. laneOf(laneMasks[i]) is
   * i, so each of tracks 0 to 3 is read once. A note window with fewer than three notes throws an
   * Error.
   */
  private int countNotes()
  {
    if ((this.tracks[4] != null) && (this.tracks[4].length >= 3)) {
      int count = 0;
      for (int i = 0; i < this.laneMasks.length; i++) {
        int[][] notes = this.tracks[laneOf(this.laneMasks[i])];
        for (int j = 0; j < notes.length; j++) {
          if (notes[j][0] >= this.tracks[4][0][0]) {
            count++;
          }
        }
      }
      return count;
    }
    throw new Error("Tracks Wrongly formated!!!");
  }

  /**
   * Reads the big-endian track file: the track count, one unused int, then for each track a note
   * count followed by a start and a length per note. It creates fresh track arrays, positions and
   * flags. An IOException leaves the tracks partly filled, and the stream is closed in every case.
   */
  private void readTrack(int id)
  {
    try {
      DataInputStream stream = new DataInputStream(ResourceLoader.openStream(id));
      try {
        this.trackCount = stream.readInt();
        stream.readInt();
        this.tracks = new int[this.trackCount][][];
        this.noteIndices = new int[this.trackCount];
        this.keyFlags = new boolean[this.trackCount];
        for (int i = 0; i < this.trackCount; i++) {
          this.noteIndices[i] = 0;
          int noteCount = stream.readInt();
          this.tracks[i] = new int[noteCount][];
          for (int j = 0; j < noteCount; j++) {
            this.tracks[i][j] = new int[2];
            this.tracks[i][j][0] = stream.readInt();
            this.tracks[i][j][1] = stream.readInt();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        stream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Callback from ResourceLoader.loadTrack. Kind 0 builds the player sprite and kind 1 builds the
   * opponent. Music resumes from songClock.
   */
  public final void onValue(int kind)
  {
    switch (kind) {
    case 0:
      this.playerSprite = new Sprite(1, ResourceLoader.getSpriteData(playerSpriteId()), 6);
      this.playerSprite.setScroll(this.centerX, this.buttonY);
      this.playerSprite.enabledMask = this.gameData.getMasteredMask();
      this.playerSprite.setTimeout(this.beatPeriod);
      break;
    case 1:
      this.opponentSprite = new Sprite(this.opponentSpriteType, ResourceLoader.getSpriteData(this.opponentSpriteId), this.opponentFrameCount);
      this.opponentSprite.setScroll(this.centerX, this.secondY);
      break;
    default:
      break;
    }
    if (this.gameData.musicEnabled) {
      this.musicPlayer.playFrom(this.musicId, 1, this.songClock);
    }
    // A state waiting from openSettings is entered only now that a dancer exists.
    if (this.savedState >= 0) {
      setState(this.savedState);
      this.savedState = -1;
    }
  }

  /**
   * Starts a banner only when none is running. The bars and slide timers are reset, the bar
   * heights computed and the banner text laid out. slideDistance is half of the wider portrait
   * plus the screen width: with 80-pixel portraits on a 240-pixel screen that is 160.
   */
  private void startTurnBanner(int banner)
  {
    try {
      if (this.turnBanner == 0) {
        int width = this.canvas.getWidth();
        this.turnBanner = banner;
        this.barDirection = 1;
        this.barTime = 0;
        this.topBar = 0;
        this.bottomBar = 0;
        this.slideTime = 0;
        computeBarSizes();
        this.slideDistance = Math.max(ResourceLoader.getImage(this.portraitId).getWidth(),
            ResourceLoader.getImage(this.opponentPortraitId).getWidth()) + width >> 1;
        this.leftEdge = width >> 1;
        this.rightEdge = this.leftEdge + this.slideDistance;
        showTurnMessage();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lays out text 7 for the player's banner and text 8 otherwise, three-eighths of the screen
   * wide: 240 pixels gives 120 - 30 = 90.
   */
  private void showTurnMessage()
  {
    int half;
    int width = (half = this.canvas.getWidth() >> 1) - (half >> 2);
    if (1 == this.turnBanner) {
      this.canvas.layoutText(7, this.labelItem, width);
      return;
    }
    this.canvas.layoutText(8, this.labelItem, width);
  }

  /**
   * With a 320-pixel screen this gives a top bar of 38 pixels and a bottom bar of 192.
   */
  private void computeBarSizes()
  {
    int height = this.canvas.getHeight() << 16;
    this.topBarMax = FixedMath.mul(height, this.topBarRatio) >> 16;
    this.bottomBarMax = FixedMath.mul(height, this.bottomBarRatio) >> 16;
  }

  /**
   * Starts closing the bars from full height. barTime 500 is the full-height point in animate.
   */
  private void closeBars()
  {
    if (this.turnBanner != 0) {
      this.barDirection = -1;
      this.bannerShown = false;
      this.barTime = 500;
    }
  }

  // Slides the turn banner bars in or out, then moves the portraits.
  private void animate(long elapsed)
  {
    if (this.barDirection != 0) {
      if ((this.barDirection > 0) && ((this.bottomBar >= this.bottomBarMax) || (this.topBar >= this.topBarMax))) {
        onBannerShown();
        return;
      }
      if ((this.barDirection < 0) && (this.bottomBar <= 0) && (this.topBar <= 0)) {
        onBannerHidden();
        return;
      }
      this.barTime = (int) (this.barTime + elapsed * this.barDirection);
      int progress = FixedMath.div(this.barTime << 16, 32768000);
      this.topBar = FixedMath.mul(progress, this.topBarMax << 16) >> 16;
      this.bottomBar = FixedMath.mul(progress, this.bottomBarMax << 16) >> 16;
      this.topBar = GameCanvas.clamp(this.topBar, 0, this.topBarMax);
      this.bottomBar = GameCanvas.clamp(this.bottomBar, 0, this.bottomBarMax);
      return;
    }
    if (this.bannerShown) {
      System.gc();
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if ((this.slideTime >= 2000) && (((this.playerTurn) && (this.playerSprite != null)) || ((!this.playerTurn) && (this.opponentSprite != null)))) {
        closeBars();
        return;
      }
      // Progress is slideTime / 2000, so the left portrait edge moves from mid-screen by up to
      // slideDistance.
      int progress = FixedMath.div(Math.min(this.slideTime, 2000) << 16, 131072000);
      this.leftEdge = (this.canvas.getWidth() >> 1) - (FixedMath.mul(this.slideDistance << 16, progress) >> 16);
      this.rightEdge = this.leftEdge + this.slideDistance;
      this.slideTime = (int) (this.slideTime + elapsed);
    }
  }

  /**
   * Switches the turn and starts the dancer swap. It then gives the turn its beat budget: the
   * player gets the sequence length plus 2 and starts at step 0, and the opponent gets the length
   * plus 1.
   */
  private void onBannerShown()
  {
    this.playerTurn = this.nextPlayerTurn;
    this.barDirection = 0;
    this.bannerShown = true;
    swapDancer();
    if (this.playerTurn) {
      this.cardSprite.setSequence(21);
      this.remainingBeats = this.sequence.length + 2;
      this.sequencePos = 0;
      return;
    }
    this.remainingBeats = this.sequence.length + 1;
  }

  /**
   * Clears the banner. On the opponent's turn, the opponent then plays the animation for the
   * current level (level + 1).
   */
  private void onBannerHidden()
  {
    if (this.turnBanner != 0) {
      this.barDirection = 0;
      this.turnBanner = 0;
      if (!this.playerTurn) {
        this.opponentSprite.enqueue(this.sequenceLevel + 1, null, 1, true, false);
      }
    }
  }

  /**
   * Draws black bars across the top and bottom, but only while both have some height.
   */
  private void paintBar(Graphics g, int top, int bottom)
  {
    if ((top > 0) && (bottom > 0)) {
      ScreenFrame.saveClip(g);
      int width = this.canvas.getWidth();
      int height = this.canvas.getHeight();
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, top);
      g.fillRect(0, height - bottom, width, bottom);
      ScreenFrame.restoreClip(g);
    }
  }

  private void paintBeatMarkers(Graphics g, int x, int y, int anchor)
  {
    for (int i = 0; i < 4; i++) {
      this.canvas.drawSprite(g, this.cardViews[i], x, y, anchor);
    }
  }

  /**
   * Draws the banner: black bars, then once they are full the result image pushed down so it stays
   * within the bar, a speech bubble with the banner text, and the two portraits. They swap sides
   * with the banner type, so on the player's banner the player sits at the right edge.
   */
  private void paintFinish(Graphics g)
  {
    paintBar(g, this.topBar, this.bottomBar);
    if (this.bannerShown) {
      int width = this.canvas.getWidth();
      int height = this.canvas.getHeight();
      int lineHeight = this.labelItem.height + 2;
      if ((this.bottomBar >= this.bottomBarMax) || (this.topBar >= this.topBarMax)) {
        this.resultImage = ResourceLoader.getImage(35);
        int shift = 0;
        if (this.resultImage.getHeight() + 4 > this.bottomBar) {
          shift = this.resultImage.getHeight() - this.bottomBar + 4;
        }
        g.drawImage(this.resultImage, width, height + shift, 40);
        int boxX = this.resultImage.getWidth() >> 4;
        int boxHeight = this.canvas.firstPageLineCount() * this.labelItem.height + 2 << 1;
        int boxWidth = width >> 1;
        int boxY = height - this.bottomBar + (this.resultImage.getWidth() >> 2);
        int textX = boxX + (boxWidth >> 1);
        int textY = boxY + (boxHeight - this.canvas.firstPageLineCount() * lineHeight >> 1);
        GameCanvas.drawSpeechBubble(g, boxX, boxY, boxWidth, boxHeight, this.bubblePointerX, this.bubblePointerY, 15897600, 9975553);
        this.canvas.drawTextAt(g, this.labelItem, lineHeight, textX, textY, 17);
        int playerX = this.turnBanner == 1 ? this.rightEdge : this.leftEdge;
        int opponentX = this.turnBanner == 1 ? this.leftEdge : this.rightEdge;
        g.drawImage(ResourceLoader.getImage(this.portraitId), playerX, height - this.bottomBarMax, 33);
        g.drawImage(ResourceLoader.getImage(this.opponentPortraitId), opponentX, height - this.bottomBarMax, 33);
        paintCursor(g);
      }
    }
  }

  /**
   * Sets the left and right soft-key commands. onKey uses them when bits 0x1 and 0x2 are pressed,
   * and footers draw them.
   */
  private void setCursor(int left, int right)
  {
    this.cursorX = left;
    this.cursorY = right;
  }

  /**
   * Sets the anchor positions for the screen size. Small layouts sit lower on the screen.
   */
  private void layoutPanels()
  {
    // In the bonus stage the text panel leaves room for the host image plus a quarter of its
    // width: a 240-pixel screen with a 60-pixel host gives 240 - 60 - 15 = 165.
    boolean large = GameCanvas.isLargeScreen();
    int height = this.canvas.getHeight();
    int width = this.canvas.getWidth();
    this.centerX = (width >> 1);
    if (this.bonusStage) {
      this.panelPad = (width >> 6);
      this.panelWidth = (width - this.hostImage.getWidth() - (this.hostImage.getWidth() >> 2));
      this.textWidth = (this.panelWidth - (this.panelPad << 1));
      if (large) {
        this.buttonY = (height - (height >> 4) - (height >> 4));
        this.bonusPositions = LayoutTables.largeBonusPositions;
        this.bonusPointerX = LayoutTables.largeBonusPointer[0];
        this.bonusPointerY = LayoutTables.largeBonusPointer[1];
      } else {
        this.buttonY = (height - (height >> 4));
        this.bonusPositions = LayoutTables.smallBonusPositions;
        this.bonusPointerX = LayoutTables.smallBonusPointer[0];
        this.bonusPointerY = LayoutTables.smallBonusPointer[1];
      }
      if ((!this.canvas.popupVisible) && (this.hintText != null)) {
        this.canvas.layoutString(this.hintText, this.labelItem, this.textWidth);
        return;
      }
    } else {
      if (large) {
        this.bannerY = (height - this.resultImage.getHeight());
        this.bottomY = (height - (height >> 4));
        this.titleY = (this.bottomY - 20);
        this.buttonY = (this.bottomY - (this.cardSprite.getHeight() >> 1) - (this.cardSprite.getHeight() >> 3));
        this.secondY = (this.bottomY - (this.cardSprite.getHeight() >> 1) - (this.cardSprite.getHeight() >> 2));
        return;
      }
      this.bannerY = (height - this.resultImage.getHeight() + (this.resultImage.getHeight() >> 2) + (this.resultImage.getHeight() >> 4));
      this.bottomY = height;
      this.titleY = this.bottomY;
      this.buttonY = (this.bottomY - (this.cardSprite.getHeight() >> 2) - (this.cardSprite.getHeight() >> 3));
      this.secondY = (this.bottomY - (this.cardSprite.getHeight() >> 1));
    }
  }

  /**
   * Loads scenery sprite data for the club and builds the background. The bonus stage uses a
   * single image, and other clubs use the back and scenery sprites. The speech-bubble pointer is
   * read from LayoutTables here as well.
   */
  private void loadImages()
  {
    if (this.bonusStage) {
      this.backgroundImage = null;
    } else {
      this.backSprite = null;
      this.scenerySprite = null;
    }
    this.bubblePointerX = LayoutTables.bubblePointer[0];
    this.bubblePointerY = LayoutTables.bubblePointer[1];
    for (int i = 0; i < this.sceneryIds.length; i++) {
      ResourceLoader.loadSpriteData(this.sceneryIds[i], this.sceneryExtras[i], this.sceneryPalettes[i]);
    }
    if (this.bonusStage) {
      ResourceLoader.loadImages(new int[] { 62 }, false);
    }
    if (this.bonusStage) {
      this.backgroundImage = ResourceLoader.getImage(62);
      return;
    }
    this.backSprite = new Sprite(ResourceLoader.getSpriteData(106), 0);
    this.scenerySprite = new Sprite(ResourceLoader.getSpriteData(91), 0);
  }

  /**
   * Recomputes the layout and background, then moves the dancers to the new anchor positions.
   */
  public final void reload()
  {
    layoutPanels();
    loadImages();
    if (this.playerSprite != null) {
      this.playerSprite.setScroll(this.centerX, this.buttonY);
    }
    if (this.opponentSprite != null) {
      this.opponentSprite.setScroll(this.centerX, this.secondY);
    }
  }

  /**
   * Switches the pause overlay and sets its soft keys and text. Screen 4 brings back the keys
   * saved by pause. The pause selection and the canvas key count reset on every change, and asking
   * for the current screen does nothing.
   */
  private void changeScreen(int screen)
  {
    if (this.menuState != screen) {
      switch (screen) {
      case 1:
        this.scrollPos = 0;
        this.selectedMove = 0;
        setCursor(0, 88);
        break;
      case 3:
        setCursor(87, 88);
        break;
      case 4:
        setCursor(this.savedCursorX, this.savedCursorY);
        this.savedCursorX = -1;
        this.savedCursorY = -1;
        break;
      case 6:
        setCursor(63, 0);
        this.canvas.layoutText(4, this.labelItem, this.canvas.panelWidth() - (GameCanvas.panelPadding() << 2));
        break;
      case 7:
        setCursor(90, 91);
        this.canvas.layoutText(6, this.labelItem, this.canvas.panelWidth() - (GameCanvas.panelPadding() << 2));
        break;
      default:
        break;
      }
      this.pauseIndex = 0;
      this.canvas.keyCount = 0;
      this.menuState = screen;
    }
  }

  /**
   * Draws the scrolling move list and sets visibleRows from the space left between the arrows.
   * Each row shows the move's title, a detail line for its level (locked, cost to learn, cost to
   * improve or mastered) and its key images centred, or text 38 for a locked move.
   */
  private void paintMenuList(Graphics g)
  {
    Image upArrow = ResourceLoader.getImage(24);
    Image downArrow = ResourceLoader.getImage(25);
    int rowHeight = this.labelItem.height + (this.labelItem2.height << 1) + getItemImage(1, 3).getHeight();
    int top = this.canvas.drawPanel(g, 106);
    int areaX = this.canvas.panelX();
    int areaY = this.canvas.panelY();
    int areaWidth = this.canvas.panelWidth();
    int areaHeight = this.canvas.panelHeight();
    int margin = GameCanvas.panelPadding();
    int middle = areaX + (areaWidth >> 1);
    int arrowGap = upArrow.getHeight() >> 1;
    int available = areaY + areaHeight - top - margin - upArrow.getHeight() - downArrow.getHeight() - (arrowGap << 1);
    this.visibleRows = available / rowHeight;
    int listTop = top + upArrow.getHeight() + arrowGap + (available - rowHeight * this.visibleRows >> 1);
    if (this.scrollPos > 0) {
      g.drawImage(upArrow, middle, top + arrowGap, 17);
    }
    // The down arrow is shown while moves remain below the visible window.
    if (this.scrollPos + this.visibleRows <= Sprite.getSequences().length - 1) {
      g.drawImage(downArrow, middle, areaY + areaHeight - margin - arrowGap, 33);
    }
    for (int row = 0; row < this.visibleRows; row++) {
      int index = this.scrollPos + row;
      int moveLevel = this.gameData.getItemLevel(index);
      String title = this.canvas.getText(this.gameData.getIconId(index));
      String detail = "";
      MenuItem titleFont = this.labelItem;
      MenuItem detailFont = this.labelItem2;
      switch (moveLevel) {
      case 0:
        detail = this.canvas.getText(35);
        titleFont = detailFont = this.labelItem3;
        break;
      case 1:
        detail = this.canvas.getText(36) + " " + this.gameData.getItemCost(index) + " " + this.canvas.getText(134);
        break;
      case 2:
        detail = this.canvas.getText(37) + " " + this.gameData.getItemCost(index) + " " + this.canvas.getText(134);
        break;
      case 3:
        detail = this.canvas.getText(34);
        detailFont = this.labelItem3;
        break;
      default:
        break;
      }
      int rowY = listTop + rowHeight * row;
      if (index == this.selectedMove) {
        g.setColor(858682);
        g.fillRect(areaX + margin, rowY, areaWidth - (margin << 1), rowHeight);
      }
      int y = rowY + (this.labelItem2.height >> 1);
      GameCanvas.drawText(g, title, titleFont, middle, y, 17);
      y += titleFont.height;
      GameCanvas.drawText(g, detail, detailFont, middle, y, 17);
      y += detailFont.height + 2;
      if (moveLevel != 0) {
        int total = 0;
        for (int k = 0; k < Sprite.getSequences()[index].length; k++) {
          total += getItemImage(Sprite.getSequences()[index][k], moveLevel).getWidth() + 6;
        }
        // total includes a 6-pixel gap after every key, so the last gap is taken off before
        // centring.
        int x = areaX + (areaWidth - (total - 6) >> 1);
        for (int k = 0; k < Sprite.getSequences()[index].length; k++) {
          Image keyImage = getItemImage(Sprite.getSequences()[index][k], moveLevel);
          g.drawImage(keyImage, x, y, 20);
          x += 6 + keyImage.getWidth();
        }
      } else {
        this.canvas.drawTextLine(g, 38, detailFont, middle, y, 17);
      }
    }
  }

  /**
   * Returns the key image for key bit 1, 2, 4 or 8. Level 3 uses the second set of images, and any
   * other key gives null.
   */
  private static Image getItemImage(int key, int moveLevel)
  {
    switch (key) {
    case 1:
      return ResourceLoader.getImage(moveLevel == 3 ? 46 : 50);
    case 2:
      return ResourceLoader.getImage(moveLevel == 3 ? 47 : 51);
    case 4:
      return ResourceLoader.getImage(moveLevel == 3 ? 44 : 48);
    case 8:
      return ResourceLoader.getImage(moveLevel == 3 ? 45 : 49);
    default:
      return null;
    }
  }

  /**
   * Moves the selection by one row and scrolls so it stays visible. It stops at the first and last
   * move.
   */
  private void moveCursor(boolean up)
  {
    if (up) {
      if (this.selectedMove > 0) {
        this.selectedMove -= 1;
      }
      if (this.selectedMove - this.scrollPos < 0) {
        this.scrollPos -= 1;
      }
    } else {
      if (this.selectedMove < Sprite.getSequences().length - 1) {
        this.selectedMove += 1;
      }
      if (this.selectedMove - this.scrollPos >= this.visibleRows) {
        this.scrollPos += 1;
      }
    }
    updateSelection();
  }

  /**
   * Draws the bonus background image and the four card views at the third bonus position.
   */
  private void paintBannerBackground(Graphics g)
  {
    g.drawImage(this.backgroundImage, 0, 0, 20);
    paintBeatMarkers(g, this.bonusPositions[2][0], this.bonusPositions[2][1], 20);
  }

  /**
   * Blinks the highlight image of the selected bonus entry at its table position and shows its
   * ticker text.
   */
  private void paintSelection(Graphics g)
  {
    switch (this.bonusMenuIds[this.menuIndex]) {
    case 88:
      if (this.canvas.blinkOn) {
        g.drawImage(ResourceLoader.getImage(63), this.bonusPositions[0][0], this.bonusPositions[0][1], 20);
      }
      break;
    case 106:
      if (this.canvas.blinkOn) {
        g.drawImage(ResourceLoader.getImage(64), this.bonusPositions[1][0], this.bonusPositions[1][1], 20);
      }
      break;
    default:
      break;
    }
    this.canvas.drawTicker(g, this.bonusMenuIds[this.menuIndex]);
  }

  /**
   * Counts the lines paintResults draws: five fixed lines plus one per non-zero bonus, plus two
   * for padding, and adds a quarter of the result image's height. Two bonuses give nine lines.
   */
  private int computeListHeight()
  {
    int lines = 5;
    if (this.doublePoints > 0) {
      lines++;
    }
    if (this.qualifyBonus > 0) {
      lines++;
    }
    if (this.pointsBonus > 0) {
      lines++;
    }
    lines += 2;
    return lines * this.labelItem.height + (this.resultImage.getHeight() >> 2);
  }

  /**
   * Draws the host image in the bottom-right corner and, unless a popup shows, a speech bubble
   * with the laid-out text. When aboveFooter is set, the bubble sits one line higher to clear the
   * footer buttons.
   */
  private void paintBarFrame(Graphics g, boolean aboveFooter)
  {
    int width = this.canvas.getWidth();
    int height = this.canvas.getHeight();
    int lineHeight = this.labelItem.height;
    int textHeight = this.canvas.firstPageLineCount() * lineHeight;
    int boxHeight = (this.labelItem.height >> 1) + textHeight;
    int boxY = height - this.panelPad - boxHeight - (aboveFooter ? this.canvas.lineHeight() : 0);
    int textY = boxY + (boxHeight - textHeight >> 1);
    g.drawImage(this.hostImage, width, height, 40);
    if (!this.canvas.popupVisible) {
      GameCanvas.drawSpeechBubble(g, this.panelPad, boxY, this.panelWidth, boxHeight, this.bonusPointerX, this.bonusPointerY, 15897600, 9975553);
      this.canvas.drawTextAt(g, this.labelItem, lineHeight, this.panelPad + (this.panelWidth >> 1), textY, 17);
    }
  }
}
