/*
 * Holds the code and text of one dialog answer for the game to poll. onResult is an empty hook
 * that a subclass can override.
 */
package mojo;

/**
 * The answer of a text input dialog. InputDialogListener fills it on the UI thread, and the game
 * polls it: code 0 while the dialog is open, 1 for OK with the text, 2 for Cancel.
 */
public class InputCallback
{
  int resultCode;
  String text;

  /** Called on the UI thread once the dialog has its answer. */
  public void onResult(int code, String text)
  {
  }

  public final boolean isPending()
  {
    return resultCode == 0;
  }

  public final boolean wasCancelled()
  {
    return resultCode == 2;
  }

  public final String getText()
  {
    return text;
  }
}
