/*
 * Exercises ExperimentController over a fresh ExperimentStore and two QueueHandlers: code-block
 * runs and fallbacks, typed variable reads that give the default on mismatch, storage and removal,
 * event history and reports, and queue flushing. JUnit builds a new instance per test method, so
 * runs, the queues and the controller start empty each time. Checkout is an inner class, so its
 * methods append to this instance's runs list, which the assertions compare.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExperimentControllerTest {

    /**
     * Test checkout, variant green: the id every stored experiment variable goes under.
     */
    private static final ExperimentId GREEN = new ExperimentId("checkout", "green");
    /**
     * One shared instance, so assertSame can prove runTest hands back exactly the exception the
     * variant threw.
     */
    private static final IllegalStateException FAILURE = new IllegalStateException("variant failed");

    private final List<String> runs = new ArrayList<String>();
    private final QueueHandler eventQueue = new QueueHandler();
    private final QueueHandler uploadQueue = new QueueHandler();
    private final ExperimentController controller = new ExperimentController(new ExperimentStore("3"), new EventSink(),
            new SessionManager(), null, "key", eventQueue, uploadQueue, new ApptimizeOptions());

    public class Checkout extends ApptimizeTest {
        public void baseline() {
            runs.add("baseline");
        }

        public void green() {
            runs.add("green");
        }

        public void failing() {
            throw FAILURE;
        }

        /**
         * Declares a checked exception; the fallback test expects this method not to run and
         * baseline to run in its place.
         */
        public void checked() throws Exception {
            runs.add("checked");
        }
    }

    /**
     * Stores a TestMethodRef under key checkout in GREEN, replacing any earlier one in that same
     * map, and returns runTest's result.
     */
    private RuntimeException runVariant(String methodName) {
        controller.putObjectForId(GREEN, "checkout", new TestMethodRef("checkout", methodName, false, null, null));
        return controller.runTest("checkout", new Checkout());
    }

    @Test
    public void runTestRunsTheVariantAndTellsTheListener() {
        final List<String> heard = new ArrayList<String>();
        controller.setRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String testName, String variantName) {
                heard.add(testName + "/" + variantName);
            }
        });
        // A variant that returns normally gives null, adds green to runs and tells the listener
        // checkout/green.
        assertNull(runVariant("green"));
        assertEquals(Collections.singletonList("green"), runs);
        assertEquals(Collections.singletonList("checkout/green"), heard);
        assertSame(FAILURE, runVariant("failing"));
    }

    @Test
    public void runTestFallsBackToBaseline() {
        // With nothing stored, baseline runs; a method name that does not exist and the checked
        // method each run baseline too, three in all.
        controller.runTest("checkout", new Checkout());
        runVariant("missing");
        runVariant("checked");
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), runs);
    }

    @Test
    public void runTestByNameRunsTheNamedMethod() {
        // The variant method is named directly, with nothing stored.
        controller.runTestByName(new Checkout(), "checkout", "green");
        assertEquals(Collections.singletonList("green"), runs);
    }

    @Test
    public void getVariableValueGivesTheStoredValueOrTheDefault() {
        controller.putObjectForId(GREEN, "title", new StringVariable("Buy now", "Buy"));
        controller.putObject("limit", 5);
        controller.putObject("flagged", new Variable(Integer.class, 9, true));
        // A StringVariable in the experiment gives Buy now, and the plain 5 gives 5.
        assertEquals("Buy now", controller.getVariableValue(new ApptimizeVar<String>("title", String.class, "Buy")));
        assertEquals(Integer.valueOf(5), controller.getVariableValue(new ApptimizeVar<Integer>("limit", Integer.class, 1)));
        // An absent name and a Variable flagged usesDefault both give the default 1, even though
        // flagged holds 9; no mismatch is counted.
        assertEquals(Integer.valueOf(1), controller.getVariableValue(new ApptimizeVar<Integer>("none", Integer.class, 1)));
        assertEquals(Integer.valueOf(1), controller.getVariableValue(new ApptimizeVar<Integer>("flagged", Integer.class, 1)));
        assertEquals(0, controller.getSessionState().getIssueCount(IssueType.MISMATCH));
    }

    @Test
    public void eachMismatchGivesTheDefaultAndCountsOne() {
        controller.putObject("limit", 5);
        controller.putObjectForId(GREEN, "title", new StringVariable("Buy now", "Buy"));
        controller.putObject("plain", "text");
        // Each read is expected to give the var's default and count one MISMATCH: an Integer read
        // as String, a StringVariable whose default Buy differs from Get, and a bare String value.
        assertEquals("five", controller.getVariableValue(new ApptimizeVar<String>("limit", String.class, "five")));
        assertEquals("Get", controller.getVariableValue(new ApptimizeVar<String>("title", String.class, "Get")));
        assertEquals("Get", controller.getVariableValue(new ApptimizeVar<String>("plain", String.class, "Get")));
        assertEquals(3, controller.getSessionState().getIssueCount(IssueType.MISMATCH));
    }

    @Test
    public void variablesAreKeptAndRemoved() {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("a", 1);
        vars.put("b", 2);
        // After a and b go in, c is added and a removed, so GREEN should hold b=2 and c=3.
        controller.putAllForId(GREEN, vars);
        controller.putObjectForId(GREEN, "c", 3);
        controller.removeVariable("a");
        // Edits vars into that expected content; the controller's copy is compared, not this map.
        vars.remove("a");
        vars.put("c", 3);
        assertEquals(vars, controller.getMapForId(GREEN));
        controller.removeId(GREEN);
        assertTrue(controller.getMapForId(GREEN).isEmpty());
        // After removeId, b is stored nowhere, so the read falls back to 0.
        assertEquals(Integer.valueOf(0), controller.getVariableValue(new ApptimizeVar<Integer>("b", Integer.class, 0)));

        // storeDouble keeps 0.25 as a plain value; once removed, the read gives the default 1.0.
        controller.storeDouble("ratio", 0.25);
        assertEquals(Double.valueOf(0.25), controller.getVariableValue(new ApptimizeVar<Double>("ratio", Double.class, 1.0)));
        controller.removeVariable("ratio");
        assertEquals(Double.valueOf(1.0), controller.getVariableValue(new ApptimizeVar<Double>("ratio", Double.class, 1.0)));
    }

    @Test
    public void eventsAndTheReportReadBack() {
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("items", 2);
        controller.recordEvent("purchase", EventType.EVENT, metadata);
        controller.recordDouble("revenue", 9.5);
        Map<Long, Map<String, Object>> history = controller.getHistory();
        // Keys follow arrival order, 0 for the purchase, then 1 for the VALUE entry holding 9.5.
        assertEquals(2, history.size());
        assertEquals("purchase", history.get(0L).get("name"));
        assertEquals(2, history.get(0L).get("items"));
        assertEquals(EventType.VALUE, history.get(1L).get("type"));
        assertEquals(9.5, history.get(1L).get("value"));
        // Expects the caller's map to stay without name, though ExperimentStore.recordEvent writes
        // name into whatever map it gets.
        assertFalse(metadata.containsKey("name"));

        // Storing any value under GREEN makes it show in the report as checkout / green.
        controller.putObjectForId(GREEN, "title", "Buy");
        assertEquals("green", controller.getExperimentInfos().get("checkout").getVariantName());
        // 3 is the version the test's ExperimentStore was built with.
        assertEquals("3", controller.getVersion());
    }

    @Test
    public void flushRunsEveryWaitingTaskInOrder() {
        eventQueue.post(task("event 1"));
        uploadQueue.post(task("upload"));
        eventQueue.post(task("event 2"));
        // Event tasks are expected before the upload task, each queue in posting order; the second
        // flush finds both queues empty and adds nothing.
        controller.flush();
        controller.flush();
        assertEquals(Arrays.asList("event 1", "event 2", "upload"), runs);
    }

    /**
     * Builds a task that appends its name to runs, so the run order can be asserted.
     */
    private Runnable task(final String name) {
        return new Runnable() {
            public void run() {
                runs.add(name);
            }
        };
    }
}
