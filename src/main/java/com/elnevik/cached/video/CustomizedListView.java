package com.elnevik.cached.video;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.elnevik.android.db.AndroidVideoId;
import com.elnevik.android.db.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored stories by title and opens the story url handed in the extra "message".
 */
public class CustomizedListView extends ListActivity {

	DatabaseHandler dbh = new DatabaseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openMessage(getIntent());
	}

	/**
	 * Opened again from a notification (CLEAR_TOP | SINGLE_TOP) while on top.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openMessage(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<String> titles = new ArrayList<String>();
		for (AndroidVideoId video : dbh.getAllVideoNotification()) {
			titles.add(video.getTitle());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	private void openMessage(Intent intent) {
		String message = intent.getStringExtra("message");
		if (message != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message)));
		}
	}
}
