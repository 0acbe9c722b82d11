// Stand-in for the host IDE's class; holds only the members this project calls.
// Parses with the JDK's XML parser.
package com.intellij.openapi.util;

import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;

public final class JDOMUtil {
  /** The root element of the XML file. */
  public static Element load(Path file) throws Exception {
    return new Element(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement());
  }
}
