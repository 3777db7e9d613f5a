/**
 * Plays a frame animation out of a shared MapData record: init fetches or loads the record,
 * setSequence picks a sequence, and setFrame copies the current frame's three rectangle layers
 * into drawData, clipData and sliceData and derives the draw box. Each call to draw renders the
 * frame's sprite blocks and then advances the sequence timer, so drawing and animation timing are
 * one step. When a sequence runs out, finished is set and the last frame holds until loopSequence
 * restarts it. setMove and applyMove add a separate horizontal motion on posX.
 */
public class AnimatedObject
{
    int frameId;
    int seqId;
    int posX;
    int posY;
    int loopCount;
    boolean flipped;
    boolean finished;
    boolean mirrored;
    boolean visible;
    int drawX;
    int drawY;
    int drawW;
    int drawH;
    /**
     * Movement code read by applyMove: 3 moves posX left by speed, 4 moves it right, and any other
     * value leaves it still.
     */
    int direction;
    /**
     * Section passed by redraw and by TroopSprite.drawOnMap; it only picks a sheet when draw runs
     * with usePalette true.
     */
    int paletteSlot;
    int anchorX;
    int anchorY;
    private int mapIndex;
    private boolean stopped; // sequence stopped flag // 是否停止播放
    private boolean loop; // loop flag
    private MapData sequences; // 动画数据
    private int frameIndex; // 当前在某个动画中的序号
    private int frameCount; // 当前动画帧总数
    /**
     * frameTimer counts draws of the current frame from 1, and draw advances once it reaches
     * frameDuration, so a duration of 2 shows each frame for two draws.
     */
    private byte frameDuration; // 当前帧显示时长
    private byte frameTimer; // 当前帧已显示次数
    private int speed; // speed value
    private short drawCount;
    private short clipCount;
    private short sliceCount;
    /**
     * These arrays hold four shorts per rectangle for the current frame; each matching count is
     * the array length divided by 4.
     */
    private short[] drawData;
    private short[] clipData;
    private int clipValue;
    private short[] sliceData;
    private int sliceValue;
    /**
     * Added to speed after each applyMove; setMove resets it to 0.
     */
    private int moveAccel;

    public AnimatedObject() {
        sequences = null; // 动画数据
        finished = false;
        stopped = false; // sequence stopped flag // 是否停止播放
        loop = true; // loop flag
        mirrored = false;
        visible = true;
    }

    final void setMove(int type, int initialSpeed, int extra)
    {
        direction = type;
        speed = initialSpeed;
        moveAccel = 0;
    }

    final void applyMove()
    {
        switch (direction)
        {
          case 3:
            posX -= speed;
            break;
          case 4:
            posX += speed;
            break;
        }

        // Acceleration is applied after the move, so the new speed takes effect on the next call.
        speed += moveAccel;
    }

    public AnimatedObject(int res_id, int ani_id) {
        this();
        init(res_id, ani_id);
    }

    final void init(int res_id, int ani_id)
    {
        // Negative ids return without touching any state.
        if ((res_id < 0) || (ani_id < 0))
            return;

        mapIndex = res_id;
        // Records are cached in GameUtil.records, so every object using the same res_id reads the
        // same MapData.
        if (GameUtil.records[mapIndex] == null)
            GameUtil.loadRecord(mapIndex);
        sequences = GameUtil.records[mapIndex];
        setSequence(ani_id);
    }

    final void setSequence(int ani_id)
    {
        finished = false;
        // A negative ani_id clears the animation: frameId -1 makes draw return at once, and the
        // layer data is dropped.
        if (ani_id < 0)
        {
            seqId = -1;
            frameCount = 0;
            frameIndex = -1;
            frameId = -1;
            releaseFrameData();
            frameDuration = frameTimer = 1;
            return;
        }

        seqId = ani_id;
        // Precondition: ani_id must be below the record's sequence count, since sequences[seqId]
        // is indexed directly here.
        frameCount = sequences.sequences[seqId].length;
        frameIndex = 0;
        frameId = sequences.getSequenceEntry(seqId, frameIndex);
        frameDuration = (byte) sequences.getSequenceDuration(seqId,
                frameIndex);
        frameTimer = 1;
        setFrame(frameId);
    }

    final void setPosition(int p_x, int p_y)
    {
        posX = p_x;
        posY = p_y;
    }

    private void releaseFrameData()
    {
        drawData = null;
        clipData = null;
        sliceData = null;
        drawCount = clipCount = sliceCount = 0;
    }

    final void setFrame(int frame_id)
    {
        // A negative frame id, such as the -1 that getSequenceEntry returns for an empty sequence,
        // clears all three layers.
        if (frame_id < 0)
        {
            releaseFrameData();
            return;
        }

        drawData = sequences.layerA[frame_id];
        // MapData stores an empty layer as a one-element array, so length / 4 gives a count of 0
        // and the matching block below is skipped.
        drawCount = (short) (drawData.length / 4);
        clipData = sequences.layerB[frame_id];
        clipCount = (short) (clipData.length / 4);
        sliceData = sequences.layerC[frame_id];
        sliceCount = (short) (sliceData.length / 4);
        if (drawCount > 0)
        {
            int dx = drawData[0]; // x offset to the hook point
            drawY = posY + drawData[1]; // y offset to the hook point
            drawW = drawData[2];
            drawH = drawData[3];
            // Mirroring reflects the box about posX: with posX 100, dx 5 and drawW 20 the box
            // spans 105 to 125 unmirrored and 75 to 95 mirrored.
            drawX = (!mirrored ? (posX + dx) : (posX - (dx + drawW)));
        }
        if (clipCount > 0)
        {
            // Only the third short of the first clip and slice rectangle is kept.
            clipValue = clipData[2];
        }
        if (sliceCount > 0)
        {
            sliceValue = sliceData[2];
        }
    }

    public final void redraw() // 动画无条件刷新并绘制(posX,posY位置处)
    {
        try
        {
            // Any exception from draw is swallowed here.
            draw(false, paletteSlot, posX, posY);
        }
        catch (Exception e)
        {
        }
    }

    public final void draw(boolean usePalette, int section,
                           int draw_at_x, int draw_at_y)
    {
        if (frameId < 0) // invalid frame, or un-initialized object
        {
            return;
        }

        if (visible)
        {
            short[] blocks = sequences.blocks[frameId];
            for (int blockIndex = 0; blockIndex < blocks.length; blockIndex += 4)
            {
                // Each block is four shorts: sprite id read as unsigned, x offset, y offset and
                // transform; the sprite id indexes five unsigned shorts in frames giving sheet and
                // source rectangle.
                int spriteId = blocks[blockIndex] & 0xFFFF;
                int dx = blocks[(blockIndex + 1)];
                int dy = blocks[(blockIndex + 2)];
                int transform = blocks[(blockIndex + 3)];
                int sheetIndex = sequences.frames[(spriteId * 5)] & 0xFFFF;
                int srcX = sequences.frames[(spriteId * 5 + 1)] & 0xFFFF;
                int srcY = sequences.frames[(spriteId * 5 + 2)] & 0xFFFF;
                int srcW = sequences.frames[(spriteId * 5 + 3)] & 0xFFFF;
                int srcH = sequences.frames[(spriteId * 5 + 4)] & 0xFFFF;
                if (usePalette)
                {
                    // unflipped units use the second resource and the slots offset by 6
                    int resourceIndex = 0;
                    int slot;
                    if (flipped)
                    {
                        slot = section;
                    }
                    else
                    {
                        resourceIndex = 1;
                        slot = section + 6;
                    }

                    // The sheet comes from SHEET_IMAGE_SLOTS by slot and is built once on first
                    // use, then cached.
                    sheetIndex = GameUtil.SHEET_IMAGE_SLOTS[slot];
                    if (GameUtil.images[sheetIndex] == null)
                    {
                        BattleCanvas.log("创建npc图片！！");
                        GameUtil.images[sheetIndex] = GameUtil.extractImage(GameUtil.resourceBytes[resourceIndex], GameUtil.SHEET_PALETTES[slot]);
                        GameUtil.imageLoaded[sheetIndex] = true;
                    }
                }

                GameUtil.drawSprite(draw_at_x, draw_at_y, dx, dy, srcX, srcY, srcW, srcH, transform, sheetIndex, mirrored);
            }
        }

        // 更新动画数据
        if ((frameIndex >= 0) && (frameId >= 0))
        {
            if (frameTimer >= frameDuration)
            {
                ++frameIndex;
                frameTimer = 1;
            }
            else
            {
                ++frameTimer;
            }

            // Past the last frame the index steps back so the last frame keeps redrawing, and
            // finished is set for loopSequence to see.
            if (frameIndex >= frameCount)
            {
                --frameIndex;
                finished = true;
            }
            // frameId and duration are re-read on every draw, even when the index did not change.
            frameId = sequences.getSequenceEntry(seqId, frameIndex);
            frameDuration = (byte) sequences.getSequenceDuration(seqId,
                    frameIndex);
            setFrame(frameId);
        }
        else
            // 仅用于未设置动画情况下刷新帧数据
        {
            // Reached only when frameIndex is negative while frameId is not, since a negative
            // frameId returned earlier; it marks the animation empty and finished.
            frameCount = 0;
            frameId = frameIndex = -1;
            finished = true;
        }
    }

    public final void loopSequence()
    {
        // Does nothing until the sequence has run past its last frame.
        if (!finished || !loop)
        {
            return;
        }
        // loopCount counts each restart.
        ++loopCount;
        frameIndex = 0;
        frameId = sequences.getSequenceEntry(seqId, frameIndex);
        frameDuration = (byte) sequences.getSequenceDuration(seqId, frameIndex);
        setFrame(frameId);
        finished = false;
    }
}
