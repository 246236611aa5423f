/*
 * Quick Settings tile that flips the "pref_readclick" setting and shows it through the tile's
 * icon, state and label. Each time the tile becomes visible, onStartListening shows the stored
 * value, which is true when absent; onClick inverts it, saves it and redraws the tile. Each redraw
 * also starts ClickReadAccessibilityService when AccessibilityUtil reports it enabled. That start
 * delivers onStartCommand, where the service reloads its settings and picks up the new value.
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

import com.x7890.textspeaker.utils.AccessibilityUtil;

@TargetApi(Build.VERSION_CODES.N)
@SuppressLint("Registered")
public class AutoReadClickTileService extends TileService {
	SharedPreferences preferences;

	void refreshTile(Boolean isEnable) {
		Tile tile = getQsTile();
		if (isEnable) {
			tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.tile_click_on));
			tile.setState(Tile.STATE_ACTIVE);
			tile.setLabel("启用长按朗读");
		} else {
			tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.tile_click_off));
			tile.setState(Tile.STATE_INACTIVE);
			tile.setLabel("禁用长按朗读");
		}
		tile.updateTile();
		// Whether the service is started or stopped depends on the accessibility check, not on
		// isEnable.
		Intent intentClickReader = new Intent(this, ClickReadAccessibilityService.class);
		if (AccessibilityUtil.isServiceEnabled(this)) {
			startService(intentClickReader);
		} else {
			stopService(intentClickReader);
		}
	}

	@Override
	public void onClick() {
		boolean isEnable = !preferences.getBoolean("pref_readclick", true);

		// This writes to the same file the default SharedPreferences reads. commit finishes
		// synchronously, so the service started by refreshTile already sees the new value.
		SharedPreferences.Editor preferencesEditor = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
		preferencesEditor.putBoolean("pref_readclick", isEnable).commit();

		refreshTile(isEnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onStartListening() {
		refreshTile(preferences.getBoolean("pref_readclick", true));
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
