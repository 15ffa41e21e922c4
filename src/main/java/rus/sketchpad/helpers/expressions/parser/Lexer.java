/*
 * Turns characters from a CharReader into tokens on demand and records every token it reads,
 * blanks and comments included, in a doubly linked chain from head to tail. Reading goes through
 * detectTokenType, which classifies by the current character, then readToken, which dispatches to
 * a reader method that advances the CharReader and stamps start and end positions, then
 * appendToken. The parser looks ahead with peekTokenType, match, isNextCharIn and atEndAfterSkip,
 * which skip and record blanks and comments but leave the next real token unread. reset or
 * setSource must run before any read, since they set the reader and clear the chain.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.util.regex.Pattern;

import rus.sketchpad.helpers.CharReader;

/**
 * Парсер для лексем выражений. Что именно одновременно считывает или ожидает или смотрит далее.
 *
 */
public final class Lexer {
  // standard patterns
  
  /** lexical structure symbols matching this pattern belong to a identifier. */
  private static Pattern identifierPattern = Pattern.compile("[\\p{IsL}_\\$][\\p{LD}_\\$]*");
  
  /**
   * Digits with an optional fraction after '.' or ',' and an optional signed exponent: "12",
   * "1,5", "2e-3", "1.5E+10"; for "1." only "1" is read.
   */
  private final Pattern numberPattern;
  

  /**
   * Null until reset or setSource is called.
   */
  private CharReader reader;
  /**
   * Ends of the token chain; both are null only before the first token is appended.
   */
  private Token head = null;
  private Token tail = null;
  
  public Lexer() {
    this.numberPattern = Pattern.compile("\\d+([\\.\\,]\\d+)?((e|E)(\\+|\\-)?\\d+)?");
  }



  /**
   * The token is consumed whatever its type, so on a mismatch it is already in the chain when the
   * exception is raised.
   */
  public Token expectToken(int expectedType) throws ParseException {
    Token nextToken = this.nextToken();
    if (nextToken.getTokenType() != expectedType)
      throw ParseException.throwExpectedTokenAt(expectedType, nextToken);
    return nextToken;
  }


  public Token nextToken() throws ParseException {
    // Blanks and comments before the token are appended first, keeping the chain in source order.
    skipBlanksAndComments();
    
    Token next = this.readToken();
    
    appendToken(next);
    
    return next;
  }

  /**
   * The same codes are exposed as Token constants and named by Token.tokenTypeName.
   */
  static final int EOF = 0;
  static final int BLANK = 1;
  static final int IDENTIFIER = 2;
  static final int NUMBER = 3;
  static final int STRING = 4;
  static final int OPERATOR = 5;
  static final int L_BR = 6;
  static final int R_BR = 7;
  static final int ARGS_DELIMITER = 8;
  static final int COMMENT = 9;

  boolean isSkippable(int type) {
    return type == BLANK || type == COMMENT;
  }
  
  private void skipBlanksAndComments() throws ParseException {
    final CharReader reader = this.reader;
    while (!reader.isEOF()) {
      int type = detectTokenType();
      if (!isSkippable(type))
        break;
      Token next;
      if(type==BLANK)
    	  next = readBlank();
      else next = readComment();
      // Skipped tokens are kept in the chain so Group spans include whitespace and comments.
      appendToken(next);
    }
  }

  
  public int peekTokenType() throws ParseException {
      skipBlanksAndComments();
      // Classifies without consuming; callers then read the token with nextToken.
      return detectTokenType();
  }
  
  
  private int detectTokenType() throws ParseException {
    final CharReader reader = this.reader;
    
    if (reader.isEOF())
      return EOF;
    
    char ch = reader.current();
    
    if (Character.isWhitespace(ch))
      return BLANK;
    
    if(this.startsWithAt("/*", false))
    	return COMMENT;

    
    if ("+-*/%^<>!=&|\u2464\u2265".indexOf(ch) >= 0)
      return OPERATOR;
    
    if (ch == '(')
      return L_BR;
    
    if (ch == ')')
      return R_BR;
    
    // Digits are tested before identifiers, so a token starting with a digit is always a number.
    if(Character.isDigit(ch))
        return NUMBER;
    
    // This only picks the type; readIdentifier then applies identifierPattern and reports any
    // start character the pattern rejects.
    if (Character.isJavaIdentifierStart(ch))
      return IDENTIFIER;
    if (ch == '\"')
      return STRING;
    if (ch == ';')
        return ARGS_DELIMITER;
    
    // Any other character, e.g. '#' or ',', stops lexing here with its position.
    throw ParseException.throwUnexpectedAt(String.valueOf(ch), reader.getPosition());
  }
  
  private Token readToken() throws ParseException {
    int type = detectTokenType();
    switch (type) {
    case EOF:
      // A zero-width token at the current position, made anew on each call.
      Token t = new Token(type, "<EOF>");
      t.setStartPos(reader.getPosition());
      t.setEndPos(reader.getPosition());
      return t;
    case BLANK:
      return readBlank();
    case IDENTIFIER:
      return readIdentifier();
    case NUMBER:
      return readNumber();
    case STRING:
      return this.readString();
    case OPERATOR:
      return this.readOperator();
    case L_BR:
    case R_BR:
    case ARGS_DELIMITER:
      return this.readSingleChar(type);
    case COMMENT:
      return this.readComment();
    default:
      // detectTokenType returns only the listed codes or throws, so this branch is not reached.
      throw new AssertionError("Unknown token type:" + type + " -- code bug");
    }
  }
  
  Token readIdentifier() throws ParseException {
    int st = reader.getPosition();
    if (!reader.matchesAt(identifierPattern))
      ParseException.throwExpectedAt(identifierPattern.toString(), getSourceText(), reader.getPosition());
    String match = reader.readMatch(identifierPattern);
    
    Token token = new Token(IDENTIFIER, match);
    token.setStartPos(st);
    token.setEndPos(reader.getPosition());
    
    return token;
  }
  
  Token readNumber() throws ParseException {
      int st = reader.getPosition();
      if (!reader.matchesAt(numberPattern))
        ParseException.throwExpectedAt(numberPattern.toString(), getSourceText(), reader.getPosition());
      String match = reader.readMatch(numberPattern);
      
      Token token = new Token(NUMBER, match);
      token.setStartPos(st);
      token.setEndPos(reader.getPosition());
      
      return token;
    }

  
  /**
   * Reads "<", ">", "<=", ">=", "!=" or a single-character operator; a lone '!' fails because only
   * "!=" is accepted.
   */
  private Token readOperator() throws ParseException {
    int startPos = reader.getPosition();
    Token token = new Token(OPERATOR, null);
    token.setStartPos(startPos);
    
    char fc = reader.get();
    char nextChar;
    if (!reader.isEOF())
      nextChar = reader.current();
    else
      nextChar = (char) -1;
    
    switch (fc) {
    case '!':
        if(nextChar=='='){
            reader.advance();
            token.setContent(fc+""+nextChar);
        }
        else
            ParseException.throwExpectedAt("'='", String.valueOf(nextChar), reader.getPosition());
        break;
    case '<':
    case '>':
        if(nextChar=='='){
            reader.advance();
            token.setContent(fc+""+nextChar);
        }
        else
            token.setContent(String.valueOf(fc));
    break;
    case '+':
    case '-':
    case '*':
    case '/':
    case '=':
    case '%':
    case '^':
    case '&':
    case '|':
        token.setContent(String.valueOf(fc));
        break;
    }
    
    token.setEndPos(reader.getPosition());
    
    return token;
  }

  /**
   * Used for '(', ')' and ';'; the content is the character itself.
   */
  private Token readSingleChar(int type){
      Token token = new Token(type, String.valueOf(reader.current()));
      token.setStartPos(reader.getPosition());
      reader.advance();
      token.setEndPos(reader.getPosition());
      return token;
  }


  /**
   * There are no escape sequences: the string ends at the next '"', and the content excludes both
   * quotes.
   */
  Token readString() throws ParseException {
      int pos = reader.getPosition();
      StringBuilder str = new StringBuilder();
      
      if (!match('"')) 
    	  throw new AssertionError("Not a string -- code bug!");
      
      reader.advance();
      
      while(!reader.isEOF() && !peekChar('"', false)){
          str.append(reader.current());
          reader.advance();
      }
            
      reader.advance();
      
      Token token = new Token(STRING, str.toString());
      token.setStartPos(pos);
      token.setEndPos(reader.getPosition());
      
      return token;
  }

  Token readComment() throws ParseException {
	  int pos = reader.getPosition();
      StringBuilder comment = new StringBuilder();
      
      if (!startsWithAt("/*", false)) 
    	  throw new AssertionError("Not a comment -- code bug!");
      
      reader.advance("/*".length());
      
      // The end-of-input check stops an unclosed comment, which is then reported.
      while(!reader.isEOF() && !startsWithAt("*/", false)){
    	  comment.append(reader.current());
          reader.advance();
      }
      if (reader.isEOF())
          ParseException.throwExpectedAt("'*/'", getSourceText(), reader.getPosition());
            
      reader.advance("/*".length());
      
      Token token = new Token(COMMENT, comment.toString());
      token.setStartPos(pos);
      token.setEndPos(reader.getPosition());
      
      return token;
}
  
/**
 * Collects a run of whitespace; the assert checks that the content length equals the consumed
 * span.
 */
private Token readBlank() {
      int st = reader.getPosition();
      StringBuilder blank = new StringBuilder();
      
      while(!reader.isEOF()){
          if(!Character.isWhitespace(reader.current()))
              break;
          blank.append(reader.current());
          reader.advance();
      }
      
      
      Token token = new Token(BLANK, blank.toString());
      token.setStartPos(st);
      token.setEndPos(reader.getPosition());
      
      assert token.getContent().length() == (token.getEndPos() - token.getStartPos());
      
      return token;
  }
  
  /**
   * The first token becomes both head and tail; each later one is linked after tail in both
   * directions.
   */
  private void appendToken(Token token){
      if(this.tail == null && this.head == null)
          this.head = this.tail = token;
      else {
          tail.setNext(token);
          token.setPrev(this.tail);
          this.tail = token;
      }
  }
  
  /**
   * Skips blanks and comments, then compares the current character without consuming it.
   */
  public boolean match(char ch) throws ParseException {
    return this.peekChar(ch, true);
  }
  
  /**
   * Only one character is tested, so "<=" matches on '<'; returns false at end of input.
   */
  public boolean isNextCharIn(String lookup) throws ParseException {
    skipBlanksAndComments();
    if (reader.isEOF())
      return false;
    else
      return lookup.indexOf(reader.current()) >= 0;
  }
  
  private boolean peekChar(char ch, boolean skipBlanks) throws ParseException {
    if (skipBlanks)
      skipBlanksAndComments();
    if (reader.isEOF())
      return false;
    return reader.current() == ch;
  }

  private boolean startsWithAt(String s, boolean skipBlanks) throws ParseException {
      if (skipBlanks)
        skipBlanksAndComments();
      if (reader.isEOF())
        return false;
      return reader.startsWith(s);
    }

  /**
   * ExpressionParser calls this before each text parse; the old chain is dropped.
   */
  public void reset(String text) {
    this.reader = new CharReader(text);
    this.head = null;
    this.tail = null;
  }

  public void setSource(CharReader reader) {
    this.reader = reader;
    this.head = null;
    this.tail = null;
  }

  public Token getHead() {
      return head;
  }

  public Token getTail() {
      return tail;
  }
  
  /**
   * Skipping appends blank and comment tokens, so they count as consumed for the later EOF check.
   */
  public boolean atEndAfterSkip(boolean skipBlanks) throws ParseException {
    if (skipBlanks)
      skipBlanksAndComments();
    return this.reader.isEOF();
  }
  
  public boolean isEOF() {
    return this.reader.isEOF();
  }

  public int getPosition() {
    return this.reader.getPosition();
  }
  
  /** 
   * @return the source text of the lexer's current reset
   */
  public String getSourceText() {
    return this.reader.getText();
  }
  
}
