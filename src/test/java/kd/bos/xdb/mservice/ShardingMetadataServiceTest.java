/*
 * Tests the sharding metadata service against a bill entity that each test shards through the real
 * enable job. The header shards checked are those the 40 bills land in: by month with 15, 14 and
 * 11 rows, or by billno under a map strategy. Lookups come either as a list of conditions,
 * answered as route:table, or as a field-to-value map, answered as the bare table name.
 */
package kd.bos.xdb.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardingMetadataServiceTest extends ShardTestSupport {
    private final ShardingMetadataService service = ShardingMetadataService.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    /** The example's 40 bills (January to March 2026) sharded by the SHARDENABLE job. */
    static void enable(String strategy, String params, String field) {
        // 40 bills dated every second day fill three monthly shards: bills 1 to 15, 16 to 29 and
        // 30 to 40.
        createBills(40);
        long cfg = insertConfig(strategy, params, field, "0");
        assertEquals("Success", dispatch(insertTask(cfg, "shardenable")).getTaskstatus().getValue());
    }

    /**
     * Turns results into route:table strings so whole lists compare in one assert.
     */
    static List<String> names(List<ShardingTableResultInfo> l) {
        return l.stream().map(i -> i.getDbRoute() + ":" + i.getShardingTable()).collect(Collectors.toList());
    }

    @Test
    void shardingTableNameGivesTheShardThatHoldsTheRows() throws Exception {
        enable("DateMonthStrategy", "index_pk=true", "fbizdate");
        assertEquals(Collections.singletonList("demo:t_demo_bill$202602"),
                names(service.getShardingTableName(ENTITY, Collections.singletonList(new Condition("bizdate", "=", "2026-02-10")))));
        assertEquals(Collections.singletonList("t_demo_bill$202603"),
                service.getShardingTableName(ENTITY, Collections.singletonMap("bizdate", "2026-03-02")));
        // Confirms the named shard really holds the row, not only that a name came back.
        assertEquals(1L, (long) DB.query(ROUTE, "/*dialect*/select count(*) from \"t_demo_bill$202603\" where fbizdate = '2026-03-02'",
                rs -> rs.next() ? rs.getLong(1) : 0L));
        // a condition on a field that is not a sharding field counts for nothing
        assertTrue(service.getShardingTableName(ENTITY, Collections.singletonMap("billno", "BILL-1")).isEmpty());
        // Exactly the three monthly shards, in order; a table with no sharding config gives an
        // empty array.
        assertArrayEquals(new String[]{"t_demo_bill$202601", "t_demo_bill$202602", "t_demo_bill$202603"},
                service.getExistShardingTables("demo", MAIN));
        assertEquals(0, service.getExistShardingTables("demo", "t_cbs_shard_task").length);
        // A date strategy leaves the map-table registry empty; the map test below fills it.
        assertTrue(ShardingMetadataServiceImpl.getShardingMapTables(MAIN).isEmpty());
    }

    @Test
    void shardTablesAreSortedByIndexNotText() {
        enable("MapStrategy", "mod=12", "fbillno");
        // An inequality cannot narrow the shard, so all 12 come back.
        List<String> got = names(service.getShardingTableName(ENTITY, Collections.singletonList(new Condition("billno", "<>", "x"))));
        assertEquals(12, got.size());
        // Index order: $10 follows $9, where text order would put it after $1.
        for (int i = 0; i < 12; i++) {
            assertEquals("demo:" + MAIN + "$" + i, got.get(i));
        }
    }

    @Test
    void emptyWithoutEnabledConfigOrWithXdbOff() throws Exception {
        createBills(40);
        long cfg = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        // With the config still at status 0 nothing routes and the entity reads as not sharded.
        assertTrue(service.getShardingTableName(ENTITY, Collections.singletonMap("bizdate", "2026-01-03")).isEmpty());
        assertFalse(service.isXDBEnableByEntity(ENTITY));
        assertEquals("Success", dispatch(insertTask(cfg, "shardenable")).getTaskstatus().getValue());
        assertTrue(service.isXDBEnableByEntity(ENTITY));
        // The property turns every lookup off at once; it is cleared in finally so later tests see
        // the default.
        System.setProperty("xdb.enable", "false");
        try {
            assertTrue(service.getShardingTableName(ENTITY, Collections.singletonMap("bizdate", "2026-01-03")).isEmpty());
            assertFalse(service.isXDBEnableByEntity(ENTITY));
            assertEquals(0, service.getExistShardingTables("demo", MAIN).length);
        } finally {
            System.clearProperty("xdb.enable");
        }
    }

    @Test
    void modValuesGroupAsTheRowsLandedExtraMappingFirst() {
        // Params are newline-separated; the extra entries pin BILL-1 and BILL-2 to shard 3
        // whatever the mod gives.
        enable("MapStrategy", "mod=4\nextra.BILL-1=3\nextra.BILL-2=3", "fbillno");
        List<Object> values = Arrays.asList("BILL-1", "BILL-2", "BILL-3", "BILL-4", "BILL-5", "BILL-6", "BILL-7");
        Map<Integer, List<Object>> groups = service.getModValuesByModField(ENTITY, "billno", values);
        assertEquals(Arrays.asList("BILL-1", "BILL-2"), groups.get(3).subList(0, 2));
        // The sum shows each value is placed once, none dropped or repeated.
        assertEquals(values.size(), groups.values().stream().mapToInt(List::size).sum());
        // Each value is found in the table of its group, so the grouping matches where the job
        // wrote the rows.
        groups.forEach((g, l) -> l.forEach(v -> assertEquals(1L, (long) DB.query(ROUTE,
                "/*dialect*/select count(*) from \"" + MAIN + "$" + g + "\" where fbillno = ?", new Object[]{v}, rs -> rs.next() ? rs.getLong(1) : 0L))));
        assertEquals(Arrays.asList(MAIN + "$0", MAIN + "$1", MAIN + "$2", MAIN + "$3"),
                ShardingMetadataServiceImpl.getShardingMapTables(MAIN).keySet().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void syncPrivacyAddsTheChildConfigOnceUnderTheRightParent() {
        enable("DateMonthStrategy", "index_pk=true", "fbizdate");
        // Called twice to show the second call adds no second config; the table without any config
        // is ignored.
        service.syncPrivacyXDBConfig(ENTRY, ENTRY + "_privacy");
        service.syncPrivacyXDBConfig(ENTRY, ENTRY + "_privacy");
        service.syncPrivacyXDBConfig(MAIN, MAIN + "_privacy");
        service.syncPrivacyXDBConfig("t_cbs_shard_task", "t_cbs_shard_task_privacy");
        List<ShardingConfig> privacy = XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY).getChildren().stream()
                .filter(ShardConfigEntity::isPrivacyTableShardingDBConfig).collect(Collectors.toList());
        // Only the entry and header privacy children, one each.
        assertEquals(2, privacy.size());
        assertEquals("demo_bill.entry.privacy " + ENTRY + " fentryid " + MAIN + " fid", describe(privacy.get(0)) + " " + describe(privacy.get(1)));
        assertNull(XDBConfig.getShardingConfigProvider().getConfig("t_cbs_shard_task_privacy"));
        // Privacy tables join on FbizId and take the parent's route.
        assertEquals("FbizId", ((ChildrenTableConfig) privacy.get(0)).getJoinField());
        assertEquals("demo", privacy.get(0).getOptions().getDbRouteKey());
    }

    private static String describe(ShardingConfig c) {
        ChildrenTableConfig cc = (ChildrenTableConfig) c;
        return (c.getName().startsWith("demo_bill.entry") ? c.getName() + " " : "") + cc.getParent().getTable() + " " + cc.getParentField();
    }

    @Test
    void syncEntityReloadsTheConfigUnlessAlreadySyncing() throws Exception {
        enable("DateMonthStrategy", "index_pk=true", "fbizdate");
        ShardingConfig before = XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY);
        // Inside a sync context the reload is skipped; the sleep gives a background reload time to
        // show up had one run.
        try (SyncEntityTableContext ignore = SyncEntityTableContext.create()) {
            service.syncEntityXDBConfig(ENTITY);
        }
        Thread.sleep(300);
        assertSame(before, XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY));
        service.syncEntityXDBConfig(ENTITY);
        // Polls up to 100 times 50 ms, five seconds, for the reload outside the context to swap in
        // a new config object.
        for (int i = 0; i < 100 && before == XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY); i++) {
            Thread.sleep(50);
        }
        assertNotSame(before, XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY));
    }

    @Test
    void runtimeConfigEntitiesSkipTablesWithoutConfig() {
        enable("DateMonthStrategy", "index_pk=true", "fbizdate");
        // The table with no config is dropped from the result; the entry reports level 1 and its
        // join to the header.
        List<String> got = ShardingMetadataServiceImpl.getRuntimeConfigEntities(Arrays.asList(MAIN, ENTRY, "t_none"))
                .stream().map(Object::toString).collect(Collectors.toList());
        assertEquals(Arrays.asList(MAIN + "{level=0, exists=true, shardFields=fbizdate, enabled=true, joinField=null, parentField=null, parentTable=null}",
                ENTRY + "{level=1, exists=true, shardFields=fbizdate, enabled=true, joinField=fid, parentField=fid, parentTable=" + MAIN + "}"), got);
    }
}
