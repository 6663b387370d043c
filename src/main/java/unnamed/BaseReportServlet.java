package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of report pages. The page step is reachable under the names the subclasses override;
 * each name hands on to the next and the last one renders the plain page.
 */
public class BaseReportServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		processReport(request, response, dbc, user);
	}

	public void processReport(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		buildStockCard(request, response, dbc, user);
	}

	public void buildStockCard(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		super.renderPage(request, response, dbc, user);
	}

	/** a product stock's balance brought forward at startDate and its narrative */
	public String[] getOpeningBalance(DbConnection db, UserSession session, String stockId, String startDate, String stopDate) {
		double[] b = computeBalances(db, session, stockId, startDate, stopDate, 0);
		return new String[] { String.valueOf(b[0]), ApplicationHelper.translate(session, "Balance B/F as at") + " " + startDate };
	}

	/** the movements of a product stock between the dates, one row each (entry or transaction dates) */
	public String buildDetailSql(UserSession session, String stockId, String startDate, String stopDate, int dateMode) {
		return "SELECT" + SqlBuilder.stockCardDetailQuery(stockId, startDate, stopDate, dateMode);
	}

	/** the movements of a product stock between the dates, summed a row per date and type */
	public String buildSimpleSql(UserSession session, String stockId, String startDate, String stopDate, int dateMode) {
		return "SELECT" + SqlBuilder.stockCardSummaryQuery(stockId, startDate, stopDate, dateMode);
	}

	/**
	 * Opening balance, ins, outs and closing balance of a product stock between the dates: the
	 * closing balance is its units in stock less the movements entered after stopDate.
	 */
	public double[] computeBalances(DbConnection db, UserSession session, String stockId, String startDate, String stopDate, int dateMode) {
		QueryResult r = db.query("SELECT" + SqlBuilder.stockLaterMovementsQuery(stockId, stopDate, false));
		double closing = r.next() ? r.getDouble("UnitsInStock") - r.getDouble("Later") : 0;
		r.release();
		r = db.query("SELECT ifnull(sum(`d`.`Credit`),0) as `Ins`, ifnull(sum(`d`.`Debit`),0) as `Outs` FROM (SELECT"
				+ SqlBuilder.stockCardDetailQuery(stockId, startDate, stopDate, 0) + ") `d`");
		r.next();
		double ins = r.getDouble("Ins");
		double outs = r.getDouble("Outs");
		r.release();
		return new double[] { closing - ins + outs, ins, outs, closing };
	}
}
