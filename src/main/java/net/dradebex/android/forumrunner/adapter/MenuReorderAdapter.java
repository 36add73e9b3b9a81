/*
 * Shows a list of tabs as TextRow items whose text is a tab key, with each caption looked up
 * through Branding.getTabCaption. Rows are recycled through a ViewHolder that also keeps the row's
 * dragger view. onDrop moves one item from one position to another and refreshes, which suits the
 * from/to positions reported by a drag-and-drop list. removeAll and add let a caller rebuild the
 * order from scratch.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.TextRow;
import net.dradebex.android.forumrunner.utils.Theme;

public class MenuReorderAdapter extends BaseAdapter {
	/**
	 * The list is typed Object, but getView casts each item to TextRow, so only TextRow items can
	 * be shown.
	 */
	private ArrayList<Object> listData;

	private LayoutInflater inflater;
	private Context context;

	public MenuReorderAdapter(Context context) {
		super();

		this.context = context;
		listData = new ArrayList<Object>();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView text;
		public ImageView dragger;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.menureorderrow, parent, false);
			convertView.setBackgroundResource(Theme.getListBackgroundResource());

			holder.text = (TextView)convertView.findViewById(R.id.text);
			holder.dragger = (ImageView)convertView.findViewById(R.id.dragger);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		TextRow row = (TextRow)getItem(position);

		// The row's text is a tab key, not display text. An unknown key falls back to the Forums
		// caption.
		holder.text.setText(context.getString(Branding.getTabCaption(row.text)));
		holder.text.setTextSize(Theme.getFontSize());

		return convertView;
	}

	public void add(Object item) {
		listData.add(item);
		notifyDataSetChanged();
	}

	public void removeAll() {
		listData.clear();
		notifyDataSetChanged();
	}

	/**
	 * to is an index into the list after the item has been removed. For example, onDrop(0, 2) on
	 * [a,b,c,d] removes a to get [b,c,d], then inserts it at 2 to give [b,c,a,d]. A from or to out
	 * of range throws IndexOutOfBoundsException.
	 */
	public void onDrop(int from, int to) {
		Object temp = listData.get(from);
		listData.remove(from);
		listData.add(to, temp);
		notifyDataSetChanged();
	}
}
