/*
 * Keeps three in-memory maps: variables per experiment id, plain values outside any experiment,
 * and an event history keyed by arrival order. Lookups by name search the experiments first and
 * fall back to the plain values, and getVariable wraps raw values so callers get a Variable or
 * null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// holds the experiments' variables, the values outside any experiment and the event history, in memory
public class ExperimentStore {

    private final String version;
    /**
     * LinkedHashMap, so findId scans ids in the order they were first stored and the first id
     * holding a name wins.
     */
    private final Map<ExperimentId, Map<String, Object>> experiments = new LinkedHashMap<ExperimentId, Map<String, Object>>();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<Long, Map<String, Object>> history = new LinkedHashMap<Long, Map<String, Object>>();
    private Apptimize.OnExperimentRunListener runListener;

    public ExperimentStore(String version) {
        this.version = version;
    }

    /**
     * Linear scan; null when no experiment holds name, which sends getVariable to the plain
     * values.
     */
    private ExperimentId findId(String name) {
        for (Map.Entry<ExperimentId, Map<String, Object>> entry : experiments.entrySet()) {
            if (entry.getValue().containsKey(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public Variable getVariable(String name) {
        ExperimentId id = findId(name);
        Object value = id != null ? experiments.get(id).get(name) : values.get(name);
        if (value == null || value instanceof Variable) {
            return (Variable) value;
        }
        // A raw value gets its runtime class as type, so storing 5 gives Integer.class, and
        // usesDefault false.
        return new Variable(value.getClass(), value, false);
    }

    // tells the run listener the test and variant of the experiment that holds name
    public void markUsed(String name) {
        ExperimentId id = findId(name);
        if (id != null && runListener != null) {
            runListener.onExperimentRun(id.getTestName(), id.getVariantName());
        }
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void putObject(String name, Object value) {
        values.put(name, value);
    }

    public void storeDouble(String name, double value) {
        putObject(name, value);
    }

    public void putObjectForId(ExperimentId id, String name, Object value) {
        // Creates the experiment's map on first use, so from then on its id appears in
        // getExperimentInfos.
        if (!experiments.containsKey(id)) {
            experiments.put(id, new HashMap<String, Object>());
        }
        experiments.get(id).put(name, value);
    }

    public void putAllForId(ExperimentId id, Map<String, Object> vars) {
        for (Map.Entry<String, Object> entry : vars.entrySet()) {
            putObjectForId(id, entry.getKey(), entry.getValue());
        }
    }

    public void removeId(ExperimentId id) {
        experiments.remove(id);
    }

    /**
     * Clears name everywhere but keeps emptied experiment maps, so their ids still appear in
     * getExperimentInfos.
     */
    public void removeVariable(String name) {
        values.remove(name);
        for (Map<String, Object> vars : experiments.values()) {
            vars.remove(name);
        }
    }

    public Map<String, Object> getMapForId(ExperimentId id) {
        Map<String, Object> vars = experiments.get(id);
        // A copy, so changing it leaves the store untouched; an unknown id gives an empty map.
        return vars == null ? new HashMap<String, Object>() : new HashMap<String, Object>(vars);
    }

    public void recordEvent(String name, EventType type, Map<String, Object> metadata) {
        // Writes name and type into the given map itself, and that same map becomes the history
        // entry.
        metadata.put("name", name);
        metadata.put("type", type);
        // Entries are never removed, so the key is the arrival index: first event 0, second 1.
        history.put((long) history.size(), metadata);
    }

    public void recordDouble(String name, double value) {
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("value", value);
        recordEvent(name, EventType.VALUE, metadata);
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return history;
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<String, ApptimizeTestInfo>();
        for (ExperimentId id : experiments.keySet()) {
            // Keyed by test name: if (checkout, green) then (checkout, red) are stored, checkout
            // reports red, the later one.
            infos.put(id.getTestName(), new ApptimizeTestInfo(id.getTestName(), id.getVariantName()));
        }
        return infos;
    }

    public String getVersion() {
        return version;
    }
}
