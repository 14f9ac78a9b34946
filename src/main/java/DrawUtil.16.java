/*
 * Reads numbered entries out of a multi-part resource archive and draws primitives on a display
 * whose axes are swapped, either through the MIDP Graphics or into Animation's pixel buffer. The
 * archive's first part holds a header of entry ranges and per-part offset tables. seekTo finds an
 * entry's part and byte offset, reopening or skipping the stream while tracking streamPos, and
 * decodeBlock then reads the entry raw or runs an LZMA range decoder over it. The decoder keeps
 * its input, output, probabilities and range state in static fields, so only one decode can run at
 * a time. Every drawing helper maps a logical rectangle (x, y, w, h) to device (screenWidth - y -
 * h, x, h, w) and takes the pixel-buffer path whenever Animation.pixelBuffer is non-null.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil extends Canvas implements OffsetConstants,MenuLayout,Pixelated,SpriteTable,Runnable,ScreenSize
{
	public static int currentMenuId,mode2,frameIndex;
	private static byte[] dataBuffer;
	public static int stateCode;
	public static int stateFlags;
	private static byte[] workBytes;
	
	private static boolean fullscreen;
	private static Animation[] spriteSheets;
	private static short[][] frameTables;
	private static Element[] elements;
	
	private static boolean busy2;
	private static boolean fullRedraw;
	private static Element activeElement;
	static Handler handler;
	
	static Animation[] actors2;
	static boolean active;
	static boolean visible;
	static long timestamp;
	private static int[] intTable;
	private static byte[] byteTable;
	
	private static String title;
	private static String subtitle;
	// Flip extent used by drawRect
	static int fixedWidth = 480;
	
	private static String resourceName;
	private static InputStream dataStream;
	/**
	 * Selects how openStream opens data: 1 means a class resource and 3 means a stream over
	 * archiveBytes from archiveOffset; any other value yields null.
	 */
	private static int sourceType;
	private static byte[] archiveBytes;
	private static int archiveOffset;
	/**
	 * Bytes consumed from dataStream since it was opened. closeStream resets it to zero, and
	 * seekTo compares it with the target offset to choose between skipping forward and reopening.
	 */
	private static int streamPos;
	/**
	 * Read from the archive header and used as the total entry count: the last part's entry count
	 * is this value minus that part's first index.
	 */
	private static short firstBlockSize;
	/**
	 * Offsets of the current part's entries, counted from that part's first byte, with one extra
	 * trailing value so that entry k spans offsets k to k + 1.
	 */
	private static int[] blockOffsets;
	private static short numBlocks;
	/**
	 * First entry index held by each part, in ascending order. Part 0 is the named resource, and
	 * part n is the resource name followed by a dot and n.
	 */
	private static short[] blockStarts;
	private static int currentBlock;
	/**
	 * Flag byte of the last entry located by seekTo, reduced by 127 when that byte marked the
	 * entry as compressed.
	 */
	static int lastByte;
	private static boolean compressed;
	private static byte[] skipBuffer;
	/**
	 * String table loaded once by loadStrings, holding one raw UTF-8 byte array per index.
	 */
	private static byte[][] cachedBytes;
	private static byte[] inBuffer;
	private static int inLength;
	/**
	 * Range coder width and code value are kept in long so the decoder's unsigned 32-bit
	 * arithmetic never turns negative.
	 */
	private static long rangeSize;
	private static long rangeCode;
	private static byte[] outBuffer;
	private static int inPos;
	/**
	 * Adaptive bit probabilities on an 11-bit scale where 2048 means certainty; they are allocated
	 * for each compressed block and released after it.
	 */
	private static short[] probs;
	private static long codeHistory;
	/**
	 * Reset by readObject before readValue runs on the raw stream, then added to streamPos so the
	 * position stays in step.
	 */
	private static int bytesRead;
	
	// Reads a block; blocks flagged as compressed are LZMA-decoded
	private static final byte[] decodeBlock(int blockIndex)
	{
		// seekTo leaves the stream just past the entry's flag byte, sets compressed from that flag
		// and returns the remaining payload length.
		int size = seekTo(blockIndex);
		byte[] result = null;
		if (compressed)
		{
			try
			{
				InputStream source = dataStream;
				int count = size;
				InputStream input = source;
				// One spare byte is allocated beyond the payload and filled with 0xFF below, so a
				// normalisation read one byte past the stored data stays inside the array.
				byte[] header = new byte[count + 1];
				readStream(input, header, 0, count);
				int dataLength = 0;
				// Header bytes 5 to 8 hold the decoded length little-endian, and only these four
				// bytes are used. Example: 00 10 00 00 gives 4096.
				for (int k = 0; k < 4; k++) {
					dataLength += (header[k + 5] & 0xFF) << (k << 3);
				}
				int props;
				// The properties byte packs three values as (pb * 5 + lp) * 9 + lc. Example: 93
				// gives pb = 2, a remainder of 3, lp = 0 and lc = 3.
				int pb = (props = header[0] & 0xFF) / 45;
				int rest;
				int lp = (rest = props % 45) / 9;
				int lc = rest % 9;
				// Shift binds looser than plus, so this is 768 << (lc + lp): 1846 fixed
				// probabilities followed by 768 per literal context. With lc = 3 and lp = 0 that
				// is 1846 + 6144 = 7990.
				int probCount = 1846 + (768 << lc + lp);
				
				outBuffer = new byte[dataLength];
				probs = new short[probCount];
				int outSize = dataLength;
				byte[] buffer = header;
				int pbCopy = pb;
				int lpCopy = lp;
				int lcCopy = lc;
				int twice = probCount << 1;
				int literalProbs = 1846 + (768 << lcCopy + lpCopy);
				short[] probArr = probs;
				// state tracks the kinds of the last few symbols and picks which probability sets
				// are used. rep0 to rep3 are the four most recent match distances, and all start
				// at 1.
				int state = 0;
				boolean afterMatch = false;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				// These masks select the low pb and lp bits of the output position for
				// position-dependent contexts. With pb = 2, positions 0 to 3 give contexts 0 to 3,
				// and the pattern then repeats.
				int pbMask = (1 << pbCopy) - 1;
				int lpMask = (1 << lpCopy) - 1;
				if (twice >= literalProbs << 1)
				{
					// Every probability starts at 1024, an even split on the 2048 scale.
					for (int idx = 0; idx < literalProbs; idx++)
						probArr[idx] = 1024;
					int length = buffer.length;
					
					byte[] buf = buffer;
					inBuffer = buffer;
					
					inLength = length;
					// Range-coded input begins after the 13-byte header. Its first five bytes
					// prime rangeCode, with the range set to its 32-bit maximum.
					inPos = 13;
					rangeCode = 0;
					rangeSize = 4294967295L;
					buf[inLength - 1] = -1;
					for (int idx = 0; idx < 5; idx++)
						rangeCode = rangeCode << 8 | inBuffer[inPos++] & 0xFF;
					while (outPos < outSize)
					{
						int idx = outPos & pbMask;
						// The first bit, drawn from a set indexed by state and position context,
						// separates a literal byte (0) from a match (1).
						if (decodeBit(0 + (state << 4) + idx) == 0)
						{
							// Literal probabilities are chosen by the low lp bits of the position
							// and the top lc bits of the previous byte, 768 per context. Example:
							// lc = 3, lp = 0 and previous byte 0xC5 give 0xC5 >> 5 = 6, so base is
							// 1846 + 4608 = 6454.
							int base = 1846 + 768 * (((outPos & lpMask) << lcCopy) + ((prevByte & 0xFF) >> 8 - lcCopy));
							// After a literal the state falls back toward 0: states below 4 become
							// 0, states 4 to 9 lose 3, and higher states lose 6.
							if (state < 4)
								state = 0;
							else if (state < 10) {
								state -= 3;
							} else
								state -= 6;
							// Directly after a match, the byte at distance rep0 guides decoding.
							// Each bit uses a probability chosen by the matching bit of that byte
							// until the first disagreement, and the plain literal tree then
							// finishes the remaining bits.
							if (afterMatch) {
								byte matchByte = outBuffer[outPos - rep0];
								int base2 = base;int sym = 1;
								do {
									int matchBit = matchByte >> 7 & 0x1;
									matchByte <<= 1;
									int decoded = decodeBit(base2 + (matchBit + 1 << 8) + sym);
									sym = sym << 1 | decoded;
									if (matchBit != decoded) {
										while (sym < 256)
											sym = sym << 1 | decodeBit(base2 + sym);
										break;
									}
								} while (sym < 256);
								prevByte = sym & 0xFF;
								afterMatch = false;
							} else {
								int base2 = base;int sym = 1;
								// A plain literal is eight bits read down a binary tree; sym
								// starts at 1 and ends as 256 plus the byte.
								while ((sym = sym << 1 | decodeBit(base2 + sym)) < 256) {}
								prevByte = sym & 0xFF;
							}
							outBuffer[(outPos++)] = (byte)prevByte;
						} else {
							afterMatch = true;
							int len;
							// A 1 here reuses a stored distance instead of decoding a new one.
							if (decodeBit(state + 192) == 1) {
								if (decodeBit(state + 204) == 0) {
									// When rep0 is chosen, a further 0 copies exactly one byte
									// from distance rep0 and skips length decoding.
									if (decodeBit(240 + (state << 4) + idx) == 0) {
										state = state < 7 ? 9 : 11;
										prevByte = outBuffer[(outPos - rep0)] & 0xFF;
										outBuffer[(outPos++)] = (byte)prevByte;
										continue;
									}
								} else { int dist;
										// Choosing rep1, rep2 or rep3 moves that distance to the
										// front and shifts the newer ones back one place, so the
										// four stay ordered by recency.
										if (decodeBit(state + 216) == 0) {
											dist = rep1;
										} else {
											if (decodeBit(state + 228) == 0) {
												dist = rep2;
											} else {
												dist = rep3;
												rep3 = rep2;
											}
											rep2 = rep1;
										}
										rep1 = rep0;
										rep0 = dist;
								}
								// Repeated matches use the length coder at 1332, and new matches
								// use the one at 818.
								len = decodeLength(1332, idx);
								state = state < 7 ? 8 : 11;
							} else
							{
								// A new distance pushes the history back one place, and rep3's old
								// value is dropped.
								rep3 = rep2;
								rep2 = rep1;
								rep1 = rep0;
								state = state < 7 ? 7 : 10;
								len = decodeLength(818, idx);
								
								int slot;
								// The distance slot is a 6-bit tree whose probability set depends
								// on the decoded length, capped at 3. Slots 0 to 3 are the
								// distance itself.
								if ((slot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
									// Higher slots carry the top two bits of the distance and the
									// count of lower bits that follow. Example: slot 9 gives shift
									// 3 and base 24, so the distance lies in 24 to 31 before the
									// final increment.
									int shift = (slot >> 1) - 1;
									int base3 = (2 | slot & 0x1) << shift;
									if (slot < 14) {
										rep0 = base3 + decodeReverse(base3 + 688 - slot - 1, shift);
									} else {
										// Large slots send all but the lowest four bits with a
										// fixed probability of one half by halving the range; the
										// last four bits come from the reverse tree at 802.
										int direct = shift - 4;
										long rng = rangeSize;
										long cd = rangeCode;
										int dist = 0;
										for (int bit = direct; bit > 0; bit--) {
											rng >>= 1;
											dist <<= 1;
											if (cd >= rng) {
												cd -= rng;
												dist |= 1;
											}
											if (rng < 16777216L) {
												rng <<= 8;
												cd = cd << 8 | inBuffer[(inPos++)] & 0xFF;
											}
										}
										rangeSize = rng;
										rangeCode = cd;
										int dist2;
										rep0 = (dist2 = base3 + (dist << 4)) + decodeReverse(802, 4);
									}
								} else rep0 = slot;
								// Stored distances are one more than the decoded value, so slot 0
								// copies the byte just written.
								rep0++;
							}
							// Decoded length 0 stands for the shortest match of 2 bytes, and the
							// copy stops early once the output is full. When rep0 is smaller than
							// the length, the copy overlaps itself and repeats the most recent
							// bytes.
							len += 2;
							do { prevByte = outBuffer[(outPos - rep0)] & 0xFF;
								outBuffer[(outPos++)] = (byte)prevByte;
							} while ((--len > 0) && (outPos < outSize));
						}
					}
				}
				// The decoder buffers are dropped before returning so their memory can be
				// reclaimed between blocks.
				probs = null;
				inBuffer = null;
				System.gc();
				// streamPos advances by the payload size only here. If anything above throws, the
				// exception is swallowed, streamPos is left unchanged and null is returned.
				streamPos += size;
				result = outBuffer;
				outBuffer = null;
			}
			catch (Exception ex) {}
		}
		else
		{
			// Uncompressed payloads are copied straight from the stream, and readFully advances
			// streamPos.
			readFully(result = new byte[size], 0, result.length);
		}
		return result;
	}
	
	/**
	 * Loads the offset table for currentBlock as count + 1 little-endian 32-bit values, where
	 * count is the number of entries in that part. Example: starts {0, 40} with a total of 70 give
	 * part 1 thirty entries and 31 offsets.
	 */
	private static final void readOffsets()
	{
		int count;
		if (currentBlock == numBlocks - 1)
			count = firstBlockSize - blockStarts[currentBlock];
		else {
			count = blockStarts[(currentBlock + 1)] - blockStarts[currentBlock];
		}
		blockOffsets = new int[count + 1];
		for (int k = 0; k < count + 1; k++)
			blockOffsets[k] = (readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24));
	}
	
	/**
	 * Opens a named archive as a class resource and reads its header: the total, the part count,
	 * each part's first entry, and then part 0's offsets. Opening the name that is already open
	 * does nothing, so seekTo clears resourceName first to force a reread.
	 */
	static final void openArchive(String name)
	{
		String path = name;
		sourceType = 1;
		int index = 0;
		
		Object holder = null;
		String newPath = path;
		if ((resourceName == null) || (newPath == null) || (newPath.compareTo(resourceName) != 0))
		{
			releaseResources2();
			resourceName = newPath;
			archiveBytes = null;
			archiveOffset = 0;
			dataStream = openStream(resourceName);
			
			firstBlockSize = (short)readShort();
			blockStarts = new short[numBlocks = (short)readShort()];
			for (int k = 0; k < numBlocks; k++)
				blockStarts[k] = (short)readShort();
			currentBlock = 0;
			readOffsets();
		}
	}
	
	/**
	 * Returns null for source type 2 or an unknown type, and also when the resource is not found.
	 */
	private static InputStream openStream(String path)
	{
		InputStream stream = null;
		if (sourceType == 3) {
			stream = new ByteArrayInputStream(archiveBytes, archiveOffset, archiveBytes.length - archiveOffset);
		} else if ((sourceType != 2) && (sourceType == 1)) {
			InputStream resourceStream;
			// The lookup goes through the String class, so a path without a leading slash is
			// resolved relative to the java.lang package.
			stream = resourceStream = "".getClass().getResourceAsStream(path);
		}
		return stream;
	}
	
	/**
	 * Closes the current stream and, for an in-memory archive, drops its bytes before requesting
	 * garbage collection.
	 */
	private static final void releaseResources2()
	{
		closeStream();
		if (sourceType == 3)
			archiveBytes = null;
		System.gc();
	}
	
	/**
	 * streamPos is reset even when no stream was open, so the next opened stream starts counting
	 * from zero.
	 */
	private static final void closeStream()
	{
		if (dataStream != null)
		{
			try
			{
				dataStream.close();
			} catch (Exception ex) {}
			dataStream = null;
		}
		streamPos = 0;
	}
	
	/**
	 * Positions dataStream at an entry and returns its payload length. The part is the last one
	 * whose first index is not above blockIdx. Changing part reopens the stream (for part 0 by
	 * reopening the archive, which rereads its offsets) and loads that part's offsets. Example:
	 * starts {0, 40, 90} and entry 57 give part 1 and relative index 17.
	 */
	private static final int seekTo(int blockIdx)
	{
		int block;
		
		for (block = numBlocks - 1; (block >= 0) && (blockStarts[block] > blockIdx); block--) {}
		
		if (currentBlock != block)
		{
			currentBlock = block;
			releaseResources2();
			if (currentBlock == 0)
			{
				String prevName = resourceName;
				resourceName = null;
				openArchive(prevName);
			}
			else
			{
				dataStream = openStream(resourceName + "." + currentBlock);
				readOffsets();
			}
		} else if (dataStream == null) {
			if (currentBlock == 0)
			{
				String prevName = resourceName;
				resourceName = null;
				openArchive(prevName);
			} else {
				dataStream = openStream(resourceName + "." + currentBlock);
			}
		}
		// rel indexes blockOffsets, and the entry spans offsets rel to rel + 1, including its flag
		// byte.
		int rel = blockIdx - blockStarts[currentBlock];
		int start = blockOffsets[rel];
		int len = blockOffsets[(rel + 1)] - blockOffsets[rel];
		
		int skip = start;
		if (streamPos != skip)
		{
			// Streams only move forward, so a target behind the current position reopens the part
			// and skips from zero; otherwise only the gap is skipped.
			if (streamPos > skip)
			{
				closeStream();
				if (currentBlock == 0) {
					dataStream = openStream(resourceName);
				} else
					dataStream = openStream(resourceName + "." + currentBlock);
			} else {
				skip -= streamPos;
			}
			skipBytes(skip);
		}
		compressed = false;
		if (len > 0)
		{
			int first = readByte() & 0xFF;
			int firstCopy = first;
			lastByte = first;
			// A flag byte of 127 or more marks a compressed payload, and lastByte keeps the flag
			// minus 127. The returned length excludes the flag byte, and an empty entry returns 0
			// without reading one.
			if (first >= 127)
			{
				lastByte -= 127;
				compressed = true;
			}
			len--;
		}
		return len;
	}
	
	/**
	 * Returns the entry's bytes, decompressed when flagged, or null if decompression failed.
	 */
	static final byte[] loadBlock(int blockIndex)
	{
		return decodeBlock(blockIndex);
	}
	
	/**
	 * Advances the stream by count bytes. In-memory streams use skip and count the bytes here;
	 * resource streams read through a 256-byte scratch buffer, where readFully counts them.
	 */
	private static final void skipBytes(int count)
	{
		if (count == 0)
			return;
		if (sourceType == 3)
		{
			streamPos += count;
			try
			{
				for (; count > 0; count = (int)(count - dataStream.skip(count))) {}
			} catch (Exception ex) {}
			return;
		}
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		for (; count > 256; count -= 256)
			readFully(skipBuffer, 0, 256);
		if (count > 0)
			readFully(skipBuffer, 0, count);
	}
	
	/**
	 * Returns the next byte, or -1 at end of stream; a read exception returns 0. streamPos always
	 * advances by one.
	 */
	private static final int readByte()
	{
		int value = 0;
		try
		{
			value = dataStream.read();
		} catch (Exception ex) {}
		streamPos += 1;
		return value;
	}
	
	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234.
	 */
	private static final int readShort()
	{
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}
	
	/**
	 * Loops until count bytes arrive, since read may return fewer. streamPos always advances by
	 * the full count, and exceptions are swallowed, leaving the rest of the buffer as it was.
	 */
	private static final int readFully(byte[] buffer, int offset, int count)
	{
		int pos = 0;int remaining = count;
		try {
			while (remaining > 0)
			{
				int read = dataStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch (Exception ex) {}
		streamPos += count;
		return count;
	}
	
	/**
	 * Reads one serialized value from an entry, decompressing it first when flagged; readValue
	 * then parses either the decoded bytes or the stream directly.
	 */
	private static final Object readObject(int index)
	{
		int idx = index;
		seekTo(index);
		Object result = null;
		bytesRead = 0;
		if (compressed)
		{
			int idx2 = idx;
			byte[] data = decodeBlock(idx);
			result = readValue(new ByteArrayInputStream(data));
		}
		else
		{
			result = readValue(dataStream);
			streamPos += bytesRead;
		}
		return result;
	}
	
	/**
	 * Loads the string table from its own resource once: a count byte, then for each entry a
	 * length byte and that many bytes, so counts and lengths are limited to 255. The archive
	 * stream is saved before and restored after.
	 */
	private static final void loadStrings(String name)
	{
		if (cachedBytes == null)
		{
			InputStream saved = dataStream;
			dataStream = openStream(name);
			int count;
			cachedBytes = new byte[count = readByte()][];
			for (int i = 0; i < count; i++)
			{
				int size = readByte();
				cachedBytes[i] = new byte[size];
				readFully(cachedBytes[i], 0, size);
			}
			try
			{
				dataStream.close();
			} catch (Exception ex) {}
			dataStream = saved;
		}
	}
	
	/**
	 * loadStrings must have run first. Out-of-range indices and undecodable bytes both yield an
	 * empty string.
	 */
	static final String getString(int index)
	{
		if (index >= cachedBytes.length)
			return "";
		try
		{
			return new String(cachedBytes[index], "UTF-8");
		} catch (Exception ex) {}
		return "";
	}
	
	/**
	 * Decodes one bit with an adaptive probability p. The range is split at (range >> 11) * p: a
	 * code below the split is 0 and moves p up by 1/32 of its distance to 2048; otherwise the bit
	 * is 1 and p drops by 1/32 of itself. When the range falls below 2^24, one input byte is
	 * shifted in. Example: range 0xFFFFFFFF with p 1024 splits at about half.
	 */
	private static final int decodeBit(int index)
	{
		long bound = (rangeSize >> 11) * probs[index];
		if (rangeCode < bound) {
			rangeSize = bound;
			probs[index] += (2048 - probs[index] >> 5);
			if (rangeSize < 16777216L) {
				rangeCode = rangeCode << 8 | inBuffer[(inPos++)] & 0xFF;
				rangeSize <<= 8; }
			return 0;
		}
		rangeSize -= bound;
		rangeCode -= bound;
		short i = probs[index]; i = (short)(i - (i >> 5)); probs[index] = i;
		if (rangeSize < 16777216L) {
			rangeCode = rangeCode << 8 | inBuffer[(inPos++)] & 0xFF;
			rangeSize <<= 8; }
		return 1;
	}
	
	/**
	 * Decodes bits most significant first down a tree rooted at base + 1, and removes the leading
	 * 1 at the end. Example: bits = 3 reading 1, 0, 1 ends at 13 and returns 5.
	 */
	private static final int decodeBits(int base, int bits)
	{
		int result = 1;
		for (int k = bits; k > 0; k--) {
			result = (result << 1) + decodeBit(base + result);
		}
		return result - (1 << bits);
	}
	
	/**
	 * Decodes match length minus two with a three-level coder. Values 0 to 7 and 8 to 15 use 3-bit
	 * trees chosen by position context, 8 entries each, and 16 to 271 use one shared 8-bit tree.
	 */
	private static final int decodeLength(int base, int posCtx)
	{
		if (decodeBit(base) == 0)
			return decodeBits(base + 2 + (posCtx << 3), 3);
		if (decodeBit(base + 1) == 0)
			return 8 + decodeBits(base + 130 + (posCtx << 3), 3);
		return 16 + decodeBits(base + 258, 8);
	}
	
	/**
	 * Works like decodeBits, but builds the value least significant bit first. Example: bits 1, 1,
	 * 0 give 3.
	 */
	private static final int decodeReverse(int base, int count)
	{
		int m = 1;int value = 0;
		for (int bitIndex = 0; bitIndex < count; bitIndex++) {
			int bit = decodeBit(base + m);
			m = (m << 1) + bit;
			value |= bit << bitIndex; }
		return value;
	}
	
	
	/**
	 * In pixel-buffer mode the clip is held in Animation's fields rather than in the Graphics.
	 * Returns the device clip's y, which under the axis swap is the logical x of the clip.
	 */
	static final int clipTop(Graphics graphics)
	{
		if (Animation.pixelBuffer != null)
			return Animation.clipY;
		return graphics.getClipY();
	}
	
	/**
	 * Inverts the flip: the result is screenWidth minus the device clip's right edge. Example:
	 * width 240, clip x 40 and clip width 100 give 100.
	 */
	static final int clipLeft(Graphics graphics) {
		if (Animation.pixelBuffer != null)
			return Animation.screenWidth - Animation.clipX - Animation.clipWidth;
		return Animation.screenWidth - graphics.getClipX() - graphics.getClipWidth();
	}
	
	/**
	 * Returns the device clip height, which equals the logical clip's w under the axis swap.
	 */
	static final int clipHeight(Graphics graphics) {
		if (Animation.pixelBuffer != null)
			return Animation.clipHeight;
		return graphics.getClipHeight();
	}
	
	/**
	 * Returns the device clip width, which equals the logical clip's h.
	 */
	static final int clipWidth(Graphics graphics) {
		if (Animation.pixelBuffer != null)
			return Animation.clipWidth;
		return graphics.getClipWidth();
	}
	
	/**
	 * Narrows the clip to a logical rectangle mapped to device coordinates. Example: width 240 and
	 * logical (10, 20, 50, 30) map to (190, 10, 30, 50). In pixel-buffer mode, sizes become right
	 * and bottom edges; the larger start and the smaller end are kept, and the edges are then
	 * turned back into sizes.
	 */
	static final void intersectClip(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = Animation.screenWidth - y - h;
		
		int clipX0 = x;
		int clipY0 = w;
		
		int clipH = h;
		
		int clipW = clipY0;
		if (Animation.pixelBuffer != null)
		{
			Animation.clipWidth += Animation.clipX;
			Animation.clipHeight += Animation.clipY;
			
			int right = clipH + flippedX;
			int bottom = clipW + clipX0;
			Animation.clipX = (Animation.clipX > flippedX ? Animation.clipX : flippedX);
			Animation.clipY = (Animation.clipY > clipX0 ? Animation.clipY : clipX0);
			Animation.clipWidth = (Animation.clipWidth < right ? Animation.clipWidth : right);
			Animation.clipHeight = (Animation.clipHeight < bottom ? Animation.clipHeight : bottom);
			Animation.clipWidth -= Animation.clipX;
			Animation.clipHeight -= Animation.clipY;
			return;
		}
		graphics.clipRect(flippedX, clipX0, clipH, clipW);
	}
	
	/**
	 * Replaces the clip with the mapped rectangle, either in Animation's fields or on the
	 * Graphics.
	 */
	static final void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = Animation.screenWidth - y - h;
		int clipX0 = x;
		int clipY0 = w;
		int clipH = h;
		
		int clipW = clipY0;
		if (Animation.pixelBuffer != null) {
			Animation.clipX = flippedX;
			Animation.clipY = clipX0;
			Animation.clipWidth = clipH;
			Animation.clipHeight = clipW;
			return; }
		graphics.setClip(flippedX, clipX0, clipH, clipW);
	}
	
	/**
	 * Maps each endpoint (px, py) to (screenWidth - py - 1, px). The -1 keeps a single-pixel
	 * column inside the screen, whereas rectangles subtract their size instead.
	 */
	static final void drawLine(Graphics graphics, int x, int y, int w, int h) {
		int fx0 = Animation.screenWidth - y - 1;
		int fy0 = x;
		int fx1 = w;
		
		int fy1 = Animation.screenWidth - h - 1;int fx1c = fx1;
		if (Animation.pixelBuffer != null)
		{
			Animation.drawLinePixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, fx0, fy0, fy1, fx1c, 0xFF000000 | graphics.getColor());
			return;
		}
		
		graphics.drawLine(fx0, fy0, fy1, fx1c);
	}
	
	/**
	 * 0xFF000000 forces an opaque alpha, since getColor returns only the RGB bits.
	 */
	static final void fillRect(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = Animation.screenWidth - y - h;
		
		int clipX0 = x;
		int clipY0 = w;
		int clipH = h;
		
		int clipW = clipY0;
		if (Animation.pixelBuffer != null) {
			Animation.fillRectPixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, flippedX, clipX0, clipH, clipW, 0xFF000000 | graphics.getColor());
			return;
		}
		
		graphics.fillRect(flippedX, clipX0, clipH, clipW);
	}
	
	/**
	 * Mirrors against fixedWidth instead of screenWidth, one pixel further in than fillRect.
	 */
	static final void drawRect(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = fixedWidth - y - h - 1;
		int clipX0 = x;
		int clipY0 = w;
		
		int clipH = h;
		
		int clipW = clipY0;
		if (Animation.pixelBuffer != null) {
			Animation.drawRectPixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, flippedX, clipX0, clipH, clipW, 0xFF000000 | graphics.getColor());
			return;
		}
		
		graphics.drawRect(flippedX, clipX0, clipH, clipW);
	}
	
	/**
	 * Uses the same mapping as fillRect and turns the start angle back by 90 degrees to follow the
	 * swapped axes. It always draws through the Graphics, even in pixel-buffer mode.
	 */
	static final void fillArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle) {
		int flippedX = x;
		int arcX = Animation.screenWidth - y - h;
		
		int arcY = flippedX;int arcW = h;
		
		int arcH = w;int arcHc = arcH;
		startAngle -= 90;
		graphics.fillArc(arcX, arcY, arcW, arcHc, startAngle, arcAngle);
	}
	
	/**
	 * Draws the outline counterpart of fillArc with the same mapping.
	 */
	static final void drawArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle) {
		int flippedX = x;
		int arcX = Animation.screenWidth - y - h;
		
		int arcY = flippedX;int arcW = h;
		
		int arcH = w;int arcHc = arcH;
		startAngle -= 90;
		graphics.drawArc(arcX, arcY, arcW, arcHc, startAngle, arcAngle);
	}
	
	/**
	 * With a pixel buffer, the image is drawn in horizontal strips through a scratch array from
	 * Animation.acquirePixels, each strip holding as many full rows as fit. Example: width 100,
	 * height 250 and a 12000-int array give strips of 120, 120 and 10 rows, and the loop ends when
	 * no rows remain. Otherwise the image is drawn with anchor 20, which is top-left.
	 */
	static final void drawImage(Graphics graphics, Image image, int x, int y, int extra, boolean clipped)
	{
		int pixelCount = 0;
		int rowsDone = 0;
		if (Animation.pixelBuffer != null)
		{
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels;
			int rows = (pixels = Animation.acquirePixels((int[]) null)).length / width;
			int rowStart = 0;
			while (rows != 0)
			{
				rows = rows < height - rowStart ? rows : height - rowStart;
				readImagePixels(image, pixels, 0, width, 0, rowStart, width, rows);
				int rowsCopy = rows;
				int rowWidth = width;
				int destY = y + rowStart;
				
				int rowWidth2 = width;int[] pixels1 = pixels;
				
				Graphics graphics1 = graphics;int rowsC2 = rowsCopy;
				
				int rowW2 = rowWidth2;int destYc = destY;
				
				int destX = x;int[] pixels2 = pixels1;
				
				Graphics graphics2 = graphics;int rowsC3 = rowsC2;
				
				int destYd = destYc;int rowW3 = rowWidth;
				
				int[] pixels3 = pixels2;
				Graphics graphics3 = graphics;
				// Each strip is passed in logical coordinates with mirroring on, so drawRgb
				// applies the same axis swap as the other helpers.
				drawRgb(graphics, pixels3, 0, rowW2, destX, destYd, rowW3, rowsC3, false, true, 0, -1, true);
				
				rowStart += rows;
			}
			return;
		}
		try
		{
			graphics.drawImage(image, x, y, 20);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Draws the three edges through the mapped drawLine, then fills the triangle on the Graphics
	 * with corners mapped as (screenWidth - y, x).
	 */
	static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		drawLine(graphics, x1, y1, x2, y2);
		drawLine(graphics, x1, y1, x3, y3);
		drawLine(graphics, x3, y3, x2, y2);
		graphics.fillTriangle(Animation.screenWidth - y1, x1, Animation.screenWidth - y2, x2, Animation.screenWidth - y3, x3);
	}
	
	/**
	 * Draws an ARGB array at a logical position. Mirroring maps the position like a rectangle and
	 * adds the axis-swap bit 4 to the transform; when the transform already swaps, it removes bit
	 * 4 and toggles bits 1 and 2 instead.
	 */
	static final void drawRgb(Graphics graphics, int[] pixels, int offset, int scanlen, int x, int y, int width, int height, boolean hasAlpha, boolean alphaPremult, int transform, int anchor, boolean mirrored)
	{
		if (mirrored)
		{
			// The extent along the mirrored axis is the height, or the width when the caller's
			// transform already swaps axes.
			int pivot = height;
			if ((transform & 0x4) != 0) {
				pivot = width;
				
				int t1;
				int t2;
				if (((t1 = transform & 0xFFFFFFFB) & 0x2) != 0)
					t2 = t1 & 0xFFFFFFFD;
				else
					t2 = t1 | 0x2;
				if ((t2 & 0x1) != 0)
					transform = t2 & 0xFFFFFFFE;
				else
					transform = t2 | 0x1;
			} else {
				transform |= 4;
			}
			
			int tx = x;
			x = Animation.screenWidth - y - pivot;
			y = tx;
		}
		if (Animation.pixelBuffer != null)
		{
			// The alpha mode passed on is 0 without alpha, 1 with alpha, and 2 when alphaPremult
			// is also set.
			Animation.drawRgbPixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, x, y, pixels, width, height, hasAlpha ? (alphaPremult ? 2 : 1) : 0, transform, -1);
			return;
		}
		if (transform != 0)
		{
			int swap = 0;
			// With an axis swap, the transformed array is the old height wide and the old width
			// tall, and scanlen is set to the new width.
			if ((transform & 0x4) != 0) {
				swap = width;
				width = height;
				height = scanlen;
				scanlen = width;
			}
			
			int t3 = transform;int t4 = height;
			
			int t5 = width;int[] pixels1 = pixels;
			pixels = Animation.applyTransform(pixels, t5, t4, t3, null);
			
			if ((transform & 0x4) != 0) {
				height = swap;
			}
		}
		// The translation is removed and added back into the position, so the image lands at x, y
		// in the caller's translated space and the Graphics ends with its translation unchanged.
		int translateX = graphics.getTranslateX();int translateY = graphics.getTranslateY();
		graphics.translate(-translateX, -translateY);
		graphics.drawRGB(pixels, offset, scanlen, x + translateX, y + translateY, width, height, hasAlpha);
		graphics.translate(translateX, translateY);
	}
}
