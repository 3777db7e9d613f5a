/*
 * Runs the splash and loading screens before the battle starts. The constructor fills
 * GameUtil.metrics with screen measurements, places background stars, shows the canvas and starts
 * a thread whose run loop repaints at most about every 83 ms. paint reads the key bits kept by
 * keyPressed and keyReleased, then steps a scene counter through two timed image screens, a
 * one-paint setup, an animated progress screen, a loading message and the hand-off to
 * BattleCanvas, which also ends the loop. hideNotify freezes the sequence behind a pause screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private Image[] spriteImages;
    private int imgWidth;
    private int imgHeight;
    private int imgX;
    private int sweepMaxX;
    private int[] starX;
    private int[] starY;
    /**
     * Position of the sweep lines inside the image, advanced by 7 per paint up to sweepMaxX.
     */
    private int sweepX = 0;
    private int timer;
    private boolean running;
    private int progressTicks;
    /**
     * Key bits that went down since the previous paint, computed at the top of paint.
     */
    private int justPressed;
    /**
     * Distance of the progress bar's top from the bottom of the screen.
     */
    private int barBottomOffset;
    /**
     * Scene counter stepped by paint: 0 and 1 timed images, 2 setup, 3 progress bar, 4 loading
     * text, 5 start of the battle, above 5 nothing.
     */
    private int scene;
    private boolean paused = false;

    public GameCanvas() {
        progressTicks = 0;
        barBottomOffset = 15;
        spriteImages = new Image[4];
        timer = 0;
        running = true;
        starX = new int[16];
        starY = new int[16];
        this.setFullScreenMode(true);
        // initConstants must run before the star loops, which read the width and height it stores
        // in metrics.
        initConstants();
        timer = 9;
        loadImage(0);
        scene = 0;
        GameUtil.random = new Random(System.currentTimeMillis());
        int i;
        // The first 12 stars fall anywhere across the width in the top third of the screen.
        for (i = 0; i < 12; ++i) {
            starX[i] = GameUtil.nextRandom(GameUtil.metrics[4]);
            starY[i] = GameUtil.nextRandom(GameUtil.metrics[5] / 3);
        }

        i = 12;
        while (i < 16) {
            starX[i] = GameUtil.nextRandom(GameUtil.metrics[4]);
            starY[i] = GameUtil.nextRandom((GameUtil.metrics[5] << 1) / 3);
            // The last four must lie between half and two thirds of the height; a y above half
            // decrements i so the same slot is drawn again.
            if (starY[i] < GameUtil.metrics[11]) {
                --i;
            }
            i++;
        }

        // Needs GMIDlet.instance, which the MIDlet constructor sets before creating this canvas.
        Display disp = Display.getDisplay(GMIDlet.instance);
        disp.setCurrent(this);
        new Thread(this).start();
    }

    private void loadImage(int index) {
        try {
            // A missing image leaves the slot null and the exception is dropped.
            spriteImages[index] = Image.createImage("/res/sp" + index + ".png");
        } catch (Exception ignored) {
        }
    }

    private void releaseImages() {
        for (int i = 0; i < 4; ++i) {
            Image img = spriteImages[i];
            if (img != null) {
                spriteImages[i] = null;
            }
        }
    }

    private static void drawStar(Graphics g, int cx, int cy, int size) {
        // Size 1 is a single pixel; size 2 is a plus sign with 2 px arms around a small box; other
        // sizes draw nothing.
        if (size == 1) {
            g.drawLine(cx, cy, cx, cy);
            return;
        }

        if (size == 2) {
            g.drawLine(cx - size, cy, cx + size, cy);
            g.drawLine(cx, cy - size, cx, cy + size);
            g.drawRect(cx - 1, cy - 1, size, size);
        }
    }

    protected final void keyPressed(int keyCode) {
        int mask = 0;
        // Only codes under 35 in absolute value map to bits: 6 to bit 16, 7 to bit 17, 11 to bit
        // 19; other keys add nothing, and bits from keys held together accumulate.
        int code = Math.abs(keyCode);
        if (code < 35) {
            switch (code) {
                case 6:
                    mask = 65536;
                    break;
                case 7:
                    mask = 131072;
                    break;
                case 11:
                    mask = 524288;
                    break;
                default:
                    break;
            }
        }

        GameUtil.metrics[0] |= mask;
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears every bit, not only the released key's.
        GameUtil.metrics[0] = 0;
    }

    protected final void hideNotify() {
        // paint then shows the pause screen until bit 17 is newly pressed.
        paused = true;
    }

    protected final void showNotify() {}

    protected final void paint(Graphics g) {
        GameCanvas gc = this;
        // A bit counts as just pressed when set now and clear at the last paint: previous 0 and
        // current 131072 give 131072, and the next paint with the key still held gives 0.
        justPressed = (GameUtil.metrics[1] ^ GameUtil.metrics[0]) & GameUtil.metrics[0];
        GameUtil.metrics[1] = GameUtil.metrics[0];
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
            // Anchors 17 and 40 are the MIDP HCENTER|TOP and RIGHT|BOTTOM values, placing the
            // texts at mid-screen and in the bottom-right corner.
            GameUtil.drawStringAt(g, "游戏暂停", GameUtil.metrics[8], GameUtil.metrics[11], 17, 16777215);
            GameUtil.drawStringAt(g, "返回", GameUtil.metrics[4] - 2, GameUtil.metrics[5] - 2, 40, 16777215);
            if ((justPressed & 131072) != 0) {
                paused = false;
            }
            return;
        }

        switch (scene) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
                g.drawImage(spriteImages[0], GameUtil.metrics[8], GameUtil.metrics[11], 3);
                // timer starts at 9, so each timed scene lasts nine paints, at least about 0.75 s
                // at the run loop's 83 ms pace.
                timer = Math.max(0, timer - 1);
                if (timer == 0) {
                    releaseImages();
                    loadImage(1);
                    loadImage(2);
                    timer = 9;
                    scene = 1;
                }
                return;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
                g.drawImage(spriteImages[1], GameUtil.metrics[8], GameUtil.metrics[11] - 60, 17);
                g.drawImage(spriteImages[2], GameUtil.metrics[8], GameUtil.metrics[11] + 10, 17);
                timer = Math.max(0, timer - 1);
                if (timer == 0) {
                    releaseImages();
                    scene = 2;
                }
                return;
            case 2:
                loadImage(3);
                // imgHeight is half the image: it is drawn twice through a clip of that height,
                // first its upper half and then, shifted up, its lower half.
                imgWidth = spriteImages[3].getWidth();
                imgHeight = spriteImages[3].getHeight() / 2;
                imgX = (GameUtil.metrics[4] - imgWidth) / 2;
                // Keeps the sweep lines, drawn up to 2 px right of sweepX, inside the clip.
                sweepMaxX = imgWidth - 4;
                // This scene consumes one paint without drawing.
                timer = 9;
                ++scene;
                progressTicks = 0;
                return;
            case 3:
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
                g.setColor(0xFF00);
                g.setFont(GameUtil.font);
                g.drawString("数据载入中", GameUtil.metrics[8] - (GameUtil.metrics[6] << 1),
                        GameUtil.metrics[5] - 20, 20);
                // The loading text is drawn on one paint; the next paint switches to BattleCanvas.
                ++scene;
                return;
            case 5:
                ++scene;
                releaseImages();
                spriteImages = null;
                starX = null;
                starY = null;
                // Clearing running ends the run loop after this paint.
                running = false;
                new BattleCanvas();
                return;
            default:
                return;
        }

        g.setColor(0);
        g.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);

        // Each y below half the height paints two rows starting at mid-screen, so the gradient
        // fills down past the bottom edge, with blue rising five times faster than red and green
        // and capped at 255.
        for (int y = 0; y < GameUtil.metrics[11]; ++y) {
            g.setColor(y, y, Math.min(255, y * 5));
            g.drawLine(0, (y << 1) + GameUtil.metrics[11], GameUtil.metrics[4],
                    (y << 1) + GameUtil.metrics[11]);
            g.drawLine(0, (y << 1) + GameUtil.metrics[11] + 1, GameUtil.metrics[4],
                    (y << 1) + GameUtil.metrics[11] + 1);
        }

        g.setClip(gc.imgX, GameUtil.metrics[5] / 3, gc.imgWidth, gc.imgHeight);
        g.drawImage(gc.spriteImages[3], gc.imgX, GameUtil.metrics[5] / 3, 0);

        // Lines at offsets -2 to +2 around sweepX, dimming by 20 in red and green and by 30 in
        // blue per step outward.
        for (int i = 0; i < 3; ++i) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            g.drawLine(gc.sweepX + i + gc.imgX, GameUtil.metrics[5] / 3,
                    gc.sweepX + i + gc.imgX,
                    GameUtil.metrics[5] / 3 + gc.imgHeight - 5);
            g.drawLine(gc.sweepX - i + gc.imgX, GameUtil.metrics[5] / 3,
                    gc.sweepX - i + gc.imgX,
                    GameUtil.metrics[5] / 3 + gc.imgHeight - 5);
        }

        // Shifted up by imgHeight, this second draw puts the lower half of the image in the same
        // clip, over the upper half and the sweep lines.
        g.drawImage(gc.spriteImages[3], gc.imgX,
                GameUtil.metrics[5] / 3 - gc.imgHeight, 0);
        g.setClip(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
        gc.sweepX = Math.min(gc.sweepX + 7, gc.sweepMaxX);
        g.setColor(0xFFFFFF);

        int idx;
        for (idx = 0; idx < 16; ++idx) {
            drawStar(g, gc.starX[idx], gc.starY[idx], 1);
        }

        // One random star per paint is drawn at size 2.
        idx = GameUtil.nextRandom(16);
        drawStar(g, gc.starX[idx], gc.starY[idx], 2);
        g.setColor(0xE4DC04);
        // The bar frame is 101 px wide and centred; ticks are 2 px wide every 3 px starting 2 px
        // in, so the 33rd tick covers 98 to 99 and fits inside.
        g.drawRoundRect((GameUtil.metrics[4] - 101) / 2,
                GameUtil.metrics[5] - gc.barBottomOffset, 101, 6, 2, 2);

        for (idx = 0; idx < gc.progressTicks; ++idx) {
            g.setColor(250 - (idx * 7), 150 + (idx * 3), idx * 3);
            g.fillRect((GameUtil.metrics[4] - 101) / 2 + (idx * 3) + 2,
                    GameUtil.metrics[5] - gc.barBottomOffset + 2, 2, 3);
        }

        g.setClip(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
        // progressTicks climbs by one per paint from 0; the paint that sees 33 draws all 33 ticks
        // and moves to scene 4, so this screen lasts 34 paints.
        if (progressTicks > 32) {
            progressTicks = 0;
            ++scene;
            timer = 0;
        } else {
            ++progressTicks;
        }
    }

    public final void run() {
        while (running) {
            Thread.yield();
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            long frameTime;
            do {
                Thread.yield();
            } while ((frameTime = System.currentTimeMillis() - start) < 83L && frameTime >= 0L);
        }
    }

    private static void initConstants() {
        GameUtil.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameUtil.random = new Random(System.currentTimeMillis());

        for (int i = 0; i < 14; ++i) {
            GameUtil.metrics[i] = 0;
        }

        // Screen and map-view sizes come from tables indexed by GMIDlet.deviceIndex.
        GameUtil.metrics[4] = GameUtil.SCREEN_SIZE[GMIDlet.deviceIndex][0];
        GameUtil.metrics[5] = GameUtil.SCREEN_SIZE[GMIDlet.deviceIndex][1];
        StateHolder.mapViewWidth = GameUtil.MAP_VIEW_SIZES[GMIDlet.deviceIndex][0];
        StateHolder.mapViewHeight = GameUtil.MAP_VIEW_SIZES[GMIDlet.deviceIndex][1];
        // metrics layout: 0 current key bits, 1 key bits at the last paint, 4 and 5 screen width
        // and height, 6 width of one character, 7 font height, 8 to 10 width halves and thirds, 11
        // to 13 height halves and thirds.
        GameUtil.metrics[6] = GameUtil.font.charWidth(GameUtil.terrainTypes[0]);
        GameUtil.metrics[7] = GameUtil.font.getHeight();
        GameUtil.metrics[8] = GameUtil.metrics[4] / 2;
        GameUtil.metrics[9] = GameUtil.metrics[4] / 3;
        GameUtil.metrics[10] = (GameUtil.metrics[4] << 1) / 3;
        GameUtil.metrics[11] = GameUtil.metrics[5] / 2;
        GameUtil.metrics[12] = GameUtil.metrics[5] / 3;
        GameUtil.metrics[13] = (GameUtil.metrics[5] << 1) / 3;
    }
}
