/*
 * Tests SQLTokenBuffer over a tokenizer: one-based look-ahead that refills past its buffered
 * tokens, consumption singly and in counts, and matchSequence, which compares token types without
 * consuming. The package-visible buffer helper is shared with ExpressionTest.
 */
package com.lanritec.aes.utils.sql;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class SQLTokenBufferTest implements SQLTokenTypes {

	static SQLTokenBuffer buffer(String aSQL) throws Exception {
		return new SQLTokenBuffer(new SQLTokenizer(new StringReader(aSQL)));
	}

	@Test
	public void lookAheadPastTheRefill() throws Exception {
		SQLTokenBuffer buffer = buffer("a b c d e f g h i j k l m n o p q r s t u v w x y z");
		assertEquals("a", buffer.la(1).getText());
		assertEquals("y", buffer.la(25).getText());
		assertEquals("z", buffer.la(26).getText());
		assertNull(buffer.la(27));
		// Both index 0 and any index past the last token give null.
		assertNull(buffer.la(0));
		assertEquals("a", buffer.consume().getText());
		buffer.consume(2);
		assertEquals("d", buffer.consume().getText());
		for (int i = 0; i < 22; i++) {
			buffer.consume();
		}
		assertNull(buffer.la(1));
		assertNull(buffer.consume());
	}

	@Test
	public void matchSequenceComparesTypesWithoutConsuming() throws Exception {
		SQLTokenBuffer buffer = buffer("t . c = 1");
		assertTrue(buffer.matchSequence(new int[] {IDENTIFIER, PERIOD, IDENTIFIER}));
		// The second argument is how many tokens to skip first: after t . c the next two are = and
		// 1.
		assertTrue(buffer.matchSequence(new int[] {EQUALS, LITERAL}, 3));
		assertFalse(buffer.matchSequence(new int[] {IDENTIFIER, EQUALS}));
		assertFalse(buffer.matchSequence(new int[] {LITERAL, COMMA}, 4));
		assertTrue(buffer.matchSequence(new int[0]));
		assertEquals("t", buffer.la(1).getText());
	}

	@Test
	public void consumeManyReadsPastTheBufferedTokens() throws Exception {
		SQLTokenBuffer buffer = buffer("a b c d e f g h i j k l m n o p q r s t u v w x y z");
		for (int i = 0; i < 18; i++) {
			buffer.consume();
		}
		buffer.consume(5);
		// 18 plus 5 consumed leaves the 24th letter, x, next; the following five overrun the end.
		assertEquals("x", buffer.la(1).getText());
		buffer.consume(5);
		assertNull(buffer.la(1));
	}
}
