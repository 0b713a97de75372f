package inform.agent.net;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

/**
 * The first handler of every connection accepted on the client port; it tells the protocol from
 * the first bytes and hands the connection over to a ClientSession:
 * <ul>
 * <li>the agent protocol, which starts with the tagged signature, directly;</li>
 * <li>an HTTP request upgrading to WebSocket (the browser client that WasmServlet points at this
 * port) behind a WebSocket adapter: binary frames carry the same tagged stream.</li>
 * </ul>
 * Any other connection is closed.
 */
public class MultiProtocolServerHandler extends SimpleChannelUpstreamHandler {

	/** Tag 201 of the signature: a short tag header and "tio", 0, major and minor version. */
	private static final int SIGNATURE_TAG = 201;
	/**
	 * Bytes of the agent protocol's signature that containsSignature checks; with a first byte of
	 * SIGNATURE_TAG and fewer bytes than this, the handler waits for more.
	 */
	private static final int SIGNATURE_SIZE = 8;

	/** Bytes received before the protocol is known. */
	private final ChannelBuffer head = ChannelBuffers.dynamicBuffer(SIGNATURE_SIZE);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object message = e.getMessage();
		// An HttpRequest comes here only after the upper-case branch put the HTTP decoder in front
		// of this handler and replayed the buffered bytes through it.
		if (message instanceof HttpRequest) {
			upgrade(ctx, (HttpRequest) message);
			return;
		}
		if (!(message instanceof ChannelBuffer))
			return;
		// Bytes pile up across messages, because the first message may be shorter than the
		// signature.
		head.writeBytes((ChannelBuffer) message);
		// An empty message decides nothing; the next one is awaited.
		if (!head.readable())
			return;
		// Peeked without moving the reader index, so takeHead later hands over every byte, the
		// first one too.
		int first = head.getUnsignedByte(head.readerIndex());
		if (first == SIGNATURE_TAG) {
			if (head.readableBytes() < SIGNATURE_SIZE)
				return;
			byte[] signature = new byte[SIGNATURE_SIZE];
			head.getBytes(head.readerIndex(), signature);
			// A mismatching signature falls through to the warning and the close.
			if (TaggedReader.containsSignature(signature)) {
				// The session replaces this handler before the bytes are passed on. takeHead
				// leaves head empty.
				ClientSession session = startSession(ctx.getPipeline(), "session");
				session.processChanelBuffer(ChannelBuffers.wrappedBuffer(takeHead()));
				return;
			}
		} else if (first >= 'A' && first <= 'Z') {
			// an HTTP request: the decoder gets what came so far, the request comes back here
			ChannelPipeline pipeline = ctx.getPipeline();
			// Both codecs go before this handler, so the decoded request comes back up to
			// messageReceived and responses pass the encoder.
			HttpRequestDecoder decoder = new HttpRequestDecoder();
			pipeline.addBefore(ctx.getName(), "httpDecoder", decoder);
			pipeline.addBefore(ctx.getName(), "httpEncoder", new HttpResponseEncoder());
			// The buffered bytes have already passed the decoder's position, so they are replayed
			// into it through its own context.
			decoder.handleUpstream(pipeline.getContext(decoder),
				new UpstreamMessageEvent(ctx.getChannel(), ChannelBuffers.wrappedBuffer(takeHead()), e.getRemoteAddress()));
			return;
		}
		// Reached for a first byte that is neither the signature tag nor an upper-case letter, and
		// for a mismatching signature.
		Core.logger.warn("Подключение {} закрыто: неизвестный протокол", ctx.getChannel().getRemoteAddress());
		ctx.getChannel().close();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Until the hand-over, any error ends the connection.
		Core.logger.error("MultiProtocolServerHandler", e.getCause());
		ctx.getChannel().close();
	}

	/**
	 * The bytes received so far, in an array of their exact size (as ClientSession takes them).
	 */
	private byte[] takeHead() {
		byte[] data = new byte[head.readableBytes()];
		head.readBytes(data);
		return data;
	}

	/**
	 * Puts a ClientSession in place of this handler; it starts as if the connection was new.
	 */
	private ClientSession startSession(ChannelPipeline pipeline, String name) throws Exception {
		ClientSession session = new ClientSession();
		pipeline.replace(this, name, session);
		// The channel was already connected when the session entered the pipeline, so its start is
		// run here by hand.
		session.initConnection(pipeline.getContext(session));
		return session;
	}

	private void upgrade(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
		// Anything but a GET with "Upgrade: websocket" is answered 400, and the connection closes
		// once that is written.
		if (request.getMethod() != HttpMethod.GET || !"websocket".equalsIgnoreCase(request.headers().get(HttpHeaders.Names.UPGRADE))) {
			ctx.getChannel().write(new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST))
				.addListener(ChannelFutureListener.CLOSE);
			return;
		}
		String location = "ws://" + request.headers().get(HttpHeaders.Names.HOST) + request.getUri();
		// Any requested subprotocol is accepted; extensions are not allowed.
		WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(location,
			WebSocketServerHandshaker.SUB_PROTOCOL_WILDCARD, false);
		WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
		// Null for a WebSocket version the factory does not support; the reply lists the supported
		// ones, then the connection closes.
		if (handshaker == null) {
			factory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel()).addListener(ChannelFutureListener.CLOSE);
			return;
		}
		// puts the frame decoder and encoder in place of the HTTP ones
		handshaker.handshake(ctx.getChannel(), request);
		ChannelPipeline pipeline = ctx.getPipeline();
		// The adapter goes before this handler, which startSession then replaces, so frames pass
		// through the adapter before reaching the session.
		pipeline.addBefore(ctx.getName(), "ws", new WebSocketAdapter(handshaker));
		startSession(pipeline, "session");
	}

	/**
	 * Between the frames and the session: passes the payload of binary frames up as the received
	 * stream and sends what the session writes as binary frames. The session counts the bytes it
	 * writes, so write completions report the payload of each frame, not the bytes on the wire.
	 */
	private static class WebSocketAdapter extends SimpleChannelHandler {

		private final WebSocketServerHandshaker handshaker;
		/** Whether the message being continued is binary. */
		private boolean binary;

		WebSocketAdapter(WebSocketServerHandshaker handshaker) {
			this.handshaker = handshaker;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			Object frame = e.getMessage();
			// Only the first frame of a message says text or binary; continuation frames take the
			// kind of the message they continue.
			if (frame instanceof BinaryWebSocketFrame || frame instanceof TextWebSocketFrame)
				binary = frame instanceof BinaryWebSocketFrame;
			// Text payloads, including text continuations, are dropped.
			if (frame instanceof BinaryWebSocketFrame || (frame instanceof ContinuationWebSocketFrame && binary)) {
				ChannelBuffer content = ((WebSocketFrame) frame).getBinaryData();
				byte[] data = new byte[content.readableBytes()];
				content.readBytes(data);
				// No empty buffer is passed up to the session.
				if (data.length != 0)
					Channels.fireMessageReceived(ctx, ChannelBuffers.wrappedBuffer(data), e.getRemoteAddress());
			} else if (frame instanceof PingWebSocketFrame) {
				// RFC 6455 has the pong carry the ping's payload.
				ctx.getChannel().write(new PongWebSocketFrame(((WebSocketFrame) frame).getBinaryData()));
			} else if (frame instanceof CloseWebSocketFrame) {
				// The handshaker answers the client's close frame and ends the connection.
				handshaker.close(ctx.getChannel(), (CloseWebSocketFrame) frame);
			}
		}

		@Override
		public void writeRequested(final ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			// Other messages, such as frames the handshaker writes, pass down unchanged.
			if (!(e.getMessage() instanceof ChannelBuffer)) {
				super.writeRequested(ctx, e);
				return;
			}
			ChannelBuffer data = (ChannelBuffer) e.getMessage();
			// Taken before the buffer is wrapped, so the count is the payload length without the
			// frame header.
			final int size = data.readableBytes();
			e.getFuture().addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) {
					// A failed write reports no bytes.
					if (future.isSuccess())
						Channels.fireWriteComplete(ctx, size);
				}
			});
			// The caller's future goes with the frame, so the caller sees how the frame's write
			// ended.
			Channels.write(ctx, e.getFuture(), new BinaryWebSocketFrame(data), e.getRemoteAddress());
		}

		/**
		 * Completions from below count frame headers too; passing them up would also count each
		 * write twice.
		 */
		@Override
		public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
			// reported per frame by writeRequested
		}
	}
}
