/*
 * Builds a customer-registration breakdown page, choosing its content by the integer rpMode
 * request parameter. For modes 1 to 3 it runs four grouped count queries over customers registered
 * in the chosen date range: by location, by registering user, by whether a last transaction date
 * exists, and by sex. Each result is appended as an HTML table under its own h3 heading. Modes 4
 * and 5 add nothing, and any other value builds the date filter, location and user pickers, the
 * chart target and a script that turns every result table into a pie chart. All output collects in
 * one StringBuilder, which is handed with rpMode to ApplicationHelper.renderPage at the end.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet.
 */
@WebServlet(name = "Cust_CustomerBreakdown", urlPatterns = {"/Cust_CustomerBreakdown","/Cust_CustomerBreakdown.jsp"})

public class CustomerBreakdownServlet extends ApplicationServlet{

	// The access and module-privilege checks run before any query is made or any HTML is built.
	@Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnection db, UserSession session){

		ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "4,80", true);
  
		final StringBuilder str=new StringBuilder();
		String script="";
        // The script name prefixes the element ids and the JavaScript namespace pU.ps.<script>, so
        // the chart callback, the drawchart function and the target elements all depend on this
        // one value.
        script=ApplicationHelper.getScriptName(request);       
		String sql;
		int rpMode;
		rpMode=ApplicationHelper.getIntParameter(request,"rpMode");
		
		QueryResult rs;
		
		// Cases 1 to 3 fall through to the same report body, and so do 4 and 5, so only three
		// distinct behaviours exist: tables, nothing, or the filter and chart shell.
		switch(rpMode){
			case 1:
			case 2:
			case 3:
			    String startDate=ApplicationHelper.getStartDate(request,session);
	            String endDate=ApplicationHelper.getStopDate(request,session);
	            String UserID="";
	            // UserID is kept only when it is numeric, because it is joined into the SQL
	            // unquoted; any other value leaves it empty, so no user condition is added.
	            if(ApplicationHelper.isNumeric(ApplicationHelper.getParam(request,"UserID"))){
	                UserID=ApplicationHelper.getParam(request,"UserID");
	            }
	            
	            // without privilege 80 only the current user's registrations are shown
	            if(!session.hasPrivilege(80)){
	            	UserID=session.getUserId()+"";
	            }
	            //get the default location
	            String LocationID=ApplicationHelper.getDefaultLocationId(request, session, db);
	           //registrations in the selected period
	           ApplicationHelper.appendHtml(str,"<h3 >"+session.getCustomerLabel()+" Registered between "+startDate+" and "+endDate+"</h3>");
	            // Each optional condition is added only when its value is non-empty, and the
	            // group-by clause comes last. BETWEEN includes both dates, and each location gives
	            // one row.
	            sql="SELECT count(*) as `data`,`LocationID` from `customers` where `DateReg` between '"+startDate+"' and '"+endDate+"'";
	            if(ApplicationHelper.isNotEmpty(UserID)){
	            	sql=sql+" and `UserID`="+UserID;
	            }
	            if(ApplicationHelper.isNotEmpty(LocationID)){
	            	sql=sql+" and `LocationID`="+LocationID;
	            }
	            sql=sql+" group by `LocationID` ";
	            
	            ApplicationHelper.appendHtml(str,"<div ><h3 class=\"underline\">Distribution of "+session.getCustomerLabel()+" by "+session.getLocationLabel()+"</h3>"+
	                "<table class=\" table table-condensed table-striped table-hover\" >"+
	                "<thead>"+
	                "<tr><th>"+session.getLocationLabel()+"</th><th>#"+session.getCustomerLabel()+"</th></tr>"+
	                "</thead>"+
	                "<tbody>");
	            
		        // The single rs variable is reused for all four queries, so each result set is
		        // closed before the next query replaces it.
		        rs=db.executeQuery(sql);
		        while(rs.next()){
		            // Only the numeric LocationID comes from the query; the display name is looked
		            // up through the session.
		            ApplicationHelper.appendHtml(str,"<tr><td>"+session.getLocationName(rs.getInt("LocationID"))+"</td><td>"+rs.getString("data")+"</td></tr>");
					
		        }
		        rs.close();
		        ApplicationHelper.appendHtml(str,"</tbody>    </table></div>");
		        
		        // Same date, user and location conditions as the location query, so the per-user
		        // counts add up to the same total.
		        sql="SELECT count(*) as `data`,`UserID` from `customers` where `DateReg` between '"+startDate+"' and '"+endDate+"'";
	            if(ApplicationHelper.isNotEmpty(UserID)){
	            	sql=sql+" and `UserID`="+UserID;
	            }
	            if(ApplicationHelper.isNotEmpty(LocationID)){
	            	sql=sql+" and `LocationID`="+LocationID;
	            }
	            sql=sql+" group by `UserID` ";
	            
	            ApplicationHelper.appendHtml(str,"<div><h3 class=\"underline\">Distribution of "+session.getCustomerLabel()+" by "+session.getUserLabel()+"-Registration</h3>"+
	                "<table class=\" table table-condensed table-striped table-hover\" >"+
	                "<thead>"+
	                "<tr><th>"+session.getUserLabel()+"</th><th>#"+session.getCustomerLabel()+"</th></tr>"+
	                "</thead>"+
	                "<tbody>");
	            
		        rs=db.executeQuery(sql);
		        while(rs.next()){
		            ApplicationHelper.appendHtml(str,"<tr><td>"+session.getUserName(rs.getInt("UserID"))+"</td><td>"+rs.getString("data")+"</td></tr>");
					
		        }
		        rs.close();
		        ApplicationHelper.appendHtml(str,"</tbody>    </table></div>");
		        
		        // The expression is 1 when LastTransDate is NULL and 0 otherwise, so grouping on
		        // it yields at most two rows.
		        sql="SELECT count(*) as `data`,(`LastTransDate` is null) as `Transacted` from `customers` where `DateReg` between '"+startDate+"' and '"+endDate+"'";
	            if(ApplicationHelper.isNotEmpty(UserID)){
	            	sql=sql+" and `UserID`="+UserID;
	            }
	            if(ApplicationHelper.isNotEmpty(LocationID)){
	            	sql=sql+" and `LocationID`="+LocationID;
	            }
	            sql=sql+" group by `Transacted` ";
	            
	            ApplicationHelper.appendHtml(str,"<div><h3 class=\"underline\">Distribution of "+session.getCustomerLabel()+" That Transacted</h3>"+
	                "<table class=\" table table-condensed table-striped table-hover\" >"+
	                "<thead>"+
	                "<tr><th></th><th>#"+session.getCustomerLabel()+"</th></tr>"+
	                "</thead>"+
	                "<tbody>");
	            
		        rs=db.executeQuery(sql);
		        int inactivebind;
		        while(rs.next()){
		        	// 0 means LastTransDate is set, i.e. the customer transacted
		        	inactivebind=rs.getInt("Transacted");
		            // For example, a row with Transacted=0 and data=12 renders as "Transacted |
		            // 12", and one with Transacted=1 and data=5 renders as "Not-Transacted | 5".
		            ApplicationHelper.appendHtml(str,"<tr><td>"+((inactivebind==0)?"Transacted":"Not-Transacted")+"</td><td>"+rs.getString("data")+"</td></tr>");
					
		        }
		        rs.close();
		        ApplicationHelper.appendHtml(str,"</tbody>    </table></div>");
		        
		        sql="SELECT count(*) as `data`,`Sex` from `customers` where `DateReg` between '"+startDate+"' and '"+endDate+"'";
	            if(ApplicationHelper.isNotEmpty(UserID)){
	            	sql=sql+" and `UserID`="+UserID;
	            }
	            if(ApplicationHelper.isNotEmpty(LocationID)){
	            	sql=sql+" and `LocationID`="+LocationID;
	            }
	            sql=sql+" group by `Sex` ";
	            
	            ApplicationHelper.appendHtml(str,"<div><h3 class=\"underline\">Distribution of "+session.getCustomerLabel()+" by Gender</h3>"+
	                "<table class=\" table table-condensed table-striped table-hover\" >"+
	                "<thead>"+
	                "<tr><th>Gender</th><th>#"+session.getCustomerLabel()+"</th></tr>"+
	                "</thead>"+
	                "<tbody>");
	            
		        rs=db.executeQuery(sql);
		        while(rs.next()){
		            // Sex is printed exactly as stored; a NULL group turns into the text "null"
		            // through string concatenation.
		            ApplicationHelper.appendHtml(str,"<tr><td>"+rs.getString("Sex")+"</td><td>"+rs.getString("data")+"</td></tr>");
					
		        }
		        rs.close();
		        ApplicationHelper.appendHtml(str,"</tbody>    </table></div>");
	            
		        
			// Leaving the switch here means modes 1 to 3 emit only the tables, with no filter form
			// or chart script.
			break;
			case 4:
			case 5:
			break;
			default:
			
			
		// The callback name given here must match the pU.ps.<script>.drawchart function that the
		// inline script below assigns.
		ApplicationHelper.appendChartScripts(str,session,script,new String[]{"callback","pU.ps."+script+".drawchart"});
		
		ApplicationHelper.appendDateFilter(str,session,"Date Registered",true);
        ApplicationHelper.appendDefaultLocation(str,session);       
        
        //User Picker
        ApplicationHelper.appendUserPicker(str,session,"userpicker","UserID","","Registered By(User-ID)",new String[0]);
      	
        // The script that follows sizes each chart at 96% of the enclosing .mdicell-body (or
        // .content when pU.isbhtml is set), with a minimum width of 700 and a height of 500.
        // Inside the <script>datatarget element it appends a numbered div to each table's parent,
        // starting at 1, and draws a pie chart titled with the text of the element just before the
        // table.
        ApplicationHelper.appendChartTarget(str,session,script);
	
	
	// draws a pie chart for every result table
	ApplicationHelper.appendHtml(str,"                       <script>   pU.ps."+script+".drawchart=function()\n"+
		"\t{"+
              "var par=$('#"+script+"charttarget');\n"+
              "var ccc='.mdicell-body';"+
           "if(pU.isbhtml) ccc='.content';"+
              "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
              " if(w<700) w=700;"+
              "var h=500;"+
              " var chartc=0;"+
              "$('table',$('#"+script+"datatarget')).each(function(){"+
                "  chartc++;"+
                "  var tab_=$(this);"+
                "  var tt=tab_.prev().text();"+
                "tab_.parent().append('<div id=\""+script+"chart_'+chartc+'\"></div>');\n"+
                "drawPieChart(tab_,'"+script+"chart_'+chartc,w,h,tt);"+
              "});\n"+
		"\t}"+
		"</script>    \n");
	
	break;
		
	}
	
	
	
	// The page title is prefixed with the session's customer label, and rpMode is passed on
	// unchanged.
	ApplicationHelper.renderPage(request, response, db, session,session.getCustomerLabel()+"'s "+ApplicationHelper.getPageTitle(session,"Breakdown and Charts"), str, rpMode);
	
	}

	@Override
	 public String getServletInfo() {
	        // Returns the same name that the WebServlet annotation declares.
	        return "Cust_CustomerBreakdown";
	    }
}
