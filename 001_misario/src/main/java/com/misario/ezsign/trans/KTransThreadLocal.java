/*
 * Keeps one KTransaction per thread, so log code can find the current call's transaction without
 * it being passed along.
 */
package com.misario.ezsign.trans;

/**
 * Holds the transaction of the current thread for KSigLog.
 */
public class KTransThreadLocal
{
    static final ThreadLocal<KTransaction> s_trans = new ThreadLocal<>();

    public static void SetTransId(KTransaction trans)
    {
        s_trans.set(trans);
    }

    public static KTransaction GetTransId()
    {
        // Returns null on a thread where SetTransId was never called.
        return s_trans.get();
    }
}
