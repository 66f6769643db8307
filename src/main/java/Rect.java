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
        if (Math.abs(x + (width / 2) - (rect1.x + (rect1.width / 2))) < Math.abs((width + rect1.width) / 2) // 矩形中心X距离小于半宽和
                && Math.abs(y + (height / 2) - (rect1.y + (rect1.height / 2))) < Math
                        .abs((height + rect1.height) / 2)) {
            return true; 
        } 
        return false;
    }

    public final boolean intersectsOffset(Rect rect1, int i, int j) {
        if (rect1 == null) {
            return false;
        }
        if (Math.abs(x + i + (width / 2) - (rect1.x + (rect1.width / 2))) < Math
                .abs((width + rect1.width) / 2)
                && Math.abs(y + j + (height / 2) - (rect1.y + (rect1.height / 2))) < Math
                        .abs((height + rect1.height) / 2)) {
            return true;
        }
        return false;
    }
}
