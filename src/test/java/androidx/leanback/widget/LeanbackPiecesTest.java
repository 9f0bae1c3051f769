/*
 * Robolectric tests that drive three small widget pieces through real RecyclerView holders and
 * grid objects, checking only what can be observed: a_2's toString, the cache sizes after
 * b_2.onViewRecycled, and how many times c_2's callback runs. The holders helper lays out a
 * ten-row list so that each holder has a real adapter position. The tests then call the listeners
 * by hand in a fixed order, so each assertion depends on the state the earlier steps left behind.
 */
package androidx.leanback.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The leanback widget pieces in src/main: a_2's text, b_2's recycler listener, c_2's task. */
@RunWith(RobolectricTestRunner.class)
public class LeanbackPiecesTest {
    /**
     * Robolectric's application context; every view in these tests is built on it, so none of them
     * needs an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The holders of a laid-out list of ten rows, by adapter position. */
    private RecyclerView.ViewHolder[] holders() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(context);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        // The list is measured at 100 by 1000 pixels and each row is 10 pixels tall, so all ten
        // rows fit and are laid out. findViewHolderForAdapterPosition returns null for a row that
        // was not laid out, so a shorter height would leave later entries of the array null.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        RecyclerView.ViewHolder[] holders = new RecyclerView.ViewHolder[10];
        for (int i = 0; i < 10; i++) holders[i] = list.findViewHolderForAdapterPosition(i);
        return holders;
    }

    @Test
    public void actionTextJoinsTitleAndDescriptionOrNamesTheIcon() {
        // There are three expected cases in order: with c and d both set, they are joined by one
        // space; an empty c leaves d on its own; with d null and b set, the text is a fixed
        // placeholder.
        a_2 action = new a_2();
        action.c = "Network";
        action.d = "Wi-Fi";
        assertEquals("Network Wi-Fi", action.toString());
        action.c = "";
        assertEquals("Wi-Fi", action.toString());
        action.d = null;
        action.b = new ColorDrawable();
        assertEquals("(action icon)", action.toString());
    }

    @Test
    public void recycledChildStateIsSavedOrDroppedByPolicyAndChained() {
        VerticalGridView grid = new VerticalGridView(context);
        VerticalGridView chained = new VerticalGridView(context);
        n0 states = grid.z0.b0;
        n0 chainedStates = chained.z0.b0;
        // Both grids get a ten-entry LruCache before any recycle call, so every size check below
        // starts from an empty cache. The steps run in sequence, and each one reads the cache the
        // step before it left.
        states.c = new LruCache<>(10);
        chainedStates.c = new LruCache<>(10);
        chainedStates.a = 3;
        grid.D0 = new b_2(chained);
        b_2 listener = new b_2(grid);
        // Position 7 is used for every keyed call, so all entries are saved and dropped under that
        // one key, and a size of one means that key is present.
        RecyclerView.ViewHolder holder = holders()[7];

        // no-child policy: nothing kept here, the chained grid (all children) keeps its copy
        listener.onViewRecycled(holder);
        assertEquals(0, states.c.size());
        assertEquals(1, chainedStates.c.size());
        // limited policy keeps the state under the position
        states.a = 2;
        listener.onViewRecycled(holder);
        assertEquals(1, states.c.size());
        // on-screen policy drops the state saved under that position
        states.a = 1;
        // Setting the chained grid to policy 1 as well makes its entry from the first call
        // disappear, so the drop reaches both grids.
        chainedStates.a = 1;
        listener.onViewRecycled(holder);
        assertEquals(0, states.c.size());
        assertEquals(0, chainedStates.c.size());
        // a holder without a position skips the keyed work but still reaches the chained
        // listener, which must be a b_2
        states.a = 2;
        // A plain lambda replaces the chained b_2, so the cast in the call fails. The size check
        // that follows shows that no entry was added for a holder without a position.
        grid.D0 = h -> { };
        assertThrows(ClassCastException.class, () -> listener.onViewRecycled(new RecyclerView.ViewHolder(new View(context)) { }));
        assertEquals(0, states.c.size());
    }

    @Test
    public void positionTaskRunsOnceAndUnregisters() {
        VerticalGridView grid = new VerticalGridView(context);
        ArrayList<RecyclerView.ViewHolder> ran = new ArrayList<>();
        // c_2 is built for position 3 with ran::add as its callback and is registered by hand in
        // grid.z0.A, so the test can feed it holders directly without any scrolling.
        c_2 task = new c_2(grid, 3, ran::add);
        grid.z0.A = new ArrayList<>();
        grid.z0.A.add(task);
        RecyclerView.ViewHolder[] holders = holders();
        RecyclerView.ViewHolder target = holders[3];
        // Holders for positions 2, 3 and 3 again are fed in turn, and the test expects exactly one
        // run, for position 3, with the list empty afterwards; the second position-3 holder
        // therefore finds no task left. Looping over a copy lets a listener remove itself without
        // a ConcurrentModificationException.
        for (RecyclerView.ViewHolder holder : new RecyclerView.ViewHolder[] {holders[2], target, target}) {
            for (a0_2 listener : new ArrayList<>(grid.z0.A)) listener.b(holder, holder.getAdapterPosition());
        }
        assertEquals(1, ran.size());
        assertEquals(target, ran.get(0));
        assertEquals(0, grid.z0.A.size());
    }
}
