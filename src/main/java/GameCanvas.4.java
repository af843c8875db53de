import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose helpers all draw through the graphics field, so it must be set before any draw
 * call. Methods taking tile coordinates scale them by 14/10 before adding cameraY; the others take
 * screen pixels and only add cameraY to y.
 */
public class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    GameHost host;
    GameEngine engine;
    
    int level2 = 2;
    boolean alphaDisabled = false;                  // When set, alpha levels are ignored and sprites are drawn as they are
    public final int viewHeight;
    public final int[] images2;
    public final int[] imageIds;
    public final int[] introIds;             // Intro sequence sprite identifiers
    public final int[] gameIds;

    int cameraY;                         // Vertical offset added to every drawing position
    int baseY;
    int centerX;
    int centerY;
    
    boolean initialized;                         // Set once the static background has been drawn
    int stepCount;
    int exitCode;
    int animFrame4;                         // Intro frame counter
    int exitRequested;
    int countdown;
    int barLength;
    int blinkState;
    int[][] hitBoxes;
    int selected;
    int attempts2;
    int[] bulletY;
    int[] bonus;
    public final int modeThird;
    public final int maxLevel2;
    public final int presetValue;
    public final int depth;
    String dialogLeft;
    String label2;
    int barWidth;
    int cameraX2;
    int boardTop;
    int anchorX;
    int animTick2;
    Image[] images;                    // Loaded images, indexed by sprite slot
    int attempts;
    int[] newIndices;
    
    /**
     * Tile coordinates are scaled by 14/10 with integer truncation, and cameraY is added after
     * scaling, so it is in screen pixels. Tile (25, 7) with cameraY 8 lands at x 35 and y 9 + 8 =
     * 17. The table entry is the anchor point inside the sprite: an offset of (5, 12) at (35, 17)
     * puts the top-left at (30, 5). Ids from 1128 upward are drawn with their top-left at the
     * position.
     */
    void drawSprite(int tileX, int tileY, int spriteId, int extra) {
        int extraX = 0, extraY = 0;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        // Multiplying before dividing keeps the fraction until the end: 7 gives 98 / 10 = 9, and
        // -7 gives -9 because Java division truncates toward zero.
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Apply sprite-specific offset adjustments
        if (spriteId >= 1128) {
            // No offset for ids from 1128 on
            extraX = 0;
            extraY = 0;
        } else {
            // Offsets from the sprite offset table
            extraX = SpriteSizes.sizes[spriteId][0];  // Horizontal offset
            extraY = SpriteSizes.sizes[spriteId][1];  // Vertical offset
        }
        
        // Draw the sprite
        graphics.drawImage(images[imageIndex], screenX - extraX, screenY - extraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite with horizontal flipping (mirroring) capability.
     * 
     * @param tileX The horizontal tile coordinate
     * @param tileY The vertical tile coordinate
     * @param spriteId The sprite identifier to draw
     * @param flip Horizontal flip flag (1 = flipped, 0 = normal)
     */
    void drawSpriteFlipped(int tileX, int tileY, int spriteId, int flip) {
        // A flip value other than 0 or 1 leaves transform 0 and no x offset, but the table's y
        // offset is still applied. Every id is looked up in the offset table here, with no 1128
        // cut-off as in drawSprite.
        int drawOffsetX = 0, srcX = 0, spriteCopy = spriteId;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource and get dimensions
        int imageIndex = loadImage(spriteId);
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();

        // Determine transform and horizontal offset based on flip setting
        if (flip == 1) {
            // Flipped: offset taken from the opposite side of sprite
            srcX = 2;  // Mirror transform for drawRegion
            // Mirroring sends pixel column c to column width - 1 - c, so the anchor column moves
            // there too. With a width of 20 and a table offset of 5, the anchor ends up in column
            // 14.
            drawOffsetX = width - SpriteSizes.sizes[spriteId][0] - 1;  // Width minus offset minus 1 pixel
        } else if (flip == 0) {
            // Normal: use standard orientation
            srcX = 0;  // No flip
            drawOffsetX = SpriteSizes.sizes[spriteId][0];  // Standard offset
        }

        // Apply vertical offset from sprite data
        int offsetY = SpriteSizes.sizes[spriteId][1];

        // Draw the sprite with flip transformation
        graphics.drawRegion(images[imageIndex], 0, 0, width, height, 
                           srcX, screenX - drawOffsetX, screenY - offsetY, 
                           Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite with tiled repetition and alpha transparency.
     * 
     * @param spriteId The sprite identifier to draw
     * @param startX Starting horizontal position
     * @param startY Starting vertical position  
     * @param spanXRaw Total horizontal span to fill
     * @param spanYRaw Total vertical span to fill
     * @param alpha Alpha level (0-3: 0=opaque, 3=most transparent)
     */
    void drawTiledAlpha(int spriteId, int startX, int startY, int spanXRaw, int spanYRaw, 
                        int alpha, int unusedA, int unusedB, int unusedC) {
        // Levels 0-3 map to 255, 191, 127 and 64. Any other value falls through the switch and is
        // used directly as the alpha byte, and only its low 8 bits survive the shift by 24. Tiles
        // are always drawn full size, stepping by the image width and height, so the last tile can
        // run past the span. With a span of 50 and a width of 16, tiles start at 0, 16, 32 and 48,
        // and the last one covers 48 to 64. A span of zero or less draws nothing.
        int originX = 0, originY = 0, spanX = 0, spanY = 0, spriteCopy = spriteId;
        
        // Calculate base position (origin) with scaling and camera offset
        originX = startX * 14 / 10;
        originY = startY * 14 / 10 + cameraY;
        
        // Calculate span dimensions with scaling
        spanX = spanXRaw * 14 / 10;
        spanY = spanYRaw * 14 / 10 + cameraY;
        
        // Load sprite resource and get dimensions
        int imageIndex = loadImage(spriteId);
        int extraX, extraY;
        if (spriteId >= 1128) {
            extraY = 0;
            extraX = 0;
        } else {
            extraX = SpriteSizes.sizes[spriteId][0];
            extraY = SpriteSizes.sizes[spriteId][1];
        }
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();

        // Handle special case where spanY = -1 (use sprite height from data)
        if (spanY == -1) {
            spanY = getImageSize(spriteId, 2);  // Height value from sprite data
        }
        
        // Determine alpha value based on transparency level
        switch (alpha) {
            case 0:  // Opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
        }

        // Apply alpha transparency if needed and not disabled
        if (alpha != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width * height];
            // A new pixel array and image are built on every call that is not fully opaque. That
            // costs width times height ints each time: 1024 ints for a 32 by 32 sprite.
            images[imageIndex].getRGB(pixels, 0, width, 0, 0, width, height);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    // The alpha byte is replaced, not multiplied, so a pixel that was already
                    // partly transparent takes the new value. For example, 0x80FF0000 at level 2
                    // becomes 0x7FFF0000, and a pixel of alpha 0x20 at level 1 becomes 0xBF, which
                    // is more opaque than before. Pixels with alpha 0 are left alone, so
                    // transparent edges stay transparent.
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing
            Image image = Image.createRGBImage(pixels, width, height, true);
            
            // Draw tiled pattern using the alpha-processed image
            for (int tx = originX; tx < originX + spanX; tx += width) {
                for (int ty = originY; ty < originY + spanY; ty += height) {
                    graphics.drawRegion(image, 0, 0, width, height, 0, 
                                       tx - extraX, ty - extraY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            
        } else {
            // Draw tiled pattern using original image (no alpha processing)
            for (int tx = originX; tx < originX + spanX; tx += width) {
                for (int ty = originY; ty < originY + spanY; ty += height) {
                    graphics.drawRegion(images[imageIndex], 0, 0, width, height, 0, 
                                       tx - extraX, ty - extraY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws a sprite with a mirror/rotation transform.
     * 
     * @param tileX The horizontal tile coordinate
     * @param tileY The vertical tile coordinate
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5); the resulting value is not used
     * @param unusedArg Unused parameter
     * @param mode Mirror flag (1 = mirrored, 0 = not mirrored)
     * @param rotation Rotation step (0-3, in steps of 90 degrees)
     */
    void drawRotatedSprite(int tileX, int tileY, int spriteId, int alpha, int unusedArg, 
                           int mode, int rotation) {
        int offsetX = 0, offsetY = 0, transform = 0;
        int spriteCopy = spriteId;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Dimension queries whose results are not used
        images[imageIndex].getWidth();
        images[imageIndex].getHeight();

        // Mirrored transforms
        if (mode == 1) {
            // The transform numbers are the Sprite.TRANS_* values used by drawRegion. 0 is none, 1
            // is mirror plus 180, 2 is mirror, 3 is 180, 4 is mirror plus 270, 5 is 90, 6 is 270
            // and 7 is mirror plus 90.
            if (rotation == 0) {
                // Mirrored, no rotation
                transform = 2;  // Mirror transformation
                offsetX = images[imageIndex].getWidth() - SpriteSizes.sizes[spriteId][0];
                offsetY = SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 1) {
                // Mirrored, rotated 90 degrees
                transform = 7;  // 90 degree rotation + mirror
                // After a quarter turn the drawn region is height wide and width tall, and
                // drawRegion anchors the transformed region. The table's y offset therefore
                // becomes the x offset, measured from the image height, and the x offset becomes
                // the y offset.
                int spriteHeight = images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.sizes[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.sizes[spriteId][0];
            } else if (rotation == 2) {
                // Mirrored, rotated 180 degrees
                transform = 1;  // 180 degree rotation + mirror
                images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = SpriteSizes.sizes[spriteId][0];
                offsetY = spriteHeight - SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 3) {
                // Mirrored, rotated 270 degrees
                transform = 4;  // 270 degree rotation + mirror
                images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = SpriteSizes.sizes[spriteId][1];
                offsetY = SpriteSizes.sizes[spriteId][0];
            }
        } else if (mode == 0) {
            // Transforms without mirroring
            transform = 0;  // Start with no transform
            
            if (rotation == 0) {
                // No rotation
                offsetX = SpriteSizes.sizes[spriteId][0];
                offsetY = SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 1) {
                // Rotated 90 degrees
                transform = 5;  // 90 degree rotation
                int spriteHeight = images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.sizes[spriteId][1];
                offsetY = SpriteSizes.sizes[spriteId][0];
            } else if (rotation == 2) {
                // Rotated 180 degrees (horizontal and vertical flip)
                transform = 3;  // 180 degree rotation
                int spriteWidth = images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = spriteWidth - SpriteSizes.sizes[spriteId][0] - 1;
                offsetY = spriteHeight - SpriteSizes.sizes[spriteId][1] - 1;
            } else if (rotation == 3) {
                // Rotated 270 degrees
                transform = 6;  // 270 degree rotation
                images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = SpriteSizes.sizes[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.sizes[spriteId][0];
            }
        }
        
        // Alpha value is computed per level but not used in this method
        switch (alpha) {
            case 0:  // Fully opaque
                int alphaValue = 255;
                break;
            case 1:  // 75% opaque
                alphaValue = 191;
                break;
            case 2:  // 50% opaque
                alphaValue = 127;
                break;
            case 3:  // 25% opaque
                alphaValue = 64;
                break;
            case 4:  // 10% opaque
                alphaValue = 25;
                break;
            case 5:  // Fully transparent
                alphaValue = 0;
                break;
        }
        
        // Get sprite dimensions for drawing
        int width1 = images[imageIndex].getWidth();
        int height1 = images[imageIndex].getHeight();
        
        graphics.drawRegion(images[imageIndex], 0, 0, width1, height1, 
                           transform, screenX - offsetX, screenY - offsetY, 
                           Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a transformed sprite with per-pixel alpha transparency.
     * Combines mirror/rotation transforms with alpha blending.
     * 
     * @param tileX The horizontal tile coordinate
     * @param tileY The vertical tile coordinate  
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5: different transparency levels)
     * @param unusedArg Unused parameter
     * @param mode Mirror flag (1 = mirrored, 0 = not mirrored)
     * @param rotation Rotation step (0-3, in steps of 90 degrees)
     */
    void drawRotatedSpriteAlpha(int tileX, int tileY, int spriteId, int alpha, int unusedArg, 
                                int mode, int rotation) {
        int offsetX = 0, offsetY = 0, transform = 0;
        int spriteCopy = spriteId;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Dimension queries whose results are not used
        images[imageIndex].getWidth();
        images[imageIndex].getHeight();
        
        // Mirrored transforms
        if (mode == 1) {
            if (rotation == 0) {
                // Mirrored, no rotation
                transform = 2;  // Mirror transformation
                int width1;
                offsetX = (width1 = images[spriteId].getWidth()) - SpriteSizes.sizes[spriteId][0];
                offsetY = SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 1) {
                // Mirrored, rotated 90 degrees
                transform = 7;  // 90 degree rotation + mirror
                int spriteHeight = images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.sizes[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.sizes[spriteId][0];
            } else if (rotation == 2) {
                // Mirrored, rotated 180 degrees
                transform = 1;  // 180 degree rotation + mirror
                images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = SpriteSizes.sizes[spriteId][0];
                offsetY = spriteHeight - SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 3) {
                // Mirrored, rotated 270 degrees
                transform = 4;  // 270 degree rotation + mirror
                images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = SpriteSizes.sizes[spriteId][1];
                offsetY = SpriteSizes.sizes[spriteId][0];
            }
        } else if (mode == 0) {
            // Transforms without mirroring
            if (rotation == 0) {
                // No rotation
                transform = 0;
                offsetX = SpriteSizes.sizes[spriteId][0];
                offsetY = SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 1) {
                // Rotated 90 degrees
                transform = 5;  // 90 degree rotation
                int spriteHeight = images[imageIndex].getHeight();
                images[imageIndex].getHeight();
                offsetX = spriteHeight - SpriteSizes.sizes[spriteId][1];
                offsetY = SpriteSizes.sizes[spriteId][0];
            } else if (rotation == 2) {
                // Rotated 180 degrees (horizontal and vertical flip)
                transform = 3;  // 180 degree rotation
                int spriteWidth = images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = spriteWidth - SpriteSizes.sizes[spriteId][0] - 1;
                offsetY = spriteHeight - SpriteSizes.sizes[spriteId][1] - 1;
            } else if (rotation == 3) {
                // Rotated 270 degrees
                transform = 6;  // 270 degree rotation
                images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = SpriteSizes.sizes[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.sizes[spriteId][0];
            }
        }
        
        // Determine alpha value based on transparency level (5-tier system)
        int alphaValue;
        // Unknown levels fall to the default and draw the stored image unchanged. Level 5 gives
        // alpha 0, so every visible pixel turns fully transparent and nothing appears, although
        // the full pixel pass still runs.
        switch (alpha) {
            case 0:  // Fully opaque
                alphaValue = 255;
                break;
            case 1:  // 75% opaque
                alphaValue = 191;
                break;
            case 2:  // 50% opaque
                alphaValue = 127;
                break;
            case 3:  // 25% opaque
                alphaValue = 64;
                break;
            case 4:  // 10% opaque
                alphaValue = 25;
                break;
            case 5:  // Fully transparent
                alphaValue = 0;
                break;
            default:
                alphaValue = 255;
                break;
        }
        
        // Get sprite dimensions for drawing
        int width1 = images[imageIndex].getWidth();
        // When alphaDisabled is true, the stored image is drawn at full opacity whatever the
        // level, including level 5.
        int height1 = images[imageIndex].getHeight();
        
        // Apply alpha transparency and rotation
        if (alphaValue != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width1 * height1];
            images[imageIndex].getRGB(pixels, 0, width1, 0, 0, width1, height1);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alphaValue << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing and draw with rotation
            Image image = Image.createRGBImage(pixels, width1, height1, true);
            // The recoloured copy gets the same transform and offsets as the stored image would.
            graphics.drawRegion(image, 0, 0, width1, height1, 
                               transform, screenX - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
            
        } else {
            // Draw rotated sprite with no alpha processing
            graphics.drawRegion(images[imageIndex], 0, 0, width1, height1, 
                               transform, screenX - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text with specified position, content, color, and alignment.
     * The camera offset is added to the vertical position.
     * 
     * @param x The horizontal text position
     * @param y The vertical text position  
     * @param text The string content to draw
     * @param color The text color (RGB integer value)
     * @param size Alignment selector (0=centered, 1=left, 2=right)
     */
    void drawText2(int x, int y, String text, int color, int size) {
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Set text color
        graphics.setColor(color);
        
        // Draw text with the selected alignment
        if (size == 0) {
            // Centered horizontally
            graphics.drawString(text, x, screenY, Graphics.TOP | Graphics.HCENTER);
        } else if (size == 1) {
            // Left aligned
            graphics.drawString(text, x, screenY, Graphics.TOP | Graphics.LEFT);
        } else if (size == 2) {
            // Right aligned
            graphics.drawString(text, x, screenY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Only y is shifted by cameraY. x is taken as screen pixels with no 14/10 scaling, unlike
     * drawSprite.
     */
    void drawSpriteClipped(int x, int y, int spriteId, int unused) {
        int extraX = 0, extraY = 0;
        
        // Result is not used
        packRgb(32, 144, 32);
        
        // Adjust vertical position for camera offset
        int screenY = y + cameraY;
        
        int imageIndex = loadImage(spriteId);
        
        // Apply sprite-specific offsets
        if (spriteId >= 1128) {
            // No offset for ids from 1128 on
            extraX = 0;
            extraY = 0;
        } else {
            // Offsets from the sprite offset table
            extraX = SpriteSizes.sizes[spriteId][0];
            extraY = SpriteSizes.sizes[spriteId][1];
        }
        
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        
        // Clip values are computed but not used for drawing
        int clampX = max(0, extraX - x);
        int clampY = max(0, extraY - screenY);
        int clipX = max(0, x - extraX);
        int clipY = max(0, screenY - extraY);
        int clipWidth = min(width, width - clampX);
        int clipHeight = min(height, height - clampY);
        
        graphics.drawImage(images[imageIndex], x - extraX, screenY - extraY, 
                          Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite at specified position with sprite-specific offset adjustments.
     * Special handling for multiple sprite IDs with different offset requirements.
     * 
     * @param x The horizontal position to draw
     * @param y The vertical position to draw  
     * @param spriteId The sprite identifier to draw
     */
    void drawSpriteAt(int x, int y, int spriteId) {
        // Coordinates are screen pixels with no scaling. The table offset is subtracted, so the
        // point given lands on the sprite's anchor.
        int unusedA = 0, unusedB = 0, unusedC = 0, extraX = 0, extraY = 0;
        
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);
        
        // Apply sprite-specific offset adjustments based on sprite ID
        if (spriteId == 803) {
            // Special offset for sprite 803
            extraX = SpriteSizes.sizes[spriteId][0];
            // Adding 1 to the y offset draws this sprite one pixel higher than the table alone
            // would.
            extraY = SpriteSizes.sizes[spriteId][1] + 1;
        } else if (spriteId == 804) {
            // Special offset for sprite 804  
            extraX = SpriteSizes.sizes[spriteId][0] + 2;
            // Adding 2 to the x offset draws this sprite two pixels further left than the table
            // alone would.
            extraY = SpriteSizes.sizes[spriteId][1];
        } else if (spriteId == 42) {
            // Special offset for sprite 42
            extraX = SpriteSizes.sizes[spriteId][0];
            extraY = SpriteSizes.sizes[spriteId][1] + 1;
        } else if (spriteId == 43) {
            // Special offset for sprite 43
            extraX = SpriteSizes.sizes[spriteId][0] + 2;
            extraY = SpriteSizes.sizes[spriteId][1];
        } else if (spriteId == 44) {
            // Special offset for sprite 44
            extraX = SpriteSizes.sizes[spriteId][0];
            extraY = SpriteSizes.sizes[spriteId][1] + 1;
        } else if (spriteId >= 1128) {
            // No offset for ids from 1128 on
            extraX = 0;
            extraY = 0;
        } else {
            // All other sprites - use the offset table
            extraX = SpriteSizes.sizes[spriteId][0];
            extraY = SpriteSizes.sizes[spriteId][1];
        }
        
        // Draw the sprite at the calculated position
        graphics.drawImage(images[imageIndex], x - extraX, screenY - extraY, 
                          Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite with tiled repetition and optional alpha transparency.
     * Positions are not scaled and no offsets are applied.
     */
    void drawTiledSprite(int spriteId, int startX, int startY, int spanXRaw, int spanYRaw, 
                         int alpha, int unusedA, int unusedB, int unusedC) {
        // offsetX and offsetY stay zero, so the offset table is never read and any id that
        // loadImage accepts works. Only the origin gets cameraY; the spans are used unscaled and
        // unshifted. Tiling and the alpha levels follow the same rules as drawTiledAlpha.
        int unusedD = 0, unusedE = 0, offsetX = 0, offsetY = 0, spriteCopy = spriteId;
        
        // Calculate base position with camera offset
        int originY = startY + cameraY;
        
        // Load sprite resource and get dimensions
        int imageIndex = loadImage(spriteId);
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        
        // Determine alpha value based on transparency level (4-tier system)
        switch (alpha) {
            case 0:  // Fully opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
        }

        // Apply alpha transparency if needed and not disabled
        if (alpha != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width * height];
            images[imageIndex].getRGB(pixels, 0, width, 0, 0, width, height);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing
            Image image = Image.createRGBImage(pixels, width, height, true);
            
            // Draw tiled pattern using the alpha-processed image
            for (int px = startX; px < startX + spanXRaw; px += width) {
                for (int py = originY; py < originY + spanYRaw; py += height) {
                    graphics.drawRegion(image, 0, 0, width, height, 0, 
                                       px - offsetX, py - offsetY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            
        } else {
            // Draw tiled pattern using original image (no alpha processing)
            for (int px = startX; px < startX + spanXRaw; px += width) {
                for (int py = originY; py < originY + spanYRaw; py += height) {
                    graphics.drawRegion(images[imageIndex], 0, 0, width, height, 0, 
                                       px - offsetX, py - offsetY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws a sprite with a mirror/rotation transform and camera offset adjustment.
     * The original image is always drawn; alpha levels have no visible effect.
     * 
     * @param x The horizontal position to draw
     * @param y The vertical position to draw  
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5)
     * @param unusedArg Unused parameter
     * @param mode Mirror flag (1 = mirrored, 0 = not mirrored)
     * @param rotation Rotation step (0-3, in steps of 90 degrees)
     */
    void drawTransformedSprite(int x, int y, int spriteId, int alpha, int unusedArg, 
                               int mode, int rotation) {
        // x is used as screen pixels and only y gets cameraY. The offsets per mirror and rotation
        // are the same as in drawRotatedSprite.
        int offsetX = 0, offsetY = 0, extraA = 0, extraB = 0, spriteCopy = spriteId;
        int transform = 0;
        
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Dimension queries whose results are not used
        images[imageIndex].getWidth();
        images[imageIndex].getHeight();

        // Mirrored transforms
        if (mode == 1) {
            if (rotation == 0) {
                // Mirrored, no rotation
                transform = 2;  // Mirror transformation
                offsetX = images[imageIndex].getWidth() - SpriteSizes.sizes[spriteId][0];
                offsetY = SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 1) {
                // Mirrored, rotated 90 degrees
                transform = 7;  // 90 degree rotation + mirror
                int spriteHeight = images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.sizes[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.sizes[spriteId][0];
            } else if (rotation == 2) {
                // Mirrored, rotated 180 degrees
                transform = 1;  // 180 degree rotation + mirror
                images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = SpriteSizes.sizes[spriteId][0];
                offsetY = spriteHeight - SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 3) {
                // Mirrored, rotated 270 degrees
                transform = 4;  // 270 degree rotation + mirror
                images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = SpriteSizes.sizes[spriteId][1];
                offsetY = SpriteSizes.sizes[spriteId][0];
            }
        } else if (mode == 0) {
            // Transforms without mirroring
            if (rotation == 0) {
                // No rotation
                transform = 0;
                offsetX = SpriteSizes.sizes[spriteId][0];
                offsetY = SpriteSizes.sizes[spriteId][1];
            } else if (rotation == 1) {
                // Rotated 90 degrees
                transform = 5;  // 90 degree rotation
                int spriteHeight = images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.sizes[spriteId][1];
                offsetY = SpriteSizes.sizes[spriteId][0];
            } else if (rotation == 2) {
                // Rotated 180 degrees (horizontal and vertical flip)
                transform = 3;  // 180 degree rotation
                int spriteWidth = images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = spriteWidth - SpriteSizes.sizes[spriteId][0] - 1;
                offsetY = spriteHeight - SpriteSizes.sizes[spriteId][1] - 1;
            } else if (rotation == 3) {
                // Rotated 270 degrees
                transform = 6;  // 270 degree rotation
                images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = SpriteSizes.sizes[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.sizes[spriteId][0];
            }
        }
        
        // Determine alpha value based on transparency level (5-tier system)
        switch (alpha) {
            case 0:  // Fully opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
            case 4:  // 10% opaque
                alpha = 25;
                break;
            case 5:  // Fully transparent
                alpha = 0;
                break;
        }

        // Get sprite dimensions for drawing
        int width1 = images[imageIndex].getWidth();
        int height1 = images[imageIndex].getHeight();
        
        // Only for alpha -1 is a recoloured copy built; it is never drawn
        if (alpha == -1) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width1 * height1];
            images[imageIndex].getRGB(pixels, 0, width1, 0, 0, width1, height1);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing (image not used further)
            Image image = Image.createRGBImage(pixels, width1, height1, true);
            
            // Draw the original image with the transform
            graphics.drawRegion(images[imageIndex], 0, 0, width1, height1, 
                               transform, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
            
        } else {
            // Draw transformed sprite with normal transparency
            graphics.drawRegion(images[imageIndex], 0, 0, width1, height1, 
                               transform, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a sprite with alpha transparency at specified position.
     * Applies camera offset and includes alpha processing for transparency effects.
     * 
     * @param x The horizontal position to draw
     * @param y The vertical position to draw  
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5: different transparency levels)
     * @param unusedA Unused parameter
     * @param unusedB Unused parameter
     * @param unusedC Unused parameter
     */
    void drawRegionAlpha(int x, int y, int spriteId, int alpha, int unusedA, int unusedB, int unusedC) {
        // No table offset is applied, so (x, y + cameraY) is the image's top-left corner. Levels
        // 0-5 map as in drawRotatedSpriteAlpha; other values are used directly as the alpha byte.
        int extraA = 0, extraB = 0, offsetX = 0, offsetY = 0;
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);
        
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Determine alpha value based on transparency level (5-tier system)
        switch (alpha) {
            case 0:  // Fully opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
            case 4:  // 10% opaque
                alpha = 25;
                break;
            case 5:  // Fully transparent
                alpha = 0;
                break;
        }

        // Get sprite dimensions for drawing
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        
        // Apply alpha transparency and draw
        if (alpha != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width * height];
            images[imageIndex].getRGB(pixels, 0, width, 0, 0, width, height);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing
            Image image = Image.createRGBImage(pixels, width, height, true);
            
            // Draw the alpha-processed image
            graphics.drawRegion(image, 0, 0, width, height, 
                               0, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
            
        } else {
            // Draw region with normal transparency
            graphics.drawRegion(images[imageIndex], 0, 0, width, height, 
                               0, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the images of the introduction sequence by calling loadImage()
     * for each intro sprite identifier.
     */
    void loadLevelImages() {
        // Reset the intro frame counter and set the blink state
        animFrame4 = 0;
        // Resetting animFrame4 makes the next updateIntro start again from the first image. The
        // loads below fill the slots that updateIntro reads by id for its centering.
        blinkState = 10;
        // Iterate through all intro sprite identifiers and load each image
        for (int i = 0; i < introIds.length; i++) {
            // The returned slot is ignored; the call is made only to get the image loaded.
            loadImage(introIds[i]);
        }
    }

    /**
     * Animates and renders the game's introduction sequence.
     * Shows a series of intro images, one after another, and is
     * called once per frame.
     */
    void updateIntro() {
        // Reset the vertical drawing offset
        cameraY = 0;
        // animFrame4 is incremented before the checks, so the first call sees 1. Frames 1-15 show
        // the first image, 16-31 the second, and 32-48 the third on black. Frames 49-52 close the
        // intro, and later calls only reset cameraY and the clip. Each centering reads
        // images[introIds[n]] directly, before drawSpriteAt loads anything, so that slot must
        // already be filled.
        setClipClamped(0, 0, boardTop, anchorX);
        // Increment the animation frame counter
        animFrame4++;
        
        // Phase 1: Display the first intro image (white background)
        if (animFrame4 < 16) {
            // Clear the screen with a white background
            fillRectAt(0, 0, boardTop, anchorX, 255, 255, 255);
            // Draw the first intro image in the center of the screen
            drawSpriteAt(centerX - images[introIds[0]].getWidth() / 2, centerY - images[introIds[0]].getHeight() / 2, introIds[0]);
        }
        // Phase 2: Display the second intro image (white background)
        else if (animFrame4 < 32) {
            // Clear the screen with a white background
            fillRectAt(0, 0, boardTop, anchorX, 255, 255, 255);
            // Draw the second intro image in the center of the screen
            drawSpriteAt(centerX - images[introIds[1]].getWidth() / 2, centerY - images[introIds[1]].getHeight() / 2, introIds[1]);
        }
        // Phase 3: Display the third intro image (black background)
        else if (animFrame4 < 49) {
            // Clear the screen with a black background
            fillRectAt(0, 0, boardTop, anchorX, 0, 0, 0);
            // Draw the third intro image in the center of the screen
            drawSpriteAt(centerX - images[introIds[2]].getWidth() / 2, centerY - images[introIds[2]].getHeight() / 2, introIds[2]);
        }
        // Phase 4: black screen and end of the intro sequence
        else if (animFrame4 < 53) {
            // This branch runs on four frames, 49 to 52, so endIntro and everything below it are
            // called up to four times.
            host.endIntro();
            // Fill the screen with black
            fillScaledRect(0, 0, boardTop, anchorX, 0, 0, 0);
            
            exitCode = 2;
            
            if (exitRequested == 1) {
                engine.prepare();
                dispatchCommand(1, true, 0);
                exitRequested = 1;
            }
        }
    }

    /**
     * Unloads images that were only required for the introduction sequence.
     * This method iterates through the array of intro-related sprite identifiers
     * and sets the corresponding `Image` objects in the `images` array to `null`,
     * so that the garbage collector can reclaim the memory.
     */
    void unloadIntroImages() {
        // After this, updateIntro must not run again. It calls getWidth on images[introIds[n]]
        // directly, and a cleared slot throws NullPointerException.
        int unused = 0;
        // Iterate through the array of intro sprite identifiers
        for (int i = 0; i < introIds.length; i++) {
            // Set each corresponding image to null to release its memory
            images[introIds[i]] = null;
        }
        // Request garbage collection to free up the memory as soon as possible
        System.gc();
    }

    void onInput(int input) {
        // Intentionally does nothing
    }

    /**
     * Resets state flags, counters and position data to their default values.
     */
    void resetState2() {
        // hitBoxes must have at least four rows of at least two entries each, or these writes
        // throw.
        countdown = 4;
        animFrame4 = 0;
        hitBoxes[3][1] = -108;
        hitBoxes[0][1] = 0;
        hitBoxes[1][1] = 0;
        hitBoxes[2][0] = 0;
        hitBoxes[2][1] = 0;
        blinkState = 0;
        stepCount = 0;
        // Clearing this makes the next paintGame draw the static background again instead of
        // flushing the saved buffer.
        initialized = false;
        selected = -1;
    }

    /**
     * Unloads the images listed in gameIds.
     * This method iterates through that array of sprite identifiers,
     * setting the corresponding images to null to free up memory.
     */
    void unloadGameImages() {
        // Loop through all listed sprite identifiers.
        for (int i = 0; i < gameIds.length; i++) {
            // Set the corresponding image to null to release its memory.
            images[gameIds[i]] = null;
            System.gc();
        }
    }

    /**
     * Paints the screen built from the game sprite sets; the static
     * background is drawn only the first time.
     */
    void paintGame() {
        int unused = 0;
        // With cameraY at 0, nothing on this screen is shifted by the camera. The end of the
        // method sets it again for later drawing.
        cameraY = 0;
        baseY = anchorX;
        // This turns anchorX back into unscaled units, the reverse of the 14/10 scaling. The +1
        // makes up for the truncation: anchorX 320 gives 229, which scales back to 320, while 228
        // would scale only to 319.
        cameraX2 = anchorX * 10 / 14 + 1;
        resetClip();

        // Draw the static background elements only once
        if (!initialized) {
            beginBuffer();
            // Set the flag so this block is not executed again
            initialized = true;
            // drawSpriteAt takes unscaled pixels, so this fills x from 0 to 316 in steps of 4: 80
            // columns, each drawn at y 0 and y 150.
            for (int x = 0; x < 320; x += 4) {
                drawSpriteAt(x, 0, imageIds[0]);
                drawSpriteAt(x, 150, imageIds[22]);
            }
            endBuffer();
        } else {
            // Later frames reuse the buffered background instead of drawing those 160 sprites
            // again.
            flushBuffer();
        }

        placeSprite(0, cameraX2 + hitBoxes[0][1] - 34 + 2, imageIds[1]);
        placeSprite(19, cameraX2 + hitBoxes[0][1] - 19, imageIds[1]);
        // The right-hand pair is the same sprite, mirrored through drawSpriteFlipped. Its x goes
        // through the 14/10 scaling, while the placeSprite calls on the left get their own
        // handling.
        drawSpriteFlipped(barWidth, cameraX2 + hitBoxes[0][1] - 34 + 2, imageIds[1], 1);
        drawSpriteFlipped(barWidth - 29, cameraX2 + hitBoxes[0][1] - 17, imageIds[1], 1);

        placeSprite(9, hitBoxes[3][1] + 78, imageIds[6]);
        placeSprite(0, hitBoxes[3][1] + 120, imageIds[8]);
        placeSprite(barWidth - 70, hitBoxes[3][1] + 102, imageIds[7]);
        placeSprite(barWidth - 43, hitBoxes[3][1] + 147, imageIds[10]);

        drawSpriteAt(centerX - 44, centerY - 97, gameIds[22]);
        drawSpriteAt(centerX - 120 + 3, centerY + 10 - 56, gameIds[23]);
        if (animTick2 % 3 != 0) {                                                     // Blinking sprite, hidden every third tick
            drawSpriteAt(centerX - 91, centerY + 35 + 20, images2[7]);
        }

        // Restore offsets for subsequent drawing operations
        cameraY = 8;
        baseY = 288;
        cameraX2 = 202;
        resetClip();
    }

}
