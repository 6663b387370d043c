/*
 * Serves the journal-entry view: an rpMode other than 1 to 5 builds a filter form, and modes 1 to
 * 3 turn the submitted filters into a paged journal query. Mode 1 writes an HTML table where each
 * journal row is followed by its account entries, fetched by a second query per journal. Mode 2
 * writes an XML <data> document with paging and a record total, and mode 3 only runs the query and
 * counts rows. Every branch fills one StringBuilder that is passed to ApplicationHelper.renderPage
 * with the mode and a translated title.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare name and its .jsp form map to this servlet; all of its work is done in the
 * overridden renderPage.
 */
@WebServlet(name = "Account_Journal_View", urlPatterns
    =
    {
        "/Account_Journal_View", "/Account_Journal_View.jsp"
    }
)
public class AccountJournalViewServlet extends JournalPoster
{

    // Access is checked before anything is built, and the second check passes code 514 and true.
    // Modes 4 and 5 leave the buffer empty, so only the title is rendered.
    @
    Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, DbConnection m_dbm, UserSession m_uh)
    {
        ApplicationHelper.checkAccess(request, response, m_uh, m_dbm);
        StringBuilder page = new StringBuilder();
        ApplicationHelper.checkAccess(request, m_uh, m_dbm, "514", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        int mode = ApplicationHelper.getIntParameter(request, "rpMode");
        String journalId = "";
        String description = "";
        String journalType = "";
        switch (mode)
        {
        case 1:
        case 2:
        case 3:
        {
            String startDate = ApplicationHelper.getStartDate(request, m_uh);
            String stopDate = ApplicationHelper.getStopDate(request, m_uh);
            // ValueDate is the date column used when DateObject is absent, and it is also the
            // form's default radio choice.
            String dateObject = "ValueDate";
            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject")))
            {
                dateObject = ApplicationHelper.getSanitizedParameter(request, "DateObject");
            }
            // A DateObject of -1 switches date filtering off: both bounds are blanked, so the
            // isNotEmpty checks below keep them out of the filter map.
            if (dateObject.equalsIgnoreCase("-1"))
            {
                startDate = "";
                stopDate = "";
            }

            // Each text filter becomes an empty string when its parameter is absent, which keeps
            // it out of the map.
            if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ID")))
            {
                journalId = ApplicationHelper.getSanitizedParameter(request, "ID");
            }
            else
            {
                journalId = "";
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "JournalType")))
            {
                journalType = ApplicationHelper.getSanitizedParameter(request, "JournalType");
            }
            else
            {
                journalType = "";
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Description")))
            {
                description = ApplicationHelper.getSanitizedParameter(request, "Description");
            }
            else
            {
                description = "";
            }

            // Only non-empty values become keys, and buildJournalFilter supplies everything after
            // the column list. For example, ID=12 with DateObject=-1 yields ID=12, DateObject=-1
            // and orderby=1 with no date bounds, since -1 itself is non-empty.
            Map queryArgs = new HashMap();
            if (ApplicationHelper.isNotEmpty(journalId))
            {
                queryArgs.put("ID", journalId);
            }
            if (ApplicationHelper.isNotEmpty(journalType))
            {
                queryArgs.put("JournalType", journalType);
            }
            if (ApplicationHelper.isNotEmpty(description))
            {
                queryArgs.put("Description", description);
            }
            if (ApplicationHelper.isNotEmpty(startDate))
            {
                queryArgs.put("startDate", startDate);
            }
            if (ApplicationHelper.isNotEmpty(stopDate))
            {
                queryArgs.put("stopDate", stopDate);
            }
            if (ApplicationHelper.isNotEmpty(dateObject))
            {
                queryArgs.put("DateObject", dateObject);
            }

            String orderby = "1";
            queryArgs.put("orderby", orderby);
            // createPaging gives both the column list and the limit clause. The limited query_ is
            // the one that runs, and it is also what the total counter and both paging builders
            // receive.
            QueryParts qp = ApplicationHelper.createPaging(request, m_uh);
            String query = "SELECT " + qp.selectColumns() + SqlBuilder.buildJournalFilter(queryArgs);
            String query_ = query + " " + qp.limitClause;
            QueryResult rs = m_dbm.executeQuery(query_);
            // the total is read before the entry queries of each journal run
            ApplicationHelper.countTotalRows(m_uh, m_dbm, qp, query_);
            int recordCount = 0;
            int rowStyle = 0;
            if (mode == 1)
            {

                ApplicationHelper.append(page, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead><tr>" + "<th st=\"1\">" + ApplicationHelper.translate(m_uh, "Ref No.") + "</th>" + "<th st=\"3\">" + ApplicationHelper.translate(m_uh, "Date") + "</th>" + "<th st=\"4\">" + ApplicationHelper.translate(m_uh, "Date/Time Entered") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(m_uh, "Description") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(m_uh, "Debit") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(m_uh, "Credit") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
            }
            if (mode == 2)
            {
                ApplicationHelper.append(page, "<data>" + ApplicationHelper.buildXmlPaging(m_uh, m_dbm, qp, query_));
            }

            boolean canDel = m_uh.hasPermission(516);
            // Rows are walked in all of modes 1 to 3, and in mode 3 only the counters move.
            // recordCount counts the rows of rs read here and is the figure shown in the summary
            // and the XML Totals.
            while (rs.next())
            {
                if ((rowStyle == 1))
                {
                    rowStyle = 0;
                }
                else
                {
                    rowStyle = 1;
                }
                recordCount++;
                if (mode == 1)
                {
                    // The cancel/revert link is added only when the user holds permission 516 and
                    // the journal's SourceID is 0. With SourceID 7, or without the permission, the
                    // cell holds the bare ID. Both dates use the user's format and time zone.
                    ApplicationHelper.append(page, "<tr><td>" + rs.getString("ID") + (!canDel || (rs.getInt("SourceID") != 0) ? "" : "<a href=\"Account_Journal_Del.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(m_uh, "Cancel/Revert Journal Entries") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>") + "</td>" + "<td>" + ApplicationHelper.formatDate(m_uh.dateFormat, m_uh.getTimeZone(), rs.getString("ValueDAte")) + "</td>" + "<td>" + ApplicationHelper.formatDateTime(m_uh.dateFormat, m_uh.getTimeZone(), rs.getString("DateTimeEntry")) + "</td>\t\t\t\n" + "<td class='link' onclick='pU.gueselinkpop($(this).text())' >" + rs.getString("Description") + "</td>" + "<td></td>" + "<td></td>" + "</tr>");

                    // One more query per journal fetches its entries with account code and name,
                    // in ascending CType order, so type 0 rows come before type 1.
                    String entryQuery = "select `account_entries`.* ,`accounts`.`Code` ,`accounts`.`Name`  ,`accounts`.`AccountType`  FROM `account_entries`,`accounts` WHERE `account_entries`.`JournalID`=" + rs.getString("ID") + " and `account_entries`.`AccountID`=`accounts`.`ID`" + " order by `CType` asc";
                    QueryResult rs2 = m_dbm.executeQuery(entryQuery);
                    while (rs2.next())
                    {
                        // CType 0 puts the amount under Debit with class in40, and CType 1 puts it
                        // under Credit with in60. Any other CType gets in60 and no amount. Account
                        // name and code are HTML-escaped.
                        ApplicationHelper.append(page, "<tr><td></td><td></td><td></td>" + "<td class='" + (rs2.getInt("CType") == 0 ? "in40" : "in60") + "'>" + ApplicationHelper.escapeHtml(rs2.getString("Name") + " - " + rs2.getString("Code")) + "</td>" + "<td>" + ((rs2.getInt("CType") == 0) ? ApplicationHelper.formatAmount(rs2.getDecimal("Amount"), m_uh.getCurrencyFormat()) : "") + "</td>" + "<td>" + ((rs2.getInt("CType") == 1) ? ApplicationHelper.formatAmount(rs2.getDecimal("Amount"), m_uh.getCurrencyFormat()) : "") + "</td>" + "</tr>");
                    }
                    rs2.close();
                }
            }
            if (mode == 1)
            {
                ApplicationHelper.append(page, "</tbody></table></div>");
                ApplicationHelper.append(page, ApplicationHelper.buildPaging(m_uh, m_dbm, qp, query_));
                ApplicationHelper.append(page, ApplicationHelper.buildSummary(m_uh, qp, "" + ApplicationHelper.translate(m_uh, "Total") + " " + ApplicationHelper.translate(m_uh, "Records"), ApplicationHelper.formatNumber((double) recordCount)));
            }
            if (mode == 2)
            {
                // The <data> element, opened with the XML paging block, is closed after the Totals
                // element.
                ApplicationHelper.append(page, "<Totals TotalRecords=\"" + ApplicationHelper.formatNumber((double) recordCount) + "\"/>" + "</data>");
            }
            rs.close();
        }
        break;

        case 4:
        case 5:
            break;

        default:
        {

            // The form posts to this same script, and its DateObject, ID, Description and
            // JournalType fields carry the names the query branch reads.
            ApplicationHelper.beginForm(page, m_uh, scriptName, new String[0]);
            ApplicationHelper.addDateRange(page, m_uh);
            ApplicationHelper.addFormRow(page, m_uh, "" + ApplicationHelper.translate(m_uh, "Date") + " " + ApplicationHelper.translate(m_uh, "parameter") + " " + ApplicationHelper.translate(m_uh, "to") + " " + ApplicationHelper.translate(m_uh, "use") + "", "" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"ValueDate\"  checked    />" + ApplicationHelper.translate(m_uh, "Value") + " " + ApplicationHelper.translate(m_uh, "Date") + "" + "  &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeEntry\"  />" + ApplicationHelper.translate(m_uh, "Date") + " " + ApplicationHelper.translate(m_uh, "Written") + " " + "\n");

            ApplicationHelper.addTextInput(page, m_uh, "ID", ApplicationHelper.translate(m_uh, "Journal ID"));
            ApplicationHelper.addTextInput(page, m_uh, "Description", ApplicationHelper.translate(m_uh, "Description") + "");
            ApplicationHelper.beginFormRow(page, m_uh, ApplicationHelper.translate(m_uh, "Post Type"));
            ApplicationHelper.append(page, "<select class=\"form-control\"  name=\"JournalType\" >");

            // The empty option applies no type filter, because an empty JournalType stays out of
            // the map. 0 is a fixed entry, and the rest are read from account_mapping sorted by
            // JournalType.
            ApplicationHelper.append(page, "<option value=\"\">" + ApplicationHelper.translate(m_uh, "Any") + "</option>");
            ApplicationHelper.append(page, "<option value=\"0\">" + ApplicationHelper.translate(m_uh, "Direct/Manual Entry") + "</option>");

            String query_ = "SELECT * FROM `account_mapping` order by `JournalType`  asc";

            QueryResult rs = m_dbm.executeQuery(query_);
            while (rs.next())
            {
                ApplicationHelper.append(page, "<option value=\"" + rs.getString("JournalType") + "\">" + rs.getString("TypeDescription") + "</option>");
            }
            rs.close();
            ApplicationHelper.append(page, "</select>");

            ApplicationHelper.endFormRow(page, m_uh);
            ApplicationHelper.endForm(page, m_uh, scriptName);

        }
        }

        String pageTitle = ApplicationHelper.translate(m_uh, "View") + " " + ApplicationHelper.translate(m_uh, "Journal Entries");
        ApplicationHelper.renderPage(request, response, m_dbm, m_uh, pageTitle, page, mode);
    }

    @
    Override
    public String getServletInfo()
    {
        return "Account_Journal_View";
    }
}
