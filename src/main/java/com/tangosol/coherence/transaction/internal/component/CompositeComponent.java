package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * CompositeComponent provides a simple aggregate of components.
 *
 * Each component that receives a message is expected to add the result to it.
 */
public class CompositeComponent
    implements Component
    {
    /**
     * Construct a CompositeComponent with the appropriate components.
     *
     * @param components  the array of components to call on each operation
     */
    public CompositeComponent(Component... components)
        {
        // This is a fixed-size list view over the varargs array. Components run in the order they
        // were passed.
        m_listComponents = Arrays.asList(components);
        }

    public Message invoke(Message msg)
        {
        Set setEntries = msg.getEntries();

        // The loop walks the original set while the message temporarily holds a one-entry set, so
        // each component sees a single entry at a time.
        for (Object oEntry : setEntries)
            {
            // for each entry that is in the set,
            Set setSingleEntry = Collections.singleton(oEntry);
            msg.setEntries(setSingleEntry);

            try
                {
                // apply all the components in the list until one errors, at which time we call the error component
                for (Component component : m_listComponents)
                    {
                    // A component may return a different message, and later checks and components
                    // use that returned message.
                    msg = component.invoke(msg);
                    // The first error stops the whole invocation: remaining components and
                    // remaining entries are skipped. The error component must be set before an
                    // error occurs.
                    if (msg.getResults().hasError())
                        {
                        // if an error has been set, move to the error handler
                        return m_errorComponent.invoke(msg);
                        }
                    }
                }
            catch (RuntimeException e)
                {
                // set the exception such that we handle it properly
                msg.getResults().setException(e);
                // The error handler runs before the finally block, so it sees only the single
                // failing entry. The full set is restored afterwards.
                return m_errorComponent.invoke(msg);
                }
            finally
                {
                // This restores the full entry set on every path, including early returns, so
                // callers never get back the singleton set.
                msg.setEntries(setEntries);
                }
            }
        return msg;
        }

    /**
     * Set the ErrorHandler component for this composite.
     *
     * @param errorHandler  the error handler component to use
     */
    public void setErrorComponent(Component errorHandler)
        {
        m_errorComponent = errorHandler;
        }


    // the set of components this composite wraps
    private List<Component> m_listComponents;
    // the component invoked when an error occurs
    private Component m_errorComponent;
    }
