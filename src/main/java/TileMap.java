/*
 * Loads a tile map from two resources: a `.bin` file with a big-endian header and one tile entry
 * per cell, and a `.dat` file with one flag value per cell. It then answers collision queries
 * against those flags, moves a camera toward a target, and draws the visible tiles and the
 * sprites. `cameraX` and `cameraY` are static, so the values `updateCamera` writes are the ones
 * `collisionFlags`, `drawMap` and `drawSprites` read. A typical frame calls `updateShake`, then
 * `updateCamera`, then `drawMap` and `drawSprites`. Following stays off until `enableFollow` has
 * been called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap class handles tile-based map rendering and camera movement.
 */
public final class TileMap implements StageData
{
    // ========== Camera Position ==========
    public static int cameraX = GameCanvas.offsetX;
    public static int cameraY = GameCanvas.offsetY;
    
    // ========== Viewport Size ==========
    public static final int viewWidth = GameCanvas.screenWidth;
    public static final int viewHeight = GameCanvas.screenHeight;
    
    // ========== Map Data ==========
    public int mapWidth;
    public int mapHeight;
    
    private int tileWidth;
    private int tileHeight;
    private int mapColumns;
    private int mapRows;
    /**
     * Tiles per tileset row, so a tile index maps to a source cell; with a 160 px tileset and 16
     * px tiles this is 10, and index 23 is column 3, row 2.
     */
    private int tilesPerRow;
    
    /**
     * Entries below zero are empty cells and are not drawn; entries above 0xFF carry the tile
     * number in the low byte and a transform in bits 8 and 9.
     */
    public int[][] tileIndices;   // The actual tile map
    /**
     * A value of -1 is the blocking value that `isEnclosed` and `collisionFlags` test for.
     */
    public byte[][] tileFlags;    // Collision/type flags
    
    private Image tileset;
    
    // ========== Camera Shake ==========
    private boolean shaking;
    /**
     * Signed camera offset whose sign flips on each `updateCamera` call while shaking.
     */
    private byte shakeDirection;
    private byte shakeTicks;
    
    // ========== Layer Sprites ==========
    private Sprite2[][] spritesByLayer;
    
    public boolean followX;
    private boolean followY;
    /**
     * Stays 0 until `enableFollow` sets it to 40.
     */
    private int followMargin;
    
    /**
     * When false, `drawMap` returns without drawing.
     */
    public boolean visible;
    
    /**
     * Loads the level's map by name through LevelNames and then sets CanvasUtils.loadingTarget to
     * 100.
     */
    public TileMap(int level, Image tilesetImage)
    {
        // The tileset must be set before `loadMap`, which divides its width by the tile width.
        this.tileset = tilesetImage;
        this.visible = true;
        this.loadMap(LevelNames.names[level]);
        
        CanvasUtils.loadingTarget = 100;
    }
    
    private void loadMap(String name)
    {
        try
        {
            // A missing resource gives a null stream, so the first read throws and the handler
            // below catches it, leaving the map fields at their defaults.
            java.io.InputStream binStream = this.getClass().getResourceAsStream("/" + name + ".bin");
            java.io.InputStream datStream = this.getClass().getResourceAsStream("/" + name + ".dat");
            
            // Read map dimensions
            this.tileWidth = readShort(binStream);
            this.mapRows = readShort(binStream);
            this.tileHeight = readShort(binStream);
            this.mapColumns = readShort(binStream);
            
            // A zero tile width throws `ArithmeticException` here, which ends loading through the
            // same handler.
            this.tilesPerRow = this.tileset.getWidth() / this.tileWidth;
            
            this.mapHeight = this.tileHeight * this.mapRows;
            this.mapWidth = this.tileWidth * this.mapColumns;
            
            this.tileIndices = new int[this.mapRows][this.mapColumns];
            this.tileFlags = new byte[this.mapRows][this.mapColumns];
            
            // Read map data
            for (int row = 0; row < this.mapRows; row++)
            {
                for (int col = 0; col < this.mapColumns; col++)
                {
                    this.tileIndices[row][col] = readShort(binStream);
                    // Only the low byte of each `.dat` value is kept, so 0xFFFF becomes -1, the
                    // blocking value.
                    this.tileFlags[row][col] = (byte) readShort(datStream);
                }
            }
            binStream.close();
            datStream.close();
        }
        catch (Exception e)
        {
            // After a failure `tileIndices` may still be null; `drawMap` catches the resulting
            // exception.
            e.printStackTrace();
        }
    }
    
    /**
     * Combines two bytes big-endian: 0x01 then 0x2C gives 300. At end of stream `read()` returns
     * -1, which masks to 0xFF, so a truncated file yields 0xFFFF instead of throwing.
     */
    private static int readShort(java.io.InputStream stream) throws java.io.IOException
    {
        return (stream.read() & 0xFF) << 8 | (stream.read() & 0xFF);
    }
    
    /**
     * True only when the sprite's own tile and its four direct neighbours are all -1. Tiles on the
     * map's outer border return false because a neighbour would lie outside the array.
     */
    public final boolean isEnclosed(Sprite2 sprite, byte[][] flags)
    {
        int col = sprite.posX / this.tileWidth;
        int row = sprite.posY / this.tileHeight;
        
        if (col - 1 < 0 || row - 1 < 0 || row > flags.length - 2 || col > flags[row].length - 2)
        {
            return false;
        }
        
        return flags[row][col] == -1 && flags[row][col - 1] == -1 && flags[row][col + 1] == -1 && flags[row - 1][col] == -1 && flags[row + 1][col] == -1;
    }
    
    /**
     * Predicts the tile after applying velocity and returns 1 when the horizontal move is blocked,
     * 2 when the vertical move is blocked, 3 for both, and 0 when any index falls outside the map.
     * For example, with 16 px tiles, posX 30 and velX 4, `left` is 1 and `right` is 2.
     */
    public final byte collisionFlags(Sprite2 sprite, int[][] tiles, byte[][] flags)
    {
        byte horizontalFlag = 0;
        byte verticalFlag = 0;
        
        int left = sprite.posX / this.tileWidth;
        int right = (sprite.posX + sprite.velX) / this.tileWidth;
        int top = sprite.posY / this.tileHeight;
        int bottom = (sprite.posY + sprite.velY) / this.tileHeight;
        
        // The bounds come from `tiles` but the lookups index `flags`, so both arrays must have the
        // same dimensions.
        if (right >= 0 && left >= 0 && bottom >= 0 && top >= 0 && bottom <= tiles.length - 1 && top <= tiles.length - 1 && right <= tiles[top].length - 1 && left <= tiles[top].length - 1)
        {
            // Check horizontal collision
            if (sprite.velX != 0)
            {
                // Sprites of type 0 are never blocked near the view edges: within 10 px of the
                // left or right edge, or at or beyond the top or bottom edge.
                if (sprite.type != 0)
                {
                    // Horizontal blocking tests the destination column at both the current row and
                    // the destination row.
                    horizontalFlag = (byte) ((flags[bottom][right] != -1 && flags[top][right] != -1) ? 0 : 1);
                }
                else if (sprite.posX + sprite.velX - 10 < cameraX)
                {
                    horizontalFlag = 0;
                }
                else if (sprite.posX + sprite.velX + 10 >= cameraX + viewWidth)
                {
                    horizontalFlag = 0;
                }
                else
                {
                    horizontalFlag = (byte) ((flags[bottom][right] != -1 && flags[top][right] != -1) ? 0 : 1);
                }
            }
            
            // Check vertical collision
            if (sprite.velY != 0)
            {
                // Type 0 is likewise never blocked vertically when its next Y is at or above
                // `cameraY`, or at or below the view's bottom edge.
                if (sprite.type != 0)
                {
                    // Vertical blocking tests the destination row at both the current and the
                    // destination column.
                    verticalFlag = (byte) ((flags[bottom][right] != -1 && flags[bottom][left] != -1) ? 0 : 2);
                }
                else if (sprite.posY + sprite.velY <= cameraY)
                {
                    verticalFlag = 0;
                }
                else if (sprite.posY + sprite.velY >= cameraY + viewHeight)
                {
                    verticalFlag = 0;
                }
                else
                {
                    verticalFlag = (byte) ((flags[bottom][right] != -1 && flags[bottom][left] != -1) ? 0 : 2);
                }
            }
        }
        
        return (byte) (horizontalFlag | verticalFlag);
    }
    
    /**
     * The three arguments are not read; the call only switches on following for both axes with a
     * 40 px margin.
     */
    public final void enableFollow(int x, int y, int z)
    {
        this.followMargin = 40;
        this.followX = true;
        this.followY = true;
    }
    
    /**
     * Only `intensity` and `duration` are used; `intensity` becomes the first offset, before its
     * sign is flipped.
     */
    public final void startShake(boolean horizontal, boolean vertical, byte intensity, byte duration)
    {
        this.shaking = true;
        this.shakeDirection = intensity;
        this.shakeTicks = duration;
    }
    
    public final void updateShake()
    {
        // The post-decrement keeps shaking for `duration` calls: with 3, the calls see 3, 2 and 1,
        // and the fourth call sees 0 and resets.
        if (!this.shaking || this.shakeTicks-- <= 0)
        {
            this.shaking = false;
            this.shakeTicks = 0;
            this.shakeDirection = 0;
        }
    }
    
    public final void updateCamera(int targetX, int targetY, int speed)
    {
        // Half the speed, but at least 4: speed 12 gives 6, speed 5 gives 4.
        int followSpeed = Math.max(speed >> 1, 4);
        
        // Horizontal camera follow
        if (this.followX)
        {
            // Hard snap keeps the target at least `followMargin` px from either view edge: with
            // `viewWidth` 240, `cameraX` 100 and target 130, the gap 30 is under 40, so `cameraX`
            // becomes 90.
            if (targetX - cameraX < this.followMargin)
            {
                cameraX = targetX - this.followMargin;
            }
            else if (targetX - cameraX > viewWidth - this.followMargin)
            {
                cameraX = targetX - (viewWidth - this.followMargin);
            }
            else
            {
                // Smooth center following
                if (cameraX + (viewWidth >>> 1) - targetX > 0)
                {
                    cameraX -= followSpeed;
                }
                if (cameraX + (viewWidth >>> 1) - targetX < 0)
                {
                    cameraX += followSpeed;
                }
            }
            
            // Clamp to map bounds
            cameraX = cameraX > 0 ? cameraX : 0;
            // The right clamp runs after the left one, so a map narrower than the view leaves
            // `cameraX` negative.
            cameraX = cameraX + viewWidth > this.mapColumns * this.tileWidth ? this.mapColumns * this.tileWidth - viewWidth : cameraX;
        }
        
        // Vertical camera follow
        if (this.followY)
        {
            if (targetY - cameraY < this.followMargin)
            {
                cameraY = targetY - this.followMargin;
            }
            else if (targetY - cameraY > viewHeight - this.followMargin)
            {
                cameraY = targetY - (viewHeight - this.followMargin);
            }
            else
            {
                // Smooth center following
                if (cameraY + (viewHeight >>> 1) - targetY > 0)
                {
                    // Vertical drift uses a fixed 2 px step, not `followSpeed`.
                    cameraY -= 2;
                }
                if (cameraY + (viewHeight >>> 1) - targetY < 0)
                {
                    cameraY += 2;
                }
            }
            
            // Clamp to map bottom
            cameraY = cameraY + viewHeight > this.mapHeight ? this.mapHeight - viewHeight : cameraY;
            
            // Apply shake, otherwise clamp to map top
            if (this.shaking)
            {
                this.shakeDirection = (byte) (-this.shakeDirection);
                cameraY += this.shakeDirection;
            }
            else
            {
                cameraY = cameraY > 0 ? cameraY : 0;
            }
        }
    }
    
    /**
     * Draws from the `tiles` argument, not from `tileIndices`. The loops are inclusive, so
     * `rowsOnScreen + 1` rows are drawn, covering a partly visible row at each edge.
     */
    public final void drawMap(Graphics g, int[][] tiles)
    {
        if (!this.visible)
        {
            return;
        }
        
        try
        {
            int startRow = cameraY < 0 ? 0 : cameraY / this.tileHeight;
            int startCol = cameraX < 0 ? 0 : cameraX / this.tileWidth;
            int rowsOnScreen = GameCanvas.canvasHeight / this.tileHeight + 1;
            int colsOnScreen = GameCanvas.canvasWidth / this.tileWidth + 1;
            
            // Trims the span so the last drawn row is the map's last row: with 20 rows, `startRow`
            // 15 and 11 rows, the span becomes 4, covering rows 15 to 19.
            if (startRow + rowsOnScreen >= tiles.length)
            {
                rowsOnScreen = tiles.length - 1 - startRow;
            }
            if (startCol + colsOnScreen >= tiles[0].length)
            {
                colsOnScreen = tiles[0].length - 1 - startCol;
            }
            
            for (int row = startRow; row <= startRow + rowsOnScreen; row++)
            {
                for (int col = startCol; col <= startCol + colsOnScreen; col++)
                {
                    if (tiles[row][col] >= 0)
                    {
                        int tileIndex;
                        int transform;
                        
                        if (tiles[row][col] > 0xFF)
                        {
                            tileIndex = tiles[row][col] & 0xFF;
                            
                            // Bits 8 and 9 select the drawRegion transform
                            if ((tiles[row][col] & 0x300) == 768)
                            {
                                transform = 3;
                            }
                            else if (CanvasUtils.hasFlag(tiles[row][col], 256))
                            {
                                transform = 1;
                            }
                            else if (CanvasUtils.hasFlag(tiles[row][col], 512))
                            {
                                transform = 2;
                            }
                            else
                            {
                                transform = 0;
                            }
                        }
                        else
                        {
                            tileIndex = tiles[row][col];
                            transform = 0;
                        }
                        
                        // The source cell is found by column and row in the tileset: tile 23 with
                        // 10 per row and 16 px tiles reads from (48, 32). Anchor 0 counts as
                        // top-left in MIDP.
                        g.drawRegion(this.tileset, tileIndex % this.tilesPerRow * this.tileWidth, tileIndex / this.tilesPerRow * this.tileHeight, this.tileWidth, this.tileHeight, transform, col * this.tileWidth - cameraX, row * this.tileHeight - cameraY, 0);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any bad index or a null array stops the map drawing for this frame, after the tiles
            // drawn so far.
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds five layer buckets on every call, so each `sprite.layer` must be 0 to 4. Sprites
     * are then sorted by Y within each bucket and drawn bucket by bucket, each over its shadow.
     */
    public final void drawSprites(Graphics g, Sprite2[][] spriteLayers)
    {
        // Organize sprites by layer and Y position
        this.spritesByLayer = new Sprite2[5][0];
        
        final int nLayers = spriteLayers.length;
        for (int j = 0; j < nLayers; j++)
        {
            final Sprite2[] sprites = spriteLayers[j];
            for (int i = 0; i < sprites.length; i++)
            {
                Sprite2 sprite = sprites[i];
                int insertIdx = this.spritesByLayer[sprite.layer].length;
                
                for (int k = 0; k < this.spritesByLayer[sprite.layer].length; k++)
                {
                    // Every sprite already in the bucket has this same layer, so the test never
                    // holds and each sprite is appended, keeping input order.
                    if (sprite.layer > this.spritesByLayer[sprite.layer][k].layer)
                    {
                        insertIdx = k;
                        break;
                    }
                }
                
                // The resized bucket is filled at `insertIdx` on the next line.
                this.spritesByLayer[sprite.layer] = Sprite2.insertSlots(this.spritesByLayer[sprite.layer], insertIdx, 1);
                this.spritesByLayer[sprite.layer][insertIdx] = sprite;
            }
        }
        
        // Sort by Y position within each layer
        for (int layer = 0; layer < this.spritesByLayer.length; layer++)
        {
            final Sprite2[] layerSprites = this.spritesByLayer[layer];
            for (int sortIdx = layerSprites.length - 1; sortIdx > -1; sortIdx--)
            {
                for (int k = 0; k < sortIdx; k++)
                {
                    // Bubble sort by ascending `posY`, so sprites lower on screen are painted
                    // later and overlap those above. The strict comparison keeps sprites with
                    // equal Y in their original order.
                    if (layerSprites[k].posY > layerSprites[k + 1].posY)
                    {
                        Sprite2 temp = layerSprites[k];
                        layerSprites[k] = layerSprites[k + 1];
                        layerSprites[k + 1] = temp;
                    }
                }
            }
        }
        
        // Draw sprites layer by layer
        for (int layer = 0; layer < this.spritesByLayer.length; layer++)
        {
            final Sprite2[] layerSprites = this.spritesByLayer[layer];
            for (int i = 0; i < layerSprites.length; i++)
            {
                Sprite2 sprite = layerSprites[i];
                int flagBit = 1 << sprite.type;
                
                // Only types 0 to 5 get a shadow, matching mask 63.
                if ((flagBit & 63) != 0)
                {
                    // The shadow is drawn before `paint`, so the sprite is painted over it.
                    CanvasUtils.fillEllipse(g, sprite.posX - cameraX, sprite.posY - cameraY, 40, 10, 0, 360, 0xFF000000);
                }
                
                sprite.paint(g, sprite.type);
            }
        }
    }
}
