/*
 * Builds a new MailClient from cfsCfgMaster settings on every send, so changed settings apply from
 * the next mail. A non-numeric port makes Integer.parseInt throw NumberFormatException, which is
 * not a SendException.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;

/**
 * Sends the server's mails through the SMTP server of the master settings wc.mail.smtp.host
 * (default 127.0.0.1) and wc.mail.smtp.port (25), from wc.mail.from.
 */
public final class MailSender {

    private MailSender() {
    }

    public static void send(String to, String subject, String body) throws MailClient.SendException {
        cfsCfgMaster cfg = cfsCfgMaster.instance;
        new MailClient(cfg.getProperty("wc.mail.smtp.host", "127.0.0.1"), Integer.parseInt(cfg.getProperty("wc.mail.smtp.port", "25")),
                cfg.getProperty("wc.mail.from", "reporter@localhost")).send(to, subject, body);
    }
}
