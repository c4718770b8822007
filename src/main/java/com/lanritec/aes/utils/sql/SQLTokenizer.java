package com.lanritec.aes.utils.sql;

import com.lanritec.aes.utils.CharBuffer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * An SQLTokenizer is a text tokenizer specialized to handle the SQL syntax.
 * 
 *
 */
public class SQLTokenizer implements SQLTokenTypes {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: SQLTokenizer.java,v 1.8 2009/07/29 11:39:07 jdoe Exp $";

	private Reader mInput;
	private CharBuffer mBuffer;
	private boolean mRecognizeSpaces = false;

	/**
	 * Set up the Tokenizer. We are reading characters simultaneously with
	 * parsing them.
	 * @param aFilename
	 * @throws Exception
	 */
	public SQLTokenizer(String aFilename) throws Exception {
		mInput = new BufferedReader(new FileReader(aFilename));
		// Every keyword test peeks one character past the keyword, so the longest, "not between",
		// looks 12 characters ahead.
		mBuffer = new CharBuffer(mInput, 25);
	}
	
	/**
	 * Alternate constructor for when a reader is passed in.
	 * @param aReader
	 * @throws Exception
	 */
	public SQLTokenizer(Reader aReader) throws Exception {
		// The reader is wrapped even if it is already buffered, and cleanup() closes it through
		// this wrapper.
		mInput = new BufferedReader(aReader);
		mBuffer = new CharBuffer(mInput, 25);
	}
	
	/**
	 * Clean up and release the input file.
	 * @throws Exception
	 */
	public void cleanup()
	throws Exception {
		// Closing the BufferedReader also closes the reader it wraps, including one handed to the
		// Reader constructor.
		mInput.close();
	}
	
	/**
	 * la helper method. Returns a lower-case version of the character located
	 * at the provided offset, relative to the current position in the buffer.
	 * @param i
	 * @return
	 * @throws IOException
	 */
	private int lla(int i) throws IOException {
		return Character.toLowerCase((char)mBuffer.la(i));
	}

	/**
	 * la helper method. Returns a character located
	 * at the provided offset, relative to the current position in the buffer.
	 * @param i
	 * @return
	 * @throws IOException
	 */
	private int la(int i) throws IOException {
		return mBuffer.la(i);
	}

	/**
	 * Returns a SQLToken object for the provided text and type.
	 * @param type
	 * @param text
	 * @return
	 */
	private SQLToken getToken(int type, String text) {
		// The start is the position before the text is consumed; nextToken resets the end position
		// after consuming.
		return getToken(type, text, mBuffer.getCharPos(), 
				mBuffer.getCharPos() + text.length());
	}
	
	/**
	 * Returns a specially parameterized SQLToken.
	 * @param type
	 * @param text
	 * @param sPos
	 * @param ePos
	 * @return
	 */
	private SQLToken getToken(int type, String text, int sPos, int ePos) {
		SQLToken t = new SQLToken();
		t.set(text, type, sPos, ePos);
		return t;
	}
	
	/**
	 * Tests to see whether the string to match represents a series of characters
	 * that are in a position to be matched. Returns true if there is a match,
	 * and false otherwise.
	 * @param string
	 * @return
	 * @throws IOException
	 */
	private boolean match(String string) throws IOException {
		boolean eliminated = false;

		// Input is lower-cased but the pattern is not, so patterns must be lower case. Multi-word
		// keywords need exactly one space character between words.
		for (int i=0; i<string.length(); i++) {
			if (lla(i+1) != string.charAt(i)) {
				eliminated = true;
				break;
			}
		}
		
		//If this looks like an identifier, and we are about to run into an
		//identifier character (a letter, a digit or an underscore),
		//we did not actually match. Also reject such matches when a - (Minus) follows.
		//Operators match whatever follows them.
		if ( !eliminated && 
				!(Character.isLetter(string.charAt(0))
						&& (Character.isLetterOrDigit((char)la(string.length()+1))
								|| la(string.length()+1) == '_' || la(string.length()+1) == '-')) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The workhorse method for this class. When called, the Tokenizer matches
	 * characters in the input stream, and returns the next SQLToken. Returns
	 * null when at the end of the stream.
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	public SQLToken nextToken() throws IOException, Exception {
		SQLToken result = null;
		//Parse through white space
		while ( la(1) != -1 && result == null ) {
			if ( Character.isWhitespace((char)la(1)) ) {
				if (mRecognizeSpaces) {
					// Each whitespace character becomes its own token, as it is, and shares the IDENTIFIER type
					// with identifiers.
					result = getToken(IDENTIFIER, String.valueOf((char)la(1)));
				}
				else {
					mBuffer.consume();
				}
			}
			else if ( la(1) == ',') {
				result = getToken(COMMA, ",");
			}
			else if ( la(1) == '(') {
				result = getToken(LPAREN, "(");
			}
			else if ( la(1) == ')') {
				result = getToken(RPAREN, ")");
			}
			else if ( la(1) == '{') {
				result = getToken(LBRACE, "{");
			}
			else if ( la(1) == '}') {
				result = getToken(RBRACE, "}");
			}
			else if ( la(1) == '[') {
				result = getToken(LSQRBRACE, "[");
			}
			else if ( la(1) == ']') {
				result = getToken(RSQRBRACE, "]");
			}
			else if ( la(1) == '=') {
				result = getToken(EQUALS, "=");
			}
			else if ( la(1) == '?') {
				result = getToken(QMARK, "?");
			}
			else if ( la(1) == '.') {
				result = getToken(PERIOD, ".");
			}
			else if ( la(1) == '*') {
				result = getToken(AST, "*");
			}
			else if ( match("<>")) {
				result = getToken(NOT_EQUAL, "<>");
			}
			else if ( match("!=")) {
			// Non-standard version of the <> operator
				result = getToken(NOT_EQUAL, "<>");
			}
			else if ( match(">=")) {
				result = getToken(GTE, ">=");
			}
			else if ( match("<=")) {
				result = getToken(LTE, "<=");
			}
			
			else if ( la(1) == '>') {
				result = getToken(GT, ">");
			}
			else if ( la(1) == '<') {
				result = getToken(LT, "<");
			}
			else if ( match("asc")) {
				result = getToken(ASC, "asc");
			}			
			else if ( match("desc")) {
				result = getToken(DESC, "desc");
			}			
			else if ( match("is not")) {
				result = getToken(IS_NOT, "is not");
			}
			else if ( match("is")) {
				result = getToken(IS, "is");
			}
			else if ( match("set")) {
				result = getToken(SET, "set");
			}			
			else if ( match("not like")) {
				result = getToken( NOT_LIKE, "not like");
			}
			else if ( match("like")) {
				result = getToken( LIKE, "like");
			}
			else if ( match("into")) {
				result = getToken(INTO, "into");
			}
			else if ( match("values")) {
				result = getToken(VALUES, "values");
			}
			else if ( match("select")) {
				result = getToken(SELECT, "select");
			}
			else if ( match("update")) {
				result = getToken(UPDATE, "update");
			}
			else if ( match("insert")) {
				result = getToken(INSERT, "insert");
			}
			else if ( match("delete")) {
				result = getToken(DELETE, "delete");
			}
			else if ( match("truncate")) {
				result = getToken(TRUNCATE, "truncate");
			}
			else if ( match("table")) {
				result = getToken(TABLE, "table");
			}
			else if ( match("distinct")) {
				result = getToken(DISTINCT, "distinct");
			}
			else if ( match("not between")) {
				result = getToken(NOT_BETWEEN, "not between");
			}
			else if ( match("between")) {
				result = getToken(BETWEEN, "between");
			}
			else if ( match("call")) {
				result = getToken(CALL, "call");
			}
			else if ( match("or")) {
				result = getToken(OR, "or");
			}
			else if ( match("and")) {
				result = getToken(AND, "and");
			}
			else if ( match("from")) {
				result = getToken(FROM, "from");
			}
			else if ( match("where")) {
				result = getToken(WHERE, "where");
			}
			else if ( match("escape")) {
				result = getToken(ESCAPE, "escape");
			}
			else if ( match("as")) {
				result = getToken(AS, "as");
			}
			else if ( match("not in")) {
				result = getToken(NOT_IN, "not in");
			}
			else if ( match("in")) {
				result = getToken(IN, "in");
			}
			else if ( match("order")) {
				result = getToken(ORDER, "order");
			}
			else if ( match("by")) {
				result = getToken(BY, "by");
			}
			else if ( match("exists")) {
				result = getToken(EXISTS, "exists");
			}
			else if ( match("not exists")) {
				result = getToken(NOT_EXISTS, "not exists");
			}
			else if ( match("group")) {
				result = getToken(GROUP, "group");
			}
			else if ( match("inner")) {
				result = getToken(INNER, "inner");
			}
			else if ( match("outer")) {
				result = getToken(OUTER, "outer");
			}
			else if ( match("right")) {
				result = getToken(RIGHT, "right");
			}
			else if ( match("left")) {
				result = getToken(LEFT, "left");
			}
			else if ( match("natural")) {
				result = getToken(NATURAL, "natural");
			}
			else if ( match("join")) {
				result = getToken(JOIN, "join");
			}
			else if ( match("having")) {
				result = getToken(HAVING, "having");
			}
			else if ( match("on")) {
				result = getToken(ON, "on");
			}
			else if ( la(1) == '"' || la(1) == '\'') {
				char qtChar = (char)la(1);
				//Attempt to find the end of the literal string
				int epos = findEndOfLiteral(qtChar, 1);
				int spos = mBuffer.getCharPos();
				String text = getString(epos);
				result = getToken(LITERAL, text, spos, mBuffer.getCharPos()-1);
			}
			else if ( isNumber()) {
				// Only reached when no keyword matched, so "-5" is a number here. A keyword
				// directly followed by '-' is rejected in match().
				result = readNumber();
			}
			else if ( isIdentifier()) {
				result = readIdentifier();
			}
			else {
				result = getToken(
						UNKNOWN, new String(new char[] {(char)la(1) }), 0, 0
						);
			}
			if (result != null) {
				// getString, readNumber and readIdentifier only peek, so the input is advanced
				// here by the length of the token text.
				consume(result.getText());
				// The end position is the last consumed character, one before the position after
				// consumption.
				result.setEndPos(mBuffer.getCharPos()-1);
			}
		}
		return result;
	}
	
	/**
	 * Looks for the end of a quoted literal sequence. If it can find one,
	 * it returns the absolute offset from current, at which the sequence
	 * ends. Otherwise, it throws an exception.
	 * @param target
	 * @param offset
	 * @return
	 * @throws Exception
	 */
	private int findEndOfLiteral(char target, int offset) throws Exception {
		// Starts past the opening quote at the given offset.
		int pos = offset+1;
		try {
			boolean bFoundEndOfLiteral = false;
			while ( !bFoundEndOfLiteral ) {
				if (la(pos) == -1) {
					throw new Exception("Unterminated literal.");
				}
				//Handle embedded quotes
				else if ( la(pos) == target && la(pos+1) == target) {
					pos++;
				}
				else if (la(pos) == target) {
					bFoundEndOfLiteral = true;
					//We found the end of the literal. Return its absolute position.
					return pos;
				}
				pos++;
			}
			return pos;
		}
		catch ( Exception e ) {
			// Any failure, including end of input, is reported as a ParseException. Nothing has
			// been consumed yet, so the position is the opening quote.
			throw new ParseException("Unterminated literal starting at " + mBuffer.getCharPos(), null);
		}
	}
	
	/**
	 * Consumes a string of characters. Used only when an object of some kind
	 * has been matched as an incoming string.
	 * @param aTextToConsume
	 * @throws IOException
	 */
	private void consume(String aTextToConsume) throws IOException {
		for (int i=0; i<aTextToConsume.length(); i++) {
			mBuffer.consume();
		}
	}

	/** 
	 * Returns a String object, read from incoming character data.
	 * @param aCharsToGet
	 * @return
	 * @throws IOException
	 */
	private String getString(int aCharsToGet) throws IOException {		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<aCharsToGet; i++) {
			sb.append((char)la(i+1));
		}
		return sb.toString();
	}

	/**
	 * Returns a boolean indicating whether we are looking at a number.
	 * @return
	 * @throws IOException
	 */
	private boolean isNumber() throws IOException {
		if ( Character.isDigit((char)la(1)) ||
				( la(1) == '-' && Character.isDigit((char)la(2)) ) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method parses through a number, returning a LITERAL token if
	 * successful.
	 * @return
	 * @throws IOException
	 */
	private SQLToken readNumber() throws IOException {
		StringBuffer sb = new StringBuffer();
		int offset=1;
		//Deal with preceding -, for negative numbers.
		if ( la(1) == '-' && Character.isDigit((char)la(2) )) {
			sb.append("-");
			offset++;
		}
		//Read numerical digits and decimal points.
		while ( Character.isDigit((char)la(offset)) 
				|| la(offset) == '.' ) {
			sb.append((char)la(offset++));
		}
		return getToken(LITERAL, sb.toString());
	}

	/**
	 * Returns a boolean if we are looking at an identifier now.
	 * @return
	 * @throws IOException
	 */
	private boolean isIdentifier() throws IOException {
		//Check if the next character is a letter.
		if ( Character.isLetter((char)la(1)) ) {
			//If it is, then we have such an identifier
			return true;
		}
		return false;
	}
	
	/**
	 * This method reads an identifier from the character data.
	 * @return
	 * @throws IOException
	 */
	private SQLToken readIdentifier() throws IOException {
		StringBuffer sb = new StringBuffer();
		int offset = 1;
		char c = (char)la(offset);
		//Deal with the aliased column names (FOO.BAR)
		while ( 
				//Our normal test for an identifier
				Character.isJavaIdentifierPart(c) 
				//Our extended test for an aliased column entry (e.g. column source
				//specifier as part of a SELECT list
				|| c=='.' ) {
			sb.append(c);
			offset++;
			c = (char)la(offset);
		}
		//A table/alias qualified asterisk (FOO.*) belongs to the identifier
		if (c == '*' && sb.charAt(sb.length()-1) == '.') {
			sb.append(c);
		}
		return getToken(IDENTIFIER, sb.toString());
	}

	/**
	 * Returns true if the Tokenizer should return SPACE tokens. Defaults to
	 * false
	 * @return
	 */
	public boolean isRecognizeSpaces() {
		return mRecognizeSpaces;
	}

	/**
	 * Sets the Tokenizer to return tokens of type SPACE, if enabled.
	 * @param aRecognizeSpaces
	 */
	public void setRecognizeSpaces(boolean aRecognizeSpaces) {
		mRecognizeSpaces = aRecognizeSpaces;
	}	
}
