/*
 * Wires an ExperimentController to an in-memory ExperimentStore and two task queues, stores one
 * experiment's code block and string variable, runs the block, reads the variable, records an
 * event, prints the experiment report and history, checks one property and flushes a queued task.
 * Storing comes first, since the later calls read what putAllForId stored.
 */
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventSink;
import com.apptimize.EventType;
import com.apptimize.ExperimentController;
import com.apptimize.ExperimentId;
import com.apptimize.ExperimentStore;
import com.apptimize.QueueHandler;
import com.apptimize.SessionManager;
import com.apptimize.StringVariable;
import com.apptimize.TestMethodRef;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// A caller's use of the library: one experiment with a code block and a string variable.
public class ExperimentExample {

    /**
     * Subclass whose public no-argument methods are the variants; greenButton is the one the
     * stored code block names.
     */
    public static class CheckoutTest extends ApptimizeTest {
        public void baseline() {
            System.out.println("code block: baseline ran");
        }

        public void greenButton() {
            System.out.println("code block: greenButton ran");
        }
    }

    public static void main(String[] args) throws Exception {
        ExperimentStore store = new ExperimentStore("1");
        QueueHandler eventQueue = new QueueHandler();
        QueueHandler uploadQueue = new QueueHandler();
        // an app hands in its Context; the example has none
        ExperimentController controller = new ExperimentController(store, new EventSink(), new SessionManager(),
                null, "example-app-key", eventQueue, uploadQueue, new ApptimizeOptions());

        Map<String, Object> vars = new HashMap<String, Object>();
        // Names greenButton as the checkout code block's method, under the same key that runTest
        // is given below.
        vars.put("checkout", new TestMethodRef("checkout", "greenButton", false, null, null));
        vars.put("greeting", new StringVariable("Welcome back", "Hello"));
        // Both variables go under test checkout, variant green, so the report loop prints checkout
        // / green.
        controller.putAllForId(new ExperimentId("checkout", "green"), vars);

        controller.runTest("checkout", new CheckoutTest());
        // Hello is the default that the read gives back when the stored value cannot be used.
        System.out.println("greeting: " + controller.getVariableValue(new ApptimizeVar<String>("greeting", String.class, "Hello")));

        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("items", 3);
        controller.recordEvent("purchase", EventType.EVENT, metadata);
        for (ApptimizeTestInfo info : controller.getExperimentInfos().values()) {
            System.out.println("experiment: " + info.getTestName() + " / " + info.getVariantName());
        }
        System.out.println("history: " + controller.getHistory());

        Properties props = new Properties();
        // The controller's tests expect validateProperties to trim this value, so the line below
        // prints [custom].
        props.setProperty("", "  custom  ");
        ExperimentController.validateProperties(props);
        System.out.println("string property: [" + ExperimentController.getStringProperty(props) + "]");

        // Nothing runs at post; the task waits in the queue until flush drains it.
        eventQueue.post(new Runnable() {
            public void run() {
                System.out.println("queued task ran on flush");
            }
        });
        controller.flush();
    }
}
