/*
 * Unit tests for the expression parsers, driven by token buffers built from SQL strings:
 * LogicalExpression flattening a WHERE-style condition into its comparisons, BinaryExpression
 * operands and operator types, SimpleExpression pattern matching, and ColumnInfo splitting a
 * select-list item into table, name and alias. Each test checks both the parsed result and where
 * the buffer is left, since a parser must stop before tokens that belong to the next clause.
 */
package com.lanritec.aes.utils.sql;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class ExpressionTest implements SQLTokenTypes {

	private static SQLTokenBuffer buffer(String aSQL) throws Exception {
		return SQLTokenBufferTest.buffer(aSQL);
	}

	/**
	 * Parses one simple expression, appends every remaining token to it, and hands the whole to
	 * ColumnInfo, so trailing alias tokens such as 'al' or 'AS al' reach the column parser.
	 */
	private static ColumnInfo column(String aSQL) throws Exception {
		SQLTokenBuffer buffer = buffer(aSQL);
		SimpleExpression se = SimpleExpression.parseSimpleExpression(buffer);
		SQLToken t;
		while ((t = buffer.consume()) != null) {
			se.addToken(t);
		}
		return ColumnInfo.parseColumnExpression(se);
	}

	@Test
	public void logicalExpressionsFlattenNestedComparisons() throws Exception {
		SQLTokenBuffer buffer = buffer("(a = 1 OR (b <> 2 AND c.x IS NULL)) AND d NOT BETWEEN 1 AND 9 ORDER BY a");
		LogicalExpression le = LogicalExpression.parseLogicalExpression(buffer);
		List comparisons = le.getComparisonList();
		// Parentheses and AND/OR nesting vanish: the list holds the four comparisons in source
		// order, and ORDER is left unconsumed for the caller.
		assertEquals("[a = 1, b <> 2, c.x is NULL, d not between 1 and 9]", comparisons.toString());
		assertEquals(ORDER, buffer.la(1).getType());
		BinaryExpression between = (BinaryExpression) comparisons.get(3);
		assertEquals("d", between.getOperand1());
		// For BETWEEN both bounds and the inner 'and' form one operand string, with no operand
		// expression object, while the parser tokens keep each piece.
		assertEquals("1 and 9", between.getOperand2());
		assertNull(between.getOperandExpr2());
		assertEquals("[d, not between, 1, and, 9]", between.getParserTokens().toString());
	}

	@Test
	public void oldLogicalExpressionStopsAtOrderOrGroup() throws Exception {
		SQLTokenBuffer buffer = buffer("a = 1 AND (b = 2 OR c = 3) GROUP BY a");
		LogicalExpression le = LogicalExpression.parseLogicalExpression_old(buffer);
		assertEquals("[a = 1, b = 2, c = 3]", le.getComparisonList().toString());
		assertEquals(GROUP, buffer.la(1).getType());
		buffer = buffer("a = 1 ORDER BY a");
		LogicalExpression.parseLogicalExpression_old(buffer);
		assertEquals(ORDER, buffer.la(1).getType());
	}

	@Test
	public void binaryExpressions() throws Exception {
		BinaryExpression like = BinaryExpression.parseBinaryExpression(buffer("name NOT LIKE 'x/%%' ESCAPE '/'"));
		assertEquals("not like", like.getOperator());
		assertEquals(NOT_LIKE, like.getOperatorType());
		// The ESCAPE clause stays out of the second operand but is kept in the parser tokens.
		assertEquals("'x/%%'", like.getOperand2());
		assertEquals("[name, not like, 'x/%%', escape, '/']", like.getParserTokens().toString());

		BinaryExpression exists = BinaryExpression.parseBinaryExpression(buffer("NOT EXISTS (select 1 from x)"));
		// A NOT EXISTS comparison reports operator type -1.
		assertEquals(-1, exists.getOperatorType());
		assertEquals("not exists (select 1 from x )", exists.toString());

		BinaryExpression in = BinaryExpression.parseBinaryExpression(buffer("upper(n) IN (select n from x)"));
		assertTrue(in.containsFunctionReference());
		assertEquals(IN, in.getOperatorType());
		assertFalse(BinaryExpression.parseBinaryExpression(buffer("a = b")).containsFunctionReference());
		try {
			BinaryExpression.parseBinaryExpression(buffer("a"));
			fail("a comparison needs an operator");
		} catch (ParseException e) {
			assertEquals("Expected a comparison operator!!!!: null", e.getMessage());
		}
	}

	@Test
	public void simpleExpressionPatterns() throws Exception {
		String[] matching = {"()", "(1)", "(a)", "(?)", "(select 1)", "f(x)", "t.c", "t . c", "'t' . c", "a", "?",
				"'s'", "{ fn now() }", "*", "DISTINCT a", "EXISTS (x)", "NOT EXISTS (x)"};
		for (int i = 0; i < matching.length; i++) {
			SQLTokenBuffer buffer = buffer(matching[i]);
			assertTrue(matching[i], SimpleExpression.matchSimpleExpression(buffer));
			SimpleExpression.parseSimpleExpression(buffer);
			// Each pattern must be consumed completely, leaving no token in the buffer.
			assertNull(matching[i], buffer.la(1));
		}
		assertFalse(SimpleExpression.matchSimpleExpression(buffer(", a")));
		// Parsing stops after the nested call, so the trailing 'z' is not part of the expression.
		assertEquals("f (x , (y ))", SimpleExpression.parseSimpleExpression(buffer("f(x, (y)) z")).toString());
		assertEquals("t . c as al", SimpleExpression.parseSimpleExpression(buffer("t . c AS al")).toString());
		assertTrue(SimpleExpression.parseSimpleExpression(buffer("f()")).isFunction());
		assertFalse(SimpleExpression.parseSimpleExpression(buffer("(f)")).isFunction());
	}

	@Test
	public void columnInfoShapes() throws Exception {
		assertEquals("c", column("c").toResolvedString());
		assertEquals("c as al", column("c al").toResolvedString());
		assertEquals("c as al", column("c AS al").toResolvedString());
		assertEquals("t.c", column("t . c").toResolvedString());
		assertEquals("t.c as al", column("t . c al").toResolvedString());
		assertEquals("t.c as al", column("t . c AS al").toResolvedString());
		assertEquals("distinct t.c", column("DISTINCT t . c").toResolvedString());
		ColumnInfo function = column("max(a)");
		// A function call leaves the name null and its text lands in the table field.
		assertNull(function.getName());
		assertEquals("max (a )", function.getTable());
		ColumnInfo other = column("t . c AS al x");
		// Text that fits no column shape is kept whole as the name, with no table.
		assertEquals("t . c as al x", other.getName());
		assertNull(other.getTable());
		assertEquals("DISTINCT", ((SQLToken) column("DISTINCT a").getOriginalTokens().get(0)).getDescription());
	}
}
