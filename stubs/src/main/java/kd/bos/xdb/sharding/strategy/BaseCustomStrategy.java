// Stand-in for the XDB custom strategy base: subclasses named by cust_class get every parameter in their Map constructor.
package kd.bos.xdb.sharding.strategy;

import java.util.Map;

public abstract class BaseCustomStrategy extends AbstractShardingStrategy {
    protected final Map<String, String> params;

    public BaseCustomStrategy(Map<String, String> params) {
        this.params = params;
    }
}
