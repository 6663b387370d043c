package unnamed;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import lombok.SneakyThrows;

/**
* Writes out the sheets of a workbook as CSV to a stream,
* in UTF8 or UnicodeBig encoding.
*/
public class WorkbookCsvExporter {
    /**
    * Writes out the first sheets of the workbook as CSV
    * @param w Workbook to convert to CSV
    * @param os Stream the CSV is written to
    * @param encoding "UnicodeBig", otherwise UTF8 is used
    * @param suppressHidden Do not write out data on hidden sheets
    * and hidden cells if true
    * @param numOfsheets Maximum number of sheets to write
    */
    @SneakyThrows
    public WorkbookCsvExporter(Workbook w, OutputStream os, String encoding, boolean suppressHidden, int numOfsheets)
           {
    	
            // Anything but exactly "UnicodeBig", null included, becomes UTF8. The comparison is
            // case-sensitive.
            if((encoding == null) || 
        	   !encoding.equals("UnicodeBig"))
             { 
                encoding = "UTF8";
              }
             // All the work happens in the constructor, and the stream is closed when it returns.
             try {
            			            	
                Workbook workbook = w;		
                OutputStreamWriter osWriter = new OutputStreamWriter(os,
                                                         encoding);
                 BufferedWriter bw = new BufferedWriter(osWriter);
                 try {

                // Limited by both the sheet count and numOfsheets. Zero or less writes nothing,
                // but the stream is still flushed and closed.
                for(int i = 0; i < workbook.getNumberOfSheets() && i < numOfsheets; i++)
                 {
                    Sheet sheet = workbook.getSheet(i);

                    // Do not write out hidden sheets if their data
                    // is suppressed.
                    if(suppressHidden && sheet.getSettings().isHidden())
                     {
                        // A skipped sheet writes no lines at all.
                        continue;
                      }                

                    String contents = null;

                    // Find the widest row, that is the one we will 
                    // use

                    int rowWithMostColumns = 0;
                    for(int k = 0; k < sheet.getRows(); k++)
                     {
                        // Example: rows of 3, 5 and 2 cells make every output row 5 fields wide.
                        int cols = sheet.getRow(k).length;
                        if(cols > rowWithMostColumns)
                         {
                            rowWithMostColumns = cols;
                          }
                      }

                    for (int j = 0; j < sheet.getRows(); j++)
                     {
                        Cell[] cells = sheet.getRow(j);
                        // An empty row is written as a bare line break.
                        if(cells.length > 0)
                         { 
                            // Assume when reconstituting the file that the out 
                            // file has the same number of columns as the widest
                            // row in the input file
                            if((suppressHidden && !cells[0].isHidden()) || !suppressHidden)
                             {
                                // A hidden cell leaves an empty field but keeps its comma, so the
                                // columns stay aligned.
                                bw.write(csvField(cells[0].getContents()));
                              }
                            boolean first = true;
                            int k = 1;
                            for (k = 1; k < cells.length; k++)
                             {
                                // A field holding a comma, quote or line break is quoted, inner quotes doubled.
                                bw.write(',');
                                if((suppressHidden && !cells[k].isHidden()) || !suppressHidden)
                                 {
                                    bw.write(csvField(cells[k].getContents()));
                                  }
                              }

                             // Pad rows with too few cells with commas
                             // so that the out file always has the same number of 
                             // columns in every row.

                             if(k < rowWithMostColumns)
                              {
                                 // Example: with a widest row of 5 and a row of 3 cells, k is 3
                                 // here, and two commas are added.
                                 while(k < rowWithMostColumns)
                                  {
	                                 bw.write(',');
	                                 k++;
                                   }
                               }	 
                          } // if(cells.length > 0)

                        bw.newLine();
                       }
                   }           
                

                bw.flush();
                 } finally {
                // Closing the writer also closes the stream that was passed in.
                bw.close();
                 }
             } 
             catch (UnsupportedEncodingException e)
             {
               // Only reported on standard error. The constructor then returns normally.
               System.err.println(e.toString());
             }
     }

    // RFC 4180: a field with a comma, quote or line break goes in double quotes, inner quotes doubled
    private static String csvField(String s) {
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

   }
