package app.ui.fragment;

import java.io.Serializable;

/** One entry of a message's action list: its title, its kind (see MessagesFragment.onConfirm) and a text it carries. */
public class MessageAction implements Serializable {
    public final String title;
    public final int type;
    public final String text;

    public MessageAction(String title, int type) {
        this(title, type, null);
    }

    public MessageAction(String title, int type, String text) {
        this.title = title;
        this.type = type;
        this.text = text;
    }
}
