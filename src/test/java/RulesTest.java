/*
 * Tests PoolCanvas's private rules directly. game() sets the seed and static settings, cycles
 * scenes so a fresh table is racked, and returns the balls array. invoke() and Phone.set reach
 * private methods and fields by reflection. Each test sets the values a rule reads, calls that
 * rule, and checks the fields or return value it leaves. Because this state is static and shared
 * by all tests, each test racks with game() before it edits the table.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, reached through PoolCanvas's private state. */
public class RulesTest
{
    /**
     * Runs once for the class, so every test here shares one running phone, and game() re-racks on
     * it.
     */
    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.start();
        Phone.takeClock();
    }

    private static Object invoke(String name, Object... args) throws Exception
    {
        // Matches by name only and invokes with a null target, so the named method must be static;
        // exceptions thrown inside it come back wrapped in InvocationTargetException.
        for(Method method : PoolCanvas.class.getDeclaredMethods())
            if(method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        // Reached when no method declared on PoolCanvas itself has the name; inherited methods are
        // not searched.
        throw new NoSuchMethodException(name);
    }

    /** Loads a game as the front end starts one and racks it. */
    private static int[][] game(int mode, int rules, int variant, int table) throws Exception
    {
        // A fixed seed makes the rack, and anything else drawn from random, the same on every run.
        PoolCanvas.random = new Random(1);
        PoolCanvas.gameMode = mode;
        PoolCanvas.ruleSet = rules;
        PoolCanvas.variant = variant;
        PoolCanvas.challengeIndex = table;
        // If a table is already up (scene 4), the test first goes through scene 1 to scene 2, so
        // each call racks a new game rather than reusing one.
        if(PoolCanvas.scene == 4)
        {
            PoolCanvas.nextScene = 2;
            PoolCanvas.setScene(1);
            assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2, 100));
        }
        // Loading is triggered by setScene(3) with nextScene 4; framesUntil runs frames until
        // scene 4 arrives, failing after 100.
        PoolCanvas.nextScene = 4;
        PoolCanvas.setScene(3);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 4, 100));
        return (int[][])Phone.field("balls");
    }

    /** Only these balls on the table: index, x, y, type. */
    private static void layout(int[][] balls, int[]... placed)
    {
        // Clearing slot 21 on every ball takes them all off the table before the listed ones are
        // put back.
        for(int[] ball : balls)
            ball[21] = 0;
        for(int[] p : placed)
        {
            // Each placed ball is zeroed first, so nothing from earlier play remains. x and y go
            // in as 16.16 fixed point (x 84 becomes 84 << 16 = 5505024), slot 17 takes the type,
            // and slot 21 = 1 puts the ball on the table.
            java.util.Arrays.fill(balls[p[0]], 0);
            balls[p[0]][0] = p[1] << 16;
            balls[p[0]][1] = p[2] << 16;
            balls[p[0]][17] = p[3];
            balls[p[0]][21] = 1;
        }
    }

    @Test
    public void foulsInEachGameType() throws Exception
    {
        // The table is racked once; each case then rewrites only the values it varies before
        // calling checkFoul.
        int[][] balls = game(1, 0, 0, 0);
        // variant, groups of player 1, target, type of the ball hit first (-1 none), a ball reached a cushion,
        // push-out, free shot, expected foul, the balls potted
        int[][] cases = {
            {0, -1, -1, 0, 1, 0, 0, 0}, {0, -1, -1, -1, 1, 0, 0, 1}, {0, -1, -1, 255, 1, 0, 0, 2},
            {0, 0, 0, 1, 1, 0, 0, 2}, {0, 0, 0, 0, 1, 0, 0, 3, 1}, {0, 0, 0, 0, 1, 0, 0, 4, 254},
            {0, 0, 0, 0, 1, 0, 0, 5, 255}, {0, 0, 255, 255, 1, 0, 0, 6, 255}, {0, 0, 255, 255, 1, 0, 0, 5, 255, 254},
            {0, 0, 0, 1, 1, 0, 1, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
            {1, 0, 0, 0, 0, 0, 0, 2}, {1, 0, 0, 0, 1, 0, 0, 0}, {1, 0, 0, 0, 1, 0, 0, 5, 255}, {1, 1, 255, 255, 1, 0, 0, 6, 255},
            {2, -1, 3, 3, 1, 0, 0, 0}, {2, -1, 3, 5, 1, 0, 0, 2}, {2, -1, 3, 3, 1, 0, 0, 6, 255},
            {2, -1, 3, 5, 1, 0, 0, 5, 255}, {2, -1, 3, 5, 0, 1, 0, 0}, {2, -1, 3, 3, 1, 0, 0, 4, 254}};
        for(int[] c : cases)
        {
            PoolCanvas.variant = c[0];
            ((int[])Phone.field("ballOwner"))[0] = c[1];
            Phone.set("targetBall", c[2]);
            balls[1][17] = c[3];
            // With c[3] = -1 no ball was hit, so contactBall is -1; otherwise ball 1, given type
            // c[3], is the first contact.
            Phone.set("contactBall", c[3] < 0 ? -1 : 1);
            for(int[] ball : balls)
                ball[24] = 0;
            // Slot 24 is cleared on every ball and then only ball 2 gets c[4], so c[4] = 0 means
            // no ball reached a cushion.
            balls[2][24] = c[4];
            Phone.set("placeCueBall", c[5]);
            Phone.set("pendingFlag", c[6]);
            Phone.set("pendingTimer", 0);
            int[] potted = (int[])Phone.field("pocketedBalls");
            // Entries after the first eight are the potted types, copied with their count; {0, 0,
            // 255, 255, 1, 0, 0, 5, 255, 254} lists 255 and 254, so the count is 2.
            for(int i = 8; i < c.length; i++)
                potted[i - 8] = c[i];
            Phone.set("pocketedCount", c.length - 8);
            // The case itself is the failure message, so a mismatch names its row; the boxed
            // return is compared with c[7].
            assertEquals(java.util.Arrays.toString(c), c[7], invoke("checkFoul"));
        }
    }

    /** The shot just played: first contact with ball 1, these balls potted (taken off the table), one ball at a cushion. */
    private static void played(int[][] balls, int... potted) throws Exception
    {
        // Every shot here hits ball 1 first and sends ball 2 to a cushion. Each potted ball's type
        // is read from slot 17 before its slot 21 is cleared, and updateTurn then judges the shot
        // from these values.
        Phone.set("contactBall", 1);
        balls[2][24] = 1;
        int[] pockets = (int[])Phone.field("pocketedBalls");
        for(int i = 0; i < potted.length; i++)
        {
            pockets[i] = balls[potted[i]][17];
            balls[potted[i]][21] = 0;
        }
        Phone.set("pocketedCount", potted.length);
        invoke("updateTurn");
    }

    @Test
    public void theFirstPotAfterTheBreakDecidesTheGroups() throws Exception
    {
        // US 8-ball (variant 1) with no target yet and player 1 at the table.
        int[][] balls = game(1, 0, 1, 0);
        PoolCanvas.currentPlayer = 1;
        Phone.set("targetBall", -1);
        // US 8-ball: the table stays open after the break
        played(balls, 1);
        assertArrayEquals(new int[] {-1, -1}, (int[])Phone.field("ballOwner"));
        assertEquals(1, PoolCanvas.currentPlayer);
        // Potting ball 2 next sets ballOwner to {0, 1}. Player 1 keeps the turn, and stats[7]
        // counts two pots for player 1, the earlier one included.
        played(balls, 2);
        assertArrayEquals(new int[] {0, 1}, (int[])Phone.field("ballOwner"));
        assertEquals(1, PoolCanvas.currentPlayer);
        assertEquals(2, PoolCanvas.stats[7]);
        // A shot that hits a ball of the target type but pots nothing passes the turn to player 0.
        balls[1][17] = 1;
        Phone.set("targetBall", 1);
        played(balls);
        assertEquals(0, PoolCanvas.currentPlayer);
    }

    @Test
    public void nineBallGoesOnToTheLowestBallAndAPushOutPassesTheTurn() throws Exception
    {
        int[][] balls = game(1, 0, 2, 0);
        PoolCanvas.currentPlayer = 0;
        Phone.set("firstShot", false);
        Phone.set("targetBall", 1);
        // ball 1 of the rack is the one; find the two
        assertEquals(1, balls[1][17]);
        // The rack is shuffled from seed 1, so the ball of type 2 is searched for rather than
        // assumed to be at index 2.
        int two = 2;
        while(balls[two][17] != 2)
            two++;
        // Potting types 1 and 2, with type 1 hit first, moves targetNumber on to 3, and the
        // shooter stays.
        played(balls, 1, two);
        assertEquals(3, Phone.intField("targetNumber"));
        assertEquals(0, PoolCanvas.currentPlayer);
        // A shot with placeCueBall 1 that pots nothing gives the turn to player 1 and leaves the
        // state at 30.
        Phone.set("placeCueBall", 1);
        played(balls);
        assertEquals(1, PoolCanvas.currentPlayer);
        assertEquals(30, Phone.state());
    }

    @Test
    public void challengesLoadFromTheirFileFailAtTheLimitAndKeepTheBestCount() throws Exception
    {
        // challengeGroups holds the ballOwner[0] value expected for each of the 21 tables.
        int[] values = (int[])Phone.field("challengeGroups");
        // The file holds 687 little-endian ints; readInt reads big-endian, so reverseBytes swaps
        // each one (bytes 01 00 00 00 read as 0x01000000 become 1).
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/chal.bin"));
        int[] chal = new int[687];
        for(int i = 0; i < chal.length; i++)
            chal[i] = Integer.reverseBytes(file.readInt());
        int[][] balls = game(0, 1, 0, 0);
        for(int table = 0; table < 21; table++)
        {
            PoolCanvas.challengeIndex = table;
            invoke("setupRack");
            // The first 21 ints are offsets. At each offset comes a ball count n, then n triples
            // whose first two entries are x + 100 and y + 200, so a stored 140, 320 is the
            // position (40, 120).
            int at = chal[table];
            for(int i = 0; i < 16; i++)
            {
                // Indices below the count must be on the table and the rest off; the third entry
                // of each triple is not checked here.
                assertEquals(i < chal[at] ? 1 : 0, balls[i][21]);
                if(i < chal[at])
                {
                    assertEquals(chal[at + 1 + 3 * i] - 100, balls[i][0] >> 16);
                    assertEquals(chal[at + 2 + 3 * i] - 200, balls[i][1] >> 16);
                }
            }
            // Index 0 must have type 254 on every table.
            assertEquals(254, balls[0][17]);
            assertEquals(values[table], ((int[])Phone.field("ballOwner"))[0]);
        }
        // challenge 1: four shots for two reds and the black
        PoolCanvas.challengeIndex = 0;
        invoke("setupRack");
        Phone.set("targetBall", 0);
        balls[1][17] = 0;
        // With three shots already taken, a shot that hits target type 0 and pots nothing leaves
        // state 0 and shotCount at 4; the next such shot gives state 22.
        Phone.set("shotCount", 3);
        played(balls);
        assertEquals(0, Phone.state());
        assertEquals(4, Phone.intField("shotCount"));
        played(balls);
        assertEquals(22, Phone.state());
        // With balls 1 to 3 off except ball 1, set to target type 255, potting it from shotCount 2
        // gives state 23 and records 2 in bestShots[0].
        invoke("setupRack");
        Phone.set("targetBall", 255);
        Phone.set("shotCount", 2);
        for(int i = 1; i < 4; i++)
            balls[i][21] = 0;
        balls[1][17] = 255;
        played(balls, 1);
        assertEquals(23, Phone.state());
        assertEquals(2, PoolCanvas.bestShots[0]);
        // The same win from shotCount 3 must leave the best count at 2.
        invoke("setupRack");
        Phone.set("shotCount", 3);
        for(int i = 1; i < 4; i++)
            balls[i][21] = 0;
        balls[1][17] = 255;
        played(balls, 1);
        assertEquals(2, PoolCanvas.bestShots[0]);
    }

    @Test
    public void theCpuPotsAColouredBallOnAnOpenTableAndAimsPastABlocker() throws Exception
    {
        int[][] balls = game(0, 0, 0, 0);
        Phone.set("cueBallOk", false);
        Phone.set("targetBall", -1);
        // the black hangs over a pocket, a red has a clear line to another
        layout(balls, new int[] {0, 0, -100, 254}, new int[] {5, 84, 184, 255}, new int[] {1, -60, 120, 0});
        // The cast keeps cpuLevels[9] as one argument. chooseShot must return 1, and bestPocket
        // must be set to a pocket.
        assertEquals(1, invoke("chooseShot", (Object)PoolCanvas.cpuLevels[9]));
        assertTrue(Phone.intField("bestPocket") >= 0);
        // no pocket to aim at: straight at the ball, round a ball in the way on either side, across or along the table
        int[][] blocked = {{-60, 0, 60, 0, 0, 8}, {-60, 0, 60, 0, 0, -8}, {0, -60, 0, 60, 8, 0}};
        for(int[] b : blocked)
        {
            layout(balls, new int[] {0, b[0], b[1], 254}, new int[] {1, b[2], b[3], 0}, new int[] {2, b[4], b[5], 1});
            // The best shot is reset so any evaluated shot beats Integer.MAX_VALUE;
            // evaluateDirectShot must still settle on ball 1.
            Phone.set("bestBall", -1);
            Phone.set("bestCost", Integer.MAX_VALUE);
            invoke("evaluateDirectShot", 1);
            assertEquals(1, Phone.intField("bestBall"));
        }
    }

    /** The cue ball alone with these balls, struck at this angle and power; returns when everything has stopped. */
    private static void strike(int[][] balls, int angle, int power, int[]... placed) throws Exception
    {
        layout(balls, placed);
        Phone.set("cueAngle", angle);
        Phone.set("power", power);
        // Setting state 10 directly, with cueAngle and power already set, starts the shot. The
        // wait ends when the state is neither 10 nor 12, failing after 2000 frames.
        Phone.set("state", 10);
        assertTrue(Phone.framesUntil(() -> Phone.state() != 10 && Phone.state() != 12, 2000));
    }

    @Test
    public void aBallRollsIntoAPocketAndTheCueBallComesOffACushion() throws Exception
    {
        int[][] balls = game(3, 0, 0, 0);
        // From (-40, 140), angle 64 and power 6 must pot ball 1 at (-80, 180), keep ball 0 on the
        // table, and add one pot to stats[6] or stats[7].
        strike(balls, 64, 6, new int[] {0, -40, 140, 254}, new int[] {1, -80, 180, 0});
        assertEquals(0, balls[1][21]);
        assertEquals(1, balls[0][21]);
        assertEquals(1, PoolCanvas.stats[6] + PoolCanvas.stats[7]);
        // Ball 0 alone at (0, 100), struck at angle 384 with power 4, must touch a cushion and
        // stop with x between 0 and 94 and y still 100.
        strike(balls, 384, 4, new int[] {0, 0, 100, 254});
        assertEquals(1, balls[0][24]);
        int x = balls[0][0] >> 16;
        assertTrue("came back to " + x, x < 94 && x > 0);
        assertEquals(100, balls[0][1] >> 16);
    }
}
