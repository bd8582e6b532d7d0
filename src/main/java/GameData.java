/*
 * Keeps the player's progress and settings in memory and persists them to two record stores,
 * "dataGame" and "dataOptions", each holding one record written and read field by field through
 * data streams in a fixed order. The constructor creates both stores, sets default progress and
 * then has the host's banner load its settings. Scores live in a 4x4 grid of club by game mode,
 * clamped to 0..100, and a club counts as complete once its modes 0 to 2 each reach 66.
 * updateProgress turns completed clubs into unlocked levels, mastered items and achievement bits,
 * and most progress changes call saveGame at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameData {
    /**
     * Taken from the sprite sequence table when the object is built; it sizes itemLevels and is
     * the total that updateProgress compares against when every item is mastered.
     */
    private final int itemCount = Sprite.getSequences().length;

    public boolean musicEnabled;
    public int volume;
    public int language;

    public int club;
    public int gameMode;

    private GameCanvas host = null;
    public boolean vibrationEnabled = true;

    /**
     * Per-item level; level 3 counts as mastered in getMasteredMask and countReadyItems, and level
     * 2 makes getItemCost charge a quarter.
     */
    private int itemLevels[] = new int[itemCount];
    public int score;
    /**
     * Indexed as [club][gameMode]; updateBest only ever raises a cell and keeps it within 0..100,
     * and a cell of 66 or more counts as qualified.
     */
    private int[][] bestScores = new int[4][4];
    public int stage;
    /**
     * Indicates what levels the player has purchased.
     */
    private int purchasedMask;
    /**
     * Indicates what levels the player has unlocked.
     */
    private int unlockedMask;
    /**
     * Mask whose bits come straight from the caller's argument in markSeen and isNotSeen, so one
     * call can set or test several bits.
     */
    private int seenMask;
    /**
     * One bit per achievement number, set by unlockAchievement and tested by isAchieved.
     */
    private int completedMask;
    /**
     * Mask bits added by markUsed, one per club as chosen in updateProgress.
     */
    private int usedMask;
    /**
     * One bit per club index, set by setFlag when a club is chosen.
     */
    private int reachedMask;
    private int spare;
    private RecordStore optionsStore = null;
    private RecordStore gameStore = null;
    /**
     * The streams are rebuilt on every save and load; the fields only hold the most recent ones.
     */
    private ByteArrayOutputStream byteOut;
    private DataOutputStream dataOut;
    private ByteArrayInputStream byteIn;
    private DataInputStream dataIn;
    public boolean sfxEnabled = true;

    public Vector entries = null;
    public Vector labels = null;

    /**
     * Sixteen entries read by item number in getIconId, parallel to costs.
     */
    private final int[] iconIds
            = {
                118, 119, 120, 121, 122, 123, 124, 125,
                126, 127, 128, 129, 130, 131, 132, 133
            };
    /**
     * Base price per item number; getItemCost cuts it to a quarter at level 2 and to zero at level
     * 3.
     */
    private final int[] costs
            = {
                0, 0, 0, 0, 250, 300, 350, 400, 1000, 1500, 2000, 2500, 0, 0, 0, 0
            };
    /**
     * Filled by initItems; getItemId and getAltItemId reach these through itemIndexes, while
     * unlockAchievement indexes itemIds directly, so initItems must run before any achievement is
     * granted.
     */
    private int[] itemIds;
    private int[] altItemIds;
    private int[] itemIndexes;
    /**
     * Its length, four, is the level count and the bound every level-bit method checks.
     */
    private final int[] levelIcons = {
        173, 174, 175, 176
    };
    /**
     * Amount taken from the score by purchaseItem for each level index.
     */
    private final int[] levelThresholds = {
        0, 3000, 6000, 9000,
    };
    private final int[] badgeIds = {
        180, 182, 183, 181
    };
    /**
     * Snapshot taken in setGameMode of whether the current club was already complete; canAdvance
     * needs it false, so the unlock work in updateProgress is skipped for a club finished before
     * this play.
     */
    private boolean gameComplete = false;
    /**
     * Best score for the current club and mode as it stood before play, so updateProgress can tell
     * a new perfect score from an old one.
     */
    private int previousBest = 0;

    public int menuCursor = -1;
    public int menuState = -1;

    /**
     * initStores must run first: the record checks skip stores whose fields are still null, so a
     * failed creation leaves later loads on defaults.
     */
    public GameData(GameCanvas host) {
        this.host = host;
        initStores();
        resetData();
        host.gmgBanner.loadSettings();
    }

    /**
     * Accepts -1..4, but most score methods need 0..3; setFlag ignores -1 and otherwise sets bit
     * club of reachedMask, e.g. club 2 sets value 4.
     */
    public final void setClub(int club) throws IllegalArgumentException {
        if (club >= 5 || club < -1) {
            throw new IllegalArgumentException("WRONG CLUB!");
        }

        this.club = club;
        setFlag(this.club);
        saveGame();
    }

    /**
     * For any mode other than 3 this reads the score grid for the current club, which throws
     * unless club is already 0..3, so setClub must come first.
     */
    public final void setGameMode(int gameMode) throws IllegalArgumentException {
        if (gameMode >= 4 || gameMode < 0) {
            throw new IllegalArgumentException("WRONG GAME MODE!");
        }
        this.gameMode = gameMode;


        if (gameMode != 3) {
            previousBest = getBestScore(club, this.gameMode);

            gameComplete = isCurrentClubComplete();
        }
    }

    public final void setVolume(int v) {
        // The stored volume is kept within 0..100.
        volume = GameCanvas.clamp(v, 0, 100);
        host.soundManager.setVolume(v);
    }

    public final void setMusicEnabled(boolean status) {
        musicEnabled = status;
        host.soundManager.setEnabled(musicEnabled);
        host.repaint();
    }

    /**
     * Resets progress only, not the options; club -1 means no club chosen. Items start by sequence
     * length: length 5 gives level 0, lengths 3 and 4 give 1, and 2 or less start mastered at 3.
     * Masks of 1 leave level 0 purchased and unlocked.
     */
    public final void resetData() {
        club = -1;
        gameMode = 1;
        score = 0;
        stage = 0;
        completedMask = 0;
        usedMask = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                bestScores[i][j] = 0;
            }
        }
        // Assumes the sequence table has at least itemLevels.length rows, which holds as itemCount
        // came from the same table.
        int[][] table = Sprite.getSequences();
        for (int i = 0; i < itemLevels.length; i++) {
            if (table[i].length == 5) {
                itemLevels[i] = 0;
            } else if (table[i].length > 2) {
                itemLevels[i] = 1;
            } else {
                itemLevels[i] = 3;
            }
        }
        purchasedMask = 1;
        unlockedMask = 1;
        seenMask = 0;
        reachedMask = 0;
    }

    /**
     * The -1 check matters because Java masks the shift count, so 1 << -1 would set bit 31 instead
     * of doing nothing.
     */
    private void setFlag(int flag) {
        if (flag != -1 && !isFlagSet(flag)) {
            reachedMask |= 1 << flag;
            saveGame();
        }
    }

    public final boolean isFlagSet(int flag) {
        return (reachedMask & (1 << flag)) != 0;
    }

    private void resetOptions() {
        musicEnabled = false;
        volume = 50;
        language = 0;
    }

    /**
     * Record layout is ten ints, then 16 best scores row by row, then one int per item; loadGame
     * reads in exactly this order, so both must change together. The store is kept to a single
     * record: with exactly one it is overwritten in place, otherwise the store is deleted and
     * recreated so the new record gets id 1 again. Failures are printed and swallowed, leaving
     * memory unchanged but unsaved.
     */
    public final void saveGame() {
        byte byteBuffer[] = null;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(score);
            dataOut.writeInt(stage);
            dataOut.writeInt(unlockedMask);
            dataOut.writeInt(purchasedMask);
            dataOut.writeInt(seenMask);
            dataOut.writeInt(completedMask);
            dataOut.writeInt(usedMask);
            dataOut.writeInt(reachedMask);
            dataOut.writeInt(spare);
            dataOut.writeInt(club);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    dataOut.writeInt(bestScores[i][j]);
                }
            }
            for (int i = 0; i < itemLevels.length; i++) {
                dataOut.writeInt(itemLevels[i]);
            }

            byteBuffer = byteOut.toByteArray();
            byteOut.close();
            gameStore = RecordStore.openRecordStore("dataGame", true);
            if (gameStore.getNumRecords() == 1) {
                gameStore.setRecord(1, byteBuffer, 0, byteBuffer.length);
            } else {
                gameStore.closeRecordStore();
                RecordStore.deleteRecordStore("dataGame");
                gameStore = RecordStore.openRecordStore("dataGame", true);
                gameStore.addRecord(byteBuffer, 0, byteBuffer.length);
            }
            gameStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The record bytes are copied out before the store is closed, so parsing runs on the array
     * alone. If reading stops partway, fields already read keep their new values and the rest keep
     * the old ones; with no record at all, defaults are restored.
     */
    public final void loadGame() {
        if (hasGameRecord()) {
            try {
                gameStore = RecordStore.openRecordStore("dataGame", false);
                byteIn = new ByteArrayInputStream(gameStore.getRecord(1));
                gameStore.closeRecordStore();
                dataIn = new DataInputStream(byteIn);

                score = dataIn.readInt();
                stage = dataIn.readInt();
                unlockedMask = dataIn.readInt();
                purchasedMask = dataIn.readInt();
                seenMask = dataIn.readInt();
                completedMask = dataIn.readInt();
                usedMask = dataIn.readInt();
                reachedMask = dataIn.readInt();
                spare = dataIn.readInt();
                club = dataIn.readInt();

                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        bestScores[i][j] = dataIn.readInt();
                    }
                }
                for (int i = 0; i < itemLevels.length; i++) {
                    itemLevels[i] = dataIn.readInt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resetData();
        }
    }

    /**
     * Options record layout: volume int, language int, music flag as one boolean byte.
     */
    public final void saveOptions() {
        byte byteBuffer[] = null;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(volume);
            dataOut.writeInt(language);
            dataOut.writeBoolean(musicEnabled);
            byteBuffer = byteOut.toByteArray();
            byteOut.close();
            optionsStore = RecordStore.openRecordStore("dataOptions", true);
            if (optionsStore.getNumRecords() == 1) {
                optionsStore.setRecord(1, byteBuffer, 0, byteBuffer.length);
            } else {
                optionsStore.closeRecordStore();
                RecordStore.deleteRecordStore("dataOptions");
                optionsStore = RecordStore.openRecordStore("dataOptions", true);
                optionsStore.addRecord(byteBuffer, 0, byteBuffer.length);
            }
            optionsStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are pushed through the setters afterwards so the sound manager and host pick up
     * loaded or default values alike.
     */
    public final void loadOptions() {
        if (hasOptionsRecord()) {
            try {
                optionsStore = RecordStore.openRecordStore("dataOptions", false);
                byteIn = new ByteArrayInputStream(optionsStore.getRecord(1));
                optionsStore.closeRecordStore();
                dataIn = new DataInputStream(byteIn);
                volume = dataIn.readInt();
                language = dataIn.readInt();
                musicEnabled = dataIn.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resetOptions();
        }
        setMusicEnabled(musicEnabled);
        setVolume(volume);
        host.setLanguage(language);
    }

    /**
     * Opening with create set to true makes both stores exist for later calls; an error here is
     * ignored and leaves the field null.
     */
    private void initStores() {
        try {
            optionsStore = RecordStore.openRecordStore("dataOptions", true);
            optionsStore.closeRecordStore();
            gameStore = RecordStore.openRecordStore("dataGame", true);
            gameStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens with create set so a missing store is never an error; a null field or any failure
     * yields false.
     */
    private boolean hasOptionsRecord() {
        int nRecords = 0;
        try {
            if (optionsStore != null) {
                optionsStore = RecordStore.openRecordStore("dataOptions", true);
                nRecords = optionsStore.getNumRecords();
                optionsStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nRecords != 0;
    }

    public final boolean hasGameRecord() {
        int nRecords = 0;
        try {
            if (gameStore != null) {
                gameStore = RecordStore.openRecordStore("dataGame", true);
                nRecords = gameStore.getNumRecords();
                gameStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRecords != 0;
    }

    public final void setItemLevel(int itemIndex, int level) {
        itemLevels[itemIndex] = level;
        saveGame();
    }

    public final int getItemLevel(int itemIndex) {
        return itemLevels[itemIndex];
    }

    /**
     * Bit i is set when item i sits at level 3; levels {3, 0, 3} give 0b101, that is 5.
     */
    public final int getMasteredMask() {
        int mask = 0;
        for (int i = 0; i < itemLevels.length; i++) {
            if (itemLevels[i] == 3) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * The score is floored at 0, so 100 plus -250 gives 0; the 10000 achievement fires each time
     * past that mark but only takes effect once.
     */
    public final void addScore(int points) {
        score += points;
        score = Math.max(0, score);
        saveGame();
        if (score >= 10000) {
            unlockAchievement(11);
        }
    }

    /**
     * Returns true only when the clamped value beats the stored one; 120 is stored as 100.
     */
    private boolean updateBest(int club, int gameMode, int ballsMade)
            throws IllegalArgumentException {
        if (club < 0 || club >= 4 || gameMode < 0 || gameMode >= 4) {
            throw new IllegalArgumentException();
        }
        int newBest = GameCanvas.clamp(ballsMade, 0, 100);
        if (newBest > bestScores[club][gameMode]) {
            bestScores[club][gameMode] = newBest;
            saveGame();
            return true;
        }
        return false;
    }

    /**
     * Uses the current club and mode, so it throws while club is -1 or 4.
     */
    public final boolean submitScore(int nBalls) throws IllegalArgumentException {
        return updateBest(club, gameMode, nBalls);
    }

    public final int getBestScore(int club, int gameMode)
            throws IllegalArgumentException {
        if (club < 0 || club >= 4 || gameMode < 0 || gameMode >= 4) {
            throw new IllegalArgumentException();
        }
        return bestScores[club][gameMode];
    }

    public final void setSelectedMode(int stage) throws IllegalArgumentException {
        if (stage < 0 || stage >= 4) {
            throw new IllegalArgumentException();
        }
        this.stage = stage;
        saveGame();
    }

    public final int getAverageScore() {
        return computeAverage(club);
    }

    /**
     * Only modes 0 to 2 enter the sum, and the final shift keeps the integer part of the
     * fixed-point quotient.
     */
    private int computeAverage(int club) throws IllegalArgumentException {
        if (club < 0 || club >= 4) {
            throw new IllegalArgumentException();
        }
        int sum = 0;

        for (int i = 0; i < 3; i++) {
            sum += bestScores[club][i];
        }

        // average of the first three modes, divided in 16.16 fixed point
        return FixedMath.div(sum << 16, 3 << 16) >> 16;
    }

    public boolean isCurrentQualified() {
        return isCellQualified(club, gameMode);
    }

    /**
     * Same 66 cut-off that isCellQualified applies to stored scores.
     */
    public static boolean isScorePassing(int x) {
        return x >= 66;
    }

    private boolean isCellQualified(int row, int column)
            throws IllegalArgumentException {
        if (row < 0 || row >= 4 || column < 0 || column >= 4) {
            throw new IllegalArgumentException();
        }
        return bestScores[row][column] >= 66;
    }

    /**
     * Mode 3 plays no part in completion; one unqualified mode among 0 to 2 ends the scan early.
     */
    private boolean isClubComplete(int club)
            throws IllegalArgumentException {
        if (club < 0 || club >= 4) {
            throw new IllegalArgumentException();
        }
        boolean complete = true;
        for (int i = 0; i < 3; i++) {
            if (!isCellQualified(club, i)) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    private boolean isCurrentClubComplete() {
        return isClubComplete(club);
    }

    /**
     * The last four item slots belong to clubs 0..3; with 20 sequences, club 2 maps to slot 18, so
     * club must be 0..3 here.
     */
    public final int getClubItemIndex() {
        return Sprite.getSequences().length
                - 4 + club;
    }

    public final boolean isAchieved(int achievementNumber) {
        return (completedMask & (1 << achievementNumber)) != 0;
    }

    /**
     * Builds three parallel 15-entry arrays: consecutive ids in itemIds and altItemIds, and
     * itemIndexes as 0..14, so each position maps to itself.
     */
    public final void initItems() {
        Vector itemIds = new Vector(15);
        Vector altItemIds = new Vector(15);
        Vector itemIndexes = new Vector(15);

        itemIds.addElement(new Integer(136));
        altItemIds.addElement(new Integer(151));
        itemIndexes.addElement(new Integer(0));

        itemIds.addElement(new Integer(137));
        altItemIds.addElement(new Integer(152));
        itemIndexes.addElement(new Integer(1));

        itemIds.addElement(new Integer(138));
        altItemIds.addElement(new Integer(153));
        itemIndexes.addElement(new Integer(2));

        itemIds.addElement(new Integer(139));
        altItemIds.addElement(new Integer(154));
        itemIndexes.addElement(new Integer(3));

        itemIds.addElement(new Integer(140));
        altItemIds.addElement(new Integer(155));
        itemIndexes.addElement(new Integer(4));

        itemIds.addElement(new Integer(141));
        altItemIds.addElement(new Integer(156));
        itemIndexes.addElement(new Integer(5));

        itemIds.addElement(new Integer(142));
        altItemIds.addElement(new Integer(157));
        itemIndexes.addElement(new Integer(6));

        itemIds.addElement(new Integer(143));
        altItemIds.addElement(new Integer(158));
        itemIndexes.addElement(new Integer(7));

        itemIds.addElement(new Integer(144));
        altItemIds.addElement(new Integer(159));
        itemIndexes.addElement(new Integer(8));

        itemIds.addElement(new Integer(145));
        altItemIds.addElement(new Integer(160));
        itemIndexes.addElement(new Integer(9));

        itemIds.addElement(new Integer(146));
        altItemIds.addElement(new Integer(161));
        itemIndexes.addElement(new Integer(10));

        itemIds.addElement(new Integer(147));
        altItemIds.addElement(new Integer(162));
        itemIndexes.addElement(new Integer(11));

        itemIds.addElement(new Integer(148));
        altItemIds.addElement(new Integer(163));
        itemIndexes.addElement(new Integer(12));

        itemIds.addElement(new Integer(149));
        altItemIds.addElement(new Integer(164));
        itemIndexes.addElement(new Integer(13));

        itemIds.addElement(new Integer(150));
        altItemIds.addElement(new Integer(165));
        itemIndexes.addElement(new Integer(14));

        itemIds.trimToSize();
        altItemIds.trimToSize();
        itemIndexes.trimToSize();

        this.itemIds = new int[itemIds.size()];
        this.altItemIds = new int[altItemIds.size()];
        this.itemIndexes = new int[itemIndexes.size()];

        for (int i = 0; i < itemIds.size(); i++) {
            this.itemIds[i] = ((Integer) itemIds.elementAt(i)).intValue();
            this.altItemIds[i] = ((Integer) altItemIds.elementAt(i)).intValue();
        }
        for (int i = 0; i < itemIndexes.size(); i++) {
            this.itemIndexes[i] = ((Integer) itemIndexes.elementAt(i)).intValue();
        }
    }

    public final boolean isStageUnlocked(int gameIndex) {
        // Returns false outside 0..5. Stage index 5 needs all four clubs complete. Index 0 is
        // always unlocked.
        if (gameIndex < 0 || gameIndex > 5) {
            return false;
        }

        // Index k from 1 to 3 needs clubs 0..k-1 complete; the loop stops at 4 clubs, so index 4
        // also needs all four. For index 2 it checks clubs 0 and 1.
        boolean available = true;
        for (int i = 0; i < gameIndex && i < 4; i++) {
            if (!isClubComplete(i)) {
                available = false;
                break;
            }
        }
        return available;
    }

    public final int getLevelCount() {
        return levelIcons.length;
    }

    public final int getLevelIcon(int index) {
        return index >= 0 && index < levelIcons.length ? levelIcons[index] : -1;
    }

    public final int getLevelThreshold(int index) {
        return index >= 0 && index < levelThresholds.length ? levelThresholds[index] : -1;
    }

    public final int getBadgeId(int index) {
        return index >= 0 && index < badgeIds.length ? badgeIds[index] : -1;
    }

    /**
     * Out-of-range indexes read as false rather than testing a shifted bit.
     */
    public final boolean isUnlocked(int index) {
        return index >= 0 && index < levelIcons.length ? (unlockedMask & (1 << index)) != 0 : false;
    }

    public final boolean isPurchased(int index) {
        return index >= 0 && index < levelIcons.length ? (purchasedMask & (1 << index)) != 0 : false;
    }

    private void markUnlocked(int index) {
        if (index >= 0 && index < levelIcons.length) {
            unlockedMask |= 1 << index;
            saveGame();
        }
    }

    /**
     * Repeat purchases do nothing. The level's threshold is taken from the score, e.g. 6000 for
     * index 2. Achievement 13 comes with any purchase and 14 once the mask reaches 15, all four
     * bits; bit 0 is set from the start.
     */
    public final void purchaseItem(int index) {
        if (index >= 0 && index < levelIcons.length
                && !isPurchased(index)) {
            purchasedMask |= 1 << index;
            score -= getLevelThreshold(index);
            saveGame();
            unlockAchievement(13);
            if (purchasedMask == (1 << levelIcons.length) - 1) {
                unlockAchievement(14);
            }
        }
    }

    public final int getIconId(int itemNumber) {
        return iconIds[itemNumber];
    }

    public final int getAltItemId(int itemNumber) {
        // Goes through itemIndexes, so the number must be within 0..14.
        return altItemIds[itemIndexes[itemNumber]];
    }

    public final int getItemCost(int itemNumber) {
        // Level 2 is a right shift by two, so 1000 becomes 250; level 3 is free and any other
        // level pays in full.
        if (itemLevels[itemNumber] == 2) {
            return costs[itemNumber] >> 2;
        }
        return (itemLevels[itemNumber] == 3)
                ? 0
                : costs[itemNumber];
    }

    /**
     * Three stages. First, when the current club has just been completed, count complete clubs,
     * unlock the level with that count as index, master the club's item, grant a milestone
     * achievement and mark a used bit. Then grant one item-count achievement. Last, in mode 1,
     * check perfect scores.
     */
    public final void updateProgress() {
        if (club != 4 && canAdvance()) {
            int complete = 0;
            for (int i = 0; i < 4; i++) {
                if (isClubComplete(i)) {
                    complete++;
                }
            }
            // With all four clubs complete the count is 4, past the last level index, so nothing
            // is unlocked.
            if (complete < levelIcons.length) {
                markUnlocked(complete);
            }
            setItemLevel(getClubItemIndex(), 3);
            if (complete == 1) {
                unlockAchievement(5);
            } else if (complete == 3) {
                unlockAchievement(10);
            } else if (complete == 4) {
                unlockAchievement(6);
            }
            // Clubs 0 to 3 map to used bits 4, 1, 2 and 8; these are not saved until the next
            // saveGame.
            switch (club) {
                case 0:
                    markUsed(4);
                    break;
                case 1:
                    markUsed(1);
                    break;
                case 2:
                    markUsed(2);
                    break;
                case 3:
                    markUsed(8);
                    break;
            }
        }


        // count covers mastered items whose sequence has more than two frames; totalCount covers
        // every mastered item.
        int count = countReadyItems(false);
        int totalCount = countReadyItems(true);
        // The else-if chain grants only the highest tier reached on each call.
        if (totalCount == itemCount) {
            unlockAchievement(9);
        } else if (count >= 10) {
            unlockAchievement(2);
        } else if (count >= 5) {
            unlockAchievement(1);
        } else if (count >= 1) {
            unlockAchievement(0);
        }
        if (club != 4) {
            int ballsMade = getBestScore(club, gameMode);
            if (gameMode == 1) {
                // Comparing with previousBest keeps a score that was already 100 before this play
                // from counting as new.
                if (ballsMade == 100 && ballsMade != previousBest) {
                    unlockAchievement(3);
                }
                boolean bestSinglePlayerGames = true;
                // Achievement 4 needs a 100 in mode 1 for all four clubs.
                for (int i = 0; i < bestScores.length; i++) {
                    if (bestScores[i][1] < 100) {
                        bestSinglePlayerGames = false;
                        break;
                    }
                }
                if (bestSinglePlayerGames) {
                    unlockAchievement(4);
                }
            }
        }
    }

    public final boolean canAdvance() {
        return isCurrentClubComplete() && !gameComplete;
    }

    public final void setEntries(Vector entries, Vector labels) {
        this.entries = entries;
        this.labels = labels;
    }

    /**
     * Mode 2 needs modes 0 and 1 of the current club qualified, which throws for club -1 or 4;
     * other modes are always ready.
     */
    public final boolean isStageReady(int gameMode) {
        return gameMode == 2 ? (isCellQualified(club, 0))
                && isCellQualified(club, 1) : true;
    }

    public final int getItemId(int i) {
        return itemIds[itemIndexes[i]];
    }

    /**
     * Takes a mask, not a bit index: true only if none of its bits is set.
     */
    public final boolean isNotSeen(int itemLevel) {
        return (seenMask & itemLevel) == 0;
    }

    public final void markSeen(int levelMask) {
        seenMask |= levelMask;
        saveGame();
    }

    /**
     * Sets the bit, saves and shows the item for that number, so the number must be within 0..14.
     * Once 9, 10 and 14 are all held it grants 12; the nested call then finds 12 set or sets it,
     * so the recursion stops after one level.
     */
    public final boolean unlockAchievement(int itemNumber) {
        if (!isAchieved(itemNumber)) {
            completedMask |= 1 << itemNumber;
            saveGame();
            host.showAchievement(itemIds[itemNumber]);
            if (isAchieved(9) && isAchieved(10)
                    && isAchieved(14)) {
                unlockAchievement(12);
            }
            return true;
        } else {
            return false;
        }
    }

    public final boolean isUsed(int itemLevel) {
        return (usedMask & itemLevel) != 0;
    }

    /**
     * Does not save by itself; the bits reach storage with the next saveGame.
     */
    private void markUsed(int levelMask) {
        if (!isUsed(levelMask)) {
            usedMask |= levelMask;
        }
    }

    private int countReadyItems(boolean allItems) {
        int count = 0;
        int[][] table = Sprite.getSequences();
        for (int i = 0; i < itemLevels.length; i++) {
            // Passes for level 3 items when allItems is true, or when the sequence has more than
            // two frames.
            if (itemLevels[i] == 3
                    && (table[i].length > 2 && !allItems || allItems)) {
                count++;
            }
        }
        return count;
    }

    public final int getItemCount() {
        return itemIndexes.length;
    }

    /**
     * IDs not listed, and those in the first case group, give category 0.
     */
    public static int getItemCategory(int itemId) {
        int category = 0;
        switch (itemId) {
            case 136:
            case 137:
            case 138:
            case 145:
                category = 0;
                break;
            case 139:
            case 140:
            case 142:
                category = 1;
                break;
            case 141:
            case 143:
            case 144:
                category = 2;
                break;
            case 146:
            case 147:
            case 148:
                category = 3;
                break;
            case 149:
            case 150:
                category = 4;
                break;
        }
        return category;
    }
}
