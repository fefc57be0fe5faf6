/*
 * Turns a selector string into a tree of tokens by recursive descent over the Lexer's integer
 * token types, with one token of lookahead held in the token field. Each public parse call resets
 * the type-68 counter, primes the lookahead and runs a grammar routine, and the parse must stop on
 * a type-103 token. Grammar routines append kept tokens to the XArray they are handed and open
 * nested XArrays for grouped parts. Expression routines append each operator after its operands,
 * so expressions come out in postfix order.
 */
package accounting;

import lib.util.XArray;

public final class SelectorParser {

	/**
	 * Both the lexer and the lookahead are overwritten by every parse call, so one instance can
	 * serve only one parse at a time.
	 */
	private final Lexer lexer = new Lexer();
	private Token token = null;
	/**
	 * Number of type-68 tokens appended by takeToken during the latest parse; reset to zero at the
	 * start of parse and parseFlat.
	 */
	private int count;

	/**
	 * The first token chooses a statement form in parseStatement. If anything other than a
	 * type-103 token is left afterwards, the input was not fully consumed and a syntax error is
	 * raised.
	 */
	public XArray parse( final String input ) {
		count = 0;
		lexer.setInput( input );
		token = lexer.nextToken();
		final XArray list = parseStatement();
		if( token.getType() != 103 ) {
			throwSyntaxError();
		}
		return list;
	}

	/**
	 * Same reset and end check as parse, but skips statement dispatch and reads a single
	 * expression straight into the returned list in postfix order.
	 */
	public XArray parseFlat( final String input ) {
		count = 0;
		lexer.setInput( input );
		token = lexer.nextToken();
		final XArray list = new XArray();
		parseExpression( list );
		if( token.getType() != 103 ) {
			throwSyntaxError();
		}
		return list;
	}

	/**
	 * Meaningful only after a parse call; the next parse on this instance overwrites it.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * The lexer's position minus the token's text length is taken as the token's start, so a
	 * position of 12 with the lexeme foo gives the message "9 : foo".
	 */
	private void throwSyntaxError() {
		final String lexeme = token.toString();
		final int position = lexer.getPosition() - lexeme.length();
		throw new SelectorSyntaxException( position + " : " + lexeme );
	}

	/**
	 * Consumes the expected token without adding it to any list, for tokens whose only role is to
	 * delimit; on a mismatch it throws before advancing.
	 */
	private void skipToken( final int type ) {
		if( token.getType() != type ) {
			throwSyntaxError();
		}
		token = lexer.nextToken();
	}

	/**
	 * Like skipToken, but appends the matched token to list before advancing; type-68 tokens are
	 * also counted here, which is what getCount reports.
	 */
	private void takeToken( final XArray list, final int type ) {
		if( token.getType() != type ) {
			throwSyntaxError();
		}
		if( type == 68 ) {
			count++;
		}
		list.add( token );
		token = lexer.nextToken();
	}

	/**
	 * Most cases record the leading keyword and delegate the rest, while types 46, 81 and 98 leave
	 * the keyword for their own routine to take. Any other leading token is parsed as a bare
	 * expression.
	 */
	private XArray parseStatement() {
		XArray list = new XArray();
		switch( token.getType() ) {
		case 3:
			takeToken( list, 3 );
			parseLeading( list );
			break;
		case 16:
			takeToken( list, 16 );
			takeToken( list, 60 );
			parseOptionalArgs( list );
			break;
		case 19:
			takeToken( list, 19 );
			break;
		// The type-65 and type-50 tokens are required but dropped, so the list holds the keyword,
		// the name and one atom.
		case 21:
			takeToken( list, 21 );
			skipToken( 65 );
			takeToken( list, 60 );
			skipToken( 50 );
			parseAtom( list );
			break;
		case 22:
			takeToken( list, 22 );
			break;
		case 24:
			takeToken( list, 24 );
			parsePseudo( list );
			break;
		case 29:
			takeToken( list, 29 );
			parseNthSelector( list );
			break;
		case 33:
			takeToken( list, 33 );
			parseQualifier( list );
			break;
		case 38:
			takeToken( list, 38 );
			parseRuleTail( list );
			break;
		case 39:
			takeToken( list, 39 );
			parseFrom( list );
			break;
		case 46:
			parseCombinatorRule( list );
			break;
		// Fixed sequence of keyword, type 89, a star or name, type 44, a type 34 or 84 token, then
		// type 57; every part stays in the list.
		case 53:
			takeToken( list, 53 );
			takeToken( list, 89 );
			parseSimple( list );
			takeToken( list, 44 );
			parseKeyword( list );
			takeToken( list, 57 );
			break;
		case 76:
			takeToken( list, 76 );
			parseTo( list );
			break;
		case 77:
			takeToken( list, 77 );
			parseOptionalTerm( list );
			break;
		case 81:
			parseExtended( list );
			break;
		case 83:
			takeToken( list, 83 );
			parseCaseTwo( list );
			break;
		case 98:
			parseNotRule( list );
			break;
		default:
			parseExpression( list );
			break;
		}
		return list;
	}

	private void parseSimple( final XArray list ) {
		switch( token.getType() ) {
		case 58:
			// Type 58 can carry more than one operator text, so only the literal star is accepted
			// here.
			if( token.toString().equals( "*" ) ) {
				takeToken( list, 58 );
			} else {
				throwSyntaxError();
			}
			break;
		case 60:
			takeToken( list, 60 );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseKeyword( final XArray list ) {
		final int type = token.getType();
		switch( type ) {
		case 34:
		case 84:
			takeToken( list, type );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseOptionalTerm( final XArray list ) {
		if( token.getType() == 60 ) {
			takeToken( list, 60 );
		}
	}

	/**
	 * Exactly one of the five listed type tokens, followed by a name; both are kept.
	 */
	private void parseQualifier( final XArray list ) {
		final int type = token.getType();
		switch( type ) {
		case 25:
		case 71:
		case 89:
		case 99:
		case 101:
			takeToken( list, type );
			break;
		default:
			throwSyntaxError();
			break;
		}
		takeToken( list, 60 );
	}

	/**
	 * Each variant records its keyword and a name. The type-89 and type-101 variants put their
	 * grouped part in a nested list so a consumer can tell where it ends.
	 */
	private void parsePseudo( final XArray list ) {
		switch( token.getType() ) {
		case 25:
			takeToken( list, 25 );
			takeToken( list, 60 );
			break;
		case 71:
			takeToken( list, 71 );
			takeToken( list, 60 );
			// The separator is dropped, so the list ends with the name and then the type-68 token,
			// which also bumps count.
			skipToken( 20 );
			takeToken( list, 68 );
			break;
		case 89: {
			takeToken( list, 89 );
			takeToken( list, 60 );
			skipToken( 49 );
			XArray data = new XArray();
			list.add( data );
			// At least one selector part is required inside the parentheses, followed by any
			// number more, each separated by type 20.
			parseSelectorPart( data );
			parseSelectorPartList( data );
			skipToken( 32 );
			break;
		}
		case 99:
			takeToken( list, 99 );
			takeToken( list, 60 );
			skipToken( 20 );
			parseAtom( list );
			parseOptionalSet( list );
			break;
		case 101: {
			takeToken( list, 101 );
			takeToken( list, 60 );
			skipToken( 7 );
			takeToken( list, 81 );
			XArray data = new XArray();
			list.add( data );
			parseNestValue( data );
			takeToken( list, 37 );
			takeToken( list, 60 );
			parseOptionalWhere( list );
			break;
		}
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * Each part gets its own sub-list, so the caller's list holds one entry per part. The leading
	 * token decides the shape, and only type 36 allows an optional case flag after it.
	 */
	private void parseSelectorPart( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		switch( token.getType() ) {
		case 36:
			parseAttrSelector( data );
			parseCaseFlag( data );
			break;
		case 45:
			parseDescendant( data );
			break;
		case 60:
			parseElement( data );
			break;
		case 69:
			parseNegation( data );
			break;
		case 97:
			parseCallArgs( data );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * A name, a required tag form, then an optional type 61 plus literal and an optional type 28
	 * plus argument. The optional parts are recognized only in that order.
	 */
	private void parseElement( final XArray list ) {
		takeToken( list, 60 );
		parseTagOrSimple( list );
		parseOptionalAttrTail( list );
		parseOptionalPseudo( list );
	}

	private void parseNegation( final XArray list ) {
		takeToken( list, 69 );
		takeToken( list, 51 );
		parseBracketed( list );
	}

	private void parseCallArgs( final XArray list ) {
		takeToken( list, 97 );
		parseBracketed( list );
	}

	private void parseDescendant( final XArray list ) {
		takeToken( list, 45 );
		parseBracketed( list );
	}

	/**
	 * A parenthesized, type-20 separated list of items collected into one nested list. Empty
	 * parentheses fail because parseItem requires a name.
	 */
	private void parseBracketed( final XArray list ) {
		skipToken( 49 );
		XArray inner = new XArray();
		list.add( inner );
		parseItem( inner );
		parseItemList( inner );
		skipToken( 32 );
	}

	/**
	 * Produces the keyword, type 51, a nested list of one or more names, then type 74 and a name;
	 * the surrounding brackets are dropped.
	 */
	private void parseAttrSelector( final XArray list ) {
		takeToken( list, 36 );
		takeToken( list, 51 );
		skipToken( 49 );
		XArray innerPair = new XArray();
		list.add( innerPair );
		takeToken( innerPair, 60 );
		parseNameList( innerPair );
		skipToken( 32 );
		takeToken( list, 74 );
		takeToken( list, 60 );
	}

	/**
	 * Starts only on a type-65 lookahead; after that, type 29 and either a type 17 token or a type
	 * 83 plus 62 pair become mandatory.
	 */
	private void parseCaseFlag( final XArray list ) {
		if( token.getType() == 65 ) {
			takeToken( list, 65 );
			takeToken( list, 29 );
			parseCaseValue( list );
		}
	}

	private void parseCaseValue( final XArray list ) {
		switch( token.getType() ) {
		case 17:
			takeToken( list, 17 );
			break;
		case 83:
			takeToken( list, 83 );
			takeToken( list, 62 );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseOptionalAttrTail( final XArray list ) {
		if( token.getType() == 61 ) {
			takeToken( list, 61 );
			takeToken( list, 62 );
		}
	}

	private void parseOptionalPseudo( final XArray list ) {
		if( token.getType() == 28 ) {
			takeToken( list, 28 );
			parsePseudoArg( list );
		}
	}

	private void parsePseudoArg( final XArray list ) {
		final int type = token.getType();
		switch( type ) {
		case 13:
		case 15:
		case 63:
		case 64:
			takeToken( list, type );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseSelectorPartList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseSelectorPart( list );
		}
	}

	/**
	 * Ten types are kept alone. Types 11 and 18 are taken by parseIdentOrStar itself, while 54
	 * takes its keyword and then needs an 11 or 18. Types 27 and 59 allow a parenthesized literal.
	 */
	private void parseTagOrSimple( final XArray list ) {
		final int type = token.getType();
		switch( type ) {
		case 6:
		case 10:
		case 12:
		case 26:
		case 47:
		case 85:
		case 86:
		case 90:
		case 91:
		case 92:
			takeToken( list, type );
			break;
		case 11:
		case 18:
			parseIdentOrStar( list );
			break;
		case 27:
			takeToken( list, type );
			parseOptionalParen( list );
			break;
		case 54:
			takeToken( list, type );
			parseIdentOrStar( list );
			break;
		case 59:
			takeToken( list, type );
			parseOptionalParen( list );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseIdentOrStar( final XArray list ) {
		final int type = token.getType();
		switch( type ) {
		case 11:
		case 18:
			takeToken( list, type );
			break;
		default:
			throwSyntaxError();
			break;
		}
		parseOptionalParen( list );
	}

	/**
	 * The parentheses are dropped and the type-63 value is appended directly after the preceding
	 * token.
	 */
	private void parseOptionalParen( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			takeToken( list, 63 );
			skipToken( 32 );
		}
	}

	/**
	 * One sub-list per item, holding a name plus an optional type 8 or 30 modifier, so each entry
	 * has one or two tokens.
	 */
	private void parseItem( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		takeToken( data, 60 );
		parseOptionalModifier( data );
	}

	private void parseOptionalModifier( final XArray list ) {
		final int type = token.getType();
		switch( type ) {
		case 8:
		case 30:
			takeToken( list, type );
			break;
		default:
			break;
		}
	}

	private void parseItemList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseItem( list );
		}
	}

	private void parseOptionalSet( final XArray list ) {
		if( token.getType() == 83 ) {
			takeToken( list, 83 );
			parseAssignment( list );
			parseAssignmentList( list );
		}
	}

	private void parseAssignment( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		takeToken( data, 60 );
		// Type 75 is also accepted as a comparison in parseFactorTail, so the text is checked and
		// only "=" counts as an assignment.
		if( !token.toString().equals( "=" ) ) {
			throwSyntaxError();
		}
		skipToken( 75 );
		parseAtom( data );
	}

	/**
	 * Recurses once per further type-20 separated assignment, so stack depth grows with the number
	 * of entries.
	 */
	private void parseAssignmentList( final XArray list ) {
		if( token.getType() == 20 ) {
			skipToken( 20 );
			parseAssignment( list );
			parseAssignmentList( list );
		}
	}

	/**
	 * Follows a type-3 keyword. The type-99 form takes an optional extra atom, then a type-83
	 * token and at least one name=atom pair.
	 */
	private void parseLeading( final XArray list ) {
		switch( token.getType() ) {
		case 71:
			takeToken( list, 71 );
			takeToken( list, 60 );
			skipToken( 20 );
			takeToken( list, 68 );
			break;
		case 89:
			takeToken( list, 89 );
			takeToken( list, 60 );
			parseBracketBlock( list );
			break;
		case 99:
			takeToken( list, 99 );
			takeToken( list, 60 );
			parseOptionalValue( list );
			takeToken( list, 83 );
			parseKeyValue( list );
			parseKeyValueList( list );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * The block is optional, but when present it needs at least one item.
	 */
	private void parseBracketBlock( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			parseBlockItem( list );
			parseBlockItemList( list );
			skipToken( 32 );
		}
	}

	/**
	 * Each block item is its own sub-list, beginning with its type 1, 3 or 33 keyword.
	 */
	private void parseBlockItem( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		switch( token.getType() ) {
		case 1:
			takeToken( data, 1 );
			parseFirstItem( data );
			break;
		case 3:
			takeToken( data, 3 );
			parseElement( data );
			break;
		case 33:
			takeToken( data, 33 );
			parseLastItem( data );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseBlockItemList( final XArray list ) {
		if( token.getType() == 20 ) {
			skipToken( 20 );
			parseBlockItem( list );
			parseBlockItemList( list );
		}
	}

	/**
	 * Differs from parseSelectorPart by also accepting a type-63 token before an element and by
	 * not accepting type 69.
	 */
	private void parseFirstItem( final XArray list ) {
		switch( token.getType() ) {
		case 36:
			parseAttrSelector( list );
			parseCaseFlag( list );
			break;
		case 45:
			parseDescendant( list );
			break;
		case 60:
			parseElement( list );
			break;
		case 63:
			takeToken( list, 63 );
			parseElement( list );
			break;
		case 97:
			parseCallArgs( list );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * Narrower than parseFirstItem: no case flag follows type 36, and a name alone is taken
	 * instead of a full element.
	 */
	private void parseLastItem( final XArray list ) {
		switch( token.getType() ) {
		case 36:
			parseAttrSelector( list );
			break;
		case 45:
			parseDescendant( list );
			break;
		case 60:
			takeToken( list, 60 );
			break;
		case 97:
			parseCallArgs( list );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseOptionalValue( final XArray list ) {
		if( token.getType() == 20 ) {
			skipToken( 20 );
			parseAtom( list );
		}
	}

	private void parseKeyValue( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		takeToken( data, 60 );
		// Same "=" text check as parseAssignment.
		if( !token.toString().equals( "=" ) ) {
			throwSyntaxError();
		}
		skipToken( 75 );
		parseAtom( data );
	}

	private void parseKeyValueList( final XArray list ) {
		if( token.getType() == 20 ) {
			skipToken( 20 );
			parseKeyValue( list );
			parseKeyValueList( list );
		}
	}

	/**
	 * Layout: keyword, type 48, name, a nested name list from the first parentheses, type 100, a
	 * nested list of one or more atoms, then any number of type-45 groups, each with its own name
	 * list.
	 */
	private void parseCombinatorRule( final XArray list ) {
		takeToken( list, 46 );
		takeToken( list, 48 );
		takeToken( list, 60 );
		skipToken( 49 );
		XArray data1 = new XArray();
		list.add( data1 );
		takeToken( data1, 60 );
		parseNameList( data1 );
		skipToken( 32 );
		takeToken( list, 100 );
		skipToken( 49 );
		XArray data2 = new XArray();
		list.add( data2 );
		parseAtom( data2 );
		parseSelectorList( data2 );
		skipToken( 32 );
		parseAndList( list );
	}

	private void parseOptionalBlock( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			XArray data = new XArray();
			list.add( data );
			takeToken( data, 60 );
			parseNameList( data );
			skipToken( 32 );
		}
	}

	/**
	 * Adds zero or more further names, each after a dropped type-20 token. Every caller takes the
	 * first name itself, so each name list has at least one entry.
	 */
	private void parseNameList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			takeToken( list, 60 );
		}
	}

	private void parseSelectorList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseAtom( list );
		}
	}

	private void parseAndList( final XArray list ) {
		while( token.getType() == 45 ) {
			takeToken( list, 45 );
			skipToken( 49 );
			XArray data = new XArray();
			list.add( data );
			takeToken( data, 60 );
			parseNameList( data );
			skipToken( 32 );
		}
	}

	/**
	 * Keyword, optional type-17 token, target name, optional type-83 body of name/expression
	 * pairs, then an optional type-102 expression.
	 */
	private void parseNotRule( final XArray list ) {
		takeToken( list, 98 );
		parseOptionalPrefix( list );
		takeToken( list, 60 );
		parseNotBody( list );
		parseOptionalWhere( list );
	}

	/**
	 * Builds one outer list whose entries are pairs of a name and an expression list; the first
	 * pair is built here and the rest by parseAssignmentTail. Unlike parseAssignment, the text of
	 * the type-75 token is not checked.
	 */
	private void parseNotBody( final XArray list ) {
		if( token.getType() == 83 ) {
			takeToken( list, 83 );
			XArray outer = new XArray();
			list.add( outer );
			XArray inner = new XArray();
			outer.add( inner );
			takeToken( inner, 60 );
			skipToken( 75 );
			XArray expr = new XArray();
			inner.add( expr );
			parseExpression( expr );
			parseAssignmentTail( outer );
		}
	}

	private void parseAssignmentTail( final XArray list ) {
		while( token.getType() == 20 ) {
			XArray data = new XArray( 2 );
			list.add( data );
			skipToken( 20 );
			takeToken( data, 60 );
			skipToken( 75 );
			XArray expr = new XArray();
			data.add( expr );
			parseExpression( expr );
		}
	}

	private void parseNthSelector( final XArray list ) {
		if( token.getType() == 37 ) {
			takeToken( list, 37 );
			takeToken( list, 60 );
			parseOptionalWhere( list );
		} else {
			takeToken( list, 78 );
			takeToken( list, 60 );
		}
	}

	/**
	 * The head and the type-37 sequence are required. The four optional clauses after them (types
	 * 102, 40, 41, 67) are recognized only in that order, and each is skipped when its leading
	 * token is absent.
	 */
	private void parseExtended( final XArray list ) {
		takeToken( list, 81 );
		parseOptionalChar( list );
		parseOptionalBang( list );
		XArray expr = new XArray();
		list.add( expr );
		parseHead( expr );
		parseSequence( list );
		parseOptionalWhere( list );
		parseOptionalList( list );
		parseOptionalFilter( list );
		parseOptionalRange( list );
	}

	private void parseOptionalChar( final XArray list ) {
		int type = token.getType();
		switch( type ) {
		case 34:
		case 84:
			takeToken( list, type );
			break;
		default:
			break;
		}
	}

	private void parseOptionalBang( final XArray list ) {
		if( token.getType() == 31 ) {
			takeToken( list, 31 );
		}
	}

	/**
	 * A single type-58 token stands for the whole head, and no text check is made here, unlike
	 * parseSimple.
	 */
	private void parseHead( final XArray list ) {
		switch( token.getType() ) {
		case 58:
			takeToken( list, 58 );
			break;
		default:
			parseSegment( list );
			parseSegmentList( list );
			break;
		}
	}

	/**
	 * Each segment is a sub-list, led by its keyword when it has one; any other token starts a
	 * plain expression.
	 */
	private void parseSegment( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		final int type = token.getType();
		switch( type ) {
		case 9:
		case 87:
			takeToken( data, type );
			skipToken( 49 );
			parseSegmentValue( data );
			break;
		case 23:
			takeToken( data, type );
			parseOptionalRef( data );
			break;
		case 55:
		case 56:
			takeToken( data, type );
			skipToken( 49 );
			parseExpression( data );
			skipToken( 32 );
			break;
		default:
			parseExpression( data );
			break;
		}
	}

	private void parseSegmentList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseSegment( list );
		}
	}

	private void parseSegmentValue( final XArray list ) {
		if( token.getType() == 31 ) {
			// The type-31 token is held back and appended after the name, matching the postfix
			// order of expressions, so the list gets the name and then the type-31 token.
			final Token saved = token;
			skipToken( 31 );
			takeToken( list, 60 );
			skipToken( 32 );
			list.add( saved );
		} else {
			parseExpression( list );
			skipToken( 32 );
		}
	}

	private void parseNestValue( final XArray list ) {
		if( token.getType() == 58 ) {
			if( !token.toString().equals( "*" ) ) {
				throwSyntaxError();
			}
			takeToken( list, 58 );
		} else {
			takeToken( list, 60 );
			parseNameList( list );
		}
	}

	private void parseSequence( final XArray list ) {
		// Requires type 37, then one or more entries, each a sub-list with a name and an optional
		// index. Only entries after the first may carry a bracketed expression list.
		takeToken( list, 37 );
		XArray data = new XArray();
		list.add( data );
		XArray expr = new XArray();
		data.add( expr );
		takeToken( expr, 60 );
		parseIndexExpr( expr );
		parseSequenceTail( data );
	}

	private void parseSequenceTail( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseSequenceItem( list );
		}
	}

	private void parseSequenceItem( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		takeToken( data, 60 );
		parseOptionalBracket( data );
		parseIndexExpr( data );
	}

	private void parseOptionalBracket( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			parseOptionalCombinator( list );
			skipToken( 32 );
		}
	}

	/**
	 * Optional: either a type-7 token followed by a name (the type-7 token is dropped), a bare
	 * name, or nothing at all.
	 */
	private void parseIndexExpr( final XArray list ) {
		if( token.getType() == 7 ) {
			skipToken( 7 );
			takeToken( list, 60 );
		} else if( token.getType() == 60 ) {
			takeToken( list, 60 );
		}
	}

	private void parseOptionalCombinator( final XArray list ) {
		// Empty brackets are allowed; when the closing type-32 token follows at once, nothing is
		// added.
		if( token.getType() != 32 ) {
			XArray data = new XArray();
			list.add( data );
			XArray expr = new XArray();
			data.add( expr );
			parseExpression( expr );
			parseIndexTail( data );
		}
	}

	private void parseIndexTail( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			XArray data = new XArray();
			list.add( data );
			parseExpression( data );
		}
	}

	private void parseOptionalPrefix( final XArray list ) {
		if( token.getType() == 17 ) {
			takeToken( list, 17 );
		}
	}

	private void parseOptionalWhere( final XArray list ) {
		if( token.getType() == 102 ) {
			takeToken( list, 102 );
			XArray data = new XArray();
			list.add( data );
			parseExpression( data );
		}
	}

	private void parseOptionalList( final XArray list ) {
		if( token.getType() == 40 ) {
			takeToken( list, 40 );
			takeToken( list, 14 );
			XArray data = new XArray();
			list.add( data );
			parseListItem( data );
			parseTrailingList( data );
		}
	}

	private void parseTrailingList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseListItem( list );
		}
	}

	private void parseListItem( final XArray list ) {
		int type = token.getType();
		switch( type ) {
		case 60:
		case 63:
			takeToken( list, type );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseOptionalFilter( final XArray list ) {
		if( token.getType() == 41 ) {
			takeToken( list, 41 );
			XArray data = new XArray();
			list.add( data );
			parseExpression( data );
		}
	}

	/**
	 * Requires type 14 after type 67. Items are sub-lists of a name or literal plus an optional
	 * type 8 or 30 token, followed by an optional type-45 list of name, type 75 and atom triples.
	 */
	private void parseOptionalRange( final XArray list ) {
		if( token.getType() == 67 ) {
			takeToken( list, 67 );
			takeToken( list, 14 );
			XArray data = new XArray();
			list.add( data );
			parseRangeItem( data );
			parseRangeList( data );
			parseOptionalTailRange( list );
		}
	}

	private void parseRangeItem( final XArray list ) {
		final XArray data = new XArray( 2 );
		list.add( data );
		final int type = token.getType();
		switch( type ) {
		case 60:
		case 63:
			takeToken( data, type );
			parseOptionalSign( data );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseOptionalSign( final XArray list ) {
		int type = token.getType();
		switch( type ) {
		case 8:
		case 30:
			takeToken( list, type );
			break;
		default:
			break;
		}
	}

	private void parseRangeList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseRangeItem( list );
		}
	}

	private void parseOptionalTailRange( final XArray list ) {
		if( token.getType() == 45 ) {
			takeToken( list, 45 );
			XArray data = new XArray();
			list.add( data );
			parseRangeClause( data );
			parseRangeClauseList( data );
		}
	}

	private void parseRangeClause( final XArray list ) {
		final XArray data = new XArray( 3 );
		list.add( data );
		takeToken( data, 60 );
		takeToken( data, 75 );
		parseAtom( data );
	}

	private void parseRangeClauseList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseRangeClause( list );
		}
	}

	/**
	 * Either types 2 and 70, or a nested list of one or more source items; then type 65, a name, a
	 * dropped type 93 and a target. parseTo has the same shape but drops type 37 in place of type
	 * 93.
	 */
	private void parseFrom( final XArray list ) {
		if( token.getType() == 2 ) {
			takeToken( list, 2 );
			takeToken( list, 70 );
			skipToken( 65 );
		} else {
			XArray data = new XArray();
			list.add( data );
			parseFromItem( data );
			parseFromList( data );
			skipToken( 65 );
		}
		takeToken( list, 60 );
		skipToken( 93 );
		parseToItemOrList( list );
	}

	/**
	 * parseToItem accepts the same four types and builds the same shape.
	 */
	private void parseFromItem( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		final int type = token.getType();
		switch( type ) {
		case 29:
		case 46:
			takeToken( data, type );
			break;
		case 81:
		case 98:
			takeToken( data, type );
			parseOptionalBlock( data );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseFromList( final XArray list ) {
		if( token.getType() == 20 ) {
			skipToken( 20 );
			parseFromItem( list );
			parseFromList( list );
		}
	}

	private void parseTo( final XArray list ) {
		if( token.getType() == 2 ) {
			takeToken( list, 2 );
			takeToken( list, 70 );
			skipToken( 65 );
		} else {
			XArray data = new XArray();
			list.add( data );
			parseToItem( data );
			parseToList( data );
			skipToken( 65 );
		}
		takeToken( list, 60 );
		skipToken( 37 );
		parseToItemOrList( list );
	}

	private void parseToItem( final XArray list ) {
		final XArray data = new XArray();
		list.add( data );
		final int type = token.getType();
		switch( type ) {
		case 29:
		case 46:
			takeToken( data, type );
			break;
		case 81:
		case 98:
			takeToken( data, type );
			parseOptionalBlock( data );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseToList( final XArray list ) {
		if( token.getType() == 20 ) {
			skipToken( 20 );
			parseToItem( list );
			parseToList( list );
		}
	}

	/**
	 * Either a nested list of one or more names or a lone type-72 token.
	 */
	private void parseToItemOrList( final XArray list ) {
		switch( token.getType() ) {
		case 60: {
			XArray data = new XArray();
			list.add( data );
			takeToken( data, 60 );
			parseNameList( data );
			break;
		}
		case 72:
			takeToken( list, 72 );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * Optional parenthesized list of one or more atoms, nested in its own list after the keyword
	 * and name.
	 */
	private void parseOptionalArgs( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			XArray data = new XArray();
			list.add( data );
			parseAtom( data );
			parseArgList( data );
			skipToken( 32 );
		}
	}

	private void parseArgList( final XArray list ) {
		while( token.getType() == 20 ) {
			skipToken( 20 );
			parseAtom( list );
		}
	}

	/**
	 * Three variants end with type 57, while the type-78 variant ends with a name.
	 */
	private void parseCaseTwo( final XArray list ) {
		switch( token.getType() ) {
		case 19:
			takeToken( list, 19 );
			takeToken( list, 57 );
			break;
		case 34:
			takeToken( list, 34 );
			takeToken( list, 57 );
			break;
		case 78:
			takeToken( list, 78 );
			takeToken( list, 60 );
			break;
		case 84:
			takeToken( list, 84 );
			takeToken( list, 57 );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * Type 25 must be followed by type 79 or 80. parseRulePrefix falls through to 80 on anything
	 * else, so a wrong token is reported as a failed match for 80.
	 */
	private void parseRuleTail( final XArray list ) {
		switch( token.getType() ) {
		case 25:
			takeToken( list, 25 );
			parseRulePrefix( list );
			break;
		case 71:
			takeToken( list, 71 );
			takeToken( list, 60 );
			break;
		case 89:
			takeToken( list, 89 );
			takeToken( list, 79 );
			parseRuleValue( list );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	private void parseRuleValue( final XArray list ) {
		if( token.getType() == 60 ) {
			takeToken( list, 60 );
		} else {
			parseAtom( list );
		}
	}

	private void parseRulePrefix( final XArray list ) {
		if( token.getType() == 79 ) {
			takeToken( list, 79 );
		} else {
			takeToken( list, 80 );
		}
	}

	/**
	 * Precedence from loosest to tightest: type 66 joins terms and type 4 joins factors. A factor
	 * is an optional type-61 prefix, a sum and an optional comparison. A sum joins products with
	 * type 88, and a product joins unary values with type 58.
	 */
	private void parseExpression( final XArray list ) {
		parseTerm( list );
		parseOrTail( list );
	}

	private void parseOrTail( final XArray list ) {
		while( token.getType() == 66 ) {
			// The operator is kept aside and appended after the right-hand term, so a, 66, b
			// yields a, b, then the 66 token.
			Token separator = token;
			skipToken( 66 );
			parseTerm( list );
			list.add( separator );
		}
	}

	private void parseTerm( final XArray list ) {
		parseFactor( list );
		parseTermTail( list );
	}

	private void parseTermTail( final XArray list ) {
		while( token.getType() == 4 ) {
			final Token separator = token;
			skipToken( 4 );
			parseFactor( list );
			list.add( separator );
		}
	}

	private void parseFactor( final XArray list ) {
		Token prefix = null;
		if( token.getType() == 61 ) {
			prefix = token;
			skipToken( 61 );
		}
		parseEqualsValue( list );
		parseFactorTail( list );
		// The prefix goes after the whole factor, including any comparison, so it applies to the
		// comparison's result.
		if( prefix != null ) {
			list.add( prefix );
		}
	}

	private void parseFactorTail( final XArray list ) {
		switch( token.getType() ) {
		// Type 52 compares with a single atom, while type 75 compares with a parenthesized
		// expression or another sum.
		case 52: {
			final Token cmp = token;
			skipToken( 52 );
			parseAtom( list );
			list.add( cmp );
			break;
		}
		case 75: {
			final Token neq = token;
			skipToken( 75 );
			parseOptionalRef2( list );
			list.add( neq );
			break;
		}
		default:
			break;
		}
	}

	private void parseOptionalRef2( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			parseExpression( list );
			skipToken( 32 );
		} else {
			parseEqualsValue( list );
		}
	}

	private void parseEqualsValue( final XArray list ) {
		Token op = null;
		if( token.getType() == 88 ) {
			op = token;
			skipToken( 88 );
			// A leading type-88 sign becomes a binary operation on a literal zero, so -x yields 0,
			// x, then the minus token.
			list.add( Token.create( 63, Integer.valueOf( 0 ) ) );
		}
		parseProduct( list );
		if( op != null ) {
			// a leading sign applied to a numeric literal is folded into a single constant
			int size = list.size();
			// For -5 the last two entries are the zero and 5, which fold into one token holding 0
			// - 5 = -5. For -(3*4) the last entry is the type-58 operator, so the sign is appended
			// instead, giving 0 3 4 * -. Any sign text other than + or - ends in AssertionError.
			if( size >= 2 
					&& list.get( size - 1 ) instanceof Token
					&& list.get( size - 2 ) instanceof Token
					&& ((Token)list.get( size - 1 )).getType() == 63 
					&& ((Token)list.get( size - 2)).getType() == 63 ) {
				Token t2 = (Token)list.get( size - 2 );
				Token t1 = (Token)list.get( size - 1 );
				int r1 = ((Integer)t2.getObject()).intValue();
				int r2 = ((Integer)t1.getObject()).intValue();
				int result;
				switch( op.toString() ) {
					case "+": result = r1 + r2; break;
					case "-": result = r1 - r2; break;
					default: throw new AssertionError();
				}
				list.remove( size - 1 );
				list.set( size - 2, Token.create( 63, Integer.valueOf( result ) ) );
			} else {
				list.add( op );
			}
		}
		// Further sums are left-associative: a - b - c yields a b - c -.
		parseSumTail( list );
	}

	private void parseSumTail( final XArray list ) {
		while( token.getType() == 88 ) {
			final Token t = token;
			skipToken( 88 );
			parseProduct( list );
			list.add( t );
		}
	}

	private void parseProduct( final XArray list ) {
		parseUnary( list );
		parseProductTail( list );
	}

	private void parseProductTail( final XArray list ) {
		while( token.getType() == 58 ) {
			final Token t = token;
			skipToken( 58 );
			parseUnary( list );
			list.add( t );
		}
	}

	/**
	 * Parentheses are dropped because postfix order already encodes the grouping. Names are taken
	 * here, and every other token must be a literal atom.
	 */
	private void parseUnary( final XArray list ) {
		switch( token.getType() ) {
		case 49:
			skipToken( 49 );
			parseExpression( list );
			skipToken( 32 );
			break;
		case 60:
			takeToken( list, 60 );
			break;
		default:
			parseAtom( list );
			break;
		}
	}

	private void parseOptionalRef( final XArray list ) {
		if( token.getType() == 49 ) {
			skipToken( 49 );
			parseRefTail( list );
		}
	}

	/**
	 * For type 31 the name is appended before the type-31 token. A star is consumed with nothing
	 * added, leaving the segment list holding only its keyword.
	 */
	private void parseRefTail( final XArray list ) {
		switch( token.getType() ) {
		case 31: {
			final Token t = token;
			skipToken( 31 );
			takeToken( list, 60 );
			skipToken( 32 );
			list.add( t );
			break;
		}
		case 58:
			if( !token.toString().equals( "*" ) ) {
				throwSyntaxError();
			}
			skipToken( 58 );
			skipToken( 32 );
			break;
		case 60:
			takeToken( list, 60 );
			skipToken( 32 );
			break;
		default:
			throwSyntaxError();
			break;
		}
	}

	/**
	 * Six token types count as atoms, and type-68 atoms also raise count through takeToken.
	 */
	private void parseAtom( final XArray list ) {
		int type = token.getType();
		switch( type ) {
		case 13:
		case 15:
		case 62:
		case 63:
		case 64:
		case 68:
			takeToken( list, type );
			break;
		default:
			throwSyntaxError();
		}
	}

}
