/*
 * Stand-in for the Fire TV device's adbd, the daemon the app reaches on localhost:5555 (test class
 * path only). It speaks the ADB wire protocol: CNXN, AUTH (a token; the client's signature is
 * checked against the keys accepted before, else its public key is accepted, as the user does on the
 * device, once it verifies the signature the client sent), OPEN "shell:" run in a real `sh` (stdin
 * from WRTE, stdout and stderr back as WRTE, each waiting for the client's OKAY), CLSE when sh exits.
 * One shell at a time: an OPEN while a shell runs is refused with CLSE, as a busy device does.
 */
package host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class Adbd {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
        CLSE = 0x45534c43, WRTE = 0x45545257, VERSION = 0x01000000, MAXDATA = 4096;
    /** PKCS#1 DigestInfo of SHA-1: adb signs its 20-byte token as a SHA-1 digest. */
    static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** The text written to the shells, one entry per WRTE, in order. */
    public static final List<String> input = Collections.synchronizedList(new ArrayList<>());
    /** The public keys accepted so far ("always allow from this computer"). */
    static final List<PublicKey> keys = Collections.synchronizedList(new ArrayList<>());
    static final List<Client> clients = Collections.synchronizedList(new ArrayList<>());
    static ServerSocket server;
    static Client shellOwner;
    static int nextId = 1;

    private Adbd() { }

    /**
     * Listens on 127.0.0.1:5555; does nothing when already listening. When another process holds
     * the port (a second test run on the machine), it says so and the next start tries again.
     */
    public static synchronized void start() {
        if (server != null) return;
        ServerSocket ss;
        try {
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", 5555));
        } catch (IOException e) {
            System.err.println("adbd: 127.0.0.1:5555 is taken (" + e.getMessage() + ")");
            return;
        }
        server = ss;
        daemon(() -> {
            try {
                while (true) {
                    Client c = new Client(ss.accept());
                    clients.add(c);
                    daemon(c::serve);
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    /** Stops listening and ends every connection and shell. */
    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        server = null;
        for (Client c : new ArrayList<>(clients)) c.close();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "adbd");
        t.setDaemon(true);
        t.start();
    }

    static final class Client {
        final Socket socket;
        final Semaphore okay = new Semaphore(0);
        byte[] token, signature;
        volatile Process sh;
        int localId, remoteId;

        Client(Socket socket) { this.socket = socket; }

        void serve() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    ByteBuffer h = ByteBuffer.wrap(readFully(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), len = h.getInt();
                    // The checksum and magic of incoming headers are never checked; real adbd
                    // drops a packet whose magic is not the command inverted.
                    byte[] data = readFully(in, len);
                    if (cmd == CNXN) {
                        send(AUTH, 1, 0, token = random());
                    } else if (cmd == AUTH && arg0 == 2) {
                        signature = data;
                        boolean known = false;
                        synchronized (keys) {
                            for (PublicKey k : keys) known |= verify(k, token, data);
                        }
                        // The token sent below is not kept, so a public key is accepted only if it
                        // signed the first token.
                        if (known) connected();
                        else send(AUTH, 1, 0, random()); // unknown key: the client sends its public key next
                    } else if (cmd == AUTH && arg0 == 3) {
                        PublicKey k = parseKey(data);
                        if (signature == null || !verify(k, token, signature)) return;
                        keys.add(k);
                        connected();
                    } else if (cmd == OPEN) {
                        open(arg0, new String(data, StandardCharsets.UTF_8));
                    } else if (cmd == WRTE && sh != null && arg1 == localId) {
                        input.add(new String(data, StandardCharsets.UTF_8));
                        sh.getOutputStream().write(data);
                        sh.getOutputStream().flush();
                        send(OKAY, localId, remoteId, new byte[0]);
                    } else if (cmd == OKAY) {
                        okay.release();
                    } else if (cmd == CLSE && arg1 == localId) {
                        endShell();
                    }
                }
            } catch (Exception e) {
                // the client went away or stop() closed the socket
            } finally {
                close();
            }
        }

        void connected() throws IOException {
            // A fixed banner naming one property; a real device also sends model, device and
            // features.
            send(CNXN, VERSION, MAXDATA, "device::ro.product.name=fire_tv;\0".getBytes(StandardCharsets.UTF_8));
        }

        void open(int clientId, String destination) throws IOException, InterruptedException {
            // adblib 1.3 sends OPEN and only then starts waiting for the answer, and an answer that
            // comes before it waits is lost (open never returns); answer after the client waits.
            Thread.sleep(100);
            synchronized (Adbd.class) {
                // Only shell services are opened here; real adbd also serves other destinations.
                if (!destination.startsWith("shell:") || shellOwner != null) {
                    send(CLSE, 0, clientId, new byte[0]);
                    return;
                }
                shellOwner = this;
                localId = nextId++;
            }
            remoteId = clientId;
            sh = new ProcessBuilder("sh").redirectErrorStream(true).start();
            send(OKAY, localId, remoteId, new byte[0]);
            Process p = sh;
            int id = localId;
            daemon(() -> pipe(p, id));
        }

        /** sh's output back as WRTE, each after the client's OKAY for the one before; CLSE at its end. */
        void pipe(Process p, int id) {
            try {
                InputStream out = p.getInputStream();
                byte[] buf = new byte[MAXDATA];
                for (int n; (n = out.read(buf)) > 0; ) {
                    okay.drainPermits();
                    send(WRTE, id, remoteId, java.util.Arrays.copyOf(buf, n));
                    okay.tryAcquire(10, TimeUnit.SECONDS);
                }
                p.waitFor();
                if (sh == p) send(CLSE, id, remoteId, new byte[0]);
            } catch (Exception e) {
                // the connection ended first
            } finally {
                if (sh == p) endShell();
            }
        }

        synchronized void endShell() {
            if (sh != null) sh.destroy();
            sh = null;
            synchronized (Adbd.class) {
                if (shellOwner == this) shellOwner = null;
            }
        }

        void close() {
            endShell();
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        synchronized void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
            int sum = 0;
            for (byte b : data) sum += b & 0xff;
            ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
            OutputStream out = socket.getOutputStream();
            out.write(b.array());
            out.flush();
        }
    }

    static byte[] readFully(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static byte[] random() {
        byte[] b = new byte[20];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /** Whether sig is the PKCS#1 v1.5 signature of token (taken as a SHA-1 digest) by key. */
    static boolean verify(PublicKey key, byte[] token, byte[] sig) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(key);
            s.update(SHA1_INFO);
            s.update(token);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** adb's key format: base64 of {len, n0inv, n[len], rr[len], e} as little-endian words, then " user@host". */
    static PublicKey parseKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).trim().replace("\0", "");
        ByteBuffer b = ByteBuffer.wrap(Base64.getMimeDecoder().decode(text.split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] n = new byte[words * 4];
        for (int i = n.length - 1; i >= 0; i--) n[i] = b.get();
        b.position(b.position() + words * 4);
        BigInteger e = BigInteger.valueOf(b.getInt());
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), e));
    }
}
