import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests, which have none: a mixer whose lines take what they are given and play nothing.
 * It keeps the length in frames of each clip started, so a test can tell which sound the game played.
 */
public class SoundDevice extends MixerProvider
{
    static final List<Long> started = new ArrayList<Long>();
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "plays nothing", "1") { };

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        return (Mixer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
            switch(method.getName())
            {
            case "getMixerInfo": return INFO;
            case "isLineSupported": return true;
            case "getLine": return line(((Line.Info)args[0]).getLineClass());
            case "getSourceLineInfo": case "getTargetLineInfo": return new Line.Info[0];
            case "getSourceLines": case "getTargetLines": return new Line[0];
            case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
            default: return none(method.getReturnType());
            }
        });
    }

    private static Object line(Class<?> type)
    {
        long[] frames = {0};
        return Proxy.newProxyInstance(SoundDevice.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch(method.getName())
            {
            case "open":
                if(args != null && args[0] instanceof AudioInputStream)
                    frames[0] = ((AudioInputStream)args[0]).getFrameLength();
                return null;
            case "start":
                if(type == Clip.class)
                    synchronized(started) { started.add(frames[0]); }
                return null;
            case "write":
                // the software synthesizer writes as fast as this takes it: let it wait as a real line would
                Thread.sleep(20);
                return args[2];
            case "getBufferSize": case "available": return 4096;
            case "isOpen": case "isRunning": case "isActive": return false;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return none(method.getReturnType());
            }
        });
    }

    private static Object none(Class<?> type)
    {
        if(type == boolean.class)
            return Boolean.FALSE;
        if(type == int.class)
            return 0;
        if(type == long.class)
            return 0L;
        if(type == float.class)
            return 0f;
        return null;
    }
}
