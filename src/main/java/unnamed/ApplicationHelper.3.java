package unnamed;
import java.sql.SQLException;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

 public class ApplicationHelper extends CountryOptions {

    /**
     * Calls preparePaging first so paged, startRow, rowLimit and totalRecords are filled before
     * use. rowLimit must be above zero for the page loop to advance.
     */
    public static String pageSelectHtml(UserSession se, DbConnection oc,
    		QueryParts q, String formID, String changeCall) {

      preparePaging(se, oc, q, formID);
      String out;
      if (q.paged) {
    	  // endRow is exclusive of startRow and clamped to the total. For example, startRow 40,
    	  // rowLimit 20 and totalRecords 53 give 60, clamped to 53, shown as "Rows 41 to 53".
    	  q.endRow = q.startRow + q.rowLimit;

        if (q.endRow > q.totalRecords)
        	q.endRow = q.totalRecords;

        out = "<span>Rows <b>" + (q.startRow + 1) + "</b> to <b>" + q.endRow + "</b> of <b>" + formatNumber(q.totalRecords) + "</b></span>";
        out +=   "<span style=\"margin-left:20px;\"> Page: </span>" ;
        out += "    " ;

        out += "<select name=\"startRow\" onchange=\""+changeCall+"\">";

        int c = 0;
        // Builds one option per page, ceil(totalRecords / rowLimit) in all. With 53 rows and a
        // limit of 20, the values are 0, 20 and 40, labelled 1 to 3.
        for (int i = 0; i < q.totalRecords; i = i + q.rowLimit) {
          c++;
          // An option is marked selected only when startRow equals a page boundary exactly.
          out += "<option value=\"" + i + "\"  " + ((q.startRow == i) ? "selected" : "") + ">" + c + "</option>";
        }
        out += "</select><input type=\"hidden\" name=\"RowLimit\" value=\"" + q.rowLimit + "\" />";
        out += "<input type=\"hidden\" name=\"TotalRecords\" value=\"" + q.totalRecords + "\" />";
      } else {
        // When paging is off, the whole set is one range and no selector or hidden fields are
        // written.
        out = "<span>Rows <b>" + (q.startRow + 1) + "</b> to <b>" + q.totalRecords + "</b> of <b>" +  q.totalRecords + "</b></span>";
        return out;
      }
      return out;
    }

    /**
     * Returns an empty string when paging is off. When hidePageLinks is set, the row summary is
     * still shown but the page links are not.
     */
    public static String pageNavHtml(UserSession se, DbConnection oc, QueryParts q, String formID) {

    preparePaging(se, oc, q, formID);
    if (q.paged) {
      q.endRow = q.startRow + q.rowLimit;

      if (q.endRow > q.totalRecords)
        q.endRow = q.totalRecords;

      String out = "<nav class=\"text-right view_totals hideonprint\"><ul class=\"pagination no-margin\">";
      out += "<li ><span>Showing rows " + (q.startRow + 1) + " to " + q.endRow + " of " + formatNumber(q.totalRecords) + "</span></li>";
      out += "<li ><span> Page: </span></li>";
      out += "    " ;

      int c = 0;
      if (!se.hidePageLinks) {
        for (int i = 0; i < q.totalRecords; i = i + q.rowLimit) {
          c++;
          // The current page is a plain span. Other pages call the client handler with rowLimit,
          // that page's start row and the total.
          out += "<li class='" + ((q.startRow == i) ? "active" : "") + "'>" + ((q.startRow == i) ? "<span>" + c + "</span>" : "<a  onclick='pU.submitpagenatedform2(this," + q.rowLimit + "," + i + "," + q.totalRecords + "); return false;'>" + c + "</a>") + "</li>";
        }
      }
      out += "</ul></nav>";
      return out;
    } else {
      return "";
    }

  }

    /**
     * Same paging rules as the HTML variants. Returns an empty string when paging is off.
     * TotalRecords is written raw in the element and formatted in the attribute.
     */
    public static String pageNavXml(UserSession se, DbConnection oc, QueryParts q, String formID) {

    String out = "";
    preparePaging(se, oc, q, formID);
    if (q.paged) {
      q.endRow = q.startRow + q.rowLimit;

      if (q.endRow > q.totalRecords)
        q.endRow = q.totalRecords;

      out = "<TotalRecords>" + q.totalRecords + "</TotalRecords><RecordNavigation" +
        " TotalRecords=\"" + formatNumber(q.totalRecords) + "\"" +
        " startRow=\"" + (q.startRow + 1) + "\"" +
        " endRow=\"" + q.endRow + "\" " +
        " RowLimit=\"" + q.rowLimit + "\" " +
        ">";

      int c = 0;
      if (!se.hidePageLinks) {
        for (int i = 0; i < q.totalRecords; i = i + q.rowLimit) {
          c++;
          String cr = "0";
          if (q.startRow == i) {
            // current is "1" only for the page whose start equals startRow.
            cr = "1";
          }
          out += "<startRowOptions value=\"" + i + "\" startRow=\"" + i + "\" TotalRecords=\"" + q.totalRecords + "\" RowLimit=\"" + q.rowLimit + "\" Page=\"" + c + "\" current=\"" + cr + "\" />";
        }
      }

      out += "</RecordNavigation>";
    }

    return out;
  }

  /**
   * Returns a member fragment, not a complete object, so the caller must place it inside braces.
   * When paging is off, it yields "pagenation":{}. All values are quoted strings, and startRow is
   * 1-based.
   */
  public static String pageNavJson(UserSession se, DbConnection oc, QueryParts q, String formID) {

    String out = "";
    preparePaging(se, oc, q, formID);

    out = "\"pagenation\":{";
    if (q.paged) {
      q.endRow = q.startRow + q.rowLimit;

      if (q.endRow > q.totalRecords)
        q.endRow = q.totalRecords;

      out += "\"TotalRecords\":\"" + q.totalRecords + "\" " +
        ",\"startRow\":\"" + (q.startRow + 1) + "\" " +
        ",\"endRow\":\"" + q.endRow + "\"  " +
        ",\"PageLimit\":\"" + q.rowLimit + "\" ";

    }
    out += "}";

    return out;
  }

  /**
   * Never returns null. A missing attribute or one that fails the cast is replaced by a new
   * UserSession stored under "user".
   */
  public static UserSession getSessionUser(HttpSession se) {
    UserSession user = null;
    try {
      user = (UserSession) se.getAttribute("user");
    } catch (Exception ex) {
    }
    if (user == null) {
      user = new UserSession();
      se.setAttribute("user", user);
    }
    return user;
  }

 
  /**
   * Reuses a row only when name, mobile, email and address all match exactly, and returns the
   * first such ID. If there is no match, or the lookup throws, it inserts a new row for the
   * session's location and returns its generated ID as text.
   */
  public static String findOrCreateCustomer(HttpServletRequest request, StringBuilder wout, UserSession se, DbConnection oc, String Name, String Address, String Tel, String Email) {
    QueryResult r;
    String id = "";
    try {
      r = oc.query(
        "select " +
          "`ID`" +
          " from " +
          "`customers1`" +
          " where " +
          "`Name`='" + quoteLiteral(Name) + "'" +
          " and `Mobile`='" + quoteLiteral(Tel) + "' " +
          " and `Email`='" + quoteLiteral(Email) + "'" +
          " and `Address`='" + quoteLiteral(Address) + "'" +
          "" +
          " limit 1");
      while (r.next()) {
        id = r.getString("ID");
        r.release();
        return id;
      }
    } catch (SQLException ex) {
    }
    
    oc.execute(
      "INSERT INTO `customers1`" +
        " set" +
        "`ID`=NULL," +
        "`LocationID`=" + se.getLocationId() +
        " ,`Name`='" + quoteLiteral(Name) + "'" +
        " ,`Address`='" + quoteLiteral(Address) + "'" +
        " ,`Mobile`='" + quoteLiteral(Tel) + "'" +
        " ,`Email`='" + quoteLiteral(Email) + "'" +
        " ,`DateTime`=UTC_TIMESTAMP()"
    );

    // Must follow the insert on the same connection to return the ID of that row.
    int l = oc.lastInsertId();
    id = l + "";
    return id;
  }

  /**
   * True when at least one row was changed. An unknown id gives false.
   */
  public static boolean updateCustomer(HttpServletRequest request, StringBuilder wout, UserSession se, DbConnection oc, String id, String Name, String Address, String Tel, String Email) {
    String qry;

    qry = "update " +
      " `customers1`" +
      " set" +
      " `Name`='" + quoteLiteral(Name) + "'" +
      " ,`Address`='" + quoteLiteral(Address) + "'" +
      " ,`Mobile`='" + quoteLiteral(Tel) + "'" +
      " ,`Email`='" + quoteLiteral(Email) + "'" +
      " where `ID`='" + quoteLiteral(id) + "'";

    int count = oc.execute(qry);
    return count > 0;
  }

  /**
   * Null becomes the text "null". Backslashes are doubled first so the backslash added for NUL is
   * not doubled again. For example, a'b\c becomes a''b\\c.
   */
  private static String quoteLiteral(String value) {
    String s = String.valueOf(value);
    return s.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
  }


  /**
   * Null or "en" leaves translations as they are. An unsupported code is reset to "en" without
   * loading. The code is checked against supportedLanguages before it is used as a column name.
   */
  public static void loadLanguage(DbConnection oc, UserSession se) {

    if (se.language == null || se.language.equalsIgnoreCase("en")) {
      return;
    }

    boolean found = false;
    for (String lang : supportedLanguages) {
      if (lang.equalsIgnoreCase(se.language)) {
        found = true;
        break;
      }
    }

    if (!found) {
      se.language = "en";
      return;
    }

    // The map is replaced before the query, so a failed query leaves it empty or partly filled.
    se.translations = new HashMap<Integer, String>();

    try {
      QueryResult r = oc.query("select `hashcode`,`en`,`" + se.language + "` from `" + se.schemaName + "`.`lang`");
      while (r.next()) {
        String text = r.getString(se.language);
        // Empty or missing translations fall back to the English text under the same hashcode key.
        if (text == null || text.isEmpty()) {
          text = r.getString("en");
        }
        se.translations.put(r.getInt("hashcode"), text);

      }
      r.release();
    } catch (Exception ex) {
    }

  }

  /**
   * Same rules as loadLanguage, applied to altLanguage and altTranslations.
   */
  public static void loadAltLanguage(DbConnection oc, UserSession se) {
    if (se.altLanguage == null || se.altLanguage.equalsIgnoreCase("en")) {
      return;
    }

    boolean found = false;

    for (String lang : supportedLanguages) {
      if (lang.equalsIgnoreCase(se.altLanguage)) {
        found = true;
        break;
      }
    }

    if (!found) {
    	se.altLanguage = "en";
      return;
    }

    se.altTranslations = new HashMap<Integer, String>();

    try {
      QueryResult r = oc.query("select `hashcode`,`en`,`" + se.altLanguage + "` from `" + se.schemaName + "`.`lang`");
      while (r.next()) {
        String text = r.getString(se.altLanguage);
        if (text == null || text.isEmpty()) {
          text = r.getString("en");
        }
        se.altTranslations.put(r.getInt("hashcode"), text);
      }
      r.release();
    } catch (Exception ex) {
    }
  }

 

  /**
   * Builds menu, group and item entries in this order: module menus, custom reports, custom
   * modules, admin items, then help. On any error, the failure is logged with the last SQL, and
   * the items added so far are returned.
   */
  public static JSONObject buildMenu(DbConnection oc, UserSession se) {
    JSONObject root = new JSONObject();

    try {
      QueryResult r = oc.query(
        "SELECT " +
          "" + SqlBuilder.menuQuery(se.schemaName) + "" +
          " and  `modules`.`ID` in (" + se.getModuleIds() + ")" +
          " order by `modulemenu`.`ID` ASC" +
          " ,`GroupDisplayOrder` asc" +
          " ,`GroupLabel` asc" +
          " ,`DisplayOrder` asc, `URL` asc," +
          "`Label` asc " +
          " ,`modules_sub`.`ID` asc" +
          ""
      );

      String url = "";
      while (r.next()) {
        // Skips a row only when its URL matches the previous row's, so only consecutive duplicates
        // in the sort order are dropped.
        if (isSame(url, r.getString("URL"))) {
          continue;
        }
        url = r.getString("URL");
        url = r.getString("URL");
        addMenuItem(root, r.getString("Label"), url, r.getString("SMID"), sanitize(r.getString("Title")), sanitize(r.getString("Target")), r.getString("Icon"), r.getString("AllowMultiple"), r.getString("GroupLabel"),
          r.getString("GroupIcon"), r.getString("GroupMenuLabel"), r.getString("MenuIcon"));
      }

      r.releaseAll();
      r = oc.query(
        "SELECT " +
          " 'Custom Reports' as `GroupMenuLabel`" +
          ", 'fa fa-book' as `MenuIcon`" +
          ", '' as `GroupLabel`" +
          ", 'fa fa-table' as `GroupIcon`" +
          ", 0 as `AllowMultiple`" +
          ", 'fa fa-table' as `Icon`" +
          ", '' as `Target`" +
          ", `Description` as `Title`" +
          ", concat('CQ_',`Type`,'_',`ID`) as `SMID`" +
          ", LEFT(`Description`,30) as `Label`" +
          ", 0 as `Mode`" +
          ",`DS`" +
          "      ,`ID`,`Type`,`ModulePath`" +
          " FROM `customquery`" +
          " WHERE" +
          "   `UID`=" + se.getUserId() + " " +
          "union SELECT " +
          " 'Custom Reports' as `GroupMenuLabel`" +
          ", 'fa fa-book' as `MenuIcon`" +
          ", '' as `GroupLabel`" +
          ", 'fa fa-table' as `GroupIcon`" +
          ", 0 as `AllowMultiple`" +
          ", 'fa fa-table' as `Icon`" +
          ", '' as `Target`" +
          ", `Description` as `Title`" +
          ", concat('CQ_',`Type`,'_',`ID`) as `SMID`" +
          ", LEFT(`Description`,30) as `Label`" +
          ", 1 as `Mode`" +
          ",'-1' as `DS`" +
          ",`ID`,`Type`,'DataQueryBaseM' as `ModulePath`" +
          " FROM `customquery_m`" +
          " WHERE" +
          "   `UID`=" + se.getUserId() + "" +
          ""
      );

      while (r.next()) {
        String purl = "";
        // The separator is "&" when DS is 0 and "?" otherwise, and Mode picks qid0 or qid1. For
        // example, ModulePath X, DS 2, Mode 0 and ID 7 give "X?runnow=1&qid0=7".
        purl = r.getString("ModulePath") + (r.getInt("DS") == 0 ? "&" : "?") + "runnow=1&qid" + r.getString("Mode") + "=" + r.getString("ID");

        addMenuItem(root, r.getString("Label"), purl, r.getString("SMID"), sanitize(r.getString("Title")), sanitize(r.getString("Target")), r.getString("Icon"), r.getString("AllowMultiple"), r.getString("GroupLabel"),
          r.getString("GroupIcon"), r.getString("GroupMenuLabel"), r.getString("MenuIcon"));
      }
      r.release();


      // Permission 44 adds a view entry and 55 an add entry for each module. Either permission
      // makes the query run.
      if (se.hasPermission(44) || se.hasPermission(55)) {
        boolean ap = false;
        boolean aap = false;

        ap = (se.hasPermission(44));
        aap = (se.hasPermission(55));

        String sql = "SELECT " +
          "`ID`,'Custom Modules' as `GroupMenuLabel`, 'fa fa-database' as `MenuIcon`, LEFT(`Description`,30) as `GroupLabel`, " +
          "'fa fa-table' as `GroupIcon`, " +
          "0 as `AllowMultiple`, 'fa fa-table' as `Icon`, " +
          "'' as `Target`, `Description` as `Title`, concat('SD_',`ID`) as `SMID`, LEFT(`Description`,30) as `Label` " +
          "FROM `shareddatabase` " +
          "where  1 >0" +
          " and (`LocationID`=" + se.getLocationId() + " OR `LocationID`=0)";

        // A null UserIDS opens the module to everyone. Wrapping the list in commas means user 12
        // matches ",12," but not ",112,".
        QueryResult rp = oc.query(sql +
          " and (`UserIDS` is null or " + "concat(',',`UserIDS`,',') like '%," + se.getUserId() + ",%' )"
        );
        while (rp.next()) {
          String vpurl = "CustomModule_Records.jsp?TableID=" + rp.getString("ID");
          String apurl = "CustomModule_Records.jsp?action2=1&TableID=" + rp.getString("ID");


          if (ap) {
            addMenuItem(root, "View Records", vpurl, rp.getString("SMID"), sanitize(rp.getString("Title")), sanitize(rp.getString("Target")), "fa fa-table", rp.getString("AllowMultiple"), rp.getString("GroupLabel"),
              rp.getString("GroupIcon"), rp.getString("GroupMenuLabel"), rp.getString("MenuIcon"));
          }
          if (aap) {
            addMenuItem(root, "Add Record", apurl, rp.getString("SMID"), sanitize(rp.getString("Title")), sanitize(rp.getString("Target")), "fa fa-plus-square", rp.getString("AllowMultiple"), rp.getString("GroupLabel"),
              rp.getString("GroupIcon"), rp.getString("GroupMenuLabel"), rp.getString("MenuIcon"));
          }

        }
        rp.releaseAll();

      }

      if (onlineEdition) {
        // These items appear only for user ID 1 in the online edition. API items also need
        // apiAccess 1.
        if (se.getUserId() == 1) {
          addMenuItem(root, "License Details", "OnlineLicenseDetails", "", "", "", "", "0", "Software License", "", "Administration", "fa fa-ticket");
          addMenuItem(root, "Download Database", "OnlineDatabaseDownload", "", "Download entire database for offline use/backup", "", "fa fa-cloud-download", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
          if (se.apiAccess == 1) {
            addMenuItem(root, "Manage API Access", "ManAcessAPI", "", "Manage API Access Keys and Tokens", "", "fa fa-code", "0", "General Configuration", "", "Administration", "fa fa-ticket");
            addMenuItem(root, "View API Token Usage Log", "AccessAPIUsageLogView", "", "", "", "fa fa-archive", "0", "General Configuration", "", "Administration", "fa fa-ticket");
          }
        }
      }



      // User ID 1 gets the database maintenance items in every edition.
      if (se.getUserId() == 1) {
        addMenuItem(root, "Reset Database", "OnlineDatabaseReset", "", "Reset entire database deleting all transactions", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All " + se.getCustomerLabel() + " Balances", "OnlineDatabaseZeroCustomers", "", "Zero all " + se.getCustomerLabel() + " Balances using credit/dedit " + se.getNotesLabel(), "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Disable Duplicate " + se.getCustomerLabel() + " Records", "OnlineDatabaseCleanCustomers", "", "Disable Duplicate " + se.getCustomerLabel() + " Records based on Mobilenumber,Email," + se.getIdentityFieldLabel(), "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All Bank Account Balances", "OnlineDatabaseZeroBanks", "", "Zero all Bank Balances using Widthrawal/Cash-Lodgment ", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All " + se.getSupplierLabel() + " Balances", "OnlineDatabaseZeroSuppliers", "", "Zero all " + se.getSupplierLabel() + " Balances using credit/dedit " + se.getNotesLabel(), "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All Stock Balances", "OnlineDatabaseZeroStocks", "", "Zero all Stock Balances using stock adjustments", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All " + se.getMaterialLabel()+"-Stock Balances", "OnlineDatabaseZeroStocksRawm", "", "Zero all " + se.getMaterialLabel() + "-Stock Balances using " + se.getMaterialLabel() + "-Usage", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
      }

      if (se.getUserId() == 1 && se.getProductInventory() > 0) {
        addMenuItem(root, se.getProductLabel() + "-Stock Importation", "FreshProductStockImport", "", "" + se.getProductLabel() + "-Stock Mass Registration/Intake", "", "fa fa-download", "0", "", "", "<span class=\"ProductLabel\" /> Inventory", "fa fa-building");
      }
      if (se.getUserId() == 1 && se.getMaterialInventory() == 1) {
        addMenuItem(root, se.getMaterialLabel() + "-Stock Importation", "FreshMaterialStockImport", "", "" + se.getMaterialLabel() + "-Stock Mass Registration/Intake", "", "fa fa-download", "0", "", "", "<span class=\"MaterialLabel\" /> Inventory", "fa fa-bitbucket");
      }
     
      // Help items are added last, so they always appear after the other groups.
      addMenuItem(root, "Help/Knowledge Base", "https://" + se.supportHost + "/help", "", "", "_blank", "", "0", "", "fa fa-support", "Help/Support", "fa fa-support");
      addMenuItem(root, "Online Support", (onlineEdition ? "OnlineSupport" : "https://" + se.supportHost + "/contact?subject=" + se.productName + " SUPPORT&org=" + se.getOrganizationName() + " (" + se.getOrganizationCode() + ")&email=" + se.getEmail() + "&mobile=" + se.getMobile() + ""), "", "", "_blank", "", "0", "", "fa fa-support", "Help/Support", "fa fa-support");
     
    } catch (Exception ex) {
      logError(se, (Object) (ex.getMessage() + "SQL:" + oc.lastSql()));
    }
    return root;
  }

  // Adds an entry under its top-level menu and group; empty group and icons fall back to defaults.
  public static void addMenuItem(JSONObject root, String label, String url, String id, String title, String target, String icon, String allowMultiple, String group, String groupIcon, String level1Group, String level1GroupIcon) {
    JSONArray ja;
    JSONObject l1;
    JSONObject item;
    String GroupMenu = "-";
    String currentIcon = icon;
    if (group.isEmpty()) {
      group = GroupMenu;
    }
    if (icon.isEmpty()) {
      currentIcon = "fa fa-link";
    }
    if (groupIcon.isEmpty()) {
      groupIcon = "fa fa-link";
    }
    if (level1GroupIcon.isEmpty()) {
      level1GroupIcon = "fa fa-link";
    }

    if (root.has(level1Group)) {
      l1 = (JSONObject) root.get(level1Group);
    } else {
      l1 = new JSONObject();
      root.put(level1Group, l1);
    }

    if (l1.has(group)) {
      ja = (JSONArray) l1.get(group);
    } else {
      ja = new JSONArray();
      l1.put(group, ja);
    }

    item = new JSONObject();
    item.put("Label", label);
    item.put("URL", url);
    item.put("ID", id);
    item.put("Title", title);
    item.put("Target", target);
    item.put("Icon", currentIcon);
    item.put("AllowMultiple", allowMultiple);
    item.put("MenuIcon", level1GroupIcon);
    item.put("GroupIcon", groupIcon);
    ja.put(item);
  }

  /**
   * Returns 0 when the parameter is absent or empty.
   */
  public static int getCurrencyOption(HttpServletRequest r) {
    int option = 0;
    if (hasValue(getParameter(r,"CurrencyOption"))) {
      option = getIntParameter(r,"CurrencyOption");
    }
    return option;
  }

  /**
   * Option 1 returns a multiplier suffix to append to an amount column expression. Every other
   * option returns an empty string, leaving the expression unchanged.
   */
  public static String getExtraColumns(int currencyOption) {
    String xcol = "";
    switch (currencyOption) {
      case 0:
        xcol = "";
        break;
      case 1:
        xcol = "*`ToGCRate`";
        break;
      default:
    }
    return xcol;
  }

 

}
