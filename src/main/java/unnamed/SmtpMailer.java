/*
 * Builds and sends one message through JavaMail over SMTP or SMTPS. Callers set connection
 * settings, directly or through applyPreset, then addresses, subject and body parts, and then call
 * send(). send() connects the transport, builds a MimeMessage from those fields, sends it to every
 * recipient on it and closes the connection. The Session is made once and kept, so session
 * properties are fixed at first use, while connectTransport reuses a transport that is still open.
 * Failures go into lastError and come back as false; with debug on, send() rethrows messaging
 * errors instead.
 */
package unnamed;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpMailer 
{
    /**
     * Holds the message of the last caught failure. When debug is off, send() also appends the
     * server's last reply, even after a successful send.
     */
    public String lastError = "";
    /**
     * With debug on, debugStream must be set, since setCc, setTo, setBcc, addRecipient and send
     * write to it with no null check.
     */
    public boolean debug = false;
    public PrintStream debugStream;
    private Session session = null;
    /**
     * Replaced by connectTransport whenever it is null or no longer connected.
     */
    protected SMTPTransport transport;
    private javax.mail.internet.MimeMessage message = null;
    private String host = "";
    private int port = 0;
    private String username = "";
    private String password = "";
    private boolean useAuth = false;
    private boolean useSsl = false;
    private boolean useStartTls = false;
    private String subject;
    private String fromAddress;
    private String replyToAddress;
    private String ccAddress = "";
    private String toAddress = "";
    private String bccAddress = "";
    private String text;
    private String htmlContent;
    private java.util.List<String> attachments;
    private java.util.Properties headers;

    public SmtpMailer() 
    {
        message = null;
    }

    /**
     * Lists the settings and addresses one per line with CRLF endings; the password is not
     * included.
     */
    public String describe()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("\r\nBASIC INFO\r\n");
        sb.append("HOST:").append(this.host).append("\r\n").
                append("PORT:").append(this.port).append("\r\n").
                append("useauth:").append(this.useAuth).append("\r\n").
                append("usessl:").append(this.useSsl).append("\r\n").
                append("starttls:").append(this.useStartTls).append("\r\n").
                append("username:").append(this.username).append("\r\n").
                append("from:").append(this.fromAddress).append("\r\n").
                append("replyto:").append(this.replyToAddress).append("\r\n").
                append("bcc:").append(this.bccAddress).append("\r\n").
                append("cc:").append(this.ccAddress).append("\r\n").
                append("to:").append(this.toAddress).append("\r\n");
        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Reports failure as false and never throws: a missing host and any exception end up in
     * lastError. With debug off, a failed login is caught inside connectTransport, so here it
     * shows as isConnected() being false with lastError already set.
     */
    public boolean connect() 
    {
        try 
        {
            if ((this.host == null) || (this.host.isEmpty())) 
            {
                throw new MessagingException("SMTP HOST not provided");
            }
            connectTransport();

            return this.transport.isConnected();
        } 
        catch (Exception ex) 
        {
            this.lastError = ex.getMessage();
            if (this.debug) 
            {
                ex.printStackTrace(this.debugStream);
            }
            return false;
        }
    }

    /**
     * Delegates to send() with no other step.
     */
    public boolean sendMail() throws MessagingException, IOException 
    {
        return send();
    }

    /**
     * The transport is connected before the message is built, so a build failure has to close it.
     * Recipients are read from the built message, so buildMessage must succeed before sendMessage
     * runs.
     */
    public boolean send() throws MessagingException, IOException  
    {
        connectTransport();

        // With debug off, a failed connect has already set lastError, and the method returns
        // before building anything.
        if (!this.transport.isConnected()) 
        {
            return false;
        }
        try 
        {
            buildMessage();
        } 
        catch (MessagingException ex) 
        {
            // The connection is closed before either rethrowing or returning false, so a failed
            // build leaves nothing open.
            disconnect();
            if (this.debug) 
            {
                throw ex;
            }
            this.lastError = ex.getMessage();
            return false;
        }

        if (this.debug) 
        {
            for (Address addr : this.message.getAllRecipients()) 
            {
                this.debugStream.print("RECEPIENTS: " + addr.getType() + " " + addr.toString() + "\r\n");
            }
        }

        try 
        {
            // The envelope is every To, Cc and Bcc address set on the message.
            this.transport.sendMessage(this.message, message.getAllRecipients());
        } 
        catch (MessagingException ex) 
        {
            if (this.debug) 
            {
                throw ex;
            }
            this.lastError = ex.getMessage();
            return false;
        } 
        finally 
        {
            // the server's last reply is always reported, then the connection is closed
            if (this.debug) 
            {
                System.out.println("Response: " + this.transport.getLastServerResponse());
            } 
            else 
            {
                this.lastError = this.lastError + "\n Last Response: " + this.transport.getLastServerResponse();
            }

            disconnect();
        }

        // Reached only when sendMessage returned without an exception.
        return true;
    }

    /** the mail session, made once from the settings on first use */
    private void openSession() 
    {
        // Because the session is cached, debug and debugStream values set after first use do not
        // reach it.
        if (this.session == null) 
        {
            this.session = Session.getInstance(buildSessionProperties(), null);
            if (this.debug) 
            {
                this.session.setDebug(true);
            }
            if (this.debugStream != null) 
            {
                this.session.setDebugOut(this.debugStream);
            }
        }
    }

    /**
     * An open transport is kept as is, so settings changed while connected take effect only after
     * disconnect(). useSsl picks the smtps or smtp transport. The port is passed only with auth on
     * and a positive port; otherwise it comes from the session properties or the protocol default.
     */
    protected void connectTransport() throws MessagingException 
    {
        if ((this.transport != null) && (this.transport.isConnected())) 
        {
            return;
        }
        openSession();
        if (this.useSsl) 
        {
            this.transport = ((SMTPTransport) this.session.getTransport("smtps"));
        } 
        else 
        {
            this.transport = ((SMTPTransport) this.session.getTransport("smtp"));
        }

        try 
        {
            if (this.useAuth) 
            {
                if (port > 0) 
                {
                    this.transport.connect(this.host, this.port, this.username, this.password);
                } 
                else 
                {
                    this.transport.connect(this.host, this.username, this.password);
                }
            } 
            else 
            {
                this.transport.connect(this.host, this.username, this.password);
            }
        } 
        catch (MessagingException ex) 
        {
            // With debug off the failure is not thrown: lastError is set, and callers see
            // isConnected() return false.
            if (this.debug) 
            {
                throw ex;
            }
            this.lastError = ex.getMessage();
        }
    }

    /**
     * Close errors are ignored, and the field keeps the closed transport, which the next
     * connectTransport replaces.
     */
    public void disconnect() 
    {
        try 
        {
            if (this.transport != null) 
            {
                this.transport.close();
            }
        } 
        catch (Exception ex) {
        }
    }

    /**
     * Keys depend on the protocol. With useSsl the mail.smtps.* names are set and STARTTLS is
     * turned off; otherwise the mail.smtp.* names are used and STARTTLS follows useStartTls. The
     * port is written only when positive, so setPort(0) leaves the default in place.
     */
    protected java.util.Properties buildSessionProperties() 
    {
        java.util.Properties sessionProperties = new java.util.Properties();
        if (this.debug) 
        {
            sessionProperties.put("mail.debug", "true");
        }
        if (this.useSsl) 
        {
            sessionProperties.put("mail.smtps.host", this.host);
            if (port > 0) 
            {
                sessionProperties.put("mail.smtps.port", this.port);
            }
            // In SSL mode mail.smtps.auth is true whatever useAuth says; useAuth only adds the
            // user and password.
            sessionProperties.put("mail.smtps.auth", "true");
            sessionProperties.put("mail.transport.protocol", "smtps");
            sessionProperties.put("mail.smtp.starttls.enable", "false");
            sessionProperties.put("mail.smtp.ssl.enable", "true");
            try 
            {
                // server certificates are checked against the default trust store
                MailSSLSocketFactory sf = new MailSSLSocketFactory();
                sessionProperties.put("mail.smtp.ssl.socketFactory", sf);
            } 
            catch (Exception ex) 
            {
                if (this.debug) 
                {
                    this.debugStream.append(ex.getMessage());
                    ex.printStackTrace(this.debugStream);
                }
            }
            if (this.useAuth) 
            {
                sessionProperties.put("mail.smtps.auth", "true");
                sessionProperties.setProperty("mail.user", this.username);
                sessionProperties.setProperty("mail.password", this.password);
            }
        } 
        else 
        {
            sessionProperties.put("mail.smtp.host", this.host);
            if (port > 0) 
            {
                sessionProperties.put("mail.smtp.port", this.port);
            }
            sessionProperties.put("mail.smtp.ssl.enable", "false");
            if (this.useStartTls) 
            {
                sessionProperties.put("mail.smtp.starttls.enable", "true");

            } 
            else 
            {
                sessionProperties.put("mail.smtp.starttls.enable", "false");
            }

            if (this.useAuth) 
            {
                sessionProperties.put("mail.smtp.auth", "true");
                sessionProperties.setProperty("mail.user", this.username);
                sessionProperties.setProperty("mail.password", this.password);
            }

        }
        return sessionProperties;
    }

    /**
     * Requires a non-empty host and then a non-empty subject, throwing for the first one missing,
     * and addRecipients requires a To address. Custom headers go on first, so the From, Reply-To
     * and Subject set afterwards replace any header of the same name.
     */
    protected void buildMessage() throws MessagingException, IOException 
    {
        if ((this.host != null) && (!this.host.isEmpty())) 
        {
            if ((this.subject != null) && (!this.subject.isEmpty())) 
            {
                openSession();
                this.message = new MimeMessage(this.session);
                this.message.setSentDate(new java.util.Date());

                if (this.headers != null) 
                {
                    java.util.Enumeration e = this.headers.keys();
                    while (e.hasMoreElements()) 
                    {
                        String key = e.nextElement().toString();
                        this.message.setHeader(key, this.headers.getProperty(key));
                    }
                }

                if ((this.fromAddress != null) && (!this.fromAddress.isEmpty())) 
                {
                    this.message.setFrom(new InternetAddress(this.fromAddress));
                }
                if ((this.replyToAddress != null) && (!this.replyToAddress.isEmpty())) 
                {
                    this.message.setReplyTo(new Address[]{new InternetAddress(this.replyToAddress)});
                }

                addRecipients();

                this.message.setSubject(this.subject);
                // Without attachments the message has a single body: HTML wins when both HTML and
                // text are set, and with neither no content is set. With attachments a multipart
                // holds the text, then the HTML, then each file in the order added.
                if (this.attachments == null) 
                {
                    if (this.htmlContent != null) 
                    {
                        this.message.setContent(this.htmlContent, "text/html");
                        this.message.setHeader("Content-Transfer-Encoding", "base64");
                    } 
                    else 
                    {
                        if (this.text != null)
                        {
                            this.message.setText(this.text);
                        }
                    }
                } 
                else 
                {

                    Multipart body = new MimeMultipart();
                    if (this.text != null) 
                    {
                        MimeBodyPart mimeBodyPart = new MimeBodyPart();

                        mimeBodyPart.setText(this.text);

                        body.addBodyPart(mimeBodyPart);
                    }
                    if (this.htmlContent != null) 
                    {
                        MimeBodyPart mimeBodyPart = new MimeBodyPart();
                        mimeBodyPart.setContent(this.htmlContent, "text/html");
                        mimeBodyPart.setHeader("Content-Transfer-Encoding", "base64");

                        body.addBodyPart(mimeBodyPart);
                    }
                    for (String filename : this.attachments) 
                    {
                        MimeBodyPart mimeBodyPart = new MimeBodyPart();

                        // attachFile reads the file from the given path, and an IOException here
                        // is not caught by send(), so it reaches send()'s caller.
                        mimeBodyPart.attachFile(filename);

                        body.addBodyPart(mimeBodyPart);
                    }
                    this.message.setContent(body);
                }
                return;
            }
            throw new MessagingException("Subject not provided");
        }
        throw new MessagingException("SMPT HOST not provided");
    }

    /**
     * Clears the message, attachments, recipients and lastError for the next mail. Subject, text,
     * HTML, headers, sender, reply-to, connection settings and the cached session stay as they
     * were.
     */
    public void reset() 
    {
        this.message = null;
        this.attachments = null;
        this.ccAddress = "";
        this.toAddress = "";
        this.bccAddress = "";
        
        this.lastError="";
    }

    /**
     * Numbers 1 to 5 fill in connection settings and return true; any other number changes nothing
     * and returns false. Each preset sets only the fields it names: 3 and 4 leave the port as it
     * was, 4 leaves useSsl unchanged, and only 5 sets STARTTLS. Preset 5 targets the local
     * loopback on port 25 with no SSL, STARTTLS or auth. None of them sets a username or password.
     */
    public boolean applyPreset(int num) 
    {
        boolean result = false;
        switch (num) 
        {
            case 1: {
            	setHost("smtp.gmail.com");
            	setPort(465);
            	setUseSsl(true);
            	setUseAuth(true);
            	result = true;
            	break;
            }
            case 2: {
            	setHost("smtp.mail.yahoo.com");
            	setPort(465);
            	setUseSsl(true);
            	setUseAuth(true);
            	result = true;
            	break;
            }
            case 3: {
            	setHost("smtp.live.com");
            	setUseSsl(true);
            	setUseAuth(true);
            	result = true;
            	break;
            }
            case 4: {
            	setHost("smtp.neuF.fr");
            	setUseAuth(true);
            	result = true;
            	break;
            }
            case 5: {
            	setHost("127.0.0.1");
            	setPort(25);
            	setUseSsl(false);
              	setUseStartTls(false);
            	setUseAuth(false);
            	result = true;
            	break;
            }
        }
        return result;
    }

    public void setText(String text) 
    {
        this.text = text;
    }

    public void setHtmlContent(String html) 
    {
        this.htmlContent = html;
    }

    /**
     * The list is made on first add, and its existence alone switches buildMessage to a multipart
     * body.
     */
    public void addAttachment(String fileName) 
    {
        if (this.attachments == null) 
        {
            this.attachments = new ArrayList();
        }
        this.attachments.add(fileName);
    }

    /**
     * A header set twice keeps its last value, and all headers are applied to each message built.
     */
    public void addHeader(String header, String value) 
    {
        if (this.headers == null) 
        {
            this.headers = new Properties();
        }
        this.headers.setProperty(header, value);
    }

    public void setHost(String host) 
    {
        this.host = host;
    }

    public void setPort(int port) 
    {
        this.port = port;
    }

    public void setUsername(String username) 
    {
        this.username = username;
    }

    public void setPassword(String password) 
    {
        this.password = password;
    }

    public void setUseAuth(boolean useAuth) 
    {
        this.useAuth = useAuth;
    }

    public void setUseSsl(boolean useSsl) 
    {
        this.useSsl = useSsl;
    }

    public void setUseStartTls(boolean useStartTls) 
    {
        this.useStartTls = useStartTls;
    }

    public void setSubject(String subject) 
    {
        this.subject = subject;
    }

    public void setFrom(String fromAddress) 
    {
        this.fromAddress = fromAddress;
    }

    public String getFrom() 
    {
        return this.fromAddress;
    }

    public void setReplyTo(String replyToAddress) 
    {
        this.replyToAddress = replyToAddress;
    }

    public String getReplyTo() 
    {
        return this.replyToAddress;
    }

    public void setCc(String ccAddress) 
    {
        if (this.debug) 
        {
            this.debugStream.println("Setting cc to:" + ccAddress);
        }
        this.ccAddress = ccAddress;
    }

    public void setTo(String toAddress) 
    {
        if (this.debug) 
        {
            this.debugStream.println("Setting to to:" + toAddress);
        }
        this.toAddress = toAddress;
    }

    public String getTo() 
    {
        return this.toAddress;
    }

    public void setBcc(String bccAddress) 
    {
        if (this.debug) 
        {
            this.debugStream.println("Setting bcc to:" + bccAddress);
        }
        this.bccAddress = bccAddress;
    }

    public String getBcc() 
    {
        return this.bccAddress;
    }

    /**
     * To is required, and Cc and Bcc are added only when non-empty. Each string may hold several
     * addresses.
     */
    protected void addRecipients() throws MessagingException
    {
        if (this.toAddress.isEmpty()) 
        {
            throw new MessagingException("The Recipient TO field is empty");
        }
        addRecipient(this.toAddress, Message.RecipientType.TO);

        if (!this.ccAddress.isEmpty()) 
        {
            addRecipient(this.ccAddress, Message.RecipientType.CC);
        }
        if (!this.bccAddress.isEmpty()) 
        {
            addRecipient(this.bccAddress, Message.RecipientType.BCC);
        }
    }

    /**
     * setRecipients parses the string as a comma-separated address list and replaces any earlier
     * recipients of that type on the message.
     */
    protected void addRecipient(String address, Message.RecipientType type) throws MessagingException 
    {
        if (this.debug) 
        {
            this.debugStream.println("message_setRecipients " + type + " " + address);
        }
        this.message.setRecipients(type, address);
    }

    /**
     * Checks in order: null, empty, exactly one @ with text on both sides, then whether
     * InternetAddress accepts the string. Any exception from that parse gives false.
     */
    public static boolean isValidEmail(String address) 
    {
        if (address == null)
        {
            return false;
        }
        
        if (address.isEmpty())
        {
            return false;
        }
        if (hasSingleAt(address) == false)
        {
            return false;
        }
        
        boolean result = true;
        try 
        {
            InternetAddress emailAddr = new InternetAddress(address);
        } 
        catch (Exception ex) 
        {
            result = false;
        }
        return result;
    }
    
    public static boolean hasSingleAt(String address)
    {
        String []pts=address.split("@");
        if (pts.length != 2)
        {
            return false;
        }    
        if (pts[0].isEmpty())
        {
            return false;
        }  
        if (pts[1].isEmpty())
        {
            return false;
        }  
        return true;
    }
}
