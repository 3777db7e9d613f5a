/**
 * Holds the map view width and height as statics, both set to zero.
 */
public final class StateHolder {
	static int mapViewWidth;
	static int mapViewHeight;

	static {
		mapViewWidth = 0;
		mapViewHeight = 0;
	}
}
