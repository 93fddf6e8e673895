/*
 * Builds each sound as an in-memory WAV tone and plays it through a new MMAPI Player. play always
 * stops and closes the previous player first, so at most one sound is open at a time. Any failure
 * leaves player null and is ignored, so calls to stop after it do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: a short tone per id, played through javax.microedition.media. Where the
 * host has no audio device the player fails, and the game goes on silent.
 */
public final class SoundPlayer
{
	// By id: 0 select, 1 no path, 2 new balls, 3 match, 4 ball moving, 5 game over, 8 high-score
	// entry. Ids 6 and 7 have no sound.
	private static final int[] HZ		= { 880, 220, 660, 1320, 440, 165, 0, 0, 1760 };
	private static final int[] MILLIS	= { 60, 200, 80, 250, 300, 800, 0, 0, 300 };

	private Player player;

	public final void play( int id, int count )
	{
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(tone(HZ[id],MILLIS[id])),
										  "audio/x-wav");
			player.setLoopCount(count);
			player.start();
		} catch(Exception e) {
			// MediaException, or the host's failure to open a line
			player = null;
		}
	}

	public final void stop( )
	{
		if( player == null ) return;
		try {
			player.stop();
			player.close();
		} catch(Exception e) {
		}
		player = null;
	}

	// A square wave as a WAV file: PCM, mono, 8 bits, 8000 samples a second.
	private static byte[] tone( int hz, int millis )
	{
		// 8000 one-byte samples a second make 8 a millisecond: 60 ms gives 480 data bytes and a
		// 524-byte file.
		int n = 8*millis;
		byte[] wav = new byte[44+n];
		// Little-endian header words: "RIFF", size, "WAVE", "fmt ", 16, PCM and 1 channel, rate,
		// bytes a second, block align and bits, "data", data size.
		int[] header = { 0x46464952, 36+n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000,
						 0x00080001, 0x61746164, n };
		// Each header word goes out low byte first, four bytes per word.
		for( int i = 0; i < 44; i++ ) wav[i] = (byte)(header[i/4] >> (i%4*8));
		// i*hz/4000 counts half periods, so the level flips every 4000/hz samples and the wave
		// repeats hz times a second; the two levels lie 32 above and below the 8-bit midpoint
		// 0x80.
		for( int i = 0; i < n; i++ ) wav[44+i] = (byte)(i*hz/4000%2 == 0 ? 0xa0 : 0x60);
		return wav;
	}
}
