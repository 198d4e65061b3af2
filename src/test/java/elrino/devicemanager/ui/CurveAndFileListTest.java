package elrino.devicemanager.ui;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.R;
import elrino.devicemanager.ui.dialog.NumberPickerDialog;
import elrino.devicemanager.ui.dialog.SelectionDialog;
import elrino.devicemanager.ui.fileselector.FileData;
import elrino.devicemanager.ui.fileselector.FileOperation;
import elrino.devicemanager.ui.fileselector.FileSelector;

/**
 * Rules the configuration screen rests on: the point curve's smoothing (J18), the order and
 * navigation of the file selector used by export and import (J49), the rows of a scrolled selection
 * list and the places of the number picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CurveAndFileListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 304 x 103 canvas that records the lines drawn with one paint. */
    private static class Recorder extends Canvas {
        final Paint paint;
        final List<float[]> lines = new ArrayList<>();

        Recorder(Paint paint) {
            this.paint = paint;
        }

        @Override
        public int getWidth() {
            return 304;
        }

        @Override
        public int getHeight() {
            return 103;
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            if (p == paint)
                lines.add(new float[] {x0, y0, x1, y1});
        }
    }

    private static List<float[]> curve(PointCurve pc, boolean smooth) {
        pc.setSmooth(smooth);
        Recorder r = new Recorder(pc.curveLine);
        pc.draw(r);
        return r.lines;
    }

    private static float slope(float[] l) {
        return (l[3] - l[1]) / (l[2] - l[0]);
    }

    @Test
    public void smoothedPointCurvePassesThroughEveryPointWithoutCorners() {
        PointCurve pc = new PointCurve(Robolectric.buildActivity(Activity.class).setup().get());
        pc.setPointCount(4);
        int[] values = {20, 80, 30, 60};
        for (int i = 0; i < values.length; i++)
            pc.setPoint(i, values[i]);

        // unsmoothed: one straight line per pair of neighbours
        List<float[]> straight = curve(pc, false);
        assertEquals(3, straight.size());
        float corner = Math.abs(slope(straight.get(1)) - slope(straight.get(0)));

        List<float[]> smooth = curve(pc, true);
        assertTrue(smooth.size() > 3 * 4);
        // a connected line from the first point to the last, moving right
        assertArrayEquals(new float[] {0, 101 - 20}, Arrays.copyOf(smooth.get(0), 2), 0.01f);
        float[] last = smooth.get(smooth.size() - 1);
        assertArrayEquals(new float[] {303, 101 - 60}, Arrays.copyOfRange(last, 2, 4), 0.01f);
        int knot = 1;
        for (int i = 1; i < smooth.size(); i++) {
            float[] a = smooth.get(i - 1), b = smooth.get(i);
            assertArrayEquals(Arrays.copyOfRange(a, 2, 4), Arrays.copyOf(b, 2), 0.01f);
            assertTrue(b[0] > a[0]);
            // through each inner point (x = 101, 202), with the same direction on both sides
            if (knot < 3 && b[0] == 101 * knot) {
                assertEquals(101 - values[knot], b[1], 1f);
                assertTrue(Math.abs(slope(b) - slope(a)) < corner / 3);
                knot++;
            }
        }
        assertEquals(3, knot);
    }

    @Test
    public void fileSelectorListsParentFoldersThenFilesAndNavigates() throws Exception {
        File dir = tmp.newFolder("configs");
        for (String name : new String[] {"b.daconf", "A.daconf", "-x.daconf", "notes.txt"})
            assertTrue(new File(dir, name).createNewFile());
        for (String name : new String[] {"Zeta", "alpha"})
            assertTrue(new File(dir, name).mkdir());
        final String[] chosen = {null};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FileSelector(activity, FileOperation.LOAD, dir.getAbsolutePath(), path -> chosen[0] = path,
                new String[] {"*.daconf"}).show();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.fileList);

        // "../" first although "-x.daconf" sorts before it by name; folders before files; case ignored
        assertEquals(Arrays.asList("../", "alpha", "Zeta", "-x.daconf", "A.daconf", "b.daconf"), names(list));

        // a file fills the name box, Load hands the path over
        list.performItemClick(null, 4, 4);
        assertEquals("A.daconf", ((EditText) d.findViewById(R.id.fileName)).getText().toString());
        d.findViewById(R.id.fileSaveLoad).performClick();
        assertEquals(new File(dir, "A.daconf").getAbsolutePath(), chosen[0]);

        // a folder is entered, "../" goes back up
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("../"), names(list));
        list.performItemClick(null, 0, 0);
        assertTrue(names(list).contains("Zeta"));
    }

    @Test
    public void scrolledSelectionListKeepsItsRowsAndEveryItemSelectable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Vector<SelectionDialog.KeyValue> items = new Vector<>();
        for (int i = 0; i < 80; i++)
            items.add(new SelectionDialog.KeyValue(i % 4 == 0 ? SelectionDialog.SEPARATOR : i, "item " + i));
        new SelectionDialog(activity, items, -1, "title", key -> { }).show();
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems);
        shadowOf(Looper.getMainLooper()).idle();
        // down to the end and back up: the rows are recycled and bound again to other items
        for (int dy : new int[] {400, 400, 400, 400, 400, 400, -400, -400, -400}) {
            rv.scrollBy(0, dy);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(rv.getChildCount() > 1);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            int pos = rv.getChildAdapterPosition(row);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
            // items below a separator are indented once, separators get one gap above them
            assertEquals(pos % 4 == 0 ? 0 : 76, lp.leftMargin);
            assertEquals(pos % 4 == 0 && pos > 0 ? 28 : 0, lp.topMargin);
            assertEquals(pos % 4 != 0, row.isClickable());
        }
    }

    @Test
    public void numberPickerShowsEveryPlaceOfANegativeMinimum() {
        AppStart.initApp(tmp.getRoot());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NumberPickerDialog picker = new NumberPickerDialog(activity, "x", "x", -500, 0, -500, 50, "0", "-500", "50");
        assertEquals(-500, picker.getNumber());
        picker.findViewById(R.id.btn100plus).performClick();
        assertEquals(-400, picker.getNumber());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            names.add(((FileData) a.getItem(i)).getFileName());
        return names;
    }
}
