package melvotra.util.stat;

import java.util.Random;

/** A value drawn from a distribution. */
public interface IDistributedVal<T> {

  /**
   * Draws use the caller's Random, so the caller controls the seeding.
   */
  T getValue(Random rand);

  /** Whether every draw gives the same value. */
  boolean isConstant();
}
