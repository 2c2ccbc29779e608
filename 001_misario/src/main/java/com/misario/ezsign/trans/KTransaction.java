/*
 * Pairs a channel name with a transaction ID and formats them as a bracketed log prefix.
 */
package com.misario.ezsign.trans;

/**
 * The channel and caller's transaction ID of the current call, echoed on every log line.
 */
public class KTransaction
{
    String m_channelName;
    String m_transId;

    public KTransaction(String channelName, String transId)
    {
        m_channelName = channelName;
        m_transId = transId;
    }

    @Override
    public String toString()
    {
        // The ID part is dropped when it is null or empty: ("RSA", "42") gives "[RSA:42]" and
        // ("RSA", "") gives "[RSA]".
        return "[" + m_channelName + (m_transId == null || m_transId.isEmpty() ? "" : ":" + m_transId) + "]";
    }
}
