/*
 * Sends e-mails on a background thread, one per ColumnDef entry, passing each entry's name and
 * value to ApplicationHelper.sendMail together with the shared mode, subject, attachments and the
 * session's mail settings.
 */
package unnamed;

import java.util.ArrayList;

class MailJobRunner implements Runnable {

final ArrayList items; final DbConnection db;
final UserSession session;final int mode;final String subject;final ArrayList attach;
final MailMergeServlet parent;

MailJobRunner(MailMergeServlet par, ArrayList paplitems,DbConnection pdb,
UserSession psession,int mmode,String msubject,ArrayList patt)
{parent=par;items=paplitems;db=pdb;session = psession;mode=mmode;subject=msubject;attach=patt;}
  @Override
  public void run() 
    {int itemsCount = items.size();
    for (int i = 0;i<itemsCount;i++)
      {
          // Each send has its own try, so one failure is printed to standard output and the loop
          // goes on with the next entry.
          try
           {ColumnDef det = (ColumnDef)items.get(i);
	 System.out.println("background job:" + det.name + det.value);


 ApplicationHelper.sendMail(db, session,mode,det.name,subject,det.value,
        attach,true,false,session.getMailSettings(),null);
          }
          catch(Exception e)
            {e.printStackTrace(System.out);}
      }//for
  }
}
