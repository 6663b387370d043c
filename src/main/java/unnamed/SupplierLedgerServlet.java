/*
 * Serves a supplier ledger page: with no report mode it writes a filter form, and for modes 1 to 3
 * it lists one supplier's journal entries and payment vouchers over a date range. renderPage
 * checks access, reads the request parameters and hands them to renderLedger. renderLedger loads
 * the supplier, unions the two transaction tables into one ordered result and derives a
 * brought-forward balance from its first row. It then appends an HTML table (mode 1) or XML Result
 * elements (mode 2) to a shared StringBuilder. renderPage may wrap that builder in a styled page
 * and mail it to the supplier before passing it to ApplicationHelper.renderPage. escapeSql quotes
 * the request values spliced into SQL, and escapeHtml encodes descriptions and supplier details
 * written into markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp path map to this servlet, so links that use either form reach
 * the same page.
 */
@WebServlet(name = "Supp_Ledger", urlPatterns = {"/Supp_Ledger", "/Supp_Ledger.jsp"})
public class SupplierLedgerServlet extends ApplicationServlet {

    // SneakyThrows lets checked exceptions from the helpers escape without a throws clause. A
    // ValidationException thrown here therefore ends the request before any page is rendered.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
 // Two access checks run in order: the general page check first, then the check with the "246"
 // argument and the flag true. Both run before any parameter is read.
 ApplicationHelper.checkAccess(request, response, session, db);
            ApplicationHelper.checkAccess(request, session, db, "246", true);
            String scriptName = ApplicationHelper.getScriptName(request);
            String restr = "";
            StringBuilder output = new StringBuilder();
            // rpMode picks the output. Modes 1 to 3 build a ledger, modes 4 and 5 add nothing, and
            // any other value, including the 0 a missing parameter is likely to give, shows the
            // filter form.
            int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
            switch (rpMode) {
                case 1:
                case 2:
                case 3:
                    // Modes 1, 2 and 3 share this branch. After it they fall through to the break
                    // under case 4 and 5, so the filter form is never added below a ledger.
                    String SupplierID = ApplicationHelper.getStringParam(request, "SupplierID");
                    // A blank supplier ID stops the request with a message built from the
                    // session's entity label, such as "Supplier not specified".
                    if (ApplicationHelper.isBlank(SupplierID)) {
                        throw new ValidationException(session.getEntityLabel() + " not specified");
                    }
                    String foc = "";
                      String Foc = "";

                    // The date range comes from the session-aware helpers, not straight from the
                    // request. The same strings are used in the SQL filter, the mail subject and
                    // the summary table.
                    String StartDate = ApplicationHelper.getStartDate(request, session);
                    String StopDate = ApplicationHelper.getStopDate(request, session);

                    // UTD picks which date column filters and orders the rows. showeachcurrency
                    // equal to 1 asks for per-currency columns. Mail is only considered when
                    // renderLedger returns true, meaning the supplier row was found.
                    if (renderLedger(db, session, output, rpMode, SupplierID, StartDate, StopDate, ApplicationHelper.parseIntParam(request, "UTD"), ApplicationHelper.getIntParam(request, "showeachcurrency") == 1)) {

                        // The mail body reuses the output renderLedger has just built. In mode 1
                        // that is the full HTML table; in mode 2 it is XML; in mode 3 nothing was
                        // appended, so only the header is sent.
                        if (ApplicationHelper.getIntParam(request, "SendToMail") == 1) {
                            // The supplier's stored Email column is the only recipient, read by
                            // the same escaped ID that renderLedger used.
                            QueryResult rsx0 = (db.executeQuery(" select `Email` from `suppliers`  where  `ID`='" + escapeSql(SupplierID) + "'"));
                            rsx0.next();
                            String email = rsx0.getString("Email");
                            rsx0.close();
                            int poid = 0;
                            // The subject embeds the raw StartDate and StopDate strings. The
                            // summary table, by contrast, formats them with the session date
                            // format.
                            String OSubject = "Ledger/Statement of account between " + StartDate + " and " + StopDate;
                            String otitle = session.getEntityLabel() + " Ledger/Statement of Account";
                            // The mail document is assembled in this order: inline CSS, company
                            // name, optional subtitle, rule, title, ledger output, then the
                            // optional footer. Any exception from building or sending it is
                            // printed and swallowed, so the page still renders afterwards.
                            try {
                                StringBuilder OBuiltHtml = new StringBuilder();
                                ApplicationHelper.appendHtml(OBuiltHtml, "<style  type=\"text/css\" >");
                                // The true flag and session.basePath are passed so the helper can
                                // locate res/css/mailinvoice.css. Its rules are placed inside the
                                // style element, so mail clients style the body without fetching a
                                // stylesheet.
                                ApplicationHelper.appendCssFile(OBuiltHtml, "res/css/mailinvoice.css", true, session.basePath);
                                ApplicationHelper.appendHtml(OBuiltHtml, "</style>");
                                ApplicationHelper.appendHtml(OBuiltHtml, "<h1 style=\"margin:0; padding:0;text-align:center;\" >" + session.getCompanyName() + "</h1>");
                                if (ApplicationHelper.hasText(session.getCompanySubtitle())) {
                                    ApplicationHelper.appendHtml(OBuiltHtml, "<h3 style=\"margin:0; padding:0;text-align:center;\"><em>(" + session.getCompanySubtitle() + ")</em></h3> ");
                                }
                                ApplicationHelper.appendHtml(OBuiltHtml, "<hr/> ");
                                ApplicationHelper.appendHtml(OBuiltHtml, "<h2 style=\"margin:0; padding:0;text-align:left;\">" + otitle + "</h2> ");
                                OBuiltHtml.append(output);
                                if (session.isFooterEnabled()) {
                                    OBuiltHtml.append(ApplicationHelper.poweredByFooter(session));
                                }
                                // In debug mode a copy of the mail is written under tmp/. The
                                // title's spaces are removed and its slashes become underscores,
                                // and the supplier ID and a random number up to 1000000 are
                                // appended. For example, supplier 12 could give
                                // SupplierLedger_StatementofAccount_12_483201.html.
                                if (session.debugMode) {
                                    String locfile = ApplicationHelper.resolvePath(session.basePath, "tmp/") + "/" + otitle.replace(" ", "").replace("/", "_") + "_" + SupplierID + "_" + Math.round(Math.random() * 1000000) + ".html";
                                    ApplicationHelper.writeFile(locfile, OBuiltHtml.toString());
                                    System.out.println("EMAIl  background job: " + email + "\nSubject:" + OSubject + "\n Filepath:" + locfile);
                                }
                                // The true argument and the 0 and null arguments are passed
                                // through unchanged. The HTML string is the same text written to
                                // the debug file.
                                ApplicationHelper.sendEmail(db, session, 0, email, OSubject, OBuiltHtml.toString(), null, true);
                            } catch (Exception ex) {
                                ex.printStackTrace(System.out);
                            }

                        }
                    }

                case 4:
                case 5:
                    break;

                // The form built here posts back to this script. Its fields are SupplierID,
                // showeachcurrency, SendToMail and UTD, which are the parameters read in the
                // ledger branch above.
                default:
                    ApplicationHelper.writeFilterInputs(output, session, scriptName);
                    // Picking a different supplier runs the callback that empties the element with
                    // id scriptName + "datatarget", clearing any ledger already shown.
                    ApplicationHelper.writeSelectPicker(output, session, "supplierpicker", "SupplierID", ApplicationHelper.translate(session, session.getEntityLabel()) + "-ID", "onchangecallback", "$('#" + scriptName + "datatarget').empty();");

                 // The per-currency checkbox appears only for multi-currency sessions and starts
                 // checked. renderLedger also re-tests isMultiCurrency, so a submitted value of 1
                 // has no effect otherwise.
                 if (session.isMultiCurrency()) {
                        ApplicationHelper.writeCheckbox(output, session, "showeachcurrency", "1", "0", true, ApplicationHelper.translate(session, "Show each transacted currency column"), null);
                    }
                    ApplicationHelper.writeCheckbox(output, session, "SendToMail", "1", "0", false, "Send the ledger to the " + session.getEntityLabel() + " email", null);

                    ApplicationHelper.writeFilterHeader(output, session);

                    // The UTD radio defaults to 0 (Entry Date). Choosing 1 (Transaction Date)
                    // filters and sorts by the transaction date and drops every balance column and
                    // figure.
                    ApplicationHelper.writeFilterRow(output, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
                            "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />" + ApplicationHelper.translate(session, "Entry Date")
                            + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />" + ApplicationHelper.translate(session, "Transaction Date"));

                    ApplicationHelper.writeSubmitButton(output, session, scriptName, ApplicationHelper.translate(session, "Get") + " " + ApplicationHelper.translate(session, "Ledger"));

                    break;
            }

            // The page title is built from the entity label with an "s" added plus the translated
            // word Ledger. rpMode is passed on to the helper.
            ApplicationHelper.renderPage(request, response, db, session, session.getEntityLabel() + "s " + ApplicationHelper.translate(session, "Ledger"), output, rpMode);
    }

    // Returns true after appending a ledger for mode 1 or 2, or nothing for other modes. Returns
    // false after showing an error when no supplier has the ID.
    public boolean renderLedger(DbConnection db, UserSession session, StringBuilder output, int mode, String SupplierID, String StartDate, String StopDate, int UTD, boolean ShowEachCurrency) {
        // rsx stays open until the end because the mode-1 summary reads the supplier's ID,
        // ContactName, CompanyName, Address and MobileNumber from it.
        QueryResult rsx = db.executeQuery(" select * from `suppliers`  where  `ID`='" + escapeSql(SupplierID) + "'");
        if (rsx.next()) {
            
            // Stays null unless mode 1 with per-currency columns creates the map. Every later use
            // sits inside the same mode-1, ShowEachCurrency and multi-currency guard.
            Map<Integer, CurrencyTotals> totals = null;
            
        double BBF = 0;
        String BBF_ = "";
        // Journal rows get Type 3 when credit (Type=1) and 4 when debit. Voucher rows without a
        // linked journal get Type 5 and are always debits. Amounts are converted with ToGCRate: a
        // journal credit of 100 at rate 2 gives Credit 200 and Debit 0. Rows are ordered by the
        // chosen date, then DateTime_, then Type.
        QueryResult rs = db.executeQuery(" select * from (  select `SLTID`,`SLTType`, `DateTime`, `DateTime_`, `DateTime` as `EDate`, `Date` as `TDate`,`Remarks` as `Description`, `ID` as `RefNo`,IF(`Type`=1,3,4) as `Type`,IF(`Type`=0,`Amount`*`ToGCRate`,0) as `Debit`,IF(`Type`=1,`Amount`*`ToGCRate`,0) as `Credit`, `SCurrentBal` as `Balance`, `Amount` as `DAmount`,`Type` as `IsCredit`,`Currency` ,'Supp_JournalPrinter.jsp' as `Details` from `supp_journals` where `SupplierID`= '" + escapeSql(SupplierID) + "' and " + (UTD == 1 ? "`Date`" : "`DateTime`") + " BETWEEN '" + escapeSql(StartDate) + "'  and '" + escapeSql(StopDate) + "'"
                + " Union "
                + " select `SLTID`,`SLTType`, `DateRegistered` as  `DateTime`, `DateRegistered_` as  `DateTime_` , `DateRegistered` as `EDate`,`Date` as `TDate`, `Purpose` as `Description`, `ID` as `RefNo`"
                + ",5 as `Type`"
                + ",`Amount`*`ToGCRate` as `Debit`"
                + ",0 as `Credit`"
                + ", `SCurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                + ",'PVoucher_Printer.jsp' as `Details`"
                + " from `pvoucher` where `SupplierID`= '" + escapeSql(SupplierID) + "' and `SupplierJournalID`=0 and " + (UTD == 1 ? "`Date`" : "`DateRegistered`") + " BETWEEN '" + escapeSql(StartDate) + "'  and '" + escapeSql(StopDate) + "'"
                + ") as `Data`  order by `Data`." + (UTD == 1 ? "`TDate`" : "`DateTime`") + " ASC,`Data`.`DateTime_` ASC,`Data`.`Type` ASC");

       int altRow = 0;
            int rowCount = 0;
            double TotalDebit = 0;
            double TotalCredit = 0;
            // Starts from BBF while BBF is still 0, and is then overwritten by each row's stored
            // Balance. The Balance Carried Down figure is therefore the last row's running
            // balance.
            double LastBalance_Down = BBF;

            if (mode == 1) {

                // The st attributes on each header cell are passed to the sortable-table script
                // along with the advtablesorter class.
                ApplicationHelper.appendHtml(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                        + "<tr><th st=\"3\">" + ApplicationHelper.translate(session, "Entry Date") + "</th>"
                        + "<th st=\"3\">" + ApplicationHelper.translate(session, "Transaction Date") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Ref No") + "</th>"
                );
                // One Debit and one Credit header is added per currency column, skipping id 0. The
                // same skip is repeated in the brought-forward row, the data rows and the footer
                // so the cell counts line up.
                if (ShowEachCurrency && session.isMultiCurrency()) {
                    totals = new HashMap<Integer, CurrencyTotals>();
                    for (CurrencyColumn col : session.currencyColumns) {
                        if (col.getId() == 0) {
                            continue;
                        }
                        //append col
                        ApplicationHelper.appendHtml(output, "<th st=\"2\" class='remove_c_ifempty'>" + col.getName() + " (Debit)</th>");
                        ApplicationHelper.appendHtml(output, "<th st=\"2\" class='remove_c_ifempty'>" + col.getName() + " (Credit)</th>");
                    }
                }
                // The Balance header is added only when UTD is 0. Rows, the footer and the summary
                // use the same test, so balances appear only for entry-date ordering.
                ApplicationHelper.appendHtml(output, "<th st=\"2\">" + ApplicationHelper.translate(session, "Debit") + "</th>"
                        + "<th st=\"2\">" + ApplicationHelper.translate(session, "Credit") + "</th>"
                        + (UTD == 0 ? "<th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + "</th>" : "") + "</tr></thead>"
                        + "<tbody>");

            };

            if (mode == 2) {
                ApplicationHelper.appendHtml(output, "<data>");
            };
            // The first row in range decides the brought-forward balance. For example, a first row
            // with SLTID 57 and SLTType 10 reads SCurrentBal and DateRegistered of pvoucher 57 for
            // this supplier. An SLTID of 0 leaves BBF at 0.
            if (rs.next()) {
                if (rs.getInt("SLTID") > 0) {
                    int sltid = rs.getInt("SLTID");
                    int sltype = rs.getInt("SLTType");
                    String sltabs = "";
                    String sltdatetime = "DateTime";
                    String sltdatetime_ = "DateTime_";
                    // SLTType 3 maps to the journals table and its DateTime columns. SLTType 10
                    // maps to the vouchers table and its DateRegistered columns.
                    switch (sltype) {
                        case 3:
                            sltabs = "supp_journals";
                            sltdatetime = "DateTime";
                            sltdatetime_ = "DateTime_";
                            break;
                        case 10:
                            sltabs = "pvoucher";
                            sltdatetime = "DateRegistered";
                            sltdatetime_ = "DateRegistered_";
                            break;
                        default:
                            break;

                    }

                    QueryResult rs1 = db.executeQuery("select  `SCurrentBal`,`" + sltdatetime_ + "`,`" + sltdatetime + "` as `Date` from `" + sltabs + "` where `ID`=" + sltid + " and `SupplierID`= '" + escapeSql(SupplierID) + "'");
                    rs1.next();
                    BBF = rs1.getDouble("SCurrentBal");
                    BBF_ = "Balance Brought Forward from " + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs1.getString("Date"), rs1.getString(sltdatetime_));
                    rs1.close();
                }

            };
            // Rewinds the result after the peek above, so the loop below starts again from the
            // first row and does not skip it.
            rs.beforeFirst();
            // A zero brought-forward balance produces no opening row. Negative balances are
            // coloured red and others green, using the same rule as the data rows.
            if (BBF != 0) {
                String colour;
                if (BBF < 0) {
                    colour = "red";
                } else {
                    colour = "green";

                };
                // The opening row leaves the date, reference, debit and credit cells empty and
                // fills only the description and the balance column.
                if (mode == 1 && UTD == 0) {
                    ApplicationHelper.appendHtml(output, "<tr><td></td><td></td><td>" + BBF_ + "</td>"
                            + "\t          <td></td>");
                    if (ShowEachCurrency && session.isMultiCurrency()) {
                        for (CurrencyColumn col : session.currencyColumns) {
                            if (col.getId() == 0) {
                                continue;
                            }
                            ApplicationHelper.appendHtml(output, "<td/><td/>");

                        }
                    }
                    ApplicationHelper.appendHtml(output, "<td class=\"red\"></td> \n"
                            + "<td class=\"green\"></td> \n"
                            + "<td class=\"" + colour + "\">" + ApplicationHelper.formatMoney(BBF, session.getCurrencyCode()) + "</td>   "
                            + "</tr>");
                };
                // The brought-forward entry reuses SN 0 (rowCount has not been incremented yet), so
                // data rows are numbered from 1.
                if (mode == 2 && UTD == 0) {
                    ApplicationHelper.appendHtml(output, "<Result SN=\"" + rowCount + "\" "
                            + "Date=\"\" \n"
                            + "EntryDate=\"\" \n"
                            + "Description=\"" + BBF_ + "\" "
                            + "RefNo=\"\" \n"
                            + "Debit=\"\" \n"
                            + "Credit=\"\"\n"
                            + "Currency=\" " + session.getCurrencyCode() + "\" "
                            + "Balance=\"" + ApplicationHelper.formatDecimal(BBF, 2) + "\" "
                            + "class=\"" + colour + "\" "
                            + "/>	");

                }

            };
            while (rs.next()) {
                if (altRow == 1) {
                    altRow = 0;

                } else {
                    altRow = 1;

                };
                // rowCount counts the listed rows. It is printed as Total Transactions and used as the
                // SN of each XML Result.
                rowCount += 1;
                TotalCredit += rs.getDouble("Credit");
                TotalDebit += rs.getDouble("Debit");
                // Balance is the stored running balance (SCurrentBal) of each record, not a sum
                // computed here from Debit and Credit.
                LastBalance_Down = rs.getDouble("Balance");
                String colour;
                if (rs.getDouble("Balance") < 0) {
                    colour = "red";
                } else {
                    colour = "green";

                };
                // Dates are formatted with the session's format and time zone. Entry and
                // transaction dates both use the row's DateTime_ as the second argument.
                if (mode == 1) {
                    ApplicationHelper.appendHtml(output, "<tr><td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("EDate"), rs.getString("DateTime_")) + "</td>"
                            + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("TDate"), rs.getString("DateTime_")) + "</td>"
                            + "<td>" + escapeHtml(rs.getString("Description")) + "</td>"
                            + "\t          <td><a onclick=\"loadPrintPop('" + rs.getString("Details") + "?ID=" + rs.getString("RefNo") + "&rto=1','"
                            + ApplicationHelper.translate(session, "Transaction Details") + ":" + rs.getString("RefNo") + "')\""
                            + "title=\"" + ApplicationHelper.translate(session, "View Transaction Details") + ": ID=" + rs.getString("RefNo") + "\" "
                            + " >" + rs.getString("RefNo") + "</a>"
                            + "</td>");
                    // A row's original amount (DAmount) goes only under its own currency's pair of
                    // columns: debit if IsCredit is 0, credit otherwise. The main Debit and Credit
                    // columns show the converted amount in the session currency. For example, 50
                    // at rate 3.2 shows 50 in its own column and 160 in the main column.
                    if (ShowEachCurrency && session.isMultiCurrency()) {
                        for (CurrencyColumn col : session.currencyColumns) {
                            if (col.getId() == 0) {
                                continue;
                            }
                            if (rs.getInt("Currency") == col.getId()) {
                                ApplicationHelper.appendHtml(output, "<td class=\"red\">" + 
                                    (rs.getInt("IsCredit") == 0 ? ApplicationHelper.formatMoney(rs.getDouble("DAmount"), session.getCurrencySymbol(rs.getInt("Currency"))) : "") + "</td>"
                                    + "<td class=\"green\">" + (rs.getInt("IsCredit") == 1 ? ApplicationHelper.formatMoney(rs.getDouble("DAmount"), session.getCurrencySymbol(rs.getInt("Currency"))) : "") + "</td>");
                                // Totals are created on first use per currency id. Slot 1 collects
                                // debits and slot 2 credits, and the footer reads them back with
                                // getTotal.
                                CurrencyTotals t = totals.get(rs.getInt("Currency"));
                                if (t == null) {
                                    t = new CurrencyTotals(rs.getInt("Currency"));
                                    totals.put(rs.getInt("Currency"), t);
                                }
                                //append amount
                                if (rs.getInt("IsCredit") == 0) {
                                    t.add(1, rs.getDouble("DAmount"));
                                } else {
                                    t.add(2, rs.getDouble("DAmount"));
                                }
                            } else {
                                ApplicationHelper.appendHtml(output, "<td/><td/>");
                            }
                        }
                    }
                    ApplicationHelper.appendHtml(output, "\t\t  <td class=\"red\">" + ApplicationHelper.formatMoney(rs.getDouble("Debit"), session.getCurrencyCode()) + "</td> \n"
                            + "<td class=\"green\">" + ApplicationHelper.formatMoney(rs.getDouble("Credit"), session.getCurrencyCode()) + "</td> \n"
                            + ((UTD == 0) ? ("<td class=\"" + colour + "\">" + ApplicationHelper.formatMoney(rs.getDouble("Balance"), session.getCurrencyCode()) + "</td>   ") : "")
                            + "</tr>");

                };
                // In the XML, Date holds the raw transaction date and EntryDate the raw entry
                // date. Debit, Credit and Balance are written to two decimals, and Type carries
                // the 3, 4 or 5 code from the query.
                if (mode == 2) {
                    ApplicationHelper.appendHtml(output, "<Result SN=\"" + rowCount + "\" "
                            + "Date=\"" + rs.getString("TDate") + "\" "
                            + "EntryDate=\"" + rs.getString("EDate") + "\" "
                            + "Description=\"" + escapeHtml(rs.getString("Description")) + "\" "
                            + "RefNo=\"" + rs.getString("RefNo") + "\" "
                            + "Debit=\"" + ApplicationHelper.formatDecimal(rs.getDouble("Debit"), 2) + "\" "
                            + "Credit=\"" + ApplicationHelper.formatDecimal(rs.getDouble("Credit"), 2) + "\" "
                            + "Currency=\" " + session.getCurrencyCode() + "\" "
                            + "Type=\" " + rs.getString("Type") + "  \" \n"
                            + ((UTD == 0) ? ("Balance=\"" + ApplicationHelper.formatDecimal(rs.getDouble("Balance"), 2) + "\" ") : "")
                            + "class=\"" + colour + "\" "
                            + "/>	");

                }

            };
            rs.close();
            if (mode == 1) {
                ApplicationHelper.appendHtml(output, "</tbody>");
                // The footer exists only with per-currency columns. Its four empty cells sit under
                // the date, date, description and reference columns, and the trailing empty cell
                // sits under Balance when UTD is 0.
                if (ShowEachCurrency && session.isMultiCurrency()) {
                    ApplicationHelper.appendHtml(output, "<tfoot><tr>");
                    ApplicationHelper.appendHtml(output, "<th/><th/><th/><th/>");
                    for (CurrencyColumn col : session.currencyColumns) {
                        if (col.getId() == 0) {
                            continue;
                        }
                        // A currency with no rows in range gets a fresh CurrencyTotals, so its
                        // footer cells show that object's totals instead of failing on a missing
                        // map entry.
                        CurrencyTotals t = totals.get(col.getId());
                        if (t == null) {
                            t = new CurrencyTotals(col.getId());
                        }
                        ApplicationHelper.appendHtml(output, "<th class=\"red\">" + ApplicationHelper.formatMoney(t.getTotal(1), session.getCurrencySymbol(col.getId())) + "</th>");
                        ApplicationHelper.appendHtml(output, "<th class=\"green\">" + ApplicationHelper.formatMoney(t.getTotal(2), session.getCurrencySymbol(col.getId())) + "</th>");
                    }
                    ApplicationHelper.appendHtml(output, "<th class=\"red\">" + ApplicationHelper.formatMoney(TotalDebit, session.getCurrencyCode()) + "</th>"
                            + "<th class=\"green\">" + ApplicationHelper.formatMoney(TotalCredit, session.getCurrencyCode()) + "</th>"
                            + (UTD == 0 ? "<th/>" : "") + "</tr></tfoot>");
                }
                ApplicationHelper.appendHtml(output, "</table></div>");
                // The two summary tables show the supplier details, then the period, the
                // brought-forward balance (only when non-zero and UTD is 0), the row count, the
                // converted debit and credit totals, and the carried-down balance when UTD is 0.
                ApplicationHelper.appendHtml(output, "<div class=\"col-sm-6\" >          <table class=\"table table-condensed table-striped table-hover\" >"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, session.getEntityLabel()) + "-ID" + ":</td>"
                        + "<td>" + escapeHtml(rsx.getString("ID")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Contact Name") + " :</td>"
                        + "<td>" + escapeHtml(rsx.getString("ContactName")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Company Name") + ":</td>"
                        + "<td>" + escapeHtml(rsx.getString("CompanyName")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Address") + ":</td>"
                        + "<td>" + escapeHtml(rsx.getString("Address")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                        + "<td>" + escapeHtml(rsx.getString("MobileNumber")) + "</td>"
                        + "</tr>"
                        + "</table></div>"
                        + "<div class=\"col-sm-6\" >"
                        + "          <table class=\"table table-condensed table-striped table-hover\" >"
                        + "<tr>"
                        + "<td    >" + ApplicationHelper.translate(session, "Duration of time") + ":</td>"
                        + "<td class=\"bold\" >" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), StartDate, "") + "  TO  " + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), StopDate, "") + "</td>"
                        + "</tr>"
                        + (BBF != 0 && UTD == 0 ? ("             <tr><td>" + ApplicationHelper.translate(session, "Balance Brought Forward") + ":</td>"
                        + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(BBF, session.getCurrencyCode()) + "</td>"
                        + "</tr>") : "")
                        + "<tr>"
                        + "<td    >" + ApplicationHelper.translate(session, "Total Transactions") + ":</td>"
                        + "<td class=\"bold\" >" + ApplicationHelper.formatNumber(rowCount) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Total Debit") + ":</td>"
                        + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(TotalDebit, session.getCurrencyCode()) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Total Credit") + ":</td>"
                        + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(TotalCredit, session.getCurrencyCode()) + "</td>"
                        + "</tr>"
                        + (UTD == 0 ? ("<tr><td>" + ApplicationHelper.translate(session, "Balance Carried Down") + ":</td>"
                        + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(LastBalance_Down, session.getCurrencyCode()) + "</td>"
                        + "</tr>") : "") + "</table></div>");
            };
            // Closes the data element opened before the rows. The Totals attributes mirror the
            // mode-1 summary, and the balance attributes are written only when UTD is 0.
            if (mode == 2) {
                ApplicationHelper.appendHtml(output, "<Totals \n"
                        + (UTD == 0 ? ("   		baalancebroughtforward=\"" + ApplicationHelper.formatDecimal(BBF, 2) + "\" ") : "")
                        + "   		TotalTransactions=\"" + ApplicationHelper.formatNumber(rowCount) + "\" "
                        + "TotalDebit=\"" + ApplicationHelper.formatDecimal(TotalDebit, 2) + "\" "
                        + "TotalCredit=\"" + ApplicationHelper.formatDecimal(TotalCredit, 2) + "\" "
                        + ((UTD == 0) ? ("BalanceC_O=\"" + ApplicationHelper.formatDecimal(LastBalance_Down, 2) + "\" ") : "")
                        + "Currency=\"" + session.getCurrencyCode() + "\" " + "   \n"
                        + "   />"
                        + "</data>");
            };
                rs.close();
                rsx.close();
                return true;
        }else{
        // Reached when no supplier has the ID. The reply from appendReply replaces the ledger, and
        // the false return makes renderPage skip the mail.
        rsx.close();
        session.showError("You are not allowed to view info for the specified record");
        ApplicationHelper.appendReply(output, session, null);
        return false;
        }
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        // A null value returns null rather than an empty string.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before single quotes are doubled, so a backslash in the value
        // cannot escape the closing quote. For example, O'Neil becomes O''Neil and a\' becomes
        // a\\''.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a plain-text value for use in HTML/XML content and attributes
    private static String escapeHtml(String value) {
        // A null value returns null, and string concatenation then writes it as the text null.
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added by the later replacements are not encoded
        // again. For example, a<b becomes a&lt;b rather than a&amp;lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Returns the same name used in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Supp_Ledger";
       
    }

}
