/*
 * Renders a tile board of the rooms with Status 1, joined to their room types. Each tile is
 * coloured by UsageStatus, and users with permission 261 also get a per-room check-in, check-out
 * or cleaned action plus a check-out-all link. The server runs one query and writes HTML, and the
 * rest happens in the emitted JavaScript. Its handlers post to Hotel_Room_Check.jsp with rpMode 4
 * and an action code: 0 check-in, 1 check-out, 2 check-out all, 3 cleaned. Each handler reads the
 * reply and reloads the view on status 1. Check-out always goes through beforecheckout first,
 * which saves the room and customer in shared page state and shows the customer ledger.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers both the bare path and the .jsp path, so links written as Hotel_Room_Status.jsp, like
 * those used by the sibling pages, reach this servlet.
 */
@WebServlet(name = "Hotel_Room_Status", urlPatterns = { "/Hotel_Room_Status", "/Hotel_Room_Status.jsp" })
public class HotelRoomStatusServlet2 extends ApplicationServlet {

	// Builds the page into sb and passes it to the shared renderPage. rpMode 4 and 5 leave sb
	// empty, and any other value builds the full board.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession t) {
		// Both the access check and the module privilege check for 259 run before any query is
		// made or any markup is built.
		ApplicationHelper.checkAccess(request, response, t, db);
		ApplicationHelper.checkModulePrivilege(request, t, db, "259", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		String fd = "";
		StringBuilder sb = new StringBuilder();
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

		switch (rpMode) {
		case 4:
			break;
		case 5:
			break;

		default:

			// The check-out-all link is written only for permission 261. Its handler checkoutall
			// is defined in the script appended at the end of this same response.
			ApplicationHelper.appendHtml(sb, ("" + (t.hasPermission(261) ? ("<p class=\"left\">  <a   "
					+ " onclick=\"pU.ps." + scriptName + ".checkoutall(this)\" ><i class=\"taskicon fa fa-cog\"/> "
					+ (ApplicationHelper.translate(t, "Check-Out All Rooms")) + "</a>" + "        </p> ") : "")));

			// Run query
			String LocationID = "";
			// Without locations LocationID stays empty, so no location condition is added and
			// rooms from every location are listed.
			if (t.hasLocations()) {
				LocationID = ApplicationHelper.getLocationId(request, t, db, "-1");
			}
			// DaysStayed is the whole-day gap from CurrentCheckinDate to today's UTC date. For
			// example, a check-in three days before today's UTC date gives 3, which is shown to
			// the user as Nights-Stayed.
			String query = "SELECT `ht_rooms`.*,`ht_room_type`.*,DATEDIFF(UTC_DATE(),`CurrentCheckinDate`) as `DaysStayed` FROM `ht_rooms`,`ht_room_type` where `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN` and `Status`=1";
			if (ApplicationHelper.isNotEmpty(LocationID)) {
				// The location is placed inside a single-quoted literal after sqlString doubles
				// its quotes and backslashes.
				query += " and   `LocationID` = '" + sqlString(LocationID) + "' ";
			}

			QueryResult results = db.query(query);

			int recordcount = 0;
			// The empty responsetarget div receives the raw HTML replies of every Ajax action so
			// the script can find their reply element. The roomstatusdiv opened here is closed by
			// the ledger markup written after the loop.
			ApplicationHelper.appendHtml(sb, "<div id=\"" + scriptName + "responsetarget" + "\" ></div>"
					+ "<div  class=\"roomstatusdiv " + "\">");

			// One tile per row. UsageStatus chooses both colour and footer: 3 gives bg-danger with
			// a Cleaned link, 2 gives bg-success with a check-out link showing the customer ID,
			// and any other value gives bg-warning with a check-in link. Without permission 261
			// the tile has no footer link at all.
			while (results.next()) {
				recordcount++;
				// Values placed inside onclick strings are JS-escaped first and HTML-escaped
				// second, because the browser decodes the attribute before it runs the script. The
				// check-in link carries a hidden input whose roomcode attribute and popupcallback
				// tell the customer picker which room to book and to call updatecart.
				ApplicationHelper.appendHtml(sb,
						"<div class='col-xs-6 col-sm-3  col-md-2 '><div class='small-box "
								+ (results.getInt("UsageStatus") == 3 ? "bg-danger"
										: (results.getInt("UsageStatus") == 2 ? "bg-success" : "bg-warning"))
								+ "'>" + "<div class='inner'>" + "<h3>" + ApplicationHelper.escapeHtml(results.getString("RoomCode")) + "</h3>"
								+ "<p>" + ApplicationHelper.escapeHtml(results.getString("Name")) + "</p>" + "</div>"

								+ (t.hasPermission(261)
										? ((results.getInt("UsageStatus") == 3)
												? "<a class=\"small-box-footer\" onclick=\"pU.ps." + scriptName
														+ ".domarkascleand(this,'" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(results.getString("RoomCode")))
														+ "')\" >" + "Cleaned" + "<i class=\"fa fa-cog\"></i></a>"
												: ((results.getInt("UsageStatus") == 2)
														? "<a class=\"small-box-footer\" onclick=\"pU.ps." + scriptName
																+ ".beforecheckout" + "(this,'"
																+ ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(results.getString("RoomCode"))) + "','"
																+ ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(results.getString("CurrentCustomerID"))) + "','"
																+ results.getString("CurrentCheckinDate") + "','"
																+ results.getString("DaysStayed") + "')\" >"
																+ "CID: " + ApplicationHelper.escapeHtml(results.getString("CurrentCustomerID"))
																+ " "
																+ " Check-Out" + " <i class=\"fa fa-arrow-circle-left\"></i></a>"
														: "<a class=\"small-box-footer\" onclick=\"pU.ps." + scriptName
																+ ".startCheckIn(this)\" >" + "<input roomcode=\""
																+ ApplicationHelper.escapeHtml(results.getString("RoomCode"))
																+ "\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."
																+ scriptName + ".updatecart\"/>"
																+ "Check-In <i class=\"fa fa-arrow-circle-right\"></i></a>"))
										: "")

								+ "</div>" + "</div>");

			}

			results.close();
			// Adds the customer ledger panel, hidden until beforecheckout shows it. Close hides
			// the button's grandparent, the panel itself. Proceed to Check-Out calls docheckout_,
			// which acts on the room and customer that beforecheckout stored.
			ApplicationHelper.appendHtml(sb,
					"</div><div  style='background:white;padding:10px;display:none;' ><h3 id=\"" + scriptName
							+ "cledgerh3\" style='margin-top: 5px;'>Customer Ledger</h3><div id=\"" + scriptName
							+ "cledgerdivcontent\" ></div><div >"
							+ "<button class='btn btn-default' onclick='$(this).parent().parent().hide();return false;' >Close</button>"
							+ "<button class='btn btn-primary pull-right' onclick='pU.ps." + scriptName
							+ ".docheckout_();$(this).parent().parent().hide();return false;' >Proceed to Check-Out</button>"
							+ "</div>" + "</div>" + "");


			// Creates the shared customer picker only when pU has none yet. Check-in flows
			// startCheckIn, then picker, then updatecart (action 0). Check-out needs
			// beforecheckout before docheckout_, since only beforecheckout sets c_ae, c_rc and
			// c_cid; it also loads Cust_Ledger.jsp from the check-in date, with the room code
			// HTML-escaped via jQuery text(). Every handler treats reply status 1 as success,
			// alerting msg and reloading; any other status alerts the error attribute, and failed
			// requests do nothing.
			ApplicationHelper.appendHtml(sb,
					"<script type=\"text/javascript\">if(!pU[\"customerpicker\"])" + "" + "        {" + ""
							+ "        pU.create_customerpicker();\n" + "        }" + "pU.ps." + scriptName
							+ ".startCheckIn=function(td)\n" + "{\n"
							+ "pU.customerpicker.setCurrentinstance_Show($(td).children('input').eq(0));" + ""
							+ "};\n" + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
							+ "{\n" + "var  cid=active_element.val();\n"
							+ " var roomcode=active_element.attr('roomcode');\n" + "" + "\tpU.AjaxData('"
							+ "Hotel_Room_Check.jsp" + "',{" + "rpMode:4,\n" + "_noUI:1,\n" + "action:0,\n"
							+ "RoomCode:roomcode,\n" + "CustomerID:cid" + "}" + "\t" + "\t  ,function(data)" + "\n"
							+ "\t\t  {" + "\n" + "                  var target=$('#" + scriptName
							+ "responsetarget');" + "                  target.html(data);"
							+ "                  pU.handleFormResponseCode(4,null,target);"
							+ "                    var reply=target.find('reply');"
							+ "                    var status=reply.attr('status')*1;"
							+ "                    if(status==1)" + "                    {"
							+ "pU.alert(reply.attr('msg'));" + "pU.reloadMDI(active_element);"
							+ "                    } " + " else " + "pU.alert(reply.attr('error'));" + ""
							+ "\t\t  }" + "\n" + 

							"           ,function(errorThrown ) {" + "\n" + "  }" + "\n" + ");" + "\n"
							+ "};" + "\n" + "pU.ps." + scriptName + ".c_ae=null;" + "pU.ps." + scriptName + ".c_rc=null;"
							+ "pU.ps." + scriptName + ".c_cid=null;" + " pU.ps." + scriptName
							+ ".beforecheckout=function(active_element,roomcode,cid,cdate,cdays)\n" + "{\n" + "pU.ps."
							+ scriptName + ".c_ae=active_element;" + "pU.ps." + scriptName + ".c_rc=roomcode;" + "pU.ps."
							+ scriptName + ".c_cid=cid;" + "$('#" + scriptName + "cledgerh3').html('Ledger of "
							+ t.getCustomerLabel() + " in Room: '+$('<div/>').text(roomcode).html()+'<br/>Check-in-Date: '+cdate+' "
							+ "<span class=\"plr20\"></span>" + "Nights-Stayed: '+cdays); "
							+ "$('#" + scriptName + "cledgerdivcontent').html(pU.loadingHTML);"
							+ "setabspositionshowtopmost($('#" + scriptName + "cledgerh3').parent());" + ""
							+ "\tpU.AjaxData('" + "Cust_Ledger.jsp" + "',{" + "rpMode:1,\n" + "_noUI:1,\n"
							+ "showinvoiceitems:1,\n" + "startDate:cdate,\n" + "CustomerID:cid" + "}" + ""
							+ "\t\t  ,function(data)" + "\n" + "\t\t  {" + "\n" + "                  var target=$('#"
							+ scriptName + "cledgerdivcontent');" + "                  target.html(data);"
							+ "setabspositionshowtopmost(target.parent());" + "\t\t  }"
							+ "\n" + "           ,function(errorThrown ) {" + "\n" + "  }" + "\n" + ");"
							+ "\n" + "};" + "\n" + " pU.ps." + scriptName
							+ ".docheckout_=function(){pU.ps." + scriptName + ".docheckout(pU.ps." + scriptName
							+ ".c_ae,pU.ps." + scriptName + ".c_rc,pU.ps." + scriptName + ".c_cid);};"

							+ " pU.ps." + scriptName + ".docheckout=function(active_element,roomcode,cid)\n"
							+ "{\n"
							+ " if(confirm('Are you sure you want to check-out customer:'+cid+' from room:'+roomcode+' '))"
							+ "\tpU.AjaxData('" + "Hotel_Room_Check.jsp" + "',{" + "rpMode:4,\n" + "_noUI:1,\n"
							+ "action:1,\n" + "RoomCode:roomcode,\n" + "CustomerID:cid" + "}" + "\t"
							+ "\t  ,function(data)" + "\n" + "\t\t  {" + "\n"
							+ "                  var target=$('#" + scriptName + "responsetarget');"
							+ "                  target.html(data);"
							+ "                  pU.handleFormResponseCode(4,null,target);"
							+ "                    var reply=target.find('reply');"
							+ "                    var status=reply.attr('status')*1;"
							+ "                    if(status==1)" + "                    {"
							+ "pU.alert(reply.attr('msg'));" + "pU.reloadMDI(active_element);"
							+ "                    }" + " else " + "pU.alert(reply.attr('error'));" + ""
							+ "\t\t  }" + "\n" + 

							"           ,function(errorThrown ) {" + "\n" + "  }" + "\n" + ");" + "\n"
							+ "};" + "\n" +

							" pU.ps." + scriptName + ".checkoutall=function(active_element,roomcode,cid)\n" + "{\n"
							+ " if(confirm('Are you sure you want to check-out all customers from all rooms '))"
							+ "\tpU.AjaxData('" + "Hotel_Room_Check.jsp" + "',{" + "rpMode:4,\n" + "_noUI:1,\n"
							+ "action:2,\n" + "RoomCode:roomcode,\n" + "CustomerID:cid" + "}" + "\t"
							+ "\t  ,function(data)" + "\n" + "\t\t  {" + "\n"
							+ "                  var target=$('#" + scriptName + "responsetarget');"
							+ "                  target.html(data);"
							+ "                  pU.handleFormResponseCode(4,null,target);"
							+ "                    var reply=target.find('reply');"
							+ "                    var status=reply.attr('status')*1;"
							+ "                    if(status==1)" + "                    {"
							+ "pU.alert(reply.attr('msg'));" + "pU.reloadMDI(active_element);"
							+ "                    }" + " else " + "pU.alert(reply.attr('error'));" + ""
							+ "\t\t  }" + "\n" +

							"           ,function(errorThrown ) {" + "\n" + "  }" + "\n" + ");" + "\n"
							+ "};" + "\n"


							+ " pU.ps." + scriptName + ".domarkascleand=function(active_element,roomcode)\n" + "{\n"
							+ " if(confirm('Are you sure room: '+roomcode+' is cleaned and ready for use'))"
							+ "\tpU.AjaxData('" + "Hotel_Room_Check.jsp" + "',{" + "rpMode:4,\n" + "_noUI:1,\n"
							+ "action:3,\n" + "RoomCode:roomcode\n" + "}" + ""
							+ "\t\t  ,function(data)" + "\n" + "\t\t  {" + "\n"
							+ "                  var target=$('#" + scriptName + "responsetarget');"
							+ "                  target.html(data);"
							+ "                  pU.handleFormResponseCode(4,null,target);"
							+ "                    var reply=target.find('reply');"
							+ "                    var status=reply.attr('status')*1;"
							+ "                    if(status==1)" + "                    {"
							+ "pU.alert(reply.attr('msg'));" + "pU.reloadMDI(active_element);"
							+ "                    }" + " else " + "pU.alert(reply.attr('error'));" + ""
							+ "\t\t  }" + "\n" +

							"           ,function(errorThrown ) {" + "\n" + "  }" + "\n" + ");" + "\n"
							+ "};" + "\n"

							+ "</script> \n" + "");

			break;
		}

		// rpMode 4 and 5 still reach the shared renderer, with an empty sb.
		ApplicationHelper.renderPage(request, response, db, t, ApplicationHelper.translate(t, "View ") + "Hotel Room",
				sb, rpMode, false);
	}

	@Override
	public String getServletInfo() {
		return "Hotel_Room_Status";
	}

	// Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
	// literal; for example a'b\c becomes a''b\\c. Null is returned as null.
	private static String sqlString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
