/*
 * Plays one looping MIDI track at a time through a single static MMAPI Player; currentSound
 * records what is playing, and stop releases the player.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static boolean enabled = true;
    public static int currentSound = -1;
    private static Player player = null;
    public static int volume = 4;
    private static String[] soundPaths = { 
        "/BOSS2", "/game_cg", "/game_huangshan", "/game_huoyandong", 
        "/game_main", "/game_shanlin", "/game_xuanfengdong", "/game_yaofengdong", 
        "/story", "village"
    };

    public SoundPlayer()
    {
        new Vector<Player>();
    }

    public static void play(int sound, int loopCount)
    {
        if(enabled){
            try
            {
                // If currentSound is already 2 the call returns and the track is not restarted;
                // otherwise the old player is stopped first.
                if (currentSound == 2)
                {
                    return;
                }
                stop();
                currentSound = 2;
                // The path always uses soundPaths[2], giving /sound/game_huoyandong.mid.
                String fileName = new StringBuffer( "/sound" )
                .append( soundPaths[ 2 ] )
                .append( ".mid" )
                .toString();
                System.out.println( new StringBuffer( "fileName " )
                                .append( fileName )
                                .toString() );
                InputStream stream = SoundPlayer.class.getResourceAsStream( fileName );
                player = Manager.createPlayer( stream, "audio/midi" );
                player.realize();
                currentSound = 2;
                int vol = volume;
                // setVolume multiplies by 20 again, so with volume 4 the level is first set to
                // 400, which VolumeControl caps at 100, and then to 80.
                setVolume( vol * 20 );
                // A loop count of -1 repeats the track without end.
                player.setLoopCount( -1 );
                player.start();
                setVolume( vol );
            }
            catch( Exception ex )
            {
                System.out.println( new StringBuffer( "playsound=" )
                                .append( ex.toString() )
                                .toString() );
            }
        }
    }   

    public static void stop()
    {
        // currentSound is reset even when no player exists, and errors while stopping are ignored.
        currentSound = -1;
        try
        {
            if (player == null)
            {
                return;
            }
            player.stop();
            player.close();
            player = null;
            System.gc();
        }
        catch( Exception ex )
        {
        }
    }

    public static boolean isStopped()
    {
        if( player == null )
            return true;
        else
            return false;
    }

    /**
     * Needs a created player; each step is worth 20 level points, so step 4 gives 80.
     */
    public static void setVolume(int step)
    {
        VolumeControl vc = (VolumeControl)player.getControl( "VolumeControl" );
        vc.setLevel( step * 20 );
    }
    
}
