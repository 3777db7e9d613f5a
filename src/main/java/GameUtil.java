/*
 * Static helpers and shared state for the game. They cover loading resources under /res/date
 * (little-endian short tables, two flattened string tables, PNG images, map records and packed
 * palette images), integer arithmetic, digit and glyph drawing through two AnimatedObject fonts,
 * two paged text boxes, a bar-wipe transition, and clipped sprite drawing with rotation and
 * mirroring. Loaders fill static tables that later drawing code reads, and most drawing goes
 * through BattleCanvas.graphics, resetting the clip to metrics[4] by metrics[5] from the origin. A
 * text box must be laid out by initTextBox before drawTextBox, nextTextPage or previousTextPage
 * use it. The wave runs through startWave, then updateWave each frame until isWaveDone, then
 * stopWave.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
    public static final int[][] SCREEN_SIZE =
    {
        {
            176,
            208
        },
        {
            240,
            320
        },
        {
            240,
            320
        },
        {
            208,
            208
        },
        {
            208,
            208
        },
        {
            128,
            128
        },
        {
            128,
            160
        },
        {
            128,
            128
        },
        {
            240,
            320
        },
        {
            176,
            205
        },
        {
            176,
            204
        },
        {
            176,
            204
        },
        {
            176,
            204
        },
        {
            128,
            160
        },
        {
            128,
            116
        },
        {
            128,
            160
        },
        {
            176,
            220
        },
        {
            240,
            320
        },
        {
            176,
            220
        },
        {
            240,
            320
        }
    };
    public static final int[][] MAP_VIEW_SIZES =
    {
        {
            176,
            176
        },
        {
            240,
            240
        },
        {
            240,
            240
        },
        {
            208,
            176
        },
        {
            208,
            176
        },
        {
            128,
            128
        },
        {
            128,
            160
        },
        {
            128,
            128
        },
        {
            240,
            240
        },
        {
            176,
            176
        },
        {
            176,
            176
        },
        {
            176,
            176
        },
        {
            176,
            176
        },
        {
            128,
            160
        },
        {
            128,
            116
        },
        {
            128,
            160
        },
        {
            176,
            176
        },
        {
            240,
            240
        },
        {
            176,
            176
        },
        {
            240,
            240
        }
    };
    public static BattleCanvas canvas;
    /**
     * This class reads slots 4 to 8: 4 and 5 as the clip size from the origin, 6 as the fixed
     * advance for '_' and for spaced strings, 7 as the line advance, and 8 as the anchor x for
     * wave direction 3.
     */
    public static int metrics[] = new int[14];
    public static boolean initialized = false;
    public static Font font;
    /**
     * Must be assigned before nextRandom is called.
     */
    public static Random random;
    /**
     * Shared by loadText, loadResourceBytes and loadRecord. Each of them reopens it and sets it
     * back to null only after a successful load.
     */
    public static DataInputStream input;
    public static ByteArrayInputStream byteInput;
    public static DataOutputStream output;
    public static ByteArrayOutputStream byteOutput;
    /**
     * Drives drawNumber and drawGlyph. Each call re-inits it to frame set 6, 7 or 13 and reads
     * drawW and drawH after that.
     */
    public static AnimatedObject primaryFont;
    /**
     * Used only by layoutNumber for its digits. Its current sequence and drawW decide the spacing.
     */
    public static AnimatedObject secondaryFont;
    public static long tickCount;
    public static long timeEnd;
    private static int secondCount;
    /**
     * Counts 0..59 and wraps to 0 on the 60th tick, adding one to secondCount. frameCount counts
     * every tick without wrapping.
     */
    public static int frameInSecond;
    private static int frameCount;

    public static boolean running = true;
    public static int savedDialogueMode;
    public static int dialogueMode;
    public static char continueHint[] =
    {
        '请',
        '按',
        '左',
        '软',
        '键',
        '继',
        '续'
    };
    /**
     * 地形名, 每种一个字; initConstants measures the CJK glyph width with the first.
     */
    public static char terrainTypes[] =
    {
        '平',
        '林',
        '山',
        '水'
    };
    /**
     * Backing text for box 0 (firstText) and box 1 (secondText). drawTextBox reads characters from
     * these by absolute index.
     */
    private static StringBuffer firstText = new StringBuffer();
    public static StringBuffer secondText = new StringBuffer();
    public static StringBuffer helpText = new StringBuffer();
    /**
     * Reused by getText and getAltText. Each call clears it and returns a new String, so earlier
     * results are not changed.
     */
    private static StringBuffer scratchBuffer = new StringBuffer();
    /**
     * Flattened string tables. Group g occupies chars[offsets[g] .. offsets[g+1]) of its table,
     * for the main and the alternate table alike.
     */
    private static char[] textCharsAlt;
    private static char[] textChars;
    private static short[] textOffsetsAlt;
    private static short[] textOffsets;
    private static int textGroupCount;
    private static int altTextGroupCount;
    /**
     * Number of text boxes. textState, textPageLengths and textBoxBounds are sized from it.
     */
    private static int bufferCount = 2;
    private static int stateFieldCount = 9;
    /**
     * Per box: [0] total length, [1] index of the first char of the current page, [2] chars
     * handled on the page, [3],[4] box origin, [5],[6] pen x and y, [7] page index, [8] width of
     * the last char measured.
     */
    private static int[][] textState = new int[bufferCount][stateFieldCount];
    /**
     * Char count of each page, computed by initTextBox. Pages are consecutive, so page n starts at
     * the sum of the lengths before it.
     */
    private static int[][] textPageLengths = new int[bufferCount][];
    /**
     * One flag shared by both boxes. It is true once the current page is fully shown, and the
     * paging calls and drawTextBox switch on it.
     */
    private static boolean pageComplete;
    /**
     * Set by drawWrappedText. Nothing in this class clears it.
     */
    public static boolean overflowed;
    /**
     * Four ints per box, x, y, width, height, at index box*4.
     */
    private static int[] textBoxBounds = new int[bufferCount << 2];
    public static int offsetRow;
    /**
     * When false, updateWave does nothing and isWaveDone reports true.
     */
    public static boolean animating;
    private static int waveTick;
    private static int waveStep;
    /**
     * Width of each bar in pixels, clamped to 0..waveMax. The last entry decides when the wave is
     * done.
     */
    private static byte[] waveAmplitudes;
    private static int waveStartX;
    private static int waveEndX;
    private static int waveDelta;
    private static int waveSpacing;
    private static int waveMax = 8;
    private static int waveColor;

    public static int selectedIndex;

    private static int imageCount;
    /**
     * 84 lazily loaded slots. imageLoaded[i] becomes true only after createImage succeeds for slot
     * i.
     */
    public static Image[] images;
    public static boolean[] imageLoaded;
    /**
     * Raw bytes per slot, filled by loadResourceBytes. extractImage patches these buffers in
     * place.
     */
    static byte[][] resourceBytes;
    public static MapData[] records;
    private static int recordCount;

    private static final byte PNG_SIGNATURE[] =
    {
        (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a
    };
    private static final byte PNG_END[] =
    {
        0 , 0 , 0 , 0 , 'I', 'E', 'N', 'D', (byte) 0xae, 'B', (byte) 0x60, (byte) 0x82
    };
    private static final int groups[][] =
    {
        {
            2,
            3
        },
        {
            2,
            3,
            4,
            5
        }
    };
    static byte SHEET_IMAGE_SLOTS[] =
    {
        0x00,
        0x09,
        0x0C,
        0x0D,
        0x10,
        0x11,
        0x4C,
        0x4D,
        0x4E,
        0x4F,
        0x50,
        0x51
    };
    static int SHEET_PALETTES[] =
    {
        3,
        0,
        1,
        2,
        4,
        5,
        3,
        0,
        2,
        5,
        1,
        4
    };

    /**
     * Loads from the class path through the String class. For a missing resource the wrapped
     * stream is null, so the first read throws and the callers' catch blocks absorb it.
     */
    public static DataInputStream openResource(String p_Str)
    {
        return new DataInputStream("a".getClass().getResourceAsStream(p_Str));
    }

    /**
     * Reads a little-endian 16-bit count followed by that many signed little-endian shorts.
     * Returns null if the count cannot be read.
     */
    public static int[] readIntArray(String p_Str)
    {
        int l_Array[] = null;
        try
        {
            DataInputStream l_Dis = openResource(("/res/date/") + p_Str);
            // The array is assigned before the loop, so a file cut short returns the array with
            // its remaining entries left at zero.
            l_Array = new int[readLeShort(l_Dis)];

            for (int l_i = 0; l_i < l_Array.length; l_i++)
            {
                l_Array[l_i] = readLeShort(l_Dis);
            }
            l_Dis.close();
        } catch (Exception e)
        {
        }
        return l_Array;
    }

    /**
     * Reads a ragged table: a skipped short, the row count, then for each row its length and its
     * values, all as little-endian shorts. Returns null if reading fails before the row array is
     * created.
     */
    public static int[][] readIntMatrix(String p_Str)
    {
        int l_Array[][] = null;
        try
        {
            DataInputStream l_Dis = openResource(("/res/date/") + p_Str);
            // 跳过文件头的第一个值
            readLeShort(l_Dis);
            int l_W = readLeShort(l_Dis);

            l_Array = new int[l_W][];

            for (int l_i = 0; l_i < l_Array.length; l_i++)
            {
                int l_H = readLeShort(l_Dis);

                // itemeff.dat stores pairs per entry
                if (p_Str.equals("itemeff.dat"))
                {
                    // Example: a stored row length of 3 in itemeff.dat reads 6 values.
                    l_H <<= 1;
                }

                l_Array[l_i] = new int[l_H];

                for (int l_j = 0; l_j < l_Array[l_i].length; l_j++)
                {
                    l_Array[l_i][l_j] = readLeShort(l_Dis);
                }
            }
            l_Dis.close();
        } catch (Exception e)
        {
        }
        return l_Array;
    }

    /**
     * Low byte first. InputStream.read returns -1 at end of stream, so any missing byte makes the
     * OR negative.
     */
    private static short readLeShort(DataInputStream stream) throws IOException// 读一个小端头short值
    {
        // 先取低八位，再取高八位
        int ch1 = stream.read();
        int ch2 = stream.read();
        if ((ch1 | ch2) < 0)
        {
            throw new EOFException();
        }
        // Example: bytes 0x34, 0x12 give 0x1234 = 4660. Bytes 0xFF, 0xFF give -1 through the short
        // cast.
        return (short) ((ch2 << 8) + ch1);
    }

    /**
     * 取模, 结果总是非负
     */
    public static int positiveMod(int a, int b)
    {
        // Java's % keeps the sign of the dividend. Example: -7 % 3 = -1, which becomes 2. b must
        // be positive, and zero throws ArithmeticException.
        a %= b;
        return a >= 0 ? a : a + b;
    }

    /**
     * 向下取整的除法
     */
    public static int floorDiv(int a, int b)
    {
        if (a >= 0)
        {
            return a / b;
        }
        else
        {
            // For negative a, Java division truncates toward zero, so a nonzero remainder needs
            // one more step down. Example: -7 / 2 = -3, remainder -1, result -4. For -6 / 2 the
            // remainder is 0, so the result stays -3. b is assumed positive.
            return a % b >= 0 ? a / b : a / b - 1;
        }
    }

    /**
     * Computes a*b/100, rounding a remainder of 50 or more up. Any result that would be 0 becomes
     * 1, including when a or b is zero.
     */
    public static int percentOf(int a, int b)
    {
        a *= b;
        b = a % 100;
        a /= 100;
        // Examples: 50*3 = 150 gives 1 with remainder 50, so 2. 10*24 = 240 gives 2. 3*10 = 30
        // gives 0, which is raised to 1.
        return b > 49 || a == 0 ? a + 1 : a;
    }

    /**
     * --------------------------------------------------------------------
     *
     * Random number. [0..Bound)
     * --------------------------------------------------------------------
     */
    public static int nextRandom(int p_Bound)
    {
        // clear the sign bit before taking the remainder
        return (random.nextInt() << 1 >>> 1) % p_Bound;
    }

    /**
     * 检查(x, y)是否在范围内
     */
    public static boolean isInside(int p_X, int p_Y, int p_W, int p_H, int viewportW, int viewportH)
    {
        // A zero or negative viewport size always reports outside.
        if (viewportW > 0 && viewportH > 0)
        {
            // Only the point is tested, against a window shifted 22 pixels up and left. Example:
            // with a 176x176 viewport, x and y must lie in -22..154.
            if (p_X >= -22
                    && p_X <= viewportW - 22
                    && p_Y >= -22
                    && p_Y <= viewportH - 22)
            {
                return true;
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping. Example:
     * (0,0,10,10) and (10,0,5,5) overlap because 10 >= 10.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if (x1 + w1 >= x2
                && x2 + w2 >= x1
                && y1 + h1 >= y2
                && y2 + h2 >= y1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static final int abs(int p_Val)
    {
        return p_Val >= 0 ? p_Val : -p_Val;
    }

    /**
     * --------------------------------------------------------------------
     * return approximate magnitude of sqrt(A * A + B * B)
     * --------------------------------------------------------------------
     */
    public static final int approxMagnitude(int A, int B)
    {
        A = abs(A);
        B = abs(B);
        int l_Min = A > B ? B : A;
        // Evaluates to max + min*(1 - 1/2 - 1/4 + 1/16), about max + 0.31*min, using shifts only.
        // Example: (30,40) gives 70 - 15 - 7 + 1 = 49, against the true 50. (3,4) gives 6 because
        // the small shifts round down.
        return A + B - (l_Min >> 1) - (l_Min >> 2) + (l_Min >> 4);
    }

    /**
     * Leaves the clip set to the filled rectangle. Callers must reset it, as updateWave does after
     * its bars.
     */
    public static void fillRect(int x, int y, int width, int height, int col)
    {
        BattleCanvas.graphics.setClip(x, y, width, height);
        BattleCanvas.graphics.setColor(col);
        BattleCanvas.graphics.fillRect(x, y, width, height);
    }

    public static void drawStringAt(Graphics g, String p_String, int p_X, int p_Y,
            int p_Layout, int p_Color)
    {
        // Resets the clip to the full metrics[4] by metrics[5] area first, so text is not cut by a
        // clip left from earlier drawing.
        g.setClip(0, 0, metrics[4], metrics[5]);
        g.setColor(p_Color);
        g.setFont(font);
        g.drawString(p_String, p_X, p_Y, p_Layout);
    }

    /**
     * 按固定间距逐字绘制, 跳过空格
     */
    public static void drawSpacedString(Graphics g, String p_String, int p_X, int p_Y, int p_Layout, int p_Color)
    {
        g.setColor(p_Color);
        g.setFont(font);

        for (int l_i = 0; l_i < p_String.length(); l_i++)
        {
            char l_Char = p_String.charAt(l_i);

            if (l_Char == ' ')
            {
                continue;
            }

            // Each char sits at a fixed pitch of metrics[6] by its index, so a skipped space still
            // takes up its cell. The anchor is Graphics TOP|LEFT.
            g.drawChar(l_Char, p_X + l_i * metrics[6], p_Y, (1 << 4) | (1 << 2));
        }
    }

    /**
     * Advances the frame counters once per call.
     */
    public static void tick(boolean p_Flip)
    {

        // Math.min keeps the counter from passing 60 before the wrap test resets it.
        frameInSecond = Math.min(60, frameInSecond + 1);
        if (frameInSecond == 60)
        {
            frameInSecond = 0;
            secondCount++;
        }

        frameCount++;
    }

    /**
     * Draws p_Value as exactly two digits with font 2, then glyph 36 one pixel higher. Returns the
     * x just after that glyph.
     */
    public static int layoutBlockRow(int p_Value, int p_Max, int p_X, int p_Y,
            int p_Space, int p_Color)
    {
        int l_NewX = p_X;
        l_NewX = drawNumber(p_Value, 2, l_NewX, p_Y, 0, 2);
        l_NewX = drawGlyph(36, l_NewX, p_Y - 1, 0, 2);
        return l_NewX;
    }

    /**
     * Example: value 7, max 15, width 2 draws "07", glyph 12, "15". drawNumber pads to p_MaxWidth
     * with leading zeros. Returns the x after the last digit.
     */
    public static int layoutNumberRow(int p_Value, int p_Max, int p_MaxWidth, int p_X, int p_Y,
            int p_Space, int p_Color)
    {
        int l_NewX = p_X;

        // 画当前值
        l_NewX = drawNumber(p_Value, p_MaxWidth, l_NewX, p_Y, 0, 2);

        // 画分隔符
        l_NewX = drawGlyph(12, l_NewX, p_Y - 1, 0, 2);

        // 画最大值
        l_NewX = drawNumber(p_Max, p_MaxWidth, l_NewX, p_Y, 0, 2);

        return l_NewX;
    }

    /**
     * Draws source rectangle (sx, sy, w, h) of images[img] at (dx, dy) under one of eight
     * DirectGraphics manipulations: 0x2000 is the horizontal flip and the other values are
     * rotations in degrees. Each case shifts the whole image so that the chosen source area lands
     * on the clip window.
     */
    public static final void drawImageTransformed(Graphics g, int img, int sx, int sy, int w, int h, int transform, int dx, int dy,
            int anchor)
    {

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        // Loads the image on first use.
        if (null == images[img])
        {
            loadImage(img);
        }

        switch (transform)
        {
            case 0:
                g.setClip(dx, dy, w, h);
                // No manipulation: offsetting by (sx, sy) puts the source area at the destination.
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - sx, dy - sy, 0x10 | 0x4, 0);
                break;

            case 1:
                g.setClip(dx, dy, w, h);
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - sx, dy - (images[img].getHeight() - h - sy),
                        0x10 | 0x4, 0x2000 | 180);
                break;

            case 2:
                g.setClip(dx, dy, w, h);
                // After a horizontal flip the source columns count from the right edge. Example:
                // image width 100, sx 10, w 20 puts columns 10..30 at 70..90, so the image is
                // drawn at dx - 70.
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - (images[img].getWidth() - w - sx), dy - sy,
                        0x10 | 0x4, 0x2000);
                break;

            case 3:
                g.setClip(dx, dy, w, h);
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - (images[img].getWidth() - w - sx),
                        dy - (images[img].getHeight() - h - sy), 0x10 | 0x4, 180);
                break;

            case 4:
                // Cases 4 to 7 rotate by 90 or 270 degrees, so the destination window swaps width
                // and height.
                g.setClip(dx, dy, h, w);
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - sy, dy - sx, 0x10 | 0x4,
                        0x2000 | 270);
                break;

            case 5:
                g.setClip(dx, dy, h, w);
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - (images[img].getHeight() - h - sy), dy - sx,
                        0x10 | 0x4, 270);
                break;

            case 6:
                g.setClip(dx, dy, h, w);
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - sy, dy - (images[img].getWidth() - w - sx),
                        0x10 | 0x4, 90);
                break;

            case 7:
                g.setClip(dx, dy, h, w);
                DirectUtils.getDirectGraphics(g).drawImage(images[img], dx - (images[img].getHeight() - h - sy),
                        dy - (images[img].getWidth() - w - sx), 0x10 | 0x4, 0x2000 | 90);
                break;

            default:
                break;
        }

        // Restores the caller's clip on every path, including an unknown transform that draws
        // nothing.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * 显示一位或两位数字, 前后各画一个括号形的符号
     */
    public static int layoutNumber(int p_Num, int x, int y)
    {
        int width = 1;
        // Only one or two digits are shown, so values above 99 lose their higher digits.
        if (p_Num > 9)    // 2位数
        {
            width = 2;
        }

        int _x = x;
        // Draws bracket glyph 0 with font 3 before the digits, and glyph 1 after them.
        _x = drawGlyph(0, _x, y, 0, 3);

        int yy = y;
        int w = width;
        int num = p_Num;
        int temp_x = _x;
        int[] p_digit = new int[w];

        // 把数字拆分取出来
        for (int index = 0; index < w; index++)
        {
            // Digits are stored ones-first and drawn from the highest index down.
            p_digit[index] = num % 10;
            num /= 10;
        }

        //画数字
        for (int index = w - 1; index >= 0; index--)
        {
            if (width >= 2 && index == w - 1 && p_digit[index] == 1)
            {
                secondaryFont.setSequence(11);
            }
            // For a two-digit number whose ones digit is 0, sequence 11 is used. Every other digit
            // d uses sequence d+1. Example: 20 draws sequences 3 then 11. A leading 1 ends up at
            // sequence 2, because the else branch replaces the earlier setting.
            if (width >= 2 && index == 0 && p_digit[index] == 0)
            {
                secondaryFont.setSequence(11);
            }
            else secondaryFont.setSequence(p_digit[index] - 1 + 2);
            secondaryFont.draw(false, 0, temp_x, yy);
            temp_x += secondaryFont.drawW;
        }
        _x = temp_x;
        _x = drawGlyph(1, _x, y, 0, 3);
        return _x;
    }

    /**
     * function:drawNumber
     * note:显示数字
     */
    public static int drawNumber(int p_Num, int p_Digit, int p_X, int p_Y, int p_Layout, int which)
    {
        int x = p_X;
        int y = p_Y;

        // which picks the frame set: 2 uses 6, 3 uses 13, and any other value uses 7. The sequence
        // offset below is 0 for which 0, 10 for which 1, and 2 otherwise.
        if (which == 2)
        {
            primaryFont.init(6, 0);
        }
        else if (which == 3)
        {
            primaryFont.init(13, 0);
        }
        else
        {
            primaryFont.init(7, 0);
        }

        // Layouts 2 and 3 anchor at the bottom. Layouts 1 and 3 anchor at the right, so the first
        // glyph is placed one width to the left of p_X.
        if (p_Layout == 2 || p_Layout == 3)
        {
            y -= primaryFont.drawH;
        }
        if (p_Layout == 1 || p_Layout == 3)
        {
            x -= primaryFont.drawW;
        }

        int l_Digit;
        int[] p_digit;

        // A negative digit count draws exactly the decimal digits of p_Num. A fixed count pads
        // with leading zeros or drops the higher digits.
        if (p_Digit < 0)
        {
            // 数'数字'的位数
            l_Digit = String.valueOf(p_Num).length();
            p_digit = new int[l_Digit];
        }
        else
        {
            l_Digit = p_Digit;
            p_digit = new int[p_Digit];
        }
        // 把数字拆分取出来
        for (int l_i = 0; l_i < l_Digit; l_i++)
        {
            p_digit[l_i] = p_Num % 10;
            p_Num /= 10;
        }

        switch (p_Layout)
        {
            case 0:
            case 2:
                int l_X = x;

                for (int l_i = l_Digit - 1; l_i >= 0; l_i--)
                {
                    if (which == 0)
                    {
                        primaryFont.setSequence(p_digit[l_i]);
                    }
                    else if (which == 1)
                    {
                        primaryFont.setSequence(p_digit[l_i] + 10);
                    }
                    else
                    {
                        primaryFont.setSequence(p_digit[l_i] + 2);
                    }

                    primaryFont.draw(false, 0, l_X, y);
                    l_X += primaryFont.drawW;
                }
                x = l_X;
                break;
            case 1:
            case 3:
                // Right-aligned layouts draw the ones digit first and step left.
                for (int l_i = 0; l_i < l_Digit; l_i++)
                {
                    primaryFont.setSequence(p_digit[l_i] + (which == 0 ? 0 : which == 1 ? 10 : 2));
                    primaryFont.draw(false, 0, x, y);
                    x -= primaryFont.drawW;
                }
                // Undoes the last step, so the result is the left edge of the leftmost glyph.
                // Example: 345 at x 100 with width 6 draws 5 at 94, 4 at 88, 3 at 82, and returns
                // 82.
                x += primaryFont.drawW;
                break;
            default:
                break;
        }

        return x;
    }

    /**
     * --------------------------------------------------------------------
     * Draw a single glyph of the number font.
     * --------------------------------------------------------------------
     */
    public static int drawGlyph(int p_Idx, int p_X, int p_Y, int p_Layout, int which)
    {
        int x = p_X;
        int y = p_Y;

        if (which == 2)
        {
            primaryFont.init(6, 0);
        }
        else if (which == 3)
        {
            primaryFont.init(13, 0);
        }
        else
        {
            primaryFont.init(7, 0);
        }

        // Same anchoring and font choice as drawNumber.
        if (p_Layout == 2 || p_Layout == 3)
        {
            y -= primaryFont.drawH;
        }
        if (p_Layout == 1 || p_Layout == 3)
        {
            x -= primaryFont.drawW;
        }

        switch (p_Layout)
        {
            case 0:
            case 2:
                primaryFont.setSequence(p_Idx);
                primaryFont.draw(false, 0, x, y);
                x += primaryFont.drawW;
                break;
            // Right-aligned glyphs return their own left edge, so callers can keep placing glyphs
            // leftwards.
            case 1:
            case 3:
                primaryFont.setSequence(p_Idx);
                primaryFont.draw(false, 0, x, y);
                break;
            default:
                break;
        }

        return x;
    }

    public static void prepare()
    {
    }

    /**
     * Reads t.dat, which uses DataInputStream's big-endian ints, shorts and chars. It holds a
     * short count of help chars and the chars, then two string tables, each written as an int
     * group count, an int total char count, and for each group an unsigned short length followed
     * by its chars.
     */
    public static void loadText()
    {
        int l_Index = 0;
        try
        {

            input = openResource("/res/date/t.dat");
            int l_i = input.readShort();

            helpText.delete(0, helpText.length());
            for (l_Index = 0; l_Index < l_i; l_Index++)
            {
                helpText.append(input.readChar());
            }

            textGroupCount = input.readInt();
            int l_TextCount = input.readInt();
            // One more offset than groups: entry g+1 is the running total after group g, which
            // gives each group its end.
            textOffsets = new short[textGroupCount + 1];
            textOffsets[0] = 0;
            textChars = new char[l_TextCount];
            for (int l_j = 0; l_j < textGroupCount; l_j++)
            {
                // Masked to read the length as unsigned.
                l_Index = (input.readShort() & 0xffff);

                for (int l_k = 0; l_k < l_Index; l_k++)
                {
                    textChars[textOffsets[l_j] + l_k] = input.readChar();
                }

                // Offsets are shorts, so running totals past 32767 do not fit.
                textOffsets[l_j + 1] = (short) (textOffsets[l_j] + l_Index);
            }

            altTextGroupCount = input.readInt();
            int l_AltTextCount = input.readInt();

            textOffsetsAlt = new short[altTextGroupCount + 1];
            textOffsetsAlt[0] = 0;
            textCharsAlt = new char[l_AltTextCount];

            for (int l_j = 0; l_j < altTextGroupCount; l_j++)
            {
                l_Index = (input.readShort() & 0xffff);

                for (int l_k = 0; l_k < l_Index; l_k++)
                {
                    textCharsAlt[textOffsetsAlt[l_j] + l_k] = input.readChar();
                }

                textOffsetsAlt[l_j + 1] = (short) (textOffsetsAlt[l_j] + l_Index);
            }

            // Clearing the shared field marks the stream as finished for the next loader.
            input.close();
            input = null;
        }
        catch (Exception ex)
        {
            // On failure the tables keep whatever was filled before the error.
            System.out.println("Error! == LoadText");
        }
    }

    /**
     * Returns group p_GroupIdx of the main table. Requires loadText to have run, and an index at
     * or above the group count throws.
     */
    public static String getText(int p_GroupIdx)
    {
        scratchBuffer.delete(0, scratchBuffer.length());

        // A negative index returns an empty string.
        if (p_GroupIdx < 0)
        {
            return scratchBuffer.toString();
        }

        for (int l_i = textOffsets[p_GroupIdx]; l_i < textOffsets[p_GroupIdx + 1]; l_i++)
        {
            scratchBuffer.append(textChars[l_i]);
        }

        return scratchBuffer.toString();
    }

    public static String getAltText(int p_GroupIdx)
    {
        scratchBuffer.delete(0, scratchBuffer.length());

        if (p_GroupIdx < 0)
        {
            return scratchBuffer.toString();
        }

        for (int l_i = textOffsetsAlt[p_GroupIdx]; l_i < textOffsetsAlt[p_GroupIdx + 1]; l_i++)
        {
            scratchBuffer.append(textCharsAlt[l_i]);
        }

        return scratchBuffer.toString();
    }

    /**
     * Replaces the buffer contents in place, so holders of the same StringBuffer see the new text.
     */
    public static void setText(StringBuffer p_Buffer, String p_Str)
    {
        p_Buffer.delete(0, p_Buffer.length());
        p_Buffer.append(p_Str);
    }
// --------------------------------------------------------------------
// ☆Dialog And SpDialog Utility
// --------------------------------------------------------------------

    /**
     * Check if can nextPage
     */
    public static boolean nextTextPage(int p_Idx)
    {
        // The first press on a page still being revealed only finishes it, and drawTextBox then
        // shows the whole page.
        if (!pageComplete)
        {
            pageComplete = true;
            return true;
        }

        // Returns false on the last page. Example: page lengths [40,35,12]: the start moves 0 to
        // 40 to 75, then the call returns false.
        if (textState[p_Idx][7] < textPageLengths[p_Idx].length - 1)
        {
            // Moves the start past the current page, resets the reveal count and the pen, and
            // clears pageComplete so the new page reveals again.
            textState[p_Idx][1] = textState[p_Idx][1] + textPageLengths[p_Idx][textState[p_Idx][7]];
            textState[p_Idx][7]++;
            textState[p_Idx][2] = 0;
            textState[p_Idx][5] = textState[p_Idx][3];
            textState[p_Idx][6] = textState[p_Idx][4];
            pageComplete = false;

            return true;
        }

        return false;
    }

    /**
     * Check if can previousPage
     */
    public static boolean previousTextPage(int p_Idx)
    {
        if (!pageComplete)
        {
            pageComplete = true;
            return true;
        }

        // Steps back one page and subtracts that page's length. Example from page 2 at start 75
        // with lengths [40,35,12]: page 1, start 40. The max keeps the start from going negative.
        if (textState[p_Idx][7] > 0)
        {
            textState[p_Idx][7] = textState[p_Idx][7] - 1;
            textState[p_Idx][1] = Math.max(textState[p_Idx][1] - textPageLengths[p_Idx][textState[p_Idx][7]], 0);
            textState[p_Idx][2] = 0;
            textState[p_Idx][5] = textState[p_Idx][3];
            textState[p_Idx][6] = textState[p_Idx][4];
            pageComplete = false;

            return true;
        }

        return false;
    }

    /**
     * Empties the box text, zeroes its bounds and total length, and drops its page table.
     */
    public static void clearTextBox(int p_Idx)
    {
        // Box 1 clears secondText. Any other index clears firstText.
        if (p_Idx == 1)
        {
            secondText.delete(0, secondText.length());
        }
        else
        {
            firstText.delete(0, firstText.length());
        }

        textBoxBounds[(p_Idx << 2) + 3] = textBoxBounds[(p_Idx << 2) + 2] = textBoxBounds[(p_Idx << 2) + 1] = textBoxBounds[p_Idx << 2] = 0;
        textPageLengths[p_Idx] = null;
        textState[p_Idx][0] = 0;

        BattleCanvas.clearKeys();
    }

    /**
     * Buffer 0 gets firstText. Any other value gets secondText.
     */
    public static void setBoxText(int p_Buffer, String p_Str)
    {
        if (p_Buffer == 0)
        {
            setText(firstText, p_Str);
        }
        else
        {
            setText(secondText, p_Str);
        }

    }

    /**
     * 文本框排版计算: 记录每一页能容纳的字符数
     */
    public static void initTextBox(int p_Idx, String p_Str, int p_X, int p_Y, int width, int height)
    {
        // Stores the text and bounds and resets the paging state, then runs the same wrapping
        // rules as drawTextBox without drawing, so that page boundaries match what is drawn.
        setBoxText(p_Idx, p_Str);

        textBoxBounds[p_Idx << 2] = p_X;
        textBoxBounds[(p_Idx << 2) + 1] = p_Y;
        textBoxBounds[(p_Idx << 2) + 2] = width;
        textBoxBounds[(p_Idx << 2) + 3] = height;
        textState[p_Idx][0] = p_Str.length();
        textState[p_Idx][1] = 0;
        textState[p_Idx][2] = 0;
        textState[p_Idx][3] = p_X;
        textState[p_Idx][4] = p_Y;
        textState[p_Idx][5] = textState[p_Idx][3];
        textState[p_Idx][6] = textState[p_Idx][4];
        textState[p_Idx][7] = 0;

        int len = textState[p_Idx][0];
        int x = p_X;
        int y = p_Y;
        int right = p_X + width;
        int bottom = p_Y + height;
        int lineLen = 0;
        Stack stack = new Stack();

        // lineLen counts chars for the whole current page, not for a single line.
        for (int l_i = 0; l_i < len; l_i++)
        {
            char chr = p_Str.charAt(l_i);

            lineLen++;
            int l_w = font.charWidth(chr);

            // A char fits if its width ends inside the right edge and it is not '^'. '_' advances
            // metrics[6]. A punctuation mark at the start of a line takes no width, as drawTextBox
            // also skips it.
            if (x <= right - l_w && !isBreakMarker(chr))
            {
                if (isSpacer(chr))
                {
                    x += metrics[6];
                }
                else if (x != p_X || !isPunctuation(chr))
                {
                    x += l_w;
                }
            }
            else if (isPunctuation(chr))
            {
                // Punctuation that does not fit hangs past the right edge instead of wrapping.
                x += l_w;
            }
            else if (y + (metrics[7] << 1) > bottom)
            {
                // 本页已满, 开始新的一页
                if (!isBreakMarker(chr))
                {
                    // The char that did not fit is counted again as the first char of the next
                    // page. A '^' that ends a page is consumed by that page.
                    l_i--;
                    lineLen--;
                }

                // A new line needs two line heights of room. Example: height 40 and line advance
                // 12 give lines at 0, 12, 24, then a new page.
                stack.push(new Integer(lineLen));

                x = p_X;
                y = p_Y;
                lineLen = 0;
            }
            else
            {
                // Wraps to a new line. The wrapping char is placed at its start unless it is '^'.
                y += metrics[7];
                x = p_X;

                if (isSpacer(chr))
                {
                    x += metrics[6];
                }
                else if (!isBreakMarker(chr))
                {
                    x += l_w;
                }
            }

        }

        // The last page, possibly with length 0, is always pushed.
        stack.push(new Integer(lineLen));
        textPageLengths[p_Idx] = new int[stack.size()];

        // Popping fills the array from the end, so pages keep their text order.
        for (int l_i = textPageLengths[p_Idx].length - 1; l_i >= 0; l_i--)
        {
            textPageLengths[p_Idx][l_i] = ((Integer) stack.pop()).intValue();
        }

        pageComplete = false;
    }

    /**
     * The ASCII marks . ? , ! plus five non-ASCII code points written as numbers. These never
     * start a line and may hang past the right edge.
     */
    private static boolean isPunctuation(char p_Char)
    {
        return p_Char == '.' || p_Char == 65311 || p_Char == '?' || p_Char == ',' || p_Char == 12290
                || p_Char == '!' || p_Char == 65281 || p_Char == 65292 || p_Char == 12289;
    }

    /**
     * 检查是换行符
     */
    private static boolean isBreakMarker(char p_Char)
    {
        return p_Char == '^';
    }

    /**
     * 检查是分隔符
     */
    private static boolean isSpacer(char p_Char)
    {
        return p_Char == '_';
    }

    /**
     * 绘制文本框当前页; p_Scroll 为 true 时每次多显示一个字
     */
    public static int drawTextBox(int p_Idx, int p_Color, boolean p_Scroll)
    {
        int x = textBoxBounds[p_Idx << 2];
        int y = textBoxBounds[(p_Idx << 2) + 1];
        int boxW = textBoxBounds[(p_Idx << 2) + 2];
        int boxH = textBoxBounds[(p_Idx << 2) + 3];

        StringBuffer chars = p_Idx == 0 ? firstText : secondText;
        BattleCanvas.graphics.setFont(font);
        BattleCanvas.graphics.setColor(p_Color);

        // A fully shown page is drawn whole, even if scrolling was requested.
        if (pageComplete)
        {
            p_Scroll = false;
        }

        // The whole page is redrawn from its origin every call, so the pen is reset first.
        textState[p_Idx][5] = textState[p_Idx][3];
        textState[p_Idx][6] = textState[p_Idx][4];

        int l_mostLetters;

        // Without scrolling the limit is the end of the text. The bottom-of-box break below stops
        // at the page end.
        if (!p_Scroll)
        {
            l_mostLetters = textState[p_Idx][0];
        }
        else if (pageComplete)
        {
            l_mostLetters = textState[p_Idx][1] + textState[p_Idx][2];
        }
        else
        {
            // Reveals one more char than the last call, capped at the text length. Example: a page
            // at 40 draws 41, 42, 43 chars in turn, one per call.
            l_mostLetters = Math.min(textState[p_Idx][1] + textState[p_Idx][2] + 1,
                    textState[p_Idx][0]);
        }

        // Recounted during the loop, so it ends as the number of chars handled this call.
        textState[p_Idx][2] = 0;

        for (int l_i = textState[p_Idx][1]; l_i < l_mostLetters; l_i++)
        {
            char l_Char = chars.charAt(l_i);
            textState[p_Idx][2]++;
            textState[p_Idx][8] = font.charWidth(l_Char);

            // Same fit test as initTextBox, using the width cached in slot 8.
            if (textState[p_Idx][5] <= x + boxW - textState[p_Idx][8] && !isBreakMarker(l_Char))
            {
                if (!isSpacer(l_Char))
                {
                    // A punctuation mark at the line start is neither drawn nor advanced.
                    if (!(textState[p_Idx][5] == textState[p_Idx][3] && isPunctuation(l_Char)))
                    {
                        // Chars whose cell lies wholly outside the metrics[4] by metrics[5] area
                        // are skipped but still advance the pen.
                        if (rectsOverlap(textState[p_Idx][5], textState[p_Idx][6],
                                textState[p_Idx][8], (metrics[7]), 0, 0,
                                (metrics[4]), (metrics[5])))
                        {
                            BattleCanvas.graphics.drawChar(l_Char, textState[p_Idx][5], textState[p_Idx][6], 1 << 4 | 1 << 2);
                        }

                        textState[p_Idx][5] += textState[p_Idx][8];
                    }
                }
                else
                {
                    textState[p_Idx][5] += metrics[6];
                }
            }
            else if (!isPunctuation(l_Char))    // 超出右边或换行符
            {
                // No room for another line: the page is complete. The char that did not fit is not
                // counted, so the next page starts with it.
                if (textState[p_Idx][6] + (metrics[7] << 1) > y + boxH)    // 超出底部
                {
                    pageComplete = true;

                    if (!isBreakMarker(l_Char))
                    {
                        // Matches the l_i-- in initTextBox. A '^' stays counted on this page.
                        textState[p_Idx][2]--;
                    }
                    break;
                }

                textState[p_Idx][5] = textState[p_Idx][3];
                textState[p_Idx][6] += metrics[7];

                if (isSpacer(l_Char))
                {
                    textState[p_Idx][5] += metrics[6];
                }
                else if (!isBreakMarker(l_Char))
                {
                    if (rectsOverlap(textState[p_Idx][5], textState[p_Idx][6],
                            textState[p_Idx][8], (metrics[7]), 0, 0,
                            (metrics[4]), (metrics[5])))
                    {
                        BattleCanvas.graphics.drawChar(l_Char, textState[p_Idx][5], textState[p_Idx][6], 1 << 4 | 1 << 2);
                    }

                    textState[p_Idx][5] += textState[p_Idx][8];
                }
            }
            else
            {
                // Punctuation past the right edge hangs without wrapping.
                textState[p_Idx][5] += textState[p_Idx][8];
            }

            // 全文最后一个字
            if (l_i == textState[p_Idx][0] - 1)
            {
                // Reaching the last char of the whole text also completes the page.
                pageComplete = true;
            }
        }

        // 返回本页已处理的字符数
        return textState[p_Idx][2];
    }

    /**
     * Draws white text wrapped inside the box, with a 2-pixel inset on the left and top and 4
     * pixels on the right. There is no paging, so lines below the clip are cut off.
     */
    public static void drawWrappedText(Graphics g, String p_String, int p_X, int p_Y,
            int p_Width, int p_Height)
    {
        int l_Len = p_String.length();

        g.setFont(font);

        int l_StartX = p_X + 2;
        int l_drwX = l_StartX;
        int l_drwY = p_Y + 2;
        g.setColor(0xFFFFFF);

        // The clip top comes from metrics[7] + 25, not from p_Y.
        g.setClip(p_X, metrics[7] + 25,
                p_Width, p_Height);

        for (int l_i = 0; l_i < l_Len; l_i++)
        {
            char l_Char = p_String.charAt(l_i);
            int l_w = font.charWidth(l_Char);

            // Same fit, punctuation and '_' rules as the text box.
            if (l_drwX <= p_X + p_Width - 4 - l_w && !isBreakMarker(l_Char))
            {
                if (!isSpacer(l_Char))
                {
                    if (l_drwX != l_StartX || !isPunctuation(l_Char))
                    {
                        g.drawChar(l_Char, l_drwX, l_drwY, 1 << 4 | 1 << 2);
                        l_drwX += l_w;
                    }
                }
                else
                {
                    l_drwX += metrics[6];
                }
            }
            else if (isPunctuation(l_Char))
            {
                l_drwX += l_w;
            }
            else
            {
                l_drwX = l_StartX;
                l_drwY += metrics[7];

                g.setColor(0xFFFFFF);

                if (isSpacer(l_Char))
                {
                    l_drwX += metrics[6];
                }
                else if (!isBreakMarker(l_Char))
                {
                    g.drawChar(l_Char, l_drwX, l_drwY, 1 << 4 | 1 << 2);
                    l_drwX += l_w;
                }
            }
        }

        // Sets the flag when the last line drawn starts above y = 30. The flag is never cleared
        // here.
        if (l_drwY < 30)
        {
            overflowed = true;
        }

        g.setClip(0, 0, metrics[4], metrics[5]);
    }

    /**
     * Starts the bar transition.
     * p_Direction = 0..3 selects where the bars start and how they spread
     * fadeOut = bars start at full width and shrink, otherwise they grow
     */
    public static final void startWave(int p_Direction, boolean fadeOut, int p_LineW, int p_ScaleIsLineW)
    {
        animating = true;
        waveTick = 0;
        waveStep = 2;
        waveColor = 0;

        // Directions 0 and 1 use 30 bars in one set, spaced 8 apart, from the left edge rightwards
        // or from the right edge leftwards. Direction 2 uses two sets of 15 moving in from both
        // edges. Direction 3 uses two sets of 15 moving outward from metrics[8].
        switch (p_Direction)
        {
            case 0:
                waveAmplitudes = new byte[30];
                waveStartX = 4;
                // A waveEndX of -1 selects single-set drawing in updateWave.
                waveEndX = -1;
                waveSpacing = waveMax;
                break;
            case 1:
                waveAmplitudes = new byte[30];
                waveStartX = metrics[4] - 4;
                waveEndX = -1;
                waveSpacing = -waveMax;
                break;
            case 2:
                waveAmplitudes = new byte[15];
                waveStartX = 4;
                waveEndX = metrics[4] - 4;
                waveSpacing = -waveMax;
                break;
            case 3:
                waveAmplitudes = new byte[15];
                waveStartX = metrics[8] - 4;
                waveEndX = metrics[8] + 4;
                waveSpacing = waveMax;
                break;
            default:
                break;
        }

        // Fading out starts every bar at full width and shrinks it by 2. Fading in starts at 0 and
        // grows it by 2.
        if (fadeOut)
        {
            for (int l_i = 0; l_i < waveAmplitudes.length; l_i++)
            {
                waveAmplitudes[l_i] = (byte) waveMax;
            }

            waveDelta = -2;
        }
        else
        {
            for (int l_i = 0; l_i < waveAmplitudes.length; l_i++)
            {
                waveAmplitudes[l_i] = 0;
            }

            waveDelta = 2;
        }
    }

    /**
     * Each call widens or narrows the bars up to index waveTick, then draws them all full height
     * in color 0 (black).
     */
    public static final void updateWave()
    {
        if (!animating)
        {
            return;
        }
        if (!isWaveDone())
        {
            // waveTick grows by 2 per call, so bar i first changes on call ceil(i/2) and needs 4
            // calls to go between 0 and 8. Example: with 30 bars the last bar starts on call 15
            // and finishes on call 18, and call 19 finds the wave done.
            for (int l_i = waveTick; l_i >= 0; l_i--)
            {
                if (l_i <= waveAmplitudes.length - 1)
                {
                    waveAmplitudes[l_i] = (byte) Math.max(0,
                            Math
                                    .min(waveMax, waveAmplitudes[l_i] + waveDelta));
                }
            }

            for (int l_i = 0; l_i < waveAmplitudes.length; l_i++)
            {
                // Two-set mode: the first set steps by -waveSpacing from waveStartX and the second
                // by +waveSpacing from waveEndX. Each bar is centered on its x.
                if (waveEndX > 0)
                {
                    fillRect(waveStartX - waveSpacing * l_i - (waveAmplitudes[l_i] >> 1), 0,
                            waveAmplitudes[l_i], (metrics[5]), waveColor);
                    fillRect(waveEndX + waveSpacing * l_i - (waveAmplitudes[l_i] >> 1), 0,
                            waveAmplitudes[l_i], (metrics[5]), waveColor);
                }
                else
                {
                    fillRect(waveStartX + waveSpacing * l_i - (waveAmplitudes[l_i] >> 1), 0,
                            waveAmplitudes[l_i], (metrics[5]), waveColor);
                }
            }

            // fillRect leaves the clip on the last bar, so the full clip is restored here.
            waveTick += waveStep;
            BattleCanvas.graphics.setClip(0, 0, metrics[4], metrics[5]);
        }
    }

    /**
     * Done when the wave is not running, or when the last bar has reached 0 (fade out) or waveMax
     * (fade in).
     */
    public static final boolean isWaveDone()
    {
        if (animating)
        {
            return waveDelta < 0 && waveAmplitudes[waveAmplitudes.length - 1] <= 0
                    ||
                    (waveDelta > 0 && waveAmplitudes[waveAmplitudes.length - 1] >= waveMax);
        }

        return true;
    }

    /**
     * After this, updateWave is a no-op and isWaveDone returns true.
     */
    public static final void stopWave()
    {
        animating = false;
        waveAmplitudes = null;
    }

    /**
     * Drops every loaded image and clears its flag, so the next drawSprite or drawImageTransformed
     * loads it again.
     */
    public static void releaseImages()
    {
        if (images == null)
        {
            return;
        }

        for (int l_i = 0; l_i < imageCount; l_i++)
        {
            if (images[l_i] != null)
            {
                images[l_i] = null;
                imageLoaded[l_i] = false;
            }
        }

        // Only a hint to the VM to reclaim the dropped images.
        System.gc();
    }

    /**
     * Nulls each record but keeps the array, so loadRecord can refill the slots.
     */
    public static void releaseRecords()
    {
        if (records == null)
        {
            return;
        }

        for (int l_i = 0; l_i < records.length; l_i++)
        {
            if (records != null)
            {
                records[l_i] = null;
            }
        }

        System.gc();
    }

    /**
     * Reads a big-endian int length and then exactly that many bytes. resourceBytes must already
     * have a slot at p_Index. On failure the slot keeps its old value.
     */
    static void loadResourceBytes(String p_FileName, int p_Index)
    {
        try
        {
            input = openResource(("/res/date/") + p_FileName);
            int l_Len = input.readInt();
            resourceBytes[p_Index] = new byte[l_Len];
            input.readFully(resourceBytes[p_Index]);
            input.close();
            input = null;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * 从打包数据中取出一张图: 6字节头, 之后是调色板表, 再之后是PNG数据
     */
    static Image extractImage(byte[] p_ResBytes, int p_Index)
    {
        // Header: entry count, entry size in bytes, and a target offset inside the PNG data, each
        // a big-endian unsigned short.
        int l_i = readUnsignedShortBE(p_ResBytes, 0);
        int l_j = readUnsignedShortBE(p_ResBytes, 2);
        int l_k = readUnsignedShortBE(p_ResBytes, 4);

        // Total size of the entry table. The PNG data starts right after it, at 6 + count*size.
        int l_Len = l_j * l_i;

        // Copies entry p_Index over the PNG bytes at the target offset before decoding. Example:
        // count 6, size 48, offset 41, index 2 copies bytes 102..149 to 335..382. The buffer is
        // changed in place, so the last entry chosen stays in it.
        System.arraycopy(p_ResBytes, 6 + p_Index * l_j, p_ResBytes, 6 + (l_Len) + l_k, l_j);

        // Decodes everything from the PNG start to the end of the buffer.
        return Image.createImage(p_ResBytes, 6 + (l_Len), p_ResBytes.length - (6 + (l_Len)));
    }

    /**
     * Masks both bytes so the result is 0..65535.
     */
    private static int readUnsignedShortBE(byte[] p_ResBytes, int p_Index)
    {
        return ((p_ResBytes[p_Index++] & 0xff) << 8) + (p_ResBytes[p_Index] & 0xff);
    }

    /**
     * Makes new, empty slot arrays. Images are loaded lazily, one index at a time.
     */
    public static void allocateImages()
    {
        imageCount = 84;

        images = new Image[imageCount];
        imageLoaded = new boolean[imageCount];
    }

    /**
     * Loads /res/date/<index>.png. On failure the slot stays null and its flag stays false.
     */
    public static void loadImage(int p_Index)
    {
        try
        {
            images[p_Index] = Image.createImage("/res/date/" + p_Index + ".png");
            imageLoaded[p_Index] = true;
        }
        catch (Exception ex)
        {
            System.out.println("Error! === LoadImage" + p_Index);
        }
    }

    /**
     * Makes an empty table of 19 record slots, filled by loadRecord.
     */
    public static void allocateRecords()
    {
        recordCount = 19;

        records = new MapData[recordCount];
    }

    /**
     * Parses /res/date/<index>.dat into a new MapData. If loading throws, the slot may keep a
     * partly loaded record.
     */
    public static void loadRecord(int p_Index)
    {
        try
        {
            input = openResource("/res/date/" + p_Index + ".dat");
            records[p_Index] = new MapData();
            records[p_Index].load(input);
            input.close();
            input = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static boolean isOdd(int p_Value)
    {
        return (p_Value & 1) != 0;
    }

    /**
     * Draws part of an image.
     *
     * p_X, p_Y = anchor position
     * p_OffX, p_OffY = offset from the anchor (mirrored when p_IsFlipped)
     * p_SrcX, p_SrcY, p_SrcW, p_SrcH = source area in the image
     * p_Transform = 4, 8, 16 select the rotation; an odd value mirrors
     * imageIndex = index in image array
     * p_IsFlipped = flip horizontally
     */
    public static void drawSprite(int p_X, int p_Y,
            int p_OffX, int p_OffY,
            int p_SrcX, int p_SrcY, int p_SrcW, int p_SrcH,
            int p_Transform, int imageIndex, boolean p_IsFlipped)
    {
        // A missing image is requested and this call draws nothing, so the sprite first appears on
        // a later call. A failed load leaves the flag false, so the load is retried on each call.
        if (images[imageIndex] == null)
        {
            if (!imageLoaded[imageIndex])
            {
                loadImage(imageIndex);
            }

            return;
        }
        imageLoaded[imageIndex] = true;

        int l_Manipulation = 0;

        boolean l_Odd = isOdd(p_Transform);
        // Bits are tested in order 4, 8, 16, and the first one set decides the rotation: 4 gives
        // 270, 8 gives 180, 16 gives 90. An odd value swaps 90 and 270, and the low bit also
        // mirrors.
        int l_Rotation = (p_Transform & 4) != 0 ? (l_Odd ? 90 : 270)
                : (p_Transform & 8) != 0 ? 180
                : (p_Transform & 0x10) != 0 ? (l_Odd ? 270 : 90) : 0;
        boolean l_MirrorH = isOdd(p_Transform);

        int l_SpriteX = p_SrcX;
        int l_SpriteY = p_SrcY;
        int l_SpriteW = p_SrcW;
        int l_SpriteH = p_SrcH;

        int l_ImageWidth = images[imageIndex].getWidth();
        int l_ImageHeight = images[imageIndex].getHeight();

        if (p_IsFlipped)
        {
            l_MirrorH = !l_MirrorH;
        }
        // DirectGraphics rotates the whole image, so the source rectangle is mapped into the
        // rotated image's coordinates.
        if (l_Rotation != 0)
        {
            switch (l_Rotation)
            {
                // For a 90-degree rotation x comes from srcY, y is measured back from the original
                // right edge, width and height swap, and the width used for mirroring becomes the
                // image height.
                case 90:
                    l_SpriteY = l_ImageWidth - (p_SrcX + p_SrcW);
                    l_SpriteX = p_SrcY;
                    l_SpriteW = p_SrcH;
                    l_SpriteH = p_SrcW;
                    l_ImageWidth = l_ImageHeight;
                    l_Manipulation = 90;
                    break;
                case 180:
                    l_SpriteX = l_ImageWidth - (p_SrcX + p_SrcW);
                    l_SpriteY = l_ImageHeight - (p_SrcY + p_SrcH);
                    l_Manipulation = 180;
                    break;
                case 270:
                    l_SpriteX = l_ImageHeight - (p_SrcY + p_SrcH);
                    l_SpriteY = p_SrcX;
                    l_SpriteW = p_SrcH;
                    l_SpriteH = p_SrcW;
                    l_ImageWidth = l_ImageHeight;
                    l_Manipulation = 270;
                    break;
                default:
                    break;
            }

            p_SrcX = l_SpriteX;
            p_SrcY = l_SpriteY;
            p_SrcW = l_SpriteW;
            p_SrcH = l_SpriteH;
        }

        // Mirroring adds the 0x2000 flip flag and measures the source x from the right edge of the
        // image as it is after rotation.
        if (l_MirrorH)
        {
            l_Manipulation |= 0x2000;
            p_SrcX = l_ImageWidth - (p_SrcX + p_SrcW);
        }
        int l_FinalX;
        // A flipped sprite is placed to the left of p_X. Example: p_X 100, offset 10, width 20
        // puts it at 110 unflipped and at 70 flipped, covering 70..90.
        if (p_IsFlipped)
        {
            l_FinalX = p_X - (p_OffX + p_SrcW);
        }
        else
        {
            l_FinalX = p_X + p_OffX;
        }
        int l_FinalY = p_Y + p_OffY;

        BattleCanvas.graphics.setClip(0, 0, metrics[4], metrics[5]);

        // Sprites wholly outside the clip area are skipped before any drawing.
        if (!rectsOverlap(0, 0, metrics[4], metrics[5],
                l_FinalX, l_FinalY, p_SrcW, p_SrcH))
        {
            return;
        }
        // Clipping to the sprite rectangle limits drawing to the chosen source area of the shifted
        // full image.
        BattleCanvas.graphics.clipRect(l_FinalX, l_FinalY, p_SrcW, p_SrcH);
        // The plain Graphics path is taken when no rotation or flip applies. Otherwise
        // DirectGraphics applies the manipulation.
        if (l_Manipulation == 0)
        {
            BattleCanvas.graphics.drawImage(images[imageIndex], l_FinalX - p_SrcX, l_FinalY - p_SrcY, 1 << 4 | 1 << 2);
        }
        else
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(BattleCanvas.graphics);
            dg.drawImage(images[imageIndex], l_FinalX - p_SrcX, l_FinalY - p_SrcY, 1 << 4 | 1 << 2, l_Manipulation);
        }

        // unset clip
        BattleCanvas.graphics.setClip(0, 0, metrics[4], metrics[5]);
    }
}
