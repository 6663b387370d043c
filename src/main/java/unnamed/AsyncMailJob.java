/*
 * Sends one mail in the background. run() passes the stored recipients, subject and body to
 * CountryFieldBase.sendMail, then releases and closes the database connection it was given,
 * whether sending worked or not. That connection therefore belongs to the job once the job is
 * built.
 */
package unnamed;

final class AsyncMailJob implements Runnable  
    { 
        
        final UserSession  context;
        final String recipients;
        final String mailsubject;
        final String mailbody;
        final DbConnection     m_dbm;
        AsyncMailJob(UserSession c, String recipients_,String mailsubj, String mailbody_,final DbConnection     m_dbm_) 
        {
            this.context   = c;
            this.recipients       = recipients_;
            this.mailsubject= mailsubj;
            this.mailbody = mailbody_;
            this.m_dbm   = m_dbm_;
        }
        
        @Override
        public  void run()
        {
         try    {
                  if (context.mailDebug)
                  {
                      System.out.println("MAIL background job:"+recipients+" "+mailsubject+" "+mailbody);
                  }

                  CountryFieldBase.sendMail(this.m_dbm,this.context,0, recipients,mailsubject,mailbody,null,true);
           }
         catch (Exception ex) 
            {
                // Errors are printed and swallowed, so nothing reaches the thread that submitted
                // the job.
                ex.printStackTrace(System.out);
            }           
         finally
            {
                try
                {
                    m_dbm.release();
                    m_dbm.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace(System.out);
                }
            }
         
        }
    }
