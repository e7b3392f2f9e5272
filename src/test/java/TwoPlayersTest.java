/*
 * Starts a two-player game and lets it play itself until stats[0] and stats[1] add up to at least
 * three. It then restarts from the pause menu and checks that they are zero again. Next it plays
 * to state 15, noting which players were announced, and finally checks that FIRE on the closing
 * menu returns to the main menu at screen 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayersTest
{
    @Test
    public void turnsPassTheWinnerIsShownAndThePauseMenuRestarts() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(5, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(1, PoolCanvas.gameMode);
        // a few turns, then restart from the pause menu
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return PoolCanvas.stats[0] + PoolCanvas.stats[1] >= 3 && Phone.state() == 3;
        }, 20000));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        Phone.menu(2);
        assertEquals(26, Phone.state());
        assertEquals(0, PoolCanvas.stats[0] + PoolCanvas.stats[1]);
        // play it out: each change of turn announces the player to play
        boolean[] announced = new boolean[2];
        assertTrue(Phone.framesUntil(() -> {
            try
            {
                // In state 1, a currentPlayer that differs from lastPlayer marks that player as
                // announced; the check runs before playOn moves the game on.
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
        // After state 15 the game must reach state 16 within 100 frames, where FIRE leads back to
        // scene 2.
        assertTrue(Phone.framesUntil(() -> Phone.state() == 16, 100));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2, 100));
        assertEquals(0, Phone.viewInt("screen"));
    }
}
