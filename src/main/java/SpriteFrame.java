/*
 * Cuts a sheet image into a grid of equal cells and draws one cell at a time. The constructor
 * derives the cell size from the sheet size, grid and flip mode. draw then clips to that cell,
 * narrowed to the owner canvas clip bounds, and shifts the whole image so that only the chosen
 * cell shows at the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {

    private BaseCanvas owner;
    public Image image;
    public int columns;
    public int flipMode;
    public int frameWidth;
    public int frameHeight;
    public int sharedImage;
    public int index;
    private int offsetX;
    private int offsetY;

    public SpriteFrame(BaseCanvas canvas, int width, int height, int cols,
                       int rows, int flip, Image image, int offX, int offY, boolean opaque,
                       int index, int sharedImage, boolean mirror) {
        owner = canvas;
        this.index = index;
        this.sharedImage = sharedImage;
        offsetX = offX;
        offsetY = offY;
        columns = cols;
        flipMode = flip;

        // frameWidth is the sheet width over columns, e.g. 128 / 4 = 32. A rows value of 0 keeps
        // the full height; flip modes 1 and 2 then halve it and mode 3 quarters it, so height 64
        // with 2 rows and mode 1 gives 16.
        frameWidth = width / columns;
        if (rows != 0) {
            frameHeight = height / rows;
        } else {
            frameHeight = height;
        }
        if (flipMode == 1 || flipMode == 2) {
            frameHeight >>= 1;
        } else if (flipMode == 3) {
            frameHeight >>= 2;
        }

        this.image = image;
    }

    public final void draw(int x, int y, int frameIndex, int tileIndex) {
        BaseCanvas canvas = owner;
        Graphics graphics = canvas.graphics;
        // The clip is the cell rectangle intersected with the canvas clip, so nothing outside
        // either is painted.
        int clipLeft = x;
        int clipTop = y;
        int clipRight = x + frameWidth;
        int clipBottom = y + frameHeight;

        if (canvas.clipX > clipLeft) {
            clipLeft = canvas.clipX;
        }
        if (canvas.clipY > clipTop) {
            clipTop = canvas.clipY;
        }
        if (canvas.clipRight < clipRight) {
            clipRight = canvas.clipRight;
        }
        if (canvas.clipBottom < clipBottom) {
            clipBottom = canvas.clipBottom;
        }

        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        int row;
        // Every mode except 2 uses tileIndex as the row; mode 2 takes bit 1 of tileIndex, so
        // tileIndex 2 or 3 selects row 1 and 0 or 1 selects row 0.
        if (flipMode == 0) {
            row = tileIndex;
        } else if (flipMode == 1) {
            row = tileIndex;
        } else if (flipMode == 3) {
            row = tileIndex;
        } else if (flipMode == 2) {
            row = (tileIndex & 2) != 0 ? 1 : 0;
        } else {
            row = tileIndex;
        }

        // Anchor 0 places the image by its top-left corner. With frameWidth 32 and frameIndex 2,
        // the image sits 64 plus offsetX pixels left of x, so that column lands inside the clip.
        graphics.drawImage(image, x - frameWidth * frameIndex - offsetX,
                y - frameHeight * row - offsetY, 0);
    }
}
