/*
 * Runs A/B test variants by calling a chosen no-argument method on a test object through
 * reflection, and falls back to the object's baseline() when the method is missing, declares
 * checked exceptions or cannot be accessed. Variable reads check the stored variable's type and
 * default string against the caller's declaration before returning either the stored value or the
 * declared default. Most data operations forward straight to the ExperimentStore. Static helpers
 * validate and read configuration Properties, and map some values through fixed tables. Static
 * flags on SessionManager and Logger are read and toggled across the constructor, runTestMethod,
 * getVariableValue and validateProperties, so their results can depend on earlier calls.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentController {

    private static final String TAG = ExperimentController.class.getSimpleName();

    // encoded string table, decoded once when the class loads
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare(""))};

    /**
     * Public and non-final, so any code in the process can reassign it after class load.
     */
    public static String platform = decode(prepare(""));

    // Property names
    static final Set<String> allowedKeys;
    static {
        // Holds the only property names validateProperties accepts; any other name makes it throw
        // ConfigException.
        Set<String> keys = new HashSet<String>();
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        // Wrapped as unmodifiable, so a later add throws UnsupportedOperationException.
        allowedKeys = Collections.unmodifiableSet(keys);
    }

    static final Map<String, String> platformMap;
    static {
        // Translates a configured value into the platform string that lookupMapped returns; a
        // value that is not a key here is rejected with ConfigException.
        Map<String, String> map = new HashMap<String, String>();
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        platformMap = Collections.unmodifiableMap(map);
    }
    static final Map<String, String> regionMap;
    static {
        // Used like platformMap, but for getRegion.
        Map<String, String> map = new HashMap<String, String>();
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")),
                decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        regionMap = Collections.unmodifiableMap(map);
    }

    /**
     * Backing store that most instance methods delegate to; it is also passed to runTestMethod so
     * a successful lookup can be marked as used.
     */
    private final ExperimentStore store;
    private final EventSink eventSink;
    private final SessionManager session;
    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    /**
     * The two queues are used only by flush().
     */
    private final QueueHandler eventQueue;
    private final QueueHandler uploadQueue;

    /**
     * Collaborators are stored without null checks, so a null store or queue shows up later as a
     * NullPointerException in the method that uses it.
     */
    public ExperimentController (ExperimentStore store,
                                 EventSink eventSink,
                                 SessionManager sessionManager,
                                 Context context,
                                 String appKey,
                                 QueueHandler eventQueue,
                                 QueueHandler uploadQueue,
                                 ApptimizeOptions options) {
        boolean flowFlag = SessionManager.flowFlag;
        this.store = store;
        this.eventSink = eventSink;
        this.session = sessionManager;
        this.context = context;
        this.appKey = appKey;
        this.eventQueue = eventQueue;
        this.uploadQueue = uploadQueue;
        this.options = options;

        // shared state flag flipped whenever the session flag is set
        if (flowFlag) {
            // This toggles rather than sets, so two constructions while the session flag stays set
            // leave Logger.flowFlag at its starting value.
            Logger.flowFlag = !Logger.flowFlag;
        }
    }

    /**
     * Returns the RuntimeException raised by the test method, or by this lookup and dispatch code,
     * instead of throwing it; it returns null after a normal run or after any fallback to
     * baseline().
     */
    public static RuntimeException runTestMethod( final ApptimizeTest testObj, final TestMethodRef testMethodRef,
                                            final String testName, final ExperimentStore store ) {
        boolean flowFlag = SessionManager.flowFlag;
        // Default method name, used when no TestMethodRef is supplied.
        String methodName = STRINGS[22];
        try {
            try {
                if (testMethodRef != null) {
                    methodName = testMethodRef.getMethodName();
                }
                Method testMethod = null;

                // getMethod finds only public methods, inherited ones included, and this call
                // looks for one with no parameters.
                try {
                    //check the user's subclass to see if it defines methodName
                    testMethod = testObj.getClass().getMethod(methodName);
                } catch (NoSuchMethodException e) {
                    //fallback to looking for a method by the other naming scheme
                    String fallbackMethodName = null;
                    String reportedName = methodName;
                    // Rewrites the name into the other naming scheme. In the first branch the
                    // warning still reports the original name; in the second it reports the
                    // rewritten one.
                    if (methodName.contains(STRINGS[12])) {
                        fallbackMethodName = methodName.replace(STRINGS[14], STRINGS[32]);
                    } else if (methodName.contains(STRINGS[8])) {
                        fallbackMethodName = methodName.replace(STRINGS[33], STRINGS[9]);
                        reportedName = fallbackMethodName;
                    }

                    if (fallbackMethodName != null) {
                        try {
                            //try to find the fallback
                            testMethod = testObj.getClass().getMethod(fallbackMethodName);
                            // Keeps the resolved name so later log messages and checks use the
                            // method that was actually found.
                            methodName = fallbackMethodName;
                        } catch (NoSuchMethodException ignored) {
                        }
                    }

                    if (testMethod == null) {
                        Logger.warn(TAG, STRINGS[20] + reportedName + STRINGS[30] + testName + STRINGS[13]);
                        methodName = STRINGS[11];
                        // Neither name resolved, so the baseline runs in place of the variant.
                        testObj.baseline();
                        return null;
                    }
                }
                if (testMethodRef != null) {
                    Logger.debug(TAG, STRINGS[31] + testName + STRINGS[19] + methodName + STRINGS[34]);
                }

                // Any declared throwable that is not a RuntimeException subtype, Error included,
                // blocks the run. Example: for a method declaring IllegalStateException then
                // IOException, the loop reaches IOException and falls back to baseline when the
                // session flag is false. When the flag is true, the loop breaks after the first
                // entry and the method runs.
                Class[] exceptions = testMethod.getExceptionTypes();
                for (Class c : exceptions) {
                    if (!RuntimeException.class.isAssignableFrom(c)) {
                        Logger.warn(TAG, STRINGS[5] + methodName + STRINGS[35] + testName + STRINGS[16]);
                        methodName = STRINGS[27];
                        testObj.baseline();
                        return null; // do not execute the test if exceptions are checked
                    }
                    if (flowFlag) {
                        break;
                    }
                }

                // report the run now that we know we can run the test
                if (testMethodRef != null && store != null) {
                    // Happens only for store-driven or named runs and before invoke, so the use is
                    // recorded even if the test method then throws.
                    store.markUsed(MessageFormatter.buildKey(STRINGS[26], null, testName));
                }

                // Invoked with no arguments; exceptions from the method itself arrive wrapped in
                // InvocationTargetException.
                testMethod.invoke(testObj);
            } catch (IllegalAccessException e) {
                // Inaccessible method: logged as an error, then the baseline runs.
                Logger.error(TAG, STRINGS[29] + methodName + STRINGS[21] + testName + STRINGS[23], e);
                methodName = STRINGS[4];
                testObj.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A RuntimeException cause is unwrapped and handed back to the caller. Other
                // causes, such as an Error, are logged and swallowed without running the baseline.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, STRINGS[28] + methodName + STRINGS[17] + testName + STRINGS[6], e);
                    return (RuntimeException) e.getCause();
                }
                Logger.error(TAG, STRINGS[18] + methodName + STRINGS[25] + testName + STRINGS[24], e);
                return null;
            }
        } catch (RuntimeException e) {
            // Catches RuntimeExceptions from anywhere in the inner block, including those thrown
            // by baseline() in the fallback paths and a NullPointerException from a null testObj.
            Logger.error(TAG, STRINGS[10] + methodName + STRINGS[15] + testName + STRINGS[7], e);
            return e;
        }

        // Reached only after a successful invoke.
        return null;
    }

    public RuntimeException runTest(String testName, ApptimizeTest testObj) {
        TestMethodRef testMethodRef = null;
        try {
            // The store entry is keyed by the test name; a TestMethodRef found there chooses which
            // variant method runs.
            Variable value = store.getVariable(MessageFormatter.buildKey(STRINGS[58], null, testName));
            if (value == null) {
                Logger.notice(TAG, STRINGS[60] + testName + STRINGS[61]);
            }
            // With no entry and the session flag clear, testMethodRef stays null and runTestMethod
            // uses its default name. An entry of another type, or a null entry while the flag is
            // set, is logged and also leaves it null.
            if (value != null || SessionManager.flowFlag) {
                if (value instanceof TestMethodRef) {
                    testMethodRef = (TestMethodRef) value;
                } else {
                    Logger.debug(TAG, STRINGS[62] + testName + STRINGS[57]);
                }
            }
        } catch (Exception e) {
            // If the store lookup fails, the baseline runs directly, and any RuntimeException it
            // throws is returned rather than propagated.
            Logger.severe(TAG, STRINGS[59], e);
            try {
                testObj.baseline();
            } catch (RuntimeException e1) {
                return e1;
            }
            return null;
        }

        // The controller's own store is passed so that a resolved run can be marked as used.
        return runTestMethod(testObj, testMethodRef, testName, store);
    }

    public ExperimentStore getStore() {
        return store;
    }

    public EventSink getEventSink() {
        return eventSink;
    }

    /**
     * Asks the session on each call, so the result reflects its current state.
     */
    public SessionState getSessionState() {
        return session.getSessionState();
    }

    public void removeVariable(String name) {
        store.removeVariable(name);
    }

    public void recordDouble(String name, double value) {
        store.recordDouble(name, value);
    }

    public void storeDouble(String name, double value) {
        store.storeDouble(name, value);
    }

    public void recordEvent(final String name, final EventType type, final Map<String, Object> metadata) {
        // copy the metadata to avoid problems with the caller holding onto it
        Map<String, Object> newMetadata = new HashMap<String, Object>(metadata);
        store.recordEvent(name, type, newMetadata);
    }

    public <T> T getVariableValue(ApptimizeVar<T> v) {
        final boolean flowFlag = SessionManager.flowFlag;
        // Read first so every early return below can hand back the caller's declared default.
        @SuppressWarnings("unchecked")
        final T defaultVal = (T) VariableAccessor.getDefaultValue(v);

        String name = VariableAccessor.getName(v);
        Variable value = store.getVariable(name);

        // A missing variable returns the default without recording an issue.
        if (value == null) {
            Logger.notice(TAG, STRINGS[46] + MessageFormatter.describe(name) + STRINGS[43]);
            return defaultVal;
        }

        // Type tags are compared with equals; a mismatch is recorded on the session's issue
        // tracker.
        if (!value.getType().equals(VariableAccessor.getType(v))) {
            Logger.warn(TAG, STRINGS[44] + MessageFormatter.describe(name) + STRINGS[45] + value.getType() + STRINGS[40]);
            session.getIssueTracker().record(IssueType.MISMATCH);
            return defaultVal;
        }
        String defaultStringVal = VariableAccessor.getDefaultString(v);
        // Applies only when the variable declares a default string; the server's copy must be a
        // StringVariable with an equal default.
        if (defaultStringVal != null) {
            // if a default string value, then check that the server's default is the same
            if (!(value instanceof StringVariable)) {
                Logger.warn(TAG, STRINGS[48] + MessageFormatter.describe(name) + STRINGS[49]);
                session.getIssueTracker().record(IssueType.MISMATCH);
                return defaultVal;
            }
            String serverDefault = ((StringVariable) value).getDefaultString();
            if (!defaultStringVal.equals(serverDefault)) {
                Logger.warn(TAG, STRINGS[42] + MessageFormatter.describe(name) + STRINGS[47] + serverDefault + STRINGS[41]);
                session.getIssueTracker().record(IssueType.MISMATCH);
                return defaultVal;
            }
        }
        // Reached only after every check passes, so missing or mismatched variables are never
        // marked as used.
        store.markUsed(name);

        final T toReturn;
        // The usesDefault marker is honoured only while the session flag is false.
        if (value.usesDefault() && !flowFlag) {
            // values flagged to use the default return it instead of their own value
            toReturn = defaultVal;
        } else {
            // The cast to T is erased and checks nothing here, so a wrong stored value type fails
            // only where the caller uses the result.
            toReturn = (T) value.getValue();
        }

        Logger.debug(TAG, STRINGS[38] + MessageFormatter.describe(name) + STRINGS[39] + toReturn);
        // Runs after the result is chosen, so it cannot change this call's return. Example: the
        // flag was read as false and Logger.flowFlag is true, so SessionManager.flowFlag becomes
        // true for later calls.
        if (Logger.flowFlag) {
            SessionManager.flowFlag = !flowFlag;
        }
        return toReturn;
    }

    public void putObject(String name, Object value) {
        store.putObject(name, value);
    }

    public void putObjectForId(ExperimentId id, String name, Object value) {
        store.putObjectForId(id, name, value);
    }

    public void putAllForId(ExperimentId id, Map<String, Object> vars) {
        store.putAllForId(id, vars);
    }

    public void removeId(ExperimentId id) {
        store.removeId(id);
    }

    public Map<String, Object> getMapForId(ExperimentId id) {
        return store.getMapForId(id);
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfos() {
        return store.getExperimentInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return store.getHistory();
    }

    public String getVersion() {
        return store.getVersion();
    }

    public void setRunListener(final Apptimize.OnExperimentRunListener listener) {
        store.setRunListener(listener);
    }

    /**
     * Checks each property name against allowedKeys and trims accepted values in place.
     * ConfigException escapes through sneakyThrow without a throws clause. With the session flag
     * set, only the first enumerated property is checked.
     */
    public static void validateProperties(Properties props) {
        boolean flowFlag = SessionManager.flowFlag;
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            String propertyName = (String)names.nextElement();
            String propertyValue = props.getProperty(propertyName);
            // getProperty yields null for a non-String value, so such entries are rejected as
            // well.
            if (propertyValue == null || !allowedKeys.contains(propertyName)) {
                throw sneakyThrow(new ConfigException(STRINGS[2] + propertyName));
            } else {
                props.setProperty(propertyName, propertyValue.trim());
            }
            if (flowFlag) {
                break;
            }
        }
    }

    public static String getPlatform(Properties props) {
        // If the key at STRINGS[63] is present, the value stored under STRINGS[65] is returned
        // without mapping; otherwise the value under STRINGS[64] goes through platformMap.
        if (props.containsKey(STRINGS[63])) {
            return props.getProperty(STRINGS[65]);
        } else {
            return lookupMapped(props, STRINGS[64], platformMap);
        }
    }

    public static String getRegion(Properties props) {
        // Same shape as getPlatform, using regionMap for the mapped case.
        if (props.containsKey(STRINGS[52])) {
            return props.getProperty(STRINGS[51]);
        } else {
            return lookupMapped(props, STRINGS[53], regionMap);
        }
    }

    public static String getServerUrl(Properties props) {
        // Has no mapped fallback; it returns null when the key is absent.
        if (props.containsKey(STRINGS[54])) {
            return props.getProperty(STRINGS[55]);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the property is absent and the mapped value when it is a key of mapping;
     * any other present value throws ConfigException.
     */
    private static String lookupMapped(Properties props, String propertyName, Map<String, String> mapping) {
        if (props.containsKey(propertyName)) {
            String value = props.getProperty(propertyName);
            if (!mapping.containsKey(value)) {
                throw sneakyThrow(new ConfigException(STRINGS[0] + propertyName + STRINGS[1] + value));
            } else {
                return mapping.get(value);
            }
        } else {
            return null;
        }
    }

    /**
     * Long.parseLong rejects surrounding whitespace, so " 42" fails unless validateProperties
     * trimmed it first; "42" gives 42L and "4.2" throws. The NumberFormatException is not chained
     * into the ConfigException.
     */
    public static Long getLongProperty(Properties props) throws ConfigException {
        String lstr = props.getProperty(STRINGS[36]);
        if (lstr != null) {
            try {
                return Long.parseLong(lstr);
            } catch (NumberFormatException e) {
                throw new ConfigException(STRINGS[37]);
            }
        } else {
            return null;
        }
    }

    public static Boolean getOptionalBoolean(Properties props) {
        String str = props.getProperty(STRINGS[50]);
        if (str != null) {
            // Boolean.valueOf is true only for "true" in any case; any other present value gives
            // FALSE, and absence gives null.
            return Boolean.valueOf(str);
        } else {
            return null;
        }
    }

    public static String getStringProperty(Properties props) {
        return props.getProperty(STRINGS[56]);
    }

    public static boolean isEnabledProperty(Properties props) {
        String str = props.getProperty(STRINGS[3]);
        // An absent property counts as disabled.
        return str != null && Boolean.valueOf(str);
    }

    public void flush() {
        // Event queue first, then the upload queue.
        eventQueue.getWorker().flush();
        uploadQueue.getWorker().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runTestByName(ApptimizeTest testObj, String testName, String methodName) {
        // Supplies its own TestMethodRef, so the store lookup in runTest is skipped, and the debug
        // log and markUsed still happen.
        return runTestMethod(testObj, new TestMethodRef(testName, methodName, false, null, null), testName, this.store);
    }

    // single-character input gets its only char pre-masked
    private static char[] prepare(String s) {
        // Arrays whose length is not 1 come back unchanged. A single char is XORed with 0x43 and
        // then with 39 by decode, a net XOR of 0x64. The loop never repeats, because every length
        // either returns or equals 1.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x43;
        return chars;
    }

    // xor each char with a five-value rotating mask
    private static String decode(char[] chars) {
        // Works in place on the given array. Example: index 6 gives 6 % 5 = 1, so mask 92.
        // intern() makes equal results share one pooled instance.
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
