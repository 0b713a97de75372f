/*
 * Reads single values from an SNMP agent over UDP for a script. get builds a GET message through
 * encodeGet, tlv, integer and base128 from the version, the community, a random request id and the
 * OID. It sends the message on a socket that is opened on first use and kept until close, then
 * decodes the answer with Reader, descending to the first variable binding. Answers with another
 * request id are skipped, and each receive timeout leads to a resend until retries+1 sends are
 * used up. Host, port and the other settings are read at every call, so they may change between
 * calls.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.mozilla.javascript.Scriptable;

/**
 * SNMP client of a script (Net.createSnmp): reads values by OID with GET requests of SNMP v2c
 * (or v1) over UDP. No SNMP library is at hand, so the few BER structures of a GET are written
 * and read here. Closed with its task.
 */
public class SNMP extends SmartScriptableObject implements Closeable
{
	/**
	 * Universal BER tags used in a GET message and its answer; Reader.value also decodes INTEGER,
	 * OCTET_STRING and OID values.
	 */
	private static final int SEQUENCE = 0x30, INTEGER = 0x02, OCTET_STRING = 0x04, NULL = 0x05, OID = 0x06;
	private static final int GET_REQUEST = 0xA0, RESPONSE = 0xA2;
	/**
	 * Application tags of the SNMP value types that Reader.value decodes; the counter, gauge and
	 * timeticks types are read as unsigned.
	 */
	private static final int IP_ADDRESS = 0x40, COUNTER32 = 0x41, GAUGE32 = 0x42, TIMETICKS = 0x43, COUNTER64 = 0x46;

	private final Task task;
	/**
	 * Opened lazily by get and reused by later calls; close sets it back to null, so a later get
	 * opens a new one.
	 */
	private DatagramSocket socket;
	private String host;
	private int port = 161;
	private String community = "public";
	/**
	 * Only 1 selects SNMPv1 (version field 0); any other value is sent as v2c (version field 1).
	 */
	private int version = 2;
	private int timeout = 3000;
	/**
	 * Number of resends after a timeout: the request goes out retries+1 times, so the defaults
	 * wait up to about 6 s in all. A negative value sends nothing and ends in the no-answer
	 * exception.
	 */
	private int retries = 1;

	public SNMP(Task task, Scriptable scope)
	{
		this.task = task;
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "SNMP";
	}

	@PropertyTag
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }

	@PropertyTag
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	@PropertyTag
	public String getCommunity() { return community; }
	public void setCommunity(String community) { this.community = community; }

	/** 1 - SNMPv1, 2 - SNMPv2c */
	@PropertyTag
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }

	/** Wait for an answer, ms */
	@PropertyTag
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }

	@PropertyTag
	public int getRetries() { return retries; }
	public void setRetries(int retries) { this.retries = retries; }

	/**
	 * Value of the OID ("1.3.6.1.2.1.1.1.0"): a number, a string (octet string, OID, IP address)
	 * or null when the agent has no such object.
	 */
	@FunctionTag
	public Object get(String oid) throws IOException
	{
		if (host == null || host.isEmpty())
			throw new InformException("SNMP: не задан адрес агента");
		// Drawn once per call, so every resend of this call carries the same id and an answer to
		// any of them is accepted. Starting at 1 keeps the id positive.
		int requestId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
		byte[] request = encodeGet(requestId, oid);
		if (socket == null)
			socket = new DatagramSocket();
		// Set on each call so a changed timeout applies; it bounds each single receive, not the
		// whole call.
		socket.setSoTimeout(timeout);
		InetAddress address = InetAddress.getByName(host);
		// Large enough for any UDP payload. The Reader is limited to the received length, so
		// leftovers of a longer earlier answer are never read.
		byte[] buffer = new byte[65535];
		for (int attempt = 0; attempt <= retries; attempt++)
		{
			// Lets the task's host run before each send, when there is a task with a host.
			idle();
			socket.send(new DatagramPacket(request, request.length, address, port));
			try
			{
				while (true)
				{
					DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
					socket.receive(answer);
					Reader r = new Reader(buffer, answer.getLength());
					// enter reads only a header and stays inside the element, while skip jumps
					// over the whole element. This order walks message, version, community, PDU,
					// request id, error status, error index, the binding list and its first
					// binding.
					r.enter(SEQUENCE);
					r.skip(); // version
					r.skip(); // community
					r.enter(RESPONSE);
					if (((Number)r.value()).intValue() != requestId)
						continue; // answer to an earlier attempt
					int status = ((Number)r.value()).intValue();
					r.skip(); // error index
					// A nonzero error status ends the call with an exception instead of a retry.
					if (status != 0)
						throw new InformException("SNMP: агент вернул ошибку " + status + " для " + oid);
					r.enter(SEQUENCE);
					r.enter(SEQUENCE);
					r.skip(); // name
					return r.value();
				}
			}
			catch (SocketTimeoutException ex)
			{
				// next attempt
			}
		}
		throw new InformException("SNMP: нет ответа от " + host + ':' + port);
	}

	@Override
	@FunctionTag
	public void close()
	{
		if (socket != null)
		{
			socket.close();
			socket = null;
		}
	}

	private void idle()
	{
		ServerSideHost h = task == null ? null : task.getHost();
		if (h != null)
			h.idle();
	}

	private byte[] encodeGet(int requestId, String oid)
	{
		// One variable binding: the encoded OID paired with an empty NULL value, since a GET asks
		// for the value rather than supplying one.
		byte[] varbind = tlv(SEQUENCE, concat(tlv(OID, encodeOid(oid)), tlv(NULL, new byte[0])));
		// The PDU holds the request id, error status 0, error index 0 and the list with the single
		// binding.
		byte[] pdu = tlv(GET_REQUEST, concat(integer(requestId), integer(0), integer(0), tlv(SEQUENCE, varbind)));
		return tlv(SEQUENCE, concat(integer(version == 1 ? 0 : 1),
				tlv(OCTET_STRING, community.getBytes(StandardCharsets.ISO_8859_1)), pdu));
	}

	private static byte[] encodeOid(String oid)
	{
		// A leading dot is dropped, so ".1.3.6" and "1.3.6" encode alike. A part that is not a
		// number makes parseLong throw NumberFormatException.
		String[] parts = oid.trim().replaceFirst("^\\.", "").split("\\.");
		if (parts.length < 2)
			throw new InformException("SNMP: неверный OID " + oid);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one subidentifier, first*40+second, so "1.3.6.1.2.1.1.1.0"
		// starts with 43 (0x2B).
		base128(out, Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]));
		for (int i = 2; i < parts.length; i++)
			base128(out, Long.parseLong(parts[i]));
		return out.toByteArray();
	}

	private static void base128(ByteArrayOutputStream out, long v)
	{
		// n counts the 7-bit groups above the lowest one. Each group is written high-first with
		// bit 0x80 set, and the last group without it; for 300, n is 1 and the bytes are 0x82
		// 0x2C.
		int n = 0;
		for (long t = v; t >= 0x80; t >>>= 7)
			n++;
		for (int i = n; i > 0; i--)
			out.write((int)((v >>> (7 * i)) & 0x7F) | 0x80);
		out.write((int)(v & 0x7F));
	}

	private static byte[] integer(int v)
	{
		// toByteArray gives the shortest two's-complement form, with a leading zero when the top
		// bit would be set: 0 becomes 00 and 200 becomes 00 C8.
		byte[] b = java.math.BigInteger.valueOf(v).toByteArray();
		return tlv(INTEGER, b);
	}

	private static byte[] tlv(int type, byte[] value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type);
		int len = value.length;
		// Short length form below 128. Otherwise 0x81 with one length byte, or 0x82 with two
		// bytes, which covers lengths up to 65535.
		if (len < 0x80)
			out.write(len);
		else if (len < 0x100)
		{
			out.write(0x81);
			out.write(len);
		}
		else
		{
			out.write(0x82);
			out.write(len >> 8);
			out.write(len & 0xFF);
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** Sequential reader of BER elements */
	private static class Reader
	{
		final byte[] data;
		final int end;
		int pos;

		Reader(byte[] data, int end)
		{
			this.data = data;
			this.end = end;
		}

		private int header(int[] type)
		{
			// At least a tag byte and a length byte must remain. The length check after the
			// long-form bytes keeps later reads of the content within end.
			if (pos + 2 > end)
				throw new InformException("SNMP: неверный ответ агента");
			type[0] = data[pos++] & 0xFF;
			int len = data[pos++] & 0xFF;
			// Long form: the low 7 bits say how many big-endian bytes hold the length, so 0x82
			// 0x01 0x00 means 256.
			if (len >= 0x80)
			{
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++)
					len = (len << 8) | (data[pos++] & 0xFF);
			}
			if (len < 0 || pos + len > end)
				throw new InformException("SNMP: неверный ответ агента");
			return len;
		}

		void enter(int expected)
		{
			int[] type = new int[1];
			header(type);
			if (type[0] != expected)
				throw new InformException("SNMP: неверный ответ агента");
		}

		void skip()
		{
			pos += header(new int[1]);
		}

		Object value()
		{
			int[] type = new int[1];
			int len = header(type);
			int start = pos;
			pos += len;
			switch (type[0])
			{
				case INTEGER:
					// Signed value; a zero-length integer is read as 0 by giving BigInteger a
					// single zero byte.
					return new java.math.BigInteger(len == 0 ? new byte[1] : java.util.Arrays.copyOfRange(data, start, start + len)).doubleValue();
				case COUNTER32:
				case GAUGE32:
				case TIMETICKS:
				case COUNTER64:
					// Signum 1 reads the bytes as unsigned, so FF FF FF FF gives 4294967295 rather
					// than -1.
					return new java.math.BigInteger(1, java.util.Arrays.copyOfRange(data, start, start + len)).doubleValue();
				case OCTET_STRING:
					return new String(data, start, len, StandardCharsets.UTF_8);
				case IP_ADDRESS:
				{
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < len; i++)
						sb.append(i == 0 ? "" : ".").append(data[start + i] & 0xFF);
					return sb.toString();
				}
				case OID:
				{
					StringBuilder sb = new StringBuilder();
					long v = 0;
					boolean first = true;
					for (int i = start; i < start + len; i++)
					{
						// Each subidentifier gathers 7 bits per byte until a byte without 0x80
						// ends it, so 0x82 0x2C gives 300.
						v = (v << 7) | (data[i] & 0x7F);
						if ((data[i] & 0x80) == 0)
						{
							if (first)
							{
								// The first subidentifier holds two arcs, and the first arc is
								// capped at 2: 43 gives 1.3 and 100 gives 2.20.
								long a = Math.min(v / 40, 2);
								sb.append(a).append('.').append(v - a * 40);
								first = false;
							}
							else
								sb.append('.').append(v);
							v = 0;
						}
					}
					return sb.toString();
				}
				default:
					// NULL, noSuchObject, noSuchInstance, endOfMibView
					return null;
			}
		}
	}
}
