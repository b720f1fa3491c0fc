package dev.fenlanex.sleepy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Two modes: deadline mode uses a nonzero deadline, and collection mode keeps deadline at 0 and
 * waits for every key in remaining to end.
 */
final class NativeSleepTimer {
    boolean armed;
    long deadline;
    final Set<String> remaining = new LinkedHashSet<>();

    void minutes(long amount, long now) {
        cancel();
        // Amount is in milliseconds. The upper bound 604_800_000 is seven days.
        if (amount <= 0 || amount > 604_800_000L) {
            throw new IllegalArgumentException("Invalid sleep duration");
        }
        deadline = now + amount;
        armed = true;
    }

    void collection(Collection<String> accepted) {
        cancel();
        remaining.addAll(accepted);
        // cancel already ran, so an empty collection leaves the timer disarmed.
        if (remaining.isEmpty()) throw new IllegalArgumentException("Empty collection");
        armed = true;
    }

    void cancel() {
        armed = false;
        deadline = 0L;
        remaining.clear();
    }

    boolean tick(long now) {
        if (!armed || deadline == 0L || now < deadline) return false;
        cancel();
        return true;
    }

    boolean ended(String key) {
        // Applies only in collection mode. Fires once the last remaining key ends.
        if (!armed || deadline != 0L || !remaining.remove(key)) return false;
        if (!remaining.isEmpty()) return false;
        cancel();
        return true;
    }

    boolean retain(Collection<String> accepted) {
        if (!armed || deadline != 0L) return false;
        remaining.retainAll(accepted);
        if (!remaining.isEmpty()) return false;
        cancel();
        return true;
    }
}
