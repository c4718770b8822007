/*
 * Assigns each SQL token type a distinct int code from 0 to 61, shared by classes that implement
 * this interface. TOKEN_DESCRS maps each code to its name by array index, and
 * SQLToken.getDescription and getVerboseDescription read it with the token's type. The array must
 * therefore have one entry per code, in code order. JOIN_MODIFIERS_START and JOIN_MODIFIERS_END
 * bound the inclusive range that SQLToken.isJoinModifier tests.
 */
package com.lanritec.aes.utils.sql;

/**
 * Somewhat of a lame enum class, this interface
 * simply models the various sql token types.
 *
 */
public interface SQLTokenTypes {
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
	public static final String VERSION = "$Id: SQLTokenTypes.java,v 1.7 2009/07/29 11:40:00 devtwo Exp $";


	/**
	 * Each code is also an index into TOKEN_DESCRS. A new type needs a name at the same position,
	 * and a gap or reordering would shift every later description.
	 */
	public static final int COMMA = 0;
	public static final int	LPAREN = 1;
	public static final int	RPAREN = 2;
	public static final int	LBRACE = 3;
	public static final int	RBRACE = 4;
	public static final int	QMARK = 5;
	public static final int	PERIOD = 6;
	public static final int	GT = 7;
	public static final int	LT = 8;
	public static final int	EQUALS = 9;
	public static final int	GTE = 10;
	public static final int	LTE = 11;
	public static final int	SELECT = 12;
	public static final int	DELETE = 13;
	public static final int	UPDATE = 14;
	public static final int	INSERT = 15;
	public static final int	CALL = 16;
	public static final int	FROM = 17;
	public static final int	WHERE = 18;
	public static final int	AS = 19;
	public static final int	IN = 20;
	public static final int	ORDER = 21;
	public static final int	BY = 22;
	public static final int	GROUP = 23;
	public static final int	AND = 24;
	public static final int	OR = 25;
	public static final int	START_CMT = 26;
	public static final int	END_CMT = 27;
	public static final int	LITERAL = 28;
	public static final int	NUMBER = 29;
	public static final int	IDENTIFIER = 30;
	public static final int	IS = 31;
	public static final int	LIKE = 32;
	public static final int	NOT_EQUAL = 33;
	public static final int	SET = 34;
	public static final int	NOT_LIKE = 35;
	public static final int	INTO  = 36;
	public static final int	VALUES = 37;
	public static final int	NOT_IN = 38;
	public static final int	ESCAPE = 39;
	public static final int	BETWEEN = 40;
	public static final int	NOT_BETWEEN = 41;
	public static final int	IS_NOT = 42;
	/**
	 * The description stored for this code is "???", not its constant name.
	 */
	public static final int	UNKNOWN = 43;
	public static final int	ASC = 44;
	public static final int	DESC = 45;
	
	//join modifiers
	public static final int	INNER = 46;
	public static final int	OUTER = 47;
	public static final int	LEFT = 48;
	public static final int	RIGHT = 49;
	public static final int	NATURAL = 50;
	public static final int	JOIN = 51;
	public static final int	ON = 52;
	public static final int HAVING = 53;
	public static final int LSQRBRACE = 54; 		// '['
	public static final int RSQRBRACE = 55; 		// ']'
	/**
	 * AST is the token type for '*'.
	 */
	public static final int AST = 56;				// '*'
	public static final int DISTINCT = 57;
	public static final int EXISTS = 58;
	public static final int NOT_EXISTS = 59;
	/**
	 * TRUNCATE and TABLE are the last two codes, 60 and 61, so TOKEN_DESCRS has 62 entries and
	 * ends with "TABLE".
	 */
	public static final int TRUNCATE = 60;
	public static final int TABLE = 61;

	
	//range of start and end join modifiers. This should be kept contiguous
	public static final int JOIN_MODIFIERS_START = INNER;
	/**
	 * With the start at INNER, the range 46 to 50 covers INNER, OUTER, LEFT, RIGHT and NATURAL.
	 * JOIN (51) and ON (52) fall outside it, so a new join modifier must be placed inside this run
	 * or the bounds moved.
	 */
	public static final int JOIN_MODIFIERS_END = NATURAL;
	
	/**
	 * Descriptions of the token types, indexed by type.
	 */
	public static final String[] TOKEN_DESCRS = {
		"COMMA", "LPAREN", "RPAREN", "LBRACE", "RBRACE", "QMARK", "PERIOD", "GT",
		"LT" ,"EQUALS" , "GTE" , "LTE", "SELECT", "DELETE", "UPDATE", "INSERT", "CALL", 
		"FROM"    ,        //17 
		"WHERE"   ,        //18 
		"AS"      ,         //19 
		"IN"      ,         //20
		"ORDER"   ,         //21 
		"BY"      ,                 
		"GROUP"   ,          //23 
		
		"AND"     ,         //24
		"OR"      ,                  
		"START_CMT" , //26 
		"END_CMT"   ,      
		"LITERAL"   ,                
		"NUMBER"    ,         //29
		"IDENTIFIER",                 
		"IS",
		"LIKE",           //32
		"NOT_EQUAL",                   
		"SET"      ,       //34
		"NOT_LIKE",                 
		"INTO"     ,     //36
		"VALUES"   ,  
		"NOT_IN"   ,      //38
		"ESCAPE"   ,  
		"BETWEEN"  , //40
		"NOT_BETWEEN",
		"IS_NOT"    ,  //42
		"???"         , //43
		"ASC"           , //44 
		"DESC"          , //45 
		"INNER"			,		//46
		"OUTER"			,		//47
		"LEFT"			,		//48
		"RIGHT"			,		//49
		"NATURAL"		,		//50
		"JOIN"			,		//51
		"ON"			,		//52
		"HAVING",				//53
		"LSQRBRACE",			//54    '['
		"RSQRBRACE",			//55	']'
		"AST",					//56    '*'
		"DISTINCT",				//57
		"EXISTS",				//58
		"NOT_EXISTS",			//59
		"TRUNCATE",				//60
		"TABLE" 				//61
	} ;
}
