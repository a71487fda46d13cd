package me.ixroza;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import velvilia.plat.lib.LogUtil;

/**
 * A GridView adapter that can be used to make a "card" look - like grid. You can set the number of
 * columns and then just set cards in it like in a ListView. Like a ListView, each card can consist
 * of other sub-items that can be defined in an XML file and inflated with LayoutInflater.
 */
public abstract class ColumnGridAdapter extends BaseAdapter {
	private static final String logTag = LogUtil.makeLogTag(ColumnGridAdapter.class);
	private int numColumns;
	private Context context;
	private OnGridItemClickListener listener;

	public ColumnGridAdapter(Context context) {
		this.context = context;
		this.numColumns = 1;
	}

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	public abstract int getItemCount();

	/**
	 * Sets a listener to receive "item clicked" events.
	 *
	 * @param listener Listener to be called when items are clicked.
	 */
	public final void setOnGridClickListener(OnGridItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the number of columns in this grid.
	 *
	 * @return Number of columns in the grid.
	 */
	public final int getNumColumns() {
		return numColumns;
	}
	
	/**
	 * Set number columns for this grid.
	 */
	public final void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		
		notifyDataSetChanged();
	}

	/**
	 * Returns the number of rows in this grid. To get the real number of cards, see
	 * {@link #getItemCount()}.
	 * */
	@Override
	public final int getCount() {
		// Rows, not cards, are counted, rounding up: 7 items in 3 columns give ceil(7 / 3.0) = 3
		// rows, and the last row holds one card plus two fillers. numColumns must stay at least 1.
		return ((int) Math.ceil(getItemCount() * 1.0f / getNumColumns()));
	}

	/**
	 * Getting the view for a specified row of this grid. We use a LinearLayout and add the column
	 * views inside of that.
	 * 
	 * @param position Position of the row to be retrieved.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Each column gets an equal share of the parent width, for example 720 px / 3 = 240 px. It
		// stays 0 when neither the parent nor the recycled row is available.
		int width = 0;
		if (parent != null) {
			width = parent.getWidth() / numColumns;
		} else if (convertView != null) {
			width = convertView.getWidth() / numColumns;
		}
		
		View rowView = null;
		// A fresh row gets one child per column. Row 2 with 3 columns shows items 6, 7 and 8.
		if (convertView == null) {
			rowView = new LinearLayout(context);
			LinearLayout linearLayout = (LinearLayout) rowView;
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < numColumns; i++) {
				int index = (position * numColumns) + i;

				View insideView = null;
				// Columns past the last item get an empty View of the same width, so the cards in
				// a short last row line up with the full rows above.
				if (index < getItemCount()) {
					insideView = getItemView(index, null, parent);
					insideView.setVisibility(View.VISIBLE);
					// The click listener goes on whatever view the second call returns. That call
					// is passed the first view as its convertView, and it carries the item index,
					// not the row.
					getItemView(index, insideView, parent).setOnClickListener(new ItemClickListener(index));
				} else {
					insideView = new View(context);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.width = width;
					layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					insideView.setLayoutParams(layoutParams);
				}
				linearLayout.addView(insideView);
				insideView.setBackgroundResource(R.drawable.list_selector_background);

				// Real and filler children alike are forced to the column width computed above.
				ViewGroup.LayoutParams layoutParams = insideView
						.getLayoutParams();
				layoutParams.width = width;
				insideView.setLayoutParams(layoutParams);
				
			}
		} else {
			rowView = convertView;
			bindRow(position, parent, (LinearLayout) rowView, width);
		}

		return rowView;
	}

	/**
	 * When a row view is recycled, the current content is re-used. This means this current content
	 * and number of views is still in the LinearLayout. Here we need to add new views or remove
	 * some.
	 */
	private void bindRow(int position, ViewGroup parent, LinearLayout linearLayout, int width) {
		for (int i = 0; i < numColumns; i++) {

			int index = (position * numColumns) + i;

			// Recycled children are matched to columns by their child index.
			View insideView = linearLayout.getChildAt(i);
			if (insideView != null) {

				// A plain placeholder sitting at an index inside the data is swapped for a real item
				// view, and an item view at an index past the end is dropped so that a filler takes
				// its place. Replacements keep their column position.
				if (index < getItemCount()) { // inside the data

					// a plain placeholder View is replaced by a real item view
					if (View.class.equals(insideView.getClass())) {
						linearLayout.removeView(insideView);
						insideView = null;
						insideView = getItemView(index, insideView, parent);
						insideView.setVisibility(View.VISIBLE);
						linearLayout.addView(insideView, i);
						insideView.setBackgroundResource(R.drawable.list_selector_background);

						LogUtil.LOGI(logTag, "insideView set ViewGroup");
					} else {
						LogUtil.LOGI(logTag, "insideView is ViewGroup");
					}
				} else { // past the end

					if (!View.class.equals(insideView.getClass())) {
						linearLayout.removeView(insideView);
						insideView = null;

						LogUtil.LOGI(logTag, "insideView set view");
					} else {
						LogUtil.LOGI(logTag, "insideView is view");
					}
				}

			}

			// A column with no child, or whose child was just removed, gets a blank filler.
			if (insideView == null) { // insideView is null
				insideView = new View(context);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.width = width;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				insideView.setLayoutParams(layoutParams);
				insideView.setBackgroundResource(R.drawable.list_selector_background);
				linearLayout.addView(insideView, i);
			}
			
			ViewGroup.LayoutParams layoutParams = insideView.getLayoutParams();
			layoutParams.width = width;
			insideView.setLayoutParams(layoutParams);
			

			// Only indexes inside the data are rebound. Fillers are left blank and have no click
			// listener.
			if (index < getItemCount()) { // insideView set real view
				insideView.setVisibility(View.VISIBLE);
				
				View newInsideView = getItemView(index, insideView, parent);
				
				newInsideView.setOnClickListener(new ItemClickListener(index));
				
				if (newInsideView != insideView) {
					linearLayout.removeView(insideView);
					newInsideView.setVisibility(View.VISIBLE);
					linearLayout.addView(newInsideView, i);
					newInsideView.setBackgroundResource(R.drawable.list_selector_background);
					layoutParams = newInsideView.getLayoutParams();
					layoutParams.width = width;
					newInsideView.setLayoutParams(layoutParams);
				}
			}
		}
	}

	/**
	 * Handler for item click events, that calls a registered listener if exists
	 */
	private final class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public final void onClick(View view) {
			if (listener != null) {
				listener.onGridItemClicked(view, position, getItemId(position));
			}
		}
	}

	/**
	 * This interface has to be implemented in order to respond to the click events
	 */
	public interface OnGridItemClickListener {
		/**
		 * Called back when a view has been clicked
		 * 
		 * @param view The view that has been clicked
		 * @param gridPosition Position of the clicked view in the underlying adapter
		 * @param itemId Item id of the clicked position
		 */
		void onGridItemClicked(View view, int gridPosition, long itemId);
	}
	
}
