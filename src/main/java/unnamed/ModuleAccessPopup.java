/*
 * Renders a tabbed popup for managing a user's access privileges: each module menu group becomes a
 * tab, and each module is a checkbox. One query finds the groups and a second query per group
 * lists their modules, with a bold sub-heading inserted wherever the module group (GID) changes.
 * The emitted jQuery ticks the checkboxes named in the page's `<prefix>Access` field and rewrites
 * that field as a colon-joined ID list whenever a box or a grant/deny-all link is clicked.
 */
package unnamed;

public class ModuleAccessPopup {
	/**
	 * Literal replace-all, for example ("a","b","aXa") gives "bXb"; a null text throws
	 * NullPointerException.
	 */
	public static String replaceToken(String search, String replacement, String text) {
		return text.replace(search, replacement);
	}

	/**
	 * prefix must be usable both inside HTML ids and as a JavaScript property name, because the
	 * script defines pU.ps.<prefix>.grantall and the related functions on an object the page must
	 * already hold.
	 */
	public static void buildAccessPopup(StringBuilder builder, UserSession session, String prefix, DbConnection db) {
		// The popup title uses the session's user label, such as "Manage Staff's Access
		// Privileges".
		builder.append(new StringBuilder().append("<div title=\"Manage ").append(session.getUserLabel())
				.append("'s Access Privileges\" id=\"").append(prefix).append("accesspop\"  class=\" accesspop\" >")
				.append("<div id=\"").append(prefix).append("accesstabul\" class=\"scrolltable\">")
				.append("<div class=\"tab-content\">").toString());

		// The session's module ID string is put straight into the IN list, so it must already be a
		// comma-separated list of IDs.
		QueryResult groups = db
				.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in ("
						+ session.getModuleIds() + " ) and `modules`.`ID` > 0   order by `modulemenu`.`ID` ASC  ");

		int tabIndex = 0;
		String[] rowClasses = { "odd", "even" };
		String lastGroupId = "";

		// Only consecutive repeats of a group ID are skipped, ignoring case, which depends on the
		// ORDER BY menu ID keeping a group's rows adjacent.
		while (groups.next()) {
			if (lastGroupId.equalsIgnoreCase(groups.getString("GroupMenuID"))) {
				continue;
			}
			lastGroupId = groups.getString("GroupMenuID");

			String groupLabel = session.translate(groups.getString("GroupMenuLabel"));
			String groupId = groups.getString("GroupMenuID");
			// The 1-based tab number sets the pane id, picks the first pane as active, and forms
			// the class priviliage_n shared by this tab's checkboxes and its Grant All/Deny All
			// links.
			tabIndex++;

			builder.append(new StringBuilder().append("<div  id=\"").append(prefix).append(tabIndex)
					.append("\" class=\" tab-pane ").append(tabIndex == 1 ? "active" : "").append("\" >")
					.append("<table  class=\"table table-condensed table-striped span_userpref_apply\" >")
					.append(" \t<tr>").append(" \t<th></th>")
					.append(" \t<th> <span class=\"span_userpref_apply_title\"> ").append(groupLabel)
					.append("</span> &nbsp;&nbsp;&nbsp;<a onclick=\"pU.ps.").append(prefix)
					.append(".grantall('priviliage_").append(tabIndex).append("')\" title=\"Grant all   ")
					.append(groupLabel)
					.append("  \"><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Grant All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"pU.ps.")
					.append(prefix).append(".denyall('priviliage_").append(tabIndex).append("')\" title=\"Deny all   ")
					.append(groupLabel)
					.append("\"><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Deny All</a></th>")
					.append(" \t</tr>").toString());

			// Striping restarts in each tab.
			int rowToggle = 0;
			// Sorting by GID inside the group keeps each sub-group's modules together, so the
			// heading check below emits one heading per GID run.
			QueryResult moduleRows = db
					.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in ("
							+ session.getModuleIds() + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`=" + groupId
							+ "  order by `modulemenu`.`ID` ASC ,`GroupDisplayOrder` asc,`GID` asc,`Position` asc,`Name` asc");

			// Starting at -1 forces a heading before the first module, assuming no real GID is -1.
			int lastGid = -1;
			while (moduleRows.next()) {
				if (lastGid != moduleRows.getInt("GID")) {
					lastGid = moduleRows.getInt("GID");
					builder.append("<tr><td colspan='2' class=\"left bold underline\">"
							+ session.translate(moduleRows.getString("GroupDescription")) + "</td> </tr>");
				}

				// Heading rows do not reset this flip: with a heading after two modules, the third
				// module still gets "even" (1, 0, 1…).
				if (rowToggle == 1) {
					rowToggle = 0;
				} else {
					rowToggle = 1;
				}
				// The id pattern prefix_priviliage_<ID> must match what init searches for. The
				// "acc" class is what constructaccess collects, and its value is the module ID
				// stored in the Access field.
				builder.append("<tr class=\"" + rowClasses[rowToggle] + "\"><td><input id=\"" + prefix + "_priviliage_"
						+ moduleRows.getString("ID") + "\" cbig=\"1\" type=\"checkbox\" class=\"priviliage_" + tabIndex
						+ " acc\" value=\"" + moduleRows.getString("ID") + "\" /></td> <td>"
						+ session.translate(moduleRows.getString("Name")) + "</td> </tr>");
			}
			// Closed per group, before the next group's query runs.
			moduleRows.close();
			builder.append("</table>");
			builder.append("</div>");
		}
		groups.close();

		// These close the popup, the tab holder and the tab-content wrapper opened at the top.
		builder.append("</div>");
		builder.append("</div>");
		builder.append("</div>");

		// client-side handlers: tab list, grant/deny all, and syncing the checked boxes with the <prefix>Access field
		builder.append(new StringBuilder()
				.append("<script type=\"text/javascript\"> \t$(document).ready(function(){  \t $(\".acc\",$('#")
				.append(prefix).append("accesspop')).click(pU.ps.").append(prefix).append(".constructaccess);\n")
				.append("pU.ps.").append(prefix).append(".init();\n")
				.append(" if(!$(\"#").append(prefix).append("accesstabul\").hasClass('nav-tabs-custom')){\n")
				.append(" var $i=0;").append(" var ").append(prefix)
				.append("uldom=$('<ul  class=\"nav nav-tabs\"></ul>');")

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
				.append("accesspop')).each(function(){ this.checked=true; });\n").append("pU.ps.").append(prefix)
				.append(".constructaccess();\n").append(" }\n")

				.append("  pU.ps.").append(prefix).append(".denyall=function(dclass)\n").append(" {\n")
				.append(" $('.'+dclass,$('#").append(prefix)
				.append("accesspop')).each(function(){ this.checked=false; });\n").append("pU.ps.").append(prefix)
				.append(".constructaccess();\n").append(" }\n")

				.append("  pU.ps.").append(prefix).append(".init=function()\n").append(" {\n")
				.append(" if($$('").append(prefix).append("Access'))\n").append("  {\n")
				.append("  var access=\"\";\n").append(" if($$('").append(prefix)
				.append("Access').value)  access=$$('").append(prefix).append("Access').value;\n")
				.append("  \telse  access=$$('").append(prefix).append("Access').innerHTML;\n")
				.append(" \t\n")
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
				.append(" if($$('").append(prefix).append("Access'))\n").append(" \t\t  {\n")
				.append(" \t\t \n").append("$$('").append(prefix)
				.append("Access').value = access;\n").append(" \t\t  }\n").append(" \t\t  \n")
				.append("pU.ps.").append(prefix).append(".showgranted();\n").append(" \t\t   \n")
				.append(" }\n").append("  pU.ps.").append(prefix).append(".showgranted=function()\n")
				.append(" { return}\n").append("</script>").toString());
	}
}
