/*
 * Loads an animated sprite from a binary resource and draws it by looking up a frame from the
 * current sequence and blitting each of that frame's image pieces at a camera-relative position.
 * load (or copyFrom, which shares another sprite's arrays) must run before draw, the bounds
 * methods or frame stepping, since all of them index the arrays it fills. Each update, refresh or
 * tick call moves one frame forward and wraps at the end of the sequence. The same object also
 * keeps health, invulnerability and tile-map movement checks for the game entity it represents.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite {  
	public Image spriteImage = null;
	/**
	 * One entry per image region, read as four shorts each; draw passes them to drawRegion as the
	 * region's x, y, width and height.
	 */
	public short[][] sourceRects = null;
	/**
	 * Eight bytes per frame: bytes 0..3 give the collision box as left, top, right and bottom, and
	 * bytes 4..7 give a second box that initBounds reads the same way.
	 */
	public byte[][] frameData = null;
	/**
	 * For each frame, its pieces as [source rect index, x offset, y offset, transform code].
	 */
	public byte[][][] frameParts = null;
	public byte[][] sequenceData = null;
	/**
	 * For each sequence, its steps; element 0 of a step is an index into frameData and frameParts.
	 */
	public byte[][][] sequenceFrames = null;
    /**
     * Static, so one flag is shared by every sprite and skips frame stepping and timer countdowns
     * for all of them at once.
     */
    private static boolean paused = false;
	public byte spareByte = 0;
	public boolean isLocked = false;
	public boolean isHidden = false;
	public boolean isFlipped = false;
	public boolean isSolid = false;
	public byte lastTile = 0;
	public byte lastSequence = 0;
	public boolean isDead = false;
	public boolean isReady = false;
	public int originX = 0;
	public int originY = 0;
	public byte mirror = 0;
	public int startX = 0;
	public int startY = 0;
	public boolean isActive = false;
	public int offsetX = 0;
	public int offsetY = 0;
	public int pivotX = 0;
	public boolean canJump = false;
	public boolean canFall = false;
	public boolean onGround = false;
	public int spawnX = 0;
	public int spawnY = 0;
	public byte stateByte = 0;
	public int animIndex = 0;
	public int frameIndex = 0;
	private int previousSequence = 0;
	public int sequenceIndex = 0;
	public int posX = 0;
	public int posY = 0;
	public int cameraX;
	public int cameraY;
	public int mapOffsetX;
	public int mapOffsetY;
	public int stepCounter = 0;
	public int waitCounter = 0;
	public boolean isMoving = false;
	public boolean isStunned = false;
	public boolean platformBlocked = false;
	public boolean isCrouching = false;
	public boolean isJumping = false;
	public boolean isAttacking = false;
	public int attackTimer = 0;
	public Rect bounds;
	public boolean enabled = true;
	public boolean animating = true;
	public int yOffset = 0;
	public byte spareMode = 0;
	public int health = 0;
	public int maxHealth = 0;
	/**
	 * Counts down once per update or tick; takeDamage ignores hits while it is above zero.
	 */
	public int invulnerableTimer = 0;
	public boolean isHurt = false;
	public boolean hurtPending = false;
	public boolean hasTarget = false;
	public boolean isRemoved = false;
	public int velocityX = 0;
	public int velocityY = 0;
	public int scoreValue = 0;

	public final void setMapOffset(
		final int mx,
		final int my
	) {  
		mapOffsetX = mx;
		mapOffsetY = my;
	}

	public static int tileAt(
		final int px,
		final int py
	) {  
		byte tile = -1;
		// Map cells are 24 pixels square, so pixel (50, 30) falls in column 2, row 1.
		int y = py / 24;
		int x = px / 24;

		// Points outside the grid keep the -1 result, which canMove treats as blocked.
		if (y >= 0 && y < GameCanvas.level.mapHeight / 24 && x >= 0 && x < GameCanvas.level.mapWidth / 24) {
			tile = GameCanvas.level.getCell(y, x);
		}

		return tile;
	}

	public final boolean canMove(
		final int px, 
		final int py, 
		final int xSpeed, 
		final int ySpeed
	) {  
		// Only the single destination point is tested, not the sprite's whole box.
		final int tileType = tileAt(px + xSpeed, py + ySpeed);
		int y2 = (py + ySpeed) / 24;
		int x2 = (px + xSpeed) / 24;
		boolean passable = false;

		switch (tileType) {
			default:
				passable = false;
				break;
			case -1:
			case 0:
				passable = false;
				break;
			case -4:
				passable = false;
				break;
			case 1:
				// Tile 1 is walkable unless platformBlocked is set; every other code except -2
				// blocks movement.
				passable = !platformBlocked;
				break;
			case -2:
				// Blocked on the top row and on the left and right edge columns
				if (y2 == 0 || x2 == 0 || x2 == 14) {
					passable = false;
					break;
				}

				passable = true;
				break;
		}
		return passable;
	}  

	public final void takeDamage(
		final int amount
	) {  
		if (invulnerableTimer > 0) {
			return;
		}

		// A new hit sets the hurt flags and grants 30 invulnerable steps; health is then clamped
		// at zero, so health 5 minus 8 leaves 0.
		if (invulnerableTimer == 0) {
			hurtPending = true;
			isHurt = true;

			invulnerableTimer = 30;
		}

		health -= amount;

		if (health < 0) {
			health = 0;
		}
	}  

	public AnimatedSprite(
		final boolean enabled
	) {  
		this.enabled = enabled;
	}

	public final void copyFrom(
		final AnimatedSprite n
	) {  
		// The arrays are shared by reference, so both sprites see the same animation data.
		spriteImage = n.spriteImage;
		sourceRects = n.sourceRects;
		frameData = n.frameData;
		frameParts = n.frameParts;
		sequenceFrames = n.sequenceFrames;
		sequenceData = n.sequenceData;

		// The bounds are rebuilt with this sprite's current sequence and frame indexes, which can
		// be out of range for the copied data; such a failure is printed, not thrown.
		try {
			resetBounds();
			initBounds();
		} catch(RuntimeException re1) {
			re1.printStackTrace();
		}
	}

	public final boolean load(
		final String fileName
	) throws Exception {  
		boolean valid = true;
		InputStream stream = "a".getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(stream);
		final byte[] magic = new byte[] {74, 67, 65, 78, 73};
		final byte[] version = new byte[] {48, 49, 49};
		int i = 0;
		// The header is 8 bytes: five identification bytes followed by three version bytes, both
		// compared byte for byte.
		byte[] header = new byte[8];
		in.readFully(header);

		// Checks the file's magic bytes and version bytes
		for(i = 0; i < magic.length; ++i) {
			if (magic[i] != header[i]) {
				valid = false;

				break;
			}
		}

		if (valid) {
			for(i = 0; i < version.length; ++i) {
				if (version[i] != header[i + magic.length]) {
					valid = false;

					break;
				}
			}
		}

		// On a header mismatch no field is changed and false is returned.
		if (valid) {
			spriteImage = Image.createImage(in.readUTF());
			// Counts are read with read(), so each table holds 0 to 255 entries.
			sourceRects = new short[in.read()][4];

			for(i = 0; i < sourceRects.length; ++i) {
				sourceRects[i][0] = in.readShort();
				sourceRects[i][1] = in.readShort();
				sourceRects[i][2] = in.readShort();
				sourceRects[i][3] = in.readShort();
			}

			frameData = new byte[in.read()][8];
			frameParts = new byte[frameData.length][][];

			for(i = 0; i < frameData.length; ++i) {
				frameData[i][0] = in.readByte();
				frameData[i][1] = in.readByte();
				frameData[i][2] = in.readByte();
				frameData[i][3] = in.readByte();
				frameData[i][4] = in.readByte();
				frameData[i][5] = in.readByte();
				frameData[i][6] = in.readByte();
				frameData[i][7] = in.readByte();
				frameParts[i] = new byte[in.read()][4];

				for(int j = 0; j < frameParts[i].length; ++j) {
					frameParts[i][j][0] = in.readByte();
					frameParts[i][j][1] = in.readByte();
					frameParts[i][j][2] = in.readByte();
					frameParts[i][j][3] = in.readByte();
				}
			}

			sequenceData = new byte[in.read()][4];
			sequenceFrames = new byte[sequenceData.length][][];

			for(i = 0; i < sequenceData.length; ++i) {
				sequenceData[i][0] = in.readByte();
				sequenceData[i][1] = in.readByte();
				sequenceData[i][2] = in.readByte();
				sequenceData[i][3] = in.readByte();
				sequenceFrames[i] = new byte[in.read()][2];

				for(int j = 0; j < sequenceFrames[i].length; ++j) {
					sequenceFrames[i][j][0] = in.readByte();
					sequenceFrames[i][j][1] = in.readByte();
				}

			}
			resetBounds();
			initBounds();
		}
		in.close();

		return valid;
	}

	private void initBounds() {
		int x = -100;
		int y = -100;

		if (sequenceFrames == null) {
			x = 100;
		}

		// The frame's size comes from its second box, bytes 4..7.
		byte thisFrame = sequenceFrames[sequenceIndex][frameIndex][0];
		int w = frameData[thisFrame][6] - frameData[thisFrame][4];
		int h = frameData[thisFrame][7] - frameData[thisFrame][5];

		Rect f = new Rect(x, y, w, h);
	}

	public final void resetBounds() {
		int x = -100;
		int y = -100;

		if (sequenceFrames == null) {
			x = 100;
		}

		byte thisFrame = sequenceFrames[sequenceIndex][frameIndex][0];
		int w = frameData[thisFrame][2] - frameData[thisFrame][0];
		int h = frameData[thisFrame][3] - frameData[thisFrame][1];
		// Only the size is meaningful here; updateBounds later sets the real position.
		bounds = new Rect(x, y, w, h);
	}

	public final void updateBounds() {
		byte thisFrame = 0;

		// If the current sequence or frame is out of range, frame 0 is used instead.
		try {
			thisFrame = sequenceFrames[sequenceIndex][frameIndex][0];
		} catch(Exception ignored) {	
		}

		try {
			// The box is placed at the camera position plus the frame's left and top edges;
			// yOffset shifts it vertically as draw does.
			bounds.x = cameraX + frameData[thisFrame][0];
			bounds.y = cameraY + yOffset + frameData[thisFrame][1];
			bounds.width = frameData[thisFrame][2] - frameData[thisFrame][0];
			bounds.height = frameData[thisFrame][3] - frameData[thisFrame][1];
		} catch(RuntimeException re1) {
			return;
		}
	}

	public final void release() {  
		if (sourceRects != null) {
			sourceRects = null;
		}

		if (frameData != null) {
			frameData = null;
		}

		if (frameParts != null) {
			// Each inner array is cleared before the outer reference is dropped.
			for(int i = 0; i < frameParts.length; ++i) {
				frameParts[i] = null;
			}

			frameParts = null;
		}

		if (sequenceData != null) {
			sequenceData = null;
		}

		if (sequenceFrames != null) {
			for(int i = 0; i < sequenceFrames.length; ++i) {
				sequenceFrames[i] = null;

			}
			sequenceFrames = null;
		}
		spriteImage = null;
	}

	private int nextFrame(
		final int seq, 
		final int fIdx
	) {  
		// Wraps to 0 at the end, so a three-frame sequence steps 0, 1, 2, 0.
		if (fIdx < sequenceFrames[seq].length - 1) {
			return fIdx + 1;
		}
		return 0;
	}  

	public final boolean isLastFrame() {  
		boolean finished = false;

		if (frameIndex == sequenceFrames[sequenceIndex].length - 1) {
			finished = true;
		}

		return finished;
	}  

	public final void draw() {  
		if (spriteImage == null) {
			return;
		}

		if (!enabled) {
			return;
		}

		if (!animating) {
			return;
		}

		// Clamps an index left over from a longer sequence before indexing.
		if (frameIndex > sequenceFrames[sequenceIndex].length - 1) {
			frameIndex = 0;
		}

		byte thisFrame = sequenceFrames[sequenceIndex][frameIndex][0];
		int transform;

		for(int i = 0; i < frameParts[thisFrame].length; ++i) {
			transform = 0;
			byte[] p = frameParts[thisFrame][i];
			short[] r = sourceRects[p[0]];

			// Codes 0 to 7 select a transform value passed to drawRegion; any other code draws
			// untransformed.
			switch (p[3]) {
				case 0:
				default:
					transform = 0;
					break;
				case 1:
					transform = 90;
					break;
				case 2:
					transform = 180;
					break;
				case 3:
					transform = 270;
					break;
				case 4:
					transform = 8192;
					break;
				case 5:
					transform = 8282;
					break;
				case 6:
					transform = 16384;
					break;
				case 7:
					transform = 8462;
					break;
			}
			// Pieces are placed at their offset plus cameraX - posX, the same difference
			// getOffsetX returns.
			GameCanvas.drawRegion(spriteImage, r[0], r[1], r[2], r[3], p[1] + cameraX - posX, p[2] + cameraY - posY + yOffset, transform);
		}
	}  

	public final void update(
		final int px,
		final int py
	) {  
		if (!paused) {
			if (invulnerableTimer > 0) {
				--invulnerableTimer;
			}

			// The sequence is passed unchanged, so this only advances the frame.
			setState(px, py, sequenceIndex);
		}
	}

	public final void refresh() {  
		// Keeps the stored position and advances one frame without counting down invulnerability.
		setState(posX, posY, sequenceIndex);
	}

	public final void tick() {  
		if (!paused && invulnerableTimer > 0) {
			--invulnerableTimer;
		}

		refresh();
	}

	private void setState(
		final int x, 
		final int y, 
		final int seq
	) {  
		if (paused) {
			return;
		}

		posX = x;
		posY = y;
		// A sequence change resets the frame to 0 before the step below, so the first frame shown
		// after a switch is index 1, or 0 for a single-frame sequence.
		previousSequence = sequenceIndex;
		sequenceIndex = seq;

		if (previousSequence != sequenceIndex) {
			resetFrame();
		}
		frameIndex = nextFrame(seq, frameIndex);
	}  

	public final void setSequence(
		final int seq
	) {  
		sequenceIndex = seq;

		// previousSequence changes only in setState, so this compares against the sequence held
		// before the most recent setState call.
		if (previousSequence != sequenceIndex) {
			resetFrame();
		}
	}  

	public final void setCamera(
		final int x, 
		final int y
	) {  
		cameraX = x;
		cameraY = y;
	}  

	public final int getOffsetX() {  
		// Sprite pieces are drawn relative to this offset.
		return cameraX - posX;
	}

	public final int getOffsetY() {  
		return cameraY - posY;
	}

	public final void resetFrame() {  
		frameIndex = 0;
	}

	public final void disable() {  
		enabled = false;
	}

	public final void enable() {  
		enabled = true;
	}

	/**
	 * Unlike disable, this only stops drawing; update and tick still advance frames.
	 */
	public final void stopAnimation() {  
		animating = false;
	}  

	public final void startAnimation() {  
		animating = true;
	}  
}
