/*
 * Plays a full game of each of the three variants against the CPU, at levels 9, 4 and 0, each with
 * its own random seed, choosing everything through key taps. The first time player 0 is to shoot
 * in state 11, useTheControls steps through cue ball placement, aim, camera, spin and power, then
 * checks the recorded frames of the shot. Each game's stats are added to a running total for the
 * final check.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class VsCpuTest
{
    private static int[] cueBall() throws Exception
    {
        return ((int[][])Phone.field("balls"))[0];
    }

    /** The player's controls at the first shot: cue ball in hand, aim, camera, spin with swerve and jump, power bar. */
    private static void useTheControls() throws Exception
    {
        // Slot 0 of the cue ball is its x, which holding LEFT must lower.
        int x = cueBall()[0];
        Phone.hold(Phone.LEFT, 3);
        assertTrue(cueBall()[0] < x);
        Phone.tap(Phone.FIRE);
        Phone.framesUntil(() -> Phone.state() == 33, 100);
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.state());
        int angle = Phone.intField("cueAngle");
        Phone.tap(Phone.RIGHT);
        // RIGHT adds 2 to cueAngle, kept in 0 to 511 by the mask (511 + 2 = 513 & 0x1ff = 1); LEFT
        // takes it back.
        assertEquals((angle + 2) & 0x1ff, Phone.intField("cueAngle"));
        Phone.tap(Phone.LEFT);
        assertEquals(angle, Phone.intField("cueAngle"));
        Phone.tap(Phone.DOWN);
        assertEquals(2, Phone.intField("cameraMode"));
        Phone.tap(Phone.UP);
        assertEquals(1, Phone.intField("cameraMode"));
        Phone.tap(Phone.FIRE);
        assertEquals(4, Phone.state());
        Phone.tap(Phone.UP);
        assertTrue(Phone.intField("aimDX") > 0);
        // Holding UP takes spinX to 128, and a single DOWN then brings it back to 0.
        Phone.hold(Phone.UP, 16);
        assertEquals(128, Phone.intField("spinX"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.intField("spinX"));
        // Holding DOWN then raises spinY to 64.
        Phone.hold(Phone.DOWN, 24);
        assertEquals(64, Phone.intField("spinY"));
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(6, Phone.state());
        // With the power bar running for ten frames, power must be above zero; FIRE then starts
        // the shot.
        Phone.frames(10);
        assertTrue(Phone.intField("power") > 0);
        Phone.tap(Phone.FIRE);
        assertEquals(12, Phone.state());
        // a jump shot: the cue ball leaves the cloth in the frames the shot has run ahead
        int height = 0;
        // Only frame[2] is read, the third value of the first triple in each recorded frame.
        for(short[] frame : (short[][])Phone.field("frameBalls"))
            height = Math.max(height, frame[2]);
        assertTrue(height > 0);
    }

    @Test
    public void playsEachGameTypeAgainstTheCpuToItsEnd() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        int[] levels = {9, 4, 0};
        int[] total = new int[12];
        boolean controls = false;
        for(int variant = 0; variant < 3; variant++)
        {
            // Seeding for each variant makes every game's rack and CPU choices repeat from run to
            // run.
            PoolCanvas.random = new Random(variant);
            Phone.tap(Phone.FIRE);
            for(int i = 0; i < variant; i++)
                Phone.tap(Phone.DOWN);
            Phone.tap(Phone.FIRE);
            // Nine UP taps, then levels[variant] DOWN taps, must leave aiParams equal to that row
            // of cpuLevels.
            for(int i = 0; i < 9; i++)
                Phone.tap(Phone.UP);
            for(int i = 0; i < levels[variant]; i++)
                Phone.tap(Phone.DOWN);
            Phone.tap(Phone.FIRE);
            assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 4, 100));
            assertEquals(variant, PoolCanvas.variant);
            assertArrayEquals(PoolCanvas.cpuLevels[levels[variant]], PoolCanvas.aiParams);
            boolean over = false;
            // Ends once state 15 has been seen and the state is 16, or after 200000 passes.
            for(int i = 0; i < 200000 && !(over && Phone.state() == 16); i++)
            {
                if(!controls && Phone.state() == 11 && PoolCanvas.currentPlayer == 0)
                {
                    useTheControls();
                    controls = true;
                }
                over |= Phone.state() == 15;
                Phone.playOn();
            }
            assertTrue(over);
            for(int i = 0; i < 12; i++)
                total[i] += PoolCanvas.stats[i];
            // The player to move at the end is taken as the winner: player 0 must lead to screen
            // 5, and otherwise to screen 2.
            boolean won = PoolCanvas.currentPlayer == 0;
            Phone.tap(Phone.FIRE);
            assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2 && PoolCanvas.view.menuTimer == 0, 100));
            assertEquals(won ? 5 : 2, Phone.viewInt("screen"));
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.tap(Phone.RIGHT_SOFT);
        }
        // both sides shot, potted and fouled over the three games
        assertTrue(controls);
        // stats[0], stats[1], stats[6] and stats[7] must each be positive, and stats[8] + stats[9]
        // too.
        assertTrue(total[0] > 0 && total[1] > 0 && total[6] > 0 && total[7] > 0 && total[8] + total[9] > 0);
    }
}
