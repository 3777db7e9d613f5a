/**
 * Plain holder for a position and optional size; the two-argument constructor leaves width and
 * height at zero.
 */
public final class Point
{
    int x;
    int y;
    int width;
    int height;

    public Point()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Point(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
