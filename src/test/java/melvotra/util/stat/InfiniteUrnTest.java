/*
 * Checks a weighted urn holding "a" at 0.25 and "b" at 0.75. Seeded draws track the weights, and
 * weights and equality follow the constructor pairs. Cyclic equality accepts another entry order
 * but not an extra entry, distributing eight draws gives whole counts, and a seeded sampler keeps
 * the same share while never returning a zero-weight entry.
 */
package melvotra.util.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class InfiniteUrnTest {

  final InfiniteUrn<String> urn = new InfiniteUrn<>("a", 0.25, "b", 0.75);

  @Test
  void drawsFollowTheWeights() {
    Random r = new Random(42);
    int as = 0;
    for (int i = 0; i < 20000; i++) {
      if (urn.getValue(r).equals("a")) as++;
    }
    // The expected share is 0.25, so about 5000 of 20000 draws; 0.02 allows 4600 to 5400.
    assertEquals(0.25, as / 20000.0, 0.02);
    assertEquals(Map.of("a", 0.25, "b", 0.75), new HashMap<>(urn.getWeights()));
    assertEquals(urn, new InfiniteUrn<>("a", 0.25, "b", 0.75));
    assertNotEquals(urn, new InfiniteUrn<>("a", 0.5, "b", 0.5));
  }

  @Test
  void cyclicEqualsComparesWeightsOfAllEntries() {
    assertTrue(urn.cyclicEquals(new InfiniteUrn<>("b", 0.75, "a", 0.25), new HashSet<>()));
    assertFalse(urn.cyclicEquals(new InfiniteUrn<>("a", 0.25, "b", 0.25, "c", 0.5), new HashSet<>()));
  }

  @Test
  void distributeAndSampler() {
    // Eight split by 0.25 and 0.75 gives exactly 2 and 6.
    Map<String, Integer> counts = urn.distribute(8).getCounts();
    assertEquals(2, counts.get("a"));
    assertEquals(6, counts.get("b"));

    IUrnSampler<String> sampler = urn.getSampler(new Random(1));
    int as = 0;
    for (int i = 0; i < 400; i++) {
      if (sampler.sampleNext().equals("a")) as++;
    }
    // 400 samples at weight 0.25 expect 100 "a"s, allowed off by at most one.
    assertEquals(100, as, 1);

    sampler = new InfiniteUrn<String>("a", 0.25, "c", 0.0, "b", 0.75).getSampler(new Random(1));
    as = 0;
    for (int i = 0; i < 400; i++) {
      String s = sampler.sampleNext();
      assertNotEquals("c", s);
      if (s.equals("a")) as++;
    }
    assertEquals(100, as, 1);
  }
}
