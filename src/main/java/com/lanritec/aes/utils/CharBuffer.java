package com.lanritec.aes.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Basically, this class creates a char array buffer, and allows the parser to
 * lookahead an arbitrary number of characters. This is usefull when scanning for
 * many types of characters. This class also keeps track of positional information
 * in the input Stream.
 *
 */
public class CharBuffer {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: CharBuffer.java,v 1.3 2009/02/11 11:57:46 devone Exp $";
	
	/**
	 * mBufferPos is the index of the next character to hand out. mEndOfPopulatedBuffer is the
	 * index of the last filled slot, inclusive, so the unconsumed characters are
	 * mBuffer[mBufferPos..mEndOfPopulatedBuffer]. It is -1 until a slot is filled, so empty input
	 * holds no character.
	 */
	private Reader mSource;
	private int mBufferCapacity;
	private boolean bMoreData = true;
	/**
	 * Held as int rather than char so the -1 end-of-input value from Reader.read() fits in the
	 * same array.
	 */
	private int mBuffer[];
	private int mBufferPos;
	private int mEndOfPopulatedBuffer = -1;
	/**
	 * Line and character position both start at 1. They describe the position after the last
	 * consumed character.
	 */
	private int mLineNo = 1;
	private int mCharPos = 1;
	
	
	/**
	 * Create the buffer, and read an initial amount of characters
	 * into it.
	 * @param r
	 * @param initCapacity
	 * @throws IOException
	 */
	public CharBuffer(Reader r, int initCapacity) throws IOException {

		mSource = r;
		mBufferCapacity = initCapacity;
		mBuffer = new int[initCapacity];
		mBufferPos = 0;
		
		// preload the buffer with initCapacity characters...
		readCharsIntoBuffer(0,initCapacity);
	}

	/**
	 * Whether the stream may hold additional data. This is set to false
	 * when a read operation encounters EOF.
	 * @return
	 */
	private boolean isMoreData() {
		return bMoreData;
	}
	
	/**
	 * Attempts to populate the buffer up to charsToRead...returns the number
	 * of characters that were actually read and placed in the buffer. Carriage
	 * returns are skipped.
	 * @param bufferStartPos
	 * @param charsToRead
	 * @return
	 * @throws IOException
	 */
	private int readCharsIntoBuffer(int bufferStartPos, int charsToRead) throws IOException {
		
		int charsRead = 0;
		
		// Only stored characters count toward charsToRead, so a skipped carriage return does not
		// shorten the read.
		while (charsRead < charsToRead && isMoreData()) {
			int c =  mSource.read();
			
			// Once EOF is seen, bMoreData stays false and the reader is closed, so no later call
			// reads from it again.
			if (c == -1) {
				bMoreData = false;
				mSource.close();
				break;
			} else if (c == '\r') {
				continue;
			} else {
				mBuffer[bufferStartPos + charsRead] = c;
				// This is updated only when a character is stored. If nothing is read, the
				// previous end index is kept.
				mEndOfPopulatedBuffer = bufferStartPos + charsRead;
				charsRead++;
			}
		}
		
		return charsRead;
	}
	
	
	/**
	 * Consume the next aCharsToConsume number of characters in the buffer.
	 * This does nothing with the characters retrieved. It reads them into
	 * the buffer if one or more are not present, and then sets them up for
	 * consumption the next time a read is intended.
	 * @param charsToConsume
	 * @throws IOException
	 */
	public void consume(int charsToConsume) throws IOException {
		for (int i=0; i< charsToConsume; i++) {
			consume();
		}
	}
	
	
	/**
	 * Extract the line number and character position within the line
	 * @param aChar
	 */
	private void updatePositionStats(int aChar) {
		// Example: after consuming "ab\nc" the line is 2 and the character position is 2.
		if (aChar == '\n') {
			mLineNo++;
			mCharPos = 1;
		} else {
			mCharPos++;
		}	
	}

	/**
	 * Pretty much the same concept as consume(), except that it returns
	 * the read character. This method increments the current position
	 * while iterating over the buffer, but the next time this method gets
	 * called, it first checks to see if the buffer is at its max, and if it
	 * is, the buffer is reset once again. This allows array position
	 * information to be used to extract keywords directly.
	 * @return
	 * @throws IOException
	 */
	public int consume() throws IOException {
		
		if (mBufferPos <= mEndOfPopulatedBuffer) {
			// we can return a character from the current buffer!
			int theChar = mBuffer[mBufferPos++];
			updatePositionStats(theChar);
			return theChar;
		}
		
		// read the next chunk into the buffer
		int readCharCount = readCharsIntoBuffer(0,mBuffer.length);
		
		// At end of input -1 is returned. Since bMoreData stays false, every later call also
		// returns -1.
		if (readCharCount == 0) {
			//make sure we cannot call this again
			mBuffer[0] = -1;
			mEndOfPopulatedBuffer = 0;
		} else {
			mBufferPos = 0;
			int theChar = mBuffer[mBufferPos++];
			updatePositionStats(theChar);
			return theChar;
		}
		return -1;
	}  
	
	/**
	 * This method is invoked when a request to something past the
	 * current buffer occurs.
	 * @param charsToRead the total number of characters to read in the new buffer
	 * @throws IOException
	 */
	private void expandBuffer(int charsToRead) throws IOException {
	
		// copy the current buffer into a larger copy
		int[] newBuffer = new int[charsToRead];
		
		// Only the unconsumed range is carried over; characters already consumed are dropped.
		int i = mBufferPos;
		int j = 0;
		
		while (i <= mEndOfPopulatedBuffer) {
			newBuffer[j++] = mBuffer[i++];
		}
		
		//reset the buffer
		mBuffer = newBuffer;
		mBufferPos = 0;
		// j-1 is -1 when nothing was left unconsumed, so the refill then starts at index 0.
		mEndOfPopulatedBuffer = j-1;
		readCharsIntoBuffer(mEndOfPopulatedBuffer+1, mBuffer.length - (mEndOfPopulatedBuffer + 1));
	}
	
	/**
	 * This method is called when a lookahead extends past the current
	 * buffer windows, and sooner or later, a consume() call is executed.
	 * Thus, we basically shift the contents of the buffer so that the
	 * remaining characters are positioned correctly. We also re-read
	 * up to the max of the buffer capacity. If the lookahead has exceeded
	 * this max, then, expand the buffer, and re-read thus ensuring re-reads
	 * are close together.
	 * @param pos
	 * @throws IOException
	 */
	private void handleLookAheadPastCurrentBuffer(int pos) throws IOException {

		// This is true only when pos exceeds the capacity; e.g. capacity 10 and la(12) grow the
		// buffer to exactly 12. Otherwise the existing array is compacted and topped up.
		if (pos-1 > mBuffer.length-1) {
			expandBuffer(pos);
		} else {
			// shift characters down the buffer
			int i = mBufferPos;
			int j = 0;
			while (i <= mEndOfPopulatedBuffer) {
				mBuffer[j] = mBuffer[i++];
				j++;
			}
	
			//reset data in the buffer
			mBufferPos = 0;
			mEndOfPopulatedBuffer = j-1;
			readCharsIntoBuffer(mEndOfPopulatedBuffer+1, mBuffer.length - (mEndOfPopulatedBuffer + 1));
		}
	}
	
	/**
	 * Determine what the next character in the sequence will be.
	 * This method looks ahead in the buffer to see what lies ahead
	 * of the current position. It is the responsibility of the parser
	 * to consume() any characters that have been processed in order
	 * to move the current position along in the input Stream.
	 *
	 * 
	 * @param pos where to perform lookahead
	 * @return an int representing the next char in the seq.
	 * @throws IOException
	 */
	public int la(int pos) throws IOException {
		// pos is 1-based: la(1) is the next character to be consumed. Example: mBufferPos 3 and
		// pos 2 read index 4.
		int realPos = mBufferPos + pos - 1;
		
		if (realPos > mEndOfPopulatedBuffer) {
			// After this call mBufferPos is 0, so pos - 1 is the array index to read. -1 is
			// returned when input ends before pos characters.
			handleLookAheadPastCurrentBuffer(pos);
			if (pos - 1 > mEndOfPopulatedBuffer) {
				return -1;
			}
		}
		
		return mBuffer[mBufferPos + pos - 1];
		
	}
	

	/**
	 * Get the last known character position encountered during
	 * parsing.
	 * @return the character position
	 */
	public int getCharPos() {
		return mCharPos;
	}
	
	/**
	 * Get the last known line number encountered during parsing.
	 */
	public int getLineNo() {
		return mLineNo;
	}
}
