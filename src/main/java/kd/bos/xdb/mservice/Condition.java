package kd.bos.xdb.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A filter on an entity property: property cp value, e.g. billno = "B-1". Conditions are ANDed.
 */
public class Condition {

    public String property;

    public String cp;

    public Object value;

    public Condition(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * One equality condition per map entry (property name to value).
     */
    public static List<Condition> form(Map<String, Object> params) {
        List<Condition> ret = new ArrayList<>(params.size());
        for (Map.Entry<String, Object> e : params.entrySet()) {
            ret.add(new Condition(e.getKey(), "=", e.getValue()));
        }
        return ret;
    }
}
