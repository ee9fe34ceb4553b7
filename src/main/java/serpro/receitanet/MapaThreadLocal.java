/*
 * Gives each thread its own HashMap, created with capacity 4 on that thread's first get, holding
 * MensagensReceitanet's per-thread overrides.
 */
package serpro.receitanet;

import java.util.HashMap;

final class MapaThreadLocal extends ThreadLocal
{
    //-------------------------------------------------------------------------
    @Override
    protected final Object initialValue()
    {
        return new HashMap(4);
    }
    //-------------------------------------------------------------------------
}
