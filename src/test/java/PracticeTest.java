import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class PracticeTest
{
    @Test
    public void playsAloneAndCountsThePots() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        PoolCanvas.random = new Random(2);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 4, 100));
        assertEquals(3, PoolCanvas.gameMode);
        int player = PoolCanvas.currentPlayer;
        assertTrue(Phone.framesUntil(() -> {
            assertEquals(player, PoolCanvas.currentPlayer);
            Phone.playOn();
            return PoolCanvas.stats[player] >= 6 && Phone.state() == 3;
        }, 50000));
        int[][] balls = (int[][])Phone.field("balls");
        int potted = 0;
        for(int i = 1; i < 16; i++)
            if(balls[i][21] == 0)
                potted++;
        assertTrue(potted > 0);
        assertEquals(potted, PoolCanvas.stats[6 + player]);
        assertEquals(0, PoolCanvas.stats[1 - player]);
    }
}
