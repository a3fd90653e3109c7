/*
 * Tests how sharding configs are built from config rows and entity metadata, and how the strategy
 * factory parses its parameters. setUp registers the RICH entity from a temp file and marks
 * configs as loaded, a flag some tests switch off to see disabled rows skipped. The tree helper
 * reduces each built config to its parent, join fields and kind, so a whole entity is checked with
 * one map compare.
 */
package kd.bos.xdb.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardConfigStrategyFactory;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.sharding.sql.FilterType;

public class ConfigLoadingTest extends ShardTestSupport {
    /** Header with table groups A (two fields, case apart) and L, an entry with group B and a sub-entry, a link entry, BOTP and privacy tables. */
    static final String RICH = "number=rich_bill\nroute=demo\ntable=t_rich\npk=id,fid,long\nfield.bizdate=fbizdate,date\n"
            + "field.note=fnote,string,A\nfield.note2=fnote2,string,a\nlocale=true\nentry.e.table=t_rich_e\nentry.e.pk=entryid,fentryid,long\n"
            + "entry.e.field.qty=fqty,decimal,B\nentry.e.entry.s.table=t_rich_s\nentry.e.entry.s.pk=detailid,fdetailid,long\n"
            + "entry.lk.table=t_rich_lk\nentry.lk.link=true\nentry.lk.pk=lkid,flkid,long\nlinkset.tracker= T_Rich_TC\nlinkset.wb=t_rich_wb\n"
            + "privacy.tables=t_rich,t_rich_e,t_rich_s\n";

    private final ShardConfigLoaderImpl loader = new ShardConfigLoaderImpl();

    @BeforeEach
    void setUp() throws Exception {
        reset();
        // Written to a temp file because registerEntityFile takes a path.
        Path f = Files.createTempFile("rich_bill", ".properties");
        Files.write(f, RICH.getBytes(StandardCharsets.UTF_8));
        ORMConfiguration.registerEntityFile(f.toString());
        // With this flag set, disabled rows are still built, only as disabled configs.
        DBShardingRuntime.get().getConfigLoaded().set(true);
    }

    static void row(String entity, String strategy, String params, String fields, String status) {
        DB.execute(DBRoute.base, "insert into t_cbs_shard_config (fentitynumber, fstrategy, fstrategyparams, fshardingfields, fconfigstatus)"
                + " values (?, ?, ?, ?, ?)", new Object[]{entity, strategy, params, fields, status});
    }

    /** table -> "parent joinField parentField kind" (main: "-"). */
    static Map<String, String> tree(Set<ShardingConfig> configs) {
        Map<String, String> m = new TreeMap<>();
        for (ShardingConfig c : configs) {
            String d = "-";
            if (c instanceof ChildrenTableConfig) {
                ChildrenTableConfig cc = (ChildrenTableConfig) c;
                // The kind checks run in this order and the first match wins.
                d = cc.getParent().getTable() + " " + cc.getJoinField() + " " + cc.getParentField() + " "
                        + (ShardConfigEntity.isTcTableShardingDBConfig(c) ? "tc" : ShardConfigEntity.isWbTableShardingDBConfig(c) ? "wb"
                        : ShardConfigEntity.isPrivacyTableShardingDBConfig(c) ? "privacy" : cc.isGroupTableConfig() ? "group"
                        : cc.isEntryTableConfig() ? "entry" : "other");
            }
            // Keyed by table, so two configs for one table would collapse into one entry; the
            // TreeMap makes the compare independent of set order.
            m.put(c.getTable(), d);
        }
        return m;
    }

    @Test
    void enableThroughDispatcherReloadsTheEngineConfig() {
        createBills(4);
        long cfg = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        // Before the job the config exists but is disabled; after it even the entry's config is
        // enabled and hangs under the header.
        ShardingConfig before = XDBConfig.getShardingConfigProvider().getConfig(MAIN);
        assertFalse(before.isEnabled());
        assertEquals("Success", dispatch(insertTask(cfg, "shardenable")).getTaskstatus().getValue());
        ShardingConfig after = XDBConfig.getShardingConfigProvider().getConfig(ENTRY);
        assertTrue(after.isEnabled());
        assertEquals(MAIN, ((ChildrenTableConfig) after).getParent().getTable());
        assertEquals(MAIN, loader.getEntityMainTable(ENTITY));
    }

    @Test
    void loadAllBuildsEveryTableOfTheEntity() {
        // The field is given as FID with a trailing space, yet every built config reports fid; the
        // demo_bill row with an empty strategy adds no table to the expected map.
        row("rich_bill", "PKModStrategy", "mod=4\nindex_pk=true\nrange=8\nindices=t_rich.fnote", "FID ", "2");
        row(ENTITY, "", "", "fbizdate", "2");
        Set<ShardingConfig> all = loader.loadAll();
        Map<String, String> expected = new TreeMap<>();
        expected.put("t_rich", "-");
        // The tracker table is named with mixed case and a leading space and comes out as
        // t_rich_tc, joined by FTBillId.
        expected.put("t_rich_tc", "t_rich FTBillId fid tc");
        expected.put("t_rich_wb", "t_rich_tc FID FID wb");
        // fnote in group A and fnote2 in group a share one table, t_rich_a.
        expected.put("t_rich_a", "t_rich fid fid group");
        expected.put("t_rich_l", "t_rich fid fid other");
        expected.put("t_rich_e", "t_rich fid fid entry");
        expected.put("t_rich_e_b", "t_rich_e fentryid fentryid group");
        expected.put("t_rich_s", "t_rich_e fentryid fentryid entry");
        expected.put("t_rich_lk", "t_rich fid fid other");
        // Each privacy table hangs under its own base table, joined by FbizId to that table's pk.
        expected.put("t_rich_privacy", "t_rich FbizId fid privacy");
        expected.put("t_rich_e_privacy", "t_rich_e FbizId fentryid privacy");
        expected.put("t_rich_s_privacy", "t_rich_s FbizId fdetailid privacy");
        assertEquals(expected, tree(all));
        // Every one of the 12 configs takes the entity row's settings: enabled, index_pk, the
        // field, the route and the one index from indices.
        for (ShardingConfig c : all) {
            assertTrue(c.isEnabled() && c.isIndexPK());
            assertArrayEquals(new String[]{"fid"}, c.getShardingFields());
            assertEquals("demo", c.getOptions().getDbRouteKey());
            assertEquals(1, c.getOptions().getIndexDefines().length);
        }
    }

    @Test
    void disabledRowIsSkippedUntilConfigsAreLoaded() {
        row("rich_bill", "PKModStrategy", "", "fid", "0");
        // Flag off: a status 0 row yields nothing from either loader method.
        DBShardingRuntime.get().getConfigLoaded().set(false);
        assertTrue(loader.loadAll().isEmpty());
        assertTrue(loader.load("rich_bill").isEmpty());
        DBShardingRuntime.get().getConfigLoaded().set(true);
        Set<ShardingConfig> got = loader.load("rich_bill");
        // Flag on: the same row yields all 12 tables, each disabled.
        assertEquals(12, got.size());
        assertTrue(got.stream().noneMatch(ShardingConfig::isEnabled));
        // no row at all: the mock config is only run for its side effects
        assertTrue(loader.load(ENTITY).isEmpty());
    }

    @Test
    void failedLoadIsEmptyOnlyWhenErrorsAreIgnored() {
        row("rich_bill", "NoSuchStrategy", "", "fid", "2");
        // An unknown strategy on an enabled row makes loadAll throw by default.
        assertThrows(RuntimeException.class, loader::loadAll);
        System.setProperty("xdb.task.configload.errorignore", "true");
        try {
            // The ignore property makes loadAll skip the error, but loading the single entity
            // still throws; cleared in finally for later tests.
            assertTrue(loader.loadAll().isEmpty());
            assertThrows(RuntimeException.class, () -> loader.load("rich_bill"));
        } finally {
            System.clearProperty("xdb.task.configload.errorignore");
        }
    }

    /**
     * Returns -1 if cust_class reached it, so the asserts of 7 and 3 below also show the factory
     * leaves that key out of the params it passes.
     */
    public static class Custom extends BaseCustomStrategy {
        public Custom(Map<String, String> params) {
            super(params);
        }

        @Override
        protected long index(Object[] values) {
            return params.containsKey("cust_class") ? -1 : Long.parseLong(params.get("fixed"));
        }
    }

    /**
     * Shard index for a single equality filter on the value.
     */
    static long index(AbstractShardingStrategy s, Object v) {
        return s.shardingIndex(new FilterType[]{FilterType.eq}, new Object[]{v})[0];
    }

    @Test
    void factoryBuildsEveryTypeWithTheCommonKeys() {
        // All twelve built-in types read the shared keys, with TRUE accepted in upper case.
        for (String type : new String[]{"DateDayStrategy", "DateMonthStrategy", "DateYearStrategy", "PKModStrategy", "DateModStrategy",
                "DateHashModStrategy", "DateHashStrategy", "LongValueStrategy", "IDSequenceStrategy", "ModHashStrategy", "HashModStrategy",
                "MapStrategy"}) {
            AbstractShardingStrategy s = (AbstractShardingStrategy) ShardConfigStrategyFactory.create(type, "index_pk=TRUE\nid_sequence=true");
            assertTrue(s.isIndexPK() && s.isIDSequence(), type);
        }
        AbstractShardingStrategy pk = (AbstractShardingStrategy) ShardConfigStrategyFactory.create("PKModStrategy", "mod=8");
        assertTrue(pk instanceof PKModStrategy && !pk.isIndexPK());
        // 17 mod 8 = 1.
        assertEquals(1, index(pk, 17L));
        // With no params 17 gives 2, as 17 mod 3 does, the mod the PKModStrategy sample shows.
        assertEquals(2, index((AbstractShardingStrategy) ShardConfigStrategyFactory.create("PKModStrategy", ""), 17L));
        // The custom type loads the class named by cust_class and hands it the other params.
        AbstractShardingStrategy custom = (AbstractShardingStrategy) ShardConfigStrategyFactory.create("custom_strategy",
                "cust_class=" + Custom.class.getName() + "\nfixed=7\nindex_pk=true");
        assertEquals(7, index(custom, 1L));
        assertTrue(custom.isIndexPK());
        // The custom type's sample names the class under the key that create reads.
        AbstractShardingStrategy sample = (AbstractShardingStrategy) ShardConfigStrategyFactory.create("custom_strategy", ShardConfigStrategyFactory
                .getSampleParameter("custom_strategy").replace("kd.bos.xdb.biz.strategy.GLVoucherOrgPeriodStrategy", Custom.class.getName()) + "\nfixed=3");
        assertEquals(3, index(sample, 1L));
        assertTrue(ShardConfigStrategyFactory.getStrategys().containsAll(Arrays.asList("DateMonthStrategy", "PKModStrategy", "custom_strategy")));
        assertEquals("index_pk=false\nmod=3", ShardConfigStrategyFactory.getSampleParameter("PKModStrategy"));
        // An unknown type gets an empty sample, while create throws for it.
        assertEquals("", ShardConfigStrategyFactory.getSampleParameter("NoSuchStrategy"));
    }

    @Test
    void factoryRefusesWhatItCannotBuild() {
        // Unknown type, MapStrategy with only a comment line, custom without cust_class, a class
        // that is not a strategy and a missing class each raise their own exception type.
        assertThrows(UnsupportedOperationException.class, () -> ShardConfigStrategyFactory.create("NoSuchStrategy", ""));
        assertThrows(IllegalArgumentException.class, () -> ShardConfigStrategyFactory.create("MapStrategy", "# no params"));
        assertThrows(IllegalArgumentException.class, () -> ShardConfigStrategyFactory.create("custom_strategy", "fixed=1"));
        assertThrows(SecurityException.class, () -> ShardConfigStrategyFactory.create("custom_strategy", "cust_class=java.lang.String"));
        assertThrows(IllegalArgumentException.class, () -> ShardConfigStrategyFactory.create("custom_strategy", "cust_class=no.such.Cls"));
    }
}
