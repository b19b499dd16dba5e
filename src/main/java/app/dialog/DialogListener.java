/*
 * Callback an activity implements to get a dialog's result by request id, with an optional extra.
 */
package app.dialog;

public interface DialogListener
{
	void onCancel2(int requestId, Object extra);
	
	void onConfirm(int requestId, Object extra);
}
