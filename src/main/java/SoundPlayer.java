import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer
{
    private Pool2 midlet;
    private String[] names;
    private Player[] players;

    public SoundPlayer(Pool2 midlet1)
    {
        midlet = midlet1;
    }

    public void load(String sounds[], int soundCount, String music[], int musicCount)
    {
        names = new String[soundCount + musicCount];
        players = new Player[soundCount + musicCount];
        for(int i = 0; i < soundCount; i++)
            names[i] = "/" + sounds[i] + ".wav";

        for(int i = 0; i < musicCount; i++)
            names[soundCount + i] = "/" + music[i] + ".mid";

        // music plays through the same sound line as the effects: where none could be made, no music is made either
        for(int i = 0; i < soundCount + musicCount; i++)
            if(i < soundCount || players[0] != null)
                players[i] = createPlayer(i);

    }

    private Player createPlayer(int i)
    {
        try
        {
            InputStream input = midlet.getClass().getResourceAsStream(names[i]);
            Player player = Manager.createPlayer(input, names[i].endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.realize();
            player.prefetch();
            return player;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public void play(int i, boolean loop)
    {
        if(PoolCanvas.paused || players[i] == null)
            return;
        try
        {
            // a player that the host closed once it ended is made anew
            if(players[i].getState() == Player.CLOSED)
                players[i] = createPlayer(i);
            players[i].stop();
            players[i].setMediaTime(0L);
            // playing once is the default; the host's sampled player would take a count of 1 as one more time
            if(loop)
                players[i].setLoopCount(-1);
            players[i].start();
        }
        catch(Exception e) { }
    }

    public void stopAll()
    {
        for(int i = 0; i < players.length; i++)
            try
            {
                if(players[i] != null)
                    players[i].stop();
            }
            catch(Exception e) { }

    }
}
