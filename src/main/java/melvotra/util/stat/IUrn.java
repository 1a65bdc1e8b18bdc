package melvotra.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public interface IUrn<T> extends IDistributedVal<T> {
  
  /** Inserts the unique values in this urn, in no specific order, into {@code unique}. */
  void getUnique(Collection<? super T> unique);
  
  /**
   * collType needs a no-argument constructor. Any failure, including one thrown by that
   * constructor, surfaces as a RuntimeException, after an assertion failure when assertions are
   * enabled.
   */
  default <CollT extends Collection<T>> CollT getUnique(Class<CollT> collType) {
    try {
      CollT unique = collType.getDeclaredConstructor().newInstance();
      getUnique(unique);
      return unique;
    } catch (Throwable t) {
      // caller probably did something wrong
      assert(false);
      throw new RuntimeException(t);
    }
  }
  
  /** Returns an order-agnostic set of unique values in this urn. */
  default Set<T> getUnique() { 
    // Each call costs a full getWeights computation.
    return getWeights().keySet(); 
  }
  
  /**
   * For each unique value in this urn, returns a weight from 0 to 1 inclusive
   * such that the sum of the weights equals 1.
   */
  Map<T,Double> getWeights();
  
  /**
   * Returns a value from this urn, randomly but according to the distribution
   * specified by {@link #getWeights} and {@code rand}. Primary users will probably
   * want a sampler.
   */
  @Override
  T getValue(Random rand);
  
  /**
   * Returns a sampler over the values of this urn, obtained directly from the urn.
   */
  IUrnSampler<T> getSampler(Random r);
}
