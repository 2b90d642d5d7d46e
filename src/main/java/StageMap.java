/*
 * Tile map for one stage, read from the resource /game/stageN.map, made of drawing layers and a
 * collision grid. The visible window is kept in an off-screen buffer of viewColumns by viewRows
 * tiles. Map tile (c, r) is stored in buffer slot (c % viewColumns, r % viewRows), so the buffer
 * works as a ring. Each scroll call moves the scroll offset, redraws any newly exposed column or
 * row into the slot it reuses, and then draws the buffer to the screen in four parts. Orientation
 * 0 climbs upward by itself, and orientation 1 moves right by itself. load must run before any
 * other call, and unload drops every loaded array and image.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageMap {
	
	/**
	 * TILE_SIZE is used for map and scroll pixel arithmetic. TILE_PIXELS sizes the source and
	 * destination cells when tiles are drawn.
	 */
	public static final byte TILE_SIZE = 16;
	public static final byte TILE_PIXELS = 16;
	
	/**
	 * Tile id 0 means an empty cell. Ids from FIRST_TILE_ID up count tileset cells from the
	 * top-left.
	 */
	private static final byte FIRST_TILE_ID = 1;
	
	private short screenWidth;
	private short screenHeight;
	private byte stageIndex;
	private short mapRows;
	private short mapColumns;
	private byte layerCount;
	private byte[][][] tileLayers;
	private byte[][] collisionGrid;
	
	private byte tilesPerRow;
	private byte visibleLayers;
	private byte orientation;
	
	/**
	 * These are static, so all instances share them and the most recent load sets them.
	 */
	public static short mapWidth;
	public static short mapHeight;
	
	/**
	 * firstColumn and firstRow are the map tile at the screen's top-left, taken from the scroll
	 * offset. loadedColumn and loadedRow are the first map tile the buffer holds. viewColumns and
	 * viewRows are the buffer's size in tiles.
	 */
	private short firstColumn;
	private short firstRow;
	private short viewColumns;
	private short viewRows;
	private short loadedColumn;
	private short loadedRow;
	
	/**
	 * Pixel offset of the screen's top-left corner within the map.
	 */
	private short scrollX;
	private short scrollY;
	
	private Image tileset;
	/**
	 * Scratch value shared by drawLayers and updateTiles.
	 */
	private short currentTile;
	
	private Image mapBuffer;
	private Graphics bufferGraphics;
	
	public StageMap() { }
	
	/**
	 * The stage selects tilesPerRow, which turns a tile id into tileset coordinates, and
	 * visibleLayers, the number of layers drawn. Only stages 0 to 4 set these values.
	 */
	public void load(short width, short height, byte stage, Image gfx) {
		screenWidth = width;
		screenHeight = height;
		stageIndex = stage;
		tileset = gfx;
		
		switch (stageIndex) {
		case 0:
			tilesPerRow = 11;
			visibleLayers = 3;
			break;
			
		case 1:
			tilesPerRow = 10;
			visibleLayers = 3;
			break;
			
		case 2:
			tilesPerRow = 7;
			visibleLayers = 1;
			break;
			
		case 3:
			tilesPerRow = 8;
			visibleLayers = 1;
			break;

		case 4:
			tilesPerRow = 11;
			visibleLayers = 1;
			break;
		}
		
		// Any exception while reading or creating the buffer is printed and not rethrown.
		try {
			// For example, stage 2 reads /game/stage2.map. The row and column counts below are
			// little-endian 16-bit values, so the bytes 0x20, 0x01 give 288.
			InputStream in = this.getClass().getResourceAsStream("/game/stage" + stage + ".map");
			DataInputStream din = new DataInputStream(in);
			
			// Skip 43 bytes
			din.skip(43);
			
			// Read the number of layers (1 byte)
			layerCount = din.readByte();
			
			// Read the map height in tiles (2 bytes)
			mapRows = (short) ((din.readByte() & 0x00FF) | (din.readByte() << 8));
			
			// Read the map width in tiles (2 bytes)
			mapColumns = (short) ((din.readByte() & 0x00FF) | (din.readByte() << 8));
			
			// For example, 20 columns give 320 pixels.
			mapWidth = (short)(mapColumns * TILE_SIZE);
			mapHeight = (short)(mapRows * TILE_SIZE);
			
			// A map wider than it is tall gets orientation 1. A square or taller map gets
			// orientation 0.
			if (mapWidth > mapHeight)
				orientation = 1;
			else
				orientation = 0;
			
			// Skip two bytes
			din.skip(2);
			
			// Create tile and collision grids
			tileLayers = new byte[layerCount][mapRows][mapColumns];
			// The collision grid has the same rows and columns as each layer. collidesWith and
			// findGround treat any nonzero cell as solid.
			collisionGrid = new byte[mapRows][mapColumns];
			
			// Read tile layers
			for (int layer = 0; layer < layerCount; layer++) {
				for (int y = 0; y < mapRows; y++) {
					for (int x = 0; x < mapColumns; x++) {
						// Cells are stored row by row, one full layer after another, and the
						// collision grid follows the last layer.
						tileLayers[layer][y][x] = din.readByte();
					}
				}
			}
			
			// Read collision layer
			for (int y = 0; y < mapRows; y++) {
				for (int x = 0; x < mapColumns; x++) {
					collisionGrid[y][x] = din.readByte();
				}
			}
							
			din.close();
			
			// Orientation 0 starts centred across and at the bottom of the map. Orientation 1
			// starts at the left edge and centred down the map. For example, a 320-pixel map width
			// on a 240-pixel screen gives scrollX 40.
			scrollX = (short)(orientation == 0 ? ((mapWidth - screenWidth) / 2) : 0);
			scrollY = (short)(orientation == 0 ? (mapHeight - screenHeight) : ((mapHeight - screenHeight) / 2)); 
			
			firstColumn = (short)(scrollX / TILE_SIZE);
			firstRow = (short)(scrollY / TILE_SIZE);
			
			if (mapWidth > screenWidth) {
				// While the map scrolls, one extra tile covers the partial tile at the leading
				// edge, and a second one covers a screen width that is not a multiple of 16. For
				// example, 240 gives 16 and 180 gives 13.
				viewColumns = (short)(screenWidth % TILE_SIZE > 0 ? screenWidth / TILE_SIZE + 2 : screenWidth / TILE_SIZE + 1);
				loadedColumn = (short)(scrollX / TILE_SIZE);
			} else {
				viewColumns =  (short)(screenWidth / TILE_SIZE);
				loadedColumn = (short)(scrollX / TILE_SIZE);
			}
			
			if (mapHeight > screenHeight) {
				viewRows = (short)(screenHeight % TILE_SIZE > 0 ?  screenHeight / TILE_SIZE + 2 : screenHeight / TILE_SIZE + 1);
				// The loaded rows start at the first visible row, or end at the map's last row when the
				// view starts at the bottom.
				loadedRow = (short)Math.min(scrollY / TILE_SIZE, mapRows - viewRows);
			} else {
				viewRows =  (short)(screenHeight / TILE_SIZE);
				loadedRow = (short)(scrollY / TILE_SIZE);
			}
			
			// The buffer has room for exactly one window of tiles, and drawLayers fills it for the
			// starting window.
			mapBuffer = Image.createImage(viewColumns * TILE_SIZE, viewRows * TILE_SIZE);
			bufferGraphics = mapBuffer.getGraphics();
			
		} catch (Exception e) { e.printStackTrace(); }
		
		drawLayers(bufferGraphics);
	}	
	
	/**
	 * After unload, load must run again before scroll, collidesWith or findGround are used.
	 */
	public void unload () {
		tileLayers = null;
		collisionGrid = null;
		tileset = null;
		mapBuffer = null;
		bufferGraphics = null;
	}
	
	public void scroll (Graphics g, short posX, short posY, byte vectorX, byte vectorY) {
		if (orientation == 0) {
			// Horizontal scrolling follows the player only when the player moves away from the
			// map's centre line. The result is clamped to 0 through mapWidth - screenWidth.
			if ((posX > mapWidth / 2 && vectorX > 0) || (posX < mapWidth / 2 && vectorX < 0)) {
				scrollX += vectorX;
				
				if (scrollX < 0)
					scrollX  = 0;
				else if (scrollX > mapWidth - screenWidth) 
					scrollX = (short)(mapWidth - screenWidth);
			}
			
			// The view climbs one pixel per call and stops at the top of the map.
			scrollY -= 1;
			
			if (scrollY < 0)
				scrollY = 0;
				
		} else {
			// Stage 3 scrolls automatically by 4px each time, the others by 1px
			if (stageIndex == 3)
				scrollX += 4;
			else
				scrollX += 1;
				
			if (scrollX > mapWidth - screenWidth)
				scrollX = (short)(mapWidth - screenWidth);
				
			// Vertical scrolling follows the player only when the player moves away from the map's
			// centre line. The result is clamped to 0 through mapHeight - screenHeight.
			if ((posY > mapHeight / 2 && vectorY > 0) || (posY < mapHeight / 2 && vectorY < 0)) {
				scrollY += vectorY;
				
				if (scrollY < 0)
					scrollY = 0;
				else if (scrollY > mapHeight - screenHeight)
					scrollY = (short)(mapHeight - screenHeight);
			}			
		}
		
		// The buffer must hold the tiles for the new offset before it is drawn.
		updateTiles(bufferGraphics);
		
		drawWrapped(g);
	}
	
	// The buffer wraps around, so it is drawn in four parts
	public void drawWrapped(Graphics g) {
		// pixelX and pixelY are the offsets within a tile. When the buffer has stopped at the
		// map's last column or row, the view sits one tile further in, so a full tile is added.
		int pixelX = scrollX % TILE_SIZE;
		int pixelY = scrollY % TILE_SIZE;
		
		if (firstColumn > loadedColumn)
			pixelX += TILE_SIZE;
			
		if (firstRow > loadedRow)
			pixelY += TILE_SIZE;
			
		// tileX and tileY are the buffer slot that holds the loaded window's first tile. Buffer
		// columns from tileX to the end go at the screen's left, and columns 0 to tileX - 1 follow
		// them. For example, with 16 columns and tileX 3, slots 3 to 15 cover 208 pixels, and
		// slots 0 to 2 start at 208 - pixelX.
		int tileX = loadedColumn % viewColumns;
		int tileY = loadedRow % viewRows;
			
		g.setClip(-pixelX + 0, -pixelY + 0, (viewColumns - tileX) * TILE_SIZE, (viewRows - tileY) * TILE_SIZE);
		g.drawImage(mapBuffer, -pixelX + 0 - (tileX * TILE_SIZE), -pixelY + 0 - (tileY * TILE_SIZE), 0);
			
		g.setClip(-pixelX + (viewColumns - tileX) * TILE_SIZE, -pixelY + (viewRows - tileY) * TILE_SIZE, tileX * TILE_SIZE, tileY * TILE_SIZE);
		g.drawImage(mapBuffer, -pixelX + (viewColumns - tileX) * TILE_SIZE, -pixelY + (viewRows - tileY) * TILE_SIZE, 0);
		
		g.setClip(-pixelX + (viewColumns - tileX) * TILE_SIZE, -pixelY + 0, tileX * TILE_SIZE, (viewRows - tileY) * TILE_SIZE);
		g.drawImage(mapBuffer, -pixelX + (viewColumns - tileX) * TILE_SIZE, -pixelY + 0 - (tileY * TILE_SIZE), 0);
		
		g.setClip(-pixelX + 0, -pixelY + (viewRows - tileY) * TILE_SIZE, (viewColumns - tileX) * TILE_SIZE, tileY * TILE_SIZE);
		g.drawImage(mapBuffer, -pixelX + 0 - (tileX * TILE_SIZE), -pixelY + (viewRows - tileY) * TILE_SIZE, 0);
		
		// Restores the full-screen clip after the four parts are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	public void render(Graphics g) {
	}
	
	public byte getOrientation() {
		return orientation;
	}
	
	public short getScrollX() {
		return scrollX;
	}
	
	public short getScrollY() {
		return scrollY;
	}
	
	public short getMapExtent() {
		return (orientation == 0 ? mapWidth : mapHeight);
	}
	
	/**
	 * The check uses ==, so it returns true only on a call where the scroll equals the stage's
	 * value exactly. Stage 4 and any other stage always return false.
	 */
	public boolean reachedGoal() {
		switch (stageIndex) {
		case 0:
			if (scrollY == 60)
				return true;
			
			break;
			
		case 1:
			if (scrollX == mapWidth - screenWidth - 180)
				return true;
			
			break;
			
		case 2:
			if (scrollY == 70)
				return true;
			
			break;
			
		case 3:
			if (scrollX == mapWidth - screenWidth - 168)
				return true;
			
			break;
		}
		
		return false;
	}
	
	/**
	 * Stages 0 and 2 test for scrollY 0. Stages 1 and 3 test for scrollX at its largest value.
	 */
	public boolean atStart() {
		switch (stageIndex) {
		case 0:
		case 2:
			if (scrollY == 0)
				return true;
			break;
			
		case 1:
		case 3:
			if (scrollX == mapWidth - screenWidth)
				return true;
			break;
		}
		
		return false;
	}
	
	/**
	 * x, right, y and bottom are the screen edges of a box; every solid tile that overlaps the
	 * visible area is tested against it.
	 */
	public boolean collidesWith(int x, int right, int y, int bottom) {
		int pixelX = scrollX % TILE_SIZE;
		int pixelY = scrollY % TILE_SIZE;
		
		// Counts the tile columns that touch the screen. For example, width 240 with pixelX 5
		// gives 235 / 16 + 2 = 16, and with pixelX 0 it gives 15.
		int tilesX = ((screenWidth - pixelX) % TILE_SIZE > 0) ? (((screenWidth - pixelX) / TILE_SIZE) + (pixelX > 0 ? 2 : 1)) : 
															    (((screenWidth - pixelX) / TILE_SIZE) + (pixelX > 0 ? 1 : 0));
		int tilesY = ((screenHeight - pixelY) % TILE_SIZE > 0) ? (((screenHeight - pixelY) / TILE_SIZE) + (pixelY > 0 ? 2 : 1)) :
																(((screenHeight - pixelY) / TILE_SIZE) + (pixelY > 0 ? 1 : 0));
		
		// Check collisions with the ground tiles
		for (int tileX = firstColumn; tileX < firstColumn + tilesX; tileX++) {
			for (int tileY = firstRow; tileY < firstRow + tilesY; tileY++) {
				if (collisionGrid[tileY][tileX] != 0) {
					// A tile's screen left edge is (tileX - firstColumn) * 16 - pixelX. All four
					// comparisons are inclusive, so edges that only touch count as a hit, and the
					// first hit returns.
					if ((tileX - firstColumn) * TILE_SIZE - pixelX <= right &&
						(tileY - firstRow) * TILE_SIZE - pixelY <= bottom &&
						x <= (tileX + 1 - firstColumn) * TILE_SIZE - pixelX &&
						y <= (tileY + 1 - firstRow) * TILE_SIZE - pixelY) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public short findGround(short x, short y) {
		if (orientation == 0) {
			// Scans up from the row at screen y through the top visible row, using column x /
			// TILE_SIZE. It returns the screen y of the first solid tile's bottom edge. For
			// example, scrollY 40 and a solid tile in row 5 give (5 - 2 + 1) * 16 - 8 = 56. If no
			// tile is found, the result is 0.
			int tile = x / TILE_SIZE;
			
			for (int i = (y + scrollY) / TILE_SIZE; i >= scrollY / TILE_SIZE; i--) {
				if (collisionGrid[i][tile] != 0) {
					return (short)((i - scrollY / TILE_SIZE + 1) * TILE_SIZE - scrollY % TILE_SIZE);
				}
			}
		} else {
			// Scans right from the column at screen x, up to the visible right edge or the map's
			// last column. It returns the screen x of the first solid tile's left edge. For
			// example, scrollX 100 and a solid tile in column 10 give (10 - 6) * 16 - 4 = 60. If
			// no tile is found, the result is screenWidth.
			int tile = y / TILE_SIZE;
			
			for (int i = (x + scrollX) / TILE_SIZE; i <= Math.min(scrollX / TILE_SIZE + screenWidth / TILE_SIZE, mapColumns - 1); i++) {
				if (collisionGrid[tile][i] != 0) {
					return (short)((i - scrollX / TILE_SIZE) * TILE_SIZE - scrollX % TILE_SIZE);
				}
			}
		}
		
		return (orientation == 0 ? 0 : screenWidth);
	}
	
	/**
	 * Layers are drawn in index order, so higher layers cover lower ones. Empty cells draw
	 * nothing.
	 */
	private void drawLayers(Graphics g) {		
		// Steps over the specified number of layers
		for (int layer = 0; layer < visibleLayers; layer ++) {
			// Column generation loop
			for (int tileX = loadedColumn; tileX < loadedColumn + viewColumns; tileX++) {
				// Row generation loop
				for (int tileY = loadedRow; tileY < loadedRow + viewRows; tileY++) {
					currentTile = tileLayers[layer][tileY][tileX];
						
					if (currentTile == 0) {
						continue;
					} else {
						// Tile bytes are stored unsigned; for example, -1 becomes 255. Index 0
						// means empty, and tile ids start at FIRST_TILE_ID.
						currentTile = (short)(currentTile < 0 ? currentTile + 256 : currentTile);
						// For example, id 13 with 11 tiles per row uses the tileset cell at ((12 %
						// 11) * 16, (12 / 11) * 16) = (16, 16).
						drawTile(g, tileset,
								 ((currentTile - FIRST_TILE_ID) % tilesPerRow) * TILE_PIXELS, 
								 ((currentTile - FIRST_TILE_ID) / tilesPerRow) * TILE_PIXELS,
								 TILE_PIXELS, TILE_PIXELS,
								 tileX % viewColumns * TILE_PIXELS, 
								 tileY % viewRows * TILE_PIXELS);
					}
				}
			}
		}
	}
	
	/**
	 * Each call draws at most one new column and one new row. The column step updates loadedColumn
	 * first, so the row step covers the new column range.
	 */
	private void updateTiles(Graphics g) {
		firstColumn = (short)(scrollX / TILE_SIZE);
		firstRow = (short)(scrollY / TILE_SIZE);

		// The view moved left, so the new first column is drawn over the slot of the column that
		// left the window on the right.
		if (firstColumn < loadedColumn) {
			// Steps over the specified number of layers
			for (int layer = 0; layer < visibleLayers; layer ++) {
				for (int tileY = loadedRow; tileY < loadedRow + viewRows; tileY++) {
					currentTile = tileLayers[layer][tileY][firstColumn];
						
					if (currentTile == 0) {
						continue;
					} else {
						currentTile = (short)(currentTile < 0 ? currentTile + 256 : currentTile);
						drawTile(g, tileset,
								 ((currentTile - FIRST_TILE_ID) % tilesPerRow) * TILE_PIXELS, 
								 ((currentTile - FIRST_TILE_ID) / tilesPerRow) * TILE_PIXELS,
								 TILE_PIXELS, TILE_PIXELS,
								 firstColumn % viewColumns * TILE_PIXELS, 
								 tileY % viewRows * TILE_PIXELS);
					}
				}	
			}
			loadedColumn = firstColumn;
		} else if (firstColumn > loadedColumn && loadedColumn < mapColumns - viewColumns) {
			// Steps over the specified number of layers
			for (int layer = 0; layer < visibleLayers; layer ++) {
				for (int tileY = loadedRow; tileY < loadedRow + viewRows; tileY++) {
					currentTile = tileLayers[layer][tileY][firstColumn + viewColumns - 1];
						
					if (currentTile == 0) {
						continue;
					} else {
						currentTile = (short)(currentTile < 0 ? currentTile + 256 : currentTile);
						drawTile(g, tileset,
								 ((currentTile - FIRST_TILE_ID) % tilesPerRow) * TILE_PIXELS, 
								 ((currentTile - FIRST_TILE_ID) / tilesPerRow) * TILE_PIXELS,
								 TILE_PIXELS, TILE_PIXELS,
								 (firstColumn + viewColumns - 1) % viewColumns * TILE_PIXELS, 
								 tileY % viewRows * TILE_PIXELS);
					}
				}	
			}
			loadedColumn = firstColumn;
		}
		
		if (firstRow < loadedRow) {
			// Steps over the specified number of layers
			for (int layer = 0; layer < visibleLayers; layer ++) {
				for (int tileX = loadedColumn; tileX < loadedColumn + viewColumns; tileX++) {
					currentTile = tileLayers[layer][firstRow][tileX];
						
					if (currentTile == 0) {
						continue;
					} else {
						currentTile = (short)(currentTile < 0 ? currentTile + 256 : currentTile);
						drawTile(g, tileset,
								 ((currentTile - FIRST_TILE_ID) % tilesPerRow) * TILE_PIXELS, 
								 ((currentTile - FIRST_TILE_ID) / tilesPerRow) * TILE_PIXELS,
								 TILE_PIXELS, TILE_PIXELS,
								 tileX % viewColumns * TILE_PIXELS, 
								 firstRow % viewRows * TILE_PIXELS);
					}
				}	
			}
			loadedRow = firstRow;
		} else if (firstRow > loadedRow && loadedRow < mapRows - viewRows) {
			// Steps over the specified number of layers
			for (int layer = 0; layer < visibleLayers; layer ++) {
				for (int tileX = loadedColumn; tileX < loadedColumn + viewColumns; tileX++) {
					currentTile = tileLayers[layer][firstRow + viewRows - 1][tileX];
						
					if (currentTile == 0) {
						continue;
					} else {
						currentTile = (short)(currentTile < 0 ? currentTile + 256 : currentTile);
						drawTile(g, tileset,
								 ((currentTile - FIRST_TILE_ID) % tilesPerRow) * TILE_PIXELS, 
								 ((currentTile - FIRST_TILE_ID) / tilesPerRow) * TILE_PIXELS,
								 TILE_PIXELS, TILE_PIXELS,
								 tileX % viewColumns * TILE_PIXELS, 
								 (firstRow + viewRows - 1) % viewRows * TILE_PIXELS);
					}
				}	
			}
			loadedRow = firstRow;
		}
	}
	
	/**
	 * The clip is set to one destination cell and the whole tileset is drawn offset, so that only
	 * the source cell shows. The clip is then reset to the screen size.
	 */
	private void drawTile (Graphics g, Image img, int x, int y, int w, int h, int posX, int posY) {
		g.setClip(posX, posY, w, h);
					  
		g.drawImage(img, posX - x, posY - y, 0);
		
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
