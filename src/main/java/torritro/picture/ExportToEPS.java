package torritro.picture;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

/**
	 * Exporting function graphs as EPS Graphics
	 */
	public  class ExportToEPS extends Exporter implements Printable {
	
	  private double transX, transY;
	  private double scale = 1;
	
	 /**
		 * Exporting function graphs as EPS Files 
	  * @param xmlInput the XML input for the function graph
	  * @param width	the width of the picture
	  * @param height the height of the picture
	  * @param filename the filename of the picture
	  * @param style		stylePath  path and name of the associated XSL-Style
	  * @param interactionType	type of user interaction
	  */
	
	 
	  public ExportToEPS(String xmlInput, int width, int height, 
									   String filename, String style, String interactionType){
	  	super(xmlInput,width,height,filename,style,interactionType);
	  }
  
  /**
   * Calling the exportEPS-Methode.
   * @return OutputStream containing EPS-Data.
   * @throws IOException an Exception
   */
  protected OutputStream doExport()throws IOException {
  	return exportEPS();
  }
	
	  /**
	   * Drawing the graph on a PrintStream.
	   * @param graphics and other things for drawing.
	   * @param pageFormat is some information for drawing.
	   * @param pageIndex is some information for drawing.
	   * @return  PAGE_EXISTS for the first page, otherwise NO_SUCH_PAGE.
	   * @throws PrinterException an Exception
	   */
	  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	    throws PrinterException {
	  	
	    transX = pageFormat.getImageableX();
	    transY = pageFormat.getImageableY();
	    // Scale factors that fit the picture into the imageable area, e.g. 468 / 936 = 0.5 across
	    // and 648 / 600 = 1.08 down.
	    double xScale = pageFormat.getImageableWidth()/width;
	    double yScale = pageFormat.getImageableHeight()/height;
	
	
	    // Only page 0 is drawn, so the print job always yields exactly one page.
	    if (pageIndex==0) { 
	      Graphics2D g2d = (Graphics2D)graphics;
	      // The smaller factor wins so both sides fit, and it is capped at 1 so small graphs are
	      // never enlarged; the example above gives 0.5.
	      this.scale = xScale; 
	      if (yScale<xScale)	this.scale = yScale;
	      if (scale>1) this.scale = 1;

	      g2d.translate(transX,transY);
	      g2d.scale(this.scale,this.scale);
	      if (panel.getGraph()!=null) panel.paintNet(g2d);
	      return(PAGE_EXISTS);
	    } else {
	      return(NO_SUCH_PAGE);
	    }	
	
	  }
	  
	  /**
	   * Returns the bounding rectangle of the exported EPS picture on the paper
	   * @return a double array with the bounding rectangle oriented on the paper size
	   */
     public double[] getBB(){
      // Fixed box in PostScript points that depends only on the picture size, not on what paintNet
      // drew.
      double minX = 50;
      double minY = 250;
      // Short pictures raise the lower edge to 500 and tall ones (above 900) lower it to 150;
      // otherwise it stays at 250.
      if (height<400) minY=minY+minY;
      else if (height>900) minY=minY-100;
      double maxX = 560;
      // Narrow pictures pull the right edge in to 250, medium ones (400 to 549) to 400.
      if (width<400) maxX = 250;
      else if (width<550) maxX = 400;
      double maxY = 750;
      return new double[] {minX,minY,maxX,maxY};
     }
	 
	
	
	  /**
	 * create a OutputStream containing the PostScript data in EPS format.
	 * @return OutputStream, including the EPS data
	 * @throws IOException an Exception
	 */
    public OutputStream exportEPS() throws IOException{
      BufferedReader inbr=null;
      BufferedWriter outbr=null;   
      OutputStream stream=null;
      String tempData="";
      // If no PostScript stream service exists, this is empty, and the output then gets no header
      // and no content; a failed print job throws before any output is opened.
      tempData = exportPS();
      	if (filename!=null){
      		stream = new FileOutputStream(filename);
      	} else {
      		// Without a filename the EPS data stays in memory, and toSysOut marks that case.
      		stream = new ByteArrayOutputStream();
      		toSysOut = true;
      	}
      try {
      	inbr = new BufferedReader(new StringReader(tempData));
      	outbr = new BufferedWriter(new OutputStreamWriter(stream, "ISO-8859-1"));
          
      	double[] bb = getBB();
      	 
         Calendar rightNow = Calendar.getInstance();
         String firstLine = "%!PS-Adobe-3.0 EPSF-3.0";
         String secondLine = "%%BoundingBox: "
                        +((int)bb[0]) +" "+((int)bb[1])+" "+((int)bb[2])+" "+((int)bb[3]);
         String thirdLine = "%%Creator: TorriTro with Version 1.0"; 
         String fourthLine = "%%Title: functional coupling"; 
         // Day/month/year; Calendar.MONTH counts from 0, hence the +1.
         String fifthLine = "%%CreationDate: "+rightNow.get(Calendar.DATE)+"/"+ ( rightNow.get(Calendar.MONTH)+1) +"/"+ rightNow.get(Calendar.YEAR);
         String setpagedevice = "setpagedevice";
         String str="";
         boolean isFirstLine = true;
         while ((str=inbr.readLine())!=null) {
         	// the original PostScript header line is replaced by the EPS header
         	if (isFirstLine){
         		outbr.write(firstLine,0,firstLine.length());
         		outbr.newLine();
         		outbr.write(secondLine,0,secondLine.length());
         		outbr.newLine();
         		outbr.write(thirdLine,0,thirdLine.length());
         		outbr.newLine();
         		outbr.write(fourthLine,0,fourthLine.length());
         		outbr.newLine();
         		outbr.write(fifthLine,0,fifthLine.length());
         		outbr.newLine();
         		isFirstLine=false;
         	} else {
         		// setpagedevice is stripped because an EPS file must not change the page device of
         		// the document that embeds it.
         		if (str.indexOf(setpagedevice)!=-1){
           			  str = str.replaceAll(setpagedevice,"");
         		}
         		outbr.write(str,0,str.length());
         		outbr.newLine();
         	}
         }
      } finally {
      	if (inbr!=null) inbr.close();
      	// Closing the writer also closes the returned stream; a ByteArrayOutputStream still keeps
      	// its bytes after close.
      	if (outbr!=null) outbr.close();
      }   
      return stream;
    }
    
    /**
     * exports function graphs as PostScript
     * @return string with postscript code
     * @throws IOException if the print job fails
     */
     private String exportPS() throws IOException {
      DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
      // The factory must turn a Printable into a PostScript byte stream.
      String psMimeType = DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType();
      String tempData="";
      StreamPrintServiceFactory[] factories =
            StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                                                 flavor, psMimeType);
      if (factories.length == 0) {
         System.out.println("No Factory");
      } else {
        ByteArrayOutputStream bos = null;
        try {
          bos = new ByteArrayOutputStream();
          StreamPrintService sps =
            factories[0].getPrintService(bos);
          DocPrintJob job = sps.createPrintJob();
          PrintRequestAttributeSet aset =
            new HashPrintRequestAttributeSet();
          aset.add(OrientationRequested.PORTRAIT);
          Doc doc = new SimpleDoc(this, flavor, null);
          // The watcher is registered before print() so that no job event can be missed.
          PrintJobWatcher pjDone = new PrintJobWatcher(job);
          job.print(doc, aset);
          pjDone.waitForDone();
          // ISO-8859-1 maps every byte to exactly one char, so the PostScript bytes survive the
          // trip through a String.
          tempData = bos.toString("ISO-8859-1");
        }
        catch (PrintException pe) {
          throw new IOException("Cannot print file", pe);
        } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} finally {
          try {
            if (bos != null) {
              bos.close();
            }
          } catch (IOException ioEx) {
            System.out.println("Cannot print file");
          }
        }
      }
      return tempData;
     }  
	
    /**
     * Helper class to wait for print job completion.
     */
    class PrintJobWatcher {
      /**
       * Set once by any terminal job event; guarded by this watcher's monitor.
       */
      boolean done = false;
    
      PrintJobWatcher(DocPrintJob job) {
        job.addPrintJobListener(new PrintJobAdapter() {
          public final void printJobCanceled(PrintJobEvent pje) {
            allDone();
          }
          public final void printJobCompleted(PrintJobEvent pje) {
            allDone();
          }
          public final void printJobFailed(PrintJobEvent pje) {
            allDone();
          }
          public final void printJobNoMoreEvents(PrintJobEvent pje) {
            allDone();
          }
          void allDone() {
              synchronized (PrintJobWatcher.this) {
                done = true;
                PrintJobWatcher.this.notifyAll();
              }
            }
        });
      }
      public final synchronized void waitForDone() {
        try {
          // Loops because wait() can wake up before done is set.
          while (!done) {
            wait();
          }
        }
        catch (InterruptedException e) {
          // On interrupt this returns while the job may still be running.
          System.out.println("Print Job cancled");
        }
      }
   } 

}
