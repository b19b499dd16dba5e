package events;

/**
 * Something that happened which open screens may want to react to, e.g. "post_published".
 */
public class EventMessage {
    public final String type;

    public EventMessage(String type) {
        this.type = type;
    }
}
