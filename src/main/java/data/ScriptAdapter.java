/*
 * Turns stored scripts into one-line list rows that show each script's label.
 */
package data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.shell.script.ShellCommand;

import java.util.ArrayList;

/**
 * List rows of the ADB scripts screen, one per script, showing its label.
 */
public final class ScriptAdapter extends ArrayAdapter<ShellCommand> {

    public ScriptAdapter(Context context, ArrayList<ShellCommand> commands) {
        super(context, android.R.layout.simple_list_item_1, commands);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view reuses convertView and fills in the item's toString, which the label then
        // replaces; a null label gives an empty row.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).label);
        return view;
    }
}
