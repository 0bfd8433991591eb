/*
 * Waits on a set of named conditions and runs a callback once setDone removes the last one. The
 * callback is then cleared, so it runs again only if setFinishedRunnable installs a new one.
 */
package com.obvito.lib.utils;

import java.util.ArrayList;
import java.util.List;

public class ESAtomicOperation
{
    /**
     * Duplicates are kept, and each setDone removes one occurrence, so a name added twice must be
     * marked done twice.
     */
    private final List<String> pendingConditions = new ArrayList<>();

    private Runnable finishedCallback;

    public ESAtomicOperation(String[] conditions)
    {
        this(conditions, null);
    }

    public ESAtomicOperation(String[] conditions, Runnable finishedCallback)
    {
        for( String condition : conditions )
        {
            pendingConditions.add(condition);
        }
        this.finishedCallback = finishedCallback;
    }

    public void addCondition(String condition)
    {
        pendingConditions.add(condition);
    }

    public void setDone(String condition) {
        pendingConditions.remove(condition);
        // This check runs on every call, so setDone with an unknown name still fires the callback
        // when nothing is pending. With an empty condition array, the callback waits for the first
        // setDone.
        if( pendingConditions.isEmpty() )
        {
            if( finishedCallback != null )
            {
                finishedCallback.run();
                finishedCallback = null;
            }
        }
    }

    public void setFinishedRunnable(Runnable finishedCallback)
    {
        this.finishedCallback = finishedCallback;
    }
}
