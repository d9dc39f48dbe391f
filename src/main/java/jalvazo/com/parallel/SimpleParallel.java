/*
 * Runs one task on each element of an array in a fixed thread pool and folds the results in array
 * order with an optional sum rule. The constructor takes the array, setNumThreads and setSumRule
 * configure the run, and forEach submits every element before it waits on the futures one by one.
 * The fold order therefore never depends on which task finishes first.
 */
package jalvazo.com.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BinaryOperator;
import java.util.function.Function;

// Parallel over the elements of an array; the results are summed in the order of the array.
public class SimpleParallel<T, R> implements Parallel<T, R> {

    private T[] elements;

    private int numThreads;

    private BinaryOperator<R> sumRule;

    public SimpleParallel(T[] elements) {
        if (elements == null) {
            throw new IllegalArgumentException("elements is null.");
        }

        this.elements = elements;
        this.numThreads = 1;
        this.sumRule = null;
    }

    @Override
    public void setNumThreads(int numThreads) {
        this.numThreads = Math.max(1, numThreads);
    }

    @Override
    public void setSumRule(BinaryOperator<R> sumRule) {
        this.sumRule = sumRule;
    }

    // a task that throws gives null as its result.
    @Override
    public R forEach(Function<T, R> task) {
        if (task == null || this.elements.length < 1) {
            return null;
        }

        // The pool never has more threads than elements: with 8 threads set and 3 elements, only 3
        // threads are made.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(this.numThreads, this.elements.length));
        List<Future<R>> futures = new ArrayList<>();
        for (T element : this.elements) {
            futures.add(executor.submit(() -> task.apply(element)));
        }
        // Shutdown lets the tasks already submitted finish but accepts no new ones, so the pool's
        // threads end after the last task.
        executor.shutdown();

        R sum = null;
        for (int i = 0; i < futures.size(); i++) {
            R result = null;
            try {
                result = futures.get(i).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            if (this.sumRule != null) {
                // The first result seeds the sum: for results 2, 3 and 4 with addition, the sum
                // goes 2, 5, 9. Without a sum rule nothing is kept and null is returned after all
                // tasks are waited on.
                sum = i == 0 ? result : this.sumRule.apply(sum, result);
            }
        }
        return sum;
    }
}
