/*
 * Volley Network that carries a request by mail. It sends the request body over SMTP with a
 * generated id as the subject. After a fixed wait it searches the IMAP INBOX for a message with
 * that same subject, deletes it and returns its content as the response. Each step posts a State
 * change, and the wait posts percentages, through ProgressDelivery to the main thread. The
 * delivered flag and id stored on the GsonRequest let a retried request skip resending and only
 * poll again after the shorter wait.
 */
package com.ralmefen.app.service.nio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.gson.GsonRequest;
import com.ralmefen.app.service.util.AndroidUtils;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class NautaNetwork implements Network {
	/**
	 * Posts state and progress callbacks onto the main looper, so listeners never run on the
	 * network thread.
	 */
	private final ProgressDelivery delivery;

	public NautaNetwork() {
		delivery = new ProgressDelivery(new Handler(Looper.getMainLooper()));
	}

	/**
	 * A first attempt moves through LOADING, SENDING_REQUEST, WAITING_RESPONSE and
	 * GETTING_RESPONSE, ending at SUCCESSFUL or ERROR; a retry skips SENDING_REQUEST.
	 */
	public enum State {
		LOADING, SENDING_REQUEST, WAITING_RESPONSE, GETTING_RESPONSE, SUCCESSFUL, ERROR
	}

	/**
	 * Seconds to wait after sending before the mailbox is checked; the retry value is used when
	 * the message was already sent.
	 */
	public static final int FETCH_WAIT_TIME = 22;
	public static final int RETRY_WAIT_TIME = 8;

	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		int wait = FETCH_WAIT_TIME;
		// Only GsonRequest instances are supported, since the delivered flag and id live on them.
		GsonRequest<?> nautaRequest = (GsonRequest<?>)request;
		Properties props;
		String id = null;
		delivery.postNewState(nautaRequest, State.LOADING);
		// Credentials are read from the settings each time the mail session asks for them.
		Authenticator auth = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(Service.getSettings().getUsername(), Service.getSettings().getPassword());
			}
		};
		try {
			if (!nautaRequest.delivered) {
				delivery.postNewState(nautaRequest, State.SENDING_REQUEST);
				// The id is built from the virtual IMEI, the milliseconds since boot and the
				// Volley sequence number, and the reply is matched on it.
				id = String.format("%s%d%d", AndroidUtils.getVirtualIMEI(), SystemClock.elapsedRealtime(), request.getSequence());
				nautaRequest.id = id;
				// These entries are written into the process-wide system properties, so they stay
				// set for later calls.
				props = System.getProperties();
				props.put("mail.transport.protocol", "smtp");
				props.put("mail.smtp.ssl.enable", "false");
				props.put("mail.smtp.starttls.enable", "false");
				props.put("mail.smtp.host", Service.getSettings().getSMTPHostname());
				props.put("mail.smtp.user", Service.getSettings().getUsername());
				props.put("mail.smtp.password", Service.getSettings().getPassword());
				props.put("mail.smtp.port", Service.getSettings().getSMTPPort());
				props.put("mail.smtp.auth", Service.getSettings().isSMTPAuth());
				Session session = Session.getDefaultInstance(props, auth);

				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress(Service.getSettings().getFrom()));
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(Service.getSettings().getTo()));
				message.setSubject(nautaRequest.id);
				MimeBodyPart part = new MimeBodyPart();
				String text = new String(request.getBody());
				part.setText(text);
				MimeMultipart multipart = new MimeMultipart();
				multipart.addBodyPart(part);
				message.setContent(multipart);
				Transport transport = session.getTransport();
				// The transport is closed even when connecting or sending throws.
				try {
					transport.connect();
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}
				// The flag is set only after a successful send, so a send that failed is repeated
				// on retry.
				nautaRequest.delivered = true;
			} else {
				wait = RETRY_WAIT_TIME;
				id = nautaRequest.id;
			}
		} catch (Exception e) {
			delivery.postNewState(nautaRequest, State.ERROR);
			throw new NoConnectionError();
		}
		delivery.postNewState(nautaRequest, State.WAITING_RESPONSE);
		// Espera inicial
		for (int i = 0; i < wait; i++) {
			try {
				Thread.sleep(1000); // 1 segundo
			} catch (InterruptedException e) {
				// The interrupt flag is restored before giving up, so callers can still see the
				// interruption.
				Thread.currentThread().interrupt();
				delivery.postNewState(nautaRequest, State.ERROR);
				throw new VolleyError(e);
			}
			delivery.postProgress(nautaRequest, (int)Math.ceil(100.0f * (i + 1) / wait));
		}
		delivery.postNewState(nautaRequest, State.GETTING_RESPONSE);
		String content = null;
		Store store = null;
		Folder folder = null;
		try {
			props = System.getProperties();
			props.put("mail.store.protocol", "imap");
			props.put("mail.imap.ssl.enable", "false");
			props.put("mail.imap.starttls.enable", "false");
			props.put("mail.imap.user", Service.getSettings().getUsername());
			props.put("mail.imap.password", Service.getSettings().getPassword());
			props.put("mail.imap.host", Service.getSettings().getIMAPHostname());
			props.put("mail.imap.port", Service.getSettings().getIMAPPort());
			props.put("mail.imap.auth", Service.getSettings().isIMAPAuth());
			Session session = Session.getDefaultInstance(props, auth);
			store = session.getStore("imap");
			store.connect();
			folder = store.getFolder("INBOX");
			// A missing INBOX is thrown here and caught below, which turns it into ERROR plus
			// ServerError.
			if ((folder == null) || !folder.exists()) {
				throw new ServerError();
			}
			// Read-write access is needed to flag the reply as deleted and expunge it.
			folder.open(Folder.READ_WRITE);
			Message[] messages = folder.getMessages();
			// Prefetches the envelope, including the subject, for all messages, instead of
			// fetching it message by message in the loop.
			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(FetchProfile.Item.ENVELOPE);
			fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
			fetchProfile.add(FetchProfile.Item.FLAGS);
			folder.fetch(messages, fetchProfile);

			for (Message message : messages) {
				String subject = message.getSubject();
				// Messages without a subject cannot be the response
				if (subject != null && subject.equals(id)) {
					folder.setFlags(new Message[] { message }, new Flags(Flags.Flag.DELETED), true);
					// Only the first message whose subject matches is taken; its content is marked
					// deleted so it is consumed once.
					content = (message.getContent()).toString();
					break;
				}
			}
			// Expunging removes every message in INBOX that is flagged deleted, not only the
			// matched reply.
			folder.expunge();
			folder.close(false);
			store.close();
		} catch (Exception ex) {
			delivery.postNewState(nautaRequest, State.ERROR);
			throw new ServerError();
		} finally {
			// On success the folder and store are already closed, so these checks skip; after a
			// failure they release the connection.
			try {
				if (folder != null && folder.isOpen()) folder.close(false);
			} catch (Exception ignored) {
			}
			try {
				if (store != null && store.isConnected()) store.close();
			} catch (Exception ignored) {
			}
		}
		// No matching reply yet gives TimeoutError, and delivered stays true, so a Volley retry
		// only polls again.
		if (content == null) {
			delivery.postNewState(nautaRequest, State.ERROR);
			throw new TimeoutError();
		}
		delivery.postNewState(nautaRequest, State.SUCCESSFUL);
		return new NetworkResponse(content.getBytes());
	}
}
