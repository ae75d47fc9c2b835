/*
 * Sends one encrypted request to a host on a private, loopback or carrier-grade NAT address and
 * returns the decrypted reply. The key string names the host and a 16-byte hex secret; the server
 * opens with a 32-byte nonce, from which separate subkeys are derived for request encryption
 * (label 1), request MAC (2), reply encryption (3) and reply MAC (4). Both directions use AES-CBC
 * with an HMAC-SHA256 tag over iv plus ciphertext, and a bad key format, address, length or tag
 * raises IOException.
 */
package app.lanvotia.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Link {
    static byte[] mac(byte[] key, byte[] data) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        return m.doFinal(data);
    }

    // Derives a subkey as HMAC(key, first 32 bytes of salt || label)
    static byte[] derive(byte[] key, byte[] salt, int label) throws Exception {
        // copyOf cuts a longer salt or zero-pads a shorter one to 32 bytes, then the label fills
        // byte 32.
        byte[] message = Arrays.copyOf(salt, 33);
        message[32] = (byte) label;
        return mac(key, message);
    }

    static byte[] crypt(byte[] key, byte[] iv, byte[] data, int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    static String exchange(String key, String payload) throws Exception {
        // Expected form is a host name or address, whitespace, then exactly 32 hex digits.
        String[] parts = key.trim().split("\\s+");
        if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9.-]+") || !parts[1].matches("[a-fA-F0-9]{32}"))
            throw new IOException();
        InetAddress host = InetAddress.getByName(parts[0]);
        // Only private, loopback or carrier-grade NAT (100.64.0.0/10) addresses are allowed
        if (!(host.isSiteLocalAddress() || host.isLoopbackAddress() || host.getHostAddress().matches("100\\.(6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\\..+")))
            throw new IOException();
        byte[] secret = new byte[16];
        // Each pair of hex digits becomes one byte, so "ff" parses to 255 and casts to -1.
        for (int i = 0; i < secret.length; i++)
            secret[i] = (byte) Integer.parseInt(parts[1].substring(i * 2, i * 2 + 2), 16);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, 41973), 4500);
            s.setSoTimeout(12000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] nonce = new byte[32], iv = new byte[16];
            in.readFully(nonce);
            new SecureRandom().nextBytes(iv);
            byte[] cipher = crypt(derive(secret, nonce, 1), iv, payload.getBytes(StandardCharsets.UTF_8), Cipher.ENCRYPT_MODE);
            // Frame: length, iv || ciphertext, HMAC tag
            byte[] message = Arrays.copyOf(iv, iv.length + cipher.length);
            System.arraycopy(cipher, 0, message, iv.length, cipher.length);
            out.writeInt(message.length);
            out.write(message);
            out.write(mac(derive(secret, nonce, 2), message));
            out.flush();
            int length = in.readInt();
            // A reply needs at least a 16-byte IV plus one 16-byte cipher block, and at most 16
            // MiB.
            if (length < 32 || length > 16 * 1024 * 1024) throw new IOException();
            byte[] reply = new byte[length], tag = new byte[32];
            in.readFully(reply);
            in.readFully(tag);
            // The tag is compared in constant time and checked before any decryption.
            if (!MessageDigest.isEqual(tag, mac(derive(secret, nonce, 4), reply))) throw new IOException();
            return new String(crypt(derive(secret, nonce, 3), Arrays.copyOf(reply, 16), Arrays.copyOfRange(reply, 16, reply.length), Cipher.DECRYPT_MODE), StandardCharsets.UTF_8);
        }
    }
}
