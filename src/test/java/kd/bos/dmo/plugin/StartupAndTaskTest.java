/*
 * Checks that the host's start hook takes its cache service and lock factory from system
 * properties, that a ZooKeeper lock opens its connection only when taken and puts its node under
 * the account's mutex path, and that the sync-task endpoint writes a DataX job file and runs it
 * into a task log. An embedded ZooKeeper server starts before any test, and its address and a
 * DataX home under target/ are set as properties before the first HTTP call starts the host. Tests
 * flip DmoInitializeHelper's private isStarted flag by reflection to re-run or block
 * initialization, and put back the host's cache strategy, lock factory and flag in finally blocks
 * so later tests see the same wiring.
 */
package kd.bos.dmo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.qing.common.lock.ILock;
import com.kingdee.bos.qing.common.lock.LockFactory;
import com.kingdee.bos.qing.common.lock.impl.ReentrantJvmLockFactory;

import kd.bos.context.RequestContext;
import kd.bos.dmo.plugin.cache.IDmoCacheService;
import kd.bos.dmo.plugin.cache.impl.JVMCacheServiceImpl;
import kd.bos.dmo.plugin.cache.impl.RedisCacheServiceImpl;
import kd.bos.dmo.plugin.lock.ErpCloudZKProvider;
import kd.bos.dmo.plugin.lock.ZKLockFactory;
import kd.bos.dmo.plugin.strategy.CustomStrategyRegistrar;
import kd.bos.dmo.plugin.strategy.impl.RedisCacheFactoryStrategyImpl;
import kd.bos.dmo.plugin.task.handler.StartTaskHandler;
import kd.bos.dmo.plugin.util.DmoCacheUtil;

/** The start hook's wiring (cache strategy, lock factory) and the DataX sync task. */
class StartupAndTaskTest {

    private static final String TASK = "/api/DmoSyncStartTaskPlugin";
    /**
     * A minimal job naming one reader and one writer; the test later compares the written job.json
     * with its "job" object and expects these plug-in names in the task log.
     */
    private static final String JOB = "{\"job\":{\"content\":[{\"reader\":{\"name\":\"postgresqlreader\"},"
        + "\"writer\":{\"name\":\"streamwriter\"}}]}}";
    /**
     * Absolute, and given to the host as dmo.datax.home; each task's files are expected under
     * tasks/<taskId> below it.
     */
    private static final File DATAX_HOME = new File("target/datax").getAbsoluteFile();
    /**
     * Its connect string configures the host, and its port is queried directly for connection
     * counts.
     */
    private static TestingServer zooKeeper;

    /** Both settings are read when their classes load (ZkStore, StartTaskHandler), which is after this. */
    @BeforeAll
    static void startZooKeeperAndHost() throws Exception {
        zooKeeper = new TestingServer();
        System.setProperty("dmo.zk.address", zooKeeper.getConnectString());
        System.setProperty("dmo.datax.home", DATAX_HOME.getPath());
        // Must come after both properties are set; the body has no job, so the answer is an error,
        // which is ignored here.
        HostCall.post(TASK, "{}"); // starts the host example, which runs the start hook
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        new ErpCloudZKProvider(null).getClient().close();
        zooKeeper.close();
        System.clearProperty("dmo.zk.address");
        System.clearProperty("dmo.datax.home");
    }

    @Test
    void startHookChoosesCacheAndLocksFromSettings() throws Exception {
        // the host example ran the hook with neither setting: Redis cache, ZooKeeper locks
        assertTrue(DmoInitializeHelper.isInitializationFinished());
        assertInstanceOf(RedisCacheServiceImpl.class, DmoCacheUtil.getDmoCacheImpl());
        // Kept so the finally block can put the host's own lock factory back.
        LockFactory hostLocks = LockFactory.getImpl();
        assertInstanceOf(ZKLockFactory.class, hostLocks);
        // the JVM cache keeps every append that many threads make to one list at once
        JVMCacheServiceImpl shared = new JVMCacheServiceImpl();
        Thread[] writers = new Thread[8];
        for (int t = 0; t < writers.length; t++) {
            writers[t] = new Thread(() -> {
                for (int i = 0; i < 1000; i++) {
                    shared.addList("dmo.test.race", new String[] {"v"}, 1, TimeUnit.HOURS);
                }
            });
            writers[t].start();
        }
        for (Thread writer : writers) {
            writer.join();
        }
        // 8 threads times 1000 appends gives 8000; a smaller count would mean concurrent appends
        // were lost.
        assertEquals(8000, shared.getListLength("dmo.test.race"));
        shared.removeList("dmo.test.race");
        try {
            System.setProperty("dmo.cache.strategy", "JVM");
            System.setProperty("dmo.lock.factory", "jvm");
            // The field is static, hence setLong(null, …), and is changed before re-initializing
            // so the new JVM cache uses the short period.
            Field period = JVMCacheServiceImpl.class.getDeclaredField("ttlIntervalMillis");
            period.setAccessible(true);
            period.setLong(null, 300); // the cleaner empties the JVM cache every 300 ms instead of every minute
            // With isStarted false, initializeOnStart runs its wiring again instead of returning
            // early as it does below.
            setStarted(false);
            DmoInitializeHelper.initializeOnStart();
            assertTrue(DmoInitializeHelper.isInitializationFinished());
            assertInstanceOf(ReentrantJvmLockFactory.class, LockFactory.getImpl());
            IDmoCacheService jvmCache = DmoCacheUtil.getDmoCacheImpl();
            assertInstanceOf(JVMCacheServiceImpl.class, jvmCache);
            // One item added to a fresh key answers 1.
            assertEquals(1, jvmCache.addList("dmo.test.list", new String[] {"a"}));
            // The six-hour lifetime shows that the value's later removal comes from the cleaner,
            // not from expiry.
            DmoCacheUtil.getDmoCacheImpl().set("dmo.test.value", "RUNNING", 6, TimeUnit.HOURS);
            assertEquals("RUNNING", DmoCacheUtil.getDmoCacheImpl().getValue("dmo.test.value"));
            // Polls for up to 3 s (30 × 100 ms), about ten cleaner periods of 300 ms.
            for (int wait = 0; wait < 30 && jvmCache.getList("dmo.test.list") != null; wait++) {
                Thread.sleep(100);
            }
            assertNull(jvmCache.getList("dmo.test.list"));
            assertNull(jvmCache.getValue("dmo.test.value"));

            System.setProperty("dmo.cache.strategy", "redis");
            DmoInitializeHelper.initializeOnStart(); // already started: nothing changes
            assertInstanceOf(JVMCacheServiceImpl.class, DmoCacheUtil.getDmoCacheImpl());

            System.setProperty("dmo.lock.factory", "zk");
            // dmo.cache.strategy is still "redis" here, so this run should give the Redis cache
            // together with ZooKeeper locks.
            setStarted(false);
            DmoInitializeHelper.initializeOnStart();
            assertTrue(DmoInitializeHelper.isInitializationFinished());
            assertInstanceOf(RedisCacheServiceImpl.class, DmoCacheUtil.getDmoCacheImpl());
            assertInstanceOf(ZKLockFactory.class, LockFactory.getImpl());
        } finally {
            // Clearing the properties alone would not change the live instances, so the Redis
            // strategy and the saved lock factory are set back directly.
            System.clearProperty("dmo.cache.strategy");
            System.clearProperty("dmo.lock.factory");
            CustomStrategyRegistrar.register(new RedisCacheFactoryStrategyImpl());
            LockFactory.setImpl(hostLocks);
            setStarted(true);
        }
    }

    @Test
    void zooKeeperLockConnectsWhenTakenAndLiesUnderTheAccountsMutexPath() throws Exception {
        // The lock path contains the account id of the current thread's request context.
        RequestContext context = new RequestContext();
        context.setAccountId("dmo_account");
        RequestContext.set(context);
        try (CuratorFramework observer = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(), new RetryOneTime(100))) {
            ILock lock = LockFactory.getImpl().getLock("sync-task");
            assertEquals(1, connections()); // only the one asking
            // Taking the lock opens the factory's client, so the count rises to 2; the observer is
            // not started yet and is not counted.
            lock.lock();
            assertEquals(2, connections());
            observer.start();
            String path = "/MUTEX/LOCKS/qingCluster/dmo/dmo_account/sync-task";
            // One child node while the lock is held, none after unlock.
            assertEquals(1, observer.getChildren().forPath(path).size());
            lock.unlock();
            assertEquals(0, observer.getChildren().forPath(path).size());
        } finally {
            // Clears the thread's context so other tests do not run under this account.
            RequestContext.set(null);
        }
    }

    @Test
    void syncTaskWaitsForStartThenRunsDataXIntoItsLog() throws Exception {
        // While isStarted is false the task is refused with 2010009; the flag is restored in
        // finally so the host stays usable.
        setStarted(false);
        try {
            assertAnswer(HostCall.call(TASK, JOB), false, "2010009", "应用初始化未完成");
        } finally {
            setStarted(true);
        }
        Map<String, Object> answer = HostCall.call(TASK, JOB);
        assertAnswer(answer, true, null, "success");
        // The Gson LONG_OR_DOUBLE policy reads an integral JSON number as Long, so this cast
        // holds.
        long taskId = (Long) ((Map<?, ?>) answer.get("data")).get("taskId");

        File job = new File(DATAX_HOME, "tasks/" + taskId + "/job.json");
        // Compared as parsed maps, so key order and whitespace in the written file do not matter.
        assertEquals(HostCall.GSON.fromJson(JOB, Map.class).get("job"), HostCall.GSON.fromJson(read(job), Map.class));
        File log = new File(job.getParentFile(), "task.log");
        // Waits up to 10 s (100 × 100 ms) for the final log line; read answers "" while the log
        // does not exist yet.
        for (int wait = 0; wait < 100 && !read(log).contains("DataX stand-in: done"); wait++) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(Arrays.asList("DataX stand-in: job file " + job.getPath(),
            "would run the job's reader and writer plug-ins: postgresqlreader streamwriter ",
            "job description:"), lines.subList(0, 3));
        assertEquals("DataX stand-in: done, no data moved", lines.get(lines.size() - 1));
    }

    @Test
    void syncTaskWithoutJobOrWithAnUnwritableJobFileFails() throws Exception {
        assertAnswer(HostCall.call(TASK, "{}"), false, "3010000", "缺少必要的参数: job");

        // TASK_ID is a static AtomicLong; the next task is expected to use its current value plus
        // one.
        Field counter = StartTaskHandler.class.getDeclaredField("TASK_ID");
        counter.setAccessible(true);
        long nextTaskId = ((AtomicLong) counter.get(null)).get() + 1;
        assertTrue(new File(DATAX_HOME, "tasks/" + nextTaskId + "/job.json").mkdirs()); // a folder where the file goes
        // The folder sits where job.json must be written, so writing fails and the task answers
        // 2010003.
        assertAnswer(HostCall.call(TASK, JOB), false, "2010003", "写入JOB JSON文件异常");
    }

    private static void setStarted(boolean started) throws Exception {
        Field field = DmoInitializeHelper.class.getDeclaredField("isStarted");
        field.setAccessible(true);
        field.setBoolean(null, started);
    }

    /** The client connections ZooKeeper counts, this request's own included. */
    private static int connections() throws Exception {
        // This socket is itself one of the connections the server counts.
        try (Socket socket = new Socket("127.0.0.1", zooKeeper.getPort())) {
            // "srvr" is a ZooKeeper four-letter command; the server writes a text report with a
            // "Connections: N" line and closes, so reading to the end of the stream gets the whole
            // reply.
            socket.getOutputStream().write("srvr".getBytes(StandardCharsets.US_ASCII));
            Matcher matcher = Pattern.compile("Connections: (\\d+)")
                .matcher(new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            assertTrue(matcher.find());
            return Integer.parseInt(matcher.group(1));
        }
    }

    private static String read(File file) throws Exception {
        // Answering "" for a missing file lets the polling loops run before the log has been
        // created.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void assertAnswer(Map<String, Object> answer, boolean success, String errorCode, String message) {
        // The three values are compared as one list so a failure shows all of them together.
        assertEquals(Arrays.asList(success, errorCode, message),
            Arrays.asList(answer.get("success"), answer.get("errorCode"), answer.get("message")));
    }
}
