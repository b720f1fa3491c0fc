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
        // Amount is in milliseconds. The upper bound 604_800_000 is seven days. A rejected amount
        // leaves the running timer as it was.
        if (amount <= 0 || amount > 604_800_000L) {
            throw new IllegalArgumentException("Invalid sleep duration");
        }
        cancel();
        deadline = now + amount;
        armed = true;
    }

    void collection(Collection<String> accepted) {
        // An empty collection is rejected and leaves the running timer as it was.
        if (accepted.isEmpty()) throw new IllegalArgumentException("Empty collection");
        cancel();
        remaining.addAll(accepted);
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
