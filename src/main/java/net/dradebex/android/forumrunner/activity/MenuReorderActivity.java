/*
 * Lets the user drag rows to reorder the main tab names and stores the result in settings under
 * "menuOrder" as a comma-separated string. On a fresh start the rows come from that setting or, if
 * it is unset, from the branding default order. After recreation they come from the saved instance
 * state instead. menuCache holds TextRow entries that mirror the adapter; each drop reorders the
 * adapter, rebuilds menuCache from it and commits the new string.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.MenuReorderAdapter;
import net.dradebex.android.forumrunner.data.TextRow;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.dragdrop.DragListener;
import net.dradebex.android.forumrunner.utils.dragdrop.DragNDropListView;
import net.dradebex.android.forumrunner.utils.dragdrop.DropListener;

public class MenuReorderActivity extends Activity
{		
	private volatile static ForumRunnerApplication mainApp;
	MenuReorderAdapter adapter = null;
	/**
	 * TextRow entries in display order; written to the instance state under "menuCache" and read
	 * back from it on recreation.
	 */
	ArrayList<Object> menuCache;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		boolean newActivity = true;
	    setTheme(Theme.getTheme());
		super.onCreate(icicle);
		mainApp = (ForumRunnerApplication) getApplicationContext();
		
		if(icicle != null) {
			// reload from instance state
			menuCache = (ArrayList<Object>)icicle.get("menuCache");  
			newActivity = false;
		} else {
			String s = ForumRunnerApplication.settings.getString("menuOrder", null);
			String base[] = Branding.getTabOrder();
			
			menuCache = new ArrayList<Object>();
			
			if(s != null) {
				// A saved order replaces the default completely, so "forums,search" gives exactly
				// two rows however many the branding default lists.
				base = s.split(",");
			}
			
			for(int i = 0; i < base.length; i++) {
				TextRow r = new TextRow();
				r.text = base[i];
				menuCache.add(r);
			}
			newActivity = true;
		}
		
		setContentView(R.layout.menureorderlist);						
		// Passes true only when restoring, which decides whether the adapter is filled before or
		// after it is attached to the list.
		updatePage(!newActivity);
		
	    Toast.makeText(this, getString(R.string.reordermessage), Toast.LENGTH_SHORT).show();	    
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("menuCache", menuCache);
	    super.onSaveInstanceState(outState);
	}
	
	private void updatePage(boolean fromInstanceState)
	{
		adapter = new MenuReorderAdapter(this);
		// Restored rows go into the adapter before setAdapter; a fresh start fills it after
		// attachment, at the end of this method.
		if(fromInstanceState) {
			Iterator<Object> i = menuCache.iterator();
			while(i.hasNext()) {
				adapter.add(i.next());
			}
		}
		
		final ListView lv = (ListView) findViewById(R.id.list);
		
		// Drag handling is wired only when the layout's list is a DragNDropListView; otherwise the
		// list just shows the rows.
		if (lv instanceof DragNDropListView) {

	        ((DragNDropListView) lv).setDropListener(new DropListener() {
	            @Override
	            public void onDrop(int from, int to) {
	            	adapter.onDrop(from, to);
	            	lv.invalidateViews();
	            	// menuCache is rebuilt from the adapter's new order, so saved instance state
	            	// matches what is on screen. For rows "forums", "search" and "messages" the
	            	// stored string is "forums,search,messages".
	            	menuCache.clear();
					String order = ""; 
	            	for(int i = 0; i < adapter.getCount(); i++) {
						if(i > 0) {
							order += ",";
	 					} 	                		
						order += ((TextRow)adapter.getItem(i)).text;
						menuCache.add(adapter.getItem(i));
	            	}
					SharedPreferences.Editor editor = ForumRunnerApplication.settings.edit();
					editor.putString("menuOrder", order);
					// commit() writes the order synchronously on the UI thread.
					editor.commit();
	            }
	        });
	        ((DragNDropListView) lv).setDragListener(new DragListener() {

	            // Translucent grey (alpha 0x99) shown on the dragged row.
	            int backgroundColor = 0x99444444;
	            int defaultBackgroundColor;
	            
	            @Override
	            public void onDrag(int x, int y, ListView listView) {
	            }

	            @Override
	            public boolean allowDrag(int position) {
	                return true;
	            }

	            @Override
	            public void onStartDrag(View itemView) {
	                itemView.setVisibility(View.INVISIBLE);
	                // Remembers the row's drawing cache background colour so onStopDrag can
	                // restore it; the field is overwritten on each drag.
	                defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
	                itemView.setBackgroundColor(backgroundColor);
	                ImageView iv = (ImageView)itemView.findViewById(R.id.dragger);
	                if (iv != null) iv.setVisibility(View.INVISIBLE);
	            }
	            
	            @Override
	            public void onStopDrag(View itemView) {
	                itemView.setVisibility(View.VISIBLE);
	                itemView.setBackgroundColor(defaultBackgroundColor);
	                ImageView iv = (ImageView)itemView.findViewById(R.id.dragger);
	                if (iv != null) iv.setVisibility(View.VISIBLE);
	                
	            }
	            
	        });
	    }	
	
		lv.setAdapter(adapter);
		registerForContextMenu(lv);
		
		if(!fromInstanceState) {
			// Clears the adapter before copying menuCache in, so the rows end up exactly in
			// menuCache's order.
			adapter.removeAll();
			
			for(int i = 0; i < menuCache.size(); i++) {
				adapter.add(menuCache.get(i));
			}
		}
	}
	
}
