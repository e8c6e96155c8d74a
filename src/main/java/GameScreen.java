/*
 * Runs the in-game screens of a scrolling fighting game: stage loading, play, the retry countdown
 * after death, the text shown between stages, dialogue and the ending. GameCanvas.currentSceneId
 * picks the screen, and enterState, update and paintScene all switch on the same scene numbers.
 * enterState loads images and overlays for the scene just entered, update advances that scene by
 * one frame, and paintScene draws it. During play, update runs the stage script and then the
 * player, enemy, projectile, effect, pickup and trail groups of spriteGroups in that order. These
 * share the player sprite, the story counters and the enemy spawn budget, and progress is kept in
 * GameCanvas save slots. Each method first compares one tamperGuard field with
 * SplashCanvas.seedTable and does nothing when they differ.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements LevelNames, Scene, StageData {
    /**
     * Replaced in scene 0 for each stage. It holds the tile grid and the tile flags used for
     * collision, the map size, the camera position and view size kept in TileMap statics, screen
     * shake, horizontal follow (followX), and the visible flag that flashes and the special move
     * clear.
     */
    private TileMap tileMap;
    /**
     * Sprites are kept by group number: 0 map decorations, 2 pickups, 3 the player, 4 afterimage
     * trails, 5 enemies, 6 enemy projectiles and 9 short-lived effects. Each update pass walks its
     * group from the last index down, so removing the current sprite leaves the indices still to
     * visit unchanged.
     */
    private SpriteGroups spriteGroups;
    /**
     * The sprite last made by spawnPlayer. Its stats hold [0] health, [1] the special gauge (0 to
     * 100) and [2] the combo meter. Its counters hold [0] hit-stop frames and [1] frames in which
     * hits are refused. At death it is taken out of group 3, but this field still refers to it, so
     * the retry in update can read its last position.
     */
    private Sprite2 player;
    /**
     * Stage backdrop loaded by loadStageImages and handed to the new TileMap in scene 0.
     */
    private Image background;
    /**
     * Banner image and scrolling text for scene 4. Scene 6 reuses titleText alone for the ending
     * text.
     */
    private ImageBank titleImages;
    private MenuWidget titleText;
    private ImageBank talkImages;
    private MenuWidget talkText;
    /**
     * Next pair to show. update shows talkLines[talkPos + 1] and then adds 2, so paintScene finds
     * the speaker line of the pair on screen at talkPos - 2.
     */
    private short talkPos;
    /**
     * Entry of /talk.pak that scene 5 loads. Only setTalkIndex sets it.
     */
    private int talkIndex;
    /**
     * The talk entry split at newlines and read in pairs. The first letter of the even line picks
     * the speaker portrait, and the odd line is the text shown.
     */
    private String[] talkLines;
    /**
     * HUD banks filled from /gameImage.pak in scene 0. hudImages image 0 is also the pause button.
     * Its height plus that of playerStatusImages image 0 gives the bottom HUD strip, and this
     * strip also limits how low the player can walk.
     */
    private ImageBank hudImages;
    private ImageBank attNumberImages;
    private ImageBank deadEnemyNumberImages;
    private ImageBank moneyNumberImages;
    private ImageBank playerStatusImages;
    private ImageBank gameStatusImages;
    private ImageBank enemyStatusImages;
    /**
     * Flame frames for the combo slots. Frames 0-4 follow comboBarTimer after a hit, frames 5-7
     * cycle while comboBarFull is set, and frame 8 is the empty slot drawn five times.
     */
    private ImageBank fireImages;
    /**
     * Images from /gameOver.pak. Images 0-9 are picked by the value of deadCountdown, image 10 is
     * drawn above them, and images 11 and 12 are the retry and quit buttons.
     */
    private ImageBank deadImages;
    /**
     * Scene 2 timing. deadTimer counts updates, and deadCountdown runs from 10 down to 0, at which
     * point play is left through GameCanvas.changeScene(2).
     */
    private int deadTimer;
    private int deadCountdown;
    /**
     * Stage number 0 to 9, read from save slot 1. It picks the images, music, script and enemy
     * kinds. bestLevel (slot 0) only grows.
     */
    private int level;
    private int bestLevel;
    /**
     * Raised once per update. Its parity drives every blink, and its modulo values time
     * regeneration, enemy decisions and aura spawns.
     */
    private int frameCounter;
    /**
     * Set while GameCanvas.hidden holds, so paintScene draws the continue prompt over whichever
     * scene is showing.
     */
    private boolean anyKeyPrompt = false;
    /**
     * Gate for runStoryScript. A step that waits on the player clears it. Player actions, enemy
     * deaths or the end of the special set it again, so the script looks at its current step on
     * the next frame.
     */
    private boolean eventPending;
    /**
     * Position in the current stage's script. In stage 0 it also unlocks the controls: attack from
     * step 3, key code 2 from 5, key code 8 from 6 and the special from 7. The key hint box shows
     * at steps 5 to 7.
     */
    private int storyStep;
    /**
     * Frames counted by waitFrames. It goes back to 0 whenever a wait completes.
     */
    private int waitCounter;
    /**
     * Indexed [sprite type][animation]. moveSprite reads the entry of the animation it switches
     * to, and applyAction reads actionTable for the animation now playing. Rows exist for type 0,
     * the player, and types 1 to 5, the enemies.
     */
    private int[][][] moveTable;
    private int[][][] actionTable;
    private byte[][] keySequences;
    /**
     * Saved to slot 4 when a stage is cleared. Pickups 18, 22 and 23 add to it.
     */
    private int money;
    /**
     * Raised when a dying enemy is removed, saved to slot 14, and shown capped at 99.
     */
    private int killCount;
    /**
     * On-screen hit counter. Each counted hit sets comboTimer to 8 and comboX to the screen width.
     * updatePlayerSprites slides comboX 18 px left per frame, and when comboTimer falls below 0
     * the count returns to 0 and paintScene stops drawing it.
     */
    private int comboCount;
    private int comboTimer;
    private int comboX;
    /**
     * Upgrades from save slots 5 to 7. maxBlood is full health and the basis of the health bar
     * width. attack adds (attack >> 2) times the base damage to each player hit. Each point of
     * defence removes 10% of incoming melee damage.
     */
    private int maxBlood;
    private int attack;
    private int defence;
    /**
     * Regeneration switches from save slots 8 to 13. Each is active only when equal to 1, and each
     * adds 1, 5 or 10 gauge (aoyi) or health every 15 frames in updatePlayerSprites.
     */
    private int aoyiRegen1;
    private int aoyiRegen5;
    private int hpRegen1;
    private int hpRegen5;
    private int aoyiRegen10;
    private int hpRegen10;
    /**
     * Player facing at death, so the retried player can be turned the same way.
     */
    private int lastFacing;
    /**
     * True after an updateEnemies pass that ends with no enemies. paintHudBars blinks a notice
     * while it holds.
     */
    private boolean roundOver;
    /**
     * Set when a hit from player animation 3 or 4 lands on an enemy. It is spent when animation 3
     * chains into 4 or 4 into 5, so each of those combo steps needs the step before it to have
     * connected.
     */
    private boolean specialReady;
    /**
     * Player frames in animation 10 at which a dash burst fires. specialFrameIndex walks this list
     * and wraps to 0 when it reaches the second-to-last entry, so the last entry is never matched.
     */
    private final int[] specialFrames;
    private int specialFrameIndex;
    private boolean specialStarted;
    /**
     * Combo level 0 to 5. It rises each time the combo meter (player stats[2]) fills, and drops to
     * 0 five updates after a landed hit. At level 5, hits deal six times base damage and effect 15
     * keeps spawning on the player.
     */
    private int comboLevel;
    /**
     * comboBarVisible and comboBarTimer run a 5-update flame burst after each hit. comboBarFull,
     * with comboBarFrame cycling 5 to 7, shows lit slots once the level first reaches 1.
     */
    private boolean comboBarVisible;
    private boolean comboBarFull;
    private int comboBarTimer;
    private int comboBarFrame;
    /**
     * Ring drawn by paintScene at effectX, effectY (screen coordinates): filled in effectColor for
     * its first 6 updates, then outlined until guardCircleTimer reaches 8.
     */
    private int guardCircleTimer;
    private boolean guardCircleActive;
    private int effectX;
    private int effectY;
    private int effectColor;
    /**
     * Spawn budget. Each enemy that spawnEnemy keeps takes one off it, including scripted ones.
     * The script, bosses and allowNextWave set it. When it is at or below zero, updateEnemies
     * holds it at -1 and adds no random enemies.
     */
    private int spawnCooldown;
    /**
     * Set when group 5 is empty. waveClearedTimer then counts frames, and allowNextWave needs 90
     * of them before it grants a new budget.
     */
    private boolean waveCleared;
    private int waveClearedTimer;
    /**
     * When false, allowNextWave grants nothing. It is cleared when stage 0's boss appears and when
     * any boss dies.
     */
    private boolean stageActive;
    /**
     * Last enemy hit. Its portrait and health bar stay on the HUD for 70 paint passes, counted by
     * targetTimer.
     */
    private Sprite2 targetSprite;
    private int targetTimer;
    /**
     * While flashTimer is above 0, update alternates flashColor between black and white each
     * frame, and paintScene fills the screen with it under the sprites. A set flashTimer also
     * hides the map until it runs out.
     */
    private int flashColor;
    private int flashTimer;
    /**
     * flashIndex walks flashColors one step per update in scene 6 to colour the ending's frame.
     */
    private int[] flashColors;
    private int flashIndex;
    /**
     * Each method compares one of these values with the same index of SplashCanvas.seedTable and
     * returns at once when they differ, doing nothing or returning false.
     */
    public static int tamperGuard0 = 0x8105;
    public static int tamperGuard1 = 0x003f;
    public static int tamperGuard2 = 0x66c3;
    public static int tamperGuard3 = 0x32fa;
    public static int tamperGuard4 = 0xfcaf;
    public static int tamperGuard5 = 0x40d2;
    public static int tamperGuard6 = 0xd604;
    public static int tamperGuard7 = 0x4888;

    /**
     * Builds the motion and action tables and the special and flash lists, then calls enterState
     * for the scene that is current.
     */
    public GameScreen() {
        // movement entries: {flags, x speed, y speed}; unlisted sprite types stay null
        moveTable = new int[27][][];
        moveTable[0] = new int[][]{{13, 0, 0}, {13, 4, 3}, {13, 6, 4}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0},
                {12, 0, 0}, {12, 4, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0},
                {12, 0, 0}, {12, 0, 0}};
        moveTable[1] = new int[][]{{13, 0, 0}, {13, 3, 2}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {13, 0, 0}, {13, 0, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, null, null, null};
        moveTable[2] = new int[][]{{13, 0, 0}, {13, 3, 2}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {13, 0, 0}, {13, 0, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, null, null, null};
        moveTable[3] = new int[][]{{13, 0, 0}, {13, 3, 2}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {13, 0, 0}, {13, 0, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, null, null, null};
        moveTable[4] = new int[][]{{13, 0, 0}, {13, 4, 2}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {13, 0, 0}, {13, 0, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, null, null};
        moveTable[5] = new int[][]{{13, 0, 0}, {13, 4, 2}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {13, 0, 0}, {13, 0, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}};
        // action entries: {flags, follow-up animation}
        actionTable = new int[27][][];
        // Example: {3, 15}. 3 = 1 + 2, so the frame steps, and on the last frame the sprite
        // switches to animation 15. {4} only loops frames. {2} only steps frames.
        actionTable[0] = new int[][]{{4}, {4}, {4}, {3, 0}, {3, 0}, {3, 0}, {3, 0}, {3, 0}, {3, 0}, {4}, {3, 0},
                {3, 0}, {3, 15}, {3, 14}, {3, 12}, {3, 0}, {2}};
        // Enemy rows share one layout: animation 5 chains to 6 and 6 to 7, so that sequence plays
        // through before returning to 0. Boss types 4 and 5 chain animation 7 into 10 instead and
        // have extra rows.
        actionTable[1] = new int[][]{{4}, {4}, {3, 0}, {4}, {3, 0}, {3, 6}, {3, 7}, {3, 0}, {4}, {3, 0}, null, null,
                null};
        actionTable[2] = new int[][]{{4}, {4}, {3, 0}, {4}, {3, 0}, {3, 6}, {3, 7}, {3, 0}, {4}, {3, 0}, null, null,
                null};
        actionTable[3] = new int[][]{{4}, {4}, {3, 0}, {4}, {3, 0}, {3, 6}, {3, 7}, {3, 0}, {4}, {3, 0}, null, null,
                null};
        actionTable[4] = new int[][]{{4}, {4}, {3, 0}, {4}, {3, 0}, {3, 6}, {3, 7}, {3, 10}, {4}, {3, 0}, {3, 0},
                null, null};
        actionTable[5] = new int[][]{{4}, {4}, {3, 0}, {4}, {3, 0}, {3, 6}, {3, 7}, {3, 10}, {4}, {3, 0}, {3, 0},
                {3, 0}, {3, 0}};
        // Holds the single key sequence that CanvasUtils.matchesSequence compares against the
        // recent key history. When it matches, a sprite in subType 0 or 1 switches to animation 2.
        keySequences = new byte[][]{{3, 3}};
        specialFrames = new int[]{2, 5, 9, 14, 16, 19, 22, 26, 30, 34, 42, 44};
        specialStarted = false;
        // Sixteen colours that rise and then fall back in reverse order, so the ending's border
        // pulses smoothly as flashIndex wraps.
        flashColors = new int[]{-12047573, -10341838, -9489870, -8310993, -7393489, -6608342, -3464927, -1238502,
                -1238502, -3464927, -6608342, -7393489, -8310993, -9489870, -10341838, -12047573};
        enterState();
    }

    //负责场景内容
    public final void enterState() {
        if (tamperGuard7 != SplashCanvas.seedTable[7]) {
            return;
        }
        GameCanvas.clearOverlays();
        GameCanvas.hidden = false;
        switch (GameCanvas.currentSceneId) {
            case 0: {
                // Scene 0 builds a stage. The save slots give the stage, the best stage, money and
                // upgrades (slots 5 to 13).
                level = GameCanvas.getSlotInt(1);
                bestLevel = GameCanvas.getSlotInt(0);
                money = GameCanvas.getSlotInt(4);
                maxBlood = GameCanvas.getSlotInt(5);
                attack = GameCanvas.getSlotInt(6);
                defence = GameCanvas.getSlotInt(7);
                aoyiRegen1 = GameCanvas.getSlotInt(8);
                hpRegen1 = GameCanvas.getSlotInt(9);
                hpRegen5 = GameCanvas.getSlotInt(10);
                aoyiRegen5 = GameCanvas.getSlotInt(11);
                aoyiRegen10 = GameCanvas.getSlotInt(12);
                hpRegen10 = GameCanvas.getSlotInt(13);
                GameCanvas.finishLoading();
                // Every stage is played by a new GameScreen (after ResultScene), so hudImages is
                // null here and the banks are loaded; releaseHud empties them when play ends.
                if (hudImages == null) {
                    CanvasUtils.loadResources("/gameImage.pak");
                    hudImages = new ImageBank();
                    // Images are taken by position in /gameImage.pak: 0-3 HUD, 4-13 hit-counter
                    // digits, 14-23 kill digits, 24-33 money digits, 34-37 player status, 38-42
                    // game status, 43-49 enemy status and 50-60 flames.
                    for (int i = 0; i <= 3; i++) {
                        hudImages.add(CanvasUtils.getResourceImage(i));
                    }
                    attNumberImages = new ImageBank();
                    for (int i = 0; i <= 9; i++) {
                        attNumberImages.add(CanvasUtils.getResourceImage(i + 4));
                    }
                    deadEnemyNumberImages = new ImageBank();
                    for (int i = 0; i <= 9; i++) {
                        deadEnemyNumberImages.add(CanvasUtils.getResourceImage(i + 14));
                    }
                    moneyNumberImages = new ImageBank();
                    for (int i = 0; i <= 9; i++) {
                        moneyNumberImages.add(CanvasUtils.getResourceImage(i + 24));
                    }
                    playerStatusImages = new ImageBank();
                    for (int i = 0; i <= 3; i++) {
                        playerStatusImages.add(CanvasUtils.getResourceImage(i + 34));
                    }
                    gameStatusImages = new ImageBank();
                    for (int i = 0; i <= 4; i++) {
                        gameStatusImages.add(CanvasUtils.getResourceImage(i + 38));
                    }
                    enemyStatusImages = new ImageBank();
                    for (int i = 0; i <= 6; i++) {
                        enemyStatusImages.add(CanvasUtils.getResourceImage(i + 43));
                    }
                    fireImages = new ImageBank();
                    for (int i = 0; i <= 10; i++) {
                        fireImages.add(CanvasUtils.getResourceImage(i + 50));
                    }
                    CanvasUtils.clearResources();
                }
                this.loadStageImages(level);
                if (tileMap != null) {
                    tileMap = null;
                }
                tileMap = new TileMap(level, background);
                tileMap.enableFollow(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 40);
                spriteGroups = new SpriteGroups();
                // In stages 0 to 2, each map cell holding tile 5 gets a type 24 decoration at
                // ((col + 1) * 16, (row + 1) * 16). For example, column 2, row 0 gives (48, 16).
                // It is added to group 0 and starts animation 0.
                if (level < 3) {
                    for (int row = 0; row < tileMap.tileIndices.length; row++) {
                        for (int col = 0; col < tileMap.tileIndices[row].length; col++) {
                            switch (tileMap.tileIndices[row][col]) {
                                case 5: {
                                    Sprite2 decor = Sprite2.create(24, col + 1 << 4, row + 1 << 4, (byte) 2);
                                    decor.setAnim(0, 0);
                                    spriteGroups.add(0, decor);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                // A stage always starts the player at (50, 180). The groups were just rebuilt, so
                // group 3 holds only this sprite.
                this.spawnPlayer(0, 50, 180, (byte) 2);
                // With eventPending set and storyStep at 0, runStoryScript performs the stage's
                // opening step on the first play frame.
                eventPending = true;
                storyStep = 0;
                waitCounter = 0;
                stageActive = true;
                // Clearing the key history keeps presses made before the stage from completing the
                // double-tap sequence checked in updatePlayerSprites.
                CanvasUtils.resetHistory();
                this.addPauseButton();
                // Play begins through the pending-scene request. Level music starts here and again
                // on every resume from hidden.
                GameCanvas.setPendingScene(1);
                this.playLevelMusic();
                return;
            }
            // Returning to play only restores the pause button that the clear above removed. Stage
            // state is left as it was.
            case 1:
                this.addPauseButton();
                return;
            case 2: {
                // The countdown starts at 10. The first scene 2 update already takes one off, so
                // the digit shown starts at 9.
                deadTimer = 0;
                deadCountdown = 10;
                CanvasUtils.loadResources("/gameOver.pak");
                deadImages = new ImageBank();
                for (int i = 0; i < 13; i++) {
                    deadImages.add(CanvasUtils.getResourceImage(i));
                }
                CanvasUtils.clearResources();
                // Images 11 and 12 in the game-over pack are the retry and quit buttons, anchored
                // at the bottom-left (36) and bottom-right (40) corners of the canvas.
                int retryWidth = deadImages.getImageWidth(11);
                int retryHeight = deadImages.getImageHeight(11);
                int quitWidth = deadImages.getImageWidth(12);
                int quitHeight = deadImages.getImageHeight(12);
                int right = GameCanvas.canvasWidth - 2;
                int bottom = GameCanvas.canvasHeight - 2;
                GameCanvas.addOverlay(new Sprite(Sprite.confirmButton, deadImages.images[11]), retryWidth, retryHeight, 1, 1, right, bottom, 36);
                GameCanvas.addOverlay(new Sprite(Sprite.backButton, deadImages.images[12]), quitWidth, quitHeight, 1, 1, right, bottom, 40);
                return;
            }
            // Stage cleared. Music stops, the HUD banks are emptied, and the story text of scene 4
            // follows.
            case 3:
                SoundManager.closePlayer();
                this.releaseHud();
                GameCanvas.setPendingScene(4);
                return;
            case 4:
                SoundManager.play(1);
                this.releaseHud();
                this.releaseTitle();
                // level is read back from slot 1, which update wrote after incrementing. So text
                // entry 1 + level belongs to the stage about to start. For example, clearing stage
                // 0 saves 1, and entry 2 is shown.
                level = GameCanvas.getSlotInt(1);
                CanvasUtils.loadResources("/title.pak");
                titleImages = new ImageBank();
                titleImages.add(CanvasUtils.getResourceImage(0));
                titleText = new MenuWidget(2, GameCanvas.canvasWidth, GameCanvas.canvasHeight - titleImages.getImageHeight(0) - 20, -65536, -16777216, 0, 0);
                titleText.yOffset = 0;
                titleText.setText(CanvasUtils.decodeUtf8(CanvasUtils.readResourceEntry("/title.pak", 1 + level)));
                CanvasUtils.clearResources();
                return;
            case 5:
                // A previous dialogue's images and widget are released first, since each
                // setTalkIndex call enters this scene again.
                if (talkImages != null) {
                    talkImages.clear();
                    talkText.release();
                }
                talkLines = null;
                talkPos = 0;
                CanvasUtils.loadResources("/talk.pak");
                talkImages = new ImageBank();
                for (int i = 0; i <= 6; i++) {
                    talkImages.add(CanvasUtils.getResourceImage(i));
                }
                // The text widget is the canvas width minus two corner-image widths, and three
                // corner heights less 8 tall, matching the box paintScene draws.
                talkText = new MenuWidget(1, GameCanvas.canvasWidth - (talkImages.getImageWidth(0) << 1), talkImages.getImageHeight(0) * 3 - 8, -1, -65536, 0, 0);
                talkLines = CanvasUtils.splitLines(CanvasUtils.readResourceEntry("/talk.pak", talkIndex), '\n');
                talkText.yOffset = 8;
                CanvasUtils.clearResources();
                return;
            case 6:
                this.releaseHud();
                this.releaseTitle();
                CanvasUtils.loadResources("/talk.pak");
                // Ending text. The widget is narrower than the canvas by an eighth of the screen
                // width, and paintScene shifts it right by half that amount.
                titleText = new MenuWidget(2, GameCanvas.canvasWidth - (GameCanvas.screenWidth >> 3), GameCanvas.screenHeight, -65536, -16777216, 0, 0);
                titleText.yOffset = 0;
                titleText.setText(CanvasUtils.decodeUtf8(CanvasUtils.readResourceEntry("/talk.pak", 24)));
                CanvasUtils.clearResources();
                break;
            default:
                break;
        }
    }

    /**
     * Empties the title banner bank and releases its text widget. Scene 4 creates the two
     * together.
     */
    private final void releaseTitle() {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return;
        }
        if (titleImages != null) {
            titleImages.clear();
            titleText.release();
        }
    }

    /**
     * Reloads the sprite images for a stage into GameCanvas.images, indexed by sprite slot. It
     * loads the shared effect, pickup and decoration packs, then one pack per sprite type listed
     * for the stage, then the backdrop.
     */
    private final void loadStageImages(int levelIndex) {
        if (tamperGuard5 != SplashCanvas.seedTable[5]) {
            return;
        }
        // Every slot is cleared first so the previous stage's images can be reclaimed by the
        // System.gc call at the end.
        for (int i = GameCanvas.images.length - 1; i >= 0; i--) {
            GameCanvas.images[i] = null;
        }
        CanvasUtils.loadResources("/effect.pak");
        // The three StageData slot lists map the position of each image in its pack to a global
        // sprite slot, so slot numbers stay fixed whatever the pack order.
        for (int i = 0; i < StageData.effectSlots.length; i++) {
            GameCanvas.images[StageData.effectSlots[i]] = CanvasUtils.getResourceImage(i);
        }
        CanvasUtils.clearResources();
        CanvasUtils.loadResources("/mapEat.pak");
        for (int i = 0; i <= StageData.pickupSlots.length - 1; i++) {
            GameCanvas.images[StageData.pickupSlots[i]] = CanvasUtils.getResourceImage(i);
        }
        CanvasUtils.clearResources();
        CanvasUtils.loadResources("/mapsprite.pak");
        for (int i = 0; i <= StageData.decorSlots.length - 1; i++) {
            GameCanvas.images[StageData.decorSlots[i]] = CanvasUtils.getResourceImage(i);
        }
        CanvasUtils.clearResources();
        // Each type listed for the stage has its own pack, named after StageData.resourceNames for
        // that type. Only its first image is used.
        for (int i = 0; i < StageData.levelSpriteTypes[levelIndex].length; i++) {
            CanvasUtils.loadResources(new StringBuffer("/").append(StageData.resourceNames[StageData.levelSpriteTypes[levelIndex][i]]).append(".pak").toString());
            GameCanvas.images[StageData.levelSpriteTypes[levelIndex][i]] = CanvasUtils.getResourceImage(0);
            CanvasUtils.clearResources();
        }
        // Any exception while loading the backdrop is swallowed, so the TileMap built next gets
        // whatever background holds.
        try {
            CanvasUtils.loadResources(new StringBuffer("/").append(LevelNames.names[levelIndex]).toString());
            background = null;
            background = CanvasUtils.getResourceImage(0);
            CanvasUtils.clearResources();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Empties the HUD banks that scene 0 loads together, checking hudImages alone.
     */
    private final void releaseHud() {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return;
        }
        if (hudImages != null) {
            hudImages.clear();
            attNumberImages.clear();
            deadEnemyNumberImages.clear();
            moneyNumberImages.clear();
            playerStatusImages.clear();
            gameStatusImages.clear();
            enemyStatusImages.clear();
        }
    }

    /**
     * Advances the current scene by one frame. An open menu or the hidden state take priority over
     * the scene's own logic.
     */
    public final void update() {
        if (tamperGuard5 != SplashCanvas.seedTable[5]) {
            return;
        }
        ++frameCounter;
        // While a menu is open, no game logic runs. Result -2 or 0 closes it and restores the
        // pause button; 0 also drops the item list. Result 1 leaves play through
        // GameCanvas.changeScene(2), stops the level music and plays track 0.
        if (GameCanvas.menuItems != null) {// 菜单显示时
            switch (GameCanvas.updateMenu()) {
                case -2:
                    GameCanvas.clearMenu();
                    this.addPauseButton();
                    return;
                case 0:
                    GameCanvas.clearMenu();
                    GameCanvas.menuItems = null;
                    this.addPauseButton();
                    break;
                case 1:
                    GameCanvas.changeScene(2);
                    SoundManager.closePlayer();
                    SoundManager.play(0);
                    return;
                default:
                    break;
            }
            return;
        }
        // While hidden, the continue prompt shows until any key or the continue button. Resuming
        // restores the pause button unless the scene is the title or the ending, and restarts the
        // level music.
        if (GameCanvas.hidden) {
            if (!anyKeyPrompt) {
                anyKeyPrompt = true;
            }
            if (GameCanvas.isKeyPressed(-1) || GameCanvas.isOverlayHit(Sprite.continueButton)) {
                GameCanvas.hidden = false;
                anyKeyPrompt = false;
                if (GameCanvas.currentSceneId != 4 && GameCanvas.currentSceneId != 6) {
                    this.addPauseButton();
                }
                this.playLevelMusic();
                return;
            }
        } else {
            switch (GameCanvas.currentSceneId) {
                case 1:
                    // Key 65536 or touching the pause button opens the pause menu instead of
                    // running the frame.
                    if (!GameCanvas.isKeyPressed(65536) && !GameCanvas.isOverlayHit(Sprite.pauseButton)) {
                        // Camera and shake move first, using the player's position and velocity
                        // from the previous frame.
                        tileMap.updateShake();
                        tileMap.updateCamera(player.posX, player.posY, player.velX);
                        if (player.posY >= tileMap.mapHeight - playerStatusImages.getImageHeight(0) + hudImages.getImageHeight(0)) {
                            player.velY = 0;
                        }
                        // reaching the right edge with no enemies left clears the stage
                        if (player.posX >= tileMap.mapWidth - 40 && spawnCooldown <= 0 && spriteGroups.groups[5].length <= 0) {
                            // Past stage 9, the ending (scene 6) follows and level is held at 9.
                            // Health, gauge, money, kills and stage go to slots 2, 3, 4, 14 and 1,
                            // and the best stage goes to slot 0 when reached. saveSlots(1) writes
                            // them. The rest of this frame still runs.
                            ++level;
                            if (level > 9) {
                                GameCanvas.requestSceneNow(6);
                                level = 9;
                            } else {
                                GameCanvas.requestSceneNow(3);
                            }
                            GameCanvas.setSlotInt(2, player.stats[0]);
                            GameCanvas.setSlotInt(3, player.stats[1]);
                            GameCanvas.setSlotInt(4, money);
                            GameCanvas.setSlotInt(14, killCount);
                            GameCanvas.setSlotInt(1, level);
                            if (level >= bestLevel) {
                                bestLevel = level;
                                GameCanvas.setSlotInt(0, bestLevel);
                            }
                            GameCanvas.saveSlots(1);
                        }
                        // Per-frame order: the script first, so enemies it spawns are updated in
                        // the same frame, then player, enemies, projectiles, effects, pickups and
                        // trails.
                        this.runStoryScript(level);
                        this.updatePlayerSprites();
                        this.updateEnemies();
                        this.updateProjectiles();
                        this.updateEffects();
                        this.updatePickups();
                        this.updateTrails();
                        // flashTimer itself counts down in updatePlayerSprites. This only picks
                        // this frame's colour.
                        if (flashTimer > 0) {
                            if (frameCounter % 2 == 0) {
                                flashColor = -16777216;
                            } else {
                                flashColor = -1;
                            }
                        }
                        return;
                    }
                    GameCanvas.showMenu(2, 0, 0);
                    return;
                case 2:
                    // The countdown drops on the first update and then every 22 updates. Key
                    // 131072 or the back button also takes one off per frame it reports. For
                    // example, with no input, 10 reaches 0 on update 199 (deadTimer 198).
                    if (deadTimer++ % 22 == 0 || GameCanvas.isKeyPressed(131072) || GameCanvas.isOverlayHit(Sprite.backButton)) {
                        deadCountdown = Math.max(deadCountdown - 1, 0);
                    }
                    if (deadCountdown == 0) {
                        GameCanvas.changeScene(2);
                    }
                    // Retry (key 327712 or the confirm button) puts a new player where the old one
                    // fell. The new player plays animation 15, faces the way the old one did when
                    // it died, and gets 60 frames in which hits are refused.
                    if (!GameCanvas.isKeyPressed(327712) && !GameCanvas.isOverlayHit(Sprite.confirmButton)) {
                        break;
                    }
                    GameCanvas.setPendingScene(1);
                    spawnPlayer(0, player.posX, player.posY, (byte) 2);//重新创建角色
                    player.setAnim(15, 0);
                    if (player.facing != lastFacing) {
                        player.turn(1);
                    }
                    player.counters[1] = 60;
                    return;
                case 4:
                    // The story text ends when it finishes scrolling or when key 262177 or
                    // 134217728 is pressed, and then control goes to scene 10.
                    if (!titleText.isDone() && !GameCanvas.isKeyPressed(262177) && !GameCanvas.isKeyPressed(134217728)) {
                        break;
                    }
                    GameCanvas.changeScene(10);
                    return;
                case 5:
                    // Each time talkText reports done, the next pair's text is shown. For example,
                    // with four lines: lines[1] is shown and talkPos becomes 2, then lines[3] is
                    // shown and talkPos becomes 4, and on the next done, 4 >= 4 returns to play.
                    if (talkText.isDone()) {
                        if (talkPos >= talkLines.length) {
                            GameCanvas.setPendingScene(1);
                            return;
                        }
                        talkText.setText(talkLines[talkPos + 1]);
                        talkPos += 2;
                        return;
                    }
                    break;
                case 6:
                    if (titleText.isDone()) {
                        GameCanvas.changeScene(2);
                    }
                    // flashIndex runs 0 to 15 and wraps, one step per update.
                    flashIndex = flashIndex >= flashColors.length - 1 ? 0 : flashIndex + 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stages 0-2 and 9 play track 3, stages 3-5 play track 2, and stages 6-8 play track 4. Any
     * other value starts nothing.
     */
    private final void playLevelMusic() {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return;
        }
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 9:
                SoundManager.play(3);
                return;
            case 3:
            case 4:
            case 5:
                SoundManager.play(2);
                return;
            case 6:
            case 7:
            case 8:
                SoundManager.play(4);
                break;
            default:
                break;
        }
    }

    /**
     * Switching to scene 5 stops runStoryScript, which runs only in scene 1. So each talk ends a
     * script step, and the next step runs after the dialogue returns to play.
     */
    private final void setTalkIndex(int index) {
        if (tamperGuard4 != SplashCanvas.seedTable[4]) {
            return;
        }
        talkIndex = index;
        GameCanvas.setPendingScene(5);
    }

    /**
     * Advances the script of the given stage, at most one step per call. Steps spawn enemies,
     * start dialogue and move storyStep, and a stage at storyStep above 0 (stage 0 from step 10,
     * and never stage 9) also asks allowNextWave for new waves.
     */
    private final void runStoryScript(int level) {
        if (tamperGuard6 != SplashCanvas.seedTable[6]) {
            return;
        }
        switch (level) {
            case 0:
                // Random waves in the tutorial start only after the step-10 talk.
                if (this.storyStep >= 10) {
                    this.allowNextWave();
                }
                // tutorial steps
                if (this.eventPending) {
                    // Steps 0 and 1 show two talks back to back, with the camera held
                    // horizontally. Steps 2 to 4 each wait a few frames after the previous talk
                    // before the next one.
                    if (this.storyStep == 0) {
                        this.setTalkIndex(7);
                        this.storyStep = 1;
                        this.tileMap.followX = false;
                    } else if (this.storyStep == 1) {
                        this.setTalkIndex(8);
                        this.storyStep = 2;
                    } else if (this.storyStep == 2) {
                        if (this.waitFrames(40)) {
                            this.setTalkIndex(9);
                            this.storyStep = 3;
                        }
                    } else if (this.storyStep == 3) {
                        if (this.waitFrames(30)) {
                            this.setTalkIndex(10);
                            this.storyStep = 4;
                        }
                    } else if (this.storyStep == 4) {
                        if (this.waitFrames(30)) {
                            this.setTalkIndex(11);
                            this.storyStep = 5;
                            // From step 4 on, each step clears eventPending and waits for the
                            // player to act. The matching input in updatePlayerSprites sets it
                            // again so the check below runs.
                            this.eventPending = false;
                        }
                    } else if (this.storyStep == 5) {
                        // Step 5 passes once the player reaches the last frame of animation 6.
                        if (this.player.subType == 6 && this.player.frame == this.player.frames.length - 1) {
                            this.setTalkIndex(12);
                            this.storyStep = 6;
                            this.eventPending = false;
                        }
                    } else if (this.storyStep == 6) {
                        // Step 6 passes once the player is out of animation 7. Step 7 is reached
                        // after the special's last frame sets eventPending.
                        if (this.player.subType != 7) {
                            this.setTalkIndex(13);
                            this.storyStep = 7;
                            this.eventPending = false;
                        }
                    } else if (this.storyStep == 7) {
                        // Step 7 opens a budget of one enemy and lets the camera follow again. The
                        // kill of that enemy sets eventPending for step 8.
                        this.setTalkIndex(14);
                        this.storyStep = 8;
                        this.spawnCooldown = 1;
                        this.tileMap.followX = true;
                        this.eventPending = false;
                    } else if (this.storyStep == 8) {
                        this.setTalkIndex(15);
                        this.storyStep = 9;
                    } else if (this.storyStep == 9) {
                        this.setTalkIndex(16);
                        this.storyStep = 10;
                    } else if (this.storyStep == 10) {
                        // Steps 8 to 10 run three talks in a row, and step 10 opens a budget of
                        // five enemies.
                        this.setTalkIndex(17);
                        this.spawnCooldown = 5;
                        this.tileMap.followX = true;
                        this.storyStep = 11;
                    } else if (this.storyStep == 11) {
                        // The boss comes in from beyond the right edge once the player reaches
                        // seven eighths of the map less 40 px. For example, a 1600 px map triggers
                        // at x 1360. stageActive is cleared so no later waves come.
                        if (this.player.posX >= (this.tileMap.mapWidth >> 3) * 7 - 40) {
                            this.spawnEnemy(4, TileMap.cameraX + TileMap.viewWidth + 40, TileMap.cameraY + (TileMap.viewHeight >> 1), 0, (byte) 2);
                            this.storyStep = 12;
                            this.setTalkIndex(20);
                            this.stageActive = false;
                        }
                    } else if (this.storyStep == 12) {
                        this.eventPending = false;
                    }
                }
                return;
            case 1:
                // Stages 1 to 8 place a first group of enemies at step 0. From then on,
                // allowNextWave can grant random waves.
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending) {
                    if (this.storyStep == 0) {
                        for (int i = 0; i <= 3; ++i) {
                            this.spawnEnemy(1, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) - 20 + i * 40, 1, (byte) 2);
                        }
                        this.storyStep = 1;
                        return;
                    }
                    if (this.storyStep == 1) {
                        if (this.player.posX >= this.tileMap.mapWidth >> 1) {
                            this.setTalkIndex(25);
                        }
                        this.eventPending = false;
                        return;
                    }
                }
                break;
            case 2:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                // Stage 2 waits until the player walks to x 320, then brings three enemies in from
                // beyond the right edge of the view.
                if (this.eventPending && this.storyStep == 0 && this.player.posX >= 320) {
                    for (int i = 0; i <= 2; ++i) {
                        this.spawnEnemy(3, TileMap.cameraX + TileMap.viewWidth + 40, TileMap.cameraY + ((TileMap.viewHeight >> 1) - 20) + i * 40, 0, (byte) 2);
                    }
                    this.setTalkIndex(26);
                    this.storyStep = 1;
                    this.eventPending = false;
                    return;
                }
                break;
            case 3:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending && this.storyStep == 0) {
                    for (int i = 0; i <= 2; ++i) {
                        this.spawnEnemy(2, (TileMap.viewWidth >> 1) - 10 + CanvasUtils.randomRange(10, 20), (TileMap.viewHeight >> 1) - 20 + i * 40, 1, (byte) 2);
                    }
                    this.setTalkIndex(28);
                    this.storyStep = 1;
                    this.eventPending = false;
                    return;
                }
                break;
            case 4:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending) {
                    if (this.storyStep == 0) {
                        for (int i = 0; i <= 2; ++i) {
                            this.spawnEnemy(3, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) - 20 + i * 40, 1, (byte) 2);
                        }
                        this.setTalkIndex(30);
                        this.storyStep = 1;
                        return;
                    }
                    // Once the player is three quarters across the map less 40 px, the stage boss
                    // comes in from the right. For example, a 1600 px map triggers at x 1160.
                    if (this.storyStep == 1 && this.player.posX >= (this.tileMap.mapWidth >> 2) * 3 - 40) {
                        this.spawnEnemy(5, TileMap.cameraX + TileMap.viewWidth + 40, TileMap.cameraY + (TileMap.viewHeight >> 1), 0, (byte) 2);
                        this.setTalkIndex(31);
                        this.eventPending = false;
                        return;
                    }
                }
                break;
            case 5:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending) {
                    if (this.storyStep == 0) {
                        for (int i = 0; i <= 2; ++i) {
                            this.spawnEnemy(1, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                        }
                        this.setTalkIndex(32);
                        this.storyStep = 1;
                        return;
                    }
                    if (this.storyStep == 1 && this.player.posX >= (this.tileMap.mapWidth >> 2) * 3 - 40) {
                        this.spawnEnemy(4, TileMap.cameraX + TileMap.viewWidth + 40, TileMap.cameraY + (TileMap.viewHeight >> 1), 0, (byte) 2);
                        this.setTalkIndex(33);
                        this.eventPending = false;
                        return;
                    }
                }
                break;
            case 6:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending && this.storyStep == 0) {
                    for (int i = 0; i <= 1; ++i) {
                        this.spawnEnemy(1, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                        this.spawnEnemy(3, (TileMap.viewWidth >> 1) + 50, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                    }
                    this.setTalkIndex(34);
                    this.storyStep = 1;
                    this.eventPending = false;
                    return;
                }
                break;
            case 7:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending) {
                    if (this.storyStep == 0) {
                        for (int i = 0; i <= 1; ++i) {
                            this.spawnEnemy(2, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                            this.spawnEnemy(3, (TileMap.viewWidth >> 1) + 50, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                        }
                        this.setTalkIndex(35);
                        this.storyStep = 1;
                        return;
                    }
                    if (this.storyStep == 1 && this.player.posX >= (this.tileMap.mapWidth >> 2) * 3 - 40) {
                        this.spawnEnemy(4, TileMap.cameraX + TileMap.viewWidth + 40, TileMap.cameraY + (TileMap.viewHeight >> 1), 0, (byte) 2);
                        this.setTalkIndex(36);
                        this.eventPending = false;
                        return;
                    }
                }
                break;
            case 8:
                if (this.storyStep > 0) {
                    this.allowNextWave();
                }
                if (this.eventPending && this.storyStep == 0) {
                    for (int i = 0; i <= 1; ++i) {
                        this.spawnEnemy(1, TileMap.viewWidth >> 1, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                        this.spawnEnemy(3, (TileMap.viewWidth >> 1) + 50, (TileMap.viewHeight >> 1) + i * 40, 1, (byte) 2);
                    }
                    this.setTalkIndex(37);
                    this.storyStep = 1;
                    this.eventPending = false;
                    return;
                }
                break;
            case 9:
                // The last stage places both boss types at once and never calls allowNextWave, so
                // only these two enemies appear.
                if (this.eventPending && this.storyStep == 0) {
                    this.spawnEnemy(4, (TileMap.viewWidth >> 1) + 50, (TileMap.viewHeight >> 1) + 20, 1, (byte) 2);
                    this.spawnEnemy(5, (TileMap.viewWidth >> 1) + 50, (TileMap.viewHeight >> 1) + 60, 1, (byte) 2);
                    this.setTalkIndex(22);
                    this.eventPending = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true on the call after frameCount calls, then starts over. For example,
     * waitFrames(40) is false for counter values 0 to 39 and true when it reads 40, the 41st call.
     */
    private final boolean waitFrames(int frameCount) {
        if (tamperGuard6 != SplashCanvas.seedTable[6]) {
            return false;
        }
        if (this.waitCounter++ >= frameCount) {
            this.waitCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Switches the sprite to the given animation from frame 0 and sets its speed from moveTable.
     * Flag 1 turns it toward xAxis. Flag 2 sets velX from the facing and flag 4 sets it from
     * xAxis. Flag 8 sets velY from yAxis, taking the speed from the next free entry. For example,
     * {13, 4, 3} with xAxis -1 and yAxis 1: 13 = 1 + 4 + 8, so it turns left, velX = -4 and velY =
     * 3.
     */
    private final boolean moveSprite(Sprite2 sprite, int index, int xAxis, int yAxis) {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return false;
        }
        sprite.frame = 0;
        sprite.setAnim(index, 0);
        int[] moveStruct = moveTable[sprite.type][index];
        int flags = moveStruct[0];
        int valueIndex = 1;
        if (CanvasUtils.hasFlag(flags, 1)) {
            turnToward(sprite, xAxis);
        }
        if (CanvasUtils.hasFlag(flags, 2)) {
            int direction = sprite.facing == 0 ? 1 : -1;
            valueIndex++;
            sprite.velX = direction * moveStruct[1];
        } else if (CanvasUtils.hasFlag(flags, 4)) {
            valueIndex++;
            sprite.velX = xAxis * moveStruct[1];
        }
        if (CanvasUtils.hasFlag(flags, 8)) {
            sprite.velY = yAxis * moveStruct[valueIndex];
        }
        return true;
    }

    /**
     * Applies the action flags for the current subType. Flag 1 chains on the last frame and flag
     * 16 chains on frame 0; 1 takes precedence over 16. Flag 2 steps the frame and flag 4 loops
     * the frames.
     */
    private final void applyAction(Sprite2 sprite, int xAxis, int yAxis) {
        if (tamperGuard6 != SplashCanvas.seedTable[6]) {
            return;
        }
        int[] actionStruct;
        int flags;
        if (CanvasUtils.hasFlag(flags = (actionStruct = actionTable[sprite.type][sprite.subType])[0], 1)) {
            if (sprite.frame == sprite.frames.length - 1) {
                moveSprite(sprite, actionStruct[1], xAxis, yAxis);
            }
        } else if (CanvasUtils.hasFlag(flags, 16) && sprite.frame == 0) {
            moveSprite(sprite, actionStruct[1], xAxis, yAxis);
        }
        if (CanvasUtils.hasFlag(flags, 2)) {
            sprite.stepFrame();
        }
        if (CanvasUtils.hasFlag(flags, 4)) {
            sprite.loopFrame();
        }
    }

    /**
     * Makes a new player of type 0 at the given point with full health (maxBlood), a full gauge,
     * an empty combo meter and zeroed counters, and adds it to group 3.
     */
    private final void spawnPlayer(int type, int posX, int posY, byte facing) {
        if (tamperGuard1 != SplashCanvas.seedTable[1]) {
            return;
        }
        Sprite2 sprite;
        (sprite = Sprite2.create(0, posX, posY, (byte) 2)).type = 0;
        sprite.counters = new byte[2];
        sprite.stats = new short[3];
        player = sprite;
        sprite.stats[0] = (short) maxBlood;
        sprite.stats[1] = 100;
        sprite.stats[2] = 0;
        spriteGroups.add(3, sprite);
    }

    private final void triggerSpecialHit(Sprite2 sprite, int xAxis, int yAxis) {
        if (tamperGuard6 != SplashCanvas.seedTable[6]) {
            return;
        }
        int animBit = 1 << sprite.subType;
        // Needs a full gauge, and the player outside animations 9, 10, 12, 13, 14 and 16 (mask
        // 0x17600).
        if (sprite.stats[1] >= 100 && (animBit & 0x17600) == 0) {
            // This starts the special sequence. specialStarted stays false until effect 7 finishes
            // in updateEffects. Effect 9 then switches the player to animation 10.
            specialStarted = false;
            tileMap.visible = false;
            moveSprite(sprite, 9, xAxis, yAxis);
            spawnHitEffect(9, TileMap.cameraX, TileMap.cameraY, 0, (byte) 3);
            spawnHitEffect(9, TileMap.cameraX + TileMap.viewWidth, TileMap.cameraY, 0, (byte) 3);
            spawnHitEffect(6, sprite.posX, sprite.posY - 20, sprite.facing, (byte) 3);
            spawnHitEffect(7, TileMap.cameraX, TileMap.cameraY, 0, (byte) 3);
        }
    }

    /**
     * Adds to the gauge and caps it at 100. For example, 99 + 2 gives 100. The cap applies only at
     * the top.
     */
    private static void addClampedGauge(Sprite2 sprite, short amount) {
        if (tamperGuard3 != SplashCanvas.seedTable[3]) {
            return;
        }
        sprite.stats[1] = (short) Math.min(sprite.stats[1] + amount, 100);
    }

    /**
     * Turns the sprite and returns true only when xAxis points away from its facing. Facing 0 is
     * toward positive x, so facing 0 with xAxis -1 turns. A zero xAxis never turns.
     */
    private static boolean turnToward(Sprite2 sprite, int xAxis) {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return false;
        }
        if (xAxis == 0 || (sprite.facing != 0 || xAxis >= 0) && (sprite.facing != 1 || xAxis <= 0)) {
            return false;
        } else {
            sprite.turn(1);
            return true;
        }
    }

    private final void shakeMap(byte intensity, byte duration) {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return;
        }
        tileMap.startShake(false, true, intensity, duration);
    }

    /**
     * Creates an enemy of the given kind. If the map reports it is not enclosed, it is removed
     * from group 5 and the budget is left alone. Otherwise it faces left when dir is 1 and gets
     * its health, and it goes into group 5. stats hold [0] health, [1] full health for the HUD
     * bar, and [2] frames spent off screen.
     */
    private final void spawnEnemy(int kind, int posX, int posY, int dir, byte flags) {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return;
        }
        Sprite2 enemy = Sprite2.create(kind, posX, posY, (byte) 2);
        if (!this.tileMap.isEnclosed(enemy, tileMap.tileFlags)) {
            this.spriteGroups.remove(5, enemy);
            return;
        }
        if (dir == 1) {
            enemy.turn(1);
        }
        // counters hold [0] hit-stop frames, [1] the current AI choice and [2] the attack
        // cooldown.
        enemy.counters = new byte[3];
        enemy.stats = new short[3];
        switch (kind) {
            case 1:
                enemy.stats[0] = 100;
                enemy.stats[1] = 100;
                break;
            case 2:
                enemy.stats[0] = 150;
                enemy.stats[1] = 150;
                break;
            case 3:
                enemy.stats[0] = 150;
                enemy.stats[1] = 150;
                break;
            case 4:
                enemy.stats[0] = 500;
                enemy.stats[1] = 500;
                break;
            case 5:
                enemy.stats[0] = 800;
                enemy.stats[1] = 800;
                break;
            default:
                break;
        }
        this.spriteGroups.add(5, enemy);
        enemy.stats[2] = 0;
        // Each enemy kept, scripted ones included, uses up one unit of the spawn budget.
        spawnCooldown--;
    }

    //设置敌人行动逻辑
    private final void updateEnemyAI(Sprite2 enemy) {
        if (tamperGuard4 != SplashCanvas.seedTable[4]) {
            return;
        }
        if (frameCounter % 10 == 0) {
            enemy.counters[1] = (byte) CanvasUtils.randomRange(0, 3);
            switch (enemy.counters[1]) {
                case 0:
                    moveSprite(enemy, 0, 0, 0);
                    break;
                case 1:
                    moveSprite(enemy, 1, 0, 0);
                    break;
                case 2:
                    moveSprite(enemy, 1, 0, 0);
                    break;
                case 3:
                    moveSprite(enemy, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }
        switch (enemy.type) {
            case 1:
                if (enemy.subType != 0) {
                    if (enemy.counters[1] == 1) {
                        // Type 1 heads for the player's own x. Types 2 to 5 head 45 px left of the
                        // player for choice 1 and 53 px right for choice 2; bosses (4 and 5) move
                        // at 4 instead of 3.
                        if (chaseTarget(enemy, 0, 3, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    } else if (enemy.counters[1] == 2) {
                        if (chaseTarget(enemy, 0, 3, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    }
                }
                break;
            case 2:
                if (enemy.subType != 0) {
                    if (enemy.counters[1] == 1) {
                        if (chaseTarget(enemy, -45, 3, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    } else if (enemy.counters[1] == 2) {
                        if (chaseTarget(enemy, 53, 3, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    }
                }
                break;
            case 3:
                if (enemy.subType != 0) {
                    if (enemy.counters[1] == 1) {
                        if (chaseTarget(enemy, -45, 3, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    } else if (enemy.counters[1] == 2) {
                        if (chaseTarget(enemy, 53, 3, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    }
                }
                break;
            case 4:
                if (enemy.subType != 0) {
                    if (enemy.counters[1] == 1) {
                        if (chaseTarget(enemy, -45, 4, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    } else if (enemy.counters[1] == 2) {
                        if (chaseTarget(enemy, 53, 4, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    }
                }
                break;
            case 5:
                if (enemy.subType != 0) {
                    if (enemy.counters[1] == 1) {
                        if (chaseTarget(enemy, -45, 4, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    } else if (enemy.counters[1] == 2) {
                        if (chaseTarget(enemy, 53, 4, 2)) {
                            moveSprite(enemy, 0, 0, 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts down the attack cooldown and starts the attack animation 9 when the enemy's reach
     * condition holds. Bosses also have other triggers.
     */
    private final void updateEnemyTimer(Sprite2 enemy) {
        if (tamperGuard5 != SplashCanvas.seedTable[5]) {
            return;
        }
        if (enemy.counters[2] > 0) {
            enemy.counters[2]--;
        }
        switch (enemy.type) {
            case 1:
                // resolveHit serves as a reach test here. The enemy is in animation 0 or 1, which
                // are not attack animations, so nothing is damaged. It still returns true when the
                // enemy's attack box overlaps the player, except while the player refuses hits or
                // is in the special.
                if (enemy.counters[2] <= 0 && resolveHit(enemy, 2, 3, 1, false, (byte) 0, (short) 0)) {
                    moveSprite(enemy, 9, 0, 0);
                    setCooldown(enemy, 15);
                }
                break;
            case 2:
                // Type 2 attacks when the player is within 45 px across and 15 px up or down. Type
                // 3 attacks from any distance once on screen and within 10 px of the player's
                // height.
                if (enemy.counters[2] <= 0 && Math.abs(player.posX - enemy.posX) <= 45 && Math.abs(player.posY - enemy.posY) <= 15) {
                    moveSprite(enemy, 9, 0, 0);
                    setCooldown(enemy, 15);
                }
                break;
            case 3:
                if (enemy.counters[2] <= 0 && Math.abs(player.posY - enemy.posY) <= 10 && enemy.posX >= TileMap.cameraX && enemy.posX <= TileMap.cameraX + TileMap.viewWidth) {
                    moveSprite(enemy, 9, 0, 0);
                    setCooldown(enemy, 0x3C);
                }
                break;
            case 4:
                if (enemy.counters[2] <= 0 && resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 30)) {
                    moveSprite(enemy, 9, 0, 0);
                    setCooldown(enemy, 15);
                    // A boss attack before the last stage also sets the spawn budget to 1, letting
                    // one extra enemy come in.
                    if (level < 9) {
                        spawnCooldown = 1;
                    }
                }
                break;
            case 5:
                if (enemy.counters[2] <= 0 && resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 25)) {
                    moveSprite(enemy, 9, 0, 0);
                    setCooldown(enemy, 0xA);
                    if (level < 9) {
                        spawnCooldown = 1;
                    }
                }
                // Type 5 also starts its ranged animation 11 every 60 frames when within 20 px of
                // the player's height.
                if (frameCounter % 60 == 0 && Math.abs(player.posY - enemy.posY) <= 20) {
                    moveSprite(enemy, 11, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Types 1 and 4 (mask 18) wait the given number of frames, and other types wait twice as long.
     * For example, type 3 with 60 waits 120 and type 5 with 10 waits 20. The result is stored in a
     * byte.
     */
    private static void setCooldown(Sprite2 sprite, int value) {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return;
        }
        if (((1 << sprite.type) & 18) != 0) {
            sprite.counters[2] = (byte) value;
            return;
        }
        sprite.counters[2] = (byte) (value << 1);
    }

    /**
     * Sets velocities toward the point xOffset px from the player, and returns true once within 2
     * px across and 10 px up or down. Example: player at x 200, sprite at 300, offset -45 gives
     * xDiff = -145, so velX = -speed until the sprite is near x 155. Vertical speed is 2.
     */
    private final boolean chaseTarget(Sprite2 sprite, int xOffset, int speed, int direction) {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return false;
        }
        int xDiff = player.posX - sprite.posX + xOffset;
        int yDiff = player.posY - sprite.posY;
        if (Math.abs(xDiff) > 2) {
            sprite.velX = xDiff > 0 ? speed : -speed;
        }
        if (Math.abs(yDiff) > 10) {
            sprite.velY = yDiff > 0 ? 2 : -2;
        }
        return Math.abs(xDiff) <= 2 && Math.abs(yDiff) <= 10;
    }

    /**
     * Projectiles go to group 6, which updateProjectiles moves and tests against the player.
     */
    private final void spawnProjectile(int type, int posX, int posY, int facing, byte timer) {
        if (tamperGuard5 != SplashCanvas.seedTable[5]) {
            return;
        }
        try {
            Sprite2 effect = Sprite2.create(type, posX, posY, (byte) 2);
            if (facing == 1) {
                effect.turn(1);
            }
            spriteGroups.add(6, effect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Short effects go to group 9. timer is passed to create, where spawnProjectile always
     * passes 2.
     */
    private final void spawnHitEffect(int type, int posX, int posY, int facing, byte timer) {
        if (tamperGuard7 != SplashCanvas.seedTable[7]) {
            return;
        }
        try {
            Sprite2 effect = Sprite2.create(type, posX, posY, timer);
            if (facing == 1) {
                effect.turn(1);
            }
            spriteGroups.add(9, effect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void spawnItemSprite(int type, int posX, int posY, int facing) {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return;
        }
        try {
            Sprite2 item = Sprite2.create(type, posX, posY, (byte) 2);
            if (facing == 1) {
                item.turn(1);
            }
            item.counters = new byte[1];
            item.counters[0] = 75;
            spriteGroups.add(2, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the player's position, animation and frame into an afterimage that lives for 8
     * updates, blinks on a 2-frame period and goes into group 4.
     */
    private final void spawnTrail(int type, int count) {
        if (tamperGuard6 != SplashCanvas.seedTable[6]) {
            return;
        }
        Sprite2 trail;
        (trail = Sprite2.create(0, player.posX, player.posY, (byte) 1)).timer = 8;      //设置拖影存在时长（8帧）
        trail.timerPeriod = 2;
        trail.setAnim(player.subType, player.frame);//设置角色动画状态和帧
        spriteGroups.insert(4, trail);
    }

    /**
     * Grants a new random budget of 5 to 10 enemies once the field has stayed empty for 90 frames
     * and the stage is still active, then starts the empty-field wait over.
     */
    private final void allowNextWave() {
        if (tamperGuard4 != SplashCanvas.seedTable[4]) {
            return;
        }
        if (stageActive && waveClearedTimer >= 90) {
            waveClearedTimer = 0;
            waveCleared = false;
            spawnCooldown = CanvasUtils.randomRange(5, 10);
        }
    }

    /**
     * Brings one enemy in 40 px beyond the left (mode 0) or right (mode 1) edge of the view, at a
     * random height inside it, with a random kind of the two and a random facing. Nothing comes
     * from a side where the view already touches the map edge.
     */
    private final void spawnRandomEnemy(int mode, int firstKind, int secondKind) {
        if (tamperGuard5 != SplashCanvas.seedTable[5]) {
            return;
        }
        if (this.spriteGroups.groups[3].length >= 0) {
            switch (mode) {
                case 0:
                    if (TileMap.cameraX <= 0) {
                        return;
                    }
                    this.spawnEnemy(CanvasUtils.randomRange(0, 1) == 0 ? firstKind : secondKind, TileMap.cameraX - 40, CanvasUtils.randomRange(TileMap.cameraY, TileMap.viewHeight + TileMap.cameraY), CanvasUtils.randomRange(0, 1) == 0 ? 0 : 1, (byte) 2);
                    return;
                case 1:
                    if (TileMap.cameraX + TileMap.viewWidth >= this.tileMap.mapWidth) {
                        return;
                    }
                    this.spawnEnemy(CanvasUtils.randomRange(0, 1) == 0 ? firstKind : secondKind, TileMap.cameraX + TileMap.viewWidth + 40, CanvasUtils.randomRange(TileMap.cameraY, TileMap.viewHeight + TileMap.cameraY), CanvasUtils.randomRange(0, 1) == 0 ? 0 : 1, (byte) 2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finds overlaps between the actor's box actorBox and the sprites of targetGroup, and applies
     * each hit by the target's and actor's types. effectType is the hit-stop given to both sprites
     * and damage is the base amount. It returns true when any overlap was found. Player damage,
     * pickups and enemy damage all pass through here.
     */
    private final boolean resolveHit(Sprite2 actor, int actorBox, int targetGroup, int hitLayer, boolean itemPickup, byte effectType, short damage) {
        if (tamperGuard1 != SplashCanvas.seedTable[1]) {
            return false;
        }
        byte[] hits = SpriteGroups.findHits(actor, actorBox, this.spriteGroups.groups[targetGroup], 1, itemPickup);
        boolean hitAny = false;
        if (hits.length > 0) {
            for (int k = hits.length - 1; k >= 0; k--) {
                Sprite2 target = this.spriteGroups.groups[targetGroup][hits[k]];
                hitAny = true;
                int typeFlag = 1 << actor.type;
                int sourceSubType = 1 << actor.subType;
                int targetSubType = 1 << target.subType;
                switch (target.type) {
                    case 0:
                        switch (actor.type) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // A player who still refuses hits (counters[1] > 0) ends the whole
                                // check with false, even when other overlaps were found, and no
                                // hit-stop is set.
                                if (target.counters[1] > 0) {
                                    return false;
                                }
                                // Player animations 9 and 10, the special, also end the check with
                                // false.
                                if (target.subType != 10 && target.subType != 9) {
                                    // The player takes damage only outside animations 6, 7 and 9
                                    // to 16 (mask 0x1fec0), and only when the enemy is in attack
                                    // animation 9, 10 or 11 (mask 0xe00). A hit from behind turns
                                    // the player to face the attacker.
                                    if ((targetSubType & 0x1fec0) == 0 && (sourceSubType & 0xe00) != 0) {
                                        if (actor.facing == target.facing) {
                                            target.turn(1);
                                        }
                                        addClampedGauge(player, (short) 2);
                                        // Each defence point removes 10%, with integer division.
                                        // For example, damage 25 with defence 2 takes 25 * 2 * 10
                                        // / 100 = 5 off, so 20 is lost.
                                        target.stats[0] -= damage - damage * defence * 10 / 100;
                                        // Health below 0, or any hit from a boss (types 4 and 5,
                                        // mask 0x30), plays animation 13, and boss hits also shake
                                        // the map. Other hits play animation 11, which pushes the
                                        // player back 2 px faster each frame.
                                        if (target.stats[0] < 0) {
                                            moveSprite(target, 13, 0, 0);
                                        } else if ((typeFlag & 0x30) != 0) {
                                            moveSprite(target, 13, 0, 0);
                                            shakeMap((byte) 8, (byte) 8);
                                        } else {
                                            moveSprite(target, 11, 0, 0);
                                        }
                                        spawnHitSpark(13, actor, target, (byte) 4);
                                        // effectType becomes hit-stop frames on both sprites.
                                        // While counters[0] is above 0, their update passes only
                                        // animate and count down.
                                        actor.counters[0] = effectType;
                                        target.counters[0] = effectType;
                                    }
                                    continue;
                                }
                                return false;
                            case 16:
                                // Pickup types 16-23 restore health, gauge or money. Values can go
                                // past the limit here, and updatePickups clamps health and
                                // gauge afterward.
                                player.stats[0] += (short) (maxBlood / 10);
                                continue;
                            case 17:
                                player.stats[0] += (short) (maxBlood / 5);
                                continue;
                            case 18:
                                money += 200;
                                continue;
                            case 19:
                                player.stats[1] += 33;
                                continue;
                            case 20:
                                player.stats[0] += (short) (maxBlood / 2);
                                continue;
                            case 21:
                                player.stats[0] += maxBlood;
                                player.stats[1] += 100;
                                continue;
                            case 22:
                                money += 50;
                                continue;
                            case 23:
                                money += 400;
                                continue;
                            case 25:
                            case 26:
                                // Projectiles 25 and 26 ignore defence, and each one is removed on
                                // its first hit. During player animations 6 and 7 they neither
                                // hurt nor disappear.
                                if (player.counters[1] > 0) {
                                    return false;
                                }
                                if (player.subType != 10 && player.subType != 9) {
                                    if (player.subType != 6 && player.subType != 7) {
                                        spawnHitEffect(13, CanvasUtils.randomRange(-10, 10) + player.posX, CanvasUtils.randomRange(-30, -15) + player.posY, player.facing, (byte) 4);
                                        spriteGroups.remove(6, actor);
                                        shakeMap((byte) 8, (byte) 8);
                                        if (actor.facing == player.facing) {
                                            player.turn(1);
                                        }
                                        addClampedGauge(player, (short) 2);
                                        player.stats[0] -= damage;
                                        if (player.stats[0] < 0) {
                                            moveSprite(player, 13, 0, 0);
                                        } else {
                                            moveSprite(player, 13, 0, 0);
                                        }
                                        player.counters[0] = effectType;
                                    }
                                    continue;
                                }
                                return false;
                            default:
                                continue;
                        }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Enemies in animations 6, 7, 8, 10 or 12 (mask 0x15c0) ignore player
                        // hits.
                        if ((targetSubType & 0x15c0) == 0) {
                            if (target.stats[0] >= -1) {
                                // Player animations 3, 4 and 6 (mask 0x58) stagger the enemy with
                                // animation 2. A type 2 in its attack animation 9 drops into
                                // animation 5 instead, and a type 5 boss reacts with 2 at combo
                                // level 5 and with 12 below it.
                                if (target.subType != 5 && target.subType != 3 && (sourceSubType & 0x58) != 0) {
                                    if (target.type == 2 && target.subType == 9) {
                                        moveSprite(target, 5, 0, 0);
                                    } else if (target.type == 5 && target.subType != 9) {
                                        moveSprite(target, comboLevel >= 5 ? 2 : 12, 0, 0);
                                    } else if (target.subType != 5 && target.subType != 3) {
                                        moveSprite(target, 2, 0, 0);
                                    }
                                } else if ((sourceSubType & 0x120) != 0) {
                                    if (target.type == 5 && player.subType != 8 && target.subType != 9) {
                                        moveSprite(target, comboLevel >= 5 ? 2 : 12, 0, 0);
                                    } else {
                                        shakeMap((byte) 5, (byte) 4);
                                        moveSprite(target, 5, 0, 0);
                                    }
                                } else if ((sourceSubType & 0x80) != 0) {
                                    if (target.type == 5 && target.subType != 9) {
                                        moveSprite(target, comboLevel >= 5 ? 2 : 12, 0, 0);
                                    } else {
                                        moveSprite(target, 3, 0, 0);
                                    }
                                }
                            } else {
                                // An enemy whose health has been set below -1 is sent straight to
                                // animation 5.
                                moveSprite(target, 5, 0, 0);
                            }
                            addClampedGauge(player, (short) 2);
                            if (target.type != 5 || target.subType != 12) {
                                // Base damage grows by a quarter of attack, in steps. For example,
                                // damage 15 with attack 8 gives 15 + 15 * 2 = 45. At combo level 5
                                // it becomes 45 * 5 + 45 = 270.
                                short baseDamage = (short) (damage + damage * (attack >> 2));
                                target.stats[0] -= comboLevel >= 5 ? baseDamage * comboLevel + baseDamage : baseDamage;
                            }
                            // The hit enemy becomes the HUD target for 70 paint passes.
                            targetSprite = target;
                            targetTimer = 70;
                            if (target.stats[0] <= 0) {
                                shakeMap((byte) 5, (byte) 4);
                            }
                            if (target.type == 5 && target.subType == 12) {
                                int sparkX = CanvasUtils.randomRange(target.posX - 10, target.posX) - TileMap.cameraX;
                                int sparkY = CanvasUtils.randomRange(target.posY - 40, target.posY - 20) - TileMap.cameraY;
                                guardCircleActive = true;
                                effectX = sparkX;
                                effectY = sparkY;
                                guardCircleTimer = 0;
                            } else {
                                spawnHitSpark(CanvasUtils.randomRange(0, 1) == 0 ? 11 : 12, actor, target, (byte) 4);
                                spawnHitSpark(13, actor, target, (byte) 4);
                                spawnHitSpark(14, actor, target, (byte) 4);
                            }
                            actor.counters[0] = effectType;
                            target.counters[0] = effectType;
                            if (target.subType != 12) {
                                comboCount++;
                                comboTimer = 8;
                                comboX = GameCanvas.screenWidth;
                            }
                            // After a hit, the combo flames show and their 5-update timer
                            // restarts. If comboLevel is already above 0, the screen also flashes
                            // for one frame; otherwise the combo meter restarts from 0.
                            if (comboLevel > 0) {
                                comboBarVisible = true;
                                comboBarFull = false;
                                comboBarTimer = 0;
                                setFlashTimer(1);
                            } else {
                                comboBarVisible = true;
                                comboBarFull = false;
                                comboBarTimer = 0;
                                player.stats[2] = 0;
                            }
                            if ((sourceSubType & 0x5e0) == 0) {
                                specialReady = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return hitAny;
        }
        return hitAny;
    }

    // spawns an effect at a random point inside the overlap of the two hit boxes
    private final void spawnHitSpark(int type, Sprite2 attacker, Sprite2 target, byte flags) {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return;
        }
        // The spark range is the overlap of the attacker's box 2 and the target's box 1. When the
        // boxes only touch or miss, min and max keep the range ordered. For example, left 100 and
        // right 90 pick between 89 and 100.
        int left = Math.max(attacker.posX + attacker.boxX(2), target.posX + target.boxX(1));
        int right = Math.min(attacker.posX + attacker.boxX(2) + attacker.boxW(2), target.posX + target.boxX(1) + target.boxW(1));
        int top = Math.max(attacker.posY + attacker.boxY(2), target.posY + target.boxY(1));
        int bottom = Math.min(attacker.posY + attacker.boxY(2) + attacker.boxH(2), target.posY + target.boxY(1) + target.boxH(1));
        this.spawnHitEffect(type, CanvasUtils.randomRange(Math.min(left, right - 1), Math.max(left, right - 1)), CanvasUtils.randomRange(Math.min(top, bottom - 1), Math.max(top, bottom - 1)), target.facing, (byte) 4);
    }

    /**
     * Hides the map and sets the flash length. updatePlayerSprites counts it down and shows the
     * map again at 0, except during player animation 9.
     */
    private final void setFlashTimer(int flashTimer) {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return;
        }
        tileMap.visible = false;//隐藏地图
        this.flashTimer = flashTimer;
    }

    /**
     * Reads input and drives each sprite in group 3. It records the key history, fills the combo
     * meter, handles hit-stop and refusal frames, picks a new animation from the keys, applies the
     * action table, regeneration and per-animation motion, and finally moves the sprite with map
     * collision and keeps it above the HUD strip.
     */
    private final void updatePlayerSprites() {
        if (tamperGuard3 != SplashCanvas.seedTable[3]) {
            return;
        }
        for (int index = spriteGroups.groups[3].length - 1; index >= 0; index--) {
            Sprite2 sprite = spriteGroups.groups[3][index];
            int keys = GameCanvas.pressedKeys;
            boolean facingRight = sprite.facing == 0;
            int keyCode = 0;
            // Keys become a history code: 1 for the up mask and 2 for the down mask (the same
            // masks used for dy below). 3 is a press toward the side the sprite faces and 4 a
            // press away from it, and 5 is the mask 0x40020. The code is pushed every frame, 0
            // included.
            if ((keys & 0x1004) != 0) {
                keyCode = 1;
            } else if ((keys & 0x2100) != 0) {
                keyCode = 2;
            } else if ((keys & 0x4010) != 0) {
                keyCode = facingRight ? 4 : 3;
            } else if ((keys & 0x8040) != 0) {
                keyCode = facingRight ? 3 : 4;
            } else if ((keys & 0x40020) != 0) {
                keyCode = 5;
            }
            CanvasUtils.pushKeyCode(keyCode, 3);
            sprite.animate(sprite.frame, sprite.flippedX, sprite.flippedY);
            // The meter fills by 3 per frame, hit-stop included, so it reaches 100 after 34
            // frames. It then restarts at 0, or stays at 100 once comboLevel is 4 or more, so the
            // level climbs to 5 in the next frame and is re-checked every frame after that.
            sprite.stats[2] += 3;
            if (sprite.stats[2] >= 100) {
                sprite.stats[2] = comboLevel >= 4 ? (short) 100 : (short) 0;
                if (comboLevel++ >= 5) {
                    comboLevel = 5;
                    if (player != null && player.subType != 14 && player.subType != 12 && player.subType != 16 && frameCounter % 6 == 0) {
                        spawnHitEffect(15, player.posX, player.posY, player.facing, (byte) 4);
                    }
                }
                if (comboLevel == 1) {
                    comboBarFull = true;
                    comboBarFrame = 5;
                }
            }
            // Five updates after a hit, the flames hide and comboLevel drops back to 0.
            if (comboBarVisible && comboBarTimer++ >= 4) {
                comboBarTimer = 0;
                comboBarVisible = false;
                comboLevel = 0;
            }
            // comboBarFrame counts up to 7 and then goes back to 5, so once there the lit flame
            // cycles through frames 5, 6 and 7.
            if (comboBarFrame++ >= 7) {
                comboBarFrame = 5;
            }
            // While hit-stop lasts, the rest of the update, movement included, is skipped.
            if (sprite.counters[0] > 0) {
                sprite.counters[0]--;
            } else {
                // Refusal frames make the player blink on even frames.
                if (sprite.counters[1] > 0) {
                    sprite.counters[1]--;
                    sprite.visible = frameCounter % 2 == 0;
                } else {
                    // When the refusal time ends it is held at -1, and the sprite stays visible.
                    sprite.counters[1] = -1;
                    sprite.visible = true;
                }
                // The hit counter vanishes 9 updates after the last counted hit (8 down to -1),
                // and slides 18 px left each update until then.
                if (comboTimer-- < 0) {
                    comboCount = 0;
                    comboTimer = -1;
                } else {
                    comboX -= 18;
                }
                int dx = (GameCanvas.isKeyDown(16528) ? -1 : 0) + (GameCanvas.isKeyDown(33344) ? 1 : 0);
                int dy = (GameCanvas.isKeyDown(4100) ? -1 : 0) + (GameCanvas.isKeyDown(8448) ? 1 : 0);
                if (player.subType != 9 && --flashTimer <= 0) {
                    tileMap.visible = true;
                }
                int animBit = 1 << sprite.subType;
                // Two presses toward the facing side (history {3, 3}) start the run animation 2
                // from standing or walking (mask 3).
                if (CanvasUtils.matchesSequence(keySequences[0])) {
                    if ((animBit & 3) != 0) {
                        moveSprite(sprite, 2, dx, dy);
                    }
                } else {
                    if (level == 0) {
                        // tutorial: each control unlocks at its story step
                        if (GameCanvas.isKeyDown(262176) && storyStep >= 3) {
                            // Using the attack while the tutorial is at steps 3 to 5 sets
                            // eventPending so the script re-checks its step.
                            if (storyStep < 6) {
                                eventPending = true;
                            }
                            switch (sprite.subType) {
                                case 0:
                                case 1:
                                    moveSprite(sprite, 3, dx, dy);
                                    break;
                                case 2:
                                    moveSprite(sprite, 8, dx, dy);
                                    break;
                                case 3:
                                    // Combo chain: from 0 or 1 the attack key starts 3, from run 2
                                    // it starts 8, and 3 to 4 or 4 to 5 follow only on the last
                                    // frame and only when the previous hit landed.
                                    if (specialReady && sprite.frame == sprite.frames.length - 1) {
                                        moveSprite(sprite, 4, dx, dy);
                                        specialReady = false;
                                    }
                                    break;
                                case 4:
                                    if (specialReady && sprite.frame == sprite.frames.length - 1) {
                                        moveSprite(sprite, 5, dx, dy);
                                        specialReady = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (GameCanvas.isKeyPressed(2) && storyStep >= 5) {
                            if (storyStep <= 5) {
                                eventPending = true;
                            }
                            switch (sprite.subType) {
                                case 0:
                                case 1:
                                case 2:
                                    moveSprite(sprite, 6, 0, 0);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    // From combo animations 3 to 5, the moves on key codes 2 and 8
                                    // can cut in during the last three frames.
                                    if (sprite.frame >= sprite.frames.length - 3) {
                                        moveSprite(sprite, 6, 0, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameCanvas.isKeyPressed(8) && storyStep >= 6) {
                            if (storyStep <= 6) {
                                eventPending = true;
                            }
                            switch (sprite.subType) {
                                case 0:
                                case 1:
                                case 2:
                                    moveSprite(sprite, 7, 0, 0);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (sprite.frame >= sprite.frames.length - 3) {
                                        moveSprite(sprite, 7, 0, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(134217728)) && storyStep >= 7) {
                            triggerSpecialHit(sprite, dx, dy);
                        }
                    } else {
                        if (GameCanvas.isKeyDown(262176)) {
                            switch (sprite.subType) {
                                case 0:
                                case 1:
                                    moveSprite(sprite, 3, dx, dy);
                                    break;
                                case 2:
                                    moveSprite(sprite, 8, dx, dy);
                                    break;
                                case 3:
                                    if (specialReady && sprite.frame == sprite.frames.length - 1) {
                                        moveSprite(sprite, 4, dx, dy);
                                        specialReady = false;
                                    }
                                    break;
                                case 4:
                                    if (specialReady && sprite.frame == sprite.frames.length - 1) {
                                        moveSprite(sprite, 5, dx, dy);
                                        specialReady = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (GameCanvas.isKeyPressed(2)) {
                            switch (sprite.subType) {
                                case 0:
                                case 1:
                                case 2:
                                    moveSprite(sprite, 6, 0, 0);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (sprite.frame >= sprite.frames.length - 3) {
                                        moveSprite(sprite, 6, 0, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameCanvas.isKeyPressed(8)) {
                            switch (sprite.subType) {
                                case 0:
                                case 1:
                                case 2:
                                    moveSprite(sprite, 7, 0, 0);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (sprite.frame >= sprite.frames.length - 3) {
                                        moveSprite(sprite, 7, 0, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(134217728)) {
                            triggerSpecialHit(sprite, dx, dy);
                        }
                    }
                }
                // The action table runs after input, so a chain to the next animation on the last
                // frame happens after any new move chosen this frame.
                applyAction(sprite, dx, dy);
                // The 5-point regenerations work in every animation (the gauge one not during 9
                // and 10). The 1- and 10-point ones below work only while standing.
                if (hpRegen5 == 1 && frameCounter % 15 == 0 && (sprite.stats[0] += 5) >= (short) maxBlood) {
                    sprite.stats[0] = (short) maxBlood;
                }
                if (aoyiRegen5 == 1 && sprite.subType != 10 && sprite.subType != 9 && frameCounter % 15 == 0 && (sprite.stats[1] += 5) >= 100) {
                    sprite.stats[1] = 100;
                }
                switch (sprite.subType) {
                    case 0:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        if (dx != 0 || dy != 0) {
                            moveSprite(sprite, 1, dx, dy);
                        }
                        if (aoyiRegen1 == 1 && frameCounter % 15 == 0 && ++sprite.stats[1] >= 100) {
                            sprite.stats[1] = 100;
                        }
                        if (aoyiRegen10 == 1 && frameCounter % 15 == 0 && (sprite.stats[1] += 10) >= 100) {
                            sprite.stats[1] = 100;
                        }
                        if (hpRegen1 == 1 && frameCounter % 15 == 0 && sprite.stats[0]++ >= (short) maxBlood) {
                            sprite.stats[0] = (short) maxBlood;
                        }
                        if (hpRegen10 == 1 && frameCounter % 15 == 0 && (sprite.stats[0] += 10) >= (short) maxBlood) {
                            sprite.stats[0] = (short) maxBlood;
                        }
                        break;
                    case 1:
                        // Walking moves 4 px per frame across and 3 px up or down, and returns to
                        // standing when no direction is held.
                        sprite.velX = dx << 2;
                        sprite.velY = dy * 3;
                        if (dx == 0 && dy == 0) {
                            moveSprite(sprite, 0, dx, dy);
                        }
                        break;
                    case 2:
                        sprite.velX = sprite.facing == 0 ? 6 : -6;
                        sprite.velY = dy << 2;
                        break;
                    case 3:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        // Attack animations stop movement and test their attack box against
                        // enemies every frame, with their own damage and hit-stop.
                        resolveHit(sprite, 2, 5, 1, false, (byte) 2, (short) 15);
                        break;
                    case 4:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        resolveHit(sprite, 2, 5, 1, false, (byte) 2, (short) 15);
                        break;
                    case 5:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        resolveHit(sprite, 2, 5, 1, false, (byte) 3, (short) 20);
                        break;
                    case 6:
                        // The dash adds 2 px of speed per frame in the facing direction for frames
                        // 0 to 5, leaving an afterimage each frame, then stops.
                        if (sprite.frame == 1) {
                            spawnHitEffect(6, sprite.posX, sprite.posY - 45, sprite.facing, (byte) 3);
                        }
                        if (sprite.frame < 6) {
                            sprite.velX += sprite.facing == 0 ? 2 : -2;
                            spawnTrail(3, 2);
                        } else {
                            sprite.velX = 0;
                        }
                        sprite.velY = 0;
                        resolveHit(sprite, 2, 5, 1, false, (byte) 3, (short) 15);
                        break;
                    case 7:
                        if (sprite.frame == 1) {
                            spawnHitEffect(6, sprite.posX, sprite.posY - 45, sprite.facing, (byte) 3);
                        }
                        sprite.velX = 0;
                        sprite.velY = 0;
                        resolveHit(sprite, 2, 5, 1, false, (byte) 1, (short) 10);
                        break;
                    case 8: {
                        int speed = sprite.facing == 0 ? 4 : -4;
                        // Starting from 4 px in the facing direction and slowed by 2, this gives 2
                        // (or -2 facing left). If slowing would cross zero, velX is 0.
                        int slowed = speed + (speed > 0 ? 1 : -1) * -2;
                        sprite.velX = speed > 0 && slowed >= 0 || speed < 0 && slowed <= 0 ? slowed : 0;
                        sprite.velY = 0;
                        resolveHit(sprite, 2, 5, 1, false, (byte) 3, (short) 8);
                        break;
                    }
                    case 9:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        break;
                    case 10:
                        sprite.velY = 0;
                        // During the special, each frame listed in specialFrames gives a burst of 8
                        // px, flashes the screen and puts sparks and shake on every staggered
                        // enemy.
                        if (sprite.frame == specialFrames[specialFrameIndex]) {
                            sprite.velX = sprite.facing == 0 ? 8 : -8;
                            setFlashTimer(2);
                            for (int i = spriteGroups.groups[5].length - 1; i >= 0; i--) {
                                Sprite2 enemy;
                                if ((enemy = spriteGroups.groups[5][i]).subType == 2) {
                                    spawnHitEffect(CanvasUtils.randomRange(0, 1) == 0 ? 11 : 12, enemy.posX, enemy.posY - (enemy.boxH(1) >> 1), enemy.facing, (byte) 3);
                                    spawnHitEffect(13, enemy.posX, enemy.posY - 30, enemy.facing, (byte) 3);
                                    spawnHitEffect(14, enemy.posX, enemy.posY - 20, enemy.facing, (byte) 3);
                                    int roll = CanvasUtils.randomRange(0, 1);
                                    shakeMap(roll == 0 ? (byte) 5 : (byte) 8, roll == 0 ? (byte) 4 : (byte) 8);
                                }
                            }
                            if (++specialFrameIndex == specialFrames.length - 1) {
                                specialFrameIndex = 0;
                                spawnHitEffect(10, sprite.posX + sprite.boxX(1) + sprite.boxW(1), sprite.posY, sprite.facing, (byte) 3);
                            }
                            break;
                        }
                        // In frames 36 to 41 of the special, the player gains 1 px of speed per
                        // frame and leaves afterimages. In other frames that are not bursts, the
                        // player stands.
                        if (sprite.frame >= 36 && sprite.frame <= 41) {
                            sprite.velX += sprite.facing == 0 ? 1 : -1;
                            spawnTrail(3, 2);
                        } else {
                            sprite.velX = 0;
                        }
                        // The end of the special advances the tutorial at step 7.
                        if (level == 0 && storyStep <= 7 && sprite.frame == sprite.frames.length - 1) {
                            eventPending = true;
                        }
                        break;
                    case 11:
                        // Animations 11, 13 and 14 push the player backward, away from the facing
                        // side.
                        sprite.velX += sprite.facing == 0 ? -2 : 2;
                        break;
                    case 13:
                        sprite.velX = sprite.facing == 0 ? -4 : 4;
                        break;
                    case 14:
                        sprite.velX = sprite.facing == 0 ? -4 : 4;
                        // A player with no health left moves from 14 into the death animation 16
                        // at the second-to-last frame.
                        if (sprite.stats[0] <= 0 && sprite.frame == sprite.frames.length - 2) {
                            moveSprite(sprite, 16, dx, dy);
                        }
                        break;
                    case 16:
                        sprite.visible = frameCounter % 2 == 0;
                        // At the death animation's last frame, the retry scene is requested, the
                        // facing is stored and the sprite leaves group 3.
                        if (sprite.frame == sprite.frames.length - 1) {
                            GameCanvas.setPendingScene(2);
                            lastFacing = sprite.facing;
                            spriteGroups.removeAt(3, index);
                        }
                        break;
                    default:
                        break;
                }
                int stateBit = 1 << sprite.subType;
                // Standing, walking, running and the special (mask 0x407) turn toward the held
                // direction, and turning while running drops back to standing.
                if ((stateBit & 0x407) != 0 && turnToward(sprite, dx) && (stateBit & 4) != 0) {
                    moveSprite(sprite, 0, dx, dy);
                }
                // Moving down is refused once the player reaches the top of the HUD strip in the
                // view. Otherwise collisionFlags says which axes may move: 0 none (speed cleared),
                // 1 x only, 2 y only, 3 both.
                boolean atBottom = dy > 0 && sprite.posY >= TileMap.cameraY + TileMap.viewHeight - (playerStatusImages.getImageHeight(0) + hudImages.getImageHeight(0));
                if (!atBottom) {
                    switch (tileMap.collisionFlags(sprite, tileMap.tileIndices, tileMap.tileFlags)) {
                        case 0:
                            sprite.velX = 0;
                            sprite.velY = 0;
                            break;
                        case 1:
                            sprite.move(sprite.velX, 0);
                            break;
                        case 2:
                            sprite.move(0, sprite.velY);
                            break;
                        case 3:
                            sprite.move(sprite.velX, sprite.velY);
                            break;
                        default:
                            break;
                    }
                }
                // The player is also kept from going below the map height less the HUD strip.
                int floorY = tileMap.mapHeight - (playerStatusImages.getImageHeight(0) + hudImages.getImageHeight(0));
                if (player.posY >= floorY) {
                    sprite.setPosition(sprite.posX, floorY);
                }
            }
        }
    }

    /**
     * Drives each enemy in group 5: hit-stop, the action table, the player's special,
     * per-animation behaviour, turning to face the player, movement with collision, and removal
     * after staying off screen. After the loop it tops up the enemy count from the spawn budget
     * and tracks when the field is empty.
     */
    private final void updateEnemies() {
        if (tamperGuard4 != SplashCanvas.seedTable[4]) {
            return;
        }
        for (int index = spriteGroups.groups[5].length - 1; index >= 0; --index) {//循环处理场景精灵
            Sprite2 enemy = spriteGroups.groups[5][index];
            enemy.animate(enemy.frame, enemy.flippedX, enemy.flippedY);
            if (enemy.counters[0] > 0) {
                enemy.counters[0]--;
            } else {
                applyAction(enemy, 0, 0);
                // While the player is in the special animation 10, every enemy not in hit-stop
                // drains 1 gauge point per frame, so four enemies drain 4. Enemies inside the view
                // less a margin (an eighth of the width, a sixth of the height) and outside
                // animations 5 to 8 restart animation 2 each frame. On the player's last frame
                // they get animation 5 and lose 127 health instead.
                if (player.subType == 10) {
                    player.stats[1] = (short) Math.max(player.stats[1] - 1, 0);
                    int animBit = 1 << enemy.subType;
                    int marginX = TileMap.viewWidth >> 3;
                    int marginY = TileMap.viewHeight / 6;
                    if (enemy.posX >= TileMap.cameraX + marginX && enemy.posX <= TileMap.cameraX + TileMap.viewWidth - marginX && enemy.posY >= TileMap.cameraY + marginY && enemy.posY <= TileMap.cameraY + TileMap.viewHeight - marginY
                            && (animBit & 0x1e0) == 0) {
                        if (player.frame == player.frames.length - 1) {
                            moveSprite(enemy, 5, 0, 0);
                            enemy.stats[0] -= 127;
                        } else {
                            moveSprite(enemy, 2, 0, 0);
                        }
                    }
                }
                // Standing and walking enemies think and attack. Higher animations are reactions,
                // attacks and death handled case by case.
                switch (enemy.subType) {
                    case 0:
                        updateEnemyAI(enemy);
                        updateEnemyTimer(enemy);
                        break;
                    case 1:
                        updateEnemyAI(enemy);
                        updateEnemyTimer(enemy);
                        break;
                    case 2:
                        // A staggered enemy is pushed 1 px per frame away from a dashing player. A
                        // staggered boss breaks out into its counterattack 10 at random, though
                        // not during the special.
                        if (player.subType == 6) {
                            enemy.velX += player.posX <= enemy.posX ? 1 : -1;
                        }
                        if (enemy.type == 4 || enemy.type == 5) {
                            if (player.subType != 10 && CanvasUtils.randomRange(0, 8) == 1) {
                                moveSprite(enemy, 10, 0, 0);
                            }
                        }
                        break;
                    case 3:
                        // Animation 3 ends by moving into 6 or 4, chosen at random, with a shake.
                        if (enemy.frame == enemy.frames.length - 2) {
                            moveSprite(enemy, CanvasUtils.randomRange(0, 3) <= 0 ? 6 : 4, 0, 0);
                            shakeMap((byte) 5, (byte) 4);
                        }
                        break;
                    case 4:
                        if (enemy.frame % 3 == 0) {
                            this.spawnHitEffect(8, enemy.posX, enemy.posY - enemy.boxH(1), enemy.facing, (byte) 3);
                        }
                        break;
                    case 5:
                        // Animation 5 carries the enemy backward at 5 px per frame through its
                        // middle frames.
                        if (enemy.frame > 1 && enemy.frame < enemy.frames.length - 2) {
                            enemy.velX = enemy.facing == 0 ? -5 : 5;
                        }
                        // A boss dying in animation 5 ends the stage's fighting. Waves stop, the
                        // screen flashes for 20 frames, and every other enemy gets health -1 and
                        // animation 5.
                        if ((enemy.type == 4 || enemy.type == 5) && enemy.stats[0] <= 0) {
                            stageActive = false;
                            spawnCooldown = -1;
                            setFlashTimer(20);
                            for (int i = spriteGroups.groups[5].length - 1; i >= 0; --i) {
                                if (spriteGroups.groups[5][i].type != 4 && spriteGroups.groups[5][i].type != 5) {
                                    spriteGroups.groups[5][i].stats[0] = -1;
                                    if (spriteGroups.groups[5][i].subType != 5) {
                                        moveSprite(spriteGroups.groups[5][i], 5, 0, 0);
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        if (enemy.frame == 0) {
                            shakeMap((byte) 5, (byte) 4);
                        }
                        if (enemy.frame > 1) {
                            enemy.velX = enemy.facing == 0 ? -5 : 5;
                        }
                        if (enemy.stats[0] <= 0 && enemy.frame == enemy.frames.length - 1) {
                            moveSprite(enemy, 8, 0, 0);
                        }
                        break;
                    case 8:
                        // Dying enemies blink, and at their second-to-last frame they are removed
                        // and may drop one of pickups 16 to 23. The drop table below has no item
                        // for roll 0.
                        enemy.visible = frameCounter % 2 == 0;
                        if (enemy.frame == enemy.frames.length - 2) {
                            spriteGroups.remove(5, enemy);
                            // random item drop
                            switch (CanvasUtils.randomRange(0, 8)) {
                                case 1:
                                    spawnItemSprite(16, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 2:
                                    spawnItemSprite(17, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 3:
                                    spawnItemSprite(18, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 4:
                                    spawnItemSprite(19, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 5:
                                    spawnItemSprite(20, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 6:
                                    spawnItemSprite(21, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 7:
                                    spawnItemSprite(22, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                case 8:
                                    spawnItemSprite(23, enemy.posX, enemy.posY, enemy.facing);
                                    break;
                                default:
                                    break;
                            }
                            // Each kill adds 5 gauge and, in the tutorial up to step 8, sets
                            // eventPending for the script.
                            this.killCount++;
                            addClampedGauge(player, (short) 5);
                            if (level == 0 && storyStep <= 8) {
                                eventPending = true;
                            }
                        }
                        break;
                    case 9:
                        switch (enemy.type) {
                            case 1:
                                // Attack animation 9 tests the attack box every frame for melee
                                // types. Type 2 also lunges at 6 px in its middle frames. Type 3
                                // fires projectile 26 from the front of its attack box at the
                                // second-to-last frame.
                                resolveHit(enemy, 2, 3, 1, false, (byte) 2, (short) 15);
                                break;
                            case 2:
                                if (enemy.frame > 1 && enemy.frame < enemy.frames.length - 4) {
                                    enemy.velX = enemy.facing == 0 ? 6 : -6;
                                } else {
                                    enemy.velX = 0;
                                }
                                resolveHit(enemy, 2, 3, 1, false, (byte) 3, (short) 25);
                                break;
                            case 3:
                                if (enemy.frame == enemy.frames.length - 2) {
                                    this.spawnProjectile(26, enemy.posX + enemy.boxX(2) + enemy.boxW(2), enemy.posY, enemy.facing, (byte) 2);
                                }
                                break;
                            case 4:
                                resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 30);
                                break;
                            case 5:
                                resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 25);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        // Boss counterattack 10 and ranged animation 11 also hit at melee range.
                        // Animation 11 releases projectile 25 40 px in front at frame 7.
                        if (enemy.type == 4) {
                            resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 30);
                        }
                        if (enemy.type == 5) {
                            resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 25);
                        }
                        break;
                    case 11:
                        resolveHit(enemy, 2, 3, 1, false, (byte) 5, (short) 25);
                        if (enemy.frame == 7) {
                            this.spawnProjectile(25, enemy.facing == 0 ? enemy.posX + 40 : enemy.posX - 40, enemy.posY, enemy.facing, (byte) 2);
                        }
                        break;
                    case 12:
                        // Animation 12 slides the boss backward at 10 px per frame after frame 0.
                        if (enemy.frame > 0) {
                            enemy.velX = enemy.facing == 0 ? -10 : 10;
                        }
                        break;
                    default:
                        break;
                }
                int stateBit = 1 << enemy.subType;
                // Standing or walking enemies (mask 0x3) turn to face the player.
                if ((stateBit & 0x3) != 0) {
                    if (this.player.posX < enemy.posX && enemy.facing == 0 || this.player.posX > enemy.posX && enemy.facing == 1) {
                        enemy.turn(1);
                    }
                }
                // Same collision rule as the player: 0 blocks and clears speed, 1 moves x, 2 moves
                // y, 3 moves both.
                switch (this.tileMap.collisionFlags(enemy, this.tileMap.tileIndices, this.tileMap.tileFlags)) {
                    case 0:
                        enemy.velX = 0;
                        enemy.velY = 0;
                        break;
                    case 1:
                        enemy.move(enemy.velX, 0);
                        break;
                    case 2:
                        enemy.move(0, enemy.velY);
                        break;
                    case 3:
                        enemy.move(enemy.velX, enemy.velY);
                        break;
                    default:
                        break;
                }
                // ordinary enemies left off screen too long are removed
                if (enemy.type != 4 && enemy.type != 5) {
                    if (enemy.posX >= TileMap.cameraX && enemy.posX <= TileMap.cameraX + TileMap.viewWidth && enemy.posY >= TileMap.cameraY && enemy.posY <= TileMap.cameraY + TileMap.viewHeight) {
                        enemy.stats[2] = 0;
                    } else if (enemy.stats[2]++ >= 100 && enemy.subType != 8) {
                        this.spriteGroups.remove(5, enemy);
                    }
                }
            }
        }

        // With fewer than 3 enemies left and spawn budget remaining, one more enters from a random
        // side. Types depend on the stage. At zero the budget is held at -1 until allowNextWave
        // grants a new wave.
        if (this.spriteGroups.groups[5].length < 3) {
            // No budget left: it is held at -1 until allowNextWave or a script step sets a new
            // one.
            if (this.spawnCooldown <= 0) {
                this.spawnCooldown = -1;
            } else {
                switch (this.level) {
                    case 0:
                        // In the tutorial up to step 10, an extra type 1 may come first. Past half
                        // the map, type 2s come instead of type 1s.
                        if (storyStep <= 10) {
                            spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 1);
                        }
                        if (player.posX > tileMap.mapWidth >> 1) {
                            spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 2, 2);
                            break;
                        }
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 1);
                        break;
                    case 1:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 1);
                        break;
                    case 2:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 2, 3);
                        break;
                    case 3:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 2);
                        break;
                    case 4:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 3);
                        break;
                    case 5:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 2);
                        break;
                    case 6:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, 3);
                        break;
                    case 7:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 2, 3);
                        break;
                    case 8:
                        spawnRandomEnemy(CanvasUtils.randomRange(0, 1), 1, CanvasUtils.randomRange(0, 1) == 0 ? 3 : 2);
                        break;
                    default:
                        break;
                }
            }
            // Outside the tutorial, the camera stops following while one or two enemies remain,
            // and follows again once none do.
            if (level != 0) {
                tileMap.followX = false;
            }
            roundOver = false;
        }

        // An empty field starts the wave-cleared wait and marks the round over for the HUD notice.
        // In the tutorial, the camera follows again only from step 10.
        if (this.spriteGroups.groups[5].length == 0) {//如果没有敌人
            if (this.level == 0 && storyStep >= 10) {
                this.tileMap.followX = true;
            } else if (this.level > 0) {
                this.tileMap.followX = true;
            }
            this.waveCleared = true;
            this.roundOver = true;
        }

        if (this.waveCleared) {
            ++this.waveClearedTimer;
        }
    }

    /**
     * Moves enemy projectiles and tests them against the player. A projectile leaves group 6 once
     * it is more than 40 px beyond either side of the view.
     */
    private final void updateProjectiles() {
        if (tamperGuard7 != SplashCanvas.seedTable[7]) {
            return;
        }
        for (int index = this.spriteGroups.groups[6].length - 1; index >= 0; --index) {
            Sprite2 sprite = this.spriteGroups.groups[6][index];
            sprite.animate(sprite.frame, sprite.flippedX, sprite.flippedY);
            switch (sprite.type) {
                case 25:
                case 26:
                    // Speed grows by 4 px every frame in the facing direction, so shots
                    // accelerate. Type 25 (bit 0x2000000) hits for 20 and type 26 (bit 0x4000000)
                    // for 15.
                    if (sprite.posX > TileMap.cameraX - 40 && sprite.posX < TileMap.cameraX + TileMap.viewWidth + 40) {
                        sprite.velX += sprite.facing == 0 ? 4 : -4;
                        int typeBit = 1 << sprite.type;
                        if ((typeBit & 0x2000000) != 0) {
                            resolveHit(sprite, 2, 3, 1, false, (byte) 2, (short) 20);
                        } else if ((typeBit & 0x4000000) != 0) {
                            resolveHit(sprite, 2, 3, 1, false, (byte) 2, (short) 15);
                        }
                        sprite.advance();
                        sprite.loopFrame();
                        break;
                    }
                    this.spriteGroups.removeAt(6, index);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays the effects in group 9. Most play once and are removed on their last frame. Effects 7
     * and 9 drive the start of the special. Afterwards the ring timer is advanced.
     */
    private final void updateEffects() {
        if (tamperGuard3 != SplashCanvas.seedTable[3]) {
            return;
        }
        for (int index = this.spriteGroups.groups[9].length - 1; index >= 0; --index) {
            Sprite2 sprite = this.spriteGroups.groups[9][index];
            sprite.animate(sprite.frame, sprite.flippedX, sprite.flippedY);
            switch (sprite.type) {
                case 6:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    if (sprite.frame == sprite.frames.length - 1) {
                        this.spriteGroups.removeAt(9, index);
                        break;
                    }
                    sprite.stepFrame();
                    sprite.advance();
                    // Effect 15 stays on the player's position while it plays.
                    if (sprite.type == 15 && player != null) {
                        sprite.setPosition(player.posX, player.posY);
                    }
                    break;
                case 7:
                    // Effect 7 covers the view until its last frame. Then it marks the special as
                    // started and shows the map again.
                    if (sprite.stepFrame()) {
                        this.specialStarted = true;
                        this.spriteGroups.remove(9, sprite);
                        this.tileMap.visible = true;
                        break;
                    }
                    sprite.setPosition(TileMap.cameraX, TileMap.cameraY);
                    break;
                case 9:
                    // Effect 9 loops at the top centre of the view until the special starts. Then
                    // it removes itself and moves the player into animation 10.
                    sprite.loopFrame();
                    if (this.specialStarted) {
                        spriteGroups.remove(9, sprite);
                        moveSprite(player, 10, 0, 0);
                    }
                    sprite.setPosition(TileMap.cameraX + (GameCanvas.screenWidth >> 1), TileMap.cameraY);
                    break;
                default:
                    break;
            }
        }

        // The ring blinks between its colour and white each frame and is turned off after 8
        // updates.
        if (this.guardCircleActive) {
            ++this.guardCircleTimer;
            if (this.guardCircleTimer >= 8) {
                this.guardCircleTimer = 0;
                this.guardCircleActive = false;
                return;
            }
            this.effectColor = this.frameCounter % 2 == 0 ? -14464080 : -1;
        }
    }

    /**
     * Ages pickups in group 2 and gives their effect when the player touches them.
     */
    private final void updatePickups() {
        if (tamperGuard0 != SplashCanvas.seedTable[0]) {
            return;
        }
        for (int index = this.spriteGroups.groups[2].length - 1; index >= 0; --index) {
            Sprite2 item = this.spriteGroups.groups[2][index];
            item.animate(item.frame, item.flippedX, item.flippedY);
            switch (item.type) {
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    if (item != null) {
                        // Each pickup lives 76 updates: the counter reads 75 down to 0 and the
                        // item is removed on the update that reads 0. It blinks from 20 on.
                        if (item.counters[0] <= 20) {
                            item.visible = frameCounter % 2 != 0;
                        }
                        if (item.counters[0]-- <= 0) {
                            this.spriteGroups.remove(2, item);
                            break;
                        }
                        item.loopFrame();
                        // resolveHit applies the item for its type, pickups can overshoot, and
                        // health and gauge are capped here at maxBlood and 100.
                        if (this.resolveHit(item, 1, 3, 1, true, (byte) 0, (short) 0)) {
                            this.spawnHitEffect(15, this.player.posX, this.player.posY, this.player.facing, (byte) 2);
                            this.spriteGroups.remove(2, item);
                            if (this.player.stats[0] >= (short) this.maxBlood) {
                                this.player.stats[0] = (short) this.maxBlood;
                            }
                            if (this.player.stats[1] >= 100) {
                                this.player.stats[1] = 100;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ages afterimages in group 4. Each one turns with the player and is seen only on even timer
     * values on frames where CanvasUtils.counter is not a multiple of 3. A timer of 8 gives nine
     * updates before removal.
     */
    private final void updateTrails() {
        if (tamperGuard3 != SplashCanvas.seedTable[3]) {
            return;
        }
        for (int index = this.spriteGroups.groups[4].length - 1; index >= 0; --index) {
            Sprite2 trail = this.spriteGroups.groups[4][index];
            try {
                if (trail.timer >= 0) {
                    if (this.player.facing != trail.facing) {
                        trail.turn(1);
                    }
                    if (trail.timer % trail.timerPeriod == 0 && CanvasUtils.counter % 3 != 0) {
                        trail.visible = true;
                    } else {
                        trail.visible = false;
                    }
                    --trail.timer;
                } else {
                    this.spriteGroups.removeAt(4, index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the scene in currentSceneId. Play, death and dialogue (scenes 1, 2 and 5) share the
     * stage view and HUD and add their own layer. Scenes 4 and 6 are text screens. The menu and
     * continue prompt are drawn last over any scene.
     */
    public final void paintScene(Graphics graphics) {
        if (tamperGuard7 != SplashCanvas.seedTable[7]) {
            return;
        }
        switch (GameCanvas.currentSceneId) {
            case 1:
            case 2:
            case 5: {
                GameCanvas.fillScreen(graphics, -16777216);
                this.tileMap.drawMap(graphics, this.tileMap.tileIndices);
                if (this.flashTimer > 0) {
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, this.flashColor);
                }
                tileMap.drawSprites(graphics, spriteGroups.groups);
                // During the special's wind-up (player animation 9), the whole HUD is left out,
                // and the target timer does not count down.
                if (player.subType != 9) {
                    Sprite2 shownTarget = this.targetSprite;
                    // targetTimer counts down once per paint, not per update.
                    if (--targetTimer < 0) {
                        targetSprite = null;
                        targetTimer = 0;
                    }
                    if (targetSprite != null) {
                        // enemy portrait and health bar
                        switch (targetSprite.type) {
                            case 1:
                                enemyStatusImages.drawImageRegion(graphics, 2, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 20);
                                break;
                            case 2:
                                enemyStatusImages.drawImageRegion(graphics, 3, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 20);
                                break;
                            case 3:
                                enemyStatusImages.drawImageRegion(graphics, 6, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 20);
                                break;
                            case 4:
                                enemyStatusImages.drawImageRegion(graphics, 4, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 20);
                                break;
                            case 5:
                                enemyStatusImages.drawImageRegion(graphics, 5, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 20);
                                break;
                            default:
                                break;
                        }
                        enemyStatusImages.drawImage(graphics, 0, GameCanvas.offsetX + enemyStatusImages.getImageWidth(2) + enemyStatusImages.getImageWidth(0),
                                GameCanvas.offsetY + (enemyStatusImages.getImageHeight(2) >> 1) - (enemyStatusImages.getImageHeight(0) >> 1));
                        enemyStatusImages.drawImageFrame(graphics, 0, GameCanvas.offsetX + enemyStatusImages.getImageWidth(2) + (enemyStatusImages.getImageWidth(0) << 1) + 80,
                                GameCanvas.offsetY + (enemyStatusImages.getImageHeight(2) >> 1) - (enemyStatusImages.getImageHeight(0) >> 1), 2);
                        // The enemy bar is 80 px at full health. For example, 75 of 150 gives 40
                        // px.
                        int barX = GameCanvas.offsetX + enemyStatusImages.getImageWidth(2) + (enemyStatusImages.getImageWidth(0) << 1);
                        CanvasUtils.tileImage(graphics, enemyStatusImages.images[1], barX, GameCanvas.offsetY + (enemyStatusImages.getImageHeight(2) >> 1) - (enemyStatusImages.getImageHeight(0) >> 1) + 2,
                                shownTarget.stats[0] * 80 / shownTarget.stats[1], enemyStatusImages.getImageHeight(1), 0);
                        // After the target dies, game status image 3 blinks during the last 35 of
                        // its 70 paints.
                        if (targetSprite.stats[0] <= 0 && targetTimer <= 35 && frameCounter % 2 == 0) {
                            gameStatusImages.drawImage(graphics, 3, GameCanvas.offsetX + 6, GameCanvas.offsetY + 5);
                        }
                    }
                    gameStatusImages.drawImageRegion(graphics, 1, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 24);
                    // Kill count, never shown below 0 or above 99.
                    CanvasUtils.drawBitmapString(graphics, deadEnemyNumberImages, '0', 1,
                            String.valueOf(Math.max(killCount, 0) > 99 ? 99 : Math.max(killCount, 0)), GameCanvas.offsetX - 25, GameCanvas.offsetY + 3, GameCanvas.screenWidth, GameCanvas.screenHeight, 24);
                    // The hit counter slides in from the right edge, and max() stops it where the
                    // image just fits on screen.
                    if (comboTimer >= 0) {
                        gameStatusImages.drawImage(graphics, 2, GameCanvas.offsetX + Math.max(comboX, GameCanvas.screenWidth - gameStatusImages.getImageWidth(2)),
                                GameCanvas.offsetY + enemyStatusImages.getImageHeight(2) + (enemyStatusImages.getImageHeight(2) >> 1));
                        CanvasUtils.drawBitmapString(graphics, attNumberImages, '0', 1, String.valueOf(comboCount), GameCanvas.offsetX,
                                GameCanvas.offsetY + enemyStatusImages.getImageHeight(2) + 5 + (enemyStatusImages.getImageHeight(2) >> 1), Math.max(comboX, GameCanvas.screenWidth - gameStatusImages.getImageWidth(2)), GameCanvas.screenHeight,
                                24);
                    }
                    paintHudBars(graphics);
                }
                GameCanvas.paintEffects(graphics);
                // The ring is filled for its first 6 updates, then drawn as an outline whose
                // colour flickers at random.
                if (guardCircleActive) {
                    if (guardCircleTimer < 6) {
                        CanvasUtils.fillEllipse(graphics, effectX, effectY, 30, 30, 0, 360, effectColor);
                    } else {
                        CanvasUtils.drawEllipseOutline(graphics, effectX, effectY, 30, 30, 0, 360, CanvasUtils.randomRange(0, 1) == 0 ? -1 : -14464080);
                    }
                }
                if (GameCanvas.currentSceneId == 5) {
                    // speaker portrait chosen by the first letter of the line
                    switch (talkLines[talkPos - 2].toUpperCase().toCharArray()[0]) {
                        case 'G':
                            talkImages.drawImageRegion(graphics, 3, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight - (talkImages.getImageHeight(2) >> 1), 0, 40);
                            break;
                        case 'H':
                        case 'L':
                        case 'T':
                        case 'Z':
                            talkImages.drawImageRegion(graphics, 4, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight - (talkImages.getImageHeight(2) >> 1), 0, 40);
                            break;
                        case 'M':
                            talkImages.drawImageRegion(graphics, 2, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight - (talkImages.getImageHeight(2) >> 1), 2, 36);
                            break;
                        default:
                            break;
                    }
                    // The dialogue box is three corner-image heights tall at the bottom of the
                    // screen: a filled rectangle, image 0 drawn four times with different anchors,
                    // edges tiled from image 1, then the text, and a prompt that alternates images
                    // 5 and 6 each frame.
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.screenHeight - talkImages.getImageHeight(0) * 3, GameCanvas.screenWidth, talkImages.getImageHeight(0) * 3, -14339760);
                    talkImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY - (talkImages.getImageHeight(0) << 1), GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 36);
                    talkImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 36);
                    talkImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY - (talkImages.getImageHeight(0) << 1), GameCanvas.screenWidth, GameCanvas.screenHeight, 2, 40);
                    talkImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 3, 40);
                    CanvasUtils.tileImage(graphics, talkImages.images[1], GameCanvas.offsetX + talkImages.getImageWidth(0), GameCanvas.offsetY + (GameCanvas.screenHeight - talkImages.getImageHeight(0) * 3),
                            GameCanvas.screenWidth - (talkImages.getImageHeight(0) << 1), talkImages.getImageHeight(1), 0);
                    CanvasUtils.tileImage(graphics, talkImages.images[1], GameCanvas.offsetX + talkImages.getImageWidth(0), GameCanvas.offsetY + (GameCanvas.screenHeight - talkImages.getImageHeight(1)),
                            GameCanvas.screenWidth - (talkImages.getImageHeight(0) << 1), talkImages.getImageHeight(1), 1);
                    CanvasUtils.tileImage(graphics, talkImages.images[1], GameCanvas.offsetX, GameCanvas.offsetY + (GameCanvas.screenHeight - (talkImages.getImageHeight(0) << 1)), talkImages.getImageWidth(1), talkImages.getImageHeight(0), 6);
                    CanvasUtils.tileImage(graphics, talkImages.images[1], GameCanvas.offsetX + (GameCanvas.screenWidth - talkImages.getImageWidth(1) - 1), GameCanvas.offsetY + (GameCanvas.screenHeight - (talkImages.getImageHeight(0) << 1)),
                            talkImages.getImageWidth(1), talkImages.getImageHeight(0), 5);
                    talkText.draw(graphics, GameCanvas.offsetX + talkImages.getImageWidth(0), GameCanvas.offsetY + GameCanvas.screenHeight - talkImages.getImageHeight(0) * 3 + 3 + talkImages.getImageHeight(1));
                    talkImages.drawImageRegion(graphics, frameCounter % 2 == 0 ? 5 : 6, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth - talkImages.getImageWidth(5) - 4,
                            GameCanvas.screenHeight - talkImages.getImageHeight(1), 0, 40);
                }
                // The death layer draws image 10 above the middle and, below it, the image chosen
                // by the countdown once it is 9 or less.
                if (GameCanvas.currentSceneId == 2) {
                    deadImages.drawImageRegion(graphics, 10, GameCanvas.offsetX, GameCanvas.offsetY - (deadImages.getImageHeight(10) << 1), GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
                    if (deadCountdown <= 9) {
                        deadImages.drawImageRegion(graphics, deadCountdown, GameCanvas.offsetX, GameCanvas.offsetY + deadImages.getImageHeight(10), GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
                    }
                }
                // tutorial key hint
                if (level == 0 && GameCanvas.currentSceneId != 5 && frameCounter % 3 != 0 && player.subType != 6 && player.subType != 7 && player.subType != 10
                        && storyStep >= 5 && storyStep <= 7) {
                    // Blinking hint box with a label for the key the current tutorial step waits
                    // for: "1" at step 5, "3" at step 6 and "0" at step 7. It is hidden while the
                    // player is already in animation 6, 7 or 10.
                    CanvasUtils.drawFrame(graphics, GameCanvas.offsetX + (GameCanvas.screenWidth >> 1) - 20 - 2, GameCanvas.offsetY + (GameCanvas.screenHeight >> 1) - 15 - 2, 42, 32, 2, -487424);
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + (GameCanvas.screenWidth >> 1) - 20, GameCanvas.offsetY + (GameCanvas.screenHeight >> 1) - 15, 38, 28, -8698112);
                    CanvasUtils.drawAlignedString(graphics, storyStep == 5 ? "1键" : storyStep == 6 ? "3键" : "0键", -1, -16777216,
                            GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
                }
                break;
            }
            case 4:
                GameCanvas.fillScreen(graphics, -16777216);
                titleImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 17);
                titleText.draw(graphics, GameCanvas.offsetX, GameCanvas.offsetY + titleImages.getImageHeight(0));
                // The line tells the player that key 0 or the centre key skips the text.
                CanvasUtils.drawAlignedString(graphics, "按0或中心键跳过", -65536, -16777216, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight,
                        0, 33);
                break;
            case 6:
                GameCanvas.fillScreen(graphics, -16777216);
                CanvasUtils.drawFrame(graphics, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, flashColors[flashIndex]);
                // The text is moved right by half of the eighth of the screen width taken off its
                // widget, centring it when canvas and screen widths match.
                titleText.draw(graphics, GameCanvas.offsetX + (GameCanvas.screenWidth >> 3 >> 1), GameCanvas.offsetY);
                break;
            default:
                break;
        }
        if (GameCanvas.menuItems != null) {
            GameCanvas.paintMenu(graphics);
        }
        // The prompt reads "press any key to continue", on a black band across the middle.
        if (anyKeyPrompt) {
            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY + (GameCanvas.screenHeight >> 1) - 10, GameCanvas.screenWidth, 20, -16777216);
            CanvasUtils.drawAlignedString(graphics, "按任意键继续", -1, -16777216, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
        }
    }

    /**
     * Draws the bottom HUD strip with the player's bars, money and combo flames. The bars are
     * hidden while a menu is open. It also draws the blinking notice once a round is over.
     */
    private final void paintHudBars(Graphics graphics) {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return;
        }
        CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.screenHeight - playerStatusImages.getImageHeight(0) - hudImages.getImageHeight(0), GameCanvas.screenWidth,
                playerStatusImages.getImageHeight(0) + hudImages.getImageHeight(0), -16777216);
        CanvasUtils.tileImage(graphics, playerStatusImages.images[3], GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.screenHeight - playerStatusImages.getImageHeight(0) - hudImages.getImageHeight(0) - playerStatusImages.getImageHeight(3),
                GameCanvas.screenWidth, playerStatusImages.getImageHeight(3), 0);
        if (GameCanvas.menuItems == null) {
            int barTop = GameCanvas.offsetY + GameCanvas.screenHeight - playerStatusImages.getImageHeight(0) - hudImages.getImageHeight(0);
            // The combo meter is 78 px when full. For example, 50 gives 39 px.
            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + 70, barTop + 27, player.stats[2] * 78 / 100, 3, -3815097);
            playerStatusImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight - hudImages.getImageHeight(0), 0, 36);
            // The health bar is 74 px at maxBlood. For example, 100 of 200 gives 37 px. At 14 px
            // or less it blinks black on even frames.
            CanvasUtils.tileImage(graphics, playerStatusImages.images[1], GameCanvas.offsetX + 70, barTop + 34, player.stats[0] * 74 / maxBlood, playerStatusImages.getImageHeight(1), 0);
            if (player.stats[0] * 74 / maxBlood <= 14 && frameCounter % 2 == 0) {
                CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + 70, barTop + 34, player.stats[0] * 74 / maxBlood, playerStatusImages.getImageHeight(1), -16777216);
            }
            // The gauge bar is 64 px when full. For example, 50 gives 3200 / 100 = 32 px. A full
            // gauge flashes white on even frames.
            CanvasUtils.tileImage(graphics, playerStatusImages.images[2], GameCanvas.offsetX + 70, barTop + 40, (player.stats[1] << 6) / 100, playerStatusImages.getImageHeight(2), 0);
            if (player.stats[1] >= 100 && frameCounter % 2 == 0) {
                CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + 70, barTop + 40, (player.stats[1] << 6) / 100, playerStatusImages.getImageHeight(2), -1);
            }
            gameStatusImages.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth - (gameStatusImages.getImageWidth(0) << 1), GameCanvas.screenHeight, 0, 33);
            CanvasUtils.drawBitmapString(graphics, moneyNumberImages, '0', 1, String.valueOf(Math.max(money, 0)),
                    GameCanvas.offsetX + (gameStatusImages.getImageWidth(0) >> 1), GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 33);
            // Five empty slots every 15 px. The lit flames for each combo level are drawn near
            // them, with the burst frame set by comboBarTimer.
            for (int i = 1; i <= 5; i++) {
                fireImages.drawImage(graphics, 8, GameCanvas.offsetX + 52 + i * 15, GameCanvas.offsetY + GameCanvas.screenHeight - playerStatusImages.getImageHeight(0) + 15);
            }
            for (int i = 1; i <= comboLevel; i++) {
                if (comboBarFull) {
                    fireImages.drawImage(graphics, comboBarFrame, GameCanvas.offsetX + 50 + i * 15, GameCanvas.offsetY + GameCanvas.screenHeight - playerStatusImages.getImageHeight(0) - 2);
                }
                if (comboBarVisible) {
                    fireImages.drawImage(graphics, comboBarTimer, GameCanvas.offsetX + 48 + i * 15, GameCanvas.offsetY + GameCanvas.screenHeight - playerStatusImages.getImageHeight(0) + 8);
                }
            }
        }
        // The round-over notice blinks (hidden one frame in ten) during play once the field is
        // empty. In the tutorial it appears only from step 10.
        if (GameCanvas.currentSceneId == 1 && (level == 0 && storyStep >= 10 || level > 0) && roundOver && frameCounter % 10 != 0) {
            gameStatusImages.drawImageRegion(graphics, 4, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth - (gameStatusImages.getImageWidth(4) >> 1), GameCanvas.screenHeight, 0, 10);
        }
    }

    /**
     * Adds the pause button at the bottom-left corner (anchor 36 is BOTTOM | LEFT). This needs
     * the HUD images to be loaded.
     */
    private final void addPauseButton() {
        if (tamperGuard2 != SplashCanvas.seedTable[2]) {
            return;
        }
        int width = this.hudImages.getImageWidth(0);
        int height = this.hudImages.getImageHeight(0);
        int right = GameCanvas.canvasWidth - 2;
        int bottom = GameCanvas.canvasHeight - 2;
        GameCanvas.addOverlay(new Sprite(Sprite.pauseButton, this.hudImages.images[0]), width, height, 1, 1, right, bottom, 36);
    }
}
