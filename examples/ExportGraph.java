import java.nio.file.Files;
import java.nio.file.Path;

import torritro.picture.ExportToEPS;

/**
 * Exports a function graph from an XML file as EPS, to a file or to standard output.
 */
public class ExportGraph {

  /**
   * Runs the export.
   * @param args GRAPH.xml WIDTH HEIGHT [OUT.eps [STYLE.xsl]]
   * @throws Exception an Exception
   */
  public static void main(String[] args) throws Exception {
    String xml = Files.readString(Path.of(args[0]));
    String filename = args.length > 3 ? args[3] : null;
    String style = args.length > 4 ? args[4] : null;
    new ExportToEPS(xml, Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                    filename, style, null).export();
  }
}
