package inform.agent.web;

import inform.agent.Core;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.io.nio.IndirectNIOBuffer;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.Timeout;

/**
 * HTTP connector whose connections tell their protocol from the first bytes they receive: a TLS
 * handshake or plain HTTP. This one serves plain HTTP; a TLS handshake arriving on it (a browser
 * sent to https:// on a plain port) is logged and closed. PortUnificationSslSelectChannelConnector
 * serves both on one port.
 */
public class PortUnificationSelectChannelConnector extends SelectChannelConnector {

	@Override
	protected AsyncConnection newConnection(final SocketChannel channel, AsyncEndPoint endpoint) {
		// Every new connection starts as a Sniffer; the protocol connection replaces it once the
		// first bytes arrive.
		return new Sniffer(endpoint) {
			@Override
			protected AsyncConnection connection(AsyncEndPoint endp, boolean tls) throws IOException {
				// The plain connection reads through the prefixed endpoint, so the HTTP parser
				// gets the sniffed bytes first.
				if (!tls)
					return PortUnificationSelectChannelConnector.super.newConnection(channel, endp);
				Core.logger.warn("HTTP {}: TLS-подключение к порту без TLS закрыто", endp.getRemoteAddr());
				endp.close();
				// null keeps the Sniffer in place over the closed endpoint.
				return null;
			}
		};
	}

	/**
	 * First connection of every endpoint: reads the first bytes, chooses the protocol and puts the
	 * connection of that protocol in its place (SelectChannelEndPoint swaps the connection returned
	 * by handle); the bytes read go to the new connection first.
	 */
	static abstract class Sniffer implements AsyncConnection {
		private final AsyncEndPoint endp;
		/**
		 * At most 16 bytes are read before the choice, and only the first of them decides it.
		 */
		private final Buffer head = new IndirectNIOBuffer(16);
		private final long timeStamp = System.currentTimeMillis();

		Sniffer(AsyncEndPoint endp) {
			this.endp = endp;
		}

		/**
		 * The connection that serves the protocol, over endp; null when the connection was refused
		 * (endp closed).
		 */
		protected abstract AsyncConnection connection(AsyncEndPoint endp, boolean tls) throws IOException;

		@Override
		public Connection handle() throws IOException {
			// -1 is the end of the stream: the client left before sending anything.
			int n = endp.fill(head);
			if (n < 0) {
				endp.close();
				return this;
			}
			// Nothing read yet, so stay and decide on the next read.
			if (!head.hasContent())
				return this;
			// TLS record of a handshake (22), or an SSLv2-compatible ClientHello (high bit set);
			// an HTTP request starts with a letter of its method
			int first = head.peek(head.getIndex()) & 0xFF;
			boolean tls = first == 22 || (first & 0x80) != 0;
			// head is handed over, not copied; PrefixedEndPoint drains it before reading the
			// channel.
			AsyncConnection next = connection(new PrefixedEndPoint(endp, head), tls);
			return next == null ? this : next;
		}

		@Override
		public long getTimeStamp() {
			return timeStamp;
		}

		@Override
		public boolean isIdle() {
			// Always idle, so idle expiry can close a connection that never sends.
			return true;
		}

		@Override
		public boolean isSuspended() {
			return false;
		}

		@Override
		public void onClose() {
			// nothing is held besides the endpoint, which closes itself
			head.clear();
		}

		@Override
		public void onIdleExpired(long idleForMs) {
			try {
				endp.close();
			} catch (IOException e) {
				Core.logger.warn("HTTP: {}", e.toString());
			}
		}

		@Override
		public void onInputShutdown() throws IOException {
			endp.close();
		}
	}

	/**
	 * The endpoint of a connection, giving back the bytes read while choosing the protocol before
	 * what the channel holds.
	 */
	static final class PrefixedEndPoint implements AsyncEndPoint {
		private final AsyncEndPoint endp;
		private final Buffer pending;

		PrefixedEndPoint(AsyncEndPoint endp, Buffer pending) {
			this.endp = endp;
			this.pending = pending;
		}

		@Override
		public int fill(Buffer buffer) throws IOException {
			// put may take fewer bytes than pending holds; skipping only n leaves the rest for the
			// next fill.
			if (pending.hasContent()) {
				int n = buffer.put(pending);
				pending.skip(n);
				return n;
			}
			return endp.fill(buffer);
		}

		@Override
		public boolean blockReadable(long millisecs) throws IOException {
			// Pending bytes count as readable at once, without waiting on the channel.
			return pending.hasContent() || endp.blockReadable(millisecs);
		}

		@Override public boolean hasProgressed() { return endp.hasProgressed(); }
		@Override public void dispatch() { endp.dispatch(); }
		@Override public void asyncDispatch() { endp.asyncDispatch(); }
		@Override public void scheduleWrite() { endp.scheduleWrite(); }
		@Override public void onIdleExpired(long idleForMs) { endp.onIdleExpired(idleForMs); }
		@Override public void setCheckForIdle(boolean check) { endp.setCheckForIdle(check); }
		@Override public boolean isCheckForIdle() { return endp.isCheckForIdle(); }
		@Override public boolean isWritable() { return endp.isWritable(); }
		@Override public void scheduleTimeout(Timeout.Task task, long timeoutMs) { endp.scheduleTimeout(task, timeoutMs); }
		@Override public void cancelTimeout(Timeout.Task task) { endp.cancelTimeout(task); }
		@Override public Connection getConnection() { return endp.getConnection(); }
		/**
		 * Swapping the connection goes to the real endpoint, which the selector serves.
		 */
		@Override public void setConnection(Connection connection) { endp.setConnection(connection); }
		@Override public void shutdownOutput() throws IOException { endp.shutdownOutput(); }
		@Override public boolean isOutputShutdown() { return endp.isOutputShutdown(); }
		@Override public void shutdownInput() throws IOException { endp.shutdownInput(); }
		/**
		 * Not shut down while pending bytes remain, so the parser still reads them after the
		 * client half-closes.
		 */
		@Override public boolean isInputShutdown() { return !pending.hasContent() && endp.isInputShutdown(); }
		@Override public void close() throws IOException { endp.close(); }
		@Override public int flush(Buffer buffer) throws IOException { return endp.flush(buffer); }
		@Override public int flush(Buffer header, Buffer buffer, Buffer trailer) throws IOException { return endp.flush(header, buffer, trailer); }
		@Override public String getLocalAddr() { return endp.getLocalAddr(); }
		@Override public String getLocalHost() { return endp.getLocalHost(); }
		@Override public int getLocalPort() { return endp.getLocalPort(); }
		@Override public String getRemoteAddr() { return endp.getRemoteAddr(); }
		@Override public String getRemoteHost() { return endp.getRemoteHost(); }
		@Override public int getRemotePort() { return endp.getRemotePort(); }
		@Override public boolean isBlocking() { return endp.isBlocking(); }
		@Override public boolean blockWritable(long millisecs) throws IOException { return endp.blockWritable(millisecs); }
		@Override public boolean isOpen() { return endp.isOpen(); }
		@Override public Object getTransport() { return endp.getTransport(); }
		@Override public void flush() throws IOException { endp.flush(); }
		@Override public int getMaxIdleTime() { return endp.getMaxIdleTime(); }
		@Override public void setMaxIdleTime(int timeMs) throws IOException { endp.setMaxIdleTime(timeMs); }

		@Override
		public String toString() {
			return "Prefixed" + endp;
		}
	}
}
