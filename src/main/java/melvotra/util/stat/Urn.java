/*
 * A finite urn holding a list of values, where duplicates raise a value's share. Drawing picks a
 * uniform index, the weights are each value's fraction of the list, and the sampler walks the list
 * in order from a random start. The list is a private copy of the input, or an immutable empty
 * list when the input is null or empty.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import melvotra.util.ICyclicSurrogate;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * <p>
 * 
 * This class represents an urn that has a finite set of values, each of which 
 * may have an equal chance of being chosen (but need not).
 */
public class Urn<T> implements Serializable, IUrn<T>, ICyclicSurrogate {

  private static final long serialVersionUID = -2045357536456688958L;

  private List<T> d_values;
  
  public Urn(@SuppressWarnings("unchecked") T... values) {
    this(Arrays.asList(values));
  }
  
  public Urn(Collection<? extends T> values) {
    if (values == null || values.size() <= 0) {
      // An empty urn uses this shared immutable list; shuffleRandomly copies through the
      // constructor first, so it never shuffles this list in place.
      d_values = Collections.EMPTY_LIST;
    } else {
      d_values = new ArrayList<T>(values);
    }
  }
  

  /** Inserts all values in this urn into {@code unique}. */
  @Override
  public void getUnique(Collection<? super T> unique) {
    unique.addAll(d_values);
  }
  
  @Override
  public Map<T,Double> getWeights() {
    Map<T,Double> map = new LinkedIdentityHashMap<T, Double>();
    
    for (T value:d_values) {
      Double count = map.get(value);
      if (count == null) {
        map.put(value, 1D);
      } else {
        map.put(value, count+1);
      }
    }
    
    // Counts become fractions of the whole list: values [a, b, a, c] give a 0.5, b 0.25 and c
    // 0.25.
    for (Map.Entry<T,Double> entry:map.entrySet()) {
      entry.setValue(entry.getValue()/d_values.size());
    }
    
    return map;
  }
  
  public Map<T,Integer> getCounts() {
    Map<T,Integer> countMap = new LinkedIdentityHashMap<T, Integer>();
    
    for (T val:d_values) {
      Integer count = countMap.get(val);
      if (count == null) {
        countMap.put(val, 1);
      } else {
        countMap.put(val, count+1);
      }
    }
    
    return countMap;
  }

  @Override
  public boolean equals(Object comparable) {
    // Order matters here: [a, b] and [b, a] are not equal even though their weights match.
    return (comparable == this) || (comparable instanceof Urn && ((Urn<?>)comparable).d_values.equals(d_values));
  }
  
  
  @Override
  public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
    
    if (obj == this) {
      return true;
    }
    
    if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }
    
    Urn<?> urn = (Urn<?>)obj;
    
    return theUtil.surrogateListsEqual(d_values, urn.d_values);
  }
  
  @Override
  public int hashCode() {
    return 0x00095fa3 ^ d_values.hashCode();
  }
  
  @Override
  public boolean isConstant() {
    // Exactly one distinct value is required, so an empty urn is not constant.
    return d_values.stream().distinct().count() == 1;
  }
  
  public List<T> getValues() {
    return d_values;
  }
  
  @Override
  public T getValue(Random rand) {
    if (d_values.size() == 0) {
      return null;
    }
    
    // Every slot is equally likely, so a value stored twice is drawn twice as often.
    int i = rand.nextInt(d_values.size());
    
    return d_values.get(i);
  }
  
  public Urn<T> shuffleRandomly(Random r) {
    // The constructor copies the list, so shuffling leaves this urn's own order unchanged.
    Urn<T> newUrn = new Urn<T>(d_values);
    Collections.shuffle(newUrn.d_values,r);
    return newUrn;
  }
  
  @Override
  public IUrnSampler<T> getSampler(Random r) {
    // The starting slot is random; after that, the sampler visits the remaining slots in list
    // order.
    int samplingIndex = d_values.isEmpty() ? 0 : r.nextInt(d_values.size());
    return new Sampler<T>(this, samplingIndex);
  }
  
  @Override
  public String toString() {
    return Arrays.toString(d_values.toArray());
  }
  
  private static class Sampler<T> implements IUrnSampler<T> {
    private final Urn<T> d_urn;
    private int d_samplingIndex;
    
    public Sampler(Urn<T> urn, int samplingIndex) {
      d_urn = urn;
      d_samplingIndex = samplingIndex;
    }

    @Override
    public T getCurrentSample() {
      return d_urn.d_values.isEmpty() ? null : d_urn.d_values.get(d_samplingIndex);
    }

    @Override
    public T sampleNext() {
      
      T curr = getCurrentSample();
      // The index wraps to 0 past the end, and max(1, ...) avoids a modulo by zero for an empty
      // urn. With 3 values and a start of 2, successive calls return slots 2, 0 and 1.
      d_samplingIndex = (d_samplingIndex+1)%Math.max(1, d_urn.d_values.size());
      
      return curr;
    }
  }
}
