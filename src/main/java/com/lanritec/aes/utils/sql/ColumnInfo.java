package com.lanritec.aes.utils.sql;

import java.util.List;

/**
 * Be able to return the original SimpleExpression tokens,
 * and also a string representation.
 *
 */
public class ColumnInfo implements SQLTokenTypes {	
	
	private String mName;   //null if it is a function
	private String mTable;  //can be null
	private String mAlias; // can be null
	private List mOriginalTokens;
	private String mOriginalToString;
	private boolean mDistinct = false;
	
	public ColumnInfo(String aName, String aTable, String aColAlias, List aOriginalTokens, String aString, boolean aDistinct) {
		mName = aName;
		mTable = aTable;
		mAlias = aColAlias;
		mOriginalTokens = aOriginalTokens;
		mOriginalToString = aString;
		mDistinct = aDistinct;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getTable() {
		return mTable;
	}
	
	public String getAlias() {
		return mAlias;
	}
	
	public void setName(String aName) {
		mName = aName;
	}
	
	public void setTable(String aTable) {
		String s = aTable;
		// Keeps only the part after the last dot, e.g. "s.orders" becomes "orders". aTable must
		// not be null.
		int lp = s.lastIndexOf(".");
		
		if (lp>-1) {
			s = s.substring(lp+1);
		}
		mTable = s;
	}

	public void setAlias(String aAlias) {
		mAlias = aAlias;
	}
	
	public static ColumnInfo parseColumnExpression(SimpleExpression aColumnExpression) {
		
		if (aColumnExpression.isFunction()) {
			//functions cannot have table or column aliases
			
			return new ColumnInfo(null,aColumnExpression.toString(), null, aColumnExpression.getTokenList(), aColumnExpression.toString(), false);
		}
		//tokenizes as 'table.col '
		//tokenizes as 'col' and 'as' 'alias' 
		//tokenizes as 'table.col' and 'as' 'alias' 
		//tokenizes as 'distinct' '*'

		
		List tokens = aColumnExpression.getTokenList();
		
		// The expression must have at least one token.
		SQLToken dt = (SQLToken)tokens.get(0);
		
		if (dt.getType() == DISTINCT) {
			// DISTINCT is taken out of the token list so the size switch counts only column
			// tokens. It is put back before returning.
			tokens.remove(0);
		} else {
			dt = null;
		}
		
		String name = null;
		String table = null;
		String alias = null;
		
		switch (tokens.size()) {
		
			case 1: 
				name = ((SQLToken)tokens.get(0)).getText();
				break;
			// Two tokens: the column followed by its alias without AS.
			case 2: 
				
				name = ((SQLToken)tokens.get(0)).getText();
				alias = ((SQLToken)tokens.get(1)).getText();
				break;
			
				
			// Three tokens: either table . column, or column AS alias; the middle token decides
			// which.
			case 3: {
					  if (((SQLToken)tokens.get(1)).getText().equals(".")) {
						  table = ((SQLToken)tokens.get(0)).getText();
						  name = ((SQLToken)tokens.get(2)).getText();
					  } else {
						  name = ((SQLToken)tokens.get(0)).getText();
						  alias = ((SQLToken)tokens.get(2)).getText();
					  }
					}
				break;
			// Four tokens: table . column alias.
			case 4:
					table = ((SQLToken)tokens.get(0)).getText();
					name = ((SQLToken)tokens.get(2)).getText();
					alias = ((SQLToken)tokens.get(3)).getText();
				break;
				
				
			case 5:
					table = ((SQLToken)tokens.get(0)).getText(); //table.column as alias
					name = ((SQLToken)tokens.get(2)).getText();
					alias = ((SQLToken)tokens.get(4)).getText();
				break;
				
			// Any other shape keeps the whole text as the name, with no table or alias.
			default:
				name = aColumnExpression.toString();
				break;
		}
		
		if (dt != null) {
			tokens.add(0, dt);
		}
		
		return new ColumnInfo(name, table, alias, tokens, aColumnExpression.toString(), dt == null? false:true);
	}
	
	/**
	 * Get a string representation using the tokens from the original statement. This
	 * should not have any qualifying tokens like brackets, etc.
	 */
	public String toOriginalString() {
		return mOriginalToString;
	}
	
	/**
	 * Example: distinct, table t, name c and alias a give "distinct t.c as a".
	 */
	public String toResolvedString() {
		StringBuffer sb = new StringBuffer(64);
		if (mDistinct) {
			sb.append("distinct ");
		}
		
		if (mTable != null) {
			sb.append(mTable);
			// A function's text is held as the table, with no name and so no period.
			sb.append(mName == null ? "" : ".");
		}
		
		sb.append(mName == null ? "" : mName);
		
		if (mAlias != null) {
			sb.append(" as ");
			sb.append(mAlias);
		}
		
		return sb.toString();
	}
	
	public String toString() {
		return toResolvedString() + " (" + mOriginalToString + ")";
	}
	
	public List getOriginalTokens() {
		return mOriginalTokens;
	}
	
	/**
	 * Only name and table are copied; alias and distinct are kept.
	 */
	public void updateColumnInfo(ColumnInfo aColInfo) {
		mName = aColInfo.getName();
		mTable = aColInfo.getTable();
	}
	
	public boolean isDistinct() {
		return mDistinct;
				
	}
	public void setDistinct(boolean aDistinct) {
		this.mDistinct = aDistinct;
	}
}
