package com.solreto.xml;

import java.util.Hashtable;

/*
---------------------------------------------------------------------
Class XmlElement

Extremely simple class for storing XML elements
---------------------------------------------------------------------
*/

public class XmlElement
{
	public String  kind;
	public String  name;
	public String  value;
	public TokenList contents;
	public TokenList registry;
	public Hashtable attributes;
	public int       order;

	/**
	 * Only element nodes get an order number and a registry entry; chardata, PI and comment nodes
	 * get neither. The counter is reset to 0 at the start of each parse.
	 */
	static XmlElement createElement()
	{
		XmlElement xe  = new XmlElement();
		xe.kind        = "element";
		xe.name        = new String();
		xe.attributes  = new Hashtable();
		xe.contents    = new TokenList();

		xe.order = XmlParser.nodeCount++;
		// nodeCount counts up from 0, so each insert lands at the end and an element's registry
		// index equals its order.
		XmlParser.elementRegistry.insert( xe, xe.order );

		return xe;
	}

	static XmlElement createDefaultElement()
	{
		return createElement();
	}

	static XmlElement createChardata()
	{
		XmlElement xe = new XmlElement();
		xe.kind       = "chardata";
		xe.value      = new String();

		return xe;
	}

	static XmlElement createPi()
	{
		XmlElement xe = new XmlElement();
		xe.kind       = "pi";
		xe.value      = new String();

		return xe;
	}

	static XmlElement createComment()
	{
		XmlElement xe = new XmlElement();
		xe.kind       = "comment";
		xe.value      = new String();

		return xe;
	}

	/**
	 * The address is split on "/" and indices must have at least one entry per path step. Each
	 * entry is a 1-based occurrence count, so 1 picks the first matching child.
	 */
	public XmlElement findElement( String address, int[] indices )
	{
		XmlElement curr = this;
		TokenList  path = new TokenList();

		path.split( address, "/" );

		for ( int ctr = 0;  ctr < path.size();  ctr++ )
		{
			// path and indices arrays assumed to be the same length

			curr = findChild( curr, (String)path.get(ctr), indices[ ctr ] );
			if ( curr == null )
				break;
		}

		return curr;
	}

	XmlElement findChild( XmlElement node, String name, int index )
	{
		String     tag, localName;
		int        pos;
		XmlElement child;

		TokenList children = node.contents;

		int     ctr   = 0;

		// a node with no children has no nth child
		if ( children.size() == 0 )
			return null;

		do
		{
			child = (XmlElement)children.get( ctr++ );
			tag   = child.name;

			// Chardata, PI and comment children have no name, so they are compared as "" and never
			// match a real tag.
			if ( tag == null )
				tag = "";

			// Only the part after the colon is compared, so "ns:item" matches the name "item".
			pos = tag.indexOf(':');
		
			if (pos == -1)
				localName = tag;             // no namespace prefix
			else
				localName = tag.substring(pos+1);   // prefix excluded

			// Make sure we don't count tags that aren't
			// really tags but instead are chardata

			// find nth occurrence of this child

			if ( name.equals( localName ))
				index--;

		} while ( ctr < children.size()  &&  index > 0 );

		if ( index != 0 )
			child = null;

		return child;
	}
}
