/*
 * Runnable whose mode selects its role. Mode 0 opens an ADB connection to port 5555 on the device
 * itself and runs the write loop for a ShellRequest. Mode 1 is the read loop that mode 0 starts on
 * a second thread. Any other mode treats the target as a LauncherActions request and sends shell
 * commands for it. Both loops share the request's stream and queue, and each closes the request
 * when it ends, which also wakes the writer.
 */
package shell.root;

import android.content.pm.PackageManager;

import app.dialog.MessageDialog;
import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.main.LauncherActions;
import com.dorsatec.iexpectation.utils.BaseClass;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ShellTask implements Runnable {

    /**
     * 0 connects and writes, 1 reads, and any other value runs a launcher action.
     */
    public final int mode;
    /**
     * A ShellRequest for modes 0 and 1 and a LauncherActions otherwise. A wrong type throws
     * ClassCastException in run.
     */
    public final Object target;

    public ShellTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ShellRequest request = (ShellRequest)target;
                final Socket socket = new Socket();
                final AdbCrypto config = request.listener.getConfig();
                if (config != null) {
                    try {
                        // The connect timeout is five seconds. On failure only onConnectFailed is
                        // reported, since no connection exists yet.
                        socket.connect(new InetSocketAddress("localhost", 5555), 5000);
                    }
                    catch (IOException e) {
                        request.listener.onConnectFailed(request);
                        return;
                    }
                    // opened becomes true only after the shell stream opens, so the finally block
                    // can tell success apart from a failure in create, connect or open.
                    boolean opened = false;
                    try {
                        request.connection = AdbConnection.create(socket, config);
                        request.connection.connect();
                        request.process = request.connection.open("shell:");
                        opened = true;
                    }
                    catch (Exception e) {
                        // A failure in any of the three steps is reported once through onFailed
                        // before cleanup.
                        request.listener.onFailed(request);
                    }
                    finally {
                        // on failure the session is released and anything thrown here is dropped
                        if (!opened) {
                            // Whatever was created is closed. When closeQuietly on the connection
                            // returns false, the raw socket is closed directly so it is not left
                            // open.
                            Closer.closeQuietly(request.process);
                            if (!Closer.closeQuietly(request.connection)) {
                                try {
                                    socket.close();
                                } catch (IOException e) {

                                }
                            }
                            // Returning from finally ends the task, so the writer loop never
                            // starts after a failed open.
                            return;
                        }
                    }
                    // The listener sees NOT_CALLED and then onOpened. The request's own state
                    // field is not changed here.
                    request.listener.onStateChanged(request, ShellRequest.ShellState.NOT_CALLED);
                    request.listener.onOpened(request);
                    // run read thread
                    new Thread(new ShellTask(1, request)).start();
                    try {
                        // send loop
                        while (true) {
                            // take blocks. ShellRequest.close adds an empty array so this call
                            // returns, and the loop then stops only if process.isClosed().
                            byte[] data = request.outputQueue.take();
                            // Each taken array, including the empty one that close adds, is
                            // checked against the stream first. An open stream is written to even
                            // when the array is empty.
                            if (request.process.isClosed()) {
                                request.listener.onClosed(request);
                                break;
                            }
                            request.process.write(data);
                        }
                    }
                    catch (IOException e) {
                        // A write failure goes to onError and an interrupt ends the loop silently.
                        // In both cases the finally block closes the request.
                        request.listener.onError(request, e);
                    }
                    catch (InterruptedException e) {

                    }
                    finally {
                        Closer.closeQuietly(request);
                    }
                }
                break;
            }

            // read
            case 1: {

                    ShellRequest request = (ShellRequest)target;
                    try {
                        // Reads until the stream reports closed. Each chunk is parsed on this
                        // thread, so output and state callbacks run here.
                        while (!request.process.isClosed())
                            request.handleOutput(request.process.read());
                        // This loop and the writer can each report onClosed for the same session.
                        request.listener.onClosed(request);

                    } catch (IOException e) {
                        request.listener.onError(request, e);
                    } catch (InterruptedException e) {
                    } finally {
                        // Closing here adds the wake-up array, so a writer blocked on the queue
                        // returns.
                        Closer.closeQuietly(request);
                    }

                break;

            }


            default: {
                LauncherActions request = (LauncherActions)target;
                String command;
                // Launcher and OS-update actions fall through to one final writeCommand with true.
                // Permission-only actions send with false and return early.
                if (request.command == LauncherActions.LauncherActionType.ENABLE_LAUNCHER) {
                    // The OS-update branches leave relaunchOnFail unchanged. Every other branch
                    // sets it.
                    request.relaunchOnFail = false;
                    // app is trying to enable custom launcher

                    MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_disable_custom_launcher));

                    // switch launchers
                    command = BaseClass.LauncherController.getInstance().enableCommand;
                } else if (request.command == LauncherActions.LauncherActionType.DISABLE_LAUNCHER) {
                    // app is trying to disable custom launcher
                    // instances are fetched before the READ_LOGS check
                    BaseClass.LauncherController.getInstance();
                    BaseClass.LauncherResolver.getInstance();
                    // True exactly when READ_LOGS is not granted. In that case the restart message
                    // is shown and the READ_LOGS grant command is sent first.
                    request.relaunchOnFail = BaseClass.instance.getApplicationContext()
                            .checkCallingOrSelfPermission("android.permission.READ_LOGS") != PackageManager.PERMISSION_GRANTED;
                    // display
                    if (!request.relaunchOnFail)
                        MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_enable_custom_launcher_wo_restart));
                    else {
                        MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_enable_custom_launcher_w_restart));
                        // get permission
                        request.writeCommand(BaseClass.LauncherController.getInstance().readLogsPermission, false);
                    }

                    // The widget grant is sent in both cases, before the disable command.
                    request.writeCommand(BaseClass.LauncherController.getInstance().grantWidgetCommand, false);

                    command = BaseClass.LauncherController.getInstance().disableCommand;

                } else if (request.command == LauncherActions.LauncherActionType.SETUP_LM_HOOK) {
                    request.relaunchOnFail = false;

                    // instances are fetched before the READ_LOGS check
                    BaseClass.LauncherController.getInstance();
                    BaseClass.LauncherResolver.getInstance();

                    if (BaseClass.instance.getApplicationContext()
                            .checkCallingOrSelfPermission("android.permission.READ_LOGS") != PackageManager.PERMISSION_GRANTED) {
                        // Without READ_LOGS the user is told to reopen the app and the grant
                        // command is sent. Otherwise only the setup message is shown.
                        request.relaunchOnFail = true;
                        // display that user has to reopen app
                        MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_setup_lmhk_need_restart));
                        // get permission
                        request.writeCommand(BaseClass.LauncherController.getInstance().readLogsPermission, false);
                    } else {
                        MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_setup_lmhk));
                    }

                    // get secure settings access
                    request.writeCommand(BaseClass.LauncherController.getInstance().secureSettingsPermission, false);

                    // The secure-settings grant has already been sent, so the final shared write
                    // is skipped.
                    return;
                } else if (request.command == LauncherActions.LauncherActionType.GET_SECURE_PERM) {
                    MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_get_secure_permissions));

                    request.relaunchOnFail = false;

                    request.writeCommand(BaseClass.LauncherController.getInstance().secureSettingsPermission, false);
                    return;
                } else if (request.command == LauncherActions.LauncherActionType.GET_OVERLAY_PERM) {
                    MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_get_overlay_permissions));

                    request.relaunchOnFail = false;

                    request.writeCommand(BaseClass.LauncherController.getInstance().overlayPermission, false);
                    return;
                } else if (request.command == LauncherActions.LauncherActionType.GET_CONFIG_PERM) {
                    MessageDialog.show(request.activity, request.getStringRes(R.string.sh_please_wait), request.getStringRes(R.string.sh_get_configuration_permissions));

                    request.relaunchOnFail = false;

                    request.writeCommand(BaseClass.LauncherController.getInstance().changeConfigPermission, false);
                    return;
                } else if (request.command == LauncherActions.LauncherActionType.ENABLE_OS_UPDATES) {
                    MessageDialog.show(request.activity, request.getStringRes(R.string.please_wait), request.getStringRes(R.string.enabling_os_updates));

                    command = BaseClass.LauncherController.getInstance().enableOtaCommand;
                } else if (request.command == LauncherActions.LauncherActionType.DISABLE_OS_UPDATES) {
                    MessageDialog.show(request.activity, request.getStringRes(R.string.please_wait), request.getStringRes(R.string.blocking_os_updates));

                    command = BaseClass.LauncherController.getInstance().disableOtaCommand;
                } else {
                    // Unknown action types show nothing and send nothing.
                    return;
                }

                // This sends the main command chosen by the enable, disable or OS-update branch,
                // which are the only branches that reach here.
                request.writeCommand(command, true);
                break;
            }
        }
    }
}
