package melvotra.util.stat;

/** Walks through the values of an urn. */
public interface IUrnSampler<T> {

  T getCurrentSample();

  /** Returns the current sample and moves on to the next. */
  T sampleNext();
}
