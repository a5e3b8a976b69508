package dorrarix.async;

/**
 * Receives the result of work done on another thread.
 */
public interface AsyncCallback<T>
{
    /**
     * Which thread these calls run on is up to the code that runs the work.
     */
    public void onSuccess(T result);

    public void onFailure(Throwable error);
}
