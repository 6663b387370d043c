/*
 * Shows and saves the company profile held in the `companyinfo` table. With no recognised rpMode,
 * the page renders a form filled from the first row, and a hidden rpMode of 5 sends the submission
 * back to the save branch. In modes 4 and 5 the page reads the posted fields and builds one UPDATE
 * from them. It then reloads the row into the session and, when the session's company-info count
 * is zero, copies the contact details into `off_locations` row 1. In every mode the page ends with
 * writePage, and modes 1–3 pass an empty content buffer.
 */
package unnamed;

import java.io.File;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin_Sett_CinfoEdit Company Information
 */
@WebServlet(
    name = "Admin_Sett_CinfoEdit",
    urlPatterns = {"/Admin_Sett_CinfoEdit","/Admin_Sett_CinfoEdit.jsp"}
)
public class CompanyInfoEditServlet extends ApplicationServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession)
    {
        // Both checks run before any parameter is read or any SQL is issued, and the access code
        // is passed unchanged.
        ApplicationHelper.checkLogin(request, response, userSession, connection);
        ApplicationHelper.checkAccess(request, userSession, connection, "31", true);

        String targetScript = ApplicationHelper.getScriptName(request);
        StringBuilder areaContent = new StringBuilder();
        // Only 1 to 5 have cases, so every other value, including whatever getIntParam yields for
        // a missing parameter, falls through to the default form branch.
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch(rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.prepareSettings(request, connection, userSession);
                    String qsql, qry = "";
                    String companyName = null;
                    // CompanyName is read only for users without full access. For full-access
                    // users it stays null, and the name column is never added to the UPDATE.
                    if(!userSession.hasFullAccess())
                        companyName = ApplicationHelper.getParam(request, "CompanyName");

                    String companySlogan = ApplicationHelper.getParamOrEmpty(request, "CompanySlogan");
			String legalRegNo = ApplicationHelper.getParamOrEmpty(request, "LegalRNo");
			String services = ApplicationHelper.getParamOrEmpty(request, "Services");

                    String contactName = ApplicationHelper.getParamOrEmpty(request, "ContactName");
                    // Address is read with getParamRaw rather than getParamOrEmpty, matching the
                    // htmleditable text area the form renders for it.
                    String address = ApplicationHelper.getParamRaw(request, "Address");
                    String state_Region = ApplicationHelper.getParamOrEmpty(request, "State_Region");
                    String country = ApplicationHelper.getParamOrEmpty(request, "Country");
                    String officePhone = ApplicationHelper.getParamOrEmpty(request, "OfficePhone");
                    String mobilePhone = ApplicationHelper.getParamOrEmpty(request, "MobilePhone");
                    String fax = ApplicationHelper.getParamOrEmpty(request, "Fax");
                    String Email = ApplicationHelper.getParamOrEmpty(request, "Email");
                    String website = ApplicationHelper.getParamOrEmpty(request, "Website");

                    // qry collects `col='value',` fragments. The name, address, region and country
                    // fragments are added only when hasValue passes, so an empty input leaves
                    // those stored values as they were. The fragments that follow are appended
                    // unconditionally and overwrite their columns even with empty strings.
                    qsql = "update `companyinfo`  set";
                    qry = "";
                    if(!userSession.hasFullAccess() && ApplicationHelper.hasValue(companyName))
                        qry += " `CompanyName`='" + escapeSqlText(companyName) + "',";

                    if (ApplicationHelper.hasValue(address))
                        qry += " `Address`='" + escapeSqlText(address) + "',";
                    if (ApplicationHelper.hasValue(state_Region))
                        qry += " `State_Region`='" + escapeSqlText(state_Region) + "',";
                    if (ApplicationHelper.hasValue(country))
                        qry += "`Country`= '" + escapeSqlText(country) + "',";

                    // This runs before the UPDATE is executed, so the session's company name and
                    // watermark are changed ahead of the database write.
                    if(!userSession.hasFullAccess() && !companyName.equalsIgnoreCase(userSession.getCompanyName()))
                    {
                        // 获取图片路径
                        String pUrl = userSession.settings.getProperty("ClientResPath") + "/ClientRes/";
       
                        // 更新公司 名称 当且仅当 输入的公司 名称 与 已存储的公司名称 不一致.
                        userSession.updateCompanyName(companyName, new File(pUrl + "watermark.png"));
                    }

                    // From here every fragment is written whatever its value.
                    qry += " `CompanySlogan`='" + escapeSqlText(companySlogan) + "',";
                    qry += " `LegalRNo`= '" + escapeSqlText(legalRegNo) + "',";
                    qry += " `Services`= '" + escapeSqlText(services) + "',";

                    qry += "`ContactName`= '" + escapeSqlText(contactName) + "',";
                    qry += "`OfficePhone`='" + escapeSqlText(officePhone) + "',";
                    qry += "`MobilePhone`='" + escapeSqlText(mobilePhone) + "',";
                    qry += "`Fax`='" + escapeSqlText(fax) + "',";
                    qry += "`Email`='" + escapeSqlText(Email) + "',";
                    // This final fragment has no trailing comma, so qry ends with a quote here and
                    // stripTrailing has no comma to drop in this sequence.
                    qry += "`Website`='" + escapeSqlText(website) + "'";

                    if(ApplicationHelper.hasValue(qry))
                        qry = ApplicationHelper.stripTrailing(qry, ',');
                    // The statement has no WHERE clause, so every row of `companyinfo` gets the
                    // new values. For example, with only Country "NG" and Website "w" set among
                    // the optional fields, it reads "update `companyinfo`  set `Country`= 'NG',
                    // ... `Website`='w'".
                    qsql += " " + qry;
                    if(ApplicationHelper.hasValue(qry))
                        connection.executeUpdate(qsql);

                    // The first row is read back and loaded into the session so that later pages
                    // see the saved values. first() positions the cursor before loadCompanyInfo
                    // reads it.
                    QueryResult companyInfoResults =  connection.executeQuery(" select * from  `companyinfo` limit 1");
                    companyInfoResults.first();
                    userSession.loadCompanyInfo(companyInfoResults);
                    companyInfoResults.close();

                    // Address parts are joined with spaces and the phones with a comma. For
                    // example, "12 Main", "Lagos" and "NG" become "12 Main Lagos NG", and phones
                    // "111" and "222" become "111,222". Only the row with ID 1 is touched.
                    if(userSession.getCompanyInfoCount()==0) {
                        qsql = "" +
                                 "UPDATE `off_locations` SET" +
                                 " `Address` = '" + escapeSqlText(address) + " " + escapeSqlText(state_Region) + " " + escapeSqlText(country) + "'," +
                                 "`PhoneNumber`='" + escapeSqlText(officePhone) + "," + escapeSqlText(mobilePhone) + "'," +
                                 "`OfficeEmail`='" + escapeSqlText(Email) + "'," +
                                 "`OfficeWebsite`='" + escapeSqlText(website) + "'" +
                                 " where `ID` =1  ";
                        connection.executeUpdate(qsql);
                    }

                    ApplicationHelper.logPageView(request, connection, userSession);
                    // The activity text is built from translated words around the session's entity
                    // label, so it follows the user's language.
                    ApplicationHelper.logActivity(request, userSession, connection, ApplicationHelper.translate(userSession, "Edited") + " " + ApplicationHelper.translate(userSession, userSession.getEntityLabel()) + " " + ApplicationHelper.translate(userSession, "Information"));
                    userSession.addSuccessMessage(""+userSession.getEntityLabel()+" Info Saved");
                } catch (SQLException ex) {
                    // A database failure is only logged, tagged with getServletInfo, and queues no
                    // user message. Any other exception's message is shown as an error instead.
                    ApplicationHelper.logError(connection.getWriter(), ex, userSession, getServletInfo());
                } catch (Exception e)
                {
                    userSession.addErrorMessage(e.getMessage());
                }
                // The reply is appended after the success path and after both failure paths alike.
                ApplicationHelper.appendReply(areaContent, userSession, null);
                break;
            default:
				String qry = "SELECT * FROM `companyinfo`  limit 1";
				String accountname ="";
                    String  disabled="";
				 if(!userSession.hasFullAccess())
				 	 disabled="";
				  else
				  	 disabled="disabled=\"disabled\"";
                QueryResult companyInfoResults = connection.executeQuery(qry);
                companyInfoResults.next();
                // The hidden rpMode of 5 is what routes the submitted form into the save branch.
                ApplicationHelper.writeHiddenParams(areaContent, userSession, targetScript, new String[]{"rpMode", "5"});
                // Only users without full access get a required, editable name field, because only
                // they can have the name saved. Full-access users get a plain field with the id
                // targetScript_CompanyName.
                if (!userSession.hasFullAccess())
                    ApplicationHelper.appendRequiredInputField(areaContent, userSession, "CompanyName", companyInfoResults.getString("CompanyName"), ApplicationHelper.translateField(userSession, userSession.getEntityLabel()) + " " + ApplicationHelper.translateField(userSession, "Name"), 150);
                else
                    ApplicationHelper.appendInputFieldWithId(areaContent, userSession, "CompanyName", companyInfoResults.getString("CompanyName"), ApplicationHelper.translateField(userSession, userSession.getEntityLabel()) + " " + ApplicationHelper.translateField(userSession, "Name"), targetScript + "_CompanyName");

                ApplicationHelper.appendInputField(areaContent, userSession, "CompanySlogan", companyInfoResults.getString("CompanySlogan"), ApplicationHelper.translateField(userSession, userSession.getEntityLabel()) + " " + ApplicationHelper.translateField(userSession, "Slogan"), 150);
                ApplicationHelper.appendInputField(areaContent, userSession, "LegalRNo", companyInfoResults.getString("LegalRNo"), ApplicationHelper.translateField(userSession, "Legal Reg. No"), 20);
                    // The Services text area is limited by its attributes to 100 characters and 2
                    // rows.
                    ApplicationHelper.appendTextAreaField(areaContent, userSession, "Services", companyInfoResults.getString("Services"), ApplicationHelper.translateField(userSession, "Activities/Services"), null, false, new String[]{"maxlength", "100", "rows", "2"});

                ApplicationHelper.appendInputField(areaContent, userSession, "ContactName", companyInfoResults.getString("ContactName"), ApplicationHelper.translateField(userSession, "Contact Name"), 50);
                // The Address text area carries the htmleditable class.
                ApplicationHelper.appendTextAreaField(areaContent, userSession, "Address", companyInfoResults.getString("Address"), ApplicationHelper.translateField(userSession, "Address"), "htmleditable", false, new String[]{"rows", "3"});
                ApplicationHelper.appendInputField(areaContent, userSession, "State_Region", companyInfoResults.getString("State_Region"), ApplicationHelper.translateField(userSession, "State/Region"), 20);
                ApplicationHelper.appendCountryField(areaContent, userSession, companyInfoResults.getString("Country"));
                ApplicationHelper.appendInputField(areaContent, userSession, "OfficePhone", companyInfoResults.getString("OfficePhone"), ApplicationHelper.translateField(userSession, "Office Phone"), 20);
                ApplicationHelper.appendInputField(areaContent, userSession, "MobilePhone", companyInfoResults.getString("MobilePhone"), ApplicationHelper.translateField(userSession, "Mobile Phone"), 20);
                ApplicationHelper.appendInputField(areaContent, userSession, "Email", companyInfoResults.getString("Email"), ApplicationHelper.translateField(userSession, "Email"), 50);
                ApplicationHelper.appendInputField(areaContent, userSession, "Website", companyInfoResults.getString("Website"), ApplicationHelper.translateField(userSession, "Website"), 50);

                // Footer scripts are written before the result set is closed. This keeps every
                // getString call above against an open cursor.
                ApplicationHelper.writeFooterScripts(areaContent, userSession, targetScript);
				companyInfoResults.close();
        }
        // The title combines translated "Edit", the entity label and "Information".
        ApplicationHelper.writePage(request, response, connection, userSession, ApplicationHelper.translateField(userSession, "Edit") + " " + ApplicationHelper.translateField(userSession, userSession.getEntityLabel()) + " " + ApplicationHelper.translateField(userSession, "Information"), areaContent, rpMode, false);
    }

    // Backslashes are doubled and single quotes are doubled, in that order, so O'Neil\ becomes
    // O''Neil\\. A null input returns null.
    private static String escapeSqlText(String value)
    {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // The name is used as the label in logError.
    @Override
    public String getServletInfo()
    {
        return "Admin_Sett_CinfoEdit";
    }
}
