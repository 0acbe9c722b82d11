// Stand-in for JDOM's element (the host IDE's generified copy of JDOM 1); holds only the members this project calls.
// It reads an element of the JDK's DOM. JDOM 2 on Maven Central lives in the package org.jdom2, whose Element
// cannot stand in here.
package org.jdom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element {
  private final org.w3c.dom.Element myElement;

  public Element(org.w3c.dom.Element element) {
    myElement = element;
  }

  public List<Element> getChildren() {
    List<Element> children = new ArrayList<>();
    NodeList nodes = myElement.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) children.add(new Element((org.w3c.dom.Element)nodes.item(i)));
    }
    return children;
  }

  /** The first child of the name, or null. */
  public Element getChild(String name) {
    for (Element child : getChildren()) {
      if (child.myElement.getTagName().equals(name)) return child;
    }
    return null;
  }

  /** The text of the first child of the name, or null if there is no such child. */
  public String getChildText(String name) {
    Element child = getChild(name);
    // getTextContent also takes in the text of nested elements; JDOM's getChildText reads only the
    // child's own text.
    return child == null ? null : child.myElement.getTextContent();
  }

  public String getAttributeValue(String name) {
    return myElement.hasAttribute(name) ? myElement.getAttribute(name) : null;
  }
}
