/**
 * Four edge coordinates; the constructor sets none, so each stays zero.
 */
public final class Rect {
    int left;
    int top;
    int right;
    int bottom;

    public Rect(MenuScreen screen) {
    }
}
