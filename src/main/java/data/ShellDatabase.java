/*
 * Opens shell_data.db and reads or rewrites the rows of its single table as ShellCommand objects.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.shell.script.ShellCommand;

import java.util.ArrayList;

/**
 * The user's shell scripts in the table shell_data. AUTOINCREMENT keeps the id sequence in
 * SQLITE_SEQUENCE, which the clear menu resets.
 */
public final class ShellDatabase extends SQLiteOpenHelper {

    public ShellDatabase(Context context) {
        super(context, "shell_data.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses the id of a deleted row until the sequence is reset.
        db.execSQL("CREATE TABLE shell_data (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT,"
              + " data TEXT, exec_on_boot TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All scripts in id order; exec_on_boot is stored as the text "true" or "false". */
    public ArrayList<ShellCommand> getCommands() {
        ArrayList<ShellCommand> commands = new ArrayList<>();
        // Try-with-resources closes the cursor even if converting a row throws. Columns are read
        // by position, in the order listed here.
        try (Cursor c = getReadableDatabase().query("shell_data",
              new String[]{"id", "label", "data", "exec_on_boot"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                // parseBoolean gives false for null and for any text other than "true", ignoring
                // case.
                commands.add(new ShellCommand(c.getInt(0), c.getString(1), c.getString(2),
                      Boolean.parseBoolean(c.getString(3))));
            }
        }
        return commands;
    }

    public void updateItem(int id, String label, String data, boolean execOnBoot) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("data", data);
        // Stored as "true" or "false" to match what getCommands parses.
        values.put("exec_on_boot", String.valueOf(execOnBoot));
        // An id with no matching row updates nothing, and no row is inserted.
        getWritableDatabase().update("shell_data", values, "id=?",
              new String[]{String.valueOf(id)});
    }
}
