/*
 * Adds or edits one customer price discount level, a name plus a percentage, in `customer_dlevel`.
 * Outside modes 1 to 5 it draws a form, filled in when ID names an existing row, that posts back
 * with rpMode 5. In mode 4 or 5 a positive ID updates that level and copies its percentage to
 * every customer assigned to it, while any other ID inserts a new level.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: PriceDiscountLevel_Edit
 *
 */
@WebServlet(name = "PriceDiscountLevel_Edit", urlPatterns = {
    "/PriceDiscountLevel_Edit",
    "/PriceDiscountLevel_Edit.jsp"
})
public class PriceDiscountLevelEditServlet extends ApplicationServlet {

   public PriceDiscountLevelEditServlet() {
      super();
   }

   @Override
   public void renderPage(HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session) {
      PageUtils.checkAccess(request, response, session, db);
      // Both this page and the level list check access against the same "209" key.
      PageUtils.checkAccess(request, session, db, "209", true);
      final String scriptName = PageUtils.getScriptName(request);

      final StringBuilder ret = new StringBuilder();

      final int rpMode = PageUtils.getIntParameter(request, "rpMode");
      QueryResult record = null;
      int editID;
      StringBuilder sql = new StringBuilder();
      switch (rpMode) {
         case 4:
         case 5:

            try {
               PageUtils.prepareRequest(request, db, session);

               final int ID = PageUtils.getIntValue(request, "ID");
               // Both text values are escaped once here and then quoted in whichever statement
               // runs. The percentage is written as a quoted string.
               final String percentdiscount = PageUtils.escapeSql(PageUtils.getStringParameter(request, "PercentDiscount"));
               final String Name = PageUtils.escapeSql(PageUtils.getStringParameter(request, "Name"));

               if (ID > 0) {

                  // The customers update runs before the level itself is changed. Saving level 3
                  // with 12.5 sets PriceDiscountPercent to '12.5' for every customer whose
                  // PriceDiscountLevel is 3.
                  db.executeUpdate("update `customers` set `PriceDiscountPercent`='" + percentdiscount + "' where `PriceDiscountLevel`=" + ID);

                  sql.append("update `customer_dlevel` ");
                  sql.append(" set");
                  sql.append("`Name`=");
                  sql.append("'").append(Name).append("'").append(",");
                  sql.append("`PercentDiscount`=");
                  sql.append("'").append(percentdiscount).append("' ");
                  sql.append(" where `ID`=").append(ID).append("");
               } else {

                  sql.append("insert into `customer_dlevel` ");
                  sql.append(" set");
                  sql.append("`PercentDiscount`=");
                  sql.append("'").append(percentdiscount).append("' ").append(",");
                  sql.append("`Name`=");
                  sql.append("'").append(Name).append("' ");
               }
               db.executeUpdate(sql.toString());
               // editID is used only in the log entry and the success message. For a new level it
               // is the key of the row just inserted.
               if (ID == 0) {

                  editID = db.getLastInsertId();
               } else {
                  editID = ID;
               }

               PageUtils.finishRequest(request, db, session);

               PageUtils.logActivity(request, session, db, PageUtils.translateForLog(session, "Updated") + " " + PageUtils.translateForLog(session, session.getEntityLabel()) + " "
                       + PageUtils.translateForLog(session, "Price") + " " + PageUtils.translateForLog(session, "Level Reduction") + " "
                       + PageUtils.translateForLog(session, "with") + " ID: " + editID);
               session.setSuccessMessage("Specified  " + session.getEntityLabel() + " Price Level Reduction with ID: " + editID + " updated");
            } catch (final SQLException exp) {
               PageUtils.logDatabaseError(db.getConnection(), exp, session, getServletInfo());
            } catch (final Exception e) {
               session.setErrorMessage(e.getMessage());
            }
            // The reply is appended whether the save succeeded or failed.
            PageUtils.appendReply(ret, session, null);
            break;
         case 3:
         case 2:
         case 1:

            break;

         default:
            // ID 0, as sent by the Add links on the list page, skips the lookup and draws an empty
            // form for a new level.
            editID = PageUtils.getIdParameter(request, "ID");

            if (editID > 0) {
               record = db.query("SELECT * FROM `customer_dlevel` where  `ID`=" + editID + "");
               // An unknown ID sets an error and leaves the switch before any field is written, so
               // the page body stays empty.
               if (!record.next()) {
                  session.setErrorMessage(PageUtils.translate(session, "Record") + " " + " " + PageUtils.translate(session, "not found"));
                  record.close();
                  break;
               }
            }

            PageUtils.writeHiddenFields(ret, session, scriptName, "rpMode", "5");
            // record is null only for an ID of 0 or less, so every field starts empty and the
            // saved form inserts a new level.
            PageUtils.writeLabeledField(ret, session, "ID", record != null ? record.getString("ID") : "", " ID", scriptName + "_ID");
            PageUtils.writeTextInput(ret, session, "Name", record != null ? record.getString("Name") : "", PageUtils.translate(session, "Name"));
            PageUtils.writeDecimalField(ret, session, "PercentDiscount", record != null ? PageUtils.toStringOrEmpty(record.getDouble("PercentDiscount")) : "", "%", PageUtils.translate(session, "Percent Reduction"), true, scriptName);

            PageUtils.writeSaveButtons(ret, session, scriptName);

            if (record != null) {
               record.close();
            }
            break;
      }

      PageUtils.outputPage(request, response, db, session, PageUtils.translate(session, "Edit") + " " + session.getEntityLabel() + " " + PageUtils.translate(session, "Price Level Reduction"), ret, rpMode);

   }

   @Override
   public String getServletInfo() {
      return "PriceDiscountLevel_Edit";
   }
}
