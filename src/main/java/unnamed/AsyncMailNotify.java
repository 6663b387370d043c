/*
 * Holds one address and text and, when run, passes them with the session to
 * CountryFieldBase.sendNotification, so the send can happen on another thread.
 */
package unnamed;

final class AsyncMailNotify implements Runnable  
    { 
        
        final UserSession  context;
        final String to;
        final String text;
        
        AsyncMailNotify(UserSession c, String to, String text) 
        {
            this.context   = c;
            this.to = to;
            this.text = text;
        }
        
        @Override
        public  void run()
        {
                CountryFieldBase.sendNotification(context, to, text);
        }
    }
