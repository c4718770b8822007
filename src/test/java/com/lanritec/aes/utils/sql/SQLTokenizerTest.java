/*
 * Tests SQLTokenizer by draining tokens until nextToken returns null and comparing their types and
 * text. It covers case-insensitive keywords matched only as whole words, multi-word operators such
 * as NOT LIKE and IS NOT, quoted literals with doubled quotes, signed numbers, dotted identifiers,
 * one-based start and end positions, unknown characters and optional space tokens. Several cases
 * also run SQLParser or its replaceLiterals to show the tokens parse as intended.
 */
package com.lanritec.aes.utils.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SQLTokenizerTest implements SQLTokenTypes {

	private static List tokens(SQLTokenizer aTokenizer) throws Exception {
		List result = new ArrayList();
		SQLToken t;
		while ((t = aTokenizer.nextToken()) != null) {
			result.add(t);
		}
		aTokenizer.cleanup();
		return result;
	}

	private static List tokens(String aSQL) throws Exception {
		return tokens(new SQLTokenizer(new StringReader(aSQL)));
	}

	/** Each token as TYPE:text. */
	private static String described(String aSQL) throws Exception {
		List list = tokens(aSQL);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			SQLToken t = (SQLToken) list.get(i);
			sb.append(i == 0 ? "" : " ").append(t.getDescription()).append(':').append(t.getText());
		}
		return sb.toString();
	}

	@Test
	public void tokensFromAReader() throws Exception {
		List list = tokens("SELECT c.name, 'it''s' FROM t WHERE x >= -5");
		// Keywords come back lower-case, c.name stays one token, the doubled quote stays inside
		// the literal and -5 is one signed number.
		assertEquals("[select, c.name, ,, 'it''s', from, t, where, x, >=, -5]", list.toString());
		SQLToken select = (SQLToken) list.get(0);
		assertEquals(SELECT, select.getType());
		assertTrue(select.isSQLVerb());
		// Positions are one-based and inclusive: select spans characters 1 to 6.
		assertEquals("{type=SELECT, spos=1, epos=6, text='select'}", select.getVerboseDescription());
		SQLToken literal = (SQLToken) list.get(3);
		assertEquals(LITERAL, literal.getType());
		assertEquals(16, literal.getStartPos());
		// The literal 'it''s' runs from its opening quote at 16 to its closing quote at 22.
		assertEquals(22, literal.getEndPos());
		assertTrue(((SQLToken) list.get(8)).isComparisonOperator());
		assertEquals(LITERAL, ((SQLToken) list.get(9)).getType());
	}

	@Test
	public void tokensFromAFile() throws Exception {
		File file = File.createTempFile("stmt", ".sql");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("DELETE FROM t\nWHERE a = 1");
		writer.close();
		// The path constructor reads the file; the newline separates tokens like a space.
		assertEquals("[delete, from, t, where, a, =, 1]", tokens(new SQLTokenizer(file.getPath())).toString());
	}

	@Test
	public void spacesAsTokens() throws Exception {
		SQLTokenizer tokenizer = new SQLTokenizer(new StringReader("a  b"));
		assertFalse(tokenizer.isRecognizeSpaces());
		tokenizer.setRecognizeSpaces(true);
		List list = tokens(tokenizer);
		// With spaces recognised each blank becomes its own token, typed IDENTIFIER, so two spaces
		// give two tokens.
		assertEquals("[a,  ,  , b]", list.toString());
		assertEquals(IDENTIFIER, ((SQLToken) list.get(1)).getType());
	}

	@Test
	public void parserMetadataHoldsEveryToken() throws Exception {
		SQLParser parser = new SQLParser();
		parser.parse("SELECT a FROM t ORDER BY a");
		// The parser keeps every token it read, in order, keywords lower-cased.
		assertEquals("[select, a, from, t, order, by, a]", parser.getParserMetadata().toString());
	}

	@Test
	public void keywordsAreMatchedWithoutCaseAndAsWholeWords() throws Exception {
		// Case in the input does not matter; each keyword's text is lower-cased.
		assertEquals("SELECT:select FROM:from WHERE:where AND:and OR:or", described("Select FROM wHeRe AND or"));
		// a keyword followed by a letter is the start of an identifier
		assertEquals("IDENTIFIER:orders IDENTIFIER:ascending IDENTIFIER:setting",
				described("orders ascending setting"));
		// a keyword followed by a minus is no keyword either
		assertEquals("IDENTIFIER:desc LITERAL:-1", described("desc-1"));
		assertEquals("ASC:asc DESC:desc IN:in INTO:into INSERT:insert INNER:inner",
				described("asc desc in into insert inner"));
	}

	@Test
	public void multiWordKeywordsAndOperators() throws Exception {
		assertEquals("IS_NOT:is not IS:is IDENTIFIER:x NOT_LIKE:not like LIKE:like NOT_IN:not in NOT_BETWEEN:not between"
				+ " BETWEEN:between EXISTS:exists NOT_EXISTS:not exists",
				described("IS NOT is x NOT LIKE like NOT IN NOT BETWEEN between EXISTS NOT EXISTS"));
		assertEquals("NOT_EQUAL:<> NOT_EQUAL:<> GTE:>= LTE:<= GT:> LT:< EQUALS:=",
				described("<> != >= <= > < ="));
		assertEquals("LPAREN:( RPAREN:) LBRACE:{ RBRACE:} LSQRBRACE:[ RSQRBRACE:] QMARK:? PERIOD:. AST:* COMMA:,",
				described("( ) { } [ ] ? . * ,"));
		assertEquals("LEFT:left OUTER:outer RIGHT:right NATURAL:natural JOIN:join ON:on HAVING:having"
				+ " GROUP:group BY:by ESCAPE:escape VALUES:values SET:set CALL:call TRUNCATE:truncate TABLE:table"
				+ " DISTINCT:distinct AS:as UPDATE:update DELETE:delete",
				described("LEFT OUTER RIGHT NATURAL JOIN ON HAVING GROUP BY ESCAPE VALUES SET CALL TRUNCATE TABLE"
						+ " DISTINCT AS UPDATE DELETE"));
	}

	@Test
	public void literalsNumbersAndIdentifiers() throws Exception {
		assertEquals("LITERAL:'a''b' LITERAL:\"x\"\"y\" LITERAL:'' LITERAL:'it\"s'",
				described("'a''b' \"x\"\"y\" '' 'it\"s'"));
		// A minus before digits is part of the number, and dotted names form one identifier.
		assertEquals("LITERAL:3.14 LITERAL:-7 IDENTIFIER:a LITERAL:-7 IDENTIFIER:db.dbo.t IDENTIFIER:x1",
				described("3.14 -7 a -7 db.dbo.t x1"));
		try {
			tokens("a = 'open");
			fail("an unterminated literal must throw");
		} catch (ParseException e) {
			// Position 5 is the opening quote of 'open.
			assertTrue(e.getMessage().startsWith("Unterminated literal starting at 5"));
		}
	}

	@Test
	public void tokenKinds() throws Exception {
		List list = tokens("and ( order group asc left natural join having call");
		assertTrue(((SQLToken) list.get(0)).isLogicalOperator());
		assertTrue(((SQLToken) list.get(1)).isGroupingOperator());
		assertTrue(((SQLToken) list.get(2)).isWhereClauseTerminator());
		assertTrue(((SQLToken) list.get(3)).isWhereClauseTerminator());
		assertTrue(((SQLToken) list.get(4)).isOrderByModifier());
		assertTrue(((SQLToken) list.get(5)).isJoinModifier());
		assertTrue(((SQLToken) list.get(6)).isJoinModifier());
		assertFalse(((SQLToken) list.get(7)).isJoinModifier());
		// JOIN on its own is not a join modifier, and HAVING is not a WHERE clause terminator.
		assertFalse(((SQLToken) list.get(8)).isWhereClauseTerminator());
		assertTrue(((SQLToken) list.get(9)).isSQLVerb());
		assertFalse(((SQLToken) list.get(0)).isComparisonOperator());
	}

	@Test
	public void unknownCharacterKeepsTheNextOne() throws Exception {
		assertEquals("SELECT:select IDENTIFIER:a ???:+ IDENTIFIER:b FROM:from IDENTIFIER:t",
				described("SELECT a+b FROM t"));
		assertEquals("update t set x = x+1 where y = ?",
				new SQLParser().replaceLiterals("UPDATE t SET x = x+1 WHERE y = 'a'", "?"));
	}

	@Test
	public void keywordFollowedByDigitOrUnderscoreIsAnIdentifier() throws Exception {
		// A digit or underscore after a keyword makes the word an identifier, as in order_id and
		// table1.
		assertEquals("SELECT:select IDENTIFIER:order_id COMMA:, IDENTIFIER:is_active FROM:from IDENTIFIER:table1",
				described("SELECT order_id, is_active FROM table1"));
		// Operators need no surrounding spaces before a digit.
		assertEquals("IDENTIFIER:x GTE:>= LITERAL:5 IDENTIFIER:y NOT_EQUAL:<> LITERAL:6 IDENTIFIER:z LTE:<= LITERAL:7",
				described("x>=5 y<>6 z<=7"));
		SQLParser parser = new SQLParser();
		parser.parse("SELECT order_id, is_active FROM table1 WHERE x>=5 AND y<>6 AND z<=7");
		assertEquals("[table1]", parser.getTables().toString());
		assertEquals("[x >= 5, y <> 6, z <= 7]", parser.getCriteriaList().toString());
		parser.parse("{call update_totals(?, 3)}");
		assertEquals("update_totals", parser.getStoredProcName());
		assertEquals("[?, 3]", parser.getStoredProcParameters().toString());
	}

	@Test
	public void operatorsMatchBeforeALetterOrAMinus() throws Exception {
		// Likewise before a letter or a minus sign, where -5 stays one literal.
		assertEquals("IDENTIFIER:a GTE:>= IDENTIFIER:b IDENTIFIER:x GTE:>= LITERAL:-5", described("a>=b x>=-5"));
		SQLParser parser = new SQLParser();
		parser.parse("SELECT * FROM t WHERE a>=b AND c<>d AND e!=f AND g<=h AND x>=-5");
		// e != f comes back as e <> f.
		assertEquals("[a >= b, c <> d, e <> f, g <= h, x >= -5]", parser.getCriteriaList().toString());
	}

	@Test
	public void qualifiedAsteriskIsOneIdentifier() throws Exception {
		SQLParser parser = new SQLParser();
		parser.parse("SELECT t.*, u.a FROM t, u");
		ColumnInfo first = (ColumnInfo) parser.getColumns().get(0);
		// t.* is read as one identifier, split into table t and name *.
		assertEquals("t", first.getTable());
		assertEquals("*", first.getName());
		assertEquals("u.a", ((ColumnInfo) parser.getColumns().get(1)).toResolvedString());
	}

	@Test
	public void everyWhitespaceCharacterComesBackAsItIs() throws Exception {
		// Newlines and the tab after where are copied unchanged while 'x' is masked.
		assertEquals("select a\nfrom t\nwhere\tb = ?",
				new SQLParser().replaceLiterals("select a\nfrom t\nwhere\tb = 'x'", "?"));
		// The tokenizer skips a newline and a tab as it skips spaces.
		assertEquals("SELECT:select FROM:from", described("select\n\tfrom"));
	}
}
