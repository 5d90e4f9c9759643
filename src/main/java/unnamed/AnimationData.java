package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parsed animation tables; each flat array packs fixed-size groups per record, indexed by shifting
 * the record index.
 */
public final class AnimationData
{
    public SpriteSheet palette;//动画使用的数据
    public int version;
    public byte[] stringLengths;//字符串长度？
    public byte[][] names;//动画中的名字，指每个代表某个游戏内容的一大串数组
    public byte[] flags;
    public byte[] frameLengths;
    // four shorts per rect
    public short[] frameRects;
    // eight shorts per frame, read as two optional groups of four
    public short[] subPoints;
    // four bytes per frame part
    public byte[] frameData;
    // start of each frame's parts in frameData, counted in groups of four bytes
    public short[] frameOffsets;
    // four shorts per entry
    public short[] extraData;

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
        subPoints = new short[ frameCount << 3 ];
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
                subPoints[ (frmIndex << 3) ] = DataUtil.readByte(stream);
                subPoints[ (frmIndex << 3) + 1 ] = DataUtil.readByte(stream);
                subPoints[ (frmIndex << 3) + 2 ] = DataUtil.readByte(stream);
                subPoints[ (frmIndex << 3) + 3 ] = DataUtil.readByte(stream);
            }
            if ((pointFlags & 0x40) != 0)
            {
                subPoints[ (frmIndex << 3) + 4 ] = DataUtil.readByte(stream);
                subPoints[ (frmIndex << 3) + 5 ] = DataUtil.readByte(stream);
                subPoints[ (frmIndex << 3) + 6 ] = DataUtil.readByte(stream);
                subPoints[ (frmIndex << 3) + 7 ] = DataUtil.readByte(stream);
            }
        }
        int nameCount = DataUtil.readUShort( stream );//Name
        stringLengths = new byte[ nameCount ];
        names = new byte[ nameCount ][];
        flags = new byte[ nameCount ];
        for (int nameIndex = 0; nameIndex < nameCount; ++nameIndex)
        {
            byte nameLen = DataUtil.readUnsignedByte( stream );//Name length
            stringLengths[ nameIndex ] = nameLen;
            // Two bytes per character, so a length of 5 reads 10 bytes.
            names[ nameIndex ] = new byte[ nameLen << 1 ];
            // A failed read leaves this name and its flag as left so far and parsing goes on with
            // the next entry.
            try
            {
                DataUtil.readBytes( stream, names[ nameIndex ], 0, nameLen << 1 );
                flags[ nameIndex ] = DataUtil.readUnsignedByte(stream);
            }
            catch( Exception ex )
            {
            }
        }
        int intCount = DataUtil.readUnsignedByte( stream );
        // The stored count is one less than the number of entries: 0 still reads one entry of four
        // shorts.
        extraData = new short[ ( intCount + 1) << 2 ];
        for (int intIndex = 0; intIndex < intCount + 1; ++intIndex)
        {
            extraData[ intIndex << 2 ] = DataUtil.readShort( stream );
            extraData[ (intIndex << 2) + 1 ] = DataUtil.readShort( stream );
            extraData[ (intIndex << 2) + 2 ] = DataUtil.readShort (stream );
            extraData[ (intIndex << 2) + 3 ] = DataUtil.readShort (stream );
        }
    }
}
