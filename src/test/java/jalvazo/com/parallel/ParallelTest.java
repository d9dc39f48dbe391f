/*
 * Runs SimpleParallel tasks on several threads. Every element must be visited, and results are
 * combined with booleanAndRule, so the total is false when any task returns false or throws.
 */
package jalvazo.com.parallel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class ParallelTest {

    /**
     * With three threads and the and-rule, the result is true only when every value is above zero.
     */
    private static Boolean run(Integer[] values) {
        Parallel<Integer, Boolean> parallel = new SimpleParallel<>(values);
        parallel.setNumThreads(3);
        parallel.setSumRule(Parallel.booleanAndRule());
        return parallel.forEach(value -> {
            if (value < 0) {
                throw new IllegalStateException("failed task");
            }
            return value > 0;
        });
    }

    @Test
    void runsEachAndFailsIfAnyFails() {
        Set<Integer> seen = ConcurrentHashMap.newKeySet();
        Parallel<Integer, Object> parallel = new SimpleParallel<>(new Integer[] { 1, 2, 3, 4, 5 });
        parallel.setNumThreads(2);
        // seen is a concurrent set because two threads add to it at once.
        parallel.forEach(value -> seen.add(value));
        assertTrue(seen.containsAll(Set.of(1, 2, 3, 4, 5)));

        assertTrue(run(new Integer[] { 1, 2, 3, 4 }));
        // The 0 makes one task return false, so the combined result is false.
        assertFalse(run(new Integer[] { 1, 0, 3, 4 }));
        // The -1 makes its task throw; forEach then returns false instead of passing the exception
        // on.
        assertFalse(run(new Integer[] { 1, 2, -1, 4 }));
    }
}
