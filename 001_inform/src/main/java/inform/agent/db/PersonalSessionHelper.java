package inform.agent.db;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;

import java.util.Arrays;

/**
 * Учёт личных сессий (персональных менеджеров подключений) хоста в массиве; освободившиеся
 * места массива заполняются null и используются повторно.
 */
public class PersonalSessionHelper {

	private static final ConnectionManager[] EMPTY = new ConnectionManager[0];

	private PersonalSessionHelper() {
	}

	public static ConnectionManager[] init() {
		return EMPTY;
	}

	/**
	 * Puts the session into a free place, or into a longer copy of the array, which is returned.
	 */
	public static ConnectionManager[] add(ConnectionManager[] sessions, ConnectionManager session) {
		// Sessions are compared by identity; adding the same session again leaves the array as it
		// is.
		for (int i = 0; i < sessions.length; i++) {
			if (sessions[i] == session) {
				return sessions;
			}
		}
		// A freed place is reused in place, so the caller's array stays the same object. Only when
		// no place is free is a copy one longer returned, which the caller must keep.
		for (int i = 0; i < sessions.length; i++) {
			if (sessions[i] == null) {
				sessions[i] = session;
				return sessions;
			}
		}
		ConnectionManager[] result = Arrays.copyOf(sessions, sessions.length + 1);
		result[sessions.length] = session;
		return result;
	}

	/** Frees the place of the session in the array. */
	public static void remove(ConnectionManager[] sessions, ConnectionManager session) {
		// The array never shrinks. Every place holding the session is set to null.
		for (int i = 0; i < sessions.length; i++) {
			if (sessions[i] == session) {
				sessions[i] = null;
			}
		}
	}

	/**
	 * Releases every session that is still open (what it did not commit is rolled back) and tells
	 * the host it is closed. An error of one session is logged and does not stop the others.
	 */
	public static void closeAll(ServerSideHost host, ConnectionManager[] sessions) {
		// The loop runs over a copy, so changes made to the array while sessions close do not
		// change which sessions are visited.
		for (ConnectionManager session : sessions.clone()) {
			if (session == null) {
				continue;
			}
			try {
				session.release();
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
			// The host is told even when release failed.
			host.personalSessionClosed(session);
		}
	}
}
