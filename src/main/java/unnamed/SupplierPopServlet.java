/*
 * Serves a supplier picker whose output depends on the rpMode request parameter: modes 1 to 3
 * query suppliers and stream the matches, and any other mode except 4 and 5 builds the picker's
 * search form and client script. In the query modes, request parameters become a filter map for
 * SqlBuilder, custom-field columns and the paging suffix are added, and each row is written as an
 * HTML table row (mode 1) or an XML Result element (mode 2). A second query loads the accounts
 * table once and is rescanned for each supplier to describe its GLAM account. All output collects
 * in one buffer that ApplicationHelper.renderPage sends at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>SupplierPopServlet</code> class renders the Supplier popup picker.
 * It filters supplier data by ID, contact, company, address, location and
 * other details, and lists the results as an HTML table or as XML.
 *
 * @see ApplicationHelper
 */
@WebServlet(name = "Supp_PopJS", urlPatterns = {"/Supp_PopJS", "/Supp_PopJS.jsp"})

public class SupplierPopServlet extends ApplicationServlet {
    
    @Override
    public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection db, UserSession session )
    {
        ApplicationHelper.checkAccess(request, response ,session ,db);
       
        String pagename = ApplicationHelper.getScriptName(request);  String pagetitle = "";
        StringBuilder bhtml = new StringBuilder();
        // rpMode picks the branch: 1, 2 and 3 run the supplier query, 4 and 5 produce no content,
        // and any other value builds the picker's search form.
        int rpmode =ApplicationHelper. getIntParam( request, "rpMode");
        switch(rpmode)
        {
            case 1:
            case 2:
            case 3:
            {
                String fieldtype="";
                String fieldname="";        
                String fieldid="";    
                String fieldvalue="";  String fieldname1="";
                String fieldname2="";
                String fieldname3="";
                String fieldname4="";
                String fieldname5="";
                String fieldname6="";
                String fieldname7="";
                String fieldname8="";
                String fieldname9="";
                String locid="";
                //contruct a set of filters
                //get the location id for this user
                if(session.getIntSetting("SupplierAttachedToLocation")==1) locid =ApplicationHelper.getDefaultLocationId(request, session,db);
                
                // Each optional search field is copied only when the parameter has a value, so a
                // blank form field leaves its variable empty and adds no filter below.
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"ID")))
                    fieldid=ApplicationHelper.getParamValue(request,"ID");
                else
                    fieldid="";
                 
                String tempfield="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"IDS")))
                    tempfield=ApplicationHelper.getParamValue(request,"IDS");
                else
                    tempfield="";
               
                
                // A single ID sent through IDS is treated as a plain ID filter: IDS "17" gives
                // fieldid "17" and clears tempfield, while IDS "3,5" stays in tempfield and goes
                // in as the IDS filter.
                if(ApplicationHelper.isNonEmpty(tempfield) == true && tempfield.contains(",")== false)
                {
                    fieldid=tempfield;
                    tempfield="";
                }
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"ContactName")))
                    fieldname=ApplicationHelper.getParamValue(request,"ContactName");
                else
                    fieldname="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"CompanyName")))
                    fieldname1=ApplicationHelper.getParamValue(request,"CompanyName");
                else
                    fieldname1="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"Address")))
                    fieldname2=ApplicationHelper.getParamValue(request,"Address");
                else
                    fieldname2="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"State_Region")))
                    fieldname3=ApplicationHelper.getParamValue(request,"State_Region");
                else
                    fieldname3="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"Country")))
                    fieldname4=ApplicationHelper.getParamValue(request,"Country");
                else
                    fieldname4="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"Email")))
                    fieldname5=ApplicationHelper.getParamValue(request,"Email");
                else
                    fieldname5="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"Website")))
                    fieldname7=ApplicationHelper.getParamValue(request,"Website");
                else
                    fieldname7="";
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"MobileNumber")))
                    fieldname6=ApplicationHelper.getParamValue(request,"MobileNumber");
                else
                    fieldname6="";
                // Status 1 is always part of the filter; every other key is added only when its
                // value is non-empty.
                Map filters = new HashMap();
                filters.put("Status","1");
                if(ApplicationHelper.isNonEmpty(fieldid) == true) filters.put("ID",fieldid);
                if(ApplicationHelper.isNonEmpty(tempfield)) filters.put("IDS",tempfield);
                if(ApplicationHelper.isNonEmpty(fieldname) == true) filters.put("ContactName",fieldname);
                if(ApplicationHelper.isNonEmpty(fieldname1) == true) filters.put("CompanyName",fieldname1);
                if(ApplicationHelper.isNonEmpty(fieldname2) == true) filters.put("Address",fieldname2);
                if(ApplicationHelper.isNonEmpty(fieldname3) == true) filters.put("State_Region",fieldname3);
                if(ApplicationHelper.isNonEmpty(fieldname4) == true) filters.put("Country",fieldname4);
                if( ApplicationHelper.isNonEmpty(fieldname5))
                   filters.put("Email",fieldname5);
                if( ApplicationHelper.isNonEmpty(fieldname7))
                   filters.put("Website",fieldname7);
                if(ApplicationHelper.isNonEmpty(fieldname6) )
                    filters.put("MobileNumber",fieldname6);
                // The location filter needs both the SupplierAttachedToLocation setting and a
                // non-empty default location, so a user with no default location sees suppliers
                // from all locations.
                if(session.getIntSetting("SupplierAttachedToLocation")==1 && ApplicationHelper.isNonEmpty(locid) ) filters.put("LocationID",locid);
                // The paging suffix from createPaging is appended after every column clause, so it
                // must stay the last part of the statement.
                QueryParts qp = ApplicationHelper.createPaging( request,  session) ;
                String basesql = "SELECT ";
                String fieldsql = SqlBuilder.supplierListQuery(filters);
                basesql = basesql+ fieldsql; 
                
                String xsql ="";
                // Custom-field columns for suppliers are appended straight after the built field
                // list, before the paging suffix; the result is "SELECT " + fields + custom fields
                // + " " + suffix.
                xsql=ApplicationHelper.buildCustomFieldQuery("suppliers",4 , null , request , bhtml, session,db);
                basesql=basesql +xsql;
                basesql=basesql + " " + qp.suffix;
                QueryResult rs = db.query(basesql);
                int rs_count =0;
                // Runs after the page query and receives the same SQL and paging parts, for the
                // totals and navigation written later in mode 1.
                ApplicationHelper.countTotalRows(session, db, qp, basesql);
                
                    // canfin decides whether balance, credit and transaction-date data is shown,
                    // and canedit whether the edit column is shown.
                    boolean canfin=session.hasFeature(246);
                boolean canedit=session.hasFeature(107);
                String[] cfh=null;
                String[] cfd=null;
                // cfh and cfd stay null unless this flag is set; the header and row code read them
                // only under the same flag.
                boolean iscustomui= ApplicationHelper.isCustFieldFlagged("suppliers",55,null, request, bhtml, session,db);
                 if(rpmode == 1)
                {
                    
                    // The header order must match the cells written per row, because the
                    // popupextratask script reads the GLAM value from the ninth cell (index 8) of
                    // the chosen row.
                    ApplicationHelper.appendHtml(bhtml,"<div  class=\"scrolldiv table-responsive\"><table class=\"supplierpoptable advtablesorter table table-condensed table-striped table-hover\" >");
                    ApplicationHelper.appendHtml(bhtml,"<thead><tr><th st=\"1\">ID</th><th st=\"0\">"+ ApplicationHelper.translate(session, "Contact Name") +"</th>");
                    ApplicationHelper.appendHtml(bhtml,"<th st=\"0\">"+ ApplicationHelper.translate(session, "Company Name") +"</th>");
                    ApplicationHelper.appendHtml(bhtml,"<th st=\"0\">"+ ApplicationHelper.translate(session, "Mobile Number") +"</th>" +
                            "<th st=\"3\" class=\"hide "+ (!canfin?"hide":"")+"\">"+ ApplicationHelper.translate(session, "Last TransDate") +"</th>" +
                            "<th st=\"2\" class=\""+ (!canfin?"hide":"")+"\">"+ ApplicationHelper.translate(session, "Current Balance") +"</th>" +
                            "<th st=\"2\" class=\"hide "+ (!canfin?"hide":"")+"\">"+ ApplicationHelper.translate(session, "Credit Limit") +"</th>");
                    ApplicationHelper.appendHtml(bhtml,"<th st=\"0\">"+ ApplicationHelper.translate(session, "Address") +"</th>"
                    + "<th st=\"0\" class='hide'>"+ ApplicationHelper.translate(session, "GLAM") +"</th>");
                    if(iscustomui)
                    {
                        // Index 0 of the layout holds the custom column names, used as result
                        // column keys, and index 1 holds their types, one per name.
                        String[][] cuslout= ApplicationHelper.getCustFieldLayoutFor("suppliers", 52, null, request, bhtml, session, db);
                         cfh=cuslout[0];
                         cfd=cuslout[1];
                    }
                    ApplicationHelper.appendHtml(bhtml, "<th st=\"0\" class='"+(canedit==false?"hide":"")+"'></th>");
                    ApplicationHelper.appendHtml(bhtml,"</tr>");
                    ApplicationHelper.appendHtml(bhtml,"</thead>");
                    ApplicationHelper.appendHtml(bhtml,"<tbody>");
                }
                if(rpmode == 2)
                {
                   // Opens the XML root element, which is closed together with the Totals element
                   // after the loop.
                   ApplicationHelper.appendHtml(bhtml, "<data>" +
                                                 "<ContactNameLabel>"+ ApplicationHelper.translate(session, "Contact Name") + "</ContactNameLabel>" +
                                                 "<CompanyNameLabel>"+ ApplicationHelper.translate(session, "Company Name") + "</CompanyNameLabel>" +
                                                 "<CanFinInfo>"+ (canfin==false?"hide":"")+"</CanFinInfo>"
                                                   );
                    if(iscustomui)
                    {
                        String[][] cuslout=ApplicationHelper.getCustFieldLayoutFor("suppliers", 51, null, request, bhtml, session, db);
                         cfh=cuslout[0];
                         cfd=cuslout[1];
                    }
                }                           
                
                // The account list is queried once, before the row loop, and rewound for each
                // supplier instead of being queried again per row.
                String sql2="SELECT * FROM `accounts` where `Status`=1  and `AccountType`!=0";
                QueryResult rs2 = db.query(sql2);
                while (rs.next()) 
                { 
                    String GLAMDesc="";
                    // The account name is looked up only for suppliers with a positive SGLAM under
                    // accrual accounting; beforeFirst rewinds the shared account result, and the
                    // scan stops at the first matching ID. For example, SGLAM 40 matching an
                    // account with Name "Stock" and Code "1200" gives "Stock - 1200".
                    if(rs.getInt("SGLAM") > 0 && session.getIntSetting("AccrualAccounting")==1)
                    {
                        rs2.beforeFirst();
                        while(rs2.next())
                        {
                            if(rs.getInt("SGLAM")==rs2.getInt("ID"))
                            {
                                GLAMDesc=rs2.getString("Name")
                                        +" - "
                                        +rs2.getString("Code");
                                break;
                            }
                        }
                    }
                    // rs_count numbers the rows from 1 and feeds both the XML SN attribute and the
                    // final totals; indept marks a negative balance, so SCurrentBal -12.5 gives
                    // indept 1, which means the red class in HTML and Indept="1" in XML.
                    rs_count++; int indept=0;
                    if(rs.getDouble("SCurrentBal")<0)
                    {
                        indept=1;
                    }
                    if(rpmode == 1)
                    { 
                        // The R_<ID> class and the onclick handler let the client-side picker find
                        // the row and take its values when the row is clicked.
                        ApplicationHelper.appendHtml(bhtml,"<tr onclick=\"pU.supplierpicker.setSelectedValue_Hide(this)\" class=\"link R_"+rs.getString("ID")+"\">");
                        ApplicationHelper.appendHtml(bhtml,"<td>"+rs.getString("ID")+"</td>");
                        ApplicationHelper.appendHtml(bhtml,"<td>"+ApplicationHelper.escapeHtml(rs.getString("ContactName"))+"</td><td>"+ApplicationHelper.escapeHtml(rs.getString("CompanyName"))+"</td><td>"+ApplicationHelper.escapeHtml(rs.getString("MobileNumber"))+"</td>" +
                                "<td style='display:none' class='"+ (!canfin?"hide":"")+"'>"+rs.getString("LastTransDate")+"</td>" +
                                "<td class='"+ (indept==1?"red":"green")+" "+ (!canfin?"hide":"")+"'>"+ApplicationHelper.formatMoney(rs.getDouble("SCurrentBal"),session.getCurrencyCode())+"</td>" +
                                "<td style='display:none' class='"+ (!canfin?"hide":"")+"'>"+ ApplicationHelper.formatMoney(rs.getDouble("CreditLimit"),session.getCurrencyCode())+"</td>");
                        // The hidden GLAM cell carries the account ID as text and its description
                        // in the desc attribute; the popupextratask script reads both.
                        ApplicationHelper.appendHtml(bhtml,"<td>"+ ApplicationHelper.escapeHtml(rs.getString("Address")) +" "+ ApplicationHelper.escapeHtml(rs.getString("State_Region"))+" "+ApplicationHelper.escapeHtml(rs.getString("Country")) + "</td>"
                        + "<td class='hide' desc='"+ ApplicationHelper.escapeHtml(GLAMDesc) +"'>"+rs.getString("SGLAM") + "</td>");                                                
                        if(iscustomui)
                        {
                            // One cell is written per custom column, in the same order as the
                            // header; cfh[i] names the result column and cfd[i] gives its type.
                            int clmnum=ApplicationHelper.arrayLength(cfh);
                            String fvalue="";                                                                 
                            for(int i=0;i < (clmnum) ; i++)
                            {fvalue="";
                                // DATETIME values are formatted with the session's date format and
                                // time zone; values of other types are copied raw.
                                if(ApplicationHelper.isSameText(cfd[i], "DATETIME"))
                                    { fvalue=ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone() , rs.getString(cfh[i]));}                                
                                else
                                    { fvalue=rs.getString(cfh[i]);}                                                
                                // For BOOL columns, a value of "1" becomes a check icon and any
                                // other value becomes a cross icon.
                                if(cfd[i].equals("BOOL"))
                                {if(fvalue.equals("1"))
                                {
                                    fvalue="<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                }
                                 else
                                { fvalue="<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";}

                                 }
                                  ApplicationHelper.appendHtml(bhtml,"<td header=\"" + cfh[i] + "\" type=\"" + cfd[i] + "\" >"+fvalue+"</td>");

                            }                                        
                        }
                        // Without edit rights the edit cell is still written but hidden, so the
                        // cell count per row stays equal to the header count.
                        ApplicationHelper.appendHtml(bhtml,"<td class='"+(canedit==false?"hide":"")+"'><a title='"+ ApplicationHelper.translate(session, "Edit") + " " +  ApplicationHelper.translate(session, session.getIdLabel()) + " ID: " + rs.getString("ID") + "'  href='Supp_Edit.jsp?_durl=1&ID="+ rs.getString("ID") +"'><i class=\"taskicon fa fa-pencil\"/></a></td>");
                        ApplicationHelper.appendHtml(bhtml,"</tr>");
                    } 
                    // In XML the finance attributes are left out entirely when canfin is false,
                    // whereas the HTML table only hides those cells.
                    if(rpmode == 2)
                    { ApplicationHelper.appendHtml(bhtml, "<Result " +   
                                                    "SN=\"" + rs_count + "\" " +
                                                    "Indept=\"" + indept + "\" " +
                                                    "ID=\"" + rs.getString("ID")+ "\" " +       
                                                    "ContactName=\"" + ApplicationHelper.escapeXml(rs.getString("ContactName"))+ "\" " +         
                                                    "CompanyName=\"" + ApplicationHelper.escapeXml(rs.getString("CompanyName"))+ "\" " + 
                                                    "MobileNumber=\"" + ApplicationHelper.escapeXml(rs.getString("MobileNumber"))+ "\" " + 
                                                    (!canfin?"":"LastTransDate=\"" + rs.getString("LastTransDate")+ "\" " +
                                                    "Currency=\" " + session.getCurrencyCode()+"  \" \n" +
                                                    "CurrentBal=\"" + ApplicationHelper.formatDecimal(rs.getDouble("SCurrentBal"),2)+ "\" " +
                                                    "CreditLimit=\"" + ApplicationHelper.formatAmount(rs.getDouble("CreditLimit"))+ "\" " ) +
                                                    "Address=\"" + ApplicationHelper.escapeXml(rs.getString("Address"))+ "\" " +
                                                    "State_Region=\"" + ApplicationHelper.escapeXml(rs.getString("State_Region"))+ "\" " +
                                                    "Country=\"" + ApplicationHelper.escapeXml(rs.getString("Country")) + "\" " + ">" );                                          
                        if(iscustomui)
                                {
                                    int clmnum = ApplicationHelper.arrayLength(cfh);
                                    String fvalue="";
                                    for(int i=0;i < (clmnum) ; i++)
                                    {fvalue="";
                                        if(  ApplicationHelper.isSameText(cfd[i], "DATETIME") )

                                            { fvalue=ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone() , rs.getString(cfh[i]));}
                                        else
                                            { fvalue=rs.getString(cfh[i]);}

                                        // Custom values are XML-escaped, and BOOL values keep
                                        // their raw text instead of becoming icons.
                                        ApplicationHelper.appendHtml(bhtml,"<AFD header=\"" + cfh[i] + "\" type=\"" + cfd[i] + "\">" +  ApplicationHelper.escapeXml(fvalue)  + "</AFD>");
                                    } 
                                }
                        ApplicationHelper.appendHtml(bhtml, "</Result>" +
                                                     "\t");
                    }
                }
                rs.close();
                rs2.close();
               
                if(rpmode == 1)
                {
                    ApplicationHelper.appendHtml(bhtml,"</tbody></table></div>");
                    // The page navigation and totals come after the table is closed; rs_count here
                    // is the number of rows on this page only.
                    ApplicationHelper.appendHtml(bhtml,ApplicationHelper.pageNavHtml(session,db ,qp, sql2));
                    
                    ApplicationHelper.appendHtml(bhtml, ApplicationHelper.buildTotalsHeader(session,qp, ApplicationHelper.translate(session, "Total") +" "+ ApplicationHelper.translate(session, "Records"),ApplicationHelper.formatAmount((double)rs_count)));
                }
                if(rpmode == 2)
                {
                    // The totals element also closes the data root opened before the loop.
                    ApplicationHelper.appendHtml(bhtml, "<Totals TotalSuppliers=\"" +  ApplicationHelper.formatAmount((double)rs_count) + "\"/>" +  "</data>");
                }
                break;
            }
            // Modes 4 and 5 add no content, so renderPage receives an empty buffer.
            case 4:
            case 5:
            {
                break; 
            }
            default:
            {
                
                // With no query mode, the picker shell is built: the picker script is set to call
                // back to Supp_PopJS.jsp, and one filter field is written per search parameter
                // read in the query branch.
                ApplicationHelper.writePickerScript(bhtml, session,"supplierpicker", "supplierpop","Supp_PopJS.jsp");
                boolean iscustomui=ApplicationHelper.isCustFieldFlagged("suppliers",22 ,null, request, bhtml, session,db);
                // When custom fields are flagged, the standard filters and the custom-field
                // filters are placed in two side-by-side columns; the divs opened here are closed
                // by the custom-field block below.
                if(iscustomui) ApplicationHelper.appendHtml(bhtml,"<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                if(session.getIntSetting("SupplierAttachedToLocation")==1)      ApplicationHelper.writeLocationFilter(bhtml, session, session.getLocationLabel() + "", null,"");
                ApplicationHelper.writeFilterField(bhtml, session, "ID",  ApplicationHelper.translate(session, session.getIdLabel()) + "-ID");                                    
                ApplicationHelper.writeFilterField(bhtml, session, "ContactName",  ApplicationHelper.translate(session, "Contact Name"));
                ApplicationHelper.writeFilterField(bhtml, session, "CompanyName",  ApplicationHelper.translate(session, "Company Name"));
                ApplicationHelper.writeFilterField(bhtml, session, "Address",  ApplicationHelper.translate(session, "Address"));
                ApplicationHelper.writeFilterField(bhtml, session, "State_Region", ApplicationHelper.translate(session, "State/Region"));
                ApplicationHelper.writeFilterField(bhtml, session, "MobileNumber", ApplicationHelper.translate(session, "Mobile Number"));
                ApplicationHelper.writeFilterField(bhtml, session, "Email", ApplicationHelper.translate(session, "Email"));
                ApplicationHelper.writeFilterField(bhtml, session, "Website", ApplicationHelper.translate(session, "Website"));
                if(iscustomui)
                {
                    ApplicationHelper.appendHtml(bhtml,"</div><div class='addfieldsearchdivs col-sm-6' >");
                    ApplicationHelper.buildCustFieldValues("suppliers", 2, null, request, bhtml, session,db); 
                    ApplicationHelper.appendHtml(bhtml,"</div></div>");
                }
                // The popupextratask function is always defined; without accrual accounting its
                // body is empty.
                ApplicationHelper.appendHtml(bhtml,"<script type=\"text/javascript\">pU['supplierpicker'].popupextratask=function(hintdata,selectedrow)\n{\n");
                // hintdata is a comma-separated list of "rowClass:cellClass" pairs such as
                // "R_1:acc,R_2:acc"; for each pair, the chosen supplier's GLAM ID is written into
                // the matching input and its description into the picker label, and suppliers with
                // no GLAM (empty or 0) are skipped.
                if(session.getIntSetting("AccrualAccounting")==1)
                ApplicationHelper.appendHtml(bhtml," if(hintdata=='') return;"
                        + "var GLAM=$(selectedrow).children().eq(8).text();"
                        + "\nif(GLAM=='' || GLAM=='0') return;"
                        + "var GLAMdesc=$(selectedrow).children().eq(8).attr('desc');"
                        + "\nvar pairs=hintdata.split(',');pairs.forEach(function(pair1) { "
                        + "  var pair = pair1.split(':');  "
                        + " $('tr.'+pair[0]+' td.'+pair[1]+' input').val(GLAM);"
                        + "   $('tr.'+pair[0]+' td.'+pair[1]+' span.popuppickerdesc').text(GLAMdesc).addClass('updated');"
                        + " });"
                        + "");
                ApplicationHelper.appendHtml(bhtml,"};\n</script>");
                ApplicationHelper.writeFooter(bhtml, session);
                break; 
            }                   
            
        }
        // Every mode ends here, so the buffer built by the chosen branch is what gets sent.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), bhtml, rpmode,1);
    }
    @Override
    public String getServletInfo() {
        return "Supp_Pop";
    }
    
}
