package sgcc.nds.util.net;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import sgcc.nds.jdbc.driver.NdsConnection;

/**
 * Packet framing of one link to the NDS server, with the optional body encryption and keepalive.
 *
 * <p><b>Framing.</b> Every packet is a {@link PacketHeader} (four little-endian ints: type, option,
 * group, body length) followed by the body. Types: 1 version, 2 database, 4 login, 5 request (an
 * {@code NdsMsg}), 8 load probe, 9 gate query, {@value #TYPE_KEEPALIVE} keepalive and
 * {@value #TYPE_KEY_EXCHANGE} key exchange. {@link #sendMessage} sends option 0 and group 0,
 * {@link #sendMessage_option} sets the option, {@link #sendMessage_for_balance} the group.
 * {@link #readPacketHeader()} reads the next header and returns the (plain) body length;
 * {@link #readMessage} then copies the body, at most the body length.
 *
 * <p><b>Key exchange.</b> With send_encrypt or recv_decrypt the constructor opens the link with a
 * key-exchange packet: option = sec_mode, group = flags (1 send_encrypt, 2 recv_decrypt, 4 sm),
 * body = int length + the client's 16-byte body key encrypted with the public key of the PEM (or
 * DER) certificate at server_cert_path, then int length + the DER certificate of the PKCS#12 at
 * jdbc_p12_path. The server answers with a key-exchange packet: option 1 and body = int length +
 * the server's 16-byte body key encrypted with that client certificate's public key; option 0
 * refuses, the body then holding the reason as UTF-8 text. The keys are encrypted with
 * RSA/ECB/OAEPPadding (SHA-256, MGF1 SHA-256). The PKCS#12 is opened with the empty password (no
 * caller hands a password down to this class); its first key entry is used.
 *
 * <p><b>Bodies.</b> Under send_encrypt every non-empty body sent is encrypted with the client's key,
 * under recv_decrypt every non-empty body received is decrypted with the server's key. The cipher
 * is AES/GCM/NoPadding, or SM4/GCM/NoPadding from the BouncyCastle provider (bcprov, optional
 * dependency) when sm is set; the encrypted body is a fresh random 12-byte IV followed by the
 * ciphertext with its 16-byte tag, and the header carries that encrypted length. Headers are never
 * encrypted.
 *
 * <p><b>Keepalive.</b> {@link #enableKeepaliveFeature()} starts a timer that every
 * {@link #keepaliveInterval} milliseconds checks the link: when no packet went either way during
 * the whole last period and the connection's lock is free, it sends a header-only keepalive packet
 * (type {@value #TYPE_KEEPALIVE}, length 0) under that lock. The server answers nothing.
 * {@link #stopTimer()} stops it.
 */
public class PacketNet
{
	/** Packet type of the header-only keepalive packet. */
	public static final int TYPE_KEEPALIVE = 10;
	/** Packet type of the key-exchange request and reply. */
	public static final int TYPE_KEY_EXCHANGE = 11;

	/** Keepalive period in milliseconds (package-visible so tests can shorten it). */
	static volatile long keepaliveInterval = 30000L;

	/** One daemon thread runs the keepalive checks of every connection. */
	static final ScheduledThreadPoolExecutor KEEPALIVE_TIMER = new ScheduledThreadPoolExecutor(1, new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "nds-keepalive");
			t.setDaemon(true);
			return t;
		}
	});
	static
	{
		// Cancelled keepalive tasks leave the shared queue at once, so closed links leave nothing
		// scheduled.
		KEEPALIVE_TIMER.setRemoveOnCancelPolicy(true);
	}

	/**
	 * The empty password opens both the store and its key entry.
	 */
	private static final char[] P12_PASSWORD = new char[0];
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static Provider bcProvider;

	private final InputStream in;
	private final OutputStream out;
	private final Lock lock;
	/**
	 * Every write holds this monitor, so a header and its body stay together when the keepalive
	 * thread and a caller send at once. It also covers the re-init of sendCipher.
	 */
	private final Object writeMonitor = new Object();
	private final PacketHeader header = new PacketHeader();
	private final byte[] readHead = new byte[PacketHeader.SIZE];
	private final byte[] writeHead = new byte[PacketHeader.SIZE];

	private Cipher sendCipher;
	private Key sendKey;
	private Cipher recvCipher;
	private Key recvKey;

	/** Decrypted body of the current packet, or null when the body is still on the stream. */
	private byte[] plain;
	private int plainPos;
	/** Body bytes of the current packet not yet handed out. */
	private int remaining;

	/** Set by any packet sent or read; cleared by the keepalive check. */
	private volatile boolean active;
	private ScheduledFuture<?> timer;
	private NdsConnection conn_me;

	public PacketNet(InputStream in, OutputStream out, boolean send_encrypt, boolean recv_decrypt,
					 String server_cert_path, String jdbc_p12_path) throws IOException
	{
		this(in, out, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, null, false, 0);
	}

	public PacketNet(InputStream in, OutputStream out, boolean send_encrypt, boolean recv_decrypt,
					 String server_cert_path, String jdbc_p12_path, int sec_mode) throws IOException
	{
		this(in, out, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, null, false, sec_mode);
	}

	/**
	 * @param lock the connection's lock, taken by the keepalive timer (a private lock when null)
	 * @param is_sm SM4 instead of AES for the bodies
	 * @param sec_mode sent to the server in the key-exchange packet
	 */
	public PacketNet(InputStream in, OutputStream out, boolean send_encrypt, boolean recv_decrypt,
					 String server_cert_path, String jdbc_p12_path, Lock lock, boolean is_sm, int sec_mode) throws IOException
	{
		this.in = in;
		this.out = out;
		// With a private lock, tryLock in keepalive never fails because of caller work.
		this.lock = lock != null ? lock : new ReentrantLock();
		if (send_encrypt || recv_decrypt)
		{
			try
			{
				exchangeKeys(send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, is_sm, sec_mode);
			}
			catch (GeneralSecurityException e)
			{
				// Every key-exchange failure, runtime ones included, reaches the caller as an
				// IOException.
				throw new IOException("key exchange failed: " + e.getMessage(), e);
			}
			catch (RuntimeException e)
			{
				throw new IOException("key exchange failed: " + e, e);
			}
		}
	}

	private void exchangeKeys(boolean send_encrypt, boolean recv_decrypt, String server_cert_path,
							  String jdbc_p12_path, boolean is_sm, int sec_mode) throws IOException, GeneralSecurityException
	{
		Certificate serverCert;
		InputStream f = new FileInputStream(server_cert_path);
		try
		{
			serverCert = CertificateFactory.getInstance("X.509").generateCertificate(f);
		}
		finally
		{
			f.close();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		f = new FileInputStream(jdbc_p12_path);
		try
		{
			ks.load(f, P12_PASSWORD);
		}
		finally
		{
			f.close();
		}
		PrivateKey clientKey = null;
		Certificate clientCert = null;
		// The loop stops at the first key entry, in the order the keystore enumerates aliases.
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && clientKey == null; )
		{
			String alias = e.nextElement();
			if (ks.isKeyEntry(alias))
			{
				clientKey = (PrivateKey) ks.getKey(alias, P12_PASSWORD);
				clientCert = ks.getCertificate(alias);
			}
		}
		if (clientKey == null || clientCert == null)
		{
			throw new IOException(jdbc_p12_path + " holds no private key with its certificate");
		}

		byte[] mine = new byte[16];
		RANDOM.nextBytes(mine);
		byte[] wrapped = rsa(Cipher.ENCRYPT_MODE, serverCert.getPublicKey()).doFinal(mine);
		byte[] cert = clientCert.getEncoded();
		// The 8 bytes are the two int length prefixes. For example, a 256-byte wrapped key
		// (2048-bit RSA) and a 900-byte certificate give a 1164-byte body.
		byte[] body = new byte[8 + wrapped.length + cert.length];
		PacketHeader.putInt(body, 0, wrapped.length);
		System.arraycopy(wrapped, 0, body, 4, wrapped.length);
		PacketHeader.putInt(body, 4 + wrapped.length, cert.length);
		System.arraycopy(cert, 0, body, 8 + wrapped.length, cert.length);
		int flags = (send_encrypt ? 1 : 0) | (recv_decrypt ? 2 : 0) | (is_sm ? 4 : 0);
		// sendCipher is still null here, so this packet goes out in plain. It must be the first
		// packet on the link.
		writePacket(TYPE_KEY_EXCHANGE, sec_mode, flags, body, 0, body.length);

		// recvCipher is still null, so the reply is read in plain.
		int len = readPacketHeader();
		byte[] reply = new byte[len];
		readMessage(reply, 0, len);
		if (header.getPacketType() != TYPE_KEY_EXCHANGE)
		{
			throw new IOException("the server did not answer the key exchange (packet type " + header.getPacketType() + ")");
		}
		if (header.getPacketOption() != 1)
		{
			throw new IOException("the server refused the key exchange: " + new String(reply, "UTF-8"));
		}
		int n = PacketHeader.getInt(reply, 0);
		// n must fit in the reply after its own 4-byte length.
		if (n < 0 || n > len - 4)
		{
			throw new IOException("bad key-exchange reply");
		}
		byte[] theirs = rsa(Cipher.DECRYPT_MODE, clientKey).doFinal(reply, 4, n);

		String alg = is_sm ? "SM4" : "AES";
		if (send_encrypt)
		{
			sendKey = new SecretKeySpec(mine, alg);
			sendCipher = bodyCipher(alg);
		}
		if (recv_decrypt)
		{
			recvKey = new SecretKeySpec(theirs, alg);
			recvCipher = bodyCipher(alg);
		}
	}

	private static Cipher rsa(int mode, Key key) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
		c.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		return c;
	}

	private static Cipher bodyCipher(String alg) throws GeneralSecurityException, IOException
	{
		if (!"SM4".equals(alg))
		{
			return Cipher.getInstance("AES/GCM/NoPadding");
		}
		synchronized (PacketNet.class)
		{
			// A provider already registered as "BC" is used first. Otherwise one is built by
			// reflection, which keeps bcprov optional at compile time. It is not registered and is
			// cached under the class lock.
			if (bcProvider == null)
			{
				bcProvider = Security.getProvider("BC");
			}
			if (bcProvider == null)
			{
				try
				{
					bcProvider = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
				}
				catch (Exception e)
				{
					throw new IOException("sm=true needs the BouncyCastle provider (bcprov) on the class path");
				}
			}
		}
		return Cipher.getInstance("SM4/GCM/NoPadding", bcProvider);
	}

	/** Sends one packet with option 0 and group 0. */
	public void sendMessage(int type, byte[] buf, int off, int len) throws IOException
	{
		writePacket(type, 0, 0, buf, off, len);
	}

	/** Sends one packet with the given option and group 0. */
	public void sendMessage_option(int type, byte[] buf, int off, int len, int option) throws IOException
	{
		writePacket(type, option, 0, buf, off, len);
	}

	/** Sends one packet to the gate with option 0 and the group id (URL option "group"). */
	public void sendMessage_for_balance(int type, byte[] buf, int off, int len, int group) throws IOException
	{
		writePacket(type, 0, group, buf, off, len);
	}

	private void writePacket(int type, int option, int group, byte[] buf, int off, int len) throws IOException
	{
		synchronized (writeMonitor)
		{
			// Empty bodies go out unencrypted with length 0, matching the read side, which
			// decrypts only when len > 0.
			if (sendCipher != null && len > 0)
			{
				try
				{
					byte[] iv = new byte[IV_LEN];
					RANDOM.nextBytes(iv);
					// Each packet gets a fresh random IV; GCM must not reuse an IV under one key.
					sendCipher.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(TAG_BITS, iv));
					// getOutputSize covers the ciphertext plus the 16-byte tag: 100 plain bytes
					// give 12 + 116 = 128 bytes on the wire.
					byte[] sealed = new byte[IV_LEN + sendCipher.getOutputSize(len)];
					System.arraycopy(iv, 0, sealed, 0, IV_LEN);
					// len becomes the encrypted length that the header carries.
					len = IV_LEN + sendCipher.doFinal(buf, off, len, sealed, IV_LEN);
					buf = sealed;
					off = 0;
				}
				catch (GeneralSecurityException e)
				{
					throw new IOException("cannot encrypt the packet: " + e.getMessage(), e);
				}
			}
			PacketHeader.encode(writeHead, 0, type, option, group, len);
			out.write(writeHead, 0, PacketHeader.SIZE);
			if (len > 0)
			{
				out.write(buf, off, len);
			}
			out.flush();
		}
		// A keepalive does not count as traffic; if it did, the next check would only clear the
		// flag and keepalives would go out every other period.
		if (type != TYPE_KEEPALIVE)
		{
			active = true;
		}
	}

	/**
	 * Reads the next packet header (dropping what is left of the previous body) and returns the body
	 * length; under recv_decrypt the body is read and decrypted here and its plain length returned.
	 */
	public int readPacketHeader() throws IOException
	{
		// Any unread rest of the previous body is dropped, so the header read starts at a packet
		// boundary.
		skipRemaining();
		readFully(readHead, 0, PacketHeader.SIZE);
		header.decode(readHead, 0);
		// Any packet read counts as traffic for the keepalive check.
		active = true;
		int len = header.getPacketLength();
		// A header with the high bit of its length byte set yields a negative length.
		if (len < 0)
		{
			throw new IOException("bad packet length " + len);
		}
		plain = null;
		plainPos = 0;
		remaining = len;
		if (recvCipher != null && len > 0)
		{
			byte[] wire = new byte[len];
			// The whole encrypted body is read before the checks, so even a failing packet leaves
			// the stream at the next header.
			readFully(wire, 0, len);
			if (len < IV_LEN)
			{
				throw new IOException("encrypted packet too short");
			}
			try
			{
				recvCipher.init(Cipher.DECRYPT_MODE, recvKey, new GCMParameterSpec(TAG_BITS, wire, 0, IV_LEN));
				// doFinal checks the tag, so a body changed on the way or sealed with another key
				// fails here.
				plain = recvCipher.doFinal(wire, IV_LEN, len - IV_LEN);
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException("cannot decrypt the packet: " + e.getMessage(), e);
			}
			// From here remaining counts plain bytes, 28 fewer than on the wire.
			remaining = plain.length;
		}
		return remaining;
	}

	/**
	 * Copies the body of the packet whose header was read last into buf, at most len bytes and at
	 * most the body length, and returns the number of bytes copied. A body longer than len is cut.
	 */
	public int readMessage(byte[] buf, int off, int len) throws IOException
	{
		// A body longer than len is cut and its rest skipped below, so each packet allows one
		// readMessage; a second call returns 0.
		int n = Math.min(len, remaining);
		if (n < 0)
		{
			n = 0;
		}
		if (plain != null)
		{
			System.arraycopy(plain, plainPos, buf, off, n);
			plainPos += n;
		}
		else
		{
			readFully(buf, off, n);
		}
		remaining -= n;
		skipRemaining();
		return n;
	}

	/** Header of the last packet read. */
	public PacketHeader getPacketHeader()
	{
		return header;
	}

	private void skipRemaining() throws IOException
	{
		if (plain == null)
		{
			while (remaining > 0)
			{
				// skip may return 0 while the stream is still open. A one-byte read tells a slow
				// stream from its end.
				long s = in.skip(remaining);
				if (s <= 0)
				{
					if (in.read() < 0)
					{
						throw new EOFException("connection closed by the server");
					}
					s = 1;
				}
				remaining -= (int) s;
			}
		}
		remaining = 0;
		plain = null;
	}

	private void readFully(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			// read may return fewer bytes than asked, so it loops until all have arrived.
			int n = in.read(b, off, len);
			if (n < 0)
			{
				throw new EOFException("connection closed by the server");
			}
			off += n;
			len -= n;
		}
	}

	/** The connection this link belongs to; the keepalive timer logs its failures there. */
	public void setConn_me(NdsConnection conn)
	{
		this.conn_me = conn;
	}

	/** Starts the keepalive timer (once). */
	public synchronized void enableKeepaliveFeature()
	{
		if (timer != null)
		{
			return;
		}
		// The period is read once, so changing keepaliveInterval only affects timers started
		// afterwards.
		long period = keepaliveInterval;
		timer = KEEPALIVE_TIMER.scheduleWithFixedDelay(new Runnable()
		{
			public void run()
			{
				keepalive();
			}
		}, period, period, TimeUnit.MILLISECONDS);
	}

	private void keepalive()
	{
		// The first check after traffic only clears the flag. A keepalive goes out after one whole
		// quiet period, so with 30000 ms it comes 30 to 60 s after the last packet.
		if (active)
		{
			active = false;
			return;
		}
		// tryLock keeps the timer thread from waiting behind a running statement; a busy
		// connection skips this round.
		if (!lock.tryLock())
		{
			return;
		}
		try
		{
			writePacket(TYPE_KEEPALIVE, 0, 0, null, 0, 0);
		}
		catch (IOException e)
		{
			// After the first failed send the timer stops for good; nothing retries it.
			stopTimer();
			// conn_me is read once so the check and the use see the same connection.
			NdsConnection conn = conn_me;
			if (conn != null && conn.ndsTrace != null)
			{
				conn.ndsTrace.logConnectInfo("keepalive to server pid " + conn.serverPid + " failed: " + e.getMessage());
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/** Stops the keepalive timer; does nothing when it is not running. */
	public synchronized void stopTimer()
	{
		if (timer != null)
		{
			// cancel(false) lets a check already running finish.
			timer.cancel(false);
			timer = null;
		}
	}
}
