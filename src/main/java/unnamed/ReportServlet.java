package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of report pages. The page step is reachable under the names the subclasses override;
 * each name hands on to the next and the last one renders the plain page.
 */
public class ReportServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		renderReport(request, response, dbc, user);
	}

	public void renderReport(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		buildCardPage(request, response, dbc, user);
	}

	public void buildCardPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		super.renderPage(request, response, dbc, user);
	}

	/** the units of a raw material stock at the start of startDate, and the line that names it */
	public String[] getBalanceInfo(DbConnection db, UserSession session, String stockId, String startDate, String stopDate) {
		double[] q = getStockQuantities(db, session, stockId, startDate, stopDate);
		return new String[] { String.valueOf(q[0]), ApplicationHelper.translate(session, "Balance B/F as at") + " " + startDate };
	}

	/** the movements of a raw material stock between the dates, summed a row per date and type */
	public String buildCardQuery(UserSession session, String stockId, String startDate, String stopDate) {
		return "SELECT" + SqlBuilder.rawMaterialStockCardQuery(stockId, startDate, stopDate);
	}

	/**
	 * Opening balance, ins, outs and closing balance of a raw material stock between the dates:
	 * the closing balance is its units in stock less the movements entered after stopDate.
	 */
	public double[] getStockQuantities(DbConnection db, UserSession session, String stockId, String startDate, String stopDate) {
		QueryResult r = db.query("SELECT" + SqlBuilder.rawMaterialLaterMovementsQuery(stockId, stopDate));
		double closing = r.next() ? r.getDouble("UnitsInStock") - r.getDouble("Later") : 0;
		r.release();
		r = db.query("SELECT ifnull(sum(`c`.`Credit`),0) as `Ins`, ifnull(sum(`c`.`Debit`),0) as `Outs` FROM (" + buildCardQuery(session, stockId, startDate, stopDate) + ") `c`");
		r.next();
		double ins = r.getDouble("Ins");
		double outs = r.getDouble("Outs");
		r.release();
		return new double[] { closing - ins + outs, ins, outs, closing };
	}
}
