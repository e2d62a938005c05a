/*
 * Plays one MIDI track at a time from the resource archive through an MMAPI Player, and only while
 * sound flag 3 is on. play closes any current player, then starts the new track at volume 50. stop
 * closes it. currentTrack remembers what is playing, so repeated requests are ignored. As the
 * player's listener, it restarts endlessly looping music when the device becomes available and
 * forgets a finite sound once it ends.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    private Player player;
    private boolean playing;
    private int currentTrack = -1;
    private int loopCount;

    public SoundPlayer()
    {
        // The sound setting is turned on whenever a player is constructed.
        GameStore.setFlag(3, 1);
    }

    public final void play(int resourceId, int repeat)
    {
        // Flag 3 is the sound setting. A request for the track already playing is ignored, so
        // looping music does not restart.
        if((GameStore.getFlag(3) != 1) || (resourceId == -1) || (resourceId == this.currentTrack))
            return;
        // Closing before starting keeps at most one Player open.
        this.releaseIfPlaying();
        this.playing = true;
        this.startTrack(resourceId, repeat);
    }

    private void releaseIfIdle()
    {
        if((this.player != null) && !this.playing)
            this.closePlayer();
    }

    private void releaseIfPlaying()
    {
        if((this.player != null) && this.playing)
            this.closePlayer();
        this.playing = false;
    }

    public final void stop()
    {
        this.releaseIfPlaying();
        this.releaseIfIdle();
    }

    public final void playerUpdate(Player p, String event, Object eventData)
    {
        if(event == "deviceAvailable")
        {
            if(this.player == null)
                return;
            try
            {
                // Only loop count -1, which loops forever, is restarted, so a one-shot sound does
                // not replay.
                if(this.playing && (this.loopCount == -1))
                    this.player.start();
            }
            catch(Exception ex)
            {}
        }
        // A sound that has played out is no longer current, so it can be requested again.
        else if((event == "endOfMedia") && (this.loopCount != -1))
            this.currentTrack = -1;
    }

    private void startTrack(int resourceId, int repeat)
    {
        try
        {
            this.player = Manager.createPlayer(
                    new ByteArrayInputStream(ResourceArchive.readBytes(resourceId)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();
            VolumeControl vc;
            if((vc = (VolumeControl) this.player.getControl("VolumeControl")) != null)
                vc.setLevel(50);
            // The loop count is kept for playerUpdate, which tells looping music apart from
            // one-shot sounds.
            this.loopCount = repeat;
            this.player.setLoopCount(repeat);
            this.player.start();
            // Set only after start succeeds, so a track that failed to start can be requested
            // again.
            this.currentTrack = resourceId;
        }
        catch(Exception ex)
        {}
    }

    private void closePlayer()
    {
        try
        {
            this.currentTrack = -1;
            this.player.close();
        }
        catch(Exception ex)
        {}
        this.player = null;
    }
}
