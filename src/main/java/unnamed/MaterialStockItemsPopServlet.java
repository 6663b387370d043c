/*
 * Serves a stock item picker whose output depends on the rpMode parameter. Modes 1 and 2 run a
 * filtered, paged stock query: mode 1 renders an HTML table of clickable rows and mode 2 renders
 * an XML result list. Mode 3 runs and iterates the same query but appends nothing. Modes 4 and 5
 * produce an empty body. Any other value writes the picker script and the search form, whose field
 * names (ID, Name, WareHouseID, SOSWUnits) are the parameters that modes 1 to 3 read back. In
 * every mode the collected output is passed to ApplicationHelper.renderPage together with rp.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "MaterialStockItemsPopJS", urlPatterns = {"/MaterialStockItemsPopJS", "/MaterialStockItemsPopJS.jsp"})
public class MaterialStockItemsPopServlet extends ApplicationServlet
{
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
  {
    // Access and privileges for modules 130 and 131 are checked before any parameter is read or
    // query is run.
    ApplicationHelper.checkAccess(request, response, session, db);
    
    ApplicationHelper.checkModulePrivilege(request, session, db, "130,131", true);
    String filename = ApplicationHelper.getScriptName(request);
    String pagetitle = "";

    StringBuilder out = new StringBuilder();
    int rp = ApplicationHelper.getIntParam(request, "rpMode");

    switch(rp)
    {
    case 1: 
    case 2: 
    case 3: 
      // Report mode means HTML output and applies only to rp 1. rp 2 switches on the XML branches
      // instead, and rp 3 matches neither branch.
      boolean isInReportMode = rp == 1;
      String currentuserid = session.getUserId() + "";
      // The location is resolved for module 130 and added as a LocationID filter when it is not
      // empty.
      String locationId = ApplicationHelper.getLocationId(request, session, db, "130");
  

      String order = "";

      // Each filter is read only when the parameter is present; otherwise it stays "" and the
      // isNotEmpty checks below leave it out of the filter map.
      String ID = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getRequestValue(request, "ID") : "";
      String Name = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getRequestValue(request, "Name") : "";
      String WareHouse = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "WareHouse")) ? ApplicationHelper.getRequestValue(request, "WareHouse") : "";
      String WareHouseID = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "WareHouseID")) ? ApplicationHelper.getRequestValue(request, "WareHouseID") : "";
   
      String Material = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Material")) ? ApplicationHelper.getRequestValue(request, "Material") : "";
      String OnlyStockAvailable = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SOSWUnits")) ? ApplicationHelper.getRequestValue(request, "SOSWUnits") : "";

      String ItemCoulmn = "Stock";
      Map m = new HashMap();

      if(ApplicationHelper.isNotEmpty(ID))
      {
        m.put("StockID",ID);
      }
      if(ApplicationHelper.isNotEmpty(locationId))
      {
        m.put("LocationID",locationId);
      }
      if (ApplicationHelper.isNotEmpty(session.locationIds))
      {
        m.put("LocationIDs",session.locationIds);
      }
      if(ApplicationHelper.isNotEmpty(Name))
      {
        m.put("Material",Name);
      }
      // Name and Material share the "Material" key, so when both are sent, Material wins because
      // it is put second.
      if(ApplicationHelper.isNotEmpty(Material))
      {
        m.put("Material",Material);
      }
      if(ApplicationHelper.isNotEmpty(WareHouse))
      {
        m.put("WareHouse",WareHouse);
      }
      if(ApplicationHelper.isNotEmpty(WareHouseID))
      {
        m.put("WareHouseID",WareHouseID);
      }
      // The form's select sends '' for NO and '1' for YES, which becomes UnitsInStock "0" or "1".
      if(ApplicationHelper.isNotEmpty(OnlyStockAvailable))
      {
        m.put("UnitsInStock","1");
      } 
      else
      {
        m.put("UnitsInStock", "0");
      }
      // These two filters are always applied, whatever the request sends.
      m.put("WareHouseEnabled","1");
      m.put("Status", "1");
      QueryParts qp = ApplicationHelper.createPaging(request, session, 3000);
   
      // The limit clause comes after the ORDER BY so that paging works over results already sorted
      // by name.
      String sqlstring = " SELECT "+qp.getSelectPrefix()+SqlBuilder.rawMaterialStockPopQuery(m);
      
      sqlstring += " order by `rawmaterials`.`Name` asc ";
      
      sqlstring += " "+qp.limitClause;

      QueryResult qry = db.query(sqlstring);

      if(isInReportMode)
      {
        ApplicationHelper.appendHtml(out, 
        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover materialstockitempoptable\" >"+
        "<thead><tr>"+
        "<th st=\"0\">"+ApplicationHelper.getLabel(session, "Name")+"</th>"+
        "<th st=\"1\" class='"+ItemCoulmn+"-ID'>"+ItemCoulmn+"-ID</th>"+
        "<th st=\"2\" class=''>"+ApplicationHelper.getLabel(session, "Units In Stock")+"</th>"+
        "<th st=\"0\" class=''>"+ApplicationHelper.getLabel(session, session.getItemLabel())+"</th>"+
        "<th st=\"0\" class='hide'>"+ApplicationHelper.getLabel(session, "Unit")+"</th>"+
        "<th st=\"0\" class='hide'>"+ApplicationHelper.getLabel(session, "Units Scaled")+"</th>"+
        "</tr>"+
        "</thead>"+
        "<tbody>");
      } 
      
      // The page navigation in the XML header is computed from the same SQL, so it matches the
      // rows listed below.
      if(rp == 2)
      {
        ApplicationHelper.appendHtml(out, ("<data>"+
                    ApplicationHelper.pageNavXml(session, db, qp, sqlstring)
                    +"<Scriptname>"+ ApplicationHelper.escapeXml(ApplicationHelper.getParam(request, "scriptname")) +"</Scriptname>"
                    +"<ItemCoulumn>"+ItemCoulmn+"</ItemCoulumn>"
                    +"<Currency>"+session.getCurrency()+"</Currency>"
          ));
      }
      int counter = 0;
      while(qry.next())
      {
        counter++;
        if(isInReportMode)
        {   
          // Each row carries a class R_<ID> and, when a barcode exists, R_<barcode> too, so a row
          // can be located by either value. Clicking a row calls the picker's
          // setSelectedValue_Hide.
          ApplicationHelper.appendHtml(out,         
          "<tr onclick=\"pU.materialstockitempoppicker.setSelectedValue_Hide(this)\"  "+
            " class=\"link R_"+qry.getString("ID")+" "+(ApplicationHelper.isNotEmpty(qry.getString("Barcode")) ? " R_"+ApplicationHelper.escapeXml(qry.getString("Barcode")) : "")+"\" "+
             " ssid=\"R_"+qry.getString("ID")+"\" "+
          ">"+
          "<td>"+ApplicationHelper.escapeXml(qry.getString("RawMaterial"))+"</td>"+
          "<td>"+qry.getString("ID")+"</td>"+
          "<td class=''>"+ApplicationHelper.formatQuantity(qry.getDoubleByName("UnitsInStock"),2,qry.getString("Measure"))+"</td>"+
          "<td class=''>"+ApplicationHelper.escapeXml(qry.getString("WareHouse"))+"</td>"+
          "<td class=\"hide\">"+qry.getString("Measure")+"</td>"+
          "<td class='hide'>"+qry.getString("MeasureC")+"</td>"+
          "</tr>");
        }
        if(rp == 2)
        {
          // SN is the 1-based position of the row on this page, taken from counter. The first row
          // gets SN="1".
          ApplicationHelper.appendHtml(out, (
            "<Result SN=\""+(counter)+"\" "
                    +"Type=\""+qry.getString("Type")+"\" "
                    +"ID=\""+qry.getString("ID")+"\" "
                    +"Name=\""+ApplicationHelper.escapeXml(qry.getString("RawMaterial"))+"\" "
                    +"Measure=\""+qry.getString("Measure")+"\" "
                    +"MeasureC=\""+qry.getString("MeasureC")+"\" "
                    +"UnitsInStock=\""+ApplicationHelper.formatDecimal(qry.getDoubleByName("UnitsInStock"), 2)+"\" "
                    +"WareHouse=\""+qry.getString("WareHouse")+"\" "
                    +"OfficeLocation=\""+qry.getString("OfficeLocation")+"\" "
                    +"Barcode=\""+qry.getString("Barcode")+"\" "
                    +"/>"
                ));
        }
      }
      qry.close();
      
      if(isInReportMode)
      {
        ApplicationHelper.appendHtml(out, "</tbody></table></div>");
        ApplicationHelper.appendHtml(out, 
           ApplicationHelper.pageNavHtml(session, db, qp, sqlstring)
        );
        ApplicationHelper.appendHtml(out, 
           ApplicationHelper.buildTotalsHeader(session, qp,ApplicationHelper.getLabel(session, "Total")+" "+ApplicationHelper.getLabel(session, "Records"),ApplicationHelper.formatCount(counter))
        );
      }
      if(rp == 2)
      {
        // The record count is the number of rows on this page, not the paged total.
        ApplicationHelper.appendHtml(out, "<Totals Currency=\"\" Name=\"Total Items\" Value=\""+ApplicationHelper.formatCount(counter)+"\"/>");
        ApplicationHelper.appendHtml(out, "</data>");
      }
    break;
    case 4: 
    case 5: 
    break;
    default: 
      // Builds the picker form. The picker script posts back to MaterialStockItemsPopJS.jsp, and
      // the field names here must match the parameters read in cases 1 to 3.
      ItemCoulmn = "Stock";

      ApplicationHelper.writePickerScript(out, session, "materialstockitempoppicker", "materialstockitempop", "MaterialStockItemsPopJS.jsp",null,new String[]{"id","materialstockitempop_form"});
      ApplicationHelper.writeHiddenField(out, session, "ItemCoulmn", ItemCoulmn+"", new String[0]);
      ApplicationHelper.writeTextField(out, session, "ID", ApplicationHelper.getLabel(session, ItemCoulmn)+" ID");
      ApplicationHelper.writeTextField(out, session, "Name", ApplicationHelper.getLabel(session, " Name"));
      
      ApplicationHelper.writeHiddenField(out, session, "WareHouseID", "" , new String[]{"id","MaterialItemPopWareHouseID"});
      
      // YES is preselected when the setting ShowOnlyStockAvailableInInvoicing is 1; otherwise the
      // first option, NO (''), is selected.
      ApplicationHelper.writeLabeledField(out, session, ApplicationHelper.getLabel(session, "Show Only Stock Available")  , "<select  name=\"SOSWUnits\"  ><option value=''>"+   ApplicationHelper.getLabel(session, "NO")    +"</option>"+"<option value='1' "+ (session.getSettingInt("ShowOnlyStockAvailableInInvoicing") == 1 ? "selected" : "") +">"+   ApplicationHelper.getLabel(session, "YES")    +"</option>"+"</select>  ");
      ApplicationHelper.writeFooter(out, session);
      
    }//!sw
    // pagetitle is still "", so the page title comes from the label lookup for an empty string.
    ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.getLabel(session, pagetitle), out,rp,1);
  }
  @Override
  public String getServletInfo()
  {
    return "MaterialStockItemsPopJS";
  }
}
