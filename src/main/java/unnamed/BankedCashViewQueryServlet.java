/*
 * Lists bank lodgements through the shared query-page base class. buildView sets the page's fixed
 * id, name and title, checks access key "9", and hands rendering to the base class. buildSelectSql
 * supplies the SQL, built by the same bankedCashQuery builder the batch-update servlet uses, with
 * location, location-list and user filters. getColumns declares the columns shown and their
 * headers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashView_Query", 
           urlPatterns = {"/Fin_BankedCashView_Query", 
                          "/Fin_BankedCashView_Query.jsp"})
public class BankedCashViewQueryServlet extends BaseQueryServlet {
   @Override
   public String buildView(HttpServletRequest request, HttpServletResponse response, StringBuilder str, DbConnection dbc, UserSession active, int rpMode, String page, String title, String p1, String p2) 
   {
        // The fixed id 23 is passed to the base class in the slot where rpMode arrives.
        int id = 23;
        String pageName = "Fin_BankedCashView_Query";
        String pageTitle = ApplicationHelper.translate(active, "View") + " " + ApplicationHelper.translate(active, "Bank Lodgment")+"s";
        // Access is checked before the base view runs, so a refused user never reaches the query.
        ApplicationHelper.checkAccess(request,active,dbc,"9",true);
        return super.buildView(request, response,str,dbc,active,id,pageName,pageTitle,p1,p2);
    }
   
   @Override
   public String buildSelectSql(HttpServletRequest request,StringBuilder str,DbConnection dbc,UserSession active,String arg)
   {
        // The filters combine: a non-empty default location, the session's location list when it
        // has one, and the user's own ID when permission 244 is missing. A user with that
        // permission and no location settings gets no filter from here.
        String locationId = ApplicationHelper.getDefaultLocationId(request,active,dbc);
       Map <String,String> xtra = new HashMap<>();
        if(ApplicationHelper.isNotEmpty(locationId))
            xtra.put("LocationID",locationId);
        if(ApplicationHelper.isNotEmpty(active.locationIds))
        {
            xtra.put("LocationIDs",active.locationIds);
        }if(!active.hasPermission(244))
        {
            xtra.put("UserID", active.getUserId()+"");
        }
        // "orderby" is always set to "1", so every listing asks the builder for the same ordering.
        xtra.put("orderby","1");

        // The revertion-limit setting is passed exactly as in the batch update, so both pages read
        // lodgements through the same query.
        return ("SELECT " +SqlBuilder.bankedCashQuery(active.getSetting("BankTransRevertionLimit"),xtra));
    }

  

@Override
   public List<ColumnDef> getColumns(DbConnection db,UserSession active,String arg)
   {
        // The 23 column keys follow the bankedcash columns written by the registration and
        // batch-update servlets. BankName, AccName, AccNumber and AccType come from the query
        // itself.
        List <ColumnDef> rt = new ArrayList <>();

            rt.add(new ColumnDef("ID","ID","N"));
            rt.add(new ColumnDef("DateTime", ApplicationHelper.translate( active,"Date"),"D"));
            rt.add(new ColumnDef("DateTime_", ApplicationHelper.translate( active,"Time"),"DT"));
            rt.add(new ColumnDef("DateDeposited",ApplicationHelper.translate( active,"Date") + " " + ApplicationHelper.translate(active,"Deposited"),"D"));
            rt.add(new ColumnDef("DateCashReceived",ApplicationHelper.translate( active,"Date") + " " + ApplicationHelper.translate(active,"Cash-Received"),"D"));
            rt.add(new ColumnDef("Currency",ApplicationHelper.translate(active,"Currency"),"N"));
            rt.add(new ColumnDef("Amount",ApplicationHelper.translate(active,"Amount"),"NS"));
            rt.add(new ColumnDef("RefNo",ApplicationHelper.translate(active,"Ref No"),"T"));
            rt.add(new ColumnDef("Notes",ApplicationHelper.translate(active,"Notes"),"T"));
            rt.add(new ColumnDef("Depositor",ApplicationHelper.translate(active,"Depositor"),"T"));
            rt.add(new ColumnDef("BankBranch",ApplicationHelper.translate(active,"Bank Branch"),"T"));
            rt.add(new ColumnDef("BankAccID", ApplicationHelper.translate(active,"Bank Account")+ " ID","N"));
            rt.add(new ColumnDef("BankName",ApplicationHelper.translate(active,"Bank Name"),"T"));
            rt.add(new ColumnDef("AccName",ApplicationHelper.translate(active,"Account Name"),"T"));
            rt.add(new ColumnDef("AccNumber",ApplicationHelper.translate(active,"Account Number"),"T"));
            rt.add(new ColumnDef("AccType",ApplicationHelper.translate(active,"Account Type"),"T"));
        rt.add(new ColumnDef("LocationID",ApplicationHelper.translate(active,active.getLocationLabel())+" ID","N"));
            rt.add(new ColumnDef("UserID",ApplicationHelper.translate(active,active.getUserLabel())+" - ID","N"));
            rt.add(new ColumnDef("RegBy",ApplicationHelper.translate(active,"Wriiten By"),"N"));
            // Approved, ApprovedBy, DateApproved and Comment are the columns the batch update
            // fills in when it approves a lodgement.
            rt.add(new ColumnDef("Approved","Approved","B"));
            rt.add(new ColumnDef("ApprovedBy","Approved By","N"));
            rt.add(new ColumnDef("DateApproved","Date Approved","DT"));
            rt.add(new ColumnDef("Comment","Comment","T"));
        return rt;
    }

    @Override
    public String getServletInfo()
    {
        // This name is also the page name that buildView passes to the base class.
        return "Fin_BankedCashView_Query";}

    
}
