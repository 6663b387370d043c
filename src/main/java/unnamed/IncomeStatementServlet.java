/*
 * Serves an income-statement report page that shows either a filter form or a table of per-period
 * profit figures, chosen by the rpMode request parameter. For modes 1 to 3 it asks DateUtils for
 * period labels and start/end bounds, then runs one set of summing queries per period into
 * parallel arrays indexed by period. It writes the table from those arrays, optionally adding
 * per-category sales, expense and petty-cash rows queried on demand. Every mode builds its HTML
 * into one StringBuilder, which ApplicationHelper.renderPage wraps and sends at the end.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this one servlet, so either URL reaches renderPage.
 */
@WebServlet
(name = "Reports_IncomeStatement",
urlPatterns = {"/Reports_IncomeStatement","/Reports_IncomeStatement.jsp"})


public class IncomeStatementServlet extends ApplicationServlet {

    // Checks access, then fills bld according to rpMode and hands it to
    // ApplicationHelper.renderPage; modes 4 and 5 add nothing, so the page renders with an empty
    // body.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // These checks run before any parameter is read or any query is built; the final true
        // argument is passed through to the helper as it stands.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "86", true);

        String scriptName= ApplicationHelper.getScriptName(request);
        StringBuilder bld=new StringBuilder();

        // Modes 1, 2 and 3 share one report branch; any value other than 1 to 5 falls to the
        // default branch, which shows the filter form.
        int rpMode= ApplicationHelper.getIntParameter(request, "rpMode");
        int j;
        switch(rpMode){
            case 1:
            case 2:
            case 3:
            {
                String datefrom= ApplicationHelper.getStartDate(request, session);
                String dateto= ApplicationHelper.getStopDate(request, session);
                String todaydate= ApplicationHelper.getTodayDate();
                // Each bound is replaced by today's date whenever DateUtils.isAfter(today, bound)
                // holds; the two checks are independent, so one, both or neither bound may change.
                if (DateUtils.isAfter(todaydate, datefrom))
                datefrom=todaydate;
                if (DateUtils.isAfter(todaydate, dateto))
                dateto=todaydate;


                // The location id is only added to the SQL when hasLocationFilter accepts it;
                // otherwise every query covers all locations.
                String locationId= ApplicationHelper.getDefaultLocationId(request, session, db);

                int fundCategoryBy= ApplicationHelper.getIntParameter(request, "FundCategoryBy");
               // Any value other than 1, including a missing flag, becomes 0, so the later checks
               // only need to compare against 0.
               int  dopayouts= ApplicationHelper.getIntParameter(request, "dopayouts")==1?1:0;
               int   doreturns= ApplicationHelper.getIntParameter(request, "doreturns")==1?1:0;


                String[] labels=null,starts,ends;
                int grouping= ApplicationHelper.getIntParameter(request, "Grouping");
                // A zero or missing Grouping falls back to mode 6 before DateUtils is built.
                if (grouping==0) grouping=6;
                DateUtils du= new DateUtils(datefrom, dateto, grouping, db);
                // Labels, starts and ends are read before finish() is called on du; starts[j] and
                // ends[j] bound the period shown under labels[j].
                labels=du.getLabels();
                starts=du.getStarts();
                ends=du.getEnds();
                du.finish();
                du=null;

                // ngroups sizes every total array and bounds every later loop, so starts and ends
                // must hold at least this many entries.
                int ngroups= ApplicationHelper.countPeriods(labels);
                // Java zero-fills these arrays, so the returns and payout totals stay 0 when their
                // flags are off, and the profit formulas need no extra branches.
                double tlSales[]=new double [ngroups];
                double tlSalesCost[]=new double [ngroups];
                 double tlReturnsSales[]=new double [ngroups];
                double tlReturnsSalesCost[]=new double [ngroups];
                double tlExpensies[]=new double [ngroups];
                double tlPettyCashExpensies[]=new double [ngroups];
                double tlPayouts[]=new double [ngroups];

                
                QueryResult qrc,qrc2,qr;

         


                // For each period, one pass runs the sales, expense and petty-cash sums, plus the
                // payout and return sums when their flags are set.
                for(j=0;j<ngroups;j++)
                {
                    String start=starts[j];
                    String end=ends[j];
                    // Invoice totals and cost of goods are multiplied by ToGCRate before summing,
                    // so every period total is in one common unit; an aggregate query yields a
                    // single row, read by one next().
                    qr=db.query("select "

                    +" sum(`Total`*`ToGCRate`)  as `SalesMade` "
                    +" ,sum(`CostOfGoodsSold`*`ToGCRate`)  as `CostOfSales`  "
                   
                    +" from `invoice` "
                    +" where `DateTime` BETWEEN '"+start+"' and '"+end+"'"
                    +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));
                    qr.next();
                    tlSales[j]+=qr.readDouble("SalesMade");
                    tlSalesCost[j]+=qr.readDouble("CostOfSales");
                    qr.release();


                                        // Only approved expense rows (Approved=1) count toward
                                        // operating expenses.
                                        qrc=db.query("select "
                                        +"  sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                                        +" from `expensies` "
                                        +" where `DateTime` BETWEEN '"+start+"' and '"+end+"' "
                                         +" and `Approved`=1"
                                        +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));
                                            qrc.next();
                                      tlExpensies[j]+= qrc.readDouble("OpeExpenses");
                                      qrc.release();




                                        // Only petty-cash items of Type 2 are summed as expenses.
                                        qrc2=db.query("select "
                                        +"  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                        +" from `pettycashitem` "
                                        +" where `Date` BETWEEN '"+(start)+"' and '"
                                        +(end)+"'  and `Type`="
                                        +2+""
                                        +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));
                                            qrc2.next();
                                        tlPettyCashExpensies[j]+=qrc2.readDouble("PettyExpenses");



                                        // qrc2 still holds the petty-cash result here, so it is
                                        // released before being reassigned; the returns branch
                                        // does the same, and the release after the loop closes
                                        // whichever result was fetched last.
                                        if(dopayouts!=0){
                                        qrc2.release();
                                        qrc2=db.query("SELECT "
                                        +"sum(`Amount`*`ToGCRate`) as `PayoutAmount` "
                                        +" from `pvoucher` "
                                        +" where `Date` BETWEEN '"+(start)+"' and '"
                                        +(end)+"'  and `Approved`=1"
                                        +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));
                                            qrc2.next();
                                        tlPayouts[j]+=qrc2.readDouble("PayoutAmount");
                                        }


                                        if(doreturns!=0){
                                            qrc2.release();
                                            // Returned stock is valued twice, at selling price for
                                            // lost sales and at unit cost for recovered cost,
                                            // joining batches to their lines and to warehouses,
                                            // and dated by the batch's DateRegistered.
                                            qrc2=db.query("select"
                                            +" sum(`Qty`*`SellingPrice`*`ToGCRate`)  as `ReturnsMade`"
                                            +" ,sum(`Qty`*`UnitCostPrice`*`ToGCRate`)  as `CostOfReturnsMade` "
                                            +" from `stockintakes_b`,`stockintakes`,`warehouses` "
                                            +" where  "
                                            +" `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "
                                            +" and `stockintakes_b`.`Isreturned`="+1+"  "
                                            +" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` "
                                            +" and `stockintakes_b`.`DateRegistered` BETWEEN '"+(start)+"' AND '"+(end)+"' "
                                            +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));
                                            qrc2.next();
                                            tlReturnsSales[j]+=qrc2.readDouble("ReturnsMade");
                                            tlReturnsSalesCost[j]+=qrc2.readDouble("CostOfReturnsMade");
                                        }
                                // Runs on every path, closing the petty-cash, payout or returns
                                // result, whichever qrc2 holds last.
                                qrc2.release();
                }


                // The first header cell is left empty over the row-name column, and one column per
                // period label follows.
                ApplicationHelper.appendHtml(bld, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th st=\"0\"></th>");
                for(j=0;j<ngroups;j++)
                    {
                       ApplicationHelper.appendHtml(bld, "<th>"+labels[j]+"</th>");
                    }
                ApplicationHelper.appendHtml(bld, "</tr></thead><tbody>");
                
            



                      // The sales row uses the totals gathered in the period loop; per-category
                      // rows under it come from separate queries.
                      ApplicationHelper.appendHtml(bld, "<tr><td>SALES MADE</td>");
                        for(j=0;j<ngroups;j++)
                            {
                               ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlSales[j], session.getCurrencyCode())+"</td>");
                            }
                         ApplicationHelper.appendHtml(bld, "</tr>");

                            // qrc is reused for the category list: value 1 reads active
                            // categories, 2 active subcategories, and anything else leaves qrc
                            // null; the later passes over qrc run only under fundCategoryBy>0.
                            if(fundCategoryBy==1){
                                qrc=db.query(" select `ID`, `Name`  from `expense_category` where `Status`=1");
                            }
                            else  if(fundCategoryBy==2){
                          qrc=db.query(" select `ID`, `Name`  from `expense_subcategory` where `Status`=1");
                          }
                         else{
                                qrc=null;
                            }

                         String ccat="";
                        // ccat names the column the per-category queries filter on, CategoryID or
                        // SubCategoryID, matching the list chosen above.
                        if(fundCategoryBy==1){ccat="CategoryID";}
                                else if (fundCategoryBy==2){ccat="SubCategoryID";}
                        int ccatId;
                        if(fundCategoryBy>0){
                        double cclsales;
                        
                        // Each category row is built in its own bldelm, with one sales query per
                        // period, and is appended only if its amounts do not add up to zero; a row
                        // whose period sums cancel out to exactly 0 is also dropped.
                        while(qrc.next()){

                            double ttcclsales=0;
                             StringBuilder bldelm=new StringBuilder();
                            { ApplicationHelper.appendHtml(bldelm, "<tr><td class=\"in60\">"+ApplicationHelper.escapeHtml(qrc.getString("Name"))+"</td>"); }
                        ccatId=qrc.getInt("ID");
                        for(j=0;j<ngroups;j++)
                            {

                                cclsales=0;

                                qrc2=db.query("select "
                                +" sum(`Total`*`ToGCRate`)  as `SalesMade` "
                                +" from `invoice` "
                                +" where `DateTime` BETWEEN '"+(starts[j])+"' and '"+(ends[j])+"'"
                                +" and `"+ccat+"`='"+ccatId+"'"
                                +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));
                                qrc2.next();
                                cclsales+=qrc2.readDouble("SalesMade");
                                // cclsales holds this period's cell value and ttcclsales adds it
                                // to the row total that decides whether the row is shown.
                                ttcclsales+=qrc2.readDouble("SalesMade");
                                
                                 { ApplicationHelper.appendHtml(bldelm, "<td class=\"in20\">"+ApplicationHelper.formatAmount(cclsales, session.getCurrencyCode())+"</td>"); }

                               qrc2.release();
                            }

                           { ApplicationHelper.appendHtml(bldelm, "</tr>"); }

                           if(ttcclsales!=0){
                              ApplicationHelper.appendRow(bld, bldelm);
                          }
                    }
                    }

                        { ApplicationHelper.appendHtml(bld, "<tr><td>COST OF SALES</td>"); }
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlSalesCost[j], session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }

                    if(doreturns!=0){

                    { ApplicationHelper.appendHtml(bld, "<tr><td>RETURNS MADE</td>"); }
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlReturnsSales[j], session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }


                       { ApplicationHelper.appendHtml(bld, "<tr><td>COST OF RETURNS-MADE</td>"); }
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlReturnsSalesCost[j], session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }
                    }

                    { ApplicationHelper.appendHtml(bld, "<tr><td>GROSS PROFIT</td>"); }
                    // Gross profit = sales − returns − cost of sales + cost of returns; e.g. 1000
                    // − 100 − 600 + 60 = 360.
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(
                                    tlSales[j]-(tlReturnsSales[j])
                                    -(tlSalesCost[j])+(tlReturnsSalesCost[j])
                                    , session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }

                     { ApplicationHelper.appendHtml(bld, "<tr><td>GROSS MARGIN</td>"); }
                    // Margin divides gross profit by gross sales: 100 × 360 / 1000 = 36%; when
                    // sales are 0 or negative the cell shows 0 rather than dividing.
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatPercent(
                                   tlSales[j]>0?100*(tlSales[j]-(tlReturnsSales[j])
                                    -(tlSalesCost[j])+(tlReturnsSalesCost[j]))/(tlSales[j])
                                   :0,"%")+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }


                     // Payouts get a row only when requested; when they are not, tlPayouts stays 0
                     // and leaves net profit unchanged.
                     if(dopayouts!=0){
                    { ApplicationHelper.appendHtml(bld, "<tr><td>PAY OUTS</td>"); }
                    for(j=0;j<ngroups;j++)
                        {
                          { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlPayouts[j], session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }
                    }


                    { ApplicationHelper.appendHtml(bld, "<tr><td>OPERATING EXPENSES</td>"); }
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlExpensies[j], session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }

                          // Rewinds the category cursor so the same list, already walked for
                          // sales, can be walked again for expenses; this relies on the query
                          // result being scrollable.
                          if(fundCategoryBy>0)
                            qrc.beforeFirst();


                        if(fundCategoryBy>0){
                        while(qrc.next()){

                            double ttcclsales=0;
                             StringBuilder bldelm=new StringBuilder();
                            { ApplicationHelper.appendHtml(bldelm, "<tr><td class=\"in60\">"+ApplicationHelper.escapeHtml(qrc.getString("Name"))+"</td>"); }
                        ccatId=qrc.getInt("ID");
                        for(j=0;j<ngroups;j++)
                            {

                               // The same approval and location filters as the period total apply
                               // here, with the category column added to them.
                               qrc2=db.query("select "
                                +"  sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                                +" from `expensies` "
                                 +" where `DateTime` BETWEEN '"+(starts[j])+"' and '"+(ends[j])+"' "
                                +" and `"+ccat+"`='"+(ccatId)+"'"
                                 +" and `Approved`=1"
                                +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));


                                qrc2.next();
                                { ApplicationHelper.appendHtml(bldelm, "<td class=\"in20\">"+ApplicationHelper.formatAmount(qrc2.readDouble("OpeExpenses"), session.getCurrencyCode())+"</td>"); }
                                ttcclsales+=qrc2.readDouble("OpeExpenses");

                               qrc2.release();
                            }

                           { ApplicationHelper.appendHtml(bldelm, "</tr>"); }
                             // As with the sales breakdown, only categories with a nonzero expense
                             // sum across the periods get a row.
                             if(ttcclsales!=0)ApplicationHelper.appendRow(bld, bldelm);
                    }
                    }


                     { ApplicationHelper.appendHtml(bld, "<tr><td>PETTY-CASH EXPENSES</td>"); }
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(tlPettyCashExpensies[j], session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }

                          // A third pass over the same category list, this time for petty cash,
                          // again needs the cursor rewound first.
                          if(fundCategoryBy>0)
                            qrc.beforeFirst();


                        if(fundCategoryBy>0){
                        while(qrc.next()){

                            double ttcclsales=0;
                             StringBuilder bldelm=new StringBuilder();
                            { ApplicationHelper.appendHtml(bldelm, "<tr><td class=\"in60\">"+ApplicationHelper.escapeHtml(qrc.getString("Name"))+"</td>"); }
                        ccatId=qrc.getInt("ID");
                        for(j=0;j<ngroups;j++)
                            {

                               // Matches the Type 2 petty-cash total per period, narrowed to one
                               // category or subcategory.
                               qrc2=db.query("select "
                                +"  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                +" from `pettycashitem` "
                                +" where `Date` BETWEEN '"+(starts[j])+"' and '"
                               +(ends[j])+"' and `"+ccat+"`='"+(ccatId)+"'"
                               +" and `Type`="
                               +2+""
                                 +(ApplicationHelper.hasLocationFilter(locationId)?" and `LocationID`='"+(locationId) +"'":""));


                                qrc2.next();
                                { ApplicationHelper.appendHtml(bldelm, "<td class=\"in20\">"+ApplicationHelper.formatAmount(qrc2.readDouble("PettyExpenses"), session.getCurrencyCode())+"</td>"); }
                                ttcclsales+=qrc2.readDouble("PettyExpenses");

                               qrc2.release();
                            }

                           { ApplicationHelper.appendHtml(bldelm, "</tr>"); }
                             if(ttcclsales!=0)ApplicationHelper.appendRow(bld, bldelm);
                    }
                    }

                        // The category list is released only after all three passes, because each
                        // later pass rewinds it with beforeFirst.
                        if(fundCategoryBy>0){
                             qrc.release();
                            }


                        { ApplicationHelper.appendHtml(bld, "<tr><td>NET PROFIT</td>"); }
                    // Net profit subtracts payouts, operating and petty-cash expenses from gross
                    // profit: 360 − 50 − 120 − 30 = 160, which gives a net margin of 100 × 160 /
                    // 1000 = 16%.
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatAmount(
                                   tlSales[j]-(tlReturnsSales[j])
                                    -(tlSalesCost[j])+(tlReturnsSalesCost[j])
                                    -tlPayouts[j] -tlExpensies[j]
                                    -tlPettyCashExpensies[j]
                                   , session.getCurrencyCode())+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }

                      { ApplicationHelper.appendHtml(bld, "<tr><td>NET MARGIN</td>"); }
                    // The net margin uses the same guard as the gross margin: no division when
                    // sales are 0 or below.
                    for(j=0;j<ngroups;j++)
                        {
                           { ApplicationHelper.appendHtml(bld, "<td>"+ApplicationHelper.formatPercent(
                                   tlSales[j]>0?100*(tlSales[j]-(tlReturnsSales[j])
                                    -(tlSalesCost[j])+(tlReturnsSalesCost[j])
                                    -tlPayouts[j] -tlExpensies[j]
                                    -tlPettyCashExpensies[j])/tlSales[j]:0,"%")+"</td>"); }
                        }
                     { ApplicationHelper.appendHtml(bld, "</tr>"); }

                ApplicationHelper.appendHtml(bld, "</tbody></table></div>");

                break;
            }
            // Modes 4 and 5 leave bld empty, so renderPage is called with no body content.
            case 4:
            break;
            case 5:
            break;
            // The form's field names Grouping, doreturns, dopayouts and FundCategoryBy are the
            // parameters the report branch reads, so renaming one here means renaming it there
            // too.
            default:
            {
                ApplicationHelper.writeFormHeader(bld, session, scriptName, new String[0]);
                ApplicationHelper.appendLocationSelect(bld, session);

                 ApplicationHelper.appendDateRangeDefaults(bld, session);

                 // The Grouping select gets its options from buildPeriodOptions; its value goes
                 // into DateUtils, and 0 is turned into 6 by the report branch.
                 ApplicationHelper.appendFormGroup(bld, session, ApplicationHelper.translate(session, "Aggregate By"),
                         "  <select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">\n"
                         +ApplicationHelper.buildPeriodOptions(session, 0)
                         +"</select>");

                 // The checked value "1" is the only value the report branch treats as on;
                 // anything else, including "0", counts as off.
                 ApplicationHelper.writeCheckboxInput(bld, session, "doreturns", "1", "0", false, "Also Deduct "+session.getSalesLabel()+" Return-Inwards", null, new String[0]);
                 ApplicationHelper.writeCheckboxInput(bld, session, "dopayouts", "1", "0", false, "Also Deduct Payouts(Payment vouchers)", null, new String[0]);

                // The radio values 0, 1 and 2 match the report's cases: no breakdown, breakdown by
                // category, or by subcategory; 0 is checked by default.
                ApplicationHelper.appendFormGroup(bld, session, ApplicationHelper.translate(session, "Fund Category Group By"),
                        "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" "
                        + "value=\""+0+"\" checked=\"checked\" />"+ApplicationHelper.translate(session, "None")+"</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\""+1+"\"  />"+ApplicationHelper.translate(session, "Category")+"</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\""+2+"\"  />"+ApplicationHelper.translate(session, "SubCategory")+"</span>");

                ApplicationHelper.writeFetchDataScript(bld, session, scriptName);
                 break;
            }
        }
        // Every mode ends here; the title joins the translated words with the module name, and
        // rpMode is passed along with the page content.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View")+" "+session.getModuleName()+" "+ApplicationHelper.translate(session, "Income Statement"), bld, rpMode);
    }


    @Override
    public String getServletInfo() {
        // Returns the same name given in the @WebServlet annotation.
        return "Reports_IncomeStatement";
    }

}
