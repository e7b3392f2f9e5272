import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class TwoPlayersTest
{
    @Test
    public void turnsPassTheWinnerIsShownAndThePauseMenuRestarts() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        PoolCanvas.random = new Random(5);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 4, 100));
        assertEquals(1, PoolCanvas.gameMode);
        // a few turns, then restart from the pause menu
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return PoolCanvas.stats[0] + PoolCanvas.stats[1] >= 3 && Phone.state() == 3;
        }, 20000));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        int[] items = (int[])Phone.field("menuItems");
        int restart = 0;
        while(items[restart] != 2)
            restart++;
        for(int i = 0; i < restart; i++)
            Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(26, Phone.state());
        assertEquals(0, PoolCanvas.stats[0] + PoolCanvas.stats[1]);
        // play it out: each change of turn announces the player to play
        boolean[] announced = new boolean[2];
        assertTrue(Phone.framesUntil(() -> {
            try
            {
                if(Phone.state() == 1 && PoolCanvas.currentPlayer != Phone.intField("lastPlayer"))
                    announced[PoolCanvas.currentPlayer] = true;
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
            Phone.playOn();
            return Phone.state() == 15;
        }, 400000));
        assertArrayEquals(new boolean[] {true, true}, announced);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 16, 100));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2, 100));
        assertEquals(0, Phone.viewInt("screen"));
    }
}
