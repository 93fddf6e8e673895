/**
 * Shared game constants.
 */
public interface GameState
{
	// Ticks a ball waits before its next animation frame, indexed by frame: 0 resting (the pace
	// of a linked ball's colour cycle), 1-2 hint frames, 3-8 growing or shrinking, 9-17 the
	// selected bounce.
	int[] FRAME_DELAYS = {	10, 10, 10,
							1, 1, 1, 1, 1, 1,
							1, 1, 1, 1, 1, 1, 1, 1, 1 };
}
