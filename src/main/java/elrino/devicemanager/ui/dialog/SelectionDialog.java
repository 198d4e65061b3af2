/*
 * Shows a titled list of KeyValue items and reports the key of the tapped item to the caller's
 * Listener, then dismisses. The adapter tags each selectable row with its position, its shared
 * click listener passes that position to an inner Listener, and the dialog maps it to the item's
 * key. Items whose key is SEPARATOR become non-clickable header rows, and every item below any
 * header is indented.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.UIElement;

public class SelectionDialog extends RemoteDialog {

	/**
	 * An item with this key is drawn as a header and cannot be chosen, so real items must not use
	 * it.
	 */
	public static final int SEPARATOR = Integer.MIN_VALUE;

	public interface Listener {
		void onItemSelection(int item);
	}
	
	public SelectionDialog(Context context, Vector<KeyValue> items, int selected, String title, final Listener listener) {
		super(context);
		
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		
		setContentView(R.layout.dialog_selection);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	
		TextView tv=(TextView)findViewById(R.id.tfTitle);
		tv.setTextSize(38*0.75f);
		tv.setText(title);
		RecyclerView rv=(RecyclerView)findViewById(R.id.rvItems);
		// Inside the dialog the Listener carries a list position; the caller's Listener receives
		// the item's key instead, e.g. position 2 holding key 40 reports 40.
		rv.setAdapter(new ItemAdapter(items, selected, new SelectionDialog.Listener() {
			@Override
			public void onItemSelection(int i) {
				UIElement.vibrate(context);
				listener.onItemSelection(items.get(i).key);
				dismiss();
			}
		}));
		rv.setHasFixedSize(true);
		rv.setLayoutManager(new LinearLayoutManager(context));
	}

	private class ItemAdapter extends RecyclerView.Adapter {

		private class ViewHolder extends RecyclerView.ViewHolder {
			public TextView name;
			public ViewHolder(View itemView) { super(itemView); }
		}

		View.OnClickListener clickListener;
		Vector<KeyValue> itemList;
		/**
		 * Position of the row drawn with the selected background.
		 */
		int selected;

		public ItemAdapter(Vector<KeyValue> itemList, int selected, final Listener selectionListener) {
			this.itemList=itemList;
			this.selected=selected;
			clickListener=new View.OnClickListener() {
				public void onClick(View v) {
					// Only rows bound as items carry an Integer tag, so taps on other rows are
					// ignored.
					if(v.getTag() instanceof Integer) {
						int item=(Integer)v.getTag();
						selectionListener.onItemSelection(item);
					}
				}
			};
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView t=new TextView(getContext());
			ViewHolder vh=new ViewHolder(t);
			vh.name=t;
			// Rows use a text size of 24.7 sp, 38 px side padding and a 9 px gap below.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin=9;
			t.setLayoutParams(lp);
			t.setTextSize(38*0.65f);
			t.setPadding(38, 0,38,0);
			t.setTextColor(UIElement.textColor(t));
			t.setClickable(true);
			t.setOnClickListener(clickListener);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			ViewHolder vh=(ViewHolder)holder;
			vh.name.setText(itemList.get(position).value);
			// A recycled row keeps what an earlier bind set, and the list has replaced the layout
			// params with its own type, so the margins start again from those of a new row.
			ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)vh.name.getLayoutParams();
			lp.leftMargin=0;
			lp.topMargin=0;

			if(itemList.get(position).key!=SEPARATOR) {
				vh.name.setClickable(true);
				vh.name.setBackgroundResource(position==selected ? R.drawable.selectiondialog_item_selected : R.drawable.selectiondialog_item);
				vh.name.setTag(new Integer(position));

				// decide whether to indent
				boolean indent=false;
				// Scans back towards the first row; any separator above the item indents it, e.g.
				// in A, header, B, C only B and C move right by 76 px.
				for(int i=position;i>=0;i--) {
					if(itemList.get(i).key==SEPARATOR) {
						indent=true;
						break;
					}
				}

				if(indent) {
					lp.leftMargin+=76;
				}

			}
			else {
				vh.name.setClickable(false);
				vh.name.setBackgroundResource(R.drawable.selectiondialog_item_separator);
				if(position!=0) {
					// A header other than the first gets a 28 px gap above it, 38*0.75 truncated,
					// to set it apart from the items before it.
					lp.topMargin = (int)(lp.topMargin + 38*0.75f);	// adjust the top margin for the horizontal bar
				}
			}
		}

		@Override
		public int getItemCount() {
			return itemList.size();
		}

	}

	public static class KeyValue {
		public int key;
		public String value;

		public KeyValue(int key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String toString() { return value; }
	}
}
