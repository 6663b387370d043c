/*
 * Checks whether a scanned printout code was produced by this server and, if so, reopens the
 * matching document in a print popup. Only the default rpMode does work. A posted Code is split on
 * underscores, and its first part is compared with a truncated hash of the session's secret prefix
 * and the other parts. A match shows the document type, ID and writer and then emits a script for
 * that type's printer page. Offline ids starting "OF" are resolved to stored ids first. The scan
 * form is appended after any result.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PrintersAuthenticate", urlPatterns = {"/Sales_PrintersAuthenticate", "/Sales_PrintersAuthenticate.jsp"})
public class PrintersAuthenticateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        // Besides the general access check, the caller needs module privilege "201".
        ApplicationHelper.checkModulePrivilege(request, session, db, "201", true);


        String scriptName = ApplicationHelper.getScriptName(request);
        String messageCell = "";
        StringBuilder output = new StringBuilder();

        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        // Modes 1 to 5 add nothing; only the default branch verifies a code and shows the scan
        // form.
        switch (rpMode) {
            case 1:
                break;
            case 2:

                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;

            default:

                if (ApplicationHelper.hasValue(ApplicationHelper.getTextParam(request, "Code"))) {
                    // The code is trimmed before it is split on underscores.
                    String barCode = ApplicationHelper.getTextParam(request, "Code").trim();
                    //process the barcode string
                    String[] codes = ApplicationHelper.splitUnderscore("_", barCode);
                    // Two layouts are accepted: exactly four parts, or ten or more. Any other
                    // count is reported as an invalid barcode, and parts after the tenth are
                    // ignored.
                    if (codes.length == 4 || codes.length >= 10) {
                        // The first part is the check value, and type, id and user follow in both
                        // layouts.
                        String valid = codes[0];
                        String type = codes[1];
                        String id = codes[2];
                        String userId = codes[3];

                        String time = "";
                        String expected;
                        // In the long layout codes[3] is the creator, and the user moves to
                        // codes[4]. The check covers the secret prefix and all nine parts after
                        // the check value, joined with underscores. The short layout hashes the
                        // prefix, type, id and user, then applies hashValue to that hash.
                        if(codes.length>4){
                           //the longer code carries more fields
                        	String creatorId = codes[3];
                        	userId = codes[4];

                            String dt1 = codes[5];
                            String dt2 = codes[6];
                            String sub = codes[7];
                            
                            String _do = codes[8];
                            String realTotal = codes[9];
                            
                            expected =  ApplicationHelper.firstChars(ApplicationHelper.computeHash(ApplicationHelper.getSecretPrefix(session)+ "_" + type + "_" + id + "_" + creatorId + "_" + userId + "_"+ dt1+ "_" + dt2 + "_" + sub + "_" + _do + "_"+ realTotal),0, 5);
                        }else{
                            expected = ApplicationHelper.firstChars(ApplicationHelper.hashValue(ApplicationHelper.computeHash(ApplicationHelper.getSecretPrefix(session) + "_" + type + "_" + id + "_" + userId)),0, 5);
                        }
                        // The comparison is exact and case-sensitive; only a matching code shows
                        // details or opens a printout.
                        if (expected.equals(valid)) {
                            // Any "/" in the id is turned into "_" before it is displayed or
                            // looked up.
                            id = id.replace("/", "_");
                            //make it verbose
                            String typeName = session.accountTypes[ApplicationHelper.parseInt(type)];
                            ApplicationHelper.appendOutput(output, "<div class=\"success msgdata\">" +ApplicationHelper.localizeText(session,"CODE IS VALID") + "!<br/> " + "</div>");
                            ApplicationHelper.appendOutput(output, "<table class=\"table table-condensed table-striped\"><tbody>"
                                    + "<tr><td>"+ ApplicationHelper.localizeText(session,"Type") + ":</td> <td><span >   " + ApplicationHelper.localizeText(session,typeName) + "</span> </td> </tr>     \n"
                                    + "<tr><td>" + typeName + " ID:</td> <td><span >" + id + "</span> </td> </tr>     \n"
                                    + "<tr><td>" + ApplicationHelper.localizeText(session,"Written By") + "("+session.getUserLabel()+"-ID):</td> <td><span >   " + userId + "</span> </td> </tr>     \n"
                                    + "</tbody>" + "</table>");

                            // An id longer than three characters that starts with "OF" is looked
                            // up by OF_ID in its type's table: 1 invoice, 2 receipts, 4 invoicep,
                            // 11 invoice_d, 21 receipts_d. Types 3 and 31 clear the id, and any
                            // other type keeps it unchanged without a lookup.
                            if (id.length() > 3 && (id.substring(0, 2)).equals("OF")) {
                                String query = "";
                                String offlineRef = escapeSqlText(id);
                                switch (ApplicationHelper.parseInt(type)) {
                                    case 1:
                                        query = "select `ID` from `invoice` where `OF_ID`='" + offlineRef + "'";
                                        break;
                                    case 2:
                                        query = "select `ID` from `receipts` where `OF_ID`='" + offlineRef + "'";
                                        break;
                                    case 3:
                                        query = "";
                                        id = "";
                                        break;
                                    case 4:
                                        query = "select `ID` from `invoicep` where `OF_ID`='" + offlineRef + "'";
                                        break;
                                    case 11:
                                        query = "select `ID` from `invoice_d` where `OF_ID`='" + offlineRef + "'";
                                        break;
                                    case 21:
                                        query = "select `ID` from `receipts_d` where `OF_ID`='" + offlineRef + "'";
                                        break;
                                    case 31:
                                        query = "";
                                        id = "";
                                        break;
                                }

                                // When no stored row matches, the id is cleared, so no print
                                // script is emitted.
                                if (!query.isEmpty()) {
                                    QueryResult rst = db.query(query);
                                    if (rst.getRowCount() > 0) {
                                        rst.next();
                                        id = rst.getString("ID");
                                    } else {
                                        id = "";
                                    }
                                    rst.close();
                                }
                            }
                            // The script opens a printer page only for types 1 to 4; other types,
                            // such as 11 or 21, produce an empty script element.
                            if (ApplicationHelper.hasValue(id)) {
                                ApplicationHelper.appendOutput(output, "<script type=\"text/javascript\">");

                                switch (ApplicationHelper.parseInt(type)) {
                                    case 1:
                                        ApplicationHelper.appendOutput(output, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + id + "&rto=1\",\"" + ApplicationHelper.localizeText(session,"Print") + " " + session.getDocumentTitle() + ":" + id + "\");\n");
                                        break;
                                    case 2:
                                        ApplicationHelper.appendOutput(output, "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + id + "\",\"" + ApplicationHelper.localizeText(session,"Print Receipt") + ":" + id + "\");\n");
                                        break;
                                    case 3:
                                        ApplicationHelper.appendOutput(output, "loadPrintPop(\"Sales_JournalPrinter.jsp?_durl=1&ID=" + id + "\",\"" + ApplicationHelper.localizeText(session,"Print Journal") + ":" + id + "\");\n");
                                        break;
                                    case 4:
                                        ApplicationHelper.appendOutput(output, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + id + "&type=p\",\"" + ApplicationHelper.localizeText(session,"Print") + " " + session.getDocumentName() + ":" + id + "\");\n");
                                        break;

                                }
                                ApplicationHelper.appendOutput(output, "</script>");
                            }

                        } else {
                            // A mismatched check value and a wrong part count give the same
                            // message, so the page does not say which one failed.
                            ApplicationHelper.appendOutput(output, "<div class=\"error\"> " +ApplicationHelper.localizeText(session,"INVALID BARCODE") + "!!! <br/>"+ ApplicationHelper.localizeText(session,"or it was not generated by this Application Server")+"</div>");
                        }

                    } else {
                        ApplicationHelper.appendOutput(output, "<div class=\"error\"> "+ApplicationHelper.localizeText(session,"INVALID BARCODE") + "!!! <br/>"+ ApplicationHelper.localizeText(session,"or it was not generated by this Application Server")+"</div>");
                    }
                }

                // The scan form is appended on every default-mode request and posts Code back to
                // this page. The scan icon calls scanbrowser on the input.
                ApplicationHelper.appendOutput(output, "<div   style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_PrintersAuthenticate.jsp\" >    <br/>"+ApplicationHelper.localizeText(session,"Scan the Barcode into this box")+":  <input id=\"" + scriptName + "codeinput\" type=\"text\" name=\"Code\" value=\"\" size=\"8\" class=\"submitonenter\"/> <img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "codeinput',0)\"/><input type=\"submit\"  class=\" hide\" value=\"Authenticate\"  />"
                        + "</form>" + "</div>"
                        + "    </div>          \n");
                break;
        }

        // Every mode renders under the localized verification title.
        ApplicationHelper.renderPage(request, response, db, session,ApplicationHelper.localizeText(session,"Transaction Printouts Authenticity Verification"),  output, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Sales_PrintersAuthenticate";
    }

    // Doubles backslashes first, then single quotes; null comes back as null.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
