/*
 * Writes messages, and for errors the message plus the exception's stack trace, to standard
 * output.
 */
package tgk;

/**
 *  Console logging for MIDlets
 */
public final class Log 
{
    public static final void log(Object x) 
    {
        System.out.println(x);
    }
    
    public static final void logError(Object msg, Throwable e) 
    {
        System.out.println(msg);
        e.printStackTrace();
    }
}
