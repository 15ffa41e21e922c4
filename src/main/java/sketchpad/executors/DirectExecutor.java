/*
 * Runs each task synchronously on the calling thread. getInstance ignores its tag and always
 * returns the same shared instance.
 */
package sketchpad.executors;

public class DirectExecutor
{
    final static DirectExecutor INSTANCE = new DirectExecutor();

    private DirectExecutor()
    {
    }

    public static DirectExecutor getInstance(Object tag)
    {
        return INSTANCE;
    }

    public void execute(Runnable runnable)
    {
        runnable.run();
    }
}
