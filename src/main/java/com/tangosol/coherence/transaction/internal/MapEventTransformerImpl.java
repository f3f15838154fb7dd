/*
 * Turns events raised on a transactional synthetic cache into events that describe a change to one
 * natural key of a table. The synthetic cache's keys pair a packed partition/index long with a
 * transaction id. The natural key is resolved through the partition's key index. The value named
 * by the event and the value written by the previous transaction (found through the version index)
 * are then read, and the change is classified as insert, update or delete by which reads give
 * Storage.NIL. Optional key and filter checks decide whether anything is emitted, and
 * MapListenerWrapper unpacks the classified id that the emitted event carries inside a
 * MapEventValue.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.NullImplementation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Its whole state is the table name, service name, key-filter flag, key and filter, and every one
 * of these is carried by both the ExternalizableLite and the POF serialization paths.
 */
public class MapEventTransformerImpl
        implements MapEventTransformer,
        ExternalizableLite,
        PortableObject
    {
    /**
     * Public no-argument constructor needed for ExternalizableLite and POF deserialization, which
     * then fill the fields through readExternal.
     */
    public MapEventTransformerImpl()
        {
        }

    MapEventTransformerImpl(String sTable, String sService)
        {
        m_sTable = sTable;
        m_sService = sService;
        }

    /**
     * Turns key filtering on, so only events whose natural key equals oKey under Base.equals pass;
     * a null oKey then matches only natural keys that resolve to null.
     */
    MapEventTransformerImpl(String sTable, String sService, Object oKey)
        {
        m_sTable = sTable;
        m_sService = sService;
        m_oKey = oKey;
        m_fFilterOnKey = true;
        }

    /**
     * Leaves key filtering off, so every event is considered and only the filter narrows the
     * result.
     */
    MapEventTransformerImpl(String sTable, String sService, Filter filter)
        {
        m_sTable = sTable;
        m_sService = sService;
        m_filter = filter;
        }

    /**
     * Given a MapEvent on the synthetic cache, transform the event into an event on the natural cache.
     */
    @Override
    public MapEvent transform(MapEvent event)
        {
        // Resolved first because the key check below compares against the natural key, not the
        // synthetic one.
        Object naturalKey = getNaturalKey(event);
        MapEvent newEvent = null;

        if (!m_fFilterOnKey || Base.equals(m_oKey, naturalKey))
            {
            Storage       storage = getStorage();
            TableInfo     info    = new TableInfoImpl(m_sTable, m_sService);
            // The current value is read at the event's own xid-qualified key, and the old value at
            // the same synthetic key paired with the previous transaction's id; either read can
            // give Storage.NIL.
            Object        oVal    = getValue(event, storage, info);
            Object        oOldVal = getOldValue(event, storage, info);
            int           nId     = MapEvent.ENTRY_UPDATED;

            // Current NIL with old NIL gives no event, current NIL alone gives ENTRY_DELETED with
            // a null new value, old NIL alone gives ENTRY_INSERTED with a null old value, and
            // neither NIL stays ENTRY_UPDATED. For example, a first write with no earlier version
            // keeps oOldVal at NIL from getOldValue and becomes an insert.
            if (Storage.NIL.equals(oVal))
                {
                if (Storage.NIL.equals(oOldVal))
                    {
                    // No value existed before or after this version, so no natural-cache change is
                    // reported.
                    return null;
                    }
                nId    = MapEvent.ENTRY_DELETED;
                oVal   = null;
                }
            else if (Storage.NIL.equals(oOldVal))
                {
                nId    = MapEvent.ENTRY_INSERTED;
                oOldVal = null;
                }

            // The filter sees a throwaway event on an empty observable map carrying the natural
            // key, classified id and unwrapped values, so it judges the logical change rather than
            // the synthetic entry.
            if (m_filter == null ||
                    m_filter.evaluate(
                            new MapEvent(NullImplementation.getObservableMap(), nId, naturalKey, oOldVal, oVal)))
                {
                // When the filter rejects the event, newEvent stays null and null is returned.
                newEvent = getNewEvent(event, nId, naturalKey, oOldVal, oVal);
                }
            }
        return newEvent;
        }

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // Field order must match writeExternal(DataOutput) exactly, since the stream carries no
        // field tags.
        m_sTable      = (String) ExternalizableHelper.readObject(in);
        m_sService    = (String) ExternalizableHelper.readObject(in);
        m_fFilterOnKey = in.readBoolean();
        m_oKey         = ExternalizableHelper.readObject(in);
        m_filter = (Filter) ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_sTable);
        ExternalizableHelper.writeObject(out, m_sService);
        out.writeBoolean(m_fFilterOnKey);
        ExternalizableHelper.writeObject(out, m_oKey);
        ExternalizableHelper.writeObject(out, m_filter);
        }

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // POF indices 1 to 5 must stay aligned with writeExternal(PofWriter); the flag and key are
        // written even when key filtering is off.
        m_sTable       = in.readString(1);
        m_sService     = in.readString(2);
        m_fFilterOnKey = in.readBoolean(3);
        m_oKey         = in.readObject(4);
        m_filter       = (Filter) (in.readObject(5));
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(1, m_sTable);
        out.writeString(2, m_sService);
        out.writeBoolean(3, m_fFilterOnKey);
        out.writeObject(4, m_oKey);
        out.writeObject(5, m_filter);
        }

    /**
     * Find the state of a local partition within the service.
     */
    protected LocalPartitionState getLocalPartitionState(int iPartition)
        {
        // The partition state is created on demand through the member state registered under this
        // service name.
        return LocalMemberState.getMemberState(m_sService).ensureLocalPartitionState(iPartition);
        }

    /**
     * Create the storage wrapper
     */
    protected synchronized Storage getStorage()
        {
        // A new StorageImpl is returned on each call, so each transform works with its own
        // wrapper.
        return new StorageImpl();
        }

    private MapEvent getNewEvent(MapEvent event, int nId, Object newKey, Object oOldVal, Object oVal)
        {
        // The source map and outer id of the synthetic-cache event are kept, so the classified id
        // travels inside MapEventValue instead.
        return new MapEvent(event.getMap(), event.getId(), newKey, oOldVal, new MapEventValue(oVal, nId));
        }

    private Object getNaturalKey(MapEvent event)
        {
        // The cast requires each event routed here to be keyed by XidSyntheticKey; its long packs
        // the partition number and the entry's index within that partition.
        XidSyntheticKey xidKey = (XidSyntheticKey) event.getKey();
        long            lKey   = xidKey.getKey();
        int             iPartition    = SyntheticKey.getPartition(lKey);
        long            index  = SyntheticKey.getIndex(lKey);
        LocalPartitionState  lps    = getLocalPartitionState(iPartition);
        KeyIndex        keyIndex = lps.getKeyIndex(m_sTable);
        Object          oNaturalKey = keyIndex.getNaturalKey(index);

        // A null natural key is accepted when the index explicitly holds null for this slot; only
        // a missing mapping counts as unresolvable.
        if (oNaturalKey == null && !keyIndex.containsNaturalKey(index))
            {
            CacheFactory.log(
                String.format("%s %s", "Can't find natural key for event transformation. Event:", event.toString()),
                    CacheFactory.LOG_WARN);
            // do not propagate this event
            return null;
            }

        return oNaturalKey;
        }

    private Object getValue(MapEvent event, Storage storage, TableInfo info)
        {
        return storage.read(info, event.getKey(), null);
        }

    private Object getOldValue(MapEvent event, Storage storage, TableInfo info)
        {
        XidSyntheticKey  xidKey        = (XidSyntheticKey) event.getKey();
        int              iPartition    = SyntheticKey.getPartition(xidKey.getKey());
        SyntheticKey     synKey        = new SyntheticKey(xidKey.getKey());
        TransactionId    xid           = xidKey.getXid();
        LocalPartitionState   mstate        = getLocalPartitionState(iPartition);
        // The table's version index gives the transaction that wrote the version preceding xid for
        // this synthetic key, or null when there is none.
        TransactionId    xidOld        = mstate.ensureVersionIndex(m_sTable).getPreviousXid(synKey, xid);
        // Defaults to NIL so that a key with no earlier version is classified as an insert in
        // transform.
        Object           oOldVal       = Storage.NIL;

        if (xidOld != null)
            {
            XidSyntheticKey xidKeyOld = new XidSyntheticKey(synKey, xidOld);

            oOldVal = storage.read(info, xidKeyOld, null);
            }
        return oOldVal;
        }

    // ----- data members ---------------------------------------------------

    /**
     * Name of the natural table that this event is being transformed for.
     */
    private String m_sTable;

    /**
     * Name of the service that owns the storage.
     */
    private String m_sService;

    /**
     * If true, this transformer will only process events with the same key as m_oKey. Otherwise it will process all events.
     */
    private boolean m_fFilterOnKey = false;

    /**
     * The key to filter events on in the case where m_fFilterOnKey = true;
     */
    private Object m_oKey;

    /**
     * A filter to filter further
     */
    private Filter m_filter;
    }
