package com.lanritec.aes.utils.sql;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one SQL statement per parse() call into lists of tables, columns, criteria and aliases.
 * Parsing is recursive descent over SQLTokenBuffer, where la(1) is the next unconsumed token and
 * null marks the end. Accessors return the internal lists themselves.
 */
public class SQLParser implements SQLTokenTypes {
  public static final String COPYRIGHT    = "Copyright (c) 2008  Example Corp.";
  public static final String VERSION      = "$Id: SQLParser.java,v 1.16 2010/04/23 14:04:03 devuser Exp $";

  //tokenizing
  SQLTokenizer tokenizer;
  /**
   * la(i) is one-based and does not consume; consume() returns the token and advances.
   */
  SQLTokenBuffer buffer;
  
  //SQL statement
  String sql;
  
  //primary verb
  private String verb;
  
  //select and update columns
  private List columns;
  
  private List insertColumns;
  
  //values
  private List values;
  
  //select into table name: only one
  private boolean hasSelectIntoClause;
  private String  selectIntoTableName;
  
  //table names as strings
  private List tables;
  /**
   * Filled only by resolveTableQualifiedColumnReferences.
   */
  private List tableNames; //distinct table names without schema qualifier
  
  //table expressions
  private List tableExpressions;
  
  private boolean hasExplicitJoin; //join keyword?
  
  private List joinLogic; //join predicates

  //where clause
  private List criteriaList;
  
  //unique where and join columns
  private List uniqueWhereCols;
  private List uniqueJoinCols;
  
//group by and having clause
  private List groupByCols;
  private List havingCriteria;
  
  //order by
  private List orderByCols;
  /**
   * Counts verb tokens across the whole statement, nested ones included.
   */
  private int verbCount = 0;
  
  //stored procedures
  private String storedProcName;
  private List storedProcParameters;
  
  private List tokens;
  
  //verbs
  private List verbs;
  
  //in predicate columns
  private List inOperatorColumns;
  
  //table and column aliases
  private Map mTableAliases;
  private Map mColumnAliases;
  
  //------------------------------------------------------------------
  private void clear() {
    // Some lists are reset to empty and others to null. Accessors for null clauses return null,
    // and the count accessors turn that into 0. toString depends on verbs and insertColumns being
    // non-null.
    verb = null;
    verbs = new ArrayList();
    
    columns = new ArrayList();
    insertColumns = new ArrayList();
    values = null;
    
    hasSelectIntoClause = false;
    selectIntoTableName = null;
    
    tables = null;
    tableNames = null;
    
    tableExpressions = null;
    
    hasExplicitJoin = false;
    joinLogic = null;
    
    criteriaList = null;
    uniqueWhereCols = null;
    
    groupByCols = null;
    havingCriteria = null;
    orderByCols = null;
    
    verbCount = 0;
    
    storedProcName = null;
    storedProcParameters = null;
    
    inOperatorColumns = null;
    uniqueJoinCols = null;

    tokens = null;

    mTableAliases = null;
    mColumnAliases = null;
  }
  
  //------------------------------------------------------------------
  private void checkNotAtEOB() throws Exception {
    checkNotAtEOB( "Unexpected end of tokens!");
  }
  //------------------------------------------------------------------
  private void checkNotAtEOB( String aMessage) throws Exception {
    if (buffer.la(1) == null) {
      throw new ParseException ( aMessage, null);
    }
  }
  //------------------------------------------------------------------
  private void assertTokenType( int aType) throws Exception { 
    SQLToken t = buffer.la(1);
    if (t != null && t.getType() == aType) {
      return;
    }
    // TOKEN_DESCRS is indexed by token type; t may be null at end of tokens.
    throw new ParseException( "Expected a " + TOKEN_DESCRS[aType] + " token.", t);
  }
  //------------------------------------------------------------------
  private boolean matchTableExpression() throws Exception { 
    // Only IDENTIFIER or LITERAL tokens start a table expression; anything else ends the FROM list.
    SQLToken token = buffer.la( 1);
    if (token != null && 
        (token.getType() == IDENTIFIER || token.getType() == LITERAL)) {
      return true;
    }
    return false;
  }
  //------------------------------------------------------------------
  private boolean matchParentheticalExpression() throws Exception { 
    SQLToken token = buffer.la( 1);
    if (token != null && token.getType() == LPAREN) {
      return true;
    }
    return false;
  }
  //------------------------------------------------------------------
  private SimpleExpression parseTableExpression() throws Exception {
    
    // resolveTableQualifiedColumnReferences finds the alias by token count: two tokens are name
    // and alias, three are name, the AS token and alias. Adding any other token to a table
    // expression here shifts that reading.
    SimpleExpression tableExpression = SimpleExpression.parseSimpleExpression(buffer);
    SQLToken t = buffer.la(1);
    
    if (t == null) {
      return tableExpression;
    }
         
        if ( t.getType() == AS) {
          //swallow (and ignore)...
          tableExpression.addToken( buffer.consume());
          //...then consume the alias
          checkNotAtEOB( "Unexpected end of tokens! (expected table alias)");
          tableExpression.addToken( buffer.consume());
        } else if (t.getType() == LITERAL || t.getType() == IDENTIFIER) {
          //this could be the table's alias:
          //SELECT * FROM CUSTOMER C WHERE ...
          tableExpression.addToken( buffer.consume());
        }
        
        return tableExpression;
  }
  //------------------------------------------------------------------
  private SimpleExpression parseParentheticalExpression() throws Exception {
    return SimpleExpression.parseSimpleExpression(buffer);
  }
  
  //------------------------------------------------------------------
  private void parseColumnsList() 
  throws Exception {
    columns = new ArrayList();
    // Each column is parsed, then further tokens (such as its alias) are appended to col before
    // its ColumnInfo is built. This stops at a comma, which is consumed, or at an INTO or FROM
    // token, which is left for parseSelectIntoClause and the FROM check.
    while (SimpleExpression.matchSimpleExpression(buffer)) {
      SimpleExpression col = SimpleExpression.parseSimpleExpression(buffer);
      
      boolean completedTableExpression = false;
      SQLToken nextToken;
      while ( (! completedTableExpression)
              && (nextToken = buffer.la(1)) != null ) {
        checkNotAtEOB();        
        switch ( nextToken.getType() ) {
          case COMMA: {
            //consume
            buffer.consume();
            completedTableExpression = true;
            break;
          }
          case INTO:
          case FROM: {
            completedTableExpression = true;
            break;
          }
          default: {
            col.addToken( buffer.consume() );
            break;
          }
        }
      }
      ColumnInfo ci = ColumnInfo.parseColumnExpression(col);
      columns.add(ci);
    }
  }

  //------------------------------------------------------------------
  private void parseSelectIntoClause() throws Exception {
    // The token is read before the check, but the check throws at end of tokens, so getType below
    // always has a token.
    SQLToken token = buffer.la( 1);
    checkNotAtEOB();
    
    //if the next token is 'INTO' then consume following expression:
    if (token.getType() == INTO) {
      hasSelectIntoClause = true;
      buffer.consume();
      checkNotAtEOB( "Expected select INTO table name!");
      // Exactly one token is taken as the INTO table name.
      selectIntoTableName = buffer.consume().getText();
    }
  }
  //------------------------------------------------------------------
  private void parseFromClause() throws Exception {
    // Existing lists are reused, not replaced, so a table already recorded by an enclosing INSERT
    // stays in front.
    tables = (tables == null ? new ArrayList() : tables);
    tableExpressions = (tableExpressions == null ? new ArrayList() : tableExpressions);
    
    while (matchTableExpression()) {
      SimpleExpression tableExpression = parseTableExpression();
      List tkns = tableExpression.getTokenList();
      // Only the last dotted part is kept: "db.dbo.CUSTOMER" becomes "CUSTOMER".
      String tn = tkns.get(0).toString();
      int lp = tn.lastIndexOf(".");
      if(lp>  -1) {
        tn = tn.substring(lp + 1);
      }
      tables.add(tn);
      tableExpressions.add(tableExpression);
      
      //either end of sql or next is a comma, or next could be a join expression
      
      SQLToken token = buffer.la( 1);
      
      if (token == null) {
        return;
      }
      
      if (token.isJoinModifier() || token.getType() == JOIN) {
        // joinLogic is created at the first join and kept for the joins that follow in the FROM list.
        joinLogic = (joinLogic == null ? new ArrayList() : joinLogic);
        parseJoinClause( token);
        token = buffer.la( 1);
      }
      
      if (token != null && token.getType() == COMMA) {
        //consume the comma, continue
        buffer.consume();
        continue;
      }
    }
  }
  //------------------------------------------------------------------
  private void parseJoinClause( SQLToken token)
  throws Exception {
    //consume all tokens that are registered as 'join modifiers', then
    //look for the actual JOIN keyword:
    while (token != null && token.isJoinModifier()) {
      // Join modifiers are consumed without being recorded; only hasExplicitJoin and the joined
      // table are kept.
      buffer.consume();
      token = buffer.la(1);
    }
    
    checkNotAtEOB( "Unexpected EOB (expected JOIN)!");
    
    // Throws unless the modifiers are followed by a JOIN token.
    assertTokenType( JOIN);
    hasExplicitJoin = true;
    
    //got a JOIN, so consume and proceed...
    token = buffer.consume();
    
    //should see another table expression:
    if (matchTableExpression()) {
      SimpleExpression tableExpr = parseTableExpression();
      String tn = tableExpr.getTokenList().get(0).toString();
      int lp = tn.lastIndexOf(".");
      if(lp>  -1) {
        tn = tn.substring(lp + 1);
      }
      tables.add(tn);
      tableExpressions.add(tableExpr);
    } else if (matchParentheticalExpression()) {
      // A parenthesised expression after JOIN is accepted as the joined table.
      SimpleExpression tableExpr = parseParentheticalExpression();
      String tn = tableExpr.toString();
      int lp = tn.lastIndexOf(".");
      if(lp>  -1) {
        tn.substring(lp + 1);
      }
      tables.add(tn);
      tableExpressions.add(tableExpr);
    } else {
      throw new ParseException( "Could not match a table name.", token);
    }
    
    token = buffer.la(1);
    // A join condition is read only when an ON token follows the joined table. A further join
    // is looked for after the joined table, with or without such a condition. Each condition's
    // comparisons are appended to joinLogic in order.
    if (token != null && token.getType() == ON) {
      //next SHOULD be a comparison:
      buffer.consume();
      LogicalExpression leJoinLogic = LogicalExpression.parseLogicalExpression(buffer);
      joinLogic.addAll( leJoinLogic.getComparisonList());
    }
    
    //expecting another joinClause?
    token = buffer.la(1);
    if (token != null && (token.isJoinModifier() || token.getType() == JOIN)) {
      parseJoinClause( token);
    }
  }
  //------------------------------------------------------------------
  private void parseWhereClause() throws Exception {
    SQLToken token = buffer.la( 1);

    // WHERE is optional; when it is absent criteriaList stays null and getCriteriaCount returns 0.
    if (token == null || token.getType() != WHERE) {
      return;
    }
    
    buffer.consume();
    
    //where clauses are LogicalExpressions
    criteriaList = new ArrayList();
    LogicalExpression topLevelLogicalExpression = LogicalExpression.parseLogicalExpression(buffer);
    
    /*
     * want the BinaryExpressions in-order WITHOUT any LogicalOperands:
     */
    criteriaList.addAll( topLevelLogicalExpression.getComparisonList());
  }
  //------------------------------------------------------------------
  private void parseGroupByClause() throws Exception{
    // Unlike criteriaList, groupByCols becomes an empty list even without a GROUP BY clause.
    groupByCols = new ArrayList();
    SQLToken token = buffer.la( 1);
        
    if (token == null || token.getType() != GROUP) {
      return;
    }
    
    buffer.consume();
    // The GROUP token must be followed by a BY token, otherwise a ParseException is thrown.
    assertTokenType(BY);
    buffer.consume();
    while (SimpleExpression.matchSimpleExpression(buffer)) {
      SimpleExpression se = SimpleExpression.parseSimpleExpression(buffer);
      groupByCols.add( ColumnInfo.parseColumnExpression(se));
      token = buffer.la( 1);
      if (token == null) {
        return;
      }
      // A missing comma does not stop the loop; it runs while another simple expression matches.
      if (token.getType() == COMMA) {
        //consume the comma
        buffer.consume();
      }
    }
  }
  //------------------------------------------------------------------
  private void parseHavingClause() throws Exception {
    // havingCriteria is an empty list when there is no HAVING clause.
    havingCriteria = new ArrayList();
    SQLToken token = buffer.la( 1);
    if (token == null || token.getType() != HAVING) {
      return;
    }
    
    buffer.consume();
    
    havingCriteria = new ArrayList();
    LogicalExpression topLevelLogicalExpression = LogicalExpression.parseLogicalExpression(buffer);
    havingCriteria.addAll( topLevelLogicalExpression.getComparisonList());
  }
  
  //------------------------------------------------------------------
  private void parseOrderByClause() throws Exception {
    orderByCols = new ArrayList();
    SQLToken token = buffer.la( 1);
    
    if (token == null || token.getType() != ORDER) {
      return;
    }
    
    buffer.consume();
    assertTokenType(BY);
    buffer.consume();
    while (SimpleExpression.matchSimpleExpression(buffer)) {
      SimpleExpression orderByExpr = SimpleExpression.parseSimpleExpression(buffer);
      
      orderByCols.add( ColumnInfo.parseColumnExpression(orderByExpr));
      
      //may be a direction: ASC or DESC
      token = buffer.la( 1);
      if (token == null) {
        return;
      }
      
      // Consumes any run of commas and ASC/DESC direction tokens after a column. So "A DESC, B"
      // records A and B only; the direction itself is not kept.
      boolean keepLooping = true;
      while (keepLooping) {
        token = buffer.la( 1);
        
        if (token == null) {
          return;
        }
        
        switch ( token.getType() ) {
          case COMMA:
          case ASC:
          case DESC: {
            buffer.consume();
            break;
          }
          default: {
            keepLooping = false;
            break;
          }
        }
      }//keepLooping
    }//while
  }
  //------------------------------------------------------------------
  private void parseStoredProcCall() throws Exception {
    SQLToken token;

    //the CALL keyword becomes the verb:
    token = buffer.consume();
    setVerb(token.getText());
    
    token = buffer.la( 1);
    
    checkNotAtEOB();
    
    //should be the stored proc name:
    assertTokenType( IDENTIFIER);
    storedProcName = token.getText();
    buffer.consume();
    
    storedProcParameters = new ArrayList();
    
    //consume tokens until EOB, skipping the punctuation
    while ( (token = buffer.consume()) != null) {
      if (token.getType() != LPAREN  && 
        token.getType() != RPAREN  
        && token.getType() != COMMA
        && token.getType() != RBRACE) {
        
        storedProcParameters.add( token.toString());
      }
    }
  }


  //------------------------------------------------------------------
  private void parseInsertStatement() throws Exception {
    SQLToken token = buffer.consume();
    setVerb(token.getText());
    
    checkNotAtEOB();
    
    token = buffer.la(1);
    
    // checkNotAtEOB above guarantees token is non-null here.
    if (token.getType() == INTO) {
      //consume the INTO keyword
      buffer.consume();
    }
    checkNotAtEOB("Unexpected end of tokens -- expected INSERT table name");
    
    tables = new ArrayList();
    tableExpressions = new ArrayList();
    
    SimpleExpression te = new SimpleExpression();
    te.addToken(buffer.consume());
    String tn = te.toString();
    int lp = tn.lastIndexOf(".");
    if(lp>  -1) {
      tn = tn.substring(lp + 1);
    }
    tables.add(tn);
    tableExpressions.add(te);
    
    checkNotAtEOB();
    token = buffer.la(1);
    
    // The column list is optional; without it insertColumns stays the empty list set by clear().
    if (token.getType() == LPAREN) {
      buffer.consume();
      insertColumns = new ArrayList();
      
      // Each column must be followed by a comma or the closing RPAREN token, otherwise a
      // ParseException is thrown.
      while (SimpleExpression.matchSimpleExpression(buffer)) {
        SimpleExpression se = SimpleExpression.parseSimpleExpression(buffer);
        insertColumns.add( ColumnInfo.parseColumnExpression( se));
        
        checkNotAtEOB();
        token = buffer.la( 1);
        
        if (token.getType() == COMMA) {
          buffer.consume();
          continue;
        } else if (token.getType() == RPAREN) {
          buffer.consume();
          break;
        }
        throw new ParseException ( "Expected a COMMA or a RPAREN!", token);
      }//while
    }//if
    
    checkNotAtEOB();
    token = buffer.la(1);
    
    // After the optional column list comes either a VALUES list or a SELECT; with anything
    // else nothing more is read.
    if (token.getType() == VALUES) {
      assertTokenType( VALUES);
      buffer.consume();
      
      checkNotAtEOB();
      assertTokenType( LPAREN);
      buffer.consume();
      
      values = new ArrayList();
      
      while (SimpleExpression.matchSimpleExpression(buffer)) {
        SimpleExpression se = SimpleExpression.parseSimpleExpression(buffer);
        // Values are kept as expression text, not parsed further.
        values.add( se.toString());
        
        checkNotAtEOB();
        token = buffer.la( 1);
        
        if (token.getType() == COMMA) {
          buffer.consume();
          continue;
        } else if (token.getType() == RPAREN) {
          buffer.consume();
          break;
        }
        throw new ParseException ( "Expected a COMMA or a RPAREN!", token);
      }//while
      
    } else if (token.getType() == SELECT) {
      //INSERT ... SELECT
      parseSelectStatement();
    }
  }//parseInsertStatement
  
  //------------------------------------------------------------------
  private void parseUpdateStatement() throws Exception {
    SQLToken token = buffer.consume();
    setVerb(token.getText());
    
    checkNotAtEOB("Unexpected end of tokens -- expected UPDATE table name");
    
    tables = new ArrayList();
    tableExpressions = new ArrayList();
    
    SimpleExpression te = new SimpleExpression();
    te.addToken(buffer.consume());
    String tn = te.toString();
    int lp = tn.lastIndexOf(".");
    if(lp>  -1) {
      tn = tn.substring(lp + 1);
    }
    tables.add(tn);
    tableExpressions.add(te);
    
    // The single table token must be followed by a SET token.
    assertTokenType( SET);
    buffer.consume();
    
    columns = new ArrayList();
    values = new ArrayList();
    
    // columns and values are parallel: the i-th value is assigned to the i-th column.
    while (SimpleExpression.matchSimpleExpression(buffer)) {
      //parse the left
      SimpleExpression columnExpr = SimpleExpression.parseSimpleExpression( buffer);
      
      columns.add(ColumnInfo.parseColumnExpression(columnExpr));
      
      assertTokenType( EQUALS);
      buffer.consume();
      
      //get the right
      if (SimpleExpression.matchSimpleExpression(buffer)) {
        SimpleExpression rightHandExpr = SimpleExpression.parseSimpleExpression(buffer);
        values.add( rightHandExpr.toString());
      } else {
        throw new ParseException ( "Expected column assignment expression!", buffer.la(1));
      }

      //swallow the trailing comma:
      token = buffer.la(1);
      // End of tokens after an assignment ends the statement; there is no WHERE to read.
      if (token == null) {
        return;
      }     
      if (token.getType() == COMMA) {
        buffer.consume();
      } else {
        // The first assignment not followed by a comma ends the list; whatever follows is tried as
        // WHERE.
        break;
      }
      
    }
    
    parseWhereClause();
    
    return;
  }//parseUpdateStatement
  
  //------------------------------------------------------------------
  private void parseDeleteStatement() throws Exception {
    SQLToken token = buffer.consume();
    setVerb(token.getText());

    //swallow the optional FROM clause:
    checkNotAtEOB();
    // FROM after DELETE is optional. tables is still null from clear(), so parseFromClause creates
    // it.
    token = buffer.la(1);
    if (token.getType() == FROM) {
      buffer.consume();
    }
    
    parseFromClause();
    parseWhereClause();
  }
  
  //------------------------------------------------------------------
  private void parseOtherVerbStatement() throws Exception {    
    SQLToken token = buffer.consume();
    setVerb(token.getText());
    
    tables = new ArrayList();
    tableExpressions = new ArrayList();
    
    checkNotAtEOB("Expected TABLE token (not EOB)!");
    token = buffer.la(1);
    // The TABLE keyword is optional. The token after it is taken as the single table, and the
    // rest of the statement is not read.
    if (token.getType() == TABLE) {
      //swallow the table keyword:
      buffer.consume();
    }
    
    SimpleExpression tableExpression = new SimpleExpression();
    token = buffer.consume();
    String tn = token.toString();
    int lp = tn.lastIndexOf(".");
    if(lp>  -1) {
      tn = tn.substring(lp + 1);
    }
    tables.add(tn);
    tableExpression.addToken( token);
    tableExpressions.add(tableExpression);
  }
  
  //------------------------------------------------------------------
  private void setVerb(String aVerb){
      // The first verb seen becomes the primary verb; every verb, the first included, is appended
      // to verbs in order.
      if (verb==null){
          verb=aVerb;
      }
      verbs.add(aVerb);
  }
  //------------------------------------------------------------------
  private void parseSelectStatement() throws Exception {
    
    //1. match the SELECT...
    //...it'll either begin with a COLUMN LIST or a 'SELECT INTO m_Table'
    SQLToken token = buffer.consume(); //eat the SELECT
    setVerb(token.getText());
    parseColumnsList();
    //now could be "select into"
    parseSelectIntoClause();
    
    //2. expecting 'FROM';
    checkNotAtEOB("Expected FROM token (not EOB)!");
    token = buffer.la(1);
    // A SELECT without FROM is a ParseException.
    if(token.getType() != FROM) {
      throw new ParseException( "Expected FROM token!", token);
    }
    
    //swallow the 'FROM'
    buffer.consume();
    
    // Clauses are read in a fixed order: WHERE, GROUP BY, HAVING, ORDER BY. parse does not require
    // the buffer to be exhausted afterwards.
    parseFromClause();
    
    //3: optional WHERE
    parseWhereClause();
    
    //4: optional GROUP BY and HAVING
    parseGroupByClause();
    parseHavingClause();
    
    //5: optional ORDER BY
    parseOrderByClause();

  }
  
  //------------------------------------------------------------------
  private void _parse() throws Exception {
    
    // Dispatches on the first token; a statement without one is a ParseException. Unsupported
    // statements only print a message and leave the fields as clear() set them, rather than throwing.
    checkNotAtEOB();
    SQLToken token = buffer.la(1);
    
    if (token.getType() == SELECT) {
      parseSelectStatement();
    } else if (token.getType() == DELETE) {
      parseDeleteStatement();
      
    } else if (token.getType() == UPDATE) {
      //update table set col = val, ... where crit...
      parseUpdateStatement();
      
    } else if (token.getType() == INSERT) {
      parseInsertStatement();
      
    } else if (token.getType() == TRUNCATE) {
      parseOtherVerbStatement();
      
    } else if (token.getType() == LBRACE) {
      //stored proc call: the next token should be CALL
      
      buffer.consume();
      
      checkNotAtEOB();
      token = buffer.la(1);
      
      // A leading LBRACE token must be followed by a CALL token for a stored procedure call.
      if (token.getType() == CALL) {
        parseStoredProcCall();
        
      } else {
        System.out.println ( "Not yet supported: " + token.getText());
      }
    } else {
      System.out.println ( "Not yet supported: " + token.getText());
    }
  }
  
  //------------------------------------------------------------------
  private void preProcessingTasks() throws Exception {
    // Peeks at every token without consuming, so the buffer must still be at its start; this has
    // to run before _parse. verbCount counts verb tokens anywhere in the statement, so INSERT ...
    // SELECT gives 2.
    tokens = new ArrayList();
    SQLToken t;
    //start at one:
    int i = 1;
    while ( (t = buffer.la( i)) != null) {
      tokens.add( t);
      if (t.isSQLVerb()) verbCount++;
      i++;
    }
  }

  //------------------------------------------------------------------
  private void updateColumnInfoWithTableAliases( List aColumnInfo){
    // Each column falls into one of three cases. An explicit table reference is swapped for the
    // real name when it is a known alias. A dotted name is split into table and column. An
    // unqualified name gets a table only when there is exactly one table expression. Example: with
    // aliases {C=CUSTOMER}, "C.NAME" becomes table CUSTOMER, name NAME, while "X.NAME" with no
    // alias X becomes table X.
    if (aColumnInfo == null) return;
    int colCount = aColumnInfo.size();
    
    for (int i = 0; i < colCount; i++) {
      ColumnInfo ci = (ColumnInfo) aColumnInfo.get(i);
      String colRef = ci.getName();
      String tableRef = ci.getTable();
      String table = null;
      
      if( tableRef != null) {
        //name is "ColumnName" tableRef is "tableRef"
        table = (String) mTableAliases.get( tableRef);
        
        //if alias defined return it otherwise we are done
        if( table != null) {
          ci.setTable( table);          
        }
      } //tableRef is null
      else {
        //check to see if this is a fully qualified column name
        int dotPos = colRef.indexOf( ".");
        if ( dotPos > -1 ){
          //fully qualified name: extract table and column names
          table = colRef.substring(0, dotPos);
          colRef = colRef.substring(dotPos + 1);
          
          if( table != null ){
            String aliasedTableName = (String) mTableAliases.get( table);
            
            //if alias defined return it otherwise we just take the previously
            //  extracted table name, this is an aliased table
            table = aliasedTableName != null && aliasedTableName.length() > 0 
                    ? aliasedTableName : table;
            ci.setTable( table);
            ci.setName( colRef);
          }
        } else {
          //no table AND no qualifier: apply the only table:
          if (tableExpressions.size() == 1) {
            List table_tokens = ((SimpleExpression)tableExpressions.get(0)).getTokenList();
            ci.setTable( table_tokens.get(0).toString());
          }
        }
      }
    }
  }
  
//------------------------------------------------------------------
  private void updateWhereColumnInfoWithTableAliases( List aColumnInfo){
    if (aColumnInfo == null) return;
    int colCount = aColumnInfo.size();
    
    for (int i = 0; i < colCount; i++) {
      ColumnInfo ci = (ColumnInfo) aColumnInfo.get(i);
      String tableRef = ci.getTable();
      String table = null;
      
      if( tableRef != null) {
        //name is "ColumnName" tableRef is "tableRef"
        table = (String) mTableAliases.get( tableRef);
        
        //if alias defined return it otherwise we are done
        if( table != null) {
          ci.setTable( table);          
        }
      }
      else {
          //no table AND no qualifier: apply the only table
          if (tableExpressions.size() == 1) {
              List table_tokens = ((SimpleExpression)tableExpressions.get(0)).getTokenList();
              ci.setTable(table_tokens.get(0).toString());
          }
      }
    }
  }
  
  //------------------------------------------------------------------
  private void resolveTableQualifiedColumnReferences() {
    // Without table expressions mTableAliases stays null. Returning here keeps the update methods
    // below, which read that map, from being called.
    if (tableExpressions == null || tableExpressions.size() == 0){
      //no-op
      return;
    }

    //initialize alias mapping members.
    mTableAliases = new HashMap();
    tableNames = new ArrayList();
    
    int tableCount = tableExpressions.size();
    
		for ( int i = 0; i < tableCount; i++) {
			SimpleExpression te = (SimpleExpression) tableExpressions.get(i);
			List tokens = te.getTokenList();
			int tokenCount = tokens.size();
			
      String tableName = ((SQLToken) tokens.get(0)).getText();
      int lp = tableName.lastIndexOf(".");
      if(lp>  -1) {
          tableName = tableName.substring(lp + 1);
      }
      if( !tableNames.contains(tableName))
        tableNames.add( tableName);
      
      // A later table with the same alias replaces the earlier mapping.
      if (tokenCount == 3) {
				String alias = ((SQLToken) tokens.get(2)).getText();
				mTableAliases.put(alias, tableName);
			} else if (tokenCount == 2) {
				//could be alias without "as" keyword
				String alias = ((SQLToken) tokens.get(1)).getText();
				mTableAliases.put(alias, tableName);
			}
		}
    
    updateColumnInfoWithTableAliases( columns);//select statement
    updateColumnInfoWithTableAliases( insertColumns);//insert statement
    updateColumnInfoWithTableAliases( uniqueWhereCols);//where clause columns
    updateColumnInfoWithTableAliases( uniqueJoinCols);
    updateColumnInfoWithTableAliases( inOperatorColumns);
    updateColumnInfoWithTableAliases( groupByCols);
    updateColumnInfoWithTableAliases( orderByCols);
  }
  
  
  //------------------------------------------------------------------
  private void updateColumnInfoForColumnAliases( List aColumnInfo){
    if (aColumnInfo == null) return;
    int colCount = aColumnInfo.size();
    
    for (int i = 0; i < colCount; i++) {
      ColumnInfo ciRef = (ColumnInfo) aColumnInfo.get(i);
      // Looks up by name, which matches either a positional key or a select-list alias.
      ColumnInfo ci = (ColumnInfo) mColumnAliases.get( ciRef.getName());
      if (ci != null)
        ciRef.updateColumnInfo( ci);
    }
  }

  //------------------------------------------------------------------
  private void resolveColumnAliasReferences() {
    //initialize alias mapping memeber.
    mColumnAliases = new HashMap();
    
    //add each column by name and index
    ColumnInfo ci;
    for (int i = 0; i < columns.size(); i++) {
       ci = (ColumnInfo) columns.get(i);
       // Positions are one-based text keys: the first select column is stored under "1", so ORDER
       // BY 2 resolves to the second column.
       mColumnAliases.put( Integer.toString(i + 1), ci);
       
       //add the aliased column if it exists
       String alias = ci.getAlias();
       if ( alias != null)
        mColumnAliases.put(alias, ci);
    }
    
    //update the columns used in the group-by clause
    updateColumnInfoForColumnAliases( groupByCols);
    
    //update the columns used in the order-by clause
    updateColumnInfoForColumnAliases( orderByCols);
  }

  //------------------------------------------------------------------
  private boolean containsColumn( List aColumnInfo, String aColumnText) {
    // Columns are the same when their original texts are.
    for (int i = 0; i < aColumnInfo.size(); i++) {
      if (((ColumnInfo) aColumnInfo.get(i)).toOriginalString().equals( aColumnText)) {
        return true;
      }
    }
    return false;
  }

  //------------------------------------------------------------------
  private void  postParsingTasks() {
    //-------------------------------------------
    uniqueWhereCols = new ArrayList();
    inOperatorColumns = new ArrayList();
    if (criteriaList != null) {
      for (int i = 0; i < criteriaList.size(); i++) {
        BinaryExpression be = (BinaryExpression) criteriaList.get(i);
        String columnName = be.getOperand1();
        ColumnInfo ci = ColumnInfo.parseColumnExpression( be.getOperandExpr1());
        if (!containsColumn( uniqueWhereCols, columnName)) {
          uniqueWhereCols.add(ci);
        }
        if (be.getOperatorType() == IN && ! containsColumn( inOperatorColumns, columnName)) {
          inOperatorColumns.add(ci);
        }
      }
    }
    //-------------------------------------------
    //join logic binary expressions have 2 operands:
    uniqueJoinCols = new ArrayList();
    if (joinLogic != null) {
      for (int i = 0; i < joinLogic.size(); i++) {
        BinaryExpression be = (BinaryExpression) joinLogic.get(i);
        String columnName = be.getOperand1();
        if (!containsColumn( uniqueJoinCols, columnName)) {
          ColumnInfo ci = ColumnInfo.parseColumnExpression(be.getOperandExpr1());
          ColumnInfo c2 = ColumnInfo.parseColumnExpression(be.getOperandExpr2());
          uniqueJoinCols.add(ci);
          uniqueJoinCols.add(c2);
        }
      }
    }
    
    // Table aliases are resolved before column aliases. That way group-by and order-by entries
    // matched by position or alias are updated from select columns whose tables are already
    // resolved.
    resolveTableQualifiedColumnReferences();
    resolveColumnAliasReferences();
  }
  
  //------------------------------------------------------------------
  public void parse( String aSQL) throws Exception {
    clear();
    sql = aSQL;
    tokenizer = new SQLTokenizer( new StringReader( sql));
    buffer = new SQLTokenBuffer( tokenizer);
    
    preProcessingTasks();
    _parse();
    tokenizer.cleanup();
    postParsingTasks();
  }

  //------------------------------------------------------------------
  public String replaceLiterals( String aSQL, String aSubstitionText) 
  throws Exception {
    // Uses its own tokenizer and touches no parse state. Spaces are recognized as tokens, so they
    // are copied back and the output keeps the original layout. From the first WHERE token on,
    // every LITERAL token is replaced by aSubstitionText. The extra 256 chars of capacity leave
    // room for growth.
    StringBuffer sb = new StringBuffer( aSQL.length() + 256);
    SQLTokenizer tokenizer = new SQLTokenizer(new StringReader(aSQL));
    tokenizer.setRecognizeSpaces( true);
    SQLToken t = null;
    boolean bFoundWhere = false;
    
    while ((t = tokenizer.nextToken()) != null) {
      if (t.getType() == WHERE && ! bFoundWhere) {
        bFoundWhere = true;
      }
      if (t.getType() == LITERAL && bFoundWhere) {
        sb.append(aSubstitionText);
      } else {
        sb.append(t.getText());
      }
    }
    tokenizer.cleanup();
    return sb.toString();
  }
  
  
/*
 *    ACCESSORS
 */
    
//------------------------------------------------------------------
public String getSql() {
  return sql;
}
//------------------------------------------------------------------
public int getVerbCount() {
  return verbCount;
}
//------------------------------------------------------------------
public String getVerb() {
  return verb;
}
//------------------------------------------------------------------
public List getTables() {
  // Schema-stripped table names in order of appearance, repeats kept.
  return tables;
}
//------------------------------------------------------------------
public List getTableNames() {
  return tableNames;
}
//------------------------------------------------------------------
public List getColumns() {
  return columns;
}
//------------------------------------------------------------------
public List getInsertColumns() {
  return insertColumns;
}
//------------------------------------------------------------------
public List getValues() {
  return values;
}
//------------------------------------------------------------------
public int getCriteriaCount() {
  if (criteriaList == null) {
    return 0;
  }
  return criteriaList.size();
}
//------------------------------------------------------------------
public List getCriteriaList() {
  return criteriaList;
}
//------------------------------------------------------------------
public int getUniqueWhereColumnCount() {
  if (uniqueWhereCols == null) {
    return 0;
  }
  return uniqueWhereCols.size();
}
//------------------------------------------------------------------
public int getUniqueJoinColumnCount() {
  if (uniqueJoinCols == null) {
    return 0;
  }
  return uniqueJoinCols.size();
}
//------------------------------------------------------------------
public List getUniqueWhereColumns() {
  return uniqueWhereCols;
}
//------------------------------------------------------------------
public List getINPredicateColumns() {
  return inOperatorColumns;
}
//------------------------------------------------------------------
public List getUniqueJoinColumns() {
  return uniqueJoinCols;
}
//------------------------------------------------------------------
public String getStoredProcName() {
  return storedProcName;
}
//------------------------------------------------------------------
public List getStoredProcParameters() {
  return storedProcParameters;
}
//------------------------------------------------------------------
public int getGroupByColumnCount() {
  if (groupByCols != null) {
    return groupByCols.size();
  }
  return 0;
}
//------------------------------------------------------------------
public List getGroupByColumns(){
  return  groupByCols;
}        
//------------------------------------------------------------------
public int getOrderByColumnCount() {
  if (orderByCols != null) {
    return orderByCols.size();
  }
  return 0;
}
//------------------------------------------------------------------
public List getOrderByColumns(){
  return  orderByCols;
}        

//------------------------------------------------------------------
public boolean hasExplicitJoin() {
  return hasExplicitJoin;
}
//------------------------------------------------------------------
public List getJoinLogic() {
  return this.joinLogic;
}
//------------------------------------------------------------------
public boolean hasSelectIntoClause() {
  return hasSelectIntoClause;
}
//------------------------------------------------------------------
public String getSelectIntoTableName() {
  return selectIntoTableName;
}
//------------------------------------------------------------------
public List getParserMetadata() {
  // Every token of the last statement, captured before parsing began.
  return tokens;
}
//------------------------------------------------------------------
public List getVerbs(){
    return verbs;
}
//------------------------------------------------------------------
public List getHavingCriteria(){
    return havingCriteria;
}
//------------------------------------------------------------------
@Override
public String toString() {
  StringBuffer sb = new StringBuffer();
  
  sb.append( "\n ***************************** \n");
  sb.append("SQL: "); sb.append(sql);
  sb.append( "\n\tPrimary Verb: "); sb.append( verb);
  sb.append( "\n\tInsert Columns: \n"); 
  // insertColumns and verbs are non-null after clear().
  for (int i = 0; i < insertColumns.size(); i++) {
    sb.append("\t\t");
    sb.append(insertColumns.get(i));
    sb.append("\n");
  }
  
  sb.append( "\n\tColumns: \n"); 
  
  for (int i = 0; columns != null && i < columns.size(); i++) {
    sb.append("\t\t");
    ColumnInfo s = (ColumnInfo) columns.get(i);
    
    sb.append("name  " + s.getName());
    sb.append("table " + s.getTable());
    sb.append("" + s.isDistinct());
    sb.append("\n");
  }
  
  sb.append( "\n\tValues: \n"); 
  for (int i = 0; values != null && i < values.size(); i++) {
    sb.append("\t\t");
    sb.append(values.get(i));
    sb.append("\n");
  }
  
  sb.append( "\n\tHas Select INTO clause: "); sb.append( hasSelectIntoClause);
  sb.append( "\n\tSelect INTO table: "); sb.append( selectIntoTableName);
  
  sb.append( "\n\ttables: "); sb.append( tables);
  sb.append( "\n\tExplicit Join: "); sb.append( hasExplicitJoin);
  sb.append( "\n\tJoin Logic: "); sb.append( joinLogic);
  
  sb.append( "\n\tWhere Criteria: ");
  sb.append( criteriaList);
  
  sb.append( "\n\tUnique Where Columns: ");
  for (int i = 0; uniqueWhereCols != null && i < uniqueWhereCols.size(); i++) {
    sb.append("\t\t");
    ColumnInfo s = (ColumnInfo) uniqueWhereCols.get(i);
    
    sb.append("name  " + s.getName());
    sb.append("table " + s.getTable());
    sb.append("\n");
  }
  
  sb.append( "\n\tIn operator Columns: ");
  for (int i = 0; inOperatorColumns != null && i < inOperatorColumns.size(); i++) {
    sb.append("\t\t");
    ColumnInfo s = (ColumnInfo) inOperatorColumns.get(i);
    
    sb.append("name  " + s.getName());
    sb.append("table " + s.getTable());
    sb.append("\n");
  }
  
  sb.append( "\n\tUniqueJoincolumns");
  
  for (int i = 0; uniqueJoinCols != null && i < uniqueJoinCols.size(); i++) {
    sb.append("\t\t");
    ColumnInfo s = (ColumnInfo) uniqueJoinCols.get(i);
    
    sb.append("name  " + s.getName());
    sb.append("table " + s.getTable());
    sb.append("\n");
  }
  
  sb.append( "\n\tGroup By: "); sb.append( groupByCols);
  sb.append( "\n\tHaving criteria: "); sb.append( havingCriteria);
  sb.append( "\n\tOrder By:"); sb.append( orderByCols);
  
  for (int i = 0; orderByCols != null && i < orderByCols.size(); i++) {
    sb.append("\t\t");
    ColumnInfo s = (ColumnInfo) orderByCols.get(i);
    
    sb.append("name  " + s.getName());
    sb.append("table " + s.getTable());
    sb.append("\n");
  }
  
  sb.append( "\n\tStored Proc Name: "); sb.append( storedProcName);
  sb.append( "\n\tSP Params: "); sb.append( storedProcParameters);
  
  sb.append( "\n\tTable Alias Mapping: "); sb.append( mTableAliases);
	sb.append( "\n\tColumn Alias Mapping: "); sb.append( mColumnAliases);
  
  
  sb.append( "\n\tParser Metadata: "); 
  sb.append(tokens);
  
  sb.append( "\n\t");
  sb.append("all verbs: ");
  sb.append(verbs.toString());
  
  sb.append( "\n ***************************** \n");
  return sb.toString();
}

//------------------------------------------------------------------
public static void main( String [] args) throws Exception {
  // Parses a sample statement and prints the summary; errors are printed, not rethrown.
  SQLParser parser = new SQLParser();
  try {
      parser.parse("SELECT \"PC0\".pxObjClass AS \"pxObjClass\", "+
      		"\"WO\".OpptyOwnerName AS \"OpptyOwnerName\" , "+
            "\"WO\".OpptyName AS \"OpptyName\" ,"+
            " \"WO\".SalesCycleStage AS \"SalesCycleStage\", "+
            "\"AC\".AccountName AS \"AccountName\", "+
            "\"OR\".OrganizationName AS \"OrganizationName\", "+
            "\"PC0\".OpptyID AS \"OpptyID\" , \"PC0\".ForecastLevel AS "+
            "\"ForecastLevel\" , \"PC0\".ForecastOverrideAmount AS "+
            "\"ForecastOverrideAmount\" , \"PC0\".ForecastOverrideCategory AS "+
            "\"ForecastOverrideCategory\" , \"PC0\".ForecastOverrideFiscalYear AS "+
            "\"ForecastOverrideFiscalYear\" , "+
            "\"PC0\".ForecastOverrideFiscalQuarter AS \"ForecastOverrideFiscalQuarter\" , "+
            "\"PC0\".ForecastWorkgroup AS \"ForecastWorkgroup\" , "+
            "\"PC0\".ForecastOverrideOperator AS \"ForecastOverrideOperator\" , "+
            "\"PC0\".ForecastOverrideOperatorName AS \"ForecastOverrideOperatorName\" , "+
            "\"PC0\".ForecastOwner AS \"ForecastOwner\" , \"PC0\".ForecastOwnerName AS "+
            "\"ForecastOwnerName\" , \"PC0\".ForecastYearQuarter AS \"ForecastYearQuarter\" , "+
            "\"PC0\".ForecastOverrideDiff AS \"ForecastOverrideDiff\", \"PC0\".pzInsKey as "+
            "\"pxInsHandle\" FROM sfa_index_forecast \"PC0\" JOIN sfa_opportunity "+
            "\"WO\" ON \"PC0\".pxInsIndexedKey = \"WO\".pzInsKey JOIN sfa_party_account "+
            "\"AC\" ON \"WO\".AccountID = \"AC\".AccountID JOIN sfa_party_organization "+
            "\"OR\" ON \"AC\".OrganizationID = \"OR\".OrganizationID WHERE \"PC0\".pxObjClass "+
            "= ? AND ( ( \"PC0\".ForecastLevel = ? ) AND ( \"PC0\".ForecastWorkgroup = ? ) AND "+
            "( \"PC0\".ForecastYearQuarter >= 20091) AND ( \"PC0\".ForecastYearQuarter <= 20091) "+
            "AND ( \"PC0\".ForecastOverrideCategory NOT LIKE ? ) ) ORDER BY \"PC0\".ForecastOverrideCategory");    
        
      System.out.println( parser.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
}
//------------------------------------------------------------------
public Map getTableAliases() {
  // Alias-to-table map; null when the statement had no table expressions.
  return mTableAliases;
}
//------------------------------------------------------------------
public Map getColumnAliases() {
  // Keys are one-based position strings and select-list aliases.
  return mColumnAliases;
}
//------------------------------------------------------------------
}//SQLParser
