package recorder;

/** What the chat's record button reports: a press started, ended (after duration ms), was too short, or slid away. */
public interface RecordListener {
    void onRecordStart();

    void onRecordFinish(long duration);

    void onRecordTooShort();

    void onCancel();
}
