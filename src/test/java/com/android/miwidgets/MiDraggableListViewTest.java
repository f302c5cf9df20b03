/*
 * Drives a real touch gesture through MiDraggableListView to check reordering by drag handle. The
 * adapter builds fixed-height rows whose left icon carries the id the list treats as the handle.
 * The listener records each swap's target index. layout gives the list a concrete 480 by 800 frame
 * so the rows have positions. Pressing row 0's handle, moving down and releasing must leave item0
 * third and report two adjacent swaps.
 */
package com.android.miwidgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiDraggableListViewTest {

	@Test
	public void draggingFirstRowBelowThirdMovesItThere() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MiDraggableListView list = new MiDraggableListView(activity);
		List<ListItem> items = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			items.add(new ListItem(i, null, "item" + i));
		}
		// Rows are 100 px tall; the 50 px icon on the left is the drag handle.
		list.setAdapter(new ArrayAdapter<ListItem>(activity, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(activity);
				// -1 is MATCH_PARENT. The fixed 100 px height makes row i span y from 100*i to
				// 100*i+100, so y 50 falls in row 0.
				row.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
				ImageView icon = new ImageView(activity);
				// The list finds the handle by this id. Every touch uses x 20, which lies inside
				// this 50 px wide icon.
				icon.setId(R.id.file_image);
				row.addView(icon, new LinearLayout.LayoutParams(50, 100));
				return row;
			}
		});
		List<Integer> swaps = new ArrayList<>();
		list.setDragListener(new DragListener() {
			public void onDragPositionChanged(int y) {}
			public void onEntryDropped(ListItem item, int i) {}
			public void onEntriesSwapped(ListItem a, ListItem b, int i, int j) {
				// Only the second index is kept, so a drag through rows 1 and 2 records [1, 2].
				swaps.add(j);
			}
		});
		activity.setContentView(list);
		layout(list);

		touch(list, MotionEvent.ACTION_DOWN, 50);
		// y 260 lies inside the third row (200 to 300). Moving there from row 0 crosses rows 1 and
		// 2, with one swap each.
		touch(list, MotionEvent.ACTION_MOVE, 260);
		// A second layout places the rows again after the swaps, before the release is dispatched
		// at the same y.
		layout(list);
		touch(list, MotionEvent.ACTION_UP, 260);

		assertEquals("item1", title(list, 0));
		assertEquals("item2", title(list, 1));
		assertEquals("item0", title(list, 2));
		assertEquals("item3", title(list, 3));
		assertEquals(List.of(1, 2), swaps);
	}

	private static String title(MiDraggableListView list, int position) {
		return ((ListItem) list.getAdapter().getItem(position)).getTitle().toString();
	}

	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static void touch(View v, int action, int y) {
		long now = SystemClock.uptimeMillis();
		// The event has meta state 0, and x stays at 20 so every event of the gesture is over the
		// handle column.
		MotionEvent ev = MotionEvent.obtain(now, now, action, 20, y, 0);
		v.dispatchTouchEvent(ev);
		// Events come from a shared pool, so each one is returned after dispatch.
		ev.recycle();
	}
}
