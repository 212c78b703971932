/*
 * Stands in for the app's backend (which can't be had): its mail channel. GreenMail serves SMTP and
 * IMAP on loopback; requests the app mails to the "to" account are answered by mail, as the app's
 * NautaNetwork expects.
 */
package com.ralmefen.backend;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;
import java.util.function.Function;

/**
 * Polls the "to" inbox; each request (subject = request id, a text part holding the hex body) is
 * answered through the same functions as over HTTP, and the answer goes back to the sender with the
 * same subject as one text/plain part, which the app reads with getContent().toString().
 */
class Mail {

    static {
        // The app's javax.mail and GreenMail's Jakarta Mail both list content handlers in
        // META-INF/mailcap; Jakarta Mail must use its own, not the javax ones found first.
        MailcapCommandMap handlers = new MailcapCommandMap();
        handlers.addMailcap("text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain");
        handlers.addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed");
        handlers.addMailcap("message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(handlers);
    }

    private final GreenMail greenMail;
    private final String to;
    private final Function<String, String> answer;
    private volatile boolean running = true;

    Mail(int smtpPort, int imapPort, String user, String password, String to, Function<String, String> answer) {
        ServerSetup smtp = new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        ServerSetup imap = new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        greenMail = new GreenMail(new ServerSetup[]{smtpPort == 0 ? smtp.dynamicPort() : smtp,
                imapPort == 0 ? imap.dynamicPort() : imap});
        greenMail.start();
        greenMail.setUser(user, user, password);
        greenMail.setUser(to, to, password);
        this.to = to;
        this.answer = answer;
        Thread poller = new Thread(this::poll, "backend-mail");
        poller.setDaemon(true);
        poller.start();
    }

    int smtpPort() {
        return greenMail.getSmtp().getPort();
    }

    int imapPort() {
        return greenMail.getImap().getPort();
    }

    void stop() {
        running = false;
        greenMail.stop();
    }

    /** Delivers a one-part text message from the "to" account into the address's inbox. */
    void send(String address, String subject, String text) {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress(to));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
            message.setSubject(subject);
            message.setText(text, "utf-8");
            message.saveChanges();
            GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
            if (user == null) {
                user = greenMail.getUserManager().createUser(address, address, address);
            }
            user.deliver(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void poll() {
        while (running) {
            try {
                GreenMailUser user = greenMail.getUserManager().getUserByEmail(to);
                MailFolder inbox = greenMail.getManagers().getImapHostManager().getInbox(user);
                for (StoredMessage stored : inbox.getNonDeletedMessages()) {
                    stored.setFlag(Flags.Flag.DELETED, true);
                    MimeMessage request = stored.getMimeMessage();
                    String from = ((InternetAddress) request.getFrom()[0]).getAddress();
                    String hex = answer.apply(text(request));
                    send(from, request.getSubject(), hex.replaceAll("(.{76})", "$1\n"));
                }
                inbox.expunge();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String text(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i)));
            }
            return text.toString();
        }
        Object content = part.getContent();
        return content instanceof String ? (String) content : "";
    }
}
