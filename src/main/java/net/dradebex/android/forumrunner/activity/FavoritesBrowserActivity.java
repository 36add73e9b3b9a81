/*
 * Lists the saved favorite forums and subforums, reading them from the application's database each
 * time the screen resumes. loadFavorites flattens them into one list, with each top-level favorite
 * followed by its own subforum favorites, and the adapter draws the two kinds with different rows
 * and icons. Tapping a row records its forum as current in DataManager and opens ForumActivity for
 * it. A long press offers delete, which removes the entry from the database and then rebuilds the
 * list from it.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Favorite;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;

public class FavoritesBrowserActivity extends Activity {
	/**
	 * Static and shared by every instance of this activity. It is set in onCreate before any
	 * listener can read it.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private FavoritesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();
		setContentView(R.layout.favoritelist);

		adapter = new FavoritesAdapter();
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.nofavorites));
		registerForContextMenu(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The list has no header views, so the clicked position indexes the adapter's list
				// directly.
				Favorite fav = (Favorite) adapter.getItem(position);
				DataManager.getInstance(mainApp).setCurrentForumID(fav.forumID);
				Intent i = new Intent(FavoritesBrowserActivity.this, ForumActivity.class);
				i.putExtra("forumID", fav.forumID);
				i.putExtra("forumName", fav.forumName);
				// The subForumID extra is added only when it is positive, so a top-level favorite
				// opens its forum without one.
				if (fav.subForumID > 0)
					i.putExtra("subForumID", fav.subForumID);
				startActivity(i);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means favorites added or removed on other screens show up when
		// the user comes back.
		loadFavorites();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favoritecontext, menu);
		// The menu info's position is also an index into the adapter's list, and its favorite's
		// name becomes the menu header.
		Favorite fav = (Favorite) adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(fav.forumName);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Favorite fav = (Favorite) adapter.getItem(info.position);
			// A subforum favorite is deleted by its parent and subforum ids with false. A
			// top-level one is deleted as 0, its forum id and true.
			if (fav.subForumID > 0)
				mainApp.db.deleteFavoriteForum(fav.forumID, fav.subForumID, false);
			else
				mainApp.db.deleteFavoriteForum(0, fav.forumID, true);
			// The list is rebuilt from the database instead of removing the one row, so any rows
			// the database dropped along with it disappear too.
			loadFavorites();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void loadFavorites() {
		adapter.favorites.clear();
		// The order is built level by level. For example, top-level favorites A and B, where A has
		// subforums A1 and A2, give [A, A1, A2, B], because each child list is queried by its
		// parent's forumID.
		for (Favorite fav : mainApp.db.getFavorites(0)) {
			adapter.favorites.add(fav);
			adapter.favorites.addAll(mainApp.db.getFavorites(fav.forumID));
		}
		adapter.notifyDataSetChanged();
	}

	private class FavoritesAdapter extends BaseAdapter {
		private ArrayList<Favorite> favorites = new ArrayList<Favorite>();

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Object getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Subforum rows are type 1 and top-level rows type 0. Together with getViewTypeCount
			// returning 2, this keeps recycled views apart by type.
			return favorites.get(position).subForumID > 0 ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean sub = getItemViewType(position) == 1;
			if (convertView == null) {
				// Because recycling keeps the types apart, a recycled convertView already has the
				// right layout for this row. Only the icon and name are set again.
				convertView = LayoutInflater.from(FavoritesBrowserActivity.this).inflate(
						sub ? R.layout.favoritesubforumrow : R.layout.favoriterow, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.favoriteicon))
					.setImageResource(sub ? R.drawable.folder : R.drawable.forumicon);
			TextView name = (TextView) convertView.findViewById(R.id.forumname);
			name.setText(favorites.get(position).forumName);
			name.setTextSize(Theme.getFontSize());
			return convertView;
		}
	}

}
