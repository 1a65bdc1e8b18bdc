package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Base of the predicates in {@link Predicates}: combining returns {@link Predicates.And}, {@link Predicates.Or} and
 * {@link Predicates.Negate}, so combinations of the same parts compare equal.
 */
public abstract class APredicate<T> implements Predicate<T>, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public Predicate<T> and(Predicate<? super T> other)
    {
        return new Predicates.And<>(this, other);
    }

    @Override
    public Predicate<T> or(Predicate<? super T> other)
    {
        return new Predicates.Or<>(this, other);
    }

    @Override
    public Predicate<T> negate()
    {
        return new Predicates.Negate<>(this);
    }
} //- class
