/*
 * Stand-in for the grid's core: com.tangosol.util.extractor.IdentityExtractor.
 */
package com.tangosol.util.extractor;

/**
 * An extractor that returns its target.
 */
public class IdentityExtractor
        extends AbstractExtractor
    {
    @Override
    public Object extract(Object oTarget)
        {
        return oTarget;
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof IdentityExtractor;
        }

    @Override
    public int hashCode()
        {
        return 7;
        }

    /**
     * The shared instance.
     */
    public static final IdentityExtractor INSTANCE = new IdentityExtractor();
    }
