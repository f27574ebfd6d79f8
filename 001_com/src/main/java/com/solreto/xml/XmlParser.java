/*
 * Parses an XML string into a tree of XmlElement nodes by slicing strings. parse resets the static
 * counters, strips the prolog and DOCTYPE, then hands a ParseState to parseContent, which loops
 * over the unconsumed text and dispatches to the element, processing-instruction, comment and
 * CDATA handlers. parseElement recurses into parseContent with a fresh ParseState whose tagName is
 * the closing tag to stop at, then takes back that child's leftover text. nodeCount and
 * elementRegistry are static and are also written by XmlElement.createElement, so every parse in
 * the program shares them.
 */
package com.solreto.xml;

import java.util.Hashtable;

/*
---------------------------------------------------------------------
Simple non-validating XML parser
---------------------------------------------------------------------
*/

public class XmlParser
{
	/**
	 * Gives each element built by XmlElement.createElement its order and its index in
	 * elementRegistry, so the two must stay in step.
	 */
	static int    nodeCount       = 0;
	static TokenList elementRegistry = new TokenList();

	/**
	 * Carries the unconsumed text and the sibling list being built; each handler consumes from
	 * remaining and returns the same or a child state.
	 */
	private class ParseState
	{
		public String  remaining;
		public TokenList contents;
		public String  tagName;

		ParseState()
		{
			remaining = new String();
			contents  = new TokenList();
			tagName   = new String();
		}

	}

	/**
	 * An end past the input gives the rest: with "<a", 1, 4 that is "a" instead of throwing.
	 */
	private String safeSubstring(String input, int start, int end)
	{
		if (input.length() > end)
			return input.substring(start,end);
		else
			return input.substring(start);
	}

	public XmlElement parse( String inputXml )
	{
		// Resetting both before the root is created makes the root order 0 at registry slot 0;
		// insertElementAt at an index beyond the registry size would throw.
		nodeCount       = 0;
		elementRegistry = new TokenList();
		ParseState state    = new ParseState();

		// Remove prolog of XML document
		state.remaining = stripProlog( inputXml );

		// ROOT is a dummy container to put everything else in

		XmlElement root = XmlElement.createDefaultElement();
		root.name       = "ROOT";
		// The top level runs with an empty tagName, so it normally stops only when the text runs
		// out.
		root.contents   = (parseContent( state )).contents;
		root.registry   = elementRegistry;
		// The filled registry moves to the root and the static field gets a fresh list.
		elementRegistry = new TokenList();

		return root;
	}

	ParseState parseContent( ParseState state )
	{
		while ( state.remaining.length() != 0 )
		{
			int pos = state.remaining.indexOf("<");

			// Covers both -1 (no tag left) and a positive index (text before the next tag).
			if ( pos != 0 )
			{
				// no start tag in sight -- chardata

				int count = state.contents.size();
				// Appended at the end (count is the current size); its value is then set by that
				// index.
				state.contents.insert( XmlElement.createChardata(), count );

				// entire rest of document

				if (pos == -1)
				{
					state.contents.setField( decodeEntities( state.remaining ), count, "value" );
					state.remaining = "";
				}
				else
				{
					state.contents.setField( decodeEntities( safeSubstring( state.remaining, 0, pos )), count, "value" );
					state.remaining = safeSubstring( state.remaining, pos, state.remaining.length() );
				}
			}

			// check for start of PI, comment or CDATA
			else if ( safeSubstring( state.remaining, 1, 2 ).equals("?") )
				state = parseProcessingInstruction( state );
			else if ( safeSubstring( state.remaining, 1, 4 ).equals("!--") )
				state = parseComment( state );
			else if ( safeSubstring( state.remaining, 1, 9 ).equals("![CDATA[") )
				state = parseCData( state );

			// check for </tag> or a closing tag containing whitespace
			else if (( safeSubstring( state.remaining, 1, state.tagName.length() + 3 ).equals("/" + state.tagName + ">" ) ) ||
					 ( removeWhitespace( safeSubstring( state.remaining, 1, state.tagName.length() + 3 )).equals("/" + state.tagName)))
			{
				// Consumes through the ">", e.g. 7 characters for "</item>" and 8 for "</item >", and the break
				// hands the rest back to the caller.
				state.remaining = safeSubstring( state.remaining, state.remaining.indexOf(">") + 1, state.remaining.length() );
				// The break ends this child's loop; parseElement only reads contents and remaining
				// from the returned state.
				state.tagName   = "";
				break;
			}

			// else it must be an element! split off tag
			else
				state = parseElement( state );

		}

		return state;
	}

	ParseState parseElement( ParseState state )
	{
		int pos = state.remaining.indexOf(">");
		// Tests the character before the first ">": for "<br/>" pos is 4, substring(3,4) is "/",
		// pos drops to 3 and the tag becomes "br".
		boolean isEmpty = ( safeSubstring( state.remaining, pos-1, pos ).equals("/") );

		if ( isEmpty )
			pos--;

		// Newlines and tabs become spaces, so "<a\nhref='x'>" yields "a href='x'" and the first
		// space splits name from attributes.
		String  tag          = normalizeSpaces( safeSubstring( state.remaining, 1, pos ));
		int     firstSpace   = tag.indexOf(" " );
		String  attributes   = new String();
		String  tagName;

		if ( firstSpace != -1 )
		{
			tagName   = tag.substring( 0, firstSpace );
			attributes = tag.substring( firstSpace + 1, tag.length() );  /* strip name and space */
		}
		else
			tagName   = tag;

		int count = state.contents.size();
		state.contents.insert( XmlElement.createElement(), count );
		state.contents.setField( removeWhitespace( tagName ), count, "name" );

		if ( attributes.length() > 0 )
			state.contents.setField( parseAttributes( attributes ), count, "attributes" );

		// For an empty tag pos points at the "/", so pos+2 in the else branch resumes just after
		// ">".
		if ( !isEmpty )
		{
			// instantiate new ParseState to feed into parseContent()

			ParseState  chunk = new ParseState();

			// The child scans from just after ">" and stops at its own closing tag; its leftover
			// text becomes ours.
			chunk.remaining = safeSubstring( state.remaining, pos+1, state.remaining.length() );
			chunk.tagName   = tagName;
			chunk           = parseContent( chunk );
			state.contents.setField( chunk.contents, count, "contents" );
			state.remaining = chunk.remaining;
		}
		else                                           /* skip past "/>" */
			state.remaining = safeSubstring( state.remaining, pos+2, state.remaining.length() );

		return state;
	}

	ParseState parseProcessingInstruction( ParseState state )
	{
		int    pos   = state.remaining.indexOf("?>");
		// Offset 2 skips "<?", so "<?php x?>" stores "php x".
		String value = safeSubstring( state.remaining, 2, pos );
		int    count = state.contents.size();

		state.contents.insert( XmlElement.createPi(), count );
		state.contents.setField( value, count, "value" );
		state.remaining = safeSubstring( state.remaining, pos+2, state.remaining.length() );

		return state;
	}

	ParseState parseComment( ParseState state )
	{
		int    pos     = state.remaining.indexOf("-->");
		// Offset 4 skips "<!--"; the text up to "-->" is kept as is.
		String value   = safeSubstring( state.remaining, 4, pos );
		int    count   = state.contents.size();

		state.contents.insert( XmlElement.createComment(), count );
		state.contents.setField( value, count, "value" );
		state.remaining = safeSubstring( state.remaining, pos+3, state.remaining.length() );

		return state;
	}

	ParseState parseCData( ParseState state )
	{
		int    pos     = state.remaining.indexOf("]]>");
		// Offset 9 skips "<![CDATA["; the value is stored as chardata without entity decoding.
		String value   = safeSubstring( state.remaining, 9, pos );
		int    count   = state.contents.size();

		state.contents.insert( XmlElement.createChardata(), count );
		state.contents.setField( value, count, "value" );

		state.remaining = safeSubstring( state.remaining, pos+3, state.remaining.length() );

		return state;
	}

	Hashtable parseAttributes( String input )
	{
		int pos1, pos2, pos3;
		String delim;

		Hashtable hashtable = new Hashtable();

		while ( true )
		{
			// Each round reads one name=value pair and cuts the input past the closing quote;
			// "a='1' b=\"2\"" gives a to "1", then " b=\"2\"" gives b to "2", then the empty rest
			// ends the loop.
			pos1 = input.indexOf("=");

			if (( input.length() == 0 ) || ( pos1 == -1 ))
				break;

			pos2 = input.indexOf("'");
			pos3 = input.indexOf("\"");
			int start = 0;
			delim = new String("");

			// Whichever quote character occurs first in the rest becomes the delimiter; if only
			// one kind is present, that one wins.
			if (( pos2 < pos3  && pos2 != -1 )  || pos3 == -1 )
			{
				start = pos2;
				delim = "'";
			}

			if (( pos3 < pos2 || pos2 == -1 )  && pos3 != -1 )
			{
				start = pos3;
				delim = "\"";
			}

			pos3 = input.indexOf( delim, start+1 );
			String value = input.substring( start+1, pos3 );

			hashtable.put( removeWhitespace( input.substring( 0, pos1 )), decodeEntities( value));

			input = input.substring( pos3+1, input.length() );
		}

		return hashtable;
	}

	String stripProlog( String input )
	{
		TokenList temp = new TokenList();
		// Converts CRLF first, then lone CR, so every line break becomes "\n".
		temp.split( input, "\r\n" );
		temp.split( temp.join( "\n" ), "\r" );
		String output = temp.join( "\n" );

		// Find the first tag

		int position = output.indexOf("<");

		// Strip off XML prolog if present

		if (output.substring(position, position + 3).equals("<?x") ||
			output.substring(position, position + 3).equals("<?X"))
		{
			// Skips through the first "?>", the end of the XML declaration.
			int position2 = output.indexOf("?>");
			output = output.substring(position2 + 2, output.length());
		}

		// See if we have a DOCTYPE chunk to parse

		int offset = output.indexOf("<!DOCTYPE");
		if ( offset != -1 )  // skip if not present
		{
			int end = output.indexOf(">", offset) + 1;

			// see if we have an internal dtd (with square braces)

			int pos1 = output.indexOf("[", offset);
			// A "[" before the first ">" marks an internal subset, so the cut moves past "]>"
			// instead.
			if ( pos1 < end && pos1 != -1 )
				end = output.indexOf("]>", offset) + 2;

			output = output.substring(end, output.length());
		}

		return output;
	}

	String removeWhitespace( String input )
	{
		TokenList temp = new TokenList();
		// Each split on a character followed by join("") deletes that character: newline, then
		// space, then tab.
		temp.split( input, "\n" );
		temp.split( temp.join(""), " " );
		temp.split( temp.join(""), "\t" );

		return temp.join("");
	}

	String normalizeSpaces( String input )
	{
		TokenList temp = new TokenList();

		// Newlines and tabs turn into single spaces; runs of spaces are left as they are.
		temp.split( input, "\n" );
		temp.split( temp.join(" "), "\t" );

		return temp.join(" ");
	}

	/**
	 * "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
	 */
	String decodeEntities( String input )
	{
		TokenList temp = new TokenList();

		// Each pass splits on one entity and joins with its character.
		temp.split( input, "&lt;"   );
		temp.split( temp.join( "<" ), "&gt;"   );
		temp.split( temp.join(  ">"  ), "&quot;" );
		temp.split( temp.join(  "\"" ), "&apos;" );
		temp.split( temp.join(  "'"  ), "&amp;"  );

		return temp.join("&");
	}
}
