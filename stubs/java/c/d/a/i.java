// Stand-in for FileDownloader's FileDownloadListener: the callbacks of a queued download, run on the main thread.
package c.d.a;

public abstract class i {

    public i() {
    }

    /** The task finished and its file is written. */
    protected abstract void b(a_2 task);

    /** The task failed. */
    protected abstract void d(a_2 task, Throwable e);

    /** Paused; never reported here. */
    protected abstract void f(a_2 task, int soFarBytes, int totalBytes);

    /** Pending; never reported here. */
    protected abstract void g(a_2 task, int soFarBytes, int totalBytes);

    /** Bytes received so far, and the total (-1 when the server does not say). */
    protected abstract void h(a_2 task, int soFarBytes, int totalBytes);

    /** Warning; never reported here. */
    protected abstract void k(a_2 task);
}
