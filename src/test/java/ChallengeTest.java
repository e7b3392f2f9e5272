import static org.junit.Assert.*;

import org.junit.Test;

public class ChallengeTest
{
    /** From the intro panel on to the first aim, past the hint. */
    private static void toTheShot()
    {
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 33, 100));
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.state());
    }

    private static void shoot()
    {
        int shots = PoolCanvas.stats[0];
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return PoolCanvas.stats[0] > shots;
        }, 2000));
    }

    @Test
    public void failsOnAFoulRetriesAndCompletesKeepingTheBestCount() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 20, 10));
        assertEquals(1, PoolCanvas.ruleSet);
        assertEquals(0, PoolCanvas.challengeIndex);
        // challenge 1 wants the reds first: a straight shot at the black in front of the cue ball fails it
        toTheShot();
        assertEquals(1, Phone.intField("shotCount"));
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 22, 2000));
        assertTrue(Phone.framesUntil(() -> Phone.state() == 16, 100));
        Phone.menu(6);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 20, 10));
        // challenge information from the pause menu, then quit to the challenge list
        toTheShot();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.menu(3);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 21, 10));
        Phone.tap(Phone.FIRE);
        assertEquals(16, Phone.state());
        Phone.menu(5);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2 && PoolCanvas.view.menuTimer == 0, 100));
        assertEquals(3, Phone.viewInt("screen"));
        // challenge 2, the black in three shots, done in one
        Phone.newGame(1, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 20, 10));
        assertEquals(1, PoolCanvas.challengeIndex);
        toTheShot();
        shoot();
        assertTrue(Phone.framesUntil(() -> Phone.state() == 24, 3000));
        assertEquals(1, PoolCanvas.bestShots[1]);
        Phone.tap(Phone.FIRE);
        Phone.menu(0);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2 && PoolCanvas.view.menuTimer == 0, 100));
        assertEquals(5, Phone.viewInt("screen"));
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.viewInt("screen"));
        assertEquals(2, ((int[])Phone.viewField("cursors"))[3]);
    }
}
