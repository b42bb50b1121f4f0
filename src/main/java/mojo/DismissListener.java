package mojo;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener
{
  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    // Runs on every dismissal route, whatever closed the dialog.
    GameView.surfaceReady = true;
  }
}
