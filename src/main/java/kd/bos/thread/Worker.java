/*
 * Binds a BiFunction to two fixed arguments as a Callable, so the function can run later, for
 * example on an executor thread.
 */
package kd.bos.thread;

import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Worker<T, U, R> implements Callable<R> {

    private static final Log logger = LogFactory.getLog(Worker.class);

    private final BiFunction<T, U, R> function;
    private final T t;
    private final U u;

    public Worker(BiFunction<T, U, R> function, T t, U u) {
        this.function = function;
        this.t = t;
        this.u = u;
    }

    @Override
    public R call() {
        R r = null;
        // Only Exception is caught; it is logged with both arguments and null is returned, so a
        // failure looks the same as a function that returns null.
        try {
            r = function.apply(t, u);
        } catch (Exception e) {
            logger.error(String.format("function failed, t = %s,u = %s", t, u), e);
        }
        return r;
    }
}
