/*
 * Each test parses one string with XmlParser.parse, walks to an element with
 * XmlElement.findElement and asserts on its kind, value, attributes or contents. A path has one
 * name per step and an int array with one 1-based index per step. The result of parse is a wrapper
 * whose top element is reached as path "a" with index 1, so the document's root element counts as
 * one of the wrapper's children.
 */
package com.solreto.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The parser rules that the presets rest on. */
public class XmlParserTest {

    private XmlElement parse(String xml) {
        return new XmlParser().parse(xml);
    }

    /**
     * Reads the element's first content node as its text, so this assumes the text sits at
     * position 0 as an XmlElement; it fails if contents is empty.
     */
    private String text(XmlElement element) {
        return ((XmlElement) element.contents.get(0)).value;
    }

    @Test
    public void skipsPrologAndDoctypeWithInternalSubset() {
        XmlElement root = parse("<?xml version=\"1.0\"?>\r\n<!DOCTYPE a [<!ELEMENT a ANY>]>\r\n<a>x</a>");
        assertEquals("x", text(root.findElement("a", new int[] { 1 })));
    }

    @Test
    public void keepsCommentsApartAndCdataUndecoded() {
        // The comment becomes its own node ahead of b, with its spaces kept, while the CDATA body
        // stays raw, with its entity and angle brackets as written.
        XmlElement a = parse("<a><!-- note --><b><![CDATA[1 &lt; <2>]]></b></a>").findElement("a", new int[] { 1 });
        XmlElement comment = (XmlElement) a.contents.get(0);
        assertEquals("comment", comment.kind);
        assertEquals(" note ", comment.value);
        assertEquals("1 &lt; <2>", text(a.findElement("b", new int[] { 1 })));
    }

    @Test
    public void decodesEntitiesInTextAndAttributesAmpLast() {
        XmlElement a = parse("<a t=\"x&amp;y &quot;q&quot;\">&lt;b&gt; &apos;c&apos; &amp;lt;</a>")
                .findElement("a", new int[] { 1 });
        // The text "&amp;lt;" comes out as "&lt;" and not "<", which holds only if &amp; is
        // decoded after the other entities.
        assertEquals("<b> 'c' &lt;", text(a));
        assertEquals("x&y \"q\"", a.attributes.get("t"));
    }

    @Test
    public void readsSelfClosingTagsAndBothQuoteKinds() {
        // A single-quoted value may hold double quotes, and both self-closing w elements become
        // children of r, reached as indices 1 and 2.
        XmlElement root = parse("<r>\n<w name='Nice \"Beach\"' url=\"a/b.png\"/><w name=\"Two\"/></r>");
        XmlElement first = root.findElement("r/w", new int[] { 1, 1 });
        assertEquals("Nice \"Beach\"", first.attributes.get("name"));
        assertEquals("a/b.png", first.attributes.get("url"));
        assertEquals("Two", root.findElement("r/w", new int[] { 1, 2 }).attributes.get("name"));
    }

    @Test
    public void findsPathsByOneBasedIndicesAcrossPrefixesAndMissesWithNull() {
        XmlElement root = parse("<e><c n=\"1\"><w n=\"1a\"/></c><ns:c n=\"2\"><w n=\"2a\"/><w n=\"2b\"/></ns:c></e>");
        XmlElement e = root.findElement("e", new int[] { 1 });
        // The second c carries an ns: prefix yet still matches the step c, so index 2 picks the
        // prefixed one.
        assertEquals("2", e.findElement("c", new int[] { 2 }).attributes.get("n"));
        assertEquals("2b", e.findElement("c/w", new int[] { 2, 2 }).attributes.get("n"));
        // Each index counts within the element chosen by the step before: the first c holds one w,
        // so w index 2 gives null. A missing name or a path deeper than the tree also gives null.
        assertNull(e.findElement("c/w", new int[] { 1, 2 }));
        assertNull(e.findElement("c", new int[] { 3 }));
        assertNull(e.findElement("x/w", new int[] { 1, 1 }));
        assertNull(e.findElement("c/w/x", new int[] { 1, 1, 1 }));
    }

    @Test
    public void closesElementsNearTheEndOfInputAndAfterSpaceInTheirCloseTag() {
        // a long self-closing tag just before its parent's close, and a newline after the root
        XmlElement root = parse("<a><longname/></a>\n");
        assertEquals(1, root.findElement("a", new int[] { 1 }).contents.size());
        // The newline after the closing tag of a is kept as a second content of the wrapper, next
        // to a.
        assertEquals(2, root.contents.size());
        assertEquals("x", text(parse("<b><![CDATA[x]]></b>").findElement("b", new int[] { 1 })));
        // Spaces before the > of a close tag are accepted: b keeps its one text node, and a holds
        // only b.
        XmlElement a = parse("<a><b>x</b ></a >").findElement("a", new int[] { 1 });
        assertEquals(1, a.contents.size());
        assertEquals(1, a.findElement("b", new int[] { 1 }).contents.size());
    }
}
