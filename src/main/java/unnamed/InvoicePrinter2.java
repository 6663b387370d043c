/*
 * Renders one stored invoice or quotation as a printable page, or as XML data when layout 2 is
 * chosen. renderPage checks permissions for the document kind and for the deleted or edit-history
 * view. It loads the header row and its custom fields, then staff, office location and customer
 * details, and passes them to the inherited writeInvoice for the heading. Into one StringBuilder
 * it then appends the item table (product rows, then service rows), the totals block, optional
 * verification codes and the footer, and copies items and totals into an XmlBuilder under layout
 * 2. Exceptions in the main block become a session error, and the built output is still sent.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import lombok.SneakyThrows;

/**
 * Both URL patterns map to this one servlet, so a request to the bare path and a request to the
 * .jsp path render the same page.
 */
@WebServlet(name = "Sales_InvoicePrinter", urlPatterns = { "/Sales_InvoicePrinter", "/Sales_InvoicePrinter.jsp" })
public class InvoicePrinter2 extends InvoicePrinter{
    // Overrides the parent's page hook. The request parameters it reads are type, ID, del, edited,
    // CustomerID, getxmldata, getjsondata, PL, css4pdfprint, html4mail and hookid. @SneakyThrows
    // lets checked exceptions from the debug rethrow below leave the method without a throws
    // clause. The method always ends by sending either HTML or XML, even after an error.
    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session ) {
        // Passes the request, response, session and connection to the helper before any parameter
        // or permission call below uses them.
        ApplicationHelper.initRequest(request, response, session, db);
        String invoicetype="i";//i=invoice, anything else=quotation
        // The raw parameter only decides whether a type was given; the stored value comes from
        // getSafeParameter. For example, type=q makes the page a quotation, and a missing or blank
        // type keeps the invoice default.
        if(ApplicationHelper.hasText(ApplicationHelper.readParameter(request, "type")))invoicetype=ApplicationHelper.getSafeParameter(request, "type");
        boolean isinvoice=false;
        if(ApplicationHelper.sameText(invoicetype,"i"))isinvoice=true;
        // Invoices need permission code 78 and quotations need 81. What a failed check does is
        // left to checkPermission, called here with its final argument true.
        if(isinvoice){ApplicationHelper.checkPermission(request,session, db, "78", true);}
        else {ApplicationHelper.checkPermission(request,session, db, "81", true);}
        boolean isDeleted=false;
        // Any non-blank del parameter switches the header and item queries to the tables with the
        // _d suffix, after a check for permission 220.
        if(ApplicationHelper.hasText(ApplicationHelper.getParameterOrNull(request, "del"))){
            ApplicationHelper.checkPermission(request,session, db, "220", true);
            isDeleted=true;
        }
        String EditSn="";
        boolean isEdited=false;
        // Any non-blank edited parameter selects the edit-history view and needs the same
        // permission 220. Only invoices read from the _e tables; an edited quotation changes just
        // the titles.
        if(ApplicationHelper.hasText(ApplicationHelper.getParameterOrNull(request, "edited"))){
            ApplicationHelper.checkPermission(request,session, db,"220", true);
            isEdited=true;
        }
        // These locals are declared outside the try block because the response code after the
        // catch needs them. a_ collects the HTML, and xmlB stays null unless layout 2 is chosen.
        StringBuilder a_=new StringBuilder();
        XmlBuilder xmlB=null;
        int printer_layout=0;
        String UserName="";
        List<ColumnDef> custTrFields=null,invoiceTrFields=null;
        int showsignature=0; String signature=null;
        String ProdListPosts="";
        String whseqtys="";
        String whseqids="";
        // Kept outside the try so that the document name sent after an error can still use the
        // reference.
        String __refid="";
        try{
            // When this setting is 1, stock or service IDs go into the warehouse column and the
            // extra verification digests near the end are emitted.
            final boolean USEVERIFICATIONXXAPP= (session.getIntSetting("UseInvoiceVerificationApp") == 1);
            __refid=ApplicationHelper.getSafeParameter(request, "ID");
            // A request with no ID but with getxmldata=1 falls back to a sample reference.
            // Invoices take the ID from the sequences_id row named invoice, and quotations take
            // the first invoicep row.
            if (ApplicationHelper.isBlank(__refid) && ApplicationHelper.getIntParameter(request, "getxmldata")==1) {
                final String qq=(isinvoice)?" select `ID` from `sequences_id` where `Name`='invoice'":"select `ID` from `invoicep` limit 1";
                QueryResult rs=db.query(qq);
                if(rs.next()){__refid=rs.getString("ID");}
                rs.release();
            }
            // A blank reference raises a ValidationException. The catch below turns it into a
            // session error, so the page is sent with no content.
            if (ApplicationHelper.isBlank(__refid)) { throw new ValidationException("Reference number  not provided"); }
            String sqlQW;
            // Edit history matches invoice_e.EditSN against the given reference. Every other case
            // matches both ID and __ID. The table is chosen from the kind and the deleted flag;
            // for example, del=1 with type=q joins invoicep_d to invoicep_cust.
            if (isEdited && isinvoice) {
                sqlQW = " select `invoice_e`.*,`invoice_cust`.* from `invoice_e`,`invoice_cust`  where `invoice_e`.`ID`=`invoice_cust`.`__ID` and `invoice_e`.`EditSN`='" + __refid + "'";
            } else { sqlQW = (isinvoice)?(" select `invoice"+((isDeleted)?"_d":"")+"`.*,`invoice_cust`.* from `invoice"+((isDeleted)?"_d":"")+"`,`invoice_cust`  where `invoice"+((isDeleted)?"_d":"")+"`.`ID`=`invoice_cust`.`__ID` and `ID`='" + __refid + "' and `__ID`='" + __refid + "'")
                    : (" select `invoicep"+((isDeleted)?"_d":"")+"`.*,`invoicep_cust`.*  from `invoicep"+((isDeleted)?"_d":"")+"`,`invoicep_cust`  where  `invoicep"+((isDeleted)?"_d":"")+"`.`ID`=`invoicep_cust`.`__ID` and `ID`='" + __refid + "' and `__ID`='" + __refid + "'");
            }
            // Without permission 244, only documents whose UserID equals the session user can
            // match.
            if(!session.hasPermission(244)) sqlQW+=" and `UserID`="+session.getUserId();
            // An optional CustomerID narrows the match further. It is parsed as an integer before
            // it is added to the filter.
            if(ApplicationHelper.hasText(ApplicationHelper.getParameterOrNull(request, "CustomerID"))){
                int CustomerID=ApplicationHelper.parseIntParameter(request, "CustomerID");
                sqlQW+=" and `CustomerID`="+CustomerID;
            }
            final QueryResult rs_1 = db.query(sqlQW);
            // No matching row means a not-found error that uses the configured invoice or
            // quotation label. The result is released before throwing.
            if (!rs_1.next()) { rs_1.release(); throw new ValidationException((isinvoice)? session.getInvoiceLabel()+"  not found for ID:" + __refid : session.getQuotationLabel()+"  not found for ID:" + __refid); }
            final int CID = rs_1.getInt("ID");
            // A row whose ID reads as 0 is treated the same as no row at all.
            if (CID == 0) { rs_1.release(); throw new ValidationException((isinvoice)? session.getInvoiceLabel()+"  not found for ID:" + __refid : session.getQuotationLabel()+"  not found for ID:" + __refid); }
            // In edit history the given reference was an EditSN. It is kept in EditSn, and __refid
            // becomes the invoice ID from the row, so the links, item lookups and codes below use
            // the real invoice ID.
            if (isEdited && isinvoice) {
                EditSn=__refid;
                __refid=rs_1.getString("ID");
            }
            final String OfID=rs_1.getString("OF_ID");
            // The date and time columns are joined with a space. The text form is shown and
            // mailed; the millisecond form, parsed in the session time zone, feeds the
            // verification codes.
            final String DateTime_=rs_1.getString("DateTime")+" "+rs_1.getString("DateTime_");
            final long DateTimeL  =ApplicationHelper.parseDateTimeMillis(session.timeZone, rs_1.getString("DateTime")+" "+rs_1.getString("DateTime_"));
            final String CustomerID=rs_1.getString("CustomerID");
            final String CustomerIDA=rs_1.getString("CustomerIDA");
            final int Currency=rs_1.getInt("Currency");
            final String CurrencyP=session.getCurrencyName(Currency);
            double CurrentBal=0;
            // CurrentBal, Paid, Change and Supplied exist only on invoice rows. For quotations
            // they stay 0, 0, 0 and true, so no paid or balance lines appear.
            if(isinvoice){
                CurrentBal=rs_1.getAmount("CurrentBal");
            }
            final int VatInclusive=rs_1.getInt("VatInclusive");//0/1
            final double VatRate=rs_1.getAmount("VatRate");
            final double ToGCRate=rs_1.getAmount("ToGCRate");
            final double Total=rs_1.getAmount("Total");
            final double Discount=rs_1.getAmount("Discount");
            final double Vat=rs_1.getAmount("Vat");
            final double WHTax=rs_1.getDouble("WHTax");
            double Paid=0;
            double Change=0;
            if(isinvoice){
                Paid=rs_1.getAmount("Paid");
                Change=rs_1.getAmount("Change");
            }
            boolean Supplied=true;
            if(isinvoice){
                Supplied=(rs_1.getInt("Supplied")==1)?true:false;
            }
            final String UserID=rs_1.getString("UserID");
            final String LocationID=rs_1.getString("LocationID");
            final String Notes = rs_1.getString("Notes");

            // Invoices show the time they were written, and quotations reuse their main date and
            // time. Both are then formatted in the session time zone and date format.
            String TranDate = (isinvoice)?(rs_1.getString( "DateTimeWritten")+" "+rs_1.getString( "DateTimeWritten_")):(rs_1.getString( "DateTime")+" "+rs_1.getString("DateTime_"));
            TranDate = ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(),TranDate);
            double DiscountPer = 0.0;
            // The percentage is taken against the gross before discount. For example, Total 90,
            // Discount 10, Vat 15 gives 10/(90+0+10)=10% when exclusive and 10/(90+15+10)=8.70%
            // when VatInclusive is 1. The guard also avoids 0/0 when every amount is zero.
            if (!((Discount == 0)))  {
                DiscountPer=((Discount / (Total + VatInclusive * Vat + Discount)) * 100);
            }
            String CollectionLine = "";
            // A customer ID of "0" prints CASH and any other ID prints CREDIT. The trailing space
            // separates the word from the label in the title.
            if (session.getIntSetting("ShowCASH_CREDITonInvoice") == 1) {
                CollectionLine = "CREDIT";
                if (CustomerID.equalsIgnoreCase("0")) {
                    CollectionLine = "CASH";
                }
                CollectionLine += " ";
            }
            // Deleted takes precedence over edit history, and the CASH/CREDIT word appears only on
            // invoices. A deleted cash invoice gives " DELETED CASH " followed by the upper-cased
            // invoice label.
            final String PrintTitle = (isinvoice)
                    ? (((isDeleted) ? " DELETED " : ((isEdited) ? " EDIT HISTORY " : "")) + CollectionLine + session.getInvoiceLabel().toUpperCase())
                    : (((isDeleted) ? " DELETED " : ((isEdited) ? " EDIT HISTORY " : "")) + session.getQuotationLabel().toUpperCase());
            if(isinvoice){
                // access flags evaluated against the loaded record
                final boolean ViewAllInvoices=session.hasPermission(192);
                final boolean ViewOwnLocationInvoices=session.hasPermission(192);
                boolean FlagA1 = false, FlagA2 = false, FlagB = false, FlagC = false, FlagD = false;
                if ((ViewAllInvoices || ViewOwnLocationInvoices)) FlagA1=true;
                if (session.getShowToWarehouse() == 1) FlagA2=true;
                // FlagB is set for users who can view all invoices when the record is not yet
                // supplied, or for users who can view their own location's invoices when the
                // record's location equals the session location and it is not yet supplied.
                if ((ViewAllInvoices) && rs_1.getInt("Supplied") == 0) {
                    FlagB = true;
                }
                else if ((ViewOwnLocationInvoices) && rs_1.getInt("LocationID") == session.getLocationId() && rs_1.getInt("Supplied") == 0) {
                    FlagB = true;
                }
                final boolean StoreCollection=session.hasPermission(149);
                final boolean EditPostedRecords=session.hasPermission(150);
                // FlagC needs permission 149 plus either a matching location or user ID 1. FlagD
                // needs permission 150 plus a matching location.
                if (StoreCollection && (rs_1.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1)) {
                    FlagC = true;
                }
                if (EditPostedRecords && rs_1.getInt("LocationID") == session.getLocationId()) {
                    FlagD = true;
                }
            }
            // A payment-due date (invoices) or valid-till date (quotations) is added only when
            // present. It is not editable, printable, at display position 1, following the
            // argument order used for the custom fields below. The list is created lazily, so null
            // later means there is no bottom fields block.
            if(isinvoice){
                final String DPaymentDue=rs_1.getString("DPaymentDue");
                if(ApplicationHelper.hasText(DPaymentDue)){
                    if(invoiceTrFields==null) invoiceTrFields=new ArrayList<>();
                    invoiceTrFields.add(new ColumnDef("DPaymentDue", ApplicationHelper.formatDate(session.getDateFormat(), rs_1.getString("DPaymentDue")),"DATE", "0", "1","1","Payment Due Date",""));
                }
            }
            else{
                final String QValidTo=rs_1.getString("QValidTo");
                if(ApplicationHelper.hasText(QValidTo)){
                    if(invoiceTrFields==null) invoiceTrFields=new ArrayList<>();
                    invoiceTrFields.add(new ColumnDef("QValidTo", ApplicationHelper.formatDate(session.getDateFormat(), rs_1.getString("QValidTo")),"DATE", "0", "1","1","Valid Till",""));
                }
            }
            // Each custom field's value is read from the header row by its FieldName. rs_1 must
            // therefore stay open until this loop ends, which is why it is released only
            // afterwards. Fields are ordered by DataType.
            final QueryResult rsCT=db.query("SELECT * FROM `invoice"+((isinvoice)?"":"p")+"_cust_fields` order by `DataType` asc");
            // The list is created whenever the field table has rows, even if no date field was
            // added above.
            if (rsCT.getRowCount() > 0) {
                if(invoiceTrFields==null) invoiceTrFields=new ArrayList<>();
                while (rsCT.next()) {
                    String invcolumnvalue= rs_1.getString(rsCT.getString("FieldName"))+"";
                    invcolumnvalue=invcolumnvalue.trim();
                    // DATETIME values are reformatted with the zoned formatter. Other types keep
                    // the trimmed text.
                    if(ApplicationHelper.sameText(rsCT.getString("DataType"),"DATETIME")){
                        invcolumnvalue= ApplicationHelper.formatZonedDateTime(session.timeZone, invcolumnvalue);
                    }
                    invoiceTrFields.add(new ColumnDef(rsCT.getString("FieldName"), invcolumnvalue,rsCT.getString("DataType"), rsCT.getString("EditOnPrintPage"), rsCT.getString("PrintableOnPrintPage"), rsCT.getString("DisplayPosition"), rsCT.getString("FieldLabel"),rsCT.getString("ListValues") ));
                }
            }
            rsCT.release();
            rs_1.release();
            final HashMap<String,ArrayList<Double>>ProdListPostsA = new HashMap<>();
            // The staff name and signature lookups sit in a try that ignores every exception. A
            // missing user, staff or users_cust row leaves UserName empty, showsignature 0 or
            // signature null, and rendering continues. A failure partway through skips the
            // remaining lookups.
            try {
                final QueryResult rs_testing = db.query(" select `StaffID` from `users`  where  `UID`='" + UserID + "'");
                rs_testing.next();
                // The staff row is found through the user's StaffID. The printed name is the
                // title-cased Title followed by FirstName.
                final QueryResult rs_staffname = db.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rs_testing.getString("StaffID") + "'");
                rs_staffname.next();
                UserName = ApplicationHelper.toTitleCase(rs_staffname.getString("Title") + " " + rs_staffname.getString("FirstName"));
                rs_testing.release();
                rs_staffname.release();
                final QueryResult rsSig = db.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + UserID + "'");
                rsSig.next();
                showsignature=rsSig.getInt("ShowSignature");
                signature=rsSig.getString("Signature");
                rsSig.release();
            } catch (Exception ignored) {
            }
            // The office heading uses the document's own LocationID, not the session's location.
            final QueryResult rs_Loc = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + LocationID + "'");
            rs_Loc.next();
            final String OfficeName = rs_Loc.getString("Name") ;
            String OfficeAddrs = rs_Loc.getString("Address");
            String Officetel = rs_Loc.getString("PhoneNumber");
            String OfficeEmail = rs_Loc.getString("OfficeEmail");
            String OfficeWebsite = rs_Loc.getString("OfficeWebsite");
            rs_Loc.release();
            // sub total before discount; grand total includes VAT
            double SubTotalAmount = (Total + Discount);
            double TotalAmount;
            // For example, Total 90, Discount 10, Vat 15 gives SubTotal 100 and TotalAmount 115
            // when exclusive, and SubTotal 115 and TotalAmount 115 when inclusive. Either way the
            // printed total below, TotalAmount minus Discount, is 105.
            if ((VatInclusive == 1)) {
                SubTotalAmount += Vat;
                TotalAmount = SubTotalAmount;
            }
            else { TotalAmount = SubTotalAmount + Vat;}
            // The customer row is joined to its customers_cust row, so the customer custom fields
            // below can be read from the same result. CustName is the trimmed join of first,
            // middle and last names.
            final QueryResult rs_row_cstmr = db.query
                    (" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + CustomerID + "' and `customers`.`ID` = `customers_cust`.`__ID`");
            rs_row_cstmr.next();
            double CurrentBal_Customer = rs_row_cstmr.getAmount("CurrentBal");
            String CustName = rs_row_cstmr.getString("CustName");
            String CompanyName= rs_row_cstmr.getString("CompanyName");
            String T = ApplicationHelper.nullToEmpty(rs_row_cstmr.getString("Title"));
            // The mobile number is preferred whenever isFilled accepts it; otherwise the fixed
            // phone number is used.
            String CustPhone = (ApplicationHelper.isFilled(rs_row_cstmr.getString("MobileNumber"))) ? rs_row_cstmr.getString("MobileNumber") : rs_row_cstmr.getString("PhoneNumber");
            String CustAddress = rs_row_cstmr.getString("Address") + " "+ rs_row_cstmr.getString("State_Region") + " "+ rs_row_cstmr.getString("Country");
            int canReceiveEmail=rs_row_cstmr.getInt("CanReceiveEmail");
            // When the customer accepts email, the address, document label, display name,
            // formatted total due, date and staff name are stored as request attributes for later
            // code in this request to read.
            if(canReceiveEmail==1){
                request.setAttribute("__email", rs_row_cstmr.getString("Email"));
                request.setAttribute("__trdesc", (isinvoice)?session.getInvoiceLabel():session.getQuotationLabel());
                request.setAttribute("__cname", T+" "+CustName+ (ApplicationHelper.hasText(CompanyName) ?" ("+CompanyName+")":"") );
                request.setAttribute("__tramount", ApplicationHelper.formatMoney(TotalAmount-Discount,session.getCurrencySymbol(Currency)));
                request.setAttribute("__trdate", DateTime_);
                request.setAttribute("__trstaff", UserName);
            }
            // Customer custom fields are shown only for real customers and only when
            // ShowOnPrintOut=1, ordered by DisplayOrder; empty values are skipped. BOOL "0" prints
            // No and anything else prints Yes. THREESTATES "1" prints Completed, "-1" prints Not
            // Yet, and any other value, such as "2", prints In Progress.
            if (!CustomerID.equals("0")) {
                final QueryResult rsCST1 = db.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                if (rsCST1.getRowCount() > 0) {custTrFields=new ArrayList<>();
                    while (rsCST1.next()) {
                        String invcolumnname_customers = rsCST1.getString("FieldLabel");
                        String val_customers = (rs_row_cstmr.getString(rsCST1.getString("FieldName"))+"").trim();
                        if(!val_customers.isEmpty()){
                            switch(rsCST1.getString("DataType")){
                                case "DATETIME":val_customers=ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), val_customers);break;
                                case "BOOL":	val_customers= val_customers.equals("0") ?"No":"Yes";break;
                                case "THREESTATES":
                                    switch(val_customers){
                                        case "1":val_customers="Completed";break;
                                        case "-1":val_customers="Not Yet";break;
                                        default:   val_customers="In Progress";
                                    }
                                    break;
                                default:
                                    break;
                            }
                            custTrFields.add(new ColumnDef(invcolumnname_customers, val_customers));
                        }
                    }
                }
                rsCST1.release();
                // In hotel mode, the RoomCode of the first room whose current customer is this one
                // is added as a customer field. The list is created here if no custom field
                // created it.
                if(session.getHotelMode()==1) {
                    final QueryResult rsH=db.query("select `RoomCode` from `ht_rooms` where `CurrentCustomerID`='" + CustomerID + "'");
                    if(rsH.next()){
                        String hotelrefcode=rsH.getString("RoomCode");
                        if(custTrFields==null) custTrFields=new ArrayList<>();
                        custTrFields.add(new ColumnDef("Hotel Room-No.", hotelrefcode));
                    }
                    rsH.release();
                }
            }
            // Released only after the custom-field loop, because that loop reads its values by
            // field name from this row.
            rs_row_cstmr.release();
            // For walk-in customer "0", the balance is zeroed and name, phone and address come
            // from customers1 by CustomerIDA. Company and title are cleared. When emailing is
            // allowed, this overwrites only the email, description and name attributes; the
            // amount, date and staff attributes set earlier are kept.
            if(ApplicationHelper.sameText(CustomerID,"0")){
                CurrentBal_Customer=0;
                final QueryResult rsP=db.query("select * from `customers1`   where  `ID`='"+CustomerIDA+"'");
                if(rsP.next()){
                    CustName=rsP.getString("Name");
                    CustPhone =rsP.getString("Mobile");
                    CustAddress=rsP.getString("Address");
                    CompanyName = null;
                    T="";
                    if (canReceiveEmail == 1) {
                        request.setAttribute("__email",rsP.getString("Email"));
                        request.setAttribute("__trdesc", (isinvoice) ? session.getInvoiceLabel(): session.getQuotationLabel());
                        request.setAttribute("__cname", T+" "+CustName+ ((ApplicationHelper.hasText(CompanyName)) ? " ("+CompanyName+")" : ""));
                    }
                }
                rsP.release();
            }
            String OfficeTin = session.getOfficeTin();
            String OfficeWebsiteA = session.getOfficeWebsiteExtra();
            String OfficeTinA = session.getOfficeTinExtra();
            String po_pi ="";
            // Unlike PrintTitle, this label uses the fixed words Invoice or Quotation and is not
            // upper-cased. For example, an edited invoice gives " EDIT HISTORY  Invoice" with the
            // empty prefix.
            final String DocLabel;
            if (isinvoice) {
                DocLabel = po_pi + ((isDeleted) ? " DELETED " : ((isEdited) ? " EDIT HISTORY " : "")) + " Invoice";
            }
            else { DocLabel = po_pi + ((isDeleted) ? " DELETED " : ((isEdited) ? " EDIT HISTORY " : "")) +"Quotation"; }
            // Layout precedence runs from the session default, to getxmldata=1 or getjsondata=1
            // forcing 2, to an explicit PL, which is checked last and wins. For example,
            // getxmldata=1&PL=0 renders layout 0. Only layout 2 creates the XmlBuilder; with any
            // other layout xmlB stays null and all XML steps are skipped.
            if(isinvoice){
                printer_layout   =session.getInvoicePrintLayout();
            }
            else{
                printer_layout=session.getQuotationPrintLayout();
            }
            if(ApplicationHelper.getIntParameter(request, "getxmldata")==1){printer_layout=2;}
            if(ApplicationHelper.getIntParameter(request, "getjsondata")==1){printer_layout=2;}
            if(ApplicationHelper.hasText(ApplicationHelper.getParameterOrNull(request, "PL"))){printer_layout=ApplicationHelper.getIntParameter(request, "PL"); }
            if(printer_layout==2){xmlB=new XmlBuilder();}
            // Both flags test only that the parameter is present, so an empty value still counts.
            // css4pdfprint suppresses links, scripts and tracking columns. html4mail adds inline
            // styles and drops checkboxes and the warehouse column.
            boolean emailhtmlbuilding=(ApplicationHelper.getParameterOrNull(request, "css4pdfprint")!=null);
            boolean isEmail=(ApplicationHelper.getParameterOrNull(request, "html4mail")!=null);
            // The inherited writeInvoice writes the heading from the values gathered above. The
            // table name is passed in two argument positions, and xmlB is passed so the heading
            // data can go into XML as well.
            writeInvoice(a_, session, request, db, ((isinvoice)?"invoice":"invoicep"), PrintTitle, OfficeName, Officetel, OfficeAddrs, OfficeEmail, OfficeWebsite, UserName, CustName, T, CompanyName, CustPhone, CustAddress, DateTime_, CustomerID, OfficeTin, OfficeWebsiteA, OfficeTinA, CurrentBal_Customer, UserID, CurrencyP, __refid, OfID, DocLabel, printer_layout, Currency, TranDate, custTrFields, invoiceTrFields, ((isinvoice)?"invoice":"invoicep"), xmlB);
            writeEmpty(a_,DateTime_,UserID);
            ApplicationHelper.append(a_, "<div id=\"leftsidecontentifneeded\"></div>");
            // The div opened here is closed by the append near the end of the non-XML branch.
            ApplicationHelper.append(a_, "<div id=\"subcontentdiv\" style=\""+((isEmail)?"float:left;width:100%; clear:both;margin-top:10px;":"")+"\">");
            double TotalQuantity=0;
            boolean containsProducts=false,containsServices=false;
            Map<String,String> vars=new HashMap<>();
            // The suffix picks the item tables: _d for deleted and _e for edit history, with edit
            // history winning when both flags are set. Edit history keys the item queries by
            // EditSN; otherwise the reference is set under both InvoiceID and PInvoiceID for
            // whichever query builder runs.
            String StaffID_="";
            if(isDeleted) StaffID_="_d";
            if(isEdited){
                StaffID_="_e";
                vars.put("EditSN",EditSn);
            }
            else {
                vars.put("InvoiceID",__refid);
                vars.put("PInvoiceID",__refid);
            }
            // Products are ordered by ProductID and services by ServiceID. Both queries run before
            // any row is written, so the header can already tell whether each kind exists.
            sqlQW = (isinvoice)? "SELECT "+InvoiceQueries.invoiceProductsQuery(StaffID_, vars)+"  order by   `ProductID` ASC" : "SELECT "+InvoiceQueries.quotationProductsQuery(StaffID_, vars)+"  order by   `ProductID` ASC";
            final QueryResult rs_q_ = db.query(sqlQW);
            if(db.countRows(rs_q_)>0){containsProducts=true;}
            sqlQW = (isinvoice)? "SELECT "+InvoiceQueries.invoiceServicesQuery(StaffID_, vars)+"  order by   `ServiceID` ASC" : "SELECT "+InvoiceQueries.quotationServicesQuery(StaffID_, vars)+"  order by   `ServiceID` ASC";
            final QueryResult rs_s_ = db.query(sqlQW);
            if(db.countRows(rs_s_)>0){containsServices=true;}
            // The extra item columns are keyed by FieldName. Service fields are added after
            // product fields, so a shared FieldName keeps the service label and flag. The header
            // and every row iterate this same map unchanged, so cells line up with their headings
            // in the map's iteration order.
            HashMap<String,ServletParam> p_p=new HashMap<>();
            if(containsProducts){
                final QueryResult rs_sn=db.query("select `FieldName`,`FieldLabel`,  `ShowOnPrintOut` from `products_cust_fields` order by `DisplayOrder` asc");
                while(rs_sn.next()){
                    p_p.put(rs_sn.getString("FieldName"),new ServletParam(this, rs_sn.getString("FieldName"), rs_sn.getString("FieldLabel"),rs_sn.getInt("ShowOnPrintOut")==1));
                }
                rs_sn.release();
            }
            if(containsServices){
                final QueryResult rs_sn=db.query("select `FieldName`,`FieldLabel`, `ShowOnPrintOut` from `services_cust_fields` order by `DisplayOrder` asc");
                while(rs_sn.next()){
                    p_p.put(rs_sn.getString("FieldName"),new ServletParam(this, rs_sn.getString("FieldName") ,rs_sn.getString("FieldLabel") ,rs_sn.getInt("ShowOnPrintOut")==1));
                }
                rs_sn.release();
            }
            // The links for printing only product or only service items appear only when both
            // kinds exist, but the surrounding paragraph is written whenever the setting is on
            // outside email.
            if(session.getIntSetting("AllowPrintInvoiceItemsOnPrintPage")==1 && !isEmail){
                ApplicationHelper.append(a_,"<p class=\"hideonprint left\" style='margin:0;'> ");
                if(containsProducts && containsServices){
                    ApplicationHelper.append(a_,    new StringBuilder()
                            .append("<br/><a class=\"hideonprint\" onclick=\"printPitems()\" >Print ").append(session.getProductsLabel()).append(" Items</a>")
                            .append("<br/>")
                            .append("<a class=\"hideonprint\" onclick=\"printSitems()\" >Print ").append(session.getServicesLabel()).append(" Items</a>").toString()
                    );
                }
                ApplicationHelper.append(a_,"</p>");
            }
            if(isinvoice){
                // The waybill and return-inwards links appear only for live invoices with products
                // outside PDF building. Return-inwards also needs permission 135 or 134 and a real
                // customer. Its onclick closes a standalone window, or removes the panel named by
                // the hookid parameter.
                if(containsProducts && !isDeleted && !isEdited && !emailhtmlbuilding){
                    ApplicationHelper.append(a_, "<p class=\"hideonprint right\" style='margin:0;'> ");
                    ApplicationHelper.append(a_, "<a class=\"hideonprint\"  href=\"Sales_InvoicePrinterWayBill.jsp?_durl=1&ID=" + __refid + "\">Print "+session.getSetting("WayBillLabel")+"</a>");
                    if(session.hasAnyPermission("135,134") && !CustomerID.equals("0")){
                        ApplicationHelper.append(a_, "<a style='margin-left:20px;' class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);"+((session.standaloneWindow) ? " window.close();" : " top.pU.removeMDI("+"top.$('#"+ApplicationHelper.getSafeParameter(request, "hookid")+"'));")+" return false;\"  href=\"StockIntakeReturnInward.jsp?_durl=1&InvoiceID=" + __refid + "&CustomerID=" + CustomerID + "\">Return-Inwards</a>");
                    }
                    ApplicationHelper.append(a_, "</p>");
                }
                // The participant register link needs the tracking setting, service lines and
                // permission 87, and it never appears for deleted, edited or PDF views.
                if(!isDeleted && !isEdited && !emailhtmlbuilding && containsServices && session.getIntSetting("TrackServiceParticipants")==1 && session.hasPermission(87)){
                    ApplicationHelper.append(a_, new StringBuilder().append("<p class=\"hideonprint right\" style='margin:0;'> <a class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);").append((session.standaloneWindow) ? " window.close();" : " top.pU.removeMDI("+"top.$('#"+ApplicationHelper.getSafeParameter(request, "hookid")+"'));").append(" return false;\"  href=\"Sales_ServiceParticipantsRegister.jsp?_durl=1&ID=").append(__refid).append("\" title=\"Register Service Participants:").append(__refid).append("\" >").append(ApplicationHelper.translate(session, "Register Service Participants")).append("</a>").append("</p>").toString());
                }
            }
            else{
                // Quotations with permission 12 get a link that opens the invoice writer with
                // _cs=1, the quotation ID, currency and both customer IDs, for converting it into
                // an invoice.
                if(!emailhtmlbuilding && session.hasPermission(12)){
                    ApplicationHelper.append(a_, new StringBuilder()
                            .append("<p class=\"hideonprint right\" style='margin:0;'> <a class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);").append((session.standaloneWindow) ? " window.close();" : " top.pU.removeMDI("+"top.$('#"+ApplicationHelper.getSafeParameter(request, "hookid")+"'));").append(" return false;\"  href=\"Sales_InvoiceWrite.jsp?_cs=1&ID=").append(__refid)
                            .append("&Currency=").append(Currency)
                            .append("&CustomerID=").append(CustomerID).append("&CustomerIDA=").append(CustomerIDA).append("\" title=\"").append(ApplicationHelper.translate(session, "Convert")).append(" ").append(ApplicationHelper.translate(session, session.getQuotationLabel())).append(" ID:").append(__refid).append(" ").append(ApplicationHelper.translate(session, "to")).append(" ").append(ApplicationHelper.translate(session, session.getInvoiceLabel())).append("\">").append(ApplicationHelper.translate(session, "Convert")).append(" ").append(ApplicationHelper.translate(session, "to")).append(" ").append(ApplicationHelper.translate(session, session.getInvoiceLabel())).append("</a>").append("</p>").toString()
                    );
                }
            }
            // With permission 240, the page defines the script that the collected checkboxes call.
            // It shows a running image, sends a GET to Sales_InvoiceItemCollection with the item
            // ID, 1 or 0 and the note, and replaces the image with the reply. A reply of -1 or a
            // failed request after the 20-second timeout shows an error image instead.
            boolean PermissionCollect=session.hasPermission(240);
            if(PermissionCollect && !emailhtmlbuilding){
                ApplicationHelper.append(a_,"<script class=\"hideonprint\">function saveinvoiceitemcollectedstatus(obj,id,desc){    var val=0;    if(obj.checked) val=1;$(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Processing\" src=\"res/img/running.gif\" alt=\"\" />'); var url_=\"Sales_InvoiceItemCollection.jsp?_durl=1&ID=\"+id+\"&val=\"+val+\"&desc=\"+desc;$.ajax({   timeout: 1*20*1000,    type: 'GET',    cache:false,   dataType :'html',     url: url_,     success: function(data, textStatus){    try{ if(data=='-1') $(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Session Error Occured\" src=\"res/img/no.gif\" alt=\"\" />'); else $(obj).prev().replaceWith(data);     }catch(exception){}     },     error:  function (XMLHttpreq, textStatus) {  try{$(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Error Occured\" src=\"res/img/no.gif\" alt=\"\" />');  alert('Network Error:'+textStatus);  }catch(exception){}   }   });}</script>");
            }
            // The item table is hidden on print for deleted or edit-history views. Layout 0 heads
            // the number column S/N, and every other layout uses #.
            ApplicationHelper.append(a_, new StringBuilder()
                    .append("    \n    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\"/>    <table   id=\"SalesItems\"  class=\"bold3 ").append((isDeleted  || isEdited)?"hideonprint":"").append("\"  style=\"").append( (isEmail)?"border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;"  :  "" ).append("\" >")
                    .append("       \t<thead>")
                    .append("<tr>")
                    .append("<th class=\"left3\" >").append(((printer_layout==0))  ? "S/N" : "#").append("</th>")
                    .append("<th>").append(ApplicationHelper.translate(session, "Description")).append("</th>")
                    .toString());
            if(p_p.size()>0){
                p_p.forEach( (key,v)->{if(v.enabled){ApplicationHelper.append(a_,"<th class='afield'>"+v.value+"</th>");}});
            }
            if(!isEmail){
                // The warehouse heading is left out of email. It is hidden when there are no
                // products and hidden on print when ShowWarehouseOnPrint is 0. The row cells
                // follow the same conditions so the columns stay aligned.
                ApplicationHelper.append(a_,"          <th class=\""+((session.getShowWarehouseOnPrint() == 0) ? "hideonprint" : "") +" "+((!containsProducts) ? "hide" : "") +" warehousedist\" >"+session.getWarehouseLabel()+"</th>");
            }
            // When ShowItemDiscountsOnPrintout is 1, three extra headings are written. Product and
            // service rows test the same setting to add matching cells.
            ApplicationHelper.append(a_,new StringBuilder()
                    .append("<th>").append(ApplicationHelper.translate(session, "Qty")).append("</th>")
                    .append((session.getIntSetting("ShowItemDiscountsOnPrintout")==1)? new StringBuilder().append("<th class=\"itdshown priceA\">").append(ApplicationHelper.translate(session, "Incl Price")).append("</th>").append("<th class=\"itdshown itemdiscount\">Disc</th>").append("<th class=\"itdshown itemdiscountper\">Disc %</th>").toString():"")
                    .append("<th class=\"uprice\">").append(ApplicationHelper.translate(session, "Price")).append("</th>  ").append("<th class=\"lamount\">").append(ApplicationHelper.translate(session, "Amount")).append("</th>")
                    .toString());
            // The Participants and Collected headings carry the same conditions as the trailing
            // cells of each row, so every row has as many cells as the header.
            ApplicationHelper.append(a_,new StringBuilder().append(""
                    +( (!emailhtmlbuilding && isinvoice && containsServices && session.getIntSetting("TrackServiceParticipants")==1) ?  "<th  class=\"hideonprint\">"+ApplicationHelper.translate(session, "Participants")+"</th>":"")
                    +( (!emailhtmlbuilding && isinvoice && containsProducts && session.getTrackItemCollection()==1 ) ?  "<th  class=\"hideonprint\">"+ApplicationHelper.translate(session, "Collected")+"</th>":"")
                    +"</tr>"
                    +"       \t"
                    +"</thead>"
                    +"       \t"
                    +"<tbody>").toString());
            // service ID -> comma separated participant nick names
            final Map<String,String> participants=(isinvoice && containsServices && session.getIntSetting("TrackServiceParticipants")==1)? new HashMap<>():null;
            // One query row comes back per participant. Names for the same service ID are joined
            // with ", ", so nicknames first and second give "first, second".
            if(participants !=null){
                vars=new HashMap<>();
                vars.put("InvoiceID",__refid);
                final QueryResult rs_2=db.query("SELECT  "+InvoiceQueries.serviceParticipantsQuery("0", false, vars));
                while (rs_2.next()) {
                    String serviceId=rs_2.getString("ID");
                    String serviceParticipants=rs_2.getString("NickName");
                    if(participants.containsKey(serviceId)) serviceParticipants=participants.get(serviceId)+", "+serviceParticipants;
                    participants.put(serviceId,serviceParticipants);
                }
                rs_2.release();
            }
            // displaysn runs on from products into services, so service rows continue the
            // numbering. rowAlt flips before each row, so the first row gets class even and, in
            // email, the grey inline style; the second gets odd.
            int displaysn=0;int rowAlt=0;String [] odd_even={"odd","even"},even_odd={"","background-color:#f9f9f9;"};
            final int ItemDescriptionAboveItemNames=session.getIntSetting("ShowProductsDescInInv");
            final int PicturesAboveItemNames=session.getIntSetting("ShowProductsImageInInv");
            QueryResult rsDAT1=rs_q_;
            while (rsDAT1.next()){
                if(rowAlt==1){rowAlt=0;}else{rowAlt=1;}
                displaysn++;
                // Per-unit VAT from the header rate; for example, VatRate 16 and UnitPrice 50 give
                // 8.
                final double mVat=VatRate/100 *rsDAT1.getAmount("UnitPrice");
                TotalQuantity+=rsDAT1.getAmount("Qty");
                // Only products feed this comma-separated list of StockID:Qty:UnitPrice entries,
                // such as "12:3:50,15:1:20", which the QR item code uses. The quantity and ID
                // strings are concatenated with no separator and later go into the check digests.
                if(!ProdListPosts.isEmpty()) ProdListPosts+=",";
                ProdListPosts+=rsDAT1.getString("StockID")+":"+ApplicationHelper.trimNumber(rsDAT1.getString("Qty"))+":"+ApplicationHelper.trimNumber(rsDAT1.getString("UnitPrice"));
                whseqtys+=ApplicationHelper.trimNumber(rsDAT1.getString("Qty"));
                whseqids+=rsDAT1.getString("StockID");
                // A fresh measure is passed to formatQuantity for each row. The factor and label
                // it holds afterwards scale the price cells and the XML quantity, price and VAT
                // fields.
                UnitMeasure measure=new UnitMeasure(1);
                String qty_=ApplicationHelper.formatQuantity(rsDAT1.getAmount("Qty"), rsDAT1.getString("Measure"), rsDAT1.getString("MeasureC"), measure);
                // When item-selection printing is allowed outside email, each row starts with a
                // checked box that toggles hideonprint on its own row. Product name and note are
                // HTML-escaped; the description is not.
                ApplicationHelper.append(a_, new StringBuilder().append("<tr class=\"").append(odd_even[rowAlt]).append(" pitemrow \" style=\"").append((isEmail)?even_odd[rowAlt]:"").append("\">").append("<td class=\"left3\">").append((session.getIntSetting("AllowPrintInvoiceItemsOnPrintPage")==1)? (!isEmail?"<input class=\"hideonprint\" cbig=\"1\" type=\"checkbox\" onchange=\"$(this).parents('.pitemrow').eq(0).toggleClass('hideonprint')\" checked />":"") :"" ).append(displaysn).append("</td>")
                        .append("<td class=\"name_desc\"><span class='prod_name'>").append(ApplicationHelper.escapeHtml(rsDAT1.getString("Product"))).append(" ").append(ApplicationHelper.escapeHtml(rsDAT1.getString("Note"))).append("</span>")
                        .append((ItemDescriptionAboveItemNames==1)?(ApplicationHelper.hasText((rsDAT1.getString("Description"))))?"<span class='prod_desc'>"+(rsDAT1.getString("Description"))+"</span>":"":"").append((PicturesAboveItemNames==1) ? ((ApplicationHelper.hasText(rsDAT1.getString("ThumbImage")))?"<img class='prod_desc' alt='' src='res/img/items/"+(rsDAT1.getString("ThumbImage"))+"'></img>":"") :"").append("</td>")
                        .toString()
                );
                if(p_p.size()>0){
                    for (Map.Entry<String, ServletParam> entry : p_p.entrySet()) {
                        ServletParam v=entry.getValue();
                        if(v.enabled){ApplicationHelper.append(a_,"<td class=\"ocols afield\">"+rsDAT1.getString(v.key)+"</td>");}
                    }
                }
                if(!isEmail && containsProducts){
                    ApplicationHelper.append(a_,"<td class=\""+((session.getShowWarehouseOnPrint() == 0) ? "hideonprint" : "")+" warehousedist\">"+rsDAT1.getString("WareHouse")+(USEVERIFICATIONXXAPP?"/"+rsDAT1.getString("StockID"):"")+"</td>");
                }
                // Unit price, selling price and discount are multiplied by the measure factor,
                // while the amount stays Qty times UnitPrice. The discount percentage is
                // ItemDiscount over UnitPriceA, so 5 over 50 shows 10%.
                ApplicationHelper.append(a_,new StringBuilder()
                        .append("<td class=\"qty\">").append(qty_).append("</td>")
                        .append((session.getIntSetting("ShowItemDiscountsOnPrintout")==1)? new StringBuilder()
                                .append("<td class=\"ocols itdshown priceA\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPriceA") * measure.getFactor(),2)).append("</td>")
                                .append("<td class=\"ocols itdshown itemdiscount\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("ItemDiscount") * measure.getFactor(),2)).append("</td>")
                                .append("<td class=\"ocols itdshown itemdiscountper\">").append(ApplicationHelper.formatWithSuffix(rsDAT1.getAmount("ItemDiscount") / rsDAT1.getAmount("UnitPriceA") * 100, "%")).append("</td>").toString():"")
                        .append("<td class=\"uprice\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPrice") * measure.getFactor(),2)).append("</td>")
                        .append("<td class=\"lamount\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")*rsDAT1.getAmount("UnitPrice"),2)).append("</td>")
                        .append( ( !emailhtmlbuilding && isinvoice && containsServices && session.getIntSetting("TrackServiceParticipants")==1) ?  "<td class=\"hideonprint\"></td>":"")
                        .append((!emailhtmlbuilding && isinvoice && session.getTrackItemCollection()==1 )? "<td class=\"hideonprint\">" +  ((Supplied) ? ((rsDAT1.getInt("WHApproved")==1) ? "<img class=\"itemstatus taskicon\" title=\"collected\" src=\"res/img/yes.gif\" alt=\"\" />":"<img class=\"itemstatus taskicon\" title=\"Pending\" src=\"res/img/pending.png\" alt=\"Pending\" />")  + (PermissionCollect ? "<input cbig=\"1\" type=\"checkbox\" onchange=\"saveinvoiceitemcollectedstatus(this,"+rsDAT1.getInt("ID")+",'"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rsDAT1.getString("Note")))+"')\" "+((rsDAT1.getInt("WHApproved")==1)?"checked":"")+" value=\"1\" />":""):"") +"</td>"    : "")
                        .append("</tr>").toString());
                // Product items are Type 1. VAT is blank for untaxed items. Total adds per-unit
                // VAT only for taxed items on VAT-exclusive documents: Qty 2, UnitPrice 50 and
                // rate 16 give 116.00, or 100.00 when inclusive. Every custom field is written
                // whether or not it is shown.
                if(xmlB!=null){
                    Element nodeItem = xmlB.createElement("Item");
                    xmlB.addField(nodeItem, "SN", displaysn+"");
                    xmlB.addField(nodeItem, "Type", "1");
                    xmlB.addField(nodeItem, "Name", rsDAT1.getString("Product"));
                    xmlB.addField(nodeItem, "Note", rsDAT1.getString("Note"));
                    xmlB.addField(nodeItem, "Description", rsDAT1.getString("Description"));
                    xmlB.addField(nodeItem, "ThumbImage", rsDAT1.getString("ThumbImage"));
                    xmlB.addField(nodeItem, "Qty", ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")/measure.getFactor(),2));
                    xmlB.addField(nodeItem, "UM", measure.getLabel());
                    xmlB.addField(nodeItem, "SellingPrice", ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPriceA")*measure.getFactor(),2));
                    xmlB.addField(nodeItem, "ItemDiscount", ApplicationHelper.formatDecimal(rsDAT1.getAmount("ItemDiscount")*measure.getFactor(),2));
                    xmlB.addField(nodeItem, "Price", ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPrice")*measure.getFactor(),2));
                    if(rsDAT1.getInt("Taxable")==1){
                        xmlB.addField(nodeItem, "Vat", ApplicationHelper.formatDecimal(mVat*measure.getFactor(),2));
                    }
                    else xmlB.addField(nodeItem, "Vat", "");
                    xmlB.addField(nodeItem, "Taxable",rsDAT1.getString("Taxable"));
                    xmlB.addField(nodeItem, "Amount", ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")*rsDAT1.getAmount("UnitPrice"),2));
                    xmlB.addField(nodeItem, "Total", ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")*(rsDAT1.getAmount("UnitPrice")+((rsDAT1.getInt("Taxable")==1 && VatInclusive==0) ?mVat:0.0)),2));
                    xmlB.addField(nodeItem, "WH", rsDAT1.getString("WareHouse"));
                    if(p_p.size()>0){
                        for (Map.Entry<String, ServletParam> entry : p_p.entrySet()) {
                            ServletParam v=entry.getValue();
                            xmlB.addField(nodeItem, v.key, rsDAT1.getString(v.key));
                        }
                    }
                    xmlB.appendChild(xmlB.getSection("items"), nodeItem);
                }
            }
            rsDAT1.release();
            // The same variable and the running displaysn and rowAlt continue into the service
            // rows, so striping and numbering carry on unbroken.
            rsDAT1=rs_s_;
            while (rsDAT1.next()){
                if(rowAlt==1){rowAlt=0;}else{rowAlt=1;}
                displaysn++;
                final double mVat=VatRate/100 *rsDAT1.getAmount("UnitPrice");
                TotalQuantity+=rsDAT1.getAmount("Qty");
                // Services add to the quantity and ID strings used by the digests, but not to the
                // product list used for the QR item code.
                whseqtys+=ApplicationHelper.trimNumber(rsDAT1.getString("Qty"));
                whseqids+=rsDAT1.getString("ServiceID");
                ApplicationHelper.append(a_, new StringBuilder().append("<tr class=\"").append(odd_even[rowAlt]).append(" sitemrow  \" style=\"").append(isEmail?even_odd[rowAlt]:"").append("\">").append("<td class=\"left3\">").append((session.getIntSetting("AllowPrintInvoiceItemsOnPrintPage")==1)? (!isEmail?"<input class=\"hideonprint\" cbig=\"1\" type=\"checkbox\" onchange=\"$(this).parents('.sitemrow').eq(0).toggleClass('hideonprint')\" checked />":"") :"" ).append(displaysn).append("</td>")
                        .append("<td class='name_desc'><span class='prod_name'>").append(ApplicationHelper.escapeHtml(rsDAT1.getString("Service"))).append(" ").append(ApplicationHelper.escapeHtml(rsDAT1.getString("Note"))).append("</span>")
                        .append((ItemDescriptionAboveItemNames==1)?(ApplicationHelper.hasText((rsDAT1.getString("Description")))?"<span class='prod_desc'>"+(rsDAT1.getString("Description"))+"</span>":"" ):"").append((PicturesAboveItemNames==1) ? ((ApplicationHelper.hasText(rsDAT1.getString("ThumbImage")))?"<img class='prod_desc' alt='' src='res/img/items/"+(rsDAT1.getString("ThumbImage"))+"'></img>":"") :"").append("</td>")
                        .toString()
                );
                if(p_p.size()>0){
                    for (Map.Entry<String, ServletParam> entry : p_p.entrySet()) {
                        ServletParam v=entry.getValue();
                        if(v.enabled){ApplicationHelper.append(a_,"<td class=\"ocols afield\">"+rsDAT1.getString(v.key)+"</td>");}
                    }
                }
                if(!isEmail){
                    // Service rows have no warehouse name; the cell holds only "/ServiceID" when
                    // the verification setting is on, and it is hidden the same way as the
                    // heading.
                    ApplicationHelper.append(a_,"<td class=\""+((session.getShowWarehouseOnPrint() == 0) ? "hideonprint" : "")+" "+((!containsProducts)?"hide":"")+" warehousedist\">"+(USEVERIFICATIONXXAPP?"/"+rsDAT1.getString("ServiceID"):"")+"</td>");
                }
                ApplicationHelper.append(a_,new StringBuilder()
                        .append("<td class=\"qty\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty"),2)).append("</td>")
                        .append((session.getIntSetting("ShowItemDiscountsOnPrintout")==1)? new StringBuilder()
                                .append("<td class=\"ocols itdshown priceA\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPriceA"),2)).append("</td>")
                                .append("<td class=\"ocols itdshown itemdiscount\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("ItemDiscount"),2)).append("</td>")
                                .append("<td class=\"ocols itdshown itemdiscountper\">").append(ApplicationHelper.formatWithSuffix(rsDAT1.getAmount("ItemDiscount") / rsDAT1.getAmount("UnitPriceA") * 100, "%")).append("</td>").toString():"")
                        .append("<td class=\"uprice\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPrice"),2)).append("</td>")
                        .append("<td class=\"lamount\">").append(ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")*rsDAT1.getAmount("UnitPrice"),2)).append("</td>")
                        .toString());
                ApplicationHelper.append(a_, ""
                        +((!emailhtmlbuilding && isinvoice && containsServices && session.getIntSetting("TrackServiceParticipants")==1) ?  "<td class=\"hideonprint\">"+ApplicationHelper.nullToEmpty(participants.get(rsDAT1.getString("ID")))+"</td>":"")
                        +((!emailhtmlbuilding && isinvoice && containsProducts && session.getTrackItemCollection()==1 ) ?  "<td class=\"hideonprint\"></td>":"")
                        +"</tr>");
                // Service items are Type 0, with an empty unit label and warehouse, and use the
                // same VAT and total rules as products.
                if(xmlB!=null){
                    Element nodeItem = xmlB.createElement("Item");
                    xmlB.addField(nodeItem, "SN", displaysn+"");
                    xmlB.addField(nodeItem, "Type", "0");
                    xmlB.addField(nodeItem, "Name", rsDAT1.getString("Service"));
                    xmlB.addField(nodeItem, "Note", rsDAT1.getString("Note"));
                    xmlB.addField(nodeItem, "Description", rsDAT1.getString("Description"));
                    xmlB.addField(nodeItem, "ThumbImage", rsDAT1.getString("ThumbImage"));
                    xmlB.addField(nodeItem, "Qty", ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty"),2));
                    xmlB.addField(nodeItem, "UM","");
                    xmlB.addField(nodeItem, "SellingPrice", ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPriceA"),2));
                    xmlB.addField(nodeItem, "ItemDiscount", ApplicationHelper.formatDecimal(rsDAT1.getAmount("ItemDiscount"),2));
                    xmlB.addField(nodeItem, "Price", ApplicationHelper.formatDecimal(rsDAT1.getAmount("UnitPrice"),2));
                    if(rsDAT1.getInt("Taxable")==1){
                        xmlB.addField(nodeItem, "Vat", ApplicationHelper.formatDecimal(mVat,2));
                    }
                    else xmlB.addField(nodeItem, "Vat", "");
                    xmlB.addField(nodeItem, "Taxable",rsDAT1.getString("Taxable"));
                    xmlB.addField(nodeItem, "Amount", ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")*rsDAT1.getAmount("UnitPrice"),2));
                    xmlB.addField(nodeItem, "Total", ApplicationHelper.formatDecimal(rsDAT1.getAmount("Qty")*(rsDAT1.getAmount("UnitPrice")+((rsDAT1.getInt("Taxable")==1 && VatInclusive==0) ?mVat:0.0)),2));
                    xmlB.addField(nodeItem, "WH", "");
                    if(p_p.size()>0){
                        for (Map.Entry<String, ServletParam> entry : p_p.entrySet()) {
                            ServletParam v=entry.getValue();
                            xmlB.addField(nodeItem, v.key, rsDAT1.getString(v.key));
                        }
                    }
                    xmlB.appendChild(xmlB.getSection("items"), nodeItem);
                }
            }
            rsDAT1.release();
            String statusText="";
            String ProductsCount="";
            // Only for invoices with ShowInvoiceExtraMessage on. Payment is compared with the
            // total due, TotalAmount minus Discount. For example, supplied goods with Paid 105
            // against 105 give "Goods PAID and  Supplied ", and Paid 50 gives PARTLY-PAID instead.
            if(isinvoice && session.getIntSetting("ShowInvoiceExtraMessage")==1){
                if(containsProducts && containsServices){
                    statusText="Goods/"+session.getServicesLabel()+"s";
                    ProductsCount=" Supplied/Rendered";
                }else if(containsProducts){statusText="Goods";ProductsCount=" Supplied ";}else if(containsServices){statusText=session.getServicesLabel()+"s";ProductsCount="Rendered ";}
                if(Supplied){if(Paid>=(TotalAmount-Discount)){statusText +=" PAID and "+ProductsCount;}else if(Paid>0){statusText +=" PARTLY-PAID and "+ProductsCount;}else{statusText +=" NOT-YET-PAID but "+ProductsCount;}}
                else{if(Paid>=(TotalAmount-Discount)){statusText +=" PAID and not yet "+ProductsCount;}else if(Paid>0){statusText +=" PARTLY-PAID and not yet "+ProductsCount;}else{statusText +=" NOT-YET-PAID and not yet "+ProductsCount;}}
            }
            // The XML message puts the status text before the thank-you message, separated by a
            // line break, only when the status is not blank.
            if(xmlB!=null){
                String xmlMessage=session.getThankYouMessage();
                if(!statusText.trim().isEmpty()) xmlMessage=statusText+"<br/>"+session.getThankYouMessage();
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("Message", xmlMessage));
            }
            // Layouts 3 and 0 open a wrapper holding the message beside the totals. Layout 1 gives
            // the totals div the _m id and shows its message after the amount in words. The item
            // count is displaysn, and the quantity total sums the raw quantities of both kinds.
            ApplicationHelper.append(a_, new StringBuilder()
                    .append("</tbody></table>")
                    .append((printer_layout==3 || printer_layout==0 ) ? new StringBuilder()
                            .append("<div class=\"thankyou_totals ").append((isDeleted  || isEdited)?"hideonprint":"").append("\" style=\"").append((isEmail)?"float: left;width:100%;":"").append("\">")
                            .append("<div id=\"Message\"  style=\"").append((isEmail)?"width:57%; margin: 5px 0pt 0pt;padding:0px; padding-right: 2%;float:left;text-align: left;":"").append("\" >")
                            .append("<span class='extramsg'>").append(statusText).append("<br/></span>")
                            .append("<div class='thankyoumsg'>").append(session.getThankYouMessage()).append("</div>").append("</div>").toString()
                            :    "" )
                    .append("<div class='invoice_toltals' id=\"invoice_toltals").append(printer_layout==1?"_m":"").append("\"  style=\"").append((isEmail)?"width:"+((printer_layout==3 || printer_layout==0) ? "40" : "100")+"%; float:left;text-align: right;":"").append("\" >")
                    .append("     <label class=\"row qtytotalrow\">").append(ApplicationHelper.translate(session, "Items")).append(":<span  class=\"bold\">").append(ApplicationHelper.formatNumber((double) displaysn)).append("</span>   ")
                    .append(ApplicationHelper.translate(session, "Items-Qty")).append(":<span  class=\"bold\">").append(ApplicationHelper.formatDecimal(TotalQuantity,2)).append("</span> </label>")
                    .append("<br  />").append("     <label class=\"row subtotalrow\">").append(ApplicationHelper.translate(session, "Sub Total")).append(": <strong>  ").append(session.getCurrencySymbol(Currency)).append("</strong> <span  class=\"bold\">").append(ApplicationHelper.formatDecimal(SubTotalAmount,2)).append("</span></label>")
                    .append("     \n").toString());
            // The discount, VAT and withholding-tax lines are each written only when the amount is
            // non-zero. The discount line shows the percentage worked out earlier.
            if(!(Discount==0 || Discount==0)){
                ApplicationHelper.append(a_,"<br class='removable'/> <label class=\"row discountrow\">"+ApplicationHelper.translate(session, "Discount")+"("+ApplicationHelper.formatDecimal(DiscountPer,2)+"%): <strong>  "+session.getCurrencySymbol(Currency)+"</strong> <span  class=\"bold\">"+ApplicationHelper.formatDecimal(Discount,2)+"</span></label>");
            }
            if(!(Vat==0 || Vat==0)){
                ApplicationHelper.append(a_,"<br class='removable'/> <label class=\"row vatrow\">"+ApplicationHelper.translate(session, "Vat")+": <strong>  "+session.getCurrencySymbol(Currency)+"</strong> <span  class=\"bold\">"+ApplicationHelper.formatDecimal(Vat,2)+"</span>            </label>");
            }
            if(!(WHTax==0 || WHTax==0)){
                ApplicationHelper.append(a_,"<br class='removable'/> <label class=\"row whtaxrow\">"+ApplicationHelper.translate(session, "WithHolding-Tax")+": <strong>  "+session.getCurrencySymbol(Currency)+"</strong> <span  class=\"bold\">"+ApplicationHelper.formatDecimal(WHTax,2)+"</span>            </label>");
            }
            // The printed total is TotalAmount minus Discount, which is 105 in the earlier
            // example.
            ApplicationHelper.append(a_, new StringBuilder().append("<br  />  <label class=\"row totalrow\">").append(ApplicationHelper.translate(session, "Total")).append(": <strong>  ").append(session.getCurrencySymbol(Currency)).append("</strong>")
                    .append("     <span  class=\"bold \" id=\"Total\"> ").append(ApplicationHelper.formatDecimal(TotalAmount-Discount,2)).append("</span>    </label>").toString());
            // The XML always receives these totals, even when they are zero, unlike the HTML lines
            // above.
            if(xmlB!=null){
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("SubTotal", ApplicationHelper.formatDecimal(SubTotalAmount,2)));
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("Discount", ApplicationHelper.formatDecimal(Discount,2)));
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("Vat", ApplicationHelper.formatDecimal(Vat,2)));
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("Total", ApplicationHelper.formatDecimal((TotalAmount-Discount),2)));
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("WHTax", ApplicationHelper.formatDecimal(WHTax,2)));
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("VatInclusive",VatInclusive+""));
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("VatRate",ApplicationHelper.formatNumber(VatRate)));
            }
            // The total due is rounded with roundAmount before being spelled out, and the currency
            // name is appended.
            String ToWords=ApplicationHelper.amountToWords(ApplicationHelper.roundAmount((TotalAmount-Discount))) + " "+CurrencyP;
            if(xmlB!=null){
                xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("TotalinWords", ToWords));
            }
            // The paid line shows the amount tendered, Paid plus Change: Paid 105 with Change 5
            // shows 110.00. The change line is added only when Change is positive.
            if (!((Paid == 0 || Paid == 0)))  {
                ApplicationHelper.append(a_,"<label id=\"printpaid\" class=\"row\"> <br/>"+ApplicationHelper.translate(session, "Paid")+": <strong>  "+session.getCurrencySymbol(Currency)+"</strong> <span  class=\"bold  \">"+ApplicationHelper.formatDecimal((Paid+Change),2)+"</span>            </label>");
                if(Change>0){
                    ApplicationHelper.append(a_,"<label class=\"printpaid2 row\" > <br class='removable' /> Change: <strong>  "+session.getCurrencySymbol(Currency)+"</strong> <span  class=\"bold  \">"+ApplicationHelper.formatDecimal(Change,2)+"</span>            </label>");
                }
                if(xmlB!=null){
                    xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("Paid", ApplicationHelper.formatDecimal((Paid+Change),2)));
                    xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("Change",ApplicationHelper.formatDecimal(Change,2)));
                }
            }
            double BalanceCD=0;
            // Balances appear only for invoices to real customers with the setting on, in base
            // currency through ToGCRate. For example, CurrentBal 200, due 105, Paid 105 and rate 1
            // give B/F 305 and C/D 305. Each HTML line is skipped when zero, but the XML gets
            // both.
            if((isinvoice && !CustomerID.equalsIgnoreCase("0") && session.getIntSetting("ShowCustomerBalanceBFCDOnPrintout")==1)){
                final double BalanceBF=CurrentBal+ (((TotalAmount-Discount) * ToGCRate));
                BalanceCD=CurrentBal+ ((Paid * ToGCRate));
                if (!((BalanceBF==0 || BalanceBF == 0))) {
                    ApplicationHelper.append(a_,"<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted\" > <br/><br/> "+ApplicationHelper.translate(session, "Balance")+" B/F: <strong>  "+session.getBaseCurrencySymbol()+"</strong> <span  class=\"bold  \">  "+ApplicationHelper.formatDecimal(BalanceBF,2)+"</span></label>");
                }
                if (!((BalanceCD == 0 || BalanceCD == 0))) {
                    ApplicationHelper.append(a_,"<label class=\"printpaid2 row\" > <br/> "+ApplicationHelper.translate(session, "Balance")+" C/D: <strong>  "+session.getBaseCurrencySymbol()+"</strong> <span  class=\"bold  \">  "+ApplicationHelper.formatDecimal(BalanceCD,2)+"</span>            </label>");
                }
                if(xmlB!=null){
                    xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("BalanceBF", ApplicationHelper.formatDecimal(BalanceBF,2)));
                    xmlB.appendChild(xmlB.getSection("transaction"), xmlB.newElement("BalanceCD", ApplicationHelper.formatDecimal(BalanceCD,2)));
                }
            }
            // Outside email, a checkbox lets the user hide the paid and balance lines before
            // printing. It appears only when there is a payment or a balance carried down.
            if(( !(Paid==0 || Paid==0)  || BalanceCD !=0) && !isEmail){ApplicationHelper.append(a_,"<label class=\"hideonprint row\"><br/> <input onchange=\"$('#printpaid').toggle(); $('.printpaid2').toggle()\" cbig=\"1\" type=\"checkbox\"  value=\"1\"/>"+ApplicationHelper.translate(session, "Dont Print Amount Paid/Balances")+"</label>");}
            // The link strips every price, total and amount-in-words element from the page in the
            // browser, for printing the document without prices.
            if(!isEmail && !emailhtmlbuilding) ApplicationHelper.append(a_,"<label class=\"hideonprint  row\"><br/> <a href=\"\" onclick=\"$('.priceA ,.itemdiscount ,.itemdiscountper ,.uprice ,.lamount  ,.subtotalrow ,.vatrow ,.discountrow ,.totalrow  ,.row ,.amountinwords ,.qpa-4 ,.qpa-5 ,br.removable').remove(); return false;\">"+ApplicationHelper.translate(session, "Remove/Hide Prices and Totals")+"</a></label>");
            ApplicationHelper.append(a_, "</div>");
            // Everything below is built only for the HTML layouts. Under layout 2 the XML is sent,
            // and this markup, the verification codes and the footer are not produced.
            if(printer_layout!=2)  {
                ApplicationHelper.append(a_, new StringBuilder().append("")
                        .append((printer_layout==3 || printer_layout==0 )?    "</div>" : ""  )
                        .append("<div class=\"amountinwords "+((isDeleted  || isEdited)?"hideonprint":"")+"\" style=\""+((isEmail)?"text-align: right;width: 100%;float: left;":"")+"\">")
                        .append("    \t").append(ApplicationHelper.translate(session, "Amount In Words")).append(":")
                        .append("<span id=\"toword\" class=\"bold\" style=\"").append((isEmail)?"text-transform:lowercase; font-style:italic":"").append("\">  ")
                        .append(ToWords).append("</span>")
                        .append("</div>")
                        .append("<hr class=\"hrclear\"  />")
                        .append( (printer_layout==1)?    new StringBuilder()
                                .append("<div id=\"Message\" class=\"Message\"  ><span class='extramsg'>"+statusText+"<br/></span>")
                                .append("<div class='thankyoumsg'>"+session.getThankYouMessage()+"</div>")
                                .append("</div>")
                                .toString() :  ""  ).toString());
                // The bottom fields block appears only when a date field or custom fields were
                // collected. Editing them needs permission 195 for invoices or 196 for quotations.
                if(invoiceTrFields!=null  ){
                    ApplicationHelper.append(a_,"       <div id=\"transactioninfobottom\" style=\""+( (isEmail)? "margin-top:5px; margin-bottom: 5px;display:block;clear:both;float:left;width:100%;":"")+"\">");
                    writeCustomFields(session,a_, invoiceTrFields, ((isinvoice)?"invoice":"invoicep"), __refid, "0",    ((isinvoice)?session.hasPermission(195):session.hasPermission(196)),isEmail);
                    ApplicationHelper.append(a_,"</div>");
                }
                // The written date and notes are shown on screen only; hideonprint keeps them off
                // paper, and email leaves them out.
                if(!isEmail)ApplicationHelper.append(a_, new StringBuilder()
                        .append("<div class=\"hideonprint\" style=\"background-color:#fff;clear:both;\">")
                        .append(ApplicationHelper.translate(session, "Date/Time Written")).append(": ").append(TranDate).append("<br/>")
                        .append(ApplicationHelper.translate(session, "NOTES")).append(": ").append(Notes).append("<hr class=\"hrclear\"  />")
                        .append("</div>").toString());
                String verifycode;
                // The QR item code needs the verification setting, the QR code type and at least
                // one product line. Otherwise the plain code is built, with 1 passed for invoices
                // and 4 for quotations as in the QR call.
                if(USEVERIFICATIONXXAPP   && session.getSetting("PrintedTransactionAuthenticityBCode").equalsIgnoreCase("QR")  && !ProdListPosts.isEmpty()){
                    verifycode=buildItemsVerificationCode(1,isinvoice?1:4,__refid,CustomerID,UserID,DateTimeL,TotalAmount-Discount,CustName,ProdListPosts,session);
                }
                else    {  verifycode=buildVerificationCode(0 ,isinvoice?1:4,__refid,CustomerID,UserID,DateTimeL,TotalAmount-Discount,CustName,session);}
                // Each digest joins key, reference, formatted date, quantities, total due and IDs
                // with colons, and keeps the first four characters of the encoded digest. v1
                // leaves the quantity and ID slots empty, v2 fills the quantities, and v3 fills
                // both. They are written as "/v1/v2/v3" into a script variable, except during PDF
                // building.
                if(USEVERIFICATIONXXAPP){
                    // short check codes over key, reference, date, item quantities, total and item IDs
                    String ke=ApplicationHelper.verificationKey(session);
                    String formatteddate=ApplicationHelper.formatDateTime(session.timeZone, "hh:mm:a:dd:MM:yyyy", DateTime_);
                    String sum_uq =ApplicationHelper.trimNumber(TotalAmount-Discount+ "");
                    String v1=ApplicationHelper.slice(ApplicationHelper.encodeDigest(ApplicationHelper.digest(new StringBuilder().append(ke).append(":").append(__refid).append(":").append(formatteddate).append(":").append("").append(":").append(sum_uq).append(":").append("").toString())),0,4);
                    String v2=ApplicationHelper.slice(ApplicationHelper.encodeDigest(ApplicationHelper.digest(new StringBuilder().append(ke).append(":").append(__refid).append(":").append(formatteddate).append(":").append(whseqtys).append(":").append(sum_uq).append(":").append("").toString())),0,4);
                    String v3=ApplicationHelper.slice(ApplicationHelper.encodeDigest(ApplicationHelper.digest(ke+ ":" +__refid+ ":" +formatteddate+ ":" +whseqtys+ ":" +sum_uq+ ":" +whseqids)),0,4);
                    if(!emailhtmlbuilding) ApplicationHelper.append(a_, new StringBuilder().append("<script type=\"text/javascript\">otherverifycodesdata='/").append(v1).append("/").append(v2).append("/").append(v3).append("';\n").append("</script>").toString());
                }
                // Closes the subcontentdiv opened before the item table, before the footer is
                // written.
                ApplicationHelper.append(a_,"</div>");
                ApplicationHelper.append(a_, "<div id=\"sidecontentifneeded\"></div>");
                writeFooter(a_, session , UserName, signature , showsignature ,CustName, T,verifycode, "", printer_layout,isEmail,emailhtmlbuilding);
            }
        }catch (Exception e){
            // In debug mode the exception propagates unchanged. Otherwise the message is stored on
            // the session and whatever output was built so far is still sent below.
            if (session.debug) { throw e; }
            if (session.verbose) { System.out.println("Invoice Printer Exception:" + e.getMessage()); }
            session.setError(e.getMessage());
        }
        // The document name is the configured label, an underscore and the reference. Layout 2
        // sends the XML with Invoice.xsl or Quotation.xsl, and every other case, including an
        // error before the builder existed, sends the HTML buffer.
        if(printer_layout==2 && xmlB!=null ) { respond(request,response, db, session, ((isinvoice)?session.getInvoiceLabel():session.getQuotationLabel())+"_"+__refid, (isinvoice)  ? "Invoice.xsl"  :  "Quotation.xsl", xmlB, printer_layout ); 	}
        else {    sendDocument(request,response, db, session, ((isinvoice)?session.getInvoiceLabel():session.getQuotationLabel())+"_"+__refid,a_); }
    }

    // Returns the same name used in the servlet mapping above.
    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }
}
