/*
 * Stand-in for the PC program that the phone pairs with; the real one is not part of this project.
 * It listens on TCP 41973 at the address of the "host" setting (default 127.0.0.1), prints its pair
 * code, answers each report in Link's protocol, and keeps the study plan in the file of the "plan"
 * setting (default plan.json), merged with the phone's by the newest "updated" time.
 */
package app.lanvotia.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class Pc {
    final ServerSocket server;
    final File file;
    final byte[] secret = new byte[16];
    final String code;

    public Pc(String host, File file) throws Exception {
        this.file = file;
        new SecureRandom().nextBytes(secret);
        StringBuilder hex = new StringBuilder(host).append(' ');
        for (byte b : secret) hex.append(String.format("%02x", b));
        code = hex.toString();
        server = new ServerSocket(41973, 50, InetAddress.getByName(host));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) try (Socket s = server.accept()) {
                answer(s);
            } catch (Exception e) {
                if (!server.isClosed()) System.out.println("refused: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void answer(Socket s) throws Exception {
        s.setSoTimeout(12000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        byte[] nonce = new byte[32], tag = new byte[32], iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(nonce);
        out.write(nonce);
        out.flush();
        int length = in.readInt();
        if (length < 32 || length > 16 * 1024 * 1024) return;
        byte[] message = new byte[length];
        in.readFully(message);
        in.readFully(tag);
        if (!MessageDigest.isEqual(tag, Link.mac(Link.derive(secret, nonce, 2), message))) return;
        JSONObject report = new JSONObject(new String(Link.crypt(Link.derive(secret, nonce, 1), Arrays.copyOf(message, 16),
                Arrays.copyOfRange(message, 16, message.length), Cipher.DECRYPT_MODE), StandardCharsets.UTF_8));
        JSONObject phone = report.optJSONObject("studyPlan"), plan;
        System.out.println(report.optString("device") + ": " + report.optJSONArray("rows").length() + " rows, "
                + report.optJSONArray("unlocks").length() + " unlocks, " + report.optJSONObject("metrics").length()
                + " days of metrics, " + (phone == null ? 0 : phone.length()) + " plan entries");
        synchronized (this) {
            plan = new JSONObject(file.exists() ? Files.readString(file.toPath()) : "{}");
            if (phone != null) StudyPlan.merge(plan, phone);
            Files.writeString(file.toPath(), plan.toString(2));
        }
        random.nextBytes(iv);
        byte[] cipher = Link.crypt(Link.derive(secret, nonce, 3), iv,
                new JSONObject().put("device", "windows").put("studyPlan", plan).toString().getBytes(StandardCharsets.UTF_8), Cipher.ENCRYPT_MODE);
        byte[] reply = Arrays.copyOf(iv, iv.length + cipher.length);
        System.arraycopy(cipher, 0, reply, iv.length, cipher.length);
        out.writeInt(reply.length);
        out.write(reply);
        out.write(Link.mac(Link.derive(secret, nonce, 4), reply));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        Pc pc = new Pc(System.getProperty("host", "127.0.0.1"), new File(System.getProperty("plan", "plan.json")));
        System.out.println("pair code: " + pc.code);
        Thread.currentThread().join();
    }
}
