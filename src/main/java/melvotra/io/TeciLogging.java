/*
 * Logs a throwable as a WARNING, with its message and stack trace.
 */
package melvotra.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TeciLogging
{
    public static void log(Logger logger, Throwable t)
    {
        logger.log(Level.WARNING, t.getMessage(), t);
    }
} //- class
