package app.shell.script;

/**
 * One stored shell script: its row id in shell_data, a label, the command text and whether it
 * runs at boot.
 */
public final class ShellCommand {

    /**
     * This is the row id in shell_data. updateItem finds the row by it, so keep it as loaded.
     */
    public int id;
    public String label;
    public String data;
    public boolean execOnBoot;

    public ShellCommand(int id, String label, String data, boolean execOnBoot) {
        this.id = id;
        this.label = label;
        this.data = data;
        this.execOnBoot = execOnBoot;
    }
}
