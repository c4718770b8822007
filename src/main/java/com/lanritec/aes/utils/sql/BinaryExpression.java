/*
 * Parses one comparison predicate from a SQLTokenBuffer and keeps its parts for later inspection
 * and printing. The constructor is private, so instances come only from parseBinaryExpression,
 * which consumes the left simple expression, then the comparison operator, then either a right
 * simple expression or, for BETWEEN and NOT BETWEEN, the raw range tokens. When the left
 * expression is an exists operator, parsing stops there and operator and expr2 stay null. The
 * getters, getParserTokens and toString rebuild text or token lists from these parts.
 */
package com.lanritec.aes.utils.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Models the tokens contained in a comparison predicate
 * [simple expression][relop operator][simple expression]
 * books.price < 9.99
 * 
 *
 */
public class BinaryExpression implements SQLTokenTypes {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: BinaryExpression.java,v 1.8 2009/07/29 11:39:41 devtwo Exp $";
	
    private SimpleExpression expr1;
	private SQLToken operator;
	private SimpleExpression expr2;
	
	/**
	 * For BETWEEN this holds the low bound's tokens, the joining token and the high bound's
	 * tokens; after LIKE or NOT LIKE it holds the ESCAPE token and its argument. Otherwise it is
	 * null.
	 */
	private List additionalTokens;
    
    
	private BinaryExpression() {
		// empty
	}
	
	public String getOperand1() {
		return expr1.toString();
	}
	
	public SimpleExpression getOperandExpr1() {
		return expr1;
	}
	
	/**
	 * For BETWEEN the range tokens are joined with single spaces and trimmed, so tokens 1, and, 5
	 * give "1 and 5".
	 */
	public String getOperand2() {
		
		if (operator != null && (operator.getType() == BETWEEN || operator.getType() == NOT_BETWEEN)) {
			StringBuffer sb = new StringBuffer();
			
			for (int i=0;i<additionalTokens.size(); i++) {
				SQLToken token = (SQLToken)additionalTokens.get(i);
				sb.append(token.getText()).append(" ");
			}
			
			return sb.toString().trim();
		}
		
		return this.expr2.toString();
	}
	
	public SimpleExpression getOperandExpr2() {
		return this.expr2;
	}
	
	public String getOperator() {
		return operator.getText();
	}
	
	public int getOperatorType() {
		if (operator != null) {
			return operator.getType();
		}
		return -1;
	}
	
	public boolean containsFunctionReference() {
		
		// expr2 is null for BETWEEN, so only a present right side is tested.
		if (expr1.isFunction() || (expr2 != null && expr2.isFunction())) {
			return true;
		}

		return false;
	}
	
	public List getParserTokens() {
		List tokens = new ArrayList();
		tokens.addAll(expr1.getTokenList());
		tokens.add(operator);
		if (expr2 != null) {
			tokens.addAll(expr2.getTokenList());
		}
		
		if (additionalTokens != null) {
			tokens.addAll(additionalTokens);
		}
		return tokens;
	}

	public static BinaryExpression parseBinaryExpression(SQLTokenBuffer aBuffer) throws Exception {
		
		// parse the first part of the expression
		BinaryExpression ce = new BinaryExpression();
		ce.expr1 = SimpleExpression.parseSimpleExpression(aBuffer);

		if (ce.expr1.isExistsOperator()) {
			return ce;
		}
		
		// The operator is peeked before it is consumed, so a mismatch is reported with the
		// offending token, or with none at end of input.
		SQLToken token = aBuffer.la(1);
		if (token != null && token.isComparisonOperator()) {
			ce.operator = aBuffer.consume();
		} else {
			throw new ParseException("Expected a comparison operator!!!!",token);
		}

		if (token.getType() !=BETWEEN &&
				token.getType() !=NOT_BETWEEN) {
			// parse the second part of the expression
			ce.expr2 = SimpleExpression.parseSimpleExpression(aBuffer);
		} else {
			// between or not between
			List tokens = new ArrayList();
			// The token between the two bounds is consumed without any type check.
			tokens.addAll(SimpleExpression.parseSimpleExpression(aBuffer).getTokenList());
			tokens.add(aBuffer.consume());
			tokens.addAll(SimpleExpression.parseSimpleExpression(aBuffer).getTokenList());
			ce.additionalTokens = tokens;
		}
		
		if (ce.operator.getType() == LIKE || ce.operator.getType() == NOT_LIKE) {
			
			//escaped like: LIKE 'ESC_S%' ESCAPE '/'  
			token = aBuffer.la(1);
			if (token != null && token.getType() == ESCAPE) {
				
				ce.additionalTokens = new ArrayList();
				ce.additionalTokens.add(aBuffer.consume());
				ce.additionalTokens.add(aBuffer.consume());
			}
		}
		
		return ce;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.expr1);

		// An exists expression prints only its left side, since it has no operator or right
		// operand.
		if (!expr1.isExistsOperator()) {
			sb.append(" ");
			sb.append(this.operator.getText());
			sb.append(" ");
			sb.append(this.getOperand2());
		}
		return sb.toString();
	}
}
