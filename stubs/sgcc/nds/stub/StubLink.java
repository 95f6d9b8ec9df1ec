// This file stands in for the NDS server: it is the server side of the packet framing that the
// driver's sgcc.nds.util.net.PacketNet speaks (header, key exchange, encrypted bodies, keepalive).
package sgcc.nds.stub;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import sgcc.nds.util.net.PacketHeader;
import sgcc.nds.util.net.PacketNet;

/**
 * Server side of one client link: reads and writes packets (16-byte header of four little-endian
 * ints type, option, group, body length, then the body), answers the key-exchange packet itself and
 * drops keepalive packets. The wire format is described in {@link PacketNet}. The gate also speaks
 * through one (no options, so no key exchange) when it probes a worker's load.
 *
 * <p>Options used (from the stand-in's start options, without "--"): {@code server-p12} (PKCS#12
 * with the server's key and certificate), {@code server-p12-pass} (its password, default empty),
 * {@code client-cert} (optional certificate the client must show).
 */
public class StubLink
{
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static Provider bc;

	/** Last packet read: its type and group, and its body (plain). */
	public int type, group;
	public byte[] body;

	private final InputStream in;
	private final OutputStream out;
	private final Map<String, String> opts;
	private Cipher recvCipher, sendCipher;
	private Key recvKey, sendKey;

	public StubLink(InputStream in, OutputStream out, Map<String, String> opts)
	{
		this.in = in;
		this.out = out;
		this.opts = opts != null ? opts : Collections.<String, String>emptyMap();
	}

	/** Reads the next client packet; false at end of stream. */
	public boolean read() throws IOException
	{
		while (true)
		{
			byte[] h = in.readNBytes(PacketHeader.SIZE);
			if (h.length == 0)
			{
				return false;
			}
			if (h.length < PacketHeader.SIZE)
			{
				throw new EOFException("client closed the link inside a header");
			}
			ByteBuffer bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			int t = bb.getInt(), o = bb.getInt(), g = bb.getInt(), len = bb.getInt();
			if (len < 0)
			{
				throw new IOException("bad packet length " + len);
			}
			byte[] b = in.readNBytes(len);
			if (b.length < len)
			{
				throw new EOFException("client closed the link inside a body");
			}
			if (t == PacketNet.TYPE_KEEPALIVE)
			{
				continue;
			}
			if (t == PacketNet.TYPE_KEY_EXCHANGE)
			{
				exchange(o, g, b);
				continue;
			}
			if (recvCipher != null && len > 0)
			{
				b = crypt(recvCipher, Cipher.DECRYPT_MODE, recvKey, b, 0, len);
			}
			type = t;
			group = g;
			body = b;
			return true;
		}
	}

	/** Writes one packet (group 0), encrypting a non-empty body when the client asked for recv_decrypt. */
	public synchronized void write(int type, int option, byte[] body, int off, int len) throws IOException
	{
		if (sendCipher != null && len > 0)
		{
			body = crypt(sendCipher, Cipher.ENCRYPT_MODE, sendKey, body, off, len);
			off = 0;
			len = body.length;
		}
		ByteBuffer h = ByteBuffer.allocate(PacketHeader.SIZE).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(type).putInt(option).putInt(0).putInt(len);
		out.write(h.array());
		if (len > 0)
		{
			out.write(body, off, len);
		}
		out.flush();
	}

	/**
	 * Key exchange: option = the client's sec_mode, group = flags (1 send_encrypt, 2 recv_decrypt,
	 * 4 sm), body = wrapped client key + client certificate. Answers with the server's key wrapped
	 * for that certificate, or refuses (option 0 + reason) and closes the link.
	 */
	private void exchange(int secMode, int flags, byte[] b) throws IOException
	{
		try
		{
			String p12 = opts.get("server-p12");
			if (p12 == null)
			{
				throw new GeneralSecurityException("the stand-in was started without --server-p12");
			}
			char[] pass = opts.getOrDefault("server-p12-pass", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream f = new FileInputStream(p12))
			{
				ks.load(f, pass);
			}
			PrivateKey serverKey = null;
			for (String alias : Collections.list(ks.aliases()))
			{
				if (serverKey == null && ks.isKeyEntry(alias))
				{
					serverKey = (PrivateKey) ks.getKey(alias, pass);
				}
			}
			if (serverKey == null)
			{
				throw new GeneralSecurityException(p12 + " holds no private key");
			}
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			byte[] wrapped = new byte[bb.getInt()];
			bb.get(wrapped);
			byte[] cert = new byte[bb.getInt()];
			bb.get(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate clientCert = cf.generateCertificate(new ByteArrayInputStream(cert));
			String expected = opts.get("client-cert");
			if (expected != null)
			{
				try (InputStream f = new FileInputStream(expected))
				{
					if (!Arrays.equals(cf.generateCertificate(f).getEncoded(), clientCert.getEncoded()))
					{
						throw new GeneralSecurityException("the client certificate is not the one this server accepts");
					}
				}
			}
			byte[] clientKey = rsa(Cipher.DECRYPT_MODE, serverKey).doFinal(wrapped);
			byte[] mine = new byte[16];
			RANDOM.nextBytes(mine);
			byte[] w = rsa(Cipher.ENCRYPT_MODE, clientCert.getPublicKey()).doFinal(mine);
			String alg = (flags & 4) != 0 ? "SM4" : "AES";
			Cipher rc = (flags & 1) != 0 ? bodyCipher(alg) : null;
			Cipher sc = (flags & 2) != 0 ? bodyCipher(alg) : null;
			ByteBuffer reply = ByteBuffer.allocate(4 + w.length).order(ByteOrder.LITTLE_ENDIAN);
			reply.putInt(w.length).put(w);
			write(PacketNet.TYPE_KEY_EXCHANGE, 1, reply.array(), 0, reply.capacity());
			recvCipher = rc;
			recvKey = new SecretKeySpec(clientKey, alg);
			sendCipher = sc;
			sendKey = new SecretKeySpec(mine, alg);
		}
		catch (GeneralSecurityException | RuntimeException | IOException e)
		{
			String reason = "key exchange refused: " + e.getMessage();
			try
			{
				byte[] r = reason.getBytes(StandardCharsets.UTF_8);
				write(PacketNet.TYPE_KEY_EXCHANGE, 0, r, 0, r.length);
				out.close();
			}
			catch (IOException ignored)
			{
				// the client may already be gone
			}
			throw new IOException(reason, e);
		}
	}

	private static Cipher rsa(int mode, Key key) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
		c.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		return c;
	}

	private static synchronized Cipher bodyCipher(String alg) throws GeneralSecurityException
	{
		if (!"SM4".equals(alg))
		{
			return Cipher.getInstance("AES/GCM/NoPadding");
		}
		if (bc == null)
		{
			bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
		}
		return Cipher.getInstance("SM4/GCM/NoPadding", bc);
	}

	/** GCM with the 12-byte IV in front of the ciphertext. */
	private static byte[] crypt(Cipher c, int mode, Key key, byte[] b, int off, int len) throws IOException
	{
		try
		{
			if (mode == Cipher.ENCRYPT_MODE)
			{
				byte[] iv = new byte[IV_LEN];
				RANDOM.nextBytes(iv);
				c.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
				byte[] r = new byte[IV_LEN + c.getOutputSize(len)];
				System.arraycopy(iv, 0, r, 0, IV_LEN);
				int n = c.doFinal(b, off, len, r, IV_LEN);
				return n + IV_LEN == r.length ? r : Arrays.copyOf(r, n + IV_LEN);
			}
			if (len < IV_LEN)
			{
				throw new IOException("encrypted packet too short");
			}
			c.init(mode, key, new GCMParameterSpec(TAG_BITS, b, off, IV_LEN));
			return c.doFinal(b, off + IV_LEN, len - IV_LEN);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("packet cipher failed: " + e.getMessage(), e);
		}
	}
}
