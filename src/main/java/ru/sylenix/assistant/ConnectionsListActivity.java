/*
 * Shows the shared connections list from AppState.connectionsAdapter and, when started with a
 * session id and hwid, requests that session once. onCreate publishes the instance and a
 * MessageHandler in AstUtils.handlers[12], sets up swipe listeners and stores the intent's
 * auto-start values. onResume then binds the adapter, points it back at this activity and may send
 * the auto-start request. activeCount goes up in onResume and down in onPause, so it counts
 * resumed instances.
 */
package ru.sylenix.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import app.connections.ConnectionsAdapter;
import observers.ListObserver;
import app.core.SwipeTouchListener;

public class ConnectionsListActivity extends ui.BaseActivity {
	/**
	 * Static reference, set in onCreate to the most recently created instance.
	 */
	public static ConnectionsListActivity instance;
	public static int activeCount = 0;
	public LinearLayout rootLayout;
	public ListView listView;
	/**
	 * Stays -1 when the intent has no iSeanceId extra; onResume uses it as the key into
	 * AstService.seances.
	 */
	public int autoStartId = -1;
	public String autoStartHwid = "";
	/**
	 * Set once the session request is sent, so later resumes of this instance do not send it
	 * again.
	 */
	public boolean autoStarted = false;
	public static MessageHandler sharedHelper;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		sharedHelper = new MessageHandler(1);
		AstUtils.handlers[12] = sharedHelper;

		this.setContentView(R.layout.activity_connections);

		this.rootLayout = findViewById(R.id.connections_root);
		this.listView = findViewById(R.id.connections_list);

		// Swipes are caught on both the root layout and the list, each with its own mode (0 and
		// 1).
		this.rootLayout.setOnTouchListener(new SwipeTouchListener(getApplicationContext(), this, 0));
		this.listView.setOnTouchListener(new SwipeTouchListener(getApplicationContext(), this, 1));

		AstUtils.applyWindowStyle(this, R.string.conn_list_title, true);
		Intent localIntent = getIntent();

		autoStartId = localIntent.getIntExtra("iSeanceId", -1);
		// getStringExtra returns null when the extra is absent, which is why onResume checks for
		// null.
		autoStartHwid = localIntent.getStringExtra("hwid");
		AstUtils.log("", "start ConnectionsListActivity");
		AstUtils.log("", "\tautoStartId = " + autoStartId);
		AstUtils.log("", "\tautoStartHwid = " + autoStartHwid);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Item 10 opens the user log with an empty hwid, then breaks out to the super call.
		case 10:
			Intent localIntent1 = new Intent(this, UserLogActivity.class);
			localIntent1.putExtra("activityHwid", "");
			startActivity(localIntent1);
			break;
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public final void onPause() {
		super.onPause();
		activeCount--;
	}

	@Override
	public final void onResume() {
		super.onResume();
		activeCount++;

		ConnectionsAdapter adapter = AppState.connectionsAdapter;
		if(adapter != null) {

			// finish() only schedules the close, so the adapter is still bound below even when the
			// list is empty.
			if(adapter.connections.size() == 0) finish();
			listView.setAdapter(AppState.connectionsAdapter);
			AppState.connectionsAdapter.activity = this;

			listView.getAdapter().registerDataSetObserver(new ListObserver(this, 2));
			if((autoStartHwid != null) && (!autoStartHwid.isEmpty()) && (!this.autoStarted)) {
				// Mode 2 on the session or a disabled global flag skips the request; because this
				// returns before autoStarted is set, the check runs again on the next resume.
				if (AstService.seances.get(autoStartId).state.autoStartMode == 2 || !AppState.flags.autoStartEnabled) {
					AstUtils.log("", "Autostart disabled for " + autoStartHwid + " by policy");
					return;
				}
				AppState.connectionsAdapter.requestSession(autoStartHwid);
				autoStarted = true;
			}
		}
	}
}
