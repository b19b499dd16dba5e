package longpoll;

import com.welvevik.vkfree.service.Update;

import java.util.ArrayList;
import java.util.List;

/** A long poll's answer: the updates and the ts to ask from next, or failed (the key or ts must be fetched anew). */
public class LongPollResult {
    public boolean failed;
    public long ts;
    public final List<Update> updates = new ArrayList<>();
}
