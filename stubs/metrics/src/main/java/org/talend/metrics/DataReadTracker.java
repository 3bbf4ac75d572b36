/*
 * Stand-in for the data-read tracking library, which is not to be had here: only the members
 * that the bundle calls, counting for real.
 */
package org.talend.metrics;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts the bytes and events read under the identifier that is current on the thread. Without
 * one, they count under the dummy identifier ("none", "none"). Counters are kept per identifier,
 * so every thread that sets one adds to the same counter.
 */
public final class DataReadTracker {

    private static final MetricIdentifier NONE = new MetricIdentifier("none", "none");

    private static final ThreadLocal<MetricIdentifier> CURRENT = ThreadLocal.withInitial(() -> NONE);

    private static final Map<MetricIdentifier, Counter> COUNTERS = new ConcurrentHashMap<>();

    private static final Set<MetricIdentifier> SEALED = ConcurrentHashMap.newKeySet();

    private record Counter(LongAdder bytes, LongAdder events) {
    }

    private DataReadTracker() {
    }

    public static void setExecutionId(String executionId, String jobId, boolean reclaimCounter) {
        CURRENT.set(new MetricIdentifier(executionId, jobId));
    }

    public static void reset() {
        CURRENT.remove();
    }

    public static void add(long bytes) {
        counter().bytes().add(bytes);
    }

    public static void incrementEventCounter() {
        counter().events().increment();
    }

    private static Counter counter() {
        return COUNTERS.computeIfAbsent(CURRENT.get(), id -> new Counter(new LongAdder(), new LongAdder()));
    }

    public static void sealCounter() {
        SEALED.add(CURRENT.get());
    }

    /**
     * Hands each counter's totals to the client, and forgets the counter when the client is done
     * with it.
     */
    public static void sendCounter(ICBPClient client) {
        COUNTERS.forEach((id, counter) -> {
            if (client.sendCounter(id.getExecutionId(), id.getJobId(), counter.bytes().sum(),
                    OptionalLong.of(counter.events().sum()))) {
                COUNTERS.remove(id, counter);
            }
        });
    }

    public static Set<MetricIdentifier> getSealedCountersCopy() {
        return new HashSet<>(SEALED);
    }

    public static void clearSealedCounters(Collection<MetricIdentifier> identifiers) {
        SEALED.removeAll(identifiers);
    }
}
