/*
 * Serves as both a runnable entry point and the Android helpers that the tests share. run serves a
 * folder, binds the service, sets up MainActivity, waits until the status leaves its connecting or
 * loading text and prints the view tree. feed makes one temp folder on its first call, links the
 * sample streams into it and starts one server process on it. Later calls only rewrite or delete
 * the list file, which the server reads again on each request. bind must come before any activity
 * or browser binds, and unbind ends what bind made.
 */
package com.solvafen.cars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaLibraryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The start, not a test: runs the app in its host, Robolectric, on the stations stand-in serving stubs/sample
 *  (or -Dstations=FOLDER) and prints what the screen shows. Its Android part serves the tests too. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Null until the first feed call; later calls reuse the folder and its server.
   */
  private static Path feed;
  /**
   * Set by bind and destroyed by unbind, so unbind needs an earlier bind.
   */
  private static ServiceController<HarmonyLibraryService> service;

  @Test public void run() throws Exception {
    serve(Path.of(System.getProperty("stations", "stubs/sample")));
    bind();
    ViewGroup screen = screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    TextView status = (TextView) screen.getChildAt(2);
    // The result of idleUntil is ignored, so the screen is printed even if it is still loading
    // after 20 seconds.
    idleUntil(() -> !status.getText().toString().matches("(Connecting|Loading).*"));
    print(screen);
  }

  /**
   * Walks nested groups depth-first; clickable views print in brackets, for example a disabled
   * Play as "[Play] (disabled)", and non-text views such as the logo are skipped.
   */
  private static void print(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View view = group.getChildAt(i);
      if (view instanceof ViewGroup) print((ViewGroup) view);
      else if (view.isClickable()) System.out.println("[" + ((TextView) view).getText() + "]"
          + (view.isEnabled() ? "" : " (disabled)"));
      else if (view instanceof TextView) System.out.println(((TextView) view).getText());
    }
  }

  /** Starts the stations.example stand-in on the folder until this JVM ends. */
  static void serve(Path folder) throws Exception {
    // Runs the server source in a second JVM; its error output is merged so a startup failure
    // shows up in the line read below.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StationServer.java",
        folder.toString()).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    // Reading one line blocks until the server prints its ready line or its first error, so no
    // request is made before it listens.
    System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
  }

  static String sample() throws Exception {
    // The path is relative, so the tests must run from the project folder.
    return Files.readString(Path.of("stubs/sample/northwindtest/api/car-stations.php"));
  }

  /** Serves this station list (null: none, so 404) beside the sample's streams. */
  static void feed(String json) throws Exception {
    if (feed == null) {
      feed = Files.createTempDirectory("stations");
      Files.createDirectories(feed.resolve("northwindtest/api"));
      // A link, not a copy, so the streams of the sample folder are served beside whatever list is
      // written.
      Files.createSymbolicLink(feed.resolve("northwindtest/streams"),
          Path.of("stubs/sample/northwindtest/streams").toAbsolutePath());
      serve(feed);
    }
    Path list = feed.resolve("northwindtest/api/car-stations.php");
    // With no file, the server answers 404.
    if (json == null) Files.deleteIfExists(list);
    else Files.writeString(list, json);
  }

  /** Creates HarmonyLibraryService; whoever binds to it gets the binder of its own onBind. */
  static void bind() {
    // The service is only created; binding is simulated by the registration below.
    service = Robolectric.buildService(HarmonyLibraryService.class).create();
    // Any bindService call for this component gets the binder from the service's own onBind, for
    // both the activity and the browser.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(service.get(), HarmonyLibraryService.class),
        service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
  }

  /** Ends the service: the next one's session id must be unique. */
  static void unbind() {
    service.destroy();
  }

  /** MainActivity's column: logo, title, status, Play / Pause, Refresh, stations, website. */
  static ViewGroup screen(Activity activity) {
    // The column is the first child of the first child of the content frame.
    return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  /** Runs the main looper and the clock until done, for 20 seconds at most: session replies come through it. */
  static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
    // At most 400 rounds of 50 ms, about 20 seconds; each round advances the looper's clock and
    // also sleeps in real time so the server and the player threads can progress.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    // The condition is checked once more so a state reached in the last round still counts.
    return done.getAsBoolean();
  }
}
