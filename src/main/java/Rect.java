/**
 * Holds an axis-aligned rectangle and tests overlap by comparing the doubled distance between
 * centres with the summed sizes, which avoids halving. For example, (0,0,10,10) against
 * (10,0,10,10) gives |10 - 30| = 20, which is not below 20, so edges that only touch do not count.
 * intersectsOffset runs the same test as if this rectangle were moved by dx and dy; a null
 * argument gives false.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean intersects(Rect other) {
        if (other == null) {
            return false;
        }
        if (Math.abs(2 * x + width - (2 * other.x + other.width)) < Math.abs(width + other.width) // 矩形中心X距离小于半宽和（均取两倍）
                && Math.abs(2 * y + height - (2 * other.y + other.height)) < Math
                        .abs(height + other.height)) {
            return true; 
        } 
        return false;
    }

    public final boolean intersectsOffset(Rect other, int dx, int dy) {
        if (other == null) {
            return false;
        }
        if (Math.abs(2 * (x + dx) + width - (2 * other.x + other.width)) < Math
                .abs(width + other.width)
                && Math.abs(2 * (y + dy) + height - (2 * other.y + other.height)) < Math
                        .abs(height + other.height)) {
            return true;
        }
        return false;
    }
}
