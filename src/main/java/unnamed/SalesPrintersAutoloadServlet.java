/*
 * Shows a form where the user picks a transaction type and types or scans an ID, and after a
 * submit also writes a script that opens the print popup for that transaction. rpMode values 1 to
 * 5 build no body; any other value reads TTYpe and Code. A scanned code with at least four
 * underscore parts is first split into its type and ID. A code starting with OF is then looked up
 * in the table for its type to get the internal ID. Access and privilege checks run before any
 * parameter is read, and the form is rebuilt after every submit with the last type still selected.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here; the form below posts back to the .jsp path.
 */
@WebServlet(name = "Sales_PrintersAutoload", urlPatterns = {"/Sales_PrintersAutoload", "/Sales_PrintersAutoload.jsp"})
public class SalesPrintersAutoloadServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        // The access check and the module-privilege check both run before any request parameter is
        // read or any HTML is built.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "206", true);
        String formPrefix = ApplicationHelper.getScriptName(request);
        String pageerror = "";
        StringBuilder htmlContent = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        // For rpMode 1 to 5 htmlContent stays empty, so writePage gets an empty body; only the
        // default branch builds the form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default: {
                int ttype = 0;
                // TTYpe is parsed only when present, so a first visit keeps ttype at 0. No case
                // below matches 0, so no lookup runs and no popup script is written, but the form
                // still renders.
                if (ApplicationHelper.hasValue(ApplicationHelper.getStringParameter(request, "TTYpe"))) {
                    ttype = ApplicationHelper.parseIntParameter(request, "TTYpe");
                }

                String code = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getStringParameter(request, "Code"))) {
                    code = ApplicationHelper.getStringParameter(request, "Code");
                }
                // a scanned code carries the transaction type and ID as its 2nd and 3rd parts
                if (code.contains("_")) {
                    // For example, code A_2_77_B splits into four parts, giving ttype 2 and code
                    // 77. A code with fewer than four parts keeps its underscores and the
                    // submitted ttype.
                    String s[] = ApplicationHelper.split("_", code);
                    if (s.length >= 4) {
                        ttype = ApplicationHelper.parseIntOrZero(s[1]);
                        code = s[2];
                    }
                }
                // resolve an OF_ID code to the internal transaction ID
                if (code.length() > 3 && code.substring(0, 2).equals("OF")) {
                    code = code.replace("/", "_");
                    // Backslashes are doubled and single quotes doubled so the code stays inside
                    // the quoted SQL literal below.
                    String sqlCode = code.replace("\\", "\\\\").replace("'", "''");
                    String q = "";
                    // Each type reads its own table. Types 3 and 31 clear the code, so no popup
                    // opens for them. A type with no case leaves q empty, skips the lookup and
                    // keeps the code unchanged.
                    switch (ttype) {
                        case 1: {
                            q = "select `ID` from `invoice` where `OF_ID`='" + sqlCode + "'";
                            break;
                        }
                        case 2: {
                            q = "select `ID` from `receipts` where `OF_ID`='" + sqlCode + "'";
                            break;
                        }
                        case 3: {
                            q = "";
                            code = "";
                            break;
                        }
                        case 4: {
                            q = "select `ID` from `invoicep` where `OF_ID`='" + sqlCode + "'";
                            break;
                        }

                        case 11: {
                            q = "select `ID` from `invoice_d` where `OF_ID`='" + sqlCode + "'";
                            break;
                        }
                        case 21: {
                            q = "select `ID` from `receipts_d` where `OF_ID`='" + sqlCode + "'";
                            break;
                        }
                        case 31: {
                            q = "";
                            code = "";
                            break;
                        }
                    }
                    if (!q.isEmpty()) {
                        QueryResult qR = db.query(q);
                        // Only the first matching row's ID is used. When no row matches, the code
                        // is cleared and no script is written.
                        if (qR.getRowCount() > 0) {
                            qR.next();
                            code = qR.getString("ID");
                        } else {
                            code = "";
                        }
                        // The result is freed after its value is read, on both the match and
                        // no-match paths.
                        qR.free();
                    }

                }
                // A script is written only when a code survived the steps above; an empty code
                // shows just the form.
                if (ApplicationHelper.isNotEmpty(code)) {
                    // The code is escaped before being placed inside the JavaScript string
                    // literals, both in the URL and in the popup title.
                    code = ApplicationHelper.escapeJs(code);
                    ApplicationHelper.appendHtml(htmlContent,
                            "<script type=\"text/javascript\">$(document).ready(function(){");
                    // Types 1 to 4 open the printers with _durl=1, and 11, 21 and 31 pass del=1 to
                    // the same printers. A ttype with no case leaves an empty ready handler.
                    switch (ttype) {
                        case 1: {
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + code + "&rto=1\",\"Print \"+UserPreferences['InvoiceLabel']+\":" + code + "\");\n");
                            break;
                        }
                        case 2: {
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + code + "\",\"Print Receipt:" + code + "\");\n");
                            break;
                        }
                        case 3: {
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_JournalPrinter.jsp?_durl=1&ID=" + code + "\",\"Print \"+UserPreferences['FundNoteLabel']+\":" + code + "\");\n");
                            break;
                        }
                        case 4: {
                            // Quotations reuse the invoice printer and add type=p.
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + code + "&type=p\",\"Print \"+UserPreferences['QuotationLabel']+\":" + code + "\");\n");
                            break;
                        }
                        case 11: {
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_InvoicePrinter.jsp?del=1&ID=" + code + "\",\"Print \"+UserPreferences['InvoiceLabel']+\":" + code + "\");\n");
                            break;
                        }
                        case 21: {
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_ReceiptPrinter.jsp?del=1&ID=" + code + "\",\"Print Receipt:" + code + "\");\n");
                            break;
                        }
                        case 31: {
                            ApplicationHelper.appendHtml(htmlContent,
                                    "loadPrintPop(\"Sales_JournalPrinter.jsp?del=1&ID=" + code + "\",\"Print \"+UserPreferences['FundNoteLabel']+\":" + code + "\");\n");
                            break;
                        }
                    }
                    ApplicationHelper.appendHtml(htmlContent, "});</script>");
                }

                // The form is always rebuilt, with the option matching the current ttype marked
                // selected. The Code field is always empty, ready for the next scan. Each DELETED
                // option appears only when session.hasPermission returns true for its number.
                ApplicationHelper.appendHtml(htmlContent,
                        "<div   style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_PrintersAutoload.jsp\" ><label > Transaction Type    "
                        + " <select name=\"TTYpe\" > "
                        + "\t\t\t\t<option value=\"1\" " + (ttype == 1 ? " selected " : "") + ">" + session.getInvoiceLabel() + "</option>"
                        + (session.hasPermission(220) ? "\t\t\t\t<option value=\"11\" " + (ttype == 11 ? " selected " : "") + ">DELETED " + session.getInvoiceLabel() + "</option>" : "")
                        + "\t\t\t\t<option value=\"4\" " + (ttype == 4 ? " selected " : "") + ">" + session.getQuotationLabel() + "</option>"
                        + "\t\t\t\t<option value=\"2\" " + (ttype == 2 ? " selected " : "") + ">" + ApplicationHelper.translate(session, "Receipt") + "</option>"
                        + (session.hasPermission(221) ? "\t\t\t\t<option value=\"21\" " + (ttype == 21 ? " selected " : "") + ">" + ApplicationHelper.translate(session, "DELETED Receipt") + "</option>" : "")
                        + "\t\t\t\t<option value=\"3\" " + (ttype == 3 ? " selected " : "") + ">" + session.getFundNoteLabel() + "</option>"
                        + (session.hasPermission(227) ? "\t\t\t\t<option value=\"31\" " + (ttype == 31 ? " selected " : "") + ">" + ApplicationHelper.translate(session, "DELETED") + " " + session.getFundNoteLabel() + "</option>" : "")
                        + "    </select> " + "</label>"
                        + "<br/>"
                        + "    <label> Enter the ID:  <input id=\"" + formPrefix + "codeinput\" type=\"text\" name=\"Code\" value=\"\" class=\"submitonenter\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + formPrefix + "codeinput',0)\"/>"
                        + "<input type=\"submit\"  class=\"btn btn-primary\" value=\"Auto Open\"  /></label>"
                        + "</form>"
                        + "</div>"
                        + "    </div>          \n");

            }
        }

        // writePage gets rpMode too, so the same call serves both the empty modes and the form
        // mode.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Auto Open Transaction Printouts By Entering The ID"), htmlContent, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This returns the same name as the servlet mapping.
        return "Sales_PrintersAutoload";
    }

}
