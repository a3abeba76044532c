package com.ixsadex.apollojj.pipeline.index.stages.transform;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.jsoup.helper.W3CDom;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Converts a jsoup HTML tree into a W3C DOM document that plain XPath expressions such as
 * "//div[@class='price']" can address.
 * <p/>
 * jsoup's {@link W3CDom} does the conversion. It puts HTML, SVG and MathML elements in their
 * namespaces, where an XPath name test without a prefix finds nothing, and it creates attributes
 * without a local name. Both are undone here: elements without a prefix move to no namespace,
 * and attributes are re-created namespace-aware (in no namespace, or in the one their prefix
 * stands for), so getLocalName works on elements and attributes. Prefixed elements (e.g.
 * "dc:title" with its xmlns:dc declaration) keep their namespace.
 */
public class JsoupToW3CDom {

  private static final String XLINK_PREFIX = "xlink";
  private static final String XLINK_NS_URI = "http://www.w3.org/1999/xlink";

  public Document fromJsoup(org.jsoup.nodes.Document jsoupDoc) {
    Document document = new W3CDom().fromJsoup(jsoupDoc);
    Element root = document.getDocumentElement();
    if (root != null) {
      normalize(document, root);
    }
    return document;
  }

  /**
   * Returns the element that stands where the given one stood after the rename.
   */
  private Element normalize(Document document, Element element) {
    Element current = element;
    if (current.getPrefix() == null && current.getNamespaceURI() != null) {
      // renameNode may hand back a new node that has taken the old one's place.
      current = (Element) document.renameNode(current, null, current.getLocalName() != null ? current.getLocalName() : current.getNodeName());
      // A default namespace declaration no longer applies to the element.
      Attr declaration = current.getAttributeNode(XMLConstants.XMLNS_ATTRIBUTE);
      if (declaration != null) {
        current.removeAttributeNode(declaration);
      }
    }

    NamedNodeMap attributes = current.getAttributes();
    List<Attr> plain = new ArrayList<>();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attr = (Attr) attributes.item(i);
      if (attr.getLocalName() == null && !XMLConstants.XMLNS_ATTRIBUTE.equals(attr.getName())) {
        plain.add(attr);
      }
    }
    for (Attr attr : plain) {
      String name = attr.getName();
      String namespace = null;
      int colon = name.indexOf(':');
      if (colon > 0) {
        namespace = namespaceOf(current, name.substring(0, colon));
        if (namespace == null) {
          // An undeclared prefix has no namespace to go to; the attribute stays as jsoup made it.
          continue;
        }
      }
      current.removeAttributeNode(attr);
      try {
        current.setAttributeNS(namespace, name, attr.getValue());
      } catch (DOMException e) {
        // A name the namespace-aware DOM refuses keeps its original attribute.
        current.setAttributeNode(attr);
      }
    }

    Node child = current.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        child = normalize(document, (Element) child);
      }
      child = child.getNextSibling();
    }
    return current;
  }

  /**
   * The namespace of an attribute prefix: the reserved xml and xmlns ones, a prefix declared on the
   * element or its ancestors, or XLink for an undeclared "xlink" (as in inline SVG).
   */
  private String namespaceOf(Element element, String prefix) {
    if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
      return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    }
    if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
      return XMLConstants.XML_NS_URI;
    }
    String namespace = element.lookupNamespaceURI(prefix);
    if (namespace == null && XLINK_PREFIX.equals(prefix)) {
      namespace = XLINK_NS_URI;
    }
    return namespace;
  }
}
