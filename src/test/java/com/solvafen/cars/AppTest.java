/*
 * Drives MainActivity and a MediaBrowser against HarmonyLibraryService under Robolectric, with the
 * station list served over HTTPS from the folder that Start.feed writes. Each UI test feeds JSON,
 * binds a fresh service, builds the activity and then waits for status texts through
 * Start.idleUntil, which pumps the main looper that the session replies come through. The @After
 * hook destroys the service so that the next test's session id is unique. Views are reached by
 * child index only, so the tests depend on the column's order.
 */
package com.solvafen.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/** Jobs 1 to 6: MainActivity and a car host on the bound service, fed by the stations stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private MainActivity activity;
  private ViewGroup screen;

  /**
   * Index 2 is the status, 3 Play / Pause, 4 Refresh and 6 the website button, so all of these
   * must be TextViews.
   */
  private TextView view(int index) { return (TextView) screen.getChildAt(index); }
  /**
   * Each child of this group is one station row, a TextView holding the station name.
   */
  private ViewGroup stations() { return (ViewGroup) screen.getChildAt(5); }

  /**
   * The feed must be written and the service bound before create(), because the activity connects
   * during create; the status and the disabled button are checked before start() so they show the
   * state that create() alone leaves.
   */
  private void open(String json) throws Exception {
    Start.feed(json);
    Start.bind();
    ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
    activity = launch.get();
    screen = Start.screen(activity);
    assertEquals("Connecting to Northwindtest…", view(2).getText().toString());
    assertFalse(view(3).isEnabled());
    launch.start().resume().visible();
    await("Choose a station to listen");
  }

  private void click(View button, String status) throws Exception {
    button.performClick();
    await(status);
  }

  /**
   * The failure message puts the text actually shown before the awaited one, since idleUntil gives
   * up after 20 seconds.
   */
  private void await(String status) throws Exception {
    assertTrue(view(2).getText() + ", not " + status, Start.idleUntil(() -> view(2).getText().toString().equals(status)));
  }

  /**
   * Waits on the looper until the future is done, so future.get() then returns at once instead of
   * blocking the thread that must deliver the reply.
   */
  private static <T> T get(Future<T> future) throws Exception {
    assertTrue(Start.idleUntil(future::isDone));
    return future.get();
  }

  /**
   * Asks for root children two per page; with three stations, page 0 gives classic and jazz, page
   * 1 gives news and page 2 an empty list.
   */
  private static List<String> page(MediaBrowser car, int page) throws Exception {
    return get(car.getChildren("harmony-root", page, 2, null)).value.stream().map(item -> item.mediaId)
        .collect(Collectors.toList());
  }

  @After public void unbind() {
    Start.unbind();
  }

  @Test public void opensAndConnects() throws Exception {
    open(Start.sample());
    assertNotNull(((ImageView) screen.getChildAt(0)).getDrawable());
    assertEquals("Northwind FM", view(1).getText().toString());
    assertTrue(view(3).isEnabled());
  }

  /**
   * The rows are shown without a tap. feed(null) deletes the list so the server answers 404, which
   * Refresh shows as no stations; an empty array gives the same status.
   */
  @Test public void listsStationsOnRefresh() throws Exception {
    open(Start.sample());
    List<String> names = List.of("Northwind Classic", "Northwind Jazz", "Northwind News");
    assertEquals(3, stations().getChildCount());
    for (int i = 0; i < 3; i++) assertEquals(names.get(i), ((TextView) stations().getChildAt(i)).getText().toString());
    Start.feed(null);
    click(view(4), "No stations available");
    assertEquals(0, stations().getChildCount());
    Start.feed("{\"stations\":[]}");
    click(view(4), "No stations available");
  }

  @Test public void playsTappedStation() throws Exception {
    open(Start.sample());
    stations().getChildAt(1).performClick();
    // Read before any idling, so this is the status set synchronously by the tap.
    assertEquals("Connecting to Northwind Jazz", view(2).getText().toString());
    await("Playing live");
    assertEquals("Pause", view(3).getText().toString());
  }

  @Test public void showsPlaybackError() throws Exception {
    // a.wav is not in the sample streams, so the server answers 404 and the player's error code
    // name reaches the status.
    open("{\"stations\":[{\"id\":\"a\",\"name\":\"A\",\"stream_url\":\"https://stations.example/a.wav\"}]}");
    click(stations().getChildAt(0), "Playback error: ERROR_CODE_IO_BAD_HTTP_STATUS");
  }

  @Test public void pausesAndResumes() throws Exception {
    open(Start.sample());
    click(stations().getChildAt(0), "Playing live");
    click(view(3), "Radio paused / connecting");
    assertEquals("Play", view(3).getText().toString());
    click(view(3), "Playing live");
  }

  @Test public void visitsWebsite() throws Exception {
    open(Start.sample());
    view(6).performClick();
    // Robolectric only records the started intent; nothing is opened.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://stations.example/northwindtest/", intent.getDataString());
  }

  @Test public void carBrowsesAndPlays() throws Exception {
    // No activity here: the browser binds to the service through the binder that Start.bind
    // registered.
    Start.feed(Start.sample());
    Start.bind();
    Context app = RuntimeEnvironment.getApplication();
    MediaBrowser car = get(new MediaBrowser.Builder(app,
        new SessionToken(app, new ComponentName(app, HarmonyLibraryService.class))).buildAsync());
    assertEquals("Northwind FM Stations", get(car.getLibraryRoot(null)).value.mediaMetadata.title.toString());
    assertEquals(List.of("classic", "jazz"), page(car, 0));
    assertEquals(List.of("news"), page(car, 1));
    assertEquals(List.of(), page(car, 2));
    // news is a playable leaf, not a folder, so asking for its children is refused with a
    // bad-value result.
    assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, get(car.getChildren("news", 0, 2, null)).resultCode);

    // The unknown id is dropped and only news is kept, so the count settles at 1 and the title
    // comes from the station list.
    car.setMediaItems(List.of(new MediaItem.Builder().setMediaId("unknown").build(),
        new MediaItem.Builder().setMediaId("news").build()));
    car.prepare();
    car.play();
    assertTrue(Start.idleUntil(() -> car.isPlaying() && car.getMediaItemCount() == 1));
    assertEquals("Northwind News", car.getMediaMetadata().title.toString());
  }
}
