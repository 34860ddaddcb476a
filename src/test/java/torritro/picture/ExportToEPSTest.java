/*
 * Tests drive ExportToEPS with a two-node graph and check several things: the EPS header and
 * bounding box, output to a file or to System.out, the empty page written when input cannot be
 * read, graphs produced by an XSL style, and print scaling. exportToSysOut is the shared helper
 * for standard-output tests. It swaps System.out and System.err for byte buffers and restores them
 * in a finally block, so a failed assertion does not leave later tests printing into a buffer.
 */
package torritro.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Tests the EPS export of function graphs.
 */
public class ExportToEPSTest {

  /**
   * Edges name nodes by id, and paintNet looks nodes up by that id, so from and to must match
   * existing ids.
   */
  static final String GRAPH = "<graph><node id='a' label='Pump' x='40' y='60'/>"
    + "<node id='b' label='Valve' x='220' y='160'/><edge from='a' to='b'/></graph>";

  /** Exports a 500 x 600 picture to standard output, catching it and System.err; returns {out, err}. */
  static String[] exportToSysOut(String xml, String style) throws Exception {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(outBytes));
    System.setErr(new PrintStream(errBytes));
    try {
      ExportToEPS exporter = new ExportToEPS(xml, 500, 600, null, style, null);
      // Without a filename, export copies its in-memory bytes to System.out, so the returned
      // stream must hold exactly the captured bytes.
      assertArrayEquals(((ByteArrayOutputStream)exporter.export()).toByteArray(), outBytes.toByteArray());
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // ISO-8859-1 maps every byte to one char, so string lengths equal byte counts.
    return new String[] {outBytes.toString("ISO-8859-1"), errBytes.toString()};
  }

  @Test
  public void exportsTheGraphToAFile() throws Exception {
    File file = File.createTempFile("graph", ".eps");
    file.deleteOnExit();
    new ExportToEPS(GRAPH, 500, 600, file.getPath(), null, null).export();
    String eps = Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
    // A 500 x 600 picture falls in the same bounding-box rows as 549 x 900 in
    // boundingBoxFollowsWidthAndHeight, giving 50 250 400 750.
    assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 50 250 400 750\n"
      + "%%Creator: TorriTro with Version 1.0\n%%Title: functional coupling\n%%CreationDate: "));
    assertTrue(eps.contains("%%Page: 1 1") && eps.contains("showpage"));
    assertFalse(eps.contains("setpagedevice"));
    String empty = exportToSysOut("<graph/>", null)[0];
    // Drawing the edge, two boxes and two labels must add more than 1000 bytes over a page with no
    // nodes.
    assertTrue(eps.length() > empty.length() + 1000);
    File failed = new File(file.getPath() + ".failed.eps");
    try {
      // The overridden print fails, so export must turn the PrinterException into an IOException
      // and leave no output file behind.
      new ExportToEPS(GRAPH, 500, 600, failed.getPath(), null, null) {
        public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
          throw new PrinterException("out of paper");
        }
      }.export();
      fail("a failed print job must not pass as an export");
    } catch (IOException e) {
      assertFalse(failed.exists());
    }
  }

  @Test
  public void exportsToStandardOutputWithoutAFilename() throws Exception {
    String[] printed = exportToSysOut(GRAPH, null);
    assertTrue(printed[0].startsWith("%!PS-Adobe-3.0 EPSF-3.0\n"));
    assertEquals("", printed[1]);
  }

  @Test
  public void exportsAnEmptyPageWhenTheGraphOrItsStyleCannotBeRead() throws Exception {
    long emptyLines = exportToSysOut("<graph/>", null)[0].lines().count();
    // Each case covers one failure: null input, an unclosed tag, or a style file that does not
    // exist.
    String[][] cases = {{null, null}, {"<graph", null}, {GRAPH, "no such style.xsl"}};
    for (String[] c : cases) {
      String[] printed = exportToSysOut(c[0], c[1]);
      assertTrue(printed[0].startsWith("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 50 250 400 750\n"));
      // An unreadable graph draws nothing, so its page has as many lines as the empty graph's.
      assertEquals(emptyLines, printed[0].lines().count());
      assertEquals(1, printed[1].lines().count());
      assertTrue(printed[1].contains("could not be read"));
    }
  }

  @Test
  public void drawsTheGraphThatTheStyleMakesOfTheInput() throws Exception {
    File style = File.createTempFile("plant", ".xsl");
    style.deleteOnExit();
    Files.writeString(style.toPath(), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/plant'><graph><xsl:for-each select='unit'>"
      + "<node id='{@name}' label='{@title}' x='{@left}' y='{@top}'/></xsl:for-each>"
      + "<edge from='{pipe/@source}' to='{pipe/@target}'/></graph></xsl:template></xsl:stylesheet>");
    String plant = "<plant><unit name='a' title='Pump' left='40' top='60'/>"
      + "<unit name='b' title='Valve' left='220' top='160'/><pipe source='a' target='b'/></plant>";
    // The style turns each unit into a node and the pipe into an edge, rebuilding GRAPH, so both
    // EPS outputs must match byte for byte.
    assertEquals(exportToSysOut(GRAPH, null)[0], exportToSysOut(plant, style.getPath())[0]);
  }

  @Test
  public void boundingBoxFollowsWidthAndHeight() {
    // Each row is width, height, expected right edge and expected bottom edge; for example, width
    // 549 gives 400 but 550 gives 560, and height 900 gives 250 but 901 gives 150.
    int[][] cases = {{399, 399, 250, 500}, {400, 400, 400, 250}, {549, 900, 400, 250}, {550, 901, 560, 150}};
    for (int[] c : cases) {
      double[] bb = new ExportToEPS("<graph/>", c[0], c[1], null, null, null).getBB();
      assertArrayEquals(new double[] {50, c[3], c[2], 750}, bb, 0);
    }
  }

  @Test
  public void printsPageZeroOnlyScaledToFitAndNeverEnlarged() throws Exception {
    // The default page's imageable area is 468 x 648 at 72, 72.
    double[][] cases = {{936, 600, 0.5}, {200, 1296, 0.5}, {100, 100, 1}};
    // Scale is traced as the least of 468 / width, 648 / height and 1: 468 / 936 = 0.5, 648 / 1296
    // = 0.5, and 100 x 100 stays at 1.
    for (double[] c : cases) {
      ExportToEPS exporter = new ExportToEPS(GRAPH, (int)c[0], (int)c[1], null, null, null);
      // A fresh image's graphics starts with the identity transform, so the checked transform is
      // only what print applied.
      Graphics2D g2d = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
      assertEquals(Printable.PAGE_EXISTS, exporter.print(g2d, new PageFormat(), 0));
      assertEquals(c[2], g2d.getTransform().getScaleX(), 1e-9);
      assertEquals(c[2], g2d.getTransform().getScaleY(), 1e-9);
      // Translation equals the imageable area's left offset, 72.
      assertEquals(72, g2d.getTransform().getTranslateX(), 1e-9);
      // Only page 0 exists.
      assertEquals(Printable.NO_SUCH_PAGE, exporter.print(g2d, new PageFormat(), 1));
    }
  }
}
