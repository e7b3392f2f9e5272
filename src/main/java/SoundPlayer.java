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

    public void load(String as[], int i, String as1[], int j)
    {
        names = new String[i + j];
        players = new Player[i + j];
        for(int k = 0; k < i; k++)
            names[k] = "/" + as[k] + ".wav";

        for(int l = 0; l < j; l++)
            names[i + l] = "/" + as1[l] + ".mid";

        // music plays through the same sound line as the effects: where none could be made, no music is made either
        for(int i1 = 0; i1 < i + j; i1++)
            if(i1 < i || players[0] != null)
                players[i1] = createPlayer(i1);

    }

    private Player createPlayer(int i)
    {
        try
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream(names[i]);
            Player player = Manager.createPlayer(inputstream, names[i].endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.realize();
            player.prefetch();
            return player;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    public void play(int i, boolean flag)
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
            if(flag)
                players[i].setLoopCount(-1);
            players[i].start();
        }
        catch(Exception _ex) { }
    }

    public void stopAll()
    {
        for(int i = 0; i < players.length; i++)
            try
            {
                if(players[i] != null)
                    players[i].stop();
            }
            catch(Exception _ex) { }

    }
}
