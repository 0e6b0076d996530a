package telbetix.framework.util;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import telbetix.framework.hook.HookManager;

/**
 * Contains static helper methods used in XML processing.
 */
public class XMLHelper {
    public static final String ALL = "*"; //$NON-NLS-1$

    private static javax.xml.parsers.SAXParserFactory m_saxParserFactory = null;

    private static java.lang.ThreadLocal<Map<String, javax.xml.transform.Transformer>> transformerMap 
      = new java.lang.ThreadLocal<Map<String, javax.xml.transform.Transformer>>();
    public static int NoEscapes   = 0;
    public static int StdEscapes  = 1;
    public static int AttrEscapes = 2;
    public static int CharEscapes = 3;

    private static char[][] EscapeChars = { 
                         
    };
    
    private static String[] surrogates = { 
        "", "",  "", "", "" 
    };

    /**
     * Determined whether the lexical form of the character is a valid XML character
     * @param ch the character to be tested
     * @return true if the character is a valid XML character
     */
    public static boolean isValidXMLChar(char ch) {
        // is it a valid XML Char: #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD]| [# x10000-#x10FFFF]
        if (ch >= 0x20 && ch <= 0xD7FF) {
            return true;
        } else if (ch == 0x9 || ch == 0xA || ch == 0xD) {
            return true;
        } else if ((ch >= 0xE000 && ch <= 0xFFFD)) {
            return true;
        } else if (ch >= 0x10000 && ch <= 0x10FFFF) {
            return true;
        }
        return false;
    }

    /**
     * Replaces all the characters in the string that are not valid XML characters with spaces
     *
     * @param value a string possibly containing one or more invalid XML characters
     * @return the result string with only valid xml characters
     */
    public static String getXMLString(String value) {
        int cnt = value.length();
        StringBuilder buffer = new StringBuilder(cnt);
        for (int i = 0; i < cnt; i++) {
            char ch = value.charAt(i);
            if (!isValidXMLChar(ch)) {
                ch = ' ';
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    private static boolean isNameChar(char ch) {
        return (isInitialNameChar(ch) || Character.isDigit(ch) || ch == '-' || ch == '.');
    }

    private static boolean isInitialNameChar(char ch) {
        return Character.isLetter(ch) || ch == '_' || (ch >= 0xC0 && ch <= 0xF6);
    }

    /**
     * Builds a valid xml string that matches XML 1.1 name restrictions
     *
     * @param value source string
     * @return xml string that matches XML 1.1 name restrictions
     */
    public static String makeXML11Name(String value) {
        int len = value.length();
        StringBuilder s = new StringBuilder(10 + len);
        int i = 0;
        char ch = value.charAt(i);
        if (!isInitialNameChar(ch)) {
            ch = '_';
        }
        s.append(ch);
        for (i = 1; i < len; i++) {
            ch = value.charAt(i);
            if (!isNameChar(ch)) {
                ch = '_';
            }
            s.append(ch);
        }
        return s.toString();
    }

    /**
     * Searches for the first element node on the nodeStart and its siblings
     *
     * @param nodeStart The node to start to look for element with
     * @return The first found element node or null if none were found
     */
    public static Element searchForElement(Node nodeStart) {
        Node nodeChild = nodeStart;
        Element elemTag = null;
        while (nodeChild != null) {
            if (nodeChild.getNodeType() == Node.ELEMENT_NODE) {
                elemTag = (Element) nodeChild;
                return elemTag;
            }
            nodeChild = nodeChild.getNextSibling();
        }
        return null;
    }

    /**
     * Searches for the first element node with requested tag name on the nodeStart and its siblings
     *
     * @param nodeStart The first node to look for element with
     * @param localname name of the tag to look for. If tag name is '*' then first element will be picked.
     * @return The first found element node or null if none were found
     */
    public static Element searchForElement(Node nodeStart, String localname) {
        if (localname.equals(ALL)) {
            return searchForElement(nodeStart);
        }
        Node nodeChild = nodeStart;
        Element elemTag = null;
        while (nodeChild != null) {
            if (nodeChild.getNodeType() == Node.ELEMENT_NODE) {
                elemTag = (Element) nodeChild;
                String ln = elemTag.getLocalName();
                if (ln == null) {
                    ln = elemTag.getTagName();
                }
                if (ln.equals(localname)) {
                    return elemTag;
                }
            }
            nodeChild = nodeChild.getNextSibling();
        }
        return null;
    }

    /**
     * Returns true if the name of the element is equivalent to the name specified in the QName
     * @param qname a QName to test
     * @param element an element to compare to
     * @return true if the element and qname are equivalent
     */
    public static boolean isEqualToQName(QName qname, Element element) {
        String ln = element.getLocalName();
        if (ln == null) {
            ln = element.getTagName();
        }
        if (qname.getLocalPart().equals(ln)) {
            String elementURI = element.getNamespaceURI();
            return qname.getNamespaceURI().equals(elementURI == null ? "" : elementURI);
        }
        return false;
    }

    public static QName getQName(String namespaceURI, String localName, String qName) {
        if (namespaceURI != null) {
            return new QName(namespaceURI, localName);
        }
        return new QName(qName);
    }

    /**
     * @param element - an element to create QName from.
     * @return the QName of the element
     */
    public static QName getQName(Node element) {
        String namespaceURI = element.getNamespaceURI();
        if (namespaceURI != null) {
            String localPart = element.getLocalName();
            String prefix = element.getPrefix();
            if (prefix == null) {
                return new QName(namespaceURI, localPart);
            }
            return new QName(namespaceURI, localPart, prefix);
        }
        return new QName(element.getNodeName());
    }

    /**
     * Determines whether the element contains other elements
     *
     * @param element the element
     *
     * @return true if it contains element nodes
     */
    public static boolean isComplexElement(Element element) {
        Node nodeChild = element.getFirstChild();
        while (nodeChild != null) {
            if (nodeChild instanceof Element) {
                return true;
            }
            nodeChild = nodeChild.getNextSibling();
        }
        return false;
    }

    /**
     * Searches for the first element node on the nodeStart and its siblings
     *
     * @param nodeStart The node to start to look for element with
     * @return The first found element node or null if none were found 
     */
    public static Element searchForElement(Node nodeStart, QName name) {
        if (name == null) {
            return searchForElement(nodeStart);
        }
        Node nodeChild = nodeStart;
        Element elemTag = null;
        while (nodeChild != null) {
            if (nodeChild.getNodeType() == Node.ELEMENT_NODE) {
                elemTag = (Element) nodeChild;
                if (isEqualToQName(name, elemTag)) {
                    return elemTag;
                }
            }
            nodeChild = nodeChild.getNextSibling();
        }
        return null;
    }

    /**
     * Searches for a child element with the requested tag name
     *
     * @param elemParent starting node to search
     * @param localname name of the tag to look for. If tag name is '*' then first element will be picked.
     *
     * @return the first found element node if any
     */
    public static Element getFirstChildElement(Element elemParent, String localname) {
        Node nodeChild = elemParent.getFirstChild();
        return searchForElement(nodeChild, localname);
    }

    /**
     * Searches for a child element with the requested tag name
     *
     * @param elemParent starting node to search
     * @param name name of the tag to look for. If null then first element will be picked.
     *
     * @return the first found element node if any
     */
    public static Element getFirstChildElement(Element elemParent, QName name) {
        Node nodeChild = elemParent.getFirstChild();
        return searchForElement(nodeChild, name);
    }

    /**
     * Returns the sibling element with respect to the element specified
     *
     * @param element  an origin element. if null is passed then null is returned
     * @param localname name of the element to search for. if '*' then the first element is picked.
     * @return the sibling element or null
     */
    public static Element getNextSiblingElement(Element element, String localname) {
        if (element == null) {
            return null;
        }
        Node nodeSibling = element.getNextSibling();
        return searchForElement(nodeSibling, localname);
    }

    /**
     * Returns the sibling element with respect to the element specified
     * @param element an origin element. if null is passed then null is returned
     * @param name name of the element to search for. if null then the first element is picked.
     * @return the sibling element or null
     */
    public static Element getNextSiblingElement(Element element, QName name) {
        if (element == null) {
            return null;
        }
        Node nodeSibling = element.getNextSibling();
        return searchForElement(nodeSibling, name);
    }

    /**
     * Returns the text value of the element
     */
    public static String getTextContent(Element elemParent) {
        StringBuilder content = new StringBuilder();
        Node nodeChild = elemParent.getFirstChild();
        while (nodeChild != null) {
            switch (nodeChild.getNodeType()) {
                case Node.TEXT_NODE :
                case Node.CDATA_SECTION_NODE :
                    content.append(((CharacterData) nodeChild).getData());
                    break;
                default :
                    break;
            }
            nodeChild = nodeChild.getNextSibling();
        }
        return content.toString();
    }

    public static javax.xml.parsers.SAXParserFactory getParserFactory() {
        if (m_saxParserFactory == null) {
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features; keep its defaults
            }
            m_saxParserFactory = factory;
        }
        return m_saxParserFactory;
    }

    private static javax.xml.parsers.DocumentBuilderFactory documentBuilderFactory = null;

    public static synchronized javax.xml.parsers.DocumentBuilder getDocumentBuilder() {
        return getDocumentBuilder(true);
    }

    public static org.w3c.dom.Document newDocument() {
        org.w3c.dom.Document doc = getDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        return doc;
    }
    
    public static synchronized javax.xml.parsers.DocumentBuilder getDocumentBuilder(boolean ignoreWhitspace) {
      try {
          if (documentBuilderFactory == null) {
              documentBuilderFactory = HookManager.getServiceHook(javax.xml.parsers.DocumentBuilderFactory.class);
              if (null == documentBuilderFactory)
                  documentBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
              documentBuilderFactory.setIgnoringComments(true);
              documentBuilderFactory.setNamespaceAware(true);
              try {
                  documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              } catch (ParserConfigurationException e) {
                  // parser does not support these features; keep its defaults
              }
          }
          // TODO determine what impact this has on canonical forms of the doc.
          documentBuilderFactory.setIgnoringElementContentWhitespace(ignoreWhitspace);
          return documentBuilderFactory.newDocumentBuilder();
      }
      catch (javax.xml.parsers.ParserConfigurationException pce) {
          throw new RuntimeException(pce);
      }
  }


    public static void writeEscaped(Appendable buffer, String original, int escapeFlag) throws java.io.IOException {
        int inlen = original.length();
        char[] escapeChars = EscapeChars[escapeFlag];

      for (int i = 0; i < inlen; i++) {
        char ch = original.charAt(i);

        boolean escaped = false;
        for (int j = 0; j < escapeChars.length; j++) {
          if (ch == escapeChars[j]) {
            buffer.append(surrogates[j]);
            escaped = true;
            break;
          }
        }
        if (!escaped) {
          buffer.append(ch);
        }
      }
    }

    public static javax.xml.transform.Transformer getTransformer(String preferredEncoding, boolean writeXMLDeclaration, String version, String indentation) {
        Map<String, javax.xml.transform.Transformer> transformers = transformerMap.get();
        if (transformers == null) {
            transformers = new HashMap<String, javax.xml.transform.Transformer>();
            transformerMap.set(transformers);
        }
        StringBuilder b = new StringBuilder(30);
        if (preferredEncoding != null) {
            b.append(preferredEncoding);
            b.append(',');
        }
        b.append(writeXMLDeclaration ? version : "noHeader"); //$NON-NLS-1$
        b.append(',');
        b.append(indentation);
        String key = b.toString();
        javax.xml.transform.Transformer transformer = transformers.get(key);
      if (transformer == null) {
        try {
            synchronized(SYNC_OBJECT) {
                // make sure we only do one transfomerFactory at a time.
                javax.xml.transform.TransformerFactory tFactory = javax.xml.transform.TransformerFactory.newInstance();
                transformer = tFactory.newTransformer();
            }
          if (preferredEncoding != null)
              transformer.setOutputProperty(OutputKeys.ENCODING, preferredEncoding);
          transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
          if (writeXMLDeclaration) {
              transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "");
              transformer.setOutputProperty(OutputKeys.VERSION, version); //$NON-NLS-1$
          }
          else
              transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            
            transformer.setOutputProperty(OutputKeys.INDENT, indentation);
            if (indentation.equals("yes")) {
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }
            transformers.put(key, transformer);
        }
        catch (javax.xml.transform.TransformerFactoryConfigurationError tfce) {
            throw new RuntimeException(tfce.toString());
        }
        catch (javax.xml.transform.TransformerConfigurationException tce) {
            throw new RuntimeException(tce.toString());
        }
      }
      return transformer;
    }

   static final String SYNC_OBJECT="SYNCINT";
  public static synchronized void writeNode(java.io.Writer target, org.w3c.dom.Node node, String preferredEncoding, boolean writeXMLDeclaration)
        throws javax.xml.transform.TransformerException {

        if (node == null)
            return;
        if (node instanceof Document) {
            // look for the directives on the Document and write the encoding, etc
            Document doc = (Document) node;
            String declaredEnc = doc.getXmlEncoding();
            if (declaredEnc != null)
                preferredEncoding = declaredEnc;
        }

        javax.xml.transform.Transformer t = getTransformer(preferredEncoding, writeXMLDeclaration, "1.0", "");

        // need to build a DOMSOurce to transform. just pass content to transformer.
        javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(node);

        // create a Result object for use by transformer.
        // StreamResult accepts a file, stream, or Writer
        javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(target);

        // do the transformation
        t.transform(source, result);
    }

    public static synchronized void writeNode(java.io.OutputStream target, org.w3c.dom.Node node) throws java.io.IOException {
		if (node == null)
			return;
		try {
			writeNode(target, node, "UTF-8", true, "1.0", "");
        } catch (javax.xml.transform.TransformerException te) {
            throw new java.io.IOException("failed to write xml stream", te);
		}
	}

  public static synchronized void writeNode(java.io.OutputStream target, org.w3c.dom.Node node, String preferredEncoding, boolean writeXMLDeclaration, String version, String indentation)
          throws javax.xml.transform.TransformerException {

      if (node instanceof Document) {
          // look for the directives on the Document and write the encoding, etc
          Document doc = (Document) node;
          String declaredEnc = doc.getXmlEncoding();
          if (declaredEnc != null)
              preferredEncoding = declaredEnc;
          // the transformer writes the Document's own version, so it gets the one asked for
          doc.setXmlVersion(version);
      }
    
      javax.xml.transform.Transformer t = getTransformer(preferredEncoding, writeXMLDeclaration, version, indentation);

      // need to build a DOMSOurce to transform. just pass content to transformer.
      javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(node);

      // create a Result object for use by transformer.
      // StreamResult accepts a file, stream, or Writer
      javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(target);

      // do the transformation
      t.transform(source, result);
  }

	public static void writeNode(java.io.OutputStream target, org.w3c.dom.Node node, String preferredEncoding, boolean writeXMLDeclaration)
	      throws javax.xml.transform.TransformerException {
	  writeNode(target, node, preferredEncoding, writeXMLDeclaration, "1.0", "");
	}

    // creates an exact copy of an xml fragment or the entire document
    // from the source DOM instance to the target DOM instance
    public static org.w3c.dom.Node copyDOMTree(org.w3c.dom.Node source, org.w3c.dom.Document factory, String namespace) {
        short nodeType = source.getNodeType();
        String value = source.getNodeValue();

        org.w3c.dom.Node target = null;
        Element element;
        String localname = null;
        String xmlns = null;
        String name = null;
        String attvalue = null;
        switch (nodeType) {

            case Node.ELEMENT_NODE :
                element = (Element) source;
                xmlns = element.getAttribute("");
                if (xmlns.length() > 0)
                    namespace = xmlns;
                String elementNamespace = element.getNamespaceURI();
                if (elementNamespace == null)
                    elementNamespace = namespace;
                localname = element.getTagName();
                Element newelement = factory.createElementNS(elementNamespace, localname);
                target = newelement;

                // copy all attribute nodes of this element
                // and set on attribute
                NamedNodeMap atts = element.getAttributes();
                int attcnt = atts == null ? 0 : atts.getLength();
                for (int i = 0; i < attcnt; i++) {
                    Attr sourceAttr = (Attr) atts.item(i);
                    name = sourceAttr.getName();
                    attvalue = sourceAttr.getValue();
                    newelement.setAttribute(name, attvalue);
                }

                // copy all children
                NodeList children = element.getChildNodes();
                int childrencnt = children.getLength();
                for (int i = 0; i < childrencnt; i++) {
                    org.w3c.dom.Node child = children.item(i);
                    org.w3c.dom.Node targetChild = copyDOMTree(child, factory, namespace);
                    if (targetChild != null)
                        newelement.appendChild(targetChild);
                }
                break;

            case Node.TEXT_NODE :
                target = factory.createTextNode(value);
                break;

            case Node.CDATA_SECTION_NODE :
                target = factory.createCDATASection(value);
                break;

            case Node.COMMENT_NODE :
                target = factory.createComment(value);
                break;
        }
        return target;
    }

    /**
     * Serializes a node tree to a string. Not checked for exceptions.
     * 
     * @return Created string.
     */
    public static String serialize(Node node, String preferredEncoding, boolean writeXMLDeclaration) {
        if (node != null) {
            StringWriter writer = new StringWriter();
            try {
                writeNode(writer, node, preferredEncoding, writeXMLDeclaration);
            } catch (TransformerException e) {
            }
            return writer.toString();
        } else
            return "";
    }

    /**
     * Creates an element with the specified name, sets its value and attaches 
     * it as the last child of the parent element.
     * 
     * @param domFactory the factory to use
     * @param elemParent the parent to append to
     * @param name the element name to create
     * @param value the text value to set
     */
    public static void createChildElementAndContent(Document domFactory, Element elemParent, String name, String value) {
        org.w3c.dom.Element valueElement = domFactory.createElement(name);
        org.w3c.dom.Text text = domFactory.createTextNode(value);
        valueElement.appendChild(text);
        elemParent.appendChild(valueElement);
    }

    /**
     * Creates an element with the specified name and namespace, sets its value 
     * and attaches it as the last child of the parent element.
     * 
     * @param domFactory the factory to use
     * @param elemParent the parent to append to
     * @param namespace the namespace to use
     * @param name the element name to create
     * @param value the text value to set
     */
    public static void createChildElementAndContentNS(Document domFactory, Element elemParent, String namespace, String name, String value) {
        org.w3c.dom.Element valueElement = domFactory.createElementNS(namespace, name);
        org.w3c.dom.Text text = domFactory.createTextNode(value);
        valueElement.appendChild(text);
        elemParent.appendChild(valueElement);
    }

    /**
     * Locate the first child element with the given name by calling
     * getFirstChildElement().  If found, then return its text content via
     * getTextContent(), else return null.
     * 
     * @return the child's text content (if found)
     */
    public static String getChildAndContent(Element elemParent, String strChild) {
        Element elemChild = getFirstChildElement(elemParent, strChild);
        if (elemChild != null)
            return getTextContent(elemChild);
        return null;
    }    

    /**
     * Locate the first child element with the given name by calling
     * getFirstChildElement(). If found, then return its text content via
     * getTextContent(), else return null.
     *
     * @return the child's text content (if found)
     */
    public static String getChildAndContent(Element elemParent, QName child) {
        Element elemChild = getFirstChildElement(elemParent, child);
        if (elemChild != null)
            return getTextContent(elemChild);
        return null;
    }

    /**
     * Searches through the xml data document for the encoding value.
     * If found, they returned the value.  If not found, then the default
     * is returned.
     * 
     * @param xmlDocument the document
     * @param defaultEncoding the default
     * @return the inferred encoding
     */
    public static String inferEncoding(String xmlDocument, String defaultEncoding){
    
        String encoding = defaultEncoding;
    
      int startTag = xmlDocument.indexOf("<?xml");
        if(startTag == -1){
          return encoding;
      }
        
        int endTag = xmlDocument.indexOf("?>", startTag);
        if(endTag == -1){
          return encoding;
      }
      String tag = xmlDocument.substring(startTag, endTag + 2);
      int encodingIndex = tag.indexOf("encoding");
      if(encodingIndex == -1){
          return encoding;
      }
      int quoteStart = tag.indexOf('\"', encodingIndex + 1);
      int singleQuote = tag.indexOf('\'', encodingIndex + 1);
      if(quoteStart == -1 || (singleQuote != -1 && singleQuote < quoteStart)){
          quoteStart = singleQuote;
      }
      if(quoteStart == -1){
            return encoding;
        }
      int quoteEnd = tag.indexOf(tag.charAt(quoteStart), quoteStart + 1);
      if(quoteEnd == -1){
          return encoding;
      }
      encoding = tag.substring(quoteStart + 1, quoteEnd);
        
        return encoding;
    }


}
