/*
 * Plays a practice game from the menu and lets the game play itself until the shooter's
 * stats[player] reaches 6 and the state is back at 3. It then counts the balls off the table and
 * checks that stats[6 + player] matches that count and that the other player's stats stay at zero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest
{
    @Test
    public void playsAloneAndCountsThePots() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(2, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(3, PoolCanvas.gameMode);
        int player = PoolCanvas.currentPlayer;
        assertTrue(Phone.framesUntil(() -> {
            // The turn must never pass in this mode, so the shooter is checked on every frame
            // before the game moves on.
            assertEquals(player, PoolCanvas.currentPlayer);
            Phone.playOn();
            return PoolCanvas.stats[player] >= 6 && Phone.state() == 3;
        }, 50000));
        int[][] balls = (int[][])Phone.field("balls");
        int potted = 0;
        // Slot 21 is zero for a ball that is off the table; index 0 is skipped.
        for(int i = 1; i < 16; i++)
            if(balls[i][21] == 0)
                potted++;
        assertTrue(potted > 0);
        assertEquals(potted, PoolCanvas.stats[6 + player]);
        assertEquals(0, PoolCanvas.stats[1 - player]);
    }
}
