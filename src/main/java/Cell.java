/**
 * Holds a kind byte, an animated item, a link to a parent cell and an array of boolean flags.
 */
public final class Cell {
	public byte kind;
	public AnimatedSprite item;
	public Cell parent;
	public boolean[] flags;
}
