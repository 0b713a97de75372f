package inform.agent.net;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

/**
 * Notifications pushed to connected clients between the answers to their requests: change
 * notifications (tagChangeNotification: which records or nodes changed) and notifications to users
 * (tagImMessage: the content of a notification topic). A client that cannot take one is skipped.
 */
public class AlertingEngine {

	/**
	 * Tells every connected client about a change, except the client that made it (sender, may be
	 * null) and the clients of the session excludeSessionId (0 for none).
	 */
	public static void sendChangeNotification(Client sender, byte[] data, int size, double excludeSessionId) {
		for (Client client : ClientSession.getClients()) {
			// Skips the sending client and, when excludeSessionId is not 0, every client of that
			// session.
			if (client == sender || (excludeSessionId != 0 && client.getSessionId() == excludeSessionId))
				continue;
			// trySend logs a failure and carries on, so one broken client does not keep the others
			// from being told.
			trySend(client, ClientProtocol.tagChangeNotification, data, size);
		}
	}

	/**
	 * Sends the notification to every connected client of the user.
	 */
	public static void sendUserNotification(double userId, byte[] data, int size) {
		for (Client client : ClientSession.getClients()) {
			if (client.getUserId() == userId)
				trySend(client, ClientProtocol.tagImMessage, data, size);
		}
	}

	/**
	 * Unlike the broadcasts, this passes a send failure on to the caller.
	 */
	public static void sendNotificationToClient(Client client, byte[] data, int size) throws IOException {
		send(client, ClientProtocol.tagImMessage, data, size);
	}

	private static void trySend(Client client, int tag, byte[] data, int size) {
		try {
			send(client, tag, data, size);
		} catch (Throwable ex) {
			Core.logger.warn("Уведомление клиенту {} не отправлено: {}", client.getClientId(), ex.toString());
		}
	}

	/**
	 * Queues the notification without waiting, so a slow client does not hold up the sender.
	 */
	private static void send(Client client, int tag, byte[] data, int size) throws IOException {
		ClientSession session = client.getSession();
		// A closed client or a disconnected session is skipped silently, with no error.
		if (!client.isLive() || !session.isConnected())
			return;
		TaggedWriter out = session.createWriter();
		out.putRaw(tag, data, size);
		out.flush();
	}
}
