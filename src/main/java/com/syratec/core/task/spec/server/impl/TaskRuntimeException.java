package com.syratec.core.task.spec.server.impl;

/**
 * Exception class to throw errors during task lifecycle. 
 */
public class TaskRuntimeException
        extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public TaskRuntimeException()
    {
        super();
        // With the cause set explicitly to null, any later initCause call throws
        // IllegalStateException.
        initCause(null);  // Disallow subsequent initCause
    }

    /**
     * Constructor.
     * @param reasonText the detail message.
     */
    public TaskRuntimeException(final String reasonText)
    {
        super(reasonText);
        initCause(null);  // Disallow subsequent initCause
    }
    
    /**
     * Constructor.
     * @param cause the cause of exception.
     */
    public TaskRuntimeException(final Throwable cause)
    {
          // RuntimeException(Throwable) uses the cause's toString() as the message when the cause
          // is not null.
          super(cause);
    }

    /**
     * Constructor.
     * @param msg the detail message.
     * @param cause the cause of exception.
     */
    public TaskRuntimeException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Overrides the default toString method
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Prints the message only. The cause is not included, and a null message gives
        // "TaskRuntimeException[]".
        final StringBuilder buf = new StringBuilder();

        buf.append("TaskRuntimeException[");
        if (getMessage() != null)
        {
            buf.append(" msg:");
            buf.append(getMessage());
        }
        buf.append("]");

        return buf.toString();
    }
}
