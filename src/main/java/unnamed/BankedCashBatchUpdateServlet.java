/*
 * Applies one approval decision to a batch of bank-lodgement records posted from a form, when the
 * request's rpMode is 4 or 5. It reads the selected lodgements through the shared bankedCashQuery
 * builder. Inside one transaction it updates each row that is still undecided with the chosen
 * type, approver, UTC time and comment, and logs each change. It then commits, and reports the
 * outcome as a session success or error message before writePage renders the response.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet( name = "Fin_BankedCash_BatchUpdate", 
urlPatterns = { "/Fin_BankedCash_BatchUpdate", 
    "/Fin_BankedCash_BatchUpdate.jsp" } )
public class BankedCashBatchUpdateServlet extends ApplicationServlet
{
   @Override
   public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession us )
   {
      ApplicationHelper.checkSession(request, response, us, dbc);       
      ApplicationHelper.checkAccess(request, us, dbc, "228", true);
      ApplicationHelper.getScriptName(request);
      StringBuilder sb = new StringBuilder();
      int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

      // Only rpMode 4 and 5 do any work. Every other mode skips to writePage with the builder
      // still empty.
      switch (rpMode) {
          case 4:
          case 5:
              {
                  try {
                      ApplicationHelper.loadSettings(request, dbc, us);

                      String str;

                      // Collapses doubled commas and then strips commas from both ends, so
                      // ",12,,15," becomes ",12,15," and then "12,15". The result is passed to the
                      // query as the "IDs" filter.
                      str = ApplicationHelper.trimChar(ApplicationHelper.getParam(request, "BLODGEMENTIDS").replace(",,", ","),',');
                      if (ApplicationHelper.isEmpty(str)) {
                          throw new ValidationException("No Bank-Lodgement record was specified");
                      }
                      String comment = ApplicationHelper.getParam(request, "Comment");

                      String type = ApplicationHelper.getParam(request, "Type") ;

                      String pRespn = "";


                      String action = "";
                      
                      // Only a Type of exactly "1" is labelled as approval. Any other value,
                      // including an empty one, takes the other label, yet that raw Type value is
                      // still what gets written into the Approved column.
                      if(ApplicationHelper.isEqual(type, "1")){
                          action = "Approved";
                      }else{
                          action = "Cancled";
                      }


                      Map<String,String> crxtra = new HashMap<>();

                      crxtra.put("IDs",str);
                      // Without permission 35 the lookup is narrowed to the user's own location,
                      // so IDs from other locations are silently not found rather than rejected.
                      if(!us.hasPermission(35))
                          crxtra.put("LocationID",us.getLocationId()+"");


                      // The rows are read before beginTransaction, and every update below runs
                      // inside that transaction.
                      QueryResult qr = dbc.executeQuery("SELECT " + (SqlBuilder.bankedCashQuery(us.getSetting("BankTransRevertionLimit"),crxtra)));

                      dbc.beginTransaction();

                      while (qr.next()) {

                          // Only rows whose Approved value is still 0 are changed and logged. Rows
                          // that already carry a decision are skipped, so posting the same IDs
                          // twice changes nothing the second time.
                          if (qr.getInt("Approved") == 0 ) {
                              dbc.executeUpdate("UPDATE `bankedcash` SET `Approved` = '" + sqlText(type) + "' ,"
                                      + "`DateApproved` = UTC_TIMESTAMP() ,"
                                      + "`ApprovedBy` = '" + us.getUserId() + "',"
                                      + "`Comment` = '" + sqlText(comment) + "' "
                                      + " where `bankedcash`.`ID` ='"+sqlText(qr.getString("ID"))+"'  ");


                              ApplicationHelper.logActivity(request, us, dbc, ApplicationHelper.translateForLog(us, action) + " " + ApplicationHelper.translateForLog(us, "Bank-Lodgement") + " " + ApplicationHelper.translateForLog(us, "with") + " ID:" + qr.getString("ID"));
                          }
                      }


                      qr.release();
                      ApplicationHelper.applyPendingChanges(request, dbc, us);

                      // The success message is added whenever the commit succeeds, even when no
                      // row matched or every row was skipped. A failed commit is turned into a
                      // ValidationException, so its error text reaches the user through the
                      // generic catch below.
                      if (dbc.commit())
                      {
                          us.addSuccessMessage(ApplicationHelper.translate(us, "Specified") + " " + ApplicationHelper.translate(us, "Bank-Lodgement") + " " + ApplicationHelper.translate(us, "updated") + " " + ApplicationHelper.translate(us, "to") + ": " + ApplicationHelper.translate(us, action));
                      }
                      else {
                          throw new ValidationException(dbc.getLastError());
                      }

                  } catch (SQLException ex) {
                      ApplicationHelper.logSqlError(dbc.getErrorContext(), ex, us, this.getServletInfo());
                  } catch (Exception ex) {
                      us.addErrorMessage(ex.getMessage());
                  }

                  break;
              }
          default:
              {
                  break;
              }
      }
      ApplicationHelper.writePage(request, response, dbc, us, ApplicationHelper.translate(us, ""), sb, rpMode);
   }


    // Doubles backslashes and single quotes so the text can sit inside a single-quoted SQL
    // literal; for example, O'Neil becomes O''Neil. A null input is returned as null.
    private static String sqlText(String value)
    {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() 
    {
    // This name is passed to logSqlError when a SQLException is caught.
    return "Fin_BankedCash_BatchUpdate";
}
}
