package com.lanritec.aes.utils.sql;

/**
 * Models the various tokens found in SQL statements.
 * This class is very straightforward, in that is models
 * the text value of the token, its type (see 
 * SQLTokenType), and its position in the Stream
 * of tokens.
 *
 */
public class SQLToken implements SQLTokenTypes {
	
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: SQLToken.java,v 1.3 2009/02/11 11:57:47 devone Exp $";
	
	/**
	 * Fields are mutable so a token can be reused through set().
	 */
	private String text;
	private int type;
	private int startPos;
	private int endPos;

	public SQLToken() {
		super();
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String newText) {
		text = newText;
	}
	public int getType() {
		return type;
	}
	
	public void setType(int newType) {
		type = newType;
	}
	
	public String getDescription() {
		// type must be a valid index into TOKEN_DESCRS, 0 to 61, or this throws
		// ArrayIndexOutOfBoundsException.
		return TOKEN_DESCRS[ type];
	}
	
	
	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int aStartPos) {
		this.startPos = aStartPos;
	}
	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int aEndPos) {
		this.endPos = aEndPos;
	}
	
	/**
	 * Allows the token to be re-set without creating a new instance.
	 * @param aText
	 * @param aType
	 * @param aStartPos
	 * @param aEndPos
	 */
	public void set(String aText, int aType, int aStartPos, int aEndPos) {
		text = aText;
		type = aType;
		startPos = aStartPos;
		endPos = aEndPos;
	}
	
	/**
	 * Determines if the current token
	 * is that of a SQL statement.
	 * @return true if it is, false otherwise.
	 */
	public boolean isSQLVerb() {
		if (type == SELECT ||
			type == DELETE ||
			type == UPDATE ||
			type == INSERT ||
			type == CALL ) {
			
			return true;
		}
		
		return false;
	}

	/**
	 * Determines if the token represents LPAREN/RPAREN
	 * @return
	 */
	public boolean isGroupingOperator() {
	
		if (type == LPAREN  ||  type == RPAREN ) {
			return true;
		}
		return false;
	}
	/**
	 * Determines if the token represents and/or.
	 * @return
	 */
	public boolean isLogicalOperator() {
		if (type == AND  ||  type == OR ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if this token will allow an application
	 * to terminate a where clause.
	 * @return true if terminator, false otherwise.
	 */
	public boolean isWhereClauseTerminator() {
		
		// Only ORDER and GROUP count; HAVING does not.
		if (type == ORDER || type == GROUP) {
			return true;
		}

		return false;
	}
	
	/**
	 *  Determine if this token represents a comparison operator.
	 * @return true if it is, false otherwise.
	 */
	public boolean isComparisonOperator() {
		// Besides the relational operators, this also admits the IN, IS, LIKE and BETWEEN forms;
		// EXISTS is not among them.
		if (type == GT  || 
				type == LT ||
				type == GTE  || 
				type == LTE  || 
				type == EQUALS  || 
				type == IN  || 
				type == IS  || 
				type == LIKE  || 
				type == NOT_LIKE  || 
				type == NOT_IN  || 
				type == NOT_BETWEEN  || 
				type == BETWEEN  || 
				type == IS_NOT  || 
				type == NOT_EQUAL ) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 *  Determine if this token represents a sql order modifier.
	 * @return true if it is, false otherwise.
	 */
	public boolean isOrderByModifier() {
		
		if (type == ASC  || 
				type == DESC ) {
				
			return true;
		}

		return false;
	}
	/**
	 * Determine if a token is a sql join modifier
	 * @return
	 */
	public boolean isJoinModifier() {
		//we really need to keep the join tokens *contiguous*
		if (type >= JOIN_MODIFIERS_START  && 
				type <= JOIN_MODIFIERS_END) {
			return true;
		}

		return false;
	}
	
	public String getVerboseDescription() {
		// Example: "{type=IDENTIFIER, spos=3, epos=7, text='price'}".
		StringBuffer sb = new StringBuffer();
		sb.append("{type=");
		sb.append(TOKEN_DESCRS[type]);
		sb.append(", spos=");
		sb.append(startPos);
		sb.append(", epos=");
		sb.append(endPos);
		sb.append(", text='");
		sb.append(text);
		sb.append("'}");
		
		return sb.toString();
	}

	/**
	 * Returns only the raw text; the type and positions are in getVerboseDescription.
	 */
	public String toString() {
		return this.text;
	}
}
