/*
 * Builds a small DOM tree with XMLHelper, checks its serialized text, writes the document out and
 * parses it back, then checks the child, sibling and content lookups on the parsed tree.
 */
package telbetix.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLHelperTest {

	@Test
	void buildsWritesParsesAndNavigates() throws Exception {
		Document doc = XMLHelper.newDocument();
		Element root = doc.createElement("root");
		doc.appendChild(root);
		// The comment node lies before "a", so the lookups below must step over non-element nodes.
		root.appendChild(doc.createComment("skipped"));
		XMLHelper.createChildElementAndContent(doc, root, "a", "1 < 2");
		XMLHelper.createChildElementAndContent(doc, root, "b", "two");
		// The expected text has "<" escaped as &lt; and no XML declaration before the root.
		assertEquals("<root><!--skipped--><a>1 &lt; 2</a><b>two</b></root>", XMLHelper.serialize(root, "UTF-8", false));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole document is written, then parsed again, so navigation runs on a freshly read
		// tree.
		XMLHelper.writeNode(out, doc);
		Element parsed = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();

		Element first = XMLHelper.getFirstChildElement(parsed, XMLHelper.ALL);
		assertEquals("a", first.getTagName());
		assertEquals("b", XMLHelper.getNextSiblingElement(first, XMLHelper.ALL).getTagName());
		// After "a" only "b" follows, so a filter on "a" finds nothing and gives null.
		assertNull(XMLHelper.getNextSiblingElement(first, "a"));
		// Content reads back unescaped; a missing child such as "c" gives null.
		assertEquals("1 < 2", XMLHelper.getChildAndContent(parsed, "a"));
		assertNull(XMLHelper.getChildAndContent(parsed, "c"));
	}
}
