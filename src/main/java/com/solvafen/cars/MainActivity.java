/*
 * Builds a code-only screen that connects to the library service through a MediaBrowser, shows its
 * stations as buttons and drives playback. The browser is built asynchronously in onCreate; its
 * listener, run on the UI thread, stores it, attaches a player listener that updates the toggle
 * and status text, enables the toggle and loads the stations. All browser and view access happens
 * on the UI thread, and the pending future is released in onDestroy.
 */
package com.solvafen.cars;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class MainActivity extends Activity {
  /**
   * Posts future callbacks to the UI thread so they can touch views.
   */
  private final Executor executor = command -> runOnUiThread(command);
  /**
   * Kept so onDestroy can release the connection whether or not it has completed.
   */
  private ListenableFuture<MediaBrowser> future;
  private MediaBrowser browser;
  private LinearLayout layout;
  private LinearLayout stations;
  private TextView status;
  private Button toggle;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    ScrollView scroll = new ScrollView(this);
    layout = new LinearLayout(this);
    layout.setPadding(32, 48, 32, 32);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xFF080C17);
    scroll.addView(layout);
    setContentView(scroll);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.harmony_logo);
    layout.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160));
    TextView title = new TextView(this);
    title.setText("Northwind FM");
    title.setTextSize(28);
    title.setTextColor(Color.WHITE);
    layout.addView(title);
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setText("Connecting to Northwindtest…");
    layout.addView(status);

    toggle = button("Play / Pause");
    // Stays disabled until the browser connects; the click handler also checks for null.
    toggle.setEnabled(false);
    toggle.setOnClickListener(v -> {
      if (browser == null) return;
      // Play is only issued when an item is loaded; with an empty queue the click does nothing.
      if (browser.isPlaying()) browser.pause();
      else if (browser.getMediaItemCount() > 0) browser.play();
    });
    // A refresh before the connection completes is ignored by the null check in loadStations.
    button("Refresh stations").setOnClickListener(v -> loadStations());
    stations = new LinearLayout(this);
    stations.setOrientation(LinearLayout.VERTICAL);
    layout.addView(stations);
    button("Visit full website").setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://stations.example/northwindtest/"))));

    future = new MediaBrowser.Builder(this, new SessionToken(this,
        new ComponentName(this, HarmonyLibraryService.class))).buildAsync();
    // If connecting fails, browser stays null and the toggle disabled, so refresh and toggle stay
    // inert.
    future.addListener(() -> {
      try {
        browser = future.get();
        browser.addListener(new Player.Listener() {
          @Override public void onIsPlayingChanged(boolean isPlaying) {
            toggle.setText(isPlaying ? "Pause" : "Play");
            status.setText(isPlaying ? "Playing live" : "Radio paused / connecting");
          }
          @Override public void onPlayerError(PlaybackException error) {
            status.setText("Playback error: " + error.getErrorCodeName());
          }
        });
        toggle.setEnabled(true);
        loadStations();
      } catch (Exception e) { status.setText("Unable to connect to radio service"); }
    }, executor);
  }

  /**
   * Appends to layout as it is called, so call order sets screen order: toggle, refresh, station
   * list, website button.
   */
  private Button button(String label) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(0xFF101010);
    b.setBackgroundTintList(ColorStateList.valueOf(0xFFFFB52D));
    layout.addView(b);
    return b;
  }

  private void loadStations() {
    if (browser == null) return;
    status.setText("Loading stations…");
    final ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> request = browser
        .getChildren("harmony-root", 0, 30, null);
    request.addListener(() -> {
      try {
        // Cleared before the result is read, so a failed load also leaves the list empty.
        stations.removeAllViews();
        LibraryResult<ImmutableList<MediaItem>> result = request.get();
        // Error results carry a null value, so a service error shows the same message as an empty
        // list; exceptions from get go to the catch below.
        if (result.value == null || result.value.isEmpty()) {
          status.setText("No stations available");
          return;
        }
        for (MediaItem item : result.value) {
          Button b = new Button(this);
          b.setText(item.mediaMetadata.title);
          stations.addView(b);
          b.setOnClickListener(v -> {
            // Replaces the queue with this one item; the service resolves it by media ID to the
            // stream URI.
            browser.setMediaItem(item);
            browser.prepare();
            browser.play();
            status.setText("Connecting to " + item.mediaMetadata.title);
          });
        }
        status.setText("Choose a station to listen");
      } catch (Exception e) {
        status.setText("Unable to load stations");
      }
    }, executor);
  }

  @Override protected void onDestroy() {
    // Cancels a pending connection or releases the connected browser.
    if (future != null) MediaController.releaseFuture(future);
    super.onDestroy();
  }
}
