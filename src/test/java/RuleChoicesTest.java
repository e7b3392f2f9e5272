import static org.junit.Assert.*;

import org.junit.Test;

public class RuleChoicesTest
{
    /** A two-player game of the given type, on to the break. */
    private static void twoPlayers(int variant)
    {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        for(int i = 0; i < variant; i++)
            Phone.tap(Phone.DOWN);
        Phone.newGame(1, Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 26, 10));
        assertEquals(variant, PoolCanvas.variant);
        Phone.tap(Phone.FIRE);
    }

    private static void backToTheMainMenu() throws Exception
    {
        PoolCanvas.nextScene = 2;
        PoolCanvas.setScene(1);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2 && PoolCanvas.view.menuTimer == 0, 100));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
    }

    /** Aim a few steps right of the table's centre, strike with the power bar stopped after the given frames. */
    private static void breakOff(int right, int frames)
    {
        assertTrue(Phone.framesUntil(() -> Phone.state() == 3, 100));
        for(int i = 0; i < right; i++)
            Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.frames(frames);
        if(Phone.state() == 6)
            Phone.tap(Phone.FIRE);
    }

    private static int waitForChoice()
    {
        Phone.framesUntil(() -> Phone.state() >= 13 && Phone.state() != 16 || Phone.state() < 10, 3000);
        Phone.framesUntil(() -> Phone.state() >= 27 && Phone.state() <= 30 || Phone.state() == 3, 200);
        return Phone.state();
    }

    @Test
    public void groupChoiceIllegalBreakChoiceAndPushOut() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        // UK 8-ball: a break that pots a red and a yellow lets the player choose
        twoPlayers(0);
        Phone.hold(Phone.LEFT, 8);
        Phone.tap(Phone.FIRE);
        breakOff(2, 100);
        assertEquals(27, waitForChoice());
        int player = PoolCanvas.currentPlayer;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        int[] owner = (int[])Phone.field("ballOwner");
        assertEquals(1, owner[player]);
        assertEquals(0, owner[1 - player]);
        backToTheMainMenu();
        // US 8-ball: a soft break is illegal, the other player chooses to re-rack and break
        twoPlayers(1);
        Phone.tap(Phone.FIRE);
        int breaker = PoolCanvas.currentPlayer;
        breakOff(0, 1);
        assertEquals(28, waitForChoice());
        assertEquals(1 - breaker, PoolCanvas.currentPlayer);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(1 - breaker, PoolCanvas.currentPlayer);
        int[][] balls = (int[][])Phone.field("balls");
        assertEquals(100 << 16, balls[1][1]);
        assertTrue(Phone.framesUntil(() -> Phone.state() == 11, 100));
        backToTheMainMenu();
        // 9-ball: after a legal break the next player may push out, and the other answers
        twoPlayers(2);
        Phone.tap(Phone.FIRE);
        breakOff(0, 100);
        assertEquals(29, waitForChoice());
        int pusher = PoolCanvas.currentPlayer;
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.intField("placeCueBall"));
        breakOff(60, 1);
        assertEquals(30, waitForChoice());
        assertEquals(1 - pusher, PoolCanvas.currentPlayer);
        Phone.tap(Phone.FIRE);
        assertEquals(pusher, PoolCanvas.currentPlayer);
    }
}
