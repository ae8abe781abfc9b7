/*
 * A null-safe equality check for values where either side may be null.
 */
package com.calrovio.minionringtones;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /** Two nulls are equal; otherwise equals decides. */
    static boolean areEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
