package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Stream;

import melvotra.util.ICyclicSurrogate;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

public class InfiniteUrn<T> implements IUrn<T>, Serializable, ICyclicSurrogate {

  private static final long serialVersionUID = 1L;
  
  private static class Entry<T> implements Comparable<Double>, Serializable {
    
    private static final long serialVersionUID = 1L;

    public final double f;
    public final T val;
    
    public Entry(double f, T val) {
      this.f = f;
      this.val = val;
    }

    @Override
    public int compareTo(Double v) {
      return Double.compare(f, v);
    }
    
    @Override
    public boolean equals(Object obj) {
      // Offsets are compared exactly, with no tolerance.
      return (obj == this) || (obj instanceof Entry && 
              Objects.equals(((Entry<?>)obj).val, val) && 
              ((Entry<?>)obj).f == f);
    }
    
    @Override
    public int hashCode() { return 0x34af938 ^ Double.hashCode(f)+Objects.hashCode(val); }
  }
  
  
  // each entry holds the cumulative weight of all preceding entries
  private final Entry<T>[] d_ballWeights;
  
  public InfiniteUrn(Map<T,Double> ballWeights) {
    
    // This is only asserted: weights must be non-negative and sum to 1 within 1e-6. Offsets follow
    // the iteration order of the map.
    assert(theUtil.eq(sumWeights(ballWeights.values()), 1.0, 1e-6));
    
    d_ballWeights = new Entry[ballWeights.size()];
    
    int ix = 0;
    
    double f = 0;
    for (Map.Entry<T,Double>entry : ballWeights.entrySet()) {
      // The offset is stored before the weight is added, so the first entry always starts at 0.
      d_ballWeights[ix++] = new Entry<>(f, entry.getKey());
      f += entry.getValue();
    }
  }
  
  // each T in vals is separated by a double
  public InfiniteUrn(Object... vals) {
    this(toWeights(vals));
  }
  
  @SuppressWarnings("unchecked")
  private static <T> Map<T,Double> toWeights(Object... vals) {
    assert(vals.length%2 == 0);
    
    // Insertion order is kept, so the entries follow the order of vals. The same object given
    // twice keeps only its last weight.
    Map<T,Double> map = new LinkedIdentityHashMap<T, Double>();
    
    for (int i = 0; i < vals.length; i+=2) {
      map.put((T)vals[i], (Double)vals[i+1]);
    }
    
    return map;
  }
  
  @Override
  public int hashCode() {
    return 0x005987fa ^ getWeights().hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality compares the derived weights exactly, while cyclicEquals allows a difference of
    // 1e-9.
    return obj == this || 
        (obj instanceof InfiniteUrn && ((InfiniteUrn<?>)obj).getWeights().equals(getWeights()));
  }
  
  @Override
  public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
    
    if (obj == this) {
      return true;
    }
    
    if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }
    
    InfiniteUrn<?> urn = (InfiniteUrn<?>) obj;
    // compare weights: the cumulative offsets depend on the order of the entries
    Map<T,Double> weights1 = getWeights();
    Map<?,Double> weights2 = urn.getWeights();
    
    if (weights2.size() != weights1.size()) {
      return false;
    }
    
    // Each entry is matched to the first entry of the other urn whose value is equal under
    // comparedSet. The size check above stops extra entries on the other side from passing.
    for (Entry<T> entry1:d_ballWeights) {
      
      Optional<Entry<?>> entry2 = Stream.<Entry<?>>of(urn.d_ballWeights).
          filter(e2-> theUtil.equal(entry1.val, e2.val, comparedSet)).
          findFirst();
      
      if (! entry2.isPresent() ||
          ! theUtil.eq(weights1.get(entry1.val), weights2.get(entry2.get().val), 1e-9)) {
        return false;
      }
    }
    
    return true;
  }
  
  @Override
  public boolean isConstant() {
    // Entries with zero weight still count as values here.
    return d_ballWeights.length == 1;
  }
  
  public Urn<T> distribute(int ballCount) {
    Map<T,Double> distribution = getWeights();
    
    List<Map.Entry<T,Double> >sortedDist = new ArrayList<Map.Entry<T,Double> >(distribution.entrySet());
    
    Collections.sort(sortedDist, new Comparator<Map.Entry<T,Double>>() {
      @Override
      public int compare(Map.Entry<T,Double> o1, Map.Entry<T,Double> o2) {
        return Double.compare(o2.getValue(),o1.getValue());
      }
    });
    
    List<T> list = new ArrayList<T>(ballCount); 
    int remaining = ballCount;
    
    for (Map.Entry<T,Double> dist : sortedDist) {
      
      // Example: 10 balls with weights 0.55, 0.3, 0.15 give 6, 3, then 2 capped to the 1 left.
      // Heavier values are placed first, so capping falls on the lighter ones.
      int count = (int)Math.round(dist.getValue() * ballCount);
      
      if (count > remaining) {
        count = remaining;
      }else if (count == 0) {
        // This can use up the budget early, leaving later values capped or without any ball.
        count = 1; // give everyone at least a chance
      }
      
      for (int i=0; i < count; i++) {
        list.add(dist.getKey());
      }
      
      remaining -= count;
      if (remaining <= 0) {
        break;
      }
    }
    
    for (int i=remaining; 
        i > 0; // remaining may equal 0 given imperfect rounding 
        i--) {
      // Leftover balls go to the heaviest value. For example, three weights of 1/3 and 10 balls
      // give 3, 3, 3, plus one more for the first.
      list.add(sortedDist.get(0).getKey());
    }
    
    assert(list.size() == ballCount);
    
    return new Urn<T>(list);
  }
  
  private static double sumWeights(Collection<Double> weights) {
    
    double sum = 0;
    
    for (Double val : weights) {
      assert(val >= 0);
      sum += val;
    }
    
    return sum;
  }

  @Override
  public void getUnique(Collection<? super T> unique) {
    for (Entry<T> entry:d_ballWeights) {
      unique.add(entry.val);
    }
  }

  @Override
  public Map<T,Double> getWeights() {
    Map<T,Double> map = new LinkedIdentityHashMap<T, Double>();
    
    for (int i = 0; i < d_ballWeights.length; i++) {
      
      Entry<T> entry = d_ballWeights[i];
      // The last entry runs up to 1. Offsets 0, 0.2, 0.5 give weights 0.2, 0.3, 0.5.
      double nextF = (i < d_ballWeights.length-1)?
          d_ballWeights[i+1].f:1;
      double weight = nextF - entry.f;
      
      map.put(entry.val, weight);
    }
    
    return map;
  }
  
  @Override
  public T getValue(Random rand) {
    
    double v = rand.nextDouble();
    
    // Entry compares itself against a Double, so the array can be searched directly for the drawn
    // value. The offsets ascend because every weight is non-negative.
    int ix = Arrays.binarySearch(d_ballWeights, v);
    
    if (ix < 0) {
      // A miss gives -(insertion point)-1, so -ix-2 is the last entry whose offset is at or below
      // v. Example: offsets 0, 0.2, 0.5 and v = 0.35 give ix = -3, then 1, the second entry.
      ix = -ix-2;
      
      if (ix < 0) {
        // have to have this anyway because of double jitter
        ix = 0;
      }
    }
    
    return d_ballWeights[ix].val;
  }
  
  @Override
  public IUrnSampler<T> getSampler(Random r) {
    return new Sampler<T>(getWeights(), r);
  }
  
  @Override
  public String toString() {
    return getWeights().toString();
  }
  
  /**
   * Given weightings per uniquely valued sample in a set, this sampler generates
   * samples according to these weights by iterating over N samples, where N is 
   * determined by the least weighted of the unique values. While iterating over
   * those N samples, some samples of greater weight will be sampled multiple times,
   * while others are not immediately made available to fulfill this. Once the sampler
   * switches to the next sample, the previously availed but unsampled samples are
   * sampled and their counts reset as appropriate. Once the iteration shifts to the
   * next sample value, that count is reset to 0. After each sample has been sampled
   * for the correct number of incidences, those counts are reset to 0 as well.
   */
  public static class Sampler<T> implements IUrnSampler<T> {
    
    private final Object[] d_balls;
    private final double[] d_desiredCounts;
    private final int[] d_counts;
    
    private int d_samplingIndex;
    private T d_currBall;
    
    private double[] d_roundingErrors;
    private double[] d_ratios;
    
    /**
     * The current sample is initialized, so check {@link #getCurrentSample} after this
     * is constructed instead of calling {@link #sampleNext} immediately.
     */
    public Sampler(Map<T,Double> weights, Random r) {
      
      List<Map.Entry<T,Double>> sortedWeights = new ArrayList<Map.Entry<T,Double>>(weights.entrySet());
      // Dropped so that the smallest weight, used as the unit, is positive.
      sortedWeights.removeIf(e -> e.getValue() == 0); // a value of weight zero is never sampled

      Collections.sort(sortedWeights, new Comparator<Map.Entry<T,Double>>() {
        @Override
        public int compare(Map.Entry<T,Double> o1, Map.Entry<T,Double> o2) {
          return o2.getValue().compareTo(o1.getValue());
        }
      });
      
      double minWeight = sortedWeights.isEmpty()?Double.POSITIVE_INFINITY:
          sortedWeights.get(sortedWeights.size()-1).getValue();
          
      d_balls = new Object[sortedWeights.size()];
      d_desiredCounts = new double[sortedWeights.size()];
      d_roundingErrors = new double[sortedWeights.size()-1];
      d_ratios = new double[sortedWeights.size()-1];
      
      for (int i = 0; i < sortedWeights.size(); i++) {
        Map.Entry<T,Double> entry = sortedWeights.get(i);
        d_balls[i] = entry.getKey();
        // Weights are expressed in units of the smallest, so the lightest value wants exactly 1
        // draw.
        d_desiredCounts[i] = entry.getValue()/minWeight;
        if (i > 0) {
          // Sorted heaviest first, so each ratio is at least 1: how many draws of a value come for
          // each draw of the next lighter one. Example: weights 0.6, 0.3, 0.1 give counts 6, 3, 1
          // and ratios 2, 3.
          d_ratios[i-1] = d_desiredCounts[i-1]/d_desiredCounts[i];
        }
      }
      
      d_counts = new int[sortedWeights.size()];
      Arrays.fill(d_counts, 0);
  
      // Primes the current sample; the previous sample this call returns is null.
      sampleNext();
    }
    
    @Override
    public T getCurrentSample() {
      return d_currBall;
    }
    
    @Override
    public T sampleNext() {
      
      // Returns the sample that was current before the call, not the one just chosen.
      T curr = d_currBall;
      
      while (true) {
        
        int currCount = d_counts[d_samplingIndex];
        int desiredCount = (d_samplingIndex < d_ratios.length ? 
            (int)Math.round(d_ratios[d_samplingIndex]) : 1);
            
        if (currCount == 0) {
          if (d_samplingIndex < d_roundingErrors.length) {
            // At the start of each run, the part of the ratio lost to rounding is added up. For
            // example, a ratio of 2.5 rounds to 3 and adds -0.5 per run, so every second run has
            // one draw fewer.
            d_roundingErrors[d_samplingIndex] += (d_ratios[d_samplingIndex] - desiredCount);
          }
        }
        int roundingError = 0;
            
        if (d_samplingIndex < d_roundingErrors.length) {
          // Only whole units of the accumulated error change the count, truncated toward zero; the
          // fraction carries over to later runs.
          roundingError = (theUtil.gt0(d_roundingErrors[d_samplingIndex], 0))?
              (int)Math.floor(d_roundingErrors[d_samplingIndex]):(int)Math.ceil(d_roundingErrors[d_samplingIndex]);
        }
        
        desiredCount += roundingError;
            
        if (currCount < desiredCount) {
          
          d_currBall = (T) d_balls[d_samplingIndex];
          d_counts[d_samplingIndex]++;
          
          // If this value still owes draws, the counts of heavier values are cleared and the scan
          // restarts at 0, so heavier values are drawn again between draws of this one.
          if (currCount+1 < desiredCount) {
            for (int i = 0; i < d_samplingIndex; i++) {
              d_counts[i] = 0;
            }
            d_samplingIndex = 0;
          }
          
          break;
        } else {
          if (currCount == desiredCount && d_samplingIndex < d_roundingErrors.length) {
            // Once a run using the adjustment is complete, the whole units applied are taken back
            // out of the accumulator.
            d_roundingErrors[d_samplingIndex] -= roundingError;
          }
        }
        
        if (d_samplingIndex < d_balls.length-1) {
          d_samplingIndex++;
        } else {
          // Passing the lightest value ends a full cycle, so every count starts again.
          Arrays.fill(d_counts, 0);
          d_samplingIndex = 0;
        }
      }
      
      return curr;
    }
  }
}
