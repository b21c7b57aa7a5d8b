/*
 * Builds a complete BMP file in memory from a row-major 8-bit image of width * height bytes. The
 * file is laid out as a 14-byte file header, a 40-byte info header, a 1024-byte grey palette and
 * then the pixel rows. The image array is kept as passed and read only in toBytes.
 */
package com.telleRix;

/**
 * An 8-bit grey image as the bytes of a BMP file: a 256-grey palette, rows bottom-up, each padded to 4 bytes.
 */
public class MyBitmapFile
{
    private final int mWidth;

    private final int mHeight;

    private final byte[] mImage;

    public MyBitmapFile( int width, int height, byte[] image )
    {
        mWidth = width;
        mHeight = height;
        mImage = image;
    }

    public byte[] toBytes( )
    {
        // Rounds the width up to a multiple of 4; for example, width 257 gives 260.
        int rowSize = ( mWidth + 3 ) & ~3;
        // 54 header bytes plus 256 palette entries of 4 bytes each, so the pixels start at byte
        // 1078.
        int offset = 14 + 40 + 256 * 4;
        int size = offset + rowSize * mHeight;
        byte[] bmp = new byte[ size ];
        bmp[ 0 ] = 'B';
        bmp[ 1 ] = 'M';
        putInt( bmp, 2, size );
        putInt( bmp, 10, offset );
        putInt( bmp, 14, 40 );
        putInt( bmp, 18, mWidth );
        putInt( bmp, 22, mHeight );
        bmp[ 26 ] = 1;
        bmp[ 28 ] = 8;
        putInt( bmp, 34, rowSize * mHeight );
        // The resolution is given in pixels per metre, which comes to about 500 per inch.
        putInt( bmp, 38, 19685 );
        putInt( bmp, 42, 19685 );
        putInt( bmp, 46, 256 );
        for( int i = 0; i < 256; i++ )
        {
            // Entry i sets blue, green and red all to i, leaving the fourth byte 0.
            bmp[ 54 + i * 4 ] = (byte) i;
            bmp[ 54 + i * 4 + 1 ] = (byte) i;
            bmp[ 54 + i * 4 + 2 ] = (byte) i;
        }
        for( int y = 0; y < mHeight; y++ )
            System.arraycopy( mImage, y * mWidth, bmp, offset + ( mHeight - 1 - y ) * rowSize, mWidth );
        return bmp;
    }

    private static void putInt( byte[] to, int at, int value )
    {
        // Writes the value little-endian, as BMP fields are.
        to[ at ] = (byte) value;
        to[ at + 1 ] = (byte) ( value >> 8 );
        to[ at + 2 ] = (byte) ( value >> 16 );
        to[ at + 3 ] = (byte) ( value >> 24 );
    }
}
