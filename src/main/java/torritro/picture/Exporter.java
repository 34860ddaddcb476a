package torritro.picture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the exporters of function graphs: keeps the picture's settings and the panel that draws
 * the graph.
 */
public abstract class Exporter {

  protected int width, height;
  protected String filename;
  // Set by an exporter that kept its data in memory, so that export() writes it to System.out.
  protected boolean toSysOut = false;
  protected GraphPanel panel;

  /**
   * Keeps the size and file of the export and reads the graph.
   * @param xmlInput the XML input for the function graph
   * @param width the width of the picture
   * @param height the height of the picture
   * @param filename the filename of the picture, or null for standard output
   * @param style path and name of the associated XSL-Style
   * @param interactionType type of user interaction, not used by the export
   */
  public Exporter(String xmlInput, int width, int height,
                  String filename, String style, String interactionType) {
    this.width = width;
    this.height = height;
    this.filename = filename;
    panel = new GraphPanel(xmlInput, style);
  }

  /**
   * Writes the picture.
   * @return OutputStream containing the picture's data.
   * @throws IOException an Exception
   */
  protected abstract OutputStream doExport() throws IOException;

  /**
   * Exports the picture, to System.out when it has no filename.
   * @return OutputStream containing the picture's data.
   * @throws IOException an Exception
   */
  public OutputStream export() throws IOException {
    OutputStream stream = doExport();
    if (toSysOut) {
      ((ByteArrayOutputStream)stream).writeTo(System.out);
      System.out.flush();
    }
    return stream;
  }
}
