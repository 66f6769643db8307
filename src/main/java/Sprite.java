/**
 * Holds a sprite's position, size, type, state byte, parent link, animation, bounding box and
 * visibility.
 */
public final class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public int type;
    public byte state;
    public Sprite parent;   //父节点
    public AnimatedSprite sprite;   //精灵对象
    public Rect boundingBox;
    public boolean visible;
}
