/*
 * Feeds main-menu rows to a list. Each MainMenu item supplies an icon resource and a caption,
 * bound into a recycled row through a ViewHolder. add appends an item and refreshes the list.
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

import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.MainMenu;
import net.dradebex.android.forumrunner.utils.Theme;

public class ForumRunnerAdapter extends BaseAdapter {
	private ArrayList<MainMenu> listData;

	private LayoutInflater inflater;

	public ForumRunnerAdapter(Context context) {
		super();

		listData = new ArrayList<MainMenu>();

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
		// The id is just the position, so ids are not stable if items move.
		return position;
	}

	public static class ViewHolder {
		public ImageView menuIcon;
		public TextView menuText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The background resource is set only when a row is first inflated. A recycled row keeps
		// the background it got then.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mainmenurow, parent, false);
			convertView.setBackgroundResource(Theme.getListBackgroundResource());

			holder.menuIcon = (ImageView)convertView.findViewById(R.id.menuicon);
			holder.menuText = (TextView)convertView.findViewById(R.id.menu);
			// The holder is stored on the row, so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		MainMenu menu = (MainMenu)getItem(position);

		// Icon, text and size are set again on every call because a recycled row still shows its
		// previous item's values.
		holder.menuIcon.setImageResource(menu.iconResourceID);
		holder.menuText.setText(menu.menu);
		holder.menuText.setTextSize(Theme.getFontSize());

		return convertView;
	}

	public void add(MainMenu item) {
		listData.add(item);
		notifyDataSetChanged();
	}
}
