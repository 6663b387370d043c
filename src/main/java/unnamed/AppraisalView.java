/*
 * Searches appraisal forms, joined to their department names, and renders the matches. Mode 1
 * gives an HTML table with a totals line, mode 2 gives XML `Result` elements inside `<data>`, and
 * the default mode gives the filter form. ID, department and title filters narrow the query only
 * when supplied. Privilege 539 controls the edit link and privilege 541 the fill link. The edit
 * permission is further limited per row by the row's HasResult.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Appraisal_View", urlPatterns = { "/Appraisal_View", "/Appraisal_View.jsp" })
public class AppraisalView extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnection db, UserSession session) {

		ApplicationHelper.checkAccess(request, response, session, db);	
		ApplicationHelper.checkModulePrivilege(request, session,db, "540",true);
		String scriptname = ApplicationHelper.getScriptName(request);
		StringBuilder out = new StringBuilder();
		int rpMode=ApplicationHelper.getIntParameter(request, "rpMode");
		switch(rpMode){
		case 1:		case 2:		case 3: {

			
			String ID; 
			ID=null;
			String DeptID; 
			DeptID=null;
			String Title; 
			Title=null;
			String qry=null;
			// Each filter is read only when its key has a value; otherwise it is "" and adds no
			// condition to the query.
			if(ApplicationHelper.hasValue(ApplicationHelper.getParamKey(request, "ID")))
				ID=ApplicationHelper.getRequiredParameter(request, "ID");
			else ID="";
			if(ApplicationHelper.hasValue(ApplicationHelper.getParamKey(request, "DeptID")))
				DeptID=ApplicationHelper.getRequiredParameter(request, "DeptID");
			else DeptID="";
			if(ApplicationHelper.hasValue(ApplicationHelper.getParamKey(request, "Title")))
				Title=ApplicationHelper.getRequiredParameter(request, "Title");
			else Title="";
			// The join keeps only appraisals whose DeptID matches a `depts` row.
			qry="select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID`";
			if(ApplicationHelper.isNotEmpty(ID))	qry+=" and `AID`='"+ApplicationHelper.escapeSql(ID)+"'";
			if(ApplicationHelper.isNotEmpty(DeptID))	qry+=" and `DeptID`='"+ApplicationHelper.escapeSql(DeptID)+"'";
			// The title is a substring match: "Review" matches a title such as "Annual Review".
			if(ApplicationHelper.isNotEmpty(Title))	qry+=" and `Title` like '%"+ApplicationHelper.escapeSql(Title)+"%'";
			QueryResult dbr=db.query(qry);
			boolean canEdit,canFill=false; 
			int records=0;int css=0;canEdit=canFill=false;
			// canEdit and canFill start false and are set only when the session holds the matching
			// privilege.
			if(session.hasPrivilege("539")) canEdit=true;
			if(session.hasPrivilege("541")) canFill=true;
			if(rpMode==1)	ApplicationHelper.appendHtml(out,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
			          +"<tr><th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"0\">"+ApplicationHelper.translate(session,session.getDepartmentLabel())+"</th>    \n<th  st=\"0\">Title</th>"
					  +"</tr>"+"</thead>"+"<tbody>");
			if(rpMode==2)	ApplicationHelper.appendHtml(out,"<data>");
			while(dbr.next()){
				if(css==1) css=0; else css=1;
				records++;
				// The privilege value is saved in cani, narrowed for this row, and restored after
				// output. With privilege 539, a row with HasResult 2 gets no edit link, while the
				// next row with HasResult 0 does.
				boolean cani=canEdit;
				if(canEdit && dbr.getInt("HasResult")==0) canEdit=true; else canEdit=false;
				if(rpMode==1) appendRecord(out,records,canEdit,canFill,dbr);
				if(rpMode==2) appendXmlData(out,records,dbr,session,canEdit);
				canEdit=cani;
				
				
			}
			dbr.close();
			if(rpMode==1) {
				ApplicationHelper.appendHtml(out,"</tbody></table></div>");
				// The footer shows the number of rows written, formatted through formatCount.
				ApplicationHelper.appendHtml(out,ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Total")+" "+ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount((double) records) ));
				
			}
			if(rpMode==2) ApplicationHelper.appendHtml(out,"</data>");
			break;

		}
		case 4:		case 5:		{

			break;

		}
		default: {
			// Form fields for ID, department and Title, matching the parameters the search branch
			// reads.
			ApplicationHelper.appendHiddenInputs(out, session, scriptname);			
			ApplicationHelper.appendInputField(out, session,"ID","",ApplicationHelper.translate(session,"ID") );	
			ApplicationHelper.appendDeptFilter(out, session);
			ApplicationHelper.appendTextInput(out, session,"Title",ApplicationHelper.translate(session,"Title"));
			ApplicationHelper.appendPageScripts(out, session, scriptname);
			break;
		}
		}
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,"View Appraisal Forms"), out, rpMode);

	}
	// The details link is always present. The fill link appears only with canFill, and the edit
	// link only when canEdit survived the per-row HasResult check. Department and title are
	// escaped.
	private void appendRecord(StringBuilder out,int slno,boolean canEdit2,boolean canFill2,QueryResult dbr2) {
		ApplicationHelper.appendHtml(out,"<tr><td>" +dbr2.getString("AID")+
				"<a href=\"Appraisal_ViewDetails.jsp?_durl=1&ID="+dbr2.getString("AID")+"\" "
						+ " title=\"Appraisal Form with ID:"+dbr2.getString("AID")+"\" "
								+ "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
				         +(canFill2==true?"<a href=\"Appraisal_Fill.jsp?_durl=1&ID="+dbr2.getString("AID")+"\" "
				        		 + " title=\"Fill Appraisal Form with ID:"+dbr2.getString("AID")+"\" "
				        				 + "            ><i class=\"taskicon  glyphicon glyphicon-list-alt\"/></a>":"")
				         +(canEdit2==true?  "<a href=\"Appraisal_Edit.jsp?_durl=1&ID="+dbr2.getString("AID")+"\" "
				        		 + " title=\"Edit Appraisal Form with ID:"+dbr2.getString("AID")+"\" "
				        		 + "            ><i class=\"taskicon fa fa-pencil\"/></a>":"")+
				        		 "</td>"+
				        		 "<td>"+ApplicationHelper.escapeHtml(dbr2.getString("Depts"))+"</td>\t\n"+
				        		 "<td>"+ApplicationHelper.escapeHtml(dbr2.getString("Title"))+"</td>"+
				        		 "</tr>"
				);



	}
	// Writes one self-closing Result element with the running serial number and CanEdit as 1 or 0.
	private void appendXmlData(StringBuilder out,int slno,QueryResult dbr2,UserSession udata,boolean canEdit2) {
		ApplicationHelper.appendHtml(out,"<Result SN=\""+slno+"\" "
				+"ID=\""+dbr2.getString("AID")+"\" "
				+"Title=\""+ApplicationHelper.escapeHtml(dbr2.getString("Title"))+"\" "
				+"Depts=\""+ApplicationHelper.escapeHtml(dbr2.getString("Depts"))+"\" "
				+"" +"CanEdit=\""+(canEdit2==true?1:0)+"\" "+
				" />"+'\t');

	}

	@Override
		public String getServletInfo() {
			return "Appraisal_View";
		}
}
