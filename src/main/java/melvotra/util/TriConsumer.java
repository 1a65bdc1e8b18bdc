/*
 * An operation taking three arguments and returning nothing, for lambdas.
 */
package melvotra.util;

@FunctionalInterface
public interface TriConsumer<A,B,C>
{
    void accept(A a, B b, C c);
}
