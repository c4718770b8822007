/*
 * Exercises CharBuffer over a StringReader: one-based look-ahead with la, which reaches past the
 * buffer's capacity and answers -1 past the end, single and counted consume, and the line and
 * column counters. A carriage return is dropped from the stream, which the last test also checks
 * through the SQL parser.
 */
package com.lanritec.aes.utils;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class CharBufferTest {

	@Test
	public void lookAheadConsumeAndPositions() throws Exception {
		CharBuffer buffer = new CharBuffer(new StringReader("ab\r\ncdefghij"), 4);
		assertEquals('a', buffer.la(1));
		// The '\r' is not counted, so the third character seen is '\n'.
		assertEquals('\n', buffer.la(3));
		// past the capacity of 4
		assertEquals('g', buffer.la(8));
		assertEquals('j', buffer.la(11));
		assertEquals(-1, buffer.la(12));
		assertEquals('a', buffer.consume());
		assertEquals(1, buffer.getLineNo());
		// getCharPos is the one-based column of the next character, so after consuming 'a' it is
		// 2.
		assertEquals(2, buffer.getCharPos());
		buffer.consume(2);
		assertEquals(2, buffer.getLineNo());
		assertEquals(1, buffer.getCharPos());
		assertEquals('c', buffer.consume());
		assertEquals('d', buffer.la(1));
		assertEquals(2, buffer.getCharPos());
	}

	@Test
	public void endOfInput() throws Exception {
		CharBuffer buffer = new CharBuffer(new StringReader("xyz"), 2);
		assertEquals('z', buffer.la(3));
		assertEquals(-1, buffer.la(4));
		buffer.consume(3);
		assertEquals(-1, buffer.la(1));
		// Consuming all three characters leaves the column at 4 even though nothing follows.
		assertEquals(4, buffer.getCharPos());
		assertEquals(-1, buffer.consume());
		assertEquals(-1, buffer.consume());
		assertEquals(-1, buffer.la(1));
	}

	@Test
	public void refillAfterTheBufferIsConsumed() throws Exception {
		CharBuffer buffer = new CharBuffer(new StringReader("abcdefg"), 3);
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = buffer.consume()) != -1) {
			sb.append((char) c);
		}
		assertEquals("abcdefg", sb.toString());
	}

	@Test
	public void skippedCarriageReturnDoesNotShortenTheRead() throws Exception {
		CharBuffer buffer = new CharBuffer(new StringReader("abcd\r\nefgh"), 4);
		assertEquals('\n', buffer.la(5));
		assertEquals('e', buffer.la(6));
		// A literal that spans \r\n comes back with only the newline.
		com.lanritec.aes.utils.sql.SQLParser parser = new com.lanritec.aes.utils.sql.SQLParser();
		parser.parse("SELECT a FROM t WHERE b = 'abcdefghijklmnopqrstuvwxyz\r\nABC'");
		assertEquals("[b = 'abcdefghijklmnopqrstuvwxyz\nABC']", parser.getCriteriaList().toString());
	}
}
