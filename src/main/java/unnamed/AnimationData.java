package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parsed animation tables; each flat array packs fixed-size groups per record, indexed by shifting
 * the record index.
 */
public final class AnimationData
{
    public SpriteSheet sheet;//动画使用的数据
    public int version;
    public byte[] frameCounts;//frames per action
    public byte[][] actionFrames;//per action, two bytes per frame: frame number and delay
    // the motion of each action, an index into motions
    public byte[] actionMotions;
    public byte[] frameLengths;
    // four shorts per rect
    public short[] frameRects;
    // eight shorts per frame, read as two optional groups of four
    public short[] frameBoxes;
    // four bytes per frame part
    public byte[] frameData;
    // start of each frame's parts in frameData, counted in groups of four bytes
    public short[] frameOffsets;
    // four shorts per motion: x and y velocity, then x and y acceleration
    public short[] motions;

    public AnimationData(SpriteBank owner)
    {

    }

    /** 输入流，将数据加载到AnimationData中，后期的任务则是通过AnimationData所提供的数据集进行对图像帧进行渲染处理 */
    public final void read(final DataInputStream stream)
        throws IOException
    {
        // Fields are read strictly in stream order; reordering any read shifts every later field.
        version = DataUtil.readInt(stream);
        DataUtil.readUShort( stream );//skipped
        int rectCount = DataUtil.readUShort(stream);//Rect
        // Rect i occupies frameRects[4i..4i+3]; 3 rects give 12 shorts.
        frameRects = new short[ rectCount << 2 ];
        for (int rcIndex = 0; rcIndex < rectCount; ++rcIndex)
        {
            for (int rcComp = 0; rcComp < 4; ++rcComp)
            {
                frameRects[ (rcIndex << 2) + rcComp ] = DataUtil.readShort( stream );
            }
        }
        int frameCount = DataUtil.readUShort( stream );//Frame
        // Eight slots per frame; a group whose flag bit is clear stays zero.
        frameBoxes = new short[ frameCount << 3 ];
        frameLengths = new byte[ frameCount ];
        frameOffsets = new short[ frameCount ];
        short frmOffset = 0;
        int frmColCount = DataUtil.readUShort(stream);//Col
        // frmColCount is the total part count over all frames, four bytes each; a stream whose
        // frame lengths sum higher overruns this array.
        frameData = new byte[ frmColCount << 2 ];
        for (int frmIndex = 0; frmIndex < frameCount; ++frmIndex)
        {
            byte pointFlags = DataUtil.readUnsignedByte(stream);//flags: 0x80 and 0x40 mark the optional point groups
            byte colCount = DataUtil.readUnsignedByte(stream);//Frame
            frameLengths[ frmIndex ] = colCount;
            // Offsets are in parts, not bytes: frames of 2 and 3 parts start at 0 and 2, i.e.
            // bytes 0 and 8.
            frameOffsets[ frmIndex ] = frmOffset;
            int colIndex = frmOffset << 2;
            frmOffset += colCount;
            // Copies colCount * 4 bytes; a zero-length frame reads nothing.
            for (int colComp = colCount << 2; --colComp >= 0; )
            {
                this.frameData[ colIndex++ ] = DataUtil.readByte( stream );
            }
            // The 0x80 group is read before the 0x40 group; the stream order depends on it.
            if ((pointFlags & 0x80) != 0)
            {
                frameBoxes[ (frmIndex << 3) ] = DataUtil.readByte(stream);
                frameBoxes[ (frmIndex << 3) + 1 ] = DataUtil.readByte(stream);
                frameBoxes[ (frmIndex << 3) + 2 ] = DataUtil.readByte(stream);
                frameBoxes[ (frmIndex << 3) + 3 ] = DataUtil.readByte(stream);
            }
            if ((pointFlags & 0x40) != 0)
            {
                frameBoxes[ (frmIndex << 3) + 4 ] = DataUtil.readByte(stream);
                frameBoxes[ (frmIndex << 3) + 5 ] = DataUtil.readByte(stream);
                frameBoxes[ (frmIndex << 3) + 6 ] = DataUtil.readByte(stream);
                frameBoxes[ (frmIndex << 3) + 7 ] = DataUtil.readByte(stream);
            }
        }
        int actionCount = DataUtil.readUShort( stream );//Action
        frameCounts = new byte[ actionCount ];
        actionFrames = new byte[ actionCount ][];
        actionMotions = new byte[ actionCount ];
        for (int actionIndex = 0; actionIndex < actionCount; ++actionIndex)
        {
            byte actionLength = DataUtil.readUnsignedByte( stream );//Frame count
            frameCounts[ actionIndex ] = actionLength;
            // Two bytes per frame, so a count of 5 reads 10 bytes.
            actionFrames[ actionIndex ] = new byte[ actionLength << 1 ];
            // A failed read leaves this action and its motion as left so far and parsing goes on
            // with the next entry.
            try
            {
                DataUtil.readBytes( stream, actionFrames[ actionIndex ], 0, actionLength << 1 );
                actionMotions[ actionIndex ] = DataUtil.readUnsignedByte(stream);
            }
            catch( Exception ex )
            {
            }
        }
        int motionCount = DataUtil.readUnsignedByte( stream );
        // The stored count is one less than the number of entries: 0 still reads one entry of four
        // shorts.
        motions = new short[ ( motionCount + 1) << 2 ];
        for (int motionIndex = 0; motionIndex < motionCount + 1; ++motionIndex)
        {
            motions[ motionIndex << 2 ] = DataUtil.readShort( stream );
            motions[ (motionIndex << 2) + 1 ] = DataUtil.readShort( stream );
            motions[ (motionIndex << 2) + 2 ] = DataUtil.readShort (stream );
            motions[ (motionIndex << 2) + 3 ] = DataUtil.readShort (stream );
        }
    }
}
