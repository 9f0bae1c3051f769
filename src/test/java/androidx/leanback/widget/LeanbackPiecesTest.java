package androidx.leanback.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The leanback widget pieces in src/main: a_2's text, b_2's recycler listener, c_2's task. */
@RunWith(RobolectricTestRunner.class)
public class LeanbackPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void actionTextJoinsTitleAndDescriptionOrNamesTheIcon() {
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
        states.c = new LruCache<>(10);
        chainedStates.c = new LruCache<>(10);
        chainedStates.a = 3;
        grid.D0 = new b_2(chained);
        b_2 listener = new b_2(grid);
        RecyclerView.a0_2 holder = new RecyclerView.a0_2(new View(context), 7);

        // no-child policy: nothing kept here, the chained grid (all children) keeps its copy
        listener.a(holder);
        assertEquals(0, states.c.size());
        assertEquals(1, chainedStates.c.size());
        // limited policy keeps the state under the position
        states.a = 2;
        listener.a(holder);
        assertEquals(1, states.c.size());
        // on-screen policy drops the state saved under that position
        states.a = 1;
        chainedStates.a = 1;
        listener.a(holder);
        assertEquals(0, states.c.size());
        assertEquals(0, chainedStates.c.size());
        // a holder without a position skips the keyed work but still reaches the chained
        // listener, which must be a b_2
        states.a = 2;
        grid.D0 = h -> { };
        assertThrows(ClassCastException.class, () -> listener.a(new RecyclerView.a0_2(new View(context), -1)));
        assertEquals(0, states.c.size());
    }

    @Test
    public void positionTaskRunsOnceAndUnregisters() {
        VerticalGridView grid = new VerticalGridView(context);
        ArrayList<RecyclerView.a0_2> ran = new ArrayList<>();
        c_2 task = new c_2(grid, 3, ran::add);
        grid.z0.A = new ArrayList<>();
        grid.z0.A.add(task);
        RecyclerView.a0_2 other = new RecyclerView.a0_2(new View(context), 2);
        RecyclerView.a0_2 target = new RecyclerView.a0_2(new View(context), 3);
        for (RecyclerView.a0_2 holder : new RecyclerView.a0_2[] {other, target, target}) {
            for (a0_2 listener : new ArrayList<>(grid.z0.A)) listener.b(holder, holder.d());
        }
        assertEquals(1, ran.size());
        assertEquals(target, ran.get(0));
        assertEquals(0, grid.z0.A.size());
    }
}
