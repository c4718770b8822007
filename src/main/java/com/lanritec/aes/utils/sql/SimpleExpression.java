package com.lanritec.aes.utils.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleExpression is an SQL-based expression object. It is composed of
 * a series of tokens, and represents a subset of the many individual SQL
 * expressions. It does not represent a fully formed SQL expression, but
 * is only a column-level or other lower-level construct. This allows us to
 * manipulate columns, WHERE-clause elements, etc.
 * 
 *
 */
public class SimpleExpression implements SQLTokenTypes {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: SimpleExpression.java,v 1.7 2010/01/19 20:30:42 asmith Exp $";

	private static final int[] SE_MATCH_EMPTYSET = new int[] {
			LPAREN, RPAREN };
	private static final int[] SE_MATCH_SET1 = new int[] {
		LPAREN, LITERAL };
	private static final int[] SE_MATCH_SET2 = new int[] {
		LPAREN, IDENTIFIER };
	private static final int[] SE_MATCH_SET3 = new int[] {
		LPAREN, QMARK };
	private static final int[] SE_MATCH_SET4 = new int[] {
		LPAREN, SELECT };
	private static final int[] SE_MATCH_FUNCTION = new int[] {
		IDENTIFIER, LPAREN };
	private static final int[] SE_MATCH_ALIASED_COL1 = new int[] {
		IDENTIFIER, PERIOD, IDENTIFIER };
	private static final int[] SE_MATCH_ALIASED_COL2 = new int[] {
		LITERAL, PERIOD, IDENTIFIER };
	private static final int[] SE_MATCH_IDENTIFIER = new int[] {
		IDENTIFIER };
	private static final int[] SE_MATCH_QMARK = new int[] {
		QMARK };
	private static final int[] SE_MATCH_LITERAL = new int[] {
		LITERAL };
	private static final int[] SE_MATCH_NUMBER = new int[] {
		NUMBER };
	private static final int[] SE_BRACKETED_EXPR = new int[] {
		LBRACE };
	private static final int[] SE_SINGLE_AST = new int[] {
		AST };
	private static final int[] SE_EXISTS = new int[] {
		EXISTS, LPAREN };
	private static final int[] SE_NOT_EXISTS = new int[] {
		NOT_EXISTS, LPAREN };
	
	/**
	 * Filled once by the static block below and shared by all instances. A pattern added here also
	 * needs a branch in parseSimpleExpression, or matching succeeds but parsing throws.
	 */
	private static List patterns = new ArrayList();
	
	static {
		patterns.add(SE_MATCH_EMPTYSET);
		patterns.add(SE_MATCH_SET1);
		patterns.add(SE_MATCH_SET2);
		patterns.add(SE_MATCH_SET3);
		patterns.add(SE_MATCH_SET4);
		patterns.add(SE_MATCH_FUNCTION);
		patterns.add(SE_MATCH_ALIASED_COL1);
		patterns.add(SE_MATCH_ALIASED_COL2);
		patterns.add(SE_MATCH_IDENTIFIER);
		patterns.add(SE_MATCH_QMARK);
		patterns.add(SE_MATCH_LITERAL);
		patterns.add(SE_MATCH_NUMBER);
		patterns.add(SE_BRACKETED_EXPR);
		patterns.add(SE_SINGLE_AST);
		patterns.add(SE_EXISTS);
		patterns.add(SE_NOT_EXISTS);
	}
	
	private List tokenSequence = new ArrayList();
	private List tokenSpacing = new ArrayList();
	
	/**
	 * Adds a token to the list of tokens for this SimpleExpression.
	 * @param aToken
	 */
	public void addToken(SQLToken aToken) {
		tokenSequence.add(aToken);
	}
	
	/**
	 * Adds a space at the current position in the list of tokens.
	 *
	 */
	public void addSpace() {
		// Pads the spacing list so that it holds one slot per token. Requires at least one token,
		// since set(-1) throws.
		while (tokenSpacing.size() < tokenSequence.size()) {
			tokenSpacing.add("");
		}
		tokenSpacing.set( tokenSequence.size()-1, " " );		
	}
	
	/**
	 * Returns a List of the tokens represented by this SimpleExpression.
	 * @return
	 */
	public List getTokenList() {
		return tokenSequence;
	}
	
	/**
	 * Returns true if this is a function call, i.e. an identifier token followed
	 * by a left parenthesis.
	 * 
	 * @return
	 */
	public boolean isFunction() {
		// Needs more than two tokens, so "f()" counts as a function but a lone "f(" does not.
		if (tokenSequence != null && tokenSequence.size() > 2) {
			SQLToken t1 = (SQLToken)tokenSequence.get(0);
			SQLToken t2 = (SQLToken)tokenSequence.get(1);
			if (t1.getType() == IDENTIFIER 
					&& t2.getType() == LPAREN) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A method that returns a printable representation of this
	 * SimpleExpression.
	 * @return
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		while (tokenSpacing.size() < tokenSequence.size()) {
			tokenSpacing.add("");
		}
		
		for (int i=0; i<tokenSequence.size(); i++) {
			SQLToken token = (SQLToken)tokenSequence.get(i);
			sb.append( token.getText() );
			// Trailing blanks from the last token are removed by the trim below.
			if (token.isComparisonOperator()
					|| token.isGroupingOperator()) {
				//No space after comparison or grouping operators
			}
			else {
				sb.append( " ");
			}
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * Static method to match SimpleExpression tokens.
	 * @param aBuffer
	 * @return
	 * @throws Exception
	 */
	public static boolean matchSimpleExpression(SQLTokenBuffer aBuffer) throws Exception {
		int patternCount = patterns.size();
		int offset = 0;
		
		SQLToken t = aBuffer.la(1);
		// A leading DISTINCT is skipped, so the patterns are tested from the next token on.
		if ( t != null && t.getType() == DISTINCT ) {
			//We found the "distinct" keyword
			offset++;
		}
		
		for (int i=0; i<patternCount; i++) {
			if ( aBuffer.matchSequence(
				(int[])patterns.get(i), offset) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Consumes a balanced parenthetical statement from an SQLTokenBuffer
	 * @param aBuffer
	 * @param aSE
	 * @throws Exception
	 */
	private static void parseParentheticalExpression(
			SQLTokenBuffer aBuffer, 
			SimpleExpression aSE) throws Exception {
		// The count starts at 1 for the opening parenthesis consumed next. Example: "(a,(b))"
		// counts 1, 2, 1, 0 and stops after the outer ')'. Parentheses inside quoted literals are
		// literal tokens and are not counted.
		int parenCount = 1;
		aSE.addToken(aBuffer.consume());
		while (parenCount > 0) {
			//Read through the parenthetical expression
			aBuffer.la(1);
			
			SQLToken token1 = aBuffer.consume();
			aSE.addToken(token1);
			if (token1 == null) {
				throw new ParseException("Unexpected end of tokens -- possible incomplete SQL statement", null);
			}
			int tt = token1.getType();
			//If we found another opening parenthesis
			if (tt == LPAREN) {
				//Add one to our match counter
				parenCount += 1;
			}
			//Else if we found a closing parenthesis
			else if (tt==RPAREN) {
				//Subtract one from our counter
				parenCount -= 1;
			}
		}		
	}
	
	
	/**
	 * Consumes a balanced brace expression from an SQLTokenBuffer
	 * @param aBuffer
	 * @param aSE
	 * @throws Exception
	 */
	private static void parseBracketedExpression(
			SQLTokenBuffer aBuffer, 
			SimpleExpression aSE) throws Exception {
		// Only braces are counted; parentheses inside braces are taken as ordinary tokens.
		int braceCount = 1;
		aSE.addToken(aBuffer.consume());
		while (braceCount > 0) {
			//Read through the brace expression
			aBuffer.la(1);
			
			SQLToken token1 = aBuffer.consume();
			aSE.addToken(token1);
			if (token1 == null) {
				throw new ParseException("Unexpected end of tokens -- possible incomplete SQL statement", null);
			}
			int tt = token1.getType();
			//If we found another opening brace
			if (tt == LBRACE) {
				//Add one to our match counter
				braceCount += 1;
			}
			//Else if we found a closing brace
			else if (tt==RBRACE) {
				//Subtract one from our counter
				braceCount -= 1;
			}
		}		
	}

	/**
	 * Consumes a table/alias . column expression from an SQLTokenBuffer
	 * @param aBuffer
	 * @param aSE
	 * @throws Exception
	 */
	private static void parseAliasColumnExpression(
			SQLTokenBuffer aBuffer, 
			SimpleExpression aSE) throws Exception {
		//Consume the table/alias
		aSE.addToken(aBuffer.consume());
		//Consume the .
		aSE.addToken(aBuffer.consume());
		// The tokens after the '.' decide the result: a column that is neither identifier nor
		// literal is an error, while a trailing identifier or literal is taken as an alias.
		SQLToken t = aBuffer.la(1);
		if (t.getType() == IDENTIFIER
				|| t.getType() == LITERAL) {
			aSE.addToken(aBuffer.consume());
		}
		else {
			//We did not find a valid column. Let's bail.
			throw new ParseException("Expected to get the column name portion of a table/alias qualified column name, but got '" + t.getText() + "' instead.", t);
		}
		
		//Check whether an optional AS or whitespace appears now.
		t = aBuffer.la(1);
		if ( t != null ) {
			if (t.getType() == AS) {
				aSE.addSpace();
				aSE.addToken(aBuffer.consume());
				aSE.addSpace();
				//Now, check to see if an unquoted literal follows. This would
				//be a column alias
				t = aBuffer.la(1);
				if (t != null 
						&& (t.getType() == LITERAL 
						|| t.getType() == IDENTIFIER)) {
					aSE.addToken(aBuffer.consume());
				}
			}
			else if (t.getType() == LITERAL || t.getType() == IDENTIFIER) {
				aSE.addSpace();
				aSE.addToken(aBuffer.consume());
			}
		}
	}
	
	/**
	 * Removes tokens from the list supplied by the passed-in SQLTokenBuffer,
	 * and returns a SimpleExpression containing those tokens. Throws a 
	 * ParseException if the tokens do not represent a simple expression.
	 * @param aBuffer
	 * @return
	 * @throws Exception
	 */
	public static SimpleExpression parseSimpleExpression(SQLTokenBuffer aBuffer) 
	throws Exception {
		SimpleExpression se = new SimpleExpression();

		// Precondition: at least one token remains in the buffer.
		SQLToken t = aBuffer.la(1);
		if ( t.getType() == DISTINCT ) {
			//We found the "distinct" token
			se.addToken(aBuffer.consume());
		}

		
		//Set
		if (aBuffer.matchSequence(SE_MATCH_EMPTYSET)) {
			se.addToken( aBuffer.consume() );
			se.addToken( aBuffer.consume() );
		}
		else if (aBuffer.matchSequence(SE_MATCH_SET1)
				|| aBuffer.matchSequence(SE_MATCH_SET2)
				|| aBuffer.matchSequence(SE_MATCH_SET3)
				|| aBuffer.matchSequence(SE_MATCH_SET4)) {
			parseParentheticalExpression(aBuffer, se);
		}
		//Function call
		else if (aBuffer.matchSequence(SE_MATCH_FUNCTION)) {
			se.addToken( aBuffer.consume() );
			parseParentheticalExpression(aBuffer, se);
		}
		//Table/alias column expression
		else if (aBuffer.matchSequence(SE_MATCH_ALIASED_COL1)
				|| aBuffer.matchSequence(SE_MATCH_ALIASED_COL2)) {
			parseAliasColumnExpression(aBuffer, se);
		}
		//Bracketed, balanced expression
		else if (aBuffer.matchSequence(SE_BRACKETED_EXPR)) {
			parseBracketedExpression(aBuffer, se);
		}
		//Question mark, quoted literal, simple column name, unsigned num literal, *
		else if (aBuffer.matchSequence(SE_MATCH_QMARK)
				|| aBuffer.matchSequence(SE_MATCH_LITERAL)
				|| aBuffer.matchSequence(SE_MATCH_IDENTIFIER)
				|| aBuffer.matchSequence(SE_MATCH_NUMBER)
				|| aBuffer.matchSequence(SE_SINGLE_AST)) {
			se.addToken( aBuffer.consume() );
		}
		//Exists, not exists
		else if (aBuffer.matchSequence(SE_EXISTS)
				|| aBuffer.matchSequence(SE_NOT_EXISTS)) {
			se.addToken( aBuffer.consume() );
			parseParentheticalExpression(aBuffer, se);
		}
		else {
			throw new ParseException(
					"Could not match a SimpleExpression pattern from the beginning of " +
					"the token buffer.",
					aBuffer.la(1)
					);
		}
		return se;
	}

	/**
	 * Returns true if the current SimpleExpression represents an EXISTS
	 * statement. Otherwise, returns false.
	 * @return
	 */
	public boolean isExistsOperator() {
		// Only the first token is checked, so an expression that starts with DISTINCT is not
		// reported as EXISTS.
		if ( tokenSequence.size() > 0 ) {
			SQLToken t = (SQLToken)tokenSequence.get(0);
			if ( t.getType() == EXISTS || t.getType() == NOT_EXISTS ) {
				return true;
			}
		}
		return false;
	}
	
}
