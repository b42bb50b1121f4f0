/*
 * Plays one asset-backed track through a MediaPlayer, with the static active field keeping at most
 * one player alive across all instances. play releases whichever instance was active, then builds,
 * prepares, sets the volume of and starts a new player. A repeat call on the active, prepared
 * instance does nothing. onCompletion clears prepared so the next play rebuilds, and release stops
 * and frees the player.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public final class SoundPlayer extends LoopingSound implements MediaPlayer.OnCompletionListener
{
  static SoundPlayer active;
  
  private AssetFileDescriptor descriptor;
  private MediaPlayer mediaPlayer;
  
  private boolean prepared;

  SoundPlayer(AssetFileDescriptor descriptor)
  {
    this.descriptor = descriptor;
  }
  
  @Override
  public final void play()
  {
    // Returns early only for the instance already playing with a prepared player.
    if (active == this && prepared)
      return;
    
    if (active != null)
    {
      active.release();
      active = null;
    }

    prepared = false;
    
    try
    {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(
        descriptor.getFileDescriptor(),
        descriptor.getStartOffset(),
        descriptor.getLength()
      );

      // prepare blocks until the player is ready. A failure here or earlier reaches the catch with
      // prepared still false.
      mediaPlayer.prepare();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setLooping(looping);
      
      applyVolume();
      
      prepared = true;
      active = this;
      
      mediaPlayer.start();
    }
    catch (Exception ex)
    {
      Platform.log(ex.toString());
      // A player that failed before it was marked active is held by nothing else, so it is
      // released here.
      if (!prepared && mediaPlayer != null)
      {
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }
  }
  
  @Override
  public final void release()
  {
    // Returns at once when no player exists, so calling release twice does nothing more.
    if (mediaPlayer == null)
      return;

    try
    {
      mediaPlayer.stop();
      mediaPlayer.release();
    }
    catch (Exception ex)
    {
      Platform.log(ex.toString());
    }
    
    mediaPlayer = null;
    prepared = false;
  }
  
  final void applyVolume()
  {
    if (mediaPlayer == null)
      return;

    float volume;
    // E.g. volume 50 with musicVolume 100 gives 0.5, squared to 0.25 for the player.
    volume = this.volume * Platform.musicVolume / 100 / 100.0F;

    volume *= volume;
    
    mediaPlayer.setVolume(volume, volume);
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer)
  {
    // Playback ended, so the next play builds a new player.
    prepared = false;
    
    dispatch(3, null);
  }

}
