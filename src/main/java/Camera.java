import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Camera
{

    /**
     * The image cache is static and indexed like imageNames, so each background loads once for all
     * cameras. A failed load leaves null and is tried again on the next construction.
     */
    private static String[] imageNames = {"/bg_diveground", "/bg_tank", "/bg_mountain", "/bg_field", "/bg_bags", "/bg_divesky", "/bg_firebags", "/bg_grass"};
    public static final byte BACKGROUND_COUNT = 8;
    private static Image[] images = new Image[imageNames.length];
    private Image image;
    private byte[] tiles;
    private int[] xOffsets; //x skip table
    private int[] yOffsets; //y skip table
    private int tileX; //map x
    private int tileY; //map y
    private int offsetX; //x offset
    private int offsetY; //y offset
    public int pixelX;
    public int pixelY;
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapRows;
    public int viewWidth;
    public int viewHeight;
    public int tilesPerRow;
    public int rowCount; //rows of tiles in the tileset image
    public int tileCount;
    public int viewX;
    public int viewY;
    public int tilesAcrossX;
    public int tilesAcrossY;
    public int stepX;
    public int stepY;
    public int totalTiles;
    String imageName;

    Camera(byte index)
    {
        imageName = imageNames[index];
        if (images[index] == null)
        {
            try
            {
                images[index] = Image.createImage(imageName.concat(".png"));
            } catch (Exception e)
            {
            }

        }
        image = images[index];
    }

    /**
     * The .map file starts with 2-byte little-endian offsets, one per map. Each offset counts from
     * the byte after that entry. Index 3 reads bytes 6 and 7, and an offset of 272 puts the map at
     * byte 280. setViewSize must run first because it sizes tiles. On failure the tiles keep their
     * previous contents.
     */
    public void loadMap(int index)
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(imageName.concat(".map")));
            stream.skipBytes(index << 1);
            stream.skipBytes(stream.read() + (stream.read() << 8));
            stream.readFully(tiles);
            stream.close();
        } catch (Exception e)
        {
        }

    }

    /**
     * tileWidth, tileHeight, mapWidth, mapRows, tilesPerRow and the view size must be set
     * beforehand. Padding adds one spare tile at each edge for partly visible tiles while
     * scrolling.
     */
    public void setViewSize(boolean padRows, boolean padColumns)
    {
        tilesAcrossX = (viewWidth / tileWidth) + (padColumns ? 2 : 0);
        tilesAcrossY = (viewHeight / tileHeight) + (padRows ? 2 : 0);
        stepX = (mapWidth * tileWidth);
        stepY = (mapRows * tileHeight);
        tileCount = (tilesPerRow * tileWidth);
        tileX = 0;
        tileY = 0;
        offsetX = 0;
        offsetY = 0;
        pixelX = 0;
        pixelY = 0;
        totalTiles = (mapWidth * mapRows);
        tiles = null;
        xOffsets = null;
        yOffsets = null;
        System.gc();
        tiles = new byte[totalTiles];
        xOffsets = new int[tilesPerRow];
        yOffsets = new int[tileCount];

        int c = 0;
        while (c < tilesPerRow) //precount offset of x coordinates of every tile (left side)
        {
            // The whole tileset is drawn shifted, so the wanted tile lands inside the clip. With 8
            // tiles per row and a width of 16, tile 11 uses -48 here and row 1 below.
            xOffsets[c] = c * -tileWidth; //always negative to skip the right amount of pixels
            c++;
        }
        c = 0;
        while (c < tileCount) //precount offset of y coordinates (top side)
        {
            yOffsets[c] = c * -tileHeight;
            c++;
        }
    }

    public void setOrigin(int x, int y)
    {
        pixelX = x; //current x and y coordinates
        pixelY = y;

        // Java's % keeps the sign, hence the correction. With stepX 320 and tileWidth 16, x -5
        // becomes 315, giving tileX 19 and offsetX 11.
        x %= stepX;                     //current map's x coordinate
        if (x < 0)
        {
            x += stepX; //keep x and y from going negative
        }
        y %= stepY;                     //current map's y coordinate
        if (y < 0)
        {
            y += stepY;
        }
        offsetX = x % tileWidth;               //current map's x offset
        offsetY = y % tileHeight;              //current map's y offset
        tileX = x / tileWidth;                //current map's x index
        tileY = y / tileHeight;                //current map's y index
    }

    /**
     * The map wraps in both directions. Columns wrap within their row and rows wrap past
     * totalTiles.
     */
    public void draw(Graphics g)       //main draw method
    {
        int index = tileX + tileY * mapWidth;                                   //map's current index
        int y = viewY - offsetY;                                                //current tile's y coordinate
        for (int row = 0; row < tilesAcrossY; row++)
        {
            int rowEnd = (index / mapWidth + 1) * mapWidth;                     //first index of the next map row
            int rowStart = index;                                               //remember current index
            int x = viewX - offsetX;                                            //return to first column
            for (int column = 0; column < tilesAcrossX; column++)
            {
                // Masked so that tile bytes 128 to 255 index as positive values.
                int tile = tiles[index] & 0xff;                                 //get tile at current index
                g.setClip(x, y, tileWidth, tileHeight);
                int sourceX = xOffsets[tile % tilesPerRow];
                int sourceY = yOffsets[tile / tilesPerRow];
                g.drawImage(image, x + sourceX, y + sourceY, Graphics.TOP | Graphics.LEFT);
                if (++index == rowEnd)                                          //wrap around within the row
                {
                    index -= mapWidth;
                }
                x += tileWidth;
            }
            if ((index = rowStart + mapWidth) >= totalTiles)
            {
                index -= totalTiles;
            }
            y += tileHeight;
        }
    }

    /**
     * Same result as setOrigin(pixelX, pixelY - 1), but without division.
     */
    public void scrollUp() //moves the view up by one pixel
    {
        if (--offsetY < 0)
        {
            offsetY = tileHeight - 1;
            if (--tileY < 0)
            {
                tileY = mapRows - 1;
            }
        }
        pixelY--;
    }

    public void scrollDown()
    {
        setOrigin(pixelX, pixelY + 1);
    }

    public void scrollLeft()
    {
        setOrigin(pixelX - 1, pixelY);
    }

    public void scrollRight()
    {
        setOrigin(pixelX + 1, pixelY);
    }
}
