package torritro.picture;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Draws a function graph read from XML: each edge a line between its two nodes, each node a box
 * with its label inside, centred on the node's x and y.
 */
public class GraphPanel {

  private static final int PADDING = 4;
  private Document graph;

  /**
   * Reads the graph, as transformed by its style when it has one; when it can't be read, one line
   * on System.err says so.
   * @param xmlInput the XML input for the function graph
   * @param style path and name of the associated XSL-Style, or null
   */
  public GraphPanel(String xmlInput, String style) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A stylesheet is read as XML in the XSL namespace.
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Its fatalError throws, and nothing is printed but the line below.
      builder.setErrorHandler(new DefaultHandler());
      Document document = builder.parse(new InputSource(new StringReader(xmlInput)));
      if (style != null) {
        DOMResult result = new DOMResult();
        TransformerFactory.newInstance().newTransformer(new DOMSource(builder.parse(new File(style))))
          .transform(new DOMSource(document), result);
        document = (Document)result.getNode();
      }
      graph = document;
    } catch (Exception e) {
      System.err.println("The graph could not be read: " + e);
    }
  }

  /**
   * Returns the graph.
   * @return the graph's XML document, or null when it could not be read
   */
  public Document getGraph() {
    return graph;
  }

  /**
   * Draws the graph.
   * @param g2d the graphics to draw on
   */
  public void paintNet(Graphics2D g2d) {
    Map<String, Element> nodes = new HashMap<>();
    NodeList list = graph.getElementsByTagName("node");
    for (int i = 0; i < list.getLength(); i++) {
      Element node = (Element)list.item(i);
      nodes.put(node.getAttribute("id"), node);
    }
    g2d.setColor(Color.black);
    list = graph.getElementsByTagName("edge");
    for (int i = 0; i < list.getLength(); i++) {
      Element from = nodes.get(((Element)list.item(i)).getAttribute("from"));
      Element to = nodes.get(((Element)list.item(i)).getAttribute("to"));
      g2d.drawLine(coordinate(from, "x"), coordinate(from, "y"), coordinate(to, "x"), coordinate(to, "y"));
    }
    FontMetrics metrics = g2d.getFontMetrics();
    for (Element node : nodes.values()) {
      String label = node.getAttribute("label");
      int boxWidth = metrics.stringWidth(label) + 2 * PADDING;
      int boxHeight = metrics.getHeight() + 2 * PADDING;
      int left = coordinate(node, "x") - boxWidth / 2;
      int top = coordinate(node, "y") - boxHeight / 2;
      // The box is filled so that the edges end at its border.
      g2d.setColor(Color.white);
      g2d.fillRect(left, top, boxWidth, boxHeight);
      g2d.setColor(Color.black);
      g2d.drawRect(left, top, boxWidth, boxHeight);
      g2d.drawString(label, left + PADDING, top + PADDING + metrics.getAscent());
    }
  }

  /**
   * Reads one coordinate of a node.
   * @param node the node
   * @param name x or y
   * @return the coordinate in the picture
   */
  private static int coordinate(Element node, String name) {
    return Integer.parseInt(node.getAttribute(name));
  }
}
