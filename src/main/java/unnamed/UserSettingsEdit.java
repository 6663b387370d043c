/*
 * Lets the signed-in user view and change their personal settings. renderPage branches on the
 * integer rpMode request parameter. Modes 1–3 add nothing to the output. Modes 4 and 5 read the
 * submitted form, update the user's `users_cust` row, replace their rows in the three notification
 * tables, then reload the session settings from the saved row. Every other mode reads that row and
 * builds a tabbed HTML form whose field names match what the save branch reads. Both branches
 * write into one StringBuilder, which ApplicationHelper.renderPage sends at the end.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this one servlet, so a request to the .jsp path is served here too.
 */
@WebServlet(name = "User_Settings_Edit", urlPatterns = {   "/User_Settings_Edit",
    "/User_Settings_Edit.jsp"})
public class UserSettingsEdit extends  ApplicationServlet { 
    // D runs every query and update, and U is the session user. Every statement that touches a
    // user row selects it by U.getUserId(), so a request can only read or change the caller's own
    // settings.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response , DbConnection D , UserSession U) { 
    
        // Runs before any parameter is read or any row is written, in every rpMode.
        ApplicationHelper.checkAccess(request, response, U, D);

       
        
        //prepare the output string
        String Val,TMP;
        // T is scratch text reused for several jobs: the SET clause during a save, each
        // notification item inside the insert loops, and the SQL text of the warehouse query when
        // the form is built.
        String T = "";
        // Both branches append into Str, and it is passed to ApplicationHelper.renderPage as the
        // page body after the switch.
        StringBuilder Str = new StringBuilder();
        
        //Some mode parameters
        final int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        
        // The script name is put in front of element ids (tabs, mail-provider block, hidden
        // AutoLoad input) so they stay unique on the page and the tab links find their panes.
        String prefix=ApplicationHelper.getScriptName(request);

              
        // Ur holds the user's `users_cust` row. The save branch uses it to reload settings and the
        // form branch reads stored values from it; each branch closes it.
        QueryResult Ur;
        // Modes 1, 2 and 3 fall through to a plain break and leave Str empty. Modes 4 and 5 save.
        // Any other value builds the form.
        switch(rpMode){
             case 2:
             case 3:
             case 1:
                  break;
              case 4:
              case 5:
                  try{
                  // Called before any field is read. Its counterpart finishSettingsUpdate runs
                  // only at the end of the try, so an exception on the way skips it.
                  ApplicationHelper.prepareSettingsUpdate(request,D,U);
                  
                   // Read as an int from the select built in the form. It is written only under
                   // the inventory/warehouse and permission condition used when the UPDATE is
                   // built.
                   final int warehouseid    =   ApplicationHelper.getIntValue(request, "WareHouseID");
                  
                  // The five layout selects submit -1, 0, 1, 2 or 3. Each is written
                  // unconditionally below, quoted as text.
                  final String UserPrintLayout=ApplicationHelper.getStringParameter(request, "UserPrintLayout");
                  final String UserPrintLayout2=ApplicationHelper.getStringParameter(request, "UserPrintLayout2");  
                  final String UserPrintLayout3=ApplicationHelper.getStringParameter(request, "UserPrintLayout3");  
                  final String UserPrintLayout4=ApplicationHelper.getStringParameter(request, "UserPrintLayout4");  
                  final String UserPrintLayout5=ApplicationHelper.getStringParameter(request, "UserPrintLayout5");  
                  
                  // Comes from a checkbox field built with the values "1" and "0".
                  final String AutoPrintAfterTransactions=ApplicationHelper.getStringParameter(request,"AutoPrintAfterTransactions");
                  final String UITheme = ApplicationHelper.getStringParameter(request,"UITheme"); 
                  // Comes from the hidden AutoLoad input in the auto-load tab, not from a visible
                  // control.
                  final String AutoLoad  = ApplicationHelper.getStringParameter(request,"AutoLoad"); 
                  //currency
                  String PCurrency  = U.currency + "";
                  // Only a user allowed to choose gets the submitted PCurrency, which matches the
                  // form showing the currency select only under the same check.
                  if(U.canChooseCurrency()){
                    PCurrency  = ApplicationHelper.getStringParameter(request,"PCurrency"); 
                  }                  
                  
                  // Holds a finished SQL literal, quotes included, not raw text. If the boxes with
                  // ids 4 and 7 are checked, the values are joined to "4,7", escaped and wrapped
                  // as '4,7'. With nothing checked the literal stays ''.
                  String DashBoardGadgets  = "''";
                  if(ApplicationHelper.hasItems(ApplicationHelper.getParamValues(request, "DashBoardGadgets[]"))){
                    DashBoardGadgets = "'"+ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "DashBoardGadgets[]")))+"'";
                  }
                  // Built the same way from the daily-report checkboxes; the form later checks the
                  // boxes again by looking up each id in this comma-joined list.
                  String DailyReportItems  = "''";
                  if(ApplicationHelper.hasItems(ApplicationHelper.getParamValues(request, "DailyReportItems[]"))){
                    DailyReportItems = "'"+ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "DailyReportItems[]")))+"'";
                  }
                  
                  // An unchecked checkbox sends nothing, so an empty value is turned into "0" and
                  // the column is then set to off, not left blank.
                  String NotificationAllowed  = ApplicationHelper.getStringParameter(request,"NotificationAllowed");
                  if(ApplicationHelper.isEmptyValue(NotificationAllowed)){NotificationAllowed="0";}
                  // The tone select offers values 0 to 8.
                  final String NotificationTone  = ApplicationHelper.getStringParameter(request,"NotificationTone"); 
                  // Quoted literal of the checked "Notify" event ids. The same parameter array
                  // drives the inserts into `notifiableevents_subscription` below.
                  String NotificationItems  = "''";
                  if(ApplicationHelper.hasItems(ApplicationHelper.getParamValues(request, "NotificationItems[]"))){
                    NotificationItems = "'"+ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "NotificationItems[]")))+"'";
                  }
                  // Quoted literal of the checked SMS event ids, also used for the
                  // `notifiableevents_sms` inserts.
                  String NotificationSMSs = "''";
                  if(ApplicationHelper.hasItems(ApplicationHelper.getParamValues(request, "NotificationSMSs[]"))){
                    NotificationSMSs = "'"+ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "NotificationSMSs[]")))+"'";
                  }
                  // Quoted literal of the checked email event ids, also used for the
                  // `notifiableevents_email` inserts.
                  String NotificationEMAILs = "''";
                  if(ApplicationHelper.hasItems(ApplicationHelper.getParamValues(request, "NotificationEMAILs[]"))){
                    NotificationEMAILs = "'"+ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "NotificationEMAILs[]")))+"'";
                  }
                    
                  ApplicationHelper.getStringParameter(request,"MaxLoadRecords");
                  
                  // The mail user name and password are written only when non-empty. The form
                  // always shows the password box blank, so leaving it blank keeps the stored
                  // password.
                  String UMailUserName = ApplicationHelper.getStringParameter(request,"UMailUserName");
                  String UMailPassword = ApplicationHelper.getStringParameter(request,"UMailPassword");
                  
                  // Signature carries the value of the hidden SVGData input, which the signature
                  // pad's Apply button fills.
                  String ShowSignature = ApplicationHelper.getStringParameter(request,"ShowSignature");
                  String Signature = ApplicationHelper.getStringParameter(request,"Signature");
                  
                  
                  // Without permission 524 the value stays "0", so the column is switched off
                  // whatever was submitted. The form shows this checkbox only under the same
                  // permission.
                  String PartlyWorkOffline="0";
                  if(U.hasPermission(524)){
                    PartlyWorkOffline = ApplicationHelper.getStringParameter(request,"PartlyWorkOffline");
                  }

                  // The same pattern with permission 523: without it, roaming is always saved as
                  // "0".
                  String LocationRoamingAllowed="0";
                  if(U.hasPermission(523)){
                    LocationRoamingAllowed = ApplicationHelper.getStringParameter(request,"LocationRoamingAllowed");
                  }
                  
                  // The same pattern with permission 529 for CanChat.
                  String CanChat="0";
                  if(U.hasPermission(529)){
                    CanChat = ApplicationHelper.getStringParameter(request,"CanChat");
                  }
                  
                  
                  // TMP holds the head of the UPDATE. T collects " `col`= value," fragments, each
                  // ending in a comma that is trimmed once after the last one.
                  TMP=("update `users_cust`  set");
                  T = "";
                  // This and the next five columns are added only when their value is non-empty,
                  // so a blank field leaves the stored value as it was.
                  if(ApplicationHelper.hasValue(UITheme) ){ T  =  T +  " `UITheme`= '"+sqlText(UITheme)+"',";}
                  //Pcurrency
                  if(ApplicationHelper.hasValue(PCurrency) ){  T  =  T +  " `PCurrency`= '"+sqlText(PCurrency)+"',";}
                  //UMailUserName
                  if(ApplicationHelper.hasValue(UMailUserName) ){  T  =  T +  " `UMailUserName`= '"+sqlText(UMailUserName)+"',";}
                  //UMailPassword
                  if(ApplicationHelper.hasValue(UMailPassword) ){  T  =  T +  " `UMailPassword`= '"+sqlText(UMailPassword)+"',";}
                  //ShowSignature
                  if(ApplicationHelper.hasValue(ShowSignature) ){  T  =  T +  " `ShowSignature`= '"+sqlText(ShowSignature)+"',";}
                  //Signature
                  if(ApplicationHelper.hasValue(Signature) ){  T  =  T +  " `Signature`= '"+sqlText(Signature)+"',";}
                  
                  
                  
                  // From here on, each column is written on every save, empty or not, except
                  // WareHouseID.
                  T  =  T+   " `AutoLoad`= '"+sqlText(AutoLoad)+"',";
                  // These four list values are already quoted and escaped literals, so they are
                  // inserted without sqlText or extra quotes.
                  T  =  T+   " `DashBoardGadgets`= "+DashBoardGadgets+",";
                  T  =  T+   " `DailyReportItems`= "+DailyReportItems+",";
                  T  =  T+   " `NotificationItems`= "+NotificationItems+",";
                  T  =  T+   " `NotificationAllowed`= '"+sqlText(NotificationAllowed)+"',";
                  T  =  T+   " `NotificationSMSs`= "+NotificationSMSs+",";
                  T  =  T+   " `NotificationEMAILs`= "+NotificationEMAILs+",";
                  T  =  T+   " `NotificationTone`= '"+sqlText(NotificationTone)+"',";
                  // Same condition as the warehouse select in the form (inventory or warehouse
                  // mode 1, plus permissions 12 and 53), so the column is saved only when the
                  // select was shown.
                  if((U.getInventoryMode()==1 || U.getWarehouseMode()==1 ) && U.hasPermission(12) && U.hasPermission(53)){ T  =  T+   " `WareHouseID`= '"+warehouseid+"',";}
                  T  =  T+   " `UserPrintLayout`= '"+sqlText(UserPrintLayout)+"',";
                  T  =  T+   " `UserPrintLayout2`= '"+sqlText(UserPrintLayout2)+"',";
                  T  =  T+   " `UserPrintLayout3`= '"+sqlText(UserPrintLayout3)+"',";
                  T  =  T+   " `UserPrintLayout4`= '"+sqlText(UserPrintLayout4)+"',";
                  T  =  T+   " `UserPrintLayout5`= '"+sqlText(UserPrintLayout5)+"',";                  
                  T  =  T+   " `AutoPrintAfterTransactions`= '"+sqlText(AutoPrintAfterTransactions)+"',";
                  
                  T  =  T+   " `PartlyWorkOffline`= '"+sqlText(PartlyWorkOffline)+"',";
                  
                  T  =  T+   " `LocationRoamingAllowed`= '"+sqlText(LocationRoamingAllowed)+"',";
                  
                  T  =  T+   " `CanChat`= '"+sqlText(CanChat)+"',";
                  
                  // Removes the last comma, e.g. "... `CanChat`= '0'," becomes "... `CanChat`=
                  // '0'". T is never empty at this point because several columns are always added.
                  if(ApplicationHelper.hasValue(T)){ T= ApplicationHelper.trimTrailingChar(T, ',');}
                  // Applies the SET clause only to the row whose ID is the session user's id.
                  if(ApplicationHelper.hasValue(T)){ D.executeUpdate(TMP+T+"  where `ID`='"+U.getUserId()+"'");}
                  
                  //first delete old value on none 
                  D.executeUpdate("delete from `notifiableevents_subscription` where `UserID`="+U.getUserId());
                  //get the array of values
                  final String [] NotificationItemsArray = ApplicationHelper.getParamValues(request, "NotificationItems[]");
                  // The delete just above runs on every save, so with no "Notify" boxes checked
                  // the user ends up with no subscription rows.
                  if(NotificationItemsArray!=null && NotificationItemsArray.length>0){
                    final int arrlen=NotificationItemsArray.length;
                    Val = "";
                    // Builds one multi-row VALUES list. For user 12 with items 3 and 8 it yields
                    // "(12,'3'),(12,'8'),", and the trailing comma is trimmed after the INSERT
                    // head is put in front.
                    for(int Ii=0;Ii<arrlen;Ii++){
                      T =NotificationItemsArray[Ii];
                      Val =Val+"("+U.getUserId()+",'"+sqlText(T)+"'),";
                    } 
                    Val  = "insert into `notifiableevents_subscription`(`UserID`,`EventID`) VALUES "+Val;
                    // Replace trailing comma
                    Val = ApplicationHelper.trimTrailingChar(Val, ',');
                    // One statement inserts all the rows.
                    D.executeUpdate(Val);
                  } 
                  
                  //first delete old value on none 
                  D.executeUpdate("delete from `notifiableevents_sms` where `UserID`="+U.getUserId());
                  //get the array of values
                  final String [] sms_NotificationItemsArray = ApplicationHelper.getParamValues(request, "NotificationSMSs[]");
                  // Same delete-then-insert as the subscription table, here for the SMS choices.
                  // The delete above runs even when no SMS boxes are checked.
                  if(sms_NotificationItemsArray!=null && sms_NotificationItemsArray.length>0){
                    final int arrlen=sms_NotificationItemsArray.length;
                    Val = "";
                    // Each checked id adds a "(userId,'id')," group, trimmed into a single INSERT
                    // below.
                    for(int Ii=0;Ii<arrlen;Ii++){
                      T =sms_NotificationItemsArray[Ii];
                      Val =Val+"("+U.getUserId()+",'"+sqlText(T)+"'),";
                    } 
                    Val  = "insert into `notifiableevents_sms`(`UserID`,`EventID`) VALUES "+Val;
                    // Replace trailing comma
                    Val = ApplicationHelper.trimTrailingChar(Val, ',');
                    D.executeUpdate(Val);
                  }                   

                  //first delete old value on none 
                  D.executeUpdate("delete from `notifiableevents_email` where `UserID`="+U.getUserId());
                  //get the array of values
                  final String [] email_NotificationItemsArray = ApplicationHelper.getParamValues(request, "NotificationEMAILs[]");
                  // Same pattern for the email choices in `notifiableevents_email`.
                  if(email_NotificationItemsArray!=null && email_NotificationItemsArray.length>0){
                    final int arrlen=email_NotificationItemsArray.length;
                    Val = "";
                    // Each checked id adds a "(userId,'id')," group, trimmed into a single INSERT
                    // below.
                    for(int Ii=0;Ii<arrlen;Ii++){
                      T =email_NotificationItemsArray[Ii];
                      Val =Val+"("+U.getUserId()+",'"+sqlText(T)+"'),";
                    } 
                    Val  = "insert into `notifiableevents_email`(`UserID`,`EventID`) VALUES "+Val;
                    // Replace trailing comma
                    Val = ApplicationHelper.trimTrailingChar(Val, ',');
                    D.executeUpdate(Val);
                  }                   
                  
                  
                  
                     // Re-reads the saved row so the session picks up every stored column,
                     // including the ones this save skipped because they were blank.
                     Ur =     D.executeQuery("SELECT * FROM `users_cust` where `ID`='"+U.getUserId()+"'");
                     // Moves to the single row for this id before loadSettings reads it.
                     Ur.first(); 
                     U.loadSettings(Ur);
                     Ur.close();
                     
                      // Runs after the session has been reloaded, and only when every step above
                      // succeeded; the success message follows it.
                      ApplicationHelper.finishSettingsUpdate(request,D,U);
                  U.addMessage("User Settings Saved  ");
                  }catch(SQLException ex){
                      // Database failures go to checkLicense along with the connection, the
                      // session and this servlet's info name. In both catch blocks the "saved"
                      // message is never added.
                      ApplicationHelper.checkLicense(D.getConnection(), ex, U, this.getServletInfo());
                        
                  }catch(Exception ex){
                      // Any other failure is reported to the user as a session error carrying the
                      // exception message.
                      U.addError(ex.getMessage());
                  }
                  // Runs after the try whether or not the save succeeded, so the success message
                  // or the error recorded on U ends up in the output.
                  ApplicationHelper.appendReply(Str,U,null);
                  // The save branch outputs only the reply and does not rebuild the form.
                  break;
             default:
                      
                  // Form branch: reads the caller's settings row, which supplies the checked and
                  // selected states for the controls below.
                  Ur =     D.executeQuery("SELECT * FROM `users_cust`  " + "  where `ID`='"+U.getUserId()+"' limit 1");
                  // Moves onto the row before any column is read.
                  Ur.next();
               
                  // Passes the pair rpMode/5 along with the tab header, the mode that the save
                  // branch handles.
                  ApplicationHelper.appendTabHeader( Str, U, prefix,new String[]{"rpMode","5"}); 
                     
                  // Six tab links point at tab1, tab2, tab4, tab5, tab6 and tab7; there is no
                  // tab3. Each href must match a pane id opened later with the same prefix.
                  ApplicationHelper.appendHtml( Str,""+  
                       "<div id=\""+prefix+"tabul\"  class=\"nav-tabs-custom customspanlabels\">"+    
                          "<ul class=\"nav nav-tabs\" >"+
                            "<li class=\"active\"><a href=\"#"+prefix+"tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate(U,"General")+"</span></a></li> "+
                            "<li><a href=\"#"+prefix+"tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate(U,"AutoLoaded Modules")+"</span></a></li>"+
                            "<li><a href=\"#"+prefix+"tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate(U,"DashBoard Gadgets")+"</span></a></li>"+
                            "<li><a href=\"#"+prefix+"tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate(U,"Daily report(email) Gadgets")+"</span></a></li>"+                
                            "<li><a href=\"#"+prefix+"tab6\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate(U,"Notifications")+"</span></a></li>"+
                            "<li><a href=\"#"+prefix+"tab7\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate(U,"Others")+"</span></a></li>"+
                          "</ul> "+

                          "<div class=\"tab-content\">"+  
                            ""+ 
                          "");
                  
                  //general user settings tab
                  ApplicationHelper.appendHtml( Str,"     <div id=\""+prefix+"tab1\" class=\"tab-pane active\">");
                  // Password and second-factor changes are handled on their own pages; this tab
                  // only links to them.
                  ApplicationHelper.appendHtml( Str,"<p><br/> <a href='User_Cpass.jsp' >Change My Password</a><br/> "
                          + "<a href='User_2faConfig.jsp'>Change Second Factor Authentication</a><p>");
                  
                  
                  // roamingallowed
                  if(U.hasPermission(523)){
                    // Checkbox with values "1"/"0", checked when the stored column equals 1, shown
                    // under permission 523 like the save gate.
                    ApplicationHelper.appendCheckboxField(Str, U,  "LocationRoamingAllowed",  "1", "0", Ur.getInt("LocationRoamingAllowed")==1, "Allow roaming/switching between "+  U.getLocationLabel() , null);
                  }
                  
                  
                  // partly work offline
                  if(U.hasPermission(524)){
                    // Shown only with permission 524, which matches the save branch forcing "0"
                    // without it.
                    ApplicationHelper.appendCheckboxField(Str, U,  "PartlyWorkOffline",  "1", "0", Ur.getInt("PartlyWorkOffline")==1, "Partly work offline with no/poor network connection and sync later<br/> <a href='https://ledgerly.example/help/article/193-WORKING-OFFLINE-AND-SYNCHRONIZING-LATER-WHEN-NETWORK-IS-AVAILABLE' target='_blank'>Learn about Partly Working Offline</a>" , null);
                  }
                  // Shown only with permission 529, matching the CanChat gate in the save branch.
                  if(U.hasPermission(529)){
                    ApplicationHelper.appendCheckboxField(Str, U,  "CanChat",  "1", "0", 
                                                          Ur.getInt("CanChat")==1, "Chat Using the Simple-Chat system" , null );
                  }
                  
                  
                  // Preselects the session currency rather than a column from Ur.
                  if(U.canChooseCurrency()){
                    ApplicationHelper.appendCurrencySelectField(Str,U, "PCurrency", U.currency + "", false, "Default currency for transactions", null,"" );                  
                  }
               
                  
                
                  // Outer and inner checks together are the same condition used to write
                  // WareHouseID on save.
                  if((U.getInventoryMode()==1 || U.getWarehouseMode()==1 ) && U.hasPermission(12)  ){
                      if(U.hasPermission(53)){
                    //get warehouses
                    ApplicationHelper.appendLabel(Str, U, "Preferred Default "+U.getWarehouseLabel()+" For Writting "+U.getInvoiceLabel());
                      // Option value 0 lists as "Any" next to the real warehouse ids.
                      ApplicationHelper.appendHtml(Str, "<select class=\"form-control\" name=\"WareHouseID\" >" +
                       "<option value='0'>"+ApplicationHelper.translate(U,"Any")+"</option>");
                    TMP="";
                      
                    // Only enabled warehouses in the user's current location are listed.
                    T="SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='"+U.getLocationId()+"' ";
                    // When the UsersAttachedToWareHouse setting is 1, a warehouse is kept only if
                    // UserIDS is null or holds this user id as a whole entry. Wrapping the list in
                    // commas makes "5,12" into ",5,12,", which matches "%,12,%" for user 12 but
                    // not for user 1.
                    if(U.getIntSetting("UsersAttachedToWareHouse")==1){T= T+ " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%,"+U.getUserId()+",%' )";}
                    QueryResult whRs = D.executeQuery(T);
                    while (whRs.next()) {
                      TMP = "";
                      // The preselected option comes from the session's WareHouseID setting, which
                      // the save branch refreshes through loadSettings.
                      if (U.getIntSetting("WareHouseID")==whRs.getInt("ID")) { TMP = "selected";}
                      ApplicationHelper.appendHtml(Str, "<option value='" + whRs.getString("ID") + "' " + TMP + ">" + whRs.getString("Name") + "</option>");
                    } 
                      whRs.close();
                    ApplicationHelper.appendHtml(Str,"</select>");
                    ApplicationHelper.appendGroupEnd(Str,U); 
                      }
                    }
                    
                  
                  //print layout
                  TMP=(
                              "<select class=\"form-control\" name=\"UserPrintLayout\" >"+
                              "<option value=\"-1\" "+(Ur.getInt("UserPrintLayout")==-1?"selected":"")+" >"+ ApplicationHelper.translate(U,"Default") + "</option>"+
                              "<option value=\"0\" "+(Ur.getInt("UserPrintLayout")==0?" selected":"")  +" >Common Layout (A4 , Legal etc)</option>"+
                              "<option value=\"1\" "+(Ur.getInt("UserPrintLayout")==1?"selected":"") +" >"+ ApplicationHelper.translate(U,"POS Layout") + "</option>"+
                              "<option value=\"3\" "+(Ur.getInt("UserPrintLayout")==3?"selected":"") +" >"+ ApplicationHelper.translate(U,"POS-2 Layout") + "</option>"+
                              "<option value=\"2\" "+(Ur.getInt("UserPrintLayout")==2?" selected":"") +" >"+ ApplicationHelper.translate(U,"Custom Print Layout") + "</option>"+
                              "</select>"  +
                          "")   ;  
                   // Invoice layout select (UserPrintLayout). Options run -1 Default, 0 common, 1
                   // POS, 3 POS-2, 2 custom, and the stored int picks the selected one.
                   ApplicationHelper.appendFieldRow(Str, U,
                           ApplicationHelper.translate(U,"Preferred")+" "+U.getInvoiceLabel()+" "+
                           ApplicationHelper.translate(U,"Print-out Layout" ),  
                           TMP      );    
                   
                 //print layout
                  TMP=(
                              "<select class=\"form-control\" name=\"UserPrintLayout3\" >"+
                              "<option value=\"-1\" "+(Ur.getInt("UserPrintLayout3")==-1?"selected":"")+" >"+ ApplicationHelper.translate(U,"Default") + "</option>"+
                              "<option value=\"0\" "+(Ur.getInt("UserPrintLayout3")==0?" selected":"")  +" >Common Layout (A4 , Legal etc)</option>"+
                              "<option value=\"1\" "+(Ur.getInt("UserPrintLayout3")==1?"selected":"") +" >"+ ApplicationHelper.translate(U,"POS Layout") + "</option>"+
                              "<option value=\"3\" "+(Ur.getInt("UserPrintLayout3")==3?"selected":"") +" >"+ ApplicationHelper.translate(U,"POS-2 Layout") + "</option>"+
                              "<option value=\"2\" "+(Ur.getInt("UserPrintLayout3")==2?" selected":"") +" >"+ ApplicationHelper.translate(U,"Custom Print Layout") + "</option>"+
                              "</select>"  +
                          "")   ;  
                   // Orders use UserPrintLayout3, not UserPrintLayout2; the numbered field names
                   // do not follow the order the rows appear in.
                   ApplicationHelper.appendFieldRow(Str, U,
                           ApplicationHelper.translate(U,"Preferred")+" "+U.getOrderLabel()+" "+
                           ApplicationHelper.translate(U,"Print-out Layout" ),  
                           TMP      );                       
                  
                  //print layout
                  TMP=(
                              "<select class=\"form-control\" name=\"UserPrintLayout2\" >"+
                              "<option value=\"-1\" "+(Ur.getInt("UserPrintLayout2")==-1?" selected":"")  +" >"+ ApplicationHelper.translate(U,"Default") + "</option>"+
                              "<option value=\"0\" "+(Ur.getInt("UserPrintLayout2")==0?" selected":"")  +" >Common Layout (A4 , Legal etc)</option>"+
                              "<option value=\"1\" "+(Ur.getInt("UserPrintLayout2")==1?" selected":"") +" >"+ ApplicationHelper.translate(U,"POS Layout") + "</option>"+
                              "<option value=\"3\" "+(Ur.getInt("UserPrintLayout2")==3?" selected":"") +" >"+ ApplicationHelper.translate(U,"POS-2 Layout") + "</option>"+
                              "<option value=\"2\" "+(Ur.getInt("UserPrintLayout2")==2?" selected":"") +" >"+ ApplicationHelper.translate(U,"Custom Print Layout") + "</option>"+
                              "</select>"  +
                          "")   ;    
                   
                   // Receipts use UserPrintLayout2.
                   ApplicationHelper.appendFieldRow(Str, U,
                           ApplicationHelper.translate(U,"Preferred")+" "+ ApplicationHelper.translate(U,"Receipts")+" "+
                           ApplicationHelper.translate(U,"Print-out Layout" ),  
                           TMP      );        
                   
                 //print layout
                  TMP=(
                              "<select class=\"form-control\" name=\"UserPrintLayout4\" >"+
                              "<option value=\"-1\" "+(Ur.getInt("UserPrintLayout4")==-1?" selected":"")  +" >"+ ApplicationHelper.translate(U,"Default") + "</option>"+
                              "<option value=\"0\" "+(Ur.getInt("UserPrintLayout4")==0?" selected":"")  +" >Common Layout (A4 , Legal etc)</option>"+
                              "<option value=\"1\" "+(Ur.getInt("UserPrintLayout4")==1?" selected":"") +" >"+ ApplicationHelper.translate(U,"POS Layout") + "</option>"+
                              "<option value=\"3\" "+(Ur.getInt("UserPrintLayout4")==3?" selected":"") +" >"+ ApplicationHelper.translate(U,"POS-2 Layout") + "</option>"+
                              "<option value=\"2\" "+(Ur.getInt("UserPrintLayout4")==2?" selected":"") +" >"+ ApplicationHelper.translate(U,"Custom Print Layout") + "</option>"+
                              "</select>"  +
                          "")   ;    
                   
                  // Fund transfers use UserPrintLayout4.
                  ApplicationHelper.appendFieldRow(Str, U,
                          ApplicationHelper.translate(U,"Preferred")+" "+ "Fund "+U.getTransferLabel()+"s"+" "+
                          ApplicationHelper.translate(U,"Print-out Layout" ),  
                          TMP      );        
                   
                   
                   
                 //print layout
                  TMP=(
                              "<select class=\"form-control\" name=\"UserPrintLayout5\" >"+
                              "<option value=\"-1\" "+(Ur.getInt("UserPrintLayout5")==-1?" selected":"")  +" >"+ ApplicationHelper.translate(U,"Default") + "</option>"+
                              "<option value=\"0\" "+(Ur.getInt("UserPrintLayout5")==0?" selected":"")  +" >Common Layout (A4 , Legal etc)</option>"+
                              "<option value=\"1\" "+(Ur.getInt("UserPrintLayout5")==1?" selected":"") +" >"+ ApplicationHelper.translate(U,"POS Layout") + "</option>"+
                              "<option value=\"3\" "+(Ur.getInt("UserPrintLayout5")==3?" selected":"") +" >"+ ApplicationHelper.translate(U,"POS-2 Layout") + "</option>"+
                              "<option value=\"2\" "+(Ur.getInt("UserPrintLayout5")==2?" selected":"") +" >"+ ApplicationHelper.translate(U,"Custom Print Layout") + "</option>"+
                              "</select>"  +
                          "")   ;    
                   
                  // Payment vouchers use UserPrintLayout5.
                  ApplicationHelper.appendFieldRow(Str, U,
                          ApplicationHelper.translate(U,"Preferred")+" "+ "Payment-Voucher "+
                          ApplicationHelper.translate(U,"Print-out Layout" ),  
                          TMP      );                           
                  
                   // Checkbox with values "1"/"0", checked when the stored flag is 1.
                   ApplicationHelper.appendCheckboxField(Str, U,  "AutoPrintAfterTransactions",  "1", "0", Ur.getInt("AutoPrintAfterTransactions")==1,   "Send for print immediately after transactions", null );                         

                   // Changing the select swaps the body's skin- class at once as a preview. The
                   // value is stored only when the form is submitted.
                   ApplicationHelper.appendFieldRow(Str, U, 
                           ApplicationHelper.translate(U,"Color-Theme"),
                        "<select class=\"form-control\" name=\"UITheme\" onchange=\"$('body').removeClassPrefix('skin-').addClass(this.value)\" >"+
                                 "<option value=\"skin-blue\" "+(Ur.getString("UITheme").equals( "skin-blue")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Blue") + "</option>" +
                                 "<option value=\"skin-blue-light\" "+(Ur.getString("UITheme").equals( "skin-blue-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Blue Light") + "</option>" +
                                 "<option value=\"skin-black\" "+(Ur.getString("UITheme").equals( "skin-black")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Black") + "</option>" +
                                 "<option value=\"skin-black-light\" "+(Ur.getString("UITheme").equals( "skin-black-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Black Light") + "</option>" +
                                 "<option value=\"skin-green\" "+(Ur.getString("UITheme").equals( "skin-green")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Green") + "</option>" +
                                 "<option value=\"skin-green-light\" "+(Ur.getString("UITheme").equals( "skin-green-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Green Light") + "</option>" +
                                 "<option value=\"skin-red\" "+(Ur.getString("UITheme").equals( "skin-red")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Red") + "</option>" +
                                 "<option value=\"skin-red-light\" "+(Ur.getString("UITheme").equals( "skin-red-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Red Light") + "</option>" +
                                 "<option value=\"skin-yellow\" "+(Ur.getString("UITheme").equals( "skin-yellow")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Yellow") + "</option>" +
                                 "<option value=\"skin-yellow-light\" "+(Ur.getString("UITheme").equals( "skin-yellow-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Yellow Light") + "</option>" +
                                 "<option value=\"skin-purple\" "+(Ur.getString("UITheme").equals( "skin-purple")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Purple") + "</option>" +
                                 "<option value=\"skin-purple-light\" "+(Ur.getString("UITheme").equals( "skin-purple-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Purple Light") + "</option>" +
                                 "<option value=\"skin-pink\" "+(Ur.getString("UITheme").equals( "skin-pink")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Pink") + "</option>" +
                                 "<option value=\"skin-pink-light\" "+(Ur.getString("UITheme").equals( "skin-pink-light")?" selected":"")+" >"+ ApplicationHelper.translate(U,"Pink Light") + "</option>" +
                          "</select>");                     
                   
                // The mail block below is driven by settings read through U, not by the user's own
                // row.
                String MailHost="";

                // When this setting is 0, the whole mail block is hidden with CSS but stays in the
                // form.
                int MailByUsersAcctEnabled =  U.getIntSetting("MailByUsersAcctEnabled");
                int MailProvider =  U.getIntSetting("MailProvider");
                MailHost =  U.getSetting("MailHost");
                
                // Hiding is by style only, so the user name and password inputs are still
                // submitted; a blank password still leaves the stored one unchanged.
                ApplicationHelper.appendHtml( Str,"<div  style=\""+(MailByUsersAcctEnabled==0?"display:none":"")+"\"> ");
                
                // The provider select is disabled and only shows the current provider; option 5 is
                // listed only when hostedMailAvailable is true.
                ApplicationHelper.appendFieldRow(Str,U, 
                        ApplicationHelper.translate(U,"Mail Service Provider"),
                        "     <select  readonly disabled > "+
                        "<option value=\"0\" "+(MailProvider==0?" selected":"")+" >"+ApplicationHelper.translate(U,"Others")+"</option> "+
                        (ApplicationHelper.hostedMailAvailable?  
                        "     <option value=\"5\" "+(MailProvider==5?" selected":"")+" >"+ApplicationHelper.translate(U,"Ledgerly Mail Service ")+"</option> "
                        :"")+            
                        "    </select> ");        
                 
                // The host block is hidden for any provider above 0, e.g. provider 5, and shown
                // for provider 0.
                ApplicationHelper.appendHtml( Str,"<div id=\""+prefix+"othermailproviders\" style=\""  );
                        if( MailProvider >0){  ApplicationHelper.appendHtml( Str,"display:none");} 
                ApplicationHelper.appendHtml( Str,"\"> ");
                

                // Shows the MailHost value taken from the session settings.
                ApplicationHelper.appendTextField(Str, U, 
                        "MailHost", MailHost  , "Mail Host",prefix + "_MailHost");                                         

                    ApplicationHelper.appendHtml( Str,  
                    "     </div> \n"+  
                    "<div class='right notice'>"+ApplicationHelper.translate(U,"Note: the email address to be provided here should be from the Provider/Host already specified above")+"</div>");                                 

                // The stored address is prefilled so the user can see it and edit it.
                ApplicationHelper.appendTextRow(Str, U, "UMailUserName",  Ur.getString("UMailUserName"), ApplicationHelper.translate(U,"Your E-Mail Address") );                                         
                // Always rendered empty; see the save branch, where an empty password is not
                // written.
                ApplicationHelper.appendTextRow(Str, U, "UMailPassword",  "", ApplicationHelper.translate(U,"Your E-Mail Password")   );                                        
                ApplicationHelper.appendHtml( Str,"</div> \n");    
                  // Closes the general tab and opens the auto-load tab.
                  ApplicationHelper.appendHtml( Str,  "</div>       <div id=\""+prefix+"tab2\" class=\"tab-pane\">\t");
                
                  
                  // The limit of 4 is only shown here as a hint.
                  ApplicationHelper.appendHtml( Str,"<div class=\"center callout callout-info \">"+ApplicationHelper.translate(U,"Only pick a maximum of 4 modules to load")+"</div>");
               //all auto load
                  ApplicationHelper.appendHtml( Str,    "<div class=\"scrolldiv2\" id=\""+prefix+"garntedpri\">"+
                  "<input name=\"AutoLoad\" id=\""+ prefix+"Access\" type=\"hidden\" value=\""+U.getAutoLoad()+"\" />");
                  
                  // Builds the module picker that goes with the hidden AutoLoad input, using the
                  // same prefix and connection.
                  AutoloadPopup.buildAutoloadPopup(Str, U,prefix,D);   
                  
                  ApplicationHelper.appendHtml( Str, "</div>       </div>       <div id=\""+prefix+"tab4\" class=\"tab-pane\">\t");
                              // Lists the dashboard gadgets from the user's database schema in id
                              // order.
                              T="SELECT * FROM `"+U.database+"`.`dashboards`   order by `ID` ASC  ";           
                              StringBuilder  diff_dest       = new StringBuilder();
                              QueryResult dashRs    =   D.executeQuery(T);
                              while(dashRs.next()) { 
                                 // A gadget is listed only when containsId finds its MID in the
                                 // user's module ids, passed through toDelimited.
                                 if(ApplicationHelper.containsId(dashRs.getString("MID"),ApplicationHelper.toDelimited(":", ",", U.getModuleIds()) )){
                                   // Box values are gadget ids. A box is checked when isIdSelected
                                   // finds the id in the stored comma-joined list that the save
                                   // branch writes.
                                   ApplicationHelper.appendCheckboxRow(Str, U,  "DashBoardGadgets[]",   dashRs.getString("ID"),    
                                    ApplicationHelper.isIdSelected(Ur.getString("DashBoardGadgets"), dashRs.getString("ID"))                                  
                                   ,ApplicationHelper.toDelimited("\\", "", dashRs.getString("Title")) , null );                        
                                  }
                              }
                              ApplicationHelper.appendBuffer( Str, diff_dest );
                              dashRs.close();
                
                // The daily-report tab follows the same filter and check pattern as the dashboard
                // tab.
                ApplicationHelper.appendHtml( Str, "</div>       <div id=\""+prefix+"tab5\" class=\"tab-pane\">\t");   
                String  s_Checked="checked", as_Checked="checked" ; 
                QueryResult gadgRs    =   D.executeQuery("SELECT * FROM `"+ U.database +"`.`dailyreport_gadg`   order by `ID` ASC  ");
                diff_dest       = new StringBuilder();
                while(gadgRs.next()) { 
                  if(ApplicationHelper.containsId(gadgRs.getString("MID"),ApplicationHelper.toDelimited(":", ",", U.getModuleIds()))){
                    T = "";
                    if(ApplicationHelper.isIdSelected(Ur.getString("DailyReportItems"), gadgRs.getString("ID"))){
                      T = "checked=\"checked\"";
                    }
                     // The title has each backslash-quote pair turned into a plain quote, e.g.
                     // "Owner\'s summary" shows as "Owner's summary".
                     ApplicationHelper.appendCheckboxRow(Str, U,  "DailyReportItems[]",   gadgRs.getString("ID"), 
                             ApplicationHelper.isIdSelected(Ur.getString("DailyReportItems"), gadgRs.getString("ID")),
    gadgRs.getString("Title").replaceAll("\\\\'", "\'") , null );                     
                      }
                } 
                ApplicationHelper.appendBuffer( Str, diff_dest );
                gadgRs.close();
              
                // Notifications tab: a tone select, an overall on/off box, then one table row per
                // event.
                ApplicationHelper.appendHtml( Str,"</div>       <div id=\""+prefix+"tab6\" class=\"tab-pane\">\t");
               //NotificationTone
                int  T_item =Ur.getInt("NotificationTone"); 
                // Changing the tone plays it through pU.playtone. The NotificationAllowed box
                // sends "1" when checked and nothing when unchecked, which the save branch turns
                // into "0".
                ApplicationHelper.appendHtml( Str,("<p class=\"left\">Notification Tone:     <select  name=\"NotificationTone\" onchange=\"pU.playtone(this.value)\"> "+
                "<option value=\"0\" "+(T_item==0?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 0")+"</option> "+
                "<option value=\"1\" "+(T_item==1?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 1")+"</option> "+
                "       <option value=\"2\" "+(T_item==2?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 2")+"</option> "+
                "       <option value=\"3\" "+(T_item==3?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 3")+"</option> "+
                "       <option value=\"4\" "+(T_item==4?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 4 ")+"</option> "+
                "<option value=\"5\" "+(T_item==5?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 5")+"</option> "+
                "<option value=\"6\" "+(T_item==6?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 6")+"</option> "+
                "<option value=\"7\" "+(T_item==7?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 7")+"</option> "+
                "<option value=\"8\" "+(T_item==8?"selected":"")+" >"+ApplicationHelper.translate(U,"Tone 8")+"</option> "+
                "    </select> "+ 
                "<span style='margin-left:100px;'>"+ApplicationHelper.translate(U,"Allow Notifications")+": <input name=\"NotificationAllowed\" cbig=\"1\" type=\"checkbox\"    value=\"1\" "+(Ur.getInt("NotificationAllowed")==1?"checked=\"checked\"":"")+" /> </span> "+
                "    </p> ")) ;
                // The table has four columns: the event name, then one checkbox column for each of
                // the three subscription lists.
                ApplicationHelper.appendHtml( Str,"<table class=\"table table-condensed table-striped\">"+
                "<tr>"+
                "<th>"+ApplicationHelper.translate(U,"Event")+"</th>"+
                "<th>"+ApplicationHelper.translate(U,"Notify")+"</th>"+
                "<th>"+ApplicationHelper.translate(U,"As SMS")+"</th>"+
                "<th>"+ApplicationHelper.translate(U,"As EMail")+"</th>"
                    )        ;

                // Events are sorted by Group and then ID, and kept only when their MID is among
                // the user's modules, the same filter as the gadget tabs.
                QueryResult evRs    =   D.executeQuery("SELECT * FROM `" + U.database + "`.`notifiableevents`   order by `Group` asc, `ID` ASC  ");
                diff_dest       = new StringBuilder();
                
                while(evRs.next()) { 
                  if(ApplicationHelper.containsId(evRs.getString("MID"),ApplicationHelper.toDelimited(":", ",", U.getModuleIds()) )){
                  TMP = "";
                  // Each of the three boxes for one event is checked only from its own stored list
                  // (NotificationItems, NotificationSMSs, NotificationEMAILs).
                  if(ApplicationHelper.isIdSelected(Ur.getString("NotificationItems"), evRs.getString("ID"))){
                    TMP = "checked=\"checked\"";
                  }
                  
                  String SMSCh = "";
                  if(ApplicationHelper.isIdSelected(Ur.getString("NotificationSMSs"), evRs.getString("ID"))){
                    SMSCh= "checked=\"checked\"";
                  }
                  String EMailCh = "";
                  if(ApplicationHelper.isIdSelected(Ur.getString("NotificationEMAILs"), evRs.getString("ID"))){
                    EMailCh= "checked=\"checked\"";
                  }
                  
                  // All three inputs carry the same event id. Their names end in [], so the save
                  // branch receives every checked id as an array.
                  ApplicationHelper.appendHtml( diff_dest,    "<tr>"+
                  "<td>"+(evRs.getString("Event").replaceAll("\\\\'", "\'") )+"</td>"+
                  "<td><input name=\"NotificationItems[]\" cbig=\"1\" type=\"checkbox\"  value=\""+evRs.getInt("ID")+"\" "+TMP+"/></td>"+
                  "<td><input name=\"NotificationSMSs[]\" cbig=\"1\" type=\"checkbox\"  value=\""+evRs.getInt("ID")+"\" "+SMSCh+"/></td>"+
                  "<td><input name=\"NotificationEMAILs[]\" cbig=\"1\" type=\"checkbox\"  value=\""+evRs.getInt("ID")+"\" "+EMailCh+"/></td>"+
                  "</tr>"   ) ;        
                  }
                } 
                // The event rows are built in diff_dest and added to Str after the loop, inside
                // the table and before it is closed.
                ApplicationHelper.appendBuffer( Str, diff_dest );
                evRs.close();
                
                
                ApplicationHelper.appendHtml( Str, "</table>");     
                // Closes the notifications tab and opens the last one, holding the signature
                // options.
                ApplicationHelper.appendHtml( Str,  "</div>       <div id=\""+prefix+"tab7\" class=\"tab-pane\">\t");
                  // Checkbox with values "1"/"0"; the save branch writes ShowSignature only when a
                  // value arrives.
                  ApplicationHelper.appendCheckboxField(Str, U,  "ShowSignature",  "1", "0", 
                    Ur.getInt("ShowSignature")==1, "Show my signature on transaction printouts" , null);
                
                
                // The hidden SVGData input (name Signature) holds the stored signature,
                // HTML-escaped. "Apply signature" copies the pad's getSignature() into it. The
                // script waits 200 ms and then loads the stored value, JS-escaped, into the pad,
                // so the pad shows the existing signature. An empty Signature on submit leaves the
                // stored one unchanged.
                ApplicationHelper.appendFieldRow(Str, U, ApplicationHelper.translate(U,"Signature") ,
                        "<div class=\"callout callout-info \">"+ApplicationHelper.translate(U,"Sign/Draw your signature on the pad below, click apply-signature when done")+"</div>"
                        + "<input type=\"hidden\" id=\"SVGData\" name=\"Signature\" value=\""+ApplicationHelper.escapeHtml(Ur.getString("Signature"))+"\" />"+
                        "<iframe style=\"width:250px;height:200px;border: 0;display:block; \" name=\"signatureframe\" src=\"res/js/signaturepad.svg\"></iframe>"+
                        "<button type=\"button\" "
                        + "onclick=\"$$('SVGData').value=window.frames['signatureframe'].getSignature();\">Apply signature</button>"+
                        "<button type=\"button\" onclick=\"window.frames['signatureframe'].clearSignature();\">Clear</button>"+
                        "<script>setTimeout( function () {window.frames['signatureframe'].setSignature('"+ApplicationHelper.escapeJs(Ur.getString("Signature"))+"');}, 200 );  </script>" 
                        );
                
                
                // Closes the last pane, the tab-content and the tab wrapper, then runs
                // span_userpref_apply on the wrapper.
                ApplicationHelper.appendHtml( Str, "</div></div></div>"+ 
                      "<script type=\"text/javascript\">span_userpref_apply($('div.customspanlabels'));</script>");
                ApplicationHelper.appendPageFooter(Str, U,prefix);
                // Ur stays open until here because every tab reads columns from it.
                Ur.close();
        } 
        
        // Runs for every rpMode, so modes 1–3 still render the titled page, just with an empty
        // body.
        ApplicationHelper.renderPage(request, response,D,U,ApplicationHelper.translate(U,"Edit Personal Settings"),Str   ,rpMode,false);
    }
    
    // Null-preserving wrapper around escapeSql, used for each single-quoted value in the UPDATE
    // and the event-id inserts.
    private static String sqlText(String value) {
        return value == null ? null : ApplicationHelper.escapeSql(value);
    }
    
    @Override
    public String getServletInfo() {
        // The same name as the servlet mapping; renderPage passes it to checkLicense when a save
        // fails with an SQLException.
        return "User_Settings_Edit";
    }
    
}// end of Servlet
