/*
 * Delivers an HttpTask outcome to its listener once posted and run: types 1 and 2 call onFailure,
 * 3 calls onComplete, and any other type does nothing.
 */
package mojo.facebook;

final class EventDispatcher implements Runnable {

    private int eventType;
    private HttpTask task;

    EventDispatcher(HttpTask task, int eventType) {
        this.eventType = eventType;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (eventType) {
            case 1:
                task.listener.onFailure(task);
                break;
            case 2:
                task.listener.onFailure(task);
                break;
            case 3:
                task.listener.onComplete(task);
                break;
        }
    }

}
