/*
 * Manages MMAPI players for sound ids whose bytes come from ResourceLoader.getBytes. loadSounds
 * makes one MIDI player per id, appending to any earlier load, while a Hashtable maps each id to
 * its array index and loopCounts keeps the last loop count per index. Playback goes through
 * playFrom, which stops the player, prefetches it if needed, applies the stored mute flag and
 * volume, seeks and starts it. selectSound sets currentIndex, which the per-sound methods without
 * an id act on. As listener it keeps the last event for wasEndOfMedia and pauses the canvas on
 * DEVICE_UNAVAILABLE.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Settings, PlayerListener
{
    /**
     * Indexed by load order; a slot stays null when its sound could not be turned into a player.
     */
    private Player        players[]    = null;
    /**
     * Parallel to players; restartSound replays a sound with the count stored here.
     */
    private int           loopCounts[] = null;
    private Hashtable     idToIndex;
    /**
     * -1 means no sound is selected; selectSound also sets -1 for an unknown id.
     */
    private int           currentIndex = -1;
    private int           volume       = 100;
    /**
     * Passed straight to setMute, so true keeps every player muted; it starts true.
     */
    private boolean       enabled      = true;
    
    private String        lastEvent    = "null";
    public SoundPlayer(Display display)
    {
    }

    public final void loadSounds(
        final int sounds[])
    {
        String[] types = new String[sounds.length];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = "audio/midi";
        }
        loadSoundsWithTypes(sounds, types);
    }

    private void loadSoundsWithTypes( 
            final int sounds[],
            final String[] types) throws IllegalArgumentException
    {
        if (sounds.length != types.length )
        {
            throw new IllegalArgumentException(
                    "Sound and Types vector doesn't match size!");
        }

        int loadedSthg = 0;
        // Later loads append: loadedSthg is the old length, e.g. 3 loaded plus 2 new gives arrays
        // of 5 with the new sounds at 3 and 4. idToIndex is created only on a fresh load, so later
        // loads add to the same table.
        if (players != null)
        {
            loadedSthg = players.length;

        {
            Player tempPlayers[] = new Player[sounds.length + players.length];
            System.arraycopy(players, 0, tempPlayers, 0, players.length);

            int tempTypes[] = new int[sounds.length + players.length];
            System.arraycopy(loopCounts, 0, tempTypes, 0, players.length);

            players = tempPlayers;
            loopCounts = tempTypes;
        }
        } else
        {
            players = new Player[sounds.length];
            loopCounts = new int[sounds.length];
            idToIndex = new Hashtable(sounds.length);
        }

        InputStream tempStream = null;
        try
        {
            for (int i = 0; i < sounds.length; i++)
            {
                loopCounts[i + loadedSthg] = 1;
                // Registered before the player is made, so hasSound is true even if creation
                // fails; a repeated id is overwritten to point at the newest index, leaving the
                // older player unreachable by id.
                idToIndex.put(new Integer(sounds[i]), new Integer(i
                        + loadedSthg));

                try
                {
                    tempStream = new ByteArrayInputStream(ResourceLoader
                            .getBytes(sounds[i]));
                    players[i + loadedSthg] = Manager.createPlayer(tempStream,
                            types[i]);
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
                finally
                {
                    if (tempStream != null)
                    {
                        tempStream.close();
                    }
                }
                // A sound that could not be made into a player keeps a null slot.
                if (players[i + loadedSthg] == null)
                {
                    continue;
                }
                players[i + loadedSthg].addPlayerListener(this);
                // Players are realized at load time and prefetched later by prefetchSound or
                // playFrom; an exception here reaches the outer catch and ends the loop, so the
                // remaining sounds get no table entry and keep null slots.
                players[i + loadedSthg].realize();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An unknown id makes getPlayer return null, and the exception from calling prefetch on it is
     * caught and printed below.
     */
    public final void prefetchSound(final int id)
    {
        if (players == null)
        {
            throw new IllegalStateException("No sounds loaded!");
        }

        try
        {
            getPlayer(id).prefetch();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stopAll()
    {
        resetLastEvent();
        if (players == null)
        {
            return;
        }
        // A MediaException from one player ends the loop, leaving the later players unstopped.
        try
        {
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] != null)
                {
                    players[i].stop();
                }
            }
        } catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    public final void releaseAll()
    {
        if (players == null)
        {
            return;
        }
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                players[i].deallocate();
            }
        }

        // Dropping both references makes the next loadSounds take its fresh-load branch, where
        // loopCounts is replaced too.
        players = null;
        idToIndex = null;
    }

    /**
     * Used with ids from getIdFromIndex, which gives -1 when no id maps to the index; that case
     * and a missing load return false without playing.
     */
    private boolean restartSound(final int id)
    {
        boolean retVal = false;
        if ((players != null) && (id >= 0))
        {
            final int ind = getIndex(id);
            stopPlayer(id);
            retVal = playLoop(id, loopCounts[ind]);
        }
        return retVal;
    }

    private int getIndex(final int id)
    {
        Integer value = null;
        if ((idToIndex != null) && ((value = (Integer) idToIndex.get(new Integer(id))) != null))
        {
            return value.intValue();
        }
        return -1;
    }

    /**
     * Scans every key for the one mapped to index; an index whose id was remapped by a repeated
     * load has none and gives -1.
     */
    private int getIdFromIndex(final int index)
    {
        Integer currentID = null;
        if (idToIndex == null)
        {
            return -1;
        }
        Enumeration e = (Enumeration)idToIndex.keys();
        while (e.hasMoreElements())
        {
            currentID = (Integer) e.nextElement();

            final int currentIndex = ((Integer) idToIndex.get(currentID))
                    .intValue();
            if (currentIndex == index)
            {
                return ((Integer) currentID).intValue();
            }
        }
        return -1;
    }


    /**
     * Null for an unknown id or a sound that failed to load; callers check players for null first
     * because its length is read here.
     */
    private Player getPlayer(final int id)
    {
        final int index = getIndex(id);


        if ((index < 0) || (index >= players.length))
        {
            return null;
        }
        return players[index];
    }

    /**
     * Plays from the start. MMAPI treats a loop count of -1 as endless and rejects 0, which
     * playFrom catches and reports as false.
     */
    public final boolean playLoop(final int soundId, final int loopCount)
            throws IllegalStateException
    {
        return playFrom(soundId, loopCount, 0);
    }

    public final boolean playFrom(
            final int soundId ,
            final int loopCount, final long time)
                    throws IllegalStateException
    {
        if (players == null)
        {
            throw new IllegalStateException("No sounds loaded!");
        }

        try
        {
            final int index = getIndex(soundId);
            Player currentPlayer;
            if ((currentPlayer = getPlayer(soundId)) == null)
            {
                return false;
            }

            // Stopping first lets a sound that is already playing restart from time.
            currentPlayer.stop();
            if (currentPlayer.getState() != Player.PREFETCHED)
            {
                currentPlayer.prefetch();
            }

            currentPlayer.setLoopCount(loopCount);
            // Remembered so restartSound can replay with the same count.
            loopCounts[index] = loopCount;

            setPlayerMute(currentPlayer, enabled);
            setPlayerVolume(currentPlayer, volume);

            // MMAPI media time is in microseconds.
            currentPlayer.setMediaTime(time);
            currentPlayer.start();
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private void stopPlayer(final int id)
    {
        if ((players != null) && (id >= 0))
        {
            try
            {
                Player currentPlayer = null;
                if ((currentPlayer = getPlayer(id)) != null)
                {
                    currentPlayer.stop();
                    return;
                }
                return;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final boolean selectSound(int id)
    {
        currentIndex = getIndex(id);
        if (currentIndex != -1)
        {
            return true;
        }
        return false;
    }

    public final long getMediaTime()
    {
        if ((players != null) && (currentIndex != -1)
                && (players[currentIndex] != null))
        {
            return players[currentIndex].getMediaTime();
        }
        return -1;
    }

    public final void stopCurrent()
    {
        stopPlayer(getIdFromIndex(currentIndex));
    }


    public final boolean playCurrent()
    {
        return restartSound(getIdFromIndex(currentIndex));
    }

    public final void stopIfPlaying() 
    {
        if ((players != null) && currentIndex >= 0)
        {
            try
            {
                final Player currentPlayer = players[currentIndex];
                if (currentPlayer.getState() == Player.STARTED)
                {
                    final long time = currentPlayer.getMediaTime();
                    currentPlayer.stop();
                }
                return;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void setVolume(int value)
    {
        // Clamped to 0..100, e.g. 150 gives 100 and -5 gives 0; players are only touched when the
        // level changes.
        final int volumeValue
                = Math.min(
                100, Math.max(0, value));
        if (volume != volumeValue)
        {
            volume = volumeValue;

            if (players == null)
            {
                return;
            }

            for (int i = 0; i < players.length; i++)
            {
                setPlayerVolume(players[i], volume);
            }
        }
    }

    /**
     * A null player, left by a sound that could not be loaded, is skipped.
     */
    private static void setPlayerVolume(final Player player, final int volume)
    {
        if (player != null)
        {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        }
    }

    /**
     * The field holds the mute state, so it is set to the opposite of en: setEnabled(true) unmutes
     * and setEnabled(false) mutes, and players change only when enabled equals en.
     */
    public final void setEnabled(final boolean en)
    {
        if (enabled == en)
        {
            enabled = !en;

            if (players == null)
            {
                return;
            }

            for (int i = 0; i < players.length; i++)
            {
                setPlayerMute(players[i], enabled);
            }
        }
    }

    private static void setPlayerMute(final Player player, final boolean flag)
    {
        if (player != null)
        {
            ((VolumeControl) player.getControl("VolumeControl")).setMute(flag);
        }
    }

    /**
     * Sets the selected player's level without clamping or storing it, so the next playFrom of
     * that sound reapplies the stored volume.
     */
    public final void setCurrentVolume(final int v)
    {
        if ((players != null) && (currentIndex >= 0) && (currentIndex < players.length))
        {
            setPlayerVolume(players[currentIndex], v);
        }
    }

    public final boolean isPlaying()
    {
        if ((players != null) && (currentIndex != -1)
                && (players[currentIndex] != null))
        {
            if (players[currentIndex].getState() == Player.STARTED)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean hasSound(final int sound)
    {
        if ((idToIndex != null)
                && idToIndex.containsKey(new Integer(sound)))
        {
            return true;
        }
        return false;
    }



    private void resetLastEvent()  
    {
        lastEvent = "null";
    }

    /**
     * Reading consumes the event: the flag is reset, so a second call returns false until the
     * listener reports END_OF_MEDIA again.
     */
    public final boolean wasEndOfMedia() 
    {
        final boolean value = lastEvent.equals(PlayerListener.END_OF_MEDIA);
        resetLastEvent();
        return value;
    }

    public final void playerUpdate(
            Player p, String e, Object o)
    {
        // Every event overwrites lastEvent, so an event arriving after END_OF_MEDIA hides it from
        // wasEndOfMedia.
        lastEvent = e;
        if (e.equals(PlayerListener.DEVICE_UNAVAILABLE))
        {
            // Losing the audio device pauses the game through the canvas singleton and repaints.
            GameCanvas.getInstance().pause();
            GameCanvas.getInstance().repaint();
        } else if (e.equals(PlayerListener.END_OF_MEDIA))
        {
        }
    }
}
