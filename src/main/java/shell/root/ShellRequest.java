/*
 * Holds one ADB shell session: the connection, its shell stream, a queue of bytes waiting to be
 * written, and a state inferred from the shell's output. Raw reads go through handleOutput, which
 * splits them into lines for parseLine. parseLine updates the state from prompts and error
 * messages and forwards visible lines to the listener. close shuts the stream and connection once
 * and wakes the writer blocked on the queue.
 */
package shell.root;

import app.dialog.DispatchingListener;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.util.concurrent.LinkedBlockingQueue;

public final class ShellRequest implements Closeable {

    public enum ShellState {
        NOT_CALLED,
        CALLED,
        DENIED,
        NO_SU,
        SU_MODE,
        NU_MODE
    }

    public boolean closed;
    public boolean keepAlive;

    public AdbConnection connection;
    public AdbStream process;
    public ShellState state = ShellState.NOT_CALLED;

    public final ShellCallback listener;
    public final LinkedBlockingQueue<byte[]> outputQueue = new LinkedBlockingQueue<>();


    public ShellRequest(DispatchingListener listener) {
        this.listener = listener;
    }

    public final void handleOutput(byte[] data) {
        if (data != null) {
            // Decoded with the platform default charset.
            final String output = new String(data);
            if (output.isEmpty())
                return;

            final String lineSeparator = System.getProperty("line.separator");
            // A chunk "a\nb" becomes two lines. Trailing empty pieces are dropped by split, and
            // inner empty ones are skipped by parseLine.
            if (lineSeparator != null && output.contains(lineSeparator)) {
                for (String line : output.split(lineSeparator)) {
                    parseLine(line);
                }
            } else
                parseLine(output);
        }
    }

    public final void parseLine(String line) {
        // The state moves only once something has set it past NOT_CALLED. From CALLED, the first
        // matching line picks denied, missing su, a normal prompt (":/ $ ") or a root prompt (":/
        // # ").
        if (state != ShellState.NOT_CALLED && line != null && !line.isEmpty()) {
            if (state == ShellState.CALLED) {
                if (line.trim().equalsIgnoreCase("Permission denied")) {
                    setState(ShellState.DENIED);
                } else if (line.contains("su: inaccessible or not found")) {
                    setState(ShellState.NO_SU);
                } else if (line.endsWith(":/ $ ")) {
                    setState(ShellState.NU_MODE);
                } else if (line.endsWith(":/ # ")) {
                    setState(ShellState.SU_MODE);
                }
            } else if (state != ShellState.DENIED && state != ShellState.NO_SU) {
                if (line.endsWith(":/ $ ") && state == ShellState.SU_MODE) {
                    setState(ShellState.NU_MODE);
                } else if (line.endsWith(":/ # ") && state == ShellState.NU_MODE) {
                    setState(ShellState.SU_MODE);
                }
            }
        }

        // Lines that contain an escape character, prompt lines and lines starting with "echo" are
        // not passed to the listener.
        if (!line.isEmpty() && !line.contains(new String(new byte[]{0x1B})) && !line.endsWith(":/ $ ") && !line.endsWith(":/ # ") && !line.startsWith("echo"))
            listener.onOutput(this, line);
    }

    public final void setState(ShellState state) {
        this.state = state;
        // The listener is notified on every call, even when the state is unchanged.
        listener.onStateChanged(this, state);
    }

    @Override
    public final void close() {
        if (closed)
            return;
        // Set before closing anything, so a repeated call returns at once.
        closed = true;
        Closer.closeQuietly(process);
        Closer.closeQuietly(connection);
        // The empty array wakes the writer thread blocked on take(), so it can check the stream
        // and stop.
        outputQueue.add(new byte[0]);
    }
}
