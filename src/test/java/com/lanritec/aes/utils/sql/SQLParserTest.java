/*
 * End-to-end tests of SQLParser: each parses one statement string and checks the derived lists of
 * verbs, tables, aliases, columns, join logic, criteria, values and stored-procedure parts.
 * Columns are compared in their resolved form, where an alias of a FROM table is replaced by the
 * table's name. Helpers turn lists into strings, capture what the parser prints to System.out for
 * statements it does not support, and collect the ParseException a bad statement must raise, whose
 * text and one-based position point at the failing token.
 */
package com.lanritec.aes.utils.sql;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SQLParserTest {

	/**
	 * A fresh parser per statement, so no state from an earlier parse can leak into the checks.
	 */
	private static SQLParser parse(String aSQL) throws Exception {
		SQLParser parser = new SQLParser();
		parser.parse(aSQL);
		return parser;
	}

	/** The resolved strings of a list of ColumnInfo. */
	private static List resolved(List aColumns) {
		List result = new ArrayList();
		for (int i = 0; i < aColumns.size(); i++) {
			result.add(((ColumnInfo) aColumns.get(i)).toResolvedString());
		}
		return result;
	}

	/**
	 * Returns null for a null list rather than throwing, so tests can compare a list the parser
	 * left unset.
	 */
	private static String strings(List aList) {
		return aList == null ? null : aList.toString();
	}

	private interface Action {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an in-memory stream while the action runs and restores it in the
	 * finally block even if the action throws; the captured bytes become the result string in the
	 * platform charset.
	 */
	private static String printed(Action aAction) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			aAction.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void selectListAndFromTables() throws Exception {
		SQLParser p = parse("SELECT DISTINCT c.name AS n, o.total FROM s.customer c, orders AS o");
		assertEquals("select", p.getVerb());
		// getTables and getTableNames both give the bare table names, with the schema prefix 's.'
		// dropped.
		assertEquals("[customer, orders]", strings(p.getTables()));
		assertEquals("[customer, orders]", strings(p.getTableNames()));
		// The alias map takes each alias, with or without AS, to its table name.
		assertEquals("customer", p.getTableAliases().get("c"));
		assertEquals("orders", p.getTableAliases().get("o"));
		assertEquals("[distinct customer.name as n, orders.total]", strings(resolved(p.getColumns())));
		// toOriginalString keeps the alias qualifier as written, whereas the resolved form
		// substitutes the table.
		assertEquals("distinct c.name as n", ((ColumnInfo) p.getColumns().get(0)).toOriginalString());
	}

	@Test
	public void columnsResolveToTheirTables() throws Exception {
		// an unqualified column takes the only table; with two tables it stays unqualified
		assertEquals("[t.a]", strings(resolved(parse("SELECT a FROM t").getColumns())));
		assertEquals("[a]", strings(resolved(parse("SELECT a FROM t, u").getColumns())));
		// a qualifier that is no alias is kept as the table
		assertEquals("[x.a]", strings(resolved(parse("SELECT x.a FROM t").getColumns())));
		// table . column AS alias, with spaces around the period
		SQLParser p = parse("SELECT \"T\" . a AS \"A\", * FROM db.dbo.tab \"T\"");
		// Quoted aliases work on both sides; the asterisk is qualified by the only table, and
		// db.dbo.tab is reduced to its last part.
		assertEquals("[tab.a as \"A\", tab.*]", strings(resolved(p.getColumns())));
		assertEquals("[tab]", strings(p.getTables()));
	}

	@Test
	public void selectInto() throws Exception {
		SQLParser p = parse("SELECT a INTO newt FROM t");
		assertTrue(p.hasSelectIntoClause());
		assertEquals("newt", p.getSelectIntoTableName());
		// The INTO target is not counted among the tables.
		assertEquals("[t]", strings(p.getTables()));
		assertFalse(parse("SELECT a FROM t").hasSelectIntoClause());
	}

	@Test
	public void explicitJoins() throws Exception {
		SQLParser p = parse("SELECT * FROM a LEFT OUTER JOIN b ON a.id = b.id INNER JOIN c ON b.k = c.k");
		assertTrue(p.hasExplicitJoin());
		assertEquals("[a, b, c]", strings(p.getTables()));
		// Each ON condition becomes one join-logic entry, in order.
		assertEquals("[a.id = b.id, b.k = c.k]", strings(p.getJoinLogic()));
		assertEquals("[a.id, b.id, b.k, c.k]", strings(resolved(p.getUniqueJoinColumns())));
		assertFalse(parse("SELECT * FROM a, b").hasExplicitJoin());
	}

	@Test
	public void joinAliasesResolveTheJoinColumns() throws Exception {
		SQLParser p = parse("SELECT x.n FROM ta x JOIN tb y ON x.id = y.id");
		assertEquals("[ta.id, tb.id]", strings(resolved(p.getUniqueJoinColumns())));
		assertEquals("[ta.n]", strings(resolved(p.getColumns())));
	}

	@Test
	public void joinsWithoutOnContinueTheFromList() throws Exception {
		// NATURAL JOIN has no ON clause, so the parser goes straight on to the next table and then
		// the WHERE clause.
		SQLParser p = parse("SELECT * FROM a NATURAL JOIN b NATURAL JOIN c WHERE x = 1");
		assertEquals("[a, b, c]", strings(p.getTables()));
		assertEquals("[x = 1]", strings(p.getCriteriaList()));
	}

	@Test
	public void theFromListGoesOnAfterAJoin() throws Exception {
		SQLParser p = parse("SELECT * FROM a JOIN b ON a.id = b.id, c WHERE c.x = 1");
		assertEquals("[a, b, c]", strings(p.getTables()));
		assertEquals("[c.x = 1]", strings(p.getCriteriaList()));
		// A comma after a join's ON condition starts another table, which may begin its own join.
		p = parse("SELECT * FROM a JOIN b ON a.id = b.id, c JOIN d ON c.k = d.k WHERE a.x = 1");
		assertEquals("[a, b, c, d]", strings(p.getTables()));
		assertEquals("[a.id = b.id, c.k = d.k]", strings(p.getJoinLogic()));
		assertEquals("[a.x = 1]", strings(p.getCriteriaList()));
		// Without any join the join logic is null rather than an empty list.
		assertNull(parse("SELECT * FROM a, b").getJoinLogic());
	}

	@Test
	public void uniqueColumnsAreListedOnce() throws Exception {
		// c.id appears twice in the WHERE clause but counts once.
		assertEquals(1, parse("SELECT a FROM t WHERE c.id = 5 AND c.id > 2").getUniqueWhereColumnCount());
		SQLParser p = parse("SELECT * FROM a JOIN b ON a.id = b.id AND a.id = b.ref");
		// a.id, in both ON conditions, is listed once.
		assertEquals("[a.id, b.id]", strings(resolved(p.getUniqueJoinColumns())));
	}

	@Test
	public void whereCriteria() throws Exception {
		SQLParser p = parse("SELECT a FROM t WHERE (a = 1 OR b IN (1, 2)) AND c LIKE 'x%' ESCAPE '/'"
				+ " AND d BETWEEN 1 AND 9 AND e IS NOT NULL AND EXISTS (select 1 from x)");
		// The parenthesised OR yields two comparisons, so the six are a = 1, b in, like, between,
		// is not and exists; the ESCAPE clause is left out of the LIKE text.
		assertEquals(6, p.getCriteriaCount());
		assertEquals("[a = 1, b in (1 , 2 ), c like 'x%', d between 1 and 9, e is not NULL, exists (select 1 from x )]",
				strings(p.getCriteriaList()));
		// Only b is used with IN, so it alone is an IN-predicate column, qualified by the single
		// table t.
		assertEquals("[t.b]", strings(resolved(p.getINPredicateColumns())));
		assertEquals(6, p.getUniqueWhereColumns().size());
		assertEquals("t.a", ((ColumnInfo) p.getUniqueWhereColumns().get(0)).toResolvedString());
	}

	@Test
	public void whereColumnsResolveTheirQualifier() throws Exception {
		SQLParser p = parse("SELECT * FROM customer c, orders o WHERE c . id = 1 AND o.id = 2");
		assertEquals("[customer.id, orders.id]", strings(resolved(p.getUniqueWhereColumns())));
		assertEquals("[customer.id]", strings(resolved(parse("SELECT c.name FROM customer c WHERE c.id = 5").getUniqueWhereColumns())));
		assertEquals(0, parse("SELECT a FROM t").getCriteriaCount());
		// With no WHERE clause the count is 0 and the list is null.
		assertNull(parse("SELECT a FROM t").getCriteriaList());
	}

	@Test
	public void inColumnsAreListedForEveryCriterion() throws Exception {
		SQLParser p = parse("SELECT * FROM t WHERE a = 1 AND a IN (1, 2)");
		// a appears in two criteria but is listed once in both the IN and the unique WHERE lists.
		assertEquals("[t.a]", strings(resolved(p.getINPredicateColumns())));
		assertEquals("[t.a]", strings(resolved(p.getUniqueWhereColumns())));
	}

	@Test
	public void groupByHavingOrderBy() throws Exception {
		SQLParser p = parse("SELECT dept, count(*) FROM emp GROUP BY dept HAVING count(*) > 1 ORDER BY 2 DESC, dept");
		assertEquals("[emp.dept]", strings(resolved(p.getGroupByColumns())));
		assertEquals("[count (* ) > 1]", strings(p.getHavingCriteria()));
		assertEquals(2, p.getOrderByColumns().size());
		// ORDER BY 2 takes the second select column, a function kept whole
		assertEquals("count (* )", ((ColumnInfo) p.getOrderByColumns().get(0)).toResolvedString());
		assertEquals("emp.dept", ((ColumnInfo) p.getOrderByColumns().get(1)).toResolvedString());
		// Select columns are also keyed by one-based position, so "1" maps to the first column.
		assertSame(p.getColumns().get(0), p.getColumnAliases().get("1"));
	}

	@Test
	public void selectListAliasesResolveOrderByAndGroupBy() throws Exception {
		SQLParser p = parse("SELECT c.name AS n, c.id FROM customer c ORDER BY n");
		assertEquals("customer.name as n", ((ColumnInfo) p.getColumns().get(0)).toResolvedString());
		assertSame(p.getColumns().get(0), p.getColumnAliases().get("n"));
		ColumnInfo order = (ColumnInfo) p.getOrderByColumns().get(0);
		// ORDER BY n resolves through the select alias to the column's table and name.
		assertEquals("customer", order.getTable());
		assertEquals("name", order.getName());
		// GROUP BY d likewise resolves through the alias d to emp.dept; an alias without AS is
		// also recognised.
		assertEquals("[emp.dept]", strings(resolved(parse("SELECT dept AS d FROM emp GROUP BY d").getGroupByColumns())));
		assertEquals("[customer.name as nm]", strings(resolved(parse("SELECT name nm FROM customer").getColumns())));
	}

	@Test
	public void insertValuesAndInsertSelect() throws Exception {
		SQLParser p = parse("INSERT INTO s.orders (id, name) VALUES (1, 'it''s')");
		assertEquals("insert", p.getVerb());
		assertEquals("[orders]", strings(p.getTables()));
		// Insert columns are qualified by the target table; values keep their source text,
		// including the doubled quote.
		assertEquals("[orders.id, orders.name]", strings(resolved(p.getInsertColumns())));
		assertEquals("[1, 'it''s']", strings(p.getValues()));
		assertEquals(1, p.getVerbCount());

		p = parse("INSERT INTO archive SELECT id FROM orders WHERE total > 100");
		assertEquals("insert", p.getVerb());
		// An INSERT ... SELECT records both verbs, the first being the primary verb, and the
		// target and source tables together.
		assertEquals("[insert, select]", strings(p.getVerbs()));
		assertEquals(2, p.getVerbCount());
		assertEquals("[archive, orders]", strings(p.getTables()));
		assertEquals("[total > 100]", strings(p.getCriteriaList()));
	}

	@Test
	public void update() throws Exception {
		SQLParser p = parse("UPDATE t SET a = 1, b = ? WHERE id = 2");
		assertEquals("update", p.getVerb());
		// For UPDATE the SET targets become the columns and their right-hand sides the values, in
		// order.
		assertEquals("[t.a, t.b]", strings(resolved(p.getColumns())));
		assertEquals("[1, ?]", strings(p.getValues()));
		assertEquals("[id = 2]", strings(p.getCriteriaList()));
		assertNull(parse("UPDATE t SET a = 1").getCriteriaList());
	}

	@Test
	public void delete() throws Exception {
		SQLParser p = parse("DELETE FROM orders WHERE id IN (1, 2)");
		assertEquals("delete", p.getVerb());
		assertEquals("[orders]", strings(p.getTables()));
		assertEquals("[id in (1 , 2 )]", strings(p.getCriteriaList()));
		// FROM is optional after DELETE.
		assertEquals("[orders]", strings(parse("DELETE orders").getTables()));
	}

	@Test
	public void truncate() throws Exception {
		SQLParser p = parse("TRUNCATE TABLE db.logs");
		assertEquals("truncate", p.getVerb());
		assertEquals("[logs]", strings(p.getTables()));
		// The TABLE keyword is optional, and a qualifier is dropped from the name.
		assertEquals("[logs]", strings(parse("TRUNCATE logs").getTables()));
	}

	@Test
	public void storedProcedureCall() throws Exception {
		SQLParser p = parse("{call upd(?, 'x', 3)}");
		assertEquals("call", p.getVerb());
		assertEquals("upd", p.getStoredProcName());
		// Parameters keep their source text, whether placeholder, quoted string or number.
		assertEquals("[?, 'x', 3]", strings(p.getStoredProcParameters()));
		assertEquals("[call]", strings(p.getVerbs()));
	}

	@Test
	public void unsupportedStatementIsReportedNotThrown() throws Exception {
		final SQLParser p = new SQLParser();
		String out = printed(new Action() {
			public void run() throws Exception {
				p.parse("CREATE TABLE x (a int)");
			}
		});
		// An unsupported verb is reported on standard output instead of throwing, and leaves the
		// verb unset.
		assertEquals("Not yet supported: CREATE", out.trim());
		assertNull(p.getVerb());
		assertTrue(printed(new Action() {
			public void run() throws Exception {
				// Inside braces, a first token other than CALL is also reported.
				p.parse("{ x }");
			}
		}).startsWith("Not yet supported: x"));
	}

	private static ParseException parseError(String aSQL) throws Exception {
		try {
			parse(aSQL);
		} catch (ParseException e) {
			return e;
		}
		// fail throws an AssertionError, so the return below only satisfies the compiler.
		fail("no ParseException for " + aSQL);
		return null;
	}

	@Test
	public void errorsInAStatement() throws Exception {
		ParseException e = parseError("UPDATE t a = 1");
		assertTrue(e.getMessage().startsWith("Expected a SET token.: {type=IDENTIFIER"));
		assertEquals("a", e.getText());
		// Positions are one-based character offsets into the statement: a starts at character 10
		// of "UPDATE t a = 1".
		assertEquals(10, e.getPosition());

		e = parseError("SELECT a");
		// Running out of tokens leaves no token to report, hence null in the message, empty text
		// and position 0.
		assertEquals("Unexpected end of tokens!: null", e.getMessage());
		assertEquals("", e.getText());
		assertEquals(0, e.getPosition());

		e = parseError("INSERT INTO t (a b) VALUES (1)");
		assertEquals("b", e.getText());
		assertEquals(18, e.getPosition());

		// The quote that opens the unterminated literal is character 8.
		assertTrue(parseError("SELECT 'abc FROM t").getMessage().startsWith("Unterminated literal starting at 8"));
	}

	@Test
	public void eachParseErrorOfTheParser() throws Exception {
		// Each pair is a faulty statement and the prefix its ParseException message must start
		// with.
		String[][] cases = {
			{"SELECT a, WHERE x = 1", "Expected FROM token!"},
			{"SELECT a INTO", "Expected select INTO table name!"},
			{"SELECT a FROM t AS", "Unexpected end of tokens! (expected table alias)"},
			{"SELECT a FROM t LEFT", "Unexpected EOB (expected JOIN)!"},
			{"SELECT a FROM t LEFT WHERE", "Expected a JOIN token."},
			{"SELECT a FROM t JOIN WHERE", "Could not match a table name."},
			{"SELECT a FROM t GROUP x", "Expected a BY token."},
			{"SELECT a FROM t ORDER x", "Expected a BY token."},
			{"SELECT a FROM t WHERE a b", "Expected a comparison operator!!!!"},
			{"SELECT a FROM t WHERE a = ,", "Could not match a SimpleExpression pattern"},
			{"SELECT a FROM t WHERE a IN (1, 2", "Unexpected end of tokens -- possible incomplete SQL statement"},
			{"INSERT INTO", "Unexpected end of tokens -- expected INSERT table name"},
			{"INSERT INTO t VALUES 1", "Expected a LPAREN token."},
			{"INSERT INTO t VALUES (1 2)", "Expected a COMMA or a RPAREN!"},
			{"UPDATE t SET a = WHERE x = 1", "Expected column assignment expression!"},
			{"UPDATE t SET a 1", "Expected a EQUALS token."},
			{"TRUNCATE", "Expected TABLE token (not EOB)!"},
			{"{call (1)}", "Expected a IDENTIFIER token."},
		};
		for (int i = 0; i < cases.length; i++) {
			String message = parseError(cases[i][0]).getMessage();
			assertTrue(cases[i][0] + " gave " + message, message.startsWith(cases[i][1]));
		}
	}

	@Test
	public void replaceLiteralsMasksFromWhereOn() throws Exception {
		SQLParser p = new SQLParser();
		// Only literals from WHERE on are masked, including numbers and double-quoted strings; 'a'
		// in the select list stays, words come back lower-case and spacing is kept.
		assertEquals("select 'a', b from t where  b = ? and c in (?, ?)",
				p.replaceLiterals("SELECT 'a', b FROM t WHERE  b = 'x' AND c IN (5, \"y\")", "?"));
		// With no WHERE clause nothing is masked, so the 1 stays.
		assertEquals("update t set a = 1", p.replaceLiterals("UPDATE t SET a = 1", "?"));
	}

	@Test
	public void parseClearsThePreviousStatement() throws Exception {
		SQLParser p = parse("SELECT a FROM t WHERE b = 1");
		// Reusing the parser discards the earlier verb, tables and criteria.
		p.parse("DELETE FROM u");
		assertEquals("delete", p.getVerb());
		assertEquals("[delete]", strings(p.getVerbs()));
		assertEquals("[u]", strings(p.getTables()));
		assertNull(p.getCriteriaList());
	}

	@Test
	public void summary() throws Exception {
		String summary = parse("SELECT a FROM t WHERE b = 1").toString();
		assertTrue(summary.contains("SQL: SELECT a FROM t WHERE b = 1"));
		assertTrue(summary.contains("Primary Verb: select"));
		assertTrue(summary.contains("Where Criteria: [b = 1]"));

		String out = printed(new Action() {
			public void run() throws Exception {
				// main prints the summary of a sample statement of its own, with four tables and
				// an explicit join.
				SQLParser.main(new String[0]);
			}
		});
		assertTrue(out.contains("Primary Verb: select"));
		assertTrue(out.contains("tables: [sfa_index_forecast, sfa_opportunity, sfa_party_account, sfa_party_organization]"));
		assertTrue(out.contains("Explicit Join: true"));
	}
}
