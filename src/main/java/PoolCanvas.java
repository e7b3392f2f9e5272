/*
 * Runs a fixed-step pool game on a full-screen 176x220 canvas. A background thread repaints about
 * every 20 ms, and paint() dispatches on a scene number to the splash, the loading and unloading
 * transitions, the menu view or the game itself. In the game scene each frame calls update(),
 * which advances a turn state machine in tick() or, while a shot runs, steps 16.16 fixed-point
 * ball physics into a 24-slot ring of frames; render() then draws the 3D room and table, the
 * depth-sorted balls, guides and HUD. All state is static and shared. Loading stages 0 to 8 must
 * finish before resetGame and setupRack run, because they fill arrays those stages allocate.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so any second instance would share and reinitialise the same game state.
 */
class PoolCanvas extends Canvas implements Runnable
{
    /**
     * Owning MIDlet; its class serves every resource stream, and exitApp is called on it when
     * scene 7 is reached.
     */
    public static Pool2 midlet;
    /**
     * Set last in the constructor; until then paint returns at once, so a repaint that arrives
     * during construction draws nothing.
     */
    private static boolean initialized;
    /**
     * The run loop continues while this is non-null; stopThread clears it so the loop ends after
     * its current pass, and startThread only spawns a thread when it is null.
     */
    public static Thread gameThread;
    /**
     * Indexed by the low byte of a key code, each entry holding the keyBits bit for that key;
     * unmapped codes give 0.
     */
    private static byte[] keyCodeMap;
    /**
     * Mask of the key currently held: 1 for the 4 key, 2 for 6, 4 for 2, 8 for 8, 16 for 5, 128
     * for star, plus 32 and 64 from two negative codes. Game logic tests 0x50 as fire and 0x20 as
     * menu, and clears the mask after acting so one press acts once.
     */
    public static int keyBits;
    private static Font font;
    /**
     * Four-byte scratch shared by readShorts and readInts, so those two readers must not run at
     * the same time.
     */
    private static byte[] readBuffer;
    public static GameView view;
    /**
     * Raised when the canvas is hidden or shown; update() turns it into the pause menu on the next
     * game frame.
     */
    public static boolean repaintPending;
    public static boolean paused;
    /**
     * Shown in index order 0, 1, 2, each for 2.5 seconds, then released by drawSplash.
     */
    private static Image[] splashImages;
    /**
     * Low 32 bits of the millisecond clock; the int subtraction in drawSplash still gives the
     * elapsed time across a wrap, since intervals are far below 2^31 ms.
     */
    public static int splashStartTime;
    private static int splashIndex;
    /**
     * Counts down from 4 in scenes 1 and 3; once it reaches 0, its negation selects the stage
     * being loaded or prepared, 0 to 12.
     */
    public static int transitionTimer;
    /**
     * 0 splash, 1 unload and return to the menu view, 2 menu view, 3 load into the game, 4 game;
     * the run loop exits the MIDlet on 7.
     */
    public static int scene;
    /**
     * Scene entered when a transition completes its stage 12.
     */
    public static int nextScene;
    /**
     * Single generator shared by AI noise, rack shuffles, break side and first-player choice.
     */
    public static Random random;
    public static SoundPlayer sound;
    /**
     * Played by index: 0 when a shot is struck, 1 when a displayed frame carries the pocket flag,
     * 2 on menu confirmation, 3 when a challenge is cleared.
     */
    private static String[] soundNames = {"hitcue", "pocket", "select", "cheer"};
    private static String[] musicNames = {"music"};
    private static int cueIndex = 2;
    private static int tableIndexStep = 1;
    /**
     * 512-entry sine in 16.16 fixed point, so angles run 0..511 per turn and a cosine is read at
     * index + 128; built by loadSinTable in loading stage 3.
     */
    private static int[] sinTable;
    /**
     * Lookup table for approxAngle: eight 128-entry blocks selected by sign and octant bits, then
     * entries from 1024 for equal magnitudes; built in loading stage 6.
     */
    private static short[] atanTable;
    /**
     * 0 means player 1 is driven by the AI, 1 two humans with a pause at each turn change, 3 a
     * separate scoring branch in updateTurn that does not switch players and hides the player
     * panels.
     */
    public static int gameMode;
    /**
     * 1 selects challenge mode: the rack comes from chalData and success is judged against
     * shotLimits.
     */
    public static int ruleSet;
    /**
     * Rack and rule variant 0, 1 or 2; variant 2 racks nine balls in a diamond and plays them in
     * number order through targetNumber.
     */
    public static int variant;
    /**
     * Turn state read by tick, update, render and drawTableView; each value's behaviour is in the
     * cases of tick and drawTableView.
     */
    private static int state;
    /**
     * Frame countdown reused by several states: the turn-change pause, message display, AI
     * thinking time and end-of-game delays.
     */
    private static int stateTimer;
    /**
     * Shot strength charged in state 6 and divided by 4 at release, so a struck cue ball starts at
     * 2 to 63 units per frame.
     */
    private static int power;
    private static int powerRamp;
    /**
     * State resumed when the pause menu's resume item is chosen.
     */
    private static int returnState;
    /**
     * Player of the previous visit; state 0 compares it with currentPlayer to decide on a
     * turn-change pause.
     */
    private static int lastPlayer;
    public static int currentPlayer;
    private static int menuCursor;
    /**
     * With aimY, the rack position of slot 5 in the nine-ball rack, kept so placeSpotBall can put
     * that ball back.
     */
    private static int aimX;
    private static int aimY;
    /**
     * Index 1 lifts the challenge shot limit; index 2 changes the dialog shown after quitting a
     * game against the AI.
     */
    public static boolean[] unlocked = new boolean[3];
    /**
     * Selects the chalData record and the matching entries of challengeGroups, shotLimits and
     * bestShots.
     */
    public static int challengeIndex;
    private static int delay;
    private static int shotCount;
    /**
     * Scoring shots in the current visit; its largest value per player is kept in stats[10 +
     * player] when the turn passes.
     */
    private static int turnScore;
    /**
     * Twelve counters, two per player: 0..1 shots, 2..3 scoring shots, 4..5 their percentage, 6..7
     * balls pocketed, 8..9 fouls, 10..11 best visit.
     */
    public static int[] stats;
    /**
     * Group, 0 or 1, owned by each player, -1 while the table is open; in challenges ballOwner[0]
     * holds the challenge's group and ballOwner[1] stays -1.
     */
    private static int[] ballOwner = {0, 0};
    /**
     * aimDX and aimDY give the contact point on the cue ball's face in state 4, kept inside a
     * circle of radius 8; the Raw counters are what the keys step.
     */
    private static int aimDX;
    private static int aimDXRaw;
    private static int aimDY;
    private static int spinRaw;
    /**
     * Nonzero (plus or minus 128) selects the curving shot; copied into the cue ball's field 16,
     * which turns its velocity each frame.
     */
    private static int spinX;
    /**
     * Nonzero (64) selects the lifted shot, which gives the cue ball an upward speed of power / 3.
     */
    private static int spinY;
    private static int holdCount;
    public static int accentColor;
    /**
     * Five characters in the form "NN/LL" for the challenge counter; setupRack writes the limit
     * and drawHud the count.
     */
    private static char[] hudText;
    /**
     * Aim in 512ths of a turn; a shot travels along (sin(-a), cos(-a)), so 0 points toward +y.
     */
    private static int cueAngle;
    public static int colorIndex;
    private static int loadFailed;
    /**
     * 0 builds the pause menu; 2 is used after player 0 beats the AI or a challenge is cleared; 1
     * after any other game end or a failed challenge.
     */
    private static int menuKind;
    /**
     * Whole-unit x and y of each ball at the last recorded frame, the base for the packed deltas
     * in recordBuffer.
     */
    private static int[] lastPositions = new int[32];
    /**
     * Shot recording: one absolute frame (x, y per ball, plus the cue ball's z, then a camera
     * word), then per frame one packed delta per ball, the cue ball's z and a camera word. -32640
     * (32896 unsigned) marks a ball off the table and -32639 (32897) the end.
     */
    private static short[] recordBuffer;
    /**
     * Write position while a shot is recorded and read position while it is replayed by
     * applyRecord.
     */
    private static int recordLength;
    /**
     * Frames the replay holds its first frame before it advances.
     */
    private static int recordDelay;
    /**
     * Passed to view.prepareScreen while returning to the menu view; reset to 2 after each such
     * transition.
     */
    private static int dialogKind = 2;
    /**
     * Group the player must clear in each challenge, copied into ballOwner[0].
     */
    private static int[] challengeGroups = 
    {
        0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 
        0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 
        1
    };
    /**
     * Shot allowance per challenge; reaching it fails the challenge unless unlocked[1] is set.
     */
    private static int[] shotLimits = 
    {
        4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 
        6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 
        12
    };
    /**
     * Starts equal to shotLimits and is lowered whenever a challenge is cleared in fewer shots.
     */
    public static int[] bestShots = 
    {
        4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 
        6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 
        12
    };
    /**
     * When set, drawScreen renders room and table into offscreen again; camera changes and
     * visibility changes set it.
     */
    public static boolean dirty;
    /**
     * camAngle is the camera pitch and camYaw its yaw, both in 512ths of a turn; camZ is its
     * distance in 16.16.
     */
    private static int camAngle;
    private static int camYaw;
    private static int camZ;
    /**
     * Index into cameraPresets; 0 to 2 are the views the player can pick, the rest are chosen by
     * play and replay.
     */
    private static int cameraMode;
    /**
     * The player's chosen view, restored at the start of each turn and after replays and hints.
     */
    private static int savedCameraMode;
    /**
     * Last preset loaded by updateCamera; -1 forces a reload on the next frame.
     */
    private static int lastCameraMode;
    /**
     * Frames a pocket camera is held during a shot before updateCamera may switch away.
     */
    private static int flashTimer;
    /**
     * camX and camY form the look point in whole units.
     */
    private static int camX;
    private static int camY;
    /**
     * accelCount grows while a turn key is held and sets the turning speed; pressCount gives the
     * pause after the first step.
     */
    private static int accelCount;
    private static int pressCount;
    /**
     * Heads of 64 depth-bucket lists built by drawBalls; every entry must be -1 between frames, as
     * resetGame sets them and drawBalls restores them.
     */
    private static int[] cellHeads;
    /**
     * Result of the last judged shot, as a checkFoul code; state 1 and drawTableView's state 13
     * read it to choose ball in hand, re-spotting or game end.
     */
    private static int shotResult;
    /**
     * True from racking until something is pocketed or two balls meet at high relative speed;
     * while true, outside challenges, the AI plays the break.
     */
    private static boolean cueBallOk;
    /**
     * Slot of the first ball the cue ball touched in this shot, -1 if none.
     */
    private static int contactBall;
    /**
     * Group the current player must hit first: their ballOwner entry, 255 once their group is
     * cleared, targetNumber in variant 2, or negative on an open table.
     */
    private static int targetBall;
    /**
     * Option flag set from state 29 in variant 2; while 1 the next shot cannot foul through
     * checkFoul's contact tests and does not score.
     */
    private static int placeCueBall;
    /**
     * pendingFlag is set after a foul so the incoming player gets an extra visit; pendingTimer
     * counts judged shots since then.
     */
    private static int pendingFlag;
    private static int pendingTimer;
    /**
     * True until the break shot has been judged.
     */
    private static boolean firstShot;
    /**
     * While set, moveCueBall keeps the cue ball at y <= -100 units and aimCueBall searches a grid
     * near its current y.
     */
    private static boolean placing;
    /**
     * Lowest number still on the table in variant 2, or 255 once numbers 1 to 8 are gone.
     */
    private static int targetNumber;
    private static int pocketedCount;
    /**
     * Groups of the balls pocketed during the current shot, in order, with pocketedCount entries.
     */
    private static int[] pocketedBalls;
    /**
     * Per ball 27 ints: 0..2 position and 3..5 velocity in 16.16 units; 6..8 displacement for the
     * current pass; 9..10 shot direction; 11..13 position before the pass; 14..15 side and forward
     * spin; 16 curve; 17 group; 18..20 screen x, y and size; 21 on table; 22 moving; 23 depth; 24
     * reached a cushion; 25 image index; 26 next ball in its depth bucket.
     */
    private static int[][] balls;
    /**
     * Ring slot being displayed; it trails recordSlot during a shot.
     */
    private static int frameIndex;
    /**
     * Ring slot most recently simulated; -1 right after a shot is struck.
     */
    private static int recordSlot;
    /**
     * 24 ring slots, each holding whole-unit x, y, z for the 16 balls (x = -32768 when off the
     * table) and at index 48 a pocket-sound flag.
     */
    private static short[][] frameBalls;
    private static int[] pathBuffer;
    private static int[] railHits;
    private static int[] tmpVec = 
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0
    };
    private static int[] scratchInts = 
    {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * bestCost to cueDist hold the choice of the last chooseShot: its cost, the squared
     * cue-to-ball path, the squared ball-to-pocket distance, aim angle, ball slot, pocket index
     * (-1 for none) and the pocket position.
     */
    private static int bestCost;
    private static int bestDist;
    private static int cueDist;
    private static int bestAngle;
    private static int bestBall;
    private static int bestPocket;
    private static int pocketX;
    private static int pocketY;
    /**
     * Random bit choosing which end of the rack's third row the AI's break aims at.
     */
    private static int breakSide;
    /**
     * Counts the AI's bad-break decisions; its low two bits pick which option it takes.
     */
    private static int nineBallCount;
    /**
     * AI settings: 0 and 1 the placement grid size, 2 and 3 accuracy at short and long range, 4
     * power jitter, 5 allow banks, 6 allow cushion routes, 7 cost noise range, 8 thinking frames.
     */
    public static int[] aiParams;
    /**
     * 1 while any ball was still moving after the last simulated frame; updateState stops
     * simulating ahead once it is 0.
     */
    private static int recordFlag;
    private static int[] tmpRegion;
    /**
     * Cached rendering of room and table, redrawn only when dirty is set outside 3D aiming.
     */
    private static Image offscreen;
    private static Graphics offscreenGraphics;
    /**
     * Sixteen sprite sheets indexed by a ball's image field: 0 to 8 from the solid set, 9 to 15
     * from the stripe set.
     */
    private static Image[] ballImages;
    /**
     * Four bytes per sprite size, entry (32 - size); bytes 2 and 3 give the sheet offsets used
     * when drawing.
     */
    private static byte[] ballOffsets;
    private static Image shadowImage;
    /**
     * Same layout as ballOffsets for the shadow sprite: width, height and sheet offsets per size.
     */
    private static byte[] shadowData;
    private static byte[] iconData;
    private static byte[] spinData;
    private static byte[] hudData;
    private static Image gsImage;
    private static Image gmImage;
    private static Image spinLabel;
    private static Image powerLabel;
    private static Image cueballImage;
    public static Image mysImage;
    private static Image iconImage;
    private static Image cueImage;
    private static Image nineBallsImage;
    private static Image spinjumpImage;
    private static Image ripImage;
    private static Image hudImage;
    private static Image camImage;
    private static int[] chalData;
    /**
     * Single 3D context, bound to a Graphics around each figure draw and released after.
     */
    private static Graphics3D renderer = new Graphics3D();
    private static byte[] tableMbc;
    private static byte[] bmpBuffer;
    private static Texture ballTexture;
    private static FigureLayout ballLayout;
    private static Texture tableTexture;
    private static Figure tableFigure;
    private static FigureLayout tableLayout;
    private static Effect3D tableEffect;
    private static byte[] roomMbc;
    private static byte[] roomBmp;
    private static Figure roomFigure;
    private static FigureLayout roomLayout;
    private static Effect3D roomEffect;
    /**
     * After drawScreen it holds the table's full transform, which drawBalls reuses to project ball
     * positions.
     */
    private static AffineTrans mainTrans;
    private static AffineTrans tmpTrans;
    private static Vector3D tmpVecIn;
    private static Vector3D tmpVecOut;
    private static AffineTrans rotTrans;
    private static AffineTrans tmpTrans2;
    private static AffineTrans rotTrans2;
    private static AffineTrans camTrans;
    private static AffineTrans projTrans;
    private static Light light1;
    private static Light light2;
    private static int spareA = 0;
    private static int spareB = 0;
    private static short[] cachedA;
    private static short[] cachedB;
    private static int[] menuItems = new int[6];
    private static int menuCount;
    /**
     * Four RGB themes chosen by colorIndex: background fill, cloth and ball texture tint, shadow
     * variant and circle fill.
     */
    private static int[] themeColors = 
    {
        41088, 3174560, 9466016, 12582912
    };
    /**
     * Per variant, the group of each rack slot: 254 for the cue ball, 255 for the ball whose
     * pocketing ends the game, else 0 or 1 or a number; setupRack overwrites slots 2 to 4 and 6 to
     * 9 of the variant 2 row.
     */
    private static int[][] rackGroups = 
    {
        {
            254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 
            1, 0, 1, 0, 1, 0
        }, {
            254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 
            0, 0, 1, 0, 1, 1
        }, {
            254, 1, 6, 7, 4, 255, 3, 2, 8, 5
        }
    };
    /**
     * Per variant, the sprite image index of each rack slot, used by drawBalls.
     */
    private static int[][] rackNumbers = 
    {
        {
            0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 
            1, 3, 1, 3, 1, 3
        }, {
            0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 
            13, 9, 5, 14, 7, 4
        }, {
            0, 1, 6, 7, 4, 9, 3, 2, 8, 5
        }
    };
    private static int[] palette = 
    {
        16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 0xff33, 6684706, 0, 16768273, 
        3386077, 16711680, 6684842, 16742144, 43554, 5570577
    };
    private static int[] ballFlags = 
    {
        0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 
        1, 0, 1, 0, 1, 0
    };
    /**
     * Per camera mode: pitch, yaw (512ths of a turn), look x and y in units, distance in 16.16.
     * Modes 1 to 4 replace x, y and yaw with the cue ball and cueAngle each frame, 7 and 8 follow
     * a shot, and 9 to 14 frame the six pockets.
     */
    private static int[][] cameraPresets = 
    {
        {
            0, 0, 0, 0, 0x6e0000
        }, {
            -92, 0, 0, 0, 0x1e0000
        }, {
            -100, 0, 0, 0, 0x1e0000
        }, {
            -92, 0, 0, 0, 0x1e0000
        }, {
            -100, 0, 0, 0, 0x1e0000
        }, {
            -72, 10, 0, -100, 0x4b0000
        }, {
            -72, 246, 0, 100, 0x4b0000
        }, {
            -60, 10, 0, -100, 0x4b0000
        }, {
            -60, 246, 0, 100, 0x4b0000
        }, {
            -92, 328, -80, 180, 0x1e0000
        }, {
            -92, 392, -80, 0, 0x1e0000
        }, {
            -92, 456, -80, -180, 0x1e0000
        }, {
            -92, 184, 80, 180, 0x1e0000
        }, {
            -92, 120, 80, 0, 0x1e0000
        }, {
            -92, 56, 80, -180, 0x1e0000
        }
    };
    public static int[][] cpuLevels = 
    {
        {
            8, 4, 50, 50, -5, 0, 0, 10000, 25
        }, {
            8, 4, 70, 70, 1, 0, 0, 6000, 5
        }, {
            10, 4, 98, 90, 0, 1, 0, 500, 12
        }, {
            8, 4, 50, 40, -5, 0, 0, 10000, 25
        }, {
            8, 4, 65, 60, -2, 0, 0, 8000, 50
        }, {
            10, 4, 96, 92, 0, 1, 1, 200, 25
        }, {
            8, 4, 55, 55, -2, 0, 0, 8000, 50
        }, {
            8, 4, 70, 65, -2, 1, 0, 4000, 37
        }, {
            10, 4, 100, 100, 0, 1, 1, 100, 12
        }, {
            10, 3, 100, 100, 0, 1, 1, 100, 12
        }
    };
    /**
     * Settings passed to chooseShot for the player's hint: accuracy 100 at any range, banks and
     * cushion routes enabled, cost noise of plus or minus 50.
     */
    private static int[] hintLevel = 
    {
        10, 3, 100, 100, 0, 1, 1, 100, 12
    };
    private static int[][] ballLayoutTable = 
    {
        {
            2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 
            32, 6, -1
        }, {
            2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 
            31, 5, -1
        }, {
            2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 
            30, 6, -1
        }, {
            2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 
            29, 5, -1
        }, {
            2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 
            28, 4, -1
        }, {
            2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 
            27, 5, -1
        }, {
            2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 
            26, 6, -1
        }, {
            1, 7, 23, 11, 0, 10, 25, 5, -1
        }, {
            1, 7, 22, 10, 0, 9, 24, 6, -1
        }, {
            1, 6, 21, 11, 0, 9, 23, 5, -1
        }, {
            1, 6, 20, 10, 0, 9, 22, 5, -1
        }, {
            1, 6, 19, 9, 0, 8, 21, 5, -1
        }, {
            1, 6, 18, 8, 0, 8, 20, 4, -1
        }, {
            1, 5, 17, 9, 0, 7, 19, 5, -1
        }, {
            1, 5, 16, 8, 0, 7, 18, 4, -1
        }, {
            1, 5, 15, 7, 0, 6, 17, 5, -1
        }, {
            1, 4, 14, 8, 0, 5, 16, 6, -1
        }, {
            1, 4, 13, 7, 0, 5, 15, 5, -1
        }, {
            1, 4, 12, 6, 0, 5, 14, 4, -1
        }, {
            1, 4, 11, 5, 0, 5, 13, 3, -1
        }, {
            1, 3, 10, 1, 0, 4, 12, 4, -1
        }, {
            1, 3, 9, 5, 0, 4, 11, 3, -1
        }, {
            1, 3, 8, 4, 0, 4, 10, 2, -1
        }, {
            0, 3, 9, 3, -1
        }, {
            1, 2, 6, 1, 0, 3, 8, 2, -1
        }, {
            0, 2, 7, 3, -1
        }, {
            0, 2, 6, 2, -1
        }, {
            0, 1, 5, 3, -1
        }, {
            0, 1, 4, 2, -1
        }, {
            0, 1, 3, 1, -1
        }, {
            0, 0, 1, 2, -1
        }, {
            -1
        }
    };
    public static byte[][] pocketData = 
    {
        {
            1, 1, 4, 8, 4, 8, -1
        }, {
            2, 2, 4, 8, 4, 8, -1
        }, {
            8, 8, 1, 2, 1, 2, -1
        }
    };
    public static byte[] flagsArray = 
    {
        0, 0, 0
    };
    private static int redrawFlags;
    private static int[] segmentBuffer = new int[32];
    private static int segmentCount;
    private static int[] rotationTable = 
    {
        1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 
        2, 0
    };
    
    
    public PoolCanvas(Pool2 midlet1)
    {
        // Full screen mode is needed because all drawing assumes the 176x220 area.
        setFullScreenMode(true);
        midlet = midlet1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        random = new Random();
        stats = new int[12];
        aiParams = new int[9];
        keyCodeMap = new byte[256];
        readBuffer = new byte[4];
        recordBuffer = new short[2800];
        sound = new SoundPlayer(midlet);
        // Four effects and one music track, in the index order used by sound.play.
        sound.load(soundNames, 4, musicNames, 1);
        view = new GameView(this);
        for(int i = 0; i < 256; i++)
            keyCodeMap[i] = 0;

        keyCodeMap[KEY_NUM2] = 4;
        keyCodeMap[KEY_NUM8] = 8;
        keyCodeMap[KEY_NUM4] = 1;
        keyCodeMap[KEY_NUM6] = 2;
        keyCodeMap[KEY_NUM5] = 16;
        // Stored as byte -128, which reads back as 128 through the mask in keyPressed.
        keyCodeMap[KEY_STAR] = -128;
        // Negative key codes land at 256 plus the code after masking, so entries 253 down to 249
        // serve codes -3 to -7.
        keyCodeMap[253] = 1;
        keyCodeMap[252] = 2;
        keyCodeMap[255] = 4;
        keyCodeMap[254] = 8;
        keyCodeMap[251] = 16;
        keyCodeMap[250] = 64;
        keyCodeMap[249] = 32;
        System.gc();
        try
        {
            splashImages = new Image[3];
            splashImages[2] = Image.createImage("/title.png");
            splashImages[0] = Image.createImage("/iplay.png");
            splashImages[1] = Image.createImage("/ddl.png");
        }
        catch(Exception e) { }
        // Starting the splash here sets its timer to the moment construction finishes.
        setScene(0);
        initialized = true;
    }

    public synchronized void startThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void stopThread()
    {
        gameThread = null;
    }

    /**
     * Returns a new array of exactly length bytes, filled as far as the stream goes with the rest
     * left zero, or null when the resource cannot be opened or read.
     */
    public static byte[] readBytes(String name, int length)
    {
        byte data[];
        try
        {
            InputStream input = midlet.getClass().getResourceAsStream(name);
            data = new byte[length];
            int remaining = length;
            int read;
            // A read may deliver fewer bytes than asked, so this keeps reading until length bytes
            // have arrived or the stream reports end (-1).
            for(int offset = 0; remaining > 0 && (read = input.read(data, offset, remaining)) >= 0; offset += read, remaining -= read) { }
            input.close();
        }
        catch(Exception e)
        {
            data = null;
        }
        return data;
    }

    /**
     * Reads length bytes as length / 2 little-endian signed 16-bit values; any exception,
     * including a missing resource, yields null.
     */
    public static short[] readShorts(String name, int length)
    {
        short values[];
        try
        {
            InputStream input = midlet.getClass().getResourceAsStream(name);
            values = new short[length >> 1];
            for(int index = 0; index < length >> 1; index++)
            {
                int offset = 0;
                int remaining = 2;
                for(;;)
                {
                    int read = input.read(readBuffer, offset, remaining);
                    if(read > 0)
                    {
                        remaining -= read;
                        offset += read;
                    }
                    if(remaining <= 0 || read == -1)
                        break;
                }
                // Low byte first: bytes 0x34, 0x12 give 0x1234; the cast keeps values above 0x7FFF
                // negative.
                values[index] = (short)((readBuffer[0] & 0xff) | ((readBuffer[1] & 0xff) << 8));
            }

            input.close();
        }
        catch(Exception e)
        {
            values = null;
        }
        return values;
    }

    /**
     * Reads length bytes as length / 4 little-endian 32-bit values, or null on any exception.
     */
    private static int[] readInts(String name, int length)
    {
        int values[];
        try
        {
            InputStream input = midlet.getClass().getResourceAsStream(name);
            values = new int[length >> 2];
            for(int index = 0; index < length >> 2; index++)
            {
                int offset = 0;
                int remaining = 4;
                for(;;)
                {
                    int read = input.read(readBuffer, offset, remaining);
                    if(read > 0)
                    {
                        remaining -= read;
                        offset += read;
                    }
                    if(remaining <= 0 || read == -1)
                        break;
                }
                values[index] = (readBuffer[0] & 0xff) | ((readBuffer[1] & 0xff) << 8) | ((readBuffer[2] & 0xff) << 16) | ((readBuffer[3] & 0xff) << 24);
            }

            input.close();
        }
        catch(Exception e)
        {
            values = null;
        }
        return values;
    }

    /**
     * Builds the 512-entry sine from 128 stored quarter-wave samples, 16-bit little-endian, in
     * 16.16 fixed point.
     */
    private static void loadSinTable()
    {
        sinTable = new int[512];
        byte abyte0[] = readBytes("/sintab.bin", 256);
        int i = 0;
        for(int k = 0; k < 2; k++)
        {
            // the table holds a quarter wave; it is read forwards, then backwards
            int l = 2;
            int offset = 0;
            for(int i1 = 0; i1 < 256; i1++)
            {
                int j1;
                if(i1 == 128)
                {
                    // Index 128 of each half is the peak, 65536, which does not fit the stored 16
                    // bits, so it is inserted here and the step reversed to mirror samples 127
                    // down to 1.
                    j1 = 65536;
                    l = -l;
                } else
                {
                    j1 = abyte0[offset + 0] & 0xff | (abyte0[offset + 1] & 0xff) << 8;
                }
                // The second pass negates every value, so sinTable[a + 256] equals -sinTable[a].
                if(k == 1)
                    j1 = -j1;
                sinTable[i] = j1;
                i++;
                offset += l;
            }

        }

        System.gc();
    }

    /**
     * Silences sound and raises both the redraw flag and the pause request, acted on when the game
     * frame next runs.
     */
    public void hideNotify()
    {
        sound.stopAll();
        dirty = true;
        repaintPending = true;
        paused = true;
    }

    /**
     * Restarts the loop if it was stopped and drops any held key so a press from before hiding
     * does not act.
     */
    public void showNotify()
    {
        startThread();
        keyBits = 0;
        dirty = true;
        repaintPending = true;
        if(view != null)
            view.menuTimer = 10;
        paused = false;
    }

    public void keyRepeated(int keyCode)
    {
    }

    /**
     * Any release clears every bit, since only one key is tracked at a time.
     */
    public void keyReleased(int keyCode)
    {
        keyBits = 0;
    }

    /**
     * A new press replaces the mask rather than adding to it.
     */
    public void keyPressed(int keyCode)
    {
        keyBits = keyCodeMap[keyCode & 0xff] & 0xff;
    }

    /**
     * Each pass sleeps 20 ms, then repaints and calls serviceRepaints, which blocks until paint
     * has run, so the game logic inside paint never overlaps itself.
     */
    public void run()
    {
        while(gameThread != null) 
        {
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e) { }
            repaint();
            serviceRepaints();
            // While hidden the key mask is dropped and the pause request kept raised.
            if(!isShown())
            {
                keyBits = 0;
                repaintPending = true;
            }
            if(scene == 7)
            {
                stopThread();
                midlet.exitApp();
            }
        }
    }

    /**
     * In scene 4 paint both advances the game with update() and draws it, so the game runs at the
     * repaint rate.
     */
    public void paint(Graphics g)
    {
        if(!initialized)
            return;
        switch(scene)
        {
        case 0:
            drawSplash(g);
            return;

        case 1:
            drawTransitionOut(g);
            return;

        case 2:
            view.drawMenuView(g, keyBits);
            // The menu view sees the key once; clearing it stops the same press repeating next
            // frame.
            keyBits = 0;
            return;

        case 3:
            drawTransitionIn(g);
            return;

        case 4:
            update();
            render(g);
            return;

        default:
            return;
        }
    }

    /**
     * Clearing keyBits keeps the press that caused the switch from acting in the new scene.
     */
    public static void setScene(int newScene)
    {
        keyBits = 0;
        scene = newScene;
        switch(newScene)
        {
        case 0:
            splashStartTime = (int)System.currentTimeMillis();
            splashIndex = 0;
            break;

        case 1:
        case 3:
            // Gives four plain frames before the first stage runs.
            transitionTimer = 4;
            break;
        }
    }

    /**
     * Fills the screen with the theme colour and lets the view draw loading progress for stage
     * -transitionTimer.
     */
    private static void drawField(Graphics g)
    {
        g.setColor(themeColors[colorIndex]);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        if(view != null)
            view.drawLoading(g, -transitionTimer);
    }

    /**
     * One loading stage runs per frame: as transitionTimer goes 0, -1, ... -12, stage
     * -transitionTimer is loaded, and at 12 the game is reset and nextScene entered. A failed
     * stage unloads everything and sets the timer to 5, so after five more frames loading begins
     * again from stage 0.
     */
    private static void drawTransitionIn(Graphics g)
    {
        drawField(g);
        transitionTimer--;
        if(transitionTimer == 0)
        {
            // The view reset and clearing of the failure flag happen only on the first stage
            // frame.
            view.resetView();
            loadFailed = 0;
        }
        if(transitionTimer <= 0)
        {
            loadAssets(-transitionTimer, true);
            if(loadFailed != 0)
            {
                unloadAssets(true);
                transitionTimer = 5;
            } else
            if(-transitionTimer == 12)
            {
                resetGame();
                setScene(nextScene);
            }
        }
    }

    /**
     * Mirror of drawTransitionIn: game assets are freed on the first stage frame, then the view
     * prepares stages 0 to 12 with dialogKind before nextScene is entered.
     */
    private static void drawTransitionOut(Graphics g)
    {
        drawField(g);
        transitionTimer--;
        if(transitionTimer == 0)
        {
            try
            {
                unloadAssets(true);
            }
            catch(Exception e) { }
            loadFailed = 0;
        }
        if(transitionTimer <= 0)
        {
            view.prepareScreen(-transitionTimer, dialogKind);
            if(loadFailed != 0)
            {
                view.resetView();
                transitionTimer = 5;
            } else
            if(-transitionTimer == 12)
            {
                // dialogKind returns to 2 for the next transition.
                dialogKind = 2;
                setScene(nextScene);
            }
        }
    }

    private static void drawSplash(Graphics g)
    {
        g.setGrayScale(255);
        g.fillRect(0, 0, 176, 220);
        if(splashIndex < 3)
            g.drawImage(splashImages[splashIndex], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        // Each image is shown for 2.5 seconds; after the third the images are dropped before the
        // menu starts.
        if((int)System.currentTimeMillis() - splashStartTime > 2500)
        {
            splashStartTime = (int)System.currentTimeMillis();
            splashIndex++;
            if(splashIndex >= 3)
            {
                if(splashImages != null)
                {
                    for(int i = 0; i < 3; i++)
                        splashImages[i] = null;

                    splashImages = null;
                    System.gc();
                }
                // All nine view preparation stages run within this single frame, before scene 2
                // begins.
                for(int j = 0; j < 9; j++)
                    view.prepareScreen(j, 2);

                setScene(2);
            }
        }
    }

    /**
     * Fills one 128-entry block of atanTable starting at block base j: the angle starts at i and
     * grows by k wherever the next bit of the increment mask is set.
     */
    private static void fillAtan(short aword0[], int i, int j, int k)
    {
        int l = i;
        int i1 = 16;
        int j1 = 15;
        for(int k1 = 0; k1 < 128; k1++)
        {
            // Angles are kept to 9 bits, 0..511.
            atanTable[k1 + j] = (short)(l & 0x1ff);
            // The mask is read most significant bit first from word 16 onward, so every block
            // walks the same 128-bit pattern and blocks differ only by start and step.
            if((aword0[i1] & 1 << j1) != 0)
                l += k;
            j1--;
            if(j1 < 0)
            {
                j1 = 15;
                i1++;
            }
        }

    }

    /**
     * Returns the direction of (x, y) in 512ths of a turn. The index packs 0x200 for negative x,
     * 0x100 for negative y, 0x80 when |y| < |x|, and the ratio smaller * 128 / larger (0..127).
     * Example: (3, 10) gives index (3 << 7) / 10 = 38; (10, 3) swaps and adds 0x80, giving 166.
     */
    private static int approxAngle(int x, int y)
    {
        int octant = 0;
        if(x < 0)
        {
            octant |= 0x200;
            x = -x;
        }
        if(y < 0)
        {
            octant |= 0x100;
            y = -y;
        }
        short angle;
        if(x == y)
        {
            // Equal magnitudes would give ratio 128, past the end of a block, so entries 1024,
            // 1026, 1028 or 1030 serve them, chosen by the sign bits shifted down by 7; (0, 0)
            // also lands here.
            angle = atanTable[1024 + (octant >> 7)];
        } else
        {
            if(y < x)
            {
                octant |= 0x80;
                int swap = x;
                x = y;
                y = swap;
            }
            if(y == 0)
            {
                angle = atanTable[octant];
            } else
            {
                angle = atanTable[(x << 7) / y + octant];
            }
        }
        return angle;
    }

    /**
     * Newton iteration from the value itself, stopping once the estimate stops falling; returns
     * the floor square root for positive input and 0 for zero or negative input. Example: 50 goes
     * 25, 13, 8, 7, then 7 again, returning 7.
     */
    private static int isqrt(int value)
    {
        if(value <= 0)
            return 0;
        int root = value;
        do
        {
            int previous = root;
            // The addition binds before the shift, so this is (root + value / root) / 2.
            root = root + value / root >> 1;
            if(root < previous && root > 0)
                continue;
            return root;
        } while(true);
    }

    /**
     * The patches header holds a little-endian offset and block size; the index-th block after it
     * is copied into the PNG bytes at that offset before decoding, so one image body yields
     * several images differing only in that byte range.
     */
    private static Image sliceImage(byte png[], byte patches[], int length, int index)
    {
        int offset = patches[0] & 0xff | (patches[1] & 0xff) << 8 | (patches[2] & 0xff) << 16 | (patches[3] & 0xff) << 24;
        int size = patches[4] & 0xff | (patches[5] & 0xff) << 8 | (patches[6] & 0xff) << 16 | (patches[7] & 0xff) << 24;
        // The png buffer is changed in place, so each call replaces the bytes the previous call
        // wrote.
        System.arraycopy(patches, 8 + size * index, png, offset, size);
        return Image.createImage(png, 0, length);
    }

    /**
     * Renders the table figure for a camera at pitch and yaw looking at (x, y); the transform
     * built here stays in mainTrans for drawBalls.
     */
    private static void drawTable3D(Graphics g, int ai[], int pitch, int yaw, int x, int y, int i1)
    {
        // Translates by twice the look point, since figure coordinates use two per table unit;
        // drawBalls doubles ball positions the same way.
        projTrans.set(4096, 0, 0, -x << 1, 0, 4096, 0, y << 1, 0, 0, 4096, 0);
        // camZ >> 13 turns the 16.16 distance into figure units, e.g. 0x1e0000 gives 240.
        camTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, camZ >> 13);
        rotTrans.setIdentity();
        tmpTrans2.setIdentity();
        rotTrans2.setIdentity();
        // 2048 is a half turn in the 4096-per-turn units of AffineTrans.
        rotTrans.rotationX(2048);
        // << 3 converts 512ths of a turn to 4096ths and the mask keeps one turn.
        tmpTrans2.rotationX((pitch << 3) & 0xfff);
        rotTrans2.rotationZ((yaw << 3) & 0xfff);
        mainTrans.mul(tmpTrans2, rotTrans2);
        rotTrans.mul(projTrans, rotTrans);
        tmpTrans2.mul(mainTrans, rotTrans);
        // The product is camTrans * (pitch * yaw) * (projTrans * half turn).
        mainTrans.mul(camTrans, tmpTrans2);
        tableLayout.setAffineTrans(mainTrans);
        renderer.bind(g);
        renderer.renderFigure(tableFigure, 0, 0, tableLayout, tableEffect);
        renderer.flush();
        renderer.release(g);
    }

    /**
     * Same transform chain as drawTable3D, with the model pushed 300 units back and turned a
     * further quarter turn (1024) about Z; it also overwrites mainTrans.
     */
    private static void drawRoom3D(Graphics g, int ai[], int pitch, int yaw, int x, int y, int i1)
    {
        projTrans.set(4096, 0, 0, -x << 1, 0, 4096, 0, y << 1, 0, 0, 4096, -300);
        camTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, camZ >> 13);
        rotTrans.setIdentity();
        tmpTrans2.setIdentity();
        rotTrans2.setIdentity();
        rotTrans.rotationX(2048);
        tmpTrans2.rotationX((pitch << 3) & 0xfff);
        rotTrans2.rotationZ(((yaw << 3) + 1024) & 0xfff);
        mainTrans.mul(tmpTrans2, rotTrans2);
        rotTrans.mul(projTrans, rotTrans);
        tmpTrans2.mul(mainTrans, rotTrans);
        mainTrans.mul(camTrans, tmpTrans2);
        roomLayout.setAffineTrans(mainTrans);
        renderer.bind(g);
        renderer.renderFigure(roomFigure, 0, 0, roomLayout, roomEffect);
        renderer.flush();
        renderer.release(g);
    }

    /**
     * Draws a triangle of one-pixel columns: heights size, size - 2, ... each moved by step in x
     * and one pixel down, so size 5 gives columns of 5, 3 and 1 pixels centred on one another.
     */
    private static void fillWedgeH(Graphics g, int x, int y, int size, int step)
    {
        while(size > 0) 
        {
            g.fillRect(x, y, 1, size);
            x += step;
            y++;
            size -= 2;
        }
    }

    /**
     * Same triangle as fillWedgeH with rows and columns exchanged.
     */
    private static void fillWedgeV(Graphics g, int x, int y, int size, int step)
    {
        while(size > 0) 
        {
            g.fillRect(x, y, size, 1);
            y += step;
            x++;
            size -= 2;
        }
    }

    private static void clearStats()
    {
        for(int i = 0; i < 12; i++)
            stats[i] = 0;

    }

    /**
     * Clears all balls and lays out the rack for the current mode, records it as the displayed
     * frame, and resets every per-turn flag so play starts from a clean break or challenge
     * position.
     */
    private static void setupRack()
    {
        int order[] = {
            0, 0, 0, 0, 0, 0, 0
        };
        for(int i = 0; i < 16; i++)
        {
            for(int i2 = 0; i2 < 27; i2++)
                balls[i][i2] = 0;

        }

        if(ruleSet == 1)
        {
            // chalData[challengeIndex] is the offset of the record: the ball count, then (x + 100,
            // y + 200, kind) triples in whole units.
            int k = chalData[challengeIndex];
            int count = chalData[k];
            k++;
            for(int i1 = 0; i1 < count; i1++)
            {
                // Precedence makes this (value - 100) << 16, a 16.16 position.
                balls[i1][0] = chalData[k + 0] - 100 << 16;
                balls[i1][1] = chalData[k + 1] - 200 << 16;
                // Kinds 0 and 1 become groups 0 and 1; kinds 2 and 3 become 254 (cue ball) and
                // 255.
                if(chalData[k + 2] >= 2)
                    balls[i1][17] = 254 + (chalData[k + 2] - 2);
                else
                    balls[i1][17] = chalData[k + 2];
                // Image index per kind: 0 uses 3, 1 uses 1, 2 uses 0 and 3 uses 8.
                if(chalData[k + 2] == 0)
                    balls[i1][25] = 3;
                if(chalData[k + 2] == 1)
                    balls[i1][25] = 1;
                if(chalData[k + 2] == 2)
                    balls[i1][25] = 0;
                if(chalData[k + 2] == 3)
                    balls[i1][25] = 8;
                balls[i1][21] = 1;
                k += 3;
            }

            ballOwner[0] = challengeGroups[challengeIndex];
            ballOwner[1] = -1;
            hudText[0] = ' ';
            hudText[1] = ' ';
            hudText[2] = '/';
            // '0' is 48, so a limit of 12 produces "  /12"; the count is filled in by drawHud.
            if(shotLimits[challengeIndex] >= 10)
            {
                hudText[3] = (char)((shotLimits[challengeIndex] / 10) + 48);
                hudText[4] = (char)((shotLimits[challengeIndex] % 10) + 48);
            } else
            {
                hudText[3] = (char)((shotLimits[challengeIndex] % 10) + 48);
                hudText[4] = ' ';
            }
            placing = true;
            variant = 0;
        } else
        {
            for(int j = 0; j < 16; j++)
                balls[j][21] = 1;

            // Cue ball at (0, -100) units; -6553600 is -100 << 16.
            balls[0][0] = 0;
            balls[0][1] = -6553600;
            balls[0][17] = 254;
            balls[0][25] = 0;
            int j1 = 1;
            if(variant == 2)
            {
                // shuffle balls 2..8 for the nine-ball diamond
                for(int l = 0; l < 7; l++)
                {
                    boolean flag1 = true;
                    int k3 = 0;
                    while(flag1) 
                    {
                        // Rejection sampling: values from 2 to 8 are drawn until one is unused, so
                        // seven draws fill order with a permutation of 2..8.
                        k3 = (random.nextInt() & 0xff) % 7 + 2;
                        flag1 = false;
                        for(int l5 = 0; l5 < l; l5++)
                            if(k3 == order[l5])
                                flag1 = true;

                    }
                    order[l] = k3;
                }

                // Slots 2 to 4 and 6 to 9 get the shuffled numbers as both group and image; slot
                // 1, the apex, and slot 5, the middle of the third row, keep their table values.
                for(int l1 = 0; l1 < 3; l1++)
                {
                    rackGroups[variant][2 + l1] = order[l1];
                    rackNumbers[variant][2 + l1] = order[l1];
                }

                for(int i2 = 0; i2 < 4; i2++)
                {
                    rackGroups[variant][6 + i2] = order[i2 + 3];
                    rackNumbers[variant][6 + i2] = order[i2 + 3];
                }

                // Row widths 1, 2, 3, 2, 1 form the diamond; x = 13 * column - 6 * width and y =
                // 100 + 13 * row, in units.
                for(int j2 = 0; j2 < 5; j2++)
                {
                    int l3;
                    if(j2 < 3)
                        l3 = j2 + 1;
                    else
                        l3 = 5 - j2;
                    for(int l4 = 0; l4 < l3; l4++)
                    {
                        // Example: row 2 holds three balls at x = -18, -5 and 8, y = 126.
                        balls[j1][0] = ((100 + l4 * 13) - (l3 * 6) - 100) << 16;
                        balls[j1][1] = ((300 + j2 * 13) - 200) << 16;
                        balls[j1][17] = rackGroups[variant][j1];
                        balls[j1][25] = rackNumbers[variant][j1];
                        j1++;
                    }

                }

                // Slots 10 to 15 stay off the table in the nine-ball rack.
                for(int k2 = j1; k2 < 16; k2++)
                    balls[k2][21] = 0;

                aimX = balls[5][0];
                aimY = balls[5][1];
            } else
            {
                // Five rows of 1 to 5 balls fill slots 1 to 15; row 4 lies at y = 152 with x =
                // -24, -11, 2, 15 and 28.
                for(int i3 = 0; i3 < 5; i3++)
                {
                    for(int i4 = 0; i4 < i3 + 1; i4++)
                    {
                        balls[j1][0] = ((100 + i4 * 13) - (i3 * 6) - 100) << 16;
                        balls[j1][1] = ((300 + i3 * 13) - 200) << 16;
                        balls[j1][17] = rackGroups[variant][j1];
                        balls[j1][25] = rackNumbers[variant][j1];
                        j1++;
                    }

                }

            }
            placing = true;
            ballOwner[0] = -1;
            ballOwner[1] = -1;
        }
        // The layout goes into the current ring slot so it shows before any shot; adding 32768
        // before the shift rounds to whole units, and -32768 in x marks an off-table ball.
        for(int k1 = 0; k1 < 16; k1++)
            if(balls[k1][21] == 1)
            {
                frameBalls[recordSlot][k1 * 3 + 0] = (short)((balls[k1][0] + 32768) >> 16);
                frameBalls[recordSlot][k1 * 3 + 1] = (short)((balls[k1][1] + 32768) >> 16);
                frameBalls[recordSlot][k1 * 3 + 2] = (short)((balls[k1][2] + 32768) >> 16);
            } else
            {
                frameBalls[recordSlot][k1 * 3 + 0] = -32768;
            }

        shotResult = 0;
        pendingFlag = 0;
        pendingTimer = 0;
        cueBallOk = true;
        firstShot = true;
        placeCueBall = 0;
        turnScore = 0;
        targetNumber = 1;
        aimDX = 0;
        aimDY = 0;
        aimDXRaw = 0;
        spinRaw = 0;
        spinX = 0;
        spinY = 0;
        menuKind = 0;
        // Chooses which end of the third rack row the AI's break will target.
        breakSide = random.nextInt() >> 9 & 1;
        lastCameraMode = -1;
        cameraMode = 1;
        savedCameraMode = 1;
        cueAngle = 0;
        // Marks the replay buffer empty; setupMenu omits the replay item while this marker is
        // first.
        recordBuffer[0] = -32639;
        shotCount = 1;
        // Drops any pause request raised while loading, so the game does not open on the pause
        // menu.
        repaintPending = false;
    }

    /**
     * Builds the aim path from the cue ball along angle for length units, reflecting off the
     * cushions, into segmentBuffer. Example: from (0, -100) at angle 0 with length 600, the path
     * reaches y = 194 after 294 units, bounces, and ends at (0, -112): three points.
     */
    private static void traceCushionPath(int angle, int length)
    {
        segmentCount = 0;
        int k = balls[0][0];
        int l = balls[0][1];
        // Direction (sin(-a), cos(-a)) in 16.16, the same convention the shot uses.
        int i1 = sinTable[-angle & 0x1ff];
        int j1 = sinTable[(-angle + 128) & 0x1ff];
        int k1 = length;
        segmentBuffer[0] = k;
        segmentBuffer[1] = l;
        int l1 = 2;
        while(k1 > 0) 
        {
            int i2 = k + i1 * k1;
            int j2 = l + j1 * k1;
            boolean flag = false;
            // Side cushions at x = plus or minus 94 units (6160384 = 94 << 16).
            int k2 = 6160384;
            if(i2 > k2 && i1 != 0 && !flag)
            {
                // Whole units to reach the cushion: a 16.16 gap divided by the 16.16 step per
                // unit.
                int j4 = (k - k2) / i1;
                if(j4 < 0)
                    j4 = -j4;
                int l5 = l + j1 * j4;
                // The bounce is kept only if the contact y lies within 200 units of the middle.
                if(l5 > -13107200 && l5 < 13107200)
                {
                    k += i1 * j4;
                    l += j1 * j4;
                    i1 = -i1;
                    k1 -= j4;
                    segmentBuffer[l1 + 0] = k;
                    segmentBuffer[l1 + 1] = l;
                    l1 += 2;
                    flag = true;
                }
            }
            int l2 = -6160384;
            if(i2 < l2 && i1 != 0 && !flag)
            {
                int k4 = (l2 - k) / i1;
                if(k4 < 0)
                    k4 = -k4;
                int i6 = l + j1 * k4;
                if(i6 > -13107200 && i6 < 13107200)
                {
                    k += i1 * k4;
                    l += j1 * k4;
                    i1 = -i1;
                    k1 -= k4;
                    segmentBuffer[l1 + 0] = k;
                    segmentBuffer[l1 + 1] = l;
                    l1 += 2;
                    flag = true;
                }
            }
            // End cushions at y = plus or minus 194 units; a bounce there needs the contact x
            // within 100 units of the middle.
            int i3 = 12713984;
            if(j2 > i3 && j1 != 0 && !flag)
            {
                int l4 = (l - i3) / j1;
                if(l4 < 0)
                    l4 = -l4;
                int j6 = k + i1 * l4;
                if(j6 > -6553600 && j6 < 6553600)
                {
                    k += i1 * l4;
                    l += j1 * l4;
                    j1 = -j1;
                    k1 -= l4;
                    segmentBuffer[l1 + 0] = k;
                    segmentBuffer[l1 + 1] = l;
                    l1 += 2;
                    flag = true;
                }
            }
            int j3 = -12713984;
            if(j2 < j3 && j1 != 0 && !flag)
            {
                int i5 = (j3 - l) / j1;
                if(i5 < 0)
                    i5 = -i5;
                int k6 = k + i1 * i5;
                if(k6 > -6553600 && k6 < 6553600)
                {
                    k += i1 * i5;
                    l += j1 * i5;
                    j1 = -j1;
                    k1 -= i5;
                    segmentBuffer[l1 + 0] = k;
                    segmentBuffer[l1 + 1] = l;
                    l1 += 2;
                    flag = true;
                }
            }
            // No cushion reached within the remaining length, so the end point closes the path.
            if(!flag)
            {
                segmentBuffer[l1 + 0] = i2;
                segmentBuffer[l1 + 1] = j2;
                l1 += 2;
                k1 = 0;
            }
        }
        // Point count for drawBalls; bit 2 of redrawFlags asks it to draw the path once.
        segmentCount = l1 >> 1;
        redrawFlags |= 2;
    }

    /**
     * Fills railHits with the point on each cushion where a ball sent from the cue ball would
     * rebound toward (x, y), using the mirror ratio hit = cue + (target - cue) * dCue / (dCue +
     * dTarget). Returns the count, up to 4. Example: cue at (0, -100), target at (47, 80), right
     * cushion: about (94, 19.5).
     */
    private static int findRailHits(int x, int y)
    {
        int count = 0;
        int k = 6160384;
        int i1 = k - x;
        int k1 = y;
        int i2 = k - balls[0][0];
        int k2 = balls[0][1];
        if(i2 >> 2 != 0)
        {
            // 256 * (1 + dTarget / dCue); dividing 2^24 by it and shifting by 8 gives 256 * dCue /
            // (dCue + dTarget).
            int j4 = ((i1 << 6) / (i2 >> 2)) + 256;
            if(j4 != 0)
            {
                int l4 = (16777216 / j4 >> 8) * ((k1 - k2) >> 8) + k2;
                // Accepted only inside the cushion's length and at least 12 units from its middle,
                // clear of the side pocket.
                if(l4 > -12713984 && l4 < 12713984 && (l4 < -786432 || l4 > 786432))
                {
                    railHits[(count << 1) + 0] = k;
                    railHits[(count << 1) + 1] = l4;
                    count++;
                }
            }
        }
        k = -6160384;
        i1 = x - k;
        k1 = y;
        i2 = balls[0][0] - k;
        k2 = balls[0][1];
        if(i2 >> 2 != 0)
        {
            int k4 = ((i1 << 6) / (i2 >> 2)) + 256;
            if(k4 != 0)
            {
                int i5 = (16777216 / k4 >> 8) * ((k1 - k2) >> 8) + k2;
                if(i5 > -12713984 && i5 < 12713984 && (i5 < -786432 || i5 > 786432))
                {
                    railHits[(count << 1) + 0] = k;
                    railHits[(count << 1) + 1] = i5;
                    count++;
                }
            }
        }
        // For the end cushions the same construction runs with x and y exchanged, with no middle
        // gap excluded.
        k = 12713984;
        k1 = k - y;
        i1 = x;
        int l1 = k - balls[0][1];
        int l2 = balls[0][0];
        if(l1 >> 2 != 0)
        {
            int l4 = ((k1 << 6) / (l1 >> 2)) + 256;
            if(l4 != 0)
            {
                int j5 = (16777216 / l4 >> 8) * ((i1 - l2) >> 8) + l2;
                if(j5 > -6160384 && j5 < 6160384)
                {
                    railHits[(count << 1) + 0] = j5;
                    railHits[(count << 1) + 1] = k;
                    count++;
                }
            }
        }
        k = -12713984;
        k1 = y - k;
        i1 = x;
        l1 = balls[0][1] - k;
        l2 = balls[0][0];
        if(l1 >> 2 != 0)
        {
            int i5 = ((k1 << 6) / (l1 >> 2)) + 256;
            if(i5 != 0)
            {
                int k5 = (16777216 / i5 >> 8) * ((i1 - l2) >> 8) + l2;
                if(k5 > -6160384 && k5 < 6160384)
                {
                    railHits[(count << 1) + 0] = k5;
                    railHits[(count << 1) + 1] = k;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns 1 if any on-table ball other than slot 0 (and other than ball when skipBall) has its
     * centre within 12 units of the segment, from just past its start to 12 units past its end;
     * else 0.
     */
    private static int isLineBlocked(int ball, int x0, int y0, int x1, int y1, boolean skipBall)
    {
        int k1 = x1 - x0 >> 8;
        int l1 = y1 - y0 >> 8;
        // Direction of the segment; its sine and cosine, scaled to 256, turn each ball's offset
        // into along and side parts.
        int i2 = approxAngle(-k1, l1) & 0x1ff;
        int j2 = sinTable[i2 & 0x1ff] >> 8;
        int k2 = sinTable[(i2 + 128) & 0x1ff] >> 8;
        // Segment length in whole units plus 12, the along-track limit.
        int l2 = ((-k1 * j2 + l1 * k2) >> 16) + 12;
        for(int j1 = 1; j1 < 16; j1++)
        {
            if(balls[j1][21] == 0)
                continue;
            if(skipBall && j1 == ball)
                continue;
            int i3 = balls[j1][0] - x0 >> 8;
            int j3 = balls[j1][1] - y0 >> 8;
            // Side and along offsets of the ball centre in whole units, after the 256-scaled
            // products are shifted by 16.
            int k3 = (i3 * k2 + j3 * j2) >> 16;
            int l3 = (-i3 * j2 + j3 * k2) >> 16;
            if(l3 > 0 && l3 < l2 && k3 > -12 && k3 < 12)
                return 1;
        }

        return 0;
    }

    /**
     * Scores potting ball i into the pocket at (j, k), pocket index l, and takes it into the best*
     * fields if it beats bestCost. Cost is 65536 - 65536 * cos(cut angle), plus 48000 for a
     * one-cushion route, plus noise in the range ai[7]; an unreachable shot costs 0x7fffffff and
     * never wins.
     */
    private static void evaluateShot(int ai[], int i, int j, int k, int l)
    {
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int l2 = 0;
        int j4 = 0;
        int i3 = balls[i][0] - balls[0][0];
        int j3 = balls[i][1] - balls[0][1];
        int k3 = j - balls[i][0];
        int l3 = k - balls[i][1];
        // The object ball's own path to the pocket must be clear, ignoring the ball itself.
        int l4 = isLineBlocked(i, balls[i][0], balls[i][1], j, k, true);
        if(l4 == 0)
        {
            i2 = (k3 >> 16) * (k3 >> 16) + (l3 >> 16) * (l3 >> 16);
            // A positive dot product of cue-to-ball and ball-to-pocket means the pocket lies
            // beyond the ball as seen from the cue ball; otherwise no direct cut exists.
            j1 = (i3 >> 10) * (k3 >> 10) + (j3 >> 10) * (l3 >> 10);
            int j5 = isqrt((k3 >> 10) * (k3 >> 10) + (l3 >> 10) * (l3 >> 10));
            // Unit vector from ball to pocket in 16.16: (k3 << 6) divided by the length in 1/64
            // units.
            int l5 = (k3 << 6) / j5;
            int j6 = (l3 << 6) / j5;
            // aiming point: one ball diameter behind the object ball
            int l6 = balls[i][0] - ((l5 * 48) >> 2);
            int j7 = balls[i][1] - ((j6 * 48) >> 2);
            if(j1 > 0)
            {
                // The cue ball's path to the aiming point must be clear, skipping the object ball
                // where the path ends.
                l4 = isLineBlocked(i, balls[0][0], balls[0][1], l6, j7, true);
                if(l4 == 0)
                {
                    l1 = (i3 >> 16) * (i3 >> 16) + (j3 >> 16) * (j3 >> 16);
                    int k5 = isqrt((i3 >> 10) * (i3 >> 10) + (j3 >> 10) * (j3 >> 10));
                    // Now cos(cut) * 65536 from two unit vectors scaled to 256: about 65536 for a
                    // straight shot, giving cost near 0, and about 32768 for a 60 degree cut.
                    j1 = (((i3 << 6) / k5) >> 8) * (l5 >> 8) + (((j3 << 6) / k5) >> 8) * (j6 >> 8);
                    k1 = approxAngle(-((l6 - balls[0][0]) >> 8), (j7 - balls[0][1]) >> 8);
                    j4 = 1;
                }
            }
            // Otherwise, if ai[6] allows, try to reach the aiming point off one cushion.
            if((j1 <= 0 || l4 == 1) && ai[6] != 0)
            {
                int i5 = findRailHits(l6, j7);
                j1 = 0;
                for(int k5 = 0; k5 < i5; k5++)
                {
                    j1 = 0;
                    // Here the object ball is not skipped, so it can itself block the route to the
                    // cushion.
                    int blocked = isLineBlocked(i, balls[0][0], balls[0][1], railHits[k5 * 2 + 0], railHits[k5 * 2 + 1], false);
                    if(blocked == 0)
                    {
                        int k6 = l6 - railHits[k5 * 2 + 0];
                        int i7 = j7 - railHits[k5 * 2 + 1];
                        int k7 = isqrt((k6 >> 10) * (k6 >> 10) + (i7 >> 10) * (i7 >> 10));
                        // The rebound direction must still drive the object ball toward the
                        // pocket.
                        j1 = (((k6 << 6) / k7) >> 8) * (l5 >> 8) + (((i7 << 6) / k7) >> 8) * (j6 >> 8);
                        if(j1 > 0)
                            blocked = isLineBlocked(i, railHits[k5 * 2 + 0], railHits[k5 * 2 + 1], l6, j7, true);
                    }
                    if(j1 > 0 && blocked == 0)
                    {
                        int k6 = railHits[k5 * 2 + 0] - balls[0][0];
                        int i7 = railHits[k5 * 2 + 1] - balls[0][1];
                        k1 = approxAngle(-(k6 >> 8), i7 >> 8) & 0x1ff;
                        // For a cushion route bestDist becomes the squared total path length,
                        // which sets accuracy range and power.
                        int k7 = isqrt((k6 >> 16) * (k6 >> 16) + (i7 >> 16) * (i7 >> 16));
                        int l7 = balls[i][0] - railHits[k5 * 2 + 0];
                        int m7 = balls[i][1] - railHits[k5 * 2 + 1];
                        int i8 = k7 + isqrt((l7 >> 16) * (l7 >> 16) + (m7 >> 16) * (m7 >> 16));
                        l1 = i8 * i8;
                        l2 = 1;
                        j4 = 1;
                        break;
                    }
                }

            }
        }
        int i4;
        if(j4 == 0)
            i4 = 0x7fffffff;
        else
            i4 = 0x10000 - j1 + l2 * 48000 + ((random.nextInt() & 0xffff) % ai[7] - ai[7] / 2);
        // The strict comparison keeps the earlier of two equal-cost candidates.
        if(i4 < bestCost)
        {
            bestCost = i4;
            bestAngle = k1;
            bestBall = i;
            bestPocket = l;
            pocketX = j;
            pocketY = k;
            bestDist = l1;
            cueDist = i2;
        }
    }

    /**
     * Fallback when no pot is in view: aim at the ball's centre, at cost 65536 with pocket -1. It
     * assigns the best* fields without comparing bestCost, so across chooseShot's loop the
     * highest-numbered reachable ball is the one kept.
     */
    private static void evaluateDirectShot(int ball)
    {
        int j = 0;
        int i1 = 0;
        int j1 = (balls[ball][0] - balls[0][0]) >> 8;
        int k1 = (balls[ball][1] - balls[0][1]) >> 8;
        // Squared distance in whole units, from offsets held in 1/256 units.
        int k = (j1 >> 8) * (j1 >> 8) + (k1 >> 8) * (k1 >> 8);
        int l1 = approxAngle(-j1, k1) & 0x1ff;
        int j2 = sinTable[l1 & 0x1ff] >> 8;
        int i2 = sinTable[(l1 + 128) & 0x1ff] >> 8;
        int l2 = (-j1 * j2 + k1 * i2) >> 16;
        for(int j3 = 1; j3 < 16; j3++)
        {
            if(balls[j3][21] == 0 || j3 == ball)
                continue;
            int k3 = (balls[j3][0] - balls[0][0]) >> 8;
            int l3 = (balls[j3][1] - balls[0][1]) >> 8;
            int side = (k3 * i2 + l3 * j2) >> 16;
            int along = (-k3 * j2 + l3 * i2) >> 16;
            // A ball centre within 12 units of the line and between cue ball and target blocks the
            // shot.
            if(along > 0 && along < l2 && side > -12 && side < 12)
            {
                // The retry aims 10 units to the side away from the blocker.
                if(side > 0)
                    j = -10;
                else
                    j = 10;
                i1 = 1;
                break;
            }
        }

        if(i1 == 1)
        {
            // retry aiming slightly to the side of the blocker
            i1 = 0;
            // The target moves 10 units along the side axis (cos, sin), whose 256-scaled parts
            // become 16.16 by << 8.
            int i4 = ((balls[ball][0] + j * (i2 << 8)) - balls[0][0]) >> 8;
            int k4 = ((balls[ball][1] + j * (j2 << 8)) - balls[0][1]) >> 8;
            k = (i4 >> 8) * (i4 >> 8) + (k4 >> 8) * (k4 >> 8);
            l1 = approxAngle(-i4, k4) & 0x1ff;
            int m2 = sinTable[l1 & 0x1ff] >> 8;
            int n2 = sinTable[(l1 + 128) & 0x1ff] >> 8;
            int o2 = (-i4 * m2 + k4 * n2) >> 16;
            for(int k5 = 1; k5 < 16; k5++)
            {
                if(balls[k5][21] == 0 || k5 == ball)
                    continue;
                int k3 = (balls[k5][0] - balls[0][0]) >> 8;
                int l3 = (balls[k5][1] - balls[0][1]) >> 8;
                int l4 = (k3 * n2 + l3 * m2) >> 16;
                int l5 = (-k3 * m2 + l3 * n2) >> 16;
                if(l5 > 0 && l5 < o2 && l4 > -12 && l4 < 12)
                {
                    i1 = 1;
                    break;
                }
            }

        }
        if(i1 == 0)
        {
            bestCost = 0x10000;
            bestAngle = l1;
            bestBall = ball;
            bestPocket = -1;
            bestDist = k;
            cueDist = 0;
        }
    }

    /**
     * Tries each cushion point from findRailHits for reaching the ball off one cushion, using the
     * first with clear cue-to-cushion and cushion-to-ball paths. Like evaluateDirectShot it
     * assigns the best* fields outright, at cost 65536 and pocket -1.
     */
    private static void evaluateBankShot(int ball)
    {
        int j = 0;
        int k = 0;
        // Starts as blocked, so an empty list of cushion points leaves the best* fields untouched.
        int i1 = 1;
        int j1 = findRailHits(balls[ball][0], balls[ball][1]);
        for(int k1 = 0; k1 < j1; k1++)
        {
            i1 = 0;
            int dx = (railHits[k1 * 2 + 0] - balls[0][0]) >> 8;
            int dy = (railHits[k1 * 2 + 1] - balls[0][1]) >> 8;
            int k2 = approxAngle(-dx, dy) & 0x1ff;
            int i2 = sinTable[k2 & 0x1ff] >> 8;
            int j2 = sinTable[(k2 + 128) & 0x1ff] >> 8;
            int k3 = (-dx * i2 + dy * j2) >> 16;
            for(int m = 1; m < 16; m++)
            {
                if(balls[m][21] == 0 || m == ball)
                    continue;
                int l2 = (balls[m][0] - balls[0][0]) >> 8;
                int i3 = (balls[m][1] - balls[0][1]) >> 8;
                int l3 = (l2 * j2 + i3 * i2) >> 16;
                int j3 = (-l2 * i2 + i3 * j2) >> 16;
                if(j3 > 0 && j3 < k3 && l3 > -12 && l3 < 12)
                {
                    i1 = 1;
                    break;
                }
            }

            if(i1 == 0)
            {
                int ex = (balls[ball][0] - railHits[k1 * 2 + 0]) >> 8;
                int ey = (balls[ball][1] - railHits[k1 * 2 + 1]) >> 8;
                int l = approxAngle(-ex, ey) & 0x1ff;
                int m2 = sinTable[l & 0x1ff] >> 8;
                int n2 = sinTable[(l + 128) & 0x1ff] >> 8;
                int i4 = (-ex * m2 + ey * n2) >> 16;
                for(int k4 = 1; k4 < 16; k4++)
                {
                    if(balls[k4][21] == 0 || k4 == ball)
                        continue;
                    int l2 = (balls[k4][0] - railHits[k1 * 2 + 0]) >> 8;
                    int i3 = (balls[k4][1] - railHits[k1 * 2 + 1]) >> 8;
                    int l3 = (l2 * n2 + i3 * m2) >> 16;
                    int j3 = (-l2 * m2 + i3 * n2) >> 16;
                    if(j3 > 0 && j3 < i4 && l3 > -12 && l3 < 12)
                    {
                        i1 = 1;
                        break;
                    }
                }

            }
            if(i1 == 0)
            {
                int l4 = railHits[k1 * 2 + 0] - balls[0][0];
                int i5 = railHits[k1 * 2 + 1] - balls[0][1];
                k = approxAngle(-(l4 >> 8), i5 >> 8) & 0x1ff;
                int j4 = isqrt((l4 >> 16) * (l4 >> 16) + (i5 >> 16) * (i5 >> 16));
                int m4 = balls[ball][0] - railHits[k1 * 2 + 0];
                int m5 = balls[ball][1] - railHits[k1 * 2 + 1];
                int l5 = j4 + isqrt((m4 >> 16) * (m4 >> 16) + (m5 >> 16) * (m5 >> 16));
                // bestDist here is the squared length of the path via the cushion.
                j = l5 * l5;
                break;
            }
        }
        if(i1 == 0)
        {
            bestCost = 0x10000;
            bestAngle = k;
            bestBall = ball;
            bestPocket = -1;
            bestDist = j;
            cueDist = 0;
        }
    }

    /**
     * Break shot: aims at slot 1 in variant 2, otherwise at slot 4 or 6 by breakSide, the ends of
     * the third rack row. Its cost is never above 0 and chooseShot resets bestCost to 0x7fffffff
     * just before, so the break target is always taken.
     */
    private static void evaluateCornerShot()
    {
        int i;
        if(variant != 0 && variant != 1)
            i = 1;
        else
        if(breakSide != 0)
            i = 4;
        else
            i = 6;
        int k = balls[i][0] - balls[0][0];
        int i1 = balls[i][1] - balls[0][1];
        int j = (k >> 16) * (k >> 16) + (i1 >> 16) * (i1 >> 16);
        int k1;
        // For slot 4 the cost is minus the horizontal gap when the cue ball is on or left of the
        // ball (30 units left gives -(30 << 16)), otherwise 0; slots 1 and 6 mirror this to the
        // right.
        if(i == 4)
        {
            if(balls[0][0] <= balls[i][0])
                k1 = -k;
            else
                k1 = 0;
        } else
        if(balls[0][0] >= balls[i][0])
            k1 = -(-k);
        else
            k1 = 0;
        int l1 = approxAngle(-(k >> 8), i1 >> 8) & 0x1ff;
        if(k1 < bestCost)
        {
            bestCost = k1;
            bestAngle = l1;
            bestBall = i;
            bestPocket = -1;
            bestDist = j;
            cueDist = 0;
        }
    }

    /**
     * Fills the best* fields for the AI or the hint using the settings in level and returns the
     * chosen ball slot, or -1. Outside challenges, while the break is still on, only the break
     * target is considered; otherwise pots are tried first, then direct hits, then banks if
     * level[5] is set.
     */
    private static int chooseShot(int level[])
    {
        bestCost = 0x7fffffff;
        bestBall = -1;
        if(ruleSet != 1 && cueBallOk)
        {
            evaluateCornerShot();
        } else
        {
            int target = targetBall;
            for(int ball = 1; ball < 16; ball++)
            {
                // Candidates are on the table and either any group but 255 when target is
                // negative, or exactly the target group.
                if(balls[ball][21] != 0 && ((target < 0 && balls[ball][17] != 255) || balls[ball][17] == target))
                {
                    // The six pockets: x = plus or minus 100 and y = -200, 0 or 200 units.
                    evaluateShot(level, ball, -6553600, -13107200, 0);
                    evaluateShot(level, ball, -6553600, 0, 1);
                    evaluateShot(level, ball, -6553600, 13107200, 2);
                    evaluateShot(level, ball, 6553600, -13107200, 3);
                    evaluateShot(level, ball, 6553600, 0, 4);
                    evaluateShot(level, ball, 6553600, 13107200, 5);
                }
            }

            if(bestBall < 0)
            {
                for(int ball = 1; ball < 16; ball++)
                    if(balls[ball][21] != 0 && ((target < 0 && balls[ball][17] != 255) || balls[ball][17] == target))
                        evaluateDirectShot(ball);

            }
            if(level[5] != 0 && bestBall < 0)
            {
                for(int ball = 1; ball < 16; ball++)
                    if(balls[ball][21] != 0 && ((target < 0 && balls[ball][17] != 255) || balls[ball][17] == target))
                        evaluateBankShot(ball);

            }
            int accuracy;
            // Paths with a squared length above 40000 (200 units) use the long-range accuracy
            // level[3].
            if(bestDist > 40000)
                accuracy = level[3];
            else
                accuracy = level[2];
            // Roll 0 to 99; above the accuracy the angle moves by 4 when within 10 of it, else by
            // 8, in 512ths of a turn. Accuracy 70 with roll 75 misses by 4, with roll 90 by 8;
            // accuracy 100 never misses.
            int roll = (random.nextInt() & 0xffff) % 100;
            if(roll > accuracy)
            {
                int miss;
                if(roll < accuracy + 10)
                    miss = 4;
                else
                    miss = 8;
                if((random.nextInt() & 1) != 0)
                    bestAngle = bestAngle - miss & 0x1ff;
                else
                    bestAngle = bestAngle + miss & 0x1ff;
            }
            // With no candidate at all the fields get neutral defaults and the ball slot stays -1.
            if(bestBall < 0)
            {
                bestCost = 0x10000;
                bestBall = -1;
                bestPocket = -1;
                bestDist = 200;
                cueDist = 0;
            }
        }
        return bestBall;
    }

    /**
     * Places the cue ball for the AI with ball in hand. On the break it picks x = plus or minus 42
     * at y = -100. Otherwise it tries a grid of free spots, runs chooseShot at each and keeps the
     * lowest cost; the shot itself is chosen again from the final spot in state 7.
     */
    private static void aimCueBall()
    {
        int i;
        int k1;
        if(cueBallOk)
        {
            // Precedence makes this ((r * 84) - 42) << 16, so x is -42 or 42 units.
            i = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
            k1 = -6553600;
        } else
        {
            int i1 = 0x7fffffff;
            int cols;
            int rows;
            int offsetX;
            int offsetY;
            if(placing)
            {
                cols = aiParams[0] + 1;
                rows = aiParams[1];
                offsetX = 0;
                i = 0;
                k1 = offsetY = balls[0][1] + (12 + 12 * (random.nextInt() & 0xf) >> 3);
            } else
            {
                cols = 4;
                rows = 12;
                offsetX = 0;
                i = 0;
                offsetY = 0;
                k1 = 0;
            }
            for(int i5 = 0; i5 < rows; i5++)
            {
                for(int j5 = 0; j5 < cols; j5++)
                {
                    int k3;
                    int l3;
                    if(placing)
                    {
                        // Columns span x = -76 to 76 units: 152 * column / aiParams[0] - 76; with
                        // aiParams[0] = 8 that is -76, -57, ... 76.
                        k3 = offsetX + ((152 * j5) / aiParams[0] - 100 + 24 << 16);
                        // Rows lie 12 units apart, centred on offsetY.
                        l3 = offsetY + (12 * i5 - 12 * (aiParams[1] >> 1) << 16);
                    } else
                    {
                        // Whole-table grid of 4 by 12: x = -88, -44, 0, 44 and y from -188 in
                        // steps of about 31 units.
                        k3 = offsetX + ((176 * j5) / cols - 100 + 12 << 16);
                        l3 = offsetY + ((376 * i5) / rows - 200 + 12 << 16);
                    }
                    // Only free spots are tried, and the cue ball is moved to each so chooseShot
                    // measures from it.
                    if(checkBallCollision(0, k3, l3) == 0)
                    {
                        balls[0][0] = k3;
                        balls[0][1] = l3;
                        chooseShot(aiParams);
                        if(bestCost < i1)
                        {
                            i1 = bestCost;
                            i = k3;
                            k1 = l3;
                        }
                    }
                }

            }

        }
        // If no spot was free the cue ball goes to (0, offsetY) or (0, 0); state 11 then passes
        // the result through moveCueBall.
        balls[0][0] = i;
        balls[0][1] = k1;
    }

    /**
     * Clamps a proposed cue-ball position to the allowed area and moves the ball there only if
     * checkBallCollision reports it free; returns whether it moved.
     */
    private static boolean moveCueBall(int x, int y)
    {
        // y is kept within the end cushions at plus or minus 194 units, or at most -100 while
        // placing.
        if(y < -12713984)
            y = -12713984;
        if(placing)
        {
            if(y > -6553600)
                y = -6553600;
        } else
        if(y > 12713984)
            y = 12713984;
        if(variant == 0)
        {
            // keep the cue ball inside the break semicircle
            int j1 = x >> 16;
            int k1 = (y >> 16) - -100;
            int l1 = j1 * j1 + k1 * k1;
            // Points outside radius 42 (1764 = 42 squared) are pulled onto the circle; (30, -140)
            // becomes (25, -133), with integer division truncating.
            if(l1 > 1764)
            {
                int i1 = isqrt(l1);
                x = (j1 * 42 / i1) << 16;
                y = ((k1 * 42 / i1) << 16) - 6553600;
            }
        } else
        {
            // Other variants only keep x inside the side cushions.
            if(x < -6160384)
                x = -6160384;
            if(x > 6160384)
                x = 6160384;
        }
        if(checkBallCollision(0, x, y) == 0)
        {
            balls[0][0] = x;
            balls[0][1] = y;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns 0 if a ball of the given slot may stand at (x, y), 1 inside a corner pocket area, 2
     * when overlapping another on-table ball.
     */
    private static int checkBallCollision(int ball, int x, int y)
    {
        // Corner pocket area: |y| > 188 and |x| > 88 units.
        if(y < -12320768 && (x < -5767168 || x > 5767168))
            return 1;
        if(y > 12320768 && (x < -5767168 || x > 5767168))
            return 1;
        for(int other = 0; other < 16; other++)
        {
            if(other == ball || balls[other][21] == 0)
                continue;
            // Deltas in 1/64 units; 589824 is 768 squared, so centres closer than 12 units, one
            // ball diameter, overlap.
            int dx = (x - balls[other][0]) >> 10;
            int dy = (y - balls[other][1]) >> 10;
            if(dx * dx + dy * dy < 589824)
                return 2;
        }

        return 0;
    }

    /**
     * Puts the cue ball back on the table from (0, -100): probes sideways steps and, after 188
     * probes, moves 12 units further back, until the spot is free; the result also goes into the
     * displayed ring slot.
     */
    private static void findCueBallSpot()
    {
        int x = 0;
        int y = -6553600;
        int l2 = 2;
        while(checkBallCollision(0, x, y) != 0) 
        {
            if((l2 & 1) != 0)
                x -= (l2 >> 1) << 16;
            else
                x += (l2 >> 1) << 16;
            l2++;
            if(l2 == 188)
            {
                y -= 786432;
                l2 = 0;
            }
            moveCueBall(x, y);
        }
        balls[0][0] = x;
        balls[0][1] = y;
        balls[0][2] = 0;
        balls[0][21] = 1;
        frameBalls[frameIndex][0] = (short)((balls[0][0] + 32768) >> 16);
        frameBalls[frameIndex][1] = (short)((balls[0][1] + 32768) >> 16);
        frameBalls[frameIndex][2] = (short)((balls[0][2] + 32768) >> 16);
        // Clears the displayed slot's pocket flag so no pocket sound follows the respot.
        frameBalls[frameIndex][48] = 0;
    }

    /**
     * Respots slot 5 at its rack position, trying y offsets 0, -1, +1, -2, +2 ... units until no
     * ball overlaps, clamped to the end cushions; clearing fields 0 to 16 leaves it at rest with
     * no spin.
     */
    private static void placeSpotBall()
    {
        int i = aimX;
        int j = aimY;
        int k = 0;
        while(checkBallCollision(5, i, j) == 2) 
        {
            k++;
            if((k & 1) == 0)
                j = aimY - ((k >> 1) << 16);
            else
                j = aimY + ((k >> 1) << 16);
            if(j < -12713984)
                j = -12713984;
            if(j > 12713984)
                j = 12713984;
        }
        for(int l = 0; l < 17; l++)
            balls[5][l] = 0;

        balls[5][0] = i;
        balls[5][1] = j;
        balls[5][21] = 1;
        frameBalls[frameIndex][15] = (short)((balls[5][0] + 32768) >> 16);
        frameBalls[frameIndex][16] = (short)((balls[5][1] + 32768) >> 16);
        frameBalls[frameIndex][17] = (short)((balls[5][2] + 32768) >> 16);
        frameBalls[frameIndex][48] = 0;
    }

    /**
     * Judges the shot just played: 0 legal, 1 nothing touched, 2 wrong first contact or no
     * cushion, 3 an opponent's ball pocketed, 4 cue ball pocketed, 5 group 255 pocketed illegally,
     * 6 group 255 pocketed legally.
     */
    private static int checkFoul()
    {
        int i = 0;
        boolean flag = false;
        if(contactBall < 0)
            i = 1;
        else
        if(variant != 0 && variant != 1)
        {
            if(balls[contactBall][17] != targetBall)
                i = 2;
        } else
        if(ballOwner[0] >= 0 && balls[contactBall][17] != targetBall)
            i = 2;
        else
        if(ballOwner[0] < 0 && balls[contactBall][17] == 255 && targetBall != 255)
            i = 2;
        // Variants 1 and 2: a legal contact with nothing pocketed still needs some ball to have
        // reached a cushion, else 2.
        if(variant != 0)
        {
            if(i == 0 && pocketedCount == 0)
            {
                int j = 0;
                for(int l = 0; l < 16; l++)
                    if(balls[l][24] != 0)
                        j++;

                if(j == 0)
                    i = 2;
            }
            // The shot taken under the option flag cannot foul by contact or cushion.
            if(placeCueBall == 1)
                i = 0;
        }
        for(int k = 0; k < pocketedCount; k++)
        {
            // In variants 0 and 1 once groups exist, pocketing a group 0 or 1 ball other than the
            // target gives 3, unless a 4 is already set.
            if(i < 4 && variant != 2 && ballOwner[0] >= 0 && pocketedBalls[k] < 2 && pocketedBalls[k] != targetBall)
                i = 3;
            // Pocketing the cue ball gives 4, overriding 2 or 3.
            if(pocketedBalls[k] == 254)
                i = 4;
            if(pocketedBalls[k] == 255)
                flag = true;
        }

        // After a foul, the first judged shot forgives 2 and 3; pendingTimer counts calls so only
        // that first shot is forgiven.
        if(pendingFlag != 0)
        {
            if(pendingTimer == 0 && (i == 2 || i == 3))
                i = 0;
            pendingTimer++;
        }
        // Group 255 pocketed gives 6 when the shot was otherwise legal and 255 was the target (or
        // variant 2 without the option flag), else 5.
        if(flag)
            if(i == 0 && (targetBall == 255 || (variant == 2 && placeCueBall == 0)))
                i = 6;
            else
                i = 5;
        return i;
    }

    /**
     * Judges a finished shot, once the display reaches the last simulated frame, and picks the
     * next state: scoring only in gameMode 3, the challenge check in challenges, otherwise fouls,
     * turn passing, group assignment and the variant 2 options.
     */
    private static void updateTurn()
    {
        if(gameMode == 3)
        {
            int i = 0;
            for(int k = 0; k < pocketedCount; k++)
                if((ballOwner[0] >= 0 && pocketedBalls[k] == targetBall) || (ballOwner[0] < 0 && pocketedBalls[k] < 254))
                    i++;

            // A potting shot counts as scoring only in variant 0 or when the option flag is clear.
            if(i != 0 && (variant == 0 || (variant != 0 && placeCueBall == 0)))
            {
                turnScore++;
                stats[2 + currentPlayer]++;
                stats[6 + currentPlayer] += i;
            }
            // Advances targetNumber past every number already off the table; with 1 and 2 gone and
            // 3 present, 1 becomes 3. Past 8 it becomes 255.
            if(variant == 2 && targetNumber < 255)
            {
                boolean flag1;
                do
                {
                    flag1 = true;
                    for(int l1 = 1; l1 < 16; l1++)
                        if(balls[l1][17] == targetNumber && balls[l1][21] == 0)
                        {
                            targetNumber++;
                            flag1 = false;
                        }

                } while(targetNumber < 9 && !flag1);
                if(targetNumber >= 9)
                    targetNumber = 255;
            }
            int j = 0;
            for(int i2 = 0; i2 < pocketedCount; i2++)
            {
                // 4 for the cue ball, 5 for group 255; 5 wins.
                if(j < 5 && pocketedBalls[i2] == 254)
                    j = 4;
                if(pocketedBalls[i2] == 255)
                    j = 5;
            }

            if(variant == 2 || variant == 1)
            {
                if(placing)
                    placing = false;
                if(j == 5 && targetBall == 255)
                    j = 6;
            }
            if(j != 0)
            {
                shotResult = j;
                pendingFlag = 0;
                pendingTimer = 0;
                stateTimer = 50;
                if(variant == 2 || variant == 1)
                {
                    firstShot = false;
                    placeCueBall = 0;
                }
                // Cue ball pocketed: respot it and give ball in hand through state 11.
                if(j == 4)
                {
                    findCueBallSpot();
                    cameraMode = 0;
                    state = 11;
                    stateTimer = 25;
                } else
                {
                    if(variant == 2 && j == 5)
                        state = 13;
                    else
                        state = 15;
                    stateTimer = 50;
                }
            } else
            {
                state = 0;
            }
        } else
        if(ruleSet == 1)
        {
            int i1 = checkFoul();
            // Pocketing group 255 legally does not fail a challenge.
            if(i1 == 6)
                i1 = 0;
            if(i1 != 0)
            {
                menuKind = 1;
                stateTimer = 50;
                state = 22;
            } else
            {
                int l = 0;
                // Counts balls the player still needs: on the table, not the cue ball, and any
                // ball on an open table, the player's group, or group 255.
                for(int j2 = 1; j2 < 16; j2++)
                    if(balls[j2][21] != 0 && balls[j2][17] != 254 && (ballOwner[currentPlayer] < 0 || balls[j2][17] == ballOwner[currentPlayer] || balls[j2][17] == 255))
                        l++;

                if(l == 0)
                {
                    // Cleared: the best shot count may drop, then a 30-frame pause before the
                    // cheer.
                    if(shotCount < bestShots[challengeIndex])
                        bestShots[challengeIndex] = shotCount;
                    delay = 30;
                    menuKind = 2;
                    state = 23;
                } else
                if(shotCount >= shotLimits[challengeIndex] && !unlocked[1])
                {
                    menuKind = 1;
                    stateTimer = 50;
                    state = 22;
                } else
                {
                    state = 0;
                    shotCount++;
                }
            }
        } else
        {
            boolean flag2 = false;
            if(variant == 2 && firstShot && contactBall != 1)
                flag2 = true;
            if(!flag2)
            {
                int i = 0;
                for(int i2 = 0; i2 < pocketedCount; i2++)
                {
                    if(variant != 0 && variant != 1)
                    {
                        if(pocketedBalls[i2] < 254)
                            i++;
                    } else
                    if((ballOwner[0] >= 0 && pocketedBalls[i2] == targetBall) || (ballOwner[0] < 0 && pocketedBalls[i2] < 254))
                        i++;
                }

                if(i != 0)
                {
                    // A potting shot counts as scoring in variant 0 or when the option flag is
                    // clear.
                    if(variant == 0 || placeCueBall == 0)
                    {
                        turnScore++;
                        stats[2 + currentPlayer]++;
                        stats[6 + currentPlayer] += i;
                    }
                } else
                if(firstShot)
                {
                    // a break must drive at least four balls to a cushion
                    int j = 0;
                    for(int i3 = 1; i3 < 16; i3++)
                        if(balls[i3][24] != 0)
                            j++;

                    if(j < 4)
                        flag2 = true;
                }
            }
            int j1;
            // 7 marks a bad break, which has its own handling in state 14.
            if(flag2)
            {
                j1 = 7;
            } else
            {
                j1 = checkFoul();
                if(variant == 0)
                    firstShot = false;
            }
            if(variant == 2 && targetNumber < 255)
            {
                boolean flag3;
                do
                {
                    flag3 = true;
                    for(int j3 = 1; j3 < 16; j3++)
                        if(balls[j3][17] == targetNumber && balls[j3][21] == 0)
                        {
                            targetNumber++;
                            flag3 = false;
                        }

                } while(targetNumber < 9 && !flag3);
                if(targetNumber >= 9)
                    targetNumber = 255;
            }
            // In variants 1 and 2 the placing restriction ends unless the cue ball was pocketed.
            if(variant != 0 && j1 != 4 && placing)
                placing = false;
            if(j1 != 0)
            {
                stats[8 + currentPlayer]++;
                shotResult = j1;
                pendingFlag = 0;
                pendingTimer = 0;
                stateTimer = 50;
                // 6 ends the game (state 15), 7 goes to the bad-break handling, any other foul to
                // the foul message in state 13.
                if(j1 == 6)
                    state = 15;
                else
                if(j1 == 7)
                    state = 14;
                else
                    state = 13;
                if(variant != 0)
                {
                    firstShot = false;
                    placeCueBall = 0;
                }
            } else
            {
                state = 0;
                // With nothing pocketed, or after the option shot, the turn passes; if a foul was
                // just conceded, the player who took over keeps the table for one more shot
                // instead.
                if((variant != 0 && placeCueBall == 1) || pocketedCount == 0)
                {
                    if(pendingFlag == 0)
                    {
                        if(turnScore > stats[10 + currentPlayer])
                            stats[10 + currentPlayer] = turnScore;
                        turnScore = 0;
                        currentPlayer ^= 1;
                    }
                    pendingFlag = 0;
                    pendingTimer = 0;
                } else
                if((variant == 0 && ballOwner[0] < 0) || (variant == 1 && ballOwner[0] < 0 && !firstShot))
                {
                    int k1 = 0;
                    for(int l1 = 0; l1 < pocketedCount; l1++)
                    {
                        if(pocketedBalls[l1] == 0)
                            k1 |= 1;
                        if(pocketedBalls[l1] == 1)
                            k1 |= 2;
                    }

                    // Exactly one group pocketed: the shooter takes it and the opponent the other.
                    if(k1 == 1 || k1 == 2)
                    {
                        ballOwner[currentPlayer] = k1 - 1;
                        ballOwner[currentPlayer ^ 1] = (k1 - 1) ^ 1;
                    } else
                    if(k1 == 3)
                        if(gameMode == 0 && currentPlayer == 1)
                        {
                            // Both groups pocketed by the AI: a random group is chosen and stats[6
                            // + player] recounted to that group's balls only.
                            int j2 = random.nextInt() >> 7 & 1;
                            for(int i3 = 0; i3 < pocketedCount; i3++)
                            {
                                // Example: two group 0 balls and one group 1 ball with choice 0
                                // gives -3 then +2.
                                if(pocketedBalls[i3] < 2)
                                    stats[6 + currentPlayer]--;
                                if(pocketedBalls[i3] == j2)
                                    stats[6 + currentPlayer]++;
                            }

                            ballOwner[currentPlayer] = j2;
                            ballOwner[currentPlayer ^ 1] = j2 ^ 1;
                            state = 0;
                        } else
                        {
                            // Both groups pocketed by a human: the choice is made in state 27.
                            menuCursor = 0;
                            state = 27;
                            cameraMode = 0;
                        }
                }
                if(variant == 2)
                    if(firstShot)
                    {
                        // After the variant 2 break the shooter chooses in state 29, unless it is
                        // the AI.
                        if(gameMode != 0 || currentPlayer != 1)
                        {
                            menuCursor = 0;
                            state = 29;
                            cameraMode = 0;
                        }
                    } else
                    if(placeCueBall == 1)
                    {
                        // After the option shot the AI keeps the table only if it finds a shot;
                        // otherwise it passes with the state 31 message.
                        if(gameMode == 0 && currentPlayer == 1)
                        {
                            targetBall = targetNumber;
                            chooseShot(aiParams);
                            if(bestBall < 0)
                            {
                                stateTimer = 50;
                                lastPlayer = currentPlayer;
                                currentPlayer ^= 1;
                                menuCursor = 0;
                                state = 31;
                            }
                        } else
                        {
                            menuCursor = 0;
                            state = 30;
                            cameraMode = 0;
                        }
                    }
                if(variant != 0)
                {
                    firstShot = false;
                    placeCueBall = 0;
                }
            }
        }
    }

    /**
     * Simulates shot frames into the ring: moves balls in four quarter passes per frame, rewinds
     * to the earliest cushion or ball contact and responds, then applies friction, records
     * positions and camera, and writes the ring slot. Pockets are detected on the way.
     */
    private static void updateState()
    {
        // The first call of a shot stores the absolute starting frame and sets the delta base.
        if(recordLength == 0)
        {
            int j = 0;
            for(int l = 0; l < 16; l++)
            {
                int ai7[] = balls[l];
                lastPositions[(l << 1) + 0] = ai7[0] >> 16;
                lastPositions[(l << 1) + 1] = ai7[1] >> 16;
                if(ai7[21] != 0)
                    recordBuffer[j + 0] = (short)(ai7[0] >> 16);
                else
                    recordBuffer[j + 0] = -32640;
                recordBuffer[j + 1] = (short)(ai7[1] >> 16);
                j += 2;
                if(l == 0)
                {
                    recordBuffer[j] = (short)(ai7[2] >> 16);
                    j++;
                }
            }

            recordBuffer[j] = (short)cameraMode;
            j++;
            recordLength = j;
            recordBuffer[recordLength + 0] = -32639;
        }
        int frames;
        // Right after the strike recordSlot is -1, so 21 frames are simulated at once; the display
        // then trails by about 20 slots, fewer than the ring's 24, and each later call adds one
        // frame.
        if(recordSlot < 0)
            frames = 20;
        else
            frames = 0;
        for(; frames >= 0; frames--)
        {
            recordSlot++;
            if(recordSlot == 24)
                recordSlot = 0;
            // Each new slot starts without a pocket flag.
            frameBalls[recordSlot][48] = 0;
            int subSteps = 0;
            // Four quarter-frame passes; each starts with a full step (65536) and repeats on the
            // remainder after every contact until less than 256 is left.
            for(int k3 = 3; k3 >= 0; k3--)
            {
                int step = 0x10000;
                while(step > 256)
                {
                    for(int k = 0; k < 16; k++)
                    {
                        int ai13[] = balls[k];
                        if(ai13[21] == 0)
                            continue;
                        // Displacement for this pass: velocity * step / 65536 / 4.
                        ai13[6] = ((ai13[3] >> 8) * (step >> 8)) >> 2;
                        ai13[7] = ((ai13[4] >> 8) * (step >> 8)) >> 2;
                        ai13[8] = ((ai13[5] >> 8) * (step >> 8)) >> 2;
                        // The pre-pass position is kept so rewinds can measure what has been
                        // applied.
                        ai13[11] = ai13[0];
                        ai13[12] = ai13[1];
                        ai13[13] = ai13[2];
                        if(ai13[22] != 0)
                        {
                            ai13[0] += ai13[6];
                            ai13[1] += ai13[7];
                            ai13[2] += ai13[8];
                            // The table is the floor: height and vertical speed stop at 0.
                            if(ai13[2] < 0)
                            {
                                ai13[2] = 0;
                                ai13[5] = 0;
                                ai13[8] = ai13[2] - ai13[13];
                            }
                            // Past |x| = 64 units the pocket camera is chosen: 9 for the left
                            // side, 12 for the right, +2 beyond y = -164, +0 beyond +164, +1 in
                            // the middle band.
                            if(ai13[0] < -4194304 || ai13[0] > 4194304)
                            {
                                int j1;
                                if(ai13[0] > 0)
                                    j1 = 12;
                                else
                                    j1 = 9;
                                if(ai13[1] < -10747904)
                                {
                                    cameraMode = j1 + 2;
                                    flashTimer = 34;
                                } else
                                if(ai13[1] > 10747904)
                                {
                                    cameraMode = j1 + 0;
                                    flashTimer = 34;
                                } else
                                if((ai13[0] < -5373952 || ai13[0] > 5373952) && ai13[1] > -1769472 && ai13[1] < 1769472)
                                {
                                    cameraMode = j1 + 1;
                                    flashTimer = 34;
                                }
                            }
                            // Pocketed when under 12 units high and past |x| = 88: the corners
                            // past |y| = 188, the middle pockets past |x| = 94 within |y| < 9.
                            if(ai13[2] < 786432 && (ai13[0] < -5767168 || ai13[0] > 5767168))
                            {
                                int k1;
                                if(ai13[0] > 5767168)
                                    k1 = 12;
                                else
                                    k1 = 9;
                                if(ai13[1] < -12320768)
                                {
                                    frameBalls[recordSlot][48] = 1;
                                    // The group goes into pocketedBalls, and cueBallOk clears,
                                    // ending the break phase.
                                    pocketedBalls[pocketedCount] = ai13[17];
                                    pocketedCount++;
                                    ai13[21] = 0;
                                    cameraMode = k1 + 2;
                                    flashTimer = 34;
                                    cueBallOk = false;
                                } else
                                if(ai13[1] > 12320768)
                                {
                                    frameBalls[recordSlot][48] = 1;
                                    pocketedBalls[pocketedCount] = ai13[17];
                                    pocketedCount++;
                                    ai13[21] = 0;
                                    cameraMode = k1 + 0;
                                    flashTimer = 34;
                                    cueBallOk = false;
                                } else
                                if((ai13[0] < -6160384 || ai13[0] > 6160384) && ai13[1] > -589824 && ai13[1] < 589824)
                                {
                                    frameBalls[recordSlot][48] = 1;
                                    pocketedBalls[pocketedCount] = ai13[17];
                                    pocketedCount++;
                                    ai13[21] = 0;
                                    cameraMode = k1 + 1;
                                    flashTimer = 34;
                                    cueBallOk = false;
                                }
                            }
                        }
                    }

                    // find the earliest cushion or ball contact and rewind all balls to it
                    int hitTime = -1;
                    int hitKind = -1;
                    int hitBall = 0;
                    int hitOther = 0;
                    boolean flag1;
                    do
                    {
                        flag1 = false;
                        int k2 = -1;
                        int k4 = -1;
                        int l4 = 0;
                        int l5 = 0;
                        for(int j6 = 0; j6 < 16; j6++)
                        {
                            int ai15[] = balls[j6];
                            if(ai15[21] == 0)
                                continue;
                            if(ai15[22] != 0)
                            {
                                // Rewind fraction, in 1/2048 of the pass displacement, needed to
                                // bring the ball back inside x = -94: start from the proportional
                                // estimate and step up until inside; << 5 rescales to 65536,
                                // capped at a full step.
                                if(ai15[0] < -6160384)
                                {
                                    int i7;
                                    for(i7 = ((ai15[0] - -6160384) << 11) / ai15[6]; ai15[0] - ((ai15[6] * i7) >> 11) < -6160384; i7++) { }
                                    int t = i7 << 5;
                                    if(t > 0x10000)
                                        t = 0x10000;
                                    // The largest rewind marks the earliest contact in the pass;
                                    // ties keep the first found.
                                    if(t > k2)
                                    {
                                        k2 = t;
                                        l4 = j6;
                                        k4 = 0;
                                    }
                                }
                                if(ai15[0] > 6160384)
                                {
                                    int j7;
                                    for(j7 = ((ai15[0] - 6160384) << 11) / ai15[6]; ai15[0] - ((ai15[6] * j7) >> 11) > 6160384; j7++) { }
                                    int t = j7 << 5;
                                    if(t > 0x10000)
                                        t = 0x10000;
                                    if(t > k2)
                                    {
                                        k2 = t;
                                        l4 = j6;
                                        k4 = 1;
                                    }
                                }
                                if(ai15[1] < -12713984)
                                {
                                    int k7;
                                    for(k7 = ((ai15[1] - -12713984) << 11) / ai15[7]; ai15[1] - ((ai15[7] * k7) >> 11) < -12713984; k7++) { }
                                    int t = k7 << 5;
                                    if(t > 0x10000)
                                        t = 0x10000;
                                    if(t > k2)
                                    {
                                        k2 = t;
                                        l4 = j6;
                                        k4 = 2;
                                    }
                                }
                                if(ai15[1] > 12713984)
                                {
                                    int l7;
                                    for(l7 = ((ai15[1] - 12713984) << 11) / ai15[7]; ai15[1] - ((ai15[7] * l7) >> 11) > 12713984; l7++) { }
                                    int t = l7 << 5;
                                    if(t > 0x10000)
                                        t = 0x10000;
                                    if(t > k2)
                                    {
                                        k2 = t;
                                        l4 = j6;
                                        k4 = 3;
                                    }
                                }
                            }
                            for(int i8 = j6 + 1; i8 < 16; i8++)
                            {
                                // Pairs are skipped when neither ball moves or the other is off
                                // the table.
                                if(ai15[22] + balls[i8][22] == 0 || balls[i8][21] == 0)
                                    continue;
                                int dy = (ai15[1] - balls[i8][1]) >> 10;
                                // Quick reject when the y gap is 12 units or more.
                                if(dy >= 768 || dy <= -768)
                                    continue;
                                // Pairs with the cue ball use the 3D distance because it can be in
                                // the air; other pairs use x and y only.
                                if(j6 == 0)
                                {
                                    int j8 = (ai15[0] - balls[i8][0]) >> 10;
                                    int k8 = (ai15[2] - balls[i8][2]) >> 10;
                                    if(j8 * j8 + dy * dy + k8 * k8 < 589824)
                                    {
                                        // Records the first ball the cue ball reaches in this
                                        // shot.
                                        if(j6 == 0 && contactBall < 0)
                                            contactBall = i8;
                                        int l8 = 0;
                                        int i9 = 0;
                                        int j9 = 2048;
                                        int k9 = 2048;
                                        // Binary search over the rewind fraction 0 to 2048: l8 is
                                        // the largest fraction found still overlapping, j9 the
                                        // smallest found clear; when the midpoint repeats, j9 is
                                        // the smallest rewind that separates them.
                                        while(k9 != i9)
                                        {
                                            i9 = k9;
                                            k9 = l8 + ((j9 - l8) >> 1);
                                            int l9 = (ai15[0] - ((ai15[6] * k9) >> 11)) - (balls[i8][0] - ((balls[i8][6] * k9) >> 11)) >> 10;
                                            int i10 = (ai15[1] - ((ai15[7] * k9) >> 11)) - (balls[i8][1] - ((balls[i8][7] * k9) >> 11)) >> 10;
                                            int j10 = (ai15[2] - ((ai15[8] * k9) >> 11)) - (balls[i8][2] - ((balls[i8][8] * k9) >> 11)) >> 10;
                                            if(l9 * l9 + i10 * i10 + j10 * j10 < 589824)
                                                l8 = k9;
                                            else
                                                j9 = k9;
                                        }

                                        int t = j9 << 5;
                                        if(t > k2)
                                        {
                                            k2 = t;
                                            l4 = j6;
                                            k4 = 4;
                                            l5 = i8;
                                        }
                                    }
                                } else
                                {
                                    int j8 = (ai15[0] - balls[i8][0]) >> 10;
                                    if(j8 * j8 + dy * dy < 589824)
                                    {
                                        if(j6 == 0 && contactBall < 0)
                                            contactBall = balls[i8][17];
                                        int k8 = 0;
                                        int l8 = 0;
                                        int i9 = 2048;
                                        int j9 = 2048;
                                        while(j9 != l8)
                                        {
                                            l8 = j9;
                                            j9 = k8 + ((i9 - k8) >> 1);
                                            int k10 = (ai15[0] - ((ai15[6] * j9) >> 11)) - (balls[i8][0] - ((balls[i8][6] * j9) >> 11)) >> 10;
                                            int l10 = (ai15[1] - ((ai15[7] * j9) >> 11)) - (balls[i8][1] - ((balls[i8][7] * j9) >> 11)) >> 10;
                                            if(k10 * k10 + l10 * l10 < 589824)
                                                k8 = j9;
                                            else
                                                i9 = j9;
                                        }

                                        int t = i9 << 5;
                                        if(t > k2)
                                        {
                                            k2 = t;
                                            l4 = j6;
                                            k4 = 4;
                                            l5 = i8;
                                        }
                                    }
                                }
                            }

                        }

                        // All balls rewind by the earliest contact's fraction and their
                        // displacement becomes what was actually applied, so the search repeats
                        // from the rewound state until nothing overlaps.
                        if(k4 != -1)
                        {
                            for(int i5 = 0; i5 < 16; i5++)
                            {
                                int ai14[] = balls[i5];
                                if(ai14[21] != 0)
                                {
                                    ai14[0] -= (ai14[6] * (k2 >> 5)) >> 11;
                                    ai14[1] -= (ai14[7] * (k2 >> 5)) >> 11;
                                    ai14[2] -= (ai14[8] * (k2 >> 5)) >> 11;
                                    ai14[6] = ai14[0] - ai14[11];
                                    ai14[7] = ai14[1] - ai14[12];
                                    ai14[8] = ai14[2] - ai14[13];
                                }
                            }

                            hitTime = k2;
                            hitBall = l4;
                            hitKind = k4;
                            hitOther = l5;
                            flag1 = true;
                        }
                    } while(flag1);
                    if(hitKind != -1)
                    {
                        int j5 = hitBall;
                        int j2 = hitOther;
                        // The remaining part of the pass is taken as the rewound fraction less
                        // 256.
                        int l2 = hitTime - 256;
                        // A ball more than 12 units high when it reaches a cushion leaves the
                        // table and counts as pocketed, with no cushion response.
                        if(hitKind >= 0 && hitKind < 4 && balls[j5][2] > 786432)
                        {
                            frameBalls[recordSlot][48] = 1;
                            pocketedBalls[pocketedCount] = balls[j5][17];
                            pocketedCount++;
                            balls[j5][21] = 0;
                            cueBallOk = false;
                            hitKind = -1;
                        }
                        switch(hitKind)
                        {
                        // Cushion 0 is x = -94, 1 is x = 94, 2 is y = -194, 3 is y = 194: the
                        // normal component reverses and both components are scaled by 54/64, about
                        // 0.84; field 24 records the cushion.
                        case 0:
                            if(firstShot || (!firstShot && contactBall >= 0))
                                balls[j5][24] = 1;
                            balls[j5][3] = -balls[j5][3];
                            balls[j5][3] = (balls[j5][3] * 54) >> 6;
                            balls[j5][4] = (balls[j5][4] * 54) >> 6;
                            break;

                        case 1:
                            if(firstShot || (!firstShot && contactBall >= 0))
                                balls[j5][24] = 1;
                            balls[j5][3] = -balls[j5][3];
                            balls[j5][3] = (balls[j5][3] * 54) >> 6;
                            balls[j5][4] = (balls[j5][4] * 54) >> 6;
                            break;

                        case 2:
                            if(firstShot || (!firstShot && contactBall >= 0))
                                balls[j5][24] = 1;
                            balls[j5][4] = -balls[j5][4];
                            balls[j5][3] = (balls[j5][3] * 54) >> 6;
                            balls[j5][4] = (balls[j5][4] * 54) >> 6;
                            break;

                        case 3:
                            if(firstShot || (!firstShot && contactBall >= 0))
                                balls[j5][24] = 1;
                            balls[j5][4] = -balls[j5][4];
                            balls[j5][3] = (balls[j5][3] * 54) >> 6;
                            balls[j5][4] = (balls[j5][4] * 54) >> 6;
                            break;

                        case 4:
                        {
                            // Centre offset divided by 12, the contact distance, gives the unit
                            // normal in 16.16.
                            int i11 = (balls[j5][0] - balls[j2][0]) / 12;
                            int j11 = (balls[j5][1] - balls[j2][1]) / 12;
                            int k11 = (balls[j5][2] - balls[j2][2]) / 12;
                            int l11 = balls[j5][3] - balls[j2][3];
                            int i12 = balls[j5][4] - balls[j2][4];
                            int j12 = balls[j5][5] - balls[j2][5];
                            // A relative speed of at least about 11.3 units per frame (sum of
                            // squares reaching 128) ends the break phase.
                            if(cueBallOk && (((l11 >> 8) * (l11 >> 8) + (i12 >> 8) * (i12 >> 8) + (j12 >> 8) * (j12 >> 8)) >> 16) >= 128)
                                cueBallOk = false;
                            // Normal component of the relative velocity; moving it from the hitter
                            // to the other ball exchanges it as between equal masses. The z parts
                            // enter this dot product but only x and y velocities change.
                            int l12 = ((i11 >> 4) * (l11 >> 4) + (j11 >> 4) * (i12 >> 4) + (k11 >> 4) * (j12 >> 4)) >> 8;
                            balls[j2][3] += ((i11 >> 4) * (l12 >> 4)) >> 8;
                            balls[j2][4] += ((j11 >> 4) * (l12 >> 4)) >> 8;
                            balls[j5][3] -= ((i11 >> 4) * (l12 >> 4)) >> 8;
                            balls[j5][4] -= ((j11 >> 4) * (l12 >> 4)) >> 8;
                            balls[j5][22] = 1;
                            balls[j2][22] = 1;
                            break;
                        }

                        default:
                            break;
                        }
                        // At the cue ball's first contact its side and forward spin are added
                        // across and along the shot direction, then cleared so they act once.
                        if(j5 == 0 && (balls[j5][14] != 0 || balls[j5][15] != 0))
                        {
                            balls[j5][3] += ((balls[j5][9] * balls[j5][14]) + (balls[j5][10] * balls[j5][15])) >> 6;
                            balls[j5][4] += ((balls[j5][10] * balls[j5][14]) - (balls[j5][9] * balls[j5][15])) >> 6;
                            balls[j5][14] = 0;
                            balls[j5][15] = 0;
                        }
                        // Example: step 65536 and rewind 16384 give l2 = 16128, (65536 - l2) >> 8
                        // = 193, so the step drops by 49408 and 16128 of the pass remains.
                        step -= step * (65536 - l2 >> 8) >> 8;
                    } else
                    {
                        step -= 0x10000;
                    }
                    subSteps++;
                }

            }

            int i2 = 1;
            // Frames are appended only while recordLength + 17 stays below 2800; later frames are
            // simulated but not recorded.
            if(recordLength + 15 + 2 >= 2800)
                i2 = 0;
            recordFlag = 0;
            for(int j2 = 0; j2 < 16; j2++)
            {
                int ai5[] = balls[j2];
                if(i2 != 0)
                {
                    if(ai5[21] != 0)
                    {
                        int l5 = (ai5[0] >> 16) - lastPositions[(j2 << 1) + 0];
                        int i3 = (ai5[1] >> 16) - lastPositions[(j2 << 1) + 1];
                        // Packed delta: low byte dx, high byte dy, whole units since the previous
                        // frame.
                        recordBuffer[recordLength + 0] = (short)(((i3 & 0xff) << 8) | ((l5 & 0xff) << 0));
                    } else
                    {
                        recordBuffer[recordLength + 0] = -32640;
                    }
                    recordLength++;
                    if(j2 == 0)
                    {
                        recordBuffer[recordLength + 0] = (short)(ai5[2] >> 16);
                        recordLength++;
                    }
                }
                lastPositions[(j2 << 1) + 0] = ai5[0] >> 16;
                lastPositions[(j2 << 1) + 1] = ai5[1] >> 16;
                if(ai5[21] != 0)
                {
                    frameBalls[recordSlot][j2 * 3 + 0] = (short)((ai5[0] + 32768) >> 16);
                    frameBalls[recordSlot][j2 * 3 + 1] = (short)((ai5[1] + 32768) >> 16);
                    frameBalls[recordSlot][j2 * 3 + 2] = (short)((ai5[2] + 32768) >> 16);
                    if(ai5[22] != 0)
                    {
                        if(j2 == 0)
                        {
                            // Curving shot: each frame the cue ball's velocity is adjusted by
                            // field 16 / 4096 of its components, and that factor decays by
                            // 125/128.
                            int l3 = (ai5[3] * ai5[16]) >> 12;
                            int i4 = (ai5[4] * ai5[16]) >> 12;
                            ai5[3] = ai5[3] - l3 + i4;
                            ai5[4] = ai5[4] - i4 - l3;
                            ai5[16] = (ai5[16] * 125) >> 7;
                        }
                        // Rolling friction: speed times 125/128 each frame, about 2.3 percent
                        // lost.
                        ai5[3] = (ai5[3] * 125) >> 7;
                        ai5[4] = (ai5[4] * 125) >> 7;
                        // Gravity of 4.5 units per frame squared while airborne (294912 = 4.5 *
                        // 65536).
                        if(ai5[2] != 0)
                            ai5[5] -= 294912;
                        int k4 = ai5[3];
                        int k5 = ai5[4];
                        if(k4 < 0)
                            k4 = -k4;
                        if(k5 < 0)
                            k5 = -k5;
                        // Below one unit per frame in x and y, and on the table, a ball stops;
                        // anything still moving keeps recordFlag at 1.
                        if(k4 < 65536 && k5 < 65536 && ai5[2] == 0)
                        {
                            ai5[3] = 0;
                            ai5[4] = 0;
                            ai5[22] = 0;
                        } else
                        {
                            recordFlag = 1;
                        }
                    }
                } else
                {
                    frameBalls[recordSlot][j2 * 3 + 0] = -32768;
                }
            }

            if(i2 != 0)
            {
                recordBuffer[recordLength + 0] = (short)cameraMode;
                recordLength++;
                recordBuffer[recordLength + 0] = -32639;
            }
            // Remaining cue-ball spin decays by 2 raw units per frame toward 0.
            if(balls[0][14] > 0)
            {
                balls[0][14] -= 2;
                if(balls[0][14] < 0)
                    balls[0][14] = 0;
            } else
            if(balls[0][14] < 0)
            {
                balls[0][14] += 2;
                if(balls[0][14] > 0)
                    balls[0][14] = 0;
            }
            if(balls[0][15] > 0)
            {
                balls[0][15] -= 2;
                if(balls[0][15] < 0)
                    balls[0][15] = 0;
            } else
            if(balls[0][15] < 0)
            {
                balls[0][15] += 2;
                if(balls[0][15] > 0)
                    balls[0][15] = 0;
            }
            // Stops simulating ahead once nothing moves; recordSlot then stays at the final frame
            // for frameIndex to reach.
            if(recordFlag == 0)
                break;
        }

    }

    /**
     * Loads the preset for cameraMode when it changes and marks the cached background dirty; modes
     * 1 to 4 also follow the cue ball and cueAngle every frame.
     */
    private static void updateCamera()
    {
        if((state == 12 || state == 32 || state == 33) && state == 12)
        {
            // While a shot is shown, a pocket camera holds for flashTimer frames; afterwards, as
            // long as balls move, view 7 or 8 is picked by the sign of the displayed cue ball's y.
            if(flashTimer > 0)
            {
                flashTimer--;
            } else
            if(recordFlag == 1)
                if(frameBalls[frameIndex][1] < 0)
                {
                    cameraMode = 7;
                    flashTimer = 10;
                } else
                {
                    cameraMode = 8;
                    flashTimer = 10;
                }
        }
        if(cameraMode != lastCameraMode)
        {
            camAngle = cameraPresets[cameraMode][0];
            camYaw = cameraPresets[cameraMode][1];
            camX = cameraPresets[cameraMode][2];
            camY = cameraPresets[cameraMode][3];
            camZ = cameraPresets[cameraMode][4];
            camYaw &= 0x1ff;
            dirty = true;
            lastCameraMode = cameraMode;
        }
        if(cameraMode >= 1 && cameraMode <= 4)
        {
            camX = balls[0][0] >> 16;
            camY = balls[0][1] >> 16;
            camYaw = cueAngle;
        }
    }

    /**
     * In state 3 with a 3D camera the view turns with the cue each frame, so room and table are
     * rendered straight to the screen and dirty is left set. Otherwise they are rendered into
     * offscreen only when dirty and the image is copied. The table is drawn after the room either
     * way, leaving mainTrans as drawBalls needs it.
     */
    private static void drawScreen(Graphics g)
    {
        if(cameraMode != 0 && state == 3)
        {
            drawRoom3D(g, tmpRegion, camAngle, camYaw, camX, camY, 0);
            drawTable3D(g, tmpRegion, camAngle, camYaw, camX, camY, 0);
            dirty = true;
        } else
        {
            if(dirty)
            {
                dirty = false;
                drawRoom3D(offscreenGraphics, tmpRegion, camAngle, camYaw, camX, camY, 0);
                Graphics g1 = offscreenGraphics;
                drawTable3D(g1, tmpRegion, camAngle, camYaw, camX, camY, 0);
                // Top view only: the cloth colour sampled at the screen centre paints over x -48
                // to 48, y -100 to -148, then a semicircle of radius 46 around (0, -100) is drawn
                // as four chords per side.
                if(cameraMode == 0)
                {
                    int ai1[] = {
                        0, 0
                    };
                    offscreen.getRGB(ai1, 0, 1, 88, 110, 1, 1);
                    fillRect3D(g1, -3145728, -6553600, 3145728, -9699328, ai1[0]);
                    g1.setColor(16777215);
                    drawLine3D(g1, -3014656, -6553600, -2752512, -7733248, 16777215, true, false);
                    drawLine3D(g1, -2752512, -7733248, -2097152, -8650752, 16777215, true, false);
                    drawLine3D(g1, -2097152, -8650752, -1179648, -9306112, 16777215, true, false);
                    drawLine3D(g1, -1179648, -9306112, 0, -9568256, 16777215, true, false);
                    drawLine3D(g1, 3014656, -6553600, 2752512, -7733248, 16777215, true, false);
                    drawLine3D(g1, 2752512, -7733248, 2097152, -8650752, 16777215, true, false);
                    drawLine3D(g1, 2097152, -8650752, 1179648, -9306112, 16777215, true, false);
                    drawLine3D(g1, 1179648, -9306112, 0, -9568256, 16777215, true, false);
                }
            }
            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Projects two table points with the same camera model as drawLine3D and fills the screen
     * rectangle between them; nothing is drawn if either point is at or behind the near depth
     * 4096.
     */
    private static void fillRect3D(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = 0;
        int l1 = camX;
        int i2 = camY;
        int j2 = sinTable[camAngle & 0x1ff] >> 8;
        int k2 = sinTable[(camAngle + 128) & 0x1ff] >> 8;
        int l2 = sinTable[camYaw & 0x1ff] >> 2;
        int i3 = sinTable[(camYaw + 128) & 0x1ff] >> 2;
        int j3 = ((i + 32768) >> 16) - l1;
        int k3 = ((j + 32768) >> 16) - i2;
        int l3 = (j3 * l2 - k3 * i3) >> 8;
        tmpVec[2] = (l3 * j2 + camZ) >> 7;
        tmpVec[0] = (j3 * i3 + k3 * l2) >> 7;
        tmpVec[1] = (l3 * k2) >> 7;
        if(tmpVec[2] <= 4096)
            j1 |= 1;
        j3 = ((k + 32768) >> 16) - l1;
        k3 = ((l + 32768) >> 16) - i2;
        l3 = (j3 * l2 - k3 * i3) >> 8;
        tmpVec[5] = (l3 * j2 + camZ) >> 7;
        tmpVec[3] = (j3 * i3 + k3 * l2) >> 7;
        tmpVec[4] = (l3 * k2) >> 7;
        if(tmpVec[5] <= 4096)
            j1 |= 2;
        if(j1 == 0)
        {
            // Perspective with focal length 176 pixels and the screen centre at (88, 110).
            int x1 = (tmpVec[0] * 176) / tmpVec[2] + 88;
            int y1 = (tmpVec[1] * 176) / tmpVec[2] + 110;
            int x2 = (tmpVec[3] * 176) / tmpVec[5] + 88;
            int y2 = (tmpVec[4] * 176) / tmpVec[5] + 110;
            g.setColor(i1);
            g.fillRect(x1, y1, x2 - x1, y2 - y1);
        }
    }

    /**
     * Projects a table segment given in 16.16 units and draws it when flag is set, clipping at the
     * near depth 4096; when flag1 is set, a filled circle in the theme colour marks the second
     * end.
     */
    private static void drawLine3D(Graphics g, int i, int j, int k, int l, int i1, boolean flag, boolean flag1)
    {
        int j1 = 0;
        int k1 = camX;
        int l1 = camY;
        int i2 = sinTable[camAngle & 0x1ff] >> 8;
        int j2 = sinTable[(camAngle + 128) & 0x1ff] >> 8;
        int k2 = sinTable[camYaw & 0x1ff] >> 2;
        int l2 = sinTable[(camYaw + 128) & 0x1ff] >> 2;
        // Adding 32768 rounds the input to whole units before the look point is subtracted.
        int i3 = ((i + 32768) >> 16) - k1;
        int j3 = ((j + 32768) >> 16) - l1;
        // Yaw splits the offset into depth and sideways parts (sines scaled to 16384); pitch then
        // splits depth into screen y and view depth, and camZ pushes everything away from the
        // camera.
        int k3 = (i3 * k2 - j3 * l2) >> 8;
        tmpVec[2] = (k3 * i2 + camZ) >> 7;
        tmpVec[0] = (i3 * l2 + j3 * k2) >> 7;
        tmpVec[1] = (k3 * j2) >> 7;
        if(tmpVec[2] <= 4096)
            j1 |= 1;
        int k4 = ((k + 32768) >> 16) - k1;
        int l4 = ((l + 32768) >> 16) - l1;
        int m3 = (k4 * k2 - l4 * l2) >> 8;
        tmpVec[5] = (m3 * i2 + camZ) >> 7;
        tmpVec[3] = (k4 * l2 + l4 * k2) >> 7;
        tmpVec[4] = (m3 * j2) >> 7;
        if(tmpVec[5] <= 4096)
            j1 |= 2;
        // clip the segment against the near plane before projecting
        switch(j1)
        {
        // First end behind the near depth: it is moved along the segment to depth 4096 and
        // projected with that divisor.
        case 1:
        {
            int k5 = tmpVec[2] - tmpVec[5];
            int i4 = ((tmpVec[0] + ((4096 - tmpVec[2]) * (tmpVec[0] - tmpVec[3])) / k5) * 176) / 4096 + 88;
            int j4 = ((tmpVec[1] + ((4096 - tmpVec[2]) * (tmpVec[1] - tmpVec[4])) / k5) * 176) / 4096 + 110;
            k4 = (tmpVec[3] * 176) / tmpVec[5] + 88;
            l4 = (tmpVec[4] * 176) / tmpVec[5] + 110;
            if(flag)
                g.drawLine(i4, j4, k4, l4);
            break;
        }

        case 2:
        {
            int i5 = tmpVec[5] - tmpVec[2];
            int i4 = (tmpVec[0] * 176) / tmpVec[2] + 88;
            int j4 = (tmpVec[1] * 176) / tmpVec[2] + 110;
            k4 = ((tmpVec[3] + ((4096 - tmpVec[5]) * (tmpVec[3] - tmpVec[0])) / i5) * 176) / 4096 + 88;
            l4 = ((tmpVec[4] + ((4096 - tmpVec[5]) * (tmpVec[4] - tmpVec[1])) / i5) * 176) / 4096 + 110;
            if(flag)
                g.drawLine(i4, j4, k4, l4);
            break;
        }

        // Both ends behind the near depth: nothing is drawn.
        case 3:
            break;

        default:
        {
            int j5 = (tmpVec[0] * 176) / tmpVec[2] + 88;
            int i4 = (tmpVec[1] * 176) / tmpVec[2] + 110;
            k4 = (tmpVec[3] * 176) / tmpVec[5] + 88;
            l4 = (tmpVec[4] * 176) / tmpVec[5] + 110;
            if(flag)
                g.drawLine(j5, i4, k4, l4);
            break;
        }
        }
        // The circle is drawn only when the second end is in front; its diameter is 2112 / (depth
        // >> 7), so depth 16384 gives 16 pixels.
        if(flag1 && j1 < 2)
        {
            int size = 2112 / (tmpVec[5] >> 7);
            g.setColor(themeColors[colorIndex]);
            g.fillArc(k4 - (size >> 1), l4 - (size >> 1), size, size, 0, 360);
            g.setColor(i1);
            g.drawArc(k4 - (size >> 1), l4 - (size >> 1), size, size, 0, 360);
        }
    }

    /**
     * Projects each displayed ball with mainTrans, draws its shadow, sorts balls into depth
     * buckets, draws aim paths, then paints the balls farthest first.
     */
    private static void drawBalls(Graphics g)
    {
        // The pocket sound plays once per flagged frame; the flag is cleared here.
        if(frameBalls[frameIndex][48] != 0)
        {
            frameBalls[frameIndex][48] = 0;
            sound.play(1, false);
        }
        int i = camX;
        int j = camY;
        int l = sinTable[camAngle & 0x1ff] >> 8;
        int i1 = sinTable[(camAngle + 128) & 0x1ff] >> 8;
        int k1 = sinTable[camYaw & 0x1ff] >> 2;
        int l1 = sinTable[(camYaw + 128) & 0x1ff] >> 2;
        int maxCell = 0;
        int minCell = 64;
        for(int j1 = 0; j1 < 16; j1++)
        {
            // 32768 unsigned is the off-table marker.
            if((frameBalls[frameIndex][j1 * 3 + 0] & 0xffff) == 32768)
                continue;
            // Positions are doubled into figure units to match drawTable3D's transform.
            tmpVecIn.set(frameBalls[frameIndex][j1 * 3 + 0] << 1, frameBalls[frameIndex][j1 * 3 + 1] << 1, 0);
            tmpVecOut = mainTrans.transform(tmpVecIn);
            int k2 = tmpVecOut.x << 14;
            int i3 = tmpVecOut.y << 14;
            int k3 = tmpVecOut.z << 14;
            // Points at or nearer than the near depth are skipped.
            if(k3 <= 524288)
                continue;
            // Sprite size 2112 / (depth >> 15), clamped to 2..32; a depth code of 132 gives 16
            // pixels.
            int size = 2112 / (k3 >> 15);
            if(size > 32)
                size = 32;
            if(size < 2)
                size = 2;
            int l2;
            int m3;
            if(j1 == 0)
            {
                // the cue ball may be airborne, so its height is applied separately
                int l3 = frameBalls[frameIndex][j1 * 3 + 2] << 6;
                // The cue ball's height lifts its sprite through the pitch; l2 and m3 keep its
                // ground point for the shadow.
                int j4 = i3 + l3 * l;
                int k4 = k3 - l3 * i1;
                int l4 = (-sinTable[camAngle & 0x1ff] * 24) >> 17;
                balls[j1][18] = (k2 * 176) / k4 + 88 - (size >> 1);
                int i5 = ((-sinTable[camAngle & 0x1ff] * size) >> 17) + (size >> 1);
                balls[j1][19] = (j4 * 176) / k4 + 110 - i5;
                l2 = (k2 * 176) / k3 + 88 - (size >> 1);
                m3 = (i3 * 176) / k3 + 110 - i5;
            } else
            {
                l2 = (k2 * 176) / k3 + 88 - (size >> 1);
                int l3 = ((-sinTable[camAngle & 0x1ff] * size) >> 17) + (size >> 1);
                m3 = (i3 * 176) / k3 + 110 - l3;
                balls[j1][18] = l2;
                balls[j1][19] = m3;
            }
            balls[j1][20] = size;
            balls[j1][23] = k3;
            // Shadows appear only in 3D views and for sprites wider than 8 pixels.
            if(size > 8 && cameraMode != 0)
            {
                // Entry (32 - size) * 4 of the shadow metrics.
                int i4 = 32 - size << 2;
                int i5 = m3 + ((size - (shadowData[i4 + 1] & 0xff)) + 2);
                g.setClip(l2, i5, shadowData[i4 + 0] & 0xff, shadowData[i4 + 1] & 0xff);
                g.drawImage(shadowImage, l2 - (shadowData[i4 + 2] & 0xff), i5 - (shadowData[i4 + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
            }
            int j5;
            // Top view: bucket by slot number, so higher slots paint first and the cue ball last;
            // the sprite grows by one pixel.
            if(cameraMode == 0)
            {
                balls[j1][20]++;
                j5 = j1;
            } else
            {
                // 3D views: bucket by depth >> 19.
                j5 = k3 >> 19;
            }
            // insert into the depth bucket, farthest first
            int k5 = -1;
            // Each bucket list is kept in decreasing depth, so a new ball goes after every farther
            // one.
            for(int l5 = cellHeads[j5]; l5 >= 0 && balls[l5][23] > k3; l5 = balls[l5][26])
                k5 = l5;

            if(k5 < 0)
            {
                balls[j1][26] = cellHeads[j5];
                cellHeads[j5] = j1;
            } else
            {
                balls[j1][26] = balls[k5][26];
                balls[k5][26] = j1;
            }
            if(j5 > maxCell)
                maxCell = j5;
            if(j5 < minCell)
                minCell = j5;
        }

        // The traced aim path is drawn once per request, then the request bit cleared.
        if((redrawFlags & 2) != 0)
        {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            for(int j1 = 0; j1 < segmentCount - 1; j1++)
                drawLine3D(g, segmentBuffer[j1 * 2 + 0], segmentBuffer[j1 * 2 + 1], segmentBuffer[j1 * 2 + 2], segmentBuffer[j1 * 2 + 3], 16777215, true, false);

            redrawFlags &= -3;
        }
        // Hint display: the path with circles at each bend, and a red line from the chosen ball to
        // its pocket.
        if(state == 33 && bestPocket >= 0)
        {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            for(int j1 = 0; j1 < segmentCount - 1; j1++)
                drawLine3D(g, segmentBuffer[j1 * 2 + 0], segmentBuffer[j1 * 2 + 1], segmentBuffer[j1 * 2 + 2], segmentBuffer[j1 * 2 + 3], 16777215, false, true);

            g.setColor(16711680);
            drawLine3D(g, balls[bestBall][0], balls[bestBall][1], pocketX, pocketY, 16711680, true, true);
        }
        // Buckets run from the largest index down, far to near, and each head is reset to -1 so
        // cellHeads is empty for the next frame, as the insertion above relies on.
        for(int i6 = maxCell; i6 >= minCell; i6--)
        {
            if(cellHeads[i6] >= 0)
            {
                int j6 = cellHeads[i6];
                cellHeads[i6] = -1;
                do
                {
                    int j5 = balls[j6][18];
                    int k5 = balls[j6][19];
                    int k6 = balls[j6][20];
                    int l6 = balls[j6][25];
                    // Clipping to the sprite box lets one sheet serve every size through its
                    // offsets.
                    g.setClip(j5, k5, k6, k6);
                    int i7 = 32 - k6 << 2;
                    g.drawImage(ballImages[l6], j5 - (ballOffsets[i7 + 2] & 0xff), k5 - (ballOffsets[i7 + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                    j6 = balls[j6][26];
                } while(j6 >= 0);
            }
        }

    }

    /**
     * Top view: a 110-pixel line from the cue ball's edge along angle, drawn three times offset by
     * a pixel for thickness. 3D views: a fixed cue shape below the screen centre, since those
     * cameras turn with the aim. angle must already be 0..511, as the sine is read unmasked.
     */
    private static void drawAimGuide(Graphics g, int angle)
    {
        g.setClip(0, 0, 176, 220);
        if(cameraMode == 0)
        {
            int k = balls[0][20];
            int i1 = balls[0][18] + (k >> 1);
            int j1 = balls[0][19] + (k >> 1);
            int k1 = i1 + (sinTable[angle] * k >> 16);
            int l1 = j1 + (sinTable[(angle + 128) & 0x1ff] * k >> 16);
            int i2 = k1 + (sinTable[angle] * 110 >> 16);
            int j2 = l1 + (sinTable[(angle + 128) & 0x1ff] * 110 >> 16);
            g.setColor(10057506);
            g.drawLine(k1, l1, i2, j2);
            g.drawLine(k1 + 1, l1, i2 + 1, j2);
            g.drawLine(k1, l1 + 1, i2 + 1, j2 + 1);
        } else
        {
            g.setColor(11501136);
            g.fillRect(88, 111, 3, 110);
            g.fillRect(88, 155, 4, 66);
            g.fillRect(88, 184, 5, 37);
            g.setColor(10053188);
            g.fillRect(87, 111, 1, 110);
            g.fillRect(86, 155, 1, 66);
            g.fillRect(85, 184, 2, 37);
            g.setColor(12303257);
            g.fillRect(87, 111, 4, 6);
        }
    }

    /**
     * Builds menuItems as action codes for tick's state 16: 0 or 7 resume or leave, 1 help, 2
     * restart, 3 show challenge, 4 replay, 5 quit, 6 retry challenge.
     */
    private static void setupMenu()
    {
        menuCursor = 0;
        // End-of-game and challenge menus; 0 and 7 act the same in tick.
        if(menuKind != 0)
        {
            if(gameMode == 0)
                menuItems[0] = 0;
            else
                menuItems[0] = 7;
            if(ruleSet == 1)
            {
                int i = 1;
                if(menuKind == 1)
                {
                    menuItems[i] = 6;
                    i++;
                }
                menuItems[i] = 4;
                menuCount = i + 1;
            } else
            {
                menuItems[1] = 4;
                menuItems[2] = 1;
                menuCount = 3;
            }
        } else
        {
            menuItems[0] = 0;
            if(ruleSet == 1)
            {
                menuItems[1] = 2;
                menuItems[2] = 3;
                int i = 3;
                // Replay is offered only when a shot has been recorded.
                if((recordBuffer[0] & 0xffff) != 32897)
                {
                    menuItems[i] = 4;
                    i++;
                }
                menuItems[i] = 5;
                menuCount = i + 1;
            } else
            {
                menuItems[1] = 1;
                int i = 2;
                if((recordBuffer[0] & 0xffff) != 32897)
                {
                    menuItems[i] = 4;
                    i++;
                }
                // Restart is offered only in two-player games.
                if(gameMode == 1)
                {
                    menuItems[i] = 2;
                    i++;
                }
                menuItems[i] = 5;
                menuCount = i + 1;
            }
        }
    }

    /**
     * Advances the turn state machine one frame from keyBits. States 12 to 15, 18, 19 and 31 are
     * not handled here: update runs the shot in 12, and drawTableView advances the others, so
     * those progress only when render runs.
     */
    private static void tick()
    {
        switch(state)
        {
        case 0:
            keyBits = 0;
            cameraMode = savedCameraMode;
            // In two-player games a new player gets 25 frames while state 1 shows the turn
            // message.
            if(gameMode == 1 && currentPlayer != lastPlayer)
                stateTimer = 25;
            else
                stateTimer = 0;
            state = 1;
            break;

        case 1:
            cameraMode = savedCameraMode;
            stateTimer--;
            // When the wait ends: ball in hand (state 11) after result 4 in variant 0, or after
            // any result 1 to 4 in other variants; otherwise aiming.
            if(stateTimer < 0)
                if(variant == 0)
                {
                    if(shotResult == 4)
                    {
                        state = 11;
                        stateTimer = 25;
                    } else
                    {
                        state = 2;
                    }
                } else
                if(shotResult > 0 && shotResult < 5)
                {
                    state = 11;
                    stateTimer = 25;
                } else
                {
                    state = 2;
                }
            break;

        case 2:
            cameraMode = savedCameraMode;
            shotResult = 0;
            power = 0;
            // Success percentages, e.g. 3 scoring shots of 4 gives 75.
            if(stats[0] > 0)
                stats[4] = (stats[2] * 100) / stats[0];
            else
                stats[4] = 0;
            if(stats[1] > 0)
                stats[5] = (stats[3] * 100) / stats[1];
            else
                stats[5] = 0;
            if(variant != 0 && variant != 1)
            {
                targetBall = targetNumber;
            } else
            {
                int i = 0;
                targetBall = ballOwner[currentPlayer];
                // A player whose group is cleared must play group 255.
                for(int i1 = 1; i1 < 16; i1++)
                    if(balls[i1][21] != 0 && ((targetBall < 0 && balls[i1][17] != 255) || balls[i1][17] == targetBall))
                        i++;

                if(i == 0)
                    targetBall = 255;
            }
            lastPlayer = currentPlayer;
            if(gameMode == 0 && currentPlayer == 1)
            {
                stateTimer = aiParams[8];
                state = 7;
                lastCameraMode = -1;
                break;
            }
            // The starting aim is derived from the cue ball's position.
            cueAngle = approxAngle(balls[0][0] >> 8, -(balls[0][1] >> 8)) & 0x1ff;
            // Against the AI, unless view flag 4 is set, a hint is traced first using hintLevel,
            // with a camera chosen by the cue ball's half of the table.
            if(gameMode == 0 && (view.viewFlags & 4) == 0)
            {
                if(chooseShot(hintLevel) >= 0)
                {
                    // The traced hint path stops 6 units short of the shot distance.
                    traceCushionPath(bestAngle, isqrt(bestDist) - 6);
                    if(balls[0][1] < 0)
                        cameraMode = 5;
                    else
                        cameraMode = 6;
                    state = 33;
                    break;
                }
                state = 3;
                break;
            }
            state = 3;
            break;

        case 3:
            cameraMode = savedCameraMode;
            if((keyBits & 2) != 0)
            {
                pressCount++;
                // A held key turns once on its first frame, then waits until the fourth before
                // turning every frame.
                if(pressCount > 3 || pressCount == 1)
                {
                    accelCount++;
                    if(accelCount > 16)
                        accelCount = 16;
                    // The step grows with accelCount up to 16: at most 6 per frame in the top view
                    // and 10 in 3D views.
                    if(cameraMode == 0)
                        cueAngle += (accelCount / 8 + 1) * 2;
                    else
                        cueAngle += (accelCount / 4 + 1) * 2;
                    cueAngle &= 0x1ff;
                }
            } else
            if((keyBits & 1) != 0)
            {
                pressCount++;
                if(pressCount > 3 || pressCount == 1)
                {
                    accelCount++;
                    if(accelCount > 16)
                        accelCount = 16;
                    if(cameraMode == 0)
                        cueAngle -= (accelCount / 8 + 1) * 2;
                    else
                        cueAngle -= (accelCount / 4 + 1) * 2;
                    cueAngle &= 0x1ff;
                }
            } else
            {
                accelCount = 0;
                pressCount = 0;
            }
            // Keys 2 and 8 pick views 0 to 2 and make the choice the saved view.
            if((keyBits & 4) != 0)
            {
                cameraMode--;
                if(cameraMode < 0)
                    cameraMode = 0;
                savedCameraMode = cameraMode;
                keyBits = 0;
            }
            if((keyBits & 8) != 0)
            {
                cameraMode++;
                if(cameraMode > 2)
                    cameraMode = 2;
                savedCameraMode = cameraMode;
                keyBits = 0;
            }
            if((keyBits & 0x50) != 0)
            {
                holdCount = 0;
                state = 4;
                keyBits = 0;
            }
            if((keyBits & 0x20) != 0)
            {
                returnState = state;
                setupMenu();
                state = 16;
                keyBits = 0;
            }
            break;

        case 4:
            // With the curving shot active, left and right flip its direction and key 8 cancels
            // it.
            if(spinX != 0)
            {
                if((keyBits & 1) != 0 && spinX < 0)
                    spinX = -spinX;
                if((keyBits & 2) != 0 && spinX > 0)
                    spinX = -spinX;
                if((keyBits & 8) != 0)
                {
                    spinX = 0;
                    holdCount = 0;
                }
            } else
            if(spinY != 0)
            {
                if((keyBits & 4) != 0)
                {
                    spinY = 0;
                    holdCount = 0;
                }
            } else
            {
                boolean flag = false;
                // The contact point moves one step per frame, kept inside radius 8 (64 = 8
                // squared); with aimDX = 6 the vertical limit is isqrt(28) = 5.
                if((keyBits & 1) != 0)
                {
                    spinRaw--;
                    aimDY = spinRaw / 1;
                    int j1 = -isqrt(64 - aimDX * aimDX);
                    if(aimDY < j1)
                    {
                        aimDY = j1;
                        spinRaw = j1 * 1;
                    }
                }
                if((keyBits & 2) != 0)
                {
                    spinRaw++;
                    aimDY = spinRaw / 1;
                    int k1 = isqrt(64 - aimDX * aimDX);
                    if(aimDY > k1)
                    {
                        aimDY = k1;
                        spinRaw = k1 * 1;
                    }
                }
                if((keyBits & 4) != 0)
                {
                    aimDXRaw++;
                    aimDX = aimDXRaw / 1;
                    int l1 = isqrt(64 - aimDY * aimDY);
                    if(aimDX > l1)
                    {
                        aimDX = l1;
                        aimDXRaw = l1 * 1;
                        flag = true;
                    }
                }
                if((keyBits & 8) != 0)
                {
                    aimDXRaw--;
                    aimDX = aimDXRaw / 1;
                    int i2 = -isqrt(64 - aimDY * aimDY);
                    if(aimDX < i2)
                    {
                        aimDX = i2;
                        aimDXRaw = i2 * 1;
                        flag = true;
                    }
                }
                // pushing against the rim for a while switches to a jump or swerve shot
                if(flag)
                {
                    // More than four frames against the rim with key 2 selects the curving shot
                    // (spinX 128), with key 8 the lifted shot (spinY 64).
                    holdCount++;
                    if(holdCount > 4)
                        if((keyBits & 4) != 0)
                            spinX = 128;
                        else
                            spinY = 64;
                } else
                {
                    holdCount = 0;
                }
            }
            if((keyBits & 0x50) != 0)
            {
                state = 5;
                keyBits = 0;
            }
            if((keyBits & 0x20) != 0)
            {
                state = 3;
                keyBits = 0;
            }
            break;

        case 5:
            if((keyBits & 0x50) != 0)
            {
                state = 6;
                powerRamp = 0;
                power = 0;
                keyBits = 0;
            }
            if((keyBits & 0x20) != 0)
            {
                holdCount = 0;
                state = 4;
                keyBits = 0;
            }
            break;

        case 6:
            if((keyBits & 0x50) != 0)
            {
                // Release keeps a quarter of the charge, at least 2.
                power /= 4;
                if(power < 2)
                    power = 2;
                state = 10;
                keyBits = 0;
                break;
            }
            // The charge grows by an increasing ramp: 0, 1, 3, 6, 10 ... with the ramp capped at
            // 16 per frame.
            power += powerRamp;
            powerRamp++;
            if(powerRamp > 16)
                powerRamp = 16;
            // A full charge releases automatically.
            if(power >= 240)
            {
                power /= 4;
                state = 10;
            }
            break;

        case 7:
            if((keyBits & 0x20) != 0)
            {
                returnState = state;
                setupMenu();
                state = 16;
                break;
            }
            // The AI waits aiParams[8] frames before choosing, then 25 more before shooting.
            stateTimer--;
            if(stateTimer == 0)
            {
                chooseShot(aiParams);
                cueAngle = bestAngle;
                stateTimer = 25;
                state = 8;
                lastCameraMode = -1;
            }
            break;

        case 8:
            if((keyBits & 0x20) != 0)
            {
                returnState = state;
                setupMenu();
                state = 16;
                break;
            }
            stateTimer--;
            if(stateTimer == 0)
                state = 10;
            break;

        case 10:
        {
            // AI power: 60 for the break or with no target, else from distances and cut.
            if(gameMode == 0 && currentPlayer == 1)
            {
                if(cueBallOk)
                {
                    power = 60;
                } else
                {
                    if(bestBall < 0)
                    {
                        power = 60;
                    } else
                    {
                        // Example: cueDist 2500, bestDist 10000, bestCost 0 give j = 50 * 512 >> 8
                        // = 100 and power 4 + 6 + 6 = 16.
                        int j = (isqrt(cueDist) * (256 + (256 - (bestCost >> 8)))) >> 8;
                        power = 4 + (isqrt(bestDist) >> 4) + (j >> 4);
                    }
                    // Power jitter of up to |aiParams[4]| - 1, downward when negative, only above
                    // power 8.
                    if(aiParams[4] != 0 && power > 8)
                        if(aiParams[4] < 0)
                            power -= (random.nextInt() & 0x3f) % -aiParams[4];
                        else
                            power += (random.nextInt() & 0x3f) % aiParams[4];
                }
                if(power >= 60)
                    power = 60;
                aimDX = 0;
                aimDY = 0;
                aimDXRaw = 0;
                spinRaw = 0;
                spinX = 0;
                spinY = 0;
            }
            // Curving and lifted shots strike the cue ball's centre.
            if(spinX != 0 || spinY != 0)
            {
                aimDX = 0;
                aimDY = 0;
                aimDXRaw = 0;
                spinRaw = 0;
            }
            sound.play(0, false);
            stats[0 + currentPlayer]++;
            // The curving shot uses half power.
            if(spinX != 0)
                power = (power * 30) / 60;
            int k = -cueAngle & 0x1ff;
            // Side and forward spin scale with power and the contact point.
            balls[0][14] = (power * aimDX * 64) / 35;
            balls[0][15] = (power * aimDY * 64) / 35;
            balls[0][16] = spinX;
            balls[0][9] = sinTable[k & 0x1ff];
            balls[0][10] = sinTable[(k + 128) & 0x1ff];
            // Velocity equals the unit direction times power, i.e. power units per frame.
            balls[0][3] = balls[0][9] * power;
            balls[0][4] = balls[0][10] * power;
            if(spinY != 0)
                balls[0][5] = (power / 3) << 16;
            balls[0][22] = 1;
            // Cushion flags reset for this shot's break and contact checks.
            for(int i1 = 0; i1 < 16; i1++)
                balls[i1][24] = 0;

            aimDX = 0;
            aimDY = 0;
            aimDXRaw = 0;
            spinRaw = 0;
            spinX = 0;
            spinY = 0;
            recordLength = 0;
            recordFlag = 1;
            flashTimer = 0;
            cameraMode = 7;
            state = 12;
            frameIndex = 0;
            // recordSlot -1 makes updateState simulate ahead on this same frame; contactBall stays
            // -1 until the cue ball touches a ball.
            recordSlot = -1;
            pocketedCount = 0;
            contactBall = -1;
            break;
        }

        case 11:
            // The AI places the cue ball and goes straight to choosing the shot.
            if(gameMode == 0 && currentPlayer == 1)
            {
                aimCueBall();
                moveCueBall(balls[0][0], balls[0][1]);
                state = 2;
            } else
            {
                cameraMode = 0;
                int l = balls[0][0];
                int i2 = balls[0][1];
                // A human moves the cue ball 4 units per frame, only onto free spots.
                if((keyBits & 1) != 0)
                    l -= 262144;
                if((keyBits & 2) != 0)
                    l += 262144;
                if((keyBits & 8) != 0)
                    i2 -= 262144;
                if((keyBits & 4) != 0)
                    i2 += 262144;
                if(checkBallCollision(0, l, i2) == 0)
                    moveCueBall(l, i2);
                if((keyBits & 0x50) != 0)
                {
                    state = 2;
                    keyBits = 0;
                }
            }
            // The moved cue ball is written into the displayed slot so it shows at once.
            frameBalls[frameIndex][0] = (short)((balls[0][0] + 32768) >> 16);
            frameBalls[frameIndex][1] = (short)((balls[0][1] + 32768) >> 16);
            frameBalls[frameIndex][2] = (short)((balls[0][2] + 32768) >> 16);
            frameBalls[frameIndex][48] = 0;
            break;

        case 16:
            if((keyBits & 0x50) != 0)
            {
                sound.play(2, false);
                keyBits = 0;
                switch(menuItems[menuCursor])
                {
                case 0:
                case 7:
                    // Leaving a finished game returns to the menu view with a dialog picked by the
                    // outcome.
                    if(menuKind != 0)
                    {
                        if(gameMode == 0)
                        {
                            if(menuKind == 2)
                            {
                                view.openDialog();
                                dialogKind = 11;
                            } else
                            {
                                dialogKind = 5;
                            }
                        } else
                        {
                            dialogKind = 2;
                        }
                        nextScene = 2;
                        setScene(1);
                        return;
                    }
                    state = returnState;
                    break;

                case 1:
                    menuCursor = 0;
                    state = 25;
                    break;

                case 2:
                    resetGame();
                    break;

                case 3:
                    state = 19;
                    break;

                case 4:
                    // Replay reads from the start, holds the first frame 10 frames, and draws into
                    // the next ring slot so the slot with the live table stays intact; leaving
                    // steps back to it.
                    recordLength = 0;
                    recordDelay = 10;
                    cameraMode = 7;
                    frameIndex++;
                    if(frameIndex == 24)
                        frameIndex = 0;
                    state = 32;
                    break;

                case 5:
                    state = 17;
                    break;

                case 6:
                    // Retrying a challenge re-racks it and shows its description again.
                    clearStats();
                    setupRack();
                    state = 18;
                    break;

                default:
                    break;
                }
            }
            if((keyBits & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyBits = 0;
            }
            if((keyBits & 8) != 0 && menuCursor < menuCount - 1)
            {
                menuCursor++;
                keyBits = 0;
            }
            break;

        case 17:
            if((keyBits & 0x50) != 0)
            {
                sound.play(2, false);
                keyBits = 0;
                // Quitting against the AI with unlocked[2] opens the view's dialog as well.
                if(gameMode == 0 && unlocked[2])
                {
                    view.openDialog();
                    dialogKind = 11;
                } else
                if(gameMode == 0)
                    dialogKind = 5;
                nextScene = 2;
                setScene(1);
                return;
            }
            if((keyBits & 0x20) != 0)
            {
                sound.play(2, false);
                keyBits = 0;
                setupMenu();
                state = 16;
            }
            break;

        case 20:
            if((keyBits & 0x50) != 0)
            {
                sound.play(2, false);
                keyBits = 0;
                state = 0;
            }
            break;

        case 21:
            if((keyBits & 0x50) != 0)
            {
                sound.play(2, false);
                keyBits = 0;
                setupMenu();
                state = 16;
            }
            break;

        case 22:
            stateTimer--;
            if(stateTimer == 0)
            {
                setupMenu();
                state = 16;
            }
            break;

        case 23:
            delay--;
            if(delay < 0)
            {
                sound.play(3, false);
                state = 24;
            }
            break;

        case 24:
            if((keyBits & 0x50) != 0)
            {
                keyBits = 0;
                setupMenu();
                state = 16;
            }
            break;

        case 25:
            if((keyBits & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyBits = 0;
            }
            // Help has pages 0 to 6.
            if((keyBits & 8) != 0 && menuCursor < 6)
            {
                menuCursor++;
                keyBits = 0;
            }
            if((keyBits & 0x50) != 0)
            {
                keyBits = 0;
                setupMenu();
                state = 16;
            }
            break;

        case 26:
            // The opening message gives way to ball in hand.
            if((keyBits & 0x50) != 0)
            {
                keyBits = 0;
                stateTimer = 25;
                state = 11;
            }
            break;

        case 27:
            if((keyBits & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyBits = 0;
            }
            if((keyBits & 8) != 0 && menuCursor < 1)
            {
                menuCursor++;
                keyBits = 0;
            }
            if((keyBits & 0x50) != 0)
            {
                // Same recount as the AI's choice: only the chosen group's balls count toward
                // stats[6 + player].
                for(int j1 = 0; j1 < pocketedCount; j1++)
                {
                    if(pocketedBalls[j1] < 2)
                        stats[6 + currentPlayer]--;
                    if(pocketedBalls[j1] == menuCursor)
                        stats[6 + currentPlayer]++;
                }

                ballOwner[currentPlayer] = menuCursor;
                ballOwner[currentPlayer ^ 1] = menuCursor ^ 1;
                keyBits = 0;
                state = 0;
            }
            break;

        case 28:
            if((keyBits & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyBits = 0;
            }
            if((keyBits & 8) != 0 && menuCursor < 2)
            {
                menuCursor++;
                keyBits = 0;
            }
            if((keyBits & 0x50) != 0)
            {
                if(menuCursor == 0) { }
                // Option 1 re-racks with the same player breaking; option 2 re-racks and passes
                // the break; option 0 plays on.
                if(menuCursor == 1)
                {
                    setupRack();
                    shotResult = 4;
                }
                if(menuCursor == 2)
                {
                    setupRack();
                    shotResult = 4;
                    lastPlayer = currentPlayer;
                    currentPlayer ^= 1;
                }
                // If the cue ball is off the table it returns in hand from the break area.
                if(balls[0][21] == 0)
                {
                    firstShot = true;
                    placing = true;
                    findCueBallSpot();
                    shotResult = 4;
                }
                keyBits = 0;
                state = 0;
            }
            break;

        case 29:
            if((keyBits & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyBits = 0;
            }
            if((keyBits & 8) != 0 && menuCursor < 1)
            {
                menuCursor++;
                keyBits = 0;
            }
            if((keyBits & 0x50) != 0)
            {
                // Choosing the first option sets the flag that protects the next shot from contact
                // fouls.
                if(menuCursor == 0)
                    placeCueBall = 1;
                keyBits = 0;
                state = 0;
            }
            break;

        case 30:
            if((keyBits & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyBits = 0;
            }
            if((keyBits & 8) != 0 && menuCursor < 1)
            {
                menuCursor++;
                keyBits = 0;
            }
            if((keyBits & 0x50) != 0)
            {
                // Choosing the first option hands the table to the other player.
                if(menuCursor == 0)
                {
                    lastPlayer = currentPlayer;
                    currentPlayer ^= 1;
                }
                keyBits = 0;
                state = 0;
            }
            break;

        case 32:
            if((keyBits & 0x50) != 0)
            {
                // Fire cycles the replay through cameras 7 to 14.
                cameraMode++;
                if(cameraMode > 14)
                    cameraMode = 7;
                keyBits = 0;
            }
            if((keyBits & 0x20) != 0)
            {
                frameIndex--;
                if(frameIndex < 0)
                    frameIndex = 23;
                setupMenu();
                state = 16;
                cameraMode = savedCameraMode;
            }
            break;

        case 33:
            if((keyBits & 0x50) != 0)
            {
                cameraMode = savedCameraMode;
                state = 3;
                keyBits = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws the player panels, each player's group icon and a marker under the current player; in
     * challenges the shot counter replaces the second panel, and in variant 2 a strip shows the
     * target number.
     */
    private static void drawHud(Graphics g, int i)
    {
        if(gameMode != 3)
        {
            int j = 1;
            // HUD metrics come in 4-byte entries (width, height, sheet x, sheet y); entry 0 is the
            // left panel.
            int j1 = 0 << 2;
            g.setClip(j, i, hudData[j1 + 0] & 0xff, hudData[j1 + 1] & 0xff);
            g.drawImage(hudImage, j - (hudData[j1 + 2] & 0xff), i - (hudData[j1 + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
            if(ruleSet == 1 || variant != 2)
            {
                int k1 = ballOwner[0];
                // Right after a foul the incoming player is shown icon 2 instead of their group.
                if(pendingFlag != 0 && pendingTimer == 0 && currentPlayer == 0)
                    k1 = 2;
                if(k1 >= 0 && k1 < 3)
                {
                    int x = 1 + (hudData[0] & 0xff) + 2;
                    int icon = k1 << 2;
                    g.setClip(x, i, iconData[icon + 0] & 0xff, iconData[icon + 1] & 0xff);
                    g.drawImage(iconImage, x - (iconData[icon + 2] & 0xff), i - (iconData[icon + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                }
            }
            if(ruleSet != 1)
            {
                int k = 1 << 2;
                int x = 176 - ((hudData[k + 0] & 0xff) + 1);
                g.setClip(x, i, hudData[k + 0] & 0xff, hudData[k + 1] & 0xff);
                g.drawImage(hudImage, x - (hudData[k + 2] & 0xff), i - (hudData[k + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                if(variant != 2)
                {
                    int l1 = ballOwner[1];
                    if(pendingFlag != 0 && pendingTimer == 0 && currentPlayer == 1)
                        l1 = 2;
                    if(l1 >= 0 && l1 < 3)
                    {
                        int icon = l1 << 2;
                        int x2 = 176 - (1 + (hudData[4] & 0xff) + (iconData[icon + 0] & 0xff) + 2);
                        g.setClip(x2, i, iconData[icon + 0] & 0xff, iconData[icon + 1] & 0xff);
                        g.drawImage(iconImage, x2 - (iconData[icon + 2] & 0xff), i - (iconData[icon + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else
            {
                int x = 174;
                g.setGrayScale(255);
                g.setFont(font);
                g.setClip(0, 0, 176, 220);
                // Tens digit or a space, then units, in front of the "/LL" set by setupRack.
                if(shotCount >= 10)
                    hudText[0] = (char)((shotCount / 10) + 48);
                else
                    hudText[0] = ' ';
                hudText[1] = (char)((shotCount % 10) + 48);
                g.drawChars(hudText, 0, 5, x, i, Graphics.TOP | Graphics.RIGHT);
            }
            int m = 2 << 2;
            int x;
            if(currentPlayer == 0)
                x = 1;
            else
                x = 176 - ((hudData[m + 0] & 0xff) + 1);
            g.setClip(x, i + (hudData[1] & 0xff), hudData[m + 0] & 0xff, hudData[m + 1] & 0xff);
            g.drawImage(hudImage, x - (hudData[m + 2] & 0xff), i + (hudData[1] & 0xff) - (hudData[m + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
        }
        // Shows a 27-pixel window of a 9-pixel-per-number strip: up to target 7 the target sits in
        // the first cell; target 8 shifts the highlight to the second cell with 7 before it.
        if(ruleSet != 1 && variant == 2)
        {
            int i1 = 9;
            int k = (176 - i1 * 3) / 2;
            g.setClip(k - 1, 0, i1 * 3 + 1, 220);
            g.setGrayScale(255);
            if(targetNumber > 7)
            {
                g.fillRect((k - 1) + (targetNumber - 7) * i1, i - 1, i1 + 1, i1 + 1);
                k += (targetNumber - 7) * i1;
            } else
            {
                g.fillRect(k - 1, i - 1, i1 + 1, i1 + 1);
            }
            g.drawImage(nineBallsImage, k - (targetNumber - 1) * i1, i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws each state's overlay and also advances the timed states 13, 14, 15 and 31 and the
     * setup states 18 and 19, so those move on only when render runs.
     */
    private static void drawTableView(Graphics g)
    {
        switch(state)
        {
        case 1:
            // Two-player turn change message, shown during state 1's pause.
            if(gameMode == 1 && currentPlayer != lastPlayer)
            {
                g.setClip(0, 0, 176, 220);
                view.drawMessage(g, 3 + currentPlayer, 88, 55);
            }
            break;

        case 3:
            g.setClip(0, 0, 176, 220);
            g.drawImage(gsImage, 2, 219, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(gmImage, 174, 219, Graphics.RIGHT | Graphics.BOTTOM);
            break;

        case 4:
        {
            int j2 = 34;
            int l1 = 0;
            int i2 = 0;
            // Panel colour channels of black; the shaded parts use three quarters of each.
            int i3 = (i2 >> 16) & 0xff;
            int j3 = (i2 >> 8) & 0xff;
            int k3 = (i2 >> 0) & 0xff;
            g.setColor(i2);
            g.setClip(176 - j2 - 4, 0, j2 + 4, 220);
            g.fillRect(176 - j2, 0, j2, 220);
            for(int l3 = 6; l3 >= 0; l3--)
                g.drawImage(ripImage, 176 - j2, l3 * 32, Graphics.TOP | Graphics.RIGHT);

            int i4 = 147;
            int j4 = 66;
            g.drawImage(spinLabel, 176 - (j2 >> 1) - 4, j4 + 24 + 30, Graphics.RIGHT | Graphics.VCENTER);
            g.drawImage(cueballImage, i4, j4, Graphics.TOP | Graphics.LEFT);
            int k4 = 24;
            g.setClip(0, 0, 176, 220 - (view.panelOffsets[0] + 1));
            g.setColor(16711680);
            g.fillRect((i4 + (k4 >> 1)) - 8, j4 + k4 + 2 + 60, 16, 1);
            g.setColor((i3 * 3) >> 2, (j3 * 3) >> 2, (k3 * 3) >> 2);
            g.fillRect((i4 + (k4 >> 1)) - 2 + 2, j4 + k4 + 2 + 4, 4, 128);
            g.drawImage(cueImage, i4 + (k4 >> 1) - 2, j4 + k4 + 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
            view.drawLeftLabel(g);
            view.drawRightLabel(g);
            if(spinX == 0 && spinY == 0)
            {
                // Dot for the contact point, one pixel per spin step.
                int k5 = i4 + ((k4 >> 1) - 1 + aimDY);
                int j5 = j4 + ((k4 >> 1) - aimDX);
                g.setColor(0);
                g.fillRect(k5 - 1, j5 - 1, 3, 3);
                break;
            }
            // Icon for the special shot: entry 0 curving one way, 4 the other, 8 lifted.
            int l4 = j4 - (spinData[1] & 0xff);
            int j5 = 0;
            if(spinY != 0)
            {
                j5 = 8;
                i4 = i4 + (k4 >> 1) - ((spinData[1] & 0xff) >> 1);
            } else
            if(spinX < 0)
            {
                j5 = 4;
                i4 = i4 + k4 - (spinData[1] & 0xff);
            }
            g.setClip(i4, l4, spinData[0] & 0xff, spinData[1] & 0xff);
            g.drawImage(spinjumpImage, i4 - (spinData[j5 + 2] & 0xff), l4 - (spinData[j5 + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
            break;
        }

        case 5:
        {
            int i1 = 34;
            int l = 0;
            int j1 = 0;
            int k2 = (j1 >> 16) & 0xff;
            int l2 = (j1 >> 8) & 0xff;
            int i3 = (j1 >> 0) & 0xff;
            g.setColor(j1);
            g.setClip(176 - i1 - 4, 0, i1 + 4, 220);
            g.fillRect(176 - i1, 0, i1, 220);
            for(int l3 = 6; l3 >= 0; l3--)
                g.drawImage(ripImage, 176 - i1, l3 * 32, Graphics.TOP | Graphics.RIGHT);

            int i4 = 147;
            int j4 = 66;
            g.drawImage(powerLabel, 176 - (i1 >> 1) - 4, j4 + 24 + 30, Graphics.RIGHT | Graphics.VCENTER);
            g.setColor(k2 >> 1, l2 >> 1, k2 >> 1);
            g.drawLine(176 - i1, 0, 176 - i1, 220);
            g.drawLine(175, 0, 175, 220);
            int k4 = 24;
            g.drawImage(cueballImage, i4, j4, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220 - (view.panelOffsets[0] + 1));
            g.setColor(16711680);
            g.fillRect((i4 + (k4 >> 1)) - 8, j4 + k4 + 2 + 60, 16, 1);
            g.setColor((k2 * 3) >> 2, (l2 * 3) >> 2, (i3 * 3) >> 2);
            g.fillRect((i4 + (k4 >> 1)) - 2 + 2, j4 + k4 + 2 + 4, 4, 128);
            g.drawImage(cueImage, i4 + (k4 >> 1) - 2, j4 + k4 + 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
            view.drawLeftLabel(g);
            view.drawRightLabel(g);
            break;
        }

        case 6:
        {
            int k1 = 34;
            int k2 = 0;
            int l2 = 0;
            int i3 = (l2 >> 16) & 0xff;
            int j3 = (l2 >> 8) & 0xff;
            int k3 = (l2 >> 0) & 0xff;
            g.setColor(l2);
            g.setClip(176 - k1 - 4, 0, k1 + 4, 220);
            g.fillRect(176 - k1, 0, k1, 220);
            for(int l3 = 6; l3 >= 0; l3--)
                g.drawImage(ripImage, 176 - k1, l3 * 32, Graphics.TOP | Graphics.RIGHT);

            int i4 = 147;
            int j4 = 66;
            g.drawImage(powerLabel, 176 - (k1 >> 1) - 4, j4 + 24 + 30, Graphics.RIGHT | Graphics.VCENTER);
            g.setColor(i3 >> 1, j3 >> 1, i3 >> 1);
            g.drawLine(176 - k1, 0, 176 - k1, 220);
            g.drawLine(175, 0, 175, 220);
            int k4 = 24;
            g.drawImage(cueballImage, i4, j4, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
            g.setColor(16711680);
            g.fillRect((i4 + (k4 >> 1)) - 8, j4 + k4 + 2 + 60, 16, 1);
            g.setColor((i3 * 3) >> 2, (j3 * 3) >> 2, (k3 * 3) >> 2);
            // The cue is drawn pulled back by a quarter of the charge.
            g.fillRect((i4 + (k4 >> 1)) - 2 + 2, j4 + k4 + 2 + power / 4 + 4, 4, 128);
            g.drawImage(cueImage, i4 + (k4 >> 1) - 2, j4 + k4 + 2 + power / 4, Graphics.TOP | Graphics.LEFT);
            view.drawLeftLabel(g);
            break;
        }

        case 7:
        case 8:
            g.setClip(0, 0, 176, 220);
            g.drawImage(gmImage, 174, 219, Graphics.RIGHT | Graphics.BOTTOM);
            break;

        case 11:
        {
            g.setClip(0, 0, 176, 220);
            g.drawImage(gsImage, 2, 219, Graphics.LEFT | Graphics.BOTTOM);
            // Arrows around the cue ball only for a human in the top view.
            if(gameMode == 0 && currentPlayer == 1 || cameraMode != 0)
                break;
            int i1 = balls[0][18];
            int j1 = balls[0][19];
            int k1 = balls[0][20];
            g.setGrayScale(255);
            fillWedgeH(g, i1 - 3, j1, k1, -1);
            fillWedgeH(g, i1 + k1 + 2, j1, k1, 1);
            fillWedgeV(g, i1, j1 - 3, k1, -1);
            fillWedgeV(g, i1, j1 + k1 + 2, k1, 1);
            break;
        }

        case 13:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 0, 88, 55);
            stateTimer--;
            // When the foul message ends the turn passes (outside gameMode 3 and challenges), then
            // the table is set up for the result code.
            if(stateTimer == 0)
            {
                if(gameMode != 3 && ruleSet != 1)
                {
                    if(turnScore > stats[10 + currentPlayer])
                        stats[10 + currentPlayer] = turnScore;
                    turnScore = 0;
                    currentPlayer ^= 1;
                }
                if(shotResult < 5)
                {
                    // Variant 0: codes 1 to 3 give the incoming player an extra visit through
                    // pendingFlag; code 4 also respots the cue ball.
                    if(variant == 0)
                    {
                        if(shotResult != 1 && shotResult != 2 && shotResult != 3)
                        {
                            if(shotResult == 4)
                            {
                                if(gameMode != 3 && ruleSet != 1)
                                {
                                    pendingFlag = 1;
                                    pendingTimer = 0;
                                }
                                findCueBallSpot();
                                state = 0;
                            }
                            break;
                        }
                        pendingFlag = 1;
                        pendingTimer = 0;
                        state = 0;
                        break;
                    }
                    // Other variants respot the cue ball for ball in hand.
                    findCueBallSpot();
                    state = 0;
                    break;
                }
                if(shotResult == 5)
                {
                    // Group 255 pocketed in variant 2 is respotted and play continues; other
                    // variants end the game.
                    if(variant == 2)
                    {
                        placeSpotBall();
                        if(balls[0][21] == 0)
                        {
                            findCueBallSpot();
                            shotResult = 4;
                        }
                        state = 0;
                        break;
                    }
                    stateTimer = 50;
                    state = 15;
                }
            }
            break;

        case 14:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 7, 88, 55);
            stateTimer--;
            if(stateTimer == 0)
            {
                turnScore = 0;
                currentPlayer ^= 1;
                // Bad break in variant 0: re-rack, the other player breaks with ball in hand and
                // an extra visit.
                if(variant == 0)
                {
                    setupRack();
                    pendingFlag = 1;
                    pendingTimer = 0;
                    shotResult = 4;
                    state = 0;
                    break;
                }
                // Variant 2: slot 5 returns if pocketed and the cue ball is in hand.
                if(variant == 2)
                {
                    if(balls[5][21] == 0)
                        placeSpotBall();
                    findCueBallSpot();
                    shotResult = 4;
                    state = 0;
                    break;
                }
                if(gameMode == 0 && currentPlayer == 1)
                {
                    // The AI's answer cycles on the low two bits of its counter: 1 re-racks and
                    // breaks, 2 and 3 re-rack and pass the break, 0 plays on.
                    nineBallCount++;
                    if((nineBallCount & 3) != 0)
                    {
                        setupRack();
                        if((nineBallCount & 3) != 1)
                        {
                            lastPlayer = currentPlayer;
                            currentPlayer ^= 1;
                        }
                        shotResult = 4;
                    }
                    state = 0;
                    break;
                }
                menuCursor = 0;
                state = 28;
                cameraMode = 0;
            }
            break;

        case 15:
            g.setClip(0, 0, 176, 220);
            if(gameMode != 3)
            {
                int i2;
                if(gameMode == 0)
                    i2 = 48 + currentPlayer;
                else
                    i2 = 1 + currentPlayer;
                view.drawMessage(g, i2, 88, 55);
            }
            stateTimer--;
            if(stateTimer == 0)
            {
                // Player 0 beating the AI gets the winner's menu; every other end gets menu kind
                // 1.
                if(gameMode == 0 && currentPlayer == 0)
                    menuKind = 2;
                else
                    menuKind = 1;
                setupMenu();
                state = 16;
            }
            break;

        case 16:
            g.setClip(0, 0, 176, 220);
            view.drawMenu(g, ruleSet, menuCursor, menuItems, menuCount);
            break;

        case 17:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 6, 88, 55);
            view.drawStats(g);
            break;

        case 18:
            // Prepares the challenge text once, then waits in state 20 or 21.
            view.setChallenge(challengeIndex, 168);
            menuCursor = 0;
            state = 20;
            break;

        case 19:
            view.setChallenge(challengeIndex, 168);
            menuCursor = 0;
            state = 21;
            break;

        case 20:
        case 21:
            g.setClip(0, 0, 176, 220);
            view.drawChallenge(g, challengeIndex, menuCursor, 4, 16, 168, state == 20);
            break;

        case 22:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 41, 88, 55);
            break;

        case 24:
            g.setClip(0, 0, 176, 220);
            view.drawChallengeComplete(g, challengeIndex, 4, 16, 168);
            break;

        case 25:
            g.setClip(0, 0, 176, 220);
            view.drawHelp(g, menuCursor, 4, 168);
            break;

        case 26:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 3 + currentPlayer, 88, 55);
            view.drawMessage(g, 5, 88, 55 + view.panelOffsets[1] + 4);
            view.drawLeftLabel(g);
            break;

        case 27:
            g.setClip(0, 0, 176, 220);
            if(variant == 0)
            {
                view.drawOptions(g, 8, 23, 2, menuCursor);
                break;
            }
            view.drawOptions(g, 8, 9, 2, menuCursor);
            break;

        case 28:
            g.setClip(0, 0, 176, 220);
            view.drawOptions(g, 11 + currentPlayer, 13, 3, menuCursor);
            break;

        case 29:
            g.setClip(0, 0, 176, 220);
            view.drawOptions(g, 16 + currentPlayer, 18, 2, menuCursor);
            break;

        case 30:
            g.setClip(0, 0, 176, 220);
            view.drawOptions(g, 20, 18, 2, menuCursor);
            break;

        case 31:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 21, 88, 55);
            stateTimer--;
            if(stateTimer == 0)
                state = 0;
            break;

        case 32:
            g.setClip(0, 0, 176, 220);
            g.drawImage(camImage, 2, 219, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(gmImage, 174, 219, Graphics.RIGHT | Graphics.BOTTOM);
            break;

        case 33:
            g.setClip(0, 0, 176, 220);
            view.drawMessage(g, 22, 88, 0);
            view.drawLeftLabel(g);
            break;

        default:
            break;
        }
    }

    /**
     * Loads stage i of the game assets, called once per frame by drawTransitionIn with i from 0 to
     * 12; stages 2 and 9 to 12 do nothing. Any exception sets loadFailed, after which
     * drawTransitionIn unloads everything and starts over from stage 0.
     */
    private static void loadAssets(int i, boolean flag)
    {
        midlet.getAppProperty("UNITYFORCELANGUAGE");
        System.gc();
        try
        {
            switch(i)
            {
            case 0:
            {
                ballImages = new Image[16];
                byte abyte2[] = readBytes("/solid.png", 1809);
                byte abyte0[] = readBytes("/solidpal.bin", 233);
                // Nine solid-ball images from one PNG body with nine patches, then seven stripe
                // images from another.
                for(int i2 = 0; i2 < 9; i2++)
                    ballImages[i2] = sliceImage(abyte2, abyte0, 1809, i2);

                System.gc();
                byte abyte3[] = readBytes("/stripe.png", 1894);
                byte abyte4[] = readBytes("/stripepal.bin", 183);
                for(int i3 = 0; i3 < 7; i3++)
                    ballImages[9 + i3] = sliceImage(abyte3, abyte4, 1894, i3);

                System.gc();
                ballOffsets = readBytes("/balls.bin", 128);
                break;
            }

            case 1:
                offscreen = Image.createImage(176, 220);
                offscreenGraphics = offscreen.getGraphics();
                break;

            case 3:
                loadSinTable();
                // 2748 bytes read as 687 ints; setupRack indexes it by challengeIndex.
                chalData = readInts("/chal.bin", 2748);
                cueImage = Image.createImage("/cue.png");
                gmImage = Image.createImage("/gm.png");
                gsImage = Image.createImage("/gs.png");
                loadLanguageAssets(view.languageId, false);
                break;

            case 4:
                spinjumpImage = Image.createImage("/spinjump.png");
                spinData = readBytes("/spinjump.bin", 12);
                ripImage = Image.createImage("/rip.png");
                loadLanguageAssets(view.languageId, true);
                mysImage = Image.createImage("/mys.png");
                nineBallsImage = Image.createImage("/9balls.png");
                camImage = Image.createImage("/cam.png");
                break;

            case 5:
                if(variant != 0 && ruleSet != 1)
                    iconImage = Image.createImage("/icons2.png");
                else
                    iconImage = Image.createImage("/icons.png");
                iconData = readBytes("/icons.bin", 12);
                cueballImage = Image.createImage("/cueball.png");
                break;

            case 6:
            {
                byte abyte1[] = readBytes("/shadpals.bin", 48);
                // The shadow image uses the patch matching the theme.
                shadowImage = sliceImage(readBytes("/shadow.png", 288), abyte1, 288, colorIndex);
                shadowData = readBytes("/shadow.bin", 100);
                // In the 64-byte file, words 0 to 15 are eight (start, step) pairs, 16 to 23 the
                // shared increment mask, 24 to 31 the equal-magnitude entries.
                atanTable = new short[1032];
                short aword1[] = readShorts("/atan.bin", 64);
                System.arraycopy(aword1, 24, atanTable, 1024, 8);
                int j1 = 0;
                int l1 = 0;
                while(j1 < 16) 
                {
                    fillAtan(aword1, aword1[j1], l1, aword1[j1 + 1]);
                    j1 += 2;
                    l1 += 128;
                }
                accentColor = themeColors[colorIndex];
                break;
            }

            case 7:
                mainTrans = new AffineTrans();
                tmpTrans = new AffineTrans();
                rotTrans = new AffineTrans();
                tmpTrans2 = new AffineTrans();
                rotTrans2 = new AffineTrans();
                camTrans = new AffineTrans();
                projTrans = new AffineTrans();
                tmpVecIn = new Vector3D();
                tmpVecOut = new Vector3D();
                bmpBuffer = readBytes("/balls.bmp", 17462);
                // Writes 160/256 of the theme colour into a palette entry of the ball texture in
                // blue, green, red order, as BMP palettes store it.
                bmpBuffer[58] = (byte)(((themeColors[colorIndex] & 0xff) * 160) >> 8);
                bmpBuffer[59] = (byte)((((themeColors[colorIndex] >> 8) & 0xff) * 160) >> 8);
                bmpBuffer[60] = (byte)((((themeColors[colorIndex] >> 16) & 0xff) * 160) >> 8);
                ballTexture = new Texture(bmpBuffer, true);
                ballLayout = new FigureLayout();
                ballLayout.setParallelSize(176, 220);
                ballLayout.setCenter(0, 0);
                mainTrans.setIdentity();
                ballLayout.setAffineTrans(mainTrans);
                tableMbc = readBytes("/pooltable.mbc", 9993);
                bmpBuffer = readBytes("/pooltable.bmp", 17462);
                // The table texture gets the theme colour itself.
                bmpBuffer[570] = (byte)(themeColors[colorIndex] & 0xff);
                bmpBuffer[571] = (byte)((themeColors[colorIndex] >> 8) & 0xff);
                bmpBuffer[572] = (byte)((themeColors[colorIndex] >> 16) & 0xff);
                tableFigure = new Figure(tableMbc);
                tableLayout = new FigureLayout();
                tableTexture = new Texture(bmpBuffer, true);
                tableFigure.setTexture(tableTexture);
                tableLayout.setPerspective(1, 8000, 604);
                tableLayout.setCenter(88, 110);
                // Direction (0, 2895, 2895) is a 45 degree unit vector in 4096 scale; the room's
                // light uses a lower second value, 614 against 1638.
                light1 = new Light(new Vector3D(0, 2895, 2895), 2457, 1638);
                tableEffect = new Effect3D(light1, 0, false, null);
                roomMbc = readBytes("/room01.mbc", 4397);
                switch(variant)
                {
                case 1:
                    roomBmp = readBytes("/room02.bmp", 17462);
                    break;

                case 2:
                    roomBmp = readBytes("/room03.bmp", 17462);
                    break;

                default:
                    roomBmp = readBytes("/room01.bmp", 17462);
                    break;
                }
                roomFigure = new Figure(roomMbc);
                roomLayout = new FigureLayout();
                roomFigure.setTexture(new Texture(roomBmp, true));
                roomLayout.setPerspective(1, 8000, 604);
                roomLayout.setCenter(88, 110);
                light2 = new Light(new Vector3D(0, 2895, 2895), 2457, 614);
                roomEffect = new Effect3D(light2, 0, false, null);
                pathBuffer = new int[300];
                railHits = new int[300];
                break;

            case 8:
                // Game arrays are allocated last; resetGame and setupRack write into them after
                // this stage.
                hudText = new char[6];
                cellHeads = new int[64];
                frameBalls = new short[24][51];
                balls = new int[16][27];
                pocketedBalls = new int[16];
                System.gc();
                break;

            default:
                break;
            }
        }
        catch(Exception e)
        {
            loadFailed = 1;
        }
    }

    /**
     * Loads either the spin and power labels or the HUD sheet for languages 0 to 4; other ids load
     * nothing, and failures leave the fields unchanged.
     */
    public static void loadLanguageAssets(int language, boolean hud)
    {
        int j = 0;
        String suffix = "_en";
        switch(language)
        {
        case 0:
            suffix = "_en";
            j = 12;
            break;

        case 1:
            suffix = "_fr";
            j = 12;
            break;

        case 2:
            suffix = "_de";
            j = 12;
            break;

        case 3:
            suffix = "_it";
            j = 12;
            break;

        case 4:
            suffix = "_es";
            j = 12;
            break;
        }
        if(j != 0)
            try
            {
                if(!hud)
                {
                    spinLabel = Image.createImage("/spin" + suffix + ".png");
                    powerLabel = Image.createImage("/power" + suffix + ".png");
                } else
                {
                    hudImage = Image.createImage("/hud" + suffix + ".png");
                    // Twelve bytes: three 4-byte metric entries for the HUD sheet.
                    hudData = readBytes("/hud" + suffix + ".bin", j);
                }
            }
            catch(Exception e) { }
    }

    /**
     * Drops references to game assets and arrays so the collector can reclaim them before the menu
     * view builds its screen.
     */
    private static void unloadAssets(boolean flag)
    {
        if(ballImages != null)
        {
            for(int i = 0; i < 16; i++)
                ballImages[i] = null;

        }
        ballImages = null;
        ballOffsets = null;
        offscreenGraphics = null;
        offscreen = null;
        sinTable = null;
        chalData = null;
        cueImage = null;
        gmImage = null;
        gsImage = null;
        spinLabel = null;
        powerLabel = null;
        spinjumpImage = null;
        spinData = null;
        ripImage = null;
        hudImage = null;
        hudData = null;
        mysImage = null;
        nineBallsImage = null;
        camImage = null;
        iconImage = null;
        iconData = null;
        cueballImage = null;
        shadowImage = null;
        shadowData = null;
        atanTable = null;
        cachedA = null;
        cachedB = null;
        pathBuffer = null;
        railHits = null;
        hudText = null;
        cellHeads = null;
        frameBalls = (short[][])null;
        balls = (int[][])null;
        pocketedBalls = null;
        System.gc();
    }

    /**
     * Starts a new game on already loaded assets; needs the arrays from stage 8.
     */
    private static void resetGame()
    {
        frameIndex = 0;
        recordSlot = 0;
        clearStats();
        setupRack();
        // Every depth bucket starts empty, as drawBalls requires.
        for(int i = 0; i < 64; i++)
            cellHeads[i] = -1;

        currentPlayer = 0;
        if(ruleSet == 1)
        {
            state = 18;
        } else
        {
            // Outside challenges the first player is random, and the opening message in state 26
            // leads to ball in hand.
            currentPlayer = random.nextInt() >> 5 & 1;
            state = 26;
        }
        lastPlayer = currentPlayer;
        stateTimer = 25;
        System.gc();
    }

    /**
     * Replays one recorded frame into the displayed slot: absolute positions at the start, packed
     * deltas after, with the cursor held for recordDelay frames and looping back at the end
     * marker.
     */
    private static void applyRecord()
    {
        int i = recordLength;
        int j;
        if(i == 0)
        {
            // Starting over forces the camera preset to reload.
            lastCameraMode = -1;
            j = 0;
        } else
        {
            j = 1;
        }
        // the first frame holds absolute positions, later frames packed byte deltas
        for(int l = 0; l < 16; l++)
        {
            if((recordBuffer[i + 0] & 0xffff) == 32896)
            {
                frameBalls[frameIndex][l * 3 + 0] = -32768;
            } else
            if(j == 0)
            {
                frameBalls[frameIndex][l * 3 + 0] = recordBuffer[i + 0];
                frameBalls[frameIndex][l * 3 + 1] = recordBuffer[i + 1];
            } else
            {
                // Sign-extends each byte of the packed delta: a low byte of 0xFE adds -2 to x.
                frameBalls[frameIndex][l * 3 + 0] += (recordBuffer[i] & 0xff) << 24 >> 24;
                frameBalls[frameIndex][l * 3 + 1] += (recordBuffer[i] & 0xff00) << 16 >> 24;
            }
            if(j == 0)
                i += 2;
            else
                i++;
            if(l == 0)
            {
                frameBalls[frameIndex][l * 3 + 2] = recordBuffer[i];
                i++;
            } else
            {
                frameBalls[frameIndex][l * 3 + 2] = 0;
            }
        }

        frameBalls[frameIndex][48] = 0;
        // Skips the stored camera word; the view comes from the replay's own camera choice.
        i++;
        // While the delay runs the cursor stays put, so the first frame is shown again.
        if(recordDelay > 0)
            recordDelay--;
        else
            recordLength = i;
        // At the end marker the replay restarts after another 10-frame hold.
        if((recordBuffer[i + 0] & 0xffff) == 32897)
        {
            recordLength = 0;
            recordDelay = 10;
        }
    }

    /**
     * One game frame: turns a pending pause request into the pause menu, runs tick when no shot is
     * in flight, advances the shot replay ring when one is, and updates the camera.
     */
    private static void update()
    {
        if(repaintPending)
        {
            keyBits = 0;
            // Not in state 10, the single frame that strikes the ball.
            if(state != 10)
            {
                repaintPending = false;
                // A charge in progress is dropped back to the confirm state.
                if(state == 6)
                {
                    powerRamp = 0;
                    power = 0;
                    state = 5;
                }
                // From play states the pause menu opens; from replay the display slot steps back
                // to the live one first.
                if(state != 16 && state != 25 && state != 19 && state != 21 && state != 17)
                {
                    if(state == 32)
                    {
                        frameIndex--;
                        if(frameIndex < 0)
                            frameIndex = 23;
                    } else
                    {
                        returnState = state;
                    }
                    setupMenu();
                    state = 16;
                }
            }
        }
        if(state != 12)
        {
            tick();
            if(state == 33)
            {
                // The hint path is redrawn each frame while the hint shows.
                redrawFlags |= 2;
            } else
            if(state == 32)
            {
                applyRecord();
            } else
            if(state == 3)
            {
                // Star toggles view flag 2, which hides the traced aim path.
                if((keyBits & 0x80) != 0)
                {
                    view.viewFlags ^= 2;
                    keyBits = 0;
                }
                if((view.viewFlags & 2) == 0)
                    traceCushionPath(cueAngle, 600);
            }
        }
        if(state == 12)
        {
            // Simulation continues only while something moves; the display still steps through the
            // ring afterwards.
            if(recordFlag != 0)
                updateState();
            frameIndex++;
            if(frameIndex == 24)
                frameIndex = 0;
            // The shot is judged once the display reaches the last simulated frame.
            if(frameIndex == recordSlot)
                updateTurn();
        }
        updateCamera();
    }

    /**
     * Draws background, balls and paths, the aim guide while aiming or while the AI prepares, the
     * HUD at y = 1, then the state overlay, which also advances some timed states.
     */
    private static void render(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        drawScreen(g);
        drawBalls(g);
        if(state == 3 || state == 7 || state == 8 || state == 4 || state == 5 || state == 6)
            drawAimGuide(g, cueAngle);
        drawHud(g, 1);
        drawTableView(g);
    }

}
