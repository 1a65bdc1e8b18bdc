package melvotra.util;

/**
 * Creates a class that holds a mutable int value, to provide efficent access to an int val.  Good for loops accessed through anonymous references.
 */
public class MutableInt
{
    /**
     * Public so lambdas and anonymous classes can update it directly; there is no overflow check,
     * so incrementing Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public int val;

    /**
     * Same as calling MutableInt(0)
     */
    public MutableInt() { this(0); }
    
    /**
     * Initalizes the class with the given val;
     * @param initVal
     */
    public MutableInt(int initVal) { val = initVal; }
    
    /** Increments the value and returns the new value. */    
    public int inc() { return preInc(); }

    /** Increments the value and returns the the new value. */      
    public int preInc() { return ++val; }

    /** Returns the current value then increments the internal value.*/  
    public int postInc() { return val++; }

    /** decrements the value and returns the resulting. */  
    public int preDec() { return --val; }

    /** returns the current value and then decrements the intenral val. */  
    public int postDec() { return val--; }
} //- class
