/*
 * Turns a strategy type name and a properties-format parameter text into a configured
 * ShardingStrategy, and supplies sample parameter texts for a set of type names. create parses the
 * text once into a Properties object and hands it to doCreate, which picks and builds the concrete
 * strategy. create then applies the shared index_pk, id_sequence and pk_field settings to the
 * result. getSampleParameter and getStrategys read only the static sample map, which is filled
 * once when the class loads; its keys overlap with, but differ from, the type names doCreate
 * accepts.
 */
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.date.DateYearStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateHashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateModStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.ModHashStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.sharding.strategy.value.LongValueStrategy;

public class ShardConfigStrategyFactory {
    /**
     * Type name that doCreate matches to load a caller-named class; it is also a key in the sample
     * map.
     */
    private static final String CUSTOM_STRATEGY = "custom_strategy";
    /**
     * Keys that create reads after the strategy is built, so they apply to every type. The same
     * Properties object is also handed whole to the map-based strategies, so these keys appear in
     * their maps too.
     */
    private static final String INDEX_PK = "index_pk";
    private static final String PK_FIELD = "pk_field";
    private static final String ID_SEQUENCE = "id_sequence";

    /**
     * Parses params as properties text and returns a strategy of the given type with its shared
     * flags applied. A NumberFormatException from a bad mod value reaches the caller unwrapped, as
     * do the exceptions from doCreate; only an IOException from parsing is wrapped through
     * ExceptionUtil.
     */
    public static ShardingStrategy create(String type, String params) {
        Properties ps = new Properties();
        try {
            // Properties.load reads one key=value or key:value per line and skips lines starting
            // with # or !, so the comment lines in the sample texts are ignored. A key given twice
            // keeps its last value.
            ps.load(new StringReader(params));
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        // doCreate receives the raw text only to quote it in its unsupported-type error. The casts
        // below assume every strategy it returns is an AbstractShardingStrategy.
        // Boolean.parseBoolean gives true only for a case-insensitive "true", so a missing
        // index_pk or id_sequence, or a value such as "yes", sets false.
        ShardingStrategy ss = doCreate(type, params, ps);

        ((AbstractShardingStrategy) ss).setIndexPK(Boolean.parseBoolean(ps.getProperty(INDEX_PK)));
        ((AbstractShardingStrategy) ss).setIDSequence(Boolean.parseBoolean(ps.getProperty(ID_SEQUENCE)));
        // A pk_field that is blank after trimming leaves the strategy's own primary key field
        // untouched; "pk_field= fid " sets "fid".
        String pkField = ps.getProperty(PK_FIELD, "").trim();
        if (pkField.length() > 0) {
            ((AbstractShardingStrategy) ss).setPKField(pkField);
        }
        return ss;
    }

    /**
     * Maps the type name to a constructor call, reading type-specific keys from ps. Matching is
     * exact and case-sensitive, and a null type makes the string switch throw a
     * NullPointerException.
     */
    private static ShardingStrategy doCreate(String type, String params, Properties ps) {
        switch (type) {
            case "DateDayStrategy":
                return new DateDayStrategy();
            case "DateMonthStrategy":
                return new DateMonthSrategy();
            case "DateYearStrategy":
                return new DateYearStrategy();
            case "PKModStrategy":
                // mod defaults to 3 only when the key is absent. "mod=x" throws
                // NumberFormatException, and so does an empty "mod=", because getProperty returns
                // the empty string rather than the default.
                return new PKModStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
            case "DateModStrategy": {
                // A missing or blank pattern falls back to yyyy-MM-dd; surrounding spaces are
                // trimmed before use.
                String pattern = ps.getProperty("pattern", "").trim();
                if (pattern.length() == 0)
                    pattern = "yyyy-MM-dd";
                return new DateModStrategy(pattern, Integer.parseInt(ps.getProperty("mod", "3")));
            }
            // Both names build the same strategy, so configurations using either spelling load
            // alike.
            case "DateHashModStrategy":
            case "DateHashStrategy": {
                String pattern = ps.getProperty("pattern", "").trim();
                if (pattern.length() == 0)
                    pattern = "yyyy-MM-dd";
                return new DateHashModStrategy(pattern, Integer.parseInt(ps.getProperty("mod", "3")));
            }
            case "LongValueStrategy":
                return new LongValueStrategy();
            case "IDSequenceStrategy": {
                String pattern = ps.getProperty("pattern", "").trim();
                // Unlike the date strategies, the fallback pattern here is month-level, yyyy-MM.
                if (pattern.length() == 0)
                    pattern = "yyyy-MM";
                return new IDSequenceStrategy(pattern);
            }
            case "ModHashStrategy": {
                String pattern = ps.getProperty("pattern", "").trim();
                // Without a pattern, the single-argument constructor is used and the pattern
                // choice is left to ModHashStrategy; mod still defaults to 3.
                if (pattern.length() == 0) {
                    return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
                } else {
                    return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")), pattern);
                }
            }
            case "HashModStrategy": {
                // Every property is copied into the strategy's map, including the shared index_pk,
                // id_sequence and pk_field keys. The raw cast relies on Properties holding only
                // strings, which is what load produces.
                Map<String, String> paramMap = new HashMap<String, String>((Map) ps);
                return new HashModStrategy(paramMap);
            }
            case "MapStrategy": {
                Map<String, String> paramMap = new HashMap<String, String>((Map) ps);
                // The emptiness check counts the shared keys too, so a text holding only
                // "index_pk=true" passes it and reaches MapStrategy with no other entries.
                if (paramMap.isEmpty()) {
                    throw new IllegalArgumentException(
                            BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_3",
                                    "When creating MapStrategy, parameter is empty.", new Object[0]));
                }
                return new MapStrategy(paramMap);
            }
            //  自定义分片策略
            case CUSTOM_STRATEGY:
                // cust_class names the implementing class; a missing or empty value is rejected
                // before any loading.
                String cls = ps.getProperty("cust_class");
                if (cls == null || cls.length() == 0) {
                    throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_1", "Missing Cls Parameter.", new Object[0]));
                }
                //  忽略这个参数
                ps.remove("cust_class");
                // With cust_class removed, the custom strategy's map holds only the remaining
                // keys. The class is loaded through the thread's context class loader without
                // running its static initializers, and it is checked against BaseCustomStrategy
                // before any constructor is called.
                try {
                    Class<?> clazz = Class.forName(cls, false, Thread.currentThread().getContextClassLoader());
                    if (BaseCustomStrategy.class.isAssignableFrom(clazz)) {
                        // The class must declare a constructor taking a single Map. An unknown
                        // class, a missing constructor or a failing constructor all land in the
                        // generic catch below.
                        return (BaseCustomStrategy) clazz.getDeclaredConstructor(Map.class)
                                .newInstance(new HashMap<String, String>((Map) ps));
                    } else {
                        throw new SecurityException("Strategy class must extend BaseCustomStrategy: " + cls);
                    }
                } catch (SecurityException e) {
                    throw e;
                } catch (Exception e) {
                    // The original exception is kept as the cause, so the underlying
                    // ClassNotFoundException, NoSuchMethodException or constructor failure stays
                    // visible.
                    throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_2", "Error Creating Policy {0}.", new Object[0]) + cls + BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_9", "Error", new Object[0]), e);
                }
            // Unknown names end here, including several keys of the sample map such as
            // DateValueStrategy or RangeValueStrategy; the message quotes both the type and the
            // raw params.
            default:
                //  无分片策略
                throw new UnsupportedOperationException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_4", "Shard type not supported: type= ", new Object[0])
                        + type + ", params=" + params + ".");
        }
    }

    /**
     * Returns the sample text for a type, or an empty string when the type has no entry.
     * DateModStrategy, DateHashModStrategy, IDSequenceStrategy, HashModStrategy and MapStrategy
     * are built by create but have no sample.
     */
    public static String getSampleParameter(String type) {
        MultiLangEnumBridge bridge = sampleParamMap.get(type);
        return bridge == null ? "" : bridge.loadKDString();
    }

    /**
     * Returns the sample map's key set itself rather than a copy, so it lists the sample entries,
     * not the full set of names create accepts.
     */
    public static Set<String> getStrategys() {
        return sampleParamMap.keySet();
    }

    /**
     * Declared above the static block because Java rejects a static block that reads, by simple
     * name, a static field declared after it.
     */
    private static final Map<String, MultiLangEnumBridge> sampleParamMap = new HashMap<>();

    static {
        // Types that need no extra keys share one localized sample whose # line Properties.load
        // ignores, so passing such a sample to create sets only index_pk.
        sampleParamMap.put("DateDayStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5",
                        "bos-xdb-manager"));
        sampleParamMap.put("DateMonthStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5",
                        "bos-xdb-manager"));
        sampleParamMap.put("DateYearStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5",
                        "bos-xdb-manager"));
        // This is the only sample that sets index_pk=false.
        sampleParamMap.put("PKModStrategy", new MultiLangEnumBridge("index_pk=false\nmod=3"));
        sampleParamMap.put("DateHashStrategy", new MultiLangEnumBridge("index_pk=true\npattern=yyyy-MM-dd\nmod=3"));
        sampleParamMap.put("DateValueStrategy", new MultiLangEnumBridge("index_pk=true\npattern=yyyy-MM-dd"));
        sampleParamMap.put("HashValueStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5",
                        "bos-xdb-manager"));
        sampleParamMap.put("LongMaskValueStrategy", new MultiLangEnumBridge("index_pk=true\nmask=0xFFFFFFF0"));
        sampleParamMap.put("LongValueStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5",
                        "bos-xdb-manager"));
        sampleParamMap.put("ModHashStrategy", new MultiLangEnumBridge("index_pk=true\nmod=3"));
        sampleParamMap.put("ConsistentHashStrategy",
                new MultiLangEnumBridge(
                        "index_pk=true\n#暂不支持\nseg=100000000,200000000,300000000,400000000,500000000,600000000,700000000,800000000,900000000,1000000000,1100000000,1200000000",
                "ShardingStrategyFactory_6", "bos-xdb-manager"));
        sampleParamMap.put("MapValueStrategy",
                new MultiLangEnumBridge("index_pk=true\n#暂不支持\none2one=false\n1=A,B\n2=C,D,E\n3=*",
                "ShardingStrategyFactory_7", "bos-xdb-manager"));
        sampleParamMap.put("RangeValueStrategy",
                new MultiLangEnumBridge(
                        "index_pk=true\n#暂不支持\ntype=date\n1=[,2017-01-01)\n2=[2017-01-01,2018-06-01)\n3=[2018-06-01,)",
                        "ShardingStrategyFactory_8", "bos-xdb-manager"));
        // The custom sample shows cust_class plus strategy-specific keys; every key other than
        // cust_class is handed to the custom class's Map constructor.
        sampleParamMap.put(CUSTOM_STRATEGY,
                new MultiLangEnumBridge(
                        "index_pk=true\ncust_class=kd.bos.xdb.biz.strategy.GLVoucherOrgPeriodStrategy\neach_year_period_mod=4\npk_field=fid\n#..."));
    }
}
