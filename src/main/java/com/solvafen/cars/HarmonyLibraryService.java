/*
 * Runs a media library service that offers one browsable root whose children are radio stations
 * fetched over the network, played through an ExoPlayer owned by the session. Each children
 * request fetches on a single background thread, replaces the shared station list and answers with
 * one page of playable items. Requests to add items are resolved by matching media IDs against
 * that latest list. onDestroy stops the fetch thread before releasing the session and player.
 */
package com.solvafen.cars;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HarmonyLibraryService extends MediaLibraryService {
  private static final String ROOT = "harmony-root";
  /**
   * One thread, so fetches run one at a time in submission order and each overwrites stations in
   * turn.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Written on the fetch thread and read by onAddMediaItems on the session thread; it starts
   * empty, so adding items before any fetch succeeds resolves nothing.
   */
  private volatile List<StationStore.Station> stations = Collections.emptyList();
  private ExoPlayer player;
  private MediaLibrarySession session;

  @Override public void onCreate() {
    super.onCreate();
    player = new ExoPlayer.Builder(this).build();
    // The true flag makes the player manage audio focus itself.
    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
    player.setHandleAudioBecomingNoisy(true);
    session = new MediaLibrarySession.Builder(this, player, new LibraryCallback()).build();
  }

  @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) { return session; }

  /**
   * The media ID is the station id, which onAddMediaItems matches requests against.
   */
  private MediaItem media(StationStore.Station station) {
    return new MediaItem.Builder().setMediaId(station.id).setUri(station.url)
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(station.name).setArtist("Northwind FM")
            .setIsPlayable(true).setIsBrowsable(false).build()).build();
  }

  @Override public void onDestroy() {
    // Stops the fetch thread first so no queued fetch runs against a released session.
    network.shutdownNow();
    session.release();
    player.release();
    super.onDestroy();
  }

  private class LibraryCallback implements MediaLibrarySession.Callback {
    @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session,
        MediaSession.ControllerInfo browser, LibraryParams params) {
      return Futures.immediateFuture(LibraryResult.ofItem(new MediaItem.Builder().setMediaId(ROOT)
          .setMediaMetadata(new MediaMetadata.Builder().setTitle("Northwind FM Stations")
              .setIsBrowsable(true).setIsPlayable(false).build()).build(), params));
    }

    @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession session,
        MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, LibraryParams params) {
      // Only the root has children; any other parent ID is answered with a bad-value error.
      if (!ROOT.equals(parentId)) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
      SettableFuture<LibraryResult<ImmutableList<MediaItem>>> future = SettableFuture.create();
      // The list is fetched again on every children request, and the future is completed from the
      // fetch thread.
      network.execute(() -> {
        try {
          stations = StationStore.fetch();
          ImmutableList.Builder<MediaItem> out = ImmutableList.builder();
          // Page bounds, clamped to the fetched list; computed in long to avoid overflow.
          int start = (int) Math.min(stations.size(), (long) Math.max(0, page) * Math.max(1, pageSize));
          // Negative pages count as 0 and page sizes below 1 as 1; with 12 stations, page 0 size
          // 30 gives 0 to 12, page 1 gives 12 to 12, an empty page.
          int end = (int) Math.min(stations.size(), start + (long) Math.max(1, pageSize));
          for (int i = start; i < end; i++) out.add(media(stations.get(i)));
          future.set(LibraryResult.ofItemList(out.build(), params));
        } catch (Exception e) { future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO)); }
      });
      return future;
    }

    @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession,
        MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
      List<MediaItem> resolved = new ArrayList<>();
      for (MediaItem request : mediaItems) {
        // The first matching station wins and unknown IDs are dropped, so the result can be
        // shorter than the request; the rebuilt item carries the stream URI from the fetched list.
        for (StationStore.Station station : stations) if (station.id.equals(request.mediaId)) {
          resolved.add(media(station)); break;
        }
      }
      return Futures.immediateFuture(resolved);
    }
  }
}
