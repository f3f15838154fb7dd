package com.tangosol.internal.federation.util;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueUpdater;

/**
 * A read-only view of a {@link BinaryEntry}, showing either its current
 * value or, for the original view, the value it had before the change. Any
 * attempt to change it throws {@link UnsupportedOperationException}.
 */
@SuppressWarnings("rawtypes")
public class ReadOnlyBinaryEntry
        implements BinaryEntry
    {
    /**
     * Construct the view.
     *
     * @param entry      the entry to view
     * @param fOriginal  true to view the entry's original value
     */
    public ReadOnlyBinaryEntry(BinaryEntry entry, boolean fOriginal)
        {
        f_entry     = entry;
        f_fOriginal = fOriginal;
        }

    // ----- InvocableMap.Entry interface -----------------------------------

    @Override
    public Object getKey()
        {
        return f_entry.getKey();
        }

    @Override
    public Object getValue()
        {
        return f_fOriginal ? f_entry.getOriginalValue() : f_entry.getValue();
        }

    @Override
    public Object setValue(Object oValue)
        {
        throw readOnly();
        }

    @Override
    public void setValue(Object oValue, boolean fSynthetic)
        {
        throw readOnly();
        }

    @Override
    public boolean isPresent()
        {
        return f_fOriginal ? f_entry.getOriginalBinaryValue() != null : f_entry.isPresent();
        }

    @Override
    public void remove(boolean fSynthetic)
        {
        throw readOnly();
        }

    @Override
    public void update(ValueUpdater updater, Object oValue)
        {
        throw readOnly();
        }

    @Override
    public boolean isSynthetic()
        {
        return f_entry.isSynthetic();
        }

    // ----- BinaryEntry interface ------------------------------------------

    @Override
    public Binary getBinaryKey()
        {
        return f_entry.getBinaryKey();
        }

    @Override
    public Binary getBinaryValue()
        {
        return f_fOriginal ? f_entry.getOriginalBinaryValue() : f_entry.getBinaryValue();
        }

    @Override
    public Serializer getSerializer()
        {
        return f_entry.getSerializer();
        }

    @Override
    public BackingMapManagerContext getContext()
        {
        return f_entry.getContext();
        }

    @Override
    public void updateBinaryValue(Binary binValue)
        {
        throw readOnly();
        }

    @Override
    public void updateBinaryValue(Binary binValue, boolean fSynthetic)
        {
        throw readOnly();
        }

    @Override
    public Object getOriginalValue()
        {
        return f_entry.getOriginalValue();
        }

    @Override
    public Binary getOriginalBinaryValue()
        {
        return f_entry.getOriginalBinaryValue();
        }

    @Override
    public ObservableMap getBackingMap()
        {
        return f_entry.getBackingMap();
        }

    @Override
    public BackingMapContext getBackingMapContext()
        {
        return f_entry.getBackingMapContext();
        }

    @Override
    public void expire(long cMillis)
        {
        throw readOnly();
        }

    @Override
    public long getExpiry()
        {
        return f_entry.getExpiry();
        }

    @Override
    public boolean isReadOnly()
        {
        return true;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the exception for a change of the view.
     *
     * @return the exception
     */
    protected UnsupportedOperationException readOnly()
        {
        return new UnsupportedOperationException("The entry is read-only");
        }

    // ----- data members ---------------------------------------------------

    /**
     * The viewed entry.
     */
    protected final BinaryEntry f_entry;

    /**
     * True to view the original value.
     */
    protected final boolean f_fOriginal;
    }
