/*
 * Decides whether a user may proceed with sales, based on the user's cash balance for the previous
 * Monday-to-Sunday week. Only roles 8, 25 and 188 are checked, and user 1 is always exempt. The
 * balance is cash receipts minus approved expenses, banked cash and payment vouchers for that
 * user. A positive balance blocks the user and stores a message in the SpecialException setting.
 * The result is cached in the session through the DailyBalanceChekked and PreviousBalancesClosed
 * settings, so the queries run only while DailyBalanceChekked is 0.
 */
package unnamed;

import javax.servlet.http.HttpServletRequest;

public class WeeklyBalanceCheck {

    public static boolean checkPreviousBalancesClosed(HttpServletRequest request,StringBuilder output,DbConnection dbc,UserSession session) {

        // Any other role passes without a check.
        switch (session.getRoleId()){
            case 8: case 25:case 188:break;
            default:return true;
        }
        if(session.getUserId()==1) return true;
        // Once the flag is set, later calls skip the queries and return the cached result.
        if(session.getIntSetting("DailyBalanceChekked")==0){
            String sTmp="";
            String sDate="";
            // MySQL DAYOFWEEK numbers Sunday as 1 and Monday as 2, and Data2 is yesterday.
            QueryResult qr=dbc.query("SELECT DAYOFWEEK(UTC_DATE()) as `Data` , date_sub(UTC_DATE(),interval 1 day) as `Data2`");
            qr.next();
            int curWeek =qr.getInt("Data");
            String lastDate=qr.getString("Data2");
            // These steps land lastDate on the latest Sunday before today. On Monday, yesterday is
            // that Sunday. On Sunday, 7 days back gives the previous Sunday. On Tuesday (3), 2
            // days back is Sunday.
            if(curWeek!=2){
                qr=dbc.query("SELECT DATE_SUB(UTC_DATE(), INTERVAL "+(curWeek==1?7:curWeek-1)+" DAY) as `Data`");
                qr.next();
                lastDate=qr.getString("Data");
            }
            // The Monday six days before that Sunday starts the week.
            qr=dbc.query("SELECT DATE_SUB('"+lastDate+"', INTERVAL 6 DAY) as `Data`");
            qr.next();
            String firstDate=qr.getString("Data");

            // DateTime is a timestamp, so the upper bound includes the whole Sunday. The other two
            // filters compare plain dates.
            String sDatesTN=" and `DateTime` BETWEEN '" +firstDate + "' and '" + lastDate + " 23:59:59'";
            String sDatesTN1=" and `DateCashReceived` BETWEEN '" +firstDate + "' and '" + lastDate + "'";
            String sDatesTN2=" and `Date` BETWEEN '" +firstDate + "' and '" + lastDate + "'";

            // Each branch sums one source for this user in the week, and the outer query adds
            // them. Plain UNION drops identical rows, but two rows can only coincide when all four
            // values are zero, so the totals are unaffected.
            qr=dbc.query("\t\t\t select \t\t\t"+
                    "ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`\t\t\t"+
                    ",ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` \t\t\t"+
                    ",ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`\t\t\t\t"+
                    ",ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`\t "+
                    "from ( "+
                    "    SELECT \t\t\t"+
                    "ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`\t\t\t"+
                    ",0 AS `TotalExpenses` \t\t\t"+
                    ",0 AS `TotalBankedCash` \t\t\t"+
                    ",0 AS `TotalPVCash` \t\t\t"+
                    "FROM `receipts`\t\t\t"+
                    "where `PaymentMode`='0' "+sDatesTN+""+
                    " and `UserID`="+session.getUserId()+""+

                    "\t\t\tunion SELECT "+
                    "\t\t\t0 AS `TotalCashReceived`"+
                    "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalExpenses`"+
                    "\t\t\t,0 AS `TotalBankedCash` "+
                    "\t\t\t,0 AS `TotalPVCash` "+
                    "\t\t\tFROM `expensies`"+
                    "\t\t\twhere `Approved`=1 and `FundFrom`=0 "+sDatesTN+""+
                    " and `UserID`="+session.getUserId()+""+

                    "\t\t\tunion SELECT"+
                    "\t"+
                    "\t\t\t\t\t"+
                    "\t\t\t0 AS `TotalCashReceived`"+
                    "\t\t\t,0 AS `TotalExpenses`"+
                    "\t\t\t, ifnull(sum( `Amount` ),0) as `TotalBankedCash`"+
                    "\t\t\t,0 AS `TotalPVCash` "+
                    "\t\t\tFROM `bankedcash`"+
                    "\t\t\twhere `Approved`=1 and `FundSource`=0  "+sDatesTN1+""+
                    " and `UserID`="+session.getUserId()+""+

                    "\t\t\tunion SELECT "+
                    "\t\t\t0 AS `TotalCashReceived`"+
                    "\t\t\t,0 as `TotalExpenses`"+
                    "\t\t\t,0 AS `TotalBankedCash` "+
                    "\t\t\t,ifnull(sum( `Amount` ),0) AS `TotalPVCash` "+
                    "\t\t\tFROM `pvoucher`"+
                    "\t\t\twhere `Approved`=1 and `Mode`=0 "+sDatesTN2+""+
                    " and `UserID`="+session.getUserId()+""+
                    "\t\t\t) as `Data` \t  ");
            qr.next();
            // For example, 500 received minus 100 expenses, 300 banked and 50 in vouchers leaves
            // 50. That is positive, so the user is blocked with a difference of 50.
            double dTmp=qr.getDouble("TotalCashReceived")-qr.getDouble("TotalExpenses")-qr.getDouble("TotalBankedCash")-qr.getDouble("TotalPVCash");
            if(dTmp>0){
                session.setIntSetting("PreviousBalancesClosed",0);
                session.setSetting("SpecialException","You have not balanced/closed your account for last week. You are not allowed to proceed with sales. Balance Difference: "+dTmp);

            }
            else {
                session.setIntSetting("PreviousBalancesClosed",1);

            }
            // Marks the check as done for the session, whatever its result.
            session.setIntSetting("DailyBalanceChekked",1);

        }
        return session.getIntSetting("PreviousBalancesClosed")==1;
    }
}
