/*
 * Returns the active expense subcategories of one category, either as HTML option elements (rpMode
 * 1) or as an XML-like data block of Result elements closed by a Totals count (rpMode 2).
 * CategoryID narrows the query and the "selected" parameter decides which row is marked. Mode 3
 * runs the query but emits nothing, and any other mode leaves the buffer empty. The buffer is
 * written straight to the response with HTML headers and a 30-minute cache, not through the page
 * template the other servlets use.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesSubCategorygetter", urlPatterns = {"/Fin_ExpensesSubCategorygetter","/Fin_ExpensesSubCategorygetter.jsp"})
public class ExpensesSubCategoryGetterServlet extends ApplicationServlet {
 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response,
                               DbConnection db, UserSession session) 
  {
  // Access is checked at level 5 before any parameter is read; the script-name result is discarded
  // here.
  ApplicationHelper.checkAccessLevel(request, response, session,db,5);
  ApplicationHelper.getScriptName(request);
  StringBuilder buf = new StringBuilder();
  int rpMode =  ApplicationHelper.getRpMode(request,"rpMode");


  switch(rpMode)
  {
    case 1:
    case 2:
    case 3:
    {
  String sql;

  String parent = ApplicationHelper.getParamValue(request, "CategoryID");

      String selected = ApplicationHelper.getParamValue(request, "selected");

      // Only the select-field prefix of the paging object is used; its paging clause is never
      // appended, so every matching row is returned.
      final QueryParts paging = ApplicationHelper.createPaging(request,session);
      
	sql = "SELECT " + paging.getSelectFields() + SqlBuilder.expenseSubcategoryQuery();
    
        sql += " and `expense_subcategory`.`Status`=1" ;
      if(ApplicationHelper.isPresent(parent))
	{
        // Long.parseLong turns the value into a number before it enters the SQL; a non-numeric
        // CategoryID throws NumberFormatException, which SneakyThrows lets escape unchecked.
        sql += " and   `CategoryID` = " + Long.parseLong(parent.trim()) + "";
	}
      else
	{
        sql += " and   `CategoryID` = 0 ";
	}


    QueryResult results = db.query(sql);
    int count = 0;
    int isSelected = 0 ;

    if (rpMode == 1) 
    {
      ApplicationHelper.appendHtml(buf, "<option value=\"\" >" + ApplicationHelper.translate(session, "Any") + "</option>");
    }
   if (rpMode == 2) 
    {
      ApplicationHelper.appendHtml(buf, "<data>");
      // The XML form opens with an "Any" entry with SN 0 and an empty ID, mirroring the blank
      // option of mode 1.
      ApplicationHelper.appendHtml(buf, "<Result SN=\"" + count + "\" " +
        "ID=\"\" \n" +
        "Name=\"Any\" \n" +
        "Selected=\"0\"\n" +
        "/>\t"
        );
    }
    while(results.next())
    {
      count ++;
      int havSelectedResult = 0;
      // An explicit "selected" marks only the row whose ID matches it; without it, the first row
      // is preselected when a parent was given. Example: no selected, CategoryID=7, rows 12 and 15
      // give 12 Selected=1 and 15 Selected=0.
      if(ApplicationHelper.hasValue(selected))
      {
        if (ApplicationHelper.valuesMatch( results.getString("ID"),selected))
          isSelected = 1;
        else
          isSelected = 0;
      }
      else if(count==1 && ApplicationHelper.isPresent(parent))
      {isSelected = 1;}
      else
      {isSelected = 0;}

      if (rpMode == 1)
        ApplicationHelper.appendHtml(buf,"<option value=\"" + results.getString("ID") + "\" " + (isSelected == 1 ? "selected" : "") + ">" +
        results.getString("Name") + "</option>");
      if (rpMode == 2)
        ApplicationHelper.appendHtml(buf,"<Result SN=\"" + count + "\" " +
          "ID=\"" + results.getString("ID") + "\" "  +
          "Name=\"" + results.getString("Name") + "\" " +
          "Selected=\"" + isSelected + "\" " +
          "/>\t"
          );
    }
    if (rpMode == 2)   {
      // count covers the subcategory rows only, not the leading Any entry.
      ApplicationHelper.appendHtml(buf,"<Totals " +
        "SubCategories=\"" + ApplicationHelper.formatNumber(count) +   "\"/>"+
       "</data>");
    }
    results.close();
  }// case
  break;
    default: ; break;
  }
ApplicationHelper.setHtmlHeaders(response);
ApplicationHelper.setCache30Minutes(response);
ApplicationHelper.writeOutput(response.getWriter(),buf);
}

@Override
public String getServletInfo()
  {
    return "Fin_ExpensesSubCategorygetter";
  }
}
