// Stand-in for the maker's application server object cache (com.ibm.websphere.cache.DistributedMap): a map
// shared by everyone who looks it up under the JNDI name it is bound to (one instance per name, in this JVM).
package com.ibm.websphere.cache;

import java.util.concurrent.ConcurrentHashMap;

public class DistributedMap extends ConcurrentHashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public DistributedMap() {
        super();
    }
}
