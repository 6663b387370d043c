/*
 * Renders a financial summary that compares active office locations side by side, or the chart
 * page that displays it. For rpMode 1 to 3 it lists the locations, then runs one summing query per
 * amount row and per location over the chosen date range. It fills a string grid whose first row
 * holds location names and whose last column holds row totals, and writes that grid as a table.
 * For any mode other than 1 to 5 it writes the date range and currency controls plus a script that
 * draws a chart from the first table in the data target. Every mode finishes through
 * ApplicationHelper.renderPage with the same title.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Reports_PeriodicFsummaryCompareLocation",
        urlPatterns ={ "/Reports_PeriodicFsummaryCompareLocation" ,"/Reports_PeriodicFsummaryCompareLocation.jsp"}
)
public class PeriodicFinancialSummaryCompareLocationServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        // The login and access checks run before any query or markup is built; privilege code "52"
        // is the same one the periodic summary page checks.
        ApplicationHelper.checkLogin(request, response, session, connection);
        ApplicationHelper.checkAccess(request, session, connection, "52", true);

        // p prefixes the element ids and the pU.ps namespace used by the chart script below, so
        // the ids written by the helpers and the ones the script looks up must agree.
        String p = ApplicationHelper.getScriptName(request);

        StringBuilder html = new StringBuilder();

        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String today = ApplicationHelper.getTodayDate();


                // Blank dates fall back to today, so an empty form summarises the current day.
                if (ApplicationHelper.isBlank(startDate)) startDate=today;
                if (ApplicationHelper.isBlank(stopDate)) stopDate=today; 
                if (DateUtils.isAfter(today, stopDate)) stopDate=today;

                String currencyId = "";
                // currencyId stays empty unless the session is multi-currency and a Currency
                // parameter was sent.
                if(session.isMultiCurrency()) 
                        currencyId = ApplicationHelper.getParamValue(request, "Currency");
                
                String currencyIDSql = ""; 
                // With no currency chosen, every summed amount is multiplied by the `ToGCRate`
                // column and all currencies are added together; with a currency chosen, raw
                // amounts are summed and the later `Currency` filter keeps only that currency.
                if(ApplicationHelper.isBlank(currencyId)) currencyIDSql="*`ToGCRate`";
                
                // Only locations with `Status`=1 and a positive ID become columns; a non-blank
                // session.locationIds list narrows them further and is placed into the IN clause
                // as given.
                String sql = " select `ID`, `Name`  from `off_locations`"
                        + " where `Status`=1 and `ID`>0";
                if(ApplicationHelper.isNotBlank(session.locationIds)){
                    sql+= " and `ID` in ("+session.locationIds+")";
                }
                QueryResult rs = connection.query(sql);
                // TotalUsers counts locations, not users, and AmountTotal is the row count: row 0
                // for headers plus 13 amount rows. With 3 locations the grid is 14 by 5: column 0
                // holds labels, columns 1 to 3 hold locations and column 4 holds totals.
                int TotalUsers = rs.getRowCount(), AmountTotal = 14;
                String[][] result = new String[AmountTotal][TotalUsers + 2];
                String[] LocationIds = new String[TotalUsers];
                // ColumnTotal[i] accumulates the unformatted amounts of row i across all
                // locations, so the total column is formatted once from the raw sum rather than
                // from rounded cell text.
                double[] ColumnTotal = new double[AmountTotal];

                // aid starts at -1 so the first increment gives index 0; location g lands in grid
                // column g + 1, matching its position in LocationIds.
                int aid = -1;
                while (rs.next()) {
                    aid++;
                    LocationIds[aid] = rs.getString("ID");
                    result[0][aid + 1] = rs.getString("Name");
                }
                rs.close();

                result[0][0] = "";
                result[0][TotalUsers + 1] = "Totals";

                // Column 0 labels must stay in the same order as the case numbers in the query
                // loop, because row i is filled by case i.
                result[1][0] = session.getCashLabel();
                result[2][0] = session.getBankLabel();
                result[3][0] = ApplicationHelper.translate(session,"Receipts");
                result[4][0] = ApplicationHelper.translate(session, "Cash Received");
                result[5][0] = ApplicationHelper.translate(session, "Paid To Bank");
                result[6][0] = ApplicationHelper.translate(session, "Credit " + session.getVoucherLabel() + "s");
                result[7][0] = ApplicationHelper.translate(session, "Debit " + session.getVoucherLabel() + "s");
                result[8][0] = ApplicationHelper.translate(session, "Expenses (Cash)");
                result[9][0] = ApplicationHelper.translate(session, "Expenses (Bank)");
                result[10][0] = ApplicationHelper.translate(session, "Bank Lodg.");
                result[11][0] = ApplicationHelper.translate(session, "Bank Withd.");
                result[12][0] = ApplicationHelper.translate(session, "PV Cash");
                result[13][0] = ApplicationHelper.translate(session, "PV Bank");

                // Row 0 is skipped because it holds headers. Each case builds a query that already
                // ends in a WHERE condition, so the currency and location filters can be appended
                // with a plain "and"; an i with no matching case would leave sql empty.
                for (int i = 1; i < AmountTotal; i++) {
                    sql = "";
                    switch (i) {
                        case 1: //  Purchases
                            // IFNULL turns the sum over no matching rows into 0, so each of these
                            // aggregate queries returns exactly one row.
                            sql = " select ifnull(sum((`Total`+`Vat`)"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `invoicep` where  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 2: //  Sales
                            sql = " select ifnull(sum((`Total`+`Vat`)"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `invoice` where  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 3: //  Receipts
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `receipts` where  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 4: //  Cash Receipts
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `receipts` where `PaymentMode`='0' and  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 5: //  Bank Receipts
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `receipts` where `PaymentMode`='1' and  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 6: //  Credit Journals
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `journals` where `Type`='1' and  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 7: // Debit Journals
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `journals` where `Type`='0' and  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 8: //  Expenses Cash
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `expensies` where `Approved`=1 and `FundFrom`=0 and  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 9: //  Expenses Bank
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `expensies` where `Approved`=1 and `FundFrom`=1 and  `DateTime` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 10: //  Bank Lodgements
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `bankedcash` where `Approved`=1 and `FundSource`='0' and  " +
                                    "`DateCashReceived` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 11: //  Bank Withdrawals
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `bankwithdraws` where  `DateWithDrawn` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;

                        case 12: //  PV Cash
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `pvoucher` where `Approved`=1 and `Mode`='0' and  " +
                                    "`Date` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                        case 13: //  PV Bank
                            sql = " select ifnull(sum(`Amount`"+currencyIDSql+"),0) AS `Amount` " +
                                    "FROM `pvoucher` where `Approved`=1 and `Mode`!='0' and  " +
                                    "`Date` BETWEEN '" + startDate + "' " +
                                    " and '" + stopDate + "' ";
                            break;
                    }
                    
                    // The currency condition is added once per row, before the per-location
                    // condition, and applies to every location of that row.
                    if(!currencyId.isEmpty()){
                         sql+= " and `Currency`= '"+escapeSqlLiteral(currencyId)+"'";                    
                    }
                    
                        // One query runs per location and amount row: 3 locations give 13 × 3 = 39
                        // queries. rs.next() is not checked because the aggregate always yields a
                        // row.
                        for (int g = 0; g < TotalUsers; g++) {
                            rs = connection.query(sql + " and `LocationID`='" + LocationIds[g] + "'");
                            rs.next();
                            // The same Amount value is read twice: formatted into the cell, then
                            // added raw to the row total.
                            result[i][g + 1] = ApplicationHelper.formatAmount(rs.getDouble("Amount"),session.getCurrencyFormat(currencyId));
                            ColumnTotal[i] += rs.getDouble("Amount");
                            rs.close();
                    }
                }

                // Fills the last grid column, labelled Totals, from the raw sums.
                for (int i = 1; i < AmountTotal; i++) {
                    result[i][TotalUsers + 1] = ApplicationHelper.formatAmount(ColumnTotal[i],session.getCurrencyFormat(currencyId));
                }

                ApplicationHelper.writeTable(html, ApplicationHelper.buildTable(result));
                break;

            // Modes 4 and 5 add no markup; the page is still rendered with an empty body.
            case 4:
            case 5:
                break;

            default:
                // The callback pair names pU.ps.<p>.drawchart, the function defined by the script
                // at the end of this branch.
                ApplicationHelper.writeChartSetup(html, session, p,
                        new String[]{
                                "callback", "pU.ps." + p + ".drawchart"
                        });
                // Multi-currency sessions get a picker with id p + "CurrencyID", the id drawchart
                // reads for its axis title; other sessions get a fixed currency label.
                if(session.isMultiCurrency()){
                     ApplicationHelper.writeCurrencyPicker(html, session,
                        "",
                        "",
                        false,
                        ApplicationHelper.translate(session,"Transacted Currency"),
                        null,
                        p + "CurrencyID" );
                }else {
                     ApplicationHelper.writeCurrencyLabel(html, session,p);
                }
                ApplicationHelper.writeDateRange(html, session);
                ApplicationHelper.writeChartData(html, session, p);
                // drawchart titles the Y axis 'Amount', adding the picked currency's valuename
                // when one is selected, and charts the first table in the data target. Width is
                // 96% of the nearest .mdicell-body ancestor (.content when pU.isbhtml), never
                // under 700, and height is 500: a 1000 pixel container gives w = 960, a 600 pixel
                // one gives 700.
                ApplicationHelper.appendHtml(html, "" + "\n"
                        + "     <script> " + "				   pU.ps." + p + ".drawchart=function()\n"
                        + "	{			\n" + "var 	titleY='Amount';\n"+
                                "	if($$$('"+p+"CurrencyID')!=\"\") " +
                                "titleY+=' ('+getelementattr($$('"+p+"CurrencyID'),'valuename')+')';\n"
                                + "	\n" +

                        "var par=$('#" + p + "charttarget');\n"
                        + "var ctable=$('#" + p + "datatarget');\n"

                        + "ctable.prepend('                      <h3 class=\"name underline\">" +
                        session.getCompanyName()+" "+ApplicationHelper.translate(session,"Financial Summary Comparison")+"</h3>" +
                        "  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"

                        + " drawTFSChart(\n" +
                                "				$('table',$('#"+p+"datatarget')).eq(0)\n" +
                                "				,par.attr('id')\n" +
                                "				,w\n" +
                                "				,h\n" +
                                "				,titleY\n" +
                                "				,'Transaction Type'\n" +
                                "				,'"+ session.getCompanyName()+" Financial Summary Comparison'\n" +
                                "				\n" +
                        "				);\n" + "		}\n"
                        + "</script>  \n");
        }
        // Every mode, including 4 and 5, reaches this call with whatever html holds.
        ApplicationHelper.renderPage(request, response, connection, session, session.getCompanyName() + " " + 
        		ApplicationHelper.translate(session,"Financial Summary Comparison"),
                html, rpMode);
    } // function

    // Backslashes are doubled first, then single quotes, so O'Brien\x becomes O''Brien\\x; null
    // passes through as null.
    private static String escapeSqlLiteral(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryCompareLocation";
    }

}// class
