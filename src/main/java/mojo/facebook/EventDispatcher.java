package mojo.facebook;

final class EventDispatcher implements Runnable {

    private int eventType;
    private HttpTask request;

    EventDispatcher(HttpTask request, int eventType) {
        this.eventType = eventType;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (eventType) {
            case 1:
                request.listener.onFailure(request);
                break;
            case 2:
                request.listener.onFailure(request);
                break;
            case 3:
                request.listener.onComplete(request);
                break;
        }
    }

}
