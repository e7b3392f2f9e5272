/*
 * Plays a game against the first CPU opponent on seed 8 until a hint panel (state 33) names a
 * pocket. It checks that this is player 0's turn, that the drawn path has at least two segments
 * and starts at the cue ball, and that the suggested ball fits the target. Fire then leaves the
 * hint for aiming.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HintTest
{
    @Test
    public void suggestsAShotBeforeThePlayersTurnAgainstTheCpu() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(8, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // past the break, a turn where the hint names a ball and a pocket
        assertTrue(Phone.framesUntil(() -> {
            try
            {
                if(Phone.state() == 33 && Phone.intField("bestPocket") >= 0)
                    return true;
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
            Phone.playOn();
            return false;
        }, 50000));
        assertEquals(0, PoolCanvas.currentPlayer);
        int[][] balls = (int[][])Phone.field("balls");
        int[] path = (int[])Phone.field("segmentBuffer");
        int ball = Phone.intField("bestBall");
        assertTrue(Phone.intField("segmentCount") >= 2);
        assertEquals(balls[0][0], path[0]);
        assertEquals(balls[0][1], path[1]);
        int target = Phone.intField("targetBall");
        assertTrue(balls[ball][21] != 0 && (balls[ball][17] == target || (target < 0 && balls[ball][17] < 2)));
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.state());
    }
}
