/*
 * Encodes Optional values by unwrapping them and delegating each operation to an inner
 * primitivizer, so an empty Optional shares the inner encoding of null and decodes back to
 * Optional.empty(). Widening wraps the widened inner primitivizer in a new instance and leaves
 * this one unchanged.
 */
package com.tangosol.util.primitive;

import java.util.Optional;

/**
 * A Primitivizer for {@code java.util.Optional<T>}.
 *
 * @param <V> the type for which this Primitivizer will encode values
 */
public class OptionalPrimitivizer<V>
        implements Primitivizer<Optional<V>>
    {
    // ----- constructors ---------------------------------------------------

    public OptionalPrimitivizer(Primitivizer<V> primitivizer)
        {
        assert primitivizer != null;

        f_primitivizer = primitivizer;
        }


    // ----- Primitivizer interface -----------------------------------------

    @Override
    public int getBitLength()
        {
        return f_primitivizer.getBitLength();
        }

    @Override
    public long toBits(Optional<V> value)
            throws UnsupportedValueException
        {
        // A null Optional reference has no encoding, unlike an empty Optional.
        if (value == null)
            {
            throw new UnsupportedValueException("null not supported");
            }

        // An empty Optional becomes null here, so it needs an inner primitivizer that supports
        // null.
        return f_primitivizer.toBits(value.orElse(null));
        }

    @Override
    public Optional<V> toObject(long lBits)
        {
        // A null result from the inner primitivizer becomes Optional.empty().
        return Optional.ofNullable(f_primitivizer.toObject(lBits));
        }

    @Override
    public int compareBits(long lBits1, long lBits2)
        {
        return f_primitivizer.compareBits(lBits1, lBits2);
        }

    @Override
    public boolean isValueSupported(Object value)
        {
        // Both conditions must hold: the value is an Optional, and the inner primitivizer accepts
        // its content, or null when it is empty.
        return value instanceof Optional && f_primitivizer.isValueSupported(((Optional) value).orElse(null));
        }

    @Override
    public Primitivizer<Optional<V>> ensurePrimitivizer(Object value)
            throws com.tangosol.util.primitive.Primitivizer.UnsupportedValueException
        {
        if (isValueSupported(value))
            {
            return this;
            }

        if (value instanceof Optional)
            {
            // The inner primitivizer widens to cover the contained value; if it cannot, its
            // UnsupportedValueException propagates.
            return new OptionalPrimitivizer<>(f_primitivizer.ensurePrimitivizer(((Optional) value).orElse(null)));
            }

        throw new UnsupportedValueException("unsupported type: " + (value == null ? null : value.getClass().getName()));
        }

    @Override
    public String toString()
        {
        return "OptionalPrimitivizer{" +  f_primitivizer + "}";
        }


    // ----- data fields ----------------------------------------------------

    private final Primitivizer<V> f_primitivizer;
    }
