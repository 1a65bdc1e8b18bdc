/*
 * Checks a finite urn built from a list of values that may repeat. Weights are each value's share
 * of the list, keyed in first-appearance order, and seeded draws index the list as a fresh Random
 * with the same seed would. Shuffling returns a reordered copy and leaves the original intact, and
 * the sampler walks the list cyclically from a seeded start. Equality depends on list order and
 * looks inside nested urns.
 */
package melvotra.util.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class UrnTest {

  @Test
  void weightsDrawsShuffleAndSampler() {
    Urn<String> urn = new Urn<>("a", "b", "a", "c");
    Map<String, Double> weights = urn.getWeights();
    assertEquals(List.of("a", "b", "c"), new ArrayList<>(weights.keySet()));
    // "a" fills two of four places, so 0.5.
    assertEquals(0.5, weights.get("a"), 1e-9);
    assertEquals(0.25, weights.get("c"), 1e-9);
    assertEquals(2, urn.getCounts().get("a"));
    assertFalse(urn.isConstant());
    assertTrue(new Urn<>("x", "x").isConstant());

    Random expected = new Random(7);
    assertEquals(urn.getValues().get(expected.nextInt(4)), urn.getValue(new Random(7)));

    Urn<String> shuffled = urn.shuffleRandomly(new Random(3));
    List<String> sorted = new ArrayList<>(shuffled.getValues());
    Collections.sort(sorted);
    assertEquals(List.of("a", "a", "b", "c"), sorted);
    assertEquals(List.of("a", "b", "a", "c"), urn.getValues());

    IUrnSampler<String> sampler = urn.getSampler(new Random(1));
    int start = new Random(1).nextInt(4);
    for (int i = 0; i < 6; i++) {
      // With start 2 the sampler yields a, c, a, b, a, c, wrapping modulo 4.
      assertEquals(urn.getValues().get((start + i) % 4), sampler.sampleNext());
    }
  }

  @Test
  void equalityOfNestedUrns() {
    assertEquals(new Urn<>("a", "b"), new Urn<>("a", "b"));
    assertNotEquals(new Urn<>("a", "b"), new Urn<>("b", "a"));
    Urn<Object> outer1 = new Urn<>(new Urn<>("a"), "b");
    assertTrue(outer1.cyclicEquals(new Urn<Object>(new Urn<>("a"), "b"), new HashSet<>()));
    assertFalse(outer1.cyclicEquals(new Urn<Object>(new Urn<>("z"), "b"), new HashSet<>()));
    assertFalse(outer1.cyclicEquals(new InfiniteUrn<>("a", 1.0), new HashSet<>()));
  }
}
