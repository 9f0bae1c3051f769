/*
 * Receives one shell request's lifecycle events (connection failure, state changes, output lines,
 * opening, closing, errors) and supplies the ADB key material used to authenticate.
 */
package shell.root;

import com.tananaev.adblib.AdbCrypto;

import java.io.IOException;

public interface ShellCallback {

    void onStateChanged(ShellRequest request, ShellRequest.ShellState newState);

    void onConnectFailed(ShellRequest request);

    void onOutput(ShellRequest request, String output);

    void onOpened(ShellRequest request);

    void onClosed(ShellRequest request);

    void onError(ShellRequest request, IOException e);

    /**
     * When this returns null, ShellTask does not connect and reports nothing.
     */
    AdbCrypto getConfig();

    void onFailed(ShellRequest request);
}
