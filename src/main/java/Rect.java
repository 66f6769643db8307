public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int i, int j, int k, int l) {
        x = i;
        y = j;
        width = k;
        height = l;
    }

    public final boolean intersects(Rect rect1) {
        if (rect1 == null) {
            return false;
        }
        if (Math.abs(2 * x + width - (2 * rect1.x + rect1.width)) < Math.abs(width + rect1.width) // 矩形中心X距离小于半宽和（均取两倍）
                && Math.abs(2 * y + height - (2 * rect1.y + rect1.height)) < Math
                        .abs(height + rect1.height)) {
            return true; 
        } 
        return false;
    }

    public final boolean intersectsOffset(Rect rect1, int i, int j) {
        if (rect1 == null) {
            return false;
        }
        if (Math.abs(2 * (x + i) + width - (2 * rect1.x + rect1.width)) < Math
                .abs(width + rect1.width)
                && Math.abs(2 * (y + j) + height - (2 * rect1.y + rect1.height)) < Math
                        .abs(height + rect1.height)) {
            return true;
        }
        return false;
    }
}
