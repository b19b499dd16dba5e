package emoticon.picker;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;

import java.util.List;

import emoticon.callback.EmoticonHandler;

/** A row of emoticons; a tap picks one. */
final class EmoticonSearchAdapter extends RecyclerView.Adapter<EmoticonSearchAdapter.Holder> {

    /** Told when the user picks an emoticon of the row. */
    public interface EmoticonSearchListener {
        void onEmoticonSelected(Emoticon emoticon);
    }

    private final Context context;
    private final List<Emoticon> emoticons;
    private final EmoticonSearchListener listener;

    /** The row shows the list as it is when notified; the handler may be null (the font's own emoticons). */
    EmoticonSearchAdapter(Context context, List<Emoticon> emoticons, EmoticonHandler handler, EmoticonSearchListener listener) {
        this.context = context;
        this.emoticons = emoticons;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Emoticon emoticon = emoticons.get(position);
        ((TextView) holder.itemView).setText(emoticon.getUnicode());
        holder.itemView.setOnClickListener(v -> listener.onEmoticonSelected(emoticon));
    }

    @Override
    public int getItemCount() {
        return emoticons.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
