/*
 * Starts MicroEmulator's headless device once per JVM, however many test classes call start.
 */
import org.microemu.app.Headless;

/**
 * Starts the MIDP host once: MicroEmulator's J2SE device with an in-memory RMS, as its
 * headless start does, so that images, Graphics and RecordStore are the host's own.
 */
final class Host
{
	private static boolean started;

	static synchronized void start( )
	{
		// synchronized keeps two callers from both seeing started false and starting the host
		// twice.
		if( !started ) Headless.main(new String[0]);
		started = true;
	}
}
