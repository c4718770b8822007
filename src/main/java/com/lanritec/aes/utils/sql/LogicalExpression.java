/*
 * Parses a where-clause condition into a tree, where mExprList holds BinaryExpression leaves and
 * nested LogicalExpression groups in input order, and mOperatorList holds the and/or tokens met
 * between them. Both parsers loop on la(1). An LPAREN is consumed and starts a recursive
 * parseLogicalExpression, which returns after consuming its RPAREN. parseLogicalExpression ends at
 * the first token that cannot begin a simple expression, and parseLogicalExpression_old ends at
 * ORDER or GROUP.
 */
package com.lanritec.aes.utils.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Models an expression with two or more comparisons; can have nested or grouped expressions.
 *
 */
public class LogicalExpression implements SQLTokenTypes {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: LogicalExpression.java,v 1.3 2009/02/11 11:57:47 devone Exp $";
	
	//list of expressions
	private List mExprList = new ArrayList();
	//list of logical operator tokens (and/or)
	private List mOperatorList = new ArrayList();
	
	/**
	 * Flattens the tree depth first into comparisons only, so a=1 and (b=2 or c=3) yields [a=1,
	 * b=2, c=3]; the operators are dropped.
	 */
	public List getComparisonList() {
		List results = new ArrayList();
		
		
		for (int i=0; i<mExprList.size(); i++) {
			Object objExpr = mExprList.get(i);
			if (objExpr instanceof LogicalExpression) {
				LogicalExpression le = (LogicalExpression)objExpr;
				results.addAll(le.getComparisonList());
			} else if (objExpr instanceof BinaryExpression) {
				results.add(objExpr);
			}
		}
		
		return results;
	}
	
	
	public static LogicalExpression parseLogicalExpression_old(SQLTokenBuffer aBuffer) throws Exception {
		
		LogicalExpression le = new LogicalExpression();
		boolean bTerminationConditionMet = false;
		
		SQLToken token = null;
		
		while ((token = aBuffer.la(1)) != null &&
				! bTerminationConditionMet) {

			if (token.getType() == LPAREN) {
				aBuffer.consume(); //consume the LPAREN
				LogicalExpression nestedExpr = parseLogicalExpression(aBuffer);
				le.mExprList.add(nestedExpr);
				continue;
			} 
			if (token.getType() == RPAREN) {
				bTerminationConditionMet = true;
				aBuffer.consume(); //consume the RPAREN
				continue;

			} 
			if (token.isLogicalOperator()) {
				le.mOperatorList.add(aBuffer.consume());
				continue;
			} 

			//are we done?
			if (token.isWhereClauseTerminator()) {
				break;
			}
			
			BinaryExpression ce = BinaryExpression.parseBinaryExpression(aBuffer);
			le.mExprList.add(ce);

		}
		
		return le;
	}
	
	//stops at the first token that cannot start a comparison
	public static LogicalExpression parseLogicalExpression(SQLTokenBuffer aBuffer) throws Exception {
		LogicalExpression le = new LogicalExpression();
		boolean bTerminationConditionMet = false;
		
		SQLToken token = null;
		
		while ((token = aBuffer.la(1)) != null &&
				! bTerminationConditionMet) {

			if (token.getType() == LPAREN) {
				aBuffer.consume(); //consume the LPAREN
				LogicalExpression nestedExpr = parseLogicalExpression(aBuffer);
				le.mExprList.add(nestedExpr);
				continue;
			} 
			// Consuming the RPAREN lets the enclosing call resume after the group; at top level an
			// RPAREN also ends the parse.
			if (token.getType() == RPAREN) {
				bTerminationConditionMet = true;
				aBuffer.consume(); //consume the RPAREN
				continue;

			} 
			if (token.isLogicalOperator()) {
				le.mOperatorList.add(aBuffer.consume());
				continue;
			} 

			// A token that does not start a simple expression is not consumed here, so the caller
			// can read it next.
			if (SimpleExpression.matchSimpleExpression(aBuffer)) {
				BinaryExpression ce = BinaryExpression.parseBinaryExpression(aBuffer);
				le.mExprList.add(ce);
			} else {
				bTerminationConditionMet = true;
			}
		}
		
		return le;
	}
}
