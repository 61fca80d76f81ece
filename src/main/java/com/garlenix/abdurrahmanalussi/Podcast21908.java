/*
 * An activity that lists the podcast's episodes and opens the episode screen when one is tapped.
 * In onStart it registers a local receiver for the playlist manager's broadcasts and asks the
 * manager to load the saved playlist file. A not-loaded broadcast makes it build an empty
 * playlist, publish it through the manager's shared slot, and ask the manager to fill it from the
 * shipped resource arrays and save it. A loaded or expanded broadcast reads the shared playlist
 * back and shows it through a fresh adapter. The receiver lives only between onStart and onStop.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: the podcast's episode list. A tap on an episode opens its page.
 */
public class Podcast21908 extends AndromoActivity {

	private DetachingRecyclerView episodeList;
	private PlaylistReceiver playlistReceiver;

	/**
	 * A service PendingIntent that has AudioService play the given track of the playlist it holds.
	 */
	static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int track, String title,
			int requestCode) {
		Intent playIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.PLAY", null,
				context.getApplicationContext(), AudioService.class);
		playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", track);
		playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", 2);
		// FLAG_UPDATE_CURRENT makes the latest extras replace those of a matching PendingIntent.
		// Extras don't count when PendingIntents are matched, so callers need a distinct
		// requestCode to keep several of them apart.
		return PendingIntent.getService(context, requestCode, playIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast21908_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast21908_activity_title);
		episodeList = (DetachingRecyclerView) findViewById(R.id.episode_list);
		episodeList.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
	}

	/**
	 * Asks the playlist manager for the saved playlist; the receiver lists it, or has it built
	 * from the shipped episodes when none is saved.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Because onStop clears the field, each start registers exactly one receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		}
		// The load is requested on every start, so the list is rebuilt whenever the screen comes
		// back. It uses the same file name that expandShippedPlaylist saves under.
		startService(Podcast21908_PlaylistManager.createLoadIntent(this, "Podcast21908_playlist.dat"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
			// Clearing the field lets the next onStart register a receiver again.
			playlistReceiver = null;
		}
		AdLoader.onActivityStopped(this);
	}

	/**
	 * Starts a new playlist and has the manager fill it from the shipped arrays and save it.
	 */
	private void expandShippedPlaylist() {
		Playlist playlist = new Playlist(new Playlist.PlaylistStore(), this);
		playlist.id = "Podcast21908";
		playlist.fileName = "Podcast21908_playlist.dat";
		playlist.title = getString(R.string.Podcast21908_activity_title);
		// The playlist is published before the expand request is sent, and the receiver later
		// reads the result from this same shared slot.
		Podcast21908_PlaylistManager.setSharedPlaylist(playlist);

		Intent intent = new Intent("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.EXPAND", null,
				this, Podcast21908_PlaylistManager.class);
		intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILES_RES_ID", R.array.podcast21908_files);
		intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.TITLES_RES_ID", R.array.podcast21908_titles);
		intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.podcast21908_descriptions);
		intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.podcast21908_track_types);
		// This is the file name that onStart loads. Once the playlist is saved under it, later
		// starts find it rather than expanding again.
		intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME", playlist.fileName);
		intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Receiver for the playlist manager's broadcasts.
	 */
	private class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the not-loaded action triggers an expansion. Loaded and expanded broadcasts
			// both fall through to display whatever playlist is shared.
			if ("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
				expandShippedPlaylist();
			} else {
				Playlist playlist = Podcast21908_PlaylistManager.getSharedPlaylist();
				// With no shared playlist the current list is left untouched.
				if (playlist != null) {
					// A new adapter is set on each broadcast, so the view always reflects the
					// latest shared playlist.
					episodeList.setAdapter(new EpisodeAdapter(playlist));
				}
			}
		}
	}

	/**
	 * One row per episode: its title and description.
	 */
	private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
		private final Playlist playlist;

		EpisodeAdapter(Playlist playlist) {
			this.playlist = playlist;
		}

		@Override
		public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.podcast21908_list_item, parent, false);
			return new EpisodeHolder(view);
		}

		@Override
		public void onBindViewHolder(EpisodeHolder holder, int position) {
			AudioItem item = playlist.getItem(position);
			holder.titleText.setText(item.title);
			holder.descriptionText.setText(item.description);
		}

		@Override
		public int getItemCount() {
			// The row count follows the playlist size, so an empty playlist shows no rows.
			return playlist.size();
		}
	}

	private class EpisodeHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, SelectiveDividerItemDecoration.Divisible {
		final TextView titleText;
		final TextView descriptionText;

		EpisodeHolder(View view) {
			super(view);
			titleText = (TextView) view.findViewById(R.id.title_text);
			descriptionText = (TextView) view.findViewById(R.id.description_text);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Podcast21908.this, Podcast21908_Episode.class);
			// The adapter position equals the episode's index in the playlist, because rows are
			// bound one-to-one with getItem(position).
			intent.putExtra("TRACK_INDEX", getAdapterPosition());
			startActivity(intent);
		}

		/**
		 * Every row answers true, which marks each one as divided for the decoration added in
		 * onCreate.
		 */
		@Override
		public boolean isDivided() {
			return true;
		}
	}
}
