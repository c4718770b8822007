package com.lanritec.aes.utils.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintaines a buffer of parsed tokens. Whenever
 * the parser requires a token, an instance of that
 * class is called. It then interrogates the buffer
 * first to determine if the token has been
 * parsed, and if not, invokes the Tokenizer
 * for more tokens.
 * 	
 *
 */
public class SQLTokenBuffer {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: SQLTokenBuffer.java,v 1.4 2009/02/11 11:57:47 devone Exp $";
	
	private SQLTokenizer tokenizer;
	/**
	 * Holds tokens read from the tokenizer but not yet consumed; index 0 is the next token.
	 */
	private List tokenBuffer;
	
	public SQLTokenBuffer(SQLTokenizer aTokenizer) {
		this.tokenizer = aTokenizer;
		this.tokenBuffer = new ArrayList();
	}
	
	public SQLToken la(int aPos) throws Exception {
		
		SQLToken token = null;
		// aPos is 1-based; zero or a negative value returns null.
		int ndx = aPos - 1;
		
		if (ndx < 0) {
			return null;
		}
		
		if (aPos > tokenBuffer.size()) {
			//we need to read some tokens!
			
			int tokensNeeded = aPos - tokenBuffer.size();
			// Reads at least 20 tokens at a time; e.g. with 2 buffered, la(5) needs 3 and requests
			// 20.
			int tokensRequested = tokensNeeded < 20 ? 20 : tokensNeeded; 
			
			for (int i=0; i<tokensRequested; i++) {
				token = tokenizer.nextToken();
				if (token == null) {
					break;
				}
				tokenBuffer.add(token);
			}
			
			// Null when the tokenizer runs out before aPos tokens exist.
			if (aPos > tokenBuffer.size()) {
				return null;
			}
			
			return (SQLToken)tokenBuffer.get(ndx);
			
			
		} 
			return (SQLToken)tokenBuffer.get(ndx);
		
	}
	
	
	public SQLToken consume() throws Exception {
	
		// At end of input this returns null and leaves the buffer unchanged.
		SQLToken token = la(1);
		if (token == null) {
			return null;
		}
		
		return (SQLToken)tokenBuffer.remove(0);
		
	}
	
	public void consume(int aTokens) throws Exception {
		
	    // la(aTokens) reads until aTokens are buffered or the input ends; with 3 buffered and
	    // only 4 left in all, consume(5) removes 4.
	    la(aTokens); // be sure we have tokens in the buffer

	    int tokenCount = aTokens > tokenBuffer.size() ? tokenBuffer.size():aTokens;
	    
		for (int i=0; i<tokenCount; i++) {
			tokenBuffer.remove(0);
		}
		
		return;
		
	}
	
	public boolean matchSequence(int[] aTokenTypeSeq) throws Exception {
		return matchSequence(aTokenTypeSeq, 0);
	}
	
	
	/**
	 * Compares types starting at la(aOffset + 1) without consuming anything. An empty sequence
	 * matches.
	 */
	public boolean matchSequence(int[] aTokenTypeSeq, int aOffset) throws Exception {
		for (int i=0;i<aTokenTypeSeq.length; i++) {
			SQLToken token = la( i+1 + aOffset);
			
			if (token == null) {
				return false;
			}
			
			if (token.getType() != aTokenTypeSeq[i]) {
				return false;
			}
		}
		return true;
	}
	
}
