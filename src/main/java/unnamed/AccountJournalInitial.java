/*
 * Rebuilds the accounting ledger from current balances. It first clears the journal, entry,
 * net-income and depreciation tables, then posts one opening journal per non-zero source: fixed
 * assets, customer receivables, supplier payables, stock, material stock, bank balances and cash
 * at hand. Each source follows the same steps: sum the balance with a query, insert an
 * account_journal row with the next sequence ID, read that ID back with getLastInsertId, then add
 * a dr and a cr line through the inherited addJournalEntry. All the work shares one transaction
 * committed at the end, and only the user with ID 1 may run it.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
@WebServlet(name = "Account_Journal_Initial", urlPatterns = { "/Account_Journal_Initial", "/Account_Journal_Initial.jsp" })
public class AccountJournalInitial extends AccountingUtil {

	// Nothing is appended to pageHtml and activetab stays 0, so renderPage gets an empty body. The
	// outcome reaches the user only through the info or error message set on the session.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "515",true);
		ApplicationHelper.getScriptName(request);
		String title = "Post Initial Journal Entry";
		
		StringBuilder pageHtml = new StringBuilder();
		int activetab = 0;
		try {

			// Any user other than ID 1 skips all writes and gets the ValidationException in the
			// else branch as the session error message.
			if (session.getUserId() == 1) {
				// One value date from getValueDate is shared by every journal row and entry posted
				// in this run.
				String valDate = ApplicationHelper.getValueDate();
				
				String desc = "Current payable,receivable , stock balances,Bank Balances,Fixed assets etc";
				db.beginTransaction();
				// Clearing happens before any posting. The sequence row named account_journal,
				// which the inserts below read through seq_next_val, is deleted along with the
				// tables. ApprDepr is zeroed and depreciation history dropped, in line with the
				// fixed-asset journal that ignores depreciation.
				db.executeUpdate("truncate table `account_bal`");
				db.executeUpdate("truncate table `account_entries`");
				db.executeUpdate("truncate table `account_journal`");
				db.executeUpdate("truncate table `account_netincome`");
				db.executeUpdate("delete FROM `sequences_id` where `Name`='account_journal'");
				db.executeUpdate("update `fixedassets` set `ApprDepr`=0");
				db.executeUpdate("truncate table `fixedassets_depre`");

				// Only assets with Status 1 are summed. A zero total posts no journal, and the
				// same holds for every source below.
				QueryResult fixed = db.executeQuery("select sum(`Amount`) as  `FixedAssets` from `fixedassets` where `Status`=1");
				fixed.next();
				double famount = fixed.getDouble("FixedAssets");
				if (famount != 0) {
					// TransactionAmount is written as the Java double text, e.g. 2500.0. The
					// journal ID is read with getLastInsertId right after the insert, before any
					// other statement runs.
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + famount + "'"
							+ ",`Description`='All Fixed Assets with depreciation ignored'"
							+ ",`ValueDate`='" + valDate + "'"
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
					int id = db.getLastInsertId();
					// Each journal gets two lines for the same amount, the first marked dr and the
					// second cr, so debit and credit totals match. The value 15 appears in every
					// pair: as the cr line here and as the dr line for suppliers.
					addJournalEntry(db, session, id, 1, 1, 0, famount, valDate);// dr
					addJournalEntry(db, session, id, 15, 1, 1, famount,	valDate);// cr

				}// //////END OF FIXED ASSETS

				QueryResult cus = db.executeQuery("select sum(`CurrentBal`) as  `ReceiveAble` from `customers`");
				cus.next();
				// Customer balances are negated before posting. A CurrentBal sum of -800 gives
				// camount 800, while a positive sum gives a negative amount that is still posted.
				double camount = -1.0 * cus.getDouble("ReceiveAble");
				if (camount != 0) {
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + camount + "'"
							+ ",`Description`='Current Receivable: " + session.getCustomerLabel()+ " net balances'" + ",`ValueDate`='" + valDate	+ "'"
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
					int id = db.getLastInsertId();
					addJournalEntry(db, session, id, 2, 1, 0, camount, valDate);// dr
					addJournalEntry(db, session, id, 15, 1, 1, camount,	valDate);// cr

				}// //////END OF CUSTOMER ACCOUNT
				QueryResult sup = db.executeQuery("select sum(`SCurrentBal`) as  `PayAbale` from `suppliers`");
				sup.next();
				double samount = sup.getDouble("PayAbale");
				if (samount != 0) {
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + samount + "'"
							+ ",`Description`='Current Payble: " + session.getSupplierLabel()+ " net balances'" + ",`ValueDate`='" + valDate + "'"							
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
					int id = db.getLastInsertId();
					// Supplier payables reverse the usual pattern: 15 is the dr line and 6 the cr
					// line. The first call also passes 0 where the other sources pass 1 in that
					// position.
					addJournalEntry(db, session, id, 15, 0, 0, samount,	valDate);// dr
					addJournalEntry(db, session, id, 6, 1, 1, samount, valDate);// cr

				}// //////END OF SUPPLIER ACCOUNT

				// stockLevel stays 0, so the two stock journals use 3 + 0 = 3 and 16 + 0 = 16 as
				// their dr arguments.
				int stockLevel = 0;
				// Stock value sums cost times units times ToGCRate per row. For example, 10 units
				// at cost 4 with rate 1.5 contribute 60.
				QueryResult stocks = db.executeQuery("SELECT sum(`UnitCostPrice`*`UnitsInStock`*`ToGCRate`) as `StockValue` from `stocks`");
				stocks.next();
				double stockamount = stocks.getDouble("StockValue");
				if (stockamount != 0) {
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + stockamount + "'"
							+ ",`Description`='Current Stock Value'" + ",`ValueDate`='"+ valDate + "'"
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");

					int id = db.getLastInsertId();
					addJournalEntry(db, session, id, (3 + stockLevel), 1, 0,stockamount, valDate);// dr
					addJournalEntry(db, session, id, 15, 1, 1, stockamount,valDate);// cr

				}// //////END OF GOODS IN STOCK
				// Same valuation as above, run over stocks_rawm and posted as a separate journal.
				stocks = db.executeQuery("SELECT sum(`UnitCostPrice`*`UnitsInStock`*`ToGCRate`) as `RawMStockValue` from `stocks_rawm`");
				stocks.next();
				stockamount = stocks.getDouble("RawMStockValue");
				if (stockamount != 0) {
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + stockamount + "'"
							+ ",`Description`='Current Material Stock Value'" + ",`ValueDate`='"+ valDate + "'"
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");

					int id = db.getLastInsertId();
					addJournalEntry(db, session, id, (16 + stockLevel), 1, 0,stockamount, valDate);// dr
					addJournalEntry(db, session, id, 15, 1, 1, stockamount,valDate);// cr

				}// //////END OF RAW MATERAL IN STOCK
				// Only bank accounts with a matching currency row contribute, each balance
				// converted by its currency's ToGCRate.
				QueryResult bank = db.executeQuery("SELECT sum(`CurrentBal`*`ToGCRate`) as `BankBalance` from `bankacc`,`currency` where `bankacc`.`Currency`=`currency`.`ID`");
				bank.next();
				double bankamount = bank.getDouble("BankBalance");
				if (bankamount != 0) {
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + bankamount + "'"
							+ ",`Description`='Current Balances in Bank Accounts'"
							+ ",`ValueDate`='" + valDate + "'"
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");

					int id = db.getLastInsertId();
					addJournalEntry(db, session, id, 5, 1, 0, bankamount,valDate);// dr
					addJournalEntry(db, session, id, 15, 1, 1, bankamount,valDate);// cr

				}// //////END OF BANK ACCOUNT
				// Cash at hand is derived rather than read. It is receipts with PaymentMode 0,
				// minus approved expenses with FundFrom 0, bankedcash rows with FundSource 0 and
				// vouchers with Mode 0. For example, 1000 - 200 - 300 - 100 gives 400.
				QueryResult cash = db.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashReceipts` from `receipts` where `PaymentMode`=0");
				cash.next();
				double ptcash = cash.getDouble("TotalCashReceipts");

				cash = db.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashExpenses` from `expensies` where `FundFrom`=0 AND `Approved`=1");
				cash.next();
				double cashExpenses = cash.getDouble("TotalCashExpenses");

				cash = db.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalBankedCash` from `bankedcash` where `bankedcash`.`FundSource`=0");
				cash.next();
				double bankedCash = cash.getDouble("TotalBankedCash");

				cash = db.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashPayment` from `pvoucher` where `Mode`=0");
				cash.next();

				double cashamount = ptcash - cashExpenses - bankedCash - cash.getDouble("TotalCashPayment");
				// A negative result is still posted, since only an exact 0.0 skips the entry.
				if (cashamount != 0.0) {
					db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
							+ "`TransactionAmount`='" + cashamount + "'"
							+ ",`Description`='Current Cash at Hand'"
							+ ",`ValueDate`='"+ valDate + "'"
							+ ",`DateTimeEntry`=UTC_TIMESTAMP()");

					int id = db.getLastInsertId();
					addJournalEntry(db, session, id, 4, 1, 0, cashamount,	valDate);// dr
					addJournalEntry(db, session, id, 15, 1, 1, cashamount,	valDate);// cr

				}

				// commitSession runs inside the transaction before db.commit. A failed commit
				// becomes a ValidationException, so the log and info message below are written
				// only on success.
				ApplicationHelper.commitSession(request, db, session);
				if (!db.commit())throw new ValidationException(db.getErrorMessage());

				ApplicationHelper.logActivity(request, session, db,ApplicationHelper.translate(session, "Made") + " "+ ApplicationHelper.translate(session, "Journal Entries") + " for " + desc);
				session.setInfoMessage(ApplicationHelper.localize(session,"Specified") + " " + desc+ " " + ApplicationHelper.localize(session,"Journal Entry") + " " + ApplicationHelper.localize(session, "saved"));

			} else {
				throw new ValidationException("Only User with ID: 1 can use this module");
			}

		} catch (SQLException sqlerror) {
			// SQL failures go to the database error handler. Other exceptions, including the
			// user-ID rejection, become the session error message.
			ApplicationHelper.handleDatabaseError(db.getWriter(), sqlerror,session, getServletInfo());
		} catch (Exception e) {
			session.setErrorMessage(e.getMessage());
		}

		ApplicationHelper.renderPage(request, response, db, session,ApplicationHelper.localize(session, title), pageHtml,activetab);
	}

	// The name returned here labels this servlet's SQL failures in handleDatabaseError.
	@Override
	public String getServletInfo() {
		return "Account_Journal_Initial";
	}
}
