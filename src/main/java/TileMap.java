/*
 * Loads a binary map resource section by section, then draws the visible part of its tile layers,
 * answers walkability queries from a per-cell byte grid, and turns the map's entries into sprites,
 * effects and canvas settings. The entry behaviour comes from a separate script resource:
 * loadScriptIndex fills a name-to-offset table and a byte array, and processEntry moves the shared
 * cursor scriptPos to an entry's record and reads it with the next* helpers. The expected order is
 * loadMap (or loadMapPartial) and loadScriptIndex first, then activateEntries, with draw and
 * getCell only after loadMap. Sprites are built from per-type template fields: the first entry of
 * a type loads the template, and later entries of that type copy it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map loaded from a map resource, with the entries that spawn sprites and effects.
 */
public final class TileMap {
	/** tile picture*/
	private Image[] tileImages = null;
	/**
	 * Counts processed entries: processEntry increments it after each record that is read without
	 * an exception, whatever its type, and the type-1 branch prints it.
	 */
	public byte index = 0;
	/**
	 * Next row of GameCanvas.hitBoxes to fill for a type-32 entry. It is not reset in this class,
	 * so each further type-32 entry writes one row lower.
	 */
	public byte markerCount = 0;
	/**
	 * Running number handed to stateByte of each sprite of types 0 to 4, then incremented. For
	 * example, three such entries get 0, 1 and 2 in activation order.
	 */
	public byte layer = 0;
	// pixel offsets of every tile cell inside its tile image
	private int[][] tileXOffsets;
	private int[][] tileYOffsets;
	/** layer[层数][row][col]*/
	private byte[][][] tileData = null;
	// 每层用的哪些tile set
	private int[] layerTiles = null;
	// 地图大小
	public int mapWidth = 0;
	/**
	 * Map width and height in pixels as read from the header, both signed shorts. draw does not
	 * use them and bounds itself by layerRows and layerCols.
	 */
	public int mapHeight = 0;
	// 地图中tile的大小
	private int tileWidth = 0;
	/**
	 * Tile size in pixels, read as signed bytes. Both must be nonzero, because readTiles and draw
	 * divide by them.
	 */
	private int tileHeight = 0;
	// 地图中每一层tile的行列数
	private int layerRows = 0;
	/**
	 * All layers share this grid size. readTiles allocates tileData with it, and draw clamps its
	 * visible range to it.
	 */
	private int layerCols = 0;
	/** 地图中不可以走动或者可以走动位置*/
	private byte[][] cells = null;
	/**
	 * Attribute bytes from the collision section, whose length comes from a one-byte prefix.
	 * getCell does not consult them.
	 */
	private byte[] attributes = null;
	// 地图中可以走动位置的row/col
	private int cellRows = 0;
	/**
	 * Size of the collision grid. It is read separately from the tile layer size and need not
	 * match it.
	 */
	private int cellCols = 0;
	/**
	 * Object section as [group][record][3]. Each record holds three shorts, and both the group
	 * count and each group's record count come from a byte.
	 */
	private short[][][] objectData;
	/** the position of each entry, and whether it was activated*/
	private int[][] entryPositions = null;
	/**
	 * Per-entry type byte from the map, copied into each sprite's spareMode. The script record's
	 * own type byte, not this one, chooses the branch in processEntry.
	 */
	private byte[] entryTypes = null;
	/**
	 * Per-entry flag byte from the map. Types 0 to 4 and 28 copy it into animIndex.
	 */
	private byte[] entryFlags = null;
	/**
	 * Entry names are the keys that processEntry looks up in entryIndex to find the entry's script
	 * record.
	 */
	private String[] entryNames = null;
	/**
	 * Top-left corner of the visible window in map pixels. draw subtracts it from every tile
	 * position.
	 */
	public int viewX = 0;
	public int viewY = 0;
	/**
	 * Window size used to pick the visible tile range. With 24-pixel tiles, 320 pixels spans up to
	 * 15 rows.
	 */
	private int viewWidth = 240;
	private int viewHeight = 320;
	/**
	 * draw tests only the LAYERS bit here, and clearing that bit makes draw paint nothing.
	 */
	private int drawFlags = LAYERS | BELOW_SPRITES;

	/**
	 * Template sprites, one per entry type. The first entry of a type creates and loads its field,
	 * and later entries of that type copy it. clearSprites resets only some of them.
	 */
	public AnimatedSprite type0Sprite;
	public AnimatedSprite type1Sprite;
	public AnimatedSprite type2Sprite;
	public AnimatedSprite type3Sprite;
	public AnimatedSprite type4Sprite;
	public AnimatedSprite type19Sprite;
	public AnimatedSprite type20Sprite;
	public AnimatedSprite type22Sprite;
	public AnimatedSprite type24Sprite;
	public AnimatedSprite type25Sprite;
	public AnimatedSprite type26Sprite;
	public AnimatedSprite type27Sprite;
	public AnimatedSprite type29Sprite;
	public AnimatedSprite type36Sprite;
	public AnimatedSprite type40Sprite;
	public AnimatedSprite type41Sprite;
	public AnimatedSprite type42Sprite;
	public AnimatedSprite type43Sprite;
	public AnimatedSprite type44Sprite;
	public AnimatedSprite type45Sprite;
	public AnimatedSprite type46Sprite;
	public AnimatedSprite type47Sprite;
	public AnimatedSprite type48Sprite;
	public AnimatedSprite type49Sprite;
	public AnimatedSprite type50Sprite;
	public AnimatedSprite type51Sprite;
	public AnimatedSprite type52Sprite;
	public AnimatedSprite type53Sprite;
	public AnimatedSprite type54Sprite;
	public AnimatedSprite type55Sprite;
	public AnimatedSprite type56Sprite;
	public AnimatedSprite type57Sprite;
	public AnimatedSprite type58Sprite;
	public AnimatedSprite type59Sprite;
	/**
	 * Maps an entry name to the byte offset of its record in script. loadScriptIndex fills it, and
	 * it stays empty until then, so processEntry skips every entry.
	 */
	private Hashtable entryIndex = new Hashtable();									
	/**
	 * Script data shared by all entries. scriptPos is the single read cursor that every next* call
	 * advances, so records must be read strictly in field order.
	 */
	private byte[] script = null;													
	private int scriptPos = 0;													
	/**
	 * Images keyed by resource path, including the leading slash, so a tile set used by several
	 * maps or layers is created once per TileMap instance.
	 */
	private Hashtable imageCache = new Hashtable();								
	/**
	 * Bit flags combined in drawFlags.
	 */
	private static final int LAYERS = 1 << 0;									
	private static final int BELOW_SPRITES = 1 << 2;							

	/**
	 * Reads the sections in the same order as they appear in the stream: header, tiles, collision,
	 * entries, objects. Calling them in another order would parse one section's bytes as another.
	 * The method returns false only when the header check fails, and any other read error
	 * propagates as an exception.
	 */
	public final boolean loadMap(String mapName) throws Exception {	
		DataInputStream is = new DataInputStream(openResource(mapName));
		System.out.println("map_load_start1");
	
		// On a mismatch readHeader has already closed the stream, so this returns without closing
		// it again.
		if (!readHeader(is)) return false;
		System.out.println("map_load_start2");
		
		readTiles(is);
		System.out.println("map_load_start3");
		
		readCollision(is);
		System.out.println("map_load_start4");
		
		readEntries(is);
		System.out.println("map_load_start5");
		
		readObjects(is);
		System.out.println("map_load_start6");
		
		is.close();
		System.out.println("map_load_end");

		return true;
	}
	
	/**
	 * Reads the header and then parses the following bytes straight away as the entry section. It
	 * therefore needs a resource whose entries come directly after the header. Tile, collision and
	 * object state is left as an earlier load set it.
	 */
	public final boolean loadMapPartial(String mapName) throws Exception {	
		DataInputStream is = new DataInputStream(openResource(mapName));
		System.out.println("map_load_start1");
	
		if (!readHeader(is)) return false;
		
		readEntries(is);
		System.out.println("map_load_start5");
		
		is.close();
		System.out.println("map_load_end");

		return true;
	}
	
	private boolean readHeader(DataInputStream mapIn) throws Exception {
		// Expected file signature followed by the expected version bytes. Both are checked byte by
		// byte against the first eight bytes of the stream.
		byte[] fileSpecification = {0x4A, 0x43, 0x4D, 0x41, 0x50};
		byte[] version = {0x30, 0x39, 0x32};
		byte[] buffer = new byte[fileSpecification.length + version.length];
		
		// readFully waits for all eight bytes and throws an EOFException if the resource is
		// shorter.
		mapIn.readFully(buffer);

		for (int i = 0; i < fileSpecification.length; i++) {
			if (fileSpecification[i] != buffer[i]) {
				mapIn.close();
                System.out.println("readMapHead__eror1");
				return false;
			}
		}

		for (int i = 0; i < version.length; i++) {
			if (version[i] != buffer[fileSpecification.length + i]) {
				mapIn.close();
                System.out.println("readMapHead__eror2");
				return false;
			}
		}

		// A four-byte field after the version is read only to move past it.
		mapIn.readInt();
		
		// Width is stored before height, both as signed 16-bit values.
		mapWidth  = mapIn.readShort();
		mapHeight = mapIn.readShort();
		
		return true;
	}
	// 读取tile相关映像
	private void readTiles(DataInputStream mapIn) throws Exception {
		// Each section starts with a tag byte and a four-byte attribute value. They are read to
		// advance the stream and are not used otherwise.
		byte tags = mapIn.readByte();
		int attr = mapIn.readInt();
		
		// Read as signed bytes, so a tile side of 128 or more would come out negative.
		tileWidth  = mapIn.readByte();
		tileHeight = mapIn.readByte();
		
		// The file stores the column count before the row count.
		layerCols = mapIn.readShort();
		layerRows = mapIn.readShort();
		
		// Flag byte read to keep the stream aligned and not used.
		byte tileFlags = mapIn.readByte();
		
		// The number of tile images comes from one byte. Each image gets its own pair of offset
		// tables.
		tileImages = new Image[mapIn.readByte()];
		tileXOffsets = new int[tileImages.length][];
		tileYOffsets = new int[tileImages.length][];
		
		for (int tile = 0; tile < tileImages.length; tile++) {
			String file = mapIn.readUTF();
			// The stored file name is made absolute with a leading slash so it resolves from the
			// root of the application's resources.
			tileImages[tile] = loadImage("/" + file);
			
			// Slices the image into a grid of whole tiles, and integer division drops any partial
			// strip at the right or bottom. Example: a 100x50 image with 24x24 tiles gives 4
			// columns and 2 rows, 8 cells.
			int cols = tileImages[tile].getWidth() / tileWidth;
			int rows = tileImages[tile].getHeight() / tileHeight;
			int cellCount = cols * rows;
			
			tileXOffsets[tile] = new int[cellCount];
			tileYOffsets[tile] = new int[cellCount];
			
			// Cells are numbered row by row. With 4 columns and 24-pixel tiles, cell 5 sits at x =
			// (5 % 4) * 24 = 24 and y = (5 / 4) * 24 = 24.
			for (int cell = 0; cell < cellCount; cell++) {
				tileXOffsets[tile][cell] = (cell % cols) * tileWidth;
				tileYOffsets[tile][cell] = (cell / cols) * tileHeight;
			}
		}
		
		// The layer count comes from one byte. Every layer is allocated with the same layerRows x
		// layerCols, which were read above.
		tileData = new byte[mapIn.readByte()][layerRows][layerCols];
		layerTiles = new int[tileData.length];
		
		for (int layer = 0; layer < tileData.length; layer++) {
			// A single tile image serves each whole layer. This value indexes tileImages and both
			// offset tables, so it must be below their length.
			layerTiles[layer] = mapIn.readByte();
			// Per-layer tag byte, read into the local and not used.
			tags        = mapIn.readByte();
			
			for (int row = 0; row < layerRows; row++) {
				// Each row is layerCols bytes, one cell index per tile. draw leaves a tile blank
				// when its byte is negative.
				mapIn.readFully(tileData[layer][row]);
			}
		}
	}
	// 读取不可走动信息
	private void readCollision(DataInputStream mapIn) throws Exception {
		// Section tag and attribute value, skipped as in the other sections.
		byte tags = mapIn.readByte();
		int attr = mapIn.readInt();
		
		// A one-byte count followed by that many attribute bytes.
		attributes = new byte[mapIn.readByte()];
		mapIn.readFully(attributes);
		byte cellFlags = mapIn.readByte();
		// This size byte goes into a local that hides the field of the same name, so the field
		// still holds the tile width that readTiles read.
		byte tileWidth = mapIn.readByte();
		
		// Column count before row count, as in the tile section.
		cellCols = mapIn.readShort();
		cellRows = mapIn.readShort();
		
		// One byte per cell, read row by row. getCell uses only the upper four bits of each byte.
		cells = new byte[cellRows][cellCols];
		for (int i = 0; i < cells.length; i++) {
			mapIn.readFully(cells[i]);
		}

	}
	//获取不可或可走动的信息
	public final byte getCell(int row, int col) {
		// Returns -9 when no collision data has been read, for example before loadMap or after
		// only loadMapPartial on a new instance.
		if (cells == null) return -9;
	
		// A row or column outside the grid gives -1. The column bound comes from row 0, since
		// readCollision allocates every row with the same length.
		if (row < 0 || row > cells.length - 1) {
			return -1;
		}else if (col < 0 || col > cells[0].length - 1) {
			return -1;
		}
		// The arithmetic shift keeps the sign and drops the low nibble. Byte 0x35 gives 3, while a
		// byte with its top bit set, such as (byte)0xA0, gives -6.
		return (byte) (cells[row][col] >> 4);
	}
	// reads the entries: type, script name, position and flag
	private void readEntries(DataInputStream mapIn) throws Exception {
		// Section tag and attribute value, skipped.
		byte tags = mapIn.readByte();
		int attr = mapIn.readInt();
		
		// The count is one byte read as signed, then corrected to 0..255: a stored 0xFF reads as
		// -1 and becomes 255.
		int count = mapIn.readByte();
		
		if (count < 0) {
			count += 256;
		} 
		
		// With zero entries the arrays are not reallocated, so they keep what an earlier load
		// left, or stay null on a new instance.
		if (count > 0) {
			entryPositions = new int[count][3];
			entryNames = new String[count];
			entryTypes = new byte[count];
			entryFlags = new byte[count];
		}
		
		for (int entry = 0; entry < count; entry++) {
			// Record layout: type byte, UTF name, x and y as signed shorts, then the flag byte.
			entryTypes[entry]     = mapIn.readByte();
			entryNames[entry]     = mapIn.readUTF();
			entryPositions[entry][0] = mapIn.readShort();
			entryPositions[entry][1] = mapIn.readShort();
			// The third slot is the activation mark. Each load clears it, so activateEntries runs
			// the entry again after a reload.
			entryPositions[entry][2] = 0;
			entryFlags[entry]     = mapIn.readByte();
		}
	}

	private void readObjects(DataInputStream mapIn) throws Exception {
		// Section tag and attribute value, skipped.
		byte tags = mapIn.readByte();
		int attr = mapIn.readInt();
		
		// The group count comes from a byte, and each group is prefixed with its own record count
		// byte.
		objectData = new short[mapIn.readByte()][][];
		
		for (int entry = 0; entry < objectData.length; entry++) {
			objectData[entry] = new short[mapIn.readByte()][3];
			
			for (int i = 0; i < objectData[entry].length; i++) {
				objectData[entry][i][0] = mapIn.readShort();
				objectData[entry][i][1] = mapIn.readShort();
				objectData[entry][i][2] = mapIn.readShort();
			}
		}
		
	}
	// draw map
	public final void draw(Graphics g, int offsetX, int offsetY) {
		// Any exception while drawing is caught and printed, for example tileData still null
		// before loadMap or a cell index beyond its image. The rest of that frame's layers are
		// then not drawn.
		try{
	
		if ((drawFlags & LAYERS) != 0) {
			
			// Layers are drawn in file order, so a later layer paints over an earlier one wherever
			// its cell is not blank.
			for (int layer = 0; layer < tileData.length; layer++) {
				// Picks the visible range, with the +1 covering a partly visible last row or
				// column. Example: viewY 100, tileHeight 24, viewHeight 320 give startRow 4 and
				// endRow 420 / 24 + 1 = 18.
				int startRow = viewY / tileHeight;
				int endRow   = ((viewY + viewHeight) / tileHeight) + 1;
				int startCol = viewX / tileWidth;
				int endCol   = ((viewX + viewWidth) / tileWidth) + 1;
				// The clamps keep the loops inside the layer. With viewY of -50, startRow is -50 /
				// 24 = -2, clamped to 0, and py0 becomes 50, which places row 0 correctly.
				if (startRow < 0) startRow = 0;
				if (endRow > layerRows) endRow = layerRows;
				if (startCol < 0) startCol = 0;
				if (endCol > layerCols) endCol = layerCols;
				// The layer's tile image and its precomputed source offsets are fetched once per
				// layer rather than once per tile.
				int tile = layerTiles[layer];
				int[] xOff = tileXOffsets[tile];
				int[] yOff = tileYOffsets[tile];
				byte[][] data = tileData[layer];
				
				// Screen y of the first visible row. In the example, 4 * 24 - 100 = -4, so that
				// row starts 4 pixels above the window. offsetX and offsetY shift the whole map
				// afterwards.
				int py0 = startRow * tileHeight - viewY;
				byte d = 0;
				for (int y = startRow; y < endRow; y++) {
					int px0 = startCol * tileWidth - viewX;
					for (int i = startCol; i < endCol; i++) {
						// A negative cell byte means an empty cell. Any other value indexes the
						// offset tables of the layer's image.
						if ((d = data[y][i]) >= 0) {
							// GameCanvas.drawTile gets the source rectangle inside the tile image
							// and the destination on screen, both in pixels.
							GameCanvas.drawTile(g, tileImages[tile], xOff[d], yOff[d], 
								tileWidth, tileHeight, px0+offsetX, py0+offsetY);
						}
						// Screen x and y are advanced by one tile each step rather than recomputed
						// from the indices.
						px0 += tileWidth;
					}
					py0 += tileHeight;
				}
			}
		}
		}catch(Exception e){
			System.out.println("map_drew_error");
		}
		
	}
	/**
	 * Runs every entry that is not yet marked. The mark is set before processEntry, so an entry
	 * whose record is missing or fails is not retried until the map is loaded again.
	 */
	public final void activateEntries() {
		System.out.println("qqqqq");
		System.out.println("wwwww");
		
		// entryNames is null only when no entry has been read since this instance was created.
		if (entryNames == null) return;
		for (int entry = 0; entry < entryNames.length; entry++) {
			if (entryPositions[entry][2] == 0) {
				entryPositions[entry][2] = 1;
				processEntry(entryNames[entry], entry);
			}
		}
	
	}

	
	/**
	 * Drops twelve templates: types 0 to 4, 19, 20, 22 and 24 to 27. The next entry of those types
	 * loads its image again, while the other templates stay and keep being copied. The counters
	 * index, layer and markerCount are not reset.
	 */
	public final void clearSprites(){
		this.type4Sprite=null;
		this.type3Sprite=null;
		this.type2Sprite=null;
		this.type1Sprite=null;
		this.type0Sprite=null;
		this.type27Sprite=null;
		this.type26Sprite=null;
		this.type25Sprite=null;
		this.type24Sprite=null;
		this.type22Sprite=null;
		this.type20Sprite=null;
		this.type19Sprite=null;

	}
	private boolean processEntry(String name, int entry) {
		// Looks up the entry's record by name. Names missing from the script index return false
		// and leave scriptPos untouched.
		Integer offset = (Integer) entryIndex.get(name);
		
		if (offset == null){
			return false;
		}
		
		// Moves the shared cursor to the record. For sprite and effect types, the branch then
		// reads a string, a four-byte int and two bytes, in that order.
		scriptPos = offset.intValue();
		try {
			// The script's type byte, not entryTypes, chooses the branch.
			byte entryType = nextByte();
			// This second byte is read to advance the cursor. The branches overwrite or ignore it.
			int compressedSeq = nextByte();
			
			// A type without a case reads nothing more, yet still increments index and returns
			// true.
			switch (entryType) {
				case 0: {
						if (type0Sprite == null) {
								this.type0Sprite = new AnimatedSprite(true);
								// First entry of this type: the string is the sprite resource
								// path, the int becomes health, and the two bytes that follow are
								// skipped.
								this.type0Sprite.load("/" + nextString());
								this.type0Sprite.health=nextInt();
								compressedSeq = nextByte(); 
								compressedSeq = nextByte();
								// Types 0 and 1 use yOffset 2, while types 2, 3, 4 and 28 use 1.
								this.type0Sprite.yOffset=2;
								this.type0Sprite.stateByte = layer;
								this.type0Sprite.animIndex = entryFlags[entry];
								// Moves y to the bottom of its 24-pixel band: y 50 gives 50 / 24 *
								// 24 + 24 = 72, and y 47 gives 48. The 24 is fixed here and does
								// not follow tileHeight.
								int py=entryPositions[entry][1] / 24 * 24 + 24;
								this.type0Sprite.setCamera(entryPositions[entry][0],py);
								this.type0Sprite.spareMode = entryTypes[entry];
								// Registers the sprite with GameCanvas, passing the entry type as
								// the byte tag.
								GameCanvas.addSprite(type0Sprite, ((byte)0), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type0Sprite);
										
							// The copy comes from the template, so the path string is read only to
							// advance the cursor. Health, position and mode still come from this
							// entry's record.
							nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
				            shadowSprite.yOffset=2;
				            shadowSprite.stateByte = layer;
							shadowSprite.animIndex = entryFlags[entry];
							int py=entryPositions[entry][1] / 24 * 24 + 24;
							shadowSprite.setCamera(entryPositions[entry][0], py);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)0), 0);
				        }
						// Increments after either branch, so every type-0 sprite gets its own
						// stateByte.
						layer++;
						break;
					}
				case 1: {
					if (type1Sprite == null) {
							type1Sprite = new AnimatedSprite(true);
							type1Sprite.load("/" + nextString());
							type1Sprite.health=nextInt();
							compressedSeq = nextByte(); 
							compressedSeq = nextByte();
							type1Sprite.yOffset=2;
							type1Sprite.stateByte = layer;
							type1Sprite.animIndex = entryFlags[entry];
							int py=entryPositions[entry][1] / 24 * 24 + 24;
							type1Sprite.setCamera(entryPositions[entry][0], py);
							type1Sprite.spareMode = entryTypes[entry];
							// 此处加载怪物
							GameCanvas.addSprite(type1Sprite, ((byte)1), 0);
						
					} else {
						AnimatedSprite shadowSprite;
						
						(shadowSprite = new AnimatedSprite(true)).copyFrom(type1Sprite);
					
						nextString();
			            shadowSprite.health=nextInt();
			            int val = nextByte();
			            val = nextByte();
			            shadowSprite.yOffset=2;
			            shadowSprite.stateByte = layer;
						shadowSprite.animIndex = entryFlags[entry];
						int py=entryPositions[entry][1] / 24 * 24 + 24;
						shadowSprite.setCamera(entryPositions[entry][0], py);
						shadowSprite.spareMode = entryTypes[entry];
			            GameCanvas.addSprite(shadowSprite, ((byte)1), 0);
			            
			        }
					System.out.println("id:"+index);
					// Each type-1 entry also adds one to GameCanvas.enemyCount, whether it built
					// the template or copied it.
					GameCanvas.enemyCount++;
					layer++;
					break;
				}
				case 2: {
					if (type2Sprite == null) {
							type2Sprite = new AnimatedSprite(true);
							type2Sprite.load("/" + nextString());
							type2Sprite.health=nextInt();
							compressedSeq = nextByte(); 
							compressedSeq = nextByte();
							// Type 2 differs from types 0 and 1 only in yOffset 1 and its tag.
							type2Sprite.yOffset=1;
							type2Sprite.stateByte = layer;
							type2Sprite.animIndex = entryFlags[entry];
							int py=entryPositions[entry][1] / 24 * 24 + 24;
							type2Sprite.setCamera(entryPositions[entry][0], py);
							type2Sprite.spareMode = entryTypes[entry];
							GameCanvas.addSprite(type2Sprite, ((byte)2), 0);
					} else {
						AnimatedSprite shadowSprite;
						
						(shadowSprite = new AnimatedSprite(true)).copyFrom(type2Sprite);
				 
				        nextString();
			            shadowSprite.health=nextInt();
			            int val = nextByte();
			            val = nextByte();
			            shadowSprite.yOffset=1;
			            shadowSprite.stateByte = layer;
						shadowSprite.animIndex = entryFlags[entry];
						int py=entryPositions[entry][1] / 24 * 24 + 24;
						shadowSprite.setCamera(entryPositions[entry][0], py);
						shadowSprite.spareMode = entryTypes[entry];
			            GameCanvas.addSprite(shadowSprite, ((byte)2), 0);
			        }
					layer++;
					break;
				}
				case 3: {
					if (type3Sprite == null) {
							type3Sprite = new AnimatedSprite(true);
							type3Sprite.load("/" + nextString());
							type3Sprite.health=nextInt();
							compressedSeq = nextByte(); 
							compressedSeq = nextByte();
							type3Sprite.yOffset=1;
							type3Sprite.stateByte = layer;
							type3Sprite.animIndex = entryFlags[entry];
							int py=entryPositions[entry][1] / 24 * 24 + 24;
							type3Sprite.setCamera(entryPositions[entry][0], py);
							type3Sprite.spareMode = entryTypes[entry];
							GameCanvas.addSprite(type3Sprite, ((byte)3), 0);
					} else {
						AnimatedSprite shadowSprite;
						
						(shadowSprite = new AnimatedSprite(true)).copyFrom(type3Sprite);
					
						nextString();
			            shadowSprite.health=nextInt();
			            int val = nextByte();
			            val = nextByte();
			            shadowSprite.yOffset=1;
			            shadowSprite.stateByte = layer;
						shadowSprite.animIndex = entryFlags[entry];
						int py=entryPositions[entry][1] / 24 * 24 + 24;
						shadowSprite.setCamera(entryPositions[entry][0], py);
						shadowSprite.spareMode = entryTypes[entry];
			            GameCanvas.addSprite(shadowSprite, ((byte)3), 0);
			        }
					layer++;
					break;
				}

				case 4: {
					if (type4Sprite == null) {
							type4Sprite = new AnimatedSprite(true);
							type4Sprite.load("/" + nextString());
							type4Sprite.health=nextInt();
							compressedSeq = nextByte(); 
							compressedSeq = nextByte();
							type4Sprite.yOffset=1;
							type4Sprite.stateByte = layer;
							type4Sprite.animIndex = entryFlags[entry];
							int py=entryPositions[entry][1] / 24 * 24 + 24;
							type4Sprite.setCamera(entryPositions[entry][0], py);
							type4Sprite.spareMode = entryTypes[entry];
							GameCanvas.addSprite(type4Sprite, ((byte)4), 0);
					} else {
						AnimatedSprite shadowSprite;
						
						(shadowSprite = new AnimatedSprite(true)).copyFrom(type4Sprite);
					
						nextString();
			            shadowSprite.health=nextInt();
			            int val = nextByte();
			            val = nextByte();
			            shadowSprite.yOffset=1;
			            shadowSprite.stateByte = layer;
						shadowSprite.animIndex = entryFlags[entry];
						int py=entryPositions[entry][1] / 24 * 24 + 24;
						shadowSprite.setCamera(entryPositions[entry][0], py);
						shadowSprite.spareMode = entryTypes[entry];
			            GameCanvas.addSprite(shadowSprite, ((byte)4), 0);
			        }
					layer++;
					break;
				}

				case 11: {
						// Type 11 reads the whole record to advance the cursor and uses only the
						// entry's map position.
						nextString();
				        int sec = nextInt();
				        int val = nextByte();
				      
				        val = nextByte();
				        // The entry's x and y become GameCanvas.screenWidth and screenHeight.
				        GameCanvas.screenWidth=entryPositions[entry][0];
				        GameCanvas.screenHeight=entryPositions[entry][1];
					break;
				}

				case 12: {
					nextString();
			        int sec = nextInt();
			        int val = nextByte();
			        val = nextByte();
			        // Effect entries (types 12 to 18, 38 and 39) pass their position and their own
			        // type number to GameCanvas.addEffect. The record fields are only skipped.
			        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 12);
					break;
				}

				case 13: {
						nextString();
				        int sec = nextInt();
				        int val = nextByte();
				      
				        val = nextByte();
				        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 13);
					break;
				}

				case 14: {
					nextString();
			        int sec = nextInt();
			        int val = nextByte();
			      
			        val = nextByte();
			        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 14);
				break;
			}

				case 15: {
					nextString();
			        int sec = nextInt();
			        int val = nextByte();
			      
			        val = nextByte();
			        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 15);
				break;
			}

				case 16: {
					nextString();
			        int sec = nextInt();
			        int val = nextByte();
			      
			        val = nextByte();
			        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 16);
				break;
				}

				case 17: {
					nextString();
			        int sec = nextInt();
			        int val = nextByte();
			      
			        val = nextByte();
			        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 17);
				break;
				}

				case 18: {
					nextString();
			        int sec = nextInt();
			        int val = nextByte();
			        val = nextByte();
			        GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 18);
				break;
			}

				case 19: {
						if (type19Sprite == null) {
								type19Sprite = new AnimatedSprite(true);
								type19Sprite.load("/" + nextString());
								type19Sprite.health=nextInt();
								int val = nextByte(); 
								val = nextByte(); 
								// Type 19 is placed 5 pixels above the entry's y, with no band
								// snapping.
								type19Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]-5);
								type19Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type19Sprite, ((byte)19), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type19Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]-5);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)19), 0);
				        }
				        	break;
				        }
	
				    case 20: {
						if (type20Sprite == null) {
								type20Sprite = new AnimatedSprite(true);
								type20Sprite.load("/" + nextString());
								type20Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								// Type 20 starts on animation sequence 1.
								type20Sprite.setSequence(1);
								type20Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type20Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type20Sprite, ((byte)20), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type20Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setSequence(1);
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)20), 0);
				        }
				        	break;
				    }
				    
				    case 22: {
						if (type22Sprite == null) {
								type22Sprite = new AnimatedSprite(true);
								type22Sprite.load("/" + nextString());
								type22Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type22Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type22Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type22Sprite, ((byte)22), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type22Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)22), 0);
				        }
				        	break;
				    }
			        
				    case 24: {
						if (type24Sprite == null) {
								type24Sprite = new AnimatedSprite(true);
								type24Sprite.load("/" + nextString());
								type24Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type24Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type24Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type24Sprite, ((byte)24), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type24Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)24), 0);
				        }
				        	break;
				    }
				    case 25: {
						if (type25Sprite == null) {
								type25Sprite = new AnimatedSprite(true);
								type25Sprite.load("/" + nextString());
								type25Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type25Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type25Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type25Sprite, ((byte)25), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type25Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)25), 0);
				        }
				        	break;
				    }		        
				    case 26: {
						if (type26Sprite == null) {
								type26Sprite = new AnimatedSprite(true);
								type26Sprite.load("/" + nextString());
								type26Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type26Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								// Type 26 also passes its position to setMapOffset and starts with
								// its animation stopped.
								type26Sprite.setMapOffset(entryPositions[entry][0],entryPositions[entry][1]);
								type26Sprite.stopAnimation();
								type26Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type26Sprite, ((byte)26), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type26Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.setMapOffset(entryPositions[entry][0],entryPositions[entry][1]);
							shadowSprite.stopAnimation();
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)26), 0);
				        }
				        	break;
				    }		        
				    case 27: {
						if (type27Sprite == null) {
								type27Sprite = new AnimatedSprite(true);
								type27Sprite.load("/" + nextString());
								type27Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type27Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type27Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type27Sprite, ((byte)27), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type27Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)27), 0);
				        }
				        	break;
				    }	
				    
				    case 28: {
						// Type 28 uses the type2Sprite template as case 2 does, so whichever of
						// the two runs first loads the image for both. It registers with tag 28,
						// and unlike cases 0 to 4 it sets no stateByte and leaves layer unchanged.
						if (type2Sprite == null) {
								type2Sprite = new AnimatedSprite(true);
								type2Sprite.load("/" + nextString());
								type2Sprite.health=nextInt();
								int val = nextByte(); 
								val = nextByte();
								type2Sprite.yOffset=1;
								type2Sprite.animIndex = entryFlags[entry];
								int py=entryPositions[entry][1] / 24 * 24 + 24;
								type2Sprite.setCamera(entryPositions[entry][0], py);
								type2Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type2Sprite, ((byte)28), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type2Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
				            shadowSprite.yOffset=1;
							shadowSprite.animIndex = entryFlags[entry];
							int py=entryPositions[entry][1] / 24 * 24 + 24;
							shadowSprite.setCamera(entryPositions[entry][0], py);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)28), 0);
				        }
				        	break;
				    }		        	
				    
				    case 29: {
						if (type29Sprite == null) {
								type29Sprite = new AnimatedSprite(true);
								type29Sprite.load("/" + nextString());
								type29Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type29Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type29Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type29Sprite, ((byte)29), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type29Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)29), 0);
				        }
				        	break;
				    }		        	
				    
				    case 32: {
				    	nextString();
				    	nextInt();
				    	nextByte();
				    	nextByte();
				    	// Type 32 writes the entry position into row markerCount of
				    	// GameCanvas.hitBoxes. If markerCount passes the table's last row, the
				    	// exception ends this record and processEntry returns false.
				    	GameCanvas.hitBoxes[markerCount][0] = entryPositions[entry][0];
				        GameCanvas.hitBoxes[markerCount][1] = entryPositions[entry][1];
				        markerCount++;
				    	break;
				    }
				    
				    case 36: {
						if (type36Sprite == null) {
								type36Sprite = new AnimatedSprite(true);
								type36Sprite.load("/" + nextString());
								type36Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type36Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type36Sprite.spareMode = entryTypes[entry];
								// Type 36 uses its map entry type, held in spareMode, as its
								// animation sequence.
								type36Sprite.setSequence(type36Sprite.spareMode);
								GameCanvas.addSprite(type36Sprite, ((byte)36), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type36Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
							shadowSprite.setSequence(shadowSprite.spareMode);
				            GameCanvas.addSprite(shadowSprite, ((byte)36), 0);
				        }
				        	break;
				    }		        
				    
				    case 38: {
				    	nextString();
				    	nextInt();
				    	nextByte();
				    	nextByte();
				    	GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 38);
				    	break;
				    	}	
				    case 39: {
				    	nextString();
				    	nextInt();
				    	nextByte();
				    	nextByte();
				    	GameCanvas.addEffect(entryPositions[entry][0], entryPositions[entry][1], 39);
				    	break;
				        }		        
		
				    case 40: {
						if (type40Sprite == null) {
								type40Sprite = new AnimatedSprite(true);
								type40Sprite.load("/" + nextString());
								type40Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type40Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type40Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type40Sprite, ((byte)40), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type40Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)40), 0);
				        }
				        	break;
				    }		        	

				    case 41: {
						if (type41Sprite == null) {
								type41Sprite = new AnimatedSprite(true);
								type41Sprite.load("/" + nextString());
								type41Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type41Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type41Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type41Sprite, ((byte)41), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type41Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)41), 0);
				        }
				        	break;
				    }		        
				    case 42: {
						if (type42Sprite == null) {
								type42Sprite = new AnimatedSprite(true);
								type42Sprite.load("/" + nextString());
								type42Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type42Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type42Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type42Sprite, ((byte)42), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type42Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)42), 0);
				        }
				        	break;
				    }		        	
				    
				    case 43: {
						if (type43Sprite == null) {
								type43Sprite = new AnimatedSprite(true);
								type43Sprite.load("/" + nextString());
								type43Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type43Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type43Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type43Sprite, ((byte)43), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type43Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)43), 0);
				        }
				        	break;
				    }		        	
				    
				    case 44: {
						if (type44Sprite == null) {
								type44Sprite = new AnimatedSprite(true);
								type44Sprite.load("/" + nextString());
								type44Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type44Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type44Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type44Sprite, ((byte)44), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type44Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)44), 0);
				        }
				        	break;
				    }		        	

				    case 45: {
						if (type45Sprite == null) {
								type45Sprite = new AnimatedSprite(true);
								type45Sprite.load("/" + nextString());
								type45Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type45Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type45Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type45Sprite, ((byte)45), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type45Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)45), 0);
				        }
				        	break;
				    }		        	
				    
				    case 46: {
						if (type46Sprite == null) {
								type46Sprite = new AnimatedSprite(true);
								type46Sprite.load("/" + nextString());
								type46Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type46Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type46Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type46Sprite, ((byte)46), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type46Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)46), 0);
				        }
				        	break;
				    }		        	
				    
				    case 47: {
						if (type47Sprite == null) {
								type47Sprite = new AnimatedSprite(true);
								type47Sprite.load("/" + nextString());
								type47Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type47Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type47Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type47Sprite, ((byte)47), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type47Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)47), 0);
				        }
				        	break;
				    }		        	
				    
				    case 48: {
						if (type48Sprite == null) {
								type48Sprite = new AnimatedSprite(true);
								type48Sprite.load("/" + nextString());
								type48Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type48Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type48Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type48Sprite, ((byte)48), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type48Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)48), 0);
				        }
				        	break;
				    }		        
				    
				    case 49: {
						if (type49Sprite == null) {
								type49Sprite = new AnimatedSprite(true);
								type49Sprite.load("/" + nextString());
								type49Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type49Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type49Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type49Sprite, ((byte)49), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type49Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)49), 0);
				        }
				        	break;
				    }		        
				    case 50: {
						if (type50Sprite == null) {
								type50Sprite = new AnimatedSprite(true);
								type50Sprite.load("/" + nextString());
								type50Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type50Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type50Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type50Sprite, ((byte)50), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type50Sprite);
						
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)50), 0);
				        }
				        	break;
				    }		        
				    
				    case 51: {
						if (type51Sprite == null) {
								type51Sprite = new AnimatedSprite(true);
								type51Sprite.load("/" + nextString());
								type51Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type51Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type51Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type51Sprite, ((byte)51), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type51Sprite);
						    
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)51), 0);
				        }
				        	break;
				    }
				    case 52: {
						if (type52Sprite == null) {
								type52Sprite = new AnimatedSprite(true);
								type52Sprite.load("/" + nextString());
								type52Sprite.health=nextInt();
								int val=nextByte();
								val=nextByte();
								type52Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								type52Sprite.spareMode = entryTypes[entry];
								GameCanvas.addSprite(type52Sprite, ((byte)52), 0);
						} else {
							AnimatedSprite shadowSprite;
							
							(shadowSprite = new AnimatedSprite(true)).copyFrom(type52Sprite);
						    
					        nextString();
				            shadowSprite.health=nextInt();
				            int val = nextByte();
				            val = nextByte();
							shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
							shadowSprite.spareMode = entryTypes[entry];
				            GameCanvas.addSprite(shadowSprite, ((byte)52), 0);
				        }
				        	break;
				    }
					    case 53: {
							if (type53Sprite == null) {
									type53Sprite = new AnimatedSprite(true);
									type53Sprite.load("/" + nextString());
									type53Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type53Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type53Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type53Sprite, ((byte)53), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type53Sprite);
							    
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)53), 0);
					        }
					        	break;
					    }
					    case 54: {
							if (type54Sprite == null) {
									type54Sprite = new AnimatedSprite(true);
									type54Sprite.load("/" + nextString());
									type54Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type54Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type54Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type54Sprite, ((byte)54), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type54Sprite);
							    
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)54), 0);
					        }
					        	break;
					    }
					    case 55: {
							if (type55Sprite == null) {
									type55Sprite = new AnimatedSprite(true);
									type55Sprite.load("/" + nextString());
									type55Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type55Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type55Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type55Sprite, ((byte)55), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type55Sprite);
							    
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)55), 0);
					        }
					        	break;
					    }
					    case 56: {
							if (type56Sprite == null) {
									type56Sprite = new AnimatedSprite(true);
									type56Sprite.load("/" + nextString());
									type56Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type56Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type56Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type56Sprite, ((byte)56), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type56Sprite);
							    
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)56), 0);
					        }
					        	break;
					    }
					    case 57: {
							if (type57Sprite == null) {
									type57Sprite = new AnimatedSprite(true);
									type57Sprite.load("/" + nextString());
									type57Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type57Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type57Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type57Sprite, ((byte)57), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type57Sprite);
								
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)57), 0);
					        }
					        	break;
					    }
					    case 58: {
							if (type58Sprite == null) {
									type58Sprite = new AnimatedSprite(true);
									type58Sprite.load("/" + nextString());
									type58Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type58Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type58Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type58Sprite, ((byte)58), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type58Sprite);
								
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)58), 0);
					        }
					        	break;
					    }
					    case 59: {
							if (type59Sprite == null) {
									type59Sprite = new AnimatedSprite(true);
									type59Sprite.load("/" + nextString());
									type59Sprite.health=nextInt();
									int val=nextByte();
									val=nextByte();
									type59Sprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
									type59Sprite.spareMode = entryTypes[entry];
									GameCanvas.addSprite(type59Sprite, ((byte)59), 0);
							} else {
								AnimatedSprite shadowSprite;
								
								(shadowSprite = new AnimatedSprite(true)).copyFrom(type59Sprite);
								
						        nextString();
					            shadowSprite.health=nextInt();
					            int val = nextByte();
					            val = nextByte();
								shadowSprite.setCamera(entryPositions[entry][0], entryPositions[entry][1]);
								shadowSprite.spareMode = entryTypes[entry];
					            GameCanvas.addSprite(shadowSprite, ((byte)59), 0);
					        }
					        	break;
					    }
			}
			
			
			// Reached only when the branch finished without an exception.
			index++;
		
		} catch (Exception e) {
			// Any exception while reading the record, such as reading past the end of script,
			// returns false without incrementing index. Effects already added and fields already
			// set by the branch stay as they are.
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * Reads an index of named records and then the script bytes they point into. It must run
	 * before activateEntries, or every lookup misses.
	 */
	public final boolean loadScriptIndex(String scriptName) throws Exception {
		DataInputStream is = new DataInputStream(openResource(scriptName));
		int scriptLength = 0;
		// The entry count is masked to 0..255.
		int entries  = is.readByte() & 0xFF;
		// 脚本数据的长度计算
		for (int e = 0; e < entries; e++) {
			String entryName = is.readUTF();
			int entryOffset = is.readInt();
			int entryLength = is.readInt();
			// The script length is the sum of all entry lengths. Offsets are positions inside the
			// script array, which is read right after the index.
			scriptLength += entryLength;
			// A repeated name overwrites its earlier offset. The table is not cleared between
			// calls, so names from an earlier script stay and point into the new array.
			entryIndex.put(entryName, new Integer(entryOffset));
			
		}
		script = new byte[scriptLength];
		// Reads exactly scriptLength bytes, and throws an EOFException if the resource ends
		// sooner.
		is.readFully(script);
		is.close();
		return true;
	}
	
	private final byte nextByte() {
		// Reading past the end throws an ArrayIndexOutOfBoundsException, which processEntry
		// catches.
		return script[scriptPos++];
	}
	
	private final short nextShort() {
		// Big-endian. Java evaluates the operands left to right, so the high byte is consumed
		// first: bytes 0x01 0x02 give 258, and a high byte of 0xFF gives a negative value.
		return (short)((script[scriptPos++] << 8) | (script[scriptPos++] & 0xFF));
	}
	
	private final int nextInt() {
		// Four bytes, big-endian, each masked to unsigned before shifting: 00 00 01 2C give 300.
		return ((script[scriptPos++] & 0xFF) << 24) |
		       ((script[scriptPos++] & 0xFF) << 16) |
		       ((script[scriptPos++] & 0xFF) << 8)  |
		        (script[scriptPos++] & 0xFF);
	}
	
	private final String nextString() {
		// The record stores a 16-bit length and then the raw bytes. The cursor moves first, so the
		// text starts at scriptPos - len, and the bytes are decoded with the platform default
		// charset.
		short len = nextShort();
		scriptPos += len;
		return new String(script, scriptPos - len, len);
	}
	
	private Image loadImage(String name) throws Exception {
		Image image;
		
		// On a cache hit the stored image is returned without touching the resource.
		if ((image = (Image) imageCache.get(name)) == null) {
			// Image.createImage throws an IOException when the resource cannot be read, so a
			// missing tile set makes loadMap throw instead of caching anything.
			if ((image = Image.createImage(name)) != null) {
				imageCache.put(name, image);		
			}
		}

		return image;
	}

	private InputStream openResource(String name) {
		// getResourceAsStream returns null for a missing resource. The DataInputStream that wraps
		// it then fails with a NullPointerException on its first read.
		return getClass().getResourceAsStream(name);
	}
}
