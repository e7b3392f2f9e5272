/*
 * Drives the options screen with real keys and checks the language, colour and hint settings and
 * their effects.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest
{
    /**
     * Reads the loaded line table, which GameView keeps private.
     */
    private static String text(int id) throws Exception
    {
        java.lang.reflect.Field field = GameView.class.getDeclaredField("texts");
        field.setAccessible(true);
        return ((String[])field.get(PoolCanvas.view))[id];
    }

    @Test
    public void languageColourAndHintsTakeEffect() throws Exception
    {
        Phone.start();
        // Four downs reach item 4 on the main menu, the options screen.
        for(int i = 0; i < 4; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        String[] names = {"English", "Français", "Deutsch", "Italiano", "Español"};
        String[] play = {"Play vs CPU", "Jouer contre le CPU", "Gegen CPU", "Gioca contro la CPU", "Jugar contra la CPU"};
        // Right steps the language forward and reloads the table: the fifth press wraps back to
        // English.
        for(int i = 1; i <= 5; i++)
        {
            Phone.press(Phone.RIGHT);
            assertEquals(i % 5, PoolCanvas.view.languageId);
            assertEquals(names[i % 5], text(67 + i % 5));
            assertEquals(play[i % 5], text(50));
        }
        // Left from English wraps to the last language, and three more lefts reach French (1).
        Phone.press(Phone.LEFT);
        assertEquals(4, PoolCanvas.view.languageId);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(1, PoolCanvas.view.languageId);
        Phone.press(Phone.DOWN);
        // Colour cycles 1, 2, 3, 0, and one more right leaves it on 1.
        for(int i = 1; i <= 4; i++)
        {
            Phone.press(Phone.RIGHT);
            assertEquals(i & 3, PoolCanvas.colorIndex);
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        // The third option toggles view bit 4, which turns the hints off.
        Phone.press(Phone.FIRE);
        assertEquals(4, PoolCanvas.view.viewFlags & 4);
        Phone.press(Phone.RIGHT_SOFT);
        // The main menu cursor returns from options (4) to item 0; the three fires then choose CPU
        // play, game type 0 and opponent 0.
        for(int i = 0; i < 4; i++)
            Phone.press(Phone.UP);
        PoolCanvas.random = new Random(3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> PoolCanvas.scene == 4, 10000);
        Phone.takeClock();
        // the French label images and the blue table
        int[] pixel = new int[1];
        ((Image)Phone.field("hudImage")).getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // A pixel of the HUD image and the accent colour confirm the French images and colour 1.
        assertEquals(0x203060, pixel[0] & 0xffffff);
        assertEquals(3174560, PoolCanvas.accentColor);
        // hints off: the player aims with no suggested shot first
        boolean[] hinted = {false};
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> {
            hinted[0] |= Phone.state() == 33;
            if(Phone.state() == 11 && PoolCanvas.currentPlayer == 0)
                Phone.tap(Phone.FIRE);
            return Phone.state() == 3;
        }, 20000));
        assertFalse(hinted[0]);
    }
}
