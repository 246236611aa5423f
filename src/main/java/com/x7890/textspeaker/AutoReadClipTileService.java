/*
 * Quick Settings tile that turns clipboard reading on and off through "pref_readclip", which
 * counts as true when absent. Whenever the tile is shown, it follows the stored value; a click
 * inverts the value, commits it and redraws the tile. Each redraw starts ClipboardReaderService
 * when reading is enabled and stops it otherwise, so the tile and the running service change
 * together. Stopping the service runs its onDestroy, which removes its clipboard listener.
 */
package com.x7890.textspeaker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.v7.preference.PreferenceManager;

@TargetApi(Build.VERSION_CODES.N)
@SuppressLint("Registered")
public class AutoReadClipTileService extends TileService {
	SharedPreferences preferences;

	void refreshTile(Boolean isEnable) {
		Tile tile = getQsTile();
		if (isEnable) {
			tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.tile_clip_on));
			tile.setState(Tile.STATE_ACTIVE);
			tile.setLabel("朗读剪贴板");
		} else {
			tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.tile_clip_off));
			tile.setState(Tile.STATE_INACTIVE);
			tile.setLabel("不朗读剪贴板");
		}
		tile.updateTile();
		Intent intentBackstageReader = new Intent(this, ClipboardReaderService.class);
		if (isEnable) {
			startService(intentBackstageReader);
		} else {
			stopService(intentBackstageReader);
		}
	}

	@Override
	public void onClick() {
		// Because the default is true, the first click with no stored value turns reading off.
		boolean isEnable = !preferences.getBoolean("pref_readclip", true);

		SharedPreferences.Editor preferencesEditor = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
		// commit writes synchronously to the default preferences file before refreshTile starts
		// the service and the service reloads its settings.
		preferencesEditor.putBoolean("pref_readclip", isEnable).commit();

		refreshTile(isEnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onStartListening() {
		refreshTile(preferences.getBoolean("pref_readclip", true));
		super.onStartListening();
	}

	@Override
	public void onStopListening() {
		super.onStopListening();
	}

	@Override
	public void onTileAdded() {
		super.onTileAdded();
	}

	@Override
	public void onTileRemoved() {
		super.onTileRemoved();
	}
}
