/*
 * Builds the HTML and jQuery markup for a tabbed popup where the user ticks the modules to
 * autoload. The session's autoload list drives two queries: one to find the menu groups, which
 * each become a tab, and one per group to list its modules as checkboxes. Every element id and
 * JavaScript name is built from the caller's prefix, so the server markup and the client script
 * stay linked. The script ticks the boxes that match the page's `<prefix>Access` field, and writes
 * the ticked IDs back into that field as a colon-joined list.
 */
package unnamed;

public class AutoloadPopup {
	/**
	 * Replaces every literal occurrence of search in text, with no regex, so replaceToken(":",
	 * ",", "3:7:12") gives "3,7,12"; a null text throws NullPointerException.
	 */
	public static String replaceToken(String search, String replacement, String text) {
		return text.replace(search, replacement);
	}

	/**
	 * Appends to the caller's builder and returns nothing. The script it emits assigns functions
	 * onto pU.ps.<prefix>, so the page must already have created that object before this markup
	 * runs.
	 */
	public static void buildAutoloadPopup(StringBuilder builder, UserSession session, String prefix, DbConnection db) {
		// Opens three nested containers (the popup, the scrollable tab holder and the tab-content
		// wrapper); the three appends after the group loop close them.
		builder.append(new StringBuilder().append("<div title=\"Manage your  autoloaded modules\" id=\"").append(prefix)
				.append("accesspop\"  class=\" accesspop2\" >").append("<div id=\"").append(prefix)
				.append("accesstabul\" class=\"scrolltable\">").append("<div class=\"tab-content\">").toString());

		// stored list is colon separated, the SQL IN clause needs commas
		String moduleIds = ApplicationHelper.toIdList(replaceToken(":", ",", session.getAutoloadModules()), ',');

		// Returns one row per module rather than one per group, so the loop below has to collapse
		// repeated group IDs; ordering by menu ID keeps each group's rows together.
		QueryResult groups = db
				.query("SELECT " + SqlBuilder.buildAccessFilter(session.adminDbName) + " and `modules`.`ID` in ("
						+ moduleIds
						+ " ) and  `modules`.`ID` > 0  and `modulemenu`.`ID`>1 order by `modulemenu`.`ID` ASC  ");

		int tabIndex = 0;
		String[] rowClasses = { "odd", "even" };
		String lastGroupId = "";

		// Only a group ID equal, ignoring case, to the one just seen is skipped, so this relies on
		// the query's ordering; a group whose rows came back split up would get a second tab.
		while (groups.next()) {
			if (lastGroupId.equalsIgnoreCase(groups.getString("GroupMenuID"))) {
				continue;
			}
			lastGroupId = groups.getString("GroupMenuID");

			String groupLabel = session.translate(groups.getString("GroupMenuLabel"));
			String groupId = groups.getString("GroupMenuID");
			// Tabs are numbered from 1. The number goes into the pane id (prefix + n), selects the
			// first pane as active, and names the checkbox class priviliage_n that
			// grantall/denyall use to act on this tab only.
			tabIndex++;

			builder.append(new StringBuilder().append("<div  id=\"").append(prefix).append(tabIndex)
					.append("\" class=\" tab-pane ").append(tabIndex == 1 ? "active" : "").append("\" >")
					.append("<table  class=\"table table-condensed table-striped span_userpref_apply\" >")
					.append(" \t<tr>").append(" \t<th></th>")
					.append(" \t<th> <span class=\"span_userpref_apply_title\"> ").append(groupLabel)
					.append("</span> &nbsp;&nbsp;&nbsp;<a onclick=\"pU.ps.").append(prefix)
					.append(".grantall('priviliage_").append(tabIndex).append("')\" title=\"Grant all   ")
					.append(groupLabel)
					.append("  \"><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Enable All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"pU.ps.")
					.append(prefix).append(".denyall('priviliage_").append(tabIndex).append("')\" title=\"Deny all   ")
					.append(groupLabel)
					.append("\"><input  cbig=\"1\" type=\"checkbox\"  class=\"inline\"  disabled=\"disabled\" />Disable All</a></th>")
					.append(" \t</tr>").toString());

			// The row striping restarts for each tab.
			int rowToggle = 0;
			// Runs once per group, which costs one extra query for each tab. The sort ends with
			// URL, Label and the sub-module ID so that rows sharing a URL sit next to each other
			// whenever their earlier sort keys match.
			QueryResult moduleRows = db
					.query(new StringBuilder().append("SELECT ")
							.append(SqlBuilder.buildAccessFilterWithSub(session.adminDbName))
							.append(" and `modules`.`ID` in (").append(moduleIds).append(" ) and `modules`.`ID` > 0 and `modulemenu`.`ID`=")
							.append(groupId).append("")
							.append("  order by `modulemenu`.`ID` ASC ,`GroupDisplayOrder` asc ,`GroupLabel` asc ,`Position` asc ,`DisplayOrder` asc, `URL` asc,`Label` asc")
							.append(" ,`modules_sub`.`ID` asc").toString());

			String lastUrl = "";
			while (moduleRows.next()) {
				// Keeps only the first row of each run of rows with the same URL, ignoring case;
				// rows with the same URL that are separated by different earlier sort keys are all
				// output.
				if (lastUrl.equalsIgnoreCase(moduleRows.getString("URL"))) {
					continue;
				}
				lastUrl = moduleRows.getString("URL");
				// Flips before each row is written, so the first row uses rowClasses[1] ("even"),
				// the second "odd", the third "even" again.
				if (rowToggle == 1) {
					rowToggle = 0;
				} else {
					rowToggle = 1;
				}
				// The id prefix_priviliage_<ID> is what init looks up to tick saved modules. The
				// class "acc" is what the click handler and constructaccess select. The value is
				// the module ID that constructaccess joins with ":".
				builder.append("<tr class=\"" + rowClasses[rowToggle] + "\"><td><input id=\"" + prefix
						+ "_priviliage_" + moduleRows.getString("ID") + "\" cbig=\"1\" type=\"checkbox\" class=\"priviliage_"
						+ tabIndex + " acc\" value=\"" + moduleRows.getString("ID") + "\" /></td> <td>"
						+ session.translate(moduleRows.getString("Label")) + "</td> </tr>");
			}
			// Each group's result set is closed before the next group's query opens, so at most
			// two result sets are open at a time.
			moduleRows.close();
			builder.append("</table>");
			builder.append("</div>");
		}
		groups.close();

		// These close the three containers opened at the top. The script that follows binds clicks
		// on .acc to constructaccess, runs init, and builds the nav-tabs list from the table
		// titles. The nav-tabs-custom class check keeps that list from being added a second time.
		builder.append("</div>");
		builder.append("</div>");
		builder.append("</div>");

		// client-side handlers: tab list, enable/disable all, and syncing the checked boxes with the <prefix>Access field
		builder.append(new StringBuilder()
				.append("<script type=\"text/javascript\"> //construct enabled privileges\n"
						+ " \t$(document).ready(function(){  \t $(\".acc\",$('#")
				.append(prefix).append("accesspop')).click(pU.ps.").append(prefix).append(".constructaccess);\n")
				.append("pU.ps.").append(prefix).append(".init();\n")
				.append(" if(!$(\"#").append(prefix).append("accesstabul\").hasClass('nav-tabs-custom')){\n")
				.append(" var ").append(prefix).append("uldom=$('<ul  class=\"nav nav-tabs\"></ul>');")

				.append(" var $i=0;")

				.append(" $(\"table.span_userpref_apply\",$('#").append(prefix).append("accesspop')).each(function()\n")
				.append("  {\n")
				.append(" $i++;").append("      var ctable=$(this);\n").append(" ").append(prefix).append(
						"uldom.append('<li class=\"'+($i==1?'active':'')+'\"><a href=\"#'+ctable.parent().attr('id')+'\" data-toggle=\"tab\"  class=\"noaclickevent\"><span>'+$('.span_userpref_apply_title',ctable).text()+'</span></a></li>') \n")
				.append("  }\n")

				.append("  );\n")

				.append(" $(\"#").append(prefix).append("accesstabul\").prepend(").append(prefix)
				.append("uldom);\n")
				.append("$(\"#").append(prefix).append("accesstabul\").addClass('nav-tabs-custom');\n").append("} \n")
				.append("});\n")

				.append("  pU.ps.").append(prefix).append(".grantall=function(dclass)\n").append(" {\n")
				.append(" $('.'+dclass,$('#").append(prefix)
				.append("accesspop')).each(function(){ this.checked=true; });\n")
				.append(" //$('.'+dclass).checked=true;\n").append("pU.ps.").append(prefix)
				.append(".constructaccess();\n").append(" }\n")

				.append("  pU.ps.").append(prefix).append(".denyall=function(dclass)\n").append(" {\n")
				.append(" $('.'+dclass,$('#").append(prefix)
				.append("accesspop')).each(function(){ this.checked=false; });\n")
				.append(" //$('.'+dclass).checked=false;\n").append("pU.ps.").append(prefix)
				.append(".constructaccess();\n").append(" }\n")

				.append("  pU.ps.").append(prefix).append(".init=function()\n").append(" {\n")
				.append("//alert($$('").append(prefix).append("Access').value);\n").append(" if($$('").append(prefix)
				.append("Access'))\n").append("  {\n").append("  var access=\"\";\n")
				.append(" if($$('").append(prefix).append("Access').value)  access=$$('").append(prefix)
				.append("Access').value;\n").append("  \telse  access=$$('").append(prefix)
				.append("Access').innerHTML;\n").append(" \t\n")
				.append(" \t\tif( access!=\"\")\n").append(" \t\t{\n")
				.append(" \t\t//alert(access);\n").append(" \t\taccess=access.trim();\n")
				.append(" \t\taccess=access.replace(\" \",\"\");\n")
				.append("if( access==\"\") return;\n").append(" \t\t\tarr=access.split(\":\");\n")
				.append(" \t\t\tj=arr.length;\n").append(" \t\t\tis9=false;\n").append(" \t\t\t \t \n")
				.append(" \t\t\t\t for ( i = 0; i < j; i++) {\n")
				.append("try{")
				.append("             if(arr[i]=='') continue;").append(" \t\t\t\t$$(\"").append(prefix)
				.append("_priviliage_\"+arr[i]).checked=true;  \n")
				.append("}catch(exception){ console_log(exception+' '+i+' '+arr[i]);}")
				.append(" \t\t\t\t }\n")
				.append(" \t\t\t \n").append(" \t\t\t \t pU.ps.").append(prefix)
				.append(".showgranted();\n").append(" \t }\n")
				.append(" \t \n").append(" \t\n")
				.append("  }\n").append(" }\n").append("  pU.ps.").append(prefix)
				.append(".constructaccess=function()\n").append(" {\n").append(" var access=\"\";\n")
				.append(" $(\".acc:checked\",$('#").append(prefix).append("accesspop')).each(function(){\n")
				.append("  if(access==\"\") access=\"\"+this.value; \n")
				.append("  else access+=\":\"+this.value; \n").append("  });\n")
				.append(" //alert(access);\n").append(" if($$('").append(prefix).append("Access'))\n")
				.append(" \t\t  {\n").append(" \t\t \n").append(" \t\t//  if($$('").append(prefix)
				.append("Access').value) $$('").append(prefix).append("Access').value = access;\n")
				.append(" \t\t  // \telse $$('").append(prefix).append("Access').innerHTML =access;\n")
				.append("$$('").append(prefix).append("Access').value = access;\n").append(" \t\t  }\n")
				.append(" \t\t  \n")
				.append(" //alert($$$('Access'));\n").append("pU.ps.").append(prefix).append(".showgranted();\n")
				.append(" \t\t   \n")
				.append(" }\n").append("  pU.ps.").append(prefix).append(".showgranted=function()\n")
				.append(" { return}\n").append("</script>").toString());
	}
}
