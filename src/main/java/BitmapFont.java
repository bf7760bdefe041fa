import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for drawing text on the screen using bitmapped text.
 * It draws letters (case-insensitive), digits and some punctuation.
 * 
 */
public final class BitmapFont
{
    /**
     * The image for the small font.
     */
    private static Image smallFont;

    /**
     * The image for the medium font.
     */
    private static Image mediumFont;

    /**
     * The image for the large font.
     */
    private static Image largeFont;

    /**
     * The width of each character in the small font.
     */
    private static int smallCharWidth = 7;

    /**
     * The height of each character in the small font.
     */
    private static int smallCharHeight = 7;

    /**
     * The width of each character in the medium font.
     */
    private static int mediumCharWidth = 7;

    /**
     * The height of each character in the medium font.
     */
    private static int mediumCharHeight = 7;

    /**
     * The width of each character in the large font.
     */
    private static int largeCharWidth = 13;

    /**
     * The height of each character in the large font.
     */
    private static int largeCharHeight = 11;

    /**
     * Loads all font images.
     */
    static
    {
        // If a font image fails to load, the later ones are not loaded and that size draws
        // nothing.
        try
        {
            smallFont = Image.createImage("/Chars/SmallChars.png");
            mediumFont = Image.createImage("/Chars/MediumChars.png");
            largeFont = Image.createImage("/Chars/LargeChars.png");
        }
        catch (Exception ex)
        { }
    }

    /**
     * This draws a string with the stated size and alignment at the stated XY location.
     * 
     * @param g         A graphics context to draw the text on.
     * @param text      The text to be drawn.
     * @param x         The x location of the text (the alignment has an effect on where exactly the text is drawn).
     * @param y         The y location of the top of the text.
     * @param size      The size of the text (1 = small, 2 = medium, any other = large).
     * @param alignment The alignment of the text relative to it's x position (0 = left, 1 = center, any other = right).
     */
    public static void drawText(Graphics g, String text, int x, int y, int size, int alignment)
    {
        int charWidth = 0;
        int imageX = 0;
        int imageY = 0;
        int modNum = 0;

        // These shifts change x only for alignment 2, and only by one pixel.
        switch (alignment)
        {
            case 0: x = x; break; // left
            case 1: x = x; break; // center
            case 2: x = x-1; break; // right
        }

        int startX = x;

        // save old clip values
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // This first pass measures the total advance so that centre and right alignment can shift
        // the start point.
        for (int i = 0; i < text.length(); i++)
        {
            x += charWidth(text.charAt(i), size);
        }

        switch (alignment)
        {
            case 0: x = startX; break; // left
            // Halving the width centres the text; for a width of 40 the text starts 20 pixels left
            // of x.
            case 1: x = startX-(x-startX)/2; break; // center
            // Any value other than 0 or 1 right-aligns, while the first switch treated only 2 that
            // way.
            default: x = startX-(x-startX); break; // right
        }

        char c1;

        for (int i = 0; i < text.length(); i++)
        {
		    // Index into the glyph sheet; unlisted characters fall back to 44, the blank cell.
		    c1 = text.charAt(i);
                if (c1 == 'a' || c1 == 'A')
	            modNum = 0;
                else if (c1 == 'b' || c1 == 'B')
	            modNum = 1;
                else if (c1 == 'c' || c1 == 'C')
	            modNum = 2;
			else if (c1 == 'd' || c1 == 'D')
	            modNum = 3;
			else if (c1 == 'e' || c1 == 'E')
	            modNum = 4;
			else if (c1 == 'f' || c1 == 'F')
	            modNum = 5;
			else if (c1 == 'g' || c1 == 'G')
	            modNum = 6;
            else if (c1 == 'h' || c1 == 'H')
                modNum = 7;
            else if (c1 == 'i' || c1 == 'I')
                modNum = 8;
            else if (c1 == 'j' || c1 == 'J')
                modNum = 9;
            else if (c1 == 'k' || c1 == 'K')
                modNum = 10;
            else if (c1 == 'l' || c1 == 'L')
                modNum = 11;
            else if (c1 == 'm' || c1 == 'M')
                modNum = 12;
            else if (c1 == 'n' || c1 == 'N')
                modNum = 13;
            else if (c1 == 'o' || c1 == 'O')
                modNum = 14;
            else if (c1 == 'p' || c1 == 'P')
                modNum = 15;
            else if (c1 == 'q' || c1 == 'Q')
                modNum = 16;
            else if (c1 == 'r' || c1 == 'R')
                modNum = 17;
            else if (c1 == 's' || c1 == 'S')
                modNum = 18;
			else if (c1 == 't' || c1 == 'T')
	            modNum = 19;
			else if (c1 == 'u' || c1 == 'U')
	            modNum = 20;
			else if (c1 == 'v' || c1 == 'V')
	            modNum = 21;
			else if (c1 == 'w' || c1 == 'W')
	            modNum = 22;
			else if (c1 == 'x' || c1 == 'X')
	            modNum = 23;
			else if (c1 == 'y' || c1 == 'Y')
	            modNum = 24;
			else if (c1 == 'z' || c1 == 'Z')
	            modNum = 25;
			else if (c1 == '1')
	            modNum = 26;
			else if (c1 == '2')
	            modNum = 27;
			else if (c1 == '3')
	            modNum = 28;
			else if (c1 == '4')
	            modNum = 29;
			else if (c1 == '5')
	            modNum = 30;
			else if (c1 == '6')
	            modNum = 31;
			else if (c1 == '7')
	            modNum = 32;
			else if (c1 == '8')
	            modNum = 33;
			else if (c1 == '9')
	            modNum = 34;
			else if (c1 == '0')
	            modNum = 35;
			else if (c1 == ':')
	            modNum = 36;
			else if (c1 == '-')
	            modNum = 37;
			else if (c1 == '(')
	            modNum = 38;
			else if (c1 == ')')
	            modNum = 39;
			else if (c1 == '.')
	            modNum = 40;
			else if (c1 == '/')
	            modNum = 41;
			else if (c1 == '&')
	            modNum = 42;
			else if (c1 == '"' || c1 == '\'')
	            modNum = 43;
			else if (c1 == ' ')
	            modNum = 44;
			else if (c1 == '!')
	            modNum = 45;
			else if (c1 == ',')
	            modNum = 46;
			else if (c1 == '?')
	            modNum = 47;
			else if (c1 == '*')
	            modNum = 48;
			else if (c1 == '#')
	            modNum = 49;
			else
	            modNum = 44;

            // Widths come from charWidth; sizes other than 1 to 3 take the large widths.
            charWidth = charWidth(c1, size);

            if (size == 1)
            {
                // The clip is always the full cell size, while the advance may be narrower, so
                // neighbouring glyphs may overlap.
                g.setClip(x, y, smallCharWidth, smallCharHeight);
            }
            else if (size == 2)
            {
                g.setClip(x, y, mediumCharWidth, mediumCharHeight);
            }
            else
            {
                g.setClip(x, y, largeCharWidth, largeCharHeight);
            }

            // the font images hold 10 characters per row
            if (size == 1)
            {
                // Cell column is modNum mod 10 and row is modNum / 10; for a small 'Z', 25 gives
                // column 5 and row 2, so the image is drawn 35 pixels left and 14 up.
                imageX = x - (modNum-(modNum/10)*10)*smallCharWidth;
                imageY = y - (modNum/10)*smallCharHeight;
                g.drawImage(smallFont, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
            else if (size == 2)
            {
                imageX = x - (modNum-(modNum/10)*10)*mediumCharWidth;
                imageY = y - (modNum/10)*mediumCharHeight;
                g.drawImage(mediumFont, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                imageX = x - (modNum-(modNum/10)*10)*largeCharWidth;
                imageY = y - (modNum/10)*largeCharHeight;
                g.drawImage(largeFont, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }

            // The advance uses the glyph width, not the cell width, to give proportional spacing.
            x += charWidth;
        }

        // reset clip values
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * This determines the width of the passed character in the passed size.
     * 
     * @param c    The character to get the width of.
     * @param size The size of the character (1 = small, 2 = medium, any other = large).
     * 
     * @return The width of the passed character; any other size takes the large widths.
     */
    private static int charWidth(char c, int size)
    {
        if (size == 1)
        {
            // Widths here must match the glyphs drawn in the font images; changing an image needs
            // a matching change to these values.
            if (c == 'M' || c == 'm' || c == 'W' || c == 'w' || c == '/' || c == '*' || c=='#')
            {
                return 7;
            }
            else if (c == '&')
            {
                return 6;
            }
            else if (c == 'J' || c == 'j' || c == '(' || c == ')' || c==',' || c==' ')
            {
                return 4;
            }
            else if (c == 'I' || c == 'i' || c == ':' || c == '.' || c == '\'' || c=='!')
            {
                return 3;
            }
            else
            {
                return 5;
            }
        }
        else if (size == 2)
        {
            if (c == 'M' || c == 'm' || c == 'T' || c == 't' || c == 'W' || c == 'w' || c=='/' || c == '&' || c=='*' || c == '#')
            {
                return 7;
            }
            else if (c == 'I' || c == 'i' || c=='J' || c=='j' || c=='1')
            {
                return 5;
            }
            else if (c == '(' || c == ')' || c==',')
            {
                return 4;
            }
            else if (c == '.' || c == '\'' || c == '!' || c==':')
            {
                return 3;
            }
            else
            {
                return 6;
            }
        }
        else if (size == 3)
        {
            if (c == 'M' || c == 'm' || c == 'W' || c == 'w' || c == '/' || c=='*' || c=='#')
            {
                return 11;
            }
            else if (c == 'i' || c == 'I' || c=='j' || c=='J')
            {
                return 8;
            }
            else if (c == '(' || c == ')' || c==',')
            {
                return 7;
            }
            else if (c == '.' || c == '\'' || c == '!' || c==':' || c==' ')
            {
                return 6;
            }
            else
            {
                return 10;
            }
        }

        return charWidth(c, 3);
    }

}
