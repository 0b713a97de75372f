/*
 * Lets one HTTPS port also take plain HTTP. Each new connection starts as the Sniffer of
 * PortUnificationSelectChannelConnector, which uses the first bytes to pick either the
 * superclass's TLS connection or a plain one. Requests on the plain side are customized without
 * the TLS steps and are not reported as confidential or integral.
 */
package inform.agent.web;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.http.HttpSchemes;
import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * HTTPS connector that serves plain HTTP on the same port: each connection is TLS when its first
 * bytes are a TLS handshake, plain HTTP otherwise.
 */
public class PortUnificationSslSelectChannelConnector extends SslSelectChannelConnector {

	public PortUnificationSslSelectChannelConnector(SslContextFactory sslContextFactory) {
		super(sslContextFactory);
	}

	@Override
	protected AsyncConnection newConnection(final SocketChannel channel, AsyncEndPoint endpoint) {
		return new PortUnificationSelectChannelConnector.Sniffer(endpoint) {
			@Override
			protected AsyncConnection connection(AsyncEndPoint endp, boolean tls) {
				// TLS goes to SslSelectChannelConnector's own newConnection, which wraps the
				// endpoint in TLS; plain HTTP gets newPlainConnection over the same prefixed
				// endpoint, so the sniffed bytes are read again.
				return tls
					? PortUnificationSslSelectChannelConnector.super.newConnection(channel, endp)
					: newPlainConnection(channel, endp);
			}
		};
	}

	@Override
	public void customize(EndPoint endpoint, Request request) throws IOException {
		// Only a TLS connection has an SslEndPoint, so only TLS requests get the superclass's TLS
		// customization.
		if (endpoint instanceof SslConnection.SslEndPoint) {
			super.customize(endpoint, request);
			return;
		}
		// plain HTTP: what SelectChannelConnector does, without the TLS session
		request.setTimeStamp(System.currentTimeMillis());
		endpoint.setMaxIdleTime(_maxIdleTime);
		if (isForwarded())
			checkForwardedHeaders(endpoint, request);
	}

	@Override
	public boolean isConfidential(Request request) {
		// The https scheme is required as well, so a plain HTTP request on this port is never
		// taken as confidential, whatever the superclass says; isIntegral below keeps the same
		// rule.
		return HttpSchemes.HTTPS.equalsIgnoreCase(request.getScheme()) && super.isConfidential(request);
	}

	@Override
	public boolean isIntegral(Request request) {
		return HttpSchemes.HTTPS.equalsIgnoreCase(request.getScheme()) && super.isIntegral(request);
	}
}
