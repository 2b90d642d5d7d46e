/*
 * Plays looping MIDI background music chosen by a stage number. playStage maps the stage to a
 * resource path, then makes up to three tries, each releasing earlier playback through stopMusic
 * before building, preparing and starting a new player. stopMusic is also the public way to
 * silence and free the player and its stream. The musicEnabled flag only gates playStage, so
 * turning it off does not stop music already playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

	
	private Player player = null;
	private InputStream midiStream = null;
    
    private String mimeType = "audio/midi";
    private String resourcePath = "";
    
    private boolean musicEnabled;
    
    public MusicPlayer() {
		musicEnabled=true;
    }
    
    public void setMusicEnabled(boolean enabled) {
		musicEnabled=enabled;
    }
    
    public boolean isMusicEnabled() {
		return musicEnabled;
    }
    
	synchronized public void playStage(int stage) {
		
		// Stages 0 to 4 each get their own file, so stage 3 loads "/sound/stage3.mid"; 5 and 6
		// share the title tune, and any other value returns before stopMusic, leaving current
		// music playing.
		switch (stage) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
		        resourcePath = "/sound/stage"+ stage + ".mid";
		        break;
    		case 5:
    		case 6:
				resourcePath = "/sound/title.mid";
				break;
			default:
			return;
		}
		
		if (musicEnabled) {
            boolean done = false; 
            // retry until the player has started, three tries at most
	
            for (int tries = 0; !done && tries < 3; tries++) {
                done = true;
                // Each try first frees the player and stream left by a failed try, so a retry
                // never holds two players.
                stopMusic();
		        try {
					midiStream = this.getClass().getResourceAsStream(resourcePath);
					player = Manager.createPlayer(midiStream, mimeType);
					player.realize();
					player.prefetch();
					// A loop count of -1 makes the player repeat indefinitely.
					player.setLoopCount(-1);
					VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
					// If getControl returns null, this call throws and the try counts as failed.
					volume.setLevel(50);
					player.start();
		        } catch (Exception e) {
					e.printStackTrace();
					done = false;
		        }
		    }
        }
    }
    
    public void stopMusic() {
		try {
		    if (player != null) {
		        player.stop();
		        player.close();
		        player = null;
		    }
		    
		    if (midiStream != null) {
		        midiStream.close();
		        midiStream = null;
		    }
		} catch(Exception e) {
		    e.printStackTrace();
		}
		// Collection and a yield follow the release so the freed player's memory can be reclaimed
		// before another is created.
		System.gc();
		Thread.yield();
    }

}
