package mojo;

import android.content.DialogInterface;
import android.widget.EditText;

final class InputDialogListener implements DialogInterface.OnClickListener
{
  private InputCallback target;
  private EditText input;

  InputDialogListener(InputCallback context, EditText input)
  {
    this.target = context;
    this.input = input;
  }

  @Override
  public final void onClick(DialogInterface dialog, int values)
  {
    // Positive stores the text with code 1 and negative sets code 2. Any other button leaves the
    // earlier code and text, which are still reported.
    if (values == DialogInterface.BUTTON_POSITIVE)
    {
      target.resultCode = 1;
      target.text = input.getText().toString();
    }
    else if (values == DialogInterface.BUTTON_NEGATIVE)
    {
      target.resultCode = 2;
    }

    target.onResult(target.resultCode, target.text);
  }
}
