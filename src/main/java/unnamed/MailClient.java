/*
 * Wraps a Jakarta Mail session fixed to one SMTP host and port, plus a sender address. send builds
 * a plain-text MimeMessage for one or more recipients and hands it to Transport.send. Any
 * MessagingException becomes a checked SendException that names the subject and recipients.
 */
package unnamed;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends plain-text mails through an SMTP server.
 */
public class MailClient {

    private final Session session;
    private final String from;

    public MailClient(String host, int port, String from) {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        // Session.getInstance, not getDefaultInstance, so each client gets its own session with
        // exactly these properties.
        this.session = Session.getInstance(props);
        this.from = from;
    }

    public void send(String to, String subject, String body) throws SendException {
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // InternetAddress.parse accepts a comma-separated list, so to may name several
            // recipients; a malformed address fails as AddressException, which is a
            // MessagingException and so becomes a SendException.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
        } catch (MessagingException e) {
            throw new SendException("Sending \"" + subject + "\" to " + to + " failed", e);
        }
    }

    /**
     * A mail could not be sent.
     */
    public static class SendException extends Exception {

        public SendException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
