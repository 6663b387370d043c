/*
 * Renders an HTML select of currencies for inclusion in another page. Request parameters whose
 * names start with A can replace the select's name, id, disabled flag, onchange script and
 * validation message. One option is then written for each row of the currency table, after a
 * placeholder option. The row whose ID equals the ACurrency parameter is marked selected, and the
 * placeholder is marked selected when ACurrency is the empty string. Each option also carries
 * rate, symbol, name and word attributes for client-side script to read.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a select element listing the currencies from the currency table.
 */
@WebServlet(
        name = "Currency2",
        urlPatterns = {"/Currency2", "/Currency2.jsp"}
)
public class CurrencyOptionsServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setCache30Minutes(response);


        String currentScript = ApplicationHelper.getScriptName(request);

        PrintWriter out = response.getWriter();

        QueryResult qr;
        String userID = session.getUserId() + "",
                currentCurrencyID;

        String currency = "Currency";
        // The default id joins the current script name with the suffix CurrencyID. A non-empty
        // ACurrencyID parameter replaces it.
        String currencyID = currentScript + "CurrencyID";
        String isDisabled = "";
        String onChange = "";
        String currencyErrmsg = "";

        // This is the ID to preselect. It is compared as a string with each row's ID column.
        currentCurrencyID = ApplicationHelper.getParam(request, "ACurrency");//-- current selected item value

        if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ACurrencyID"))) {
            currencyID = ApplicationHelper.getParam(request, "ACurrencyID");

        }

        if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ACurrencyName"))) {
            currency = ApplicationHelper.getParam(request, "ACurrencyName"); // select name

        }

        if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ACurrencyDisabled"))) {
            isDisabled = ApplicationHelper.getParam(request, "ACurrencyDisabled");

        }

        if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ACurrency_onchange"))) {
            onChange = ApplicationHelper.getParam(request, "ACurrency_onchange");

        }

        if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ACurrency_Errmsg"))) {
            currencyErrmsg = ApplicationHelper.getParam(request, "ACurrency_Errmsg");

        }

        // The onchange text is JavaScript-escaped here and then HTML-escaped when it is written
        // into the attribute below, so both escapes apply, in that order.
        if (ApplicationHelper.hasText(onChange)) {
            onChange = ApplicationHelper.escapeJs(onChange);
        }
        ApplicationHelper.writeHtml(out, "<select    ");
        // Only the exact value true adds the disabled attribute. Any other non-empty value is
        // ignored.
        if (ApplicationHelper.hasText(isDisabled)) {
            if (ApplicationHelper.isEqual(isDisabled, "true")) {
                ApplicationHelper.writeHtml(out, "disabled=\"disabled\"");
            }
        }
        ApplicationHelper.writeHtml(out, "  name=\"" + ApplicationHelper.escapeHtml(currency) + "\" id=\"" + ApplicationHelper.escapeHtml(currencyID) + "\" ");
        if (ApplicationHelper.hasText(onChange)) {
            ApplicationHelper.writeHtml(out, " onchange=\"" + ApplicationHelper.escapeHtml(onChange) + "\" ");
        }
        if (ApplicationHelper.hasText(currencyErrmsg)) {
            ApplicationHelper.writeHtml(out, " class=\"valid\" errmsg=\"" + ApplicationHelper.escapeHtml(currencyErrmsg) + "\" ");
        }
        ApplicationHelper.writeHtml(out, " style=\"width:100px\"> ");
        // The placeholder option has an empty value and rate 1. Its label is the translated word
        // Select.
        ApplicationHelper.writeHtml(out, "<option togcrate='1' valuesymbol=\"\" value valueword=\"\" value=\"\"");


        if (ApplicationHelper.isEqual(currentCurrencyID, "")) {
            ApplicationHelper.writeHtml(out, " selected ");
        }
        ApplicationHelper.writeHtml(out, ">" + ApplicationHelper.translate(session, "Select") + "</option>\n");
        // Every row of the currency table is listed. The query has no ORDER BY, so the options
        // follow whatever order the database returns.
        qr = db.executeQuery("select * from `currency`");

        while (qr.next()) {
            // ToGCRate, HtmlEntity and ID are written as stored, while Name and Word pass through
            // escapeHtml.
            ApplicationHelper.writeHtml(out, "<option togcrate=\"" + qr.getString("ToGCRate") + "\" valuesymbol=\"" + qr.getString("HtmlEntity") + "\"   valuename=\"" + ApplicationHelper.escapeHtml(qr.getString("Name")) + "\" valueword=\"" + ApplicationHelper.escapeHtml(qr.getString("Word")) + "\" value=\"" + qr.getString("ID") + "\" ");
            if (ApplicationHelper.isEqual(currentCurrencyID, qr.getString("ID"))) {
                ApplicationHelper.writeHtml(out, " selected ");
            }
            // The visible label is Name followed directly by Word, with no separator between them.
            ApplicationHelper.writeHtml(out, ">" + ApplicationHelper.escapeHtml(qr.getString("Name")) + "" + ApplicationHelper.escapeHtml(qr.getString("Word")) + "</option>\n");
        }
        qr.close();
        ApplicationHelper.writeHtml(out, "</select>\n");
    }

    @Override
    public String getServletInfo() {
        return "Currency2";
    }


}
