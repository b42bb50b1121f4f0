/*
 * Handles clicks on a text-input dialog. The positive button stores result code 1 and the typed
 * text in the shared InputCallback. The negative button stores 2. Any other button leaves the
 * stored fields as they were. Every click then passes the stored code and text to onResult.
 */
package mojo;

import android.content.DialogInterface;
import android.widget.EditText;

final class InputDialogListener implements DialogInterface.OnClickListener
{
  private InputCallback target;
  private EditText input;

  InputDialogListener(InputCallback callback, EditText input)
  {
    this.target = callback;
    this.input = input;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      target.resultCode = 1;
      target.text = input.getText().toString();
    }
    else if (which == DialogInterface.BUTTON_NEGATIVE)
    {
      target.resultCode = 2;
    }

    target.onResult(target.resultCode, target.text);
  }
}
