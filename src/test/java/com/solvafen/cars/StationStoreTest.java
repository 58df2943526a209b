/*
 * Checks StationStore.fetch on lists written by Start.feed: stations beyond the first thirty and
 * stations with an http stream are dropped, and a body over 131072 bytes or a 404 fails with
 * IOException.
 */
package com.solvafen.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Job 7: StationStore.fetch's rules, on lists that the stations stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class StationStoreTest {
  private static String station(int i) {
    // Station i has id i; only station 1 uses http, and no station has a name.
    return "{\"id\":\"" + i + "\",\"stream_url\":\"" + (i == 1 ? "http" : "https") + "://stations.example/\"}";
  }

  @Test public void keepsHttpsStreamsOfTheFirstThirty() throws Exception {
    Start.feed(IntStream.range(0, 31).mapToObj(StationStoreTest::station)
        .collect(Collectors.joining(",", "{\"stations\":[", "]}")));
    List<String> ids = StationStore.fetch().stream().map(station -> station.id).collect(Collectors.toList());
    // 31 stations, ids 0 to 30: id 30 falls past the first thirty and id 1 is http, which leaves
    // 29, in order 0, 2, …, 29.
    assertEquals(29, ids.size());
    assertEquals(List.of("0", "2", "29"), List.of(ids.get(0), ids.get(1), ids.get(28)));
  }

  @Test public void failsOnLargeBodyOrBadStatus() throws Exception {
    String list = "{\"stations\":[" + station(0) + "]}";
    // Trailing spaces pad the body to exactly 131072 bytes, which is still accepted; one more byte
    // fails.
    Start.feed(list + " ".repeat(131072 - list.length()));
    assertEquals(1, StationStore.fetch().size());
    Start.feed(list + " ".repeat(131073 - list.length()));
    assertThrows(IOException.class, StationStore::fetch);
    Start.feed(null);
    assertThrows(IOException.class, StationStore::fetch);
  }
}
