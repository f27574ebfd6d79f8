package com.solreto.xml;

import java.util.Hashtable;
import java.util.Vector;

/*
---------------------------------------------------------------------
Class TokenList: an improved version of the built-in Vector class

Added:
.get()    - same as .elementAt()
.insert() - same as .insertElementAt()
.setField()  - updates fields of an element within a TokenList
.size  - same as .size()
.split() - breaks a String up into a Vector
.join()  - concatenates string form of Vector
---------------------------------------------------------------------
*/

class TokenList
{
	private Vector items;

	TokenList()
	{
		items = new Vector();
	}

	Object get( int pos )
	{
		return items.elementAt( pos );
	}

	void insert( Object value, int pos )
	{
		items.insertElementAt( value, pos );
	}

	void setField( Object value, int pos, String type )
	{
		XmlElement element = (XmlElement)items.elementAt( pos );

		// type is compared by reference, so it must be one of these string literals. An equal
		// string built at runtime matches no branch and nothing is set.
		if ( type == "name" )
			element.name          = (String)value;
		else if ( type == "attributes" )
			element.attributes = (Hashtable)value;
		else if ( type == "contents" )
			element.contents   = (TokenList)value;
		else if ( type == "value" )
			element.value     = (String)value;
	}

	int size()
	{
		return items.size();
	}

	/**
	 * delim must not be empty, or indexOf keeps returning current and the loop never ends. A
	 * trailing piece is always added: "" gives one empty item, and "a//b" split on "/" gives "a",
	 * "", "b".
	 */
	void split( String input, String delim )
	{
		// clear object before using in case current contents are stale

		items.removeAllElements();
		int current = 0;
		int index = 0;
		int len = delim.length();

		while (( index = input.indexOf( delim ,current )) != -1 )
		{
			items.addElement( input.substring( current, index ));
			current = index + len;
		}

		items.addElement( input.substring( current ));
	}

	/**
	 * The delimiter goes only between items. Splitting on one string and joining with another
	 * replaces every occurrence, which XmlParser relies on.
	 */
	String join( String delim )
	{
		StringBuffer buffer = new StringBuffer();
		int pos;
		pos = 0;
		int len = items.size();

		while (pos < len)
		{
			buffer.append(items.elementAt(pos++));
			if (pos < len)
				buffer.append(delim);
		}

		return buffer.toString();
	}

}
