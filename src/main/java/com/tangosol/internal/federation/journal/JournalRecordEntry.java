package com.tangosol.internal.federation.journal;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.Serializer;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A {@link BinaryEntry} for a journal record change that provides binary
 * access to the underlying key and values.
 */
public class JournalRecordEntry
        extends AbstractEvolvable
        implements BinaryEntry, ExternalizableLite, EvolvablePortableObject {
    /**
     * Construct a new {@link JournalRecordEntry} and set
     * fSendOldValue to true.
     *
     * @param sSrcCache         The source cache name for this entry
     * @param binKey            The key of the entry
     * @param bufValue          The value of the entry
     * @param bufOriginalValue  The original value of the entry
     * @param ctx               The backing map context for this entry
     * @param sSrc              The source participant name for this entry
     * @param cExpMillis        The scheduled expiry time in millis for this entry or zero if none
     */
    public JournalRecordEntry(String sSrcCache, Binary binKey, ReadBuffer bufValue,
                                 ReadBuffer bufOriginalValue, BackingMapManagerContext ctx,
                                 String sSrc, long cExpMillis) {
        // The original value is stored as given; whether it is serialized depends on
        // m_fIsSendOldValue, which starts true.
        m_sSourceCache    = sSrcCache;
        m_binKey          = binKey;
        m_bufValue        = bufValue;
        m_bufOriginal     = bufOriginalValue;
        m_ctx             = ctx;
        m_sSource         = sSrc;
        m_cExpMillis      = cExpMillis;
    }

    /**
     * No-args default constructor only intended for use for
     * POF and ExternalizableLite implementation.
     */
    public JournalRecordEntry() {
    }

    /**
     * Return the name of the source cache for this entry.
     *
     * @return  name of source cache for this entry
     */
    public String getSourceCacheName() {
        return m_sSourceCache;
    }

    /**
     * Return the name of the source participant for this entry.
     *
     * @return  name of source participant for this entry
     */
    public String getSourceParticipant() {
        // m_sSource is transient, so after deserialization it is null; it is resolved once through
        // JournalRecordHelper and then cached.
        if (m_sSource == null) {
            m_sSource = JournalRecordHelper.getSourceParticipant(this);
        }
        return m_sSource;
    }

    /**
     * Set the name of the cache to apply this change to.
     *
     * @param sName   name of the cache to apply this change to
     */
    public void setDestCacheName(String sName) {
        m_sDestCache = sName;
    }

    /**
     * Return the name of the cache to apply this change to, or the source
     * cache name if none was set.
     *
     * @return  name of the cache to apply this change to
     */
    public String getDestCacheName() {
        // A null destination falls back to the source cache, so an entry that was never redirected
        // applies to the cache of the same name.
        return m_sDestCache == null ? m_sSourceCache : m_sDestCache;
    }

    // ----- MapEntry interface ---------------------------------------------

    @Override
    public Binary getBinaryKey() {
        return m_binKey;
    }

    @Override
    public Binary getBinaryValue() {
        return m_bufValue.toBinary();
    }

    // ----- InternalEntry interface ----------------------------------------

    @Override
    public Serializer getSerializer() {
        // This needs the context, so it throws IllegalStateException until setContext has been
        // called.
        return getContext().getCacheService().getSerializer();
    }

    /**
     * Set the {@link BackingMapManagerContext} for this {@link JournalRecordEntry}.
     *
     * @param ctx  the {@link BackingMapManagerContext}
     */
    public void setContext(BackingMapManagerContext ctx) {
        m_ctx  = ctx;
    }

    @Override
    public BackingMapManagerContext getContext() {
        // The context is transient and not serialized, so a received entry needs setContext before
        // any key or value conversion.
        if (m_ctx == null) {
            throw new IllegalStateException("BackingMapManagerContext not set for this JournalRecordEntry");
        }
        return m_ctx;
    }

    // ----- BinaryEntry interface ------------------------------------------

    @Override
    public void updateBinaryValue(Binary binValue) {
        updateBinaryValue(binValue, false);
    }

    @Override
    public void updateBinaryValue(Binary binValue, boolean fSynthetic) {
        // Only non-synthetic updates are supported; a synthetic update throws.
        if (fSynthetic) {
            throw new UnsupportedOperationException();
        }
        // The helper's result becomes the value, and the previous value becomes the original.
        setReadBuffer(JournalRecordHelper.updateJournalRecordEntryValue(this, binValue));
    }

    @Override
    public Object getOriginalValue() {
        return getContext().getValueFromInternalConverter()
                           .convert(getOriginalBinaryValue());
    }

    @Override
    public Binary getOriginalBinaryValue() {
        // Null when no original was given, or when the sender had turned off sending the old
        // value.
        return m_bufOriginal == null ? null : m_bufOriginal.toBinary();
    }

    /**
     * Indicate whether or not the old value of this entry should be sent
     * when the entry is serialized.
     *
     * @param fSendOldValue  true if the old value should be sent
     *
     * @return this object
     */
    public JournalRecordEntry setSendOldValue(boolean fSendOldValue) {
        // This flag is not serialized; a received entry always starts with it true.
        m_fIsSendOldValue = fSendOldValue;
        return this;
    }

    // ----- InvocableMap.Entry interface -----------------------------------

    @Override
    public ObservableMap getBackingMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BackingMapContext getBackingMapContext() {
        return getContext().getBackingMapContext(getSourceCacheName());
    }

    @Override
    public void expire(long cExpMillis) {
        // Only the stored expiry changes; it travels with the entry when serialized.
        m_cExpMillis = cExpMillis;
    }

    @Override
    public long getExpiry() {
        return m_cExpMillis;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Object getKey() {
        return getContext().getKeyFromInternalConverter()
                           .convert(getBinaryKey());
    }

    @Override
    public Object getValue() {
        return getContext().getValueFromInternalConverter()
                           .convert(getBinaryValue());
    }

    @Override
    public Object setValue(Object oValue) {
        // Always returns null rather than the previous value.
        setValue(oValue, false);
        return null;
    }

    @Override
    public void setValue(Object oValue, boolean fSynthetic) {
        // The value is first converted to internal binary form; as with updateBinaryValue, the
        // previous value becomes the original. fSynthetic is ignored.
        setReadBuffer(JournalRecordHelper
                        .updateJournalRecordEntryValue(this, (Binary)
                                      getContext().getValueToInternalConverter()
                                      .convert(oValue)));
    }

    @Override
    public void update(ValueUpdater updater, Object oValue) {
        InvocableMapHelper.updateEntry(updater, this, oValue);
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public void remove(boolean fSynthetic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object extract(ValueExtractor extractor) {
        throw new UnsupportedOperationException();
    }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "(key=" + m_binKey +
                ')';
    }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException {
        m_sSourceCache = ExternalizableHelper.readSafeUTF(in);
        m_sDestCache   = ExternalizableHelper.readSafeUTF(in);

        Binary bin = new Binary();
        bin.readExternal(in);
        m_binKey = bin;

        // A boolean flag precedes each optional value, so read order must match writeExternal
        // exactly.
        boolean fExists = in.readBoolean();
        if (fExists) {
            bin = new Binary();
            bin.readExternal(in);
            m_bufValue = bin;
        }
        fExists = in.readBoolean();
        if (fExists) {
            bin = new Binary();
            bin.readExternal(in);
            m_bufOriginal = bin;
        }

        m_cExpMillis = in.readLong();
    }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException {
        ExternalizableHelper.writeSafeUTF(out, m_sSourceCache);
        ExternalizableHelper.writeSafeUTF(out, m_sDestCache);

        Binary.writeExternal(out, m_binKey);

        ReadBuffer bufValue       = m_bufValue;
        boolean    fExists        = bufValue != null;
        out.writeBoolean(fExists);
        if (fExists) {
            Binary.writeExternal(out, bufValue);
        }

        ReadBuffer bufOriginal = m_bufOriginal;
        // The original is left out when sending old values is turned off; the reader then sees no
        // original.
        fExists   = bufOriginal != null && m_fIsSendOldValue;
        out.writeBoolean(fExists);
        if (fExists) {
            Binary.writeExternal(out, bufOriginal);
        }

        out.writeLong(m_cExpMillis);
    }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException {

        m_sSourceCache = in.readString(0);
        m_sDestCache   = in.readString(1);

        // each binary read is copied into a new Binary
        Binary bin = in.readBinary(2);
        m_binKey = bin == null ? null : new Binary(bin.toByteArray());

        bin = in.readBinary(3);
        m_bufValue = bin == null ? null : new Binary(bin.toByteArray());

        bin = in.readBinary(4);
        m_bufOriginal = bin == null ? null : new Binary(bin.toByteArray());

        m_cExpMillis = in.readLong(5);
    }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException {

        out.writeString(0, m_sSourceCache);
        out.writeString(1, m_sDestCache);

        out.writeBinary(2, m_binKey);

        ReadBuffer bufValue = m_bufValue;
        out.writeBinary(3, bufValue == null ? null : bufValue.toBinary());

        ReadBuffer bufOriginal = m_bufOriginal;
        // Index 4 is written as null when the original is absent or sending it is turned off.
        out.writeBinary(4, bufOriginal != null && m_fIsSendOldValue ? bufOriginal.toBinary() : null);

        out.writeLong(5, m_cExpMillis);
    }

    // ----- EvolvablePortableObject interface ------------------------------

    @Override
    public int getImplVersion() {
        return POF_VERSION;
    }

    // ----- helper methods -------------------------------------------------

    /**
     * Set the read buffers for this {@link JournalRecordEntry}; the current
     * value becomes the original value.
     *
     * @param bufValue  the new value to set
     */
    private void setReadBuffer(ReadBuffer bufValue) {
        // Order matters: the current value must be saved as the original before it is replaced.
        // After two updates, the value the entry started with is gone.
        m_bufOriginal     = m_bufValue;
        m_bufValue        = bufValue;
    }

    // ----- data members  -------------------------------------------------

    /**
     * The source cache name for this entry.
     */
    private String m_sSourceCache;

    /**
     * The destination cache name for this entry.
     */
    private String m_sDestCache;

    /**
     * The name of the source participant for this entry.
     */
    private transient String m_sSource;

    /**
     * The {@link BackingMapManagerContext} for this entry.
     */
    private transient BackingMapManagerContext m_ctx;

    /**
     * Indicate whether or not the original value of this entry is
     * serialized along with the entry.
     */
    private boolean m_fIsSendOldValue = true;

    /**
     * The Binary value for the Journal Record Entry.
     */
    private ReadBuffer m_bufValue;

    /**
     * The Binary original value for the Journal Record Entry.
     */
    private ReadBuffer m_bufOriginal;

    /**
     * The key {@link Binary}.
     */
    private Binary m_binKey;

    /**
     * The expiry time in milliseconds for this entry.
     */
    private long m_cExpMillis;

    // ----- constants ------------------------------------------------------

    /**
     * POF Version.
     */
    public static final int POF_VERSION = 1;
}
