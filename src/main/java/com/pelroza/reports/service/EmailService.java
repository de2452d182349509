/*
 * Builds and sends report-subscription emails with the report attached, plus plain-text error
 * reports and HTML failure notices. All three send paths share one Spring JavaMail sender. The
 * constructor loads the Velocity template once. sendSubscriptionEmail fills that template, or uses
 * the owner's custom body, then goes through createMessage and sendEmail. The sender comes from
 * getMailSender, which configures it on first use from environment properties when smtp_mail_host
 * is set and otherwise from JIRA's default SMTP server. It then stays cached in a field, so later
 * configuration changes do not reach an existing instance.
 */
package com.pelroza.reports.service;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.servlet.ViewServletUtils;

import java.io.StringWriter;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailService
{
    /**
     * Created on the first getMailSender call and reused by every later message; nothing resets
     * it.
     */
    private JavaMailSenderImpl mailSender;    
    private VelocityEngine velocityEngine;
    /**
     * Loaded once in the constructor and merged for each subscription email that uses the default
     * layout.
     */
    private Template template;
    
    static Logger logger = Logger.getLogger(EmailService.class);
    
    /**
     * Throws if Velocity cannot be initialised or the template cannot be loaded, so an instance
     * never exists without its template.
     */
    public EmailService() throws Exception
    {
        velocityEngine = ViewServletUtils.initVelocity();
        String templateName = "views/email-subscription.vm"; 
        template = velocityEngine.getTemplate(templateName);
    }
    
    /**
     * Switches the thread's context class loader to the one that loaded javax.mail while sending,
     * so JavaMail resolves its providers from that loader. The finally block restores the caller's
     * loader even when sending throws.
     */
    private void sendEmail(MimeMessageHelper message) throws Exception
    {       
        JavaMailSenderImpl ms = getMailSender();
        MimeMessage mimeMessage = message.getMimeMessage();
        ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Message.class.getClassLoader()); 
        try
        {
            ms.send(mimeMessage);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
    }
    
    /**
     * Picks the body from the owner's custom subject and text when their preferences ask for it,
     * otherwise from the Velocity template. It then sets sender, recipient and HTML body, and
     * attaches the report bytes under attachmentname.
     */
    public void sendSubscriptionEmail(
            AioUser scheduleOwner,
            AioUser recipient, 
            String attachmentname, 
            byte[] data,
            String unsubscribeLink,
            String publishedLink,
            boolean publish, 
            String emailUrlPrefix) 
    throws Exception
    {
        String toEmail = recipient .getEmailAddress();
        logger.debug( "Sending subscription email: " + toEmail + ", owner: " + scheduleOwner.getEmailAddress());
        String htmlContent = "";
        
        String subject = "JIRA Report Subscription: "+attachmentname;
        
        // Links are plain concatenation: prefix "P" and link "abc" give "P/published?link=abc".
        String publishedUrl = emailUrlPrefix + "/published?link="+publishedLink;
        String unsubscribeUrl = emailUrlPrefix + "/unsubscribe?link="+unsubscribeLink;
        
        //If preferences are available and custom template is chosen
        if (scheduleOwner.getPreferences() != null && scheduleOwner.getPreferences().isCustomEmailTemplate())
        {            
            // The custom subject replaces the default one, which is the fixed prefix followed by
            // the attachment name.
            subject = scheduleOwner.getPreferences().getEmailSubject();
            
            // The owner's text is HTML-escaped before newlines become <br/>, so only the inserted
            // breaks act as markup. For example, "a<b" then a newline then "c" becomes
            // "<div>a&lt;b<br/>c</div>".
            StringBuffer body = new StringBuffer("<div>"+StringUtils.replace( StringEscapeUtils.escapeHtml4(scheduleOwner.getPreferences().getEmailBody()) , "\n", "<br/>")+ "</div>" );
            
            //If published reports option is selected, include report url in body
            if (publish && StringUtils.isNotBlank(publishedLink))
            {
                body.append("<br/><div>The report can be accessed online <a href='"+publishedUrl+"'>here</a></div><br />");
            }

            
            // In both layouts the unsubscribe line appears only when a non-blank link was given.
            if (StringUtils.isNotBlank(unsubscribeLink))
                body.append("<div><a href='"+unsubscribeUrl+ "'>Click here</a> to unsubscribe from this email</div>");
            
            htmlContent = body.toString();
        }
        else
        {        
        
            VelocityContext ctx = new VelocityContext();
            // A blank display name falls back to the username, here and for the owner below.
            ctx.put("name", StringUtils.isBlank(recipient.getDisplayName()) ? recipient.getUsername() : recipient.getDisplayName());
            ctx.put("reportName", attachmentname);
            ctx.put("ownerName", StringUtils.isBlank(scheduleOwner.getDisplayName()) ? scheduleOwner.getUsername() : scheduleOwner.getDisplayName());
            // A non-blank owner address goes in wrapped in parentheses; when it is blank, the bare
            // username is used instead.
            ctx.put("ownerEmail", StringUtils.isBlank(scheduleOwner.getEmailAddress()) ? scheduleOwner.getUsername() : "(" + scheduleOwner.getEmailAddress() + ")");
            ctx.put("logoUrl", "https://www.vendor.example/jr/images/aiojr-logo.png");
            
            if (StringUtils.isNotBlank(unsubscribeLink))
                ctx.put("unsubscribeUrl", unsubscribeUrl);
            
            // The template receives a URL only when publish is true and the link is non-blank;
            // otherwise the key is set to null.
            if (publish && StringUtils.isNotBlank(publishedLink))
                ctx.put("publishedUrl",  publishedUrl);
            else
                ctx.put("publishedUrl", null);
            
                      
            StringWriter writer = new StringWriter();
            // The rendered template is written into the StringWriter, whose contents become the
            // HTML body.
            template.merge(ctx, writer);
            htmlContent = writer.toString();
                        
        }

        
        // createMessage goes through getMailSender, so the first message also configures the
        // sender.
        MimeMessageHelper message = createMessage();
        message.setSubject(subject );

        String fromEmail = "noreply@vendor.example";
        String fromName = "All-In-One Reports";

        // With an environment SMTP host the fixed sender stays. Otherwise the JIRA default
        // server's from-address and name replace it, but only if that server exists and has a
        // non-blank from-address.
        if (!Utils.hasEnvProperty("smtp_mail_host"))
        {
            SMTPMailServer smtp =MailFactory.getServerManager().getDefaultSMTPMailServer();
            if (smtp != null && StringUtils.isNotBlank(smtp.getDefaultFrom()))
            {            
                fromEmail = smtp.getDefaultFrom();
                fromName = smtp.getName();
            }
        }

        message.setFrom(fromEmail, fromName);
        message.setTo(toEmail);
        message.setText(htmlContent, true);
        // The byte array is wrapped as a resource; attachmentname is the file name the recipient
        // sees.
        message.addAttachment(attachmentname, new ByteArrayResource(data));
        
        sendEmail(message);

        logger.debug( "Done sending subscription email");
    }

    
    /**
     * Multipart mode (true) is needed because subscription emails carry an attachment; UTF-8 sets
     * the encoding of the text parts.
     */
    private MimeMessageHelper createMessage() throws Exception, MessagingException
    {
        MimeMessage mimeMessage = getMailSender().createMimeMessage();
        return new MimeMessageHelper(mimeMessage,true, "UTF-8");
    }

    private JavaMailSenderImpl getMailSender() throws Exception
    {
        // Built once; whichever configuration source is present on the first call decides the
        // settings for the instance's lifetime.
        if (mailSender == null)
        {
            mailSender = new JavaMailSenderImpl();
            Properties javaMailProperties = new Properties(); 

            javaMailProperties.setProperty("mail.debug", "false");

            // Environment configuration always uses SMTP with authentication and STARTTLS.
            // smtp_mail_port must parse as an integer, or Integer.parseInt throws
            // NumberFormatException out of this method.
            if (Utils.hasEnvProperty("smtp_mail_host"))
            {       

                javaMailProperties.setProperty("mail.transport.protocol", "smtp");
                javaMailProperties.setProperty("mail.smtp.auth", "true");
                javaMailProperties.setProperty("mail.smtp.starttls.enable", "true");

                mailSender.setHost(Utils.getEnvProperty("smtp_mail_host"));
                mailSender.setPort(Integer.parseInt(Utils.getEnvProperty("smtp_mail_port")));
                mailSender.setUsername(Utils.getEnvProperty("smtp_mail_username"));
                mailSender.setPassword(Utils.getEnvProperty("smtp_mail_password"));
            }
            else
            {
                SMTPMailServer smtp =MailFactory.getServerManager().getDefaultSMTPMailServer();
                if (smtp != null)
                {
    
                    // Authentication is enabled only when the JIRA server has a username; both
                    // flags are stored as the strings "true" or "false".
                    javaMailProperties.setProperty("mail.smtp.auth", ""+ StringUtils.isNotBlank(smtp.getUsername()));
                    javaMailProperties.setProperty("mail.smtp.starttls.enable", ""+smtp.isTlsRequired());
                    
                    
                    mailSender.setHost(smtp.getHostname());
                    mailSender.setProtocol(smtp.getMailProtocol().getProtocol());
                    // A blank port, username or password leaves the sender's own default in place.
                    if (StringUtils.isNotBlank(smtp.getPort()))
                        mailSender.setPort(Integer.parseInt(smtp.getPort()));
                    if (StringUtils.isNotBlank(smtp.getUsername()))                
                        mailSender.setUsername(smtp.getUsername());
                    
                    if (StringUtils.isNotBlank(smtp.getPassword()))                
                        mailSender.setPassword(smtp.getPassword());
                }
                else
                {
                    // In this case the sender is still cached with no host set, and this branch is
                    // not reached again for the instance.
                    System.out.println("AIO: NOT ABLE TO SEND SUBSCRIPTION REPORTS. NO EMAIL SERVER SPECIFIED IN JIRA SETTINGS.");
                }
    
                
            }

            
            
            // Runs in every branch, so the debug flag and any SMTP flags take effect together.
            mailSender.setJavaMailProperties(javaMailProperties);
        }

        return mailSender;
    }
    
    /**
     * Does nothing unless the environment SMTP host is configured. Any failure is logged and
     * swallowed, so reporting an error never throws to the caller.
     */
    public void sendErrorEmail(Exception e, String prepend, String postData)
    {
        if (Utils.hasEnvProperty("smtp_mail_host"))
        { 
            try
            {
                MimeMessageHelper message = createMessage();

                // The environment name in the subject tells apart reports coming from different
                // deployments.
                message.setSubject("AIO Reports Error"+" ("+Utils.getEnvironment()+")");

                message.setFrom("noreply@vendor.example", "All-In-One Reports");
                message.setTo("info@vendor.example");
    
                // Sent as plain text (false) because it carries a stack trace and caller text;
                // blank lines separate the three parts.
                message.setText(prepend +"\n\n" + ExceptionUtils.getFullStackTrace(e) + "\n\n" + postData , false);   

                sendEmail(message); 
            }   
            catch (Exception ex)
            {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * Unlike sendErrorEmail, this works with either SMTP source and lets failures propagate to the
     * caller.
     */
    public void sendSubscriptionErrorEmail(String displayName, String emailAddress, String attachmentname, String failureMessage) throws MessagingException, Exception
    {
             MimeMessageHelper message = createMessage();
                 
             message.setSubject( "[Failed] JIRA Report Subscription: "+attachmentname );
                 
             message.setFrom("noreply@vendor.example", "All-In-One Reports");
             message.setTo(emailAddress);
             
             StringBuilder messagetext = new StringBuilder();
             // Every caller-supplied value is HTML-escaped before insertion, because the body is
             // sent as HTML.
             messagetext.append("Hello, " + StringEscapeUtils.escapeHtml4(displayName) + "!");
             messagetext.append("<br/><br/>");
             messagetext.append("Scheduled execution of your subscribed All-In-One JIRA report [" + StringEscapeUtils.escapeHtml4(attachmentname) + "] has failed due to the reason mentioned below: ");
             messagetext.append("<br/><br/>");
             messagetext.append("<b>" + StringEscapeUtils.escapeHtml4(failureMessage) + "</b>");
             messagetext.append("<br/><br/>");
             messagetext.append("Please correct the problem and save the report to be processed again on the next scheduled time.");
             messagetext.append("<br/><br/>");
             messagetext.append("Regards,");
             messagetext.append("<br/>");
             messagetext.append("All-In-One Reports Team");
             
             message.setText( messagetext.toString() , true); 
       
             sendEmail(message);    
    }
}
