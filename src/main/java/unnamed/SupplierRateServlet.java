/*
 * Reports the stock value supplied by one supplier over a date range, as a two-column table of
 * date and amount. Without a Grouping parameter, one query sums Qty * UnitCostprice * ToGCRate per
 * purchase day; with Grouping, DateUtils splits the range into periods, and one summing query runs
 * per period. Rows with a zero amount are left out. Other modes build the search form and a
 * drawchart script that turns the table into an area chart.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>SupplierRateServlet</code> class shows the value of stock supplied
 * by a supplier over a date range, either per day or aggregated by period,
 * as a table and an area chart.
 *
 * @see ApplicationHelper
 */

@WebServlet(name = "Supp_Rate", urlPatterns = {"/Supp_Rate", "/Supp_Rate.jsp"})
public class SupplierRateServlet extends ApplicationServlet {
     @Override
    public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection db, UserSession session )
    { 
        ApplicationHelper.checkAccess(request, response ,session ,db);
        // The module privilege check runs after the general access check and before any request
        // parameters are read.
        ApplicationHelper.checkModulePrivilege(request,session,db,"111", true);
        String pagename = ApplicationHelper.getScriptName(request);
        String pagetitle = "";
        StringBuilder bhtml = new StringBuilder();
        int rpmode =ApplicationHelper. getIntParam( request, "rpMode");
       switch(rpmode)
        {
            case 1:
            case 2:
            case 3:
            {
                String supplierid=ApplicationHelper.getParam(request,"SupplierID");
                String startdate=ApplicationHelper.getStartDate(request, session);
                String stopdate=ApplicationHelper.getStopDate(request, session);
                // A missing start or stop date falls back to the SQL function UTC_DATE(), which is
                // kept unquoted later, whereas literal dates are escaped and quoted.
                if(ApplicationHelper.isBlank(startdate)) startdate="UTC_DATE()";
                if(ApplicationHelper.isBlank(stopdate)) stopdate="UTC_DATE()";
                // The table is the chart's data source: drawchart reads the first table in the
                // data target, with the date in the first column and the amount in the second.
                ApplicationHelper.appendHtml(bhtml, "<table class=\"table table-condensed table-striped table-hover\" id=\""+pagename+"charttable\">"
                                            + "<thead>"
                                            
                                            + "<tr>"    
                                            + "    <th>" + ApplicationHelper.translate(session, "Date") + "</th>"
                                            + "    <th>" + ApplicationHelper.translate(session, "Stock Value Supplied") + "</th>"
                                            + "</tr>"
                                            + "</thead>"
                                            + "<tbody>");
                // With no Grouping, results come from one query with one row per purchase day;
                // with Grouping, they come from one query per period.
                if (ApplicationHelper.isBlank( ApplicationHelper.getParam(request, "Grouping")))
                {
                    String stardater=startdate;
                    String stopdater=stopdate;
                    if(ApplicationHelper.isSameText(startdate,"UTC_DATE()"))
                        stardater=startdate;
                    else
                        stardater="'"+escapeSql(startdate)+"'";
                    if(ApplicationHelper.isSameText(stopdate, "UTC_DATE()"))
                        stopdater=stopdate;
                    else
                        stopdater="'"+escapeSql(stopdate)+"'";
                    // Both date bounds are inclusive and compare only the date part of
                    // DatePurchased.
                    String SuppWHERECLAUSE=" and `SupplierID`='"+escapeSql(supplierid)+"' and Date(`DatePurchased`)>="+stardater+" " +
                                            " and Date(`DatePurchased`)<="+stopdater+"";
                    // Only intake lines not marked as returned are counted, joined to their batch
                    // through BatchID = ID_, and amounts are converted with ToGCRate before
                    // summing.
                    String sql1="\t\t\t "+
                            "select "+
                            " Date( `DatePurchased` ) AS `Date` , ifnull(sum( `Qty` * `UnitCostprice`*`ToGCRate` ),0) AS `Amount` "+
                            "FROM `stockintakes`,`stockintakes_b` where `stockintakes_b`.`Isreturned`=0 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "+
                            SuppWHERECLAUSE +""+
                            " GROUP BY Date( `DatePurchased` )"+
                            " ORDER BY `DatePurchased` ASC\t ";
                    QueryResult rs1 = db.query(sql1);
                    while(rs1.next())
                    { 
                        // Days whose total is zero are not written, so the table and the chart
                        // skip them.
                        if(rs1.getDouble("Amount")==0) continue;
                        ApplicationHelper.appendHtml(bhtml,"<tr><td>"+rs1.getString("Date")+"</td>"
                                                            + "<td>"+ ApplicationHelper.formatDecimal(rs1.getDouble("Amount"),2)+"</td></tr>");
                    }
                    rs1.close(); 
                }
                else
                {
                    String sql="";                     
                    int numofbars=0;
                    String grouping=ApplicationHelper.getParam(request, "Grouping");
                    // DateUtils returns parallel arrays, and period i covers sdates[i] through
                    // edates[i]; it is closed once the arrays have been read.
                    DateUtils dutil=new  DateUtils(startdate,stopdate,grouping,db);
                    String[] sdates=dutil.getStartDates();
                    String[] edates=dutil.getEndDates();
                    String[] labels=dutil.getLabels(); dutil.close();                        
                    QueryResult rs = null;
                    String selectsql=null;                                         
                    String SuppWHERECLAUSE="";
                    numofbars = ApplicationHelper.arrayLength(sdates);
                    for(int i=0; i<numofbars; i++)
                    {
                        SuppWHERECLAUSE=" and `SupplierID`='"+escapeSql(supplierid)+"' and Date(`DatePurchased`)>='"+escapeSql(sdates[i])+"'" +
                                        " and Date(`DatePurchased`)<='" + escapeSql(edates[i])+ "'";
                                                                                                                        
                        selectsql=" select ifnull(sum( `Qty` * `UnitCostprice`*`ToGCRate` ),0) AS `Amount` "+
                                    "FROM `stockintakes`,`stockintakes_b` "+
                                    "where `stockintakes_b`.`Isreturned`=0 and "+                                   
                                    " `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "+SuppWHERECLAUSE;
                        rs = db.query(selectsql);
                        // A SUM without GROUP BY yields exactly one row, and ifnull turns an empty
                        // period into 0, so next() is called without checking its result.
                        rs.next();
                        // The per-period result is closed on both the skip path and the write
                        // path.
                        if(rs.getDouble("Amount")==0) { rs.close(); continue; }
                        // Each grouped row is labelled with its period's start date.
                        ApplicationHelper.appendHtml(bhtml,"<tr><td>"+sdates[i]+"</td>" +
                                                            "<td>"+ ApplicationHelper.formatDecimal(rs.getDouble("Amount"),2)+"</td></tr>");
                        rs.close();                              
                    }
                } 
                ApplicationHelper.appendHtml(bhtml, "</tbody></table>");
                break; 
            }
            case 4:
            case 5:
            {
                break; 
            }
            default:
            { 
                // The search box is given the drawchart function defined below as its callback.
                ApplicationHelper.writeSearchBox(bhtml, session,  pagename,new String[] {"callback","pU.ps."+pagename+".drawchart"} );                    
                // The supplier picker is pre-filled with any SupplierID already present in the
                // request.
                ApplicationHelper.appendPopupPicker(bhtml, session, "supplierpicker","SupplierID",(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"SupplierID"))?ApplicationHelper.getParamValue(request,"SupplierID"):""), ApplicationHelper.translate(session, session.getIdLabel()) + "-ID", new String[0]);
                ApplicationHelper.addEmptyDateRange( bhtml, session);
                ApplicationHelper.appendFormGroupWithHtml(bhtml,  session,  ApplicationHelper.translate(session, "Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+pagename+"Grouping\">"
                                                                                                                        +ApplicationHelper.buildPeriodOptions(session)+""
                                                                                                                        + "</select>");
                ApplicationHelper.writeFetchDataChart(bhtml, session, pagename);  
                // The chart width is 96% of the enclosing .mdicell-body, or of .content when
                // pU.isbhtml is set, with a minimum of 700; the height is fixed at 500. The Y-axis
                // label takes its currency from the SupplierCurrency field.
                ApplicationHelper.appendHtml(bhtml, "                  <script> "
                                         +  "\t\t\t\t   pU.ps."+pagename+".drawchart=function()\n"
                                         +  "\t{\t\t\t\n"
                                         +  "\t//alert('Draw chart caled');\n"
                                         +  "var par=$('#"+pagename+"charttarget');\n"
                                         +  "var ctable=$('#"+pagename+"datatarget');\n"
                                         +  "ctable.prepend('                      <h3 class=\"name underline\">"+ ApplicationHelper.translate(session, "Chart Table")+"</h3>  ');\n"
                                         +  "var ccc='.mdicell-body';"
                                         +  "if(pU.isbhtml) ccc='.content';"
                                         +  "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                                         +  " if(w<700) w=700;"
                                         +  "var h=500;"
                                         +  "  drawAreaChart(\n"
                                         +  "\t\t\t\t$('table',$('#"+pagename+"datatarget')).eq(0)\n"
                                         +  "\t\t\t\t,par.attr('id')\n"
                                         +  "\t\t\t\t,w\n"
                                         +  "\t\t\t\t,h\n"
                                         +  "\t\t\t\t,'Amount ('+$$$('"+ pagename +"SupplierCurrency')+')'\n"
                                         +  "\t\t\t\t,'Date'\n"
                                         +  "\t\t\t\t,'Supply Rate Analysis  '\n"
                                         +  "\t\t\t\t);\n"
                                         +  "\t\t}\n"
                                         +  "</script>  \n"
                          );
                break; 
            }                   
            
        }
        // The title is set after the switch, so every mode gets the same translated title built
        // from the session's ID label.
        pagetitle=ApplicationHelper.translate(session, session.getIdLabel() + "'s Supply Rate Analysis");  
    ApplicationHelper.renderPage(request, response, db, session, pagetitle, bhtml, rpmode );
    }
   
  @Override
    public String getServletInfo() {
        return "Supp_Rate";
    }

    // Doubles backslashes and single quotes, so O'Brien\ becomes O''Brien\\; a null input returns
    // null.
    private static String escapeSql(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
