/*
 * Holds elements as long keys in a LongLongHashMap, encoded by a primitivizer that starts as a
 * NullPrimitivizer. Each time add meets a value that primitivizer cannot encode, it is replaced by
 * a wider one, and every stored key is decoded with the old primitivizer and re-encoded with the
 * new one. When no wider primitivizer exists, the contents move into an OpenHashSet of objects,
 * and the set stays in that mode. Each method checks m_llm to pick the mode: null means object
 * mode backed by m_set; otherwise the set is in primitive mode, where inherited AbstractSet
 * methods work through iterator, size and contains.
 */
package com.tangosol.util.primitive;

import com.tangosol.util.OpenHashSet;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A set implementation backed by primitive values-encoded-as-longs, rather
 * than keys-as-objects.
 *
 * @param <E> the element type
 */
public class PrimitivizedHashSet<E>
        extends AbstractSet<E>
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a {@code PrimitivizedHashSet}.
     */
    public PrimitivizedHashSet()
        {
        m_prim = new NullPrimitivizer();
        }


    // ----- Set interface methods ------------------------------------------

    @Override
    public int size()
        {
        LongLongHashMap llm = m_llm;
        return llm == null ? m_set.size() : llm.size();
        }

    @Override
    public boolean contains(Object o)
        {
        LongLongHashMap llm;
        if ((llm = m_llm) == null)
            {
            return m_set.contains(o);
            }
        else
            {
            try
                {
                // Calls the primitivizer's toBits directly rather than the widening one, so a
                // lookup never changes the encoding. A value with no encoding throws
                // UnsupportedValueException, which is a ClassCastException, and so cannot be
                // present.
                return llm.containsKey(m_prim.toBits((E) o));
                }
            catch (ClassCastException e)
                {
                return false;
                }
            }
        }

    @Override
    public Iterator<E> iterator()
        {
        LongLongHashMap llm;
        if ((llm = m_llm) == null)
            {
            return m_set.iterator();
            }
        else
            {
            return new Iterator<E>()
                {
                @Override
                public boolean hasNext()
                    {
                    return f_iter.hasNext();
                    }

                @Override
                public E next()
                    {
                    // Each key is decoded back to an object as it is returned.
                    return m_prim.toObject(f_iter.nextLong());
                    }

                @Override
                public void remove()
                    {
                    f_iter.remove();
                    }

                // Reads the map that was current when the iterator was made. A widening replaces
                // m_llm with a new map unless the old one was empty, and this iterator keeps
                // reading the map it captured.
                private final LongLongMap.LongIterator f_iter = llm.keyIterator();
                };
            }
        }

    @Override
    public Object[] toArray()
        {
        LongLongHashMap llm;
        // In primitive mode, AbstractCollection builds the array through iterator, so every
        // element is decoded.
        return (llm = m_llm) == null ? m_set.toArray() : super.toArray();
        }

    @Override
    public <T> T[] toArray(T[] a)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.toArray(a) : super.toArray(a);
        }

    @Override
    public boolean add(E e)
        {
        if (m_llm != null)
            {
            try
                {
                // This call may widen the encoding and replace m_llm, so the field is read again
                // on the next line instead of being cached. It may also convert the set to objects
                // before throwing.
                long lValue = toBits(e);
                return m_llm.add(lValue);
                }
            catch (ClassCastException ex)
                {
                // the set has been converted to hold objects
                assert m_llm == null && m_prim == null && m_set != null;
                }
            }

        // Reached in object mode, or after a conversion inside toBits threw, in which case e goes
        // into the object set that was just built.
        return m_set.add(e);
        }

    @Override
    public boolean remove(Object o)
        {
        LongLongHashMap llm;
        if ((llm = m_llm) == null)
            {
            return m_set.remove(o);
            }
        else
            {
            try
                {
                // As in contains, a value with no encoding is reported as absent and nothing
                // changes.
                return llm.remove(m_prim.toBits((E) o));
                }
            catch (ClassCastException e)
                {
                return false;
                }
            }
        }

    @Override
    public boolean containsAll(Collection<?> c)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.containsAll(c) : super.containsAll(c);
        }

    @Override
    public boolean addAll(Collection<? extends E> c)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.addAll(c) : super.addAll(c);
        }

    @Override
    public boolean retainAll(Collection<?> c)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.retainAll(c) : super.retainAll(c);
        }

    @Override
    public boolean removeAll(Collection<?> c)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.removeAll(c) : super.removeAll(c);
        }

    @Override
    public void clear()
        {
        LongLongHashMap llm;
        if ((llm = m_llm) == null)
            {
            m_set.clear();
            }
        else
            {
            // Clearing keeps the current, possibly widened, primitivizer.
            llm.clear();
            }
        }

    @Override
    public String toString()
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.toString() : super.toString();
        }

    @Override
    public boolean equals(Object o)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.equals(o) : super.equals(o);
        }

    @Override
    public int hashCode()
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.hashCode() : super.hashCode();
        }

    @Override
    public Spliterator<E> spliterator()
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.spliterator() : super.spliterator();
        }

    @Override
    public boolean removeIf(Predicate<? super E> filter)
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.removeIf(filter) : super.removeIf(filter);
        }

    @Override
    public Stream<E> stream()
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.stream() : super.stream();
        }

    @Override
    public Stream<E> parallelStream()
        {
        LongLongHashMap llm;
        return (llm = m_llm) == null ? m_set.parallelStream() : super.parallelStream();
        }

    @Override
    public void forEach(Consumer<? super E> action)
        {
        LongLongHashMap llm;
        if ( (llm = m_llm) == null)
            {
            m_set.forEach(action);
            }
        else
            {
            super.forEach(action);
            }
        }


    // ---- internal methods ------------------------------------------------

    private long toBits(E e)
        {
        try
            {
            Primitivizer<E> prim;
            // m_prim is null only after the conversion to objects.
            return (prim = m_prim) == null ? 0L : prim.toBits(e);
            }
        catch (ClassCastException ex)
            {
            // The current primitivizer cannot encode e, so the encoding is widened.
            return toWiderBits(e);
            }
        }

    private long toWiderBits(E e)
        {
        try
            {
            LongLongHashMap llmOld       = m_llm;
            Primitivizer<E> primOld      = m_prim;

            // An empty map has nothing to re-encode and is reused. Otherwise keys go into a fresh
            // map, so the old one stays readable while it is being decoded.
            LongLongHashMap llmNew       = llmOld.isEmpty() ? llmOld : new LongLongHashMap();
            // Throws UnsupportedValueException if this primitivizer kind cannot hold e; for
            // example, StringPrimitivizer refuses any non-String.
            Primitivizer<E> primNew      = primOld.ensurePrimitivizer(e);

            llmOld.visitAll(new LongLongMap.EntryVisitor()
                {
                @Override
                public void visit(LongLongMap.Entry entry)
                    {
                    // Each key is decoded with the old primitivizer and re-encoded with the new
                    // one, because the two bit layouts can differ.
                    llmNew.add(primNew.toBits(primOld.toObject(entry.getKey())));
                    }
                });

            // Both fields are replaced only after every key is re-encoded. A failure above
            // therefore leaves the old pair in place for convertToObjects to decode.
            m_llm  = llmNew;
            m_prim = primNew;
            }
        catch (ClassCastException ex)
            {
            // object set could still support the value -- it is just a bad
            // idea to have mixed types in the set
            convertToObjects();

            // Thrown after converting, so that add, which catches ClassCastException, falls
            // through to the object set.
            throw new Primitivizer.UnsupportedValueException();
            }

        // Retries with the new primitivizer; if it still cannot encode e, this path widens again.
        return toBits(e);
        }

    private void convertToObjects()
        {
        // Decodes every key with the current primitivizer into an object set. Afterwards m_llm and
        // m_prim are null, and since only add in primitive mode reaches toWiderBits, the set never
        // returns to primitive mode.
        OpenHashSet<E>  set  = new OpenHashSet<>();
        Primitivizer<E> prim = m_prim;
        m_llm.visitAll(new LongLongMap.EntryVisitor()
            {
            @Override
            public void visit(LongLongMap.Entry entry)
                {
                set.add(prim.toObject(entry.getKey()));
                }
            });

        m_set  = set;
        m_llm  = null;
        m_prim = null;
        }

    boolean isPrimitivized()
        {
        return m_prim != null;
        }


    // ----- data members ---------------------------------------------------
    
    private Primitivizer<E> m_prim;

    /**
     * Non-null while the set is in primitive mode; m_set stays null until convertToObjects runs.
     */
    private LongLongHashMap m_llm = new LongLongHashMap();

    private OpenHashSet<E> m_set;
    }
