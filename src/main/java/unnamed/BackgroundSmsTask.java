/*
 * Sends a batch of texts: run reads the list size once and casts each entry to ColumnDef. It
 * prints each entry's number and message, then calls sendSmsMessage with the SMSSender setting
 * only when the session's SMS mode is 1. An exception on one entry is printed and the loop moves
 * on to the next.
 */
package unnamed;

import java.util.ArrayList;

class BackgroundSmsTask implements Runnable {
    
    final UserSession settings;
    final ArrayList jobs;
    final SmsMergeServlet owner;
    
    BackgroundSmsTask(SmsMergeServlet owner, UserSession settings, ArrayList jobs) {
        this.owner = owner;
        this.settings = settings;
        this.jobs = jobs;
    }

    @Override
    public void run() {
        final boolean actualMode = settings.getSmsMode() == 1;
        int count = jobs.size();
        for (int i = 0; i < count; i++) {
            try {
                ColumnDef message = (ColumnDef)jobs.get(i);
                System.out.println("background job:" + message.number + message.message);
                // In any mode, an entry with a null number or message is printed but never sent.
                if (actualMode && message.number != null && message.message != null) {
                    ApplicationHelper.sendSmsMessage(settings, 
                            message.number, settings.getSetting("SMSSender"), message.message);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
    
}
