/*
 * Builds a grid of used stock quantity, with date buckets as rows and chosen products as columns.
 * With no data mode, it writes a form with a product picker, location, dates and grouping, plus a
 * script that defines the drawchart callback named in the form header; the callback turns the
 * first table in the data target into a line chart. In modes 1 to 3, a comma-separated ProductID
 * list is checked, DateUtils splits the date range into buckets by Grouping, the product names
 * fill the header row, and one sum query per bucket and product fills each cell. The grid is
 * emitted as one table.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockUsageCompare", urlPatterns = {"/StockUsageCompare","/StockUsageCompare.jsp"})
public class StockUsageCompareServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest req,HttpServletResponse resp,DbConnection conn,UserSession user) {
        ApplicationHelper.checkAccess(req,resp,user,conn);
    // This page checks module privilege "249" with requireModulePrivilege, not
    // checkModulePrivilege.
    ApplicationHelper.requireModulePrivilege(req, user, conn, "249",true);

        String fname =ApplicationHelper.getScriptName( req);
        String formHtml = "";
        StringBuilder resp2 = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParam(req, "rpMode");

        switch (rpMode) {
        case 1:
        case 2:
        case 3:

            String prds=ApplicationHelper.getRawParam(req, "ProductID");
            String ID=null;
            String sd=null ;
            String ed=null ;
            String status=null;
            String Grouping;

            // The default location is replaced when the request gives LocationID.
            String LocationId=ApplicationHelper.getDefaultLocationId(req, user, conn);

            QueryResult tbq;
            
            DateUtils du;

            sd=(ApplicationHelper.getStartDate(req, user)) ;               
            ed= (ApplicationHelper.getStopDate(req, user));

            // A blank start or stop date falls back to today, so an empty date range covers the
            // current day only.
            if(ApplicationHelper.isBlank(sd)) sd=ApplicationHelper.getTodayDate();
            if(ApplicationHelper.isBlank(ed))   ed=ApplicationHelper.getTodayDate();

            if(ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req,"Currency" )))
            	ApplicationHelper.applyCurrency(req,"Currency");

     
            if(ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req,"LocationID" )))
                LocationId= ApplicationHelper.getParam( req,"LocationID" );

            // the ids go into the SQL text as they are, so only a list of numbers is let through
            if(ApplicationHelper.hasValue(prds) && prds.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*"))
            {
                String sd2=sd;
                String ed2=ed;

                Grouping=(ApplicationHelper.getRawParam( req,"Grouping" ));
                // A blank Grouping is passed to DateUtils as "0".
                if(ApplicationHelper.isBlank(Grouping))
                  Grouping="0";

                // The labels, start dates and stop dates are read as parallel arrays before du is
                // closed. Index dr in each array refers to the same bucket.
                du=new DateUtils(sd2,ed2,Grouping,conn);
                String[] dls=du.getDateLabels();

                String[] sb = du.getStartDates();
                String[] eb = du.getStopDates();

                du.close();

                int cols=1;
                int rows=1;

                // cols counts only IDs that exist, and each product once. For example, "3,3,99"
                // with no product 99 gives one column.
                tbq=conn.query( " select count(`ID`) as `Data` from `products` where `ID` in ("+prds+")");
                tbq.next();
                cols=tbq.getInt("Data");

                rows=ApplicationHelper.countOf(dls);

                tbq.close();

                // Row 0 holds the "Dates" heading and the product names, and column 0 holds the
                // bucket labels, so the grid has one extra row and one extra column.
                String[][] data=new String[rows+1][cols+1];
                String[]  prodIds=new String[cols];

                data[0][0]="Dates";

                // This uses the same IN list as the count above, so at most cols rows come back.
                // The column order is the order the database returns them in.
                tbq=conn.query(" select `ID`, `Name` from `products` where `ID` in ("+prds+")" );
                int cindx=-1;
                while (tbq.next() ) {
                    cindx++;
                    prodIds[cindx] =tbq.getString("ID");
                    data[0][cindx +1]= tbq.getString("Name");
                }
                tbq.close();



                // One query runs per cell. For example, 12 buckets and 3 products run 36 sum
                // queries.
                for (int dr = 0 ; dr < rows; dr++)
                {

                     data[dr+1][0]= dls[dr];

                    for (int mi = 0 ; mi < cols; mi++)
                    {
                        String pd= prodIds[mi];

                        // A fresh map is built for each cell, so no product or date range carries
                        // over from the previous cell.
                        Map<String,String> cl=new HashMap<String,String>();
                        if(ApplicationHelper.hasValue(LocationId)) cl.put("LocationID",LocationId);
                        if(ApplicationHelper.hasValue(user.locationIds)) cl.put("LocationIDs",user.locationIds );

                        cl.put("ProductID",pd);
                        cl.put("startDate",sb[dr]);
                        cl.put("stopDate",eb[dr]);

                        cl.put("DateObject","DateTime");

                        // ifnull makes an empty bucket give 0 rather than null.
                        status="select ifnull(sum( `Qty` ),0) AS `Qty`  "+ (SqlBuilder.stockUsageSumQuery(cl));

                        tbq=conn.query(status);

                        tbq.next();

                        // The sum is read as an integer and stored as text; multiplying by 1
                        // leaves it unchanged.
                        data[dr+1][1+mi]= (1* (tbq.getInt( "Qty")))+"";

                        tbq.close();
                    }
                }

                // The table goes out only when the ProductID list passed the check; otherwise the
                // body stays empty.
                ApplicationHelper.appendTable(resp2,ApplicationHelper.buildTable(data));

            }

        break;
        case 4:
        case 5:
        break;
        default:
        // The callback name matches the function defined in the script below. The form relies on
        // that script to draw the chart after the data loads.
        ApplicationHelper.writeFormHeader(resp2,user,fname  ,new String[]{"callback",("pU.ps."+fname+".drawchart")});
        ApplicationHelper.appendPickerInput(resp2, user, "productpicker"   ,"ProductID","",ApplicationHelper.translate(user,user.getProductLabel()),false   );
        ApplicationHelper.appendDefaultLocationSelect( resp2,user  );

        
        ApplicationHelper.writeDateFilter( resp2,user,fname);
        ApplicationHelper.addEmptyDateRange(resp2,user);

        
        ApplicationHelper.appendFormGroupWithHtml(resp2,user,ApplicationHelper.translate(user, "Aggregate By" ),
                        "<select class=\"form-control\" name=\"Grouping\" id=\""+fname+"Grouping\">"+ ApplicationHelper.buildGroupingOptions(user)+"</select>");

        ApplicationHelper.writeFetchDataChart(resp2, user, fname  );

        // The script sizes the chart to 96% of the enclosing container, with a minimum of 700
        // pixels wide and 500 pixels high. It adds " Used " to the Y title when the currency field
        // is not empty.
        ApplicationHelper.appendHtml(resp2,new StringBuilder()
                    .append("                  <script> \t\t\t\t   pU.ps.").append(fname).append(".drawchart=function()\n")
                    .append("\t{\t\t\t\n")
                    .append("\t//alert('Draw chart caled');\n")
                    .append("\t//return;\n")
                    .append("\tvar titleY='Qty';\n").append("\tif($$$('").append(fname).append("CurrencyID')!=\"\") titleY+=' Used ';\n")

                    .append("var par=$('#").append(fname).append("charttarget');\n")
                    .append("var ctable=$('#").append(fname).append("datatarget');\n")
                    .append("ctable.prepend('<h3 class=\"name underline\">").append(ApplicationHelper.translate(user, "Chart Table" )).append("</h3>  ');\n")

                    .append("var ccc='.mdicell-body';").append("if(pU.isbhtml) ccc='.content';")
                    .append("var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;").append(" if(w<700) w=700;")
            .append("var h=500;")     
                    .append("  drawLineChart(\n")
                    .append("\t\t\t\t$('table',$('#").append(fname).append("datatarget')).eq(0)\n")
                    .append("\t\t\t\t,par.attr('id')\n")
                    .append("\t\t\t\t,w\n").append("\t\t\t\t,h\n")
                    .append("\t\t\t\n")
                    .append("\t\t\t\t,titleY\n")
                    .append("\t\t\t\t,'Date'\n")
                    .append("\t\t\t\t,'").append(ApplicationHelper.translate(user, "Stock" )).append(" Usage Comparison'\n")
                    
                    .append("\t\t\t\t\n")
                    .append("\t\t\t\t);\n")
                    .append("\t\t}\n")
                    .append("</script>  \n")
                    .toString()

        );
        break;
        }
            
        ApplicationHelper.renderPage(req,resp,conn,user, ApplicationHelper.translate(user,"Stock")+ApplicationHelper. translate(user, "Usage Comparison"),
           resp2,rpMode);
    }
    
    @Override
    public String getServletInfo() {
        return "StockUsageCompare";
    }
 
}
