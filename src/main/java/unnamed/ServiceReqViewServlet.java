/*
 * Lists saved service requirements, each with its raw materials and quantities, filtered by
 * service ID or name and paged. Modes 1 to 3 run the same query: mode 1 renders an HTML table with
 * a nested item table and an edit link per row, mode 2 emits XML data with page navigation, one
 * Result element per row and a Totals element, and mode 3 runs the query but appends nothing. The
 * default mode shows the search form, and modes 4 and 5 add nothing. Every mode ends in writePage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
		name = "ServiceReq_View",
		urlPatterns = {"/ServiceReq_View",
			"/ServiceReq_View.jsp"
		}
)
public class ServiceReqViewServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response,
			DbConnection db,
			UserSession session)
			  {		
		ApplicationHelper.checkLogin(request,response,session,db);
		// Access is granted with either of the two listed codes, while the create page checks only
		// the first.
		ApplicationHelper.checkAnyAccess(request,session,db,"236,237",true);
	
		final String scriptname=ApplicationHelper.getScriptName(request);  		
		final String __default  = "";
		StringBuilder innerhtml=new StringBuilder();
/******************************************************************************/
 		final int rpmode= ApplicationHelper.getRpMode(request,"rpMode"); 	

        switch(rpmode)
        {
         case 1://view mode 
         case 2:
         case 3:
		 		{
   					String ServiceID="";
					if(ApplicationHelper.isProvided(ApplicationHelper.getRequestParam(request,"ServiceID")))
					{
   						ServiceID= ApplicationHelper.getStringParam(request,"ServiceID");
					}
					String Name="";
					if(ApplicationHelper.isProvided(ApplicationHelper.getRequestParam(request,"Name")))
					{
   						Name= ApplicationHelper.getStringParam(request,"Name");
					}
					// Only filters with a value enter pFields, so an empty map leaves the query
					// unfiltered.
					Map pFields= new HashMap(); 
					//Search filters
					if(ApplicationHelper.hasValue(ServiceID)) pFields.put("ServiceID",ServiceID);
					if(ApplicationHelper.hasValue(Name)) pFields.put("Name",Name);
					// The paging object supplies the selected columns and the orderBy text, which
					// is appended after the query built from the filters.
					QueryParts queryParts= ApplicationHelper.createPaging(request,session);
					String fields=queryParts.getSelectColumns();
					String sqlselectfrom="SELECT "+fields+SqlBuilder.serviceRawMaterialRequirementsQuery(pFields);
 					String sql=sqlselectfrom+" "+queryParts.orderBy;
   					QueryResult rs= db.executeQuery(sql);
					int counter=0;					 
 					// The total row count is taken from the same SQL text that was just executed.
 					ApplicationHelper.countTotalRows(session,db,queryParts,sql);
					
					if(rpmode==1)
					{
						ApplicationHelper.appendHtml(innerhtml,
							"<div "+
							" class=\"scrolldiv table-responsive\">"+
							"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
								"<thead>"+
									"<tr>"+
										"<th st=\"1\">"+session.getServiceLabel()+" ID</th>"+
										"  "+
										"<th st=\"0\"> Name</th>"+
										"             "+
										"<th st=\"2\">"+ApplicationHelper.localize(session,"Base Qty")+ "</th>"+
										"<th st=\"0\">"+session.getItemLabel()+" -Qty </th>"+
										"<th st=\"1\">"+
											ApplicationHelper.localize(session,"Registered By")+
											"</th>"+
										"<th st=\"4\"> Date/Time</th>"+
									"</tr>"+
								"</thead>"+
							
								"<tbody>" );
					}

					//print page navigation data
					if(rpmode==2)	ApplicationHelper.appendHtml(innerhtml,"<data>"+ApplicationHelper.pageNavXml(session,db,queryParts,sql) );
						
					while (rs.next())
					{
						counter++; 				
						if(rpmode==1)
						{
							// The edit link carries ServiceID and BaseQty, which the create page
							// uses to fix the service and prefill the base quantity and item rows.
							ApplicationHelper.appendHtml(innerhtml,
								 	"<tr><td>"+rs.getString("ServiceID") 											
									+"<a href=\"ServiceReq_Create.jsp?ServiceID="+rs.getString("ServiceID")+"&BaseQty="+rs.getString("BaseQty")
									+"\" title=\"Edit "+ApplicationHelper.localize(session,
										session.getServiceLabel()+" "+session.getItemLabel()+" Requirement "+
										" for "+session.getServiceLabel())+" ID:"+rs.getString("ServiceID")
										+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"+
	 
 				        	"<td>"+ApplicationHelper.escapeHtml(rs.getString("Name")) +"</td>"+
	
			        		"<td>"+rs.getString("BaseQty") +"</td>"+
			        		"<td>" );
								
						ApplicationHelper.appendHtml(innerhtml,			 
						   		"       <table  class=\"table table-condensed table-striped\"   >"+
					 	 			"       \t<tbody>" );

								String Items= rs.getString("RIDs");
								String Quantities= rs.getString("RQtys");

								// RIDs and RQtys are parallel comma lists, paired into smap by
								// position so each raw material row can find its quantity by ID.
								String[] arritems_=ApplicationHelper.splitValues(",",Items);
								String[] arritemsQty_=ApplicationHelper.splitValues(",",Quantities);
								int idx=0;
								int j=0;
								int len2= ApplicationHelper.lengthOf(arritems_);
								Map smap=new HashMap();
							   	for(idx=0;idx<len2;idx++)
								{	smap.put(arritems_[idx],arritemsQty_[idx]);
								}
							
								// Item rows follow the order rawmaterials returns, so each
								// quantity is looked up through smap and shown with that
								// material's measure.
								String sql2="select * from `rawmaterials` where `ID` in ("+Items+")";
								QueryResult rs2=db.executeQuery(sql2);					
							 	while(rs2.next())
							 	{
	 					    		j++; 
							    	ApplicationHelper.appendHtml(innerhtml,
		 					    		"<tr><td>"+ApplicationHelper.escapeHtml(rs2.getString("Name"))+"</td>"+
							    		"<td>"+ApplicationHelper.formatQuantityLabel((String)smap.get(rs2.getString("ID"))  ,rs2.getString("Measure"))+"</td>"+
							    		"</tr>\t\n");
								}
							// The inner result set is closed before the outer loop moves to the
							// next requirement row.
							rs2.close();rs2=null;
							 
						ApplicationHelper.appendHtml(innerhtml,"</tbody></table>" );
						 							
			        	ApplicationHelper.appendHtml(innerhtml,"</td>"+//nested table closed.. 													
							 "<td>"+rs.getString("UserID") + " : "+session.getUserName(rs.getInt("UserID")) +"</td>"+	
							"<td>"+ApplicationHelper.formatDate(session.locale,session.getTimeZone(),rs.getString("DateTime"),"")+"</td>"+
				  			"</tr>");
						}
					    // SN is the running count of rows read so far, so the first Result on any
					    // page has SN 1.
					    if(rpmode==2)	ApplicationHelper.appendHtml(innerhtml,"<Result SN=\""+counter+"\" "+
							  	 "ServiceID=\""+rs.getString("ServiceID")+"\" "+
							  	 "Name=\""+ApplicationHelper.escapeXml(rs.getString("Name"))+"\" "+
							  	 "DateTime=\""+ApplicationHelper.formatDateTime(session.locale,session.getTimeZone(),rs.getString("DateTime"))+"\" "+
								 "BaseQty=\""+rs.getString("BaseQty")+"\" "+
							  	 "UserID=\""+rs.getString("UserID")+"\" "+
							  	 "/>\t" );
					    	}
					// counter counts only rows read from rs, so the total shown is the number of
					// rows on this page of results.
					if(rpmode==1)
					{
						ApplicationHelper.appendHtml(innerhtml,"</tbody></table></div>");
						ApplicationHelper.appendHtml(innerhtml,ApplicationHelper.pageNavHtml(session,db,queryParts,sql) );					
						ApplicationHelper.appendHtml(innerhtml,ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.localize(session,"Total")+" "+ApplicationHelper.localize(session,"Records"), ApplicationHelper.formatCount((double)counter) )	);
					}
					if(rpmode==2) ApplicationHelper.appendHtml(innerhtml,"<Totals TotalRecords=\""+ApplicationHelper.formatCount((double)counter)+"\"/>"+"</data>");
			 		rs.close(); rs=null;
		    	}

		  		break;		
         case 4:
         case 5:

         break;
        default://search form

     			// Earlier ServiceID and Name values are put back into the search fields, so a
     			// repeated search starts from the last filters.
     			ApplicationHelper.writeSearchFormHeader(innerhtml,session,scriptname,new String[0]);

  		      ApplicationHelper.appendSearchPicker(innerhtml,session,"servicepicker","ServiceID",(ApplicationHelper.isProvided(ApplicationHelper.getRequestParam(request,"ServiceID"))? ApplicationHelper.getStringParam(request,"ServiceID"):""),ApplicationHelper.localize(session,session.getServiceLabel()),new String[0] );
		      ApplicationHelper.appendTextInput(innerhtml,session,"Name",(ApplicationHelper.isProvided(ApplicationHelper.getRequestParam(request,"Name"))? ApplicationHelper.getStringParam(request,"Name"):""),ApplicationHelper.localize(session,"Name"));
				ApplicationHelper.writeScripts(innerhtml,session,scriptname);

        };
		ApplicationHelper.writePage(request,response,db,session,
			ApplicationHelper.localize(session,"View")+" "+
			session.getServiceLabel()+" "+session.getItemLabel()+" "+	ApplicationHelper.localize(session,"Requirements"),innerhtml,rpmode);
     }
    
     @Override
     public String getServletInfo() {
        return "ServiceReq_View";
    }//end of getServletInfo() method
}
