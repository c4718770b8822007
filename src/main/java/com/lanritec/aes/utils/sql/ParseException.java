/*
 * Reports a parse failure together with the token where it occurred. When a token is given, its
 * verbose description, text and start position are copied; otherwise position stays 0, text stays
 * empty and the description stays null. getMessage returns toString, which is "message:
 * description".
 */
package com.lanritec.aes.utils.sql;

public class ParseException extends Exception {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: ParseException.java,v 1.4 2009/02/11 11:57:48 devone Exp $";
 
	private String mMessage;
	private Throwable mCause;
	private String mTokenData;
	private int mTokenPos = 0;
	private String mTokenText = "";
	
	static final long serialVersionUID = 0L;
	
	public ParseException(String aMessage, SQLToken aCurrentToken) {
		this(aMessage, aCurrentToken, null);
	}
	/**
	 * The nested exception is stored in mCause instead of being passed to the superclass, so
	 * getCause is overridden to return it.
	 */
	public ParseException(String aMessage, SQLToken aCurrentToken, Exception aNestedException) {
		mMessage = aMessage;
		mCause = aNestedException;
		if (aCurrentToken != null) {
			mTokenData = aCurrentToken.getVerboseDescription();
			mTokenText = aCurrentToken.getText();
			mTokenPos = aCurrentToken.getStartPos();
		}
	}
	
	public String getMessage() {
		return toString();
	}
	
	public Throwable getCause() {
		return mCause;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(mMessage);
		sb.append(": ");
		sb.append(mTokenData);
		
		return sb.toString();
	}
	
	public int getPosition() {
		return mTokenPos;
	}
	
	public String getText() {
		return mTokenText;
	}
}
