package com.brivavan.mobile.android.nautilus.ui.diagnostics;

import app.offline.CacheEntry;
import app.offline.Roster;

import app.ui.DiagnosticsMenuAdapter;
import app.ui.LogListAdapter;
import app.ui.ShelfListAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class Activity_Diagnostics extends AppCompatActivity
{
	private RecyclerView recyclerView;
	/**
	 * Replaced with a new handler on every resume and cleared on pause, so an adapter holds
	 * whichever handler was current when it was built.
	 */
	private static DiagnosticsHandler handler;

	/**
	 * Handles the messages sent to this activity
	 * @param msg the message
	 */
	private void handleDiagnosticsMessage(Message msg)
	{
		// Any code not listed, including the 112233 sent by the back button, falls to the default
		// and shows the first menu screen.
		switch (msg.what)
		{
			case 113344:
			// Show the list of rosters
			{
				ShelfListAdapter adapter;
				adapter = new ShelfListAdapter(this, handler);
				recyclerView.setAdapter(adapter);
				setTitle(getString(R.string.select_roster));
			} break;

			case 114455:
			// A roster was selected, show its entries
			{
				Roster roster;
				// For the roster codes, msg.obj must be a Roster; any other type throws
				// ClassCastException here.
				roster = (Roster) msg.obj;
				LogListAdapter adapter;
				adapter = new LogListAdapter(this, roster, handler);
				recyclerView.setAdapter(adapter);
				setTitle(getString(R.string.select_entry));
			} break;

			case 114466:
			// Restart the content browser
			{
				NautilusApp app = NautilusApp.getInstance();
				// Recorded before the reset so the log shows the diagnostics screen as the cause;
				// finish then leaves this screen.
				app.clientState.wipeGroup("client", "diagnostics screen");
				NautilusApp.getInstance().resetMainWebView();
				finish();
			} break;

			case 114477:
			// Wipe an entire cache (roster)
			{
				Roster roster;
				roster = (Roster) msg.obj;
				confirmWipeRoster(roster);
			} break;

			case 114488:
			// Wipe a roster entry
			{
				CacheEntry entry;
				entry = (CacheEntry) msg.obj;
				confirmWipeEntry(entry);
			} break;

			case 112211:
			// Delete the files of a roster entry
			{
				CacheEntry entry;
				entry = (CacheEntry) msg.obj;
				confirmDeleteEntryFile(entry);
			} break;

			case 112222:
			// Delete all files but leave the database
			{
				Roster roster;
				roster = (Roster) msg.obj;
				confirmDeleteAllFiles(roster);
			} break;

			default:
			// Go to the first screen
			{
				DiagnosticsMenuAdapter adapter;
				adapter = new DiagnosticsMenuAdapter(this, handler);
				recyclerView.setAdapter(adapter);
				setTitle(getString(R.string.diagnostics));
			} break;
		}
	}

	/**
	 * Called when requesting to delete all files for a roster
	 * @param roster the roster
	 */
	private void confirmDeleteAllFiles(final Roster roster)
	{
		androidx.appcompat.app.AlertDialog.Builder builder;
		builder = new androidx.appcompat.app.AlertDialog.Builder
				(this, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle("Delete all files for this roster?");
		// Shows the roster as "group:name".
		builder.setMessage(String.format("%s:%s", roster.group, roster.id));
		builder.setNegativeButton("No",
				(dialog, which) ->
						cancelDeleteAllFiles(dialog, which));
		builder.setPositiveButton("Yes",
				(dialog, which) ->
						deleteAllFilesForRoster(roster, dialog, which));
		builder.show();
	}

	/**
	 * The user hit 'no' when asked to confirm the deletion of all files for
	 * a roster
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private static void cancelDeleteAllFiles(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}

	/**
	 * The user hit 'yes' when asked to confirm the deletion of all files for
	 * a roster
	 * @param roster the roster
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private void deleteAllFilesForRoster(Roster roster, DialogInterface dialog, int id)
	{
		// With entries null nothing is deleted, but the view is still refreshed.
		if (roster.entries != null)
		{
			for (CacheEntry entry : roster.entries)
			{
				deleteEntryFiles(entry);
			}
		}

		// Just refresh the view
		RecyclerView.Adapter adapter;
		// Only files are removed and the database rows stay, so the current adapter is kept rather
		// than rebuilt.
		adapter = recyclerView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called when requesting to delete a file
	 * @param entry the entry
	 */
	private void confirmDeleteEntryFile(final CacheEntry entry)
	{
		androidx.appcompat.app.AlertDialog.Builder builder;
		builder = new androidx.appcompat.app.AlertDialog.Builder
				(this, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle("Delete the file for this roster entry?");
		builder.setMessage(entry.url);
		builder.setNegativeButton("No",
				(dialog, which) ->
						cancelDeleteEntryFile(dialog, which));
		builder.setPositiveButton("Yes",
				(dialog, which) ->
						deleteEntryFile(entry, dialog, which));
		builder.show();
	}

	/**
	 * The user hit 'no' when asked to confirm the deletion of a file
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private static void cancelDeleteEntryFile(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}

	/**
	 * The user hit 'yes' when asked to confirm the deletion of a file
	 * @param entry the entry
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private void deleteEntryFile(CacheEntry entry, DialogInterface dialog, int id)
	{
		// Same file removal as the whole-roster case, limited to one entry.
		deleteEntryFiles(entry);

		// Just refresh the view
		RecyclerView.Adapter adapter;
		adapter = recyclerView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Delete the data file and the pending file for a roster entry.
	 * @param entry the roster entry
	 */
	private void deleteEntryFiles(CacheEntry entry)
	{
		// A null entry is ignored. Each file is checked on its own, so a missing data file does
		// not stop the pending file from being deleted. Results of delete() are not checked.
		if (entry != null)
		{
			File file;
			file = entry.getDataFile();
			if (file != null && file.exists())
			{
				entry.getDataFile().delete();
			}
			file = entry.getPendingFile();
			if (file != null && file.exists())
			{
				file.delete();
			}
		}
	}

	/**
	 * Called to confirm wiping a roster
	 * @param roster the roster
	 */
	private void confirmWipeRoster(final Roster roster)
	{
		androidx.appcompat.app.AlertDialog.Builder builder;
		builder = new androidx.appcompat.app.AlertDialog.Builder
				(this, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle("Wipe this roster?");
		builder.setMessage(String.format("%s:%s", roster.group, roster.id));
		builder.setNegativeButton("No",
				(dialog, which) ->
						cancelWipeRoster(dialog, which));
		builder.setPositiveButton("Yes",
				(dialog, which) ->
						wipeRoster(roster, dialog, which));
		builder.show();
	}

	/**
	 * The user hit 'no' when asked to confirm the wipe of a roster
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private static void cancelWipeRoster(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}

	/**
	 * The user hit 'yes' when asked to wipe a roster
	 * @param roster the roster
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private void wipeRoster(Roster roster, DialogInterface dialog, int id)
	{
		// The wiped roster may no longer be listed, so a fresh shelf adapter is built instead of
		// redrawing the old one.
		roster.deleteFiles(NautilusApp.getInstance());

		// Refresh the shelf view
		ShelfListAdapter adapter;
		adapter = new ShelfListAdapter(this, handler);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Called to confirm wiping a roster entry
	 * @param entry the cache entry
	 */
	private void confirmWipeEntry(final CacheEntry entry)
	{
		androidx.appcompat.app.AlertDialog.Builder builder;
		builder = new androidx.appcompat.app.AlertDialog.Builder
				(this, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle("Wipe this roster entry?");
		builder.setMessage(entry.url);
		builder.setNegativeButton("No",
				(dialog, which) ->
						cancelWipeEntry(dialog, which));
		builder.setPositiveButton("Yes",
				(dialog, which) ->
						wipeEntry(entry, dialog, which));
		builder.show();
	}

	/**
	 * The user hit 'no' when asked to confirm the wipe of a cache entry
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private static void cancelWipeEntry(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}

	/**
	 * The user hit 'yes' when asked to wipe a roster entry
	 * @param entry the entry
	 * @param dialog the dialog to dismiss
	 * @param id the id of the clicked button
	 */
	private void wipeEntry(CacheEntry entry, DialogInterface dialog, int id)
	{
		entry.deleteFiles(NautilusApp.getInstance());

		// Refresh the log view
		Roster roster;
		// The roster and its entries are read back from the store so the list no longer shows the
		// wiped entry.
		roster = NautilusApp.getInstance().contentStore.getRosterByKey(entry.rosterIndex);
		roster.entries = NautilusApp.getInstance().contentStore.getEntries(roster.index);

		LogListAdapter adapter;
		adapter = new LogListAdapter(this, roster, handler);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Invoked when the back button is pressed. Select the correct screen to move
	 * back to, or finish the activity.
	 */
	@Override
	public void onBackPressed()
	{
		RecyclerView.Adapter adapter;
		adapter = recyclerView.getAdapter();
		//noinspection rawtypes
		Class adapterClass, menuClass, shelfClass, logClass;
		adapterClass = adapter.getClass();
		menuClass = DiagnosticsMenuAdapter.class;
		shelfClass = ShelfListAdapter.class;
		logClass = LogListAdapter.class;

		// Back steps log list to shelf list to menu to exit. The match is on exact class, so a
		// subclass of these adapters matches none of the branches and back does nothing.
		if (adapterClass.equals(menuClass))
		{
			// Leave diagnostics on the menu screen
			finish();
		}
		else if (adapterClass.equals(shelfClass))
		{
			// Back to the menu page
			Message msg = new Message();
			// This code has no case of its own and lands on the default, which shows the menu.
			msg.what = 112233;
			handleDiagnosticsMessage(msg);
		}
		else if (adapterClass.equals(logClass))
		{
			// Back to the shelf page
			Message msg = new Message();
			// Returns to the roster list without needing a roster in msg.obj.
			msg.what = 113344;
			handleDiagnosticsMessage(msg);
		}
	}

	/**
	 * Set up the recycler view and the toolbar
	 * @param savedInstanceState Bundle from which I can retrieve values
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics);

		RecyclerView.LayoutManager layoutManager;
		recyclerView = findViewById(R.id.rv);
		layoutManager = new LinearLayoutManager(this);
		((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		androidx.appcompat.app.ActionBar actionBar;
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Create the menu
	 * @param menu the menu to create
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_diagnostics, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Process a menu item selection
	 * @param item the item
	 * @return true
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int code = item.getItemId();
		// True is returned for every item, handled or not.
		switch (code)
		{
			case R.id.menu_exit:
				finish();
				break;

			case android.R.id.home:
				// The up button acts like the back button
				onBackPressed();
				break;
		}
		return true;
	}

	/**
	 * Drop the handler while paused
	 */
	@Override
	protected void onPause()
	{
		if (handler != null)
		{
			// Drops queued messages so nothing reaches the activity while it is paused.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onPause();
	}

	/**
	 * I've been summoned.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Create a new handler for this activity
		handler = new DiagnosticsHandler(this);

		// If no adapter has been installed, install the first one
		if (recyclerView.getAdapter() == null)
		{
			// The adapter survives pause and resume, so the user stays on the same screen; only
			// the first resume installs the menu.
			DiagnosticsMenuAdapter adapter;
			adapter = new DiagnosticsMenuAdapter(this, handler);
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * The message handler is a static inner class to avoid leaking the activity.
	 * Only hold a weak reference to the activity context -- even for that
	 * protect from the context being null.
	 */
	static class DiagnosticsHandler extends Handler
	{
		/**
		 * Weak, so a queued message does not keep a destroyed activity alive.
		 */
		WeakReference activityRef;

		DiagnosticsHandler(Activity_Diagnostics activity)
		{
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Activity_Diagnostics activity;
			activity = (Activity_Diagnostics) activityRef.get();
			// Messages that arrive once the activity is gone or finishing are dropped.
			if (activity != null && !activity.isFinishing())
			{
				Activity_Diagnostics.forwardMessage(activity, msg);
			}
		}
	}

	/**
	 * Send a message to the activity
	 * @param activity the activity
	 * @param msg the message
	 */
	static void forwardMessage(Activity_Diagnostics activity, Message msg)
	{
		// Entry point for the static handler into the instance dispatch.
		activity.handleDiagnosticsMessage(msg);
	}
}
