/*
 * Converts grayscale images between several byte layouts: a raw layout with a 12-byte header whose
 * bytes 2–3 hold the row count and bytes 4–5 the column count (low byte first), a block-compressed
 * form, WSQ, an ISO-prefixed record, an 8-bit palette BMP, and a 24-bit BMP built from an Android
 * Bitmap. The compressed form is decoded here in steps. decodeWsqData checks the outer header.
 * decodeWsqBlock then reads per-block frequency tables with readTables and range-decodes pixels
 * with arithDecode. Finally reconstructBlocks rebuilds pixels from up to four quarter-size planes.
 * These steps share the static tables totalFreq, cumFreqs and symbolLow, so allocateTables must
 * run before readTables, and releaseTables clears them afterwards. WSQ work goes to WsqEncoder and
 * WsqDecoder, with pixel rows flipped for a fixed 256 by 400 image.
 */
package com.melletec.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FpsImageAPI {

	    private static final String TAG = "Lily GEN Prowess SDK 0.04 FpsImageAPI";

	    /**
	     * Bounds of the 16-bit code range used by arithDecode: the range runs from 0 to 65535, and
	     * the half, quarter and three-quarter points decide which renormalization shift applies.
	     */
	    private static final int fullRange = 65535;
	    private static final int quarterRange = 16384;
	    private static final int halfRange = 32768;
	    private static final int threeQuarterRange = 49152;

	    /**
	     * Negative status codes returned by the decoder methods; decodeWsqData maps the internal
	     * ones onto errorInvalidInput, errorBadSize or errorUnknown before returning.
	     */
	    private static final int errorInvalidArg = -691;

	    private static final int errorInvalidHeader = -692;

	    private static final int errorBadSize = -6;

	    private static final int errorInvalidInput = -5;
	    private static final int errorBlockEnd = -376;

	    private static final int errorOverflow = -690;

	    private static final int errorBadSizeAlt = -6;

	    private static final int errorUnknown = -1;

	    private static final int resultOk = 0;

	    private static final int headerQuarter = 4;
	    private static final int headerThree = 3;

	    /**
	     * When true, the methods emit debug log lines; error logs for bad arguments are written
	     * regardless of this flag.
	     */
	    private static final boolean help = Setup.help;
	    private static int spareLimit = 5;

	    /**
	     * Frequency model shared by readTables, findSymbol and arithDecode: cumFreqs[s] is the
	     * cumulative count up to and including symbol s, symbolLow[s] is the count below s, and
	     * totalFreq is the sum over all 256 symbols. They are rebuilt for each block and nulled by
	     * releaseTables.
	     */
	    private static int totalFreq;
	    private static int[] cumFreqs;
	    private static int[] symbolLow;

	    /**
	     * Decodes one compressed image of width by height pixels into output. Bytes 0–1 of aByte
	     * carry four 4-bit header fields. After them come header[0] + 1 blocks, each a frequency
	     * table followed by range-coded data, and each is decoded into one plane buffer at the
	     * block's start offset. Returns resultOk after reconstruction, or the first negative
	     * status from a block; arg must be 0 and output must be non-null.
	     */
	    private static int decodeWsqBlock(
	            int arg,
	            byte[] output,
	            int width,
	            int height,
	            byte[] aByte,
	            int length
		) {
			// header nibbles: band count, then the scale shifts of each band group
			int[] header = new int[headerQuarter];
			// number of rows decoded per band
			int[] bandRows = new int[headerQuarter];
			// start offset of each band
			int[] bandStart = new int[headerQuarter];
			int retVal = 0;
			// Block data starts after the two header bytes.
			int readPos = 2;
			int iBlk;

		    if (arg != 0) {
		        return errorInvalidArg;
		    }
		    if (output == null) {
		    	return errorInvalidArg;
		    }

		    // aByte[0] is a signed byte, so a value of 0x80 or above shifts to a negative
		    // header[0] and reaches the default branch as an invalid header.
		    header[0] = aByte[0] >> 4;
		    header[1] = aByte[0] & 0xf;
		    header[2] = aByte[1] >> 4;
		    header[3] = aByte[1] & 0xf;
		    // The second field must be non-zero, and the fourth may only be set when the third is
		    // set.
		    if (header[1] == 0) {
		    	return errorInvalidHeader;
		    }
		    if ((header[2] == 0) && (header[3] != 0)) {
		    	return errorInvalidHeader;
		    }
		    // Rows per plane group: a quarter of the image for the base plane, half for the two
		    // planes enabled by the third field, and a quarter for the plane enabled by the
		    // fourth. For height 400 with all fields set, this gives 100, 200 and 100 rows.
		    bandRows[0] = height / headerQuarter;
		    bandRows[1] = header[2] != 0 ? height / 2 : 0;
		    bandRows[2] = header[3] != 0 ? bandRows[0] : 0;
		    // header[0] picks how many blocks the planes are split into. Case 0 decodes all
		    // enabled rows as one block from offset 0, case 1 decodes the base plane and then the
		    // rest as one block, and case 2 decodes three blocks. For width 256 and height 400,
		    // case 2 starts them at 0, 25600 and 76800, the quarter offsets reconstructBlocks
		    // copies from.
		    switch (header[0]) {
		    case 0:
		        bandStart[0] = 0;
		        bandRows[0] += bandRows[1] + bandRows[2];
		        break;
		    case 1:
		        if (header[1] == 0) {
		        	return errorInvalidHeader;
		        }
		        bandStart[0] = 0;
		        bandStart[1] = bandStart[0] + bandRows[0] * width;
		        bandRows[1] = bandRows[1] + bandRows[2];
		        break;
		    case 2:
		        if (header[2] == 0) {
		        	return errorInvalidHeader;
		        }
		        bandStart[0] = 0;
		        bandStart[1] = bandStart[0] + bandRows[0] * width;
		        bandStart[2] = bandStart[1] + bandRows[1] * width;
		        break;
		    default:
		    	return errorInvalidHeader;
		    }
		    // Each non-zero field n becomes the multiplier 1 << (n - 1), so 3 becomes 4. A zero
		    // field stays 0, which reconstructBlocks reads as a plane that is absent.
		    if (header[1] != 0) {
		        header[1] = 1 << (header[1] - 1);
		    }
		    if (header[2] != 0) {
		        header[2] = 1 << (header[2] - 1);
		    }
		    if (header[3] != 0) {
		        header[3] = 1 << (header[3] - 1);
		    }
			// readTables writes into cumFreqs and symbolLow, so the tables must be allocated
			// before the loop.
			allocateTables();
			// Holds every decoded plane at its pixel offset; planes that are not decoded stay
			// zero.
			byte[] cmpBlk = new byte[width * height];
			// Each pass decodes one block. retVal is the number of bytes consumed and advances
			// readPos; a negative retVal stops the loop and becomes the result.
			for (iBlk = 0; iBlk <= header[0]; iBlk++) {
				// readTables and arithDecode index their input from 0, so the unread tail of aByte
				// is copied into a fresh array before each call.
				byte[] rest = new byte[length - readPos];
				System.arraycopy(aByte, readPos, rest, 0, rest.length);

			    retVal = readTables(rest);
			    if (retVal < 0) {
			    	break;
			    }
			    readPos = readPos + retVal;

			    rest = new byte[length - readPos];
				System.arraycopy(aByte, readPos, rest, 0, rest.length);

			    retVal = arithDecode(rest, rest.length, width, bandRows[iBlk], cmpBlk, bandStart[iBlk]);
			    if (retVal < 0) {
			    	break;
			    }

			    readPos = readPos + retVal;
			}
		    // Reconstruction runs only when every block decoded; the tables are released on both
		    // paths.
		    if (retVal >= 0) {
		        reconstructBlocks(output, width, height, cmpBlk, header[1], header[2], header[3]);
		        retVal = resultOk;
		    }
		    releaseTables();
		    if (help)
		    	Log.d(TAG,"retval l_i_Ret : "+retVal);
		    return retVal;
		}

		/**
		 * Range-decodes width * height symbols into imageData, starting at index start, using the
		 * current frequency model. The code register holds 16 bits read MSB first. After each
		 * symbol, the interval from l_l_Start to l_l_End is narrowed to that symbol's share and
		 * doubled until it straddles the midpoint without lying inside the middle half, shifting
		 * in one input bit per doubling. Returns the bytes consumed, or errorOverflow when the
		 * input runs out.
		 */
		private static int arithDecode(byte[] aByte, int length, int width,
				int height, byte[] imageData, int start) {
			long l_l_Start;
			long l_l_End = fullRange;
			long l_l_Interval;
			long l_l_Scale;
			 int l_i_SymLow;
			 int l_i_Index;
			 int l_i_NumPix = 0;
			 int l_i_NumBits = 7;
			 int l_i_Pnt = 0;
			 int i_ui_Code = 0;

			 int l_i_Lenn = length;

			 // load the first 16 bits into the code register
			 for (int l_i_Loop = 0; l_i_Loop < 16; l_i_Loop++) {
				 // Bits are taken from bit 7 down to bit 0 of each byte; l_i_Lenn counts the bytes
				 // not yet fully consumed.
				 i_ui_Code = (i_ui_Code << 1) + (aByte[l_i_Pnt] >> l_i_NumBits & 1);
				 if (l_i_NumBits == 0) {
					 l_i_Pnt++;
					 // Moving past the last byte while bits are still needed counts as an
					 // overflow.
					 if (l_i_Lenn == 0) {
						 return errorOverflow;
					 }
					 l_i_Lenn--;
					 l_i_NumBits = 7;
				 } else {
					 l_i_NumBits--;
				 }
			 }

			  l_l_Start = 0;
			  l_i_Index = start;

		      while (l_i_NumPix < width * height) {
		    	  l_l_Interval = l_l_End - l_l_Start + 1;
		          // Maps the code's position in the interval onto the 0..totalFreq scale. With
		          // start 0, interval 65536, totalFreq 8 and code 40000, the value is (40001 * 8 -
		          // 1) / 65536 = 4, and findSymbol returns the first symbol whose cumulative count
		          // exceeds 4.
		          l_i_SymLow = findSymbol((int) (((i_ui_Code - l_l_Start + 1) * totalFreq - 1) / l_l_Interval));
		          imageData[l_i_Index++] = (byte) l_i_SymLow;
		          l_i_NumPix++;
		          // The new bounds are the symbol's slice: end uses its cumulative upper count and
		          // start uses its lower count, both scaled by interval / totalFreq. End is
		          // computed first because it needs the old start.
		          l_l_End = cumFreqs[l_i_SymLow] * l_l_Interval / totalFreq + l_l_Start - 1;
		          l_l_Start += l_l_Interval * symbolLow[l_i_SymLow] / totalFreq;

		          // Renormalization: an interval in the upper half drops by halfRange, one inside
		          // the middle half drops by quarterRange, and one in the lower half is not
		          // shifted. Each is then doubled, end gains a trailing 1 bit, and the code
		          // register takes one new input bit.
		          while (true) {
		              if (l_l_End >= halfRange) {
		                  if (l_l_Start >= halfRange) {
		                      l_l_Scale = halfRange;
		                      i_ui_Code = i_ui_Code - halfRange;
		                  } else if ((l_l_Start >= quarterRange) && (l_l_End < threeQuarterRange)) {
		                      l_l_Scale = quarterRange;
		                      i_ui_Code = i_ui_Code - quarterRange;
		                  } else {
		                      // The interval straddles the midpoint outside the middle half, so
		                      // enough precision remains for the next symbol.
		                      break;
		                  }
		                  l_l_Start = l_l_Start - l_l_Scale;
		                  l_l_End = l_l_End - l_l_Scale;
		              }
		              l_l_Start = 2 * l_l_Start;
		              l_l_End = 2 * l_l_End;
		              l_l_End = l_l_End + 1;

			          // shift in the next input bit
			          i_ui_Code = (i_ui_Code << 1) + (aByte[l_i_Pnt] >> l_i_NumBits & 1);

			          if (l_i_NumBits == 0)
			          {
			            l_i_Pnt++;
					    if ( l_i_Lenn == 0)
					    {
					        if (help)
					           Log.d(TAG,"loop :end y " + l_i_Pnt);
					        if (help)
						       Log.d(TAG,"loop :end " + (l_i_Lenn - 1));
					    	return errorOverflow;
					    }
					    l_i_Lenn--;
			            l_i_NumBits = 7;
			          } else {
			            l_i_NumBits--;
			          }
			      }
		    }

		    // A partly read last byte still counts as consumed, so the returned length ends on a
		    // byte boundary.
		    if (l_i_NumBits != 7) {
		        if (l_i_Lenn == 0) {
			        if (help)
				       Log.d(TAG,"COMP_arit_decode i_i_CompressedSize in if loop :end " + (l_i_Lenn - 1));
		        	return errorOverflow;
		        }
		        else {
		            l_i_Lenn=l_i_Lenn-1;
		          }
		      }
		    // Bytes consumed: the starting length minus the bytes still untouched.
		    int retval = length-l_i_Lenn;
			return retval;
		}

		/**
		 * Rebuilds pixels from up to four quarter-size planes in aByteBuff. The first plane is
		 * delta-coded and scaled by m. Planes two and three are scaled by h and plane four by k,
		 * and a zero h or k leaves those planes out. Each plane entry yields one 2 by 2 pixel
		 * square, so width and height are expected to be even. Always returns resultOk.
		 */
		private static int reconstructBlocks(
				 byte[] idata,
				 int ioWidth,
				 int height,
				 byte[] aByteBuff,
				 int m,
				 int h,
				 int k

			) {
			 int l_l_ImageSize = ioWidth * height;
				int l_i_QtrSize = l_l_ImageSize / 4;
				int iRow = 0;
				int iCol = 0;
				int t1 = 0;
				int wi = 0;
				int i = 0;
				int l_pd_Data1 = 0;
				int l_pd_Data2 = 0;
				int l_pd_Data3 = 0;
				int l_pd_Data4 = 0;

				// Each plane has one entry per 2 by 2 square, which is a quarter of the pixel
				// count; for 256 by 400 that is 25600 entries.
				byte[] l_pd_Pixbuf = new byte[l_i_QtrSize];
				byte[] l_pd_Pixbuf2 = new byte[l_i_QtrSize];
				byte[] l_pd_Pixbuf3 = new byte[l_i_QtrSize];
				byte[] l_pd_Pixbuf4 = new byte[l_i_QtrSize];

				// Copy relevant blocks
				System.arraycopy(aByteBuff, 0, l_pd_Pixbuf, 0, l_i_QtrSize);
				// Planes two and three sit at the second and third quarters of aByteBuff, matching
				// the block offsets decodeWsqBlock decodes them to.
				if(h!=0){
					System.arraycopy(aByteBuff, l_i_QtrSize, l_pd_Pixbuf2, 0, l_i_QtrSize);
					System.arraycopy(aByteBuff, l_l_ImageSize * 2 / 4, l_pd_Pixbuf3, 0, l_i_QtrSize);
				}

				if(k!=0){
					System.arraycopy(aByteBuff, l_l_ImageSize * 3 / 4, l_pd_Pixbuf4, 0, l_i_QtrSize);
				}

				wi = 0;

				for (iRow = 0; iRow < height; iRow += 2) {
					for (iCol = 0; iCol < ioWidth; iCol += 2) {

						// The first plane stores differences: each entry becomes itself plus the
						// already-restored previous entry, wrapping modulo 256 as a byte. Entries
						// 5, 3, 2 become 5, 8, 10.
						if (wi != 0) {
							l_pd_Pixbuf[wi] += l_pd_Pixbuf[wi - 1];
							l_pd_Pixbuf[wi] = (byte) (l_pd_Pixbuf[wi] & 0xff );
						}

						// The base value is the byte times m, masked to 0..255. The other planes
						// are scaled and then cast back to a signed byte, so they range from -128
						// to 127.
						l_pd_Data1 = (l_pd_Pixbuf[wi])*(m)&0xff;

						if (h!=0) {
							l_pd_Data2 = (byte) (l_pd_Pixbuf2[wi] * (h));
							l_pd_Data3 = (byte) (l_pd_Pixbuf3[wi] * (h));
						}

						if (k!=0) {
							l_pd_Data4 = (byte) (l_pd_Pixbuf4[wi] * (k));
						}

						wi += 1;

						// 00 pix
						i = l_pd_Data1 + l_pd_Data2 + l_pd_Data3 + l_pd_Data4;
						// Each square uses sums and differences of the base value a and the
						// details b, c and d: a+b+c+d top left, a-b+c-d top right, a+b-c-d bottom
						// left and a-b-c+d bottom right, each clamped to 0..255. With a 100, b 10,
						// c 5 and d 0, this gives 115, 95, 105 and 85.
						if (i < 0)
							i = 0;
						else if (i > 255)
							i = 255;
						// Top-left pixel of the square; the next write is its right neighbour,
						// then the same two columns on row iRow + 1.
						t1 = (iRow * ioWidth) + iCol;
						idata[t1] = (byte) (i & 0xff);

						// 01 pix
						i = l_pd_Data1 - l_pd_Data2 + l_pd_Data3 - l_pd_Data4;
						if (i < 0)
							i = 0;
						else if (i > 255)
							i = 255;
						t1++;
						idata[t1] = (byte) (i & 0xff);

						// 10 pix
						i = l_pd_Data1 + l_pd_Data2 - l_pd_Data3 - l_pd_Data4;
						if (i < 0)
							i = 0;
						else if (i > 255)
							i = 255;
						t1 = ((iRow + 1) * ioWidth) + iCol;
						idata[t1] = (byte) (i & 0xff);

						// 11 pix
						i = l_pd_Data1 - l_pd_Data2 - l_pd_Data3 + l_pd_Data4;
						if (i < 0)
							i = 0;
						else if (i > 255)
							i = 255;
						t1++;
						idata[t1] = (byte) (i & 0xff);

					}
				}

			return resultOk;
		}

		/**
		 * Resets totalFreq and gives cumFreqs and symbolLow fresh zeroed arrays, of which
		 * readTables uses only the first 256 entries. Always returns 0.
		 */
		private static int allocateTables() {
				  totalFreq = 0;
				  cumFreqs = new int[1024];
				  symbolLow = new int[1024];

			return 0;
		}

	    /**
	     * Decodes a raw buffer whose first 12 bytes are a header and whose rest is compressed
	     * pixels. It writes the same 12-byte layout plus width * height pixels into
	     * bpUncompressedRawBuf, which the caller sizes, normally from getUncompressedSize. Returns
	     * resultOk or a negative status.
	     */
	    private static int decodeWsqData(
	            byte[] bCompressedRawData,
	            int bCompressedRawDataLength,
	            byte[] bpUncompressedRawBuf,
	            int nUncompressedRawBufLength
		) {
			if (bCompressedRawData == null) {
			   return errorInvalidInput;
			}
		    if (bCompressedRawDataLength < 12) {
		    	return errorInvalidInput;
		    }
		    if (bpUncompressedRawBuf == null) {
		      return errorInvalidInput;
		    }
		    // The output must be longer than the input; this also keeps the compressed payload
		    // within bCompressedData, which is sized to the pixel count.
		    if (nUncompressedRawBufLength <= bCompressedRawDataLength) {
		    	return errorInvalidInput;
		    }
		    int nUncompressedRawLength = nUncompressedRawBufLength - 12; //sizeof(WSQ_HEADER);
		    byte[] bUncompressedData = new byte[nUncompressedRawLength];
		    byte[] bCompressedData = new byte[nUncompressedRawLength];
		    int nCompressedDataLength = bCompressedRawDataLength - 12;
		    System.arraycopy(bCompressedRawData, 12, bCompressedData, 0, nCompressedDataLength);
		    // Columns come from bytes 4–5 and rows from bytes 2–3, low byte first, so the bytes
		    // 0x00 0x01 give 256.
		    int nNoofColumns = (bCompressedRawData[4] & 0xff) + (bCompressedRawData[5] & 0xff)*256;
		    int nNoofRows = (bCompressedRawData[2] & 0xff) + (bCompressedRawData[3] & 0xff)*256;
		    if (help)
		       Log.d(TAG,"NoofRows : " + nNoofRows);
		    if (help)
		       Log.d(TAG,"NoofColumns: " + nNoofColumns);
		    int bRetVal = decodeWsqBlock(
		            0, bUncompressedData,
		            nNoofColumns, nNoofRows,
		            bCompressedData, nCompressedDataLength);

		    // Block errors are translated: header, overflow and block-end codes become
		    // errorInvalidInput, the -6 size code passes through, and anything else, such as the
		    // -11 from readTables, becomes errorUnknown.
		    if (bRetVal < 0) {
		        switch (bRetVal) {
		        case errorBlockEnd:
		            return errorInvalidInput;

		        case errorBadSizeAlt:
		        	return errorBadSize;

		        case errorInvalidHeader:
		        case errorOverflow:
		        	return errorInvalidInput;

		        }
	        return errorUnknown;
		    }
		    // The output header keeps the first 10 input bytes and sets bytes 10 and 11 to fixed
		    // values; the pixels follow.
		    System.arraycopy(bCompressedRawData, 0, bpUncompressedRawBuf, 0, 10);
		    bpUncompressedRawBuf[10] = (byte) 0x2c;    //   44
	        bpUncompressedRawBuf[11] = 8;
	        System.arraycopy(bUncompressedData, 0, bpUncompressedRawBuf, 12, nUncompressedRawLength);
		    return resultOk;
		}

		/**
		 * Parses 256 symbol frequencies from aByte and turns them into cumulative tables. A byte
		 * below 0x80 is a frequency of 0..127. With bits 7 and 6 set, its low 6 bits plus the next
		 * byte shifted left by 6 form a frequency of up to 16383. With bit 7 set and bit 6 clear,
		 * its low 6 bits give a run of zero frequencies. Returns the bytes read, or -11 when a run
		 * goes past symbol 255.
		 */
		private static int readTables(
				byte[] aByte
		) {
			int i, k, iPnt;
			iPnt=0;
			i = 0;
			while (i < 256) {

				k = aByte[iPnt];
				iPnt=iPnt+1;
				if ((k & 0x80) != 0) { // escaped entry
					k &= 0x7F;
					if ((k & 0x40) != 0) { // two-byte frequency
						if(cumFreqs!=null) {
						  cumFreqs[i] = (k & 0x3F) + ((aByte[iPnt] & 0xff) << 6);
						  iPnt = iPnt + 1;
						}
					} else { // run of zero frequencies
						while (k != 0) {
							if (i == 256) {
								return -11;
							}
							if(cumFreqs!=null) {
							  cumFreqs[i] = 0;
							  i++;
							}
							k--;
						}
						// The run loop has already moved i past the zeros it wrote, so this step
						// cancels the i++ at the end of the outer loop.
						i--;
					}
				} else { // single-byte frequency
					k &= 0x7F;
					if(cumFreqs!=null)
					    cumFreqs[i] = k;
				}
				i++;
			}
			//Create symbolLow and cumFreqs tables.
			if(symbolLow!=null)
			   symbolLow[0] = 0;
			// Prefix sum: cumFreqs[i] becomes the count up to and including i, and symbolLow[i]
			// the count below i. Frequencies 3, 0, 5 give cumFreqs 3, 3, 8 and symbolLow 0, 3, 3.
			for (i = 1; i < 256; i++) {
				if ((cumFreqs != null) && (symbolLow != null)) {
					cumFreqs[i] += cumFreqs[i - 1];
					symbolLow[i] = cumFreqs[i - 1];
				}
			}

			// totalFreq is the last cumulative value, the sum of all 256 frequencies.
			if(cumFreqs!=null)
			   totalFreq = cumFreqs[256 - 1];
			return iPnt;
		}

		/**
		 * Linear search for the first symbol whose cumulative count exceeds value; with cumFreqs
		 * 3, 3, 8, value 2 gives symbol 0 and value 4 gives symbol 2. A later symbol with zero
		 * frequency never wins, since its count equals the one before it. Returns 0 if no entry
		 * exceeds value.
		 */
		private static int findSymbol(int value) {
			for (int i = 0; i < 256; i++) {
				if (cumFreqs[i] > value) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * Drops the shared tables after each decode and leaves totalFreq as it is. Always returns
		 * 0.
		 */
		private static int releaseTables() {
			symbolLow = null;
			cumFreqs = null;
			return 0;
		}

	    /**
	     * Computes the buffer size that bGetUncompressedRawData allocates: 12 header bytes plus
	     * columns times rows. Only data whose first two bytes are 0 and 10 is accepted; any other
	     * input gives errorInvalidInput.
	     */
	    private static int getUncompressedSize(
	            byte[] data,
	            int length
		) {
			if (data == null) {
				return errorInvalidInput;
			}

		    if (length <= 0) {
		        return errorInvalidInput;
		    }

		    if ((data[0] == (byte)0)&&
		        (data[1] == (byte)10)) { //ow, oh

		    	// For 256 columns and 400 rows this returns 12 + 256 * 400 = 102412, the raw
		    	// length bConvertRaw2Wsq demands.
		    	return 12+
		    			 (((data[4] & 0xff)+ (((data[5] & 0xff)*256))) *
		    			  ((data[2] & 0xff)+ (((data[3] & 0xff) *256))));
		    }

		    return errorInvalidInput;
		}

		/**
		 * Decodes WSQ bytes with WsqDecoder, prefixes the fixed 12-byte header from addRawHeader,
		 * then flips the pixel rows top to bottom. The flip assumes a 256 by 400 image: a smaller
		 * decoded image throws an index error and the method returns null, as it does for any
		 * exception.
		 */
		public static byte[] bConvertWsq2Raw(byte[] bWSQImageData) {
    		 byte[] bOut=null;
		try {

			if (help)
			    Log.d(TAG,"bConvertWSQ2RAW");
				if (bWSQImageData == null || bWSQImageData.length == 0) {
				Log.e(TAG,
							bWSQImageData == null ? "Invalid bWSQImageData "
									: "Invalid bWSQImageData Length "
											+ bWSQImageData.length);
				return null;
				}

				bOut= addRawHeader(WsqDecoder.decode(new ByteArrayInputStream(bWSQImageData)));
			   if (help)
					Log.e(TAG, ">>>>> Len of bOut : " + bOut.length);
				byte[] header=new byte[12];
				//headerSize
				System.arraycopy(bOut, 0, header, 0, header.length);
				byte[] bData = new byte[bOut.length - 12];
				byte[] bDataTmp = new byte[bOut.length - 12];
				System.arraycopy(bOut, 12, bData, 0, bData.length);
				if (help)
					Log.e(TAG, "Copy Complete....");
				//ow 256, oh 400
				for (int r = 400 - 1, c = 0, cc = 0; r >= 0; r--, c = 0) {
				   // Output row 0 is input row 399, output row 1 is input row 398, and so on. cc
				   // runs on across rows, so input index 399 * 256 = 102144 lands at output index
				   // 0.
				   for (; c < 256; c++, cc++) {
				             bDataTmp[cc] = bData[(r * 256) + c];
				}
			}
				if (help)
					Log.e(TAG,"INVERT Complete....");
				// The result has the same length as bOut: the saved header followed by the flipped
				// rows.
				byte[] bYuvHdr = new byte[bOut.length];
				//headerSize
				System.arraycopy(bDataTmp, 0, bYuvHdr, 12, bDataTmp.length);
				System.arraycopy(header, 0, bYuvHdr, 0, 12);
				if (help)
					Log.e(TAG,"Hdr + Data Complete....");
			bOut = bYuvHdr;
			} catch (Exception e) {
				e.printStackTrace();
		return null;
			}
			return bOut;
		}

		/**
		 * Wraps decoded WSQ pixels in the raw layout: a 12-byte constant header followed by wi's
		 * data. The header does not depend on wi's width or height, which are only logged.
		 */
		private static byte[] addRawHeader(WsqImage wi){
			byte[] bOut=null;
			if (help)
				Log.d(TAG,"convertBit");
			int iOw = wi.getWidth();
			int iOh = wi.getHeight();
			byte[] bDecImg=wi.getData();

				byte[] bHeader=HexString.hexToBuffer("000a90010001f401f4012c08");

					if (help)
					       Log.d(TAG,"Header Data : " + HexString.bufferToHex(bHeader));
					bOut = new byte[bDecImg.length + bHeader.length];
					System.arraycopy(bHeader, 0, bOut, 0, bHeader.length);
					System.arraycopy(bDecImg, 0, bOut, bHeader.length, bDecImg.length);

				if (help)
					Log.e(TAG, "Processed Image Width:" + iOw + ", Height:"
					+ iOh + ", Len:" + bDecImg.length );
				if (help)
					Log.w(TAG,"Processed Raw Data Len : " + bOut.length);
			return bOut;
		}

		/**
		 * Little-endian two-byte form of value, the order BMP headers store numbers in.
		 */
		private static byte[] shortToBytes(short value) throws IOException {
			byte[] bytes = new byte[] { (byte) (value & 0xff),
					(byte) ((value & 0xff00) >> 8), };
			return bytes;
		}
		/**
		 * Little-endian four-byte form of value; 1078 gives 0x36, 0x04, 0, 0.
		 */
		private static byte[] intToBytes4(int value) throws IOException {
			byte[] bytes = new byte[] { (byte) (value & 0xff),
					(byte) ((value & 0xff00) >> 8),
					(byte) ((value & 0xff0000) >> 16),
					(byte) ((value & (0xff << 24)) >> 24), };
			return bytes;
		}

		/*
		 * Function Name        : bGetUncompressedRawData
		 * Description          : To get the Uncompressed Raw Data
		 * Parameter            : bCompressedRawData: Compressed Raw Data (<b>It will have 12 bytes Data Header Followed by WSQ Encoded image</b>)
		 * Return type          : byte[]
		 *                        </p><p><b>Success</b>: Returns Uncompressed Raw Data(<b>Raw Data with 12 Data Header + Raw Image Size</b>)
		 *                        </p><p><b>Failure</b>: return null (if the Invalid Inputs/memory occurs)</p>
		 */

		public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData){
			if (help)
				Log.d(TAG,"bGetUncompressedRawData");
			if (bCompressedRawData == null || bCompressedRawData.length == 0) {
				Log.e(TAG,
						bCompressedRawData == null ? "Invalid bCompressedRawData "
								: "Invalid bCompressedRawData Length "
										+ bCompressedRawData.length);
				return null;
			}
			try {
				// A header without the expected first two bytes yields a negative size, so the
				// array allocation throws and the catch below returns null.
				int u = getUncompressedSize(bCompressedRawData, bCompressedRawData.length);
				byte[] bOut = new byte[u];
			      // decodeWsqData fills bOut in place, and any non-zero status becomes null.
			      if (decodeWsqData(bCompressedRawData, bCompressedRawData.length,
			    		    bOut, bOut.length) != resultOk)
			    	  return null;
				return bOut;
			} catch (Exception e) {
				e.printStackTrace();
				}
			return null;
		}

		/*
		 * Function Name        : bConvertRaw2ISOFIR
		 * Description          : To encode Raw data to ISO FIR format Data
		 * Parameter            : bUncompressedRawImageData: UnCompressed Raw Data (<b>It will have 12 bytes Data Header Followed by Raw Image Data</b>)
		 * Return type          : byte[]
		 *                        </p><p><b>Success</b>: Returns ISO FIR Encoded Data
		 *                        </p><p><b>Failure</b>: return null (if the Invalid Inputs/memory occurs)</p>
		 */

		public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {
			if (help)
				Log.d(TAG,"ConvertRaw2ISOFIR");
			byte[] bOutImageData = null;
			if (bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0) {
				Log.e(TAG,
						bUncompressedRawImageData == null ? "Invalid bUncompressedRawImageData "
								: "Invalid bUncompressedRawImageData Length "
										+ bUncompressedRawImageData.length);
				return bOutImageData;
			}
			try {
				byte[] bRawCopy = new byte[bUncompressedRawImageData.length];
				System.arraycopy(bUncompressedRawImageData, 0, bRawCopy, 0, bUncompressedRawImageData.length);
				// Output length is the input minus its 12-byte raw header plus a 46-byte fixed
				// header; a 102412-byte input gives 102446 bytes.
				byte[] bIsoData = new byte[(bUncompressedRawImageData.length + 46) - 12];
				// Constant header, copied unchanged whatever image size the raw header states.
				byte[] bIsoHeader = HexString.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");
				System.arraycopy(bIsoHeader, 0, bIsoData, 0, bIsoHeader.length);
			System.arraycopy(bRawCopy, 12, bIsoData, bIsoHeader.length, bUncompressedRawImageData.length-12);
				bOutImageData = bIsoData;
			}

			catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return bOutImageData;
		}

		/*
		 * Function Name        : bConvertRaw2Wsq
		 * Description          : To encode/Compress Raw data to WSQ format Data
		 * Parameter            : bRAWImageData: UnCompressed Raw Data (<b>It will have 12 bytes Data Header Followed by Raw Image Data</b>)
		 * 						</p><p> fBitrate <p>Values ranging 0.75f to 2.25f</p>
		 *                      </p><p> bLSIinfo <p>Whether the NIST header is required</p>
		 * Return type          : byte[]
		 *                        </p><p><b>Success</b>: Returns WSQ Encoded Data
		 *                        </p><p><b>Failure</b>: return null (if the Invalid Inputs/memory occurs)</p>
		 */

		public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean bLSIinfo){
			byte[] bOut = null;
			try {

				// Only 256 by 400 images are accepted: 12 header bytes plus 256 * 400 = 102400
				// pixels.
				if (bRAWImageData == null || bRAWImageData.length != 102412) {
					Log.e(TAG,
							bRAWImageData == null ? "Invalid bRAWImageData "
									: "Invalid bRAWImageData Length "
											+ bRAWImageData.length);
					return null;
				}

				// The bitrate passed to WsqEncoder must lie within 0.75..2.25 inclusive.
				if (fBitrate < 0.75f || fBitrate > 2.25f) {
					Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");
					return null;
				}

				if (help)
					Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");
				if (help)
				Log.i(TAG, "bConvertRAW2WSQ Raw_Len: "
							+ bRAWImageData.length);
				if (help)
				Log.i(TAG, bLSIinfo ? "NIST Header is Required"
						: "NIST Header is NOT Required");
				// Drops the raw header so that data holds only pixels.
				byte[] data = new byte[bRAWImageData.length - 12];
 System.arraycopy(bRAWImageData, 12, data, 0, data.length);
				if(help)
					Log.e(TAG, "Creating Bitmap");
				byte[] trans = new byte[data.length];
//ow=256; oh=400;
				for (int r = 400 - 1, c = 0, cc = 0; r >= 0; r--, c = 0) {
					// Same row flip as in bConvertWsq2Raw, so a raw image produced by that method
					// gets its row order back before encoding.
					for (; c < 256; c++, cc++) {
				          trans[cc] = data[(r * 256) + c];
				}
			}
				if(help)
				  Log.e(TAG, "Bitmap Rotated");

				// WsqImage is built from the flipped pixels with fixed 256 by 400 dimensions.
				WsqImage wi = new WsqImage(trans, 256, 400, -1, 8, 1);
				if(help)
				  Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");
				ByteArrayOutputStream bOtemp = new ByteArrayOutputStream();
				// The encoder writes into an in-memory stream whose bytes become the result;
				// bLSIinfo and the empty string are passed straight through.
				WsqEncoder.encode(bOtemp, wi, fBitrate, bLSIinfo, "");

				bOut = bOtemp.toByteArray();
				if(help)
				  Log.e(TAG, (bOut != null) ? "Error bout len ....... "
						+ bOut.length : "Error due to bytos.......");

				return bOut;
			} catch (Exception e) {
				if(help){
				  Log.e(TAG, "Exception in conversion.... ");
				  e.printStackTrace();
				}
				return null;
			}
		}

	    /**
	     * Chains bConvertWsq2Raw and bConvertRaw2bmp. If the first returns null, the second logs
	     * the null input and returns null; any exception also gives null.
	     */
	    public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData) {
			try {
				byte[] bytes = null;
				if (help)
					Log.d(TAG,"bConvertWSQ2BMP");
				if (bWSQImageData == null || bWSQImageData.length == 0) {
					Log.e(TAG,
						bWSQImageData == null ? "Invalid bWSQImageData "
								: "Invalid bWSQImageData Length "
										+ bWSQImageData.length);
					return bytes;
				}

				bytes = bConvertRaw2bmp(bConvertWsq2Raw(bWSQImageData));
			return bytes;
			} catch (Exception e) {
			}
			return null;
		}

		/*
		 * Function Name        : bConvertRaw2bmp
		 * Description          : To encode Raw data to Bmp format Data
		 * Parameter            : bUncompressedRawImageData: UnCompressed Raw Data (<b>It will have 12 bytes Data Header Followed by Raw Image Data</b>)
		 * Return type          : byte[]
		 *                        </p><p><b>Success</b>: Returns Bmp Encoded Data
		 *                        </p><p><b>Failure</b>: return null (if the Invalid Inputs/memory occurs)</p>
		 */

		public static byte[] bConvertRaw2bmp(
				byte[] bUncompressedRawImageData){
			if (help)
				  Log.d(TAG,"ConvertRaw2bmp");
			byte[] bOutImageData = null;
			if (bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0) {
			   Log.e(TAG,
			   bUncompressedRawImageData == null ? "Invalid bUncompressedRawImageData "
			                : "Invalid bUncompressedRawImageData Length "
			                 + bUncompressedRawImageData.length);
			return bOutImageData;
			}
			try {
			BitmapFileHeader fh = new BitmapFileHeader();
			BitmapInfoHeader ih = new BitmapInfoHeader();
			byte[] bRawCopy = new byte[bUncompressedRawImageData.length];
			// 1078 is 14 file-header bytes, 40 info-header bytes and a 256-entry palette of 4
			// bytes each, which is the offset where pixel data starts.
			bOutImageData = new byte[bUncompressedRawImageData.length+1078];
			 System.arraycopy(bUncompressedRawImageData, 0, bRawCopy, 0, bUncompressedRawImageData.length);
			 fh.signature1 = (byte) 0x42;
			 fh.signature2 =(byte) 0x4d;
			 // The recorded file size leaves out the raw header: a 102412-byte input gives 102400
			 // + 1078 = 103478.
			 fh.fileSize = bOutImageData.length-12;
			 fh.reserved = 0;
			 fh.dataOffset = 1078;
			 ih.headerSize = 40;
			 // Width comes from raw header bytes 4–5 and height from bytes 2–3, with the high byte
			 // shifted left by 8.
			 ih.width = bRawCopy[5]<<8|bRawCopy[4];
			 ih.height = bRawCopy[3]<<8|bRawCopy[2];
			 ih.planes = 1;
			 ih.bitCount = bRawCopy[11];
			 ih.compression = 0;
			 ih.imageSize = 0;
			 ih.xPixelsPerMeter = 0;
			 ih.yPixelsPerMeter = 0;
			 ih.colorsUsed = 0;
			 ih.colorsImportant = 0;
			 int i = 0;

			bOutImageData[i++] = fh.signature1;
			bOutImageData[i++] = fh.signature2;
			// Add Size
			bOutImageData[i++] =(byte) fh.fileSize;
			bOutImageData[i++] =(byte) (fh.fileSize >> 8);
			bOutImageData[i++] = (byte) (fh.fileSize >> 16);
			bOutImageData[i++] = (byte) (fh.fileSize >> 24);
			// reserved
			bOutImageData[i++] =(byte)  fh.reserved;
			bOutImageData[i++] = (byte) fh.reserved;
			bOutImageData[i++] = (byte) fh.reserved;
			bOutImageData[i++] = (byte) fh.reserved;
			// add offset
			bOutImageData[i++] =(byte)  fh.dataOffset;
			bOutImageData[i++] = (byte) (fh.dataOffset >> 8);
			bOutImageData[i++] =(byte)  (fh.dataOffset >> 16);
			bOutImageData[i++] =(byte)  (fh.dataOffset >> 24);
			// Info header
			// add header size
			bOutImageData[i++] =(byte)  ih.headerSize;
			bOutImageData[i++] =(byte)  (ih.headerSize >> 8);
			bOutImageData[i++] =(byte)  (ih.headerSize >> 16);
	        bOutImageData[i++] =(byte)  (ih.headerSize >> 24);

	        // add width
	        bOutImageData[i++] =(byte)  ih.width;
	        bOutImageData[i++] =(byte)  (ih.width >> 8);
	        bOutImageData[i++] = (byte) (ih.width >> 16);
		    bOutImageData[i++] =(byte)  (ih.width >> 24);

		    // add height
		    bOutImageData[i++] = bRawCopy[2];
	        bOutImageData[i++] = bRawCopy[3];
	        // The height bytes are the raw header's bytes 2 and 3, written just above, followed
	        // here by two zero high bytes. A positive height tells BMP readers that the first
	        // stored row is the bottom one.
	        bOutImageData[i++] = (byte) 0x00;
		    bOutImageData[i++] =(byte)  0x00;

		    // add planes
		    bOutImageData[i++] =(byte)  ih.planes;
		    bOutImageData[i++] =(byte)  (ih.planes >> 8);
		    // add bpp
		    bOutImageData[i++] = (byte) (8);
			bOutImageData[i++]= (byte) (0);

			 // compression
			bOutImageData[i++] =(byte)  ih.compression;
			bOutImageData[i++] = (byte) (ih.compression >> 8);
			bOutImageData[i++] =(byte)  (ih.compression >> 16);
			bOutImageData[i++] =(byte)  (ih.compression >> 24);
			// imgsize
			bOutImageData[i++] =(byte)  ih.imageSize;
		    bOutImageData[i++] =(byte)  (ih.imageSize >> 8);
		    bOutImageData[i++] =(byte)  (ih.imageSize >> 16);
		    bOutImageData[i++] =(byte)  (ih.imageSize >> 24);
		   // add xpm
		   bOutImageData[i++] =(byte)  ih.xPixelsPerMeter;
		   bOutImageData[i++] =(byte)  (ih.xPixelsPerMeter >> 8);
		   bOutImageData[i++] =(byte)  (ih.xPixelsPerMeter >> 16);
		   bOutImageData[i++] =(byte)  (ih.xPixelsPerMeter >> 24);
		    // add ypm
		    bOutImageData[i++] =(byte)  ih.yPixelsPerMeter;
		    bOutImageData[i++] =(byte)  (ih.yPixelsPerMeter >> 8);
		    bOutImageData[i++] =(byte)  (ih.yPixelsPerMeter >> 16);
		    bOutImageData[i++] =(byte)  (ih.yPixelsPerMeter >> 24);
		    // add colors used
		    bOutImageData[i++] =(byte)  ih.colorsUsed;
		    bOutImageData[i++] =(byte)  (ih.colorsUsed >> 8);
		    bOutImageData[i++] =(byte)  (ih.colorsUsed >> 16);
	        bOutImageData[i++] =(byte)  (ih.colorsUsed >> 24);
	        // add colors important
	        bOutImageData[i++] =(byte)  ih.colorsImportant;
	        bOutImageData[i++] =(byte)  (ih.colorsImportant >> 8);
	        bOutImageData[i++] =(byte)  (ih.colorsImportant >> 16);
	        bOutImageData[i++] =(byte)  (ih.colorsImportant >> 24);

	         // Grayscale palette: entry n has blue, green and red all equal to n plus a zero byte,
	         // so each pixel byte is shown as its own gray level.
	         int iNEntry; // grayscale palette
	         for (iNEntry = 0; iNEntry <= 255; iNEntry++) {
	        	bOutImageData[i++] = (byte)iNEntry;
			    bOutImageData[i++] = (byte)iNEntry;
			    bOutImageData[i++] = (byte)iNEntry;
			    bOutImageData[i++] = 0;

	         }
	        // Pixels follow the palette at offset 1078, copied in their raw order without the
	        // 12-byte raw header.
	        System.arraycopy(bRawCopy, 12, bOutImageData, i, bRawCopy.length-12);
			}
			catch (Exception e) {
			e.printStackTrace();
			return null;
			}
			return bOutImageData;
		 }

		  /**
		   * Builds a 24-bit BMP file from a Bitmap 384 pixels wide: 54 header bytes, then rows
		   * from bottom to top, with each pixel as blue, green, red. A bitmap in any config other
		   * than RGB_565 is first redrawn as RGB_565. Returns null for a null bitmap, any other
		   * width, or any exception.
		   */
		  public static byte[] bGetBmpFileData(Bitmap bmp) {

				if (bmp == null)
					return null;

				if (bmp.getWidth() != 384) {
					Log.e(TAG, 	"Invalid Input BMP Image,  Width:" + bmp.getWidth()
					 					+ ", Height:" + bmp.getHeight());
					return null;
				}

				Bitmap bmp1 = (bmp.getConfig() == Bitmap.Config.RGB_565) ? bmp : convertToRgb565(bmp);

				boolean toAddPadding = false;

				try {
					int width = bmp1.getWidth(); // WIDTH;
					int height = bmp1.getHeight(); // HEIGHT;
					int iEntryInFile = 54;
					// A width of 384 is a multiple of 4, so no padding bytes are added and each
					// row is 384 * 3 = 1152 bytes.
					toAddPadding = isWidthPadded(width);
					byte[] padData = null;
					int padSize = 0;

					// extra from width should be put as extra padding in each
					// row
					if (toAddPadding) {
						padSize = 4 - width % 4;
						padData = new byte[padSize * 3];
						for (int i = 0; i < padData.length; i++) {
							padData[i] = (byte) 0xFF;
						}
					}

					int[] triplets = new int[width * height];
					// For width 384 and height 400, imageDataSize is 153600 * 3 = 460800 and
					// fileSize is 460854.
					int totalNoOfExtraBytes = padSize * height * 3;
					int imageDataSize = triplets.length * 3 + totalNoOfExtraBytes;
					int fileSize = imageDataSize + iEntryInFile;

					// Pixels come back as ARGB ints, row by row from the top.
					bmp1.getPixels(triplets, 0, width, 0, 0, width, height);

					ByteBuffer bytes = ByteBuffer.allocate(fileSize);

					// add signature
					bytes.put((byte) 0x42);
					bytes.put((byte)0x4D);

					// Add Size
					bytes.put( intToBytes4(fileSize));
					// pad or reserved
					bytes.put( shortToBytes((short) 0));
					bytes.put(shortToBytes((short) 0));

					// add offset
					bytes.put(intToBytes4(iEntryInFile));

					// Info header
					// add header size
					bytes.put(intToBytes4(40));

					// add width
					bytes.put(intToBytes4(width));

					// add height
					bytes.put(intToBytes4(height));

					// add planes
					bytes.put(shortToBytes((short)1));

					// add bpp
					bytes.put(shortToBytes((short)24));

					// compression
					bytes.put(intToBytes4(0));

					// add imgsize
					bytes.put(intToBytes4(imageDataSize));

					// add pixels per meter
					bytes.put(intToBytes4(0));
					bytes.put(intToBytes4(0));

					// add colors
					bytes.put(intToBytes4(0));
					bytes.put(intToBytes4(0));

					// Writes row height - 1 first, the bottom-up order BMP expects for a positive
					// height.
					int y = height;
					for (; y > 0; y--) {
						for (int x = (y - 1) * width; x < y * width; x++) {
							bytes.put( pixelToBmpBytes(triplets[x]));

							if (toAddPadding && isRowEnd(width, x)) {
								// pad the end of the row
								bytes.put( padData);
							}
						}
					}

					return bytes.array();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

		  /**
		   * Splits an ARGB int into blue, green and red bytes and drops alpha; 0xFF102030 gives
		   * 0x30, 0x20, 0x10.
		   */
		  private static byte[] pixelToBmpBytes(int pixVal) throws IOException {
				byte[] bytes = new byte[] { (byte) (pixVal & 0xFF), // B
						(byte) ((pixVal & 0xFF00) >> 8), // G
						(byte) ((pixVal & 0xFF0000) >> 16) // R
				};
				return bytes;
			}

		  /**
		   * Widens a 256 by 400 image to 384 by 400 by adding a white 64-pixel strip on each side,
		   * the width bGetBmpFileData requires, and returns that BMP file. Other sizes give null,
		   * and image must not be null.
		   */
		  public static byte[] bGetFpsImageBmpData(Bitmap image) {
			    if ((image.getWidth() != 256) ||
			    		(image.getHeight() != 400)) {
			    	Log.e(TAG, "Invalid Input Fps Image,  Width:" + image.getWidth() + ", Height:"
									+ image.getHeight());
			    	return null;
			    }

			    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
			    paint.setStyle(Paint.Style.FILL);
			    paint.setColor(Color.WHITE);

			    Bitmap bitmap1 = Bitmap.createBitmap(64, 400,
          Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap1);
				canvas.drawPaint(paint);
				canvas.save();
				canvas.restore();

				Bitmap bitmap2 = Bitmap.createBitmap(64, 400,                                        Bitmap.Config.RGB_565);
				Canvas canvas1 = new Canvas(bitmap2);
				canvas1.drawPaint(paint);
				canvas1.save();
				canvas1.restore();

				// 64 + 256 + 64 = 384, and all three bitmaps are 400 high, so mergeBitmaps does
				// not reject them.
				image = mergeBitmaps(bitmap1,image,bitmap2);
				if (help)
					Log.d(TAG, "The Final bitmap is   " +
						"Width:" + image.getWidth()
					+ ", Height:" + image.getHeight());

				return bGetBmpFileData(image);

			}

	/**
	 * Returns true for positive x that are multiples of width - 1; x = 0 is excluded.
	 */
	private static boolean isRowEnd(
						 int width, int x) {

		if (x > 0 && x % (width - 1) == 0)
			return true;

		return false;

	}

	/**
	 * True when width is not a multiple of 4.
	 */
	private static boolean isWidthPadded(int width) {
		return (width % 4 > 0);
	}

	   /**
	    * Returns bmp unchanged if it is already RGB_565; otherwise draws it at the origin onto a
	    * new RGB_565 bitmap of the same size. Returns null if drawing throws.
	    */
	   private static Bitmap convertToRgb565(
			 Bitmap bmp) {
			try {

				if (bmp.getConfig() == Bitmap.Config.RGB_565
						)
					return bmp;

				Bitmap bRet = Bitmap.createBitmap(bmp.getWidth(),
						bmp.getHeight(), Bitmap.Config.RGB_565);

				Canvas canvas = new Canvas(bRet);

				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				canvas.drawBitmap(bmp, 0, 0, paint);
				return bRet;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
   /**
    * Places l, c and r side by side in a new RGB_565 bitmap whose width is the sum of theirs.
    * Returns null unless all three have the same height.
    */
   private static Bitmap mergeBitmaps(
   		 Bitmap l, Bitmap c, Bitmap r) {
   	if (help)
   		Log.d(TAG,"mergeBitmap");
   	if ((l.getHeight() != c.getHeight())||
          (l.getHeight() != r.getHeight())) {
	        		 return null;
	         }

	   int totalWidth = l.getWidth() + c.getWidth() + r.getWidth();
	   if (help)
	   Log.d(TAG, "Resultant Width : " + totalWidth);
	   	   Bitmap bitmap = Bitmap.createBitmap(totalWidth, l.getHeight(),Bitmap.Config.RGB_565);
	   Canvas canvas = new Canvas(bitmap);
	   canvas.drawBitmap(l, 0f, 0f, null);
	   canvas.drawBitmap(c, l.getWidth(), 0f, null);
	   canvas.drawBitmap(r, l.getWidth() + c.getWidth(), 0f, null);
	    return bitmap;
	     }

}
