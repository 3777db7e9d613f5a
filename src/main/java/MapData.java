/*
 * Holds one animation record read from a binary stream: a sprite table, per-frame sprite block
 * lists with three rectangle layers, and sequences of frame ids with optional per-entry durations.
 * load must run before any other use; AnimatedObject then reads frames, blocks and the layers
 * directly and the sequences through the two range-checked getters.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapData {
    short[] frames;
    short[][] blocks;
    short[][] sequences;
    private byte[][] sequenceDurations;
    short[][] layerA;
    short[][] layerB;
    short[][] layerC;
    private int frameCount;
    private int blockCount;
    private int sequenceCount;
    /**
     * Reused for each block, so after load these hold only the last block's counts.
     */
    private short subCountD;
    private short subCountE;
    private short subCountF;
    private boolean hasDurations = false;

    final void load(DataInputStream stream) throws IOException
    {
        int i, j;

        // The stream starts with the sprite count and five shorts per sprite: sheet, source x, y,
        // width and height, in the order draw reads them.
        frameCount = stream.readShort();
        frames = new short[frameCount * 5];
        for (i = 0; i < frameCount; ++i)
        {
        	frames[i * 5] = stream.readShort();
            frames[i * 5 + 1] = stream.readShort();
            frames[i * 5 + 2] = stream.readShort();
            frames[i * 5 + 3] = stream.readShort();
            frames[i * 5 + 4] = stream.readShort();
        }

        blockCount = stream.readShort();
        this.blocks = new short[blockCount][];
        this.layerA = new short[blockCount][];
        this.layerB = new short[blockCount][];
        this.layerC = new short[blockCount][];

        for (i = 0; i < blockCount; ++i)
        {
        	short sp_cnt=stream.readShort();
        	// Each frame block lists its sprite placements as four shorts: sprite id, x offset, y
        	// offset and transform.
        	this.blocks[i] = new short[sp_cnt<<2];
            for (j = 0; j < sp_cnt; ++j)
            {
            	this.blocks[i][j<<2]=stream.readShort();
            	this.blocks[i][(j<<2)+1]=stream.readShort();
            	this.blocks[i][(j<<2)+2]=stream.readShort();
            	this.blocks[i][(j<<2)+3]=stream.readShort();
            }

            subCountD = stream.readShort();
            // A zero count gives a one-element array rather than an empty one; readers divide the
            // length by 4, which still yields 0 rectangles.
            this.layerA[i] = subCountD == 0 ? new short[1] : new short[subCountD << 2];
            for (j = 0; j < subCountD; ++j)
            {
            	for(int k=0;k<4;k++)
            	{
            		this.layerA[i][(j<<2)+k]=stream.readShort();
            	}
            }

            subCountE = stream.readShort();
            this.layerB[i] = subCountE == 0 ? new short[1] : new short[subCountE << 2];
            for (j = 0; j < subCountE; ++j)
            {
            	for(int k=0;k<4;k++)
            	{
            		this.layerB[i][(j<<2)+k]=stream.readShort();
            	}
            }

            subCountF = stream.readShort();
            this.layerC[i] = subCountF == 0 ? new short[1] : new short[subCountF << 2];
            for (j = 0; j < subCountF; ++j)
            {
            	for(int k=0;k<4;k++)
            	{
            		this.layerC[i][(j<<2)+k]=stream.readShort();
            	}
            }
        }
        //全局帧数据
        sequenceCount = stream.readShort();
        // The durations flag covers the whole record: when set, each sequence's frame ids are
        // followed by the same number of duration bytes.
        hasDurations = stream.readBoolean();
        this.sequences = new short[this.sequenceCount][];
        if (hasDurations)
        {
            this.sequenceDurations = new byte[this.sequenceCount][];
        }

        for (i = 0; i < sequenceCount; ++i)
        {
        	short c=stream.readShort();
            this.sequences[i] = new short[c];
            if (hasDurations)
            {
                this.sequenceDurations[i] = new byte[c];
            }

            for (j = 0; j < c; ++j)
            {
                this.sequences[i][j] = stream.readShort();
            }

            if (this.hasDurations)
            {
                for (j = 0; j < c; ++j)
                {
                    this.sequenceDurations[i][j] = stream.readByte();
                }
            }
        }

    }

    public final int getSequenceEntry(int ani_id, int frame_id)
    {
        // Any out-of-range sequence or index gives -1, which AnimatedObject treats as no frame.
        return ani_id >= 0 && ani_id < this.sequenceCount ?
                (frame_id >= 0 && frame_id < this.sequences[ani_id].length ? this.sequences[ani_id][frame_id] : -1)
                : -1;
    }

    public final int getSequenceDuration(int ani_id, int frame_id)
    {
        return ani_id >= 0 && ani_id < this.sequenceCount ?
                (frame_id >= 0 && frame_id < this.sequences[ani_id].length ? (this.hasDurations ? this.sequenceDurations[ani_id][frame_id] : 1) : -1)
                : -1;
    }

}
