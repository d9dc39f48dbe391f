package jalvazo.com.parallel;

import java.util.function.BinaryOperator;
import java.util.function.Function;

// runs a task for each element on several threads and sums the results up by a rule.
public interface Parallel<T, R> {

    public static BinaryOperator<Boolean> booleanAndRule() {
        return (value1, value2) -> Boolean.TRUE.equals(value1) && Boolean.TRUE.equals(value2);
    }

    public void setNumThreads(int numThreads);

    // without a rule, forEach returns null.
    public void setSumRule(BinaryOperator<R> sumRule);

    public R forEach(Function<T, R> task);
}
