/*
 * Stand-in for the grid's core: com.tangosol.net.cache.BackingMapBinaryEntry,
 * a BinaryEntry held apart from any storage: its changes stay in the entry.
 */
package com.tangosol.net.cache;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueUpdater;

/**
 * A BinaryEntry of a key, a value and an original value, converted through
 * the context of a service.
 */
public class BackingMapBinaryEntry
        implements BinaryEntry
    {
    /**
     * Construct the entry.
     *
     * @param binKey        the serialized key
     * @param binValue      the serialized value
     * @param binValueOrig  the serialized original value
     * @param ctx           the context whose converters the entry uses
     */
    public BackingMapBinaryEntry(Binary binKey, Binary binValue, Binary binValueOrig, BackingMapManagerContext ctx)
        {
        f_binKey       = binKey;
        m_binValue     = binValue;
        f_binValueOrig = binValueOrig;
        f_ctx          = ctx;
        }

    public Object getKey()
        {
        return f_ctx.getKeyFromInternalConverter().convert(f_binKey);
        }

    public Object getValue()
        {
        return m_binValue == null ? null : f_ctx.getValueFromInternalConverter().convert(m_binValue);
        }

    public Object setValue(Object oValue)
        {
        Object oValueOld = getValue();
        setValue(oValue, false);
        return oValueOld;
        }

    public void setValue(Object oValue, boolean fSynthetic)
        {
        updateBinaryValue((Binary) f_ctx.getValueToInternalConverter().convert(oValue), fSynthetic);
        }

    public boolean isPresent()
        {
        return m_binValue != null;
        }

    public void remove(boolean fSynthetic)
        {
        updateBinaryValue(null, fSynthetic);
        }

    public void update(ValueUpdater updater, Object oValue)
        {
        InvocableMapHelper.updateEntry(updater, this, oValue);
        }

    public boolean isSynthetic()
        {
        return m_fSynthetic;
        }

    public Binary getBinaryKey()
        {
        return f_binKey;
        }

    public Binary getBinaryValue()
        {
        return m_binValue;
        }

    public Serializer getSerializer()
        {
        return f_ctx.getCacheService().getSerializer();
        }

    public BackingMapManagerContext getContext()
        {
        return f_ctx;
        }

    public void updateBinaryValue(Binary binValue)
        {
        updateBinaryValue(binValue, false);
        }

    public void updateBinaryValue(Binary binValue, boolean fSynthetic)
        {
        m_binValue   = binValue;
        m_fSynthetic = fSynthetic;
        }

    public Object getOriginalValue()
        {
        return f_binValueOrig == null ? null : f_ctx.getValueFromInternalConverter().convert(f_binValueOrig);
        }

    public Binary getOriginalBinaryValue()
        {
        return f_binValueOrig;
        }

    /**
     * Return null: the entry is apart from any backing map.
     *
     * @return null
     */
    public ObservableMap getBackingMap()
        {
        return null;
        }

    /**
     * Return null: the entry is apart from any cache's storage.
     *
     * @return null
     */
    public BackingMapContext getBackingMapContext()
        {
        return null;
        }

    public void expire(long cMillis)
        {
        m_cExpiry = cMillis;
        }

    public long getExpiry()
        {
        return m_cExpiry;
        }

    /**
     * Return false: the entry can be changed.
     *
     * @return false
     */
    public boolean isReadOnly()
        {
        return false;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The serialized key.
     */
    private final Binary f_binKey;

    /**
     * The serialized value.
     */
    private Binary m_binValue;

    /**
     * The serialized original value.
     */
    private final Binary f_binValueOrig;

    /**
     * The context of the converters.
     */
    private final BackingMapManagerContext f_ctx;

    /**
     * True if the last change was synthetic.
     */
    private boolean m_fSynthetic;

    /**
     * The time to live.
     */
    private long m_cExpiry;
    }
