/*
 * Unlike the library class, whose actions live in a VerticalGridView that stylists drive, the rows
 * here are plain LinearLayouts inside a ScrollView. Focus, D-pad keys, sub-action expansion, check
 * sets and description editing are all handled by listeners on each row.
 */
package androidx.leanback.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.y_2;
import androidx.leanback.widget.j_2;
import androidx.leanback.widget.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.leanback.app.GuidedStepSupportFragment, with the Fragment members it
 * inherits, under shortened names. Its view: the background (d0), the guidance panel (e0) and a
 * list of action rows (c0), made of plain framework views.
 */
public abstract class a_2 {
    /** Set by every lifecycle call (what the real Fragment's super calls note). */
    public boolean D;
    /** The actions shown. */
    public List<k_2> a0 = new ArrayList<>();

    // Kept by the fragment manager stand-in (y_2).
    public androidx.fragment.app.q_2 host;
    public String tag;
    public View view;

    private ViewGroup rowGroup;
    private final ArrayList<View> rows = new ArrayList<>();
    private final ArrayList<View> subRows = new ArrayList<>();
    private LinearLayout subGroup;
    private k_2 open;
    private int selected = -1;
    private int uiStyle;

    // host
    public androidx.fragment.app.q_2 O() { return host; }
    public Context P() { return host; }
    public Context k() { return host; }
    public Context m() { return host; }
    public Resources q() { return host.getResources(); }
    public y_2 o() { return host.i.a.e; }
    public String t(int id) { return q().getString(id); }
    public void U(Intent intent) { host.startActivity(intent); }

    // lifecycle: create, resume, pause, destroy
    public void w(Bundle savedInstanceState) {
        D = true;
        g0();
        ArrayList<k_2> actions = new ArrayList<>();
        b0(actions);
        l0(actions);
    }

    public void D() {
        D = true;
        focusRow();
    }

    public void C() { D = true; }

    public void y() { D = true; }

    // hooks
    public void g0() { }

    public abstract void b0(ArrayList<k_2> actions);

    public androidx.leanback.widget.q_2 c0() { return new androidx.leanback.widget.q_2(); }

    /** The background view, or null for none. */
    public View d0(LayoutInflater inflater, ViewGroup container) { return null; }

    public abstract j_2 e0();

    /** A row was focused. */
    public void e(k_2 action) { }

    /** A row was clicked. */
    public void f0(k_2 action) { }

    /** A row's description was edited. */
    public void h0(k_2 action) { }

    /** A sub-action was clicked. */
    public void j0(k_2 action) { }

    // operations
    public void l0(List<k_2> actions) {
        a0 = actions;
        if (rowGroup == null) return;
        open = null;
        subRows.clear();
        rows.clear();
        rowGroup.removeAllViews();
        for (k_2 action : actions) {
            View row = makeRow(action, false);
            rows.add(row);
            rowGroup.addView(row);
        }
        if (showing()) focusRow();
    }

    /** Redraws the row at this position. */
    public void a0(int position) {
        if (position >= 0 && position < rows.size() && position < a0.size()) bind(rows.get(position), a0.get(position));
    }

    /** The selected top-level position; it stays on the parent while its sub-actions are open. */
    public int X() { return selected; }

    /** Closes the open sub-actions. */
    public void W() {
        if (open == null) return;
        open = null;
        if (showing() && selected >= 0) rows.get(selected).requestFocus();
        rowGroup.removeView(subGroup);
        subRows.clear();
        for (View row : rows) row.setVisibility(View.VISIBLE);
    }

    /**
     * The style is stored but never read, unlike the library, where it chooses the entrance
     * transitions.
     */
    public void m0(int style) { uiStyle = style; }

    /** Shows a new screen over the current one, on the back stack. */
    public static void V(y_2 manager, a_2 fragment) {
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
        transaction.addToBackStack();
        // The library's add also sets the new screen's UI style according to whether a guided step
        // is already shown, and it returns the commit id; this stub does neither.
        transaction.e(android.R.id.content, fragment, "leanBackGuidedStepSupportFragment", 2);
        transaction.d(false);
    }

    /** onCreateView: background, guidance panel beside the action rows. */
    public View createView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(host);
        FrameLayout root = new FrameLayout(host);
        View background = d0(inflater, root);
        if (background != null) root.addView(background, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panes = new LinearLayout(host);
        root.addView(panes, new FrameLayout.LayoutParams(-1, -1));
        View guidance = e0().a(inflater, panes, new j_2.a_2());
        panes.addView(guidance, new LinearLayout.LayoutParams(0, -1, 1f));
        rowGroup = c0().c(inflater, panes);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(rowGroup);
        panes.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1f));
        view = root;
        l0(a0);
        return root;
    }

    private boolean showing() {
        return view != null && view.getParent() != null;
    }

    /** Unless a row has focus already: focuses the selected row, or else the first focusable one. */
    private void focusRow() {
        if (!showing() || view.hasFocus()) return;
        if (selected >= 0 && selected < rows.size() && rows.get(selected).isFocusable()) {
            rows.get(selected).requestFocus();
            return;
        }
        move(rows, -1, 1);
    }

    /** Focuses the next focusable shown row after index from, in direction step. */
    private static void move(List<View> list, int from, int step) {
        for (int n = from + step; n >= 0 && n < list.size(); n += step) {
            View row = list.get(n);
            if (row.isFocusable() && row.getVisibility() == View.VISIBLE) {
                row.requestFocus();
                return;
            }
        }
    }

    private View makeRow(k_2 action, final boolean sub) {
        float dp = host.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(host);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding((int) ((sub ? 40 : 16) * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));
        row.addView(new ImageView(host), new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp)));
        LinearLayout texts = new LinearLayout(host);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding((int) (12 * dp), 0, (int) (12 * dp), 0);
        TextView title = new TextView(host);
        title.setTextSize(18);
        title.setTextColor(0xFFFFFFFF);
        TextView description = new TextView(host);
        description.setTextSize(14);
        description.setTextColor(0xB3FFFFFF);
        texts.addView(title);
        texts.addView(description);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView check = new TextView(host);
        check.setText("\u2713");
        check.setTextSize(20);
        check.setTextColor(0xFFFFFFFF);
        row.addView(check);
        boolean focusable = (action.e & 32) != 0;
        row.setFocusable(focusable);
        row.setFocusableInTouchMode(focusable);
        if (focusable) {
            StateListDrawable highlight = new StateListDrawable();
            highlight.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0x40FFFFFF));
            row.setBackground(highlight);
            row.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) return;
                if (!sub) selected = rows.indexOf(v);
                e((k_2) v.getTag());
            });
            row.setOnClickListener(this::click);
            row.setOnKeyListener((v, code, event) -> {
                boolean up = event.getAction() == KeyEvent.ACTION_UP;
                List<View> list = sub ? subRows : rows;
                switch (code) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (!up) move(list, list.indexOf(v), code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        if (up) click(v);
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        if (open == null) return false;
                        if (up) W();
                        return true;
                    default:
                        return false;
                }
            });
        }
        bind(row, action);
        return row;
    }

    private static void bind(View row, k_2 action) {
        ViewGroup group = (ViewGroup) row;
        ImageView icon = (ImageView) group.getChildAt(0);
        icon.setImageDrawable(action.b);
        icon.setVisibility(action.b == null ? View.GONE : View.VISIBLE);
        ViewGroup texts = (ViewGroup) group.getChildAt(1);
        ((TextView) texts.getChildAt(0)).setText(action.c);
        TextView description = (TextView) texts.getChildAt(1);
        description.setText(action.d);
        description.setVisibility(TextUtils.isEmpty(action.d) ? View.GONE : View.VISIBLE);
        boolean checked = (action.e & 1) != 0 && action.m != 0;
        group.getChildAt(2).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        row.setTag(action);
    }

    private void click(View row) {
        if (!row.hasFocus()) row.requestFocus();
        k_2 action = (k_2) row.getTag();
        if (subRows.contains(row)) {
            if (action.m > 0) check(action, open.n, subRows);
            j0(action);
            // Sub-actions always close after a click here; in the library,
            // onSubGuidedActionClicked returns a boolean that decides whether they close.
            W();
            return;
        }
        if (action.n != null && !action.n.isEmpty()) {
            expand(row, action);
        } else if (action.h == 2) {
            edit(row, action);
            return;
        } else if (action.m > 0) {
            check(action, a0, rows);
        }
        f0(action);
        for (View subRow : subRows) bind(subRow, (k_2) subRow.getTag());
    }

    /** Checks action and unchecks the others of its check set, then redraws the rows. */
    private static void check(k_2 action, List<k_2> actions, List<View> shown) {
        for (k_2 other : actions) {
            if (other.m == action.m) other.f(other == action);
        }
        for (View row : shown) bind(row, (k_2) row.getTag());
    }

    /** Shows the sub-actions under their parent, hiding the other rows. */
    private void expand(View parent, k_2 action) {
        open = action;
        subGroup = new LinearLayout(host);
        subGroup.setOrientation(LinearLayout.VERTICAL);
        for (k_2 sub : action.n) {
            View row = makeRow(sub, true);
            subRows.add(row);
            subGroup.addView(row);
        }
        rowGroup.addView(subGroup, rowGroup.indexOfChild(parent) + 1);
        move(subRows, -1, 1);
        for (View row : rows) {
            if (row != parent) row.setVisibility(View.GONE);
        }
    }

    /** Edits the description in place; done puts the text in d and calls h0, then f0. */
    private void edit(final View row, final k_2 action) {
        final ViewGroup texts = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        final View description = texts.getChildAt(1);
        final EditText field = new EditText(host);
        field.setInputType(action.l);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setText(action.d);
        description.setVisibility(View.GONE);
        texts.addView(field);
        field.requestFocus();
        final Runnable close = () -> {
            row.requestFocus();
            texts.removeView(field);
            bind(row, action);
        };
        final Runnable done = () -> {
            if (field.getParent() == null) return;
            action.d = field.getText().toString();
            close.run();
            h0(action);
            f0(action);
        };
        field.setOnEditorActionListener((v, id, event) -> {
            done.run();
            return true;
        });
        field.setOnKeyListener((v, code, event) -> {
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (up) done.run();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if (up) close.run();
                    return true;
                default:
                    return false;
            }
        });
    }
}
