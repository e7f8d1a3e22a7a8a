// Stand-in for the minified event bus (H4.c_2) the code posts on: it hands every call on to the
// default org.greenrobot EventBus, so its posts reach the same subscribers as EventBus.getDefault().
package H4;

import org.greenrobot.eventbus.EventBus;

public class c_2 {
    private static final c_2 defaultBus = new c_2();

    // getDefault
    public static c_2 c() { return defaultBus; }

    // post
    public void l(Object event) { EventBus.getDefault().post(event); }

    // hasSubscriberForEvent
    public boolean g(Class<?> eventClass) { return EventBus.getDefault().hasSubscriberForEvent(eventClass); }
}
