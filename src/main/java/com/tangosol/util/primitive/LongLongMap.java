package com.tangosol.util.primitive;

/**
 * A map whose keys and values are primitive {@code long} values.
 */
public interface LongLongMap
    {
    /**
     * Add the key (with a zero value) if it is not present.
     *
     * @param lKey  the key
     *
     * @return true iff the map changed
     */
    boolean add(long lKey);

    /**
     * Remove the key if it is present.
     *
     * @param lKey  the key
     *
     * @return true iff the map changed
     */
    boolean remove(long lKey);

    /**
     * Determine whether the map holds the key.
     *
     * @param lKey  the key
     *
     * @return true iff the key is present
     */
    boolean containsKey(long lKey);

    /**
     * Return the number of keys.
     *
     * @return the number of keys
     */
    int size();

    /**
     * Determine whether the map holds no key.
     *
     * @return true iff the map is empty
     */
    boolean isEmpty();

    /**
     * Remove all keys.
     */
    void clear();

    /**
     * Return an iterator over the keys.
     *
     * @return an iterator over the keys
     */
    LongIterator keyIterator();

    /**
     * Pass each entry to the visitor.
     *
     * @param visitor  the visitor
     */
    void visitAll(EntryVisitor visitor);


    // ----- inner interface: LongIterator ----------------------------------

    /**
     * An iterator over primitive {@code long} values.
     */
    public interface LongIterator
        {
        /**
         * Determine whether there is a next value.
         *
         * @return true iff there is a next value
         */
        boolean hasNext();

        /**
         * Return the next value.
         *
         * @return the next value
         */
        long nextLong();

        /**
         * Remove the value last returned.
         */
        void remove();
        }


    // ----- inner interface: Entry -----------------------------------------

    /**
     * An entry of a LongLongMap.
     */
    public interface Entry
        {
        /**
         * Return the key of the entry.
         *
         * @return the key
         */
        long getKey();
        }


    // ----- inner interface: EntryVisitor ----------------------------------

    /**
     * A visitor of the entries of a LongLongMap.
     */
    public interface EntryVisitor
        {
        /**
         * Visit an entry.
         *
         * @param entry  the entry
         */
        void visit(Entry entry);
        }
    }
