import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Pool2 in MicroEmulator's headless host and plays it with the default device's key codes. */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
    static PoolCanvas canvas;
    private static Image image;
    private static Graphics screen;

    /** Starts the MIDlet as the host does. */
    static void boot() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pool2"});
        waitFor(() -> PoolCanvas.midlet != null && Display.getDisplay(PoolCanvas.midlet).getCurrent() != null, 10000);
        canvas = (PoolCanvas)Display.getDisplay(PoolCanvas.midlet).getCurrent();
    }

    /** Starts the MIDlet and waits for the front end to take keys. */
    static void start() throws Exception
    {
        boot();
        waitFor(() -> PoolCanvas.scene == 2 && PoolCanvas.view.menuTimer == 0, 20000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Chooses a game in the front end with these keys, on a table shuffled from this seed, and waits for it to load. */
    static void newGame(long seed, int... keys)
    {
        PoolCanvas.random = new java.util.Random(seed);
        for(int key : keys)
            tap(key);
        if(!framesUntil(() -> PoolCanvas.scene == 4, 100))
            throw new AssertionError("the game did not load");
    }

    /** Chooses this item of the pause menu. */
    static void menu(int item) throws Exception
    {
        int[] items = (int[])field("menuItems");
        int cursor = 0;
        while(items[cursor] != item)
            cursor++;
        for(int i = 0; i < cursor; i++)
            tap(DOWN);
        tap(FIRE);
    }

    /** A key press on the running game, sent as the host sends the device's keys, held for a few of its 20 ms frames. */
    static void press(int key) throws InterruptedException
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(PoolCanvas.midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(80);
        display.keyReleased(key);
        Thread.sleep(40);
    }

    /** From here on the test steps the game's frames itself, as fast as they go. */
    static void takeClock() throws InterruptedException
    {
        Thread thread = PoolCanvas.gameThread;
        canvas.stopThread();
        if(thread != null)
            thread.join();
        image = Image.createImage(176, 220);
        screen = image.getGraphics();
    }

    static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            canvas.paint(screen);
    }

    /** How many pixels of the last frame have this colour. */
    static int pixels(int rgb)
    {
        int[] data = new int[176 * 220];
        image.getRGB(data, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for(int i = 0; i < data.length; i++)
            if((data[i] & 0xffffff) == rgb)
                n++;
        return n;
    }

    static void tap(int key)
    {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n)
    {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    static boolean framesUntil(BooleanSupplier condition, int max)
    {
        for(int i = 0; i < max; i++)
        {
            if(condition.getAsBoolean())
                return true;
            canvas.paint(screen);
        }
        return condition.getAsBoolean();
    }

    /** A private static of PoolCanvas. */
    static Object field(String name) throws Exception
    {
        java.lang.reflect.Field field = PoolCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** PoolCanvas's game state (3 aiming, 12 balls rolling, 16 pause menu, ...). */
    static int state()
    {
        try
        {
            return intField("state");
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static int intField(String name) throws Exception
    {
        return ((Integer)field(name)).intValue();
    }

    static void set(String name, Object value) throws Exception
    {
        java.lang.reflect.Field field = PoolCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(String name) throws Exception
    {
        java.lang.reflect.Method method = PoolCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** A private field of the game's GameView. */
    static Object viewField(String name) throws Exception
    {
        java.lang.reflect.Field field = GameView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(PoolCanvas.view);
    }

    static int viewInt(String name) throws Exception
    {
        return ((Integer)viewField(name)).intValue();
    }

    /** The player that SoundPlayer made for sound i. */
    static javax.microedition.media.Player player(int i)
    {
        try
        {
            java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("players");
            field.setAccessible(true);
            return ((javax.microedition.media.Player[])field.get(PoolCanvas.sound))[i];
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The human player's part, one frame at a time: goes on through every panel, aims with left and right where the
     * game's own shot finder would, and shoots at full power.
     */
    static void playOn()
    {
        int state = state();
        boolean cpu = PoolCanvas.gameMode == 0 && PoolCanvas.currentPlayer == 1;
        if(state == 3)
            aim();
        if(state == 26 || state == 20 || state == 33 || (state >= 3 && state <= 5) || (state >= 27 && state <= 30) || (state == 11 && !cpu))
            tap(FIRE);
        else
            frames(1);
    }

    private static void aim()
    {
        try
        {
            java.lang.reflect.Method method = PoolCanvas.class.getDeclaredMethod("chooseShot", int[].class);
            method.setAccessible(true);
            method.invoke(null, (Object)PoolCanvas.cpuLevels[9]);
            int target = intField("bestAngle");
            for(int turn = (target - intField("cueAngle")) & 0x1ff; turn > 1 && turn < 511; turn = (target - intField("cueAngle")) & 0x1ff)
                tap(turn < 256 ? RIGHT : LEFT);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Plays until the game is over and its menu shows; false if it did not end within max frames. */
    static boolean playToTheEnd(int max)
    {
        for(int i = 0; i < max; i++)
        {
            if(state() == 16)
                return true;
            playOn();
        }
        return false;
    }
}
