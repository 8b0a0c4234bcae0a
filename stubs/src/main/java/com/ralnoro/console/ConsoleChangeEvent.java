// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the event the console sends its plug-ins. The codes the plug-in handles are
// 0 (connected to the metadata server), 3 and 5 (repository changed), 4 (disconnected)
// and 9 (console exiting).
package com.ralnoro.console;

import java.util.EventObject;

/**
 * A change of the console.
 */
public class ConsoleChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int eventType;

    /**
     * @param source The console.
     * @param eventType The code of the change.
     */
    public ConsoleChangeEvent(Object source, int eventType)
    {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType()
    {
        return eventType;
    }
}
