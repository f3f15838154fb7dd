package com.tangosol.util.primitive;

import java.io.Serializable;

/**
 * A "Primitivizer" is used to translate between an object representation and a
 * packed primitive (bit-wise) representation of values for a specific class
 * or class hierarchy.
 *
 * @param <V> the type for which this Primitivizer encodes values
 */
public interface Primitivizer<V>
        extends Serializable
    {
    /**
     * Return the number of bits required to represent all encoded values as
     * bits.
     *
     * @return the number of bits required to represent all encoded values
     */
    int getBitLength();

    /**
     * Translate the value to a primitive (bit-wise) representation as a long.
     *
     * @param value the value to translate
     *
     * @return the result of the bit-wise encoding of the value.
     *
     * @throws UnsupportedValueException if the value is not supported by this
     *                                   Primitivizer instance
     */
    long toBits(V value) throws UnsupportedValueException;

    /**
     * Translate the bits representing a value to an object representation of
     * that value.
     *
     * @param lBits the bit-wise representations of the value.
     *
     * @return the result of the translation to an object.
     */
    V toObject(long lBits);

    /**
     * Compare two bit-encoded values.
     *
     * @param lBits1    the first encoded value
     * @param lBits2    the second encoded value
     *
     * @return an int less-than, greater-than, or equal to 0 depending on if
     *         the first value is deemed smaller, larger or equal to the
     *         second.
     */
    int compareBits(long lBits1, long lBits2);

    /**
     * Determine whether the supplied {@code value} can be supported by this
     * primitivizer.
     *
     * @param value a value to explicitly check for support
     *
     * @return true iff the value has a direct bit-encoding, without requiring
     *         a change in this primitivizer
     */
    boolean isValueSupported(Object value);

    /**
     * Return a primitivizer that can support the supplied {@code value}.  If
     * the value is already supported by an instance of this primitivizer,
     * this instance is returned, otherwise a new instance is returned.
     *
     * @param value a value that is not supported by this primitivizer, but may
     *              represent an update to this primitivizer to support a
     *              wider range of values
     *
     * @return an instance of this primitivizer, or a new instance that can
     *         support the {@code value}
     *
     * @throws UnsupportedValueException if the Primitivizer type does not
     *                                   support the supplied value
     */
    Primitivizer<V> ensurePrimitivizer(Object value)
            throws UnsupportedValueException;


    // ----- inner class: UnsupportedValueException -------------------------

    /**
     * An UnsupportedValueException is thrown when a value cannot be
     * supported by a Primitivizer.
     */
    public static class UnsupportedValueException
            extends ClassCastException
        {
        /**
         * Extends ClassCastException so that PrimitivizedHashSet can catch ClassCastException to
         * widen the encoding, or to convert to objects when widening fails. In contains and remove
         * the same catch turns an unrepresentable value into false. Changing the superclass would
         * stop those catches, so the exception would reach callers instead.
         */
        public UnsupportedValueException()
            {
            }

        public UnsupportedValueException(String s)
            {
            super(s);
            }
        }
    }
